import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class BootTest extends GameTestBase {
	@Test
	public void bootsToTheMainMenuWithAllResources() throws Exception {
		boot();
		assertEquals(GameCore.NAME_ENTRY, GameCore.screenState);
		press(RIGHT_SOFT);
		assertEquals(GameCore.MENU, GameCore.screenState);
		assertEquals(GameCore.MAIN_MENU, GameCore.menu.screenId);
		for (int i = 0; i < 186; i++) {
			assertNotNull("pak entry " + i, Main.loadResource(65536 + i));
		}
		assertEquals(11, Main.lineHeight[4]);
	}
}
