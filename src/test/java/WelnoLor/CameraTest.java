/*
 * Drives the program in the emulator through Host and checks the camera screen. It checks the
 * commands the screen offers once started. It checks that Zap it! on the sample marker picture
 * hands that marker's URL to the browser and then shows the Paused screen. It checks that an
 * all-white picture gives the recognition error and that Back returns to a started camera. The
 * lookup service is started once for the class, and the JVM's HTTP proxy is pointed at it.
 */
package WelnoLor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.CameraCanvas;

public class CameraTest {
    @BeforeClass
    public static void startLookup() throws Exception {
        Host.startLookup();
    }

    @Test
    public void startShowsTheCameraScreenWithItsCommands() throws Exception {
        Host.start("stubs/sample-marker.png");
        assertTrue(Host.current() instanceof CameraCanvas);
        assertEquals(Player.STARTED, Host.player().getState());
        // Labels come in the order the commands were added, each followed by a comma, so this
        // fixes their order as well as their names.
        assertEquals("Bye,Zap it!,Enter Code,Help,About,", Host.labels(Host.current()));
    }

    @Test
    public void zapHandsTheMarkersUrlToTheBrowser() throws Exception {
        Host.start("stubs/sample-marker.png");
        Host.command("Zap it!");
        Host.await("URL handed to the browser", () -> !Host.urls.isEmpty());
        assertEquals("http://www.vendor.example/zapped/sample-marker", Host.urls.get(0));
        Host.await("Paused screen", () -> "Paused".equals(Host.current().getTitle()));
        assertTrue(Host.message().startsWith("Application is paused."));
    }

    @Test
    public void zapOnAPictureWithoutAMarkerGivesTheRecognitionError() throws Exception {
        File white = File.createTempFile("white", ".png");
        white.deleteOnExit();
        // A 320x240 picture with every pixel set to white (0xFFFFFF), so it holds no marker cells
        // at all.
        BufferedImage picture = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[320 * 240];
        Arrays.fill(pixels, 0xFFFFFF);
        picture.setRGB(0, 0, 320, 240, pixels, 0, 320);
        ImageIO.write(picture, "png", white);

        Host.start(white.getPath());
        Host.command("Zap it!");
        Host.await("error screen", () -> "Error".equals(Host.current().getTitle()));
        assertTrue(Host.message().endsWith("ERR 003009c"));
        Host.command("Back");
        // Back must lead to a camera screen whose player is started again, and no URL may have
        // been handed to the browser along the way.
        Host.awaitCamera();
        assertTrue(Host.urls.isEmpty());
    }
}
