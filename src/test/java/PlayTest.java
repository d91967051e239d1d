/*
 * Drives the game through its canvas and engine with simulated key presses and painted frames,
 * checking menus, movement, shooting, scoring, items, lives, stage progress and the stage table.
 * Most tests start a run with play, which walks the menus from Start into the playing state. The
 * others build a bare engine with engine and step it one frame per render call. Enemies go
 * straight into the engine's list through enemy, and the enemy random source gets a fixed seed so
 * later draws repeat from run to run. MainCanvas.state is static, so each check reads the state
 * left by the last key or frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class PlayTest {
    /** From the main menu's Start through character select, the stage label and the intro. */
    static GameEngine play(int role) throws Exception {
        MainCanvas c = Phone.mainMenu();
        Phone.press(MainCanvas.KEY_FIRE);
        // Role 0 presses no Down and role 1 presses it once; the first test shows Down from index
        // 0 reaches role 1.
        for (int i = 0; i < role; i++) {
            Phone.press(MainCanvas.KEY_DOWN);
        }
        Phone.press(MainCanvas.KEY_FIRE);
        // 32 frames cover the stage label and intro: the first test reaches the intro after 2
        // frames and play after 30 more.
        Phone.paint(32);
        assertEquals(MainCanvas.STATE_PLAYING, MainCanvas.state);
        // Reseeded once play starts, so every enemy random draw after this point is the same in
        // each run.
        Enemy.random = new Random(7);
        return c.engine;
    }

    static Enemy enemy(GameEngine engine, int type, int x, int y, int lifetime) {
        // Lifetime acts as the hits left: in shotsTakeMore it drops from 10 to 7 to 6 as shots
        // land.
        Enemy enemy = new Enemy(x, y, type, 0, 0, lifetime, true);
        engine.enemies.addElement(enemy);
        return enemy;
    }

    @Test
    public void startGoesThroughCharacterSelectStageLabelAndIntroToPlay() throws Exception {
        MainCanvas c = Phone.mainMenu();
        Phone.press(MainCanvas.KEY_FIRE);
        assertEquals(MainCanvas.STATE_CHARACTER_SELECT, MainCanvas.state);
        Phone.paint(1);
        // Up from the first role gives index 1 and Down brings it back to 0.
        Phone.press(MainCanvas.KEY_UP);
        assertEquals(1, c.roleIndex);
        Phone.press(MainCanvas.KEY_DOWN);
        assertEquals(0, c.roleIndex);
        // The right soft key backs out of character select to the main menu.
        Phone.press(MainCanvas.KEY_RIGHT_SOFT);
        assertEquals(MainCanvas.STATE_MAIN_MENU, MainCanvas.state);
        // Start, one Down and Fire pick role 1, which sets the static Player2.actorType and loads
        // the player image before the stage label shows.
        Phone.press(MainCanvas.KEY_FIRE);
        Phone.press(MainCanvas.KEY_DOWN);
        Phone.press(MainCanvas.KEY_FIRE);
        assertEquals(MainCanvas.STATE_STAGE_LABEL, MainCanvas.state);
        assertEquals(1, Player2.actorType);
        assertNotNull(c.engine.player.image);
        Phone.paint(2);
        assertEquals(MainCanvas.STATE_STAGE_INTRO, MainCanvas.state);
        Phone.paint(30);
        assertEquals(MainCanvas.STATE_PLAYING, MainCanvas.state);
        // stageTick counts playing frames only, so it reads 12 after 12 paints, and enemies have
        // spawned by then.
        Phone.paint(12);
        assertEquals(12, c.engine.stageTick);
        assertFalse(c.engine.enemies.isEmpty());
    }

    @Test
    public void keysMoveFireSetTheDragonFreeAndUseTheDeathblow() throws Exception {
        GameEngine engine = play(0);
        MainCanvas c = Phone.canvas();
        Player2 p = engine.player;
        // Holding 2 moves the player up 9 per frame, and holding 4 moves it left 9.
        int y = p.worldY;
        c.keyPressed(Player2.KEY_2);
        Phone.paint(1);
        assertEquals(y - 9, p.worldY);
        c.keyReleased(Player2.KEY_2);
        int x = p.worldX;
        c.keyPressed(Player2.KEY_4);
        Phone.paint(1);
        assertEquals(x - 9, p.worldX);
        c.keyReleased(Player2.KEY_4);

        // Pressing 5 turns firing on, and shots appear within 3 frames; pressing it again turns
        // firing off, so once the list is cleared no new shots come.
        Phone.press(Player2.KEY_5);
        Phone.paint(3);
        assertFalse(engine.playerShots.isEmpty());
        Phone.press(Player2.KEY_5);
        engine.playerShots.removeAllElements();
        Phone.paint(3);
        assertTrue(engine.playerShots.isEmpty());

        // Key 3 sets the dragon down. Key 8 then moves only the rider, posY down 9 while worldY
        // stays, and the grounded dragon still fires by itself.
        Phone.press(Player2.KEY_3);
        assertTrue(p.grounded);
        Phone.paint(1);
        int riderY = p.posY;
        y = p.worldY;
        c.keyPressed(Player2.KEY_8);
        Phone.paint(1);
        c.keyReleased(Player2.KEY_8);
        assertEquals(riderY + 9, p.posY);
        assertEquals(y, p.worldY);
        Phone.paint(3);
        assertFalse("the free dragon fires", engine.playerShots.isEmpty());
        Phone.press(Player2.KEY_3);
        assertFalse(p.grounded);

        // The deathblow on key 1 costs one bomb and kills this 50-lifetime enemy at once;
        // deathblowTicks is still counting on the next frame.
        Enemy enemy = enemy(engine, 8, 100, 100, 50);
        int bombs = engine.bombs;
        Phone.press(Player2.KEY_1);
        assertEquals(bombs - 1, engine.bombs);
        assertFalse(enemy.alive);
        Phone.paint(1);
        assertTrue(engine.deathblowTicks > 0);
    }

    @Test
    public void shootingAnEnemyDownRaisesTheScoreAndItemsTakenTakeEffect() throws Exception {
        GameEngine engine = play(0);
        Player2 p = engine.player;
        // A type 8 enemy with lifetime 1, 60 above the player, falls to the first shot within 8
        // frames and gives 90 points.
        Enemy enemy = enemy(engine, 8, p.worldX, p.worldY - 60, 1);
        Phone.press(Player2.KEY_5);
        Phone.paint(8);
        assertFalse(enemy.alive);
        assertEquals(90, engine.score);

        // Item states 0 to 3 dropped on the player are taken in one frame: power ends at 1, one
        // bomb is added and the score gains 100 plus 500.
        for (int state = 0; state < 4; state++) {
            engine.items.addElement(new Item(p.worldX, p.worldY, state, 0, 0, true));
        }
        int bombs = engine.bombs;
        Phone.paint(1);
        assertEquals(1, engine.power);
        assertEquals(bombs + 1, engine.bombs);
        assertEquals(90 + 100 + 500, engine.score);
    }

    @Test
    public void losingTheLastLifeEndsInGameOverWithTheHighScoreSaved() throws Exception {
        GameEngine engine = play(0);
        MainCanvas c = Phone.canvas();
        Player2 p = engine.player;
        // Save data is wiped and highScore zeroed, so the value loaded below can only come from
        // this game over.
        c.deleteSaveData();
        c.highScore = 0;
        engine.score = 4321;
        engine.lives = 1;
        engine.health = 10;
        // With one life and health 10, an enemy shot on the player ends the game in a single
        // frame.
        engine.enemyShots.addElement(new Projectile(p.worldX + 4, p.worldY + 4, 0, 0, 0, true));
        Phone.paint(1);
        assertTrue(engine.gameOver);
        assertEquals(0, engine.lives);
        // 50 frames lead from game over back to the main menu. highScore is zeroed again so that
        // loadHighScore must read 4321 from storage.
        Phone.paint(50);
        assertEquals(MainCanvas.STATE_MAIN_MENU, MainCanvas.state);
        c.highScore = 0;
        assertTrue(c.loadHighScore());
        assertEquals(4321, c.highScore);
    }

    /** Sends every row of the stage at once and bombs what shows until the stage is clear. */
    static void clearStage(GameEngine engine) throws Exception {
        // A stageTick of 1000 is past every row of the table, so all rows are sent on the next
        // frame.
        engine.stageTick = 1000;
        // Bombs and health are refilled each frame so the deathblow can always fire and the player
        // survives; 3000 frames bound the loop.
        for (int i = 0; i < 3000 && !engine.stagePassed; i++) {
            engine.bombs = 9;
            engine.health = GameEngine.FULL_HEALTH;
            Phone.press(Player2.KEY_1);
            Phone.paint(1);
        }
        assertTrue(engine.stagePassed);
    }

    @Test
    public void clearingAStageGoesOnAndClearingStageSixEndsTheRun() throws Exception {
        GameEngine engine = play(1);
        MainCanvas c = Phone.canvas();
        clearStage(engine);
        // Lives, power, score and bombs are set or read after the clear, so the asserts show these
        // values carry into stage 2.
        engine.lives = 2;
        engine.power = 3;
        int score = engine.score;
        int bombs = engine.bombs;
        // 49 frames pass the stage-clear screen into the next stage's intro.
        Phone.paint(49);
        assertEquals(MainCanvas.STATE_STAGE_INTRO, MainCanvas.state);
        assertEquals(2, c.engine.stage);
        assertEquals(score, c.engine.score);
        assertEquals(2, c.engine.lives);
        assertEquals(3, c.engine.power);
        assertEquals(bombs, c.engine.bombs);

        Phone.paint(30);
        // Stage 6 with score 40000: clearing it returns to the main menu and saves a high score of
        // at least 40000.
        c.engine.stage = 6;
        c.engine.score = 40000;
        clearStage(c.engine);
        Phone.paint(49);
        assertEquals(MainCanvas.STATE_MAIN_MENU, MainCanvas.state);
        c.highScore = 0;
        c.loadHighScore();
        assertTrue(c.highScore >= 40000);
    }

    @Test
    public void pauseResumeAndTheInGameMenu() throws Exception {
        play(0);
        MainCanvas c = Phone.canvas();
        // The right soft key toggles between pause and play, and hideNotify also pauses.
        Phone.press(MainCanvas.KEY_RIGHT_SOFT);
        assertEquals(MainCanvas.STATE_PAUSED, MainCanvas.state);
        Phone.press(MainCanvas.KEY_RIGHT_SOFT);
        assertEquals(MainCanvas.STATE_PLAYING, MainCanvas.state);
        c.hideNotify();
        assertEquals(MainCanvas.STATE_PAUSED, MainCanvas.state);
        Phone.press(MainCanvas.KEY_RIGHT_SOFT);

        // Left soft opens the in-game menu, and Fire on its first option resumes play.
        Phone.press(MainCanvas.KEY_LEFT_SOFT);
        assertEquals(MainCanvas.STATE_INGAME_MENU, MainCanvas.state);
        Phone.paint(1);
        Phone.press(MainCanvas.KEY_FIRE);
        assertEquals(MainCanvas.STATE_PLAYING, MainCanvas.state);

        Phone.press(MainCanvas.KEY_LEFT_SOFT);
        Phone.paint(1);
        // Down to the second option opens help, and left soft returns to the menu.
        Phone.press(MainCanvas.KEY_DOWN);
        Phone.press(MainCanvas.KEY_FIRE);
        assertEquals(MainCanvas.STATE_HELP, MainCanvas.state);
        Phone.press(MainCanvas.KEY_LEFT_SOFT);
        assertEquals(MainCanvas.STATE_INGAME_MENU, MainCanvas.state);

        // Option 3 opens sound options, and Fire there returns to the menu with optionIndex still
        // 3, so Up lands on option 2, which quits to the main menu.
        c.optionIndex = 3;
        Phone.press(MainCanvas.KEY_FIRE);
        assertEquals(MainCanvas.STATE_SOUND_OPTIONS, MainCanvas.state);
        Phone.paint(1);
        Phone.press(MainCanvas.KEY_FIRE);
        assertEquals(MainCanvas.STATE_INGAME_MENU, MainCanvas.state);

        Phone.press(MainCanvas.KEY_UP);
        assertEquals(2, c.optionIndex);
        Phone.press(MainCanvas.KEY_FIRE);
        assertEquals(MainCanvas.STATE_MAIN_MENU, MainCanvas.state);
    }

    /**
     * Builds an engine without the menus: the canvas is created first, then role 0 and the stage
     * table are loaded and the enemy random is seeded.
     */
    static GameEngine engine() throws Exception {
        Phone.canvas();
        GameEngine engine = new GameEngine();
        engine.player.loadActor(0);
        GameEngine.loadStageTable();
        Enemy.random = new Random(7);
        return engine;
    }

    @Test
    public void shotsTakeMoreWithPowerAndTheRiderShotsTakeOne() throws Exception {
        GameEngine engine = engine();
        // At power 2 a type 2 shot takes 3 off the lifetime, 10 to 7, and is used up; a type 4
        // shot takes 1, 7 to 6, and neither hit scores.
        engine.power = 2;
        Enemy enemy = enemy(engine, 8, 100, 100, 10);
        engine.playerShots.addElement(new Projectile(100, 100, 2, 0, 0, true));
        engine.render(Phone.g);
        assertEquals(7, enemy.lifetime);
        assertTrue(engine.playerShots.isEmpty());
        engine.playerShots.addElement(new Projectile(100, 100, 4, 0, 0, true));
        engine.render(Phone.g);
        assertEquals(6, enemy.lifetime);
        assertTrue(enemy.alive);
        assertEquals(0, engine.score);
    }

    @Test
    public void healthRunsOutIntoALifeAndPowerStopsAtThree() throws Exception {
        GameEngine engine = engine();
        Player2 p = engine.player;
        // A shot at health 10 costs a life and refills health to FULL_HEALTH without ending the
        // game.
        engine.health = 10;
        engine.enemyShots.addElement(new Projectile(p.worldX + 4, p.worldY + 4, 0, 0, 0, true));
        engine.render(Phone.g);
        assertEquals(GameEngine.START_LIVES - 1, engine.lives);
        assertEquals(GameEngine.FULL_HEALTH, engine.health);
        assertFalse(engine.gameOver);
        // Touching a type 0 enemy with lifetime 5 costs 5 health.
        enemy(engine, 0, p.worldX, p.worldY, 5);
        engine.render(Phone.g);
        assertEquals(GameEngine.FULL_HEALTH - 5, engine.health);

        // A state 0 item on the player leaves power at its cap of 3.
        engine.power = 3;
        engine.items.addElement(new Item(p.worldX, p.worldY, 0, 0, 0, true));
        engine.render(Phone.g);
        assertEquals(3, engine.power);
    }

    @Test
    public void theStageEndsOnlyWithEveryRowSentAndNoEnemyLeft() throws Exception {
        GameEngine engine = engine();
        engine.render(Phone.g);
        assertFalse(engine.stagePassed);
        // At tick 1000 every row is sent, with nextRow equal to rowsInStage, but enemies remain,
        // so the stage passes only once the list is empty.
        engine.stageTick = 1000;
        engine.render(Phone.g);
        assertEquals(engine.rowsInStage(), engine.nextRow);
        assertFalse(engine.stagePassed);
        engine.enemies.removeAllElements();
        engine.render(Phone.g);
        assertTrue(engine.stagePassed);
        // Once the stage is passed, keys 4 and 1 do nothing: the player stays put and no bomb is
        // spent.
        int x = engine.player.worldX;
        engine.handleKey(Player2.KEY_4);
        engine.handleKey(Player2.KEY_1);
        engine.render(Phone.g);
        assertEquals(x, engine.player.worldX);
        assertEquals(GameEngine.START_BOMBS, engine.bombs);

        // resetStage clears the pass flag and the row index; with no bombs, key 1 starts no
        // deathblow.
        engine.resetStage();
        assertFalse(engine.stagePassed);
        assertEquals(0, engine.nextRow);
        engine.bombs = 0;
        engine.handleKey(Player2.KEY_1);
        assertEquals(0, engine.deathblowTicks);
    }

    @Test
    public void theStageTableSendsEveryTypeAndMoreInLaterStages() throws Exception {
        engine();
        // row[0] is the stage, 1 to 6, and row[2] the enemy type, 0 to 12; row[7] is summed per
        // stage as toughness.
        boolean[] types = new boolean[13];
        int[] rows = new int[7];
        int[] toughness = new int[7];
        for (int i = 0; i < GameEngine.stageTable.length; i++) {
            int[] row = GameEngine.stageTable[i];
            types[row[2]] = true;
            rows[row[0]]++;
            toughness[row[0]] += row[7];
        }
        for (int t = 0; t < 13; t++) {
            assertTrue("type " + t, types[t]);
        }
        // Each later stage has at least as many rows and strictly more summed toughness than the
        // stage before it.
        for (int stage = 2; stage <= 6; stage++) {
            assertTrue(rows[stage] >= rows[stage - 1]);
            assertTrue(toughness[stage] > toughness[stage - 1]);
        }
    }
}
