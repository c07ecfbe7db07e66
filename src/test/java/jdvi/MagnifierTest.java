/*
 * Presses the right button over the heading outside scribble mode. A Magnifier child must appear
 * centred on the press point with plenty of ink in its image, dragging must change the view, and
 * releasing must remove it.
 */
package jdvi;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import org.junit.Test;

public class MagnifierTest extends PanelFixture {
    @Test
    public void theRightButtonShowsThePageEnlargedUntilReleased() throws Exception {
        open(sample("sample.dvi"));
        int dpi = panel.dviDpi;
        // over the heading, just right of the left margin
        int x = dpi + dpi / 2 - panel.xoff, y = dpi + dpi / 7 - panel.yoff;
        mouse(MouseEvent.MOUSE_PRESSED, x, y, MouseEvent.BUTTON3_DOWN_MASK);
        Magnifier m = panel.magnifier;
        assertSame(panel, m.getParent());
        assertEquals(new java.awt.Point(x, y), new java.awt.Point((int) m.getBounds().getCenterX(),
                                                                  (int) m.getBounds().getCenterY()));
        int ink = count(m.image, new Rectangle(0, 0, 1000, 1000), Color.black);
        assertTrue(ink > 500);
        mouse(MouseEvent.MOUSE_DRAGGED, x, y + dpi, MouseEvent.BUTTON3_DOWN_MASK);
        // Moving one inch down shows other page content, so the ink count differs.
        assertNotEquals(ink, count(m.image, new Rectangle(0, 0, 1000, 1000), Color.black));
        mouse(MouseEvent.MOUSE_RELEASED, x, y + dpi, MouseEvent.BUTTON3_DOWN_MASK);
        assertNull(m.getParent());
    }
}
