/*
 * Draws one of four full-screen views picked by a mode constant: the centred splash logo, the
 * wrapped help text, a fixed About layout, or a wrapped error or pause message. initMode runs once
 * from each constructor and sets the title and commands; its help, about and error branches read
 * font, so the constructors that take a listener set font first, while the splash constructor
 * leaves it unset. paint records the screen size and, for help and messages, the height of the
 * wrapped text in contentHeight. The key handlers then scroll in 20-pixel steps inside that
 * height. Commands are handled by the listener passed in, not here.
 */
package WelnoLor.UI;

import WelnoLor.CC;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.LineWrapper;

public final class IUI extends Canvas
{
    public static final int MODE_SPLASH = 0;
    public static final int MODE_HELP = 1;
    public static final int MODE_ABOUT = 2;
    public static final int MODE_ERROR = 3;

    /**
     * Used only for the splash screen, which has no commands or listener.
     */
    public IUI(int mode)
    {
        this.mode = mode;

        initMode();
    }

    public IUI(CC src, CommandListener dest, int mode)
    {
        setCommandListener(dest);

        this.mode = mode;

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        initMode();
    }

    public IUI(CC src, CommandListener dest, int mode, String msg)
    {
        this.mode = mode;
        message = msg;

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        setCommandListener(dest);

        initMode();
    }

    public final void showNotify()
    {
        repaint();
    }

    /**
     * Width and height are read on each paint so clampScroll and the layout follow the current
     * screen size.
     */
    public final void paint(Graphics g)
    {
        width = getWidth();
        height = getHeight();

        g.setColor(CC.bkgrnd);
        g.fillRect(0, 0, width, height);

        g.setColor(CC.wrds);

        if(mode==MODE_SPLASH)
            drawSplash(g);
        else if(mode==MODE_HELP)
            drawHelp(g);
        else if(mode==MODE_ABOUT)
            drawAbout(g);
        else if(mode==MODE_ERROR)
            drawMessage(g);
    }

    public final void keyPressed(int keyCode)
    {
        // Scrolling only happens when the content is taller than the screen; for help and messages
        // contentHeight is 0 until the first paint, so keys do nothing before then.
        if(contentHeight>height)
        {
            if(getGameAction(keyCode)==Canvas.UP)
                scrollY = scrollY-SCROLL_DELTA;
            else if(getGameAction(keyCode)==Canvas.DOWN)
                scrollY = scrollY+SCROLL_DELTA;

            clampScroll();
        }
    }

    public final void keyRepeated(int keyCode)
    {
        if(contentHeight>height)
        {
            if(getGameAction(keyCode)==Canvas.UP)
                scrollY = scrollY-SCROLL_DELTA;
            else if(getGameAction(keyCode)==Canvas.DOWN)
                scrollY = scrollY+SCROLL_DELTA;

            clampScroll();
        }
    }

    private void clampScroll()
    {
        // Keeps the view inside the content: with contentHeight 300, height 200 and scrollY 90,
        // one DOWN press gives 110, and 110+200>300 clamps it to 100; the screen is repainted in
        // every case.
        if(scrollY<0)
            scrollY = 0;
        else if(scrollY+height>contentHeight)
            scrollY = contentHeight-height;

        repaint();
    }

    private void initMode()
    {
        if(mode==MODE_SPLASH)
        {
            setTitle("Zapping!");
            setFullScreenMode(true);
        }
        else if(mode==MODE_HELP)
        {
            setTitle("Help");
            addCommand(backCommand);

            lineHeight = font.getHeight();
        }
        else if(mode==MODE_ABOUT)
        {
            underlinedFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
            smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

            lineHeight = font.getHeight();
            underlinedLineHeight = underlinedFont.getHeight();
            smallLineHeight = smallFont.getHeight();

            setTitle("About");
            addCommand(backCommand);

            // The About height is fixed here rather than measured while drawing, since drawAbout
            // does not record where it ended.
            contentHeight = 11*lineHeight+2*underlinedLineHeight+6*smallLineHeight;
        }
        else if(mode==MODE_ERROR)
        {
            // The message's last character chooses the variant; it must be non-empty, as charAt
            // would throw on an empty string.
            char state = message.charAt(message.length()-1);

            addCommand(byeCommand);

            lineHeight = font.getHeight();

            if(state=='a')
            {
                setTitle("Error");
                // This error variant returns before backCommand is added, so only Bye is offered.
                return;
            }
            else if(state=='b')
            {
                setTitle("Paused");

                backCommand = new Command("Continue", Command.BACK, 1);

                // The "b" tail, PID plus "001b", is 14 characters; dropping 11 leaves the leading
                // newline, space and newline, which trim removes, so the Paused screen shows only
                // the prompt.
                message = message.substring(0, message.length()-11).trim();
            }
            else if(state=='c')
            {
                setTitle("Error");

                backCommand = new Command("Back", Command.BACK, 1);
            }

            // A letter other than a, b or c still gets the default Back command.
            addCommand(backCommand);
        }
    }

    private void drawSplash(Graphics g)
    {
        try
        {
            // The logo is loaded on every paint; if it fails to load, the splash stays a blank
            // background.
            Image splashLogo = Image.createImage("/Res/w.gif");

            g.drawImage(splashLogo, (width-splashLogo.getWidth())/2, (height-splashLogo.getHeight())/2,
                        Graphics.TOP|Graphics.LEFT);
        }
        catch(IOException e) {}
    }

    private void drawHelp(Graphics g)
    {
        g.setFont(font);

        // Shifting the origin by the scroll offset moves the whole text up, so the wrapped lines
        // themselves are drawn at fixed positions.
        g.translate(-scrollX, -scrollY);

        // The text wraps to width minus 5, starting at x 4 and y 10; contentHeight is
        // drawWrapped's return value plus a 5-pixel margin, and clampScroll uses it.
        contentHeight = new LineWrapper(font, "Welcome to WelnoLor.\n \n< How to use >\n \nPoint your camera at a code and "+
                                        "\"Zap it!\" (Scroll key). Wait for the application to read the code and launch the web "+
                                        "browser.\n \nIf you know the code, you can also enter it manually.\n \nHave fun zapping!",
                                        width-5).drawWrapped(g, 4, 10, font)+5;
    }

    private void drawAbout(Graphics g)
    {
        g.setFont(font);

        textY = 5;

        g.translate(-scrollX, -scrollY);

        g.drawString("Application:", 5, textY, Graphics.TOP|Graphics.LEFT);

        textY += lineHeight;

        // Centred lines use (width - text width) / 2: a 100-pixel string on a 176-pixel screen
        // starts at x 38.
        textX = (getWidth()-font.stringWidth("WelnoLor (SE Java)"))/2;
        g.drawString("WelnoLor (SE Java)", textX, textY, Graphics.TOP|Graphics.LEFT);

        textY += 2*lineHeight;

        g.drawString("Version:", 5, textY, Graphics.TOP|Graphics.LEFT);

        textY += lineHeight;

        textX = (width-font.stringWidth("3.1.0"))/2;
        g.drawString("3.1.0", textX, textY, Graphics.TOP|Graphics.LEFT);

        textY += 2*lineHeight;

        g.drawString("Developer:", 5, textY, Graphics.TOP|Graphics.LEFT);

        textY += lineHeight;

        textX = (width-font.stringWidth("Example Mobile Corp"))/2;
        g.drawString("Example Mobile Corp", textX, textY, Graphics.TOP|Graphics.LEFT);

        textY += lineHeight;

        g.setFont(underlinedFont);

        textX = (width-underlinedFont.stringWidth("www.vendor.example"))/2;
        g.drawString("www.vendor.example", textX, textY, Graphics.TOP|Graphics.LEFT);

        // Moves down past the underlined line and leaves one blank line of the normal font before
        // the next heading.
        textY += lineHeight+underlinedLineHeight;

        g.setFont(font);

        g.drawString("Support:", 5, textY, Graphics.TOP|Graphics.LEFT);

        textY += lineHeight;

        g.setFont(underlinedFont);

        textX = (width-font.stringWidth("support@vendor.example"))/2;
        g.drawString("support@vendor.example", textX, textY, Graphics.TOP|Graphics.LEFT);

        textY += underlinedLineHeight+lineHeight;

        g.setFont(smallFont);

        textX = (width-smallFont.stringWidth("Copyright \u00A9 2007"))/2;
        g.drawString("Copyright \u00A9 2007", textX, textY, Graphics.TOP|Graphics.LEFT);

        textY += smallLineHeight;

        textX = (width-smallFont.stringWidth("Example Mobile Corp"))/2;
        g.drawString("Example Mobile Corp", textX, textY, Graphics.TOP|Graphics.LEFT);

        textY += smallLineHeight;

        textX = (width-smallFont.stringWidth("All Rights Reserved"))/2;
        g.drawString("All Rights Reserved", textX, textY, Graphics.TOP|Graphics.LEFT);

        textY += smallLineHeight;

        textX = (width-smallFont.stringWidth("Powered by"))/2;
        g.drawString("Powered by", textX, textY, Graphics.TOP|Graphics.LEFT);

        textY += smallLineHeight;

        textX = (width-smallFont.stringWidth("ColorCode Technology"))/2;
        g.drawString("ColorCode Technology", textX, textY, Graphics.TOP|Graphics.LEFT);
    }

    private void drawMessage(Graphics g)
    {
        g.setFont(font);

        g.translate(-scrollX, -scrollY);

        // Wrapped and measured the same way as the help text, so long messages can be scrolled
        // too.
        contentHeight = new LineWrapper(font, message, width-5).drawWrapped(g, 4, 10, font)+5;
    }

    /**
     * -1 matches none of the mode constants until a constructor sets it.
     */
    private int mode = -1;
    private int width;
    private int height;
    private int contentHeight;
    private int scrollX = 0;
    private int scrollY = 0;
    private int textX;
    private int textY;
    private int lineHeight;
    private int underlinedLineHeight;
    private int smallLineHeight;
    private Font font = null;
    private Font underlinedFont = null;
    private Font smallFont = null;
    /**
     * Per instance, because error modes swap in a Continue or Back command before adding it.
     */
    private Command backCommand = new Command("Back", Command.BACK, 1);
    /**
     * Static, so every IUI draws the text set by the most recently built error screen.
     */
    private static String message = "";

    private static final Command byeCommand = new Command("Bye", Command.EXIT, 1);

    /**
     * Pixels moved for each UP or DOWN press or repeat.
     */
    private static final int SCROLL_DELTA = 20;
}
