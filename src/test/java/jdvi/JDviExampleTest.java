/*
 * Opens the example window on the event thread, then follows two links. A link to another document
 * must open a second visible window, and a link to a missing one must only set the status text.
 */
package jdvi;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.net.URL;
import org.junit.Test;

public class JDviExampleTest {
    JDviExample window;

    @Test
    public void linksOpenWindowsAndBrokenDocumentsAreReported() throws Exception {
        URL url = PanelFixture.sample("sample.dvi");
        PanelFixture.run(() -> {
            try {
                // The constructor's IOException is wrapped because a Runnable may not throw
                // checked exceptions.
                window = new JDviExample(url);
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        });
        URL other = new URL(url, "other.dvi"), missing = new URL(url, "missing.dvi");
        PanelFixture.run(() -> window.showDocument(other));
        PanelFixture.run(() -> window.showDocument(missing));
        assertTrue(window.status.getText().startsWith("Cannot load"));
        JDviExample opened = null;
        // The second window is found as the visible frame that is not the first one.
        for (Frame f : Frame.getFrames())
            if (f.isVisible() && f != window)
                opened = (JDviExample) f;
        assertEquals(other, opened.panel.document.document);
        assertTrue(opened.panel.fullsize != null);
        opened.dispose();
        window.dispose();
    }
}
