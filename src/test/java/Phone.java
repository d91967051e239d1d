import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The suite on MicroEmulator's headless phone, one per test JVM, with the classes shared with the
 * test. The tests step the game canvas by painting it themselves, so the game thread's repaints
 * are kept off it by showing a blank form once the canvas is made.
 */
public class Phone {
    static MIDlet midlet;
    static MainCanvas canvas;
    static Graphics g;

    static synchronized MIDlet midlet() throws Exception {
        if (midlet == null) {
            new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory",
                        "--appclassloader", "system", "GameMIDlet"});
                }
            }).start();
            while (!(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet)) {
                Thread.sleep(20);
            }
            // The MIDlet makes its own Display first; asking earlier would make a second one.
            while (MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess() == null) {
                Thread.sleep(20);
            }
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    static Displayable current() throws Exception {
        return Display.getDisplay(midlet()).getCurrent();
    }

    /** The ad screen on show once its first fetch has ended. */
    static VMSAdsCanvas adScreen() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!(current() instanceof VMSAdsCanvas) || ((VMSAdsCanvas) current()).loading) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no ad screen, current " + current());
            }
            Thread.sleep(20);
        }
        return (VMSAdsCanvas) current();
    }

    /** The game canvas, made by skipping the start ad screen on first use. */
    static synchronized MainCanvas canvas() throws Exception {
        if (canvas == null) {
            if (!(current() instanceof MainCanvas)) {
                VMSAdsCanvas ads = adScreen();
                ads.commandAction(ads.skip, ads);
            }
            waitFor("the game canvas", new Callable() {
                public Object call() throws Exception {
                    return Boolean.valueOf(current() instanceof MainCanvas);
                }
            });
            canvas = (MainCanvas) current();
            g = Image.createImage(240, 320).getGraphics();
            Display.getDisplay(midlet).setCurrent(new Form(""));
        }
        return canvas;
    }

    static void paint(int times) throws Exception {
        for (int i = 0; i < times; i++) {
            canvas().paint(g);
        }
    }

    static void press(int key) throws Exception {
        canvas().keyPressed(key);
        canvas().keyReleased(key);
    }

    /** Paints through the splash screens, or puts a canvas met elsewhere back on the main menu. */
    static MainCanvas mainMenu() throws Exception {
        MainCanvas c = canvas();
        for (int i = 0; i < 40 && MainCanvas.state < MainCanvas.STATE_INIT; i++) {
            c.paint(g);
        }
        MainCanvas.state = MainCanvas.STATE_MAIN_MENU;
        c.menuIndex = 0;
        c.paint(g);
        return c;
    }

    static void waitFor(String what, Callable check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!Boolean.TRUE.equals(check.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Runs stubs/AdServer.java on a free port as a user would, and sends the MIDlet's http there. */
    static Process adServer(String adsFile) throws Exception {
        int port = freePort();
        final Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "stubs/AdServer.java", String.valueOf(port), adsFile).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                server.destroy();
            }
        });
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line = out.readLine();
        if (line == null || !line.startsWith("ad server on")) {
            throw new AssertionError("ad server: " + line);
        }
        proxy(port);
        return server;
    }

    /** A port on this machine that nothing listens on. */
    static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** The links that the MIDlet hands to platformRequest. */
    static final List<String> requested = new Vector<String>();

    static {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                String prefix = "the following URL: ";
                if (text != null && text.indexOf(prefix) >= 0) {
                    requested.add(text.substring(text.indexOf(prefix) + prefix.length()));
                }
            }
        });
    }

    static String lastRequest() throws Exception {
        waitFor("a platform request", new Callable() {
            public Object call() {
                return Boolean.valueOf(!requested.isEmpty());
            }
        });
        return requested.remove(requested.size() - 1);
    }
}
