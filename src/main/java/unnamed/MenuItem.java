/*
 * Keeps the current menu as a static list of items and turns keys and touches into actions passed
 * to Checkers.handleMenu. paintMenu draws the list from y 25, one default-font line per item.
 * selectedIndex counts selectable items only, so paintMenu, getSelectedItem and the UP and DOWN
 * wrap all skip items that are not selectable.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import se.melterel.checkers.Checkers;

public class MenuItem implements KeyActionListener {
    private static final Font selectedFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
    	normalFont = Font.getDefaultFont();
    private String text;
    private boolean selectable;
    public int action;
    private int textX;
    /**
     * A shared instance set as the canvas listener on every paint. Its handleAction works only on
     * the static list.
     */
    private static final MenuItem placeholder = new MenuItem(null, false, 0, 0);
    private static final int lineHeight = Font.getDefaultFont().getHeight();
    private static Vector items = new Vector();
    private static int selectedIndex = 0;
    
    public MenuItem(String text, boolean selectable, int action, int textX) {
        this.text = text;
        this.selectable = selectable;
        this.action = action;
        this.textX = textX;
    }
    
    public static void clearItems() {
    	items.removeAllElements();
    	selectedIndex = 0;
    }
    
    public static void addItem(MenuItem item) {
    	items.addElement(item);
    }
    
    public static void paintMenu(Graphics g) {
    	// selected counts the selectable items drawn so far; the item whose count equals
    	// selectedIndex is drawn in bold yellow.
    	int y = 25, selected = 0;
    	final int size = items.size();
    	
    	for (int i = 0; i < size; ++i) {
    		MenuItem item = (MenuItem)items.elementAt(i);
    		if ((selected == selectedIndex) && (item.selectable)) {
    			g.setFont(selectedFont);
    			g.setColor(0xFFFF3C);
    		}
    		else {
    			g.setFont(normalFont);
    			g.setColor(0x000000);
    		}
    		if (item.selectable)
    			++selected;
    		g.drawString(item.text, item.textX, y, Graphics.LEFT | Graphics.TOP);
    		y += lineHeight;
    	}
		ScreenCanvas.setListener(placeholder);
    }
    
    private static int countSelectable() {
    	int result = 0, size = items.size();
    	for (int i = 0; i < size; ++i) {
    		if (((MenuItem)items.elementAt(i)).selectable)
    			++result;
    	}
    	return result;
    }
    
    private MenuItem getSelectedItem() {
    	int selected = 0, size = items.size();
    	
    	for (int i = 0; i < size; ++i) {
    		if (((MenuItem)items.elementAt(i)).selectable) {
    			if (selected == selectedIndex)
    				return (MenuItem)items.elementAt(i);
    			++selected;
    		}
    	}
    	throw new IllegalStateException("selected does not match any entry.");
    }
    
    /**
     * UP and DOWN wrap around the selectable count; for example, UP from 0 with three items gives
     * 2. Any other type goes to handleMenu with the selected item's action and skips the repaint
     * here.
     */
    public void handleAction(int type, ScreenCanvas s) {
    	if (type == Canvas.UP) {
    		--selectedIndex;
    		if (selectedIndex < 0)
    			selectedIndex = countSelectable() - 1;
    	}
    	else if (type == Canvas.DOWN) {
    		++selectedIndex;
    		if (selectedIndex == countSelectable())
    			selectedIndex = 0;
    	}
    	else {
    		Checkers.handleMenu(getSelectedItem().action, type);
    		return;
    	}
    	s.repaint();
    }
    
    public static void handlePointer(int x, int y, Canvas canvas) {
    	for (int i = 0; i < items.size(); ++i) {
    		MenuItem mi = (MenuItem)items.elementAt(i);
    		
    		// Row i spans 25 + i * lineHeight to one line below, and the width of its text in the
    		// normal font. With lineHeight 16, row 2 covers y 57 to 73.
    		if ((x >= mi.textX) && (y >= 25 + i * lineHeight) &&
    			(x <= mi.textX + normalFont.stringWidth(mi.text)) && (y <= 25 + i * lineHeight + lineHeight)) {
    			// i is the list position, which equals the selectable position only while every
    			// item before it is selectable.
    			selectedIndex = i;
    			canvas.repaint();
    			Checkers.handleMenu(mi.action, Canvas.FIRE);
    			break;
    		}
    	}
    }
    
    /**
     * Only the first item with the given action changes.
     */
    public static void setItemText(int action, String text, Canvas canvas) {
    	for (int i = 0; i < items.size(); ++i) {
    		if (((MenuItem)items.elementAt(i)).action == action) {
    			((MenuItem)items.elementAt(i)).text = text;
    			canvas.repaint();
    			break;
    		}
    	}
    }
}
