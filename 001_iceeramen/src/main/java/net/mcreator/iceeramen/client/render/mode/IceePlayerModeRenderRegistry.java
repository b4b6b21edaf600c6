/*
 * Builds, once at class initialisation, a fixed, ordered, read-only list of client-side cosmetic
 * render specs, each pairing a player predicate with a texture, a projected face region or an
 * armor-slot model. Most predicates ask StatusController whether a named status is active, and the
 * rock-armor entry asks IceePlayerModeTextureLayer instead. Callers filter the list per player and
 * render kind through getActiveSpecs, and the order of registration is both each spec's numeric id
 * and the order of the filtered result. Armor entries carry suppliers that assemble BipedModel
 * instances from the mode model classes when invoked.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.mcreator.iceeramen.client.render.mode.model.ModelDragonSageBaseForm;
import net.mcreator.iceeramen.client.render.mode.model.ModelDragonSageBaseFormLegs;
import net.mcreator.iceeramen.client.render.mode.model.ModelDragonSageHead;
import net.mcreator.iceeramen.client.render.mode.model.ModelKimimaroCM1Chest;
import net.mcreator.iceeramen.client.render.mode.model.ModelKimimaroCM1Head;
import net.mcreator.iceeramen.client.render.mode.model.ModelKimimaroCM1Legs;
import net.mcreator.iceeramen.client.render.mode.model.ModelKimimaroCM2Chest;
import net.mcreator.iceeramen.client.render.mode.model.ModelTenseiganChakraModeChest;
import net.mcreator.iceeramen.client.render.mode.model.ModelTenseiganChakraModeHead;
import net.mcreator.iceeramen.client.render.mode.model.ModelTenseiganChakraModeLegs;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Registry for visual-only player mode rendering. Gameplay status stays in
 * {@link StatusController}; cosmetic texture/model choices live here.
 */
@OnlyIn(Dist.CLIENT)
public final class IceePlayerModeRenderRegistry {

	/**
	 * Public so the same resource can be referenced outside this class; it is registered below as
	 * a plain face texture through its string form.
	 */
	public static final ResourceLocation RINNEGAN_PLAYER_EYE_TEXTURE =
			new ResourceLocation("iceeramen:textures/entities/rinnegan_player_eyes.png");

	/**
	 * These five constants are declared above SPECS on purpose, since static fields initialise in
	 * textual order and createSpecs reads them; moved below SPECS they would still be null when
	 * the list is built.
	 */
	private static final ResourceLocation TENSEIGAN_CHAKRA_HEAD_TEXTURE =
			new ResourceLocation("iceeramen:textures/entities/tenseiganchakramodehead.png");
	private static final ResourceLocation TENSEIGAN_CHAKRA_BODY_TEXTURE =
			new ResourceLocation("iceeramen:textures/entities/tcm_both.png");
	private static final ResourceLocation DRAGON_SAGE_HEAD_TEXTURE =
			new ResourceLocation("iceeramen:textures/entities/dragonsagehead.png");
	private static final ResourceLocation DRAGON_SAGE_BODY_TEXTURE =
			new ResourceLocation("iceeramen:textures/entities/dragonsagebaseform_1.png");
	private static final ResourceLocation DRAGON_SAGE_WING_TEXTURE =
			new ResourceLocation("iceeramen:textures/entities/dragonsagebaseform.png");

	/**
	 * Square texture size assumed by the six-argument projectedFaceTexture overload used by the
	 * sage modes.
	 */
	private static final int SAGE_FACE_TEXTURE_SIZE = 2048;
	/**
	 * Shared 1024 by 512 layout used by both the tenseigan chakra mode and dragon sage head
	 * textures.
	 */
	private static final int MODE_HEAD_TEXTURE_WIDTH = 1024;
	private static final int MODE_HEAD_TEXTURE_HEIGHT = 512;
	/**
	 * The face region is 128 to 256 on each axis with exclusive maxima, so a 128 by 128 pixel
	 * square.
	 */
	private static final int MODE_HEAD_FACE_MIN_X = 128;
	private static final int MODE_HEAD_FACE_MIN_Y = 128;
	private static final int MODE_HEAD_FACE_MAX_X = 256;
	private static final int MODE_HEAD_FACE_MAX_Y = 256;

	/**
	 * Built exactly once, and the result is unmodifiable, so specs cannot be added after class
	 * initialisation.
	 */
	private static final List<ModeRenderSpec> SPECS = createSpecs();

	/**
	 * Static-only holder, never instantiated.
	 */
	private IceePlayerModeRenderRegistry() {
	}

	/**
	 * Returns a new list on each call, in registration order, holding only specs of the requested
	 * kind whose predicate passes for this player; if none match the list is empty rather than
	 * null.
	 */
	public static List<ModeRenderSpec> getActiveSpecs(AbstractClientPlayerEntity player,
			ModeRenderSpec.RenderKind renderKind) {
		List<ModeRenderSpec> active = new ArrayList<>();
		for (ModeRenderSpec spec : SPECS) {
			// The kind is compared first, so predicates of other kinds, and their StatusController
			// lookups, are never evaluated.
			if (spec.getRenderKind() == renderKind && spec.isActive(player))
				active.add(spec);
		}
		return active;
	}

	/**
	 * Exposes the shared unmodifiable list itself, so attempts to mutate it throw instead of
	 * altering the registry.
	 */
	public static List<ModeRenderSpec> getSpecs() {
		return SPECS;
	}

	/**
	 * Each helper passes specs.size() as the new spec's id, so ids run 0, 1, 2 in exactly the
	 * order of these calls; reordering lines renumbers every later spec.
	 */
	private static List<ModeRenderSpec> createSpecs() {
		List<ModeRenderSpec> specs = new ArrayList<>();

		faceTexture(specs, status("base_sharingan"), "iceeramen:textures/entities/humankokushari.png");
		faceTexture(specs, status("sasuke_ms"), "iceeramen:textures/entities/sasukemangekyo_1.png");
		faceTexture(specs, status("itachi_ms"), "iceeramen:textures/entities/itachimangekyo.png");
		faceTexture(specs, status("byakugan"), "iceeramen:textures/entities/byakugan.png");
		faceTexture(specs, status("tenseigan"), "iceeramen:textures/entities/tenseigan.png");
		// ResourceLocation.toString yields the namespace:path form, matching the literal strings
		// used on the neighbouring lines.
		faceTexture(specs, status("rinnegan"), RINNEGAN_PLAYER_EYE_TEXTURE.toString());
		// Coordinates are pixel bounds on a 2048 square texture with exclusive maxima: here 256 to
		// 512 on each axis gives a 256 by 256 face region.
		projectedFaceTexture(specs, status("sage_imperfect_toad"),
				"iceeramen:textures/entities/toadsageimperfect_1.png", 256, 256, 512, 512);
		// 241 to 527 and 248 to 534 give a 286 by 286 region; the snake and wood entries below
		// give 353 and 343 pixel squares the same way.
		projectedFaceTexture(specs, status("sage_perfect_toad"),
				"iceeramen:textures/entities/toadsageperfect_1.png", 241, 248, 527, 534);
		projectedFaceTexture(specs, status("sage_snake"),
				"iceeramen:textures/entities/snakesage_1.png", 207, 221, 560, 574);
		projectedFaceTexture(specs, status("sage_hashirama"),
				"iceeramen:textures/entities/woodsagemode_1.png", 212, 226, 555, 569);
		// This is the only entry keyed by a layer check instead of a StatusController status id.
		texture(specs, IceePlayerModeTextureLayer::hasRockArmorVisual,
				"iceeramen:textures/entities/stonearmor.png");

		// These three groups append after the face entries, so their ids continue from the current
		// list size.
		addVisualArmorSpecs(specs);
		addTenseiganChakraModeSpecs(specs);
		addDragonSageSpecs(specs);

		return Collections.unmodifiableList(specs);
	}

	/**
	 * The curse-mark variant uses the CM2 model for the chest only; its head and legs reuse the
	 * CM1 model builders with CM2 textures.
	 */
	private static void addVisualArmorSpecs(List<ModeRenderSpec> specs) {
		Predicate<AbstractClientPlayerEntity> boneArmorCurseMark = status("kaguya_bone_armor_curse_mark");
		visualArmor(specs, boneArmorCurseMark, "iceeramen:textures/entities/kimimarocm2both.png",
				IceePlayerModeRenderRegistry::kimimaroCm2ChestArmor, EquipmentSlotType.CHEST);
		visualArmor(specs, boneArmorCurseMark, "iceeramen:textures/entities/kimimarocm2head.png",
				IceePlayerModeRenderRegistry::kimimaroCm1HeadArmor, EquipmentSlotType.HEAD);
		visualArmor(specs, boneArmorCurseMark, "iceeramen:textures/entities/kimimarocm2both.png",
				IceePlayerModeRenderRegistry::kimimaroCm1LegArmor, EquipmentSlotType.FEET);

		// Both predicates are separate status checks, so if both statuses are active at once both
		// sets of specs pass the filter.
		Predicate<AbstractClientPlayerEntity> boneArmor = status("kaguya_bone_armor");
		visualArmor(specs, boneArmor, "iceeramen:textures/entities/kimimarocm1head.png",
				IceePlayerModeRenderRegistry::kimimaroCm1HeadArmor, EquipmentSlotType.HEAD);
		visualArmor(specs, boneArmor, "iceeramen:textures/entities/kimimarocm1both.png",
				IceePlayerModeRenderRegistry::kimimaroCm1LegArmor, EquipmentSlotType.FEET);
		visualArmor(specs, boneArmor, "iceeramen:textures/entities/kimimarocm1both.png",
				IceePlayerModeRenderRegistry::kimimaroCm1ChestArmor, EquipmentSlotType.CHEST);
	}

	/**
	 * The head texture serves twice: projected onto the face using the shared 1024 by 512 layout,
	 * and as the texture of the head armor model.
	 */
	private static void addTenseiganChakraModeSpecs(List<ModeRenderSpec> specs) {
		Predicate<AbstractClientPlayerEntity> active = status("tenseigan_chakra_mode");
		projectedFaceTexture(specs, active, TENSEIGAN_CHAKRA_HEAD_TEXTURE.toString(),
				MODE_HEAD_TEXTURE_WIDTH, MODE_HEAD_TEXTURE_HEIGHT,
				MODE_HEAD_FACE_MIN_X, MODE_HEAD_FACE_MIN_Y,
				MODE_HEAD_FACE_MAX_X, MODE_HEAD_FACE_MAX_Y);
		visualArmor(specs, active, TENSEIGAN_CHAKRA_HEAD_TEXTURE.toString(),
				IceePlayerModeRenderRegistry::tenseiganChakraHeadArmor, EquipmentSlotType.HEAD);
		visualArmor(specs, active, TENSEIGAN_CHAKRA_BODY_TEXTURE.toString(),
				IceePlayerModeRenderRegistry::tenseiganChakraChestArmor, EquipmentSlotType.CHEST);
		visualArmor(specs, active, TENSEIGAN_CHAKRA_BODY_TEXTURE.toString(),
				IceePlayerModeRenderRegistry::tenseiganChakraLegArmor, EquipmentSlotType.FEET);
	}

	/**
	 * Dragon sage registers two CHEST specs, body then wings, each with its own texture and model,
	 * so both are returned together when the status is active.
	 */
	private static void addDragonSageSpecs(List<ModeRenderSpec> specs) {
		Predicate<AbstractClientPlayerEntity> active = status("sage_dragon");
		projectedFaceTexture(specs, active, DRAGON_SAGE_HEAD_TEXTURE.toString(),
				MODE_HEAD_TEXTURE_WIDTH, MODE_HEAD_TEXTURE_HEIGHT,
				MODE_HEAD_FACE_MIN_X, MODE_HEAD_FACE_MIN_Y,
				MODE_HEAD_FACE_MAX_X, MODE_HEAD_FACE_MAX_Y);
		visualArmor(specs, active, DRAGON_SAGE_HEAD_TEXTURE.toString(),
				IceePlayerModeRenderRegistry::dragonSageHeadArmor, EquipmentSlotType.HEAD);
		visualArmor(specs, active, DRAGON_SAGE_BODY_TEXTURE.toString(),
				IceePlayerModeRenderRegistry::dragonSageChestArmor, EquipmentSlotType.CHEST);
		visualArmor(specs, active, DRAGON_SAGE_BODY_TEXTURE.toString(),
				IceePlayerModeRenderRegistry::dragonSageLegArmor, EquipmentSlotType.FEET);
		visualArmor(specs, active, DRAGON_SAGE_WING_TEXTURE.toString(),
				IceePlayerModeRenderRegistry::dragonSageWingArmor, EquipmentSlotType.CHEST);
	}

	/**
	 * Returns true only for armor specs textured with one of the five chakra-mode or dragon-sage
	 * resources; specs with no armor texture, Kimimaro bone armor and null input give false.
	 */
	static boolean isObstructiveFirstPersonArmor(ModeRenderSpec spec) {
		if (spec == null || spec.getArmorTexture() == null)
			return false;
		ResourceLocation texture = spec.getArmorTexture();
		// ResourceLocation equality compares namespace and path, so a spec built from the same
		// string matches even though it is a different instance.
		return TENSEIGAN_CHAKRA_HEAD_TEXTURE.equals(texture)
				|| TENSEIGAN_CHAKRA_BODY_TEXTURE.equals(texture)
				|| DRAGON_SAGE_HEAD_TEXTURE.equals(texture)
				|| DRAGON_SAGE_BODY_TEXTURE.equals(texture)
				|| DRAGON_SAGE_WING_TEXTURE.equals(texture);
	}

	/**
	 * Forwards its arguments unchanged to armor.
	 */
	private static void visualArmor(List<ModeRenderSpec> specs,
			Predicate<AbstractClientPlayerEntity> predicate,
			String texture,
			Supplier<BipedModel<AbstractClientPlayerEntity>> armorModelSupplier,
			EquipmentSlotType armorSlot) {
		armor(specs, predicate, texture, armorModelSupplier, armorSlot);
	}

	private static void texture(List<ModeRenderSpec> specs,
			Predicate<AbstractClientPlayerEntity> predicate,
			String texture) {
		// Creates a whole-player texture spec, as opposed to the face-only variants below.
		specs.add(ModeRenderSpec.playerTexture(specs.size(), predicate, texture));
	}

	private static void faceTexture(List<ModeRenderSpec> specs,
			Predicate<AbstractClientPlayerEntity> predicate,
			String texture) {
		specs.add(ModeRenderSpec.playerFaceTexture(specs.size(), predicate, texture));
	}

	/**
	 * Convenience overload that fixes the texture size at 2048 by 2048 for the sage face textures.
	 */
	private static void projectedFaceTexture(List<ModeRenderSpec> specs,
			Predicate<AbstractClientPlayerEntity> predicate, String texture,
			int minX, int minY, int maxXExclusive, int maxYExclusive) {
		projectedFaceTexture(specs, predicate, texture,
				SAGE_FACE_TEXTURE_SIZE, SAGE_FACE_TEXTURE_SIZE,
				minX, minY, maxXExclusive, maxYExclusive);
	}

	private static void projectedFaceTexture(List<ModeRenderSpec> specs,
			Predicate<AbstractClientPlayerEntity> predicate, String texture,
			int textureWidth, int textureHeight,
			int minX, int minY, int maxXExclusive, int maxYExclusive) {
		// FaceProjection.pixels receives the full texture size together with the region, with
		// maxima exclusive as the parameter names state.
		specs.add(ModeRenderSpec.projectedPlayerFaceTexture(specs.size(), predicate, texture,
				ModeRenderSpec.FaceProjection.pixels(textureWidth, textureHeight,
						minX, minY, maxXExclusive, maxYExclusive)));
	}

	/**
	 * Receives a supplier rather than a model, so no model is constructed while the list is being
	 * built.
	 */
	private static void armor(List<ModeRenderSpec> specs,
			Predicate<AbstractClientPlayerEntity> predicate,
			String texture,
			Supplier<BipedModel<AbstractClientPlayerEntity>> armorModelSupplier,
			EquipmentSlotType armorSlot) {
		specs.add(ModeRenderSpec.armorModel(specs.size(), predicate, texture,
				armorModelSupplier, armorSlot));
	}

	/**
	 * Starts from a plain BipedModel rather than emptyModeArmorModel, so every part other than the
	 * replaced one keeps what the BipedModel constructor built; the other Kimimaro builders follow
	 * the same pattern.
	 */
	private static BipedModel<AbstractClientPlayerEntity> kimimaroCm1HeadArmor() {
		BipedModel<AbstractClientPlayerEntity> armorModel = new BipedModel<>(1.0F);
		armorModel.field_78116_c = new ModelKimimaroCM1Head().Head;
		return armorModel;
	}

	/**
	 * Only the two leg parts are swapped for the custom LeftLeg and RightLeg.
	 */
	private static BipedModel<AbstractClientPlayerEntity> kimimaroCm1LegArmor() {
		ModelKimimaroCM1Legs model = new ModelKimimaroCM1Legs();
		BipedModel<AbstractClientPlayerEntity> armorModel = new BipedModel<>(1.0F);
		armorModel.field_178722_k = model.LeftLeg;
		armorModel.field_178721_j = model.RightLeg;
		return armorModel;
	}

	/**
	 * Body and both arms come from one ModelKimimaroCM1Chest instance.
	 */
	private static BipedModel<AbstractClientPlayerEntity> kimimaroCm1ChestArmor() {
		ModelKimimaroCM1Chest model = new ModelKimimaroCM1Chest();
		BipedModel<AbstractClientPlayerEntity> armorModel = new BipedModel<>(1.0F);
		armorModel.field_78115_e = model.Body;
		armorModel.field_178724_i = model.LeftArm;
		armorModel.field_178723_h = model.RightArm;
		return armorModel;
	}

	/**
	 * Same part assignment as the CM1 chest, but taken from the CM2 chest model.
	 */
	private static BipedModel<AbstractClientPlayerEntity> kimimaroCm2ChestArmor() {
		ModelKimimaroCM2Chest model = new ModelKimimaroCM2Chest();
		BipedModel<AbstractClientPlayerEntity> armorModel = new BipedModel<>(1.0F);
		armorModel.field_78115_e = model.Body;
		armorModel.field_178724_i = model.LeftArm;
		armorModel.field_178723_h = model.RightArm;
		return armorModel;
	}

	/**
	 * Each call builds a new mode model and a new armor model; nothing is shared between
	 * invocations.
	 */
	private static BipedModel<AbstractClientPlayerEntity> tenseiganChakraHeadArmor() {
		ModelTenseiganChakraModeHead model = new ModelTenseiganChakraModeHead();
		BipedModel<AbstractClientPlayerEntity> armorModel = emptyModeArmorModel();
		armorModel.field_78116_c = model.Head;
		return armorModel;
	}

	private static BipedModel<AbstractClientPlayerEntity> tenseiganChakraChestArmor() {
		ModelTenseiganChakraModeChest model = new ModelTenseiganChakraModeChest();
		BipedModel<AbstractClientPlayerEntity> armorModel = emptyModeArmorModel();
		armorModel.field_78115_e = model.Body;
		armorModel.field_178723_h = model.RightArm;
		armorModel.field_178724_i = model.LeftArm;
		return armorModel;
	}

	private static BipedModel<AbstractClientPlayerEntity> tenseiganChakraLegArmor() {
		ModelTenseiganChakraModeLegs model = new ModelTenseiganChakraModeLegs();
		BipedModel<AbstractClientPlayerEntity> armorModel = emptyModeArmorModel();
		armorModel.field_178721_j = model.RightLeg;
		armorModel.field_178722_k = model.LeftLeg;
		return armorModel;
	}

	private static BipedModel<AbstractClientPlayerEntity> dragonSageHeadArmor() {
		ModelDragonSageHead model = new ModelDragonSageHead();
		BipedModel<AbstractClientPlayerEntity> armorModel = emptyModeArmorModel();
		armorModel.field_78116_c = model.Head;
		return armorModel;
	}

	private static BipedModel<AbstractClientPlayerEntity> dragonSageChestArmor() {
		// Passes false to the base-form constructor, unlike the wing builder, which uses the
		// no-argument constructor of the same class.
		ModelDragonSageBaseForm model = new ModelDragonSageBaseForm(false);
		BipedModel<AbstractClientPlayerEntity> armorModel = emptyModeArmorModel();
		armorModel.field_78115_e = model.Body;
		armorModel.field_178723_h = model.RightArm;
		armorModel.field_178724_i = model.LeftArm;
		return armorModel;
	}

	private static BipedModel<AbstractClientPlayerEntity> dragonSageLegArmor() {
		ModelDragonSageBaseFormLegs model = new ModelDragonSageBaseFormLegs();
		BipedModel<AbstractClientPlayerEntity> armorModel = emptyModeArmorModel();
		armorModel.field_178721_j = model.RightLeg;
		armorModel.field_178722_k = model.LeftLeg;
		return armorModel;
	}

	/**
	 * Only the wings part is placed into the body slot; all other parts stay empty from
	 * emptyModeArmorModel.
	 */
	private static BipedModel<AbstractClientPlayerEntity> dragonSageWingArmor() {
		ModelDragonSageBaseForm model = new ModelDragonSageBaseForm();
		BipedModel<AbstractClientPlayerEntity> armorModel = emptyModeArmorModel();
		armorModel.field_78115_e = model.wings;
		return armorModel;
	}

	/**
	 * Replaces seven parts with new, childless ModelRenderer instances, so the returned model
	 * draws only what the caller assigns afterwards.
	 */
	private static BipedModel<AbstractClientPlayerEntity> emptyModeArmorModel() {
		BipedModel<AbstractClientPlayerEntity> armorModel = new BipedModel<>(1.0F);
		armorModel.field_78116_c = new ModelRenderer(armorModel);
		armorModel.field_178720_f = new ModelRenderer(armorModel);
		armorModel.field_78115_e = new ModelRenderer(armorModel);
		armorModel.field_178723_h = new ModelRenderer(armorModel);
		armorModel.field_178724_i = new ModelRenderer(armorModel);
		armorModel.field_178721_j = new ModelRenderer(armorModel);
		armorModel.field_178722_k = new ModelRenderer(armorModel);
		return armorModel;
	}

	/**
	 * The lookup runs each time the predicate is tested, so status changes take effect on the next
	 * getActiveSpecs call without rebuilding the list.
	 */
	private static Predicate<AbstractClientPlayerEntity> status(String statusId) {
		return player -> StatusController.isActive(player, statusId);
	}
}
