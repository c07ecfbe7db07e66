/*
 * Interprets the commands of one dvi page, keeping TeX's h and v positions, the w, x, y and z
 * registers and a stack of them, and draws characters and rules onto a Graphics at the chosen dpi.
 * Characters come from the document's PK fonts, which are made at the document's dpi. They are
 * shrunk into alpha-masked images in the current color and cached per color and glyph until the
 * dpi changes. Each special is passed to the Specialist with its pixel position and byte offset.
 * Whatever is drawn while currentRef is set enlarges that reference's clickable area.
 */
package jdvi;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.EOFException;
import java.util.Hashtable;
import java.util.Stack;

/**
 * Renders the pages of a dvi document at a given dpi. The glyphs of
 * the PK fonts are shrunk from the document's dpi, and the specials
 * are handed to a Specialist.
 **/
public class JDviRenderer {
    /**
     * the hyper reference being rendered; every character and rule
     * drawn while it is set grows its hot area.
     **/
    public HyperRef currentRef;

    Specialist specialist;
    JDviDocument document;
    int dpi;

    // pixels per dvi unit
    double conv;

    /**
     * Kept across commands and pages: the Specialist can change it through setCurrentColor, and
     * later characters and rules use the new value.
     */
    Color currentColor = Color.black;

    /**
     * the shrunk glyphs, keyed by their color and then by the glyph.
     **/
    Hashtable shrunk = new Hashtable();

    public JDviRenderer(Specialist specialist, JDviDocument document, int dpi) {
        this.specialist = specialist;
        this.document = document;
        setDpi(dpi);
    }

    public void setDpi(int dpi) {
        this.dpi = dpi;
        // Example: 2.1113e-7 inch per unit at 100 dpi gives about 2.1e-5 pixels per unit, so 65536
        // units (one point) come to about 1.38 pixels.
        conv = document.inchesPerUnit * dpi;
        // Cached glyphs were shrunk for the old dpi, so they must be made again.
        flushFonts();
    }

    /**
     * drops the shrunk glyphs; they are made again when needed.
     **/
    public void flushFonts() {
        shrunk.clear();
    }

    public Color getCurrentColor() {
        return currentColor;
    }

    public void setCurrentColor(Color color) {
        currentColor = color;
    }

    /**
     * renders the page with the given index on white paper filling
     * the clip of g. TeX's origin is at (xorigin, yorigin).
     **/
    public void renderPage(Graphics g, int xorigin, int yorigin, int page)
        throws EOFException {
        // g must carry a clip, because getClipBounds returns null without one; only the clip area
        // is painted white.
        Rectangle clip = g.getClipBounds();
        g.setColor(Color.white);
        g.fillRect(clip.x, clip.y, clip.width, clip.height);
        // 45 bytes past the bop is the first command of the page.
        JDviInput in = new JDviInput(document.data, document.page[page] + 45);
        int h = 0, v = 0, w = 0, x = 0, y = 0, z = 0;
        Stack stack = new Stack();
        PKFont font = null;
        while (true) {
            // The command's byte offset is unique within the file, which lets it identify a
            // special to the Specialist.
            int anchor = in.pos;
            int op = in.num(1, false);
            // The first parameter is signed for the rules and all moves and unsigned for
            // characters, fonts and specials; commands without a parameter read 0 bytes and get 0.
            int p = op < 128 ? op : in.num(JDviInput.size(op),
                                           op == 132 || op >= 137 && op <= 170);
            // Pixel positions are rounded afresh from h and v for each command, so rounding errors
            // do not build up along a line.
            int xp = xorigin + (int) Math.round(h * conv);
            int yp = yorigin + (int) Math.round(v * conv);
            // set_char_0 to 127 and set1 to set4 (128 to 131) move h by the width; put1 to put4
            // (133 to 136) leave it.
            if (op < 132 || op > 132 && op < 137) {   // set_char, set, put
                int width = drawChar(g, font, p, xp, yp);
                if (op < 132)
                    h += width;
            } else if (op == 132 || op == 137) {   // set_rule, put_rule
                int b = in.num(4, true);
                // A rule with zero or negative height or width draws nothing, but set_rule still
                // advances h by b.
                if (p > 0 && b > 0) {
                    // Rounding up makes any positive rule at least one pixel; the rule stands on
                    // the reference point.
                    int rh = (int) Math.ceil(p * conv), rw = (int) Math.ceil(b * conv);
                    g.setColor(currentColor);
                    g.fillRect(xp, yp - rh, rw, rh);
                    grow(xp, yp - rh, rw, rh);
                }
                if (op == 132)
                    h += b;
            } else if (op == 140) {   // eop
                return;
            } else if (op == 141) {   // push
                // Saves all six registers; pop restores them, so moves made inside a group do not
                // leak out of it.
                stack.push(new int[] {h, v, w, x, y, z});
            } else if (op == 142) {   // pop
                int s[] = (int[]) stack.pop();
                h = s[0]; v = s[1]; w = s[2]; x = s[3]; y = s[4]; z = s[5];
            } else if (op < 147) {   // right
                h += p;
            } else if (op < 152) {
                if (op > 147)
                    w = p;
                h += w;
            } else if (op < 157) {
                if (op > 152)
                    x = p;
                h += x;
            } else if (op < 161) {   // down
                v += p;
            } else if (op < 166) {
                if (op > 161)
                    y = p;
                v += y;
            } else if (op < 171) {
                if (op > 166)
                    z = p;
                v += z;
            } else if (op < 239) {   // fnt_num, fnt
                // fnt_num_0 to 63 (171 to 234) carry the font number in the opcode and fnt1 to
                // fnt4 (235 to 238) carry it in p. A font that was not loaded gives null, and its
                // characters are then skipped.
                font = (PKFont) document.fonts.get(new Integer(op < 235 ? op - 171 : p));
            } else if (op < 243) {   // xxx
                // p is the special's length; reading the string here also moves the position past
                // it.
                specialist.callSpecial(g, xp, yp, in.string(p), anchor);
            } else if (op < 247) {   // fnt_def, read from the postamble
                // Skips the checksum, scaled size and design size, then the area and the name.
                in.pos += 12;
                in.skip(in.num(1, false) + in.num(1, false));
            }
        }
    }

    /**
     * draws the character c of the font with its reference point at
     * (xp, yp); returns its width in dvi units. A character of a
     * font not loaded is left out.
     **/
    private int drawChar(Graphics g, PKFont font, int c, int xp, int yp) {
        // A missing font or character code gives width 0, so h does not move for it.
        PKFont.Glyph glyph = font == null ? null : (PKFont.Glyph) font.glyphs.get(new Integer(c));
        if (glyph == null)
            return 0;
        // The glyph's top left pixel lies hoff pixels left of the reference point and voff pixels
        // above it. floorDiv rounds these mostly negative values toward minus infinity. Example:
        // hoff 3 at 100 dpi from a 300 dpi font gives x0 = floorDiv(-300, 300) = -1.
        int x0 = Math.floorDiv(-glyph.hoff * dpi, document.dpi);
        int y0 = Math.floorDiv(-glyph.voff * dpi, document.dpi);
        // The cache is keyed by color first, because the color is baked into each shrunk image.
        Hashtable images = (Hashtable) shrunk.get(currentColor);
        if (images == null)
            shrunk.put(currentColor, images = new Hashtable());
        Image image = (Image) images.get(glyph);
        if (image == null)
            images.put(glyph, image = shrink(glyph, x0, y0));
        g.drawImage(image, xp + x0, yp + y0, null);
        // The drawn bitmap counts toward the hot area of the current reference.
        grow(xp + x0, yp + y0, image.getWidth(null), image.getHeight(null));
        // tfw is a fraction of the design size in units of 2^-20, so its product with the scaled
        // size, shifted right by 20 bits, is in dvi units; the long keeps the product from
        // overflowing. Example: tfw 2^19 and scaledSize 655360 give 327680.
        return (int) ((long) glyph.tfw * font.scaledSize >> 20);
    }

    /**
     * shrinks the glyph from the document's dpi to this dpi: each
     * pixel gets the share of black of the pixels that fall into it,
     * as its alpha in the current color. (x0, y0) is its top left
     * corner from the reference point.
     **/
    private Image shrink(PKFont.Glyph glyph, int x0, int y0) {
        int docDpi = document.dpi;
        // The last column maps to floorDiv((w - 1 - hoff) * dpi, docDpi), and the size is the span
        // from x0 plus one, never below one. Example: w 10 and hoff 3 at 100 dpi from 300 dpi give
        // 2 - (-1) + 1 = 4 pixels.
        int width = Math.max(1, Math.floorDiv((glyph.w - 1 - glyph.hoff) * dpi, docDpi) - x0 + 1);
        int height = Math.max(1, Math.floorDiv((glyph.h - 1 - glyph.voff) * dpi, docDpi) - y0 + 1);
        int count[] = new int[width * height];
        for (int j = 0; j < glyph.h; j++) {
            // Each source pixel is counted in the target pixel its position maps to, using the
            // same floorDiv mapping as x0 and y0, so the indices start at zero.
            int row = (Math.floorDiv((j - glyph.voff) * dpi, docDpi) - y0) * width;
            for (int i = 0; i < glyph.w; i++)
                if (glyph.bits[j * glyph.w + i])
                    count[row + Math.floorDiv((i - glyph.hoff) * dpi, docDpi) - x0]++;
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // A target pixel covers (docDpi/dpi)^2 source pixels, so share makes a fully covered
        // target fully opaque: from 300 to 100 dpi, nine black pixels give 9 * 28.33 = 255. When
        // enlarging, share exceeds 255 and the min caps it.
        double share = 255.0 * dpi * dpi / docDpi / docDpi;
        // Only the alpha varies per pixel; red, green and blue all come from the current color.
        int rgb = currentColor.getRGB() & 0xffffff;
        for (int k = 0; k < count.length; k++)
            image.setRGB(k % width, k / width,
                         (int) Math.min(255, count[k] * share + 0.5) << 24 | rgb);
        return image;
    }

    /**
     * grows the hot area of the current reference over the given
     * rectangle.
     **/
    private void grow(int x, int y, int width, int height) {
        // With no current reference nothing is recorded.
        if (currentRef != null)
            currentRef.hotArea.add(new Rectangle(x, y, width, height));
    }
}
