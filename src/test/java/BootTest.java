/*
 * Boots the headless emulator and walks a first start: name entry, the six-item main menu, every
 * pack entry and the bitmap font's metrics. It then checks that hiding the canvas stops frames,
 * that the menu cursor wraps, and that firing on the last main-menu item ends the loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest extends GameTestBase {
	@Test
	public void startsToTheMainMenuPausesResumesAndExits() throws Exception {
		GameCore.resourceOwner = new BootTest();
		assertNotNull("a first request opens the pack", Main.loadResource(65537));
		boot();
		assertEquals(GameCore.NAME_ENTRY, GameCore.screenState);
		// The right soft key leaves name entry for the main menu.
		press(RIGHT_SOFT);
		assertEquals(GameCore.MENU, GameCore.screenState);
		assertEquals(GameCore.MAIN_MENU, GameCore.menu.screenId);
		assertFalse(Main.isDemoMode());
		assertEquals(6, GameCore.menu.items.length);
		for (int i = 0; i < 186; i++) {
			assertNotNull("pak entry " + i, Main.loadResource(65536 + i));
		}
		assertEquals("font 4 is the bitmap font", 11, Main.lineHeight[4]);
		assertEquals(10 * 8 + 9, Main.measureText(4, "0123456789"));
		assertEquals("missing glyphs take a space", Main.measureText(4, "  "), Main.measureText(4, "a\u0100"));

		GameCore.canvas.hideNotify();
		// waitFrames(0) returns at once; the sleep gives the loop time to see the hide, after
		// which at most one more frame may run.
		waitFrames(0);
		Thread.sleep(100);
		int frames = GameCore.frameCount;
		Thread.sleep(300);
		assertTrue("no frames while hidden", GameCore.frameCount <= frames + 1);
		GameCore.canvas.showNotify();
		waitFrames(3);

		press(DOWN);
		assertEquals(1, GameCore.menu.cursor);
		// From item 1, two UP presses pass item 0 and wrap to the last item, 5.
		press(UP, UP);
		assertEquals("the cursor wraps", 5, GameCore.menu.cursor);
		tap(FIRE);
		waitFor("exit", () -> !GameCore.running);
	}
}
