/*
 * Draws the bomb as a textured sphere that spins about the vertical axis with a fixed tilt, then
 * trails four glowing ribbon strands behind it, opposite to its motion. Any runtime or linkage
 * error in that drawing is swallowed so the base renderer still runs. The base call gets
 * full-bright light instead of the sampled light.
 */
package net.mcreator.iceeramen.client.render.kurama;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.entity.kurama.KuramaBossTuning;
import net.mcreator.iceeramen.entity.kurama.TailedBeastBombEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Renders the Tailed Beast Bomb projectile. */
@OnlyIn(Dist.CLIENT)
public final class TailedBeastBombRenderer extends
        EntityRenderer<TailedBeastBombEntity> {
    private static final int MAX_WAKE_ALPHA = 88;

    public TailedBeastBombRenderer(EntityRendererManager renderManager) {
        super(renderManager);
        // Zero shadow size, so no ground shadow is drawn under the bomb.
        this.field_76989_e = 0.0F;
    }

    @Override
    public void func_225623_a_(TailedBeastBombEntity entity,
            float entityYaw, float partialTicks, MatrixStack stack,
            IRenderTypeBuffer buffers, int packedLight) {
        try {
            renderBomb(entity, partialTicks, stack, buffers);
        } catch (RuntimeException | LinkageError ignored) {
            // A failed bomb render is skipped; the base render still runs.
        }
        super.func_225623_a_(entity, entityYaw, partialTicks, stack, buffers, 0x00F000F0);
    }

    private static void renderBomb(TailedBeastBombEntity entity, float partialTicks,
            MatrixStack stack, IRenderTypeBuffer buffers) {
        float age = entity.field_70173_aa + partialTicks;
        int seed = entity.getVisualSeed();
        // The low 10 bits of the seed are scaled to 0..17.4 radians and converted to degrees
        // below, so bombs with different seeds start at different spin angles while all spin at
        // 5.5 degrees per tick.
        float seedPhase = (seed & 1023) * 0.017F;
        float radius = 1.29F;
        IVertexBuilder body = buffers.getBuffer(
                RenderType.func_228640_c_(TailedBeastBombSphereModel.TEXTURE));
        // The push and pop in try/finally keep the matrix stack balanced for the wake and later
        // renderers even if the sphere draw throws.
        stack.func_227860_a_();
        try {
            stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(
                    age * 5.5F + seedPhase * (180.0F / (float) Math.PI)));
            stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(12.0F));
            TailedBeastBombSphereModel.render(stack, body, radius);
        } finally {
            stack.func_227865_b_();
        }

        IVertexBuilder glow = buffers.getBuffer(KuramaRenderTypes.alphaGlow());
        drawWake(entity, stack, glow, age, seed, radius);
    }

    private static void drawWake(TailedBeastBombEntity entity, MatrixStack stack,
            IVertexBuilder builder, float age, int seed, float radius) {
        Vector3d motion = entity.func_213322_ci();
        // A stationary bomb gets no wake, since its direction cannot be normalised.
        if (motion.func_189985_c() < 1.0E-6D) { return; }
        Vector3d direction = motion.func_72432_b();
        // Horizontal perpendicular to the motion; for purely vertical motion it is zero, so the X
        // axis is used instead.
        Vector3d side = new Vector3d(-direction.field_72449_c, 0.0D, direction.field_72450_a);
        if (side.func_189985_c() < 1.0E-6D) { side = new Vector3d(1.0D, 0.0D, 0.0D); }
        else { side = side.func_72432_b(); }

        for (int strand = 0; strand < 4; strand++) {
            // Each strand gets its own seed-based start phase and a slightly faster drift rate
            // than the strand before it.
            double phase = KuramaRenderPrimitives.random01(seed, strand, 20.0D)
                    * Math.PI * 2.0D + age * (0.14D + strand * 0.011D);
            Vector3d previous = direction.func_186678_a(-radius * 0.48D);

            for (int step = 1; step <= 7; step++) {
                // Strand 0's last point sits 1.29 * (0.48 + 7 * 0.31), about 3.42 blocks behind
                // the center, and strand 3's sits about 3.82, so the strands fan out in length.
                double distance = radius * (0.48D + step * (0.31D + strand * 0.015D));
                double curl = Math.sin(phase + step * 0.76D) * radius * (0.12D + step * 0.018D);
                Vector3d point = direction.func_186678_a(-distance)
                        .func_178787_e(side.func_186678_a(curl))
                        .func_72441_c(0.0D, Math.cos(phase + step * 0.88D) * radius * 0.085D, 0.0D);
                // Alpha fades from 88 at step 1 to 16 at step 7, which stays inside the 12..88
                // clamp.
                int alpha = Math.max(12, Math.min(MAX_WAKE_ALPHA, 100 - step * 12));
                // Strand 3 gets a violet tint, and the other three share a light blue.
                int red = strand == 3 ? 92 : 42;
                int green = strand == 3 ? 48 : 116;
                int blue = strand == 3 ? 176 : 238;
                // Width tapers by 1 - step / 10, from 0.9 of the base at step 1 to 0.3 at step 7;
                // each segment starts where the previous one ended.
                KuramaRenderPrimitives.ribbon(stack, builder, previous, point,
                        KuramaBossTuning.scale(0.022F)
                                * (1.0F - step / 10.0F), red, green, blue, alpha);
                previous = point;
            }
        }
    }

    @Override
    public ResourceLocation func_110775_a(TailedBeastBombEntity entity) {
        return TailedBeastBombSphereModel.TEXTURE;
    }
}
