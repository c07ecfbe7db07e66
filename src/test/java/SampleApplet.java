/*
 * A test applet whose public count is raised by next and drawn after the text parameter, so a test
 * can see how often next was called.
 */
import java.applet.Applet;
import java.awt.Graphics;

/**
 * The applet that the sample document places on its second page: it
 * shows its text parameter and a count that next() raises.
 **/
public class SampleApplet extends Applet {
    public int count = 0;

    public void next() {
        count++;
        repaint();
    }

    public void paint(Graphics g) {
        g.drawString(getParameter("text") + " " + count, 5, 15);
    }
}
