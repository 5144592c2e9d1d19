package unnamed;

import WelnoLor.CC;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public final class CameraCanvas extends Canvas implements Runnable,
		PlayerListener {
	private CC controller;
	private Player player;
	private VideoControl videoControl;
	private Font font;
	private Thread worker;
	/**
	 * Set from outside this class; showNotify starts the camera only once this is true.
	 */
	public boolean ready;
	/**
	 * Set by playerUpdate on STARTED and cleared on any other state or by releasePlayer.
	 */
	private boolean previewing;
	/**
	 * While true, the next paint clears the screen and queues another repaint, so the overlay
	 * appears only on the paint after that.
	 */
	private boolean firstPaint;

	public CameraCanvas(CC cc, CommandListener cl) {
		firstPaint = true;
		controller = cc;
		setTitle("Zap it!");
		setCommandListener(cl);
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		addCommand(new Command("Bye", Command.EXIT, 1));
		addCommand(new Command("Zap it!", Command.HELP, 2));
		addCommand(new Command("Enter Code", Command.HELP, 3));
		addCommand(new Command("Help", Command.HELP, 4));
		addCommand(new Command("About", Command.HELP, 5));
		// The canvas stays full screen only until playback starts, when playerUpdate switches it
		// off.
		setFullScreenMode(true);
	}

	public final void showNotify() {
		// The null check stops a second player being built while one is held; releasePlayer nulls
		// it so a later showing starts a new worker.
		if (ready && (player == null)) {
			startWorker();
		}

		firstPaint = true;
		repaint();
	}

	public final void paint(Graphics g) {
		int canvasWidth = getWidth();
		int canvasHeight = getHeight();
		int fontHeight = font.getHeight();

		if (previewing && !firstPaint) {
			int displayWidth = videoControl.getDisplayWidth();
			int displayHeight = videoControl.getDisplayHeight();
			int width = Math.min(displayWidth, canvasWidth);
			int height = Math.min(displayHeight, canvasHeight);
			int boxSize = Math.min(width, height);
			// Example: a 176x208 canvas with a 176x144 display gives min 144, so the box is
			// 1008/10 = 100, drawn at (38, 54).
			boxSize = boxSize * 7 / 10;
			int crosshairLength = 20;
			int centerX = canvasWidth / 2;
			int centerY = canvasHeight / 2;
			int boxX = (canvasWidth - boxSize) / 2;
			int boxY = (canvasHeight - boxSize) / 2;
			g.setColor(CC.wrds);
			g.drawRect(boxX, boxY, boxSize, boxSize);
			g.drawLine(centerX - crosshairLength, centerY, centerX +
					crosshairLength, centerY);
			g.drawLine(centerX, centerY - crosshairLength, centerX, centerY +
					crosshairLength);
			g.setFont(font);
			g.drawString("Manual", 3, canvasHeight - fontHeight - 3,
					Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, 0, 0);
		} else if (firstPaint) {
			g.setColor(CC.bkgrnd);
			g.fillRect(0, 0, canvasWidth, canvasHeight);
			// The repaint is queued before the flag is cleared, so the following paint draws the
			// overlay if previewing is already set.
			repaint();
			firstPaint = false;
		}
	}

	public final void keyPressed(int keyCode) {
		// Game actions let whatever key the handset maps to FIRE take the snapshot.
		switch (getGameAction(keyCode)) {
			case Canvas.FIRE:

				if (previewing) {
					controller.hSnpsht();
				}

				break;

			default:
		}
	}

	/**
	 * Runs on the worker thread. Each step is skipped if its result already exists, and nothing
	 * past createPlayer runs if it left player null.
	 */
	public final void run() {
		if (player == null) {
			createPlayer();
		}

		if (player != null) {
			// Realize is skipped while a preview is running.
			if (!previewing) {
				realizePlayer();
			}

			if (videoControl == null) {
				initVideoControl();
			}

			if (videoControl != null) {
				setupDisplay();
			}

			startPlayback();
		}
	}

	/**
	 * The branch is chosen by the player's current state, not by the event string, so any event
	 * while not STARTED clears previewing.
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
		switch (player.getState()) {
			case Player.STARTED:
				previewing = true;
				// Full-screen mode is left once video is live, which shows the commands again.
				setFullScreenMode(false);
				controller.shwCC();
				break;

			default:
				previewing = false;
				break;
		}
	}

	public final void startWorker() {
		worker = new Thread(this);
		worker.start();
	}

	/**
	 * Hides the video before closing the player, then clears all three fields so run rebuilds the
	 * player from scratch.
	 */
	public final void releasePlayer() {
		if (videoControl != null) {
			videoControl.setVisible(false);
		}

		if (player != null) {
			player.close();
		}

		previewing = false;
		player = null;
		videoControl = null;
	}

	/**
	 * Tries the default encoding first and retries with encoding=jpeg on MediaException. Any
	 * failure returns null.
	 */
	public final byte[] takeSnapshot() {
		byte[] imageData = null;

		if (videoControl != null) {
			try {
				imageData = videoControl.getSnapshot(null);
				return imageData;
			} catch (MediaException e) {
				try {
					imageData = videoControl.getSnapshot("encoding=jpeg");
					return imageData;
				} catch (MediaException me) {
					controller.hErr(
							"The phone does not allow zapping.\n \nPlease contact the manufacturer.\n \nERR 001001a");
				} catch (SecurityException se) {
					// On a SecurityException this canvas is handed back to
					// controller.disp.setCurrent instead of an error going to hErr.
					controller.disp.setCurrent(this);
				} catch (Exception ex) {
					controller.hErr(
							"Unexpected error encountered.\n \nPlease restart the application.\n \nERR 001002a");
				}
			} catch (SecurityException se) {
				controller.disp.setCurrent(this);
			} catch (Exception ex) {
				controller.hErr(
						"Unexpected error encountered.\n \nPlease restart the application.\n \nERR 001003a");
			}
		} else {
			controller.hErr(
					"The phone does not allow usage of the camera.\n \nPlease contact the manufacturer.\n \nERR 001004a");
		}

		return imageData;
	}

	/**
	 * On any failure, player stays null.
	 */
	private void createPlayer() {
		try {
			player = Manager.createPlayer("capture://video");
		} catch (MediaException me) {
			controller.hErr(
					"The phone does not allow usage of the camera.\n \nPlease contact the manufacturer.\n \nERR 001005a");
		} catch (SecurityException se) {
			controller.hErr(
					"The phone does not allow usage of the camera.\n \nPlease contact the manufacturer.\n \nERR 001006a");
		} catch (Exception ex) {
			controller.hErr(
					"Unexpected error encountered.\n \nPlease restart the application.\n \nERR 001007a");
		}
	}

	private void realizePlayer() {
		try {
			// The listener is added before realize so that the STARTED event reaches playerUpdate.
			player.addPlayerListener(this);
			player.realize();
		} catch (IllegalStateException ise) {
			controller.hErr(
					"Camera is not available.\n \nPlease restart the application.\n \nERR 001008a");
		} catch (MediaException me) {
			controller.hErr(
					"The phone does not allow usage of the camera.\n \nPlease contact the manufacturer.\n \nERR 001009a");
		} catch (SecurityException se) {
			controller.hErr(
					"The phone does not allow usage of the camera.\n \nPlease contact the manufacturer.\n \nERR 001010a");
		} catch (Exception ex) {
			controller.hErr(
					"Unexpected error encountered.\n \nPlease restart the application.\n \nERR 001011a");
		}
	}

	private void initVideoControl() {
		try {
			videoControl = (VideoControl) player.getControl("VideoControl");
		} catch (IllegalStateException ise) {
			controller.hErr(
					"Camera is not available.\n \nPlease restart the application.\n \nERR 001012a");
		}
	}

	private void setupDisplay() {
		try {
			// If this call throws, the code falls back to USE_DIRECT_VIDEO on this canvas and
			// ignores an IllegalStateException from that fallback.
			videoControl.initDisplayMode(257, this);
		} catch (Exception e) {
			try {
				videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
			} catch (IllegalStateException iseFallback) {
			}
		}

		try {
			videoControl.setDisplayFullScreen(true);
		} catch (MediaException fullScreenException) {
			// Without full screen the video is centred at its native size. Example: canvas 176x208
			// and display 160x120 put it at (8, 44).
			int x = (getWidth() - videoControl.getDisplayWidth()) / 2;
			int y = (getHeight() - videoControl.getDisplayHeight()) / 2;
			videoControl.setDisplayLocation(x, y);
		}
	}

	private void startPlayback() {
		try {
			// The video is made visible before start so the first frames show.
			videoControl.setVisible(true);
			player.start();
		} catch (IllegalStateException ise) {
			controller.hErr(
					"Camera is not available.\n \nPlease restart the application.\n \nERR 001013a");
		} catch (MediaException me) {
			controller.hErr(
					"Camera is not available.\n \nPlease restart the application.\n \nERR 001014a");
		} catch (SecurityException se) {
			controller.hErr(
					"The phone does not allow usage of the camera.\n \nPlease contact the manufacturer.\n \nERR 001015a");
		} catch (Exception ex) {
			controller.hErr(
					"Unexpected error encountered.\n \nPlease restart the application.\n \nERR 001016a");
		}
	}
}
