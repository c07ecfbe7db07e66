/*
 * Holds the annotation items of one page in the order they were added, so later items paint over
 * earlier ones. An item is removed when it reports itself inside a selection rectangle.
 */
package jdvi;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * The scribble layer of one page: the strokes and texts drawn on it.
 **/
public class JDviScribble {
    Vector strokes = new Vector();

    public void addStroke(JDviScribbable stroke) {
        strokes.addElement(stroke);
    }

    /**
     * removes the strokes inside the rectangle, given at dpi; its
     * width and height may be negative.
     **/
    public void removeStrokes(Rectangle r, int dpi) {
        // Building the area from one corner and adding the opposite corner normalizes negative
        // sizes: (50, 50, -20, -10) becomes (30, 40, 20, 10).
        Rectangle area = new Rectangle(r.x, r.y, 0, 0);
        area.add(r.x + r.width, r.y + r.height);
        // Walking backwards keeps the indices of items not yet visited valid while elements are
        // removed.
        for (int i = strokes.size() - 1; i >= 0; i--) {
            if (((JDviScribbable) strokes.elementAt(i)).inside(area, dpi))
                strokes.removeElementAt(i);
        }
    }

    public void draw(Graphics g, int dpi) {
        for (int i = 0; i < strokes.size(); i++)
            ((JDviScribbable) strokes.elementAt(i)).draw(g, dpi);
    }
}
