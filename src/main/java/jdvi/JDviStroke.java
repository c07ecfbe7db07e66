/*
 * A freehand line kept as points in the pixel space of the dpi it was drawn at. The points are
 * rescaled to any other dpi with integer arithmetic when drawn or hit-tested.
 */
package jdvi;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * A stroke drawn with the mouse: its points in pixels of the page
 * image at the dpi it was made at.
 **/
public class JDviStroke implements JDviScribbable {
    public Color color;
    int dpi;
    Vector points = new Vector();

    public JDviStroke(int dpi, Color color) {
        this.dpi = dpi;
        this.color = color;
    }

    public void addPoint(Point p) {
        points.addElement(p);
    }

    public void draw(Graphics g, int atDpi) {
        g.setColor(color);
        // Joins consecutive points, so a stroke with fewer than two points draws nothing.
        for (int i = 1; i < points.size(); i++) {
            Point a = (Point) points.elementAt(i - 1), b = (Point) points.elementAt(i);
            // Scales each coordinate by atDpi/dpi with truncation: x 150 made at 100 dpi lands at
            // 225 when drawn at 150 dpi.
            g.drawLine(a.x * atDpi / dpi, a.y * atDpi / dpi, b.x * atDpi / dpi, b.y * atDpi / dpi);
        }
    }

    public boolean inside(Rectangle r, int atDpi) {
        // Every point must lie in r; a stroke with no points counts as inside, so any selection
        // removes it.
        for (int i = 0; i < points.size(); i++) {
            Point p = (Point) points.elementAt(i);
            if (!r.contains(p.x * atDpi / dpi, p.y * atDpi / dpi))
                return false;
        }
        return true;
    }
}
