/*
 * Runs the game's full-screen canvas. run() loops until stop() is called, requesting a repaint
 * about every 70 ms and setting the backlight. paint() first steps through a loading sequence and
 * then drives GameScreen once per frame. Key callbacks only record codes in fields. paint hands
 * the latest press to the scene and clears it, so a press reaches the scene in one frame only.
 * drawPage is a separate paging view over textPages that reads its keys from the scene.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends FullCanvas
        implements Runnable
{
    /**
     * Face 0 and style 0 are Font.FACE_SYSTEM and Font.STYLE_PLAIN.
     */
    public final static Font smallFont = Font.getFont(0,
            0,Font.SIZE_SMALL);
    private GameScreen scene;
    /**
     * Loading step shown by paint, in the order 0, 10, 1, 20, 2 and then -100; any negative value
     * means normal play.
     */
    private int phase    = 0;
    /**
     * Holds the second splash frame after phase 0; phases 1 and 2 draw it, and phase 2 drops it.
     */
    private Image sceneImage;
    public TextPages textPages;
    public int pageIndex;
    public int pageCount;
    public int textEnd;

    // 268435455 marks "no key"
    private int lastKey;
    /**
     * pressedKey keeps the held key until a frame in play sees a release; pressCount counts frames
     * painted in play since the last press.
     */
    public int pressedKey,releasedKey,pressCount;
    private boolean stopRequested;
  
    private int lightLevel;
    /**
     * 0 keeps the backlight at 100, 1 flashes it by toggling between 0 and 100 on each pass, and
     * other values leave it alone.
     */
    public int lightMode = 0;
    public MainCanvas()
    {
        scene = new GameScreen(this);
        lastKey    = 268435455;
        pressedKey    = 268435455;
        releasedKey     = 268435455;
        pressCount     = 0;
        stopRequested   = false;
    }
    
    public final void keyPressed(int keyCode)
    {
        // Each press overwrites lastKey, so only the last of several presses between frames
        // reaches the scene.
        lastKey = keyCode;
        pressedKey   = keyCode;
        pressCount     = 0;
    }

    public final void keyReleased(int keyCode)
    {
        releasedKey = keyCode;
    }
    
    public final void stop()
    {
        stopRequested = true;
    }

    public final void run()
    {
        // An exception leaves the loop the same way stop() does, and either way the MIDlet in
        // Gamelet.current is then told it is destroyed.
        try{
            while (!stopRequested)
            {
                switch(lightMode){
                    case 0:
                    lightLevel = 100;
                    DeviceControl.setLights(0,lightLevel);
                    break;
                    case 1:
                    lightLevel = 100 - lightLevel;
                    DeviceControl.setLights(0,lightLevel);
                    
                    default:
                }
                // repaint only queues a request, and the loop then yields until 70 ms have passed,
                // giving about 14 frames a second.
                final long tn = System.currentTimeMillis() + 70;
                repaint();
                while (tn > System.currentTimeMillis())
                {
                    Thread.yield();
                }
            }
        }
        catch (Exception e){}

        ((MIDlet)Gamelet.current).notifyDestroyed();
    }

    public final void paint(Graphics g)
    {
        g.setClip( 0, 0, 128, 128);
        if (phase < 0)
        {
            scene.updateScreen();
            // The scene updates before it receives the key and then paints with it; clearing
            // lastKey keeps the same press from being handed over twice.
            scene.keyCode = lastKey;
            lastKey    = 268435455;
            scene.paintScreen(g);
            pressCount++;
            // A release clears both codes after the paint, so pressedKey stays set for every frame
            // the key is held, including the one where the release is seen.
            if (releasedKey != 268435455)
            {
                releasedKey = 268435455;
                pressedKey    = 268435455;
            }
            System.gc();
            return;
        }
        // Each loading step runs in its own paint call, so the screen is repainted between the
        // heavy steps.
        switch(phase)
        {
        case 0:
            // Resource 'l' with no chunk and no cache, so readImage streams frames in order: frame
            // 0 is drawn in two pieces, then frame 1 is kept in sceneImage.
            SpriteBank splash = new SpriteBank('l',0,
                                           0);
            sceneImage = splash.readImage();
            scene.fillBackground(g,0xFFFFFF);
            splash.loadFrame(0);
            GameScreen.drawClippedImage(g, sceneImage, 24,
                                       8, 0, 0, 79, 52);
            GameScreen.drawClippedImage(g, sceneImage, 6,
                                       68, 79, 0, 47, 52);
            sceneImage = null;
            sceneImage = splash.readImage();
            splash.release();
            phase = 10;
            break;

        case 10:
            scene.frame = 5;
            scene.initGame();
            phase = 1;
            break;

        case 1:
            g.setColor(0xFFFFFF);
            g.fillRect(60, 73, 68, 55);
            // The image starts frame*14 pixels right of 60. Frame 5 puts it at 130, outside the
            // clip, and each later paint moves it 14 left until frame 0 places it at 60, six
            // paints in all.
            g.drawImage(sceneImage, 60 + scene.frame * 14,
                        73, Graphics.TOP | Graphics.LEFT);
            scene.frame--;
            if (scene.frame < 0)
                phase = 20;
            break;

        case 20:
            scene.loadBattleAssets();
            phase = 2;
            break;

        case 2:
            g.setColor(0xFFFFFF);
            g.fillRect(60, 73, 68, 55);
            g.drawImage(sceneImage, 60, 73,Graphics.TOP | Graphics.LEFT);
            // Play starts on the paint where slideX reaches 10.
            scene.slideX++;
            if (scene.slideX == 10)
            {
                sceneImage = null;
                System.gc();
                scene.nextScreen = 0;
                // Keys pressed during loading are dropped, so play does not start with a stale
                // press.
                lastKey  = 268435455;
                phase    = -100;
            }
            break;
        }
    }
    
    public static void drawTitle(Graphics g, String str, int color)
    {
        g.setColor(color);
        // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, placing the text at the bottom left;
        // drawFooter's 40 is BOTTOM | RIGHT at the bottom right.
        g.drawString(str, 6, 125, 36);
    }

    public static void drawFooter(Graphics g, String str, int color)
    {
        g.setColor(color);
        g.drawString(str, 122, 125, 40);
    }

    public final void drawPage(Graphics g)
    {
        // -3 and -4 are FullCanvas's left and right arrow codes, handled like the 4 and 6 keys; -7
        // returns to the screen stored in previousScreen.
        switch (scene.keyCode)
        {
        case -3:
        case '4':
            pageIndex = GameScreen.wrapDecrement(pageIndex, pageCount, false);
            break;

        case -4:
        case '6':
            pageIndex = GameScreen.wrapIncrement(pageIndex, pageCount, false);
            break;
        case -7:
            scene.nextScreen = scene.previousScreen;
            break;
        }
        g.setColor(16764006);
        g.fillRect(0, 0, 128, 128);
        g.setColor(11167283);
        g.drawRect(1, 1, 125, 125);
        g.setColor(0);
        // Each arrow is drawn only when a page exists on that side.
        if (pageIndex > 0)
        {
            g.drawLine(6, 64, 6, 58);
            g.drawLine(5, 64, 2, 61);
            g.drawLine(2, 61, 5, 58);
        }
        if (pageIndex < pageCount - 1)
        {
            g.drawLine(121, 64, 121, 58);
            g.drawLine(122, 64, 125, 61);
            g.drawLine(125, 61, 122, 58);
        }
        int y = 7;
        // Eight segments per page, 13 pixels apart, stopping at textEnd: page index 2 shows
        // segments 16 to 23, from y 7 down to y 98.
        int segment = pageIndex * 8;
        for (int row = 0;
             row < 8 && segment < textEnd; row++, segment++)
        {
            g.drawString(textPages.getSegment(segment), 10, y,20);
            y += 13;
        }
        // Anchor 33 centres the counter at the bottom, as "- 3/5 -" for the third of five pages.
        g.drawString("- " + (pageIndex + 1) + "/" + pageCount + " -", 64, 125, 33);
        drawFooter(g, "\u8fd4\u56de", 0);
    }
}
