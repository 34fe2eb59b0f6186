/*
 * Boots with a demo descriptor and captures the messages the emulator shows, then checks the demo
 * path: the intro screen, the extra main-menu item, a closed level leading to the demo screen, a
 * played level that unlocks nothing, and a left soft key press that hands a purchase link to the
 * platform.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class DemoTest extends GameTestBase {
	@Test
	public void demoShowsTheIntroOpensNoLevelAndHandsTheBuyLinkToThePhone() throws Exception {
		StringBuffer requests = new StringBuffer();
		// Collects every message text so the link request can be found later.
		Message.addListener((level, title, text, error) -> requests.append(text));
		boot("--propertiesjad", "demo.jad");
		assertTrue(Main.isDemoMode());
		waitFor("the intro", () -> GameCore.screenState == GameCore.DEMO);
		press(LEFT_SOFT);
		assertEquals(GameCore.MAIN_MENU, GameCore.menu.screenId);
		assertEquals(Main.getLabel(0), GameCore.menu.items[6]);

		GameCore.cheatsEnabled = true;
		// Game list item 2, which is game 2, then difficulty 1, which is closed in demo mode.
		choose(0);
		choose(2);
		choose(1);
		assertEquals("a closed level shows the upsell", GameCore.DEMO, GameCore.screenState);
		press(RIGHT_SOFT);
		assertEquals(GameCore.DIFFICULTY, GameCore.menu.screenId);
		press(FIRE);
		PuzzleScreen game = playUntil(PuzzleScreen.COUNTDOWN);
		press('#');
		waitFor("the results", () -> game.state == PuzzleScreen.FLASH);
		assertEquals(2, game.answerChoice);
		// Even the top grade, 2, leaves level 1 locked in demo mode.
		assertFalse(GameCore.profile.unlocked[2][1]);
		press(FIRE);
		waitFor("the upsell", () -> GameCore.screenState == GameCore.DEMO);

		press(LEFT_SOFT);
		waitFor("the buy link", () -> requests.indexOf("http://localhost:8080/buy") >= 0);
		assertEquals(GameCore.MENU, GameCore.screenState);
	}
}
