/*
 * Renders sample pages in a shown panel and checks the page image by counting pixels near a
 * colour. It covers where text, rules and pictures land, paging by keys and calls, links, zoom and
 * scrolling, paper size, and colours taken from the context. Positions are worked in units of
 * panel.dviDpi so they hold at any resolution, and mouse coordinates are page-image coordinates
 * minus xoff and yoff.
 */
package jdvi;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import org.junit.Test;

public class JDviPanelTest extends PanelFixture {
    static final Color RED = Color.red, BLUE = Color.blue, GREEN = Color.green;

    /** the length of the longest run of black pixels in a row of the page image. **/
    int longestBlackRun() {
        // Each pixel is tested through a 1x1 count, so a pixel is black when it lies within the
        // fixture's colour tolerance, and a run resets at any other pixel; with the 2in rule at
        // 300 dpi the result is about 600.
        int longest = 0;
        for (int y = 0; y < panel.fullsize.getHeight(null); y++)
            for (int x = 0, run = 0; x < panel.fullsize.getWidth(null); x++) {
                run = count(new Rectangle(x, y, 1, 1), Color.black) > 0 ? run + 1 : 0;
                longest = Math.max(longest, run);
            }
        return longest;
    }

    @Test
    public void drawsTextRulesAndPictures() throws Exception {
        open(sample("sample.dvi"));
        int dpi = panel.dviDpi;
        assertEquals((int) (6.0 * dpi), panel.fullsize.getWidth(null), 1);
        // text in the upper left quarter of the page, but not above TeX's origin
        assertTrue(count(new Rectangle(dpi, dpi, 2 * dpi, dpi / 3), Color.black) > 100);
        // Nothing is black in the top 0.9in of the image, the band above the 1in margin.
        assertEquals(0, count(new Rectangle(0, 0, 6 * dpi, dpi * 9 / 10), Color.black));
        // the heading, 6571859sp wide, ends 1.39in right of the margin
        assertTrue(count(new Rectangle(dpi * 234 / 100, dpi, dpi / 20, dpi / 7), Color.black) > 0);
        assertEquals(0, count(new Rectangle(dpi * 241 / 100, dpi, dpi / 2, dpi / 7), Color.black));
        // the rule of 2in and the picture of 1in x 1in
        assertEquals(2 * dpi, longestBlackRun(), 2);
        // More than a third of a square inch is red, which is taken as the picture being drawn.
        assertTrue(count(RED) > dpi * dpi / 3);
    }

    @Test
    public void aMissingPictureLeavesItsOutline() throws Exception {
        File dir = folderWith("sample.dvi", "cmr10.300pk", "cmr10.360pk", "cmti10.300pk", "cmbx10.300pk");
        open(new File(dir, "sample.dvi").toURI().toURL());
        int dpi = panel.dviDpi;
        // With the picture file left out of the folder, nothing red is drawn.
        assertEquals(0, count(RED));
        // the left side of the outline, at TeX's origin
        assertTrue(count(new Rectangle(dpi, 0, 1, 10 * dpi), Color.black) >= dpi);
    }

    @Test
    public void pagesByCallsAndKeys() throws Exception {
        open(sample("sample.dvi"));
        int keys[] = {KeyEvent.VK_N, KeyEvent.VK_SPACE, KeyEvent.VK_ENTER, KeyEvent.VK_P,
                      KeyEvent.VK_BACK_SPACE, KeyEvent.VK_3, KeyEvent.VK_G, KeyEvent.VK_B};
        // These are the expected page indexes after each key: N and space go forward, enter stays
        // on the last of the 3 pages, and P and backspace go back. The digit 3 alone does not
        // move, G then goes to page 3 (index 2), and B returns to the page before that jump.
        int pages[] = {1, 2, 2, 1, 0, 0, 2, 0};
        for (int i = 0; i < keys.length; i++) {
            key(keys[i]);
            assertEquals("after key " + i, pages[i], panel.cpage);
        }
        // A page past the end shows the last page, and -1 leaves the page as it is.
        run(() -> panel.showPage(7));
        assertEquals(2, panel.cpage);
        run(() -> panel.showPage(-1));
        assertEquals(2, panel.cpage);
        run(() -> panel.gotoPage(1));
        run(() -> panel.nextPage());
        run(() -> panel.previousPage());
        run(() -> panel.back());
        assertEquals(2, panel.cpage);
    }

    @Test
    public void linksShowHoverAndJumpToTheirTarget() throws Exception {
        open(sample("sample.dvi"));
        assertEquals(2, panel.hyperRefs.size());
        Rectangle link = ((HyperRef) panel.hyperRefs.elementAt(0)).hotArea;
        assertTrue(count(link, BLUE) > 50);
        // The hot area is in page-image coordinates, so the panel offsets are subtracted to get
        // the mouse position.
        mouse(MouseEvent.MOUSE_MOVED, (int) link.getCenterX() - panel.xoff,
              (int) link.getCenterY() - panel.yoff, 0);
        assertEquals("goto: second", informed.lastElement());
        assertEquals(Cursor.HAND_CURSOR, panel.getCursor().getType());
        assertEquals(0, count(GREEN));
        // Clicking the link that names "second" jumps to page index 1 and marks the target in
        // green.
        clickLink(0);
        assertEquals(1, panel.cpage);
        assertTrue(count(GREEN) > 50);
        // An unknown target returns false and does not change the page.
        assertFalse(panel.gotoTarget("nowhere"));
        assertEquals(1, panel.cpage);
    }

    @Test
    public void aLinkToAnotherDocumentGoesToTheContext() throws Exception {
        open(sample("sample.dvi"));
        clickLink(1);
        // The link's relative name is resolved against the document's URL and handed to the
        // context, while the panel keeps its page.
        assertEquals(new URL(sample("sample.dvi"), "other.dvi"), shown);
        assertEquals(0, panel.cpage);
    }

    @Test
    public void zoomAndMove() throws Exception {
        // a panel not yet shown can be zoomed
        JDviPanel hidden = new JDviPanel(this, sample("sample.dvi"));
        // Zooming before the panel is in a frame must not throw.
        run(() -> hidden.zoomIn());
        open(sample("sample.dvi"));
        int dpi = panel.dviDpi;
        run(() -> panel.zoomIn());
        // Each zoom step changes the resolution by 10 dpi, so at 300 dpi a 6in page becomes 1860
        // pixels wide.
        assertEquals((int) (panel.document.paperWidth * (dpi + 10)), panel.fullsize.getWidth(null));
        key(KeyEvent.VK_MINUS);
        key(KeyEvent.VK_MINUS);
        assertEquals((int) (panel.document.paperWidth * (dpi - 10)), panel.fullsize.getWidth(null));
        assertTrue(count(Color.black) > 200);
        int xoff = panel.xoff, yoff = panel.yoff;
        mouse(MouseEvent.MOUSE_PRESSED, 100, 100, MouseEvent.BUTTON1_DOWN_MASK);
        mouse(MouseEvent.MOUSE_DRAGGED, 90, 80, MouseEvent.BUTTON1_DOWN_MASK);
        key(KeyEvent.VK_RIGHT);
        key(KeyEvent.VK_UP);
        // Dragging 10 left and 20 up, then pressing the arrow keys, must leave xoff 30 higher and
        // yoff unchanged; the y sum is written as 20 from the drag less 20 for up.
        assertEquals(xoff + 30, panel.xoff);
        assertEquals(yoff + 20 - 20, panel.yoff);
    }

    @Test
    public void paperSizeAndFlushedFonts() throws Exception {
        open(sample("sample.dvi"));
        int ink = count(Color.black);
        run(() -> {
            // After switching to 8.5 by 11 paper, a zoom out and a zoom in return to the original
            // resolution, and flushing the fonts forces them to be read again; the black ink must
            // then match the first rendering.
            panel.setPaperSize(8.5, 11);
            panel.zoomOut();
            panel.zoomIn();
            panel.flushFonts();
            panel.showPage(0);
        });
        assertEquals(11 * panel.dviDpi, panel.fullsize.getHeight(null));
        assertEquals(ink, count(Color.black));
    }

    @Test
    public void coloursComeFromTheContext() throws Exception {
        // The linkColor property, read through the fixture's getProperty, replaces the blue used
        // for links.
        properties.setProperty("linkColor", "#ff00ff");
        open(sample("sample.dvi"));
        assertEquals(0, count(BLUE));
        assertTrue(count(Color.magenta) > 50);
    }
}
