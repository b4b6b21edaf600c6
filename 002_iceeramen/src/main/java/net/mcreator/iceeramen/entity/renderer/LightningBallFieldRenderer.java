/*
 * Draws a client-side field of glowing gold orbs for one entity. The render method translates the
 * pose stack to the owner anchor offset, then draws each orb whose presence is positive as stacked
 * camera-facing quads (halo, body, rim, two cores and jagged shells), plus wrapping bolts and
 * orbiting sparks. After the orbs it adds short bolts between neighbouring orbs and ambient sparks
 * for the whole field. Shapes, sizes and flicker are keyed by LightningBallFieldEntities.random01
 * with the entity's visual seed, an index and a per-use salt. Bolts are chains of ribbons turned
 * toward the camera position recovered from the current pose matrix. Blending comes from a nested
 * RenderType subclass, and ModelRegisterHandler wires the renderer to the entity type.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.client.render.CrowConcealmentClientState;
import net.mcreator.iceeramen.systems.jutsu.LightningBallFieldEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraft.util.math.vector.Vector4f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/**
 * Multi-orb Lightning Ball field renderer.
 *
 * Important rules used here:
 * - The field anchor is the owner anchor from LightningOrbFieldEntity.getClientOwnerAnchorOffset(partialTicks).
 * - Each orb is drawn as owner/hand-local position + that same anchor.
 * - Orbs with falling presence grow and fade visually.
 */
@OnlyIn(Dist.CLIENT)
public final class LightningBallFieldRenderer {
    /**
     * Holder of static helpers and nested classes only; no instances are made.
     */
    private LightningBallFieldRenderer() {}

    /**
     * Packed light given to every vertex and to the super call in place of the world's
     * packedLight, so the effect's brightness does not depend on the light where the entity
     * stands.
     */
    private static final int FULL_LIGHT = 0x00F000F0;

    /**
     * Texture layers for one orb; CORE backs both core quads drawn in renderOrb.
     */
    private static final ResourceLocation CORE = new ResourceLocation("iceeramen",
            "textures/effects/lightning_ball/lightning_ball_core_gold.png");
    private static final ResourceLocation BODY = new ResourceLocation("iceeramen",
            "textures/effects/lightning_ball/lightning_ball_body_gold.png");
    private static final ResourceLocation HALO = new ResourceLocation("iceeramen",
            "textures/effects/lightning_ball/lightning_ball_halo_gold.png");
    private static final ResourceLocation RIM = new ResourceLocation("iceeramen",
            "textures/effects/lightning_ball/lightning_ball_rim_gold.png");
    /**
     * The four jagged shell textures, chosen per quad by getShellRender from a selector taken
     * modulo 4.
     */
    private static final ResourceLocation SHELL_1 = new ResourceLocation("iceeramen",
            "textures/effects/lightning_ball/lightning_orb_jagged_shell_01.png");
    private static final ResourceLocation SHELL_2 = new ResourceLocation("iceeramen",
            "textures/effects/lightning_ball/lightning_orb_jagged_shell_02.png");
    private static final ResourceLocation SHELL_3 = new ResourceLocation("iceeramen",
            "textures/effects/lightning_ball/lightning_orb_jagged_shell_03.png");
    private static final ResourceLocation SHELL_4 = new ResourceLocation("iceeramen",
            "textures/effects/lightning_ball/lightning_orb_jagged_shell_04.png");
    /**
     * Texture for every bolt ribbon, both the wraps around each orb and the links between orbs.
     */
    private static final ResourceLocation ARC = new ResourceLocation("iceeramen",
            "textures/particle/lightning_vfx_arc_1.png");
    private static final ResourceLocation SPARK = new ResourceLocation("iceeramen",
            "textures/effects/lightning_ball/lightning_spark_star_gold.png");

    /**
     * Render types are built once at class load. All of them blend additively except BODY_RENDER,
     * which uses ordinary translucent blending so the orb body can darken what lies behind it.
     */
    private static final RenderType CORE_ADDITIVE = LightningOrbRenderTypes.additive(
            "iceeramen_lightning_orb_core", CORE, true
    );
    private static final RenderType BODY_RENDER = LightningOrbRenderTypes.translucent(
            "iceeramen_lightning_orb_gold_body", BODY, true
    );
    private static final RenderType HALO_RENDER = LightningOrbRenderTypes.additive(
            "iceeramen_lightning_orb_halo", HALO, true
    );
    private static final RenderType RIM_RENDER = LightningOrbRenderTypes.additive(
            "iceeramen_lightning_orb_rim", RIM, true
    );
    private static final RenderType SHELL_RENDER_1 = LightningOrbRenderTypes.additive(
            "iceeramen_lightning_orb_jagged_shell_1", SHELL_1, true
    );
    private static final RenderType SHELL_RENDER_2 = LightningOrbRenderTypes.additive(
            "iceeramen_lightning_orb_jagged_shell_2", SHELL_2, true
    );
    private static final RenderType SHELL_RENDER_3 = LightningOrbRenderTypes.additive(
            "iceeramen_lightning_orb_jagged_shell_3", SHELL_3, true
    );
    private static final RenderType SHELL_RENDER_4 = LightningOrbRenderTypes.additive(
            "iceeramen_lightning_orb_jagged_shell_4", SHELL_4, true
    );
    /**
     * The only type created with sorting turned off; the bolt ribbons are drawn without it.
     */
    private static final RenderType ARC_RENDER = LightningOrbRenderTypes.additive(
            "iceeramen_lightning_orb_arcs", ARC, false
    );
    private static final RenderType SPARK_RENDER = LightningOrbRenderTypes.additive(
            "iceeramen_lightning_orb_sparks", SPARK, true
    );

    /**
     * Registers the renderer factory when the model registry event fires; it has effect only once
     * an instance of this handler is subscribed to the event bus that posts ModelRegistryEvent.
     */
    public static class ModelRegisterHandler {
        @SubscribeEvent
        @OnlyIn(Dist.CLIENT)
        public void registerModels(ModelRegistryEvent event) {
            RenderingRegistry.registerEntityRenderingHandler(
                    LightningBallFieldEntities.LIGHTNING_ORB_FIELD,
                    LightningOrbFieldRender::new
            );
        }
    }

    @OnlyIn(Dist.CLIENT)
    public static class LightningOrbFieldRender
            extends EntityRenderer<LightningBallFieldEntities.LightningOrbFieldEntity> {

        /**
         * The base renderer is built with the manager, and its shadow radius is then set to zero
         * so the field casts no shadow.
         */
        public LightningOrbFieldRender(EntityRendererManager manager) {
            super(manager);
            this.field_76989_e = 0.0F; // shadow radius
        }

        @Override
        public void func_225623_a_(
                LightningBallFieldEntities.LightningOrbFieldEntity entity,
                float entityYaw,
                float partialTicks,
                MatrixStack stack,
                IRenderTypeBuffer buffer,
                int packedLight
        ) {
            // Hide the whole field while the owner is fully concealed.
            if (isOwnerFullyConcealed(entity)) {
                return;
            }

            // Age, orb count, seed and anchor are read once here and passed down, so every layer
            // of this frame uses the same values.
            float age = entity.getAge(partialTicks);
            int count = entity.getOrbCount();
            int seed = entity.getVisualSeed();
            Vector3d anchorOffset = entity.getClientOwnerAnchorOffset(partialTicks);

            // The push here is matched by the pop below; without it the anchor translation would
            // stay on the stack for whatever is rendered after this entity.
            stack.func_227860_a_();
            stack.func_227861_a_(anchorOffset.field_72450_a, anchorOffset.field_72448_b, anchorOffset.field_72449_c);

            // Orb positions are local to the anchor. Orbs whose presence is zero or less are
            // skipped entirely, while a falling presence still reaches renderOrb, which enlarges
            // and fades the orb.
            for (int i = 0; i < count; i++) {
                float presence = entity.getOrbPresence(i, partialTicks);
                if (presence <= 0.0F) {
                    continue;
                }
                Vector3d local = entity.getOrbLocalPosition(i, partialTicks);
                renderOrb(entity, stack, buffer, local, i, age, seed, presence);
            }

            // Field-wide arcs and sparks are drawn once per field after all orbs, still inside the
            // anchor translation, so they share the orbs' local space.
            IVertexBuilder arcBuffer = buffer.getBuffer(ARC_RENDER);
            renderIdleFieldArcs(entity, stack, arcBuffer, age, seed);

            IVertexBuilder sparkBuffer = buffer.getBuffer(SPARK_RENDER);
            renderFieldAmbientSparks(entity, stack, sparkBuffer, age, seed);

            // The pop comes before the super call, so the base renderer sees the stack exactly as
            // it was passed in.
            stack.func_227865_b_();
            super.func_225623_a_(entity, entityYaw, partialTicks, stack, buffer, FULL_LIGHT);
        }

        /**
         * Only reported as the entity texture; the quads themselves pick their textures through
         * their render types.
         */
        @Override
        public ResourceLocation func_110775_a(LightningBallFieldEntities.LightningOrbFieldEntity entity) {
            return BODY;
        }
    }

    /**
     * Returns false when the entity, its world or its owner UUID is null, and when no player with
     * that UUID is found in the world, so the field stays visible unless the owner is found and
     * fully concealed.
     */
    private static boolean isOwnerFullyConcealed(LightningBallFieldEntities.LightningOrbFieldEntity entity) {
        if (entity == null || entity.field_70170_p == null || entity.getJutsuOwnerUuid() == null) {
            return false;
        }
        PlayerEntity owner = entity.field_70170_p.func_217371_b(entity.getJutsuOwnerUuid());
        return owner != null && CrowConcealmentClientState.isFullyConcealed(owner);
    }

    /**
     * Alpha is the product of three fades: a spawn ramp over 8 ticks, staggered by 0.85 ticks per
     * orb index; a fade over the last 14 ticks of the duration; and smoothstep of presence. For
     * example, index 0 at age 3 gives 3/8 = 0.375, and smoothstep gives about 0.316 for spawn.
     * With 7 ticks left, endFade is smoothstep(0.5) = 0.5.
     */
    private static void renderOrb(
            LightningBallFieldEntities.LightningOrbFieldEntity entity,
            MatrixStack stack,
            IRenderTypeBuffer buffer,
            Vector3d center,
            int index,
            float age,
            int seed,
            float presence
    ) {
        float spawn = smoothstep(MathHelper.func_76131_a((age - index * 0.85F) / 8.0F, 0.0F, 1.0F));
        float endFade = smoothstep(MathHelper.func_76131_a((entity.getDurationTicks() - age) / 14.0F, 0.0F, 1.0F));
        // pop rises as presence falls and later widens the radius by up to 55%, so a vanishing orb
        // swells while it fades.
        float pop = 1.0F - presence;
        float alpha = spawn * endFade * smoothstep(presence);
        // Nearly invisible orbs stop here, before any of the many quads below are built.
        if (alpha <= 0.01F) {
            return;
        }

        // The orb that zapped last flashes at full strength and decays to zero over 7 ticks. For
        // example, 3.5 ticks after the zap the clamp gives 0.5, smoothstep gives 0.5, and the
        // flash is 0.5. If age is still before lastZapTick, the clamp gives 0 and the flash is 1.
        int zapOrb = entity.getLastZapOrb();
        float zapFlash = index == zapOrb
                ? (1.0F - smoothstep(MathHelper.func_76131_a((age - entity.getLastZapTick()) / 7.0F, 0.0F, 1.0F)))
                : 0.0F;
        // Only the next live orb builds up a pre-zap charge, and it counts at 62% weight.
        // activeCharge keeps whichever is larger, so a recent flash and an oncoming charge never
        // add together.
        float preCharge = index == entity.getNextLiveOrb() ? getOrbPreZapCharge(age) : 0.0F;
        float activeCharge = Math.max(zapFlash, preCharge * 0.62F);

        // The pulse moves the size by ±2.8% on a slow sine that is offset per index, and charge
        // adds up to 16% more.
        float bodyPulse = 1.0F + 0.028F * MathHelper.func_76126_a(age * 0.68F + index * 1.7F) + activeCharge * 0.16F;
        // The raw flicker ranges from 0.68 to 1.08. bodyAlpha clamps it to 0.78..1.10, so the body
        // never dims below 78%.
        float flicker = 0.88F
                + 0.12F * MathHelper.func_76126_a(age * 3.65F + index * 2.4F)
                + 0.08F * MathHelper.func_76126_a(age * 6.1F + (float)LightningBallFieldEntities.random01(seed, index, 36.0) * 6.2831855F);

        // The base radius is 0.39 to 0.52 per orb. It grows from 58% to full size while spawning
        // and swells with pop. For example, a base of 0.45 with spawn 1, pulse 1 and presence 0.5
        // gives 0.45 × 1.275 ≈ 0.574.
        float radius = (0.39F + (float)LightningBallFieldEntities.random01(seed, index, 31.0) * 0.13F)
                * bodyPulse
                * (0.58F + spawn * 0.42F)
                * (1.0F + pop * 0.55F);
        // Charge brightens the two core quads by up to 46%.
        float flashBoost = 1.0F + activeCharge * 0.46F;
        float bodyAlpha = alpha * (1.02F + activeCharge * 0.28F) * MathHelper.func_76131_a(flicker, 0.78F, 1.10F);

        // Layers go outward-in: wide dim halo, translucent body, rim, then two cores. Each layer
        // spins at its own rate and direction, which stops them from moving as one disc. Alphas
        // such as 238 × bodyAlpha × flashBoost can exceed 255, and clampAlpha saturates them.
        drawCameraQuad(stack, buffer.getBuffer(HALO_RENDER), center,
                radius * (1.36F + activeCharge * 0.38F),
                radius * (1.36F + activeCharge * 0.38F),
                -age * 5.0F + index * 18.0F,
                255, 248, 168, clampAlpha((52.0F + activeCharge * 76.0F) * alpha)
        );
        drawCameraQuad(stack, buffer.getBuffer(BODY_RENDER), center,
                radius * 0.98F, radius * 0.98F,
                age * 9.0F + index * 31.0F,
                255, 245, 126, clampAlpha(246.0F * bodyAlpha)
        );
        drawCameraQuad(stack, buffer.getBuffer(RIM_RENDER), center,
                radius * (1.05F + activeCharge * 0.10F),
                radius * (1.05F + activeCharge * 0.10F),
                -age * 11.0F + index * 21.0F,
                255, 248, 146, clampAlpha((210.0F + activeCharge * 45.0F) * alpha)
        );
        drawCameraQuad(stack, buffer.getBuffer(CORE_ADDITIVE), center,
                radius * 0.64F, radius * 0.64F,
                -age * 17.0F,
                255, 252, 198, clampAlpha(238.0F * bodyAlpha * flashBoost)
        );
        // The smallest core is pure white and spins fastest, forming the hot centre; both cores
        // share CORE_ADDITIVE and differ only in size, spin and colour.
        drawCameraQuad(stack, buffer.getBuffer(CORE_ADDITIVE), center,
                radius * 0.38F, radius * 0.38F,
                age * 47.0F,
                255, 255, 255, clampAlpha(255.0F * alpha * flashBoost)
        );

        // Each orb's seed is XORed with its index times a different constant, so the shells, wraps
        // and sparks of neighbouring orbs do not line up.
        renderOrbShells(entity, stack, buffer, center, radius, index, age, seed, alpha, activeCharge, zapFlash);
        renderOrbWrapArcs(stack, buffer.getBuffer(ARC_RENDER), center, radius, age, seed ^ (index * 941), alpha, activeCharge);
        renderOrbSparks(stack, buffer.getBuffer(SPARK_RENDER), center, radius, age, seed ^ (index * 1777), alpha, activeCharge);
    }

    private static void renderOrbShells(
            LightningBallFieldEntities.LightningOrbFieldEntity entity,
            MatrixStack stack,
            IRenderTypeBuffer buffer,
            Vector3d center,
            float radius,
            int index,
            float age,
            int seed,
            float alpha,
            float activeCharge,
            float zapFlash
    ) {
        // flickerFrame changes every 2 ticks, and the two flicker factors are redrawn from
        // random01 for each frame, so the shells jump between brightness levels instead of easing.
        int flickerFrame = (int)(age / 2.0F);
        float shellFlickerA = 0.72F + (float)LightningBallFieldEntities.random01(seed, index, 100.0 + flickerFrame) * 0.36F;
        float shellFlickerB = 0.46F + (float)LightningBallFieldEntities.random01(seed, index, 140.0 + flickerFrame) * 0.48F;
        float snap = 0.72F + 0.28F * MathHelper.func_76126_a(age * 5.8F + index * 1.37F);

        // The shells sit just outside the body, at 1.09 to 1.19 times the radius, and push out
        // further with charge. The secondary shell is always a further 5 to 12% larger than the
        // primary.
        float shellScale = 1.09F + (float)LightningBallFieldEntities.random01(seed, index, 101.0) * 0.10F + activeCharge * 0.32F;
        float secondaryScale = shellScale * (1.05F + (float)LightningBallFieldEntities.random01(seed, index, 102.0) * 0.07F + activeCharge * 0.06F);
        // When idle, the primary shell runs at 24% strength and the secondary at 8%. At full
        // charge these reach 120% and 78% before the flicker factors apply, so the shells mostly
        // show while an orb is charging or flashing.
        float shellAlpha = alpha * shellFlickerA * snap * (0.24F + activeCharge * 0.96F);
        float secondaryAlpha = alpha * shellFlickerB * (0.08F + activeCharge * 0.70F);
        float rotation = index * 41.0F + age * (7.0F + (float)LightningBallFieldEntities.random01(seed, index, 103.0) * 4.0F);
        // This is an integer step that jumps once per flicker frame; adding part of it to the
        // smooth rotation gives the shells a snapping turn.
        float snapRotation = flickerFrame * 23 + index * 67;

        // The two base shells use different selectors, so an orb usually shows two different
        // jagged textures at once.
        drawCameraQuad(stack, buffer.getBuffer(getShellRender(seed + index)), center,
                radius * shellScale, radius * shellScale,
                rotation + snapRotation * 0.18F,
                255, 252, 202, clampAlpha(238.0F * shellAlpha)
        );
        drawCameraQuad(stack, buffer.getBuffer(getShellRender(seed ^ (index * 97) ^ 0x55aa)), center,
                radius * secondaryScale, radius * secondaryScale,
                -rotation * 0.62F + snapRotation * 0.26F,
                255, 255, 226, clampAlpha(154.0F * secondaryAlpha)
        );

        // Extra shells appear in stages. Above a charge of 0.08 a third shell is added, with its
        // texture keyed to lastZapTick so it changes with each zap. Above 0.52 a fourth shell is
        // added, which swaps texture every flicker frame. For example, activeCharge 0.6 draws
        // both.
        if (activeCharge > 0.08F) {
            drawCameraQuad(stack, buffer.getBuffer(getShellRender(seed ^ (index * 197) ^ entity.getLastZapTick())), center,
                    radius * (shellScale + 0.14F + activeCharge * 0.14F),
                    radius * (shellScale + 0.14F + activeCharge * 0.14F),
                    -rotation * 1.40F,
                    255, 255, 238, clampAlpha(205.0F * alpha * activeCharge)
            );
        }
        if (activeCharge > 0.52F) {
            drawCameraQuad(stack, buffer.getBuffer(getShellRender(seed ^ (index * 271) ^ flickerFrame)), center,
                    radius * (shellScale + 0.24F + activeCharge * 0.12F),
                    radius * (shellScale + 0.24F + activeCharge * 0.12F),
                    rotation * 1.92F,
                    255, 255, 214, clampAlpha(138.0F * alpha * activeCharge)
            );
        }
    }

    /**
     * floorMod keeps the result in 0..3 even for the negative selectors that XOR can produce. For
     * example, -5 gives 3, which selects SHELL_RENDER_4.
     */
    private static RenderType getShellRender(int selector) {
        switch (Math.floorMod(selector, 4)) {
            case 0: return SHELL_RENDER_1;
            case 1: return SHELL_RENDER_2;
            case 2: return SHELL_RENDER_3;
            default: return SHELL_RENDER_4;
        }
    }

    private static void renderOrbWrapArcs(
            MatrixStack stack,
            IVertexBuilder buffer,
            Vector3d center,
            float radius,
            float age,
            int seed,
            float alpha,
            float activeCharge
    ) {
        // Two wraps are drawn when idle, rising to six at full charge. For example, a charge of
        // 0.6 gives 2 + round(2.4) = 4.
        int arcs = 2 + Math.round(activeCharge * 4.0F);
        for (int i = 0; i < arcs; i++) {
            // Each wrap drifts slowly around the orb, with a random start phase and tilt per wrap
            // index.
            float phase = age * (0.22F + i * 0.017F) + (float)LightningBallFieldEntities.random01(seed, i, 2.0) * 6.2831855F;
            float tilt = (float)LightningBallFieldEntities.random01(seed, i, 3.0) * 6.2831855F;
            Vector3d from = orbSurfacePoint(center, radius * (0.98F + activeCharge * 0.12F), phase, tilt);
            // Each bolt runs from just outside the body to a point 0.78 to 1.36 radians further
            // round, tilted a further 0.5, and farther out. This makes the wrap arc away from the
            // surface.
            Vector3d to = orbSurfacePoint(center, radius * (1.16F + activeCharge * 0.24F), phase + 0.78F + (float)LightningBallFieldEntities.random01(seed, i, 4.0) * 0.58F, tilt + 0.50F);
            // The bolt width and alpha both grow with charge. An idle wrap has 30% alpha, and a
            // fully charged wrap exceeds 100%, where clampAlpha saturates it.
            drawGoldenBolt(stack, buffer, from, to, radius * (0.036F + activeCharge * 0.042F), seed ^ (i * 51), alpha * (0.30F + activeCharge * 0.92F));
        }
    }

    private static void renderOrbSparks(
            MatrixStack stack,
            IVertexBuilder buffer,
            Vector3d center,
            float radius,
            float age,
            int seed,
            float alpha,
            float activeCharge
    ) {
        // Three sparks are drawn when idle and up to twelve at full charge.
        int sparks = 3 + Math.round(activeCharge * 9.0F);
        for (int i = 0; i < sparks; i++) {
            // A per-spark random value sets both the orbit speed and the distance, so faster
            // sparks also orbit farther out.
            float life = (float)LightningBallFieldEntities.random01(seed, i, 10.0);
            float angle = age * (0.16F + life * 0.12F) + i * 1.618F;
            // The vertical offset spans ±1.2 radius around the orb centre.
            float lift = (float)(LightningBallFieldEntities.random01(seed, i, 11.0) - 0.5D) * radius * 2.4F;
            float distance = radius * (1.12F + life * (0.48F + activeCharge * 0.38F));
            Vector3d pos = center.func_72441_c(
                    MathHelper.func_76134_b(angle) * distance,
                    lift,
                    MathHelper.func_76126_a(angle) * distance
            );
            // Spark size grows by up to 90% with charge.
            float size = radius * (0.058F + life * 0.040F) * (1.0F + activeCharge * 0.90F);
            drawCameraQuad(stack, buffer, pos, size, size, age * 40.0F + i * 17.0F,
                    255, 252, 206, clampAlpha(alpha * (64.0F + activeCharge * 128.0F))
            );
        }
    }

    /**
     * Bolts between orbs appear in short bursts. In each 10-tick cycle the window peaks at cycle
     * tick 2 and drops to zero from tick 4.4 onward. For example, at cycle tick 0 the value |0 -
     * 2| / 2.4 ≈ 0.833 gives a window of about 0.074.
     */
    private static void renderIdleFieldArcs(
            LightningBallFieldEntities.LightningOrbFieldEntity entity,
            MatrixStack stack,
            IVertexBuilder buffer,
            float age,
            int seed
    ) {
        int count = entity.getOrbCount();
        // At least two orbs are needed to form a pair.
        if (count < 2) {
            return;
        }
        float window = 1.0F - smoothstep(MathHelper.func_76131_a(Math.abs((age % 10.0F) - 2.0F) / 2.4F, 0.0F, 1.0F));
        if (window <= 0.01F) {
            return;
        }
        for (int i = 0; i < count; i++) {
            // Each orb links to the next orb or the one after, depending on the parity of seed +
            // i. With two orbs, the skip-by-two case links an orb to itself, and drawJaggedBolt
            // then draws nothing because the length is zero.
            int other = (i + 1 + Math.floorMod(seed + i, 2)) % count;
            if (entity.isOrbSpent(i) || entity.isOrbSpent(other)) {
                continue;
            }
            // Whether a pair is drawn is decided once per 10-tick cycle, because the salt includes
            // age / 10. Only pairs whose value falls below 0.68 are drawn.
            if (LightningBallFieldEntities.random01(seed, i, 90.0 + (int)(age / 10.0F)) >= 0.68D) {
                continue;
            }
            // Positions are read at partialTicks 0, so links can lag slightly behind orbs drawn at
            // the frame's partial tick.
            Vector3d from = entity.getOrbLocalPosition(i, 0.0F);
            Vector3d to = entity.getOrbLocalPosition(other, 0.0F);
            // The squared distance is below 24, so only orbs closer than about 4.9 blocks are
            // linked.
            if (from.func_72436_e(to) < 24.0D) {
                // Adding (int) age to the seed reshapes the jagged path once per tick while the
                // burst lasts.
                drawGoldenBolt(stack, buffer, from, to, 0.020F, seed ^ (i * 431) ^ (int)age, window * 0.34F);
            }
        }
    }

    private static void renderFieldAmbientSparks(
            LightningBallFieldEntities.LightningOrbFieldEntity entity,
            MatrixStack stack,
            IVertexBuilder buffer,
            float age,
            int seed
    ) {
        int count = entity.getOrbCount();
        if (count <= 0) {
            return;
        }
        // Sparks are redrawn every 3 ticks. There are at least 8 slots, or two per orb, and a slot
        // is skipped when its value for the frame is below 0.52.
        int frame = (int)(age / 3.0F);
        int sparks = Math.max(8, count * 2);
        for (int i = 0; i < sparks; i++) {
            if (LightningBallFieldEntities.random01(seed, i, 220.0 + frame) < 0.52D) {
                continue;
            }
            // The frame rotates which orb a slot belongs to. For example, with 3 orbs, slot 5 in
            // frame 4 lands on orb (5 + 4) mod 3 = 0.
            int orbIndex = Math.floorMod(i + frame, count);
            if (entity.isOrbSpent(orbIndex)) {
                continue;
            }
            Vector3d orb = entity.getOrbLocalPosition(orbIndex, 0.0F);
            double angle = LightningBallFieldEntities.random01(seed, i, 221.0 + frame) * Math.PI * 2.0D;
            double distance = 0.42D + LightningBallFieldEntities.random01(seed, i, 222.0 + frame) * 0.72D;
            double lift = (LightningBallFieldEntities.random01(seed, i, 223.0 + frame) - 0.5D) * 0.76D;
            Vector3d pos = orb.func_72441_c(Math.cos(angle) * distance, lift, Math.sin(angle) * distance);
            // blink ranges from -0.1 to 1.0. Near its low point 95 × blink rounds to zero or
            // below, and drawCameraQuad then skips the spark for that moment.
            float blink = 0.45F + 0.55F * MathHelper.func_76126_a(age * 2.8F + i * 1.73F);
            // The size salt does not include the frame, so each slot keeps its size across frames.
            float size = 0.030F + (float)LightningBallFieldEntities.random01(seed, i, 224.0) * 0.035F;
            drawCameraQuad(stack, buffer, pos, size, size, age * 58.0F + i * 19.0F,
                    255, 255, 216, clampAlpha(95.0F * blink)
            );
        }
    }

    /**
     * The fire ticks are taken as age 8 and then every 12 ticks after it (8, 20, 32, ...). The
     * charge is zero until 3 ticks before each one. For example, age 19.6 floors to 19, so
     * sinceArmed is 11 and there is 1 tick to go. The value (1 - 0.25) / 3 = 0.25 gives smoothstep
     * 0.156, so the charge is 0.84. At age 20, 0 ticks remain and the charge is 1. Before arming,
     * for example at age 5, the ticks to go are simply 8 - 5 = 3.
     */
    private static float getOrbPreZapCharge(float age) {
        int sinceArmed = MathHelper.func_76141_d(age) - 8;
        int remainder = Math.floorMod(sinceArmed, 12);
        int ticksUntilFire = sinceArmed < 0 ? -sinceArmed : (remainder == 0 ? 0 : 12 - remainder);
        if (ticksUntilFire > 3) {
            return 0.0F;
        }
        float charge = 1.0F - smoothstep(MathHelper.func_76131_a((ticksUntilFire - 0.25F) / 3.0F, 0.0F, 1.0F));
        float snap = 0.78F + 0.22F * MathHelper.func_76126_a(age * 5.4F);
        // The snap sine ranges from 0.78 to 1, and the 0.82 factor keeps the result at or below
        // 0.82.
        return MathHelper.func_76131_a(charge * snap * 0.82F, 0.0F, 1.0F);
    }

    /**
     * The point lies on a flattened shape rather than a sphere: its height is capped at 0.48
     * radius, while tilt 0 reaches the full radius on the horizontal ring.
     */
    private static Vector3d orbSurfacePoint(Vector3d center, float radius, float angle, float tilt) {
        double y = Math.sin(tilt) * radius * 0.48D;
        double flat = Math.cos(tilt) * radius;
        return center.func_72441_c(MathHelper.func_76134_b(angle) * flat, y, MathHelper.func_76126_a(angle) * flat);
    }

    /**
     * Three passes share a path: a wide dim glow, a medium gold band and a thin white core. Each
     * seed is varied slightly, so the strands separate a little along the jagged path.
     */
    private static void drawGoldenBolt(
            MatrixStack stack,
            IVertexBuilder buffer,
            Vector3d from,
            Vector3d to,
            float width,
            int seed,
            float alpha
    ) {
        drawJaggedBolt(stack, buffer, from, to, width * 3.35F, seed, 255, 238, 116, clampAlpha(alpha * 132.0F));
        drawJaggedBolt(stack, buffer, from, to, width * 1.55F, seed ^ 0x11, 255, 252, 170, clampAlpha(alpha * 238.0F));
        drawJaggedBolt(stack, buffer, from, to, width * 0.58F, seed ^ 0x25, 255, 255, 255, clampAlpha(alpha * 255.0F));
    }

    private static void drawJaggedBolt(
            MatrixStack stack,
            IVertexBuilder buffer,
            Vector3d from,
            Vector3d to,
            float width,
            int seed,
            int r,
            int g,
            int b,
            int a
    ) {
        // Zero-length, hair-thin or invisible bolts are dropped here, which also covers an orb
        // linked to itself.
        Vector3d delta = to.func_178788_d(from);
        if (delta.func_189985_c() < 0.00001D || width <= 0.001F || a <= 0) {
            return;
        }
        Vector3d dir = delta.func_72432_b();
        // The side axis is dir × +Y. For a vertical bolt that product vanishes, and +X is used
        // instead.
        Vector3d side = dir.func_72431_c(new Vector3d(0.0D, 1.0D, 0.0D));
        side = safeNormalize(side, new Vector3d(1.0D, 0.0D, 0.0D));
        Vector3d up = safeNormalize(side.func_72431_c(dir), new Vector3d(0.0D, 1.0D, 0.0D));
        double length = delta.func_72433_c();
        // The segment count is about 2.2 per block, clamped to 4..12. For example, length 1 gives
        // 4, length 3 gives 6 and length 10 gives 12. The jitter is 16% of the length, clamped to
        // 0.06..0.34.
        int segments = MathHelper.func_76125_a((int)(length * 2.2D), 4, 12);
        double maxJitter = MathHelper.func_76131_a((float)(length * 0.16D), 0.06F, 0.34F);
        // Segments join end to end. The first one starts exactly at from, and the last has its
        // jitter zeroed, so the bolt ends exactly at to.
        Vector3d previous = from;

        for (int i = 1; i <= segments; i++) {
            double t = (double)i / (double)segments;
            // The envelope lets jitter reach its full amount at the midpoint and only 64% at the
            // ends. Up jitter is also smaller than side jitter, at 1.45 against 2.0.
            double envelope = 1.0D - Math.abs(t - 0.5D) * 0.72D;
            double sideJitter = (LightningBallFieldEntities.random01(seed, i, 760.0) - 0.5D) * 2.0D * maxJitter * envelope;
            double upJitter = (LightningBallFieldEntities.random01(seed, i, 761.0) - 0.5D) * 1.45D * maxJitter * envelope;
            if (i == segments) {
                sideJitter = 0.0D;
                upJitter = 0.0D;
            }
            Vector3d center = from
                    .func_178787_e(delta.func_186678_a(t))
                    .func_178787_e(side.func_186678_a(sideJitter))
                    .func_178787_e(up.func_186678_a(upJitter));
            // The width goes in as the ribbon's half-width. Alpha fades by up to 16% toward the
            // end of the bolt.
            drawWorldRibbon(stack, buffer, previous, center, width, r, g, b, MathHelper.func_76125_a((int)(a * (1.0F - (float)t * 0.16F)), 0, 255));
            previous = center;
        }
    }

    /**
     * The ribbon is a quad along start→end, widened sideways by line × view, so it stays face-on
     * to the camera as the line is turned around its own axis.
     */
    private static void drawWorldRibbon(
            MatrixStack stack,
            IVertexBuilder buffer,
            Vector3d start,
            Vector3d end,
            float halfWidth,
            int r,
            int g,
            int b,
            int alpha
    ) {
        Vector3d line = end.func_178788_d(start);
        if (line.func_189985_c() < 0.000001D || halfWidth <= 0.001F || alpha <= 0) {
            return;
        }
        // The camera position is worked out again for every segment, in the stack's current local
        // space.
        Vector3d camera = cameraLocalPosition(stack);
        Vector3d midpoint = start.func_178787_e(end).func_186678_a(0.5D);
        // If the camera sits exactly on the midpoint, +Z is used as the view direction. If the
        // line points straight at the camera, the side axis falls back to +Y.
        Vector3d view = safeNormalize(camera.func_178788_d(midpoint), new Vector3d(0.0D, 0.0D, 1.0D));
        Vector3d side = safeNormalize(line.func_72431_c(view), new Vector3d(0.0D, 1.0D, 0.0D)).func_186678_a(halfWidth);
        drawWorldQuad(stack, buffer,
                start.func_178788_d(side), end.func_178788_d(side), end.func_178787_e(side), start.func_178787_e(side),
                r, g, b, alpha, view
        );
    }

    /**
     * The UVs run u from p1 to p2, along the ribbon, and v across it. The given normal is
     * normalised, with +Y used if it has zero length.
     */
    private static void drawWorldQuad(
            MatrixStack stack,
            IVertexBuilder buffer,
            Vector3d p1,
            Vector3d p2,
            Vector3d p3,
            Vector3d p4,
            int r,
            int g,
            int b,
            int alpha,
            Vector3d normalDirection
    ) {
        MatrixStack.Entry entry = stack.func_227866_c_();
        Matrix4f matrix = entry.func_227870_a_();
        Matrix3f normal = entry.func_227872_b_();
        Vector3d n = safeNormalize(normalDirection, new Vector3d(0.0D, 1.0D, 0.0D));

        vertex(buffer, matrix, normal, p1, 0.0F, 1.0F, r, g, b, alpha, (float)n.field_72450_a, (float)n.field_72448_b, (float)n.field_72449_c);
        vertex(buffer, matrix, normal, p2, 1.0F, 1.0F, r, g, b, alpha, (float)n.field_72450_a, (float)n.field_72448_b, (float)n.field_72449_c);
        vertex(buffer, matrix, normal, p3, 1.0F, 0.0F, r, g, b, alpha, (float)n.field_72450_a, (float)n.field_72448_b, (float)n.field_72449_c);
        vertex(buffer, matrix, normal, p4, 0.0F, 0.0F, r, g, b, alpha, (float)n.field_72450_a, (float)n.field_72448_b, (float)n.field_72449_c);
    }

    /**
     * Builds a square billboard. The quad is moved to the centre, turned by the camera orientation
     * from the render manager, then rolled about its facing axis by rotationDegrees. The push and
     * pop leave the caller's stack unchanged. Quads with zero alpha or near-zero size are skipped.
     */
    private static void drawCameraQuad(
            MatrixStack stack,
            IVertexBuilder vb,
            Vector3d center,
            float halfWidth,
            float halfHeight,
            float rotationDegrees,
            int r,
            int g,
            int b,
            int a
    ) {
        if (a <= 0 || halfWidth <= 0.001F || halfHeight <= 0.001F) {
            return;
        }

        stack.func_227860_a_();
        stack.func_227861_a_(center.field_72450_a, center.field_72448_b, center.field_72449_c);
        stack.func_227863_a_(Minecraft.func_71410_x().func_175598_ae().func_229098_b_());
        stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(rotationDegrees));

        MatrixStack.Entry entry = stack.func_227866_c_();
        Matrix4f matrix = entry.func_227870_a_();
        Matrix3f normal = entry.func_227872_b_();

        vertex(vb, matrix, normal, -halfWidth, -halfHeight, 0.0F, 0.0F, 1.0F, r, g, b, a);
        vertex(vb, matrix, normal, halfWidth, -halfHeight, 0.0F, 1.0F, 1.0F, r, g, b, a);
        vertex(vb, matrix, normal, halfWidth, halfHeight, 0.0F, 1.0F, 0.0F, r, g, b, a);
        vertex(vb, matrix, normal, -halfWidth, halfHeight, 0.0F, 0.0F, 0.0F, r, g, b, a);

        stack.func_227865_b_();
    }

    /**
     * Writes one vertex with full light and the default overlay. The normal is always up (0, 1,
     * 0), transformed by the normal matrix.
     */
    private static void vertex(
            IVertexBuilder vb,
            Matrix4f matrix,
            Matrix3f normal,
            float x,
            float y,
            float z,
            float u,
            float v,
            int r,
            int g,
            int b,
            int a
    ) {
        vb.func_227888_a_(matrix, x, y, z)
                .func_225586_a_(r, g, b, a)
                .func_225583_a_(u, v)
                .func_227891_b_(OverlayTexture.field_229196_a_)
                .func_227886_a_(FULL_LIGHT)
                .func_227887_a_(normal, 0.0F, 1.0F, 0.0F)
                .func_181675_d();
    }

    /**
     * Same as the overload above, but takes a point and a caller-given normal; the ribbons use
     * this form and pass the view direction.
     */
    private static void vertex(
            IVertexBuilder vb,
            Matrix4f matrix,
            Matrix3f normal,
            Vector3d point,
            float u,
            float v,
            int r,
            int g,
            int b,
            int a,
            float normalX,
            float normalY,
            float normalZ
    ) {
        vb.func_227888_a_(matrix, (float)point.field_72450_a, (float)point.field_72448_b, (float)point.field_72449_c)
                .func_225586_a_(r, g, b, a)
                .func_225583_a_(u, v)
                .func_227891_b_(OverlayTexture.field_229196_a_)
                .func_227886_a_(FULL_LIGHT)
                .func_227887_a_(normal, normalX, normalY, normalZ)
                .func_181675_d();
    }

    private static Vector3d cameraLocalPosition(MatrixStack stack) {
        // The pose is a rotation R plus a translation t from local space to camera space, so the
        // camera sits at -R^T t in local space.
        Matrix4f pose = stack.func_227866_c_().func_227870_a_();
        // Transforming the origin as a point (w = 1) gives the translation t in camera space.
        Vector4f t = new Vector4f(0.0F, 0.0F, 0.0F, 1.0F);
        t.func_229372_a_(pose);
        // Each component is R·e dotted with t, which equals (Rᵀt) for that axis; negating it gives
        // the camera position.
        return new Vector3d(-axisDot(pose, 1.0F, 0.0F, 0.0F, t), -axisDot(pose, 0.0F, 1.0F, 0.0F, t), -axisDot(pose, 0.0F, 0.0F, 1.0F, t));
    }

    /**
     * With w = 0 only the linear part of the pose transforms the axis, so translation does not
     * enter this dot product.
     */
    private static double axisDot(Matrix4f pose, float x, float y, float z, Vector4f t) {
        Vector4f axis = new Vector4f(x, y, z, 0.0F);
        axis.func_229372_a_(pose);
        return (double)axis.func_195910_a() * t.func_195910_a() + (double)axis.func_195913_b() * t.func_195913_b() + (double)axis.func_195914_c() * t.func_195914_c();
    }

    /**
     * A null or near-zero vector falls back to the given vector. If that too is null or near-zero,
     * +Y is returned, so callers always receive a unit vector.
     */
    private static Vector3d safeNormalize(Vector3d value, Vector3d fallback) {
        if (value == null || value.func_189985_c() < 0.000001D) {
            if (fallback == null || fallback.func_189985_c() < 0.000001D) {
                return new Vector3d(0.0D, 1.0D, 0.0D);
            }
            return fallback.func_72432_b();
        }
        return value.func_72432_b();
    }

    /**
     * The input is clamped to 0..1, then 3x² - 2x³ is applied. For example, 0.5 stays 0.5 and 0.25
     * becomes 0.15625.
     */
    private static float smoothstep(float value) {
        float clamped = MathHelper.func_76131_a(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * The value is rounded before clamping to 0..255. For example, 300.4 gives 255 and -4 gives 0.
     */
    private static int clampAlpha(float value) {
        return MathHelper.func_76125_a(Math.round(value), 0, 255);
    }

    /**
     * A RenderType subclass, so the protected factory and the shared state objects of RenderType
     * can be reached from the static helpers below.
     */
    @OnlyIn(Dist.CLIENT)
    private static class LightningOrbRenderTypes extends RenderType {
        private LightningOrbRenderTypes(
                String name, VertexFormat format, int drawMode, int bufferSize, boolean useDelegate,
                boolean needsSorting, Runnable setupTask, Runnable clearTask
        ) {
            super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
        }

        /**
         * SRC_ALPHA with ONE adds each colour weighted by its alpha, so overlapping layers only
         * brighten. The teardown disables blending and restores the default function for whatever
         * draws next.
         */
        private static final RenderState.TransparencyState ADDITIVE_TRANSPARENCY =
                new RenderState.TransparencyState("iceeramen_lightning_orb_additive_transparency",
                        () -> {
                            RenderSystem.enableBlend();
                            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
                        },
                        () -> {
                            RenderSystem.disableBlend();
                            RenderSystem.defaultBlendFunc();
                        }
                );

        /**
         * Colour uses ordinary over blending. The alpha channel is blended separately with ONE and
         * ONE_MINUS_SRC_ALPHA.
         */
        private static final RenderState.TransparencyState TRANSLUCENT_TRANSPARENCY =
                new RenderState.TransparencyState("iceeramen_lightning_orb_translucent_transparency",
                        () -> {
                            RenderSystem.enableBlend();
                            RenderSystem.blendFuncSeparate(
                                    GlStateManager.SourceFactor.SRC_ALPHA,
                                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                                    GlStateManager.SourceFactor.ONE,
                                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
                            );
                        },
                        () -> {
                            RenderSystem.disableBlend();
                            RenderSystem.defaultBlendFunc();
                        }
                );

        /**
         * Matches translucent except for the transparency state; the sorting flag is passed
         * through from the field definitions.
         */
        private static RenderType additive(String name, ResourceLocation texture, boolean sorting) {
            return RenderType.func_228633_a_(
                    name,
                    DefaultVertexFormats.field_227849_i_,
                    7, // quads
                    65536,
                    true,
                    sorting,
                    RenderType.State.func_228694_a_()
                            .func_228724_a_(new RenderState.TextureState(texture, false, false))
                            .func_228726_a_(ADDITIVE_TRANSPARENCY)
                            .func_228716_a_(field_228533_y_)
                            .func_228713_a_(field_228517_i_)
                            .func_228714_a_(field_228491_A_)
                            .func_228719_a_(field_228529_u_)
                            .func_228722_a_(field_228531_w_)
                            .func_228727_a_(field_228496_F_)
                            .func_228728_a_(true)
            );
        }

        /**
         * Used only for the orb body, so that layer covers what lies behind it rather than adding
         * light.
         */
        private static RenderType translucent(String name, ResourceLocation texture, boolean sorting) {
            return RenderType.func_228633_a_(
                    name,
                    DefaultVertexFormats.field_227849_i_,
                    7, // quads
                    65536,
                    true,
                    sorting,
                    RenderType.State.func_228694_a_()
                            .func_228724_a_(new RenderState.TextureState(texture, false, false))
                            .func_228726_a_(TRANSLUCENT_TRANSPARENCY)
                            .func_228716_a_(field_228533_y_)
                            .func_228713_a_(field_228517_i_)
                            .func_228714_a_(field_228491_A_)
                            .func_228719_a_(field_228529_u_)
                            .func_228722_a_(field_228531_w_)
                            .func_228727_a_(field_228496_F_)
                            .func_228728_a_(true)
            );
        }
    }
}
