/*
 * Tracks per-player mastery XP for five special modes: smoke form, the two bone-armor modes, base
 * Sharingan and Byakugan. The XP is stored in a "mode_mastery" compound inside the player's build
 * data. Kill events add XP to whichever of those modes the killer has active at that moment. XP
 * maps to levels 0–5 through a fixed threshold table, and levels drive mode durations and bonus
 * text. Every read goes through getRoot, which creates the root if it is missing or else migrates,
 * sanitizes and validates the saved tags, so malformed data throws instead of being read.
 * createSnapshot packs the derived values into NBT, and addXp pushes a fresh snapshot to the
 * player after any change.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.bosses.ManagedWorldBossActorPolicy;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.jutsu.IburiJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.IburiJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.KaguyaJutsuModeSystem;
import net.mcreator.iceeramen.systems.jutsu.UchihaJutsuCastHelper;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.monster.MonsterEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ModeMasterySystem {
	public static final int MODE_MAX_LEVEL = 5;
	public static final int SMOKE_FORM_BASE_DURATION_TICKS = 600;
	public static final int SMOKE_FORM_DURATION_PER_LEVEL_TICKS = 600;
	public static final int SMOKE_FORM_MAX_LEVEL = MODE_MAX_LEVEL;
	public static final int SMOKE_FORM_PVE_XP = 10;
	public static final int SMOKE_FORM_PVP_XP = 50;
	public static final int KAGUYA_MODE_PVE_XP = 10;
	public static final int KAGUYA_MODE_PVP_XP = 50;
	public static final int DOJUTSU_PVE_XP = 10;
	public static final int DOJUTSU_PVP_XP = 50;
	static final String MODE_MASTERY_KEY = "mode_mastery";
	private static final String MODE_MASTERY_VERSION_KEY = "version";
	private static final String XP_KEY = "xp";
	private static final int MODE_MASTERY_SCHEMA_VERSION = 1;
	private static final int TAG_COMPOUND = 10;
	private static final int TAG_ANY_NUMERIC = 99;
	/**
	 * Cumulative XP needed for levels 1–5, so level equals the number of thresholds reached; the
	 * last entry (1400) is also the XP cap.
	 */
	private static final int[] MODE_THRESHOLDS = new int[]{100, 250, 500, 900, 1400};

	private ModeMasterySystem() {
	}

	/**
	 * Must list the same ids as masterableModeIds; legacy-id resolution walks that array while
	 * validation checks this method.
	 */
	public static boolean isMasterableMode(String requirementId) {
		return "iburi_smoke_form".equals(requirementId) || "kaguya_bone_armor".equals(requirementId)
				|| "kaguya_bone_armor_curse_mark".equals(requirementId) || "base_sharingan".equals(requirementId)
				|| "byakugan".equals(requirementId);
	}

	public static int getSmokeFormDurationTicks(Entity entity) {
		int level = getLevel(entity, "iburi_smoke_form");
		return getSmokeFormDurationTicks(level);
	}

	/**
	 * Level is clamped to 0–5 first, so level 3 gives 600 + 3*600 = 2400 ticks and level 9 gives
	 * the level-5 value of 3600.
	 */
	public static int getSmokeFormDurationTicks(int level) {
		return SMOKE_FORM_BASE_DURATION_TICKS + clamp(level, 0, SMOKE_FORM_MAX_LEVEL) * SMOKE_FORM_DURATION_PER_LEVEL_TICKS;
	}

	/**
	 * Any masterable id not handled by the smoke-form branch or the Kaguya check falls through to
	 * 0.
	 */
	public static int getModeDurationTicks(String requirementId, int level) {
		requireMasterableMode(requirementId);
		if ("iburi_smoke_form".equals(requirementId)) {
			return getSmokeFormDurationTicks(level);
		}
		if (KaguyaJutsuModeSystem.isKaguyaMode(requirementId)) {
			return KaguyaJutsuModeSystem.getDurationTicks(level);
		}
		return 0;
	}

	/**
	 * Reading the level creates an empty entry, with xp 0, when the entity has none, so this call
	 * can write to the entity's build data.
	 */
	public static int getLevel(Entity entity, String requirementId) {
		if (entity == null) {
			throw new IllegalArgumentException("Mode mastery level requires an entity.");
		}
		return getLevelFromXp(requirementId, getXp(entity, requirementId));
	}

	public static int getXp(Entity entity, String requirementId) {
		if (entity == null) {
			throw new IllegalArgumentException("Mode mastery XP requires an entity.");
		}
		requireMasterableMode(requirementId);
		return getRequiredModeXp(getEntry(entity, requirementId), requirementId);
	}

	public static int getMaxLevel(String requirementId) {
		requireMasterableMode(requirementId);
		return MODE_MAX_LEVEL;
	}

	/**
	 * nextIndex works out to clamp(level): level 0 returns 100 and level 2 returns 500. Level 5
	 * indexes past the table, so it returns the cap of 1400.
	 */
	public static int getNextLevelXp(String requirementId, int level) {
		requireMasterableMode(requirementId);
		int index = clamp(level, 0, MODE_MAX_LEVEL) - 1;
		int nextIndex = index + 1;
		return nextIndex >= 0 && nextIndex < MODE_THRESHOLDS.length ? MODE_THRESHOLDS[nextIndex] : getMaxXp(requirementId);
	}

	public static int getMaxXp(String requirementId) {
		requireMasterableMode(requirementId);
		return MODE_THRESHOLDS[MODE_THRESHOLDS.length - 1];
	}

	/**
	 * The entries are keyed by mode id, and each one carries raw XP together with the values a
	 * menu needs to show current and next-level progress.
	 */
	public static CompoundNBT createSnapshot(ServerPlayerEntity player) {
		if (player == null) {
			throw new IllegalArgumentException("Mode mastery snapshot requires a server player.");
		}
		CompoundNBT root = new CompoundNBT();
		putSmokeFormSnapshot(root, player);
		putKaguyaModeSnapshot(root, player, "kaguya_bone_armor");
		putKaguyaModeSnapshot(root, player, "kaguya_bone_armor_curse_mark");
		putDojutsuSnapshot(root, player, "base_sharingan");
		putDojutsuSnapshot(root, player, "byakugan");
		return root;
	}

	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		// Returns early when the event, the victim or its world is missing, or when the world's
		// side flag marks it as client side, so XP is only granted on the server.
		if (event == null || event.getEntityLiving() == null || event.getEntityLiving().field_70170_p == null || event.getEntityLiving().field_70170_p.field_72995_K) {
			return;
		}
		if (RewardlessCombatEntityPolicy.suppressesGenericRewards(event.getEntityLiving())) {
			return;
		}
		if (event.getEntityLiving() instanceof ShinobiNpcEntity.CustomEntity
				&& ManagedWorldBossActorPolicy.suppressesGenericNpcRewards((ShinobiNpcEntity.CustomEntity) event.getEntityLiving())) {
			return;
		}
		DamageSource source = event.getSource();
		Entity sourceEntity = source == null ? null : source.func_76346_g();
		// Only a server player named as the damage source's entity can earn XP; mob kills and
		// sourceless deaths are ignored.
		if (!(sourceEntity instanceof ServerPlayerEntity)) {
			return;
		}
		ServerPlayerEntity killer = (ServerPlayerEntity) sourceEntity;
		LivingEntity victim = event.getEntityLiving();
		if (victim instanceof ShinobiNpcEntity.CustomEntity && ClanMissionSystem.isClanMissionActor((ShinobiNpcEntity.CustomEntity) victim)) {
			return;
		}
		if (victim == killer) {
			return;
		}
		// A single kill can credit up to three modes independently: smoke form, the curse-mark
		// mode and one dojutsu. Plain bone armor never earns kill XP here.
		IburiJutsuEntities.IburiSmokeFormEntity smokeForm = IburiJutsuCastHelper.getActiveSmokeForm(killer);
		// A smoke form that is dissolving no longer counts as active.
		if (smokeForm != null && !smokeForm.isDissolving()) {
			int reward = getKillXpReward(killer, victim, SMOKE_FORM_PVE_XP, SMOKE_FORM_PVP_XP);
			if (reward > 0) {
				addXp(killer, "iburi_smoke_form", reward);
			}
		}
		String activeKaguya = KaguyaJutsuModeSystem.getActiveMode(killer);
		if ("kaguya_bone_armor_curse_mark".equals(activeKaguya)) {
			int reward = getKillXpReward(killer, victim, KAGUYA_MODE_PVE_XP, KAGUYA_MODE_PVP_XP);
			if (reward > 0) {
				addXp(killer, activeKaguya, reward);
			}
		}
		// An empty id means no dojutsu is active; when Sharingan is active it takes priority over
		// Byakugan.
		String activeDojutsu = getActiveDojutsuMasteryId(killer);
		if (!activeDojutsu.isEmpty()) {
			int reward = getKillXpReward(killer, victim, DOJUTSU_PVE_XP, DOJUTSU_PVP_XP);
			if (reward > 0) {
				addXp(killer, activeDojutsu, reward);
			}
		}
	}

	private static void putSmokeFormSnapshot(CompoundNBT root, ServerPlayerEntity player) {
		String id = "iburi_smoke_form";
		int xp = getXp(player, id);
		int level = getLevelFromXp(id, xp);
		CompoundNBT entry = new CompoundNBT();
		entry.func_74768_a("xp", xp);
		entry.func_74768_a("level", level);
		entry.func_74768_a("max_level", MODE_MAX_LEVEL);
		// At level 5 both "next_xp" and "max_xp" report the cap, and next_duration_ticks repeats
		// the current duration, so the menu shows no further gain.
		entry.func_74768_a("next_xp", level >= MODE_MAX_LEVEL ? getMaxXp(id) : getNextLevelXp(id, level));
		entry.func_74768_a("max_xp", getMaxXp(id));
		entry.func_74768_a("duration_ticks", getSmokeFormDurationTicks(level));
		entry.func_74768_a("next_duration_ticks", level >= MODE_MAX_LEVEL ? getSmokeFormDurationTicks(level) : getSmokeFormDurationTicks(level + 1));
		// Smoke form has no scaling bonus, so the three bonus strings are written empty to keep
		// the entry's key set the same as the other modes.
		entry.func_74778_a("bonus_label", "");
		entry.func_74778_a("bonus_value", "");
		entry.func_74778_a("next_bonus_value", "");
		root.func_218657_a(id, entry);
	}

	private static void putDojutsuSnapshot(CompoundNBT root, ServerPlayerEntity player, String id) {
		int xp = getXp(player, id);
		int level = getLevelFromXp(id, xp);
		// The next level is capped at 5, so at max level the bonus text for "next" matches the
		// current one.
		int nextLevel = Math.min(MODE_MAX_LEVEL, level + 1);
		CompoundNBT entry = new CompoundNBT();
		entry.func_74768_a("xp", xp);
		entry.func_74768_a("level", level);
		entry.func_74768_a("max_level", MODE_MAX_LEVEL);
		entry.func_74768_a("next_xp", level >= MODE_MAX_LEVEL ? getMaxXp(id) : getNextLevelXp(id, level));
		entry.func_74768_a("max_xp", getMaxXp(id));
		// Dojutsu modes report no duration; their progress is shown only through the bonus text.
		entry.func_74768_a("duration_ticks", 0);
		entry.func_74768_a("next_duration_ticks", 0);
		entry.func_74778_a("bonus_label", "Scaling");
		entry.func_74778_a("bonus_value", UchihaJutsuCastHelper.getDojutsuMasteryBonusText(player, id, level));
		entry.func_74778_a("next_bonus_value", UchihaJutsuCastHelper.getDojutsuMasteryBonusText(player, id, nextLevel));
		root.func_218657_a(id, entry);
	}

	private static void putKaguyaModeSnapshot(CompoundNBT root, ServerPlayerEntity player, String id) {
		int xp = getXp(player, id);
		int level = getLevelFromXp(id, xp);
		int nextLevel = Math.min(MODE_MAX_LEVEL, level + 1);
		CompoundNBT entry = new CompoundNBT();
		entry.func_74768_a("xp", xp);
		entry.func_74768_a("level", level);
		entry.func_74768_a("max_level", MODE_MAX_LEVEL);
		entry.func_74768_a("next_xp", level >= MODE_MAX_LEVEL ? getMaxXp(id) : getNextLevelXp(id, level));
		entry.func_74768_a("max_xp", getMaxXp(id));
		entry.func_74768_a("duration_ticks", KaguyaJutsuModeSystem.getDurationTicks(level));
		entry.func_74768_a("next_duration_ticks", KaguyaJutsuModeSystem.getDurationTicks(nextLevel));
		if ("kaguya_bone_armor".equals(id)) {
			entry.func_74778_a("bonus_label", "Scaling");
			entry.func_74778_a("bonus_value", boneArmorBonusText(level));
			entry.func_74778_a("next_bonus_value", boneArmorBonusText(nextLevel));
		} else if ("kaguya_bone_armor_curse_mark".equals(id)) {
			entry.func_74778_a("bonus_label", "Scaling");
			entry.func_74778_a("bonus_value", curseMarkBonusText(level));
			entry.func_74778_a("next_bonus_value", curseMarkBonusText(nextLevel));
		}
		root.func_218657_a(id, entry);
	}

	/**
	 * A zero amount is a no-op, while a negative amount throws.
	 */
	public static void addXp(ServerPlayerEntity player, String requirementId, int amount) {
		if (player == null) {
			throw new IllegalArgumentException("Mode mastery XP grant requires a server player.");
		}
		if (amount < 0) {
			throw new IllegalArgumentException("Mode mastery XP grant amount cannot be negative: " + amount);
		}
		if (amount == 0) {
			return;
		}
		requireMasterableMode(requirementId);
		CompoundNBT entry = getEntry(player, requirementId);
		int oldXp = getRequiredModeXp(entry, requirementId);
		int oldLevel = getLevelFromXp(requirementId, oldXp);
		// The sum is computed in long so it cannot overflow, and the result is capped at 1400. For
		// example, 1390 + 50 stores 1400.
		int nextXp = (int) Math.min((long) getMaxXp(requirementId), (long) oldXp + (long) amount);
		// At the cap nothing is written and no snapshot is sent, so kills at max XP cause no
		// network traffic.
		if (nextXp == oldXp) {
			return;
		}
		entry.func_74768_a("xp", nextXp);
		int newLevel = getLevelFromXp(requirementId, nextXp);
		if (newLevel > oldLevel) {
			// The level-up message is sent only when the threshold count rises; one large grant
			// can skip several levels and still shows only the final one.
			player.func_146105_b(new StringTextComponent(getModeDisplayName(requirementId) + " Mastery Level " + newLevel + " reached."), true);
		}
		IceeMenuNetwork.sendSnapshot(player, false);
	}

	/**
	 * Players give the PvP reward unless the victim is a spectator or on the killer's team.
	 * Non-players give the PvE reward only when they are monsters and not teammates; every other
	 * victim gives 0, and so does a killer in spectator mode.
	 */
	private static int getKillXpReward(ServerPlayerEntity killer, LivingEntity victim, int pveReward, int pvpReward) {
		if (killer == null || victim == null || killer.func_175149_v()) {
			return 0;
		}
		if (victim instanceof PlayerEntity) {
			PlayerEntity playerVictim = (PlayerEntity) victim;
			return !playerVictim.func_175149_v() && !killer.func_184191_r(playerVictim) ? pvpReward : 0;
		}
		if (killer.func_184191_r(victim)) {
			return 0;
		}
		return victim instanceof MonsterEntity ? pveReward : 0;
	}

	/**
	 * Counts consecutive thresholds reached. For example, 260 XP passes 100 and 250, fails 500,
	 * and gives level 2; 1400 or more gives 5.
	 */
	private static int getLevelFromXp(String requirementId, int xp) {
		requireMasterableMode(requirementId);
		if (xp < 0) {
			throw new IllegalArgumentException("Mode mastery XP cannot be negative for " + requirementId + ": " + xp);
		}
		int level = 0;
		for (int threshold : MODE_THRESHOLDS) {
			if (xp >= threshold) {
				level++;
			} else {
				break;
			}
		}
		return clamp(level, 0, MODE_MAX_LEVEL);
	}

	private static String getModeDisplayName(String requirementId) {
		requireMasterableMode(requirementId);
		if ("iburi_smoke_form".equals(requirementId)) {
			return "Smoke Form";
		}
		if ("kaguya_bone_armor".equals(requirementId)) {
			return "Bone Armor";
		}
		if ("kaguya_bone_armor_curse_mark".equals(requirementId)) {
			return "Bone Armor Curse Mark";
		}
		if ("base_sharingan".equals(requirementId)) {
			return "Sharingan";
		}
		if ("byakugan".equals(requirementId)) {
			return "Byakugan";
		}
		// Reached only if an id is added to isMasterableMode without a display name here.
		throw new IllegalStateException("Missing display name for masterable mode id: " + requirementId);
	}

	private static void requireMasterableMode(String requirementId) {
		if (requirementId == null || requirementId.isEmpty()) {
			throw new IllegalArgumentException("Mode mastery lookup requires a requirement id.");
		}
		if (!isMasterableMode(requirementId)) {
			throw new IllegalArgumentException("Unknown mode mastery requirement id: " + requirementId);
		}
	}

	/**
	 * An empty string stands for no dojutsu, and the death handler tests for it.
	 */
	private static String getActiveDojutsuMasteryId(Entity entity) {
		if (UchihaJutsuCastHelper.isSharinganActive(entity)) {
			return "base_sharingan";
		}
		if (DojutsuStateSystem.isByakuganActive(entity)) {
			return "byakugan";
		}
		return "";
	}

	private static String boneArmorBonusText(int level) {
		return "M1 " + percent(KaguyaJutsuModeSystem.getBoneArmorM1Scale(level)) + " Jutsu " + percent(KaguyaJutsuModeSystem.getBoneArmorJutsuScale(level)) + " Thorn "
				+ trim(KaguyaJutsuModeSystem.getBoneArmorThornsDamage(level));
	}

	private static String curseMarkBonusText(int level) {
		return "Speed +" + trim(KaguyaJutsuModeSystem.getCurseMarkSpeedBonus(level) * 100.0D) + "% M1 +" + trim(KaguyaJutsuModeSystem.getCurseMarkM1DamageBonus(level) * 100.0D)
				+ "%";
	}

	private static String percent(double scale) {
		return trim(scale * 100.0D) + "%";
	}

	/**
	 * Prints whole numbers without decimals and everything else to one decimal place. For example,
	 * 25.0 gives "25" and 12.34 gives "12.3". 12.04 formats as "12.0", the zero is stripped to
	 * "12.", then the dot goes, giving "12".
	 */
	private static String trim(double value) {
		if (Math.abs(value - Math.rint(value)) < 0.001D) {
			return String.valueOf((int) Math.rint(value));
		}
		String formatted = String.format(Locale.ROOT, "%.1f", value);
		while (formatted.endsWith("0") && formatted.indexOf('.') >= 0) {
			formatted = formatted.substring(0, formatted.length() - 1);
		}
		if (formatted.endsWith(".")) {
			formatted = formatted.substring(0, formatted.length() - 1);
		}
		return formatted;
	}

	/**
	 * A missing entry is created and attached to the root right away, so later writes to the
	 * returned tag persist. An existing entry has its XP checked before it is returned.
	 */
	private static CompoundNBT getEntry(Entity entity, String requirementId) {
		CompoundNBT root = getRoot(entity);
		CompoundNBT entry;
		if (!root.func_74764_b(requirementId)) {
			entry = new CompoundNBT();
			entry.func_74768_a("xp", 0);
			root.func_218657_a(requirementId, entry);
		} else {
			// Tag id 10 is NBT's compound type; a mode id saved as any other type is treated as
			// corrupt and throws.
			if (!root.func_150297_b(requirementId, TAG_COMPOUND)) {
				throw new IllegalStateException("Saved mode mastery entry for " + requirementId + " must be a compound tag.");
			}
			entry = root.func_74775_l(requirementId);
			getRequiredModeXp(entry, requirementId);
		}
		return entry;
	}

	private static CompoundNBT getRoot(Entity entity) {
		CompoundNBT build = ShinobiBuildSystem.getData(entity);
		CompoundNBT root;
		// A fresh root gets the current schema version stamped in, so it will pass validation on
		// the next read.
		if (!build.func_74764_b(MODE_MASTERY_KEY)) {
			root = new CompoundNBT();
			root.func_74768_a(MODE_MASTERY_VERSION_KEY, MODE_MASTERY_SCHEMA_VERSION);
			build.func_218657_a(MODE_MASTERY_KEY, root);
		} else {
			if (!build.func_150297_b(MODE_MASTERY_KEY, TAG_COMPOUND)) {
				throw new IllegalStateException("Saved mode mastery root must be a compound tag.");
			}
			root = build.func_74775_l(MODE_MASTERY_KEY);
			// Migration has to run before validation: legacy or unknown keys would otherwise fail
			// the strict masterable-id check.
			migrateStoredMasteryRoot(root);
			validateStoredMasteryRoot(root);
		}
		return root;
	}

	private static void migrateStoredMasteryRoot(CompoundNBT root) {
		if (root == null) {
			throw new IllegalArgumentException("Mode mastery migration requires a root tag.");
		}
		// A versioned root is sanitized in place but keeps its stored version; a root with no
		// version is sanitized and then stamped with version 1.
		if (root.func_74764_b(MODE_MASTERY_VERSION_KEY)) {
			int storedVersion = getRequiredStoredVersion(root);
			if (storedVersion > MODE_MASTERY_SCHEMA_VERSION) {
				throw new IllegalStateException("Saved mode mastery schema version " + storedVersion + " is newer than supported version " + MODE_MASTERY_SCHEMA_VERSION + ".");
			}
			sanitizeStoredMasteryRoot(root);
			return;
		}
		sanitizeStoredMasteryRoot(root);
		root.func_74768_a(MODE_MASTERY_VERSION_KEY, MODE_MASTERY_SCHEMA_VERSION);
	}

	private static void validateStoredMasteryRoot(CompoundNBT root) {
		if (root == null) {
			throw new IllegalArgumentException("Mode mastery validation requires a root tag.");
		}
		int storedVersion = getRequiredStoredVersion(root);
		if (storedVersion > MODE_MASTERY_SCHEMA_VERSION) {
			throw new IllegalStateException("Saved mode mastery schema version " + storedVersion + " is newer than supported version " + MODE_MASTERY_SCHEMA_VERSION + ".");
		}
		sanitizeStoredMasteryRoot(root);
		// The key set is copied because sanitizing could otherwise change the root while it is
		// being iterated. After sanitizing, every key left except "version" must be a masterable
		// id holding a compound with valid XP.
		for (String requirementId : new ArrayList<>(root.func_150296_c())) {
			if (MODE_MASTERY_VERSION_KEY.equals(requirementId)) {
				continue;
			}
			requireMasterableMode(requirementId);
			if (!root.func_150297_b(requirementId, TAG_COMPOUND)) {
				throw new IllegalStateException("Saved mode mastery entry for " + requirementId + " must be a compound tag.");
			}
			getRequiredModeXp(root.func_74775_l(requirementId), requirementId);
		}
	}

	// Drops unknown ids and folds legacy ids into their current mode entry, keeping the higher XP.
	static boolean sanitizeStoredMasteryRoot(CompoundNBT root) {
		if (root == null) {
			throw new IllegalArgumentException("Mode mastery sanitization requires a root tag.");
		}
		boolean changed = false;
		List<String> removeIds = new ArrayList<>();
		for (String requirementId : new ArrayList<>(root.func_150296_c())) {
			if (MODE_MASTERY_VERSION_KEY.equals(requirementId)) {
				continue;
			}
			// Known entries that have no XP key are given 0 instead of throwing.
			if (isMasterableMode(requirementId)) {
				if (!root.func_150297_b(requirementId, TAG_COMPOUND)) {
					throw new IllegalStateException("Saved mode mastery entry for " + requirementId + " must be a compound tag.");
				}
				CompoundNBT entry = root.func_74775_l(requirementId);
				if (entry.func_74764_b(XP_KEY)) {
					getRequiredModeXp(entry, requirementId);
				} else {
					entry.func_74768_a(XP_KEY, 0);
					changed = true;
				}
				continue;
			}
			// Legacy keys that resolve to no single mode are dropped without merging.
			String modernRequirementId = resolveSavedMasteryRequirementId(requirementId);
			if (modernRequirementId.isEmpty()) {
				removeIds.add(requirementId);
				continue;
			}
			// A legacy entry that is not a compound is dropped without contributing XP. Its XP is
			// checked against the modern mode's limits, so a legacy value above 1400 throws rather
			// than being clamped.
			if (root.func_150297_b(requirementId, TAG_COMPOUND)) {
				CompoundNBT entry = root.func_74775_l(requirementId);
				if (!entry.func_74764_b(XP_KEY)) {
					entry.func_74768_a(XP_KEY, 0);
				}
				int xp = getRequiredModeXp(entry, modernRequirementId);
				CompoundNBT modernEntry = getOrCreateSanitizedMasteryEntry(root, modernRequirementId);
				int currentXp = getRequiredModeXp(modernEntry, modernRequirementId);
				// Merging keeps the higher XP. A legacy 300 folded into a modern 120 leaves 300,
				// and a legacy 50 leaves 120.
				if (xp > currentXp) {
					modernEntry.func_74768_a(XP_KEY, xp);
					root.func_218657_a(modernRequirementId, modernEntry);
				}
			}
			removeIds.add(requirementId);
		}
		// Removal happens after the loop so the key set is not modified while it is being walked.
		// Removals also count as changes, including merged legacy keys.
		for (String requirementId : removeIds) {
			root.func_82580_o(requirementId);
			changed = true;
		}
		return changed;
	}

	private static CompoundNBT getOrCreateSanitizedMasteryEntry(CompoundNBT root, String requirementId) {
		if (!root.func_74764_b(requirementId)) {
			CompoundNBT entry = new CompoundNBT();
			entry.func_74768_a(XP_KEY, 0);
			root.func_218657_a(requirementId, entry);
			return entry;
		}
		if (!root.func_150297_b(requirementId, TAG_COMPOUND)) {
			throw new IllegalStateException("Saved mode mastery entry for " + requirementId + " must be a compound tag.");
		}
		CompoundNBT entry = root.func_74775_l(requirementId);
		if (!entry.func_74764_b(XP_KEY)) {
			entry.func_74768_a(XP_KEY, 0);
			root.func_218657_a(requirementId, entry);
		}
		return entry;
	}

	/**
	 * Compares the normalized saved key with each mode's id, display name and selected move from
	 * the registry. If two different modes match, the key is ambiguous and "" is returned so it
	 * gets dropped.
	 */
	private static String resolveSavedMasteryRequirementId(String savedRequirementId) {
		String normalizedSavedId = normalizeSavedMasteryToken(savedRequirementId);
		if (normalizedSavedId.isEmpty()) {
			return "";
		}
		String matchedRequirementId = "";
		for (String requirementId : masterableModeIds()) {
			JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
			if (requirement == null) {
				continue;
			}
			if (savedMasteryMatches(normalizedSavedId, requirementId, requirement)) {
				if (!matchedRequirementId.isEmpty() && !matchedRequirementId.equals(requirementId)) {
					return "";
				}
				matchedRequirementId = requirementId;
			}
		}
		return matchedRequirementId;
	}

	private static boolean savedMasteryMatches(String normalizedSavedId, String modernRequirementId, JutsuRequirement requirement) {
		return tokenEqualsOrEndsWith(normalizedSavedId, normalizeSavedMasteryToken(modernRequirementId))
				|| tokenEqualsOrEndsWith(normalizedSavedId, normalizeSavedMasteryToken(requirement.getDisplayName()))
				|| tokenEqualsOrEndsWith(normalizedSavedId, normalizeSavedMasteryToken(requirement.getSelectedMove()));
	}

	private static boolean tokenEqualsOrEndsWith(String value, String suffix) {
		// A match is either an exact match or the suffix after an underscore. For example,
		// "old_kaguya_bone_armor" matches "kaguya_bone_armor", but "xbyakugan" does not match
		// "byakugan".
		return suffix != null && !suffix.isEmpty() && (value.equals(suffix) || value.endsWith("_" + suffix));
	}

	/**
	 * Lowercases the text and turns each run of characters outside a–z and 0–9 into one
	 * underscore. Leading separators are skipped and trailing ones removed, so " Smoke--Form! "
	 * becomes "smoke_form".
	 */
	private static String normalizeSavedMasteryToken(String value) {
		if (value == null) {
			return "";
		}
		String lower = value.trim().toLowerCase(Locale.ROOT);
		StringBuilder builder = new StringBuilder();
		boolean previousSeparator = false;
		for (int index = 0; index < lower.length(); index++) {
			char c = lower.charAt(index);
			boolean idChar = c >= 'a' && c <= 'z' || c >= '0' && c <= '9';
			if (idChar) {
				builder.append(c);
				previousSeparator = false;
			} else if (!previousSeparator && builder.length() > 0) {
				builder.append('_');
				previousSeparator = true;
			}
		}
		while (builder.length() > 0 && builder.charAt(builder.length() - 1) == '_') {
			builder.deleteCharAt(builder.length() - 1);
		}
		return builder.toString();
	}

	private static String[] masterableModeIds() {
		return new String[]{"iburi_smoke_form", "kaguya_bone_armor", "kaguya_bone_armor_curse_mark",
				"base_sharingan", "byakugan"};
	}

	private static int getRequiredModeXp(CompoundNBT entry, String requirementId) {
		if (entry == null) {
			throw new IllegalArgumentException("Mode mastery XP validation requires an entry tag.");
		}
		// Tag type 99 accepts any NBT numeric type.
		if (!entry.func_150297_b(XP_KEY, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException("Saved mode mastery XP for " + requirementId + " must be numeric.");
		}
		// The value is read as a double so fractional, infinite or out-of-range values are
		// rejected rather than truncated. For example, 12.5 or 1500 both throw.
		double xp = entry.func_74769_h(XP_KEY);
		if (!Double.isFinite(xp) || xp < 0.0D || Math.floor(xp) != xp || xp > (double) getMaxXp(requirementId)) {
			throw new IllegalStateException(
					"Saved mode mastery XP for " + requirementId + " must be a whole number between 0 and " + getMaxXp(requirementId) + ": " + xp);
		}
		return entry.func_74762_e(XP_KEY);
	}

	/**
	 * The version gets the same whole-number numeric check as XP but has no upper bound; callers
	 * compare it with the supported schema version.
	 */
	private static int getRequiredStoredVersion(CompoundNBT root) {
		if (!root.func_150297_b(MODE_MASTERY_VERSION_KEY, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException("Saved mode mastery schema version must be numeric.");
		}
		double version = root.func_74769_h(MODE_MASTERY_VERSION_KEY);
		if (!Double.isFinite(version) || version < 0.0D || Math.floor(version) != version) {
			throw new IllegalStateException("Saved mode mastery schema version must be a non-negative whole number: " + version);
		}
		return root.func_74762_e(MODE_MASTERY_VERSION_KEY);
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}
}
