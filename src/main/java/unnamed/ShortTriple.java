/*
 * Three public short fields that start at zero.
 */
package unnamed;

public final class ShortTriple {
	public short first;
	public short second;
	public short third;

	public ShortTriple() {
	}
}
