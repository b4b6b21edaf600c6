package net.mcreator.iceeramen.client.render;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

import net.mcreator.iceeramen.client.render.mode.ModeRenderOptimizations;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Sorts a captured translucent quad buffer back to front by the squared
 * distance of each quad's center from the camera. Per-thread scratch arrays
 * are reused, quad centers are read from the buffer's int view, and whole
 * quads are moved with System.arraycopy. Distances are mapped to int keys and
 * ordered with a stable LSD radix sort over three digits of 11 bits.
 */
@OnlyIn(Dist.CLIENT)
public final class FastTranslucentSort {
    private FastTranslucentSort() {
    }

    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    // Buffers larger than this get one-off scratch arrays instead of the per-thread ones.
    private static final int MAX_RETAINED_INTS = 1 << 20;

    static final class Scratch {
        int[] original = new int[0];
        int[] sorted = new int[0];
        int[] keys = new int[0];
        int[] order = new int[0];
        int[] orderScratch = new int[0];
        int[] keyOrder = new int[0];
        int[] keyScratch = new int[0];
        /**
         * 2048 = 2^11 buckets, one per value of an 11-bit digit.
         */
        final int[] histogram = new int[2048];

        /**
         * Arrays only grow. Stale contents remain, and only the first quads or length entries are
         * used.
         */
        Scratch ensure(int quads, int length) {
            if (original.length < length) {
                original = new int[length];
                sorted = new int[length];
            }
            if (keys.length < quads) {
                keys = new int[quads];
                order = new int[quads];
                orderScratch = new int[quads];
                keyOrder = new int[quads];
                keyScratch = new int[quads];
            }
            return this;
        }
    }

    public static boolean enabled() {
        return ModeRenderOptimizations.fastTranslucentSort();
    }

    /**
     * Sorts the quads starting at renderedBytes in place, farthest first. The
     * byte buffer is cleared first, so its position ends at 0 and its limit at
     * its capacity.
     */
    public static void sort(ByteBuffer byteBuffer, int vertexCount, VertexFormat format, int renderedBytes,
                            float cameraX, float cameraY, float cameraZ) {
        // Clearing makes the int view span the whole capacity; asIntBuffer covers only position to
        // limit.
        byteBuffer.clear();
        // Trailing vertices beyond a multiple of four are left untouched.
        int quads = vertexCount / 4;
        int integerSize = format.func_181719_f();
        int quadInts = integerSize * 4;
        // Byte offset to int index; renderedBytes is assumed to be a multiple of 4.
        int base = renderedBytes / 4;
        IntBuffer ints = byteBuffer.asIntBuffer();
        int length = quads * quadInts;
        // The per-thread arrays are reused, so a nested call on the same thread would overwrite
        // them.
        Scratch scratch = length > MAX_RETAINED_INTS
                ? new Scratch().ensure(quads, length)
                : SCRATCH.get().ensure(quads, length);
        int[] original = scratch.original;
        ints.position(base);
        ints.get(original, 0, length);
        int[] keys = scratch.keys;
        for (int j = 0; j < quads; j++) {
            float distance = distanceSq(original, cameraX, cameraY, cameraZ, integerSize, j * quadInts);
            // Inverted and sign-flipped so that ascending unsigned keys mean descending distance.
            keys[j] = ~orderKey(distance) ^ Integer.MIN_VALUE;
        }
        // Stable, so quads at equal distance keep their original relative order.
        int[] order = stableOrder(keys, quads, scratch);
        int[] sorted = scratch.sorted;
        for (int l = 0; l < quads; l++) {
            // order[l] is the source quad for destination slot l.
            System.arraycopy(original, order[l] * quadInts, sorted, l * quadInts, quadInts);
        }
        ints.position(base);
        ints.put(sorted, 0, length);
    }

    /**
     * Returns (a reused, internal buffer holding) the indices that stably order
     * keys by ascending unsigned value: LSD radix sort with 11-bit digits.
     */
    static int[] stableOrder(int[] keys, int count, Scratch buffers) {
        int[] order = buffers.order;
        int[] scratch = buffers.orderScratch;
        int[] keyOrder = buffers.keyOrder;
        int[] keyScratch = buffers.keyScratch;
        for (int i = 0; i < count; i++) {
            order[i] = i;
            keyOrder[i] = keys[i];
        }
        int[] histogram = buffers.histogram;
        // Shifts 0, 11 and 22 give three digits of 11, 11 and 10 bits, which totals 32; hence mask
        // 1023 on the last pass.
        for (int shift = 0; shift < 32; shift += 11) {
            int mask = shift == 22 ? 1023 : 2047;
            Arrays.fill(histogram, 0);
            for (int i = 0; i < count; i++) {
                histogram[(keyOrder[i] >>> shift) & mask]++;
            }
            int sum = 0;
            // An exclusive prefix sum turns digit counts into start slots.
            for (int d = 0; d <= mask; d++) {
                int c = histogram[d];
                histogram[d] = sum;
                sum += c;
            }
            // The forward pass keeps equal digits in their current order, which makes each pass,
            // and so the whole sort, stable.
            for (int i = 0; i < count; i++) {
                int slot = histogram[(keyOrder[i] >>> shift) & mask]++;
                scratch[slot] = order[i];
                keyScratch[slot] = keyOrder[i];
            }
            // The arrays are swapped rather than copied. After three passes the result sits in a
            // different array than it started in, so callers must use the returned array.
            int[] swap = order;
            order = scratch;
            scratch = swap;
            swap = keyOrder;
            keyOrder = keyScratch;
            keyScratch = swap;
        }
        return order;
    }

    /** Order-preserving map: a < b (by Float.compare) iff orderKey(a) < orderKey(b) signed. */
    static int orderKey(float value) {
        int bits = Float.floatToIntBits(value);
        // Positive floats are unchanged. For negatives, the low 31 bits are flipped so that larger
        // magnitudes sort lower. Example: 1.0F gives 0x3F800000 and 2.0F gives 0x40000000,
        // ascending.
        return bits ^ ((bits >> 31) & 0x7fffffff);
    }

    static float distanceSq(int[] data, float x, float y, float z, int integerSize, int offset) {
        float x0 = Float.intBitsToFloat(data[offset + integerSize * 0 + 0]);
        float y0 = Float.intBitsToFloat(data[offset + integerSize * 0 + 1]);
        float z0 = Float.intBitsToFloat(data[offset + integerSize * 0 + 2]);
        float x1 = Float.intBitsToFloat(data[offset + integerSize * 1 + 0]);
        float y1 = Float.intBitsToFloat(data[offset + integerSize * 1 + 1]);
        float z1 = Float.intBitsToFloat(data[offset + integerSize * 1 + 2]);
        float x2 = Float.intBitsToFloat(data[offset + integerSize * 2 + 0]);
        float y2 = Float.intBitsToFloat(data[offset + integerSize * 2 + 1]);
        float z2 = Float.intBitsToFloat(data[offset + integerSize * 2 + 2]);
        float x3 = Float.intBitsToFloat(data[offset + integerSize * 3 + 0]);
        float y3 = Float.intBitsToFloat(data[offset + integerSize * 3 + 1]);
        float z3 = Float.intBitsToFloat(data[offset + integerSize * 3 + 2]);
        // Reads the first three ints of each vertex as the position, so the format must start with
        // float x, y, z. The center of the four corners is taken relative to the camera.
        float centerX = (x0 + x1 + x2 + x3) * 0.25F - x;
        float centerY = (y0 + y1 + y2 + y3) * 0.25F - y;
        float centerZ = (z0 + z1 + z2 + z3) * 0.25F - z;
        return centerX * centerX + centerY * centerY + centerZ * centerZ;
    }
}
