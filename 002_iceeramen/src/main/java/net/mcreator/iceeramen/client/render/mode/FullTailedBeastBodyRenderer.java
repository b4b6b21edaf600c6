/*
 * Draws the full tailed-beast body entity as a Geo model posed from the entity's own animal-pose
 * sample. It draws only for an owner player whose client form state matches the entity's
 * activation tick and seed. The render pass checks visibility and state, may render the outgoing
 * bone, and builds alpha from dismissal, transition fade-in and remaining chakra. It then calls
 * draw, which turns the sample into local bone poses through poses. terminal uses draw as well,
 * building an idle sample from a state's beast id and action tick instead of from an entity.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.LinkedHashMap;
import java.util.Map;

import net.mcreator.iceeramen.client.render.geo.GeoAnimationPlayback;
import net.mcreator.iceeramen.client.render.geo.GeoBonePose;
import net.mcreator.iceeramen.client.render.geo.GeoModelRenderer;
import net.mcreator.iceeramen.client.render.geo.GeoRenderOptions;
import net.mcreator.iceeramen.systems.jutsu.AnimalPose;
import net.mcreator.iceeramen.systems.jutsu.FullTailedBeastBodyEntity;
import net.mcreator.iceeramen.systems.jutsu.FullTailedBeastRig;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

public final class FullTailedBeastBodyRenderer extends EntityRenderer<FullTailedBeastBodyEntity> {
    public FullTailedBeastBodyRenderer(EntityRendererManager manager) {
        super(manager);
        this.field_76989_e = 0.0F;
        // Gives the entity a client-side time source built on TailedBeastFormClock for its owner.
        // Each newly constructed renderer assigns it again.
        FullTailedBeastBodyEntity.clientClock = (body, ticks) -> TailedBeastFormClock.now(body.getOwnerPlayer(),
                ticks.floatValue());
    }

    public static void register() {
        RenderingRegistry.registerEntityRenderingHandler(FullTailedBeastBodyEntity.TYPE,
                FullTailedBeastBodyRenderer::new);
    }

    @Override
    public ResourceLocation func_110775_a(FullTailedBeastBodyEntity entity) {
        return texture(entity.profile());
    }

    private static ResourceLocation texture(FullTailedBeastRig rig) {
        return new ResourceLocation("iceeramen",
                "textures/entities/tailed_beast/" + rig.base() + ".png");
    }

    @Override
    public boolean func_225626_a_(FullTailedBeastBodyEntity entity, ClippingHelper frustum, double x, double y, double z) {
        return entity.func_70112_a(entity.func_70092_e(x, y, z)) && frustum.func_228957_a_(entity.func_184177_bl());
    }

    @Override
    public void func_225623_a_(FullTailedBeastBodyEntity entity, float yaw, float partialTicks,
            MatrixStack poseStack, IRenderTypeBuffer bufferSource, int packedLight) {
        if (!(entity.getOwnerPlayer() instanceof AbstractClientPlayerEntity)) {
            return;
        }
        AbstractClientPlayerEntity player = (AbstractClientPlayerEntity) entity.getOwnerPlayer();
        if (player.func_82150_aj() || TailedBeastCloakRenderer.shouldSkipFirstPersonOwner(player)) {
            return;
        }
        TailedBeastFormClientState.State state = TailedBeastFormClientState.get(player);
        // A body left over from an earlier activation, or one whose visual seed differs from the
        // current state, is skipped. So is any body while the state's action is 4.
        if (state == null || !player.func_70089_S() || state.action == 4
                || state.activationTick != entity.getActivationTick() || state.seed != entity.getVisualSeed()) {
            return;
        }
        double age = TailedBeastFormClock.now(player, partialTicks);
        // The outgoing bone is drawn only while the form is at stage 4 and the body is not being
        // dismissed.
        if (!entity.isDismissing() && state.form.stage == 4) {
            TailedBeastFormRenderer.renderOutgoingBone(player, state, partialTicks, age, poseStack, bufferSource,
                    packedLight);
        }
        // Alpha is the product of three factors. For example, dismissal alpha 1, five ticks into
        // the transition gives smooth(0.5) = 0.5, and remaining chakra 0.8 then gives 0.4.
        float alpha = entity.dismissalAlpha(partialTicks);
        if (!entity.isDismissing()) {
            // fade in over the form transition
            alpha *= smooth((float) (age - state.transitionTick) / 10.0F);
        }
        alpha *= UzumakiChainsSealingVisuals.remainingChakra(player, partialTicks);
        draw(entity.profile(), entity.sample(partialTicks), entity.bodyYaw(partialTicks), alpha, poseStack,
                bufferSource, packedLight);
        if (!entity.isDismissing()) {
            PlayerTailedBeastBombCharge.renderFull(player, state, age, entity.sample(partialTicks),
                    entity.bodyYaw(partialTicks), poseStack, bufferSource);
        }
    }

    /**
     * Clamps to [0, 1] and applies 3a² − 2a³, so the curve starts and ends flat. For example, 0.25
     * gives 0.0625 × 2.5 = 0.15625.
     */
    static float smooth(float alpha) {
        alpha = MathHelper.func_76131_a(alpha, 0.0F, 1.0F);
        return alpha * alpha * (3.0F - 2.0F * alpha);
    }

    /**
     * Builds one GeoBonePose per channel, keyed by bone name and in the sample's iteration order.
     * The X and Z rotations are negated, while the Y rotation, positions and scales are passed
     * through.
     */
    public static Map<String, GeoBonePose> poses(AnimalPose.Sample sample) {
        Map<String, GeoBonePose> result = new LinkedHashMap<>();
        for (Map.Entry<String, AnimalPose.Channels> entry : sample.channels.entrySet()) {
            AnimalPose.Channels value = entry.getValue();
            result.put(entry.getKey(), GeoBonePose.ofPixelsDegrees(
                    (float) value.position[0], (float) value.position[1], (float) value.position[2],
                    (float) -value.rotation[0], (float) value.rotation[1], (float) -value.rotation[2],
                    (float) value.scale[0], (float) value.scale[1], (float) value.scale[2]));
        }
        return result;
    }

    public static void draw(FullTailedBeastRig rig, AnimalPose.Sample sample, float bodyYaw, float alpha,
            MatrixStack stack, IRenderTypeBuffer buffers, int packedLight) {
        // Zero or negative alpha draws nothing and leaves the stack untouched.
        if (alpha <= 0.0F) {
            return;
        }
        // The pop in finally matches this push, so a failing render cannot leave an extra entry on
        // the stack.
        stack.func_227860_a_();
        try {
            stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(-bodyYaw));
            float scale = (float) rig.scale();
            // scale the rig and flip its Y and Z axes
            stack.func_227862_a_(scale, -scale, -scale);
            // This translation comes after the scale and its Y flip, so it moves the model up by
            // 1.5 × scale in the yawed frame. For example, scale 4 raises it 6 blocks.
            stack.func_227861_a_(0.0D, -1.5D, 0.0D);
            GeoRenderOptions options = GeoRenderOptions.defaults().withLocalBonePoses(poses(sample));
            // Rig number 2 uses the constant 15728880 in place of the supplied packed light.
            GeoModelRenderer.INSTANCE.sample(TailedBeastFormRenderer.model(rig.base(), "body"),
                    GeoAnimationPlayback.staticPose(), options).render(stack,
                            buffers.getBuffer(RenderType.func_228644_e_(texture(rig))),
                            rig.number() == 2 ? 15728880 : packedLight,
                            OverlayTexture.field_229196_a_, 1.0F, 1.0F, 1.0F, alpha);
        } finally {
            stack.func_227865_b_();
        }
    }

    public static void terminal(AbstractClientPlayerEntity player, TailedBeastFormClientState.State state,
            float partialTicks, MatrixStack stack, IRenderTypeBuffer buffers, int packedLight) {
        FullTailedBeastRig rig = FullTailedBeastRig.of(state.beastId);
        // The sample time is the clock minus state.actionTick, so the idle pose is measured from
        // when that action began.
        AnimalPose.Sample sample = rig.sample(4, 0, TailedBeastFormClock.now(player, partialTicks)
                - state.actionTick, "idle", 0.0D);
        draw(rig, sample, TailedBeastFormRenderer.facingYaw(player, partialTicks),
                1.0F, stack, buffers, packedLight);
    }
}
