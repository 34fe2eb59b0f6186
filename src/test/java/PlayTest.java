/*
 * Plays quick sums end to end by key presses. A closed level is refused with a dialog, the first
 * level is won, the next level opens and a second game is quit. The dialog is checked by its drawn
 * pixels, and the reloaded profile must hold the unlock and the play count.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest extends GameTestBase {
	@Test
	public void playsQuickSumsToItsResultsOpensTheNextLevelAndLeavesOnBack() throws Exception {
		boot();
		press(RIGHT_SOFT);
		GameCore.cheatsEnabled = true;
		choose(0);
		choose(2);
		assertEquals(2, GameCore.gameIndex);
		choose(1);
		assertNotNull("a closed level refuses", GameCore.dialog);
		int[] pixels = new int[240 * 320];
		GameCore.screen.getRGB(pixels, 0, 240, 0, 0, 240, 320);
		boolean darkText = false;
		// Any pixel with every channel below 128 in rows 140 to 179 counts as dark text on the
		// dialog's panel.
		for (int y = 140; y < 180; y++) {
			for (int x = 21; x < 220; x++) {
				darkText |= (pixels[x + y * 240] & 0x808080) == 0;
			}
		}
		assertTrue("the dialog's text shows on its panel", darkText);
		// The whole bottom-right corner, 40 by 15 pixels, must be the soft key colour.
		for (int y = 305; y < 320; y++) {
			for (int x = 200; x < 240; x++) {
				assertEquals("only the dialog's soft key", 0x283593, pixels[x + y * 240] & 0xFFFFFF);
			}
		}
		press(FIRE);
		assertEquals(GameCore.DIFFICULTY, GameCore.menu.screenId);
		press(UP, FIRE);

		PuzzleScreen game = playUntil(PuzzleScreen.INPUT);
		type(String.valueOf(game.answer));
		waitFor("a correct round", () -> game.correctCount == 1 && game.roundIndex == 1);
		press('#');
		waitFor("the results", () -> game.state == PuzzleScreen.FLASH);
		assertEquals(2, game.answerChoice);
		assertTrue(GameCore.profile.unlocked[2][1]);
		assertEquals(1, GameCore.profile.gamesPlayed);

		press(FIRE);
		assertEquals(GameCore.MENU, GameCore.screenState);
		assertEquals(GameCore.GAME_LIST, GameCore.menu.screenId);
		assertTrue(GameCore.dialog.items[0].indexOf(PuzzleScreen.difficultyNames[1]) >= 0);
		press(FIRE);
		assertNull(GameCore.dialog);

		choose(2);
		choose(1);
		playUntil(PuzzleScreen.INPUT);
		press(RIGHT_SOFT);
		assertEquals(GameCore.MENU, GameCore.screenState);
		assertEquals(GameCore.GAME_LIST, GameCore.menu.screenId);

		Profile saved = new Profile();
		assertTrue(saved.load());
		assertTrue(saved.unlocked[2][1]);
		// Still one, so the game left with the back key added nothing to the count.
		assertEquals(1, saved.gamesPlayed);
	}
}
