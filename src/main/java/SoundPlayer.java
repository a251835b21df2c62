import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music through the media API: five looping tracks, /music0.mid to /music4.mid, one at a time.
 * The on/off switch is kept in a record store of its own by save and read back at start.
 *
 * Music is optional: where the device cannot play a track, every failure is dropped and the game
 * goes on without music.
 */
public final class SoundPlayer {
    private static final String STORE = "sound";

    private static boolean enabled = readEnabled();
    private static Player player;

    /**
     * Switches music on or off; off stops the track that plays.
     */
    static synchronized void setEnabled(boolean on) {
        enabled = on;
        if (!on) {
            stop();
        }
    }

    /**
     * Stores the on/off switch.
     */
    static synchronized void save() {
        GameScreen.writeRecord(STORE, new byte[] {(byte) (enabled ? 1 : 0)});
    }

    // The stored switch; on when nothing was stored yet.
    private static boolean readEnabled() {
        byte[] data = GameScreen.readRecord(STORE);
        return data == null || data[0] != 0;
    }

    /**
     * Plays track 0 to 4 in a loop, in place of the one that plays; nothing while music is off.
     */
    static synchronized void play(int track) {
        stop();
        if (!enabled) {
            return;
        }
        try {
            InputStream in = SoundPlayer.class.getResourceAsStream("/music" + track + ".mid");
            player = Manager.createPlayer(in, "audio/midi");
            player.setLoopCount(-1);
            player.start();
        } catch (Throwable e) {
            player = null;
        }
    }

    static synchronized void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
            player = null;
        }
    }

    /**
     * Pauses the track that plays; true if one did.
     */
    static synchronized boolean pause() {
        if (player != null && player.getState() == Player.STARTED) {
            try {
                player.stop();
                return true;
            } catch (Throwable e) {
            }
        }
        return false;
    }

    /**
     * Goes on with a paused track.
     */
    static synchronized void resume() {
        if (player != null && enabled) {
            try {
                player.start();
            } catch (Throwable e) {
            }
        }
    }
}
