/*
 * Wraps a byte array with a cursor for decoding dvi and PK data. num assembles big-endian integers
 * of one to four bytes, optionally sign-extended, and string takes raw bytes as Latin-1
 * characters. size tells how many parameter bytes follow a dvi opcode, so callers can step past
 * whole commands.
 */
package jdvi;

import java.io.EOFException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the big-endian numbers and strings of a dvi or pk file held
 * in memory, from a position that moves on with each read.
 **/
class JDviInput {
    /**
     * the size in bytes of the first parameter of the dvi commands
     * 128 (set1) to 170 (z4).
     **/
    private static final String SIZES = "1234412344000001234012340123412340123401234";

    byte data[];
    int pos;

    JDviInput(byte data[], int pos) {
        this.data = data;
        this.pos = pos;
    }

    /**
     * the size in bytes of the first parameter of the dvi command op.
     **/
    static int size(int op) {
        if (op < 128 || op > 246)
            return 0;
        // Opcodes 235 to 246 come in runs of four with 1- to 4-byte parameters: 239 gives 1 and
        // 242 gives 4.
        if (op > 234)
            return (op - 235) % 4 + 1;   // fnt, xxx, fnt_def
        // The fnt_num commands from 171 on have no parameter.
        return op > 170 ? 0 : SIZES.charAt(op - 128) - '0';
    }

    /**
     * reads a number of k bytes.
     **/
    int num(int k, boolean signed) throws EOFException {
        if (pos < 0 || pos + k > data.length)
            throw new EOFException();
        int n = 0;
        for (int i = 0; i < k; i++)
            n = (n << 8) | (data[pos++] & 255);
        // Shifting the top byte up to bit 31 and back with >> copies its sign: the bytes ff fe
        // read with k = 2 give 0xfffe, which becomes -2.
        if (signed && k < 4 && k > 0)
            n = n << (32 - 8 * k) >> (32 - 8 * k);
        return n;
    }

    /**
     * skips n bytes.
     **/
    void skip(int n) {
        pos += n;
    }

    /**
     * reads a string of k bytes.
     **/
    String string(int k) throws EOFException {
        if (pos + k > data.length)
            throw new EOFException();
        pos += k;
        // ISO-8859-1 maps every byte to one char, so the string has exactly k characters.
        return new String(data, pos - k, k, StandardCharsets.ISO_8859_1);
    }
}
