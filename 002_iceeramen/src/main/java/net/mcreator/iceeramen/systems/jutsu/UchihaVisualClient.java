/*
 * Keeps two client-side queues of short-lived effects, player afterimages and crow flocks, fills
 * them through the two static spawn methods, and draws them every frame from the world-last render
 * event. Each entry stores a start tick taken from the client player's tick counter. The renderer
 * turns that counter plus the partial tick into an age and drops the entry once the age leaves its
 * duration. Afterimages re-render the live player entity under a temporarily swapped rotation. A
 * flock draws 108 bat-model crows, whose paths are rebuilt each frame from seeded randomness, over
 * a smoke burst of textured quads. All drawing goes into one shared buffer source, which is
 * finished once at the end of the event.
 */
package net.mcreator.iceeramen.systems.jutsu;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.entity.PlayerRenderer;
import net.minecraft.client.renderer.entity.model.BatModel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.passive.BatEntity;
import net.minecraft.particles.RedstoneParticleData;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-only visual effects for the Uchiha line.
 *
 * Renders temporary player afterimages and crow flocks (bat models) with a smoke burst.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class UchihaVisualClient {

    private static final ResourceLocation BAT_TEXTURE = new ResourceLocation("textures/entity/bat.png");
    /**
     * Packed light value given to every crow and smoke vertex instead of a sampled world
     * brightness; afterimages sample theirs at render time.
     */
    private static final int FULL_LIGHT = 0x00F000F0;
    /**
     * Crows drawn per flock; launch directions are spread evenly over a full circle by index, so
     * changing this count changes every crow's heading.
     */
    private static final int CROW_COUNT = 108;
    /**
     * Must match the length of both smoke arrays, because crowSmokeFrame reduces its result modulo
     * this count.
     */
    private static final int CROW_SMOKE_FRAME_COUNT = 8;
    /**
     * The smoke burst stops after this many ticks of flock age, whatever the flock's own duration,
     * which is at least 40.
     */
    private static final int CROW_SMOKE_DURATION_TICKS = 32;
    /**
     * Puff indices fall into three bands: 0 to 29 are core, 30 to 49 are outer and 50 to 63 are
     * plume, so the band limits in renderCrowSmokeBurst depend on this count.
     */
    private static final int CROW_SMOKE_PUFF_COUNT = 64;
    /**
     * Colour components on a 0 to 255 scale: core puffs use the darkest set, plume puffs the
     * middle set and outer puffs the lightest.
     */
    private static final int SMOKE_CORE_R = 24;
    private static final int SMOKE_CORE_G = 25;
    private static final int SMOKE_CORE_B = 29;
    private static final int SMOKE_MID_R = 48;
    private static final int SMOKE_MID_G = 52;
    private static final int SMOKE_MID_B = 57;
    private static final int SMOKE_OUTER_R = 76;
    private static final int SMOKE_OUTER_G = 80;
    private static final int SMOKE_OUTER_B = 84;
    private static final double TWO_PI = Math.PI * 2.0;
    /**
     * The textures must be declared before the render types, since createCrowSmokeRenders reads
     * CROW_SMOKE_TEXTURES during static initialisation and would find null if the order were
     * swapped.
     */
    private static final ResourceLocation[] CROW_SMOKE_TEXTURES = createCrowSmokeTextures();
    private static final RenderType[] CROW_SMOKE_RENDERS = createCrowSmokeRenders();

    /**
     * Spawn methods add entries here and the render passes remove them once expired or invalid;
     * the whole list is cleared when no world or player is loaded.
     */
    private static final List<Afterimage> AFTERIMAGES = new ArrayList<>();
    private static final List<CrowFlock> CROW_FLOCKS = new ArrayList<>();
    /**
     * A single model instance, posed again before each crow is drawn, so no pose carries over
     * between crows.
     */
    private static final BatModel BAT_MODEL = new BatModel();

    /**
     * One throwaway bat per client world, used only as the pose source for BAT_MODEL;
     * visualBatWorld records which world it was built for.
     */
    private static BatEntity visualBat;
    private static ClientWorld visualBatWorld;

    private UchihaVisualClient() {
    }

    /**
     * Queues an afterimage of the entity with the given id at a fixed position and rotation, and
     * emits its dust particles at once; nothing happens while no world or player is loaded.
     */
    public static void spawnAfterimage(int entityId, double x, double y, double z, float yaw, float pitch,
            int durationTicks, boolean sharingan, int seed) {
        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft == null || minecraft.field_71441_e == null || minecraft.field_71439_g == null)
            return;

        // The duration is clamped to 8 to 15 ticks, so 20 becomes 15 and 3 becomes 8. The start
        // tick is the client player's current tick count.
        AFTERIMAGES.add(new Afterimage(entityId, x, y, z, yaw, pitch, Math.max(8, Math.min(15, durationTicks)),
                sharingan, seed, minecraft.field_71439_g.field_70173_aa));
        spawnAfterimageParticles(minecraft.field_71441_e, x, y, z, sharingan, seed);
    }

    /**
     * Queues a crow flock bound to the current client world; the flock is discarded at render time
     * if the world changes.
     */
    public static void spawnCrowFlock(int ownerId, double x, double y, double z, float yaw, int durationTicks,
            int seed) {
        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft == null || minecraft.field_71441_e == null || minecraft.field_71439_g == null)
            return;
        // The duration is clamped to 40 to 120 ticks, e.g. 200 becomes 120 and 10 becomes 40.
        CROW_FLOCKS.add(new CrowFlock(minecraft.field_71441_e, ownerId, x, y, z, yaw,
                Math.max(40, Math.min(120, durationTicks)), seed, minecraft.field_71439_g.field_70173_aa));
    }

    @SubscribeEvent
    public static void onRenderWorldLast(RenderWorldLastEvent event) {
        // Returning before anything else avoids touching the renderer on frames with no queued
        // effects.
        if (AFTERIMAGES.isEmpty() && CROW_FLOCKS.isEmpty())
            return;

        Minecraft minecraft = Minecraft.func_71410_x();
        // Without a world or player the stored ids and worlds are meaningless, so every queued
        // effect is dropped rather than kept for later.
        if (minecraft == null || minecraft.field_71441_e == null || minecraft.field_71439_g == null) {
            AFTERIMAGES.clear();
            CROW_FLOCKS.clear();
            return;
        }

        // The fractional render time shares a scale with the integer start ticks, so an effect
        // started at tick 100 and drawn at tick 104 with partial 0.5 has age 4.5.
        float renderTime = minecraft.field_71439_g.field_70173_aa + event.getPartialTicks();
        Vector3d camera = minecraft.field_71460_t.func_215316_n().func_216785_c();
        MatrixStack matrixStack = event.getMatrixStack();
        // Both passes write into this one buffer source, so its draw call below covers
        // afterimages, smoke and crows together.
        IRenderTypeBuffer.Impl buffers = minecraft.func_228019_au_().func_228487_b_();

        renderAfterimages(minecraft, matrixStack, buffers, camera, renderTime, event.getPartialTicks());
        renderCrowFlocks(minecraft, matrixStack, buffers, camera, renderTime, event.getPartialTicks());

        // Finishes the buffer source so everything queued in both passes is drawn before the event
        // returns.
        buffers.func_228461_a_();
    }

    /**
     * Draws each live afterimage by rendering the current player entity at the stored position and
     * rotation, removing entries that are out of their time window or whose entity is no longer a
     * client player.
     */
    private static void renderAfterimages(Minecraft minecraft, MatrixStack matrixStack, IRenderTypeBuffer.Impl buffers,
            Vector3d camera, float renderTime, float partialTicks) {
        Iterator<Afterimage> iterator = AFTERIMAGES.iterator();
        while (iterator.hasNext()) {
            Afterimage afterimage = iterator.next();
            float age = renderTime - afterimage.startTick;
            // A negative age means the player's tick counter is now behind the stored start tick,
            // so such entries are discarded too.
            if (age > afterimage.durationTicks || age < 0.0F) {
                iterator.remove();
                continue;
            }

            Entity entity = minecraft.field_71441_e.func_73045_a(afterimage.playerId);
            if (!(entity instanceof AbstractClientPlayerEntity)) {
                iterator.remove();
                continue;
            }

            AbstractClientPlayerEntity player = (AbstractClientPlayerEntity) entity;
            PlayerRenderer renderer = (PlayerRenderer) minecraft.func_175598_ae().func_78713_a(player);
            // Without a renderer the entry is skipped but kept, so it can still draw on a later
            // frame until it expires.
            if (renderer == null)
                continue;

            float progress = MathHelper.func_76131_a(age / afterimage.durationTicks, 0.0F, 1.0F);
            PlayerPoseState pose = new PlayerPoseState(player);

            // The push here is balanced by the pop in the finally block, so an exception while
            // rendering cannot leave the matrix stack deeper than the caller expects.
            matrixStack.func_227860_a_();
            matrixStack.func_227861_a_(afterimage.x - camera.field_72450_a, afterimage.y - camera.field_72448_b,
                    afterimage.z - camera.field_72449_c);
            // The copy widens horizontally by up to 1.2 percent over its life, e.g. 1.006 at half
            // its duration, while the height stays unscaled.
            float scale = 1.0F + progress * 0.012F;
            matrixStack.func_227862_a_(scale, 1.0F, scale);

            // Render the live player entity posed at the stored rotation, then put its real pose back.
            try {
                pose.apply(player, afterimage.bodyYaw, afterimage.headPitch);
                // Brightness is sampled one block above the stored feet position, in the world at
                // that spot.
                int brightness = WorldRenderer.func_228421_a_(minecraft.field_71441_e,
                        new BlockPos(afterimage.x, afterimage.y + 1.0D, afterimage.z));
                renderer.func_225623_a_(player, afterimage.bodyYaw, partialTicks, matrixStack, buffers, brightness);
            } finally {
                // Restoring in finally ensures the real player never keeps the afterimage's
                // rotation past this frame, even if rendering throws.
                pose.restore(player);
                matrixStack.func_227865_b_();
            }
        }
    }

    /**
     * Draws each flock's smoke burst and then its crows, dropping flocks from another world or
     * outside their time window; with no world nothing is drawn and the list is left untouched.
     */
    private static void renderCrowFlocks(Minecraft minecraft, MatrixStack matrixStack, IRenderTypeBuffer.Impl buffers,
            Vector3d camera, float renderTime, float partialTicks) {
        BatEntity bat = getVisualBat(minecraft.field_71441_e);
        if (bat == null)
            return;

        Iterator<CrowFlock> iterator = CROW_FLOCKS.iterator();
        while (iterator.hasNext()) {
            CrowFlock flock = iterator.next();
            if (flock.world != minecraft.field_71441_e) {
                iterator.remove();
                continue;
            }

            float age = renderTime - flock.startTick;
            if (age > flock.durationTicks || age < 0.0F) {
                iterator.remove();
                continue;
            }

            // Smoke goes through its own translucent render types, while crows share the entity
            // buffer bound to the bat texture.
            renderCrowSmokeBurst(matrixStack, buffers, camera, flock, age);
            IVertexBuilder builder = buffers.getBuffer(RenderType.func_228644_e_(BAT_TEXTURE));
            renderCrowFlock(matrixStack, builder, camera, bat, flock, age, partialTicks);
        }
    }

    /**
     * Returns the shared pose-source bat, building a new one whenever the world differs from the
     * one it was made for.
     */
    private static BatEntity getVisualBat(ClientWorld world) {
        if (world == null)
            return null;
        // The bat is only constructed here and configured with three flags once per world; later
        // calls reuse it.
        if (visualBat == null || visualBatWorld != world) {
            visualBat = new BatEntity(EntityType.field_200791_e, world);
            visualBatWorld = world;
            visualBat.func_174810_b(true);
            visualBat.func_189654_d(true);
            visualBat.field_70145_X = true;
        }
        visualBat.func_82236_f(false);
        // The counter advances once per call, which is once per rendered frame while any flock is
        // queued.
        visualBat.field_70173_aa = visualBat.field_70173_aa + 1;
        return visualBat;
    }

    /**
     * Draws every crow of one flock at its computed position. Each crow's path is recomputed from
     * scratch every frame from a Random seeded by the flock seed and crow index, so the same crow
     * follows the same curve on every frame.
     */
    private static void renderCrowFlock(MatrixStack matrixStack, IVertexBuilder builder, Vector3d camera, BatEntity bat,
            CrowFlock flock, float age, float partialTicks) {
        float lifeProgress = MathHelper.func_76131_a(age / flock.durationTicks, 0.0F, 1.0F);
        // Whole-flock opacity: 0.95 at the start, falling along a smoothstep to zero at the end of
        // the duration; past the cut-off nothing is drawn.
        float globalAlpha = 0.95F * (1.0F - smoothstep(lifeProgress));
        if (globalAlpha <= 0.01F)
            return;

        double baseYawRadians = Math.toRadians(flock.yaw);
        for (int i = 0; i < CROW_COUNT; ++i) {
            // Every value below is drawn from this Random in a fixed order; inserting, removing or
            // reordering a draw shifts all later values and so changes every crow's path.
            Random random = new Random(flock.seed * 341873128712L ^ (i * 132897987541L));
            double offset01 = random.nextDouble();
            double spawnOffset = offset01 * 0.14D;
            // Each crow launches after a delay of up to 14 percent of the flock's life and then
            // covers its own full path in the remaining time. With a delay of 0.1 and life
            // progress 0.55, local progress is 0.45 / 0.9 = 0.5.
            float localProgress = MathHelper.func_76131_a((lifeProgress - (float) spawnOffset)
                    / Math.max(0.01F, 1.0F - (float) spawnOffset), 0.0F, 1.0F);
            // A crow whose delay has not yet passed is skipped entirely, before any more random
            // draws are made.
            if (localProgress <= 0.0F && lifeProgress < (float) spawnOffset)
                continue;

            double orbitPhase = random.nextDouble() * TWO_PI;
            double startRadiusAngle = random.nextDouble() * TWO_PI;
            double startRadius = 0.025D + random.nextDouble() * 0.12D;
            // Crow i's heading is its share of a full circle plus up to plus or minus 0.45 radians
            // of jitter, so the flock bursts outward in all directions around the stored yaw.
            double launchSpread = ((i / (double) CROW_COUNT) * TWO_PI) + (random.nextDouble() - 0.5D) * 0.90D;
            double flightYawRadians = baseYawRadians + launchSpread;

            // With yaw 0 the forward vector is (0, 1) on X and Z, and with yaw 90 degrees it is
            // (-1, 0). The side vector is always perpendicular to it.
            double forwardX = (-Math.sin(flightYawRadians));
            double forwardZ = ( Math.cos(flightYawRadians));
            double sideX = ( Math.cos(flightYawRadians));
            double sideZ = ( Math.sin(flightYawRadians));
            double sideDirection = (random.nextDouble() * 2.0D - 1.0D);
            double sideAmount = sideDirection * (0.75D + random.nextDouble() * 1.35D);
            // A small start offset plus 4.7 to 7.8 blocks of travel, eased so that most of the
            // distance is covered early in the crow's local progress.
            double forwardAmount = (0.04D + random.nextDouble() * 0.16D)
                    + (4.70D + random.nextDouble() * 3.10D) * easeOutCubic(localProgress);
            // The sideways bend is zero at launch and arrival and peaks at mid-flight, giving each
            // crow a curved path; its sign comes from sideDirection.
            double curve = sideAmount * Math.sin(localProgress * Math.PI);

            double startX = flock.x + Math.cos(startRadiusAngle) * startRadius;
            double startZ = flock.z + Math.sin(startRadiusAngle) * startRadius;
            double startY = 0.50D + random.nextDouble() * 0.34D;
            // Every fifth crow rises an extra 0.85 blocks, and the same crows are drawn slightly
            // larger below.
            double rise = 1.45D + random.nextDouble() * 2.15D + (i % 5 == 0 ? 0.85D : 0.0D);
            double diveCurve = Math.sin(localProgress * Math.PI) * (0.50D + random.nextDouble() * 0.95D);
            double flutter = 1.10D + random.nextDouble() * 0.70D;

            double x = startX + forwardX * forwardAmount + sideX * curve;
            // Height combines a linear climb, an arch that peaks mid-flight and a small bob of
            // 0.055 blocks driven by age and the crow's own phase.
            double y = flock.y + startY + rise * localProgress + diveCurve + Math.sin(age * flutter + orbitPhase) * 0.055D;
            double z = startZ + forwardZ * forwardAmount + sideZ * curve;

            // Opacity fades in over the first 12 percent of local progress and out from 68 percent
            // to the end, then is multiplied by the flock-wide fade.
            float fadeInPortion = smoothstep(localProgress / 0.12F);
            float fadeOutPortion = 1.0F - smoothstep((localProgress - 0.68F) / 0.32F);
            float alpha = globalAlpha * fadeInPortion * fadeOutPortion;
            if (alpha <= 0.01F)
                continue;

            // The base scale lies between 0.35 and 0.44; every fifth crow adds 0.045.
            float scale = 0.35F + random.nextFloat() * 0.09F;
            if (i % 5 == 0)
                scale += 0.045F;

            float yaw = (float) Math.toDegrees(flightYawRadians);
            float flap = (float) Math.sin(age * flutter * 1.9D + orbitPhase);
            float bodyRoll = (float) (sideDirection * 18.0D) + flap * 10.0F;
            float pitch = -6.0F - (float) (rise * 4.0D) + (float) Math.sin(localProgress * Math.PI) * 5.0F;
            float flapAngle = age * (1.15F + random.nextFloat() * 0.35F) + (float) (orbitPhase * 9.0D);

            // Steps applied to the crow: move to the camera-relative position, rotate by heading,
            // pitch and roll, apply a mirrored scale whose height pulses with the flap, then drop
            // the model by 1.501 units.
            matrixStack.func_227860_a_();
            matrixStack.func_227861_a_(x - camera.field_72450_a, y - camera.field_72448_b,
                    z - camera.field_72449_c);
            matrixStack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(180.0F - yaw));
            matrixStack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(pitch));
            matrixStack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(bodyRoll * 0.60F));
            matrixStack.func_227862_a_(-scale, -scale * (0.97F + Math.abs(flap) * 0.04F), scale);
            matrixStack.func_227861_a_(0.0D, -1.501D, 0.0D);

            // flapAngle comes from age, a per-crow rate of 1.15 to 1.5 and the orbit phase, so
            // neighbouring crows pose and flap out of step.
            BAT_MODEL.func_225597_a_(bat, 0.0F, 0.0F, flapAngle, 0.0F, 0.0F);
            BAT_MODEL.func_225598_a_(matrixStack, builder, FULL_LIGHT, OverlayTexture.field_229196_a_, 1.0F, 1.0F,
                    1.0F, alpha);
            matrixStack.func_227865_b_();
        }
    }

    /**
     * Draws the short smoke burst at a flock's origin as 64 translucent puffs whose placement is
     * derived from the flock seed and puff index. Positions are therefore stable from frame to
     * frame and change only through age.
     */
    private static void renderCrowSmokeBurst(MatrixStack matrixStack, IRenderTypeBuffer buffers, Vector3d camera,
            CrowFlock flock, float age) {
        if (age < 0.0F || age > CROW_SMOKE_DURATION_TICKS)
            return;

        float progress = MathHelper.func_76131_a(age / CROW_SMOKE_DURATION_TICKS, 0.0F, 1.0F);
        float fade = 1.0F - smoothstep(progress);
        if (fade <= 0.01F)
            return;

        // The puffs expand to full spread over the first 8 ticks, while core puffs get extra
        // opacity that fades away over the first 9 ticks.
        float expansion = smoothstep(MathHelper.func_76131_a(age / 8.0F, 0.0F, 1.0F));
        float earlyBlack = 1.0F - smoothstep(MathHelper.func_76131_a(age / 9.0F, 0.0F, 1.0F));

        double yawRadians = Math.toRadians(flock.yaw);
        Vector3d horizontalForward = new Vector3d(-Math.sin(yawRadians), 0.0D, Math.cos(yawRadians));
        // The right vector is the forward vector turned a quarter turn about the vertical axis; it
        // is already unit length, so the fallback only guards against a degenerate input.
        Vector3d horizontalRight = safeNormalize(new Vector3d(-horizontalForward.field_72449_c, 0.0D,
                horizontalForward.field_72450_a), new Vector3d(1.0D, 0.0D, 0.0D));
        Vector3d up = new Vector3d(0.0D, 1.0D, 0.0D);
        Vector3d center = new Vector3d(flock.x, flock.y + 0.12D, flock.z);

        for (int i = 0; i < CROW_SMOKE_PUFF_COUNT; ++i) {
            // Band membership depends on the index alone: 30 core puffs, 20 outer puffs and 14
            // plume puffs.
            boolean coreDrop = i < 30;
            boolean plumePuff = i >= 50;
            double rand0 = random01(flock.seed, i, 23.0D);
            double rand1 = random01(flock.seed, i, 47.0D);
            double rand2 = random01(flock.seed, i, 71.0D);
            // Each puff slowly orbits the centre, turning one way or the other according to rand2,
            // at a rate between 0.018 and 0.05 radians per tick.
            double direction = rand2 < 0.5D ? -1.0D : 1.0D;
            double angle = rand0 * TWO_PI + age * (0.018D + rand1 * 0.032D) * direction;
            // The square root of a uniform value spreads puffs evenly over the disc's area rather
            // than bunching them near the centre.
            double radialDistance = Math.sqrt(random01(flock.seed, i, 89.0D));

            // Core puffs stay tight, at 0.12 to 0.70 blocks, outer puffs spread widest, at 0.30 to
            // 1.65 blocks, and plume puffs fall in between.
            double spread = coreDrop ? (0.12D + expansion * 0.58D)
                    : (plumePuff ? (0.22D + expansion * 0.92D) : (0.30D + expansion * 1.35D));
            double sideOffset = Math.cos(angle) * spread * radialDistance;
            double forwardOffset = Math.sin(angle) * spread * radialDistance * (0.78D + rand1 * 0.34D);

            double heightBase = coreDrop ? (0.16D + rand2 * 0.54D)
                    : (plumePuff ? (0.36D + rand2 * 1.04D) : (0.10D + rand2 * 0.82D));
            // Over the burst, plume puffs climb 1.35 blocks, outer puffs 0.72 and core puffs 0.26.
            double heightTravel = progress * (coreDrop ? 0.26D : (plumePuff ? 1.35D : 0.72D));
            double heightWobble = Math.sin(age * 0.060D + i * 0.74D) * 0.080D;
            double heightOffset = heightBase + heightTravel + heightWobble;
            double driftOffset = progress * (coreDrop ? 0.04D : (plumePuff ? 0.22D : 0.12D));

            Vector3d worldCenter = center
                    .func_178787_e(horizontalRight.func_186678_a(sideOffset))
                    .func_178787_e(horizontalForward.func_186678_a(forwardOffset + driftOffset))
                    .func_178787_e(up.func_186678_a(heightOffset));
            // Vertices are emitted relative to the camera, while worldCenter is kept for the
            // billboard's facing calculation.
            Vector3d localCenter = worldCenter.func_178788_d(camera);

            int baseR = coreDrop ? SMOKE_CORE_R : (plumePuff ? SMOKE_MID_R : SMOKE_OUTER_R);
            int baseG = coreDrop ? SMOKE_CORE_G : (plumePuff ? SMOKE_MID_G : SMOKE_OUTER_G);
            int baseB = coreDrop ? SMOKE_CORE_B : (plumePuff ? SMOKE_MID_B : SMOKE_OUTER_B);

            float baseSize = coreDrop ? (0.48F + (float) rand1 * 0.46F + progress * 0.18F)
                    : (plumePuff ? (0.48F + (float) rand1 * 0.48F + progress * 0.24F)
                            : (0.54F + (float) rand1 * 0.54F + progress * 0.22F));

            float smokeAlpha;
            float smokeSize;
            if (coreDrop) {
                smokeAlpha = fade * (0.38F + (float) rand0 * 0.15F + earlyBlack * 0.12F);
                smokeSize = baseSize;
            } else if (plumePuff) {
                smokeAlpha = fade * (0.18F + (float) rand0 * 0.10F);
                smokeSize = baseSize;
            } else {
                smokeAlpha = fade * (0.22F + (float) rand0 * 0.09F);
                smokeSize = baseSize;
            }

            // Each puff picks one of the eight animated texture frames from its seed, age and
            // index, so neighbouring puffs show different frames.
            IVertexBuilder builder = buffers.getBuffer(CROW_SMOKE_RENDERS[crowSmokeFrame(flock.seed, age, i)]);
            // Indices 0, 9, 18 and so on up to 63 are drawn as three crossed quads at 82 percent
            // size and 72 percent opacity; all other puffs are camera-facing quads.
            if (i % 9 == 0) {
                drawCrowSmokeCrossPuff(matrixStack, builder, localCenter, smokeSize * 0.82F, baseR, baseG, baseB,
                        smokeAlpha * 0.72F);
            } else {
                drawCrowSmokeBillboardPuff(matrixStack, builder, camera, worldCenter, localCenter, smokeSize, baseR,
                        baseG, baseB, smokeAlpha);
            }
        }
    }

    /**
     * Builds one square quad centred on the puff and turned to face the camera, with half-width
     * equal to size.
     */
    private static void drawCrowSmokeBillboardPuff(MatrixStack matrixStack, IVertexBuilder builder, Vector3d camera,
            Vector3d worldCenter, Vector3d localCenter, float size, int r, int g, int b, float alpha) {
        if (alpha <= 0.003F || size <= 0.010F)
            return;

        Vector3d toCamera = safeNormalize(camera.func_178788_d(worldCenter), new Vector3d(0.0D, 0.0D, 1.0D));
        // When the view direction is almost vertical, the X axis replaces up as the reference, so
        // the cross product below does not collapse towards zero.
        Vector3d reference = Math.abs(toCamera.field_72448_b) > 0.965D
                ? new Vector3d(1.0D, 0.0D, 0.0D)
                : new Vector3d(0.0D, 1.0D, 0.0D);
        // right and up are both perpendicular to the view direction and to each other, each scaled
        // to size.
        Vector3d right = safeNormalize(reference.func_72431_c(toCamera), new Vector3d(1.0D, 0.0D, 0.0D))
                .func_186678_a(size);
        Vector3d up = safeNormalize(toCamera.func_72431_c(right), new Vector3d(0.0D, 1.0D, 0.0D)).func_186678_a(size);

        // The corners run counter-clockwise from bottom-left, in the same order as the texture
        // coordinates assigned in drawCrowSmokeQuad.
        Vector3d p0 = localCenter.func_178788_d(right).func_178788_d(up);
        Vector3d p1 = localCenter.func_178787_e(right).func_178788_d(up);
        Vector3d p2 = localCenter.func_178787_e(right).func_178787_e(up);
        Vector3d p3 = localCenter.func_178788_d(right).func_178787_e(up);

        drawCrowSmokeQuad(matrixStack, builder, p0, p1, p2, p3, r, g, b, alpha, (float) toCamera.field_72450_a,
                (float) toCamera.field_72448_b, (float) toCamera.field_72449_c);
    }

    /**
     * Draws three axis-aligned quads through the centre, facing Z, X and Y, each dimmer than the
     * last, so the puff still shows from any angle.
     */
    private static void drawCrowSmokeCrossPuff(MatrixStack matrixStack, IVertexBuilder builder, Vector3d center,
            float size, int r, int g, int b, float alpha) {
        if (alpha <= 0.003F || size <= 0.010F)
            return;

        // size serves as the half-width, so each quad spans twice size on a side.
        double half = size;
        drawCrowSmokeQuad(matrixStack, builder,
                center.func_72441_c(-half, -half, 0.0D),
                center.func_72441_c(half, -half, 0.0D),
                center.func_72441_c(half, half, 0.0D),
                center.func_72441_c(-half, half, 0.0D),
                r, g, b, alpha, 0.0F, 0.0F, 1.0F);

        drawCrowSmokeQuad(matrixStack, builder,
                center.func_72441_c(0.0D, -half, -half),
                center.func_72441_c(0.0D, -half, half),
                center.func_72441_c(0.0D, half, half),
                center.func_72441_c(0.0D, half, -half),
                r, g, b, alpha * 0.72F, 1.0F, 0.0F, 0.0F);

        drawCrowSmokeQuad(matrixStack, builder,
                center.func_72441_c(-half, 0.0D, -half),
                center.func_72441_c(half, 0.0D, -half),
                center.func_72441_c(half, 0.0D, half),
                center.func_72441_c(-half, 0.0D, half),
                r, g, b, alpha * 0.52F, 0.0F, 1.0F, 0.0F);
    }

    /**
     * Emits one quad using the current top pose of the matrix stack. The corners get texture
     * coordinates (0,1), (1,1), (1,0) and (0,0), so p2 and p3 map to the top edge of the texture.
     */
    private static void drawCrowSmokeQuad(MatrixStack matrixStack, IVertexBuilder builder, Vector3d p0, Vector3d p1,
            Vector3d p2, Vector3d p3, int r, int g, int b, float alpha, float nx, float ny, float nz) {
        Matrix4f matrix = matrixStack.func_227866_c_().func_227870_a_();
        Matrix3f normal = matrixStack.func_227866_c_().func_227872_b_();
        crowSmokeVertex(builder, matrix, normal, p0, 0.0F, 1.0F, r, g, b, alpha, nx, ny, nz);
        crowSmokeVertex(builder, matrix, normal, p1, 1.0F, 1.0F, r, g, b, alpha, nx, ny, nz);
        crowSmokeVertex(builder, matrix, normal, p2, 1.0F, 0.0F, r, g, b, alpha, nx, ny, nz);
        crowSmokeVertex(builder, matrix, normal, p3, 0.0F, 0.0F, r, g, b, alpha, nx, ny, nz);
    }

    /**
     * Writes one vertex with full light and the default overlay. The element calls follow the
     * order of the vertex format chosen in translucent, so a change to one must be matched in the
     * other.
     */
    private static void crowSmokeVertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal, Vector3d pos,
            float u, float v, int r, int g, int b, float alpha, float nx, float ny, float nz) {
        // Alpha is scaled to 0 to 255 and clamped, e.g. 0.5 becomes 127 and 1.3 becomes 255.
        builder.func_227888_a_(matrix, (float) pos.field_72450_a, (float) pos.field_72448_b, (float) pos.field_72449_c)
                .func_225586_a_(r, g, b, MathHelper.func_76125_a((int) (alpha * 255.0F), 0, 255))
                .func_225583_a_(u, v)
                .func_227891_b_(OverlayTexture.field_229196_a_)
                .func_227886_a_(FULL_LIGHT)
                .func_227887_a_(normal, nx, ny, nz)
                .func_181675_d();
    }

    /**
     * Emits ten coloured dust particles around the afterimage position, plus six dark ones when
     * mangekyoForm is set; spawnAfterimage passes its sharingan flag in that slot.
     */
    private static void spawnAfterimageParticles(ClientWorld world, double x, double y, double z, boolean mangekyoForm,
            int seed) {
        // A Random seeded with the same value gives the same particle layout for that seed.
        Random random = new Random(seed);
        float baseR = mangekyoForm ? 0.95F : 0.82F;
        float baseG = mangekyoForm ? 0.03F : 0.92F;
        float baseB = mangekyoForm ? 0.025F : 1.0F;

        for (int i = 0; i < 10; ++i) {
            double ox = (random.nextDouble() - 0.5D) * 0.58D;
            double oy = 0.20D + random.nextDouble() * 1.35D;
            double oz = (random.nextDouble() - 0.5D) * 0.58D;
            // Each particle drifts outward in proportion to its horizontal offset and rises
            // slowly, at 0.012 to 0.03 per tick.
            world.func_195594_a(new RedstoneParticleData(baseR, baseG, baseB, 0.85F), x + ox, y + oy, z + oz,
                    ox * 0.018D, 0.012D + random.nextDouble() * 0.018D, oz * 0.018D);
        }

        if (mangekyoForm) {
            for (int i = 0; i < 6; ++i) {
                double ox = (random.nextDouble() - 0.5D) * 0.42D;
                double oy = 0.30D + random.nextDouble() * 1.00D;
                double oz = (random.nextDouble() - 0.5D) * 0.42D;
                world.func_195594_a(new RedstoneParticleData(0.020F, 0.0F, 0.0F, 0.65F), x + ox, y + oy, z + oz,
                        ox * 0.012D, 0.010D, oz * 0.012D);
            }
        }
    }

    /**
     * Clamps to 0 to 1, then applies 3x² − 2x³. For example, 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private static float smoothstep(float value) {
        float x = MathHelper.func_76131_a(value, 0.0F, 1.0F);
        return x * x * (3.0F - 2.0F * x);
    }

    /**
     * Clamps to 0 to 1, then returns 1 − (1 − x)³, so 0.5 gives 0.875 and most of the change
     * happens early.
     */
    private static float easeOutCubic(float value) {
        float x = MathHelper.func_76131_a(value, 0.0F, 1.0F);
        float inverse = 1.0F - x;
        return 1.0F - inverse * inverse * inverse;
    }

    /**
     * Returns value normalised, or the fallback normalised when value is null or nearly zero, or
     * (0, 0, 1) when the fallback is unusable as well.
     */
    private static net.minecraft.util.math.vector.Vector3d safeNormalize(
            net.minecraft.util.math.vector.Vector3d value,
            net.minecraft.util.math.vector.Vector3d fallback) {
        if (value == null || value.func_189985_c() < 1.0E-6D)
            return fallback == null || fallback.func_189985_c() < 1.0E-6D
                    ? new net.minecraft.util.math.vector.Vector3d(0.0D, 0.0D, 1.0D)
                    : fallback.func_72432_b();
        return value.func_72432_b();
    }

    /**
     * Deterministic value in the range 0 inclusive to 1 exclusive from a scaled sine of seed,
     * index and salt; the different salts give a puff several independent-looking values.
     */
    private static double random01(int seed, int index, double salt) {
        double value = Math.sin(seed * 12.9898D + index * 78.233D + salt * 37.719D) * 43758.5453D;
        return value - Math.floor(value);
    }

    /**
     * For seed 5, age 10 and index 2: 3.6 + 2.34 + 5 = 10.94, floored to 10, mod 8 gives frame 2.
     * The frame advances about once every 2.8 ticks.
     */
    private static int crowSmokeFrame(int seed, float age, int index) {
        int base = MathHelper.func_76141_d(age * 0.36F + index * 1.17F + (seed & 7));
        return Math.floorMod(base, CROW_SMOKE_FRAME_COUNT);
    }

    /**
     * Frame textures are numbered 1 to 8 under the mod's own namespace, so frame i of the array
     * loads file i + 1.
     */
    private static ResourceLocation[] createCrowSmokeTextures() {
        ResourceLocation[] textures = new ResourceLocation[CROW_SMOKE_FRAME_COUNT];
        for (int i = 0; i < CROW_SMOKE_FRAME_COUNT; ++i) {
            textures[i] = new ResourceLocation("iceeramen",
                    "textures/particle/boil_vacuum_smoke_" + (i + 1) + ".png");
        }
        return textures;
    }

    /**
     * Builds one sorted translucent render type per smoke frame, each bound to the matching
     * texture.
     */
    private static RenderType[] createCrowSmokeRenders() {
        RenderType[] renders = new RenderType[CROW_SMOKE_FRAME_COUNT];
        for (int i = 0; i < renders.length; ++i) {
            renders[i] = CrowSmokeRenderTypes.translucent(
                    "iceeramen_uchiha_crow_smoke_" + (i + 1),
                    CROW_SMOKE_TEXTURES[i], true);
        }
        return renders;
    }

    /**
     * Immutable description of one flock; world ties the flock to the client world it was spawned
     * in.
     */
    private static final class CrowFlock {
        private final ClientWorld world;
        private final int playerId;
        private final double x;
        private final double y;
        private final double z;
        private final float yaw;
        private final int durationTicks;
        private final int seed;
        private final int startTick;

        private CrowFlock(ClientWorld world, int playerId, double x, double y, double z, float yaw, int durationTicks,
                int seed, int startTick) {
            this.world = world;
            this.playerId = playerId;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.durationTicks = durationTicks;
            this.seed = seed;
            this.startTick = startTick;
        }
    }

    /**
     * Immutable description of one afterimage: the entity id, the fixed position and rotation to
     * draw at, and the start tick with its clamped duration.
     */
    private static final class Afterimage {
        private final int playerId;
        private final double x;
        private final double y;
        private final double z;
        private final float bodyYaw;
        private final float headPitch;
        private final int durationTicks;
        private final boolean mangekyoForm;
        private final int seed;
        private final int startTick;

        private Afterimage(int playerId, double x, double y, double z, float bodyYaw, float headPitch,
                int durationTicks, boolean mangekyoForm, int seed, int startTick) {
            this.playerId = playerId;
            this.x = x;
            this.y = y;
            this.z = z;
            this.bodyYaw = bodyYaw;
            this.headPitch = headPitch;
            this.durationTicks = durationTicks;
            this.mangekyoForm = mangekyoForm;
            this.seed = seed;
            this.startTick = startTick;
        }
    }

    /**
     * Snapshot of a player's rotation fields and invisibility flag, so the renderer can pose the
     * entity for an afterimage and then put every field back.
     */
    private static final class PlayerPoseState {
        private final float rotationYaw;
        private final float prevRotationYaw;
        private final float rotationPitch;
        private final float prevRotationPitch;
        private final float renderYawOffset;
        private final float prevRenderYawOffset;
        private final float rotationYawHead;
        private final float prevRotationYawHead;
        private final boolean invisible;

        private PlayerPoseState(AbstractClientPlayerEntity player) {
            rotationYaw = player.field_70177_z;
            prevRotationYaw = player.field_70126_B;
            rotationPitch = player.field_70125_A;
            prevRotationPitch = player.field_70127_C;
            renderYawOffset = player.field_70761_aq;
            prevRenderYawOffset = player.field_70760_ar;
            rotationYawHead = player.field_70759_as;
            prevRotationYawHead = player.field_70758_at;
            invisible = player.func_82150_aj();
        }

        /**
         * Current and previous values are set to the same angle, so interpolation by the partial
         * tick yields exactly the stored yaw and pitch; head, body and facing yaw all match.
         */
        private void apply(AbstractClientPlayerEntity player, float bodyYaw, float headPitch) {
            player.field_70177_z = bodyYaw;
            player.field_70126_B = bodyYaw;
            player.field_70759_as = bodyYaw;
            player.field_70758_at = bodyYaw;
            player.field_70761_aq = bodyYaw;
            player.field_70760_ar = bodyYaw;
            player.field_70125_A = headPitch;
            player.field_70127_C = headPitch;
            // The player keeps its own visibility while the copy renders; restore puts back the
            // value captured in the constructor.
            player.func_82142_c(invisible);
        }

        /**
         * Writes back every field captured in the constructor, including the previous-tick values
         * that apply overwrote.
         */
        private void restore(AbstractClientPlayerEntity player) {
            player.field_70177_z = rotationYaw;
            player.field_70126_B = prevRotationYaw;
            player.field_70125_A = rotationPitch;
            player.field_70127_C = prevRotationPitch;
            player.field_70761_aq = renderYawOffset;
            player.field_70760_ar = prevRenderYawOffset;
            player.field_70759_as = rotationYawHead;
            player.field_70758_at = prevRotationYawHead;
            player.func_82142_c(invisible);
        }
    }

    /**
     * Subclasses RenderType only to reach its protected render states and factory method for the
     * smoke render types.
     */
    private static class CrowSmokeRenderTypes extends RenderType {
        /**
         * Colour blends by source alpha, while the alpha channel adds the source value and keeps
         * the rest of the destination; the clear step turns blending off and resets the blend
         * function.
         */
        private static final TransparencyState TRANSLUCENT_TRANSPARENCY = new TransparencyState(
                "iceeramen_uchiha_crow_smoke_translucent", () -> {
                    RenderSystem.enableBlend();
                    RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                            GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE,
                            GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                }, () -> {
                    RenderSystem.disableBlend();
                    RenderSystem.defaultBlendFunc();
                });

        private CrowSmokeRenderTypes(String name, VertexFormat format, int mode, int bufferSize, boolean useDelegate,
                boolean needsSorting, Runnable setup, Runnable clear) {
            super(name, format, mode, bufferSize, useDelegate, needsSorting, setup, clear);
        }

        /**
         * Builds a quad-mode render type with a 65536-byte buffer over the given texture and the
         * custom translucency; the sorting flag is passed through, and every caller here sets it
         * to true.
         */
        private static RenderType translucent(String name, ResourceLocation texture, boolean sorting) {
            // draw mode 7 = quads
            return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, sorting,
                    RenderType.State.func_228694_a_()
                            .func_228724_a_(new RenderState.TextureState(texture, false, false))
                            .func_228726_a_(TRANSLUCENT_TRANSPARENCY)
                            .func_228716_a_(field_228533_y_)
                            .func_228713_a_(field_228517_i_)
                            .func_228714_a_(field_228491_A_)
                            .func_228719_a_(field_228529_u_)
                            .func_228722_a_(field_228531_w_)
                            .func_228727_a_(field_228496_F_)
                            .func_228728_a_(true));
        }
    }
}
