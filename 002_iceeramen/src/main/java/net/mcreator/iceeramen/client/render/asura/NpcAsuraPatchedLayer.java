/*
 * Renders an Asura-mode overlay on a shinobi NPC during Epic Fight's patched render pass. It
 * builds animated GeoRenderOptions from the NPC's state, and AsuraPatchedLayer.part ties six geo
 * parts to armature joints using the current pose matrices. It then draws the sampled geo model
 * with AsuraPlayerLayer's model and texture. Last, it pushes the pose stack, enters the Head
 * joint's animated transform, draws one eye quad and pops the stack in a finally block.
 */
package net.mcreator.iceeramen.client.render.asura;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.client.render.geo.GeoAnimationPlayback;
import net.mcreator.iceeramen.client.render.geo.GeoModelRenderer;
import net.mcreator.iceeramen.client.render.geo.GeoRenderOptions;
import net.mcreator.iceeramen.client.render.mode.IceePlayerModeRenderRegistry;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.ShinobiNpcRenderer;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.client.model.ClientModel;
import yesman.epicfight.api.client.model.ClientModels;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.patched.layer.PatchedLayer;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public final class NpcAsuraPatchedLayer extends PatchedLayer<
		ShinobiNpcEntity.CustomEntity, LivingEntityPatch<ShinobiNpcEntity.CustomEntity>,
		ShinobiNpcRenderer.ModelShinobiNpc, NpcAsuraModeLayer> {
	@Override
	public void renderLayer(LivingEntityPatch<ShinobiNpcEntity.CustomEntity> patch, ShinobiNpcEntity.CustomEntity body,
							NpcAsuraModeLayer layer, MatrixStack pose, IRenderTypeBuffer buffers, int light,
							OpenMatrix4f[] poses, float yaw, float headPitch, float partialTicks) {
		// Nothing is drawn when the patch or pose array is missing or when NpcAsuraModeLayer
		// rejects the NPC.
		if (patch == null || poses == null || !NpcAsuraModeLayer.shouldRender(body)) {return;}
		ClientModel model = (ClientModel) patch.getEntityModel(ClientModels.LOGICAL_CLIENT);
		if (model == null || model.getArmature() == null) {return;}
		// The flag is true once the limb swing amount exceeds 0.01, which means the NPC is moving.
		GeoRenderOptions options = NpcAsuraModeLayer.animatedOptions(body, partialTicks, body.field_70721_aZ > .01F);
		// Each call returns options that the next call builds on, so the reassignment chain must
		// stay intact.
		options = AsuraPatchedLayer.part(options, model, poses, "Head", "Head", "Head", 0, 24, 0, 24);
		options = AsuraPatchedLayer.part(options, model, poses, "Body", "Chest", "Torso", 0, 18, 0, 18);
		options = AsuraPatchedLayer.part(options, model, poses, "RightArm", "Arm_R", "Hand_R", -5, 18, 0, 18);
		options = AsuraPatchedLayer.part(options, model, poses, "LeftArm", "Arm_L", "Hand_L", 5, 18, 0, 18);
		options = AsuraPatchedLayer.part(options, model, poses, "RightLeg", "Thigh_R", "Leg_R", -2, 6, 0, 6);
		options = AsuraPatchedLayer.part(options, model, poses, "LeftLeg", "Thigh_L", "Leg_L", 2, 6, 0, 6);
		GeoModelRenderer.INSTANCE.sample(AsuraPlayerLayer.MODEL, GeoAnimationPlayback.staticPose(), options)
				.render(pose, buffers.getBuffer(RenderType.func_228640_c_(AsuraPlayerLayer.TEXTURE)), light,
						LivingRenderer.func_229117_c_(body, 0), 1, 1, 1, 1);
		// Eye quad drawn in the head joint's space
		Joint head = model.getArmature().searchJointByName("Head");
		// Without a Head joint only the eye quad is skipped, because the geo body has already been
		// drawn.
		if (head == null) {return;}
		pose.func_227860_a_();
		try {
			// Multiplies the top pose matrix by the head joint's animated transform, so the quad's
			// coordinates are in head space.
			pose.func_227866_c_().func_227870_a_()
					.func_226595_a_(OpenMatrix4f.exportToMojangMatrix(head.getAnimatedTransform()));
			IVertexBuilder v = buffers.getBuffer(RenderType.func_228640_c_(IceePlayerModeRenderRegistry.RINNEGAN_PLAYER_EYE_TEXTURE));
			// Corners span x ±0.251 and y 0 to 0.501. Texture u runs from 0.125 to 0.25, and v is
			// flipped: 0.25 at y = 0 and 0.125 at y = 0.501.
			vertex(v, pose, -.251F, 0, .125F, .25F, light);
			vertex(v, pose, .251F, 0, .25F, .25F, light);
			vertex(v, pose, .251F, .501F, .25F, .125F, light);
			vertex(v, pose, -.251F, .501F, .125F, .125F, light);
		} finally {pose.func_227865_b_();}
	}
	/**
	 * Emits one vertex at the fixed depth z = -0.255, with white colour, no overlay, the given
	 * light and a (0,0,-1) normal passed through the normal matrix.
	 */
	private static void vertex(IVertexBuilder v, MatrixStack s, float x, float y, float u, float texV, int light) {
		v.func_227888_a_(s.func_227866_c_().func_227870_a_(), x, y, -.255F).func_227885_a_(1, 1, 1, 1)
				.func_225583_a_(u, texV).func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(light)
				.func_227887_a_(s.func_227866_c_().func_227872_b_(), 0, 0, -1).func_181675_d();
	}
}
