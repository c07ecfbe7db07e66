/*
 * Serves as the JDviContext for the panel tests and provides helpers that send synthetic key and
 * mouse events and count pixels in the rendered page. All GUI work goes through run, which blocks
 * until the event thread has done it, so assertions after a helper see its effects. Subclasses
 * call open first; panel and frame then hold the shown document, and close disposes the frame
 * after each test.
 */
package jdvi;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;
import org.junit.After;

/**
 * Opens a sample document in a JDviPanel in a Frame, as the example
 * does, with a context that records what the panel tells it.
 **/
public abstract class PanelFixture implements JDviContext {
    /**
     * These values answer getProperty, so a test sets them before calling open.
     */
    Properties properties = new Properties();
    /**
     * Holds every inform message in order; tests read the last one or search them all.
     */
    Vector informed = new Vector();
    /**
     * Holds the last URL passed to either showDocument; the target name is ignored.
     */
    URL shown;
    Frame frame;
    JDviPanel panel;

    public String getProperty(String key) { return properties.getProperty(key); }
    public String getProperty(String key, String d) { return properties.getProperty(key, d); }
    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
    public void inform(String message) { informed.addElement(message); }
    public void showDocument(URL url) { shown = url; }
    public void showDocument(URL url, String target) { shown = url; }

    static URL sample(String name) {
        // The name is resolved against the classpath root, so it must name a test resource.
        return PanelFixture.class.getResource("/" + name);
    }

    /** copies the named sample files into a new folder. **/
    static File folderWith(String... names) throws Exception {
        // Each call makes a new folder, and the folder is left in place afterwards.
        File dir = Files.createTempDirectory("jdvi").toFile();
        for (String name : names)
            Files.copy(new File(sample(name).toURI()).toPath(), new File(dir, name).toPath());
        return dir;
    }

    /** opens the document in a visible frame and shows its first page. **/
    JDviPanel open(URL url) throws Exception {
        // The panel is built on the calling thread; only the frame work runs on the event thread.
        panel = new JDviPanel(this, url);
        run(() -> {
            frame = new Frame();
            frame.add(panel);
            frame.setSize(800, 700);
            frame.setVisible(true);
            // showPage runs after setVisible, inside the same event-thread task.
            panel.showPage(0);
        });
        return panel;
    }

    @After
    public void close() throws Exception {
        if (frame != null)
            run(() -> frame.dispose());
    }

    static void run(Runnable r) throws Exception {
        // Waits for r to finish; an exception thrown in r reaches the caller wrapped in
        // InvocationTargetException.
        EventQueue.invokeAndWait(r);
    }

    void key(int code) throws Exception {
        // Only a KEY_PRESSED event with no character is sent, so the panel must act on the key
        // code.
        KeyEvent e = new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED);
        run(() -> panel.dispatchEvent(e));
    }

    /** sends a mouse event of the given id at (x, y) in the panel. **/
    void mouse(int id, int x, int y, int modifiers) throws Exception {
        // The button follows the mask, with right taking priority over left; for example, shift
        // plus BUTTON3_DOWN_MASK gives BUTTON3.
        int button = (modifiers & MouseEvent.BUTTON3_DOWN_MASK) != 0 ? MouseEvent.BUTTON3
            : (modifiers & MouseEvent.BUTTON1_DOWN_MASK) != 0 ? MouseEvent.BUTTON1 : MouseEvent.NOBUTTON;
        MouseEvent e = new MouseEvent(panel, id, 0, modifiers, x, y, 1, false, button);
        run(() -> panel.dispatchEvent(e));
    }

    /** clicks the middle of the page's link with the given index. **/
    void clickLink(int index) throws Exception {
        Rectangle r = ((HyperRef) panel.hyperRefs.elementAt(index)).hotArea;
        mouse(MouseEvent.MOUSE_CLICKED, (int) r.getCenterX() - panel.xoff,
              (int) r.getCenterY() - panel.yoff, 0);
    }

    /** sends a press, drags and a release along the points (x, y, x, y, ...). **/
    void drag(int modifiers, int... xy) throws Exception {
        // xy needs at least one point; a single point gives a press and a release at the same
        // place.
        mouse(MouseEvent.MOUSE_PRESSED, xy[0], xy[1], modifiers);
        for (int i = 2; i < xy.length; i += 2)
            mouse(MouseEvent.MOUSE_DRAGGED, xy[i], xy[i + 1], modifiers);
        mouse(MouseEvent.MOUSE_RELEASED, xy[xy.length - 2], xy[xy.length - 1], modifiers);
    }

    /** counts the pixels of the page image in r near the color. **/
    int count(Rectangle r, Color c) {
        return count((BufferedImage) panel.fullsize, r, c);
    }

    static int count(BufferedImage image, Rectangle r, Color c) {
        // Clipping to the image lets callers pass oversized rectangles, such as the 100000 square
        // used by count(Color).
        r = r.intersection(new Rectangle(0, 0, image.getWidth(), image.getHeight()));
        int n = 0;
        for (int y = r.y; y < r.y + r.height; y++)
            for (int x = r.x; x < r.x + r.width; x++) {
                Color p = new Color(image.getRGB(x, y));
                // A pixel matches when its summed channel differences stay under 120; for example,
                // red (200, 30, 30) against pure red gives 55 + 30 + 30 = 115 and counts.
                if (Math.abs(p.getRed() - c.getRed()) + Math.abs(p.getGreen() - c.getGreen())
                    + Math.abs(p.getBlue() - c.getBlue()) < 120)
                    n++;
            }
        return n;
    }

    int count(Color c) {
        return count(new Rectangle(0, 0, 100000, 100000), c);
    }
}
