/*
 * Provides the MIDlet entry point together with static helpers that load bundled resources, draw
 * text, edit a short name, read photo thumbnails, play sounds and show a demo screen. Resources
 * come from standalone .res files or from .pak archives; opening a PAK reads its index and caches
 * each of its entries, so later loadResource calls for that PAK are served from resourceCache.
 * Fonts must be loaded with loadFont before measureText or drawText can use their bitmap glyphs,
 * and setInputText must run before getInputText and drawInput are polled. Players are built once
 * by initSounds, and playSound, stopSound and ensureSoundPlaying share currentPlayer and
 * GameCore.soundIndex to keep a looping track going.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
	/**
	 * Set in the constructor before GameCore is built, so it is already non-null while that
	 * constructor runs.
	 */
	public static Main instance;

	private GameCore gameCore;

	/**
	 * Sequential reader over the open PAK; pakPosition tracks how far it has been read so
	 * loadResource can skip forward instead of reopening.
	 */
	private static DataInputStream pakStream;

	private static int[] pakOffsets;

	private static int[] pakSizes;

	private static int pakPosition;

	/**
	 * -1 means no PAK is open; closePak restores it.
	 */
	private static int currentPak = -1;

	/**
	 * Maps Integer resource ids to their bytes; closePak leaves it intact, so entries of a PAK
	 * stay available after the archive is closed.
	 */
	private static Hashtable resourceCache;

	/**
	 * Key codes of '1' to '9' then '0', so index i stands for key i + 1 and index 9 for key 0;
	 * pressKey uses the index to pick GameCore.strings[36 + index].
	 */
	private static final int[] digitKeys = new int[]{49, 50, 51, 52, 53, 54, 55, 56, 57, 48};


	/**
	 * Holds at most 8 characters; '\000' marks an empty slot, and editing keeps nameLength at 7 or
	 * less.
	 */
	private static char[] nameBuffer;
	public static int nameLength;
	private static int cursorPos;
	private static int charIndex;
	private static int repeatTimer;
	private static int lastKey;
	/**
	 * Mode 4 lets repeated presses of one key cycle through its letters; mode 8 writes the pressed
	 * digit itself.
	 */
	public static int inputMode;

	private static int[] fontLeadingDelta = new int[MainCanvas.fonts.length];
	private static int[] fontHeight = new int[MainCanvas.fonts.length];

	static {
		for (int i = 0; i < MainCanvas.fonts.length; i++) {
			int base = i << 2;
			int top = MainCanvas.layoutTable[base + 0];
			int bottom = MainCanvas.layoutTable[base + 1];
			int span = bottom - MainCanvas.layoutTable[base + 2];
			fontLeadingDelta[i] = top - bottom;
			fontHeight[i] = top - span + 1;
		}
	}

	/**
	 * Per-font data is sized 8, so valid font ids run from 0 to 7.
	 */
	private static AnsImage[][] glyphs = new AnsImage[8][];

	private static char[][] glyphChars = new char[8][];

	private static int[] glyphSpacing = new int[8];

	public static int[] spaceWidth = new int[8];

	public static int[] lineHeight = new int[8];

	public static int[] lineAdvance = new int[8];


	/**
	 * A true entry makes that font use bitmap glyphs even when MainCanvas.bitmapFonts is false.
	 */
	public static boolean[] forceRealFont = new boolean[]{
			false, false, false, false, true, false, false, false
	};

	public static Hashtable[] wideCharMap = new Hashtable[8];

	public static int[][] narrowCharMap = new int[8][];

	public static int thumbOffset;

	public static int thumbSize;

	public static byte[] thumbData;

	private static Player[] sounds;

	private static Player currentPlayer;

	/**
	 * Resource ids in loadResource's encoding, one per sound slot.
	 */
	private static int[] soundIds = new int[]{
			65631, 65625, 65626, 65627, 65628, 65630, 65629
	};

	/**
	 * Only slot 0 loops; playSound records it in GameCore.soundIndex so it can be restarted.
	 */
	private static boolean[] soundLoops = new boolean[]{
			true, false, false, false, false, false, false
	};

	private static int[] soundMap = new int[]{
			0, 1, 2, 3, 4, 5, 6
	};

	/**
	 * 1 reads the demo setting; 2, 3 and 4 build different demo texts and soft keys.
	 */
	private static int screenState;

	private static AnsImage demoImage;

	private static String[] messageLines;

	/**
	 * 2 makes the confirm action open the demo URL; any non-zero value makes isDemoMode true.
	 */
	public static int demoMode;

	public Main() {
		instance = this;
		this.gameCore = new GameCore(this);
	}

	public void startApp() {
	}

	/**
	 * Only raises the pause flag; nothing here resumes, since startApp is empty.
	 */
	public void pauseApp() {
		if (this.gameCore != null) {
			GameCore.paused = true;
		}
	}

	public void destroyApp(boolean unconditional) {
		GameCore.stopAll(0);
		GameCore.running = false;
	}

	public static byte[] loadResource(int id) {
		// -1 is the marker for a resource that is not bundled; callers get null.
		if (id == -1) {
			System.out.println("Attempt to load unbundled resource");
			return null;
		}
		if (resourceCache == null) {
			resourceCache = new Hashtable();
		}
		byte[] cached;
		if ((cached = (byte[]) resourceCache.get(new Integer(id))) != null) {
			return cached;
		}
		// low 16 bits: entry within the PAK, high 16 bits: PAK number (0 means a standalone .res file)
		int entry = id & 0xFFFF;
		// Example: id 0x00020005 gives entry 5 of "/2.pak", while id 7 gives the file "/7.res".
		int pak = id >> 16 & 0xFFFF;
		byte[] data = null;

		try {
			if (pak == 0) {
				// Standalone files carry a 4-byte header, which readJarResource is told to skip.
				data = readJarResource(
								new StringBuffer().append(entry).append(".res").toString(), true);
			} else {
				// A different PAK is opened whole: openPak loads and caches each entry and closes
				// again, so the answer comes from the cache, or null if opening failed.
				if (currentPak != pak) {
					openPak(pak);
					return (byte[]) resourceCache.get(new Integer(id));
				}
				int offset = pakOffsets[entry];
				int size = pakSizes[entry];
				// Forward reads only skip; a target behind the current position needs the stream
				// reopened from the start and skipped to the offset.
				if (pakStream != null && pakPosition <= offset) {
					if (pakPosition <= offset) {
						pakStream.skip((offset - pakPosition));
					}
				} else {
					pakStream.close();
					pakStream = null;
					pakStream = new DataInputStream(
									GameCore.resourceOwner.getClass().getResourceAsStream(
													new StringBuffer().append("/").append(pak).append(".pak").toString()));

					pakStream.skipBytes(offset);
				}

				data = new byte[size];
				pakStream.readFully(data);
				// Keeps pakPosition in step with the stream so the next entry, read in index order
				// by openPak, usually needs only a short skip.
				pakPosition = offset + size;
			}

			resourceCache.put(new Integer(id), data);
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("Error loading fileID: ").
							append(entry).append(", PAK: ").append(pak).toString());
			e.printStackTrace();
		}
		return data;
	}

	public static byte[] loadJarResource(String name) {
		return readJarResource(name, false);
	}

	/**
	 * Copies the stream byte by byte into memory; any failure, including a missing resource whose
	 * stream is null, is printed and yields null.
	 */
	public static byte[] readJarResource(String name, boolean skipHeader) {
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			InputStream resourceAsStream =
							GameCore.resourceOwner.getClass().getResourceAsStream(
											new StringBuffer().append("/").append(name).toString());
			if (skipHeader) {
				resourceAsStream.skip(4L);
			}
			int read;
			while ((read = resourceAsStream.read()) != -1) {
				stream.write(read);
			}

			resourceAsStream.close();
			return stream.toByteArray();
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("getResourceFromJar(").
							append(name).append(") - Failed to load resource").toString());
			e.printStackTrace();
		}
		return null;
	}

	public static void closePak() {
		// Resets the index first so a failed close still leaves no PAK marked as open.
		currentPak = -1;
		pakOffsets = null;
		pakSizes = null;
		try {
			if (pakStream != null) {
				pakStream.close();
				pakStream = null;
				return;
			}
			return;
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Reads the PAK index, caches all entries through loadResource, then closes the archive, so it
	 * is read once per request for an uncached id.
	 */
	public static void openPak(int pakId) {
		if (currentPak != -1) {
			closePak();
		}

		// Must be set before the loading loop, otherwise loadResource would see another PAK and
		// recurse into openPak.
		currentPak = pakId;

		System.out.println(new StringBuffer().append("initpak: ").
						append(pakId).toString());
		pakStream = new DataInputStream(
						GameCore.resourceOwner.getClass().getResourceAsStream(
										new StringBuffer().append("/").append(pakId).append(".pak").toString()));
		try {
			short count;
			pakOffsets = new int[count = pakStream.readShort()];
			pakSizes = new int[count];
			for (int i = 0; i < count; i++) {
				// Each index record starts with an int that is read only to advance to the offset
				// and size.
				pakStream.readInt();

				pakOffsets[i] = pakStream.readInt();

				pakSizes[i] = pakStream.readInt();
			}

			// entries start after the short count and a 12-byte index record per entry
			pakPosition = count * 12 + 2;
			for (int i = 0; i < count; i++) {
				// Rebuilds the packed id, pak number in the high 16 bits, so loadResource reads
				// entry i from this stream.
				loadResource(i | pakId << 16);
			}


			// Entries now live in resourceCache, so the stream is released.
			closePak();
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("Error initialising PAK: ").
							append(pakId).toString());
			e.printStackTrace();
		}
	}

	public static void setInputText(String text, int mode) {
		// A fresh buffer each time, so old text never leaks into a new edit.
		nameBuffer = new char[8];
		inputMode = mode;
		String trimmed;
		if (text != null) {
			// Example: "  PLAYERONE " trims to "PLAYERONE" and is cut to "PLAYERON", giving
			// nameLength 8 and cursorPos 7.
			if ((trimmed = text.trim()).length() >= 8) {
				trimmed = trimmed.substring(0, 8);
			}
			for (int i = 0; i < trimmed.length(); i++) {
				nameBuffer[i] = trimmed.charAt(i);
			}
			nameLength = trimmed.length();
			cursorPos = Math.min(
							nameLength, 7);
		}
		else {
			nameLength = 0;
			cursorPos = 0;
		}
		lastKey = 0;
		repeatTimer = 0;
		charIndex = 0;
		// Clears pending key state so the key that opened the editor is not taken as input.
		GameCore.resetInput();
	}

	/**
	 * Polled once per frame; returns null while editing and the trimmed text once confirmed, after
	 * which nameBuffer is null and setInputText must run again.
	 */
	public static String getInputText() {
		if (GameCore.hasKey(64) ||
						GameCore.hasKey(16) && GameCore.keyCode != 53) {

			String text = new String(nameBuffer).trim();
			nameBuffer = null;
			return text;
		}
		// The timer from pressKey (1000) falls by 50 per poll, so after about 20 polls the cursor
		// moves past the last character and the next press starts a new slot.
		repeatTimer -= 50;
		if (repeatTimer < 0) {
			if (cursorPos < nameLength) {

				cursorPos++;
			}
			repeatTimer = 0;
		}
		if (GameCore.keyCode != 0) {
			for (int i = digitKeys.length; i-- != 0; ) {
				if (GameCore.keyCode == digitKeys[i]) {

					pressKey(i);
					break;
				}
			}
			// Cleared so the same key event is handled once.
			GameCore.keyCode = 0;
		}
		if (GameCore.hasKey(128)) {
			MainCanvas.dispatchAction(3, 2);
			// Backspace on an empty buffer leaves the editor for the start menu.
			if (cursorPos == 0 && nameBuffer[cursorPos] == '\000') {

				GameCore.setScreen(
					      GameCore.startMenu.screenId, true);
			} else if (cursorPos >= 0) {
				// Finds the first empty slot and clears the character before it, so deletion
				// always removes the last character, wherever the cursor is.
				for (int i = 0; i <= nameBuffer.length; i++) {
					if (i == nameBuffer.length || nameBuffer[i] == '\000') {
						nameBuffer[i - 1] = '\000';
						cursorPos = Math.max(0, i - 1);
						nameLength =
								      Math.max(0, i - 1);

						break;
					}
				}


				repeatTimer = 0;
				charIndex = 0;
				// -1 matches no key index, so the next press starts a new character instead of
				// cycling.
				lastKey = -1;
			}
		}
		return null;
	}


	/**
	 * Either cycles the letter under the cursor or starts a new slot, then writes the chosen
	 * character at cursorPos and starts the repeat window.
	 */
	private static void pressKey(int key) {
		MainCanvas.dispatchAction(3, 2);
		// Example in mode 4: pressing key index 1 twice within the window goes from the first to
		// the second letter of strings[37] at the same position.
		if (repeatTimer > 0 && key == lastKey && inputMode == 4) {
			if (++charIndex >= GameCore.strings[36
							+ key].length()) {
				charIndex = 0;
			}
		} else {
			charIndex = 0;

			if (cursorPos < nameLength) {

				cursorPos++;
			}
			// nameLength stops at 7, so once full a new key overwrites the character at the
			// cursor.
			if (nameLength < 7) {

				nameLength++;
			}
		}
		char charAt = GameCore.strings[36 + key].charAt(charIndex);
		if (inputMode == 8 && GameCore.keyCode > 47 &&
						GameCore.keyCode < 58) {
			charAt =
							(new StringBuffer().append("").append((char) GameCore.keyCode).toString()).charAt(0);
		}
		nameBuffer[cursorPos] = charAt;
		lastKey = key;
		repeatTimer = 1000;
	}


	/**
	 * Draws the name centred on x with font 1 and a blinking underline caret below the character
	 * at cursorPos.
	 */
	public static void drawInput(Graphics graphics, int x, int y) {
		String text = "";
		for (int i = 0; i < nameBuffer.length; i++) {
			if (nameBuffer[i] != '\000') {
				text = (new StringBuffer().append(text).append(nameBuffer[i]).toString());
			}
		}

		// Width of the text before the cursor, used to place the caret relative to the centred
		// text.
		int textWidth = measureSubstring(1, text, 0, cursorPos);

		graphics.setColor(16777215);

		int totalWidth = measureText(1, text);
		drawText(1, graphics, text, x - (totalWidth >> 1), y,

						20);

		// Caret shows for 5 of every 10 frames.
		if (GameCore.frameCount % 10 < 5) {
			graphics.setColor(16741234);

			graphics.fillRect(textWidth + x -
							(totalWidth >> 1),
							y + lineAdvance[1], spaceWidth[1], 1);
		}
	}

	/**
	 * Sets up metrics for a font, from the system font table or, for bitmap fonts, by loading the
	 * glyph sheet once into glyphs[fontId].
	 */
	public static void loadFont(int fontId) {
		// System fonts take their metrics from the static tables built above and need no resource
		// loading.
		if (MainCanvas.fontModes[fontId] != 0 ||
						(!MainCanvas.bitmapFonts && !forceRealFont[fontId])) {


			int fontIndex = MainCanvas.fontStyles[(fontId << 1) +
							0];
			lineHeight[fontId] = fontLeadingDelta[fontIndex];
			lineAdvance[fontId] = fontHeight[fontIndex];
			spaceWidth[fontId] = MainCanvas.fonts[fontIndex]
							.charWidth('W');
			return;
		}


		// A loaded bitmap font is kept, so repeat calls are cheap.
		if ((glyphs[fontId] != null)) {
			return;
		}

		try {
			// fontResources holds two ids per sheet: the image at the even index and the metrics
			// data at the odd one.
			int sheetIndex = MainCanvas.fontSheets[(fontId << 1) + 0];
			byte[] data = loadResource(MainCanvas.fontResources[(sheetIndex << 1) + 1]);
			DataInputStream stream =
							new DataInputStream(new ByteArrayInputStream(data));

			glyphSpacing[fontId] = stream.readByte();

			spaceWidth[fontId] = stream.readByte();

			lineHeight[fontId] = stream.readByte();

			byte baseHeight = stream.readByte();

			// lineAdvance is line height plus the extra byte, the step used between rows.
			lineAdvance[fontId] = lineHeight[fontId] + baseHeight;

			byte glyphCount = stream.readByte();

			// Characters in the same order as the glyph records, so index i of this string names
			// sprite i.
			String chars = stream.readUTF();
			glyphChars[fontId] = chars.toCharArray();

			byte[] glyphBytes = new byte[glyphCount];

			short[] glyphPositions = new short[glyphCount * 2];

			for (int i = 0; i < glyphCount; i++) {
				glyphBytes[i] = stream.readByte();
			}
			for (int i = 0; i < glyphCount * 2; i++) {
				glyphPositions[i] = stream.readShort();
			}

			byte[] sheetData = loadResource(MainCanvas.fontResources[sheetIndex << 1]);

			int maskId;
			AnsImage sheet;
			// -1 means no mask; otherwise the sheet and mask bytes are merged before decoding.
			if ((maskId = MainCanvas.fontSheets[(fontId << 1) + 1]) == -1) {
				sheet = new AnsImage(sheetData);
			} else {
				byte[] maskData = loadResource(maskId);

				sheet = new AnsImage(GameCore.mergeData(sheetData,
						maskData));
			}
			AnsImage[] sprites = new AnsImage[glyphCount];

			// Each glyph becomes a sub-image of the sheet at its stored position, line height
			// tall.
			for (int i = 0; i < sprites.length; i++) {
				byte spriteIndex = glyphBytes[i];

				short left = glyphPositions[i << 1];

				short top = glyphPositions[(i << 1) + 1];

				sprites[i] =
								new AnsImage(sheet, left, top, spriteIndex,
												lineHeight[fontId]);
			}

			glyphs[fontId] = sprites;

			buildCharMap(fontId);

			stream.close();

			return;
		} catch (Exception e) {

			e.printStackTrace();

			// On failure glyphs[fontId] stays null, so drawText later shows its "UNrealised"
			// placeholder.
			GameCore.showMessage(
							new StringBuffer().append("exception loading font ").append(
											fontId).append(
											": ").append(e.toString()).toString(),
							false);
			return;
		}
	}

	/**
	 * Builds the fast lookup tables; a character listed twice maps to its first index, since
	 * findGlyphIndex returns the first match.
	 */
	public static void buildCharMap(int fontId) {
		wideCharMap[fontId] = new Hashtable();
		narrowCharMap[fontId] = new int[255];
		for (int i = 0; i < 255; i++) {
			narrowCharMap[fontId][i] = -1;
		}
		for (int idx = 0; idx < (glyphChars[fontId]).length; idx++) {
			char ch = glyphChars[fontId][idx];
			int glyphIndex = findGlyphIndex(fontId, ch);

			if (ch < '\u00ff') {
				narrowCharMap[fontId][ch] = glyphIndex;
			} else {
				wideCharMap[fontId].put(new Integer(ch),
						new Integer(glyphIndex));
			}
		}
	}


	/**
	 * Linear search, used only while building maps; returns -1 for fonts that are not bitmap
	 * fonts.
	 */
	public static int findGlyphIndex(int fontId, char c) {
		if (MainCanvas.bitmapFonts || forceRealFont[fontId]) {
			for (int i = 0; i < glyphChars[fontId].length; i++) {
				if (c == glyphChars[fontId][i]) {
					return i;
				}
			}
		}
		return -1;
	}

	private static int lookupGlyph(int fontId, char c) {
		if (c < '\u00ff') {
			return narrowCharMap[fontId][c];
		}
		Integer index = (Integer) wideCharMap[fontId].get(new Integer(c));
		return index == null ? -1 : index.intValue();
	}

	/**
	 * Width in pixels: mode -1 uses the default font, bitmap fonts sum glyph widths, and other
	 * fonts ask the system font.
	 */
	public static int measureText(int fontId, String text) {
		if (MainCanvas.fontModes[fontId] == -1) {
			return Font.getDefaultFont().stringWidth(text);
		}
		if ((MainCanvas.bitmapFonts || forceRealFont[fontId]) &&
						MainCanvas.fontModes[fontId] == 0) {

			char[] chars = text.toCharArray();
			int total = 0;
			for (int i = 0; i < chars.length; i++) {
				char ch;
				int glyphIndex;
				if ((ch = chars[i]) == ' ' ||
								(glyphIndex = resolveGlyph(fontId, ch,
												lookupGlyph(fontId, ch)))

												== -1) {
					// Spaces and characters with no glyph both count half a space width, matching
					// how drawText advances.
					total += spaceWidth[fontId] >> 1;
				} else {
					total += (glyphs[fontId][glyphIndex].width + glyphSpacing[fontId]);
				}
			}

			// Spacing is added after each glyph, so one is removed for the last. Example: spacing
			// 1 and glyphs 5 and 6 wide give (5+1)+(6+1)-1 = 12.
			return total - glyphSpacing[fontId];
		}
		return MainCanvas.fonts[MainCanvas.fontStyles[(fontId << 1) + 0]]
						.stringWidth(text);
	}

	public static int measureSubstring(int fontId, String text, int start, int end) {
		return measureText(fontId, text.substring(start, end));
	}

	/**
	 * Falls back to the upper-case glyph when the character is missing or the font is upper-case
	 * only. Example: 'a' with no glyph looks up 'A'.
	 */
	public static int resolveGlyph(int fontId, char c, int index) {
		if (index == -1 || MainCanvas.upperCaseFonts[fontId]) {
			char upper;
			if ((upper = Character.toUpperCase(c)) != '\u00bf') {
				c = upper;
			}
			index = lookupGlyph(fontId, c);
		}
		return index;
	}

	/**
	 * Draws text at x, y with alignment bits taken from the standard Graphics anchor values: 1
	 * centre, 8 right, 2 vertical centre, 32 bottom, 64 baseline.
	 */
	public static void drawText(int fontId, Graphics graphics, String text, int x, int y, int flags) {
		// Mode -1 fonts are drawn elsewhere or not at all; measureText still measures them with
		// the default font.
		if (MainCanvas.fontModes[fontId] == -1) {
			return;
		}
		if (text == null) {
			text = "null";
		}
		if (!MainCanvas.bitmapFonts && !forceRealFont[fontId] ||
						MainCanvas.fontModes[fontId] != 0) {
			int color;

			if ((color = MainCanvas.fontStyles[(fontId << 1) + 1]) != -1) {
				graphics.setColor(color);
			}

			// The fourth layoutTable value lifts the system font so its top lines up with the
			// bitmap fonts' top.
			int fontIndex = MainCanvas.fontStyles[(fontId << 1) + 0];
			Font font = MainCanvas.fonts[fontIndex];

			if ((flags & 0x1) > 0) {
				x -= font.stringWidth(text) >> 1;
			} else if ((flags & 0x8) > 0) {
				x = x - font.stringWidth(text) + 1;
			}

			if ((flags & 0x40) > 0) {
				y -= lineHeight[fontId];
			} else if ((flags & 0x20) > 0) {
				y -= lineHeight[fontId] + 2;
			}

			if ((flags & 0x2) > 0) {
				y -= lineHeight[fontId] >> 1;
			}

			graphics.setFont(font);
			graphics.drawString(text,
							x, y - MainCanvas.layoutTable[(fontIndex << 2) + 3],
							20);
			return;
		}
		// Bitmap font not loaded: a red diagnostic string is drawn instead.
		if (glyphs[fontId] == null) {
			graphics.setColor(16711680);
			graphics.drawString(
							new StringBuffer().append("UNrealised (").append(text).
							append(")").toString(),
							x, y, 17);

			return;
		}

		int length = text.length();
		char[] chars = text.toCharArray();

		if ((flags & 0x1) > 0) {
			x -= measureText(fontId, text) >> 1;
		} else if ((flags & 0x8) > 0) {
			x = x - measureText(fontId, text) + 1;
		}

		// Bottom and baseline anchors are treated alike for bitmap fonts.
		if ((flags & 0x60) > 0) {
			y = y - lineHeight[fontId] + 1;
		} else if ((flags & 0x2) > 0) {
			y -= lineHeight[fontId] >> 1;
		}

		// The caller's clip is saved so it can be restored after each glyph.
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();


		for (int i = 0; i < length; i++) {
			char ch;
			if ((ch = chars[i]) == ' ') {
				x += spaceWidth[fontId] >> 1;
				continue;
			}
			int glyphIndex;
			if ((glyphIndex = resolveGlyph(fontId, ch,
							lookupGlyph(fontId, ch))) == -1) {
				// missing glyph: draw a filled placeholder box
				graphics.setColor(0);
				graphics.fillRect(
								x + 1, y + 1,
								(spaceWidth[fontId] >> 1) - 1,
								lineHeight[fontId] - 1);
				x += spaceWidth[fontId] >> 1;
				continue;
			}
			AnsImage glyph = glyphs[fontId][glyphIndex];

			// Narrows the clip to this glyph's cell so only that cell is drawn.
			graphics.clipRect(x, y, glyph.width, lineHeight[fontId]);

			glyph.draw(graphics, x, y);
			graphics.setClip(clipX, clipY, clipWidth,

							clipHeight);

			x += glyph.width + glyphSpacing[fontId];
		}
	}

	/**
	 * Adds two entries per file, full URL then bare name, recursing into subdirectories; any
	 * exception ends the listing silently.
	 */
	public static void listFiles(FileConnection connection, Vector files) {
		try {
			Enumeration enumeration = connection.list();

			while (enumeration.hasMoreElements()) {
				String name;
				// Directory entries from FileConnection.list end with '/', so names with '/' (47)
				// or '\' (92) are treated as subdirectories.
				if ((name = (String) enumeration.
								nextElement()).indexOf(47) == -1 &&
								(name.indexOf(92)) == -1) {

					files.addElement(
									(new StringBuffer().append(connection.getURL()).append(name)).toString());


					files.addElement(name);
				} else {
					FileConnection subdirectory = (FileConnection) Connector.open(

									(new StringBuffer().append(connection.getURL()).append(name).toString()),

									1);

					GameCore.resetState();
					GameCore.nextState = GameCore.MENU;
					listFiles(subdirectory, files);
					subdirectory.close();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reverses the byte order of readInt's result, giving the value of four little-endian bytes.
	 * Example: bytes 01 00 00 00 yield 1.
	 */
	public static int readBigEndianInt(DataInputStream stream)
					throws Exception {
		int value;
		return ((value = stream.readInt()) & 0xFF) << 24 |
						(value >> 8 & 0xFF) << 16 |
						(value >> 16 & 0xFF) << 8 | value >> 24 & 0xFF;
	}

	/**
	 * Same swap for two bytes: bytes 02 01 yield 0x0102, 258.
	 */
	public static int readBigEndianShort(DataInputStream stream)
					throws Exception {
		short value;
		return ((value = stream.readShort()) & 0xFF) << 8 | value >> 8 &
						0xFF;
	}

	/**
	 * Walks 12-byte directory entries (tag, two skipped fields, value), records the thumbnail
	 * offset and size, follows the next-directory link and finally reads the thumbnail bytes.
	 */
	public static void readThumbDirectory(DataInputStream stream)
					throws Exception {
		int count = readBigEndianShort(stream);

		for (int i = 0; i < count; i++) {
			int tag = readBigEndianShort(stream);

			readBigEndianShort(stream);

			readBigEndianInt(stream);

			int value = readBigEndianInt(stream);

			switch (tag) {
				case 513:
					System.out.println(
									(new StringBuffer().append("THUMB OFFSET : ").append(value).toString()));

					thumbOffset = value;
					break;
				case 514:
					System.out.println(
									(new StringBuffer().append("THUMB SIZE: ").append(value).toString()));

					thumbSize = value; break;
				default:
					break;
			}
		}
		int nextDirectory;
		if ((nextDirectory = readBigEndianInt(stream)) !=
						0) {

			// Offsets count from the mark set in readJpegThumb, so the stream is reset to it
			// before skipping.
			stream.reset();
			stream.skip(nextDirectory);
			readThumbDirectory(stream);
			return;
		}
		stream.reset();
		stream.skip(thumbOffset);
		thumbData = new byte[thumbSize];
		stream.readFully(thumbData);
	}

	/**
	 * Steps through segments that start with a 255 byte, skipping each by its length, until marker
	 * 225 whose payload holds the directory with the thumbnail.
	 */
	public static void readJpegThumb(DataInputStream stream)
					throws Exception {
		// Skips the two-byte start marker.
		stream.readShort();
		while (stream.read() == 255) {
			int marker = stream.read();
			short segmentLength = stream.readShort();
			switch (marker) {
				case 225:
					// Skips the 6-byte segment identifier; the mark then sits at the start of the
					// data that all directory offsets are measured from.
					stream.skip(6L);

					stream.mark(2147483647);

					stream.readShort();

					stream.skip(2L);

					// The first-directory offset is read only to advance; parsing starts right
					// after it.
					readBigEndianInt(stream);

					readThumbDirectory(stream);
					break;

				default:
					stream.skip(segmentLength - 2);
			}
		}
		stream.close();
	}

	/**
	 * Reads the whole file into memory and returns only its embedded thumbnail, or null on any
	 * failure.
	 */
	public static byte[] readFileBytes(String path) {
		try {
			FileConnection connection;
			byte[] buffer = new byte[(int) (connection
							= (FileConnection) Connector.open(
											path, 1)
															 ).fileSize()];

			GameCore.resetState();
			GameCore.nextState = GameCore.START_GAME;
			GameCore.startMusic();
			Thread.sleep(20);

			DataInputStream stream = connection.openDataInputStream();

			stream.readFully(buffer);
			stream.close();
			connection.close();

			DataInputStream segmentStream = new DataInputStream(
							new ByteArrayInputStream(buffer));

			readJpegThumb(segmentStream);

			byte[] thumb = thumbData;

			// Cleared so the next file cannot return a stale thumbnail.
			thumbData = null;
			return thumb;
		} catch (Exception e) {

			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Collects files from the photo folder reported by the platform, or a fixed path when that
	 * property is absent, plus a second card path; result alternates URL and name.
	 */
	public static String[] listPhotoFiles() {
		Vector files = new Vector();
		FileConnection connection = null;

		try {
			String property;
			String path;
			if ((property = System.getProperty(
							"fileconn.dir.photos")) ==
							null) {
				path = "file:///c:/pictures/";
			} else {
				path = new StringBuffer().
								append(property).append(
												"100MSDCF/").toString();
			}
			if ((connection = (FileConnection) Connector.open(path, 1))
							.isDirectory()) {
				listFiles(connection, files);
			}
			connection.close();

			// The second location may be missing; failure there is ignored so the first list is
			// still returned.
			try {
				if ((connection =
								(FileConnection) Connector.open(
												"file:///e:/DCIM/100MSDCF/", 1))
										.isDirectory()) {
					listFiles(connection, files);
				}
			} catch (Exception ex) {
			}


			connection.close();
		} catch (Exception e) {

			e.printStackTrace();
		}


		String[] result = new String[files.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (String) files.elementAt(i);
		}
		return result;
	}

	/**
	 * Creates, realizes and prefetches one MIDI player per sound id so playback can start quickly;
	 * an exception stops the loop, leaving later slots null.
	 */
	public static void initSounds() {
		try {
			sounds = new Player[soundIds.length];
			for (int i = 0; i < sounds.length; i++) {
				sounds[i] =
								Manager.createPlayer(new ByteArrayInputStream(
												loadResource(soundIds[i])), "audio/midi");

				sounds[i].realize();
				sounds[i].prefetch();
			}
			return;

		} catch (Exception e) {

			System.out.println(
							(new StringBuffer().append("DeviceSound.init() :: ").append(e).toString()));
		}
	}

	public static void playSound(int index) {
		int soundIndex = soundMap[index];
		// Only looping sounds are remembered for restarts; one-shot sounds set -1 so
		// ensureSoundPlaying leaves them alone.
		GameCore.soundIndex = soundLoops[soundIndex] ? soundIndex : -

						1;
		// The sound is recorded even when muted, so enabling music later can resume it.
		if (!GameCore.musicOn || GameCore.muted) {
			return;
		}
		try {
			stopSound();
			currentPlayer = sounds[soundIndex];
			// -1 loops without end.
			currentPlayer.setLoopCount(soundLoops[soundIndex] ?
							-1 : 1);

			currentPlayer.start();


			VolumeControl control =
							(VolumeControl)
											((Controllable) currentPlayer)
															.getControl("VolumeControl");

			// Values above 100 are clamped by VolumeControl to its maximum, 100.
			control.setLevel(200);
			return;

		} catch (Exception e) {

			System.out.println(new StringBuffer().
							append("DeviceSound.play(").append(soundIndex).append(") :: ").append(e).
							toString());
		}
	}

	public static void stopSound() {
		try {
			if (currentPlayer != null) {

				currentPlayer.stop();

				currentPlayer = null;
			}
			return;
		} catch (Exception e) {


			System.out.println(
							(new StringBuffer().append("DeviceSound.stop() :: ").append(e).toString()));
		}
	}

	/**
	 * Returns true when nothing needs restarting; otherwise restarts the remembered looping sound
	 * and reports whether it started.
	 */
	public static boolean ensureSoundPlaying() {
		int soundIndex = GameCore.soundIndex;
		if (GameCore.musicOn && soundIndex != -1) {
			if (!isPlaying()) {

				playSound(soundIndex);

				return isPlaying();
			}
		}
		return true;
	}

	private static boolean isPlaying() {
		// 400 == Player.STARTED
		if (currentPlayer != null &&
						currentPlayer.getState() == 400) {

			return true;
		}
		return false;
	}

	/**
	 * State 1 only reads the demo mode setting; other states load the demo image once, build and
	 * wrap the message, and switch to the demo state.
	 */
	public static void setScreen(int screen) {
		screenState = screen;

		if (screenState == 1) {
			String setting;
			if ((setting = GameCore.getSetting(
							"ms-demoMode")) != null) {
				demoMode = Integer.valueOf(setting).intValue();
			}
			return;
		}

		byte[] demoBytes;
		if (demoImage == null) {

			if ((demoBytes = loadJarResource("demo.png")) != null) {
				demoImage = new AnsImage(demoBytes);
			}
		}


		String text = null;
		if (screenState == 2) {
			String head = new StringBuffer().append(GameCore.strings[226]).append(
							"\n\n").toString();

			text = new StringBuffer().append(head).append(GameCore.getString(
							256)).toString();
		}
		else if (screenState == 3 ||
						screenState == 4) {
			String line1 = (new StringBuffer().append(GameCore.strings[263]).append("\n")).toString();

			String line2 = new StringBuffer().append(line1).append(GameCore.
							strings[257]).append("\n\n").
							toString();
			text = (new StringBuffer().append(line2).append(GameCore.strings[258])).toString();
		}

		// For states other than 2, 3 and 4 the text is null here.
		messageLines = GameCore.wrapText(text, 225, 6);

		GameCore.nextState = GameCore.DEMO;
	}

	public static void clearDemo(boolean clear) {
		if (clear) {
			demoImage = null;
			messageLines = null;
		}
	}

	public static boolean isDemoMode() {
		if (demoMode != 0) {
			return true;
		}
		return false;
	}


	public static Object getLabel(int index) {
		switch (index) {
			case 0:
				return GameCore.strings[257];
			default:
				break;
		}
		return null;
	}


	/**
	 * Soft key 0 opens the demo URL in mode 2 and otherwise returns to the start screen.
	 */
	public static void handleSoftKey(int key) {
		switch (key) {
			case 0:
				if (demoMode == 2) {
					openDemoUrl();
				} else {
					GameCore.setScreen(GameCore.startScreen, false);
				}
				break;
		}
	}

	/**
	 * Key flag 64 confirms and 128 goes back; what each does depends on screenState.
	 */
	public static void handleInput() {
		if (GameCore.hasKey(64)) {
			if (screenState == 2) {
				clearDemo(true);
				GameCore.nextState = GameCore.MENU;
				GameCore.setScreen(false);
			} else if (screenState == 3 ||
							screenState == 4) {
				if (demoMode == 2) {
					openDemoUrl();

				} else {

					GameCore.setScreen(GameCore.startScreen, false);
				}
			}
		} else if (GameCore.hasKey(128)) {
			if (screenState == 2) {

				GameCore.returnToMenu();
			} else if (screenState == 3) {

				GameCore.returnToMenu();
			} else if (screenState == 4) {

				clearDemo(true);

				GameCore.setScreen(
						      GameCore.menuScreen, false);
			}
		}
	}

	public static void drawScreen(Graphics graphics) {
		GameCore.drawBackground(graphics, 16711680);

		int top = GameCore.layoutY(3);

		// Text starts below the image, or directly below the top margin when there is no image.
		int y = (demoImage != null ? demoImage.height : 0)

						+ GameCore.layoutY(10) + top;

		int rowHeight = lineAdvance[6];

		graphics.setColor(16777215);
		drawText(5, graphics, GameCore.strings[1], 120, y, 17);


		int rowY = y + lineAdvance[5];

		if (messageLines != null) {

			for (int row = 0; row < messageLines.length; row++) {
				drawText(6, graphics, messageLines[row], 120, rowY,

								17);


				rowY += rowHeight;
			}
		}

		if (demoImage != null) {
			// Shift binds looser than minus, so this is (240 - width) / 2. Example: width 100
			// gives x 70.
			int x = 240 - demoImage.width >> 1;
			demoImage.draw(graphics, x, top);
		}


		// State 2 pairs labels 260 and 261, state 3 pairs 259 and 261, all others 259 and 22.
		if (screenState == 2) {
			drawSoftKeys(graphics, 260, 261);

		} else if (screenState == 3) {

			drawSoftKeys(graphics, 259, 261);
		} else {
			drawSoftKeys(graphics, 259, 22);
		}
	}


	/**
	 * Left label at x 2 and right label at x 238, both anchored at the bottom; swapLabels
	 * exchanges which string goes to each side.
	 */
	private static void drawSoftKeys(Graphics graphics, int leftKey, int rightKey) {
		drawText(7, graphics,
						GameCore.strings[
										!GameCore.swapLabels ? leftKey : rightKey
						], 2, 318, 36);

		drawText(7, graphics,
						GameCore.strings[
										!GameCore.swapLabels ? rightKey : leftKey
						], 238, 318, 40);
	}


	private static void openDemoUrl() {
		String url = GameCore.getSetting("ms-demoUrl");
		try {
			// If this throws, the menu is not entered and the demo screen stays.
			MainCanvas.handleOption(0, url);

			GameCore.returnToMenu();
		} catch (Exception e) {
		}
	}
}
