/*
 * Holds one ad: its type, text or image, its click link, and its item, a String or Image.
 */
package torvozo.java.mobile;

public class Banner {
	private String type;
	private String link;
	private Object item;
	
	
	public Banner(String type, String link, Object item) {
		this.type = type;
		this.link = link;
		this.item = item;
	}


	public String getType() {
		return type;
	}


	public String getLink() {
		return link;
	}


	public Object getItem() {
		return item;
	}

}
