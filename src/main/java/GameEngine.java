/*
 * Runs one game from the painted frames. Each render call moves the stage clock, sends the enemies
 * whose table rows are due and may add player shots every third tick. It then draws the stage,
 * dropping what has drifted off screen, and settles hits, damage, pickups and the end of the
 * stage. The stage table is static and filled once by loadStageTable; while it is absent no enemy
 * comes and a stage passes at once. Once gameOver or stagePassed is set, firing, key presses and
 * hit checks stop. advanceStage only raises the stage number, and resetStage empties the lists and
 * clocks.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One run of play: the stage clock that sends the enemies of the stage table, the player's dragon
 * and rider, the shots, the items, the hits and the score. MainCanvas paints it every 100 ms while
 * playing and passes it the keys.
 */
public class GameEngine {
    static final int FULL_HEALTH = 100;
    static final int START_LIVES = 3;
    static final int START_BOMBS = 3;
    /**
     * Power is also the frame of the dragon's shot, so dragon fire uses frames 0 to 3, and
     * checkHits reads any frame below 4 as dragon fire.
     */
    static final int MAX_POWER = 3;
    /** Paints between two shots while the fire is on. */
    static final int FIRE_INTERVAL = 3;
    static final int DEATHBLOW_TICKS = 12;
    /** Shots, enemies and items are kept while they are within this many pixels of the screen. */
    static final int MARGIN = 64;
    /**
     * Background colour by stage, wrapping round: stage 7 takes index (7 - 1) % 6 = 0, the colour
     * of stage 1.
     */
    static final int[] STAGE_COLORS = {0x3060c0, 0x207050, 0x806020, 0x503080, 0x802020, 0x202040};

    /** Rows of stage, tick, type, x, y, dx, dy, lifetime, in the order of the resource. */
    static int[][] stageTable;

    Player2 player;
    int stage = 1;
    int score;
    int lives;
    int power;
    int bombs;
    int health;
    boolean gameOver;
    boolean stagePassed;

    /**
     * Counts render calls since resetStage; sendEnemies compares it with each row's tick, and fire
     * uses it for the shot interval.
     */
    int stageTick;
    int nextRow;
    boolean fireOn;
    int deathblowTicks;
    Vector enemies = new Vector();
    Vector playerShots = new Vector();
    Vector enemyShots = new Vector();
    Vector items = new Vector();
    Vector blowShots = new Vector();

    public GameEngine() {
        Enemy.loadEnemyImages();
        Item.loadItemsImage();
        Projectile.loadImages();
        startNewGame();
    }

    public void startNewGame() {
        player = new Player2();
        stage = 1;
        score = 0;
        lives = START_LIVES;
        health = FULL_HEALTH;
        power = 0;
        bombs = START_BOMBS;
        gameOver = false;
        fireOn = false;
        resetStage();
    }

    /**
     * Reads /stages.txt once: one enemy a line, eight comma-separated numbers; lines starting with
     * '#' are comments.
     */
    public static void loadStageTable() {
        // The table is static, so it is read once however many engines are made.
        if (stageTable != null) {
            return;
        }
        Vector rows = new Vector();
        try {
            // Bytes are read one at a time, each taken as one char; any exception ends the reading
            // and is printed, and the rows parsed before it are kept.
            InputStream in = GameEngine.class.getResourceAsStream("/stages.txt");
            StringBuffer line = new StringBuffer();
            int ch;
            do {
                ch = in.read();
                // End of file also closes the last line, so a file without a final newline keeps
                // its last row; trim drops a carriage return left by CR LF line ends.
                if (ch == '\n' || ch == -1) {
                    String text = line.toString().trim();
                    if (text.length() > 0 && text.charAt(0) != '#') {
                        rows.addElement(parseRow(text));
                    }
                    line.setLength(0);
                } else {
                    line.append((char) ch);
                }
            } while (ch != -1);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Even an empty or unreadable file leaves a non-null, empty table, so it is never read
        // again.
        stageTable = new int[rows.size()][];
        rows.copyInto(stageTable);
    }

    /**
     * Splits at commas into exactly eight trimmed ints: "1, 20, 3, 100, -30, 0, 2, 5" gives {1,
     * 20, 3, 100, -30, 0, 2, 5}. Fields past the eighth are ignored; fewer than eight fields, or a
     * field that is not a number, throws and ends loadStageTable's reading.
     */
    static int[] parseRow(String text) {
        int[] row = new int[8];
        int start = 0;
        for (int i = 0; i < 8; i++) {
            int end = text.indexOf(',', start);
            if (end < 0) {
                end = text.length();
            }
            row[i] = Integer.parseInt(text.substring(start, end).trim());
            start = end + 1;
        }
        return row;
    }

    /**
     * Score, lives, power, bombs, health, gameOver and the stage number are kept.
     */
    public void resetStage() {
        enemies.removeAllElements();
        playerShots.removeAllElements();
        enemyShots.removeAllElements();
        items.removeAllElements();
        blowShots.removeAllElements();
        deathblowTicks = 0;
        stageTick = 0;
        nextRow = 0;
        stagePassed = false;
    }

    /**
     * The clock moves first, so the first frame after resetStage is tick 1. New enemies and shots
     * are added before drawing and show at once; drawing drops what has left the screen, so
     * checkHits only tests what is kept.
     */
    public void render(Graphics g) {
        stageTick++;
        sendEnemies();
        fire();
        drawBackground(g);
        drawSprites(g);
        drawHud(g);
        drawEffects(g);
        checkHits();
    }

    /** Sends every row of this stage whose tick has come; nextRow counts the rows already sent. */
    void sendEnemies() {
        if (stageTable == null) {
            return;
        }
        int seen = 0;
        for (int i = 0; i < stageTable.length; i++) {
            int[] row = stageTable[i];
            if (row[0] != stage) {
                continue;
            }
            if (seen++ < nextRow) {
                continue;
            }
            // Stops at the first row still to come, so a stage's rows must be in tick order: with
            // rows at ticks 10, 10 and 40, tick 10 sends two and the third waits until tick 40.
            if (row[1] > stageTick) {
                break;
            }
            // Row columns go in as x, y, type, dx, dy and lifetime; hitEnemy spends lifetime as
            // the enemy's hit points.
            enemies.addElement(new Enemy(row[3], row[4], row[2], row[5], row[6], row[7], true));
            nextRow++;
        }
    }

    int rowsInStage() {
        int count = 0;
        for (int i = 0; stageTable != null && i < stageTable.length; i++) {
            if (stageTable[i][0] == stage) {
                count++;
            }
        }
        return count;
    }

    /**
     * The dragon fires by power while the fire is on, and always while it is set free; the rider,
     * once free, fires the small shots while the fire is on.
     */
    void fire() {
        if (gameOver || stagePassed || stageTick % FIRE_INTERVAL != 0) {
            return;
        }
        // Entries 2 and 3 of a frame are its width and height: the dragon's shot starts near its
        // centre, 16 pixels above, with power as its frame and dy -12.
        int[] pose = player.frameTable[Player2.actorType][player.poseIndex];
        if (fireOn || player.grounded) {
            playerShots.addElement(new Projectile(player.worldX + pose[2] / 2 - 4, player.worldY - 16, power, 0, -12, true));
        }
        if (fireOn && player.grounded) {
            // The rider's shot alternates frames by tick parity; shots come only on ticks 3, 6, 9
            // and so on, so tick 3 gives frame 5 and tick 6 frame 4.
            playerShots.addElement(new Projectile(player.posX + 4, player.posY - 12, 4 + stageTick % 2, 0, -10, true));
        }
    }

    public void drawBackground(Graphics g) {
        g.setColor(STAGE_COLORS[(stage - 1) % STAGE_COLORS.length]);
        g.fillRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
    }

    /**
     * Lists are walked from the end so that removing the current index skips nothing; each object
     * is drawn, then dropped if it is gone or outside the margin.
     */
    public void drawSprites(Graphics g) {
        player.drawInAir(g);
        player.drawOnGround(g);
        for (int i = playerShots.size() - 1; i >= 0; i--) {
            Projectile shot = (Projectile) playerShots.elementAt(i);
            shot.drawFire(g);
            int[] r = shot.animFrames[Player2.actorType][shot.frame];
            if (!onStage(shot.posX, shot.posY, r[2], r[3])) {
                playerShots.removeElementAt(i);
            }
        }
        for (int i = enemies.size() - 1; i >= 0; i--) {
            Enemy enemy = (Enemy) enemies.elementAt(i);
            enemy.drawEnemy(g);
            if (!enemy.alive || !onStage(enemy.x, enemy.y, enemyWidth(enemy), enemyHeight(enemy))) {
                enemies.removeElementAt(i);
            } else if (!gameOver && !stagePassed && isVisible(enemy)
                    && Enemy.random.nextInt(48 - 4 * stage) == 0) {
                // The two returned steps become the shot's dx and dy, aimed 16 pixels into the
                // dragon; the shot's frame is the enemy type mod 5.
                int[] step = Projectile.computeSteps(enemy.x, enemy.y,
                        player.worldX + 16, player.worldY + 16, 20);
                enemyShots.addElement(new Projectile(enemy.x + enemyWidth(enemy) / 2, enemy.y + enemyHeight(enemy),
                        enemy.type % 5, step[0], step[1], true));
            }
        }
        for (int i = enemyShots.size() - 1; i >= 0; i--) {
            Projectile shot = (Projectile) enemyShots.elementAt(i);
            shot.drawEnemyFire(g);
            int[] r = shot.frameRects[shot.frame];
            if (!onStage(shot.posX, shot.posY, r[2], r[3])) {
                enemyShots.removeElementAt(i);
            }
        }
        for (int i = items.size() - 1; i >= 0; i--) {
            Item item = (Item) items.elementAt(i);
            item.draw(g);
            int[] r = itemRect(item);
            if (!item.active || !onStage(item.x, item.y, r[2], r[3])) {
                items.removeElementAt(i);
            }
        }
    }

    /**
     * Fixed positions: the counts end at x 238 and the bar frame spans x 2 to 103, so a red fill
     * health pixels wide from x 3 fills its inside at 100.
     */
    public void drawHud(Graphics g) {
        g.setFont(MainCanvas.SMALL_FONT);
        g.setColor(0xffffff);
        g.drawString("Score " + score, 2, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString("Lives " + lives + "  Power " + power + "  Bombs " + bombs, 238, 2, Graphics.TOP | Graphics.RIGHT);
        g.drawRect(2, 308, 101, 9);
        g.setColor(0xff3020);
        g.fillRect(3, 309, health, 8);
    }

    public void drawEffects(Graphics g) {
        if (deathblowTicks <= 0) {
            return;
        }
        deathblowTicks--;
        // deathblowTicks drops before phase is taken, so phase runs 1 to 12; by phase % 3 the
        // overlay goes effect A, effect B, special, and repeats.
        int phase = DEATHBLOW_TICKS - deathblowTicks;
        for (int i = 0; i < blowShots.size(); i++) {
            Projectile blow = (Projectile) blowShots.elementAt(i);
            blow.animIndex = phase % (Player2.actorType == 0 ? 4 : 2);
            blow.draw(g);
        }
        switch (phase % 3) {
            case 0:
                player.drawSpecial(g);
                break;
            case 1:
                player.drawEffectA(g);
                break;
            default:
                player.drawEffectB(g);
                break;
        }
        if (deathblowTicks == 0) {
            blowShots.removeAllElements();
        }
    }

    public void handleKey(int keyCode) {
        if (gameOver || stagePassed) {
            return;
        }
        switch (keyCode) {
            case Player2.KEY_2:
                player.moveUp();
                break;
            case Player2.KEY_8:
                player.moveDown();
                break;
            case Player2.KEY_4:
                player.moveLeft();
                break;
            case Player2.KEY_6:
                player.moveRight();
                break;
            case Player2.KEY_5:
                fireOn = !fireOn;
                break;
            case Player2.KEY_3:
                // Free, the rider steps off where it sits and the dragon stays; called back, the
                // rider is drawn on the dragon's back again.
                player.grounded = !player.grounded;
                player.frameIndex = player.grounded ? 0 : 7;
                break;
            case Player2.KEY_1:
                deathblow();
                break;
        }
    }

    void deathblow() {
        if (bombs <= 0 || deathblowTicks > 0) {
            return;
        }
        bombs--;
        deathblowTicks = DEATHBLOW_TICKS;
        // Three shots from the dragon's position, 8 pixels apart, fanning out with dx -6, 0 and 6
        // and dy -14.
        for (int i = -1; i <= 1; i++) {
            blowShots.addElement(new Projectile(player.worldX + 8 * i, player.worldY, 0, 6 * i, -14, true));
        }
        // Each enemy that isVisible accepts takes 50 damage; the walk runs from the end because
        // hitEnemy removes the enemies it kills.
        for (int i = enemies.size() - 1; i >= 0; i--) {
            Enemy enemy = (Enemy) enemies.elementAt(i);
            if (isVisible(enemy)) {
                hitEnemy(enemy, 50);
            }
        }
    }

    public void handleKeyReleased() {
        player.stopMoving();
    }

    public void advanceStage() {
        stage++;
    }

    public void finishGame() {
        MusicPlayer.releaseTrack();
    }

    /** Player shots on enemies, enemies and their shots on the player, items taken, stage end. */
    void checkHits() {
        if (gameOver || stagePassed) {
            return;
        }
        // Each player shot hits at most one enemy: the first overlap found, walking enemies from
        // the end, takes the damage, and the shot is removed.
        for (int i = playerShots.size() - 1; i >= 0; i--) {
            Projectile shot = (Projectile) playerShots.elementAt(i);
            int[] r = shot.animFrames[Player2.actorType][shot.frame];
            for (int j = enemies.size() - 1; j >= 0; j--) {
                Enemy enemy = (Enemy) enemies.elementAt(j);
                // With power 2, a dragon shot of frame 2 deals 3.
                if (overlap(shot.posX, shot.posY, r[2], r[3], enemy.x, enemy.y, enemyWidth(enemy), enemyHeight(enemy))) {
                    // Dragon fire hurts more with power; the rider's small shots take 1.
                    hitEnemy(enemy, shot.frame < 4 ? 1 + power : 1);
                    playerShots.removeElementAt(i);
                    break;
                }
            }
        }
        for (int i = enemyShots.size() - 1; i >= 0; i--) {
            Projectile shot = (Projectile) enemyShots.elementAt(i);
            int[] r = shot.frameRects[shot.frame];
            if (hitsPlayer(shot.posX, shot.posY, r[2], r[3])) {
                enemyShots.removeElementAt(i);
                hurt(10);
            }
        }
        // An enemy touching the player is not removed, so contact costs 5 on every frame it lasts,
        // once for each overlapping enemy.
        for (int i = 0; i < enemies.size(); i++) {
            Enemy enemy = (Enemy) enemies.elementAt(i);
            if (hitsPlayer(enemy.x, enemy.y, enemyWidth(enemy), enemyHeight(enemy))) {
                hurt(5);
            }
        }
        for (int i = items.size() - 1; i >= 0; i--) {
            Item item = (Item) items.elementAt(i);
            int[] r = itemRect(item);
            if (hitsPlayer(item.x, item.y, r[2], r[3])) {
                items.removeElementAt(i);
                take(item);
            }
        }
        // The stage passes only when all of its rows have been sent and no enemy is left; items
        // and shots still on screen do not hold it back.
        if (!gameOver && enemies.isEmpty() && nextRow >= rowsInStage()) {
            stagePassed = true;
        }
    }

    /**
     * lifetime serves as hit points, and the alive check keeps a dead enemy from scoring twice. A
     * kill scores 10 * (type + 1), 40 for type 3, and one time in three drops an item of random
     * state 0 to 3, with dx -2 or 2 and dy 3.
     */
    void hitEnemy(Enemy enemy, int damage) {
        enemy.lifetime -= damage;
        if (enemy.lifetime <= 0 && enemy.alive) {
            enemy.alive = false;
            enemies.removeElement(enemy);
            score += 10 * (enemy.type + 1);
            if (Enemy.random.nextInt(3) == 0) {
                items.addElement(new Item(enemy.x, enemy.y, Enemy.random.nextInt(4),
                        Enemy.random.nextInt(2) == 0 ? -2 : 2, 3, true));
            }
        }
    }

    /**
     * Damage past zero is lost: at health 8 a hit of 10 costs a life and health restarts at 100;
     * losing the last life leaves lives and health at 0 and sets gameOver.
     */
    void hurt(int damage) {
        if (gameOver) {
            return;
        }
        health -= damage;
        if (health <= 0) {
            lives--;
            if (lives <= 0) {
                lives = 0;
                health = 0;
                gameOver = true;
            } else {
                health = FULL_HEALTH;
            }
        }
    }

    /** Item states: 0 power up to 3, 1 a bomb, 2 bonus 100, 3 bonus 500. */
    void take(Item item) {
        switch (item.state) {
            case 0:
                if (power < MAX_POWER) {
                    power++;
                }
                break;
            case 1:
                bombs++;
                break;
            case 2:
                score += 100;
                break;
            default:
                score += 500;
                break;
        }
    }

    /** The dragon, and the rider too while it is free. */
    boolean hitsPlayer(int x, int y, int w, int h) {
        // grounded is the free state here: the rider's box, sized by frameIndex, is tested only
        // then.
        int[] pose = player.frameTable[Player2.actorType][player.poseIndex];
        if (overlap(x, y, w, h, player.worldX, player.worldY, pose[2], pose[3])) {
            return true;
        }
        int[] rider = player.frameTable[Player2.actorType][player.frameIndex];
        return player.grounded && overlap(x, y, w, h, player.posX, player.posY, rider[2], rider[3]);
    }

    static boolean overlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        // Strict comparisons, so boxes that only share an edge do not overlap: a at x 0, 10 wide,
        // and b at x 10 give 10 < 10, false.
        return ax < bx + bw && bx < ax + aw && ay < by + bh && by < ay + ah;
    }

    static boolean onStage(int x, int y, int w, int h) {
        // Widens the box by MARGIN on every side before asking MainCanvas: a 16-wide shot at x -70
        // is asked about as x -134, 144 wide.
        return MainCanvas.isOnScreen(x - MARGIN, y - MARGIN, w + 2 * MARGIN, h + 2 * MARGIN);
    }

    static boolean isVisible(Enemy enemy) {
        // Unwidened, unlike onStage: only enemies that pass this fire and take the bomb's damage.
        return MainCanvas.isOnScreen(enemy.x, enemy.y, enemyWidth(enemy), enemyHeight(enemy));
    }

    /** Types 0, 8, 9, 11 and 12 draw their whole image; the others one of two frames side by side. */
    static int enemyWidth(Enemy enemy) {
        Image image = Enemy.enemyImages[enemy.type];
        switch (enemy.type) {
            case 0:
            case 8:
            case 9:
            case 11:
            case 12:
                return image.getWidth();
        }
        return image.getWidth() / 2;
    }

    static int enemyHeight(Enemy enemy) {
        return Enemy.enemyImages[enemy.type].getHeight();
    }

    static int[] itemRect(Item item) {
        // Maps item states 0 to 3 to frames 0, 4, 10 and 14; any other state falls to 14.
        return Item.frameRects[item.state == 0 ? 0 : item.state == 1 ? 4 : item.state == 2 ? 10 : 14];
    }
}
