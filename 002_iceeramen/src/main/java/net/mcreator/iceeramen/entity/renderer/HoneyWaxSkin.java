package net.mcreator.iceeramen.entity.renderer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.NativeImage;
import net.minecraft.entity.Entity;
import net.minecraft.resources.IResource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Honey-wax tint for marked entities: each source texture is tinted once into a
 * {@link DynamicTexture} and cached by source location.
 */
@OnlyIn(Dist.CLIENT)
public final class HoneyWaxSkin {
    /**
     * Entity id to the last world tick, inclusive, that the tint shows. Ids are only meaningful
     * for markedWorld.
     */
    private static final Map<Integer, Long> MARKED = new HashMap<>();

    /** Source texture to its tinted copy. */
    private static final Map<ResourceLocation, ResourceLocation> TINTED = new HashMap<>();

    /**
     * Sources whose tint failed once, so the load is not retried every frame. Entries are never
     * removed.
     */
    private static final Set<ResourceLocation> FAILED = new HashSet<>();

    private static World markedWorld;

    private HoneyWaxSkin() {
    }

    /** Marks the entity with {@code entityId} for {@code ticks} game ticks starting at the world's current tick. */
    public static void mark(World world, int entityId, int ticks) {
        if (world == null) return;
        // Entity ids are per world, so a new world instance drops every existing mark.
        if (world != markedWorld) {
            MARKED.clear();
            markedWorld = world;
        }
        long now = world.func_82737_E();
        // Expired marks are pruned only here, when a new mark is added.
        for (Iterator<Map.Entry<Integer, Long>> it = MARKED.entrySet().iterator(); it.hasNext(); ) {
            if (it.next().getValue() < now) it.remove();
        }
        // A zero or negative duration still marks for one tick. For example, now 100 and ticks 20
        // give until 120.
        MARKED.put(entityId, now + Math.max(1, ticks));
    }

    /** Returns the tinted texture while the entity is marked, otherwise {@code base}. */
    public static ResourceLocation texture(@Nullable Entity entity, ResourceLocation base) {
        if (MARKED.isEmpty() || entity == null || base == null || entity.field_70170_p != markedWorld) return base;

        Long until = MARKED.get(entity.func_145782_y());
        if (until == null) return base;
        // Strictly greater, so the tint still shows on the until tick itself.
        if (entity.field_70170_p.func_82737_E() > until) {
            MARKED.remove(entity.func_145782_y());
            return base;
        }

        ResourceLocation done = TINTED.get(base);
        if (done != null) return done;
        if (FAILED.contains(base)) return base;

        ResourceLocation made = tint(base);
        if (made == null) {
            FAILED.add(base);
            return base;
        }
        TINTED.put(base, made);
        return made;
    }

    /**
     * Reads the source texture, tints every texel and registers the result as a dynamic texture.
     * Returns null if that fails.
     */
    @Nullable
    private static ResourceLocation tint(ResourceLocation base) {
        NativeImage image = null;
        try {
            Minecraft mc = Minecraft.func_71410_x();
            try (IResource resource = mc.func_195551_G().func_199002_a(base)) {
                image = NativeImage.func_195713_a(resource.func_199027_b());
            } catch (Exception notAResource) {
                // Not a loadable resource: read the texture back from the bound GL texture
                image = new NativeImage(64, 64, false);
                // The readback fills a fixed 64x64 image from mip level 0, whatever the bound
                // texture's real size.
                mc.func_110434_K().func_110577_a(base);
                image.func_195717_a(0, false);
            }
            for (int y = 0; y < image.func_195714_b(); y++) {
                for (int x = 0; x < image.func_195702_a(); x++) {
                    image.func_195700_a(x, y, wax(image.func_195709_a(x, y)));
                }
            }
            DynamicTexture texture = new DynamicTexture(image);
            // Every call gets a distinct location from this shared name, so TINTED must hold the
            // only copy per source.
            return mc.func_110434_K().func_110578_a("iceeramen_honey_wax_skin", texture);
        } catch (Exception failed) {
            // Closed only on failure; on success the DynamicTexture holds the image.
            if (image != null) image.close();
            return null;
        }
    }

    /** NativeImage texels are ABGR: 0xAABBGGRR. Fully transparent texels stay untouched. */
    static int wax(int abgr) {
        int alpha = NativeImage.func_227786_a_(abgr);
        if (alpha == 0) return abgr;

        int red = NativeImage.func_227791_b_(abgr);
        int green = NativeImage.func_227793_c_(abgr);
        int blue = NativeImage.func_227795_d_(abgr);

        // Luma weights, then a 0.8 power to lift midtones. A white texel gives targets 255, 222,
        // 146 and becomes 255, 231, 177 after the mix. A black texel becomes 92, 48, 10.
        double light = (0.30 * red + 0.59 * green + 0.11 * blue) / 255.0;
        light = Math.pow(light, 0.8);
        double wr = 0x80 + (0xFF - 0x80) * light;
        double wg = 0x42 + 0x9C * light;
        double wb = 0x0E + 0x84 * light;

        double mix = 0.72;
        int r = clamp(red + (wr - red) * mix);
        int g = clamp(green + (wg - green) * mix);
        int b = clamp(blue + (wb - blue) * mix);
        // Arguments go in ABGR order, so blue comes before red.
        return NativeImage.func_227787_a_(alpha, b, g, r);
    }

    private static int clamp(double value) {
        return Math.max(0, Math.min(255, (int) Math.round(value)));
    }
}
