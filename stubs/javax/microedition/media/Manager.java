/*
 * Stand-in for the MMAPI Manager, ahead of the emulator's own on the classpath: the emulator has
 * no camera. "capture://video" opens the camera stand-in (CameraPlayer); any other locator is
 * refused.
 */
package javax.microedition.media;

import java.io.IOException;

public final class Manager {
	private Manager() {
	}

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if ("capture://video".equals(locator)) {
			return new CameraPlayer();
		}
		throw new MediaException("No player for " + locator);
	}
}
