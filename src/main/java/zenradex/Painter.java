/*
 * Static drawing helpers shared by the game. init records the screen size and, when asked, makes
 * an off-screen image whose Graphics then takes all drawing. setTarget must be given a Graphics
 * before anything is drawn, because without an own buffer g is that Graphics and is otherwise
 * null. flush copies the off-screen image onto the target once drawing is done. Rectangle corners
 * are normalised with min and abs, so either corner may come first.
 */
package zenradex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing onto the canvas. Rectangles take two opposite corners. Where the canvas is not
 * double-buffered, drawing goes to an off-screen image that flush() puts on the screen.
 */
public class Painter {

    /**
     * Anchor for every image and string: x and y give the top-left corner.
     */
    static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    public static int width;
    public static int height;
    /**
     * Stays null unless init asked for an own buffer; whether it is null decides both where
     * setTarget sends g and whether flush copies anything.
     */
    static Image buffer = null;
    static Graphics g;
    static Graphics target;

    public static void init(int w, int h, boolean ownBuffer) {
        width = w;
        height = h;
        if (ownBuffer) {
            buffer = Image.createImage(w, h);
            g = buffer.getGraphics();
        }
    }

    /**
     * With an own buffer, g keeps pointing at the buffer's Graphics and only target changes.
     */
    public static void setTarget(Graphics gr) {
        target = gr;
        if (buffer == null) {
            g = gr;
        }
    }

    public static void flush() {
        if (buffer != null) {
            target.drawImage(buffer, 0, 0, TOP_LEFT);
        }
    }

    public static void noop() {
    }

    /**
     * Packs 0 to 255 components into 0xRRGGBB, e.g. rgb(255, 128, 0) is 0xFF8000.
     */
    public static int rgb(int r, int gr, int b) {
        return (r << 16) | (gr << 8) | b;
    }

    public static void fillRect(int x1, int y1, int x2, int y2, int colour) {
        g.setColor(colour);
        // fillRect(15, 12, 5, 2) fills from (5, 2), 10 by 10, covering x 5 to 14 and y 2 to 11, so
        // the far corner is not filled.
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public static void drawRect(int x1, int y1, int x2, int y2, int colour) {
        g.setColor(colour);
        // MIDP outlines one pixel past width and height, so unlike fillRect both given corners are
        // drawn.
        g.drawRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public static void drawImage(Image img, int x, int y) {
        g.drawImage(img, x, y, TOP_LEFT);
    }

    /**
     * Draws frame number frame of a strip of w x h frames laid left to right.
     */
    public static void drawSpriteFrame(Image img, int frame, int w, int h, int x, int y) {
        // clipRect only narrows the clip, so the old clip is saved here and set back after the
        // draw.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        // Shifting the strip left by frame * w lines up the wanted frame with x; frame 1 of width
        // 10 drawn at x 5 puts strip pixels 10 to 19 at 5 to 14.
        g.drawImage(img, x - frame * w, y, TOP_LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    public static void drawText(String s, int x, int y, int colour) {
        g.setColor(colour);
        g.drawString(s, x, y, TOP_LEFT);
    }

    public static void drawOutlinedText(String s, int x, int y, int colour, int outline) {
        // The eight offsets around the text are drawn in the outline colour first, so the text
        // drawn last sits on top.
        for (int dy = -1; dy <= 1; ++dy) {
            for (int dx = -1; dx <= 1; ++dx) {
                if (dx != 0 || dy != 0) {
                    drawText(s, x + dx, y + dy, outline);
                }
            }
        }
        drawText(s, x, y, colour);
    }

    public static void drawShadowText(String s, int x, int y, int colour, int shadow) {
        drawText(s, x + 1, y + 1, shadow);
        drawText(s, x, y, colour);
    }
}
