/*
 * Draws the visual of a chakra-absorption effect around its owner: a glowing shell, a pulsing star
 * at the absorption focus, inward-collapsing streams, and per-reaction impacts, drains and
 * siphons, all as camera-facing quads. Entity rendering only queues each entity in a shared static
 * map. A render-tick start handler clears that map, and a lowest-priority last-world-render
 * handler replays it: it translates to each entity, calls renderBarrier, flushes the buffer and
 * clears the map again. renderBarrier works out timing, opacity and a camera position in the
 * owner's local frame, then passes them to the draw helpers here, which end in drawTaperedRibbon,
 * drawStarLayer or interiorShellVertex and finally vertex. Geometry is laid out around the owner's
 * mid-height, with the shell radius at 1.3 local units.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

import net.mcreator.iceeramen.client.render.jutsu.PretaChakraAbsorptionVisualMath;
import net.mcreator.iceeramen.entity.PainPathEntity;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.PretaChakraAbsorptionEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.settings.ParticleStatus;
import net.minecraft.client.settings.PointOfView;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The static event handlers run on the Forge client bus. The instance method renderBarrier is
 * reached only through PendingBarrier entries captured during normal entity rendering.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class PretaChakraAbsorptionRenderer extends EntityRenderer<PretaChakraAbsorptionEntity> {

    /**
     * Packed light with 240 in both the block and sky halves, the maximum brightness, so the
     * effect ignores world lighting.
     */
    private static final int FULL_LIGHT = 0xF000F0;
    /**
     * Texture reported for the entity. The quads use texture coordinate (0,0) and carry all
     * shading in their vertex colors.
     */
    private static final ResourceLocation WHITE =
            new ResourceLocation("minecraft", "textures/block/white_concrete.png");
    /**
     * Built once when the class loads; every quad drawn by this class goes into this single
     * translucent quad render type.
     */
    private static final RenderType WHITE_RIBBONS = AbsorptionRenderTypes.create();
    /**
     * Grid of points on a 1.3-radius sphere, computed once and reused every frame by
     * drawInteriorShell so the trigonometry is not repeated.
     */
    private static final net.minecraft.util.math.vector.Vector3d[][] INTERIOR_SHELL =
            createInteriorShellMesh();

    /**
     * Entities to draw this frame, keyed by entity id, so repeated render calls for one entity
     * within a frame keep a single entry. Insertion order sets the draw order. The map is cleared
     * at each render-tick start and after each replay.
     */
    private static final Map<Integer, PendingBarrier> PENDING =
            new LinkedHashMap<>();

    public PretaChakraAbsorptionRenderer(EntityRendererManager renderManager) {
        super(renderManager);
        // Shadow size zero, so no ground shadow is drawn under the effect.
        this.field_76989_e = 0.0F;
    }

    /**
     * Draws nothing at entity-render time. It only records this renderer and the entity, so the
     * effect is drawn later in renderAfterCharacters, after the rest of the world.
     */
    @Override
    public void func_225623_a_(PretaChakraAbsorptionEntity entity, float entityYaw,
            float partialTicks, MatrixStack poseStack, IRenderTypeBuffer buffer,
            int packedLight) {
        // put replaces any earlier entry for the same id, so an entity rendered twice in a frame
        // is still drawn once.
        PENDING.put(entity.func_145782_y(), new PendingBarrier(this, entity));
    }


    /**
     * Clearing at the start of each frame means an entity queued in a frame whose world-last event
     * never fired is not drawn one frame late.
     */
    @SubscribeEvent
    public static void beginFrame(TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.START) {
            PENDING.clear();
        }
    }

    /**
     * Lowest priority makes this run after other handlers of the same event. The event's matrix
     * stack is camera-relative, so the camera position is read once and subtracted from every
     * entity position.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void renderAfterCharacters(RenderWorldLastEvent event) {
        if (PENDING.isEmpty()) {
            return;
        }
        // Uses the client's shared buffer source, so the quads join whatever batches are still
        // open there.
        Minecraft minecraft = Minecraft.func_71410_x();
        MatrixStack poseStack = event.getMatrixStack();
        IRenderTypeBuffer.Impl buffer = minecraft.func_228019_au_().func_228487_b_();
        Vector3d cameraPos = minecraft.field_71460_t.func_215316_n().func_216785_c();
        try {
            for (PendingBarrier pending : PENDING.values()) {
                PretaChakraAbsorptionEntity entity = pending.entity;
                // A queued reference can point at an entity that has since been removed or that
                // belongs to a world other than the client's current one; such entries are
                // skipped.
                if (entity.field_70128_L || entity.field_70170_p != minecraft.field_71441_e) {
                    continue;
                }

                // Draw relative to the camera position.
                Vector3d position = interpolate(entity, event.getPartialTicks())
                        .func_178788_d(cameraPos);
                // The push and pop sit in try/finally so the event's stack stays balanced even if
                // drawing one entity throws.
                poseStack.func_227860_a_();
                try {
                    poseStack.func_227861_a_(position.field_72450_a, position.field_72448_b,
                            position.field_72449_c);
                    pending.renderer.renderBarrier(entity, event.getPartialTicks(), poseStack,
                            buffer);
                } finally {
                    poseStack.func_227865_b_();
                }
            }
            // Draws every batch queued in the shared buffer source now, during this event, instead
            // of leaving the quads for a later flush.
            buffer.func_228461_a_();
        } finally {
            // Clearing in finally keeps entries from leaking into the next frame even when drawing
            // fails partway.
            PENDING.clear();
        }
    }

    /**
     * Expects the pose stack to be translated to the entity's interpolated position relative to
     * the camera. Returns without drawing when the entity is unconfigured, when its owner is
     * missing, dead or removed, or when the current time is outside the effect's start and end
     * window.
     */
    private void renderBarrier(PretaChakraAbsorptionEntity entity, float partialTicks,
            MatrixStack poseStack, IRenderTypeBuffer buffer) {
        LivingEntity owner = entity.getOwnerLiving();
        if (!entity.isConfigured() || owner == null || !owner.func_70089_S() || owner.field_70128_L) {
            return;
        }

        Minecraft minecraft = Minecraft.func_71410_x();
        // The owner's center is half its height above its interpolated feet position; all effect
        // geometry is measured from this point.
        Vector3d center = interpolate(owner, partialTicks)
                .func_72441_c(0.0D, owner.func_213302_cg() * 0.5D, 0.0D);
        // Offset from the entity's position, where the pose currently sits, to the owner's center.
        // It is applied below so the drawing origin moves onto the owner.
        Vector3d laboratoryOffset = center.func_178788_d(interpolate(entity, partialTicks));
        // Camera position in owner-center coordinates. The helpers compare it with local points to
        // turn each quad toward the viewer.
        Vector3d cameraPos = minecraft.field_71460_t.func_215316_n().func_216785_c()
                .func_178788_d(center);
        // Counts as first person only when the owner is the camera entity and the view is first
        // person. This switches the rim to the interior shell and shrinks impacts.
        boolean firstPerson = minecraft.func_175606_aa() == owner
                && minecraft.field_71474_y.func_243230_g() == PointOfView.FIRST_PERSON;
        // The minimal particle setting lowers the stream count, which selects the sparser variant
        // of every effect.
        boolean calmEffects = minecraft.field_71474_y.field_74362_aa == ParticleStatus.MINIMAL;
        // Both values include the partial tick. Example: start 100, end 140, game time 120 and
        // partial 0.5 give age 20.5 and remaining 19.5.
        float age = entity.field_70170_p.func_82737_E() - entity.getStartTick() + partialTicks;
        float remaining = entity.getEndTick() - entity.field_70170_p.func_82737_E() - partialTicks;
        // Nothing is drawn before the start tick or once the end tick is reached.
        if (age < 0.0F || remaining <= 0.0F) {
            return;
        }
        float barrierOpacity = PretaChakraAbsorptionVisualMath.shellAlpha(age, remaining,
                firstPerson);
        // Only owners of this NPC type get drain streams from their direct reactions.
        boolean relic = owner instanceof ShinobiNpcEntity.CustomEntity;
        // The count depends on the squared camera distance and the particle setting. Every "> 6"
        // test below chooses the denser variant.
        int streamCount = PretaChakraAbsorptionVisualMath.streakCount(cameraPos.func_189985_c(),
                calmEffects);
        // Sums the current strength of every non-siphon reaction, always using the third-person
        // alpha curve whatever the view.
        float contactEnergy = 0.0F;
        for (PretaChakraAbsorptionEntity.Reaction reaction : entity.getReactions()) {
            if (!reaction.siphon) {
                contactEnergy += PretaChakraAbsorptionVisualMath.reactionAlpha(
                        entity.field_70170_p.func_82737_E() - reaction.startTick + partialTicks,
                        false);
            }
        }
        contactEnergy = Math.min(1.6F, contactEnergy); // cap the accumulated contact energy
        // Contact energy brightens the shell: at the cap of 1.6 the opacity is multiplied by 1.56
        // in first person and by 2.04 in third person.
        barrierOpacity *= 1.0F + contactEnergy * (firstPerson ? 0.35F : 0.65F);

        // Camera look direction, built from its pitch and yaw; it is used only for the interior
        // shell's per-vertex alpha.
        Vector3d cameraDirection = Vector3d.func_189986_a(minecraft.field_71460_t
                .func_215316_n().func_216777_e(), minecraft.field_71460_t
                .func_215316_n().func_216778_f());
        // Yaw is interpolated through the wrapped difference so that crossing ±180 takes the short
        // way. Example: previous 170, current -170 and partial 0.5 give a wrapped difference of 20
        // and a yaw of 180.
        float bodyYaw = owner.field_70126_B
                + MathHelper.func_76142_g(owner.field_70177_z - owner.field_70126_B) * partialTicks;
        // The owner's look direction, from interpolated pitch and body yaw. focusPoint places the
        // absorption point relative to it.
        Vector3d eye = Vector3d.func_189986_a(MathHelper.func_219799_g(partialTicks,
                owner.field_70127_C, owner.field_70125_A), bodyYaw);
        // A horizontal vector 90 degrees from the camera yaw. drawAbsorptionFocus
        // re-orthogonalizes it against the view line.
        Vector3d eyeRight = Vector3d.func_189986_a(0.0F,
                minecraft.field_71460_t.func_215316_n().func_216778_f() + 90.0F);
        Vector3d absorptionPoint = PretaChakraAbsorptionVisualMath.focusPoint(eye);

        poseStack.func_227860_a_();
        // From here on, the origin is the owner's center.
        poseStack.func_227861_a_(laboratoryOffset.field_72450_a,
                laboratoryOffset.field_72448_b, laboratoryOffset.field_72449_c);

        // Pain path owners get an enlarged effect; only drawing is scaled.
        float actorVisualScale = owner instanceof PainPathEntity
                ? 7.692308F : 1.0F;
        // Scales every later vertex. cameraPos is divided by the same factor so camera-facing math
        // stays in scaled local units. Example: a camera 7.7 blocks from a pain-path owner's
        // center ends up about 1.0 local unit away.
        poseStack.func_227862_a_(actorVisualScale, actorVisualScale, actorVisualScale);
        cameraPos = cameraPos.func_186678_a(1.0D / actorVisualScale);

        // All helpers write into this one builder, so all geometry shares the translucent quad
        // state.
        IVertexBuilder ribbonBuilder = buffer.getBuffer(WHITE_RIBBONS);
        // Only in first person is the camera inside the shell, so the interior mesh is drawn;
        // otherwise only the silhouette rim is.
        if (firstPerson) {
            drawInteriorShell(poseStack, ribbonBuilder, cameraPos, cameraDirection,
                    barrierOpacity, contactEnergy, age, entity.getVisualSeed(), streamCount > 6);
        } else {
            // Rim opacity is boosted but capped at 0.48. For example, a barrier opacity of 0.1
            // with no contact gives 0.28.
            drawRim(poseStack, ribbonBuilder, cameraPos,
                    Math.min(0.48F, barrierOpacity * (2.8F + contactEnergy)),
                    streamCount > 6 ? 48 : 24);
        }
        // Focus strength ramps in over the first 3 ticks and out over the last 2. Age 1.5 with 10
        // ticks remaining gives 0.5, as does age 10 with 1 tick remaining.
        drawAbsorptionFocus(poseStack, ribbonBuilder, cameraPos, eye, eyeRight, absorptionPoint,
                age, Math.min(1.0F, age / 3.0F) * Math.min(1.0F, remaining / 2.0F),
                contactEnergy, firstPerson, entity.getVisualSeed(), streamCount);

        for (PretaChakraAbsorptionEntity.Reaction reaction : entity.getReactions()) {
            float reactionAge = entity.field_70170_p.func_82737_E() - reaction.startTick + partialTicks;
            // Uses the current view's curve. Reactions that have faded to zero are skipped.
            float opacity = PretaChakraAbsorptionVisualMath.reactionAlpha(reactionAge,
                    firstPerson);
            if (opacity <= 0.0F) {
                continue;
            }
            if (reaction.siphon) {
                // Siphon origins are moved into the owner-center frame and divided by the visual
                // scale, then drawn as a moving trail. No impact is drawn for them.
                drawSiphon(poseStack, ribbonBuilder, cameraPos,
                        reaction.origin.func_178788_d(center)
                                .func_186678_a(1.0D / actorVisualScale), reactionAge, opacity);
                continue;
            }
            if (reaction.area) {
                // Area reactions spray 4 or 7 impacts in seeded directions at 0.65 size and 78%
                // opacity. The stream index is added to each seed so the bursts differ.
                int impactStreams = streamCount > 6 ? 7 : 4;
                for (int stream = 0; stream < impactStreams; stream++) {
                    drawImpact(poseStack, ribbonBuilder, cameraPos,
                            PretaChakraAbsorptionVisualMath.direction(
                                    entity.getVisualSeed() + reaction.sequence, stream),
                            reactionAge, opacity * 0.78F, firstPerson,
                            entity.getVisualSeed() + reaction.sequence * 97 + stream, 0.65D,
                            streamCount);
                }
                continue;
            }

            // Direct reactions draw one full-size impact at their origin. Spacing seeds 97 apart
            // per sequence keeps consecutive reactions' stars distinct.
            drawImpact(poseStack, ribbonBuilder, cameraPos, reaction.origin, reactionAge,
                    opacity, firstPerson, entity.getVisualSeed() + reaction.sequence * 97, 1.0D,
                    streamCount);
            if (relic) {
                // The drain runs from the reaction's contact point on the shell to the absorption
                // focus.
                drawDrain(poseStack, ribbonBuilder, cameraPos, reaction.origin, absorptionPoint,
                        reactionAge, opacity, entity.getVisualSeed() + reaction.sequence * 131);
            }
        }
        // Drawn with radius 1.3, matching the shell used everywhere else.
        if (!firstPerson) {
            // Third person also shows the tinted pressure sphere.
            RinneganJutsuEntityRenderer.renderTintedPressureSphere(poseStack, buffer, 1.3F,
                    cameraPos, barrierOpacity, 184, 222, 255);
        }
        // Pops the push made before the offset translation, returning the caller's stack
        // unchanged.
        poseStack.func_227865_b_();
    }


    /**
     * Draws the focus at point: three stacked stars, three contracting star outlines and a ring of
     * streams closing on the point, all in a plane facing the camera. strength scales every alpha,
     * and contactEnergy enlarges and brightens the parts.
     */
    private static void drawAbsorptionFocus(MatrixStack poseStack, IVertexBuilder ribbonBuilder,
            net.minecraft.util.math.vector.Vector3d cameraPos,
            net.minecraft.util.math.vector.Vector3d eye,
            net.minecraft.util.math.vector.Vector3d eyeRight,
            net.minecraft.util.math.vector.Vector3d point, float age, float strength,
            float contactEnergy, boolean firstPerson, int seed, int streamCount) {
        net.minecraft.util.math.vector.Vector3d toCamera =
                PretaChakraAbsorptionVisualMath.normalize(cameraPos.func_178788_d(point));
        // Removes the part of eyeRight that lies along the view line, so the star plane faces the
        // camera. eyeUp then completes the pair of in-plane axes.
        eyeRight = PretaChakraAbsorptionVisualMath.normalize(eyeRight.func_178788_d(
                toCamera.func_186678_a(eyeRight.func_72430_b(toCamera))));
        net.minecraft.util.math.vector.Vector3d eyeUp = toCamera.func_72431_c(eyeRight)
                .func_72432_b();
        // The focus is dimmed to 72% in first person.
        strength *= firstPerson ? 0.72F : 1.0F;
        float visualPressure = 1.0F + contactEnergy * 1.15F;
        int spikes = streamCount > 6 ? 19 : 13;

        // The base size pulses by ±0.008 around 0.145 with age and grows 32% per unit of contact
        // energy. For example, a contact energy of 1.0 gives about 0.191 at the pulse midpoint.
        double size = (0.145D + Math.sin(age * 0.8D) * 0.008D)
                * (1.0D + contactEnergy * 0.32D);
        // A wide, faint bluish halo comes first, then the brighter core at base size.
        drawStarLayer(poseStack, ribbonBuilder, point, toCamera, eyeRight, eyeUp, size * 1.25D,
                strength * 0.15F * visualPressure, seed, spikes, 183, 225, 255);
        drawStarLayer(poseStack, ribbonBuilder, point, toCamera, eyeRight, eyeUp, size,
                strength * 0.64F * visualPressure, seed, spikes, 248, 253, 255);
        // The small white center is nudged 0.002 toward the camera so it is not coplanar with the
        // layers behind it. It ignores contact pressure and uses its own 9-spike pattern.
        drawStarLayer(poseStack, ribbonBuilder, point.func_178787_e(toCamera.func_186678_a(0.002D)),
                toCamera, eyeRight, eyeUp, size * 0.29D, strength * 0.90F, seed + 17, 9,
                255, 255, 255);

        // Three outlines whose phases are staggered by 6 ticks, so one is always partway through
        // its collapse.
        for (int sphere = 0; sphere < 3; sphere++) {
            float progress = PretaChakraAbsorptionVisualMath.inwardPhase(age, sphere * 6.0F);
            // With no contact energy, the radius shrinks from 0.49 at progress 0 to 0.06 at
            // progress 1. The alpha follows sin(progress·π), so each ring fades in and out instead
            // of popping.
            double radius = 0.060D + (0.43D + contactEnergy * 0.07D)
                    * Math.pow(1.0F - progress, 1.18D);
            float alpha = strength * (float) Math.sin(progress * Math.PI)
                    * (0.24F + contactEnergy * 0.25F);
            // Joins each corner to the next. The modulo wraps the last corner back to the first to
            // close the outline, and seed + 61 gives the outlines a shape different from the
            // stars.
            for (int corner = 0; corner < spikes * 2; corner++) {
                net.minecraft.util.math.vector.Vector3d first = starCorner(point, eyeRight,
                        eyeUp, radius, seed + 61, corner, spikes);
                net.minecraft.util.math.vector.Vector3d second = starCorner(point, eyeRight,
                        eyeUp, radius, seed + 61, (corner + 1) % (spikes * 2), spikes);
                drawTaperedRibbon(poseStack, ribbonBuilder, cameraPos, first, second,
                        0.0020D, 0.0050D * (1.0F - progress) + 0.0010D, alpha, 231, 248,
                        255);
            }
        }

        // Thin streams start at the outer edge and converge inward on the focus point.
        int implosionStreams = streamCount > 6 ? 23 : 13;
        for (int stream = 0; stream < implosionStreams; stream++) {
            double jitter = PretaChakraAbsorptionVisualMath.burstVariation(seed + 197, stream);
            // Start angles are spaced evenly, then shifted by jitter × 0.48 of a slot. For
            // example, with 13 streams, stream 2 and jitter 0.5, the angle is 2π × 2.24 / 13.
            double originAngle = Math.PI * 2.0D * (stream + jitter * 0.48D) / implosionStreams;
            // inward is the radial direction in the star plane, and side is its in-plane
            // perpendicular, used for bending and forking.
            net.minecraft.util.math.vector.Vector3d inward = eyeRight
                    .func_186678_a(Math.cos(originAngle))
                    .func_178787_e(eyeUp.func_186678_a(Math.sin(originAngle)));
            net.minecraft.util.math.vector.Vector3d side = eyeRight
                    .func_186678_a(-Math.sin(originAngle))
                    .func_178787_e(eyeUp.func_186678_a(Math.cos(originAngle)));

            // A per-stream phase offset staggers the streams so they do not collapse together.
            float progress = PretaChakraAbsorptionVisualMath.inwardPhase(age,
                    (float) (jitter * 18.0D + stream * 2.7D));
            double edge = (0.630D + jitter * 0.420D)
                    * (1.0D + contactEnergy * 0.13D);
            // As progress nears 1, the head distance approaches 0.035 and the trail shortens.
            // Example with jitter 0, no contact and progress 0: edge 0.63, head at 0.665, tail at
            // 0.785.
            double trailStart = 0.035D + edge * Math.pow(1.0F - progress, 1.65D);
            double trailEnd = trailStart + (0.120D + jitter * 0.350D)
                    * Math.pow(1.0F - progress, 0.65D);
            float alpha = strength * (float) Math.sin(progress * Math.PI)
                    * (0.37F + contactEnergy * 0.30F);
            double width = (0.0040D + jitter * 0.0120D) * (1.0F - progress)
                    * (1.0D + contactEnergy * 0.50D);
            // The tail is also pulled back along the look direction by 10% of its distance, which
            // gives the stream depth.
            net.minecraft.util.math.vector.Vector3d tail = point.func_178787_e(
                    inward.func_186678_a(trailEnd))
                    .func_178787_e(eye.func_186678_a(-0.100D * trailEnd));
            // The bend point lies 42% of the way from head to tail. It is pushed sideways by the
            // jitter, and the push fades as progress grows.
            net.minecraft.util.math.vector.Vector3d curve = point.func_178787_e(
                    inward.func_186678_a(trailStart + (trailEnd - trailStart) * 0.42D))
                    .func_178787_e(side.func_186678_a((jitter - 0.5D) * 0.075D
                            * (1.0F - progress)));
            net.minecraft.util.math.vector.Vector3d head = point.func_178787_e(
                    inward.func_186678_a(trailStart));
            // Two halves: thin at the tail and widening to width at the bend, then narrowing to a
            // point at the head.
            drawTaperedRibbon(poseStack, ribbonBuilder, cameraPos, tail, curve, 0.0006D,
                    width, alpha * 0.60F);
            drawTaperedRibbon(poseStack, ribbonBuilder, cameraPos, curve, head, width, 0.0008D,
                    alpha);
            // Streams 0, 3, 6 and so on get a fainter fork alongside their outer half.
            if (stream % 3 == 0) {
                net.minecraft.util.math.vector.Vector3d fork = side
                        .func_186678_a(0.025D * (1.0F - progress));
                drawTaperedRibbon(poseStack, ribbonBuilder, cameraPos, tail.func_178787_e(fork),
                        curve.func_178787_e(fork), 0.0004D, width * 0.28D, alpha * 0.55F);
            }
        }
    }


    /**
     * First-person view from inside the shell: quads from the precomputed mesh with per-vertex
     * alpha, two latitude rings and a few seeded arcs. detailed halves the mesh step and raises
     * the arc count and resolution.
     */
    private static void drawInteriorShell(MatrixStack poseStack, IVertexBuilder builder,
            net.minecraft.util.math.vector.Vector3d cameraPos, net.minecraft.util.math.vector.Vector3d cameraDirection,
            float opacity, float contactEnergy, float age, int seed, boolean detailed) {
        // Translucent shell mesh drawn as quads, then latitude rings and surface arcs.
        MatrixStack.Entry entry = poseStack.func_227866_c_();
        // Step 2 uses every other row and column. Both mesh dimensions have an even number of
        // intervals (24 and 64), so latitude + meshStep and longitude + meshStep always stay in
        // bounds.
        int meshStep = detailed ? 1 : 2;
        for (int latitude = 0; latitude < INTERIOR_SHELL.length - 1; latitude += meshStep) {
            for (int longitude = 0; longitude < INTERIOR_SHELL[0].length - 1; longitude += meshStep) {
                // The four corners of a cell are emitted in order around its edge, as the quad
                // mode needs.
                interiorShellVertex(builder, entry, INTERIOR_SHELL[latitude][longitude],
                        cameraPos, cameraDirection, opacity);
                interiorShellVertex(builder, entry, INTERIOR_SHELL[latitude + meshStep][longitude],
                        cameraPos, cameraDirection, opacity);
                interiorShellVertex(builder, entry,
                        INTERIOR_SHELL[latitude + meshStep][longitude + meshStep], cameraPos,
                        cameraDirection, opacity);
                interiorShellVertex(builder, entry, INTERIOR_SHELL[latitude][longitude + meshStep],
                        cameraPos, cameraDirection, opacity);
            }
        }
        // The rings sit 1.04 above and 0.63 below the center and are brightened well beyond the
        // shell opacity.
        drawInteriorLatitude(poseStack, builder, cameraPos, 1.04D, opacity * 3.5F);
        drawInteriorLatitude(poseStack, builder, cameraPos, -0.63D, opacity * 3.0F);

        int surfaceArcs = detailed ? 4 : 3;
        int stitches = detailed ? 64 : 40;
        for (int arc = 0; arc < surfaceArcs; arc++) {
            // Each arc lies on a great circle whose plane normal is a seeded direction;
            // sphereRight and sphereUp span that plane.
            net.minecraft.util.math.vector.Vector3d sphereNormal =
                    PretaChakraAbsorptionVisualMath.direction(seed + 591, arc);
            net.minecraft.util.math.vector.Vector3d sphereRight =
                    billboardRight(sphereNormal);
            net.minecraft.util.math.vector.Vector3d sphereUp = sphereNormal.func_72431_c(sphereRight).func_72432_b();
            // The start angle is seeded and drifts by 0.002 radians per tick. The sweep is 0.82π
            // plus 0.42π times a second seeded variation.
            double startAngle = PretaChakraAbsorptionVisualMath.burstVariation(seed + 83, arc)
                    * Math.PI * 2.0D + age * (0.002D);
            double sweep = Math.PI * (0.82D + PretaChakraAbsorptionVisualMath
                    .burstVariation(seed + 21, arc) * 0.42D);
            for (int stitch = 0; stitch < stitches; stitch++) {
                double start = (double) stitch / stitches;
                double end = (double) (stitch + 1) / stitches;
                double a = startAngle + sweep * start;
                double b = startAngle + sweep * end;
                net.minecraft.util.math.vector.Vector3d from = surfaceArcPoint(sphereRight,
                        sphereUp, a);
                net.minecraft.util.math.vector.Vector3d to = surfaceArcPoint(sphereRight,
                        sphereUp, b);
                // Arcs are brightest in the middle and fade toward their ends.
                double arcTaper = Math.pow(Math.sin(Math.PI * (start + end) * 0.5D), 1.6D);
                // Taper and contact energy scale the base opacity of all three layers below.
                float lineOpacity = opacity * (float) arcTaper
                        * (2.5F + contactEnergy * 0.30F);
                // Three concentric ribbons: a wide, faint glow, a medium band and a thin, bright
                // core.
                drawTaperedRibbon(poseStack, builder, cameraPos, from, to, 0.046D * arcTaper,
                        0.046D * arcTaper, lineOpacity * 0.20F, 155, 210, 255);
                drawTaperedRibbon(poseStack, builder, cameraPos, from, to, 0.015D * arcTaper,
                        0.015D * arcTaper, lineOpacity * 0.40F, 183, 229, 255);
                drawTaperedRibbon(poseStack, builder, cameraPos, from, to, 0.003D * arcTaper,
                        0.003D * arcTaper, lineOpacity * 0.65F, 221, 245, 255);
            }
        }
    }

    /**
     * Draws a horizontal ring at height y on a sphere slightly inside the 1.3 shell, with the ring
     * radius from Pythagoras. y = 1.04 gives about 0.767 and y = -0.63 gives about 1.128. |y| must
     * stay below the radius, or sqrt returns NaN.
     */
    private static void drawInteriorLatitude(MatrixStack poseStack, IVertexBuilder builder,
            net.minecraft.util.math.vector.Vector3d cameraPos, double y, float opacity) {
        double radius = 1.2921999526023864;
        double ringRadius = Math.sqrt(radius * radius - y * y);
        int segments = 96;
        for (int segment = 0; segment < segments; segment++) {
            double a = Math.PI * 2.0D * segment / segments;
            double b = Math.PI * 2.0D * (segment + 1) / segments;
            net.minecraft.util.math.vector.Vector3d from = new net.minecraft.util.math.vector.Vector3d(
                    Math.cos(a) * ringRadius, y, Math.sin(a) * ringRadius);
            net.minecraft.util.math.vector.Vector3d to = new net.minecraft.util.math.vector.Vector3d(
                    Math.cos(b) * ringRadius, y, Math.sin(b) * ringRadius);
            // Brightness varies between 0.72 and 1.0 around the ring.
            float brightness = 0.72F + 0.28F * (float) Math.pow(Math.sin(a + 0.4D), 2.0D);
            // Four stacked ribbons, 0.090 wide down to 0.003 wide, each narrower one more opaque.
            drawTaperedRibbon(poseStack, builder, cameraPos, from, to, 0.090D, 0.090D,
                    opacity * brightness * 0.13F, 139, 203, 255);
            drawTaperedRibbon(poseStack, builder, cameraPos, from, to, 0.042D, 0.042D,
                    opacity * brightness * 0.25F, 164, 219, 255);
            drawTaperedRibbon(poseStack, builder, cameraPos, from, to, 0.013D, 0.013D,
                    opacity * brightness * 0.48F, 193, 235, 255);
            drawTaperedRibbon(poseStack, builder, cameraPos, from, to, 0.003D, 0.003D,
                    opacity * brightness * 0.68F, 226, 247, 255);
        }
    }

    /**
     * Rows run from pitch -90 to +90 in 7.5-degree steps and columns from 0 to 360 degrees in
     * 5.625-degree steps. The last column repeats the first angle so the seam closes. Every point
     * is scaled to radius 1.3.
     */
    private static net.minecraft.util.math.vector.Vector3d[][] createInteriorShellMesh() {
        net.minecraft.util.math.vector.Vector3d[][] mesh = new net.minecraft.util.math.vector.Vector3d[25][65];
        for (int latitude = 0; latitude < mesh.length; latitude++) {
            for (int longitude = 0; longitude < mesh[0].length; longitude++) {
                mesh[latitude][longitude] = net.minecraft.util.math.vector.Vector3d.func_189986_a(-90.0F
                        + latitude * 180.0F / 24.0F, longitude * 360.0F / 64.0F)
                        .func_186678_a(1.3F);
            }
        }
        return mesh;
    }

    /**
     * Point on a circle of radius about 1.2935 in the plane spanned by right and up, a hair inside
     * the shell.
     */
    private static net.minecraft.util.math.vector.Vector3d surfaceArcPoint(
            net.minecraft.util.math.vector.Vector3d right, net.minecraft.util.math.vector.Vector3d up, double angle) {
        return right.func_186678_a(Math.cos(angle)).func_178787_e(up.func_186678_a(Math.sin(angle)))
                .func_186678_a(1.2934999525547028);
    }

    /**
     * The normal -point × 0.769 is the unit inward normal, because mesh points have length 1.3.
     */
    private static void interiorShellVertex(IVertexBuilder builder, MatrixStack.Entry entry,
            net.minecraft.util.math.vector.Vector3d point, net.minecraft.util.math.vector.Vector3d cameraPos,
            net.minecraft.util.math.vector.Vector3d cameraDirection, float opacity) {
        // Per-vertex alpha depends on where the point lies relative to the camera and view direction.
        float alpha = PretaChakraAbsorptionVisualMath.interiorSurfaceAlpha(point, cameraPos,
                cameraDirection, opacity);
        // Rounds alpha to a byte and clamps it to 0..255, whatever the visual-math result.
        int alphaByte = MathHelper.func_76125_a(Math.round(255.0F * alpha), 0, 255);
        vertex(builder, entry.func_227870_a_(), entry.func_227872_b_(), point,
                point.func_186678_a(-0.7692307974459868),
                alphaByte, 177, 222, 255);
    }


    /**
     * Draws one contact: a burst star where the impact meets the shell, rays around it, and a
     * streak from the shell surface. Example: at progress 0, size 1.0 gives a flare of 0.80 in
     * third person and 0.42 in first person; an area impact at size 0.65 gives 0.52 in third
     * person.
     */
    private static void drawImpact(MatrixStack poseStack, IVertexBuilder ribbonBuilder,
            net.minecraft.util.math.vector.Vector3d cameraPos,
            net.minecraft.util.math.vector.Vector3d source,
            float age, float opacity, boolean firstPerson, int seed, double size, int streamCount) {
        source = PretaChakraAbsorptionVisualMath.normalize(source);
        net.minecraft.util.math.vector.Vector3d point =
                PretaChakraAbsorptionVisualMath.contactPoint(source, age);
        net.minecraft.util.math.vector.Vector3d normal =
                PretaChakraAbsorptionVisualMath.normalize(cameraPos.func_178788_d(point));
        net.minecraft.util.math.vector.Vector3d right = billboardRight(normal);
        net.minecraft.util.math.vector.Vector3d up = normal.func_72431_c(right).func_72432_b();
        // collapse falls from 1 to 0 as the impact ages, shrinking every part together.
        double collapse = Math.pow(1.0F - PretaChakraAbsorptionVisualMath.progress(age), 1.25D);
        double flare = collapse * size * (firstPerson ? 0.42D : 0.80D);
        int spikes = streamCount > 6 ? 15 : 10;

        drawBurstStar(poseStack, ribbonBuilder, cameraPos, point, flare, opacity, seed, spikes);
        int rays = streamCount > 6 ? 7 : 4;
        // Each ray runs from an outer tip to an inner point offset slightly sideways, then on to
        // 20% of the flare from the center, widest at the inner point.
        for (int ray = 0; ray < rays; ray++) {
            double randomness = PretaChakraAbsorptionVisualMath.burstVariation(seed + 13, ray);
            double angle =
                    Math.PI * 2.0D * (ray + randomness * 0.40D) / rays;
            net.minecraft.util.math.vector.Vector3d direction = right.func_186678_a(Math.cos(angle))
                    .func_178787_e(up.func_186678_a(Math.sin(angle)));
            net.minecraft.util.math.vector.Vector3d side = right.func_186678_a(-Math.sin(angle))
                    .func_178787_e(up.func_186678_a(Math.cos(angle)));
            net.minecraft.util.math.vector.Vector3d outer = point.func_178787_e(direction.func_186678_a(
                    flare * (1.15D + randomness * 0.95D)));
            net.minecraft.util.math.vector.Vector3d inner = point.func_178787_e(direction.func_186678_a(
                    flare * (0.68D + randomness * 0.20D)))
                    .func_178787_e(side.func_186678_a(flare * (randomness - 0.5D) * 0.25D));
            drawTaperedRibbon(poseStack, ribbonBuilder, cameraPos, outer, inner, 0.001D,
                    flare * (0.018D + randomness * 0.025D), opacity * 0.80F);
            drawTaperedRibbon(poseStack, ribbonBuilder, cameraPos, inner,
                    point.func_178787_e(direction.func_186678_a(flare * 0.20D)),
                    flare * (0.018D + randomness * 0.025D), 0.001D, opacity * 0.65F);
        }
        // Point on the shell surface along the source direction. The streak widens from 0.015
        // there to 0.065 at the contact point, both scaled by collapse.
        net.minecraft.util.math.vector.Vector3d streakEnd =
                source.func_186678_a(1.3F);
        drawTaperedRibbon(poseStack, ribbonBuilder, cameraPos, streakEnd, point,
                0.015D * collapse, 0.065D * collapse, opacity * 0.55F);
    }

    /**
     * Skips stars that are tiny or invisible. Otherwise draws a faint halo at 110% size, then the
     * full-opacity core 0.002 nearer the camera so the two layers are not coplanar.
     */
    private static void drawBurstStar(MatrixStack poseStack, IVertexBuilder ribbonBuilder,
            net.minecraft.util.math.vector.Vector3d cameraPos, net.minecraft.util.math.vector.Vector3d point,
            double size, float opacity, int seed, int spikes) {
        if (size < 0.001D || opacity <= 0.0F) {
            return;
        }
        net.minecraft.util.math.vector.Vector3d normal = PretaChakraAbsorptionVisualMath.normalize(cameraPos.func_178788_d(point));
        net.minecraft.util.math.vector.Vector3d right = billboardRight(normal);
        net.minecraft.util.math.vector.Vector3d up = normal.func_72431_c(right).func_72432_b();
        drawStarLayer(poseStack, ribbonBuilder, point, normal, right, up, size * 1.10D,
                opacity * 0.18F, seed, spikes, 203, 232, 255);
        drawStarLayer(poseStack, ribbonBuilder, point.func_178787_e(normal.func_186678_a(0.002D)),
                normal, right, up, size, opacity, seed, spikes, 248, 253, 255);
    }

    /**
     * Each star segment is a quad whose first and last vertices are both the center, so the quad
     * shows as a triangle. Edge alpha is three quarters of center alpha in integer math: 200 gives
     * 150, and 255 gives 191.
     */
    private static void drawStarLayer(MatrixStack poseStack, IVertexBuilder ribbonBuilder,
            net.minecraft.util.math.vector.Vector3d center, net.minecraft.util.math.vector.Vector3d normal,
            net.minecraft.util.math.vector.Vector3d right, net.minecraft.util.math.vector.Vector3d up,
            double size, float opacity, int seed, int spikes,
            int red, int green, int blue) {
        MatrixStack.Entry entry = poseStack.func_227866_c_();
        int alpha = MathHelper.func_76125_a(Math.round(opacity * 255.0F), 0, 255);
        // Twice as many corners as spikes, alternating outer tips and inner notches.
        for (int corner = 0; corner < spikes * 2; corner++) {
            net.minecraft.util.math.vector.Vector3d first = starCorner(center, right, up, size, seed, corner, spikes);
            net.minecraft.util.math.vector.Vector3d second = starCorner(center, right, up, size, seed, (corner + 1) % (spikes * 2), spikes);
            vertex(ribbonBuilder, entry.func_227870_a_(), entry.func_227872_b_(), center, normal, alpha, red, green, blue);
            vertex(ribbonBuilder, entry.func_227870_a_(), entry.func_227872_b_(), first, normal, alpha * 3 / 4, red, green, blue);
            vertex(ribbonBuilder, entry.func_227870_a_(), entry.func_227872_b_(), second, normal, alpha * 3 / 4, red, green, blue);
            vertex(ribbonBuilder, entry.func_227870_a_(), entry.func_227872_b_(), center, normal, alpha, red, green, blue);
        }
    }

    private static net.minecraft.util.math.vector.Vector3d starCorner(net.minecraft.util.math.vector.Vector3d center,
            net.minecraft.util.math.vector.Vector3d right, net.minecraft.util.math.vector.Vector3d up,
            double size, int seed, int corner, int spikes) {
        // Even corners are tips and odd corners are the notch after the same spike.
        int spike = corner / 2;
        float randomness = PretaChakraAbsorptionVisualMath.burstVariation(seed, spike);
        boolean outer = corner % 2 == 0;
        // Tips shift by (variation - 0.5) × 0.25 of a slot, and notches sit 0.44 of a slot after
        // their spike. The seeded term with index 37 rotates the whole star.
        double angle = ((double) spike + (outer ? (randomness - 0.5D) * 0.25D : 0.44D))
                * Math.PI * 2.0D / spikes + PretaChakraAbsorptionVisualMath
                        .burstVariation(seed, 37) * Math.PI * 2.0D;
        // Tips reach 0.52 + 0.74 × variation times size, and spikes 0, 4, 8 and so on are 1.35
        // times longer. Notches sit at 0.16 + 0.15 × variation.
        double radius = outer ? (0.52D + randomness * 0.74D)
                * (spike % 4 == 0 ? 1.35D : 1.0D) : 0.16D + randomness * 0.15D;
        return center.func_178787_e(right.func_186678_a(Math.cos(angle) * size * radius))
                .func_178787_e(up.func_186678_a(Math.sin(angle) * size * radius));
    }

    /**
     * Crosses the normal with world up, switching to the X axis when the normal is nearly vertical
     * (|y| > 0.95) so the cross product never nears zero length.
     */
    private static net.minecraft.util.math.vector.Vector3d billboardRight(
            net.minecraft.util.math.vector.Vector3d normal) {
        return normal.func_72431_c(Math.abs(normal.field_72448_b) > 0.95D
                ? new net.minecraft.util.math.vector.Vector3d(1.0D, 0.0D, 0.0D)
                : new net.minecraft.util.math.vector.Vector3d(0.0D, 1.0D, 0.0D)).func_72432_b();
    }


    /**
     * Draws five curved streams from the shell point above source to eye, which the caller passes
     * as the absorption point, plus a travelling star. Nothing is drawn when the streams are
     * invisible or when the two ends coincide.
     */
    private static void drawDrain(MatrixStack poseStack, IVertexBuilder ribbonBuilder,
            net.minecraft.util.math.vector.Vector3d cameraPos, net.minecraft.util.math.vector.Vector3d source,
            net.minecraft.util.math.vector.Vector3d eye, float age, float opacity, int seed) {
        if (opacity <= 0.0F) {
            return;
        }
        net.minecraft.util.math.vector.Vector3d point =
                PretaChakraAbsorptionVisualMath.normalize(source)
                        .func_186678_a(1.3F);
        net.minecraft.util.math.vector.Vector3d contact = eye.func_178788_d(point);
        if (contact.func_189985_c() < 0.000001D) {
            return;
        }
        // side is perpendicular to both the drain line and the view line, so lateral offsets show
        // up on screen.
        net.minecraft.util.math.vector.Vector3d side =
                PretaChakraAbsorptionVisualMath.normalize(contact.func_72431_c(cameraPos.func_178788_d(point)));
        // Progress is sped up 1.35 times and clamped, so the drain finishes when the base progress
        // reaches about 0.74.
        float drainProgress = MathHelper.func_76131_a(
                PretaChakraAbsorptionVisualMath.progress(age) * 1.35F, 0.0F, 1.0F);
        for (int stream = 0; stream < 5; stream++) {
            double randomness = PretaChakraAbsorptionVisualMath.burstVariation(seed + 71, stream);
            // Stream 2 is centered. The others fan out by spread, which vanishes at the
            // destination, and bow by arch, which peaks halfway.
            double arch = (stream - 2) * 0.10D + (randomness - 0.5D) * 0.08D;
            double spread = (stream - 2) * 0.070D;
            net.minecraft.util.math.vector.Vector3d previous = null;
            for (int node = 0; node <= 8; node++) {
                // The nine nodes cover a window 0.56 long that ends 0.01 past drainProgress. At
                // 0.5 it spans 0 to 0.51, the first node clamped up from -0.05. Clamped nodes
                // coincide, so drawTaperedRibbon skips those zero-length segments.
                double t = MathHelper.func_76131_a(drainProgress - 0.55F + node * 0.07F, 0.0F, 1.0F);
                net.minecraft.util.math.vector.Vector3d current = point.func_178787_e(contact.func_186678_a(t))
                        .func_178787_e(side.func_186678_a(spread * (1.0D - t)
                                + arch * Math.sin(Math.PI * t)));
                if (previous != null) {
                    // Segments get thicker toward the leading node and thinner farther along the
                    // path.
                    double thickness = 0.026D + 0.034D * (node / 8.0D) * (1.0D - t * 0.60D);
                    drawTaperedRibbon(poseStack, ribbonBuilder, cameraPos, previous, current,
                            thickness * 0.7D, thickness,
                            opacity * (0.35F + 0.55F * node / 8.0F),
                            226, 244, 255);
                }
                previous = current;
            }
        }
        // A small star travels along the drain path until it arrives.
        float swallow = MathHelper.func_76131_a(
                PretaChakraAbsorptionVisualMath.progress(age) * 1.35F, 0.0F, 1.0F);
        // The star moves in a straight line from the contact point to the destination, shrinks to
        // half size, and stops being drawn on arrival.
        if (swallow < 1.0F) {
            drawBurstStar(poseStack, ribbonBuilder, cameraPos,
                    point.func_178787_e(contact.func_186678_a(swallow)),
                    0.160D * (1.0D - swallow * 0.50D), opacity, seed + 5, 9);
        }
    }

    /**
     * A six-segment trail along the siphonPoint path whose head is at the current progress. Each
     * segment covers 0.06 of progress, for a 0.36 window: at progress 0.5 it spans 0.14 to 0.5.
     * Early on, starts below zero are clamped to 0.
     */
    private static void drawSiphon(MatrixStack poseStack, IVertexBuilder ribbonBuilder,
            net.minecraft.util.math.vector.Vector3d cameraPos, net.minecraft.util.math.vector.Vector3d origin,
            float age, float opacity) {
        float progress = PretaChakraAbsorptionVisualMath.progress(age);
        for (int in = 0; in < 6; in++) {
            float startProgress = Math.max(0.0F, progress - 0.36F + in * 0.06F);
            float endProgress = Math.max(0.0F, progress - 0.36F + (in + 1) * 0.06F);
            // Widths grow segment by segment toward the head, and the last segment tapers to
            // 0.001.
            drawTaperedRibbon(poseStack, ribbonBuilder, cameraPos,
                    PretaChakraAbsorptionVisualMath.siphonPoint(origin, startProgress),
                    PretaChakraAbsorptionVisualMath.siphonPoint(origin, endProgress),
                    0.005D + in * 0.0018D, in == 5 ? 0.001D : 0.007D + in * 0.0018D, opacity);
        }
    }

    // Outlines the sphere's visible silhouette circle as seen from the camera.

    private static void drawRim(MatrixStack poseStack, IVertexBuilder ribbonBuilder,
            net.minecraft.util.math.vector.Vector3d cameraPos, float opacity, int segments) {
        // The tangent circle of a radius-1.3 sphere seen from distance d has its center at r²/d
        // toward the camera and radius r·sqrt(1 - r²/d²). At d = 2.6 these are 0.65 and about
        // 1.126. Nothing is drawn when the camera is inside or within 0.1 of the shell.
        double distance = cameraPos.func_72433_c();
        double radius = 1.3F;
        if (distance <= radius + 0.10D) {
            return;
        }
        // Unit vector from the center toward the camera.
        net.minecraft.util.math.vector.Vector3d normal = cameraPos.func_186678_a(1.0D / distance);
        net.minecraft.util.math.vector.Vector3d right =
                PretaChakraAbsorptionVisualMath.normalize(normal.func_72431_c(
                        new net.minecraft.util.math.vector.Vector3d(0.0D, 1.0D, 0.0D)));
        net.minecraft.util.math.vector.Vector3d up = normal.func_72431_c(right).func_72432_b();
        net.minecraft.util.math.vector.Vector3d ringCenter = normal.func_186678_a(radius * radius / distance);
        double ringRadius = radius * Math.sqrt(1.0D - radius * radius / (distance * distance));
        for (int segment = 0; segment < segments; segment++) {
            double a = Math.PI * 2.0D * segment / segments;
            double b = Math.PI * 2.0D * (segment + 1) / segments;
            net.minecraft.util.math.vector.Vector3d from = ringCenter
                    .func_178787_e(right.func_186678_a(Math.cos(a) * ringRadius))
                    .func_178787_e(up.func_186678_a(Math.sin(a) * ringRadius));
            net.minecraft.util.math.vector.Vector3d to = ringCenter
                    .func_178787_e(right.func_186678_a(Math.cos(b) * ringRadius))
                    .func_178787_e(up.func_186678_a(Math.sin(b) * ringRadius));
            drawTaperedRibbon(poseStack, ribbonBuilder, cameraPos, from, to, 0.008D, 0.008D,
                    opacity, 184, 224, 255);
        }
    }

    /**
     * White overload; callers that pass no color get full white.
     */
    private static void drawTaperedRibbon(MatrixStack poseStack, IVertexBuilder ribbonBuilder,
            net.minecraft.util.math.vector.Vector3d cameraPos, net.minecraft.util.math.vector.Vector3d start,
            net.minecraft.util.math.vector.Vector3d end, double startWidth, double endWidth, float opacity) {
        drawTaperedRibbon(poseStack, ribbonBuilder, cameraPos, start, end, startWidth, endWidth,
                opacity, 255, 255, 255);
    }

    /**
     * Draws one camera-facing quad. The widths are half-widths applied on each side, so a width of
     * 0.008 makes a ribbon 0.016 across. Invisible ribbons and those shorter than 1e-5 (squared
     * length under 1e-10) are skipped.
     */
    private static void drawTaperedRibbon(MatrixStack poseStack, IVertexBuilder ribbonBuilder,
            net.minecraft.util.math.vector.Vector3d cameraPos, net.minecraft.util.math.vector.Vector3d start,
            net.minecraft.util.math.vector.Vector3d end, double startWidth, double endWidth,
            float opacity, int red, int green, int blue) {
        if (opacity <= 0.0F || start.func_72436_e(end) < 1.0E-10D) {
            return;
        }
        // side is perpendicular to the ribbon and to the line toward the camera, so the quad's
        // flat face turns toward the viewer; the normal points at the camera.
        net.minecraft.util.math.vector.Vector3d side = PretaChakraAbsorptionVisualMath.normalize(
                end.func_178788_d(start).func_72431_c(cameraPos.func_178788_d(start)));
        net.minecraft.util.math.vector.Vector3d normal = PretaChakraAbsorptionVisualMath.normalize(cameraPos.func_178788_d(start));
        MatrixStack.Entry entry = poseStack.func_227866_c_();
        int alpha = MathHelper.func_76125_a(Math.round(opacity * 255.0F), 0, 255);
        // The vertices go start−, end−, end+, start+, walking the quad's edge.
        vertex(ribbonBuilder, entry.func_227870_a_(), entry.func_227872_b_(),
                start.func_178788_d(side.func_186678_a(startWidth)), normal, alpha, red, green, blue);
        vertex(ribbonBuilder, entry.func_227870_a_(), entry.func_227872_b_(),
                end.func_178788_d(side.func_186678_a(endWidth)), normal, alpha, red, green, blue);
        vertex(ribbonBuilder, entry.func_227870_a_(), entry.func_227872_b_(),
                end.func_178787_e(side.func_186678_a(endWidth)), normal, alpha, red, green, blue);
        vertex(ribbonBuilder, entry.func_227870_a_(), entry.func_227872_b_(),
                start.func_178787_e(side.func_186678_a(startWidth)), normal, alpha, red, green, blue);
    }

    /**
     * Writes the attributes in the order of the render type's vertex format: position through the
     * pose matrix, color, UV (0,0), no overlay, full light, and a normal through the normal
     * matrix.
     */
    private static void vertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normalMatrix,
            net.minecraft.util.math.vector.Vector3d pos, net.minecraft.util.math.vector.Vector3d normal, int alpha,
            int red, int green, int blue) {
        builder.func_227888_a_(matrix, (float) pos.field_72450_a, (float) pos.field_72448_b, (float) pos.field_72449_c)
                .func_225586_a_(red, green, blue, alpha)
                .func_225583_a_(0.0F, 0.0F)
                .func_227891_b_(OverlayTexture.field_229196_a_)
                .func_227886_a_(FULL_LIGHT)
                .func_227887_a_(normalMatrix, (float) normal.field_72450_a, (float) normal.field_72448_b,
                        (float) normal.field_72449_c)
                .func_181675_d();
    }

    /**
     * Linear blend between the last-tick and current positions: partial 0 gives the last tick, and
     * 1 gives the current position.
     */
    private static net.minecraft.util.math.vector.Vector3d interpolate(Entity entity, float partialTicks) {
        return new net.minecraft.util.math.vector.Vector3d(
                MathHelper.func_219803_d(partialTicks, entity.field_70142_S, entity.func_226277_ct_()),
                MathHelper.func_219803_d(partialTicks, entity.field_70137_T, entity.func_226278_cu_()),
                MathHelper.func_219803_d(partialTicks, entity.field_70136_U, entity.func_226281_cx_()));
    }

    @Override
    public ResourceLocation func_110775_a(PretaChakraAbsorptionEntity entity) {
        return WHITE;
    }

    /**
     * Keeps the renderer instance with the entity, because renderBarrier is an instance method
     * while the replay handler is static.
     */
    private static final class PendingBarrier {
        private final PretaChakraAbsorptionRenderer renderer;
        private final PretaChakraAbsorptionEntity entity;

        private PendingBarrier(PretaChakraAbsorptionRenderer renderer,
                PretaChakraAbsorptionEntity entity) {
            this.renderer = renderer;
            this.entity = entity;
        }
    }

    /**
     * Subclass of RenderType, which gives access to its protected factory and state constants.
     */
    private static final class AbsorptionRenderTypes extends RenderType {
        private AbsorptionRenderTypes(String name, VertexFormat format, int mode, int capacity,
                boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
            super(name, format, mode, capacity, affectsCrumbling, sortOnUpload, setup, clear);
        }

        private static RenderType create() {
            // Translucency state: ordinary alpha blending for color and ONE / ONE_MINUS_SRC_ALPHA
            // for the alpha channel. Clearing it disables blending and restores the default blend
            // function for later draws.
            RenderState.TransparencyState translucency =
                    new RenderState.TransparencyState("preta_absorption_translucent", () -> {
                        RenderSystem.enableBlend();
                        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                                GlStateManager.SourceFactor.ONE,
                                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                    }, () -> {
                        RenderSystem.disableBlend();
                        RenderSystem.defaultBlendFunc();
                    });
            // mode 7 = quads
            return func_228633_a_("iceeramen_preta_absorption_ribbons",
                    DefaultVertexFormats.field_227849_i_, 7, 16384, true, true,
                    RenderType.State.func_228694_a_().func_228724_a_(field_228523_o_)
                            .func_228726_a_(translucency).func_228716_a_(field_228533_y_)
                            .func_228713_a_(field_228517_i_).func_228714_a_(field_228491_A_)
                            .func_228719_a_(field_228529_u_).func_228722_a_(field_228531_w_)
                            .func_228727_a_(field_228496_F_).func_228728_a_(true));
        }
    }
}
