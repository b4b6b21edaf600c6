/*
 * Draws an NPC's Susanoo along one of two paths, chosen by the stage in the declared Susanoo
 * state. Stages up to 2 draw a static or idle-animated shell model tinted with the state's color.
 * Higher stages sample a humanoid rig from a per-type profile, draw the tinted shell, attach held
 * items through the socket renderer, and embed the NPC's own model as the pilot. The pose comes
 * either from the vanilla sampler, when called as a layer, or from the parent model's captured
 * pose. The pilot is placed either at the rig's pilot room bone or, as a fallback, by a fixed
 * local offset.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.client.render.geo.GeoAnimationPlayback;
import net.mcreator.iceeramen.client.render.geo.GeoAssetException;
import net.mcreator.iceeramen.client.render.geo.GeoModelAsset;
import net.mcreator.iceeramen.client.render.geo.GeoModelRenderer;
import net.mcreator.iceeramen.client.render.geo.GeoRenderOptions;
import net.mcreator.iceeramen.client.render.geo.GeoRenderSnapshot;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.ShinobiNpcRenderer;
import net.mcreator.iceeramen.systems.missions.NpcSusanooPhasePolicy;
import net.mcreator.iceeramen.systems.progression.SusanooColorValue;
import net.mcreator.iceeramen.systems.progression.SusanooPilotedRigProfile;
import net.mcreator.iceeramen.systems.progression.SusanooPilotedRigProfiles;
import net.mcreator.iceeramen.systems.progression.SusanooStageThreeRigProfile;
import net.mcreator.iceeramen.systems.progression.SusanooType;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Renders the EMS Susanoo of a {@link ShinobiNpcEntity} as a layer on its renderer.
 */
@OnlyIn(Dist.CLIENT)
public final class EmsUchihaSusanooLayer extends LayerRenderer<ShinobiNpcEntity.CustomEntity, ShinobiNpcRenderer.ModelShinobiNpc> {
	/**
	 * The shell is drawn at this constant light, while the caller's packed light is used only for
	 * the embedded pilot.
	 */
	private static final int FULL_LIGHT = 15728880;
	/**
	 * Shared by the early and humanoid shells, so both are drawn slightly translucent at 0.84
	 * alpha.
	 */
	private static final float SHELL_ALPHA = 0.84F;

	/**
	 * Stage one has no animation file and is always drawn in its static pose. Stage two carries
	 * the animation file that supplies the "idle" clip.
	 */
	static final GeoModelAsset STAGE_ONE_GEO = GeoModelAsset.staticModel(
		resource("geo/susanoo_stage_one.geo.json"), "geometry.unknown");
	static final GeoModelAsset STAGE_TWO_GEO = GeoModelAsset.animatedModel(
		resource("geo/susanoo_stage_two.geo.json"), "geometry.unknown",
		resource("animations/susanoo_stage_two.animation.json"));
	/**
	 * Used only by the layer entry point. The other overload takes its pose from the parent model
	 * instead.
	 */
	private final EmsUchihaNpcPoseSampler vanillaPoseSampler = new EmsUchihaNpcPoseSampler();
	/**
	 * Holds its own model instance, so posing the pilot never changes the parent renderer's model.
	 */
	private final EmbeddedNpcPilotRenderer embeddedPilot = new EmbeddedNpcPilotRenderer();

	public EmsUchihaSusanooLayer(IEntityRenderer<ShinobiNpcEntity.CustomEntity, ShinobiNpcRenderer.ModelShinobiNpc> renderer) {
		super(renderer);
	}

	@Override
	public void func_225628_a_(MatrixStack matrices, IRenderTypeBuffer buffers, int packedLight, ShinobiNpcEntity.CustomEntity entity,
		float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
		// Sample the pose from the entity's current swing, riding, child and swim state.
		SusanooBipedPose pose = vanillaPoseSampler.sample(entity, limbSwing, limbSwingAmount, ageInTicks,
			netHeadYaw, headPitch, entity.func_70678_g(partialTicks), entity.func_184218_aH(),
			entity.func_70631_g_(), entity.func_205015_b(partialTicks));
		renderSusanoo(matrices, buffers, packedLight, entity, partialTicks, pose);
	}

	/**
	 * For callers outside the layer pass: reuses the biped pose already captured by the parent
	 * renderer's model instead of sampling a new one.
	 */
	public void renderSusanoo(MatrixStack matrices, IRenderTypeBuffer buffers, int packedLight,
	                          ShinobiNpcEntity.CustomEntity entity, float partialTicks) {
		renderSusanoo(matrices, buffers, packedLight, entity, partialTicks,
			func_215332_c().captureSusanooBipedPose());
	}

	public void renderSusanoo(MatrixStack matrices, IRenderTypeBuffer buffers, int packedLight,
	                          ShinobiNpcEntity.CustomEntity entity, float partialTicks,
	                          SusanooBipedPose pose) {
		NpcSusanooPhasePolicy.State state = EmsUchihaNpcRenderPolicy.declaredSusanooState(entity);
		// A null state or a removed, dead or invisible entity draws nothing and touches no
		// matrices.
		if (!isRenderable(entity, state)) return;
		// A null pose becomes identity, so the head rotation and the humanoid options below always
		// receive a pose.
		SusanooBipedPose resolvedPose = pose == null ? SusanooBipedPose.identity() : pose;
		int stage = state.getStage();
		SusanooType type = state.getType();
		SusanooColorValue color = SusanooColorValue.ofPackedRgb(state.getColorRgb());
		// For example, stage 2 takes the early path with the animated idle clip, while stages 3, 4
		// and 5 take the humanoid path.
		if (stage <= 2) {
			renderEarlyStage(matrices, buffers, entity, stage, partialTicks, type, color, resolvedPose);
		} else {
			renderHumanoidStage(matrices, buffers, packedLight, entity, stage, type, color, resolvedPose);
		}
	}

	/**
	 * Whether the entity has a Susanoo state and is present, alive and visible.
	 */
	static boolean shouldRender(ShinobiNpcEntity.CustomEntity entity) {
		return isRenderable(entity, EmsUchihaNpcRenderPolicy.declaredSusanooState(entity));
	}

	private static boolean isRenderable(ShinobiNpcEntity.CustomEntity entity, NpcSusanooPhasePolicy.State state) {
		return entity != null && state != null && !entity.field_70128_L && entity.func_70089_S() && !entity.func_82150_aj();
	}

	private static void renderEarlyStage(MatrixStack matrices, IRenderTypeBuffer buffers,
	                                     ShinobiNpcEntity.CustomEntity entity, int stage, float partialTicks,
	                                     SusanooType type, SusanooColorValue color, SusanooBipedPose pose) {
		GeoModelAsset asset = stage == 1 ? STAGE_ONE_GEO : STAGE_TWO_GEO;
		// The clip time is derived from the world's game time, the entity's Susanoo activation
		// tick and the partial tick, so the idle loop restarts from each activation.
		GeoAnimationPlayback playback = stage == 1
			? GeoAnimationPlayback.staticPose()
			: GeoAnimationPlayback.clip("idle", PlayerSusanooLayer.animationTimeSeconds(
			entity.field_70170_p.func_82737_E(), entity.getSusanooActivationGameTick(), partialTicks))
			// The head bone takes pitch and roll with inverted signs.
			.withAdditiveRotationRadians("head", -pose.headX, pose.headY, -pose.headZ);
		// Throws for any stage other than 1 or 2.
		ResourceLocation texture = paletteForEarlyStage(stage, type).getTexture();
		try {
			GeoModelRenderer.INSTANCE.render(asset, playback, matrices,
				buffers.getBuffer(PlayerSusanooShellRenderType.get(texture)), FULL_LIGHT,
				LivingRenderer.func_229117_c_(entity, 0.0F), color.getRed(), color.getGreen(),
				color.getBlue(), SHELL_ALPHA);
		} catch (GeoAssetException exception) {
			// Asset failures are reported instead of propagating out of the layer, so the rest of
			// the entity still renders.
			GeoModelRenderer.INSTANCE.reportFailure(asset, exception);
		}
	}

	private void renderHumanoidStage(MatrixStack matrices, IRenderTypeBuffer buffers, int packedLight,
	                                 ShinobiNpcEntity.CustomEntity entity, int stage, SusanooType type,
	                                 SusanooColorValue color, SusanooBipedPose pose) {
		SusanooPilotedRigProfile profile = profileForStage(type, stage);
		GeoModelAsset asset = SusanooPilotRenderer.pilotedGeoAsset(profile);
		GeoAnimationPlayback playback = GeoAnimationPlayback.staticPose();
		// Stages that hide the legs are drawn raised to the profile's seat height.
		boolean groundedStageThree = EmsUchihaNpcRenderPolicy.hidesHumanoidLegs(stage);
		GeoRenderOptions options = SusanooPilotRoomRenderPolicy.applyAlpha(SusanooPilotRenderer
			.humanoidGeoOptions(profile, pose, false, groundedStageThree), profile);
		// Records whether the pilot was already drawn at the pilot room bone. When it is false,
		// the fallback placement after the try draws the pilot instead.
		boolean sampledPilotRoom = false;
		try {
			GeoRenderSnapshot snapshot = GeoModelRenderer.INSTANCE.sample(asset, playback, options);
			// Reject incomplete rigs before anything is drawn.
			SusanooPilotRenderer.validateHumanoidRig(snapshot, profile);
			// The seat raise and root scale pushed here apply to the shell, the sockets and the
			// pilot-room pilot together, and are popped before the fallback pilot is drawn.
			matrices.func_227860_a_();
			try {
				if (groundedStageThree) {
					matrices.func_227861_a_(0.0D, profile.getSeatHeight(), 0.0D);
				}
				SusanooPilotRenderer.applyRuntimeRootScale(matrices, profile);
				snapshot.render(matrices, buffers.getBuffer(
					PlayerSusanooShellRenderType.get(profile.getTextureResource())), FULL_LIGHT,
					OverlayTexture.field_229196_a_, color.getRed(), color.getGreen(), color.getBlue(),
					SHELL_ALPHA);
				// Drawn in the same transformed space as the shell, so the snapshot's bone
				// transforms line up with the drawn shell.
				EmsUchihaNpcSocketRenderer.render(snapshot, pose, matrices, buffers, entity, profile);
				if (EmsUchihaNpcRenderPolicy.usesNeutralPilotPortrait(stage)) {
					sampledPilotRoom = renderPerfectPilot(snapshot, matrices, buffers, packedLight,
						entity, profile);
				}
			} finally {
				matrices.func_227865_b_();
			}
		} catch (GeoAssetException exception) {
			GeoModelRenderer.INSTANCE.reportFailure(asset, exception);
		} catch (IllegalArgumentException exception) {
			GeoModelRenderer.INSTANCE.reportFailure(asset, new GeoAssetException(
				"EMS Susanoo humanoid rig validation failed for stage " + stage + " using "
					+ asset.getGeometry() + ".", exception));
		}
		// Runs after the pop, so the complete pilot uses the layer's base transform without the
		// seat raise or root scale. Stage 4 always draws a posed pilot. Neutral-portrait stages
		// draw an identity-pose pilot here only when the pilot room path did not.
		if (stage == 4) renderCompletePilot(matrices, buffers, packedLight, entity, profile, pose, false);
		else if (EmsUchihaNpcRenderPolicy.usesNeutralPilotPortrait(stage) && !sampledPilotRoom) {
			renderCompletePilot(matrices, buffers, packedLight, entity, profile,
				SusanooBipedPose.identity(), true);
		}
	}

	static SusanooPilotedRigProfile profileForStage(int stage) {
		// Defaults the type to SASUKE for callers that only know the stage.
		return profileForStage(SusanooType.SASUKE, stage);
	}

	static SusanooPilotedRigProfile profileForStage(SusanooType type, int stage) {
		// Stage 3 uses the dedicated stage-three profile, stages 4 and 5 use the piloted profile
		// table, and any other stage throws.
		if (stage == 3) return SusanooStageThreeRigProfile.require(type);
		if (stage == 4) return SusanooPilotedRigProfiles.require(type, 4);
		if (stage == 5) return SusanooPilotedRigProfiles.require(type, 5);
		throw new IllegalArgumentException("NPC humanoid Susanoo stage must be 3, 4, or 5.");
	}

	static PlayerSusanooRenderPalette.Entry paletteForEarlyStage(int stage, SusanooType type) {
		if (stage < 1 || stage > 2) {
			throw new IllegalArgumentException("NPC early Susanoo stage must be one or two.");
		}
		return PlayerSusanooRenderPalette.require(stage, type);
	}

	private void renderCompletePilot(MatrixStack matrices, IRenderTypeBuffer buffers, int packedLight,
	                                 ShinobiNpcEntity.CustomEntity entity, SusanooPilotedRigProfile profile,
	                                 SusanooBipedPose pose, boolean neutral) {
		// The offset depends on the profile and on a flag read from the entity.
		Vector3d offset = EmsUchihaNpcRenderPolicy.completePilotLocalOffset(profile,
			entity.func_213453_ef());
		matrices.func_227860_a_();
		try {
			applyCompletePilotTransform(matrices, offset);
			// When neutral is true, the pose argument is ignored and the identity pose is used.
			embeddedPilot.render(entity, matrices, buffers, packedLight, neutral
				? SusanooBipedPose.identity() : pose, neutral);
		} finally {
			matrices.func_227865_b_();
		}
	}

	private boolean renderPerfectPilot(GeoRenderSnapshot snapshot, MatrixStack matrices, IRenderTypeBuffer buffers,
	                                int packedLight, ShinobiNpcEntity.CustomEntity entity,
	                                SusanooPilotedRigProfile profile) {
		String pilotRoom = profile.getPilotRoomBoneName();
		// Returns false without touching the stack when the profile names no pilot room or the
		// sampled rig lacks that bone, which lets the caller fall back to the complete pilot.
		if (pilotRoom == null || !snapshot.hasBone(pilotRoom)) return false;
		matrices.func_227860_a_();
		try {
			applyPerfectPilotTransform(snapshot, matrices, profile);
			embeddedPilot.render(entity, matrices, buffers, packedLight, SusanooBipedPose.identity(), true);
			// The return happens inside the try, and the finally block still pops the entry.
			return true;
		} finally {
			matrices.func_227865_b_();
		}
	}

	/**
	 * Moves the embedded pilot by the given local offset and scales it down about the model height.
	 */
	static void applyCompletePilotTransform(MatrixStack matrices, Vector3d localOffset) {
		if (matrices == null || localOffset == null) {
			throw new IllegalArgumentException("Complete EMS pilot transform requires a matrix and offset.");
		}
		// The net effect maps a model point p to 1.501 + offset + 0.9375 × (p − 1.501). A model
		// point at y = 0 therefore lands at offset + 0.094, so the feet rise slightly as well as
		// shrink.
		matrices.func_227861_a_(0.0D, 1.5010000467300415D, 0.0D);
		matrices.func_227861_a_(localOffset.field_72450_a, localOffset.field_72448_b, localOffset.field_72449_c);
		matrices.func_227862_a_(0.9375F, 0.9375F, 0.9375F);
		matrices.func_227861_a_(0.0D, -1.5010000467300415D, 0.0D);
	}

	/**
	 * Places the embedded pilot at the sampled {@code pilot_room} bone, undoing the shell's root scale.
	 */
	static void applyPerfectPilotTransform(GeoRenderSnapshot snapshot, MatrixStack matrices,
	                                       SusanooPilotedRigProfile profile) {
		if (snapshot == null || matrices == null || profile == null
			|| profile.getPilotRoomBoneName() == null || !snapshot.hasBone(profile.getPilotRoomBoneName())) {
			throw new IllegalArgumentException("Perfect EMS pilot transform requires a sampled pilot_room.");
		}
		// The feet offset is applied in the bone's space, which still carries the shell's root
		// scale. The visual drop that follows is applied after that scale is undone.
		snapshot.applyAttachment(matrices, profile.getPilotRoomBoneName());
		// The feet offset is applied before the root scale is undone.
		matrices.func_227861_a_(profile.getPilotFeetOffsetX(), profile.getPilotFeetOffsetY(),
			profile.getPilotFeetOffsetZ());
		// For example, a root scale of 2 gives 0.5 here, which brings the pilot back to its own
		// size inside the enlarged shell.
		float inverseRootScale = 1.0F / SusanooPilotRenderer.runtimeRootScale(profile);
		matrices.func_227862_a_(inverseRootScale, inverseRootScale, inverseRootScale);
		matrices.func_227861_a_(0.0D, profile.getEmbeddedPilotVisualDrop(), 0.0D);
		matrices.func_227862_a_(0.9375F, 0.9375F, 0.9375F);
		// Unlike the complete transform, there is no matching upward move first. The model point
		// at y = 1.501 lands at the visual drop, and the model's y = 0 lands about 1.407 below it.
		matrices.func_227861_a_(0.0D, -1.5010000467300415D, 0.0D);
	}

	/** Draws the NPC's own model and skin as the pilot inside the Susanoo. */
	private static final class EmbeddedNpcPilotRenderer {
		private final ShinobiNpcRenderer.ModelShinobiNpc model = new ShinobiNpcRenderer.ModelShinobiNpc();

		private void render(ShinobiNpcEntity.CustomEntity entity, MatrixStack matrices,
		                    IRenderTypeBuffer buffers, int packedLight, SusanooBipedPose pose,
		                    boolean neutral) {
			// Repeats the layer's visibility rules, so both pilot placements skip removed, dead or
			// invisible entities.
			if (entity == null || entity.field_70128_L || !entity.func_70089_S() || entity.func_82150_aj()) return;
			// The model's pose is overwritten on each call, so the previous frame's pose never
			// carries over.
			if (neutral) model.resetNeutralPose();
			else model.applySusanooBipedPose(pose);
			ResourceLocation skin = ShinobiNpcRenderer.visibleSkinTexture(entity);
			IVertexBuilder vertices = buffers.getBuffer(model.func_228282_a_(skin));
			// Drawn with white color and full opacity, so the skin appears untinted, unlike the
			// translucent shell.
			model.func_225598_a_(matrices, vertices, packedLight,
				LivingRenderer.func_229117_c_(entity, 0.0F), 1.0F, 1.0F, 1.0F, 1.0F);
			// Called after the model is posed and drawn, and given the same model instance.
			ShinobiNpcRenderer.renderEmbeddedDojutsu(matrices, buffers, packedLight, entity, model);
		}
	}

	private static ResourceLocation resource(String path) {
		// Every geometry and animation resource here is resolved in the "iceeramen" namespace.
		return new ResourceLocation("iceeramen", path);
	}
}
