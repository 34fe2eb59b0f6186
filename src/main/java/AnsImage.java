/*
 * Holds a decoded Image plus a source rectangle inside it, so regions made by the sub-image
 * constructor or split share one Image as a sprite sheet, with offsets summed from their parent.
 * The byte-array constructors decode image data, and the three-argument one rescales it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnsImage {
	public Image image;
	public int x;
	public int y;
	public int width;
	public int height;

	public AnsImage(byte[] data) {
		this(Image.createImage(data, 0, data.length));
	}

	public AnsImage(byte[] data, int w, int h) {
		Image source = Image.createImage(data, 0, data.length);
		int sw = source.getWidth();
		int sh = source.getHeight();
		int[] pixels = new int[sw * sh];
		source.getRGB(pixels, 0, sw, 0, 0, sw, sh);
		int[] scaled = new int[w * h];
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				// Nearest-neighbour lookup with truncating division: scaling 4x2 to 2x1, target
				// pixel (1, 0) reads source column 1 * 4 / 2 = 2, row 0.
				scaled[i + j * w] = pixels[i * sw / w + (j * sh / h) * sw];
			}
		}
		setImage(Image.createRGBImage(scaled, w, h, true));
	}

	public AnsImage(AnsImage sheet, int x, int y, int w, int h) {
		image = sheet.image;
		this.x = sheet.x + x;
		this.y = sheet.y + y;
		width = w;
		height = h;
	}

	private AnsImage(Image image) {
		setImage(image);
	}

	private void setImage(Image image) {
		this.image = image;
		width = image.getWidth();
		height = image.getHeight();
	}

	public AnsImage[] split(int frames) {
		AnsImage[] parts = new AnsImage[frames];
		int w = width / frames;
		for (int i = 0; i < frames; i++) {
			parts[i] = new AnsImage(this, i * w, 0, w, height);
		}
		return parts;
	}

	public void draw(Graphics g, int x, int y) {
		// Copies only the region, untransformed, with its top-left at (x, y): anchor 20 is TOP |
		// LEFT.
		g.drawRegion(image, this.x, this.y, width, height, 0, x, y, 20);
	}

	public void drawPlain(Graphics g, int x, int y) {
		g.drawImage(image, x - this.x, y - this.y, 20);
	}
}
