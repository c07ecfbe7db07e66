/*
 * Shows a fixed 240 by 160 pixel view of the current page, rendered through its own renderer at
 * the document's font dpi, so glyphs are drawn without shrinking. Each magnify call renders the
 * area into an off-screen image, moves the component so it is centred on the mouse and repaints
 * from that image.
 */
package jdvi;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.EOFException;

/**
 * A small window that shows the part of a page under the mouse at
 * the resolution of the fonts.
 **/
public class Magnifier extends Canvas implements Specialist {
    static final int AREA_WIDTH = 240, AREA_HEIGHT = 160;

    JDviRenderer renderer;

    // the magnified part of the page
    BufferedImage image = new BufferedImage(AREA_WIDTH, AREA_HEIGHT, BufferedImage.TYPE_INT_RGB);

    public Magnifier(JDviDocument document) {
        renderer = new JDviRenderer(this, document, document.dpi);
    }

    /**
     * shows the page around (x, y), in pixels at the document's dpi
     * from TeX's origin, centred on the mouse at (sx, sy).
     **/
    public void magnify(int x, int y, int page, int sx, int sy) {
        Graphics g = image.getGraphics();
        g.setClip(0, 0, AREA_WIDTH, AREA_HEIGHT);
        try {
            // The origin is chosen so that the page point (x, y) lands at the centre of the image.
            renderer.renderPage(g, AREA_WIDTH / 2 - x, AREA_HEIGHT / 2 - y, page);
        } catch (EOFException e) {
            System.err.println("unexpected end of file!");
        }
        g.setColor(Color.darkGray);
        g.drawRect(0, 0, AREA_WIDTH - 1, AREA_HEIGHT - 1);
        g.dispose();
        setBounds(sx - AREA_WIDTH / 2, sy - AREA_HEIGHT / 2, AREA_WIDTH, AREA_HEIGHT);
        repaint();
    }

    /**
     * the specials are left to the panel.
     **/
    public void callSpecial(Graphics g, int xp, int yp, String special, int anchor) {
    }

    public void paint(Graphics g) {
        g.drawImage(image, 0, 0, null);
    }

    /**
     * Overridden so AWT does not clear the background first, since paint covers the whole area.
     */
    public void update(Graphics g) {
        paint(g);
    }
}
