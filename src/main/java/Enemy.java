/*
 * Moves, steers and draws enemies, one drawEnemy call per enemy per frame. The images for all 13
 * types go into a shared static array, loaded before any drawing. Each call first adds dx and dy
 * to the position, then runs the steering routine chosen by type, which may rewrite dx and dy for
 * the next frame, and then draws either the whole image or one half of a two-frame strip. The
 * per-enemy tick counter drives every timed routine, and reset does not clear it.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Enemy {
    /**
     * Indexed by type, so type must be 0 to 12.
     */
    static Image[] enemyImages = new Image[13];
    int x, y, dx, dy, type, lifetime, spareCounter;
    boolean alive;
    public static Random random = new Random();

    public static void loadEnemyImages() {
        for (int i = 0; i < 13; i++) {
            if (enemyImages[i] == null) {
                // Slots that are already filled are skipped, so repeated calls only load the
                // images still missing.
                enemyImages[i] = MainCanvas.loadImage("enemy" + i);
            }
        }
    }

    public Enemy(int x, int y, int type, int dx, int dy, int lifetime, boolean alive) {
        this.x = x;
        this.y = y;
        this.type = type;
        this.dx = dx;
        this.dy = dy;
        this.alive = alive;
        this.lifetime = lifetime;
    }

    public void reset(int newX, int newY, int newType, int newDx, int newDy, int newLifetime, boolean newAlive) {
        this.x = newX;
        this.y = newY;
        this.type = newType;
        this.dx = newDx;
        this.dy = newDy;
        this.alive = newAlive;
        // Stores 40 less than the given lifetime, so a value of 40 or less makes the enemy die on
        // its next drawEnemy call.
        this.lifetime = newLifetime- 40;
    }

    int animFrame = 0;
    int tick = 0;
    boolean running = true;
    /**
     * Types 1 to 7 and 10 draw half of a two-frame strip: animFrame 0 to 2 picks the left half and
     * 3 to 5 the right half, so each half shows for three calls.
     */
    public void drawEnemy(Graphics g) {

        if (lifetime <= 0) alive = false;

        if (alive) {
            x += dx;
            y += dy;
            switch (type){
                case 0:
                case 11:
                case 12:
                    bounceOffWalls();
                    g.drawImage(enemyImages[type], x, y, Graphics.TOP | Graphics.LEFT);
                    break;
                case 1:
                case 6:
                case 2:
                case 4:
                case 5:
                    advanceIfMoving();
                    MainCanvas.drawImageRegion(g, enemyImages[type], x, y, animFrame<3?0:enemyImages[type].getWidth()/2, 0, enemyImages[type].getWidth()/2, enemyImages[type].getHeight());
                    break;
                case 3:
                    waitThenStop();

                 MainCanvas.drawImageRegion(g, enemyImages[type], x, y, animFrame<3?0:enemyImages[type].getWidth()/2, 0, enemyImages[type].getWidth()/2, enemyImages[type].getHeight());
                    break;
                case 7:
                    zigzagDescend();
                    MainCanvas.drawImageRegion(g, enemyImages[type], x, y, animFrame<3?0:enemyImages[type].getWidth()/2, 0, enemyImages[type].getWidth()/2, enemyImages[type].getHeight());
                    break;
                case 8:
                    chaseHorizontal();
                    g.drawImage(enemyImages[type], x, y, Graphics.TOP | Graphics.LEFT);
                    break;
                case 9:
                    advanceAndDeactivate();
                    g.drawImage(enemyImages[type], x, y, Graphics.TOP | Graphics.LEFT);
                    break;
                case 10:
                    descendAfterDelay();
                    MainCanvas.drawImageRegion(g, enemyImages[type], x, y, animFrame<3?0:enemyImages[type].getWidth()/2, 0, enemyImages[type].getWidth()/2, enemyImages[type].getHeight());
                    break;
            }

            animFrame++;
            if (animFrame > 5) {animFrame = 0;}
        }
    }
    public void bounceOffWalls(){
        tick++;
        // The first call is skipped, so a freshly spawned enemy outside the box is not flipped at
        // once; after that, x is kept near -30..210 and y near -50..50 by reversing the matching
        // speed.
        if(tick>1){
            if (y > 50) dy = 0 - dy;
            if (y < -50) dy = 0 - dy;
            if (x < -30) dx = 0 - dx;
            if (x>210) dx = 0 - dx;
        }
    }

    public void waitThenStop(){
        tick++;
        // Ticks 21 to 59 hold the enemy still, and from tick 61 it falls 4 pixels per frame. At
        // exactly tick 60 neither branch runs, so it stays still one more frame.
        if(tick>20 && tick<60) {
            dx = 0;
            dy = 0;
        }
        if(tick>60) {
            dx = 0;
            dy = 4;
        }
    }

    public void advanceIfMoving(){
        if(y>2)tick++;
    }

    public void advanceAndDeactivate(){
        if(y>2)tick++;
        // Counting starts only once y passes 2, and the extra increment moves tick to 21 so this
        // branch fires only once.
        if(tick == 20){
            alive=false;
            tick++;
        }
    }

    public void zigzagDescend(){
        tick++;
        if(tick>20 && tick<60){
            dx = 0;
            dy = 0;
        }
        // After the pause the enemy climbs 2 pixels per frame and drifts away from column 80: left
        // when x is below 80, right otherwise.
        if(tick>60){
            if(x<80){
                dx = -1;
                dy = -2;
            }
            else{
                dx = 1;
                dy = -2;
            }
        }
    }

    public void chaseHorizontal(){
        // The stop runs on every call while y is above 10, before the tick check, so once tick
        // passes 40 the branch below overwrites it in the same call.
        if(y>10){
            dx = 0;
            dy = 0;
            tick++;
        }
        if(tick>40){
            // Only an exact x of 80 drops straight down at 4 pixels per frame; any other x moves
            // one pixel per frame further from 80 while sinking by 1.
            if(x == 80){
                dx = 0;
                dy = 4;
            }
            else if(x < 80){
                dx = -1;
                dy = 1;
            }
            else{
                dx = 1;
                dy = 1;
            }
        }
    }

    int savedDx;
    int spareValue;
    public void descendAfterDelay(){
        // The horizontal speed is saved at tick 10, before the pause zeroes it, and is restored
        // from tick 61 together with a downward speed of 5.
        if(tick == 10){
            savedDx = dx;
        }
        tick++;
        if(tick>10 && tick<60) {
            dx = 0;
            dy = 0;
        }
        if(tick>60) {
            dx = savedDx;
            dy = 5;
        }
    }
}
