/*
 * Draws the client-side glow ribbons, motes, spheres, billboards and ground markings that go with
 * the boss's current action, and computes the body alpha used while the corpse fades. Two entry
 * points switch on the action. One draws effects from rig positions exactly as sampled. The other
 * draws effects around the entity, using positions converted by poseToEntityLocal, the camera
 * offset and the entity's movement. Every effect is timed by the action's authored elapsed ticks
 * through envelope and smooth windows, and takes its per-mote randomness from random01 with the
 * entity's visual seed, the mote index and a per-effect salt. A Detail built on each call scales
 * counts, trail samples, helix segments and slash density by particle setting and camera distance;
 * no other state is kept between calls.
 */
package net.mcreator.iceeramen.client.render.kurama;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.entity.kurama.KuramaBossAction;
import net.mcreator.iceeramen.entity.kurama.KuramaBossEntity;
import net.mcreator.iceeramen.entity.kurama.KuramaBossTuning;
import net.mcreator.iceeramen.entity.kurama.KuramaRigSampler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.settings.ParticleStatus;
import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Holds only static helpers, and the private constructor blocks instances. The package only uses
 * bodyAlpha, renderModelAttached and renderWorldAttached; every other member is private.
 */
@OnlyIn(Dist.CLIENT)
final class KuramaActionVfxRenderer {
    /**
     * Slash texture for the billboards drawn by both afterimage effects and by the cyclone's
     * strands.
     */
    private static final ResourceLocation CHAKRA_SLASH = new ResourceLocation(
            "iceeramen", "textures/effects/kurama/kurama_chakra_slash.png");
    /**
     * Texture for the roar's pressure rings. Its buffer is fetched inside a try, so a failure
     * there drops only the rings.
     */
    private static final ResourceLocation ROAR_PRESSURE_RING_TEXTURE = new ResourceLocation(
            "iceeramen", "textures/effects/kurama/kurama_roar_pressure_ring.png");
    private static final float TWO_PI = (float) (Math.PI * 2.0D);
    /**
     * Ground radius of the cyclone boundary. The outer ring, the sector field's inner and outer
     * bounds, the collapsing ring's starting size and the chevron dimensions are all derived from
     * it.
     */
    private static final float CYCLONE_BURST_RADIUS = 7.0F;
    /**
     * Rig nodes that death motes rise from. Mote i uses index i modulo 15, so with 24 corpse motes
     * the first nine nodes each get two motes and the rest one.
     */
    private static final String[] SHEDDING_NODES = new String[] { "body", "head", "leftfingers",
            "rightfingers", "leftankle", "rightankle", "taildown2", "taildown3", "taildown4",
            "taildown5", "taildown6", "taildown7", "taildown8", "taildown9", "taildown10" };

    private KuramaActionVfxRenderer() {
    }

    /**
     * Stays fully opaque for every action except CORPSE. For CORPSE, the alpha smoothsteps from
     * 255 down to 0 between elapsed ticks 40 and 60. For example, at 50 ticks (50 - 40) / 20 =
     * 0.5, smooth gives 0.5, and round(127.5) gives 128. The clamp keeps the result inside 0..255.
     */
    static int bodyAlpha(KuramaBossEntity entity, float partialTicks) {
        if (entity.getAction() != KuramaBossAction.CORPSE) {
            return 0xFF;
        }
        float elapsed = entity.getActionAuthoredElapsedTicks(partialTicks);
        float fade = 1.0F - smooth((elapsed - 40.0F) / 20.0F);
        return MathHelper.func_76125_a(Math.round(fade * 255.0F), 0, 255);
    }

    static void renderModelAttached(KuramaBossEntity entity, KuramaRigSampler rig,
            KuramaRigSampler.Pose pose, double animationSeconds, float partialTicks, MatrixStack stack,
            IRenderTypeBuffer buffers) {
        // Detail and elapsed are computed once per frame and shared by whichever effect the action
        // selects.
        Detail detail = detail(entity);
        float elapsed = entity.getActionAuthoredElapsedTicks(partialTicks);
        // The stack entry opened here is closed in finally, so an exception from any effect still
        // leaves the caller's stack balanced.
        stack.func_227860_a_();
        try {
            // Effects in this switch pass rig positions straight to the primitives without
            // poseToEntityLocal. DYING and CORPSE share one effect. Actions without a case draw
            // nothing here.
            switch (entity.getAction()) {
                case CLAW_SWEEP: renderClawTrails(rig, pose.getClipName(), animationSeconds,
                        elapsed, entity.getVisualSeed(), detail, stack, buffers); break;
                case RENDING_BITE: renderBiteTrail(rig, pose.getClipName(), animationSeconds,
                        elapsed, entity.getVisualSeed(), detail, stack, buffers); break;
                case ROAR: renderRoarCharge(pose, elapsed, entity.getVisualSeed(), detail,
                        stack, buffers); break;
                case PREDATORS_JUDGMENT: renderJudgmentCharge(pose, elapsed,
                        entity.getVisualSeed(), detail, stack, buffers); break;
                case DYING: case CORPSE: renderDeathShedding(entity.getAction(), pose, elapsed,
                        entity.getVisualSeed(), detail, stack, buffers); break;
                default: break;
            }
        } finally {
            stack.func_227865_b_();
        }
    }

    /**
     * Draws the effects that are placed around the entity rather than on rig sockets. Rig
     * positions used here go through poseToEntityLocal. Billboards and the tether also need
     * cameraLocal, which is computed before the stack entry is opened.
     */
    static void renderWorldAttached(KuramaBossEntity entity, KuramaRigSampler rig,
            KuramaRigSampler.Pose pose, double animationSeconds, float partialTicks,
            MatrixStack stack, IRenderTypeBuffer buffers) {
        Detail detail = detail(entity);
        float elapsed = entity.getActionAuthoredElapsedTicks(partialTicks);
        Vector3d cameraLocal = cameraLocal(entity, partialTicks);
        stack.func_227860_a_();
        try {
            // Actions without a case draw nothing. POUNCE, SKYFALL_CRUSH and CYCLONE_CHARGE have
            // effects only in this method, and ROAR and the death actions have effects only in the
            // model-attached one.
            switch (entity.getAction()) {
                case CLAW_SWEEP: renderClawAfterimages(entity, rig, pose.getClipName(),
                        animationSeconds, partialTicks, elapsed, entity.getVisualSeed(), detail,
                        cameraLocal, stack, buffers); break;
                case RENDING_BITE: renderBiteAfterimages(entity, rig, pose.getClipName(),
                        animationSeconds, partialTicks, elapsed, entity.getVisualSeed(), detail,
                        cameraLocal, stack, buffers); break;
                case PREDATORS_JUDGMENT: renderJudgmentTether(entity, pose, partialTicks,
                        elapsed, entity.getVisualSeed(), cameraLocal, stack, buffers); break;
                case POUNCE: renderPounceSpeed(entity, elapsed, entity.getVisualSeed(), detail,
                        stack, buffers); break;
                case SKYFALL_CRUSH: renderSkyfallSpeed(entity, pose.getClipName(), animationSeconds,
                        elapsed, entity.getVisualSeed(), detail, stack, buffers); break;
                case CYCLONE_CHARGE: renderCyclone(entity, elapsed, entity.getVisualSeed(),
                        detail, cameraLocal, stack, buffers); break;
                default: break;
            }
        } finally {
            stack.func_227865_b_();
        }
    }

    /**
     * Draws glowing trails behind both hands for the claw sweep, plus sparks at the hands' current
     * positions. It is visible only between elapsed 8 and 21, at full strength from 10 to 19.
     */
    private static void renderClawTrails(KuramaRigSampler rig, String clip, double seconds,
            float elapsed, int seed, Detail detail, MatrixStack stack, IRenderTypeBuffer buffers) {
        // For example, at elapsed 9, (9 - 8) / 2 = 0.5 and smooth gives presence 0.5. At elapsed
        // 20 the falling edge gives 1 - 0.5 = 0.5.
        float presence = envelope(elapsed, 8.0F, 10.0F, 19.0F, 21.0F);
        if (presence <= 0.001F) {
            return;
        }
        IVertexBuilder glow = buffers.getBuffer(KuramaRenderTypes.alphaGlow());
        // The history runs oldest first and ends at the current time, in steps of 0.035 seconds.
        // With 7 samples it reaches back 0.21 seconds.
        KuramaRigSampler.Pose[] history = poseHistory(rig, clip, seconds, detail.socketSamples, 0.035D);
        String[] nodes = new String[] { "leftfingers", "rightfingers" };
        for (int node = 0; node < nodes.length; node++) {
            Vector3d previous = null;
            for (int i = 0; i < history.length; i++) {
                Vector3d current = history[i].getWorldPosition(nodes[node]);
                if (previous != null) {
                    // Segments get brighter toward the newest sample. With 7 samples, the first
                    // drawn segment (i = 1) has fade 2/7 and the last has fade 1.
                    float fade = (float) (i + 1) / history.length;
                    int alpha = alpha(186.0F * presence * fade);
                    int red = node == 0 ? 255 : 236;
                    int green = node == 0 ? 104 : 48;
                    KuramaRenderPrimitives.ribbon(stack, glow, previous, current,
                            0.075F + 0.065F * presence, red, green, 18, alpha);
                }
                previous = current;
            }
        }

        // The spark count follows Detail but never drops below 2, so each hand keeps at least one
        // spark.
        int sparks = detail.count(8, 2);
        for (int i = 0; i < sparks; i++) {
            // i & 1 alternates hands, and every spark sits around the newest pose in the history.
            String node = nodes[i & 1];
            Vector3d socket = history[history.length - 1].getWorldPosition(node);
            double phase = KuramaRenderPrimitives.random01(seed, i, 210.0D) * Math.PI * 2.0D;
            Vector3d mote = socket.func_72441_c(Math.cos(phase) * 0.22D,
                    (KuramaRenderPrimitives.random01(seed, i, 211.0D) - 0.5D) * 0.28D,
                    Math.sin(phase) * 0.22D);
            KuramaRenderPrimitives.cube(stack, glow, mote,
                    0.018F + (float) KuramaRenderPrimitives.random01(seed, i, 212.0D) * 0.018F,
                    255, i % 3 == 0 ? 202 : 82, 20, alpha(142.0F * presence));
        }
    }

    private static void renderBiteTrail(KuramaRigSampler rig, String clip, double seconds,
            float elapsed, int seed, Detail detail, MatrixStack stack, IRenderTypeBuffer buffers) {
        // There are two separate windows, the opening bite (8 to 13) and the finisher (43 to 50).
        // Because they never overlap, at most one is non-zero, and finish > first picks the
        // finisher's wider, redder and more opaque style.
        float first = envelope(elapsed, 8.0F, 9.5F, 11.5F, 13.0F);
        float finish = envelope(elapsed, 43.0F, 45.0F, 48.0F, 50.0F);
        float presence = Math.max(first, finish);
        if (presence <= 0.001F) {
            return;
        }
        IVertexBuilder glow = buffers.getBuffer(KuramaRenderTypes.alphaGlow());
        // The finisher samples 0.045 seconds apart instead of 0.03, so its trail reaches further
        // back over the same number of samples.
        KuramaRigSampler.Pose[] history = poseHistory(rig, clip, seconds, detail.socketSamples,
                finish > first ? 0.045D : 0.03D);
        Vector3d previous = null;
        for (int i = 0; i < history.length; i++) {
            Vector3d current = history[i].getWorldPosition("lowerjaw");
            if (previous != null) {
                float fade = (float) (i + 1) / history.length;
                KuramaRenderPrimitives.ribbon(stack, glow, previous, current,
                        (finish > first ? 0.16F : 0.10F) * (0.7F + presence * 0.3F),
                        255, finish > first ? 52 : 118, 22,
                        alpha((finish > first ? 218.0F : 164.0F) * presence * fade));
            }
            previous = current;
        }
        // The flash sits at the newest pose's p_driver node. Its radius grows from 75% to 100% of
        // the base size as presence rises.
        Vector3d mouth = history[history.length - 1].getWorldPosition("p_driver");
        float flashRadius = (finish > first ? 0.31F : 0.20F) * (0.75F + presence * 0.25F);
        KuramaRenderPrimitives.sphereAt(stack, glow, mouth, flashRadius, 4, 8, 255,
                finish > first ? 48 : 132, 24,
                alpha((finish > first ? 176.0F : 112.0F) * presence),
                (float) seconds * 0.05F + (seed & 31) * 0.01F);
    }

    /**
     * Draws the roar's charge-up: motes and short streaks fall in toward the mouth, three ribbons
     * join a point behind the mouth to the mouth, and textured pressure rings shrink onto the
     * mouth. Nothing is drawn outside elapsed 0..62.
     */
    private static void renderRoarCharge(KuramaRigSampler.Pose pose, float elapsed, int seed,
            Detail detail, MatrixStack stack, IRenderTypeBuffer buffers) {
        if (elapsed < 0.0F || elapsed > 62.0F) {
            return;
        }
        // Charge rises from 0 to 1 over the first 54 ticks, then the whole effect fades out over
        // ticks 54 to 62.
        float charge = smooth(elapsed / 54.0F);
        float fade = elapsed <= 54.0F ? 1.0F : 1.0F - smooth((elapsed - 54.0F) / 8.0F);
        if (fade <= 0.001F) {
            return;
        }
        IVertexBuilder glow = buffers.getBuffer(KuramaRenderTypes.alphaGlow());
        Vector3d mouth = pose.getWorldPosition("p_driver");
        Vector3d head = pose.getWorldPosition("head");
        int motes = detail.count(22, 5);
        for (int i = 0; i < motes; i++) {
            // Each mote starts at a seeded angle and orbits at its own seeded rate of 0.025 to
            // 0.045 radians per tick.
            double angle = KuramaRenderPrimitives.random01(seed, i, 220.0D) * Math.PI * 2.0D
                    + elapsed * (0.025D + KuramaRenderPrimitives.random01(seed, i, 221.0D) * 0.020D);
            // A uniform vertical value in [-1, 1] combined with a radial of sqrt(1 - v^2) gives a
            // direction spread evenly over the sphere rather than bunched at the poles.
            double vertical = KuramaRenderPrimitives.random01(seed, i, 222.0D) * 2.0D - 1.0D;
            double radial = Math.sqrt(Math.max(0.0D, 1.0D - vertical * vertical));
            Vector3d direction = new Vector3d(Math.cos(angle) * radial, vertical, Math.sin(angle) * radial);
            double startDistance = 0.85D + KuramaRenderPrimitives.random01(seed, i, 223.0D) * 1.55D;
            // Motes move in as charge grows. A mote starting 2 blocks out is at 2.12 when charge
            // is 0 and at 0.12 when charge is 1.
            double distance = 0.12D + startDistance * (1.0D - charge);
            Vector3d mote = mouth.func_178787_e(direction.func_186678_a(distance));
            // The trail point lies further out along the same direction, so each streak points
            // inward at its mote.
            Vector3d trail = mouth.func_178787_e(direction.func_186678_a(distance + 0.12D + startDistance * 0.10D));
            boolean gold = i % 4 == 0;
            int red = 255;
            int green = gold ? 196 : 62;
            int blue = gold ? 62 : 18;
            KuramaRenderPrimitives.ribbon(stack, glow, trail, mote, 0.018F, red, green, blue,
                    alpha((92.0F + charge * 112.0F) * fade));
            KuramaRenderPrimitives.cube(stack, glow, mote,
                    0.016F + (float) KuramaRenderPrimitives.random01(seed, i, 224.0D) * 0.025F,
                    red, green, blue, alpha((108.0F + charge * 104.0F) * fade));
        }

        // The throat point lies 35% of the way from mouth to head, so the three swirling ribbons
        // run from behind the mouth into it.
        Vector3d throat = head.func_186678_a(0.35D).func_178787_e(mouth.func_186678_a(0.65D));
        for (int i = 0; i < 3; i++) {
            double angle = i * Math.PI * 2.0D / 3.0D + elapsed * 0.055D;
            Vector3d offset = new Vector3d(Math.cos(angle) * 0.18D, Math.sin(angle) * 0.13D, 0.0D);
            KuramaRenderPrimitives.ribbon(stack, glow, throat.func_178787_e(offset), mouth,
                    0.026F + charge * 0.018F, 255, i == 0 ? 188 : 60, 20,
                    alpha(138.0F * charge * fade));
        }

        // The rings appear from tick 26, are fully shown from 32 to 54, and are gone by 62. They
        // are also scaled by the overall fade.
        float pressurePresence = envelope(elapsed, 26.0F, 32.0F, 54.0F, 62.0F);
        if (pressurePresence <= 0.001F) {
            return;
        }
        try {
            IVertexBuilder pressure = buffers.getBuffer(
                    KuramaRenderTypes.alphaGlow(ROAR_PRESSURE_RING_TEXTURE));
            // Compression falls from 1 at tick 26 to 0 at tick 54. The first ring's radius
            // therefore shrinks from 0.70 to 0.24, and each later ring starts 0.21 wider.
            float compression = 1.0F - smooth((elapsed - 26.0F) / 28.0F);
            // The loop bound re-evaluates detail.count(3, 1) on each pass, giving one to three
            // rings. Each ring sits 0.025 further along negative z and is 26 alpha dimmer than the
            // one before.
            for (int i = 0; i < detail.count(3, 1); i++) {
                float radius = 0.24F + compression * (0.46F + i * 0.21F);
                Vector3d center = mouth.func_72441_c(0.0D, 0.0D, -0.025D * i);
                KuramaRenderPrimitives.texturedPlane(stack, pressure, center,
                        new Vector3d(1.0D, 0.0D, 0.0D), new Vector3d(0.0D, 1.0D, 0.0D),
                        radius, radius, i == 0 ? 255 : 214, i == 0 ? 118 : 224,
                        i == 0 ? 42 : 236,
                        alpha((158.0F - i * 26.0F) * pressurePresence * fade));
            }
        } catch (RuntimeException | LinkageError ignored) {
            // The pressure rings are optional; a failure only skips them.
        }
    }

    /**
     * Draws Predator's Judgment in two overlapping stages. A buildup of eye glows, a mouth sphere
     * and converging motes lasts until tick 42. From tick 39 an aura at the mouth and two
     * eye-to-mouth ribbons last until tick 89.
     */
    private static void renderJudgmentCharge(KuramaRigSampler.Pose pose, float elapsed, int seed,
            Detail detail, MatrixStack stack, IRenderTypeBuffer buffers) {
        if (elapsed < 0.0F || elapsed > 89.0F) {
            return;
        }
        IVertexBuilder glow = buffers.getBuffer(KuramaRenderTypes.alphaGlow());
        Vector3d mouth = pose.getWorldPosition("p_driver");
        // The eyes are fixed offsets in the head's local frame, mirrored in x, so they follow head
        // rotation.
        Vector3d leftEye = pose.getWorldMatrix("head").transformPosition(new Vector3d(-0.38D, 0.48D, -0.94D));
        Vector3d rightEye = pose.getWorldMatrix("head").transformPosition(new Vector3d(0.38D, 0.48D, -0.94D));
        // Buildup grows over ticks 0 to 39 and then holds at 1. The visibility factor then removes
        // the buildup stage over ticks 39 to 42.
        float buildup = smooth(Math.min(elapsed, 39.0F) / 39.0F);
        float buildupVisibility = 1.0F - smooth((elapsed - 39.0F) / 3.0F);
        if (elapsed < 42.0F && buildupVisibility > 0.001F) {
            // The seed shifts the sine phase, so bosses with different seeds pulse out of step.
            float pulse = 0.86F + 0.14F * MathHelper.func_76126_a(elapsed * 0.72F + (seed & 31));
            int eyeAlpha = alpha(204.0F * buildup * pulse * buildupVisibility);
            float eyeRadius = 0.045F + buildup * 0.095F;
            // The two eye spheres get opposite spin arguments, so they turn in opposite
            // directions.
            KuramaRenderPrimitives.sphereAt(stack, glow, leftEye, eyeRadius, 4, 8,
                    255, 42, 20, eyeAlpha, elapsed * 0.010F);
            KuramaRenderPrimitives.sphereAt(stack, glow, rightEye, eyeRadius, 4, 8,
                    255, 42, 20, eyeAlpha, -elapsed * 0.010F);
            KuramaRenderPrimitives.sphereAt(stack, glow, mouth, 0.10F + buildup * 0.24F,
                    4, 10, 116, 8, 18, alpha(138.0F * buildup * buildupVisibility),
                    elapsed * 0.006F);
            int motes = detail.count(12, 3);
            for (int i = 0; i < motes; i++) {
                double angle = KuramaRenderPrimitives.random01(seed, i, 230.0D) * Math.PI * 2.0D
                        + elapsed * 0.035D;
                // Mote distance shrinks to 24% of its seeded 0.45..1.30 start as buildup reaches
                // 1, pulling motes toward the mouth.
                double distance = (0.45D + KuramaRenderPrimitives.random01(seed, i, 231.0D) * 0.85D)
                        * (1.0D - buildup * 0.76D);
                Vector3d mote = mouth.func_72441_c(Math.cos(angle) * distance,
                        (KuramaRenderPrimitives.random01(seed, i, 232.0D) - 0.5D) * distance,
                        Math.sin(angle) * distance);
                KuramaRenderPrimitives.cube(stack, glow, mote, 0.018F, 214, 24, 20,
                        alpha(116.0F * buildup * buildupVisibility));
            }
        }
        // The buildup stage alone covers ticks before 39. From 39 to 42 the fading buildup and the
        // rising aura are drawn together.
        if (elapsed < 39.0F) {
            return;
        }

        // The aura ramps in over 39 to 42, holds until 84 and fades out by 89.
        float aura = envelope(elapsed, 39.0F, 42.0F, 84.0F, 89.0F);
        float pulse = 0.82F + 0.18F * MathHelper.func_76126_a(elapsed * 0.48F + (seed & 15));
        KuramaRenderPrimitives.sphereAt(stack, glow, mouth, 0.30F + 0.10F * pulse,
                5, 12, 126, 8, 18, alpha(168.0F * aura), elapsed * 0.008F);
        KuramaRenderPrimitives.ribbon(stack, glow, leftEye, mouth, 0.026F, 255, 46, 18,
                alpha(118.0F * aura));
        KuramaRenderPrimitives.ribbon(stack, glow, rightEye, mouth, 0.026F, 255, 46, 18,
                alpha(118.0F * aura));
    }

    /**
     * Draws motes rising from body nodes while the boss dies and while the corpse fades. Every
     * third mote is dark ash on the translucent buffer, and the others are glowing sparks that
     * alternate red and orange.
     */
    private static void renderDeathShedding(KuramaBossAction action,
            KuramaRigSampler.Pose pose, float elapsed, int seed, Detail detail,
            MatrixStack stack, IRenderTypeBuffer buffers) {
        // Progress runs 0..1 over 50 ticks for DYING and over 60 ticks for CORPSE. Mote rise and
        // mote dimming both scale with it.
        float progress = action == KuramaBossAction.DYING
                ? MathHelper.func_76131_a(elapsed / 50.0F, 0.0F, 1.0F)
                : MathHelper.func_76131_a(elapsed / 60.0F, 0.0F, 1.0F);
        // DYING ramps in between ticks 6 and 26. CORPSE starts at 0.32 and climbs to 1 between
        // ticks 30 and 60.
        float basePresence = action == KuramaBossAction.DYING
                ? smooth((elapsed - 6.0F) / 20.0F)
                : 0.32F + 0.68F * smooth((elapsed - 30.0F) / 30.0F);
        // CORPSE also ramps in over its first 6 ticks, so its starting 0.32 does not appear all at
        // once.
        float entry = action == KuramaBossAction.CORPSE ? smooth(elapsed / 6.0F) : 1.0F;
        // The terminal fade covers the last 18% of progress for DYING (ticks 41 to 50) and the
        // last 28% for CORPSE (ticks 43.2 to 60). CORPSE motes therefore reach zero at tick 60,
        // the same tick bodyAlpha reaches 0.
        float terminal = action == KuramaBossAction.DYING
                ? 1.0F - smooth((progress - 0.82F) / 0.18F)
                : 1.0F - smooth((progress - 0.72F) / 0.28F);
        float presence = basePresence * entry * terminal;
        int count = detail.count(action == KuramaBossAction.DYING ? 18 : 24, 4);
        IVertexBuilder glow = buffers.getBuffer(KuramaRenderTypes.alphaGlow());
        IVertexBuilder ash = buffers.getBuffer(KuramaRenderTypes.translucent());
        for (int i = 0; i < count; i++) {
            Vector3d base = pose.getWorldPosition(SHEDDING_NODES[i % SHEDDING_NODES.length]);
            double angle = KuramaRenderPrimitives.random01(seed, i, 240.0D) * Math.PI * 2.0D;
            double spread = 0.08D + KuramaRenderPrimitives.random01(seed, i, 241.0D) * 0.42D;
            // Each mote rises up to its own seeded height of 0.22 to 1.37 blocks as progress
            // reaches 1.
            double rise = progress * (0.22D + KuramaRenderPrimitives.random01(seed, i, 242.0D) * 1.15D);
            Vector3d mote = base.func_72441_c(Math.cos(angle) * spread, rise, Math.sin(angle) * spread);
            float size = 0.016F + (float) KuramaRenderPrimitives.random01(seed, i, 243.0D) * 0.035F;
            // Ash dims by up to 55% as progress grows, and sparks by up to 35%. Ash is drawn 25%
            // larger, with a slightly red-tinted grey shade.
            if (i % 3 == 0) {
                int shade = 20 + (int) (KuramaRenderPrimitives.random01(seed, i, 244.0D) * 28.0D);
                KuramaRenderPrimitives.cube(stack, ash, mote, size * 1.25F,
                        shade + 12, shade, shade, alpha(112.0F * presence * (1.0F - progress * 0.55F)));
            } else {
                boolean red = (i & 1) == 0;
                KuramaRenderPrimitives.cube(stack, glow, mote, size, 255,
                        red ? 44 : 116, red ? 20 : 24,
                        alpha(148.0F * presence * (1.0F - progress * 0.35F)));
            }
        }
    }

    /**
     * Draws slash-textured billboards at both hands for the claw sweep, using the same 8..21
     * window as the claw trails. Each afterimage is the hand position resampled slightly earlier
     * in the clip.
     */
    private static void renderClawAfterimages(KuramaBossEntity entity, KuramaRigSampler rig,
            String clip, double seconds, float partialTicks, float elapsed, int seed, Detail detail,
            Vector3d cameraLocal, MatrixStack stack, IRenderTypeBuffer buffers) {
        float presence = envelope(elapsed, 8.0F, 10.0F, 19.0F, 21.0F);
        if (presence <= 0.001F) {
            return;
        }
        IVertexBuilder slash = buffers.getBuffer(KuramaRenderTypes.alphaGlow(CHAKRA_SLASH));
        int afterimages = detail.count(3, 1);
        for (int i = 0; i < afterimages; i++) {
            // Afterimage i samples 0.05 seconds earlier per step, clamped at the clip's start.
            // Near the clip's start, later afterimages therefore repeat the time-zero pose.
            double sampleSeconds = Math.max(0.0D, seconds - i * 0.050D);
            KuramaRigSampler.Pose sample = rig.sample(clip, sampleSeconds, false);
            // With three afterimages the fades are 1, 0.75 and 0.5, so older images are smaller
            // and dimmer.
            float historyFade = 1.0F - (float) i / (afterimages + 1);
            for (int hand = 0; hand < 2; hand++) {
                String node = hand == 0 ? "leftfingers" : "rightfingers";
                // Rig positions must go through poseToEntityLocal here, because this method's
                // effects are placed around the entity rather than in rig space.
                Vector3d center = poseToEntityLocal(entity, sample.getWorldPosition(node), partialTicks);
                // Left and right slashes spin in opposite directions. Each older afterimage is
                // rotated a further 0.22 radians.
                float rotation = (hand == 0 ? 1.0F : -1.0F)
                        * (elapsed * 0.045F + i * 0.22F + (seed & 31) * 0.01F);
                KuramaRenderPrimitives.billboard(stack, slash, center, cameraLocal,
                        1.55F * historyFade, 0.62F * historyFade, rotation, 255,
                        hand == 0 ? 126 : 70, 24,
                        alpha(174.0F * presence * historyFade));
            }
        }
    }

    /**
     * Draws one slash billboard at p_driver per afterimage for the bite. It uses the same two
     * windows as renderBiteTrail, and the finisher uses a larger, redder and more opaque slash.
     */
    private static void renderBiteAfterimages(KuramaBossEntity entity, KuramaRigSampler rig,
            String clip, double seconds, float partialTicks, float elapsed, int seed, Detail detail,
            Vector3d cameraLocal, MatrixStack stack, IRenderTypeBuffer buffers) {
        float first = envelope(elapsed, 8.0F, 9.5F, 11.5F, 13.0F);
        float finish = envelope(elapsed, 43.0F, 45.0F, 48.0F, 50.0F);
        float presence = Math.max(first, finish);
        if (presence <= 0.001F) {
            return;
        }
        IVertexBuilder slash = buffers.getBuffer(KuramaRenderTypes.alphaGlow(CHAKRA_SLASH));
        // The finisher asks for three afterimages and the opening bite for two; Detail can reduce
        // either to one.
        int afterimages = detail.count(finish > first ? 3 : 2, 1);
        for (int i = 0; i < afterimages; i++) {
            KuramaRigSampler.Pose sample = rig.sample(clip, Math.max(0.0D, seconds - i * 0.045D), false);
            Vector3d center = poseToEntityLocal(entity, sample.getWorldPosition("p_driver"), partialTicks);
            float historyFade = 1.0F - (float) i / (afterimages + 1);
            float scale = finish > first ? 2.30F : 1.45F;
            KuramaRenderPrimitives.billboard(stack, slash, center, cameraLocal,
                    scale * historyFade, scale * 0.40F * historyFade,
                    -0.28F + elapsed * 0.025F + i * 0.18F + (seed & 15) * 0.01F,
                    255, finish > first ? 48 : 120, 22,
                    alpha((finish > first ? 210.0F : 152.0F) * presence * historyFade));
        }
    }

    /**
     * Draws speed lines along the boss's motion during the pounce. They are visible from elapsed 2
     * to 35 and at full strength from 7 to 30.
     */
    private static void renderPounceSpeed(KuramaBossEntity entity, float elapsed, int seed,
            Detail detail, MatrixStack stack, IRenderTypeBuffer buffers) {
        float presence = envelope(elapsed, 2.0F, 7.0F, 30.0F, 35.0F);
        if (presence <= 0.001F) {
            return;
        }
        int count = detail.count(10, 3);
        // The vector to the locked target is used only as the fallback direction, when the boss is
        // barely moving this tick.
        Vector3d forward = entity.getLockedTargetPosition().func_178788_d(entity.func_213303_ch());
        Vector3d direction = movementDirection(entity, forward);
        renderSpeedRibbons(stack, buffers.getBuffer(KuramaRenderTypes.alphaGlow()),
                direction, seed, elapsed, count, 2.953125F, 4.9584374F, 2.0F, 4.8F,
                255, 118, 24, alpha(142.0F * presence));
    }

    /**
     * Draws downward speed lines for Skyfall Crush from elapsed 30 onward. At tick 60 the lines
     * switch to a denser, longer and redder set.
     */
    private static void renderSkyfallSpeed(KuramaBossEntity entity, String clip,
            double animationSeconds, float elapsed, int seed, Detail detail, MatrixStack stack,
            IRenderTypeBuffer buffers) {
        if (elapsed < 30.0F) {
            return;
        }
        // Intensity starts at 0.36 and smoothly reaches 1 at tick 60.
        float intensity = 0.36F + 0.64F * smooth((elapsed - 30.0F) / 30.0F);
        // During the cloudjumpfallend clip, the lines fade out over the clip's first 0.35 seconds.
        if ("cloudjumpfallend".equals(clip)) {
            intensity *= 1.0F - smooth((float) animationSeconds / 0.35F);
        }
        if (intensity <= 0.001F) {
            return;
        }
        int baseCount = elapsed >= 60.0F ? 18 : 9;
        int count = detail.count(baseCount, elapsed >= 60.0F ? 5 : 3);
        Vector3d direction = movementDirection(entity, new Vector3d(0.0D, -1.0D, 0.0D));
        // XOR-ing the seed gives these lines a different random layout from the effects that use
        // the unmodified seed.
        renderSpeedRibbons(stack, buffers.getBuffer(KuramaRenderTypes.alphaGlow()), direction,
                seed ^ 0x51F4, elapsed, count, 3.290625F, 6.046875F,
                elapsed >= 60.0F ? 3.8F : 2.2F, elapsed >= 60.0F ? 8.0F : 5.0F,
                255, elapsed >= 60.0F ? 72 : 142, 30,
                alpha((elapsed >= 60.0F ? 188.0F : 118.0F) * intensity));
    }

    /**
     * Lays count ribbons parallel to direction. Their front ends are scattered in a plane through
     * the entity-local origin, and each ribbon trails back along the direction by a seeded length
     * between minimumLength and maximumLength.
     */
    private static void renderSpeedRibbons(MatrixStack stack, IVertexBuilder glow,
            Vector3d direction, int seed, float elapsed, int count, float horizontalSpread,
            float verticalSpread, float minimumLength, float maximumLength, int red,
            int green, int blue, int maximumAlpha) {
        // This builds an orthonormal frame (axis, side, up). When the axis is nearly vertical,
        // crossing it with world up gives almost zero, so the world x axis is crossed instead.
        Vector3d axis = safeNormalize(direction, new Vector3d(0.0D, 0.0D, 1.0D));
        Vector3d side = axis.func_72431_c(new Vector3d(0.0D, 1.0D, 0.0D));
        if (side.func_189985_c() < 1.0e-8D) {
            side = axis.func_72431_c(new Vector3d(1.0D, 0.0D, 0.0D));
        }
        side = side.func_72432_b();
        Vector3d up = side.func_72431_c(axis).func_72432_b();
        for (int i = 0; i < count; i++) {
            // Side offsets range over plus or minus horizontalSpread. Up offsets range over
            // 0..verticalSpread on the up side only.
            double sideOffset = (KuramaRenderPrimitives.random01(seed, i, 250.0D) - 0.5D)
                    * horizontalSpread * 2.0D;
            double upOffset = KuramaRenderPrimitives.random01(seed, i, 251.0D) * verticalSpread;
            // The shimmer sways each ribbon sideways by up to 0.12 blocks, with a per-index phase
            // so the lines do not move together.
            double shimmer = Math.sin(elapsed * 0.14D + i * 1.73D) * 0.12D;
            Vector3d end = side.func_186678_a(sideOffset)
                    .func_178787_e(up.func_186678_a(upOffset))
                    .func_178787_e(side.func_186678_a(shimmer));
            double length = minimumLength + KuramaRenderPrimitives.random01(seed, i, 252.0D)
                    * (maximumLength - minimumLength);
            // Start lies behind end along the axis, so each line trails away from the direction of
            // travel.
            Vector3d start = end.func_178788_d(axis.func_186678_a(length));
            KuramaRenderPrimitives.ribbon(stack, glow, start, end,
                    0.025F + (float) KuramaRenderPrimitives.random01(seed, i, 253.0D) * 0.040F,
                    red, green, blue,
                    alpha(maximumAlpha * (0.55F + (float) KuramaRenderPrimitives.random01(seed, i, 254.0D) * 0.45F)));
        }
    }

    /**
     * Draws the cyclone charge: nine helical ribbon strands around the entity, with slash
     * billboards on some strands, then the ground boundary. The strands show from elapsed 8 to 54
     * and are at full strength from 12 to 50.
     */
    private static void renderCyclone(KuramaBossEntity entity, float elapsed, int seed,
            Detail detail, Vector3d cameraLocal, MatrixStack stack, IRenderTypeBuffer buffers) {
        float presence = envelope(elapsed, 8.0F, 12.0F, 50.0F, 54.0F);
        if (presence <= 0.001F) {
            return;
        }
        IVertexBuilder glow = buffers.getBuffer(KuramaRenderTypes.alphaGlow());
        IVertexBuilder slash = buffers.getBuffer(KuramaRenderTypes.alphaGlow(CHAKRA_SLASH));
        float radius = 3.796875F;
        float height = 6.34921840F;
        int segments = detail.helixSegments;
        // The whole cyclone spins 0.22 radians per tick. The seed adds a fixed starting angle.
        float rotation = elapsed * 0.22F + (seed & 255) * 0.017F;
        for (int strand = 0; strand < 9; strand++) {
            int red = 255;
            int green = strand % 3 == 0 ? 190 : strand % 3 == 1 ? 96 : 38;
            int blue = strand % 3 == 0 ? 54 : 18;
            Vector3d previous = null;
            // Each strand has segments + 1 points and so segments ribbons. Each strand climbs from
            // height 0.35 to 0.35 + height while turning 1.28 times.
            for (int i = 0; i <= segments; i++) {
                float progress = i / (float) segments;
                float angle = rotation + strand * TWO_PI / 9.0F + progress * TWO_PI * 1.28F;
                // The strand radius wobbles between 64% and 92% of the base radius along its
                // height. The strand index shifts the wobble phase.
                float localRadius = radius * (0.78F + 0.14F * MathHelper.func_76126_a(progress * TWO_PI + strand));
                Vector3d point = new Vector3d(MathHelper.func_76134_b(angle) * localRadius,
                        0.35D + (double) height * progress, MathHelper.func_76126_a(angle) * localRadius);
                if (previous != null) {
                    KuramaRenderPrimitives.ribbon(stack, glow, previous, point,
                            0.07F + 0.05F * presence, red, green, blue,
                            alpha((112.0F + 48.0F * presence) * presence));
                }
                previous = point;
            }
            // The slash stride thins the billboards. With stride 1 all nine strands get one, with
            // stride 2 five strands (0, 2, 4, 6, 8) do, and with stride 3 three strands do.
            if (strand % detail.slashStride == 0) {
                float angle = rotation + strand * TWO_PI / 9.0F + 4.98633580F;
                Vector3d center = new Vector3d(MathHelper.func_76134_b(angle) * radius * 0.90F,
                        0.35D + height * 0.62D, MathHelper.func_76126_a(angle) * radius * 0.90F);
                KuramaRenderPrimitives.billboard(stack, slash, center, cameraLocal,
                        1.55F, 0.58F, angle + elapsed * 0.035F, red, green,
                        blue, alpha(146.0F * presence));
            }
        }
        renderCycloneBoundary(entity, elapsed, seed, detail, stack, buffers);
    }

    /**
     * Draws the cyclone's ground boundary from elapsed 32 to 50. It has a fixed outer ring, a
     * translucent sector field, a ring that shrinks inward and nine rotating chevrons, all laid on
     * a ground profile.
     */
    private static void renderCycloneBoundary(KuramaBossEntity entity, float elapsed,
            int seed, Detail detail, MatrixStack stack, IRenderTypeBuffer buffers) {
        float presence = envelope(elapsed, 32.0F, 35.0F, 49.0F, 50.0F);
        if (presence <= 0.001F) {
            return;
        }
        IVertexBuilder glow = buffers.getBuffer(KuramaRenderTypes.alphaGlow());
        IVertexBuilder field = buffers.getBuffer(KuramaRenderTypes.translucent());
        KuramaTailfallGroundProfile profile;
        // If the ground profile cannot be built for the moving entity, a flat profile of the same
        // radius is used so the boundary still draws.
        try {
            profile = KuramaTailfallGroundProfile.forMovingEntity(entity, CYCLONE_BURST_RADIUS);
        } catch (RuntimeException | LinkageError ignored) {
            profile = KuramaTailfallGroundProfile.flat(CYCLONE_BURST_RADIUS);
        }
        // The ring has at least 24 segments; above that it uses twice the helix segment count.
        int segments = Math.max(24, detail.helixSegments * 2);
        float local = smooth((elapsed - 32.0F) / 18.0F);
        // The collapsing ring shrinks from the full 7 blocks at tick 32 to 0 at tick 50. At tick
        // 41, local is 0.5 and the radius is 3.5.
        float collapse = CYCLONE_BURST_RADIUS * (1.0F - local);
        KuramaRenderPrimitives.groundRing(stack, glow, profile, CYCLONE_BURST_RADIUS,
                0.075F, 0.055F, segments, 226, 40, 28, alpha(176.0F * presence),
                0.0F, 0.0F, 0);
        KuramaRenderPrimitives.groundSectorField(stack, field, profile,
                CYCLONE_BURST_RADIUS * 0.08F, CYCLONE_BURST_RADIUS * 0.97F,
                0.025F, 3, segments, 94, 5, 18, alpha(58.0F * presence),
                elapsed * 0.018F, 0.060F, 9);
        // The collapsing ring is skipped once it is under 0.10 blocks.
        if (collapse > 0.10F) {
            KuramaRenderPrimitives.groundRing(stack, glow, profile, collapse,
                    0.065F, 0.080F, segments, 255, 106, 24,
                    alpha(198.0F * presence), elapsed * 0.022F, 0.080F, 9);
        }
        for (int i = 0; i < 9; i++) {
            float angle = i * TWO_PI / 9.0F + elapsed * 0.026F
                    + (seed & 7) * 0.025F;
            // Chevrons ride the collapsing ring at 78% of its radius but never come closer than
            // 0.7 blocks to the center.
            KuramaRenderPrimitives.groundChevron(stack, glow, profile, angle,
                    Math.max(0.7F, collapse * 0.78F), CYCLONE_BURST_RADIUS * 0.15F,
                    CYCLONE_BURST_RADIUS * 0.043F, 0.085F, 255,
                    i % 3 == 0 ? 211 : 106, i % 3 == 0 ? 106 : 24,
                    alpha(154.0F * presence));
        }
    }

    /**
     * Draws three twisting strands and a glowing sphere linking the mouth to the grabbed entity
     * during Predator's Judgment. This needs a grab id of 0 or more that still resolves to an
     * entity in the boss's world.
     */
    private static void renderJudgmentTether(KuramaBossEntity entity,
            KuramaRigSampler.Pose pose, float partialTicks, float elapsed, int seed,
            Vector3d cameraLocal, MatrixStack stack, IRenderTypeBuffer buffers) {
        if (elapsed < 40.0F || elapsed > 89.0F || entity.getGrabbedTargetId() < 0) {
            return;
        }
        Entity grabbed = entity.field_70170_p.func_73045_a(entity.getGrabbedTargetId());
        if (grabbed == null) {
            return;
        }
        // The mouth goes through poseToEntityLocal. The target is the grabbed entity's
        // interpolated position, raised 52% of its height, minus the boss's interpolated position.
        // That is the same subtraction cameraLocal uses.
        Vector3d mouth = poseToEntityLocal(entity, pose.getWorldPosition("p_driver"), partialTicks);
        Vector3d entityPosition = interpolatedPosition(entity, partialTicks);
        Vector3d target = interpolatedPosition(grabbed, partialTicks)
                .func_72441_c(0.0D, grabbed.func_213302_cg() * 0.52D, 0.0D)
                .func_178788_d(entityPosition);
        Vector3d delta = target.func_178788_d(mouth);
        // Side and up are built perpendicular to the mouth-to-target line, using the view
        // direction. Each safeNormalize fallback avoids a zero-length cross product when the line
        // and the view are parallel.
        Vector3d view = safeNormalize(cameraLocal.func_178788_d(mouth), new Vector3d(0.0D, 0.0D, 1.0D));
        Vector3d side = safeNormalize(delta.func_72431_c(view), new Vector3d(1.0D, 0.0D, 0.0D));
        Vector3d up = safeNormalize(delta.func_72431_c(side), new Vector3d(0.0D, 1.0D, 0.0D));
        IVertexBuilder glow = buffers.getBuffer(KuramaRenderTypes.alphaGlow());
        // The early gate starts at tick 40, so the first visible frame already has visibility
        // smooth(1/3), about 0.26.
        float visibility = envelope(elapsed, 39.0F, 42.0F, 84.0F, 89.0F);
        if (visibility <= 0.001F) {
            return;
        }
        float pulse = 0.78F + 0.22F * MathHelper.func_76126_a(elapsed * 0.52F + (seed & 31));
        for (int strand = 0; strand < 3; strand++) {
            double phase = strand * Math.PI * 2.0D / 3.0D + elapsed * 0.16D;
            // The strand bulge grows by 0.1 per block of tether length, capped at 0.45 extra. A
            // 3-block tether bends 0.46, and 4.5 blocks or more bends 0.61.
            double bend = 0.16D + Math.min(0.45D, delta.func_72433_c() * 0.10D);
            // Each strand's midpoint is the tether's midpoint, pushed out on a circle around the
            // line. The three strands sit 120 degrees apart and turn 0.16 radians per tick.
            Vector3d middle = mouth.func_186678_a(0.5D).func_178787_e(target.func_186678_a(0.5D))
                    .func_178787_e(side.func_186678_a(Math.cos(phase) * bend))
                    .func_178787_e(up.func_186678_a(Math.sin(phase) * bend));
            int green = strand == 0 ? 102 : strand == 1 ? 42 : 174;
            KuramaRenderPrimitives.ribbon(stack, glow, mouth, middle, 0.045F * pulse,
                    255, green, 20, alpha(166.0F * pulse * visibility));
            KuramaRenderPrimitives.ribbon(stack, glow, middle, target, 0.030F * pulse,
                    255, green, 20, alpha(132.0F * pulse * visibility));
        }
        KuramaRenderPrimitives.sphereAt(stack, glow, target, 0.13F + 0.04F * pulse,
                4, 8, 138, 8, 18, alpha(142.0F * pulse * visibility), elapsed * 0.010F);
    }

    /**
     * Returns rig poses sampled backward from seconds in stepSeconds steps, oldest first, with the
     * current pose last. At least two poses are always returned, so trails always have one
     * segment. Sample times are clamped at 0.
     */
    private static KuramaRigSampler.Pose[] poseHistory(KuramaRigSampler rig, String clip,
            double seconds, int count, double stepSeconds) {
        KuramaRigSampler.Pose[] poses = new KuramaRigSampler.Pose[Math.max(2, count)];
        for (int i = 0; i < poses.length; i++) {
            int age = poses.length - 1 - i;
            poses[i] = rig.sample(clip, Math.max(0.0D, seconds - age * stepSeconds), false);
        }
        return poses;
    }

    /**
     * Converts a rig position into the offset frame used around the entity. The steps are: add a
     * fixed correction, apply the tuning scale, remove root motion already consumed by the entity,
     * then rotate about Y by 180 minus the interpolated yaw.
     */
    private static Vector3d poseToEntityLocal(KuramaBossEntity entity, Vector3d modelPosition,
            float partialTicks) {
        Vector3d corrected = modelPosition.func_72441_c(0.02474625D, -0.025566875D, -1.660475625D);
        Vector3d local = KuramaBossTuning.scaleModelVector(corrected)
                .func_178788_d(entity.getConsumedRootMotion(partialTicks));
        float yaw = MathHelper.func_219799_g(partialTicks, entity.field_70126_B, entity.field_70177_z);
        double radians = Math.toRadians(180.0D - yaw);
        double cosine = Math.cos(radians);
        double sine = Math.sin(radians);
        // This is a Y-axis rotation. At yaw 180 the angle is 0 and the vector is unchanged. At yaw
        // 90 the angle is 90 degrees, so x becomes the old z and z becomes the old negative x.
        return new Vector3d(local.field_72450_a * cosine + local.field_72449_c * sine,
                local.field_72448_b,
                -local.field_72450_a * sine + local.field_72449_c * cosine);
    }

    /**
     * Uses this tick's position change as the direction. Below a squared length of 1e-6 (0.001
     * blocks), it returns the normalized fallback, or +z if the fallback itself is zero.
     */
    private static Vector3d movementDirection(KuramaBossEntity entity, Vector3d fallback) {
        Vector3d movement = new Vector3d(entity.func_226277_ct_() - entity.field_70169_q,
                entity.func_226278_cu_() - entity.field_70167_r,
                entity.func_226281_cx_() - entity.field_70166_s);
        return movement.func_189985_c() < 1.0e-6D
                ? safeNormalize(fallback, new Vector3d(0.0D, 0.0D, 1.0D))
                : movement.func_72432_b();
    }

    /**
     * Blends each axis from the previous tick's position to the current one by partialTicks.
     */
    private static Vector3d interpolatedPosition(Entity entity, float partialTicks) {
        return new Vector3d(
                MathHelper.func_219803_d(partialTicks, entity.field_70169_q, entity.func_226277_ct_()),
                MathHelper.func_219803_d(partialTicks, entity.field_70167_r, entity.func_226278_cu_()),
                MathHelper.func_219803_d(partialTicks, entity.field_70166_s, entity.func_226281_cx_()));
    }

    /**
     * Returns the camera position relative to the entity's interpolated position. If the client,
     * renderer or camera is unavailable or throws, it returns a fixed offset above and behind
     * instead.
     */
    private static Vector3d cameraLocal(KuramaBossEntity entity, float partialTicks) {
        try {
            Minecraft minecraft = Minecraft.func_71410_x();
            if (minecraft != null && minecraft.field_71460_t != null
                    && minecraft.field_71460_t.func_215316_n() != null) {
                return minecraft.field_71460_t.func_215316_n().func_216785_c()
                        .func_178788_d(interpolatedPosition(entity, partialTicks));
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Falls back to the fixed camera offset below.
        }
        return new Vector3d(0.0D, 3.93046875D, 12.0D);
    }

    /**
     * Chooses effect density from the particle setting and the camera's squared distance to the
     * entity. Beyond 56 blocks is tier 1 and beyond 112 blocks is tier 2. If client data is
     * missing, distance 0 and ALL are assumed, which gives full detail.
     */
    private static Detail detail(KuramaBossEntity entity) {
        double distanceSquared = 0.0D;
        ParticleStatus particles = ParticleStatus.ALL;
        try {
            Minecraft minecraft = Minecraft.func_71410_x();
            if (minecraft != null) {
                particles = minecraft.field_71474_y.field_74362_aa;
                if (minecraft.field_71460_t != null
                        && minecraft.field_71460_t.func_215316_n() != null) {
                    distanceSquared = minecraft.field_71460_t.func_215316_n().func_216785_c()
                            .func_72436_e(entity.func_213303_ch());
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Without client data the full-detail defaults are kept.
        }

        // Squared distance is compared with squared thresholds, so no square root is needed.
        int distanceTier = distanceSquared > 112.0D * 112.0D ? 2
                : distanceSquared > 56.0D * 56.0D ? 1 : 0;
        float particleScale = particles == ParticleStatus.MINIMAL ? 0.38F
                : particles == ParticleStatus.DECREASED ? 0.68F : 1.0F;
        // The count scale is the product of both factors. For example, DECREASED at 60 blocks
        // gives 0.68 * 0.72 = 0.4896, so count(22, 5) becomes round(10.77) = 11.
        float distanceScale = distanceTier == 2 ? 0.48F : distanceTier == 1 ? 0.72F : 1.0F;
        // Trail samples are 7, 5 or 3 by distance, capped at 3 for MINIMAL and at 5 for DECREASED.
        int socketSamples = distanceTier == 0 ? 7 : distanceTier == 1 ? 5 : 3;
        if (particles == ParticleStatus.MINIMAL) {
            socketSamples = Math.min(socketSamples, 3);
        } else if (particles == ParticleStatus.DECREASED) {
            socketSamples = Math.min(socketSamples, 5);
        }
        int helixSegments = distanceTier == 0 ? 8 : distanceTier == 1 ? 6 : 4;
        if (particles == ParticleStatus.MINIMAL) {
            helixSegments = Math.min(helixSegments, 4);
        }
        // A larger stride puts slash billboards on fewer cyclone strands. MINIMAL forces a stride
        // of at least 2.
        int slashStride = distanceTier == 0 ? 1 : distanceTier == 1 ? 2 : 3;
        if (particles == ParticleStatus.MINIMAL) {
            slashStride = Math.max(2, slashStride);
        }
        return new Detail(particleScale * distanceScale, socketSamples,
                helixSegments, slashStride);
    }

    /**
     * A trapezoid made of smoothstep edges. It is 0 at or outside start and end, rises over
     * start..fullStart, holds 1 over fullStart..fullEnd, and falls over fullEnd..end.
     */
    private static float envelope(float value, float start, float fullStart, float fullEnd, float end) {
        if (value <= start || value >= end) {
            return 0.0F;
        }
        if (value < fullStart) {
            // The 0.001 floor keeps a zero-width edge from dividing by zero.
            return smooth((value - start) / Math.max(0.001F, fullStart - start));
        }
        if (value <= fullEnd) {
            return 1.0F;
        }
        return 1.0F - smooth((value - fullEnd) / Math.max(0.001F, end - fullEnd));
    }

    /**
     * A smoothstep on the input clamped to 0..1. For example, 0.25 maps to 0.0625 * 2.5 = 0.15625,
     * and 0.5 maps to 0.5.
     */
    private static float smooth(float value) {
        float clamped = MathHelper.func_76131_a(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * Rounds to an int channel value and clamps it to 0..255, so negative or oversized products
     * saturate.
     */
    private static int alpha(float value) {
        return MathHelper.func_76125_a(Math.round(value), 0, 255);
    }

    /**
     * Returns fallback unchanged for null or near-zero vectors (squared length under 1e-8).
     * Otherwise it returns the unit vector.
     */
    private static Vector3d safeNormalize(Vector3d value, Vector3d fallback) {
        return value == null || value.func_189985_c() < 1.0e-8D ? fallback : value.func_72432_b();
    }

    /**
     * Per-frame detail settings produced by detail(). countScale multiplies requested counts. The
     * other three fields are used directly as sample, segment and stride counts.
     */
    private static final class Detail {
        private final float countScale;
        private final int socketSamples;
        private final int helixSegments;
        private final int slashStride;

        private Detail(float countScale, int socketSamples, int helixSegments, int slashStride) {
            this.countScale = countScale;
            this.socketSamples = socketSamples;
            this.helixSegments = helixSegments;
            this.slashStride = slashStride;
        }

        /**
         * Scales the requested count and rounds it, but never returns less than minimum. For
         * example, at scale 0.1824 (MINIMAL and tier 2), count(8, 2) rounds 1.46 to 1 and then
         * raises it to 2.
         */
        private int count(int requested, int minimum) {
            return Math.max(minimum, Math.round(requested * countScale));
        }
    }
}
