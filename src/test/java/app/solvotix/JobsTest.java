package app.solvotix;

import static app.solvotix.Phone.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 1, 5, 6 (volume gauge, refusal at the start value), 7, 9 and, last, 8 in one MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    /** Job 1: start screen, a key, loading, intro, title, a key, main menu. */
    @Test
    public void job1Start() throws Throwable {
        // start() leaves the Launcher's start screen current, not the game canvas.
        start();
        assertEquals("app.solvotix.Launcher", display().getCurrent().getClass().getName());
        key(FIRE);
        state(5);
        assertEquals("app.game.GameCanvas", display().getCurrent().getClass().getName());
        // 5, 11 and 0 are loading, intro and title, in that order.
        state(11);
        state(0);
        key(FIRE);
        state(2);
        // The menu wraps, so UP from entry 0 selects entry 6.
        key(UP); // seven entries, the last above the first
        assertEquals(6, i(game(), "selectedIndex"));
        key(DOWN);
        assertEquals(0, i(game(), "selectedIndex"));
    }

    /** Job 5: the first visit plays the story and opens chapter 1; mating in its first puzzle solves it and opens the next. */
    @Test
    public void job5Endgame() throws Throwable {
        // job1Start sorts first and leaves the main menu open, so boot() starts nothing here.
        boot();
        menu(2);
        state(13);
        // The story's length is not fixed: fire is pressed until it leaves state 13, capped at 200
        // presses.
        for (int k = 0; i("ChessGame", "currentState") == 13; k++) {
            assertTrue("story too long", k < 200);
            key(FIRE);
        }
        state(12);
        assertEquals(1, saved(0x4301, 0)); // chapter 1 open
        // Puzzle entries read 0 locked, 1 open and 3 solved, as the asserts here and below show.
        assertEquals(1, saved(0x4481, 0)); // its first puzzle opened, not solved
        assertEquals(0, saved(0x4481, 1));
        key(FIRE);
        state(6);
        // At most two player moves; the loop stops early if the game ends.
        for (int k = 0; k < 2 && i(screen(), "currentState") != 2; k++) {
            board(50);
            int m = mate(copyPosition());
            assertNotEquals("a mating move", 0, m);
            play(m);
            waitFor("turn", 5000, () -> i(screen(), "currentState") != 50);
            waitFor("next turn", 30000, () -> i(screen(), "currentState") == 50 || i(screen(), "currentState") == 2);
        }
        board(2);
        // A lastResult of 0 is a win here.
        assertEquals(0, i(screen(), "lastResult"));
        toast("恭喜你,胜利!");
        key(FIRE);
        state(12);
        assertEquals(3, saved(0x4481, 0)); // solved
        assertEquals(1, saved(0x4481, 1)); // the second opened
        key(SOFT_R);
        state(2);
    }

    /** Job 5's refusals: an unopened puzzle, a take-back with nothing to take back, a move into facing kings. */
    @Test
    public void job5RefusalsInPuzzles() throws Throwable {
        boot();
        menu(2);
        state(12);
        // The third puzzle is still locked, since job5Endgame, which sorts first, opened only the
        // second.
        keys(RIGHT, RIGHT, FIRE);
        toast("该残局尚未开启!");
        assertEquals(12, i("ChessGame", "currentState"));
        keys(LEFT, LEFT, FIRE);
        board(50);
        byte[] s0 = squares();
        key('1');
        toast("现在不能悔棋！");
        // 0xB7 to 0xB8 is e1 to f1. The move is refused and changes neither state nor board.
        play(0xB7 + (0xB8 << 8)); // the red king beside the file of the black king
        toast("对方将军，请斟酌！");
        assertEquals(50, i(screen(), "currentState"));
        assertArrayEquals(s0, squares());
        gameMenu(6);
        yes();
        state(12);
        key(SOFT_R);
        state(2);
    }

    /** Job 6: the volume gauge steps through its levels; resetting the score at the start value is refused without asking. */
    @Test
    public void job6VolumeGaugeAndResetRefusedAtStartValue() throws Throwable {
        boot();
        menu(4);
        state(8);
        // The level starts at 5. LEFT, LEFT, RIGHT leaves it at 4, which gives volume 80.
        assertEquals(5, i(game(), "soundLevel"));
        keys(LEFT, LEFT, RIGHT);
        assertEquals(4, i(game(), "soundLevel"));
        assertEquals(80, i("app.game.GameCanvas", "soundVolume"));
        // The refusal holds only while the score is 1400; no rated game is played in this class.
        keys(DOWN, FIRE);
        toast("积分已经是初始值了！");
        assertEquals(0, i(game(), "dialogVisible"));
        assertEquals(1400, saved(0x4014, 0));
        key(SOFT_R);
        state(2);
    }

    /** Job 7: the right key turns the help to page two, whose lines are the resource's second page. */
    @Test
    public void job7Help() throws Throwable {
        boot();
        menu(5);
        state(3);
        key(RIGHT);
        assertEquals(1, i(game(), "selectedEntry"));
        Object page = ((Object[]) get(game(), "entries"))[1];
        List<String> expected = helpPage(1);
        assertEquals(expected.size(), i(game(), "entryCount"));
        for (int k = 0; k < expected.size(); k++) assertEquals(expected.get(k), call(page, "get", k));
        // Page two must differ from page one, so the check cannot pass on a repeated page.
        assertNotEquals(helpPage(0).get(0), expected.get(0));
        key(SOFT_R);
        state(2);
    }

    /** Job 9: while hidden the game pauses; shown again it stays paused until the left soft key. */
    @Test
    public void job9Pause() throws Throwable {
        boot();
        state(2);
        Displayable canvas = display().getCurrent();
        // Putting another screen up hides the canvas, as an incoming call would.
        display().setCurrent(new Form("call"));
        waitFor("paused", 3000, () -> i("app.game.GameCanvas", "paused") == 1);
        display().setCurrent(canvas);
        waitFor("shown", 3000, () -> display().getCurrent() == canvas);
        int sel = i(game(), "selectedIndex"), scroll = i(game(), "scrollA");
        key(DOWN);
        // Gives the game several frames to act on the key, if it were running.
        Thread.sleep(300);
        assertEquals(1, i("app.game.GameCanvas", "paused"));
        assertEquals(sel, i(game(), "selectedIndex"));
        assertEquals("the menu stands still", scroll, i(game(), "scrollA"));
        // Only the left soft key resumes the game; the DOWN key above did not.
        key(SOFT_L);
        assertEquals(0, i("app.game.GameCanvas", "paused"));
        key(DOWN);
        assertEquals(sel + 1, i(game(), "selectedIndex"));
        assertNotEquals(scroll, i(game(), "scrollA"));
    }

    /** Job 8: exit asks; "no" stays in the menu, "yes" shows the more-games page, which ends the MIDlet. */
    @Test
    public void lastJob8Exit() throws Throwable {
        boot();
        menu(6);
        waitFor("dialog", 3000, () -> i(game(), "dialogVisible") == 1);
        assertEquals("确定退出？", get(game(), "dialogText"));
        // The exit dialog opens on choice 1, which is "no"; yes() moves to 0.
        assertEquals(1, i(game(), "dialogChoice"));
        key(FIRE);
        assertEquals(0, i(game(), "dialogVisible"));
        assertEquals(2, i("ChessGame", "currentState"));
        menu(6);
        yes();
        // 123 is the more-games page that "yes" leads to.
        state(123);
        Object midlet = MIDletBridge.getCurrentMIDlet();
        key(SOFT_R);
        waitFor("MIDlet ended", 5000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertEquals(1, i("app.game.GameCanvas", "stopped"));
    }

    /** Help page k as the resource holds it: a string table in entry 17 + k of the rsr archive. */
    static List<String> helpPage(int k) throws Throwable {
        DataInputStream in = new DataInputStream(JobsTest.class.getResourceAsStream("/rsr"));
        // The first byte is a key that offsets the entry count and every offset. For example, key
        // 5 with a stored count of 25 gives 20 entries, and offset j is stored plus 5 * j.
        int key = in.readUnsignedByte(), n = in.readUnsignedShort() - key;
        int[] off = new int[n];
        for (int j = 0; j < n; j++) off[j] = in.readInt() - key * j;
        // Offsets count from the end of the offset table, where the stream now stands.
        in.skipBytes(off[17 + k]);
        // A string table is a count of unsigned length bytes (0..255 each), then an int byte
        // length, then the UTF-8 text. The lengths count chars of the decoded text.
        byte[] lens = new byte[in.readUnsignedShort()];
        in.readFully(lens);
        byte[] text = new byte[in.readInt()];
        in.readFully(text);
        String all = new String(text, "UTF-8");
        List<String> out = new ArrayList<>();
        for (int j = 0, at = 0; j < lens.length; at += lens[j++] & 0xff) out.add(all.substring(at, at + (lens[j] & 0xff)));
        return out;
    }
}
