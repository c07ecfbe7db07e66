/*
 * Runs a viewer for one dvi file or URL given on the command line. main builds the first window on
 * the event thread. Each window holds a JDviPanel above a status label and serves as that panel's
 * context: it answers property lookups from the System properties and shows messages in the label.
 * Links to other documents open further windows, and a static count of open windows ends the
 * program when the last one is closed.
 */
package jdvi;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * An example window showing a dvi document: a JDviPanel and a status
 * line. It is the JDviContext of its panel; the properties are the
 * System properties.
 *
 * usage: java jdvi.JDviExample file.dvi|URL
 **/
public class JDviExample extends Frame implements JDviContext {
    // the number of open windows; closing the last ends the program
    static int windows = 0;

    Label status = new Label();
    JDviPanel panel;

    public JDviExample(URL url) throws IOException {
        super(url.toString());
        panel = new JDviPanel(this, url);
        add(panel, BorderLayout.CENTER);
        add(status, BorderLayout.SOUTH);
        setSize(800, 700);
        // Disposing and counting down happen together, so the program exits only once every window
        // opened here is gone.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                dispose();
                if (--windows == 0)
                    System.exit(0);
            }
        });
        windows++;
        setVisible(true);
        // the panel needs its peer to create the page image
        panel.showPage(0);
    }

    public static void main(final String args[]) {
        // Builds the window on the AWT event thread rather than the main thread.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                    URL url;
                    // The argument is tried as a URL first; only a string that is not a valid URL
                    // is taken as a file path.
                    try {
                        url = new URL(args[0]);
                    } catch (MalformedURLException e) {
                        url = new File(args[0]).toURI().toURL();
                    }
                    new JDviExample(url);
                } catch (IOException e) {
                    System.err.println("Cannot load " + args[0] + ": " + e);
                    // A first document that cannot be loaded ends the program with status 1, since
                    // no window is open.
                    System.exit(1);
                }
            }
        });
    }

    public String getProperty(String key) {
        return System.getProperty(key);
    }

    public String getProperty(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public void inform(String message) {
        status.setText(message);
    }

    /**
     * opens the document in a new window; one that cannot be loaded
     * is reported here.
     **/
    public void showDocument(URL url) {
        try {
            new JDviExample(url);
        } catch (IOException e) {
            inform("Cannot load " + url + ": " + e);
        }
    }

    /**
     * The frame name is ignored, so every document gets its own window.
     */
    public void showDocument(URL url, String frame) {
        showDocument(url);
    }
}
