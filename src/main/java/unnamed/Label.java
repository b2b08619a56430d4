/*
 * Holds a string or an image drawn at a position with an anchor. draw paints it only when it is
 * visible and a full paint is asked for or dirty is set, and it clears dirty on every call.
 * Highlighted strings use a bold font in yellow and others the default font in black.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Label {

    private Object content;
    private int x;
    private int y;
    private int anchor = Graphics.TOP | Graphics.LEFT;
    public boolean visible = true;
    private boolean highlighted;
    
    private final static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private boolean dirty;
    private final static Font defaultFont = Font.getDefaultFont();
    private Font font;

    public Label(Object content, int x, int y, boolean visible) {
        this.content = content;
        this.x = x;
        this.y = y;
        this.visible = visible;
    }
    
    public Label(Object content, int x, int y, int anchor) {
        this.content = content;
        this.x = x;
        this.y = y;
        this.anchor = anchor;
    }
    
    public Label(String text, int x, int y, Font font) {
        this(text, x, y, true);
        this.font = font;
    }
    
    public void draw(Graphics g, boolean fullPaint) {        
        if (visible && (fullPaint || dirty)) {
            if (content instanceof String) {
                g.setFont(highlighted ? boldFont : defaultFont);
                // A font given to the constructor replaces both the bold and the default font,
                // while the colour still follows highlighted.
                if (font != null) g.setFont(font);
                g.setColor(highlighted ? 0xffff3c : 0x000000);
                g.drawString((String) content, x, y, anchor);
            }
            else if (content instanceof Image) {
                g.drawImage((Image) content, x, y, anchor);
            }
        }
        dirty = false;
    }
}
