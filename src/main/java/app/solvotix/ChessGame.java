/*
 * Drives the menu screens of a chess game on a 240x320 canvas: the loading steps, intro animation,
 * title screen, main menu, help pages, settings, practice setup, and the purchase, activation and
 * exit screens. State changes happen in two steps. setState and requestState only record
 * pendingState, and changeState later makes it current, frees the old state's resources and
 * prepares the new one. render runs once per frame. It draws the current state and handles its
 * keys from GameCanvas.previousKey and currentKey, then draws the effects, a message, a yes/no
 * dialog and a toast on top. Board play and several board menus are handed to the shared
 * ChessScreen, and the images come from static ImageArchive sheets that loadStage fills.
 */
package app.solvotix;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.GameCanvas;
import app.game.OrderRequest;
import app.game.StringTable;
import app.image.FrameIndex;
import app.image.ImageArchive;
import app.resource.SoundPlayer;
import engine.search.Position;

/**
 * Holds the screen state in static fields, so static helpers such as requestState and
 * notifyBoardEvent can reach it without an instance. The menu, dialog and toast fields belong to
 * the single instance built around the canvas.
 */
public final class ChessGame {

	// effects drawn on top of the current state
	public GameLoop effects;

	// current active state
	static int currentState;

	// next requested state
	private static int pendingState = -1;

	// state that was active before the current one
	public static int previousState = -1;

	// frame counter for screen animations
	public static int frameCount;

	// highlighted main menu entry
	private int selectedIndex;

	// only 1 canvas used for whole game and menus
	private GameCanvas gameCanvas;

	/**
	 * Shared board screen, created in loading step 0. It handles play in state 6 and the slot
	 * (10), endgame (12), story (13), level list (14) and book (15) screens.
	 */
	private static ChessScreen board;

	/**
	 * Sheet loaded in step 0. The help screen reads its text pages in order, starting at entry 17.
	 */
	public static ImageArchive rsrSheet;

	/**
	 * Sheet of menu chrome: dialog tiles, bar end caps, arrows, tabs, digits and labels, drawn
	 * through loadImage by index.
	 */
	public static ImageArchive smlSheet;

	public static ImageArchive mpSheet;

	public static ImageArchive eeSheet;

	public static ImageArchive ptSheet;

	/**
	 * Sheet of title and main menu images, used by the intro, the title screen and
	 * drawScrollingBackground.
	 */
	private static ImageArchive cvSheet;

	/**
	 * Chooses where the intro ends: true leads to the title screen. Entering the title sets it to
	 * false, so later intros go straight to the main menu.
	 */
	private boolean playAgain = true;

	// false skips cleanup and loading on the next state change
	private static boolean useTransition = true;

	// number of help pages
	private int itemCount = 5;

	// current step of the intro animation
	private int animPhase = 0;

	// scroll position of the first background layer
	private int scrollA;

	// scroll position of the second background layer
	private int scrollB;

	// text pages of the help screen
	private StringTable[] entries;

	// line count of the current page
	private int entryCount;

	// first visible line of the current page
	private int scrollIndex;

	// current page
	private int selectedEntry;

	// selected row of a settings screen
	private int selectedRow;

	// value of the selected row
	private int tempSetting;

	/**
	 * Used only by the time-of-day piece style in applySetting.
	 */
	private Calendar calendar = Calendar.getInstance();

	// generic frame counter for menus
	private int animFrame = 0;

	// current offset for shaking animation
	private int shakeOffset = 0;

	// direction of shaking animation
	private int shakeDir = 1;

	// slide-in offset of the highlighted main menu entry
	private int slideX = 120;

	// slide-in position of the left tab
	private int slideLeft = 0;

	// slide-in position of the right tab
	private int slideRight = 0;

	// bar colors
	private int[] colors = { 15855318, 16775624, 15719332, 15855318 };

	/**
	 * While true, the main menu and system settings send keys to the dialog, and render draws the
	 * yes/no box over the screen.
	 */
	public boolean dialogVisible = false;

	/**
	 * 0 highlights the left answer and 1 the right one. Left and right keys toggle it while the
	 * dialog is shown.
	 */
	public int dialogChoice = 0;

	private String dialogText = "";

	/**
	 * 0 hides the toast. setToastText sets it to 1 and drawToast counts it up once per drawn frame
	 * until toastDuration.
	 */
	private int toastTimer = 0;

	private String toastText = "";

	/**
	 * Result of StringTable.breakLines. Element 0 is the line count and element k (k >= 1) is the
	 * character length of line k-1, as read by the drawing loops.
	 */
	private byte[] toastLineWidths;

	// frames the toast stays visible, -1 keeps it
	private int toastDuration = 10;

	/**
	 * Vertical shift of the toast box from the screen center at y 160. Both showToast and
	 * setToastText put it back to 0.
	 */
	private int toastOffsetY = 0;

	/**
	 * Index into messages of the one being shown. render moves it forward on each key press.
	 */
	private int messageIndex = 0;

	private String[] messages = null;

	/**
	 * Slide offset of the message text. showMessage sets it to 120 and drawMessage lowers it by 10
	 * per frame until it reaches 0.
	 */
	private int messageX = 0;

	/**
	 * True while a message waits for a key. render draws it last and skips the dialog and toast in
	 * that frame.
	 */
	private boolean messageActive = false;

	/**
	 * Volume step from 0 to 5. applySetting turns it into GameCanvas.soundVolume as 100 * level /
	 * 5, so step 3 gives 60.
	 */
	private int soundLevel = 5;

	/**
	 * 0 means a random style, 5 means a style chosen by the hour, and 1 to 4 give a fixed board
	 * style from 0 to 3.
	 */
	private int pieceStyleSetting = 5;

	/**
	 * Practice difficulty, stepped through 2 values in drawPracticeSetup.
	 */
	public int difficulty = 0;

	/**
	 * Practice side value from 0 to 3. The arrow keys only leave it on 0 or 2.
	 */
	public int sideSetting = 0;

	/**
	 * Practice opening value from 0 to 2. Only 0 opens the three handicap rows.
	 */
	public int openingSetting = 1;

	/**
	 * Handicap values for rows 3 to 5 of the practice setup, each from 0 to 2. They are cleared
	 * whenever a nonzero opening is chosen.
	 */
	public int handicaps[] = new int[3];

	/**
	 * Mode handed over by startGame before the board is reset.
	 */
	public static int gameMode = 0;

	/**
	 * Table of FrameIndex objects, each built from two int arrays of the same length. The first
	 * four share their first array.
	 */
	public static FrameIndex palettes[] = {

			new FrameIndex(new int[] { 10812, 4892 },
					new int[] { 4194424, 1900854 }),
			new FrameIndex(new int[] { 10812, 4892 },
					new int[] { 7209472, 2098176 }),
			new FrameIndex(new int[] { 10812, 4892 },
					new int[] { 5719296, 2233344 }),
			new FrameIndex(new int[] { 10812, 4892 },
					new int[] { 10812, 4892 }),
			new FrameIndex(new int[] { 3699636, 4226239, 4752840, 13556460,
					14214649 }, new int[] { 14378272, 14378272, 15890737,
					16773854, 16777194 })

	};

	// sound effects
	private static SoundPlayer titleSound;

	// sound effects
	public static SoundPlayer cursorSound;

	// sound effects
	public static SoundPlayer selectSound;

	// sound effects
	public static SoundPlayer moveSound;

	// sound effects
	public static SoundPlayer captureSound;

	// sound effects
	public static SoundPlayer victorySound;

	// sound effects
	public static SoundPlayer errorSound;

	// sound effects
	public static SoundPlayer gainSound;

	// sound effects
	public static SoundPlayer promptSound;

	// sound effects
	public static SoundPlayer backSound;

	// sound effects
	public static SoundPlayer exitSound;

	// sound effects
	public static SoundPlayer loseSound;

	// sound effects
	public static SoundPlayer startSound;

	// sound effects
	public static SoundPlayer checkSound;

	// sound effects
	public static SoundPlayer checkSoundAlt;

	// sound effects
	public static SoundPlayer captureSoundAlt;

	// about game to purchase
	private String rulesText = "参透棋盘玄机，体验顶级象棋竞技！专注每一细节为您打造最专业象棋对弈！获得《声色棋牌II-中国象棋》完整版，只须激活费用8元，一次激活终身使用（需要使用CMWAP 联网，如果您以前成功激活了本游戏，则本次激活不会收费)！";

	// purchase confirmation, lines separated by |
	private String purchaseText = "尊敬的客户，您即将购买|游戏名称：|声色棋牌II-中国象棋|服务提供商：|示例公司|资费说明：8元|点击“确认”按钮|确认购买。|中国移动";

	// logo image on the main menu
	private Image logoImage;

	// image on the more games screen
	private Image lastImage;

	private static byte pendingSound = -1;

	/**
	 * Set to true once an activation result is confirmed. When it is false, confirming the info
	 * screen goes to the activation-in-progress screen instead of the purchase text.
	 */
	private static boolean soundOn = true;

	/**
	 * Set to 0 when the purchase screens lead back to the info screen, and to 1 when a finished
	 * activation was not successful.
	 */
	private static byte soundMode = 0;

	// line widths of the wrapped info text
	private byte[] rulesLines;

	// lines of the purchase confirmation
	private String[] textLines;

	/**
	 * Scratch list used while splitting purchaseText into lines. It is created on demand and set
	 * back to null afterwards.
	 */
	private static Vector wrapBuffer = null;

	// frame counter for loading symbol
	private int loadingTick;

	// current scrolling offset
	private int scrollOffset;

	// true once the purchase info was shown
	private boolean introShown;

	// temp helper flag for exiting game
	private boolean exitRequested;

	// temp helper flag for exiting game
	private boolean exitDone;

	static {
		GameCanvas.font.stringWidth("正");
	}

	/**
	 * currentState starts at -1, so render draws no state screen until changeState applies the
	 * first requested state. The effects loop gets a back reference to this instance.
	 */
	public ChessGame(GameCanvas instance) {

		gameCanvas = instance;

		currentState = -1;

		effects = new GameLoop(this);

	}

	/*
	 * loads the resources of one loading step
	 */
	public final void loadStage(int index) throws IOException {

		// The step is picked by the tens digit of index. For example, 47 gives 4 and loads the ee
		// and pt sheets, while a tens value of 3, 5, 7, 9 or above 10 loads nothing.
		int stageType = index / 10;

		ImageArchive archive;

		switch (stageType) {

		case 0:

			// The board must exist before step 8, which asks it to load its game records.
			board = new ChessScreen(this);
			rsrSheet = new ImageArchive("rsr", 17, 10);
			// Each sheet is closed right after construction, as are the ones in the later steps.
			// Later reads go through loadImage and openEntry.
			rsrSheet.close();

			break;

		case 1:
			archive = new ImageArchive("dt", 0, 0);
			// The search engine's data is the first entry of the "dt" archive, handed to
			// Position.loadData before that archive is closed.
			Position.loadData(archive.nextEntry());
			archive.close();

			break;

		case 2:
			smlSheet = new ImageArchive("sml", 68, 20);
			smlSheet.close();

			mpSheet = new ImageArchive("mp", 14, 20);
			mpSheet.close();

			break;

		case 4:
			eeSheet = new ImageArchive("ee", 19, 5);
			eeSheet.close();

			ptSheet = new ImageArchive("pt", 31, 5);
			ptSheet.close();

			break;

		case 6:
			cvSheet = new ImageArchive("cv", 19, 15);
			cvSheet.close();

			break;

		case 8:
			// Creating the title sound this early lets the intro and title play it before step 10
			// builds the full sound set, which creates it again.
			titleSound = new SoundPlayer("s_a");

			// Shared records are loaded before the board reads its own game records from them.
			GameCanvas.loadRecords();

			board.loadGameRecords();

			break;

		case 10:

			// A failure while creating sounds is caught and ignored. Sounds created before the
			// failing one stay set, and later ones stay null.
			try {

				titleSound = new SoundPlayer("s_a");

				cursorSound = new SoundPlayer("s_c");

				selectSound = new SoundPlayer("s_d");

				moveSound = new SoundPlayer("s_e");

				captureSound = new SoundPlayer("s_f");

				gainSound = new SoundPlayer("s_k");

				promptSound = new SoundPlayer("s_l");

				backSound = new SoundPlayer("s_m");

				exitSound = new SoundPlayer("s_n");

				victorySound = new SoundPlayer("s_o");

				errorSound = new SoundPlayer("s_j");

				loseSound = new SoundPlayer("s_b");

				startSound = new SoundPlayer("s_g");

				checkSound = new SoundPlayer("s_h");

				checkSoundAlt = new SoundPlayer("s_i");

				captureSoundAlt = new SoundPlayer("s_p");

			} catch (Exception ex) {
			}

			break;
		}

	}

	/**
	 * Starts the looped title sound only while the intro (11) or the title screen (0) is current.
	 * Calls from any other state return at once.
	 */
	public final void playTitleSound() {

		// only during intro and title screen
		if ((currentState != 11) && (currentState != 0)) {
			return;
		}

		GameCanvas.playLooped(titleSound);

	}

	/*
	 * switches to the requested state
	 */
	public final void changeState() {

		// no state change requested = skip
		if (pendingState < 0) {
			// A negative pendingState means nothing was requested, so repeated calls between
			// requests change nothing.
			return;
		}

		// previousState lets help and settings return with setState(previousState, true).
		previousState = currentState;

		currentState = pendingState;

		// The request is consumed here, so a setState call made during the loading below starts a
		// new change on the next call.
		pendingState = -1;

		// skip cleanup and loading
		if (!useTransition) {

			// reset for next game state
			useTransition = true;

			// A change requested with animated set to false only swaps the state numbers. It skips
			// the frame reset, cleanup, effects restart and the loading below, so the new screen
			// must work with leftover data.
			return;
		}

		// reset animation for next state
		frameCount = 0;

		// ---- cleanup resources of previous game state ----
		switch (previousState) {

		// Leaving the title screen stops its music.
		case 0:
			GameCanvas.stopSound();
			break;

		// Leaving help drops all page tables. Re-entering help reads them again from rsrSheet.
		case 3:
			for (int i = 0; i < itemCount; i++) {
				entries[i] = null;
			}
			entries = null;
			break;

		case 13:
			board.stopStory();
			break;
		}

		// Effects are released between cleanup and loading and restarted at the very end, so they
		// always see the new currentState.
		effects.release();

		// ---- load resources for current game state ----
		switch (currentState) {

		// Main menu: clears exitRequested, drops the more-games image and loads the logo only
		// once. A failed load is ignored and leaves logoImage null.
		case 2:
			exitRequested = false;
			lastImage = null;
			if (logoImage == null) {
				try {
					logoImage = Image.createImage("/logo/hotG.png");
				} catch (Exception ex) {
				}
			}
			break;

		// Entering the game frees the logo image.
		case 6:
			logoImage = null;
			break;

		case 120:
			rulesLines = StringTable.breakLines(((OrderRequest) null).getResult(), 230, 6);
			break;

		case 121:
			((OrderRequest) null).clearParams();
			((OrderRequest) null).addParam("sender", "202");
			((OrderRequest) null).addParam("cpId", "YOUR_CP_ID");
			((OrderRequest) null).addParam("cpServiceId", "YOUR_CP_SERVICE_ID");
			((OrderRequest) null).addParam("fid", "1000");
			((OrderRequest) null).addParam("key", STA.instance.getAppProperty("key"));
			((OrderRequest) null).start2();
			// Restarts the dot animation drawn by the activation-in-progress screen.
			loadingTick = 0;
			break;

		case 122:
			// Wraps the info text at a width of 230. render then reads rulesLines[0] as its line
			// count.
			rulesLines = StringTable.breakLines(rulesText, 230, 6);
			break;

		case 123:
			// The more-games image is loaded only if it is not already held. A failure leaves it
			// null, and the screen then draws text only.
			if (lastImage == null) {
				try {
					lastImage = Image.createImage("/logo/last.png");
				} catch (Exception ex) {
				}
			}
			break;

		case 125:
			// State 125 deactivates the canvas, then exitGame opens the more-games page and ends
			// the application.
			GameCanvas.setActive(false);
			exitGame();
			break;
		}

		// This second switch resets each screen's own fields after the resources above are ready.
		switch (currentState) {

		case 0:
			// Entering the title clears playAgain, so the next intro ends at the main menu.
			playAgain = false;
			break;

		case 2:
			// reset menu index
			selectedIndex = 0;
			break;

		case 3: {

			// initialize tab sliding
			slideRight = -30;
			// Both bottom tabs start off-screen at -30. drawLeftTab and drawRightTab then slide
			// them in by 15 per frame up to 40.
			slideLeft = -30;

			// first line
			scrollIndex = 0;

			// first page
			selectedEntry = 0;

			try {

				// One StringTable per help page is read from consecutive rsrSheet entries,
				// starting at entry 17.
				entries = new StringTable[itemCount];

				rsrSheet.openEntry(17);

				// read all pages
				for (int i = 0; i < itemCount; i++) {
					entries[i] = new StringTable(rsrSheet.nextEntry());
				}

				rsrSheet.close();

			} catch (Exception ex) {
			}

			// The first page's line count bounds scrolling until the page changes.
			entryCount = entries[selectedEntry].stringCount;

			break;
		}

		case 8:
			selectedRow = 0;
			// A muted canvas forces the gauge to 0 steps. syncSetting then copies the row 0 value
			// into tempSetting.
			if (GameCanvas.soundVolume == 0) {
				soundLevel = 0;
			}
			syncSetting();
			slideRight = -30;
			break;

		case 9:
			// Practice setup opens on the difficulty row, with its current value loaded into
			// tempSetting.
			selectedRow = 0;
			loadPracticeSetting();
			slideRight = -30;
			slideLeft = -30;
			break;

		case 10:
			board.initSlotMenu();
			break;

		case 11:
			// The title music is restarted only when the intro is entered from state 5.
			if (previousState == 5) {
				GameCanvas.playLooped(titleSound);
			}
			animPhase = 0;
			break;

		case 12:
			board.initEndgameMenu();
			break;

		case 13:
			board.startStory();
			break;

		case 15:
			board.resetBookGrid();
			break;
		}

		effects.start();

	}

	/**
	 * Requests a full transition, with cleanup and loading, that takes effect at the next
	 * changeState.
	 */
	public static void requestState(int state) {
		setState(state, true);
	}

	/**
	 * Only records the request, so a second call before changeState replaces the first. animated
	 * false makes that one change skip cleanup and loading.
	 */
	public static void setState(int newState, boolean animated) {

		useTransition = animated;

		pendingState = newState;

	}

	/**
	 * Draws a soft key label at the bottom left, 24 px above the bottom of the 320 px screen.
	 */
	public static void drawLeftButton(String text, int color) {

		GameCanvas.graphics.setColor(color);
		GameCanvas.graphics.drawString(text, 6, 320 - 24,
				Graphics.TOP | Graphics.LEFT);

	}

	/**
	 * Right-aligned counterpart of drawLeftButton, ending 6 px from the right edge.
	 */
	public static void drawRightButton(String text, int color) {

		GameCanvas.graphics.setColor(color);
		GameCanvas.graphics.drawString(text, 240 - 6, 320 - 24,
				Graphics.TOP | Graphics.RIGHT);

	}

	public static void stopMusic() {
		GameCanvas.stopSound();
	}

	/*
	 * draws the current state and handles its keys
	 */
	public final void render(Graphics g) {

		// purchase and exit screens
		switch (currentState) {

		// purchase confirmation
		case 119: {

			// Purchase confirmation screen. Key -6 acts for the left "confirm" label and -7 for
			// the right "back" label, the same pairing used on every screen below.
			g.setColor(15265527);
			g.fillRect(0, 0, 240, 320);

			g.setColor(0);

			// drawTextLines places the lines itself at x 5 from y 20, spaced by the font height
			// plus 2.
			drawTextLines(g, textLines, 5, 20, 20, 0, 0);

			drawLeftButton("确认", 0);
			drawRightButton("返回", 0);

			switch (GameCanvas.previousKey) {

			// Back returns to the info screen, but only while the request is not finished.
			case -7:
				if (!OrderRequest.ready) {
					setState(122, true);
				}
				break;

			// Confirm starts the activation screen if the request is not finished. Otherwise it
			// goes back to the info screen with soundMode 0.
			case -6:
				if (!OrderRequest.ready) {
					setState(121, true);
					break;
				}
				soundMode = 0;
				setState(122, true);
				break;
			}

			break;
		}

		// activation result
		case 120: {

			g.setColor(0x0);
			g.fillRect(0, 0, 240, 320);

			g.setColor(0xFFFFFF);

			drawWrappedText(g, ((OrderRequest) null).getResult(), 120, 140, 17,
					0xFFFFFF, rulesLines);

			// A finished request shows only "continue". Otherwise both retry and back are shown.
			if (OrderRequest.ready) {

				drawLeftButton("继续", 0xFFFFFF);

			} else {

				drawLeftButton("重试", 0xFFFFFF);

				drawRightButton("返回", 0xFFFFFF);

			}

			switch (GameCanvas.previousKey) {

			// Back works only while unfinished. It reactivates the canvas and returns to the main
			// menu.
			case -7: {

				if (!OrderRequest.ready) {

					GameCanvas.setActive(true);

					setState(2, true);

				}

				break;
			}

			case -6: {

				// When finished, the outcome is stored as a single byte at one of two record
				// offsets and saved before the main menu. When unfinished, confirm goes back to
				// the info screen.
				if (OrderRequest.ready) {

					soundOn = true;

					if (((OrderRequest) null).success) {

						GameCanvas.writeByteAt((byte) 0x01, 0x44A1);

						GameCanvas.saveRecords();

					} else {

						soundMode = 1;

						GameCanvas.writeByteAt((byte) 0x01, 0x4491);

						GameCanvas.saveRecords();

					}

					GameCanvas.setActive(true);

					setState(2, true);

					break;
				}

				soundMode = 0;

				setState(122, true);

				break;
			}

			}

			break;
		}

		// activation in progress
		case 121: {

			g.setColor(0x0);
			g.fillRect(0, 0, 240, 320);

			g.setColor(0xFFFFFF);

			g.drawString("激活中", 120, 140, 17);

			// loadingTick cycles from 0 to 29, and the dot count is loadingTick / 5. For example,
			// 17 draws 3 dots, 8 px apart, at x 103, 111 and 119 on y 165.
			loadingTick++;
			loadingTick %= 30;

			for (int i = 0; i < loadingTick / 5; i++) {
				g.fillRect(120 - 17 + (i << 3), 300 - 135, 2, 2);
			}

			break;
		}

		// info about the full version
		case 122: {

			// Once this screen has been seen, main menu entry 0 is blocked until the request is
			// finished.
			introShown = true;

			int lineCount = rulesLines[0];

			// Scrolling is needed when the lines plus one row exceed 320 px. 15 lines give exactly
			// 320 and do not scroll, while 16 give 340 and do.
			boolean scroll = (lineCount + 1) * 20 > 320;

			g.setColor(0x0);
			g.fillRect(0, 0, 240, 320);

			g.setColor(0xFFFFFF);

			if (!scroll) {

				// Short text is centered around y 160 with integer halving: 7 lines start at 160 -
				// 3 * 20 = 100.
				drawWrappedText(g, rulesText, 120, 160 - lineCount / 2 * 20,
						17, 0xFFFFFF, rulesLines);

			} else {

				// Long text is clipped to the band from y 20 to 300, and scrollOffset moves it up
				// from its start at y 20.
				g.setClip(0, 20, 240, 280);

				drawWrappedText(g, rulesText, 120, 20 + scrollOffset,
						17, 0xFFFFFF, rulesLines);

				g.setClip(0, 0, 240, 320);

				// draw scrolling hint symbols

				if (scrollOffset < 0)
					g.fillTriangle(120, 2, 114, 6, 126, 6);

				// scrollOffset stays between 280 - lineCount * 20 and 0. With 20 lines the lower
				// bound is -120, so the down arrow shows until the last line is in view.
				if (scrollOffset > 280 - lineCount * 20)
					g.fillTriangle(120, 318, 114, 314, 126, 314);

			}

			drawLeftButton("确认", 0xFFFFFF);
			drawRightButton("返回", 0xFFFFFF);

			switch (GameCanvas.previousKey) {

			case -7: {

				GameCanvas.setActive(true);

				setState(2, true);

				break;

			}

			case -6: {

				// Without soundOn, confirming skips the purchase text and deactivates the canvas
				// for the activation screen.
				if (!soundOn) {

					GameCanvas.setActive(false);

					setState(121, true);

					break;
				}

				// split the confirmation text at | and line breaks
				String text = purchaseText;
				int pos = 0;
				int lineStart = 0;
				int lineWidth = 0;
				int length = text.length();

				if (wrapBuffer == null) {
					wrapBuffer = new Vector();
				}

				wrapBuffer.removeAllElements();

				// Each character's width is added to the line width. '|' and '\n' end a line and
				// are left out of it. A printable character that pushes the width past 320 starts
				// the next line.
				while (pos < length) {

					char ch = text.charAt(pos);

					lineWidth += GameCanvas.font.charWidth(ch);

					if (ch != '|' && ch != '\n') {

						if (lineWidth > 320) {
							wrapBuffer.addElement(text.substring(lineStart, pos));
							lineWidth = GameCanvas.font.charWidth(ch);
							// lineStart = pos++ makes the overflowing character the first one of
							// the new line, and its width seeds lineWidth.
							lineStart = pos++;
							continue;
						}

						pos++;
						continue;
					}

					// The separator is skipped by moving lineStart past it. Two separators in a
					// row therefore give an empty line.
					wrapBuffer.addElement(text.substring(lineStart, pos));
					lineWidth = 0;
					pos++;
					lineStart = pos;
				}

				// The tail after the last separator is always added, even when it is empty.
				wrapBuffer.addElement(text.substring(lineStart, pos));

				int size = wrapBuffer.size();
				String[] lines = new String[size];

				for (int i = 0; i < size; i++) {
					lines[i] = (String) wrapBuffer.elementAt(i);
				}

				// The scratch list is emptied and dropped, and a collection is requested before
				// the purchase screen is shown.
				wrapBuffer.removeAllElements();
				wrapBuffer = null;
				System.gc();

				textLines = lines;

				setState(119, true);

				break;

			}

			case -2:
			case 56: {
				// Down moves the text up by one 20 px line and stops at the lower bound, so the
				// last line stays inside the clip.
				scrollOffset -= 20;

				if (scrollOffset < 280 - lineCount * 20) {
					scrollOffset = 280 - lineCount * 20;
				}
				break;
			}

			case -1:
			case 50: {
				// Up moves the text down by 20 px and stops at 0, where the first line sits at y
				// 20.
				scrollOffset += 20;

				if (scrollOffset > 0) {
					scrollOffset = 0;
				}
				break;
			}

			}

			break;
		}

		// more games
		case 123: {

			g.setColor(0x0);

			g.fillRect(0, 0, 240, 320);

			if (lastImage != null) {

				g.drawImage(lastImage, 120, 160,
						Graphics.HCENTER | Graphics.VCENTER);

			}

			g.setColor(0xFFFFFF);

			g.drawString("wap.portal.example", 120, 160, 17);
			g.drawString("尽在游戏频道", 120, 160 - 30, 17);
			g.drawString("更多精彩游戏", 120, 160 - 50, 17);

			drawLeftButton("确认", 0xFFFFFF);
			drawRightButton("退出", 0xFFFFFF);

			switch (GameCanvas.previousKey) {

			case -7: {

				// Right soft key on the more-games screen asks the canvas to stop.
				GameCanvas.requestStop();

				break;
			}

			case -6: {

				// exitRequested marks that the exit came from this screen. Entering state 125 then
				// runs exitGame.
				exitRequested = true;

				GameCanvas.stopSound();

				setState(125, true);

				break;
			}

			}

			break;
		}

		// exit confirmation
		case 124: {

			g.setColor(0x0);
			g.fillRect(0, 0, 240, 320);

			g.setColor(0xFFFFFF);

			g.drawString("确认退出？", 120, 160 - 10, 17);

			drawLeftButton("是", 0xFFFFFF);
			drawRightButton("否", 0xFFFFFF);

			switch (GameCanvas.previousKey) {

			// On the exit question, the right key ("no") returns to the main menu and the left key
			// ("yes") goes to the more-games screen.
			case -7: {

				setState(2, true);
				break;
			}

			case -6: {

				setState(123, true);

				break;
			}

			}

			break;
		}

		// after opening the browser
		case 125: {

			// Until exitDone is set, a prompt is shown, and any key (anything other than
			// 0x0FFFFFFF) reactivates the canvas and returns to the main menu.
			if (!exitDone) {

				g.setColor(0x0);
				g.fillRect(0, 0, 240, 320);

				g.setColor(0xFFFFFF);

				g.drawString("按任意键返回", 120, 160, 17);

				if (GameCanvas.previousKey != 0x0FFFFFFF) {

					GameCanvas.setActive(true);

					setState(2, true);

				}

			}

			break;
		}

		// mode locked in the trial version
		case 126: {

			// Locked-mode notice: only the left key acts, returning to the main menu.
			GameCanvas.fillScreen(0);

			g.setColor(0xFFFFFF);

			g.drawString("成功激活完整版", 120, 160 - 20, 17);

			g.drawString("后开启此模式", 120, 160, 17);

			drawLeftButton("确认", 0xFFFFFF);

			if (GameCanvas.previousKey == -6) {

				setState(2, true);

			}

			break;
		}

		}

		// any key moves to the next message
		if (messageActive && GameCanvas.previousKey != 0x0FFFFFFF) {

			// A key press ends the current message, starts the next one sliding in if any remain,
			// and resets previousKey to 0x0FFFFFFF. Because this runs before the state switch,
			// that press reaches no screen below.
			messageActive = false;

			messageX = 120;

			messageIndex++;

			if (messageIndex < messages.length) {
				showMessage(messages[messageIndex]);
			}

			GameCanvas.previousKey = 0x0FFFFFFF;

		}

		System.out.println("mode==========" + currentState);

		switch (currentState) {

		// title screen
		case 0:

			// any key opens the main menu
			if (GameCanvas.previousKey != 0x0FFFFFFF) {

				// Any key on the title screen opens the main menu.
				setState(2, true);

			}

			// draw menu
			drawMenuFrame(g, 0, true);

			// frameCount cycles through 0 to 7, and image 10 is drawn only in frames 0 to 3, so it
			// blinks at half the frame rate.
			if (frameCount < 4) {
				cvSheet.loadImage(10);
				GameCanvas.graphics.drawImage(cvSheet.currentImage, 120,
						320 - 100, Graphics.TOP | Graphics.HCENTER);
			}

			frameCount++;
			frameCount &= 0x7;

			break;

		// main menu
		case 2:

			// The main menu reuses the title frame shifted 75 px up, without the top part.
			drawMenuFrame(g, -75, false);

			drawMainMenu(g);

			break;

		case 3:

			drawHelpPages(g);

			break;

		case 6:

			// The game screen updates, reads keys, applies a move found by the search, then
			// paints, in that order each frame.
			board.update();

			board.handleKeyInput();

			board.applySearchedMove();

			board.paint(g);

			break;

		case 8:

			drawSystemSettings(g);

			break;

		case 9:

			drawPracticeSetup(g);

			break;

		case 10:

			board.drawSlotMenu(g);

			board.drawSlotPanel(g);

			break;

		// intro animation
		case 11:
			switch (animPhase) {
			case 0:

				drawScrollingBackground(g);

				frameCount++;

				// Phase 0 shows only the background. frameCount is incremented before the test, so
				// it ends at 12 (12 / 2 = 6 > 5), after 12 frames.
				if ((frameCount / 2) > 5) {
					animPhase = 1;
					frameCount = 0;
				}

				break;

			case 1:

				// Phase 1 draws two halves moving toward each other over 10 frames. At frameCount
				// 4 the lower half's bottom is at 29 + 37 = 66 and the upper half's top is at 167
				// - 39 = 128.
				drawScrollingBackground(g);

				// bottom part moving up
				g.drawImage(cvSheet.loadImage(12), 120, 29
						+ 74 * frameCount / 8, Graphics.HCENTER
						| Graphics.BOTTOM);

				// top part moving down
				g.drawImage(cvSheet.loadImage(11), 120, 167 - 78
						* frameCount / 8, Graphics.TOP | Graphics.HCENTER);

				frameCount++;

				if ((frameCount / 2) > 4) {
					animPhase = 2;
					frameCount = 0;
				}

				break;

			case 2:

				drawScrollingBackground(g);

				g.drawImage(cvSheet.loadImage(12), 120, 96,
						Graphics.HCENTER | Graphics.BOTTOM);

				g.drawImage(cvSheet.loadImage(11), 120, 96, Graphics.TOP
						| Graphics.HCENTER);

				g.drawImage(cvSheet.loadImage(16), 120, 48, Graphics.TOP
						| Graphics.HCENTER);

				// Phase 2 changes image every 2 frames. Cases 3 and the default cut 35x23 frames
				// at source x 0 and 35 of image 2, and phase 3 then uses x 70.
				switch (frameCount / 2) {

				case 0:

					cvSheet.loadImage(6);
					g.drawImage(cvSheet.currentImage, 120, 93, Graphics.TOP
							| Graphics.HCENTER);

					break;

				case 1:

					cvSheet.loadImage(7);
					g.drawImage(cvSheet.currentImage, 120, 83, Graphics.TOP
							| Graphics.HCENTER);

					break;

				case 2:

					cvSheet.loadImage(3);
					g.drawImage(cvSheet.currentImage, 120, 86,
							Graphics.TOP | Graphics.HCENTER);

					break;

				case 3:

					cvSheet.loadImage(1);
					g.drawImage(cvSheet.currentImage, 120, 76,
							Graphics.HCENTER | Graphics.TOP);

					cvSheet.loadImage(2);
					SoundPlayer.drawClippedImage(cvSheet.currentImage, 120,
							63, 0, 0, 35, 23, Graphics.HCENTER
									| Graphics.TOP);

					break;

				default:

					cvSheet.loadImage(1);
					g.drawImage(cvSheet.currentImage, 120, 76,
							Graphics.HCENTER | Graphics.TOP);

					cvSheet.loadImage(2);
					SoundPlayer.drawClippedImage(cvSheet.currentImage, 120,
							63, 35, 0, 35, 23, Graphics.HCENTER
									| Graphics.TOP);

					break;

				}

				// Frames 0 to 9 are drawn while incrementing. At frameCount 10 the default image
				// is drawn once more and phase 3 begins with frameCount 0.
				if ((frameCount / 2) <= 4) {
					frameCount++;
				} else {
					animPhase = 3;
					frameCount = 0;
				}

				break;

			default:

				// centered parts
				drawScrollingBackground(g);
				g.drawImage(cvSheet.loadImage(12), 120, 96,
						Graphics.HCENTER | Graphics.BOTTOM);
				g.drawImage(cvSheet.loadImage(11), 120, 96, Graphics.TOP
						| Graphics.HCENTER);
				g.drawImage(cvSheet.loadImage(16), 120, 48, Graphics.TOP
						| Graphics.HCENTER);

				cvSheet.loadImage(1);
				g.drawImage(cvSheet.currentImage, 120, 76, Graphics.HCENTER
						| Graphics.TOP);
				cvSheet.loadImage(2);
				SoundPlayer.drawClippedImage(cvSheet.currentImage, 120, 63,
						70, 0, 35, 23, Graphics.HCENTER | Graphics.TOP);

				// In phase 3, frames 0 to 11 move image 17 right along x = 81 + 78 * f / 12 (f = 6
				// gives 120). Frames 12 to 15 show image 15 instead.
				switch (frameCount / 2) {

				case 6:
				case 7:

					cvSheet.loadImage(15);
					g.drawImage(cvSheet.currentImage, 120 + 1, 51,
							Graphics.HCENTER | Graphics.TOP);

					break;
				default:

					cvSheet.loadImage(17);
					g.drawImage(cvSheet.currentImage, 81 + 78 * frameCount
							/ 12, 53, Graphics.LEFT | Graphics.TOP);

					break;

				}

				frameCount++;

				// The intro ends after 16 frames of phase 3, going to the title screen or the main
				// menu depending on playAgain.
				if (frameCount > 15) {

					frameCount = 0;

					if (playAgain) {
						setState(0, true);
					} else {
						setState(2, true);
					}

				}
				break;
			}

			break;

		case 12:

			board.drawEndgameMenu(g);

			break;

		case 13:

			board.drawStory(g);

			break;

		case 14:

			board.drawLevelList(g);

			break;

		case 15:

			board.drawBookGrid(g);

			break;

		}

		// update current effect on current game state
		effects.render();

		// on top: message
		if (messageActive) {

			drawMessage(g);
			// Returning here leaves out the dialog and toast for any frame in which a message is
			// shown.
			return;

		}

		// yes/no dialog
		if (dialogVisible) {

			switch (GameCanvas.previousKey) {
			case -4:
			case -3:
			case 52:
			case 54: {
				// Left and right keys ('4', '6' or -3, -4) switch between the two answers.
				dialogChoice = dialogChoice == 0 ? 1 : 0;
				break;
			}

			}

			drawDialogBox(g, 50, 160);

			g.setColor(16181684);

			smlSheet.loadImage(20);

			// The 26 px highlight sits behind the left answer at x 105 when dialogChoice is 0, or
			// behind the right one at x 135 otherwise.
			if (dialogChoice == 0) {
				g.fillRect(92, 160, 26, 26);
			} else {
				g.fillRect(122, 160, 26, 26);
			}

			g.setColor(5910543);

			g.drawString(dialogText, 120, 137, 17);

			g.drawString("是", 105, 163, 17);

			g.drawString("否", 135, 163, 17);

		}

		// toast message at end
		drawToast(g);

	}

	/*
	 * menu background with the title parts
	 */
	private void drawMenuFrame(Graphics g, int offset, boolean showTop) {

		// The background goes to GameCanvas.graphics while the title parts go to g.
		drawScrollingBackground(GameCanvas.graphics);

		g.drawImage(cvSheet.loadImage(12), 120, 96 + offset,
				Graphics.HCENTER | Graphics.BOTTOM);

		// The main menu omits the lower title half and image 1. Image 1 is drawn at a fixed y of
		// 76, without the offset.
		if (currentState != 2) {
			g.drawImage(cvSheet.loadImage(11), 120, 96 + offset,
					Graphics.TOP | Graphics.HCENTER);
		}

		if (showTop) {
			g.drawImage(cvSheet.loadImage(16), 120, 48 + offset,
					Graphics.TOP | Graphics.HCENTER);
		}

		if (currentState != 2) {
			cvSheet.loadImage(1);
			g.drawImage(cvSheet.currentImage, 120, 76, Graphics.HCENTER
					| Graphics.TOP);
		}

		if (showTop) {
			cvSheet.loadImage(2);
			SoundPlayer.drawClippedImage(cvSheet.currentImage, 120,
					63 + offset, 70, 0, 35, 23, Graphics.HCENTER
							| Graphics.TOP);
		}

	}

	/*
	 * background with two layers scrolling in opposite directions
	 */
	private void drawScrollingBackground(Graphics g) {

		g.setColor(3679762);
		g.fillRect(0, 0, 240, 320);

		// top banner
		g.drawImage(cvSheet.loadImage(0), 120, 0, Graphics.TOP
				| Graphics.HCENTER);

		cvSheet.loadImage(18);
		g.drawImage(cvSheet.currentImage, 240 - 1, 320 - 1,
				Graphics.RIGHT | Graphics.BOTTOM);

		// The loop runs twice per call, so each frame the front layer moves 8 px right and the
		// back layer 4 px left.
		for (int i = 0; i < 2; i++) {

			cvSheet.loadImage(4);
			// Each layer is drawn twice, 240 px apart, so the screen stays covered while it moves.
			// scrollA goes from 0 to -240 and scrollB from 0 to 240, and each then wraps to 0.
			g.drawImage(cvSheet.currentImage, scrollA, 320, Graphics.LEFT
					| Graphics.BOTTOM);

			g.drawImage(cvSheet.currentImage, scrollA + 240, 320,
					Graphics.LEFT | Graphics.BOTTOM);

			cvSheet.loadImage(5);
			g.drawImage(cvSheet.currentImage, scrollB, 320, Graphics.LEFT
					| Graphics.BOTTOM);

			g.drawImage(cvSheet.currentImage, scrollB - 240, 320,
					Graphics.LEFT | Graphics.BOTTOM);

			scrollB += 4;
			scrollA -= 2;

			if (scrollB > 240) {
				scrollB = 0;
			}

			if (scrollA < -240) {
				scrollA = 0;
			}

		}

		// Image 18 is drawn again after the layers, so it sits on top of them at the bottom right.
		cvSheet.loadImage(18);
		g.drawImage(cvSheet.currentImage, 240 - 1, 320 - 1,
				Graphics.RIGHT | Graphics.BOTTOM);

	}

	/*
	 * help pages with scrollbar on right
	 */
	private void drawHelpPages(Graphics g) {

		switch (GameCanvas.previousKey) {

		case -7: {

			GameCanvas.playOnce(cursorSound);

			// Back returns to the screen that opened help.
			setState(previousState, true);

			break;

		}

		case -4:
		case 54: {

			GameCanvas.playOnce(null);

			// next page
			selectedEntry = GameCanvas.nextIndex(selectedEntry, itemCount,
					true);

			scrollIndex = 0;
			entryCount = entries[selectedEntry].stringCount;

			slideRight = -30;

			break;
		}

		case -3:
		case 52: {

			GameCanvas.playOnce(null);

			// previous page
			selectedEntry = GameCanvas.previousIndex(selectedEntry, itemCount,
					true);

			scrollIndex = 0;
			entryCount = entries[selectedEntry].stringCount;

			slideRight = -30;

			break;
		}

		}

		// Scrolling reads GameCanvas.currentKey, while page changes and back read previousKey.
		switch (GameCanvas.currentKey) {

		// scroll down
		case -2:
		case 56: {

			// Nine lines fit on a page, and down stops once the last line is visible. With 12
			// lines, scrollIndex goes no higher than 3.
			if (scrollIndex + 9 < entryCount) {
				scrollIndex = GameCanvas.nextIndex(scrollIndex, entryCount, false);
			}
			break;

		}

		// scroll up
		case -1:
		case 50: {

			if (scrollIndex > 0) {
				scrollIndex = GameCanvas.previousIndex(scrollIndex, entryCount, false);
			}
			break;
		}

		}

		drawDialogBox(g, 300, 161);

		g.drawImage(smlSheet.loadImage(57), 120, 20,
				Graphics.TOP | Graphics.HCENTER);
		// The page title is cut from image 24 as the 20 px row selectedEntry * 20.
		drawAnchoredImage(g, smlSheet.loadImage(24), 120, 10 + 20, 0,
				selectedEntry * 20, 81, 20, Graphics.HCENTER | Graphics.TOP);

		drawSlidingIcon(g, 75, 165, 40, 10, 6);

		int offsetY = 70;

		// right scroll bar
		g.setColor(11501077);
		g.drawRect(230, 70, 6, 220);

		g.setColor(11501077);
		// The thumb's top is 70 + scrollIndex * 220 / count and its height is min(9, count) * 220
		// / count. With 12 lines at index 3 this gives y 125 and a height of 165.
		g.fillRect(232, 70 + scrollIndex * 220
				/ entries[selectedEntry].stringCount, 3,
				((9 > entries[selectedEntry].stringCount) ? entries[selectedEntry].stringCount
						: 9)
						* 220 / entries[selectedEntry].stringCount);

		g.setColor(8212525);
		// draw text
		for (int i = scrollIndex; i < (scrollIndex + 9) && i < entryCount; i++) {

			// Up to nine lines are drawn from scrollIndex, 22 px apart from y 70.
			g.drawString(entries[selectedEntry].get(i), 50, offsetY, 20);

			offsetY += 22;

		}

		drawRightTab(2);

	}

	/*
	 * apply current setting
	 */
	private void applySetting() {

		// Row -1 is piece style and row 0 is volume. Other rows apply nothing.
		switch (selectedRow) {
		// piece style
		case -1:
			pieceStyleSetting = tempSetting;

			switch (pieceStyleSetting) {
			// random
			case 0:
				// A random style index is taken from randomRange(0, 1).
				board.pieceStyle = GameCanvas.randomRange(0, 1);
				break;
			// by time of day
			case 5:
				// Hours 0 to 7 and 19 to 23 give style 1, 8 to 11 give 0, 12 to 14 give 2, and 15
				// to 18 give 3. For example, 13:00 selects style 2.
				calendar.setTime(new Date());
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				int style;

				if ((hour >= 0) && (hour <= 7))// 夜晚
				{
					style = 1;
				} else if ((hour >= 8) && (hour <= 11)) // 上午
				{
					style = 0;
				} else if ((hour >= 12) && (hour <= 14))// 中午
				{
					style = 2;
				} else if ((hour >= 15) && (hour <= 18))// 下午
				{
					style = 3;
				} else if ((hour >= 19) && (hour <= 23))// 傍晚
				{
					style = 1;
				} else {
					style = 0;
				}
				board.pieceStyle = style;
				break;
			default:
				// Settings 1 to 4 map to board styles 0 to 3.
				board.pieceStyle = pieceStyleSetting - 1;
				break;
			}

			GameCanvas.playOnce(null);
			break;
		// sound volume
		case 0:
			soundLevel = tempSetting;
			// The volume changes at once, and gainSound plays as a sample at the new level.
			GameCanvas.soundVolume = 100 * soundLevel / 5;
			System.out.println(" GCanvas.soundGain =" + GameCanvas.soundVolume);
			GameCanvas.playOnce(gainSound);
			return;
		}

	}

	/*
	 * sync temp setting with current setting
	 */
	private void syncSetting() {

		switch (selectedRow) {

		case -1:
			tempSetting = pieceStyleSetting;
			break;

		case 0:
			tempSetting = soundLevel;
			break;

		}

		// A row change restarts the selection bar growth and the left tab slide.
		animFrame = 0;

		slideLeft = -30;

	}

	/*
	 * system settings: sound volume and rank reset
	 */
	private void drawSystemSettings(Graphics g) {

		drawDialogBox(g, 300, 161);

		g.drawImage(smlSheet.loadImage(57), 120, 20,
				Graphics.TOP | Graphics.HCENTER);
		drawAnchoredImage(g, smlSheet.loadImage(47), 120, 10 + 20, 0, 0, 81,
				20, Graphics.HCENTER | Graphics.TOP);

		// selection bar
		drawBar(39, 146 * animFrame / 3, 130 + 80 * selectedRow - 3, 0, false);

		animFrame++;

		if (animFrame > 3) {
			animFrame = 3;
		}

		for (int i = 0; i < 2; i++) {

			if (i == 1) {
				drawAnchoredImage(g, smlSheet.loadImage(38), 42, 130 + i * 80,
						0, 28, 56, 14, Graphics.LEFT | Graphics.TOP);
			} else {
				drawAnchoredImage(g, smlSheet.loadImage(38), 42, 130 + i * 80,
						0, i * 14, 56, 14, Graphics.LEFT | Graphics.TOP);
			}

			switch (i) {

			// volume gauge
			case 0:

				smlSheet.loadImage(66);

				g.setColor(10186270);

				for (int y = 0; y < 5; y++) {
					g.drawLine(116, 130 + y * 5 - 3, 196, 130 + y * 5 - 3);
				}

				// One 13x22 icon is drawn per volume step, 20 px apart from x 136, over five guide
				// lines.
				for (int y = 0; y < soundLevel; y++) {

					drawAnchoredImage(g, smlSheet.currentImage, 136 + y * 20,
							137, 0, 0, 13, 22,
							Graphics.HCENTER | Graphics.VCENTER);

				}

				break;

			case 1:

				smlSheet.loadImage(38);
				drawAnchoredImage(g, smlSheet.currentImage, 156,
						137 + i * 80, 0, 42, 56, 14,
						Graphics.HCENTER | Graphics.VCENTER);

				break;
			}

		}

		// The left tab appears only on the reset row, and only when the packed value read at 16404
		// differs from 1400. The same test decides below whether a reset is offered.
		if (selectedRow == 1 && GameCanvas.readPackedValue(16404, 0) != 1400) {
			drawLeftTab(2);
		}

		drawRightTab(2);

		if (dialogVisible) {

			switch (GameCanvas.previousKey) {

			case -7: {

				hideDialog();

				break;
			}

			// Confirming with the left answer (choice 0) resets the game records and saves them.
			// Either way the dialog closes and this frame's menu keys are skipped.
			case -6:
			case -5:
			case 53: {

				hideDialog();

				if (dialogChoice == 0) {

					board.resetGameRecords();
					board.saveGameRecords();
				}

				hideDialog();

				return;
			}

			// Key 36864 answers yes, because the difference from 36864 is zero, and resets. Key
			// 36865 only closes the dialog.
			case 36864:
			case 36865: {

				hideDialog();

				if (GameCanvas.previousKey - 36864 == 0) {

					board.resetGameRecords();
					board.saveGameRecords();

					return;
				}

				break;
			}

			}

			return;
		}

		// entry count depending on row
		int count = 0;

		switch (selectedRow) {

		case -1:
			// Volume and piece style wrap through 6 values (0 to 5). The reset row has 1 value, so
			// left and right leave it at 0.
			count = 6;
			break;
		case 0:
			count = 6;
			break;
		case 1:
			count = 1;
			break;
		}

		switch (GameCanvas.previousKey) {

		case -7: {

			GameCanvas.playOnce(cursorSound);

			setState(previousState, true);

			break;

		}

		case -6:
		case -5:
		case 53: {

			// rank reset
			if (selectedRow == 1) {

				// Records cannot be reset while a game is open, which is state 6 as the previous
				// screen. An error toast is shown instead.
				if (previousState == 6) {

					setToastText("请先退出棋局！");

					GameCanvas.playOnce(errorSound);

					return;
				}

				if (GameCanvas.readPackedValue(16404, 0) != 1400) {

					// The reset asks first, with "no" highlighted by default.
					showDialog("确定复位段位积分？", false);

					return;

				}

				// When the value is already at its start, a toast shows for 10 frames, the records
				// are still reset and saved, and the error sound plays.
				showToast("积分已经是初始值了！", 10);

				board.resetGameRecords();
				board.saveGameRecords();
				GameCanvas.playOnce(errorSound);

				return;
			}

			GameCanvas.playOnce(cursorSound);

			setState(previousState, true);

			return;
		}

		case -4:
		case 54: {

			// Left and right change the value with wrap-around, and it takes effect at once.
			tempSetting = GameCanvas.nextIndex(tempSetting, count, true);

			applySetting();

			return;
		}

		case -3:
		case 52: {

			tempSetting = GameCanvas.previousIndex(tempSetting, count, true);

			applySetting();

			return;
		}

		case -2:
		case 56: {

			// Up and down wrap between rows 0 and 1. syncSetting then loads that row's value.
			selectedRow = GameCanvas.nextIndex(selectedRow, 2, true);

			syncSetting();

			GameCanvas.playOnce(null);

			return;
		}

		case -1:
		case 50: {

			selectedRow = GameCanvas.previousIndex(selectedRow, 2, true);

			syncSetting();

			GameCanvas.playOnce(null);

			return;
		}

		default:

			break;
		}

	}

	/*
	 * stores the value of the selected row
	 */
	private void savePracticeSetting() {

		switch (selectedRow) {

		case 0:
			difficulty = tempSetting;
			return;

		case 1:
			sideSetting = tempSetting;
			return;

		case 2:
			openingSetting = tempSetting;

			if (openingSetting == 0) {

				// Choosing opening 0 moves the cursor to the first handicap row. The recursive
				// call stores the current value, 0, as handicaps[0].
				selectedRow = 3;

				savePracticeSetting();

				return;
			}

			// reset handicaps
			for (int i = 0; i < handicaps.length; i++) {
				handicaps[i] = 0;
			}

			return;

		case 3:
		case 4:
		case 5:
			// Rows 3 to 5 map to handicaps 0 to 2.
			handicaps[selectedRow - 3] = tempSetting;
			break;

		}

	}

	/*
	 * load individual values on level menu
	 */
	private void loadPracticeSetting() {

		switch (selectedRow) {

		case 0:
			tempSetting = difficulty;
			break;

		case 1:
			tempSetting = sideSetting;
			break;

		case 2:
			tempSetting = openingSetting;
			break;

		case 3:
		case 4:
		case 5:

			// handicap rows only apply when openingSetting is 0
			if (openingSetting != 0) {
				selectedRow = 0;

				loadPracticeSetting();
				break;
			}

			tempSetting = handicaps[selectedRow - 3];

			break;

		}

		// Resets the growth of the selection bar.
		animFrame = 0;

	}

	/*
	 * practice setup menu
	 */
	private void drawPracticeSetup(Graphics g) {

		// entry count for each row
		int count = 0;

		switch (selectedRow) {

		case 0:
			// Each row has its own value count. Side has 4 values, of which 1 and 3 are stepped
			// over below.
			count = 2;
			break;
		case 1:
			count = 4;
			break;
		case 2:
			count = 3;
			break;
		case 3:
		case 4:
		case 5:
			count = 3;
			break;
		}

		switch (GameCanvas.previousKey) {

		case -7: {

			GameCanvas.playOnce(cursorSound);

			// Back from practice setup replays the intro (state 11).
			setState(11, true);

			break;
		}

		case -6:
		case -5:
		case 53: {

			GameCanvas.playOnce(cursorSound);

			// Confirm starts a game in mode 0 with the stored practice settings.
			startGame(0);

			break;
		}

		case -4:
		case 54: {

			// Odd side values are stepped over. Going right, 0 goes to 1 and on to 2, and 2 goes
			// to 3 and wraps to 0.
			tempSetting = GameCanvas.nextIndex(tempSetting, count, true);

			// values 1 and 3 are skipped in row 1
			if (selectedRow == 1
					&& ((tempSetting == 1) || (tempSetting == 3))) {
				tempSetting += 1;
				tempSetting %= 4;
			}

			savePracticeSetting();

			GameCanvas.playOnce(null);

			break;
		}

		case -3:
		case 52: {

			tempSetting = GameCanvas.previousIndex(tempSetting, count, true);

			// values 1 and 3 are skipped in row 1
			if (selectedRow == 1
					&& ((tempSetting == 1) || (tempSetting == 3))) {
				// Going left, 2 goes to 1 and on to 0. From 0, the wrapped value 3 becomes (3 - 1
				// + 4) % 4 = 2.
				tempSetting -= 1;
				tempSetting += 4;
				tempSetting %= 4;
			}

			savePracticeSetting();

			GameCanvas.playOnce(null);

			break;
		}

		case -2:
		case 56: {

			// Down always cycles through 6 rows. loadPracticeSetting sends hidden handicap rows
			// back to row 0.
			selectedRow = GameCanvas.nextIndex(selectedRow, 6, true);

			loadPracticeSetting();

			GameCanvas.playOnce(null);

			break;
		}

		case -1:
		case 50: {

			// Up cycles through 3 rows when the opening is nonzero and through 6 when it is 0.
			selectedRow = GameCanvas.previousIndex(selectedRow, openingSetting != 0 ? 3 : 6, true);

			loadPracticeSetting();

			GameCanvas.playOnce(null);

			break;
		}

		// direct row selection
		case 4096:
		case 4097:
		case 4098:
		case 4099:
		case 4100:
		case 4101: {

			// Key codes 4096 to 4101 select rows 0 to 5 directly.
			selectedRow = GameCanvas.previousKey - 4096;

			loadPracticeSetting();

			GameCanvas.playOnce(null);

			break;
		}

		}

		drawDialogBox(g, 300, 161);

		g.drawImage(smlSheet.loadImage(57), 120, 20,
				Graphics.TOP | Graphics.HCENTER);

		drawAnchoredImage(g, smlSheet.loadImage(47), 120, 10 + 20, 0, 20,
				81, 20, Graphics.HCENTER | Graphics.TOP);

		// selection bar, shorter for the handicap rows
		drawBar(39 + (selectedRow > 2 ? 30 : 0), (146 - (selectedRow > 2 ? 30 : 0))
				* animFrame / 3, 70 + 35 * selectedRow - 3, 0, false);

		animFrame++;

		if (animFrame > 3) {
			animFrame = 3;
		}

		for (int i = 0; i < 3; i++) {
			drawAnchoredImage(g, smlSheet.loadImage(38), 67, 70 + i * 35, 0,
					14 * (i + 5), 56, 14, Graphics.LEFT | Graphics.TOP);
		}

		for (int i = 0; i < 3; i++) {
			drawAnchoredImage(g, smlSheet.loadImage(60), 42, 70 + i * 35 - 3,
					selectedRow == i ? 20 : 0, 0, 20, 20,
					Graphics.LEFT | Graphics.TOP);
		}

		// render values: difficulty, side, opening, handicaps
		for (int i = 0; i < 3; i++) {

			switch (i) {

			case 0:
				// Each value label is a 14 px strip of image 36. Difficulty uses strips from 0,
				// side from 3 and opening from 7.
				drawAnchoredImage(g, smlSheet.loadImage(36), 163, 70
						+ i * 35, 0, 14 * (0 + difficulty), 41, 14,
						Graphics.HCENTER | Graphics.TOP);

				break;

			case 1:
				drawAnchoredImage(g, smlSheet.loadImage(36), 163, 70
						+ i * 35, 0, 14 * (3 + sideSetting), 41, 14,
						Graphics.HCENTER | Graphics.TOP);

				break;

			case 2:
				drawAnchoredImage(g, smlSheet.loadImage(36), 163, 70
						+ i * 35, 0, 14 * (7 + openingSetting), 41, 14,
						Graphics.HCENTER | Graphics.TOP);

				for (int j = 0; j < handicaps.length; j++) {

					// Handicap j sits at y 140 + 35 * j, below the three main rows.
					int rowY = 70 + i * 35 + j * 35 + 35;

					smlSheet.loadImage(59);
					drawAnchoredImage(g, smlSheet.currentImage, 79, rowY, 0,
							j * 17, 38, 17, Graphics.LEFT | Graphics.TOP);

					if (selectedRow == (j + 3)) {
						drawSlidingIcon(g, 120, 146, rowY + 2,
								Graphics.LEFT | Graphics.TOP,
								Graphics.LEFT | Graphics.TOP);
					}

					// handicap digits from right to left
					int value = handicaps[j];

					int digitY = rowY + 3;
					int digitX = 136;

					smlSheet.loadImage(32);

					if (value == 0) {

						drawAnchoredImage(GameCanvas.graphics,
								smlSheet.currentImage, 136, digitY, 0, 0, 9, 12,
								Graphics.LEFT | Graphics.TOP);

					} else {

						// Digits are drawn from right to left, each one 9 px before the last. For
						// example, 27 draws a 7 at x 136 and then a 2 at x 127.
						while (value > 0) {

							drawAnchoredImage(GameCanvas.graphics,
									smlSheet.currentImage, digitX, digitY,
									value % 10 * 9, 0, 9, 12,
									Graphics.LEFT | Graphics.TOP);

							value /= 10;
							digitX -= 9;

						}

					}

				}

				break;

			}

		}

		// highlight for selected menu option
		if (selectedRow <= 2) {
			// The sliding arrows surround the value of a main row. Handicap rows get their own
			// arrows inside the loop above.
			drawSlidingIcon(g, 143, 183, 70 + 35 * selectedRow,
					Graphics.RIGHT | Graphics.TOP, Graphics.LEFT | Graphics.TOP);
		}

		drawLeftTab(2);
		drawRightTab(2);

	}

	/*
	 * draws an arrow and its mirror image moving back and forth
	 */
	private void drawSlidingIcon(Graphics g, int leftX, int rightX,
								 int y, int leftAnchor, int rightAnchor) {

		smlSheet.loadImage(4);

		// The left copy moves left and the mirrored right copy moves right by the same
		// shakeOffset.
		g.drawImage(smlSheet.currentImage, leftX - shakeOffset,
				y, leftAnchor);

		GameCanvas.drawMirrored(smlSheet.currentImage, rightX + shakeOffset,
				y, rightAnchor);

		// shakeOffset goes from 0 up to 6, turns around, and goes down to -1. All callers share
		// it, so two calls in one frame move it twice as fast.
		shakeOffset += shakeDir;

		if ((shakeOffset > 5) || (shakeOffset < 0)) {
			shakeDir = -shakeDir;
		}

	}

	/*
	 * starts a game
	 */
	public final void startGame(int mode) {

		// gameMode is set before the board reset, so that reset can read the new mode.
		gameMode = mode;

		board.resetGame(true);

		setState(6, true);

	}

	/*
	 * main menu
	 */
	private void drawMainMenu(Graphics g) {

		// Seven entries, 29 px apart from y 100. Each frame image 13 is drawn, then a label strip
		// from image 8.
		for (int i = 0; i < 7; i++) {

			cvSheet.loadImage(13);
			g.drawImage(cvSheet.currentImage, 120, 100 + i * 29,
					Graphics.HCENTER | Graphics.TOP);

			// label index of each entry packed in 4 bits
			cvSheet.loadImage(8);
			// Each entry's label row is taken from one 4-bit group of 0x6534210. Entries 0 to 6
			// give rows 0, 1, 2, 4, 3, 5, 6, so entries 3 and 4 swap their labels.
			drawAnchoredImage(g, cvSheet.currentImage, 120, 100 + i * 29
					+ 5, 0, 18 * ((0x6534210 >> (i << 2)) & 0xF),
					90, 18, Graphics.HCENTER | Graphics.TOP);

			// highlighted entry slides in from both sides
			if (selectedIndex == i) {

				cvSheet.loadImage(14);

				// The selected entry's two halves slide in from 120 px out, moving 60 px per frame
				// (120, 60, 0). The full-width label from image 9 appears once they meet.
				GameCanvas.drawMirrored(
						cvSheet.currentImage,
						120 + slideX,
						100 + i * 29 - 1,
						Graphics.LEFT | Graphics.TOP);

				g.drawImage(cvSheet.currentImage, 120 - slideX,
						100 + i * 29 - 1, Graphics.RIGHT | Graphics.TOP);

				if (slideX == 0) {
					cvSheet.loadImage(9);
					drawAnchoredImage(g, cvSheet.currentImage, 120,
							100 + i * 29 + 2, 0,
							25 * ((0x6534210 >> (i << 2)) & 0xF), 115, 25,
							Graphics.HCENTER | Graphics.TOP);
				}

				slideX -= 60;

				if (slideX < 0) {
					slideX = 0;
				}

			}

		}

		// While the exit dialog is open, keys only answer it. Yes goes to the more-games screen
		// and no closes the dialog.
		if (dialogVisible) {

			switch (GameCanvas.previousKey) {

			case -7: {

				GameCanvas.playOnce(cursorSound);

				hideDialog();

				break;
			}

			case -6:
			case -5:
			case 53: {

				GameCanvas.playOnce(cursorSound);

				hideDialog();

				if (dialogChoice == 0) {

					setState(123, true);

					return;
				}

				hideDialog();

				return;
			}

			case 36864:
			case 36865: {

				GameCanvas.playOnce(cursorSound);

				hideDialog();

				if (GameCanvas.previousKey - 36864 == 0) {

					setState(123, true);

					return;
				}

				break;
			}

			}

			return;
		}

		int op = -1;

		// handle user input
		switch (GameCanvas.previousKey) {

		case -6:
		case -5:
		case 53: {

			GameCanvas.playOnce(cursorSound);

			// Confirm stores the selected entry in op, which the switch below turns into a state
			// change.
			op = selectedIndex;

			break;
		}

		case -2:
		case 56: {

			GameCanvas.playOnce(null);
			selectedIndex = GameCanvas.nextIndex(selectedIndex, 7, true);
			slideX = 120;

			break;
		}

		case -1:
		case 50: {

			GameCanvas.playOnce(null);
			selectedIndex = GameCanvas.previousIndex(selectedIndex, 7, true);
			slideX = 120;

			break;
		}

		}

		switch (op) {

		case 0: {
			// Practice is blocked only when the request is unfinished and the info screen has
			// already been seen.
			if (!OrderRequest.ready && introShown) {
				return;
			}
			setState(9, true);
			return;

		}

		case 1: {
			// Entries 1 and 2 lead to the locked-mode notice while the request is unfinished.
			if (!OrderRequest.ready) {
				setState(126, true);
				return;
			}

			setState(10, true);

			return;

		}

		case 2: {
			if (!OrderRequest.ready) {
				setState(126, true);
				return;
			}
			setState(12, true);

			return;

		}

		case 3: {
			// Entry 3 stops the music and goes to state 125, which runs exitGame when it is
			// entered.
			GameCanvas.stopSound();
			setState(125, true);

			return;

		}

		case 4: {

			setState(8, true);

			return;

		}

		case 5: {

			setState(3, true);

			return;

		}

		case 6: {

			GameCanvas.playOnce(cursorSound);

			// Entry 6 asks before exiting, with "no" highlighted by default.
			showDialog("确定退出？", false);

			break;

		}

		}

	}

	/*
	 * left tab sliding in at the bottom
	 */
	public final void drawLeftTab(int id) {

		// slideLeft grows by 15 per frame from -30 and stops at 40 (-30, -15, 0, 15, 30, 40). The
		// 40 px bar slides in from the left edge until it covers x 0 to 40.
		drawBar(slideLeft - 40, 40, 320 - 20 - 2, 2, false);
		slideLeft += 15;

		if (slideLeft >= 40) {
			slideLeft = 40;
		}

		smlSheet.loadImage(31);
		drawAnchoredImage(GameCanvas.graphics, smlSheet.currentImage,
				slideLeft - 40 + 5, 315, 0, 0, 35, 17,
				Graphics.LEFT | Graphics.BOTTOM);

	}

	/*
	 * right tab sliding in at the bottom
	 */
	public final void drawRightTab(int id) {

		// The mirror of drawLeftTab. With width -40 the bar fills x 240 - slideRight to 280 -
		// slideRight, so at 40 it covers x 200 to 240.
		drawBar(240 - slideRight + 40, -40, 320 - 20 - 2, 2, false);
		slideRight += 15;

		if (slideRight >= 40) {
			slideRight = 40;
		}

		smlSheet.loadImage(31);
		drawAnchoredImage(GameCanvas.graphics, smlSheet.currentImage,
				240 - slideRight + 40 - 5, 315, 35, 0, 35, 17,
				Graphics.RIGHT | Graphics.BOTTOM);

	}

	/*
	 * draws a colored bar with a round end, negative width grows to the left
	 */
	public final void drawBar(int start, int width, int y, int id,
							  boolean symmetric) {

		// no color for this id
		if (id < 0 || id >= colors.length) {
			// Only ids 0 to 3 have a color. Any other id draws nothing.
			return;
		}

		int col = colors[id];

		boolean reverse = width < 0;

		GameCanvas.graphics.setColor(col);

		// A negative width is drawn from start + width. For example, start 100 and width -40 fill
		// x 60 to 100 with a 20 px high bar.
		GameCanvas.graphics.fillRect(reverse ? start + width : start, y, Math.abs(width), 20);

		if (reverse) {

			// The rounded end is image 61 + id, placed at the far end of the bar. symmetric adds a
			// mirrored end at start as well.
			GameCanvas.drawMirrored(smlSheet.loadImage(61 + id), start + width, y,
					Graphics.TOP | Graphics.RIGHT);

			if (symmetric) {
				GameCanvas.graphics.drawImage(smlSheet.loadImage(61 + id),
						start, y, Graphics.TOP | Graphics.LEFT);
			}

		} else {

			GameCanvas.graphics.drawImage(smlSheet.loadImage(61 + id), start + width,
					y, Graphics.TOP | Graphics.LEFT);

			if (symmetric) {
				GameCanvas.drawMirrored(smlSheet.loadImage(61 + id), start, y,
						Graphics.TOP | Graphics.RIGHT);

			}

		}

	}

	/*
	 * draws a region of an image, converting the anchor to top-left
	 */
	public static void drawAnchoredImage(Graphics g, Image image, int x, int y,
										 int sx, int sy, int swidth, int sheight, int anchor) {

		int x0 = x;
		int y0 = y;

		// The anchor is turned into a top-left corner. For example, x 120, width 81 and HCENTER
		// give x0 = 120 - 40 = 80.
		if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
			x0 = x - swidth;
		}

		if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
			y0 = y - sheight;
		}

		if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
			x0 -= swidth >> 1;
		}

		if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
			y0 -= sheight >> 1;
		}

		// The clip keeps only the swidth x sheight area, and the whole sheet is drawn shifted by
		// (sx, sy). The full-screen clip set afterwards replaces any clip the caller had set.
		g.setClip(x0, y0, swidth, sheight);

		g.drawImage(image, x0 - sx, y0 - sy, Graphics.LEFT | Graphics.TOP);

		g.setClip(0, 0, 240, 320);

	}

	public final void showDialog(String dialogText, boolean defaultYes) {

		dialogVisible = true;
		// defaultYes highlights the left answer (choice 0). Otherwise the right one is
		// highlighted.
		dialogChoice = defaultYes ? 0 : 1;
		this.dialogText = dialogText;

	}

	public final void hideDialog() {

		dialogVisible = false;
		dialogText = "";

	}

	/*
	 * box of the given height centered on offsetY
	 */
	public final void drawDialogBox(Graphics g, int size, int offsetY) {

		// h is 10 px above the body, where the top cap goes. For example, size 300 at 161 gives h
		// 1, a body from 11 to 311, and the bottom cap at 311.
		int h = offsetY - (size / 2) - 10;

		g.setClip(0, h + 10, 240, size);

		// The 29 px tile is repeated size / 29 + 1 times so the last partial tile reaches the
		// clipped band's end.
		for (int i = 0; i < (size / 29) + 1; i++) {

			g.drawImage(smlSheet.loadImage(7), 120, h + 10 + i * 29,
					Graphics.HCENTER | Graphics.TOP);

		}

		g.setClip(0, 0, 240, 320);

		smlSheet.loadImage(9);
		g.drawImage(smlSheet.currentImage, 120, h, Graphics.HCENTER
				| Graphics.TOP);

		smlSheet.loadImage(5);
		g.drawImage(smlSheet.currentImage, 120, offsetY + size / 2,
				Graphics.HCENTER | Graphics.TOP);

	}

	/**
	 * Moves the toast box up or down from the screen center until the next showToast or
	 * setToastText.
	 */
	public final void setToastOffset(int offsetY) {
		toastOffsetY = offsetY;
	}

	public final void showToast(String text, int duration) {

		// The duration is set before the text, and the timer starts at 1, so a duration of 10
		// keeps the toast for 9 drawn frames.
		toastDuration = duration;

		setToastText(text);

		toastOffsetY = 0;

	}

	private void setToastText(String text) {

		toastOffsetY = 0;

		toastTimer = 1;

		this.toastText = text;

		// Toast text wraps at 200 px. drawToast shows at most the first two lines.
		toastLineWidths = StringTable.breakLines(this.toastText, 200, 6);

	}

	/*
	 * clears the toast and dialog before the intro story starts
	 */
	public final void prepareIntro() {

		hideToast();
		hideDialog();

	}

	public final void hideToast() {

		toastTimer = 0;
		toastLineWidths = null;
		// Hiding also sets the duration back to 10, so a later setToastText without showToast
		// keeps it for 9 frames.
		toastDuration = 10;

	}

	public final void showMessages(String[] texts) {

		messages = texts;
		messageIndex = 0;

		// Shows the first text at once. render moves on to each later one on a key press. texts
		// must hold at least one entry.
		showMessage(messages[messageIndex]);

	}

	private void showMessage(String text) {

		// Messages share toastText and toastLineWidths with the toast, so a toast set while a
		// message is shown replaces the message's text.
		this.toastText = text;

		toastLineWidths = StringTable.breakLines(this.toastText, 200, 6);

		messageX = 120;
		messageActive = true;

	}

	/*
	 * message sliding in from the right
	 */
	private void drawMessage(Graphics g) {

		if (!messageActive) {
			return;
		}

		int l = messageX;

		// The box is 22 px per line plus 2, centered on y 160. Only the text slides.
		int boxHeight = 22 * toastLineWidths[0] + 2;

		drawDialogBox(g, boxHeight, 160);

		int t = 160 - (boxHeight / 2);

		if (toastLineWidths[0] == 1) {

			g.setColor(8212525);

			// The text starts at x 240 and reaches the center at x 120 after 12 frames of moving
			// 10 px.
			g.drawString(toastText, l + 120, t + 2, 17);

		} else {

			// at most 2 lines
			for (int i = 0, pos = 0; (i < 2) && (i < toastLineWidths[0]); i++) {

				if (i == 0) {
					pos = 0;
				} else {
					pos += toastLineWidths[i];
				}

				int end = (i + 1 >= toastLineWidths[0]) ? toastText.length()
						: (pos + toastLineWidths[i + 1]);

				if (end >= toastText.length()) {
					end = toastText.length();
				}

				g.setColor(8212525);

				g.drawString(toastText.substring(pos, end), l + 120, t + 2 + (i * 22),
						17);

			}

		}

		messageX -= 10;

		if (messageX < 0) {
			messageX = 0;
		}

	}

	private void drawToast(Graphics g) {

		if (toastTimer <= 0) {
			return;
		}

		// Same layout as drawMessage, shifted by toastOffsetY. Line i is drawn at t + 2 + 22 * i.
		int boxHeight = 22 * toastLineWidths[0] + 2;

		drawDialogBox(g, boxHeight, 160 + toastOffsetY);

		int t = 160 - (boxHeight / 2) + toastOffsetY;

		if (toastLineWidths[0] == 1) {

			g.setColor(8212525);

			g.drawString(toastText, 120, t + 2, 17);

		} else {

			// at most 2 lines
			for (int i = 0, pos = 0; (i < 2) && (i < toastLineWidths[0]); i++) {

				if (i == 0) {
					pos = 0;
				} else {
					pos += toastLineWidths[i];
				}

				int end = (i + 1 >= toastLineWidths[0]) ? toastText.length()
						: (pos + toastLineWidths[i + 1]);

				if (end >= toastText.length()) {
					end = toastText.length();
				}

				g.setColor(8212525);

				g.drawString(toastText.substring(pos, end), 120, t
						+ 2 + (i * 22), 17);

			}

		}

		toastTimer++;

		// -1 keeps the toast visible
		if (toastDuration == -1) {
			return;
		}

		if (toastTimer >= toastDuration) {
			hideToast();
		}

	}

	/**
	 * Event 1 starts the board search. Other codes are ignored.
	 */
	public static void notifyBoardEvent(int eventCode) {

		switch (eventCode) {

			case 1:

				board.runSearch();

				break;
		}

	}

	/*
	 * draws text split at the given line widths, centered on the screen
	 */
	private static void drawWrappedText(Graphics g, String text, int x, int y,
										int align, int color, byte[] lengths) {

		g.setFont(GameCanvas.font);
		g.setColor(color);

		// Lines are drawn 20 px apart from y, centered at x 120, using the same layout as
		// toastLineWidths. The last line runs to the end of the text, and empty ranges are
		// skipped.
		for (int i = 0, pos = 0; i < lengths[0]; i++) {

			if (i == 0) {
				pos = 0;
			} else {
				pos += lengths[i];
			}

			int end = (i + 1 >= lengths[0]) ? text.length()
					: (pos + lengths[i + 1]);

			if (end >= text.length()) {
				end = text.length();
			}

			if (pos < end) {

				g.drawString(text.substring(pos, end), 120, y + (20 * i),
						17);

			}

		}

	}

	private static void drawTextLines(Graphics g, String[] lines, int x, int y,
									  int align, int color, int unused) {

		// Each line is drawn in black at x 5, one font height plus 2 below the previous one,
		// starting at y 20.
		for (int i = 0; i < lines.length; i++) {

			g.setFont(GameCanvas.font);
			g.setColor(0x000000);
			g.drawString(lines[i], 5, 20 + (GameCanvas.font.getHeight() + 2) * i,
					Graphics.TOP | Graphics.LEFT);

		}

	}

	/*
	 * stores a finished activation and shows the result
	 */
	public final void playOnceFromMenu() {

		// Stores the outcome of a finished request as in the activation screen. Either way the
		// activation result screen (120) is requested.
		if (OrderRequest.ready) {

			soundOn = true;

			if (((OrderRequest) null).success) {

				GameCanvas.writeByteAt((byte) 0x01, 0x44A1);

				GameCanvas.saveRecords();

			} else {

				soundMode = 1;

				GameCanvas.writeByteAt((byte) 0x01, 0x4491);

				GameCanvas.saveRecords();

			}

		}

		setState(120, true);

	}

	/*
	 * opens the more games page and ends the game
	 */
	private void exitGame() {

		exitDone = false;

		if ("Nokia".equals("Samsung")) {

			try {

				openMoreGamesPage();

			} catch (Exception ex) {
			}

			if (exitRequested) {
				exitDone = true;
				STA.instance.notifyDestroyed();
			}

			return;
		}

		if ("Nokia".equals("sonyericsson")) {

			try {

				openMoreGamesPage();

			} catch (Exception ex) {

				if (exitRequested) {
					exitDone = true;
					STA.instance.notifyDestroyed();
				}

				return;

			}

			exitDone = true;

			STA.instance.notifyDestroyed();

			return;

		}

		// Any failure to open the page is ignored. exitDone is then set and notifyDestroyed is
		// called on STA.instance.
		try {

			openMoreGamesPage();

		} catch (Exception ex) {
		}

		exitDone = true;

		STA.instance.notifyDestroyed();

	}

	/*
	 * opens the more games page in the browser
	 */
	private static void openMoreGamesPage() throws ConnectionNotFoundException {

		// Hands a fixed web address to platformRequest. A ConnectionNotFoundException goes to the
		// caller, which ignores it.
		STA.instance.platformRequest("http://portal.example/gamecms/go/jpgd");

	}

}
