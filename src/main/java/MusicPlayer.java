/*
 * Plays looping MIDI tracks through one static Player shared by all callers. playTrack builds a
 * new player for the requested file through loadTrack and starts it, replacing the reference
 * without closing the old player, so callers release the current one first, as
 * MainCanvas.playMusic does.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer {
    /**
     * Parallel arrays indexed by track number 0 to 3, giving the file under /mid/ and its MIME
     * type.
     */
    static String[] trackFiles = new String[] {"menu.mid", "1.mid", "2.mid", "3.mid"};
    static String[] trackTypes = new String[] {"audio/midi", "audio/midi", "audio/midi", "audio/midi"};
    static Player player;
    static int muted = 0;
    static int currentTrack = 0;

    public MusicPlayer() {
        loadTrack(0);
    }

    public static void loadTrack(int trackIndex) {
        InputStream stream = "".getClass().getResourceAsStream("/mid/" + trackFiles[trackIndex]);
        try {
            player = Manager.createPlayer(stream, trackTypes[trackIndex]);
            player.realize();
            player.prefetch();
            // A loop count of -1 repeats the track until it is stopped.
            player.setLoopCount(-1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void playTrack(int trackIndex) {
        if (muted == 0) {
            loadTrack(trackIndex);
            try {
                // start is skipped if the player is already running, and all errors are ignored.
                if (player.getState() != Player.STARTED) {
                    player.start();
                }
            } catch (MediaException e) {
            } catch (Exception e) {
            }
        }
    }

    public static final void stopTrack(int trackIndex) {
        if (player == null) return;
        try {
            // Stops playback without freeing resources, so the same player can be started again.
            player.stop();
        } catch (MediaException e) {
        }
    }

    public static final void releaseTrack() {
        // If stop throws MediaException, deallocate and close are skipped. A player already
        // closed throws IllegalStateException and stays closed. With no player loaded yet it does
        // nothing.
        if (player == null) return;
        try {
            player.stop();
            player.deallocate();
            player.close();
        } catch (MediaException e) {
        } catch (IllegalStateException e) {
        }
    }

    public static final void closeTrack() {
        if (player == null) return;
        player.close();
    }
}
