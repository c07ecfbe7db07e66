/*
 * Pairs a link target with its clickable area. The area starts as the point (xp, yp) with zero
 * size, so every later union with drawn rectangles still includes that point.
 */
package jdvi;

import java.awt.Rectangle;

/**
 * A hyper reference in a rendered page: its target and the area
 * that a click on it hits, in pixels of the page image.
 **/
public class HyperRef {
    public String target;
    public Rectangle hotArea;

    public HyperRef(String target, int xp, int yp) {
        this.target = target;
        hotArea = new Rectangle(xp, yp, 0, 0);
    }
}
