/*
 * Implements arithmetic modulo p = 2^255 - 19 and a Montgomery ladder over it, using only
 * preallocated buffers. scalarMult drives the ladder through add, sub, mul and the branch-free
 * cswap. mul builds a 20-limb product that carryReduce folds back to ten limbs, and normalize
 * finishes add and carryReduce. All methods share the scratch arrays, productWide and reduceBuf,
 * so calls on one instance must not overlap. invert reuses scratchA, which scalarMult also uses as
 * a temporary.
 */
package app.util;

import java.util.Arrays;

// Field elements are ten 26-bit limbs; the top limb keeps 21 bits (255 bits in total).
public final class Curve25519Field {
    /**
     * These are fourteen ten-limb temporaries. The first five also serve as the ladder's
     * coordinates through the aliases below.
     */
    public final int[] scratchL = new int[10];
    public final int[] scratchM = new int[10];
    public final int[] scratchN = new int[10];
    public final int[] scratchO = new int[10];
    public final int[] scratchP = new int[10];
    public final int[] scratchA = new int[10];
    public final int[] scratchC = new int[10];
    public final int[] scratchE = new int[10];
    public final int[] scratchG = new int[10];
    public final int[] scratchI = new int[10];
    public final int[] scratchB = new int[10];
    public final int[] scratchD = new int[10];
    public final int[] scratchH = new int[10];
    public final int[] scratchF = new int[10];
    /**
     * productWide holds the column sums of a schoolbook product, and slot 19 is never written
     * here, so it stays zero. reduceBuf holds 26-bit limbs before folding and also serves
     * normalize as its candidate buffer.
     */
    public final long[] productWide = new long[20];
    public final int[] reduceBuf = new int[20];
    /**
     * The ladder's names for its buffers, used by callers that set up the input and read the
     * result: x1 is the input u-coordinate, x2/z2 the result pair, x3/z3 the second pair.
     */
    public final int[] x1 = scratchL;
    public final int[] x2 = scratchM;
    public final int[] x3 = scratchN;
    public final int[] z2 = scratchO;
    public final int[] z3 = scratchP;

    // Montgomery ladder over the clamped scalar k; scratchL holds the input u-coordinate.
    public final void scalarMult(byte[] k) {
        int[] x2 = scratchM;
        int[] x3 = scratchN;
        int[] z2 = scratchO;
        int[] z3 = scratchP;
        int[] a = scratchA;
        int[] aa = scratchB;
        int[] b = scratchC;
        int[] bb = scratchD;
        int[] e = scratchI;
        int[] c = scratchE;
        int[] d = scratchG;
        int[] da = scratchH;
        int[] cb = scratchF;
        int swap = 0;
        int i = 31;
        // Bits are read from bit 6 of byte 31 down to bit 0 of byte 0, which is 255 rounds in all.
        // Bit 7 of byte 31 is never read, and bit 6 is forced to 1. The bytes are signed, but
        // (m>>j)&1 with j at most 7 still reads the right bit.
        int m = k[i] | (1<<6);
        int j = 6;
        while (true) {
            int g = (m>>j) & 1;
            // Swapping only when this bit differs from the previous one keeps the pairs in the
            // right order without a swap back after each round.
            int tt = swap^g;
            cswap(tt, x2, x3);
            cswap(tt, z2, z3);
            add(a, x2, z2);
            mul(aa, a, a);
            sub(b, x2, z2);
            mul(bb, b, b);
            sub(e, aa, bb);
            add(c, x3, z3);
            sub(d, x3, z3);
            mul(da, d, a);
            mul(cb, c, b);
            add(x3, da, cb);
            mul(x3, x3, x3);
            sub(z3, da, cb);
            mul(z3, z3, z3);
            mul(z3, z3, scratchL);
            mul(x2, aa, bb);
            // 121665 = (486662 - 2) / 4
            long carry = 0;
            for (int z = 0; z < 10; ++z) {
                carry += 121665L*(long)e[z];
                reduceBuf[z] = (int)carry & 0x3ffffff;
                carry >>= 26;
            }
            reduceBuf[10] = (int) carry & 0x3ffffff;
            // With limit 1, carryReduce folds only the eleventh limb left over from the 121665
            // product.
            carryReduce(1, z2, reduceBuf);
            add(z2, z2, aa);
            mul(z2, z2, e);

            if (j > 0) {
                --j;
            } else {
                if (i == 0) {
                    // The last swap uses this bit directly, because no later round will undo it.
                    cswap(g, x2, x3);
                    cswap(g, z2, z3);
                    return;
                }
                --i;
                // Clearing the three low bits of the lowest byte makes the scalar a multiple of 8.
                m = (i == 0) ? (k[i] & 0xf8) : k[i];
                j = 7;
            }
            swap = g;
        }
    }



    // Folds the limbs from index 10 upward back in, using 2^255 = 19 (mod p).
    public final void carryReduce(int limit, int[] out, int[] h) {
        int q;
        int carry = h[9];
        q = carry>>21; h[9] = carry&0x1fffff;
        int z;
        carry = q;
        q = 0;
        for(z=0; z<limit; ++z) {
            // Limb 10 sits at bit 260, and 2^260 = 19 * 32 (mod p), so it is shifted left by 5 and
            // multiplied by 19. The bits of h[9] above bit 21 sit at bit 255 and count as 19, so
            // they are added in alongside it.
            carry += h[10+z]<<5;
            int c = (carry&0x3ffffff)*19;
            c += h[z] + q;
            h[z] = c&0x3ffffff;
            carry >>= 26;
            q = c>>26;
        }
        for(z=limit; z<10; ++z) {
            q += h[z];
            h[z] = q&0x3ffffff;
            q >>= 26;
        }
        q = h[9]>>21; h[9] = h[9]&0x1fffff;
        carry = (19*q)+h[0];
        out[0] = carry&0x3ffffff;
        carry >>= 26;
        for(z=1; z<10; ++z) {
            carry += h[z];
            out[z] = carry&0x3ffffff;
            carry >>= 26;
        }
        normalize(out);
    }

    // Subtracts p = 2^255 - 19 in constant time when out is not below p.
    public final void normalize(int[] out) {
        int x;
        // Adds 19 and keeps the sum only if it reaches bit 255. For example, out = p gives exactly
        // 2^255, so the masked result is 0.
        x=19;
        for(int i=0; i<10; ++i) {
            x+=out[i];
            reduceBuf[i] = x&0x3ffffff;
            x>>=26;
        }
        x = reduceBuf[9];
        int z = -((x>>21)&1);
        int w = 0xffffffff ^ z;
        reduceBuf[9] = x&0x1fffff;

        for(int i=0; i<10; ++i) {
            out[i] = (out[i]&w)|(reduceBuf[i]&z);
        }
    }

    public final void invert(int[] out, int[] z) {
        // Raises z to a fixed power by repeated squaring and multiplying, with scratchA holding
        // the running square. For this reason neither out nor z may be scratchA.
        int[] t = scratchA;
        mul(t, z, z);
        for(int i=0; i<9; ++i) {
            mul(t, t, t);
        }
        mul(out, t, z);
        for(int i=0; i<23; ++i) {
            for(int j=0; j<10; ++j) {
                mul(t, t, t);
            }
            mul(out, out, t);
        }
        mul(t, out, out);
        mul(out, out, t);
        for(int i=0; i<8; ++i) {
            mul(t, t, t);
            mul(out, out, t);
        }
        mul(out, out, out);
        mul(out, out, out);
        mul(out, out, z);
        mul(out, out, out);
        mul(out, out, out);
        mul(out, out, z);
        mul(out, out, out);
        mul(out, out, z);
    }

    public final void mul(int[] out, int[] x, int[] y) {
        long xi;

        xi = x[0];
        // Row 0, and the top slot of each later row, are assigned rather than added. Every slot is
        // therefore set before it is accumulated, and productWide needs no clearing.
        for(int j=0; j<10; ++j) {
            productWide[j] = xi*y[j];
        }

        for(int i=1; i<10; ++i) {
            xi = x[i];
            for(int j=0; j<9; ++j) {
                productWide[i+j] += xi*y[j];
            }
            productWide[i+9] = xi*y[9];
        }

        reduceBuf[0] = (int)productWide[0]&0x3ffffff;
        long z = productWide[0];
        for(int i=1; i<20; ++i) {
            z = (z>>26) + productWide[i];
            reduceBuf[i] = (int) z & 0x3ffffff;
        }

        carryReduce(10, out, reduceBuf);
    }
    // Swaps x and y when a is 1, without branching.
    public static void cswap(int a, int[] x, int[] y) {
        // 0 - a turns 1 into an all-ones mask and 0 into zero, so t is either the XOR difference
        // or nothing.
        a = 0-a;
        for(int i=0; i<10; ++i) {
            int t = a&(x[i]^y[i]);
            x[i] ^= t;
            y[i] ^= t;
        }
    }

    public final void add(int[] out, int[] a, int[] b) {
        int c;
        c = a[0]+b[0];
        out[0] = c&0x3ffffff;
        for(int i=1; i<10; ++i) {
            c = (c>>26) + a[i] + b[i];
            out[i] = (c&0x3ffffff);
        }
        normalize(out);
    }

    public static void sub(int[] out, int[] a, int[] b) {
        int carry = 0;
        for(int i=0; i<10; ++i) {
            carry = a[i]-b[i]-((carry>>26)&1);
            out[i] = carry&0x3ffffff;
        }
        // A borrow out of the top limb takes a further 19 from limb 0, the borrow ripples up
        // through the limbs, and the top limb is then cut to 21 bits.
        carry = out[0]-((-((carry>>26)&1))&(19));
        out[0] = carry&0x3ffffff;
        for(int i=1; i<10; ++i) {
            carry = out[i]-((carry>>26)&1);
            out[i] = carry&0x3ffffff;
        }
        out[9] = out[9]&0x1fffff;
    }

    /**
     * Zeroes every buffer, including the ladder's intermediates that depend on the scalar.
     */
    public final void reset() {
        Arrays.fill(scratchL, 0);
        Arrays.fill(scratchM, 0);
        Arrays.fill(scratchN, 0);
        Arrays.fill(scratchO, 0);
        Arrays.fill(scratchP, 0);
        Arrays.fill(scratchA, 0);
        Arrays.fill(scratchC, 0);
        Arrays.fill(scratchE, 0);
        Arrays.fill(scratchG, 0);
        Arrays.fill(scratchI, 0);
        Arrays.fill(scratchB, 0);
        Arrays.fill(scratchD, 0);
        Arrays.fill(scratchH, 0);
        Arrays.fill(scratchF, 0);
        Arrays.fill(productWide, 0);
        Arrays.fill(reduceBuf, 0);
    }
}
