/*
 * Draws texture overlays on a client player for the active player-texture specs from the render
 * registry. Each spec is drawn either as one quad in a model part's local space or as an inflated
 * copy of the player model. Specs using the rock armor texture get a thicker model, their own
 * render type, a fixed set of visible parts and a colour pulse after a hit. Rock armor state comes
 * from the synced menu client state for the local player, then from the visual-state snapshot,
 * then from the entity's persistent data.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.mcreator.iceeramen.systems.progression.RockArmorSystem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.client.settings.PointOfView;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Generic third-person player texture/cosmetic layer.
 */
@OnlyIn(Dist.CLIENT)
public class IceePlayerModeTextureLayer extends LayerRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> {

	/**
	 * The extra 0.001 on each edge lets the quad overhang a 0.5 by 0.5 square slightly.
	 */
	private static final float PROJECTED_FACE_LEFT = -0.251F;
	private static final float PROJECTED_FACE_RIGHT = 0.251F;
	private static final float PROJECTED_FACE_TOP = -0.501F;
	private static final float PROJECTED_FACE_BOTTOM = 0.001F;

	private static final ResourceLocation ROCK_ARMOR_TEXTURE = new ResourceLocation("iceeramen:textures/entities/stonearmor.png");
	/**
	 * Ticks over which formation alpha rises from 0.2 to 1.0.
	 */
	private static final int ROCK_ARMOR_FORM_TICKS = 14;
	/**
	 * Ticks over which the hit pulse falls from 1 to 0.
	 */
	private static final int ROCK_ARMOR_HIT_PULSE_TICKS = 8;

	private final PlayerModel<AbstractClientPlayerEntity> overlayModel;
	private final PlayerModel<AbstractClientPlayerEntity> rockArmorModel;

	public IceePlayerModeTextureLayer(IEntityRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> renderer, boolean smallArms) {
		super(renderer);

		// Rock armor is inflated twice as much (0.16 against 0.08), so it draws outside other
		// overlays. Both models are built once and reused every frame.
		this.overlayModel = new PlayerModel<>(0.08F, smallArms);
		this.rockArmorModel = new PlayerModel<>(0.16F, smallArms);
	}

	/**
	 * Specs are drawn in registry order, so several overlays can stack on one player in a single
	 * pass.
	 */
	@Override
	public void func_225628_a_(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, AbstractClientPlayerEntity player, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
		// When this check is true, nothing is drawn for any spec.
		if (player.func_82150_aj())
			return;

		for (ModeRenderSpec spec : IceePlayerModeRenderRegistry.getActiveSpecs(player, ModeRenderSpec.RenderKind.PLAYER_TEXTURE)) {
			// The local player's own textures are hidden in first person unless a HUD preview is
			// rendering.
			if (shouldSkipFirstPersonOwnerTexture(spec, player))
				continue;
			// A spec with a face projection draws only its quad and never the model copy.
			if (spec.hasCustomFaceProjection()) {
				renderProjectedFaceOverlay(matrixStack, buffer, packedLight, player, spec);
				continue;
			}

			boolean rockArmor = isRockArmorTexture(spec);
			PlayerModel<AbstractClientPlayerEntity> model = rockArmor ? rockArmorModel : overlayModel;
			this.func_215332_c().func_217148_a(model);
			model.func_178719_a(true);

			// Computed for every spec but only differs from 1.0 for rock armor; it is passed to
			// the alpha calculation.
			float durabilityRatio = rockArmorDurabilityRatio(spec, player);
			if (rockArmor) {
				configureRockArmorModel(model);
			}

			IVertexBuilder vertexBuilder = buffer.getBuffer(textureRenderType(spec));
			float alpha = textureAlpha(spec, player, partialTicks, durabilityRatio);
			float pulse = texturePulse(spec, player, partialTicks);

			// A pulse p scales red by 1 + 0.08p and green by 1 + 0.05p, with blue left at 1. Just
			// after a hit, p = 1 gives 1.08, 1.05, 1.0; four ticks into the eight-tick window, p =
			// 0.5 gives 1.04, 1.025, 1.0.
			model.func_225598_a_(
					matrixStack,
					vertexBuilder,
					packedLight,
					LivingRenderer.func_229117_c_(player, 0.0F),
					1.0F + pulse * 0.08F,
					1.0F + pulse * 0.05F,
					1.0F,
					alpha);
		}
	}

	/**
	 * Draws one quad at the projection's Z and maps its UV rectangle onto the quad. Nothing is
	 * drawn if the spec returns no projection.
	 */
	private void renderProjectedFaceOverlay(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, AbstractClientPlayerEntity player, ModeRenderSpec spec) {
		ModeRenderSpec.FaceProjection projection = spec.getFaceProjection();
		if (projection == null)
			return;

		IVertexBuilder vertexBuilder = buffer.getBuffer(textureRenderType(spec));
		// This call is paired with the one in the finally block, so the stack is restored even if
		// writing a vertex throws.
		matrixStack.func_227860_a_();
		try {
			// Applies the part's transform to the stack, so the quad coordinates below are in that
			// part's local space.
			this.func_215332_c().field_78116_c.func_228307_a_(matrixStack);

			MatrixStack.Entry entry = matrixStack.func_227866_c_();
			Matrix4f matrix = entry.func_227870_a_();
			Matrix3f normal = entry.func_227872_b_();
			int overlay = LivingRenderer.func_229117_c_(player, 0.0F);
			float faceZ = projection.getFrontPlaneZ();
			// The corners go bottom-left, bottom-right, top-right, top-left. The bottom edge takes
			// max V and the top edge min V, which keeps the image upright because top Y is smaller
			// than bottom Y here.
			projectedFaceVertex(vertexBuilder, matrix, normal, PROJECTED_FACE_LEFT, PROJECTED_FACE_BOTTOM, faceZ, projection.getMinU(), projection.getMaxV(), packedLight, overlay);
			projectedFaceVertex(vertexBuilder, matrix, normal, PROJECTED_FACE_RIGHT, PROJECTED_FACE_BOTTOM, faceZ, projection.getMaxU(), projection.getMaxV(), packedLight, overlay);
			projectedFaceVertex(vertexBuilder, matrix, normal, PROJECTED_FACE_RIGHT, PROJECTED_FACE_TOP, faceZ, projection.getMaxU(), projection.getMinV(), packedLight, overlay);
			projectedFaceVertex(vertexBuilder, matrix, normal, PROJECTED_FACE_LEFT, PROJECTED_FACE_TOP, faceZ, projection.getMinU(), projection.getMinV(), packedLight, overlay);
		} finally {
			matrixStack.func_227865_b_();
		}
	}

	/**
	 * Writes one opaque white vertex whose normal points along negative Z, so every projected quad
	 * shades the same way.
	 */
	private static void projectedFaceVertex(IVertexBuilder vertexBuilder, Matrix4f matrix, Matrix3f normal, float x, float y, float z, float u, float v, int packedLight, int packedOverlay) {
		vertexBuilder.func_227888_a_(matrix, x, y, z).func_225586_a_(255, 255, 255, 255).func_225583_a_(u, v).func_227891_b_(packedOverlay).func_227886_a_(packedLight)
				.func_227887_a_(normal, 0.0F, 0.0F, -1.0F).func_181675_d();
	}

	/**
	 * This check is null-safe. Rock armor is recognised only by texture location equality, so any
	 * spec using that texture counts.
	 */
	static boolean isRockArmorTexture(ModeRenderSpec spec) {
		return spec != null && ROCK_ARMOR_TEXTURE.equals(spec.getTexture());
	}

	/**
	 * Returns false for null input or while a HUD preview is active. Otherwise it is true only for
	 * the client's own player in first-person view.
	 */
	static boolean shouldSkipFirstPersonOwnerTexture(ModeRenderSpec spec, AbstractClientPlayerEntity player) {
		if (player == null || spec == null || IceeHudPreviewRenderContext.isActive())
			return false;

		Minecraft minecraft = Minecraft.func_71410_x();
		return minecraft != null && player == minecraft.field_71439_g && minecraft.field_71474_y != null && minecraft.field_71474_y.func_243230_g() == PointOfView.FIRST_PERSON;
	}

	/**
	 * Returns true at the first source showing armor: synced current and max both positive for the
	 * local player, an active snapshot, positive persistent-data values, or the system's own
	 * active check.
	 */
	static boolean hasRockArmorVisual(AbstractClientPlayerEntity player) {
		if (player == null)
			return false;

		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft != null && player == minecraft.field_71439_g) {
			double current = IceeMenuClientState.getDouble("rock_armor_current", -1.0);
			double max = IceeMenuClientState.getDouble("rock_armor_max", -1.0);
			if (current > 0.0 && max > 0.0)
				return true;
		}

		if (RockArmorVisualState.hasActiveSnapshot(player))
			return true;

		double current = player.getPersistentData().func_74769_h("iceeramen_rock_armor_current");
		double max = player.getPersistentData().func_74769_h("iceeramen_rock_armor_max");
		if (current > 0.0 && max > 0.0)
			return true;

		return RockArmorSystem.isActive(player);
	}

	static float textureAlpha(ModeRenderSpec spec, AbstractClientPlayerEntity player, float partialTicks, float durabilityRatio) {
		if (!isRockArmorTexture(spec))
			return 1.0F;
		return 1.0F;
	}

	/**
	 * Rock armor gets a different render type from every other texture.
	 */
	static RenderType textureRenderType(ModeRenderSpec spec) {
		if (isRockArmorTexture(spec))
			return RenderType.func_239267_e_(spec.getTexture());
		return RenderType.func_228644_e_(spec.getTexture());
	}

	/**
	 * Base alpha is 1.0 when no formation tick is recorded. Otherwise it rises from 0.2 at
	 * formation to 1.0 after 14 ticks; up to 0.12 is added from the hit pulse, and the result is
	 * clamped to 0.2..1.0. For example, 7 ticks after formation gives 0.2 + 0.5 * 0.8 = 0.6, or
	 * 0.72 with a fresh pulse of 1.
	 */
	static float formationAlpha(ModeRenderSpec spec, AbstractClientPlayerEntity player, float partialTicks) {
		if (!isRockArmorTexture(spec))
			return 1.0F;

		float formationAlpha = 1.0F;
		int formedTick = getRockArmorVisualTick(player, "rock_armor_formation_tick", "iceeramen_rock_armor_formation_tick");
		if (formedTick > 0) {
			float age = (player.field_70173_aa + partialTicks) - formedTick;
			float progress = MathHelper.func_76131_a(age / (float) ROCK_ARMOR_FORM_TICKS, 0.0F, 1.0F);
			formationAlpha = 0.2F + progress * 0.8F;
		}

		return MathHelper.func_76131_a(formationAlpha + texturePulse(spec, player, partialTicks) * 0.12F, 0.2F, 1.0F);
	}

	/**
	 * Falls linearly from 1 at the hit tick to 0 eight ticks later. For example, 2.5 ticks after
	 * the hit gives 1 - 2.5/8 = 0.6875. Before the hit tick, after the window, or with no recorded
	 * tick, the result is 0.
	 */
	static float texturePulse(ModeRenderSpec spec, AbstractClientPlayerEntity player, float partialTicks) {
		if (!isRockArmorTexture(spec))
			return 0.0F;

		int hitTick = getRockArmorVisualTick(player, "rock_armor_hit_tick", "iceeramen_rock_armor_hit_tick");
		if (hitTick <= 0)
			return 0.0F;

		float age = (player.field_70173_aa + partialTicks) - hitTick;
		if (age < 0.0F || age > ROCK_ARMOR_HIT_PULSE_TICKS)
			return 0.0F;

		return 1.0F - (age / (float) ROCK_ARMOR_HIT_PULSE_TICKS);
	}

	static void applyRockArmorBreakage(ModeRenderSpec spec, PlayerModel<?> model, float durabilityRatio) {
		if (!isRockArmorTexture(spec))
			return;

		configureRockArmorModel(model);
	}

	/**
	 * Makes the first six listed parts visible and hides the other six. The flags stay on the
	 * shared model instance for later draws.
	 */
	static void configureRockArmorModel(PlayerModel<?> model) {
		model.field_78116_c.field_78806_j = true;
		model.field_78115_e.field_78806_j = true;

		model.field_178723_h.field_78806_j = true;
		model.field_178724_i.field_78806_j = true;
		model.field_178721_j.field_78806_j = true;
		model.field_178722_k.field_78806_j = true;

		model.field_178720_f.field_78806_j = false;
		model.field_178730_v.field_78806_j = false;
		model.field_178732_b.field_78806_j = false;
		model.field_178734_a.field_78806_j = false;
		model.field_178731_d.field_78806_j = false;
		model.field_178733_c.field_78806_j = false;
	}

	/**
	 * For the local player, synced values win when current is at least 0 and max is positive; for
	 * example, 30 of 120 gives 0.25. A current of 0 is accepted here, unlike in
	 * hasRockArmorVisual, so a depleted shell reads 0. Otherwise the visual state decides, with
	 * the persistent-data ratio as its fallback.
	 */
	static float rockArmorDurabilityRatio(ModeRenderSpec spec, AbstractClientPlayerEntity player) {
		if (!isRockArmorTexture(spec) || player == null)
			return 1.0F;

		float fallback = readRockArmorRatioFromEntityData(player);
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft != null && player == minecraft.field_71439_g) {
			double current = IceeMenuClientState.getDouble("rock_armor_current", -1.0);
			double max = IceeMenuClientState.getDouble("rock_armor_max", -1.0);
			if (current >= 0.0 && max > 0.0)
				return MathHelper.func_76131_a((float) (current / max), 0.0F, 1.0F);
		}

		return RockArmorVisualState.getDurabilityRatio(player, fallback);
	}

	/**
	 * A missing or non-positive max gives 1.0 rather than dividing by zero; the ratio is clamped
	 * to 0..1.
	 */
	private static float readRockArmorRatioFromEntityData(AbstractClientPlayerEntity player) {
		if (player == null)
			return 1.0F;

		double current = player.getPersistentData().func_74769_h("iceeramen_rock_armor_current");
		double max = player.getPersistentData().func_74769_h("iceeramen_rock_armor_max");
		return max <= 0.0 ? 1.0F : MathHelper.func_76131_a((float) (current / max), 0.0F, 1.0F);
	}

	/**
	 * For the local player a synced tick is used only when it is positive. Otherwise the
	 * persistent-data tick is passed as the fallback to the visual-state getter that matches the
	 * entity key, and any other key returns it unchanged.
	 */
	private static int getRockArmorVisualTick(AbstractClientPlayerEntity player, String snapshotKey, String entityKey) {
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft != null && player == minecraft.field_71439_g) {
			int synced = IceeMenuClientState.getInt(snapshotKey, 0);
			if (synced > 0)
				return synced;
		}

		int fallback = player.getPersistentData().func_74762_e(entityKey);
		if ("iceeramen_rock_armor_formation_tick".equals(entityKey))
			return RockArmorVisualState.getFormationTick(player, fallback);
		if ("iceeramen_rock_armor_hit_tick".equals(entityKey))
			return RockArmorVisualState.getHitTick(player, fallback);
		return fallback;
	}
}
