/*
 * Builds the named DamageSource objects that jutsu attacks deal, and classifies incoming sources
 * back into elements by their type string. Most factories go through source, which demands a
 * non-empty type and a non-null owner and returns an EntityDamageSource, sometimes with an extra
 * flag call such as func_76361_j for fire. A second family of types is derived from requirement
 * ids. requirementDamageType normalizes an id and adds the iceeramen_jutsu_ prefix, and the
 * predicates reverse that with requirementFromDamageType, so one check matches both a fixed
 * constant and the requirement-derived type. The predicates only read func_76355_l, and the class
 * holds no state.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Locale;

import net.minecraft.entity.Entity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.EntityDamageSource;

public final class ElementalJutsuDamage {
	/**
	 * Joined to a normalized requirement id to form per-requirement damage types. Because the
	 * prefix itself starts with iceeramen_, every such type also passes the prefix test in
	 * isJutsuDamage.
	 */
	public static final String REQUIREMENT_DAMAGE_TYPE_PREFIX = "iceeramen_jutsu_";
	public static final String WIND_DAMAGE_TYPE = "iceeramen_wind";
	public static final String AIR_DAMAGE_TYPE = "iceeramen_air";
	public static final String IBURI_SMOKE_AURA_DAMAGE_TYPE = "iceeramen_iburi_smoke";
	public static final String IBURI_SMOKE_FIST_DAMAGE_TYPE = "iceeramen_iburi_smoke_fist";
	public static final String KAGUYA_THORNS_DAMAGE_TYPE = "iceeramen_kaguya_thorns";
	public static final String UZUMAKI_RASENGAN_DAMAGE_TYPE = "iceeramen_uzumaki_rasengan";
	public static final String UZUMAKI_CHAINS_DAMAGE_TYPE = "iceeramen_uzumaki_chains";
	public static final String CHIDORI_DAMAGE_TYPE = "iceeramen_chidori";
	public static final String CHIDORI_CURRENT_DAMAGE_TYPE = "iceeramen_chidori_current";
	public static final String CHIDORI_SPEAR_DAMAGE_TYPE = "iceeramen_chidori_spear";
	public static final String SCORCH_DAMAGE_TYPE = "iceeramen_scorch";
	public static final String ICE_DAMAGE_TYPE = "iceeramen_ice";
	public static final String WATER_DAMAGE_TYPE = "iceeramen_water";
	public static final String GREAT_FIREBALL_DAMAGE_TYPE = "iceeramen_great_fireball";
	public static final String DESTROYER_FLAME_DAMAGE_TYPE = "iceeramen_destroyer_flame";
	public static final String LIGHTNING_BALL_DAMAGE_TYPE = "iceeramen_lightning_ball";
	public static final String KIRIN_DAMAGE_TYPE = "iceeramen_kirin";
	public static final String STATIC_FORCE_DAMAGE_TYPE = "iceeramen_static_force";
	public static final String STORM_DAMAGE_TYPE = "iceeramen_storm";
	public static final String CRYSTAL_DAMAGE_TYPE = "iceeramen_crystal";
	public static final String MUD_DAMAGE_TYPE = "iceeramen_mud";
	public static final String EARTH_SPIKES_DAMAGE_TYPE = "iceeramen_earth_spikes";
	public static final String KAGUYA_BONE_SPIKES_DAMAGE_TYPE = "iceeramen_kaguya_bone_spikes";
	public static final String KAGUYA_BLEED_DAMAGE_TYPE = "iceeramen_kaguya_bleed";
	public static final String SHARK_BULLET_DAMAGE_TYPE = "iceeramen_shark_bullet";
	public static final String KIKAICHU_SWARM_DAMAGE_TYPE = "iceeramen_kikaichu_swarm";
	public static final String CHAKRA_DRAIN_SWARM_DAMAGE_TYPE = "iceeramen_chakra_drain_swarm";
	public static final String STEAM_EXPLOSION_DAMAGE_TYPE = "iceeramen_steam_explosion";
	public static final String SKILLED_MIST_DAMAGE_TYPE = "iceeramen_skilled_mist";
	public static final String DUST_CUBE_DAMAGE_TYPE = "iceeramen_dust_cube";
	public static final String DUST_BEAM_DAMAGE_TYPE = "iceeramen_dust_beam";
	public static final String SHADOW_STRANGLE_DAMAGE_TYPE = "iceeramen_shadow_strangle";
	/**
	 * The two dragon drowning types below are used in this class only through
	 * waterDrowning(String, Entity) and isWaterDrowningDamageType.
	 */
	public static final String WATER_DROWNING_DAMAGE_TYPE = "iceeramen_water_drowning";
	public static final String WATER_DRAGON_DROWNING_DAMAGE_TYPE = "iceeramen_water_dragon_drowning";
	public static final String BLOOD_DRAGON_DROWNING_DAMAGE_TYPE = "iceeramen_blood_dragon_drowning";
	public static final String CHINOIKE_EXPLODING_HUMAN_DAMAGE_TYPE = "iceeramen_chinoike_exploding_human";
	public static final String LAVA_PLUME_DAMAGE_TYPE = "iceeramen_lava_plume";
	public static final String PHOENIX_FLOWER_DAMAGE_TYPE = "iceeramen_phoenix_flower";
	public static final String ACID_RAIN_DAMAGE_TYPE = "iceeramen_acid_rain";
	public static final String AMATERASU_FIREBALL_DAMAGE_TYPE = "iceeramen_amaterasu_fireball";
	public static final String ITACHI_AMATERASU_DAMAGE_TYPE = "iceeramen_itachi_amaterasu";
	public static final String BLACK_FLAME_DAMAGE_TYPE = "iceeramen_black_flame";
	public static final String BLUE_FIREBALL_DAMAGE_TYPE = "iceeramen_blue_fireball";
	public static final String BOIL_RELEASE_DAMAGE_TYPE = "iceeramen_boil_release";
	public static final String INFERNO_FLAME_CONTROL_DAMAGE_TYPE = "iceeramen_inferno_flame_control";
	public static final String LAVA_CHAKRA_MODE_DAMAGE_TYPE = "iceeramen_lava_chakra_mode";
	public static final String SCORCHING_STREAM_ROCK_DAMAGE_TYPE = "iceeramen_scorching_stream_rock";
	public static final String LAVA_DAMAGE_TYPE = "iceeramen_lava";
	public static final String GENJUTSU_DAMAGE_TYPE = "iceeramen_genjutsu";
	public static final String TRUTH_SEEKING_DAMAGE_TYPE = "iceeramen_truth_seeking";
	public static final String STATUS_POISON_DAMAGE_TYPE = "iceeramen_status_poison";
	public static final String STATUS_DECAY_DAMAGE_TYPE = "iceeramen_status_decay";
	public static final String FACILITY_STRUCTURE_JUTSU_DAMAGE_TYPE = "iceeramen_facility_structure_jutsu";
	/**
	 * The Kurama types lack the iceeramen_ prefix. isJutsuDamage therefore accepts only the tailed
	 * beast bomb among them by name; the rest count as jutsu damage only through its projectile
	 * check.
	 */
	public static final String KURAMA_CLAW_SWEEP_DAMAGE_TYPE = "kurama_claw_sweep";
	public static final String KURAMA_ROAR_DAMAGE_TYPE = "kurama_roar";
	public static final String KURAMA_RENDING_BITE_DAMAGE_TYPE = "kurama_rending_bite";
	public static final String KURAMA_POUNCE_DAMAGE_TYPE = "kurama_pounce";
	public static final String KURAMA_CATACLYSM_DAMAGE_TYPE = "kurama_cataclysm";
	public static final String KURAMA_SKYFALL_CRUSH_DAMAGE_TYPE = "kurama_skyfall_crush";
	public static final String KURAMA_TAILED_BEAST_BOMB_DAMAGE_TYPE = "kurama_tailed_beast_bomb";
	public static final String KURAMA_NINEFOLD_TAILFALL_DAMAGE_TYPE = "kurama_ninefold_tailfall";
	public static final String KURAMA_CYCLONE_CHARGE_DAMAGE_TYPE = "kurama_cyclone_charge";
	public static final String KURAMA_PREDATORS_JUDGMENT_DAMAGE_TYPE = "kurama_predators_judgment";

	private ElementalJutsuDamage() {
	}

	public static DamageSource wind(Entity owner) {
		return source(WIND_DAMAGE_TYPE, owner);
	}

	public static DamageSource air(Entity owner) {
		return source(AIR_DAMAGE_TYPE, owner);
	}

	public static DamageSource iburiSmokeAura(Entity owner) {
		return source(IBURI_SMOKE_AURA_DAMAGE_TYPE, owner);
	}

	public static DamageSource iburiSmokeFist(Entity owner) {
		return source(IBURI_SMOKE_FIST_DAMAGE_TYPE, owner);
	}

	public static DamageSource kaguyaThorns(Entity owner) {
		return source(KAGUYA_THORNS_DAMAGE_TYPE, owner);
	}

	public static DamageSource uzumakiRasengan(Entity owner) {
		return source(UZUMAKI_RASENGAN_DAMAGE_TYPE, owner);
	}

	public static DamageSource uzumakiChains(Entity owner) {
		return source(UZUMAKI_CHAINS_DAMAGE_TYPE, owner);
	}

	public static DamageSource chidori(Entity owner) {
		return source(CHIDORI_DAMAGE_TYPE, owner);
	}

	public static DamageSource chidoriCurrent(Entity owner) {
		return source(CHIDORI_CURRENT_DAMAGE_TYPE, owner);
	}

	public static DamageSource chidoriSpear(Entity owner) {
		return source(CHIDORI_SPEAR_DAMAGE_TYPE, owner);
	}

	public static DamageSource scorch(Entity owner) {
		return source(SCORCH_DAMAGE_TYPE, owner);
	}

	public static DamageSource ice(Entity owner) {
		return source(ICE_DAMAGE_TYPE, owner);
	}

	public static DamageSource water(Entity owner) {
		return source(WATER_DAMAGE_TYPE, owner);
	}

	public static DamageSource greatFireball(Entity owner) {
		return fireSource(GREAT_FIREBALL_DAMAGE_TYPE, owner);
	}

	public static DamageSource destroyerFlame(Entity owner) {
		return fireSource(DESTROYER_FLAME_DAMAGE_TYPE, owner);
	}

	public static DamageSource lightningBall(Entity owner) {
		return source(LIGHTNING_BALL_DAMAGE_TYPE, owner);
	}

	public static DamageSource kirin(Entity owner) {
		return source(KIRIN_DAMAGE_TYPE, owner);
	}

	public static DamageSource staticForce(Entity owner) {
		return source(STATIC_FORCE_DAMAGE_TYPE, owner);
	}

	public static DamageSource storm(Entity owner) {
		return source(STORM_DAMAGE_TYPE, owner);
	}

	public static DamageSource crystal(Entity owner) {
		return source(CRYSTAL_DAMAGE_TYPE, owner);
	}

	public static DamageSource mud(Entity owner) {
		return source(MUD_DAMAGE_TYPE, owner);
	}

	public static DamageSource earthSpikes(Entity owner) {
		return source(EARTH_SPIKES_DAMAGE_TYPE, owner);
	}

	public static DamageSource kaguyaBoneSpikes(Entity owner) {
		return source(KAGUYA_BONE_SPIKES_DAMAGE_TYPE, owner);
	}

	/**
	 * Built as a plain DamageSource with no owner, so it skips the owner check in source.
	 * statusPoison and statusDecay below follow the same pattern.
	 */
	public static DamageSource kaguyaBleed() {
		return new DamageSource(KAGUYA_BLEED_DAMAGE_TYPE).func_76348_h();
	}

	public static DamageSource sharkBullet(Entity owner) {
		return source(SHARK_BULLET_DAMAGE_TYPE, owner);
	}

	public static DamageSource kikaichuSwarm(Entity owner) {
		return source(KIKAICHU_SWARM_DAMAGE_TYPE, owner);
	}

	public static DamageSource chakraDrainSwarm(Entity owner) {
		return source(CHAKRA_DRAIN_SWARM_DAMAGE_TYPE, owner);
	}

	public static DamageSource steamExplosion(Entity owner) {
		return source(STEAM_EXPLOSION_DAMAGE_TYPE, owner);
	}

	public static DamageSource skilledMist(Entity owner) {
		return source(SKILLED_MIST_DAMAGE_TYPE, owner);
	}

	public static DamageSource dustCube(Entity owner) {
		return source(DUST_CUBE_DAMAGE_TYPE, owner);
	}

	public static DamageSource dustBeam(Entity owner) {
		return source(DUST_BEAM_DAMAGE_TYPE, owner);
	}

	public static DamageSource shadowStrangle(Entity owner) {
		return source(SHADOW_STRANGLE_DAMAGE_TYPE, owner);
	}

	public static DamageSource waterDrowning(Entity owner) {
		return waterDrowning(WATER_DROWNING_DAMAGE_TYPE, owner);
	}

	/**
	 * Accepts any type string and applies func_76348_h. isWaterDrowning recognizes only the three
	 * drowning constants, so callers that need it to match must pass one of those.
	 */
	public static DamageSource waterDrowning(String type, Entity owner) {
		return source(type, owner).func_76348_h();
	}

	public static DamageSource lavaPlume(Entity owner) {
		return fireSource(LAVA_PLUME_DAMAGE_TYPE, owner);
	}

	public static DamageSource phoenixFlower(Entity owner) {
		return fireSource(PHOENIX_FLOWER_DAMAGE_TYPE, owner);
	}

	public static DamageSource itachiAmaterasu(Entity owner) {
		return source(ITACHI_AMATERASU_DAMAGE_TYPE, owner);
	}

	public static DamageSource lava(Entity owner) {
		return source(LAVA_DAMAGE_TYPE, owner);
	}

	/**
	 * Builds a source for an arbitrary type string and sets the fire flag on that same object when
	 * isFireJutsuDamageType accepts the type; the type is not normalized first. Example:
	 * iceeramen_jutsu_fire_ball decodes to fire_ball, which starts with fire_, so the flag is set;
	 * iceeramen_ice is left unflagged.
	 */
	public static DamageSource fromDamageType(String type, Entity owner) {
		DamageSource damageSource = source(type, owner);
		if (isFireJutsuDamageType(type)) {
			damageSource.func_76361_j();
		}
		return damageSource;
	}

	public static DamageSource genjutsu(Entity owner) {
		return source(GENJUTSU_DAMAGE_TYPE, owner);
	}

	/**
	 * A null or blank id normalizes to empty, so the source falls back to iceeramen_jutsu_unknown
	 * instead of throwing. The owner is still required by source.
	 */
	public static DamageSource forRequirement(String requirementId, Entity owner) {
		String type = requirementDamageType(requirementId);
		return source(type.isEmpty() ? "iceeramen_jutsu_unknown" : type, owner);
	}

	/**
	 * Unlike forRequirement, a blank id throws here, and the result carries no owner entity.
	 */
	public static DamageSource statusForRequirement(String requirementId) {
		String type = requirementDamageType(requirementId);
		if (type.isEmpty()) {
			throw new IllegalArgumentException("Status jutsu damage requires a requirement id.");
		}
		return new DamageSource(type);
	}

	/**
	 * Example: Fire:Great/Ball with surrounding spaces is trimmed, lowercased and has : and /
	 * replaced, giving fire_great_ball and then iceeramen_jutsu_fire_great_ball. Null or blank
	 * input returns the empty string.
	 */
	public static String requirementDamageType(String requirementId) {
		String normalized = normalizeRequirementId(requirementId);
		return normalized.isEmpty() ? "" : REQUIREMENT_DAMAGE_TYPE_PREFIX + normalized;
	}

	/**
	 * Strips the prefix without normalizing, so iceeramen_jutsu_ice_sword gives ice_sword. Null,
	 * or any type without the prefix, gives the empty string, which the callers here treat as no
	 * requirement.
	 */
	public static String requirementFromDamageType(String damageType) {
		if (damageType != null && damageType.startsWith(REQUIREMENT_DAMAGE_TYPE_PREFIX)) {
			return damageType.substring(REQUIREMENT_DAMAGE_TYPE_PREFIX.length());
		}
		return "";
	}

	public static DamageSource truthSeeking(Entity owner) {
		return source(TRUTH_SEEKING_DAMAGE_TYPE, owner);
	}

	public static DamageSource statusPoison() {
		return new DamageSource(STATUS_POISON_DAMAGE_TYPE);
	}

	public static DamageSource statusDecay() {
		return new DamageSource(STATUS_DECAY_DAMAGE_TYPE).func_76348_h();
	}

	public static DamageSource facilityStructure(Entity owner) {
		return source(FACILITY_STRUCTURE_JUTSU_DAMAGE_TYPE, owner);
	}

	/**
	 * Only the ten Kurama constants are accepted; anything else, null included, throws. No extra
	 * flag is applied, so a tailed beast bomb made here differs from tailedBeastBomb, which also
	 * calls func_94540_d.
	 */
	public static DamageSource kuramaAttack(String sourceId, Entity owner) {
		if (!isKuramaDamageType(sourceId)) {
			throw new IllegalArgumentException("Unknown Kurama boss damage source: " + sourceId);
		}
		return source(sourceId, owner);
	}

	/**
	 * The owner is still required through source before func_94540_d is applied. kuramaExecution
	 * instead applies func_76348_h to the predators judgment type.
	 */
	public static DamageSource tailedBeastBomb(Entity owner) {
		return source(KURAMA_TAILED_BEAST_BOMB_DAMAGE_TYPE, owner).func_94540_d();
	}

	public static DamageSource kuramaExecution(Entity owner) {
		return source(KURAMA_PREDATORS_JUDGMENT_DAMAGE_TYPE, owner).func_76348_h();
	}

	/**
	 * Exact, case-sensitive comparison against the ten Kurama constants. Calling equals on the
	 * constant side makes null return false.
	 */
	public static boolean isKuramaDamageType(String type) {
		return KURAMA_CLAW_SWEEP_DAMAGE_TYPE.equals(type) || KURAMA_ROAR_DAMAGE_TYPE.equals(type)
				|| KURAMA_RENDING_BITE_DAMAGE_TYPE.equals(type) || KURAMA_POUNCE_DAMAGE_TYPE.equals(type)
				|| KURAMA_CATACLYSM_DAMAGE_TYPE.equals(type) || KURAMA_SKYFALL_CRUSH_DAMAGE_TYPE.equals(type)
				|| KURAMA_TAILED_BEAST_BOMB_DAMAGE_TYPE.equals(type) || KURAMA_NINEFOLD_TAILFALL_DAMAGE_TYPE.equals(type)
				|| KURAMA_CYCLONE_CHARGE_DAMAGE_TYPE.equals(type) || KURAMA_PREDATORS_JUDGMENT_DAMAGE_TYPE.equals(type);
	}

	/**
	 * Matches the fixed genjutsu type or the requirement types for two ids. The element predicates
	 * below use the same constant-or-requirement pattern, and each returns false for a null
	 * source.
	 */
	public static boolean isGenjutsu(DamageSource source) {
		return source != null && (GENJUTSU_DAMAGE_TYPE.equals(source.func_76355_l())
				|| isRequirementDamageType(source.func_76355_l(), "uchiha_sasuke_genjutsu", "itachi_shackling_stakes"));
	}

	/**
	 * Decides by type string first, then falls back to the direct source entity.
	 */
	public static boolean isJutsuDamage(DamageSource source) {
		if (source == null) {
			return false;
		}
		String type = source.func_76355_l();
		// Any iceeramen_ type matches here, every requirement-derived type included. The tailed
		// beast bomb is the only Kurama type named.
		if (type != null && (type.startsWith("iceeramen_") || KURAMA_TAILED_BEAST_BOMB_DAMAGE_TYPE.equals(type))) {
			return true;
		}
		// Projectiles fired from this package count as jutsu damage even without a jutsu damage type.
		Entity immediate = source.func_76364_f();
		// getPackage can return null, which is guarded before the name check. The name must equal
		// this package exactly, so projectile classes in subpackages do not match.
		Package projectilePackage = immediate == null ? null : immediate.getClass().getPackage();
		// The arrow must also differ from the entity returned by func_76346_g, so a projectile
		// recorded as its own attacker is not counted.
		return immediate instanceof AbstractArrowEntity
				&& immediate != source.func_76346_g() && projectilePackage != null
				&& "net.mcreator.iceeramen.systems.jutsu".equals(projectilePackage.getName());
	}

	/**
	 * Starts from isJutsuDamage, then removes status poison, status decay, bleed, the fixed
	 * genjutsu type and the three drowning types. Every other jutsu damage counts, projectile hits
	 * included.
	 */
	public static boolean isFacilityStructureDamage(DamageSource source) {
		if (!isJutsuDamage(source)) {
			return false;
		}
		String type = source.func_76355_l();
		return !STATUS_POISON_DAMAGE_TYPE.equals(type) && !STATUS_DECAY_DAMAGE_TYPE.equals(type)
				&& !KAGUYA_BLEED_DAMAGE_TYPE.equals(type) && !GENJUTSU_DAMAGE_TYPE.equals(type)
				&& !isWaterDrowningDamageType(type);
	}

	/**
	 * Example: iceeramen_jutsu_hyuga_air_palm decodes to hyuga_air_palm and matches. A different
	 * wind requirement id does not, because only the three listed ids are accepted.
	 */
	public static boolean isAirOrWind(DamageSource source) {
		if (source == null) {
			return false;
		}
		String type = source.func_76355_l();
		return WIND_DAMAGE_TYPE.equals(type) || AIR_DAMAGE_TYPE.equals(type)
				|| isRequirementDamageType(type, "wind_release_vacuum_wave", "wind_release_breakthrough", "hyuga_air_palm");
	}

	public static boolean isIburiSmokeAura(DamageSource source) {
		return source != null && (IBURI_SMOKE_AURA_DAMAGE_TYPE.equals(source.func_76355_l())
				|| isRequirementDamageType(source.func_76355_l(), "iburi_smoke_form"));
	}

	public static boolean isIburiSmokeFist(DamageSource source) {
		return source != null && (IBURI_SMOKE_FIST_DAMAGE_TYPE.equals(source.func_76355_l())
				|| isRequirementDamageType(source.func_76355_l(), "iburi_smoke_fist"));
	}

	public static boolean isKaguyaThorns(DamageSource source) {
		return source != null && (KAGUYA_THORNS_DAMAGE_TYPE.equals(source.func_76355_l())
				|| isRequirementDamageType(source.func_76355_l(), "kaguya_bone_armor"));
	}

	public static boolean isUzumakiRasengan(DamageSource source) {
		return source != null && (UZUMAKI_RASENGAN_DAMAGE_TYPE.equals(source.func_76355_l())
				|| isRequirementDamageType(source.func_76355_l(), "naruto_uzumaki_rasengan"));
	}

	public static boolean isUzumakiChains(DamageSource source) {
		return source != null && (UZUMAKI_CHAINS_DAMAGE_TYPE.equals(source.func_76355_l())
				|| isRequirementDamageType(source.func_76355_l(), "red_hair_uzumaki_sealing_chains"));
	}

	public static boolean isScorch(DamageSource source) {
		return source != null && (SCORCH_DAMAGE_TYPE.equals(source.func_76355_l())
				|| isRequirementDamageType(source.func_76355_l(), "scorch_extremely_steaming_murder", "scorch_great_steaming_blast"));
	}

	public static boolean isIce(DamageSource source) {
		return source != null && (ICE_DAMAGE_TYPE.equals(source.func_76355_l())
				|| isRequirementDamageType(source.func_76355_l(), "ice_shattering_ice_spear", "ice_sword", "ice_demonic_ice_mirrors"));
	}

	/**
	 * Covers the fixed water type and two requirement types. The drowning types are separate and
	 * are checked by isWaterDrowning.
	 */
	public static boolean isWater(DamageSource source) {
		if (source == null) {
			return false;
		}
		return WATER_DAMAGE_TYPE.equals(source.func_76355_l())
				|| isRequirementDamageType(source.func_76355_l(), "water_release_water_dragon", "water_release_shark_bullet");
	}

	/**
	 * Null returns false through both calls.
	 */
	public static boolean isWaterOrIce(DamageSource source) {
		return isWater(source) || isIce(source);
	}

	public static boolean isWaterDrowning(DamageSource source) {
		return source != null && isWaterDrowningDamageType(source.func_76355_l());
	}

	public static boolean isWaterDrowningDamageType(String type) {
		return WATER_DROWNING_DAMAGE_TYPE.equals(type) || WATER_DRAGON_DROWNING_DAMAGE_TYPE.equals(type)
				|| BLOOD_DRAGON_DROWNING_DAMAGE_TYPE.equals(type);
	}

	public static boolean isLava(DamageSource source) {
		return source != null && (LAVA_DAMAGE_TYPE.equals(source.func_76355_l())
				|| isRequirementDamageType(source.func_76355_l(), "lava_release_scorching_stream_rock"));
	}

	/**
	 * Fixed fire types, plus requirement types judged by isFireRequirementDamageType.
	 * fromDamageType uses this to decide the fire flag. Null returns false, because each
	 * comparison has the constant on the left and requirementFromDamageType handles null.
	 */
	public static boolean isFireJutsuDamageType(String type) {
		return GREAT_FIREBALL_DAMAGE_TYPE.equals(type) || DESTROYER_FLAME_DAMAGE_TYPE.equals(type)
				|| LAVA_PLUME_DAMAGE_TYPE.equals(type) || PHOENIX_FLOWER_DAMAGE_TYPE.equals(type)
				|| STEAM_EXPLOSION_DAMAGE_TYPE.equals(type) || ACID_RAIN_DAMAGE_TYPE.equals(type)
				|| AMATERASU_FIREBALL_DAMAGE_TYPE.equals(type) || ITACHI_AMATERASU_DAMAGE_TYPE.equals(type)
				|| BLACK_FLAME_DAMAGE_TYPE.equals(type) || BLUE_FIREBALL_DAMAGE_TYPE.equals(type)
				|| BOIL_RELEASE_DAMAGE_TYPE.equals(type) || INFERNO_FLAME_CONTROL_DAMAGE_TYPE.equals(type)
				|| LAVA_CHAKRA_MODE_DAMAGE_TYPE.equals(type) || SCORCHING_STREAM_ROCK_DAMAGE_TYPE.equals(type)
				|| isFireRequirementDamageType(type);
	}

	/**
	 * Every owner-bound source goes through this method. A null or empty type or a null owner
	 * throws IllegalArgumentException, so each factory that takes an owner fails on null instead
	 * of returning a source with no entity.
	 */
	private static DamageSource source(String type, Entity owner) {
		if (type == null || type.isEmpty()) {
			throw new IllegalArgumentException("Elemental jutsu damage requires a damage type.");
		}
		if (owner == null) {
			throw new IllegalArgumentException("Elemental jutsu damage " + type + " requires an owner.");
		}
		return new EntityDamageSource(type, owner);
	}

	/**
	 * Same checks as source, followed by func_76361_j, the fire flag that fromDamageType also
	 * applies.
	 */
	private static DamageSource fireSource(String type, Entity owner) {
		return source(type, owner).func_76361_j();
	}

	/**
	 * Expected ids are normalized before comparing, but the decoded id is not. A type built by
	 * requirementDamageType therefore matches, while a hand-built type with uppercase letters
	 * after the prefix does not. Passing no expected ids returns false.
	 */
	private static boolean isRequirementDamageType(String type, String... requirementIds) {
		String requirementId = requirementFromDamageType(type);
		if (requirementId.isEmpty()) {
			return false;
		}
		for (String expected : requirementIds) {
			if (requirementId.equals(normalizeRequirementId(expected))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Example: iceeramen_jutsu_scorch_great_steaming_blast decodes to scorch_great_steaming_blast
	 * and counts as fire. A type without the prefix decodes to empty and never matches.
	 */
	private static boolean isFireRequirementDamageType(String type) {
		String requirementId = requirementFromDamageType(type);
		return requirementId.startsWith("fire_") || "lava_release_scorching_stream_rock".equals(requirementId)
				|| "boil_steam_explosion".equals(requirementId) || requirementId.startsWith("scorch_");
	}

	/**
	 * Null becomes empty. Locale.ROOT keeps the lowercasing the same whatever the default locale
	 * is, so ids map to the same type on every system.
	 */
	private static String normalizeRequirementId(String requirementId) {
		return requirementId == null ? "" : requirementId.trim().toLowerCase(Locale.ROOT).replace(':', '_').replace('/', '_');
	}
}
