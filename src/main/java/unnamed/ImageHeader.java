package unnamed;

public final class ImageHeader {
	public int size;
	public short flags;
	public short count;

	public ImageHeader() {
	}

	/**
	 * Copies all three primitive fields from other, so the two objects stay independent.
	 */
	public ImageHeader(ImageHeader other) {
		size = other.size;
		flags = other.flags;
		count = other.count;
	}
}
