/*
 * Parses a PK font file into one Glyph per character code. After checking the preamble it walks
 * the packets up to post, skipping specials, and reads each character preamble in its short,
 * extended short or long form before decoding the raster. The raster is either a raw bitmap or
 * run-length counts packed in nybbles. readBits, nybble and packedNum share the cursor (start,
 * nybbles), the packing parameter dynF and the pending repeat count through fields, so one glyph
 * must be fully decoded before the next begins.
 */
package jdvi;

import java.io.IOException;
import java.util.Hashtable;

/**
 * A font read from a PK file: the bitmaps of its characters, with
 * their widths and offsets.
 **/
class PKFont {
    /** the size of the font in the document, in dvi units. **/
    int scaledSize;

    /** the glyphs of the font, keyed by their character code. **/
    Hashtable glyphs = new Hashtable();

    private JDviInput in;
    private int dynF, repeat, start, nybbles;

    /**
     * A character of the font.
     **/
    static class Glyph {
        /** the TFM width, relative to the design size in 2^-20. **/
        int tfw;
        /** the size of the bitmap and the place of the reference point in it. **/
        int w, h, hoff, voff;
        /** the pixels, row by row, true for black. **/
        boolean bits[];
    }

    PKFont(byte data[], int scaledSize) throws IOException {
        this.scaledSize = scaledSize;
        in = new JDviInput(data, 0);
        // The preamble byte and the PK id.
        if (in.num(1, false) != 247 || in.num(1, false) != 89)
            throw new IOException("not a PK file");
        // Skips the comment, whose length byte is read here, and the four 4-byte header words.
        in.skip(in.num(1, false) + 16);   // comment, ds, cs, hppp, vppp
        for (int flag; (flag = in.num(1, false)) != 245; ) {   // post
            if (flag >= 240) {   // xxx1-4, yyy, no_op
                // xxx1 to xxx4 (240 to 243) carry a 1- to 4-byte length and then that many bytes;
                // yyy (244) has four bytes and no_op none.
                in.skip(flag < 244 ? in.num(flag - 239, false) : flag == 244 ? 4 : 0);
                continue;
            }
            // the short, extended short and long character preambles
            int k = (flag & 7) < 4 ? 1 : (flag & 7) < 7 ? 2 : 4;
            // The low three flag bits pick the form: 0 to 3 short with 1-byte fields, 4 to 6
            // extended short with 2-byte fields, 7 long with 4-byte fields. In the short forms the
            // low two flag bits are the high bits of the packet length: flag bits 01 with length
            // byte 0x20 give 0x120.
            int length = in.num(k, false) + (k == 4 ? 0 : (flag & 3) << (8 * k));
            int code = in.num(k == 4 ? 4 : 1, false);
            // The length counts the bytes after the code, so end marks the next packet, and
            // jumping there skips any raster bytes left unread.
            int end = in.pos + length;
            Glyph glyph = new Glyph();
            glyph.tfw = in.num(k == 4 ? 4 : 3, false);
            // Skips the horizontal escapement and, in the long form, the vertical one as well.
            in.pos += k == 4 ? 8 : k;   // the escapements
            glyph.w = in.num(k, false);
            glyph.h = in.num(k, false);
            glyph.hoff = in.num(k, true);
            glyph.voff = in.num(k, true);
            // The high nibble is dyn_f; the value 14 marks a raw bitmap.
            dynF = flag >> 4;
            readBits(glyph, (flag & 8) != 0);
            in.pos = end;
            glyphs.put(new Integer(code), glyph);
        }
    }

    /**
     * reads the raster of a glyph, either a plain bit map or run
     * counts, starting with black if black is set.
     **/
    private void readBits(Glyph glyph, boolean black) {
        int size = glyph.w * glyph.h;
        glyph.bits = new boolean[size];
        start = in.pos;
        nybbles = 0;
        // A raw bitmap runs bit by bit across row ends, highest bit first, with no padding between
        // rows.
        if (dynF == 14) {
            for (int i = 0; i < size; i++)
                glyph.bits[i] = (in.data[start + i / 8] >> (7 - i % 8) & 1) != 0;
            return;
        }
        int p = 0;
        repeat = 0;
        while (p < size) {
            // Each piece of a run fills at most the rest of the current row, so a run that crosses
            // rows is split, and a row can be repeated in between.
            int count = packedNum();
            while (count > 0) {
                int n = Math.min(count, glyph.w - p % glyph.w);
                for (int i = p; i < p + n; i++)
                    glyph.bits[i] = black;
                p += n;
                count -= n;
                // Once a row is complete, the pending repeat count copies it that many times and
                // the loop leaves repeat at zero.
                if (p % glyph.w == 0) {   // a row is complete: repeat it
                    for (; repeat > 0; repeat--, p += glyph.w)
                        System.arraycopy(glyph.bits, p - glyph.w, glyph.bits, p, glyph.w);
                }
            }
            // Runs alternate between black and white.
            black = !black;
        }
    }

    private int nybble() {
        int b = in.data[start + nybbles / 2] & 255;
        // Nybbles come high half first: the byte 0x5a gives 5, then 10.
        return nybbles++ % 2 == 0 ? b >> 4 : b & 15;
    }

    /**
     * reads a packed number; a repeat count before it is kept in
     * repeat.
     **/
    private int packedNum() {
        int i = nybble();
        // A zero nybble starts a long number: each extra zero adds one nybble to be read after the
        // first nonzero one.
        if (i == 0) {
            int j = 0;
            do {
                i = nybble();
                j++;
            } while (i == 0);
            while (j-- > 0)
                i = i * 16 + nybble();
            // Offsets the value past the ranges that the one- and two-nybble forms cover.
            return i - 15 + (13 - dynF) * 16 + dynF;
        }
        if (i <= dynF)
            return i;
        // Two-nybble form: with dynF 9, nybbles 11 then 5 give (11 - 9 - 1) * 16 + 5 + 10 = 31.
        if (i < 14)
            return (i - dynF - 1) * 16 + nybble() + dynF + 1;
        // 14 is followed by a repeat count and 15 means repeat once; in both cases the run count
        // comes next.
        repeat = i == 14 ? packedNum() : 1;
        return packedNum();
    }
}
