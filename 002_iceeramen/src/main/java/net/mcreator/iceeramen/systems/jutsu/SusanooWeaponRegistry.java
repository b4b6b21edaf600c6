/*
 * Builds a fixed, read-only table of weapon definitions, keyed first by Susanoo type and then by
 * weapon slot, once when the class is initialised; any invalid or duplicate entry throws at that
 * point. Requirement ids map to slots 3, 4, 5 and the Yasaka slot 6, and slots map back to
 * requirement and unlock ids. slotHandler routes key presses through requirement id, then slot,
 * then the entity's appearance type, then the matching definition's cast handler. canUse
 * separately checks the entity's active mode type and stage against a definition.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCastHandler;
import net.mcreator.iceeramen.systems.progression.SusanooType;
import net.mcreator.iceeramen.systems.progression.UchihaSusanooProgression;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.ResourceLocation;

public final class SusanooWeaponRegistry {
	public static final String STAGE_THREE_REQUIREMENT_ID = "susanoo_weapon_stage_3";
	public static final String STAGE_FOUR_REQUIREMENT_ID = "susanoo_weapon_stage_4";
	public static final String STAGE_FIVE_REQUIREMENT_ID = "susanoo_weapon_stage_5";
	/**
	 * For example "iceeramen:susanoo_weapon_stage_3_unlock".
	 */
	public static final String STAGE_THREE_UNLOCK_ID = "iceeramen:" + STAGE_THREE_REQUIREMENT_ID + "_unlock";
	public static final String STAGE_FOUR_UNLOCK_ID = "iceeramen:" + STAGE_FOUR_REQUIREMENT_ID + "_unlock";
	public static final String STAGE_FIVE_UNLOCK_ID = "iceeramen:" + STAGE_FIVE_REQUIREMENT_ID + "_unlock";
	public static final String COMING_SOON = "Coming Soon";
	/**
	 * A slot beyond stages 3 to 5, which is why a definition's weapon stage may reach 6.
	 */
	public static final int YASAKA_SLOT = 6;
	public static final String YASAKA_REQUIREMENT_ID = "susanoo_yasaka_beads";

	private SusanooWeaponRegistry() {}

	/**
	 * Press starts aiming and release fires; used by the bow and the Yasaka Beads.
	 */
	private static final JutsuCastHandler HOLD_RELEASE_HANDLER = new JutsuCastHandler() {
		@Override public boolean onPress(JutsuCastContext context) {
			return SusanooWeaponActionSystem.startAiming(context);
		}
		@Override public boolean onRelease(JutsuCastContext context) {
			return SusanooWeaponActionSystem.releaseShot(context);
		}
	};
	/**
	 * Press toggles the weapon as equipped; release is not overridden here.
	 */
	private static final JutsuCastHandler TOGGLE_HANDLER = new JutsuCastHandler() {
		@Override public boolean onPress(JutsuCastContext context) {
			return SusanooWeaponActionSystem.toggleEquipped(context);
		}
	};
	/**
	 * Built during class initialisation, so a constructor or duplicate failure inside
	 * createDefinitions surfaces when this class first initialises.
	 */
	private static final Map<SusanooType, Map<Integer, SusanooWeaponDefinition>> DEFINITIONS =
		createDefinitions();

	private static Map<SusanooType, Map<Integer, SusanooWeaponDefinition>> createDefinitions() {
		Map<SusanooType, Map<Integer, SusanooWeaponDefinition>> definitions =
			new EnumMap<>(SusanooType.class);
		// Sasuke slot 3. It has a virtual item, but isEquipment is still false because it is a
		// bow.
		register(definitions, new SusanooWeaponDefinition(
			SusanooType.SASUKE, SusanooWeaponDefinition.Kind.BOW_OF_SUSANOO, 3, "Bow of Susanoo", 3,
			asset("geo/susanoo_weapon_bow.geo.json"), asset("animations/susanoo_weapon_bow.animation.json"),
			asset("textures/entities/susanoo_weapon_bow.png"),
			asset("textures/entities/susanoo_weapon_bow_opaque_fullbright.png"),
			"geometry.susanoo_weapon_bow", "shoot",
			SusanooWeaponDefinition.HandPolicy.LEFT_TOOL, asset("bow_of_susanoo"), HOLD_RELEASE_HANDLER));
		// Itachi slot 6. It has no virtual item, so it is never equipment.
		register(definitions, new SusanooWeaponDefinition(
			SusanooType.ITACHI, SusanooWeaponDefinition.Kind.YASAKA_BEADS, YASAKA_SLOT,
			"Yasaka Beads", 3, asset("geo/susanoo_weapon_yasaka.geo.json"),
			asset("animations/susanoo_weapon_yasaka.animation.json"),
			asset("textures/entities/susanoo_weapon_yasaka.png"),
			asset("textures/entities/susanoo_weapon_yasaka_opaque_fullbright.png"),
			"geometry.susanoo_weapon_yasaka", "yasaka_bead_loop",
			SusanooWeaponDefinition.HandPolicy.LEFT_TOOL, null, HOLD_RELEASE_HANDLER));

		// Sasuke and Madara each get slots 4 and 5, and both need active stage 4. The result is
		// Sasuke 3–5, Madara 4–5, Itachi 3–6 and Shisui 3.
		registerSwordDefinitions(definitions, SusanooType.SASUKE);
		registerSwordDefinitions(definitions, SusanooType.MADARA);
		register(definitions, variantWeapon(SusanooType.ITACHI, SusanooWeaponDefinition.Kind.TOTSUKA_BLADE, 3,
			"Totsuka Blade", 3, "totsuka", "animation.susanoo_weapon_totsuka.flame_loop",
			SusanooWeaponDefinition.HandPolicy.MAIN_HAND_TOOL));
		// A null clip makes variantWeapon pass no animation, so the mirror is static.
		register(definitions, variantWeapon(SusanooType.ITACHI, SusanooWeaponDefinition.Kind.YATA_MIRROR, 4,
			"Yata Mirror", 4, "yata_mirror", null, SusanooWeaponDefinition.HandPolicy.OFF_HAND_TOOL));
		// Reuses the Totsuka assets and virtual item; itemForHand supplies the mirror for the off
		// hand.
		register(definitions, variantWeapon(SusanooType.ITACHI, SusanooWeaponDefinition.Kind.TOTSUKA_AND_YATA, 5,
			"Totsuka Blade & Yata Mirror", 5, "totsuka", "animation.susanoo_weapon_totsuka.flame_loop",
			SusanooWeaponDefinition.HandPolicy.DUAL_TOOLS));
		register(definitions, variantWeapon(SusanooType.SHISUI, SusanooWeaponDefinition.Kind.SUSANOO_DRILL, 3,
			"Susanoo Drill", 3, "drill", "drill_spin",
			SusanooWeaponDefinition.HandPolicy.MAIN_HAND_TOOL));
		// Each inner map is wrapped read-only as well as the outer one. The inner LinkedHashMap
		// keeps registration order, so Itachi iterates 6, 3, 4, 5.
		Map<SusanooType, Map<Integer, SusanooWeaponDefinition>> immutable = new EnumMap<>(SusanooType.class);
		for (Map.Entry<SusanooType, Map<Integer, SusanooWeaponDefinition>> entry : definitions.entrySet())
			immutable.put(entry.getKey(), Collections.unmodifiableMap(entry.getValue()));
		return Collections.unmodifiableMap(immutable);
	}

	/**
	 * Derives every path from "susanoo_weapon_" plus the name. For example "drill" gives
	 * geo/susanoo_weapon_drill.geo.json and the item iceeramen:susanoo_weapon_drill. The animation
	 * is set only when a clip is given, which keeps the constructor's pairing rule, and the
	 * handler is always TOGGLE_HANDLER.
	 */
	private static SusanooWeaponDefinition variantWeapon(
		SusanooType type, SusanooWeaponDefinition.Kind kind, int slot, String label, int stage,
		String name, @Nullable String clip, SusanooWeaponDefinition.HandPolicy hands) {
		String stem = "susanoo_weapon_" + name;
		return new SusanooWeaponDefinition(type, kind, slot, label, stage,
			asset("geo/" + stem + ".geo.json"),
			clip == null ? null : asset("animations/" + stem + ".animation.json"),
			asset("textures/entities/" + stem + ".png"),
			asset("textures/entities/" + stem + "_opaque_fullbright.png"),
			"geometry." + stem, clip, hands, asset(stem), TOGGLE_HANDLER);
	}

	/**
	 * Each press and release resolves again, so the result follows the player's current appearance
	 * type. An unknown requirement maps to slot 0, finds no definition and returns false.
	 */
	public static JutsuCastHandler slotHandler() {
		return new JutsuCastHandler() {
			@Override public boolean onPress(JutsuCastContext context) {
				SusanooWeaponDefinition weapon = resolve(context.getPlayer(), stageForRequirement(context.getRequirement().getId()));
				return weapon != null && weapon.getCastBehavior().onPress(context);
			}
			@Override public boolean onRelease(JutsuCastContext context) {
				SusanooWeaponDefinition weapon = resolve(context.getPlayer(), stageForRequirement(context.getRequirement().getId()));
				return weapon != null && weapon.getCastBehavior().onRelease(context);
			}
		};
	}

	public static boolean isEquipmentRequirement(Entity owner, String requirementId) {
		SusanooWeaponDefinition weapon = resolve(owner, stageForRequirement(requirementId));
		return weapon != null && weapon.isEquipment();
	}

	private static void registerSwordDefinitions(
		Map<SusanooType, Map<Integer, SusanooWeaponDefinition>> definitions, SusanooType type) {
		ResourceLocation geometry = asset("geo/susanoo_weapon_sword.geo.json");
		ResourceLocation texture = asset("textures/entities/susanoo_weapon_katana.png");
		ResourceLocation mask = asset("textures/entities/susanoo_weapon_katana_opaque_fullbright.png");
		register(definitions, new SusanooWeaponDefinition(
			type, SusanooWeaponDefinition.Kind.SINGLE_SWORD, 4, "Sword of Susanoo", 4, geometry, null,
			texture, mask, "geometry.susanoo_weapon_katana", null,
			SusanooWeaponDefinition.HandPolicy.MAIN_HAND_TOOL, asset("sword_of_susanoo"), TOGGLE_HANDLER));
		register(definitions, new SusanooWeaponDefinition(
			type, SusanooWeaponDefinition.Kind.DUAL_SWORD, 5, "Dual Sword of Susanoo", 4, geometry, null,
			texture, mask, "geometry.susanoo_weapon_katana", null,
			SusanooWeaponDefinition.HandPolicy.DUAL_TOOLS, asset("dual_sword_of_susanoo"), TOGGLE_HANDLER));
	}

	private static void register(
		Map<SusanooType, Map<Integer, SusanooWeaponDefinition>> definitions,
		SusanooWeaponDefinition definition) {
		// The per-type map is created on first use.
		Map<Integer, SusanooWeaponDefinition> byStage = definitions.get(definition.getType());
		if (byStage == null) {
			byStage = new LinkedHashMap<>();
			definitions.put(definition.getType(), byStage);
		}
		// put returns the previous value, so a second definition for the same type and slot
		// throws.
		if (byStage.put(definition.getWeaponStage(), definition) != null)
			throw new IllegalStateException("Duplicate Susanoo weapon definition for " + definition.getType().getId()
				+ " stage " + definition.getWeaponStage() + ".");
	}

	/**
	 * Returns null for a null type, a type with no entries or an empty slot.
	 */
	@Nullable public static SusanooWeaponDefinition resolve(@Nullable SusanooType type, int weaponStage) {
		Map<Integer, SusanooWeaponDefinition> byStage = type == null ? null : DEFINITIONS.get(type);
		return byStage == null ? null : byStage.get(weaponStage);
	}

	/**
	 * Uses the entity's appearance type, not its active mode state.
	 */
	@Nullable public static SusanooWeaponDefinition resolve(Entity entity, int weaponStage) {
		return entity == null ? null : resolve(UchihaSusanooProgression.getAppearance(entity).getType(), weaponStage);
	}

	/**
	 * Checks only that the player's type defines this slot; for example Madara slot 3 gives false.
	 */
	public static boolean canPurchaseSlot(ServerPlayerEntity player, int weaponStage) {
		return player != null && resolve(player, weaponStage) != null;
	}

	/**
	 * For example, Sasuke's slot 4 sword needs an active Sasuke Susanoo at stage 4 or higher, so
	 * active stage 3, or an active type that differs from the definition's, returns false.
	 */
	public static boolean canUse(LivingEntity owner, SusanooWeaponDefinition definition) {
		if (owner == null || definition == null) return false;
		SusanooModeSystem.ActiveState active = SusanooModeSystem.getActiveState(owner);
		return active != null && active.getType() == definition.getType()
			&& active.getStage() >= definition.getMinimumActiveStage();
	}

	public static boolean isWeaponRequirement(String requirementId) {
		// 0 is the "not a weapon requirement" result of stageForRequirement.
		return stageForRequirement(requirementId) != 0;
	}

	public static boolean isSwordRequirement(String requirementId) {
		int stage = stageForRequirement(requirementId);
		// Slots 4 and 5 are counted regardless of type; for Itachi these are the Yata Mirror and
		// the Totsuka & Yata.
		return stage == 4 || stage == 5;
	}

	public static int stageForRequirement(String requirementId) {
		if (STAGE_THREE_REQUIREMENT_ID.equals(requirementId)) return 3;
		if (STAGE_FOUR_REQUIREMENT_ID.equals(requirementId)) return 4;
		if (STAGE_FIVE_REQUIREMENT_ID.equals(requirementId)) return 5;
		if (YASAKA_REQUIREMENT_ID.equals(requirementId)) return YASAKA_SLOT;
		return 0;
	}

	/**
	 * The inverse of stageForRequirement; any value other than 3, 4, 5 or 6 throws.
	 */
	public static String requirementId(int stage) {
		if (stage == 3) return STAGE_THREE_REQUIREMENT_ID;
		if (stage == 4) return STAGE_FOUR_REQUIREMENT_ID;
		if (stage == 5) return STAGE_FIVE_REQUIREMENT_ID;
		if (stage == YASAKA_SLOT) return YASAKA_REQUIREMENT_ID;
		throw new IllegalArgumentException("Invalid Susanoo weapon stage: " + stage);
	}

	public static String unlockId(int stage) {
		if (stage == 3) return STAGE_THREE_UNLOCK_ID;
		if (stage == 4) return STAGE_FOUR_UNLOCK_ID;
		if (stage == 5) return STAGE_FIVE_UNLOCK_ID;
		// The Yasaka slot shares the stage three unlock.
		if (stage == YASAKA_SLOT) return STAGE_THREE_UNLOCK_ID;
		throw new IllegalArgumentException("Invalid Susanoo weapon stage: " + stage);
	}

	/**
	 * Falls back to "Coming Soon" when the type has no definition, for example Shisui slot 4.
	 */
	public static String resolvedDisplayName(Entity entity, int weaponStage) {
		SusanooWeaponDefinition definition = resolve(entity, weaponStage);
		return definition == null ? COMING_SOON : definition.getDisplayName();
	}

	/**
	 * Returns the read-only table built at class initialisation.
	 */
	public static Map<SusanooType, Map<Integer, SusanooWeaponDefinition>> all() { return DEFINITIONS; }

	private static ResourceLocation asset(String path) {
		return new ResourceLocation("iceeramen", path);
	}
}
