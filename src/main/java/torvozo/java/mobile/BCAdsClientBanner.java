/*
 * Runs a banner ad client for a MIDP device. Construction registers the device with a connect
 * request, keeps the client id in a record store, downloads the ad list and starts two timers.
 * Each getBanner call takes the next ad in rotation, loads its image or decodes its text, builds a
 * click link and adds one exposure for the ad's id to an in-memory table. The refresh timer
 * reloads the ad list. The exposure timer sends the table to the server and then clears it.
 * saveExposures instead writes the table into a record store, and the first later save or exposure
 * run merges it back.
 */
package torvozo.java.mobile;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class BCAdsClientBanner {

    private int partnerId;
	private String fetchAdsUrl = "http://apps.adserver.example/fetchads.php";
	private String clickUrl = "http://click.adserver.example/click.php";
	private String timestamp;
	private String clientId;
	private String addExposuresUrl = "http://apps.adserver.example/addexposures.php";
	private String showImageUrl = "http://apps.adserver.example/showpng.php";
	private int adIndex;
	private int imageIndex;
	private String adType = null;
	private Date date;
    /**
     * One row per line of the last ad response and one column per field of its first line; column
     * 1 holds the ad id, bare or as cid=N, and column 2 holds the text of a text ad.
     */
    private String[][] ads;
	private String recordStoreSuffix = "torvozo";
	private String exposureStoreName = "exposure";
	private RecordStore recordStore;
	private boolean firstRun;
	private int openStoreCount;
    private String connectUrl = "http://apps.adserver.example/connect.php";
	private String userAgent;
	private Image[] images;
	private boolean textMode;
	private String responseText;
	private String[] currentAd;
	private Banner currentBanner;
	private String clickLink;
	private Timer refreshTimer;
	private Timer exposureTimer;
	private RefreshTask refreshTask;
	private ExposureTask exposureTask;
	private String exposureList = "";
	/**
	 * Counters indexed like adIndex; getBanner raises one and clears it again within the same
	 * call, once the value has moved into exposureTable.
	 */
	private int[] exposureCounts;
	/**
	 * Maps an Integer ad id to an Integer exposure total; sendExposures replaces it with a new
	 * table after each successful send.
	 */
	private Hashtable exposureTable;
	private int adId;
	private String[] lines = null;
	/**
	 * Holds the fields of whichever line loadAds split last, not only the first line, and
	 * getBanner uses its length as a loop bound.
	 */
	private String[] headerFields = null;
	private int imageSize;
	private boolean adsLoaded = false;
	/**
	 * Static, so values from a connect reply in initialize change the periods for every instance;
	 * the constructor schedules its timers only after initialize has run.
	 */
	private static int refreshMinutes = 10;
	private static int exposureMinutes = 17;	
	
	public BCAdsClientBanner(int partner, int imgSize) {
		this.partnerId = partner;
		// Sizes outside 1 to 4 fall back to 3; for example 0 and 7 both become 3, while 2 is kept.
		if ((imgSize > 4) || (imgSize <= 0)) {
			this.imageSize = 3;
		} else {
			this.imageSize = imgSize;
		}
		this.userAgent = System.getProperty("microedition.platform") + " J2ME_SDK";
		this.currentAd = new String[2];
		this.firstRun = true;
		this.exposureTable=new Hashtable();
		this.exposureCounts = new int[12];
		this.images = new Image[12];
		for (int i=0; i < images.length; i++) {
			this.images[i] = null;
		}
		// If initialize throws, the timer setup below is skipped too, so neither timer runs for
		// this instance.
		try {
			this.initialize();
			this.refreshTimer = new Timer();
			this.refreshTask = new RefreshTask();
			// Periods are in milliseconds, so 10 minutes gives 600000; fixed-rate timing lets late
			// refreshes catch up, while the exposure task below uses fixed-delay timing.
			this.refreshTimer.scheduleAtFixedRate(refreshTask, (refreshMinutes*60*1000), (refreshMinutes*60*1000));
			this.exposureTimer = new Timer();
			this.exposureTask = new ExposureTask();
			this.exposureTimer.schedule(exposureTask, (exposureMinutes*60*1000), (exposureMinutes*60*1000));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns null when no ads are loaded; otherwise it builds the next banner in rotation and
	 * counts one exposure for its ad.
	 */
	public synchronized Banner getBanner(){
		Image img = null;
		String adText = "";
		this.timestamp = buildTimestamp();
		clickLink = null;
		// Wraps the rotation when a refresh returned fewer rows than the index has reached; with 3
		// rows, an index of 3 or 5 goes back to 0.
		if (this.ads != null && this.adIndex > this.ads.length - 1) {
			this.adIndex = 0;
		}
		if (this.ads != null && this.ads.length > 0) {
			// Both cid=42 and 42 give adId 42; any other text makes parseInt throw
			// NumberFormatException, which is not caught here.
			String cidStr = this.ads[this.adIndex][1];
			if (cidStr.indexOf("cid=") != -1) {
				this.adId = Integer.parseInt(cidStr.substring(4));
			} else {
				this.adId = Integer.parseInt(cidStr);
			}
			if (this.textMode) {
				this.adType = "text";
				adText = getTextAd();
			} else {
                this.adType = "image";
                try {
                	img = getImage();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			String customParam = "";
			String cid = "";
			String cntr = "";
			if (this.ads != null) {
				// In the key=value format the cid and cntr fields are found by prefix and sent as
				// they stand, e.g. &cid=42&cntr=9; otherwise column 0 is appended raw and the cid
				// is rebuilt from adId.
				if (this.ads[this.adIndex][0].indexOf("cntr=") != -1) {
					for (int i=0; i < headerFields.length-1; i++) {
						if (this.ads[this.adIndex][i].indexOf("cid=") != -1) {
							cid = this.ads[this.adIndex][i];
						} else if (this.ads[this.adIndex][i].indexOf("cntr=") != -1) {
							cntr = this.ads[this.adIndex][i];
						}
					}
					customParam = "&" + cid + "&" + cntr;
				} else {
					if (!this.ads[this.adIndex][0].equals(""))
						cntr = "&" + this.ads[this.adIndex][0];
					cid = "&" + "cid=" + this.adId;
					customParam = cid + cntr;
				}
			}
			// With partner 7, ad 42 in comma format and column 0 equal to 5, the link ends in
			// ?partnerid=7&cid=42&5&ts= followed by the encoded time.
			this.clickLink = this.clickUrl + "?partnerid=" + this.partnerId + customParam + "&ts=" + this.timestamp;
			this.currentAd[0] = this.adType;
			this.currentAd[1] = this.clickLink;
			// The counter is raised, moved into exposureTable and cleared in one step, so each
			// returned banner adds exactly one exposure for its ad id.
			this.exposureCounts[adIndex]++;
			this.recordExposure(this.adId, this.exposureCounts[adIndex]);
			this.exposureCounts[adIndex] = 0;
			this.adIndex++;
            if (textMode) {
                this.currentBanner = new Banner(this.adType, this.clickLink, adText);
            } else {
                this.currentBanner = new Banner(this.adType, this.clickLink, img);
            }
			return this.currentBanner;
		} else {
			return null;
		}
	}

	/**
	 * Adds exposures to the stored total for adId or starts a new entry; counts of zero or less
	 * leave the table unchanged.
	 */
	private synchronized void recordExposure(int adId, int exposures) {
		if (exposures > 0) {   
			Integer adIdKey=new Integer(adId);
			if (this.exposureTable.containsKey(adIdKey)) {
				int total = ((Integer) exposureTable.get(adIdKey)).intValue() + exposures;
				exposureTable.put(adIdKey, new Integer(total));
			} else {
				exposureTable.put(adIdKey, new Integer(exposures));
		    }
		}
	}

    /**
     * Builds the time as year-month-day hour:00:00, with month and day padded to two digits but
     * the hour unpadded, then URL-encodes it so dashes, the space and colons become %2d, %20 and
     * %3a.
     */
    private String buildTimestamp() {
		this.date = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(this.date);
		String month = String.valueOf(cal.get(Calendar.MONTH) + 1);
		if (cal.get(Calendar.MONTH) + 1 < 10) {
			month = "0" + month;
		}
		String day = String.valueOf(cal.get(Calendar.DATE));
		if (cal.get(Calendar.DATE) < 10) {
			day = "0" + day;
		}
		// Minutes are always sent as 00, so all calls within one hour give the same text.
		String minutes = "00";
		String time = cal.get(Calendar.YEAR) + "-" + month + "-" + day +
                                   " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + minutes + ":00";
		time = urlEncode(time);
		return time;
	}
	

	/**
	 * Returns the whole body of a GET request decoded as UTF-8; the stream and connection are
	 * closed on success and on failure.
	 */
	private String fetchUrl(String url) throws IOException {
		HttpConnection connection = null;
		InputStream dis = null;
		StringBuffer retVal=new StringBuffer();
		try {
			connection = (HttpConnection)Connector.open(url);
			connection.setRequestMethod(HttpConnection.GET);
			connection.setRequestProperty("IF-Modified-Since",
					   "20 Jan 2001 16:19:14 GMT");
			connection.setRequestProperty("User-Agent",
					   this.userAgent);
			connection.setRequestProperty("Content-Language", "en-CA");
			connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			dis = connection.openDataInputStream();
	        InputStreamReader isr = new InputStreamReader(dis, "UTF-8");
	        int ch;
	        while (((ch = isr.read()) >= 0)) retVal.append((char) ch);
		} catch (Throwable ex) {
			// a failed request fails the fetch, so a part of a response never passes for the whole
			throw new IOException(ex.toString());
		} finally {
			if (dis != null) dis.close();
			if (connection != null) connection.close();		    
		}
		return retVal.toString();
	}

	/**
	 * Parses the response into ads. If the first line contains cid=, lines split on semicolons,
	 * field 2 containing text= sets text mode, and the last field of each line is dropped.
	 * Otherwise lines split on commas, and a field 2 longer than five characters means text mode.
	 */
	private synchronized String[][] loadAds(String adUrl) {
		try {
			// The old ads are cleared only after the fetch succeeds, so on an IOException the
			// previous list and image cache stay in place and are returned.
			this.responseText = this.fetchUrl(adUrl);
			this.ads = null;
			this.lines = this.split(this.responseText.trim(), "\n");
			// split always returns at least one item, so this holds even for an empty body.
			if(this.lines.length > 0) {
				int array_length;
				 if (this.lines[0].indexOf("cid=") != -1) {
						this.headerFields = this.split(this.lines[0], ";");
						if (this.headerFields[2].indexOf("text=") != -1) {
							this.textMode = true;
						} else {
							this.textMode = false;
						}
						array_length = headerFields.length - 1;
				 } else {
					this.headerFields = this.split(this.lines[0], ",");
					if(this.headerFields.length >= 3) {
					   if (this.headerFields[2].length() > 5) {
					       this.textMode = true;
					   } else {
					       this.textMode = false;
					   }
					}
					array_length = headerFields.length;
				 }
				 // Width follows the first line; a later line with fewer fields than array_length
				 // throws out of bounds, and the generic catch turns that into a null ad list.
				 this.ads = new String [this.lines.length][this.headerFields.length];
				 for(int i=0; i < this.lines.length; i++) {
				 	if (this.lines[0].indexOf("cid=") != -1) {
						this.headerFields = this.split(this.lines[i], ";");
				 	} else {
						this.headerFields = this.split(this.lines[i], ",");
				 	}
					for(int j=0; j < array_length; j++) {
						this.ads[i][j] = this.headerFields[j];
					}
				}
			}
			// The image cache and counters get at least 12 slots and at least one per row, so slot
			// indices from the rotation stay in range after a larger refresh.
			int slots = Math.max(12, (this.ads != null) ? this.ads.length : 0);
			this.images = new Image[slots];
			for (int i=0; i < images.length; i++) {
				this.images[i] = null;
			}
			if (this.exposureCounts.length < slots) {
				this.exposureCounts = new int[slots];
			}
		}catch (IOException ex) {
			ex.printStackTrace();
		}catch (Exception ex) {
			ex.printStackTrace();
			this.ads = null;
		}
		return this.ads;
	}

    /**
     * Reads the whole response into memory one byte at a time and decodes it as an image; a null
     * URL or an empty body gives null.
     */
    private static Image loadImage(String url) throws IOException {
        if (url == null) {
            return null;
        }
		Image result=null;
		ContentConnection conn = null;
		DataInputStream dis = null;
		ByteArrayOutputStream bos = null;
		try {
			conn = (ContentConnection)Connector.open(url);
            dis = conn.openDataInputStream();
			int ch;
			bos = new ByteArrayOutputStream();
			while ((ch = dis.read()) != -1) {
				bos.write(ch);
			}
			final byte[] imgData = bos.toByteArray();
			bos.close();
			if (imgData.length > 0) {
				result = Image.createImage(imgData, 0, imgData.length);
			}
		} finally {
				if (dis != null) dis.close();
			    if (conn != null) conn.close();		    
		}
        return result;
	}


	/**
	 * Splits on a literal delimiter and keeps empty items, so a,,b, gives a, empty, b and empty;
	 * text without the delimiter gives a one-item array, never an empty one.
	 */
	private static String[] split(String text, String delimiter) {
        Vector list = new Vector();
        int pos = text.indexOf(delimiter);
        String item;
        while (pos >= 0) {
            item = text.substring(0, pos);
            list.addElement(item);
            text = text.substring(pos + delimiter.length());
            pos = text.indexOf(delimiter);
        }
        list.addElement(text); // add last item 
        String[] a = new String[list.size()];
        if (list.size() > 0) {
            for (int i=0; i < list.size(); i++) {
                a[i] = (String) list.elementAt(i);
            }
        }
        return a;
    }
	
	/**
	 * Keeps ASCII letters and digits and writes every other char as % plus its lowercase hex code,
	 * padded to two digits below 16, so a space becomes %20. The loop ends when charAt runs past
	 * the end and throws, and the catch returns what was built; null input gives null.
	 */
	private String urlEncode(String text) {
        if (text != null) {
            char ch;
            StringBuffer buffer = new StringBuffer();
            int i=0;
            try {
				while (true) {
					ch = text.charAt(i++);
					if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) {
						buffer.append(ch);
					} else {
						buffer.append("%");
						if (ch <= 0x000f) {
							buffer.append("0");
						}
						buffer.append(Integer.toHexString(ch));
					}
				}
			} catch (Exception ex) {
				return buffer.toString();
			}
        }
        return null;
    }
	 
	/**
	 * Merges every stored exposure record into exposureTable, then closes and deletes the store so
	 * the same records are not merged twice.
	 */
	private void loadExposures() throws RecordStoreException {
		String line;
		this.recordStore = RecordStore.openRecordStore(exposureStoreName, true);
		this.openStoreCount++;
		try {
			if (this.recordStore.getNumRecords() > 0) {
				byte[] b = new byte[5];
				String[] entries;
				String[] chunks;
				String[] chunk;
				int length;
				// each record reads "timestamp*adId:count,adId:count,..."
				for (int i=1; i <= this.recordStore.getNumRecords(); i++) {
					if (this.recordStore.getRecordSize(i) > b.length) {
						b = new byte[this.recordStore.getRecordSize(i)];
					}
					length = this.recordStore.getRecord(i, b, 0);
					line = new String(b, 0, length);
					chunks = this.split(line, "*");
					// Records without exactly one asterisk are skipped.
					if (chunks.length == 2) {
						entries = this.split(chunks[1], ",");
			    		for (int j=0; j < entries.length; j++) {
							chunk = this.split(entries[j], ":");
							this.recordExposure(Integer.parseInt(chunk[0]), Integer.parseInt(chunk[1]));
						}
					}
				}
			}
		} finally {
			 this.recordStore.closeRecordStore();
			 this.recordStore = null;
			 this.openStoreCount--;
			 if(RecordStore.listRecordStores() != null)
					RecordStore.deleteRecordStore(exposureStoreName);			
		}
	}
	 
    /**
     * Reads the client id from record 1 of the partner store, sends it to the connect URL, applies
     * the reply and then loads the first ad list; the store is closed in the finally block even
     * when a request fails.
     */
    private boolean initialize() throws RecordStoreException, IOException {
		boolean recordsOpen = false;
		recordStore = RecordStore.openRecordStore(String.valueOf(this.partnerId)+this.recordStoreSuffix, true);
		openStoreCount++;
		try {
            if(recordStore.getNumRecords() != 0) {
				recordsOpen = true;
				String clientIdStr = "";
				int length;
				byte[] b = new byte[5];
				try {
					for (int i=1; i <= recordStore.getNumRecords(); i++) {
						if (recordStore.getRecordSize(i) > b.length) {
							b = new byte[recordStore.getRecordSize(i)];
						}
						length = recordStore.getRecord(i, b, 0);
						if (i == 1) {
							this.clientId = new String(b, 0, length);
						    clientIdStr = "&" + this.clientId;
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
            String response = this.fetchUrl(this.connectUrl + "?partnerid=" + this.partnerId +  "&clientid=" + this.clientId +
                             "&v=1").trim();
            // A reply with semicolons is a list of key=value fields; clientid=abc;refresh_min=5
            // sets clientId to abc and the refresh period to 5 minutes, and each substring offset
            // is the length of its prefix. Any other reply is the bare client id.
            if (response.indexOf(";") != -1) {
            	String[] replyFields = this.split(response, ";");
            	for (int i=0; i < replyFields.length; i++) {
            		if (replyFields[i].indexOf("clientid=") != -1) {
            			this.clientId = replyFields[i].substring(9);
    	            } else if (replyFields[i].indexOf("refresh_min=") != -1) {
            			this.refreshMinutes = Integer.parseInt(replyFields[i].substring(12));
    	            } else if (replyFields[i].indexOf("addexposure_min=") != -1) {
           				this.exposureMinutes = Integer.parseInt(replyFields[i].substring(16));
    	            }
            	}
				// The id is written only when the store was empty, so record 1 keeps the first id
				// stored even if later replies change clientId in memory.
				if ((!recordsOpen) && (!clientId.equals(""))) {
					byte[] rsData = this.clientId.getBytes();
					this.recordStore.addRecord(rsData, 0, rsData.length);
				}
			} else {
				if ((!recordsOpen) && (!response.equals(""))) {
					this.clientId = response;
					if (!this.clientId.equals("")) {
						byte[] rsData = this.clientId.getBytes();
						this.recordStore.addRecord(rsData, 0, rsData.length);
					}
				}
            }
			this.ads = this.loadAds(this.fetchAdsUrl + "?partnerid=" + this.partnerId +
					 "&clientid=" + this.clientId + "&v=1");
        }finally {
			recordStore.closeRecordStore();
			recordStore = null;
			openStoreCount--;
        }
		return (this.clientId != null);
	} 

  
	/**
	 * The first call merges and deletes the stored records. Each call then appends one record of
	 * the current in-memory totals as timestamp*adId:count,...; an empty table writes nothing and
	 * the store is deleted.
	 */
	public void saveExposures() throws RecordStoreException {
		if (this.firstRun) {
			this.loadExposures();
			this.firstRun = false;
		}
		this.recordStore = RecordStore.openRecordStore(this.exposureStoreName, true);
		this.openStoreCount++;
		this.exposureList = "";
		try {
			this.timestamp = this.buildTimestamp();
			for (Enumeration e = exposureTable.keys(); e.hasMoreElements();) {
				Integer adKey=(Integer)e.nextElement();
				Integer exposure = ((Integer)exposureTable.get(adKey));
				this.exposureList = this.exposureList + adKey + ":" + exposure + ",";
		    }
			// A single entry such as 1:1, is already four characters, so this holds whenever the
			// table has an entry; the trailing comma is then removed.
			if (this.exposureList.length() > 3) {
				this.exposureList = this.exposureList.substring(0, this.exposureList.length() - 1);
	            String exposureStr = this.timestamp + "*" + this.exposureList;
	    	    byte[] rsData = exposureStr.getBytes();
	        	this.recordStore.addRecord(rsData, 0, rsData.length);
			}
		} finally {
			 this.recordStore.closeRecordStore();
			 this.openStoreCount--;
			 this.recordStore = null;
			 if (this.exposureList.length() < 3) {
				if(RecordStore.listRecordStores() != null)
					RecordStore.deleteRecordStore(exposureStoreName);
			 }
			 
		}
	}
			
  	/**
  	 * Turns + into spaces first, so caf%C3%A9+x gives café x; text without a percent sign is
  	 * returned after that step alone. An escape followed by fewer than two characters makes
  	 * substring throw, and bad hex makes parseInt throw; neither is caught here.
  	 */
  	private String urlDecode(String text) {
        text = text.replace('+', ' ');
        String[] parts = split(text, "%");
        if (parts.length > 1) {
        	int code;
        	// Each %XX is one byte of UTF-8 text, so the bytes are gathered and decoded together.
        	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        	try {
        		for (int i=0; i < parts.length; i++) {
        			if (i > 0) {
        				code = Integer.parseInt(parts[i].substring(0, 2), 16);
        				bytes.write(code);
        				parts[i] = parts[i].substring(2);
        			}
        			byte[] plain = parts[i].getBytes("UTF-8");
        			bytes.write(plain, 0, plain.length);
        		}
        		text = new String(bytes.toByteArray(), "UTF-8");
        	} catch (IOException ex) {
        		ex.printStackTrace();
        	}
        }
        return text;
    }
	
    /**
     * Runs on the refresh timer thread; getBanner cannot run while loadAds is parsing, because
     * both lock this object.
     */
    private class RefreshTask extends TimerTask {

    	public final void run() {
			try {
				ads = loadAds(fetchAdsUrl + "?partnerid=" + partnerId + "&clientid=" + clientId + "&v=1");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
    /**
     * Runs on the exposure timer thread: its first run merges counts stored by saveExposures, then
     * it sends the table; errors are printed and the schedule continues.
     */
    private class ExposureTask extends TimerTask {

    	public final void run() {
			try {
				if (firstRun) {
					loadExposures();
					firstRun = false;
				}
				sendExposures();
			} catch (IOException ex) {
				ex.printStackTrace();
			} catch (RecordStoreException ex) {
				ex.printStackTrace();
			}
		}

	}	

	/** Stops the refresh and exposure timers; the ad screen calls it when its fetch loop ends. */
	public void cancelTimers() {
		if (this.refreshTimer != null) this.refreshTimer.cancel();
		if (this.exposureTimer != null) this.exposureTimer.cancel();
	}

    /**
     * Returns the cached image for the current slot or downloads it for the current adId; a failed
     * or empty download is cached as null and tried again at that slot's next turn. Through
     * getBanner, imageIndex stays equal to adIndex, since both wrap against the same length and
     * advance once per banner.
     */
    public Image getImage() throws IOException {
		if (this.imageIndex > this.ads.length - 1) {
			this.imageIndex = 0;
		}
		// Moves on even when the load fails, so the next banner's image stays with its ad.
		int slot = this.imageIndex++;
		Image img = this.images[slot];
		if (img == null) {
			img = loadImage(this.showImageUrl + "?cid=" + 
			                          this.adId + "&imgsize=" + imageSize);
			this.images[slot] = img;
		}
		return img;
	}

	/**
	 * Reads column 2 of the current slot, drops a text= prefix and decodes the rest; like
	 * getImage, it advances imageIndex.
	 */
	public String getTextAd() {
		String txtAd = "";
		if (this.imageIndex > this.ads.length - 1) {
			this.imageIndex = 0;
		}
		if (this.ads[this.imageIndex][2].indexOf("text=") != -1) {
			txtAd = this.urlDecode(this.ads[this.imageIndex][2].substring(5));
		} else {
			txtAd = this.urlDecode(this.ads[imageIndex][2]);
		}
		this.imageIndex++;
		return txtAd;
	}

	/**
	 * Sends the totals as cidnum=adId:count,... with the encoded time, e.g. cidnum=42:3,7:1. The
	 * table and counters are cleared only after the request returns, so after an IOException the
	 * same counts go out on the next run.
	 */
	private synchronized void sendExposures() throws IOException {
		this.timestamp = this.buildTimestamp();
		this.exposureList = "";
		if (!this.exposureTable.isEmpty()) {
			for (Enumeration e = exposureTable.keys(); e.hasMoreElements();) {
				Integer adKey=(Integer)e.nextElement();
				Integer exposure = (Integer)exposureTable.get(adKey);
				this.exposureList = this.exposureList + adKey + ":" + exposure + ",";
		    }
			this.exposureList = this.exposureList.substring(0, this.exposureList.length() - 1);
			// Any entry gives at least three characters, such as 1:1, so this passes for every
			// non-empty table.
			if (this.exposureList.length() > 2) {
				this.fetchUrl(this.addExposuresUrl + "?partnerid=" + this.partnerId +
						               	"&clientid=" + this.clientId + "&cidnum=" + 
						               	this.exposureList + "&ts=" + this.timestamp);

			}
			this.exposureList = "";
			this.exposureTable=new Hashtable();
			for (int i=0; i < exposureCounts.length; i++) {
				this.exposureCounts[i] = 0;
			}
		}
	}

}
