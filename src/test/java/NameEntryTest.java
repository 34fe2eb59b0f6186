/*
 * Drives the name entry screen by key presses on one booted game and checks the name in the game
 * state and in the saved profile. Tests run in name order, so the first-start test meets name
 * entry before the other test forces it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NameEntryTest extends GameTestBase {
	@BeforeClass
	public static void start() throws Exception {
		boot();
	}

	@Test
	public void enterNameWithMultiTapOnFirstStartAndKeepIt() throws Exception {
		waitFor("name entry", () -> GameCore.screenState == GameCore.NAME_ENTRY);
		// Multi-tap keys: 22 gives B, 444 gives I, 33 gives E. The pause then closes E, so the
		// next 3 starts a new letter, D.
		type("2244433");
		Thread.sleep(1200);
		type("3");
		press(FIRE);
		assertEquals(GameCore.MENU, GameCore.screenState);
		assertEquals("BIED", GameCore.profile.name);
		Profile saved = new Profile();
		assertTrue(saved.load());
		assertEquals("BIED", saved.name);

		choose(4);
		assertEquals(GameCore.NAME_ENTRY, GameCore.screenState);
		// The back key drops the D and 6 adds an M.
		press(RIGHT_SOFT, '6', FIRE);
		assertEquals("BIEM", GameCore.profile.name);

		choose(4);
		type("2345");
		press(RIGHT_SOFT, FIRE);
		assertEquals("a full name loses its last letter", "BIEMADG", GameCore.profile.name);
	}

	@Test
	public void refuseAnEmptyNameAndGoBackOnTheBackKey() throws Exception {
		Main.setInputText(null, 4);
		GameCore.screenState = GameCore.NAME_ENTRY;
		press(LEFT_SOFT);
		assertEquals(GameCore.NAME_ENTRY, GameCore.screenState);
		type("2");
		press(RIGHT_SOFT);
		assertEquals(GameCore.NAME_ENTRY, GameCore.screenState);
		press(RIGHT_SOFT);
		assertEquals(GameCore.MENU, GameCore.screenState);
		assertEquals(GameCore.MAIN_MENU, GameCore.menu.screenId);
	}
}
