/*
 * Checks the start of the MIDlet with the methods run in name order: test1 leaves the ad screen by
 * its Skip command for the game canvas. test2 then runs the two splash logos into the main menu
 * and checks that the music player has started.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @Test
    public void test1StartAdScreenSkipStartsTheGameCanvas() throws Exception {
        VMSAdsCanvas ads = Phone.adScreen();
        assertEquals("Skip", ads.skip.getLabel());
        // Skip must leave the canvas returned by Phone.canvas as the one held by
        // GameMIDlet.instance.
        ads.commandAction(ads.skip, ads);
        assertTrue(Phone.canvas() == GameMIDlet.instance.canvas);
    }

    @Test
    public void test2SplashLogoThenLogo3ThenMenuWithMusic() throws Exception {
        MainCanvas c = Phone.canvas();
        assertEquals(MainCanvas.STATE_SPLASH_LOGO, MainCanvas.state);
        // Each logo's image is loaded by its first frame, and 7 more frames move on to the next
        // state.
        Phone.paint(1);
        assertNotNull(c.splashImage);
        Phone.paint(7);
        assertEquals(MainCanvas.STATE_SPLASH_LOGO3, MainCanvas.state);
        Phone.paint(1);
        assertNotNull(c.splashImage);
        Phone.paint(7);
        assertEquals(MainCanvas.STATE_MAIN_MENU, MainCanvas.state);
        assertEquals(Player.STARTED, MusicPlayer.player.getState());
    }
}
