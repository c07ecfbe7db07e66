/*
 * Looks up a color property through the context and decodes it with Color.decode. When the
 * property is missing or cannot be decoded it returns the given default, and a bad value is also
 * printed to standard error.
 */
package jdvi;

import java.awt.Color;

/**
 * Reads colors from the properties of a JDviContext.
 **/
public class JDviColor {
    /**
     * returns the color the property name gives (as in "#ff0000"),
     * or the default if it is not set or not a color.
     **/
    public static Color getColor(JDviContext context, String name, Color defaultColor) {
        String value = context.getProperty(name);
        if (value != null) {
            try {
                return Color.decode(value);
            } catch (NumberFormatException e) {
                System.err.println("Not a color: " + name + "=" + value);
            }
        }
        return defaultColor;
    }
}
