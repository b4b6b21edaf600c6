/*
 * Drives one shinobi NPC's combat turn on each server tick. A long chain of early exits hands the
 * turn to mission, status, escort, finals, channelled-jutsu, dust-beam and mirror handlers. Only
 * after those does the generic flow pick a weighted jutsu from the health-phase loadout, reserve a
 * major cast, cast it and set the per-jutsu and global cast cooldowns. The NPC's cast cooldown is
 * the shared clock: most branches that end a turn either count it down or set a fresh value. Dust
 * specialists keep their forced-clash and hover state in the NPC's persistent NBT under fixed keys
 * that must stay consistent with each other. Forest-exam squads share a jutsu gate stored on the
 * owning player's data, so members take turns casting.
 */
package net.mcreator.iceeramen.systems.missions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.bosses.EnhancedClanBossSystem;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.jutsu.ChidoriCurrentJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ChidoriJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ChidoriSpearJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.jutsu.DemonicIceMirrorRegistry;
import net.mcreator.iceeramen.systems.jutsu.DustBeamClashService;
import net.mcreator.iceeramen.systems.jutsu.IceJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.KekkeiJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.KekkeiJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.KirinCastHelper;
import net.mcreator.iceeramen.systems.movement.ChakraClimbSystem;
import net.mcreator.iceeramen.systems.movement.ChakraWaterWalkSystem;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
import net.mcreator.iceeramen.systems.story.ChuninExamStorySystem;
import net.mcreator.iceeramen.systems.story.JoninTrialStorySystem;
import net.mcreator.iceeramen.systems.story.StoryNpcTacticalCoordinator;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionEngine;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.monster.IMob;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

/**
 * All members are static. The only mutable state held here is the mirror lookup cache; everything
 * else lives on the NPC's or the owner's persistent data.
 */
public final class ShinobiNpcCombatBrain {
	private static final String TSUCHIKAGE_TEMPLATE_ID = "tsuchikage_boss";
	/**
	 * Half-extents of the Tsuchikage's target search: acquireDustTarget inflates the NPC's box by
	 * 42 horizontally and 14 vertically, and shouldReacquireDustTarget uses 42 as its drop-off
	 * distance.
	 */
	private static final double TSUCHIKAGE_TARGET_RANGE = 42D;
	private static final double TSUCHIKAGE_VERTICAL_TARGET_RANGE = 14D;
	/**
	 * Spacing band for the Tsuchikage: below 8 blocks maintainDustSpacing retreats, and past 17
	 * (or with a blocked line) it closes in. Past 28, tick only chases.
	 */
	private static final double TSUCHIKAGE_MIN_DUST_RANGE = 8D;
	private static final double TSUCHIKAGE_IDEAL_DUST_RANGE = 17D;
	private static final double TSUCHIKAGE_MAX_DUST_RANGE = 28D;
	/**
	 * The same search, spacing and chase values for dust specialists that are not the Tsuchikage:
	 * 34/12 search, 7 and 16 spacing, 30 chase cutoff.
	 */
	private static final double DUST_TARGET_RANGE = 34D;
	private static final double DUST_VERTICAL_TARGET_RANGE = 12D;
	private static final double DUST_MIN_BEAM_RANGE = 7D;
	private static final double DUST_IDEAL_BEAM_RANGE = 16D;
	private static final double DUST_MAX_BEAM_RANGE = 30D;
	/**
	 * Holds the partner's UUID. forceDustBeamClash writes it on both NPCs, each pointing at the
	 * other.
	 */
	private static final String FORCED_DUST_CLASH_TARGET_KEY = "iceeramen_forced_dust_clash_target";
	/**
	 * Forced clashes fire only when the distance lies between 22 and 30 blocks.
	 */
	private static final double FORCED_DUST_CLASH_MIN_RANGE = 22D;
	private static final double FORCED_DUST_CLASH_IDEAL_RANGE = 27D;
	private static final double FORCED_DUST_CLASH_MAX_RANGE = 30D;
	/**
	 * Numeric hover height. It must exist whenever the target key exists, or hasForcedDustClash
	 * and getRequiredForcedDustClashHoverY throw.
	 */
	private static final String FORCED_DUST_CLASH_HOVER_Y_KEY = "iceeramen_forced_dust_clash_hover_y";
	/**
	 * Byte flag marking that this class put the NPC into a beam hover. restoreNpcDustHover and
	 * cancelDustChannelLocal read and clear it.
	 */
	private static final String DUST_BEAM_HOVERING_KEY = "iceeramen_dust_beam_hovering";
	private static final double FORCED_DUST_CLASH_HOVER_HEIGHT = 10D;
	/**
	 * Within 0.35 blocks of the stored hover Y counts as vertically in position.
	 */
	private static final double FORCED_DUST_CLASH_HOVER_TOLERANCE = 0.35D;
	private static final String FOREST_ENCOUNTER_TYPE = "chunin_forest";
	/**
	 * Both gate keys live on the owner player's data, so every forest NPC with the same owner
	 * shares one gate.
	 */
	private static final String FOREST_OWNER_JUTSU_GATE_UNTIL_KEY = "iceeramen_forest_jutsu_gate_until";
	private static final String FOREST_OWNER_JUTSU_GATE_CASTER_KEY = "iceeramen_forest_jutsu_gate_caster";
	/**
	 * Gate length is max(55, recovery + 24), plus 35 for a major jutsu, plus 0 to 29 random ticks.
	 */
	private static final int FOREST_SQUAD_JUTSU_GATE_MIN_TICKS = 55;
	private static final int FOREST_SQUAD_JUTSU_GATE_RANDOM_TICKS = 30;
	private static final String MELEE_JUTSU_ID = "melee";
	/**
	 * D-rank NPCs get double cooldown and double recovery for every jutsu except melee; shadow
	 * clones are exempt.
	 */
	private static final int D_RANK_JUTSU_COOLDOWN_SCALE = 2;
	/**
	 * The mirror search box is the target's box grown by 14 blocks on every side.
	 */
	private static final double DEMONIC_ICE_MIRRORS_NPC_SEARCH_RANGE = 14D;
	private static final double DEMONIC_ICE_MIRRORS_NPC_ATTACK_PADDING = 1.65D;
	/**
	 * A melee hit on a mirror is followed by 12 to 16 ticks of cast cooldown.
	 */
	private static final int DEMONIC_ICE_MIRRORS_NPC_ATTACK_COOLDOWN_TICKS = 12;
	/**
	 * Melee damage against a mirror is max(4, attack damage) × 1.35.
	 */
	private static final float DEMONIC_ICE_MIRRORS_NPC_DAMAGE_MULTIPLIER = 1.35F;
	/**
	 * A jutsu hit on a mirror deals 4× attack damage, or 6× for major or dust jutsu, capped at 60.
	 */
	private static final float DEMONIC_ICE_MIRRORS_NPC_JUTSU_DAMAGE_MULTIPLIER = 4.0F;
	private static final float DEMONIC_ICE_MIRRORS_NPC_MAJOR_JUTSU_DAMAGE_MULTIPLIER = 6.0F;
	/**
	 * NBT tag type ids for type checks: 1 is the byte type, and 99 matches any numeric tag type.
	 */
	private static final int TAG_BYTE = 1;
	private static final int TAG_ANY_NUMERIC = 99;
	// Short-lived mirror lookup per attacker, so the mirror search is not repeated every tick.
	private static final Map<ShinobiNpcEntity.CustomEntity, MirrorLookup> MIRROR_LOOKUPS = new WeakHashMap<>();
	/**
	 * Snapshot of one mirror search: which target it was for, the found mirror's entity id and
	 * UUID, and the game tick before which it may be reused.
	 */
	private static final class MirrorLookup {
		private final UUID targetId;
		private final int entityId;
		private final UUID mirrorId;
		private final long refreshTick;
		private MirrorLookup(UUID targetId, IceJutsuEntities.DemonicIceMirrorsEntity mirror, long refreshTick) {
			this.targetId = targetId;
			// An entity id of -1 and a null UUID record that the search found no mirror.
			this.entityId = mirror == null ? -1 : mirror.func_145782_y();
			this.mirrorId = mirror == null ? null : mirror.func_110124_au();
			this.refreshTick = refreshTick;
		}
	}
	private ShinobiNpcCombatBrain() {
	}
	/**
	 * Pairs two distinct Tsuchikage bosses in the same server world for a scripted beam clash.
	 * Each stores the other's UUID and its own hover height, targets the other, and gets a 4-tick
	 * cast cooldown. If any check fails, nothing is written and the method returns false.
	 */
	public static boolean forceDustBeamClash(ShinobiNpcEntity.CustomEntity first, ShinobiNpcEntity.CustomEntity second) {
		if (first == null || second == null || first == second || first.field_70170_p == null || first.field_70170_p.field_72995_K)
			return false;
		if (second.field_70170_p != first.field_70170_p || !isTsuchikageBoss(first, first.getTemplate())
				|| !isTsuchikageBoss(second, second.getTemplate()))
			return false;
		first.getPersistentData().func_186854_a(FORCED_DUST_CLASH_TARGET_KEY, second.func_110124_au());
		second.getPersistentData().func_186854_a(FORCED_DUST_CLASH_TARGET_KEY, first.func_110124_au());
		// Each side hovers a fixed height above where it stood when the clash was forced.
		first.getPersistentData().func_74780_a(FORCED_DUST_CLASH_HOVER_Y_KEY, first.func_226278_cu_() + FORCED_DUST_CLASH_HOVER_HEIGHT);
		second.getPersistentData().func_74780_a(FORCED_DUST_CLASH_HOVER_Y_KEY, second.func_226278_cu_() + FORCED_DUST_CLASH_HOVER_HEIGHT);
		// Setting each as the other's target lets tick keep it, because isCurrentDustTargetValid
		// accepts the stored clash partner through isForcedDustClashTarget.
		first.func_70624_b(second);
		second.func_70624_b(first);
		first.setCastCooldown(4);
		second.setCastCooldown(4);
		return true;
	}
	/**
	 * Runs one combat turn. Every return ends the turn, so the order of the checks sets priority:
	 * control effects first, then special channels, then movement, then the generic cast.
	 */
	public static void tick(ShinobiNpcEntity.CustomEntity npc) {
		// Skips client worlds, non-server worlds, NPCs that fail the liveness checks, and NPCs
		// whose field_70173_aa is still under 20.
		if (npc == null || npc.field_70170_p == null || npc.field_70170_p.field_72995_K || !(npc.field_70170_p instanceof ServerWorld) || !npc.func_70089_S() || npc.field_70128_L || npc.field_70173_aa < 20) {
			return;
		}
		if (ClanMissionSystem.isNpcGoalControlled(npc)) {
			return;
		}
		ShinobiNpcTemplate template = npc.getTemplate();
		// Shadow clones never run this brain.
		if (isShadowClone(npc, template))
			return;
		if (CombatControlStatusSystem.isMovementRooted(npc)
				|| CombatControlStatusSystem.isJutsuSilenced(npc)) {
			// Rooted or silenced NPCs stand still.
			npc.func_70661_as().func_75499_g();
			npc.func_213317_d(Vector3d.field_186680_a);
			return;
		}
		if (npc.isMissionEscortControlled()) {
			return;
		}
		if (tickFinalsLifecycle(npc)) {
			// The NPC was removed this tick.
			return;
		}
		boolean tsuchikage = isTsuchikageBoss(npc, template);
		boolean dustSpecialist = isDustSpecialist(npc, template);
		// Multi-phase bosses never auto-search for a dust target and keep their aerial movement
		// when they have no target. profiledBoss below repeats the same test.
		boolean persistentProfiledBoss = template.isBoss() && template.getCombatPhases().size() > 1;
		// Release a leftover dust-beam hover once no forced clash or beam remains.
		if (dustSpecialist && !hasForcedDustClash(npc) && !hasActiveDustBeam(npc)) {
			restoreNpcDustHover(npc);
		}
		LivingEntity target = npc.func_70638_az();
		// A target the village mission rules forbid is dropped before any other target logic runs.
		if (target != null && !VillageMissionEngine.canTarget(npc, target)) {
			npc.func_70624_b((LivingEntity) null);
			target = null;
		}
		boolean finalsNpc = ChuninExamStorySystem.isFinalsNpc(npc);
		// A finals NPC with no target or any target other than its owner is pointed at the owner.
		// If the owner is null, the next no-target branch ends the turn.
		if (finalsNpc && !isFinalsCombatTarget(npc, target)) {
			ServerPlayerEntity owner = getOwnerPlayer(npc);
			target = owner;
			npc.func_70624_b(owner);
		}
		// Dust specialists drop a target that is neither the forced clash partner nor a valid
		// auto-target, such as a passive animal.
		if (dustSpecialist && target != null && !isCurrentDustTargetValid(npc, target)) {
			npc.func_70624_b((LivingEntity) null);
			target = null;
		}
		if (target == null || !target.func_70089_S()) {
			// Ordinary dust specialists search for a new target and continue the turn with it.
			// Every other NPC cancels any dust channel, keeps or cancels aerial movement, and ends
			// the turn.
			if (dustSpecialist && !persistentProfiledBoss) {
				target = acquireDustTarget(npc, tsuchikage);
				if (target == null)
					return;
			} else {
				if (dustSpecialist)
					cancelDustChannel(npc);
				if (persistentProfiledBoss && NpcTacticalSpacingController.isAerialMovementActive(npc))
					NpcTacticalSpacingController.tickAerialMovement(npc, null);
				else
					NpcTacticalSpacingController.cancelAerialMovement(npc);
				return;
			}
		}
		if (ChidoriJutsuCastHelper.hasActiveChidori(npc)
				|| ChidoriCurrentJutsuCastHelper.hasActiveCurrent(npc)
				|| ChidoriSpearJutsuCastHelper.hasActiveSpear(npc)
				|| KirinCastHelper.hasActiveKirin(npc)) {
			// An active Chidori, current, spear or Kirin keeps control; only the cast cooldown ticks.
			if (npc.getCastCooldown() > 0)
				npc.setCastCooldown(npc.getCastCooldown() - 1);
			return;
		}
		boolean forestNpc = isForestNpc(npc);
		boolean joninStoryNpc = JoninTrialStorySystem.isStoryNpc(npc);
		boolean profiledBoss = template.isBoss() && template.getCombatPhases().size() > 1;
		// While a forced clash is running, it owns the whole turn.
		if (dustSpecialist && tickForcedDustClash(npc, tsuchikage)) {
			return;
		}
		// A beam already out keeps the NPC frozen and facing its target until the beam entity is
		// gone.
		if (dustSpecialist && hasActiveDustBeam(npc)) {
			freezeNpcForDustBeam(npc, target);
			return;
		}
		// When aerial movement is active, it replaces the climb, water-walk, chase, anti-cheese
		// and dust-spacing steps below, all of which check !aerialMovement.
		boolean aerialMovement = NpcTacticalSpacingController.tickAerialMovement(npc, target);
		// A committed Great Steaming Blast keeps control; only the cast cooldown ticks.
		if (NpcModernJutsuAdapters.hasCommittedGreatSteamingBlast(npc)) {
			if (npc.getCastCooldown() > 0)
				npc.setCastCooldown(npc.getCastCooldown() - 1);
			return;
		}
		// Retargeting happens when the target is out of search range or on a fixed cadence. A null
		// result keeps the current target.
		if (dustSpecialist && !persistentProfiledBoss && shouldReacquireDustTarget(npc, target, tsuchikage)) {
			LivingEntity replacement = acquireDustTarget(npc, tsuchikage);
			if (replacement != null)
				target = replacement;
		}
		List<String> loadout = resolveActiveLoadout(npc, template);
		IceJutsuEntities.DemonicIceMirrorsEntity demonicIceMirrors = findHostileDemonicIceMirrors(npc, target);
		if (demonicIceMirrors != null && tickDemonicIceMirrorsAssault(npc, target, template, loadout,
				dustSpecialist, tsuchikage, forestNpc, demonicIceMirrors, null)) {
			// A hostile mirror owned by the target is attacked first.
			return;
		}
		// Climb toward the target when that is the way to reach it.
		boolean climbChase = !aerialMovement
				&& ChakraClimbSystem.prioritizeNpcClimbTowardTarget(npc, target,
						dustSpecialist ? 1.04D : 1.14D);
		if (climbChase)
			npc.setCastCooldown(Math.max(2, npc.getCastCooldown()));
		// The anti-cheese system gets two flags built from forest, jonin, finals and boss status;
		// when it handles the turn, the turn ends.
		if (!aerialMovement
				&& ShinobiNpcAntiCheeseSystem.tick(npc, target, climbChase,
						forestNpc || joninStoryNpc || profiledBoss, finalsNpc || joninStoryNpc || profiledBoss))
			return;
		// A climb chase ends the turn only after anti-cheese has had its chance.
		if (climbChase)
			return;
		// Walk on water toward the target when that is the way to reach it.
		boolean waterWalkChase = !aerialMovement
				&& ChakraWaterWalkSystem.prioritizeNpcWaterWalkTowardTarget(npc, target,
						dustSpecialist ? 1.04D : 1.15D);
		// Chase cutoff is 28 for the Tsuchikage, 30 for other dust specialists and 28 for everyone
		// else. For example, a dust specialist 31 blocks away only walks toward the target at
		// speed 1.15 unless it is water-walking.
		double maxRange = dustSpecialist ? tsuchikage ? TSUCHIKAGE_MAX_DUST_RANGE : DUST_MAX_BEAM_RANGE : 28D;
		if (!aerialMovement && npc.func_70068_e(target) > maxRange * maxRange) {
			if (!waterWalkChase)
				NpcNavigationThrottle.moveToEntity(npc, target, 1.15D, false);
			return;
		}
		// Within 5 blocks (25 squared), the shared jonin staging movement is skipped.
		if (joninStoryNpc && StoryNpcTacticalCoordinator.shouldStageWithGenericBrain(npc)
				&& npc.func_70068_e(target) > 25D) {
			StoryNpcTacticalCoordinator.applySharedJoninMovement(npc, target);
		}
		// Dust spacing runs before the gate and cooldown checks, so a too-close NPC still retreats
		// during its cooldown. The returned flag only matters once the cooldown has run out.
		boolean tooCloseForDustBeam = !aerialMovement
				&& dustSpecialist && maintainDustSpacing(npc, target, tsuchikage);
		// Other squad members of a forest encounter only pursue while a teammate's jutsu gate is
		// open.
		if (forestNpc && isForestSquadJutsuGateActive(npc)) {
			pursueDuringForestJutsuGate(npc, target);
			return;
		}
		// During cast cooldown, the spacing controller moves the NPC and the cooldown drops by one
		// tick.
		if (npc.getCastCooldown() > 0) {
			NpcTacticalSpacingController.maintainRecoveryMovement(npc, target, loadout);
			npc.setCastCooldown(npc.getCastCooldown() - 1);
			return;
		}
		// An empty loadout waits 25 ticks before checking again.
		if (loadout.isEmpty()) {
			npc.setCastCooldown(25);
			return;
		}
		// A dust specialist that had to retreat waits 6 ticks instead of casting.
		if (tooCloseForDustBeam) {
			npc.setCastCooldown(6);
			return;
		}
		JutsuDecision decision = chooseJutsu(npc, target, loadout, dustSpecialist, tsuchikage);
		NpcJutsuDefinition definition = decision.usable;
		if (definition == null) {
			// With no in-range jutsu, a too-close candidate lets the spacing controller make room.
			// Failing that, the NPC tries recovery movement with a 5 to 9 tick wait, or else waits
			// 8 ticks (dust) or 18.
			if (decision.tooClose != null
					&& NpcTacticalSpacingController.createSpaceForJutsu(npc, target, decision.tooClose)) {
				return;
			}
			if (NpcTacticalSpacingController.recoverWhenNoJutsu(npc, target, loadout)) {
				npc.setCastCooldown(5 + npc.func_70681_au().nextInt(5));
				return;
			}
			npc.setCastCooldown(dustSpecialist ? 8 : 18);
			return;
		}
		// Jonin story NPCs may hold a chosen cast and pursue instead, waiting 8 to 19 ticks.
		if (joninStoryNpc && StoryNpcTacticalCoordinator.shouldDelayJoninStoryCast(npc, definition)) {
			StoryNpcTacticalCoordinator.pursueDuringStoryJutsuGate(npc, target);
			npc.setCastCooldown(8 + npc.func_70681_au().nextInt(12));
			return;
		}
		boolean dustDefinition = dustSpecialist && isDustDefinition(definition);
		// A dust specialist's dust jutsu never counts as major, even on a boss template, so it
		// skips the major-cast reservation.
		boolean major = (definition.isMajor() || template.isBoss()) && !dustDefinition;
		// Recovery is built in three steps: effective ticks, then ×2 for D rank, then the squad
		// and phase scale. For example, 20 recovery on a D-rank squad NPC with scale 0.8 and no
		// phase becomes 20 → 40 → 32.
		int baseRecoveryTicks = applyNpcRecoveryScale(
				npc,
				getRankAdjustedRecoveryTicks(
						npc,
						template,
						definition,
						getEffectiveRecoveryTicks(definition, dustDefinition, tsuchikage)));
		// The clan mission may veto or reserve this cast. A veto costs an 18-tick wait.
		if (!ClanMissionSystem.reserveItachiNightJutsu(npc, definition, baseRecoveryTicks)) {
			// The clan mission refused this cast for now.
			npc.setCastCooldown(18);
			return;
		}
		if (major) {
			// The reservation lasts at least 45 ticks; otherwise it is base recovery plus 0 to 34
			// random, scaled for persistent bosses. For example, base 32 with a roll of 20 gives
			// 52.
			int reservationTicks = EnhancedClanBossSystem.scalePersistentBossActionInterval(npc,
					Math.max(45,
							baseRecoveryTicks + npc.func_70681_au().nextInt(35)));
			// Major casts are reserved per source id and tier. A refusal means another major cast
			// holds the slot, so the NPC waits 18 ticks.
			if (!ShinobiEncounterCoordinator.reserveMajorCast((ServerWorld) npc.field_70170_p,
					getMajorCastSourceId(npc), template.getTier().name(), reservationTicks)) {
				npc.setCastCooldown(18);
				return;
			}
		}
		if (NpcJutsuCaster.cast(npc, target, definition)) {
			ClanMissionSystem.recordItachiNightJutsuCast(npc, definition);
			if (definition.isOffensiveAction()) {
				EnhancedClanBossSystem.onOffensiveAction(npc, target);
			}
			// Cooldown follows the same chain as recovery: effective ticks, then the D-rank
			// doubling, then the squad and phase scale.
			int baseCooldownTicks = applyNpcCooldownScale(
					npc,
					getRankAdjustedCooldownTicks(
							npc,
							template,
							definition,
							getEffectiveCooldownTicks(definition, dustDefinition, tsuchikage)));
			// Random extra of 0 to max(6, base/6) − 1 ticks. For example, base 120 adds 0 to 19,
			// and base 24 adds 0 to 5.
			int cooldownTicks = EnhancedClanBossSystem.scalePersistentBossActionInterval(npc,
					baseCooldownTicks
							+ npc.func_70681_au().nextInt(
									Math.max(6,
											baseCooldownTicks / 6)));
			// Recovery jitter is 0 to 7 ticks for dust jutsu and 0 to 13 for all others.
			int recoveryTicks = EnhancedClanBossSystem.scalePersistentBossActionInterval(npc,
					baseRecoveryTicks + npc.func_70681_au().nextInt(dustDefinition ? 8 : 14));
			npc.setJutsuCooldown(definition.getId(), cooldownTicks);
			npc.setCastCooldown(recoveryTicks);
			// The spacing controller gets the scaled, jittered recovery only for persistent boss
			// actors; others pass the unjittered base.
			int spacingRecoveryTicks = EnhancedClanBossSystem.isPersistentBossActor(npc)
					? recoveryTicks : baseRecoveryTicks;
			NpcTacticalSpacingController.markCast(npc, definition, spacingRecoveryTicks);
			if (forestNpc) {
				markForestSquadJutsuGate(npc, definition, baseRecoveryTicks);
			}
			if (joninStoryNpc) {
				StoryNpcTacticalCoordinator.markJoninStoryCast(npc, definition, baseRecoveryTicks);
			}
		} else {
			// A failed cast waits 25 ticks.
			npc.setCastCooldown(25);
		}
	}
	/**
	 * Picks the key for the major-cast reservation: the owner's UUID first, then the stored
	 * enhanced clan boss encounter id when generic rewards are suppressed and the id exists, then
	 * a boss NPC's own UUID. It returns null otherwise.
	 */
	private static java.util.UUID getMajorCastSourceId(ShinobiNpcEntity.CustomEntity npc) {
		java.util.UUID owner = npc.getOwnerUUID();
		if (owner != null)
			return owner;
		if (EnhancedClanBossSystem.suppressesGenericNpcRewards(npc)
				&& npc.getPersistentData().func_186855_b("iceeramen_enhanced_clan_boss_encounter_id"))
			return npc.getPersistentData().func_186857_a("iceeramen_enhanced_clan_boss_encounter_id");
		ShinobiNpcTemplate template = npc.getTemplate();
		return template != null && template.isBoss() ? npc.func_110124_au() : null;
	}
	/**
	 * Runs the Demonic Ice Mirrors assault against a mirror owned by the given target.
	 * Returns true when the mirror handling took over this NPC's turn.
	 */
	public static boolean tickDemonicIceMirrorsAssaultForTarget(ShinobiNpcEntity.CustomEntity npc,
			LivingEntity target) {
		// Guards the same world and liveness conditions as tick, and also requires a living
		// target.
		if (npc == null || target == null || npc.field_70170_p == null || npc.field_70170_p.field_72995_K
				|| !(npc.field_70170_p instanceof ServerWorld) || !npc.func_70089_S() || npc.field_70128_L
				|| !target.func_70089_S())
			return false;
		// This entry point checks targeting through ClanMissionSystem.canTarget, while tick uses
		// VillageMissionEngine.canTarget.
		if (!ClanMissionSystem.canTarget(npc, target))
			return false;
		IceJutsuEntities.DemonicIceMirrorsEntity mirror = findHostileDemonicIceMirrors(npc, target);
		if (mirror == null)
			return false;
		// Rooted or silenced NPCs stand still but still count as handled.
		if (CombatControlStatusSystem.isMovementRooted(npc)
				|| CombatControlStatusSystem.isJutsuSilenced(npc)) {
			npc.func_70661_as().func_75499_g();
			npc.func_213317_d(Vector3d.field_186680_a);
			return true;
		}
		ShinobiNpcTemplate template = npc.getTemplate();
		// Without a template nothing is handled, and the caller keeps the turn.
		if (template == null)
			return false;
		boolean tsuchikage = isTsuchikageBoss(npc, template);
		boolean dustSpecialist = isDustSpecialist(npc, template);
		List<String> loadout = resolveActiveLoadout(npc, template);
		// When the target is a server player, the mirror-hit particles are sent to that player
		// only; otherwise they are broadcast.
		ServerPlayerEntity privateViewer = target instanceof ServerPlayerEntity
				? (ServerPlayerEntity) target : null;
		return tickDemonicIceMirrorsAssault(npc, target, template, loadout, dustSpecialist,
				tsuchikage, isForestNpc(npc), mirror, privateViewer);
	}
	/**
	 * Splits the loadout into in-range and too-close candidates with summed weights, then draws
	 * from the in-range list. The too-close list is drawn only when the in-range list is empty, so
	 * a decision never carries both.
	 */
	private static JutsuDecision chooseJutsu(ShinobiNpcEntity.CustomEntity npc, LivingEntity target, List<String> loadout, boolean dustSpecialist, boolean tsuchikage) {
		if (npc == null || target == null || loadout == null || loadout.isEmpty() || !(npc.field_70170_p instanceof ServerWorld)) {
			return JutsuDecision.EMPTY;
		}
		List<NpcJutsuDefinition> usable = new ArrayList<>();
		List<NpcJutsuDefinition> tooClose = new ArrayList<>();
		int usableWeight = 0;
		int tooCloseWeight = 0;
		boolean activeDustBeam = dustSpecialist && hasActiveDustBeam(npc);
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		ShinobiNpcTemplate template = npc.getTemplate();
		String templateId = template == null ? "<missing-template>" : template.getId();
		for (String key : loadout) {
			// Resolve each key through the registry, naming the template as context.
			NpcJutsuDefinition definition = NpcJutsuRegistry.require(key,
					"NPC template " + templateId + " loadout");
			// Skips jutsu the clan mission forbids, jutsu still on cooldown, and beam jutsu while
			// this NPC already has a beam out.
			if (!ClanMissionSystem.isItachiNightJutsuAllowed(npc, definition)
					|| npc.getJutsuCooldown(definition.getId()) > 0
					|| activeDustBeam && isDustBeamDefinition(definition)) {
				continue;
			}
			boolean inRange = definition.isInRange(npc, target);
			// A too-close candidate is a non-melee jutsu that fails only because the target is too
			// near, and not because it is beyond maximum range.
			boolean spacingCandidate = !inRange && !MELEE_JUTSU_ID.equals(definition.getId())
					&& definition.isTooClose(npc, target) && !definition.isBeyondMaxRange(npc, target);
			// For a dust specialist, a beam jutsu also needs a clear line to the target.
			if ((inRange || spacingCandidate) && definition.canCast(world, npc, target)
					&& (!dustSpecialist || !isDustBeamDefinition(definition)
							|| hasClearDustBeamLine(npc, target))) {
				int weight = getEffectiveWeight(npc, definition, dustSpecialist, tsuchikage);
				if (inRange) {
					usable.add(definition);
					usableWeight += weight;
				} else {
					tooClose.add(definition);
					tooCloseWeight += weight;
				}
			}
		}
		return new JutsuDecision(selectWeighted(npc, usable, usableWeight, dustSpecialist, tsuchikage),
				usable.isEmpty() ? selectWeighted(npc, tooClose, tooCloseWeight, dustSpecialist, tsuchikage) : null);
	}
	/**
	 * Weighted draw over candidates. For example, with weights 5, 3 and 2 (total 10) and a roll of
	 * 6: 6−5=1, then 1−3=−2, so the second candidate is picked.
	 */
	private static NpcJutsuDefinition selectWeighted(ShinobiNpcEntity.CustomEntity npc, List<NpcJutsuDefinition> candidates,
			int totalWeight, boolean dustSpecialist, boolean tsuchikage) {
		if (candidates.isEmpty())
			return null;
		// Math.max keeps nextInt's bound positive when the total weight is 0.
		int roll = npc.func_70681_au().nextInt(Math.max(1, totalWeight));
		for (NpcJutsuDefinition definition : candidates) {
			roll -= getEffectiveWeight(npc, definition, dustSpecialist, tsuchikage);
			if (roll < 0)
				return definition;
		}
		// Fallback when the loop ends without the roll dropping below zero.
		return candidates.get(candidates.size() - 1);
	}
	/**
	 * Result of chooseJutsu: a jutsu to cast now, or one that needs more distance first. EMPTY has
	 * neither.
	 */
	private static final class JutsuDecision {
		private static final JutsuDecision EMPTY = new JutsuDecision(null, null);
		private final NpcJutsuDefinition usable;
		private final NpcJutsuDefinition tooClose;
		private JutsuDecision(NpcJutsuDefinition usable, NpcJutsuDefinition tooClose) {
			this.usable = usable;
			this.tooClose = tooClose;
		}
	}
	/**
	 * Scans every loaded living entity in the server world, keeps those whose box meets the search
	 * box and pass isDustAutoTarget, and sets the lowest-scoring one as target.
	 */
	private static LivingEntity acquireDustTarget(ShinobiNpcEntity.CustomEntity npc, boolean tsuchikage) {
		if (npc == null || !(npc.field_70170_p instanceof ServerWorld)) {
			return null;
		}
		double range = tsuchikage ? TSUCHIKAGE_TARGET_RANGE : DUST_TARGET_RANGE;
		double verticalRange = tsuchikage ? TSUCHIKAGE_VERTICAL_TARGET_RANGE : DUST_VERTICAL_TARGET_RANGE;
		AxisAlignedBB searchBox = npc.func_174813_aQ().func_72314_b(range, verticalRange, range);
		Entity[] candidates = ((ServerWorld) npc.field_70170_p).getEntities().filter(entity -> entity instanceof LivingEntity)
				.toArray(Entity[]::new);
		LivingEntity best = null;
		double bestScore = Double.MAX_VALUE;
		for (Entity entity : candidates) {
			LivingEntity candidate = (LivingEntity) entity;
			if (!searchBox.func_72326_a(candidate.func_174813_aQ()) || !isDustAutoTarget(npc, candidate)) {
				continue;
			}
			// Score is squared distance with a bonus: 512 off for players and 128 off for shinobi
			// NPCs. For example, a player at 20 blocks (400−512=−112) beats a mob at 10 blocks
			// (100), but a player at 30 blocks (388) loses to a mob at 15 (225).
			double score = npc.func_70068_e(candidate);
			// Players are preferred over shinobi NPCs, and both over other targets.
			if (candidate instanceof PlayerEntity)
				score -= 512D;
			else if (candidate instanceof ShinobiNpcEntity.CustomEntity)
				score -= 128D;
			if (score < bestScore) {
				bestScore = score;
				best = candidate;
			}
		}
		if (best != null) {
			npc.func_70624_b(best);
		}
		return best;
	}
	/**
	 * Rejects self, dead entities, and entities failing the func_175149_v or func_184191_r checks.
	 * Players qualify unless func_184812_l_ holds; other entities qualify only if they implement
	 * IMob and are not from the iceeramen namespace.
	 */
	private static boolean isDustAutoTarget(ShinobiNpcEntity.CustomEntity npc, LivingEntity candidate) {
		if (candidate == null || candidate == npc || !candidate.func_70089_S() || candidate.func_175149_v()
				|| npc.func_184191_r(candidate))
			return false;
		if (candidate instanceof PlayerEntity)
			return !((PlayerEntity) candidate).func_184812_l_();
		if (isIceeRamenLivingEntity(candidate))
			return false;
		return candidate instanceof IMob;
	}
	/**
	 * True when the entity type's registry namespace is iceeramen. A missing type or registry name
	 * counts as false.
	 */
	private static boolean isIceeRamenLivingEntity(LivingEntity entity) {
		if (entity == null || entity.func_200600_R() == null) {
			return false;
		}
		ResourceLocation registryName = entity.func_200600_R().getRegistryName();
		return registryName != null && "iceeramen".equals(registryName.func_110624_b());
	}
	private static boolean isCurrentDustTargetValid(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		return isForcedDustClashTarget(npc, target) || isDustAutoTarget(npc, target);
	}
	private static boolean isForcedDustClashTarget(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		if (npc == null || target == null) {
			return false;
		}
		CompoundNBT data = npc.getPersistentData();
		return data.func_186855_b(FORCED_DUST_CLASH_TARGET_KEY)
				&& data.func_186857_a(FORCED_DUST_CLASH_TARGET_KEY).equals(target.func_110124_au());
	}
	/**
	 * Returns true while the forced clash owns the turn. It clears the clash and returns false
	 * when the NPC is not a Tsuchikage, or the stored partner is missing, dead or not a
	 * Tsuchikage. It does the same when the partner, once in range, has neither a clash stored
	 * against this NPC nor an active beam.
	 */
	private static boolean tickForcedDustClash(ShinobiNpcEntity.CustomEntity npc, boolean tsuchikage) {
		CompoundNBT data = npc.getPersistentData();
		if (!data.func_186855_b(FORCED_DUST_CLASH_TARGET_KEY)) {
			return false;
		}
		if (!tsuchikage || !(npc.field_70170_p instanceof ServerWorld)) {
			clearForcedDustClash(npc);
			return false;
		}
		// The partner is looked up by UUID in this server world only.
		Entity entity = ((ServerWorld) npc.field_70170_p).func_217461_a(data.func_186857_a(FORCED_DUST_CLASH_TARGET_KEY));
		if (!(entity instanceof ShinobiNpcEntity.CustomEntity) || !entity.func_70089_S()) {
			clearForcedDustClash(npc);
			return false;
		}
		ShinobiNpcEntity.CustomEntity target = (ShinobiNpcEntity.CustomEntity) entity;
		if (!isTsuchikageBoss(target, target.getTemplate())) {
			clearForcedDustClash(npc);
			return false;
		}
		npc.func_70624_b(target);
		npc.func_70671_ap().func_75651_a(target, 45F, 45F);
		if (hasActiveDustBeam(npc)) {
			// The beam is already out; hold position while it lasts.
			freezeNpcForDustBeam(npc, target);
			return true;
		}
		double distanceSq = npc.func_70068_e(target);
		double distance = Math.sqrt(distanceSq);
		// Until the NPC sits at the hover height within the 22 to 30 band, it keeps moving. The
		// cast cooldown counts down but never below 2, so the NPC still waits after arriving.
		if (!moveToForcedClashHoverAndRange(npc, target, distance)) {
			npc.setCastCooldown(Math.max(2, npc.getCastCooldown() - 1));
			return true;
		}
		// A blocked line holds the NPC in place rather than moving it.
		if (!hasClearDustBeamLine(npc, target)) {
			freezeNpcForDustBeam(npc, target);
			npc.setCastCooldown(Math.max(2, npc.getCastCooldown() - 1));
			return true;
		}
		if (distance < FORCED_DUST_CLASH_MIN_RANGE) {
			moveToForcedClashHoverAndRange(npc, target, distance);
			npc.setCastCooldown(Math.max(2, npc.getCastCooldown() - 1));
			return true;
		}
		if (distance > FORCED_DUST_CLASH_MAX_RANGE) {
			moveToForcedClashHoverAndRange(npc, target, distance);
			npc.setCastCooldown(Math.max(2, npc.getCastCooldown() - 1));
			return true;
		}
		// The clash needs both sides: the partner must still point its clash key at this NPC or
		// already be firing.
		boolean targetPreparing = isForcedDustClashTarget(target, npc) || hasActiveDustBeam(target);
		if (!targetPreparing) {
			clearForcedDustClash(npc);
			return false;
		}
		if (npc.getCastCooldown() > 0) {
			npc.setCastCooldown(npc.getCastCooldown() - 1);
			freezeNpcForDustBeam(npc, target);
			return true;
		}
		freezeNpcForDustBeam(npc, target);
		// Fire the dust beam at the other Tsuchikage and end the forced clash setup.
		if (KekkeiJutsuCastHelper.castDustBeamNpc(npc, target, false)) {
			clearForcedDustClash(npc);
			// After firing, the cylinder beam goes on a 140-tick cooldown and the cast cooldown is
			// set to 30, both scaled for persistent bosses.
			npc.setJutsuCooldown("dust_primitive_world_cylinder",
					EnhancedClanBossSystem.scalePersistentBossActionInterval(npc, 140));
			npc.setCastCooldown(EnhancedClanBossSystem.scalePersistentBossActionInterval(npc, 30));
			return true;
		}
		// The beam could not be cast; try again shortly.
		npc.setCastCooldown(8);
		return true;
	}
	/**
	 * Holds the NPC still for a beam. It clears navigation, suspends aerial movement, sets
	 * DUST_BEAM_HOVERING_KEY so restoreNpcDustHover undoes the hover later, zeros motion, and
	 * faces the target when one is given.
	 */
	private static void freezeNpcForDustBeam(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		npc.func_70661_as().func_75499_g();
		NpcTacticalSpacingController.suspendAerialMovementForExternalHover(npc);
		npc.func_189654_d(true);
		npc.getPersistentData().func_74757_a(DUST_BEAM_HOVERING_KEY, true);
		npc.func_213293_j(0D, 0D, 0D);
		npc.field_70133_I = true;
		npc.field_70143_R = 0F;
		if (target != null)
			npc.func_70671_ap().func_75651_a(target, 45F, 45F);
	}
	/**
	 * Steps toward the stored hover height and the 22 to 30 distance band. It returns true and
	 * freezes only when both are met; otherwise it applies one tick of motion and returns false.
	 */
	private static boolean moveToForcedClashHoverAndRange(ShinobiNpcEntity.CustomEntity npc, LivingEntity target, double distance) {
		CompoundNBT data = npc.getPersistentData();
		// Throws when the hover Y is missing or not finite, so a broken clash state fails loudly
		// here.
		double hoverY = getRequiredForcedDustClashHoverY(data);
		data.func_74780_a(FORCED_DUST_CLASH_HOVER_Y_KEY, hoverY);
		npc.func_70661_as().func_75499_g();
		npc.func_189654_d(true);
		data.func_74757_a(DUST_BEAM_HOVERING_KEY, true);
		double yDelta = hoverY - npc.func_226278_cu_();
		Vector3d between = npc.func_213303_ch().func_178788_d(target.func_213303_ch());
		Vector3d horizontalAway = new Vector3d(between.field_72450_a, 0D, between.field_72449_c);
		if (horizontalAway.func_189985_c() < 0.001D) {
			// Directly above or below each other: pick a random horizontal direction.
			horizontalAway = new Vector3d(npc.func_70681_au().nextDouble() - 0.5D, 0D,
					npc.func_70681_au().nextDouble() - 0.5D);
		}
		Vector3d horizontalMotion = Vector3d.field_186680_a;
		// Below 22 blocks the NPC drifts 0.24 per tick away from the partner; past 30 it drifts
		// 0.20 per tick toward it.
		if (distance < FORCED_DUST_CLASH_MIN_RANGE)
			horizontalMotion = horizontalAway.func_72432_b().func_186678_a(0.24D);
		else if (distance > FORCED_DUST_CLASH_MAX_RANGE)
			horizontalMotion = horizontalAway.func_72432_b().func_186678_a(-0.20D);
		// Vertical speed is 0.18 × the gap, clamped to −0.28 … 0.34. For example, a 3-block gap
		// gives 0.54, clamped to 0.34; a −1 gap gives −0.18.
		double yMotion = Math.max(-0.28D, Math.min(0.34D, yDelta * 0.18D));
		boolean verticalReady = Math.abs(yDelta) <= FORCED_DUST_CLASH_HOVER_TOLERANCE;
		boolean horizontalReady = distance >= FORCED_DUST_CLASH_MIN_RANGE
				&& distance <= FORCED_DUST_CLASH_MAX_RANGE;
		if (verticalReady && horizontalReady) {
			freezeNpcForDustBeam(npc, target);
			return true;
		}
		// Once within tolerance vertically, only horizontal motion is applied.
		npc.func_213293_j(horizontalMotion.field_72450_a, verticalReady ? 0D : yMotion, horizontalMotion.field_72449_c);
		npc.field_70133_I = true;
		npc.field_70143_R = 0F;
		npc.func_70671_ap().func_75651_a(target, 45F, 45F);
		return false;
	}
	/**
	 * Leaves DUST_BEAM_HOVERING_KEY in place, so restoreNpcDustHover releases the hover on a later
	 * tick once no beam remains.
	 */
	private static void clearForcedDustClash(ShinobiNpcEntity.CustomEntity npc) {
		if (npc != null) {
			npc.getPersistentData().func_82580_o(FORCED_DUST_CLASH_TARGET_KEY);
			npc.getPersistentData().func_82580_o(FORCED_DUST_CLASH_HOVER_Y_KEY);
		}
	}
	/**
	 * True when a clash partner is stored. It checks the pairing rule both ways: a target without
	 * a numeric, finite hover Y throws inside getRequiredForcedDustClashHoverY, and a hover Y
	 * without a target throws here.
	 */
	private static boolean hasForcedDustClash(ShinobiNpcEntity.CustomEntity npc) {
		if (npc == null) {
			return false;
		}
		CompoundNBT data = npc.getPersistentData();
		if (data.func_186855_b(FORCED_DUST_CLASH_TARGET_KEY)) {
			getRequiredForcedDustClashHoverY(data);
			return true;
		}
		if (data.func_74764_b(FORCED_DUST_CLASH_HOVER_Y_KEY)) {
			throw new IllegalStateException(
					"Forced Dust Beam clash hover state exists without a target UUID.");
		}
		return false;
	}
	/**
	 * Releases a beam hover: clears the flag and any hover Y. Gravity is restored only when aerial
	 * movement is not holding the NPC.
	 */
	private static void restoreNpcDustHover(ShinobiNpcEntity.CustomEntity npc) {
		CompoundNBT data = npc.getPersistentData();
		if (!isDustBeamHovering(data, "Dust Beam hover restore")) {
			return;
		}
		data.func_82580_o(DUST_BEAM_HOVERING_KEY);
		data.func_82580_o(FORCED_DUST_CLASH_HOVER_Y_KEY);
		// Gravity stays off while aerial movement still holds the NPC.
		if (!NpcTacticalSpacingController.isAerialMovementActive(npc)) {
			npc.func_189654_d(false);
		}
	}
	/**
	 * Tag type 99 accepts any numeric NBT type, so a float or int hover Y is read as a double.
	 */
	private static double getRequiredForcedDustClashHoverY(CompoundNBT data) {
		if (!data.func_150297_b(FORCED_DUST_CLASH_HOVER_Y_KEY, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException(
					"Forced Dust Beam clash state is missing a numeric hover Y.");
		}
		double hoverY = data.func_74769_h(FORCED_DUST_CLASH_HOVER_Y_KEY);
		if (!Double.isFinite(hoverY)) {
			throw new IllegalStateException(
					"Forced Dust Beam clash hover Y must be finite: " + hoverY + '.');
		}
		return hoverY;
	}
	/**
	 * An absent flag means no hover. A flag of any type other than byte throws, naming the caller
	 * in the message.
	 */
	private static boolean isDustBeamHovering(CompoundNBT data, String source) {
		if (!data.func_74764_b(DUST_BEAM_HOVERING_KEY)) {
			return false;
		}
		if (!data.func_150297_b(DUST_BEAM_HOVERING_KEY, TAG_BYTE)) {
			throw new IllegalStateException(source + " requires a boolean hover flag.");
		}
		return data.func_74767_n(DUST_BEAM_HOVERING_KEY);
	}
	/**
	 * The Tsuchikage re-searches every 40 ticks or when the target is beyond 42 blocks; other dust
	 * specialists every 70 ticks or beyond 34.
	 */
	private static boolean shouldReacquireDustTarget(ShinobiNpcEntity.CustomEntity npc, LivingEntity currentTarget, boolean tsuchikage) {
		double range = tsuchikage ? TSUCHIKAGE_TARGET_RANGE : DUST_TARGET_RANGE;
		int cadence = tsuchikage ? 40 : 70;
		return currentTarget.func_70068_e(npc) > range * range || npc.field_70173_aa % cadence == 0;
	}
	/**
	 * Returns true only when it started a retreat. For example, a Tsuchikage 6 blocks away (36 <
	 * 64) paths to a point 7 blocks horizontally away at speed 1.22.
	 */
	private static boolean maintainDustSpacing(ShinobiNpcEntity.CustomEntity npc, LivingEntity target, boolean tsuchikage) {
		npc.func_70671_ap().func_75651_a(target, 30F, 30F);
		double minRange = tsuchikage ? TSUCHIKAGE_MIN_DUST_RANGE : DUST_MIN_BEAM_RANGE;
		double idealRange = tsuchikage ? TSUCHIKAGE_IDEAL_DUST_RANGE : DUST_IDEAL_BEAM_RANGE;
		double distanceSq = npc.func_70068_e(target);
		if (distanceSq < minRange * minRange) {
			Vector3d away = npc.func_213303_ch().func_178788_d(target.func_213303_ch());
			Vector3d horizontalAway = new Vector3d(away.field_72450_a, 0D, away.field_72449_c);
			if (horizontalAway.func_189985_c() < 0.001D) {
				horizontalAway = new Vector3d(npc.func_70681_au().nextDouble() - 0.5D, 0D, npc.func_70681_au().nextDouble() - 0.5D);
			}
			Vector3d destination = npc.func_213303_ch().func_178787_e(horizontalAway.func_72432_b().func_186678_a(7D));
			NpcNavigationThrottle.moveToPosition(npc, destination, tsuchikage ? 1.22D : 1.15D, true);
			return true;
		}
		// A blocked line or a distance past the ideal range makes the NPC close in. Strictly
		// inside the band with a clear line, it stops navigating and holds.
		if (!hasClearDustBeamLine(npc, target) || distanceSq > idealRange * idealRange) {
			NpcNavigationThrottle.moveToEntity(npc, target, tsuchikage ? 1.08D : 1.02D, false);
		} else if (distanceSq > minRange * minRange && distanceSq < idealRange * idealRange) {
			npc.func_70661_as().func_75499_g();
		}
		return false;
	}
	/**
	 * Starts from the definition's weight and overrides dust beam and cube weights for dust
	 * specialists. It then multiplies signature moves of the current phase, with a floor of 1; for
	 * example, weight 9 with a 1.5 multiplier rounds 13.5 to 14.
	 */
	private static int getEffectiveWeight(ShinobiNpcEntity.CustomEntity npc, NpcJutsuDefinition definition,
			boolean dustSpecialist, boolean tsuchikage) {
		int weight = definition.getWeight();
		if (dustSpecialist && isDustDefinition(definition)) {
			String id = definition.getId();
			if ("dust_primitive_world_cylinder".equals(id) || "dust_primitive_world_drill".equals(id)) {
				weight = tsuchikage ? 24 : 9;
			} else if ("dust_primitive_world_cube".equals(id)) {
				weight = tsuchikage ? 7 : 5;
			}
		}
		ShinobiNpcTemplate template = npc == null ? null : npc.getTemplate();
		NpcCombatPhase phase = activeCombatPhase(npc, template);
		if (template != null && phase != null && phase.isSignatureMove(definition.getId())) {
			double multiplier = template.getCombatProfile().getSignatureMoveWeightMultiplier();
			weight = Math.max(1, (int) Math.round(weight * multiplier));
		}
		return weight;
	}
	/**
	 * Dust jutsu ignore the definition's cooldown: beams 120 (Tsuchikage) or 260, the cube 65 or
	 * 90, any other dust jutsu 130 or 180.
	 */
	private static int getEffectiveCooldownTicks(NpcJutsuDefinition definition, boolean dustDefinition, boolean tsuchikage) {
		if (!dustDefinition) {
			return definition.getCooldownTicks();
		}
		if (isDustBeamDefinition(definition)) {
			return tsuchikage ? 120 : 260;
		}
		if ("dust_primitive_world_cube".equals(definition.getId())) {
			return tsuchikage ? 65 : 90;
		}
		return tsuchikage ? 130 : 180;
	}
	/**
	 * Dust beams recover in 12 or 20 ticks. Other dust jutsu take half their normal recovery, but
	 * at least 12 (Tsuchikage) or 16; for example, 40 becomes max(16, 20) = 20.
	 */
	private static int getEffectiveRecoveryTicks(NpcJutsuDefinition definition, boolean dustDefinition, boolean tsuchikage) {
		if (!dustDefinition) {
			return definition.getRecoveryTicks();
		}
		if (isDustBeamDefinition(definition)) {
			return tsuchikage ? 12 : 20;
		}
		return Math.max(tsuchikage ? 12 : 16, definition.getRecoveryTicks() / 2);
	}
	private static int getRankAdjustedCooldownTicks(ShinobiNpcEntity.CustomEntity npc, ShinobiNpcTemplate template, NpcJutsuDefinition definition, int cooldownTicks) {
		return shouldScaleDRankNpcJutsu(npc, template, definition)
				? cooldownTicks * D_RANK_JUTSU_COOLDOWN_SCALE
				: cooldownTicks;
	}
	private static int getRankAdjustedRecoveryTicks(ShinobiNpcEntity.CustomEntity npc, ShinobiNpcTemplate template, NpcJutsuDefinition definition, int recoveryTicks) {
		return shouldScaleDRankNpcJutsu(npc, template, definition)
				? recoveryTicks * D_RANK_JUTSU_COOLDOWN_SCALE
				: recoveryTicks;
	}
	/**
	 * Scale is the squad scale times the phase's cooldown scale, rounded, with a minimum of 1
	 * tick. For example, 0.65 × 0.8 = 0.52, so 100 ticks become 52.
	 */
	private static int applyNpcCooldownScale(ShinobiNpcEntity.CustomEntity npc, int ticks) {
		double scale = squadCooldownScale(npc);
		ShinobiNpcTemplate template = npc == null ? null : npc.getTemplate();
		NpcCombatPhase phase = activeCombatPhase(npc, template);
		if (phase != null)
			scale *= phase.getCooldownScale();
		return Math.max(1, (int) Math.round(ticks * scale));
	}
	/**
	 * Same calculation as the cooldown scale, but using the phase's recovery scale.
	 */
	private static int applyNpcRecoveryScale(ShinobiNpcEntity.CustomEntity npc, int ticks) {
		double scale = squadCooldownScale(npc);
		ShinobiNpcTemplate template = npc == null ? null : npc.getTemplate();
		NpcCombatPhase phase = activeCombatPhase(npc, template);
		if (phase != null)
			scale *= phase.getRecoveryScale();
		return Math.max(1, (int) Math.round(ticks * scale));
	}
	/**
	 * Non-squad NPCs use 1. A squad NPC's stored scale is clamped to 0.65 … 1.15, so a stored 2.0
	 * acts as 1.15 and a missing value as 1.
	 */
	private static double squadCooldownScale(ShinobiNpcEntity.CustomEntity npc) {
		if (!ShinobiSquadSystem.isSquadNpc(npc))
			return 1D;
		double scale = npc.getPersistentData().func_74764_b("iceeramen_squad_cooldown_scale")
				? npc.getPersistentData().func_74769_h("iceeramen_squad_cooldown_scale") : 1D;
		return Math.max(0.65D, Math.min(1.15D, scale));
	}
	/**
	 * The active phase's loadout replaces the template's, and the squad system may then rewrite
	 * it.
	 */
	private static List<String> resolveActiveLoadout(ShinobiNpcEntity.CustomEntity npc,
			ShinobiNpcTemplate template) {
		NpcCombatPhase phase = activeCombatPhase(npc, template);
		List<String> loadout = phase == null ? template.getLoadout() : phase.getLoadout();
		return ShinobiSquadSystem.resolveNpcLoadout(npc, loadout);
	}
	@Nullable
	private static NpcCombatPhase activeCombatPhase(ShinobiNpcEntity.CustomEntity npc, ShinobiNpcTemplate template) {
		if (npc == null || template == null)
			return null;
		float maximum = npc.func_110138_aP();
		double healthRatio = maximum <= 0F ? 1D : (double) npc.func_110143_aJ() / (double) maximum;
		return template.getCombatPhase(healthRatio);
	}
	/**
	 * D-rank scaling applies only to a non-melee definition on a D-tier template that is not a
	 * shadow clone.
	 */
	private static boolean shouldScaleDRankNpcJutsu(ShinobiNpcEntity.CustomEntity npc, ShinobiNpcTemplate template,
			NpcJutsuDefinition definition) {
		return template != null
				&& template.getTier() == ShinobiRankTier.D
				&& definition != null
				&& !MELEE_JUTSU_ID.equals(definition.getId())
				&& !isShadowClone(npc, template);
	}
	/**
	 * Finds a live mirror owned by the target, reusing a cached result for the same target for 5
	 * ticks. After that, or for a new target, it searches around the target and caches the result
	 * even when it is null.
	 */
	private static IceJutsuEntities.DemonicIceMirrorsEntity findHostileDemonicIceMirrors(
			ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		if (npc == null || target == null || npc.field_70170_p == null || npc.field_70170_p.field_72995_K) {
			return null;
		}
		UUID targetId = target.func_110124_au();
		long tick = npc.field_70170_p.func_82737_E();
		MirrorLookup lookup = MIRROR_LOOKUPS.get(npc);
		// The cached entity id must still resolve to a mirror with the same UUID that is still
		// hostile, or the search runs again.
		if (lookup != null && targetId.equals(lookup.targetId) && tick < lookup.refreshTick) {
			Entity cached = npc.field_70170_p.func_73045_a(lookup.entityId);
			if (cached instanceof IceJutsuEntities.DemonicIceMirrorsEntity
					&& cached.func_110124_au().equals(lookup.mirrorId)
					&& isHostileDemonicIceMirrors(npc, targetId,
							(IceJutsuEntities.DemonicIceMirrorsEntity) cached)) {
				return (IceJutsuEntities.DemonicIceMirrorsEntity) cached;
			}
		}
		AxisAlignedBB searchBox = target.func_174813_aQ()
				.func_186662_g(DEMONIC_ICE_MIRRORS_NPC_SEARCH_RANGE);
		IceJutsuEntities.DemonicIceMirrorsEntity mirror =
				DemonicIceMirrorRegistry.findOwnedNear(npc.field_70170_p, targetId,
						searchBox, npc.func_213303_ch());
		// The cache is keyed weakly on the NPC, so entries go away with the NPC object.
		MIRROR_LOOKUPS.put(npc, new MirrorLookup(targetId, mirror, tick + 5L));
		return mirror;
	}
	/**
	 * Hostile means alive, with positive mirror health, owned by the target and not by this NPC.
	 */
	private static boolean isHostileDemonicIceMirrors(ShinobiNpcEntity.CustomEntity npc,
			UUID targetId, IceJutsuEntities.DemonicIceMirrorsEntity mirror) {
		if (mirror == null || !mirror.func_70089_S() || mirror.getMirrorHealth() <= 0F
				|| targetId == null) {
			return false;
		}
		UUID ownerId = mirror.getJutsuOwnerUuid();
		return targetId.equals(ownerId) && !npc.func_110124_au().equals(ownerId);
	}
	/**
	 * Once the mirror is alive, it always takes the turn and returns true. A jutsu hit is tried
	 * when the cast cooldown is 0; otherwise the NPC walks to the mirror's center, or, when in
	 * range, waits or strikes it in melee.
	 */
	private static boolean tickDemonicIceMirrorsAssault(ShinobiNpcEntity.CustomEntity npc, LivingEntity target,
			ShinobiNpcTemplate template, List<String> loadout, boolean dustSpecialist, boolean tsuchikage,
			boolean forestNpc, IceJutsuEntities.DemonicIceMirrorsEntity mirror,
			@Nullable ServerPlayerEntity privateViewer) {
		if (npc == null || mirror == null || !mirror.func_70089_S()) {
			return false;
		}
		Vector3d center = mirror.getMirrorCenterVec();
		// Aims at a point 3.35 blocks above the mirror center.
		npc.func_70671_ap().func_75650_a(center.field_72450_a, center.field_72448_b + 3.35D, center.field_72449_c, 35F, 35F);
		if (npc.getCastCooldown() <= 0 && tryCastJutsuAtDemonicIceMirrors(npc, target, template, loadout,
				dustSpecialist, tsuchikage, forestNpc, mirror, center, privateViewer)) {
			return true;
		}
		if (!isInDemonicIceMirrorsAttackRange(npc, mirror, center)) {
			// Walk to the mirror's center rather than to the target inside it.
			NpcNavigationThrottle.moveToPosition(npc,
					new Vector3d(center.field_72450_a, npc.func_226278_cu_(), center.field_72449_c), 1.18D, false);
			if (npc.getCastCooldown() > 0) {
				npc.setCastCooldown(npc.getCastCooldown() - 1);
			}
			return true;
		}
		npc.func_70661_as().func_75499_g();
		// In range but still on cooldown: stand and count down.
		if (npc.getCastCooldown() > 0) {
			npc.setCastCooldown(npc.getCastCooldown() - 1);
			return true;
		}
		npc.func_184609_a(Hand.MAIN_HAND);
		// For example, attack damage 6 gives 6 × 1.35 = 8.1 per hit; anything under 4 is raised to
		// 4 first.
		float attackDamage = Math.max(4F,
				(float) npc.func_233637_b_(Attributes.field_233823_f_));
		mirror.func_70097_a(DamageSource.func_76358_a(npc), attackDamage * DEMONIC_ICE_MIRRORS_NPC_DAMAGE_MULTIPLIER);
		npc.setCastCooldown(DEMONIC_ICE_MIRRORS_NPC_ATTACK_COOLDOWN_TICKS + npc.func_70681_au().nextInt(5));
		return true;
	}
	/**
	 * Follows the generic cast path but damages the mirror directly instead of casting through
	 * NpcJutsuCaster. It returns true even when a reservation is refused, so the turn ends with an
	 * 18-tick wait.
	 */
	private static boolean tryCastJutsuAtDemonicIceMirrors(ShinobiNpcEntity.CustomEntity npc, LivingEntity target,
			ShinobiNpcTemplate template, List<String> loadout, boolean dustSpecialist, boolean tsuchikage,
			boolean forestNpc, IceJutsuEntities.DemonicIceMirrorsEntity mirror, Vector3d center,
			@Nullable ServerPlayerEntity privateViewer) {
		if (loadout == null || loadout.isEmpty() || !(npc.field_70170_p instanceof ServerWorld)) {
			return false;
		}
		NpcJutsuDefinition definition = chooseUsableDemonicIceMirrorsJutsu(npc, target, loadout, center,
				dustSpecialist, tsuchikage);
		if (definition == null) {
			return false;
		}
		boolean dustDefinition = dustSpecialist && isDustDefinition(definition);
		boolean major = (definition.isMajor() || template.isBoss()) && !dustDefinition;
		int baseRecoveryTicks = applyNpcRecoveryScale(npc,
				getRankAdjustedRecoveryTicks(npc, template, definition,
						getEffectiveRecoveryTicks(definition, dustDefinition, tsuchikage)));
		if (!ClanMissionSystem.reserveItachiNightJutsu(npc, definition, baseRecoveryTicks)) {
			npc.setCastCooldown(18);
			return true;
		}
		if (major) {
			int reservationTicks = EnhancedClanBossSystem.scalePersistentBossActionInterval(npc,
					Math.max(45, baseRecoveryTicks + npc.func_70681_au().nextInt(35)));
			if (!ShinobiEncounterCoordinator.reserveMajorCast((ServerWorld) npc.field_70170_p,
					getMajorCastSourceId(npc), template.getTier().name(), reservationTicks)) {
				npc.setCastCooldown(18);
				return true;
			}
		}
		npc.func_184609_a(Hand.MAIN_HAND);
		mirror.func_70097_a(DamageSource.func_76358_a(npc), getDemonicIceMirrorsJutsuDamage(npc, definition, dustDefinition));
		ClanMissionSystem.recordItachiNightJutsuCast(npc, definition);
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		// Private particles go to the viewer only when the viewer is in the same world; otherwise
		// they are broadcast.
		if (privateViewer != null && privateViewer.field_70170_p == world) {
			world.func_195600_a(privateViewer, ParticleTypes.field_197614_g, false,
					center.field_72450_a, center.field_72448_b + 3.4840000000000004D, center.field_72449_c, 18, 1.1D, 1.4D, 1.1D, 0.08D);
		} else {
			world.func_195598_a(ParticleTypes.field_197614_g, center.field_72450_a, center.field_72448_b + 3.4840000000000004D, center.field_72449_c,
					18, 1.1D, 1.4D, 1.1D, 0.08D);
		}
		int baseCooldownTicks = applyNpcCooldownScale(npc,
				getRankAdjustedCooldownTicks(npc, template, definition,
						getEffectiveCooldownTicks(definition, dustDefinition, tsuchikage)));
		int cooldownTicks = EnhancedClanBossSystem.scalePersistentBossActionInterval(npc,
				baseCooldownTicks
						+ npc.func_70681_au().nextInt(Math.max(6, baseCooldownTicks / 6)));
		int recoveryTicks = EnhancedClanBossSystem.scalePersistentBossActionInterval(npc,
				baseRecoveryTicks + npc.func_70681_au().nextInt(dustDefinition ? 8 : 14));
		npc.setJutsuCooldown(definition.getId(), cooldownTicks);
		npc.setCastCooldown(recoveryTicks);
		int spacingRecoveryTicks = EnhancedClanBossSystem.isPersistentBossActor(npc)
				? recoveryTicks : baseRecoveryTicks;
		NpcTacticalSpacingController.markCast(npc, definition, spacingRecoveryTicks);
		if (forestNpc) {
			markForestSquadJutsuGate(npc, definition, baseRecoveryTicks);
		}
		return true;
	}
	/**
	 * Weighted draw over non-melee, damaging, allowed, off-cooldown jutsu whose range reaches the
	 * mirror center and that can be cast at the target. It returns null when none qualify.
	 */
	private static NpcJutsuDefinition chooseUsableDemonicIceMirrorsJutsu(ShinobiNpcEntity.CustomEntity npc,
			LivingEntity target, List<String> loadout, Vector3d center, boolean dustSpecialist,
			boolean tsuchikage) {
		List<NpcJutsuDefinition> usable = new ArrayList<>();
		int totalWeight = 0;
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		for (String key : loadout) {
			ShinobiNpcTemplate template = npc.getTemplate();
			String templateId = template == null ? "<missing-template>" : template.getId();
			NpcJutsuDefinition definition = NpcJutsuRegistry.require(key,
					"NPC template " + templateId + " mirror loadout");
			if (MELEE_JUTSU_ID.equals(definition.getId())
					|| !ClanMissionSystem.isItachiNightJutsuAllowed(npc, definition)
					|| isNonDamagingMirrorJutsu(definition)
					|| npc.getJutsuCooldown(definition.getId()) > 0
					|| !definition.isPointInRange(npc, center)
					|| !definition.canCast(world, npc, target)) {
				continue;
			}
			usable.add(definition);
			totalWeight += getEffectiveWeight(npc, definition, dustSpecialist, tsuchikage);
		}
		if (usable.isEmpty()) {
			return null;
		}
		int roll = npc.func_70681_au().nextInt(Math.max(1, totalWeight));
		for (NpcJutsuDefinition definition : usable) {
			roll -= getEffectiveWeight(npc, definition, dustSpecialist, tsuchikage);
			if (roll < 0) {
				return definition;
			}
		}
		return usable.get(usable.size() - 1);
	}
	/**
	 * Armor, smoke form, byakugan, multi shadow clone and the mirrors jutsu itself deal no damage,
	 * so they are never used against a mirror.
	 */
	private static boolean isNonDamagingMirrorJutsu(NpcJutsuDefinition definition) {
		String id = definition.getId();
		return "earth_release_rock_armor".equals(id) || "rock_armor".equals(id)
				|| "iburi_smoke_form".equals(id) || "smoke_form".equals(id)
				|| "kaguya_bone_armor".equals(id) || "kaguya_bone_armor_curse_mark".equals(id)
				|| "bone_armor".equals(id) || "bone_armor_cm".equals(id)
				|| "byakugan".equals(id)
				|| "multi_shadow_clone".equals(id)
				|| "ice_demonic_ice_mirrors".equals(id) || "demonic_ice_mirrors".equals(id);
	}
	/**
	 * For example, attack damage 3 is raised to 4, giving 16 for a normal jutsu; attack damage 12
	 * on a major jutsu gives 72, capped to 60.
	 */
	private static float getDemonicIceMirrorsJutsuDamage(ShinobiNpcEntity.CustomEntity npc,
			NpcJutsuDefinition definition, boolean dustDefinition) {
		float attackDamage = Math.max(4F,
				(float) npc.func_233637_b_(Attributes.field_233823_f_));
		float multiplier = definition.isMajor() || dustDefinition
				? DEMONIC_ICE_MIRRORS_NPC_MAJOR_JUTSU_DAMAGE_MULTIPLIER
				: DEMONIC_ICE_MIRRORS_NPC_JUTSU_DAMAGE_MULTIPLIER;
		return Math.min(60F, attackDamage * multiplier);
	}
	/**
	 * In range when the grown boxes touch. Otherwise the NPC must be within 7.3 blocks
	 * horizontally of the center, and its box must overlap from 0.75 below the center to 7.45
	 * above it.
	 */
	private static boolean isInDemonicIceMirrorsAttackRange(ShinobiNpcEntity.CustomEntity npc,
			IceJutsuEntities.DemonicIceMirrorsEntity mirror, Vector3d center) {
		if (npc.func_174813_aQ().func_186662_g(0.65D).func_72326_a(mirror.func_174813_aQ().func_186662_g(0.35D))) {
			return true;
		}
		double dx = npc.func_226277_ct_() - center.field_72450_a;
		double dz = npc.func_226281_cx_() - center.field_72449_c;
		double attackRadius = 7.300000000000001D;
		boolean horizontal = dx * dx + dz * dz <= attackRadius * attackRadius;
		boolean vertical = npc.func_174813_aQ().field_72337_e >= center.field_72448_b - 0.75D
				&& npc.func_174813_aQ().field_72338_b <= center.field_72448_b + 6.7D + 0.75D;
		return horizontal && vertical;
	}
	/**
	 * Scans all loaded entities for a live dust beam whose render owner is this exact NPC object.
	 */
	private static boolean hasActiveDustBeam(ShinobiNpcEntity.CustomEntity npc) {
		if (npc == null || !(npc.field_70170_p instanceof ServerWorld)) {
			return false;
		}
		return ((ServerWorld) npc.field_70170_p).getEntities().anyMatch(entity -> entity instanceof KekkeiJutsuEntities.DustBeamEntity
				&& entity.func_70089_S() && ((KekkeiJutsuEntities.DustBeamEntity) entity).getRenderOwner() == npc);
	}
	/**
	 * Tsuchikage by the tsuchikage_boss template id or the boss_dust archetype.
	 */
	private static boolean isTsuchikageBoss(ShinobiNpcEntity.CustomEntity npc, ShinobiNpcTemplate template) {
		return npc != null && (TSUCHIKAGE_TEMPLATE_ID.equals(npc.getTemplateId()) || template != null && "boss_dust".equals(template.getArchetype()));
	}
	public static boolean isDustSpecialist(ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && isDustSpecialist(npc, npc.getTemplate());
	}
	/**
	 * Cancels any beam clash, clears the local hover state, then asks every live beam whose jutsu
	 * owner UUID is this NPC's to stop.
	 */
	public static void cancelDustChannel(ShinobiNpcEntity.CustomEntity npc) {
		if (npc == null)
			return;
		// Cancel any beam clash this NPC is part of, then its local hover state and its own beams.
		DustBeamClashService.cancelForOwner(npc);
		cancelDustChannelLocal(npc);
		if (!(npc.field_70170_p instanceof ServerWorld))
			return;
		UUID ownerId = npc.func_110124_au();
		Entity[] loaded = ((ServerWorld) npc.field_70170_p).getEntities()
				.filter(entity -> entity instanceof KekkeiJutsuEntities.DustBeamEntity)
				.toArray(Entity[]::new);
		for (Entity entity : loaded) {
			KekkeiJutsuEntities.DustBeamEntity beam = (KekkeiJutsuEntities.DustBeamEntity) entity;
			if (beam.func_70089_S() && ownerId.equals(beam.getJutsuOwnerUuid()))
				beam.requestStop();
		}
	}
	/**
	 * Removes all three dust keys together, which keeps the target/hover-Y pairing valid. Gravity
	 * is restored only when aerial movement is not active.
	 */
	public static void cancelDustChannelLocal(ShinobiNpcEntity.CustomEntity npc) {
		if (npc == null)
			return;
		CompoundNBT data = npc.getPersistentData();
		data.func_82580_o(FORCED_DUST_CLASH_TARGET_KEY);
		data.func_82580_o(FORCED_DUST_CLASH_HOVER_Y_KEY);
		data.func_82580_o(DUST_BEAM_HOVERING_KEY);
		if (!NpcTacticalSpacingController.isAerialMovementActive(npc)) {
			npc.func_189654_d(false);
			npc.field_70143_R = 0F;
		}
	}
	/**
	 * Dust specialist by combat profile flag, the dust archetype, or Tsuchikage status. A null
	 * template is never a dust specialist.
	 */
	private static boolean isDustSpecialist(ShinobiNpcEntity.CustomEntity npc, ShinobiNpcTemplate template) {
		return template != null && (template.getCombatProfile().isDustSpecialist()
				|| "dust".equals(template.getArchetype()) || isTsuchikageBoss(npc, template));
	}
	private static boolean isShadowClone(ShinobiNpcEntity.CustomEntity npc, ShinobiNpcTemplate template) {
		return npc != null && ("shadow_clone".equals(npc.getTemplateId()) || "shadow_clone".equals(npc.getEncounterType()) || template != null && "shadow_clone".equals(template.getArchetype()));
	}
	private static boolean isForestNpc(ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && FOREST_ENCOUNTER_TYPE.equals(npc.getEncounterType());
	}
	/**
	 * The gate is open until the stored tick, for every squad NPC except the one that set it. For
	 * example, if NPC A sets it to tick 1000, then at tick 990 B only pursues while A may cast
	 * again. A missing until value reads as 0, meaning no gate.
	 */
	private static boolean isForestSquadJutsuGateActive(ShinobiNpcEntity.CustomEntity npc) {
		ServerPlayerEntity owner = getOwnerPlayer(npc);
		if (owner == null || !(npc.field_70170_p instanceof ServerWorld)) {
			return false;
		}
		CompoundNBT ownerData = owner.getPersistentData();
		long until = ownerData.func_74763_f(FOREST_OWNER_JUTSU_GATE_UNTIL_KEY);
		if (until <= ((ServerWorld) npc.field_70170_p).func_82737_E()) {
			return false;
		}
		return !ownerData.func_186855_b(FOREST_OWNER_JUTSU_GATE_CASTER_KEY)
				|| !ownerData.func_186857_a(FOREST_OWNER_JUTSU_GATE_CASTER_KEY).equals(npc.func_110124_au());
	}
	/**
	 * For example, recovery 20 gives max(55, 44) = 55, +35 for a major jutsu = 90, plus 0 to 29
	 * random, so the gate ends 90 to 119 ticks from now.
	 */
	private static void markForestSquadJutsuGate(ShinobiNpcEntity.CustomEntity npc, NpcJutsuDefinition definition,
			int recoveryTicks) {
		ServerPlayerEntity owner = getOwnerPlayer(npc);
		if (owner == null || !(npc.field_70170_p instanceof ServerWorld)) {
			return;
		}
		int baseGate = Math.max(FOREST_SQUAD_JUTSU_GATE_MIN_TICKS, recoveryTicks + 24);
		if (definition != null && definition.isMajor()) {
			baseGate += 35;
		}
		int gateTicks = baseGate + npc.func_70681_au().nextInt(FOREST_SQUAD_JUTSU_GATE_RANDOM_TICKS);
		CompoundNBT ownerData = owner.getPersistentData();
		ownerData.func_74772_a(FOREST_OWNER_JUTSU_GATE_UNTIL_KEY, ((ServerWorld) npc.field_70170_p).func_82737_E() + gateTicks);
		ownerData.func_186854_a(FOREST_OWNER_JUTSU_GATE_CASTER_KEY, npc.func_110124_au());
	}
	/**
	 * Keeps the cooldown counting down and approaches only beyond 3.2 blocks (10.24 squared),
	 * faster past 12 blocks (144 squared).
	 */
	private static void pursueDuringForestJutsuGate(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		if (npc == null || target == null) {
			return;
		}
		if (npc.getCastCooldown() > 0) {
			npc.setCastCooldown(npc.getCastCooldown() - 1);
		}
		npc.func_70671_ap().func_75651_a(target, 35F, 35F);
		double distanceSq = npc.func_70068_e(target);
		if (distanceSq > 10.240000000000002D) {
			NpcNavigationThrottle.moveToEntity(npc, target, distanceSq > 144D ? 1.28D : 1.12D, false);
		}
	}
	/**
	 * Removes finals NPCs whose owner is offline or in another world, and finals clones
	 * whose expiry time has passed. Returns true when the NPC was removed.
	 */
	private static boolean tickFinalsLifecycle(ShinobiNpcEntity.CustomEntity npc) {
		if (npc == null || !ChuninExamStorySystem.isFinalsNpc(npc)
				|| !(npc.field_70170_p instanceof ServerWorld)) {
			return false;
		}
		ServerPlayerEntity owner = getOwnerPlayer(npc);
		if (owner == null || owner.field_70170_p != npc.field_70170_p) {
			npc.func_70106_y();
			return true;
		}
		if (!ChuninExamStorySystem.isFinalsCloneNpc(npc)) {
			return false;
		}
		// A missing or zero expiry never removes the clone.
		long expiresAt = npc.getPersistentData().func_74763_f(
				"iceeramen_finals_clone_expires_at");
		if (expiresAt > 0L
				&& ((ServerWorld) npc.field_70170_p).func_82737_E() >= expiresAt) {
			npc.func_70106_y();
			return true;
		}
		return false;
	}
	private static boolean isFinalsCombatTarget(ShinobiNpcEntity.CustomEntity npc,
			LivingEntity target) {
		if (npc == null || target == null || !target.func_70089_S())
			return false;
		ServerPlayerEntity owner = getOwnerPlayer(npc);
		// Finals NPCs fight only their owner.
		return owner != null && target == owner;
	}
	/**
	 * Resolves the owner UUID through the server's player list. It returns null for a missing UUID
	 * or a non-server world.
	 */
	private static ServerPlayerEntity getOwnerPlayer(ShinobiNpcEntity.CustomEntity npc) {
		if (npc == null || !(npc.field_70170_p instanceof ServerWorld)) {
			return null;
		}
		UUID ownerId = npc.getOwnerUUID();
		if (ownerId == null) {
			return null;
		}
		return ((ServerWorld) npc.field_70170_p).func_73046_m().func_184103_al().func_177451_a(ownerId);
	}
	/**
	 * Every jutsu id with the dust_primitive_world_ prefix counts as dust.
	 */
	private static boolean isDustDefinition(NpcJutsuDefinition definition) {
		return definition.getId().startsWith("dust_primitive_world_");
	}
	/**
	 * Only the cylinder and drill ids count as beams.
	 */
	private static boolean isDustBeamDefinition(NpcJutsuDefinition definition) {
		String id = definition.getId();
		return "dust_primitive_world_cylinder".equals(id) || "dust_primitive_world_drill".equals(id);
	}
	/**
	 * Casts a block ray from 86% of eye height to 55% of the target's height, led by 4× the
	 * target's motion. The line is clear on a miss or a hit within 1.2 blocks (1.44 squared) of
	 * that point; for example, a target moving 0.25 per tick is aimed 1 block ahead.
	 */
	private static boolean hasClearDustBeamLine(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		if (npc == null || target == null)
			return false;
		Vector3d eye = npc.func_213303_ch().func_72441_c(0D, npc.func_70047_e() * 0.86D, 0D);
		Vector3d targetPoint = target.func_213303_ch().func_72441_c(0D, target.func_213302_cg() * 0.55D, 0D)
				.func_178787_e(target.func_213322_ci().func_186678_a(4D));
		BlockRayTraceResult result = npc.field_70170_p.func_217299_a(new RayTraceContext(eye, targetPoint,
				RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, npc));
		if (result == null || result.func_216346_c() == RayTraceResult.Type.MISS)
			return true;
		// A block hit within 1.2 blocks of the aim point still counts as a clear line.
		return result.func_216347_e().func_72436_e(targetPoint) <= 1.44D;
	}
}
