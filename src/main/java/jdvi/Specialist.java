package jdvi;

import java.awt.Graphics;

/**
 * The receiver of the special commands of a dvi document. The
 * renderer hands each special to it while it renders a page.
 **/
public interface Specialist {
    /**
     * handles one special.
     * @param g is the Graphics object the page is rendered on.
     * @param xp is the x-position of the special in pixels in g.
     * @param yp is the y-position of the special in pixels in g.
     * @param special is the string of the special.
     * @param anchor is a number unique to this special in the
     * document (its byte offset in the dvi file).
     **/
    public void callSpecial(Graphics g, int xp, int yp, String special, int anchor);
}
