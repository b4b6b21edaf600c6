/*
 * Draws the drill and daze entities on the client as textured quads cut from one sprite sheet,
 * with every vertex placed relative to the entity's interpolated position. Each renderer runs its
 * effect twice through a Pen: pass 0 writes to the translucent SHADE type with rim set, and pass 1
 * writes to the additive GLOW type. The effect methods build world-space centres from the owner's
 * gauntlet mouth or the target's head, then call ring, billboard and ribbon, which decide per pass
 * what to emit before quad writes the vertices. Timing comes from the entity's tick count plus the
 * partial tick, so each frame's shape is a pure function of age and the entity's reported release,
 * end and charge state. ModelRegisterHandler ties both renderers to their entity types when model
 * registration fires.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.jutsu.DosuEchoDrill;
import net.mcreator.iceeramen.systems.jutsu.DosuEchoMath;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/**
 * Client draw code for the Dosu sound-wave drill and its daze effect.
 *
 * <p>Each effect is drawn twice: a translucent shade pass that outlines
 * rings and stars, then an additive glow pass.
 *
 * <p>The drill shows a tell (rings travelling out from the gauntlet),
 * the released wave (expanding rings plus radial streaks), a fizzle
 * when broken, and a flash when parried.
 *
 * <p>The daze shows pulses at the target's ears and stars circling
 * above its head, scaled to body height and fading with the daze
 * strength.
 */
@OnlyIn(Dist.CLIENT)
public final class DosuEchoRenderers {
    /**
     * One sheet backs both render types and is also what each renderer reports as its texture; the
     * UV cell arrays below select sprites on it.
     */
    public static final ResourceLocation SHEET = new ResourceLocation(
            "iceeramen", "textures/entity/dosu_echo/dosu_echo.png");

    // Additive glow pass on the shared sheet (UV cells pick the sprite).
    private static final RenderType GLOW = Types.additive(
            "iceeramen_dosu_echo_glow", SHEET);
    // Translucent shade pass drawn before the glow.
    private static final RenderType SHADE = Types.translucent(
            "iceeramen_dosu_echo_rim", SHEET);
    /**
     * Shade-pass outline sizes: a RING outline is drawn 8% wider than its ring, a STAR outline 30%
     * wider than its star.
     */
    private static final float RIM_RING_SCALE = 1.08F;
    private static final float RIM_GLINT_SCALE = 1.3F;
    /**
     * Shade-pass alpha multipliers: the dark outline uses RIM_ALPHA and the coloured copy uses
     * BODY_ALPHA, both applied to the caller's alpha.
     */
    private static final float RIM_ALPHA = 0.42F;
    private static final float BODY_ALPHA = 0.55F;
    /**
     * UV cells as {u0, v0, u1, v1}; the sheet splits into four columns and two rows, so RING,
     * SOFT, WAVE and BAND are the top row left to right, and ARC and STAR take the right two cells
     * of the bottom row. ring and billboard compare these arrays by reference, so only these exact
     * instances trigger their shade-pass handling.
     */
    private static final float[] RING  = {0f ,    0f, 0.25f, 0.5f};
    private static final float[] SOFT  = {0.25f,  0f, 0.5f,  0.5f};
    private static final float[] WAVE  = {0.5f,   0f, 0.75f, 0.5f};
    private static final float[] BAND  = {0.75f,  0f, 1f,    0.5f};
    private static final float[] ARC   = {0.5f,  0.5f, 0.75f, 1f};
    private static final float[] STAR  = {0.75f, 0.5f, 1f,    1f};

    /**
     * Lifetime in ticks of each tell ring; a ring born at tick b is drawn only while age is in [b,
     * b + 7).
     */
    private static final float TELL_RING_LIFE = 7f;
    /**
     * Written as the light value on every vertex in quad; the light argument the renderers receive
     * is never used.
     */
    private static final int   FULL_BRIGHT = 0x00F000F0;

    /**
     * Holds only static helpers and nested classes, so it is never instantiated.
     */
    private DosuEchoRenderers() {
    }

    // ------------------------------------------------------------------
    // Client tick: register the owner for the story pose.
    // ------------------------------------------------------------------

    /** Drill entity tick: registers the owner while the drill has a pose rig. */
    public static void tickClient(DosuEchoDrill.DrillEntity drillEntity) {
        // Registration needs both an owner and a non-null pose rig for the current tick count; a
        // drill without a rig leaves the pose state untouched.
        net.minecraft.entity.LivingEntity owner = drillEntity.getOwnerEntity();
        if (owner != null
                && drillEntity.storyPoseRig(drillEntity.field_70173_aa) != null) {
            net.mcreator.iceeramen.client.render.jutsu
                    .StoryNpcPoseClientState.register(owner.func_145782_y(), drillEntity);
        }
    }

    // ------------------------------------------------------------------
    // Shared gauntlet math: the mouth follows the arm rig.
    // ------------------------------------------------------------------

    static Vector3d mouth(net.minecraft.entity.LivingEntity owner,
            @Nullable float[] rig, float pt) {
        // With no rig the fixed release-pose gauntlet offset is used, which is how renderWave
        // keeps the wave anchored to one pose; otherwise the offset follows the rig so the tell
        // and parry track the animated arm.
        double[] local = rig == null ? DosuEchoMath.releaseGauntlet()
                : DosuEchoMath.gauntlet(rig);
        return net.mcreator.iceeramen.systems.jutsu.KinBellEntities
                .bodyPoint(owner, local, pt);
    }

    // ------------------------------------------------------------------
    // Drill renderer
    // ------------------------------------------------------------------

    /** The drill renderer: tell / wave / broken fizzle / parried. */
    public static final class DrillRenderer
            extends EntityRenderer<DosuEchoDrill.DrillEntity> {

        /**
         * Renderer for the drill entity; it draws nothing of its own body and only emits effect
         * quads positioned around the owner.
         */
        public DrillRenderer(EntityRendererManager manager) {
            super(manager);
            this.field_76989_e = 0f; // no shadow
        }

        /**
         * Returns true for every camera and position, so the ClippingHelper never decides whether
         * the drill is drawn; the effect can reach well beyond the entity's own position.
         */
        @Override
        public boolean func_225626_a_(
                DosuEchoDrill.DrillEntity drillEntity,
                ClippingHelper camera, double x, double y, double z) {
            return true;
        }

        @Override
        public ResourceLocation func_110775_a(
                DosuEchoDrill.DrillEntity drillEntity) {
            return SHEET;
        }

        /**
         * Skips drawing entirely when the owner is gone, since every effect is anchored to the
         * owner's gauntlet. age carries the partial tick so motion is smooth between ticks, and
         * the same entityPos is used in both passes so shade and glow quads line up.
         */
        @Override
        public void func_225623_a_(
                DosuEchoDrill.DrillEntity drillEntity, float yaw, float pt,
                MatrixStack poseStack, IRenderTypeBuffer buffers, int light) {
            LivingEntity owner = drillEntity.getOwnerEntity();
            if (owner == null) {
                return;
            }
            float age = drillEntity.field_70173_aa + pt;
            Vector3d entityPos = lerpPos(drillEntity, pt);
            // Shade pass first, then the additive glow pass.
            for (int pass = 0; pass < 2; pass++) {
                Pen builder = Pen.pass(buffers, pass);
                // Mode 1 selects the parry effect; any other mode goes through renderDrill, which
                // picks tell, fizzle or wave from the ages.
                if (drillEntity.getMode() == 1) {
                    renderParry(drillEntity, owner, age, pt, poseStack,
                            builder, entityPos);
                } else {
                    renderDrill(drillEntity, owner, age, pt, poseStack,
                            builder, entityPos);
                }
            }
        }
    }

    /**
     * Chooses one of three phases: a negative release age means the drill has not fired, so it
     * shows the fizzle when an end age is set and the drill reports fizzled, and the tell
     * otherwise; once released, renderWave receives ticks since release, e.g. age 23.5 with
     * releaseAge 20 gives since 3.5.
     */
    private static void renderDrill(DosuEchoDrill.DrillEntity drillEntity,
            net.minecraft.entity.LivingEntity owner, float age, float pt,
            MatrixStack poseStack, Pen builder, Vector3d entityPos) {
        Vector3d axis = drillEntity.getHeading();
        int releaseAge = drillEntity.getReleaseAge();
        int fizzleAge = drillEntity.getEndAge();
        // The rig is sampled at the fractional age so the mouth position tracks the arm between
        // ticks.
        float[] rig = drillEntity.storyPoseRig(age);
        Vector3d mouthPos = mouth(owner, rig, pt);

        if (releaseAge < 0 && fizzleAge >= 0
                && drillEntity.isFizzled()) {
            renderBroken(age, fizzleAge, poseStack,
                    builder, entityPos, mouthPos, axis);
        } else if (releaseAge < 0) {
            renderTell(drillEntity, age, poseStack,
                    builder, entityPos, mouthPos, axis);
        } else {
            renderWave(drillEntity, owner, age - releaseAge, pt,
                    poseStack, builder, entityPos, axis);
        }
    }

    // ------------------------------------------------------------------
    // The tell: rings travelling out along the axis + glowing mouth
    // ------------------------------------------------------------------

    private static void renderTell(DosuEchoDrill.DrillEntity drillEntity, float age,
            MatrixStack poseStack,
            Pen builder, Vector3d entityPos, Vector3d mouthPos,
            Vector3d axis) {
        // window ramps the tell's intensity over its first 12 ticks and fade brings the whole tell
        // in over its first 3 ticks, as the divisors set.
        float window = MathHelper.func_76131_a(
                age / 12f, 0f, 1f);
        float fade = MathHelper.func_76131_a(
                age / 3f, 0f, 1f);

        // Glow at the mouth, pulsing with the ring period.
        float beat = DosuEchoMath.ringPeriod(age);
        float warble = 0.5f + 0.5f * MathHelper
                .func_76126_a(age / beat * (float) Math.PI * 2f);
        // Outer mouth glow grows from 0.32 toward 0.70 in size as window rises, scaled a further
        // 85% to 100% by warble; the small inner core sits on top of it.
        billboard(poseStack, builder, entityPos, mouthPos,
                (0.32f + 0.38f * window) * (0.85f + 0.15f * warble),
                SOFT,
                0xB9C3CF, fade * (0.45f + 0.4f * window));
        billboard(poseStack, builder, entityPos, mouthPos,
                0.14f + 0.08f * window, SOFT,
                0xF6F9FC,
                fade * (0.55f + 0.35f * warble));

        // A ring is born every ring period and travels out along the axis.
        int guard = 0;
        // Rings are spawned from tick 1 at intervals given by ringPeriod, stepped from each birth
        // time so a changing period changes the spacing; guard caps the walk at 24 births so the
        // loop stays bounded however small the period gets.
        for (float born = 1f; guard < 24 && born <= age;
                born += DosuEchoMath.ringPeriod(born)) {
            guard += 1;
            float progress = (age - born) / TELL_RING_LIFE;
            if (progress < 0f || progress >= 1f) {
                continue;
            }
            // Ease-out curve: progress 0.5 gives ease 0.75, so a ring at half life sits 0.12 +
            // 0.85 * 0.75 = 0.76 out along the axis with radius 0.1 + 0.42 * 0.75 = 0.415.
            float ease = 1f - (1f - progress) * (1f - progress);
            Vector3d centre = mouthPos.func_178787_e(
                    axis.func_186678_a(0.12 + 0.85 * ease));
            float radius = 0.1f + 0.42f * ease;
            // Alpha falls as (1 - progress)^1.5, e.g. about 0.35 of full at half life, then is
            // scaled by 0.45 to 0.9 as window grows.
            float alpha = (float) Math.pow(1f - progress, 1.5)
                    * (0.45f + 0.45f * window);
            ring(poseStack, builder, entityPos, centre, axis, radius,
                    RING, 0xF6F9FC, alpha);
            ring(poseStack, builder, entityPos, centre, axis,
                    radius * 1.18f, WAVE, 0xB9C3CF, alpha * 0.5f);
        }
        // Charge stars are drawn at full strength throughout the tell.
        charges(drillEntity.getCharges(), age, poseStack, builder, entityPos,
                mouthPos, axis, 1f);
    }

    // ------------------------------------------------------------------
    // Release: expanding sound wave, rings + streaks
    // ------------------------------------------------------------------

    private static void renderWave(DosuEchoDrill.DrillEntity drillEntity,
            net.minecraft.entity.LivingEntity owner, float since,
            float pt, MatrixStack poseStack,
            Pen builder, Vector3d entityPos, Vector3d axis) {
        // Passing a null rig anchors the wave to the release-pose mouth instead of the live arm.
        Vector3d mouthPos = mouth(owner, null, pt);
        // Charges are clamped before use here; e.g. 2 charges give boost 1.5, 7 rings, and an
        // alpha cap of min(1, 0.6 * 1.5) = 0.9.
        int charges = DosuEchoMath.clampCharges(drillEntity.getCharges());
        float boost = 1f + 0.25f * charges;

        // Muzzle flash.
        float flash = MathHelper.func_76131_a(1f - since / 5f, 0f, 1f);
        // As flash drops from 1 to 0 the soft burst widens from 0.5 to 1.4 while the star shrinks
        // from 1.0 to 0.2, both fading with flash.
        billboard(poseStack, builder, entityPos,
                mouthPos, 0.5f + 0.9f * (1f - flash), SOFT,
                0xF6F9FC, flash * 0.85f);
        billboard(poseStack, builder, entityPos,
                mouthPos, 0.2f + 0.8f * flash, STAR,
                0xFFFFFF, flash * 0.75f);

        float life = 8f;
        int rings = 5 + charges;
        Vector3d[] u = basis(axis);
        // Ring i starts 1.4 ticks after ring i - 1 and lives 8 ticks; at since 4, ring 2 has a = 4
        // - 2.8 = 1.2 and ring 3 has a negative age and is skipped.
        for (int i = 0; i < rings; i++) {
            float a = since - i * 1.4f;
            if (a < 0f || a > life) {
                continue;
            }
            // Travelled distance and ring radius at that distance.
            double depth = DosuEchoMath.waveFront(a);
            float radius = (float) DosuEchoMath.waveRadius(depth);
            float t = MathHelper.func_76131_a(a / life, 0f, 1f);
            // Fades with the square of normalised age and with distance: at depth 2.5 the distance
            // factor is 1 - 0.6 * 0.5 = 0.7. Later rings are dimmer by 11% per index.
            float fade = (1f - t * t)
                    * (1f - 0.6f * (float) (depth / 5.0));
            float alpha = fade * (1f - 0.11f * i)
                    * Math.min(1f, 0.6f * boost);
            Vector3d centre = mouthPos.func_178787_e(axis.func_186678_a(depth));
            // The wavefront: a tight rim ring plus one wider follower.
            ring(poseStack, builder, entityPos, centre, axis,
                    radius, RING, 0xF6F9FC, alpha * 0.9f);
            ring(poseStack, builder, entityPos, centre, axis,
                    radius * 1.22f, WAVE, 0xB9C3CF, alpha * 0.35f);
            if (i == 0) {
                // Radial streaks on the lead ring only.
                ring(poseStack, builder, entityPos, centre, axis,
                        radius * 1.35f, WAVE, 0xB9C3CF, alpha * 0.18f);
                // Streak tails start 1.8 behind the front, never behind the mouth, and use the
                // wave radius at that depth so each streak follows the cone of the wave.
                int streaks = 14;
                // Each streak runs back behind the front toward the
                // mouth.
                double back = Math.max(0.0, depth - 1.8);
                float backRadius = (float) DosuEchoMath.waveRadius(back);
                for (int s = 0; s < streaks; s++) {
                    // Fourteen spokes spaced 2π/14 apart, turning slowly at 0.05 rad per tick
                    // since release.
                    double angle = (s + 0.5 * (i % 2)) / streaks
                            * Math.PI * 2d + since * 0.05;
                    Vector3d spoke = u[0].func_186678_a(Math.cos(angle))
                            .func_178787_e(u[1].func_186678_a(Math.sin(angle)));
                    // Both ends are built from the same spoke direction, so each streak lies in
                    // one plane through the axis.
                    Vector3d tail = mouthPos
                            .func_178787_e(axis.func_186678_a(back))
                            .func_178787_e(spoke.func_186678_a(backRadius));
                    Vector3d head = centre
                            .func_178787_e(spoke.func_186678_a(radius));
                    ribbon(poseStack, builder, entityPos, tail, head,
                            0.05f + 0.04f * fade, BAND, 0xF6F9FC,
                            alpha * 0.2f);
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // Broken fizzle
    // ------------------------------------------------------------------

    private static void renderBroken(float age, int fizzleAge,
            MatrixStack poseStack,
            Pen builder, Vector3d entityPos, Vector3d mouthPos,
            Vector3d axis) {
        // q measures the fizzle over 12 ticks from the end age.
        float q = MathHelper.func_76131_a(
                (age - fizzleAge) / 12f, 0f, 1f);
        // Three rings shrinking back into the mouth.
        for (int k = 0; k < 3; k++) {
            // Ring k lags the previous ring by 0.18 of progress and runs 1.6 times faster than q,
            // so the first ring finishes once q reaches 0.625; radius and offset both scale by 1 -
            // p, collapsing into the mouth.
            float p = MathHelper.func_76131_a(q * 1.6f - k * 0.18f, 0f, 1f);
            float radius = (0.5f - 0.12f * k) * (1f - p);
            Vector3d centre = mouthPos.func_178787_e(
                    axis.func_186678_a((0.7 - 0.2 * k) * (1.0 - p)));
            ring(poseStack, builder, entityPos, centre, axis,
                    radius, RING, 0x8E969F,
                    (1f - p) * 0.5f);
        }
        // Short fading spark at the mouth.
        float spark = MathHelper.func_76131_a(
                1f - (age - fizzleAge) / 4f, 0f, 1f);
        // The spark size stays at 0.45; only its alpha fades, over the first 4 ticks after the end
        // age.
        billboard(poseStack, builder, entityPos, mouthPos,
                0.45f, STAR, 0xAEB5BD, spark * 0.6f);
    }

    // ------------------------------------------------------------------
    // Parried: flash and rings at the mouth
    // ------------------------------------------------------------------

    private static void renderParry(DosuEchoDrill.DrillEntity drillEntity,
            net.minecraft.entity.LivingEntity owner, float age,
            float pt, MatrixStack poseStack,
            Pen builder, Vector3d entityPos) {
        // The parry pose is capped at age 8, so the arm holds its final parry pose after that.
        float[] rig = DosuEchoMath
                .parryRig(Math.min(age, 8f));
        Vector3d mouthPos = mouth(owner, rig, pt);
        // Unlike the drill phases, the parry mouth follows the parry rig, not the drill's own pose
        // rig.
        Vector3d axis = drillEntity.getHeading();

        // Clang flash at the mouth, then two rings out along the axis.
        float clang = MathHelper.func_76131_a(
                1f - (age - 1f) / 6f, 0f, 1f)
                * MathHelper.func_76131_a(age / 1.5f, 0f, 1f);
        // clang ramps in over 1.5 ticks and its falling factor reaches zero at age 7, so the flash
        // is short.
        billboard(poseStack, builder, entityPos, mouthPos,
                0.35f + 0.6f * clang, STAR, 0xFFFFFF,
                clang * 0.9f);
        billboard(poseStack, builder, entityPos, mouthPos,
                0.6f, SOFT, 0xF6F9FC, clang * 0.55f);
        for (int k = 0; k < 2; k++) {
            // Ring k starts at age 1 + 2k and lives 8 ticks; at age 5, ring 0 has p 0.5 and ring 1
            // has p 0.25.
            float p = (age - 1f - k * 2f) / 8f;
            if (p < 0f || p >= 1f) {
                continue;
            }
            float ease = 1f - (1f - p) * (1f - p);
            ring(poseStack, builder, entityPos,
                    mouthPos.func_178787_e(axis.func_186678_a(0.1 + 0.5 * ease)), axis,
                    0.12f + 0.7f * ease, RING, 0xF6F9FC,
                    (1f - p) * 0.7f);
        }
        // hum holds the charge stars fully visible until age 10 and fades them to nothing by age
        // 18; charges skips drawing once it is at or below 0.01.
        float hum = MathHelper.func_76131_a(
                1f - (age - 10f) / 8f, 0f, 1f);
        charges(drillEntity.getCharges(), age, poseStack, builder, entityPos,
                mouthPos, axis, hum);
    }

    // ------------------------------------------------------------------
    // Charges: one star per charge orbiting the mouth
    // ------------------------------------------------------------------

    private static void charges(int chargeCount, float age,
            MatrixStack poseStack,
            Pen builder, Vector3d entityPos, Vector3d mouthPos,
            Vector3d axis, float fade) {
        // Nothing is drawn for no charges or a near-zero fade, so faded-out parries cost no quads.
        if (chargeCount <= 0 || fade <= 0.01f) {
            return;
        }
        Vector3d[] u = basis(axis);
        for (int c = 0; c < chargeCount; c++) {
            // Stars circle the mouth at radius 0.2 in the plane across the axis at 0.42 rad per
            // tick, offset by π per index, so two charges sit on opposite sides.
            double angle = age * 0.42 + c * Math.PI;
            Vector3d at = mouthPos
                    .func_178787_e(u[0].func_186678_a(Math.cos(angle) * 0.2))
                    .func_178787_e(u[1].func_186678_a(Math.sin(angle) * 0.2));
            billboard(poseStack, builder, entityPos, at,
                    0.16f, STAR, 0xF6F9FC, fade * 0.85f);
        }
    }

    // ------------------------------------------------------------------
    // Daze renderer: ear pulses + orbiting stars
    // ------------------------------------------------------------------

    /** Daze renderer: ear pulses and stars circling above the target's head. */
    public static final class DazeRenderer
            extends EntityRenderer<DosuEchoDrill.DazeEntity> {

        /**
         * Renderer for the daze entity; its visuals are placed on the target's body, not at the
         * daze entity itself.
         */
        public DazeRenderer(EntityRendererManager manager) {
            super(manager);
            this.field_76989_e = 0f;
        }

        /**
         * Returns true for every camera and position, so culling never hides the effect placed on
         * the target.
         */
        @Override
        public boolean func_225626_a_(
                DosuEchoDrill.DazeEntity dazeEntity,
                ClippingHelper camera, double x, double y, double z) {
            return true;
        }

        @Override
        public ResourceLocation func_110775_a(
                DosuEchoDrill.DazeEntity dazeEntity) {
            return SHEET;
        }

        @Override
        public void func_225623_a_(DosuEchoDrill.DazeEntity dazeEntity, float yaw,
                float pt, MatrixStack poseStack, IRenderTypeBuffer buffers,
                int light) {
            LivingEntity target = dazeEntity.getTarget();
            if (target == null) {
                return;
            }
            // Not drawn for the target's own first-person view.
            Minecraft minecraft = Minecraft.func_71410_x();
            // The check requires the target to be the view entity and the option result to be
            // true; the target is still drawn for other viewers and other view modes.
            if (target == minecraft.func_175606_aa()
                    && minecraft.field_71474_y.func_243230_g().func_243192_a()) {
                return;
            }
            float age = dazeEntity.field_70173_aa + pt;
            // strength scales every alpha below; below 0.01 the daze draws nothing at all.
            float strength = DosuEchoMath.screenStrength(
                    age, dazeEntity.getEndAge());
            if (strength <= 0.01f) {
                return;
            }

        // The daze entity's own position, not the target's, is the origin that quad subtracts, so
        // the target positions computed in renderDaze are turned into offsets from it.
        Vector3d entityPos = lerpPos(dazeEntity, pt);
            for (int pass = 0; pass < 2; pass++) {
                renderDaze(target, age, strength, pt, poseStack,
                        Pen.pass(buffers, pass), entityPos);
            }
        }
    }

        /**
         * Builds pulses around the ears and stars above the head from the target's interpolated
         * position and head yaw; both passes call it with the same values.
         */
        private static void renderDaze(LivingEntity target, float age, float strength,
            float pt, MatrixStack poseStack, Pen builder, Vector3d entityPos) {

        // Sizes scale with the target's height; positions are measured
        // up from the feet.
        double scale = target.func_213302_cg() / 1.8;
        // Feet and head yaw are interpolated with pt so the effect stays attached while the target
        // moves and turns.
        Vector3d feet = lerpPos(target, pt);
        float headYaw = MathHelper.func_219799_g(pt,
                target.field_70758_at, target.field_70759_as);
        double yawRad = Math.toRadians(headYaw);
        // right is perpendicular to the yaw direction in the horizontal plane; scaled by -1 and +1
        // it gives the two sides of the head.
        Vector3d right = new Vector3d(
                -Math.cos(yawRad), 0.0, -Math.sin(yawRad));

        // Three slow pulses travel along each ear axis.
        Vector3d head = feet.func_72441_c(0.0, target.func_70047_e() * 0.98, 0.0);
        // side takes only -1 and +1, one ear on each side, each with its ring facing outward along
        // that side.
        for (int side = -1; side <= 1; side += 2) {
            Vector3d ear = head.func_178787_e(right.func_186678_a(side * 0.27 * scale));
            Vector3d out = right.func_186678_a(side);
            for (int k = 0; k < 3; k++) {
                // Each pulse cycles every 12 ticks, three per ear spaced 4 ticks apart, with the
                // +1 side shifted 2 ticks; e.g. age 5, k 1, side +1 gives p = 11/12, near the end
                // of its cycle.
                float p = ((age + k * 4f + (side > 0 ? 2f : 0f)) % 12f)
                        / 12f;
                // The same ease-out as the tell rings, so each pulse moves out fast then slows,
                // while alpha falls as (1 - p)^1.3.
                float ease = 1f - (1f - p) * (1f - p);
            Vector3d centre = ear.func_178787_e(out.func_186678_a(0.04 + 0.28 * ease * scale));
                float alpha = strength
                        * (float) Math.pow(1f - p, 1.3) * 0.55f;
                ring(poseStack, builder, entityPos, centre, out,
                        (float) ((0.07f + 0.3f * ease) * scale),
                        RING, 0xF6F9FC, alpha);
            }
        }

        // Three stars orbit above the head with a small bob.
        Vector3d crown = head.func_72441_c(0.0, 0.42 * scale, 0.0);
        // Three stars spaced 2π/3 apart circle at 0.24 rad per tick, radius 0.34 scaled by height;
        // the bob of 0.06 is not scaled.
        for (int g = 0; g < 3; g++) {
            double angle = age * 0.24 + g * (Math.PI * 2d / 3d);
            double bob = Math.sin(age * 0.17 + g) * 0.06;
            Vector3d at = crown.func_72441_c(
                    Math.cos(angle) * 0.34 * scale,
                    bob,
                    Math.sin(angle) * 0.34 * scale);
            billboard(poseStack, builder, entityPos, at,
                    (float) (0.2 * scale), STAR, 0xF6F9FC, strength * 0.7f);
            billboard(poseStack, builder, entityPos, at,
                    (float) (0.32 * scale), SOFT, 0xB9C3CF,
                    strength * 0.35f);
        }
        // The flat ring uses the orbit radius, and ringQuad enlarges its quad by 1 / 0.78 around
        // that radius.
        flatRing(poseStack, builder, entityPos, crown,
                (float) (0.34 * scale), WAVE, 0xB9C3CF,
                strength * 0.25f);
    }

    // ------------------------------------------------------------------
    // Quad helpers
    // ------------------------------------------------------------------

    static Vector3d[] basis(Vector3d axis) {
        // The helper vector switches to the x axis when the axis is nearly vertical, keeping it
        // from lying almost along the axis and producing a near-zero vector.
        Vector3d up = Math.abs(axis.field_72448_b) > 0.95
                ? new Vector3d(1.0, 0.0, 0.0)
                : new Vector3d(0.0, 1.0, 0.0);
        // a and b both come from the axis and are normalised, giving a pair of unit directions
        // across the axis used for ring quads, streak spokes and charge orbits.
        Vector3d a = axis.func_72431_c(up).func_72432_b();
        Vector3d b = axis.func_72431_c(a).func_72432_b();
        return new Vector3d[] {a, b};
    }

    /**
     * A ring facing along the axis. The glow pass draws it as given;
     * the shade pass adds a dark, slightly larger outline behind RING
     * cells and a dimmer copy of RING and WAVE cells.
     */
    static void ring(MatrixStack poseStack, Pen builder,
            Vector3d entityPos, Vector3d centre, Vector3d axis, float radius,
            float[] uv, int rgb, float alpha) {
        // In the glow pass every cell is drawn once as given; in the shade pass only RING and WAVE
        // produce anything, so SOFT, BAND, ARC and STAR rings are left out of it.
        if (!builder.rim) {
            ringQuad(poseStack, builder, entityPos, centre, axis,
                    radius, uv, rgb, alpha);
            return;
        }
        if (uv == RING) {
            ringQuad(poseStack, builder, entityPos, centre, axis,
                    radius * RIM_RING_SCALE, uv, 0x2B323B,
                    alpha * RIM_ALPHA);
        }
        if (uv == RING || uv == WAVE) {
            ringQuad(poseStack, builder, entityPos, centre, axis,
                    radius, uv, rgb, alpha * BODY_ALPHA);
        }
    }

    private static void ringQuad(MatrixStack poseStack, Pen builder,
            Vector3d entityPos, Vector3d centre, Vector3d axis, float radius,
            float[] uv, int rgb, float alpha) {
        // Near-invisible or tiny rings are skipped; callers pass fading alphas and collapsing
        // radii freely and rely on this cut-off.
        if (alpha <= 0.004f || radius <= 0.01f) {
            return;
        }
        Vector3d[] u = basis(axis);
        // Square in the plane across the axis; half-size is radius / 0.78.
        double h = radius / 0.78;
        Vector3d a = u[0].func_186678_a(h);
        Vector3d b = u[1].func_186678_a(h);
        // Corners run in the order quad maps to (u0,v0), (u0,v1), (u1,v1), (u1,v0).
        quad(poseStack, builder, entityPos, new Vector3d[] {
                centre.func_178788_d(a).func_178788_d(b),
                centre.func_178788_d(a).func_178787_e(b),
                centre.func_178787_e(a).func_178787_e(b),
                centre.func_178787_e(a).func_178788_d(b)}, uv, rgb, alpha);
    }

    /** A ring lying flat in the horizontal plane. */
    static void flatRing(MatrixStack poseStack, Pen builder,
            Vector3d entityPos, Vector3d centre, float radius, float[] uv,
            int rgb, float alpha) {
        // Passes a fixed up axis, so this ring also gets the shade-pass outline and body when
        // given RING or WAVE.
        ring(poseStack, builder, entityPos, centre,
                new Vector3d(0.0, 1.0, 0.0), radius, uv, rgb, alpha);
    }

    /**
     * A camera-facing sprite; in the shade pass only STAR sprites are drawn, as an enlarged dark
     * outline followed by a dimmer coloured copy, and every other cell is left to the glow pass.
     */
    static void billboard(MatrixStack poseStack, Pen builder,
            Vector3d entityPos, Vector3d at, float size, float[] uv, int rgb,
            float alpha) {
        if (!builder.rim) {
            billboardQuad(poseStack, builder, entityPos, at,
                    size, uv, rgb, alpha);
            return;
        }
        if (uv == STAR) {
            billboardQuad(poseStack, builder, entityPos, at,
                    size * RIM_GLINT_SCALE, uv, 0x2B323B,
                    alpha * RIM_ALPHA);
            billboardQuad(poseStack, builder, entityPos, at,
                    size, uv, rgb, alpha * BODY_ALPHA);
        }
    }

    private static void billboardQuad(MatrixStack poseStack, Pen builder,
            Vector3d entityPos, Vector3d at, float size, float[] uv, int rgb,
            float alpha) {
        if (alpha <= 0.004f || size <= 0.005f) {
            return;
        }
        // A point at the camera has no facing direction, so it is skipped.
        Vector3d toCam = cameraPos().func_178788_d(at);
        if (toCam.func_189985_c() < 1e-6) {
            return;
        }
        toCam = toCam.func_72432_b();
        // When the view direction is straight up or down the horizontal right vector vanishes, so
        // the x axis is used instead.
        Vector3d right = new Vector3d(0.0, 1.0, 0.0).func_72431_c(toCam);
        if (right.func_189985_c() < 1e-6) {
            right = new Vector3d(1.0, 0.0, 0.0);
        }
        right = right.func_72432_b();
        Vector3d up = toCam.func_72431_c(right).func_72432_b();
        // size is the full edge length, so the corners sit half of it from the centre along right
        // and up.
        double h = size * 0.5;
        quad(poseStack, builder, entityPos, new Vector3d[] {
                at.func_178788_d(right.func_186678_a(h)).func_178788_d(up.func_186678_a(h)),
                at.func_178788_d(right.func_186678_a(h)).func_178787_e(up.func_186678_a(h)),
                at.func_178787_e(right.func_186678_a(h)).func_178787_e(up.func_186678_a(h)),
                at.func_178787_e(right.func_186678_a(h)).func_178788_d(up.func_186678_a(h))}, uv, rgb, alpha);
    }

    /** Quad spanning a to b, widened across the view direction. */
    static void ribbon(MatrixStack poseStack, Pen builder,
            Vector3d entityPos, Vector3d a, Vector3d b, float width, float[] uv,
            int rgb, float alpha) {
        if (builder.rim || alpha <= 0.004f) {
            return; // streaks are drawn in the glow pass only
        }
        Vector3d along = b.func_178788_d(a);
        if (along.func_189985_c() < 1e-6) {
            return;
        }
        // side is perpendicular both to the segment and to the direction toward the camera, so the
        // ribbon shows its flat face to the viewer; segments pointing at the camera give no side
        // and are skipped.
        Vector3d side = along.func_72431_c(cameraPos().func_178788_d(a));
        if (side.func_189985_c() < 1e-8) {
            return;
        }
        side = side.func_72432_b().func_186678_a(width * 0.5);
        quad(poseStack, builder, entityPos,
                new Vector3d[] {a.func_178788_d(side), b.func_178788_d(side),
                        b.func_178787_e(side), a.func_178787_e(side)},
                uv, rgb, alpha);
    }

    /**
     * Writes one full-bright textured quad; the four corners are taken
     * in the UV order (u0,v0), (u0,v1), (u1,v1), (u1,v0).
     */
    private static void quad(MatrixStack poseStack, Pen builder,
            Vector3d entityPos, Vector3d[] corners, float[] uv, int rgb,
            float alpha) {
        Matrix4f pose = poseStack.func_227866_c_().func_227870_a_();
        Matrix3f normal = poseStack.func_227866_c_().func_227872_b_();
        // Alpha is converted to 0..255, e.g. 0.5 becomes 127; quads that round to zero are
        // dropped.
        int a = MathHelper.func_76125_a((int) (alpha * 255f), 0, 255);
        if (a <= 0) {
            return;
        }
        float[][] uvs = {
                {uv[0], uv[1]}, {uv[0], uv[3]},
                {uv[2], uv[3]}, {uv[2], uv[1]}};
        for (int k = 0; k < 4; k++) {
            // Corners are world points; subtracting entityPos makes them offsets from the
            // interpolated entity position the renderer computed.
            Vector3d c = corners[k].func_178788_d(entityPos);
            builder.builder.func_227888_a_(pose,
                            (float) c.field_72450_a, (float) c.field_72448_b, (float) c.field_72449_c)
                    .func_225586_a_((rgb >> 16) & 0xFF,
                            (rgb >> 8) & 0xFF, rgb & 0xFF, a)
                    .func_225583_a_(uvs[k][0], uvs[k][1])
                    .func_227891_b_(OverlayTexture.field_229196_a_)
                    .func_227886_a_(FULL_BRIGHT)
                    .func_227887_a_(normal, 0f, 1f, 0f)
                    .func_181675_d();
        }
    }

    /**
     * Camera position used to turn billboards and ribbons toward the viewer.
     */
    private static Vector3d cameraPos() {
        return Minecraft.func_71410_x().field_71460_t
                .func_215316_n().func_216785_c();
    }

    /**
     * Each axis is blended by pt between the entity's stored field and its current coordinate, so
     * effects move smoothly between ticks.
     */
    static Vector3d lerpPos(Entity entity, float pt) {
        return new Vector3d(
                MathHelper.func_219803_d(pt, entity.field_70169_q,
                        entity.func_226277_ct_()),
                MathHelper.func_219803_d(pt, entity.field_70167_r,
                        entity.func_226278_cu_()),
                MathHelper.func_219803_d(pt, entity.field_70166_s,
                        entity.func_226281_cx_()));
    }

    /**
     * Extends RenderType so the two custom types can be built with its protected factory and state
     * fields.
     */
    @OnlyIn(Dist.CLIENT)
    private static final class Types extends RenderType {
        private Types(String name, VertexFormat format, int mode, int bufferSize,
                boolean delegate, boolean sorting, Runnable setup, Runnable clear) {
            super(name, format, mode, bufferSize, delegate, sorting, setup, clear);
        }

        /**
         * Shade type: standard translucent blending on the sheet, with the sixth factory argument
         * false, unlike the additive type.
         */
        static RenderType translucent(String name, ResourceLocation texture) {
            return func_228633_a_(name, DefaultVertexFormats.field_227849_i_,
                    7, 8192, true, false,
                    RenderType.State.func_228694_a_()
                            .func_228724_a_(new RenderState.TextureState(
                                    texture, false, false))
                            .func_228726_a_(field_228515_g_)
                            .func_228716_a_(field_228533_y_)
                            .func_228713_a_(field_228517_i_)
                            .func_228714_a_(field_228491_A_)
                            .func_228715_a_(field_228494_D_)
                            .func_228719_a_(field_228529_u_)
                            .func_228722_a_(field_228531_w_)
                            .func_228727_a_(field_228496_F_)
                            .func_228728_a_(true));
        }

        /**
         * Blending with SRC_ALPHA and ONE adds the alpha-weighted colour onto what is behind it,
         * so overlapping glow quads brighten instead of covering each other; the clear step
         * restores the default blend.
         */
        private static final TransparencyState ADDITIVE =
                new TransparencyState(
                        "iceeramen_dosu_echo_additive",
                        () -> {
                            RenderSystem.enableBlend();
                            RenderSystem.blendFunc(
                                    GlStateManager.SourceFactor.SRC_ALPHA,
                                    GlStateManager.DestFactor.ONE);
                        },
                        () -> {
                            RenderSystem.disableBlend();
                            RenderSystem.defaultBlendFunc();
                        });

        /**
         * Glow type: identical state to the shade type apart from the ADDITIVE transparency and
         * the sixth factory argument set to true.
         */
        static RenderType additive(String name, ResourceLocation texture) {
            return func_228633_a_(name, DefaultVertexFormats.field_227849_i_,
                    7, 8192, true, true,
                    RenderType.State.func_228694_a_()
                            .func_228724_a_(new RenderState.TextureState(
                                    texture, false, false))
                            .func_228726_a_(ADDITIVE)
                            .func_228716_a_(field_228533_y_)
                            .func_228713_a_(field_228517_i_)
                            .func_228714_a_(field_228491_A_)
                            .func_228715_a_(field_228494_D_)
                            .func_228719_a_(field_228529_u_)
                            .func_228722_a_(field_228531_w_)
                            .func_228727_a_(field_228496_F_)
                            .func_228728_a_(true));
        }
    }

    /**
     * Pairs the buffer for one pass with a rim flag; ring, billboard and ribbon read rim to choose
     * what to emit in that pass.
     */
    static final class Pen {
        final IVertexBuilder builder;
        final boolean rim;

        Pen(IVertexBuilder builder, boolean rim) {
            this.builder = builder;
            this.rim = rim;
        }

        /**
         * Pass 0 maps to SHADE with rim set, any other pass to GLOW without it.
         */
        static Pen pass(IRenderTypeBuffer buffers, int pass) {
            return new Pen(
                    buffers.getBuffer(pass == 0 ? SHADE : GLOW), pass == 0);
        }
    }

    /**
     * The handler method is an instance method, so an instance must be registered on the event bus
     * for the renderers to be bound.
     */
    public static final class ModelRegisterHandler {
        @SubscribeEvent
        public void registerModels(ModelRegistryEvent event) {
            RenderingRegistry.registerEntityRenderingHandler(
                    DosuEchoDrill.DRILL, DrillRenderer::new);
            RenderingRegistry.registerEntityRenderingHandler(
                    DosuEchoDrill.DAZE, DazeRenderer::new);
        }
    }
}
