/*
 * Runs a MIDP game: a game thread repeatedly drains queued key events, ticks and updates the scene
 * and the subclass, and every ticksPerFrame passes repaints the canvas and waits for the next
 * frame, either until notified or by sleeping. Key callbacks from the platform only append to a
 * small queue under the canvas lock, which the game thread swaps out at the start of each pass, so
 * held-key state changes only on the game thread. The canvas places its drawing area on the screen
 * and publishes the clip in static clipBounds, which viewports narrow and restore while drawing.
 * Static helpers give 12-bit fixed-point arithmetic, a table-driven cosine, rectangle and colour
 * operations, random numbers and image loading.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameCanvas extends FullCanvas implements Runnable {
    private long lastFrameTime;
    private int frameInterval;
    /**
     * Selects how run waits between frames: 0 blocks on this canvas's monitor until notified, any
     * other value sleeps out the rest of frameInterval measured from lastFrameTime.
     */
    private int waitMode;
    public static boolean soundEnabled = false;
    private int[] pressedPos = {Integer.MIN_VALUE, Integer.MIN_VALUE};
    private int[] releasedPos = {Integer.MIN_VALUE, Integer.MIN_VALUE};
    private int[] draggedPos = {Integer.MIN_VALUE, Integer.MIN_VALUE};
    public static boolean enabled = true;
    public boolean clipSet;
    /**
     * Current clip as {x, y, width, height} in screen coordinates; the constructor sets it to the
     * canvas area, and Viewport.drawFrame narrows it while drawing children and then restores it.
     */
    public static int[] clipBounds;
    public static int screenWidth = -1;
    public static int screenHeight = -1;
    public static int[] backColor;
    private Image placeholderImage;
    /**
     * While it keeps this initial value, getGameAction maps the soft keys before asking the
     * platform; any other value lets the platform mapping win.
     */
    public static int keyGuard = 612022;
    public static int softKeyLeft;
    public static int softKeyRight;
    public static int menuKey;
    /**
     * Number of game-loop passes per painted frame; run reloads framesUntilTick from it after each
     * paint.
     */
    public int ticksPerFrame;
    /**
     * Counts passes down to the next paint; it is static, and the constructor resets it to 1 so
     * the first pass paints.
     */
    public static int framesUntilTick = 1;
    private MIDlet midlet;
    public static boolean debugMode;
    private boolean offscreenMode;
    public static final int[] colorBlack = {0, 0, 0};
    public static final int[] colorWhite = {255, 255, 255};
    public static final int[] colorRed = {255, 0, 0};
    public static final int[] colorGreen = {0, 255, 0};
    public static final int[] colorBlue = {0, 0, 255};
    public static final int[] colorCyan = {0, 255, 255};
    public static final int[] colorMagenta = {255, 0, 255};
    public static final int[] colorWhiteAlt = {255, 255, 255};
    private Thread gameThread;
    private int[] clearColor;
    public int frameCount;
    private int fps;
    /**
     * Set to the most recently constructed canvas.
     */
    public static GameCanvas instance;
    private boolean running;
    public boolean paused;
    public static String imagePath = "/images/";
    public ChildContainer scene;
    /**
     * Screen position of the canvas area's top-left corner, used for clipping, repainting and
     * drawing the scene.
     */
    private int offsetX;
    private int offsetY;
    public static int canvasWidth = 0;
    public static int canvasHeight = 0;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private Graphics currentGraphics;
    private static Random random = null;
    private Object timerTask;
    private Timer frameTimer;
    private boolean needsClear;
    /**
     * Passed to the scene's tick and update and incremented once per pass; as a byte it wraps from
     * 127 to -128.
     */
    public byte tickCount;
    /**
     * Held state indexed by key code or game action; codes of 60 or more are never tracked.
     */
    private boolean[] keyHeld;
    private int eventCount;
    /**
     * Pending events written by the key callbacks: a negated code for a press, the code itself for
     * a release, and 0 ending the list.
     */
    private int[] keyEvents;
    /**
     * Stays all zeros and is copied over keyEvents to empty the queue.
     */
    private int[] clearedKeyEvents;
    private int[] lastKeyEvents;
    public static final int FIXED_ONE;
    public static final int FIXED_ROUND;
    public static final int FIXED_UNIT;
    public static final int FIXED_HALF;
    public static final int FIXED_MAX;
    public static final int FIXED_MIN;
    public static int TWO_PI;
    public static int HALF_PI;
    public static int THREE_HALVES_PI;
    public static int[] cosineTable;
    private Sound[] sounds;

    public MIDlet getMidlet() {
        return this.midlet;
    }

    /**
     * Sizes the canvas area: width and height of -1 take the whole screen, other values give a
     * fixed area centred horizontally and placed a third of the spare height from the top.
     */
    public GameCanvas(MIDlet midlet, int width, int height) {
        this.clipSet = false;
        this.placeholderImage = null;
        this.ticksPerFrame = 1;
        this.offscreenMode = false;
        this.frameCount = 0;
        this.fps = 0;
        this.paused = false;
        this.tickCount = 1;
        this.keyHeld = new boolean[60];
        this.eventCount = 0;
        this.keyEvents = new int[10];
        this.clearedKeyEvents = new int[10];
        this.lastKeyEvents = new int[10];
        this.sounds = new Sound[0];
        instance = this;
        this.needsClear = false;
        // The screen size is static and read only while still -1, so later canvases reuse the
        // first canvas's measurement.
        if (screenWidth == -1) {
            screenWidth = this.getWidth();
        }

        if (screenHeight == -1) {
            screenHeight = this.getHeight();
        }

        System.out.println("Display is " + screenWidth + ", " + screenHeight);
        if (width != -1 && height != -1) {
            canvasWidth = width;
            canvasHeight = height;
        } else {
            canvasWidth = screenWidth;
            canvasHeight = screenHeight;
        }

        this.midlet = midlet;
        // Example: a 176x208 screen with a 128x128 area gives offsetX 24 and offsetY 26.
        this.offsetX = (screenWidth - canvasWidth) / 2;
        this.offsetY = (screenHeight - canvasHeight) / 3;
        clipBounds = new int[]{this.offsetX, this.offsetY, canvasWidth, canvasHeight};
        // The scene is built only when neither argument is 0; it takes the static backColor, so
        // that must be set before construction for the scene to get a background colour.
        if (width != 0 && height != 0) {
            this.scene = new ChildContainer(0, 0, canvasWidth, canvasHeight);
            this.scene.setBackColor(backColor);
            this.scene.fullClip = true;
            framesUntilTick = 1;
        }

    }

    public final void setBackgroundColor(int[] color) {
        this.scene.setBackColor(color);
    }

    /**
     * initialize runs on the calling thread and finishes before the game thread starts, so the
     * subclass is set up before the first update.
     */
    public final void start() {
        this.running = true;
        this.initialize();
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    public ChildContainer getScene() {
        return this.scene;
    }

    public void addSprite(Actor actor) {
        this.scene.addChild(actor);
    }

    public void removeSprite(Actor actor) {
        this.scene.removeChild(actor);
    }

    public final void run() {
        while(this.running) {
            this.processKeys();
            // Counted down on every pass, paused or not, so repainting and frame pacing go on
            // while game logic is paused or the canvas is hidden.
            --framesUntilTick;
            if (!this.paused && this.isShown()) {
                ++this.frameCount;
                // scene.tick runs before update and scene.update after it. The viewport depends on
                // this order to tick its world, and then to recompute visible children from the
                // final positions.
                this.scene.tick(this.tickCount);
                this.update();
                this.scene.update(this.tickCount);
            }

            // Only every ticksPerFrame-th pass paints and waits; example: with ticksPerFrame 2,
            // the scene and update run twice for each painted frame.
            if (framesUntilTick == 0) {
                if (this.isShown()) {
                    this.flushCanvas();
                    Thread.yield();
                }

                // With a frame rate of 0 the loop does not wait at all and runs as fast as the
                // thread is scheduled.
                if (this.fps != 0) {
                    if (this.waitMode == 0) {
                        // woken by the frame timer task
                        synchronized(this) {
                            try {
                                this.wait();
                            } catch (InterruptedException e) {
                            }
                        }
                    } else {
                        // Sleeps only the part of frameInterval not already spent since the last
                        // frame; a negative remainder means the pass ran long, and no sleep
                        // happens.
                        try {
                            long remaining = (long) this.frameInterval - (System.currentTimeMillis() - this.lastFrameTime);
                            if (remaining > 0L) {
                                Thread.sleep(remaining);
                            }
                        } catch (InterruptedException e) {
                        }

                        this.lastFrameTime = System.currentTimeMillis();
                    }
                }

                framesUntilTick = this.ticksPerFrame;
            }

            // tickCount advances on every pass, including paused ones.
            ++this.tickCount;
        }

        // cleanup runs on the game thread once stop has cleared running and the pass in progress
        // has finished.
        this.cleanup();
    }

    /**
     * Only clears the flag; run checks it at the top of each pass, so the thread ends after
     * finishing the current pass, including any frame wait.
     */
    public final boolean stop() {
        this.running = false;
        return true;
    }

    public abstract void initialize();

    public abstract void update();

    public abstract void cleanup();

    /**
     * Does nothing until start has set running. Draws the scene either straight to the screen at
     * the canvas offset or, in offscreen mode, into the shared buffer image, which is then copied
     * to the offset.
     */
    public void paint(Graphics graphics) {
        if (this.running) {
            this.currentGraphics = graphics;
            // The clip is applied only on the first paint; later paints leave the clip as the
            // graphics object has it.
            if (!this.clipSet) {
                graphics.setClip(clipBounds[0], clipBounds[1], clipBounds[2], clipBounds[3]);
                this.clipSet = true;
            }

            if (this.offscreenMode) {
                this.scene.drawFrame(0, 0, bufferGraphics);
                // The screen outside the canvas area is filled with clearColor once per needsClear
                // request, and only when there is an offset, that is, screen space outside the
                // area.
                if (this.needsClear && (this.offsetX != 0 || this.offsetY != 0)) {
                    this.needsClear = false;
                    this.currentGraphics.setColor(this.clearColor[0], this.clearColor[1], this.clearColor[2]);
                    this.currentGraphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                }

                this.currentGraphics.drawImage(bufferImage, this.offsetX, this.offsetY, Graphics.TOP | Graphics.LEFT);
            } else {
                this.scene.drawFrame(this.offsetX, this.offsetY, this.currentGraphics);
            }

        }
    }

    /**
     * Replaces any running frame timer. A rate of 0 stops timed pacing and wakes a game thread
     * blocked in wait, which then continues without waiting because fps is 0.
     */
    public final void setFrameRate(int rate) {
        this.fps = rate;
        if (this.frameTimer != null) {
            this.frameTimer.cancel();
        }

        if (rate == 0) {
            this.frameTimer = null;
            this.timerTask = null;
            synchronized(this) {
                this.notifyAll();
            }
        } else {
            FrameTask task = new FrameTask(this);
            this.frameTimer = new Timer();
            // The period is 1000/rate milliseconds, e.g. 40 ms at 25 fps; rate must be 1 to 1000,
            // because java.util.Timer rejects a period of zero or less.
            this.frameTimer.scheduleAtFixedRate(task, (long)(1000 / rate), (long)(1000 / rate));
            this.timerTask = task;
            this.waitMode = 0;
        }

    }

    /**
     * Returns a value from 0 to |bound| - 1 by taking nextInt modulo bound and flipping a negative
     * remainder; a bound of 0 returns 0. Example: nextInt -17 with bound 5 gives -2, returned as
     * 2. The generator is created from the clock on first use.
     */
    public static int randomInt(int bound) {
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }

        if (bound == 0) {
            return 0;
        } else {
            int value = random.nextInt() % bound;
            if (value < 0) {
                value *= -1;
            }

            return value;
        }
    }

    /**
     * Creates the generator if needed and reseeds it, so later randomInt results repeat for the
     * same seed.
     */
    public static void seedRandom(int seed) {
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }

        random.setSeed(seed);
    }

    public int getCanvasWidth() {
        return canvasWidth;
    }

    public int getCanvasHeight() {
        return canvasHeight;
    }

    /**
     * Requests a repaint of just the canvas area and blocks in serviceRepaints until paint has
     * run, so the frame is drawn before run starts waiting.
     */
    public final void flushCanvas() {
        this.repaint(this.offsetX, this.offsetY, canvasWidth, canvasHeight);
        this.serviceRepaints();
    }

    /**
     * Loads a resource below imagePath, e.g. name ship.png reads /images/ship.png; failures
     * propagate to the caller.
     */
    public static Image loadImage(String name) throws Exception {
        try {
            return Image.createImage(imagePath + name);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Rounds each dimension up to a multiple of step; example: 37x20 with step 8 becomes 40x24,
     * and step 0 keeps the size.
     */
    public static Image createImageAligned(int width, int height, int step) {
        if (step == 0) {
            return Image.createImage(width, height);
        } else {
            int alignedWidth = width / step * step;
            if (alignedWidth < width) {
                alignedWidth += step;
            }

            int alignedHeight = height / step * step;
            if (alignedHeight < height) {
                alignedHeight += step;
            }

            return Image.createImage(alignedWidth, alignedHeight);
        }
    }

    /**
     * Marks every key released without calling onKeyUp.
     */
    public void clearKeys() {
        for(int i = this.keyHeld.length - 1; i >= 0; --i) {
            this.keyHeld[i] = false;
        }

    }

    /**
     * Clears one key without calling onKeyUp; key must be 0 to 59.
     */
    public void releaseKey(int key) {
        this.keyHeld[key] = false;
    }

    /**
     * Swaps the queue out before dispatching, so keys pressed during the dispatch land in the
     * fresh queue for the next frame. The swap holds the canvas lock that keyPressed and
     * keyReleased take, so no key lands in the queue while it is swapped.
     */
    public void processKeys() {
        synchronized(this) {
            System.arraycopy(this.keyEvents, 0, this.lastKeyEvents, 0, 10);
            System.arraycopy(this.clearedKeyEvents, 0, this.keyEvents, 0, 10);
            this.eventCount = 0;
        }

        // negative entries are key presses, positive ones releases
        for(int i = 0; i < 10; ++i) {
            // The queue ends at the first 0 entry, so handling stops there.
            if (this.lastKeyEvents[i] == 0) {
                return;
            }

            if (this.lastKeyEvents[i] < 0) {
                this.handleKeyDown(0 - this.lastKeyEvents[i]);
            } else {
                this.handleKeyUp(this.lastKeyEvents[i]);
            }
        }

    }

    /**
     * Codes of 60 or more are dropped before onKeyDown is called.
     */
    private final void handleKeyDown(int key) {
        if (key >= this.keyHeld.length) {
            return;
        }

        // onKeyDown runs before the key is marked, so inside it isKeyHeld still reports the state
        // before this press.
        this.onKeyDown(key);
        this.keyHeld[key] = true;
    }

    private final void handleKeyUp(int key) {
        if (key >= this.keyHeld.length) {
            return;
        }

        // The key is cleared before onKeyUp, so onKeyUp already sees it released.
        this.keyHeld[key] = false;
        this.onKeyUp(key);
    }

    /**
     * Extends the platform mapping with 15 for menuKey and 13 and 14 for the left and right soft
     * keys. While keyGuard holds its initial value the soft keys are matched before the platform
     * is asked; otherwise they are a fallback when the platform returns 0.
     */
    public int getGameAction(int keyCode) {
        if (keyCode == menuKey) {
            return 15;
        } else {
            if (keyGuard == 612022) {
                if (keyCode == softKeyLeft) {
                    return 13;
                }

                if (keyCode == softKeyRight) {
                    return 14;
                }
            }

            int action;
            if ((action = super.getGameAction(keyCode)) != 0) {
                return action;
            } else if (keyCode == softKeyLeft) {
                return 13;
            } else {
                return keyCode == softKeyRight ? 14 : action;
            }
        }
    }

    /**
     * Runs on the platform's event thread and only queues; keyHeld changes later in processKeys on
     * the game thread.
     */
    public final synchronized void keyPressed(int keyCode) {
        if (debugMode) {
        }

        // Staying below 9 events leaves room for the two entries a press can add, so the ten-slot
        // queue is not overrun. A press of a code already held is ignored, which drops repeats
        // until the release has been processed.
        if (this.eventCount < 9 && !this.isKeyHeld(keyCode)) {
            // The MIDP getGameAction throws IllegalArgumentException for an invalid key code; the
            // raw code below is still queued.
            try {
                int action;
                // A key with a game action queues the negated action first, then the negated key
                // code, so both the action and the code become held.
                if ((action = this.getGameAction(keyCode)) != 0) {
                    this.keyEvents[this.eventCount] = 0 - action;
                    ++this.eventCount;
                }
            } catch (IllegalArgumentException e) {
            }

            // Negative key codes are queued only through their game action.
            if (keyCode >= 0) {
                this.keyEvents[this.eventCount] = 0 - keyCode;
                ++this.eventCount;
            }

        }
    }

    /**
     * Mirrors keyPressed with positive entries but without the held check, so a release is queued
     * whenever there is room.
     */
    public final synchronized void keyReleased(int keyCode) {
        if (this.eventCount < 9) {
            try {
                int action;
                if ((action = this.getGameAction(keyCode)) != 0) {
                    this.keyEvents[this.eventCount] = action;
                    ++this.eventCount;
                }
            } catch (IllegalArgumentException e) {
            }

            if (keyCode >= 0) {
                this.keyEvents[this.eventCount] = keyCode;
                ++this.eventCount;
            }

        }
    }

    public void onKeyDown(int key) {
    }

    public void onKeyUp(int key) {
    }

    /**
     * Out-of-range codes, negative or 60 and above, report not held rather than failing.
     */
    public boolean isKeyHeld(int key) {
        return key >= this.keyHeld.length || key < 0 ? false : this.keyHeld[key];
    }

    /**
     * Subtracts per channel into a new array, stopping at 0; example: {200, 50, 10} minus {30, 60,
     * 10} gives {170, 0, 0}. No upper clamp is applied.
     */
    public static int[] subtractClamped(int[] color, int[] amount) {
        int[] result;
        System.arraycopy(color, 0, result = new int[3], 0, 3);
        result[0] = result[0] - amount[0] < 0 ? 0 : result[0] - amount[0];
        result[1] = result[1] - amount[1] < 0 ? 0 : result[1] - amount[1];
        result[2] = result[2] - amount[2] < 0 ? 0 : result[2] - amount[2];
        return result;
    }

    /**
     * Rectangles are {x, y, width, height}; returns the smallest rectangle holding both, e.g.
     * {0,0,10,10} and {5,5,10,10} give {0,0,15,15}.
     */
    public static final int[] unionRect(int[] first, int[] second) {
        int minX = Math.min(first[0], second[0]);
        int maxX = Math.max(first[0] + first[2], second[0] + second[2]);
        int minY = Math.min(first[1], second[1]);
        int maxY = Math.max(first[1] + first[3], second[1] + second[3]);
        return new int[]{minX, minY, maxX - minX, maxY - minY};
    }

    /**
     * Uses strict comparisons, so rectangles that only share an edge do not intersect: {0,0,10,10}
     * and {10,0,5,5} give false.
     */
    public static final boolean rectsIntersect(int[] first, int[] second) {
        return second[0] + second[2] > first[0] && second[1] + second[3] > first[1] && second[0] < first[0] + first[2] && second[1] < first[1] + first[3];
    }

    public static final int[] makeRect(int x, int y, int width, int height) {
        return new int[]{x, y, width, height};
    }

    /**
     * Returns the fixed-point unit vector pointing from from to to, or {0, 0} when the points
     * coincide. Example: from {0, 0} to {12288, 16384}, that is {3.0, 4.0}, has length 20480 and
     * gives {2458, 3277}, about {0.6, 0.8}.
     */
    public static final int[] normalizeVector(int[] from, int[] to) {
        int[] delta;
        int length = vectorLength(delta = subtractVectors(to, from));
        return length == 0 ? new int[2] : new int[]{fixedDiv(delta[0], length), fixedDiv(delta[1], length)};
    }

    /**
     * Length of a fixed-point vector as the root of its summed squares; components past the first
     * two are ignored.
     */
    public static final int vectorLength(int[] vector) {
        return fixedAbs(fixedSqrt(fixedMul(vector[0], vector[0]) + fixedMul(vector[1], vector[1])));
    }

    /**
     * Multiplies component by component in fixed point; the result has first's length, so second
     * must be at least as long.
     */
    public static final int[] multiplyVectors(int[] first, int[] second) {
        int[] result = new int[first.length];

        for(int i = 0; i < first.length; ++i) {
            result[i] = fixedMul(first[i], second[i]);
        }

        return result;
    }

    /**
     * The result has first's length, so second must be at least as long.
     */
    public static final int[] subtractVectors(int[] first, int[] second) {
        int[] result = new int[first.length];

        for(int i = 0; i < first.length; ++i) {
            result[i] = first[i] - second[i];
        }

        return result;
    }

    /**
     * Only records the latest coordinates; each of the three positions stays at Integer.MIN_VALUE
     * until its first event.
     */
    public void pointerPressed(int x, int y) {
        this.pressedPos[0] = x;
        this.pressedPos[1] = y;
    }

    public void pointerReleased(int x, int y) {
        this.releasedPos[0] = x;
        this.releasedPos[1] = y;
    }

    public void pointerDragged(int x, int y) {
        this.draggedPos[0] = x;
        this.draggedPos[1] = y;
    }

    /**
     * Shifts into the 12-bit fraction format, e.g. 3 becomes 12288; magnitudes above 524287
     * overflow.
     */
    public static final int toFixed(int value) {
        return value << 12;
    }

    /**
     * Truncates toward zero by shifting the magnitude: -5000 gives -1, where a plain -5000 >> 12
     * would give -2.
     */
    public static final int fromFixed(int value) {
        boolean negative = false;
        if (value < 0) {
            negative = true;
            value = -value;
        }

        value >>= 12;
        return negative ? -value : value;
    }

    /**
     * Rounds the magnitude, so both signs round alike, and a fraction must exceed exactly one half
     * to round up: 6144 (1.5) gives 1, 6145 gives 2 and -6145 gives -2.
     */
    public static final int fromFixedRounded(int value) {
        boolean negative = false;
        if (value < 0) {
            negative = true;
            value = -value;
        }

        int result;
        if ((value & (FIXED_ONE - 1)) > FIXED_HALF) {
            result = (value >> 12) + 1;
        } else {
            result = value >> 12;
        }

        return negative ? -result : result;
    }

    /**
     * Multiplies in long so the 24-bit-fraction product cannot overflow before shifting back;
     * adding FIXED_ROUND rounds to nearest with exact halves going down. Example: 8192 times 12288
     * (2.0 times 3.0) gives 24576, that is 6.0.
     */
    public static final int fixedMul(int first, int second) {
        return (int)((long)first * (long)second + FIXED_ROUND >> 12);
    }

    /**
     * Shifts the dividend by 24 rather than 12 to keep 12 extra bits of quotient, which the final
     * rounding shift removes. Example: (4096 << 24) / 8192 = 8388608, and (8388608 + 2047) >> 12 =
     * 2048, so 1.0 / 2.0 is 0.5. A divisor of 0 throws ArithmeticException.
     */
    public static final int fixedDiv(int dividend, int divisor) {
        return (int)(((long)dividend << 24) / (long)divisor + FIXED_ROUND >> 12);
    }

    /**
     * Takes a fixed-point value and returns its fixed-point square root, e.g. 16384 (4.0)
     * approaches 8192 (2.0).
     */
    public static final int fixedSqrt(int value) {
        if (value == 0) {
            return 0;
        } else {
            // Newton iteration
            int estimate = value + FIXED_ROUND >> 1;

            // Each step averages the estimate with value / estimate; the count is fixed at eight,
            // with no convergence test.
            for(int i = 0; i < 8; ++i) {
                estimate = estimate + fixedDiv(value, estimate) >> 1;
            }

            return estimate;
        }
    }

    // cosine of 0..90 degrees in fixed point
    public static void initCosineTable() {
        int[] table = new int[91];
        table[0] = 4096;
        table[1] = 4095;
        table[2] = 4093;
        table[3] = 4090;
        table[4] = 4086;
        table[5] = 4080;
        table[6] = 4073;
        table[7] = 4065;
        table[8] = 4056;
        table[9] = 4045;
        table[10] = 4034;
        table[11] = 4021;
        table[12] = 4006;
        table[13] = 3991;
        table[14] = 3974;
        table[15] = 3956;
        table[16] = 3937;
        table[17] = 3917;
        table[18] = 3895;
        table[19] = 3873;
        table[20] = 3849;
        table[21] = 3824;
        table[22] = 3797;
        table[23] = 3770;
        table[24] = 3742;
        table[25] = 3712;
        table[26] = 3681;
        table[27] = 3649;
        table[28] = 3616;
        table[29] = 3582;
        table[30] = 3547;
        table[31] = 3511;
        table[32] = 3473;
        table[33] = 3435;
        table[34] = 3395;
        table[35] = 3355;
        table[36] = 3314;
        table[37] = 3271;
        table[38] = 3228;
        table[39] = 3183;
        table[40] = 3137;
        table[41] = 3091;
        table[42] = 3044;
        table[43] = 2995;
        table[44] = 2946;
        table[45] = 2896;
        table[46] = 2845;
        table[47] = 2793;
        table[48] = 2741;
        table[49] = 2687;
        table[50] = 2632;
        table[51] = 2578;
        table[52] = 2521;
        table[53] = 2465;
        table[54] = 2407;
        table[55] = 2349;
        table[56] = 2290;
        table[57] = 2231;
        table[58] = 2170;
        table[59] = 2109;
        table[60] = 2048;
        table[61] = 1986;
        table[62] = 1923;
        table[63] = 1859;
        table[64] = 1795;
        table[65] = 1731;
        table[66] = 1666;
        table[67] = 1600;
        table[68] = 1534;
        table[69] = 1468;
        table[70] = 1401;
        table[71] = 1333;
        table[72] = 1266;
        table[73] = 1197;
        table[74] = 1129;
        table[75] = 1060;
        table[76] = 991;
        table[77] = 921;
        table[78] = 851;
        table[79] = 781;
        table[80] = 711;
        table[81] = 641;
        table[82] = 570;
        table[83] = 499;
        table[84] = 428;
        table[85] = 357;
        table[86] = 285;
        table[87] = 214;
        table[88] = 142;
        table[89] = 71;
        table[90] = 0;
        cosineTable = table;
    }

    /**
     * Takes an angle in fixed-point radians, reduces it with cosine symmetries to the table's
     * range and returns the entry for the nearest whole index. Example: 12867 (pi) becomes 0 with
     * negation set and returns -4096.
     */
    public static final int fixedCos(int angle) {
        // The two loops bring the angle between just above -HALF_PI and THREE_HALVES_PI; example:
        // 0 is first raised to 25734 and then lowered back to 0.
        for(; angle < HALF_PI; angle += TWO_PI) {
        }

        for(; angle > THREE_HALVES_PI; angle -= TWO_PI) {
        }

        boolean negate = false;
        // Above a quarter turn, cos(a) = -cos(a - pi) moves the angle into the half turn around
        // zero.
        if (angle > HALF_PI) {
            angle -= 12867;
            negate = true;
        }

        // Cosine is even, so a negative angle uses its magnitude.
        if (angle < 0) {
            angle = -angle;
        }

        // Scales angle / pi into a table index carrying a 12-bit fraction.
        int degrees = fixedMul(737280, fixedDiv(angle, 12867));
        int index = degrees >> 12;
        // Doubling the fraction and comparing it with 1.0 rounds the index to nearest, with halves
        // going up.
        if (fixedMul(degrees - (index << 12), 8192) >= FIXED_UNIT) {
            ++index;
        }

        // Keeps rounding at the end of the range inside the 91-entry table.
        if (index > 90) {
            index = 90;
        }

        return negate ? -cosLookup(index) : cosLookup(index);
    }

    /**
     * With shift at 0 the table entry is returned unscaled, in the same 12-bit format as the other
     * helpers.
     */
    private static int cosLookup(int index) {
        int shift = 0;
        if (shift < 0) {
            return cosineTable[index] << -shift;
        } else {
            return cosineTable[index] >> shift;
        }
    }

    /**
     * Uses sin(a) = cos(a - pi/2); with HALF_PI at 6433, fixedSin(HALF_PI) looks up the 0 entry,
     * 4096.
     */
    public static final int fixedSin(int angle) {
        return fixedCos(angle - HALF_PI);
    }

    public static final int fixedAbs(int value) {
        return value < 0 ? -value : value;
    }

    /**
     * Inverts the scaling fixedCos uses to turn an angle into a table index: multiplies by the pi
     * constant 12867 and divides by the same 737280.
     */
    public static final int toRadians(int degrees) {
        return fixedDiv(fixedMul(degrees, 12867), 737280);
    }

    /**
     * Multiplies base in a loop; exponent 0 returns 1 and a negative exponent returns base, e.g.
     * intPow(2, 12) = 4096 sets FIXED_ONE. Results wrap on int overflow.
     */
    public static final int intPow(int base, int exponent) {
        int result = base;
        if (exponent == 0) {
            return 1;
        } else {
            while(--exponent > 0) {
                result *= base;
            }

            return result;
        }
    }

    /**
     * Grows the array by one per call, copying the old entries, and returns the new sound's index
     * for playSound.
     */
    public int addSound(byte[] data, int type) {
        Sound sound = new Sound(data, 1);
        Sound[] grown;
        System.arraycopy(this.sounds, 0, grown = new Sound[this.sounds.length + 1], 0, this.sounds.length);
        grown[this.sounds.length] = sound;
        this.sounds = grown;
        return this.sounds.length - 1;
    }

    /**
     * Plays nothing unless the static soundEnabled flag is set, which starts false; a negative
     * index is ignored.
     */
    public void playSound(int index) {
        if (soundEnabled) {
            if (index >= 0) {
                // Stopping first makes a repeated call start the sound again from its beginning.
                this.sounds[index].stop();
                this.sounds[index].play(1);
            }

        }
    }

    public void stopAllSounds() {
        for(int i = this.sounds.length - 1; i >= 0; --i) {
            this.sounds[i].stop();
        }

    }

    // fixed point with 12 fractional bits; 12867 is pi
    static {
        // Worked values: FIXED_ONE and FIXED_UNIT are 4096, FIXED_HALF 2048, FIXED_ROUND 2047,
        // TWO_PI 25734, HALF_PI 6433 and THREE_HALVES_PI 19301. fixedMul and fixedDiv read
        // FIXED_ROUND, so it must be assigned before TWO_PI and HALF_PI.
        FIXED_ONE = intPow(2, 12);
        FIXED_ROUND = FIXED_ONE / 2 - 1;
        FIXED_UNIT = toFixed(1);
        FIXED_HALF = FIXED_UNIT / 2;
        FIXED_MAX = Integer.MAX_VALUE - FIXED_ROUND;
        FIXED_MIN = Integer.MIN_VALUE + FIXED_ROUND;
        TWO_PI = fixedMul(12867, 8192);
        HALF_PI = fixedDiv(12867, 8192);
        THREE_HALVES_PI = TWO_PI - HALF_PI;
    }
}
