/*
 * Checks that a DVI document loads with its pages, link targets, paper size and fonts. It also
 * checks that unreadable input fails with an IOException, that a missing font is only reported,
 * and that PK glyphs decode to the bitmaps pktype lists. The tests read panel.document and the
 * PKFont glyph table directly, and search the fixture's informed messages to see what the panel
 * reported.
 */
package jdvi;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import org.junit.Test;

public class JDviDocumentTest extends PanelFixture {
    @Test
    public void loadsPagesTargetsAndPaperSize() throws Exception {
        JDviPanel panel = new JDviPanel(this, sample("sample.dvi"));
        assertEquals(3, panel.getNumberOfPages());
        // The target named "second" maps to page index 1, the page the link tests land on after
        // clicking it.
        assertEquals(new Integer(1), panel.document.targetHash.get("second"));
        // \hsize=4in \vsize=3in, with the 1 inch margins
        assertEquals(6.0, panel.document.paperWidth, 0.01);
        // There is one entry per font found; the missing-font test expects one fewer when a PK
        // file is absent, so a font that is not found is not added.
        assertEquals(4, panel.document.fonts.size());
        assertFalse(informed.toString().contains("not found"));
    }

    @Test
    public void missingOrBrokenFilesEndInIOException() throws Exception {
        try {
            // A missing file must raise FileNotFoundException itself, not just any IOException.
            new JDviPanel(this, new File("no-such.dvi").toURI().toURL());
            fail("a missing file loaded");
        } catch (FileNotFoundException e) {
        }
        try {
            new JDviPanel(this, sample("sample.tex"));
            fail("a TeX source loaded as DVI");
        } catch (IOException e) {
        }
    }

    @Test
    public void aMissingFontIsReportedAndThePageStillRenders() throws Exception {
        // The copied folder lacks cmbx10.300pk, so only that font's lookup fails while the other
        // three load from beside the document.
        File dir = folderWith("sample.dvi", "cmr10.300pk", "cmr10.360pk", "cmti10.300pk");
        open(new File(dir, "sample.dvi").toURI().toURL());
        assertTrue(informed.contains("Font cmbx10.300pk not found"));
        assertEquals(3, panel.document.fonts.size());
        // More than 200 black pixels show that the glyphs of the fonts that did load are still
        // drawn.
        assertTrue(count(java.awt.Color.black) > 200);
    }

    @Test
    public void decodesGlyphsAsPktypePrintsThem() throws Exception {
        PKFont font = new PKFont(JDviDocument.read(sample("cmr10.300pk")), 655360);
        PKFont.Glyph a = (PKFont.Glyph) font.glyphs.get(new Integer('A'));
        // pktype: TFM width = 786434, Height = 29, Width = 28, X-offset = -1, Y-offset = 28
        assertArrayEquals(new int[] {786434, 29, 28, -1, 28},
                          new int[] {a.tfw, a.h, a.w, a.hoff, a.voff});
        // rows 1 and 2 repeat row 0
        assertEquals(".............**.............", row(a, 2));
        assertEquals(".......**************.......", row(a, 19));
        assertEquals("********........************", row(a, 28));
        // the quote is a plain bit map (dynamic packing variable 14)
        PKFont.Glyph quote = (PKFont.Glyph) font.glyphs.get(new Integer('\''));
        assertEquals("****.", row(quote, 1));
        assertEquals(".**.*", row(quote, 3));
    }

    /**
     * Renders row j of a glyph as '*' and '.', reading bits row by row, w entries per row; for 'A'
     * with w 28, row 2 is bits[56] to bits[83].
     */
    static String row(PKFont.Glyph g, int j) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < g.w; i++)
            s.append(g.bits[j * g.w + i] ? '*' : '.');
        return s.toString();
    }
}
