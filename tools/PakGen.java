/*
 * Generates the game's resource pack and a sample picture. main fills an array indexed by entry
 * number with PNG strips, a tiled photo, fonts, MIDI tunes, and kakuro and sudoku grids. It then
 * puts a 1x1 PNG in every gap and writes the count, a 12-byte index row per entry, and the data.
 * The grids draw from one seeded Random in call order, so adding or reordering a draw changes
 * every grid generated after it.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;
import javax.imageio.ImageIO;

// Builds 1.pak and demo.png (the game's placeholder resources) from a fixed seed: java tools/PakGen.java OUTDIR
public class PakGen {
	/**
	 * Must cover the highest id that is filled: the sudoku grids end at 136 + 49 = 185, so there
	 * are 186 entries.
	 */
	static final int COUNT = 186;
	static final Random random = new Random(20260801L);
	static final int[] palette = {
		0xE53935, 0x1E88E5, 0x43A047, 0xFDD835, 0x8E24AA, 0xFB8C00,
		0x00ACC1, 0x6D4C41, 0xD81B60, 0x3949AB, 0x7CB342, 0x546E7A
	};
	// digits 0-9 as 3x5 bit patterns, one row of three bits a digit
	static final int[][] digits = {
		{7, 5, 5, 5, 7}, {2, 6, 2, 2, 7}, {7, 1, 7, 4, 7}, {7, 1, 7, 1, 7}, {5, 5, 7, 1, 1},
		{7, 4, 7, 1, 7}, {7, 4, 7, 5, 7}, {7, 1, 1, 1, 1}, {7, 5, 7, 5, 7}, {7, 5, 7, 1, 7}
	};

	public static void main(String[] args) throws Exception {
		File dir = new File(args[0]);
		dir.mkdirs();
		byte[][] entries = new byte[COUNT][];
		int[][] images = {
			// id, frame width, height, frames, first palette colour
			{0, 220, 200, 1, 9}, {1, 240, 44, 1, 9}, {2, 110, 110, 1, 11}, {3, 24, 24, 4, 0},
			{9, 220, 200, 1, 1}, {10, 220, 200, 1, 2}, {11, 134, 90, 1, 3}, {16, 220, 200, 1, 4},
			{20, 60, 60, 2, 2}, {21, 12, 12, 1, 3}, {23, 40, 30, 1, 5}, {24, 220, 200, 1, 6},
			{27, 220, 200, 1, 7}, {28, 16, 24, 2, 0}, {29, 90, 24, 3, 2}, {49, 220, 200, 1, 8},
			{51, 80, 80, 1, 11}, {52, 220, 200, 1, 9}, {53, 220, 200, 1, 10}, {57, 220, 200, 1, 11},
			{58, 200, 22, 1, 3}, {59, 40, 40, 4, 0}, {60, 40, 40, 4, 4}, {61, 40, 40, 4, 8},
			{62, 24, 24, 4, 0}, {63, 24, 24, 4, 4}, {64, 24, 24, 4, 8}, {65, 12, 12, 4, 3},
			{66, 20, 20, 6, 0}, {67, 20, 20, 1, 3}, {68, 12, 12, 1, 0}, {69, 220, 200, 1, 1},
			{71, 8, 8, 1, 0}, {72, 220, 200, 1, 2}, {73, 60, 70, 2, 11}, {75, 240, 30, 1, 9},
			{76, 200, 60, 1, 3}
		};
		for (int i = 0; i < images.length; i++) {
			int[] s = images[i];
			entries[s[0]] = png(strip(s[1], s[2], s[3], s[4]));
		}
		BufferedImage photo = new BufferedImage(150, 150, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 150; y++)
			for (int x = 0; x < 150; x++)
				photo.setRGB(x, y, palette[(x / 30 + y / 30 * 5) % palette.length] ^ (y / 30 << 5));
		entries[56] = png(photo);
		// Five identical font pairs: the sheet goes at the odd id and the metrics at the next even
		// one, so f = 4 gives 87 and 88.
		for (int f = 0; f < 5; f++) {
			entries[79 + f * 2] = png(fontSheet());
			entries[80 + f * 2] = fontData();
		}
		for (int s = 0; s < 7; s++)
			entries[89 + s] = midi(60 + s * 2, s == 0 ? 8 : 2);
		// Pairs of grid size and count: 15 grids of size 6, 15 of size 8 and 10 of size 10 fill
		// ids 96 to 135.
		int[][] sizes = {{6, 15}, {8, 15}, {10, 10}};
		int id = 96;
		for (int d = 0; d < sizes.length; d++)
			for (int n = 0; n < sizes[d][1]; n++)
				entries[id++] = kakuro(sizes[d][0]);
		for (int n = 0; n < 50; n++) {
			int[] grid = sudoku();
			byte[] data = new byte[81];
			for (int c = 0; c < 81; c++)
				data[c] = (byte) (grid[c] | (random.nextInt(100) < 40 ? 0x80 : 0));
			entries[136 + n] = data;
		}
		byte[] blank = png(strip(1, 1, 1, 0));
		for (int i = 0; i < COUNT; i++)
			if (entries[i] == null)
				entries[i] = blank;
		DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "1.pak")));
		out.writeShort(COUNT);
		// Data starts after the 2-byte count and three ints per entry: 2 + 186 * 12 = 2234.
		int offset = 2 + COUNT * 12;
		for (int i = 0; i < COUNT; i++) {
			out.writeInt(65536 + i);
			out.writeInt(offset);
			out.writeInt(entries[i].length);
			offset += entries[i].length;
		}
		for (int i = 0; i < COUNT; i++)
			out.write(entries[i]);
		out.close();
		FileOutputStream demo = new FileOutputStream(new File(dir, "demo.png"));
		demo.write(png(strip(120, 60, 1, 5)));
		demo.close();
	}

	static BufferedImage strip(int w, int h, int frames, int colour) {
		BufferedImage image = new BufferedImage(w * frames, h, BufferedImage.TYPE_INT_RGB);
		for (int f = 0; f < frames; f++)
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++) {
					int c = palette[(colour + f) % palette.length];
					if (h >= 100)
						c = (c >> 1 & 0x7F7F7F) + 0x808080;
					boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
					image.setRGB(f * w + x, y, edge ? 0x202020 : c);
				}
		return image;
	}

	static BufferedImage fontSheet() {
		BufferedImage image = new BufferedImage(80, 11, BufferedImage.TYPE_INT_ARGB);
		for (int d = 0; d < 10; d++)
			for (int row = 0; row < 5; row++)
				for (int col = 0; col < 3; col++)
					if ((digits[d][row] >> (2 - col) & 1) != 0)
						for (int p = 0; p < 4; p++)
							image.setRGB(d * 8 + 1 + col * 2 + (p & 1), row * 2 + (p >> 1), 0xFF000000);
		return image;
	}

	static byte[] fontData() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(1);
		out.writeByte(8);
		out.writeByte(11);
		out.writeByte(2);
		out.writeByte(10);
		out.writeUTF("0123456789");
		for (int d = 0; d < 10; d++)
			out.writeByte(8);
		for (int d = 0; d < 10; d++) {
			out.writeShort(d * 8);
			out.writeShort(0);
		}
		return bytes.toByteArray();
	}

	static byte[] png(BufferedImage image) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	static byte[] midi(int note, int notes) throws Exception {
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		// Standard MIDI tempo meta event: 0x07A120 is 500000 microseconds per quarter note.
		track.write(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20});
		for (int n = 0; n < notes; n++) {
			// Note-on, then note-off 0x60 = 96 ticks later, which is one quarter note at the
			// division of 96 written below. The pitch steps through note, +2, +4 and +6, then
			// repeats.
			track.write(new byte[] {0, (byte) 0x90, (byte) (note + n % 4 * 2), 100});
			track.write(new byte[] {0x60, (byte) 0x80, (byte) (note + n % 4 * 2), 0});
		}
		track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("MThd");
		out.writeInt(6);
		out.writeShort(0);
		out.writeShort(1);
		out.writeShort(96);
		out.writeBytes("MTrk");
		out.writeInt(track.size());
		out.write(track.toByteArray());
		return bytes.toByteArray();
	}

	// a full sudoku solution: the base pattern with its digits, rows and columns shuffled within the rules
	static int[] sudoku() {
		int[] digitMap = permutation(9);
		int[] rows = lines();
		int[] cols = lines();
		int[] grid = new int[81];
		for (int r = 0; r < 9; r++)
			for (int c = 0; c < 9; c++)
				grid[r * 9 + c] = 1 + digitMap[(rows[r] * 3 + rows[r] / 3 + cols[c]) % 9];
		return grid;
	}

	static int[] lines() {
		int[] bands = permutation(3);
		int[] lines = new int[9];
		for (int b = 0; b < 3; b++) {
			int[] inner = permutation(3);
			for (int i = 0; i < 3; i++)
				lines[b * 3 + i] = bands[b] * 3 + inner[i];
		}
		return lines;
	}

	static int[] permutation(int n) {
		int[] p = new int[n];
		for (int i = 0; i < n; i++)
			p[i] = i;
		// Fisher-Yates shuffle; nextInt(i + 1) includes i itself, so an element may stay in place.
		for (int i = n - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int t = p[i];
			p[i] = p[j];
			p[j] = t;
		}
		return p;
	}

	// width, height, then the solution digits row by row; 0 is a block. The white cells are a corner
	// of a sudoku solution, so no run repeats a digit.
	static byte[] kakuro(int size) {
		int[] grid = sudoku();
		byte[] data = new byte[2 + size * size];
		data[0] = (byte) size;
		data[1] = (byte) size;
		for (int y = 1; y < size; y++)
			for (int x = 1; x < size; x++)
				if (random.nextInt(100) >= 15)
					data[2 + y * size + x] = (byte) grid[(y - 1) * 9 + x - 1];
		return data;
	}
}
