/*
 * Checks Board's move generation and move making on hand-built positions given as bitboards. Each
 * test builds a Board from occupied and red squares, then compares the sorted texts of
 * getLegalMoves, so the order in which moves are generated does not matter.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/**
 * The rules that the game rests on, on small positions; square bit = x + 8 * y. The red side moves
 * towards row 0 (upward true).
 */
public class BoardRulesTest {

    private static long squares(int... bits) {
        long result = 0;
        // 1L keeps the shift within a long, so squares up to 63 are set.
        for (int bit : bits)
            result |= 1L << bit;
        return result;
    }

    private static List<String> moves(Board board, boolean upward, boolean red) {
        List<String> result = new ArrayList<>();
        for (Object move : (Vector<?>) board.getLegalMoves(upward, red))
            result.add(move.toString().substring("Move: ".length()));
        Collections.sort(result);
        return result;
    }

    @Test
    public void captureIsCompulsoryAndTakesThePieceJumpedOver() {
        // The jump from 49 over 42 to 35 is forced, so the red piece at 53 gets no plain step.
        Board board = new Board(squares(49, 42, 53), squares(49, 53), 0);
        assertEquals(Arrays.asList("49:35"), moves(board, true, true));
        Move move = new Move((byte) 49, (byte) 35);
        board.makeMove(move);
        assertEquals(squares(35, 53), board.getOccupied());
    }

    @Test
    public void everyCapturePathIsOfferedWhateverTheSearchOrder() {
        // From 35 one branch goes over 26 to 17 and the other over 28 to 21; moving the last
        // opponent piece from 10 to 12 makes the other branch go on to 3.
        Board first = new Board(squares(49, 42, 26, 28, 10), squares(49), 0);
        assertEquals(Arrays.asList("49:35:17:3", "49:35:21"), moves(first, true, true));
        Board second = new Board(squares(49, 42, 26, 28, 12), squares(49), 0);
        assertEquals(Arrays.asList("49:35:17", "49:35:21:3"), moves(second, true, true));
    }

    @Test
    public void pieceReachingTheFarRowIsPromotedAndThenMovesBothWays() {
        Board board = new Board(squares(10, 60), squares(10), 0);
        assertEquals(Arrays.asList("10:1", "10:3"), moves(board, true, true));
        board.makeMove(new Move((byte) 10, (byte) 3));
        // An absolute value of 3 marks the promoted piece, which then also steps down to 10 and
        // 12.
        assertEquals(3, Math.abs(board.getPiece(3)));
        assertEquals(Arrays.asList("3:10", "3:12"), moves(board, true, true));
    }

    @Test
    public void sideWhosePiecesAreBlockedHasNoMove() {
        // The only non-red piece, at 1, moving down finds 8 and 10 occupied; the jump over 8
        // leaves the board and the jump over 10 lands on the occupied 19.
        Board blocked = new Board(squares(1, 8, 10, 17, 19), squares(8, 10, 17, 19), 0);
        assertEquals(Arrays.asList(), moves(blocked, false, false));
    }
}
