/*
 * Runs the whole application. The constructor loads strings, fonts, images and the saved profile,
 * builds the canvas and starts a thread whose run loop ticks about every 50 ms. Each tick, frame()
 * copies the key flags queued by keyEvent under the class lock and applies any deferred nextState.
 * It then either updates an open dialog or dispatches on screenState to a menu, name entry, demo
 * or the running PuzzleScreen, and paint renders that same state into the off-screen image. Menu
 * screens form a tree through PARENTS, and select turns a chosen item into a screen change or a
 * game start. All state is in static fields, so other classes read and write it directly.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCore implements Runnable {
	public static final int MAIN_MENU = 0;
	public static final int GAME_LIST = 1;
	public static final int DIFFICULTY = 2;
	public static final int TRAINING = 3;
	public static final int OPTIONS = 4;
	public static final int PICTURE = 5;
	public static final int GALLERY = 6;
	/**
	 * Parent screen for each menu id, indexed by screen id, used when a menu returns BACK; -1
	 * means BACK does nothing there, and DIFFICULTY takes its parent from returnScreen instead.
	 * Its length also sizes menuCursor, so every screen id needs an entry.
	 */
	private static final int[] PARENTS = {-1, MAIN_MENU, -1, MAIN_MENU, MAIN_MENU, DIFFICULTY, PICTURE};

	/**
	 * Values of screenState, a separate range from the menu ids above; START_GAME lasts one frame
	 * and is replaced by PLAYING once the PuzzleScreen is built.
	 */
	public static final int START_GAME = 3;
	public static final int MENU = 10;
	public static final int CAMERA_WAIT = 20;
	public static final int DEMO = 30;
	public static final int NAME_ENTRY = 40;
	public static final int PLAYING = 100;

	/**
	 * Game indexes offered in the game list, in menu order: GAME_LIST item i starts game
	 * listedGames[i], and challenge rounds draw from the same set.
	 */
	public static final int[] listedGames = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 14, 15, 16};
	/**
	 * Game index that goes through the PICTURE menu to choose an image before it starts.
	 */
	public static final int PHOTO_GAME = 5;

	public static Main midlet;
	public static Object resourceOwner;
	public static Display display;
	public static MainCanvas canvas;
	public static Image screen;
	public static PuzzleScreen puzzleScreen;
	public static Profile profile;
	public static Hud hud;
	public static AnsImage frameImage;
	public static AnsImage padImage;
	public static Menu menu;
	public static Menu startMenu;
	public static Menu dialog;
	/**
	 * When set, closing the current dialog also rebuilds the last menu through returnToMenu.
	 */
	private static boolean dialogBack;
	/**
	 * Last cursor position of each menu screen, saved whenever setScreen replaces a menu and
	 * restored when a screen is reopened with back set.
	 */
	private static int[] menuCursor = new int[PARENTS.length];
	/**
	 * Flat pairs from MainCanvas.loadStrings: even slots hold the value handed to the game as
	 * savedImageData, odd slots the label shown in the gallery menu.
	 */
	private static String[] galleryFiles;
	public static String[] strings;
	public static Random random = new Random();

	public static boolean running;
	public static boolean paused;
	public static boolean hidden;
	public static boolean muted;
	public static boolean musicOn = true;
	public static boolean vibrationEnabled = true;
	public static boolean swapSoftKeys;
	public static boolean swapLabels;
	public static boolean cheatsEnabled;
	public static boolean inputEnabled;
	public static boolean errorFlag;
	public static boolean showReward;
	public static boolean challengeMode;

	public static int screenState;
	/**
	 * State to switch to at the start of the next frame, or -1; deferring it lets select finish
	 * inside the current menu update before screenState changes.
	 */
	public static int nextState = -1;
	public static int startScreen = MAIN_MENU;
	public static int menuScreen;
	/**
	 * Screen that BACK on DIFFICULTY and an abandoned game lead to, chosen by the main-menu item.
	 */
	public static int returnScreen = GAME_LIST;
	/**
	 * Difficulty newly unlocked by the last game, or -1; it is reset when a game starts and read
	 * by closeGame for the unlock message.
	 */
	public static int newUnlock = -1;
	public static int gameIndex;
	public static int difficulty;
	public static int trainingIndex;
	public static int[] challengeGames;
	public static int challengeRound;
	public static int[] challengeResults = new int[4];
	public static int totalScore;
	public static int counter;
	public static int frameCount;
	public static int soundIndex = -1;
	public static int timeLeft;
	public static int hintCount;
	public static int glyphSpacing;
	private static int animation;

	/**
	 * keyCode is the code of the last press seen this frame, and keyRepeat counts frames since the
	 * last press. The flag fields below are bit sets: keyEvent ORs presses into pendingKeys and
	 * heldKeys, and frame() moves pendingKeys into frameKeys, so each press is seen for exactly
	 * one frame while pressedKeys keeps it until clearKeys.
	 */
	public static int keyCode;
	public static int keyRepeat;
	private static int pendingKeys;
	private static int pendingCode;
	private static int frameKeys;
	private static int pressedKeys;
	private static int heldKeys;

	/**
	 * Order matters: strings must be loaded before range() copies label tables, and the pack and
	 * fonts before images. The profile is loaded before the first screen, so an unknown player is
	 * sent to name entry even though setScreen has already built the menu kept as startMenu. The
	 * thread starts last, after running is set, so run() does not exit at once.
	 */
	public GameCore(Main main) {
		midlet = main;
		resourceOwner = main;
		display = Display.getDisplay(main);
		strings = splitLines(Main.loadJarResource("strings.txt"));
		PuzzleScreen.labels = range(100, 18);
		PuzzleScreen.rowNames = range(118, 2);
		PuzzleScreen.difficultyNames = range(120, 3);
		PuzzleScreen.answerNames = range(123, 3);
		Main.openPak(1);
		for (int i = 0; i < MainCanvas.fonts.length; i++) {
			Main.loadFont(i);
		}
		MainCanvas.handleAction(0);
		frameImage = new AnsImage(Main.loadResource(65537));
		padImage = new AnsImage(Main.loadResource(65538));
		hud = new Hud();
		profile = new Profile();
		// load returns false when no saved record can be read, which is treated as a first start.
		boolean known = profile.load();
		Main.setScreen(1);
		screen = Image.createImage(240, 320);
		canvas = new MainCanvas();
		display.setCurrent(canvas);
		setScreen(startScreen);
		startMenu = menu;
		if (!known) {
			Main.setInputText(null, 4);
			screenState = NAME_ENTRY;
		}
		if (Main.isDemoMode()) {
			Main.setScreen(2);
		}
		running = true;
		new Thread(this).start();
	}

	/**
	 * Decodes as UTF-8, falling back to the platform encoding, and splits on '\n' only, so a '\r'
	 * before a newline stays in its line. The text after the last newline is always added, so
	 * "a\nb\n" gives three entries, the last one empty.
	 */
	private static String[] splitLines(byte[] data) {
		String text;
		try {
			text = new String(data, "UTF-8");
		} catch (Exception e) {
			text = new String(data);
		}
		Vector lines = new Vector();
		int start = 0;
		for (int end; (end = text.indexOf('\n', start)) != -1; start = end + 1) {
			lines.addElement(text.substring(start, end));
		}
		lines.addElement(text.substring(start));
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Copies count consecutive entries of strings from index first, e.g. range(118, 2) takes
	 * entries 118 and 119; strings must already be loaded.
	 */
	private static String[] range(int first, int count) {
		String[] result = new String[count];
		for (int i = 0; i < count; i++) {
			result[i] = strings[first + i];
		}
		return result;
	}

	/**
	 * Each pass polls input when inputEnabled, keeps audio in step with pause, and runs and paints
	 * one frame unless paused. Exceptions are printed and the loop goes on. The sleep pads a pass
	 * to about 50 ms with at least 1 ms: a 30 ms pass sleeps 20, a 70 ms pass sleeps 1.
	 */
	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			try {
				if (inputEnabled) {
					MainCanvas.handleOption(24, null);
				}
				// muted records the last pause state acted on, so audio is stopped or resumed once
				// per change rather than on every pass.
				if (paused != muted) {
					muted = paused;
					if (paused) {
						stopAll(0);
					} else {
						MainCanvas.handleAction(2);
					}
				}
				if (!paused) {
					frame();
					// Drawing goes to the off-screen image first; serviceRepaints then waits until
					// the canvas has shown it.
					paint(screen.getGraphics());
					canvas.repaint();
					canvas.serviceRepaints();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				Thread.sleep(Math.max(1, 50 - (System.currentTimeMillis() - start)));
			} catch (InterruptedException e) {
			}
		}
	}

	private void frame() {
		// Takes the queued keys under the same lock keyEvent uses, so a press that arrives
		// mid-frame is kept for the next frame instead of being lost.
		synchronized (GameCore.class) {
			frameKeys = pendingKeys;
			pendingKeys = 0;
			pressedKeys |= frameKeys;
			keyCode = pendingCode;
			pendingCode = 0;
		}
		keyRepeat++;
		frameCount++;
		// A deferred state switch keeps this frame's keys, so the key that chose it is not cleared
		// here.
		if (nextState != -1) {
			setScreen(true);
		}
		// An open dialog takes all input and blocks the screen update; once it returns anything
		// but NONE it is closed, keys are cleared and the game view is marked for a full redraw.
		if (dialog != null) {
			if (dialog.update() != Menu.NONE) {
				dialog = null;
				clearKeys();
				resetView();
				if (dialogBack) {
					returnToMenu();
				}
			}
			return;
		}
		switch (screenState) {
			case START_GAME:
				newUnlock = -1;
				showReward = false;
				puzzleScreen = new PuzzleScreen(this, PuzzleScreen.puzzleKinds[gameIndex], PuzzleScreen.spriteIndexes[gameIndex]);
				screenState = PLAYING;
				break;
			case MENU:
				int choice = menu.update();
				if (choice == Menu.BACK) {
					// DIFFICULTY is reached from the game list, the training list or the main
					// menu, so its BACK target comes from returnScreen; other screens use the
					// PARENTS table.
					int parent = menu.screenId == DIFFICULTY ? returnScreen : PARENTS[menu.screenId];
					if (parent != -1) {
						setScreen(parent, true);
					}
				} else if (choice != Menu.NONE) {
					select(menu.screenId, choice);
				}
				break;
			case DEMO:
				Main.handleInput();
				break;
			case NAME_ENTRY:
				// getInputText gives null while entry is still open; an empty name reopens the
				// input, so a name is required before the menu appears.
				String name = Main.getInputText();
				if (name != null) {
					if (name.length() == 0) {
						Main.setInputText(null, 4);
					} else {
						profile.name = name;
						profile.save();
						setScreen(startScreen);
					}
				}
				break;
			case PLAYING:
				// During the results flash, flags 16 or 64 finish the game normally; flag 128
				// abandons it from any state.
				if (puzzleScreen.state == PuzzleScreen.FLASH && hasKey(16 | 64)) {
					closeGame(true);
				} else if (hasKey(128)) {
					closeGame(false);
				} else {
					puzzleScreen.update();
				}
				break;
		}
	}

	/**
	 * Stops a camera preview if one exists, then drops the current game. An abandoned game leaves
	 * challenge mode and returns to returnScreen. A finished one calls closeResults; in challenge
	 * mode nothing more is done here. Otherwise the unlock and reward messages are joined into one
	 * dialog, with a newline between them when both are present.
	 */
	private void closeGame(boolean finished) {
		if (CameraPreview.instance != null) {
			try {
				MainCanvas.handleOption(23, null);
			} catch (Exception e) {
			}
		}
		PuzzleScreen game = puzzleScreen;
		puzzleScreen = null;
		// Read before closeResults runs, so the check below uses the mode in effect when the game
		// ended.
		boolean challenge = challengeMode;
		if (!finished) {
			challengeMode = false;
			setScreen(returnScreen);
			return;
		}
		game.closeResults();
		if (challenge) {
			return;
		}
		String text = "";
		if (newUnlock != -1) {
			text = format(23, new String[] {PuzzleScreen.difficultyNames[newUnlock]});
		}
		if (showReward) {
			profile.save();
			text = text + (text.length() > 0 ? "\n" : "") + format(24, new String[] {String.valueOf(profile.rewardCount)});
		}
		if (text.length() > 0) {
			showDialog(createDialog("", text, null, null, 6), false);
		}
		if (Main.isDemoMode()) {
			Main.setScreen(3);
		}
	}

	/**
	 * Acts on the chosen item of menu id. Any main-menu choice sets challengeMode only for item 1
	 * and trainingMode only for item 2, clearing both for other items, before branching.
	 */
	private void select(int id, int item) {
		switch (id) {
			case MAIN_MENU:
				challengeMode = item == 1;
				PuzzleScreen.trainingMode = item == 2;
				switch (item) {
					case 0:
						returnScreen = GAME_LIST;
						setScreen(GAME_LIST);
						break;
					case 1:
						returnScreen = MAIN_MENU;
						setScreen(DIFFICULTY);
						break;
					case 2:
						returnScreen = TRAINING;
						setScreen(TRAINING);
						break;
					case 3:
						setScreen(OPTIONS);
						break;
					case 4:
						Main.setInputText(profile.name, 4);
						screenState = NAME_ENTRY;
						break;
					case 5:
						midlet.destroyApp(true);
						midlet.notifyDestroyed();
						break;
					default:
						Main.handleSoftKey(0);
				}
				break;
			case GAME_LIST:
				gameIndex = listedGames[item];
				setScreen(DIFFICULTY);
				break;
			case TRAINING:
				trainingIndex = item;
				gameIndex = PuzzleScreen.bonusIndexes[item];
				setScreen(DIFFICULTY);
				break;
			case DIFFICULTY:
				// A closed level is not stored: demo mode switches to its own screen, normal play
				// shows a message, and the menu stays where it was.
				if (!isOpen(item)) {
					if (Main.isDemoMode()) {
						Main.setScreen(4);
					} else {
						showMessage(strings[19], false);
					}
					break;
				}
				difficulty = item;
				if (challengeMode) {
					// Picks one game per round: round c keeps drawing random listed games until
					// one has iconIndexes equal to c, so the rounds follow categories 0 to 3 in
					// order. challengeResults is replaced by a fresh array of the same length.
					challengeGames = new int[challengeResults.length];
					for (int c = 0; c < challengeGames.length; c++) {
						do {
							challengeGames[c] = listedGames[randomInt(listedGames.length)];
						} while (PuzzleScreen.iconIndexes[challengeGames[c]] != c);
					}
					challengeRound = 0;
					totalScore = 0;
					challengeResults = new int[challengeGames.length];
					nextChallenge();
				} else if (gameIndex == PHOTO_GAME) {
					setScreen(PICTURE);
				} else {
					nextState = START_GAME;
				}
				break;
			case OPTIONS:
				if (item == 0) {
					musicOn = !musicOn;
					if (musicOn) {
						startMusic();
					} else {
						stopAll(0);
					}
				} else {
					vibrationEnabled = !vibrationEnabled;
				}
				setScreen(OPTIONS, true);
				break;
			case PICTURE:
				if (item == 0) {
					// Item 0 clears cachedImage and starts at once. Item 1 opens the camera and
					// waits in CAMERA_WAIT, going back to the menu with the error text if that
					// throws. Any other item lists the saved images.
					PuzzleScreen.cachedImage = null;
					nextState = START_GAME;
				} else if (item == 1) {
					screenState = CAMERA_WAIT;
					try {
						MainCanvas.handleOption(22, null);
					} catch (Exception e) {
						screenState = MENU;
						showMessage(e.toString(), false);
					}
				} else {
					galleryFiles = MainCanvas.loadStrings();
					setScreen(GALLERY);
				}
				break;
			case GALLERY:
				// item << 1 selects the even slot of the item-th pair, e.g. item 2 reads
				// galleryFiles[4].
				PuzzleScreen.savedImageData = galleryFiles[item << 1];
				nextState = START_GAME;
				break;
		}
	}

	/**
	 * Level 0 is always open. In demo mode every other level is closed; otherwise challenge and
	 * training open every level, and normal play needs the profile's unlock flag for the current
	 * gameIndex.
	 */
	private static boolean isOpen(int level) {
		return level == 0 || !Main.isDemoMode() && (challengeMode || PuzzleScreen.trainingMode || profile.unlocked[gameIndex][level]);
	}

	/**
	 * Starts round challengeRound, deferred through nextState, while rounds remain; challengeRound
	 * is not advanced here. After the last round it leaves challenge mode, returns to the start
	 * screen and shows one line per round plus the total score.
	 */
	public void nextChallenge() {
		if (challengeRound < challengeGames.length) {
			gameIndex = challengeGames[challengeRound];
			nextState = START_GAME;
			return;
		}
		challengeMode = false;
		StringBuffer text = new StringBuffer();
		for (int c = 0; c < challengeResults.length; c++) {
			text.append(format(27, new String[] {strings[28 + c], String.valueOf(challengeResults[c])})).append('\n');
		}
		text.append(format(26, new String[] {String.valueOf(totalScore)}));
		setScreen(startScreen);
		showDialog(createDialog(strings[25], text.toString(), null, null, 6), false);
	}

	public static void setScreen(int id) {
		setScreen(id, false);
	}

	/**
	 * Saves the outgoing menu's cursor, builds the item list for id and replaces menu. Ids without
	 * a case, MAIN_MENU among them, get the main-menu list, which has a seventh item in demo mode.
	 * With back set, the saved cursor is restored and clamped to the new list, e.g. a saved 5 on a
	 * three-item list gives 2. Music is started unless soundIndex is 0.
	 */
	public static void setScreen(int id, boolean back) {
		if (menu != null) {
			menuCursor[menu.screenId] = menu.cursor;
		}
		String[] items;
		switch (id) {
			case GAME_LIST:
				items = new String[listedGames.length];
				for (int i = 0; i < items.length; i++) {
					items[i] = PuzzleScreen.labels[listedGames[i]];
				}
				break;
			case DIFFICULTY:
				items = PuzzleScreen.difficultyNames;
				break;
			case TRAINING:
				items = PuzzleScreen.rowNames;
				break;
			case OPTIONS:
				items = new String[] {
					format(10, new String[] {strings[musicOn ? 12 : 13]}),
					format(11, new String[] {strings[vibrationEnabled ? 12 : 13]})
				};
				break;
			case PICTURE:
				items = range(15, 3);
				break;
			case GALLERY:
				// Half as many items as galleryFiles entries, labelled from the odd slots.
				items = new String[galleryFiles.length >> 1];
				for (int i = 0; i < items.length; i++) {
					items[i] = galleryFiles[(i << 1) + 1];
				}
				break;
			default:
				items = range(2, Main.isDemoMode() ? 7 : 6);
				if (Main.isDemoMode()) {
					items[6] = (String) Main.getLabel(0);
				}
		}
		// The title is a per-screen string index; only the main menu has no right-hand label.
		menu = new Menu(id, strings[new int[] {1, 8, 9, 4, 5, 14, 17}[id]], items, strings[20], id == MAIN_MENU ? null : strings[22]);
		if (id == DIFFICULTY) {
			for (int i = 0; i < items.length; i++) {
				// Marks the levels isOpen rejects, so the menu knows which difficulty entries are
				// closed.
				menu.closed[i] = !isOpen(i);
			}
		}
		if (back) {
			menu.cursor = Math.min(menuCursor[id], items.length - 1);
		}
		menuScreen = id;
		screenState = MENU;
		if (soundIndex != 0) {
			startMusic();
		}
	}

	/**
	 * Applies the deferred nextState and clears it; keys are cleared unless keepKeys is set.
	 */
	public static void setScreen(boolean keepKeys) {
		screenState = nextState;
		nextState = -1;
		if (!keepKeys) {
			clearKeys();
		}
	}

	/**
	 * Rebuilds the last menu shown and restores its cursor.
	 */
	public static void returnToMenu() {
		setScreen(menuScreen, true);
	}

	public static void resetState() {
		if (display.getCurrent() != canvas) {
			display.setCurrent(canvas);
		}
		clearKeys();
	}

	/**
	 * Drops any deferred state change and makes the game redraw both its view and its board, as
	 * needed after a dialog closed over it.
	 */
	public static void resetView() {
		nextState = -1;
		if (puzzleScreen != null) {
			puzzleScreen.needsRedraw = true;
			puzzleScreen.redrawBoard = true;
		}
	}

	public static void resumeGame() {
		paused = false;
	}

	public static void endGame() {
		profile.save();
	}

	/**
	 * Draws the current state's screen, then any dialog on top; CAMERA_WAIT and START_GAME draw
	 * nothing, so the image keeps its previous contents.
	 */
	public static void paint(Graphics g) {
		switch (screenState) {
			case MENU:
				menu.draw(g);
				break;
			case DEMO:
				Main.drawScreen(g);
				break;
			case NAME_ENTRY:
				drawBackground(g);
				Main.drawText(5, g, strings[18], 120, layoutY(60), 17);
				Main.drawInput(g, 120, layoutY(90));
				Main.drawText(7, g, strings[20], 2, 318, 36);
				Main.drawText(7, g, strings[21], 238, 318, 40);
				break;
			case PLAYING:
				puzzleScreen.paint(g);
				break;
		}
		if (dialog != null) {
			dialog.draw(g);
		}
	}

	/**
	 * A press sets the flag in both the pending and held sets, records its code and restarts the
	 * repeat counter; a release clears only the held bit, so a tap shorter than a frame is still
	 * seen by the next frame.
	 */
	public static synchronized void keyEvent(int flag, int code, boolean down) {
		if (down) {
			pendingKeys |= flag;
			heldKeys |= flag;
			pendingCode = code;
			keyRepeat = 0;
		} else {
			heldKeys &= ~flag;
		}
	}

	/**
	 * True only in the frame that took the press from the queue.
	 */
	public static boolean hasKey(int flag) {
		return (frameKeys & flag) != 0;
	}

	/**
	 * True from the press until clearKeys runs.
	 */
	public static boolean isPressed(int flag) {
		return (pressedKeys & flag) != 0;
	}

	/**
	 * True on the press frame, then on every frame once the key has stayed down for more than 8
	 * frames since its last press.
	 */
	public static boolean isHeld(int flag) {
		return hasKey(flag) || (heldKeys & flag) != 0 && keyRepeat > 8;
	}

	public static void clearKeys() {
		frameKeys = 0;
		pressedKeys = 0;
		keyCode = 0;
	}

	/**
	 * Also empties the queued and held sets, so keys pressed before this call are not seen by the
	 * next frame.
	 */
	public static void resetInput() {
		clearKeys();
		pendingKeys = 0;
		pendingCode = 0;
		heldKeys = 0;
	}

	public static String getString(int id) {
		return strings[id];
	}

	/**
	 * Replaces each % followed by a digit with the argument at that digit, e.g. "%0 of %1" with
	 * {"3", "5"} gives "3 of 5". A % without a digit is copied as is, and only one digit is read,
	 * so %12 gives args[1] followed by '2'.
	 */
	public static String format(int id, String[] args) {
		String s = strings[id];
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1))) {
				out.append(args[s.charAt(++i) - '0']);
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Truncates, never rounds: 61230 ms with both options gives 61 s, shown as 1:01 with the
	 * padding zero, then 230 ms as .23. Without minutes the seconds are not reduced modulo 60.
	 */
	public static String formatTime(int ms, boolean minutes, boolean hundredths) {
		int seconds = ms / 1000;
		StringBuffer s = new StringBuffer();
		if (minutes) {
			s.append(seconds / 60).append(':');
			seconds %= 60;
			if (seconds < 10) {
				s.append('0');
			}
		}
		s.append(seconds);
		if (hundredths) {
			int h = ms % 1000 / 10;
			s.append(h < 10 ? ".0" : ".").append(h);
		}
		return s.toString();
	}

	/**
	 * Greedy wrap by measured width. Words split on spaces, and each newline ends a line. A word
	 * moves to a new line only when the line already holds text, so a single word wider than width
	 * keeps a line to itself. The loop runs to i == length so the end of the text flushes the last
	 * line, and back-to-back newlines give empty lines: "a b\n\nc" gives "a b", "", "c".
	 */
	public static String[] wrapText(String text, int width, int font) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		for (int i = 0; i <= text.length(); ) {
			int end = i;
			while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
				end++;
			}
			String word = text.substring(i, end);
			if (line.length() > 0 && Main.measureText(font, line.toString() + " " + word) > width) {
				lines.addElement(line.toString());
				line.setLength(0);
			}
			if (line.length() > 0) {
				line.append(' ');
			}
			line.append(word);
			if (end == text.length() || text.charAt(end) == '\n') {
				lines.addElement(line.toString());
				line.setLength(0);
			}
			i = end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public static String getSetting(String name) {
		return midlet.getAppProperty(name);
	}

	public static void showMessage(String text, boolean back) {
		showDialog(createDialog("", text, null, null, 3), back);
	}

	/**
	 * Wraps the text to 200 pixels in font 3 and uses a default left label when none is given;
	 * type becomes the dialog's menu id.
	 */
	public static Menu createDialog(String title, String text, String left, String right, int type) {
		Menu d = new Menu(type, title, wrapText(text, 200, 3), left != null ? left : strings[33], right);
		d.dialog = true;
		return d;
	}

	public static void showDialog(Menu d, boolean back) {
		dialog = d;
		dialogBack = back;
	}

	public static void drawBackground(Graphics g) {
		drawBackground(g, 0x283593);
	}

	/**
	 * Fills with colour, then draws 4-pixel stripes every 16 rows at half brightness. Shifting
	 * right one bit and masking with 0x7F7F7F halves each channel without bits crossing channels,
	 * e.g. 0x283593 gives 0x141A49. Starting at animation - 16 lets stepAnimation scroll the
	 * stripes.
	 */
	public static void drawBackground(Graphics g, int colour) {
		g.setColor(colour);
		g.fillRect(0, 0, 240, 320);
		g.setColor(colour >> 1 & 0x7F7F7F);
		for (int y = animation - 16; y < 320; y += 16) {
			g.fillRect(0, y, 240, 4);
		}
	}

	public static void drawPanel(Graphics g, int x, int y, int w, int h, boolean shadow) {
		if (shadow) {
			g.setColor(0);
			g.fillRect(x + 4, y + 4, w, h);
		}
		g.setColor(0xF5F5F5);
		g.fillRect(x, y, w, h);
		g.setColor(0x283593);
		g.drawRect(x, y, w - 1, h - 1);
	}

	/**
	 * Scales a row by 8/5 with integer division, e.g. 60 gives 96 and 90 gives 144.
	 */
	public static int layoutY(int row) {
		return row * 8 / 5;
	}

	/**
	 * Keeps the stripe offset in 0 to 15 for non-negative steps.
	 */
	public static void stepAnimation(int step) {
		animation = (animation + step) % 16;
	}

	public static void tick() {
		counter++;
	}

	/**
	 * Returns 0 for n <= 0, where Random.nextInt would throw; otherwise a value from 0 to n - 1.
	 */
	public static int randomInt(int n) {
		return n <= 0 ? 0 : random.nextInt(n);
	}

	/**
	 * Uniform over -n to n: 2n + 1 values shifted down by n, e.g. n = 2 gives -2 to 2.
	 */
	public static int randomSigned(int n) {
		return randomInt(2 * n + 1) - n;
	}

	/**
	 * 8.8 fixed point: the product is formed in a long and shifted back by 8, e.g. 512 (2.0) times
	 * 768 (3.0) gives 1536 (6.0).
	 */
	public static int fixedMul(int a, int b) {
		return (int) ((long) a * b >> 8);
	}

	/**
	 * The dividend is shifted up 8 before dividing so the quotient stays in 8.8, e.g. 768 / 512
	 * gives 384 (1.5); a zero divisor returns 0.
	 */
	public static int fixedDiv(int a, int b) {
		return b == 0 ? 0 : (int) (((long) a << 8) / b);
	}

	/**
	 * Sine scaled by 256 and rounded to nearest, e.g. 30 degrees gives 128.
	 */
	public static int sin(int degrees) {
		return (int) Math.floor(Math.sin(Math.toRadians(degrees)) * 256 + 0.5);
	}

	public static int cos(int degrees) {
		return (int) Math.floor(Math.cos(Math.toRadians(degrees)) * 256 + 0.5);
	}

	/**
	 * Builds one buffer from the first 33 bytes of image, then all of mask, then the rest of
	 * image; image must hold at least 33 bytes.
	 */
	public static byte[] mergeData(byte[] image, byte[] mask) {
		byte[] merged = new byte[image.length + mask.length];
		System.arraycopy(image, 0, merged, 0, 33);
		System.arraycopy(mask, 0, merged, 33, mask.length);
		System.arraycopy(image, 33, merged, 33 + mask.length, image.length - 33);
		return merged;
	}

	public static void stopAll(int slot) {
		MainCanvas.dispatchAction(1, slot);
	}

	public static void startMusic() {
		MainCanvas.dispatchAction(3, 0);
	}
}
