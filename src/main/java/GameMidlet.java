import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game screen and runs its frame loop.
 *
 * The distribution is set by application properties (JAD or manifest); without them it is the
 * full version, with no demo limits, no link and no promotion:
 * Demo-Version, Promo-Enabled, Link-Enabled, Show-Outro, Options-Enabled (true/false),
 * Link-Text-Id (text id of the link entry), Link-URL (what the link opens), and the device flags
 * Skip-GC (no System.gc calls) and Vibration-Option-Hidden (no vibration entry in Options).
 * The About screen shows MIDlet-Name and MIDlet-Version (texts 0 and 1 without them).
 */
public class GameMidlet extends MIDlet {
    // Default texts of the link entry: one for a link to a website, one for a promotion.
    private static final int LINK_TEXT = 680;
    private static final int PROMO_TEXT = 681;

    static GameMidlet instance;
    /**
     * Leave out the System.gc calls.
     */
    static boolean skipGc;
    /**
     * Leave out the vibration entry of the Options menu.
     */
    static boolean vibrationOptionHidden;

    private BaseCanvas screen;
    private String linkUrl;

    public GameMidlet() {
        instance = this;
    }

    protected void startApp() {
        if (screen == null) {
            skipGc = flag("Skip-GC", false);
            vibrationOptionHidden = flag("Vibration-Option-Hidden", false);
            linkUrl = getAppProperty("Link-URL");
            screen = new GameScreen();
            screen.demoVersion = flag("Demo-Version", false);
            screen.promoEnabled = flag("Promo-Enabled", false);
            screen.linkEnabled = flag("Link-Enabled", false);
            screen.showOutro = flag("Show-Outro", false);
            screen.optionsEnabled = flag("Options-Enabled", true);
            screen.linkTextId = number("Link-Text-Id", screen.promoEnabled ? PROMO_TEXT : LINK_TEXT);
            screen.appTitle = text("MIDlet-Name", 0);
            screen.appVersion = text("MIDlet-Version", 1);
            Display.getDisplay(this).setCurrent(screen);
        }
        screen.startLoop();
    }

    /**
     * The frame loop waits; on return the game shows its interruption screen.
     */
    protected void pauseApp() {
        if (screen != null) {
            screen.pauseLoop();
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (screen != null) {
            screen.stopLoop();
        }
        SoundPlayer.stop();
    }

    /**
     * Quits, when the game asks to.
     */
    void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Asks the device to open the link URL.
     */
    void launchLink() {
        if (linkUrl == null) {
            return;
        }
        try {
            platformRequest(linkUrl);
        } catch (ConnectionNotFoundException e) {
        }
    }

    // A true/false property; "true", "yes" and "1" count as true.
    private boolean flag(String name, boolean otherwise) {
        String value = getAppProperty(name);
        if (value == null) {
            return otherwise;
        }
        value = value.trim().toLowerCase();
        return value.equals("true") || value.equals("yes") || value.equals("1");
    }

    private int number(String name, int otherwise) {
        String value = getAppProperty(name);
        if (value == null) {
            return otherwise;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    // A text property; without it, the game's text otherwise (its title or version).
    private String text(String name, int otherwise) {
        String value = getAppProperty(name);
        return value == null ? BaseCanvas.getText(otherwise) : value;
    }
}
