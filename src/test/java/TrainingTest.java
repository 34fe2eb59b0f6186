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
