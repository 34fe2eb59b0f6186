/*
 * Full-screen game canvas that draws GameCore's off-screen image and turns key presses into input
 * bit flags for GameCore. Static hooks route numbered action and option requests to sound,
 * platform, font-mode and camera code. It also holds static font and layout tables. hideNotify and
 * showNotify pause and unpause GameCore.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class MainCanvas extends GameCanvas {
    public static boolean running = false;
    /**
     * Every entry uses face 0 (SYSTEM). The style is 0 (plain) or 1 (bold), and the size is 8
     * (small) or 0 (medium).
     */
    public static final Font[] fonts = {
    Font.getFont(0, 0, 8),
    Font.getFont(0, 0, 0),
    Font.getFont(0, 0, 8),
    Font.getFont(0, 1, 0),
    Font.getFont(0, 0, 8),
    Font.getFont(0, 1, 0),
    Font.getFont(0, 0, 0),
    Font.getFont(0, 0, 0),
    };
    public static final int[] layoutTable = {
    13,
    0,
    0,
    2,
    19,
    0,
    0,
    1,
    13,
    0,
    0,
    2,
    19,
    0,
    0,
    1,
    13,
    0,
    0,
    2,
    19,
    0,
    0,
    2,
    19,
    0,
    0,
    1,
    19,
    0,
    0,
    1,
    };
    /**
     * Pairs each index 0 to 7 with a second value, either 0 or 16777215.
     */
    public static final int[] fontStyles = {
    0,
    0,
    1,
    16777215,
    2,
    16777215,
    3,
    0,
    4,
    0,
    5,
    16777215,
    6,
    16777215,
    7,
    16777215,
    };
    public static boolean bitmapFonts;
    public static final int[] directionBits = {
    1,
    10,
    1,
    0,
    0,
    0,
    0,
    0,
    };
    public static int[] fontModes = {
    0,
    0,
    0,
    0,
    0,
    1,
    1,
    1,
    };
    public static boolean[] upperCaseFonts = {
    false,
    false,
    false,
    false,
    false,
    false,
    false,
    false,
    };
    public static final int[] fontResources = {
    65615,
    65616,
    65617,
    65618,
    65619,
    65620,
    65621,
    65622,
    65623,
    65624,
    };
    /**
     * Eight pairs: the first value of each pair counts 0 to 7 and the second is always -1.
     */
    public static final int[] fontSheets = {
    0,
    -1,
    1,
    -1,
    2,
    -1,
    3,
    -1,
    4,
    -1,
    5,
    -1,
    6,
    -1,
    7,
    -1,
    };

    public MainCanvas() {
        // Passing false keeps game-action keys delivered to keyPressed and keyReleased instead of
        // suppressing them.
        super(false);
        this.setFullScreenMode(true);
    }

    public static int handleAction(int actionId) { return dispatchAction(actionId, 0); }
    /**
     * Only action 2 can return 1, when ensureSoundPlaying is true; every other action returns 0.
     * slotIdx is used only by action 3.
     */
    public static int dispatchAction(int actionId, int slotIdx) {
        switch (actionId) {
            case 0:
            Main.initSounds();
            break;
            case 1:
            Main.stopSound();
            break;
            case 2:
            if (Main.ensureSoundPlaying()) return 1;
            else return 0;
            case 3:
            Main.playSound(slotIdx);
            break;
        }
        return 0;
    }

    public static int handleOption(int optionId, String value) throws Exception {
        switch (optionId) {
            case 0:
            GameCore.midlet.platformRequest(value);
            break;
            case 1:
            // Only the exact string "1" turns bitmap fonts on; any other value turns them off.
            bitmapFonts = value.equals("1");
            break;
            // Options 22 to 24 are passed unchanged to CameraPreview.onAction.
            case 22:
            CameraPreview.onAction(22);
            break;
            case 23:
            CameraPreview.onAction(23);
            break;
            case 24:
            CameraPreview.onAction(24);
            break;
        }
        return 0;
    }

    public static void vibrate(int duration) {
        // Does nothing unless vibration is enabled; Display.vibrate takes the duration in
        // milliseconds.
        if (GameCore.vibrationEnabled) {
            Display.getDisplay(Main.instance).vibrate(duration);
        }
    }

    public void hideNotify() {
        // Only paused is cleared again in showNotify; hidden stays true.
        GameCore.hidden = true;
        GameCore.paused = true;
    }

    public void showNotify() {
        GameCore.paused = false;
    }

    // Maps a key code to the game's input bit flag; 0 for ignored keys.
    public final int mapKeyToFlag(int keyCode) {
        // These two codes map to 0, so GameCore receives no flag for them.
        if (keyCode == -36 || keyCode == -37) {
            return 0;
        } else if (keyCode == 53) {
            return 16;
        } else if (keyCode == -6) {
            // Soft keys -6 and -7 swap flags 64 and 128 when swapSoftKeys is set.
            return GameCore.swapSoftKeys ? 128 : 64;
        } else if (keyCode == -7) {
            return GameCore.swapSoftKeys ? 64 : 128;
        } else if (keyCode == 50) {
            // The ASCII digit keys 2, 8, 4 and 6 give 1, 2, 4 and 8. These are the same flags the
            // game-action fallback gives for UP, DOWN, LEFT and RIGHT, and digit 5 gives 16 like
            // FIRE.
            return 1;
        } else if (keyCode == 56) {
            return 2;
        } else if (keyCode == 52) {
            return 4;
        } else if (keyCode == 54) {
            return 8;
        } else if (keyCode == 49) {
            return 256;
        } else if (keyCode == 51) {
            return 512;
        } else if (keyCode == 55) {
            return 1024;
        } else if (keyCode == 57) {
            return 2048;
        } else if (keyCode == 42) {
            return 4096;
        } else if (keyCode == 35) {
            return 16384;
        } else {
            try {
                // FIRE (8) breaks out to return 16. Other game actions return 8192, as do codes
                // that make getGameAction throw. For example, a code with no game action (0) gives
                // 8192.
                switch (this.getGameAction(keyCode)) {
                    case 1:
                    return 1;
                    case 6:
                    return 2;
                    case 2:
                    return 4;
                    case 5:
                    return 8;
                    case 8:
                    break;
                    default:
                    return 8192;
                }
                return 16;
            } catch (Exception e) {
                return 8192;
            }
        }
    }

    /**
     * Press and release both pass the mapped flag together with the raw key code, so GameCore can
     * still tell apart keys that map to 0.
     */
    protected void keyPressed(int keyCode) { GameCore.keyEvent(mapKeyToFlag(keyCode), keyCode, true); }
    protected void keyReleased(int keyCode) { GameCore.keyEvent(mapKeyToFlag(keyCode), keyCode, false); }

    /**
     * Anchor 20 is TOP|LEFT, which places the image at the canvas origin.
     */
    public void paint(Graphics g) { g.drawImage(GameCore.screen, 0, 0, 20); }

    /**
     * Both loaders return null on any exception, so callers must check for null.
     */
    public static byte[] loadBytes(String path) { try { return Main.readFileBytes(path); } catch (Exception e) { return null; } }
    public static String[] loadStrings() { try { return Main.listPhotoFiles(); } catch (Exception e) { return null; } }
}
