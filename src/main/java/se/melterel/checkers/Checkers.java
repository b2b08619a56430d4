/*
 * Runs the game as a MIDlet. A shared menu canvas shows the splash, the main menu and the options
 * menu, and handleMenu, driven by MenuItem key and pointer events, turns a chosen action into a
 * screen change or a new or resumed game. Game state is a board, two controllers and a turn index,
 * all held in the single midlet instance. The controller at index turn is started, and playMove
 * applies its move, swaps the turn, saves, and either starts the other side or ends the game.
 * Settings are kept in the record store Checkers and the running game in Resume, which is removed
 * when a game ends or a new one begins.
 */
package se.melterel.checkers;

import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import unnamed.Board;
import unnamed.BoardCanvas;
import unnamed.ComputerGameController;
import unnamed.GameController;
import unnamed.Label;
import unnamed.MenuItem;
import unnamed.Move;
import unnamed.ScreenCanvas;
import unnamed.Strings;

/**
 * The global state of the game.  Keeps track of which screens are to be shown
 * and handles the turn order.
 */
public class Checkers extends MIDlet {
	public static boolean fullRepaints;
	private static ScreenCanvas menuCanvas = new ScreenCanvas();
	/**
	 * Set in startApp. The static menu and turn handlers reach the game state through it, so they
	 * rely on it having been set first.
	 */
	public static Checkers midlet;
	
	private GameController[] players;
	/**
	 * Index into players of the side to move, 0 or 1. It is saved as byte 1 of the resume record.
	 */
	private byte turn;
	/**
	 * Kept in 0 to 2 by the options menu, mapped to a search depth by getSearchDepth, and shown
	 * through strings 14 to 16.
	 */
	private static byte difficulty = 1;
	public static boolean animationOn;
	private Board board;
    
    public static void showMainMenu() {
    	// The main menu is rebuilt each time so the resume entry appears only while a saved game
    	// exists. Each item's action number is what handleMenu switches on.
    	MenuItem.clearItems();
    	
        if (hasSavedGame())
        	MenuItem.addItem(new MenuItem(Strings.strings[1], true, 1, 40));
        MenuItem.addItem(new MenuItem(Strings.strings[2], true, 2, 40));
        MenuItem.addItem(new MenuItem(Strings.strings[3], true, 3, 40));
        MenuItem.addItem(new MenuItem(Strings.strings[4], true, 4, 40));
        MenuItem.addItem(new MenuItem(Strings.strings[5], true, 5, 40));
        menuCanvas.repaint();
    }
    
    public static void showOptionsMenu() {
    	MenuItem.clearItems();
    	// Options items use actions 6 to 8. The labels append string 8 or 9 for the animation
    	// state and string 14 plus difficulty for the level.
    	MenuItem.addItem(new MenuItem(Strings.strings[6] + (animationOn ? Strings.strings[8] : Strings.strings[9]), true, 6, 40));
    	MenuItem.addItem(new MenuItem(Strings.strings[7] + Strings.strings[14 + difficulty], true, 7, 40));
    	MenuItem.addItem(new MenuItem(Strings.strings[5], true, 8, 40));
    	menuCanvas.repaint();
    }
    
    public static void showSplash() {
        try {
        	// The image is anchored by its bottom-left corner at the canvas height, so it sits on
        	// the bottom edge. Any failure here is swallowed, and the main menu is then not built
        	// either.
        	Label label = new Label(Image.createImage("/Checkers.png"), 0, menuCanvas.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
        	menuCanvas.addDrawable(label);
        	menuCanvas.addDrawable(new Label(Strings.strings[0], 30, 5, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE)));
        	
        	showMainMenu();
        }
        catch (Exception e) {}
    }
    
    public static void handleMenu(int action, int eventType) {
    	// Actions 1 to 5 and 8 react only to FIRE. The options actions below react to every event
    	// type, including FIRE.
    	if (eventType == Canvas.FIRE) {
    		switch (action) {
    		case 1: // Resume game.
    			// The board must be loaded before it is handed to the canvas and before the player
    			// to move is started.
    			midlet.loadGame();
	        	Display.getDisplay(midlet).setCurrent(BoardCanvas.getCanvas());
	        	BoardCanvas.setBoard(midlet.board);
	        	BoardCanvas.getCanvas().repaint();
	        	BoardCanvas.getCanvas().serviceRepaints();
	            midlet.players[midlet.turn].start(midlet.board, midlet);
	            break;
    		case 2: // New game against computer.
    		case 3: // New game against a human.
    			// The old resume record is dropped here; the first playMove writes a new one.
    			deleteSavedGame();

    			boolean localPlaysRed = true;
            	midlet.board = new Board();
            	midlet.turn = 0;
            	// nextInt may be negative, so the remainder is -1, 0 or 1. For example, -7 % 2 is
            	// -1 and flips the board, while 6 % 2 is 0 and leaves red with players[0].
            	if ((new Random()).nextInt() % 2 != 0) { // Randomly choose who moves first.
            		// Every piece changes side, so the top side begins; turn 1 lets players[1]
            		// make the first move.
            		midlet.board.flipColours();
            		midlet.turn = 1;
            		localPlaysRed = false;
            	}
            	BoardCanvas.setBoard(midlet.board);
            	midlet.players = new GameController[2];
            	
            	// players[0] is always the local side. Action 2 makes players[1] a computer
            	// opponent and action 3 a second local controller, each on the opposite colour.
            	midlet.players[0] = new GameController(true, localPlaysRed);
            	midlet.players[1] = (action == 2) ? new ComputerGameController(false, !localPlaysRed) : new GameController(false, !localPlaysRed);
            	
	        	Display.getDisplay(midlet).setCurrent(BoardCanvas.getCanvas());
	        	BoardCanvas.getCanvas().repaint();
	        	BoardCanvas.getCanvas().serviceRepaints();
	            // Only the controller at index turn is started; the other waits until playMove
	            // passes the turn.
	            midlet.players[midlet.turn].start(midlet.board, midlet);
    			break;
    		case 4: // Options.
    			showOptionsMenu();
    			break;
    		case 5: // Exit.
    			midlet.notifyDestroyed();
    			break;
    		case 8: // Back to main menu.
    			saveSettings();
    			showMainMenu();
    			break;
    		}
    	}
    	
    	switch (action) {
    	case 6: // Toggle the on/off option.
    		// Every event type toggles this option, FIRE included.
    		animationOn = !animationOn;
    		MenuItem.setItemText(6, Strings.strings[6] + (animationOn ? Strings.strings[8] : Strings.strings[9]), menuCanvas);
    		break;
    	case 7: // Cycle through difficulty-levels.
    		// Only LEFT steps down; every other event type steps up. The value wraps within 0 to
    		// 2, so 2 followed by RIGHT gives 3, which becomes 0.
    		if (eventType == Canvas.LEFT)
    			difficulty--;
    		else
    			difficulty++;
    		if (difficulty < 0)
    			difficulty = 2;
    		else if (difficulty > 2)
    			difficulty = 0;
    		MenuItem.setItemText(7, Strings.strings[7] + Strings.strings[14 + difficulty], menuCanvas);
    		break;
    	}
    }

    public static void returnToMenu() {
    	showMainMenu();
    	Display.getDisplay(midlet).setCurrent(menuCanvas);
    }
    
    public static void playMove(Move move) {
    	// The move is applied and the board redrawn before the next controller starts, so the
    	// screen shows the new position.
    	midlet.board.makeMove(move);
    	BoardCanvas.setBoard(midlet.board);
    	BoardCanvas.getCanvas().serviceRepaints();
    	
    	midlet.turn = (byte)(1 - midlet.turn); // Switch between 0 and 1.
    	// Saving after the switch stores the side to move next, which is the controller that
    	// resuming starts.
    	midlet.saveGame();
    	// The side now to move, checked with its own direction and colour, loses if it has no
    	// legal move. The other index is passed as winner.
    	if (midlet.board.getLegalMoves(midlet.players[midlet.turn].getMovesUp(), midlet.players[midlet.turn].getPlaysRed()).size() == 0)
    		showGameOver((byte)(1 - midlet.turn));
    	else
    		midlet.players[midlet.turn].start(midlet.board, midlet);
    }
    
    public static void showGameOver(byte winner) {
    	deleteSavedGame();
    	// The message is chosen by whether the side to move, the one without a legal move, plays
    	// red.
    	Alert alert = new Alert("", Strings.strings[midlet.players[midlet.turn].getPlaysRed() ? 12 : 11], null, null);
    	// FOREVER keeps the alert up until it is dismissed, after which the display goes to the
    	// menu canvas.
    	alert.setTimeout(Alert.FOREVER);
    	showMainMenu();
    	Display.getDisplay(midlet).setCurrent(alert, menuCanvas);
    }
    
    /**
     * Called when the program is started.
     */
    public void startApp() throws MIDletStateChangeException {
    	// A current BoardCanvas means the MIDlet is resuming with a game shown, so only a repaint
    	// is needed; otherwise this is the first start.
    	if (Display.getDisplay(this).getCurrent() != null && Display.getDisplay(this).getCurrent() instanceof BoardCanvas) {
    		BoardCanvas.getCanvas().repaint();
    	}
    	else {
	    	// Strings must be loaded before showSplash builds menu labels from Strings.strings.
	    	// midlet must be set before Display.getDisplay(midlet) is called.
	    	loadSettings();
	    	Strings.loadStrings();
	    	midlet = this;
	    	
	    	// Display the splash-screen and continue with our game.
	    	showSplash();
	    	Display.getDisplay(midlet).setCurrent(menuCanvas);
	    	
	    	// Make sure the canvas is painted.
	    	menuCanvas.serviceRepaints();
	    	menuCanvas.repaint(2, 2, 1, 1);
	    	menuCanvas.repaint(5, 5, 1, 1);
	    	menuCanvas.serviceRepaints();
	    	menuCanvas.repaint();
	    	menuCanvas.serviceRepaints();
    	}
    }
        
    public void pauseApp() {}

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {}
    
    /**
     * Record 1 holds two bytes: animation flag (1 or 0) and difficulty. Any failure is ignored and
     * the settings stay unsaved.
     */
    public static void saveSettings() {
		try {
			RecordStore rs = RecordStore.openRecordStore("Checkers", true);
			byte[] data = new byte[] { animationOn ? (byte)1 : (byte)0, difficulty };
			
			// Once any record exists, record 1 is overwritten rather than a second record being
			// added.
			if (rs.getNumRecords() > 0)
				rs.setRecord(1, data, 0, data.length);
			else
				rs.addRecord(data, 0, data.length);
			
			rs.closeRecordStore();
		}
		catch (Exception e) {}
    }
    
    private void loadSettings() {
    	boolean createRecord = true;
    	RecordStore rs = null;
    	
		try {
			// Opening with false fails when the store does not yet exist. The exception leaves
			// createRecord true, so defaults are written below.
			rs = RecordStore.openRecordStore("Checkers", false);

			if (rs != null) {
				byte[] data = rs.getRecord(1);
				
				if (data != null) {
					// A record of any other length is ignored, and the current values are saved
					// over it.
					if (data.length == 2) {
						animationOn = data[0] == 1;
						difficulty = data[1];
						createRecord = false;
					}
				}

				rs.closeRecordStore();
			}
		}
		catch (Exception e) {
			try {
				if (rs != null)
					rs.closeRecordStore();
			}
			catch (Exception r) {}
		}
		
		if (createRecord) // No record?  Save defaults.
			saveSettings();
    }
    
    /**
     * Maps difficulty 0 to depth 1, difficulty 1 to depth 3, and any other value to depth 5.
     */
    public static byte getSearchDepth() {
    	if (difficulty == 0)
    		return 1;
    	else if (difficulty == 1)
    		return 3;
    	return 5;
    }
    
    /**
     * Writes the value little-endian, lowest byte at index. For example, 258 (0x102) gives 2, 1,
     * then six zeros.
     */
    private void writeLong(long value, byte[] array, int index) {
    	for (int a = 0; a < 8; ++a) {
    		array[index + a] = (byte)(value & 0xFF);
    		value >>>= 8;
    	}
    }
    
    /**
     * Rebuilds a value written by writeLong, starting with the highest byte at index + 7 so that
     * each later shift moves the earlier bytes up.
     */
    private long readLong(byte[] array, int index) {
    	long result = 0;
    	
    	// Must read bytes in reverse order.
    	for (int a = 7; a >= 0; --a) {
    		result <<= 8;
    		// A negative byte is lifted into 0 to 255 before OR-ing; for example, -1 becomes 255.
    		// Without this, sign extension would set every higher bit.
    		result |= (array[index + a] >= 0) ? array[index + a] : (256 + array[index + a]);
    	}
    	return result;
    }
    
	/**
	 * Record layout, 28 bytes: [0] difficulty, [1] turn, [2] 1 for a computer opponent or 2 for a
	 * human, [3] 1 if players[0] plays red, [4..11] occupied, [12..19] red, [20..27] kings.
	 * loadGame reads the same offsets, so both must change together. Returns false if any step
	 * fails.
	 */
	public boolean saveGame() {
		try {
			byte[] dataArray = new byte[28];
			dataArray[0] = difficulty;
			dataArray[1] = turn;
			
			dataArray[2] = (byte)((players[1] instanceof ComputerGameController) ? 0x01 : 0x02);
			dataArray[3] = (byte)(players[0].getPlaysRed() ? 1 : 0);
			writeLong(board.getOccupied(), dataArray, 4);
			writeLong(board.getRed(), dataArray, 12);
			writeLong(board.getKings(), dataArray, 20);
			
			RecordStore rs = RecordStore.openRecordStore("Resume", true);
			if (rs.getNumRecords() > 0)
				rs.setRecord(1, dataArray, 0, dataArray.length);
			else
				rs.addRecord(dataArray, 0, dataArray.length);

			rs.closeRecordStore();
			return true;
		}
		catch (Exception e) {}
		return false;
	}
	
	/**
	 * Rebuilds difficulty, turn, both controllers and the board from the offsets saveGame writes.
	 * Any failure, including a missing store, is swallowed: fields assigned before it keep their
	 * new values and the rest keep their old ones.
	 */
	public void loadGame() {
		try {
			RecordStore rs = RecordStore.openRecordStore("Resume", false);
			byte[] data = rs.getRecord(1);
			
			difficulty = data[0];
			turn = data[1];
			
			boolean localPlaysRed = data[3] == 1;
			players = new GameController[2];
			players[0] = new GameController(true, localPlaysRed);
			// Only the value 1 gives a computer opponent; any other value gives a second local
			// controller.
			players[1] = data[2] == 1 ? new ComputerGameController(false, !localPlaysRed) : new GameController(false, !localPlaysRed);
			board = new Board(readLong(data, 4), readLong(data, 12), readLong(data, 20));

			rs.closeRecordStore();
		}
		catch (Exception e) {}
	}
	
	/**
	 * True only when the Resume store exists with exactly one record. A missing store throws and
	 * counts as no saved game.
	 */
	private static boolean hasSavedGame() {
		try {
			boolean canResume = false;
			RecordStore rs = RecordStore.openRecordStore("Resume", false);
			
			if (rs.getNumRecords() == 1)
				canResume = true;

			rs.closeRecordStore();
			return canResume;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	private static void deleteSavedGame() {
		try {
			// Removes the whole store; a missing store throws and is ignored.
			RecordStore.deleteRecordStore("Resume");
		}
		catch (Exception e) {}
	}
}
