/*
 * Runs two timed combat modes, kaguya_bone_armor and kaguya_bone_armor_curse_mark. Players cast
 * them from a mode slot, and non-player living entities have them started directly. A player's
 * state lives in persistent NBT (mode id, start tick, slot and per-source XP ticks) alongside a
 * StatusController status. toggleMode starts or ends it, onPlayerTick expires it against a
 * mastery-scaled duration and keeps the Curse Mark speed modifier in step, and endActiveMode
 * clears everything and hands the slot and cooldown to JutsuCombatService. NPC modes store only an
 * id and an end tick and are torn down by onNpcLivingUpdate, while onLivingHurt applies Curse Mark
 * bonus damage and Bone Armor reduction and thorns to each hit.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.ModeMasterySystem;
import net.mcreator.iceeramen.systems.progression.RewardlessCombatEntityPolicy;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Kaguya Bone Armor and Curse Mark modes, scaled by mode mastery level.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class KaguyaJutsuModeSystem {
	/**
	 * Chakra spent on each activation; ending an active mode by recasting it spends nothing.
	 */
	public static final double MODE_COST = 250.0;
	/**
	 * Duration in ticks is BASE_DURATION_TICKS plus DURATION_PER_LEVEL_TICKS per clamped mastery
	 * level, e.g. level 3 gives 2400 + 3 * 240 = 3120 ticks and level 5 caps at 3600.
	 */
	public static final int BASE_DURATION_TICKS = 2400;
	public static final int DURATION_PER_LEVEL_TICKS = 240;
	/**
	 * Cooldowns handed to finishModernChannel when a player mode ends with cooldown: 6000 ticks
	 * for Bone Armor and 7200 for Curse Mark, which is 300 and 360 seconds at 20 ticks per second.
	 */
	public static final int BONE_ARMOR_COOLDOWN_TICKS = 20 * 300;
	public static final int CURSE_MARK_COOLDOWN_TICKS = 20 * 360;

	/**
	 * Each LEVEL_0/LEVEL_5 pair is the two ends of a linear interpolation over mastery levels 0 to
	 * 5 done by lerp; NPC modes read only the LEVEL_0 values.
	 */
	public static final double BONE_ARMOR_M1_SCALE_LEVEL_0 = 0.65;
	public static final double BONE_ARMOR_M1_SCALE_LEVEL_5 = 0.55;
	public static final double BONE_ARMOR_JUTSU_SCALE_LEVEL_0 = 0.80;
	public static final double BONE_ARMOR_JUTSU_SCALE_LEVEL_5 = 0.75;
	public static final float BONE_ARMOR_THORNS_LEVEL_0 = 3.0f;
	public static final float BONE_ARMOR_THORNS_LEVEL_5 = 5.0f;
	public static final double CURSE_MARK_SPEED_LEVEL_0 = 0.18;
	public static final double CURSE_MARK_SPEED_LEVEL_5 = 0.28;
	public static final double CURSE_MARK_M1_DAMAGE_LEVEL_0 = 0.25;
	public static final double CURSE_MARK_M1_DAMAGE_LEVEL_5 = 0.40;

	/**
	 * The mode id, started tick and slot are written together in startMode and removed together in
	 * clearLocalState. getStoredActiveMode throws if a started tick or slot is left behind without
	 * a mode id.
	 */
	private static final String ACTIVE_MODE_KEY = "iceeramen_kaguya_active_mode";
	private static final String ACTIVE_MODE_STARTED_KEY = "iceeramen_kaguya_mode_started_tick";
	private static final String ACTIVE_MODE_SLOT_KEY = "iceeramen_kaguya_mode_slot";
	/**
	 * Per-source mastery XP timestamps read by readTimedXpTick, which accepts only these three
	 * keys.
	 */
	private static final String THORNS_XP_TICK_KEY = "iceeramen_kaguya_thorns_xp_tick";
	private static final String DEFENSE_XP_TICK_KEY = "iceeramen_kaguya_defense_xp_tick";
	private static final String CURSE_HIT_XP_TICK_KEY = "iceeramen_kaguya_curse_hit_xp_tick";
	/**
	 * Tag type ids passed to func_150297_b when checking how a key is stored.
	 */
	private static final int TAG_STRING = 8;
	private static final int TAG_ANY_NUMERIC = 99;
	/**
	 * Sentinel from readTimedXpTick meaning XP may be awarded now; stored ticks are validated to
	 * be non-negative, so they never collide with it.
	 */
	private static final long NO_TIMED_XP_TICK = -1L;
	/**
	 * Fixed modifier id, so the speed bonus can be found, compared and removed on later ticks
	 * instead of stacking.
	 */
	private static final UUID CURSE_MARK_SPEED_MODIFIER_ID = UUID.fromString("53e266e8-bae4-4d30-b01c-0a19f6a3ad8b");
	/**
	 * NPC mode keys: the mode id and the absolute world tick at which the mode stops counting.
	 */
	private static final String NPC_MODE_KEY = "iceeramen_kaguya_npc_mode";
	private static final String NPC_MODE_END_KEY = "iceeramen_kaguya_npc_mode_end";
	public static final int NPC_MODE_TICKS = 600;

	private KaguyaJutsuModeSystem() {
	}

	/**
	 * Recasting while the same mode is active ends it with cooldown and spends no chakra.
	 * Otherwise chakra is spent first, other active modes are cleared and the mode starts on the
	 * cast slot. Returns false only when the chakra can't be paid; an unknown requirement id
	 * throws before any state is touched.
	 */
	public static boolean toggleMode(JutsuCastContext context, String requirementId) {
		if (!isKaguyaMode(requirementId)) {
			throw new IllegalArgumentException("Unknown Kaguya mode cast: " + requirementId);
		}

		JutsuCastContext castContext = JutsuCastContext.require(context, "Kaguya mode cast", requirementId);
		ServerPlayerEntity player = castContext.getPlayer();
		if (isActiveMode(player, requirementId)) {
			return endActiveMode(player, true);
		}
		if (!castContext.spendChakra(MODE_COST)) {
			return false;
		}

		// Other modes are cleared only after chakra is paid, so a failed cast leaves them running.
		JutsuCombatService.clearOtherActiveModes(player, requirementId);
		startMode(player, requirementId, castContext.getSlot());
		return true;
	}

	public static boolean isKaguyaMode(String requirementId) {
		return "kaguya_bone_armor".equals(requirementId) || "kaguya_bone_armor_curse_mark".equals(requirementId);
	}

	/**
	 * Compares against getActiveMode, so a stored mode whose status has lapsed is not treated as
	 * active.
	 */
	public static boolean isActiveMode(ServerPlayerEntity player, String requirementId) {
		return player != null && requirementId != null && requirementId.equals(getActiveMode(player));
	}

	/**
	 * Returns the stored mode only while StatusController still reports its status active,
	 * otherwise the empty string; malformed stored state throws inside getStoredActiveMode.
	 */
	public static String getActiveMode(Entity entity) {
		String active = getStoredActiveMode(entity);
		return isKaguyaMode(active) && StatusController.isActive(entity, active) ? active : "";
	}

	/**
	 * Returns true when a valid mode was stored and has now been cleared. With no stored mode it
	 * still wipes the local keys and returns false.
	 */
	public static boolean endActiveMode(ServerPlayerEntity player, boolean applyCooldown) {
		if (player == null || player.field_70170_p == null) {
			return false;
		}

		String active = getStoredActiveMode(player);
		if (!isKaguyaMode(active)) {
			clearLocalState(player);
			return false;
		}
		// The slot must be read before clearLocalState removes it, because finishModernChannel
		// needs it to place the cooldown.
		int slot = getRequiredActiveModeSlot(player, active);
		clearLocalState(player);
		if (applyCooldown) {
			JutsuCombatService.finishModernChannel(player, active, slot, getCooldownTicks(active));
		}
		return true;
	}

	public static int getDurationTicks(Entity entity, String requirementId) {
		return getDurationTicks(ModeMasterySystem.getLevel(entity, requirementId));
	}

	/**
	 * Mastery is clamped to 0..5, so negative levels give the base 2400 ticks and levels above 5
	 * give 3600.
	 */
	public static int getDurationTicks(int masteryLevel) {
		return BASE_DURATION_TICKS + clamp(masteryLevel, 0, 5) * DURATION_PER_LEVEL_TICKS;
	}

	/**
	 * Damage multiplier for direct melee taken in Bone Armor; level 2 gives 0.65 + (0.55 - 0.65) *
	 * 0.4 = 0.61.
	 */
	public static double getBoneArmorM1Scale(int masteryLevel) {
		return lerp(BONE_ARMOR_M1_SCALE_LEVEL_0, BONE_ARMOR_M1_SCALE_LEVEL_5, masteryLevel);
	}

	public static double getBoneArmorJutsuScale(int masteryLevel) {
		return lerp(BONE_ARMOR_JUTSU_SCALE_LEVEL_0, BONE_ARMOR_JUTSU_SCALE_LEVEL_5, masteryLevel);
	}

	/**
	 * Flat thorns damage dealt back to a melee attacker; level 3 gives 3 + 2 * 0.6 = 4.2.
	 */
	public static float getBoneArmorThornsDamage(int masteryLevel) {
		return (float) lerp(BONE_ARMOR_THORNS_LEVEL_0, BONE_ARMOR_THORNS_LEVEL_5, masteryLevel);
	}

	/**
	 * Amount for the Curse Mark speed modifier, added as MULTIPLY_TOTAL, so level 5 (0.28)
	 * multiplies the attribute total by 1.28.
	 */
	public static double getCurseMarkSpeedBonus(int masteryLevel) {
		return lerp(CURSE_MARK_SPEED_LEVEL_0, CURSE_MARK_SPEED_LEVEL_5, masteryLevel);
	}

	/**
	 * Starts a timed Kaguya mode on a non-player living entity.
	 * Returns false if the entity cannot take the mode or already has it.
	 */
	public static boolean startNpcMode(net.minecraft.entity.LivingEntity npc, String requirementId, int ticks) {
		// Rejects players, entities without a world, entities where field_72995_K is set or
		// func_70089_S is false, unknown ids, and a mode that getNpcMode already reports. Starting
		// the other mode replaces the current one.
		if (npc == null || npc instanceof net.minecraft.entity.player.PlayerEntity || npc.field_70170_p == null || npc.field_70170_p.field_72995_K || !npc.func_70089_S() || !isKaguyaMode(requirementId) || requirementId.equals(getNpcMode(npc))) {
			return false;
		}
		String other = getOtherModeStatusId(requirementId);
		StatusController.clear(npc, other);
		net.mcreator.iceeramen.systems.progression.IceeMenuNetwork.sendStatusVisual(npc, other, false, 0);
		net.minecraft.nbt.CompoundNBT data = npc.getPersistentData();
		data.func_74778_a(NPC_MODE_KEY, requirementId);
		// Both the end tick and the status use at least 20 ticks, so a zero or negative request
		// still runs for 20 ticks.
		data.func_74772_a(NPC_MODE_END_KEY, npc.field_70170_p.func_82737_E() + Math.max(20, ticks));
		StatusController.activate(npc, requirementId, Math.max(20, ticks), 0, "kaguya_npc_mode");
		net.mcreator.iceeramen.systems.progression.IceeMenuNetwork.sendStatusVisual(npc, requirementId, true, 0);
		// NPCs get curse speed only during Curse Mark mode
		if ("kaguya_bone_armor_curse_mark".equals(requirementId)) {
			// The NPC amount is always the level-0 value, 0.18.
			applyCurseSpeed(npc, CURSE_MARK_SPEED_LEVEL_0);
		} else {
			removeCurseSpeed(npc);
		}
		return true;
	}

	/**
	 * Returns null for players, for an absent or non-string key, once the world tick reaches the
	 * stored end tick, or when the stored id is not a Kaguya mode.
	 */
	public static String getNpcMode(Entity entity) {
		if (entity == null || entity instanceof net.minecraft.entity.player.PlayerEntity || entity.field_70170_p == null) {
			return null;
		}
		net.minecraft.nbt.CompoundNBT data = entity.getPersistentData();
		if (data.func_150297_b(NPC_MODE_KEY, TAG_STRING) && data.func_74763_f(NPC_MODE_END_KEY) > entity.field_70170_p.func_82737_E()) {
			String mode = data.func_74779_i(NPC_MODE_KEY);
			return isKaguyaMode(mode) ? mode : null;
		}
		return null;
	}

	/**
	 * Removes both NPC keys, both statuses and the speed modifier; the clearing visuals go out
	 * only when func_145782_y is positive.
	 */
	private static void endNpcMode(net.minecraft.entity.LivingEntity npc) {
		npc.getPersistentData().func_82580_o(NPC_MODE_KEY);
		npc.getPersistentData().func_82580_o(NPC_MODE_END_KEY);
		StatusController.clear(npc, "kaguya_bone_armor");
		StatusController.clear(npc, "kaguya_bone_armor_curse_mark");
		if (npc.func_145782_y() > 0) {
			net.mcreator.iceeramen.systems.progression.IceeMenuNetwork.sendStatusVisual(npc, "kaguya_bone_armor", false, 0);
			net.mcreator.iceeramen.systems.progression.IceeMenuNetwork.sendStatusVisual(npc, "kaguya_bone_armor_curse_mark", false, 0);
		}
		removeCurseSpeed(npc);
	}

	/**
	 * Entities without NPC_MODE_KEY are skipped cheaply. A keyed entity whose mode expired, whose
	 * id is invalid, or which fails func_70089_S is torn down on its next update.
	 */
	@SubscribeEvent
	public static void onNpcLivingUpdate(LivingEvent.LivingUpdateEvent event) {
		net.minecraft.entity.LivingEntity entity = event.getEntityLiving();
		if (entity == null || entity instanceof net.minecraft.entity.player.PlayerEntity || entity.field_70170_p == null || entity.field_70170_p.field_72995_K) {
			return;
		}
		if (!entity.getPersistentData().func_74764_b(NPC_MODE_KEY)) {
			return;
		}
		if (!entity.func_70089_S() || getNpcMode(entity) == null) {
			endNpcMode(entity);
		}
	}

	/**
	 * Sends the current NPC mode visual to a player who starts tracking the entity, so viewers who
	 * arrive after the mode began still see it; player targets give null and are skipped.
	 */
	@SubscribeEvent
	public static void onStartTracking(net.minecraftforge.event.entity.player.PlayerEvent.StartTracking event) {
		String mode = getNpcMode(event.getTarget());
		if (mode != null && event.getPlayer() instanceof net.minecraft.entity.player.ServerPlayerEntity) {
			net.mcreator.iceeramen.systems.progression.IceeMenuNetwork.sendStatusVisualTo((net.minecraft.entity.player.ServerPlayerEntity) event.getPlayer(), event.getTarget(), mode, true, 0);
		}
	}

	/**
	 * Fractional bonus on a Curse Mark player's qualifying hits; level 3 gives 0.25 + 0.15 * 0.6 =
	 * 0.34, turning 10 damage into 13.4.
	 */
	public static double getCurseMarkM1DamageBonus(int masteryLevel) {
		return lerp(CURSE_MARK_M1_DAMAGE_LEVEL_0, CURSE_MARK_M1_DAMAGE_LEVEL_5, masteryLevel);
	}

	/**
	 * Runs at END for ServerPlayerEntity instances. With no stored mode it strips any leftover
	 * speed modifier, and a lapsed status or an age reaching the mastery duration ends the mode
	 * with cooldown. Otherwise it refreshes the speed modifier from the current mastery level.
	 */
	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayerEntity) || event.player.field_70170_p == null || event.player.field_70170_p.field_72995_K) {
			return;
		}

		ServerPlayerEntity player = (ServerPlayerEntity) event.player;
		String active = getStoredActiveMode(player);
		if (!isKaguyaMode(active)) {
			removeCurseSpeed(player);
			return;
		}
		if (!StatusController.isActive(player, active)) {
			endActiveMode(player, true);
			return;
		}

		long now = player.field_70170_p.func_82737_E();
		long started = getRequiredActiveModeStartedTick(player, active);
		// A start tick later than the world tick is pulled back to now, so the age never goes
		// negative and the timer restarts from this tick.
		if (started > now) {
			player.getPersistentData().func_74772_a(ACTIVE_MODE_STARTED_KEY, now);
			started = now;
		}
		long age = now - started;
		// Duration is recomputed every tick from current mastery, so gaining a level mid-mode
		// extends the running mode by 240 ticks.
		if (age >= getDurationTicks(player, active)) {
			endActiveMode(player, true);
			return;
		}

		if ("kaguya_bone_armor_curse_mark".equals(active)) {
			// applyCurseSpeed returns early when the amount is unchanged, so calling it every tick
			// does not rebuild the modifier.
			applyCurseSpeed(player, getCurseMarkSpeedBonus(ModeMasterySystem.getLevel(player, active)));
		} else {
			removeCurseSpeed(player);
		}
	}

	/**
	 * Runs at LOW priority and ignores canceled events, non-positive amounts and worlds with
	 * field_72995_K set. It also skips Kaguya thorns and soul-removal damage, so thorns damage
	 * never triggers more thorns.
	 */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void onLivingHurt(LivingHurtEvent event) {
		if (event == null || event.getEntityLiving() == null || event.getEntityLiving().field_70170_p == null || event.getEntityLiving().field_70170_p.field_72995_K || event.isCanceled() || event.getAmount() <= 0.0F) {
			return;
		}
		DamageSource source = event.getSource();
		if (ElementalJutsuDamage.isKaguyaThorns(source) || ElementalJutsuDamage.isSoulRemoval(source)) {
			return;
		}
		Entity possibleAttacker = source == null ? null : source.func_76346_g();
		boolean ownerMode = hasStoredKaguyaMode(event.getEntityLiving());
		boolean npcMode = getNpcMode(event.getEntityLiving()) != null;
		// A missing or non-living attacker counts as a match, so this early return only skips hits
		// between two living entities where neither side holds a Kaguya mode.
		boolean attackerMode = !(possibleAttacker instanceof LivingEntity) || hasStoredKaguyaMode(possibleAttacker) || getNpcMode(possibleAttacker) != null;
		if (!ownerMode && !npcMode && !attackerMode) {
			return;
		}
		// Offense runs before defense, so a Curse Mark bonus is applied first and Bone Armor then
		// scales the boosted amount.
		ShinobiMeleeHitContext melee = ShinobiMeleeHitContext.from(event);
		applyCurseMarkOffense(event, melee);
		applyBoneArmorDefense(event, source, melee);
	}

	/**
	 * Writes the mode id, world tick and slot before activating the status, because
	 * getStoredActiveMode expects a started tick and slot whenever a mode id is stored. Throws
	 * without a server-side player or for a slot that ShinobiBuildSystem.isModeSlot rejects.
	 */
	private static void startMode(ServerPlayerEntity player, String requirementId, int slot) {
		if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
			throw new IllegalArgumentException("Kaguya mode activation requires a server player.");
		}
		if (!ShinobiBuildSystem.isModeSlot(slot)) {
			throw new IllegalArgumentException("Kaguya mode " + requirementId + " must be assigned to the mode slot, received slot " + slot + ".");
		}
		CompoundNBT data = player.getPersistentData();
		data.func_74778_a(ACTIVE_MODE_KEY, requirementId);
		data.func_74772_a(ACTIVE_MODE_STARTED_KEY, player.field_70170_p.func_82737_E());
		data.func_74768_a(ACTIVE_MODE_SLOT_KEY, slot);
		activateModeStatus(player, requirementId);

		// Curse Mark speed bonus
		if ("kaguya_bone_armor_curse_mark".equals(requirementId)) {
			applyCurseSpeed(player, getCurseMarkSpeedBonus(ModeMasterySystem.getLevel(player, requirementId)));
		} else {
			removeCurseSpeed(player);
		}
	}

	/**
	 * A lenient check used on both sides of a hit: unlike getStoredActiveMode it never throws and
	 * ignores the status, the started tick and the slot.
	 */
	private static boolean hasStoredKaguyaMode(Entity entity) {
		if (entity == null) {
			return false;
		}
		CompoundNBT data = entity.getPersistentData();
		return data.func_150297_b(ACTIVE_MODE_KEY, TAG_STRING) && isKaguyaMode(data.func_74779_i(ACTIVE_MODE_KEY));
	}

	/**
	 * An NPC attacker in Curse Mark gets a fixed x1.25, and the method then returns whether or not
	 * the hit qualified. For a player attacker the claim key limits the bonus to one application
	 * per hit. The bonus also needs the Curse Mark status active and a valid target, and the 2 XP
	 * (at most once per 8 ticks) is withheld for targets RewardlessCombatEntityPolicy marks.
	 */
	private static void applyCurseMarkOffense(LivingHurtEvent event, ShinobiMeleeHitContext melee) {
		net.minecraft.entity.LivingEntity npcAttacker = melee == null ? null : melee.getAttacker();
		if (npcAttacker != null && !(npcAttacker instanceof net.minecraft.entity.player.PlayerEntity) && "kaguya_bone_armor_curse_mark".equals(getNpcMode(npcAttacker))) {
			if (melee.canApplyOffensiveEffects() && melee.claim("kaguya_curse_mark_offense")) {
				event.setAmount((float) (event.getAmount() * 1.25));
			}
			return;
		}
		ServerPlayerEntity player = melee == null ? null : melee.getPlayerAttacker();
		if (player == null || !melee.canApplyOffensiveEffects() || !melee.claim("kaguya_curse_mark_offense")) {
			return;
		}
		String active = getActiveMode(player);
		if (!"kaguya_bone_armor_curse_mark".equals(active) || !isValidTarget(player, event.getEntityLiving())) {
			return;
		}
		int level = ModeMasterySystem.getLevel(player, active);
		event.setAmount((float) (event.getAmount() * (1.0 + getCurseMarkM1DamageBonus(level))));
		if (!RewardlessCombatEntityPolicy.suppressesGenericRewards(event.getEntityLiving())) {
			awardTimedXp(player, active, 2, CURSE_HIT_XP_TICK_KEY, 8);
		}
	}

	/**
	 * A hit counts as direct melee only if this method wins the claim key; otherwise it must be
	 * jutsu damage or nothing happens. At level 5, 10 melee damage becomes 5.5 and 10 jutsu damage
	 * becomes 7.5.
	 */
	private static void applyBoneArmorDefense(LivingHurtEvent event, DamageSource source, ShinobiMeleeHitContext melee) {
		LivingEntity victim = event.getEntityLiving();
		// NPC protection: reduce damage and return thorns for NPCs in Bone Armor mode
		if (!(victim instanceof net.minecraft.entity.player.PlayerEntity) && "kaguya_bone_armor".equals(getNpcMode(victim))) {
			applyNpcBoneArmorDefense(event, source, melee, victim);
			return;
		}
		if (!(victim instanceof ServerPlayerEntity)) {
			return;
		}
		ServerPlayerEntity player = (ServerPlayerEntity) victim;
		String active = getActiveMode(player);
		if (!"kaguya_bone_armor".equals(active)) {
			return;
		}
		int level = ModeMasterySystem.getLevel(player, active);
		boolean directMelee = melee != null && melee.claim("kaguya_bone_armor_defense");
		boolean jutsuDamage = isJutsuDamage(source);
		if (!directMelee && !jutsuDamage) {
			return;
		}
		double scale = directMelee ? getBoneArmorM1Scale(level) : getBoneArmorJutsuScale(level);
		event.setAmount((float) (event.getAmount() * scale));

		// No Kaguya XP when the attacker or the damaging entity belongs to clan-mission
		// combat. The damage reduction still applies.
		boolean clanMissionSource = net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem.suppressesGenericRewards(source.func_76346_g()) || net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem.suppressesGenericRewards(source.func_76364_f());
		if (!clanMissionSource) {
			// Defense XP is 1 point at most once per 20 ticks, counted from the last award.
			awardTimedXp(player, active, 1, DEFENSE_XP_TICK_KEY, 20);
		}

		LivingEntity attacker = melee == null ? null : melee.getAttacker();
		// Thorns need direct melee and an attacker that passes isValidTarget.
		if (directMelee && attacker != null && isValidTarget(player, attacker)) {
			attacker.func_70097_a(ElementalJutsuDamage.forRequirement("kaguya_bone_armor", player), getBoneArmorThornsDamage(level));
			if (!clanMissionSource) {
				// Thorns XP is 2 points at most once per 10 ticks on its own key, independent of
				// the defense XP timer.
				awardTimedXp(player, active, 2, THORNS_XP_TICK_KEY, 10);
			}
		}
	}

	// NPC Kaguya Bone Armor: level 0 protection and thorns, no XP or player target checks
	private static void applyNpcBoneArmorDefense(LivingHurtEvent event, DamageSource source, ShinobiMeleeHitContext melee, LivingEntity npc) {
		// Uses the same claim key as the player path, so a hit whose claim is already taken only
		// counts if it is jutsu damage.
		boolean directMelee = melee != null && melee.claim("kaguya_bone_armor_defense");
		boolean jutsuDamage = isJutsuDamage(source);
		if (!directMelee && !jutsuDamage) {
			return;
		}
		// Apply protection using default level 0 values
		double scale = directMelee ? BONE_ARMOR_M1_SCALE_LEVEL_0 : BONE_ARMOR_JUTSU_SCALE_LEVEL_0;
		event.setAmount((float) (event.getAmount() * scale));

		// Melee thorns on NPCs too
		LivingEntity attacker = melee == null ? null : melee.getAttacker();
		// Thorns skip the NPC itself and attackers failing func_70089_S or with func_175149_v set;
		// no team, party or clan-mission check applies here.
		if (directMelee && attacker != null && attacker != npc && attacker.func_70089_S() && !attacker.func_175149_v()) {
			attacker.func_70097_a(ElementalJutsuDamage.forRequirement("kaguya_bone_armor", npc), BONE_ARMOR_THORNS_LEVEL_0);
		}
	}

	/**
	 * Counts damage as jutsu when its type id starts with iceeramen_, or when the immediate source
	 * is a different entity from the true source and its registered type is in the iceeramen
	 * namespace. Three built-in DamageSource constants and Kaguya thorns are excluded up front.
	 */
	private static boolean isJutsuDamage(DamageSource source) {
		if (source == null || source == DamageSource.field_76380_i || source == DamageSource.field_76366_f || source == DamageSource.field_76369_e || ElementalJutsuDamage.isKaguyaThorns(source)) {
			return false;
		}
		String type = source.func_76355_l();
		if (type != null && type.startsWith("iceeramen_")) {
			return true;
		}
		Entity immediate = source.func_76364_f();
		return immediate != null && immediate != source.func_76346_g() && immediate.func_200600_R() != null && immediate.func_200600_R().getRegistryName() != null && "iceeramen".equals(immediate.func_200600_R().getRegistryName().func_110624_b());
	}

	/**
	 * Rejects self, func_175149_v on either side, targets ClanMissionSystem marks, and targets
	 * where func_184191_r holds. The last check may also notify the owner through
	 * ShinobiPartyRelations.
	 */
	private static boolean isValidTarget(ServerPlayerEntity owner, LivingEntity target) {
		if (owner == null || target == null || owner == target || target.func_175149_v() || owner.func_175149_v()) {
			return false;
		}
		if (target instanceof PlayerEntity && ((PlayerEntity) target).func_175149_v()) {
			return false;
		}
		if (net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem.suppressesGenericRewards(target)) {
			return false;
		}
		if (owner.func_184191_r(target)) return false;
		return !ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(owner, target);
	}

	/**
	 * Removes all six player keys so requireNoInactiveModePayload passes on the next read, then
	 * clears both statuses and the speed modifier.
	 */
	private static void clearLocalState(ServerPlayerEntity player) {
		player.getPersistentData().func_82580_o(ACTIVE_MODE_KEY);
		player.getPersistentData().func_82580_o(ACTIVE_MODE_STARTED_KEY);
		player.getPersistentData().func_82580_o(ACTIVE_MODE_SLOT_KEY);
		player.getPersistentData().func_82580_o(THORNS_XP_TICK_KEY);
		player.getPersistentData().func_82580_o(DEFENSE_XP_TICK_KEY);
		player.getPersistentData().func_82580_o(CURSE_HIT_XP_TICK_KEY);
		clearModeStatuses(player);
		removeCurseSpeed(player);
	}

	/**
	 * Leaves a modifier within 1e-7 of the wanted amount untouched. Otherwise it removes the old
	 * one and adds a fresh one, so a non-positive amount leaves no modifier at all.
	 */
	private static void applyCurseSpeed(LivingEntity player, double bonus) {
		net.minecraft.entity.ai.attributes.ModifiableAttributeInstance attribute = player.func_110148_a(net.minecraft.entity.ai.attributes.Attributes.field_233821_d_);
		if (attribute == null) {
			return;
		}
		net.minecraft.entity.ai.attributes.AttributeModifier existing = attribute.func_111127_a(CURSE_MARK_SPEED_MODIFIER_ID);
		if (existing != null && Math.abs(existing.func_111164_d() - bonus) < 0.0000001) {
			return;
		}
		attribute.func_188479_b(CURSE_MARK_SPEED_MODIFIER_ID);
		if (bonus > 0.0) {
			attribute.func_233769_c_(new net.minecraft.entity.ai.attributes.AttributeModifier(CURSE_MARK_SPEED_MODIFIER_ID, "Kaguya Curse Mark Speed", bonus, net.minecraft.entity.ai.attributes.AttributeModifier.Operation.MULTIPLY_TOTAL));
		}
	}

	private static void removeCurseSpeed(LivingEntity player) {
		net.minecraft.entity.ai.attributes.ModifiableAttributeInstance attribute = player.func_110148_a(net.minecraft.entity.ai.attributes.Attributes.field_233821_d_);
		if (attribute != null) {
			attribute.func_188479_b(CURSE_MARK_SPEED_MODIFIER_ID);
		}
	}

	/**
	 * Awards XP only when readTimedXpTick reports the key free, then stores now. With cooldown 20
	 * and a last award at tick 100, a hit at 115 gives nothing, while a hit at 120 awards and
	 * stores 120.
	 */
	private static void awardTimedXp(ServerPlayerEntity player, String requirementId, int amount, String key, int cooldownTicks) {
		long now = player.field_70170_p.func_82737_E();
		long last = readTimedXpTick(player.getPersistentData(), key, now, cooldownTicks);
		if (last != NO_TIMED_XP_TICK) {
			return;
		}
		player.getPersistentData().func_74772_a(key, now);
		ModeMasterySystem.addXp(player, requirementId, amount);
	}

	private static int getCooldownTicks(String requirementId) {
		return "kaguya_bone_armor_curse_mark".equals(requirementId) ? CURSE_MARK_COOLDOWN_TICKS : BONE_ARMOR_COOLDOWN_TICKS;
	}

	/**
	 * No key, or an empty id, returns the empty string but throws if a started tick or slot
	 * remains. A non-string or unknown id throws, and a valid id also needs a non-negative numeric
	 * started tick and a slot that isModeSlot accepts.
	 */
	private static String getStoredActiveMode(Entity entity) {
		if (entity == null) {
			throw new IllegalArgumentException("Kaguya active mode lookup requires an entity.");
		}
		CompoundNBT data = entity.getPersistentData();
		if (!data.func_74764_b(ACTIVE_MODE_KEY)) {
			requireNoInactiveModePayload(data);
			return "";
		}
		if (!data.func_150297_b(ACTIVE_MODE_KEY, TAG_STRING)) {
			throw new IllegalStateException("Kaguya active mode id must be stored as a string.");
		}
		String active = data.func_74779_i(ACTIVE_MODE_KEY);
		if (active.isEmpty()) {
			requireNoInactiveModePayload(data);
			return "";
		}
		if (!isKaguyaMode(active)) {
			throw new IllegalStateException("Unknown stored Kaguya active mode id: " + active);
		}
		getRequiredActiveModeStartedTick(data, active);
		getRequiredActiveModeSlot(data, active);
		return active;
	}

	private static long getRequiredActiveModeStartedTick(Entity entity, String active) {
		if (entity == null) {
			throw new IllegalArgumentException("Kaguya active mode timer lookup requires an entity.");
		}
		return getRequiredActiveModeStartedTick(entity.getPersistentData(), active);
	}

	/**
	 * Throws on a missing, non-numeric or negative start tick rather than falling back to a
	 * default.
	 */
	private static long getRequiredActiveModeStartedTick(CompoundNBT data, String active) {
		if (!data.func_150297_b(ACTIVE_MODE_STARTED_KEY, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException("Kaguya active mode " + active + " is missing a numeric started tick.");
		}
		long started = data.func_74763_f(ACTIVE_MODE_STARTED_KEY);
		if (started < 0L) {
			throw new IllegalStateException("Kaguya active mode " + active + " has a negative started tick: " + started);
		}
		return started;
	}

	private static int getRequiredActiveModeSlot(Entity entity, String active) {
		if (entity == null) {
			throw new IllegalArgumentException("Kaguya active mode slot lookup requires an entity.");
		}
		return getRequiredActiveModeSlot(entity.getPersistentData(), active);
	}

	private static int getRequiredActiveModeSlot(CompoundNBT data, String active) {
		if (!data.func_150297_b(ACTIVE_MODE_SLOT_KEY, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException("Kaguya active mode " + active + " is missing a numeric combat slot.");
		}
		int slot = data.func_74762_e(ACTIVE_MODE_SLOT_KEY);
		if (!ShinobiBuildSystem.isModeSlot(slot)) {
			throw new IllegalStateException("Kaguya active mode " + active + " is stored on invalid mode slot " + slot + ".");
		}
		return slot;
	}

	private static void requireNoInactiveModePayload(CompoundNBT data) {
		if (data.func_74764_b(ACTIVE_MODE_STARTED_KEY) || data.func_74764_b(ACTIVE_MODE_SLOT_KEY)) {
			throw new IllegalStateException("Inactive Kaguya mode state has leftover timer or combat slot data.");
		}
	}

	/**
	 * Returns NO_TIMED_XP_TICK when the key is absent or its cooldown has elapsed, removing the
	 * key in the latter case. A stored value must be a finite, whole, non-negative number. One
	 * ahead of now is reset to now, which blocks XP for a full cooldown from this tick.
	 */
	private static long readTimedXpTick(CompoundNBT data, String key, long now, int cooldownTicks) {
		if (!isTimedXpKey(key)) {
			throw new IllegalArgumentException("Unknown Kaguya mode timed-XP key: " + key);
		}
		if (cooldownTicks <= 0) {
			throw new IllegalArgumentException("Kaguya mode timed-XP cooldown requires a positive duration, received " + cooldownTicks + ".");
		}
		if (!data.func_74764_b(key)) {
			return NO_TIMED_XP_TICK;
		}
		if (!data.func_150297_b(key, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException("Kaguya mode timed-XP tick for " + key + " must be numeric.");
		}
		double value = data.func_74769_h(key);
		if (!Double.isFinite(value) || Math.floor(value) != value || value < 0.0 || value > (double) Long.MAX_VALUE) {
			throw new IllegalStateException("Kaguya mode timed-XP tick for " + key + " must be a non-negative whole tick in long range: " + value + ".");
		}
		long last = data.func_74763_f(key);
		if (last > now) {
			data.func_74772_a(key, now);
			return now;
		}
		if (now - last >= cooldownTicks) {
			data.func_82580_o(key);
			return NO_TIMED_XP_TICK;
		}
		return last;
	}

	private static boolean isTimedXpKey(String key) {
		return THORNS_XP_TICK_KEY.equals(key) || DEFENSE_XP_TICK_KEY.equals(key) || CURSE_HIT_XP_TICK_KEY.equals(key);
	}

	/**
	 * Clears and hides the other mode first, so at most one Kaguya status shows, then activates
	 * this one for the mastery duration.
	 */
	private static void activateModeStatus(ServerPlayerEntity player, String requirementId) {
		if (!isKaguyaMode(requirementId)) {
			throw new IllegalArgumentException("Unknown Kaguya mode status: " + requirementId);
		}
		String other = getOtherModeStatusId(requirementId);
		StatusController.clear(player, other);
		net.mcreator.iceeramen.systems.progression.IceeMenuNetwork.sendStatusVisual(player, other, false, 0);
		StatusController.activate(player, requirementId, getDurationTicks(player, requirementId), 0, "kaguya_mode");
		net.mcreator.iceeramen.systems.progression.IceeMenuNetwork.sendStatusVisual(player, requirementId, true, 0);
	}

	private static void clearModeStatuses(ServerPlayerEntity player) {
		StatusController.clear(player, "kaguya_bone_armor");
		StatusController.clear(player, "kaguya_bone_armor_curse_mark");
		net.mcreator.iceeramen.systems.progression.IceeMenuNetwork.sendStatusVisual(player, "kaguya_bone_armor", false, 0);
		net.mcreator.iceeramen.systems.progression.IceeMenuNetwork.sendStatusVisual(player, "kaguya_bone_armor_curse_mark", false, 0);
	}

	/**
	 * Maps each mode to its counterpart and throws for any other id.
	 */
	private static String getOtherModeStatusId(String requirementId) {
		if ("kaguya_bone_armor".equals(requirementId)) {
			return "kaguya_bone_armor_curse_mark";
		}
		if ("kaguya_bone_armor_curse_mark".equals(requirementId)) {
			return "kaguya_bone_armor";
		}
		throw new IllegalArgumentException("Unknown Kaguya mode status: " + requirementId);
	}

	/**
	 * Clamps the level to 0..5 and interpolates linearly, so level 0 returns min and level 5 or
	 * more returns max.
	 */
	private static double lerp(double min, double max, int level) {
		return min + (max - min) * (clamp(level, 0, 5) / 5.0);
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}
}
