/*
 * Shared helpers that start the game inside a headless emulator and drive it by key presses,
 * polling shared GameCore state with a 30-second timeout instead of fixed sleeps.
 */
import org.microemu.app.Headless;

public abstract class GameTestBase {
	/**
	 * Key codes sent to the canvas for the soft keys, fire and arrows.
	 */
	public static final int LEFT_SOFT = -6;
	public static final int RIGHT_SOFT = -7;
	public static final int FIRE = -5;
	public static final int UP = -1;
	public static final int DOWN = -2;
	public static final int LEFT = -3;
	public static final int RIGHT = -4;

	/**
	 * Extra arguments go between the class-loader flag and the midlet class name; it returns once
	 * the loop has run a few frames.
	 */
	protected static void boot(String... extra) throws Exception {
		String[] args = new String[extra.length + 2];
		args[0] = "--usesystemclassloader";
		System.arraycopy(extra, 0, args, 1, extra.length);
		args[args.length - 1] = "Main";
		Headless.main(args);
		waitFor("the loop", () -> GameCore.running && GameCore.frameCount > 2);
	}

	protected static void waitFrames(int n) throws Exception {
		int target = GameCore.frameCount + n;
		waitFor(n + " frames", () -> GameCore.frameCount >= target);
	}

	protected static void waitFor(String what, java.util.function.BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(5);
		}
	}

	/**
	 * Each tap is followed by two frames, so frame() has taken the key and the screen has reacted
	 * before the next key.
	 */
	protected static void press(int... keyCodes) throws Exception {
		for (int code : keyCodes) {
			tap(code);
			waitFrames(2);
		}
	}

	/**
	 * Press and release are sent together; the press stays queued until the next frame reads it.
	 */
	protected static void tap(int keyCode) {
		GameCore.canvas.keyPressed(keyCode);
		GameCore.canvas.keyReleased(keyCode);
	}

	protected static void type(String keys) throws Exception {
		for (char c : keys.toCharArray()) {
			press(c);
		}
	}

	/**
	 * Counts from the current cursor, so it reaches item n only when the cursor starts at the top.
	 */
	protected static void choose(int item) throws Exception {
		for (int i = 0; i < item; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	/**
	 * Waits for a game to exist, then for that same game to reach state.
	 */
	protected static PuzzleScreen playUntil(int state) throws Exception {
		waitFor("the game", () -> GameCore.screenState == GameCore.PLAYING && GameCore.puzzleScreen != null);
		PuzzleScreen game = GameCore.puzzleScreen;
		waitFor("game state " + state, () -> game.state == state);
		return game;
	}
}
