/*
 * Checks that MarkerDetector reads the code of marker pictures drawn by MarkerPicture. The cases
 * are a plain marker, the same marker turned through each quarter turn, a marker with one cell
 * changed so its parity fails, and markers in other inks and backgrounds under tinted light. The
 * program is started once for the class before any picture is decoded.
 */
package WelnoLor;

import static org.junit.Assert.assertEquals;

import java.awt.Color;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.MarkerDetector;

public class MarkerDetectorTest {
    @BeforeClass
    public static void startHost() {
        Host.start("stubs/sample-marker.png");
    }

    /** Reads the picture of grid as ImageDecoder does. */
    private static long decode(int[][] grid) throws Exception {
        return decode(MarkerPicture.png(grid));
    }

    private static long decode(byte[] png) throws Exception {
        // Each picture gets a fresh detector, called in the order loadPixels, decode, release. If
        // decode throws, release is skipped.
        MarkerDetector detector = new MarkerDetector((short) 1, Image.createImage(png, 0, png.length));
        detector.loadPixels();
        long code = detector.decode();
        detector.release();
        return code;
    }

    @Test
    public void readsTheCodeOfADrawnMarker() throws Exception {
        assertEquals(0x1A2B3C4DL, decode(MarkerPicture.grid(0x1A2B3C4DL)));
    }

    @Test
    public void readsTheSameCodeWithTheMarkerTurned() throws Exception {
        int[][] grid = MarkerPicture.grid(0x1A2B3C4DL);
        // Three turns, at 90, 180 and 270 degrees, each applied to the grid already turned, and
        // the same code is expected every time.
        for (int degrees = 90; degrees < 360; degrees += 90) {
            grid = MarkerPicture.turn(grid);
            assertEquals(degrees + " degrees", 0x1A2B3C4DL, decode(grid));
        }
    }

    @Test
    public void aMarkerWithBrokenParityReadsAsNoCode() throws Exception {
        int[][] grid = MarkerPicture.grid(0x1A2B3C4DL);
        // Flips the low bit of an inner code cell, for example class 2 becomes 3. Its row and
        // column then no longer XOR to the parity that MarkerPicture wrote, and decode must answer
        // 0.
        grid[2][2] ^= 1;
        assertEquals(0L, decode(grid));
    }

    /** Reads code drawn in inks for the classes green, black, red and blue, as MarkerPicture orders them. */
    private static long decodeIn(long code, int[] inks, int background, double[] light) throws Exception {
        Color[] colors = new Color[inks.length];
        for (int i = 0; i < inks.length; i++) {
            colors[i] = new Color(inks[i]);
        }
        return decode(MarkerPicture.png(MarkerPicture.grid(code), colors, new Color(background), light));
    }

    @Test
    public void readsMarkersInOtherInksAndLight() throws Exception {
        // The light factors scale red, green and blue, so {1, 0.9, 0.3} cuts blue the most. For
        // example, white 0xFFFFFF is drawn as red 255, green 229 and blue 76.
        double[] yellowLight = {1, 0.9, 0.3};
        assertEquals("lime, pink and azure on a grey card", 0x55555555L,
                decodeIn(0x55555555L, new int[] {0x80FF00, 0x101010, 0xFF0080, 0x0080FF}, 0xC0C0C0,
                        new double[] {1, 1, 1}));
        assertEquals("sea green, orange and violet in yellow light", 0x55555555L,
                decodeIn(0x55555555L, new int[] {0x00C080, 0x202020, 0xFF4000, 0x4000C0}, 0xFFFFFF, yellowLight));
        assertEquals("dark inks in yellow light", 0x0F0F0F0FL,
                decodeIn(0x0F0F0F0FL, new int[] {0x008000, 0x000000, 0x800000, 0x000080}, 0xFFFFFF, yellowLight));
    }
}
