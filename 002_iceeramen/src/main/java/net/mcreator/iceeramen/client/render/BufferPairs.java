/*
 * Lets a caller write whole vertices straight into both halves of a vertex-builder pair, instead
 * of going element by element. A static probe builds one pair from two zero-capacity
 * BufferBuilders and records the pair's runtime class and its two instance fields of builder type.
 * If the layout differs or probing throws, those stay null and writer always returns null.
 * Otherwise writer reads the halves of a given pair through the recorded fields and wraps them in
 * a PairWriter when they pass its checks. It keeps the last answer in a volatile single-entry
 * cache, so repeat lookups for the same pair skip reflection.
 */
package net.mcreator.iceeramen.client.render;

import com.mojang.blaze3d.vertex.IVertexBuilder;
import com.mojang.blaze3d.vertex.VertexBuilderUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import net.mcreator.iceeramen.client.render.mode.ModeRenderOptimizations;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Finds the runtime class of the vertex-builder pair built by
 * VertexBuilderUtils and its two half-builder fields once, then reads the
 * halves of each pair instance through those fields.
 */
@OnlyIn(Dist.CLIENT)
public final class BufferPairs {
    private static final Logger LOGGER = LogManager.getLogger();

    private static final Class<?> PAIR_CLASS;
    private static final Field FIRST, SECOND;
    /**
     * Holds the last builder checked together with its writer or null, replaced as one object so a
     * reader always sees a matching builder and writer.
     */
    private static volatile Checked lastChecked;

    static {
        Class<?> pairClass = null;
        Field first = null;
        Field second = null;
        try {
            IVertexBuilder probe = VertexBuilderUtils.func_227915_a_(new BufferBuilder(0), new BufferBuilder(0));
            List<Field> halves = new ArrayList<>();
            for (Field field : probe.getClass().getDeclaredFields()) {
                // Only non-static fields declared exactly as IVertexBuilder on the probe's own
                // class count; superclass fields are not searched.
                if (!Modifier.isStatic(field.getModifiers()) && field.getType() == IVertexBuilder.class) {
                    field.setAccessible(true);
                    halves.add(field);
                }
            }
            // Exactly two fields are required. Which one is first follows getDeclaredFields order,
            // but PairWriter writes the same vertex to both halves, so that order does not change
            // the result.
            if (halves.size() == 2) {
                pairClass = probe.getClass();
                first = halves.get(0);
                second = halves.get(1);
            } else {
                LOGGER.warn("Unexpected vertex builder pair layout; enchanted armor keeps the element-by-element path");
            }
        } catch (RuntimeException | LinkageError exception) {
            LOGGER.warn("Vertex builder pairs unavailable; enchanted armor keeps the element-by-element path", exception);
        }
        PAIR_CLASS = pairClass;
        FIRST = first;
        SECOND = second;
    }

    private BufferPairs() {}

    public static boolean isBufferPair(IVertexBuilder builder) {
        return writer(builder) != null;
    }

    /**
     * A writer that puts whole vertices into both halves of an exact pair
     * instance whose halves are two distinct plain BufferBuilders, or null.
     * The result for the last builder checked is cached.
     */
    public static IVertexBuilder writer(IVertexBuilder builder) {
        // The fast glint option is tested on every call, before the cache, so switching it off
        // takes effect even for a pair that is already cached.
        if (builder == null || PAIR_CLASS == null || builder.getClass() != PAIR_CLASS
                || !ModeRenderOptimizations.fastGlintWrites()) {
            return null;
        }
        Checked last = lastChecked;
        // The cache hit compares by identity. A null writer is cached as well, so a rejected pair
        // is not re-read by reflection until a different builder is checked.
        if (last != null && last.pair == builder) {
            return last.writer;
        }
        PairWriter writer = null;
        try {
            Object first = FIRST.get(builder);
            Object second = SECOND.get(builder);
            // The exact class match excludes BufferBuilder subclasses, and the distinct check
            // keeps one buffer from receiving every vertex twice.
            if (first != null && second != null && first.getClass() == BufferBuilder.class
                    && second.getClass() == BufferBuilder.class && first != second) {
                writer = new PairWriter(builder, (BufferBuilder) first, (BufferBuilder) second);
            }
        } catch (IllegalAccessException exception) {
            // A failed field read is treated like a rejected layout and cached as null.
            writer = null;
        }
        lastChecked = new Checked(builder, writer);
        return writer;
    }

    private static final class Checked {
        final IVertexBuilder pair;
        final PairWriter writer;

        Checked(IVertexBuilder pair, PairWriter writer) {
            this.pair = pair;
            this.writer = writer;
        }
    }

    /**
     * Writes each full vertex into both half builders; every element-by-element
     * call is passed on to the original pair.
     */
    private static final class PairWriter implements IVertexBuilder {
        private final IVertexBuilder pair;
        private final BufferBuilder first, second;

        PairWriter(IVertexBuilder pair, BufferBuilder first, BufferBuilder second) {
            this.pair = pair;
            this.first = first;
            this.second = second;
        }

        @Override
        public void func_225588_a_(float x, float y, float z, float red, float green, float blue, float alpha,
                                   float u, float v, int overlay, int light, float normalX, float normalY, float normalZ) {
            put(first, x, y, z, red, green, blue, alpha, u, v, overlay, light, normalX, normalY, normalZ);
            put(second, x, y, z, red, green, blue, alpha, u, v, overlay, light, normalX, normalY, normalZ);
        }

        private static void put(BufferBuilder half, float x, float y, float z, float red, float green, float blue,
                                float alpha, float u, float v, int overlay, int light, float normalX, float normalY, float normalZ) {
            // A half that implements PositionTexVertexWriter may accept only position and texture.
            // If that call returns false, the full vertex is written below instead.
            if (half instanceof PositionTexVertexWriter
                    && ((PositionTexVertexWriter) half).iceeramen$putPositionTex(x, y, z, u, v)) {
                return;
            }
            half.func_225588_a_(x, y, z, red, green, blue, alpha, u, v, overlay, light, normalX, normalY, normalZ);
        }

        /**
         * Element calls return whatever the pair returns, not this writer, so a chain of element
         * calls continues on the original pair.
         */
        @Override
        public IVertexBuilder func_225582_a_(double x, double y, double z) { return pair.func_225582_a_(x, y, z); }

        @Override
        public IVertexBuilder func_225586_a_(int red, int green, int blue, int alpha) { return pair.func_225586_a_(red, green, blue, alpha); }

        @Override
        public IVertexBuilder func_225583_a_(float u, float v) { return pair.func_225583_a_(u, v); }

        @Override
        public IVertexBuilder func_225585_a_(int u, int v) { return pair.func_225585_a_(u, v); }

        @Override
        public IVertexBuilder func_225587_b_(int u, int v) { return pair.func_225587_b_(u, v); }

        @Override
        public IVertexBuilder func_225584_a_(float x, float y, float z) { return pair.func_225584_a_(x, y, z); }

        @Override
        public void func_181675_d() { pair.func_181675_d(); }
    }
}
