package unnamed;

import java.util.Vector;

import se.melterel.checkers.Checkers;

/**
 * Picks a move by alpha-beta search. The window of ±20000 is wider than the ±10000 terminal
 * scores.
 */
public class ComputerGameController extends GameController {

    public Move bestMove;
    private boolean singleLine = true;
    private boolean searchDeeper = false;
    
    public ComputerGameController(boolean movesUp, boolean playsRed) {
        super(movesUp, playsRed);
    }

    public void start(Board board, Checkers midlet) {
        bestMove = null;
        BoardCanvas.showMessage(Strings.strings[19]);
        singleLine = true;
        // After the condition below has held once, every later search uses depth 7, because
        // searchDeeper is never reset.
        int hValue = negamax(board, 0, searchDeeper ? 7 : Checkers.getSearchDepth(), -20000, 20000);
        if (hValue >= 200 && singleLine && board.countPieces() <= 5) {
            System.out.println("Movin: " + singleLine + " value: " + hValue);
            searchDeeper = true;
        }
        BoardCanvas.showMessage(null);
        if (Checkers.animationOn) {
            BoardCanvas.animateMove(bestMove);
        }
        Checkers.playMove(bestMove);
    }
    
    /**
     * Sides alternate with the parity of depth. Nodes with exactly one legal move are expanded
     * even at maxDepth. bestMove is set only at depth 0.
     */
    public int negamax(Board position, int depth, int maxDepth, int alpha, int beta) {
        int legalCount = 0;
        int value = 0;
        int firstValue = 0;
        Vector moveList = position.getLegalMoves(
            ((depth % 2 == 0) ? movesUp : !movesUp),
            ((depth % 2 == 0) ? playsRed : !playsRed));
        legalCount = moveList.size();
        
        // If only one move is available at the root, don't bother evaluating
        if (depth == 0 && legalCount == 1) {
            bestMove = (Move) moveList.elementAt(0);
            return 0;
        } else if (depth >= maxDepth && legalCount != 1) {
            // The sign is chosen from depth parity and playsRed.
            return (depth % 2 == (playsRed ? 0 : 1)) ? evaluate(position) : -evaluate(position);
        }

        for (int moveI = 0; moveI < legalCount; moveI++) {
            Board successor = new Board(position);
            successor.makeMove((Move) moveList.elementAt(moveI));
            value = -negamax(successor, depth + 1, maxDepth, -beta, -alpha);
            if (moveI == 0) {
                firstValue = value;
            }
            else if (firstValue != value)
                singleLine = false;
            
            if (value > alpha) {
                alpha = value;
                if (depth == 0) bestMove = (Move) moveList.elementAt(moveI);
                if (alpha >= beta) {
                    break;
                }
            }
        }
        return alpha;
    }
    
    /**
     * Walks bits 0 to 63 of the occupancy mask. Red pieces add and white ones subtract, 200 for a
     * king and 100 otherwise.
     */
    public int evaluate(Board board) {
        boolean noWhite;
        boolean noRed;
        int value = 0;
        long pieceFlag = 1;
        long piecePositions = board.getOccupied();
        long kings = board.getKings();
        long red = board.getRed();
        noWhite = true;
        noRed = true;

        for (byte i = 0; i < 64; i++) {
            if ((piecePositions & pieceFlag) > 0) {
                
                if ((red & pieceFlag) > 0) {
                    value += ((kings & pieceFlag) > 0) ? 200 : 100;
                    noRed = false;
                }
                else {
                    value -= ((kings & pieceFlag) > 0) ? 200 : 100;
                    noWhite = false;
                }
            }
            pieceFlag <<= 1;
        }
            
        // 10000 is returned when no white piece is on the board, and -10000 when there is no
        // red one.
        if (noWhite) return 10000;
        else if (noRed) return -10000;
        return value;
    }
}
