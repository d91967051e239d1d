/*
 * Checks the start ad screen, the ad client's rotation and its saved exposure counts on the shared
 * emulated phone from Phone. The MIDlet's http goes to a local ad server fed from a file of ads,
 * or to a port where nothing listens. Links the MIDlet opens are read back through
 * Phone.lastRequest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import torvozo.java.mobile.BCAdsClientBanner;

public class AdsTest {
    /**
     * Every click link starts with this; the ad id, country and timestamp follow.
     */
    static final String CLICK = "http://click.adserver.example/click.php?partnerid=0&";

    /** A start ad screen made anew, as startApp makes it, once its first fetch has ended. */
    static VMSAdsCanvas startAdScreen() throws Exception {
        // The screen on show is kept so the wait cannot take an ad screen that was already there;
        // it ends once a different ad screen has finished loading.
        final Object before = Phone.current();
        new MIDletStart((GameMIDlet) Phone.midlet());
        Phone.waitFor("a new ad screen", new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(Phone.current() != before && Phone.current() instanceof VMSAdsCanvas
                    && !((VMSAdsCanvas) Phone.current()).loading);
            }
        });
        return (VMSAdsCanvas) Phone.current();
    }

    static int pixel(VMSAdsCanvas ads, int x, int y) {
        // Paints the whole ad screen off screen and reads back one pixel, with alpha masked off.
        Image screen = Image.createImage(ads.getWidth(), ads.getHeight());
        ads.paint(screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void textBannerHighlightLinksAndSkip() throws Exception {
        Phone.adServer("stubs/text-ads.txt");
        VMSAdsCanvas ads = startAdScreen();
        assertEquals("text", ads.ads_banner.getType());
        assertEquals("Fly with dragons!", ads.ads_banner.getItem());
        int half = ads.getHeight() / 2;
        // The upper half starts highlighted; DOWN moves the highlight to the lower half and leaves
        // the top black.
        assertEquals(0xccff00, pixel(ads, 10, 10));
        ads.keyReleased(ads.getKeyCode(Canvas.DOWN));
        assertEquals(0xccff00, pixel(ads, 10, half + 10));
        assertEquals(0, pixel(ads, 10, 10));
        // FIRE on the lower half opens the portal link; the upper half, the banner, opens its
        // click link, and the click command repeats that same link.
        ads.keyReleased(ads.getKeyCode(Canvas.FIRE));
        assertEquals("http://portal.example/", Phone.lastRequest());
        ads.keyReleased(ads.getKeyCode(Canvas.UP));
        ads.keyReleased(ads.getKeyCode(Canvas.FIRE));
        String click = Phone.lastRequest();
        assertTrue(click, click.startsWith(CLICK + "cid=101&cntr=US&ts=20"));
        ads.commandAction(ads.click, ads);
        assertEquals(click, Phone.lastRequest());
        ads.commandAction(ads.skip, ads);
        Phone.waitFor("the game canvas", new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(Phone.current() instanceof MainCanvas);
            }
        });
    }

    @Test
    public void imageBannerIsTheStandInsPng() throws Exception {
        Phone.adServer("stubs/image-ads.txt");
        VMSAdsCanvas ads = startAdScreen();
        assertEquals("image", ads.ads_banner.getType());
        Image banner = (Image) ads.ads_banner.getItem();
        // The banner arrives as an image 168 pixels wide.
        assertEquals(168, banner.getWidth());
        ads.commandAction(ads.click, ads);
        assertTrue(Phone.lastRequest().startsWith(CLICK + "cid=201&cntr=US&ts="));
    }

    @Test
    public void everyAdOfTheListTakesItsTurnAndTheTurnsWrap() throws Exception {
        Phone.adServer("stubs/text-ads.txt");
        BCAdsClientBanner client = new BCAdsClientBanner(0, 3);
        // Each getBanner call takes the next ad of the list, and the third call wraps to the
        // first.
        assertEquals("Fly with dragons!", client.getBanner().getItem());
        assertEquals("More games here", client.getBanner().getItem());
        assertEquals("Fly with dragons!", client.getBanner().getItem());
    }

    static String exposures() throws Exception {
        // Reads record 1 as text; it throws while the store does not yet exist, which the waits
        // count as not yet.
        RecordStore store = RecordStore.openRecordStore("exposure", false);
        String record = new String(store.getRecord(1));
        store.closeRecordStore();
        return record;
    }

    @Test
    public void bannersShownAreCountedSavedOnLeavingAndReadBack() throws Exception {
        Phone.adServer("stubs/text-ads.txt");
        final VMSAdsCanvas ads = startAdScreen();
        try {
            // Starts from no store, ignoring its absence, so the count read back comes from this
            // screen alone.
            RecordStore.deleteRecordStore("exposure");
        } catch (Exception none) {
        }
        ads.commandAction(ads.skip, ads);
        Phone.waitFor("the exposures saved", new Callable() {
            public Object call() throws Exception {
                try {
                    return Boolean.valueOf(exposures().endsWith("*101:1"));
                } catch (Exception notYet) {
                    return Boolean.FALSE;
                }
            }
        });
        // A new client saving again leaves the same count, so saved exposures are read back rather
        // than started from zero.
        BCAdsClientBanner client = new BCAdsClientBanner(0, 3);
        client.saveExposures();
        assertTrue(exposures(), exposures().endsWith("*101:1"));
    }

    @Test
    public void withNoAdServerThePortalTextAloneAndSkipStillStarts() throws Exception {
        // A free port has no listener, so every ad fetch fails: there is no banner and the top
        // stays black, yet skip still reaches the game.
        Phone.proxy(Phone.freePort());
        VMSAdsCanvas ads = startAdScreen();
        assertNull(ads.ads_banner);
        assertNull(new BCAdsClientBanner(0, 3).getBanner());
        assertNotNull(ads.skip);
        assertEquals(0, pixel(ads, 10, 10));
        ads.commandAction(ads.skip, ads);
        Phone.waitFor("the game canvas", new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(Phone.current() instanceof MainCanvas);
            }
        });
    }
}
