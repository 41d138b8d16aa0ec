/*
 * Runs each job a user can do, from start to finish: start() boots BombMIDlet in MicroEmulator's
 * Headless host with the device file, and each test then sends key codes through DisplayAccess as
 * the host would. Keys are handled on the event thread while the game moves on its own, so every
 * key is followed by drain(), which waits for the event queue to empty, and results are polled
 * with waitFor instead of read at once. Progress is judged from the program's own private fields,
 * reached through the field helper: mostly the current screen's kind and the game's state number.
 * stop() halts the canvas after each test.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * One test a job: BombMIDlet started by MicroEmulator's Headless host with device/device.xml,
 * keys sent as the host sends them, results read from the program's own state.
 */
public class JobsTest {

    // key codes of device/device.xml
    static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26, SOFT_LEFT = -1, MENU = 0;

    /**
     * A condition polled by waitFor. It may throw, so a check can also assert along the way.
     */
    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Handles to the MIDlet started for the current test; start sets them again for every test.
     */
    MIDlet midlet;
    MIDletAccess access;
    DisplayAccess display;
    BombCanvas canvas;

    @Before
    public void start() throws Exception {
        // The lines that follow expect the MIDlet to be current once main returns. The 132 x 176
        // screen and the key codes above come from the device file named here.
        Headless.main(new String[] { "--device", "device/device.xml", "--usesystemclassloader", "--quiet", "BombMIDlet" });
        midlet = MIDletBridge.getCurrentMIDlet();
        access = MIDletBridge.getMIDletAccess(midlet);
        display = access.getDisplayAccess();
        // Lets pending events finish before the current Displayable is read; it must be the
        // BombCanvas.
        drain();
        canvas = (BombCanvas) display.getCurrent();
    }

    @After
    public void stop() {
        canvas.stop();
    }

    // ---- host helpers

    void drain() throws Exception {
        // callSerially runs the Runnable after the events already queued, so when the latch opens
        // every earlier key event has been handled. If that takes longer than five seconds, the
        // test fails.
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        assertTrue("event thread stuck", done.await(5, TimeUnit.SECONDS));
    }

    void hold(int key, long ms) throws Exception {
        // The key stays down for ms, so the game loop, which runs on its own, sees it held over
        // several frames.
        display.keyPressed(key);
        drain();
        Thread.sleep(ms);
        display.keyReleased(key);
        drain();
        // A pause after the release, before the next key is sent.
        Thread.sleep(150);
    }

    void press(int key) throws Exception {
        // A short press is a 150 ms hold.
        hold(key, 150);
    }

    void waitFor(String what, long ms, Check check) throws Exception {
        // Polls every 20 ms. The check runs once more after the deadline before the assert fails,
        // so a condition met just in time still passes.
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The options list is answered as the host does: the choice, then commandAction on the event thread. */
    void choose(final Displayable list, final int index, final Command command) throws Exception {
        // Sets the selection and calls commandAction in one event on the event thread, in the
        // order the host uses; drain then waits for it to finish.
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                // Only a List has a selection to set; for other Displayables the index is ignored.
                if (list instanceof List) {
                    ((List) list).setSelectedIndex(index, true);
                }
                canvas.commandAction(command, list);
            }
        });
        drain();
    }

    static Object field(Object owner, String name) throws Exception {
        // owner may be a Class, for a static field, or an object. The search climbs the
        // superclasses until one declares the name, and statics are read with a null owner.
        Class c = owner instanceof Class ? (Class) owner : owner.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner instanceof Class ? null : owner);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
    }

    ChildContainer screen() throws Exception {
        // currentScreen is null before any screen is shown, which state() turns into -1.
        return (ChildContainer) field(canvas, "currentScreen");
    }

    int state() throws Exception {
        ChildContainer s = screen();
        // The screen's kind is the state number the tests wait for. The waitFor labels name them:
        // 13 is the intro, 1 the menu, 2 the game, 5 info, 11 scores and 12 name entry.
        return s == null ? -1 : s.getKind();
    }

    int selected() throws Exception {
        return ((Integer) field(canvas, "selectedIndex")).intValue();
    }

    static int countChildren(ChildContainer c) throws Exception {
        int n = 0;
        // Walks the sibling chain from firstChild through next.
        for (Actor a = (Actor) field(c, "firstChild"); a != null; a = a.next) {
            n++;
        }
        return n;
    }

    void toMenu() throws Exception {
        waitFor("intro", 3000, () -> state() == 13);
        // 35 is the MIDP code of the pound key; it stands in here for the "any key" that leaves
        // the intro.
        press(35);
        waitFor("menu", 3000, () -> state() == 1);
    }

    /** Chooses a menu button: the chosen item blinks, the cursor leaves, then the screen follows. */
    void chooseButton(int index, int nextState) throws Exception {
        // DOWN wraps from the last item, 4, back to 0, so the loop reaches any index. The 10 s
        // wait covers the blink and the cursor leaving before the screen changes.
        while (selected() != index) {
            press(DOWN);
        }
        press(FIRE);
        waitFor("state " + nextState, 10000, () -> state() == nextState);
    }

    GameScreen startGame() throws Exception {
        toMenu();
        chooseButton(0, 2);
        return (GameScreen) screen();
    }

    /** Waits for the level message to arrive and closes it with fire, as a player does. */
    void closeMessage(GameScreen game, int nextState) throws Exception {
        // State 18 shows the message and 6 is play, the state callers pass once it closes.
        waitFor("message in", 8000, () -> game.state == 18);
        press(FIRE);
        waitFor("state " + nextState, 8000, () -> game.state == nextState);
    }

    static byte[] scoreRecord() throws Exception {
        // Reads the first record of the store; the score code keeps a single record.
        RecordStore rs = RecordStore.openRecordStore("h", false);
        RecordEnumeration re = rs.enumerateRecords(null, null, false);
        byte[] data = rs.getRecord(re.nextRecordId());
        rs.closeRecordStore();
        return data;
    }

    // ---- the jobs

    @Test
    public void startShowsTheIntroAndAnyKeyTheMenu() throws Exception {
        // The canvas fills the whole 132 x 176 screen of the device file.
        assertEquals(132, canvas.getWidth());
        assertEquals(176, canvas.getHeight());
        toMenu();
        // The menu opens with the first item selected.
        assertEquals(0, selected());
    }

    @Test
    public void menuArrowsMoveTheSelectionAndFireOpensTheChosenScreen() throws Exception {
        toMenu();
        ChildContainer panel = (ChildContainer) field(canvas, "menuPanel");
        Actor[] items = (Actor[]) field(canvas, "menuItems");
        // Traced: DOWN goes 0 to 1, RIGHT 1 to 2, UP 2 to 1, LEFT 1 to 0, UP wraps 0 to 4, DOWN
        // wraps 4 to 0, and DOWN goes 0 to 1. RIGHT and LEFT move like DOWN and UP.
        int[] keys = { DOWN, RIGHT, UP, LEFT, UP, DOWN, DOWN };
        int[] expected = { 1, 2, 1, 0, 4, 0, 1 };
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
            assertEquals(expected[i], selected());
            // The panel shows the selected item's animation, so the two are the same object.
            assertSame(items[expected[i]].getAnimation(), panel.getAnimation());
        }
        press(FIRE);
        // the screen follows only after the chosen item and the cursor have gone; arrows meanwhile
        // are ignored
        assertEquals(1, state());
        press(UP);
        press(DOWN);
        // Still 1: the UP and DOWN pressed while the menu was leaving changed nothing.
        assertEquals(1, selected());
        waitFor("info screen", 10000, () -> state() == 5);
    }

    @Test
    public void soundButtonTogglesAndKeepsTheChoiceInTheRecordStore() throws Exception {
        toMenu();
        assertTrue(GameCanvas.soundEnabled);
        while (selected() != 3) {
            press(DOWN);
        }
        // Fire on item 3 toggles sound at once and rewrites the score record. Its first byte is
        // the sound flag written by writeBoolean: 0 for off, 1 for on.
        press(FIRE);
        assertFalse(GameCanvas.soundEnabled);
        assertEquals(0, scoreRecord()[0]);
        press(FIRE);
        assertTrue(GameCanvas.soundEnabled);
        assertEquals(1, scoreRecord()[0]);
        // A second later the menu is still showing, because this button opens no screen.
        Thread.sleep(1000);
        assertEquals("the sound button never leaves the menu", 1, state());
    }

    @Test
    public void infoScreenShowsItsLinesScrollsAndFireGoesBack() throws Exception {
        toMenu();
        chooseButton(1, 5);
        ChildContainer lines = (ChildContainer) field(canvas, "scrollPanel");
        // Six lines of text, the same count the options Info form holds.
        assertEquals(6, countChildren(lines));
        assertEquals(0, lines.position[1]);
        // Holding DOWN scrolls the lines up, so their y drops below 0.
        hold(DOWN, 500);
        int scrolled = lines.position[1];
        assertTrue("scrolled up by " + scrolled, scrolled < 0);
        // Holding UP three times as long brings them back to exactly 0, so scrolling stops at the
        // top.
        hold(UP, 1500);
        assertEquals(0, lines.position[1]);
        press(FIRE);
        waitFor("menu", 3000, () -> state() == 1);
    }

    @Test
    public void scoresScreenShowsTheTableFromTheRecordStore() throws Exception {
        toMenu();
        // the record as saveScore writes it: sound flag, 7 name chars, then 10 scores, lowest first
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The layout that DataRulesTest.scoreTable checks: 1 + 14 + 10 x 11 = 125 bytes. Each
        // name, "NAME" + i plus two spaces, is 7 bytes.
        out.writeBoolean(true);
        for (int i = 0; i < 7; i++) {
            out.writeChar('A');
        }
        for (int i = 0; i < 10; i++) {
            out.writeInt(i * 100);
            out.write(("NAME" + i + "  ").getBytes());
        }
        // The store already holds its one record, written when the canvas loaded the scores, so
        // setRecord replaces it in place.
        RecordStore rs = RecordStore.openRecordStore("h", true);
        RecordEnumeration re = rs.enumerateRecords(null, null, false);
        rs.setRecord(re.nextRecordId(), bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();

        // Opening the scores screen reads the table from the store, so scores[9] is the 900
        // written for i = 9.
        chooseButton(2, 11);
        // One line for each entry of the table.
        assertEquals(10, countChildren((ChildContainer) field(canvas, "scrollPanel")));
        int[] scores = (int[]) field(BombCanvas.class, "scores");
        assertEquals(900, scores[9]);
        assertEquals(0, scores[0]);
        press(FIRE);
        waitFor("menu", 3000, () -> state() == 1);
    }

    /** Puts the player on an actor of the level, as running and jumping there would. */
    static void moveOnto(LevelScreen player, Actor actor) {
        // Sets the coordinates in place in the player's position array, so the game sees the move
        // on its next frame. Callers repeat this on every poll while the actor moves.
        player.position[1] = actor.position[1];
        player.position[0] = actor.position[0];
    }

    Actor activeOfKind(GameScreen game, int kind) throws Exception {
        // activeSprites may hold null slots, which are skipped; the first actor of the kind is
        // returned, or null if none is found.
        Actor[] active = (Actor[]) field(game, "activeSprites");
        for (int i = 0; i < active.length; i++) {
            if (active[i] != null && active[i].getKind() == kind) {
                return active[i];
            }
        }
        return null;
    }

    @Test
    public void playLoadsTheLevelThePlayerRunsJumpsScoresAndTheTurretThrows() throws Exception {
        GameScreen game = startGame();
        // Level 0 places 24 targets, as DataRulesTest also finds.
        assertEquals(24, game.targetCount);
        assertTrue(((Actor[]) field(game, "blockers")).length > 0);
        assertTrue(((Actor[]) field(game, "turrets")).length > 0);
        closeMessage(game, 6);
        LevelScreen player = game.player;
        // runs left along the floor, taking the targets on its way
        int x = player.position[0];
        // Held for 1.5 s along the floor from the start point, the player must cover more than 40
        // px.
        hold(LEFT, 1500);
        assertTrue(player.position[0] < x - 40);
        waitFor("score", 3000, () -> GameScreen.score >= 100);
        // jumps on the release of up
        int y = player.position[1];
        // The jump starts when UP is released, so a full press is sent and then a rise of more
        // than 20 px, with y falling, is polled.
        press(UP);
        waitFor("jump", 2000, () -> player.position[1] < y - 20);
        // a turret throws an enemy
        waitFor("a thrown enemy", 10000, () -> ((Integer) field(game, "activeCount")).intValue() > 0);
        // passing a score threshold arms a pick-up, thrown next; touching it raises the stage
        game.addScore(5000);
        // Kind 47 is the pick-up armed by the addScore above; it is thrown like an enemy and shows
        // up among the active sprites.
        waitFor("pick-up", 15000, () -> activeOfKind(game, 47) != null);
        Actor pickUp = activeOfKind(game, 47);
        // The pick-up keeps moving, so the player is moved onto it at every poll until the stage
        // reaches 2.
        waitFor("stage 2", 3000, () -> {
            moveOnto(player, pickUp);
            return game.stage == 2;
        });
    }

    @Test
    public void theFreezePickUpStopsTheEnemiesInPlaceAndThePlayGoesOnAfterThePause() throws Exception {
        GameScreen game = startGame();
        closeMessage(game, 6);
        LevelScreen player = game.player;
        // Waits for an actor of kind 36 whose horizontal bound is no longer null.
        waitFor("a walker", 20000, () -> {
            Actor walker = activeOfKind(game, 36);
            return walker != null && walker.getHorizontalBound() != null;
        });
        Actor walker = activeOfKind(game, 36);
        // a combo of 20 arms the freeze pick-up, thrown next
        Field special = GameScreen.class.getDeclaredField("specialReady");
        special.setAccessible(true);
        special.setBoolean(game, true);
        waitFor("freeze pick-up", 15000, () -> activeOfKind(game, 49) != null);
        Actor pickUp = activeOfKind(game, 49);
        // Touching the kind 49 pick-up sets game.paused.
        waitFor("pause", 3000, () -> {
            moveOnto(player, pickUp);
            return game.paused;
        });
        int x = walker.position[0], y = walker.position[1];
        // Each poll during the pause also asserts that the walker has not moved, so a single frame
        // of movement fails the test.
        waitFor("pause end", 15000, () -> {
            assertEquals("the walker keeps its place", x, walker.position[0]);
            assertEquals(y, walker.position[1]);
            return !game.paused;
        });
        int frames = canvas.frameCount;
        // More than five frames after the pause ends, play is still in state 6.
        waitFor("frames", 2000, () -> canvas.frameCount > frames + 5);
        assertEquals(6, game.state);
        Animation look = walker.getAnimation();
        // sprites[8] and sprites[9] are the two looks the test accepts for a walker after the
        // freeze.
        assertTrue("the walker takes back its own look", look == game.sprites[8] || look == game.sprites[9]);
    }

    @Test
    public void losingTheLastLifeEndsTheGameAndAHighScoreIsNamedSavedAndShown() throws Exception {
        GameScreen game = startGame();
        closeMessage(game, 6);
        hold(LEFT, 1500);
        waitFor("score", 3000, () -> GameScreen.score > 0);
        // livesLeft is set to 0 so that the next hit ends the game.
        Field lives = GameScreen.class.getDeclaredField("livesLeft");
        lives.setAccessible(true);
        lives.setInt(game, 0);
        // a thrown enemy falling on the player takes its life
        waitFor("a thrown enemy", 10000, () -> activeOfKind(game, 36) != null);
        Actor enemy = activeOfKind(game, 36);
        // The enemy moves, so the player is put on it at each poll until state 4, the hit, is
        // reached.
        waitFor("player hit", 3000, () -> {
            moveOnto(game.player, enemy);
            return game.state == 4;
        });
        // 17 is the state reached once the game-over message is closed.
        closeMessage(game, 17);
        // the high-score prompt, then name entry
        waitFor("high-score prompt", 10000, () -> game.state == 18);
        press(FIRE);
        waitFor("name entry", 10000, () -> state() == 12);
        // UP, RIGHT, UP edit the name before FIRE saves it; the record below shows "BA" followed
        // by five spaces.
        press(UP);
        press(RIGHT);
        press(UP);
        press(FIRE);
        waitFor("scores", 3000, () -> state() == 11);
        int score = GameScreen.score;
        int[] scores = (int[]) field(BombCanvas.class, "scores");
        // The new score is the highest, so it sits at index 9, the end of the lowest-first table.
        assertEquals(score, scores[9]);
        byte[] record = scoreRecord();
        // Entry 9 starts after the flag, the 14 bytes of name chars and nine 11-byte entries: 1 +
        // 14 + 99 = 114.
        int last = 1 + 14 + 9 * 11;
        // The score is a big-endian int, as DataOutputStream.writeInt writes it; & 255 removes
        // each byte's sign.
        assertEquals(score, ((record[last] & 255) << 24) | ((record[last + 1] & 255) << 16)
                | ((record[last + 2] & 255) << 8) | (record[last + 3] & 255));
        assertEquals("BA     ", new String(record, last + 4, 7));
    }

    @Test
    public void takingTheLastTargetCompletesTheLevelWithABonusAndTheNextLevelStarts() throws Exception {
        GameScreen game = startGame();
        closeMessage(game, 6);
        Field hits = GameScreen.class.getDeclaredField("hits");
        hits.setAccessible(true);
        // the first target taken picks the current one; each current one taken counts a hit
        moveOnto(game.player, game.targets[0]);
        waitFor("first target", 3000, () -> game.currentTarget != null);
        // Each pass waits until the current target changes or play ends, moving the player onto it
        // at each poll.
        while (game.state == 6) {
            Actor target = game.currentTarget;
            waitFor("target taken", 3000, () -> {
                moveOnto(game.player, target);
                return game.currentTarget != target || game.state != 6;
            });
        }
        assertEquals(3, game.state);
        // 23 hits for 24 targets, because the first touch only picks the current target.
        assertEquals(23, hits.getInt(game));
        Thread.sleep(1000); // the last score pop-up
        int score = GameScreen.score;
        // showResultScreen sets state 15 before it adds the bonus
        waitFor("bonus result", 20000, () -> game.state == 15 && GameScreen.score > score);
        // The level bonus is 50000.
        assertEquals(score + 50000, GameScreen.score);
        press(FIRE);
        waitFor("next level", 5000, () -> game.levelIndex == 1 && game.state == 17);
        // targetCount keeps counting across levels: 24 from level 0 plus 24 now gives 48.
        assertEquals("the next level placed its 24 targets", 48, game.targetCount);
    }

    @Test
    public void softKeyParksTheGameAndTheFirstButtonResumesIt() throws Exception {
        GameScreen game = startGame();
        closeMessage(game, 6);
        // The left soft key, -1 in the device file, leaves play for the menu and keeps the game as
        // savedScreen.
        press(SOFT_LEFT);
        waitFor("menu", 3000, () -> state() == 1);
        assertSame(game, field(canvas, "savedScreen"));
        Animation[] buttons = (Animation[]) field(canvas, "buttonSprites");
        // With a game saved, the first menu item shows buttonSprites[1], the Resume button.
        assertSame("the first button reads Resume", buttons[1], ((Actor[]) field(canvas, "menuItems"))[0].getAnimation());
        chooseButton(0, 2);
        // Resuming returns the very same GameScreen, still in play state 6.
        assertSame(game, screen());
        assertEquals(6, game.state);
    }

    @Test
    public void optionsListOffersEachChoiceOutsideAGameAndInOne() throws Exception {
        toMenu();
        // Key 0 is the menu key of the device file; the canvas answers with a List of options and
        // pauses.
        press(MENU);
        waitFor("options", 3000, () -> display.getCurrent() instanceof List);
        List list = (List) display.getCurrent();
        // Outside a game, the list offers menu labels 0, 2, 3, 4 and 6, in that order.
        String[] labels = { canvas.getMenuLabel(0), canvas.getMenuLabel(2), canvas.getMenuLabel(3),
                canvas.getMenuLabel(4), canvas.getMenuLabel(6) };
        assertEquals(labels.length, list.size());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], list.getString(i));
        }
        assertTrue(canvas.paused);
        // Sound toggles in place
        choose(list, 3, List.SELECT_COMMAND);
        assertFalse(GameCanvas.soundEnabled);
        assertEquals(canvas.getMenuLabel(5), list.getString(3));
        assertSame(list, display.getCurrent());
        // Info shows the form, whose Back returns to a new options list
        choose(list, 1, List.SELECT_COMMAND);
        waitFor("info form", 3000, () -> display.getCurrent() instanceof Form);
        // The form holds the six info lines.
        assertEquals(6, ((Form) display.getCurrent()).size());
        // A fresh BACK command answers the form; the index is unused because the Displayable is
        // not a List.
        choose(display.getCurrent(), 0, new Command("Back", Command.BACK, 1));
        waitFor("options", 3000, () -> display.getCurrent() instanceof List);
        // Scores shows the score screen on the canvas
        choose(display.getCurrent(), 2, List.SELECT_COMMAND);
        waitFor("canvas", 3000, () -> display.getCurrent() == canvas);
        assertFalse(canvas.paused);
        waitFor("scores", 3000, () -> state() == 11);
        // Play starts a game
        press(MENU);
        waitFor("options", 3000, () -> display.getCurrent() instanceof List);
        choose(display.getCurrent(), 0, List.SELECT_COMMAND);
        waitFor("game", 5000, () -> state() == 2);
        GameScreen game = (GameScreen) screen();

        // in a game: Resume, Main menu, Sound, Exit
        press(MENU);
        waitFor("options", 3000, () -> display.getCurrent() instanceof List);
        list = (List) display.getCurrent();
        // In a game the list has four entries: labels 1 and 7 first, then Sound and Exit.
        assertEquals(4, list.size());
        assertEquals(canvas.getMenuLabel(1), list.getString(0));
        assertEquals(canvas.getMenuLabel(7), list.getString(1));
        // Index 2 turns sound back on, undoing the change above.
        choose(list, 2, List.SELECT_COMMAND);
        assertTrue(GameCanvas.soundEnabled);
        // Index 0 resumes: the canvas shows again, unpaused, with the same game.
        choose(list, 0, List.SELECT_COMMAND);
        waitFor("canvas", 3000, () -> display.getCurrent() == canvas);
        assertFalse(canvas.paused);
        assertSame(game, screen());
        press(MENU);
        waitFor("options", 3000, () -> display.getCurrent() instanceof List);
        // Index 1 leaves the game for the main menu.
        choose(display.getCurrent(), 1, List.SELECT_COMMAND);
        waitFor("menu", 3000, () -> state() == 1);
    }

    @Test
    public void hostPausesAndResumesTheMidletAndExitEndsIt() throws Exception {
        toMenu();
        // pauseApp, called as the host calls it, sets paused and stops frames, so frameCount stays
        // the same over 300 ms.
        access.pauseApp();
        assertTrue(canvas.paused);
        int frames = canvas.frameCount;
        Thread.sleep(300);
        assertEquals(frames, canvas.frameCount);
        access.startApp();
        assertFalse(canvas.paused);
        // After startApp, frames are counted again.
        waitFor("frames", 2000, () -> canvas.frameCount > frames);
        chooseButtonExit();
    }

    void chooseButtonExit() throws Exception {
        // UP from the first item wraps straight to item 4, Exit.
        while (selected() != 4) {
            press(UP);
        }
        press(FIRE);
        // stop() clears running just before notifyDestroyed, so wait for both.
        waitFor("exit", 10000, () -> !((Boolean) field(canvas, "running")).booleanValue()
                && MIDletBridge.getCurrentMIDlet() != midlet);
        // Once the MIDlet is destroyed, the host no longer reports it as current.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
