package jdvi;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Something that can be drawn on the scribble layer of a page.
 **/
public interface JDviScribbable {
    /** draws this at the given dpi. **/
    public void draw(Graphics g, int dpi);

    /** tells whether this lies inside the rectangle given at dpi. **/
    public boolean inside(Rectangle r, int dpi);
}
