/*
 * Draws extra mode textures over a player. The textures come from the active PLAYER_TEXTURE specs
 * that IceePlayerModeRenderRegistry returns for that player. Each spec takes one of three paths: a
 * projected face quad, a head-only overlay anchored to the parent head, or a full-body overlay
 * model. Rock armor specs are recognised by their texture. They use a more inflated model with a
 * fixed set of visible parts and a short tint pulse after a hit. Their tick and durability values
 * come first from IceeMenuClientState for the local player, then from RockArmorVisualState and the
 * player's persistent data. The package-level static helpers are shared with the clone layer.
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
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.client.settings.PointOfView;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class IceePlayerModeTextureLayer extends LayerRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> {
	/**
	 * Rock armor is recognised purely by equals() against this location, so a spec matches
	 * whenever its texture has the same namespace and path.
	 */
	private static final ResourceLocation ROCK_ARMOR_TEXTURE = new ResourceLocation("iceeramen:textures/entities/stonearmor.png");
	/**
	 * Formation ramp length: formationAlpha climbs from 0.2 to 1.0 across this many ticks after
	 * the formation tick.
	 */
	private static final int ROCK_ARMOR_FORM_TICKS = 14;
	/**
	 * Hit pulse length: texturePulse falls linearly from 1 to 0 over this many ticks after the hit
	 * tick.
	 */
	private static final int ROCK_ARMOR_HIT_PULSE_TICKS = 8;

	private final PlayerModel<AbstractClientPlayerEntity> overlayModel;
	private final PlayerModel<AbstractClientPlayerEntity> rockArmorModel;

	/**
	 * The two models differ only in inflation (0.08 against 0.16), so rock armor is drawn outside
	 * the regular overlay shell; small is passed through to both models.
	 */
	public IceePlayerModeTextureLayer(IEntityRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> renderer, boolean small) {
		super(renderer);
		this.overlayModel = new PlayerModel<>(0.08F, small);
		this.rockArmorModel = new PlayerModel<>(0.16F, small);
	}

	@Override
	public void func_225628_a_(MatrixStack poseStack, IRenderTypeBuffer buffer, int packedLight, AbstractClientPlayerEntity player, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
		if (player.func_82150_aj())
			return;
		// The vanilla eye pass runs before any spec and does not depend on the specs.
		if (DefaultPlayerEyeRenderer.shouldRenderPlayer(player))
			DefaultPlayerEyeRenderer.renderVanilla(poseStack, buffer, packedLight, player, player, this.func_215332_c().field_78116_c);

		for (ModeRenderSpec spec : IceePlayerModeRenderRegistry.getActiveSpecs(player, ModeRenderSpec.RenderKind.PLAYER_TEXTURE)) {
			// Chakra-eye specs are never drawn by this layer. The owner's own textures are also
			// skipped in first person.
			if (IceePlayerModeRenderRegistry.isTenseiganChakraEye(spec) || shouldSkipFirstPersonOwnerTexture(spec, player))
				continue;
			if (spec.usesVanillaFaceQuad()) {
				renderProjectedFaceOverlay(poseStack, buffer, packedLight, player, spec, partialTicks);
				continue;
			}
			if (spec.followsEyeHeight()) {
				renderFaceOverlayHead(poseStack, buffer, packedLight, player, spec);
				continue;
			}
			// Both models are shared by every spec, so the parent hand-off, the func_178719_a call
			// and the rock armor part setup are repeated for each spec.
			boolean rockArmor = isRockArmorTexture(spec);
			PlayerModel<AbstractClientPlayerEntity> model = rockArmor ? this.rockArmorModel : this.overlayModel;
			this.func_215332_c().func_217148_a(model);
			model.func_178719_a(true);
			// Here the ratio only feeds textureAlpha.
			float durabilityRatio = rockArmorDurabilityRatio(spec, player);
			if (rockArmor)
				configureRockArmorModel(model);
			IVertexBuilder builder = buffer.getBuffer(textureRenderType(spec));
			float alpha = textureAlpha(spec, player, partialTicks, durabilityRatio);
			float pulse = texturePulse(spec, player, partialTicks);
			// The pulse tints red up to 1.08 and green up to 1.05. For example, pulse 0.5 gives
			// colour multipliers 1.04, 1.025 and 1.0.
			model.func_225598_a_(poseStack, builder, packedLight, LivingRenderer.func_229117_c_(player, 0.0F), 1.0F + pulse * 0.08F, 1.0F + pulse * 0.05F, 1.0F, alpha);
		}
	}

	/**
	 * Chakra faces get the packed light 0xF000F0 and an intensity from TenseiganChakraVisualState.
	 * Other faces keep the scene light and intensity 1.
	 */
	private void renderProjectedFaceOverlay(MatrixStack poseStack, IRenderTypeBuffer buffer, int packedLight, AbstractClientPlayerEntity player, ModeRenderSpec spec, float partialTicks) {
		boolean chakra = IceePlayerModeRenderRegistry.isTenseiganChakraFace(spec);
		ModeProjectedFaceRenderer.render(poseStack, buffer, chakra ? 0xF000F0 : packedLight,
				player, this.func_215332_c().field_78116_c, spec, chakra ? TenseiganChakraVisualState.intensity(player, partialTicks) : 1.0F);
	}

	/**
	 * Borrows overlayModel's head part and places it under the parent head's transform, shifted
	 * down by DefaultPlayerEyeRenderer.downwardOffset. Its own position and rotation are zeroed so
	 * that only the parent transform applies. The finally block restores position and rotation,
	 * because the full-body path later draws overlayModel with that same head part.
	 */
	private void renderFaceOverlayHead(MatrixStack poseStack, IRenderTypeBuffer buffer, int packedLight, AbstractClientPlayerEntity player, ModeRenderSpec spec) {
		ModelRenderer overlayHead = this.overlayModel.field_78116_c;
		ModelRenderer vanillaHead = this.func_215332_c().field_78116_c;
		float ox = overlayHead.field_78800_c, oy = overlayHead.field_78797_d, oz = overlayHead.field_78798_e;
		float rx = overlayHead.field_78795_f, ry = overlayHead.field_78796_g, rz = overlayHead.field_78808_h;
		// The push here is paired with the pop in finally, so an exception cannot leave the pose
		// stack unbalanced.
		poseStack.func_227860_a_();
		try {
			vanillaHead.func_228307_a_(poseStack);
			poseStack.func_227861_a_(0.0D, DefaultPlayerEyeRenderer.downwardOffset(player), 0.0D);
			overlayHead.func_78793_a(0F, 0F, 0F);
			overlayHead.field_78808_h = 0F;
			overlayHead.field_78796_g = 0F;
			overlayHead.field_78795_f = 0F;
			overlayHead.field_78806_j = true;
			IVertexBuilder builder = buffer.getBuffer(textureRenderType(spec));
			overlayHead.func_228308_a_(poseStack, builder, packedLight, LivingRenderer.func_229117_c_(player, 0.0F));
		} finally {
			overlayHead.func_78793_a(ox, oy, oz);
			overlayHead.field_78795_f = rx;
			overlayHead.field_78796_g = ry;
			overlayHead.field_78808_h = rz;
			poseStack.func_227865_b_();
		}
	}

	static boolean isRockArmorTexture(ModeRenderSpec spec) {
		return spec != null && ROCK_ARMOR_TEXTURE.equals(spec.getTexture());
	}

	/**
	 * True only for the local player in first-person view. It is always false while the HUD
	 * preview or full-model render contexts are active, so those renders still show the owner's
	 * textures.
	 */
	static boolean shouldSkipFirstPersonOwnerTexture(ModeRenderSpec spec, AbstractClientPlayerEntity player) {
		if (player == null || spec == null || IceeHudPreviewRenderContext.isActive() || IceePlayerFullModelRenderContext.isActive())
			return false;
		Minecraft minecraft = Minecraft.func_71410_x();
		return minecraft != null && player == minecraft.field_71439_g && minecraft.field_71474_y != null
				&& minecraft.field_71474_y.func_243230_g() == PointOfView.FIRST_PERSON;
	}

	/**
	 * Any one of four sources is enough. For the local player, menu state counts when both values
	 * are above zero; the -1 defaults make missing keys fail. The others are an active visual
	 * snapshot, persistent data with both values above zero, and RockArmorSystem.isActive.
	 */
	static boolean hasRockArmorVisual(AbstractClientPlayerEntity player) {
		if (player == null)
			return false;

		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft != null && player == minecraft.field_71439_g) {
			double current = IceeMenuClientState.getDouble("rock_armor_current", -1.0D);
			double max = IceeMenuClientState.getDouble("rock_armor_max", -1.0D);
			if (current > 0.0D && max > 0.0D)
				return true;
		}

		if (RockArmorVisualState.hasActiveSnapshot(player))
			return true;

		double current = player.getPersistentData().func_74769_h("iceeramen_rock_armor_current");
		double max = player.getPersistentData().func_74769_h("iceeramen_rock_armor_max");
		if (current > 0.0D && max > 0.0D)
			return true;

		return RockArmorSystem.isActive(player);
	}

	static float textureAlpha(ModeRenderSpec spec, AbstractClientPlayerEntity player, float partialTicks, float durabilityRatio) {
		if (!isRockArmorTexture(spec))
			return 1.0F;
		return 1.0F;
	}

	/**
	 * Rock armor is drawn with func_239267_e_ on the raw texture. Every other spec uses
	 * func_228644_e_ on getSampledTexture().
	 */
	static RenderType textureRenderType(ModeRenderSpec spec) {
		if (isRockArmorTexture(spec))
			return RenderType.func_239267_e_(spec.getTexture());
		return RenderType.func_228644_e_(spec.getSampledTexture());
	}

	/**
	 * Example: formedAt 100, tick count 107, partialTicks 0 gives age 7, t 0.5 and formation 0.6.
	 * A pulse of 1 adds 0.12, giving 0.72, and the total is clamped to [0.2, 1]. A formation tick
	 * of 0 or below leaves formation at 1.
	 */
	static float formationAlpha(ModeRenderSpec spec, AbstractClientPlayerEntity player, float partialTicks) {
		if (!isRockArmorTexture(spec))
			return 1.0F;

		float formation = 1.0F;
		int formedAt = getRockArmorVisualTick(player, "rock_armor_formation_tick", "iceeramen_rock_armor_formation_tick");
		if (formedAt > 0) {
			float age = player.field_70173_aa + partialTicks - formedAt;
			float t = MathHelper.func_76131_a(age / ROCK_ARMOR_FORM_TICKS, 0.0F, 1.0F);
			formation = 0.2F + t * 0.8F;
		}
		return MathHelper.func_76131_a(formation + texturePulse(spec, player, partialTicks) * 0.12F, 0.2F, 1.0F);
	}

	/**
	 * Example: hit tick 200 and current age 2 give 1 - 2/8 = 0.75. Before the hit tick or more
	 * than 8 ticks after it, the pulse is 0.
	 */
	static float texturePulse(ModeRenderSpec spec, AbstractClientPlayerEntity player, float partialTicks) {
		if (!isRockArmorTexture(spec))
			return 0.0F;

		int hitAt = getRockArmorVisualTick(player, "rock_armor_hit_tick", "iceeramen_rock_armor_hit_tick");
		if (hitAt <= 0)
			return 0.0F;

		float age = player.field_70173_aa + partialTicks - hitAt;
		if (age < 0.0F || age > ROCK_ARMOR_HIT_PULSE_TICKS)
			return 0.0F;
		return 1.0F - age / ROCK_ARMOR_HIT_PULSE_TICKS;
	}

	/**
	 * Does nothing for non-rock-armor specs, which is why the clone layer can call it on every
	 * spec.
	 */
	static void applyRockArmorBreakage(ModeRenderSpec spec, PlayerModel<?> model, float durabilityRatio) {
		if (!isRockArmorTexture(spec))
			return;

		configureRockArmorModel(model);
	}

	/**
	 * Sets field_78806_j true on the first six listed parts and false on the other six. These
	 * flags persist on the shared model.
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
	 * For the local player, menu state wins when current is at least 0 and max is above 0, so
	 * current 0 yields ratio 0. For example, 30 of 120 gives 0.25. Otherwise RockArmorVisualState
	 * decides, with the entity-data ratio as its fallback.
	 */
	static float rockArmorDurabilityRatio(ModeRenderSpec spec, AbstractClientPlayerEntity player) {
		if (!isRockArmorTexture(spec) || player == null)
			return 1.0F;

		float fallback = readRockArmorRatioFromEntityData(player);
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft != null && player == minecraft.field_71439_g) {
			double current = IceeMenuClientState.getDouble("rock_armor_current", -1.0D);
			double max = IceeMenuClientState.getDouble("rock_armor_max", -1.0D);
			if (current >= 0.0D && max > 0.0D)
				return MathHelper.func_76131_a((float) (current / max), 0.0F, 1.0F);
		}

		return RockArmorVisualState.getDurabilityRatio(player, fallback);
	}

	/**
	 * Missing keys read as 0, so max stays at 0 and the ratio defaults to 1.
	 */
	private static float readRockArmorRatioFromEntityData(AbstractClientPlayerEntity player) {
		if (player == null)
			return 1.0F;
		double current = player.getPersistentData().func_74769_h("iceeramen_rock_armor_current");
		double max = player.getPersistentData().func_74769_h("iceeramen_rock_armor_max");
		if (max <= 0.0D)
			return 1.0F;
		return MathHelper.func_76131_a((float) (current / max), 0.0F, 1.0F);
	}

	/**
	 * Menu state counts only for the local player and only when it is positive. Otherwise the
	 * persistent int is passed through RockArmorVisualState for the two known keys, and any other
	 * key returns it unchanged.
	 */
	private static int getRockArmorVisualTick(AbstractClientPlayerEntity player, String stateKey, String entityKey) {
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft != null && player == minecraft.field_71439_g) {
			int value = IceeMenuClientState.getInt(stateKey, 0);
			if (value > 0)
				return value;
		}
		int value = player.getPersistentData().func_74762_e(entityKey);
		if ("iceeramen_rock_armor_formation_tick".equals(entityKey))
			return RockArmorVisualState.getFormationTick(player, value);
		if ("iceeramen_rock_armor_hit_tick".equals(entityKey))
			return RockArmorVisualState.getHitTick(player, value);
		return value;
	}
}
