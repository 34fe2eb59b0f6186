/*
 * Shows a live camera feed in a form and turns one frame into the puzzle image before handing the
 * display back to the game canvas. onAction is the entry point. Code 22 builds the preview when
 * none is active, 23 drops it and goes back to the menu, and 24 takes a snapshot and starts the
 * game with it. The static fields hold the single player, form and instance that these calls
 * share, and dispose clears them.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraPreview implements CommandListener {
  public static VideoControl videoControl = null;
  /**
   * Set on the first snapshot attempt and reset only by the constructor, so each preview yields at
   * most one snapshot and commandAction stops re-enabling input after it.
   */
  public static boolean capturing = false;
  public static Player player = null;
  public static Form form;
  public static Item videoItem;
  public static Command captureCommand;
  public static CameraPreview instance;

  public CameraPreview() {
    capturing = false;
    this.form = new Form(GameCore.strings[214]);
    try {
      // Assigned before the camera starts, so onAction treats the preview as active even if
      // startCamera fails.
      instance = this;
      this.form.setCommandListener(this);
      // Type 4 is Command.OK, with priority 0.
      this.captureCommand = new Command(GameCore.strings[215], 4, 0);
      this.form.addCommand(this.captureCommand);
      startCamera();
    } catch (Exception camEx) {
      camEx.printStackTrace();
    }
  }

  private static void startCamera() {
    try {
      // Any earlier player is closed before a new one is created, so only one capture player is
      // held at a time.
      if (player != null) {
        videoControl = null;
        player.close();
      }

      player = Manager.createPlayer("capture://video");
      player.realize();
      videoControl = (VideoControl) player.getControl("VideoControl");
      // USE_GUI_PRIMITIVE with a null class returns an Item that can be appended to the Form.
      videoItem = (Item) videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
      form.append(videoItem);
      videoControl.setDisplayLocation(0, 0);
      videoControl.setDisplaySize(180, 180);
      player.start();
      videoControl.setVisible(true);
      try {
        Thread.sleep(300);
        System.gc();
      } catch (Exception ignored) {
      }
    } catch (Exception camErr) {
    }
    // This sits outside the try, so the form is shown even when camera setup throws.
    GameCore.display.setCurrent(form);
  }

  private void dispose() {
    try {
      instance = null;
      releaseCamera();
    } catch (Exception disposeEx) {
      disposeEx.printStackTrace();
    }
  }

  private void returnToGame() {
    // The snapshot must come before dispose, because releaseCamera closes the player that owns
    // videoControl.
    PuzzleScreen.puzzleImage = captureSnapshot();
    dispose();
    PuzzleScreen.cachedImage = PuzzleScreen.puzzleImage;
    GameCore.display.setCurrent(GameCore.canvas);
    GameCore.paused = false;
    GameCore.screenState = GameCore.START_GAME;
  }

  private static AnsImage captureSnapshot() {
    try {
      if (capturing) return null;
      capturing = true;

      byte[] frameData;
      // A null snapshot or any exception yields null, so puzzleImage may be null afterwards.
      if ((frameData = videoControl.getSnapshot(null)) == null) return null;
      return new AnsImage(frameData, 150, 150);
    } catch (Exception captureErr) {
      return null;
    }
  }

  private static void releaseCamera() {
    try {
      try {
        player.stop();
        player.close();
      } catch (Exception stopErr) {
      }

      // The form is nulled, so a new CameraPreview must be built before startCamera runs again.
      form.deleteAll();
      form = null;
    } catch (Exception cleanupErr) {
      return;
    }
  }

  public static void onAction(int code) {
    switch (code) {
      case 22: {
        // Only builds a preview when none is active, so repeated requests never open a second
        // player.
        if (instance == null) {
          new CameraPreview();
          GameCore.resumeGame();
        }
        break;
      }

      case 23: {
        GameCore.resumeGame();
        GameCore.screenState = GameCore.MENU;
        instance.dispose();
        GameCore.resetState();
        GameCore.puzzleScreen.computeAnswer();
        break;
      }

      case 24: {
        // Input is turned off before the snapshot; commandAction turns it back on only while
        // capturing is false.
        GameCore.inputEnabled = false;
        instance.returnToGame();
        GameCore.resumeGame();
        GameCore.timeLeft = 10;
        GameCore.hintCount = 1;
      }
    }
  }

  public final void commandAction(Command cmd, Displayable screen) {
    if (!capturing) {
      GameCore.paused = false;
      GameCore.inputEnabled = true;
    }
  }
}
