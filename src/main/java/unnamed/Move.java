/*
 * Holds a move as the sequence of squares it visits, start first, in a fixed array of 12 that
 * addStep and removeLast grow and shrink.
 */
package unnamed;

public class Move {
    /**
     * Room for 12 squares; an addStep past that throws ArrayIndexOutOfBoundsException.
     */
    private byte[] squares;
    private byte length;

    public void addStep(byte position) {
        squares[length] = position;
        ++length;
    }

	/**
	 * Copies into a new array so that later changes to the source path do not affect this copy.
	 */
	public Move(Move move) {
    	squares = new byte[12];
        length = move.length;
        System.arraycopy(move.squares, 0, squares, 0, length);
    }

    public Move(byte start, byte end) {
    	squares = new byte[12];
    	squares[0] = start;
    	squares[1] = end;
    	length = 2;
    }
    
    public Move() {
    	squares = new byte[12];
    }
    
    public byte getLastSquare() {
        return squares[length - 1];
    }
    
    public byte getLength() {
    	return length;
    }
    
    public byte getSquare(byte index) {
    	return squares[index];
    }
    
    public void removeLast() {
    	--length;
    }
    
    /**
     * For example, a jump from 37 to 19 prints Move: 37:19.
     */
    public String toString() {
    	String result = "Move: ";
    	for (byte index = 0; index < length; ++index) {
    		if (index > 0)
    			result += ":";
    		result += squares[index];
    	}
    	return result;
    }
}
