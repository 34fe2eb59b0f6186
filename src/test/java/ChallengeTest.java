/*
 * Plays a whole challenge with cheats on: each round waits for a new PuzzleScreen, ends it with
 * '#' and FIRE, and records its category. It then checks that four different categories were
 * played, that the summary dialog sits over the main menu, and that the results reached both the
 * profile and the saved record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChallengeTest extends GameTestBase {
	@Test
	public void playsOneGameOfEachCategoryAndSavesTheResults() throws Exception {
		boot();
		press(RIGHT_SOFT);
		GameCore.cheatsEnabled = true;
		// Main-menu item 1 starts a challenge, then difficulty 0 is chosen.
		choose(1);
		choose(0);
		boolean[] categories = new boolean[4];
		PuzzleScreen previous = null;
		for (int round = 0; round < 4; round++) {
			// Copied into a local because the lambda needs an effectively final reference to the
			// previous round's game.
			PuzzleScreen last = previous;
			waitFor("round " + round, () -> GameCore.screenState == GameCore.PLAYING && GameCore.puzzleScreen != null && GameCore.puzzleScreen != last);
			PuzzleScreen game = GameCore.puzzleScreen;
			assertTrue(GameCore.challengeMode);
			assertEquals(round, GameCore.challengeRound);
			categories[PuzzleScreen.iconIndexes[GameCore.gameIndex]] = true;
			press('#');
			waitFor("the results", () -> game.state == PuzzleScreen.FLASH);
			press(FIRE);
			previous = game;
		}
		assertArrayEquals(new boolean[] {true, true, true, true}, categories);
		assertFalse(GameCore.challengeMode);
		assertEquals(GameCore.MAIN_MENU, GameCore.menu.screenId);
		assertNotNull(GameCore.dialog);
		assertEquals(GameCore.strings[25], GameCore.dialog.title);
		assertTrue(GameCore.totalScore > 0);
		int[] all = {100, 100, 100, 100};
		assertArrayEquals(all, GameCore.profile.challengeResults);
		// A fresh Profile reads the record back, so the results are shown to be stored and not
		// just held in memory.
		Profile saved = new Profile();
		assertTrue(saved.load());
		assertArrayEquals(all, saved.challengeResults);
	}
}
