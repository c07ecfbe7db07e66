/*
 * Loads a whole dvi file into memory, checks its preamble and derives the unit conversion from
 * num, den and mag. It then finds the postamble from the end of the file to get the paper size,
 * the page count and the font definitions, loading each PK font from the font path. It follows the
 * chain of back pointers to find where every page begins. A last pass over all pages records the
 * page of each named html anchor, so targets can be resolved to pages; the renderer later reads
 * the data, dpi, unit factor, page offsets and fonts kept here.
 */
package jdvi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * A dvi document read from a URL, with the PK fonts it uses.
 **/
public class JDviDocument {
    // the URL of the document
    public URL document;

    // the byte offset of each page (its bop) in the file
    public int page[];

    // the page index of each target named by a 'html:<a name=...>' special
    public Hashtable targetHash = new Hashtable();

    // the size of the paper in inches
    public double paperWidth, paperHeight;

    // the contents of the dvi file
    byte data[];

    // the resolution the fonts are made for
    int dpi;

    // inches per dvi unit, with the magnification
    double inchesPerUnit;

    // the PK fonts, keyed by their number in the dvi file
    Hashtable fonts = new Hashtable();

    /**
     * reads the document at the given URL and its fonts at dpi,
     * looking for the fonts in each ';'-separated entry of fontPath,
     * relative to the document.
     **/
    public JDviDocument(JDviContext context, URL url, String fontPath, int dpi)
        throws IOException {
        document = url;
        this.dpi = dpi;
        data = read(url);
        JDviInput in = new JDviInput(data, 0);
        if (in.num(1, false) != 247 || in.num(1, false) != 2)
            throw new IOException(url + " is not a DVI file");
        int num = in.num(4, true), den = in.num(4, true), mag = in.num(4, true);
        // num/den gives dvi units in units of 10^-7 m, and mag is in thousandths; dividing by
        // 254000 (those units per inch) gives inches. Example: num 25400000, den 473628672 and mag
        // 1000 give about 1/(72.27*65536) inch per unit.
        inchesPerUnit = (double) num / den * mag / 1000 / 254000;

        // the postamble: the file ends with its pointer, the id and 223s
        int p = data.length - 1;
        // Skips the fill bytes that pad the end of the file.
        while (p > 0 && (data[p] & 255) == 223)
            p--;
        // p now points at the id byte, so the four bytes before it hold the offset of post, which
        // becomes the new position.
        in.pos = p - 4;
        in.pos = in.num(4, true);
        if (in.num(1, false) != 248)
            throw new IOException(url + " has no postamble");
        // The pointer to the last bop; the page loop below walks back from it.
        int bop = in.num(4, true);
        // Skips num, den and mag, already read from the preamble.
        in.pos += 12;
        // The largest height plus depth and the largest width of the pages, converted to inches,
        // with two inches added.
        paperHeight = in.num(4, true) * inchesPerUnit + 2;
        paperWidth = in.num(4, true) * inchesPerUnit + 2;
        // Skips the maximum stack depth; the next two bytes give the page count.
        in.pos += 2;
        page = new int[in.num(2, false)];
        for (int op; (op = in.num(1, false)) != 249; ) {   // post_post
            // nop bytes may appear between the font definitions.
            if (op == 138)
                continue;
            // For fnt_def1 to fnt_def4 (243 to 246) the font number takes op - 242 bytes, that is
            // 1 to 4.
            int k = in.num(op - 242, false);
            // Skips the checksum.
            in.pos += 4;
            int s = in.num(4, true), d = in.num(4, true);
            // The area and the name are read as one string, their two lengths summed.
            String name = in.string(in.num(1, false) + in.num(1, false));
            // The file name carries the font's resolution: dpi scaled by the magnification and by
            // the ratio of scaled size to design size, then rounded. Example: dpi 300, mag 1000
            // and a font at twice its design size give "name.600pk".
            loadFont(context, k, name + "." + Math.round(dpi * mag / 1000.0 * s / d) + "pk",
                     s, fontPath);
        }

        // the pages, through the back pointers, and their targets
        for (int i = page.length - 1; i >= 0; i--) {
            // Fills the array from the last page back, because each bop holds the offset of the
            // previous page's bop.
            page[i] = bop;
            // The previous-page pointer follows the opcode byte and the ten 4-byte counts, 41
            // bytes into the bop.
            in.pos = bop + 41;
            bop = in.num(4, true);
        }
        for (int i = 0; i < page.length; i++) {
            // The page's commands start 45 bytes after the bop, just past that pointer.
            in.pos = page[i] + 45;
            for (int op; (op = in.num(1, false)) != 140; ) {   // eop
                // Reads each command's first parameter so the position lands after it; for xxx
                // this parameter is the string length.
                int n = in.num(JDviInput.size(op), false);
                if (op == 132 || op == 137) {
                    // Rules carry a second 4-byte parameter.
                    in.pos += 4;
                } else if (op >= 239 && op <= 242) {
                    // Splitting on space, quote, angle brackets and '=' turns html:<a
                    // name="second"> into the tokens html:, a, name and second.
                    StringTokenizer st = new StringTokenizer(in.string(n), " \"<>=");
                    if (st.countTokens() >= 4 && st.nextToken().startsWith("html")
                        && st.nextToken().equalsIgnoreCase("a")
                        && st.nextToken().equalsIgnoreCase("name"))
                        targetHash.put(st.nextToken(), new Integer(i));
                } else if (op >= 243 && op <= 246) {
                    // A fnt_def inside a page: skips its checksum, scaled size and design size,
                    // then the area and name whose lengths follow.
                    in.pos += 12;
                    in.skip(in.num(1, false) + in.num(1, false));
                }
            }
        }
    }

    /**
     * loads the font file from the first entry of fontPath that has
     * it; a font found nowhere is reported and left out.
     **/
    private void loadFont(JDviContext context, int k, String file, int scaledSize,
                          String fontPath) {
        // Each path entry is resolved against the document URL, then the file name against that
        // entry. The first entry that both reads and parses wins, and later entries are not tried.
        StringTokenizer st = new StringTokenizer(fontPath, ";");
        while (st.hasMoreTokens()) {
            try {
                URL url = new URL(new URL(document, st.nextToken()), file);
                fonts.put(new Integer(k), new PKFont(read(url), scaledSize));
                return;
            } catch (IOException e) {
            }
        }
        // Reached only when no entry yielded the font; the renderer then draws its characters as
        // nothing.
        System.err.println("Font " + file + " not found in " + fontPath);
        context.inform("Font " + file + " not found");
    }

    /**
     * reads all the bytes at the given URL.
     **/
    static byte[] read(URL url) throws IOException {
        InputStream is = url.openStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte buffer[] = new byte[8192];
        // Stops once read returns zero or less, which is the end of the stream.
        for (int n; (n = is.read(buffer)) > 0; )
            bytes.write(buffer, 0, n);
        is.close();
        return bytes.toByteArray();
    }
}
