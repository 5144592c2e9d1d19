package unnamed;

public final class ShortVector3 {
	public short x;
	public short y;
	public short direction;

	public ShortVector3() {
	}

	/**
	 * x and y are narrowed to short, and direction stays zero.
	 */
	public ShortVector3(int pX, int pY) {
		x = (short) pX;
		y = (short) pY;
	}
}
