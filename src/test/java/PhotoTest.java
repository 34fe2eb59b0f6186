import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

public class PhotoTest extends GameTestBase {
	private static final int[] SLIDE_KEYS = {LEFT, UP, RIGHT, DOWN};

	/**
	 * A 16x16 image in one colour. i & 15 and i >> 4 walk x and y over all 256 pixels.
	 */
	private static byte[] picture(int rgb, String format) throws Exception {
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 256; i++) {
			image.setRGB(i & 15, i >> 4, rgb);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, format, bytes);
		return bytes.toByteArray();
	}

	/**
	 * Puts an APP1 Exif segment right after the two start-of-image bytes. Its length counts
	 * itself: 2 + 6 for "Exif\0\0" + 44 TIFF bytes (2 + 14 + 12 + 12 + 4) + the thumbnail.
	 */
	private static byte[] withExifThumbnail(byte[] jpeg, byte[] thumbnail) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(jpeg, 0, 2);
		out.writeShort(0xFFE1);
		out.writeShort(2 + 6 + 44 + thumbnail.length);
		out.writeBytes("Exif\0\0II");
		out.write(new byte[] {42, 0, 8, 0, 0, 0, 0, 0, 14, 0, 0, 0, 2, 0});
		out.write(new byte[] {1, 2, 4, 0, 1, 0, 0, 0, 44, 0, 0, 0});
		// Only the low two bytes of the length are written, so the thumbnail must stay under 65536
		// bytes.
		out.write(new byte[] {2, 2, 4, 0, 1, 0, 0, 0, (byte) thumbnail.length, (byte) (thumbnail.length >> 8), 0, 0});
		out.writeInt(0);
		out.write(thumbnail);
		out.write(jpeg, 2, jpeg.length - 2);
		return bytes.toByteArray();
	}

	private static void write(File file, byte[] data) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}

	@BeforeClass
	public static void start() throws Exception {
		// The emulator's file system root for c: lives under the user's home. The gallery is
		// opened on this pictures folder.
		File pictures = new File(System.getProperty("user.home"), ".microemulator/filesystem/c:/pictures");
		pictures.mkdirs();
		byte[] jpeg = picture(0x0000FF, "jpg");
		write(new File(pictures, "plain.jpg"), jpeg);
		write(new File(pictures, "thumb.jpg"), withExifThumbnail(jpeg, picture(0x00C000, "jpg")));
		// The camera picture sits outside pictures, so it is not listed among the gallery files.
		File camera = new File(pictures.getParentFile().getParentFile(), "camera.png");
		write(camera, picture(0xFF0000, "png"));
		System.setProperty("camera.picture", camera.getPath());
		boot("--impl", "org.microemu.cldc.file.FileSystem");
		press(RIGHT_SOFT);
		choose(0);
	}

	private static void choosePicture(int source) throws Exception {
		waitFor("the game list", () -> GameCore.screenState == GameCore.MENU && GameCore.menu.screenId == GameCore.GAME_LIST);
		choose(GameCore.PHOTO_GAME);
		choose(0);
		assertEquals(GameCore.PICTURE, GameCore.menu.screenId);
		// Source 1 is the camera and 2 is the gallery.
		for (int i = 0; i < source; i++) {
			press(DOWN);
		}
		tap(FIRE);
	}

	private static void chooseFile(String name) throws Exception {
		choosePicture(2);
		waitFor("the gallery", () -> GameCore.menu.screenId == GameCore.GALLERY);
		choose(Arrays.asList(GameCore.menu.items).indexOf(name));
	}

	private static int pixel(AnsImage image) {
		int[] rgb = new int[1];
		image.image.getRGB(rgb, 0, 1, 75, 75, 1, 1);
		// Samples pixel 75,75 and drops the alpha byte.
		return rgb[0] & 0xFFFFFF;
	}

	/**
	 * Pressing SLIDE_KEYS[d] moves the gap by dx(d), dy(d), so LEFT moves it right.
	 */
	private static int dx(int direction) {
		return direction == 0 ? 1 : direction == 2 ? -1 : 0;
	}

	private static int dy(int direction) {
		return direction == 1 ? 1 : direction == 3 ? -1 : 0;
	}

	/**
	 * Depth-first search for moves that turn tiles into the solved gridCells. It is bounded by
	 * moves.length, with -1 marking the gap at x,y. When it succeeds, the unused moves are filled
	 * with -1 to mark the end.
	 */
	private static boolean slide(PuzzleScreen game, int[] tiles, int x, int y, int depth, int[] moves) {
		if (Arrays.equals(tiles, game.gridCells)) {
			Arrays.fill(moves, depth, moves.length, -1);
			return true;
		}
		int w = game.gridWidth;
		for (int d = 0; depth < moves.length && d < 4; d++) {
			int nx = x + dx(d);
			int ny = y + dy(d);
			if (nx >= 0 && ny >= 0 && nx < w && ny < w) {
				int[] next = tiles.clone();
				next[x + y * w] = next[nx + ny * w];
				next[nx + ny * w] = -1;
				moves[depth] = d;
				if (slide(game, next, nx, ny, depth + 1, moves)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void aGalleryThumbnailBecomesThePuzzleAndSlidesToSolved() throws Exception {
		chooseFile("thumb.jpg");
		PuzzleScreen game = playUntil(PuzzleScreen.INPUT);
		assertSame(PuzzleScreen.cachedImage, game.blockImage);
		int rgb = pixel(game.blockImage);
		// JPEG shifts colours, so the check asks only for strong green and little red. That shows
		// the green thumbnail was used, not the blue picture.
		assertTrue(Integer.toHexString(rgb), (rgb >> 8 & 0xFF) > 0xA0 && (rgb >> 16) < 0x40);
		int[] moves = new int[12];
		// The first two moves step one row away and back, so keys are pressed even on a board
		// already solved. The search starts at depth 2 because the pair leaves the board
		// unchanged. d ^ 2 swaps 1 and 3.
		moves[0] = game.cursorY > 0 ? 3 : 1;
		moves[1] = moves[0] ^ 2;
		assertTrue(slide(game, game.gridValues.clone(), game.cursorX, game.cursorY, 2, moves));
		for (int i = 0, x = game.cursorX, y = game.cursorY; i < moves.length && moves[i] != -1; i++) {
			press(SLIDE_KEYS[moves[i]]);
			x += dx(moves[i]);
			y += dy(moves[i]);
			assertEquals("one step a key", x + "," + y, game.cursorX + "," + game.cursorY);
		}
		waitFor("the solved round", () -> game.correctCount == 1);
		press(RIGHT_SOFT);
	}

	@Test
	public void aPictureWithoutThumbnailShowsTheMessageAndTheDefaultPicture() throws Exception {
		chooseFile("plain.jpg");
		waitFor("the message", () -> GameCore.dialog != null);
		assertEquals(GameCore.strings[254], String.join(" ", GameCore.dialog.items));
		press(FIRE);
		PuzzleScreen game = playUntil(PuzzleScreen.INPUT);
		assertNull(PuzzleScreen.cachedImage);
		assertEquals(new AnsImage(Main.loadResource(65592)).width, game.blockImage.width);
		press(RIGHT_SOFT);
	}

	@Test
	public void theCameraSnapshotBecomesThePuzzleTwiceInARow() throws Exception {
		// A second round checks that the released camera opens again.
		for (int i = 0; i < 2; i++) {
			choosePicture(1);
			waitFor("the camera", () -> GameCore.display.getCurrent() == CameraPreview.form);
			CameraPreview.instance.commandAction(CameraPreview.captureCommand, CameraPreview.form);
			PuzzleScreen game = playUntil(PuzzleScreen.INPUT);
			assertNull("the camera is released", CameraPreview.instance);
			assertSame(GameCore.canvas, GameCore.display.getCurrent());
			// PNG is lossless, so the red must come through exactly.
			assertEquals(0xFF0000, pixel(game.blockImage));
			press(RIGHT_SOFT);
			assertNull(CameraPreview.instance);
		}
	}
}
