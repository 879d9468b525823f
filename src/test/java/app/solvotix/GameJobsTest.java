package app.solvotix;

import static app.solvotix.Phone.*;
import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 2, 3, 4, 6 and the more-games exit in one MIDlet, each from the main menu back to it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {
    /**
     * Every test starts at the main menu, but boot() starts the MIDlet only once, so the tests
     * share one MIDlet. Name order is fixed so that job4 runs before job6 and lastMoreGames runs
     * last, because it ends the MIDlet.
     */
    @Before
    public void atMenu() throws Throwable {
        boot();
        state(2);
    }

    /** Job 2: handicap game as black; an illegal move refused, a legal one answered, played to the end. */
    @Test
    public void job2Practice() throws Throwable {
        menu(0);
        state(9);
        // side: black; opening: handicap without red's chariots, horses and cannons
        keys(DOWN, RIGHT, DOWN, LEFT, RIGHT, RIGHT, DOWN, RIGHT, RIGHT, DOWN, RIGHT, RIGHT);
        assertEquals(2, i(game(), "sideSetting"));
        assertEquals("[2, 2, 2]", Arrays.toString((int[]) get(game(), "handicaps")));
        key(FIRE);
        state(6);
        // 50 is the board state in which the board takes the player's move. The game loop below
        // ends at state 2.
        board(50); // the computer, red, has moved first
        byte[] s0 = squares();
        // The player is black, so the board is drawn flipped. cursorTo mirrors squares for this.
        assertEquals(1, i(screen(), "flipped"));
        assertEquals(1, i(screen(), "position.sideToMove"));
        assertEquals(0, count(s0, 8, "345"));
        // The handicap leaves red only its king, advisors, bishops and pawns: 1 + 2 + 2 + 5 = 10.
        // Black keeps all 16.
        assertEquals(10, count(s0, 8, "0126"));
        assertEquals(16, count(s0, 16, "0123456"));

        // Moves are from + (to << 8), the way play() splits them. 0x33 is black's corner chariot,
        // and 0x44 is one step diagonally from it.
        play(0x33 + (0x44 << 8)); // chariot diagonally: refused
        toast("不能这么走棋！");
        // A refused move leaves both the board state and the squares untouched.
        assertEquals(50, i(screen(), "currentState"));
        assertArrayEquals(s0, squares());

        play(0x54 + (0x57 << 8)); // cannon to the centre
        waitFor("move made", 3000, () -> i(screen(), "currentState") != 50);
        board(50);
        byte[] s2 = squares();
        // 21 is 16 + 5, a black cannon, now at 0x57 on the centre file (x 7).
        assertEquals(21, s2[0x57]);
        assertEquals(0, s2[0x54]);
        // The player's own move is applied to the old snapshot, so any difference left can only be
        // the computer's reply.
        s0[0x57] = 21;
        s0[0x54] = 0;
        assertNotEquals("the computer answered", Arrays.toString(s0), Arrays.toString(s2));
        assertEquals(1, i(screen(), "position.sideToMove"));

        // to the end: the test plays a mate when it sees one, else the engine's move found with more time than the computer's
        for (int turn = 0; i(screen(), "currentState") != 2; turn++) {
            // Bounds the loop so a game that never ends fails instead of hanging.
            assertTrue("game too long", turn < 25);
            Object p = copyPosition();
            int m = mate(p);
            play(m != 0 ? m : think(p, 1000));
            waitFor("turn", 5000, () -> i(screen(), "currentState") != 50);
            // The computer may think for a long time; the wait ends on its reply or on the end of
            // the game.
            waitFor("next turn", 30000, () -> i(screen(), "currentState") == 50 || i(screen(), "currentState") == 2);
        }
        int result = i(screen(), "lastResult");
        // The message shown must be the one indexed by the recorded result.
        toast(((String[]) get("ChessScreen", "resultMessages"))[result]);
        key(FIRE);
        board(90);
        assertEquals("再来一局？", get(game(), "dialogText"));
        key(FIRE);
        board(7);
        // After a restart the same handicap is set up again: 10 red and 16 black pieces.
        assertEquals(26, count(squares(), 8, "0123456") + count(squares(), 16, "0123456"));
        gameMenu(7);
        yes();
        state(2);
    }

    /** Job 3: take back restores the position before the last pair of moves; swap sides makes the computer move. */
    @Test
    public void job3PracticeTools() throws Throwable {
        menu(0);
        state(9);
        key(FIRE);
        board(50);
        byte[] s0 = squares();
        int side = i(screen(), "position.sideToMove");
        play(legal(copyPosition()).get(0));
        waitFor("move made", 3000, () -> i(screen(), "currentState") != 50);
        board(50);
        assertFalse(Arrays.equals(s0, squares()));
        // Key 1 takes back. The board must equal the snapshot from before the player's move, so
        // the computer's reply is undone too.
        key('1');
        waitFor("taken back", 3000, () -> Arrays.equals(s0, squares()));
        assertEquals(side, i(screen(), "position.sideToMove"));

        int flipped = i(screen(), "flipped");
        gameMenu(3);
        waitFor("swapped", 3000, () -> i(screen(), "flipped") != flipped);
        board(50);
        byte[] s1 = squares();
        // After the swap, the side to move is the one the player left.
        assertEquals(side ^ 1, i(screen(), "position.sideToMove"));
        boolean moved = false;
        // 8 << side is the player's old tag (8 red, 16 black). The loop marks any square where
        // such a piece stood and has changed.
        for (int k = 0; k < 256; k++) moved |= (s0[k] & 8 << side) != 0 && s0[k] != s1[k];
        assertTrue("the computer moved a piece of the player's old side", moved);
        gameMenu(7);
        yes();
        state(2);
    }

    /** Job 4: a rated game is saved on leaving and resumed; resigning lowers the saved score and rank. */
    @Test
    public void job4Rated() throws Throwable {
        menu(1);
        state(10);
        // 1400 is the start value of the score that this test lowers.
        assertEquals(1400, saved(0x4014, 0));
        key(FIRE);
        board(50);
        // 0xAA to 0xA7 is red's cannon from h2 to e2.
        play(0xAA + (0xA7 << 8)); // central cannon
        waitFor("move made", 3000, () -> i(screen(), "currentState") != 50);
        board(50);
        byte[] p = squares();
        gameMenu(4);
        yes();
        state(10);
        // 1 here says a game is stored; it goes back to 0 after resigning.
        assertEquals(1, saved(0x42C1, 0));
        // Squares are signed bytes, so they are masked to compare with the unsigned stored values.
        for (int k = 0; k < 256; k++) assertEquals(p[k] & 0xff, saved(0x11, k));

        key(FIRE);
        state(6);
        board(50);
        assertArrayEquals(p, squares());
        // Red is to move on resuming, because the computer's reply was saved too.
        assertEquals(0, i(screen(), "position.sideToMove"));

        gameMenu(1);
        yes();
        board(3);
        // Waits for the score counting to finish before leaving the result screen.
        waitFor("score counted", 10000, () -> i(screen(), "scoreDelta") == 0 && i(screen(), "rankPhase") != 13);
        key(FIRE);
        state(10);
        // Losing costs 32 points, leaving 1368, which job6 expects.
        assertEquals(1400 - 32, saved(0x4014, 0));
        assertEquals(3, saved(0x4051, 0)); // down a rank
        assertEquals(0, saved(0x42C1, 0));
        key(SOFT_R);
        state(2);
    }

    /** Job 6 (after job 4's loss): score reset refused in a game; from the menu it asks, then resets. */
    @Test
    public void job6ResetScore() throws Throwable {
        // Skips rather than fails when job4 has not run, since the score would still be 1400.
        assumeTrue("needs job 4's lost game", saved(0x4014, 0) != 1400);
        menu(1);
        state(10);
        key(FIRE);
        board(50);
        gameMenu(2);
        state(8);
        keys(DOWN, FIRE);
        // Inside a game the reset is refused with a message, and no dialog opens.
        toast("请先退出棋局！");
        assertFalse(i(game(), "dialogVisible") == 1);
        key(SOFT_R);
        state(6);
        // Leaves the game the same way job4 does, saving it.
        gameMenu(4);
        yes();
        state(10);
        key(SOFT_R);

        menu(4);
        state(8);
        keys(DOWN, FIRE);
        waitFor("dialog", 3000, () -> i(game(), "dialogVisible") == 1);
        assertEquals("确定复位段位积分？", get(game(), "dialogText"));
        assertEquals(1368, saved(0x4014, 0));
        yes();
        waitFor("reset", 3000, () -> saved(0x4014, 0) == 1400);
        // The reset also restores rank 4, one above the 3 that job4 left.
        assertEquals(4, saved(0x4051, 0));
        key(SOFT_R);
        state(2);
    }

    /** Job 8's other way out: "more games" asks the phone to open the portal page and ends the MIDlet. */
    @Test
    public void lastMoreGames() throws Throwable {
        // Captured first, so the wait below can see the MIDlet change.
        Object midlet = MIDletBridge.getCurrentMIDlet();
        menu(3);
        waitFor("MIDlet ended", 5000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
        // The request to open the page is seen only in what was printed.
        waitFor("portal page asked for", 3000, () -> printed.indexOf("http://portal.example/gamecms/go/jpgd") >= 0);
    }
}
