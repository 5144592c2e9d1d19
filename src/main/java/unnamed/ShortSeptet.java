package unnamed;

public final class ShortSeptet {
	public short mode;
	public short width;
	public short height;
	public short left;
	public short top;
	public short right;
	public short bottom;

	/**
	 * Each argument is narrowed to short, so values outside -32768..32767 wrap around.
	 */
	public ShortSeptet(int m, int w, int h, int l, int t, int r, int b) {
		mode = (short) m;
		width = (short) w;
		height = (short) h;
		left = (short) l;
		top = (short) t;
		right = (short) r;
		bottom = (short) b;
	}
}
