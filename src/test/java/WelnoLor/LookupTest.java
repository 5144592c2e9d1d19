/*
 * Exercises the Enter Code path from end to end. The form's text goes to the lookup service over
 * the JVM's HTTP proxy. The answer either hands a URL to the browser, followed by the Paused
 * screen, or shows an error screen whose message ends in a code. Most cases use the service that
 * Host.startLookup starts. Two tests point the proxy port elsewhere: one at a port nothing listens
 * on, one at a socket the test answers by hand. Both put the old port back in a finally block, so
 * later tests still reach the service.
 */
package WelnoLor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.CodeEntryForm;

public class LookupTest {
    @BeforeClass
    public static void startLookup() throws Exception {
        Host.startLookup();
    }

    /** Starts the program, types text into the Enter Code form and presses Go. */
    private static CodeEntryForm enterCode(String text) throws Exception {
        Host.start("stubs/sample-marker.png");
        return typeCode(text);
    }

    /** From the camera screen, types text into the Enter Code form and presses Go. */
    private static CodeEntryForm typeCode(String text) throws Exception {
        // typeCode needs the camera screen to be current, since Enter Code is one of its commands.
        // enterCode calls Host.start first, while the two-lookup test reuses the camera reached
        // after Continue.
        Host.command("Enter Code");
        Host.await("code form", () -> Host.current() instanceof CodeEntryForm);
        // Item 0 of the form is taken to be its text field; the text is set on it directly rather
        // than typed key by key.
        CodeEntryForm form = (CodeEntryForm) Host.current();
        ((TextField) form.get(0)).setString(text);
        Host.command("Go");
        return form;
    }

    private static void awaitError(String code) throws Exception {
        Host.await("error screen", () -> "Error".equals(Host.current().getTitle()));
        assertTrue(Host.message(), Host.message().endsWith(code));
    }

    @Test
    public void aListedCodeHandsItsUrlToTheBrowser() throws Exception {
        enterCode("1A2B");
        Host.await("URL handed to the browser", () -> !Host.urls.isEmpty());
        assertEquals("http://www.vendor.example/zapped/1a2b", Host.urls.get(0));
    }

    /** Waits for the count-th URL and the Paused screen, then continues to the camera. */
    private static void awaitUrlThenContinue(int count) throws Exception {
        // Uses >= because urls keeps every URL handed over since the last Host.start, so the
        // second lookup waits for a second entry rather than a fresh list.
        Host.await("URL handed to the browser", () -> Host.urls.size() >= count);
        Host.await("Paused screen", () -> "Paused".equals(Host.current().getTitle()));
        Host.command("Continue");
        Host.awaitCamera();
    }

    @Test
    public void twoLookupsInARowEachHandTheirUrlOnceAndTheProgramStillAnswers() throws Exception {
        enterCode("1A2B");
        awaitUrlThenContinue(1);
        // There is no new start here, so urls is not cleared. The exact list below checks that
        // each lookup handed its URL once, in order.
        typeCode("22000001");
        awaitUrlThenContinue(2);
        assertEquals(Arrays.asList("http://www.vendor.example/zapped/1a2b",
                "http://www.vendor.example/zapped/jp/22000001"), Host.urls);
    }

    @Test
    public void aCodeInThe22RangeIsAskedOfTheJpHostAndTheNextOfTheSgHost() throws Exception {
        enterCode("22000001");
        Host.await("URL handed to the browser", () -> !Host.urls.isEmpty());
        assertEquals("http://www.vendor.example/zapped/jp/22000001", Host.urls.get(0));
        // enterCode starts a fresh program, and Host.start clears urls, so get(0) below is this
        // second lookup's URL and not the first one's.
        enterCode("23000000");
        Host.await("URL handed to the browser", () -> !Host.urls.isEmpty());
        assertEquals("http://www.vendor.example/zapped/23000000", Host.urls.get(0));
    }

    @Test
    public void aCharacterOutsideHexGivesInvalidCodeWithBack() throws Exception {
        enterCode("xyz");
        awaitError("004c");
        assertTrue(Host.message().startsWith("Invalid code entered."));
        Host.command("Back");
        Host.awaitCamera();
    }

    @Test
    public void aBlankFieldDoesNothing() throws Exception {
        // Two spaces count as blank: the form must stay current and nothing may be looked up. The
        // half-second sleep gives a lookup, if one wrongly started, time to show.
        Displayable form = enterCode("  ");
        Thread.sleep(500);
        assertSame(form, Host.current());
        assertTrue(Host.urls.isEmpty());
    }

    @Test
    public void aCodeNotListedGivesTheHttpStatusError() throws Exception {
        enterCode("ABCDEF");
        awaitError("ERR 003007c");
    }

    @Test
    public void noServiceListeningGivesTheIoError() throws Exception {
        String port = System.getProperty("http.proxyPort");
        // Binding port 0 takes a free port, and closing the socket at once leaves that port with
        // nothing listening, so the program's connection fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            enterCode("1A2B");
            awaitError("ERR 003008c");
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void aLookupThatEndsWhileThePhoneIsPausedHandsItsUrlAndShowsPaused() throws Exception {
        String port = System.getProperty("http.proxyPort");
        // The test plays the service itself on the loopback address, so it decides when the answer
        // arrives.
        try (ServerSocket service = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            service.setSoTimeout(10000);
            System.setProperty("http.proxyPort", String.valueOf(service.getLocalPort()));
            enterCode("1A2B");
            try (Socket lookup = service.accept()) {
                BufferedReader request = new BufferedReader(
                        new InputStreamReader(lookup.getInputStream(), StandardCharsets.US_ASCII));
                // Reads request lines up to the blank line that ends the headers, so the whole
                // request has been sent before the program is paused.
                while (!request.readLine().isEmpty()) {
                }
                // Pauses the program while its lookup waits for the answer. The answer carries
                // Content-Length and Connection: close, so the client reads exactly the URL and
                // then sees the end.
                MIDletBridge.getMIDletAccess().pauseApp();
                String url = "http://www.vendor.example/zapped/later";
                lookup.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + url.length()
                        + "\r\nConnection: close\r\n\r\n" + url).getBytes(StandardCharsets.US_ASCII));
            }
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        // The URL still reaches the browser after the pause, and the Paused screen with Continue
        // then leads back to a started camera.
        awaitUrlThenContinue(1);
        assertEquals("http://www.vendor.example/zapped/later", Host.urls.get(0));
    }
}
