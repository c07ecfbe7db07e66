/*
 * A note of one or more lines anchored at its top left point, stored in pixels at the dpi where it
 * was made. Its position scales with the dpi, but its text is drawn in whatever font g currently
 * has.
 */
package jdvi;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.StringTokenizer;

/**
 * A text written on the scribble layer, placed at a point in pixels
 * of the page image at the dpi it was made at.
 **/
public class JDviText implements JDviScribbable {
    Color color;
    int dpi;
    Point point;
    String text;

    public JDviText(int dpi, Color color, Point point, String text) {
        this.dpi = dpi;
        this.color = color;
        this.point = point;
        this.text = text;
    }

    /**
     * draws the lines of the text from the point on.
     **/
    public void draw(Graphics g, int atDpi) {
        g.setColor(color);
        int lineHeight = g.getFontMetrics().getHeight();
        // Adding the ascent makes the point the top of the first line rather than its baseline.
        int y = point.y * atDpi / dpi + g.getFontMetrics().getAscent();
        // StringTokenizer drops empty tokens, so blank lines take no space.
        StringTokenizer lines = new StringTokenizer(text, "\n");
        while (lines.hasMoreTokens()) {
            g.drawString(lines.nextToken(), point.x * atDpi / dpi, y);
            y += lineHeight;
        }
    }

    public boolean inside(Rectangle r, int atDpi) {
        // Only the anchor point is tested, not the extent of the text.
        return r.contains(point.x * atDpi / dpi, point.y * atDpi / dpi);
    }
}
