package app.solvotix;

import static org.junit.Assert.assertTrue;

import java.io.PrintStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet headless in MicroEmulator, presses phone keys, waits for states and reads
 * the game's fields by reflection through the MIDlet's own class loader.
 */
final class Phone {
    /**
     * Key codes as the emulator's display takes them. NONE is the value GameCanvas.currentKey
     * holds when no key is down.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7, NONE = 0x0fffffff;
    /**
     * Stays null until start(); boot() uses that to start the MIDlet only once.
     */
    static ClassLoader loader;
    /** What the game and the emulator printed, but the game's per-frame state line. */
    static final StringBuffer printed = new StringBuffer();

    /** Starts the MIDlet, leaving the game at its start screen. */
    static void start() throws Throwable {
        final PrintStream out = System.out;
        // The game prints a "mode==" line every frame. These are dropped from printed so searching
        // it stays cheap; all other lines still reach the real output.
        System.setOut(new PrintStream(out, true) { // the game prints its state every frame
            public void println(String s) {
                if (s != null && s.startsWith("mode==")) return;
                printed.append(s).append('\n');
                super.println(s);
            }
        });
        // Runs on a daemon thread so the emulator cannot keep the JVM alive after the tests.
        Thread t = new Thread(() -> Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "app.solvotix.STA"}));
        t.setDaemon(true);
        t.start();
        waitFor("MIDlet started", 20000, () -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("app.solvotix.STA"));
        // Game classes must be loaded through this loader. The same names loaded elsewhere would
        // be other classes with their own static fields.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        waitFor("start screen", 20000, () -> MIDletBridge.getMIDletAccess() != null && display() != null
                && display().getCurrent() != null);
    }

    interface Cond {
        boolean call() throws Throwable;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, letting the game read it in one frame. */
    static void key(int code) throws Throwable {
        // The key is held until the game has latched it (pendingKey) and then consumed it, so a
        // press and release between two frames is not lost. The waits are capped and never fail.
        display().keyPressed(code);
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end && i("app.game.GameCanvas", "pendingKey") != code) Thread.sleep(2);
        end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end && i("app.game.GameCanvas", "pendingKey") == code) Thread.sleep(2);
        display().keyReleased(code);
        end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end && i("app.game.GameCanvas", "currentKey") != NONE) Thread.sleep(2);
        Thread.sleep(20);
    }

    static void keys(int... codes) throws Throwable {
        for (int c : codes) key(c);
    }

    static void waitFor(String what, long ms, Cond cond) throws Throwable {
        long end = System.currentTimeMillis() + ms;
        while (!cond.call()) {
            // The condition is checked before the deadline, so it gets one last look before
            // failing.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Waits for the main state (ChessGame.currentState). */
    static void state(int s) throws Throwable {
        waitFor("state " + s + " (now " + i("ChessGame", "currentState") + ")", 20000, () -> i("ChessGame", "currentState") == s);
        Thread.sleep(100); // the frame that entered the state sets it up after naming it
    }

    /** Waits for the board's state (ChessScreen.currentState). */
    static void board(int s) throws Throwable {
        waitFor("board state " + s + " (now " + i("ChessGame", "board.currentState") + ")", 30000,
                () -> i("ChessGame", "board.currentState") == s);
        Thread.sleep(100);
    }

    static Class<?> cls(String name) throws Throwable {
        // A name without a dot is taken as app.solvotix; loading it also initialises the class.
        return Class.forName(name.indexOf('.') < 0 ? "app.solvotix." + name : name, true, loader);
    }

    /** Reads a dotted field path; a String root names a class whose static fields start the path. */
    static Object get(Object root, String path) throws Throwable {
        // With a class-name root the first field is static, so it is read from null.
        Object o = root instanceof String ? null : root;
        Class<?> c = root instanceof String ? cls((String) root) : root.getClass();
        for (String name : path.split("\\.")) {
            Field f = field(c, name);
            o = f.get(o);
            // A null on the way leaves no class, and the next name then fails with
            // NoSuchFieldException.
            c = o == null ? null : o.getClass();
        }
        return o;
    }

    static int i(Object root, String path) throws Throwable {
        Object v = get(root, path);
        // Booleans read as 1 or 0, so tests compare only ints.
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    static Field field(Class<?> c, String name) throws Throwable {
        // Superclasses are searched as well, so inherited private fields are found.
        for (; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls a method by name (first one with that many arguments), through method handles. */
    static Object call(Object target, String name, Object... args) throws Throwable {
        boolean stat = target instanceof String;
        Class<?> c = stat ? cls((String) target) : target.getClass();
        // The cache key is class, name and argument count; argument types play no part.
        String k = c.getName() + name + args.length;
        MethodHandle m = methods.get(k);
        for (; m == null && c != null; c = c.getSuperclass()) {
            for (Method d : c.getDeclaredMethods()) {
                if (d.getName().equals(name) && d.getParameterTypes().length == args.length) {
                    d.setAccessible(true); // plain Method.invoke breaks: its generated helpers load in the MIDlet's loader
                    methods.put(k, m = MethodHandles.lookup().unreflect(d));
                }
            }
        }
        // A String target means a static call: there is no receiver to pass.
        if (stat) return m.invokeWithArguments(args);
        Object[] all = new Object[args.length + 1];
        all[0] = target;
        System.arraycopy(args, 0, all, 1, args.length);
        return m.invokeWithArguments(all);
    }

    private static final Map<String, MethodHandle> methods = new HashMap<>();

    // ---- the board: squares are the engine's (x 3..11, y 3..12, red at the bottom) ----

    /** A copy of the board's engine position, to look for moves in. */
    static Object copyPosition() throws Throwable {
        Object game = get(screen(), "position");
        // A separate Position, so the tests' searches never touch the game's own one.
        Object p = MethodHandles.lookup().findConstructor(cls("engine.search.Position"), MethodType.methodType(void.class)).invoke();
        call(p, "clear");
        byte[] sq = (byte[]) get(game, "squares");
        for (int s = 0; s < 256; s++) if (sq[s] != 0) call(p, "addPiece", s, (int) sq[s]);
        // Only the squares and the side to move are carried over.
        if (i(p, "sideToMove") != i(game, "sideToMove")) call(p, "changeSide");
        return p;
    }

    static byte[] squares() throws Throwable {
        // A copy, so snapshots stay fixed while the game goes on.
        return ((byte[]) get(screen(), "position.squares")).clone();
    }

    /** Legal moves of the side to move. */
    static List<Integer> legal(Object p) throws Throwable {
        // Room for 128 moves; the start position has 44.
        int[] moves = new int[128];
        int n = (Integer) call(p, "generateMoves", moves);
        List<Integer> out = new ArrayList<>();
        for (int k = 0; k < n; k++) {
            // generateMoves also yields moves that leave the own king exposed. makeMove refuses
            // those and leaves the position unchanged, so only accepted moves are undone.
            if ((Boolean) call(p, "makeMove", moves[k])) {
                call(p, "undoMakeMove");
                out.add(moves[k]);
            }
        }
        return out;
    }

    /** A mating move: at once, else next move whatever the reply, else by checks in up to four moves; 0 if none. */
    static int mate(Object p) throws Throwable {
        int m = 0;
        // Depths 1 and 2 try every move. From depth 3 only checking moves are followed, which
        // keeps the tree small.
        for (int depth = 1; m == 0 && depth <= 4; depth++) m = mateIn(p, depth, depth > 2);
        return m;
    }

    static int mateIn(Object p, int depth, boolean checks) throws Throwable {
        for (int m : legal(p)) {
            call(p, "makeMove", m);
            boolean won = (Boolean) call(p, "isMate");
            if (!won && depth > 1 && (!checks || (Boolean) call(p, "inCheck"))) {
                won = true;
                // The move wins only if every reply still allows mate one level down. With no
                // legal reply at all, it counts as winning.
                for (int r : legal(p)) {
                    call(p, "makeMove", r);
                    won = mateIn(p, depth - 1, checks) != 0;
                    call(p, "undoMakeMove");
                    if (!won) break;
                }
            }
            call(p, "undoMakeMove");
            if (won) return m;
        }
        return 0;
    }

    /** The move the game's engine finds in about ms milliseconds. */
    static int think(Object p, int ms) throws Throwable {
        Object engine = MethodHandles.lookup().findConstructor(cls("engine.search.SearchEngine"),
                MethodType.methodType(void.class, p.getClass(), int.class)).invoke(p, 12);
        return (Integer) call(engine, "findBestMove", 64, ms);
    }

    /** Moves the board cursor onto an engine square with the arrow keys. */
    static void cursorTo(int sq) throws Throwable {
        // On a flipped board, square s shows at 254 - s. For example, 0x33 shows at 0xCB. Then col
        // is 0..8 and row is 0..9.
        int cell = i(screen(), "flipped") == 1 ? 254 - sq : sq;
        int col = (cell & 15) - 3, row = (cell >> 4) - 3;
        while (i(screen(), "cursorCol") != col || i(screen(), "cursorRow") != row) {
            // The cursor is taken to wrap, so each key goes the shorter way around. Columns are
            // fixed first, then rows.
            int dc = (col - i(screen(), "cursorCol") + 9) % 9, dr = (row - i(screen(), "cursorRow") + 10) % 10;
            key(dc != 0 ? (dc <= 4 ? RIGHT : LEFT) : (dr <= 5 ? DOWN : UP));
            // Waits until cursorDirection is negative before reading the cursor again.
            waitFor("cursor", 2000, () -> i(screen(), "cursorDirection") < 0);
        }
    }

    /** Picks a piece and drops it on the target with the cursor and fire. */
    static void play(int move) throws Throwable {
        cursorTo(move & 255);
        key(FIRE);
        // Only after the from square is picked does the cursor move to the target.
        waitFor("piece picked", 2000, () -> i(screen(), "selectedFrom") == (move & 255));
        cursorTo(move >> 8 & 255);
        key(FIRE);
    }

    /** Reads a saved-record field the way GameCanvas.readPackedValue does. */
    static int saved(int address, int step) throws Throwable {
        return (Integer) call("app.game.GameCanvas", "readPackedValue", address, step);
    }

    /** The game's ChessGame and ChessScreen objects. */
    static Object game() throws Throwable {
        return get("app.game.GameCanvas", "game");
    }

    static Object screen() throws Throwable {
        return get("ChessGame", "board");
    }

    /** Picks a main menu entry (0 practice .. 6 exit) with the down key and fire. */
    static void menu(int entry) throws Throwable {
        state(2);
        while (i(game(), "selectedIndex") != entry) key(DOWN);
        key(FIRE);
    }

    /** Starts the MIDlet and opens the main menu, unless an earlier test of the class did. */
    static void boot() throws Throwable {
        if (loader == null) {
            start();
            key(FIRE);
            state(0);
            key(FIRE);
            state(2);
        }
    }

    /** Opens the in-game menu on the left soft key and picks an entry. */
    static void gameMenu(int item) throws Throwable {
        board(50);
        key(SOFT_L);
        board(6);
        while (i(screen(), "menuCursorSel") != item) key(DOWN);
        key(FIRE);
    }

    /** Waits for the game's message (toast) to read text. */
    static void toast(String text) throws Throwable {
        waitFor("message " + text, 3000, () -> text.equals(get(game(), "toastText")));
    }

    /** Answers the open yes/no dialog with "yes". */
    static void yes() throws Throwable {
        waitFor("dialog", 5000, () -> i(game(), "dialogVisible") == 1);
        // Choice 0 is "yes".
        if (i(game(), "dialogChoice") != 0) key(LEFT);
        key(FIRE);
    }

    /** Number of pieces of a side (tag 8 red, 16 black) whose type is in types ("0123456"). */
    static int count(byte[] sq, int tag, String types) {
        int n = 0;
        // Bits 0x18 hold the side and bits 7 the type. For example, 21 = 16 + 5 is black, type 5.
        for (byte b : sq) if ((b & 0x18) == tag && types.indexOf('0' + (b & 7)) >= 0) n++;
        return n;
    }
}
