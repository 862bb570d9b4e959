/*
 * Runs a four-character, one-on-one fighting game on an MIDP Canvas. It covers the splash screens,
 * title menu, character select, loading, rounds and result screens. A thread started in the
 * constructor calls updateGame, sleeps 80 ms unless the update already took that long, then
 * requests a repaint. The integer gameStage chooses both the logic in updateGame and the drawing
 * in paint. Key callbacks only set boolean flags, which updateGame, updateHero and handleMenuInput
 * read later. The hero follows those flags and the enemy follows aiPatterns; both read static
 * tables indexed by action code, character 1 to 4 and frame, and offsets computed while drawing
 * feed the next update's hit tests.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Action codes follow the order of the sizes table: 0 stand, 1 walk, 2 punch, 3 jump, 4 hurt, 5
 * kick, 6 fall, 7 spare, 8 jump attack, 9 back jump, 10 forward jump, 11 super, 12 shot, 13
 * defend, 14 win and 15 lose. Direction 1 faces right and 0 faces left. Images face right and are
 * mirrored for direction 0.
 */
public class MainScreen extends Canvas implements Runnable {
	private Font font;
	/**
	 * The constructor fixes this at 176 rather than reading getWidth. All layout, clipping and
	 * movement bounds use it, while a few paint calls still centre with getWidth.
	 */
	private int screenWidth;
	private int screenHeight;
	/**
	 * Shot flags cover the projectile launched by action 12. It moves 4 px per paint and is
	 * cleared when it leaves the screen, when it touches the target, or when either fighter starts
	 * a super.
	 */
	private boolean heroShotFlying;
	private boolean enemyShotFlying;
	/**
	 * Bullet flags cover the super attack's projectile. Only characters 2 and 4 move theirs, 5 px
	 * per paint, and lose it on contact. For characters 1 and 3 it stays where it spawned until
	 * superKeyFrames[c][3] or until the super ends.
	 */
	private boolean heroBulletFlying;
	private boolean enemyBulletFlying;
	/**
	 * Set when the enemy defends a hero shot, and cleared when the hero spawns its next shot.
	 */
	private boolean shotBlocked;
	/**
	 * While true, the next onEnemyHit call may deal damage; updateHero sets it again once the
	 * hero's attack is over.
	 */
	private boolean heroAttackArmed = true;
	private boolean enemyAttackArmed = true;
	private int blockTick;
	private int spareCounter;
	/**
	 * Counts onEnemyHit calls since the hero was last hit. Above 4, with 30 or more enemy power,
	 * the AI forces an enemy super.
	 */
	private short hitStreak;
	private Thread thread;
	/**
	 * While true, keyPressed ignores every key and updateEnemyAi does nothing. It is set when hp
	 * runs out or time is up. It is cleared when the countdown ends, a new round begins, or the
	 * complete, game-over or level-clear screen runs.
	 */
	private boolean inputLocked = false;
	/**
	 * True after any key press and false after any release; a walking hero with this false is held
	 * on walk frame 1.
	 */
	private boolean anyKey;
	/**
	 * Soft key flags. Which codes set them depends on keyLayout, and every key release clears
	 * both.
	 */
	private boolean gameKey;
	private boolean menuKey;
	private boolean upKey;
	private boolean downKey;
	private boolean leftKey;
	private boolean rightKey;
	private boolean actionKey;
	private boolean kickKey;
	private boolean backJumpKey;
	private boolean forwardJumpKey;
	private boolean superKey;
	private boolean shotKey;
	/**
	 * Selects the screen: 0 splash, 1 battle, 2 game complete, 3 game over, 4 level cleared, 5
	 * character select, 10 loading before select, 11 title menu, 12 about, 13 help, 14 countdown,
	 * 16 loading before battle, 17 round won, 18 round lost, 19 next-round banner.
	 */
	private int gameStage;
	/**
	 * musicEnable is the choice made with menu item 3, and musicFlag records whether the player
	 * was last started or stopped. Stage 11 compares the two on each update and calls pauseMusic
	 * or resumeMusic to match them.
	 */
	private boolean musicEnable = true;
	private boolean musicFlag = true;
	private InputStream is;
	private Player player;
	private Random random;
	private boolean showDebug = false;
	private boolean showBanners = true;
	/**
	 * Chooses the key code mapping in keyPressed and keyReleased, and the side on which soft key
	 * labels are drawn. The constructor sets 1, which takes the absolute-value mapping and the
	 * standard menu handling; 3 switches the menu to selectMenuItemAlt.
	 */
	public static int keyLayout;
	private Image titleImage;
	private Image arrowImage;
	/**
	 * Baseline of the single menu entry shown; the constructor moves it to 30 px above the bottom
	 * edge.
	 */
	public static int menuY = 190;
	private int menuX = 60;
	public static int savedMenuY = menuY;
	/**
	 * Index into menuItems of the entry shown on the title menu. Left and right step it, and
	 * gameKey or actionKey runs it through selectMenuItem.
	 */
	public static int menuIndex;
	/**
	 * Index i here is case i in selectMenuItem: start, help, about, sound toggle, a second sound
	 * entry that navigation skips, exit, and resume. Resume (6) can be reached only while inGame
	 * is set.
	 */
	private String[] menuItems = { "开始游戏", "游戏帮助", "关于游戏", "声音关闭", "声音关闭",
			"退出游戏", "返回游戏" };
	/**
	 * Pages 1 and 2 are the key list and the story text. Pages 3 and 4 are the help list with its
	 * first or second entry highlighted, and menuKey on page 1 or 2 goes back to 3 or 4.
	 */
	private int helpPage;
	/**
	 * Set when the player leaves a battle for the menu, so the menu wraps over all seven entries
	 * and offers resume.
	 */
	private boolean inGame;
	private boolean menuEnabled = true;
	private int textTop = 10;
	/**
	 * Incremented once per updateGame. It drives splash timing, blinking, the stand animation and
	 * the round clock.
	 */
	private int tick;
	private int lastKey;
	private boolean selectEnabled = true;
	/**
	 * Chosen character, 1 to 4. Row 0 of every per-character table is a placeholder, so this value
	 * can index the tables directly.
	 */
	private int heroChar = 1;
	/**
	 * Set by endRound; paint uses it to choose between the two game-over banners.
	 */
	private boolean timeUp;
	/**
	 * paused stops battle updates. pause is toggled together with it and makes paint draw only the
	 * pause banner.
	 */
	private boolean paused;
	/**
	 * Shared counter whose meaning depends on gameStage. It is the loader step in stages 10 and
	 * 16, the countdown value in 14, and a delay counter in stages 2, 3, 4, 17, 18 and 19.
	 */
	private int stageTimer;
	/**
	 * Start value of stage 14. paint subtracts 3 per frame, so each banner lasts countdown/4 = 30
	 * units, about ten paints, and the battle starts once the value drops below 0.
	 */
	private byte countdown = 120;
	/**
	 * Updates to wait on the level-cleared screen before the next level loads.
	 */
	private byte clearDelay = 50;
	private byte spareDelay = 50;
	/**
	 * Updates to wait on the game-complete and game-over screens before returning to the menu.
	 */
	private byte endDelay = 50;
	// attack points per character: {0, 0} then {x facing right, y, x facing left, y}
	public static final int[][] punchPoint = { { 0, 0 }, { 54, 8, -2, 8 },
			{ 63, 11, -2, 11 }, { 69, 15, -5, 15 }, { 45, 11, -3, 11 } };
	/**
	 * Same layout as punchPoint. The hit tests and the debug marker add these points to the
	 * fighter's x plus its draw offset.
	 */
	public static final int[][] kickPoint = { { 0, 0 }, { 51, 3, -6, 3 },
			{ 70, 20, -2, 20 }, { 67, 32, -7, 32 }, { 64, 18, -5, 18 } };
	public static final int[][] superPoint = { { 0, 0 }, { 54, 6, -2, 6 },
			{ 67, 10, -7, 10 }, { 50, 80, 49, 80 }, { 70, 30, -10, 30 } };
	public static final int[][] shotPoint = { { 0, 0 }, { 54, 10, -2, 10 },
			{ 60, 10, 0, 10 }, { 90, 13, 3, 13 }, { 58, 30, 2, 30 } };
	public static final int[][] jumpAttackPoint = { { 0, 0 }, { 50, 10, 0, 10 },
			{ 56, 48, -7, 48 }, { 72, 37, -66, 37 }, { 60, 58, -3, 58 } };
	/**
	 * Placeholder for actions without an attack point. Only actions 2, 5, 8, 11 and 12 read
	 * hitPoints, and each of those has a full table.
	 */
	public static final int[][] noPoint = new int[0][];
	/**
	 * Indexed by action code, then character. The slot order matches the action codes: 2 punch, 5
	 * kick, 8 jump attack, 11 super, 12 shot.
	 */
	public static final int[][][] hitPoints = { noPoint, noPoint, punchPoint, noPoint, noPoint,
			kickPoint, noPoint, noPoint, jumpAttackPoint, noPoint, noPoint, superPoint,
			shotPoint, noPoint };
	// sprite sizes per action and character
	public static final int[][] standSize = { { 0, 0 }, { 37, 57 }, { 30, 57 },
			{ 42, 69 }, { 30, 60 } };
	public static final int[][] walkSize = { { 0, 0 }, { 34, 63 }, { 34, 63 },
			{ 38, 71 }, { 32, 60 } };
	public static final int[][] punchSize = { { 0, 0 }, { 54, 57 }, { 54, 57 },
			{ 53, 69 }, { 45, 58 } };
	public static final int[][] jumpSize = { { 0, 0 }, { 32, 56 }, { 32, 56 },
			{ 32, 66 }, { 25, 60 } };
	public static final int[][] hurtSize = { { 0, 0 }, { 40, 59 }, { 40, 59 },
			{ 40, 69 }, { 32, 60 } };
	public static final int[][] kickSize = { { 0, 0 }, { 41, 63 }, { 41, 63 },
			{ 52, 69 }, { 35, 60 } };
	public static final int[][] fallSize = { { 0, 0 }, { 68, 30 }, { 60, 30 },
			{ 86, 30 }, { 80, 20 } };
	public static final int[][] spareSize = { { 0, 0 }, { 60, 60 }, { 60, 60 },
			{ 60, 60 }, { 60, 60 } };
	public static final int[][] jumpAttackSize = { { 0, 0 }, { 36, 69 }, { 36, 69 },
			{ 36, 79 }, { 60, 60 } };
	public static final int[][] backJumpSize = { { 0, 0 }, { 40, 60 }, { 40, 60 },
			{ 40, 70 }, { 25, 60 } };
	public static final int[][] forwardJumpSize = { { 0, 0 }, { 40, 60 }, { 40, 60 },
			{ 40, 70 }, { 25, 60 } };
	public static final int[][] superSize = { { 0, 0 }, { 40, 60 }, { 40, 60 },
			{ 75, 70 }, { 60, 60 } };
	public static final int[][] shotSize = { { 0, 0 }, { 60, 60 }, { 60, 60 },
			{ 65, 65 }, { 55, 55 } };
	public static final int[][] defendSize = { { 0, 0 }, { 36, 60 }, { 36, 60 },
			{ 55, 66 }, { 36, 57 } };
	public static final int[][] winSize = { { 0, 0 }, { 32, 78 }, { 21, 61 },
			{ 53, 70 }, { 28, 61 } };
	public static final int[][] loseSize = { { 0, 0 }, { 70, 30 }, { 30, 44 },
			{ 86, 24 }, { 38, 44 } };
	/**
	 * Indexed by action code, then character, with each row holding {width, height}. Draw code
	 * puts a sprite's bottom at y using the height, and the mirrored body box of a left-facing
	 * fighter uses the width.
	 */
	public static final int[][][] sizes = { standSize, walkSize, punchSize, jumpSize, hurtSize,
			kickSize, fallSize, spareSize, jumpAttackSize, backJumpSize, forwardJumpSize, superSize,
			shotSize, defendSize, winSize, loseSize };
	// body boxes per action and character: {x offset, width}
	public static final int[][] standBody = { { 0, 0 }, { 8, 35 }, { 8, 35 },
			{ 4, 42 }, { 8, 30 } };
	public static final int[][] walkBody = { { 0, 0 }, { -4, 33 }, { -4, 33 },
			{ -4, 38 }, { -4, 33 } };
	public static final int[][] punchBody = { { 0, 0 }, { 20, 35 }, { 15, 35 },
			{ 15, 40 }, { 20, 30 } };
	public static final int[][] jumpBody = { { 0, 0 }, { 2, 35 }, { 2, 35 },
			{ 2, 35 }, { 2, 35 } };
	/**
	 * Zero-width body boxes, here and for fall, spare, win and lose, mean the strict range tests
	 * can never hit a fighter in those actions.
	 */
	public static final int[][] hurtBody = { { 0, 0 }, { 0, 0 }, { 0, 0 },
			{ 0, 0 }, { 0, 0 } };
	public static final int[][] kickBody = { { 0, 0 }, { 6, 30 }, { 0, 30 },
			{ 6, 30 }, { 6, 30 } };
	public static final int[][] fallBody = { { 0, 0 }, { 0, 0 }, { 0, 0 },
			{ 0, 0 }, { 0, 0 } };
	public static final int[][] spareBody = { { 0, 0 }, { 0, 0 }, { 0, 0 },
			{ 0, 0 }, { 0, 0 } };
	public static final int[][] jumpAttackBody = { { 0, 0 }, { 10, 40 }, { 13, 32 },
			{ 13, 32 }, { 13, 32 } };
	public static final int[][] backJumpBody = { { 0, 0 }, { 2, 35 }, { 2, 31 },
			{ 2, 30 }, { 2, 35 } };
	public static final int[][] forwardJumpBody = { { 0, 0 }, { 2, 35 }, { 2, 31 },
			{ 2, 30 }, { 2, 35 } };
	public static final int[][] superBody = { { 0, 0 }, { 0, 50 }, { 0, 50 },
			{ 5, 50 }, { 0, 50 } };
	public static final int[][] shotBody = { { 0, 0 }, { 10, 50 }, { 10, 30 },
			{ 10, 60 }, { 3, 40 } };
	public static final int[][] defendBody = { { 0, 0 }, { 0, 30 }, { 2, 35 },
			{ 3, 60 }, { 3, 40 } };
	public static final int[][] winBody = { { 0, 0 }, { 0, 0 }, { 0, 0 },
			{ 0, 0 }, { 0, 0 } };
	public static final int[][] loseBody = { { 0, 0 }, { 0, 0 }, { 0, 0 },
			{ 0, 0 }, { 0, 0 } };
	/**
	 * Body boxes are {x offset, width} per action and character. Facing right, the box starts at x
	 * + offset. Facing left, it is mirrored to x + size width - (offset + box width); for standing
	 * character 1 that gives 37 - 43 = -6. Rows exist only for actions 0 to 13, because win and
	 * lose are set only in stages 17 and 18, where no hit test runs.
	 */
	public static final int[][][] bodies = { standBody, walkBody, punchBody, jumpBody, hurtBody,
			kickBody, fallBody, spareBody, jumpAttackBody, backJumpBody, forwardJumpBody,
			superBody, shotBody, defendBody };
	// image draw offsets per character and image index, facing right
	public static final int[][] rightOffsets1 = { { 999 }, { 0, 0 }, { 0, 0 },
			{ 5, 0 }, { 5, 1 }, { 5, 0 }, { 5, 1 }, { -1, 0 }, { -1, 0 },
			{ 0, 5 }, { 2, -1 }, { 4, -4 }, { -8, 3 }, { -15, 6 },
			{ -5, -10 }, { 10, -10 }, { -12, 0 }, { 10, 0 }, { 0, 0 },
			{ 0, -5 }, { -3, 2 }, { -20, 0 }, { 0, 0 } };
	public static final int[][] rightOffsets2 = { { 999 }, { 0, -1 }, { 0, 0 },
			{ 5, 4 }, { 5, 3 }, { 5, 4 }, { 0, 0 }, { -1, 1 }, { -3, 5 },
			{ 0, 5 }, { -15, 5 }, { -20, 8 }, { 10, 0 }, { 18, 1 },
			{ 0, -22 }, { -5, 2 }, { -5, 2 }, { -5, 2 }, { 0, 0 }, { 0, -5 },
			{ -3, 2 }, { -20, 0 }, { 0, 0 } };
	public static final int[][] rightOffsets3 = { { 999 }, { 0, 0 }, { 0, -1 },
			{ 5, 0 }, { 5, 1 }, { 5, 0 }, { 5, 1 }, { -1, 0 }, { -1, 0 },
			{ 0, -2 }, { 5, 0 }, { 8, 3 }, { -8, -4 }, { -15, -5 },
			{ -20, -10 }, { 10, -5 }, { 40, 0 }, { 10, 10 }, { 0, 0 },
			{ 0, -5 }, { -3, 2 }, { -20, 0 }, { 0, 0 } };
	public static final int[][] rightOffsets4 = { { 999 }, { 0, 0 }, { 0, 1 },
			{ 5, 0 }, { 5, -1 }, { 5, 0 }, { 0, 0 }, { -1, 0 }, { -1, 0 },
			{ 0, 0 }, { 2, -1 }, { 4, -4 }, { 0, -30 }, { 0, -70 },
			{ 0, -3 }, { 0, -3 }, { 0, -3 }, { 0, -3 }, { 0, 0 }, { 0, -5 },
			{ -3, -2 }, { -20, -10 }, { 0, 0 } };
	/**
	 * Indexed by character, then by the image number from frameImages; each {dx, dy} row is added
	 * to the draw position. Row 0 at both levels is a placeholder. A bad image number throws, and
	 * drawHero and drawEnemy catch that by resetting the frame to 1.
	 */
	public static final int[][][] rightOffsets = { { { 999 } }, rightOffsets1, rightOffsets2,
			rightOffsets3, rightOffsets4 };
	// image draw offsets per character and image index, facing left
	public static final int[][] leftOffsets1 = { { 999 }, { 0, 0 }, { 0, 0 },
			{ -5, 0 }, { -5, 1 }, { -5, 0 }, { -5, 1 }, { 0, 0 }, { -17, 0 },
			{ 0, 5 }, { 4, -1 }, { -4, -4 }, { -10, 6 }, { -18, 8 },
			{ 5, -10 }, { -10, -10 }, { 3, 0 }, { -10, 0 }, { 0, 0 },
			{ 0, -5 }, { 3, 2 }, { 20, 0 }, { 0, 0 } };
	public static final int[][] leftOffsets2 = { { 999 }, { 0, -1 }, { 0, 0 },
			{ -5, 4 }, { -5, 3 }, { -5, 4 }, { 0, 0 }, { 1, 1 }, { -33, 5 },
			{ 0, 5 }, { -5, 5 }, { -50, 8 }, { -15, 0 }, { -50, 1 },
			{ 0, -22 }, { 5, 2 }, { 5, 2 }, { 5, 2 }, { 0, 0 }, { 0, -5 },
			{ 3, 2 }, { 20, 0 }, { 0, 0 } };
	public static final int[][] leftOffsets3 = { { 999 }, { 0, 3 }, { 0, 3 },
			{ -5, 0 }, { -5, 1 }, { -5, 0 }, { -5, 1 }, { -15, 0 },
			{ -27, 0 }, { 0, -2 }, { 0, 0 }, { -30, 3 }, { -27, -6 },
			{ -45, -1 }, { -40, -10 }, { -20, 0 }, { -80, 0 }, { -20, 10 },
			{ 0, 0 }, { 0, -5 }, { 3, 2 }, { 20, 0 }, { 0, 0 } };
	public static final int[][] leftOffsets4 = { { 999 }, { 0, 0 }, { 0, 1 },
			{ 5, 0 }, { 5, -1 }, { 5, 0 }, { 0, 0 }, { -2, 0 }, { -13, 0 },
			{ 0, 0 }, { 0, -1 }, { -32, -4 }, { 0, -30 }, { 0, -70 },
			{ 0, -3 }, { 0, -3 }, { 0, -3 }, { 0, -3 }, { 0, 0 }, { 0, -5 },
			{ -3, -2 }, { 20, -10 }, { 0, 0 } };
	/**
	 * Same layout for left-facing fighters, whose images are drawn mirrored, so the dx values
	 * differ from the right-facing table.
	 */
	public static final int[][][] leftOffsets = { { { 999 } }, leftOffsets1, leftOffsets2,
			leftOffsets3, leftOffsets4 };
	/**
	 * Offset from the fighter's x and feet y at which a shot spawns. updateHero and updateEnemy
	 * take y from this right-facing table in both directions. The enemy's left-facing x comes from
	 * the shot image width instead of shotSpawnLeft.
	 */
	public static final int[][] shotSpawnRight = { { 999 }, { 55, -45 }, { 65, -55 },
			{ 0, -70 }, { 50, -50 } };
	public static final int[][] shotSpawnLeft = { { 999 }, { -30, -45 },
			{ -48, -73 }, { -50, -70 }, { -20, -50 } };
	/**
	 * Spawn offsets for the super's bullet, one table per facing; both x and y are used.
	 */
	public static final int[][] bulletSpawnRight = { { 999 }, { 30, -42 }, { 10, -36 },
			{ 0, -50 }, { 60, -38 } };
	public static final int[][] bulletSpawnLeft = { { 999 }, { -55, -85 }, { -10, -60 },
			{ -85, -85 }, { -22, -54 } };
	// frames of the super attack at which the bullet is fired, changes image and ends
	public static final int[][] superKeyFrames = { { 0, 0 }, { 6, 8, 9, 10 },
			{ 6, 8, 9, 10 }, { 6, 7, 8, 10 }, { 5, 6, 7, 8 } };
	/**
	 * Frame counts per character for each action. Frames run from 1, so a count of 2 means frames
	 * 1 and 2.
	 */
	public static final int[] standFrames = { 0, 2, 2, 2, 2 };
	public static final int[] walkFrames = { 0, 8, 8, 8, 8 };
	public static final int[] punchFrames = { 0, 3, 3, 3, 3 };
	public static final int[] jumpFrames = { 0, 8, 8, 8, 8 };
	/**
	 * A jump sets speedY to -12, and each update adds 1 before moving y. The fighter therefore
	 * rises by 11, 10 and so on down to 1 px over 11 updates, then falls. Reaching the last jump
	 * frame snaps y to groundY.
	 */
	private int jumpSpeed = 12;
	public static final int[] hurtFrames = { 0, 4, 4, 4, 4 };
	public static final int[] kickFrames = { 0, 3, 3, 3, 3 };
	public static final int[] fallFrames = { 0, 8, 8, 8, 8 };
	/**
	 * Per-frame {dx, dy} added to the draw offset during a fall, indexed by frames 0 to 8. dx is
	 * used as is when facing right, so the fighter drifts left. It is used as an absolute value
	 * when facing left, so the fighter drifts right.
	 */
	public static final int[][] fallOffsets = { { 0, 0 }, { 0, -35 }, { -5, -35 },
			{ -10, -14 }, { -18, -7 }, { -27, 7 }, { -34, -5 }, { -39, 5 },
			{ -43, -3 } };
	public static final int[] spareFrames = { 0, 8, 8, 8, 8 };
	public static final int[] jumpAttackFrames = { 0, 8, 8, 8, 8 };
	public static final int[] backJumpFrames = { 0, 8, 8, 8, 8 };
	public static final int[] forwardJumpFrames = { 0, 8, 8, 8, 8 };
	public static final int[] superFrames = { 0, 10, 10, 10, 8 };
	public static final int[] shotFrames = { 0, 6, 6, 6, 4 };
	public static final int[] defendFrames = { 0, 4, 4, 4, 4 };
	public static final int[] winFrames = { 0, 1, 1, 1, 1 };
	public static final int[] loseFrames = { 0, 1, 1, 1, 1 };
	/**
	 * Indexed by action code, then character; updateHeroAnim and updateEnemyAnim end an action
	 * when the frame reaches this count.
	 */
	public static final int[][] frameCounts = { standFrames, walkFrames, punchFrames,
			jumpFrames, hurtFrames, kickFrames, fallFrames, spareFrames, jumpAttackFrames,
			backJumpFrames, forwardJumpFrames, superFrames, shotFrames, defendFrames,
			winFrames, loseFrames };
	// image index for each action, character and frame
	public static final int[][] standImages = { { 0, 0 }, { 999, 1, 2 }, { 999, 1, 2 },
			{ 999, 1, 2 }, { 999, 1, 2 } };
	public static final int[][] walkImages = { { 0, 0 }, { 999, 3, 3, 4, 4, 5, 5, 6, 6 },
			{ 999, 3, 3, 4, 4, 5, 5, 4, 4 }, { 999, 3, 3, 4, 4, 5, 5, 6, 6 },
			{ 999, 3, 3, 4, 4, 5, 5, 4, 4 } };
	public static final int[][] punchImages = { { 0, 0 }, { 999, 7, 8, 8 }, { 999, 7, 8, 8 },
			{ 999, 7, 8, 8 }, { 999, 7, 8, 8 } };
	public static final int[][] jumpImages = { { 0, 0 }, { 999, 18, 18, 18, 18, 18, 18, 18, 18 },
			{ 999, 2, 18, 18, 18, 18, 18, 18, 18 }, { 999, 2, 18, 18, 18, 18, 18, 18, 18 },
			{ 999, 2, 18, 18, 18, 18, 18, 18, 18 } };
	public static final int[][] hurtImages = { { 0, 0 }, { 999, 2, 20, 20, 20 },
			{ 999, 2, 20, 20, 20 }, { 999, 2, 20, 20, 20 }, { 999, 2, 20, 20, 20 } };
	public static final int[][] kickImages = { { 0, 0 }, { 999, 10, 11, 11 },
			{ 999, 10, 11, 11 }, { 999, 10, 11, 11 }, { 999, 10, 11, 11 } };
	public static final int[][] fallImages = { { 0, 0 }, { 999, 20, 20, 21, 21, 21, 21, 21, 21 },
			{ 999, 20, 20, 21, 21, 21, 21, 21, 21 }, { 999, 20, 20, 21, 21, 21, 21, 21, 21 },
			{ 999, 20, 20, 21, 21, 21, 21, 21, 21 } };
	public static final int[][] spareImages = { { 0, 0 }, { 999, 2, 20, 21, 21, 21, 21, 21, 21 },
			{ 999, 2, 20, 21, 21, 21, 21, 21, 21 }, { 999, 2, 20, 21, 21, 21, 21, 21, 21 },
			{ 999, 2, 20, 21, 21, 21, 21, 21, 21 } };
	public static final int[][] jumpAttackImages = { { 0, 0 },
			{ 999, 19, 19, 19, 19, 19, 19, 19, 19 }, { 999, 19, 19, 19, 19, 19, 19, 19, 19 },
			{ 999, 19, 19, 19, 19, 19, 19, 19, 19 }, { 999, 19, 19, 19, 19, 19, 19, 19, 19 } };
	public static final int[][] backJumpImages = { { 0, 0 },
			{ 999, 18, 18, 18, 18, 18, 18, 18, 18 }, { 999, 2, 18, 18, 18, 18, 18, 18, 18 },
			{ 999, 2, 18, 18, 18, 18, 18, 18, 18 }, { 999, 2, 18, 18, 18, 18, 18, 18, 18 } };
	public static final int[][] forwardJumpImages = { { 0, 0 },
			{ 999, 18, 18, 18, 18, 18, 18, 18, 18 }, { 999, 2, 18, 18, 18, 18, 18, 18, 18 },
			{ 999, 2, 18, 18, 18, 18, 18, 18, 18 }, { 999, 2, 18, 18, 18, 18, 18, 18, 18 } };
	public static final int[][] superImages = { { 0, 0 },
			{ 999, 2, 12, 12, 14, 14, 15, 16, 16, 17, 17 },
			{ 999, 2, 14, 14, 14, 15, 15, 16, 16, 17, 17 },
			{ 999, 2, 14, 14, 15, 16, 16, 16, 16, 17, 17 },
			{ 999, 2, 14, 15, 15, 16, 16, 17, 17 } };
	public static final int[][] shotImages = { { 0, 0 }, { 999, 2, 12, 13, 13, 13, 13 },
			{ 999, 2, 12, 13, 13, 13, 13 }, { 999, 2, 12, 13, 13, 13, 13 },
			{ 999, 2, 12, 13, 13 } };
	public static final int[][] defendImages = { { 0, 0 }, { 999, 9, 9, 9, 9 },
			{ 999, 9, 9, 9, 9 }, { 999, 9, 9, 9, 9 }, { 999, 9, 9, 9, 9 } };
	public static final int[][] winImages = { { 0, 0 }, { 999, 22 }, { 999, 22 }, { 999, 22 },
			{ 999, 22 } };
	public static final int[][] loseImages = { { 0, 0 }, { 999, 21 }, { 999, 6 }, { 999, 21 },
			{ 999, 6 } };
	/**
	 * Maps action, character and frame (from 1) to an image number from 1 to 22; slot 0 holds 999.
	 * Images 23 to 27 are projectile frames and never appear in these tables.
	 */
	public static final int[][][] frameImages = { standImages, walkImages, punchImages,
			jumpImages, hurtImages, kickImages, fallImages, spareImages, jumpAttackImages,
			backJumpImages, forwardJumpImages, superImages, shotImages, defendImages, winImages,
			loseImages };
	// enemy action sequences, ended by 999
	public static final int[][] aiPatterns = { { 1, 2, 5, 2, 999 }, { 0, 12, 2, 999 },
			{ 1, 5, 2, 2, 1, 999 }, { 0, 12, 1, 2, 5, 999 } };
	/**
	 * Horizontal strip of ten equal digit cells, read by drawTimer.
	 */
	private Image scoreImage;
	private Image logoImage;
	private Image cpImage;
	private Image spImage;
	private Image heroShotImage;
	private Image enemyShotImage;
	private Image heroShotFrame1;
	private Image heroShotFrame2;
	private Image enemyShotFrame1;
	private Image enemyShotFrame2;
	private Image heroBulletImage;
	private Image enemyBulletImage;
	private Image heroBulletFrame1;
	private Image heroBulletFrame2;
	private Image heroBulletFrame3;
	private Image enemyBulletFrame1;
	private Image enemyBulletFrame2;
	private Image enemyBulletFrame3;
	/**
	 * Character select pictures, loaded in stage 10 and released once a character is confirmed.
	 */
	private Image[] chooseImages = new Image[4];
	private int softKeyWidth = 16;
	private int softKeyMargin = 20;
	/**
	 * Images per character. Each is loaded as /<character><n>.png, so image 7 of character 2 is
	 * /27.png.
	 */
	private int[] imageCounts = { 0, 27, 27, 27, 27 };
	/**
	 * Slot 0 is unused, slots 1 to 22 are poses, and slots 23 to 27 are shot and bullet frames.
	 */
	private Image[] heroImages = new Image[28];
	private Image[] enemyImages = new Image[28];
	private int enemyChar;
	/**
	 * Runs from 1 to 3. setupStage picks the opponent from it, and stage 17 ends the game after a
	 * level-3 match is won.
	 */
	private int level = 1;
	/**
	 * Background quarters drawn at (0,0), (88,0), (0,110) and (88,110). They are loaded as
	 * back<enemyChar*10+1> to back<enemyChar*10+4>, so enemy 2 uses back21 to back24.
	 */
	private Image[] mapImage = new Image[4];
	private Image bloodImage;
	/**
	 * Holds x at the sprite's left, y at the feet, size, direction, action, frame, hp, power and
	 * vertical speed.
	 */
	private ScreenMetrics hero;
	private ScreenMetrics heroShot;
	private ScreenMetrics heroBullet;
	private ScreenMetrics enemy;
	private ScreenMetrics enemyShot;
	private ScreenMetrics enemyBullet;
	private int round;
	/**
	 * Rounds won by the hero and by the enemy; two wins end the match.
	 */
	private int wins1;
	private int wins2;
	/**
	 * Strip of four equal cells. drawHud clips one cell per win and shifts the strip so that cell
	 * character-1 shows, so each win marker uses the fighter's own cell.
	 */
	private Image roundImage;
	/**
	 * HUD anchors. The health and power bars are 60 px wide and are laid out from these points.
	 */
	private int heroBloodX = 10;
	private int heroBloodY = 10;
	private int enemyBloodX = 110;
	private int enemyBloodY = 10;
	private int heroPowerX = 10;
	private int heroPowerY = 20;
	private int enemyPowerX = 110;
	private int enemyPowerY = 20;
	/**
	 * Pixels per update for walking, used by both the hero and moveEnemy.
	 */
	private int walkSpeed = 4;
	/**
	 * Draw offsets that drawHero computes from the current image. The hit tests in updateGame read
	 * them, so they always reflect the most recent paint.
	 */
	private int heroOffsetX;
	private int heroOffsetY;
	/**
	 * advanceHeroFrame advances when heroFrameTick equals this value, so 2 means every third call.
	 * Falls use 3 and endRound uses 10, and finishing an animation restores 2.
	 */
	private int heroFrameDelay = 2;
	private int heroFrameTick = 1;
	private int enemyFrameDelay = 2;
	private int enemyFrameTick = 1;
	private int lastRandom;
	/**
	 * Y of the fighters' feet. Sprites are drawn at y - height, and landings, hits and poses snap
	 * y back to this value.
	 */
	private int groundY;
	private int spareSpeed = 4;
	/**
	 * True once the current animation has finished. The AI picks its next step only while
	 * enemyIdle is true, and the hp-loss and round-end transitions wait for both flags.
	 */
	private boolean enemyIdle = true;
	private boolean heroIdle = true;
	/**
	 * Current step and row in aiPatterns.
	 */
	private int aiStep;
	private int aiPattern;
	private int enemyOffsetX;
	private int enemyOffsetY;
	/**
	 * Set while a super plays; drawBackground then covers the map with black or white.
	 */
	private boolean flash;
	/**
	 * Undefended hits in melee range. At 3, the next hit in range knocks the target down and the
	 * count restarts.
	 */
	private int enemyHitCount;
	private int heroHitCount;
	private boolean enemyHurt;
	private boolean heroBlocking;
	private int enemySparkX;
	private int heroSparkX;
	private int enemySparkY;
	private int heroSparkY;
	/**
	 * Updates to wait before the AI acts. It is decremented while the AI is waiting and re-rolled
	 * to a value from 0 to 19 after each step.
	 */
	private int aiDelay;
	/**
	 * Round clock, starting at 60. Stage 1 lowers it by one every 30 updates, and drawTimer shows
	 * it.
	 */
	private int timeLeft;
	/**
	 * Public flag toggled together with paused; while it is set, paint draws only the pause
	 * banner.
	 */
	public boolean pause;

	/**
	 * screenWidth and screenHeight are set to 176 and 205, and the layout derives from them: groundY
	 * 190, and the menu at x (176 - 53) / 2 = 61, y 175.
	 */
	public MainScreen() {
		setFullScreenMode(true);
		screenWidth = 176;
		screenHeight = 205;
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		keyLayout = 1;
		menuX = (screenWidth - 53) / 2;
		menuY = screenHeight - 30;
		savedMenuY = menuY;
		groundY = screenHeight - 15;
		titleImage = loadImage("title0");
		arrowImage = loadImage("up");
		is = getClass().getResourceAsStream("/1.mid");
		if (musicEnable) {
			try {
				player = Manager.createPlayer(is, "audio/midi");
			} catch (MediaException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// If createPlayer throws, player stays null. The calls here then fail, and this
			// catch-all absorbs the failure, so the game runs without music.
			try {
				// A loop count of -1 repeats the MIDI without end.
				player.setLoopCount(-1);
				player.start();
			} catch (Exception e) {
			}
		}
		hero = new ScreenMetrics();
		enemy = new ScreenMetrics();
		heroShot = new ScreenMetrics();
		enemyShot = new ScreenMetrics();
		heroBullet = new ScreenMetrics();
		enemyBullet = new ScreenMetrics();
		random = new Random();
		// The update loop starts here and runs for as long as the canvas lives. gameStage 0 makes
		// the splash screens the first stage.
		thread = new Thread(this);
		thread.start();
		logoImage = loadImage("40logo");
		cpImage = loadImage("cp");
		spImage = loadImage("sp");
		gameStage = 0;
	}

	public void paint(Graphics g) {
		// While pause is set, the frame is not cleared and only the banner is drawn.
		if (pause) {
			drawCenteredText(g, "游戏暂停");
		}
		if (!pause) {
			// Each frame starts black, so stages that draw nothing else show only their banner on
			// black.
			fillScreen(g, 0);
			switch (gameStage) {
			case 0:
				g.setFont(font);
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, screenWidth, screenHeight);
				// Splash timing is counted in updates. The first logo shows for 15, the second
				// image until 40, and then the splash images are released and the title menu
				// starts.
				if (tick < 15) {
					g.drawImage(logoImage, (getWidth() - logoImage.getWidth()) / 2,
							(getHeight() - logoImage.getHeight()) / 2, 0);
				} else if (tick < 40) {
					g.drawImage(spImage, (getWidth() - spImage.getWidth()) / 2 - 5,
							(getHeight() - spImage.getHeight()) / 2, 0);
					g.setColor(0, 255, 0);
				} else if (tick < 40) {
					g.setColor(16777215);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.setColor(16754688);
					g.fillRect((screenWidth - cpImage.getWidth()) / 2, (screenHeight - cpImage.getHeight())
							/ 2 + 10 + cpImage.getHeight(), cpImage.getWidth(), 8);
					g.setColor(16777215);
					g.fillRect((getWidth() - cpImage.getWidth()) / 2 + 1,
							(getHeight() - cpImage.getHeight()) / 2
									+ cpImage.getHeight() + 11,
							(cpImage.getWidth() - 2) * (tick - 60) / 30, 6);
				} else {
					// Dropping the references lets System.gc reclaim the splash images before the
					// menu loads.
					logoImage = null;
					spImage = null;
					cpImage = null;
					System.gc();
					gameStage = 11;
				}
				break;
			case 1:
				drawBattle(g);
				if (paused) {
					g.setClip(0, 0, screenWidth, screenHeight);
					if (showBanners) {
						drawCenteredText(g, "游戏暂停");
					}
				}
				break;
			case 2:
				if (showBanners) {
					drawCenteredText(g, "恭喜您完成游戏");
				}
				break;
			case 3:
				if (!timeUp) {
					g.setClip(0, 0, screenWidth, screenHeight);
					if (showBanners) {
						drawCenteredText(g, "游戏失败");
					}
				} else if (showBanners) {
					drawCenteredText(g, "时间到");
				}
				break;
			case 4:
				g.setClip(0, 0, screenWidth, screenHeight);
				if (showBanners) {
					drawCenteredText(g, "恭喜过关");
				}
				break;
			case 5:
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				// Each character name strip is clipped to its own row, 88 px wide and 20 px tall,
				// stacked 20 px apart.
				g.setClip(88, 15, 88, 20);
				g.drawImage(chooseImages[0], chooseImages[0].getWidth(), 15, 20);
				g.setClip(88, 35, 88, 20);
				g.drawImage(chooseImages[1], chooseImages[0].getWidth(), 35, 20);
				g.setClip(88, 55, 88, 20);
				g.drawImage(chooseImages[2], chooseImages[0].getWidth()
						+ (chooseImages[0].getWidth() - chooseImages[2].getWidth()) / 2, 55, 20);
				g.setClip(88, 75, 88, 20);
				g.drawImage(chooseImages[3], chooseImages[0].getWidth()
						+ (chooseImages[0].getWidth() - chooseImages[3].getWidth()) / 2, 75, 20);
				g.setClip(0, 0, screenWidth, screenHeight);
				// The selection frame alternates between red and blue every two updates.
				if (tick % 4 < 2) {
					g.setColor(255, 0, 0);
				} else {
					g.setColor(0, 0, 255);
				}
				// Two nested rectangles form a 2 px frame around the chosen row, placed 20 px
				// lower for each later character.
				switch (heroChar) {
				case 1:
					g.drawRect(92, 17, 80, 20);
					g.drawRect(91, 16, 82, 22);
					break;
				case 2:
					g.drawRect(92, 37, 80, 20);
					g.drawRect(91, 36, 82, 22);
					break;
				case 3:
					g.drawRect(92, 57, 80, 20);
					g.drawRect(91, 56, 82, 22);
					break;
				case 4:
					g.drawRect(92, 77, 80, 20);
					g.drawRect(91, 76, 82, 22);
					break;
				default:
					break;
				}
				// Each line is drawn in red 1 px above and 1 px below, then in white on top, which
				// gives outlined text.
				g.setColor(255, 0, 0);
				g.drawString("按上下", 15, 9, 20);
				g.drawString("选择人物", 15, 29, 20);
				g.drawString("确认后", 15, 49, 20);
				g.drawString("进入游戏", 15, 69, 20);
				g.drawString("按上下", 15, 11, 20);
				g.drawString("选择人物", 15, 31, 20);
				g.drawString("确认后", 15, 51, 20);
				g.drawString("进入游戏", 15, 71, 20);
				g.setColor(255, 255, 255);
				g.drawString("按上下", 15, 10, 20);
				g.drawString("选择人物", 15, 30, 20);
				g.drawString("确认后", 15, 50, 20);
				g.drawString("进入游戏", 15, 70, 20);
				// Anchor 36 is BOTTOM|LEFT, so the chosen character's picture sits on the bottom
				// edge.
				g.drawImage(chooseImages[heroChar - 1], 5, screenHeight - 10, 36);
				drawBlinkingOk(g, heroChar);
				break;
			case 10:
				g.setColor(0);
				// stageTimer is the loader step here. At step 2 the blue bar fills 40 of its 100
				// px, and the black band above it starts at y 135 and is 57 px tall.
				g.fillRect(0, screenHeight - 120 + 25 * stageTimer, screenWidth, 19 * (5 - stageTimer));
				g.setColor(0, 0, 255);
				g.fillRect((screenWidth - 100) / 2 + 1, screenHeight - 8, 20 * stageTimer, 6);
				g.setColor(255, 255, 255);
				g.drawRect((screenWidth - 100) / 2, screenHeight - 10, 101, 8);
				g.setColor(0);
				g.fillRect((screenWidth - 100) / 2 + 102, screenHeight - 10, screenWidth
						- ((screenWidth - 100) / 2 + 101), 8);
				g.setColor(255, 255, 255);
				// Anchor 17 is TOP|HCENTER, so the text is centred on x.
				g.drawString("读取中......", getWidth() / 2, screenHeight - 45, 17);
				break;
			case 11:
				drawTitleMenu(g);
				break;
			case 12:
				g.setFont(font);
				g.setColor(255, 255, 255);
				g.drawString("关于", screenWidth / 2, textTop + 4, 17);
				g.drawString("发行:示例发行商", screenWidth / 2, textTop + 24, 17);
				g.drawString("客服电话:", screenWidth / 2, textTop + 44, 17);
				g.drawString("4000000000", screenWidth / 2, textTop + 64, 17);
				g.drawString("客服邮箱:", screenWidth / 2, textTop + 84, 17);
				g.drawString("service@publisher.example ", screenWidth / 2, textTop + 104,
						17);
				g.drawString("", screenWidth / 2, textTop + 132, 17);
				g.drawString("", screenWidth / 2, textTop + 132 + 16, 17);
				// Soft key labels go on the left for keyLayout 1 and on the right otherwise.
				if (keyLayout == 1) {
					g.drawString("返回", 3, screenHeight - softKeyMargin, 0);
				} else {
					g.drawString("返回", screenWidth - softKeyWidth * 2, screenHeight - softKeyMargin, 0);
				}
				break;
			case 13:
				g.setFont(font);
				g.setColor(255, 255, 255);
				// Pages 1 and 2 are content; pages 3 and 4 are the help list, with the highlighted
				// entry drawn in red.
				if (helpPage == 1) {
					g.drawString("按键说明", screenWidth / 2, textTop - 8, 17);
					g.drawString("", 0, textTop + 16, 0);
					g.drawString("上键或数字2：跳", 4, textTop + 32 - 21, 0);
					g.drawString("左键或数字4：向左移动", 4, textTop + 48 + 3 - 21, 0);
					g.drawString("右键或数字6：向右移动", 4, textTop + 65 + 6 - 21, 0);
					g.drawString("下键或数字8：防守", 4, textTop + 82 + 9 - 21, 0);
					g.drawString("确定键或数字5：拳攻击", 4, textTop + 99 + 12 - 21, 0);
					g.drawString("数字0键:腿攻击 ", 4,
							textTop + 116 + 15 - 21, 0);
					g.drawString("数字#键:气功波", 4, textTop + 133 + 18 - 21, 0);
					g.drawString("数字*键：必杀", 4, textTop + 150 + 21 - 21, 0);

					if (keyLayout == 1) {
						g.drawString("返回", 3, screenHeight - softKeyMargin, 0);
					} else {
						g.drawString("返回", screenWidth - softKeyWidth * 2, screenHeight - softKeyMargin, 0);
					}
				} else if (helpPage == 2) {
					g.drawString("游戏描述", screenWidth / 2, textTop - 6, 17);
					g.setClip(0, 0, 176, 220);
					g.drawString("", 0, textTop + 16, 0);
					g.drawString("纷争的武林风烟再起", screenWidth / 2, textTop + 32, 17);
					g.drawString("各方侠客齐聚灵山之", screenWidth / 2, textTop + 48 + 3, 17);
					g.drawString("颠,为争夺天下第一拳", screenWidth / 2, textTop + 64 + 6, 17);
					g.drawString("霸的称号而来.谁会成", screenWidth / 2, textTop + 80 + 9, 17);
					g.drawString("为占领至尊颠峰的王者,", screenWidth / 2, textTop + 96 + 12, 17);
					g.drawString("让我们拭目以待...", screenWidth / 2, textTop + 112 + 15, 17);
					if (keyLayout == 1) {
						g.drawString("返回", 3, screenHeight - softKeyMargin, 0);
					} else {
						g.drawString("返回", screenWidth - softKeyWidth * 2, screenHeight - softKeyMargin, 0);
					}
				} else if (helpPage == 3) {
					g.drawString("帮助", screenWidth / 2, textTop - 6, 17);
					g.setColor(255, 0, 0);
					g.drawString("按键说明", screenWidth / 2, screenHeight / 2 - 20, 17);
					g.setColor(255, 255, 255);
					g.drawString("游戏描述", screenWidth / 2, screenHeight / 2 + 10, 17);
					g.setColor(255, 255, 255);
					if (keyLayout == 1) {
						g.drawString("确定", screenWidth - softKeyWidth * 2, screenHeight - softKeyMargin, 0);
						g.drawString("返回", 3, screenHeight - softKeyMargin, 0);
					} else {
						g.drawString("返回", screenWidth - softKeyWidth * 2, screenHeight - softKeyMargin, 0);
						g.drawString("确定", 3, screenHeight - softKeyMargin, 0);
					}
				} else if (helpPage == 4) {
					g.drawString("帮助", screenWidth / 2, textTop - 6, 17);
					g.setColor(255, 255, 255);
					g.drawString("按键说明", screenWidth / 2, screenHeight / 2 - 20, 17);
					g.setColor(255, 0, 0);
					g.drawString("游戏描述", screenWidth / 2, screenHeight / 2 + 10, 17);
					g.setColor(255, 255, 255);
					if (keyLayout == 1) {
						g.drawString("确定", screenWidth - softKeyWidth * 2, screenHeight - softKeyMargin, 0);
						g.drawString("返回", 3, screenHeight - softKeyMargin, 0);
					} else {
						g.drawString("返回", screenWidth - softKeyWidth * 2, screenHeight - softKeyMargin, 0);
						g.drawString("确定", 3, screenHeight - softKeyMargin, 0);
					}
				}
				break;
			case 14:
				// The countdown advances here in paint, by 3 per frame, so its speed follows the
				// repaint rate rather than updateGame.
				stageTimer -= 3;
				drawBattle(g);
				// With countdown 120 the thresholds are 90, 60, 30 and 0, for three, two, one and
				// start.
				if (stageTimer > countdown - countdown / 4) {
					if (showBanners) {
						drawCenteredText(g, "三");
					}
					g.setClip(0, 0, screenWidth, screenHeight);
				} else if (stageTimer > countdown - countdown / 4 * 2) {
					if (showBanners) {
						drawCenteredText(g, "二");
					}
					g.setClip(0, 0, screenWidth, screenHeight);
				} else if (stageTimer > countdown - countdown / 4 * 3) {
					if (showBanners) {
						drawCenteredText(g, "一");
					}
					g.setClip(0, 0, screenWidth, screenHeight);
				} else if (stageTimer > countdown - countdown / 4 * 4) {
					if (showBanners) {
						drawCenteredText(g, "开始");
					}
					g.setClip(0, 0, screenWidth, screenHeight);
				} else if (stageTimer < 0) {
					gameStage = 1;
					inputLocked = false;
				}
				break;
			case 16:
				g.setColor(0);
				// Same loading bar as stage 10, driven by the stage 16 loader steps.
				g.fillRect(0, screenHeight - 120 + 25 * stageTimer, screenWidth, 19 * (5 - stageTimer));
				g.setColor(0, 0, 255);
				g.fillRect((screenWidth - 100) / 2 + 1, screenHeight - 8, 20 * stageTimer, 6);
				g.setColor(255, 255, 255);
				g.drawRect((screenWidth - 100) / 2, screenHeight - 10, 101, 8);
				g.setColor(0);
				g.fillRect((screenWidth - 100) / 2 + 102, screenHeight - 10, screenWidth
						- ((screenWidth - 100) / 2 + 101), 8);
				g.setColor(255, 255, 255);
				g.drawString("读取中......", getWidth() / 2, screenHeight - 45, 17);
				break;
			case 17:
				drawBattle(g);
				if (showBanners) {
					drawCenteredText(g, "你赢了");
				}
				break;
			case 18:
				drawBattle(g);
				if (showBanners) {
					drawCenteredText(g, "你输了");
				}
				break;
			case 19:
				g.setClip(0, 0, screenWidth, screenHeight);
				if (showBanners) {
					drawCenteredText(g, "第" + round + "局");
				}
				break;
			default:
				break;
			}

			if (showDebug) {
				drawDebugInfo(g, "");
			}
		}
	}

	/**
	 * Draws the confirm soft key label outlined in red. It is visible for three out of every six
	 * updates.
	 */
	private void drawBlinkingOk(Graphics g, int index) {
		g.setColor(16711680);
		switch (index) {
		default:
			if (tick % 6 < 3) {
				g.setColor(16711680);
				if (keyLayout == 1) {
					g.drawString("确定", screenWidth - softKeyWidth * 2, screenHeight - softKeyMargin - 1, 0);
					g.drawString("确定", screenWidth - softKeyWidth * 2, screenHeight - softKeyMargin + 1, 0);
					g.setColor(16777215);
					g.drawString("确定", screenWidth - softKeyWidth * 2, screenHeight - softKeyMargin, 0);
				} else {
					g.drawString("确定", 3, screenHeight - softKeyMargin - 1, 0);
					g.drawString("确定", 3, screenHeight - softKeyMargin + 1, 0);
					g.setColor(16777215);
					g.drawString("确定", 3, screenHeight - softKeyMargin, 0);
				}
			}
			return;
		}
	}

	/**
	 * Health maps 0 to 100 onto 0 to 60 px, and power maps 0 to 90 onto 0 to 60 px, so power 45
	 * gives 30 px. The hero's bars keep their right end fixed and shrink from the left; the
	 * enemy's keep their left end fixed and shrink from the right.
	 */
	private void drawHud(Graphics g) {
		g.drawImage(bloodImage, heroBloodX - 3, heroBloodY, 0);
		for (int i = 0; i < wins1; i++) {
			g.setClip(heroBloodX - 3 + i * roundImage.getWidth() / 4, heroBloodY
					+ bloodImage.getHeight(), roundImage.getWidth() / 4, roundImage
					.getHeight());
			// Shifting the strip by heroChar - 1 cells against the clip at cell i shows the
			// character's own cell for every win marker.
			g.drawImage(roundImage, heroBloodX - 3 + (i - heroChar + 1)
					* roundImage.getWidth() / 4, heroBloodY + bloodImage.getHeight(), 0);
			g.setClip(0, 0, screenWidth, screenHeight);
		}
		g.setColor(255, 0, 0);
		// During the countdown the bars grow from empty. At full hp with stageTimer 60, the hero
		// bar is 60 * (120 - 60) / 120 = 30 px wide.
		if (gameStage == 14) {
			g.fillRect(heroBloodX + (60 - hero.hp * 60 / 100 * (countdown - stageTimer) / countdown),
					heroBloodY + 2, hero.hp * 60 / 100 * (countdown - stageTimer) / countdown, 4);
		} else {
			g.fillRect(heroBloodX + (60 - hero.hp * 60 / 100), heroBloodY + 2, hero.hp * 60 / 100, 4);
		}
		g.drawImage(bloodImage, enemyBloodX - 3, enemyBloodY, 0);
		for (int i = 0; i < wins2; i++) {
			g.setClip(
					enemyBloodX - 3 + bloodImage.getWidth() - (i + 1) * roundImage.getWidth() / 4,
					enemyBloodY + bloodImage.getHeight(), roundImage.getWidth() / 4, roundImage
							.getHeight());
			g.drawImage(roundImage, enemyBloodX - 3 + bloodImage.getWidth()
					- (i + enemyChar) * roundImage.getWidth() / 4, enemyBloodY
					+ bloodImage.getHeight(), 0);
			g.setClip(0, 0, screenWidth, screenHeight);
		}
		g.setColor(255, 0, 0);
		if (gameStage == 14) {
			g.fillRect(enemyBloodX, enemyBloodY + 2, enemy.hp * 60 / 100 * (countdown - stageTimer)
					/ countdown, 4);
		} else {
			g.fillRect(enemyBloodX, enemyBloodY + 2, enemy.hp * 60 / 100, 4);
		}
		g.setColor(0, 0, 255);
		g.fillRect(heroPowerX + (60 - hero.power * 60 / 90), heroPowerY, hero.power * 60 / 90, 4);
		g.setColor(0, 0, 255);
		g.fillRect(enemyPowerX, enemyPowerY, enemy.power * 60 / 90, 4);
		drawTimer(g);
	}

	/**
	 * Works out the enemy's size and draw offsets from its action, frame and facing, moves a fall
	 * along, and draws the plain or mirrored image. It stores enemyOffsetX and enemyOffsetY for
	 * the next update's hit tests.
	 */
	private void drawEnemy(Graphics g) {
		enemy.width = sizes[enemy.action][enemyChar][0];
		enemy.height = sizes[enemy.action][enemyChar][1];
		// Any failed lookup, such as a frame beyond its table, resets the frame to 1 and looks the
		// offsets up again.
		try {
			if (enemy.direction == 1) {
				enemyOffsetX = rightOffsets[enemyChar][frameImages[enemy.action][enemyChar][enemy.frame]][0];
				enemyOffsetY = rightOffsets[enemyChar][frameImages[enemy.action][enemyChar][enemy.frame]][1];
			} else {
				enemyOffsetX = leftOffsets[enemyChar][frameImages[enemy.action][enemyChar][enemy.frame]][0];
				enemyOffsetY = leftOffsets[enemyChar][frameImages[enemy.action][enemyChar][enemy.frame]][1];
			}
		} catch (Exception exception) {
			enemy.frame = 1;
			if (enemy.direction == 1) {
				enemyOffsetX = rightOffsets[enemyChar][frameImages[enemy.action][enemyChar][enemy.frame]][0];
				enemyOffsetY = rightOffsets[enemyChar][frameImages[enemy.action][enemyChar][enemy.frame]][1];
			} else {
				enemyOffsetX = leftOffsets[enemyChar][frameImages[enemy.action][enemyChar][enemy.frame]][0];
				enemyOffsetY = leftOffsets[enemyChar][frameImages[enemy.action][enemyChar][enemy.frame]][1];
			}
		}
		// During a fall the image drifts by fallOffsets. Facing right it drifts left and stops at
		// x = 0; facing left it drifts right and stops before the right edge. While frame 8 is
		// drawn the drift is written into enemy.x, so this draw changes game state.
		switch (enemy.action) {
		case 6:
			if (enemy.direction == 1) {
				if (enemy.x + fallOffsets[enemy.frame][0] > 0) {
					enemyOffsetX += fallOffsets[enemy.frame][0];
					if (enemy.frame == 8) {
						enemy.x += enemyOffsetX + fallSize[enemyChar][0] / 2;
					}
				} else {
					enemyOffsetX = -enemy.x;
					if (enemy.frame == 8) {
						enemy.x = 0;
					}
				}
				enemyOffsetY += fallOffsets[enemy.frame][1];
			} else if (enemy.frame < 4) {
				// 52 stands in for the enemy's width in the right-edge test; the hero's version
				// uses 40.
				if (enemy.x + Math.abs(fallOffsets[enemy.frame][0]) + 52 < screenWidth) {
					enemyOffsetX += Math.abs(fallOffsets[enemy.frame][0]);
				} else {
					enemyOffsetX = 0;
				}
				enemyOffsetY += fallOffsets[enemy.frame][1];
			} else {
				if (enemy.x + Math.abs(fallOffsets[enemy.frame][0]) + 52 < screenWidth) {
					enemyOffsetX += Math.abs(fallOffsets[enemy.frame][0]);
					if (enemy.frame == 8) {
						enemy.x += enemyOffsetX - fallSize[enemyChar][0] / 2;
					}
				} else {
					// At the edge the image is drawn at screenWidth - 70. On frame 8, x becomes
					// screenWidth minus the stand width.
					enemyOffsetX = screenWidth - (enemy.x + 70);
					if (enemy.frame == 8) {
						enemy.x = screenWidth - sizes[0][enemyChar][0];
					}
				}
				enemyOffsetY += fallOffsets[enemy.frame][1];
			}
			break;
		default:
			break;
		}
		// Images face right, so direction 0 is drawn through drawImageRegion, which mirrors them.
		if (enemy.direction == 1) {
			g.drawImage(enemyImages[frameImages[enemy.action][enemyChar][enemy.frame]], enemy.x + enemyOffsetX,
					enemy.y - enemy.height + enemyOffsetY, 0);
		} else {
			drawImageRegion(g, enemyImages[frameImages[enemy.action][enemyChar][enemy.frame]],
					enemy.x + enemyOffsetX, enemy.y - enemy.height + enemyOffsetY, 0, 1);
		}
		// Debug overlay: the green body box used by the hit tests, plus a 4 px marker at the
		// attack point.
		if (showDebug) {
			g.setColor(65280);
			if (enemy.action == 1) {
				g.drawRect(enemy.x + enemyOffsetX + bodies[enemy.action][enemyChar][0], enemy.y + enemyOffsetY
						- enemy.height, bodies[enemy.action][enemyChar][1], enemy.height);
			} else {
				g.drawRect(enemy.x
						+ enemyOffsetX
						+ (sizes[enemy.action][enemyChar][0] - (bodies[enemy.action][enemyChar][0] + bodies[enemy.action][enemyChar][1])),
						enemy.y + enemyOffsetY - enemy.height, bodies[enemy.action][enemyChar][1], enemy.height);
			}
			if (enemy.action == 2 || enemy.action == 5 || enemy.action == 11 || enemy.action == 12
					|| enemy.action == 8) {
				if (enemy.direction == 1) {
					g.fillRect(enemy.x + enemyOffsetX + hitPoints[enemy.action][enemyChar][0], enemy.y
							- enemy.height + enemyOffsetY + hitPoints[enemy.action][enemyChar][1], 4, 4);
				} else {
					g.fillRect(enemy.x + enemyOffsetX + hitPoints[enemy.action][enemyChar][2], enemy.y
							- enemy.height + enemyOffsetY + hitPoints[enemy.action][enemyChar][3], 4, 4);
				}
			}
		}
	}

	/**
	 * Same steps as drawEnemy, applied to the hero; stores heroOffsetX and heroOffsetY for
	 * checkHeroAttacks and checkEnemyAttacks.
	 */
	private void drawHero(Graphics g) {
		hero.width = sizes[hero.action][heroChar][0];
		hero.height = sizes[hero.action][heroChar][1];
		try {
			if (hero.direction == 1) {
				heroOffsetX = rightOffsets[heroChar][frameImages[hero.action][heroChar][hero.frame]][0];
				heroOffsetY = rightOffsets[heroChar][frameImages[hero.action][heroChar][hero.frame]][1];
			} else {
				heroOffsetX = leftOffsets[heroChar][frameImages[hero.action][heroChar][hero.frame]][0];
				heroOffsetY = leftOffsets[heroChar][frameImages[hero.action][heroChar][hero.frame]][1];
			}
		} catch (Exception exception) {
			hero.frame = 1;
			if (hero.direction == 1) {
				heroOffsetX = rightOffsets[heroChar][frameImages[hero.action][heroChar][hero.frame]][0];
				heroOffsetY = rightOffsets[heroChar][frameImages[hero.action][heroChar][hero.frame]][1];
			} else {
				heroOffsetX = leftOffsets[heroChar][frameImages[hero.action][heroChar][hero.frame]][0];
				heroOffsetY = leftOffsets[heroChar][frameImages[hero.action][heroChar][hero.frame]][1];
			}
		}
		switch (hero.action) {
		case 6:
			if (hero.direction == 1) {
				if (hero.x + fallOffsets[hero.frame][0] > 0) {
					heroOffsetX += fallOffsets[hero.frame][0];
					if (hero.frame == 8) {
						hero.x += heroOffsetX + fallSize[heroChar][0] / 2;
					}
				} else {
					heroOffsetX += -hero.x;
					if (hero.frame == 8) {
						hero.x = 0;
					}
				}
				heroOffsetY += fallOffsets[hero.frame][1];
			} else if (hero.frame < 4) {
				if (hero.x + Math.abs(fallOffsets[hero.frame][0]) + 40 < screenWidth) {
					heroOffsetX += Math.abs(fallOffsets[hero.frame][0]);
				} else {
					heroOffsetX = 0;
				}
				heroOffsetY += fallOffsets[hero.frame][1];
			} else {
				if (hero.x + Math.abs(fallOffsets[hero.frame][0]) + 40 < screenWidth) {
					heroOffsetX += Math.abs(fallOffsets[hero.frame][0]);
					if (hero.frame == 8) {
						hero.x += heroOffsetX - fallSize[heroChar][0] / 2;
					}
				} else {
					heroOffsetX = screenWidth - (hero.x + 70);
					if (hero.frame == 8) {
						hero.x = screenWidth - sizes[0][heroChar][0];
					}
				}
				heroOffsetY += fallOffsets[hero.frame][1];
			}
			break;
		default:
			break;
		}
		if (hero.direction == 1) {
			g.drawImage(heroImages[frameImages[hero.action][heroChar][hero.frame]], hero.x + heroOffsetX,
					hero.y - hero.height + heroOffsetY, 0);
		} else {
			drawImageRegion(g, heroImages[frameImages[hero.action][heroChar][hero.frame]],
					hero.x + heroOffsetX, hero.y - hero.height + heroOffsetY, 0, 1);
		}
		if (heroBlocking) {
			g.setClip(0, 0, screenWidth, screenHeight);
		}
		if (showDebug) {
			g.setColor(65280);
			if (hero.action == 1) {
				g.drawRect(hero.x + heroOffsetX + bodies[hero.action][heroChar][0], hero.y + heroOffsetY
						- hero.height, bodies[hero.action][heroChar][1], hero.height);
			} else {
				g.drawRect(hero.x
						+ heroOffsetX
						+ (sizes[hero.action][heroChar][0] - (bodies[hero.action][heroChar][0] + bodies[hero.action][heroChar][1])),
						hero.y + heroOffsetY - hero.height, bodies[hero.action][heroChar][1], hero.height);
			}
			if (hero.action == 2 || hero.action == 5 || hero.action == 11 || hero.action == 12
					|| hero.action == 8) {
				if (hero.direction == 1) {
					g.fillRect(hero.x + heroOffsetX + hitPoints[hero.action][heroChar][0], hero.y
							- hero.height + heroOffsetY + hitPoints[hero.action][heroChar][1], 4, 4);
				} else {
					g.fillRect(hero.x + heroOffsetX + hitPoints[hero.action][heroChar][2], hero.y
							- hero.height + heroOffsetY + hitPoints[hero.action][heroChar][3], 4, 4);
				}
			}
			// In debug mode this also outlines the hero bullet.
			if (heroBulletFlying) {
				g.drawRect(heroBullet.x, heroBullet.y - heroBullet.height / 2, heroBullet.width,
						heroBullet.height);
			}
		}
	}

	/**
	 * Draws the four map quarters. During a super it covers them with black when tick % 14 is
	 * above 6 and with white when it is below 6; at exactly 6 the map shows. The flash is skipped
	 * on the round result screens.
	 */
	private void drawBackground(Graphics g) {
		g.drawImage(mapImage[0], 0, 0, 0);
		g.drawImage(mapImage[1], 88, 0, 0);
		g.drawImage(mapImage[2], 0, 110, 0);
		g.drawImage(mapImage[3], 88, 110, 0);
		if (gameStage != 17 && gameStage != 18) {
			if (flash && tick % 14 > 6) {
				fillScreen(g, 0);
			} else if (flash && tick % 14 < 6) {
				fillScreen(g, 16777215);
			}
		}
	}

	/**
	 * Draw order sets which fighter appears on top. While the hero stands or walks, the enemy is
	 * drawn over it; otherwise the acting hero is drawn last. The HUD is drawn over everything.
	 */
	private void drawBattle(Graphics g) {
		drawBackground(g);
		if (hero.action != 1 && hero.action != 0) {
			drawEnemy(g);
			drawHero(g);
			if (enemyShotFlying) {
				drawEnemyShot(g);
			}
			if (heroShotFlying) {
				drawHeroShot(g);
			}
			if (heroBulletFlying) {
				drawHeroBullet(g);
			}
			if (enemyBulletFlying) {
				drawEnemyBullet(g);
			}
		} else {
			drawHero(g);
			drawEnemy(g);
			if (heroShotFlying) {
				drawHeroShot(g);
			}
			if (enemyShotFlying) {
				drawEnemyShot(g);
			}
			if (heroBulletFlying) {
				drawHeroBullet(g);
			}
			if (enemyBulletFlying) {
				drawEnemyBullet(g);
			}
		}
		drawHud(g);
	}

	/**
	 * Anchor 6 is VCENTER|LEFT, so heroBullet.y is the bullet's centre line.
	 */
	private void drawHeroBullet(Graphics g) {
		if (heroBullet.direction == 1) {
			g.drawImage(heroBulletImage, heroBullet.x, heroBullet.y, 6);
		} else {
			drawImageRegion(g, heroBulletImage, heroBullet.x, heroBullet.y, 6, 1);
		}
		// The bullet moves here in paint, 5 px per frame, and only for characters 2 and 4.
		if ((heroChar == 2 || heroChar == 4) && heroBullet.direction == 1) {
			heroBullet.x += 5;
		}
		if ((heroChar == 2 || heroChar == 4) && heroBullet.direction == 0) {
			heroBullet.x -= 5;
		}
		// The flag clears once the bullet is fully past either edge.
		if (heroBullet.x > screenWidth || heroBullet.x < -heroBullet.width) {
			heroBulletFlying = false;
		}
	}

	private void drawEnemyBullet(Graphics g) {
		if (enemyBullet.direction == 1) {
			g.drawImage(enemyBulletImage, enemyBullet.x, enemyBullet.y, 6);
		} else {
			drawImageRegion(g, enemyBulletImage, enemyBullet.x, enemyBullet.y, 6, 1);
		}
		if ((enemyChar == 2 || enemyChar == 4) && enemyBullet.direction == 1) {
			enemyBullet.x += 5;
		}
		if ((enemyChar == 2 || enemyChar == 4) && enemyBullet.direction == 0) {
			enemyBullet.x -= 5;
		}
		if (enemyBullet.x > screenWidth || enemyBullet.x < -enemyBullet.width) {
			enemyBulletFlying = false;
		}
	}

	/**
	 * Anchor 20 is TOP|LEFT. The shot moves 4 px per paint, so its speed follows the repaint rate.
	 */
	private void drawHeroShot(Graphics g) {
		if (heroShot.direction == 1) {
			g.drawImage(heroShotImage, heroShot.x, heroShot.y, 20);
			heroShot.x += 4;
		} else {
			drawImageRegion(g, heroShotImage, heroShot.x, heroShot.y, 0, 1);
			heroShot.x -= 4;
		}
		// alternate between the two shot frames
		if (heroShotImage != heroShotFrame1) {
			heroShotImage = heroShotFrame1;
		} else {
			heroShotImage = heroShotFrame2;
		}
		if (heroShot.x > screenWidth || heroShot.x < -heroShot.width) {
			heroShotFlying = false;
		}
	}

	/**
	 * Mirror of drawHeroShot for the enemy's shot.
	 */
	private void drawEnemyShot(Graphics g) {
		if (enemyShot.direction == 1) {
			g.drawImage(enemyShotImage, enemyShot.x, enemyShot.y, 20);
			enemyShot.x += 4;
		} else {
			drawImageRegion(g, enemyShotImage, enemyShot.x, enemyShot.y, 0, 1);
			enemyShot.x -= 4;
		}
		if (enemyShotImage != enemyShotFrame1) {
			enemyShotImage = enemyShotFrame1;
		} else {
			enemyShotImage = enemyShotFrame2;
		}
		if (enemyShot.x > screenWidth || enemyShot.x < -enemyShot.width) {
			enemyShotFlying = false;
		}
	}

	/**
	 * Draws the title picture and the current menu entry. The arrows show on updates 3 to 5 of
	 * every 9.
	 */
	private void drawTitleMenu(Graphics g) {
		g.drawImage(titleImage, 0, 0, 20);
		if (tick % 9 / 3 == 1) {
			g.setClip(menuX - 21, menuY - 1, 16, 15);
			g.drawImage(arrowImage, menuX - 21, menuY - 1, 0);
			// The right arrow is drawn 16 px left of its clip, so it shows the second 16 px of the
			// arrow image while the left one shows the first.
			g.setClip(menuX + 65, menuY - 1, 16, 15);
			g.drawImage(arrowImage, menuX + 65 - 16, menuY - 1, 0);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(16711680);
		g.drawString(menuItems[menuIndex], menuX, menuY, 0);
	}

	// draws the two digits of the remaining time from the digit strip
	private void drawTimer(Graphics g) {
		// Each digit cell is a tenth of the strip. The clip opens on cell 6 for tens and cell 7
		// for units, and the strip is shifted left by the digit's cell count. For timeLeft 47 the
		// tens draw shifts 4 cells, so cell 4 lands in the window; x = -17 moves both digits left.
		int x = -17;
		int y = 3;
		int tens = timeLeft / 10 % 10;
		g.setClip(scoreImage.getWidth() / 10 * 6 + x, 1 + y, scoreImage.getWidth() / 10,
				scoreImage.getHeight());
		g.drawImage(scoreImage, scoreImage.getWidth() / 10 * 6 - tens * scoreImage.getWidth() / 10 + x, 1
				+ y, 0);
		g.setClip(0, 0, screenWidth, screenHeight);
		int units = timeLeft % 10;
		g.setClip(scoreImage.getWidth() / 10 * 7 + x, 1 + y, scoreImage.getWidth() / 10, scoreImage
				.getHeight());
		g.drawImage(scoreImage, scoreImage.getWidth() / 10 * 7 - units * scoreImage.getWidth() / 10 + x, 1
				+ y, 0);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Shows the hero frame delay and the current stage while showDebug is on.
	 */
	private void drawDebugInfo(Graphics g, String s) {
		g.setColor(255, 255, 255);
		g.setColor(255, 0, 0);
		g.drawString("gameSpeed" + heroFrameDelay, screenWidth / 2, screenHeight / 2 - 60, 17);
		g.drawString("gameStage" + gameStage, screenWidth / 2, screenHeight / 2 - 40, 17);
	}

	/**
	 * Loads /<res>.png after a collection pass. On failure it logs the name and returns null, and
	 * callers store that null as it is.
	 */
	private Image loadImage(String res) {
		Image img = null;
		System.gc();
		try {
			img = Image.createImage("/" + res + ".png");
		} catch (Exception e) {
			System.out.println("loading img error:" + res);
		}
		return img;
	}

	/**
	 * >>> 1 clears the sign bit, so the result lies between 0 and max - 1; nextRandom(100) < 50 is
	 * therefore a 50% chance. The value is also kept in lastRandom.
	 */
	private int nextRandom(int max) {
		lastRandom = (random.nextInt() >>> 1) % max;
		return lastRandom;
	}

	private void fillScreen(Graphics g, int c) {
		g.setColor(c);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Anchor 17 is TOP|HCENTER, so the text's top edge sits at mid-height.
	 */
	private void drawCenteredText(Graphics g, String s) {
		g.setColor(16711680);
		g.drawString(s, screenWidth / 2, screenHeight / 2, 17);
	}

	/**
	 * Runs a collection for every key layout except 0 and 3, which includes the layout 1 set by
	 * the constructor.
	 */
	private void gcIfNeeded() {
		if ((keyLayout != 0) && (keyLayout != 3))
			System.gc();
	}

	/**
	 * Stops playback if a player exists. musicFlag records the stopped state either way, so stage
	 * 11 does not call this again.
	 */
	private void pauseMusic() {
		if (player != null)
			try {
				player.stop();
			} catch (MediaException e) {
			}
		musicFlag = false;
	}

	/**
	 * Restarts looped playback and records it in musicFlag; any exception from the player is
	 * ignored.
	 */
	private void resumeMusic() {
		if (player != null)
			try {
				player.setLoopCount(-1);
				player.start();
			} catch (Exception e) {
			}
		musicFlag = true;
	}

	// draws the image mirrored horizontally
	private static void drawImageRegion(Graphics g, Image img, int x, int y,
			int anchor, int turn) {
		// Draws the whole image with TRANS_MIRROR at the given anchor point.
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
				Sprite.TRANS_MIRROR, x, y, anchor);
	}

	/**
	 * heroFrameTick counts from 0 up to heroFrameDelay, and on equality the frame advances and the
	 * count restarts. With delay 2 and a count of 0, the frame moves on the third call.
	 */
	private void advanceHeroFrame() {
		if (heroFrameTick == heroFrameDelay) {
			hero.frame++;
			heroFrameTick = 0;
		} else {
			heroFrameTick++;
		}
	}

	private void advanceEnemyFrame() {
		// The count wraps above 7, so a count left higher than a newly lowered delay still comes
		// round. A delay above 7, such as endRound's 10, is never reached, so the enemy frame
		// holds.
		if (enemyFrameTick > 7) {
			enemyFrameTick = 0;
		}
		if (enemyFrameTick == enemyFrameDelay) {
			// The frame does not advance while the enemy defends against a hero super, or while it
			// stands, because updateEnemy toggles stand frames itself.
			if ((enemy.action != 13 || hero.action != 11) && enemy.action != 0) {
				enemy.frame++;
			}
			enemyFrameTick = 0;
		} else {
			enemyFrameTick++;
		}
	}

	/**
	 * Applies one hero hit. heroAttackArmed limits damage to the first contact of an attack. It is
	 * cleared here, and updateHero sets it again only once no hero attack or bullet is active.
	 * hitStreak still counts every call, including those that deal no damage.
	 */
	private void onEnemyHit() {
		// A hit ends any jump by putting the enemy back on the ground.
		enemy.y = groundY;
		hitStreak++;
		if (heroAttackArmed) {
			// A defending enemy loses 3 hp to a shot and 1 otherwise. The defender gains more
			// power (+8) than the attacker (+1).
			if (enemy.action == 13) {
				if (heroShotFlying) {
					enemy.hp -= 3;
				} else {
					enemy.hp--;
				}
				hero.power = hero.power + 1 <= 90 ? hero.power + 1 : 90;
				enemy.power = enemy.power + 8 <= 90 ? enemy.power + 8 : 90;
			} else {
				// An open hit costs 20 hp while the hero is in a super or its bullet is out, 5
				// from a shot and 2 from melee. Power rises by 2 for the hero and 4 for the enemy,
				// capped at 90, so five supers empty a full enemy.
				if (hero.action != 11 && !heroBulletFlying) {
					if (heroShotFlying) {
						enemy.hp -= 5;
					} else {
						enemy.hp -= 2;
					}
				} else {
					enemy.hp -= 20;
				}
				hero.power = hero.power + 2 <= 90 ? hero.power + 2 : 90;
				enemy.power = enemy.power + 4 <= 90 ? enemy.power + 4 : 90;
			}
		}
		heroAttackArmed = false;
	}

	/**
	 * Mirror of onEnemyHit, gated by enemyAttackArmed, which updateEnemy re-arms. Resetting
	 * hitStreak means the enemy's forced super needs five hero hits with no reply.
	 */
	private void onHeroHit() {
		hitStreak = 0;
		hero.y = groundY;
		if (enemyAttackArmed) {
			// A defending hero loses 3 hp to an enemy shot and 1 otherwise. The hero gains 8 power
			// and the enemy 1.
			if (hero.action == 13) {
				if (enemyShotFlying) {
					hero.hp -= 3;
				} else {
					hero.hp--;
				}
				hero.power = hero.power + 8 <= 90 ? hero.power + 8 : 90;
				enemy.power = enemy.power + 1 <= 90 ? enemy.power + 1 : 90;
			} else {
				// An open hit costs 20 hp while the enemy's action is super, 5 from a shot and 2
				// otherwise. The hero gains 4 power and the enemy 2, capped at 90.
				if (enemy.action == 11) {
					hero.hp -= 20;
				} else if (enemyShotFlying) {
					hero.hp -= 5;
				} else {
					hero.hp -= 2;
				}
				hero.power = hero.power + 4 <= 90 ? hero.power + 4 : 90;
				enemy.power = enemy.power + 2 <= 90 ? enemy.power + 2 : 90;
			}
		}
		enemyAttackArmed = false;
	}

	/**
	 * Plays the current action until the frame reaches its count. Then it returns the hero to
	 * stand on frame 1 with delay 2 and marks it idle. Win and lose poses stay set, and defend is
	 * left alone so that the input code decides whether it continues.
	 */
	private void updateHeroAnim(int heroAction) {
		if (hero.frame < frameCounts[heroAction][heroChar]) {
			advanceHeroFrame();
			heroIdle = false;
		} else if (hero.action != 13) {
			heroFrameDelay = 2;
			hero.frame = 1;
			if (hero.action != 14 && hero.action != 15) {
				hero.action = 0;
			}
			heroIdle = true;
		}
	}

	/**
	 * Same as updateHeroAnim for the enemy, with two differences. A finished stand keeps its
	 * frame, and a finished walk restarts at frame 1 without becoming idle, so the walk continues
	 * until moveEnemy stops it. A standing enemy is idle only on frame 2, because frame 1 is below
	 * the stand count of 2 and takes the advance branch.
	 */
	private void updateEnemyAnim(int enemyAction) {
		if (enemy.frame < frameCounts[enemyAction][enemyChar]) {
			advanceEnemyFrame();
			enemyIdle = false;
		} else {
			enemyFrameDelay = 2;
			if (enemy.action != 0) {
				enemy.frame = 1;
			}
			if (enemy.action != 1) {
				if (enemy.action != 15 && enemy.action != 14) {
					enemy.action = 0;
				}
				enemyIdle = true;
			}
		}
	}

	/**
	 * Per-update hero logic. It re-arms damage, runs per-action physics and projectile spawning,
	 * then either advances the current action or starts a new one from the key flags. A new action
	 * starts only when the hero stands, walks, or defends against no enemy super.
	 */
	private void updateHero() {
		// heroAttackArmed is re-armed only when no hero attack or bullet is active, so one attack
		// cannot deal damage twice.
		if (hero.action != 11 && !heroBulletFlying && hero.action != 2 && hero.action != 8
				&& hero.action != 5 && hero.action != 12) {
			heroAttackArmed = true;
		}
		// Characters 1 and 3 fire a bullet that exists only while their super lasts.
		if ((heroChar == 1 || heroChar == 3) && heroBulletFlying && hero.action != 11) {
			heroBulletFlying = false;
		}
		// The blocking flag set by checkEnemyAttacks lasts only while the hero keeps defending.
		if (hero.action != 13 && heroBlocking) {
			heroBlocking = false;
		}
		switch (hero.action) {
		case 0:
			// Standing alternates frames 1 and 2 every five updates and turns the hero to face the
			// enemy.
			if (hero.frame == 1) {
				if (tick % 5 == 0) {
					hero.frame = 2;
				}
			} else if (tick % 5 == 0) {
				hero.frame = 1;
			}
			if (enemy.x < hero.x) {
				hero.direction = 0;
			} else if (enemy.x > hero.x) {
				hero.direction = 1;
			}
			break;
		case 1:
			if (!anyKey) {
				hero.frame = 1;
			}
			if (enemy.x < hero.x) {
				hero.direction = 0;
			} else if (enemy.x > hero.x) {
				hero.direction = 1;
			}
			break;
		case 3:
			// Gravity: speedY grows by 1 per update before it moves y.
			hero.speedY++;
			hero.y += hero.speedY;
			if (hero.frame == jumpFrames[heroChar]) {
				hero.y = groundY;
			}
			// Pressing action mid-jump turns the jump into a jump attack, which keeps the current
			// vertical speed.
			if (actionKey) {
				hero.action = 8;
			}
			break;
		case 6:
			heroFrameDelay = 3;
			break;
		case 8:
			hero.speedY++;
			hero.y += hero.speedY;
			if (hero.frame == jumpFrames[heroChar]) {
				hero.y = groundY;
			}
			break;
		case 9:
			hero.speedY++;
			hero.y += hero.speedY;
			if (hero.frame == backJumpFrames[heroChar]) {
				hero.y = groundY;
			}
			if (actionKey) {
				hero.action = 8;
			}
			// Back and forward jumps also drift 3 px per update and stop at the screen edges.
			if (hero.x > 0) {
				hero.x -= 3;
			}
			break;
		case 10:
			hero.speedY++;
			hero.y += hero.speedY;
			if (hero.frame == forwardJumpFrames[heroChar]) {
				hero.y = groundY;
			}
			if (actionKey) {
				hero.action = 8;
				// Starting a jump attack from a forward jump gives the enemy a 50% chance to
				// switch to defend.
				if (nextRandom(100) < 50) {
					enemy.action = 13;
				}
			}
			if (hero.x + sizes[10][heroChar][0] < screenWidth) {
				hero.x += 3;
			}
			break;
		case 11:
			// A super clears both shots. Its bullet is spawned and re-imaged, and for characters 1
			// and 3 removed, on the frames in superKeyFrames. For character 1 ({6, 8, 9, 10}) it
			// fires on frame 6, changes image on frames 8 and 9, and goes on frame 10.
			heroShotFlying = false;
			enemyShotFlying = false;
			if (hero.frame == superKeyFrames[heroChar][0]) {
				heroBulletImage = heroBulletFrame1;
				heroBullet.width = heroBulletImage.getWidth();
				heroBullet.height = heroBulletImage.getHeight();
				if (hero.direction == 1) {
					heroBullet.direction = 1;
					heroBullet.x = hero.x + bulletSpawnRight[heroChar][0];
					heroBullet.y = hero.y + bulletSpawnRight[heroChar][1];
				} else {
					heroBullet.direction = 0;
					heroBullet.x = hero.x + bulletSpawnLeft[heroChar][0];
					heroBullet.y = hero.y + bulletSpawnLeft[heroChar][1];
				}
				heroBulletFlying = true;
			}
			if (hero.frame == superKeyFrames[heroChar][1]) {
				heroBulletImage = heroBulletFrame2;
			}
			if (hero.frame == superKeyFrames[heroChar][2]) {
				heroBulletImage = heroBulletFrame3;
			}
			if ((heroChar == 1 || heroChar == 3) && hero.frame == superKeyFrames[heroChar][3]) {
				heroBulletFlying = false;
			}
			// The screen flashes on every super frame before the last one.
			if (hero.frame < frameCounts[11][heroChar]) {
				flash = true;
			} else {
				flash = false;
			}
			break;
		case 12:
			// The shot leaves the hand on frame 4 of the shot action.
			if (hero.frame == 4) {
				heroShotImage = heroShotFrame1;
				heroShot.width = heroShotImage.getWidth();
				heroShot.height = heroShotImage.getHeight();
				if (hero.direction == 1) {
					heroShot.direction = 1;
					heroShot.x = hero.x + shotSpawnRight[heroChar][0];
				} else {
					heroShot.direction = 0;
					heroShot.x = hero.x + shotSpawnLeft[heroChar][0];
				}
				heroShot.y = hero.y + shotSpawnRight[heroChar][1];
				heroShotFlying = true;
				if (shotBlocked) {
					shotBlocked = false;
				}
			}
			break;
		case 13:
			if (enemy.x < hero.x) {
				hero.direction = 0;
			} else if (enemy.x > hero.x) {
				hero.direction = 1;
			}
			break;
		case 14:
			// Win and lose poses are held on frame 1 at ground level.
			hero.frame = 1;
			hero.y = groundY;
			break;
		case 15:
			hero.frame = 1;
			hero.y = groundY;
			break;
		default:
			break;
		}
		// Defend goes through the input branch unless the enemy is in a super, so it lasts only
		// while down is held.
		if (hero.action != 0 && hero.action != 1 && (hero.action != 13 || enemy.action == 11)) {
			updateHeroAnim(hero.action);
		} else {
			// The input order sets priority: left, right, action, up, down, back jump,
			// forward jump, kick, super, shot.
			// Only one action is taken per update.
			hero.action = 0;
			// Walking left needs x to stay above 0 and one of three conditions: the enemy is
			// falling, the enemy is jumping, or the hero faces right. Facing left, the hero must
			// instead stay right of the enemy's right edge, so fighters cannot walk through each
			// other.
			if (leftKey) {
				hero.action = 1;
				if (hero.frame < walkFrames[heroChar]) {
					advanceHeroFrame();
				} else {
					hero.frame = 1;
				}
				if (hero.x - walkSpeed > 0 && enemy.action == 6
						|| hero.x - walkSpeed > 0 && enemy.action == 3
						|| hero.x - walkSpeed > 0 && hero.direction == 1
						|| enemy.x + sizes[enemy.action][enemyChar][0] - walkSpeed < hero.x
								&& hero.direction == 0) {
					hero.x -= walkSpeed;
				}
			} else if (rightKey) {
				hero.action = 1;
				if (hero.frame < walkFrames[heroChar]) {
					advanceHeroFrame();
				} else {
					hero.frame = 1;
				}
				// Walking right mirrors the left test, with the screen edge and the enemy's left
				// edge as limits.
				if (hero.x + sizes[hero.action][heroChar][0] + walkSpeed < screenWidth && enemy.action == 6
						|| hero.x + sizes[hero.action][heroChar][0] + walkSpeed < screenWidth && enemy.action == 3
						|| hero.x + sizes[hero.action][heroChar][0] + walkSpeed < screenWidth && hero.direction == 0
						|| hero.x + sizes[hero.action][heroChar][0] + walkSpeed < enemy.x
								&& hero.direction == 1) {
					hero.x += walkSpeed;
				}
			} else if (actionKey) {
				hero.action = 2;
				if (nextRandom(100) < 50) {
					enemy.action = 13;
				}
				actionKey = false;
			} else if (upKey) {
				hero.speedY = -jumpSpeed;
				hero.action = 3;
			} else if (downKey) {
				hero.action = 13;
			} else if (backJumpKey) {
				hero.speedY = -jumpSpeed;
				hero.action = 9;
			} else if (forwardJumpKey) {
				hero.speedY = -jumpSpeed;
				hero.action = 10;
			} else if (kickKey) {
				hero.action = 5;
				if (nextRandom(100) < 50) {
					enemy.action = 13;
				}
				kickKey = false;
			} else if (superKey && hero.power >= 30 && !enemyBulletFlying && enemy.action != 11) {
				hero.power = hero.power - 30 > 0 ? hero.power - 30 : 0;
				hero.action = 11;
			} else if (shotKey && !heroShotFlying && hero.power >= 10) {
				hero.power = hero.power - 10 > 0 ? hero.power - 10 : 0;
				hero.action = 12;
			}
		}
	}

	/**
	 * Enemy counterpart of updateHero, driven by updateEnemyAi instead of keys. Every call ends
	 * with the AI step and then the animation step.
	 */
	private void updateEnemy() {
		// enemyAttackArmed is re-armed only while no enemy attack or bullet is active.
		if (enemy.action != 11 && !enemyBulletFlying && enemy.action != 2 && enemy.action != 5
				&& enemy.action != 8 && enemy.action != 12) {
			enemyAttackArmed = true;
		}
		if ((enemyChar == 1 || enemyChar == 3) && enemyBulletFlying && enemy.action != 11) {
			enemyBulletFlying = false;
		}
		switch (enemy.action) {
		case 0:
			// Standing faces the hero and toggles frames 1 and 2 every five updates.
			if (enemy.x < hero.x) {
				enemy.direction = 1;
			} else if (enemy.x > hero.x) {
				enemy.direction = 0;
			}
			if (enemy.frame == 1) {
				if (tick % 5 == 0) {
					enemy.frame = 2;
				}
			} else if (tick % 5 == 0) {
				enemy.frame = 1;
			}
			break;
		case 1:
			// moveEnemy moves a walking enemy and can stop it.
			moveEnemy();
			if (enemy.x < hero.x) {
				enemy.direction = 1;
			} else if (enemy.x > hero.x) {
				enemy.direction = 0;
			}
			break;
		case 3:
			enemy.speedY++;
			enemy.y += enemy.speedY;
			if (enemy.frame == jumpFrames[enemyChar]) {
				enemy.y = groundY;
			}
			// An enemy jump becomes a jump attack on frame 5.
			if (enemy.frame == 5) {
				enemy.action = 8;
			}
			break;
		case 4:
			if (enemy.frame < frameCounts[4][enemyChar]) {
				enemyHurt = true;
			} else {
				enemyHurt = false;
				enemySparkX = -99;
				enemySparkY = -99;
			}
			break;
		case 5:
			// Kick frames advance every sixth update, slower than the hero's kick.
			enemyFrameDelay = 5;
			break;
		case 6:
			enemySparkX = -99;
			enemySparkY = -99;
			enemyFrameDelay = 3;
			break;
		case 8:
			enemy.speedY++;
			enemy.y += enemy.speedY;
			if (enemy.frame == jumpFrames[enemyChar]) {
				enemy.y = groundY;
			}
			break;
		case 9:
			enemy.speedY++;
			enemy.y += enemy.speedY;
			if (enemy.frame == jumpFrames[enemyChar]) {
				enemy.y = groundY;
			}
			if (enemy.frame == 5) {
				enemy.action = 8;
			}
			if (enemy.x > 0) {
				enemy.x -= 3;
			}
			break;
		case 10:
			enemy.speedY++;
			enemy.y += enemy.speedY;
			if (enemy.frame == jumpFrames[enemyChar]) {
				enemy.y = groundY;
			}
			if (enemy.frame == 5) {
				enemy.action = 8;
			}
			if (enemy.x + sizes[10][enemyChar][0] < screenWidth) {
				enemy.x += 3;
			}
			break;
		case 11:
			heroShotFlying = false;
			enemyShotFlying = false;
			if (enemy.frame == superKeyFrames[enemyChar][0]) {
				enemyBulletImage = enemyBulletFrame1;
				enemyBullet.width = enemyBulletImage.getWidth();
				enemyBullet.height = enemyBulletImage.getHeight();
				if (enemy.direction == 1) {
					enemyBullet.direction = 1;
					enemyBullet.x = enemy.x + bulletSpawnRight[enemyChar][0];
					enemyBullet.y = enemy.y + bulletSpawnRight[enemyChar][1];
				} else {
					enemyBullet.direction = 0;
					enemyBullet.x = enemy.x + bulletSpawnLeft[enemyChar][0];
					enemyBullet.y = enemy.y + bulletSpawnLeft[enemyChar][1];
				}
				enemyBulletFlying = true;
			}
			if (enemy.frame == superKeyFrames[enemyChar][1]) {
				enemyBulletImage = enemyBulletFrame2;
			}
			if (enemy.frame == superKeyFrames[enemyChar][2]) {
				enemyBulletImage = enemyBulletFrame3;
			}
			if ((enemyChar == 1 || enemyChar == 3) && enemy.frame == superKeyFrames[enemyChar][3]) {
				enemyBulletFlying = false;
			}
			if (enemy.frame < frameCounts[11][enemyChar]) {
				flash = true;
			} else {
				flash = false;
			}
			break;
		case 12:
			if (enemy.frame == 4) {
				enemyShotImage = enemyShotFrame1;
				enemyShot.width = enemyShotImage.getWidth();
				enemyShot.height = enemyShotImage.getHeight();
				if (enemy.direction == 1) {
					enemyShot.direction = 1;
					enemyShot.x = enemy.x + shotSpawnRight[enemyChar][0];
				} else {
					enemyShot.direction = 0;
					// Facing left, the shot spawns one image width left of the enemy's x.
					enemyShot.x = enemy.x - enemyShotImage.getWidth();
				}
				enemyShot.y = enemy.y + shotSpawnRight[enemyChar][1];
				enemyShotFlying = true;
			}
			break;
		case 14:
			enemy.frame = 1;
			enemy.y = groundY;
			break;
		case 15:
			enemy.frame = 1;
			enemy.y = groundY;
			break;
		default:
			break;
		}
		updateEnemyAi();
		updateEnemyAnim(enemy.action);
	}

	/**
	 * Acts only when input is unlocked, the enemy was idle and aiDelay has gone below 0; otherwise
	 * it counts aiDelay down. Within 50 px the enemy is set to walk, but any pattern step that
	 * follows overrides that.
	 */
	private void updateEnemyAi() {
		if (!inputLocked && enemyIdle && aiDelay < 0) {
			if (Math.abs(hero.x - enemy.x) < 50) {
				enemy.action = 1;
				aiDelay = nextRandom(20);
			}
			// 999 ends a pattern, and a new pattern is chosen for a later call. In pattern 0 the
			// enemy walks, punches, kicks and punches again.
			if (aiPatterns[aiPattern][aiStep] != 999) {
				enemy.action = aiPatterns[aiPattern][aiStep];
				// After more than four unanswered hero hits, and with 30 power, the enemy supers
				// at once. The hero is knocked down and damaged directly, with no hit test.
				if (hitStreak > 4 && enemy.power >= 30) {
					enemy.action = 11;
					hero.action = 6;
					onHeroHit();
				}
				// A super without power becomes standing plus a new pattern. So does any step
				// taken while the hero's super or bullet is active.
				if (enemy.power < 30 && enemy.action == 11 || heroBulletFlying || hero.action == 11) {
					enemy.action = 0;
					pickAiPattern();
				}
				// Only one enemy shot may fly at a time.
				if (enemyShotFlying && enemy.action == 12) {
					enemy.action = 0;
					pickAiPattern();
				}
				aiStep++;
				aiDelay = nextRandom(20);
				// Jump speed and power costs apply once the step is final: a jump gets -12, a
				// super costs 30 and a shot 10.
				if (enemy.action == 3) {
					enemy.speedY = -jumpSpeed;
				}
				if (enemy.action == 11) {
					enemy.power -= 30;
				}
				if (enemy.action == 12) {
					enemy.power -= 10;
				}
			} else {
				pickAiPattern();
			}
		} else {
			aiDelay--;
		}
	}

	/**
	 * Picks one of the four patterns at random, restarts its steps and waits 0 to 19 updates.
	 */
	private void pickAiPattern() {
		aiStep = 0;
		aiPattern = nextRandom(4);
		enemyIdle = true;
		aiDelay = nextRandom(20);
	}

	/**
	 * In patterns 2 and 3 the enemy walks away from the hero to the screen edge and stands pinned
	 * there. In patterns 0 and 1 it walks toward the hero until the gap closes, then stands.
	 * Facing left (0), away means rightward; facing right (1), away means leftward.
	 */
	private void moveEnemy() {
		if (enemy.direction == 0) {
			if (aiPattern > 1) {
				if (enemy.x + walkSpeed + sizes[enemy.action][enemyChar][0] < screenWidth) {
					enemy.x += walkSpeed;
				} else {
					enemy.action = 0;
					enemy.frame = 1;
					enemy.x = screenWidth - sizes[enemy.action][enemyChar][0];
				}
			} else if (enemy.x > hero.x + sizes[hero.action][heroChar][0]) {
				enemy.x -= walkSpeed;
			} else {
				enemy.action = 0;
				enemy.frame = 1;
			}
		} else if (aiPattern > 1) {
			if (enemy.x - walkSpeed > 0) {
				enemy.x -= walkSpeed;
			} else {
				enemy.action = 0;
				enemy.frame = 1;
				enemy.x = 0;
			}
		} else if (enemy.x + sizes[enemy.action][enemyChar][0] + 5 < hero.x) {
			enemy.x += walkSpeed;
		} else {
			enemy.action = 0;
			enemy.frame = 1;
		}
	}

	/**
	 * One step of game logic for the current gameStage. It runs on the update thread, while paint
	 * reads the same fields.
	 */
	private void updateGame() {
		tick++;
		// The flash ends once neither fighter is in a super.
		if (flash && hero.action != 11 && enemy.action != 11) {
			flash = false;
		}
		switch (gameStage) {
		case 1:
			// Leaving a battle releases its images and marks inGame, so the menu offers resume,
			// which reloads them.
			if (gameKey && !pause) {
				gameKey = false;
				for (int i = 1; i <= imageCounts[heroChar]; i++) {
					if (heroImages[i] != null) {
						heroImages[i] = null;
					}
				}
				for (int i = 1; i <= imageCounts[enemyChar]; i++) {
					if (enemyImages[i] != null) {
						enemyImages[i] = null;
					}
				}
				for (int i = 0; i < 4; i++) {
					if (mapImage[i] != null) {
						mapImage[i] = null;
					}
				}
				bloodImage = null;
				roundImage = null;
				scoreImage = null;
				System.gc();
				stageTimer = 0;
				inGame = true;
				gameStage = 11;
				titleImage = loadImage("title0");
				arrowImage = loadImage("up");
				break;
			}
			// menuKey toggles both pause flags, and battle logic stops while paused.
			if (menuKey) {
				menuKey = false;
				paused = !paused;
				pause = !pause;
				break;
			}
			if (!paused) {
				// The clock ticks once every 30 updates, and at 0 endRound locks the fight. On a
				// later clock tick, once both fighters are on frame 1 or 2, the round goes to the
				// higher hp; a tie goes to the enemy.
				if (tick % 30 == 1) {
					if (timeLeft > 0) {
						timeLeft--;
						if (timeLeft == 0) {
							endRound();
						}
					} else if ((hero.frame == 1 || hero.frame == 2) && (enemy.frame == 1 || enemy.frame == 2)) {
						if (hero.hp > enemy.hp) {
							stageTimer = 100;
							gameStage = 17;
							wins1++;
						} else {
							stageTimer = 100;
							gameStage = 18;
							wins2++;
						}
					}
				}
				// Hit tests run before movement, using the actions from the previous update and
				// the offsets from the last paint.
				checkHeroAttacks();
				checkEnemyAttacks();
				updateHero();
				updateEnemy();
				// At 0 hp the hero's loss waits until both fighters finish their animations, so
				// the knockdown plays out. The enemy's loss is declared at once.
				if (hero.hp <= 0) {
					inputLocked = true;
					if (heroIdle && enemyIdle) {
						stageTimer = 40;
						gameStage = 18;
						wins2++;
					}
				}
				if (enemy.hp <= 0) {
					inputLocked = true;
					stageTimer = 100;
					gameStage = 17;
					wins1++;
				}
			}
			break;
		case 2:
			// Game complete: after endDelay updates, play returns to the menu at its first entry.
			inputLocked = false;
			stageTimer++;
			inGame = false;
			if (stageTimer > endDelay) {
				savedMenuY = menuY;
				menuIndex = 0;
				gameStage = 11;
				inGame = false;
				titleImage = loadImage("title0");
				arrowImage = loadImage("up");
			}
			break;
		case 3:
			// Game over releases the battle images on each update, then returns to the menu after
			// endDelay updates.
			for (int i = 1; i <= imageCounts[heroChar]; i++) {
				if (heroImages[i] != null) {
					heroImages[i] = null;
				}
			}
			for (int i = 1; i <= imageCounts[enemyChar]; i++) {
				if (enemyImages[i] != null) {
					enemyImages[i] = null;
				}
			}
			for (int i = 0; i < 4; i++) {
				if (mapImage[i] != null) {
					mapImage[i] = null;
				}
			}
			bloodImage = null;
			roundImage = null;
			scoreImage = null;
			System.gc();
			inputLocked = false;
			stageTimer++;
			inGame = false;
			if (stageTimer > endDelay) {
				savedMenuY = menuY;
				menuIndex = 0;
				inGame = false;
				gameStage = 11;
				titleImage = loadImage("title0");
				arrowImage = loadImage("up");
			}
			break;
		case 4:
			// Level cleared: after clearDelay updates the next level loads through stage 16.
			inputLocked = false;
			stageTimer++;
			if (stageTimer > clearDelay) {
				level++;
				stageTimer = 0;
				gameStage = 16;
			}
			break;
		case 5:
			// Up and down cycle through characters 1 to 4 with wrap. Confirming starts the battle
			// loader and drops the select pictures.
			if (downKey && selectEnabled) {
				downKey = false;
				heroChar = heroChar != 4 ? heroChar + 1 : 1;
				break;
			}
			if (upKey && selectEnabled) {
				upKey = false;
				heroChar = heroChar != 1 ? heroChar - 1 : 4;
				break;
			}
			if (!gameKey && !actionKey) {
				break;
			}
			gameKey = false;
			actionKey = false;
			stageTimer = 0;
			gameStage = 16;
			for (int i = 0; i < chooseImages.length; i++) {
				chooseImages[i] = null;
			}
			gcIfNeeded();
			break;
		case 10:
			// One loader step runs per update, so the loading bar drawn in paint moves. The steps
			// free the title, load the select pictures, idle three times, free the battle images
			// and then show the select screen.
			switch (stageTimer) {
			case 0:
				titleImage = null;
				arrowImage = null;
				System.gc();
				stageTimer++;
				break;
			case 1:
				for (int i = 0; i < chooseImages.length; i++) {
					if (chooseImages[i] == null) {
						chooseImages[i] = loadImage("choose" + i);
					}
				}
				stageTimer++;
				break;
			case 2:
				stageTimer++;
				break;
			case 3:
				stageTimer++;
				break;
			case 4:
				stageTimer++;
				break;
			case 5:
				for (int i = 1; i <= imageCounts[heroChar]; i++) {
					if (heroImages[i] != null) {
						heroImages[i] = null;
					}
				}
				for (int i = 1; i <= imageCounts[enemyChar]; i++) {
					if (enemyImages[i] != null) {
						enemyImages[i] = null;
					}
				}
				for (int i = 0; i < 4; i++) {
					if (mapImage[i] != null) {
						mapImage[i] = null;
					}
				}
				bloodImage = null;
				roundImage = null;
				scoreImage = null;
				System.gc();
				stageTimer++;
				break;
			case 6:
				gameStage = 5;
				break;
			default:
				break;
			}
			break;
		case 11:
			// Brings playback in line with the sound setting chosen on the menu.
			if (!musicEnable && musicFlag) {
				pauseMusic();
			}
			if (musicEnable && !musicFlag) {
				resumeMusic();
			}
			break;
		case 12:
			// menuKey is not cleared here; keyReleased clears it.
			if (menuKey) {
				gameStage = 11;
				titleImage = loadImage("title0");
				arrowImage = loadImage("up");
			}
			break;
		case 13:
			// On a content page menuKey returns to the help list with that page highlighted, and
			// on the list it returns to the title menu. gameKey opens the highlighted page, and up
			// or down moves the highlight.
			if (menuKey) {
				menuKey = false;
				if (helpPage != 3 && helpPage != 4) {
					if (helpPage == 1) {
						helpPage = 3;
					} else if (helpPage == 2) {
						helpPage = 4;
					}
					break;
				}
				gameStage = 11;
				titleImage = loadImage("title0");
				arrowImage = loadImage("up");
				break;
			}
			if (gameKey) {
				gameKey = false;
				if (helpPage == 3) {
					helpPage = 1;
				} else if (helpPage == 4) {
					helpPage = 2;
				}
				break;
			}
			if (upKey) {
				upKey = false;
				if (helpPage == 3) {
					helpPage = 4;
				} else if (helpPage == 4) {
					helpPage = 3;
				}
				break;
			}
			if (downKey) {
				downKey = false;
				if (helpPage == 4) {
					helpPage = 3;
				} else if (helpPage == 3) {
					helpPage = 4;
				}
			}
			break;
		case 16:
			// Step 0 frees images, picks the opponent and places the fighters, so the later steps
			// load the right character images and map. Step 6 starts the countdown.
			switch (stageTimer) {
			case 0:
				for (int i = 1; i <= imageCounts[enemyChar]; i++) {
					enemyImages[i] = null;
				}
				for (int i = 1; i <= imageCounts[heroChar]; i++) {
					heroImages[i] = null;
				}
				System.gc();
				setupStage();
				resetFighters();
				stageTimer++;
				break;
			case 1:
				for (int i = 1; i <= imageCounts[heroChar]; i++) {
					heroImages[i] = loadImage("" + heroChar + i);
				}
				try {
					// Images 23 to 27 hold the shot and bullet frames.
					heroShotFrame1 = heroImages[23];
					heroShotFrame2 = heroImages[24];
					heroBulletFrame1 = heroImages[25];
					heroBulletFrame2 = heroImages[26];
					heroBulletFrame3 = heroImages[27];
				} catch (Exception exception) {
					System.out.println("loading bo error.");
				}
				stageTimer++;
				break;
			case 2:
				for (int i = 1; i <= imageCounts[enemyChar]; i++) {
					enemyImages[i] = loadImage("" + enemyChar + i);
				}
				try {
					enemyShotFrame1 = enemyImages[23];
					enemyShotFrame2 = enemyImages[24];
					enemyBulletFrame1 = enemyImages[25];
					enemyBulletFrame2 = enemyImages[26];
					enemyBulletFrame3 = enemyImages[27];
				} catch (Exception exception) {
					System.out.println("loading boe error.");
				}
				stageTimer++;
				break;
			case 3:
				for (int i = 0; i < 4; i++) {
					mapImage[i] = loadImage("back" + (enemyChar * 10 + i + 1));
				}
				scoreImage = loadImage("imgScore");
				stageTimer++;
				break;
			case 4:
				bloodImage = loadImage("blood");
				stageTimer++;
				break;
			case 5:
				roundImage = loadImage("round");
				stageTimer++;
				break;
			case 6:
				gameStage = 14;
				stageTimer = countdown;
				break;
			default:
				break;
			}
			break;
		case 17:
			// Round won: the poses are forced on every update while stageTimer counts down from
			// 100. At 0, a hero with fewer than two wins goes to the next round. Otherwise level 3
			// ends the game, and lower levels clear the level and reset wins and round.
			stageTimer--;
			hero.action = 14;
			enemy.action = 15;
			updateHero();
			updateEnemy();
			if (stageTimer == 0) {
				if (wins1 < 2) {
					round++;
					inputLocked = false;
					gameStage = 19;
					break;
				}
				if (level == 3) {
					if (heroIdle && enemyIdle) {
						gameStage = 2;
					}
					break;
				}
				if (heroIdle && enemyIdle) {
					gameStage = 4;
					wins2 = 0;
					wins1 = 0;
					round = 1;
				}
			}
			break;
		case 18:
			// Round lost, counting down from 40 or 100. With fewer than two enemy wins another
			// round follows; with two, the game is over.
			stageTimer--;
			hero.action = 15;
			enemy.action = 14;
			updateHero();
			updateEnemy();
			if (stageTimer == 0) {
				if (wins2 < 2) {
					round++;
					inputLocked = false;
					gameStage = 19;
					break;
				}
				gameStage = 3;
			}
			break;
		case 19:
			// The fighters are reset on each update of the 50-update banner before the countdown
			// starts.
			setupStage();
			resetFighters();
			stageTimer++;
			if (stageTimer > 50) {
				gameStage = 14;
				stageTimer = countdown;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Tests the hero's attacks against the enemy's body box and applies the results. Punch, kick
	 * and the shot pose use a horizontal range test at the attack point, while jump attack, shot
	 * and bullet use point-in-box tests. The super hits on its fifth frame with no range test at
	 * all.
	 */
	private void checkHeroAttacks() {
		if (hero.action != 2 && hero.action != 5 && hero.action != 12) {
			if (hero.action == 11) {
				// onEnemyHit runs on every update spent on frame 5, but only the first call deals
				// damage.
				if (hero.frame == 5) {
					enemy.action = 6;
					onEnemyHit();
				}
			} else if (hero.action == 8) {
				if (hero.direction == 1) {
					// The body box form follows the hero's facing, as if the enemy faces the hero:
					// plain when the hero faces right, mirrored when it faces left.
					if (boxesOverlap(hero.x + heroOffsetX + hitPoints[hero.action][heroChar][0],
							hero.y + heroOffsetY + hitPoints[hero.action][heroChar][1],
							enemy.x + enemyOffsetX + bodies[enemy.action][enemyChar][0],
							enemy.y + enemyOffsetY - enemy.height, bodies[enemy.action][enemyChar][1],
							enemy.height)) {
						// A landed jump attack is defended 60% of the time when the hero faces
						// right and 30% when it faces left; otherwise the enemy falls.
						if (enemy.action != 13 && nextRandom(100) < 60) {
							enemy.action = 13;
						}
						if (enemy.action != 13) {
							enemy.action = 6;
						}
						onEnemyHit();
					}
				} else if (boxesOverlap(hero.x + heroOffsetX + hitPoints[hero.action][heroChar][2],
						hero.y + heroOffsetY + hitPoints[hero.action][heroChar][3],
						enemy.x + enemyOffsetX
								+ (sizes[enemy.action][enemyChar][0] - (bodies[enemy.action][enemyChar][0] + bodies[enemy.action][enemyChar][1])),
						enemy.y + enemyOffsetY - enemy.height, bodies[enemy.action][enemyChar][1],
						enemy.height)) {
					if (enemy.action != 13 && nextRandom(100) < 30) {
						enemy.action = 13;
					}
					if (enemy.action != 13) {
						enemy.action = 6;
					}
					onEnemyHit();
				}
			} else if (heroShotFlying) {
				if (heroShot.direction == 1) {
					if (boxesOverlap(heroShot.x + heroShot.width, heroShot.y + heroShot.height / 2,
							enemy.x + enemyOffsetX + bodies[enemy.action][enemyChar][0],
							enemy.y + enemyOffsetY - enemy.height, bodies[enemy.action][enemyChar][1],
							enemy.height)) {
						// A grounded enemy defends 90% of the time and is otherwise hurt. A
						// jumping enemy is knocked down, and a falling one stays down. The shot is
						// used up either way.
						if (enemy.action != 13 && enemy.action != 6 && enemy.action != 3
								&& enemy.action != 10 && enemy.action != 9 && nextRandom(100) < 90) {
							enemy.action = 13;
							shotBlocked = true;
							blockTick = tick;
						}
						if (enemy.action != 13 && enemy.action != 6 && enemy.action != 3
								&& enemy.action != 10 && enemy.action != 9) {
							enemy.action = 4;
						}
						if (enemy.action == 3 || enemy.action == 10 || enemy.action == 9) {
							enemy.action = 6;
						}
						onEnemyHit();
						heroShotFlying = false;
					}
				} else if (boxesOverlap(heroShot.x, heroShot.y + heroShot.height / 2,
						enemy.x + enemyOffsetX
								+ (sizes[enemy.action][enemyChar][0] - (bodies[enemy.action][enemyChar][0] + bodies[enemy.action][enemyChar][1])),
						enemy.y + enemyOffsetY - enemy.height, bodies[enemy.action][enemyChar][1],
						enemy.height)) {
					if (enemy.action != 13 && enemy.action != 6 && enemy.action != 3
							&& enemy.action != 10 && enemy.action != 9 && nextRandom(100) < 90) {
						enemy.action = 13;
						shotBlocked = true;
						blockTick = tick;
					}
					if (enemy.action != 13 && enemy.action != 6 && enemy.action != 3
							&& enemy.action != 10 && enemy.action != 9) {
						enemy.action = 4;
					}
					if (enemy.action == 3 || enemy.action == 10 || enemy.action == 9) {
						enemy.action = 6;
					}
					onEnemyHit();
					heroShotFlying = false;
				}
			} else if (heroBulletFlying) {
				if (heroBullet.direction == 1) {
					if ((boxesOverlap(heroBullet.x + heroBullet.width, heroBullet.y,
							enemy.x + enemyOffsetX + bodies[enemy.action][enemyChar][0],
							enemy.y + enemyOffsetY - enemy.height, bodies[enemy.action][enemyChar][1],
							enemy.height)
							|| boxesOverlap(heroBullet.x + heroBullet.width * 2 / 3, heroBullet.y,
									enemy.x + enemyOffsetX + bodies[enemy.action][enemyChar][0],
									enemy.y + enemyOffsetY - enemy.height,
									bodies[enemy.action][enemyChar][1], enemy.height)
							|| boxesOverlap(heroBullet.x + heroBullet.width * 1 / 3, heroBullet.y,
									enemy.x + enemyOffsetX + bodies[enemy.action][enemyChar][0],
									enemy.y + enemyOffsetY - enemy.height,
									bodies[enemy.action][enemyChar][1], enemy.height)
							|| boxesOverlap(heroBullet.x, heroBullet.y,
									enemy.x + enemyOffsetX + bodies[enemy.action][enemyChar][0],
									enemy.y + enemyOffsetY - enemy.height,
									bodies[enemy.action][enemyChar][1], enemy.height))
							&& (heroChar == 2 || heroChar == 4)) {
						heroBulletFlying = false;
					}
				} else if ((boxesOverlap(heroBullet.x + heroBullet.width, heroBullet.y,
						enemy.x + enemyOffsetX + bodies[enemy.action][enemyChar][0],
						enemy.y + enemyOffsetY - enemy.height, bodies[enemy.action][enemyChar][1],
						enemy.height)
						|| boxesOverlap(heroBullet.x + heroBullet.width * 2 / 3, heroBullet.y,
								enemy.x + enemyOffsetX + bodies[enemy.action][enemyChar][0],
								enemy.y + enemyOffsetY - enemy.height,
								bodies[enemy.action][enemyChar][1], enemy.height)
						|| boxesOverlap(heroBullet.x + heroBullet.width * 1 / 3, heroBullet.y,
								enemy.x + enemyOffsetX + bodies[enemy.action][enemyChar][0],
								enemy.y + enemyOffsetY - enemy.height,
								bodies[enemy.action][enemyChar][1], enemy.height)
						|| boxesOverlap(heroBullet.x, heroBullet.y,
								enemy.x + enemyOffsetX + bodies[enemy.action][enemyChar][0],
								enemy.y + enemyOffsetY - enemy.height,
								bodies[enemy.action][enemyChar][1], enemy.height))
						&& (heroChar == 2 || heroChar == 4)) {
					heroBulletFlying = false;
				}
			}
		} else if (hero.direction == 1) {
			// Melee tests only x: the attack point must lie strictly inside the body box's span.
			if (isInRange(hero.x + heroOffsetX + hitPoints[hero.action][heroChar][0],
					enemy.x + enemyOffsetX + bodies[enemy.action][enemyChar][0],
					bodies[enemy.action][enemyChar][1])) {
				// enemyHitCount counts undefended updates in range, not attacks, so one punch that
				// stays in range for several updates can reach 3. At 3 the enemy falls and the
				// count restarts, and the increment below then makes it 1.
				if (enemyHitCount == 3) {
					onEnemyHit();
					enemy.action = 6;
					enemyHitCount = 0;
				} else {
					// Otherwise the enemy defends 30% of the time against right-facing hits and
					// 40% against left-facing ones; an undefended hit shows the hurt pose.
					if (enemy.action != 13 && nextRandom(100) < 30) {
						enemy.action = 13;
					}
					if (enemy.action != 13) {
						enemySparkX = hero.x + heroOffsetX + hitPoints[hero.action][heroChar][0];
						enemySparkY = hero.y - hero.height + heroOffsetY + hitPoints[hero.action][heroChar][1];
						enemy.action = 4;
					}
					onEnemyHit();
				}
				if (enemy.action != 13) {
					enemyHitCount++;
				}
			}
		} else if (isInRange(hero.x + heroOffsetX + hitPoints[hero.action][heroChar][2],
				enemy.x + enemyOffsetX
						+ (sizes[enemy.action][enemyChar][0] - (bodies[enemy.action][enemyChar][0] + bodies[enemy.action][enemyChar][1])),
				bodies[enemy.action][enemyChar][1])) {
			if (enemyHitCount == 3) {
				enemy.action = 6;
				onEnemyHit();
				enemyHitCount = 0;
			} else {
				if (enemy.action != 13 && nextRandom(100) < 40) {
					enemy.action = 13;
				}
				if (enemy.action != 13) {
					enemySparkX = hero.x + heroOffsetX + hitPoints[hero.action][heroChar][2];
					enemySparkY = hero.y - hero.height + heroOffsetY + hitPoints[hero.action][heroChar][3];
					enemy.action = 4;
				}
				onEnemyHit();
			}
			if (enemy.action != 13) {
				enemyHitCount++;
			}
		}
	}

	/**
	 * Enemy counterpart of checkHeroAttacks, with two differences. The enemy super has no hit
	 * here, because its damage comes from the AI's forced super. In melee the hero defends only by
	 * holding down, never at random.
	 */
	private void checkEnemyAttacks() {
		if (enemy.action != 2 && enemy.action != 5 && enemy.action != 12) {
			if (enemy.action != 11) {
				if (enemy.action == 8) {
					if (enemy.direction == 1) {
						if (boxesOverlap(enemy.x + enemyOffsetX + hitPoints[enemy.action][enemyChar][0],
								enemy.y + enemyOffsetY + hitPoints[enemy.action][enemyChar][1],
								hero.x + heroOffsetX + bodies[hero.action][heroChar][0],
								hero.y + heroOffsetY - hero.height, bodies[hero.action][heroChar][1],
								hero.height)) {
							if (hero.action != 13) {
								hero.action = 6;
							}
							onHeroHit();
						}
					} else if (boxesOverlap(enemy.x + enemyOffsetX + hitPoints[enemy.action][enemyChar][2],
							enemy.y + enemyOffsetY + hitPoints[enemy.action][enemyChar][3],
							hero.x + heroOffsetX
									+ (sizes[hero.action][heroChar][0] - (bodies[hero.action][heroChar][0] + bodies[hero.action][heroChar][1])),
							hero.y + heroOffsetY - hero.height, bodies[hero.action][heroChar][1],
							hero.height)) {
						if (hero.action != 13) {
							hero.action = 6;
						}
						onHeroHit();
					}
				} else if (enemyShotFlying) {
					if (enemyShot.direction == 1) {
						if (boxesOverlap(enemyShot.x + enemyShot.width, enemyShot.y,
								hero.x + heroOffsetX + bodies[hero.action][heroChar][0],
								hero.y + heroOffsetY - hero.height, bodies[hero.action][heroChar][1],
								hero.height)) {
							// The hero defends an enemy shot 60% of the time when it flies right
							// and 30% when it flies left.
							if (hero.action != 13 && hero.action != 6 && hero.action != 3
									&& hero.action != 10 && hero.action != 9 && nextRandom(100) < 60) {
								hero.action = 13;
							}
							if (hero.action != 13 && hero.action != 6 && hero.action != 3
									&& hero.action != 10 && hero.action != 9) {
								hero.action = 4;
							}
							if (hero.action == 3 || hero.action == 10 || hero.action == 9) {
								hero.action = 6;
							}
							onHeroHit();
							enemyShotFlying = false;
						}
					} else if (boxesOverlap(enemyShot.x, enemyShot.y,
							hero.x + heroOffsetX
									+ (sizes[hero.action][heroChar][0] - (bodies[hero.action][heroChar][0] + bodies[hero.action][heroChar][1])),
							hero.y + heroOffsetY - hero.height, bodies[hero.action][heroChar][1],
							hero.height)) {
						if (hero.action != 13 && hero.action != 6 && hero.action != 3
								&& hero.action != 10 && hero.action != 9 && nextRandom(100) < 30) {
							hero.action = 13;
						}
						if (hero.action != 13 && hero.action != 6 && hero.action != 3
								&& hero.action != 10 && hero.action != 9) {
							hero.action = 4;
						}
						if (hero.action == 3 || hero.action == 10 || hero.action == 9) {
							hero.action = 6;
						}
						onHeroHit();
						enemyShotFlying = false;
					}
				} else if (enemyBulletFlying) {
					if (enemyBullet.direction == 1) {
						// As on the hero side, contact only removes a moving bullet of character 2
						// or 4. Here a single point is tested: the bullet's front edge when it
						// flies right, its x when it flies left.
						if (boxesOverlap(enemyBullet.x + enemyBullet.width, enemyBullet.y,
								hero.x + heroOffsetX + bodies[hero.action][heroChar][0],
								hero.y + heroOffsetY - hero.height, bodies[hero.action][heroChar][1],
								hero.height) && (enemyChar == 2 || enemyChar == 4)) {
							enemyBulletFlying = false;
						}
					} else if (boxesOverlap(enemyBullet.x, enemyBullet.y,
							hero.x + heroOffsetX
									+ (sizes[hero.action][heroChar][0] - (bodies[hero.action][heroChar][0] + bodies[hero.action][heroChar][1])),
							hero.y + heroOffsetY - hero.height, bodies[hero.action][heroChar][1],
							hero.height) && (enemyChar == 2 || enemyChar == 4)) {
						enemyBulletFlying = false;
					}
				}
			}
		} else if (enemy.direction == 1) {
			if (isInRange(enemy.x + enemyOffsetX + hitPoints[enemy.action][enemyChar][0],
					hero.x + heroOffsetX + bodies[hero.action][heroChar][0],
					bodies[hero.action][heroChar][1])) {
				if (heroHitCount == 3) {
					hero.action = 6;
					onHeroHit();
					heroHitCount = 0;
				} else {
					// A defended hit sets heroBlocking and the spark point, and onHeroHit then
					// applies the reduced damage.
					if (hero.action != 13) {
						hero.action = 4;
					} else {
						heroSparkX = enemy.x + enemyOffsetX + hitPoints[enemy.action][enemyChar][0];
						heroSparkY = enemy.y - enemy.height + enemyOffsetY + hitPoints[enemy.action][enemyChar][1];
						heroBlocking = true;
					}
					onHeroHit();
				}
				if (hero.action != 13) {
					heroHitCount++;
				}
			}
		} else if (isInRange(enemy.x + enemyOffsetX + hitPoints[enemy.action][enemyChar][2],
				hero.x + heroOffsetX
						+ (sizes[hero.action][heroChar][0] - (bodies[hero.action][heroChar][0] + bodies[hero.action][heroChar][1])),
				bodies[hero.action][heroChar][1])) {
			if (heroHitCount == 3) {
				hero.action = 6;
				onHeroHit();
				heroHitCount = 0;
			} else {
				if (hero.action != 13) {
					hero.action = 4;
				} else {
					heroBlocking = true;
					heroSparkX = enemy.x + enemyOffsetX + hitPoints[enemy.action][enemyChar][2];
					heroSparkY = enemy.y - enemy.height + enemyOffsetY + hitPoints[enemy.action][enemyChar][3];
				}
				onHeroHit();
			}
			if (hero.action != 13) {
				heroHitCount++;
			}
		}
	}

	/**
	 * Both ends are strict, so a zero-width body never matches.
	 */
	private boolean isInRange(int point, int start, int width) {
		return (start < point) && (point < start + width);
	}

	/**
	 * Point-in-rectangle test with strict edges, so a point on the border does not count.
	 */
	private boolean boxesOverlap(int x, int y, int boxX, int boxY, int boxW,
			int boxH) {
		return (boxX < x) && (x < boxX + boxW) && (boxY < y)
				&& (y < boxY + boxH);
	}

	// resets round state and picks the opponent for the current level
	private void setupStage() {
		// Resets the clock to 60 and clears the spark and flash state. Each character meets the
		// other three in a fixed order over levels 1 to 3, never itself; character 1 meets 2, then
		// 4, then 3.
		timeLeft = 60;
		enemyHurt = false;
		enemySparkX = -99;
		enemySparkY = -99;
		heroSparkX = -99;
		heroSparkY = -99;
		flash = false;
		timeUp = false;
		switch (heroChar) {
		case 1:
			switch (level) {
			case 1:
				enemyChar = 2;
				break;
			case 2:
				enemyChar = 4;
				break;
			case 3:
				enemyChar = 3;
				break;
			}
			break;
		case 2:
			switch (level) {
			case 1:
				enemyChar = 1;
				break;
			case 2:
				enemyChar = 4;
				break;
			case 3:
				enemyChar = 3;
				break;
			}
			break;
		case 3:
			switch (level) {
			case 1:
				enemyChar = 4;
				break;
			case 2:
				enemyChar = 2;
				break;
			case 3:
				enemyChar = 1;
				break;
			}
			break;
		case 4:
			switch (level) {
			case 1:
				enemyChar = 2;
				break;
			case 2:
				enemyChar = 1;
				break;
			case 3:
				enemyChar = 3;
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Starts a new match at level 1 and round 1 with no wins, going through the select loader in
	 * stage 10.
	 */
	private void startGame() {
		level = 1;
		round = 1;
		wins1 = 0;
		wins2 = 0;
		inGame = false;
		paused = false;
		stageTimer = 0;
		gameStage = 10;
	}

	/**
	 * Places each fighter, using its stand width, centred in its own half of the screen and facing
	 * the other, with full hp and no power. Character 1 starts at (88 - 37) / 2 = 25, and an enemy
	 * character 2 at (88 - 30) / 2 + 88 = 117.
	 */
	private void resetFighters() {
		hero.direction = 1;
		hero.action = 0;
		hero.x = (screenWidth / 2 - sizes[0][heroChar][0]) / 2;
		hero.width = sizes[0][heroChar][0];
		hero.height = sizes[0][heroChar][1];
		hero.y = groundY;
		hero.hp = 100;
		hero.frame = 1;
		hero.power = 0;
		heroShotFlying = false;
		heroBulletFlying = false;
		enemyAttackArmed = true;
		enemy.direction = 0;
		enemy.action = 0;
		enemy.x = (screenWidth / 2 - sizes[0][enemyChar][0]) / 2 + screenWidth / 2;
		enemy.width = sizes[0][enemyChar][0];
		enemy.height = sizes[0][enemyChar][1];
		enemy.y = groundY;
		enemy.hp = 100;
		enemy.frame = 1;
		enemy.power = 0;
		enemyShotFlying = false;
		enemyBulletFlying = false;
		shotBlocked = false;
		heroAttackArmed = true;
		// Clearing the armed flags, streak and projectiles keeps the last round's state out of the
		// new one.
		hitStreak = 0;
		spareCounter = 0;
		blockTick = 0;
	}

	/**
	 * Time-out handling: locks input, slows both animations, grounds both fighters and removes all
	 * projectiles. Stage 1's clock branch decides the winner later.
	 */
	private void endRound() {
		timeUp = true;
		inputLocked = true;
		heroFrameDelay = 10;
		enemyFrameDelay = 10;
		hero.y = groundY;
		hero.frame = 1;
		enemy.y = groundY;
		enemy.frame = 1;
		inGame = false;
		enemyBulletFlying = false;
		heroBulletFlying = false;
		enemyShotFlying = false;
		heroShotFlying = false;
	}

	/**
	 * Runs the entry at menuIndex with the standard index mapping that menuItems shows.
	 */
	private void selectMenuItem() {
		switch (menuIndex) {
		case 0:
			startGame();
			break;
		case 1:
			helpPage = 3;
			gameStage = 13;
			break;
		case 2:
			gameStage = 12;
			break;
		case 3:
			// The label shows the next action. Selecting it while it reads 声音开启 enables music and
			// relabels it 声音关闭, and the reverse. The player follows on the next stage 11 update.
			if (menuItems[3].equals("声音开启")) {
				menuItems[3] = "声音关闭";
				musicEnable = true;
				break;
			}
			menuItems[3] = "声音开启";
			musicEnable = false;
			break;
		case 5:
			// Stops the music before asking the MIDlet to end.
			if (player != null) {
				pauseMusic();
				player = null;
			}
			MainMidlet.midlet.notifyDestroyed();
			break;
		case 6:
			// Resume reloads everything released when the battle was left, then returns straight
			// to stage 1 with no countdown. enemyChar is unchanged, so the same map loads.
			titleImage = null;
			arrowImage = null;
			System.gc();
			gameStage = 1;
			scoreImage = loadImage("imgScore");
			bloodImage = loadImage("blood");
			roundImage = loadImage("round");
			for (int i = 0; i < 4; i++) {
				mapImage[i] = loadImage("back" + (enemyChar * 10 + i + 1));
			}
			for (int i = 1; i <= imageCounts[heroChar]; i++) {
				heroImages[i] = loadImage("" + heroChar + i);
			}
			try {
				heroShotFrame1 = heroImages[23];
				heroShotFrame2 = heroImages[24];
				heroBulletFrame1 = heroImages[25];
				heroBulletFrame2 = heroImages[26];
				heroBulletFrame3 = heroImages[27];
			} catch (Exception exception) {
				System.out.println("loading bo error.");
			}
			for (int i = 1; i <= imageCounts[enemyChar]; i++) {
				enemyImages[i] = loadImage("" + enemyChar + i);
			}
			try {
				enemyShotFrame1 = enemyImages[23];
				enemyShotFrame2 = enemyImages[24];
				enemyBulletFrame1 = enemyImages[25];
				enemyBulletFrame2 = enemyImages[26];
				enemyBulletFrame3 = enemyImages[27];
			} catch (Exception exception) {
				System.out.println("loading boe error.");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Menu actions for keyLayout 3, with a shorter index mapping in which 3 exits and 4 resumes
	 * without reloading images.
	 */
	private void selectMenuItemAlt() {
		switch (menuIndex) {
		case 0:
			startGame();
			break;
		case 1:
			helpPage = 3;
			gameStage = 13;
			break;
		case 2:
			gameStage = 12;
			break;
		case 3:
			MainMidlet.midlet.notifyDestroyed();
			break;
		case 4:
			gameStage = 1;
			break;
		default:
			break;
		}
	}

	/**
	 * Records the pressed key as flags, and nothing acts until updateGame or handleMenuInput reads
	 * them. Layouts 1 and 4 map the absolute code: 22 confirm, 21 menu, 20 action, and 1, 2, 5, 6
	 * for up, left, right, down. Other layouts use -6 and -7 as soft keys and -1 to -5 for
	 * directions and action. Both map the digit and symbol key codes: 5 action, 2 4 6 8
	 * directions, 0 kick, 1 and 3 jumps, * super, # shot.
	 */
	public void keyPressed(int keyCode) {
		// inputLocked blocks every key from a round's end until the next countdown ends.
		if (inputLocked) {
			return;
		}
		anyKey = true;
		if (keyLayout != 1 && keyLayout != 4) {
			lastKey = keyCode;
			if (keyCode == -6) {
				gameKey = true;
			} else if (keyCode == -7) {
				menuKey = true;
			} else {
				switch (keyCode) {
				case -5:
				case 53:
					actionKey = true;
					break;
				case -4:
				case 54:
					rightKey = true;
					break;
				case -3:
				case 52:
					leftKey = true;
					break;
				case -2:
				case 56:
					downKey = true;
					break;
				case -1:
				case 50:
					upKey = true;
					break;
				case 35:
					shotKey = true;
					break;
				case 42:
					superKey = true;
					break;
				case 48:
					kickKey = true;
					break;
				case 49:
					backJumpKey = true;
					break;
				case 51:
					forwardJumpKey = true;
					break;
				default:
					break;
				}
			}
		} else {
			int abs = Math.abs(keyCode);
			lastKey = abs;
			if (abs != 22 && abs != -22) {
				if (abs != 21 && abs != -21) {
					switch (abs) {
					case -20:
					case 20:
					case 53:
						actionKey = true;
						break;
					case -6:
					case 6:
					case 56:
						downKey = true;
						break;
					case -5:
					case 5:
					case 54:
						rightKey = true;
						break;
					case -2:
					case 2:
					case 52:
						leftKey = true;
						break;
					case -1:
					case 1:
					case 50:
						upKey = true;
						break;
					case 35:
						shotKey = true;
						break;
					case 42:
						superKey = true;
						break;
					case 48:
						kickKey = true;
						break;
					case 49:
						backJumpKey = true;
						break;
					case 51:
						forwardJumpKey = true;
						break;
					default:
						break;
					}
				} else {
					menuKey = true;
				}
			} else {
				gameKey = true;
			}
		}
		// On the title menu the press is handled at once, so each press moves one entry.
		if (gameStage == 11) {
			handleMenuInput();
		}
	}

	/**
	 * Any release clears anyKey and both soft key flags, whichever key was let go; the other flags
	 * clear only for their own key. The layout 1 or 4 branch matches the raw code, including its
	 * negative forms.
	 */
	public void keyReleased(int keyCode) {
		anyKey = false;
		gameKey = false;
		menuKey = false;
		if (keyLayout != 1 && keyLayout != 4) {
			switch (keyCode) {
			case -5:
			case 53:
				actionKey = false;
				break;
			case -4:
			case 54:
				rightKey = false;
				break;
			case -3:
			case 52:
				leftKey = false;
				break;
			case -2:
			case 56:
				downKey = false;
				break;
			case -1:
			case 50:
				upKey = false;
				break;
			case 35:
				shotKey = false;
				break;
			case 42:
				superKey = false;
				break;
			case 48:
				kickKey = false;
				break;
			case 49:
				backJumpKey = false;
				break;
			case 51:
				forwardJumpKey = false;
				break;
			default:
				break;
			}
		} else {
			switch (keyCode) {
			case -20:
			case 20:
			case 53:
				actionKey = false;
				break;
			case -6:
			case 6:
			case 56:
				downKey = false;
				break;
			case -5:
			case 5:
			case 54:
				rightKey = false;
				break;
			case -2:
			case 2:
			case 52:
				leftKey = false;
				break;
			case -1:
			case 1:
			case 50:
				upKey = false;
				break;
			case 35:
				shotKey = false;
				break;
			case 42:
				superKey = false;
				break;
			case 49:
				backJumpKey = false;
				break;
			case 51:
				forwardJumpKey = false;
				break;
			default:
				break;
			}
		}
		// After the flags clear, handleMenuInput acts on any direction or action flag that is
		// still held.
		handleMenuInput();
	}

	// menu index 4 is a duplicate sound entry and is always skipped
	private void handleMenuInput() {
		switch (gameStage) {
		case 11:
			// keyLayout 3 has its own wrap arithmetic and uses selectMenuItemAlt.
			if (keyLayout == 3) {
				if (gameKey) {
					gameKey = false;
					selectMenuItemAlt();
				} else if (menuKey) {
					menuKey = false;
				} else if (leftKey) {
					if (inGame) {
						menuIndex--;
						if (menuIndex != 4) {
							menuIndex = (menuIndex + menuItems.length) % menuItems.length;
						}
						if (menuIndex == 4) {
							menuIndex = 3;
						}
					} else {
						menuIndex--;
						if (menuIndex != 4) {
							menuIndex = (menuIndex + menuItems.length - 1) % (menuItems.length - 1);
						}
						if (menuIndex == 4) {
							menuIndex = 3;
						}
					}
				} else if (rightKey) {
					if (inGame) {
						menuIndex++;
						if (menuIndex != 3) {
							menuIndex = (menuIndex + menuItems.length) % menuItems.length;
						}
						if (menuIndex == 3) {
							menuIndex = 5;
						}
					} else {
						menuIndex++;
						if (menuIndex != 3) {
							menuIndex = (menuIndex + menuItems.length - 1) % menuItems.length - 1;
						}
						if (menuIndex == 3) {
							menuIndex = 5;
						}
					}
				} else if (actionKey) {
					selectMenuItemAlt();
				}
			} else if (gameKey && menuEnabled) {
				gameKey = false;
				selectMenuItem();
			} else if (menuKey && menuEnabled) {
				menuKey = false;
			} else if (leftKey) {
				if (menuEnabled) {
					if (inGame) {
						// With inGame set, all seven entries wrap, so moving left from 0 reaches
						// resume at 6.
						menuIndex--;
						if (menuIndex != 4) {
							menuIndex = (menuIndex + menuItems.length) % menuItems.length;
						}
						if (menuIndex == 4) {
							menuIndex = 3;
						}
					} else {
						// Without inGame the wrap uses six entries, giving the order 0, 1, 2, 3,
						// 5. Left from 0 gives (0 - 1 + 6) % 6 = 5, and left from 5 gives 4, which
						// becomes 3.
						menuIndex--;
						if (menuIndex != 4) {
							menuIndex = (menuIndex + menuItems.length - 1) % (menuItems.length - 1);
						}
						if (menuIndex == 4) {
							menuIndex = 3;
						}
					}
				}
			} else if (rightKey) {
				if (menuEnabled) {
					if (inGame) {
						menuIndex++;
						if (menuIndex != 4) {
							menuIndex = (menuIndex + menuItems.length) % menuItems.length;
						}
						if (menuIndex == 4) {
							menuIndex = 5;
						}
					} else {
						// Right from 3 gives 4, which is skipped to 5; right from 5 gives (6 + 6)
						// % 6 = 0.
						menuIndex++;
						if (menuIndex != 4) {
							menuIndex = (menuIndex + menuItems.length - 1) % (menuItems.length - 1);
						}
						if (menuIndex == 4) {
							menuIndex = 5;
						}
					}
				}
			} else if (actionKey && menuEnabled) {
				selectMenuItem();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Each pass runs one updateGame, sleeps 80 ms if the update took less than that, then
	 * repaints. Any exception that escapes ends the loop and the thread, and the game stops
	 * advancing.
	 */
	public void run() {
		try {
			while (true) {
				long cur = System.currentTimeMillis();

				updateGame();

				if (System.currentTimeMillis() - cur < 80L) {
					try {
						Thread.sleep(80L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				repaint();
			}
		} catch (Exception e) {
			// Logs the hero's action at the time of the failure.
			System.out.println("player.action=" + hero.action);
			System.out.println("run error");
			return;
		}
	}

}
