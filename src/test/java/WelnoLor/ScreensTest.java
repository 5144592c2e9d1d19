/*
 * Checks the screens other than the camera and code lookup: Help and About with Back, About's
 * scrolling, pause and resume, and Bye from the camera and from an error screen. It also checks
 * which error screen variant a message picks, and how LineWrapper breaks text. Every test starts
 * its own program through Host, which clears the URLs and waits for the camera, so no test depends
 * on the screen another one left behind.
 */
package WelnoLor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

import WelnoLor.UI.IUI;
import unnamed.LineWrapper;

public class ScreensTest {
    @Test
    public void helpShowsItsScreenAndBackReturnsToTheCamera() throws Exception {
        Host.start("stubs/sample-marker.png");
        Host.command("Help");
        Host.await("help screen", () -> "Help".equals(Host.current().getTitle()));
        Host.command("Back");
        Host.awaitCamera();
    }

    @Test
    public void aboutScrollsDownToItsEndAndBackUp() throws Exception {
        Host.start("stubs/sample-marker.png");
        Host.command("About");
        Host.await("about screen", () -> "About".equals(Host.current().getTitle()));
        // Renders are compared as whole pixel arrays. One press past the 30 must leave the picture
        // unchanged, which shows that scrolling stops at the end of the text.
        int[] top = Host.render();
        for (int press = 0; press < 30; press++) {
            Host.key(Canvas.DOWN);
        }
        int[] end = Host.render();
        assertFalse(Arrays.equals(top, end));
        // The end of the text is found as some pixel whose RGB, with alpha masked off, equals
        // CC.wrds.
        assertTrue("the end of the text shows", Arrays.stream(end).anyMatch(pixel -> (pixel & 0xFFFFFF) == CC.wrds));
        Host.key(Canvas.DOWN);
        assertArrayEquals(end, Host.render());
        for (int press = 0; press < 30; press++) {
            Host.key(Canvas.UP);
        }
        // Thirty presses up must bring back exactly the first rendering, pixel for pixel.
        assertArrayEquals(top, Host.render());
        Host.command("Back");
        Host.awaitCamera();
    }

    @Test
    public void pauseReleasesTheCameraAndResumeOffersAFreshOne() throws Exception {
        Host.start("stubs/sample-marker.png");
        Displayable camera = Host.current();
        Player player = Host.player();
        // pauseApp must close the player at once. startApp then shows the Paused screen, and
        // Continue must build a new camera screen rather than reuse the old one.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(Player.CLOSED, player.getState());
        MIDletBridge.getMIDletAccess().startApp();
        Host.await("Paused screen", () -> "Paused".equals(Host.current().getTitle()));
        Host.command("Continue");
        Host.awaitCamera();
        assertNotSame(camera, Host.current());
    }

    @Test
    public void byeOnTheCameraScreenEndsTheProgram() throws Exception {
        CC cc = Host.start("stubs/sample-marker.png");
        Host.command("Bye");
        Host.await("program ended", () -> MIDletBridge.getCurrentMIDlet() != cc);
    }

    @Test
    public void byeOnAnErrorScreenEndsTheProgram() throws Exception {
        CC cc = Host.start("stubs/sample-marker.png");
        // Calls hErr straight from the test thread with a message built as the program builds its
        // own, text then CC.PID then a code.
        cc.hErr("Unexpected error encountered." + CC.PID + "002a");
        Host.await("error screen", () -> "Error".equals(Host.current().getTitle()));
        Host.command("Bye");
        Host.await("program ended", () -> MIDletBridge.getCurrentMIDlet() != cc);
    }

    private static String errorScreen(CC cc, String message) throws Exception {
        // Builds an IUI in error mode without showing it, and reports its title and command
        // labels, which the message decides.
        IUI screen = new IUI(cc, cc, IUI.MODE_ERROR, message);
        return screen.getTitle() + ": " + Host.labels(screen);
    }

    @Test
    public void theMessagesLastLetterPicksTheErrorScreensVariant() throws Exception {
        CC cc = Host.start("stubs/sample-marker.png");
        // Going by the message's last letter: a gives Error with Bye, b gives Paused with Bye and
        // Continue, and c gives Error with Bye and Back.
        assertEquals("Error: Bye,", errorScreen(cc, "Unexpected error." + CC.PID + "002a"));
        assertEquals("Paused: Bye,Continue,", errorScreen(cc, "Application is paused." + CC.PID + "001b"));
        // The static message field in IUI keeps only the text ahead of CC.PID, here from the IUI
        // built just above.
        assertEquals("Application is paused.", Host.message());
        assertEquals("Error: Bye,Back,", errorScreen(cc, "Invalid code entered." + CC.PID + "004c"));
    }

    /** The lines that a LineWrapper makes of text, each checked to fit width. */
    private static List<String> wrap(Font font, String text, int width) {
        LineWrapper wrapper = new LineWrapper(font, text, width);
        List<String> lines = new ArrayList<>();
        while (wrapper.hasMoreElements()) {
            String line = (String) wrapper.nextElement();
            lines.add(line);
            // Each line must fit the width as the same font measures it.
            assertTrue(line, font.stringWidth(line) <= width);
        }
        return lines;
    }

    @Test
    public void lineWrapperKeepsLinesWithinItsWidthAndBreaksAtSpacesAndNewlines() throws Exception {
        Host.start("stubs/sample-marker.png");
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        String text = "Point your camera at a code and zap it.\nThen wait for the browser to open.";
        // A width of "Point your camera" forces the first sentence onto several lines.
        int width = font.stringWidth("Point your camera");
        List<String> lines = wrap(font, text, width);
        int at = 0;
        // Rebuilds the text from the lines. Each line must be the next piece of the text and be
        // followed by exactly one space or newline, which the wrapper drops. at reaches the text's
        // length only if nothing was lost or repeated.
        for (String line : lines) {
            assertTrue(line, text.startsWith(line, at));
            at += line.length();
            if (at < text.length()) {
                assertTrue(line, text.charAt(at) == ' ' || text.charAt(at) == '\n');
                at++;
            }
        }
        assertEquals(text.length(), at);
        // The newline must start a new line, so some line has to begin with Then.
        assertTrue(lines.toString(), lines.stream().anyMatch(line -> line.startsWith("Then")));
        // Two words before a newline and one after make exactly two lines, with no empty line
        // between them.
        assertEquals(Arrays.asList("Zap it!", "A"), wrap(font, "Zap it!\nA", width));
    }
}
