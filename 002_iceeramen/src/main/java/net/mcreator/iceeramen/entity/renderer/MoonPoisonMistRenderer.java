package net.mcreator.iceeramen.entity.renderer;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.iceeramen.systems.jutsu.MoonDullingPowder;
import net.mcreator.iceeramen.systems.jutsu.MoonMercenaryMath;
import net.mcreator.iceeramen.systems.jutsu.MoonPoisonMistMath;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-only consumer of {@link MoonPoisonMistMath}: turns the per-frame
 * puff/glint columns into batched billboard quads and submits them through
 * {@link MoonDeferredFx}. Puff colors mix a base hue toward one of two deeper
 * hues by the per-puff mix fraction and are scaled by the ambient block/sky
 * light sampled at the mist.
 */
@OnlyIn(Dist.CLIENT)
public final class MoonPoisonMistRenderer {

    /** Distance band over which puffs fade in near the camera. */
    private static final double NEAR_FADE_START = 1.4;
    private static final double NEAR_FADE_SPAN = 2.8;

    /** Glint hue. */
    private static final int GLINT_RGB = 0xF2E4FF;

    private MoonPoisonMistRenderer() {
    }

    /**
     * Queue the mist for one frame: hiss wisps, the landing burst, the dome
     * puffs (pushed along the dispersal heading while dispersing), and glints
     * while not yet dispersing. No-op while {@code phase} is outside
     * [15, 246].
     */
    public static void queue(MoonDullingPowder.PowderEntity powder, float partialTicks) {
        // Adds partialTicks so motion stays smooth between ticks.
        float phase = powder.field_70173_aa + partialTicks;
        if (phase < 15.0F
            || phase > 246.0F)
            return;
        int seed = powder.getSeed();
        int disperseAge = powder.getDisperseAge();
        Vector3d landing = powder.landing();
        Vector3d heading = powder.disperseHeading();
        double drift = powder.disperseDrift(phase);
        Vector3d cam = MoonDeferredFx.camera();
        float light = lightTint(powder, landing);

        List<float[]> puffs = new ArrayList<>(98);
        for (int w = 0; w <= 6; w++) {
            float[] out = new float[9];
            if (MoonPoisonMistMath.hissWisp(seed, w, phase, out))
                puffs.add(out);
        }
        for (int k = 0; k < 16; k++) {
            float[] out = new float[9];
            if (MoonPoisonMistMath.burstPuff(seed, k, phase, out))
                puffs.add(out);
        }
        for (int i = 0; i < 74; i++) {
            float[] out = new float[9];
            if (MoonPoisonMistMath.puff(seed, i, phase, disperseAge, out)) {
                if (drift > 0.0) {
                    double offNorm = 0.7 + 0.6 * MoonMercenaryMath.noise(seed, i, 601);
                    /* Higher puffs are pushed further along the heading. */
                    double radial = drift * offNorm + drift * 0.3 * out[1]
                        / 3.5;
                    out[0] += (float) (heading.field_72450_a * radial);
                    out[2] += (float) (heading.field_72449_c * radial);
                    out[3] *= (float) (1.0 + drift * 0.06);
                }
                puffs.add(out);
            }
        }

        MoonDeferredFx.Batch batch = new MoonDeferredFx.Batch(MoonDeferredFx.PUFF);
        // Puff offsets are added to this camera-relative landing point, so billboards are built in
        // camera space.
        Vector3d rel = landing.func_178788_d(cam);
        for (float[] p : puffs) { /* squared camera distance for back-to-front sorting */
            double lx = rel.field_72450_a + p[0];
            double ly = rel.field_72448_b + p[1];
            double lz = rel.field_72449_c + p[2];
            p[8] = (float) (lx * lx + ly * ly + lz * lz);
        }
        // Sorted by descending squared distance so far puffs are drawn first and nearer
        // translucent puffs blend over them.
        puffs.sort((a, b) -> Float.compare(b[8], a[8]));
        for (float[] p : puffs) {
            Vector3d centre = new Vector3d(
                rel.field_72450_a + p[0], rel.field_72448_b + p[1], rel.field_72449_c + p[2]);
            float distance = (float) MathHelper.func_151237_a(
                (Math.sqrt(p[8]) - NEAR_FADE_START) / NEAR_FADE_SPAN, 0.0, 1.0);
            float rgb = p[7];
            int hue = ((int) p[6] & 1) == 0 ? 0x8A58D2 : 0xA587C8;
            int mix = shade(MoonPoisonMistMath.mix(0xBC92F2, hue, rgb), light);
            int frame = (int) p[6];
            // p[6] picks one quarter of a 2x2 sheet: frame 3 gives u = 0.5, v = 0.5. Bit 0 also
            // picks the deeper hue above, so hue follows the sheet column.
            float u = (frame & 1) * 0.5f, v = ((frame >> 1) & 1) * 0.5f;
            boolean flip = frame >= 4; /* variants 4 and up are mirrored horizontally */
            // Mirroring swaps the u bounds: frame 5 maps u 1.0 to 0.5 instead of 0.5 to 1.0.
            batch.billboard(centre, p[3], p[5], mix, p[4] * distance,
                flip ? u + 0.5f : u, v, flip ? u : u + 0.5f, v + 0.5f);
        }
        MoonDeferredFx.queue(batch);

        // Glints are only queued while disperseAge is negative.
        if (disperseAge < 0) {
            MoonDeferredFx.Batch glints = new MoonDeferredFx.Batch(MoonDeferredFx.DOT_GLOW);
            // One buffer is reused for every glint, and each billboard is queued before the next
            // call refills it.
            float[] g = new float[8];
            for (int k = 0; k < 14; k++) {
                if (MoonPoisonMistMath.glint(seed, k, phase, disperseAge, g)) {
                    glints.billboard(new Vector3d(
                            rel.field_72450_a + g[0], rel.field_72448_b + g[1], rel.field_72449_c + g[2]),
                        g[3], 0.0, GLINT_RGB, g[4] * light, 0.0f, 0.0f, 1.0f, 1.0f);
                }
            }
            MoonDeferredFx.queue(glints);
        }
    }

    /** Single ambient sample at the mist for the whole frame (no per-particle
     *  lookups); floored so a fully dark spot is still visible. */
    private static float lightTint(MoonDullingPowder.PowderEntity powder, Vector3d landing) {
        int packed = WorldRenderer.func_228421_a_(powder.field_70170_p,
            new BlockPos(landing.func_72441_c(0.0, 1.0, 0.0)));
        float block = LightTexture.func_228450_a_(packed) / 15.0f;
        float sky = LightTexture.func_228454_b_(packed) / 15.0f;
        float daylight = Minecraft.func_71410_x().field_71441_e != null
            ? Minecraft.func_71410_x().field_71441_e.func_228326_g_(1.0f) : 1.0f;
        // Sky light is dimmed by daylight but block light is not, so a torch keeps the mist lit at
        // night.
        float ambient = MathHelper.func_76131_a(Math.max(block, sky * daylight), 0.0f, 1.0f);
        // Maps ambient [0, 1] to a tint of [0.4, 1.0]; full darkness still gives 0.4.
        return 0.4f + 0.6f * ambient;
    }

    private static int shade(int rgb, float factor) {
        // Scales each channel and clamps it to 0..255; 0xBC (188) at 0.4 gives 75.
        int r = MathHelper.func_76125_a((int) (((rgb >> 16) & 0xFF) * factor), 0, 255);
        int g = MathHelper.func_76125_a((int) (((rgb >> 8) & 0xFF) * factor), 0, 255);
        int b = MathHelper.func_76125_a((int) ((rgb & 0xFF) * factor), 0, 255);
        return (r << 16) | (g << 8) | b;
    }
}
