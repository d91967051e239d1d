/**
 * ads canvas listener
 */
public interface AdsCanvasListener {
	/**
	 * Called with the link the user chose to open.
	 */
	public void open_url(String url);
	
	/**
	 * Called when the user leaves the ad screen.
	 */
	public void finish();
}
