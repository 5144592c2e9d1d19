/*
 * Runs the camera code-reader app: the camera canvas shows a live preview, "Zap it!" takes a
 * snapshot on a background thread, an ImageDecoder turns it into a numeric code, and a CodeFetcher
 * resolves that code into a URL that platformRequest opens. The workers report back through
 * hThrds, which moves control from decoding to lookup to launching. The screens are IUI canvases;
 * error and pause screens come from hErr, whose message must end in a letter that IUI reads to
 * choose the title and commands. The camera canvas is dropped by endCC on pause and rebuilt by
 * resumeMain, so every path back to it checks for null first.
 */
package WelnoLor;

import WelnoLor.UI.IUI;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.CameraCanvas;
import unnamed.CodeEntryForm;
import unnamed.CodeFetcher;
import unnamed.ImageDecoder;

public final class CC extends MIDlet implements CommandListener
{
    /**
     * Null before the first start and after endCC; resumeMain creates a new canvas whenever it
     * finds null.
     */
    private CameraCanvas mainScreen = null;
    private ImageDecoder decodeTask = null;
    private CodeFetcher lookupTask  = null;
    private CodeEntryForm codeEntry = null;
    /**
     * Raw image from the last snapshot; hErr clears it so the bytes can be collected.
     */
    private byte[] snapshot = null;
    /**
     * Tells the first startApp apart from a resume after pauseApp.
     */
    private boolean started = false;

    public Display disp = null;
    /**
     * One shared splash canvas with no command listener, shown while decoding and looking up;
     * resolveCode compares against it by identity.
     */
    public static final IUI splash = new IUI(IUI.MODE_SPLASH);


    /**
     * Background and text colours that IUI.paint uses for every screen.
     */
    public static final int bkgrnd = 0x0000000;
    public static final int wrds = 0xFA00;


    /**
     * Goes before a code suffix on each hErr message; IUI.initMode reads the suffix's last letter
     * ('a' error with Bye only, 'b' paused with Continue, 'c' error with Back).
     */
    public static final String PID="\n \nERR 002";


    public CC()
    {
        disp = Display.getDisplay(this);
    }

    public final void startApp()
    {
        // On the first start the camera screen is built; on a later start the camera was already
        // released by pauseApp, so the Paused screen asks the user to continue.
        if(!started)
        {
            resumeMain();

            started=true;
            return;
        }

        hErr("Application is paused.\n \nContinue?"+PID+"001b");
    }

    public final void pauseApp()
    {
        // Releases the camera player while paused; the canvas is rebuilt on Continue.
        endCC();
    }

    public final void destroyApp(boolean unconditional)
    {
    }

    public final void commandAction(Command c, Displayable s)
    {
        // Commands are matched by label text, so a renamed command label has to be changed here as
        // well.
        if(c.getLabel().equals("Bye"))
        {
            if(mainScreen!=null)
                endCC();

            quit();
        }
        else if(c.getLabel().equals("Zap it!"))
        {

            hSnpsht();
        }
        else if(c.getLabel().equals("Enter Code"))
            disp.setCurrent(codeEntry = new CodeEntryForm(this, this));
        else if(c.getLabel().equals("Help"))
            disp.setCurrent(new IUI(this, this, IUI.MODE_HELP));
        else if(c.getLabel().equals("About"))
            disp.setCurrent(new IUI(this, this, IUI.MODE_ABOUT));
        else if(c.getLabel().equals("Back"))
            shwCC();
        else if(c.getLabel().equals("Continue"))
            resumeMain();
        else if(c.getLabel().equals("Go"))
        {
            // parseCode is treated as -1 for bad input and 0 for nothing to look up; any other
            // value starts a lookup.
            if(codeEntry.parseCode()==-1)
                hErr("Invalid code entered.\n \nPlease try again."+PID+"004c");
            else if(codeEntry.parseCode()!=0)
                resolveCode(codeEntry.parseCode());
        }
    }

    public final void hErr(String msg)
    {
        // Stops both workers before any error screen is shown, so a late hThrds callback has no
        // task to read.
        stopDecode();
        stopLookup();
        snapshot = null;


        System.gc();


        disp.setCurrent(new IUI(this, this, IUI.MODE_ERROR, msg));
    }

    public final void hSnpsht()
    {
        // Taking the snapshot runs off the event thread so commandAction returns at once; decoding
        // starts only when a snapshot came back.
        new Thread()
        {

            public final void run()
            {
                // Read once: Bye or a pause can clear mainScreen while this thread runs.
                CameraCanvas screen = mainScreen;

                if(screen!=null)
                {

                    snapshot = screen.takeSnapshot();


                    if(snapshot!=null)
                        startDecode();
                }
            }
        }.start();
    }

    public final void hThrds(Command c)
    {
        // Called by the workers when they finish; the command object tells which one: a decoded
        // code goes on to lookup, and a fetched response is launched as a URL.
        if(c.equals(ImageDecoder.processedCommand))
            resolveCode(decodeTask.result);
        else if(c.equals(CodeFetcher.connectedCommand))
            launchUrl(lookupTask.getResponse());
    }

    private void quit()
    {
        // Runs the app's own cleanup before telling the platform the MIDlet has ended.
        destroyApp(true);

        notifyDestroyed();
    }

    private void launchUrl(String url)
    {
        stopLookup();
        shwCC();

        // The Paused screen is put up before the request, so when the device comes back from the
        // browser the user sees Continue rather than a dead canvas.
        hErr("Application is paused.\n \nContinue?"+PID+"001b");

        try
        {
            platformRequest(url);
            // After a successful request the camera is released as if the app were paused; the
            // same happens when the request is refused.
            pauseApp();
        }
        catch(SecurityException e)
        {
            pauseApp();
        }
        catch(ConnectionNotFoundException e)
        {
            hErr("Sorry the content is not supported."+PID+"003c");
        }
        catch(Exception e)
        {
            hErr("Unexpected error encountered.\n \nPlease restart the application."+PID+"002a");
        }
    }

    private void resumeMain()
    {
        // A null canvas means endCC ran, so a new one is built before it is shown.
        if(mainScreen==null)
            mainScreen = new CameraCanvas(this, this);

        disp.setCurrent(mainScreen);
        mainScreen.startWorker();
    }

    /**
     * After endCC() there is no canvas to show, so the Paused screen comes up instead; its
     * Continue runs resumeMain(), which builds a fresh one.
     */
    public final void shwCC()
    {
        if(mainScreen==null)
        {
            hErr("Application is paused.\n \nContinue?"+PID+"001b");
            return;
        }

        disp.setCurrent(mainScreen);
        // ready has to be set again because endCC clears it, and showNotify is called directly to
        // restart the preview on the canvas that is already there.
        mainScreen.ready = true;
        mainScreen.showNotify();
    }

    public final void endCC()
    {
        if(mainScreen!=null)
        {
            // The player is released before the reference is dropped; ready is cleared so the old
            // canvas stops using it.
            mainScreen.releasePlayer();
            mainScreen.ready = false;
        }

        mainScreen = null;
    }

    private void stopDecode()
    {
        // Waits on the decoder through awaitWorker, then drops it so a later hThrds cannot see a
        // stale result.
        if(decodeTask!=null)
            decodeTask.awaitWorker();

        decodeTask = null;
    }

    private void stopLookup()
    {
        if(lookupTask!=null)
            lookupTask.cancel();

        lookupTask = null;
    }

    private void startDecode()
    {
        disp.setCurrent(splash);
        decodeTask = new ImageDecoder(this, snapshot);
        decodeTask.startWorker();
    }

    private void resolveCode(long code)
    {
        // Calls from the decoder arrive with the splash already shown, while calls from the Go
        // command come from the entry form and need the switch.
        if(disp.getCurrent()!=splash)
            disp.setCurrent(splash);

        // The lookup result comes back through hThrds with connectedCommand.
        lookupTask = new CodeFetcher(this, code);
        lookupTask.start();
    }
}
