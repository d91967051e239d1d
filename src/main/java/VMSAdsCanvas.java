/*
 * Ad screen that fetches banners on a background thread and lets the user open either the banner
 * or a fixed partner link. The constructor starts the thread. run() creates the ad client and
 * fetches a banner every 30 seconds until stop(), passing each result to the UI thread with
 * callSerially; that call ends loading and adds the skip command. LOCK guards ads_banner and
 * loading between the two threads and wakes the waiting loop when stop() is called. Once the loop
 * ends, the client's timers are cancelled and its exposures are saved.
 */
import torvozo.java.mobile.BCAdsClientBanner;
import torvozo.java.mobile.Banner;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class VMSAdsCanvas extends AdsCanvas implements CommandListener, Runnable {
	private static final int PARTNER_ID = 0;
	private static final String PARTNER_URL = "http://portal.example/";
	protected boolean	running;
	protected final Object LOCK = new Object();
	protected Banner     ads_banner;

	protected boolean loading = true;
	protected int selection;
	protected final Command click;
	protected BCAdsClientBanner adsClientBanner;
	protected final Command skip;

	/**
	 * Maps screen width to the ad client's size code: a width of 176 is above 168 but not above
	 * 216, so it gives 2, and anything over 300 gives 4.
	 */
	private static int get_ads_size(int width) {
		int size;
		if (width <= 168) {
			size = 1;
		}
		else if (width <= 216) {
			size = 2;
		}
		else if (width <= 300) {
			size = 3;
		}
		else {
			size = 4;
		}
		return size;
	}

	protected VMSAdsCanvas(MIDlet midlet, AdsCanvasListener listener, String next_label) {
		super(midlet, listener);
		// skip is added only once the first fetch result has been posted, so the user cannot leave
		// before a banner, or the lack of one, is shown.
		skip = new Command(next_label, Command.CANCEL, 2);
		click = new Command("Open Ads", Command.OK, 1);
		setCommandListener(this);
		addCommand(click);
		start();
	}


	/**
	 * Up selects row 0 (the banner) and down selects row 1 (the partner link). Fire opens the URL
	 * of the chosen row, or the partner URL when there is no banner. If getGameAction fails, the
	 * key counts as no action.
	 */
	protected void keyReleased(int code) {
		int game_action;
		try {
			game_action = getGameAction(code);
		} catch (Exception ex) {
			game_action = 0;
		}
		switch (game_action) {
			case Canvas.DOWN:
				selection = 1;
				break;
			case Canvas.UP:
				selection = 0;
				break;
			case Canvas.FIRE:
				String url;
				synchronized (LOCK) {
					if (selection == 0) {
						url = (ads_banner!=null? ads_banner.getLink(): PARTNER_URL);
					}
					else {
						url = PARTNER_URL;
					}
				}
				listener.open_url(url);
				break;
		}
		repaint();
	}

	protected void paint(Graphics g) {
		int height = getHeight();
	    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		g.setFont(font);
		g.setColor(0);
		g.fillRect(0,0,getWidth(), height);
		Banner item;
		synchronized(LOCK) {
			item = this.ads_banner;
		}
		if (!loading && item != null) {
			g.setColor(0xccff00);
			// Selection 0 highlights the top half and selection 1 the bottom half, each inset by 5
			// px.
			g.fillRoundRect(5,selection*height/2+5,getWidth()-10,height/2-10,3,3);
		}

		g.setColor(0xff0000);

		if (loading) {
			g.drawString("Have FUN!", getWidth()/2, height/2, Graphics.BOTTOM|Graphics.HCENTER);
			g.drawString("More FREE games", getWidth()/2, height/2, Graphics.TOP|Graphics.HCENTER);
			g.drawString("portal.example", getWidth()/2, height/2+font.getHeight(), Graphics.TOP|Graphics.HCENTER);
		}else if (item != null) {
			int y = height/4;
			if (item.getType().equals("image")) {
				Image image = (Image)item.getItem();
				g.drawImage(image, getWidth()/2, y, Graphics.VCENTER | Graphics.HCENTER);
			}
			else {
				String ads = (String)item.getItem();
				g.drawString(ads, getWidth()/2, y, Graphics.TOP | Graphics.HCENTER);
			}
		}

		g.setColor(0xff0000);
		if (!loading) {
			// With no banner the partner text sits at mid-height; with a banner it moves to the
			// three-quarter line, so the banner keeps the top half.
			int y = item == null? height/2 : height*3/4;
			g.drawString("More FREE games", getWidth()/2, y, Graphics.BOTTOM|Graphics.HCENTER);
			g.drawString("portal.example", getWidth()/2, y, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public void start() {
		Thread thread = new Thread(this);
		// Runs the fetch thread one priority step below the caller.
		thread.setPriority(Thread.currentThread().getPriority() - 1);
		// Set here, not in run(), so a stop() that comes while the client is made is not undone.
		running = true;
		thread.start();
	}

	public void stop() {
		running = false;
		synchronized(LOCK) {
			LOCK.notifyAll();
		}
	}

	public void commandAction(Command command, Displayable displayable) {
		System.out.println("VMSAdsCanvas.commandAction " + command.getLabel());
		if (command == click) {
			String url;
			synchronized(LOCK) {
				if (selection == 0) {
					url = (ads_banner!=null? ads_banner.getLink(): PARTNER_URL);
				}
				else {
					url = PARTNER_URL;
				}
			}
			listener.open_url(url);
		}
		else {
			// Any command other than click is the skip or exit command. stop() comes first so that
			// the fetch loop ends and the exposures get saved.
			stop();
			listener.finish();
		}
	}

	public void run() {

		//see the size values in class BCAdsClientBanner
		adsClientBanner = new BCAdsClientBanner(PARTNER_ID, get_ads_size(getWidth()));

		while(running) {
			//This will give you a banner from bc ads server
			Banner banner;
			try {
				banner = adsClientBanner.getBanner();
			} catch (Exception ignore) {
				banner = null;
			}
			if (running) {
				// The check above keeps a result from being posted once stop() has been called;
				// the final copy lets the anonymous Runnable use it.
				final Banner thread_banner = banner;
				Display.getDisplay(midlet).callSerially(new Runnable() {
					public void run() {
						synchronized(LOCK) {
							VMSAdsCanvas.this.ads_banner = thread_banner;
							VMSAdsCanvas.this.loading = false;
						}
						addCommand(skip);
						repaint();
					}});
			}
			// Each fetch moves the highlight back to the banner row.
			this.selection = 0;
			synchronized(LOCK) {
				try {
					// Waits 30 000 ms before the next fetch, or less if stop() notifies LOCK; not at
					// all if stop() came before, as its notify would then be lost.
					if (running) LOCK.wait(1000*30);
				} catch (InterruptedException ignore) {
				}
			}
		}
		// Runs once, after the loop ends: the client's timers end with the screen.
		adsClientBanner.cancelTimers();
		try {
			adsClientBanner.saveExposures();
		} catch (Exception ignore) {
		}

	}
}
