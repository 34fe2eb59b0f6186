// Stand-in for MMAPI's Manager, shadowing MicroEmulator's (stubs come first on the class path):
// "capture://video" gives the camera stand-in; audio streams go to the emulator's own players.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class Manager {
	public static Player createPlayer(String locator) throws IOException, MediaException {
		if ("capture://video".equals(locator)) {
			return new CameraPlayer();
		}
		throw new MediaException("No player for " + locator);
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		Player player;
		if ("audio/midi".equals(type)) {
			MidiAudioPlayer midi = new MidiAudioPlayer();
			midi.open(stream, type);
			player = midi;
		} else if ("audio/x-wav".equals(type) || "audio/basic".equals(type) || "audio/mpeg".equals(type)) {
			SampledAudioPlayer sampled = new SampledAudioPlayer();
			sampled.open(stream, type);
			player = sampled;
		} else {
			throw new MediaException("No player for " + type);
		}
		MIDletBridge.addMediaPlayer(player);
		return player;
	}
}
