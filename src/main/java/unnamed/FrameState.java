package unnamed;

public final class FrameState {
	public long startTime;
	public long endTime;
	public short xOffset;
	public short yOffset;
	public short scale;
	public short rotation;
	public short quality;

	public FrameState() {
	}

	/**
	 * All fields are primitives, so the copy shares no state with s.
	 */
	public FrameState(FrameState s) {
		startTime = s.startTime;
		endTime = s.endTime;
		xOffset = s.xOffset;
		yOffset = s.yOffset;
		scale = s.scale;
		rotation = s.rotation;
		quality = s.quality;
	}
}
