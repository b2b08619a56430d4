/*
 * Draws an 8 by 8 checkers board on one static canvas instance and turns screen taps into board
 * squares for the current GameController. An image of the empty board is built once. A full paint
 * copies it into a frame image, draws each piece, the selected square and any message on top, and
 * copies the frame to the screen. selectSquare keeps the previous selection in lastSelected so
 * that a clipped repaint can redraw just the two changed squares, and animateMove slides a piece
 * over the frame image while animX is not -1. Squares are numbered 0 to 63 as column plus eight
 * times row.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.melterel.checkers.Checkers;

public class BoardCanvas extends ScreenCanvas {
    
    private int screenHeight;
    private int screenWidth;
    /**
     * Side of one square in pixels: the smaller of the screen height and width divided by 8.
     */
    private int cellSize;
    /**
     * Left margin that centres the board horizontally; offsetY does the same vertically.
     */
    private int offsetX;
    private int offsetY;
    private Board board;
    /**
     * Index 0 to 63 of the highlighted square, or -1 for none.
     */
    private byte selected = -1;
    /**
     * Created when the class loads; every static method works on this one object.
     */
    private static BoardCanvas instance = new BoardCanvas();
    
    private static Image boardImage;
    private static Image animImage;
    /**
     * Selection before the latest selectSquare, used only by a clipped paint; -1 makes the next
     * paint a full redraw.
     */
    private byte lastSelected = -1;
    /**
     * -1 means no animation; otherwise the left pixel of the moving piece, with animY its top.
     */
    private int animX = -1;
    private int animY;
    private boolean animKing;
    private boolean animRed;
    /**
     * Last fully composed frame, which each animation step copies before drawing the moving piece.
     */
    private Image frameImage;
    private String message;
    
    public static GameController controller;
    
    public void pointerPressed(int x, int y) {
        if (controller == null) return;
        // Integer division maps pixels to a column and row, and a tap left of or above the board
        // gives -1. clickSquare ignores values outside 0 to 7.
        controller.clickSquare(x < offsetX ? -1 : (x - offsetX) / cellSize, y < offsetY ? -1 : (y - offsetY) / cellSize);
    }
    
    public BoardCanvas() {
        screenHeight = getHeight();
        screenWidth = getWidth();
        // Example for 240 by 320: cellSize is min(40, 30) = 30, offsetX is (240 - 240) >> 1 = 0
        // and offsetY is (320 - 240) >> 1 = 40, because subtraction binds before the shift.
        cellSize = Math.min(screenHeight >> 3, screenWidth >> 3);
        offsetX = screenWidth - (cellSize << 3) >> 1;
        offsetY = screenHeight - (cellSize << 3) >> 1;
        drawBoard();
        board = new Board();
    }
    
    public void drawBoard() {
        
        // All three images are screen sized and are replaced on each call, so cellSize and the
        // offsets must already be set.
        boardImage = Image.createImage(screenWidth, screenHeight);
        frameImage = Image.createImage(screenWidth, screenHeight);
        animImage = Image.createImage(screenWidth, screenHeight);
        Graphics g = boardImage.getGraphics();
        
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                // Squares whose column plus row is even are light and the rest are dark; the
                // clipped paint uses the same colours.
                g.setColor(((i + j) % 2 == 0) ? 0xcccc99 : 0x003300);
                g.fillRect(offsetX + i * cellSize, offsetY + j * cellSize, cellSize, cellSize);
            }
        }
    }
    
    /**
     * Fills a disc inset by one pixel in the cell whose top left is x, y, in the colour the caller
     * set. For a king it then draws a black crown of lines around the cell centre, which leaves
     * the graphics colour black.
     */
    private void drawPiece(Graphics g, int x, int y, boolean king) {
        g.fillArc(x + 1, y + 1, cellSize - 2, cellSize - 2, 0, 360);
        if (king) {
            g.setColor(0x000000);
            x += cellSize >> 1;
            y += cellSize >> 1;
            g.drawLine(x, y - (cellSize >> 2), x, y + (cellSize >> 2));
            g.drawLine(x - (cellSize >> 2), y + (cellSize >> 2), x + (cellSize >> 2), y + (cellSize >> 2));
            g.drawLine(x - (cellSize >> 2), y + (cellSize >> 2), x - (cellSize >> 2) - (cellSize >> 3), y);
            g.drawLine(x + (cellSize >> 2), y + (cellSize >> 2), x + (cellSize >> 2) + (cellSize >> 3), y);
            g.drawLine(x - (cellSize >> 2), y - (cellSize >> 3), x + (cellSize >> 2), y - (cellSize >> 3));
        }
    }

    public void paint(Graphics g) { 
        // Animation frame: the stored frame is copied into animImage and the moving piece is drawn
        // at animX, animY. The frame does not contain the moving piece because animateMove cleared
        // its start square and painted before the first step.
        if (animX != -1) {
            Graphics ag = animImage.getGraphics();
            ag.drawImage(frameImage, 0, 0, 0);
            ag.setColor(animRed ? 0xcc0000 : 0xe5e5e5);
            drawPiece(ag, animX, animY, animKing);
            g.drawImage(animImage, 0, 0, 0);
        }
        // A paint of the whole screen, as the host makes when the canvas is shown, is always a
        // full redraw.
        else if (lastSelected == -1 || g.getClipWidth() == getWidth()) {
            Graphics fg = frameImage.getGraphics();
            fg.drawImage(boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 8; j++) {
                    // Positive values are drawn light and negative ones red, and a magnitude of 3
                    // adds the crown; the selected square's piece is drawn blue instead.
                    byte piece = board.getPieceAt(i, j);
                    fg.setColor(piece > 0 ? 0xe5e5e5 : 0xcc0000);
                    if (selected == i + (j << 3)) fg.setColor(0x0000cc);
                    if (piece != 0) drawPiece(fg, offsetX + i * cellSize, offsetY + j * cellSize, Math.abs(piece) == 3);
                }
            }
            // An empty selected square is filled solid blue.
            if (selected != -1 && board.getPiece(selected) == 0) {
                fg.setColor(0x0000cc);
                int x = selected % 8;
                int y = selected >> 3;
                fg.fillRect(offsetX + x * cellSize, offsetY + y * cellSize, cellSize, cellSize);
            }
            if (message != null) {
                int width = Font.getDefaultFont().stringWidth(message);
                int height = Font.getDefaultFont().getHeight();
                fg.setColor(0xe5e5e5);
                // The box is centred with 3 pixels of padding left and right and 2 above and
                // below; a 60 by 12 pixel text on 240 by 320 gets a box at x 87, y 152, size 66 by
                // 16.
                fg.fillRoundRect((screenWidth >> 1) - (width >> 1) - 3, (screenHeight - height >> 1) - 2,
                        width + 6, height + 4, 2, 2);
                fg.setColor(0x000000);
                fg.drawString(message, screenWidth >> 1, screenHeight - height >> 1, Graphics.HCENTER | Graphics.TOP);
            }
            g.drawImage(frameImage, 0, 0, 0);
        }
        else {
            // Clipped paint: the old selection is redrawn in its normal look, as a piece or as the
            // bare square, and the new selection in blue, straight onto the screen without
            // touching frameImage.
            byte piece = board.getPiece(lastSelected);
            g.setColor(piece > 0 ? 0xe5e5e5 : 0xcc0000);
            if (piece != 0) drawPiece(g, squareOrigin(lastSelected)[0], squareOrigin(lastSelected)[1], Math.abs(piece) == 3);
            else {
                int x = lastSelected % 8;
                int y = lastSelected >> 3;
                g.setColor(((x + y) % 2 == 0) ? 0xcccc99 : 0x003300);
                g.fillRect(offsetX + x * cellSize, offsetY + y * cellSize, cellSize, cellSize);
            }
            piece = board.getPiece(selected);
            if (piece != 0) {
                g.setColor(0x0000cc);
                drawPiece(g, squareOrigin(selected)[0], squareOrigin(selected)[1], Math.abs(piece) == 3);
            }
            else {
                g.setColor(0x0000cc);
                int x = selected % 8;
                int y = selected >> 3;
                g.fillRect(offsetX + x * cellSize, offsetY + y * cellSize, cellSize, cellSize);
            }
            lastSelected = -1;
        }
    }
    
    public static Canvas getCanvas() {
        return instance;
    }

    /**
     * Clearing lastSelected makes the repaint a full one.
     */
    public static void setBoard(Board board) {
        instance.board = board;
        instance.lastSelected = -1;
        instance.repaint();
    }
    
    /**
     * Example: square 19 is column 3, row 2, so the origin is (3 * cellSize + offsetX, 2 *
     * cellSize + offsetY); for -1 it lies one cell up and left of the board.
     */
    public static int[] squareOrigin(int square) {
        return new int[]{(square % 8) * instance.cellSize + instance.offsetX,
            (square >> 3) * instance.cellSize + instance.offsetY};
    }
    
    /**
     * The old square is queued for repaint before selected changes and the new square after.
     * Deselecting with -1 leaves lastSelected as it was.
     */
    public static void selectSquare(byte square) {
        if (square != -1) {
            instance.lastSelected = instance.selected;
        }
        int[] from = squareOrigin(instance.selected);
        if (!Checkers.fullRepaints && instance.selected != -1)
            instance.repaint(from[0], from[1], instance.cellSize, instance.cellSize);
        instance.selected = square;
        // While Checkers.fullRepaints is set, partial repaints are replaced by full ones.
        if (Checkers.fullRepaints) {
            instance.lastSelected = -1;
            instance.repaint();
        }
        else if (square != -1) {
            int[] to = squareOrigin(square);
            instance.repaint(to[0], to[1], instance.cellSize, instance.cellSize);
        }
    }
    
    /**
     * The start square gives the piece colour from the red bit mask and king status from a
     * magnitude above 1. The canvas then gets a copy of the board without that piece and is
     * painted at once, so frameImage holds the board the piece slides over.
     */
    public static void animateMove(Move move) {
        int[] from = squareOrigin(move.getSquare((byte) 0));
        instance.animRed = (instance.board.getRed() & 1L << move.getSquare((byte) 0)) != 0;
        instance.animKing = Math.abs(instance.board.getPiece(move.getSquare((byte) 0))) > 1;
        
        Board b = new Board(instance.board);
        b.clearSquare(move.getSquare((byte) 0));
        setBoard(b);
        
        instance.animX = -1;
        instance.repaint();
        instance.serviceRepaints();
        
        for (byte i = 1; i < move.getLength(); i++) {
            from = squareOrigin(move.getSquare((byte) (i - 1)));
            int[] to = squareOrigin(move.getSquare(i));
            int j = 0;
            instance.animX = from[0];
            while (instance.animX != to[0]) {
                // The piece moves 2 pixels in x and the same in y each step, along a diagonal.
                instance.animX += (to[0] > from[0]) ? 2 : -2;
                j += 2;
                instance.animY = from[1] + (((from[1] < to[1])) ? j : -j);
                
                // When the gap is odd one pixel remains, and the piece snaps to the target; with
                // cellSize 25 the steps run 2, 4 ... 24 and then jump to 25.
                if (Math.abs(to[0] - instance.animX) == 1) {
                    instance.animY = to[1];
                    instance.animX = to[0];
                }
                
                if (Checkers.fullRepaints) {
                    instance.repaint();
                }
                else {
                    instance.repaint(instance.animX, instance.animY, instance.cellSize, instance.cellSize);
                }
                long time = System.currentTimeMillis();
                instance.serviceRepaints();
                // Aims at 2 ms per frame. If painting took longer the value is negative,
                // Thread.sleep throws IllegalArgumentException and the empty catch skips the wait.
                time = 2 - (System.currentTimeMillis() - time);
                try {
                    Thread.sleep(time);
                } catch (Exception e) {}
                // Queues the area the piece covers now, so the next serviceRepaints redraws it
                // from the frame and the old image is erased.
                if (!Checkers.fullRepaints)
                    instance.repaint(instance.animX, instance.animY, instance.cellSize, instance.cellSize);
            }
            // A single diagonal step changes the index by 7 or 9 and a jump by 14 or 18, so a
            // larger change is a capture and the average of the two squares is the jumped square.
            if (Math.abs(move.getSquare((byte) (i - 1)) - move.getSquare(i)) > 10) {
                b.clearSquare((move.getSquare((byte) (i - 1)) + move.getSquare(i)) >> 1);
            }
        }
        instance.animX = -1;
    }

    /**
     * null removes the box; serviceRepaints paints before this returns.
     */
    public static void showMessage(String string) {
        instance.message = string;
        instance.repaint();
        instance.serviceRepaints();
    }
}
