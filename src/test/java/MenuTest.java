/*
 * Drives the main menu of the shared game canvas with key presses through Phone and checks the
 * state, indexes, help pages and music player it leaves; lit tells whether a painted band of rows
 * holds any non-black pixel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

public class MenuTest {
    /** Whether the canvas, painted once, draws anything but black in rows y to y + height. */
    static boolean lit(MainCanvas c, int y, int height) {
        Image screen = Image.createImage(240, 320);
        c.paint(screen.getGraphics());
        int[] rows = new int[240 * height];
        screen.getRGB(rows, 0, 240, 0, y, 240, height);
        for (int i = 0; i < rows.length; i++) {
            // Alpha is masked off so only the colour counts.
            if ((rows[i] & 0xffffff) != 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void upAndDownMoveOverSixEntriesAndWrapAndFireOpens() throws Exception {
        MainCanvas c = Phone.mainMenu();
        // UP from entry 0 wraps to 5, the last of six; DOWN wraps back to 0.
        Phone.press(MainCanvas.KEY_UP);
        assertEquals(5, c.menuIndex);
        Phone.press(MainCanvas.KEY_DOWN);
        assertEquals(0, c.menuIndex);
        Phone.press(MainCanvas.KEY_DOWN);
        Phone.press(MainCanvas.KEY_DOWN);
        // Two DOWNs reach entry 2, which the left soft key opens just as FIRE does in the about
        // test.
        Phone.press(MainCanvas.KEY_LEFT_SOFT);
        assertEquals(MainCanvas.STATE_ABOUT, MainCanvas.state);
    }

    @Test
    public void helpShowsSixLinesAPageTurnsTwoPagesAndGoesBack() throws Exception {
        MainCanvas c = Phone.mainMenu();
        Phone.press(MainCanvas.KEY_DOWN);
        Phone.press(MainCanvas.KEY_FIRE);
        assertEquals(MainCanvas.STATE_HELP, MainCanvas.state);
        // Six lines from y 40, 25 px apart: nothing below them but the arrows at y 280.
        assertFalse(lit(c, 185, 90));
        assertEquals(2, c.helpPageCount);
        // Two RIGHT presses on two pages leave page 1, so paging stops at the last page instead of
        // wrapping.
        Phone.press(MainCanvas.KEY_RIGHT);
        Phone.press(MainCanvas.KEY_RIGHT);
        assertEquals(1, c.helpPage);
        Phone.press(MainCanvas.KEY_LEFT);
        assertEquals(0, c.helpPage);
        Phone.press(MainCanvas.KEY_RIGHT_SOFT);
        assertEquals(MainCanvas.STATE_MAIN_MENU, MainCanvas.state);
    }

    @Test
    public void aboutShowsTheCreditsAndASoftKeyGoesBack() throws Exception {
        MainCanvas c = Phone.mainMenu();
        c.menuIndex = 2;
        Phone.press(MainCanvas.KEY_FIRE);
        assertEquals(MainCanvas.STATE_ABOUT, MainCanvas.state);
        assertTrue(lit(c, 40, 20));
        Phone.press(MainCanvas.KEY_RIGHT_SOFT);
        assertEquals(MainCanvas.STATE_MAIN_MENU, MainCanvas.state);
    }

    @Test
    public void soundOffMutesAndOnPlaysTheMenuMusicAgain() throws Exception {
        MainCanvas c = Phone.mainMenu();
        c.menuIndex = 3;
        Phone.press(MainCanvas.KEY_FIRE);
        assertEquals(MainCanvas.STATE_SOUND_OPTIONS, MainCanvas.state);
        Phone.paint(1);
        // DOWN then FIRE chooses off: the player is closed, and playMusic(0) leaves it closed
        // while muted.
        Phone.press(MainCanvas.KEY_DOWN);
        Phone.press(MainCanvas.KEY_FIRE);
        assertEquals(MainCanvas.STATE_MAIN_MENU, MainCanvas.state);
        assertTrue(c.soundMuted);
        assertEquals(Player.CLOSED, MusicPlayer.player.getState());
        c.playMusic(0);
        assertEquals(Player.CLOSED, MusicPlayer.player.getState());

        // FIRE reopens the sound options, and UP then FIRE chooses on, which starts the menu music
        // again.
        Phone.press(MainCanvas.KEY_FIRE);
        Phone.press(MainCanvas.KEY_UP);
        Phone.press(MainCanvas.KEY_FIRE);
        assertFalse(c.soundMuted);
        assertEquals(MainCanvas.STATE_MAIN_MENU, MainCanvas.state);
        assertEquals(Player.STARTED, MusicPlayer.player.getState());
    }

    @Test
    public void highScoreShowsTheBestScoreStored() throws Exception {
        MainCanvas c = Phone.mainMenu();
        // The score set on the engine is saved as the best, and entry 4 shows it back as
        // highScore.
        c.engine.score = 1234;
        c.saveHighScore();
        c.menuIndex = 4;
        Phone.press(MainCanvas.KEY_FIRE);
        assertEquals(MainCanvas.STATE_HIGH_SCORE, MainCanvas.state);
        assertEquals(1234, c.highScore);
        Phone.paint(1);
        Phone.press(MainCanvas.KEY_FIRE);
        assertEquals(MainCanvas.STATE_MAIN_MENU, MainCanvas.state);
    }
}
