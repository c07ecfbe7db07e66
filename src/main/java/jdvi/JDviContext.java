package jdvi;

import java.awt.Image;
import java.net.URL;

/**
 * The context a JDviPanel lives in: an applet, an application or a
 * browser. It is handed in by the caller of the panel.
 **/
public interface JDviContext {
    /** returns the property with the given key, or null. **/
    public String getProperty(String key);

    /** returns the property with the given key, or the default. **/
    public String getProperty(String key, String defaultValue);

    /** returns the image at the given URL. **/
    public Image getImage(URL url);

    /** tells the user the given message. **/
    public void inform(String message);

    /** shows the document at the given URL. **/
    public void showDocument(URL url);

    /** shows the document at the given URL in the named frame. **/
    public void showDocument(URL url, String frame);
}
