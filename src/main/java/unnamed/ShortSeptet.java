/*
 * Seven int arguments, each narrowed to short, stored in public fields named for bounds, label,
 * steps and score.
 */
package unnamed;

public final class ShortSeptet {
	public short left;
	public short right;
	public short top;
	public short bottom;
	public short label;
	public short steps;
	public short score;

	public ShortSeptet(int l, int r, int t, int b, int lb, int st, int sc) {
		left = (short) l;
		right = (short) r;
		top = (short) t;
		bottom = (short) b;
		label = (short) lb;
		steps = (short) st;
		score = (short) sc;
	}
}
