package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.melterel.checkers.Checkers;

/**
 * Canvas that draws a list of labels and the menu, and turns key presses into game actions for one
 * shared listener.
 */
public class ScreenCanvas extends Canvas {

    private static KeyActionListener keyActionListener;
    private Vector drawables = new Vector();

    /**
     * Sets the listener which will be invoked when a key is pressed.
     * @param lsnr An instance implementing the KeyActionListener interface.
     */
    public static void setListener(KeyActionListener lsnr) {
        keyActionListener = lsnr;
    }
    
    public void keyPressed(int key) {
        if (keyActionListener != null) {
            // First switch on the key code, and afterwards use getGameAction()
            int action;
            // Digit keys 2, 4, 5, 6 and 8 always navigate, whatever getGameAction returns for them
            // on the device.
            switch (key) {
                case '2' : action = Canvas.UP; break;
                case '4' : action = Canvas.LEFT; break;
                case '5' : action = Canvas.FIRE; break;
                case '6' : action = Canvas.RIGHT; break;
                case '8' : action = Canvas.DOWN; break;
                default  : action = getGameAction(key);
            }
            keyActionListener.handleAction(action, this);
        }
    }

    /**
     * Adds a Label to the list of drawables which are drawn when a repaint event is received.
     * @param l The instance of Label
     */
    public void addDrawable(Label l) {
        if (l != null) drawables.addElement(l);
    }
    
    /**
     * Paint the screen by displaying all instances of Label in the drawable Vector.
     * @see Label
     * @param g The graphics object
     */
    public void paint(Graphics g) {
        // A paint with clip x 2 and width 1 sets Checkers.fullRepaints for the rest of the run.
        // From then on, BoardCanvas always repaints the full screen.
        if (g.getClipX() == 2 && g.getClipWidth() == 1) {
            Checkers.fullRepaints = true;
        }
        g.setColor(0x116c2d);
        g.fillRect(0, 0, getWidth(), getHeight());
        for (Enumeration e = drawables.elements(); e.hasMoreElements(); ) {
            Label label = (Label) e.nextElement();
            // If clipping is set to full screen, all labels should be painted, regardless of whether they are dirty or not.
            // This is usually the case when paint() is called by the framework.
            label.draw(g, g.getClipWidth() == getWidth());
        }
        // Painted last so the menu lies over the labels.
        MenuItem.paintMenu(g);
    }
    
    public void pointerPressed(int x, int y) {
        MenuItem.handlePointer(x, y, this);
    }
}
