/*
 * Shows an ad screen labelled Skip before the game starts. When that screen finishes, it clears
 * the display and hands control to the MIDlet's routed_init and routed_startApp.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Shows the ads canvas before the game starts
 */
public class MIDletStart implements AdsCanvasListener {
	private MIDletPiggyBack piggyBack;

	public MIDletStart(MIDletPiggyBack piggyBack) {
		this.piggyBack = piggyBack;
		MIDlet  midlet = (MIDlet) piggyBack;
		VMSAdsCanvas ads = new VMSAdsCanvas(midlet, this, "Skip");
		Display.getDisplay(midlet).setCurrent(ads);
	}

	public void call_routed_startApp() {
		piggyBack.routed_init();
		piggyBack.routed_startApp();

	}

	public void call_routed_destroyApp(boolean unconditional) {
		piggyBack.routed_destroyApp(unconditional);
	}

	/**
	 * Unlike the exit flow, opening a link here keeps the ad screen and the MIDlet running; a
	 * missing handler is ignored.
	 */
	public void open_url(String url) {
		try {
			MIDlet midlet = (MIDlet) piggyBack;
			midlet.platformRequest(url);
		} catch (ConnectionNotFoundException e) {
			//ignore
		}

	}

	/**
	 * Reached through the screen's Skip command. Setting the display to null leaves the next
	 * screen to the routed init step; the two prints only log this.
	 */
	public void finish() {
		System.out.println("MIDletStart.finish");
		MIDlet midlet = (MIDlet) piggyBack;
		Display.getDisplay(midlet).setCurrent(null);
		System.out.println("Display.getDisplay(midlet).getCurrent() = " + Display.getDisplay(midlet).getCurrent());
		call_routed_startApp();
	}
}
