/*
 * Draws the charging orb and its converging motes for a player's tailed-beast bomb, in two
 * variants: one anchored at a mouth socket on the head bone of a sampled geo model, and one
 * anchored at a rig mouth point scaled by the bomb radius. Each entry point checks the client
 * clock age against the window from 8 up to but not including 80 ticks and derives one seed from
 * the form state. It then draws an orb plus up to 48 motes through the shared visual plan and
 * renderer. The event handler drives both paths in first person, building a camera-relative matrix
 * before calling them and flushing the buffer source afterwards.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.client.render.geo.GeoAnimationPlayback;
import net.mcreator.iceeramen.client.render.geo.GeoModelRenderer;
import net.mcreator.iceeramen.client.render.geo.GeoRenderOptions;
import net.mcreator.iceeramen.client.render.geo.GeoRenderSnapshot;
import net.mcreator.iceeramen.systems.jutsu.AnimalPose;
import net.mcreator.iceeramen.systems.jutsu.FullTailedBeastBodyEntity;
import net.mcreator.iceeramen.systems.jutsu.FullTailedBeastBodySystem;
import net.mcreator.iceeramen.systems.jutsu.FullTailedBeastRig;
import net.mcreator.iceeramen.systems.jutsu.PlayerTailedBeastBombSocket;
import net.mcreator.iceeramen.systems.jutsu.PlayerTailedBeastBombVisualPlan;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.settings.PointOfView;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraft.util.math.vector.Vector4f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the client event bus only, so firstPerson receives world-render events; the other
 * methods are plain static helpers called from it or elsewhere.
 */
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class PlayerTailedBeastBombCharge {

    private PlayerTailedBeastBombCharge() {
    }

    /**
     * Draws nothing unless the action code is 2, the player is alive and the bomb age lies in [8,
     * 80); the seed mixes the form seed with the action tick, so every frame of one action reuses
     * the same seed.
     */
    public static void render(
            AbstractClientPlayerEntity player, TailedBeastFormClientState.State state, String base, double now,
            GeoRenderSnapshot pose, MatrixStack stack, IRenderTypeBuffer buffers) {
        double age = TailedBeastBombClientClock.age(player, state, now);
        if (state.action != 2 || age < 8 || age >= 80 || !player.func_70089_S()) {
            return;
        }
        renderCharge(base, age, state.seed ^ state.actionTick, pose, stack, buffers);
    }

    public static void renderCharge(
            String base, double age, long seed, GeoRenderSnapshot pose, MatrixStack stack, IRenderTypeBuffer buffers) {
        // The socket point is in head-bone space; w = 1 lets the bone matrix's translation apply,
        // giving the mouth position in the snapshot's model space.
        Vector3d point = PlayerTailedBeastBombSocket.point(base, "model_point");
        Vector4f mouth = new Vector4f((float) point.field_72450_a, (float) point.field_72448_b,
                (float) point.field_72449_c, 1);
        mouth.func_229372_a_(pose.getBoneMatrix("head"));
        // Push and pop in try/finally keep the caller's stack balanced even if a draw call throws;
        // the inner pair does the same per mote, so each mote translation starts from the mouth.
        stack.func_227860_a_();
        try {
            stack.func_227861_a_(mouth.func_195910_a(), mouth.func_195913_b(), mouth.func_195914_c());
            PlayerTailedBeastBombRenderer.orb(stack, buffers, PlayerTailedBeastBombVisualPlan.radius(seed, age), age);
            for (int i = 0; i < 48; i++) {
                double start = PlayerTailedBeastBombVisualPlan.start(seed, i);
                double arrival = PlayerTailedBeastBombVisualPlan.arrival(seed, i);
                // Each mote lives from its start tick until two ticks after arrival; for example,
                // start 10 and arrival 30 show it for ages 10 through 32.
                if (age < start || age > arrival + 2) continue;
                // Clamping the time to arrival freezes the mote where it arrived while it fades
                // out.
                Vector3d pos = PlayerTailedBeastBombVisualPlan.mote(seed, i, Math.min(age, arrival));
                // Size is 0.035 plus 0.065 times the random value; a random value of 0.5 gives
                // 0.0675.
                double size = 0.035 + 0.065 * PlayerTailedBeastBombVisualPlan.random(seed, i, 8);
                // The fade input is the time past arrival halved, so the fade spans the two-tick
                // tail; before arrival the input is negative.
                int alpha = (int) (255
                        * (1 - PlayerTailedBeastBombVisualPlan.smooth((age - arrival) / 2)));
                stack.func_227860_a_();
                try {
                    stack.func_227861_a_(pos.field_72450_a, pos.field_72448_b, pos.field_72449_c);
                    PlayerTailedBeastBombRenderer.mote(stack, buffers, size, PlayerTailedBeastBombVisualPlan.red(i), alpha, age);
                } finally {
                    stack.func_227865_b_();
                }
            }
        } finally {
            stack.func_227865_b_();
        }
    }

    /**
     * Returns a point relative to the player's position. The rig's mouth offset for the sample is
     * scaled by the rig, rotated about the vertical axis by the negated yaw, then pushed along the
     * look vector by the bomb radius plus 0.1. With yaw 90 the angle is -90 degrees, cos 0 and sin
     * -1, so (x, y, z) becomes (-z, y, x).
     */
    public static Vector3d fullCenter(
            AbstractClientPlayerEntity player, AnimalPose.Sample sample, float yaw) {
        FullTailedBeastRig rig = FullTailedBeastRig.of(TailedBeastFormClientState.get(player).beastId);
        Vector3d p = rig.mouth(sample).func_186678_a(rig.scale());
        double angle = Math.toRadians(-yaw);
        return new Vector3d(p.field_72450_a * Math.cos(angle) + p.field_72449_c * Math.sin(angle), p.field_72448_b,
                -p.field_72450_a * Math.sin(angle) + p.field_72449_c * Math.cos(angle))
                .func_178787_e(player.func_70040_Z().func_186678_a(rig.bombRadius() + 0.1));
    }

    /**
     * Uses the same gate as render, plus the form stage must be 4, which is the stage firstPerson
     * sends through the body path.
     */
    public static void renderFull(
            AbstractClientPlayerEntity player, TailedBeastFormClientState.State state, double now,
            AnimalPose.Sample sample, float yaw, MatrixStack stack, IRenderTypeBuffer buffers) {
        double age = TailedBeastBombClientClock.age(player, state, now);
        if (state.form.stage != 4 || state.action != 2 || age < 8 || age >= 80
                || !player.func_70089_S()) {
            return;
        }
        FullTailedBeastRig rig = FullTailedBeastRig.of(state.beastId);
        long seed = state.seed ^ state.actionTick;
        renderFullCharge(fullCenter(player, sample, yaw), rig.bombRadius(), age, seed, stack, buffers);
    }

    public static void renderFullCharge(
            Vector3d center, double maximumRadius, double age, long seed,
            MatrixStack stack, IRenderTypeBuffer buffers) {
        // Repeats the age window so callers that bypass renderFull still draw nothing outside [8,
        // 80).
        if (age < 8 || age >= 80) return;
        // Mote sizes grow with the rig: a maximum radius of 1.7 gives scale 2, doubling each size,
        // while 0.85 leaves the sizes unchanged.
        double scale = maximumRadius / 0.85;
        stack.func_227860_a_();
        try {
            stack.func_227861_a_(center.field_72450_a, center.field_72448_b, center.field_72449_c);
            PlayerTailedBeastBombRenderer.orb(stack, buffers,
                    PlayerTailedBeastBombVisualPlan.radius(seed, age, maximumRadius), age, maximumRadius);
            for (int i = 0; i < 48; i++) {
                double start = PlayerTailedBeastBombVisualPlan.start(seed, i);
                double arrival = PlayerTailedBeastBombVisualPlan.arrival(seed, i);
                if (age < start || age > arrival + 2) continue;
                Vector3d position = PlayerTailedBeastBombVisualPlan.mote(seed, i, Math.min(age, arrival),
                        maximumRadius);
                double size = (0.035 + 0.065
                        * PlayerTailedBeastBombVisualPlan.random(seed, i, 8)) * scale;
                int alpha = (int) (255 * (1 - PlayerTailedBeastBombVisualPlan.smooth((age - arrival) / 2)));
                stack.func_227860_a_();
                try {
                    stack.func_227861_a_(position.field_72450_a, position.field_72448_b, position.field_72449_c);
                    PlayerTailedBeastBombRenderer.mote(stack, buffers, size,
                            PlayerTailedBeastBombVisualPlan.red(i), alpha, age);
                } finally {
                    stack.func_227865_b_();
                }
            }
        } finally {
            stack.func_227865_b_();
        }
    }

    @SubscribeEvent
    public static void firstPerson(RenderWorldLastEvent event) {
        // Acts only in first-person view with a local player present, at form stage 2 or higher
        // with action code 2.
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null
                || mc.field_71474_y.func_243230_g() != PointOfView.FIRST_PERSON) {
            return;
        }
        TailedBeastFormClientState.State state = TailedBeastFormClientState.get(mc.field_71439_g);
        if (state == null || state.form.stage < 2 || state.action != 2) {
            return;
        }
        // Game time plus the partial tick gives a fractional tick clock, the same value passed on
        // to every age calculation below.
        double now = (double) mc.field_71441_e.func_82737_E() + event.getPartialTicks();
        // Checked here as well, so pose sampling and the body lookup are skipped once the charge
        // window has passed.
        if (TailedBeastBombClientClock.age(mc.field_71439_g, state, now) >= 80.0) return;
        if (state.form.stage == 4) {
            // Stage 4 needs the body entity for its pose sample and yaw; without it nothing is
            // drawn.
            FullTailedBeastBodyEntity body = FullTailedBeastBodySystem.body(mc.field_71439_g);
            if (body == null) return;
            Vector3d camera = mc.field_71460_t.func_215316_n().func_216785_c();
            Vector3d pos = mc.field_71439_g.func_213303_ch();
            MatrixStack stack = event.getMatrixStack();
            stack.func_227860_a_();
            try {
                // Event matrices are camera-relative, so the player's position minus the camera
                // position moves the origin to the player, matching the player-relative point from
                // fullCenter.
                stack.func_227861_a_(pos.field_72450_a - camera.field_72450_a,
                        pos.field_72448_b - camera.field_72448_b, pos.field_72449_c - camera.field_72449_c);
                renderFull(mc.field_71439_g, state, now, body.sample(event.getPartialTicks()),
                        body.bodyYaw(event.getPartialTicks()), stack,
                        mc.func_228019_au_().func_228487_b_());
            } finally {
                stack.func_227865_b_();
            }
            // Flushing the buffer source draws the batched orb and motes now, within this event.
            mc.func_228019_au_().func_228487_b_().func_228461_a_();
            return;
        }
        // For lower stages, the body model is sampled with the form's animated bone poses at this
        // time, which gives the head matrix that renderCharge needs.
        String base = TailedBeastFormRenderer.base(state.form.stage, state.beastId);
        GeoRenderSnapshot pose = GeoModelRenderer.INSTANCE.sample(
                TailedBeastFormRenderer.model(base, "body"), GeoAnimationPlayback.staticPose(),
                GeoRenderOptions.defaults().withLocalBonePoses(TailedBeastFormRenderer.samplePoses(
                        state, base, TailedBeastFormRenderer.animation(mc.field_71439_g, state, now),
                        now)));
        Vector3d camera = mc.field_71460_t.func_215316_n().func_216785_c();
        Vector3d pos = mc.field_71439_g.func_213303_ch();
        MatrixStack stack = event.getMatrixStack();
        stack.func_227860_a_();
        try {
            stack.func_227861_a_(pos.field_72450_a - camera.field_72450_a, pos.field_72448_b - camera.field_72448_b,
                    pos.field_72449_c - camera.field_72449_c);
            // Rotating by the negated facing yaw, then scaling by (1, -1, -1) and moving -1.5 on
            // the flipped Y axis (1.5 up in world space), converts to the model's coordinate frame
            // before render places the mouth.
            stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(
                    -TailedBeastFormRenderer.facingYaw(mc.field_71439_g, event.getPartialTicks())));
            stack.func_227862_a_(1, -1, -1);
            stack.func_227861_a_(0, -1.5, 0);
            render(mc.field_71439_g, state, base, now, pose, stack, mc.func_228019_au_().func_228487_b_());
        } finally {
            stack.func_227865_b_();
        }
        mc.func_228019_au_().func_228487_b_().func_228461_a_();
    }
}
