/*
 * Client-side drawing for the explosive paper entities: a subscribed handler binds each entity
 * type to its renderer, and each renderer turns entity state into one or more
 * TagPaperRenderer.Frame values (a center plus right, up and normal axes, all relative to the
 * entity's interpolated position) that it passes to TagPaperRenderer.draw along with burn, heat
 * and anticipation levels. The thrown tag animates its own arc, tumble and landing bounce from its
 * flight progress. The vest places papers on the wearer's body slots and swings them open on a
 * hinge. The bee renderer draws a bug model, wings, a hanging tag, a speck swarm and escort bees,
 * thinning detail with camera distance. paperFrame, lerpPosition and the shared UP vector convert
 * angles and positions into those frames, and ExplosiveTagBlastTimeline.anticipation drives the
 * pre-blast lift and gather star for both the tag and the vest.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.systems.jutsu.ExplosiveTagBlastTimeline;
import net.mcreator.iceeramen.systems.jutsu.ExplosiveTagEntities;
import net.mcreator.iceeramen.systems.jutsu.ExplosiveTagEntity;
import net.mcreator.iceeramen.systems.jutsu.KamizuruBeeBombEntity;
import net.mcreator.iceeramen.systems.jutsu.TagPaperGeometry;
import net.mcreator.iceeramen.systems.jutsu.TagVestEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ActiveRenderInfo;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/**
 * Client renderers for the explosive-tag projectiles plus the model
 * registration event that wires them to their entity types.
 */
@OnlyIn(Dist.CLIENT)
public final class ExplosiveTagRenderers {

    private ExplosiveTagRenderers() {}

    /**
     * registerModels is an instance method, so an instance of this class has to be registered with
     * an event bus for the subscription to fire; each call binds one entity type to a renderer
     * constructor that takes an EntityRendererManager.
     */
    public static final class ModelRegisterHandler {
        @SubscribeEvent
        public void registerModels(ModelRegistryEvent event) {
            RenderingRegistry.registerEntityRenderingHandler(ExplosiveTagEntities.EXPLOSIVE_TAG, TagRenderer::new);
            RenderingRegistry.registerEntityRenderingHandler(
                    ExplosiveTagEntities.TAG_BLAST, ExplosiveTagBlastRenderer::new);
            RenderingRegistry.registerEntityRenderingHandler(ExplosiveTagEntities.TAG_VEST, VestRenderer::new);
            RenderingRegistry.registerEntityRenderingHandler(ExplosiveTagEntities.BEE_BOMB, BeeRenderer::new);
        }
    }

    static final ResourceLocation BEE_TEXTURE =
            new ResourceLocation("iceeramen", "textures/entity/explosive_tag/kamizuru_bee.png");
    static final ResourceLocation WING_TEXTURE =
            new ResourceLocation("iceeramen", "textures/entity/explosive_tag/kamizuru_bee_wing.png");
    static final ResourceLocation SWARM_TEXTURE =
            new ResourceLocation("iceeramen", "textures/effects/kamizuru_bee_speck.png");

    /**
     * Both render types are built once when the class loads and are shared by every BeeRenderer;
     * SWARM comes from the custom speckleCutout factory, and its name string identifies that type.
     */
    private static final RenderType BEE_BODY = RenderType.func_228640_c_(BEE_TEXTURE);
    private static final RenderType BEE_WINGS = RenderType.func_228644_e_(WING_TEXTURE);
    private static final RenderType SWARM = TagPaperRenderer.TagRenderTypes.speckleCutout(
            "iceeramen_kamizuru_bee_specks", SWARM_TEXTURE);

    public static final class TagRenderer extends EntityRenderer<ExplosiveTagEntity> {

        TagRenderer(EntityRendererManager manager) {
            super(manager);
            // A zero shadow radius means no ground shadow is drawn under the paper; the vest and
            // bee renderers do the same.
            this.field_76989_e = 0.0F;
        }

        @Override
        public void func_225623_a_(ExplosiveTagEntity tag, float entityYaw, float partialTicks, MatrixStack stack,
                IRenderTypeBuffer buffers, int light) {
            // Tick count plus the partial tick gives a continuous clock, so the sine-driven
            // motions below advance smoothly between ticks.
            float time = tag.field_70173_aa + partialTicks;
            float flight = tag.getFlightProgress(partialTicks);
            float heading = tag.getPaperYaw() * ((float) Math.PI / 180F);

            Vector3d center;
            float yaw;
            float flipPitch;
            float flipRoll;
            // While flight is below 1 the paper is drawn along its throw path; otherwise it has
            // landed and sits at the entity origin.
            if (flight < 1.0F) {
                // The throw origin minus the entity's interpolated position puts the origin in the
                // same entity-relative space the matrix stack is already in, so the path goes from
                // that point at flight 0 to the entity itself at flight 1.
                Vector3d from = tag.getThrowOrigin()
                        .func_178788_d(lerpPosition(tag, partialTicks));
                // eased approach from the throw origin with a parabolic hump that
                // grows with the throw distance
                double eased = 1.0 - Math.pow(1.0 - flight, 1.6);
                // The hump height scales with the throw distance. With a 10-block throw at flight
                // 0.5, arc is 1.15, eased is about 0.67, and the center sits at about 0.33 of the
                // way back toward the origin and 1.15 blocks up.
                double arc = 0.55 + 0.06 * from.func_72433_c();
                center = from.func_186678_a(1.0 - eased).func_72441_c(
                        0.0, arc * 4.0 * flight * (1.0 - flight), 0.0);
                // tumble: heavy spins early, settling toward a flat fall
                float spin = (1.0F - flight) * (1.0F - flight);
                // spin is 1 at launch (an extra 3π of yaw) and falls to 0 at flight 1. It matches
                // the landed branch's plain heading, so nothing snaps at touchdown.
                yaw = heading + spin * (float) Math.PI * 3.0F;
                flipPitch = MathHelper.func_76126_a(time * 1.9F) * 0.9F * spin + 0.25F * spin;
                flipRoll = MathHelper.func_76134_b(time * 1.5F + 0.7F) * 0.6F * spin;
            } else {
                // A brief bounce after landing: s climbs from 0 to 1 over 3 ticks past
                // getFlightTicks, and the lift 0.02·(1−s)·sin(sπ) is zero at both ends. For
                // example, s = 0.5 gives 0.01.
                center = new Vector3d(0.0, 0.02 * (1.0F - MathHelper.func_76131_a(
                        (time - tag.getFlightTicks()) / 3.0F, 0.0F, 1.0F))
                        * MathHelper.func_76126_a(MathHelper.func_76131_a(
                                (time - tag.getFlightTicks()) / 3.0F, 0.0F, 1.0F) * (float) Math.PI), 0.0);
                yaw = heading;
                flipPitch = 0.0F;
                flipRoll = 0.0F;
            }

            boolean lit = tag.isLit(partialTicks);
            float burn = tag.getBurnProgress(partialTicks);
            // Squaring burn keeps the glow faint early and strong near the end. While racing, heat
            // cannot drop below a pulse that swings between 0.3 and 1.0.
            float heat = burn * burn;
            if (tag.isRacing()) {
                // racing: the whole paper flares
                heat = Math.max(heat, 0.65F + 0.35F * MathHelper.func_76126_a(time * 3.1F));
            }

            // blast anticipation over the last ticks: the paper lifts slightly and a
            // gather star is drawn above it
            int ticksLeft = tag.getDetonateTick() - tag.field_70173_aa;
            float anticipation = lit ? ExplosiveTagBlastTimeline.anticipation(ticksLeft) : 0.0F;
            if (anticipation > 0.0F) {
                center = center.func_72441_c(0.0, 0.04 * anticipation, 0.0);
            }
            TagPaperRenderer.Frame frame = paperFrame(center, yaw, flipPitch, flipRoll);
            // The fifth argument scales the paper (the vest passes 0.72 and the bee 0.38), so
            // anticipation shrinks the tag to 70% at full strength. Heat is raised to at least the
            // anticipation level.
            TagPaperRenderer.draw(stack, buffers, light, frame, 1.0 - 0.3 * anticipation,
                    burn, lit, Math.max(heat, anticipation), time, tag.getVisualSeed(), anticipation);
            if (anticipation > 0.0F) {
                // The active camera's position minus the entity's interpolated position puts the
                // camera in the same entity-relative space as center, which is what drawGatherStar
                // works in.
                Vector3d camera = field_76990_c.field_217783_c.func_216785_c()
                        .func_178788_d(lerpPosition(tag, partialTicks));
                // The star rises from 0.06 to 0.14 above the paper and grows from 0.05 to 0.20 as
                // anticipation goes from 0 to 1. It is seeded with the integer tick.
                ExplosiveTagBlastRenderer.drawGatherStar(stack, buffers,
                        center.func_72441_c(0.0, 0.06 + 0.08 * anticipation, 0.0),
                        camera, 0.05F + 0.15F * anticipation, tag.field_70173_aa);
            }
            super.func_225623_a_(tag, entityYaw, partialTicks, stack, buffers, light);
        }

        @Override
        public ResourceLocation func_110775_a(ExplosiveTagEntity entity) {
            return TagPaperRenderer.PAPER_TEXTURE;
        }
    }

    /** Paper frame from the flat-fall yaw plus the in-flight tumble flip. */
    static TagPaperRenderer.Frame paperFrame(Vector3d center, float yaw, float pitch, float roll) {
        // right and up both lie in the horizontal plane and are perpendicular, with world UP as
        // the normal, so an untilted paper lies flat. At yaw 0, right is +X, up is +Z and the
        // normal is +Y.
        Vector3d right = new Vector3d(MathHelper.func_76134_b(yaw), 0.0, MathHelper.func_76126_a(yaw));
        Vector3d up = new Vector3d(-MathHelper.func_76126_a(yaw), 0.0, MathHelper.func_76134_b(yaw));
        Vector3d normal = UP;
        // forward tumble: rotate the up/normal basis about the right axis
        if (pitch != 0.0F) {
            // Pitch rotates up and normal together about the right axis (a 2D rotation of that
            // pair), which keeps the basis orthonormal. Roll is applied after pitch and uses the
            // already tilted normal.
            Vector3d nup = up.func_186678_a(MathHelper.func_76134_b(pitch))
                    .func_178787_e(normal.func_186678_a(MathHelper.func_76126_a(pitch)));
            normal = normal.func_186678_a(MathHelper.func_76134_b(pitch))
                    .func_178788_d(up.func_186678_a(MathHelper.func_76126_a(pitch)));
            up = nup;
        }
        // roll: rotate the right/normal basis about the tumbled up axis
        if (roll != 0.0F) {
            Vector3d nright = right.func_186678_a(MathHelper.func_76134_b(roll))
                    .func_178787_e(normal.func_186678_a(MathHelper.func_76126_a(roll)));
            normal = normal.func_186678_a(MathHelper.func_76134_b(roll))
                    .func_178788_d(right.func_186678_a(MathHelper.func_76126_a(roll)));
            right = nright;
        }
        return new TagPaperRenderer.Frame(center, right, up, normal);
    }

    /**
     * Shared world-up vector. It is the flat normal in paperFrame and the upright up axis in the
     * vest and hanging frames; it is initialised when the class loads, before any of these methods
     * can run.
     */
    private static final Vector3d UP = new Vector3d(0.0, 1.0, 0.0);

    /** World position of an entity at the frame's partial tick, as a vector. */
    static Vector3d lerpPosition(Entity entity, float partialTicks) {
        // Each coordinate blends the previous-tick position toward the current one by partialTicks
        // (0 gives last tick, 1 gives now). Renderers subtract this from world positions to get
        // offsets from the entity origin the stack is placed at.
        return new Vector3d(
                MathHelper.func_219803_d(partialTicks, entity.field_70142_S, entity.func_226277_ct_()),
                MathHelper.func_219803_d(partialTicks, entity.field_70137_T, entity.func_226278_cu_()),
                MathHelper.func_219803_d(partialTicks, entity.field_70136_U, entity.func_226281_cx_()));
    }

    public static final class VestRenderer extends EntityRenderer<TagVestEntity> {

        VestRenderer(EntityRendererManager manager) {
            super(manager);
            this.field_76989_e = 0.0F;
        }

        @Override
        public void func_225623_a_(TagVestEntity vest, float entityYaw, float partialTicks, MatrixStack stack,
                IRenderTypeBuffer buffers, int light) {
            // No wearer, or a wearer flagged as removed, means nothing is drawn this frame,
            // including the gather star.
            LivingEntity wearer = vest.resolveOwner();
            if (wearer == null || wearer.field_70128_L) {
                return;
            }
            // Offsets are built from the wearer's interpolated position rather than the vest's, so
            // the papers stay on the body even if the vest entity's own position lags.
            Vector3d base = lerpPosition(wearer, partialTicks)
                    .func_178788_d(lerpPosition(vest, partialTicks));
            float bodyYaw = MathHelper.func_219799_g(partialTicks,
                    wearer.field_70760_ar, wearer.field_70761_aq);
            float yawRadians = bodyYaw * ((float) Math.PI / 180F);
            // body-relative forward and right axes
            Vector3d forward = new Vector3d(-MathHelper.func_76126_a(yawRadians), 0.0,
                    MathHelper.func_76134_b(yawRadians));
            Vector3d wearerRight = new Vector3d(-MathHelper.func_76134_b(yawRadians), 0.0,
                    -MathHelper.func_76126_a(yawRadians));
            float time = vest.field_70173_aa + partialTicks;
            // heat ramps up over the last 10 ticks before the blast
            float countdown = MathHelper.func_76131_a(
                    (time - (TagVestEntity.blastTick() - 10)) / 10.0F, 0.0F, 1.0F);
            int ticksLeft = TagVestEntity.blastTick() - vest.field_70173_aa;
            // Unlike the thrown tag, the vest's anticipation does not depend on any slot being
            // lit.
            float anticipation = ExplosiveTagBlastTimeline.anticipation(ticksLeft);
            for (int i = 0; i < TagPaperGeometry.vestSlotCount(); i++) {
                // slot holds a right offset, a height, a forward offset and a fourth value. A
                // fourth value above 90 marks a back slot, whose normal points backward.
                double[] slot = TagPaperGeometry.vestSlot(i, wearer.func_213302_cg());
                boolean back = slot[3] > 90.0;
                Vector3d normal = back ? forward.func_186678_a(-1.0) : forward;
                // Front papers use the wearer's left as their right, and back papers use the
                // wearer's right. Either way the paper's right matches a viewer facing that side,
                // so the print isn't mirrored.
                Vector3d paperRight = back ? wearerRight : wearerRight.func_186678_a(-1.0);
                Vector3d center = base
                        .func_178787_e(wearerRight.func_186678_a(slot[0]))
                        .func_72441_c(0.0, slot[1], 0.0)
                        .func_178787_e(forward.func_186678_a(slot[2]));
                // slots that haven't started unfolding stay hidden
                float unfold = vest.unfold(i, partialTicks);
                if (unfold <= 0.0F) {
                    continue;
                }
                // The frame is built only for slots that have started to unfold; the slot index
                // and side pick the hinge edge.
                TagPaperRenderer.Frame frame = unfoldFrame(center, paperRight, normal,
                        slot[0], back, unfold);
                boolean lit = vest.isLit(i, partialTicks);
                float burn = vest.burn(i, partialTicks);
                // Near the blast, each slot's glow pulses between 0.4 and 1.0 times countdown,
                // phase-shifted by its index so the papers flicker out of step. The result is
                // never below burn squared.
                float heat = Math.max(burn * burn,
                        countdown * (0.7F + 0.3F * MathHelper.func_76126_a(time * 3.4F + i)));
                // Adding i·977 to the seed gives each slot its own visual variation.
                TagPaperRenderer.draw(stack, buffers, light, frame, 0.72,
                        burn, lit, heat, time, vest.getVisualSeed() + i * 977, anticipation);
            }
            if (anticipation > 0.0F) {
                // The star sits 58% of the wearer's height up and 0.42 in front of the body. Its
                // size grows from 0.10 to 0.36 with anticipation.
                Vector3d chest = base.func_72441_c(0.0, wearer.func_213302_cg() * 0.58, 0.0)
                        .func_178787_e(forward.func_186678_a(0.42));
                Vector3d camera = field_76990_c.field_217783_c.func_216785_c()
                        .func_178788_d(lerpPosition(vest, partialTicks));
                ExplosiveTagBlastRenderer.drawGatherStar(stack, buffers, chest,
                        camera, 0.10F + 0.26F * anticipation, vest.field_70173_aa);
            }
            super.func_225623_a_(vest, entityYaw, partialTicks, stack, buffers, light);
        }

        /**
         * The angle is 85° at unfold 0 and 0° at unfold 1. Unfold 0.5 gives a smoothed 0.5 and so
         * 42.5°.
         */
        private static TagPaperRenderer.Frame unfoldFrame(Vector3d center, Vector3d paperRight,
                Vector3d normal, double slotRight, boolean back, float unfold) {
            // swings the paper about a vertical hinge from 85 degrees back to flat
            double angle = (1.0 - smooth(unfold))
                    * Math.toRadians(85.0);
            // At a negligible angle the unswung frame is returned directly, which skips the trig.
            if (angle <= 1.0e-4) {
                return new TagPaperRenderer.Frame(center, paperRight, UP, normal);
            }
            boolean wearerRightSide = slotRight > 0.0;
            // hinge edge depends on the body side and front/back placement
            double hingeX = (wearerRightSide ^ back ? -1.0 : 1.0) * 0.15625 * 0.72;
            // The sign is chosen against the hinge side, so in every case the free half swings
            // toward −normal, behind the paper's outward face.
            double sign = -Math.signum(hingeX);
            Vector3d hinge = center.func_178787_e(paperRight.func_186678_a(hingeX));
            Vector3d swungRight = paperRight.func_186678_a(Math.cos(angle))
                    .func_178788_d(normal.func_186678_a(Math.sin(angle) * sign));
            Vector3d swungNormal = normal.func_186678_a(Math.cos(angle))
                    .func_178787_e(paperRight.func_186678_a(Math.sin(angle) * sign));
            // The center is rebuilt from the hinge point, so the hinge edge stays fixed while the
            // paper turns. At angle 0 this gives back the original center.
            Vector3d swungCenter = hinge.func_178788_d(swungRight.func_186678_a(hingeX));
            return new TagPaperRenderer.Frame(swungCenter, swungRight, UP, swungNormal);
        }

        /**
         * Clamped smoothstep, 3t² − 2t³: it maps 0, 0.5 and 1 to themselves and has zero slope at
         * both ends, so the unfold eases in and out.
         */
        private static float smooth(float value) {
            float t = MathHelper.func_76131_a(value, 0.0F, 1.0F);
            return t * t * (3.0F - 2.0F * t);
        }

        @Override
        public ResourceLocation func_110775_a(TagVestEntity entity) {
            return TagPaperRenderer.PAPER_TEXTURE;
        }
    }

    /**
     * Kamizuru bee bomb: the bug model with beating wings, a hanging tag unless it
     * is a stinger, a speck swarm and escort bees that thin out with camera distance.
     */
    public static final class BeeRenderer extends EntityRenderer<KamizuruBeeBombEntity> {

        BeeRenderer(EntityRendererManager manager) {
            super(manager);
            this.field_76989_e = 0.0F;
        }

        /**
         * The most escort bees drawn; this count is used only within 20 blocks of the camera.
         */
        private static final int ESCORTS = 7;

        /**
         * One model per renderer instance, reused for the main bee and every escort; the static
         * renderBee receives it as a parameter.
         */
        private final AburameBugModel bugModel = new AburameBugModel();

        @Override
        public void func_225623_a_(KamizuruBeeBombEntity bee, float entityYaw, float partialTicks,
                MatrixStack stack, IRenderTypeBuffer buffers, int light) {
            float time = bee.field_70173_aa + partialTicks;
            int seed = bee.getVisualSeed();
            float yaw = MathHelper.func_219799_g(partialTicks, bee.field_70126_B, bee.field_70177_z);
            float pitch = MathHelper.func_219799_g(partialTicks, bee.field_70127_C, bee.field_70125_A);
            // Adding 90° to the yaw makes fwd equal (−sin yaw, 0, cos yaw), the same forward
            // convention the vest uses.
            float heading = (yaw + 90.0F) * ((float) Math.PI / 180F);
            Vector3d fwd = new Vector3d(MathHelper.func_76134_b(heading), 0.0, MathHelper.func_76126_a(heading));
            // Small seeded jitter of up to 0.05 horizontally and 0.045 vertically, each axis on
            // its own frequency, so bees sharing a tick don't buzz in sync.
            Vector3d buzz = new Vector3d(
                    MathHelper.func_76126_a(time * 1.37F + seed) * 0.05,
                    MathHelper.func_76126_a(time * 2.11F + seed * 0.5F) * 0.045,
                    MathHelper.func_76134_b(time * 1.73F + seed) * 0.05);

            // The distance from the active camera to the bee drives all of the detail cutoffs
            // below: the swarm within 64 blocks, escorts within 36 and escort wings within 14.
            double camDist = Minecraft.func_71410_x().field_71460_t.func_215316_n()
                    .func_216785_c().func_72438_d(lerpPosition(bee, partialTicks));
            // speck swarm around the bee, skipped when far from the camera
            if (camDist < 64.0) {
                renderSwarmCell(stack, buffers.getBuffer(SWARM), bee, time, seed, camDist);
            }

            // The push and pop keep the buzz offset and the 1.5 body scale from reaching the tag
            // and escorts, which apply their own offsets.
            stack.func_227860_a_();
            stack.func_227861_a_(buzz.field_72450_a, buzz.field_72448_b, buzz.field_72449_c);
            renderBee(stack, buffers, bugModel, fwd, pitch, 1.5F, time, seed, light, true);
            stack.func_227865_b_();

            // the hanging tag; a stinger carries none
            if (!bee.isStinger()) {
                float fuse = bee.getFuseProgress(partialTicks);
                boolean armed = bee.isArmed(partialTicks);
                // The tag hangs 0.2 below and slightly behind the jittered bee, so it moves with
                // the buzz.
                Vector3d attach = buzz.func_72441_c(0.0, -0.2, 0.0)
                        .func_178787_e(fwd.func_186678_a(-0.04));
                // gentle sway under the bee
                float swing = MathHelper.func_76126_a(time * 0.9F + seed) * 0.35F;
                TagPaperRenderer.Frame slip = hangingFrame(attach, heading + swing);
                // Burn stays 0 until fuse reaches 0.15 and then maps linearly to 1 at fuse 1; a
                // fuse of 0.575 gives 0.5. Unarmed bees show no burn.
                float burn = armed ? MathHelper.func_76131_a(
                        (fuse - 0.15F) / 0.85F, 0.0F, 1.0F) : 0.0F;
                TagPaperRenderer.draw(stack, buffers, light, slip, 0.38,
                        burn, armed, fuse * fuse, time, seed);
            }

            // Seven escorts within 20 blocks, three up to 36, none beyond that.
            int escorts = camDist < 20.0 ? ESCORTS : camDist < 36.0 ? 3 : 0;
            for (int i = 0; i < escorts; i++) {
                Vector3d e;
                // Stepping by about 2.4 radians per index spreads the escorts around the ring
                // without clustering.
                double phase = i * 2.399963 + seed * 0.001;
                // hash01 makes the radius a fixed 0.26 to 0.58 per escort, and the angular speed
                // 0.21 to 0.35 rad per tick. Odd-indexed escorts circle the opposite way.
                double radius = 0.26 + hash01(seed, i) * 0.32;
                double orbit = phase + time * (0.21 + hash01(seed, i + 31) * 0.14)
                        * (i % 2 == 0 ? 1.0 : -1.0);
                e = new Vector3d(
                        Math.cos(orbit) * radius,
                        Math.sin(time * 0.33 + phase * 1.7) * radius * 0.55,
                        Math.sin(orbit) * radius);
                // escorts face along their orbit, biased toward the bee's heading
                Vector3d tangent = new Vector3d(-Math.sin(orbit), 0.0, Math.cos(orbit))
                        .func_178787_e(fwd.func_186678_a(1.2));
                stack.func_227860_a_();
                stack.func_227861_a_(e.field_72450_a, e.field_72448_b, e.field_72449_c);
                // Escorts are drawn at a third of the main bee's scale, with time offset 3 ticks
                // per index so their wings beat out of step.
                renderBee(stack, buffers, bugModel, tangent.func_72432_b(),
                        0.0F, 0.5F, time + i * 3.0F, seed + i, light, camDist < 14.0);
                stack.func_227865_b_();
            }

            super.func_225623_a_(bee, entityYaw, partialTicks, stack, buffers, light);
        }

        private static void renderBee(MatrixStack stack, IRenderTypeBuffer buffers,
                AburameBugModel bugModel, Vector3d forward, float pitch, float scale,
                float time, int seed, int light, boolean wings) {
            // The bearing turns the model about the vertical axis, in radians, to face forward.
            // Pitch is then applied in degrees, clamped to ±50 so a steep dive doesn't flip the
            // bug.
            float bearing = (float) Math.atan2(-forward.field_72449_c, forward.field_72450_a);
            stack.func_227860_a_();
            stack.func_227863_a_(Vector3f.field_229181_d_.func_229193_c_(bearing));
            stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(
                    MathHelper.func_76131_a(pitch, -50.0F, 50.0F)));
            stack.func_227862_a_(scale, scale, scale);
            stack.func_227860_a_();
            // The inner push flips X and Y and lifts the model so it draws upright. It is popped
            // before the wings, which therefore use the unflipped, rotated and scaled pose.
            stack.func_227861_a_(0.0, 1.4375, 0.0);
            stack.func_227862_a_(-1.0F, -1.0F, 1.0F);
            bugModel.func_225598_a_(stack, buffers.getBuffer(BEE_BODY), light,
                    OverlayTexture.field_229196_a_, 1.0F, 1.0F, 1.0F, 1.0F);
            stack.func_227865_b_();
            // wings are skipped for escorts seen from further away
            if (wings) {
                // The beat swings ±0.6 rad on top of a 0.35 rad base. One shared buffer serves
                // both wings, and side −1 mirrors the second.
                float beat = MathHelper.func_76126_a(time * 4.1F + seed) * 0.6F;
                IVertexBuilder wingBuffer = buffers.getBuffer(BEE_WINGS);
                drawWing(stack, wingBuffer, light, 1.0F, beat);
                drawWing(stack, wingBuffer, light, -1.0F, beat);
            }
            stack.func_227865_b_();
        }

        /**
         * One translucent wing quad; side mirrors it across the body and the beat
         * rotates it about the X axis.
         */
        private static void drawWing(MatrixStack stack, IVertexBuilder buffer, int light,
                float side, float beat) {
            stack.func_227860_a_();
            // wing root on the bee's back
            stack.func_227861_a_(0.02, 0.07, 0.0);
            // The rotation about the X axis is −side·(0.35 + beat), so the two wings lift
            // symmetrically.
            stack.func_227863_a_(Vector3f.field_229179_b_.func_229193_c_(-side * (0.35F + beat)));
            Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
            Matrix3f normal = stack.func_227866_c_().func_227872_b_();
            // A negative side makes the tip coordinates negative, which mirrors the quad across
            // the body. The trailing vertex sits at 85% length, which tapers the wing.
            float length = 0.17F * side;
            wingVertex(buffer, matrix, normal, 0.03F, 0.0F, 0.0F, 0.0F, 1.0F, light);
            wingVertex(buffer, matrix, normal, -0.09F, 0.0F, 0.0F, 1.0F, 1.0F, light);
            wingVertex(buffer, matrix, normal, -0.11F, 0.0F, length, 1.0F, 0.0F, light);
            wingVertex(buffer, matrix, normal, 0.01F, 0.0F, length * 0.85F, 0.0F, 0.0F, light);
            stack.func_227865_b_();
        }

        private static void wingVertex(IVertexBuilder buffer, Matrix4f matrix, Matrix3f normal,
                float x, float y, float z, float u, float v, int light) {
            // A pale bluish tint with alpha 150 makes the wing partly see-through. The fixed up
            // normal is turned by the pose's normal matrix.
            buffer.func_227888_a_(matrix, x, y, z).func_225586_a_(235, 240, 255, 150)
                    .func_225583_a_(u, v).func_227891_b_(OverlayTexture.field_229196_a_)
                    .func_227886_a_(light).func_227887_a_(normal, 0.0F, 1.0F, 0.0F).func_181675_d();
        }

        /** Upright frame for the tag hanging under the bee. */
        private static TagPaperRenderer.Frame hangingFrame(Vector3d attachment, float heading) {
            // With no swing the normal equals the bee's fwd, so the upright tag faces along the
            // heading. The right axis is the perpendicular in the horizontal plane.
            Vector3d normal = new Vector3d(MathHelper.func_76134_b(heading), 0.0,
                    MathHelper.func_76126_a(heading));
            Vector3d right = new Vector3d(-MathHelper.func_76126_a(heading), 0.0,
                    MathHelper.func_76134_b(heading));
            return new TagPaperRenderer.Frame(attachment, right, UP, normal);
        }

        /**
         * Camera-facing speck quads orbiting the bee; fewer specks further from the
         * camera, and the cloud widens over the first ticks.
         */
        private static void renderSwarmCell(MatrixStack stack, IVertexBuilder buffer,
                KamizuruBeeBombEntity bee, float time, int seed, double camDist) {
            // 16 specks within 16 blocks, 11 within 32, otherwise 7.
            int crows = camDist < 16.0 ? 16 : camDist < 32.0 ? 11 : 7;
            // The cloud's reach factor grows from about 0.22 at spawn to 0.62 by tick 12.
            double speed = 0.62 * (0.35 + 0.65 * MathHelper.func_76131_a(time / 12.0F, 0.0F, 1.0F));
            // speck size grows with distance, with a floor
            float spr = (float) Math.max(0.05, camDist * 0.0032);
            ActiveRenderInfo ci = Minecraft.func_71410_x().field_71460_t.func_215316_n();
            // Both axes are copies of camera vectors. Crossing up with the view direction gives a
            // sideways axis, so every speck quad faces the camera, with a height 0.62 times its
            // width.
            Vector3f camUp = ci.func_227997_m_().func_229195_e_();
            Vector3f camLeft = camUp.func_229195_e_();
            camLeft.func_195896_c(ci.func_227996_l_());
            camLeft.func_195898_a(spr);
            camUp.func_195898_a(spr * 0.62F);
            Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
            Matrix3f normal = stack.func_227866_c_().func_227872_b_();
            for (int i = 0; i < crows; i++) {
                double a0 = i * 2.399963 + seed * 0.013; // golden angle
                // hash01 gives each speck fixed traits: angular speed 0.17 to 0.29, reach 45% to
                // 100% of speed, and its own vertical bob rate.
                double outward = 0.17 + hash01(seed, i + 7) * 0.12;
                double reach = speed * (0.45 + 0.55 * hash01(seed, i + 13));
                double phase = a0 + time * outward * (i % 2 == 0 ? 1.0 : -1.0);
                double cx = Math.cos(phase) * reach + Math.sin(time * 0.53 + a0 * 3.1) * 0.06;
                double cy = Math.sin(time * (0.29 + 0.1 * hash01(seed, i + 19)) + a0 * 1.7) * reach * 0.55;
                double cz = Math.sin(phase) * reach + Math.cos(time * 0.47 + a0 * 2.3) * 0.06;
                // two-frame flap, offset per speck
                int beat = (int) (time * 2.6F + i * 1.7F) % 2;
                float u0 = beat == 1 ? 0.5F : 0.0F;
                float u1 = u0 + 0.5F;
                // mirror every other speck
                if (i % 2 == 1) {
                    float t = u0;
                    u0 = u1;
                    u1 = t;
                }
                float wx = (float) cx;
                float wy = (float) cy;
                float wz = (float) cz;
                // The four corners are center ± left ± up. They cover the texture band from v
                // 0.125 to 0.75.
                swarmVertex(buffer, matrix, normal,
                        wx + camLeft.func_195899_a() - camUp.func_195899_a(),
                        wy + camLeft.func_195900_b() - camUp.func_195900_b(),
                        wz + camLeft.func_195902_c() - camUp.func_195902_c(), u0, 0.75F);
                swarmVertex(buffer, matrix, normal,
                        wx - camLeft.func_195899_a() - camUp.func_195899_a(),
                        wy - camLeft.func_195900_b() - camUp.func_195900_b(),
                        wz - camLeft.func_195902_c() - camUp.func_195902_c(), u1, 0.75F);
                swarmVertex(buffer, matrix, normal,
                        wx - camLeft.func_195899_a() + camUp.func_195899_a(),
                        wy - camLeft.func_195900_b() + camUp.func_195900_b(),
                        wz - camLeft.func_195902_c() + camUp.func_195902_c(), u1, 0.125F);
                swarmVertex(buffer, matrix, normal,
                        wx + camLeft.func_195899_a() + camUp.func_195899_a(),
                        wy + camLeft.func_195900_b() + camUp.func_195900_b(),
                        wz + camLeft.func_195902_c() + camUp.func_195902_c(), u0, 0.125F);
            }
        }

        private static void swarmVertex(IVertexBuilder buffer, Matrix4f matrix, Matrix3f normal,
                float x, float y, float z, float u, float v) {
            // 15728880 is the packed full-bright light value, so specks don't darken in shade.
            buffer.func_227888_a_(matrix, x, y, z).func_225586_a_(255, 255, 255, 255)
                    .func_225583_a_(u, v).func_227891_b_(OverlayTexture.field_229196_a_)
                    .func_227886_a_(15728880).func_227887_a_(normal, 0.0F, 1.0F, 0.0F).func_181675_d();
        }

        private static float wrap(float value) {
            // Returns the fractional part, always in [0, 1); −0.25 gives 0.75.
            return value - (float) Math.floor(value);
        }

        private static double hash01(int seed, int salt) {
            // A deterministic pseudo-random value in [0, 1) from a sine of seed and salt. The same
            // inputs always give the same value, so per-speck and per-escort traits stay stable
            // from frame to frame.
            double value = Math.sin(seed * 12.9898 + salt * 78.233) * 43758.5453;
            return value - Math.floor(value);
        }

        @Override
        public ResourceLocation func_110775_a(KamizuruBeeBombEntity entity) {
            return BEE_TEXTURE;
        }
    }
}
