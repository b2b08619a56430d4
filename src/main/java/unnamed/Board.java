/*
 * Holds a checkers position as three bitboards and derives legal moves from them with shifts and
 * masks. getLegalMoves looks for captures first through searchJumps, which calls addMoves once per
 * direction. For a capture, addMoves copies the board, plays the jump on the copy and recurses to
 * extend the path, recording a move only when it can go no further. Single steps from searchSteps
 * are returned only when no capture exists. makeMove applies a chosen path to the three boards,
 * removing each jumped piece and setting the kings bit on an edge row.
 */
package unnamed;

import java.util.Vector;

/**
 * Three 64-bit boards with bit = x + 8 * y. occupied marks pieces, a red bit selects the side
 * (negative in getPieceAt), and a kings bit lets a piece also move the other way; it is set on
 * reaching the first or last row.
 */
public class Board {

    /**
     * The start pattern fills alternate squares of rows 0 to 2 and 5 to 7, 12 per side. red holds
     * the upper three rows, and kings starts at zero.
     */
    private long occupied = 0x55AA550000AA55AAL,
        red = 0x55AA550000000000L, kings;

    public Board() {
    }

    /**
     * Copy used by addMoves to try a jump without changing the original board.
     */
    public Board(Board board) {
        occupied = board.occupied;
        red = board.red;
        kings = board.kings;
    }

    public Board(long occupied, long red, long kings) {
    	this.occupied = occupied;
    	this.red = red;
    	this.kings = kings;
    }

    /**
     * Returns 0 for empty, 1 for a plain piece and 3 when the kings bit is set, negated when the
     * red bit is set.
     */
    public byte getPieceAt(int x, int y) {
        // Example: a red king at x 5, y 4 is bit 37. occupied and kings give 1 | 2 = 3, and the
        // red bit turns it into -3.
        int bit = x + (y << 3);
        byte value = (byte)((occupied >> bit & 1) | ((kings >> bit & 1) << 1));
        if ((red >> bit & 1) != 0)
            return (byte)(-value);
        return value;
    }

    public byte getPiece(int bit) {
        // bit % 8 is the column and bit >> 3 the row, inverting bit = x + 8 * y.
        return getPieceAt(bit % 8, bit>>3);
    }

    public void makeMove(Move move) {
        // The piece's kind and side are read from the start square before that square is cleared
        // in all three boards.
        long start = 1L << move.getSquare((byte) 0);
        boolean isKing = (kings & start) > 0, isRed = (red & start) > 0;
        occupied &= ~start;
        kings &= ~start;
        red &= ~start;
        for (byte step = 1; step < move.getLength(); ++step) {
            // Steps differ by 7 or 9 and jumps by 14 or 18, so a gap above 10 marks a capture of
            // the midpoint square. A jump from 37 to 19 removes (37 + 19) >> 1 = 28.
            if (Math.abs(move.getSquare((byte)(step - 1)) - move.getSquare(step)) > 10) {
                long captured = 1L << ((move.getSquare((byte)(step - 1)) + move.getSquare(step)) >> 1);
                occupied &= ~captured;
                kings &= ~captured;
                red &= ~captured;
            }
        }
        // Only the final square receives the piece; intermediate landing squares stay empty.
        long end = 1L << move.getLastSquare();
        occupied |= end;
        if (isRed)
            red |= end;
        if (isKing)
            kings |= end;
        // Reaching the first or last row sets the kings bit.
        if (move.getLastSquare() < 8 || move.getLastSquare() >= 56)
            kings |= end;
    }

    /**
     * Adds capture paths for the side chosen by red. upward picks the direction open to every
     * piece; the other direction needs the kings bit. A source needs an enemy piece one step away
     * and an empty square two steps away, and the constant masks limit which sources may jump each
     * way. When move is given, only its last square is extended. Returns true if any jump was
     * found.
     */
    private boolean searchJumps(Vector moves, Move move, boolean upward, boolean red) {
        // mask selects the moving side's pieces, and occupied & ~mask selects its opponents.
        long mask = red ? this.red : ~this.red;
        boolean added = false;
        if (upward) {
            // Source b needs an opponent at b - 9 and an empty square at b - 18; for example, 37
            // jumps over 28 to 19, from x 5, y 4 to x 3, y 2. The row mask keeps sources off rows
            // 0 and 1 so the landing stays on the board.
            added |= addMoves(moves, move, occupied & mask &
                                                         0x54A854A854A854A8L &
                                                         0x55AA55AA55AA0000L &
                                                         ((occupied & ~mask) << 9) &
                                                         (~occupied << 18), -18, upward, red);
            added |= addMoves(moves, move, occupied & mask &
                                                         0x152A152A152A152AL &
                                                         0x55AA55AA55AA0000L &
                                                         ((occupied & ~mask) << 7) &
                                                         (~occupied << 14), -14, upward, red);
            // These two directions need the kings bit. Shifting right brings the squares at b + 7
            // and b + 14, or b + 9 and b + 18, down to b, and the row mask keeps sources on rows 0
            // to 5.
            added |= addMoves(moves, move, occupied & mask & kings &
                                                         0x54A854A854A854A8L &
                                                         0x55AA55AA55AAL &
                                                         ((occupied & ~mask) >>> 7) &
                                                         (~occupied >>> 14), 14, upward, red);
            added |= addMoves(moves, move, occupied & mask & kings &
                                                         0x152A152A152A152AL &
                                                         0x55AA55AA55AAL &
                                                         ((occupied & ~mask) >>> 9) &
                                                         (~occupied >>> 18), 18, upward, red);
        }
        else {
            // Mirror case: every piece jumps toward higher rows, and only kings may also jump
            // toward lower rows.
            added |= addMoves(moves, move, occupied & mask &
                                                         0x54A854A854A854A8L &
                                                         0x55AA55AA55AAL &
                                                         ((occupied & ~mask) >>> 7) &
                                                         (~occupied >>> 14), 14, upward, red);
            added |= addMoves(moves, move, occupied & mask &
                                                         0x152A152A152A152AL &
                                                         0x55AA55AA55AAL &
                                                         ((occupied & ~mask) >>> 9) &
                                                         (~occupied >>> 18), 18, upward, red);
            added |= addMoves(moves, move, occupied & mask & kings &
                                                         0x54A854A854A854A8L &
                                                         0x55AA55AA55AA0000L &
                                                         ((occupied & ~mask) << 9) &
                                                         (~occupied << 18), -18, upward, red);
            added |= addMoves(moves, move, occupied & mask & kings &
                                                         0x152A152A152A152AL &
                                                         0x55AA55AA55AA0000L &
                                                         ((occupied & ~mask) << 7) &
                                                         (~occupied << 14), -14, upward, red);
        }
        return added;
    }

    /**
     * Same scheme for single steps of 7 or 9, which need only an empty target. Upward, 19 (x 3, y
     * 2) steps by -9 to 10 (x 2, y 1). The row masks exclude row 0 as a source going up and row 7
     * going down.
     */
    private void searchSteps(Vector moves, boolean upward, boolean red) {
        long mask = red ? this.red : ~this.red;
        if (upward) {
            addMoves(moves, null, occupied & mask
                                                       & 0x54AA54AA54AA54AAL
                                                       & 0x55AA55AA55AA5500L
                                                       & ~occupied << 9, -9, upward, red);
            addMoves(moves, null, occupied & mask &
                                                 0x552A552A552A552AL &
                                                 0x55AA55AA55AA5500L &
                                                 ~occupied << 7, -7, upward, red);
            addMoves(moves, null, occupied & mask & kings &
                                                 0x54AA54AA54AA54AAL &
                                                 0xAA55AA55AA55AAL &
                                                 ~occupied >>> 7, 7, upward, red);
            addMoves(moves, null, occupied & mask & kings &
                                                 0x552A552A552A552AL &
                                                 0xAA55AA55AA55AAL &
                                                 ~occupied >>> 9, 9, upward, red);
        }
        else {
            addMoves(moves, null, occupied & mask &
                                                 0x54AA54AA54AA54AAL &
                                                 0xAA55AA55AA55AAL &
                                                 ~occupied >>> 7, 7, upward, red);
            addMoves(moves, null, occupied & mask &
                                                 0x552A552A552A552AL &
                                                 0xAA55AA55AA55AAL &
                                                 ~occupied >>> 9, 9, upward, red);
            addMoves(moves, null, occupied & mask & kings &
                                                 0x54AA54AA54AA54AAL &
                                                 0x55AA55AA55AA5500L &
                                                 ~occupied << 9, -9, upward, red);
            addMoves(moves, null, occupied & mask & kings &
                                                 0x552A552A552A552AL &
                                                 0x55AA55AA55AA5500L &
                                                 ~occupied << 7, -7, upward, red);
        }
    }

    /**
     * When move is not null, it is a jump path being extended in place, and each step added to it
     * is removed again before the loop moves on. For a single step, the new Move is added
     * directly.
     */
    private boolean addMoves(Vector moves, Move move, long mask, int offset, boolean upward, boolean red) {
    	Move lastMove = null;
    	
    	// When extending a path, only its current end square may be a source.
    	if (move != null)
    		mask &= 1L << move.getLastSquare();
        if (mask == 0)
            return false;
        long pos = 1L;
        for (byte bit = 0; bit < 64; ++bit) {
            if ((pos & mask) != 0) {
            	if (move != null)
            		move.addStep((byte)(bit + offset));
            	else
            		lastMove = new Move(bit, (byte)(bit + offset));
                // An offset above 10 in size is a capture, which may continue from the landing
                // square.
                if (Math.abs(offset) > 10) {
                    // The copy carries the kings and red bits to the landing square, moves the
                    // occupied bit, and clears the jumped square at bit + (offset >> 1). For
                    // example, 37 + (-18 >> 1) = 28, so the recursive search cannot jump that
                    // piece again.
                    Board board = new Board(this);
                    if ((board.kings & pos) > 0)
                        board.kings |= 1L << (bit + offset);
                    if ((board.red & pos) > 0)
                        board.red |= 1L << (bit + offset);
                    board.occupied &= ~pos;
                    board.occupied |= 1L << (bit + offset);
                    board.occupied &= ~(1L << (bit + (offset >> 1)));
                    // A path is recorded only when no further jump follows. An extended move is
                    // copied because it is shortened again right after.
                    if (!board.searchJumps(moves, (lastMove == null) ? move : lastMove, upward, red))
                    	moves.addElement((move != null) ? new Move(move) : lastMove);
                    // Backtracks so that the next source bit starts from the same path.
                    if (move != null)
                    	move.removeLast();
                }
                else
                    moves.addElement(lastMove);
            }
            pos <<= 1;
        }
        // Returns true whenever the mask had a source, which tells searchJumps that the path
        // continues.
        return true;
    }
    
    /**
     * Captures are compulsory: when any exists, steps are not searched. An empty result means the
     * side cannot move, which playMove treats as a loss.
     */
    public Vector getLegalMoves(boolean upward, boolean red) {
        Vector moves = new Vector();
        searchJumps(moves, null, upward, red);
        if (moves.size() != 0)
        	return moves;
        searchSteps(moves, upward, red);
        return moves;
    }
    
    public long getOccupied() {
    	return occupied;
    }
    
    public long getKings() {
    	return kings;
    }
    
    public long getRed() {
    	return red;
    }
    
    /**
     * Every occupied square swaps its red bit, so all pieces change side.
     */
    public void flipColours() {
    	// Example: from the start position, red becomes 0x0000000000AA55AA, the lower three rows.
    	red = occupied & ~red;
    }
    
    /**
     * Clears all three boards so that no stray red or kings bit remains on the square.
     */
    public void clearSquare(int index) {
    	occupied &= ~(1L << index);
    	kings &= ~(1L << index);
    	red &= ~(1L << index);
    }
    
    /**
     * Counts occupied bits; the result is at most 64, which fits in a byte.
     */
    public byte countPieces() {
    	long mask = 1L;
    	byte result = 0;
    	
    	for (int i = 0; i < 64; ++i) {
    		if ((mask & occupied) != 0)
    			++result;
    		mask <<= 1;
    	}
    	return result;
    }
}
