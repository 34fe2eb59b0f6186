// Camera stand-in: the emulator has no camera. Its snapshot is the picture file named by the
// system property "camera.picture"; without one the snapshot fails.
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.control.VideoControl;

class CameraPlayer implements Player, VideoControl {
	public static final String PICTURE_PROPERTY = "camera.picture";
	private int state = UNREALIZED;

	public void realize() {
		state = REALIZED;
	}

	public void prefetch() {
		state = PREFETCHED;
	}

	public void start() {
		state = STARTED;
	}

	/**
	 * Always sets PREFETCHED, even from UNREALIZED or REALIZED, whereas MMAPI's stop leaves a
	 * player that is not started unchanged.
	 */
	public void stop() {
		state = PREFETCHED;
	}

	public void deallocate() {
		state = REALIZED;
	}

	public void close() {
		state = CLOSED;
	}

	public int getState() {
		return state;
	}

	public long setMediaTime(long now) {
		return 0;
	}

	public long getMediaTime() {
		return TIME_UNKNOWN;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		return "video/x-camera";
	}

	/**
	 * Loop counts and listeners are ignored here, so no PlayerListener events are ever delivered,
	 * unlike MMAPI players.
	 */
	public void setLoopCount(int count) {
	}

	public void addPlayerListener(PlayerListener listener) {
	}

	public void removePlayerListener(PlayerListener listener) {
	}

	public Control[] getControls() {
		return new Control[] {this};
	}

	public Control getControl(String type) {
		return type.endsWith("VideoControl") ? this : null;
	}

	public Object initDisplayMode(int mode, Object arg) {
		try {
			byte[] data = getSnapshot(null);
			return new ImageItem(null, Image.createImage(data, 0, data.length), ImageItem.LAYOUT_CENTER, null);
		} catch (Exception e) {
			return new StringItem(null, "(no camera picture)");
		}
	}

	public void setDisplayLocation(int x, int y) {
	}

	public void setDisplaySize(int width, int height) {
	}

	public void setVisible(boolean visible) {
	}

	public byte[] getSnapshot(String imageType) throws MediaException {
		String path = System.getProperty(PICTURE_PROPERTY);
		if (path == null) {
			throw new MediaException("No camera picture: set -D" + PICTURE_PROPERTY);
		}
		try {
			InputStream in = new FileInputStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			throw new MediaException(e.toString());
		}
	}
}
