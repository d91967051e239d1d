/*
 * Drives a full-screen 240x320 game shell as a state machine keyed on the static state field.
 * paint draws the screen for the current state and keyPressed moves between states, so splash
 * logos, menus, help, sound settings, character selection, stage intro, play, pause and high score
 * each have a case in both switches. Play itself is delegated to a GameEngine, which is replaced
 * with a new instance between stages and after a run ends, carrying over only the fields copied by
 * hand. Timed transitions count paints through the shared static transitionTicks, and each
 * transition resets it to 0 when it finishes. The best score persists as one int record in a
 * record store; it is written when a run beats it and read when a new game starts.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class MainCanvas extends Canvas {
    /**
     * Logical screen size used for every full-screen fill, clip reset and centring; the hard-coded
     * layout coordinates, such as the centre point 120,160, assume these values.
     */
    public static final int SCREEN_WIDTH = 240;
    public static final int SCREEN_HEIGHT = 320;

    protected static final Font SMALL_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    protected static final Font MEDIUM_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    protected static final Font LARGE_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

    /**
     * Negative codes for the arrow, fire and soft keys; keyPressed compares raw key codes against
     * these directly.
     */
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_FIRE = -5;
    public static final int KEY_LEFT_SOFT = -6;
    public static final int KEY_RIGHT_SOFT = -7;

    /**
     * Numeric keys as their character codes '0' through '9'; drawSplash sends KEY_0 to itself to
     * end a splash.
     */
    public static final int KEY_0 = 0x30;
    public static final int KEY_1 = 0x31;
    public static final int KEY_2 = 0x32;
    public static final int KEY_3 = 0x33;
    public static final int KEY_4 = 0x34;
    public static final int KEY_5 = 0x35;
    public static final int KEY_6 = 0x36;
    public static final int KEY_7 = 0x37;
    public static final int KEY_8 = 0x38;
    public static final int KEY_9 = 0x39;

    /**
     * Screen states held in state; the four splash states count up from -3 to 0, and keyPressed
     * steps through them in that order before reaching the main menu.
     */
    protected static final int STATE_SPLASH_MOTION = -3;
    protected static final int STATE_SPLASH_SINA = -2;
    protected static final int STATE_SPLASH_LOGO = -1;
    protected static final int STATE_SPLASH_LOGO3 = 0;
    protected static final int STATE_INIT = 1;
    protected static final int STATE_MAIN_MENU = 2;
    protected static final int STATE_INGAME_MENU = 3;
    protected static final int STATE_SOUND_OPTIONS = 4;
    protected static final int STATE_HELP = 5;
    protected static final int STATE_ABOUT = 6;
    protected static final int STATE_CHARACTER_SELECT = 7;
    protected static final int STATE_STAGE_INTRO = 8;
    protected static final int STATE_PLAYING = 9;
    protected static final int STATE_PAUSED = 11;
    protected static final int STATE_RESERVED_12 = 12;
    protected static final int STATE_STAGE_LABEL = 13;
    protected static final int STATE_HIGH_SCORE = 14;

    GameEngine engine;
    Player2 menuScreen;
    /**
     * Static, so it is shared by every instance; it starts at STATE_SPLASH_LOGO, so the "logo" and
     * "Logo3" splashes are the ones shown on launch before the main menu.
     */
    public static int state = STATE_SPLASH_LOGO;
    /**
     * Image for the current splash, loaded lazily by drawSplash and set back to null by keyPressed
     * so the next splash loads its own.
     */
    Image splashImage;
    Image selectIconImage;
    Image tempImage;
    /**
     * These static images load when the class initialises; loadImage returns null for any file it
     * cannot read.
     */
    static Image newLogoImage = loadImage("newlogo");
    static Image newMenuImage = loadImage("newmenu");
    static Image midMenuImage = loadImage("midmenu");
    /**
     * Cursor on the main menu, 0 to menuItems.length - 1; drawMainMenu places the selector 28 px
     * further down per entry.
     */
    int menuIndex = 0;
    /**
     * Flipped on each menu paint, so the selector alternates between the two halves of its image.
     */
    boolean blinkFlag;
    /**
     * Paints shown for the current splash; reset to 0 whenever a splash ends.
     */
    int splashFrame = 0;
    static Image select1Image = loadImage("select1");
    static Image select2Image = loadImage("select2");
    static Image select3Image = loadImage("select3");
    static Image dragon1Image = loadImage("dragon1");
    static Image dragon2Image = loadImage("dragon2");
    int[][] iconRegions = new int[][] {{0, 0, 36, 33}, {37, 0, 35, 34}};
    String[] roleNames = new String[] {"role1", "role2"};
    /**
     * Chosen character, 0 or 1 as bounded by roleNames.length; passed to player.loadActor, and
     * reset to 0 whenever a run returns to the main menu.
     */
    int roleIndex = 0;
    /**
     * Animation counter shared by both dragons; it runs 0 to 7 and advances once per paint of the
     * character select screen.
     */
    int animFrame = 0;
    int spareCounter = 0;
    int spareValue;
    Image cachedImage;
    int spareLimit = 0;
    int[] frameIndexTable = new int[] {0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2};
    boolean toggle;
    /**
     * Counts paints in STATE_STAGE_LABEL: the label is drawn on the first paint and the stage
     * starts on the second.
     */
    int stageLabelTicks = 0;
    /**
     * Static paint counter shared by the stage intro, stage pass and game over transitions; each
     * resets it to 0 when it completes, so only one of them may run at a time.
     */
    static int transitionTicks = 0;
    boolean spareFlag;
    public static final String[] credits = new String[] {
        "Studio.example", "DragonFlame", "Version 1.0.0", "Design and Program", "by Studio.example",
        "Copyright 2006 ", "Studio.example", "All rights reserved.", "www.studio.example"
    };
    /**
     * Constructing the player loads the menu track into MusicPlayer's static player without
     * starting it.
     */
    MusicPlayer musicPlayer = new MusicPlayer();
    /**
     * Current help page, stepped by the left and right keys and brought back into range by
     * drawHelpScreen.
     */
    int helpPage;
    static final String[] helpLines = new String[] {
        "Game key",
        "Key 2 : Up ",
        "Key 8 : Down ",
        "Key 4 : Left ",
        "Key 6 : Right ",
        "Key 5 : Bullet on - off",
        "Key 3 : Set free dragon",
        " to attack",
        "Key 1 : Deathblow",
        "Left Soft Key : Pop up menu",
        "Right Soft Key : Pause / Cancel"
    };

    static {
        System.out.println(20);
    }

    /**
     * Set by drawHelpScreen on each paint; keyPressed reads it to stop the right key at the last
     * page.
     */
    int helpPageCount;
    /**
     * True when the in-game menu was the last menu painted; help and sound options use it to pick
     * the menu they return to.
     */
    boolean inGame = false;
    int optionIndex;
    /**
     * Only the length is read here: the main menu wraps over all six entries and the in-game menu
     * over the first five. inGame is false when this array is built, so the third entry is fixed
     * at that point.
     */
    String[] menuItems = new String[] {
        "开始游戏",
        "帮        助",
        inGame ? "返回菜单" : "关        于",
        "最高分",
        "设置",
        "退出游戏"
    };
    /**
     * When true, playMusic returns without stopping or starting anything.
     */
    boolean soundMuted;
    /**
     * Sound menu cursor: 0 selects on and 1 selects off, and both keys wrap between them.
     */
    int soundOption;
    RecordStore recordStore;
    /**
     * Best score as last read by loadHighScore, 0 until a read succeeds; saveHighScore writes
     * engine.score without updating this field.
     */
    int highScore;

    public MainCanvas() {
        // Full-screen mode gives the canvas the whole display, with no title or soft key labels.
        setFullScreenMode(true);
        engine = new GameEngine();
    }

    // Logo and menu items
    public void drawTitleBackground(Graphics graphics) {
        graphics.drawImage(newLogoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(newMenuImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Draws the logo and menu art, then the selector at x 20 and y 83 + 28 * menuIndex, so entry 2
     * sits at y 139. The source x alternates between 0 and half the icon width on each paint, so
     * the two halves of the icon image blink in turn.
     */
    public void drawMainMenu(Graphics graphics) {
        // Loaded on first use, because starting a game sets it back to null.
        if (selectIconImage == null) {
            selectIconImage = loadImage("selectIcon");
        }
        drawTitleBackground(graphics);
        blinkFlag = !blinkFlag;
        SpriteRenderer.drawImageAligned(graphics, selectIconImage, 20, 83 + 28 * menuIndex,
                                        blinkFlag ? 0 : selectIconImage.getWidth() / 2,
                                        0,
                                        17,
                                        15,
                                        Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Same blinking selector as the main menu, drawn over the mid-menu art with entries 34 px
     * apart from y 85, so option 4 sits at y 221.
     */
    public void drawInGameMenu(Graphics graphics) {
        if (selectIconImage == null) {
            selectIconImage = loadImage("selectIcon");
        }
        graphics.drawImage(newLogoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(midMenuImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        blinkFlag = !blinkFlag;
        SpriteRenderer.drawImageAligned(graphics, selectIconImage, 25, 85 + 34 * optionIndex,
                                        blinkFlag ? 0 : selectIconImage.getWidth() / 2,
                                        0,
                                        17,
                                        15,
                                        Graphics.TOP | Graphics.LEFT);
    }

    // Two-tone text: the lower part is redrawn in a darker shade
    public static void drawShadowText(Graphics graphics, String text, int x, int y) {
        // The first pass draws the whole line in the light colour. The second pass is clipped to
        // start 8 px lower and repaints only the lower part darker. x is the text centre. The clip
        // is reset to the full screen afterwards.
        graphics.setClip(0, y, SCREEN_WIDTH, 20);
        graphics.setColor(0xffb415);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
        graphics.setClip(0, y + 8, SCREEN_WIDTH, 20);
        graphics.setColor(0xd98000);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    public void fillScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * logoType 1 to 4 picks the "motion", "sina", "logo" or "Logo3" image once per splash. Each
     * paint increments splashFrame; paints 1 to 7 show the image centred on white, and the eighth
     * calls keyPressed(KEY_0), which advances exactly as a real key press would.
     */
    public void drawSplash(Graphics graphics, int logoType) {
        if (splashImage == null) {
            switch (logoType) {
                case 1:
                    splashImage = loadImage("motion");
                    break;
                case 2:
                    splashImage = loadImage("sina");
                    break;
                case 3:
                    splashImage = loadImage("logo");
                    break;
                case 4:
                    splashImage = loadImage("Logo3");
                    break;
            }
        }
        // The pre-increment means the image shows on seven paints, not eight.
        if (++splashFrame < 8) {
            fillScreen(graphics, 0xffffff);
            graphics.drawImage(splashImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            keyPressed(KEY_0);
        }
    }

    /**
     * Draws the selection background, the two character icons cut from fixed regions of select2, a
     * cursor 80 px lower for role 1 than for role 0, and then the dragons. With the offsets paint
     * passes (30, 50), the cursor sits at y 107 for role 0 and at y 187 for role 1.
     */
    public void drawCharacterSelect(Graphics graphics, int startX, int startY) {
        graphics.drawImage(select1Image, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawImageRegion(graphics, select2Image, 35 + startX, 75 + startY, 0, 0, 36, 33);
        drawImageRegion(graphics, select2Image, 35 + startX, 140 + startY + 15, 37, 0, 35, 34);
        graphics.drawImage(select3Image, 29 + startX, 57 + startY + 80 * roleIndex, Graphics.TOP | Graphics.LEFT);
        drawRoles(graphics, startX, startY);
    }

    /**
     * Animates only the selected character; the other is drawn still on the third cell of its
     * strip, 3 px right of where the animated one stands.
     */
    public void drawRoles(Graphics graphics, int startX, int startY) {
        switch (roleIndex) {
            case 0:
                drawDragon1Frames(graphics, startX, startY);
                // dragon2 gets the extra 15 px here and in case 1, so it sits at the same height
                // in both layouts.
                drawImageRegion(graphics, dragon2Image, 83 + startX, 118 + startY + 15,
                                2 * (dragon2Image.getWidth() / 3), 0,
                                dragon2Image.getWidth() / 3, dragon2Image.getHeight());
                break;
            case 1:
                drawDragon2Frames(graphics, startX, startY + 15);
                drawImageRegion(graphics, dragon1Image, 83 + startX, 53 + startY,
                                2 * (dragon1Image.getWidth() / 3), 0,
                                dragon1Image.getWidth() / 3, dragon1Image.getHeight());
                break;
        }
    }

    /**
     * Treats dragon2Image as three equal cells across its width. animFrame 0-1 shows cell 0, 2-3
     * and 6-7 show cell 1, and 4-5 show cell 2, giving a 0,1,2,1 cycle with each cell held for two
     * paints; the counter then wraps from 8 to 0.
     */
    public void drawDragon2Frames(Graphics graphics, int startX, int startY) {
        switch (animFrame) {
            case 0:
            case 1:
                drawImageRegion(graphics, dragon2Image, 80 + startX, 118 + startY, 0, 0,
                                dragon2Image.getWidth() / 3, dragon2Image.getHeight());
                break;
            case 2:
            case 3:
            case 6:
            case 7:
                drawImageRegion(graphics, dragon2Image, 80 + startX, 118 + startY,
                                dragon2Image.getWidth() / 3, 0,
                                dragon2Image.getWidth() / 3, dragon2Image.getHeight());
                break;
            case 4:
            case 5:
                drawImageRegion(graphics, dragon2Image, 80 + startX, 118 + startY,
                                2 * (dragon2Image.getWidth() / 3), 0,
                                dragon2Image.getWidth() / 3, dragon2Image.getHeight());
                break;
        }
        animFrame++;
        if (animFrame == 8) {
            animFrame = 0;
        }
    }

    /**
     * Same three-cell cycle as drawDragon2Frames, drawn for dragon1 at y 53 + startY; both share
     * animFrame, and only one of them runs per paint.
     */
    public void drawDragon1Frames(Graphics graphics, int startX, int startY) {
        switch (animFrame) {
            case 0:
            case 1:
                drawImageRegion(graphics, dragon1Image, 80 + startX, 53 + startY, 0, 0,
                                dragon1Image.getWidth() / 3, dragon1Image.getHeight());
                break;
            case 2:
            case 3:
            case 6:
            case 7:
                drawImageRegion(graphics, dragon1Image, 80 + startX, 53 + startY,
                                dragon1Image.getWidth() / 3, 0,
                                dragon1Image.getWidth() / 3, dragon1Image.getHeight());
                break;
            case 4:
            case 5:
                drawImageRegion(graphics, dragon1Image, 80 + startX, 53 + startY,
                                2 * (dragon1Image.getWidth() / 3), 0,
                                dragon1Image.getWidth() / 3, dragon1Image.getHeight());
                break;
        }
        animFrame++;
        if (animFrame == 8) {
            animFrame = 0;
        }
    }

    /**
     * Dispatches on state. Timed screens advance by counting paints, so their speed depends on how
     * often the canvas is repainted. Some cases also change fields: the two menu cases set inGame,
     * and character select clears engine.gameOver.
     */
    protected void paint(Graphics graphics) {
        toggle = !toggle;
        switch (state) {
            case STATE_SPLASH_MOTION:
                drawSplash(graphics, 1);
                break;
            case STATE_SPLASH_SINA:
                drawSplash(graphics, 2);
                break;
            case STATE_SPLASH_LOGO:
                drawSplash(graphics, 3);
                break;
            case STATE_SPLASH_LOGO3:
                drawSplash(graphics, 4);
                break;
            case STATE_MAIN_MENU:
                inGame = false;
                fillScreen(graphics, 0xffffff);
                drawMainMenu(graphics);
                break;
            case STATE_INGAME_MENU:
                inGame = true;
                drawInGameMenu(graphics);
                break;
            case STATE_SOUND_OPTIONS:
                fillScreen(graphics, 0);
                drawSoundOptions(graphics, 20, 50);
                break;
            case STATE_HELP:
                fillScreen(graphics, 0xffffff);
                drawHelpScreen(graphics);
                break;
            case STATE_ABOUT:
                fillScreen(graphics, 0xffffff);
                drawAboutScreen(graphics);
                break;
            case STATE_CHARACTER_SELECT:
                engine.gameOver = false;
                drawCharacterSelect(graphics, 30, 50);
                break;
            case STATE_STAGE_INTRO:
                // Called on every paint of the intro, before the stage is drawn under the closing
                // bars.
                engine.resetStage();
                engine.drawBackground(graphics);
                engine.drawSprites(graphics);
                engine.drawHud(graphics);
                engine.drawEffects(graphics);
                drawStageTransitionIn(graphics);
                break;
            case STATE_PLAYING:
                // The game over and pass overlays draw over the rendered frame; each ends by
                // replacing engine and leaving STATE_PLAYING.
                engine.render(graphics);
                if (engine.gameOver) {
                    drawGameOver(graphics);
                }
                if (engine.stagePassed) {
                    drawPassTransition(graphics);
                }
                break;
            case STATE_PAUSED:
                // Only the pause text is drawn; nothing clears the screen first.
                drawShadowText(graphics, "Pause", 120, 160);
                break;
            case STATE_RESERVED_12:
                break;
            case STATE_STAGE_LABEL:
                fillScreen(graphics, 0);
                drawStageLabel(graphics);
                break;
            case STATE_HIGH_SCORE:
                fillScreen(graphics, 0);
                drawHighScore(graphics);
                break;
        }
    }

    /**
     * Runs when the canvas leaves the display; a game in progress drops to the pause screen, and
     * only the right soft key resumes it.
     */
    public void hideNotify() {
        if (state == STATE_PLAYING) {
            state = STATE_PAUSED;
        }
    }

    public void drawStageLabel(Graphics graphics) {
        stageLabelTicks++;
        if (stageLabelTicks == 1) {
            graphics.setColor(255);
            drawShadowText(graphics, "stage     " + engine.stage, 120, 160);
        } else if (stageLabelTicks == 2) {
            // The stage table loads on the second paint, after the label has been shown once.
            GameEngine.loadStageTable();
            stageLabelTicks = 0;
            state = STATE_STAGE_INTRO;
        }
    }

    /**
     * Two black bars open outward from the centre: at tick t each bar is 120 - 4t px wide, so t =
     * 0 covers the screen, t = 10 leaves the middle 80 px open, and t = 29 leaves 4 px bars. On
     * the thirtieth paint play starts and the counter resets.
     */
    public void drawStageTransitionIn(Graphics graphics) {
        if (transitionTicks < 30) {
            graphics.setColor(255);
            drawShadowText(graphics, "stage     " + engine.stage, 120, 160);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 120 - transitionTicks * 4, SCREEN_HEIGHT);
            graphics.fillRect(120 + transitionTicks * 4, 0, 120 - transitionTicks * 4, SCREEN_HEIGHT);
        }
        transitionTicks++;
        if (transitionTicks == 30) {
            state = STATE_PLAYING;
            transitionTicks = 0;
        }
    }

    /**
     * For 50 paints, bars grow inward from both edges by 2 px per tick (98 px each at tick 49)
     * over a "Pass" message, or "Congratulation!" once engine.stage is 6 or more. The player's
     * horizontal speed is held at 0 and slideY at -4 throughout.
     */
    public void drawPassTransition(Graphics graphics) {
        if (transitionTicks < 50) {
            if (engine.stage < 6) {
                drawShadowText(graphics, "Pass", 120, 160);
            } else {
                drawShadowText(graphics, "Congratulation!", 120, 160);
            }
            graphics.setColor(0);
            engine.player.speedX = 0;
            engine.player.slideY = -4;
            graphics.fillRect(0, 0, transitionTicks * 2, SCREEN_HEIGHT);
            graphics.fillRect(SCREEN_WIDTH - transitionTicks * 2, 0, transitionTicks * 2, SCREEN_HEIGHT);
        }
        transitionTicks++;
        if (transitionTicks == 50) {
            // Below stage 6 the run continues on a new GameEngine. advanceStage runs first and the
            // stage is read afterwards; then score, lives, stage, power and bombs are copied
            // across and the chosen character is reloaded, while all other engine state starts
            // fresh.
            if (engine.stage < 6) {
                engine.advanceStage();
                int prevStage = engine.stage;
                int power = engine.power;
                int bombs = engine.bombs;
                int lives = engine.lives;
                int score = engine.score;
                engine = null;
                engine = new GameEngine();
                engine.score = score;
                engine.lives = lives;
                engine.stage = prevStage;
                engine.power = power;
                engine.bombs = bombs;
                engine.player.loadActor(roleIndex);
                state = STATE_STAGE_INTRO;
                transitionTicks = 0;
            } else {
                // A failed save is logged and the run still ends.
                if (highScore < engine.score) {
                    try {
                        saveHighScore();
                        System.out.println("engine.score=" + engine.score + "      maxscore=" + highScore);
                    } catch (Exception e) {
                        System.out.println("rms error");
                    }
                }
                // At stage 6 or later the run ends: the engine is finished and replaced by a new
                // one at stage 1, and control returns to the main menu.
                engine.finishGame();
                engine = null;
                engine = new GameEngine();
                engine.stage = 1;
                roleIndex = 0;
                state = STATE_MAIN_MENU;
                transitionTicks = 0;
            }
        }
    }

    /**
     * The counter increments first. Ticks 1 to 29 grow bars by 3 px per tick from each edge (87 px
     * each at tick 29), ticks 30 to 49 show Game Over on black, and tick 50 saves a beaten high
     * score, replaces the engine keeping only its stage, and returns to the main menu.
     */
    public void drawGameOver(Graphics graphics) {
        graphics.setColor(0);
        transitionTicks++;
        if (transitionTicks < 30) {
            graphics.fillRect(0, 0, transitionTicks * 3, SCREEN_HEIGHT);
            graphics.fillRect(SCREEN_WIDTH - transitionTicks * 3, 0, transitionTicks * 3, SCREEN_HEIGHT);
        } else if (transitionTicks < 50) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            drawShadowText(graphics, "Game Over", 120, 150);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            drawShadowText(graphics, "Game Over", 120, 150);
            // highScore holds the value read when this game started, so a save happens only when
            // the stored best is beaten.
            if (highScore < engine.score) {
                try {
                    saveHighScore();
                    System.out.println("engine.score=" + engine.score + "      maxscore=" + highScore);
                } catch (Exception e) {
                    System.out.println("rms error");
                }
            }
            int prevStage = engine.stage;
            engine = null;
            engine = new GameEngine();
            engine.stage = prevStage;
            roleIndex = 0;
            state = STATE_MAIN_MENU;
            transitionTicks = 0;
        }
    }

    public void drawAboutScreen(Graphics graphics) {
        fillScreen(graphics, 0);
        graphics.setFont(MEDIUM_FONT);
        drawShadowText(graphics, "About", 120, 15);
        graphics.setFont(SMALL_FONT);
        for (int i = 0; i < credits.length; i++) {
            drawShadowText(graphics, credits[i], 120, 40 + i * 25);
        }
    }

    /**
     * Releases the current player before loading the next track, so only one player is held at a
     * time; nothing happens while muted. Callers pick stage tracks as 1 + stage % 3.
     */
    public void playMusic(int trackIndex) {
        if (soundMuted) return;
        MusicPlayer.releaseTrack();
        MusicPlayer.playTrack(trackIndex);
    }

    public void drawHelpScreen(Graphics graphics) {
        fillScreen(graphics, 0);
        helpPageCount = (helpLines.length - 1) / 6 + 1;
        if (helpPage >= helpPageCount || helpPage < 0) {
            // An out-of-range page wraps rather than clamps, so -1 becomes 1 and 2 becomes 0; this
            // holds for any page from -helpPageCount upward.
            helpPage = (helpPage + helpPageCount) % helpPageCount;
        }
        int lineStart = helpPage * 6;
        graphics.setFont(MEDIUM_FONT);
        drawShadowText(graphics, "Game Help", 120, 15);
        graphics.setFont(SMALL_FONT);
        graphics.setColor(0xf0f0ff);
        // The loop stops at the end of the array, so the last page may be short.
        for (int l = 0; l < 6 && lineStart + l < helpLines.length; l++) {
            graphics.drawString(helpLines[lineStart + l], 120, 40 + 25 * l, Graphics.TOP | Graphics.HCENTER);
        }
        if (helpPage != 0) {
            // The arrows sit on either side of x 120.
            graphics.drawString("<<", 118, 280, Graphics.TOP | Graphics.RIGHT);
        }
        // ">>" shows on every page but the last, and "<<" on every page but the first.
        if (helpPage != helpPageCount - 1) {
            graphics.drawString(">>", 122, 280, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Each state reads only its own keys and ignores the rest, while every splash state advances
     * on any key. Menu cursors wrap at both ends, and fire and the left soft key both act as
     * select.
     */
    public void keyPressed(int keyCode) {
        switch (state) {
            case STATE_SPLASH_MOTION:
                splashFrame = 0;
                splashImage = null;
                state = STATE_SPLASH_SINA;
                break;
            case STATE_SPLASH_SINA:
                splashFrame = 0;
                splashImage = null;
                state = STATE_SPLASH_LOGO;
                break;
            case STATE_SPLASH_LOGO:
                splashFrame = 0;
                splashImage = null;
                state = STATE_SPLASH_LOGO3;
                break;
            case STATE_SPLASH_LOGO3:
                splashFrame = 0;
                splashImage = null;
                state = STATE_MAIN_MENU;
                playMusic(0);
                break;
            case STATE_MAIN_MENU:
                switch (keyCode) {
                    case KEY_UP:
                        if (menuIndex > 0) {
                            menuIndex--;
                        } else {
                            // Up from the first entry wraps to the last, index 5.
                            menuIndex = menuItems.length - 1;
                        }
                        break;
                    case KEY_DOWN:
                        if (menuIndex < menuItems.length - 1) {
                            menuIndex++;
                        } else {
                            menuIndex = 0;
                        }
                        break;
                    case KEY_LEFT_SOFT:
                    case KEY_FIRE:
                        switch (menuIndex) {
                            // The saved best is read first, so the end-of-run comparison uses it.
                            // The selector icon is released and reloads when a menu is next drawn.
                            // Stage and score are set after startNewGame, so the run begins at
                            // stage 1 with 0 points.
                            case 0:
                                loadHighScore();
                                selectIconImage = null;
                                state = STATE_CHARACTER_SELECT;
                                engine.startNewGame();
                                engine.stage = 1;
                                engine.score = 0;
                                break;
                            case 1:
                                state = STATE_HELP;
                                break;
                            case 2:
                                state = STATE_ABOUT;
                                break;
                            case 3:
                                state = STATE_SOUND_OPTIONS;
                                MusicPlayer.releaseTrack();
                                break;
                            case 4:
                                loadHighScore();
                                state = STATE_HIGH_SCORE;
                                break;
                            case 5:
                                // destroyApp throws on purpose so the exit ad screen stays up.
                                try {
                                    GameMIDlet.exit();
                                } catch (MIDletStateChangeException e) {
                                }
                                break;
                        }
                        break;
                }
                break;
            case STATE_INGAME_MENU:
                switch (keyCode) {
                    case KEY_UP:
                        if (optionIndex > 0) {
                            optionIndex--;
                        } else {
                            // The in-game menu cycles through five options, 0 to 4, one fewer than
                            // menuItems holds.
                            optionIndex = menuItems.length - 2;
                        }
                        break;
                    case KEY_DOWN:
                        if (optionIndex < menuItems.length - 2) {
                            optionIndex++;
                        } else {
                            optionIndex = 0;
                        }
                        break;
                    case KEY_LEFT_SOFT:
                    case KEY_FIRE:
                        switch (optionIndex) {
                            case 0:
                                state = STATE_PLAYING;
                                // Resuming restarts the stage music: stage 1 plays track 2, stage
                                // 2 plays track 3, and stage 3 plays track 1.
                                playMusic(1 + engine.stage % 3);
                                break;
                            case 1:
                                state = STATE_HELP;
                                break;
                            case 2:
                                state = STATE_MAIN_MENU;
                                playMusic(0);
                                break;
                            case 3:
                                state = STATE_SOUND_OPTIONS;
                                MusicPlayer.releaseTrack();
                                break;
                            case 4:
                                // destroyApp throws on purpose so the exit ad screen stays up.
                                try {
                                    GameMIDlet.exit();
                                } catch (MIDletStateChangeException e) {
                                }
                                break;
                        }
                        break;
                }
                break;
            case STATE_SOUND_OPTIONS:
                switch (keyCode) {
                    case KEY_UP:
                        if (soundOption > 0) {
                            soundOption--;
                        } else {
                            soundOption = 1;
                        }
                        break;
                    case KEY_DOWN:
                        if (soundOption < 1) {
                            soundOption++;
                        } else {
                            soundOption = 0;
                        }
                        break;
                    case KEY_LEFT_SOFT:
                    case KEY_FIRE:
                        // Selecting stores the mute flag. Returning to the main menu restarts the
                        // menu track, which playMusic skips if now muted; the in-game menu stays
                        // silent until play resumes.
                        switch (soundOption) {
                            case 0:
                                soundMuted = false;
                                break;
                            case 1:
                                soundMuted = true;
                                break;
                        }
                        if (!inGame) {
                            playMusic(0);
                        }
                        state = inGame ? STATE_INGAME_MENU : STATE_MAIN_MENU;
                        break;
                }
                break;
            case STATE_HELP:
                switch (keyCode) {
                    case KEY_LEFT_SOFT:
                    case KEY_RIGHT_SOFT:
                        state = inGame ? STATE_INGAME_MENU : STATE_MAIN_MENU;
                        break;
                    // Unlike the wrap in drawHelpScreen, the arrow keys stop at the first and last
                    // page.
                    case KEY_RIGHT:
                        if (helpPage < helpPageCount - 1) {
                            helpPage++;
                        }
                        break;
                    case KEY_LEFT:
                        if (helpPage > 0) {
                            helpPage--;
                        }
                        break;
                }
                break;
            case STATE_ABOUT:
                switch (keyCode) {
                    case KEY_LEFT_SOFT:
                    case KEY_RIGHT_SOFT:
                        state = STATE_MAIN_MENU;
                        break;
                }
                break;
            case STATE_CHARACTER_SELECT:
                switch (keyCode) {
                    case KEY_LEFT_SOFT:
                    case KEY_FIRE:
                        // Confirming loads the chosen character, shows the stage label and starts
                        // the stage music; the right soft key goes back without starting a game.
                        engine.player.loadActor(roleIndex);
                        state = STATE_STAGE_LABEL;
                        playMusic(1 + engine.stage % 3);
                        break;
                    case KEY_UP:
                        if (roleIndex > 0) {
                            roleIndex--;
                        } else {
                            roleIndex = roleNames.length - 1;
                        }
                        break;
                    case KEY_DOWN:
                        if (roleIndex < roleNames.length - 1) {
                            roleIndex++;
                        } else {
                            roleIndex = 0;
                        }
                        break;
                    case KEY_RIGHT_SOFT:
                        state = STATE_MAIN_MENU;
                        break;
                }
                break;
            case STATE_PLAYING:
                switch (keyCode) {
                    // The soft keys change state here, yet every key, soft keys included, is still
                    // passed to engine.handleKey afterwards.
                    case KEY_RIGHT_SOFT:
                        MusicPlayer.releaseTrack();
                        state = STATE_PAUSED;
                        break;
                    case KEY_LEFT_SOFT:
                        // The in-game menu is refused while gameOver is set or health is 0 or
                        // less.
                        if (engine.gameOver || engine.health <= 0) {
                            break;
                        }
                        MusicPlayer.releaseTrack();
                        state = STATE_INGAME_MENU;
                        break;
                }
                engine.handleKey(keyCode);
                break;
            case STATE_PAUSED:
                switch (keyCode) {
                    // Only the right soft key resumes play, and it restarts the stage track.
                    case KEY_RIGHT_SOFT:
                        state = STATE_PLAYING;
                        playMusic(1 + engine.stage % 3);
                        break;
                }
                break;
            case STATE_HIGH_SCORE:
                switch (keyCode) {
                    case KEY_LEFT_SOFT:
                    case KEY_FIRE:
                        state = STATE_MAIN_MENU;
                        break;
                }
                break;
        }
    }

    public void keyReleased(int keyCode) {
        // Every key release reaches the engine, whatever the state, without the key code.
        engine.handleKeyReleased();
    }

    public static Image loadImage(String name) {
        try {
            // Loads /images/<name>.png from the application resources; any failure prints the
            // stack trace and returns null.
            return Image.createImage("/images/" + name + ".png");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isOnScreen(int x, int y, int width, int height) {
        // True if any part of the rectangle meets the screen. With width 36, x = -36 is off and x =
        // -35 shows one column.
        if (x <= -width || x >= SCREEN_WIDTH || y <= -height || y >= SCREEN_HEIGHT) {
            return false;
        }
        return true;
    }

    /**
     * Clips to the destination rectangle and draws the whole image shifted so the source corner
     * lands on it. For example, source x 37 drawn at x 65 places the image at x 28, and only
     * columns 37 to 71 show through a 35 px clip. Anchor 0 is treated as TOP | LEFT. Nothing is
     * drawn when isOnScreen rejects the rectangle.
     */
    public static void drawImageRegion(Graphics graphics, Image image, int destX, int destY, int srcX, int srcY, int width, int height) {
        if (isOnScreen(destX, destY, width, height)) {
            graphics.setClip(destX, destY, width, height);
            graphics.drawImage(image, destX - srcX, destY - srcY, 0);
            graphics.setClip(0, 0, SCREEN_WIDTH, 640);
        }
    }

    public static void drawRegionAt(Graphics graphics, Image image, int destX, int destY, int srcX, int srcY, int width, int height) {
        if (isOnScreen(destX, destY, width, height)) {
            // Draws the source region mirrored left to right, with its top-left corner at the
            // destination; skipped when off screen.
            graphics.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_MIRROR, destX, destY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Gives per-step movement from one point toward another, using integer division that truncates
     * toward zero: from (0, 0) to (30, -12) in 10 steps gives (3, -1). When both parts truncate to
     * 0, as for a 5 px move over 10 steps, it returns (3, 3) instead. steps must not be 0, or the
     * division throws ArithmeticException.
     */
    public static int[] computeStep(int fromX, int fromY, int toX, int toY, int steps) {
        int[] result = new int[2];
        result[0] = (toX - fromX) / steps;
        result[1] = (toY - fromY) / steps;
        if (result[0] == 0 && result[1] == 0) {
            result[0] = 3;
            result[1] = 3;
        }
        return result;
    }

    public void drawHighScore(Graphics graphics) {
        drawShadowText(graphics, "High-Score    " + highScore, 120, 60);
    }

    public void drawSoundOptions(Graphics graphics, int startX, int startY) {
        fillScreen(graphics, 0);
        drawShadowText(graphics, "sound", 121 + startX, startY + 30);
        drawShadowText(graphics, "on", 120 + startX, startY + 60);
        drawShadowText(graphics, "off", 120 + startX, startY + 90);
        // The selector sits 30 px lower for off than for on. It reuses selectIconImage with the 17
        // px frame offset but does not flip blinkFlag, so it keeps the frame left by the last menu
        // paint.
        SpriteRenderer.drawImageAligned(graphics, selectIconImage, startX + 40, startY + 60 + 30 * soundOption,
                                        blinkFlag ? 0 : 17,
                                        0,
                                        17,
                                        15,
                                        Graphics.TOP | Graphics.LEFT);
    }

    public void deleteSaveData() {
        try {
            // Removes the whole store; a failure, such as there being no store yet, is printed and
            // ignored.
            RecordStore.deleteRecordStore("kbz");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openSaveData() {
        try {
            // Opens the store, creating it if absent; on failure, recordStore keeps its previous
            // value.
            recordStore = RecordStore.openRecordStore("kbz", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveHighScore() throws Exception {
        // Deleting and recreating the store leaves exactly one record, and in a new store the
        // first record gets ID 1, the ID loadHighScore reads. The score is written as a 4-byte
        // big-endian int, and errors from addRecord or closing propagate to the caller.
        deleteSaveData();
        openSaveData();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(outputStream);
        dataOut.writeInt(engine.score);
        byte[] data = outputStream.toByteArray();
        outputStream.close();
        dataOut.close();
        recordStore.addRecord(data, 0, data.length);
        recordStore.closeRecordStore();
    }

    public boolean loadHighScore() {
        openSaveData();
        try {
            // Reads record 1 as an int into highScore and returns true. Any failure, including an
            // empty store on the first run, leaves highScore unchanged, closes the store and
            // returns false.
            ByteArrayInputStream inputStream = new ByteArrayInputStream(recordStore.getRecord(1));
            DataInputStream dataIn = new DataInputStream(inputStream);
            highScore = dataIn.readInt();
            inputStream.close();
            dataIn.close();
            recordStore.closeRecordStore();
            return true;
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception ignored) {
            }
            e.printStackTrace();
            return false;
        }
    }
}
