/*
 * Runs a small MIDP fighting game. A background thread ticks about every 100 ms and calls the
 * update method for the current screen, while paint calls the matching draw method and then any
 * overlay chosen by status or nOverlay. Screens are title, mode menu, character select, battle and
 * download/score, and they switch through changeState. The battle adds its own seven-phase machine
 * in setBattlePhase, which uses the same exit-then-enter order. Key callbacks turn device codes
 * into bit flags, and help, info, pause and scripted transitions run as loops of synchronous
 * repaints on the game thread. Sprites load on entry and are dropped on exit, and four top scores
 * persist in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Runs its own game thread, started in the constructor, while key callbacks and paint come from
 * the platform, so pushKey, iPressControlKey and sprite state are shared between those threads.
 */
public class GameCanvas extends Canvas implements Runnable {
	private Samurai midlet;

	/**
	 * Set at the top of each paint call; every draw helper below writes through it, so they may
	 * only run from inside paint.
	 */
	private static Graphics graphics;

	private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	private Random random = new Random();

	/**
	 * Logical playfield size, fixed at 128 by 114 in the constructor; paint clips drawing to it
	 * and fills the rest of the real screen white.
	 */
	private static int displayWidth;
	private static int displayHeight;

	private final int KEY_NONE = -1;
	public final int KEY_EXIT = -14;

	/**
	 * Holds the number of ticks counted during the previous wall-clock second, as computed in
	 * gameLoop.
	 */
	private int fps = 0;
	/**
	 * Minimum milliseconds between ticks; every tick-based countdown below, such as cWinTimer and
	 * nTimeTick, is counted in these ticks.
	 */
	private int timeBetweenFrames = 100;
	/**
	 * Tick counter that wraps from 9999 back to 0.
	 */
	private int frameCount = 0;

	private boolean running = false;
	private boolean exited = false;
	/**
	 * Written by hideNotify and showNotify on the platform's thread and read by the game loop,
	 * hence volatile.
	 */
	private volatile boolean paused = false;

	/**
	 * Current screen id, one of the STATE_ constants once the constructor has run.
	 */
	private int state = -1;
	/**
	 * Overlay drawn after the screen by drawState: 1 help, 2 pause box (no named constant), 3
	 * info; the modal loops set it and restore the saved value when they return.
	 */
	private int status = 0;
	
	private static final int STATE_TITLE = 0;
	private static final int STATE_MENU = 1;
	private static final int STATE_BATTLE = 2;
	private static final int STATE_SAMURAI_DOWNLOAD = 6;
	private static final int STATE_CHARACTER_SELECT = 9;
	
	private static final int STATUS_GAME = 0;
	private static final int STATUS_INFO = 3;
	private static final int STATUS_HELP = 1;

	private static final int ACTOR_HATTORI = 0;
	private static final int ACTOR_HANZO = 1;
	private static final int ACTOR_JIYONGMAN = 2;
	private static final int ACTOR_GENJIROU = 3;
	private static final int ACTOR_JINEMON = 4;
	private static final int ACTOR_KENIOCHI = 5;

	private static final int PHASE_SETUP = 0;
	private static final int PHASE_COUNTDOWN = 1;
	private static final int PHASE_READY = 2;
	private static final int PHASE_FIGHT = 3;
	private static final int PHASE_ROUND_END = 4;
	private static final int PHASE_TALLY = 5;
	private static final int PHASE_RESULT = 6;

	/**
	 * Pieces of one URL: openDownloadUrl joins them in array order and drawDownloadScreen prints
	 * one piece per row, so the order must be kept.
	 */
	public static final String [] PROGRAM_DOWNLOAD_URL = {
		"http://mbox.monte",
		"rnet.com/4g/w?url",
		"=http://f/MasCmd?",
		"c=AppRequest&cat=",
		"42001&s=Catalog",
		"&app=APP_ID",
	};

	/**
	 * sprUI and sprMoon stay loaded after the title is left, because the help, info, select and
	 * pause screens draw them.
	 */
	private AnimatedSprite sprTitle = null;
	private AnimatedSprite sprUI = null;
	private AnimatedSprite sprMoon = null;
	/**
	 * Selected mode-menu entry, 0..4, matching the cases of handleMenuKey and the action drawn by
	 * sprGear.
	 */
	private int nModeIndex = 0;

	/**
	 * Mode-menu sprites, loaded on entering the menu and dropped when it is left.
	 */
	private AnimatedSprite sprLand = null;
	private AnimatedSprite sprGear = null;
	private AnimatedSprite sprMenu = null;
	private AnimatedSprite sprHint = null;
	private AnimatedSprite sprTally = null;

	/**
	 * Cloud positions {x, y} on the mode menu; drawModeMenu moves each one down 3 px per paint and
	 * wraps it to 0 once y passes displayHeight, so these values change at run time.
	 */
	private int[][] nCloudPos = {
		{108,0},{102,10},{100,18},{77,10},{82,31},{120,31},{120,100},{52,118},{34,107},{0,122},{20,84},{18,27},{40,53},{76,70},
	};

	/**
	 * Index of the first of the five info lines shown; runInfoScreen keeps it within
	 * 0..strInfoText.length - 5.
	 */
	private int nInfoLine = 0;
	/**
	 * Thirty lines; entry 1 is replaced with the version text each time the info screen opens.
	 */
	private String[] strInfoText = {
		"相关信息","","","版权所属","示例游戏出品","工作室","","开发公司","样本互动科技","工作室","","网站地址","www.devstudio.example","","邮箱地址","service@devstudio.example","","发行单位","示例游戏出品","工作室","","网站地址","www.publisher.example","","邮箱地址","service@publisher",".example","","客服电话","000-12345678",
	};

	/**
	 * Top line of the five-line help window, kept within 0..strHintText.length - 5 by
	 * runHelpScreen.
	 */
	private int nHintLine = 0;
	private String[] strHintText = {
		"　　游戏描述","　　经典的街机格","斗游戏《侍魂》的","手机版，相信你在","这款游戏中能体会","到侍魂的魅力和格","斗的乐趣。","　　游戏规则","　　将敌人打败就","是胜利，　采用三打","二胜制，　击倒全部","敌人就通关。","　　操作指南","人物面向右方时：","向正上起跳：","　　　　　２／上","向右上起跳：　３","向左上起跳：　１","向左移动：　４／左","向右移动：　６／右","下蹲：　　　８／下","刀击：　　　５／９","腿击：　　　　７","必杀技１：","　　　　４，４，５／９","必杀技２：","　　　　６，６，５／９","必杀技３：","　　　　８，８，５／９","怒气必杀：","　　　　８，８，７","调出菜单：左软键","确定：　　右软键","返回：　　左软键","后退时自动防御",
	};
	
	/**
	 * Four {actor, score} rows, loaded when the download screen is entered.
	 */
	private int[][] nScore;
	private AnimatedSprite sprScore = null;

	public static final int LINE_SPACE = 28;

	/**
	 * {colour, height} bands drawn top to bottom by drawSkyBands; the heights add up to 127 px,
	 * more than the 114-px playfield, so the last band is clipped.
	 */
	private int[][] nBackColor = {
		{13186057,5},{13713673,6},{14241545,7},{15226377,6},{15687945,6},{16281097,5},{16742665,5},{16744457,20},{16742665,3},{16281097,6},{15687945,5},{15226377,6},{14241545,7},{13713673,6},{13186057,6},{12592649,6},{12196105,6},{11602185,7},{11077897,9},
	};

	/**
	 * One row per actor index 0..5; the first two values are the x, y of that actor's 20-px cell
	 * on the select grid. The grid loops skip rows 1 and 5, but the cursor still reads them when
	 * nSelectIndex lands there.
	 */
	private short[][] nNamePosition = {
		{8,28,103,50},{37,28,103,32},{66,28,103,43},{17,58,103,36},{75,58,103,31},{75,58,103,31},
	};

	/**
	 * Height in px of the black bars across the top and bottom edges; select, countdown and
	 * round-end transitions grow it to 70 or shrink it to 0, one repaint per step.
	 */
	private int b_draw_h; 
	/**
	 * Leftward offset of the select grid during the slide-out in step 1, 0 to 200 px.
	 */
	private int nGridScrollX; 
	/**
	 * Select-screen sub-step: 0 browsing, 1 the scripted transition into battle.
	 */
	private int nSelectStep; 
	/**
	 * Chosen actor index, 0..5; it becomes the player's fighter in setupBattle and the actor id
	 * stored with the high score.
	 */
	private int nSelectIndex;
	/**
	 * Position of the chosen actor's portrait; step 1 slides it from (103, 45) to (23, 16), and
	 * the countdown card screen reuses that final spot.
	 */
	private int nSelectPosX;
	private int nSelectPosY;

	private AnimatedSprite sprStage = null;
	private AnimatedSprite sprUI1 = null;

	/**
	 * Position of the incoming opponent card on the countdown screen; updateCountdown slides x in
	 * from 128.
	 */
	private int nCardPosX; 
	private int nCardPosY; 
	/**
	 * Current opponent's actor index, picked per turn from nOpponentOrder; -1 on the select
	 * screen, so drawOpponentCard draws no card.
	 */
	private int nOpponent; 

	private int[] nTailColor = {16679174,16686598,16686598,16448003,16695558,16686598,16679174,};

	private int nColorIndex = 0;
	/**
	 * Flips on every drawCursorBox call, so the selection outline alternates white and black on
	 * each repaint.
	 */
	private boolean bCursorWhite = false;

	/**
	 * Row highlighted in the pause box, 0..2: resume, help, or quit to the mode menu, as
	 * runMenuSelect handles them.
	 */
	private int nCurSelect = 0;

	/**
	 * Number of opponents beaten in this run, 0..7; it indexes nBackdropOrder directly and
	 * nOpponentOrder modulo 4.
	 */
	private int nTakeTurns = 0;
	/**
	 * Absolute difference in rounds won, computed when a round ends.
	 */
	private int nWinLead = 0; 
	/**
	 * Run total shown on the HUD; each turn adds sprOwner.turnScore when phase 5 ends.
	 */
	private int nFinalScore = 0;
	
	/**
	 * Four actor ids reused over eight turns; nBackdropOrder holds eight backdrop offsets, one per
	 * turn. setupBattle rebuilds both.
	 */
	private short[] nOpponentOrder;
	private short[] nBackdropOrder;                    

	/**
	 * sprOwner and sprCpu are the two fighters. sprianuk and sprCpu_ianuk are the second sprites
	 * each fighter fires through activate(), created only for actors other than 1, 2 and 5. sprnd
	 * is the per-turn ui.bin entry picked through nBackdropOrder, sprHud draws the win marks and
	 * sprHitSpark the hit flash.
	 */
	private AnimatedSprite sprOwner = null;
	private AnimatedSprite sprCpu = null;
	private AnimatedSprite sprianuk = null;
	private AnimatedSprite sprCpu_ianuk = null;
	private AnimatedSprite sprnd = null;
	private AnimatedSprite sprHud = null;
	private AnimatedSprite sprHitSpark = null;

	private int bg_paint_count;
	/**
	 * Battle overlay code read by drawBattlePhase: 1 pause box, 2 help, 3 banner bars; playBanner
	 * sets and clears 3.
	 */
	private int nOverlay = 0;
	/**
	 * Current battle phase (PHASE_ constants); -1 before the first battle, so the first
	 * setBattlePhase runs no exit handler.
	 */
	private int battlePhase = -1;
	/**
	 * Outcome of the last round: 0 pending, 1 player won, 2 CPU won, 3 draw. It chooses the
	 * round-end label and whether the tally panel is shown.
	 */
	private int nRoundResult = 0;
	private int bg_color_index = 0; 
	/**
	 * Shared tick countdown, reloaded with 16, 20 or 30 ticks on entry to each timed screen or
	 * phase.
	 */
	private int cWinTimer = 20;

	/**
	 * bFatalFlash asks drawBattleFrame for one red flash; the two blink flags toggle on each paint
	 * while their health bar is at 40 or below.
	 */
	private boolean bFatalFlash = false, bOwnerBarBlink = false, bCpuBarBlink = false; 

	/**
	 * Round clock, 99 at the start of a round; nTimeTick counts ticks toward each decrement, and
	 * m_iTimer is the bar height during playBanner.
	 */
	private int nTimeLeft; 
	private int nTimeTick; 
	private int m_iTimer;

	/**
	 * Twenty-one bar colours indexed by gauge cell; drawComboBar reads them from opposite ends for
	 * the two players.
	 */
	private int[] nGaugeColor = {
		16711680,16711680,16202240,16202240,16202240,16738049,16738049,16738049,16750080,16750080,16750080,16771584,16771584,16771584,16771584,12444416,12444416,12444416,8250626,8250626,8250626, 
	};
	
	/**
	 * Nine-colour highlight drawn across a full gauge, starting at nGaugeShinePos.
	 */
	private int[] nGaugeShineColor = {
		16738049,16738049,16771584,16771584,16777215,16771584,16771584,16738049,16738049, 
	};

	private int nGaugeShinePos = 0;
	private boolean bGaugeFlash;

	/**
	 * CPU's pending plan, 0 meaning none. Most plans walk or jump toward the player until a
	 * distance test passes; plan 6 fires a special at once.
	 */
	private int zAiAttack = 0; 

	/**
	 * One row per action id, with damage in column 0: action 3 or 8 deals 7, action 4, 9 or 12
	 * deals 5, and actions 20 to 22 deal 1. For example, row 9 (5, 1, 0, 1, 0) knocks down and can
	 * be blocked only by a defender in action 11.
	 */
	private short[][] nAttackTable = {
		{0,0,0,0,0},{0,0,0,0,0},{0,0,0,0,0},{7,0,1,1,0},
		{5,0,1,1,0},{0,0,0,0,0},{0,0,0,0,0},{0,0,0,0,0},
		{7,0,1,1,0},{5,1,0,1,0},{0,0,0,0,0},{0,0,0,0,0},
		{5,0,1,0,0},{0,0,0,0,1},{0,0,0,0,1},{0,0,0,0,1},
		{0,0,0,0,1},{0,0,0,0,1},{0,0,0,0,1},{0,0,0,0,0},
		{1,1,1,1,0},{1,1,1,1,0},{1,1,1,1,0},
	};

	/**
	 * Damage for projectile and stateGroup 4 hits, with rows by attacker variant and columns by
	 * attackStage; resolveHits uses row 5 in place of the attacker's row in the eighth bout.
	 */
	private short[][] nSpecialDamage = { 
		{10,6,6},
		{0,0,0},{7,17,6},{11,8,11},{10,9,40},{15,20,25},
	};

	/**
	 * Up to two recorded direction presses for the special-move code: 1 toward the facing side, 2
	 * away from it, 3 down.
	 */
	private int pushKeyCount = 0;
	private int[] pushKeys = new int[2];

	/**
	 * Two digit-strip images from res.bin, read by drawText: index 0 uses 6x8 cells, index 1 uses
	 * 5x5 cells.
	 */
	private Image[] image;

	/**
	 * iPressControlKey is the mask of keys held now; pushKey is the last press, which update
	 * methods read and then zero to consume it.
	 */
	private int iPressControlKey = 0, pushKey = 0;
	
	/**
	 * Game-level key bits produced by mapKeyCode; one mask may combine several.
	 */
	private final int KEY1 = 0x0001;
	private final int KEY3 = 0x0002;
	private final int KEY_LEFT = 0x0010;
	private final int KEY_RIGHT = 0x0020;
	private final int KEY_DOWN = 0x0040;
	private final int KEY_UP = 0x0100;
	private final int KEY_UP_LEFT = 0x0200;
	private final int KEY_UP_RIGHT = 0x0400;

	private final int KEY_START = 0x1000;
	private final int KEY_BACK = 0x2000;

	/**
	 * Raw device key codes for the soft keys, fire and directions, matched in mapKeyCode.
	 */
	public final int C_KEY_SOFT_LEFT = -20;
	public final int C_KEY_SOFT_RIGHT = -21;
	public final int C_KEY_FIRE = -22;
	public final int C_KEY_DOWN = -6;
	public final int C_KEY_UP = -1;
	public final int C_KEY_LEFT = -2;
	public final int C_KEY_RIGHT = -5;

	/**
	 * Platform callback when the canvas is hidden; the game loop stops ticking until showNotify
	 * clears the flag.
	 */
	public void hideNotify() {
		paused = true;

	}
 
	public void showNotify() {
		paused = false;

	}

	/**
	 * Forces full-screen mode and a fixed 128x114 play area, enters the title screen, loads the
	 * digit fonts and starts the game thread. The thread starts last, so its first tick finds the
	 * title sprites loaded.
	 */
	public GameCanvas(Samurai midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
		this.displayWidth = 128;
		this.displayHeight = 114;

		changeState(STATE_TITLE);

		loadGameImages();
		new Thread(this).start();
	}

	/**
	 * Thread body: runs the loop to completion and exits the MIDlet only when the loop reports
	 * that exit was requested.
	 */
	public void run() {
		if (gameLoop())
			Samurai.exit();
		return;
	}

	/**
	 * Blocks until the pending repaint has been painted, so a loop that changes a value and calls
	 * refresh shows each step on screen.
	 */
	public final void refresh() {
		repaint();
		serviceRepaints();
	}

	/**
	 * Ends gameLoop at its next check without requesting exit, so run returns without calling
	 * Samurai.exit.
	 */
	public final void stopLoop() {
		running = false;
	}

	/**
	 * Makes gameLoop return true, which makes run call Samurai.exit.
	 */
	public final void requestExit() {
		exited = true;
	}

	/**
	 * Seeds the score store, then polls the clock and runs one updateState per 100 ms; game
	 * painting happens inside those updates through refresh.
	 */
	public final boolean gameLoop() {
		initDefaultScores();

		int fpsc = 0;
		long fr = 0L;
		long last_time2 = 0L;
		long last_time3 = 0L;

		running = true;

		while (running && !exited) {

			if (exited) {
				return true;
			}

			// While hidden the loop keeps spinning without updating, so no game time passes.
			if (paused) {
				continue;
			}

			long current_time = System.currentTimeMillis();

			// A tick runs only after timeBetweenFrames ms have passed; last_time2 starts at 0, so
			// the first pass always ticks.
			if (current_time >= last_time2 + this.timeBetweenFrames) {
				last_time2 = current_time;

				if (frameCount < 9999)
					frameCount++;
				else
					frameCount = 0;

				updateState();

				// On a new wall-clock second, fps takes the count from the finished second and
				// counting restarts at 1 for the current tick; ten ticks in a second give fps 10.
				if (fr < current_time / 1000L) {
					fr = current_time / 1000L;
					fps = fpsc;
					fpsc = 1;
				} else {
					fpsc++;
				}
			}
		}

		return exited;
	}

	/**
	 * Paints the logical area through the current state's draw method, then whites out any screen
	 * area outside 128x114.
	 */
	protected void paint(Graphics g) {
		this.graphics = g;
		
		g.setClip(0, 0, this.displayWidth, this.displayHeight);
		g.setFont(this.font);

		drawState();

		// The clip is widened to the whole canvas only for this margin fill.
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0xffffff);
		g.fillRect(this.displayWidth, 0, getWidth() - this.displayWidth, getHeight());
		g.fillRect(0, this.displayHeight, getWidth(), getHeight() - this.displayHeight);
	}

	/**
	 * The handler for the state being left runs before the new one is entered. From the
	 * constructor, state is -1, so no exit handler runs. STATE_BATTLE enters setupBattle and
	 * STATE_CHARACTER_SELECT enters the character screen.
	 */
	private void changeState(int stateId) {
		switch (this.state) {
			case STATE_TITLE:
				exitTitle();
				break;

			case STATE_MENU:
				swapModeSprites();
				break;

			case STATE_BATTLE:
				releaseBattleSprites();
				break;

			case STATE_SAMURAI_DOWNLOAD:
				exitHighScoreScreen(); 
				break;

			case STATE_CHARACTER_SELECT:
				exitCharacterSelect();
				break;
		}
		System.gc();
		this.state = stateId;
		switch (this.state) {
			case STATE_TITLE:
				enterTitle();
				break;

			case STATE_MENU: 
				enterModeMenu();
				break;

			case STATE_BATTLE:
				setupBattle();
				break;

			case STATE_SAMURAI_DOWNLOAD:
				enterHighScoreScreen();
				break;

			case STATE_CHARACTER_SELECT: 
				enterCharacterSelect(); 
				break;
		}
	}

	/**
	 * One tick: advances the current screen, which also repaints it.
	 */
	public final void updateState() {
		switch (this.state) {
			case STATE_TITLE:
				updateTitle();
				break;

			case STATE_MENU:
				updateModeMenu();
				break;

			case STATE_BATTLE:
				updateBattlePhase();
				break;

			case STATE_SAMURAI_DOWNLOAD:
				updateDownloadScreen();
				break;

			case STATE_CHARACTER_SELECT:
				updateCharacterSelect();
				break;
		}
	}

	/**
	 * Draws the current screen, then the status overlay on top of it.
	 */
	public final void drawState() {
		switch (this.state) {
			case STATE_TITLE:
				drawTitle();
				break;

			case STATE_MENU:
				drawModeMenu();
				break;

			case STATE_BATTLE:
				drawBattlePhase();
				break;

			case STATE_SAMURAI_DOWNLOAD:
				drawDownloadScreen();
				break;

			case STATE_CHARACTER_SELECT:
				drawCharacterSelect();
				break;
		}
		switch (status) {
			case STATUS_HELP:
				drawHelpScreen();
				break;

			case 2:
				drawSelectBox();
				break;

			case STATUS_INFO:
				drawInfoScreen();
				break;
		}
	}

	/**
	 * Loads the three title-screen sprites from ui.bin on first entry only and centres the title
	 * animation.
	 */
	private final void enterTitle() {
		if (sprTitle == null) {
			sprTitle = new AnimatedSprite();
			sprTitle.loadFrames("/ui.bin", 0);
		}
		
		if (sprUI == null) {
			sprUI = new AnimatedSprite();
			sprUI.loadFrames("/ui.bin", 13);
		}
		
		if (sprMoon == null) {
			sprMoon = new AnimatedSprite();
			sprMoon.loadFrames("/ui.bin", 14);
		}

		sprTitle.posX = this.displayWidth >> 1;
		sprTitle.posY = this.displayHeight >> 1;
		sprTitle.facing = 1;
	}

	/**
	 * pushKey is cleared because updateModeMenu reads it, so a press made during the title does
	 * not act on the menu.
	 */
	private final void exitTitle() {
		if (sprTitle != null) {
			sprTitle = null;
		}
		System.gc();

		pushKey = 0;
	}

	private final void drawTitle() {
		graphics.setColor(0xffffff);
		graphics.setClip(0, 0, this.displayWidth, this.displayHeight);
		graphics.fillRect(0, 0, this.displayWidth, this.displayHeight);

		sprTitle.draw(graphics);
	}

	/**
	 * Draws one frame, advances the animation, and moves to the mode menu once it has played
	 * through.
	 */
	private final void updateTitle() {
		refresh();

		sprTitle.advanceFrame();
		if (sprTitle.hasLooped()) {
			changeState(STATE_MENU);
		}
	}

	/**
	 * Loads the two mode-menu sprites on first entry.
	 */
	private final void enterModeMenu() {
		if (sprLand == null) {
			sprLand = new AnimatedSprite();
			sprLand.loadFrames("/ui.bin", 1);
		}

		if (sprGear == null) {
			sprGear = new AnimatedSprite();
			sprGear.loadFrames("/ui.bin", 9);
		}

		sprLand.posX = this.displayWidth >> 1;
		sprLand.posY = 86;
		sprLand.facing = 1;
	}

	/**
	 * Leaving the menu loads sprMenu, sprHint and sprTally, which battle overlays draw.
	 * releaseBattleSprites frees them again.
	 */
	private final void swapModeSprites() {
		if (sprLand != null) {
			sprLand = null;
		}

		if (sprGear != null) {
			sprGear = null;
		}

		if (sprMenu == null) {
			sprMenu = new AnimatedSprite();
			sprMenu.loadFrames("/ui.bin", 11);
		}
		
		if (sprHint == null) {
			sprHint = new AnimatedSprite();
			sprHint.loadFrames("/ui.bin", 10);
		}
		
		if (sprTally == null) {
			sprTally = new AnimatedSprite();
			sprTally.loadFrames("/ui.bin", 12);
		}

		System.gc();
	}

	/**
	 * Maps mode index 0..4 to character select, download screen, help, info and exit; help and
	 * info block here until dismissed.
	 */
	private final void handleMenuKey(int keyId) {
		switch (keyId) {
			case 0:
				changeState(STATE_CHARACTER_SELECT);
				break;

			case 1:
				changeState(STATE_SAMURAI_DOWNLOAD);
				break;

			case 2:
				runHelpScreen();
				break;

			case 3:
				runInfoScreen();
				break;

			case 4:
				exited = true;
				break;
		}
	}

	/**
	 * Consumes one press per tick. Confirm runs the entry, down or right moves to the next one and
	 * up or left to the previous one, clamped to 0..4.
	 */
	private final void updateModeMenu() {
		int event = pushKey;
		pushKey = 0;

		if ((event & KEY1) != 0 || (event & KEY_START) != 0) {
			handleMenuKey(nModeIndex);
		} else if ((event & KEY_DOWN) != 0 || (event & KEY_RIGHT) != 0) {
			if (nModeIndex < 4) {
				nModeIndex++;
			}
		} else if ((event & KEY_UP) != 0 || (event & KEY_LEFT) != 0) {
			if (nModeIndex > 0) {
				nModeIndex--;
			}
		}

		refresh();
	}

	/**
	 * Draws sprLand action 1 at each cloud position and action 0 centred, then sprGear at the
	 * option index near the bottom.
	 */
	private final void drawModeMenu() {
		graphics.setColor(10469674);
		graphics.setClip(0, 0, this.displayWidth, this.displayHeight);
		graphics.fillRect(0, 0, this.displayWidth, this.displayHeight);

		sprLand.setAction(1);
		for (int i = 0; i < nCloudPos.length; i++) {
			sprLand.drawFrame(graphics, nCloudPos[i][0], nCloudPos[i][1]);
			// Cloud motion happens during painting, so the drift speed follows the repaint rate; y
			// wraps to 0 after passing 114.
			nCloudPos[i][1] += 3;
			if (nCloudPos[i][1] > this.displayHeight)
				nCloudPos[i][1] = 0;
		}

		sprLand.setAction(0);
		sprLand.drawFrame(graphics, this.displayWidth >> 1, this.displayHeight >> 1);

		graphics.setColor(0x000000);
		graphics.setClip(0, 0, this.displayWidth, this.displayHeight);
		sprGear.setAction(nModeIndex);
		sprGear.drawFrame(graphics, 39, 90);
	}

	/**
	 * Modal loop on the game thread: until Back is pressed it scrolls on up or down and repaints.
	 * The screen's own tick does not run meanwhile, and status is restored on return.
	 */
	private final void runInfoScreen() {
		int savedStatus = status;
		nInfoLine = 0;

		strInfoText[1] = "版本：" + midlet.getAppProperty("MIDlet-Version");
		status = STATUS_INFO;

		int input = 0;
		while ((input & KEY_BACK) == 0) {
			// Held keys are ORed with the last press, so holding up or down scrolls one line per
			// repaint.
			input = (iPressControlKey | pushKey);

			pushKey = 0;

			if ((input & KEY_UP) != 0) {
				if (nInfoLine > 0)
					nInfoLine--;
			} else if ((input & KEY_DOWN) != 0) {
				if (nInfoLine < strInfoText.length - 5)
					nInfoLine++;
			}

			refresh();
		}

		status = savedStatus;
	}

	private final void drawInfoScreen() {
		graphics.setColor(0x000000);
		graphics.setClip(0, 0, 128, 116);
		graphics.fillRect(0, 0, 128, 116);

		graphics.setColor(0xffffff);

		for (int i = 0; i < 5; i++)
			graphics.drawString(strInfoText[nInfoLine + i], this.displayWidth >> 1, 6 + (i << 4), 17);

		// Two 11-px-wide triangles are drawn line by line after the width of the back label. The
		// first narrows downward from y 103 to 108, and the second, 12 px further right, narrows
		// upward.
		int strWidth = graphics.getFont().stringWidth("返回");
		drawColoredLine(0xffffff, 2 + strWidth + 3, 103, 2 + strWidth + 13, 103);
		drawColoredLine(0xffffff, 2 + strWidth + 4, 104, 2 + strWidth + 12, 104);
		drawColoredLine(0xffffff, 2 + strWidth + 5, 105, 2 + strWidth + 11, 105);
		drawColoredLine(0xffffff, 2 + strWidth + 6, 106, 2 + strWidth + 10, 106);
		drawColoredLine(0xffffff, 2 + strWidth + 7, 107, 2 + strWidth + 9, 107);
		drawColoredLine(0xffffff, 2 + strWidth + 8, 108, 2 + strWidth + 8, 108);

		drawColoredLine(0xffffff, 14 + strWidth + 3, 108, 14 + strWidth + 13, 108);
		drawColoredLine(0xffffff, 14 + strWidth + 4, 107, 14 + strWidth + 12, 107);
		drawColoredLine(0xffffff, 14 + strWidth + 5, 106, 14 + strWidth + 11, 106);
		drawColoredLine(0xffffff, 14 + strWidth + 6, 105, 14 + strWidth + 10, 105);
		drawColoredLine(0xffffff, 14 + strWidth + 7, 104, 14 + strWidth + 9, 104);
		drawColoredLine(0xffffff, 14 + strWidth + 8, 103, 14 + strWidth + 8, 103);

		sprUI.setAction(1);
		sprUI.drawFrame(graphics, 2, this.displayHeight - 11);
	}

	/**
	 * Draws one line in the given colour and puts the previous colour back, so callers keep their
	 * current colour.
	 */
	private void drawColoredLine(int color, int x0, int y0, int x1, int y1) {
		int savedColor = graphics.getColor();
		graphics.setColor(color);
		graphics.drawLine(x0, y0, x1, y1);
		graphics.setColor(savedColor);
	}

	/**
	 * Same modal scrolling loop as the info screen, over the help text.
	 */
	private final void runHelpScreen() {
		int savedStatus = status;
		nHintLine = 0;

		status = STATUS_HELP;

		int input = 0;
		while ((input & KEY_BACK) == 0) {
			input = (iPressControlKey | pushKey);

			pushKey = 0;

			if ((input & KEY_UP) != 0) {
				if (nHintLine > 0)
					nHintLine--;
			} else if ((input & KEY_DOWN) != 0) {
				if (nHintLine < strHintText.length - 5)
					nHintLine++;
			}

			refresh();
		}

		status = savedStatus;
	}

	/**
	 * Five help lines are drawn left-aligned at x 4, 16 px apart, under the same arrows as the
	 * info screen.
	 */
	private final void drawHelpScreen() {
		graphics.setColor(0x000000);
		graphics.setClip(0, 0, this.displayWidth, this.displayHeight);
		graphics.fillRect(0, 0, this.displayWidth, this.displayHeight);

		graphics.setColor(0xffffff);

		for (int i = 0; i < 5; i++)
			graphics.drawString(strHintText[nHintLine + i], 4, 6 + (i << 4), 0);

		int strWidth = graphics.getFont().stringWidth("返回");
		drawColoredLine(0xffffff, 2 + strWidth + 3, 103, 2 + strWidth + 13, 103);
		drawColoredLine(0xffffff, 2 + strWidth + 4, 104, 2 + strWidth + 12, 104);
		drawColoredLine(0xffffff, 2 + strWidth + 5, 105, 2 + strWidth + 11, 105);
		drawColoredLine(0xffffff, 2 + strWidth + 6, 106, 2 + strWidth + 10, 106);
		drawColoredLine(0xffffff, 2 + strWidth + 7, 107, 2 + strWidth + 9, 107);
		drawColoredLine(0xffffff, 2 + strWidth + 8, 108, 2 + strWidth + 8, 108);
		drawColoredLine(0xffffff, 14 + strWidth + 3, 108, 14 + strWidth + 13, 108);
		drawColoredLine(0xffffff, 14 + strWidth + 4, 107, 14 + strWidth + 12, 107);
		drawColoredLine(0xffffff, 14 + strWidth + 5, 106, 14 + strWidth + 11, 106);
		drawColoredLine(0xffffff, 14 + strWidth + 6, 105, 14 + strWidth + 10, 105);
		drawColoredLine(0xffffff, 14 + strWidth + 7, 104, 14 + strWidth + 9, 104);
		drawColoredLine(0xffffff, 14 + strWidth + 8, 103, 14 + strWidth + 8, 103);
		sprUI.setAction(1);
		sprUI.drawFrame(graphics, 2, this.displayHeight - 11);
	}

	/**
	 * Starts a 16-tick input delay, reads the score table and loads ui.bin entry 5 for this
	 * screen.
	 */
	private final void enterHighScoreScreen() {
		cWinTimer = 16;

		nScore = loadHighScores();

		if (sprScore == null) {
			sprScore = new AnimatedSprite();
			sprScore.loadFrames("/ui.bin", 5);
		}

		sprScore.facing = 1;
	}

	private final void exitHighScoreScreen() {
		if (sprScore != null) {
			sprScore = null;
		}
		System.gc();
	}

	/**
	 * Joins the URL pieces and hands the result to the platform; any exception is only printed and
	 * the game continues.
	 */
	public void openDownloadUrl() { 
		String download_url = "";
		for (int i = 0; i < PROGRAM_DOWNLOAD_URL.length; i++) {
			download_url = download_url + PROGRAM_DOWNLOAD_URL[i];
		}
		try {
			midlet.platformRequest(download_url);
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	/**
	 * Ignores input for the first cWinTimer ticks. After that, a Start press opens the URL and a
	 * Back press returns to the mode menu. Each acts on the first tick after the key is released,
	 * since pushKey keeps the last press while the held mask must be empty.
	 */
	private final void updateDownloadScreen() { 
		if (cWinTimer > 0) {
			cWinTimer--;
			return;
		}

		if (iPressControlKey == 0 && pushKey == KEY_START) {
			openDownloadUrl();

			pushKey = 0;
		}

		if (iPressControlKey == 0 && pushKey == KEY_BACK) {
			changeState(STATE_MENU);

			pushKey = 0;
		}

		refresh();
	}

	/**
	 * Prints the title line and each URL piece centred on x 64, with pieces 17 px apart starting
	 * at y 17.
	 */
	private final void drawDownloadScreen() {
		graphics.setColor(10469674);
		graphics.setClip(0, 0, this.displayWidth, this.displayHeight);
		graphics.fillRect(0, 0, this.displayWidth, this.displayHeight);

		graphics.setColor(0xffffff);
		graphics.drawString("下载正式版：", 64, 0, Graphics.HCENTER | Graphics.TOP);
		
		for (int i = 0; i < PROGRAM_DOWNLOAD_URL.length; i++)
			graphics.drawString(PROGRAM_DOWNLOAD_URL[i], 64, 17 + i * 17, Graphics.HCENTER | Graphics.TOP);

		graphics.setColor(0x000000);
	}

	/**
	 * Returns four {actor, score} rows from record 1; an empty store or a read error leaves the
	 * unread rows as zeros.
	 */
	private final int[][] loadHighScores() {
		int[][] scores = new int[4][2];

		try {
			RecordStore rs = RecordStore.openRecordStore("Samurai40", true);

			if (rs.getNumRecords() > 0) {
				// Record ids start at 1, so the table is the first record added by
				// initDefaultScores or saveHighScore.
				byte[] data = rs.getRecord(1);

				DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream(data));

				for (int i = 0; i < 4; i++) {
					scores[i][0] = dis.readInt();
					scores[i][1] = dis.readInt();
				}

				dis.close();
			}

			rs.closeRecordStore();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return scores;
	}

	/**
	 * Inserts the score above the first stored score it beats, pushing lower rows down and
	 * dropping the last one; a score equal to or below all four is not stored.
	 */
	private final void saveHighScore(int actorId, int newScore) {
		int[][] scores = loadHighScores(); // 加载现有分数

		int insertPos = -1;

		// The test is strictly greater, so a tie lands below the existing entry.
		for (int i = 0; i < 4; i++) {
			if (newScore > scores[i][1]) {
				insertPos = i;
				break;
			}
		}

		if (insertPos == -1) {
			return;
		}

		// Shifts rows insertPos..2 down one place, starting from the bottom so no row is
		// overwritten before it is copied. With 1000, 900, 800, 700 and a new 850, insertPos is 2;
		// row 3 becomes 800 and row 2 becomes 850, giving 1000, 900, 850, 800.
		for (int i = 4 - 2; i >= insertPos; i--) {
			scores[i + 1][0] = scores[i][0];
			scores[i + 1][1] = scores[i][1];
		}

		scores[insertPos][0] = actorId;
		scores[insertPos][1] = newScore;

		try {
			RecordStore rs = RecordStore.openRecordStore("Samurai40", true);

			// Written as eight big-endian ints, 32 bytes, in the same order loadHighScores reads
			// them.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			for (int i = 0; i < 4; i++) {
				dos.writeInt(scores[i][0]);
				dos.writeInt(scores[i][1]);
			}

			byte[] data = bos.toByteArray();

			// An empty store gets a new record; otherwise record 1 is replaced.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}

			rs.closeRecordStore();
			dos.close();
			bos.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the default table of 1000, 900, 800 and 700 for actor 0, but only when the store has
	 * no record yet, so existing scores are kept.
	 */
	private final void initDefaultScores() {
		int defaultScoreCount = 4;
		int[][] defaultScores = new int[defaultScoreCount][2]; // 构造默认分数数组

		for (int i = 0; i < defaultScoreCount; i++) {
			defaultScores[i][0] = 0; // 默认：人物编号=0
			defaultScores[i][1] = 100 * (10 - i); // 默认分数：1000、900、800、700
		}

		try {
			RecordStore rs = RecordStore.openRecordStore("Samurai40", true);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			for (int i = 0; i < defaultScoreCount; i++) {
				dos.writeInt(defaultScores[i][0]);
				dos.writeInt(defaultScores[i][1]);
			}

			byte[] data = bos.toByteArray();

			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			}

			rs.closeRecordStore();
			dos.close();
			bos.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets cursor, portrait position and bar height for browsing, and loads ui.bin entries 5 and
	 * 6 on first entry.
	 */
	private void enterCharacterSelect() { 
		nSelectPosX = 103; 
		nSelectPosY = 45; 
		nOpponent = -1; 
		nSelectIndex = 0; 

		nSelectStep = 0; 
		b_draw_h = 20; 

		if (sprStage == null) {
			sprStage = new AnimatedSprite();
			sprStage.loadFrames("/ui.bin", 5);
		}

		sprStage.posX = this.displayWidth >> 1;
		sprStage.posY = this.displayHeight >> 1;
		sprStage.facing = 1;

		if (sprUI1 == null) {
			sprUI1 = new AnimatedSprite();
			sprUI1.loadFrames("/ui.bin", 6);
		}

		sprUI1.facing = 1;
	}

	private void exitCharacterSelect() { 

		if (sprStage != null) {
			sprStage = null;
		}

		if (sprUI1 != null) {
			sprUI1 = null;
		}

		System.gc();
	}

	/**
	 * Step 0 consumes one press per tick; step 1 plays the whole transition to battle within a
	 * single tick.
	 */
	private void updateCharacterSelect() { 
		int input = pushKey;
		pushKey = 0;

		switch (nSelectStep) {
			case 0:
				if ((input & (KEY_START | KEY1)) != 0) { 
					// Indices 1 and 5 can be highlighted but not confirmed.
					if (nSelectIndex != 1 && nSelectIndex != 5) { 
						nSelectStep = 1;
						nGridScrollX = 0;
					}
				} else if ((input & KEY_BACK) != 0) {
					changeState(STATE_MENU);
				} else if ((input & KEY_DOWN) != 0 || (input & KEY_RIGHT) != 0) {
					// Down/right and up/left move through 0..5 in order, including the two indices
					// that cannot be confirmed.
					if (nSelectIndex < 5) {
						nSelectIndex++;
					}
				} else if ((input & KEY_UP) != 0 || (input & KEY_LEFT) != 0) {
					if (nSelectIndex > 0) {
						nSelectIndex--;
					}
				}
				refresh();
				break;
			case 1: 
				// Each loop changes one value and repaints once. The bars shrink from 20 to 0, the
				// grid slides 200 px left in 40 steps, the portrait moves up to y 16 and left to x
				// 23, and the bars grow to 70.
				while (b_draw_h > 0) {
					refresh();
					b_draw_h--;
				}

				nGridScrollX = 0;
				while (nGridScrollX < 200) { 
					refresh();
					nGridScrollX += 5;
				}

				// Steps of 5 from 45 stop at 15, hence the clamp to 16; x reaches 23 exactly from
				// 103.
				while (nSelectPosY > 16) {
					refresh();
					nSelectPosY -= 5;
				}
				nSelectPosY = 16;

				while (nSelectPosX > 23) {
					refresh();
					nSelectPosX -= 5;
				}
				nSelectPosX = 23;

				while (b_draw_h < 70) {
					refresh();
					b_draw_h += 5;
				}

				// Leaving select frees sprStage and sprUI1 before setupBattle runs; the countdown
				// reloads them.
				changeState(STATE_BATTLE); 
				break;
			case 2: 
				if ((input & KEY_BACK) != 0) {
					changeState(STATE_MENU);
				}
				break;
		}
	}

	/**
	 * Sky bands and the stage frame (sprStage action 6) are drawn first in both steps.
	 */
	private void drawCharacterSelect() { 
		drawSkyBands();
		sprStage.setAction(6);
		sprStage.drawFrame(graphics, this.displayWidth >> 1, this.displayHeight >> 1);

		switch (nSelectStep) {
			case 0: 
				graphics.setColor(0x000000);
				graphics.setClip(0, 0, this.displayWidth, this.displayHeight);
				graphics.fillRect(0, 0, this.displayWidth, b_draw_h);
				graphics.fillRect(0, this.displayHeight - b_draw_h, this.displayWidth, b_draw_h);

				graphics.setColor(0xffffff);
				sprMoon.setAction(0);
				sprMoon.drawFrame(graphics, 40, 6);

				sprUI.setAction(1);
				sprUI.drawFrame(graphics, 2, 102);
				sprUI.setAction(0);
				sprUI.drawFrame(graphics, 102, 102);

				// Only actors 0, 2, 3 and 4 get grid cells. Only actor 0 draws a sprite frame
				// inside its cell; the others show just the outline and shadow lines.
				for (int i = 0; i < 6; i++) {
					if (i == 1 || i == 5)
						continue;

					short nFrameX = nNamePosition[i][0], nFrameY = nNamePosition[i][1];
					sprStage.setAction(i);
					if (i == 0) {
						sprStage.drawFrame(graphics, nFrameX, nFrameY);
					}

					graphics.setColor(9669761);
					graphics.setClip(0, 0, this.displayWidth, this.displayHeight);
					graphics.drawRect(nFrameX - 1, nFrameY - 1, 19, 19);

					graphics.setColor(0x4D0000);
					graphics.drawLine(nFrameX + 1, nFrameY + 19, nFrameX + 19, nFrameY + 19);
					graphics.drawLine(nFrameX + 19, nFrameY + 1, nFrameX + 19, nFrameY + 19);
				}

				// The cursor is drawn at the highlighted index even when it is 1 or 5.
				drawCursorBox(nNamePosition[nSelectIndex][0] - 1, nNamePosition[nSelectIndex][1] - 1);

				sprUI1.setAction(nSelectIndex);
				// While browsing, the portrait is drawn 14 px above its stored y.
				sprUI1.drawBounds(graphics, nSelectPosX, nSelectPosY - 14);
				sprUI1.drawFrame(graphics, nSelectPosX, nSelectPosY - 14);
				break;

			case 1: 
				for (int i = 0; i < 6; i++) {
					if (i == 1 || i == 5)
						continue;

					// During the transition every cell shifts left by nGridScrollX, and the
					// highlighted cell keeps its blinking outline.
					int nFramePosX = nNamePosition[i][0] - nGridScrollX;
					short nFramePosY = nNamePosition[i][1];
					sprStage.setAction(i);
					if (i == 0) {
						sprStage.drawFrame(graphics, nFramePosX, nFramePosY);
					}

					graphics.setColor(9669761);
					graphics.setClip(0, 0, this.displayWidth, this.displayHeight);
					if (nSelectIndex == i) { 
						drawCursorBox(nFramePosX - 1, nFramePosY - 1);
					} else {
						graphics.drawRect(nFramePosX - 1, nFramePosY - 1, 19, 19);
					}

					graphics.setColor(0x4D0000);
					graphics.drawLine(nFramePosX + 1, nFramePosY + 19, nFramePosX + 19, nFramePosY + 19);
					graphics.drawLine(nFramePosX + 19, nFramePosY + 1, nFramePosX + 19, nFramePosY + 19);
				}

				sprUI1.setAction(nSelectIndex);
				sprUI1.drawBounds(graphics, nSelectPosX, nSelectPosY);
				sprUI1.drawFrame(graphics, nSelectPosX, nSelectPosY);
				break;
		}
	}

	/**
	 * Stacks the colour bands from y 0 downward, each as tall as its second value.
	 */
	private void drawSkyBands() {
		int currentY = 0;
		graphics.setClip(0, 0, this.displayWidth, this.displayHeight);
		for (int i = 0; i < nBackColor.length; i++) {
			graphics.setColor(nBackColor[i][0]); 
			graphics.fillRect(0, currentY, this.displayWidth, nBackColor[i][1]); 
			currentY += nBackColor[i][1]; 
		}
	}

	/**
	 * Draws a 20-px outline at (x, y) whose colour flips between white and black on each call.
	 */
	private void drawCursorBox(int x, int y) {
		graphics.setClip(0, 0, this.displayWidth, this.displayHeight);

		int selectedColorBack = 11895351;
		graphics.setColor(selectedColorBack); 
		nColorIndex = (nColorIndex < 0) ? 12 : nColorIndex - 4;

		if (bCursorWhite) { 
			graphics.setColor(255, 255, 255);
		} else {
			graphics.setColor(0, 0, 0);
		}
		bCursorWhite = !bCursorWhite; 
		graphics.drawRect(x, y, 19, 19);
	}

	/**
	 * Pause menu as a modal loop. Up and down move within 0..2 and Back resumes. Confirm on row 0
	 * resumes, on row 1 opens help and then stays in the menu, and on row 2 clears status and
	 * returns to the mode menu.
	 */
	private final void runMenuSelect() {
		int savedStatus = status;
		nCurSelect = 0;
		status = 2;

		while (true) {
			int keysPressed = pushKey;
			pushKey = 0;

			if ((keysPressed & KEY_UP) != 0) { 
				if (nCurSelect > 0) { 
					nCurSelect--;
				}
			} else if ((keysPressed & KEY_DOWN) != 0) { 
				if (nCurSelect < 2) { 
					nCurSelect++;
				}
			} else if ((keysPressed & KEY_BACK) != 0) { 
				status = savedStatus;
				break;
			} else if ((keysPressed & (KEY_START | KEY1)) != 0) { 
				switch (nCurSelect) {
					case 0:
						status = savedStatus;
						return;
					case 1:
						runHelpScreen();
						break;
					case 2:
						status = STATUS_GAME;
						changeState(STATE_MENU);
						return;
				}
			}

			refresh(); 
		}
	}

	/**
	 * Draws the pause box at (33, 32) with the highlight bar at y 37 + 13 × row, so row 2 sits at
	 * y 63, then the option text and soft-key labels.
	 */
	private final void drawSelectBox() {
		graphics.setClip(0, 0, this.displayWidth, this.displayHeight);

		graphics.setColor(6429952);
		graphics.fillRect(35, 34, 57, 43);

		graphics.setColor(0x000000);
		graphics.drawRect(33, 32, 60, 46);
		graphics.drawRect(34, 33, 58, 44);

		graphics.setColor(16741637);
		graphics.drawLine(36, 32, 90, 32);
		graphics.drawLine(36, 78, 90, 78);

		graphics.drawLine(33, 35, 33, 75);
		graphics.drawLine(93, 35, 93, 75);

		graphics.fillRect(35, 37 + nCurSelect * 13, 57, 13);
		sprMenu.setAction(0);
		sprMenu.drawFrame(graphics, 40, 37);

		graphics.setColor(0x000000);
		graphics.fillRect(0, 115, this.displayWidth, 14);
		graphics.setColor(0xffffff);
		sprUI.setAction(1);
		sprUI.drawFrame(graphics, 10, 103);

		sprUI.setAction(0);
		sprUI.drawFrame(graphics, 96, 103);
	}

	/**
	 * Builds a new run. It loads the player's fighter from role.bin and, for actors other than 1,
	 * 2 and 5, its second sprite from obj.bin. It then clears the turn score, shuffles the eight
	 * backdrops and four opponents, and enters phase 0.
	 */
	private final void setupBattle() {
		if (sprOwner == null) {
			sprOwner = new AnimatedSprite();
			sprOwner.loadFrames("/role.bin", nSelectIndex);
		}

		if (nSelectIndex == ACTOR_HANZO || nSelectIndex == ACTOR_JIYONGMAN || nSelectIndex == ACTOR_KENIOCHI) {

		} else {
			if (sprianuk == null) {
				sprianuk = new AnimatedSprite();
				sprianuk.command = sprOwner.variant;
				sprianuk.loadFrames("/obj.bin", nSelectIndex);
			}

			// Parked at (-100, -100), off screen, until a move activates it.
			sprianuk.posY = -100;
			sprianuk.posX = -100;
		}

		sprOwner.turnScore = 0;
		sprOwner.timeBonus = 0; 

		sprOwner.healthBonus = 0;

		if (nBackdropOrder != null)
			nBackdropOrder = null;

		// There are eight turns, matching updateTallyPhase, which ends the run after nTakeTurns
		// 7.
		nBackdropOrder = new short[8]; 

		nBackdropOrder[0] = 0;
		nBackdropOrder[1] = 1;
		nBackdropOrder[2] = 2;
		nBackdropOrder[3] = 0;
		nBackdropOrder[4] = 1;
		nBackdropOrder[5] = 2;
		nBackdropOrder[6] = 0;
		nBackdropOrder[7] = 1;

		// Fisher-Yates shuffle: i runs from 8 down to 1, picks an index in 0..i-1 and swaps it
		// with i-1, so the contents stay three 0s, three 1s and two 2s.
		for (int i = 8; i > 0; i--) {
			// nextInt() % i lies in -(i-1)..i-1, so abs gives 0..i-1.
			int index = abs(random.nextInt() % i);
			short swap = nBackdropOrder[i - 1];
			nBackdropOrder[i - 1] = nBackdropOrder[index];
			nBackdropOrder[index] = swap;
		}

		if (nOpponentOrder != null)
			nOpponentOrder = null;

		nOpponentOrder = new short[4]; 

		nOpponentOrder[0] = 3;
		nOpponentOrder[1] = 4;
		nOpponentOrder[2] = 0;
		nOpponentOrder[3] = 2;

		// Only the first three entries are shuffled. nOpponentOrder[3] stays 2, so variant 2 is always the
		// fourth and eighth opponent (nTakeTurns % 4).
		for (int i = 3; i > 1; i--) {
			int index = abs(random.nextInt() % i);
			short swap = nOpponentOrder[i - 1];
			nOpponentOrder[i - 1] = nOpponentOrder[index];
			nOpponentOrder[index] = swap;
		}

		nTakeTurns = 0;
		nFinalScore = 0;

		if (sprHud == null) {
			sprHud = new AnimatedSprite();
			sprHud.loadFrames("/ui.bin", 7);
		}

		if (sprHitSpark == null) {
			sprHitSpark = new AnimatedSprite();
			sprHitSpark.loadFrames("/ui.bin", 8);
			sprHitSpark.setFrame(1);
			sprHitSpark.facing = 1;
		}

		setBattlePhase(PHASE_SETUP); 

	}

	/**
	 * Drops every battle sprite reference and the three overlay sprites, then calls System.gc.
	 */
	private final void releaseBattleSprites() {
		if (sprianuk != null) {
			sprianuk = null;
		}

		if (sprOwner != null) {
			sprOwner = null;
		}

		if (sprnd != null) {
			sprnd = null;
		}

		if (sprHud != null) {
			sprHud = null;
		}

		if (sprCpu != null) {
			sprCpu = null;
		}

		if (sprCpu_ianuk != null) {
			sprCpu_ianuk = null;
		}
		
		if (sprHitSpark != null) {
			sprHitSpark = null;
		}

		if (sprMenu != null) {
			sprMenu = null;
		}

		if (sprHint != null) {
			sprHint = null;
		}

		if (sprTally != null) {
			sprTally = null;
		}

		System.gc();
	}

	/**
	 * Runs the exit handler of the current phase, passing it the phase about to start, then the
	 * enter handler of the new phase. The exit handlers are resetRoundStats for 0, loadOpponent
	 * for 1, exitTallyPhase for 5 and releaseStageSprites for 6; phases 2 to 4 have empty ones.
	 */
	private final void setBattlePhase(int phase) {
		switch (this.battlePhase) { 
			case 0:
				resetRoundStats(phase);
				break;
			case 1:
				loadOpponent(phase);
				break;
			case 2:
				exitReadyPhase(phase);
				break;
			case 3:
				exitFightPhase(phase);
				break;
			case 4:
				exitRoundEnd(phase);
				break;
			case 5:
				exitTallyPhase(phase);
				break;
			case 6:
				releaseStageSprites(phase);
				break;
		}

		System.gc();

		// The phase is switched before its enter handler runs, so an enter handler already sees
		// the new battlePhase.
		this.battlePhase = phase; 

		switch (phase) {
			case 0: 
				enterSetupPhase();
				break;
			case 1: 
				enterCountdown();
				break;
			case 2: 
				startRoundPositions();
				break;
			case 3: 
				resetInput();
				break;
			case 4: 
				resolveRound();
				break;
			case 5: 
				enterTallyPhase();
				break;
			case 6: 
				enterResultPhase();
				break;
		}
	}

	private final void exitReadyPhase(int previousPhase) {

	}

	private final void exitFightPhase(int nextPhase) {
	}

	private final void exitRoundEnd(int nextPhase) {
	}

	private final void exitTallyPhase(int nextPhase) {
		if (sprnd != null) {
			sprnd = null;
		}
		if (sprHud != null) {
			sprHud = null;
		}
		if (sprCpu != null) {
			sprCpu = null;
		}
		if (sprCpu_ianuk != null) {
			sprCpu_ianuk = null;
		}
		// This is the exit from phase 5. It frees the opponent's resources, which loadOpponent
		// reloads for the next turn, and banks the turn's score.
		nFinalScore += sprOwner.turnScore; 

	}

	private final void releaseStageSprites(int nextPhase) {
		if (sprStage != null) {
			sprStage = null;
		}

		if (sprUI1 != null) {
			sprUI1 = null;
		}
	}

	/**
	 * Picks this turn's opponent: turn 5, for example, uses nOpponentOrder[1].
	 */
	private final void enterSetupPhase() { 
		cWinTimer = 20;

		nOpponent = nOpponentOrder[nTakeTurns % 4];
	}

	/**
	 * Runs when phase 0 is left, clearing the lead and the turn's bonuses before the countdown.
	 */
	private final void resetRoundStats(int previousPhase) {
		nWinLead = 0;

		sprOwner.turnScore = 0;
		sprOwner.timeBonus = 0; 

		sprOwner.healthBonus = 0;
	}

	/**
	 * Reloads the stage and card sprites that were freed when character select was left, and
	 * clears the bars.
	 */
	private final void enterCountdown() { 
		if (sprStage == null) {
			sprStage = new AnimatedSprite();
			sprStage.loadFrames("/ui.bin", 5);
		}

		sprStage.posX = this.displayWidth >> 1;
		sprStage.posY = this.displayHeight >> 1;
		sprStage.facing = 1;

		if (sprUI1 == null) {
			sprUI1 = new AnimatedSprite();
			sprUI1.loadFrames("/ui.bin", 6);
		}
		sprUI1.facing = 1;

		b_draw_h = 0;
	}

	/**
	 * Runs when the countdown ends. It frees the card sprites and builds the opponent, the turn's
	 * ui.bin entry 2 + nBackdropOrder (so 2 to 4), the HUD and, for opponents 0, 3 and 4, the
	 * opponent's second sprite. The player's round wins and gauge restart at 0 for each opponent.
	 */
	private final void loadOpponent(int previousPhase) {
		sprOwner.roundsWon = 0;
		sprOwner.hitCount = 0;

		if (sprUI1 != null) {
			sprUI1 = null;
		}

		if (sprStage != null) {
			sprStage = null;
		}

		if (sprCpu != null) {
			sprCpu = null;
		}

		System.gc();

		if (sprCpu == null) {
			sprCpu = new AnimatedSprite();
		}

		System.gc();

		// Mirror match: the CPU takes the player's frame and bound data instead of loading a
		// second copy, and the draw code then paints it with sprOwner's images.
		if (nOpponent == sprOwner.variant) {
			sprCpu.variant = nOpponent;
			sprCpu.bounds = sprOwner.bounds;
			sprCpu.frames = sprOwner.frames;
		} else {
			sprCpu.loadFrames("/role.bin", nOpponent);
		}

		System.gc();

		if (sprnd == null) {
			sprnd = new AnimatedSprite();
			// A new instance is created only when sprnd is null; exitTallyPhase clears it after
			// each turn.
			sprnd.loadFrames("/ui.bin", 2 + nBackdropOrder[nTakeTurns]);
		}
		System.gc();

		if (sprHud == null) {
			sprHud = new AnimatedSprite();
			sprHud.loadFrames("/ui.bin", 7);
		}
		System.gc();

		if (nOpponent == ACTOR_HANZO || nOpponent == ACTOR_JIYONGMAN || nOpponent == ACTOR_KENIOCHI) {

		} else {
			if (sprCpu_ianuk == null) {
				sprCpu_ianuk = new AnimatedSprite();
				sprCpu_ianuk.loadFrames("obj.bin", nOpponent); 
			}

			sprCpu_ianuk.command = sprCpu.variant;
			sprCpu_ianuk.posY = -100;
			sprCpu_ianuk.posX = -100;

		}
	}

	/**
	 * Places the fighters 88 px apart, facing each other on baseline 110, restores both to 100
	 * health, and starts a 99-count clock and a 20-tick ready delay.
	 */
	private final void startRoundPositions() {
		b_draw_h = 0;
		nTimeLeft = 99;
		nTimeTick = 0;
		cWinTimer = 20;

		nRoundResult = 0;
		sprOwner.facing = 1;
		sprOwner.posX = 20;
		sprOwner.posY = 0;
		sprOwner.baseY = 110;
		sprOwner.health = 100;

		sprCpu.facing = -1;
		sprCpu.posX = 108;
		sprCpu.posY = 0;
		sprCpu.baseY = 110;
		sprCpu.health = 100;

		sprOwner.changeAction(0, false);
		sprCpu.changeAction(0, false);

		sprHitSpark.setFrame(0);

		if (sprianuk != null) {
			sprianuk.setAction(0);
		}

		if (sprCpu_ianuk != null) {
			sprCpu_ianuk.setAction(0);
		}
	}

	/**
	 * Clears any press left over from the ready phase before fighting starts.
	 */
	private final void resetInput() {
		pushKey = 0;
		iPressControlKey = 0;
	}

	/**
	 * Compares health to decide the round; a tie, including both at 0, is a draw that gives no one
	 * a round win.
	 */
	private final void resolveRound() {
		b_draw_h = 0;

		cWinTimer = 20;

		// The winner's roundsWon is raised here, and drawHealthBars shows up to two win marks per side.
		if (sprCpu.health > sprOwner.health) {
			sprCpu.roundsWon++;

			nRoundResult = 2;

			sprCpu.changeAction(17, true);

			if (sprOwner.health > 0) {
				sprOwner.changeAction(18, true);
			} else {
				sprOwner.changeAction(16, true);
			}
		} else if (sprCpu.health < sprOwner.health) {
			// A win at full health adds the time bonus and health bonus twice. For example, health
			// 100 with 30 time left gives timeBonus +60 and healthBonus +200.
			if (sprOwner.health == 100) {
				sprOwner.timeBonus += nTimeLeft;

				sprOwner.healthBonus += sprOwner.health;
			}

			sprOwner.timeBonus += nTimeLeft;

			sprOwner.healthBonus += sprOwner.health;
			sprOwner.roundsWon++;

			nRoundResult = 1;
			sprOwner.changeAction(17, true);

			if (sprCpu.health > 0) {
				sprCpu.changeAction(18, true);
			} else {
				sprCpu.changeAction(16, true);
			}
		} else {
			nRoundResult = 3;
			if (sprCpu.health > 0) {
				sprCpu.changeAction(18, true);
			} else {
				sprCpu.changeAction(16, true);
			}
			if (sprOwner.health > 0) {
				sprOwner.changeAction(18, true);
			} else {
				sprOwner.changeAction(16, true);
			}

		}

	}

	/**
	 * Holds the tally for 30 ticks before the next turn.
	 */
	private final void enterTallyPhase() {
		cWinTimer = 30;
	}

	/**
	 * Reloads ui.bin entries 5 and 6 for the final screen and starts a 30-tick hold.
	 */
	private final void enterResultPhase() {
		cWinTimer = 30;

		if (sprStage != null) {
			sprStage = null;
		}

		if (sprUI1 != null) {
			sprUI1 = null;
		}
		System.gc();

		if (sprStage == null) {
			sprStage = new AnimatedSprite();
			sprStage.loadFrames("/ui.bin", 5);
		}

		sprStage.posX = this.displayWidth >> 1;
		sprStage.posY = this.displayHeight >> 1;
		sprStage.facing = 1;

		if (sprUI1 == null) {
			sprUI1 = new AnimatedSprite();
			sprUI1.loadFrames("/ui.bin", 6);
		}
		sprUI1.facing = 1;
	}

	/**
	 * Phase tick dispatcher; phase 0's tick only moves on to the countdown.
	 */
	private final void updateBattlePhase() { 
		switch (this.battlePhase) { 
			case 0: 
				startRoundSetup();
				break;
			case 1: 
				updateCountdown();
				break;
			case 2: 
				updateReadyPhase();
				break;
			case 3: 
				updateBattleRound();
				break;
			case 4: 
				updateRoundEnd();
				break;
			case 5: 
				updateTallyPhase();
				break;
			case 6: 
				updateResultPhase();
				break;
		}
	}

	/**
	 * Loops the player's animation, returning it to action 0 each time it completes. After 30
	 * ticks it stores the run total and leaves for the download screen.
	 */
	private final void updateResultPhase() {
		refresh();

		if (!sprOwner.hasLooped()) {
		} else {
			sprOwner.changeAction(0, true);
		}
		sprOwner.advanceFrame();
		if (cWinTimer > 0) {
			cWinTimer--;
		} else {
			pushKey = 0;
			iPressControlKey = 0;

			saveHighScore(nSelectIndex, nFinalScore);

			changeState(STATE_SAMURAI_DOWNLOAD);
			return;
		}
	}


	private final void startRoundSetup() {

		setBattlePhase(PHASE_COUNTDOWN);
	}

	/**
	 * Runs the whole countdown in one tick. The opponent card slides left in 5-px steps over eight
	 * repaints and ends at x 88, the thread sleeps a second, and the bars close to 70 before phase
	 * 2.
	 */
	private final void updateCountdown() {
		nCardPosY = 45;
		nCardPosX = 128;
		while (nCardPosX > 91) {
			refresh();
			nCardPosX -= 5;
		}
		try {
			Thread.sleep(1000);
		} catch (Exception e) {
		}
		b_draw_h = 0;

		while (b_draw_h < 70) {
			refresh();
			b_draw_h += 5;
		}

		setBattlePhase(PHASE_READY);
	}

	/**
	 * Idles both fighters for 20 ticks, about two seconds, then starts the fight.
	 */
	private final void updateReadyPhase() { 
		System.gc();
		sprOwner.advanceFrame();
		sprCpu.advanceFrame();
		if (sprOwner.hasLooped()) {
			sprOwner.changeAction(0, true);
		}
		if (sprCpu.hasLooped()) {
			sprCpu.changeAction(0, true);
		}

		if (cWinTimer <= 0) {
			setBattlePhase(PHASE_FIGHT);
		} else {
			cWinTimer--;
		}

		// Actor 3's idle second sprite follows 10 px behind its owner and 40 px above baseY; an
		// owner at x 20 facing right with baseY 110 puts it at (10, 70).
		if (sprianuk != null && sprOwner.variant == ACTOR_GENJIROU && sprianuk.active == 0) {
			sprianuk.posX = sprOwner.posX - sprOwner.facing * 10;
			sprianuk.posY = sprOwner.baseY - 40;
			sprianuk.facing = sprOwner.facing; 

			sprianuk.advanceFrame();
		}

		if (sprCpu_ianuk != null && sprCpu.variant == ACTOR_GENJIROU && sprCpu_ianuk.active == 0) {
			sprCpu_ianuk.posX = sprCpu.posX - sprCpu.facing * 10;
			sprCpu_ianuk.posY = sprCpu.baseY - 40;
			sprCpu_ianuk.facing = sprCpu.facing; 

			sprCpu_ianuk.advanceFrame();
		}
		refresh();
	}

	/**
	 * One fight tick. It checks for round end, runs the clock, turns grounded fighters to face
	 * each other and counts down the full-gauge bonus. It then moves both sides, resolves
	 * projectile clashes, separates the bodies and repaints.
	 */
	private final void updateBattleRound() { 
		// 0 键（左右同时）或返回键调出暂停菜单
		if ((pushKey & KEY_BACK) == 0 && pushKey != (KEY_LEFT | KEY_RIGHT)) {
			System.gc();

			sprOwner.getAction();
			sprCpu.getAction();
			// A round may end only once both fighters are on the ground and neither is in
			// stateGroup 2 or 4, so a falling or mid-move fighter finishes first.
			boolean bothSettled = sprOwner.stateGroup != 4 && sprCpu.stateGroup != 4 && sprOwner.stateGroup != 2 && sprCpu.stateGroup != 2; 

			if (nTimeLeft <= 0 || sprOwner.health <= 0 || sprCpu.health <= 0) {
				if (sprOwner.posY == 0 && sprCpu.posY == 0 && bothSettled) {
					if (nTimeLeft <= 0) {
						nTimeLeft = 0;
					}

					setBattlePhase(PHASE_ROUND_END); 
					
				}
			}

			// nTimeLeft drops once every 5 ticks, which is about every 0.5 s at 100 ms per tick. It
			// freezes once either fighter is down.
			if (nTimeTick < 4)
				nTimeTick++;
			else {
				if (nTimeLeft > 0 && sprCpu.health > 0 && sprOwner.health > 0) {
					nTimeLeft--;
				}
				nTimeTick = 0;
			}

			// Facing is updated only on the ground in stateGroup 0, so a move or jump keeps its
			// direction.
			if (sprOwner.posY <= 0 && sprOwner.stateGroup == 0) {
				sprOwner.facing = (sprOwner.posX > sprCpu.posX) ? -1 : 1;
			}

			if (sprCpu.posY <= 0 && sprCpu.stateGroup == 0) {
				sprCpu.facing = (sprOwner.posX < sprCpu.posX) ? -1 : 1;
			}

			// Once resolveHits arms bonus at 80 for a full gauge, bonus drops by one per tick
			// while hitCount stays at 40 or more, and at 1 hitCount is cleared. A full gauge
			// therefore lasts about 79 ticks, roughly eight seconds.
			if (sprOwner.bonus > 0) {
				if (sprOwner.hitCount >= 40)
					sprOwner.bonus--;
			}


			if (sprOwner.bonus == 1 && sprOwner.hitCount >= 40) {
				sprOwner.hitCount = 0;
			}

			if (sprCpu.bonus > 0) {
				if (sprCpu.hitCount >= 40)
					sprCpu.bonus--;
			}

			if (sprCpu.bonus == 1 && sprCpu.hitCount >= 40) {
				sprCpu.hitCount = 0; 

			}

			// The player is updated before the CPU, and each side's update also resolves its
			// attacks, so the player's hits land first in a tick.
			updatePlayerInput();
			updateEnemyAI();

			// Back at action 0, any height left over is cleared.
			if (sprOwner.getAction() == 0) {
				sprOwner.posY = 0;
			}
			if (sprCpu.getAction() == 0) {
				sprCpu.posY = 0;
			}

			if (sprHitSpark.getFrame() != 0) {
				sprHitSpark.advanceFrame();
			}


			// When both second sprites are live and neither is in action 3, overlapping hit boxes
			// zero both hitDelay values. Boxes are {left, top, right, bottom}, as the overlap test
			// reads them.
			if (sprCpu_ianuk != null && sprianuk != null) {
				if (sprCpu_ianuk.getAction() != 3 && sprianuk.getAction() != 3 && sprianuk.active == 1 && sprCpu_ianuk.active == 1) {
					boolean collided = true; 


					int[] obj1 = sprianuk.getHitBox();
					int[] obj2 = sprCpu_ianuk.getHitBox();
					collided = (obj1[0] < obj2[2] && obj1[1] < obj2[3] && obj1[2] > obj2[0] && obj1[3] > obj2[1]); 

					if (collided) {
						sprianuk.hitDelay = 0;
						sprCpu_ianuk.hitDelay = 0;
					}
				}

			}

			int[] primaryObject = sprOwner.getBodyBox();
			int[] secondaryObject = sprCpu.getBodyBox();

			// If the player's body box covers either edge of the CPU's box, the CPU is pushed 3 px
			// back against its facing; facing -1 moves it right by 3.
			if (primaryObject[2] >= secondaryObject[0] && primaryObject[0] <= secondaryObject[0] || primaryObject[0] <= secondaryObject[2] && primaryObject[2] >= secondaryObject[2]) {
				sprCpu.posX -= sprCpu.facing * 3;
			}

			refresh();
		} else {
			pushKey = 0;
			refresh();

			runMenuSelect();
		}
	}

	/**
	 * Parks both second sprites off screen, lets the end animations play for 20 ticks, then
	 * decides whether the bout is over.
	 */
	private final void updateRoundEnd() { 
		if (sprianuk != null) {
			sprianuk.hitDelay = 0;
			sprianuk.hitsLeft = 0;

			sprianuk.posY = -100;
			sprianuk.posX = -100;

		}

		if (sprCpu_ianuk != null) {
			sprCpu_ianuk.hitDelay = 0;
			sprCpu_ianuk.hitsLeft = 0;

			sprCpu_ianuk.posY = -100;
			sprCpu_ianuk.posX = -100;

		}

		sprOwner.advanceFrame();
		sprCpu.advanceFrame();

		if (cWinTimer > 0) {
			cWinTimer--;
			refresh();
			return;
		} else {
			if (sprianuk != null) {
				sprianuk.setFrame(0);
			}

			if (sprCpu_ianuk != null) {
				sprCpu_ianuk.setFrame(0);
			}

			// For example, rounds won 1 and 0 give a difference of 1 and a total of 1, which takes this
			// branch. Rounds won 2 and 0 go on to phase 5.
			nWinLead = abs(sprOwner.roundsWon - sprCpu.roundsWon);
			if (nWinLead < 2 && sprOwner.roundsWon + sprCpu.roundsWon < 3) {

				while (b_draw_h < 70) {
					refresh();
					b_draw_h += 5;
				}

				changeState(STATE_SAMURAI_DOWNLOAD);

				return;
			}

			setBattlePhase(PHASE_TALLY);

		}
	}

	/**
	 * After a bout the player has won, it waits out cWinTimer and moves to the next of eight
	 * turns. With fewer than two wins it saves the run total and leaves for the download screen at
	 * once.
	 */
	private final void updateTallyPhase() {
		if (cWinTimer > 0 && sprOwner.roundsWon >= 2) {
			cWinTimer--;
			refresh();
			return;
		}
		if (sprOwner.roundsWon < 2) {
			pushKey = 0;
			iPressControlKey = 0;

			saveHighScore(nSelectIndex, nFinalScore);

			changeState(STATE_SAMURAI_DOWNLOAD);

			return;
		}

		// Turns 0..7 give eight opponents; after the eighth win the result phase runs.
		nTakeTurns++;
		if (nTakeTurns > 7) {
			setBattlePhase(PHASE_RESULT);
		} else {
			setBattlePhase(PHASE_SETUP);
		}
	}

	/**
	 * Clears to black and draws the current phase, drawing nothing more for phase 0; nOverlay then
	 * adds the pause box, help or banner bars.
	 */
	private final void drawBattlePhase() {
		graphics.setColor(0x000000);
		graphics.setClip(0, 0, this.displayWidth, this.displayHeight);
		graphics.fillRect(0, 0, this.displayWidth, this.displayHeight);

		switch (this.battlePhase) {
			case PHASE_COUNTDOWN:
				drawOpponentCard();
				break;

			case PHASE_READY:
				drawReadyPhase();
				break;

			case PHASE_FIGHT:
				drawBattleFrame();
				break;

			case PHASE_ROUND_END:
				drawRoundEnd();
				break;

			case PHASE_TALLY:
				drawTallyPhase();
				break;

			case PHASE_RESULT:
				drawResultPhase();
				break;
		}

		switch (nOverlay) {
			case 1:
				drawSelectBox();
				break;

			case 2:
				drawHelpScreen();
				break;

			case 3:
				drawBannerBars();
				break;
		}
	}
 
	/**
	 * Countdown screen: the chosen portrait at its select-screen position, the opponent card when
	 * nOpponent is 0..5, then the closing bars.
	 */
	private final void drawOpponentCard() { 
		drawSkyBands();

		sprUI1.setAction(nSelectIndex);
		sprUI1.drawBounds(graphics, nSelectPosX, nSelectPosY);
		sprUI1.drawFrame(graphics, nSelectPosX, nSelectPosY);

		
		graphics.setColor(0x000000);
		graphics.setClip(0, 0, this.displayWidth, this.displayHeight);
		
		if (nOpponent >= 0 && nOpponent < 6) {
			sprUI1.setAction(nOpponent);
			sprUI1.drawBounds(graphics, nCardPosX, nCardPosY);
			sprUI1.drawFrame(graphics, nCardPosX, nCardPosY);
		}

		graphics.setClip(0, 0, this.displayWidth, this.displayHeight);
		graphics.fillRect(0, 0, this.displayWidth, b_draw_h);
		graphics.fillRect(0, this.displayHeight - b_draw_h, this.displayWidth, b_draw_h);
	}

	/**
	 * Fills the 80-px strip below the HUD in a colour chosen by sprnd.variant; for 3 and 4 a
	 * colour is set, and otherwise the black from drawBattlePhase stays. It then draws the stage
	 * entry, both fighters, the HUD, the second sprites, and the 31x15 label box with sprHint
	 * action 0.
	 */
	private final void drawReadyPhase() {
		if (sprnd.variant == 3) {
			graphics.setColor(8496895);
		}

		if (sprnd.variant == 4) {
			graphics.setColor(6129574);
		}

		graphics.fillRect(0, 11, 128, 80);
		sprnd.drawFrame(graphics, this.displayWidth >> 1, 101);
		sprOwner.draw(graphics);

		// In a mirror match the CPU shares the player's frames, so it is drawn with sprOwner's
		// images.
		if (sprCpu.variant != sprOwner.variant) {
			sprCpu.draw(graphics);
		} else {
			sprCpu.drawWithImages(graphics, sprOwner.image, sprOwner.flippedImage);
		}

		drawHealthBars();

		if (sprianuk != null)
			sprianuk.draw(graphics);

		if (sprCpu_ianuk != null)
			sprCpu_ianuk.draw(graphics);

		graphics.setClip(0, 0, this.displayWidth, this.displayHeight);
		if (sprnd.variant == 2) {
			graphics.setColor(7746816);
		}

		if (sprnd.variant == 3) {
			graphics.setColor(32345);
		}

		if (sprnd.variant == 4) {
			graphics.setColor(589950);
		}

		graphics.fillRect(50, 47, 31, 15);

		if (sprnd.variant == 2) {
			graphics.setColor(16767857);
		}

		if (sprnd.variant == 3) {
			graphics.setColor(9240574);
		}

		if (sprnd.variant == 4) {
			graphics.setColor(12030458);
		}

		graphics.drawRect(50, 47, 31, 15);
		sprHint.setAction(0);
		sprHint.drawFrame(graphics, 54, 49);
	}

	/**
	 * Same scene as the ready phase, without the label. When bFatalFlash is set, the fighters are
	 * drawn, covered by a full red fill, and then drawn again by the normal path, and the flag
	 * clears.
	 */
	private final void drawBattleFrame() {
		if (sprnd.variant == 3) {
			graphics.setColor(8496895);
		}

		if (sprnd.variant == 4) {
			graphics.setColor(6129574);
		}

		graphics.fillRect(0, 11, 128, 80);
		sprnd.drawFrame(graphics, this.displayWidth >> 1, 101);

		// 致命一击时闪一帧红屏
		if (bFatalFlash) {
			sprOwner.draw(graphics);

			if (sprOwner.variant != sprCpu.variant) {
				sprCpu.draw(graphics);
			} else {
				sprCpu.drawWithImages(graphics, sprOwner.image, sprOwner.flippedImage);
			}

			graphics.setColor(255, 0, 0);
			graphics.fillRect(0, 0, this.displayWidth, this.displayHeight);
			bFatalFlash = false;
		}

		sprOwner.draw(graphics);

		if (sprOwner.variant != sprCpu.variant) {
			sprCpu.draw(graphics);
		} else {
			sprCpu.drawWithImages(graphics, sprOwner.image, sprOwner.flippedImage);
		}

		drawHealthBars();

		if (sprianuk != null)
			sprianuk.draw(graphics);

		if (sprCpu_ianuk != null)
			sprCpu_ianuk.draw(graphics);

		if (sprHitSpark.getFrame() != 0)
			sprHitSpark.draw(graphics);
	}

	private final void drawRoundEnd() {

		if (sprnd.variant == 3) {
			graphics.setColor(8496895);
		}

		if (sprnd.variant == 4) {
			graphics.setColor(6129574);
		}


		graphics.fillRect(0, 11, 128, 80);
		sprnd.drawFrame(graphics, this.displayWidth >> 1, 101);
		sprOwner.draw(graphics);

		if (sprOwner.variant != sprCpu.variant) {
			sprCpu.draw(graphics);
		} else {
			sprCpu.drawWithImages(graphics, sprOwner.image, sprOwner.flippedImage);
		}

		drawHealthBars();

		graphics.setClip(0, 0, this.displayWidth, this.displayHeight);

		if (sprnd.variant == 2) {
			graphics.setColor(7746816);
		}


		if (sprnd.variant == 3) {
			graphics.setColor(32345);
		}


		if (sprnd.variant == 4) {
			graphics.setColor(589950);
		}


		graphics.fillRect(50, 47, 31, 15);


		if (sprnd.variant == 2) {
			graphics.setColor(16767857);
		}


		if (sprnd.variant == 3) {
			graphics.setColor(9240574);
		}


		if (sprnd.variant == 4) {
			graphics.setColor(12030458);
		}


		graphics.drawRect(50, 47, 31, 15);


		// Picks the label by result: action 4 for a win at full health, 1 for other wins, 3 for a
		// loss, 2 for a draw.
		if (nRoundResult == 1) {
			if (sprOwner.health == 100) {
				sprHint.setAction(4);
			} else {
				sprHint.setAction(1);
			}
		} else if (nRoundResult == 2) {
			sprHint.setAction(3);
		} else if (nRoundResult == 3) {
			sprHint.setAction(2);
		}
		sprHint.drawFrame(graphics, 54, 49);

		// During the last ten ticks of the hold, edge bars of height b_draw_h are drawn.
		if (cWinTimer <= 10 && cWinTimer > 0) {
			graphics.setColor(0x000000);
			graphics.setClip(0, 0, this.displayWidth, this.displayHeight);
			graphics.fillRect(0, 0, this.displayWidth, b_draw_h);
			graphics.fillRect(0, this.displayHeight - b_draw_h, this.displayWidth, b_draw_h);
		}

	}

	/**
	 * Draws the scene 14 px lower than in the fight, then, unless the CPU won the round, the panel
	 * with time bonus, health bonus and their sum.
	 */
	private final void drawTallyPhase() {

		if (sprnd.variant == 3) {
			graphics.setColor(8496895);
		}


		if (sprnd.variant == 4) {
			graphics.setColor(6129574);
		}


		graphics.fillRect(0, 25, 128, 80);
		sprnd.drawFrame(graphics, this.displayWidth >> 1, 115);
		sprOwner.draw(graphics);

		if (sprOwner.variant != sprCpu.variant) {
			sprCpu.draw(graphics);
		} else {
			sprCpu.drawWithImages(graphics, sprOwner.image, sprOwner.flippedImage);
		}

		drawHealthBars();

		// After a CPU win no panel is shown, and the turn score, bonuses, clock and player health
		// are zeroed, so nothing is banked when phase 5 ends.
		if (nRoundResult == 2) {
			nTimeLeft = 0;
			sprOwner.health = 0;
			sprOwner.turnScore = 0;
			sprOwner.timeBonus = 0; 

			sprOwner.healthBonus = 0;
		} else {
			graphics.setColor(10469674);
			graphics.fillRect(20, 30, 90, 70);
			graphics.setColor(0, 0, 0);
			graphics.drawRect(25, 35, 80, 60);
			sprTally.setAction(0);
			sprTally.drawFrame(graphics, 52, 37);
			sprTally.setAction(2);
			sprTally.drawFrame(graphics, 27, 50);
			graphics.setColor(255, 255, 255);

			graphics.drawString("" + sprOwner.timeBonus, 82, 50, 0);
			sprTally.setAction(1);
			sprTally.drawFrame(graphics, 27, 65);
			graphics.drawString("" + sprOwner.healthBonus, 82, 65, 0);
			sprTally.setAction(3);
			sprTally.drawFrame(graphics, 27, 80);
			// The turn total is stored during painting. exitTallyPhase adds turnScore when phase
			// 5 ends, so phase 5 has to be painted at least once for the total to count.
			sprOwner.turnScore = sprOwner.timeBonus + sprOwner.healthBonus;
			graphics.drawString("" + sprOwner.turnScore, 82, 80, 0);
		}
	}

	/**
	 * Final screen: sky bands, the stage frame, the player's portrait at (16, 14) and the fighter
	 * centred 20 px below mid-height.
	 */
	private final void drawResultPhase() { 
		drawSkyBands();
		sprStage.setAction(6);
		sprStage.drawFrame(graphics, this.displayWidth >> 1, this.displayHeight >> 1);

		sprUI1.setAction(sprOwner.variant);

		sprUI1.drawBounds(graphics, this.displayWidth >> 3, this.displayHeight >> 3);
		sprUI1.drawFrame(graphics, this.displayWidth >> 3, this.displayHeight >> 3);
		sprOwner.drawFrame(graphics, this.displayWidth >> 1, (this.displayHeight >> 1) + 20);
	}

	/**
	 * Draws the win marks, both gauges, the five-digit run total, the clock and both health bars
	 * over the fight scene.
	 */
	private final void drawHealthBars() {
		sprHud.setAction(4);
		sprHud.drawFrame(graphics, 58, 2);
		sprHud.setAction(5);

		if (sprOwner.roundsWon > 1) {
			sprHud.drawFrame(graphics, 37, 15);
		}
		if (sprOwner.roundsWon > 0) {
			sprHud.drawFrame(graphics, 45, 15);
		}

		if (sprCpu.roundsWon > 0) {
			sprHud.drawFrame(graphics, 77, 15);
		}

		if (sprCpu.roundsWon > 1) {
			sprHud.drawFrame(graphics, 85, 15);
		}

		graphics.setClip(0, 0, this.displayWidth, this.displayHeight);
		drawComboBar(7, 105, sprOwner.hitCount, 1); 

		drawComboBar(78, 105, sprCpu.hitCount, -1);
		// Score is left-aligned at x 5 in small zero-padded digits; the clock is centred on x 64
		// in large digits.
		drawNumber(nFinalScore, 5, 15, 0, 1);
		drawNumber(nTimeLeft, this.displayWidth >> 1, 15, 2, 0);

		graphics.setClip(0, 0, this.displayWidth, this.displayHeight);
		graphics.setColor(0xffffff);
		graphics.drawRect(4, 6, 50, 5);
		graphics.setColor(1276418);
		// The player bar is anchored at its right end, x 53, and grows left: health 50 gives width
		// 24 starting at x 29. The first, one-pixel-larger fill sits under the second as an edge.
		graphics.fillRect(53 - 48 * sprOwner.health / 100, 7, 1 + 48 * sprOwner.health / 100, 4);
		// Above 40 health the bar uses one fixed colour; at 40 or below it alternates red and
		// white on each paint.
		if (sprOwner.health > 40) {
			graphics.setColor(6029058);
		} else {
			if (bOwnerBarBlink) {
				graphics.setColor(255, 0, 0);
			} else {
				graphics.setColor(255, 255, 255);
			}

			bOwnerBarBlink = !bOwnerBarBlink;
		}
		graphics.fillRect(53 - 48 * sprOwner.health / 100, 7, 48 * sprOwner.health / 100, 3);

		graphics.setColor(0xffffff);
		graphics.drawRect(75, 6, 50, 5);

		graphics.setColor(1276418);
		// The CPU bar is anchored on the left, near x 76, and grows right on the same 48-px scale.
		graphics.fillRect(76, 7, 48 * sprCpu.health / 100 + 1, 4);
		if (sprCpu.health > 40) {
			graphics.setColor(6029058);
		} else {
			if (bCpuBarBlink) {
				graphics.setColor(255, 0, 0);
			} else {
				graphics.setColor(255, 255, 255);
			}

			bCpuBarBlink = !bCpuBarBlink;
		}
		graphics.fillRect(77, 7, 48 * sprCpu.health / 100, 3);

		graphics.setColor(0x000000);
		graphics.setClip(0, 0, this.displayWidth, this.displayHeight);
		graphics.fillRect(0, 0, this.displayWidth, bg_paint_count);
		graphics.fillRect(0, this.displayHeight - bg_paint_count, this.displayWidth, bg_paint_count);

		graphics.setClip(0, 0, this.displayWidth, this.displayHeight);
	}

	/**
	 * Grows the edge bars from 0 to 69 px and back in 4-px steps, one repaint each, while nOverlay
	 * is 3.
	 */
	private void playBanner() { 
		nOverlay = 3;
		m_iTimer = 0;
		while (m_iTimer < 69) {
			refresh();
			m_iTimer += 4;
		}
		m_iTimer = 69;
		while (m_iTimer > 0) {
			refresh();
			m_iTimer -= 4;
		}
		nOverlay = 0;
	}

	private void drawBannerBars() {
		graphics.setColor(0x000000);
		graphics.setClip(0, 0, this.displayWidth, this.displayHeight);
		graphics.fillRect(0, 0, this.displayWidth, m_iTimer);
		graphics.fillRect(0, this.displayHeight - m_iTimer, this.displayWidth, m_iTimer);
	}
 
	/**
	 * One bar per 2 gauge points, capped at 20; hitCount 15 gives 7 bars. Direction 1 fills from
	 * the right end toward the centre and -1 from the left end. nGaugeColor has 21 entries, so the
	 * index stays within 0..20.
	 */
	private final void drawComboBar(int x, int y, int hitCount, int direction) { 
		int numBars = hitCount / 2, opacity = numBars > 20 ? 20 : numBars;
		boolean fullGauge = opacity >= 20;

		if (fullGauge) {
			opacity = 21;
			bGaugeFlash = !bGaugeFlash; 

			// The shine position steps 20, 16, ..., 0, -4 and then wraps back to 20. It is shared
			// by both gauges, so with both full it moves twice per paint.
			nGaugeShinePos = (nGaugeShinePos < 0) ? 20 : nGaugeShinePos - 4; 
		}

		graphics.setClip(x, y, 44, 7);
		graphics.setColor(0x000000);
		graphics.fillRect(x, y, 43, 6);

		if (direction >= 1) 
		{
			// Cell i sits at x + 1 + 2i, so this side lights cells 21 - opacity..20; the other
			// side lights cells 0..opacity-1 with the colour list reversed.
			for (int i = 21 - opacity; i < 21; i++) {
				graphics.setColor(nGaugeColor[i]);
				graphics.drawLine(x + 1 + i * 2, y + 1, x + 1 + i * 2, y + 5);
			}

			if (fullGauge) {
				for (int i = 0; i < nGaugeShineColor.length; i++) {
					graphics.setColor(nGaugeShineColor[i]);
					graphics.drawLine(x + (nGaugeShinePos + i) * 2, y + 1, x + (nGaugeShinePos + i) * 2, y + 5);
				}
				graphics.setColor(16777215);
				graphics.drawRect(x, y, 43, 6);
			}
		} else {
			for (int i = 0; i < opacity; i++) {
				graphics.setColor(nGaugeColor[20 - i]);
				graphics.drawLine(x + 1 + i * 2, y + 1, x + 1 + i * 2, y + 5);
			}
			if (fullGauge) {
				for (int i = nGaugeShineColor.length - 1; i >= 0; i--) {
					graphics.setColor(nGaugeShineColor[i]);
					graphics.drawLine(x + (nGaugeShinePos + i) * 2, y + 1, x + (nGaugeShinePos + i) * 2, y + 5);
				}
				graphics.setColor(0xffffff);
				graphics.drawRect(x, y, 43, 6);
			}
		}
	}

	/**
	 * CPU tick. It advances the CPU's animation, handles a knock-out, chooses or overrides a plan,
	 * starts the plan's action once the current animation has finished, resolves its hits, updates
	 * its second sprite, and clamps x to 10..118.
	 */
	private final void updateEnemyAI() { 
		sprCpu.advanceFrame();
		int distance = 0;

		// A knocked-out CPU is grounded and held in action 16; if the player is down, the CPU only
		// returns to idle as its animations finish.
		if (sprCpu.health <= 0) {
			sprCpu.posY = 0;
			sprCpu.changeAction(16, false);
			return;
		} else if (sprOwner.health <= 0 && sprCpu.health > 0) {
			if (sprCpu.hasLooped()) {
				sprCpu.changeAction(0, false);
			}
			return;
		}

		// New plan from a draw of 0..9: plans 1, 2, 3, 4 and 7 at 10% each, 5 at 20% and 6 at 30%.
		if (zAiAttack == 0) {
			switch (abs(random.nextInt() % 10)) {
				case 0:
					zAiAttack = 1;
					break;
				case 1:
					zAiAttack = 2;
					break;
				case 2:
					zAiAttack = 3;
					break;
				case 3:
					zAiAttack = 4;
					break;
				case 4:
				case 5:
					zAiAttack = 5;
					break;
				case 6:
				case 7:
				case 8:
					zAiAttack = 6;
					break;
				case 9:
					zAiAttack = 7;
					break;
				default:
					zAiAttack = 5;
					break;
			}
		}

		// Horizontal gap between the fighters; it drives every distance test below.
		distance = abs(sprOwner.posX - sprCpu.posX); 

		int rt = abs(random.nextInt() % 10);

		if (sprOwner.getAction() == 12) { // 玩家处于跳跃状态时
			if (rt >= 0 && rt <= 4) {
				zAiAttack = 7;
			} else {
				zAiAttack = 5;
			}
		}

		// Against player actions 3, 4, 8 or 9, the plan becomes 6 for rt 0..4, 4 for rt 5..6 and 5
		// for rt 7..9.
		if (sprOwner.getAction() == 3 || sprOwner.getAction() == 4 || sprOwner.getAction() == 8 || sprOwner.getAction() == 9) {
			if (rt >= 0 && rt <= 4) {
				zAiAttack = 6;
			}

			if (rt >= 5 && rt <= 6) {
				zAiAttack = 4;
			}

			if (rt >= 7 && rt <= 9) {
				zAiAttack = 5;
			}
		}

		// Against player actions 20 or 21, rt 0..4 picks a special, with distance forced to 61
		// while the player's second sprite is live, which selects the long-range branch of plan 6;
		// other rt values pick plan 4.
		if ((sprOwner.getAction() == 20 || sprOwner.getAction() == 21)) {
			if (rt >= 0 && rt <= 4) {
				zAiAttack = 6;

				if (sprianuk != null)
					if (sprianuk.active == 1) {
						distance = 61;
					}
			} else {
				zAiAttack = 4;
			}
		}

		if (sprOwner.getAction() == 22) {
			zAiAttack = 7;
		}

		// A live player second sprite overrides every choice above: plan 6 for rt 0..7, otherwise
		// plan 7.
		if (sprianuk != null) {
			if (sprianuk.active == 1) {
				if (rt >= 0 && rt <= 7) {
					zAiAttack = 6;
				} else {
					zAiAttack = 7;
				}
			}
		}

		// Plans act only when the CPU's current animation has looped, so a running action is not
		// cut short.
		if (sprCpu.hasLooped()) {

			// Within 40 px, plan 1 starts action 4 and ends. Farther away, rt 0..1 jumps forward,
			// rt 2..8 walks with action 1, and rt 9 drops the plan.
			switch (zAiAttack) {
				case 1:
					if (distance <= 40) {
						sprCpu.changeAction(4, false);

						zAiAttack = 0;
						break;
					}
					if (rt >= 0 && rt <= 1) {
						sprCpu.setVelocity(5 * sprCpu.facing, 13);
						sprCpu.changeAction(12, false);
					}
					if (rt >= 2 && rt <= 8) {
						sprCpu.changeAction(1, false);
					}
					if (rt >= 9 && rt <= 9) {
						zAiAttack = 0;
					}
					break;

				// Plans 2 and 3 first enter action 7, and on the next looped check while still in
				// 7 they strike with action 8 or 9.
				case 2:
					if (distance <= 40) {
						if (sprCpu.getAction() == 7) {
							sprCpu.changeAction(8, false);

							zAiAttack = 0;
						} else {
							sprCpu.changeAction(7, false);

						}
						break;
					}

					if (rt >= 0 && rt <= 1) {
						sprCpu.setVelocity(5 * sprCpu.facing, 13);
						sprCpu.changeAction(12, false);
					}
					if (rt >= 2 && rt <= 8) {
						sprCpu.changeAction(1, false);
					}
					if (rt >= 9 && rt <= 9) {
						zAiAttack = 0;
					}
					break;

				case 3:
					if (distance <= 40) {
						if (sprCpu.getAction() == 7) {
							sprCpu.changeAction(9, false);
							zAiAttack = 0;
						} else {
							sprCpu.changeAction(7, false);

						}
						break;
					}

					if (rt >= 0 && rt <= 1) {
						sprCpu.setVelocity(5 * sprCpu.facing, 13);
						sprCpu.changeAction(12, false);
					}
					if (rt >= 2 && rt <= 8) {
						sprCpu.changeAction(1, false);
					}
					if (rt >= 9 && rt <= 9) {
						zAiAttack = 0;
					}
					break;

				// Plan 4 jumps forward once within 80 px and then clears; farther away it jumps or
				// walks depending on rt.
				case 4:
					if (distance <= 80) {
						sprCpu.setVelocity(5 * sprCpu.facing, 13);
						sprCpu.changeAction(12, false);

						zAiAttack = 0;
						break;
					}
					if (rt >= 0 && rt <= 1) {
						if (distance < 40) {
							sprCpu.setVelocity(-5 * sprCpu.facing, 13);
						} else {
							sprCpu.setVelocity(5 * sprCpu.facing, 13);
						}
						sprCpu.changeAction(12, false);

					}
					if (rt >= 2 && rt <= 8) {
						if (distance < 60) {
							sprCpu.changeAction(2, false);
						} else {
							sprCpu.changeAction(1, false);

						}
					}
					if (rt >= 9 && rt <= 9) {
						zAiAttack = 0;
					}
					break;

				case 5:
					if (distance <= 40) {
						sprCpu.changeAction(3, false);
						zAiAttack = 0;
						break;
					}
					if (rt >= 0 && rt <= 1) {
						sprCpu.setVelocity(5 * sprCpu.facing, 13);
						sprCpu.changeAction(12, false);
					}
					if (rt >= 2 && rt <= 8) {
						sprCpu.changeAction(1, false);

					}
					if (rt >= 9 && rt <= 9) {
						zAiAttack = 0;
					}
					break;

				// Plan 6 is cleared at once and picks one special: action 22 with a full gauge, a
				// long-range move at 60 px or more, or otherwise a close move. Only the branches
				// for variants 0, 3 and 4 use sprCpu_ianuk, which loadOpponent creates for those
				// variants, and they skip the move while it is still live.
				case 6:
					zAiAttack = 0;
					if (sprCpu.hitCount >= 40) {
						switch (sprCpu.variant) {
							case ACTOR_HATTORI: 
								sprCpu.changeAction(22, false);
								break;
							case ACTOR_JIYONGMAN:
								sprCpu.changeAction(22, false);
								break;
							case ACTOR_GENJIROU: 
								if (sprCpu_ianuk.active == 1) {

								} else {
									sprCpu_ianuk.activate(20, 4, sprCpu.facing, sprCpu_ianuk.posX, sprCpu_ianuk.posY);
									sprCpu_ianuk.setAction(1); 

									sprCpu.changeAction(22, false);
								}
								break;
							case ACTOR_JINEMON: 
								if (sprCpu_ianuk.active == 1) {

								} else {
									sprCpu_ianuk.activate(6, 0, sprCpu.facing, 0, 0); 

									sprCpu_ianuk.posX = sprCpu.posX + sprCpu.facing * 15;
									sprCpu_ianuk.posY = sprCpu.posY + sprCpu.baseY; 

									sprCpu_ianuk.setAction(2); 

									sprCpu.changeAction(22, false);
								}
								break;
						}
						break;
					}

					if (distance >= 60) {
						switch (sprCpu.variant) {
							case ACTOR_HATTORI: 
								if (sprCpu_ianuk.active == 1) {

								} else {
									sprCpu_ianuk.activate(20, 0, sprCpu.facing, 0, 0);
									sprCpu_ianuk.posX = sprCpu.posX;
									sprCpu_ianuk.posY = sprCpu.posY + sprCpu.baseY; 

									sprCpu_ianuk.setAction(0); 

									sprCpu.changeAction(20, false);
								}
								break;
							case ACTOR_JIYONGMAN: 
								sprCpu.changeAction(21, false);
								break;
							case ACTOR_GENJIROU: 
								if (sprCpu_ianuk.active == 1) {

								} else {
									sprCpu_ianuk.activate(20, 1, sprCpu.facing, sprCpu_ianuk.posX, sprCpu_ianuk.posY);
									sprCpu_ianuk.facing = sprCpu.facing; 

									sprCpu_ianuk.setAction(1); 

									sprCpu.changeAction(21, false);
								}
								break;
							case ACTOR_JINEMON: 
								if (sprCpu_ianuk.active == 1) {

								} else {
									sprCpu_ianuk.activate(20, 1, sprCpu.facing, 0, 0);
									sprCpu_ianuk.posX = sprCpu.posX - sprCpu.facing; 
									sprCpu_ianuk.posY = sprCpu.posY + sprCpu.baseY - 15; 

									sprCpu_ianuk.setAction(0); 

									sprCpu.changeAction(21, false);
								}
								break;
						}
						break;
					}

					switch (sprCpu.variant) {

						case ACTOR_HATTORI: 
							sprCpu.changeAction(21, false);
							break;
						case ACTOR_JIYONGMAN: 
							sprCpu.changeAction(20, false);
							break;
						case ACTOR_GENJIROU: 
							sprCpu.changeAction(20, false);
							break;
						case ACTOR_JINEMON: 
							if (sprCpu_ianuk.active == 1) {

								break;
							} else {
								sprCpu_ianuk.activate(6, 0, sprCpu.facing, 0, 0);
							}


							sprCpu_ianuk.posX = sprCpu.posX - 8;
							sprCpu_ianuk.posY = sprCpu.posY + sprCpu.baseY; 


							sprCpu_ianuk.setAction(1);


							sprCpu.changeAction(20, false);
							break;
					}
					break;
				// Plan 7 is dropped at 70 px or more; nearer, it keeps walking or jumping
				// depending on rt.
				case 7:
					if (distance >= 70) {
						zAiAttack = 0;
						break;
					}
					if (rt >= 0 && rt <= 1) {
						sprCpu.setVelocity(5 * sprCpu.facing, 13);
						sprCpu.changeAction(12, false);
					}
					if (rt >= 2 && rt <= 8) {
						sprCpu.changeAction(1, false);

					}
					if (rt >= 9 && rt <= 9) {
						zAiAttack = 0;
					}
					break;

				case 8:
					if (sprCpu.changeAction(2, true) == true) {
						zAiAttack = 0;
					}
					break;
			}
		}

		// Any finished CPU animation falls back to idle action 0 here.
		if (sprCpu.hasLooped()) {
			sprCpu.changeAction(0, false);
		}

		// CPU attacks are resolved against the player, with the CPU's second sprite as the extra
		// hit source.
		resolveHits(sprCpu, sprOwner, sprCpu_ianuk);


		if (sprCpu_ianuk != null)

		{
			sprCpu_ianuk.update();

			// Actor 3's idle second sprite trails the CPU as in the ready phase, and is parked off
			// screen once either side is down.
			if (sprCpu.variant == ACTOR_GENJIROU && sprCpu_ianuk.active == 0 && sprCpu.health > 0 && sprOwner.health > 0) {
				sprCpu_ianuk.posX = sprCpu.posX - sprCpu.facing * 10;
				sprCpu_ianuk.posY = sprCpu.baseY - 40;
				sprCpu_ianuk.facing = sprCpu.facing; 
			}
			if ((sprCpu.health <= 0 || sprOwner.health <= 0) && (sprCpu.variant == ACTOR_GENJIROU)) {
				sprCpu_ianuk.posY = -100;
				sprCpu_ianuk.posX = -100;

			}
		}
		// x is kept within 10..118, inside the 128-px area.
		if (sprCpu.posX <= 10) {
			sprCpu.posX = 10;
		}

		if (sprCpu.posX >= 118) {
			sprCpu.posX = 118;
		}

	}

	/**
	 * Player tick. It advances the animation, turns held keys into walk, crouch and guard actions,
	 * and returns finished moves to idle. Presses are handled separately by handleGameKey. It then
	 * resolves the player's hits and clamps x to 10..118.
	 */
	private final void updatePlayerInput() {
		sprOwner.advanceFrame();

		if (sprOwner.health <= 0) {
			sprOwner.posY = 0;

			sprOwner.changeAction(16, false);
			return;
		}

		switch (sprOwner.stateGroup) {
			case 0:
				switch (sprOwner.getAction()) {
					case 0:
					case 1:
					case 2:
						// Holding the key toward the facing side walks with action 1, holding away
						// uses action 2, and no horizontal key returns to 0.
						if ((iPressControlKey & KEY_LEFT) != 0) {
							sprOwner.changeAction((((sprOwner.facing == -1) ? 1 : 2)), false);

						} else if ((iPressControlKey & KEY_RIGHT) != 0) {
							sprOwner.changeAction((((sprOwner.facing == 1) ? 1 : 2)), false);

						} else {
							sprOwner.changeAction(0, false);

						}
						break;

					case 3:
					case 4:
					case 5:
						if (!sprOwner.hasLooped()) {
						} else {
							sprOwner.changeAction(0, false);
						}
						break;

					// When action 6 finishes it returns to 2, the backward action that resolveHits
					// may turn into 6 again.
					case 6:
						if (!sprOwner.hasLooped()) {
						} else {
							sprOwner.changeAction(2, false);
						}
						break;
				}
				break;


			case 1:
				switch (sprOwner.getAction()) {
					case 7:
					case 8:
					case 9:
					case 11:
						// Holding away while crouched switches to 11 after the current animation;
						// otherwise holding KEY1 leads to 8, and anything else to 7.
						if ((sprOwner.facing == -1 && (iPressControlKey & KEY_RIGHT) != 0) || (sprOwner.facing == 1 && (iPressControlKey & KEY_LEFT) != 0)) {
							if (!sprOwner.hasLooped()) {
							} else {
								sprOwner.changeAction(11, false);
							}
						} else {
							if ((iPressControlKey & KEY1) != 0) {
								if (!sprOwner.hasLooped()) {
								} else {
									sprOwner.changeAction(8, false);
								}
							} else {
								if (!sprOwner.hasLooped()) {
								} else {
									sprOwner.changeAction(7, false);
								}
							}
						}
						break;

					case 10:
						if (!sprOwner.hasLooped()) {
						} else {
							sprOwner.changeAction(0, false);
						}
						break;
				}
				break;


			// Groups 2 to 4 ignore held keys and return to idle when their animation ends.
			case 2:
			case 3:
			case 4:
				if (!sprOwner.hasLooped()) {
				} else {
					sprOwner.changeAction(0, false);
				}



				break;
		}

		resolveHits(sprOwner, sprCpu, sprianuk);

		if (sprianuk != null) {
			sprianuk.update();
			// Actor 3's idle second sprite follows the player while both fighters are standing,
			// and is parked at (-100, -100) once either side is down.
			if (sprOwner.variant == ACTOR_GENJIROU && sprianuk.active == 0 && sprOwner.health > 0 && sprCpu.health > 0) {
				sprianuk.posX = sprOwner.posX - sprOwner.facing * 10;
				sprianuk.posY = sprOwner.baseY - 40;
				sprianuk.facing = sprOwner.facing; 
			}
			if ((sprCpu.health <= 0 || sprOwner.health <= 0) && (sprOwner.variant == ACTOR_GENJIROU)) {
				sprianuk.posY = -100;
				sprianuk.posX = -100;

			}
		}

		if (sprOwner.posX <= 10) {
			sprOwner.posX = 10;
		}

		if (sprOwner.posX >= 118) {
			sprOwner.posX = 118;
		}


	}

	/**
	 * Applies one side's attack to the other for this tick. The attacker's hit box, and its second
	 * sprite's box when live, are tested against the defender's body box. A guarded hit costs 1
	 * health; a clean hit costs table or special damage, raises the defender's gauge, picks a
	 * reaction and pushes the defender back.
	 */
	private final void resolveHits(AnimatedSprite attacker, AnimatedSprite defender, AnimatedSprite effect) {
		int aVar = attacker.variant;
		int dVar = defender.variant;
		int aAnim = attacker.getAction();
		int dAnim = defender.getAction();
		int aFrame = attacker.getFrame();
		int aType = attacker.getMotion();
		int aStage = attacker.attackStage;


		// Only variants 0, 2, 3 and 4 take part in hits. Variants 1 and 5 are also skipped on the
		// select screen and never appear in nOpponentOrder.
		if (aVar != 0 && aVar != 2 && aVar != 3 && aVar != 4) {
			return;
		}

		if (dVar != 0 && dVar != 2 && dVar != 3 && dVar != 4) {
			return;
		}

		// getMotion and attackStage must be 0 to 2, because attackStage indexes a column of
		// nSpecialDamage.
		if (aType < 0 || aType > 2) {
			return;
		}

		if (aStage < 0 || aStage > 2) {
			return;
		}

		// Actor 4's action 20 moves the attacker onto the defender's x at frame 3.
		if (attacker.getAction() == 20 && aVar == 4) {
			if (attacker.getFrame() == 3) {
				attacker.posX = defender.posX;
			}
		}

		// A defender in action 2, moving away from its facing side, becomes action 6 when the
		// attacker's motion is 1 or its second sprite is live; with no second sprite it always
		// does.
		if (effect != null) {
			if (defender.getAction() == 2) {
				if (attacker.getMotion() == 1 || effect.active == 1) {
					defender.changeAction(6, true);
				}
			}
		} else {
			if (defender.getAction() == 2) {
				defender.changeAction(6, true);
			}
		}

		int[] box1 = attacker.getHitBox();
		int[] box2 = defender.getBodyBox();

		// A zero-size hit box means no active strike; the check still goes on when a live second
		// sprite can hit.
		if (box1[0] == box1[2] && box1[1] == box1[3]) {
			if (effect != null) {
				if (effect.active == 0) {
					return;
				}
			} else {
				return;
			}
		}

		// A zero-size body box cannot be hit.
		if (box2[0] == box2[2] && box2[1] == box2[3]) {
			return;
		}

		boolean bodyCollision = false; 

		boolean extraCollision = false; 

		if (effect != null && effect.active == 1) {
			int[] eff = effect.getHitBox();
			extraCollision = (eff[0] < box2[2] && eff[1] < box2[3] && eff[2] > box2[0] && eff[3] > box2[1]);
		}

		bodyCollision = (box1[0] < box2[2] && box1[1] < box2[3] && box1[2] > box2[0] && box1[3] > box2[1]);

		// A defender in actions 14 to 16 cannot be hit.
		if (defender.getAction() == 14 || defender.getAction() == 15 || defender.getAction() == 16) {
			bodyCollision = extraCollision = false;
		}

		// The columns of nAttackTable, indexed by attacker action: [0] is normal-hit damage, [1] == 1
		// picks the knockdown reaction, [2] and [3] make the move blockable by guard 6 and by
		// guard 11, and [4] is also checked here. There are 23 rows, so attacker actions must stay
		// below 23.
		if (nAttackTable[attacker.getAction()][0] == 0 && ((bodyCollision == false) && (extraCollision == false))) {
			return;
		}

		if (nAttackTable[attacker.getAction()][4] == 1 && ((bodyCollision == false) && (extraCollision == false))) {
			return;
		}


		boolean effectiveHit = false; 

		// Contact from the second sprite on a defender in action 6 or 11 counts as a guarded hit.
		// Some second sprites also reset hitDelay on contact; actor 0's action-0 sprite instead
		// takes hitDelay 10 and switches to action 1 when the defender is not guarding.
		if (extraCollision == true) {
			if ((defender.getAction() == 6) || (defender.getAction() == 11)) {
				effectiveHit = true;
			}
			if (effect.getAction() == 0) {
				if (effect.variant == ACTOR_HATTORI) {
					if ((defender.getAction() == 6) || (defender.getAction() == 11)) {
						effect.hitDelay = 0;
					} else {
						effect.hitDelay = 10;


						effect.changeAction(1, true);
					}
				}
			}


			if (effect.getAction() == 0) {
				if (effect.variant == ACTOR_JINEMON) {
					effect.hitDelay = 0;
				}
			}


			if (effect.getAction() == 1) {
				if (effect.variant == ACTOR_GENJIROU) {
					effect.hitDelay = 0;
				}
			}


		}

		// 防御中被击：只扣 1 点并后退
		if ((defender.getAction() == 6 && nAttackTable[attacker.getAction()][2] == 1) || (defender.getAction() == 11 && nAttackTable[attacker.getAction()][3] == 1) || effectiveHit == true) {
			// busy stops a body strike from hitting again on later ticks; projectile and
			// stateGroup 4 hits are exempt.
			if ((bodyCollision == true) || (extraCollision == true)) {
				if (attacker.busy) {
					if ((extraCollision == false) && (attacker.stateGroup != 4)) {
						return;
					}
				}
				attacker.busy = true;
				defender.health--; 

				defender.hitCount++; 

				// The defender is pushed 8 px away from its facing side; if that takes it outside
				// 1..127, the attacker recoils 4 px as well.
				defender.posX += ((defender.facing == -1) ? 8 : -8);

				if (defender.posX > 0 && defender.posX < 128) {

				} else {
					attacker.posX -= attacker.facing * 4;
				}
			}
			return;
		}

		if ((bodyCollision == true) || (extraCollision == true)) {
			if (attacker.busy) {
				if ((extraCollision == false) && (attacker.stateGroup != 4)) {
					return;
				}
			}
			attacker.busy = true;

			// Plain body hits use nAttackTable damage. Projectile or stateGroup 4 hits use
			// nSpecialDamage[variant][attackStage]; for example, variant 0 at stage 1 deals 6.
			if ((extraCollision == false) && (attacker.stateGroup != 4)) {
				// Action 3 on an unguarded defender, for example, removes 7 health and adds 7
				// gauge points.
				defender.health -= nAttackTable[attacker.getAction()][0];
				defender.hitCount += nAttackTable[attacker.getAction()][0];
			} else {
				// nTakeTurns 7 is the last opponent, nOpponentOrder[3], which is always 2. In that bout
				// nSpecialDamage[5] (15/20/25) applies to whichever side is attacking.
				if (nTakeTurns >= 7 && sprCpu.variant == ACTOR_JIYONGMAN) {
					defender.health -= nSpecialDamage[5][attacker.attackStage];
					defender.hitCount += nSpecialDamage[5][attacker.attackStage];
				} else {
					defender.health -= nSpecialDamage[aVar][attacker.attackStage];
					defender.hitCount += nSpecialDamage[aVar][attacker.attackStage];
				}
			}

			int at = attacker.getAction();
			if ((at == 3 || at == 8 || at == 20 || at == 21 || at == 22) && extraCollision == false) {
				// Spark centre is the middle of the defender's body box, 13 px above its bottom; a
				// box from x 60 to 80 with bottom 110 gives (70, 97).
				int hitCenterX = box2[0] + box2[2] >> 1;
				int hitCenterY = box2[3] - 13;
				sprHitSpark.posX = hitCenterX;
				sprHitSpark.posY = hitCenterY;
				sprHitSpark.facing = attacker.facing;
				sprHitSpark.setFrame(1);

				if (attacker.health <= 0 || defender.health <= 0) {
					bFatalFlash = true;
				}
			}

			// Reaching 40 gauge points arms bonus at 80, which updateBattleRound counts down.
			if (defender.hitCount >= 40) {
				if (defender.bonus == 0) {
					defender.bonus = 80; 

				}
			}

			// Light body hits (column 1 not 1) pick a flinch by the defender's group and push it 8
			// px; heavy or projectile hits use the branch below and push it 12 px.
			if (nAttackTable[attacker.getAction()][1] != 1 && extraCollision == false) {
				switch (defender.stateGroup) {
					case 0:
						defender.changeAction(5, true);
						break;
					case 1:
						defender.changeAction(10, true);
						break;
					case 2:
						defender.setVelocity(-5, 1);
						defender.changeAction(13, true);
						break;
					case 4:
						if (((dVar == ACTOR_HATTORI) && (defender.getAction() == 21 || defender.getAction() == 22)) || ((dVar == ACTOR_JINEMON) && (defender.getAction() == 20)) || defender.stateGroup == 2) {
							defender.setVelocity(-5, 1);
							defender.changeAction(13, true);
						} else {
							defender.setVelocity(-5, 1);
							defender.changeAction(5, true);
						}
						break;
				}
				defender.posX += ((defender.facing == -1) ? 8 : -8);
			} else {
				// Certain attacker specials, listed by actor and frame, still give only flinch 5.
				// Otherwise the defender takes action 14, or 15 when it is in certain specials of
				// its own.
				switch (defender.stateGroup) {
					case 0:
					case 1:
					case 4:
						if ((aVar == ACTOR_HATTORI) && (attacker.getAction() == 21 && attacker.getFrame() != 4)) {
							defender.changeAction(5, true);
						} else if ((aVar == ACTOR_HATTORI) && (attacker.getAction() == 22 && attacker.getFrame() != 13)) {
							defender.changeAction(5, true);
						} else if ((aVar == ACTOR_JIYONGMAN) && (attacker.getAction() == 20)) {
							defender.changeAction(5, true);
						} else if ((aVar == ACTOR_JIYONGMAN) && (attacker.getAction() == 22 && attacker.getFrame() != 8)) {
							defender.changeAction(5, true);
						} else if ((aVar == ACTOR_JINEMON) && (attacker.getAction() == 20)) {
							defender.changeAction(5, true);
						} else if (((aVar == ACTOR_JINEMON) && (extraCollision == true)) && (attacker.getAction() != 22)) {
							defender.changeAction(5, true);
						} else if (((dVar == ACTOR_HATTORI) && (defender.getAction() == 21 || defender.getAction() == 22)) || ((dVar == ACTOR_JINEMON) && (defender.getAction() == 20))) {
							defender.setVelocity(-5, 1);
							defender.changeAction(15, true);
						} else {
							defender.changeAction(14, true);
						}
						break;
					case 2:
						defender.setVelocity(-5, 1);
						defender.changeAction(15, true);
						break;
				}
				defender.posX += ((defender.facing == -1) ? 12 : -12);
			}
			// When the defender ends up at or beyond x 10 or 118, the attacker is pushed back 10
			// px.
			if (defender.posX <= 10 || defender.posX >= 118) {
				attacker.posX -= attacker.facing * 10;
			}
		}
	}

	/**
	 * Records direction presses. On an attack press after exactly two of them, it builds a code
	 * from the player's variant, both directions and the attack key, and starts the matching
	 * special.
	 */
	private final void handlePlayerKey(int key) { 
		if (sprOwner.stateGroup == 4) {
			return;
		}

		// Only actions 0, 1, 2, 6, 7, 10 and 11 can start or continue a sequence.
		if (sprOwner.getAction() == 0 || sprOwner.getAction() == 1 || sprOwner.getAction() == 2 || sprOwner.getAction() == 6 || sprOwner.getAction() == 7 || sprOwner.getAction() == 10 || sprOwner.getAction() == 11) {} else {
			return;
		}

		if (key == KEY1 || key == KEY3) {
			if (pushKeyCount != 2) {
				pushKeyCount = 0;
				return;
			}

			// 组合键编码：(角色编号 + 1) << 12 | 方向1 << 8 | 方向2 << 4 | 攻击键
			int comboCode = (sprOwner.variant + 1) << 12 | pushKeys[0] << 8 | pushKeys[1] << 4 | key;

			pushKeyCount = 0;

			// Actor 0 pressing forward, forward, then KEY1 gives 1 << 12 | 1 << 8 | 1 << 4 | 1 =
			// 0x1111 = 4369, action 21; actor 3 with down, down, KEY3 gives 0x4332 = 17202.
			switch (comboCode) {
				case 4369: 
					sprOwner.changeAction(21, false);
					break;
				case 4641:
					// Moves that launch the second sprite do nothing while it is still live.
					if (sprianuk.active == 1) {
						break;
					}
					sprianuk.activate(20, 0, sprOwner.facing, 0, 0);
					sprianuk.posX = sprOwner.posX;		
					sprianuk.posY = sprOwner.posY + sprOwner.baseY; 

					sprianuk.setAction(0); 

					sprOwner.changeAction(20, false);
					break;
				case 4914: 
					// Action 22 codes require a full gauge, hitCount 40 or more.
					if (sprOwner.hitCount >= 40) {
						sprOwner.changeAction(22, false);
					}
					break;
				case 8465: 
					sprOwner.changeAction(21, false);
					break;
				case 8737: 
					sprOwner.changeAction(20, false);
					break;
				case 9010: 
					if (sprOwner.hitCount >= 40) {
						sprOwner.changeAction(22, false);
					}
					break;
				case 12561:
					sprOwner.changeAction(21, false);
					break;
				case 12833:
					sprOwner.changeAction(20, false);
					break;
				case 13106:
					if (sprOwner.hitCount >= 40) {
						sprOwner.changeAction(22, false);
					}
					break;
				case 16929:
					if (sprianuk.active == 1) {
						break;
					}
					sprianuk.activate(20, 1, sprOwner.facing, sprianuk.posX, sprianuk.posY);
					sprianuk.setAction(1); 

					sprOwner.changeAction(21, false);
					break;
				case 17201: 
					sprOwner.changeAction(20, false);
					break;
				case 17202: 
					if (sprOwner.hitCount < 40 || sprianuk.active == 1) {
						break;
					}
					sprianuk.activate(20, 4, sprOwner.facing, sprianuk.posX, sprianuk.posY);
					sprianuk.setAction(1); 

					sprOwner.changeAction(22, false);
					break;
				case 21025: 
					if (sprianuk.active == 1) {
						break;
					}
					sprianuk.activate(20, 0, sprOwner.facing, 0, 0);
					sprianuk.posX = sprOwner.posX;
					sprianuk.posY = sprOwner.posY + sprOwner.baseY - 15; 

					sprianuk.setAction(0); 

					sprOwner.changeAction(21, false);
					break;
				case 21297: 
					if (sprianuk.active == 1) {
						break;
					}
					sprianuk.activate(6, 0, sprOwner.facing, 0, 0);
					sprianuk.posX = sprOwner.posX - sprOwner.facing; 

					sprianuk.posY = sprOwner.posY + sprOwner.baseY; 

					sprianuk.setAction(1); 

					sprOwner.changeAction(20, false);
					break;
				case 21298: 
					if (sprOwner.hitCount < 40 || sprianuk.active == 1) {
						break;
					}
					sprianuk.activate(6, 0, sprOwner.facing, 0, 0); 

					sprianuk.posX = sprOwner.posX + sprOwner.facing * 15;
					sprianuk.posY = sprOwner.posY + sprOwner.baseY; 

					sprianuk.setAction(2); 

					sprOwner.changeAction(22, false);
					break;
				case 24849: 
					sprOwner.changeAction(21, false);
					break;
				case 25121: 
					sprOwner.changeAction(20, false);
					break;
				case 25394: 
					if (sprOwner.hitCount < 40) {
						break;
					}
					sprOwner.changeAction(22, false);
					break;
				default:
					break;
			}
		} else {
			if (key == KEY_DOWN || key == KEY_LEFT || key == KEY_RIGHT) {
				
				// A third direction press resets the count without being recorded.
				if (pushKeyCount >= 2) {
					pushKeyCount = 0;
				} else {
					if (key == KEY_DOWN) {
						pushKeys[pushKeyCount] = 3;
					} else if (key == KEY_LEFT) {
						pushKeys[pushKeyCount] = (sprOwner.facing == -1) ? 1 : 2;
					} else if (key == KEY_RIGHT) {
						pushKeys[pushKeyCount] = (sprOwner.facing == 1) ? 1 : 2;
					}
					pushKeyCount++;
				}
			} else {
				// Any other key breaks the sequence.
				pushKeyCount = 0;
			}
			
		}
 
	}
	
	/**
	 * Runs on a key press during a fight when no overlay is up and both fighters still have
	 * health. It feeds the special-move recogniser, then maps the key to a basic move for
	 * stateGroup 0 or 1.
	 */
	private final void handleGameKey(int key) { 
		if (status != STATUS_GAME) {
			return;
		}

		if (sprOwner.health <= 0 || sprCpu.health <= 0) {
			return;
		}

		if (battlePhase != PHASE_FIGHT) {
			return;
		}

		// The recogniser is fed only outside groups 2 to 4.
		if (sprOwner.stateGroup != 2 && sprOwner.stateGroup != 3 && sprOwner.stateGroup != 4) {
			if (sprOwner.posY == 0) {
			}
			handlePlayerKey(key);
		}

		switch (sprOwner.stateGroup) {
			case 0:
				switch (key) {
					case KEY1: 
						sprOwner.changeAction(3, false);
						break;
					case KEY3: 
						sprOwner.changeAction(4, false);
						break;
					case KEY_DOWN: 
						sprOwner.changeAction(11, false);
						break;
					case KEY_UP: 
						// Jumps use action 12 launched with (dx, 13); no jump starts from action
						// 15.
						if (sprOwner.getAction() == 15) {
						} else {
							sprOwner.setVelocity(0, 13);
							sprOwner.changeAction(12, false);

						}
						break;
					case KEY_UP_LEFT: 
						if (sprOwner.getAction() == 15) {
						} else {
							sprOwner.setVelocity(-5, 13);
							sprOwner.changeAction(12, false);

						}
						break;
					case KEY_UP_RIGHT: 
						if (sprOwner.getAction() == 15) {
						} else {
							sprOwner.setVelocity(5, 13);
							sprOwner.changeAction(12, false);

						}
						break;
				}
				break;
			// Crouched, attacks give 8 or 9, and pressing toward the facing side or any up key
			// returns to action 0.
			case 1:
				switch (key) {
					case KEY1: 
						sprOwner.changeAction(8, false);
						break;
					case KEY3: 
						sprOwner.changeAction(9, false);
						break;
					case KEY_LEFT:
						if (sprOwner.facing == -1) {
							sprOwner.changeAction(0, false);
						}
						break;
					case KEY_RIGHT:
						if (sprOwner.facing == 1) {
							sprOwner.changeAction(0, false);
						}
						break;
					case KEY_UP:
					case KEY_UP_LEFT:
					case KEY_UP_RIGHT:
						sprOwner.changeAction(0, false);
						break;
				}
				break;
		}
	}

	/**
	 * Reads two images from res.bin. It skips a 2-byte field, skips a block whose length is the
	 * next 16-bit value, then reads each image as a 16-bit little-endian length followed by that
	 * many bytes.
	 */
	private final void loadGameImages() {
		image = new Image[2];

		InputStream in = this.getClass().getResourceAsStream("/res.bin");
		try {
			skipBytes(in, 2);
			skipBytes(in, readShort(in));

			byte[] buff;
			for (int i = 0; i < 2; i++) {
				// Length bytes are little-endian: 0x34 then 0x12 gives 0x1234, or 4660 bytes.
				buff = new byte[in.read() + (in.read() << 8)];
				new DataInputStream(in).readFully(buff);

				image[i] = Image.createImage(buff, 0, buff.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}

	}

	private final void releaseImages() {
		if (image != null) {
			image = null;
		}
		System.gc();
	}

	/**
	 * Draws a digit string from a glyph strip. Each character gets a clip one cell wide, and the
	 * strip is drawn shifted left by digit × cell width so only that digit shows; characters
	 * advance cell width + 1 px.
	 */
	private final void drawText(String str, int anchor, int y, int align, int type) {
		int strLen = str.length();
		int charWidth = 0, charHeight = 0;

		switch (type) {
			case 0:
				charWidth = 6;
				charHeight = 8;
				break;
			case 1:
				charWidth = 5;
				charHeight = 5;
				break;
		}

		int startX = 0;
		switch (align) {
			case 0:
				startX = anchor;
				break;
			case 1:
				startX = anchor - strLen * charWidth;
				break;
			case 2:
				// Centring uses (2 × anchor - width) >> 1, so "99" in large digits at anchor 64
				// starts at x 58.
				startX = (anchor << 1) - strLen * charWidth >> 1;
				break;
		}

		for (int i = 0; i < strLen; i++) {
			int charX = startX + i * (charWidth + 1);

			graphics.setClip(charX, y, charWidth, charHeight);

			// '7' with 6-px cells draws the strip at charX - 42.
			graphics.drawImage(image[type], charX - (str.charAt(i) - 48) * charWidth, y, 0);
		}
	}

	private final void drawNumber(int number, int anchor, int y, int align, int type) {
		String str;

		switch (type) {
			case 0:
				str = String.valueOf(number);
				drawText(str, anchor, y, align, type);
				break;

			case 1:
				StringBuffer sb = new StringBuffer(String.valueOf(number));
				// Type 1 pads with leading zeros to five digits, so 850 prints as 00850.
				while (sb.length() < 5) {
					sb.insert(0, '0');
				}

				str = sb.toString();
				drawText(str, anchor, y, align, type);
				break;
		}
	}

	/**
	 * Returns -val for zero and negative values.
	 */
	private final int abs(int val) {
		return (val > 0) ? val : -val;
	}

	/**
	 * InputStream.skip may skip fewer bytes than asked, so it repeats until len reaches 0.
	 */
	private final void skipBytes(InputStream in, int len) throws IOException {
		while (len != 0)
			len -= in.skip(len);
	}

	/**
	 * Reads entry index from a packed file. It skips index × 2 + 2 bytes, reads a 16-bit
	 * little-endian offset and skips that far from there, then reads a 16-bit length and that many
	 * bytes. Errors are printed, and the result may be null.
	 */
	private final byte[] readResource(String file, int index) {
		InputStream in = this.getClass().getResourceAsStream(file);

		byte[] buff = null;
		try {
			skipBytes(in, index * 2 + 2);
			skipBytes(in, in.read() + (in.read() << 8));

			buff = new byte[in.read() + (in.read() << 8)];
			new DataInputStream(in).readFully(buff);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}

		return buff;
	}

	/**
	 * Decodes entry index of a packed file as an image.
	 */
	private final Image loadImage(String str, int index) {
		byte[] data = readResource(str, index);
		return Image.createImage(data, 0, data.length);
	}

	/**
	 * Little-endian 16-bit value cast to short, so values from 0x8000 up come back negative.
	 */
	public static final int readShort(InputStream in) throws IOException {
		return (short) (in.read() + (in.read() << 8));
	}

	public static final byte readByte(InputStream in) throws IOException {
		return (byte) in.read();
	}

	/**
	 * Translates device key codes into game flags; unmapped codes give 0. Fire and left soft both
	 * map to Start, right soft maps to Back, keys 5 and 9 map to KEY1, and key 7 maps to KEY3.
	 */
	private int mapKeyCode(int keyCode) {
		int mappedKey = 0;

		switch (keyCode) {
			case C_KEY_FIRE:
				mappedKey = KEY_START;
				break;

			case C_KEY_SOFT_RIGHT:
				mappedKey = KEY_BACK;
				break;

			case C_KEY_SOFT_LEFT:
				mappedKey = KEY_START;
				break;

			case C_KEY_DOWN:
				mappedKey = KEY_DOWN;
				break;

			case C_KEY_RIGHT:
				mappedKey = KEY_RIGHT;
				break;

			case C_KEY_LEFT:
				mappedKey = KEY_LEFT;
				break;

			case C_KEY_UP:
				mappedKey = KEY_UP;
				break;

			// Key 0 sets left and right together, the pattern updateBattleRound treats as a pause
			// request.
			case Canvas.KEY_NUM0:
				mappedKey = KEY_LEFT | KEY_RIGHT;
				break;

			case Canvas.KEY_NUM1:
				mappedKey = KEY_UP_LEFT;
				break;

			case Canvas.KEY_NUM2:
				mappedKey = KEY_UP;
				break;

			case Canvas.KEY_NUM3:
				mappedKey = KEY_UP_RIGHT;
				break;

			case Canvas.KEY_NUM4:
				mappedKey = KEY_LEFT;
				break;

			case Canvas.KEY_NUM5:
				mappedKey = KEY1;
				break;

			case Canvas.KEY_NUM6:
				mappedKey = KEY_RIGHT;
				break;

			case Canvas.KEY_NUM7:
				mappedKey = KEY3;
				break;

			case Canvas.KEY_NUM8:
				mappedKey = KEY_DOWN;
				break;

			case Canvas.KEY_NUM9:
				mappedKey = KEY1;
				break;
		}

		return mappedKey;
	}
	
	/**
	 * Stores the press, starts moves directly during a fight, then adds the key to the held mask.
	 */
	protected void keyPressed(int keyCode) { 
		this.pushKey = mapKeyCode(keyCode);
		if (state == STATE_BATTLE && battlePhase == PHASE_FIGHT) {
			handleGameKey(pushKey);
		}
		this.iPressControlKey |= pushKey;
	}

	/**
	 * Repeat events keep the key marked as held.
	 */
	protected void keyRepeated(int keyCode) { 
		this.iPressControlKey |= mapKeyCode(keyCode);
	}

	/**
	 * A release clears the key's bits from the held mask; for key 0 that clears both left and
	 * right.
	 */
	protected void keyReleased(int keyCode) { 
		if ((this.iPressControlKey & mapKeyCode(keyCode)) != 0)
			this.iPressControlKey &= ~mapKeyCode(keyCode);
	}
}
