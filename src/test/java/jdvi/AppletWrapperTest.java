/*
 * Checks through the panel fixture that the sample document's applet demo is created with its
 * parameter and context, sized from points at the panel's dpi, and kept in place when the page is
 * dragged. It also checks that its links call it, and that links naming an unknown applet or an
 * unknown method are reported.
 */
package jdvi;

import static org.junit.Assert.*;

import java.applet.Applet;
import java.awt.event.MouseEvent;
import org.junit.Test;

public class AppletWrapperTest extends PanelFixture {
    int count(Applet a) throws Exception {
        // Read by reflection because SampleApplet is in the unnamed package, which code in package
        // jdvi cannot name.
        return a.getClass().getField("count").getInt(a);
    }

    @Test
    public void theAppletRunsInItsPlaceAndItsLinkCallsIt() throws Exception {
        open(sample("sample.dvi"));
        run(() -> panel.gotoTarget("second"));
        Applet a = panel.getApplet("demo");
        assertEquals("SampleApplet", a.getClass().getName());
        assertSame(a, panel.getApplets().nextElement());
        assertEquals("hello", a.getParameter("text"));
        assertSame(panel, a.getAppletContext());
        assertTrue(a.isShowing());
        AppletWrapper w = (AppletWrapper) panel.appletsToShow.elementAt(0);
        // The applet's expected 100 by 40 point size, converted to pixels the same way setPosition
        // converts it.
        int height = (int) (40 * panel.dviDpi / 72.27);
        assertEquals((int) (100 * panel.dviDpi / 72.27), a.getWidth());
        assertEquals(w.yp - height - panel.yoff, a.getY());
        // moving the page keeps the applet at its place
        drag(MouseEvent.BUTTON1_DOWN_MASK, 300, 300, 280, 290);
        assertEquals(w.xp - panel.xoff, a.getX());
        assertEquals(w.yp - height - panel.yoff, a.getY());
        // Each click on the first link runs the applet's next, so the count reaches two.
        clickLink(0);
        clickLink(0);
        assertEquals(2, count(a));
    }

    @Test
    public void unknownAppletsAndMethodsAreReported() throws Exception {
        open(sample("sample.dvi"));
        run(() -> panel.showPage(1));
        // Replaces the page's two links with one naming a missing applet and one naming a missing
        // method, each given its own hot area.
        panel.hyperRefs.setElementAt(new HyperRef("applet:ghost.next", 0, 0), 1);
        panel.hyperRefs.setElementAt(new HyperRef("applet:demo.nothing", 0, 0), 0);
        ((HyperRef) panel.hyperRefs.elementAt(0)).hotArea.setBounds(0, 0, 100, 100);
        ((HyperRef) panel.hyperRefs.elementAt(1)).hotArea.setBounds(200, 0, 100, 100);
        // Hot areas are in page image pixels, so subtracting the offset turns page pixel (50, 50)
        // into panel coordinates.
        mouse(MouseEvent.MOUSE_CLICKED, 50 - panel.xoff, 50 - panel.yoff, 0);
        mouse(MouseEvent.MOUSE_CLICKED, 250 - panel.xoff, 50 - panel.yoff, 0);
        assertTrue(informed.contains("No such method."));
        assertTrue(informed.contains("No such applet."));
        assertEquals(0, count(panel.getApplet("demo")));
    }
}
