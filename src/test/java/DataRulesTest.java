/*
 * Checks the game's data loaders against its bundled resources without running the game: tile-map
 * pictures and a hand-built map stream, the level records that fill a GameScreen's world, the
 * high-score record store, the sound index read by findEntry, and the text lookups. One
 * BombCanvas, built once in bootCanvas, is shared by all tests, so static state such as
 * GameCanvas.soundEnabled carries from one test to the next. Private fields and methods are
 * reached by reflection through the get, set and loadScores helpers.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;

/** Data rules. The canvas is built and initialized on the test thread; no MIDlet or game loop runs. */
public class DataRulesTest {

    /**
     * Built once for the class, so any change a test makes to its fields stays visible to the
     * tests that run after it.
     */
    static BombCanvas canvas;

    @BeforeClass
    public static void bootCanvas() throws Exception {
        // Starts the emulated device so that MIDletBridge below returns the running BombMIDlet;
        // the cast fails if another MIDlet is current.
        EngineRulesTest.bootDevice();
        BombMIDlet midlet = (BombMIDlet) org.microemu.MIDletBridge.getCurrentMIDlet();
        // what BombMIDlet.startApp sets before building the canvas
        GameCanvas.imagePath = "/";
        canvas = new BombCanvas(midlet, -1, -1);
        canvas.setFrameRate(0);
        // initialize runs here, on the test thread, and its results are checked later, for example
        // the sound fields read in findEntryReadsTheSoundIndex.
        canvas.initialize();
    }

    /**
     * Varargs shorthand for the int arrays given to assertArrayEquals.
     */
    static int[] v(int... a) { return a; }

    /**
     * Reads a field, private or not, declared directly on class c; getDeclaredField does not
     * search superclasses, so c must be the declaring class, which is why backColor is read
     * through ChildContainer.class. Pass null as o for a static field.
     */
    static Object get(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Writes a field the same way get reads one; for a primitive field, Field.set unwraps the
     * boxed value.
     */
    static void set(Object o, Class<?> c, String name, Object v) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, v);
    }

    /**
     * Graphics that records each fillRect as "r,g,b x,y,w,h" using the colour last given to
     * setColor, so a test can compare what was painted as plain strings.
     */
    static class Rg extends Graphics {
        final java.util.List<String> fills = new ArrayList<String>();
        String color;
        public void setColor(int r, int g, int b) { color = r + "," + g + "," + b; }
        public void fillRect(int x, int y, int w, int h) { fills.add(color + " " + x + "," + y + "," + w + "," + h); }
    }

    // ---- TileMap ----

    @Test
    public void tileMapLoadsPictures() throws Exception {
        // Expected colour of each of the four horizontal bands, for each of the two pictures.
        int[][][] colors = {
                {{20, 40, 120}, {30, 60, 150}, {40, 80, 170}, {50, 100, 190}},
                {{60, 20, 70}, {80, 30, 90}, {100, 40, 110}, {120, 50, 130}}};
        for (int pic = 0; pic < 2; pic++) {
            // The size matches the 132 x 176 device screen; with 1 column and 4 rows, each cell is
            // 176 / 4 = 44 px high.
            TileMap m = TileMap.load(GameScreen.picturesPath, pic, 132, 176);
            assertEquals("1 column, 4 rows of 132 x 44", Arrays.asList(1, 4, 132, 44), Arrays.asList(get(m, TileMap.class,
                    "cols"), get(m, TileMap.class, "rows"), get(m, TileMap.class, "cellWidth"), get(m, TileMap.class, "cellHeight")));
            // The map is centred on its origin: half of 132 is 66 and half of 176 is 88, so it
            // spans -66..66 by -88..88.
            assertArrayEquals(v(-66, -88, 132, 176), m.getBounds());
            RectSprite[] regions = (RectSprite[]) get(m, TileMap.class, "regionArray");
            assertEquals(4, regions.length);
            for (int i = 0; i < 4; i++) {
                assertArrayEquals("picture " + pic + " band " + i,
                        v(-66, -88 + 44 * i, 132, 44), regions[i].getBounds());
                assertArrayEquals(colors[pic][i], regions[i].getColor());
            }
        }

        // 3 x 2 cells: region 0 covers 2 x 2 cells, region 1 one cell, cell (2, 0) is empty
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Each count is written as its value minus 127, which gives the grid of 3 columns by 2
        // rows; the cells are then 30 / 3 = 10 wide and 20 / 2 = 10 high.
        out.writeByte(3 - 127);
        out.writeByte(2 - 127);
        // A count of 2, then two 3-byte colours: 1,2,3 is region 0's colour and 4,5,6 is region
        // 1's, as the expected fills show.
        out.writeInt(2);
        out.write(new byte[] {1, 2, 3, 4, 5, 6});
        out.writeInt(2);
        // Two five-byte region records, with each value again offset by 127.
        out.write(new byte[] {0 - 127, 0 - 127, 0 - 127, 2 - 127, 2 - 127});
        out.write(new byte[] {1 - 127, 2 - 127, 1 - 127, 1 - 127, 1 - 127});
        TileMap m = new TileMap(new ByteArrayInputStream(bytes.toByteArray()), 30, 20);
        Rg g = new Rg();
        // Drawn at (15, 10), the fills start at (0, 0). Region 0 fills 20 x 20 from there and
        // region 1 fills the 10 x 10 cell at (20, 10). The empty cell paints nothing.
        m.draw(g, 15, 10);
        assertEquals("each region once per frame",
                Arrays.asList("1,2,3 0,0,20,20", "4,5,6 20,10,10,10"), g.fills);
        g.fills.clear();
        // The second draw repeats both fills, so a region painted on one frame is painted on the
        // next as well.
        m.draw(g, 15, 10);
        assertEquals("and again on the next frame", 2, g.fills.size());
    }

    // ---- levels ----

    /** Every level holds 7 blockers (code 9), 1 turret (33) and targets 64..87, each once. */
    static void assertLevelItems(SpatialWorld w, int others) {
        // Counts the items of each kind across the whole world. The kinds every level must hold
        // are removed as they are checked, and whatever is left must number others.
        Map<Integer, Integer> n = new HashMap<Integer, Integer>();
        // queryItems returns a linked list that is walked with Actor.nextInList and ends in null.
        for (Actor it = w.queryItems(w.getWorldBounds()); it != null; it = Actor.nextInList(it)) {
            Integer k = Integer.valueOf(it.getKind());
            n.put(k, n.containsKey(k) ? n.get(k) + 1 : 1);
        }
        assertEquals(Integer.valueOf(7), n.remove(9));
        assertEquals(Integer.valueOf(1), n.remove(33));
        for (int k = 64; k < 88; k++) assertEquals("target " + k, Integer.valueOf(1), n.remove(k));
        // If the count differs, the message lists the leftover kinds and their counts.
        assertEquals(n.toString(), others, n.size());
    }

    @Test
    public void levelsBuildTheWorld() throws Exception {
        // Building a GameScreen loads level 0 into gs.tileMap and places the player.
        GameScreen gs = new GameScreen(canvas);
        // level 0: colour bytes 80 80 c0 (+128), pattern "BC", 256 x 192 world, start (128, 160)
        assertEquals("BC", gs.pattern);
        // The colour bytes are signed and raised by 128: 0x80 is -128, which gives 0, and 0xc0 is
        // -64, which gives 64.
        assertArrayEquals(v(0, 0, 64), (int[]) get(gs, ChildContainer.class, "backColor"));
        assertArrayEquals(v(0, 0, 256, 192), gs.tileMap.getWorldBounds());
        // The map origin and the player both start at the level's start point.
        assertArrayEquals(v(128, 160), gs.tileMap.origin);
        assertArrayEquals(v(128, 160), gs.player.position);
        assertArrayEquals(v(230, 150, 40), Blocker.palette[0]);
        assertArrayEquals(v(130, 25, 0), Blocker.palette[5]);

        Actor[] blockers = (Actor[]) get(gs, GameScreen.class, "blockers");
        assertEquals(7, blockers.length);
        // The walls are 16 px thick: the left wall starts at y 16, just below the top wall, and is
        // 192 - 32 = 160 high.
        assertArrayEquals("top wall", v(0, 0, 256, 16), blockers[0].getBounds());
        assertArrayEquals("left wall", v(0, 16, 16, 160), blockers[2].getBounds());
        assertArrayEquals("ledge", v(80, 80, 96, 16), blockers[6].getBounds());
        // The priorities checked here are 5 for blockers, 20 for turrets and 50 for targets.
        assertEquals(5, blockers[0].priority);
        Actor[] turrets = (Actor[]) get(gs, GameScreen.class, "turrets");
        assertEquals(1, turrets.length);
        assertArrayEquals("tile 71, raised 4 px", v(120, 68), turrets[0].position);
        assertEquals(20, turrets[0].priority);
        assertEquals(24, gs.targetCount);
        // Tile numbers run row by row over 16 px cells, 16 to each 256 px row: 162 is column 2,
        // row 10, at (32, 160), and 43 is column 11, row 2, at (176, 32).
        assertArrayEquals("tile 162", v(32, 160), gs.targets[0].position);
        assertArrayEquals("tile 43", v(176, 32), gs.targets[23].position);
        // Target kinds start at 64, so the 24th target has kind 64 + 23 = 87.
        assertEquals(87, gs.targets[23].getKind());
        assertEquals(50, gs.targets[23].priority);

        assertLevelItems(gs.tileMap, 2); // and the picture and the cursor

        // the second level record, read through the offset table
        SpatialWorld w = LevelScreen.loadLevel(gs, 1);
        // loadLevel also rewrites fields of gs, such as pattern and backColor, and the static
        // Blocker colours, so those are read after the call.
        assertEquals("ABCDE", gs.pattern);
        assertArrayEquals(v(40, 0, 40), (int[]) get(gs, ChildContainer.class, "backColor"));
        assertArrayEquals(v(120, 200, 255), Blocker.startColor);
        // Each palette entry steps down from the start colour: palette[1] is 120 - 20, 200 - 30,
        // 255 - 30, which gives 100, 170, 225.
        assertArrayEquals(v(20, 30, 30), Blocker.colorStep);
        assertArrayEquals(v(100, 170, 225), Blocker.palette[1]);
        assertArrayEquals(v(0, 0, 256, 192), w.getWorldBounds());
        assertArrayEquals(v(128, 160), w.origin);
        // The returned world holds only the level items, unlike gs.tileMap, which also holds the
        // picture and the cursor.
        assertLevelItems(w, 0);
    }

    // ---- score table ----

    static void loadScores() throws Exception {
        // loadScores is private, so it is called by reflection on the shared canvas.
        Method m = BombCanvas.class.getDeclaredMethod("loadScores");
        m.setAccessible(true);
        m.invoke(canvas);
    }

    /**
     * scores and scoreNames are static, so they are read with a null owner; each holds ten
     * entries, lowest first.
     */
    static int[] scores() throws Exception { return (int[]) get(null, BombCanvas.class, "scores"); }

    static String[] names() throws Exception { return (String[]) get(null, BombCanvas.class, "scoreNames"); }

    /**
     * Pads to seven characters, the length of a stored name: name(50) is "N50" followed by four
     * spaces.
     */
    static String name(int v) { return String.format("%-7s", "N" + v); }

    static int records() throws Exception {
        // Opens the store without creating it, so this throws if the store is missing.
        RecordStore rs = RecordStore.openRecordStore("h", false);
        int n = rs.getNumRecords();
        rs.closeRecordStore();
        return n;
    }

    @Test
    public void scoreTable() throws Exception {
        try {
            // Deletes the store first so that loadScores finds none; if it is already missing,
            // that is fine.
            RecordStore.deleteRecordStore("h");
        } catch (RecordStoreNotFoundException none) {
        }
        loadScores();
        assertArrayEquals("a missing store gives the blank table", new int[10], scores());
        assertEquals("PLAYER ", names()[0]);
        assertEquals("and is written back", 1, records());
        // A score counts only if it beats the lowest entry: with all ten entries at 0, a score of
        // 0 does not and 1 does.
        assertFalse(canvas.isHighScore(0));
        assertTrue(canvas.isHighScore(1));

        canvas.saveScore(name(50), 50);
        canvas.saveScore(name(30), 30);
        canvas.saveScore(name(70), 70);
        // The table stays sorted lowest first, and each new high score drops the lowest entry,
        // here one of the blank zeros at index 0.
        assertArrayEquals(v(0, 0, 0, 0, 0, 0, 0, 30, 50, 70), scores());
        assertEquals(Arrays.asList("PLAYER ", name(30), name(50), name(70)), Arrays.asList(names()).subList(6, 10));
        int[] more = {10, 20, 40, 60, 80, 90, 100};
        for (int s : more) canvas.saveScore(name(s), s);
        assertArrayEquals(v(10, 20, 30, 40, 50, 60, 70, 80, 90, 100), scores());
        canvas.saveScore(name(55), 55);
        // With the table full, 55 drops 10, the lowest entry, and lands at index 4, between 50 and
        // 60.
        assertArrayEquals("the lowest is dropped", v(20, 30, 40, 50, 55, 60, 70, 80, 90, 100), scores());
        assertEquals(name(20), names()[0]);
        assertEquals(name(55), names()[4]);
        assertFalse(canvas.isHighScore(20));
        // The lowest entry is now 20, so 20 is refused and 21 accepted.
        assertTrue(canvas.isHighScore(21));

        // round trip: sound flag, the 7 name-entry chars, then 10 x (int, 7 name bytes)
        GameCanvas.soundEnabled = false;
        set(canvas, BombCanvas.class, "nameChars", "XYZ Q  ".toCharArray());
        // Saving 0, which is below the lowest entry of 20, leaves the table as it is but still
        // rewrites the record, so the record carries the sound flag and name chars set above.
        canvas.saveScore("", 0);
        int[] saved = scores();
        String[] savedNames = names();
        RecordStore rs = RecordStore.openRecordStore("h", false);
        assertEquals(1, rs.getNumRecords());
        // 1 byte of flag, 7 two-byte chars, and ten 4-byte scores each with a 7-byte name: 1 + 14
        // + 110 = 125 bytes.
        assertEquals(1 + 7 * 2 + 10 * (4 + 7), rs.getRecordSize(rs.enumerateRecords(null, null, false).nextRecordId()));
        rs.closeRecordStore();
        GameCanvas.soundEnabled = true;
        set(canvas, BombCanvas.class, "nameChars", "AAAAAAA".toCharArray());
        // Both fields are changed before reloading, so the asserts below can only pass on values
        // read back from the record.
        loadScores();
        assertFalse(GameCanvas.soundEnabled);
        assertEquals("XYZ Q  ", new String((char[]) get(canvas, BombCanvas.class, "nameChars")));
        assertArrayEquals(saved, scores());
        assertArrayEquals(savedNames, names());
        GameCanvas.soundEnabled = true;
    }

    // ---- /ott and properties ----

    static InputStream ott() { return DataRulesTest.class.getResourceAsStream("/ott"); }

    /** A stream that hands over at most one byte per read or skip, as an InputStream may. */
    static InputStream trickle(InputStream in) {
        // Caps each read and each skip at one byte, so findEntry has to loop until it gets all the
        // bytes it asked for.
        return new java.io.FilterInputStream(in) {
            public int read(byte[] b, int off, int len) throws IOException { return super.read(b, off, Math.min(len, 1)); }
            public long skip(long n) throws IOException { return super.skip(Math.min(n, 1)); }
        };
    }

    @Test
    public void findEntryReadsTheSoundIndex() throws Exception {
        String[] names = {"s", "a", "b", "e", "go", "ll", "lu", "ps", "t"};
        for (String n : names) {
            // Arrays.copyOf pads with zeros, so the expected entry is the name's bytes filled out
            // to four with zeros.
            assertArrayEquals(n, Arrays.copyOf(n.getBytes(), 4), BombCanvas.findEntry(ott(), n));
            assertArrayEquals("partial reads and skips: " + n, Arrays.copyOf(n.getBytes(), 4),
                    BombCanvas.findEntry(trickle(ott()), n));
        }
        // 8 and 1 are the positions of "t" and "a" in the names list above.
        assertEquals("initialize found all nine sounds", 8, canvas.targetSound);
        assertEquals(1, canvas.soundHit);
        try {
            BombCanvas.findEntry(ott(), "zz");
            fail("a missing name must end in an IOException");
        } catch (IOException expected) {
        }
    }

    @Test
    public void lookupAndMessages() {
        assertEquals("Play", canvas.lookup("/properties.txt", "g0"));
        assertEquals("Exit", canvas.getMenuLabel(6));
        assertEquals("Level", canvas.getMessage(0));
        assertEquals("New high score", canvas.getMessage(52));
        // lookup returns null for an absent key such as m5, while getMessage(5) throws instead, as
        // the next lines check.
        assertNull(canvas.lookup("/properties.txt", "m5"));
        assertNull(canvas.lookup("/properties.txt", "nokey"));
        try {
            canvas.getMessage(5);
            fail("a missing message must throw");
        } catch (NullPointerException expected) {
        }
    }
}
