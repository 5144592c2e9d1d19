/*
 * Decodes captured image bytes into an Image on a worker thread, then runs MarkerDetector over it.
 * A positive result with success set goes to cc.hThrds with processedCommand. Other outcomes queue
 * an ErrorNotifier through cc.disp.callSerially. ErrorNotifier first joins the worker through
 * awaitWorker and then passes its coded message to cc.hErr. When scanning runs out of memory,
 * scanImage halves the image and retries until the larger side drops below 160.
 */
package unnamed;

import WelnoLor.CC;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageDecoder implements Runnable {
	private CC cc;
	private byte[] imageData;
	private Image image;
	private int width;
	private int height;
	/**
	 * Counts as a recognised result only when it is positive and success is true.
	 */
	public long result;
	private boolean success;
	private Thread worker;
	public static final Command processedCommand = new Command("Processed",
			Command.SCREEN, 1);

	public ImageDecoder(CC c, byte[] data) {
		cc = c;
		imageData = data;
	}

	public final void startWorker() {
		worker = new Thread(this);
		worker.start();
	}

	/**
	 * Drops the image reference, then blocks until the worker ends; an interrupt queues code 4.
	 */
	public final void awaitWorker() {
		image = null;

		if (worker != null) {
			try {
				worker.join();
				worker = null;
			} catch (InterruptedException e) {
				worker = null;
				cc.disp.callSerially(new ErrorNotifier(this, 4));
			}
		}
	}

	private void decodeImage() throws OutOfMemoryError {
		image = Image.createImage(imageData, 0, imageData.length);
		// The byte array is released before scanning so it can be collected along with the gc
		// call.
		imageData = null;
		width = image.getWidth();
		height = image.getHeight();
		System.gc();
	}

	private void scanImage() {
		try {
			MarkerDetector detector = new MarkerDetector((short) 1, image);
			detector.loadPixels();
			result = detector.decode();
			detector.release();
			success = true;
		} catch (OutOfMemoryError e) {
			success = false;

			// The image is halved while its larger side is at least 160. Example: 640x480 fails,
			// then 320x240 and 160x120 fail, then 80x60 fails and queues code 5.
			if ((width >= height) && (width >= 160) ||
					(height >= width) && (height >= 160)) {
				downscale();
				scanImage();
			} else {
				cc.disp.callSerially(new ErrorNotifier(this, 5));
			}
		}
	}

	public final void run() {
		try {
			decodeImage();
			scanImage();

			// If success is false, code 5 was already queued, so neither branch runs.
			if (result > 0 && success) {
				cc.hThrds(processedCommand);
			} else if ((result <= 0) && success) {
				cc.disp.callSerially(new ErrorNotifier(this, 1));
			}
		} catch (OutOfMemoryError e) {
			cc.disp.callSerially(new ErrorNotifier(this, 2));
		} catch (Exception e) {
			cc.disp.callSerially(new ErrorNotifier(this, 3));
		}
	}

	/**
	 * Nearest-neighbour halving: each target pixel is clipped to 1x1 and the source is drawn
	 * offset by (x-dx, y-dy). Example: width 640 and x=5 give dx=10, so source column 10 lands on
	 * column 5.
	 */
	private void downscale() {
		int newWidth = width / 2;
		int newHeight = height / 2;
		Image resized = Image.createImage(newWidth, newHeight);
		Graphics g = resized.getGraphics();

		for (int y = 0; y < newHeight; ++y) {
			for (int x = 0; x < newWidth; ++x) {
				g.setClip(x, y, 1, 1);
				int dx = x * width / newWidth;
				int dy = y * height / newHeight;
				g.drawImage(image, x - dx, y - dy, Graphics.TOP | Graphics.LEFT);
			}
		}

		image = resized;
		width = image.getWidth();
		height = image.getHeight();
	}

	/**
	 * Reports an error by code once the caller passes it to callSerially.
	 */
	private static final class ErrorNotifier implements Runnable {
		private int code;
		private final ImageDecoder decoder;

		ErrorNotifier(ImageDecoder d, int c) {
			decoder = d;
			code = c;
		}

		/**
		 * Joins the worker before reporting. A code outside 1 to 5 returns without a message.
		 */
		public final void run() {
			decoder.awaitWorker();
			String message;

			if (code == 1) {
				message = "ColorCode cannot be recognised.\n \nPlease try again.\n \nERR 003009c";
			} else if (code == 2) {
				message = "Memory low.\n \nPlease close other applications and try again.\n \nERR 003002a";
			} else if (code == 3) {
				message = "Unexpected error encountered.\n \nPlease restart the application.\n \nERR 003001a";
			} else if (code == 4) {
				message = "Unexpected error encountered.\n \nPlease restart the application.\n \nERR 003003a";
			} else {
				if (code != 5) {
					return;
				}
				message = "Memory low.\n \nPlease close other applications and try again.\n \nERR 003004a";
			}

			decoder.cc.hErr(message);
		}
	}
}
