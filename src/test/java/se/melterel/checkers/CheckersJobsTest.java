/*
 * Drives the Checkers MIDlet end to end inside MicroEmulator's headless host and checks its menus,
 * moves, saved records and lifecycle. The host is launched once for the class. Before each later
 * test the record stores are deleted and the MIDlet is relaunched, so every test begins from a
 * first start. All input goes through the current MIDlet's DisplayAccess, and every input helper
 * ends with sync, so assertions read state only after the event thread has handled the input. The
 * game's classes live in the MIDlet's own class loader, so the test finds them by name and reads
 * fields and calls methods by reflection.
 */
package se.melterel.checkers;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * One test a job of shared/JOBS.md: the MIDlet runs in MicroEmulator's headless launcher with its
 * own class loader, keys, taps and commands go through the host's display, and the game's state is
 * read by reflection.
 */
public class CheckersJobsTest {
    /**
     * Static so the host is launched only by the first test; later tests reuse it and restart only
     * the MIDlet.
     */
    private static boolean hostStarted;
    /**
     * Replaced on every attach, because each restart creates a new MIDlet instance.
     */
    private Object midlet;
    private DisplayAccess display;

    @Before
    public void startWithEmptyStores() throws Exception {
        if (hostStarted) {
            // Stores are deleted before the restart so the new instance finds neither saved
            // options nor a saved game.
            MIDletBridge.getRecordStoreManager().deleteStores();
            restart();
        } else {
            Headless.main(new String[] {"--rms", "memory", "se.melterel.checkers.Checkers"});
            hostStarted = true;
            attach();
        }
    }

    /** Closes the MIDlet and starts it again in a new class loader; record stores stay. */
    private void restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // Must follow initMIDlet, because the old midlet and display references belong to the
        // instance that was closed.
        attach();
    }

    /**
     * Refreshes the cached MIDlet and display after any launch, then waits until the first screen
     * is handled and painted.
     */
    private void attach() throws Exception {
        midlet = MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        sync();
    }

    /** Waits until the host's event thread has handled everything sent so far, paints too. */
    private void sync() throws Exception {
        // A second pass waits for events posted while the first batch was handled, and for the
        // repaints they asked for.
        for (int pass = 0; pass < 2; pass++) {
            CountDownLatch done = new CountDownLatch(1);
            // callSerially runs the countdown on the event thread after the events already queued,
            // so the latch opens only once those are handled.
            Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(done::countDown);
            // A hang fails the test after two minutes instead of blocking it forever.
            assertTrue(done.await(120, TimeUnit.SECONDS));
            display.serviceRepaints();
        }
    }

    /**
     * Each character is sent as its own key code, so "85" presses 8 and then 5, with a sync after
     * each.
     */
    private void keys(String digits) throws Exception {
        for (char key : digits.toCharArray()) {
            display.keyPressed(key);
            sync();
        }
    }

    private void tap(int x, int y) throws Exception {
        display.pointerPressed(x, y);
        sync();
    }

    private void command(String name) throws Exception {
        // Fires the very Command object held in a static field of GameController, the one the game
        // compares against, on the screen now shown.
        display.commandAction((Command) get(game("unnamed.GameController"), name), display.getCurrent());
        sync();
    }

    private Class<?> game(String name) throws Exception {
        // The test's own class loader would give a separate class whose static fields are not
        // those of the running game.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    private Field field(Object owner, String name) throws Exception {
        // Accepts a Class for static fields or an instance for instance fields, and walks up the
        // superclasses until one declares the name.
        for (Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // After the top class is searched, NoSuchFieldException is rethrown.
                if (c.getSuperclass() == null)
                    throw e;
            }
        }
    }

    private Object get(Object owner, String name) throws Exception {
        // A Class owner means a static field, which reflection reads with a null receiver.
        return field(owner, name).get(owner instanceof Class ? null : owner);
    }

    private void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner instanceof Class ? null : owner, value);
    }

    private Object call(Object owner, String name, Object... args) throws Exception {
        // Only public methods are searched, matched by name and argument count; the first match
        // wins, and invoke unboxes the arguments.
        for (Method m : (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length)
                return m.invoke(owner instanceof Class ? null : owner, args);
        throw new NoSuchMethodException(name);
    }

    private String text(int index) throws Exception {
        // Indexes the game's loaded string table; the start test checks that the first 20 entries
        // are not empty.
        return ((String[]) get(game("unnamed.Strings"), "strings"))[index];
    }

    private List<String> menu() throws Exception {
        List<String> texts = new ArrayList<>();
        // Reads the static item list, so the texts are those of whichever menu the game holds now.
        for (Object item : (Vector<?>) get(game("unnamed.MenuItem"), "items"))
            texts.add((String) get(item, "text"));
        return texts;
    }

    private List<String> mainMenu(boolean resume) throws Exception {
        // Strings 2 to 5 make up the main menu, with string 1 put first when a saved game can be
        // resumed.
        List<String> texts = new ArrayList<>(Arrays.asList(text(2), text(3), text(4), text(5)));
        if (resume)
            texts.add(0, text(1));
        return texts;
    }

    private int selected() throws Exception {
        return (Integer) get(game("unnamed.MenuItem"), "selectedIndex");
    }

    private String current() {
        return display.getCurrent().getClass().getName();
    }

    /** True when the host's screen holds a pixel of this colour. */
    private boolean screenShows(int rgb) throws Exception {
        Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        // One int per pixel, row by row, with the scan length equal to the width.
        int[] pixels = new int[screen.getWidth() * screen.getHeight()];
        screen.getRGB(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        for (int pixel : pixels)
            if ((pixel & 0xffffff) == rgb)
                return true;
        return false;
    }

    private byte[] record(String store) throws Exception {
        // A missing store gives null without opening it; otherwise record 1, the first ID a store
        // hands out, is returned.
        if (!Arrays.asList(MIDletBridge.getRecordStoreManager().listRecordStores()).contains(store))
            return null;
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    private void writeRecord(String store, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        // Overwrites record 1 when the store has records, or adds the first record, which then
        // gets ID 1.
        if (rs.getNumRecords() > 0)
            rs.setRecord(1, data, 0, data.length);
        else
            rs.addRecord(data, 0, data.length);
        rs.closeRecordStore();
    }

    private Object player(int index) throws Exception {
        return ((Object[]) get(midlet, "players"))[index];
    }

    private byte turn() throws Exception {
        return (Byte) get(midlet, "turn");
    }

    private long[] board(Object board) throws Exception {
        // Occupied, red and king bitboards, in that order, so whole positions can be compared as
        // arrays.
        return new long[] {(Long) call(board, "getOccupied"), (Long) call(board, "getRed"), (Long) call(board, "getKings")};
    }

    private int piece(Object board, Object square) throws Exception {
        // The square comes back boxed as a Byte; it is unboxed and widened to int for getPiece's
        // int parameter.
        return (Byte) call(board, "getPiece", (int) (Byte) square);
    }

    private byte cursor() throws Exception {
        // -1 means the path is complete; enterMove waits for it.
        return (Byte) get(game("unnamed.GameController"), "cursor");
    }

    /** FIRE until the path is whole, then confirms it with FIRE or with the OK command. */
    private void enterMove(boolean withOk) throws Exception {
        // Capped at 12 presses so a cursor that never reaches -1 fails the assert below instead of
        // looping forever.
        for (int i = 0; i < 12 && cursor() != -1; i++)
            keys("5");
        assertEquals(-1, cursor());
        if (withOk)
            command("okCommand");
        else
            keys("5");
    }

    /** The game-over alert names the winner, the saved game is gone and the main menu is back. */
    private void assertGameOver(String winner) throws Exception {
        assertTrue(display.getCurrent() instanceof Alert);
        assertEquals(winner, ((Alert) display.getCurrent()).getString());
        assertNull(record("Resume"));
        assertEquals(mainMenu(false), menu());
    }

    @Test
    public void startLoadsSettingsAndStringsAndShowsSplashTitleAndMenu() throws Exception {
        // The first screen after start is the menu canvas.
        assertEquals("unnamed.ScreenCanvas", current());
        for (int i = 0; i < 20; i++)
            assertFalse("string " + i, text(i).isEmpty());
        // The splash title screen draws an Image first and then string 0.
        Vector<?> drawables = (Vector<?>) get(get(midlet.getClass(), "menuCanvas"), "drawables");
        assertTrue(get(drawables.elementAt(0), "content") instanceof Image);
        assertEquals(text(0), get(drawables.elementAt(1), "content"));
        assertEquals(mainMenu(false), menu());
        // The first start writes the default options record.
        assertArrayEquals(new byte[] {0, 1}, record("Checkers"));
    }

    @Test
    public void menuHighlightWrapsBothWaysAndTapChooses() throws Exception {
        // Key 2 moves up and key 8 moves down, wrapping: up from 0 gives 3, the last of four
        // items; down from 3 gives 0; two more downs give 2.
        keys("2");
        assertEquals(3, selected());
        keys("8");
        assertEquals(0, selected());
        keys("88");
        assertEquals(2, selected());
        int lineHeight = (Integer) get(game("unnamed.MenuItem"), "lineHeight");
        // Lands on the third line, two line heights below the first; choosing it opens the
        // three-item options menu.
        tap(41, 25 + 2 * lineHeight + 2);
        assertEquals(3, menu().size());
        assertTrue(menu().get(0).startsWith(text(6)));
        assertEquals(text(5), menu().get(2));
    }

    @Test
    public void computerAnswersThePersonsMoveWithSlideAndThinkingMessageCleared() throws Exception {
        set(midlet.getClass(), "animationOn", true);
        keys("5");
        assertEquals("unnamed.BoardCanvas", current());
        assertEquals("unnamed.GameController", player(0).getClass().getName());
        assertEquals("unnamed.ComputerGameController", player(1).getClass().getName());
        assertEquals(0, turn());
        set(player(1), "bestMove", null);
        enterMove(true);
        Object answer = get(player(1), "bestMove");
        assertNotNull(answer);
        // The turn is back at 0 only once the computer has both chosen and made its reply.
        assertEquals(0, turn());
        Object board = get(midlet, "board");
        // The reply's first square is now empty and its last square holds a piece, so the move was
        // applied to the real board.
        assertEquals(0, piece(board, call(answer, "getSquare", (byte) 0)));
        assertNotEquals(0, piece(board, call(answer, "getLastSquare")));
        assertNull(get(call(game("unnamed.BoardCanvas"), "getCanvas"), "message"));
        assertEquals(-1, get(call(game("unnamed.BoardCanvas"), "getCanvas"), "animX"));
    }

    @Test
    public void twoPeopleEnterTheirMovesInTurn() throws Exception {
        // The second menu item starts a game in which player 1 is also a GameController.
        keys("85");
        assertEquals("unnamed.GameController", player(1).getClass().getName());
        byte first = turn();
        enterMove(false);
        assertEquals(1 - first, turn());
        // The board canvas now takes input from the other side's controller.
        assertSame(player(1 - first), get(game("unnamed.BoardCanvas"), "controller"));
        enterMove(false);
        assertEquals(first, turn());
    }

    @Test
    public void cursorKeysTapsPreviewAndUndoBuildTheMove() throws Exception {
        keys("85");
        byte first = turn();
        Object canvas = call(game("unnamed.BoardCanvas"), "getCanvas");
        boolean[] legal = (boolean[]) get(game("unnamed.GameController"), "legalTargets");
        byte start = cursor();
        keys("6");
        // Key 6 moves the cursor to a column further right, still on a legal target.
        assertTrue(cursor() % 8 > start % 8);
        assertTrue(legal[cursor()]);
        keys("5");
        Object path = get(game("unnamed.GameController"), "currentPath");
        assertTrue((Byte) call(path, "getLength") >= 1);
        // Undo empties the path, and the canvas shows the game's own board again.
        command("undoCommand");
        assertEquals(0, (byte) (Byte) call(get(game("unnamed.GameController"), "currentPath"), "getLength"));
        assertSame(get(midlet, "board"), get(canvas, "board"));

        // Taps the lowest legal target each round until the path is complete, capped at 12 taps
        // like enterMove.
        for (int i = 0; i < 12 && cursor() != -1; i++) {
            int square = 0;
            while (!legal[square])
                square++;
            int[] origin = (int[]) call(game("unnamed.BoardCanvas"), "squareOrigin", square);
            tap(origin[0] + 2, origin[1] + 2);
        }
        Object preview = get(canvas, "board");
        Object path2 = get(game("unnamed.GameController"), "currentPath");
        // While a complete path waits to be confirmed, the canvas draws a separate preview board
        // with the move already made.
        assertNotSame(get(midlet, "board"), preview);
        assertNotEquals(0, piece(preview, call(path2, "getLastSquare")));
        // A tap at the top-left corner confirms the move and hands the turn over.
        tap(0, 0);
        assertEquals(1 - first, turn());
    }

    @Test
    public void sideWithNoMoveLosesAndTheAlertNamesTheWinner() throws Exception {
        // The person, to move, has the red bit at 49; the other side's only piece is at 42.
        byte[] game = new byte[28];
        game[0] = 1;
        game[2] = 2;
        game[3] = 1;
        game[4 + 5] = 0x04;
        game[4 + 6] = 0x02;
        game[12 + 6] = 0x02;
        // The 28-byte record has the length a saved game has in the resume test; restart makes the
        // new instance read it.
        writeRecord("Resume", game);
        restart();
        keys("5");
        // The capture over 42 is the only legal move.
        assertEquals("[Move: 49:35]", String.valueOf(get(game("unnamed.GameController"), "moveList")));
        keys("5");
        // One press takes the cursor to the capture's first square and the next completes the
        // path; the third confirms it.
        assertEquals(-1, cursor());
        keys("5");
        assertGameOver(text(11));
    }

    @Test
    public void menuKeepsTheSavedGameAndResignEndsIt() throws Exception {
        keys("85");
        enterMove(false);
        command("menuCommand");
        assertEquals("unnamed.ScreenCanvas", current());
        assertEquals(mainMenu(true), menu());
        // This colour is on screen over the menu and gone once the new game's board is drawn.
        assertTrue(screenShows(0x116c2d));
        keys("85");
        assertFalse("the new game's board covers the menu", screenShows(0x116c2d));
        assertEquals(0, turn());
        command("resignCommand");
        boolean personRed = (Boolean) call(player(0), "getPlaysRed");
        assertGameOver(text(personRed ? 12 : 11));
    }

    @Test
    public void resumeAfterRestartRestoresBoardOpponentSideToMoveAndDifficulty() throws Exception {
        keys("5");
        enterMove(false);
        long[] saved = board(get(midlet, "board"));
        boolean personRed = (Boolean) call(player(0), "getPlaysRed");
        // Making a move leaves a 28-byte saved game.
        assertEquals(28, record("Resume").length);
        command("menuCommand");
        // Leaves for the menu, opens the options, steps the second option and goes back, so
        // difficulty becomes 2 after the save.
        keys("8885" + "86" + "85");
        assertEquals(2, (byte) (Byte) get(midlet.getClass(), "difficulty"));
        restart();
        assertEquals(mainMenu(true), menu());
        keys("5");
        assertEquals("unnamed.BoardCanvas", current());
        assertArrayEquals(saved, board(get(midlet, "board")));
        assertEquals(0, turn());
        assertEquals("unnamed.ComputerGameController", player(1).getClass().getName());
        assertEquals(personRed, call(player(0), "getPlaysRed"));
        // Resuming brings back the difficulty the game was saved with, 1, over the 2 set after the
        // save.
        assertEquals(1, (byte) (Byte) get(midlet.getClass(), "difficulty"));
    }

    @Test
    public void optionsFlipAndWrapAndAreSavedAndLoadedAtStart() throws Exception {
        keys("885");
        // Key 1 flips the first option, whose text changes to string 8.
        keys("1");
        assertEquals(text(6) + text(8), menu().get(0));
        // On the second option, 4 steps to string 14 and again to string 16; 6 steps back, and a
        // second 6 returns to the start, so the record reads {1, 1}.
        keys("8" + "4");
        assertEquals(text(7) + text(14), menu().get(1));
        keys("4");
        assertEquals(text(7) + text(16), menu().get(1));
        keys("6");
        assertEquals(text(7) + text(14), menu().get(1));
        keys("6");
        keys("85");
        assertEquals(mainMenu(false), menu());
        assertArrayEquals(new byte[] {1, 1}, record("Checkers"));
        // A valid record is loaded at start: the first byte turns animation on and the second sets
        // search depth 1.
        writeRecord("Checkers", new byte[] {1, 0});
        restart();
        assertEquals(true, get(midlet.getClass(), "animationOn"));
        assertEquals(1, (byte) (Byte) call(midlet.getClass(), "getSearchDepth"));
        // A three-byte record is not used; the defaults {0, 1} are written over it.
        writeRecord("Checkers", new byte[] {1, 2, 0});
        restart();
        assertArrayEquals(new byte[] {0, 1}, record("Checkers"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        keys("2");
        assertEquals(text(5), menu().get(selected()));
        // Sent without sync, since sync needs the current MIDlet's display; the loop instead polls
        // up to 100 times, 100 ms apart.
        display.keyPressed('5');
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++)
            Thread.sleep(100);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void hostPauseAndStartKeepTheBoardOrBringBackTheMainMenu() throws Exception {
        keys("85");
        Object players = get(midlet, "players");
        // Pausing and starting during a game keeps the same players array and the board screen.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        sync();
        assertEquals("unnamed.BoardCanvas", current());
        assertSame(players, get(midlet, "players"));
        command("menuCommand");
        keys("885");
        assertEquals(3, menu().size());
        // Done from the options menu, the same pause and start bring back the main menu.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        sync();
        assertEquals("unnamed.ScreenCanvas", current());
        assertEquals(mainMenu(false), menu());
    }
}
