/*
 * Checks the options menu's music and vibration switches. Sound is judged by the states of the
 * players, read by reflection from a private static array in Main. Pausing, resuming and
 * destroying the app must stop or restart the music.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest extends GameTestBase {
	private static boolean anyStarted(Player[] players) {
		for (Player player : players) {
			if (player.getState() == Player.STARTED) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void optionsSwitchSoundAndVibrationAndMusicFollowsPause() throws Exception {
		boot();
		press(RIGHT_SOFT);
		Field field = Main.class.getDeclaredField("sounds");
		field.setAccessible(true);
		Player[] sounds = (Player[]) field.get(null);
		assertEquals(7, sounds.length);
		assertEquals("the menu music", Player.STARTED, sounds[0].getState());

		choose(3);
		press(FIRE);
		assertFalse(GameCore.musicOn);
		assertFalse(anyStarted(sounds));
		// While music is off, this dispatched action must start no player either.
		MainCanvas.dispatchAction(3, 4);
		assertFalse("sound off plays nothing", anyStarted(sounds));
		assertEquals(GameCore.format(10, new String[] {GameCore.strings[13]}), GameCore.menu.items[0]);

		press(FIRE);
		assertTrue(GameCore.musicOn);
		assertEquals(Player.STARTED, sounds[0].getState());

		// DOWN moves to the vibration switch, and each FIRE flips it.
		press(DOWN, FIRE);
		assertFalse(GameCore.vibrationEnabled);
		press(FIRE);
		assertTrue(GameCore.vibrationEnabled);

		GameCore.canvas.hideNotify();
		// The player states after pause and resume are polled with waitFor, not checked at once.
		waitFor("silence while paused", () -> !anyStarted(sounds));
		GameCore.canvas.showNotify();
		waitFor("the music again", () -> sounds[0].getState() == Player.STARTED);

		GameCore.midlet.destroyApp(true);
		assertFalse(anyStarted(sounds));
	}
}
