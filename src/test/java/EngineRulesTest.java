import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Engine rules. MicroEmulator's device is set up without starting the MIDlet or its game loop. */
public class EngineRulesTest {

    /**
     * This is public so DataRulesTest can call it. The emulator is configured through its private
     * field, with an in-memory record store and the device file, and no MIDlet is launched.
     */
    @BeforeClass
    public static void bootDevice() throws Exception {
        org.microemu.app.Headless h = new org.microemu.app.Headless();
        Field f = org.microemu.app.Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        ((org.microemu.app.Common) f.get(h)).initParams(
                new ArrayList<String>(Arrays.asList("--rms", "memory", "--device", "device/device.xml")),
                new org.microemu.app.util.DeviceEntry("Default device", null,
                        "org/microemu/device/default/device.xml", true, false),
                org.microemu.device.j2se.J2SEDevice.class);
        // a current MIDlet lets MicroEmulator find resources; it is never started
        org.microemu.MIDletBridge.setCurrentMIDlet(new BombMIDlet());
        GameCanvas.initCosineTable();
    }

    @Before
    public void openTickGate() {
        // framesUntilTick is static and some tests raise it. Resetting it to 0 before each test
        // stops one test's gate from blocking the next test's advances.
        GameCanvas.framesUntilTick = 0;
    }

    /**
     * Rec logs listener callbacks in call order, and contains logs "kind:rule". Every answer is
     * true, so no callback vetoes anything.
     */
    static class Rec implements Listener {
        final StringBuilder log = new StringBuilder();
        void add(String s) { log.append(log.length() == 0 ? "" : " ").append(s); }
        public void reset(Actor a) { add("reset"); }
        public void handle(Actor a, Animation an) { }
        public void store(Actor a, Object o) { }
        public boolean isReady(Actor a) { add("ready"); return true; }
        public boolean keepTicking(Actor a) { add("done"); return true; }
        public boolean contains(Actor a, int kind, int rule) { add(kind + ":" + rule); return true; }
        public void select(Actor a, int v) { add("select" + v); }
        public String toString() { return log.toString(); }
    }

    static class Rg extends Graphics {
        final List<String> ops = new ArrayList<String>();
        public void setColor(int r, int g, int b) { ops.add("color " + r + "," + g + "," + b); }
        public void fillRect(int x, int y, int w, int h) { ops.add("fill " + x + "," + y + "," + w + "," + h); }
    }

    static int[] v(int... a) { return a; }

    /**
     * The square is centred on the origin: size 10 gives -5, -5, 10, 10.
     */
    static RectSprite box(int size, int[] color) {
        RectSprite r = new RectSprite(-size / 2, -size / 2, size, size);
        if (color != null) r.setColor(color);
        return r;
    }

    static Actor actor(int x, int y, Listener l) {
        Actor a = new Actor(x, y, new Animation(box(10, null)));
        a.listener = l;
        return a;
    }

    static Object field(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The owner's coordinate on the axis after each of n updates. */
    static int[] run(Constraint c, Actor a, int axis, int n) {
        int[] out = new int[n];
        for (int i = 0; i < n; i++) { c.update(); out[i] = a.position[axis]; }
        return out;
    }

    // ---- GameCanvas fixed-point math ----

    @Test
    public void fixedPointConversionAndRounding() {
        // There are 12 fraction bits: 1.0 is 4096, so 3 is 12288.
        assertEquals(12288, GameCanvas.toFixed(3));
        // fromFixed truncates toward zero on both signs
        int[] in = {6144, -6144, -4097, -4095};
        int[] out = new int[4], rounded = new int[4];
        for (int i = 0; i < 4; i++) out[i] = GameCanvas.fromFixed(in[i]);
        assertArrayEquals(v(1, -1, -1, 0), out);
        // fromFixedRounded: exactly half rounds toward zero, anything more away from it
        in = v(6144, 6145, -6144, -6145);
        for (int i = 0; i < 4; i++) rounded[i] = GameCanvas.fromFixedRounded(in[i]);
        assertArrayEquals(v(1, 2, -1, -2), rounded);
        // fixedMul and fixedDiv add 2047 before the shift: half a unit rounds down, more rounds up
        assertArrayEquals(v(12288, -12288, 0, 1), v(GameCanvas.fixedMul(8192, 6144),
                GameCanvas.fixedMul(-8192, 6144), GameCanvas.fixedMul(1, 2048), GameCanvas.fixedMul(1, 2049)));
        // 1/3 is 1365.33 and stays 1365; 2/3 is 2730.67 and becomes 2731.
        assertArrayEquals("1/2, 1/3, 2/3", v(2048, 1365, 2731), v(GameCanvas.fixedDiv(4096, 8192),
                GameCanvas.fixedDiv(4096, 12288), GameCanvas.fixedDiv(8192, 12288)));
        try {
            GameCanvas.fixedDiv(4096, 0);
            fail("division by zero must throw");
        } catch (ArithmeticException expected) {
        }
        assertEquals(0, GameCanvas.fixedSqrt(0));
        assertEquals(8192, GameCanvas.fixedSqrt(GameCanvas.toFixed(4)));
        // The square root of 2 is 1.4142, and times 4096 that is 5792.6, kept as 5792.
        assertEquals("the halving truncates", 5792, GameCanvas.fixedSqrt(GameCanvas.toFixed(2)));
        // This is a 3-4-5 triangle, so the length 5 is 20480.
        assertEquals(20480, GameCanvas.vectorLength(v(12288, 16384)));
    }

    @Test
    public void fixedTrigonometry() {
        // Pi times 4096 is 12867.96, truncated to 12867.
        assertEquals("pi", 12867, GameCanvas.toRadians(GameCanvas.toFixed(180)));
        int deg30 = GameCanvas.toRadians(GameCanvas.toFixed(30)), deg60 = GameCanvas.toRadians(GameCanvas.toFixed(60));
        int deg90 = GameCanvas.toRadians(GameCanvas.toFixed(90)), deg120 = GameCanvas.toRadians(GameCanvas.toFixed(120));
        assertEquals(4289, deg60);
        // past pi/2 the angle is folded by pi and the sign flips; negative angles and angles past
        // 2 pi are brought back into range
        assertArrayEquals(v(4096, 2048, 0, -2048, -4096, 2048, 2048), v(GameCanvas.fixedCos(0),
                GameCanvas.fixedCos(deg60), GameCanvas.fixedCos(deg90), GameCanvas.fixedCos(deg120),
                GameCanvas.fixedCos(12867), GameCanvas.fixedCos(-deg60), GameCanvas.fixedCos(deg60 + GameCanvas.TWO_PI)));
        assertArrayEquals(v(2048, -2048, 4096), v(GameCanvas.fixedSin(deg30), GameCanvas.fixedSin(-deg30),
                GameCanvas.fixedSin(deg90)));
    }

    @Test
    public void vectorsAndRectangles() {
        // Equal start and end points give 0, 0 instead of a division by zero.
        assertArrayEquals(v(0, 0), GameCanvas.normalizeVector(v(5, 5), v(5, 5)));
        // Direction (3, 4) over length 5 is 0.6, 0.8, that is 2457.6 and 3276.8 rounded to
        // nearest.
        assertArrayEquals(v(2458, 3277), GameCanvas.normalizeVector(v(0, 0), v(12288, 16384)));
        int[] r = {0, 0, 10, 10};
        int[][] touching = {{10, 0, 5, 5}, {0, 10, 5, 5}, {-5, 0, 5, 5}, {0, -5, 5, 5}};
        for (int[] t : touching) assertFalse("a shared edge is no overlap", GameCanvas.rectsIntersect(r, t));
        // Rectangles are {x, y, w, h}, and 0..10 against 9..14 overlaps by one pixel.
        assertTrue(GameCanvas.rectsIntersect(r, v(9, 9, 5, 5)));
        assertTrue(GameCanvas.rectsIntersect(r, v(-5, -5, 6, 6)));
        // The union spans x 0..15 and y -5..10.
        assertArrayEquals(v(0, -5, 15, 15), GameCanvas.unionRect(r, v(5, -5, 10, 10)));
        int[] color = {100, 50, 10};
        // 50 - 60 clamps to 0, and the result comes back in a new array.
        assertArrayEquals(v(70, 0, 5), GameCanvas.subtractClamped(color, v(30, 60, 5)));
        assertArrayEquals("input untouched", v(100, 50, 10), color);
    }

    // ---- Animation ----

    static Animation anim(Drawable... frames) {
        Animation a = new Animation(false);
        for (Drawable d : frames) a.addFrame(d);
        return a;
    }

    static int[] advance(Animation a, Drawable[] f, int n) {
        int[] seq = new int[n];
        // tick is static and pre-incremented, so every call passes a fresh tick value.
        for (int i = 0; i < n; i++) { a.advance(++tick); seq[i] = Arrays.asList(f).indexOf(a.getCurrentFrame()); }
        return seq;
    }

    static int tick = 100;

    @Test
    public void animationAdvance() {
        Drawable[] f = new Drawable[4];
        for (int i = 0; i < 4; i++) f[i] = new RectSprite(i, 0, 1, 1);
        Animation loop = anim(f);
        GameCanvas.framesUntilTick = 1;
        assertArrayEquals("no advance between ticks", v(0), advance(loop, f, 1));
        GameCanvas.framesUntilTick = 0;
        assertArrayEquals(v(1), advance(loop, f, 1));
        // Passing the same tick value as the last advance returns true but changes no frame.
        assertTrue(loop.advance(tick));
        assertArrayEquals("a repeated tick value is ignored, then it loops", v(2, 3, 0, 1, 2), advance(loop, f, 5));
        Rg g = new Rg();
        assertTrue(loop.draw(g, 5, 6));
        // Frame 2 is a RectSprite at 2, 0; drawn at 5, 6, it fills at 7, 6 in the default black.
        assertEquals(Arrays.asList("color 0,0,0", "fill 7,6,1,1"), g.ops);

        Animation bf = anim(f);
        bf.setPlayMode(1);
        assertArrayEquals("back and forth, end frames not repeated", v(1, 2, 3, 2, 1, 0, 1, 2, 3, 2), advance(bf, f, 10));

        Animation slow = anim(f);
        slow.setFrameDelay(3);
        // The first frame change comes after two ticks, and each later one after three.
        assertArrayEquals("frame delay 3", v(0, 0, 1, 1, 1, 2), advance(slow, f, 6));

        Animation once = anim(f[0], f[1]);
        once.setRepeatLimit(1);
        // With two frames and a limit of 1, the first advance moves to frame 1 and the second ends
        // the run.
        assertTrue(once.advance(++tick));
        assertFalse("limit reached", once.advance(++tick));
        assertNull(once.getCurrentFrame());
        g = new Rg();
        assertFalse(once.draw(g, 0, 0));
        assertTrue(g.ops.isEmpty());
        GameCanvas.framesUntilTick = 2;
        assertFalse("the stopped state is kept between ticks", once.advance(++tick));
    }

    // ---- constraints ----

    static LinearMover mover(Actor a, int speed, int maxSteps, int limitAction) {
        // Kind 15 is the value the listener receives in contains.
        LinearMover m = new LinearMover(a, 15);
        m.setAttribute(1, 0);
        m.setAttribute(0, 10);
        m.setAttribute(3, speed);
        // Passing 13 or 10 leaves that attribute unset on the mover.
        if (maxSteps != 13) m.setAttribute(10220222, maxSteps);
        if (limitAction != 10) m.setAttribute(4, limitAction);
        return m;
    }

    @Test
    public void linearMoverLimits() {
        // limits 0 and 10 throughout; listener gets kind 15 and the rule
        Rec rec = new Rec();
        Actor a = actor(0, 0, rec);
        // The step past 10 stops at 10 and does not reflect the overshoot. 15:0 is reported at the
        // upper limit and 15:1 at the lower.
        assertArrayEquals("bounce at both limits", v(4, 8, 10, 6, 2, 0, 4), run(mover(a, 4, 13, 10), a, 0, 7));
        assertEquals("15:0 15:1", rec.toString());

        rec = new Rec();
        a = actor(8, 0, rec);
        LinearMover m = mover(a, 4, 0, 7);
        // Action 7 lands exactly on the other limit: 8 + 4 = 12 gives 0, not 2.
        assertArrayEquals("wrap up to the lower limit", v(0, 4), run(m, a, 0, 2));
        m.setAttribute(3, -4);
        a.position[0] = 2;
        assertArrayEquals("wrap down to the upper limit", v(10, 6), run(m, a, 0, 2));
        assertEquals("15:7 15:7", rec.toString());

        rec = new Rec();
        a = actor(8, 0, rec);
        m = mover(a, 4, 1, 9);
        // With maxSteps 1, the hit at 10 still bounces (15:0). The hit at 0 applies action 9,
        // which stops the owner and zeroes the speed.
        assertArrayEquals("bounce until maxSteps is passed, then stop", v(10, 6, 2, 0, 0), run(m, a, 0, 5));
        assertEquals(0, m.getAttribute(3));
        a = actor(8, 0, rec);
        assertArrayEquals("stop at the upper limit", v(10, 10), run(mover(a, 4, 0, 9), a, 0, 2));
        assertEquals("15:0 15:9 15:9", rec.toString());

        rec = new Rec();
        a = actor(2, 0, rec);
        // Action 10 lets the owner pass the limit and reports 15:10 once per run.
        assertArrayEquals("the passed limit is opened", v(-2, -6, -10), run(mover(a, -4, 0, 10), a, 0, 3));
        a = actor(8, 0, rec);
        assertArrayEquals(v(12, 16), run(mover(a, 4, 0, 10), a, 0, 2));
        assertEquals("15:10 15:10", rec.toString());
    }

    @Test
    public void dampedMoverSlowsDown() {
        Rec rec = new Rec();
        Actor a = actor(0, 0, rec);
        DampedMover d = new DampedMover(a);
        d.setAttribute(3, 3);
        d.setAttribute(10220221, 4096);
        // With 4096 set on 10220221, the step shrinks by one pixel each update: 3, 2, 1, 0.
        assertArrayEquals(v(3, 5, 6, 6), run(d, a, 0, 4));
        assertEquals("9 is sent on every update at rest", "15:9 15:9", rec.toString());

        rec = new Rec();
        a = actor(0, 0, rec);
        d = new DampedMover(a);
        d.setAttribute(1, 0);
        d.setAttribute(0, 4);
        d.setAttribute(3, 3);
        d.setAttribute(10220221, 1024);
        d.setAttribute(1105021, 4096);
        assertArrayEquals(v(3, 4), run(d, a, 0, 2));
        // -11264 is -2.75 px.
        assertEquals("bounce plus friction", -11264 + 1024 + 4096, d.getAttribute(10220220));
        assertArrayEquals(v(2), run(d, a, 0, 1));
        assertEquals("no friction off the limit", -6144 + 1024, d.getAttribute(10220220));
        assertArrayEquals(v(1, 0, 0), run(d, a, 0, 3));
        assertEquals("bounce up, friction clamps at 0", 0, d.getAttribute(10220220));
        assertEquals("15:0 15:1 15:9", rec.toString());
    }

    static Ball ball(Actor a) {
        Ball b = new Ball(a);
        // The floor at 10 px comes from this attribute.
        b.setAttribute(21100213, GameCanvas.toFixed(10));
        return b;
    }

    @Test
    public void ballFallsBouncesAndLands() {
        Rec rec = new Rec();
        Actor a = actor(0, 0, rec);
        Ball b = ball(a);
        // gravity 0.5 px per update per update, then the overshoot is reflected above the floor at 10
        assertArrayEquals(v(0, 0, 1, 3, 5, 7, 9), run(b, a, 1, 7));
        assertEquals("16:8", rec.toString());
        assertEquals("rebound speed, upward", -11196, b.getAttribute(10220220));
        assertEquals(90801, b.getAttribute(2));

        rec = new Rec();
        a = actor(0, 0, rec);
        b = ball(a);
        b.setAttribute(21100211, GameCanvas.toFixed(4));
        assertArrayEquals("too much damping lands on the floor", v(0, 0, 1, 3, 5, 7, 10), run(b, a, 1, 7));
        assertEquals("16:9", rec.toString());
        assertEquals(90800, b.getAttribute(2));
        a.position[1] = 3;
        assertArrayEquals("a landed ball no longer moves", v(3, 3), run(b, a, 1, 2));

        rec = new Rec();
        a = actor(0, 0, rec);
        b = ball(a);
        b.setAttribute(21100214, 0);
        b.setAttribute(4, 9);
        assertArrayEquals("no bounces left with limit action 9 lands", v(0, 0, 1, 3, 5, 7, 10), run(b, a, 1, 7));
        assertEquals("16:9", rec.toString());
    }

    @Test
    public void targetFollowerSnapsOnArrival() {
        Rec rec = new Rec();
        Actor a = actor(0, 0, rec);
        TargetFollower t = new TargetFollower(a);
        t.setAttribute(10220212, GameCanvas.toFixed(12));
        t.setAttribute(10220213, 0);
        assertEquals("5 px per step along x", 20480, t.getAttribute(2011021));
        // The 5 px steps give 5 and 10. The next step would pass 12, so the owner snaps to 12 and
        // reports 17:9.
        assertArrayEquals(v(5, 10, 12), run(t, a, 0, 3));
        assertEquals(0, a.position[1]);
        assertEquals("17:9", rec.toString());
        assertEquals(9, t.getAttribute(2));
        a.position[0] = 0;
        // After arrival the follower neither moves nor reports again.
        assertArrayEquals("stopped after arrival", v(0), run(t, a, 0, 1));
        assertEquals("17:9", rec.toString());
    }

    @Test
    public void angularMoverFollowsCosine() {
        Rec rec = new Rec();
        Actor a = actor(100, 0, rec);
        AngularMover m = new AngularMover(a, 15);
        m.setAttribute(1022022, GameCanvas.toFixed(10));
        // Setting the range places the owner at once, before any update.
        assertEquals("cos 0 puts the owner at center + range", 110, a.position[0]);
        m.setAttribute(3, 90);
        // 90 fixed-point degrees per update: cos 0, 90, 180, 270, 360, 450
        assertArrayEquals(v(110, 100, 90, 100, 110, 100), run(m, a, 0, 6));
        assertEquals("center crossing, lower turn, upper turn", "15:703031 15:1 15:0", rec.toString());
        // 6 updates of 90 give 540, so the angle is not wrapped back into one turn.
        assertEquals("angle is kept in degrees", 540, m.getAttribute(1022021));
    }

    // ---- Actor ----

    @Test
    public void actorRegionModes() {
        Rec rec = new Rec();
        Actor a = actor(5, 0, rec);
        a.setRegion(10, 20, 110, 70);
        a.setMode((byte) 7);
        assertTrue(a.update((byte) 1));
        // The region spans x 10..110, a span of 100, so 5 wraps to 105.
        assertEquals("wrapped by the span", 105, a.position[0]);
        // lastPosition is shifted by the same amount, which keeps the per-update movement
        // unchanged across the wrap.
        assertEquals("last position shifted with the wrap", 105, a.lastPosition[0]);
        // {mode, subMode, x, y} in, {x, y} out
        int[][] in = {{7, 0, 115, 0}, {9, 0, 5, 0}, {9, 0, 120, 0}, {0, 7, 50, 19}, {0, 7, 50, 71}, {0, 9, 50, 80}};
        // Mode 7 wraps x (115 to 15) and mode 9 clamps it (5 to 10, 120 to 110). The sub-mode does
        // the same on y over 20..70, span 50 (19 to 69, 71 to 21, 80 to 70).
        int[][] out = {{15, 0}, {10, 0}, {110, 0}, {50, 69}, {50, 21}, {50, 70}};
        for (int i = 0; i < in.length; i++) {
            a.setMode((byte) in[i][0]);
            a.setSubMode((byte) in[i][1]);
            a.position[0] = in[i][2];
            a.position[1] = in[i][3];
            assertTrue(a.update((byte) (i + 2)));
            assertArrayEquals("case " + i, out[i], a.position);
        }
        a.setMode((byte) 19);
        a.setSubMode((byte) 0);
        a.position[1] = 999;
        assertTrue("mode 19 only watches x", a.update((byte) 9));
        a.position[0] = 111;
        // 111 is past the right edge at 110, so the update returns false, clears flag 64 and drops
        // the listener.
        assertFalse(a.update((byte) 10));
        assertEquals("killed outside the region", 0, a.flags & 64);
        assertNull(a.listener);

        a = actor(50, 71, rec);
        a.setRegion(10, 20, 110, 70);
        a.setSubMode((byte) 19);
        assertFalse(a.update((byte) 1));
        assertEquals(0, a.flags & 64);
        // Each kill calls isReady, then reset.
        assertTrue(rec.toString().endsWith("ready reset ready reset"));
    }

    @Test
    public void actorDelayTimerAndBlink() {
        Rec rec = new Rec();
        Actor a = actor(0, 0, rec);
        a.setDelay((short) 3);
        assertTrue(a.update((byte) 1));
        assertTrue(a.update((byte) 2));
        assertFalse("dies on the third update", a.update((byte) 3));
        assertEquals(0, a.flags & 64);
        // On the third update, reset is called in place of isReady.
        assertEquals("ready ready reset", rec.toString());
        assertFalse("a dead actor stays dead", a.update((byte) 4));
        a = actor(0, 0, null);
        a.setDelay((short) 0);
        assertFalse("delay 0 dies on the next update", a.update((byte) 1));

        rec = new Rec();
        a = actor(0, 0, rec);
        a.setTimer((short) 2, (byte) 42);
        for (int i = 1; i <= 5; i++) a.update((byte) i);
        // select(42) arrives once, within the first update, and never again.
        assertEquals("fires once", "ready select42 ready ready ready ready", rec.toString());

        a = actor(0, 0, null);
        a.startBlink((byte) 2);
        Rg g = new Rg();
        int[] visible = new int[4];
        for (int i = 0; i < 4; i++) {
            assertTrue(a.drawFrame(0, 0, g));
            visible[i] = a.flags & 1;
        }
        // Flag 1 is toggled by the blink. drawFrame returns true while flag 64 is set and fills
        // only while flag 1 is set.
        assertArrayEquals("toggles every second draw", v(1, 0, 0, 1), visible);
        assertEquals("drawn only while visible", Arrays.asList("color 0,0,0", "fill -5,-5,10,10",
                "color 0,0,0", "fill -5,-5,10,10"), g.ops);
        a.flags &= ~64;
        assertFalse(a.drawFrame(0, 0, g));
    }

    // ---- Blocker ----

    static int[] hit(Blocker b, int type, int lastX, int lastY, int x, int y) {
        // frame -5..5 on both axes, collision box x -3..3, y -4..4
        Animation an = new Animation(box(10, null));
        an.copyBounds(v(-3, -4, 6, 8));
        Actor a = new Actor(x, y, an);
        a.setType((byte) type);
        a.lastPosition[0] = lastX;
        a.lastPosition[1] = lastY;
        int r = b.collide(a);
        return v(r, a.position[0], a.position[1], a.getType());
    }

    @Test
    public void blockerSides() {
        // 3 x 1 tiles centred on (100, 50): box x 76..124, y 42..58
        Blocker b = new Blocker(100, 50, null, (short) 3, (short) 1);
        // Three 16 px tiles make 48 x 16, centred on 100, 50.
        assertArrayEquals(v(76, 42, 48, 16), b.getBounds());
        // {result, x, y, type}: the collision box is pushed onto the edge it crossed
        assertArrayEquals("top", v(4, 100, 38, 16), hit(b, 0, 100, 35, 100, 40));
        assertArrayEquals("bottom", v(5, 100, 62, 16), hit(b, 0, 100, 65, 100, 60));
        // The box right edge 77 passes the left edge 76, so x becomes 76 - 3 = 73.
        assertArrayEquals("left", v(6, 73, 50, 15), hit(b, 0, 68, 50, 74, 50));
        assertArrayEquals("right", v(7, 127, 50, 15), hit(b, 0, 132, 50, 126, 50));
        assertArrayEquals("corner, type 16 tests top first", v(4, 74, 38, 16), hit(b, 16, 68, 35, 74, 40));
        assertArrayEquals("corner, other types test left first", v(6, 73, 40, 15), hit(b, 0, 68, 35, 74, 40));
        assertArrayEquals("apart", v(0, 100, 25, 0), hit(b, 0, 100, 20, 100, 25));
        // A box bottom of 42 only equals the top edge; touching is no hit, and the type stays 0.
        assertArrayEquals("only touching", v(0, 100, 38, 0), hit(b, 0, 100, 30, 100, 38));
    }

    // ---- ChildContainer ----

    @Test
    public void childContainerOrderAndBounds() {
        ChildContainer c = new ChildContainer();
        c.insertChild(new Actor(10, 10, new Animation(box(10, GameCanvas.colorRed))), 5);
        c.insertChild(new Actor(40, 0, new Animation(box(10, GameCanvas.colorGreen))), 1);
        c.insertChild(new Actor(0, 30, new Animation(box(10, GameCanvas.colorBlue))), 5);
        c.insertChild(new Actor(20, 20, new Animation(box(10, GameCanvas.colorWhite))), 3);
        Rg g = new Rg();
        c.drawFrame(0, 0, g);
        List<String> colors = new ArrayList<String>();
        for (String s : g.ops) if (s.startsWith("color")) colors.add(s);
        assertEquals("ascending priority, equal ones in insertion order",
                Arrays.asList("color 0,255,0", "color 255,255,255", "color 255,0,0", "color 0,0,255"), colors);
        // Boxes of ±5 around x 0..40 and y 0..30 give x -5..45 and y -5..35.
        assertArrayEquals("union of the children", v(-5, -5, 50, 40), c.getBounds());
        c.position[0] = 100;
        c.position[1] = 7;
        // The bounds move with the container's own position.
        assertArrayEquals(v(95, 2, 50, 40), c.getBounds());

        ChildContainer p = new ChildContainer();
        Rec on = new Rec(), off = new Rec();
        Actor skipped = actor(0, 0, off);
        // Actors start with 1024 set; clearing it takes this child out of tick and update.
        skipped.setFlag(1024, false);
        p.addChild(actor(0, 0, on));
        p.addChild(skipped);
        p.tick((byte) 1);
        p.update((byte) 1);
        // tick led to keepTicking and update to isReady, in that order.
        assertEquals("done ready", on.toString());
        assertEquals("children without 1024 are skipped", "", off.toString());
    }

    // ---- SpatialWorld, QuadNode, Viewport ----

    static List<Actor> chain(Actor head, int link) {
        List<Actor> l = new ArrayList<Actor>();
        // A link below 0 follows next; otherwise the walk follows links[link].
        for (Actor it = head; it != null; it = link < 0 ? it.next : it.links[link]) l.add(it);
        return l;
    }

    @Test
    public void spatialWorldInsertQueryDispose() {
        // 200 x 200 split once into four 100 x 100 leaves
        SpatialWorld w = new SpatialWorld(200, 200, 60, 2);
        Actor big = actor(100, 100, null), small = actor(20, 20, null), far = actor(180, 20, null),
                listed = actor(60, 60, null);
        big.priority = 3;
        small.priority = 1;
        far.priority = 2;
        listed.priority = 4;
        int inserts = QuadNode.insertCount;
        // big spans 95..105 on both axes and straddles the split at 100, so it goes into all four
        // leaves.
        w.addItemToWorld(big);
        assertEquals("stored in all four leaves", 4, QuadNode.insertCount - inserts);
        assertEquals(4, big.nodeCount);
        w.addItemToWorld(small);
        w.addItemToWorld(far);
        assertEquals(6, QuadNode.insertCount - inserts);
        w.insertItem(listed);
        // A second insertItem must not list the item twice; getAllChildren below still counts it
        // once.
        w.insertItem(listed);
        assertTrue((listed.flags & 0x2000) != 0);

        Viewport view = new Viewport(w, v(50, 50, 100, 100));
        view.updateVisibleChildren();
        List<Actor> all = chain(view.getAllChildren(), 1);
        assertEquals("each item once", 4, all.size());
        assertEquals(new HashSet<Actor>(Arrays.asList(big, small, far, listed)), new HashSet<Actor>(all));
        // The view covers 50..150, so small (15..25) and far (175..185) lie outside it. big has
        // priority 3 and listed has 4.
        assertEquals("visible ones, lowest priority first", Arrays.asList(big, listed),
                chain(view.getVisibleChildren(), -1));

        SpatialWorld.dispose(big);
        SpatialWorld.dispose(listed);
        assertEquals(0, big.nodeCount);
        // dispose clears every node slot, not just the count.
        assertEquals(Arrays.asList(new Object[big.nodes.length]), Arrays.asList(big.nodes));
        assertEquals(0, listed.flags & 0x2000);
        List<Actor> found = new ArrayList<Actor>();
        for (Actor it = w.queryItems(v(0, 0, 200, 200)); it != null; it = Actor.nextInList(it)) found.add(it);
        assertTrue(found.contains(small) && found.contains(far));
        assertFalse("gone from every node", found.contains(big));
        assertFalse("gone from the world list", found.contains(listed));
        // An item stored in several leaves still appears once in a query.
        assertEquals(new HashSet<Actor>(found).size(), found.size());
    }

    @Test
    public void spatialWorldUpdatesOnlyItemsFlagged0x400() {
        SpatialWorld w = new SpatialWorld(200, 200, 60, 2);
        Actor running = actor(20, 20, null), frozen = actor(40, 20, null);
        frozen.setFlag(0x400, false);
        w.insertItem(running);
        w.insertItem(frozen);
        Viewport view = new Viewport(w, v(0, 0, 100, 100));
        view.updateVisibleChildren();
        w.update((byte) 1);
        assertTrue("a full update sets 2048", (running.flags & 2048) != 0);
        assertEquals("the frozen item is passed over", 0, frozen.flags & 2048);
        frozen.deactivate();
        w.update((byte) 2);
        // The item has 0x400 clear, but the update still reaches it to dispose it.
        assertEquals("a deactivated item gets the update that disposes it", 0, frozen.flags & 0x2000);
        assertTrue((running.flags & 0x2000) != 0);
    }

    @Test
    public void viewportFollowAndClamp() {
        int[] view = {0, 0, 100, 80};
        // The viewport writes into the view array passed in, and the checks read that array back.
        Viewport vp = new Viewport(new SpatialWorld(400, 300, 1000, 2), view);
        Actor t = actor(150, 40, null);
        vp.setFollowTarget(t, v(10, 20, 15, 25), 0);
        assertTrue("the followed actor joins the world list", (t.flags & 0x2000) != 0);
        int[][] targets = {{150, 40}, {75, 5}, {100, 40}, {100, 63}};
        // 150 is past 100 - 25 = 75, so x moves to 150 - 75 = 75. At 75, 5, x becomes 75 - 20 = 55
        // and y becomes 5 - 10 = -5. 100, 40 stays inside. 63 is past -5 + 80 - 15 = 60, so y
        // becomes 63 - 65 = -2.
        int[][] views = {{75, 0}, {55, -5}, {55, -5}, {55, -2}};
        for (int i = 0; i < 4; i++) {
            t.position[0] = targets[i][0];
            t.position[1] = targets[i][1];
            vp.followTargetPosition();
            assertArrayEquals("margins top 10, left 20, bottom 15, right 25",
                    v(views[i][0], views[i][1], 100, 80), view);
        }
        view[0] = -30;
        view[1] = -5;
        vp.clampToScene();
        // Clamping is off until horizontalClamp and verticalClamp are set to 0.
        assertArrayEquals("clamp is off by default", v(-30, -5, 100, 80), view);
        vp.horizontalClamp = 0;
        vp.verticalClamp = 0;
        vp.clampToScene();
        assertArrayEquals(v(0, 0, 100, 80), view);
        view[0] = 350;
        view[1] = 260;
        vp.clampToScene();
        // The world is 400 x 300, so x stops at 400 - 100 and y at 300 - 80.
        assertArrayEquals(v(300, 220, 100, 80), view);
    }

    // ---- NumberDisplay, TextBlock ----

    static int[] show(NumberDisplay n, int... values) {
        int[] shown = new int[values.length];
        for (int i = 0; i < values.length; i++) { n.setValue(values[i]); shown[i] = n.value; }
        return shown;
    }

    @Test
    public void croppedSpriteAndTiledBackgroundDrawWhereTheyStand() {
        // These statics are normally set by a running canvas, and they stay set for the tests that
        // follow.
        GameCanvas.clipBounds = v(0, 0, 132, 176);
        GameCanvas.canvasWidth = 132;
        GameCanvas.canvasHeight = 176;
        // a crop of the right (blue) half of an 8x8 image, centred at 10,10
        Image src = Image.createImage(8, 8);
        Graphics sg = src.getGraphics();
        sg.setColor(0xff0000);
        sg.fillRect(0, 0, 4, 8);
        sg.setColor(0x0000ff);
        sg.fillRect(4, 0, 4, 8);
        Image dst = Image.createImage(32, 32);
        new ImageSprite(10, 10, src, v(4, 0, 4, 8), null).draw(dst.getGraphics(), 0, 0);
        // The 4 x 8 crop centred on 10, 10 spans x 8..11 and y 6..13.
        assertEquals("the crop shows in its clip", 0x0000ff, rgb(dst, 9, 8));

        // 3 x 2 tiles of 4x4, centred at 20,20: x 14..25, y 16..23
        TiledBackground.cellWidth = 3;
        TiledBackground.cellHeight = 2;
        TiledBackground t = new TiledBackground();
        t.setAnimation(new Animation(box(4, v(255, 0, 0))));
        dst = Image.createImage(40, 40);
        t.drawSelf(20, 20, dst.getGraphics());
        assertEquals(0xff0000, rgb(dst, 14, 16));
        assertEquals(0xff0000, rgb(dst, 25, 23));
        // Mutable images start white, so 0xffffff means the pixel was left untouched. Each of
        // these pixels lies one pixel outside an edge of the tiled area.
        assertEquals(0xffffff, rgb(dst, 13, 16));
        assertEquals(0xffffff, rgb(dst, 26, 20));
        assertEquals(0xffffff, rgb(dst, 20, 24));
    }

    static int rgb(Image image, int x, int y) {
        int[] px = new int[1];
        image.getRGB(px, 0, 1, x, y, 1, 1);
        // getRGB returns ARGB, so the alpha byte is masked off.
        return px[0] & 0xffffff;
    }

    @Test
    public void numberDisplayFitAndClamp() throws Exception {
        Drawable[] digits = new Drawable[10];
        for (int i = 0; i < 10; i++) digits[i] = new RectSprite(0, 0, 6, 8);
        NumberDisplay n = new NumberDisplay(0, 0, 3, anim(digits));
        // Three digits give maxValue 1000, one past the largest value that can be shown.
        assertEquals(1000, n.maxValue);
        // MODE_FIT keeps the value modulo 1000: 1234 shows 234, and 1000 shows 0.
        assertArrayEquals("MODE_FIT wraps, negatives show 0", v(234, 999, 0, 0), show(n, 1234, 999, 1000, -5));
        Field mode = NumberDisplay.class.getDeclaredField("displayMode");
        mode.setAccessible(true);
        mode.setInt(n, NumberDisplay.MODE_SHOWN);
        assertArrayEquals("other modes clamp", v(999, 999, 42, 0), show(n, 1234, 1000, 42, -7));
    }

    @Test
    public void textBlockWrap() throws Exception {
        String text = "alpha beta gamma delta epsilon zeta eta theta";
        Font f = TextBlock.defaultFont;
        int width = f.stringWidth(" alpha beta gamma");
        TextBlock t = new TextBlock(text);
        t.wrap(width);
        Vector<?> lines = (Vector<?>) field(t, TextBlock.class, "children");
        assertTrue(lines.size() > 2);
        List<String> texts = new ArrayList<String>();
        for (Object o : lines) texts.add((String) field(o, TextBlock.class, "text"));
        assertEquals(" alpha beta", texts.get(0));
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < texts.size(); i++) {
            String line = texts.get(i);
            // A line exactly as wide as the wrap width is not allowed; each line must be strictly
            // narrower.
            assertTrue(line + " fits", f.stringWidth(line) < width);
            if (i + 1 < texts.size()) {
                String next = texts.get(i + 1).trim().split(" ")[0];
                // Greedy wrapping: adding the next word must reach the width, so no line could
                // have taken one more word.
                assertTrue("greedy: " + line, f.stringWidth(line + " " + next) >= width);
            }
            joined.append(line);
        }
        assertEquals("words kept in order", text, joined.toString().trim());
        // The block is as wide as the wrap width, and each line adds one font height.
        assertEquals(width, t.getBounds()[2]);
        assertEquals(lines.size() * f.getHeight(), t.getBounds()[3]);
    }
}
