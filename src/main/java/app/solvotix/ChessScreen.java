/*
 * Runs one Chinese chess (Xiangqi) screen as a frame-by-frame state machine. Callers request a
 * state with setNextState, update() commits it and runs that state's setup once, paint() draws the
 * state and advances its animation every frame, handleKeyInput() reads the keys, and
 * applySearchedMove() plays the move that runSearch() left in pendingMove once GameLoop reports it
 * loaded. The engine Position holds the rules and the real board, while boardPieces is a display
 * copy that is refreshed only after move animations, so a moving piece can still be read at its
 * origin. A player move passes through states 50, 51, 52 and 70, the computer's reply through 71,
 * 74, 72 and 73 back to 49, and a hint reuses the search with the sides swapped through 60, 61, 75
 * and 62. The same object also draws the chapter map, the book and famous-game puzzle lists and
 * the rated slot menu, and keeps puzzle progress and rated saves in the packed record store.
 */
package app.solvotix;

import app.game.GameCanvas;
import app.game.StringTable;
import app.image.ImageArchive;
import engine.search.Position;
import engine.search.SearchEngine;
import javax.microedition.lcdui.Graphics;

/**
 * Solvotix game screen: board drawing, move handling, search hand-off, animations,
 * endgame puzzles (残局), rank progression, map and slot menus.
 */
public final class ChessScreen {
    /**
     * State index shared by update, paint, handleKeyInput and applySearchedMove: 2 to 8 are the
     * result, rank, menu, opening and side-swap screens, 49 to 75 the turn cycle, and 90 the
     * replay prompt.
     */
    private int currentState;
    /**
     * Set by update() to the state being left, so leaving one of the move animations (51, 62, 72)
     * can turn drawSelection back on.
     */
    private int previousState = -1;
    /**
     * -1 means no change is requested. Any other value is committed by the next update() call, so
     * a state chosen during paint takes effect one frame later.
     */
    private int pendingState = -1;
    private ChessGame game;
    private boolean ready = true;
    private int spinnerFrame = 0; // frame of the small "thinking" indicator
    private boolean scoreRising = false; // score is rising on the rank screen
    private boolean scoreFalling = false; // score is falling on the rank screen
    /**
     * Each particle array has 20 columns times particleFrames groups. Element i + j * 20 is column
     * i of group j, and group j starts moving on frame j.
     */
    private int[] particleX;
    private int[] particleY;
    private int[] particleFrame;
    private int[] particleSpeed; // vertical direction of each particle (+1 / -1)
    private int[] particleTarget; // base X each particle jitters around
    /**
     * initParticles replaces this value with 6, and the same value also sizes the particle arrays.
     */
    private int particleFrames = 4; // number of animation frames per particle
    private int particleType = 0;
    private int[] particlePattern = {0xf000f, 0x100011, 0x100011, 0x50005}; // frame size: width | height << 16
    /**
     * Frames drawn since initParticles. The opening and side-swap reveals copy board rows on
     * frames 4, 6, 8, 10 and 12 and finish on frame 15.
     */
    private int frameIndex = 0;
    /**
     * Slot whose portrait drawPortrait is sliding in. When the slot changes, the slide restarts
     * from x = 0.
     */
    private int portraitSlot = 0;
    private int iconX = 0;
    /**
     * Second story speaker; once it is set to 11, iconTargetX is no longer reset, so its slide
     * position is kept.
     */
    private int iconSlot = 0;
    private int iconTargetX = 0;
    private TextPlayer textPlayer = null;
    /**
     * Frame counter of drawCursorIcon. Values 0-1, 2-3, 4-5 and 6 upward add one more part each,
     * and list moves reset it so the build-up replays.
     */
    private int cursorFrame = 0;
    private int listOffset = 0;
    private int endgameSource = 0; // endgame source: 0 = chapter, 1 = book, 2 = famous games
    /**
     * Scroll step of a header text that is too wide to fit; each step moves the text 4 pixels to
     * the left.
     */
    private int textScroll = 0;
    /**
     * Slot panel stage: 0 means the bar is opening, 1 the portrait is sliding in, 2 the info frame
     * is dropping. setSlot sets it back to 1.
     */
    private int panelState = 0;
    private int panelY = 0;
    /**
     * Phase of the banner and curtain animations: 0 entering, 1 holding, 2 leaving. phaseCount
     * counts the held frames up to 21.
     */
    private int phaseTimer;
    private int phaseCount;
    /**
     * Frame count of the check and capture effects in states 52 and 73.
     */
    private int animTicks = 0;
    private boolean lastMoveCaptured = false; // the last move captured a piece
    private boolean sidesSwapped = false; // sides are swapped for a hint while the board keeps its view
    private boolean drawSelection = true; // draw the piece that is currently moving at its origin
    private boolean gameOver = false; // the game has ended
    /**
     * Set when a move has been made this turn, by handleSelect or by the hint path in state 61.
     * After the computer's move, a finished game goes to the result screen only while this flag is
     * set.
     */
    private boolean capturePending = false;
    /**
     * True once an undo snapshot is stored. undoMove clears it, and so does swapping sides.
     */
    private boolean undoAvailable = false;
    /**
     * Set by a player or hint move. evaluateResult turns on undo only while this flag is set.
     */
    private boolean movePending = false;
    /**
     * True while drawMap is still moving the map toward its target. The first frame at rest after
     * a pan starts the marker's unlock animation.
     */
    private boolean panning = false;
    /**
     * When false, flipIfNeeded gives the player engine side 0; when true, the player takes the
     * other side. Screen squares then go through Position.flipSquare for drawing and for input.
     */
    private boolean flipped = false;
    /**
     * true lets the opening banner slide in from the right. false places it past the left edge, so
     * drawBanner finishes at once and the board appears without a banner.
     */
    private boolean fromMenu = true;
    private int targetPixelX = 0;
    private int targetPixelY = 0;
    /**
     * -1 when idle, otherwise the direction of the running cursor slide: 0 right, 1 down, 2 left,
     * 3 up. New cursor keys are ignored until the slide ends.
     */
    private int cursorDirection = -1;
    private int dialogAction = 0; // action run when the confirm dialog is accepted
    /**
     * Thinking-indicator step 0..5; paint draws that many 6-pixel bars and wraps back to 0.
     */
    private int pulseFrame = 0;
    private int bannerStep = 0;
    /**
     * Vertical offset in pixels applied to the board and header images. The check effect sets it
     * to 5 on two frames, which makes them jump.
     */
    private int shakeOffset = 0;
    private int cursorBlink = 0;
    private int cursorX;
    private int cursorY;
    /**
     * Frames the current cursor slide has run. After four frames of 8 pixels, updateCursor snaps
     * the cursor onto its cell.
     */
    private int cursorTimer = 0;
    /**
     * Pixel centres of the animated move's origin and target, taken from getScreenPos.
     */
    private int fromX;
    private int fromY;
    private int toX;
    private int toY;
    /**
     * Frames needed to cross the move: the larger of the column and row distances in whole cells,
     * and at least 1 so the interpolation never divides by zero.
     */
    private int moveSteps;
    private int stepIndex = 0;
    private int cursorCol;
    private int cursorRow;
    /**
     * Square of the piece the player has picked up, 0 when none; the code only ever tests it for >
     * 0.
     */
    private int selectedFrom;
    /**
     * Encoded move being animated or applied: the player's move, the hint from the search, or the
     * computer's reply.
     */
    private int pendingMove;
    /**
     * Index into resultMessages, set by evaluateResult or by a resignation; -1 while the game is
     * running.
     */
    private byte lastResult = -1;
    /**
     * Origin square of the move being animated. drawBoard skips this square while drawSelection is
     * false, so the piece is not drawn twice.
     */
    private int selectedCell = 0;
    private int targetIndex = 0;
    /**
     * Cell pitch in pixels. resetGame works it out as 26 for the 240 by 320 screen.
     */
    private int cellSize;
    private int screenWidth;
    private int screenHeight;
    private int boardOriginX;
    private int boardOriginY;
    /**
     * Horizontal centre of the banner. drawBanner moves it 30 pixels per frame and reports the end
     * once it passes minus half the banner width.
     */
    private int bannerX = 0;
    /**
     * Top edge of the falling curtain in state 5.
     */
    private int curtainY = -20;
    /**
     * Rank screen phase: 1 to 9 are lead-in frames, 10 counts points, 12 plays a promotion, 13 a
     * demotion, and 14 means finished.
     */
    private int rankPhase = 0;
    private int animFrame = 0;
    /**
     * Number of frames each promotion frame is held on screen.
     */
    private int animStep = 2;
    /**
     * Map image offset. drawMap moves it up to 5 pixels per axis per frame toward targetX and
     * targetY.
     */
    private int panX = 0;
    private int panY = 0;
    private int targetX = 0;
    private int targetY = 0;
    /**
     * Marker index the map is panning to; its unlock animation runs when the pan ends. -1 before
     * any pan.
     */
    private int shownChapter = -1;
    /**
     * Horizontal drift of the map decorations. It bounces between -1 and 21 because the direction
     * flips only once a bound has been crossed.
     */
    private int decorShift = 0;
    private int decorDir = 1;
    private int presetIndex = 0; // opening preset used in free play
    private int scoreDelta = 0; // points still to add to or remove from the score
    /**
     * First visible row of the book grid. scrollMax is the total number of rows, 17 for 99 puzzles
     * at 6 per row.
     */
    private int scrollTop = 0;
    private int scrollMax = 0;
    private int visibleRows = 8;
    private int columnsPerRow = 6;
    /**
     * Left inset of the book grid in pixels.
     */
    private int gridOffset = 15;
    private int menuCursorSel = 0;
    /**
     * Slot highlighted on the map menu. It also indexes the saved board, turn counters and flip
     * flag of the running rated game.
     */
    private int slotIndex = 0;
    /**
     * Map entry: 0 is the book list and 1..10 are chapters. Chapter data uses chapterIndex - 1.
     */
    private int chapterIndex = 0;
    /**
     * Famous game 0..3. Its progress cell is 1100 + famousGame and its unlock flag is
     * unlockedBooks[10 + famousGame].
     */
    private int famousGame = 0;
    private int endgameIndex = 0;
    /**
     * Book puzzle 0..98, stored at offset 10 + bookPuzzle inside its chapter's 110-cell block.
     */
    private int bookPuzzle = 0;
    /**
     * Book list entry 0..10: 0 opens the famous games, 1..10 open the books.
     */
    private int chapterCursor = 0;
    /**
     * Opening step of the slot bar: -1 after initSlotMenu and 100 once the bar is fully open.
     */
    private int titleSlide = 0;
    private int flashFrame = 0;
    private int titleX = 0;
    private int titleStage = 0;
    private boolean[] unlockedBooks; // 10 books + 4 famous games
    /**
     * 1104 cells: ten blocks of 110 (10 chapter puzzles followed by 99 book puzzles), then the 4
     * famous games at 1100..1103.
     */
    private boolean[] solvedCells; // puzzles solved
    private boolean[] openedCells; // puzzles opened
    /**
     * Chapters 0..9; map entry i reads chapterUnlocked[i - 1].
     */
    private boolean[] chapterUnlocked;
    /**
     * Display copy of the engine's 256-square board. It lags behind position.squares until a move
     * animation ends.
     */
    private byte[] boardPieces = new byte[256];
    /**
     * One value per map marker: 99 locked, 100 unlocked, 1..6 frames of the unlock animation.
     */
    private int[] markerStates = new int[11];
    /**
     * Undo snapshots. undoBoard holds the position after the last computer move, and backupBoard
     * holds the position after the computer move before that.
     */
    private byte[] backupBoard = new byte[256];
    private byte[] undoBoard = new byte[256];
    /**
     * Squares of the computer's last move, packed as row | column << 16 by boardCoords. -1 hides
     * the marker.
     */
    private int lastFrom;
    private int lastTo;
    private Position position = new Position();
    /**
     * Searches on the shared position object. runSearch leaves the result in pendingMove.
     */
    private SearchEngine searchEngine = new SearchEngine(position, 12);
    /**
     * Static search limit, picked from searchTimes by difficulty, by rated slot, or as index 3 for
     * puzzles.
     */
    private static int searchTime = 500;
    /**
     * Rated saves: 4 slots of 256 squares each; slot s starts at s << 8.
     */
    private byte[] savedBoards = new byte[1024];
    /**
     * Rated score. level indexes rankNames and levelScores, and both start at the rank-4 threshold
     * of 1400.
     */
    private int score = 1400;
    private int level = 4;
    /**
     * Added to the board and piece image indices to choose which art set is drawn.
     */
    public int pieceStyle = 0;
    /**
     * Difficulty 0..3 in free play, copied from slotIndex in rated games. It selects the portrait,
     * the header strip, the search time and the move voice.
     */
    private int selectedSlot = 0;
    private boolean[] slotFlipped = new boolean[4];
    private int[] slotRedTurns = new int[4];
    private int[] slotBlackTurns = new int[4];
    /**
     * Turn counters used outside rated games. When the sides swap, the two counters swap with
     * them.
     */
    private int blackTurnCount;
    private int redTurnCount;
    private boolean[] slotHasSave = new boolean[4];
    private static final String[] rankNames = {"\u4e5d\u7ea7\u68cb\u58eb", "\u516b\u7ea7\u68cb\u58eb",
            "\u4e03\u7ea7\u68cb\u58eb", "\u516d\u7ea7\u68cb\u58eb", "\u4e94\u7ea7\u68cb\u58eb",
            "\u56db\u7ea7\u68cb\u58eb", "\u4e09\u7ea7\u68cb\u58eb", "\u4e8c\u7ea7\u68cb\u58eb",
            "\u4e00\u7ea7\u68cb\u58eb", "\u4e09\u7ea7\u5927\u5e08", "\u4e8c\u7ea7\u5927\u5e08",
            "\u4e00\u7ea7\u5927\u5e08", "\u7279\u7ea7\u5927\u5e08"}; // 13 ranks, lowest first
    /**
     * Rank n is reached at levelScores[n]. Rank 4 needs 1400 and rank 5 needs 1500, so a new
     * player starts exactly on the rank-4 threshold.
     */
    private static final int[] levelScores = {0, 1100, 1200, 1300, 1400, 1500, 1600, 1700, 1800, 2000, 2200, 2400, 2600}; // score needed for each rank
    private static final String[] resultMessages = {"\u606d\u559c\u4f60,\u80dc\u5229!", "\u5f88\u9057\u61be,\u4f60\u8f93\u4e86!",
            "\u606d\u559c\u4f60,\u7535\u8111\u957f\u6253\u4f5c\u8d1f!", "\u5f88\u9057\u61be,\u957f\u6253\u4f5c\u8d1f!",
            "\u53cc\u65b9\u90fd\u4e0d\u53d8\u5316,\u8f9b\u82e6\u4e86!", "\u8d85\u8fc7\u9650\u7740,\u8f9b\u82e6\u4e86!"}; // game result messages
    private static final String[] bookNames = {"\u8861\u5c71\u68cb\u7ecf", "\u53a8\u4e2d\u79d8", "\u5012\u6d77\u795e\u673a",
            "\u5415\u8bed", "\u65e0\u53cc\u8c31", "\u5927\u660e\u5f8b", "\u8001\u8d26\u672c", "\u76d7\u5fb7\u7ecf",
            "\u6d17\u51a4\u5f55", "\u706d\u95e8\u68cb\u9635"}; // 10 chess book names
    private static final String[] bookPages = {"\u4e03\u661f\u805a\u4f1a", "", "", "\u86af\u8693\u964d\u9f99", "", "",
            "\u91ce\u9a6c\u64cd\u7530", "", "", "\u5343\u91cc\u72ec\u884c"}; // famous game page won with each book, empty if none
    private static final String[] bookTitles = {"\u4e03\u661f\u805a\u4f1a", "\u86af\u8693\u964d\u9f99",
            "\u91ce\u9a6c\u64cd\u7530", "\u5343\u91cc\u72ec\u884c"}; // the four famous games
    /**
     * For example, the first entry 3997773 is 61 * 65536 + 77, which gives x = 77 and y = 61.
     */
    private static final int[] markerPositions = {3997773, 11993254, 8323328, 9896154, 5832915, 9044126, 13631587, 2359493, 3080312,
            6422576, 5439629}; // map positions: x | y << 16
    private static final int[] decorPositions = {131285, 524358, 9699379, 7143699, 14483675}; // decorative map positions
    private static final int[] sparkStartFrames = {0, 2, 4}; // start frames of the demotion sparks
    private static final int[] sparkPositions = {7143517, 7012461, 7602275, 7340143, 7274591, 7471215, 7733341, 7929961, 7798877,
            7602286, 7995503, 8257635}; // demotion spark positions
    /**
     * Each value packs a sprite column in bits 0-2, x in bits 3-15 and y from bit 16 upward. Row k
     * is shown for animStep frames.
     */
    private static final int[][] promotionFrames = {{7996256, 7865144, 7537513, 7537465, 7668458, 8389394, 7078747, 7275243, 7340955},
            {8192736, 8323976, 8717232, 6947593, 7537433, 7406457, 7472114, 7865154, 8127298, 8717058, 7078843, 7865195},
            {6750936, 6882208, 8848176, 8323705, 7799593, 8717249, 6882090, 8061874, 8192738, 7340923, 7603171, 7602859},
            {6161017, 6423553, 9175801, 6030146, 7078730, 7668602, 7930650, 7341051, 8127443, 8520483, 8061603},
            {6292082, 6161378, 7471658, 8782674, 7472139, 9241563, 9110179, 6947571}}; // promotion animation frames
    /**
     * Maps a map entry (0 for the book list, 1..10 for chapters) to its marker index and to the
     * row of its name images. Entry 0 uses marker 10.
     */
    private static final int[] chapterOrder = {10, 5, 1, 2, 4, 9, 0, 7, 6, 8, 3};
    /**
     * Index 10 serves the famous games and index 11 the story's second speaker. The header,
     * drawPortrait and playMoveSound all read this table the same way.
     */
    private static final int[] portraitOrder = {10, 0, 8, 7, 1, 9, 5, 2, 4, 6, 3, 11}; // opponent portrait for each entry
    /**
     * Index 3, the longest limit, is also used for every puzzle.
     */
    private static final int[] searchTimes = {200, 300, 500, 800}; // search limits per difficulty

    /**
     * Keeps the owning game for toasts, dialogs, shared images and starting new modes.
     */
    public ChessScreen(ChessGame game) {
        this.game = game;
    }

    /**
     * Refreshes the whole display copy from the engine. It is called when a move animation ends,
     * on the result screen, when the opening reveal finishes and after an undo.
     */
    private void copyEngineBoard() {
        for (int i = 0; i < 256; i++) {
            this.boardPieces[i] = this.position.squares[i];
        }
    }

    /**
     * Copies one display row 0..9, which is engine rank row + 3; row 0 covers squares 48..63. The
     * opening uses it to reveal the board from the middle outward.
     */
    private void syncRow(int row) {
        for (int i = 0; i < 16; i++) {
            this.boardPieces[(row + 3 << 4) + i] = this.position.squares[(row + 3 << 4) + i];
        }
    }

    /**
     * Commits a requested state change and sets up the new state.
     */
    public final void update() {
        // With nothing requested, the current state keeps running and gets no fresh setup.
        if (this.pendingState < 0) {
            return;
        }
        this.previousState = this.currentState;
        this.currentState = this.pendingState;
        this.pendingState = -1;

        if (!this.ready) {
            this.ready = true;
            return;
        }

        // Every state that is entered restarts the banner and curtain phases.
        this.phaseTimer = 0;
        this.phaseCount = 0;

        // Leaving a move animation: draw the moved piece normally again
        switch (this.previousState) {
            case 51:
            case 62:
            case 72:
                this.drawSelection = true;
                break;
            default:
                break;
        }
        // Cleared on every change. Only states 60 and 61 set it again, so the swapped view in
        // getScreenPos and boardCoords applies only while the hint search runs.
        this.sidesSwapped = false;

        switch (this.currentState) {
            // Result banner: a win (0 or 2) places the centred banner just past the right edge, a
            // loss (1 or 3) resets the curtain above the screen, and the other results only show
            // the message.
            case 2:
                // Result banner
                copyEngineBoard();
                switch (this.lastResult) {
                    case 0:
                    case 2:
                        GameCanvas.playOnce(ChessGame.victorySound);
                        this.bannerX = 240 + ChessGame.smlSheet.imageWidth(8) / 2;
                        break;
                    case 1:
                    case 3:
                        GameCanvas.playOnce(ChessGame.loseSound);
                        this.curtainY = -20;
                        break;
                    default:
                        break;
                }
                // The index comes from evaluateResult or from a resignation; both set lastResult
                // before this state is requested.
                this.game.showToast(resultMessages[this.lastResult], -1);
                this.game.setToastOffset(-30);
                return;

            // Remembers the direction of the change, so the promotion and demotion tests in paint
            // fire only for the matching direction.
            case 3:
                // Rank screen
                this.scoreRising = this.scoreDelta > 0;
                this.scoreFalling = this.scoreDelta < 0;
                break;
            case 4:
                return;
            case 5:
                return;
            // Opening: a game started from the menu slides the banner in from the right. A restart
            // places it off the left edge so it ends at once. The particles all start on the
            // centre line.
            case 7:
                GameCanvas.playOnce(ChessGame.startSound);
                if (this.fromMenu) {
                    this.bannerX = 240 + ChessGame.smlSheet.imageWidth(8) / 2;
                } else {
                    this.bannerX = -ChessGame.smlSheet.imageWidth(8) / 2 - 1;
                }
                initParticles(20, 0);
                return;
            // Swap sides: the display board empties and refills row by row in paint, then the
            // computer moves from state 70. The counters swap along with the sides, and undo is
            // dropped.
            case 8: {
                // Swap sides
                this.flipped = !this.flipped;
                this.slotFlipped[this.selectedSlot] = !this.slotFlipped[this.selectedSlot];
                int swap = this.blackTurnCount;
                this.blackTurnCount = this.redTurnCount;
                this.redTurnCount = swap;
                this.movePending = false;
                this.undoAvailable = false;
                initParticles(20, 0);
                clearBoard();
                this.lastFrom = -1;
                this.lastTo = -1;
                return;
            }
            // A one-frame stop before the player's turn in state 50, so the turn's setup runs
            // again.
            case 49:
                this.setNextState(50);
                return;
            // Player's turn starts with nothing picked up.
            case 50:
                this.lastMoveCaptured = false;
                this.selectedFrom = 0;
                return;
            // Player's move animation. The engine already holds the move, but boardPieces does not
            // yet.
            case 51:
                startMoveAnim(0);
                return;
            case 52:
                startMoveEffect(0);
                return;
            // Hint: flip the sides so the search plays for the player, while sidesSwapped keeps
            // the drawn board where it was.
            case 60:
                this.sidesSwapped = true;
                this.flipped = !this.flipped;
                this.setNextState(61);
                return;
            // Search for the hint. applySearchedMove waits for GameLoop.isLoaded() before playing
            // the move left in pendingMove.
            case 61:
                this.lastMoveCaptured = false;
                this.sidesSwapped = true;
                this.pulseFrame = 0;
                GameLoop.startLoad(1);
                return;
            // Hint move animation. movePending lets the next stored snapshot turn on undo.
            case 62:
                this.movePending = true;
                startMoveAnim(0);
                return;
            // After the player's move, evaluateResult(-1) judges the position as the player's move
            // and stores no snapshot.
            case 70:
                if (this.evaluateResult(-1)) {
                    // Game over - show result
                    this.setNextState(2);
                    return;
                }
                this.setNextState(71);
                return;
            // Computer's search, the same as state 61 but without the side swap.
            case 71:
                this.lastMoveCaptured = false;
                this.pulseFrame = 0;
                GameLoop.startLoad(1);
                return;
            // Computer's move animation; startMoveAnim(1) also records the last-move marker.
            case 72:
                startMoveAnim(1);
                return;
            case 73:
                startMoveEffect(1);
                return;
            // Before the computer's move, the marker descends from the top edge to the origin
            // square.
            case 74:
                prepareHintAnim(1);
                return;
            // Reverts the hint's side swap, then brings the marker up from the bottom edge to the
            // hint's origin.
            case 75:
                this.flipped = !this.flipped;
                prepareHintAnim(0);
                return;
            // Replay prompt; paint's state 90 handles the answer.
            case 90:
                this.game.showDialog("\u518d\u6765\u4e00\u5c40\uff1f", true);
                return;
            default:
                break;
        }
    }

    /**
     * Prepares the hint marker animation towards the origin of the pending move.
     * @param direction 0 = marker comes from the bottom, 1 = from the top
     */
    private void prepareHintAnim(int direction) {
        // Start point just below (y 330) or above (y -10) the 320-pixel screen, at the horizontal
        // centre.
        int x = 0;
        int y = 0;
        switch (direction) {
            case 0:
                x = 120;
                y = 330;
                break;
            case 1:
                x = 120;
                y = -10;
                break;
            default:
                break;
        }
        this.selectedCell = Position.moveFrom(this.pendingMove);
        int sqPacked = getScreenPos(this.selectedCell);
        this.targetPixelX = sqPacked & 0xffff;
        this.targetPixelY = sqPacked >> 16;

        // Worked example: from (120, 330) to a cell at (145, 290) with 26-pixel cells gives max(25
        // / 26, 40 / 26) = max(0, 1) = 1 step.
        this.moveSteps = Math.max(Math.abs(this.targetPixelX - x) / this.cellSize, Math.abs(this.targetPixelY - y) / this.cellSize);
        // Keeps the division in drawHintAnim away from zero when the target lies within one cell
        // of the start.
        if (this.moveSteps < 1) {
            this.moveSteps = 1;
        }
        this.stepIndex = 0;
    }

    /**
     * After a move animation: play the check or capture effect, or continue directly.
     * @param isComputer 1 = after the computer's move, 0 = after the player's move
     */
    private void startMoveEffect(int isComputer) {
        // After the computer's move the turn returns to the player (49); after the player's move
        // the result check follows (70).
        int nextState = isComputer == 1 ? 49 : 70;
        // A check takes precedence over a capture. paint runs that effect and then requests the
        // next state; with neither, the next state is requested here at once.
        if (this.position.inCheck()) {
            this.playMoveSound(isComputer, 0);
        } else if (this.lastMoveCaptured) {
            this.playMoveSound(isComputer, 1);
        } else {
            this.setNextState(nextState);
        }
        this.animTicks = 0;
    }

    /**
     * Plays the check or capture sound; the computer uses another voice for some opponents.
     * @param side 1 = computer
     * @param mode 0 = check, 1 = capture
     */
    private void playMoveSound(int side, int mode) {
        if (side == 1) {
            boolean altVoice;
            // Free play and rated games choose the voice by difficulty slot. Puzzles choose it by
            // the opponent portrait of the chapter, the book entry, or the famous games
            // (portraitOrder[10]).
            if (ChessGame.gameMode != 1 && ChessGame.gameMode != 0) {
                int opponent = 0;
                switch (this.endgameSource) {
                    case 0:
                        opponent = portraitOrder[this.chapterIndex];
                        break;
                    case 1:
                        opponent = portraitOrder[this.chapterCursor];
                        break;
                    case 2:
                        opponent = portraitOrder[10];
                        break;
                    default:
                        break;
                }
                // Portraits 0, 2, 7 and 9 use the alternative sounds. The player's own moves
                // always use the normal ones.
                altVoice = opponent == 0 || opponent == 2 || opponent == 7 || opponent == 9;
            } else {
                altVoice = this.selectedSlot == 0 || this.selectedSlot == 2;
            }
            if (altVoice) {
                GameCanvas.playOnce(mode == 0 ? ChessGame.checkSoundAlt : ChessGame.captureSoundAlt);
                return;
            }
        }
        GameCanvas.playOnce(mode == 0 ? ChessGame.checkSound : ChessGame.captureSound);
    }

    /**
     * Counts the pending move and prepares the piece animation for it.
     * @param mover 0 = player's move, 1 = computer's move
     */
    private void startMoveAnim(int mover) {
        // Hides the piece at its origin in drawBoard; drawMoveAnim draws it instead. When
        // pendingMove is 0, this is the only change.
        this.drawSelection = false;
        if (this.pendingMove > 0) {
            // Rated games count turns per slot so the numbers survive in the save; the other modes
            // use the plain counters.
            if (mover == 0) {
                if (ChessGame.gameMode == 1) {
                    this.slotRedTurns[this.slotIndex]++;
                } else {
                    this.redTurnCount++;
                }
            } else if (mover == 1) {
                if (ChessGame.gameMode == 1) {
                    this.slotBlackTurns[this.slotIndex]++;
                } else {
                    this.blackTurnCount++;
                }
            }
            this.selectedCell = Position.moveFrom(this.pendingMove);
            this.targetIndex = Position.moveTo(this.pendingMove);
            int from = boardCoords(this.selectedCell);
            int to = boardCoords(this.targetIndex);
            // Only the computer's move is remembered for the last-move marker. boardCoords packs
            // row | column << 16 in the argument order of getCellPos.
            if (mover == 1) {
                // Remember the computer's move for the move marker
                this.lastFrom = from;
                this.lastTo = to;
            }

            int sqPacked = getScreenPos(this.selectedCell);
            this.fromX = sqPacked & 0xffff;
            this.fromY = sqPacked >> 16;
            int toPacked = getScreenPos(this.targetIndex);
            this.toX = toPacked & 0xffff;
            this.toY = toPacked >> 16;

            // Example: a move of 4 rows with 26-pixel cells gives 104 / 26 = 4 steps, so the piece
            // covers one cell per frame.
            this.moveSteps = Math.max(Math.abs(this.toX - this.fromX) / this.cellSize, Math.abs(this.toY - this.fromY) / this.cellSize);
            if (this.moveSteps < 1) {
                this.moveSteps = 1;
            }
            this.stepIndex = 0;
        }
    }

    /**
     * Requests a state change that is committed by update().
     */
    private void setNextState(int nextState) {
        // Also sets ready again, so update() runs the new state's setup.
        this.ready = true;
        this.pendingState = nextState;
    }

    /**
     * Continues after a game has ended, depending on the game mode.
     */
    private void continueAfterGame() {
        switch (ChessGame.gameMode) {
            case 0:
                // Free play asks whether to play again.
                this.setNextState(90);
                return;
            case 1: {
                // Rated game: compute the score change
                int weight = 10;
                // Weight by difficulty slot: 10, 11, 14 and 16 for slots 0 to 3. Harder opponents
                // move the score further.
                switch (this.selectedSlot) {
                    case 0:
                        weight = 10;
                        break;
                    case 1:
                        weight = 11;
                        break;
                    case 2:
                        weight = 14;
                        break;
                    case 3:
                        weight = 16;
                        break;
                    default:
                        break;
                }
                // Wins (0 and 2) count +10, losses (1 and 3) -10, and a draw by repetition or the
                // move limit (4 and 5) +5.
                int outcome = 0;
                switch (this.lastResult) {
                    case 0:
                    case 2:
                        outcome = 10;
                        break;
                    case 1:
                    case 3:
                        outcome = -10;
                        break;
                    case 4:
                    case 5:
                        outcome = 5;
                        break;
                    default:
                        break;
                }

                int rate;
                // The rate shrinks as the score grows: 32 below 2000, 24 below 2400, 16 below
                // 2800, and 8 from 2800 up.
                if (this.score < 2000) {
                    rate = 32;
                } else if (this.score < 2400) {
                    rate = 24;
                } else if (this.score < 2800) {
                    rate = 16;
                } else {
                    rate = 8;
                }

                // Integer division truncates toward zero. A win on slot 2 at 1400 gives 32 * 14 *
                // 10 / 100 = 44; a loss on slot 0 at 2100 gives 24 * 10 * -10 / 100 = -24.
                this.scoreDelta = rate * weight * outcome / 100;
                this.setNextState(3);
                return;
            }
            case 2: {
                // Endgame puzzle: return to its list and record a win
                switch (this.endgameSource) {
                    // Return to the list the puzzle came from: the chapter map (12), a book grid
                    // (15) or the famous games (14).
                    case 0:
                        ChessGame.setState(12, false);
                        break;
                    case 1:
                        ChessGame.setState(15, false);
                        break;
                    case 2:
                        ChessGame.setState(14, false);
                        break;
                    default:
                        break;
                }
                // Only wins record progress. Chapters and books use chapter - 1 as the block, and
                // book puzzles sit 10 cells into that block.
                switch (this.lastResult) {
                    case 0:
                    case 2:
                        switch (this.endgameSource) {
                            case 0:
                                this.unlockCell(0, this.chapterIndex - 1, this.endgameIndex);
                                return;
                            case 1:
                                this.unlockCell(0, this.chapterCursor - 1, this.bookPuzzle + 10);
                                return;
                            case 2:
                                this.unlockCell(1, -1, this.famousGame);
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            }
            default:
                break;
        }
    }

    /**
     * Handles key input for the result, rank and board states.
     */
    public final void handleKeyInput() {
        switch (this.currentState) {
            // On the result screen, a select key or code 36866 closes the message and continues
            // according to the mode.
            case 2:
                switch (GameCanvas.previousKey) {
                    case -5:
                    case 53:
                    case 36866:
                        this.game.hideToast();
                        this.continueAfterGame();
                        break;
                    default:
                        break;
                }
                return;

            // Rank screen: keys are ignored while points are still being counted.
            case 3:
                switch (GameCanvas.previousKey) {
                    case -6:
                    case -5:
                    case 53:
                        if (this.scoreDelta == 0) {
                            // Clear the slot's saved game
                            int base = this.slotIndex << 8;
                            for (int i = base; i < base + 256; i++) {
                                this.savedBoards[i] = 0;
                            }
                            this.slotBlackTurns[this.slotIndex] = 0;
                            this.slotRedTurns[this.slotIndex] = 0;
                            this.slotHasSave[this.slotIndex] = false;
                            this.slotFlipped[this.slotIndex] = false;
                            this.saveGameRecords();
                            this.flipped = !this.flipped;
                            this.slotFlipped[this.slotIndex] = this.flipped;
                            this.saveGameRecords();
                            // Restores the in-memory orientation after the second save.
                            this.flipped = !this.flipped;
                            this.slotFlipped[this.slotIndex] = this.flipped;
                            ChessGame.requestState(10);
                        }
                        break;
                    default:
                        break;
                }
                return;

            case 50: {
                switch (GameCanvas.previousKey) {
                    // -6 opens the in-game menu in state 6.
                    case -6:
                        this.setNextState(6);
                        break;
                    case -5:
                    case 53:
                        this.handleSelect();
                        break;
                    // Key 49 is undo in free play and puzzles only. It restores the snapshot, or
                    // shows a message with the error sound when no snapshot exists.
                    case 49:
                        // Undo, only in free play and endgames
                        if (ChessGame.gameMode != 0 && ChessGame.gameMode != 2) {
                            break;
                        }
                        if (this.undoAvailable) {
                            this.undoMove();
                            this.setNextState(50);
                            break;
                        }
                        this.game.showToast("\u73b0\u5728\u4e0d\u80fd\u6094\u68cb\uff01", 10);
                        GameCanvas.playOnce(ChessGame.errorSound);
                        break;
                    // Key 51 asks for a hint, except in rated games.
                    case 51:
                        if (ChessGame.gameMode != 1) {
                            this.setNextState(60);
                        }
                        break;
                    default:
                        break;
                }
                // Cursor movement
                switch (GameCanvas.currentKey) {
                    // Movement reads currentKey, so a held key moves again as soon as the previous
                    // slide ends. The indices wrap over 9 columns and 10 rows: column 8 moving
                    // right gives (8 + 1 + 9) % 9 = 0, and row 0 moving up gives (0 - 1 + 10) % 10
                    // = 9.
                    case -4:
                    case 54:
                        if (this.cursorDirection < 0) {
                            this.cursorDirection = 0;
                            this.cursorCol = (this.cursorCol + 1 + 9) % 9;
                            this.cursorRow = (this.cursorRow + 10) % 10;
                        }
                        break;
                    case -3:
                    case 52:
                        if (this.cursorDirection < 0) {
                            this.cursorDirection = 2;
                            this.cursorCol = (this.cursorCol - 1 + 9) % 9;
                            this.cursorRow = (this.cursorRow + 10) % 10;
                        }
                        break;
                    case -2:
                    case 56:
                        if (this.cursorDirection < 0) {
                            this.cursorDirection = 1;
                            this.cursorCol = (this.cursorCol + 9) % 9;
                            this.cursorRow = (this.cursorRow + 1 + 10) % 10;
                        }
                        break;
                    case -1:
                    case 50:
                        if (this.cursorDirection < 0) {
                            this.cursorDirection = 3;
                            this.cursorCol = (this.cursorCol + 9) % 9;
                            this.cursorRow = (this.cursorRow - 1 + 10) % 10;
                        }
                        break;
                    default:
                        break;
                }
                // Direct cell selection
                if (GameCanvas.previousKey >= 4096 && GameCanvas.previousKey <= 4352) {
                    // Direct codes are 4096 + row * 9 + column; for example 4096 + 22 gives row 2,
                    // column 4, which is then handled like a select key.
                    int cellInput = GameCanvas.previousKey - 4096;
                    this.cursorRow = cellInput / 9;
                    this.cursorCol = cellInput % 9;
                    this.handleSelect();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Runs the selected entry of the free play menu.
     */
    private void runFreePlayMenu() {
        // Free play menu, eight entries. Dialog entries only store dialogAction; paint's state 6
        // runs that action when the dialog is confirmed.
        switch (this.menuCursorSel) {
            case 0:
                this.setNextState(50);
                return;
            case 1:
                // Undo succeeds only while a snapshot exists; either way the player returns to
                // state 50.
                if (this.undoAvailable) {
                    this.undoMove();
                    this.setNextState(50);
                    return;
                }
                this.setNextState(50);
                this.game.showToast("\u73b0\u5728\u4e0d\u80fd\u6094\u68cb\uff01", 10);
                GameCanvas.playOnce(ChessGame.errorSound);
                return;
            case 2:
                this.setNextState(60);
                return;
            case 3:
                this.setNextState(8);
                return;
            // Restarting is confirmed first; action 4 then restarts through resetGame.
            case 4:
                this.dialogAction = 4;
                this.game.showDialog("\u91cd\u65b0\u5f00\u5c40\uff0c\u7ee7\u7eed\uff1f", false);
                return;
            case 5:
                this.setNextState(50);
                // Returns to the board while the outer game switches to its own state 8 or 3.
                ChessGame.requestState(8);
                return;
            case 6:
                this.setNextState(50);
                ChessGame.requestState(3);
                return;
            case 7:
                // Action 3 leaves to outer state 11 without saving.
                this.dialogAction = 3;
                this.game.showDialog("\u5207\u78cb\u68cb\u5c40\u4e0d\u4fdd\u5b58\uff0c\u7ee7\u7eed\uff1f", false);
                break;
            default:
                break;
        }
    }

    /**
     * Runs the selected entry of the rated game menu.
     */
    private void runRatedMenu() {
        // Rated menu, five entries: continue, resign, two outer screens, and save and leave.
        switch (this.menuCursorSel) {
            case 0:
                this.setNextState(50);
                return;
            case 1:
                // Resigning is confirmed first; action 0 then records a loss, which scores like
                // any other loss.
                this.dialogAction = 0;
                this.game.showDialog("\u653e\u5f03\u5224\u8d1f\uff0c\u7ee7\u7eed\uff1f", false);
                return;
            case 2:
                this.setNextState(50);
                ChessGame.requestState(8);
                return;
            case 3:
                this.setNextState(50);
                ChessGame.requestState(3);
                return;
            case 4:
                // Action 1 saves the slot and leaves to outer state 10.
                this.dialogAction = 1;
                this.game.showDialog("\u68cb\u5c40\u5df2\u5b58\u50a8\uff0c\u7ee7\u7eed\uff1f", false);
                break;
            default:
                break;
        }
    }

    /**
     * Runs the selected entry of the endgame menu.
     */
    private void runEndgameMenu() {
        // Puzzle menu, seven entries. It offers undo and a hint like free play, and restarts only
        // the puzzle.
        switch (this.menuCursorSel) {
            case 0:
                this.setNextState(50);
                return;
            case 1:
                if (this.undoAvailable) {
                    this.undoMove();
                    this.setNextState(50);
                    return;
                }
                this.setNextState(50);
                this.game.showToast("\u73b0\u5728\u4e0d\u80fd\u6094\u68cb\uff01", 10);
                GameCanvas.playOnce(ChessGame.errorSound);
                return;
            case 2:
                // Action 31 reloads the same puzzle through resetGame.
                this.dialogAction = 31;
                this.game.showDialog("\u91cd\u65b0\u5f00\u59cb\u6b8b\u5c40\uff0c\u7ee7\u7eed\uff1f", false);
                return;
            case 3:
                this.setNextState(60);
                return;
            case 4:
                this.setNextState(50);
                ChessGame.requestState(8);
                return;
            case 5:
                this.setNextState(50);
                ChessGame.requestState(3);
                return;
            case 6:
                // Action 33 returns to the list the puzzle came from without recording progress.
                this.dialogAction = 33;
                this.game.showDialog("\u6b8b\u5c40\u4e0d\u5b58\u76d8\uff0c\u7ee7\u7eed\uff1f", false);
                break;
            default:
                break;
        }
    }

    /**
     * Applies the computer's move once the background search has finished.
     */
    public final void applySearchedMove() {
        switch (this.currentState) {
            // Hint search finished: the engine plays the suggested move for the player at once,
            // and the display catches up after the animation in state 62.
            case 61:
                if (GameLoop.isLoaded()) {
                    this.position.makeMove(this.pendingMove);
                    // A capture resets the engine's history. lastMoveCaptured later selects the
                    // capture effect.
                    if (this.position.captured()) {
                        this.lastMoveCaptured = true;
                        this.position.resetHistory();
                    }
                    this.selectedCell = Position.moveFrom(this.pendingMove);
                    this.selectedFrom = this.selectedCell;
                    this.capturePending = false;
                    // The hint continues only when the move has an origin above 0; otherwise the
                    // state stays at 61.
                    if (this.selectedFrom > 0) {
                        this.capturePending = true;
                        this.setNextState(75);
                    }
                }
                break;

            case 71:
                if (GameLoop.isLoaded()) {
                    this.position.makeMove(this.pendingMove);
                    // Only the sign of this value matters to evaluateResult. Any of 7, 5 or 3
                    // marks the computer's move, so the undo snapshot is stored.
                    int check = this.position.inCheck() ? 7 : this.position.captured() ? 5 : 3;
                    if (this.position.captured()) {
                        this.lastMoveCaptured = true;
                        this.position.resetHistory();
                    }
                    this.gameOver = this.evaluateResult(check);
                    // The result screen needs both a finished game and a move made this turn;
                    // otherwise the computer's move is announced by the marker in state 74.
                    if (this.gameOver && this.capturePending) {
                        this.setNextState(2);
                        break;
                    }
                    this.setNextState(74);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the current state each frame.
     */
    public final void paint(Graphics graphics) {
        switch (this.currentState) {
            case 2:
                this.drawBoard(graphics);
                // Wins draw banner label 4 with the message lifted 30 pixels. Losses draw label 5
                // and fall through to the normal offset that draws (4, 5) use without a banner.
                switch (this.lastResult) {
                    case 0:
                    case 2:
                        this.drawBanner(graphics, 4);
                        this.game.setToastOffset(-30);
                        return;
                    case 1:
                    case 3:
                        this.drawBanner(graphics, 5);
                        // falls through
                    case 4:
                    case 5:
                        this.game.setToastOffset(0);
                        break;
                    default:
                        break;
                }
                return;

            case 3: {
                // Rank screen: count the score up or down
                this.drawBoard(graphics);
                // The first nine frames are a lead-in. Frame 9 moves one point, and from frame 10
                // on one point moves every frame.
                if (this.rankPhase < 10) {
                    this.rankPhase++;
                    if (this.rankPhase == 9) {
                        if (this.scoreDelta > 0) {
                            this.scoreDelta--;
                            this.score++;
                        } else if (this.scoreDelta < 0) {
                            this.scoreDelta++;
                            this.score--;
                        }
                    }
                }
                // Counting phase (rankPhase 10). Promotion fires when a rising score sits exactly
                // on the next threshold. Demotion fires when a falling score has just dropped one
                // below the current threshold; for example, at rank 4 a drop to 1399 gives
                // levelScores[4] == 1399 + 1.
                if (this.rankPhase >= 10 && this.rankPhase < 11) {
                    if (this.level < 12 && levelScores[this.level + 1] - this.score == 0 && this.scoreRising) {
                        this.rankPhase = 12;
                        GameCanvas.playOnce(null);
                        this.animFrame = 0;
                    }
                    if (this.level > 0 && levelScores[this.level] == this.score + 1 && this.scoreFalling) {
                        this.rankPhase = 13;
                        this.animFrame = 0;
                        GameCanvas.playOnce(null);
                    }
                    if (this.scoreDelta > 0) {
                        this.scoreDelta--;
                        this.score++;
                    } else if (this.scoreDelta < 0) {
                        this.scoreDelta++;
                        this.score--;
                    }
                }
                // The score never goes below 0.
                if (this.score < 0) {
                    this.score = 0;
                }
                this.drawBoard(graphics);
                this.game.drawDialogBox(graphics, 106, 160);
                // Four rows, 24 pixels apart: the points still to move, the score, the rank image
                // and the points to the next rank.
                for (int i = 0; i < 4; i++) {
                    ChessGame.smlSheet.loadImage(39);
                    ChessGame.drawAnchoredImage(graphics, ChessGame.smlSheet.currentImage, 78, 117 + i * 24, 0, i * 14, 55, 14, 17);
                    switch (i) {
                        case 0:
                            this.drawNumber(126, 117 + i * 24, this.scoreDelta);
                            break;
                        case 1:
                            this.drawNumber(126, 117 + i * 24, this.score);
                            break;
                        case 2:
                            // The rank image offset counts down from the top rank: level 12 takes
                            // offset 0 and level 4 takes (12 - 4) * 14 = 112.
                            ChessGame.drawAnchoredImage(graphics, ChessGame.smlSheet.loadImage(25), 126, 117 + i * 24, 0, (12 - this.level) * 14, 56, 14, 20);
                            break;
                        case 3: {
                            // Points left to the next rank; none at the top rank
                            int remaining = this.level < 12 ? levelScores[this.level + 1] - this.score : 0;
                            if (remaining < 0) {
                                remaining = 0;
                            }
                            this.drawNumber(126, 117 + i * 24, remaining);
                            break;
                        }
                        default:
                            break;
                    }
                }
                // Promotion lasts ten frames: row k of promotionFrames shows on frames 2k and 2k +
                // 1. At frame 10 the level rises, and counting resumes, or the screen finishes if
                // no points remain.
                if (this.rankPhase == 12) {
                    // Promotion animation
                    if (this.animFrame >= this.animStep * 5) {
                        this.level++;
                        this.rankPhase = this.scoreDelta == 0 ? 14 : 10;
                    }
                    if (this.animFrame / this.animStep < 5) {
                        ChessGame.eeSheet.loadImage(15);
                        int[] frame = promotionFrames[this.animFrame / this.animStep];
                        for (int i = 0; i < frame.length; i++) {
                            // Unpacks x from bits 3-15 and y from bit 16 upward, shifted by (25,
                            // 50), and uses bits 0-2 to choose a 17-pixel column.
                            ChessGame.drawAnchoredImage(graphics, ChessGame.eeSheet.currentImage, (frame[i] >> 3 & 0x1fff) + 25,
                                    (frame[i] >> 16) + 50, (frame[i] & 7) * 17, 0, 17, 16, 3);
                        }
                        ChessGame.eeSheet.loadImage(0);
                        // The two side ornaments blink on even frames.
                        if (this.animFrame % 2 == 0) {
                            ChessGame.drawAnchoredImage(graphics, ChessGame.eeSheet.currentImage, 35, 165, 0, 0, 10, 11, 20);
                            ChessGame.drawAnchoredImage(graphics, ChessGame.eeSheet.currentImage, 205, 165, 0, 0, 10, 11, 24);
                        }
                        this.animFrame++;
                    }
                }
                // Demotion lasts twelve frames. Three spark groups start at frames 0, 2 and 4, and
                // each plays six 5-pixel frames at the four positions sparkPositions[group * 4 +
                // j].
                if (this.rankPhase == 13) {
                    // Demotion animation
                    if (this.animFrame >= 12) {
                        this.level--;
                        this.rankPhase = this.scoreDelta == 0 ? 14 : 10;
                    }
                    ChessGame.eeSheet.loadImage(17);
                    for (int i = 0; i < 3; i++) {
                        if (this.animFrame >= sparkStartFrames[i] && this.animFrame <= sparkStartFrames[i] + 5) {
                            for (int j = 0; j < 4; j++) {
                                ChessGame.drawAnchoredImage(graphics, ChessGame.eeSheet.currentImage, (sparkPositions[(i << 2) + j] & 0xffff) + 30,
                                        (sparkPositions[(i << 2) + j] >> 16) + 50, (this.animFrame - sparkStartFrames[i]) * 5, 0, 5, 5, 3);
                            }
                        }
                    }
                    ChessGame.eeSheet.loadImage(0);
                    if (this.animFrame % 2 == 0) {
                        ChessGame.drawAnchoredImage(graphics, ChessGame.eeSheet.currentImage, 35, 165, 10, 0, 10, 11, 20);
                        ChessGame.drawAnchoredImage(graphics, ChessGame.eeSheet.currentImage, 205, 165, 10, 0, 10, 11, 24);
                    }
                    this.animFrame++;
                }
                return;
            }

            // State 4 continues the game once the winning banner has left the screen.
            case 4:
                this.drawBoard(graphics);
                if (this.drawBanner(graphics, 4)) {
                    this.continueAfterGame();
                }
                return;

            case 5:
                this.drawBoard(graphics);
                // The curtain falls 21 pixels a frame until its top reaches 160, holds for 21
                // frames, then falls again. Once past 340 the game continues.
                if (this.phaseTimer == 0 || this.phaseTimer == 2) {
                    this.curtainY += 21;
                }
                ChessGame.drawAnchoredImage(graphics, ChessGame.smlSheet.loadImage(37), 120, this.curtainY, 0, 110, 121, 22, 17);
                if ((this.phaseTimer == 0 || this.phaseTimer == 1) && this.curtainY >= 160) {
                    this.curtainY = 160;
                    this.phaseCount++;
                    this.phaseTimer = 1;
                    if (this.phaseCount > 20) {
                        this.phaseCount = 0;
                        this.phaseTimer = 2;
                    }
                }
                if (this.curtainY > 340) {
                    this.continueAfterGame();
                }
                return;

            case 6: {
                // In-game menu; item count per mode is packed in 4-bit groups
                this.drawBoard(graphics);
                // 1880 is 0x758, so the low nibbles give 8 entries for free play, 5 for rated
                // games and 7 for puzzles. These counts match the cases of the three menu runners.
                int itemCount = 1880 >> (ChessGame.gameMode << 2) & 0xf;
                // While the confirm dialog is showing, keys answer it. Code 36864, or a select key
                // with dialogChoice 0, runs dialogAction; -7, 36865 or another choice returns to
                // the board.
                if (this.game.dialogVisible) {
                    switch (GameCanvas.previousKey) {
                        case -7:
                            this.game.hideDialog();
                            this.setNextState(50);
                            break;
                        case -6:
                        case -5:
                        case 53:
                            this.game.hideDialog();
                            // Confirmed actions hand over to an outer state or restart the game
                            // (which requests state 7 itself). So only declining requests state
                            // 50.
                            if (this.game.dialogChoice == 0) {
                                switch (this.dialogAction) {
                                    case 0:
                                        this.lastResult = 1;
                                        this.continueAfterGame();
                                        break;
                                    case 1:
                                        this.saveGameRecords();
                                        ChessGame.requestState(10);
                                        break;
                                    case 2:
                                        this.saveGameRecords();
                                        GameCanvas.requestStop();
                                        break;
                                    case 3:
                                        ChessGame.requestState(11);
                                        break;
                                    case 4:
                                        this.resetGame(false);
                                        this.bannerStep = 2;
                                        break;
                                    case 31:
                                        this.resetGame(false);
                                        break;
                                    case 32:
                                        ChessGame.requestState(3);
                                        break;
                                    case 33:
                                        switch (this.endgameSource) {
                                            case 0:
                                                ChessGame.setState(12, false);
                                                break;
                                            case 1:
                                                ChessGame.setState(15, false);
                                                break;
                                            case 2:
                                                ChessGame.setState(14, false);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            this.setNextState(50);
                            break;
                        case 36864:
                        case 36865:
                            this.game.hideDialog();
                            if (GameCanvas.previousKey - 36864 == 0) {
                                switch (this.dialogAction) {
                                    case 0:
                                        this.lastResult = 1;
                                        this.continueAfterGame();
                                        break;
                                    case 1:
                                        this.saveGameRecords();
                                        ChessGame.requestState(10);
                                        break;
                                    case 2:
                                        this.saveGameRecords();
                                        GameCanvas.requestStop();
                                        break;
                                    case 3:
                                        ChessGame.requestState(11);
                                        break;
                                    case 4:
                                        this.resetGame(false);
                                        this.bannerStep = 2;
                                        break;
                                    case 31:
                                        this.resetGame(false);
                                        break;
                                    case 32:
                                        ChessGame.requestState(3);
                                        break;
                                    case 33:
                                        switch (this.endgameSource) {
                                            case 0:
                                                ChessGame.setState(12, false);
                                                break;
                                            case 1:
                                                ChessGame.setState(15, false);
                                                break;
                                            case 2:
                                                ChessGame.setState(14, false);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            this.setNextState(50);
                            break;
                        default:
                            break;
                    }
                } else {
                    // Without a dialog, -7 closes the menu, up and down move the selection with
                    // wrap-around, and a select key runs the entry for the current mode.
                    switch (GameCanvas.previousKey) {
                        case -7:
                            GameCanvas.playOnce(ChessGame.backSound);
                            this.setNextState(50);
                            break;
                        case -6:
                        case -5:
                        case 53:
                            switch (ChessGame.gameMode) {
                                case 0:
                                    this.runFreePlayMenu();
                                    break;
                                case 1:
                                    this.runRatedMenu();
                                    break;
                                case 2:
                                    this.runEndgameMenu();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -2:
                        case 56:
                            this.menuCursorSel = GameCanvas.nextIndex(this.menuCursorSel, 1880 >> (ChessGame.gameMode << 2) & 0xf, true);
                            GameCanvas.playOnce(null);
                            break;
                        case -1:
                        case 50:
                            GameCanvas.playOnce(null);
                            this.menuCursorSel = GameCanvas.previousIndex(this.menuCursorSel, 1880 >> (ChessGame.gameMode << 2) & 0xf, true);
                            break;
                        default:
                            break;
                    }
                    // Codes from 4096 pick entry code - 4096 directly and run it at once.
                    if (GameCanvas.previousKey >= 4096 && GameCanvas.previousKey <= 4352) {
                        this.menuCursorSel = GameCanvas.previousKey - 4096;
                        GameCanvas.playOnce(ChessGame.backSound);
                        switch (ChessGame.gameMode) {
                            case 0:
                                this.runFreePlayMenu();
                                break;
                            case 1:
                                this.runRatedMenu();
                                break;
                            case 2:
                                this.runEndgameMenu();
                                break;
                            default:
                                break;
                        }
                    }
                }
                // The menu is hidden while a dialog shows or once another state is pending, so it
                // does not flash for a frame after a choice.
                if (!this.game.dialogVisible && (this.pendingState < 0 || this.pendingState == 6)) {
                    // Label index per item, packed in 4-bit groups
                    int labels = ChessGame.gameMode == 0 ? -1809287600 : ChessGame.gameMode == 1 ? 213520 : 54683728;
                    // Free play example: 8 entries give 8 * 20 + 3 + 20 = 183 pixels, top = (320 -
                    // 183) / 2 = 68, and (183 - 24) / 10 + 1 = 16 side strips.
                    int height = itemCount * 20 + 3;
                    height += 20;
                    int top = (320 - height) / 2;
                    graphics.setColor(16773061);
                    graphics.fillRect(64, top, 112, height - 1);
                    ChessGame.smlSheet.loadImage(51);
                    // The top cap and the flipped bottom cap come from the same image.
                    graphics.drawImage(ChessGame.smlSheet.currentImage, 120, top, 17);
                    GameCanvas.drawFlippedCentered(ChessGame.smlSheet.currentImage, 120, top + height, 33);
                    int rows = (height - 24) / 10 + 1;
                    graphics.setClip(64, top, 112, height);
                    for (int i = 0; i < rows; i++) {
                        ChessGame.smlSheet.loadImage(49);
                        graphics.drawImage(ChessGame.smlSheet.currentImage, 64, top + 24 + i * 10, 20);
                        GameCanvas.drawMirrored(ChessGame.smlSheet.currentImage, 176, top + 24 + i * 10, 24);
                    }
                    graphics.setClip(0, 0, 240, 320);
                    for (int i = 0; i < itemCount; i++) {
                        if (this.menuCursorSel == i) {
                            ChessGame.smlSheet.loadImage(50);
                            graphics.drawImage(ChessGame.smlSheet.currentImage, 120, top + 10 + 3 + i * 20 - 2, 17);
                        }
                        ChessGame.smlSheet.loadImage(30);
                        // The selected entry uses the second label column, at offset 49.
                        ChessGame.drawAnchoredImage(graphics, ChessGame.smlSheet.currentImage, 120, top + 10 + 3 + i * 20, this.menuCursorSel == i ? 49 : 0,
                                (labels >> (i << 2) & 0xf) * 13, 49, 13, 17);
                    }
                }
                return;
            }

            case 7:
                // Opening banner, then the board fills in row by row
                this.drawBoard(graphics);
                if (this.drawBanner(graphics, this.bannerStep)) {
                    this.drawParticles(graphics);
                    // Rows appear from the middle: rows 4 and 5 on frame 4, then one row further
                    // out on each side every second frame, until rows 0 and 9 on frame 12.
                    switch (this.frameIndex) {
                        case 4:
                            this.syncRow(4);
                            this.syncRow(5);
                            break;
                        case 6:
                            this.syncRow(3);
                            this.syncRow(6);
                            break;
                        case 8:
                            this.syncRow(2);
                            this.syncRow(7);
                            break;
                        case 10:
                            this.syncRow(1);
                            this.syncRow(8);
                            break;
                        case 12:
                            this.syncRow(0);
                            this.syncRow(9);
                            break;
                        default:
                            break;
                    }
                    // On frame 15 the full board is copied, covering anything the rows missed.
                    if (this.frameIndex >= 15) {
                        this.copyEngineBoard();
                        // The computer moves first when the side to move is not the player's. With
                        // flipped false, that means any side other than 0. A rated game resumed
                        // from a save always goes to the player, since its board was saved after a
                        // computer move.
                        if ((ChessGame.gameMode != 1 || !this.slotHasSave[this.slotIndex])
                                && (this.position.sideToMove == 0 ? this.flipped : !this.flipped)) {
                            this.setNextState(70);
                            return;
                        }
                        this.setNextState(49);
                    }
                }
                return;

            // Side swap: the same reveal, then the computer moves. The side to move belonged to
            // the player before the swap, so it now belongs to the computer.
            case 8:
                this.drawBoard(graphics);
                this.drawParticles(graphics);
                switch (this.frameIndex) {
                    case 4:
                        this.syncRow(4);
                        this.syncRow(5);
                        break;
                    case 6:
                        this.syncRow(3);
                        this.syncRow(6);
                        break;
                    case 8:
                        this.syncRow(2);
                        this.syncRow(7);
                        break;
                    case 10:
                        this.syncRow(1);
                        this.syncRow(8);
                        break;
                    case 12:
                        this.syncRow(0);
                        this.syncRow(9);
                        break;
                    default:
                        break;
                }
                if (this.frameIndex >= 15) {
                    this.setNextState(70);
                }
                return;

            case 49:
            case 60:
            case 70:
                this.drawBoard(graphics);
                break;

            case 50: {
                this.drawBoard(graphics);
                ChessGame.smlSheet.loadImage(56);
                // Spinner in the bottom-left corner, one 9-pixel frame per tick over four frames.
                ChessGame.drawAnchoredImage(graphics, ChessGame.smlSheet.currentImage, 5, 315, 9 * this.spinnerFrame, 0, 9, 4, 36);
                this.spinnerFrame++;
                this.spinnerFrame %= 4;
                // The picked-up piece is drawn large over a highlight at its square.
                if (this.selectedFrom > 0) {
                    // Highlight the picked-up piece
                    int sqPacked = this.getScreenPos(this.selectedFrom);
                    graphics.drawImage(ChessGame.smlSheet.loadImage(10), sqPacked & 0xffff, sqPacked >> 16, 3);
                    this.drawPiece(this.selectedFrom, true, this.boardPieces[this.selectedFrom] < 16);
                }
                // While sliding, the cursor moves 8 pixels a frame, and its image index is 12, or
                // 14 with a piece picked up. After the fourth frame, updateCursor snaps it to the
                // new cell and input is accepted again.
                if (this.cursorDirection >= 0) {
                    // Cursor sliding to the next cell
                    ChessGame.smlSheet.loadImage(11 + (this.selectedFrom > 0 ? 2 : 0) + (this.cursorDirection >= 0 ? 1 : this.cursorBlink / 2));
                    switch (this.cursorDirection) {
                        case 0:
                            this.cursorX += 8;
                            break;
                        case 1:
                            this.cursorY += 8;
                            break;
                        case 2:
                            this.cursorX -= 8;
                            break;
                        case 3:
                            this.cursorY -= 8;
                            break;
                        default:
                            break;
                    }
                    this.cursorTimer++;
                    if (this.cursorTimer > 3) {
                        this.updateCursor();
                        this.cursorDirection = -1;
                        this.cursorTimer = 0;
                    }
                } else {
                    // At rest, the piece under the cursor is drawn large, and updateCursor chooses
                    // the cursor image.
                    int cell = this.updateCursor();
                    byte piece;
                    if ((piece = this.boardPieces[cell]) > 0) {
                        this.drawPiece(cell, true, piece < 16);
                    }
                }
                graphics.drawImage(ChessGame.smlSheet.currentImage, this.cursorX, this.cursorY, 3);
                return;
            }

            case 51:
                this.drawBoard(graphics);
                this.drawMoveAnim(graphics, false, 0);
                return;

            // Check or capture effect after a move. If neither applies, startMoveEffect has
            // already requested the next state, and only the board is drawn.
            case 52:
            case 73:
                this.drawBoard(graphics);
                if (this.position.inCheck()) {
                    // Check animation with a screen shake
                    this.shakeOffset = 0;
                    // The board and header jump on frames 0 and 3.
                    if (this.animTicks == 0 || this.animTicks == 3) {
                        this.shakeOffset = 5;
                    }
                    if (this.animTicks < 12) {
                        ChessGame.eeSheet.loadImage(10);
                        graphics.drawImage(ChessGame.eeSheet.currentImage, 87, 141, 17);
                    }
                    if (this.animTicks >= 3 && this.animTicks < 12) {
                        ChessGame.eeSheet.loadImage(11);
                        graphics.drawImage(ChessGame.eeSheet.currentImage, 153, 143, 17);
                    }
                    if (this.animTicks >= 9 && this.animTicks < 10) {
                        ChessGame.eeSheet.loadImage(12);
                        graphics.drawImage(ChessGame.eeSheet.currentImage, 153, 105, 17);
                        graphics.drawImage(ChessGame.eeSheet.currentImage, 87, 105, 17);
                    }
                    if (this.animTicks >= 11) {
                        ChessGame.eeSheet.loadImage(13);
                        graphics.drawImage(ChessGame.eeSheet.currentImage, 153, 125, 17);
                        graphics.drawImage(ChessGame.eeSheet.currentImage, 87, 125, 17);
                    }
                    this.animTicks++;
                    // After 12 frames, state 73 returns to the player (49) and state 52 goes on to
                    // the result check (70).
                    if (this.animTicks >= 12) {
                        this.setNextState(this.currentState == 73 ? 49 : 70);
                    }
                    break;
                }
                if (this.lastMoveCaptured) {
                    // Capture effect at the target cell
                    if (this.animTicks % 2 == 0) {
                        // The capture effect blinks every other frame, 15 pixels right of and 10
                        // pixels above the target centre, for 17 frames.
                        graphics.drawImage(ChessGame.eeSheet.loadImage(7), this.toX + 15, this.toY - 10, 3);
                    }
                    this.animTicks++;
                    if (this.animTicks > 16) {
                        this.setNextState(this.currentState == 73 ? 49 : 70);
                    }
                }
                return;

            // Shown while the background search for a hint (61) or the computer's move (71) runs.
            case 61:
            case 71:
                // Thinking indicator
                this.drawBoard(graphics);
                graphics.drawImage(ChessGame.smlSheet.loadImage(65), 120, 185, 40);
                for (int i = 0; i < this.pulseFrame; i++) {
                    ChessGame.drawAnchoredImage(graphics, ChessGame.smlSheet.currentImage, 126 + i * 6, 185, 31, 0, 3, 22, 40);
                }
                this.pulseFrame++;
                this.pulseFrame %= 6;
                return;

            case 62:
                this.drawBoard(graphics);
                this.drawMoveAnim(graphics, true, 0);
                return;
            case 72:
                this.drawBoard(graphics);
                this.drawMoveAnim(graphics, true, 1);
                return;
            case 74:
                this.drawBoard(graphics);
                this.drawHintAnim(graphics, 1);
                return;
            case 75:
                this.drawBoard(graphics);
                this.drawHintAnim(graphics, 0);
                return;

            // The replay prompt's answer: confirming restarts with the banner from the right.
            // Declining goes to outer state 2 with a select key or -7, and to state 11 with code
            // 36865.
            case 90:
                this.drawBoard(graphics);
                if (this.game.dialogVisible) {
                    switch (GameCanvas.previousKey) {
                        case -7:
                            this.game.hideDialog();
                            ChessGame.requestState(2);
                            break;
                        case -6:
                        case -5:
                        case 53:
                            this.game.hideDialog();
                            if (this.game.dialogChoice == 0) {
                                this.resetGame(true);
                                return;
                            }
                            ChessGame.requestState(2);
                            return;
                        case 36864:
                        case 36865:
                            this.game.hideDialog();
                            if (GameCanvas.previousKey - 36864 == 0) {
                                this.resetGame(true);
                                return;
                            }
                            ChessGame.requestState(11);
                            return;
                        default:
                            break;
                    }
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the board, header, move counters, last-move marker and pieces.
     */
    private void drawBoard(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        // The board halves are anchored to the top and bottom edges, and shakeOffset moves them
        // together with the header.
        graphics.drawImage(ChessGame.rsrSheet.loadImage(4 + this.pieceStyle), this.screenWidth / 2, this.shakeOffset, 17);
        graphics.drawImage(ChessGame.rsrSheet.loadImage(0 + this.pieceStyle), this.screenWidth / 2, this.screenHeight + this.shakeOffset, 33);
        ChessGame.ptSheet.loadImage(30);
        graphics.drawImage(ChessGame.ptSheet.currentImage, 0, this.shakeOffset, 20);

        // Opponent portrait
        if (ChessGame.gameMode == 2) {
            // Puzzles show the opponent of the chapter, the book entry or the famous games; other
            // modes show the difficulty slot's portrait.
            int portrait = 0;
            switch (this.endgameSource) {
                case 0:
                    portrait = portraitOrder[this.chapterIndex];
                    break;
                case 1:
                    portrait = portraitOrder[this.chapterCursor];
                    break;
                case 2:
                    portrait = portraitOrder[10];
                    break;
                default:
                    break;
            }
            ChessGame.ptSheet.loadImage(portrait + 20);
            graphics.drawImage(ChessGame.ptSheet.currentImage, 240, this.shakeOffset, 24);
        } else {
            ChessGame.ptSheet.loadImage(20 + this.selectedSlot);
            graphics.drawImage(ChessGame.ptSheet.currentImage, 240, this.shakeOffset, 24);
        }

        // During the hint (60, 61) the flag is inverted in memory, so the header inverts it back
        // to show the player's real side.
        boolean displayFlipped = this.flipped;
        if (this.currentState == 60 || this.currentState == 61) {
            displayFlipped = !displayFlipped;
        }
        ChessGame.smlSheet.loadImage(27 + (displayFlipped ? 1 : 0));
        ChessGame.drawAnchoredImage(graphics, ChessGame.smlSheet.currentImage, 67, 8, 0, 0, 34, 18, 24);

        // Puzzles show the chapter group strip: chapters 1-3 use offset 34, 4-6 offset 68, 7-9
        // offset 102, and chapter 10 and the famous games offset 136. For example, chapter 5 gives
        // (5 - 1) / 3 * 34 + 34 = 68.
        if (ChessGame.gameMode == 2) {
            int progressIdx = 0;
            switch (this.endgameSource) {
                case 0:
                    progressIdx = this.chapterIndex - 1;
                    break;
                case 1:
                    progressIdx = this.chapterCursor - 1;
                    break;
                case 2:
                    progressIdx = 9;
                    break;
                default:
                    break;
            }
            ChessGame.drawAnchoredImage(graphics, ChessGame.smlSheet.currentImage, 173, 8,
                    progressIdx / 3 * 34 + 34, 0, 34, 18, 20);
        } else {
            ChessGame.drawAnchoredImage(graphics, ChessGame.smlSheet.currentImage, 173, 8,
                    this.selectedSlot * 34 + 34, 0, 34, 18, 20);
        }

        // Move counter of the side to move
        switch (this.currentState) {
            // Shows the counter of the side to move: the computer's count in states 70 to 74, the
            // player's count otherwise.
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
                if (ChessGame.gameMode == 1) {
                    this.drawMoveCounter(this.slotBlackTurns[this.selectedSlot], displayFlipped);
                    break;
                }
                this.drawMoveCounter(this.blackTurnCount, displayFlipped);
                break;
            default:
                if (ChessGame.gameMode == 1) {
                    this.drawMoveCounter(this.slotRedTurns[this.selectedSlot], !displayFlipped);
                    break;
                }
                this.drawMoveCounter(this.redTurnCount, !displayFlipped);
                break;
        }

        // Marker for the computer's last move
        if (this.lastFrom != -1 && this.lastTo != -1
                && this.currentState >= 49 && this.currentState <= 75
                && this.currentState != 72 && this.currentState != 74) {
            // The computer's last move gets a target ring, a start dot and a line between them. It
            // is hidden while the next computer move is announced (74) and animated (72). lastFrom
            // stores the row in the low half, which matches getCellPos's argument order.
            int startPos = this.getCellPos(this.lastFrom & 0xffff, this.lastFrom >> 16);
            int endPos = this.getCellPos(this.lastTo & 0xffff, this.lastTo >> 16);
            graphics.setColor(16711680);
            int endY = endPos >> 16;
            int endX = endPos & 0xffff;
            int startY = startPos >> 16;
            int startX = startPos & 0xffff;
            ChessGame.eeSheet.loadImage(18);
            ChessGame.drawAnchoredImage(GameCanvas.graphics, ChessGame.eeSheet.currentImage, endX, endY, 0, 0, 25, 25, 3);
            ChessGame.drawAnchoredImage(GameCanvas.graphics, ChessGame.eeSheet.currentImage, startX, startY, 29, 16, 9, 9, 3);
            GameCanvas.graphics.setColor(7699924);
            GameCanvas.graphics.drawLine(startX, startY, endX, endY);
        }

        // Only squares inside the board that hold a piece are drawn; values below 16 are drawn
        // red.
        for (int sq = 0; sq < 256; sq++) {
            byte pieceData;
            if (Position.inBoard(sq) && (pieceData = this.boardPieces[sq]) > 0 && (this.drawSelection || sq != this.selectedCell)) {
                this.drawPiece(sq, false, pieceData < 16);
            }
        }
    }

    /**
     * Moves the piece from its origin to its target, then advances the state.
     * @param showMarker also draw the move marker under the piece
     * @param mover 0 = player's move, 1 = computer's move
     */
    private void drawMoveAnim(Graphics graphics, boolean showMarker, int mover) {
        // Past the last step, the piece stays on its target for up to 11 more frames.
        if (this.stepIndex > this.moveSteps) {
            this.drawPieceAt(this.selectedCell, true, this.boardPieces[this.selectedCell] < 16, this.fromX + (this.toX - this.fromX), this.fromY + (this.toY - this.fromY));
            if (showMarker) {
                ChessGame.smlSheet.loadImage(53);
                graphics.drawImage(ChessGame.smlSheet.currentImage, this.fromX + (this.toX - this.fromX), this.fromY + (this.toY - this.fromY) + 10, 3);
            }
        } else {
            // Linear interpolation: at step s of n the piece sits at from + (to - from) * s / n. A
            // 4-step move of 104 pixels advances 26 pixels a frame.
            this.drawPieceAt(this.selectedCell, true, this.boardPieces[this.selectedCell] < 16, this.fromX + (this.toX - this.fromX) * this.stepIndex / this.moveSteps, this.fromY + (this.toY - this.fromY) * this.stepIndex / this.moveSteps);
            if (showMarker) {
                ChessGame.smlSheet.loadImage(53);
                graphics.drawImage(ChessGame.smlSheet.currentImage, this.fromX + (this.toX - this.fromX) * this.stepIndex / this.moveSteps, this.fromY + (this.toY - this.fromY) * this.stepIndex / this.moveSteps + 10, 3);
            }
        }
        this.stepIndex++;
        // The move sound plays two frames after the piece arrives.
        if (this.stepIndex == this.moveSteps + 2) {
            GameCanvas.playOnce(ChessGame.moveSound);
        }
        // After moveSteps + 13 frames the display copy catches up with the engine, which removes
        // any captured piece and shows the moved one on its target. Mover 0 then goes to 52 and
        // mover 1 to 73.
        if (this.stepIndex > this.moveSteps + 12) {
            this.copyEngineBoard();
            switch (mover) {
                case 0:
                    this.setNextState(52);
                    return;
                case 1:
                    this.setNextState(73);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Moves the hint marker from the screen edge to the origin of the move.
     * @param direction 0 = from the bottom, 1 = from the top
     */
    private void drawHintAnim(Graphics graphics, int direction) {
        int x = 0;
        int y = 0;
        int nextState = 0;
        switch (direction) {
            case 0:
                x = 120;
                y = 330;
                nextState = 62;
                break;
            case 1:
                x = 120;
                y = -10;
                nextState = 72;
                break;
            default:
                break;
        }
        ChessGame.smlSheet.loadImage(53);
        // The marker uses the same interpolation, from the screen edge to the origin cell, 10
        // pixels below the centre.
        if (this.stepIndex > this.moveSteps) {
            graphics.drawImage(ChessGame.smlSheet.currentImage, x + (this.targetPixelX - x), y + (this.targetPixelY - y) + 10, 3);
        } else {
            graphics.drawImage(ChessGame.smlSheet.currentImage, x + (this.targetPixelX - x) * this.stepIndex / this.moveSteps, y + (this.targetPixelY - y) * this.stepIndex / this.moveSteps + 10, 3);
        }
        this.stepIndex++;
        // After 12 extra frames the move animation starts: 62 for a hint, 72 for the computer's
        // reply.
        if (this.stepIndex > this.moveSteps + 12) {
            this.setNextState(nextState);
        }
    }

    /**
     * Places the cursor on its cell and selects the cursor image.
     * @return the board square under the cursor
     */
    private int updateCursor() {
        // Cursor column and row map to engine squares by adding 3 to each, and a flipped board
        // mirrors the square.
        int selected = Position.squareAt(this.cursorCol + 3, this.cursorRow + 3);
        if (this.flipped) {
            selected = Position.flipSquare(selected);
        }

        // Only the player's own pieces blink: values below 16 when not flipped, 16 and above when
        // flipped. cursorBlink / 2 alternates every two frames. An empty cell uses image 12, or 14
        // with a piece picked up.
        if (this.boardPieces[selected] > 0) {
            boolean blink = false;
            // Blink over the player's own pieces
            if ((this.flipped && this.boardPieces[selected] >= 16 || !this.flipped && this.boardPieces[selected] < 16) && this.cursorDirection < 0) {
                blink = true;
            }
            ChessGame.smlSheet.loadImage(11 + (this.selectedFrom > 0 ? 2 : 0) + (blink ? this.cursorBlink / 2 : 0));
        } else {
            ChessGame.smlSheet.loadImage(11 + (this.selectedFrom > 0 ? 2 : 0) + 1);
        }
        int sqPacked = this.getScreenPos(selected);
        this.cursorX = sqPacked & 0xffff;
        this.cursorY = sqPacked >> 16;
        this.cursorBlink++;
        this.cursorBlink %= 4;
        return selected;
    }

    /**
     * Slides a banner in from the right, holds it, then slides it out.
     * @return true once the banner has left the screen
     */
    private boolean drawBanner(Graphics graphics, int label) {
        // The early exit keeps a banner that was placed off the left edge on restart from being
        // drawn at all.
        if (this.bannerX < -ChessGame.smlSheet.imageWidth(8) / 2) {
            return true;
        }
        // Phase 0 = slide in, 1 = hold, 2 = slide out
        if (this.phaseTimer == 0 || this.phaseTimer == 2) {
            // The banner slides 30 pixels per frame while entering or leaving.
            this.bannerX -= 30;
        }
        ChessGame.smlSheet.loadImage(8);
        graphics.drawImage(ChessGame.smlSheet.currentImage, this.bannerX, 162, 17);
        // Reaching x 120 starts the hold. The label is drawn only while the banner is held, and
        // after 21 held frames phase 2 slides it out.
        if ((this.phaseTimer == 0 || this.phaseTimer == 1) && this.bannerX <= 120) {
            ChessGame.drawAnchoredImage(graphics, ChessGame.smlSheet.loadImage(37), this.bannerX, 162, 0, label * 22, 121, 22, 17);
            this.bannerX = 120;
            this.phaseCount++;
            this.phaseTimer = 1;
            if (this.phaseCount > 20) {
                this.phaseCount = 0;
                this.phaseTimer = 2;
            }
        }
        if (this.bannerX < -ChessGame.smlSheet.imageWidth(8) / 2) {
            return true;
        }
        return false;
    }

    /**
     * Draws a signed number right-aligned after x = 126, followed by the unit image.
     */
    private void drawNumber(int x, int y, int n) {
        boolean negative = n < 0;
        n = Math.abs(n);
        String str = "" + n;
        int length = str.length();
        ChessGame.smlSheet.loadImage(34);
        // The start is 126 + 9 per digit + 9 for a sign. For -44: x = 126 + 18 + 9 = 153, the
        // digits sit at 144 and 135, the minus sign at 126, and the unit image at 153.
        x = 126 + (length * 9 + (negative ? 9 : 0));
        for (int i = 0; i < length; i++) {
            GameCanvas.drawGlyph(ChessGame.smlSheet.currentImage, x - (i + 1) * 9, y + 2, n % 10 * 7, 0, 7, 10);
            n /= 10;
        }
        if (negative) {
            GameCanvas.drawGlyph(ChessGame.smlSheet.currentImage, x - length * 9 - 9, y + 2, 70, 0, 7, 10);
        }
        GameCanvas.graphics.drawImage(ChessGame.smlSheet.loadImage(23), x, y + 1, 20);
    }

    /**
     * Draws a three-digit move counter in the header.
     * @param isHuman selects the digit colour row
     */
    private void drawMoveCounter(int n, boolean isHuman) {
        if (n > 999) {
            n = 999;
        }
        if (n < 0) {
            n = 0;
        }
        int length = new StringBuffer().append("").append(n).toString().length();
        ChessGame.smlSheet.loadImage(35);
        // Pads with zero glyphs so three digits always show. For n = 7, zeros sit at x 100 and
        // 110, and the 7 is right-anchored at 130; digits are placed right to left from 130.
        for (int i = 0; i < 3 - length; i++) {
            ChessGame.drawAnchoredImage(GameCanvas.graphics, ChessGame.smlSheet.currentImage, 100 + i * 10, 2, 0, isHuman ? 0 : 14, 10, 14, 20);
        }
        int baseX = 130;
        for (int i = 0; i < length; i++) {
            ChessGame.drawAnchoredImage(GameCanvas.graphics, ChessGame.smlSheet.currentImage, baseX, 2, n % 10 * 10, isHuman ? 0 : 14, 10, 14, 24);
            n /= 10;
            baseX -= 10;
        }
        ChessGame.smlSheet.loadImage(54);
        ChessGame.drawAnchoredImage(GameCanvas.graphics, ChessGame.smlSheet.currentImage, 131, 3, 0, isHuman ? 0 : 12, 11, 12, 20);
    }

    /**
     * Draws a piece at its board cell.
     * @param large use the large piece images
     * @param isRed red piece
     */
    private void drawPiece(int cell, boolean large, boolean isRed) {
        // piece % 8 selects the image column, p * k for k = 30 (large) or 25 pixels, and pieces
        // that are not red use the second row.
        int piece = this.boardPieces[cell] % 8;
        int sqPacked = this.getScreenPos(cell);
        int k;
        if (large) {
            k = 30;
        } else {
            k = 25;
        }

        ChessGame.drawAnchoredImage(GameCanvas.graphics, ChessGame.rsrSheet.loadImage(8 + this.pieceStyle + (large ? 4 : 0)),
                sqPacked & 0xffff, sqPacked >> 16,
                piece * k, !isRed ? k : 0, k, k, 3);
    }

    /**
     * Draws a large piece at a pixel position (for animations).
     */
    private void drawPieceAt(int cell, boolean large, boolean isRed, int pX, int pY) {
        int piece = this.boardPieces[cell] % 8;
        ChessGame.drawAnchoredImage(GameCanvas.graphics, ChessGame.rsrSheet.loadImage(8 + this.pieceStyle + 4),
                pX, pY,
                piece * 30, !isRed ? 30 : 0, 30, 30, 3);
    }

    /**
     * Board coordinates of a square as seen on screen: row | column << 16.
     */
    private int boardCoords(int cell) {
        // The same orientation rule as getScreenPos: while sidesSwapped is set, the flip is
        // inverted so the hint search does not turn the drawn board.
        int idx = this.flipped ? Position.flipSquare(cell) : cell;
        if (this.sidesSwapped) {
            idx = !this.flipped ? Position.flipSquare(cell) : cell;
        }
        int column = Position.fileOf(idx) - 3;
        int row = Position.rankOf(idx) - 3;
        return row + (column << 16);
    }

    /**
     * Screen pixel position of a square's centre: x | y << 16.
     */
    private int getScreenPos(int cell) {
        int idx = this.flipped ? Position.flipSquare(cell) : cell;
        if (this.sidesSwapped) {
            idx = !this.flipped ? Position.flipSquare(cell) : cell;
        }
        int cx = Position.fileOf(idx) - 3;
        int cy = Position.rankOf(idx) - 3;
        // x = originX + column * cellSize + 15 and y = originY + row * cellSize + 30. For example,
        // column 4, row 2 with 26-pixel cells gives (originX + 119, originY + 82).
        return this.boardOriginX + cx * this.cellSize + 2 + 9 + 4
                + (this.boardOriginY + 2 + cy * this.cellSize + 2 + 10 + 16 << 16);
    }

    /**
     * Screen pixel position of a board row and column: x | y << 16.
     */
    private int getCellPos(int py, int px) {
        // The same formula as getScreenPos, except that rows 5 to 9 sit 2 pixels lower.
        return this.boardOriginX + px * this.cellSize + 2 + 9 + 4
                + (this.boardOriginY + 2 + py * this.cellSize
                + (py > 4 ? 2 : 0) + 10 + 16 << 16);
    }

    /**
     * Sets up the particles shown while the board appears.
     */
    private void initParticles(int count, int rate) {
        this.particleType = 0;
        this.particleFrames = 6;
        // 20 columns, 11 pixels apart from x 10 (10 + i * 220 / 20), times 6 groups, giving 120
        // particles.
        this.particleX = new int[20 * this.particleFrames];
        this.particleY = new int[20 * this.particleFrames];
        this.particleFrame = new int[20 * this.particleFrames];
        this.particleSpeed = new int[20 * this.particleFrames];
        this.particleTarget = new int[20 * this.particleFrames];
        this.frameIndex = 0;
        for (int i = 0; i < 20; i++) {
            for (int j = 0; j < this.particleFrames; j++) {
                // Random start frames keep neighbouring particles out of step.
                this.particleFrame[i + j * 20] = GameCanvas.randomRange(0, this.particleFrames - 1);
                this.particleX[i + j * 20] = 10 + i * 220 / 20;
                this.particleTarget[i + j * 20] = 10 + i * 220 / 20;
                // Alternate up and down movement
                this.particleSpeed[i + j * 20] = (i + j * 20) % 2 == 0 ? 1 : -1;
                // All particles start on the centre line (not drawn there)
                this.particleY[i + j * 20] = 160;
            }
        }
    }

    /**
     * Draws and moves the particles.
     */
    private void drawParticles(Graphics graphics) {
        ChessGame.eeSheet.loadImage(14 + this.particleType);
        for (int i = 0; i < this.particleX.length; i++) {
            // Particles still on the centre line y = 160 are not drawn, so each group shows only
            // after it starts moving.
            if (this.particleY[i] != 160) {
                ChessGame.drawAnchoredImage(graphics, ChessGame.eeSheet.currentImage, this.particleX[i], this.particleY[i],
                        (this.particlePattern[this.particleType] & 0xffff) * this.particleFrame[i], 0,
                        this.particlePattern[this.particleType] & 0xffff, this.particlePattern[this.particleType] >> 16, 3);
            }
            this.particleFrame[i]++;
            this.particleFrame[i] %= this.particleFrames;
            // Each frame, x jitters 10 pixels to one side of its column, chosen at random.
            this.particleX[i] = this.particleTarget[i] + (GameCanvas.randomRange(0, 1) == 0 ? -10 : 10);
            // Each group starts moving one frame after the previous one
            if (this.frameIndex >= i / (this.particleX.length / this.particleFrames)) {
                // particleX.length / particleFrames is 20, so group j = i / 20 starts on frame j
                // and then moves 10 to 15 pixels a frame up or down.
                this.particleY[i] += this.particleSpeed[i] * GameCanvas.randomRange(10, 15);
            }
        }
        this.frameIndex++;
    }

    /**
     * Empties only the display copy. The engine keeps its pieces, which the row-by-row reveal
     * copies back.
     */
    private void clearBoard() {
        for (int i = 0; i < 256; i++) {
            this.boardPieces[i] = 0;
        }
    }

    /**
     * Resets the game state and loads the start position for the current mode.
     * @param mode true = the opening banner enters from the right
     */
    protected final void resetGame(boolean mode) {
        // Clears every turn, animation and selection field, so a new game does not inherit the old
        // game's state.
        this.fromMenu = mode;
        this.phaseTimer = 0;
        this.phaseCount = 0;
        this.sidesSwapped = false;
        this.ready = true;
        this.animTicks = 0;
        this.targetPixelX = 0;
        this.targetPixelY = 0;
        this.lastMoveCaptured = false;
        this.cursorDirection = -1;
        this.dialogAction = 0;
        this.pulseFrame = 0;
        this.bannerStep = 0;
        this.menuCursorSel = 0;
        this.shakeOffset = 0;
        this.cursorTimer = 0;
        this.cursorX = 0;
        this.cursorY = 0;
        this.cursorTimer = 0;
        this.fromX = 0;
        this.fromY = 0;
        this.toX = 0;
        this.toY = 0;
        this.moveSteps = 0;
        this.stepIndex = 0;
        this.drawSelection = true;
        this.lastResult = -1;
        this.selectedCell = 0;
        this.targetIndex = 0;
        this.gameOver = false;
        this.capturePending = false;
        this.bannerX = 0;
        this.curtainY = -20;
        this.rankPhase = 0;
        this.animFrame = 0;
        this.animStep = 2;
        this.panelState = 0;
        this.undoAvailable = false;
        this.movePending = false;
        this.scoreDelta = 0;
        this.lastFrom = -1;
        this.lastTo = -1;
        // The cursor starts at column 7, row 7; getCellPos takes the row first, which does not
        // matter here because both are 7.
        this.cursorCol = 7;
        this.cursorRow = 7;
        this.selectedFrom = 0;
        this.pendingMove = 0;

        int cursorPos = getCellPos(this.cursorCol, this.cursorRow);
        this.cursorX = cursorPos & 0xffff;
        this.cursorY = cursorPos >> 16;

        // The current slot's counters are zeroed before the mode's load; loadSavedGame reloads
        // them when a save exists.
        this.slotBlackTurns[this.slotIndex] = 0;
        this.slotRedTurns[this.slotIndex] = 0;
        this.blackTurnCount = 0;
        this.redTurnCount = 0;

        this.screenWidth = 240;
        this.screenHeight = 320;

        // The board image size places the board: centred horizontally, with its bottom 7 pixels
        // below the screen edge.
        int bw = ChessGame.rsrSheet.imageWidth(0);
        int bh = ChessGame.rsrSheet.imageHeight(0);

        this.boardOriginX = (this.screenWidth - bw) / 2;
        this.boardOriginY = this.screenHeight - bh + 7;

        // Pick the largest supported cell size
        this.cellSize = Math.min(this.screenWidth / 9, this.screenHeight / 10);
        // min(240 / 9, 320 / 10) = min(26, 32) = 26, which falls in the 26 size.
        if (this.cellSize >= 36) {
            this.cellSize = 36;
        } else if (this.cellSize >= 26) {
            this.cellSize = 26;
        } else if (this.cellSize >= 19) {
            this.cellSize = 19;
        } else {
            this.cellSize = 13;
        }

        switch (ChessGame.gameMode) {
            case 0: {
                // Free play with the chosen options
                if (ChessGame.gameMode == 0) {
                    // Difficulty 0..3 selects both the portrait slot and the search time.
                    this.selectedSlot = this.game.difficulty;
                    searchTime = searchTimes[this.selectedSlot];
                    // Opening setting 0 builds a handicap game (index 4); settings 1 and 2 load
                    // presets 0 and 3.
                    switch (this.game.openingSetting) {
                        case 0:
                            this.presetIndex = 4;
                            break;
                        case 1:
                            this.presetIndex = 0;
                            break;
                        case 2:
                            this.presetIndex = 3;
                            break;
                        default:
                            break;
                    }
                }
                // Side setting 2 gives the player the other side.
                this.flipped = this.game.sideSetting == 2;
                this.clearBoard();

                if (this.presetIndex < 4) {
                    this.position.fromFen(Position.presets[this.presetIndex]);
                } else {
                    // Handicap game: build the FEN from the removed pieces
                    String leftPieces = "";
                    String rightPieces = "";
                    // Each handicap setting removes uppercase (red) pieces from the standard
                    // opening FEN, and '1' marks an empty file. Only "11" is merged into "2". For
                    // example, handicaps 1 and 2 give left "R1" and right "11", so the back rank
                    // is "R1BAKAB2".
                    switch (this.game.handicaps[0]) {
                        case 0:
                            leftPieces = "R";
                            rightPieces = "R";
                            break;
                        case 1:
                            leftPieces = "R";
                            rightPieces = "1";
                            break;
                        case 2:
                            leftPieces = "1";
                            rightPieces = "1";
                            break;
                        default:
                            break;
                    }
                    switch (this.game.handicaps[1]) {
                        case 0:
                            leftPieces = new StringBuffer().append(leftPieces).append("N").toString();
                            rightPieces = new StringBuffer().append("N").append(rightPieces).toString();
                            break;
                        case 1:
                            leftPieces = new StringBuffer().append(leftPieces).append("1").toString();
                            rightPieces = new StringBuffer().append("N").append(rightPieces).toString();
                            break;
                        case 2:
                            leftPieces = new StringBuffer().append(leftPieces).append("1").toString();
                            rightPieces = new StringBuffer().append("1").append(rightPieces).toString();
                            break;
                        default:
                            break;
                    }
                    String cannonRow = "";
                    // Cannon row: both cannons, one cannon, or none ("9" means nine empty files).
                    switch (this.game.handicaps[2]) {
                        case 0:
                            cannonRow = "1C5C1";
                            break;
                        case 1:
                            cannonRow = "1C7";
                            break;
                        case 2:
                            cannonRow = "9";
                            break;
                        default:
                            break;
                    }
                    String fen = new StringBuffer()
                            .append("rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/")
                            .append(cannonRow)
                            .append("/9/")
                            .append(leftPieces.equals("11") ? "2" : leftPieces)
                            .append("BAKAB")
                            .append(rightPieces.equals("11") ? "2" : rightPieces)
                            .append(" w - - 0 1").toString();
                    this.position.fromFen(fen);
                }
                // Both undo snapshots start at the opening position, so an early undo returns
                // there.
                for (int i = 0; i < 256; i++) {
                    this.undoBoard[i] = this.position.squares[i];
                    this.backupBoard[i] = this.position.squares[i];
                }
                this.blackTurnCount = 0;
                this.redTurnCount = 0;
                break;
            }
            case 1:
                this.loadSavedGame();
                break;
            case 2:
                this.loadFenGame();
                break;
            default:
                break;
        }

        this.lastResult = -1;
        this.setNextState(7);
        // The opening banner uses label 1 for a flipped board and 0 otherwise.
        this.bannerStep = this.flipped ? 1 : 0;
    }

    /**
     * Loads the rated game of the current slot, or the standard start position.
     */
    private void loadSavedGame() {
        // Reads score, rank, saves and flip flags first, so the slot's flag set after the last
        // game takes effect here.
        loadGameRecords();
        this.selectedSlot = this.slotIndex;
        searchTime = searchTimes[this.selectedSlot];
        this.flipped = this.slotFlipped[this.slotIndex];

        // A saved slot rebuilds the engine square by square from savedBoards[256 * slot + i] and
        // restores both turn counters.
        if (this.slotHasSave[this.slotIndex]) {
            this.clearBoard();
            this.position.clear();
            for (int i = 0; i < 256; i++) {
                byte piece;
                if ((piece = this.savedBoards[256 * this.slotIndex + i]) > 0) {
                    this.position.addPiece(i, piece);
                }
            }
            this.position.resetHistory();
            this.slotBlackTurns[this.slotIndex] = GameCanvas.readPackedValue(16836, this.slotIndex);
            this.slotRedTurns[this.slotIndex] = GameCanvas.readPackedValue(16580, this.slotIndex);
            // flipIfNeeded hands the move to the player, since saves are written after computer
            // moves.
            this.flipIfNeeded();
            return;
        }
        // Without a save, flipIfNeeded runs before the FEN is loaded, so the preset's own side to
        // move stands, and state 7 lets the computer start when that side is not the player's.
        this.flipIfNeeded();
        this.clearBoard();
        this.position.fromFen(Position.presets[0]);
    }

    /**
     * Loads the selected endgame puzzle.
     */
    private void loadFenGame() {
        this.clearBoard();

        String fen = this.readEndgameFen();
        this.position.fromFen(fen);
        // Puzzles are always played unflipped, with the player as engine side 0.
        this.flipped = false;

        this.flipIfNeeded();

        for (int i = 0; i < 256; i++) {
            this.undoBoard[i] = this.position.squares[i];
            this.backupBoard[i] = this.position.squares[i];
        }

        this.slotRedTurns[this.selectedSlot] = 0;
        this.slotBlackTurns[this.selectedSlot] = 0;
        // Every puzzle uses the longest search limit, searchTimes[3].
        searchTime = searchTimes[3];
        this.blackTurnCount = 0;
        this.redTurnCount = 0;
    }

    /**
     * Reads the FEN of the selected puzzle from the "cj" archive.
     */
    private String readEndgameFen() {
        try {
            ImageArchive pack = new ImageArchive("cj", 0, 0);
            String fen = "";

            switch (this.endgameSource) {
                case 0: {
                    // Chapters share one table, 10 puzzles each
                    StringTable rd = new StringTable(pack.openEntry(11));
                    pack.close();
                    // Entry 11 holds all chapter puzzles, 10 per chapter; for example, chapter 3,
                    // puzzle 4 is row (3 - 1) * 10 + 4 = 24.
                    fen = rd.get((this.chapterIndex - 1) * 10 + this.endgameIndex);
                    break;
                }
                case 1: {
                    // One table per book
                    StringTable rd = new StringTable(pack.openEntry(0 + (this.chapterCursor - 1)));
                    pack.close();
                    // Entries 0..9 hold one table per book, and entry 10 holds the famous games.
                    fen = rd.get(this.bookPuzzle);
                    break;
                }
                case 2: {
                    StringTable rd = new StringTable(pack.openEntry(10));
                    pack.close();
                    fen = rd.get(this.famousGame);
                    break;
                }
                default:
                    break;
            }
            return fen;
        } catch (Exception ex) {
            // Any failure while reading gives an empty string to position.fromFen.
            return "";
        }
    }

    /**
     * First press selects one of the player's pieces, a second press tries to move it.
     */
    private void handleSelect() {
        // Converts the cursor cell to an engine square the same way updateCursor does, so a press
        // selects the square the cursor shows.
        int cell = Position.squareAt(this.cursorCol + 3, this.cursorRow + 3);
        if (this.flipped) {
            cell = Position.flipSquare(cell);
        }

        byte piece = this.boardPieces[cell];
        this.capturePending = false;

        // A piece tagged with the side to move is selected, replacing any earlier selection. With
        // a piece already held, any other square tries the move.
        if ((piece & Position.sideTag(this.position.sideToMove)) != 0) {
            // Own piece: select it
            this.pendingMove = 0;
            this.selectedFrom = cell;
            GameCanvas.playOnce(null);
            return;
        }
        if (this.selectedFrom > 0) {
            int move = Position.encodeMove(this.selectedFrom, cell);
            boolean result;

            // A move the engine rejects as a pattern gets one message; a move that makeMove
            // refuses gets another. Both play the error sound and keep the selection.
            if (this.position.isLegalMove(move)) {
                if (this.position.makeMove(move)) {
                    if (this.position.captured()) {
                        this.lastMoveCaptured = true;
                        this.position.resetHistory();
                    }
                    // Success clears the selection, keeps the move for the animation, and marks
                    // that a move was made, which enables undo after the reply.
                    this.selectedFrom = 0;
                    this.pendingMove = move;
                    this.movePending = true;
                    result = true;
                } else {
                    this.game.showToast("\u5bf9\u65b9\u5c06\u519b\uff0c\u8bf7\u659f\u914c\uff01", 10);
                    GameCanvas.playOnce(ChessGame.errorSound);
                    result = false;
                }
            } else {
                this.game.showToast("\u4e0d\u80fd\u8fd9\u4e48\u8d70\u68cb\uff01", 10);
                GameCanvas.playOnce(ChessGame.errorSound);
                result = false;
            }

            if (result) {
                this.capturePending = true;
                this.setNextState(51);
            }
        }
    }

    /**
     * Checks for mate, repetition and the move limit; otherwise stores the position.
     * @param checkType negative after the player's move, non-negative after the computer's
     * @return true if the game has ended
     */
    private boolean evaluateResult(int checkType) {
        // A mate after the player's move is a win (0); after the computer's move it is a loss (1).
        if (this.position.isMate()) {
            this.lastResult = checkType < 0 ? (byte) 0 : (byte) 1;
            return true;
        }
        int rep;
        // On repetition, the value from repetitionValue is negated after the computer's move.
        // Above 9800 gives result 3, below -9800 result 2, and anything else a draw (4).
        if ((rep = this.position.repetitionStatus(3)) > 0) {
            int value = checkType < 0 ? this.position.repetitionValue(rep) : -this.position.repetitionValue(rep);
            this.lastResult = value > 9800 ? (byte) 3 : value < -9800 ? (byte) 2 : (byte) 4;
            return true;
        }
        // More than 100 moves in the engine's count ends the game as result 5.
        if (this.position.moveCount > 100) {
            this.lastResult = 5;
            return true;
        }
        // Snapshots are stored only after the computer's move, so an undo always returns to a
        // position with the player to move.
        if (checkType >= 0) {
            switch (ChessGame.gameMode) {
                case 0:
                    // Keep the previous position for undo
                    System.arraycopy(this.undoBoard, 0, this.backupBoard, 0, 256);
                    // Shifts the snapshots: the previous position becomes backupBoard, and the
                    // current one becomes undoBoard.
                    System.arraycopy(this.position.squares, 0, this.undoBoard, 0, 256);
                    if (this.movePending) {
                        this.undoAvailable = true;
                    }
                    break;
                case 1:
                    // Store the position in the slot (256 bytes per slot)
                    System.arraycopy(this.position.squares, 0, this.savedBoards, this.slotIndex << 8, 256);
                    // Rated games keep no undo; they save the board into the slot, and
                    // saveGameRecords writes it to the store.
                    this.slotHasSave[this.slotIndex] = true;
                    break;
                case 2:
                    System.arraycopy(this.undoBoard, 0, this.backupBoard, 0, 256);
                    System.arraycopy(this.position.squares, 0, this.undoBoard, 0, 256);
                    if (this.movePending) {
                        this.undoAvailable = true;
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Searches the computer's move; run by the background worker.
     */
    public final void runSearch() {
        // The result overwrites pendingMove, and applySearchedMove plays it in state 61 or 71.
        this.pendingMove = this.searchEngine.findBestMove(64, searchTime);
    }

    /**
     * Makes the engine's side to move match the board orientation.
     */
    private void flipIfNeeded() {
        // Afterwards the side to move is the player's: side 0 when not flipped, the other side
        // when flipped.
        if (!this.flipped && this.position.sideToMove != 0) {
            this.position.changeSide();
        }
        if (this.flipped && this.position.sideToMove == 0) {
            this.position.changeSide();
        }
    }

    /**
     * Restores the position before the last pair of moves.
     */
    private void undoMove() {
        // Rebuilds the engine from backupBoard, the position after the computer's move before
        // last.
        System.arraycopy(this.backupBoard, 0, this.undoBoard, 0, 256);

        this.position.clear();
        for (int i = 0; i < 256; i++) {
            byte piece;
            if ((piece = this.undoBoard[i]) > 0) {
                this.position.addPiece(i, piece);
            }
        }
        this.flipIfNeeded();
        this.position.resetHistory();
        // Both snapshots now hold the restored position.
        System.arraycopy(this.undoBoard, 0, this.backupBoard, 0, 256);
        this.copyEngineBoard();

        this.undoAvailable = false;
        this.movePending = false;

        // One turn comes off each counter; drawMoveCounter shows a negative count as 0.
        this.blackTurnCount--;
        this.redTurnCount--;

        this.lastFrom = -1;
        this.lastTo = -1;
    }

    /**
     * Resets the map and slot menu.
     */
    public final void initSlotMenu() {
        for (int i = 0; i < this.markerStates.length; i++) {
            // Every marker starts as locked (99) until an init method or the unlock animation
            // changes it.
            this.markerStates[i] = 99;
        }
        this.shownChapter = -1;
        this.panning = false;
        this.decorShift = 0;
        this.decorDir = 1;
        this.panX = 0;
        this.panY = 0;
        this.targetX = 0;
        this.targetY = 0;
        // -1 makes the first drawSlotPanel frame open the bar at a width of 10 pixels.
        this.titleSlide = -1;
        this.flashFrame = 0;
        this.titleX = 0;
        this.panelY = 0;
        this.titleStage = 0;
        this.panelState = 0;
        // The last chosen slot comes back from the record store.
        this.slotIndex = GameCanvas.readPackedValue(16497, 0);
        this.textScroll = 0;
    }

    /**
     * Loads the endgame progress and sets up the chapter map.
     */
    public final void initEndgameMenu() {
        // The arrays are created once and refilled from the store on every call.
        if (this.unlockedBooks == null) {
            this.unlockedBooks = new boolean[14];
        }
        if (this.solvedCells == null) {
            this.solvedCells = new boolean[1104];
        }
        if (this.openedCells == null) {
            this.openedCells = new boolean[1104];
        }
        if (this.chapterUnlocked == null) {
            this.chapterUnlocked = new boolean[10];
        }

        for (int i = 0; i < this.unlockedBooks.length; i++) {
            this.unlockedBooks[i] = GameCanvas.readPackedValue(17313, i) == 1;
        }

        // Bit 1 = solved, bit 0 = opened
        for (int i = 0; i < this.solvedCells.length; i++) {
            // The progress value packs solved in bit 1 and opened in bit 0, so both arrays read
            // the same record.
            this.solvedCells[i] = (GameCanvas.readPackedValue(17537, i) >> 1 & 1) == 1;
        }
        for (int i = 0; i < this.openedCells.length; i++) {
            this.openedCells[i] = (GameCanvas.readPackedValue(17537, i) & 1) == 1;
        }

        for (int i = 0; i < 10; i++) {
            this.chapterUnlocked[i] = GameCanvas.readPackedValue(17153, i) == 1;
        }

        // The book list marker (chapterOrder[0] = 10) is unlocked unless the intro runs.
        this.markerStates[chapterOrder[0]] = 100;
        // First unlocked chapter becomes the initial selection
        int first = 0;
        // Marker i belongs to chapter i - 1. first records the lowest unlocked entry, which
        // becomes the selection.
        for (int i = 1; i < this.markerStates.length; i++) {
            if (this.chapterUnlocked[i - 1]) {
                if (first == 0) {
                    first = i;
                }
                this.markerStates[chapterOrder[i]] = this.chapterUnlocked[i - 1] ? 100 : 99;
            } else {
                this.markerStates[chapterOrder[i]] = 99;
            }
        }

        this.shownChapter = -1;
        this.panning = false;
        this.decorShift = 0;
        this.decorDir = 1;
        this.panX = 0;
        this.panY = 0;
        this.targetX = 0;
        this.targetY = 0;
        this.textScroll = 0;
        // Without any unlocked chapter the story runs first. When it ends, drawStory unlocks
        // chapter 0 and returns to the map.
        if (!this.chapterUnlocked[0]) {
            // Nothing unlocked yet: show the intro first
            this.markerStates[chapterOrder[0]] = 99;
            this.setChapterIndex(0);
            ChessGame.requestState(13);
            this.game.prepareIntro();
            return;
        }
        this.setChapterIndex(first);
    }

    /**
     * Draws the scrolling map with its chapter markers.
     */
    private void drawMap(Graphics graphics) {
        graphics.setColor(6715272);
        graphics.fillRect(0, 0, 240, 320);

        ChessGame.mpSheet.loadImage(13);
        // The map image moves with panX and panY, and every marker and decoration is drawn
        // relative to it.
        graphics.drawImage(ChessGame.mpSheet.currentImage, this.panX, this.panY, 20);

        for (int i = 0; i < markerPositions.length; i++) {
            switch (this.markerStates[i]) {
                // Unlock animation frames 1..6: effect image 3, 4 or 5 (frames 1-2, 3-4, 5-6) at
                // the shown chapter's marker, then the marker itself. After frame 6 it becomes
                // unlocked (100).
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    // Unlock animation
                    ChessGame.eeSheet.loadImage(3 + (this.markerStates[i] - 1) / 2);
                    graphics.drawImage(ChessGame.eeSheet.currentImage, this.panX + (markerPositions[this.shownChapter] & 0xffff), this.panY + (markerPositions[this.shownChapter] >> 16), 3);
                    ChessGame.mpSheet.getImage(i + 0, (byte) (this.markerStates[i] == 6 ? -1 : 100));
                    graphics.drawImage(ChessGame.mpSheet.currentImage, this.panX + (markerPositions[i] & 0xffff), this.panY + (markerPositions[i] >> 16), 3);
                    this.markerStates[i]++;
                    if (this.markerStates[i] > 6) {
                        this.markerStates[i] = 100;
                    }
                    break;
                case 99:
                case 100:
                    // 100 = unlocked, 99 = locked
                    ChessGame.mpSheet.getImage(i + 0, this.markerStates[i] == 100 ? (byte) -1 : (byte) 100);
                    graphics.drawImage(ChessGame.mpSheet.currentImage,
                            this.panX + (markerPositions[i] & 0xffff),
                            this.panY + (markerPositions[i] >> 16), 3);
                    // Unlocked markers also get their name strip, 15 pixels above the marker.
                    if (this.markerStates[i] == 100) {
                        ChessGame.smlSheet.loadImage(29);
                        ChessGame.drawAnchoredImage(graphics, ChessGame.smlSheet.currentImage,
                                this.panX + (markerPositions[i] & 0xffff),
                                this.panY + (markerPositions[i] >> 16) - 15,
                                0, i * 13, 53, 13, 33);
                    }
                    break;
                default:
                    break;
            }
        }

        for (int i = 0; i < decorPositions.length; i++) {
            ChessGame.mpSheet.loadImage(11);
            graphics.drawImage(ChessGame.mpSheet.currentImage, this.panX + (decorPositions[i] & 0xffff) + this.decorShift,
                    this.panY + (decorPositions[i] >> 16), 3);
            ChessGame.mpSheet.loadImage(12);
            graphics.drawImage(ChessGame.mpSheet.currentImage, this.panX + (decorPositions[i] & 0xffff) + this.decorShift,
                    this.panY + (decorPositions[i] >> 16) + 45, 3);
        }
        // Decorations drift back and forth
        this.decorShift += this.decorDir;
        // The bounce lets decorShift reach 21 and -1 before turning.
        if (this.decorShift > 20 || this.decorShift < 0) {
            this.decorDir = -this.decorDir;
        }

        // Any pan that moved for at least one frame starts the unlock animation on its target
        // marker when it arrives, even if the marker is already unlocked.
        if (this.panX == this.targetX && this.panY == this.targetY) {
            // Arrived: play the unlock animation of the shown chapter
            if (this.panning) {
                this.panning = false;
                this.markerStates[this.shownChapter] = 1;
            }
            return;
        }

        if (this.panX != this.targetX) {
            this.panning = true;
            // The map moves 5 pixels a frame and then by the remainder; for example, from 0 to 43
            // takes eight frames of 5 and one of 3.
            if (Math.abs(this.targetX - this.panX) > 5) {
                this.panX += this.targetX > this.panX ? 5 : -5;
            } else {
                this.panX += this.targetX - this.panX;
            }
        }
        if (this.panY != this.targetY) {
            this.panning = true;
            if (Math.abs(this.targetY - this.panY) > 5) {
                this.panY += this.targetY > this.panY ? 5 : -5;
                return;
            }
            this.panY += this.targetY - this.panY;
        }
    }

    /**
     * Starts the intro story.
     */
    public final void startStory() {
        try {
            // The story text is entry 16 of rsrSheet, and the sheet is closed once the TextPlayer
            // is built.
            this.textPlayer = new TextPlayer(ChessGame.rsrSheet.openEntry(16), this.game);
            ChessGame.rsrSheet.close();
            this.textPlayer.start(0);
        } catch (Exception ex) {
            // The story is skipped when it cannot be loaded
        }
    }

    /**
     * Ends the intro story and frees it.
     */
    public final void stopStory() {
        if (this.textPlayer != null) {
            this.textPlayer.dispose();
            this.textPlayer = null;
            // Drops the TextPlayer and asks the VM to collect garbage, so the story's data does
            // not stay in memory.
            System.gc();
        }
    }

    /**
     * Records a solved puzzle and unlocks what follows from it.
     * @param mode 0 = chapter or book puzzle, 1 = famous game
     * @param chapter chapter number (0-based) for mode 0
     * @param row puzzle index inside the chapter block
     */
    private void unlockCell(int mode, int chapter, int row) {
        if (mode == 0) {
            // Only the first solve of puzzle 9 grants the book, so replaying it does not repeat
            // the messages or unlocks.
            if (row == 9 && !this.solvedCells[chapter * 110 + row]) {
                // Last puzzle of a chapter solved for the first time: award its book
                this.solvedCells[chapter * 110 + row] = true;
                int bookIdx = chapter;
                this.unlockedBooks[bookIdx] = true;
                // Books 0, 3, 6 and 9 also unlock famous games 0 to 3 (unlockedBooks[10 + book /
                // 3]).
                if (bookIdx % 3 == 0) {
                    this.unlockedBooks[10 + bookIdx / 3] = true;
                }

                // Books that have an entry in bookPages add a third message naming that page.
                if (bookPages[bookIdx] != "") {
                    String bookText = new StringBuffer()
                            .append("\u83b7\u5f97\u68cb\u4e66\uff1a").append(bookNames[bookIdx]).toString();
                    String pageText = new StringBuffer()
                            .append("\u83b7\u5f97\u56db\u5927\u540d\u5c40\u6b8b\u9875\u4e4b").append(bookPages[bookIdx]).toString();
                    String sceneText = "\u65b0\u573a\u666f\u5f00\u542f!";
                    // Before the last book, sceneText comes first; book 9 ends with a closing
                    // message instead.
                    if (bookIdx < 9) {
                        this.game.showMessages(new String[]{sceneText, bookText, pageText});
                        GameCanvas.playOnce(null);
                    } else {
                        this.game.showMessages(new String[]{bookText, pageText, "\u606d\u559c\u4f60,\u96c6\u9f50\u4e86\u56db\u5927\u540d\u5c40!"});
                        GameCanvas.playOnce(null);
                    }
                } else {
                    String bookText = new StringBuffer()
                            .append("\u83b7\u5f97\u68cb\u4e66\uff1a").append(bookNames[bookIdx]).toString();
                    String sceneText = "\u65b0\u573a\u666f\u5f00\u542f!";
                    if (bookIdx < 9) {
                        this.game.showMessages(new String[]{sceneText, bookText});
                        GameCanvas.playOnce(null);
                    } else {
                        this.game.showMessages(new String[]{bookText, "\u606d\u559c\u4f60,\u96c6\u9f50\u4e86\u56db\u5927\u540d\u5c40!"});
                        GameCanvas.playOnce(null);
                    }
                }

                // Finishing chapter n < 9 unlocks chapter n + 1, which selects that chapter and
                // pans the map to it.
                if (bookIdx < 9) {
                    bookIdx++;
                    this.unlockChapter(bookIdx);
                }
            } else {
                this.solvedCells[chapter * 110 + row] = true;
            }

            // Open the next puzzle
            if (row < 108) {
                // Opens the next cell of the block. Puzzle 9 opens cell 10, the first book puzzle,
                // and cell 108 is the last one that can be opened.
                this.openedCells[chapter * 110 + row + 1] = true;
            }
            this.saveUnlocks();
            GameCanvas.saveRecords();
            return;
        } else {
            // Famous games only record the solve, at cell 1100 + index.
            this.solvedCells[row + 1100] = true;
            this.saveUnlocks();
            GameCanvas.saveRecords();
        }
    }

    /**
     * Unlocks a chapter and opens its first puzzle.
     */
    private void unlockChapter(int chapter) {
        this.chapterUnlocked[chapter] = true;
        // The chapter's first puzzle opens at cell chapter * 110. chapterIndex and chapterCursor
        // point at map entry chapter + 1.
        this.openedCells[chapter * 110] = true;
        this.chapterIndex = chapter + 1;
        this.chapterCursor = chapter + 1;
        this.endgameIndex = 0;
        this.setChapterIndex(chapter + 1);
        this.saveUnlocks();
        GameCanvas.saveRecords();
    }

    /**
     * Draws a portrait sliding in from the left.
     */
    private void drawPortrait(int slot, int y) {
        if (slot != this.portraitSlot) {
            this.iconX = 0;
            this.portraitSlot = slot;
        }
        ChessGame.ptSheet.loadImage(0 + portraitOrder[this.portraitSlot]);
        // Anchor 40 (bottom right) puts the right edge at iconX, so the portrait enters from the
        // left 10 pixels a frame until it is fully visible.
        GameCanvas.graphics.drawImage(ChessGame.ptSheet.currentImage, this.iconX, y, 40);
        this.iconX += 10;
        if (this.iconX >= ChessGame.ptSheet.imageWidth(0 + portraitOrder[this.portraitSlot])) {
            this.iconX = ChessGame.ptSheet.imageWidth(0 + portraitOrder[this.portraitSlot]);
        }
    }

    /**
     * Draws the intro story over the map.
     */
    public final void drawStory(Graphics graphics) {
        drawMap(graphics);
        this.drawPortrait(0, 255);

        // From the story's second line on, portraitOrder[11] is anchored by its left edge and
        // slides in from the right edge until its right side meets the screen edge.
        if (this.textPlayer.currentLine >= 1) {
            // Second speaker slides in from the right
            if (11 != this.iconSlot) {
                this.iconTargetX = 240;
                this.iconSlot = 11;
            }
            ChessGame.ptSheet.loadImage(0 + portraitOrder[this.iconSlot]);
            GameCanvas.graphics.drawImage(ChessGame.ptSheet.currentImage, this.iconTargetX, 255, 36);
            this.iconTargetX -= 10;
            if (this.iconTargetX <= 240 - ChessGame.ptSheet.imageWidth(0 + portraitOrder[this.iconSlot])) {
                this.iconTargetX = 240 - ChessGame.ptSheet.imageWidth(0 + portraitOrder[this.iconSlot]);
            }
        }

        this.textPlayer.paint();
        // Keys reach the TextPlayer after it has been painted.
        this.textPlayer.keyPressed(GameCanvas.previousKey);

        // When the story ends, chapter 0 is unlocked and the map list is shown.
        if (this.textPlayer.isFinished()) {
            this.unlockChapter(0);
            ChessGame.setState(12, false);
        }
    }

    /**
     * Draws the animated selection cursor centred at (x, y).
     */
    private void drawCursorIcon(int x, int y) {
        x -= 16;
        y -= 16;

        // cursorFrame / 2 adds parts by falling through the cases: 0 draws only image 19, 1 adds
        // 18, 2 adds 17, and 3 or more adds 16 as well.
        switch (this.cursorFrame / 2) {
            case 0:
                break;
            default:
                ChessGame.smlSheet.loadImage(16);
                GameCanvas.graphics.drawImage(ChessGame.smlSheet.currentImage, x + 6, y, 20);
                // falls through
            case 2:
                ChessGame.smlSheet.loadImage(17);
                GameCanvas.graphics.drawImage(ChessGame.smlSheet.currentImage, x, y + 3, 20);
                // falls through
            case 1:
                ChessGame.smlSheet.loadImage(18);
                GameCanvas.graphics.drawImage(ChessGame.smlSheet.currentImage, x + 1, y + 22, 20);
                break;
        }

        ChessGame.smlSheet.loadImage(19);
        GameCanvas.graphics.drawImage(ChessGame.smlSheet.currentImage, x + 18, y + 8, 20);

        this.cursorFrame++;
    }

    /**
     * Draws the chapter info panel with the chapter's portrait.
     */
    private void drawInfoPanel(Graphics graphics, int panelHeight) {
        int width = ChessGame.ptSheet.imageWidth(0 + portraitOrder[this.portraitSlot]);
        // Panel top is 320 - panelHeight - 50: the book list uses 70 (top 200) and chapters use 30
        // (top 240).
        int top = 320 - panelHeight - 50;

        this.game.drawBar(width + 10, 50, top, 2, true);

        ChessGame.smlSheet.loadImage(29);
        ChessGame.drawAnchoredImage(graphics, ChessGame.smlSheet.currentImage,
                width + 10 + 25, top + 3, 0, chapterOrder[this.chapterIndex] * 13, 53, 13, 17);

        this.drawPortrait(this.chapterIndex, 320 - panelHeight - 15);

        this.game.drawDialogBox(graphics, panelHeight, 320 - (panelHeight + 10 + 10) / 2);

        ChessGame.smlSheet.loadImage(1);
        graphics.drawImage(ChessGame.smlSheet.currentImage, width + 10 + 25, top, 33);

        ChessGame.smlSheet.loadImage(3);
        graphics.drawImage(ChessGame.smlSheet.currentImage, width + 10 + 25, top + 20, 17);
    }

    /**
     * Draws the endgame map menu and handles its keys.
     */
    public final void drawEndgameMenu(Graphics graphics) {
        drawMap(graphics);

        if (this.chapterIndex == 0) {
            // Book list
            drawInfoPanel(graphics, 70);

            // Entries are 21 pixels apart, and the loops keep the selected one between x 0 and
            // 219. Entry 10 sits at 210, so for these 11 entries the offset stays 0.
            this.listOffset = 0;
            while (0 + this.listOffset + this.chapterCursor * 21 < 0) {
                this.listOffset += 21;
            }
            while (0 + this.listOffset + this.chapterCursor * 21 > 219) {
                this.listOffset -= 21;
            }

            // Entry 0, the famous games, is never locked; entry i needs unlockedBooks[i - 1].
            for (int i = 0; i < 11; i++) {
                ChessGame.eeSheet.loadImage(1);
                graphics.drawImage(ChessGame.eeSheet.currentImage, 4 + i * 21 + this.listOffset, 248, 20);
                ChessGame.smlSheet.loadImage(21);
                if (i != 0 && !this.unlockedBooks[i - 1]) {
                    // Locked book
                    ChessGame.drawAnchoredImage(graphics, ChessGame.smlSheet.currentImage,
                            4 + i * 21 + 6 + this.listOffset, 256,
                            154, 0, 14, 36, 20);
                } else {
                    ChessGame.drawAnchoredImage(graphics, ChessGame.smlSheet.currentImage,
                            4 + i * 21 + 6 + this.listOffset, 256,
                            14 * chapterOrder[i], 0, 14, 36, 20);
                }
            }

            // Highlighted entry
            ChessGame.eeSheet.getImage(1, (byte) 4);
            // The selected entry is drawn again on top, with its highlighted frame.
            graphics.drawImage(ChessGame.eeSheet.currentImage, 4 + this.chapterCursor * 21 + this.listOffset, 248, 20);
            ChessGame.smlSheet.loadImage(21);
            if (this.chapterCursor != 0 && !this.unlockedBooks[this.chapterCursor - 1]) {
                ChessGame.drawAnchoredImage(graphics, ChessGame.smlSheet.currentImage,
                        4 + this.chapterCursor * 21 + 6 + this.listOffset, 256,
                        154, 0, 14, 36, 20);
            } else {
                ChessGame.drawAnchoredImage(graphics, ChessGame.smlSheet.currentImage,
                        4 + this.chapterCursor * 21 + 6 + this.listOffset, 256,
                        14 * chapterOrder[this.chapterCursor], 0, 14, 36, 20);
            }
        } else if (this.chapterIndex > 0) {
            // Puzzle list of a chapter
            drawInfoPanel(graphics, 30);

            // Puzzle cells are 23 pixels apart, and puzzle 9 sits at 5 + 207 = 212, the last
            // position that needs no shift.
            this.listOffset = 0;
            while (5 + this.listOffset + this.endgameIndex * 23 < 5) {
                this.listOffset += 23;
            }
            while (5 + this.listOffset + this.endgameIndex * 23 > 212) {
                this.listOffset -= 23;
            }

            ChessGame.smlSheet.loadImage(15);
            // Cells that are both opened and solved use the first frame; all others use the
            // second.
            for (int i = 0; i < 10; i++) {
                ChessGame.drawAnchoredImage(graphics, ChessGame.smlSheet.currentImage,
                        5 + i * 23 + this.listOffset, 295,
                        this.openedCells[(this.chapterIndex - 1) * 110 + i]
                                && this.solvedCells[(this.chapterIndex - 1) * 110 + i] ? 0 : 23,
                        0, 23, 23, 6);
            }
            ChessGame.smlSheet.loadImage(33);
            for (int i = 0; i < 10; i++) {
                // Unopened puzzles show the glyph at offset 180, and opened ones show glyph i *
                // 18.
                if (!this.openedCells[(this.chapterIndex - 1) * 110 + i]) {
                    // Not opened yet
                    ChessGame.drawAnchoredImage(graphics, ChessGame.smlSheet.currentImage,
                            5 + i * 23 + 2 + this.listOffset, 295,
                            180, 0, 18, 15, 6);
                } else {
                    ChessGame.drawAnchoredImage(graphics, ChessGame.smlSheet.currentImage,
                            5 + i * 23 + 2 + this.listOffset, 295,
                            i * 18, 0, 18, 15, 6);
                }
            }

            this.drawCursorIcon(5 + this.endgameIndex * 23 + 11 + this.listOffset, 295);
        }

        graphics.setColor(16777215);
        drawOutlinedText(graphics,
                "\u6b8b\u5c40\u603b\u6570\uff1a1094\u5c40\uff0c\u8fbe\u5230\u6761\u4ef6\uff0c\u81ea\u52a8\u5f00\u542f\u3002\u6311\u6218\u4f60\u7684\u6781\u9650\uff01",
                0, 0, 240, 25, 1);

        // -7 leaves to state 11. A select key on the book list opens the famous games (entry 0,
        // state 14) or an unlocked book (state 15); on a chapter it starts the selected puzzle.
        switch (GameCanvas.previousKey) {
            case -7:
                GameCanvas.playOnce(ChessGame.backSound);
                ChessGame.requestState(11);
                return;
            case -5:
            case 53:
                if (this.chapterIndex == 0) {
                    if (this.chapterCursor == 0) {
                        ChessGame.requestState(14);
                        return;
                    }
                    if (!this.unlockedBooks[this.chapterCursor - 1]) {
                        this.game.showToast("\u5c1a\u672a\u83b7\u5f97\u8fd9\u672c\u68cb\u4e66\uff01", 20);
                        GameCanvas.playOnce(ChessGame.errorSound);
                        return;
                    }
                    ChessGame.requestState(15);
                    return;
                }
                this.startPuzzle(0);
                break;
            case -4:
            case 54:
                // Left and right move within the book list or the chapter's ten puzzles, wrapping
                // at the ends.
                if (this.chapterIndex == 0) {
                    this.chapterCursor = GameCanvas.nextIndex(this.chapterCursor, 11, true);
                    return;
                }
                this.endgameIndex = GameCanvas.nextIndex(this.endgameIndex, 10, true);
                this.cursorFrame = 0;
                return;
            case -3:
            case 52:
                if (this.chapterIndex == 0) {
                    this.chapterCursor = GameCanvas.previousIndex(this.chapterCursor, 11, true);
                    return;
                }
                this.endgameIndex = GameCanvas.previousIndex(this.endgameIndex, 10, true);
                this.cursorFrame = 0;
                return;
            case -2:
            case 56:
                // Skip locked chapters
                do {
                    // Up and down cycle through the 11 map entries, skipping locked chapters.
                    // Entry 0 always ends the loop, so it cannot spin forever.
                    this.chapterIndex = GameCanvas.nextIndex(this.chapterIndex, 11, true);
                } while (this.chapterIndex > 0 && !this.chapterUnlocked[this.chapterIndex - 1]);
                this.setChapterIndexFromMenu(this.chapterIndex);
                GameCanvas.playOnce(null);
                return;
            case -1:
            case 50:
                do {
                    this.chapterIndex = GameCanvas.previousIndex(this.chapterIndex, 11, true);
                } while (this.chapterIndex > 0 && !this.chapterUnlocked[this.chapterIndex - 1]);
                this.setChapterIndexFromMenu(this.chapterIndex);
                GameCanvas.playOnce(null);
                return;
            default:
                break;
        }
    }

    /**
     * Starts the selected puzzle if it is available.
     */
    private void startPuzzle(int index) {
        // Chapter puzzles need their opened flag and famous games their unlock flag; book puzzles
        // start without a check.
        this.endgameSource = index;
        switch (this.endgameSource) {
            case 0:
                if (!this.openedCells[(this.chapterIndex - 1) * 110 + this.endgameIndex]) {
                    this.game.showToast("\u8be5\u6b8b\u5c40\u5c1a\u672a\u5f00\u542f!", 20);
                    GameCanvas.playOnce(ChessGame.errorSound);
                    return;
                }
                break;
            case 2:
                if (!this.unlockedBooks[10 + this.famousGame]) {
                    this.game.showToast("\u5c1a\u672a\u83b7\u5f97\u8be5\u6b8b\u5c40\uff01", 20);
                    GameCanvas.playOnce(ChessGame.errorSound);
                    return;
                }
                break;
            default:
                break;
        }
        // Mode 2 reaches resetGame, where loadFenGame reads the puzzle chosen by endgameSource.
        this.game.startGame(2);
    }

    /**
     * Draws the rated game slot menu with rank and score, and handles its keys.
     */
    public final void drawSlotMenu(Graphics graphics) {
        drawMap(graphics);

        graphics.setColor(16777215);
        // The header holds the rank name and the score, then the points still needed, or a fixed
        // string at the top rank (level 12).
        String rankText = new StringBuffer().append(rankNames[this.level]).append(" \u5f53\u524d\u79ef\u5206\uff1a").append(this.score)
                .append(" \u5347\u7ea7\u8fd8\u5dee\uff1a").toString();
        String line;
        if (this.level == 12) {
            line = new StringBuffer().append(rankText).append("0\u5206").toString();
        } else {
            line = new StringBuffer().append(rankText).append(levelScores[this.level + 1] - this.score).toString();
        }
        drawOutlinedText(graphics, line, 0, 0, 240, 25, 1);

        switch (GameCanvas.previousKey) {
            case -7:
                GameCanvas.playOnce(ChessGame.backSound);
                ChessGame.requestState(11);
                return;
            // A select key remembers the slot as the last one used and starts a rated game.
            case -6:
            case -5:
            case 53:
                this.selectedSlot = this.slotIndex;
                GameCanvas.playOnce(ChessGame.backSound);
                GameCanvas.writePackedValue(this.slotIndex, 16497, 0);
                GameCanvas.saveRecords();
                this.game.startGame(1);
                return;
            // Right plays the click and selects the slot itself. Left falls through to the shared
            // setSlot and click at the end.
            case -4:
            case 54:
                GameCanvas.playOnce(null);
                this.slotIndex = GameCanvas.nextIndex(this.slotIndex, 4, true);
                this.setSlot(this.slotIndex);
                return;
            case -3:
            case 52:
                this.slotIndex = GameCanvas.previousIndex(this.slotIndex, 4, true);
                break;
            case 4096:
            case 4097:
            case 4098:
            case 4099: {
                // Tapping the selected slot starts it
                int previous = this.slotIndex;
                // Touch codes 4096..4099 pick slots 0..3; touching the slot that is already
                // selected starts it.
                this.slotIndex = GameCanvas.previousKey - 4096;
                if (previous == this.slotIndex) {
                    this.selectedSlot = this.slotIndex;
                    GameCanvas.playOnce(ChessGame.backSound);
                    GameCanvas.writePackedValue(this.slotIndex, 16497, 0);
                    GameCanvas.saveRecords();
                    this.game.startGame(1);
                    return;
                }
                break;
            }
            // Any other key leaves the selection and the panel alone.
            default:
                return;
        }
        this.setSlot(this.slotIndex);
        GameCanvas.playOnce(null);
    }

    /**
     * Draws the famous games list and handles its keys.
     */
    protected final void drawLevelList(Graphics graphics) {
        // -7 returns to the map, and a select key starts the highlighted famous game if it is
        // unlocked.
        switch (GameCanvas.previousKey) {
            case -7:
                ChessGame.setState(12, false);
                break;
            case -6:
            case -5:
            case 53:
                this.startPuzzle(2);
                break;
            default:
                break;
        }
        switch (GameCanvas.previousKey) {
            case -2:
            case 56:
                this.cursorFrame = 0;
                this.famousGame = GameCanvas.nextIndex(this.famousGame, 4, true);
                break;
            case -1:
            case 50:
                this.famousGame = GameCanvas.previousIndex(this.famousGame, 4, true);
                this.cursorFrame = 0;
                break;
            default:
                break;
        }

        this.game.drawDialogBox(graphics, 300, 161);

        ChessGame.smlSheet.loadImage(22);
        ChessGame.drawAnchoredImage(graphics, ChessGame.smlSheet.currentImage, 120, 20, 0, 200, 79, 20, 17);

        int y = 60;
        // Four rows 40 pixels apart from y 60. Locked games show a placeholder string instead of
        // their title, and solved ones use the first frame.
        for (int i = 0; i < 4; i++) {
            ChessGame.smlSheet.loadImage(15);
            ChessGame.drawAnchoredImage(graphics, ChessGame.smlSheet.currentImage, 55, y,
                    this.solvedCells[i + 1100] ? 0 : 23, 0, 23, 23, 20);

            if (this.famousGame == i) {
                this.drawCursorIcon(66, y + 12);
            }

            graphics.setColor(0);
            graphics.drawString(this.unlockedBooks[i + 10] ? bookTitles[i] : "\u5c1a\u672a\u83b7\u5f97", 105, y + 1, 20);

            y += 40;
        }

        this.game.drawLeftTab(2);
        this.game.drawRightTab(2);
    }

    /**
     * Resets the book puzzle grid.
     */
    protected final void resetBookGrid() {
        // Puts the cursor on the first puzzle of the grid and scrolls back to the top.
        this.scrollTop = 0;
        this.scrollMax = 0;
        this.bookPuzzle = 0;
    }

    /**
     * Keeps the selected grid entry inside the visible rows.
     */
    private void updateScroll() {
        int row;
        // Scrolls up to the selection's row, or down one row once it passes the 8 visible rows.
        // Every move covers at most one row, so one step is enough.
        if ((row = this.bookPuzzle / this.columnsPerRow) < this.scrollTop) {
            this.scrollTop = row;
        }
        if (row >= this.scrollTop + this.visibleRows) {
            this.scrollTop++;
        }
        this.cursorFrame = 0;
    }

    /**
     * Draws the puzzle grid of a book and handles its keys.
     */
    protected final void drawBookGrid(Graphics graphics) {
        // 99 puzzles in rows of 6 need 16 full rows plus one row of 3, so scrollMax is 17.
        this.scrollMax = 99 / this.columnsPerRow;
        if (99 % this.columnsPerRow != 0) {
            this.scrollMax++;
        }

        switch (GameCanvas.previousKey) {
            case -7:
                ChessGame.setState(12, false);
                break;
            case -6:
            case -5:
            case 53:
                this.startPuzzle(1);
                break;
            default:
                break;
        }

        switch (GameCanvas.previousKey) {
            case -4:
            case 54:
                // Left and right step one puzzle within 0..98. Up and down step a whole row only
                // when the result stays in range; for example, moving down from 95 is refused
                // because 101 > 98.
                if (this.bookPuzzle < 98) {
                    this.bookPuzzle++;
                    this.updateScroll();
                }
                break;
            case -3:
            case 52:
                if (this.bookPuzzle > 0) {
                    this.bookPuzzle--;
                    this.updateScroll();
                }
                break;
            case -2:
            case 56:
                this.cursorFrame = 0;
                if (this.bookPuzzle + this.columnsPerRow <= 98) {
                    this.bookPuzzle += this.columnsPerRow;
                    this.updateScroll();
                }
                break;
            case -1:
            case 50:
                if (this.bookPuzzle - this.columnsPerRow >= 0) {
                    this.bookPuzzle -= this.columnsPerRow;
                    this.updateScroll();
                }
                break;
            default:
                break;
        }

        this.game.drawDialogBox(graphics, 300, 161);

        ChessGame.smlSheet.loadImage(22);
        ChessGame.drawAnchoredImage(graphics, ChessGame.smlSheet.currentImage, 120, 20, 0, 20 * chapterOrder[this.chapterCursor], 79, 20, 17);

        int dy = 60;

        // Scrollbar
        graphics.setColor(11501077);
        // Scrollbar frame beside the grid, 230 pixels tall from y 60.
        graphics.drawRect(230, 60, 6, 230);
        graphics.setColor(11501077);
        // The thumb's top is 60 + scrollTop * 230 / 17, and its height is min(8, 17) * 230 / 17 =
        // 108 pixels.
        graphics.fillRect(232, 60 + this.scrollTop * 230 / this.scrollMax, 3,
                (this.visibleRows > this.scrollMax ? this.scrollMax : this.visibleRows) * 230 / this.scrollMax);

        graphics.setColor(8212525);
        // Draws at most 8 rows from scrollTop; the last row stops after cell 98.
        for (int row = this.scrollTop; row < this.scrollTop + this.visibleRows && row < this.scrollMax; row++) {
            for (int j = 0; j < this.columnsPerRow && row * this.columnsPerRow + j < 99; j++) {
                // Book puzzles follow the 10 chapter puzzles in each 110 block
                int idx = (this.chapterCursor - 1) * 110 + 10 + row * this.columnsPerRow + j;

                ChessGame.smlSheet.loadImage(15);
                ChessGame.drawAnchoredImage(graphics, ChessGame.smlSheet.currentImage, 5 + this.gridOffset + j * 33,
                        dy, this.solvedCells[idx] ? 0 : 23, 0, 23, 23, 20);

                // The shown number is the 1-based index in the book; for example, row 2, column 3
                // gives 2 * 6 + 3 + 1 = 16.
                int number = idx % 110 - 10 + 1;
                int cellX = 5 + this.gridOffset + j * 33;
                ChessGame.smlSheet.loadImage(32);
                ChessGame.drawAnchoredImage(GameCanvas.graphics, ChessGame.smlSheet.currentImage, cellX + 12, dy + 12,
                        number / 10 > 0 ? number / 10 * 9 : 0, 0, 9, 12, 10);
                ChessGame.drawAnchoredImage(GameCanvas.graphics, ChessGame.smlSheet.currentImage, cellX + 11, dy + 12,
                        number % 10 * 9, 0, 9, 12, 6);
            }
            dy += 30;
        }

        // The cursor follows the selection on screen, 33 pixels per column and 30 per visible row.
        this.drawCursorIcon(5 + this.gridOffset + this.bookPuzzle % this.columnsPerRow * 33 + 11,
                60 + (this.bookPuzzle / this.columnsPerRow - this.scrollTop) * 30 + 12);

        this.game.drawLeftTab(2);
        this.game.drawRightTab(2);
    }

    /**
     * Draws the header text: outlined when it fits, otherwise scrolling.
     */
    private void drawOutlinedText(Graphics graphics, String text, int x, int y, int width, int height, int stripHeight) {
        // Text that fits in 240 pixels is drawn in black at the four one-pixel offsets, then in
        // white on top, giving an outline at (5, 2).
        if (GameCanvas.font.stringWidth(text) <= 240) {
            int color = 16777215;
            int anchor = 20;
            int textY = 2;
            int textX = 5;
            graphics.setColor(0);
            graphics.drawString(text, textX + 1, textY, anchor);
            graphics.setColor(0);
            graphics.drawString(text, textX, textY + 1, anchor);
            graphics.setColor(0);
            graphics.drawString(text, textX, textY - 1, anchor);
            graphics.setColor(0);
            graphics.drawString(text, textX - 1, textY, anchor);
            graphics.setColor(color);
            graphics.drawString(text, textX, textY, anchor);
            return;
        }
        // Wider text scrolls in from the right 4 pixels a frame inside the 25-pixel strip, in the
        // colour the caller set, and restarts once it has moved its width plus 240.
        graphics.setClip(0, 0, 240, 25);
        graphics.drawString(text, 240 - (this.textScroll << 2), 2, 20);
        this.textScroll++;
        if (this.textScroll << 2 > GameCanvas.font.stringWidth(text) + 240) {
            this.textScroll = 0;
        }
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Pans the map so that the given marker is shown.
     */
    private void panMapTo(int index) {
        this.shownChapter = index;
        // Puts the marker at screen point (120, 80); marker 0 at (77, 61) gives the target (43,
        // 19).
        this.targetX = 120 - (markerPositions[index] & 0xffff);
        this.targetY = 80 - (markerPositions[index] >> 16);
    }

    /**
     * Draws the slot selection panel.
     */
    public final void drawSlotPanel(Graphics graphics) {
        if (this.panelState >= 1) {
            // Opponent portrait slides in
            if (this.titleStage == 0) {
                // The portrait slides in 20 pixels a frame (titleX 20, 40, ..., 120), then steps
                // back to 100 and settles at 110, which sets panelState 2. At 110 its right edge
                // reaches x 240.
                if (this.titleX < 110) {
                    this.titleX += 20;
                }
                graphics.drawImage(ChessGame.ptSheet.loadImage(12 + this.slotIndex), 350 - this.titleX, 190, 24);
                if (this.titleX > 110) {
                    this.titleStage++;
                }
            } else {
                switch (this.titleStage) {
                    case 1:
                        this.titleX = 100;
                        this.titleStage++;
                        break;
                    case 2:
                        this.titleX = 110;
                        this.panelState = 2;
                        break;
                    default:
                        break;
                }
                graphics.drawImage(ChessGame.ptSheet.loadImage(12 + this.slotIndex), 350 - this.titleX, 190, 24);
            }
        }
        if (this.panelState >= 0) {
            if (this.titleSlide < 100) {
                // Slot bar opens
                this.titleSlide++;
                // Bar width is 10 + 30 * titleSlide. At step 8 it passes 240; the map then pans to
                // marker 5, and setSlot restarts the portrait for the remembered slot.
                this.drawSlotBar(graphics, 10 + this.titleSlide * 30);
                if (10 + this.titleSlide * 30 > 240) {
                    this.titleSlide = 100;
                    this.panMapTo(5);
                    this.setSlot(this.selectedSlot);
                }
            } else {
                this.drawSlotBar(graphics, 240);
                for (int i = 0; i < 4; i++) {
                    // Slot centres are 20 + 200 * (2i + 1) / 8: 45, 95, 145 and 195.
                    int x = 20 + 200 * ((i << 1) + 1) / 8;

                    ChessGame.ptSheet.loadImage(i + 16);
                    graphics.drawImage(ChessGame.ptSheet.currentImage, x, 279, 3);
                    ChessGame.smlSheet.loadImage(26);
                    ChessGame.drawAnchoredImage(graphics, ChessGame.smlSheet.currentImage, x, 297, i * 34, 0, 34, 18, 17);

                    if (this.slotIndex == i) {
                        ChessGame.smlSheet.loadImage(58);
                        // The selection mark shifts 2 pixels up and right every two frames while
                        // flashFrame cycles 0..3.
                        graphics.drawImage(ChessGame.smlSheet.currentImage, x + 5 + (this.flashFrame / 2 << 1), 279 - (this.flashFrame / 2 << 1) - 10, 36);
                        this.flashFrame++;
                        if (this.flashFrame > 3) {
                            this.flashFrame = 0;
                        }
                    }
                }
            }
        }
        if (this.panelState >= 2) {
            // Info frame drops down
            this.game.drawBar(0, this.panelY, 238, 2, false);
            // The info frame drops 10 pixels a frame. At 80 the slot's text strip appears, at row
            // (3 - slot) * 13.
            this.panelY += 10;
            if (this.panelY >= 80) {
                this.panelY = 80;
                ChessGame.smlSheet.loadImage(46);
                ChessGame.drawAnchoredImage(graphics, ChessGame.smlSheet.currentImage, 4, 241,
                        0, (3 - this.slotIndex) * 13, 73, 13, 20);
            }
        }
    }

    /**
     * Selects a map entry without showing the intro, and pans the map to that entry's marker.
     */
    private void setChapterIndexFromMenu(int entry) {
        this.chapterIndex = entry;
        this.panMapTo(chapterOrder[this.chapterIndex]);
    }

    /**
     * Selects a slot and pans the map to its marker.
     */
    private void setSlot(int slot) {
        this.slotIndex = slot;
        this.titleX = 0;
        this.titleStage = 0;
        this.panelY = 0;
        // panelState 1 restarts the portrait slide and the drop of the info frame for the new
        // slot.
        this.panelState = 1;
        // Slots 0..3 pan to markers 5, 4, 7 and 3.
        switch (slot) {
            case 0:
                this.panMapTo(5);
                return;
            case 1:
                this.panMapTo(4);
                return;
            case 2:
                this.panMapTo(7);
                return;
            case 3:
                this.panMapTo(3);
                break;
            default:
                break;
        }
    }

    /**
     * Selects a map entry and pans the map to its marker; drawMap then plays the unlock animation
     * on arrival.
     */
    private void setChapterIndex(int index) {
        this.chapterIndex = index;
        this.panMapTo(chapterOrder[index]);
    }

    /**
     * Draws the slot bar opened to the given width.
     */
    private void drawSlotBar(Graphics graphics, int width) {
        graphics.setColor(16051404);
        graphics.fillRect(120 - width / 2, 258, width, 62);

        graphics.setColor(11775901);
        graphics.drawLine(120 - width / 2, 259, 120 + width / 2, 259);
        graphics.drawLine(120 - width / 2, 318, 120 + width / 2, 318);

        // Left half and its mirror image
        ChessGame.eeSheet.loadImage(2);
        // The left half is drawn clipped, and the right half is its mirror image, so the bar grows
        // symmetrically from x 120.
        graphics.setClip(120 - width / 2, 258, width / 2, 62);
        graphics.drawImage(ChessGame.eeSheet.currentImage, 120 - width / 2, 258, 20);
        graphics.setClip(120, 258, width / 2, 62);
        GameCanvas.drawMirrored(ChessGame.eeSheet.currentImage, 120 + width / 2, 258, 24);
        graphics.setClip(0, 0, 240, 320);

        graphics.setColor(0);
        graphics.drawRect(120 - width / 2, 258, width, 61);
    }

    /**
     * Loads the rated game records, creating defaults on first run.
     */
    public final void loadGameRecords() {
        boolean isFirstRun = false;

        // Value 0 at key 1 marks a first run. The marker is set and the default score 1400 and
        // rank 4 are written; the in-memory saves stay as they are.
        if (GameCanvas.readPackedValue(1, 0) == 0) {
            isFirstRun = true;
            GameCanvas.writePackedValue(1, 1, 0);
            this.score = 1400;
            this.level = 4;
            GameCanvas.writePackedValue(this.score, 16404, 0);
            GameCanvas.writePackedValue(this.level, 16465, 0);
            GameCanvas.saveRecords();
        }

        if (!isFirstRun) {
            // Otherwise the saved boards, flip flags, score, rank, last slot and save flags are
            // read. The turn counters are read later by loadSavedGame.
            for (int i = 0; i < 1024; i++) {
                this.savedBoards[i] = (byte) GameCanvas.readPackedValue(17, i);
            }
            for (int i = 0; i < 4; i++) {
                this.slotFlipped[i] = GameCanvas.readPackedValue(16513, i) == 1;
            }
            this.score = GameCanvas.readPackedValue(16404, 0);
            this.level = GameCanvas.readPackedValue(16465, 0);
            this.selectedSlot = GameCanvas.readPackedValue(16497, 0);
            this.slotHasSave = new boolean[4];
            for (int i = 0; i < 4; i++) {
                this.slotHasSave[i] = GameCanvas.readPackedValue(17089, i) == 1;
            }
        }
    }

    /**
     * Stores the rated game records.
     */
    public final void saveGameRecords() {
        // Writes every field that loadGameRecords and loadSavedGame read back, then commits the
        // store.
        for (int i = 0; i < 1024; i++) {
            GameCanvas.writePackedValue(this.savedBoards[i], 17, i);
        }

        GameCanvas.writePackedValue(this.score, 16404, 0);
        GameCanvas.writePackedValue(this.level, 16465, 0);
        GameCanvas.writePackedValue(this.selectedSlot, 16497, 0);

        for (int i = 0; i < 4; i++) {
            GameCanvas.writePackedValue(this.slotBlackTurns[i], 16836, i);
            GameCanvas.writePackedValue(this.slotRedTurns[i], 16580, i);
        }

        for (int i = 0; i < 4; i++) {
            GameCanvas.writePackedValue(this.slotFlipped[i] ? 1 : 0, 16513, i);
        }

        for (int i = 0; i < 4; i++) {
            GameCanvas.writePackedValue(this.slotHasSave[i] ? 1 : 0, 17089, i);
        }

        GameCanvas.saveRecords();
    }

    /**
     * Stores the endgame progress.
     */
    private void saveUnlocks() {
        // Does nothing until initEndgameMenu has created the arrays.
        if (this.unlockedBooks != null && this.solvedCells != null) {
            for (int i = 0; i < this.unlockedBooks.length; i++) {
                GameCanvas.writePackedValue(this.unlockedBooks[i] ? 1 : 0, 17313, i);
            }

            // Bit 1 = solved, bit 0 = opened
            for (int i = 0; i < this.solvedCells.length; i++) {
                // A cell that is both solved and opened is stored as 3; an opened-only cell is
                // stored as 1.
                int combined = (this.solvedCells[i] ? 1 : 0) << 1
                        | (this.openedCells[i] ? 1 : 0);
                GameCanvas.writePackedValue(combined, 17537, i);
            }

            for (int i = 0; i < 10; i++) {
                GameCanvas.writePackedValue(this.chapterUnlocked[i] ? 1 : 0, 17153, i);
            }

            GameCanvas.saveRecords();
        }
    }

    /**
     * Resets the rated game records in memory.
     */
    public final void resetGameRecords() {
        // Works on memory only; nothing reaches the store until saveGameRecords runs.
        for (int i = 0; i < 1024; i++) {
            this.savedBoards[i] = 0;
        }

        this.slotBlackTurns[this.slotIndex] = 0;
        this.slotRedTurns[this.slotIndex] = 0;

        for (int i = 0; i < 4; i++) {
            this.slotHasSave[i] = false;
        }

        // Score and rank return to 1400 and rank 4. Every slot loses its save, its flip flag and
        // its counters, and the board is no longer flipped.
        this.score = 1400;
        this.level = 4;
        this.selectedSlot = 0;

        this.flipped = false;

        for (int i = 0; i < 4; i++) {
            this.slotFlipped[i] = false;
        }

        for (int i = 0; i < 4; i++) {
            this.slotHasSave[i] = false;
        }

        for (int i = 0; i < 4; i++) {
            this.slotBlackTurns[i] = 0;
            this.slotRedTurns[i] = 0;
        }
    }
}
