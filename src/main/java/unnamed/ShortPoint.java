/*
 * Point whose int coordinates are narrowed to short.
 */
package unnamed;

public final class ShortPoint {
	public short x;
	public short y;

	public ShortPoint(int x, int y) {
		this.x = (short) x;
		this.y = (short) y;
	}
}
