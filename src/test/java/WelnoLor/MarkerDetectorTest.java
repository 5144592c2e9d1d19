package WelnoLor;

import static org.junit.Assert.assertEquals;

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
        byte[] png = MarkerPicture.png(grid);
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
        for (int degrees = 90; degrees < 360; degrees += 90) {
            grid = MarkerPicture.turn(grid);
            assertEquals(degrees + " degrees", 0x1A2B3C4DL, decode(grid));
        }
    }

    @Test
    public void aMarkerWithBrokenParityReadsAsNoCode() throws Exception {
        int[][] grid = MarkerPicture.grid(0x1A2B3C4DL);
        grid[2][2] ^= 1;
        assertEquals(0L, decode(grid));
    }
}
