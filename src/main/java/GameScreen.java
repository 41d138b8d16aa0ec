/*
 * Runs a game session on a canvas below a 21-pixel HUD strip. It builds each level from a levels
 * resource and a background picture, and keeps score, lives, stage and hit count on number
 * displays. spawnSprite creates the blockers, turrets and collectible targets. Turrets take turns
 * dropping enemies and bonus items into the level's spatial world. Actors whose listener is this
 * screen report back through select, reset, contains, isReady and keepTicking, each switching on
 * the actor's kind; the codes passed to setTimer match the code values those methods test. The
 * state field (6 playing, 3 level ending, 15 result screen, 17 and 18 messages) routes key input
 * and per-frame work.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Acts as the playing screen, the listener for its actors, and a drawable. Level data lives in the
 * fields below and is rebuilt by startLevel on each new level.
 */
public class GameScreen extends ChildContainer implements Listener, Drawable, Runnable {
/** Width and height of the screen area */
public int width;
public int height;

/**
 * The first short of this resource is read as the number of maps. Level indices are taken modulo
 * that count.
 */
public static String levelsPath = "/levels.bin";
/**
 * Its first short gives pictureCount. TileMap.load also reads a background from it for each level.
 */
public static String picturesPath = "/pictures.bin";

// Animations cut from the sprite sheet, by slot
public Animation sprites[] = new Animation[35];
/**
 * Fixed-point factor applied to enemy speeds in flipDirection and updateMovement. It starts at one
 * fixed unit, so speeds are unscaled until it changes.
 */
public int speedFactor = GameCanvas.FIXED_UNIT;

/**
 * Static, so the hint rotation in nextHint carries on across games instead of restarting.
 */
private static int messageIndex = 0;

/**
 * Cursor actor that marks the selected bonus or the current target. It is built in startLevel,
 * moved by placeCursor and re-skinned by selectTarget.
 */
private Actor        cursorSprite;
/**
 * The actor the cursor points at. selectTarget replaces it only by a higher-ranked kind, and
 * selectNextTarget clears it when it leaves.
 */
private Actor        selectedSprite;
/**
 * Distance, in fixed point, that placeCursor keeps between the cursor and the given point.
 */
public int           cursorDistance           = GameCanvas.toFixed(25);
/**
 * Set when a kind-49 item is dropped, and cleared by startLevel. While set, collecting targets
 * does not raise comboCounter.
 */
public boolean     bonusPending           = false;

// The number of backgrounds available in the file.
private int pictureCount = 1;

/**
 * Score multiplier for chained removals. removeSprite awards 100 times this value, then doubles it
 * up to MAX_MULTI. pauseGame and destroyAllEnemies restart it at 1.
 */
private int multiplier;

private final int MAX_MULTI=10;

/**
 * Score multiplier shown on the HUD. addScore(int,int,int) multiplies points by it, and
 * updateBossThreshold scales the boss interval by it. loseLife resets it to 1.
 */
public int stage;

/** Pause state */
public boolean paused = false;

/**
 * Counts live kind-32 enemies. setupEnemy makes kind-32 enemies first while the count is below
 * difficulty; removeSprite and clearSprites lower it.
 */
private int spawnCount = 0;

/**
 * The four ready flags are raised by addScore and by the combo check in onTargetCollected. The
 * turret drop in select consumes them one per drop.
 */
private boolean bossReady = false;
private boolean specialReady = false;
private boolean bigBonusReady = false;
private boolean smallBonusReady = false;

/**
 * Combo progress toward a special drop. onTargetCollected adds 2 for the current target and 1 for
 * any other, then wraps at 20.
 */
private int comboCounter = 0;
/**
 * Position in pattern for the next enemy type. startLevel, createPlayer and unpauseGame reset it
 * to 0.
 */
private int patternIndex = 0;

/** Enemy spawn pattern; each character selects the kind of the next enemy. */
public String pattern;

/**
 * Passed to each dropped item's falling effect as attribute 21100210.
 */
private int fallGravity = GameCanvas.FIXED_UNIT;
/**
 * Period of the counter in updateMovement. It is also the counter's starting value for kind-41
 * enemies.
 */
private int interval1 = 5;

// Distance beyond which chasing enemies accelerate towards the player
private int chaseRange;

// Acceleration step of chasing enemies
private int chaseAcceleration = 1229;

/**
 * Copied from waveNumber in startLevel. maxSpeed is derived from it.
 */
private int levelTier;

// Speed limit of chasing enemies
private int maxSpeed;

// Index of the turret that fires next
private int turretIndex = 0;

/**
 * Grows by one copied array per blocker that spawnSprite creates. Every collision loop in
 * keepTicking and contains walks it from the end.
 */
private Actor blockers[];
/**
 * Fixed-size list of live enemies and dropped items, with the first activeCount slots filled and
 * no gaps. removeSpriteFromActive shifts later entries down to keep it packed.
 */
private Actor activeSprites[];
/**
 * Turrets in spawn order. turretIndex cycles through them so that one turret fires at a time.
 */
private Actor turrets[];

/**
 * Capacity of activeSprites, equal to 7 + difficulty. The turret drop in select keeps activeCount
 * below this limit minus 1 or 2.
 */
private int activeLimit;
private int activeCount = 0;
// Increases every 5 levels
private int difficulty = 1;
/**
 * Raised by startLevel each time levelIndex passes a multiple of mapCount, so every full cycle
 * through the maps makes enemies faster.
 */
private int waveNumber = 1;

/**
 * The five nested rectangles of the result screen. They exist only while state is 15, when
 * isActive rotates their colors.
 */
private RectSprite rings[];

/**
 * Starts at 24 each level and drops by one per collected target. Reaching zero ends the level.
 */
private int remainingTargets;

/**
 * Targets indexed by kind minus 64. Each slot is set by spawnSprite and nulled when collected.
 */
public Actor targets[];
/**
 * The target currently highlighted with sprites[22]. Collecting it scores 200 and a hit instead of
 * 100.
 */
public Actor currentTarget;

/**
 * Hits on the current target this level. Fifteen or more at level end open the result screen.
 */
private int hits;

public SpatialWorld tileMap;
public Viewport world;

/**
 * The player actor. It is rebuilt by createPlayer after each level start and each lost life.
 */
public LevelScreen player;
/**
 * Camera follow margins passed to world.setFollowTarget. They are derived from the play area in
 * initGame.
 */
public  int offsets[];

/**
 * Zero-based level counter. It starts at -1 so that the first startLevel call brings it to 0.
 */
public  int levelIndex = 0;

public BombCanvas game;

/**
 * Static, so it can be read after the session, for example by the high score check in reset.
 */
public static int score = 0;
private int livesLeft = 9;
public ChildContainer hud;

/**
 * Screen mode: 6 playing, 3 level ending, 15 result screen, 17 message sliding, 18 message waiting
 * for FIRE. reset also checks for 4.
 */
public int state;

public static int[] yellowColor = { 255, 194, 13 };
public static int[] pinkColor = { 216, 34, 219 };
public static int[] borderWidths = { 2, 2, 2, 2 };
public static int[] hudColor = { 14, 47, 181 };
public static int[] backgroundColor = { 14, 47, 181 };

/**
 * Score at or above which addScore raises bossReady while stage is below 5. updateBossThreshold
 * recomputes it.
 */
public static int nextBossScore;
public static int goalScore;
/**
 * The bonus thresholds rise by their step each time they are reached. With the initial values, a
 * big bonus comes at 100000 and then 300000, and a small bonus at 50000 and then 150000.
 */
public static int bigBonusScore;
public static int bigBonusStep;
public static int smallBonusScore;
public static int smallBonusStep;

private NumberDisplay scoreBar;
private NumberDisplay livesBar;
private NumberDisplay stageBar;
private NumberDisplay hitBar;
private int mapCount;
/**
 * Static and lazily loaded by showMessage. If loading fails, it falls back to an empty Animation.
 */
private static Animation messageImage;
private boolean active = true;
private ChildContainer messageContainer;
public ChildContainer resultContainer;
/**
 * Scratch arrays for placeCursor, reused on every call.
 */
private int targetOffset[] = new int[2];
private int spritePos[] = new int[2];
public int targetCount = 0;
private int tick = 0;

/**
 * The screen is placed at the origin and is 21 pixels shorter than the canvas, leaving room for
 * the HUD built in initGame. mapCount must be read before initGame, because startLevel divides
 * level indices by it.
 */
public GameScreen(BombCanvas bombCanvas) {
                super(0, 0, bombCanvas.getCanvasWidth(), bombCanvas.getCanvasHeight() - 21);

                try {
                                // Only the leading short is read. A failed read leaves mapCount at
                                // its default.
                                DataInputStream datainputstream = new DataInputStream(bombCanvas.openResource(levelsPath));
                                mapCount = datainputstream.readShort();
                                datainputstream.close();
                } catch (IOException ioexception) {}

                game = bombCanvas;
                setBackColor(backgroundColor);
                width = getBounds()[2];
                height = getBounds()[3];
                // width and height have to be set before this call, since initGame derives offsets
                // and layouts from them.
                initGame();
}

/**
 * Releases the graphics held by the sprite slots before leaving to the menu. Slot 18's frames are
 * overwritten with DEFAULT_FRAME before the general clear.
 */
public void reset() {
                BombCanvas.preload();
                for (int i = 0; i < activeCount; i++)
                                activeSprites[i].getAnimation().clearFrames();

                Drawable frames[] = sprites[18].getFrames();
                for (int j = 0; j < frames.length; j++)
                                frames[j] = Animation.DEFAULT_FRAME;

                for (int k = 0; k < sprites.length; k++)
                                sprites[k].clearFrames();

                // These are the target and turret slots that spawnSprite uses. Their frame bounds
                // are set again after clearFrames, centring 16- and 26-pixel frames on the actor
                // position.
                sprites[21].setFrameBounds(new int[] { -8, -8, 16, 16 });
                sprites[10].setFrameBounds(new int[] { -13, -13, 26, 26 });
                System.gc();
}

public void run() {}

/**
 * Sets up a fresh game. Sprites load before the HUD, whose number displays use sprites[0].
 * startLevel must run before createPlayer, which reads tileMap.origin and moves world.
 */
private void initGame() {
                nextBossScore = 5000;
                goalScore = 5000;
                bigBonusScore = 100000;
                bigBonusStep = 200000;
                smallBonusScore = 50000;
                smallBonusStep = 100000;
                // Follow margins are a sixth of the height and a fifth of the width. Example: a
                // 176x187 area gives {31, 35, 31, 35}.
                offsets = (new int[] { height / 6, width / 5, height / 6, width / 5 });
                // A third margin under 10 is replaced by 12, so very short screens still keep some
                // room.
                if (offsets[2] < 10)
                                offsets[2] = 12;
                try {
                                loadSprites();
                } catch (Exception exception) {}
                try {
                                hud = createHud();
                } catch (Exception exception1) {}
                // The HUD is added to the game rather than to this screen. That is why deactivate
                // shuts it down separately.
                game.addSprite(hud);
                hud.alignTop(0);
                hud.alignLeft(0);

                hud.stateCode = 804003;
                // Moves this screen just below the HUD strip.
                alignTop(hud.getBottom());
                GameCanvas.backColor = null;
                TiledBackground.cellWidth = 5;
                TiledBackground.cellHeight = 5;
                TiledBackground.cellDepth = 5;
                difficulty = 1;
                // startLevel increments this before use, so the first level uses index 0.
                levelIndex = -1;
                livesLeft = 3;
                score = 0;
                stage = 1;
                updateStageBar(stage);
                updateLivesBar(livesLeft);
                updateScoreBar(score);
                try {
                                DataInputStream datainputstream = new DataInputStream(game.openResource(picturesPath));
                                pictureCount = datainputstream.readShort();
                                datainputstream.close();
                } catch (IOException ioexception2) {
                                // Without a readable picture count, every level uses background 0.
                                pictureCount = 1;
                }
                startLevel();
                createPlayer();
                // levelIndex is zero-based, so 1 is added to show the player-facing level number.
                showLevelIntro(levelIndex + 1);
                // Makes the screen its own listener. With kind 2, the pause timers armed in
                // pauseGame and playFinishAnimation come back to select case 2.
                listener = this;
                setKind((short) 2);
}

/**
 * Every slot gets an empty Animation first. If LevelScreen.loadSprites fails, the slots stay empty
 * instead of null, so later frame lookups have objects to work on.
 */
private void loadSprites() {
                for (int i = 0; i < sprites.length; i++)
                                sprites[i] = new Animation(false);

                try {
                                LevelScreen.loadSprites(sprites, BombCanvas.getSpriteSheet());
                } catch (Exception exception) {}
}

/**
 * Drops all per-level objects. This runs before each new level and when returning to the menu. The
 * world viewport is deactivated and removed from this container before the reference is cleared.
 * clearSprites unlinks the active enemies.
 */
private void clearLevel() {
                if (tileMap != null) {
                                tileMap.release();
                                tileMap = null;
                }
                if (world != null) {
                                world.deactivate();
                                world.clearReferences();
                                removeChild(world);
                                world = null;
                }
                blockers = null;
                currentTarget = null;
                turrets = null;
                targets = null;
                player = null;
                cursorSprite = null;
                selectedSprite = null;
                hits = 0;
                clearSprites();
                System.gc();
}

private void showLevelIntro(int level) {
                // Message 0, the level number, then one hint from nextHint with a full stop. Kind
                // 5 lets reset start play when the message closes.
                showMessage((new StringBuffer()).append(game.getMessage(0)).append(" ").append(level).append(" \n \n ").append(nextHint())
                                                .append('.').toString(), (short) 5);
}

private String nextHint() {
                // Cycles through messages 9 to 16. Example: the tenth call overall has a counter
                // of 9 and uses message 10.
                String s = game.getMessage(9 + messageIndex % 8);
                messageIndex++;
                return s;
}

private String randomPraise() {
                // Picks one of the messages starting at 17, chosen by randomInt(6), and adds an
                // exclamation mark.
                return (new StringBuffer())
                                                .append(game.getMessage(17 + GameCanvas.randomInt(6)))
                                                .append('!').toString();
}

private String randomTaunt() {
                // Same as randomPraise but for the taunt messages starting at 23.
                return (new StringBuffer())
                                                .append(game.getMessage(23 + GameCanvas.randomInt(6))).append('!')
                                                .toString();
}

/**
 * Maps the final score to one of messages 29 to 37, with rising thresholds. 0xf4240 is 1000000, so
 * any score above that gets message 37. Example: a score of 20000 gets message 31.
 */
private String stageMessage() {
                int i;
                if (score <= 8125)
                                i = 29;
                else if (score <= 16250)
                                i = 30;
                else if (score <= 32500)
                                i = 31;
                else if (score <= 75000)
                                i = 32;
                else if (score <= 125000)
                                i = 33;
                else if (score <= 250000)
                                i = 34;
                else if (score <= 500000)
                                i = 35;
                else if (score <= 0xf4240)
                                i = 36;
                else
                                i = 37;
                return game.getMessage(i);
}

/**
 * Builds a message panel: an image at the bottom right, a wrapped text box above it and a black
 * offset rectangle. The panel starts two widths to the right and slides in with a LinearMover. The
 * kind argument tells reset what to do once the panel has closed. state becomes 17 until contains
 * turns it into 18.
 */
private void showMessage(String s, short word0) {
                if (messageImage == null)
                                try {
                                                messageImage = new Animation(GameCanvas.loadImage("i.png"));
                                } catch (Exception exception) {
                                                messageImage = new Animation();
                                }
                messageContainer = new ChildContainer();
                // Starts the panel off screen to the right, so it can slide into view.
                messageContainer.position[0] = width * 2;
                messageContainer.setKind(word0);
                messageContainer.listener = this;
                messageContainer.setBackColor(null);
                state = 17;
                Actor actor = new Actor(messageImage);
                actor.alignBottom(height);
                actor.alignRight(width);
                messageContainer.insertChild(actor, 10);
                TextBlock textblock = new TextBlock(s);
                textblock.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                textblock.setColor(GameCanvas.colorBlack);
                // Wraps the text 20 pixels narrower than the screen, leaving a margin on the two
                // sides.
                textblock.wrap(width - 20);
                textblock.setBackground(GameCanvas.colorWhite);
                textblock.setPadding(new int[] { 5, 5, 7, 5 });
                Animation animation = new Animation(textblock);
                Actor actor1 = new Actor(animation);
                // The text's bottom overlaps the image's top by 4 pixels, and it is centred
                // horizontally.
                actor1.alignBottom(actor.getTop() + 4);
                actor1.position[0] = width / 2;
                messageContainer.insertChild(actor1, 15);
                int ai[] = animation.getFrameBounds();
                RectSprite rectsprite = new RectSprite(ai[0], ai[1], ai[2], ai[3]);
                rectsprite.setColor(GameCanvas.colorBlack);
                Actor actor2 = new Actor(new Animation(rectsprite));
                // A black rectangle with the text's frame bounds, offset 3 pixels right and down
                // from the text. It is inserted with key 0, while the text uses 15 and the image
                // 10.
                actor2.position[0] = actor1.position[0] + 3;
                actor2.position[1] = actor1.position[1] + 3;
                messageContainer.insertChild(actor2, 0);
                LinearMover linearmover = new LinearMover(messageContainer, 15);
                linearmover.setAttribute(3, -10);
                linearmover.setAttribute(1, 0);
                linearmover.setAttribute(4, 9);
                linearmover.setAttribute(10220222, 0);
                messageContainer.setHorizontalBound(linearmover);
                // When text plus image are taller than the screen, all three pieces are moved by
                // the excess on the y axis.
                if (actor1.getBounds()[3] + actor.getBounds()[3] > getBounds()[3]) {
                                int i = (actor1.getBounds()[3] + actor.getBounds()[3]) - getBounds()[3];
                                actor1.position[1] += i;
                                actor.position[1] += i;
                                actor2.position[1] += i;
                }
                addChild(messageContainer);
}

/**
 * Result screen for a level ended with at least 15 hits. The bonus is read from the hit count, the
 * text and color rings are laid out, and the bonus is added at once. The container's kind 15 sends
 * its closing to reset, which tears it down and starts the next level.
 */
private void showResultScreen() {
                int i = hits;
                state = 15;
                rings = new RectSprite[5];
                int j = 0;
                // Hit counts 15 to 23 map to rising bonuses. Any other count leaves the bonus at
                // 0.
                switch (i) {
                case 23: // '\027'
                                j = 50000;
                                break;

                case 22: // '\026'
                                j = 30000;
                                break;

                case 21: // '\025'
                                j = 20000;
                                break;

                case 20: // '\024'
                                j = 15000;
                                break;

                case 19: // '\023'
                                j = 10000;
                                break;

                case 18: // '\022'
                                j = 7500;
                                break;

                case 17: // '\021'
                                j = 5000;
                                break;

                case 16: // '\020'
                                j = 2500;
                                break;

                case 15: // '\017'
                                j = 1000;
                                break;
                }
                resultContainer = new ChildContainer();
                ChildContainer childcontainer = new ChildContainer();
                childcontainer.setBackColor(pinkColor);
                // Message 54 is passed to replaceChar twice: '*' with the hit count, then '%' with
                // the bonus, each padded by spaces.
                String s = BombCanvas.replaceChar(game.getMessage(54), '*',
                                                (new StringBuffer()).append(" ").append(String.valueOf(i)).append(" ").toString());
                String s1 = BombCanvas.replaceChar(s, '%',
                                                (new StringBuffer()).append(" ").append(String.valueOf(j)).append(" ").toString());
                TextBlock textblock = new TextBlock(s1);
                textblock.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                textblock.setColor(yellowColor);
                textblock.wrap(width / 3 * 2);
                textblock.setPadding(new int[] { 10, 10, 10, 10 });
                childcontainer.addChild(new Actor(new Animation(textblock)));
                childcontainer.recomputeBounds();
                // Centres the text box in the play area once recomputeBounds has sized it.
                childcontainer.alignLeft((width - childcontainer.getBounds()[2]) / 2);
                childcontainer.alignTop((height - childcontainer.getBounds()[3]) / 2);
                int k = width;
                int l = height;
                int ai[] = { 231, 107, 0 };
                int ai1[] = { 0, 20, 0 };
                // Builds five rectangles shrinking from the full area toward the text box, with a
                // fifth of the gap taken each step. Example: width 176 and a box 126 wide give
                // widths 176, 166, 156, 146, 136. The green component falls by 20 per ring, from
                // 107 down to 27.
                for (int i1 = 0; i1 < 5; i1++) {
                                RectSprite rectsprite = new RectSprite((width - k) / 2, (height - l) / 2, k, l);
                                rectsprite.setColor(ai);
                                ai = GameCanvas.subtractClamped(ai, ai1);
                                k -= (width - childcontainer.getBounds()[2]) / 5;
                                l -= (height - childcontainer.getBounds()[3]) / 5;
                                resultContainer.insertChild(new Actor(new Animation(rectsprite)), i1);
                                rings[i1] = rectsprite;
                }
                resultContainer.addChild(childcontainer);
                addChild(resultContainer);
                // The result screen closes after its timeout or on FIRE, and reset for kind 15
                // then starts the next level.
                resultContainer.setDelay((short) 100);
                resultContainer.setKind((short) 15);
                resultContainer.listener = this;
                addScore(j);
                game.playSound(game.bonusSound);
}

/**
 * Prepares a level. It advances the counters, seeds the random sequence with the level index so
 * the level plays the same each time, and clears the old level. It then resets per-level state,
 * loads the map and background, and creates the viewport. The player is not created here; callers
 * follow with createPlayer.
 */
private final void startLevel() {
                levelIndex++;
                // waveNumber rises each time levelIndex completes a cycle through the maps.
                // Example: with 4 maps it rises at levels 4, 8 and 12.
                if (levelIndex > 0 && levelIndex % mapCount == 0)
                                waveNumber++;
                if (levelIndex > 0 && levelIndex % 5 == 0)
                                difficulty++;
                game.playSound(game.levelStartSound);
                GameCanvas.seedRandom(levelIndex);
                clearLevel();

                TiledBackground.cellWidth = 5;
                TiledBackground.cellHeight = 5;
                activeCount = 0;
                turretIndex = 0;
                patternIndex = 0;
                blockers = new Actor[0];
                turrets = new Actor[0];
                levelTier = waveNumber;
                maxSpeed = GameCanvas.toFixed(levelTier);
                // Chase distance shrinks by 10 per difficulty step, with a floor of 10. Example:
                // difficulty 1 gives 50, and difficulty 5 or more gives 10.
                chaseRange = 60 - difficulty * 10 > 10 ? 60 - difficulty * 10 : 10;
                spawnCount = 0;
                paused = false;

                updateBossThreshold();
                bossReady = false;
                // More enemies may be alive at once at higher difficulty: 8 at difficulty 1.
                activeLimit = 7 + difficulty;
                activeSprites = new Actor[activeLimit];
                bonusPending = false;
                selectedSprite = null;
                // Targets are assumed to number 24 per level, matching remainingTargets, and are
                // stored at kind minus 64.
                targets = new Actor[24];
                remainingTargets = 24;

                try {
                                // LevelScreen.loadLevel builds the spatial world and calls back
                                // into spawnSprite for each object. The blocker and turret arrays
                                // must already be empty by then.
                                tileMap = LevelScreen.loadLevel(this, levelIndex % mapCount);
                                tileMap.maxExtent = 110;
                } catch (IOException ioexception1) {}
                cursorSprite = new Actor(sprites[26]);
                cursorSprite.setKind((short) 55);
                cursorSprite.listener = this;
                cursorSprite.hide();
                tileMap.insertItem(cursorSprite);
                try {
                                // Chooses a background by level, sized to the world bounds. It is
                                // given priority 0 so that it sits beneath the other items.
                                TileMap tilemap = TileMap.load(picturesPath, levelIndex % pictureCount, tileMap
                                                                .getWorldBounds()[2], tileMap.getWorldBounds()[3]);
                                Actor actor = new Actor(new Animation(tilemap));
                                actor.alignTop(0);
                                actor.alignLeft(0);
                                actor.priority = 0;
                                tileMap.addItemToWorld(actor);
                } catch (IOException ioexception2) {}

                int ai[] = { 0, 0, width, height };
                world = new Viewport(tileMap, ai);
                world.priority = 10;
                world.position[0] = 0;
                world.position[1] = 0;
                world.setHorizontalTarget(0, 0);
                world.verticalClamp = 0;
                world.backgroundColor = null;
                // Inserted with a key just below Integer.MAX_VALUE.
                insertChild(world, 2147483646);
                updateHitBar(hits);
}

/**
 * No bounds check: callers keep activeCount below activeLimit before adding. The turret drop in
 * select does this.
 */
public void addActiveSprite(Actor actor) {
                activeSprites[activeCount] = actor;
                activeCount++;
}

/**
 * Turns a defeated enemy into a score popup worth 100 times the multiplier, then doubles the
 * multiplier up to 10. Example: successive removals score 100, 200, 400, 800 and then 1000 each.
 */
public void removeSprite(Actor actor) {
                configureSprite(actor, 100 * multiplier);
                removeSpriteFromActive(actor);
                if (actor.getKind() == 32) {
                                // Frees one of the difficulty-limited kind-32 slots used by
                                // setupEnemy.
                                spawnCount--;
                }
                multiplier*=2;
                if (multiplier > MAX_MULTI) {
                                multiplier = MAX_MULTI;
                }
                game.playSound(game.killSound);
}

/**
 * Searches the first activeLimit slots. When the actor is found, later entries shift down one
 * place, the last slot is nulled and activeCount drops. An actor not in the list leaves everything
 * unchanged. Example: removing slot 1 of [a, b, c, null] gives [a, c, null, null].
 */
public void removeSpriteFromActive(Actor actor) {
                int i = 0;
                for (; i < activeLimit; i++)
                                if (activeSprites[i] == actor) {
                                                for (; i < activeLimit - 1; i++)
                                                                activeSprites[i] = activeSprites[i + 1];

                                                activeSprites[i] = null;
                                                activeCount--;
                                                break;
                                }
}

/**
 * Turns an actor into a floating score popup. reset(actor) runs first, so the actor's current kind
 * is still handled; a selected bonus, for instance, moves the cursor on. The new animation plays
 * sprites[18]'s frames once. Kind 128 and the Integer in userData make reset add the points when
 * the popup is finished.
 */
public void configureSprite(Actor actor, int i) {
                reset(actor);
                Animation animation = new Animation(false);
                animation.setFrames(sprites[18].getFrames());
                animation.setParent(null);
                animation.setRepeatLimit(1);
                animation.setFrameDelay(2);
                actor.setAnimation(animation);
                actor.setKind((short) 128);
                actor.userData = new Integer(i);
                actor.setHorizontalBound(null);
                actor.setVerticalBound(null);
                actor.setFlag(1024, true);
                actor.listener = this;
}

/**
 * At level end, each active sprite loses its horizontal mover, gets a Ball effect with -5 and kind
 * 128, and stops reporting to this screen.
 */
public void stopSprites() {
                for (int i = 0; i < activeCount; i++) {
                                activeSprites[i].setHorizontalBound(null);
                                addSpriteEffect(activeSprites[i], -5);
                                activeSprites[i].listener = null;
                                activeSprites[i].setKind((short) 128);
                }
}

/**
 * Detaches the active sprites' movers and listeners and hides the current target, leaving the
 * actors in place.
 */
public void detachSprites() {
                for (int i = 0; i < activeCount; i++) {
                                activeSprites[i].setHorizontalBound(null);
                                activeSprites[i].setVerticalBound(null);
                                activeSprites[i].listener = null;
                }
                // No target is current until the first one is taken.
                if (currentTarget != null) {
                                currentTarget.hide();
                                currentTarget.userData = null;
                }
}

/**
 * Freezes enemies by wrapping each one's animation in a sprites[17] copy whose parent is the
 * original. unpauseGame and playFinishAnimation read the original back through getParent. The
 * timer code 45 later reaches select case 2 and starts the finishing animation.
 */
public void pauseGame() {
                for (int i = 0; i < activeCount; i++) {
                                activeSprites[i].setFlag(1024, false);
                                Animation animation = new Animation();
                                animation.copyBounds(sprites[17].getBounds());
                                animation.setFrames(sprites[17].getFrames());
                                animation.setParent(activeSprites[i].getAnimation());
                                activeSprites[i].setAnimation(animation);
                }
                paused = true;
                multiplier = 1;
                setTimer((short) 120, (byte) 45);
}

/**
 * Removes every active sprite in a chain starting at multiplier 1. removeSprite shifts the list
 * down, so the index only advances past null slots and each removal reads the same slot again.
 */
public void destroyAllEnemies() {
                multiplier = 1;
                int i = 0;
                while (i < activeCount) {
                                if (activeSprites[i] != null)
                                                removeSprite(activeSprites[i]);
                                else
                                                i++;
                }
}

/**
 * Only valid after pauseGame, because each sprite's current animation must have the original as
 * its parent. The two frames alternate the freeze look with the original first frame. Timer code
 * 44 then calls unpauseGame.
 */
public void playFinishAnimation() {
                for (int i = 0; i < activeCount; i++) {
                                Animation animation = new Animation(false);
                                animation.addFrame(sprites[17].getFrameAt(0));
                                animation.addFrame(activeSprites[i].getAnimation().getParent().getFrameAt(0));
                                animation.setParent(activeSprites[i].getAnimation().getParent());
                                activeSprites[i].setAnimation(animation);
                }
                setTimer((short) 40, (byte) 44);
}

public void unpauseGame() {
                for (int i = 0; i < activeCount; i++) {
                                activeSprites[i].setFlag(1024, true);
                                // Restores the animation saved as parent by pauseGame.
                                activeSprites[i].setAnimation(activeSprites[i].getAnimation().getParent());
                }
                paused = false;
                patternIndex = 0;
}

/**
 * Unlinks and deactivates every active sprite across the whole capacity, not just activeCount.
 * Both counters are then zeroed. It does nothing before the first level has allocated the array.
 */
public void clearSprites() {
                if (activeSprites == null)
                                return;
                for (int i = 0; i < activeLimit; i++)
                                if (activeSprites[i] != null) {
                                                activeSprites[i].listener = null;
                                                activeSprites[i].deactivate();
                                                activeSprites[i] = null;
                                }

                activeCount = 0;
                spawnCount = 0;
}

/**
 * Draws and discards one random number per call, which moves the level's seeded random sequence
 * along. It then advances each active animation by hand; isActive calls this while paused.
 */
public void updateSprites() {
                GameCanvas.randomInt(32767);
                for (int i = 0; i < activeCount; i++)
                                activeSprites[i].getAnimation().advanceNow();

}

/**
 * Gives the actor a Ball constraint as its vertical mover, with attribute 3 set from the argument.
 * The turret drop in select later changes further attributes of this constraint.
 */
public void addSpriteEffect(Actor actor, int i) {
                Constraint constraint = new Ball(actor);
                constraint.setAttribute(3, i);
                constraint.setAttribute(21100214, 0);
                constraint.setAttribute(4, 10);
                actor.setVerticalBound(constraint);
}

/**
 * Moves the selection to the given actor if nothing is selected, if the selection is a target (bit
 * 0x40 of the kind), or if the new actor ranks higher by kind and is not a target. The cursor's
 * animation is then chosen by kind. The cursor is returned either way, and spawnEnemy stores it in
 * the new actor's userData.
 */
public Actor selectTarget(Actor actor) {
                if (selectedSprite == null || (selectedSprite.getKind() & 0x40) > 0
                                                || selectedSprite.getKind() < actor.getKind() && (actor.getKind() & 0x40) <= 0) {
                                selectedSprite = actor;
                                switch (actor.getKind()) {
                                case 50: // '2'
                                case 51: // '3'
                                                cursorSprite.setAnimation(sprites[23]);
                                                break;

                                case 53: // '5'
                                                cursorSprite.setAnimation(sprites[27]);
                                                break;

                                case 48: // '0'
                                case 49: // '1'
                                                cursorSprite.setAnimation(sprites[25]);
                                                break;

                                case 47: // '/'
                                                cursorSprite.setAnimation(sprites[24]);
                                                break;

                                default:
                                                cursorSprite.setAnimation(sprites[26]);
                                                break;
                                }
                }
                return cursorSprite;
}

/**
 * Acts only when the selected actor is the one leaving. It scans from the end of the list for the
 * highest kind in 47 to 53, and on ties the lowest index wins. After clearing the selection it
 * picks that actor, or else the current target, or else hides the cursor.
 */
public void selectNextTarget(Actor actor) {
                if (selectedSprite != actor)
                                return;
                short word0 = 47;
                Actor actor1 = null;
                for (int i = activeSprites.length - 1; i >= 0; i--) {
                                Actor actor2 = activeSprites[i];
                                if (actor2 != null && actor2 != selectedSprite && actor2.getKind() >= word0
                                                                && actor2.getKind() <= 53) {
                                                actor1 = actor2;
                                                word0 = actor2.getKind();
                                }
                }

                selectedSprite = null;
                if (actor1 != null)
                                selectTarget(actor1);
                else if (currentTarget != null)
                                selectTarget(currentTarget);
                else
                                cursorSprite.hide();
}

/**
 * Places the cursor cursorDistance units from the given point, along the unit vector toward the
 * selected sprite, in fixed point with rounding back to whole pixels.
 */
public void placeCursor(int i, int j) {
                // Needs a selected sprite; without one the cursor stays where it is. Example: a
                // sprite straight to the right gives the unit vector (1, 0), so the cursor lands
                // 25 pixels right of the point.
                if (selectedSprite != null) {
                                targetOffset[0] = GameCanvas.toFixed(i);
                                targetOffset[1] = GameCanvas.toFixed(j);
                                spritePos[0] = GameCanvas.toFixed(selectedSprite.position[0]);
                                spritePos[1] = GameCanvas.toFixed(selectedSprite.position[1]);
                                int ai[] = GameCanvas.normalizeVector(targetOffset, spritePos);
                                cursorSprite.position[0] = i
                                                                + GameCanvas.fromFixedRounded(GameCanvas.fixedMul(ai[0], cursorDistance));
                                cursorSprite.position[1] = j
                                                                + GameCanvas.fromFixedRounded(GameCanvas.fixedMul(ai[1], cursorDistance));
                }
}

/**
 * Factory called while a level loads. Any kind with bit 0x40 is a collectible target stored at
 * kind minus 64. Kind 9 is a blocker and kind 33 a turret, each appended to its array. Other kinds
 * get no actor and return null. The first argument after the kind becomes the actor's priority.
 */
public Actor spawnSprite(short word0, int i, int j, int k, boolean flag, short word1,
                                short word2, int l, int i1, int j1, int k1) {
                Actor actor = null;
                if ((word0 & 0x40) > 0) {
                                // Shifted by 8 so the 16-pixel target frame is centred on the
                                // given point.
                                actor = new Actor(j - 8, k - 8, sprites[21]);
                                actor.setFlag(1024, false);
                                targets[word0 - 64] = actor;
                                targetCount++;
                } else {
                                switch (word0) {
                                case 9: // '\t'
                                                actor = new Blocker(j, k, null, word2, word1);
                                                actor.setFlag(1024, false);
                                                Actor aactor[] = new Actor[blockers.length + 1];
                                                System.arraycopy(blockers, 0, aactor, 0, blockers.length);
                                                aactor[blockers.length] = actor;
                                                blockers = aactor;
                                                break;

                                case 33: // '!'
                                                actor = new Actor(j, k, sprites[10]);
                                                actor.position[1] = k - 4;
                                                actor.listener = this;
                                                aactor = new Actor[turrets.length + 1];
                                                System.arraycopy(turrets, 0, aactor, 0, turrets.length);
                                                aactor[turrets.length] = actor;
                                                turrets = aactor;
                                                // Only the first turret gets a timer here. Code 35
                                                // starts the turret cycle in select, and later
                                                // turrets are armed in turn from there.
                                                if (turrets.length == 1)
                                                                actor.setTimer((short) 50, (byte) 35);
                                                break;
                                }
                }
                if (actor != null) {
                                actor.priority = i;
                                actor.setKind(word0);
                }
                return actor;
}

/**
 * Called every frame and always returns true. On the result screen it rotates the ring colors one
 * step inward, and the first ring's color wraps to the last, which makes the rings appear to move.
 * While playing and paused, it advances the frozen animations.
 */
public boolean isActive() {
                switch (state) {
                default:
                                break;
                
                case 15: // '\017'
                                int[] first = rings[0].getColor();
                                for (int i = 0; i < 4; i++)
                                                rings[i].setColor(rings[i + 1].getColor());
                                rings[4].setColor(first);

                                break;
                
                case 6: // '\006'
                                if (paused)
                                                updateSprites();
                                break;
                }
                return true;
}

/**
 * Scores a collected target at 100, or 200 with a hit when it is the current target. The last
 * target ends the level. Otherwise the slot is cleared, and if the current target was taken or
 * none was set, the next remaining slot becomes current. comboCounter rises, and crossing 20 arms
 * the special drop.
 */
public void onTargetCollected(Actor actor) {
                remainingTargets--;
                int j = 100;
                if (actor == currentTarget) {
                                hits++;
                                j = 200;
                                updateHitBar(hits);
                                game.playSound(game.targetSound);
                } else {
                                game.playSound(game.pickupSound);
                }
                // Ends the level and turns the last target into a popup. This skips the slot
                // clearing and next-target search below.
                if (remainingTargets <= 0) {
                                endLevel();
                                configureSprite(actor, j);
                                return;
                }
                int i = comboCounter;
                int k = actor.getKind() - 64;
                targets[k] = null;
                if (actor == currentTarget || currentTarget == null) {
                                // Scans forward from the freed slot and wraps past 23 back to 0.
                                // Example: from slot 23 the scan checks 0, then 1, and so on until
                                // a filled slot turns up.
                                for (; targets[k] == null; k %= 24)
                                                k++;
                                currentTarget = targets[k];
                                currentTarget.setAnimation(sprites[22]);
                                currentTarget.setFlag(1024, true);
                                if (!paused && !bonusPending)
                                                comboCounter += 2;
                                selectTarget(currentTarget);
                                cursorSprite.show();
                } else if (!paused && !bonusPending)
                                comboCounter++;
                // Fires only when the counter crosses 20 from below, then wraps. Example: 19 plus
                // 2 gives 21, which wraps to 1 and arms specialReady.
                if (i < 20 && comboCounter >= 20) {
                                comboCounter %= 20;
                                specialReady = true;
                }
                configureSprite(actor, j);
}

/**
 * Shakes a turret horizontally between one pixel left and one pixel right of its position before
 * it fires. Case 34 in select later snaps it back to its left bound plus one.
 */
private void addBounceEffect(Actor actor) {
                Constraint constraint = new LinearMover(actor, 15);
                constraint.setAttribute(1, actor.position[0] - 1);
                constraint.setAttribute(0, actor.position[0] + 1);
                constraint.setAttribute(3, 3);
                constraint.setAttribute(10220222, 13);
                actor.setHorizontalBound(constraint);
}

/**
 * Places a new player at the map origin and centres the viewport on it. Playing state 6 is entered
 * here, so key input reaches the player from then on.
 */
public void createPlayer() {
                patternIndex = 0;
                state = 6;
                player = new LevelScreen(tileMap.origin[0], tileMap.origin[1], this);
                player.priority = 100;
                player.setKind((short) 14);
                world.setPositionKeepSize(player.position[0] - width / 2, player.position[1]
                                                - height / 2);
}

/**
 * Resets the stage multiplier and takes a life. Going below zero shows game over instead. The
 * message uses kind 1, so reset rebuilds the player once it closes. With 3 starting lives, the
 * fourth loss ends the game.
 */
public void loseLife() {
                stage = 1;
                updateStageBar(stage);
                livesLeft--;
                if (livesLeft < 0) {
                                showGameOver();
                                return;
                }
                updateLivesBar(livesLeft);
                String s;
                // Message 2 is used when exactly one life is left. Other counts are shown as the
                // number followed by message 1.
                if (livesLeft == 1)
                                s = game.getMessage(2);
                else
                                s = (new StringBuffer()).append(livesLeft).append(" ").append(game.getMessage(1))
                                                                .toString();
                showMessage((new StringBuffer()).append(s).append(" \n \n ").append(randomTaunt())
                                                .toString(), (short) 1);
                selectedSprite = null;
                cursorSprite.hide();
}

/**
 * Kind 19 sends its closing to reset, which checks for a high score before leaving.
 */
private void showGameOver() {
                game.playSound(game.gameOverSound);
                showMessage((new StringBuffer()).append(game.getMessage(4)).append(" \n \n ")
                                                .append(game.getMessage(8)).append(" \n ").append(stageMessage()).toString(),
                                                (short) 19);
}

/**
 * Plays the player's level-end sequence. It stops the player's movers, freezes enemies with
 * stopSprites and enters state 3. The animation's parent is sprites[30], which handle compares
 * against to send the player off the screen.
 */
public void endLevel() {
                game.playSound(game.levelEndSound);
                cursorSprite.hide();
                Animation animation = new Animation(false);
                animation.addFrame(sprites[30].getFrameAt(1));
                animation.addFrame(sprites[32].getFrameAt(0));
                animation.addFrame(sprites[30].getFrameAt(0));
                animation.addFrame(sprites[32].getFrameAt(0));
                animation.addFrame(sprites[30].getFrameAt(2));
                // Five frames taken from slots 30 and 32, played with mode 1, a delay of 10 and a
                // repeat limit of 3. The parent starts on frame 0 and the sequence on frame 1.
                animation.setPlayMode(1);
                animation.setFrameDelay(10);
                animation.setRepeatLimit(3);
                animation.setParent(sprites[30]);
                animation.setFrameIndex(1);
                sprites[30].setFrameIndex(0);
                player.setAnimation(animation);
                player.listener = this;
                player.setHorizontalBound(null);
                player.setVerticalBound(null);
                state = 3;
                stopSprites();
}

/**
 * Reacts only to the sprites[30] animation that endLevel gives the player. The player is moved
 * upward with speed -8 and bounded by a region ending 64 pixels above the view top, with sub-mode
 * 19. The camera stops following so the player can leave the view.
 */
public void handle(Actor actor, Animation animation) {
                if (animation == sprites[30]) {
                                Constraint constraint = new LinearMover(player, 16);
                                constraint.setAttribute(3, -8);
                                player.setVerticalBound(constraint);
                                player.setRegion(0, world.getViewBounds()[1] - 64, 32767, 32767);
                                player.setSubMode((byte) 19);
                                world.setFollowTarget(null, null, 0);
                }
}

/**
 * Kind 3 makes reset start the next level once the message closes.
 */
public void showLevelComplete() {
                state = 3;
                world.setFollowTarget(null, null, 0);
                showMessage((new StringBuffer())
                                                .append(game.getMessage(3))
                                                .append(" \n \n ")
                                                .append(randomPraise()).toString(), (short) 3);
}

/**
 * Teardown order matters: the level is cleared, the background cache reset and the sprite graphics
 * released before the game switches state.
 */
public void returnToMenu(short word0) {
                clearLevel();
                TiledBackground.resetCache();
                reset();
                game.changeState(word0);
}

/**
 * Turns a landed dropped item into a kind-38 enemy waiting to hatch. The first difficulty-many per
 * level become kind 32. After that, each character of pattern picks the type, and unknown
 * characters give kind 41. A two-frame animation blends the old look with the new type's. Timer
 * code i later reaches select case 38 with that type.
 */
private void setupEnemy(Actor actor) {
                actor.setHorizontalBound(null);
                actor.setVerticalBound(null);
                actor.setKind((short) 38);
                int i;
                Animation animation;
                if (spawnCount < difficulty) {
                                i = 32;
                                animation = sprites[6];
                                spawnCount++;
                } else {
                                // patternIndex wraps around the pattern string. Example: the
                                // pattern "ABX" gives 43, 37, 41, 43 and so on.
                                switch (pattern.charAt(patternIndex % pattern.length())) {
                                case 66: // 'B'
                                                i = 37;
                                                animation = sprites[15];
                                                break;

                                case 67: // 'C'
                                                i = 39;
                                                animation = sprites[13];
                                                break;

                                case 68: // 'D'
                                                i = 40;
                                                animation = sprites[14];
                                                break;

                                case 65: // 'A'
                                                i = 43;
                                                animation = sprites[11];
                                                break;

                                default:
                                                i = 41;
                                                animation = sprites[12];
                                                break;
                                }
                }
                Animation animation1 = new Animation(false);
                animation1.addFrame(actor.getAnimation().getFrameAt(0));
                animation1.addFrame(animation.getFrameAt(0));
                actor.setAnimation(animation1);
                actor.setTimer((short) 24, (byte) i);
                // Advances even when a kind-32 enemy was made, so kind-32 spawns also use up
                // pattern positions.
                patternIndex++;
}

/**
 * Per-tick steering for chasing enemies. Kinds 39 and 43 steer horizontally, 40 and 43 vertically,
 * each axis using its own slot of the userData int[2]. Every kind returns true.
 */
public boolean isReady(Actor actor) {
                short word0 = actor.getKind();
                switch (word0) {
                default:
                                break;

                case 39: // '\''
                case 40: // '('
                case 43: // '+'
                                if (word0 == 39 || word0 == 43) {
                                                Constraint constraint = actor.getHorizontalBound();
                                                int i;
                                                // Outside chaseRange the enemy speeds up toward the
                                                // player by chaseAcceleration each step; inside it keeps
                                                // the stored acceleration. A stored 0 means the
                                                // speed has reached its limit.
                                                if (Math.abs(player.position[0] - actor.position[0]) > chaseRange)
                                                                if (player.position[0] > actor.position[0])
                                                                                i = chaseAcceleration;
                                                                else
                                                                                i = 0 - chaseAcceleration;
                                                else
                                                                i = ((int[]) actor.userData)[0];
                                                if (i != 0)
                                                                ((int[]) actor.userData)[0] = clampVelocity(actor, constraint, i);
                                }
                                if (word0 == 40 || word0 == 43) {
                                                Constraint constraint1 = actor.getVerticalBound();
                                                int j;
                                                if (Math.abs(player.position[1] - actor.position[1]) > chaseRange)
                                                                if (player.position[1] > actor.position[1])
                                                                                j = chaseAcceleration;
                                                                else
                                                                                j = 0 - chaseAcceleration;
                                                else
                                                                j = ((int[]) actor.userData)[1];
                                                if (j != 0)
                                                                ((int[]) actor.userData)[1] = clampVelocity(actor, constraint1, j);
                                }
                                break;
                }
                return true;
}

/**
 * Adds the step to the constraint's attribute 10220220, clamped to plus or minus maxSpeed. It
 * returns the step unchanged, or 0 once the limit is hit, so isReady stops accelerating. Example:
 * a value 500 below maxSpeed plus a step of 1229 is clamped to maxSpeed and returns 0.
 */
private int clampVelocity(Actor actor, Constraint constraint, int i) {
                int j = constraint.getAttribute(10220220) + i;
                if (i > 0 && j >= maxSpeed) {
                                constraint.setAttribute(10220220, maxSpeed);
                                i = 0;
                } else if (i < 0 && j <= 0 - maxSpeed) {
                                constraint.setAttribute(10220220, 0 - maxSpeed);
                                i = 0;
                } else {
                                constraint.setAttribute(10220220, j);
                }
                return i;
}

/**
 * Re-aims a kind-41 enemy at the player's current position. userData[0] counts calls. When it
 * reaches a multiple of interval1, attribute 3 is set to 3 + waveNumber; otherwise attribute
 * 10220220 becomes (1 + waveNumber) scaled by speedFactor. Example: starting from 5, calls at 6 to
 * 9 take the second branch and the call at 10 takes the first.
 */
private void updateMovement(Actor actor, Constraint constraint) {
                if (++((int[]) actor.userData)[0] % interval1 == 0)
                                constraint.setAttribute(3, 3 + waveNumber);
                else
                                constraint.setAttribute(10220220, GameCanvas.fixedMul(GameCanvas.toFixed(1 + waveNumber),
                                                                speedFactor));
                constraint.setAttribute(10220212, GameCanvas.toFixed(player.position[0]));
                constraint.setAttribute(10220213, GameCanvas.toFixed(player.position[1]));
}

/**
 * Handles blocker contact for moving enemies and items each tick, and always returns true. Kind 41
 * re-aims on contact. Bouncing kinds reverse one axis. Falling items land on blockers and then
 * walk along them, hatch as enemies, or bounce off.
 */
public boolean keepTicking(Actor actor) {
                short word0 = actor.getKind();
                switch (word0) {
                default:
                                break;

                case 41: // ')'
                                // Every blocker the enemy touches with a side code from 4 to 7
                                // calls updateMovement, so one tick can re-aim several times.
                                for (int j = blockers.length - 1; j >= 0; j--)
                                                switch (blockers[j].collide(actor)) {
                                                default:
                                                                break;

                                                case 4: // '\004'
                                                case 5: // '\005'
                                                case 6: // '\006'
                                                case 7: // '\007'
                                                                updateMovement(actor, actor.getHorizontalBound());
                                                                break;
                                                }

                                break;

                case 32: // ' '
                case 37: // '%'
                case 39: // '\''
                case 40: // '('
                case 43: // '+'
                case 48: // '0'
                case 51: // '3'
                                // Bounce off blockers
                                for (int k = blockers.length - 1; k >= 0; k--) {
                                                int k1 = blockers[k].collide(actor);
                                                Constraint constraint1 = null;
                                                // Codes 4 and 5 reverse the vertical constraint's
                                                // value and codes 6 and 7 the horizontal one, which
                                                // gives a reflection off the blocker.
                                                switch (k1) {
                                                case 4: // '\004'
                                                case 5: // '\005'
                                                                constraint1 = actor.getVerticalBound();
                                                                break;

                                                case 6: // '\006'
                                                case 7: // '\007'
                                                                constraint1 = actor.getHorizontalBound();
                                                                break;
                                                }
                                                if (constraint1 != null)
                                                                constraint1.setAttribute(10220220,
                                                                                                0 - constraint1.getAttribute(10220220));
                                }

                                break;

                case 36: // '$'
                case 47: // '/'
                case 49: // '1'
                case 50: // '2'
                case 53: // '5'
                                Constraint constraint = actor.getVerticalBound();
                                // Landing is checked only when the vertical value is zero or
                                // positive. A walker whose vertical mover was removed on landing
                                // has no vertical bound and is skipped.
                                if (constraint != null && constraint.getAttribute(10220220) >= 0) {
                                                for (int l = blockers.length - 1; l >= 0; l--)
                                                                if (actor.userData != blockers[l]
                                                                                                && blockers[l].collide(actor) == 4) {
                                                                                // Items of kind 49 and 50 become 48 and 51 on
                                                                                // landing and bounce up with a random sideways
                                                                                // direction, without walking.
                                                                                if (word0 == 49 || word0 == 50) {
                                                                                                if (word0 == 49)
                                                                                                                actor.setKind((short) 48);
                                                                                                else
                                                                                                                actor.setKind((short) 51);
                                                                                                Constraint constraint2 = new LinearMover(actor, 15);
                                                                                                if (GameCanvas.randomInt(2) == 1)
                                                                                                                constraint2.setAttribute(3, 2);
                                                                                                else
                                                                                                                constraint2.setAttribute(3, -2);
                                                                                                actor.setHorizontalBound(constraint2);
                                                                                                Constraint constraint3 = new LinearMover(actor, 16);
                                                                                                constraint3.setAttribute(3, -2);
                                                                                                actor.setVerticalBound(constraint3);
                                                                                                return true;
                                                                                }
                                                                                // A kind-36 item that lands within 16 pixels of the
                                                                                // world's bottom hatches into an enemy.
                                                                                if (word0 == 36 && actor.getBottom() >= tileMap.getWorldBounds()[3] - 16) {
                                                                                                setupEnemy(actor);
                                                                                                return true;
                                                                                }
                                                                                actor.setVerticalBound(null);
                                                                                actor.userData = blockers[l];
                                                                                int i1;
                                                                                // Walking direction follows the facing: the
                                                                                // sprites[8] look walks left at -2, and any other
                                                                                // look walks right at 2.
                                                                                if (actor.getAnimation() == sprites[8])
                                                                                                i1 = -2;
                                                                                else
                                                                                                i1 = 2;
                                                                                Constraint constraint4 = new LinearMover(actor, 15);
                                                                                constraint4.setAttribute(3, i1);
                                                                                // Keeps the walk 8 pixels inside each end of the
                                                                                // blocker.
                                                                                constraint4.setAttribute(1, blockers[l].getLeft() + 8);
                                                                                constraint4.setAttribute(0, blockers[l].getRight() - 8);
                                                                                constraint4.setAttribute(4, 8);
                                                                                // Attribute 10220222 is set to 4 - difficulty with a
                                                                                // floor of 0. Example: difficulty 2 gives 2, and
                                                                                // difficulty 4 or more gives 0.
                                                                                constraint4.setAttribute(10220222, 4 - difficulty > 0 ? 4 - difficulty : 0);
                                                                                actor.setHorizontalBound(constraint4);
                                                                }
                                }
                                break;
                }
                return true;
}

/**
 * Receives timer and event codes for an actor, with the actor's kind choosing the branch. It
 * closes messages, runs the pause sequence, drops the player off the level, and cycles turrets
 * with their drops. For kind-38 enemies it hatches the type given by the code, then uses the later
 * cases to set priorities.
 */
public void select(Actor actor, int i) {
                switch (actor.getKind()) {
                case 1: // '\001'
                case 3: // '\003'
                case 5: // '\005'
                case 16: // '\020'
                case 19: // '\023'
                                // Code 1 comes from the timer armed in contains once the message
                                // is waiting.
                                if (i == 1)
                                                closeMessage();
                                break;

                case 2: // '\002'
                                switch (i) {
                                case 44: // ','
                                                unpauseGame();
                                                return;

                                case 45: // '-'
                                                playFinishAnimation();
                                                return;
                                }
                                break;

                case 14: // '\016'
                                // Sends the player downward out of the level. The region extends
                                // one player height below the world, with sub-mode 19.
                                addSpriteEffect(player, -5);
                                player.setRegion(0, 0, 32767, tileMap.getWorldBounds()[3]
                                                                + player.getBounds()[3]);
                                player.setSubMode((byte) 19);
                                break;

                case 32: // ' '
                                flipDirection(actor);
                                break;

                case 33: // '!'
                                switch (i) {
                                default:
                                                break;

                                // Code 35 is the turret's fire timer. While paused, the turret
                                // does not shake; the current turret in the cycle is re-armed for
                                // later instead.
                                case 35: // '#'
                                                if (!paused) {
                                                                addBounceEffect(actor);
                                                                actor.setTimer((short) 24, (byte) 34);
                                                } else {
                                                                turrets[turretIndex].setTimer(
                                                                                                (short) (100 - difficulty * 10), (byte) 35);
                                                }
                                                break;

                                case 34: // '"'
                                                // Snaps the turret back to its left shake limit plus
                                                // one. Then the next turret in round-robin order is
                                                // armed with a delay of 100 - 10 * difficulty.
                                                // Example: difficulty 3 gives 70.
                                                actor.position[0] = actor.getHorizontalBound().getAttribute(1) + 1;
                                                actor.setHorizontalBound(null);
                                                turretIndex = ++turretIndex % turrets.length;
                                                turrets[turretIndex].setTimer((short) (100 - difficulty * 10),
                                                                                (byte) 35);
                                                // A normal drop needs at least three free slots. A
                                                // pending special or boss needs only two. Example:
                                                // with a capacity of 8, normal drops stop at 6
                                                // active and special ones at 7.
                                                if (!paused
                                                                                && state == 6
                                                                                && (activeCount < activeLimit - 2 || specialReady || bossReady)
                                                                                && activeCount < activeLimit - 1) {
                                                                Actor actor1 = null;
                                                                // With nothing pending, an ordinary kind-36 item is
                                                                // dropped with a random facing. Otherwise one
                                                                // pending kind is consumed per drop in order: big
                                                                // bonus, small bonus, boss, special. The bonus flags
                                                                // are looked at only while a special or boss is
                                                                // pending.
                                                                if (!specialReady && !bossReady) {
                                                                                if (GameCanvas.randomInt(2) == 0) {
                                                                                                actor1 = new Actor(sprites[9]);
                                                                                } else {
                                                                                                actor1 = new Actor(sprites[8]);
                                                                                }
                                                                                actor1.setKind((short) 36);
                                                                } else if (bigBonusReady) {
                                                                                bigBonusReady = false;
                                                                                actor1 = spawnEnemy(sprites[20], (short) 53);
                                                                } else if (smallBonusReady) {
                                                                                smallBonusReady = false;
                                                                                actor1 = spawnEnemy(sprites[5], (short) 50);
                                                                } else if (bossReady) {
                                                                                bossReady = false;
                                                                                // The boss threshold moves on as soon as a boss is
                                                                                // dropped, so bossReady can be raised again for the
                                                                                // next one.
                                                                                updateBossThreshold();
                                                                                actor1 = spawnEnemy(sprites[19], (short) 47);
                                                                } else if (specialReady) {
                                                                                specialReady = false;
                                                                                bonusPending = true;
                                                                                actor1 = spawnEnemy(sprites[16], (short) 49);
                                                                }
                                                                addActiveSprite(actor1);
                                                                // Starts the drop at the turret's bottom, one
                                                                // priority below the turret. It falls under a Ball
                                                                // effect.
                                                                actor1.alignBottom(actor.getBottom());
                                                                actor1.priority = actor.priority - 1;
                                                                actor1.position[0] = actor.position[0];
                                                                addSpriteEffect(actor1, -9);
                                                                actor1.getVerticalBound().setAttribute(21100212,
                                                                                                GameCanvas.toFixed(4));
                                                                actor1.getVerticalBound().setAttribute(21100210, fallGravity);
                                                                tileMap.insertItem(actor1);
                                                                actor1.listener = this;
                                                                actor1.setTimer((short) 10, (byte) 0);
                                                                // Bounded by a region reaching 20 pixels below the
                                                                // world, with sub-mode 19.
                                                                actor1.setRegion(0, 0, 32767, tileMap.getWorldBounds()[3] + 20);
                                                                actor1.setSubMode((byte) 19);
                                                                break;
                                                }
                                                return;
                                }
                                break;

                // Hatching: the code is the type that setupEnemy chose. Each type gets its look
                // and movers. Kind 32 patrols within 32 pixels of the world edges. Kind 37 rises
                // while drifting to a random side. Kinds 39, 40 and 43 get int[2] acceleration
                // slots for isReady. Kind 41 follows the player through updateMovement.
                case 38: // '&'
                                switch (i) {
                                case 32: // ' '
                                                actor.setAnimation(sprites[6]);
                                                actor.setTimer((short) 1, (byte) 0);
                                                Constraint constraint = new LinearMover(actor, 15);
                                                constraint.setAttribute(3, waveNumber);
                                                constraint.setAttribute(0, tileMap.getWorldBounds()[2] - 32);
                                                constraint.setAttribute(1, 32);
                                                constraint.setAttribute(4, 9);
                                                constraint.setAttribute(10220222, 0);
                                                actor.setHorizontalBound(constraint);
                                                Constraint constraint2 = new LinearMover(actor, 16);
                                                constraint2.setAttribute(3, waveNumber);
                                                constraint2.setAttribute(0, tileMap.getWorldBounds()[3] - 32);
                                                constraint2.setAttribute(1, 32);
                                                constraint2.setAttribute(4, 9);
                                                actor.setVerticalBound(constraint2);
                                                break;

                                case 37: // '%'
                                                actor.setAnimation(sprites[15]);
                                                Constraint constraint1 = new LinearMover(actor, 15);
                                                if (GameCanvas.randomInt(2) == 0)
                                                                constraint1.setAttribute(3, waveNumber);
                                                else
                                                                constraint1.setAttribute(3, 0 - waveNumber);
                                                actor.setHorizontalBound(constraint1);
                                                Constraint constraint3 = new LinearMover(actor, 16);
                                                constraint3.setAttribute(3, 0 - waveNumber);
                                                actor.setVerticalBound(constraint3);
                                                break;

                                case 39: // '\''
                                case 40: // '('
                                case 43: // '+'
                                                switch (i) {
                                                case 43: // '+'
                                                                actor.setAnimation(sprites[11]);
                                                                break;

                                                case 39: // '\''
                                                                actor.setAnimation(sprites[13]);
                                                                break;

                                                case 40: // '('
                                                                actor.setAnimation(sprites[14]);
                                                                break;
                                                }
                                                Constraint constraint4 = new LinearMover(actor, 16);
                                                constraint4.setAttribute(3, -waveNumber);
                                                actor.setVerticalBound(constraint4);
                                                Constraint constraint5 = new LinearMover(actor, 15);
                                                if (GameCanvas.randomInt(2) == 0)
                                                                constraint5.setAttribute(3, waveNumber);
                                                else
                                                                constraint5.setAttribute(3, -waveNumber);
                                                actor.setHorizontalBound(constraint5);
                                                actor.userData = new int[2];
                                                break;

                                case 41: // ')'
                                                actor.setAnimation(sprites[12]);
                                                Constraint constraint6 = new TargetFollower(actor);
                                                constraint6.setAttribute(3, 3);
                                                constraint6.setAttribute(4, 10);
                                                actor.setHorizontalBound(constraint6);
                                                // Seeds updateMovement's counter with interval1; the
                                                // call just below then raises it to interval1 + 1
                                                // before its first use.
                                                actor.userData = new int[] { interval1 };
                                                updateMovement(actor, constraint6);
                                                break;
                                }
                                // The hatched type becomes the kind, and the switch carries on
                                // into the priority cases below. Example: a hatched kind-37 enemy
                                // ends with priority 105.
                                actor.setKind((short) i);
                                // falls through

                case 36: // '$'
                case 47: // '/'
                case 53: // '5'
                                // Code 54 comes from the timer set in contains when an item must
                                // drop off its blocker. The item loses its walk and falls under a
                                // Ball effect.
                                if (i == 54) {
                                                actor.setHorizontalBound(null);
                                                addSpriteEffect(actor, 0);
                                }
                                // Kind 36 items get priority 110 and stop here. Kinds 47 and 53
                                // and hatched enemies carry on to the 105 priority.
                                if (actor.getKind() == 36) {
                                                actor.priority = 110;
                                                break;
                                }

                case 49: // '1'
                case 50: // '2'
                                actor.priority = 105;
                                break;
                }
}

/**
 * Creates a special drop of the given kind and lets it take the cursor selection. A blinking copy
 * of its animation is shown in the bottom-left corner of the screen with a delay of 60.
 */
private Actor spawnEnemy(Animation animation, short word0) {
                Actor actor2 = new Actor(animation);
                actor2.setKind(word0);
                actor2.userData = selectTarget(actor2);
                Actor actor1 = new Actor(animation);
                actor1.alignBottom(height - 4);
                actor1.alignLeft(4);
                actor1.startBlink((byte) 10);
                actor1.setDelay((short) 60);
                addChild(actor1);
                return actor2;
}

/**
 * Checks an actor's event code: messages, kind 32 enemies, and kinds 36, 47 and 53 walking on
 * blockers. Returning false for the walker codes and for kind 32 with code 9 keeps the default
 * handling from running.
 */
public boolean contains(Actor actor, int i, int j) {
                short word0 = actor.getKind();
                switch (word0) {
                default:
                                break;

                case 1: // '\001'
                case 3: // '\003'
                case 5: // '\005'
                case 16: // '\020'
                case 19: // '\023'
                                // Code 9 marks a message that has come into view. State 18 lets
                                // FIRE close it early, and the timer with code 1 closes it through
                                // select if no key is pressed.
                                if (j == 9) {
                                                state = 18;
                                                actor.setTimer((short) 36, (byte) 1);
                                }
                                break;

                case 32: // ' '
                                if (j == 9) {
                                                flipDirection(actor);
                                                return false;
                                }
                                break;

                case 36: // '$'
                case 47: // '/'
                case 53: // '5'
                                switch (j) {
                                case 0: // '\0'
                                                if (word0 == 36)
                                                                actor.setAnimation(sprites[8]);
                                                return true;

                                case 1: // '\001'
                                                if (word0 == 36)
                                                                actor.setAnimation(sprites[9]);
                                                return true;

                                // Code 10 lets a walker reverse when it runs into another blocker.
                                // Kind 47 reverses only while it is more than 16 pixels above the
                                // bottom of the screen.
                                case 10: // '\n'
                                                if (word0 == 36 || word0 == 47 && actor.getBottom() < height - 16) {
                                                                for (int k = blockers.length - 1; k >= 0; k--)
                                                                                if (blockers[k] != actor.userData
                                                                                                                && GameCanvas.rectsIntersect(blockers[k].getBounds(), actor
                                                                                                                                                .getBounds())) {
                                                                                                Constraint constraint = actor.getHorizontalBound();
                                                                                                constraint.setAttribute(3, 0 - constraint.getAttribute(3));
                                                                                                if (word0 == 36)
                                                                                                                if (constraint.getAttribute(3) > 0)
                                                                                                                                actor.setAnimation(sprites[9]);
                                                                                                                else
                                                                                                                                actor.setAnimation(sprites[8]);
                                                                                                return false;
                                                                                }

                                                }
                                                // A kind-47 item at the bottom of the screen leaves
                                                // the active list. Then, as for any walker that did
                                                // not reverse, timer code 54 makes select drop it
                                                // off its blocker.
                                                if (word0 == 47 && actor.getBottom() >= height - 16)
                                                                removeSpriteFromActive(actor);
                                                actor.setTimer((short) 11, (byte) 54);
                                                return false;

                                default:
                                                return true;
                                }
                }
                return true;
}

/**
 * Switches a kind-32 enemy between vertical and horizontal movement toward the player. userData
 * holds the vertical constraint while the enemy moves vertically, and that marks which axis comes
 * next. The speed is waveNumber scaled by speedFactor. Re-arming the timer with code 0 makes
 * select call this again.
 */
public void flipDirection(Actor actor) {
                Constraint constraint = actor.getVerticalBound();
                int i = GameCanvas.fixedMul(GameCanvas.toFixed(waveNumber), speedFactor);
                if (actor.userData == constraint) {
                                constraint.setAttribute(3, 0);
                                if (player.position[0] > actor.position[0]) {
                                                actor.getHorizontalBound().setAttribute(10220220, i);
                                                actor.setAnimation(sprites[7]);
                                } else {
                                                actor.getHorizontalBound().setAttribute(10220220, -i);
                                                actor.setAnimation(sprites[6]);
                                }
                                actor.userData = null;
                } else {
                                actor.getHorizontalBound().setAttribute(10220220, 0);
                                if (player.position[1] > actor.position[1])
                                                constraint.setAttribute(10220220, i);
                                else
                                                constraint.setAttribute(10220220, -i);
                                actor.userData = constraint;
                }
                actor.setTimer((short) 25, (byte) 0);
}

public void updateBossThreshold() {
                // Rounds the score down to a multiple of 5000 and adds 5000 times the stage.
                // Example: a score of 12300 at stage 2 gives 10000 + 10000 = 20000.
                nextBossScore = (score / 5000) * 5000 + 5000 * stage;
}

/**
 * Handles an actor or container that has finished, by its kind. It is mostly messages choosing
 * what happens after they close. The player's kind 14 decides between losing a life, the result
 * screen and level complete. Bonus kinds move the cursor on. Popups of kind 128 add their points.
 */
public void reset(Actor actor) {
                switch (actor.getKind()) {
                case 1: // '\001'
                                // Closing the life-lost message clears the enemies and returns the
                                // current target to its plain look before the new player appears.
                                clearSprites();
                                if (currentTarget != null) {
                                                currentTarget.setHorizontalBound(null);
                                                currentTarget.setAnimation(sprites[21]);
                                                currentTarget = null;
                                }
                                createPlayer();
                                world.setFollowTarget(player, offsets, 20);
                                break;

                case 15: // '\017'
                                // The result screen's shapes are released first; the case then
                                // continues into starting the next level.
                                resultContainer.clearChildren();
                                rings = null;
                                resultContainer = null;
                                // falls through

                case 3: // '\003'
                case 7: // '\007'
                                startLevel();
                                createPlayer();
                                showLevelIntro(levelIndex + 1);
                                break;

                case 5: // '\005'
                                state = 6;
                                try {
                                                // Closing the intro message enters play and makes
                                                // the camera follow the player with the margins from
                                                // initGame.
                                                world.setFollowTarget(player, offsets, 20);
                                } catch (Exception exception) {}
                                break;

                case 6: // '\006'
                                loseLife();
                                break;

                case 14: // '\016'
                                // State 4 means the player's exit counts as a lost life; the actor
                                // held in the player's userData is deactivated first. Otherwise
                                // the level was won, and 15 hits or more lead to the result
                                // screen.
                                if (state == 4) {
                                                if (player.userData != null)
                                                                ((Actor) player.userData).deactivate();
                                                loseLife();
                                } else if (hits >= 15)
                                                showResultScreen();
                                else
                                                showLevelComplete();
                                break;

                case 16: // '\020'
                                returnToMenu((short) 12);
                                break;

                case 19: // '\023'
                                // A high score gets message 7 with kind 16, which then leaves to
                                // menu state 12. Any other score goes straight to menu state 1.
                                if (game.isHighScore(score))
                                                showMessage(game.getMessage(7), (short) 16);
                                else
                                                returnToMenu((short) 1);
                                break;

                case 47: // '/'
                case 48: // '0'
                case 49: // '1'
                case 50: // '2'
                case 51: // '3'
                case 53: // '5'
                                selectNextTarget(actor);
                                break;

                case 128: 
                                // Adds the popup's stored points at its own position through the
                                // multiplier-aware addScore.
                                addScore(actor.position[0], actor.position[1], ((Integer) actor.userData)
                                                                .intValue());
                                break;
                }
}

/**
 * The HUD is attached to the game rather than to this screen, so it has to be deactivated here as
 * well.
 */
public void deactivate() {
                super.deactivate();
                hud.deactivate();
}

/**
 * Routes keys by screen state. On the result screen, FIRE closes the container early. On a waiting
 * message, FIRE closes it. While playing, all keys go to the player. Other states ignore keys.
 */
public void handleKey(int key) {
                switch (state) {
                default:
                                break;

                case 15: // '\017'
                                if (key == Canvas.FIRE)
                                                resultContainer.deactivate();
                                break;

                case 18: // '\022'
                                if (key == Canvas.FIRE)
                                                closeMessage();
                                break;
                
                case 6: // '\006'
                                if (player != null)
                                                player.handleKey(key);
                                break;
                }
}

/**
 * Slides the current message off to the left at -10. A region with sub-mode 19 bounds it, and the
 * game-over message (kind 19) uses a region one width closer. The field is cleared, so only a
 * newly shown message can be closed next.
 */
private void closeMessage() {
                Constraint constraint = new LinearMover(messageContainer, 15);
                constraint.setAttribute(3, -10);
                constraint.setAttribute(1, 0);
                constraint.setAttribute(4, 10);
                constraint.setAttribute(10220222, 0);
                messageContainer.setHorizontalBound(constraint);
                if (messageContainer.getKind() != 19)
                                messageContainer.setRegion(0 - width * 2, 0, Integer.MAX_VALUE,
                                                                Integer.MAX_VALUE);
                else
                                messageContainer.setRegion(0 - width, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
                messageContainer.setMode((byte) 19);
                messageContainer.setTimer((short) 0, (byte) 0);
                state = 17;
                messageContainer = null;
}

/**
 * Passes input straight to the player, and does nothing between levels when no player exists.
 */
public void playerInput(int i) {
                if (player != null)
                                player.queueBrake(i);
}

/**
 * Shows a popup of points at (i, j) and adds them times the stage. A value of exactly 1000 uses
 * one stage lower. When the stage used is above 1, a multiplier digit from sprites[2] sits to the
 * right of the number. Example: 200 at stage 3 adds 600, and 1000 at stage 3 adds 2000. The stage
 * is restored afterwards.
 */
public void addScore(int i, int j, int k) {
                NumberDisplay numberdisplay = new NumberDisplay(i, j, 4, sprites[1]);
                numberdisplay.setZeroMode(NumberDisplay.MODE_SHOWN);
                numberdisplay.addSpacing(1);
                numberdisplay.setDelay((short) 18);
                numberdisplay.setValue(k);
                numberdisplay.setHighlight(1);
                numberdisplay.setFlag(1024, true);
                // Centres the number on the x position given.
                numberdisplay.alignRight(i + numberdisplay.getBounds()[2] / 2);
                tileMap.insertItem(numberdisplay);
                int savedStage = stage;
                if (k == 1000)
                                stage--;
                if (stage > 1) {
                                numberdisplay.position[0] -= 5;
                                // Multiplier digit shown next to the points
                                Actor actor = new Actor(0, j, new Animation(sprites[2].getFrame(stage - 2)));
                                actor.alignLeft(numberdisplay.getRight() - 1);
                                actor.setDelay((short) 18);
                                actor.priority = 99;
                                tileMap.insertItem(actor);
                }
                addScore(k * stage);
                stage = savedStage;
}

/**
 * Adds raw points with no multiplier and checks the thresholds. The boss is readied only while the
 * stage is below 5. Each bonus threshold moves by one step per call, so a single large gain that
 * crosses two thresholds readies the bonus once.
 */
public void addScore(int i) {
                score += i;
                if (score >= nextBossScore && stage < 5)
                                bossReady = true;
                if (score >= bigBonusScore) {
                                bigBonusScore += bigBonusStep;
                                bigBonusReady = true;
                }
                if (score >= smallBonusScore) {
                                smallBonusScore += smallBonusStep;
                                smallBonusReady = true;
                }
                updateScoreBar(score);
}

/**
 * Adds a life and shows the player's sprite blinking as it rises from the player's position. It is
 * bounded by a region whose top is -10, with sub-mode 19.
 */
public void gainLife() {
                livesLeft++;
                updateLivesBar(livesLeft);
                Actor actor = new Actor(player.position[0], player.position[1], sprites[30]);
                actor.startBlink((byte) 1);
                Constraint constraint = new LinearMover(actor, 16);
                constraint.setAttribute(3, -5);
                actor.setRegion(Integer.MIN_VALUE, -10, Integer.MAX_VALUE, Integer.MAX_VALUE);
                actor.setSubMode((byte) 19);
                actor.setVerticalBound(constraint);
                tileMap.insertItem(actor);
}

/**
 * Builds the 21-pixel HUD: a background image plus score (7 digits), lives (1), stage (1) and hits
 * (2) displays using the digits in sprites[0]. Each display is aligned twice; the later alignLeft
 * and alignTop calls set fixed x positions 117, 102, 68 and 27 at y 5.
 */
public ChildContainer createHud() throws Exception {
                ChildContainer childcontainer = new ChildContainer(0, 0, game
                                                .getCanvasWidth(), 21);
                childcontainer.setBackColor(new int[] { 20, 101, 17 });
                Actor actor = new Actor(0, 0,
                                                new Animation(GameCanvas.loadImage("s60_HUD.png")));

                actor.alignLeft(0);
                actor.alignTop(0);
                childcontainer.addChild(actor);
                scoreBar = new NumberDisplay(0, 0, 7, sprites[0]);
                livesBar = new NumberDisplay(0, 0, 1, sprites[0]);
                stageBar = new NumberDisplay(0, 0, 1, sprites[0]);
                hitBar = new NumberDisplay(0, 0, 2, sprites[0]);
                scoreBar.alignRight(game.getCanvasWidth() - 2);
                scoreBar.alignTop(1);
                childcontainer.addChild(scoreBar);
                scoreBar.alignLeft(117);
                scoreBar.alignTop(5);
                livesBar.alignRight(scoreBar.getLeft() - 4);
                livesBar.alignTop(1);
                childcontainer.addChild(livesBar);
                livesBar.alignLeft(102);
                livesBar.alignTop(5);
                childcontainer.addChild(stageBar);
                stageBar.alignLeft(68);
                stageBar.alignTop(5);
                hitBar.alignLeft(27);
                hitBar.alignTop(5);
                childcontainer.addChild(hitBar);
                return childcontainer;
}

/**
 * Each HUD setter also sets hud.stateCode to the value initGame uses, before changing the number.
 */
public void updateLivesBar(int i) {
                hud.stateCode = 804003;
                livesBar.setValue(i);
}

public void updateScoreBar(int i) {
                hud.stateCode = 804003;
                scoreBar.setValue(i);
}

public void updateHitBar(int i) {
                hud.stateCode = 804003;
                hitBar.setValue(i);
}

public void updateStageBar(int i) {
                hud.stateCode = 804003;
                stageBar.setValue(i);
}

public void store(Actor actor, Object obj) {}

/**
 * Draws a 10-pixel bar at the given graphics origin. Dark green lines go at y 7, 5, 3 and 1, then
 * a black outline with extra corner pixels. The position arguments are not used.
 */
public boolean draw(Graphics graphics, int i, int j) {
                graphics.setColor(18, 70, 16);
                for (int k = 7; k > 0; k -= 2)
                                graphics.drawLine(0, k, width, k);

                graphics.setColor(0, 0, 0);
                graphics.drawLine(0, 0, width, 0);
                graphics.drawLine(0, 9, width, 9);
                graphics.drawLine(0, 0, 0, 10);
                graphics.drawLine(width - 1, 0, width - 1, 10);
                graphics.drawLine(0, 1, 1, 1);
                graphics.drawLine(0, 8, 1, 8);
                graphics.drawLine(width - 2, 1, width - 1, 1);
                graphics.drawLine(width - 2, 8, width - 1, 8);
                return true;
}

/**
 * Hit tests use the screen's full bounds.
 */
public int[] getHitBounds() {
                return getBounds();
}
}
