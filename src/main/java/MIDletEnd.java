/*
 * Handles the exit-time ads: the constructor first passes the destroy request on to
 * routed_destroyApp, then shows an ad screen labelled Exit whose callbacks end the MIDlet.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIDletEnd implements AdsCanvasListener {
	private MIDletPiggyBack piggyBack;
	private VMSAdsCanvas ads;

	public MIDletEnd(MIDletPiggyBack piggyBack, boolean unconditional) {
		this.piggyBack = piggyBack;
		MIDlet midlet = (MIDlet) piggyBack;

		call_routed_destroyApp(unconditional);
		ads = new VMSAdsCanvas(midlet, this, "Exit");
		Display.getDisplay(midlet).setCurrent(ads);
	}


	public void call_routed_startApp() {
		this.piggyBack.routed_init();
		this.piggyBack.routed_startApp();
	}

	public void call_routed_destroyApp(boolean unconditional) {
		this.piggyBack.routed_destroyApp(unconditional);
	}

	/**
	 * Asks the platform to open the link, then ends the ad screen and the MIDlet; if no handler
	 * exists, the exception skips both steps and the ad screen stays.
	 */
	public void open_url(String url) {
		try {
			MIDlet midlet = (MIDlet) piggyBack;
			midlet.platformRequest(url);
			// Ends the screen as its Exit command does, so its exposures are saved.
			ads.stop();
			midlet.notifyDestroyed();
		} catch (ConnectionNotFoundException e) {
			//ignore
		}

	}

	public void finish() {
		MIDlet midlet = (MIDlet) piggyBack;
		midlet.notifyDestroyed();
	}
}
