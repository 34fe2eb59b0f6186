/*
 * Checks scoring, records and helpers against the running game after one boot shared by all tests.
 * finish builds a PuzzleScreen without an owner, sets its counts and calls the private
 * submitAnswer by reflection, so grading runs without key input.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameRulesTest extends GameTestBase {
	@BeforeClass
	public static void start() throws Exception {
		boot();
	}

	private static PuzzleScreen finish(int game, int level, int correct, int wrong) throws Exception {
		GameCore.gameIndex = game;
		GameCore.difficulty = level;
		// newUnlock is reset so each case's unlock is checked on its own.
		GameCore.newUnlock = -1;
		PuzzleScreen screen = new PuzzleScreen(null, PuzzleScreen.puzzleKinds[game], PuzzleScreen.spriteIndexes[game]);
		screen.correctCount = correct;
		screen.wrongCount = wrong;
		Method submit = PuzzleScreen.class.getDeclaredMethod("submitAnswer");
		submit.setAccessible(true);
		submit.invoke(screen);
		return screen;
	}

	@Test
	public void gradesFollowTheThresholdsAndOnlyATopGradeOpensTheNextLevel() throws Exception {
		int[][] cases = {
			// correct, wrong, accuracy, grade (threshold 11 for game 2 at level 0)
			{11, 0, 100, 2}, {6, 0, 54, 1}, {11, 11, 50, 1}, {3, 0, 26, 0}, {2, 0, 17, -1}
		};
		for (int[] c : cases) {
			PuzzleScreen screen = finish(2, 0, c[0], c[1]);
			assertEquals(c[2], screen.accuracy);
			assertEquals(c[3], screen.answerChoice);
			assertEquals(PuzzleScreen.RESULT, screen.state);
			// Only grade 2 sets newUnlock, and then to the next level, 1.
			assertEquals(c[3] == 2 ? 1 : -1, GameCore.newUnlock);
		}
		assertTrue(GameCore.profile.unlocked[2][1]);
		// Level 2 is the last, so even a perfect game has nothing to open.
		finish(2, 2, 40, 0);
		assertEquals("the top level opens nothing", -1, GameCore.newUnlock);
	}

	@Test
	public void recordsKeepTheBestScoreAndItsPlayer() throws Exception {
		GameCore.profile.name = "ANA";
		int best = finish(3, 0, 9, 0).roundScore;
		assertEquals(best, PuzzleScreen.bestScores[3][0]);
		assertEquals("ANA", PuzzleScreen.bestPlayers[3][0]);
		GameCore.profile.name = "BOB";
		// A lower score is not a new best and leaves the stored score and its holder unchanged.
		assertFalse(finish(3, 0, 2, 0).newBest);
		assertEquals(best, PuzzleScreen.bestScores[3][0]);
		assertEquals("ANA", PuzzleScreen.bestPlayers[3][0]);
	}

	@Test
	public void arrowsLeaveUpToTheWholeCountWhichNeverGoesBelowZero() throws Exception {
		GameCore.difficulty = 2;
		PuzzleScreen screen = new PuzzleScreen(null, PuzzleScreen.puzzleKinds[14], PuzzleScreen.spriteIndexes[14]);
		Method setup = PuzzleScreen.class.getDeclaredMethod("setupPuzzle");
		setup.setAccessible(true);
		int most = 0;
		for (int round = 0; round < 300; round++) {
			setup.invoke(screen);
			int count = screen.playerAnswers[0];
			for (int i = 1; i < screen.answerOrder.length; i++) {
				boolean leave = screen.answerOrder[i] == 0;
				count += leave ? -screen.playerAnswers[i] : screen.playerAnswers[i];
				assertTrue(count >= 0);
				most = leave ? Math.max(most, screen.playerAnswers[i]) : most;
			}
			assertEquals(count, screen.computeAnswer());
		}
		assertTrue("more than one arrow leaves at once", most > 1);
	}

	@Test
	public void randomNumbersStayInRangeAndAreZeroForAnEmptyRange() {
		assertEquals(0, GameCore.randomInt(0));
		assertEquals(0, GameCore.randomInt(-4));
		boolean low = false;
		boolean high = false;
		for (int i = 0; i < 500; i++) {
			int r = GameCore.randomSigned(2);
			assertTrue(r >= -2 && r <= 2);
			low |= r == -2;
			high |= r == 2;
			int n = GameCore.randomInt(3);
			assertTrue(n >= 0 && n < 3);
		}
		assertTrue(low && high);
	}

	@Test
	public void fixedPointMathsIsEightDotEight() {
		// In 8.8 fixed point 256 is 1.0, so 256 times 128 gives 128 (0.5) and 3.0 / 2.0 gives 384
		// (1.5).
		assertEquals(6 << 8, GameCore.fixedMul(2 << 8, 3 << 8));
		assertEquals(128, GameCore.fixedMul(256, 128));
		assertEquals(3 << 7, GameCore.fixedDiv(3 << 8, 2 << 8));
		assertEquals(0, GameCore.fixedDiv(5 << 8, 0));
		assertEquals(256, GameCore.sin(90));
		assertEquals(128, GameCore.sin(30));
		assertEquals(-256, GameCore.cos(180));
		assertEquals(0, GameCore.cos(90));
	}

	@Test
	public void textsAreFormattedWrappedAndTimed() {
		assertEquals("Correct: 7", GameCore.format(199, new String[] {"7"}));
		assertEquals("1:01.23", GameCore.formatTime(61230, true, true));
		// 5999 ms shows 5 because seconds are truncated, not rounded.
		assertEquals("5", GameCore.formatTime(5999, false, false));
		assertArrayEquals(new String[] {"a b", "", "c"}, GameCore.wrapText("a b\n\nc", 200, 1));
		String[] lines = GameCore.wrapText(GameCore.strings[258], 100, 1);
		assertTrue(lines.length > 1);
		for (String line : lines) {
			// A line may exceed the width only when it is a single word.
			assertTrue(line, Main.measureText(1, line) <= 100 || line.indexOf(' ') < 0);
		}
	}
}
