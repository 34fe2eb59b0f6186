/*
 * Solves a sudoku and a kakuro from the training list by pressing each solution digit, and checks
 * that one wrong digit leaves a sudoku unsolved. It also checks that no puzzle resource repeats a
 * digit within a unit or run. One boot names the player A, so best times are stored under A. Each
 * play test first waits for the training list, since the test order is not fixed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TrainingTest extends GameTestBase {
	@BeforeClass
	public static void start() throws Exception {
		boot();
		type("2");
		press(FIRE);
		choose(2);
	}

	private static void moveTo(PuzzleScreen game, int cell) throws Exception {
		// Moves only right and down, so an earlier column or row is reached through the cursor
		// wrapping at the edge. Callers visit cells in rising order.
		while (game.cursorX != cell % game.gridWidth) {
			press(RIGHT);
		}
		while (game.cursorY != cell / game.gridWidth) {
			press(DOWN);
		}
	}

	private static void solve(int puzzle) throws Exception {
		waitFor("the training list", () -> GameCore.screenState == GameCore.MENU && GameCore.menu.screenId == GameCore.TRAINING);
		choose(puzzle);
		choose(0);
		PuzzleScreen game = playUntil(PuzzleScreen.INPUT);
		for (int i = 0; i < game.gridCells.length; i++) {
			// Cells locked with value 2 are skipped, and every other cell gets its digit from
			// gridCells.
			if (game.gridLocks[i] != 2) {
				moveTo(game, i);
				press('0' + game.gridCells[i]);
			}
		}
		waitFor("the time", () -> game.state == PuzzleScreen.FLASH);
		assertTrue(game.newBest);
		assertEquals(game.score, PuzzleScreen.bestTimes[puzzle][0]);
		assertEquals("A", PuzzleScreen.bestNames[puzzle][0]);
		press(FIRE);
		if (GameCore.dialog != null) {
			press(FIRE);
		}
	}

	@Test
	public void solvesASudokuWithTheKeypadForABestTime() throws Exception {
		solve(0);
	}

	@Test
	public void solvesAKakuroWithTheKeypadForABestTime() throws Exception {
		solve(1);
	}

	private static void assertNoRepeat(int[] digits, String where) {
		boolean[] seen = new boolean[10];
		for (int digit : digits) {
			assertTrue(where, digit >= 1 && digit <= 9 && !seen[digit]);
			seen[digit] = true;
		}
	}

	@Test
	public void everyPakPuzzleHoldsAValidSolution() {
		for (int n = 0; n < 50; n++) {
			byte[] sudoku = Main.loadResource(65672 + n);
			for (int unit = 0; unit < 27; unit++) {
				int[] digits = new int[9];
				for (int i = 0; i < 9; i++) {
					// Units 0 to 8 are rows, 9 to 17 columns and 18 to 26 boxes. For unit 22, box
					// 4 starts at 27+3=30, and its i=4 is 30+9+1=40, the centre.
					int cell = unit < 9 ? unit * 9 + i : unit < 18 ? (unit - 9) + i * 9 : (unit - 18) / 3 * 27 + (unit - 18) % 3 * 3 + i / 3 * 9 + i % 3;
					digits[i] = sudoku[cell] & 0xF;
				}
				assertNoRepeat(digits, "sudoku " + n + " unit " + unit);
			}
		}
		for (int n = 0; n < 40; n++) {
			byte[] kakuro = Main.loadResource(65632 + n);
			int w = kakuro[0];
			int h = kakuro[1];
			for (int line = 0; line < w + h; line++) {
				int length = line < h ? w : h;
				StringBuilder run = new StringBuilder();
				for (int i = 0; i <= length; i++) {
					// Row lines come first, then columns. Index length reads as 0, so a run ending
					// at the edge is still checked.
					int digit = i == length ? 0 : kakuro[2 + (line < h ? line * w + i : (line - h) + i * w)];
					if (digit != 0) {
						run.append((char) digit);
					} else if (run.length() > 0) {
						assertNoRepeat(run.chars().toArray(), "kakuro " + n + " line " + line);
						run.setLength(0);
					}
				}
			}
		}
	}

	@Test
	public void aWrongDigitLeavesTheSudokuUnsolved() throws Exception {
		waitFor("the training list", () -> GameCore.screenState == GameCore.MENU && GameCore.menu.screenId == GameCore.TRAINING);
		choose(0);
		choose(0);
		PuzzleScreen game = playUntil(PuzzleScreen.INPUT);
		int cell = 0;
		while (game.gridLocks[cell] == 2) {
			cell++;
		}
		moveTo(game, cell);
		// (d % 9) + 1 always differs from d for 1 to 9: 9 becomes 1 and 4 becomes 5.
		press('1' + game.gridCells[cell] % 9);
		for (int i = cell + 1; i < game.gridCells.length; i++) {
			if (game.gridLocks[i] != 2) {
				moveTo(game, i);
				press('0' + game.gridCells[i]);
			}
		}
		waitFrames(10);
		assertEquals(PuzzleScreen.INPUT, game.state);
		press(RIGHT_SOFT);
	}
}
