/*
 * Lets a person build a move one square at a time, by keys or taps, from the board's legal moves.
 * start fetches the moves and adds the canvas commands. Each FIRE appends the cursor square to
 * currentPath, and computeLegalMoves marks in legalTargets the next square of every move that
 * begins with that path. When no move extends the path, the resulting board is shown: OK passes
 * currentPath to Checkers.playMove and Undo restarts from the stored position. The selection state
 * is static, so all instances share it, and start must run before keys or taps arrive.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import se.melterel.checkers.Checkers;

public class GameController implements KeyActionListener, CommandListener {
    
    public boolean movesUp;
    public boolean playsRed;
    
    private Board position;
    /**
     * True for each square that can be chosen next.
     */
    private static boolean[] legalTargets = new boolean[64];
    /**
     * Number of moves that extend the current path, set by computeLegalMoves.
     */
    private static byte legalCount;
    private static Vector moveList;
    private static Move currentPath;
    /**
     * Square under the cursor, or -1 once the path is complete.
     */
    private static byte cursor;
    
    private final static Command okCommand = new Command(Strings.strings[10], Command.SCREEN, 1);
    private final static Command undoCommand = new Command(Strings.strings[13], Command.SCREEN, 2);
    private final static Command menuCommand = new Command(Strings.strings[17], Command.SCREEN, 2);
    private final static Command resignCommand = new Command(Strings.strings[18], Command.SCREEN, 1);
    
    public GameController(boolean movesUp, boolean playsRed) {
        this.movesUp = movesUp;
        this.playsRed = playsRed;
    }
    
    /**
     * Check the list of legal moves and determine which squares are possible targets
     * given the current move. Update targets array.
     * @return the index of the only matching move,
     *         -1 if more than one move matches,
     *         -2 if no move matches
     */
    private int computeLegalMoves() {
        legalCount = 0;
        for (byte i = 0; i < 64; i++)
            legalTargets[i] = false;
        int result = -2;
        for (int i = 0; i < moveList.size(); i++) {
            Move m = (Move) moveList.elementAt(i);
            if (currentPath != null) {
                boolean add = true;
                // A move matches when its first squares equal the whole path. Example: path [21]
                // with moves [21, 28], [21, 30] and [23, 30] marks 28 and 30, gives legalCount 2
                // and returns -1.
                for (byte j = 0; j < currentPath.getLength(); j++) {
                    if (currentPath.getSquare(j) != m.getSquare(j))
                        add = false;
                }
                // A move no longer than the path adds nothing, so a finished path gives legalCount
                // 0.
                if (add && m.getLength() > currentPath.getLength()) {
                    legalTargets[m.getSquare(currentPath.getLength())] = true;
                    result = (result == -2) ? i : -1;
                    legalCount++;
                }
            }
            else {
                legalTargets[m.getSquare((byte) 0)] = true;
                result = (result == -2) ? i : -1;
                legalCount++;
            }
        }
        return result;
    }
    
    public void start(Board board, Checkers midlet) {
        BoardCanvas.controller = this;
        position = board;
        currentPath = new Move();
        moveList = board.getLegalMoves(movesUp, playsRed);
        computeLegalMoves();
        BoardCanvas.setListener(this);
        moveCursor((byte) 0);
        BoardCanvas.getCanvas().setCommandListener(this);
        BoardCanvas.getCanvas().addCommand(menuCommand);
        BoardCanvas.getCanvas().addCommand(resignCommand);
    }
        
    /**
     * Sum of column and row differences; squares 0 and 19 give 3 + 2 = 5.
     */
    private byte distance(byte a, byte b) {
        return (byte) (Math.abs((a % 8) - (b % 8)) + Math.abs((a >> 3) - (b >> 3)));
    }
    
    /**
     * 0 picks the lowest numbered target. 1 and 2 pick the nearest target in the same column above
     * or below. 3 and 4 pick the target with the smallest column gap to the left or right, and on
     * equal gaps the one with the closer row. -1 clears the cursor.
     */
    public void moveCursor(byte direction) {
        byte newPos = -1;
        byte bestDist = 100;
        switch (direction) {
            case 0:
                // With no target the loop ends at 64, which the check below rejects.
                for (newPos = 0; newPos < 64 && !legalTargets[newPos]; newPos++);
                break;
            case 1:
                // Starts at the last square of the row above; for cursor 19 the row begins at 16,
                // so the scan runs from 15 down.
                for (byte i = (byte) ((cursor >> 3 << 3) - 1); i >= 0; i--) {
                    if (legalTargets[i] && i % 8 == cursor % 8 && distance(cursor, i) < bestDist) {
                        newPos = i;
                        bestDist = distance(cursor, i);
                    }
                }
                break;
            case 2:
                for (byte i = (byte) (((cursor >> 3) + 1) << 3); i < 64; i++) {
                    if (legalTargets[i] && i % 8 == cursor % 8 && distance(cursor, i) < bestDist) {
                        newPos = i;
                        bestDist = distance(cursor, i);
                    }
                }
                break;
            case 3:
                for (byte i = 0; i < 64; i++) {
                    if (legalTargets[i] && i % 8 < cursor % 8
                        && ((Math.abs((newPos >> 3) - (cursor >> 3)) > Math.abs((i >> 3) - (cursor >> 3))
                            && ((cursor % 8) - (i % 8)) == bestDist)
                        || ((cursor % 8) - (i % 8) < bestDist)))
                    {
                            newPos = i;
                            bestDist = (byte) ((cursor % 8) - (i % 8));
                    }
                }
                break;
            case 4:
                for (byte i = 0; i < 64; i++) {
                    if (legalTargets[i] && i % 8 > cursor % 8
                        && ((Math.abs((newPos >> 3) - (cursor >> 3)) > Math.abs((i >> 3) - (cursor >> 3))
                            && ((i % 8) - (cursor % 8)) == bestDist)
                        || ((i % 8) - (cursor % 8) < bestDist)))
                    {
                            newPos = i;
                            bestDist = (byte) ((i % 8) - (cursor % 8));
                    }
                }
                break;
        }
        // Any direction but -1 moves only onto a target and otherwise keeps the cursor. -1 leaves
        // newPos at -1, so the highlight is removed.
        if ((newPos != -1 && newPos != 64 && legalTargets[newPos]) || direction == -1) {
            cursor = newPos;
            BoardCanvas.selectSquare(cursor);
        }
    }

    public void handleAction(int action, ScreenCanvas canvas) {
        switch (action) {
            case Canvas.UP: moveCursor((byte) 1); break;
            case Canvas.DOWN: moveCursor((byte) 2); break;
            case Canvas.LEFT: moveCursor((byte) 3); break;
            case Canvas.RIGHT: moveCursor((byte) 4); break;
            case Canvas.FIRE:
                BoardCanvas.getCanvas().removeCommand(menuCommand);
                BoardCanvas.getCanvas().removeCommand(resignCommand);
                // cursor is -1 only after a finished path, so FIRE then confirms like OK.
                if (cursor != -1) {
                    BoardCanvas.getCanvas().addCommand(undoCommand);
                    currentPath.addStep(cursor);
                    computeLegalMoves();
                    // No move goes further, so the path is applied to a copy of position and the
                    // result is shown.
                    if (legalCount == 0) {
                        moveCursor((byte) -1);
                        Board board = new Board(position);
                        board.makeMove(currentPath);
                        BoardCanvas.setBoard(board);
                        BoardCanvas.getCanvas().addCommand(okCommand);
                    }
                    else {
                        // The cursor goes to the lowest numbered target, which is the only one
                        // when legalCount is 1.
                        moveCursor((byte) 0);
                        // Auto-completion
                        if (legalCount == 1) handleAction(Canvas.FIRE, canvas);
                    }
                }
                else {
                    commandAction(okCommand, null);
                }
                break;
        }
    }
    
    public void removeCommands() {
        BoardCanvas.getCanvas().removeCommand(okCommand);
        BoardCanvas.getCanvas().removeCommand(undoCommand);
        BoardCanvas.getCanvas().removeCommand(menuCommand);
    }

    public boolean getMovesUp() {
        return movesUp;
    }

    /**
     * Resign reports 1 to showGameOver when this side moves up and 0 otherwise.
     */
    public void commandAction(Command action, Displayable lastDisplayable) {
        if (action == okCommand) {
            removeCommands();
            BoardCanvas.controller = null;
            Checkers.playMove(currentPath);
        }
        else if (action == undoCommand) {
            removeCommands();
            currentPath = new Move();
            // position still holds the board from before the first step, because steps are only
            // applied to copies.
            BoardCanvas.setBoard(position);
            computeLegalMoves();
            moveCursor((byte) 0);
        }
        else if (action == menuCommand) {
            Checkers.returnToMenu();
        }
        else if (action == resignCommand) {
            Checkers.showGameOver((byte) (movesUp ? 1 : 0));
        }
    }

    public boolean getPlaysRed() {
        return playsRed;
    }

    /**
     * After a finished path any tap confirms. Otherwise a tap on a marked square moves the cursor
     * there and acts as FIRE, and other taps are ignored.
     */
    public void clickSquare(int x, int y) {
        if (cursor == -1) {
            commandAction(okCommand, null);
            return;
        }
        if (x >= 0 && x < 8 && y >= 0 && y < 8 && legalTargets[x + (y << 3)]) {
            cursor = (byte) (x + (y << 3));
            handleAction(Canvas.FIRE, (ScreenCanvas) BoardCanvas.getCanvas());
        }
    }
}
