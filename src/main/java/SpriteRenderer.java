/*
 * Loads PNG images from the /Images/ folder and draws one rectangle of a sprite sheet at a screen
 * point. Each draw sets a clip to the target rectangle, draws the whole sheet shifted so the
 * wanted rectangle lands inside the clip, then resets the clip to the screen width and 640 rows.
 * The byte[] helpers unpack a four-entry srcX, srcY, width, height frame and pass it to the int
 * versions.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteRenderer {

    // --- Image loading ---
    public static Image loadImage(String name) {
        try {
            // Any failure, such as a missing file, is printed and returns null, so callers get
            // null instead of an exception.
            return Image.createImage("/Images/" + name + ".png");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // --- Sub-rect drawing with various anchors ---
    
    public static void drawFrame(Graphics g, Image image,int x, int y,byte[] frame,int anchor) {
        drawImageAligned(g,image,x,y,frame[0],frame[1],frame[2],frame[3],anchor);
    }

    public static void drawImageAligned(Graphics g, Image image,int x, int y, int srcX, int srcY, int srcW, int srcH,int anchor) {
        // Only the four listed anchors draw, and any other anchor just resets the clip. For
        // TOP|LEFT with srcX 20, srcY 2 and a 19 by 24 size at (100, 50), the clip is (100, 50,
        // 19, 24) and the sheet is drawn at (80, 48).
        switch (anchor) {
            case (Graphics.TOP | Graphics.LEFT):
                g.setClip(x, y, srcW, srcH);
                g.drawImage(image, (x - srcX), (y - srcY),Graphics.TOP | Graphics.LEFT);
                break;
            case (Graphics.TOP | Graphics.RIGHT):
                g.setClip(x - srcW, y, srcW, srcH);
                g.drawImage(image, (x - srcX) - srcW, (y - srcY),Graphics.TOP | Graphics.LEFT);
                break;
            case (Graphics.BOTTOM | Graphics.LEFT):
                g.setClip(x, y - srcH, srcW, srcH);
                g.drawImage(image, (x - srcX), (y - srcY) - srcH,Graphics.TOP | Graphics.LEFT);
                break;
            case (Graphics.VCENTER | Graphics.HCENTER):
                // Centering halves width and height with an unsigned shift, so an odd width of 19
                // puts 9 pixels left of x.
                g.setClip(x - (srcW >>> 1), y - (srcH >>> 1), srcW, srcH);
                g.drawImage(image, (x - srcX) - (srcW >>> 1), (y - srcY) - (srcH >>> 1),Graphics.TOP | Graphics.LEFT);
                break;
        }
        g.setClip(0, 0, MainCanvas.SCREEN_WIDTH, 640);
    }

    public static void drawFrameAligned(Graphics g, Image image,int x, int y,byte[] frame,int anchor) {
        drawImageAnchored(g,image,x,y,frame[0],frame[1],frame[2],frame[3],anchor);
    }

    public static void drawImageAnchored(Graphics g, Image image,int x, int y, int srcX, int srcY, int srcW, int srcH,int anchor) {
        // The source column is measured from the sheet's right edge: with a 100-pixel-wide sheet,
        // srcX 20 and width 19 give 61, so sheet columns 61 to 79 appear in the clip.
        int flippedX = image.getWidth() - (srcX + srcW);
        switch (anchor) {
            case (Graphics.BOTTOM | Graphics.LEFT):
                g.setClip(x, y - srcH, srcW, srcH);
                g.drawImage(image, (x - flippedX), (y - srcY) - srcH,Graphics.TOP | Graphics.LEFT);
                break;
            case (Graphics.TOP | Graphics.LEFT):
                g.setClip(x, y, srcW, srcH);
                g.drawImage(image, (x - flippedX), (y - srcY),Graphics.TOP | Graphics.LEFT);
                break;
            case (Graphics.TOP | Graphics.RIGHT):
                g.setClip(x - srcW, y, srcW, srcH);
                g.drawImage(image, (x - flippedX) - srcW, (y - srcY),Graphics.TOP | Graphics.LEFT);
                break;
            case (Graphics.BOTTOM | Graphics.HCENTER):
                g.setClip(x - (srcW >>> 1), y - srcH, srcW, srcH);
                g.drawImage(image, (x - flippedX) - (srcW >>> 1), (y - srcY) - srcH,Graphics.TOP | Graphics.LEFT);
                break;
            case (Graphics.TOP | Graphics.HCENTER):
                g.setClip(x - (srcW >>> 1), y, srcW, srcH);
                g.drawImage(image, (x - flippedX) - (srcW >>> 1), (y - srcY),Graphics.TOP | Graphics.LEFT);
                break;
            case (Graphics.VCENTER | Graphics.HCENTER):
                g.setClip(x - (srcW >>> 1), y - (srcH >>> 1), srcW, srcH);
                g.drawImage(image, (x - flippedX) - (srcW >>> 1), (y - srcY) - (srcH >>> 1),Graphics.TOP | Graphics.LEFT);
                break;
        }
        // Resetting the clip after every draw keeps later drawing on this Graphics from being cut
        // to the last sprite.
        g.setClip(0, 0, MainCanvas.SCREEN_WIDTH, 640);
    }
}
