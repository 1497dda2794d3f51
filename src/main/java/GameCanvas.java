/*
 * Runs the game's frame loop and its intro. run() repaints on its own thread about every 70 ms
 * until stop() is called, then ends the MIDlet through Gamelet.current. paint() first steps
 * through the intro states, loading images and resources through GameMenu, and then hands every
 * later frame to GameMenu. The key callbacks record pressed, held and released codes, which
 * paint() passes to the menu and then clears. paintScrollList draws a paged text list from
 * helpText, using the menu's key for that frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
        extends Canvas
        implements Runnable {
    /**
     * Intro step that paint() branches on. It becomes negative once the menu has taken over.
     */
    private int state;
    private GameMenu gameMenu;
    public TextPages helpText;
    /**
     * Set by keyPressed and consumed by the next menu frame, which resets it to the no-key marker.
     */
    private int pressedKey;
    public int heldKey;
    public int releasedKey;
    /**
     * Counts menu frames since the last key press. keyPressed resets it to zero.
     */
    public int idleFrames;
    private boolean stopped;
    private long frameStart;
    private Image background;
    public final static Font font;

    /**
     * Paging state for paintScrollList. Each page holds 9 lines, and lineCount bounds the last
     * page.
     */
    public int pageIndex;
    public int pageCount;
    public int lineCount;

    static {
        font = Font.getFont ( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
    }

    public GameCanvas() {
        state = 0;
        setFullScreenMode (true);
        gameMenu = new GameMenu(this);
        // 0x0FFFFFFF marks "no key"
        pressedKey = 0x0FFFFFFF;
        heldKey = 0x0FFFFFFF;
        releasedKey = 0x0FFFFFFF;
        idleFrames = 0;
        stopped = false;
    }

    public final void stop() {
        stopped = true;
    }

    /**
     * Each pass paints synchronously through serviceRepaints, then yields until 70 ms after the
     * frame began. Frames are therefore at least 70 ms apart, and a slow paint just delays the
     * next one. Any exception ends the loop just as stop() does, and the MIDlet is then destroyed.
     */
    public final void run() {
        try {
            while (! stopped)
            {
                frameStart = System.currentTimeMillis();
                long targetTime = frameStart + 70;
                repaint();
                serviceRepaints();
                while (targetTime > System.currentTimeMillis())
                    Thread.yield();
            }
        } catch (Exception e)
        {
        }
        Gamelet.current.notifyDestroyed();
    }

    public final void paint(Graphics g) {
        // A negative state means the intro is over and the menu drives every frame. A press
        // reaches pressedKey for one frame only. A release clears the held key after that frame is
        // painted.
        if (state < 0) {
            gameMenu.changeState();
            gameMenu.pressedKey = pressedKey;
            pressedKey = 0x0FFFFFFF;
            gameMenu.paint(g);
            ++ idleFrames;
            if (releasedKey != 0x0FFFFFFF)
            {
                releasedKey = 0x0FFFFFFF;
                heldKey = 0x0FFFFFFF;
            }
            System.gc();
            return;
        }
        // The intro runs one step per frame: splash (0), load resources (10), slide in (1), load the
        // map banks (20), hold (2). After that, state -100 hands control to the menu.
        switch (state)
        {
            // Paints the screen white, draws two clipped regions of the first image, then keeps a
            // second image for the slide.
            case 0: // draw the splash images
                {
                SpriteBank la = new SpriteBank('l', 0, 0);
                background = la.readImage();

                gameMenu.fillScreen(g, 0xffffff);
                la.loadFrame(0);
                GameMenu.drawClippedImage(g, background, 30, 21, 0, 0, 116, 77);
                GameMenu.drawClippedImage(g, background, 5, 119, 116, 0, 61, 77);
                background = null;
                // This image, fetched again after loadFrame(0), is the one slid in during state 1
                // and held in state 2.
                background = la.readImage();
                la.release();

                state = 10;
                }
                break;
            // Loading happens in a frame after the one that painted the splash, so the splash
            // stays on screen while resources load. animFrame 5 sets where the slide starts.
            case 10:
                gameMenu.animFrame = 5;
                gameMenu.loadResources();
                state = 1;
                break;
            case 1: // slide the image in
                {
                g.setColor(0xffffff);
                g.fillRect(75, 117, 101, 87);
                // The x offset is animFrame*16, so the image moves from 80 pixels right of x=75 to
                // 0 in six frames (animFrame 5 down to 0). The fill first erases the previous
                // position.
                g.drawImage(background, 75 + gameMenu.animFrame * 16, 117, 20);
                }
                -- gameMenu.animFrame;
                if (gameMenu.animFrame < 0) state = 20;
                break;
            case 20:
                gameMenu.loadMapBanks();
                state = 2;
                break;
            case 2:
                g.setColor(0xffffff);
                g.fillRect(75, 117, 101, 87);

                g.drawImage(background, 75, 117, 20);
                ++ gameMenu.subMode;

                // The hold ends on the frame where subMode reaches 10. Clearing pressedKey keeps
                // any key pressed during the intro from reaching the menu's first frame.
                if (gameMenu.subMode == 10)
                {
                    background = null;
                    System.gc();
                    gameMenu.pendingState = 0;
                    pressedKey = 0x0FFFFFFF;
                    state = - 100;
                }
                break;
        }
    }

    /**
     * Handles the menu's key before drawing, so a page change shows in the same frame. Codes 2/52
     * and 5/54 step the page with GameMenu's wrap helpers, and 21 sets pendingState back to
     * previousState.
     */
    public final void paintScrollList(Graphics g) {
        switch (gameMenu.pressedKey) {
            case 2: // previous page
            case 52:
                pageIndex = GameMenu.wrapDecrement(pageIndex,
                        pageCount, false);
                break;

            case 5: // next page
            case 54:
                pageIndex = GameMenu.wrapIncrement(pageIndex, pageCount,
                        false);
                break;

            case 21:
                gameMenu.pendingState = gameMenu.previousState;
                break;

            default:
                break;
        }

        g.setColor(0xffcc66);
        g.fillRect(0, 0, 176, 204);
        g.setColor(0xaa6633);
        g.drawRect(1, 1, 173, 201);
        g.setColor(0x000000);
        // The left and right arrowheads appear only when an earlier or a later page exists.
        if (pageIndex > 0) {
            g.drawLine(6, 102, 6, 96);
            g.drawLine(5, 102, 2, 99);
            g.drawLine(2, 99, 5, 96);
        }
        if (pageIndex < pageCount - 1) {
            g.drawLine(169, 102, 169, 96);
            g.drawLine(170, 102, 173, 99);
            g.drawLine(173, 99, 170, 96);
        }

        int y = 7;
        int lineIndex = 9 * pageIndex;
        for (int row = 0; row < 9 && lineIndex < lineCount; ++ row, ++ lineIndex, y += 19)
        {
            g.drawString(helpText.getSegment(lineIndex), 10, y, Graphics.TOP | Graphics.LEFT);
        }
        // The footer shows a 1-based position: pageIndex 0 of 3 pages gives "- 1/3 -".
        g.drawString(new StringBuffer().append ( "- " ).append(
                pageIndex + 1).append("/").append(pageCount).append(" -")
                .toString(), 88, 201, Graphics.BOTTOM | Graphics.HCENTER);
        drawButton(g, "返回", 0x000000);
    }

    /**
     * Draws a softkey label at the bottom-left of the 176x204 screen. drawRightButton draws the
     * same way at the bottom-right.
     */
    public static void drawButton(Graphics g, String label, int color) {
        g.setColor(color);
        g.drawString(label, 2, 202, Graphics.BOTTOM | Graphics.LEFT);
    }

    public static void drawRightButton(Graphics g, String label, int color) {
        g.setColor(color);
        g.drawString(label, 173, 202, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Math.abs folds negative key codes to positive, so the menu compares against positive codes
     * such as 2, 5, 21, 52 and 54. heldKey stays set until the frame after the release.
     */
    public final void keyPressed(int keyCode) {
        pressedKey = Math.abs(keyCode);
        heldKey = pressedKey;
        idleFrames = 0;
    }

    /**
     * Only records the release. paint() acts on it after the next menu frame.
     */
    public final void keyReleased(int keyCode) {
        releasedKey = Math.abs(keyCode);
    }
}
