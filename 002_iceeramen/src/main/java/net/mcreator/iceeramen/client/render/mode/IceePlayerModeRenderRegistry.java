/*
 * Builds a fixed, ordered list of mode visuals for client players (face textures, projected eye
 * textures, player textures and replacement armor models) and answers which of them apply to a
 * live player or to a wood clone. createSpecs runs once when the class loads. It appends entries
 * through small helpers, each of which stamps the new spec with the list's current size as its
 * index, and then wraps the list as unmodifiable. Both lookups first ask PlayerVisualRenderContext
 * and filter SPECS themselves only when it returns null: players are matched by their live status
 * predicates, clones by snapshot key. The package-private is* helpers pick out Tenseigan chakra
 * and Dragon Sage entries by comparing a spec's textures against the same ResourceLocation
 * constants used to register them.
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
import net.mcreator.iceeramen.client.render.mode.model.ModelTsuchigumoFurySeal;
import net.mcreator.iceeramen.entity.YamatoWoodCloneEntity;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-only holder of static state and helpers; nothing here may be touched on a dedicated
 * server.
 */
@OnlyIn(Dist.CLIENT)
public final class IceePlayerModeRenderRegistry {

	/**
	 * Public so other code can refer to the same location; it is also registered below as the
	 * "rinnegan" face texture through its toString form.
	 */
	public static final ResourceLocation RINNEGAN_PLAYER_EYE_TEXTURE =
			new ResourceLocation("iceeramen:textures/entities/rinnegan_player_eyes.png");

	/**
	 * The Tenseigan and Dragon Sage locations are kept as constants because the is* checks match
	 * specs by ResourceLocation equality. Registration and detection must therefore use these
	 * exact objects' values, or the checks silently stop matching.
	 */
	private static final ResourceLocation TENSEIGAN_CHAKRA_HEAD_TEXTURE =
			new ResourceLocation("iceeramen:textures/entities/tenseiganchakramodehead.png");
	private static final ResourceLocation TENSEIGAN_CHAKRA_EYE_TEXTURE =
			new ResourceLocation("iceeramen:textures/entities/tcm_eyes.png");
	private static final ResourceLocation TENSEIGAN_CHAKRA_BODY_TEXTURE =
			new ResourceLocation("iceeramen:textures/entities/tcm_both.png");
	private static final ResourceLocation DRAGON_SAGE_HEAD_TEXTURE =
			new ResourceLocation("iceeramen:textures/entities/dragonsagehead.png");
	private static final ResourceLocation DRAGON_SAGE_BODY_TEXTURE =
			new ResourceLocation("iceeramen:textures/entities/dragonsagebaseform_1.png");
	private static final ResourceLocation DRAGON_SAGE_WING_TEXTURE =
			new ResourceLocation("iceeramen:textures/entities/dragonsagebaseform.png");
	/**
	 * Passed as both width and height by the short projectedEyeTexture overload, so every sage
	 * face sheet registered through it is treated as square.
	 */
	private static final int SAGE_FACE_TEXTURE_SIZE = 2048;
	private static final int TENSEIGAN_EYE_TEXTURE_SIZE = 2048;
	/**
	 * Dragon Sage head sheet size and face bounds. With min 128 and exclusive max 256 on each
	 * axis, the projected face region is 128 by 128 pixels inside a 1024 by 512 sheet.
	 */
	private static final int MODE_HEAD_TEXTURE_WIDTH = 1024;
	private static final int MODE_HEAD_TEXTURE_HEIGHT = 512;
	private static final int MODE_HEAD_FACE_MIN_X = 128;
	private static final int MODE_HEAD_FACE_MIN_Y = 128;
	private static final int MODE_HEAD_FACE_MAX_X = 256;
	private static final int MODE_HEAD_FACE_MAX_Y = 256;

	/**
	 * Filled once during class initialisation, so every spec and its index are fixed for the life
	 * of the client.
	 */
	private static final List<ModeRenderSpec> SPECS = createSpecs();

	private IceePlayerModeRenderRegistry() {
	}

	/**
	 * Returns the context's selection when it gives a non-null list. Otherwise it builds a new
	 * list, in registration order, of specs with the requested kind whose predicate passes for
	 * this player. An empty list means no mode of that kind is active.
	 */
	public static List<ModeRenderSpec> getActiveSpecs(AbstractClientPlayerEntity player, ModeRenderSpec.RenderKind renderKind) {
		List<ModeRenderSpec> selected = PlayerVisualRenderContext.activeSpecs(player, renderKind, SPECS);
		if (selected != null)
			return selected;

		List<ModeRenderSpec> active = new ArrayList<>();
		for (ModeRenderSpec spec : SPECS) {
			if (spec.getRenderKind() == renderKind && spec.isActive(player))
				active.add(spec);
		}
		return active;
	}

	public static List<ModeRenderSpec> getSpecs() {
		return SPECS;
	}

	/**
	 * Null clone or kind yields the shared immutable empty list rather than an exception. Callers
	 * must not add to the returned list in that case.
	 */
	public static List<ModeRenderSpec> getSnapshotSpecs(YamatoWoodCloneEntity clone, ModeRenderSpec.RenderKind renderKind) {
		if (clone == null || renderKind == null)
			return Collections.emptyList();

		List<ModeRenderSpec> selected = PlayerVisualRenderContext.snapshotSpecs(clone, renderKind, SPECS);
		if (selected != null)
			return selected;

		List<ModeRenderSpec> active = new ArrayList<>();
		for (ModeRenderSpec spec : SPECS) {
			if (spec.getRenderKind() != renderKind)
				continue;
			// Specs without a snapshot key can never be reproduced on a clone, so they are skipped
			// before asking the clone.
			if (spec.getCloneSnapshotKey().isEmpty())
				continue;
			// Several specs share one key (for example "kaguya_bone_armor" has head, leg and chest
			// entries), so a single stored visual turns on every part of that mode.
			if (clone.hasModeVisual(spec.getCloneSnapshotKey()))
				active.add(spec);
		}
		return active;
	}

	/**
	 * Order matters: each helper passes specs.size() as the index, so moving a call shifts the
	 * index of every later spec and changes the order getActiveSpecs returns.
	 */
	private static List<ModeRenderSpec> createSpecs() {
		List<ModeRenderSpec> specs = new ArrayList<>();

		// The two base Sharingan entries have opposite conditions on "uchiha_kakashi_left_eye", so
		// at most one of them is active for a player with "base_sharingan".
		faceTexture(specs, "base_sharingan",
				status("base_sharingan").and(status("uchiha_kakashi_left_eye").negate()),
				"iceeramen:textures/entities/humankokushari.png");
		faceTexture(specs, "uchiha_kakashi_left_eye",
				status("base_sharingan").and(status("uchiha_kakashi_left_eye")),
				"iceeramen:textures/jutsu/kakashi/sharingan_face.png");
		faceTexture(specs, "sasuke_ms", status("sasuke_ms"),
				"iceeramen:textures/entities/sasukemangekyo_1.png");
		faceTexture(specs, "itachi_ms", status("itachi_ms"),
				"iceeramen:textures/entities/itachimangekyo.png");
		faceTexture(specs, "uchiha_obito_mangekyo", status("uchiha_obito_mangekyo"),
				"iceeramen:textures/jutsu/obito/mangekyo_face.png");
		faceTexture(specs, "uchiha_kakashi_mangekyo", status("uchiha_kakashi_mangekyo"),
				"iceeramen:textures/jutsu/kakashi/mangekyo_face.png");
		faceTexture(specs, "uchiha_kakashi_obito_mangekyo", status("uchiha_kakashi_obito_mangekyo"),
				"iceeramen:textures/jutsu/kakashi_obito/mangekyo_face.png");
		faceTexture(specs, "eternal_mangekyo_sharingan", status("eternal_mangekyo_sharingan"),
				"iceeramen:textures/entities/emssasuke.png");
		faceTexture(specs, "byakugan", status("byakugan"),
				"iceeramen:textures/entities/byakugan.png");
		faceTexture(specs, "tenseigan", status("tenseigan"),
				"iceeramen:textures/entities/tenseigan.png");
		faceTexture(specs, "rinnegan", status("rinnegan"),
				RINNEGAN_PLAYER_EYE_TEXTURE.toString());

		// Each sage sheet uses face bounds 256 to 512 exclusive on both axes, a 256 by 256 pixel
		// region of the 2048 by 2048 sheet.
		projectedEyeTexture(specs, "sage_imperfect_toad", status("sage_imperfect_toad"),
				"iceeramen:textures/entities/toadsageimperfect_1.png", 256, 256, 512, 512);
		projectedEyeTexture(specs, "sage_perfect_toad", status("sage_perfect_toad"),
				"iceeramen:textures/entities/toadsageperfect_1.png", 256, 256, 512, 512);
		projectedEyeTexture(specs, "sage_snake", status("sage_snake"),
				"iceeramen:textures/entities/snakesage_1.png", 256, 256, 512, 512);
		projectedEyeTexture(specs, "sage_hashirama", status("sage_hashirama"),
				"iceeramen:textures/entities/woodsagemode_1.png", 256, 256, 512, 512);

		// Unlike the other entries this one is driven by IceePlayerModeTextureLayer's check rather
		// than a status id, but it still has a snapshot key for clones.
		texture(specs, "earth_release_rock_armor", IceePlayerModeTextureLayer::hasRockArmorVisual,
				"iceeramen:textures/entities/stonearmor.png");
		visualArmor(specs, "tsuchigumo_fury_seal", status("tsuchigumo_fury_seal"),
				"iceeramen:textures/jutsu/tsuchigumo/body_seal.png",
				IceePlayerModeRenderRegistry::tsuchigumoFurySealArmor, EquipmentSlotType.CHEST);

		addVisualArmorSpecs(specs);

		addTenseiganChakraModeSpecs(specs);
		addDragonSageSpecs(specs);

		return Collections.unmodifiableList(specs);
	}

	private static void addVisualArmorSpecs(List<ModeRenderSpec> specs) {
		// The predicate is built once and shared by the three armor pieces, so all parts switch on
		// together.
		Predicate<AbstractClientPlayerEntity> boneArmorCurseMark = status("kaguya_bone_armor_curse_mark");
		visualArmor(specs, "kaguya_bone_armor_curse_mark", boneArmorCurseMark,
				"iceeramen:textures/entities/kimimarocm2both.png",
				IceePlayerModeRenderRegistry::kimimaroCm2ChestArmor, EquipmentSlotType.CHEST);
		// The head piece reuses the CM1 head model and is paired with the CM2 head texture; the
		// feet piece likewise reuses the CM1 leg model.
		visualArmor(specs, "kaguya_bone_armor_curse_mark", boneArmorCurseMark,
				"iceeramen:textures/entities/kimimarocm2head.png",
				IceePlayerModeRenderRegistry::kimimaroCm1HeadArmor, EquipmentSlotType.HEAD);
		visualArmor(specs, "kaguya_bone_armor_curse_mark", boneArmorCurseMark,
				"iceeramen:textures/entities/kimimarocm2both.png",
				IceePlayerModeRenderRegistry::kimimaroCm1LegArmor, EquipmentSlotType.FEET);

		Predicate<AbstractClientPlayerEntity> boneArmor = status("kaguya_bone_armor");
		visualArmor(specs, "kaguya_bone_armor", boneArmor,
				"iceeramen:textures/entities/kimimarocm1head.png",
				IceePlayerModeRenderRegistry::kimimaroCm1HeadArmor, EquipmentSlotType.HEAD);
		visualArmor(specs, "kaguya_bone_armor", boneArmor,
				"iceeramen:textures/entities/kimimarocm1both.png",
				IceePlayerModeRenderRegistry::kimimaroCm1LegArmor, EquipmentSlotType.FEET);
		visualArmor(specs, "kaguya_bone_armor", boneArmor,
				"iceeramen:textures/entities/kimimarocm1both.png",
				IceePlayerModeRenderRegistry::kimimaroCm1ChestArmor, EquipmentSlotType.CHEST);
	}

	private static void addTenseiganChakraModeSpecs(List<ModeRenderSpec> specs) {
		// Active either while the status is on or while TenseiganChakraVisualState says to keep
		// rendering, so the visuals can outlast the status itself.
		Predicate<AbstractClientPlayerEntity> active = player ->
				StatusController.isActive(player, "tenseigan_chakra_mode")
						|| TenseiganChakraVisualState.shouldRender(player);
		// Uses the long overload with explicit 2048 sizes and GPU cropping, keeping the same 256
		// to 512 face bounds as the sage sheets.
		projectedEyeTexture(specs, "tenseigan_chakra_mode", active,
				TENSEIGAN_CHAKRA_EYE_TEXTURE.toString(),
				TENSEIGAN_EYE_TEXTURE_SIZE, TENSEIGAN_EYE_TEXTURE_SIZE,
				256, 256, 512, 512, true);
		visualArmor(specs, "tenseigan_chakra_mode", active,
				TENSEIGAN_CHAKRA_HEAD_TEXTURE.toString(),
				IceePlayerModeRenderRegistry::tenseiganChakraHeadArmor, EquipmentSlotType.HEAD);
		// Chest and feet share the body texture, so isTenseiganChakraArmor also matches the leg
		// piece.
		visualArmor(specs, "tenseigan_chakra_mode", active,
				TENSEIGAN_CHAKRA_BODY_TEXTURE.toString(),
				IceePlayerModeRenderRegistry::tenseiganChakraChestArmor, EquipmentSlotType.CHEST);
		visualArmor(specs, "tenseigan_chakra_mode", active,
				TENSEIGAN_CHAKRA_BODY_TEXTURE.toString(),
				IceePlayerModeRenderRegistry::tenseiganChakraLegArmor, EquipmentSlotType.FEET);
	}

	private static void addDragonSageSpecs(List<ModeRenderSpec> specs) {
		Predicate<AbstractClientPlayerEntity> active = status("sage_dragon");
		// Unlike the other projected faces, this crop is not flagged for the GPU, and the bounds
		// come from the rectangular MODE_HEAD constants.
		projectedEyeTexture(specs, "sage_dragon", active,
				DRAGON_SAGE_HEAD_TEXTURE.toString(),
				MODE_HEAD_TEXTURE_WIDTH, MODE_HEAD_TEXTURE_HEIGHT,
				MODE_HEAD_FACE_MIN_X, MODE_HEAD_FACE_MIN_Y,
				MODE_HEAD_FACE_MAX_X, MODE_HEAD_FACE_MAX_Y, false);
		// The head armor reuses the same texture as the projected face above, while chest and legs
		// share one body texture and the wings use their own.
		visualArmor(specs, "sage_dragon", active,
				DRAGON_SAGE_HEAD_TEXTURE.toString(),
				IceePlayerModeRenderRegistry::dragonSageHeadArmor, EquipmentSlotType.HEAD);
		visualArmor(specs, "sage_dragon", active,
				DRAGON_SAGE_BODY_TEXTURE.toString(),
				IceePlayerModeRenderRegistry::dragonSageChestArmor, EquipmentSlotType.CHEST);
		visualArmor(specs, "sage_dragon", active,
				DRAGON_SAGE_BODY_TEXTURE.toString(),
				IceePlayerModeRenderRegistry::dragonSageLegArmor, EquipmentSlotType.FEET);
		// Wings are a second CHEST-slot spec next to the chest piece, so both can be active in
		// that slot at once.
		visualArmor(specs, "sage_dragon", active,
				DRAGON_SAGE_WING_TEXTURE.toString(),
				IceePlayerModeRenderRegistry::dragonSageWingArmor, EquipmentSlotType.CHEST);
	}

	/**
	 * True for the Tenseigan head and body textures and all three Dragon Sage textures; Kaguya and
	 * Tsuchigumo armor are never matched. Specs without an armor texture return false.
	 */
	static boolean isObstructiveFirstPersonArmor(ModeRenderSpec spec) {
		if (spec == null || spec.getArmorTexture() == null)
			return false;
		ResourceLocation texture = spec.getArmorTexture();
		return TENSEIGAN_CHAKRA_HEAD_TEXTURE.equals(texture)
				|| TENSEIGAN_CHAKRA_BODY_TEXTURE.equals(texture)
				|| DRAGON_SAGE_HEAD_TEXTURE.equals(texture)
				|| DRAGON_SAGE_BODY_TEXTURE.equals(texture)
				|| DRAGON_SAGE_WING_TEXTURE.equals(texture);
	}

	/**
	 * Only armor textures are compared, so the Tenseigan eye projection does not count as chakra
	 * armor.
	 */
	static boolean isTenseiganChakraArmor(ModeRenderSpec spec) {
		if (spec == null || spec.getArmorTexture() == null)
			return false;
		ResourceLocation texture = spec.getArmorTexture();
		return TENSEIGAN_CHAKRA_HEAD_TEXTURE.equals(texture)
				|| TENSEIGAN_CHAKRA_BODY_TEXTURE.equals(texture);
	}

	/**
	 * Kept as a separate entry point that delegates to the eye check, so callers may treat face
	 * and eye the same way.
	 */
	static boolean isTenseiganChakraFace(ModeRenderSpec spec) {
		return isTenseiganChakraEye(spec);
	}

	static boolean isTenseiganChakraEye(ModeRenderSpec spec) {
		return spec != null && TENSEIGAN_CHAKRA_EYE_TEXTURE.equals(spec.getTexture());
	}

	/**
	 * Scans only the active PLAYER_TEXTURE specs and returns the first whose texture equals the
	 * chakra eye texture, or null when none matches.
	 */
	static ModeRenderSpec getActiveTenseiganChakraEye(AbstractClientPlayerEntity player) {
		for (ModeRenderSpec spec : getActiveSpecs(player, ModeRenderSpec.RenderKind.PLAYER_TEXTURE)) {
			if (isTenseiganChakraEye(spec))
				return spec;
		}
		return null;
	}

	/**
	 * Forwards unchanged to armor.
	 */
	private static void visualArmor(List<ModeRenderSpec> specs, String cloneSnapshotKey,
			Predicate<AbstractClientPlayerEntity> predicate, String texture,
			Supplier<BipedModel<AbstractClientPlayerEntity>> armorModelSupplier, EquipmentSlotType armorSlot) {
		armor(specs, cloneSnapshotKey, predicate, texture, armorModelSupplier, armorSlot);
	}

	private static void texture(List<ModeRenderSpec> specs, String cloneSnapshotKey,
			Predicate<AbstractClientPlayerEntity> predicate, String texture) {
		// The index is the position the spec is about to take in the list.
		specs.add(ModeRenderSpec.playerTexture(specs.size(), predicate, texture, cloneSnapshotKey));
	}

	private static void faceTexture(List<ModeRenderSpec> specs, String cloneSnapshotKey,
			Predicate<AbstractClientPlayerEntity> predicate, String texture) {
		specs.add(ModeRenderSpec.playerFaceTexture(specs.size(), predicate, texture, cloneSnapshotKey));
	}

	// Sage face textures are square 2048px sheets and are cropped on the GPU.
	private static void projectedEyeTexture(List<ModeRenderSpec> specs, String cloneSnapshotKey,
			Predicate<AbstractClientPlayerEntity> predicate, String texture, int minX, int minY, int maxXExclusive,
			int maxYExclusive) {
		// The sheet size is fixed to SAGE_FACE_TEXTURE_SIZE on both axes and GPU cropping is
		// always on.
		projectedEyeTexture(specs, cloneSnapshotKey, predicate, texture, SAGE_FACE_TEXTURE_SIZE,
				SAGE_FACE_TEXTURE_SIZE, minX, minY, maxXExclusive, maxYExclusive, true);
	}

	private static void projectedEyeTexture(List<ModeRenderSpec> specs, String cloneSnapshotKey,
			Predicate<AbstractClientPlayerEntity> predicate, String texture, int textureWidth, int textureHeight,
			int minX, int minY, int maxXExclusive, int maxYExclusive, boolean gpuCrop) {
		// The pixel bounds are handed to eyePixels as they are; the max values are exclusive, so
		// max minus min is the crop size.
		ModeRenderSpec.FaceProjection projection = ModeRenderSpec.FaceProjection.eyePixels(
				textureWidth, textureHeight, minX, minY, maxXExclusive, maxYExclusive);
		specs.add(ModeRenderSpec.projectedPlayerFaceTexture(specs.size(), predicate, texture,
				gpuCrop ? projection.withGpuCrop() : projection, cloneSnapshotKey));
	}

	private static void armor(List<ModeRenderSpec> specs, String cloneSnapshotKey,
			Predicate<AbstractClientPlayerEntity> predicate, String texture,
			Supplier<BipedModel<AbstractClientPlayerEntity>> armorModelSupplier, EquipmentSlotType armorSlot) {
		// Armor specs take their index the same way as texture specs, so all kinds share one index
		// sequence.
		specs.add(ModeRenderSpec.armorModel(specs.size(), predicate, texture,
				armorModelSupplier, armorSlot, cloneSnapshotKey));
	}

	private static BipedModel<AbstractClientPlayerEntity> kimimaroCm1HeadArmor() {
		// Built from the plain BipedModel(1.0F), so every part other than field_78116_c keeps the
		// default parts, unlike the builders that start from emptyModeArmorModel.
		BipedModel<AbstractClientPlayerEntity> armorModel = new BipedModel<>(1.0F);
		armorModel.field_78116_c = new ModelKimimaroCM1Head().Head;
		return armorModel;
	}

	private static BipedModel<AbstractClientPlayerEntity> tsuchigumoFurySealArmor() {
		// A new model instance is built on each supplier call, and only its Body part is placed
		// into field_78115_e.
		ModelTsuchigumoFurySeal model = new ModelTsuchigumoFurySeal();
		BipedModel<AbstractClientPlayerEntity> armorModel = emptyModeArmorModel();
		armorModel.field_78115_e = model.Body;
		return armorModel;
	}

	private static BipedModel<AbstractClientPlayerEntity> kimimaroCm1LegArmor() {
		ModelKimimaroCM1Legs model = new ModelKimimaroCM1Legs();
		// Starts from the default BipedModel, so the body and arm fields keep their default parts
		// beside the swapped legs.
		BipedModel<AbstractClientPlayerEntity> armorModel = new BipedModel<>(1.0F);
		armorModel.field_178722_k = model.LeftLeg;
		armorModel.field_178721_j = model.RightLeg;
		return armorModel;
	}

	private static BipedModel<AbstractClientPlayerEntity> kimimaroCm1ChestArmor() {
		ModelKimimaroCM1Chest model = new ModelKimimaroCM1Chest();
		// The CM1 and CM2 chest builders differ only in which model class supplies Body, LeftArm
		// and RightArm.
		BipedModel<AbstractClientPlayerEntity> armorModel = new BipedModel<>(1.0F);
		armorModel.field_78115_e = model.Body;
		armorModel.field_178724_i = model.LeftArm;
		armorModel.field_178723_h = model.RightArm;
		return armorModel;
	}

	private static BipedModel<AbstractClientPlayerEntity> kimimaroCm2ChestArmor() {
		ModelKimimaroCM2Chest model = new ModelKimimaroCM2Chest();
		BipedModel<AbstractClientPlayerEntity> armorModel = new BipedModel<>(1.0F);
		armorModel.field_78115_e = model.Body;
		armorModel.field_178724_i = model.LeftArm;
		armorModel.field_178723_h = model.RightArm;
		return armorModel;
	}

	private static BipedModel<AbstractClientPlayerEntity> tenseiganChakraHeadArmor() {
		ModelTenseiganChakraModeHead model = new ModelTenseiganChakraModeHead();
		// Starting empty means this spec contributes nothing but the head part.
		BipedModel<AbstractClientPlayerEntity> armorModel = emptyModeArmorModel();
		armorModel.field_78116_c = model.Head;
		return armorModel;
	}

	private static BipedModel<AbstractClientPlayerEntity> tenseiganChakraChestArmor() {
		ModelTenseiganChakraModeChest model = new ModelTenseiganChakraModeChest();
		// Fills three fields; the head and leg fields stay as blank renderers.
		BipedModel<AbstractClientPlayerEntity> armorModel = emptyModeArmorModel();
		armorModel.field_78115_e = model.Body;
		armorModel.field_178723_h = model.RightArm;
		armorModel.field_178724_i = model.LeftArm;
		return armorModel;
	}

	private static BipedModel<AbstractClientPlayerEntity> tenseiganChakraLegArmor() {
		ModelTenseiganChakraModeLegs model = new ModelTenseiganChakraModeLegs();
		// Only the two leg fields get content.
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
		// Built with the false constructor argument, while the wing builder below uses the
		// no-argument constructor.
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

	private static BipedModel<AbstractClientPlayerEntity> dragonSageWingArmor() {
		ModelDragonSageBaseForm model = new ModelDragonSageBaseForm();
		BipedModel<AbstractClientPlayerEntity> armorModel = emptyModeArmorModel();
		// The wings model part goes into field_78115_e, so this spec draws only that part in the
		// CHEST slot.
		armorModel.field_78115_e = model.wings;
		return armorModel;
	}

	// Biped model whose parts are all blank, so only the parts set afterwards are drawn.
	private static BipedModel<AbstractClientPlayerEntity> emptyModeArmorModel() {
		BipedModel<AbstractClientPlayerEntity> armorModel = new BipedModel<>(1.0F);
		// All seven part fields are replaced, including field_178720_f, which none of the builders
		// above fills afterwards.
		armorModel.field_78116_c = new ModelRenderer(armorModel);
		armorModel.field_178720_f = new ModelRenderer(armorModel);
		armorModel.field_78115_e = new ModelRenderer(armorModel);
		armorModel.field_178723_h = new ModelRenderer(armorModel);
		armorModel.field_178724_i = new ModelRenderer(armorModel);
		armorModel.field_178721_j = new ModelRenderer(armorModel);
		armorModel.field_178722_k = new ModelRenderer(armorModel);
		return armorModel;
	}

	private static Predicate<AbstractClientPlayerEntity> status(String statusId) {
		// Each call captures statusId in a new predicate that is checked against StatusController
		// whenever the spec is tested.
		return player -> StatusController.isActive(player, statusId);
	}
}
