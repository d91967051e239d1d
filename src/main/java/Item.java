/*
 * Animates and draws bouncing and arcing pickups from one shared sheet, whose regions frameRects
 * lists as srcX, srcY, width, height. loadItemsImage must load the sheet before draw is called.
 * Each draw call runs one frame: states 0 and 1 first bounce off the screen edges and then move
 * and draw a two-part sprite, while states 2 and 3 rise and then fall and are never bounced.
 * animFrame is the per-item counter behind every animation and movement phase.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Item {
    static int[][] frameRects = {{0,0,31,12},{31,0,11,11},{42,0,11,8},{53,0,11,6},{23,13,10,16},
            {15,13,7,7},{14,20,8,7},{16,27,4,7},{0,12,15,28},{0,41,80,13},{35,27,14,14},{49,27,8,14},
            {58,27,5,14},{63,27,13,14},{35,11,14,14},{49,11,9,14},{58,11,5,14},{63,11,13,14}};
    int x,y,state,speedX,speedY;
    boolean active;
    static Image itemsImage;
    byte bounceCount = 0;
    byte animFrame = 0;
    int spareTimer;

    public static void loadItemsImage(){
        // Loads the sheet only while the shared field is still null, so later calls do no work.
        if(itemsImage == null) itemsImage = MainCanvas.loadImage("items");
    }
    public Item(int x, int y, int state, int speedX, int speedY, boolean active) {
        this.x = x;
        this.y = y;
        this.state = state;
        this.speedX = speedX;
        this.speedY = speedY;
        this.active = active;
    }

    /**
     * Any state outside 0 to 3 neither moves nor draws the item.
     */
    public void draw(Graphics g){
        switch(state){
            case 0:
                bounceOffBounds(31,12);
                drawBlinking(g);
                break;
            case 1:
                bounceOffBounds(12,16);
                drawRunning(g);
                break;
            case 2:
                drawFalling(g);
                break;
            case 3:
                drawSpinning(g);
                break;
        }
    }

    public void drawBlinking(Graphics g){
        if(active) {
            y += speedY;
            x += speedX;
            // vertical speed is applied twice per frame
            y = y + speedY;

            // Draws the fixed body region 0, then one of regions 1 to 3 placed 15 pixels to the
            // right, each shown for three calls of the 0 to 8 cycle.
            MainCanvas.drawImageRegion(g, itemsImage, x, y, frameRects[0][0], frameRects[0][1],frameRects[0][2], frameRects[0][3]);

            if(animFrame < 3) MainCanvas.drawImageRegion(g, itemsImage, x+15, y, frameRects[1][0], frameRects[1][1],frameRects[1][2], frameRects[1][3]);
            else if(animFrame < 6) MainCanvas.drawImageRegion(g, itemsImage, x+15, y+2, frameRects[2][0], frameRects[2][1],frameRects[2][2], frameRects[2][3]);
            else MainCanvas.drawImageRegion(g, itemsImage, x+15, y+3, frameRects[3][0], frameRects[3][1],frameRects[3][2], frameRects[3][3]);

        }
        // The counter advances even while the item is inactive, so the blink keeps its phase.
        animFrame++;
        if(animFrame > 8){
            animFrame = 0;
        }
    }

    public void drawRunning(Graphics g){
        if(active) {

            x += speedX;
            y += speedY;

            // Wrapping the counter to 0..8 before drawing means one of overlay regions 5, 6 or 7
            // is always chosen.
            if(animFrame>8) animFrame = 0;

            MainCanvas.drawImageRegion(g, itemsImage, x, y, frameRects[4][0], frameRects[4][1],frameRects[4][2], frameRects[4][3]);

            if(animFrame < 3) MainCanvas.drawImageRegion(g, itemsImage, x+1, y+4, frameRects[5][0], frameRects[5][1],frameRects[5][2], frameRects[5][3]);
            else if(animFrame < 6) MainCanvas.drawImageRegion(g, itemsImage, x+1, y+4, frameRects[6][0], frameRects[6][1],frameRects[6][2], frameRects[6][3]);
            else if(animFrame < 9) MainCanvas.drawImageRegion(g, itemsImage, x+2, y+4, frameRects[7][0], frameRects[7][1],frameRects[7][2], frameRects[7][3]);

            animFrame++;
        }
    }

    public void drawFalling(Graphics g) {
        if (active) {
            x += speedX;
            // Frames 0 to 6 rise by speedY, and from frame 7 the item falls by speedY plus 4. For
            // example, speedY 3 rises 21 pixels over seven calls and then falls 7 pixels per call.
            if (animFrame < 7) y = y - speedY;
            else y = y + (speedY + 4);

            // While rising, regions 10 to 13 show for two calls each; in the fall loop, frames 8
            // and 9 use region 10, frames 10 and 11 use region 11, and frames 12 and 13 use region
            // 13.
            if (animFrame < 2 || (animFrame > 7 && animFrame < 10))
                MainCanvas.drawImageRegion(g, itemsImage, x, y, frameRects[10][0], frameRects[10][1], frameRects[10][2], frameRects[10][3]);
            else if (animFrame < 4 || (animFrame > 9 && animFrame < 12))
                MainCanvas.drawImageRegion(g, itemsImage, x+3, y, frameRects[11][0], frameRects[11][1], frameRects[11][2], frameRects[11][3]);
            else if (animFrame < 6) MainCanvas.drawImageRegion(g, itemsImage, x+5, y, frameRects[12][0], frameRects[12][1], frameRects[12][2], frameRects[12][3]);
            else MainCanvas.drawImageRegion(g, itemsImage, x+1, y, frameRects[13][0], frameRects[13][1], frameRects[13][2], frameRects[13][3]);

            animFrame++;
            // Wrapping to 8 rather than 0 keeps the item in its falling loop, so it never rises
            // again.
            if(animFrame == 14) animFrame = 8;
        }
    }
    public void idle() {

    }

    public void drawSpinning(Graphics g){
        if(active) {
            x += speedX;
            if (animFrame < 7) y = y - speedY;
            else y = y + (speedY + 4);

            // After the first pass the loop runs frames 8 to 15 and shows regions 14 to 17 for two
            // calls each.
            if (animFrame < 2 || (animFrame > 7 && animFrame < 10))
                MainCanvas.drawImageRegion(g, itemsImage, x, y, frameRects[14][0], frameRects[14][1], frameRects[14][2], frameRects[14][3]);
            else if (animFrame < 4 || (animFrame > 9 && animFrame < 12))
                MainCanvas.drawImageRegion(g, itemsImage, x + 3, y, frameRects[15][0], frameRects[15][1], frameRects[15][2], frameRects[15][3]);
            else if (animFrame < 6 || (animFrame > 11 && animFrame < 14))
                MainCanvas.drawImageRegion(g, itemsImage, x+5, y, frameRects[16][0], frameRects[16][1], frameRects[16][2], frameRects[16][3]);
            else MainCanvas.drawImageRegion(g, itemsImage, x+1, y, frameRects[17][0], frameRects[17][1], frameRects[17][2], frameRects[17][3]);

            animFrame++;
            if(animFrame == 16) animFrame = 8;
        }
    }

    public void bounceOffBounds(int width, int height){
        // Each edge hit counts on its own, so a corner hit adds two; after six counted bounces the
        // item is turned off.
        if(bounceCount < 6){
            // an item still entering from above the top edge is not bounced
            if (!(bounceCount == 0 && y < 0 && speedY > 0) && (y>MainCanvas.SCREEN_HEIGHT-height || y<0)) {speedY = (0 - speedY); bounceCount++;}
            // The horizontal check has no entry exemption, so an item starting left of 0 or past
            // the right limit flips at once.
            if (x<0 || x>MainCanvas.SCREEN_WIDTH-width) {speedX = (speedX*-1); bounceCount++;}
        }
        else{
            active = false;
        }

    }
}
