package cmg.services.config;

import java.io.Serializable;

/**
 * A colour given by its red, green and blue parts (0-255), without AWT.
 */
public class Colour implements Serializable {

	private static final long serialVersionUID = 1284420918446113651L;

	private final int rgb;

	public Colour(int r, int g, int b) {
		if (r < 0 || r > 255 || g < 0 || g > 255 || b < 0 || b > 255) {
			throw new IllegalArgumentException("Colour parts must be between 0 and 255");
		}
		rgb = (0xff << 24) | (r << 16) | (g << 8) | b;
	}

	/**
	 * @return the colour as java.awt.Color.getRGB gives it: alpha 255, then red, green, blue
	 */
	public int getRGB() {
		return rgb;
	}
}
