/*
 * Base for ad screens, keeping the MIDlet and the listener that opens links or finishes the
 * screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public abstract class AdsCanvas extends Canvas {
	protected MIDlet midlet;
	protected AdsCanvasListener listener;
	protected AdsCanvas(MIDlet midlet, AdsCanvasListener listener) {
		this.midlet = midlet;
		this.listener = listener;
	}

}
