/*
 * Mutable holder of two longs and five shorts, with a copy constructor that copies every field.
 */
package unnamed;

public final class FrameState {
	public long value;
	public long sum;
	public short xOffset;
	public short count;
	public short index;
	public short mark;
	public short chromaMark;

	public FrameState() {
	}

	public FrameState(FrameState s) {
		value = s.value;
		sum = s.sum;
		xOffset = s.xOffset;
		count = s.count;
		index = s.index;
		mark = s.mark;
		chromaMark = s.chromaMark;
	}
}
