/*
 * Toggles scribble mode with S and checks that strokes and text notes are drawn in red on the page
 * they belong to. It also checks that they scale with zoom and can be removed by a right-button
 * drag around them. Red pixels right of x = 3in count as scribbles, because the picture's red lies
 * left of that line.
 */
package jdvi;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import org.junit.Test;

public class JDviScribbleTest extends PanelFixture {
    /** the red pixels right of the picture. **/
    int scribbled() {
        return count(new Rectangle(3 * panel.dviDpi, 0, 10000, 10000), Color.red);
    }

    @Test
    public void strokesAndTextsStayWithTheirPageAndCanBeDeleted() throws Exception {
        open(sample("sample.dvi"));
        key(KeyEvent.VK_S);
        assertEquals("scribble mode on", informed.lastElement());
        drag(MouseEvent.BUTTON1_DOWN_MASK, 300, 250, 350, 280, 400, 250);
        assertTrue(scribbled() > 50);
        key(KeyEvent.VK_N);
        // The stroke belongs to page 0, so page 1 shows none, and going back to page 0 shows it
        // again.
        assertEquals(0, scribbled());
        key(KeyEvent.VK_P);
        // x and y are one of the drag points in page-image coordinates, taken before the zoom.
        int dpi = panel.dviDpi, x = 350 + panel.xoff, y = 280 + panel.yoff;
        run(() -> panel.zoomIn());
        // the corner of the stroke follows the zoom
        assertTrue(count(new Rectangle(x * (dpi + 10) / dpi - 2, y * (dpi + 10) / dpi - 2, 5, 5),
                         Color.red) > 0);
        // a meta drag around the stroke deletes it
        drag(MouseEvent.BUTTON3_DOWN_MASK, 250, 200, 450, 320);
        assertEquals(0, scribbled());

        mouse(MouseEvent.MOUSE_PRESSED, 300, 250, MouseEvent.SHIFT_DOWN_MASK | MouseEvent.BUTTON1_DOWN_MASK);
        // The shift press added a TextArea as the panel's last child.
        TextArea box = (TextArea) panel.getComponent(panel.getComponentCount() - 1);
        // a press that opens a text box starts no stroke to drag
        mouse(MouseEvent.MOUSE_DRAGGED, 320, 260, MouseEvent.SHIFT_DOWN_MASK | MouseEvent.BUTTON1_DOWN_MASK);
        mouse(MouseEvent.MOUSE_RELEASED, 320, 260, MouseEvent.SHIFT_DOWN_MASK | MouseEvent.BUTTON1_DOWN_MASK);
        // The test expects that setting text ending in a blank line closes the box. The loop waits
        // up to 5 s for the box to leave the panel, and the empty run flushes queued events before
        // the check.
        run(() -> box.setText("note\n\n"));
        for (int i = 0; i < 50 && box.getParent() != null; i++)
            Thread.sleep(100);
        run(() -> { });
        assertNull(box.getParent());
        assertTrue(scribbled() > 20);
        // nor a selection: the last one is not deleted again
        drag(MouseEvent.SHIFT_DOWN_MASK | MouseEvent.BUTTON3_DOWN_MASK, 300, 250, 320, 260);
        assertTrue(scribbled() > 20);
        key(KeyEvent.VK_S);
        assertEquals("scribble mode off", informed.lastElement());
    }
}
