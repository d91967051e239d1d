/*
 * Hooks a MIDlet exposes so that ad screens can run its start and destroy steps.
 */
import javax.microedition.io.ConnectionNotFoundException;

public interface MIDletPiggyBack {
	void routed_init();

	void routed_startApp();

	void routed_destroyApp(boolean unconditional);

	boolean platformRequest(String URL) throws ConnectionNotFoundException;

}
