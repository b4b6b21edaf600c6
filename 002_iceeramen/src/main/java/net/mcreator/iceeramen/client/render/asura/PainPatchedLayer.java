/*
 * Draws a Pain path body during Epic Fight's patched pass, in one of two looks. Outside Asura mode
 * it draws Epic Fight's biped armature mesh with the owner's skin, using slim or normal arms as
 * PainPathRenderer decides. In Asura mode it picks an animation clip and time from
 * AsuraVisualState ages and samples AsuraPose. It then ties six geo parts to joints through
 * AsuraPatchedLayer.part and draws AsuraPlayerLayer's model. In both modes an eye quad is then
 * drawn in the Head joint's space.
 */
package net.mcreator.iceeramen.client.render.asura;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.client.render.geo.GeoAnimationPlayback;
import net.mcreator.iceeramen.client.render.geo.GeoModelRenderer;
import net.mcreator.iceeramen.client.render.geo.GeoRenderOptions;
import net.mcreator.iceeramen.client.render.mode.IceePlayerModeRenderRegistry;
import net.mcreator.iceeramen.entity.PainPathEntity;
import net.mcreator.iceeramen.entity.renderer.PainPathRenderer;
import net.mcreator.iceeramen.systems.jutsu.AsuraPathJutsu;
import net.mcreator.iceeramen.systems.jutsu.AsuraPose;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.client.renderer.texture.OverlayTexture;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.client.model.ClientModel;
import yesman.epicfight.api.client.model.ClientModels;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.EpicFightRenderTypes;
import yesman.epicfight.client.renderer.patched.layer.PatchedLayer;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public final class PainPatchedLayer extends PatchedLayer<PainPathEntity, LivingEntityPatch<PainPathEntity>,
		PlayerModel<PainPathEntity>, PainPathRenderer.BodyLayer> {
	@Override
	public void renderLayer(LivingEntityPatch<PainPathEntity> patch, PainPathEntity body,
							PainPathRenderer.BodyLayer layer, MatrixStack pose, IRenderTypeBuffer buffers, int light,
							OpenMatrix4f[] poses, float yaw, float headPitch, float partialTicks) {
		// A hidden body draws nothing, not even the eye quad.
		if (PainPathRenderer.hidden(body)) {return;}
		ClientModel model = (ClientModel) patch.getEntityModel(ClientModels.LOGICAL_CLIENT);
		if (model == null || model.getArmature() == null) {return;}
		if (!AsuraPathJutsu.isActive(body)) {
			ClientModel body2 = PainPathRenderer.smallArms(body) ? (ClientModel) ClientModels.LOGICAL_CLIENT.bipedAlex
					: (ClientModel) ClientModels.LOGICAL_CLIENT.biped;
			if (body2 != null) {
				// The overlay's hurt flag is set while hurt time is above zero, so the biped tints
				// when the body is hit.
				body2.drawAnimatedModel(pose, buffers.getBuffer(EpicFightRenderTypes.animatedModel(
						PainPathRenderer.ownerSkin(body))), light, 1, 1, 1, 1, OverlayTexture.func_229200_a_(
						0, body.field_70737_aN > 0), poses);
			}
		}
		if (AsuraPathJutsu.isActive(body)) {
			double firing = AsuraVisualState.age(body, "asura_firing", partialTicks);
			double recover = AsuraVisualState.age(body, "asura_recover", partialTicks);
			double stab = AsuraVisualState.age(body, "asura_stab", partialTicks);
			// A negative age counts as absent. Firing wins over recover, and recover is used only
			// for ages in [0, 8). After that the clip is null and idle time takes over.
			String clip = firing >= 0 ? "fire" : recover >= 0 && recover < 8 ? "recover" : null;
			// Each branch sets its own time: fire uses firing * 0.15, so age 10 gives 1.5. Recover
			// uses recover * 0.05, so age 4 gives 0.2. With no clip, the time is world game time
			// plus partial ticks, times 0.05. Stab time is -1 when absent and stab * 0.05
			// otherwise, and the last flag is true when limb swing exceeds 0.01.
			GeoRenderOptions options = AsuraPlayerLayer.options(AsuraPose.INSTANCE.sample(clip,
					firing >= 0 ? firing * .15 : clip != null ? recover * .05
							: ((double) body.field_70170_p.func_82737_E() + partialTicks) * .05,
					stab < 0 ? -1 : stab * .05, body.field_70721_aZ > .01));
			// Uses the same bindings as the NPC layer, and each call's result feeds the next.
			options = AsuraPatchedLayer.part(options, model, poses, "Head", "Head", "Head", 0, 24, 0, 24);
			options = AsuraPatchedLayer.part(options, model, poses, "Body", "Chest", "Torso", 0, 18, 0, 18);
			options = AsuraPatchedLayer.part(options, model, poses, "RightArm", "Arm_R", "Hand_R", -5, 18, 0, 18);
			options = AsuraPatchedLayer.part(options, model, poses, "LeftArm", "Arm_L", "Hand_L", 5, 18, 0, 18);
			options = AsuraPatchedLayer.part(options, model, poses, "RightLeg", "Thigh_R", "Leg_R", -2, 6, 0, 6);
			options = AsuraPatchedLayer.part(options, model, poses, "LeftLeg", "Thigh_L", "Leg_L", 2, 6, 0, 6);
			// The Asura body is drawn with no overlay, so unlike the biped it shows no hurt tint.
			GeoModelRenderer.INSTANCE.sample(AsuraPlayerLayer.MODEL, GeoAnimationPlayback.staticPose(), options)
					.render(pose, buffers.getBuffer(RenderType.func_228640_c_(AsuraPlayerLayer.TEXTURE)), light,
							OverlayTexture.field_229196_a_, 1, 1, 1, 1);
		}
		// Eye quad drawn in the head joint's space
		Joint head = model.getArmature().searchJointByName("Head");
		// A missing Head joint skips only the eye quad.
		if (head == null) {return;}
		pose.func_227860_a_();
		OpenMatrix4f transform = head.getAnimatedTransform();
		// Places the following vertices in head joint space, and the pop below removes this
		// transform before later layers draw.
		pose.func_227866_c_().func_227870_a_()
				.func_226595_a_(OpenMatrix4f.exportToMojangMatrix(transform));
		IVertexBuilder v = buffers.getBuffer(RenderType.func_228640_c_(IceePlayerModeRenderRegistry.RINNEGAN_PLAYER_EYE_TEXTURE));
		// The quad spans x ±0.251 and y 0 to 0.501, with u from 0.125 to 0.25 and v flipped from
		// 0.25 at the bottom to 0.125 at the top.
		vertex(v, pose, -.251F, 0, .125F, .25F, light);
		vertex(v, pose, .251F, 0, .25F, .25F, light);
		vertex(v, pose, .251F, .501F, .25F, .125F, light);
		vertex(v, pose, -.251F, .501F, .125F, .125F, light);
		pose.func_227865_b_();
	}
	/**
	 * Writes one vertex at z = -0.255, with white colour, no overlay, the given light and a
	 * (0,0,-1) normal through the normal matrix.
	 */
	private static void vertex(IVertexBuilder v, MatrixStack s, float x, float y, float u, float texV, int light) {
		v.func_227888_a_(s.func_227866_c_().func_227870_a_(), x, y, -.255F).func_227885_a_(1, 1, 1, 1)
				.func_225583_a_(u, texV).func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(light)
				.func_227887_a_(s.func_227866_c_().func_227872_b_(), 0, 0, -1).func_181675_d();
	}
}
