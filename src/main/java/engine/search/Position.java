/*
 * Holds a xiangqi position in a padded 16x16 array and keeps material-and-placement sums, piece
 * strength, king squares and two Zobrist hashes up to date as pieces are added and removed. Moves
 * come pseudo-legally from generate, or are tested one at a time by isLegalMove, and makeMove then
 * rejects and reverts any move that leaves the mover's king attacked. Each accepted move or null
 * move pushes its move, captured piece, prior hash lock and resulting check flag onto history
 * stacks, which undo, repetition detection and inCheck read back. The opening book is static,
 * loaded by loadData and looked up by hash lock in bookMove.
 */
package engine.search;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import app.resource.ImageTools;

/**
 * A xiangqi position on a 16x16 board (files x 3..11, ranks y 3..12, red at the bottom).
 * A piece is sideTag(side) + type; a move is from + (to << 8).
 */
public final class Position
{
    // Start positions: standard; black moves first; red without its 三 and 七 pawns;
    // red without its left knight (让单马, the classic one-knight handicap)
    public static final String[] presets = {
        "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR w - - 0 1",
        "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR b - - 0 1",
        "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P3P3P/1C5C1/9/RNBAKABNR w - - 0 1",
        "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/R1BAKABNR w - - 0 1"
    };
    static final Random random = new Random();

    /**
     * Capacity of the history stacks: push writes without a bound check, so more than 512 moves
     * and null moves since the last resetHistory throw ArrayIndexOutOfBoundsException.
     */
    private static final int MAX_HISTORY = 512;
    // 1 on the board, 2 inside a palace
    private static final byte[] BOARD = new byte[256];
    /**
     * Orthogonal one-square steps, used by kings, rook and cannon rays, sideways pawn steps and as
     * knight legs, with the index i shared with KNIGHT_DELTA.
     */
    private static final int[] KING_DELTA = { -16, -1, 1, 16 };
    /**
     * Diagonal steps: advisors move by them, bishops move by twice them with the middle square as
     * the blocking eye, and attacked uses them as the knight leg next to the target.
     */
    private static final int[] ADVISOR_DELTA = { -17, -15, 15, 17 };
    // knight targets through the leg KING_DELTA[i]
    private static final int[][] KNIGHT_DELTA = { { -33, -31 }, { -18, 14 }, { -14, 18 }, { 31, 33 } };
    // knights attacking a square through the leg square + ADVISOR_DELTA[i]
    private static final int[][] KNIGHT_ATTACK = { { -33, -18 }, { -31, -14 }, { 14, 31 }, { 18, 33 } };
    // weight of knights, rooks and cannons for the null-move tests
    private static final int[] STRENGTH = { 0, 0, 0, 1, 2, 1, 0 };
    // victim / attacker values for ordering captures
    private static final int[] CAPTURE_VALUE = { 100, 10, 10, 30, 50, 30, 10 };
    // material and placement per type and square, from red's side
    private static final int[][] VALUE = new int[7][256];
    /**
     * Indexed by side * 7 + type and square; a piece's key and lock are XORed in when it is added
     * and again when it is removed, so both hashes depend only on the current placement and side
     * to move.
     */
    private static final int[][] ZOBRIST_KEY = new int[14][256];
    private static final int[][] ZOBRIST_LOCK = new int[14][256];
    /**
     * XORed into both hashes by changeSide, so the same placement with the other side to move
     * hashes differently.
     */
    private static int sideKey;
    private static int sideLock;
    // opening book: sorted locks, and per lock its moves and weights
    private static int[] bookKeys;
    private static int[][] bookMoves;
    private static int[][] bookWeights;

    /**
     * Indexed by square; 0 is empty, otherwise sideTag(side) + type, with types 0 to 6 being king,
     * advisor, bishop, knight, rook, cannon and pawn, in the order of fromFen's letter string.
     */
    public byte[] squares = new byte[256];
    /**
     * 0 for red, 1 for black; changeSide keeps it in step with the side key in both hashes.
     */
    public int sideToMove;
    /**
     * Counts real moves since the last reset; null moves leave it alone.
     */
    public int moveCount;
    /**
     * Counts entries pushed since the last reset, null moves included; mateValue, drawValue and
     * repetitionValue score by it.
     */
    int ply;
    /**
     * Two 32-bit Zobrist hashes of placement and side to move; the book and the repetition test
     * compare only hashLock.
     */
    int hashKey;
    int hashLock;
    /**
     * Per side, the sum of VALUE over that side's pieces; black reads the tables at the flipped
     * square, so both sums are on the same scale.
     */
    private int[] values = new int[2];
    /**
     * Per side, the sum of STRENGTH, read by the null-move tests.
     */
    private int[] strength = new int[2];
    /**
     * Per side, the king's square, or 0 when that side has no king; square 0 is off the board, so
     * it cannot clash with a real square.
     */
    private int[] kings = new int[2];
    /**
     * Number of pushed entries; entry n holds the move, the piece it took (0 if none) and hashLock
     * from before it.
     */
    private int historyLength;
    private int[] moveStack = new int[MAX_HISTORY];
    private int[] captureStack = new int[MAX_HISTORY];
    private int[] lockStack = new int[MAX_HISTORY];
    /**
     * One slot longer than the others: slot n+1 tells whether the side to move after entry n was
     * in check, so slot historyLength describes the current position.
     */
    private boolean[] checkStack = new boolean[MAX_HISTORY + 1];

    static {
        // Only x 3..11, y 3..12 are filled; every other BOARD entry stays 0, so a step or ray that
        // leaves the board lands on a 0, and the margin absorbs jumps of up to two squares.
        for (int y = 3; y <= 12; ++y) {
            for (int x = 3; x <= 11; ++x) {
                final int sq = x + (y << 4);
                // Palace squares are files 6..8 on ranks 3..5 (black) and ranks 10..12 (red).
                BOARD[sq] = (byte) ((x >= 6 && x <= 8 && (y <= 5 || y >= 10)) ? 2 : 1);
                // ahead counts ranks from red's back rank, from 0 on rank 12 up to 9 on rank 3;
                // black uses the same tables through the flipped square.
                final int ahead = 12 - y;
                final int centre = 4 - Math.abs(x - 7);
                // Red's king loses 6 for each rank it leaves its back rank and 2 off the centre
                // file; for example, square 7,11 gives -6.
                VALUE[0][sq] = -6 * ahead - (x == 7 ? 0 : 2);
                VALUE[1][sq] = 40 + ((x == 7 && y == 11) ? 3 : 0);
                VALUE[2][sq] = 40 + ((x == 7 && y == 10) ? 3 : 0);
                // Knight example: square 5,7 has centre 2 and ahead 5, so 120 + 4 + 15 = 139.
                VALUE[3][sq] = 120 + 2 * centre + 3 * Math.min(ahead, 6);
                // A rook gains 6 from ahead 5 on, that is, across the river, and loses 4 in its
                // back-rank corners, where centre is 0.
                VALUE[4][sq] = 270 + centre + (ahead >= 5 ? 6 : 0) - ((ahead == 0 && centre == 0) ? 4 : 0);
                VALUE[5][sq] = 130 + (x == 7 ? 6 : 0) + (ahead >= 5 ? 2 : 0);
                // a pawn gains across the river, most near the centre, and loses on the last rank
                VALUE[6][sq] = ahead < 5 ? 30 : 55 + 3 * centre + (ahead == 9 ? -15 : (ahead >= 6 ? 5 : 0));
            }
        }
        // fixed key: the book's locks depend on it
        final ImageTools rc4 = new ImageTools(new byte[] { 'x', 'i', 'a', 'n', 'g', 'q', 'i' });
        // The draw order fixes every hash value: side key and lock first, then key and lock
        // alternately per piece index and square. Reordering these calls changes all locks.
        sideKey = rc4.nextInt();
        sideLock = rc4.nextInt();
        for (int i = 0; i < 14; ++i) {
            for (int sq = 0; sq < 256; ++sq) {
                ZOBRIST_KEY[i][sq] = rc4.nextInt();
                ZOBRIST_LOCK[i][sq] = rc4.nextInt();
            }
        }
    }

    /**
     * True for each of the 90 playing squares, palace included; sq must lie in 0..255.
     */
    public static boolean inBoard(final int sq) {
        return BOARD[sq] != 0;
    }

    public static int squareAt(final int x, final int y) {
        return x + (y << 4);
    }

    public static int fileOf(final int sq) {
        return sq & 15;
    }

    public static int rankOf(final int sq) {
        return sq >> 4;
    }

    /**
     * Mirrors through the centre: x becomes 14 - x and y becomes 15 - y, so 0x53 (3,5) maps to
     * 0xAB (11,10).
     */
    public static int flipSquare(final int sq) {
        return 254 - sq;
    }

    /**
     * Gives 8 for red and 16 for black; piece & tag tests a side, and piece >> 4 recovers it,
     * since red pieces are 8..14 and black ones 16..22.
     */
    public static int sideTag(final int side) {
        return 8 + (side << 3);
    }

    /**
     * from fills the low byte and to the next byte, so a move fits the 16 bits the book stores. 0
     * cannot be a piece move, since square 0 is off the board, and push uses it for a null move.
     */
    public static int encodeMove(final int from, final int to) {
        return from + (to << 8);
    }

    public static int moveFrom(final int mv) {
        return mv & 255;
    }

    public static int moveTo(final int mv) {
        return (mv >> 8) & 255;
    }

    /**
     * Bit 0x80 is set for ranks 8..15, so on the board it marks red's half, ranks 8..12; the
     * result is true when sq lies in side's own half.
     */
    static boolean inHomeHalf(final int sq, final int side) {
        return ((sq & 0x80) != 0) == (side == 0);
    }

    /**
     * Empties the board and zeroes the incremental sums, hashes and king squares so that addPiece
     * can rebuild them; the static book is kept.
     */
    public void clear() {
        for (int i = 0; i < 256; ++i) {
            this.squares[i] = 0;
        }
        this.sideToMove = 0;
        this.hashKey = 0;
        this.hashLock = 0;
        for (int i = 0; i < 2; ++i) {
            this.values[i] = 0;
            this.strength[i] = 0;
            this.kings[i] = 0;
        }
        this.resetHistory();
    }

    /**
     * Forgets history without touching the board, so earlier positions no longer count for
     * repetition and ply restarts at 0.
     */
    public void resetHistory() {
        this.historyLength = 0;
        this.moveCount = 0;
        this.ply = 0;
    }

    /**
     * Assumes sq is empty: it overwrites the square and adds the piece's hash terms, value and
     * strength without removing anything that was there.
     */
    public void addPiece(final int sq, final int piece) {
        this.squares[sq] = (byte) piece;
        this.updatePiece(sq, piece, 1);
    }

    private void removePiece(final int sq, final int piece) {
        this.squares[sq] = 0;
        this.updatePiece(sq, piece, -1);
    }

    /**
     * XOR makes the hash update its own inverse, while sign adds or subtracts value and strength;
     * for a king, kings[side] becomes sq on add and 0 on remove.
     */
    private void updatePiece(final int sq, final int piece, final int sign) {
        final int side = piece >> 4;
        final int type = piece & 7;
        this.hashKey ^= ZOBRIST_KEY[side * 7 + type][sq];
        this.hashLock ^= ZOBRIST_LOCK[side * 7 + type][sq];
        this.values[side] += sign * VALUE[type][side == 0 ? sq : 254 - sq];
        this.strength[side] += sign * STRENGTH[type];
        if (type == 0) {
            this.kings[side] = sign > 0 ? sq : 0;
        }
    }

    public void changeSide() {
        this.sideToMove ^= 1;
        this.hashKey ^= sideKey;
        this.hashLock ^= sideLock;
    }

    /** Reads the board and the side to move; squares off the board are skipped. */
    public void fromFen(final String fen) {
        this.clear();
        // Parsing starts at the top-left playing square, and each '/' moves down one rank, since
        // the first FEN rank is black's back rank.
        int x = 3;
        int y = 3;
        int i = 0;
        for (; i < fen.length(); ++i) {
            final char c = fen.charAt(i);
            if (c == ' ') {
                break;
            }
            if (c == '/') {
                x = 3;
                ++y;
            }
            else if (c >= '1' && c <= '9') {
                x += c - '0';
            }
            else {
                // Unknown letters give -1 and are skipped, but they still advance x by one.
                int type = "kabnrcp".indexOf(Character.toLowerCase(c));
                if (c == 'h' || c == 'H') {
                    type = 3;
                }
                else if (c == 'e' || c == 'E') {
                    type = 2;
                }
                if (type >= 0 && x <= 11 && y <= 12) {
                    // Uppercase letters sort before 'a', so they become red pieces.
                    this.addPiece(squareAt(x, y), sideTag(c < 'a' ? 0 : 1) + type);
                }
                ++x;
            }
        }
        // Only the character right after the first space is read: a 'b' gives black the move,
        // while anything else, or no space, leaves red. Later fields are ignored and history
        // starts empty.
        if (i + 1 < fen.length() && fen.charAt(i + 1) == 'b') {
            this.changeSide();
        }
    }

    /** True when a piece of side attacks sq; a king facing the king on sq counts. */
    private boolean attacked(final int sq, final int side) {
        final int tag = sideTag(side);
        final int pawn = tag + 6;
        // A red pawn moves up (-16), so a red attacker sits one rank below sq; a black one sits
        // one rank above.
        if (this.squares[sq + (side == 0 ? 16 : -16)] == pawn) {
            return true;
        }
        // Sideways pawn attacks exist only across the river, that is, when sq is outside the
        // attacker's home half; sq-1 and sq+1 share its rank and its half.
        if (!inHomeHalf(sq, side) && (this.squares[sq - 1] == pawn || this.squares[sq + 1] == pawn)) {
            return true;
        }
        for (int i = 0; i < 4; ++i) {
            final int diagonal = ADVISOR_DELTA[i];
            // Advisor and king attacks are tested only on palace squares, matching the palace rule
            // in move generation: advisors reach diagonally and the king orthogonally.
            if (BOARD[sq] == 2 && (this.squares[sq + diagonal] == tag + 1 || this.squares[sq + KING_DELTA[i]] == tag)) {
                return true;
            }
            // A bishop attacks only squares in its own half, and only when the eye square between
            // is empty.
            if (inHomeHalf(sq, side) && this.squares[sq + 2 * diagonal] == tag + 2 && this.squares[sq + diagonal] == 0) {
                return true;
            }
            // The knight leg next to the target is sq + ADVISOR_DELTA[i]; for i = 0, knights at
            // sq-33 and sq-18 both pass through sq-17.
            if (this.squares[sq + diagonal] == 0
                    && (this.squares[sq + KNIGHT_ATTACK[i][0]] == tag + 3 || this.squares[sq + KNIGHT_ATTACK[i][1]] == tag + 3)) {
                return true;
            }
            // lines: rooks, facing kings, and cannons over one screen
            final int step = KING_DELTA[i];
            // Walks to the first piece along the ray; leaving the board means no attack from this
            // direction.
            int to = sq + step;
            while (BOARD[to] != 0 && this.squares[to] == 0) {
                to += step;
            }
            if (BOARD[to] == 0) {
                continue;
            }
            final int first = this.squares[to];
            // The first piece attacks if it is a rook. On a file, it also attacks if it is the
            // other king and sq holds a king, so makeMove rejects moves that leave the kings
            // facing.
            if (first == tag + 4 || (first == tag && (step == 16 || step == -16) && (this.squares[sq] & 7) == 0 && this.squares[sq] != 0)) {
                return true;
            }
            // Skips the screen; the next piece on the ray attacks only if it is a cannon.
            to += step;
            while (BOARD[to] != 0 && this.squares[to] == 0) {
                to += step;
            }
            if (BOARD[to] != 0 && this.squares[to] == tag + 5) {
                return true;
            }
        }
        return false;
    }

    /**
     * False when the side has no king, which also keeps the attack test away from square 0.
     */
    private boolean checked(final int side) {
        final int king = this.kings[side];
        return king != 0 && this.attacked(king, side ^ 1);
    }

    public boolean inCheck() {
        // Once an entry is pushed, the flag stored by push is returned; after a null move that
        // flag is false, without any test of the board.
        return this.historyLength > 0 ? this.checkStack[this.historyLength] : this.checked(this.sideToMove);
    }

    /** The move follows its piece's rule; check is left to makeMove. */
    public boolean isLegalMove(final int mv) {
        final int from = moveFrom(mv);
        final int to = moveTo(mv);
        final int side = this.sideToMove;
        final int tag = sideTag(side);
        final int piece = this.squares[from];
        // Rejects an empty or enemy from square, an own piece on to, and off-board targets, which
        // also rules out from == to.
        if ((piece & tag) == 0 || (this.squares[to] & tag) != 0 || BOARD[to] == 0) {
            return false;
        }
        final int delta = to - from;
        switch (piece & 7) {
            case 0:
                // King: one orthogonal step ending on a palace square.
                return BOARD[to] == 2 && (delta == 1 || delta == -1 || delta == 16 || delta == -16);
            case 1:
                return BOARD[to] == 2 && (delta == 15 || delta == -15 || delta == 17 || delta == -17);
            case 2:
                // Bishop: two diagonal steps (±30 or ±34) staying in its own half, with the
                // midpoint from + delta/2 empty.
                return inHomeHalf(to, side) && (delta == 30 || delta == -30 || delta == 34 || delta == -34)
                        && this.squares[from + delta / 2] == 0;
            case 3: {
                final int dx = (to & 15) - (from & 15);
                final int dy = (to >> 4) - (from >> 4);
                // dx² + dy² = 5 only for the (1,2) and (2,1) shapes. The leg is one step along the
                // longer axis: from 5,12 to 6,10, dy is -2, so the leg is from - 16.
                if (dx * dx + dy * dy != 5) {
                    return false;
                }
                return this.squares[(dy == 2 || dy == -2) ? from + dy / 2 * 16 : from + dx / 2] == 0;
            }
            case 4:
            case 5: {
                int step;
                // Rook and cannon must share a rank or a file, and step is the unit move along it.
                if ((from >> 4) == (to >> 4)) {
                    step = delta > 0 ? 1 : -1;
                }
                else if ((from & 15) == (to & 15)) {
                    step = delta > 0 ? 16 : -16;
                }
                else {
                    return false;
                }
                int between = 0;
                for (int sq = from + step; sq != to; sq += step) {
                    if (this.squares[sq] != 0) {
                        ++between;
                    }
                }
                // A rook needs a clear path. A cannon needs a clear path to an empty square, or
                // exactly one piece between when it captures.
                return between == (((piece & 7) == 4 || this.squares[to] == 0) ? 0 : 1);
            }
            default:
                // Pawn: one step forward for its side, or one sideways step once it stands across
                // the river; there is no backward step.
                return delta == (side == 0 ? -16 : 16) || ((delta == 1 || delta == -1) && !inHomeHalf(from, side));
        }
    }

    int generateMoves(final int[] moves) {
        return this.generate(moves, null);
    }

    int generateCaptures(final int[] moves, final int[] scores) {
        return this.generate(moves, scores);
    }

    // All moves when scores is null, else captures only with their scores
    private int generate(final int[] moves, final int[] scores) {
        final int side = this.sideToMove;
        final int tag = sideTag(side);
        int n = 0;
        // 51 and 203 are the squares 3,3 and 11,12; the off-board squares between them hold 0 and
        // fail the side test.
        for (int from = 51; from <= 203; ++from) {
            final int piece = this.squares[from];
            if ((piece & tag) == 0) {
                continue;
            }
            final int type = piece & 7;
            for (int i = 0; i < 4; ++i) {
                switch (type) {
                    case 0:
                        // A king or advisor target must be a palace square.
                        if (BOARD[from + KING_DELTA[i]] == 2) {
                            n = this.addMove(moves, scores, n, from, from + KING_DELTA[i], tag);
                        }
                        break;
                    case 1:
                        if (BOARD[from + ADVISOR_DELTA[i]] == 2) {
                            n = this.addMove(moves, scores, n, from, from + ADVISOR_DELTA[i], tag);
                        }
                        break;
                    case 2: {
                        final int to = from + 2 * ADVISOR_DELTA[i];
                        if (BOARD[to] != 0 && inHomeHalf(to, side) && this.squares[from + ADVISOR_DELTA[i]] == 0) {
                            n = this.addMove(moves, scores, n, from, to, tag);
                        }
                        break;
                    }
                    case 3:
                        // The knight's leg, KING_DELTA[i], must be empty for both targets listed
                        // in KNIGHT_DELTA[i].
                        if (this.squares[from + KING_DELTA[i]] == 0) {
                            for (int j = 0; j < 2; ++j) {
                                if (BOARD[from + KNIGHT_DELTA[i][j]] != 0) {
                                    n = this.addMove(moves, scores, n, from, from + KNIGHT_DELTA[i][j], tag);
                                }
                            }
                        }
                        break;
                    case 4:
                    case 5: {
                        final int step = KING_DELTA[i];
                        int to = from + step;
                        // Empty squares along the ray are quiet moves, which addMove drops in
                        // capture mode.
                        while (BOARD[to] != 0 && this.squares[to] == 0) {
                            n = this.addMove(moves, scores, n, from, to, tag);
                            to += step;
                        }
                        if (type == 5) {
                            // the cannon jumps its screen to capture
                            to += step;
                            while (BOARD[to] != 0 && this.squares[to] == 0) {
                                to += step;
                            }
                        }
                        // to is now the first piece for a rook, or the piece beyond the screen for
                        // a cannon; addMove keeps the move only if that piece is an enemy.
                        if (BOARD[to] != 0) {
                            n = this.addMove(moves, scores, n, from, to, tag);
                        }
                        break;
                    }
                    default:
                        // pawn: forward, and sideways once across the river
                        if (i == 0) {
                            final int to = from + (side == 0 ? -16 : 16);
                            if (BOARD[to] != 0) {
                                n = this.addMove(moves, scores, n, from, to, tag);
                            }
                        }
                        else if (i < 3 && !inHomeHalf(from, side) && BOARD[from + KING_DELTA[i]] != 0) {
                            n = this.addMove(moves, scores, n, from, from + KING_DELTA[i], tag);
                        }
                        break;
                }
            }
        }
        // Returns the count written; moves must have room for every move of the side, since no
        // bound is checked.
        return n;
    }

    /**
     * Drops moves onto own pieces and, in capture mode, onto empty squares. Otherwise it stores
     * the encoded move at n, with its score when scores is given, and returns n + 1.
     */
    private int addMove(final int[] moves, final int[] scores, final int n, final int from, final int to, final int tag) {
        final int target = this.squares[to];
        if ((target & tag) != 0 || (scores != null && target == 0)) {
            return n;
        }
        moves[n] = from + (to << 8);
        if (scores != null) {
            scores[n] = this.captureScore(from, to);
        }
        return n + 1;
    }

    // Victim's value, less the attacker's when the victim is defended; 10 is an even trade
    private int captureScore(final int from, final int to) {
        final int piece = this.squares[from];
        final int victim = this.squares[to] & 7;
        final int other = this.sideToMove ^ 1;
        // A pawn victim standing in the mover's half, that is, across its river, counts 10 more.
        int value = CAPTURE_VALUE[victim] + ((victim == 6 && !inHomeHalf(to, other)) ? 10 : 0);
        // Lifting the mover off from lets attacked see defenders on lines through the origin
        // square, such as a rook behind the mover; the piece is put back right after.
        this.squares[from] = 0;
        if (this.attacked(to, other)) {
            value -= CAPTURE_VALUE[piece & 7];
        }
        this.squares[from] = (byte) piece;
        // For example, a rook taking a defended pawn at home scores 10 - 50 + 10 = -30, and a pawn
        // taking an undefended knight scores 30 + 10 = 40.
        return value + 10;
    }

    /**
     * The low four bits of the piece give 8..14 for red and 0..6 for black, so together with the
     * target square the index stays below 4096; a red rook (12) moving to 0x57 gives 0xC57.
     */
    int historyIndex(final int mv) {
        return ((this.squares[moveFrom(mv)] & 15) << 8) | moveTo(mv);
    }

    /** Plays mv; false, with the board unchanged, when it leaves the mover in check. */
    public boolean makeMove(final int mv) {
        final int from = moveFrom(mv);
        final int to = moveTo(mv);
        final int piece = this.squares[from];
        final int target = this.squares[to];
        // Only an empty from square is rejected here; piece rules are the caller's to check, for
        // example through isLegalMove.
        if (piece == 0) {
            return false;
        }
        // The lock is taken before any change, so the stack entry describes the position before
        // the move, as repetitionStatus expects.
        final int lock = this.hashLock;
        if (target != 0) {
            this.removePiece(to, target);
        }
        this.removePiece(from, piece);
        this.addPiece(to, piece);
        // Testing the mover's own king after the board has changed covers pins, moves into attack
        // and kings left facing.
        if (this.checked(this.sideToMove)) {
            // Reverts in the opposite order; XOR and the signed sums restore hashes, values and
            // king squares exactly, and nothing is pushed.
            this.removePiece(to, piece);
            this.addPiece(from, piece);
            if (target != 0) {
                this.addPiece(to, target);
            }
            return false;
        }
        this.changeSide();
        // The flag is for the new side to move, that is, whether this move gave check.
        this.push(mv, target, lock, this.checked(this.sideToMove));
        ++this.moveCount;
        return true;
    }

    /**
     * Must follow a makeMove that returned true, not a null move; the moved piece is read back
     * from to, and changeSide makes the mover the side to move again.
     */
    void undoMakeMove() {
        final int n = --this.historyLength;
        final int from = moveFrom(this.moveStack[n]);
        final int to = moveTo(this.moveStack[n]);
        final int piece = this.squares[to];
        this.changeSide();
        this.removePiece(to, piece);
        this.addPiece(from, piece);
        if (this.captureStack[n] != 0) {
            this.addPiece(to, this.captureStack[n]);
        }
        --this.ply;
        --this.moveCount;
    }

    /**
     * Passes the turn without moving: moveCount is unchanged and the stored check flag is false.
     */
    void makeNullMove() {
        final int lock = this.hashLock;
        this.changeSide();
        this.push(0, 0, lock, false);
    }

    /**
     * Undoes only makeNullMove's entry; the board was never touched.
     */
    void undoNullMove() {
        --this.historyLength;
        this.changeSide();
        --this.ply;
    }

    private void push(final int mv, final int target, final int lock, final boolean check) {
        final int n = this.historyLength++;
        this.moveStack[n] = mv;
        this.captureStack[n] = target;
        this.lockStack[n] = lock;
        this.checkStack[n + 1] = check;
        ++this.ply;
    }

    /**
     * False with no history and after a null move, whose captured slot is 0.
     */
    public boolean captured() {
        return this.historyLength > 0 && this.captureStack[this.historyLength - 1] != 0;
    }

    /** The side to move has no move that makeMove accepts. */
    public boolean isMate() {
        // Returns true whenever the side to move has no move that keeps its king safe, whether or
        // not it is in check. Each trial move is undone, so the position is left as found.
        final int[] moves = new int[128];
        final int count = this.generateMoves(moves);
        for (int i = 0; i < count; ++i) {
            if (this.makeMove(moves[i])) {
                this.undoMakeMove();
                return false;
            }
        }
        return true;
    }

    int evaluate() {
        // Takes the values from the mover's view; the constant 3 favours the side to move.
        return this.values[this.sideToMove] - this.values[this.sideToMove ^ 1] + 3;
    }

    int mateValue() {
        // Being mated sooner scores lower for the mated side: mate at ply 3 gives -9997.
        return this.ply - 10000;
    }

    // a small contempt: the side to move at the root avoids draws
    int drawValue() {
        // With ply even, the side to move is the side that moved at ply 0. A draw scores -10 for
        // it and +10 for the opponent, which is -10 again after negation.
        return (this.ply & 1) == 0 ? -10 : 10;
    }

    boolean nullMoveAllowed() {
        // Strength counts a knight or cannon as 1 and a rook as 2, so a rook plus a knight reaches
        // 3; nullMoveSafe asks for 5, for example two rooks and a cannon.
        return this.strength[this.sideToMove] >= 3;
    }

    boolean nullMoveSafe() {
        return this.strength[this.sideToMove] >= 5;
    }

    /**
     * 0 unless the position occurred count times before since the last capture or reset;
     * else 1, + 2 if the side to move checked with every move of the cycle, + 4 if the other side did.
     */
    public int repetitionStatus(final int count) {
        boolean ownChecks = true;
        boolean otherChecks = true;
        int found = 0;
        // Walks back from the newest entry; a null move or a capture ends the scan, since a
        // position from before a capture cannot recur.
        for (int j = this.historyLength - 1; j >= 0; --j) {
            if (this.moveStack[j] == 0 || this.captureStack[j] != 0) {
                break;
            }
            // Entries an even distance back were made by the side now to move, so lockStack[j] is
            // a position with the same side to move, the only kind that can equal hashLock.
            final boolean own = ((this.historyLength - j) & 1) == 0;
            if (own) {
                // checkStack[j+1] tells whether move j gave check.
                ownChecks &= this.checkStack[j + 1];
                // With 4 entries, j = 2 compares the position before move 2 with the current one;
                // count 1 needs a single match, and status 7 means both sides checked on every
                // move.
                if (this.lockStack[j] == this.hashLock && ++found == count) {
                    return 1 + (ownChecks ? 2 : 0) + (otherChecks ? 4 : 0);
                }
            }
            else {
                otherChecks &= this.checkStack[j + 1];
            }
        }
        return 0;
    }

    /** Perpetual check loses; anything else is a draw. */
    public int repetitionValue(final int status) {
        // A perpetual check by the side to move gives ply - 9900, a loss for it; one by the
        // opponent gives 9900 - ply. Both are smaller in size than the mate scores, so real mates
        // rank beyond them.
        final boolean own = (status & 2) != 0;
        final boolean other = (status & 4) != 0;
        if (own == other) {
            return this.drawValue();
        }
        return own ? this.ply - 9900 : 9900 - this.ply;
    }

    /** Reads the opening book: count, sorted locks, then per lock its moves with weights. */
    public static void loadData(final DataInputStream in) throws IOException {
        // All values are big-endian DataInputStream reads: the count and the locks are ints, each
        // per-lock n is an unsigned byte, each move an unsigned short and each weight an unsigned
        // byte.
        final int count = in.readInt();
        final int[] keys = new int[count];
        final int[][] moves = new int[count][];
        final int[][] weights = new int[count][];
        for (int i = 0; i < count; ++i) {
            keys[i] = in.readInt();
        }
        for (int i = 0; i < count; ++i) {
            final int n = in.readUnsignedByte();
            moves[i] = new int[n];
            weights[i] = new int[n];
            for (int j = 0; j < n; ++j) {
                moves[i][j] = in.readUnsignedShort();
                weights[i][j] = in.readUnsignedByte();
            }
        }
        // The statics are replaced only after the whole book has been read, so an IOException
        // partway through leaves the previous book, or none, in place.
        bookKeys = keys;
        bookMoves = moves;
        bookWeights = weights;
    }

    /** A book move for this position, chosen at random by weight, or 0. */
    int bookMove() {
        if (bookKeys == null) {
            return 0;
        }
        // Looks up the current hashLock; a negative index means this position has no entry.
        final int index = ArrayUtil.binarySearch(this.hashLock, bookKeys, 0, bookKeys.length);
        if (index < 0) {
            return 0;
        }
        final int[] moves = bookMoves[index];
        final int[] weights = new int[moves.length];
        int total = 0;
        for (int i = 0; i < moves.length; ++i) {
            // Each stored move is checked against the board, then played and undone once, so a
            // move that is illegal here keeps weight 0 and cannot be chosen.
            if (this.isLegalMove(moves[i]) && this.makeMove(moves[i])) {
                this.undoMakeMove();
                weights[i] = bookWeights[index][i];
                total += weights[i];
            }
        }
        if (total == 0) {
            return 0;
        }
        // Masking the sign bit keeps pick in 0..total-1. With weights 3, 0, 5 and pick 4, the loop
        // falls through to the third move, as 4 - 3 - 0 - 5 < 0.
        int pick = (random.nextInt() & 0x7fffffff) % total;
        for (int i = 0; i < moves.length; ++i) {
            pick -= weights[i];
            if (pick < 0) {
                return moves[i];
            }
        }
        return 0;
    }
}
