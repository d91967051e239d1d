/*
 * Holds one player-controlled actor: its sprite sheet and speed, its current speeds, and two
 * position pairs, drawn from a per-actor frame table. The move methods only set speeds, poses and
 * the hidden flag; the draw methods then apply those speeds, clamp to the screen and draw a sheet
 * region. drawOnGround moves posX and posY by speedX and speedY, and drawInAir moves worldX and
 * worldY by slideX and slideY. When grounded is false, drawOnGround copies its position from the
 * world pair, so both paths share the world position. loadActor must run first because it sets the
 * image and the static actorType that indexes frameTable.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Player2 {
    // --- Frame block value constants ---
    static final byte FRAME_NONE  = -1;
    static final byte FRAME_FALL  = -2;
    static final byte FRAME_JUMP  = -3;
    static final byte FRAME_HIT  = -4;
    /**
     * Character codes of the digit keys, so KEY_5 is 53.
     */
    public static final int KEY_0 = '0';
    public static final int KEY_1 = '1';
    public static final int KEY_2 = '2';
    public static final int KEY_3 = '3';
    public static final int KEY_4 = '4';
    public static final int KEY_5 = '5';
    public static final int KEY_6 = '6';
    public static final int KEY_7 = '7';
    public static final int KEY_8 = '8';
    public static final int KEY_9 = '9';

    public static final int ACTION_LEFT = 0x24; // 0x0024
    public static final int ACTION_RIGHT = 0x22; // 0x0022
    public static final int ACTION_UP = 0x13; // 0x0013
    public static final int ACTION_DOWN = 0x18; // 0x0018
    // --- Frame data: [actor][frame][srcX, srcY, width, height] ---
    final int[][][] frameTable = {
            // Actor 0: 17 frames
            {
                    {0,   2,   19, 24},  // 0
                    {20,   2,   19, 24},  // 1
                    {39,  2,   19, 23},  // 2
                    {23, 25,  36, 34},  // 3
                    {0,  96,  35, 34},  // 4
                    {0,  26,  22, 34},  // 5
                    {0,  61,  23, 34},  // 6
                    {23, 63,  11, 25},  // 7
                    {34, 62,   4, 14},  // 8
                    {38, 64,   3, 13},  // 9
                    {78,  0,   5, 15},  // 10
                    {75,  0,  11, 16},  // 11
                    {73,  0,  16, 17},  // 12
                    {58, 0,  15, 21},  // 13
                    {36, 76,  25, 49},  // 14
                    {61, 77,  31, 53},  // 15
                    {61, 24,  36, 52},  // 16

            },
            // Actor 1: 17 frames
            {
                    {70,  11,   14, 24},  // 0
                    {73,  35,  12, 22},  // 1
                    {73,  57,  15, 19},  // 2
                    {0,   58,  36, 33},  // 3
                    {38,   53,  34, 33},  // 4
                    {23,   91,  23, 33},  // 5
                    {0,   91,  23, 33},  // 6
                    {70,   0,  16, 11},  // 7
                    {89, 0,  3, 13},  // 8
                    {87,  0,   1, 11},  // 9
                    {92,  0,   3, 22},  // 10
                    {89,  22,   4, 26}, // 11
                    {87, 22,  9, 29},  // 12
                    {92,  60,  17, 25},  // 13
                    {52,  87,  28, 54},  // 14
                    {0,  0,   34, 58},  // 15
                    {34,  0,   36, 53},  // 16
            }
    };

    int frameIndex; // Frame index used by drawOnGround
    int poseIndex; // Frame index used by drawInAir
    int posX = 76; //On Screen
    int posY = 160; //On Screen
    int worldX = 63; //Actual World Position
    int worldY = 155; //Actual World Position
    int speedX;
    int speedY;
    /**
     * Speeds that drawInAir adds to the world position; the move methods zero them while grounded,
     * so only speedX and speedY act then.
     */
    int slideX;
    int slideY;
    /**
     * Pixels per frame used by the move methods; loadActor replaces this default with 9 or 6.
     */
    byte speed = 8;
    int animTimer;

    Image image;
    Image idleImage;
    Image attackImage;

    public boolean hidden = false;
    boolean blink = false;
    public boolean grounded = false;

    //Player Actor Info
    public boolean visible = false;                    
    /**
     * Static, so every instance shares the frameTable row chosen by the last loadActor call.
     */
    public static int actorType;                    // Selects image, speed and frame set
    /**
     * Cycles 0 to 3 in drawInAir: ticks 0 and 1 show pose 3, ticks 2 and 3 show pose 4.
     */
    byte animTick;                     // Current animation frame tick

    public void clearImage(){
        image = null;
    }

    public void loadActor(int actor) {
        // Clearing first means the null check below always passes, so every call reloads the sheet
        // and resets position and speeds.
        clearImage();
        actorType = actor;
        if (image == null) {
            // Any actor other than 0 loads the second sheet, but frameTable has only rows 0 and 1,
            // so only those two values can be drawn.
            if(actor==0){
                image = MainCanvas.loadImage("actor1");
                speed = 9;
            }
            else {
                image = MainCanvas.loadImage("actor2");
                speed = 6;
            }
            frameIndex = 7;
            poseIndex = 4;
            posX = 76;
            posY = 160;
            worldX = 105;
            worldY = 260;
            speedX = 0;
            speedY = 0;
            slideX = 0;
            slideY = 0;
        }
    }

    public void drawOnGround(Graphics g) {
        posX += speedX;
        posY += speedY;
        if (posY < 0)posY = 5;              // top bounds
        // The bottom limit depends on the current frame's height: for actor 0 frame 0, which is 24
        // pixels tall, posY stops at SCREEN_HEIGHT minus 24. The top clamp moves the actor to 5,
        // not 0.
        if (posY > MainCanvas.SCREEN_HEIGHT - frameTable[actorType][frameIndex][3])posY = MainCanvas.SCREEN_HEIGHT - frameTable[actorType][frameIndex][3];        // bottom bounds
        if(!grounded){
            if (posX < 12)posX = 13;               // left bounds
        }
        else {
            if (posX < 0)posX = 0;               // left bounds
        }
        if (posX > 296) posX = 296;   // right bounds

        // Off the ground, the clamped position is discarded and rebuilt from the world position
        // plus a per-actor offset; right after loadActor, actor 0 gets posX 105+13 = 118 and posY
        // 260+5 = 265.
        if(!grounded) {
            if (actorType == 0) {
                posX = worldX + 13;
                posY = worldY + 5;
            }
            else{
                posX = worldX + 8;
                posY = worldY + 12;
            }
            // A hidden actor is drawn by this method only when grounded.
            if (!hidden) MainCanvas.drawImageRegion(g, image, posX, posY, frameTable[actorType][frameIndex][0], frameTable[actorType][frameIndex][1], frameTable[actorType][frameIndex][2], frameTable[actorType][frameIndex][3]);
        }

        else MainCanvas.drawImageRegion(g, image, posX, posY, frameTable[actorType][frameIndex][0], frameTable[actorType][frameIndex][1], frameTable[actorType][frameIndex][2], frameTable[actorType][frameIndex][3]);

    }
    public void drawInAir(Graphics g){
        // Wrapping before the pose is picked keeps animTick in 0..3.
        if(animTick>3){animTick =0;}
        worldX += slideX;
        worldY += slideY;

        if (worldY <= 0) worldY =0;              // top bounds
        // These bounds use the width and height of the pose kept from the previous call, because
        // the pose is chosen only after clamping.
        if (worldY > MainCanvas.SCREEN_HEIGHT - frameTable[actorType][poseIndex][3])worldY = MainCanvas.SCREEN_HEIGHT - frameTable[actorType][poseIndex][3];        // bottom bounds
        if (worldX < 0) worldX = 0;         // left bounds
        if (worldX > MainCanvas.SCREEN_WIDTH - frameTable[actorType][poseIndex][2]) worldX = MainCanvas.SCREEN_WIDTH - frameTable[actorType][poseIndex][2];// right bounds

        blink = !blink;

        if(!grounded) {
            if (!hidden){
                if (animTick > 1)poseIndex = 4;
                else poseIndex = 3;

                // Actor 1 is shifted 2 pixels right while showing pose 4; actor 0 is never
                // shifted.
                MainCanvas.drawImageRegion(g,
                        image,
                        actorType==0?worldX:animTick>1?worldX+2:worldX,
                        worldY,
                        frameTable[actorType][poseIndex][0],
                        frameTable[actorType][poseIndex][1],
                        frameTable[actorType][poseIndex][2],
                        frameTable[actorType][poseIndex][3]);
            }
            else{
                // While hidden in the air, the pose set by moveLeft or moveRight is drawn without
                // the tick cycle.
                MainCanvas.drawImageRegion(g, image, worldX, worldY, frameTable[actorType][poseIndex][0], frameTable[actorType][poseIndex][1], frameTable[actorType][poseIndex][2], frameTable[actorType][poseIndex][3]);
            }
        }
        else{
            // A grounded actor ignores hidden and always uses the pose 3 and 4 tick cycle.
            if (animTick > 1)poseIndex = 4;
            else poseIndex = 3;
            MainCanvas.drawImageRegion(g,
                    image,
                    actorType==0?worldX:animTick>1?worldX+2:worldX,
                    worldY,
                    frameTable[actorType][poseIndex][0],
                    frameTable[actorType][poseIndex][1],
                    frameTable[actorType][poseIndex][2],
                    frameTable[actorType][poseIndex][3]);
        }
        animTick++;
    }

    public void stopMoving(){
        speedX = 0;
        speedY = 0;
        slideX = 0;
        slideY = 0;
        // The next drawInAir call picks pose 3 or 4 from animTick, because hidden is cleared
        // below, so this value lasts only until then.
        poseIndex = 4;
        if(grounded) frameIndex = 0;
        // Clearing hidden lets drawOnGround draw the airborne actor again and returns drawInAir to
        // its tick cycle.
        hidden = false;

    }
    public void moveUp(){
        speedY = (-1 * speed);
        slideY = (-1 * speed);

        if(grounded) {
            // On the ground only the screen speed moves the actor, so the world position stays
            // fixed.
            slideY = 0;
        }
    }

    /**
     * Same as moveUp with a positive speed.
     */
    public void moveDown(){
        speedY = speed;
        slideY = speed;
        if(grounded) {
            slideY = 0;
        }
    }

    public void moveLeft(){
        // Setting hidden stops drawOnGround drawing while airborne and makes drawInAir show side
        // pose 5 until stopMoving runs.
        hidden = true;
        slideX = (-1 * speed);
        speedX = (-1 * speed);
        if(!grounded) poseIndex = 5;
        else {
            slideX = 0;
            frameIndex = 1;
        }
    }

    /**
     * Same as moveLeft with pose 6 and ground frame 2.
     */
    public void moveRight(){
        hidden = true;

        speedX = speed;
        slideX = speed;
        if(!grounded) poseIndex = 6;
        else{
            frameIndex = 2;
            slideX = 0;
        }
    }

    /**
     * Draws frame 14 at the world position, then passes a second copy of it to drawRegionAt, 20
     * pixels right with a width 5 larger for actor 0, or 28 pixels right for actor 1.
     */
    public void drawSpecial(Graphics g){
        MainCanvas.drawImageRegion(g,
                image,
                worldX,
                worldY,
                frameTable[actorType][14][0],
                frameTable[actorType][14][1],
                frameTable[actorType][14][2],
                frameTable[actorType][14][3]);

        MainCanvas.drawRegionAt(g,
                image,
                actorType==0?worldX+20:worldX+28,
                worldY,
                actorType==0?frameTable[actorType][14][0]:frameTable[actorType][14][0],
                frameTable[actorType][14][1],
                actorType==0?frameTable[actorType][14][2]+5:frameTable[actorType][14][2],
                frameTable[actorType][14][3]);
    }
    /**
     * Draws frame 15 four pixels right of the world position; drawEffectB does the same with frame
     * 16.
     */
    public void drawEffectA(Graphics g){
        MainCanvas.drawImageRegion(g,
                    image,
                    worldX+4,
                    worldY,
                    frameTable[actorType][15][0],
                    frameTable[actorType][15][1],
                    frameTable[actorType][15][2],
                    frameTable[actorType][15][3]);

    }
    public void drawEffectB(Graphics g){
        MainCanvas.drawImageRegion(g,
                image,
                worldX+4,
                worldY,
                frameTable[actorType][16][0],
                frameTable[actorType][16][1],
                frameTable[actorType][16][2],
                frameTable[actorType][16][3]);
    }

}
