/*
 * Acts as the AppletStub of one applet placed in a dvi page. Parameters stored with setParameter
 * answer getParameter, the panel is handed out as the AppletContext, and the dvi document's URL
 * serves as both document base and code base. setPosition places the applet over the page image:
 * it converts the applet's size from points to pixels at the current dpi and shifts it by the
 * offset the page is shown from.
 */
package jdvi;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.Hashtable;

/**
 * The stub of an applet placed in a dvi page: it keeps the applet's
 * parameters, size and place, and gives the panel as its context.
 **/
public class AppletWrapper implements AppletStub {
    public Applet applet;

    // the lower left corner in pixels of the page image
    public int xp, yp;

    // the size in points
    public double width, height;

    public String name;

    JDviPanel panel;
    Hashtable parameters = new Hashtable();

    public AppletWrapper(JDviContext context, JDviPanel panel, Applet applet,
                         int page, int anchor, int xp, int yp) {
        this.panel = panel;
        this.applet = applet;
        this.xp = xp;
        this.yp = yp;
        // an applet without a name is known by its anchor
        name = String.valueOf(anchor);
    }

    public void setParameter(String name, String value) {
        parameters.put(name, value);
    }

    /**
     * sizes the applet at the dpi and places its lower left corner
     * at (xp, yp) of the page image shown from (xoff, yoff).
     **/
    public void setPosition(int xoff, int yoff, int dpi) {
        // TeX points run 72.27 to the inch, so a width of 100pt at 144.54 dpi gives 200 pixels;
        // the cast truncates toward zero.
        int w = (int) (width * dpi / 72.27), h = (int) (height * dpi / 72.27);
        // yp is the lower left corner, so the top edge lies h pixels above it; both edges are
        // moved by the offset into panel coordinates.
        applet.setBounds(xp - xoff, yp - h - yoff, w, h);
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return panel.document.document;
    }

    public URL getCodeBase() {
        return panel.document.document;
    }

    public String getParameter(String name) {
        return (String) parameters.get(name);
    }

    public AppletContext getAppletContext() {
        return panel;
    }

    public void appletResize(int width, int height) {
        applet.setSize(width, height);
    }
}
