/*
 * Checks that the main menu's last entry, reached by UP wrapping from the first, opens an exit ad
 * screen labelled Exit with a MIDletEnd listener, and that its command ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitEntryShowsTheExitAdScreenWhoseExitEndsTheMidlet() throws Exception {
        MainCanvas c = Phone.mainMenu();
        Phone.press(MainCanvas.KEY_UP);
        Phone.press(MainCanvas.KEY_FIRE);
        VMSAdsCanvas ads = Phone.adScreen();
        assertEquals("Exit", ads.skip.getLabel());
        assertTrue(ads.listener instanceof MIDletEnd);
        ads.commandAction(ads.skip, ads);
        Phone.waitFor("the MIDlet to end", new Callable() {
            public Object call() {
                return Boolean.valueOf(MIDletBridge.getCurrentMIDlet() != Phone.midlet);
            }
        });
    }
}
