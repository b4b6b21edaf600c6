/*
 * Draws the C3 statue entity on the client each frame and spawns its dust bursts. The render
 * method reads age, fizzle progress and interpolated height from the entity, then asks
 * ExplosionC3Rules for sizes, alphas and radii. It draws in three separate blocks of the matrix
 * stack: the ground decals, the model posed from its fall clip, and the detonation sphere. Each
 * block is closed in a finally clause, so a failure cannot leave the stack unbalanced. The decal
 * rings and the sphere are hand-built quads written into the DECAL type from C3Types. The particle
 * bursts fire once per entity, guarded by flags stored on the entity itself.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.Random;

import net.mcreator.iceeramen.client.render.geo.GeoAnimationPlayback;
import net.mcreator.iceeramen.client.render.geo.GeoAssetException;
import net.mcreator.iceeramen.client.render.geo.GeoModelAsset;
import net.mcreator.iceeramen.client.render.geo.GeoModelRenderer;
import net.mcreator.iceeramen.particle.BoilVacuumSmokeParticle;
import net.mcreator.iceeramen.systems.jutsu.ExplosionC3Entities;
import net.mcreator.iceeramen.systems.jutsu.ExplosionC3Rules;
import net.mcreator.iceeramen.systems.jutsu.ExplosionC3StatueEntity;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/**
 * Renders the C3 statue: ground telegraph and shadow decals, the animated
 * model sampled from its fall clip at the entity age, and the detonation
 * white sphere. Also spawns the client-side clay dust puffs.
 */
@OnlyIn(Dist.CLIENT)
public final class ExplosionC3StatueRenderer extends EntityRenderer<ExplosionC3StatueEntity> {
    /**
     * Serves two purposes: func_110775_a returns it, and it builds both render types used for the
     * model.
     */
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("iceeramen", "textures/entities/deidara_c3.png");
    /**
     * Built once when the class loads. Any GeoAssetException raised while drawing it is caught in
     * the render method, so a missing asset only hides the model.
     */
    private static final GeoModelAsset MODEL = GeoModelAsset.animatedModel(
            new ResourceLocation("iceeramen", "geo/deidara_c3.geo.json"),
            "geometry.deidara_c3",
            new ResourceLocation("iceeramen", "animations/deidara_c3.animation.json"));
    /**
     * Sampled in the render method with time capped just below FALL_CLIP_SECONDS, so playback
     * never runs past the end of the clip.
     */
    private static final String FALL_CLIP = "animation.deidara_c3.fall";
    /** Length of the fall clip in seconds. */
    private static final double FALL_CLIP_SECONDS = 3.2D;
    /**
     * Passed in place of packedLight while the white overlay is above zero.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;
    /**
     * Angular resolution of every ring: each call to ring emits 72 quads, which is 288 vertices.
     */
    private static final int RING_SEGMENTS = 72;
    /** Decal lift off the terrain. */
    private static final double DECAL_LIFT = 0.04D;

    public ExplosionC3StatueRenderer(EntityRendererManager rendererManager) {
        super(rendererManager);
        this.field_76989_e = 0.0F;
    }

    public static final class ModelRegisterHandler {
        @SubscribeEvent
        public void registerModels(ModelRegistryEvent event) {
            RenderingRegistry.registerEntityRenderingHandler(ExplosionC3Entities.STATUE, ExplosionC3StatueRenderer::new);
        }
    }

    @Override
    public ResourceLocation func_110775_a(ExplosionC3StatueEntity entity) {
        return TEXTURE;
    }

    @Override
    public void func_225623_a_(ExplosionC3StatueEntity entity, float entityYaw, float partialTicks,
            MatrixStack stack, IRenderTypeBuffer buffers, int packedLight) {
        // Age is treated as ticks: it is divided by 20 further down to get clip seconds.
        double age = entity.visualAge(partialTicks);
        boolean fizzling = entity.isFizzling();
        // Fizzle is 0 when the statue is not fizzling. Example at fizzle 0.5: grow is multiplied
        // by 0.8, the model and decal alpha become 0.5, and the model sinks 0.75 blocks.
        double fizzle = fizzling ? ExplosionC3Rules.fizzleProgress(entity.fizzleTicks(partialTicks)) : 0.0D;
        // Y interpolated between the previous and current position by partialTicks. Each
        // translation below subtracts it, so geometry placed at an absolute Y lands correctly
        // relative to the entity's render origin.
        double renderY = MathHelper.func_219803_d(partialTicks, entity.field_70137_T, entity.func_226278_cu_());
        double feet = entity.feetY(age);
        // Fizzling shrinks the model while it fades.
        double grow = ExplosionC3Rules.growScale(age) * (1.0D - fizzle * 0.4D);

        // Called on every frame, but the flags inside spawnPuffs limit each burst to a single
        // firing.
        spawnPuffs(entity, age, feet);

        // Ground decals (telegraph + shadow) on the ground plane.
        stack.func_227860_a_();
        try {
            IVertexBuilder decal = buffers.getBuffer(C3Types.DECAL);
            // Anchors the decals to the ground Y instead of the entity height, so they stay on the
            // terrain while the model falls.
            stack.func_227861_a_(0.0D, entity.getGroundY() + DECAL_LIFT - renderY, 0.0D);
            Matrix4f last = stack.func_227866_c_().func_227870_a_();
            float decalFade = (float) (1.0D - fizzle);
            drawTelegraph(last, decal, age, decalFade);
            drawShadow(last, decal, age, decalFade);
        } finally {
            stack.func_227865_b_();
        }

        // White overlay amount; none while fizzling.
        double crumble = fizzling ? 0.0D : ExplosionC3Rules.whiteOverlay(age);

        stack.func_227860_a_();
        try {
            // Fizzling also sinks the model below its feet.
            stack.func_227861_a_(0.0D, feet - renderY - 1.5D * fizzle, 0.0D);
            stack.func_227863_a_(Vector3f.field_229181_d_
                    .func_229187_a_(-entity.yawAt(age)));
            float scale = (float) (1.4F * grow);
            // Y and Z are negated. The translate after this runs in scaled model units, so at
            // scale 1.4 the -1.5 shifts the origin 2.1 blocks upward in world terms.
            stack.func_227862_a_(scale, -scale, -scale);
            stack.func_227861_a_(0.0D, -1.5D, 0.0D);
            // The crumble amount in the 0..1 range drives the overlay passed to the model
            // renderer.
            int overlay = OverlayTexture.func_229201_a_(
                    OverlayTexture.func_229199_a_((float) crumble), 10);
            // Fullbright while the white overlay is active.
            int light = crumble > 0.0D ? FULL_BRIGHT : packedLight;
            // Translucent once fizzling so the model can fade out.
            float alpha = (float) (1.0D - fizzle);
            net.minecraft.client.renderer.RenderType storm = fizzle > 0.0D
                    ? net.minecraft.client.renderer.RenderType.func_228644_e_(TEXTURE)
                    : net.minecraft.client.renderer.RenderType.func_228640_c_(TEXTURE);
            try {
                // Sample the fall clip at the entity age, holding just before its end.
                double flightTime = Math.min(age / 20.0D, FALL_CLIP_SECONDS - 0.001D);
                GeoModelRenderer.INSTANCE.render(MODEL,
                        GeoAnimationPlayback.clip(FALL_CLIP, flightTime), stack,
                        buffers.getBuffer(storm), light, overlay, 1.0F, 1.0F, 1.0F, alpha);
            } catch (GeoAssetException ignored) {
                // Model asset unavailable: skip drawing it.
            }
        } finally {
            stack.func_227865_b_();
        }

        // Detonation white sphere: a bright core inside a warmer outer shell.
        double sphere = fizzling ? 0.0D : ExplosionC3Rules.whiteSphereRadius(age);
        // Skipped entirely when fizzling or when the rules report no radius, so no empty stack
        // block is opened.
        if (sphere > 0.0D) {
            stack.func_227860_a_();
            try {
                // The blast origin height is scaled by grow, so the sphere stays centred on the
                // model as it resizes.
                stack.func_227861_a_(0.0D,
                        feet + ExplosionC3Rules.blastOriginHeight() * grow - renderY, 0.0D);
                Matrix4f last = stack.func_227866_c_().func_227870_a_();
                float sphereAlpha = (float) ExplosionC3Rules.whiteSphereAlpha(age);
                IVertexBuilder white = buffers.getBuffer(C3Types.DECAL);
                // The core is 0.62 of the shell radius, and its alpha is boosted by 1.2 and capped
                // at 1. Example: sphereAlpha 0.9 gives a core alpha of 1.0 and a shell alpha of
                // 0.63. Both go into the same DECAL buffer.
                drawSphere(last, white, sphere * 0.62D,
                        0xFF, 0xFF, 0xFF, Math.min(1.0F, sphereAlpha * 1.2F));
                drawSphere(last, white, sphere, 0xFF, 0xF9, 0xE2, sphereAlpha * 0.7F);
            } finally {
                stack.func_227865_b_();
            }
        }
        super.func_225623_a_(entity, entityYaw, partialTicks, stack, buffers, packedLight);
    }

    /** Ground telegraph: area fill, blast core, sweep ring and boundary bands. */
    private static void drawTelegraph(Matrix4f last, IVertexBuilder buffer, double age, float decalFade) {
        // Nothing is drawn once the decals have fully faded, at fizzle 1 or above.
        if (decalFade <= 0.0F) {
            return;
        }
        // Radii in blocks, since the decal block applies no scale: 14 for the zone and 4 for the
        // blast core.
        float area = 14.0F;
        float blast = 4.0F;
        float alpha = (float) ExplosionC3Rules.telegraphAlpha(age) * decalFade;
        ring(last, buffer, 0.0F, area, 0xFF, 0x5C, 0x1E, alpha, alpha);
        ring(last, buffer, 0.0F, blast, 0xD6, 0x22, 0x14, 0.22F * decalFade, 0.22F * decalFade);
        // Dark band around the core.
        ring(last, buffer, blast, blast + 0.16F, 0x46, 0x0C, 0x06, 0.65F * decalFade, 0.65F * decalFade);
        // Sweep ring moving outward from the core.
        float sweep = (float) ExplosionC3Rules.sweepRingRadius(age);
        // The inner edge is clamped to the core radius. While sweep is at or below 4, outer is not
        // greater than inner, so ring draws nothing. At sweep 6 the band spans 5.55 to 6.
        ring(last, buffer, Math.max(blast, sweep - 0.45F), sweep,
                0xFF, 0xC4, 0x54, 0.6F * decalFade, 0.6F * decalFade);
        // Zone boundary: dark band, bright rim, dark outer edge.
        ring(last, buffer, area - 0.85F, area - 0.70F, 0x46, 0x0C, 0x06, 0.75F * decalFade, 0.75F * decalFade);
        ring(last, buffer, area - 0.70F, area, 0xFF, 0x84, 0x26, 0.88F * decalFade, 0.88F * decalFade);
        ring(last, buffer, area, area + 0.24F, 0x3C, 0x0A, 0x05, 0.9F * decalFade, 0.9F * decalFade);
    }

    /** Grounding shadow: radial-falloff blob under the scaling model. */
    private static void drawShadow(Matrix4f last, IVertexBuilder buffer, double age, float decalFade) {
        float radius = (float) ExplosionC3Rules.shadowRadius(age);
        float alpha = (float) ExplosionC3Rules.shadowAlpha(age) * decalFade;
        // A tiny or invisible shadow is skipped instead of emitting 144 quads that would not show.
        if (radius <= 0.05F || alpha <= 0.0F) {
            return;
        }
        // A solid disc out to 72% of the radius, then a band fading to zero alpha at the edge for
        // a soft border.
        ring(last, buffer, 0.0F, radius * 0.72F, 0x12, 0x0A, 0x08, alpha, alpha);
        ring(last, buffer, radius * 0.72F, radius, 0x12, 0x0A, 0x08, alpha, 0.0F);
    }

    /** Annulus quad ring on the local XZ plane with a radial alpha gradient. */
    private static void ring(Matrix4f last, IVertexBuilder buffer, float inner, float outer,
            int red, int green, int blue, float innerAlpha, float outerAlpha) {
        // An empty or inverted band, such as the clamped sweep ring, is skipped.
        if (outer <= inner) {
            return;
        }
        // The alpha is clamped after conversion: values above 1 give 255 and negative values give
        // 0.
        int ai = MathHelper.func_76125_a((int) (innerAlpha * 255.0F), 0, 255);
        int ao = MathHelper.func_76125_a((int) (outerAlpha * 255.0F), 0, 255);
        // A band that is fully transparent at both edges is skipped, which avoids writing
        // invisible vertices.
        if (ai == 0 && ao == 0) {
            return;
        }
        // Each segment writes one quad, ordered inner, outer, outer, inner, at y = 0. The alpha is
        // linearly interpolated from the inner edge to the outer edge.
        for (int i = 0; i < RING_SEGMENTS; i++) {
            double a0 = 2.0D * Math.PI * i / RING_SEGMENTS;
            double a1 = 2.0D * Math.PI * (i + 1) / RING_SEGMENTS;
            float c0 = (float) Math.cos(a0);
            float s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1);
            float s1 = (float) Math.sin(a1);
            buffer.func_227888_a_(last, c0 * inner, 0.0F, s0 * inner)
                    .func_225586_a_(red, green, blue, ai).func_181675_d();
            buffer.func_227888_a_(last, c0 * outer, 0.0F, s0 * outer)
                    .func_225586_a_(red, green, blue, ao).func_181675_d();
            buffer.func_227888_a_(last, c1 * outer, 0.0F, s1 * outer)
                    .func_225586_a_(red, green, blue, ao).func_181675_d();
            buffer.func_227888_a_(last, c1 * inner, 0.0F, s1 * inner)
                    .func_225586_a_(red, green, blue, ai).func_181675_d();
        }
    }

    /** UV sphere as quads (14 stacks x 24 slices). */
    private static void drawSphere(Matrix4f last, IVertexBuilder buffer, double radius,
            int red, int green, int blue, float alphaF) {
        int alpha = MathHelper.func_76125_a((int) (alphaF * 255.0F), 0, 255);
        // A zero alpha after clamping, or a non-positive radius, skips all 336 quads.
        if (alpha == 0 || radius <= 0.0D) {
            return;
        }
        int stacks = 14;
        int slices = 24;
        for (int i = 0; i < stacks; i++) {
            // Pitch runs from -π/2 to π/2 over 14 stacks and theta runs a full turn over 24
            // slices. That gives 336 quads, or 1344 vertices, per sphere.
            double p0 = Math.PI * i / stacks - Math.PI / 2.0D;
            double p1 = Math.PI * (i + 1) / stacks - Math.PI / 2.0D;
            for (int j = 0; j < slices; j++) {
                double t0 = 2.0D * Math.PI * j / slices;
                double t1 = 2.0D * Math.PI * (j + 1) / slices;
                vertex(last, buffer, radius, p0, t0, red, green, blue, alpha);
                vertex(last, buffer, radius, p1, t0, red, green, blue, alpha);
                vertex(last, buffer, radius, p1, t1, red, green, blue, alpha);
                vertex(last, buffer, radius, p0, t1, red, green, blue, alpha);
            }
        }
    }

    private static void vertex(Matrix4f last, IVertexBuilder buffer, double radius,
            double pitch, double theta, int red, int green, int blue, int alpha) {
        // Spherical to Cartesian conversion: y = sin(pitch)·r, and the XZ radius cos(pitch)·r is
        // split by theta.
        double cosPitch = Math.cos(pitch) * radius;
        buffer.func_227888_a_(last, (float) (cosPitch * Math.cos(theta)),
                        (float) (Math.sin(pitch) * radius), (float) (cosPitch * Math.sin(theta)))
                .func_225586_a_(red, green, blue, alpha).func_181675_d();
    }

    /**
     * Client-side clay dust: a rising puff once when the statue appears early
     * enough, and a sinking puff once when it starts fizzling.
     */
    private static void spawnPuffs(ExplosionC3StatueEntity entity, double age, double feet) {
        World world = entity.field_70170_p;
        // Returns unless there is a world whose field_72995_K flag is set.
        if (world == null || !world.field_72995_K) {
            return;
        }
        // The flag is set before the age check. If the statue is first rendered after age 7, the
        // rising puff never fires.
        if (!entity.clientGrowPuffDone) {
            entity.clientGrowPuffDone = true;
            if (age <= 7.0D) {
                puff(entity, new Vector3d(entity.func_226277_ct_(),
                                feet + ExplosionC3Rules.blastOriginHeight(), entity.func_226281_cx_()),
                        ExplosionC3Rules.widthBlocks() * 0.42D, ExplosionC3Rules.heightBlocks() * 0.35D,
                        70, 448, false);
            }
        }
        // The sinking burst fires on the first frame that sees isFizzling, once per entity.
        if (entity.isFizzling() && !entity.clientFizzlePuffDone) {
            entity.clientFizzlePuffDone = true;
            puff(entity, new Vector3d(entity.func_226277_ct_(),
                            feet + ExplosionC3Rules.heightBlocks() * 0.45D, entity.func_226281_cx_()),
                    ExplosionC3Rules.widthBlocks() * 0.5D, ExplosionC3Rules.heightBlocks() * 0.5D,
                    110, 704, true);
        }
    }

    private static void puff(ExplosionC3StatueEntity entity, Vector3d center, double spread,
            double height, int count, int salt, boolean settling) {
        World world = entity.field_70170_p;
        // Seeded from the entity seed and a per-burst salt, so the same entity repeats the same
        // layout. The salts 448 and 704 keep the two bursts different.
        java.util.Random random = new java.util.Random(entity.getSeed() * 31L + salt);
        for (int i = 0; i < count; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            // The square root spreads points evenly over the disc area instead of bunching them at
            // the centre.
            double radius = Math.sqrt(random.nextDouble()) * spread;
            double yOffset = (random.nextDouble() * 2.0D - 1.0D) * height;
            Vector3d position = center.func_72441_c(Math.cos(angle) * radius, yOffset, Math.sin(angle) * radius);
            // When the budget rejects a position, the later random calls are skipped. The draws of
            // all following particles therefore shift by how many were rejected.
            if (!JutsuVisualBudget.tryConsumeAmbient(world, position, entity.getSeed() * 37 + salt + i)) {
                continue;
            }
            boolean warmDust = random.nextFloat() < 0.6F;
            // Warm dust alpha spans 0x78 to 0xB3, and cool dust spans 0x60 to 0x9B.
            int alpha = (warmDust ? 0x78 : 0x60) + random.nextInt(0x3C);
            int baseRgb = warmDust ? 0xDCD1BC : 0xA79C8B;
            // The alpha goes into the top byte above the 24-bit RGB.
            int color = alpha << 24 | baseRgb;
            float size = (float) (settling ? 1.6D + random.nextDouble() * 2.2D
                    : 2.2D + random.nextDouble() * 3.0D);
            int lifetime = (settling ? 34 : 26) + random.nextInt(18);
            // Settling dust drifts outward at a fixed 0.04 and sinks 0.05 to 0.11 per tick. Rising
            // dust spreads at 0.16 to 0.30 and lifts 0.02 to 0.07.
            double speed = settling ? 0.04D : 0.16D + random.nextDouble() * 0.14D;
            Vector3d velocity = new Vector3d(Math.cos(angle) * speed,
                    settling ? -0.05D - random.nextDouble() * 0.06D : 0.02D + random.nextDouble() * 0.05D,
                    Math.sin(angle) * speed);
            world.func_195594_a(BoilVacuumSmokeParticle.clampedSmoke(color, size, lifetime, warmDust ? 0xD2 : 0,
                            settling ? -0.002F : 0.0015F + random.nextFloat() * 0.002F),
                    position.field_72450_a, position.field_72448_b, position.field_72449_c,
                    velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
        }
    }

    /**
     * Extending RenderType gives this nested class access to RenderType's protected static state
     * fields, which are used to build DECAL.
     */
    private static final class C3Types extends RenderType {
        /** Position-color quad pass for the ground decals and the white sphere. */
        static final RenderType DECAL = RenderType.func_228633_a_(
                "iceeramen:explosion_c3_decal",
                DefaultVertexFormats.field_181706_f, 7, 65536, false, true,
                RenderType.State.func_228694_a_()
                        .func_228726_a_(field_228515_g_)
                        .func_228715_a_(field_228494_D_)
                        .func_228714_a_(field_228491_A_)
                        .func_228719_a_(field_228529_u_)
                        .func_228718_a_(field_228499_I_)
                        .func_228727_a_(field_228496_F_)
                        .func_228728_a_(false));

        private C3Types(String name, VertexFormat format, int mode, int buffer,
                boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
            super(name, format, mode, buffer, affectsCrumbling, sortOnUpload, setupState, clearState);
        }
    }
}
