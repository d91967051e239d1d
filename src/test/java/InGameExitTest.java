/*
 * Checks the exit from a game: after PlayTest.play(0), the left soft key, UP and FIRE show the
 * exit ad screen with the first text ad. Clicking that ad opens its click link and ends the
 * MIDlet, and the ad's saved exposure count then reaches 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class InGameExitTest {
    @Test
    public void inGameExitShowsTheBannerAndOpenAdsHandsTheLinkOnAndEnds() throws Exception {
        Phone.adServer("stubs/text-ads.txt");
        PlayTest.play(0);
        Phone.press(MainCanvas.KEY_LEFT_SOFT);
        Phone.press(MainCanvas.KEY_UP);
        Phone.press(MainCanvas.KEY_FIRE);
        VMSAdsCanvas ads = Phone.adScreen();
        assertTrue(ads.listener instanceof MIDletEnd);
        assertEquals("Fly with dragons!", ads.ads_banner.getItem());
        ads.commandAction(ads.click, ads);
        assertTrue(Phone.lastRequest().startsWith(AdsTest.CLICK + "cid=101&cntr=US&ts="));
        Phone.waitFor("the MIDlet to end", new Callable() {
            public Object call() {
                return Boolean.valueOf(MIDletBridge.getCurrentMIDlet() != Phone.midlet);
            }
        });
        // The count of 2 is the start screen's showing plus the exit screen's.
        Phone.waitFor("the exit screen's exposure saved beside the start screen's", new Callable() {
            public Object call() {
                try {
                    return Boolean.valueOf(AdsTest.exposures().endsWith("*101:2"));
                } catch (Exception notYet) {
                    return Boolean.FALSE;
                }
            }
        });
    }
}
