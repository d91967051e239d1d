/*
 * A moving shot sprite drawn from shared sprite sheets. The static images are loaded once and
 * shared; each instance holds a position, a per-draw step (dx, dy) and a frame index. Every draw
 * method moves the position by one step before it draws, so a shot advances once per call. The
 * player's shots choose their sheet and rectangle by Player2.actorType, while enemy fire always
 * uses the enemy sheet. computeSteps yields the step to pass to the constructor.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Projectile {
	/**
	 * Source rectangles in the enemy fire sheet, indexed by frame in drawEnemyFire.
	 */
	int[][] frameRects =
	{// X, Y, width, height
		{0, 0, 6, 13},
		{7, 0, 6, 13},
		{14, 0, 6, 13},
		{20, 0, 6, 6},
		{26, 0, 12, 10},
	};

	/**
	 * The first index is Player2.actorType and the second is frame; only rows 0 and 1 exist, so
	 * any other actor type throws.
	 */
	int[][][] animFrames =
	{// per actor type: X, Y, width, height
		{
			{21, 0, 4, 15},
			{18, 0, 10, 16},
			{15, 0, 16, 18},
			{0, 0, 15, 22},
			{31, 0, 4, 14},
			{35, 1, 3, 13}
		},
		{
			{6, 0, 3, 22},
			{2, 22, 5, 26},
			{0, 22, 9, 29},
			{5, 60, 17, 25},
			{3, 0, 3, 13},
			{0, 0, 3, 11}
		},
	};

	private static byte flightFrames[][] = { // flight frames X, Y, width, height
		{0, 0, 38, 35},
		{38, 0, 23, 21},
		{38, 21, 19, 19},
		{57, 27, 14, 13}
	};

	private static byte[][] explosionFrames = { // explosion frames X, Y,
														// width, height
		{9, 0, 12, 39},
		{17, 39, 5, 20}
	};
	int dy;
	int dx;

	boolean visible;
	int posX;
	int posY;
	int frame = 0;
	int animIndex;
	static Image enemyFireImage;
	static Image fire1Image;
	static Image fire2Image;
	static Image superWeaponImage;


	/**
	 * Each image loads only while its field is null, so repeated calls keep the images already
	 * loaded.
	 */
	public static void loadImages() {
		if (enemyFireImage == null) {
			enemyFireImage = MainCanvas.loadImage("enemyfires");
		}
		if (superWeaponImage == null) {
			superWeaponImage = MainCanvas.loadImage("superweapon");
		}
		if (fire2Image == null) {
			fire2Image = MainCanvas.loadImage("fire2");
		}
		if (fire1Image == null) {
			fire1Image = MainCanvas.loadImage("fire1");
		}
	}


	public Projectile(int x, int y, int weaponFrame,
					  int slopeX, int slopeY, boolean visible) {
		posX = x;
		posY = y;
		frame = weaponFrame;

		dx = slopeX;
		dy = slopeY;

		this.visible = visible;
	}

	/**
	 * Picks the rectangle by animIndex, not by frame. Actor type 0 uses the flight frames of the
	 * super weapon sheet, and any other type uses the explosion frames of fire2.
	 */
	public void draw(Graphics g) {
		posX += dx;
		posY += dy;
		if (Player2.actorType == 0) {
			MainCanvas.drawImageRegion(g, superWeaponImage, posX, posY,
			flightFrames[animIndex][0],
			flightFrames[animIndex][1],
			flightFrames[animIndex][2],
			flightFrames[animIndex][3]);
		} else {
			MainCanvas.drawImageRegion(g, fire2Image, posX, posY,
			explosionFrames[animIndex][0],
			explosionFrames[animIndex][1],
			explosionFrames[animIndex][2],
			explosionFrames[animIndex][3]);
		}

	}

	public void drawFire(Graphics g) {
		if (visible) {
			posX += dx;
			posY += dy;
			MainCanvas.drawImageRegion(g,
			Player2.actorType == 0 ? fire1Image : fire2Image/*weapons image*/,
			posX, posY,
			animFrames[Player2.actorType][frame][0],
			animFrames[Player2.actorType][frame][1],
			animFrames[Player2.actorType][frame][2],
			animFrames[Player2.actorType][frame][3]);
		}
	}

	public void drawEnemyFire(Graphics g) {
		if (visible) {
			posX += dx;
			posY += dy;
			MainCanvas.drawImageRegion(g, enemyFireImage /*enemy weapons image*/,
			posX, posY,
			frameRects[frame][0],
			frameRects[frame][1],
			frameRects[frame][2],
			frameRects[frame][3]);
		}
	}

	/**
	 * Integer division truncates toward zero. For example, (0,0) to (10,50) over 20 steps gives
	 * {0, 2}, while (0,0) to (5,5) over 20 steps gives {0, 0}, which becomes {3, 3}, a move down
	 * and right whatever the target's direction. A numSteps of 0 throws ArithmeticException.
	 */
	public static int[] computeSteps(int x1, int y1, int x2, int y2, int numSteps) {
		int[] step = new int[2];
		/* slope variables */
		step[0] = ((x2 - x1) / numSteps);
		step[1] = ((y2 - y1) / numSteps);
		if ((step[0] == 0) && (step[1] == 0)) { // avoid a zero step
			step[0] = 3;
			step[1] = 3;
		}
		return step;
	}
}
