/*
 * Checks the xiangqi engine's Position and SearchEngine against hand-built positions written as
 * FEN strings. Each test builds its board through at, names squares in ICCS notation converted by
 * sq and mv, and runs move lists through play, which demands that every move pass both isLegalMove
 * and makeMove. A piece code adds a side tag, 8 for red and 16 for black, to a piece type, so 16 +
 * 5 is the black cannon that the knight test places. Only the book test reads a resource, loading
 * it through the static Position.loadData before asking for a book move.
 */
package engine.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.junit.Test;

public class PositionTest
{
    private static Position at(final String fen) {
        final Position position = new Position();
        position.fromFen(fen);
        return position;
    }

    // ICCS squares: files a..i from red's left, ranks 0..9 from red's side
    private static int sq(final String s) {
        // File letters count up from x = 3 and ranks are turned upside down, so a0 becomes
        // squareAt(3, 12) and e9 becomes squareAt(7, 3), with red's back rank at the largest y.
        return Position.squareAt(3 + s.charAt(0) - 'a', 12 - (s.charAt(1) - '0'));
    }

    private static int mv(final String s) {
        return Position.encodeMove(sq(s.substring(0, 2)), sq(s.substring(2)));
    }

    private static void play(final Position position, final String moves) {
        final String[] list = moves.split(" ");
        for (int i = 0; i < list.length; ++i) {
            // isLegalMove alone checks only how the piece may move, while makeMove also refuses a
            // move that leaves the mover in check, so both must hold; the move text is the failure
            // message.
            assertTrue(list[i], position.isLegalMove(mv(list[i])) && position.makeMove(mv(list[i])));
        }
    }

    @Test
    public void standardStart() {
        // In the standard start red moves first, and the codes place a red type 4 on a0, a black
        // type 0 on e9 and a red type 5 on h2; 44 is the number of moves red can generate there.
        final Position position = at(Position.presets[0]);
        assertEquals(0, position.sideToMove);
        assertEquals(8 + 4, position.squares[sq("a0")]);
        assertEquals(16 + 0, position.squares[sq("e9")]);
        assertEquals(8 + 5, position.squares[sq("h2")]);
        int pieces = 0;
        for (int i = 0; i < 256; ++i) {
            pieces += position.squares[i] != 0 ? 1 : 0;
        }
        assertEquals(32, pieces);
        assertEquals(44, position.generateMoves(new int[128]));
        assertFalse(position.inCheck());
        assertFalse(position.isMate());
    }

    @Test
    public void handicapRowsRunningPastTheBoardAreCut() {
        // The black pawn rank p1p1p1p1p1 spells ten squares, one more than the nine files, so its
        // pawns land on a6, c6, e6, g6 and i6 and the trailing blank is dropped; 1NBAKABN1 leaves
        // a0 empty with a red knight, type 3, on b0.
        final Position position = at("rnbakabnr/9/1c5c1/p1p1p1p1p1/9/9/P1P1P1P1P/1C7/9/1NBAKABN1 w - - 0 1");
        assertEquals(0, position.squares[sq("a0")]);
        assertEquals(8 + 3, position.squares[sq("b0")]);
        assertEquals(0, position.squares[sq("h2")]);
        assertEquals(16 + 6, position.squares[sq("i6")]);
    }

    @Test
    public void kingAdvisorBishopAndPawnRules() {
        final Position position = at("3k5/4a4/9/9/2p6/4P1B2/9/4B4/4A4/4K4 w");
        assertTrue(position.isLegalMove(mv("e0d0")));
        assertFalse(position.isLegalMove(mv("e0e1")));   // own advisor
        assertFalse(position.isLegalMove(mv("e0d1")));   // kings move straight
        assertTrue(position.isLegalMove(mv("e1f2")));
        assertFalse(position.isLegalMove(mv("e1f1")));   // advisors move diagonally
        assertTrue(position.isLegalMove(mv("e2c4")));
        assertTrue(position.isLegalMove(mv("g4i2")));
        assertFalse(position.isLegalMove(mv("g4e6")));   // bishops stay on their own half
        position.addPiece(sq("d3"), 8 + 6);
        assertFalse(position.isLegalMove(mv("e2c4")));   // its eye d3 is blocked
        assertTrue(position.isLegalMove(mv("e4e5")));
        assertFalse(position.isLegalMove(mv("e4d4")));   // not yet across the river
        assertFalse(position.isLegalMove(mv("e4e3")));   // never backwards
        play(position, "e4e5 c5c4");
        assertTrue(position.isLegalMove(mv("e5d5")));    // across the river: sideways too
        assertFalse(position.isLegalMove(mv("e5e4")));
        // The two moves just played leave red to move, so switching sides gives black the turn and
        // lets its crossed pawn on c4 be tried.
        position.changeSide();
        assertTrue(position.isLegalMove(mv("c4c3")));
        assertTrue(position.isLegalMove(mv("c4b4")));
        assertFalse(position.isLegalMove(mv("c4c5")));
        assertTrue(position.isLegalMove(mv("d9d8")));
        assertFalse(position.isLegalMove(mv("d9c9")));   // out of the palace
    }

    @Test
    public void knightRookAndCannonRules() {
        // On rank 3 the red rook b3, black pawn d3 and red cannon g3 share a line, with a black
        // knight on b5 above them and a red pawn on b2 below the rook.
        final Position position = at("3k5/9/9/9/1n7/9/1R1p2C2/1P7/9/4K4 w");
        assertTrue(position.isLegalMove(mv("b3b5")));    // rook takes the knight
        assertFalse(position.isLegalMove(mv("b3b6")));   // and stops there
        assertTrue(position.isLegalMove(mv("b3d3")));
        assertFalse(position.isLegalMove(mv("b3e3")));
        assertFalse(position.isLegalMove(mv("b3c4")));
        assertTrue(position.isLegalMove(mv("g3e3")));
        assertTrue(position.isLegalMove(mv("g3g9")));
        assertFalse(position.isLegalMove(mv("g3d3")));   // a cannon takes only over a screen
        assertFalse(position.isLegalMove(mv("g3c3")));   // and moves only along open lines
        position.changeSide();
        // The knight reaches c3 and a3 through its leg on b4 and d4 through c5, which is why only
        // d4 stays legal once a piece is placed on b4 below.
        assertTrue(position.isLegalMove(mv("b5c3")));
        assertTrue(position.isLegalMove(mv("b5a3")));
        assertTrue(position.isLegalMove(mv("b5d4")));
        assertFalse(position.isLegalMove(mv("b5c4")));
        position.addPiece(sq("b9"), 16 + 5);
        assertTrue(position.isLegalMove(mv("b9b3")));    // cannon over the knight takes the rook
        assertFalse(position.isLegalMove(mv("b9b4")));
        position.addPiece(sq("b4"), 16 + 6);
        assertFalse(position.isLegalMove(mv("b9b3")));   // two screens
        assertFalse(position.isLegalMove(mv("b5c3")));   // the knight's leg b4 is blocked
        assertTrue(position.isLegalMove(mv("b5d4")));
    }

    @Test
    public void facingKingsAndMovesIntoCheck() {
        // A king facing the other king on an open file counts as being in check, so black to move
        // here is in check although no other piece is on the board.
        assertTrue(at("4k4/9/9/9/9/9/9/9/9/4K4 b").inCheck());
        final Position facing = at("4k4/9/9/9/9/9/9/9/9/3K5 w");
        assertTrue(facing.isLegalMove(mv("d0e0")));
        // Only makeMove catches that d0e0 brings the red king face to face with the black king.
        assertFalse(facing.makeMove(mv("d0e0")));
        final Position position = at("4k4/9/9/9/4r4/9/9/9/4R4/4K4 w");
        final byte[] before = position.squares.clone();
        final int key = position.hashKey;
        assertTrue(position.isLegalMove(mv("e1d1")));
        assertFalse(position.makeMove(mv("e1d1")));      // the rook is pinned
        // A refused makeMove must leave squares, hash key, side to move and move count as they
        // were, so the next try starts from the same position.
        assertArrayEquals(before, position.squares);
        assertEquals(key, position.hashKey);
        assertEquals(0, position.sideToMove);
        assertEquals(0, position.moveCount);
        assertTrue(position.makeMove(mv("e1e5")));
        assertTrue(position.captured());
    }

    @Test
    public void mate() {
        // The rook on a9 checks along rank 9 and the rook on b8 closes rank 8, so the black king
        // on e9 has no square to go to.
        final Position position = at("R3k4/1R7/9/9/9/9/9/9/9/3K5 b");
        assertTrue(position.inCheck());
        assertTrue(position.isMate());
        // With that rook back on a0 there is no check, and the position is not mate.
        assertFalse(at("4k4/1R7/9/9/9/9/9/9/9/R2K5 b").isMate());
    }

    @Test
    public void perpetualCheckLosesAndRepetitionDraws() {
        // Checking from h9 and h8 while the black king shuttles between e9 and e8 brings back the
        // start position after every four plies.
        final Position position = at("4k4/7R1/9/9/9/9/9/9/9/3K5 w");
        play(position, "h8h9 e9e8 h9h8 e8e9");
        // After one cycle, status 3 means the side to move gave check at each of its own moves,
        // and it scores below -9800; asking for two repeats gives 0 here.
        assertEquals(3, position.repetitionStatus(1));   // red, to move, checked every time
        assertTrue(position.repetitionValue(3) < -9800);
        assertEquals(0, position.repetitionStatus(2));
        play(position, "h8h9");
        assertEquals(5, position.repetitionStatus(1));   // black is the one checked
        assertTrue(position.repetitionValue(5) > 9800);
        play(position, "e9e8 h9h8 e8e9 h8h9 e9e8 h9h8 e8e9");
        // Twelve plies in, the start position has come back three times, enough for the argument
        // 3.
        assertEquals(3, position.repetitionStatus(3));
        final Position quiet = at("4k4/9/9/9/9/9/9/9/9/3K5 w");
        play(quiet, "d0d1 e9e8 d1d0 e8e9");
        // With no checks the repeat reads as status 1 and scores as the position's draw value.
        assertEquals(1, quiet.repetitionStatus(1));
        assertEquals(quiet.drawValue(), quiet.repetitionValue(1));
    }

    @Test
    public void searchTakesMateInOneAndAHangingRook() {
        final Position mate = at("4k4/1R7/9/9/9/9/9/9/9/R2K5 w");
        // a0a9 is the mate from the mate test; in the second position a0a5 takes the black rook,
        // which nothing guards.
        assertEquals(mv("a0a9"), new SearchEngine(mate, 12).findBestMove(64, 200));
        final Position rook = at("4k4/9/9/9/r8/9/9/9/4A4/R2AK4 w");
        assertEquals(mv("a0a5"), new SearchEngine(rook, 12).findBestMove(64, 200));
    }

    @Test
    public void aMateInTwoKeepsItsDistanceThroughTheTable() throws Exception {
        // search is private, so it is reached by reflection, here with a full window of -10000 to
        // 10000 and depth 5.
        final Method search = SearchEngine.class.getDeclaredMethod("search", int.class, int.class, int.class, boolean.class);
        search.setAccessible(true);
        final Position position = at("9/4k4/3P5/1c7/R8/9/9/9/9/5K3 w");
        // The expected 10000 - 3 is a mate score less its distance in plies: red moves, black
        // replies, red mates on the third ply.
        assertEquals(10000 - 3, search.invoke(new SearchEngine(position, 12), -10000, 10000, 5, false));
    }

    @Test
    public void bookAnswersTheStart() throws Exception {
        final InputStream in = PositionTest.class.getResourceAsStream("/dt");
        final DataInputStream data = new DataInputStream(in);
        // The first seven bytes of /dt are skipped before Position.loadData reads the rest.
        data.skipBytes(7);
        Position.loadData(data);
        in.close();
        final Position position = at(Position.presets[0]);
        final int move = position.bookMove();
        assertTrue(move > 0 && position.isLegalMove(move) && position.makeMove(move));
        // Two bare kings have no book entry, so bookMove answers 0.
        assertEquals(0, at("4k4/9/9/9/9/9/9/9/9/3K5 w").bookMove());
    }
}
