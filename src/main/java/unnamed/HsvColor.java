package unnamed;

public final class HsvColor {
	public short index;
	public short hue;
	public short saturation;
	public short value;
	public short red;
	public short green;
	public short blue;
	public short chroma;
	public short min;
	public short max;

	public HsvColor() {
	}

	/**
	 * All fields are primitives, so the copy shares no state with c.
	 */
	public HsvColor(HsvColor c) {
		index = c.index;
		hue = c.hue;
		saturation = c.saturation;
		value = c.value;
		red = c.red;
		green = c.green;
		blue = c.blue;
		chroma = c.chroma;
		min = c.min;
		max = c.max;
	}
}
