/*
 * Mutable holder of an int and two shorts, with a copy constructor.
 */
package unnamed;

public final class ImageHeader {
	public int index;
	public short hue;
	public short step;

	public ImageHeader() {
	}

	public ImageHeader(ImageHeader other) {
		index = other.index;
		hue = other.hue;
		step = other.step;
	}
}
