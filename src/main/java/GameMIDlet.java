/*
 * Game MIDlet whose lifecycle is routed through ad screens. startApp shows a pre-game ad through
 * MIDletStart, which later calls routed_init and routed_startApp. destroyApp shows an exit ad
 * through MIDletEnd.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet implements Runnable, MIDletPiggyBack {


	Thread gameThread;

	MainCanvas canvas;

	public void pauseApp() {
	}

	static GameMIDlet instance;

	public static void exit() throws MIDletStateChangeException {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}


	/**
	 * Redraws the canvas about ten times a second with no end; any exception, interruption
	 * included, is swallowed, so the loop keeps going.
	 */
	public void run() {
		while (true) {
			try {
				Thread.sleep(100);
				canvas.repaint();
			} catch (Exception except) {
			}
		}

	}

	/**
	 * canvas is set before the thread starts because run() repaints it from the first tick.
	 */
	public void routed_init() {
		canvas = new MainCanvas();
		instance = this;
		gameThread = new Thread(this);
		Display.getDisplay(this).setCurrent(canvas);
		gameThread.start();
	}

	public void routed_startApp() {
	}

	public void routed_destroyApp(boolean unconditional) {
	}

	public void startApp() throws MIDletStateChangeException {
		new MIDletStart(this);
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		new MIDletEnd(this, unconditional);
		throw new MIDletStateChangeException();
	}


}
