package WelnoLor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

import WelnoLor.UI.IUI;
import unnamed.CameraCanvas;

/**
 * Starts CC in the emulator as its headless host does, and drives it: the current screen, its
 * commands by label, and the URLs handed to the browser.
 */
final class Host {
    static final String URL_MESSAGE = "MIDlet requests that the device handle the following URL: ";
    static final List<String> urls = new CopyOnWriteArrayList<>();

    static {
        Message.addListener((level, title, text, throwable) -> {
            if (text != null && text.startsWith(URL_MESSAGE)) {
                urls.add(text.substring(URL_MESSAGE.length()));
            }
        });
    }

    private static int lookupPort;

    private Host() {
    }

    /** Starts the lookup service stand-in once, and points the JVM's HTTP proxy at it. */
    static synchronized void startLookup() throws Exception {
        if (lookupPort == 0) {
            lookupPort = new lookup.LookupServer(0, "stubs/lookup/codes.txt").start();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(lookupPort));
    }

    /** Starts a fresh CC, the camera looking at picture, and waits for its camera to start. */
    static CC start(String picture) {
        System.setProperty("camera.picture", picture);
        Object before = MIDletBridge.getCurrentMIDlet();
        urls.clear();
        Headless.main(new String[] {"--appclassloader", "system", "WelnoLor.CC"});
        await("CC started", () -> MIDletBridge.getCurrentMIDlet() instanceof CC
                && MIDletBridge.getCurrentMIDlet() != before);
        awaitCamera();
        return (CC) MIDletBridge.getCurrentMIDlet();
    }

    /** Waits for the camera screen, its player started and the worker that started it done. */
    static void awaitCamera() {
        await("camera screen with its player started", () -> current() instanceof CameraCanvas
                && player() != null && player().getState() == Player.STARTED
                && !((Thread) field(current(), "worker")).isAlive());
        settle();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static Player player() {
        return current() instanceof CameraCanvas ? (Player) field(current(), "player") : null;
    }

    private static Object field(Object owner, String name) {
        try {
            Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The text that IUI shows on its error and Paused screens. */
    static String message() {
        return (String) field(IUI.class, "message");
    }

    static Vector<?> commands(Displayable screen) throws Exception {
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        return (Vector<?>) getCommands.invoke(screen);
    }

    /** The labels of a screen's commands, in the order they were added, each followed by a comma. */
    static String labels(Displayable screen) throws Exception {
        StringBuilder labels = new StringBuilder();
        for (Object command : commands(screen)) {
            labels.append(((Command) command).getLabel()).append(',');
        }
        return labels.toString();
    }

    static void command(String label) throws Exception {
        Displayable screen = current();
        for (Object command : commands(screen)) {
            if (((Command) command).getLabel().equals(label)) {
                display().commandAction((Command) command, screen);
                return;
            }
        }
        throw new AssertionError("No command " + label + " on " + screen.getTitle());
    }

    /** Runs work on the display's event thread after everything already queued there. */
    static void onEventThread(Runnable work) {
        CountDownLatch handled = new CountDownLatch(1);
        display().getDisplay().callSerially(() -> {
            work.run();
            handled.countDown();
        });
        try {
            handled.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void settle() {
        onEventThread(() -> { });
    }

    /** Presses the key of a game action on the current screen. */
    static void key(int gameAction) {
        display().keyPressed(((Canvas) current()).getKeyCode(gameAction));
        settle();
    }

    /** The pixels of the current screen, painted as the display paints it, on its event thread. */
    static int[] render() {
        Displayable screen = current();
        Image image = Image.createImage(screen.getWidth(), screen.getHeight());
        onEventThread(() -> display().paint(image.getGraphics()));
        int[] pixels = new int[screen.getWidth() * screen.getHeight()];
        image.getRGB(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        return pixels;
    }

    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
