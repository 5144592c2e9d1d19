/*
 * Camera stand-in: a capture player whose "lens" is a picture file. The system property
 * camera.picture names the file; it is read at each snapshot, so another picture can be put in
 * front of the camera at any time. Nothing is drawn on the screen.
 */
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

final class CameraPlayer implements Player, VideoControl {
	public static final String PICTURE_PROPERTY = "camera.picture";

	private final Vector listeners = new Vector();
	private int state = UNREALIZED;

	public synchronized void realize() throws MediaException {
		checkOpen();
		if (state == UNREALIZED) {
			state = REALIZED;
		}
	}

	public synchronized void prefetch() throws MediaException {
		realize();
		if (state == REALIZED) {
			state = PREFETCHED;
		}
	}

	public void start() throws MediaException {
		synchronized (this) {
			prefetch();
			if (state == STARTED) {
				return;
			}
			state = STARTED;
		}
		notifyListeners(PlayerListener.STARTED, Long.valueOf(0));
	}

	public void stop() throws MediaException {
		synchronized (this) {
			checkOpen();
			if (state != STARTED) {
				return;
			}
			state = PREFETCHED;
		}
		notifyListeners(PlayerListener.STOPPED, Long.valueOf(0));
	}

	public synchronized void deallocate() {
		if (state == PREFETCHED || state == STARTED) {
			state = REALIZED;
		}
	}

	public void close() {
		synchronized (this) {
			if (state == CLOSED) {
				return;
			}
			state = CLOSED;
		}
		notifyListeners(PlayerListener.CLOSED, null);
	}

	public long setMediaTime(long now) {
		return 0;
	}

	public long getMediaTime() {
		return 0;
	}

	public synchronized int getState() {
		return state;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		return "video/x-camera";
	}

	/**
	 * Does nothing here; the MMAPI Player throws IllegalArgumentException for a count of 0, and
	 * IllegalStateException when started or closed.
	 */
	public void setLoopCount(int count) {
	}

	public void addPlayerListener(PlayerListener listener) {
		listeners.addElement(listener);
	}

	public void removePlayerListener(PlayerListener listener) {
		listeners.removeElement(listener);
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	public Control getControl(String controlType) {
		if (state == UNREALIZED || state == CLOSED) {
			throw new IllegalStateException("Player is not realized");
		}
		// Only the bare name VideoControl matches in this stub, so the fully qualified
		// javax.microedition.media.control.VideoControl, which MMAPI accepts, gives null here.
		return "VideoControl".equals(controlType) ? this : null;
	}

	public Object initDisplayMode(int mode, Object arg) {
		// arg is ignored here; MMAPI requires a Canvas as arg for USE_DIRECT_VIDEO and throws
		// otherwise.
		if (mode != USE_DIRECT_VIDEO) {
			throw new IllegalArgumentException("Unsupported display mode " + mode);
		}
		return null;
	}

	public void setDisplayLocation(int x, int y) {
	}

	public void setDisplayFullScreen(boolean fullScreenMode) {
	}

	public int getDisplayWidth() {
		BufferedImage picture = readPicture();
		return picture == null ? 0 : picture.getWidth();
	}

	public int getDisplayHeight() {
		BufferedImage picture = readPicture();
		return picture == null ? 0 : picture.getHeight();
	}

	public void setVisible(boolean visible) {
	}

	/**
	 * Returns the bytes of the picture file as they are stored, whatever imageType asks for.
	 */
	public byte[] getSnapshot(String imageType) throws MediaException {
		if (getState() != STARTED) {
			throw new IllegalStateException("Camera is not started");
		}
		try {
			return Files.readAllBytes(pictureFile().toPath());
		} catch (IOException e) {
			throw new MediaException("Cannot read the camera picture: " + e.getMessage());
		}
	}

	private static File pictureFile() throws IOException {
		String path = System.getProperty(PICTURE_PROPERTY);
		if (path == null) {
			throw new IOException(PICTURE_PROPERTY + " is not set");
		}
		return new File(path);
	}

	private static BufferedImage readPicture() {
		try {
			return ImageIO.read(pictureFile());
		} catch (IOException e) {
			return null;
		}
	}

	private void checkOpen() {
		if (getState() == CLOSED) {
			throw new IllegalStateException("Player is closed");
		}
	}

	private void notifyListeners(String event, Object data) {
		Object[] current;
		synchronized (listeners) {
			current = new Object[listeners.size()];
			listeners.copyInto(current);
		}
		for (int i = 0; i < current.length; i++) {
			((PlayerListener) current[i]).playerUpdate(this, event, data);
		}
	}
}
