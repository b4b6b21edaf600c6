/*
 * Runs the per-tick combat choreography for one active Severing Bonds attempt, in which the NPCs
 * Naruto, Sakura and Sai fight the owning player. `tick` first refreshes Naruto's clones and
 * points every NPC at the owner. It then advances the attempt's phase, cycling pressure, encircle,
 * assault and recovery, and drives each NPC's movement, melee and jutsu for the current phase. All
 * timers, counters and Sakura's rush stage live on the `SeveringBondsAttempt`, and every change to
 * them is followed by `markSeveringBondsDirty` on the world data. Per-NPC melee cooldowns and
 * marks sit in each entity's persistent data, and all particles and sounds are sent only to the
 * owner.
 */
package net.mcreator.iceeramen.systems.clanmissions;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.particle.WindAirPuffParticle;
import net.mcreator.iceeramen.particle.WindAirSmokeParticle;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.jutsu.PhoenixFlowerCastHelper;
import net.mcreator.iceeramen.systems.jutsu.WaterDragonCastHelper;
import net.mcreator.iceeramen.systems.missions.NpcModernJutsuAdapters;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcSpawnSafety;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.particles.BasicParticleType;
import net.minecraft.particles.IParticleData;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.particles.RedstoneParticleData;
import net.minecraft.util.EntityDamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.registries.ForgeRegistries;

final class SeveringBondsCoordinator {
	/**
	 * Phase ids stored on the attempt. Without the early encircle exit, `tick` steps them in order
	 * 0→1→2→3 and back to 0, one step per tick at most.
	 */
	static final int PHASE_PRESSURE = 0;
	static final int PHASE_ENCIRCLE = 1;
	static final int PHASE_ASSAULT = 2;
	static final int PHASE_RECOVERY = 3;
	/**
	 * Phase lengths in ticks. `setPhase` turns each one into the attempt's phase-until tick.
	 */
	private static final int PRESSURE_TICKS = 180;
	private static final int ENCIRCLE_TICKS = 80;
	private static final int ASSAULT_TICKS = 120;
	private static final int RECOVERY_TICKS = 100;
	private static final int MAX_CLONES = 2;
	private static final int CLONE_LIFETIME_TICKS = 480;
	private static final int HEAL_COOLDOWN_TICKS = 400;
	private static final int MAX_HEALS = 3;
	/**
	 * Sai's Phoenix Flower may only start between 20 and 150 ticks into the 180-tick pressure
	 * phase. Each cast blocks further casts for 70 ticks and blocks any other Sai jutsu or melee
	 * for 28.
	 */
	private static final int SAI_PHOENIX_FIRST_CAST_TICK = 20;
	private static final int SAI_PHOENIX_LAST_CAST_TICK = 150;
	private static final int SAI_PHOENIX_COOLDOWN_TICKS = 70;
	private static final int SAI_PHOENIX_RECOVERY_TICKS = 28;
	private static final int SAI_WATER_DRAGON_FIRST_CAST_TICK = 20;
	private static final int SAI_WATER_DRAGON_COOLDOWN_TICKS = 145;
	private static final int SAI_WATER_DRAGON_RECOVERY_TICKS = 40;
	/**
	 * Stages of Sakura's cherry blossom rush, stored on the attempt: idle, then a 10-tick windup,
	 * then up to 20 ticks of charging.
	 */
	private static final int SAKURA_RUSH_IDLE = 0;
	private static final int SAKURA_RUSH_WINDUP = 1;
	private static final int SAKURA_RUSH_ACTIVE = 2;
	private static final int SAKURA_RUSH_ASSAULT_START_TICK = 70;
	private static final int SAKURA_RUSH_WINDUP_TICKS = 10;
	private static final int SAKURA_RUSH_ACTIVE_TICKS = 20;
	private static final int SAKURA_RUSH_COOLDOWN_TICKS = 400;
	private static final double SAKURA_RUSH_SPEED = 1.65D;
	private static final double SAKURA_RUSH_HIT_RANGE = 3.0D;
	private static final double SAKURA_RUSH_DAMAGE_MULTIPLIER = 1.35D;
	private static final double SAKURA_RUSH_HORIZONTAL_KNOCKBACK = 1.25D;
	private static final double SAKURA_RUSH_VERTICAL_KNOCKBACK = 0.32D;
	private static final ResourceLocation SAKURA_RUSH_ACTION_ID = new ResourceLocation("iceeramen", "severing_sakura_cherry_blossom_rush");
	/**
	 * Damage type name made of the action id's two parts joined by an underscore.
	 */
	private static final String SAKURA_RUSH_DAMAGE_TYPE = SAKURA_RUSH_ACTION_ID.func_110624_b() + "_" + SAKURA_RUSH_ACTION_ID.func_110623_a();
	/**
	 * Persistent-data keys kept on the NPC entities themselves, so these cooldowns and marks
	 * belong to each entity and not to the attempt.
	 */
	private static final String NEXT_MELEE_KEY = "iceeramen_severing_next_melee";
	private static final String RASENGAN_BUSY_UNTIL_KEY = "iceeramen_severing_rasengan_busy_until";
	private static final String CLONE_EXPIRES_KEY = "iceeramen_severing_clone_expires";
	private static final String CLONE_SIDE_KEY = "iceeramen_severing_clone_side";
	private static final String BODY_FLICKER_PHASE_KEY = "iceeramen_severing_body_flicker_phase";
	private static final ResourceLocation MYSTICAL_PALM_ID = new ResourceLocation("iceeramen", "mystical_palm");

	private SeveringBondsCoordinator() {
	}

	/**
	 * Entry point, run once per tick for the attempt. Any NPC argument may be null, and `clones`
	 * holds the clone entities the caller resolved for this attempt.
	 */
	static void tick(ServerWorld world, ServerPlayerEntity owner, ClanMissionWorldData data, ClanMissionWorldData.SeveringBondsAttempt attempt,
			@Nullable ShinobiNpcEntity.CustomEntity naruto, @Nullable ShinobiNpcEntity.CustomEntity sakura, @Nullable ShinobiNpcEntity.CustomEntity sai,
			List<ShinobiNpcEntity.CustomEntity> clones) {
		if (world == null || owner == null || attempt == null || !attempt.isActive())
			return;
		long now = world.func_82737_E();
		// Clones are processed first, so the live count passed to `pressure` already excludes
		// clones removed this tick.
		List<ShinobiNpcEntity.CustomEntity> liveClones = tickClones(world, owner, data, attempt, naruto, clones, now);
		setOwnerTarget(naruto, owner);
		setOwnerTarget(sakura, owner);
		setOwnerTarget(sai, owner);
		int phase = attempt.getPhase();
		// Encircle can end early once every living NPC has reached its encircle spot. The timeout
		// check is repeated here because the else branch below never sees the encircle phase.
		if (phase == PHASE_ENCIRCLE && (encircleReady(owner, naruto, sakura, sai) || now >= attempt.getPhaseUntilTick())) {
			setPhase(attempt, data, PHASE_ASSAULT, now, ASSAULT_TICKS);
			phase = PHASE_ASSAULT;
		} else if (now >= attempt.getPhaseUntilTick()) {
			if (phase == PHASE_PRESSURE)
				setPhase(attempt, data, PHASE_ENCIRCLE, now, ENCIRCLE_TICKS);
			else if (phase == PHASE_ASSAULT)
				setPhase(attempt, data, PHASE_RECOVERY, now, RECOVERY_TICKS);
			else if (phase == PHASE_RECOVERY) {
				attempt.incrementFormationCycle();
				setPhase(attempt, data, PHASE_PRESSURE, now, PRESSURE_TICKS);
			}
			// The attempt is re-read so the rest of this tick acts on the new phase.
			phase = attempt.getPhase();
		}
		// Formation axes come from the owner's horizontal look direction. A near-vertical look
		// falls back to +X. `left` rotates forward by a quarter turn, so forward (1,0,0) gives
		// left (0,0,1).
		Vector3d forward = horizontal(owner.func_70040_Z());
		if (forward.func_189985_c() < 0.0001D)
			forward = new Vector3d(1.0D, 0.0D, 0.0D);
		forward = forward.func_72432_b();
		Vector3d left = new Vector3d(-forward.field_72449_c, 0.0D, forward.field_72450_a);
		Vector3d ownerPos = owner.func_213303_ch();
		// Healing is only tried in assault and recovery. When `trySakuraHeal` returns true, Sakura
		// is healing or walking to a patient, and her formation moves below are skipped.
		boolean sakuraSupporting = (phase == PHASE_ASSAULT || phase == PHASE_RECOVERY)
				&& trySakuraHeal(world, owner, data, attempt, sakura, naruto, sai, now);
		// A rush left unfinished when assault ends is cancelled, so it cannot resume in a later
		// assault.
		if (phase != PHASE_ASSAULT && attempt.getSakuraRushStage() != SAKURA_RUSH_IDLE)
			cancelSakuraRush(sakura, data, attempt);
		if (phase == PHASE_PRESSURE)
			pressure(world, owner, data, attempt, naruto, sakura, sai, liveClones, ownerPos, forward, left, now, sakuraSupporting);
		else if (phase == PHASE_ENCIRCLE) {
			// Encircle spots are Naruto 5 blocks ahead, Sai 5 behind, and Sakura 9 to the left and
			// 2 back. `encircleReady` checks these same spots.
			move(naruto, ownerPos.func_178787_e(forward.func_186678_a(5.0D)), 1.18D);
			move(sai, ownerPos.func_178788_d(forward.func_186678_a(5.0D)), 1.22D);
			if (!sakuraSupporting)
				move(sakura, ownerPos.func_178787_e(left.func_186678_a(9.0D)).func_178788_d(forward.func_186678_a(2.0D)), 1.12D);
		} else if (phase == PHASE_ASSAULT)
			assault(world, owner, data, attempt, naruto, sakura, sai, ownerPos, forward, left, now, sakuraSupporting);
		else {
			// In recovery Naruto and Sai drop back behind the owner, while Sai can still open with
			// Water Dragon.
			move(naruto, ownerPos.func_178788_d(forward.func_186678_a(6.0D)).func_178787_e(left.func_186678_a(2.5D)), 1.1D);
			move(sai, ownerPos.func_178788_d(forward.func_186678_a(5.0D)).func_178788_d(left.func_186678_a(5.0D)), 1.14D);
			// Water Dragon needs 20 ticks into recovery, an expired cooldown and jutsu recovery,
			// jutsu use allowed, a squared distance of 36 to 900 (6 to 30 blocks) and line of
			// sight. Timers are only set when the helper reports a cast.
			long recoveryAge = Math.max(0L, now - attempt.getPhaseStartedTick());
			if (sai != null && recoveryAge >= SAI_WATER_DRAGON_FIRST_CAST_TICK && now >= attempt.getNextSaiWaterDragonTick()
					&& now >= attempt.getSaiJutsuRecoveryUntilTick() && canUseJutsu(sai) && sai.func_70068_e(owner) >= 36.0D
					&& sai.func_70068_e(owner) <= 900.0D && sai.func_70635_at().func_75522_a(owner)
					&& WaterDragonCastHelper.castSeveringBondsNpc(world, sai, owner)) {
				attempt.setNextSaiWaterDragonTick(now + SAI_WATER_DRAGON_COOLDOWN_TICKS);
				attempt.setSaiJutsuRecoveryUntilTick(now + SAI_WATER_DRAGON_RECOVERY_TICKS);
				data.markSeveringBondsDirty();
			}
			if (!sakuraSupporting)
				move(sakura, ownerPos.func_178788_d(forward.func_186678_a(10.0D)).func_178787_e(left.func_186678_a(2.0D)), 1.08D);
		}
	}

	/**
	 * Pressure phase. Naruto crowds the owner, Sai flanks and casts Phoenix Flower, and Sakura
	 * hangs back unless she is supporting. Naruto also tops clones up to `MAX_CLONES`.
	 */
	private static void pressure(ServerWorld world, ServerPlayerEntity owner, ClanMissionWorldData data, ClanMissionWorldData.SeveringBondsAttempt attempt,
			@Nullable ShinobiNpcEntity.CustomEntity naruto, @Nullable ShinobiNpcEntity.CustomEntity sakura, @Nullable ShinobiNpcEntity.CustomEntity sai,
			List<ShinobiNpcEntity.CustomEntity> clones, Vector3d ownerPos, Vector3d forward, Vector3d left, long now, boolean sakuraSupporting) {
		move(naruto, ownerPos.func_178787_e(forward.func_186678_a(2.8D)), 1.2D);
		tryMelee(naruto, owner, now, 22);
		// The flank side comes from the parity of seed plus formation cycle, so it alternates
		// every cycle. For example, seed 4 and cycle 1 give 5, which is odd, so the side is -1.
		double side = ((attempt.getSeed() + attempt.getFormationCycle()) & 1L) == 0L ? 1.0D : -1.0D;
		move(sai, ownerPos.func_178788_d(forward.func_186678_a(2.0D)).func_178787_e(left.func_186678_a(6.0D * side)), 1.2D);
		long phaseAge = Math.max(0L, now - attempt.getPhaseStartedTick());
		boolean saiRecovering = now < attempt.getSaiJutsuRecoveryUntilTick();
		// The cast needs a squared distance of 25 to 676 (5 to 26 blocks) and line of sight, and
		// it only counts if the helper returns true.
		if (sai != null && phaseAge >= SAI_PHOENIX_FIRST_CAST_TICK && phaseAge <= SAI_PHOENIX_LAST_CAST_TICK && now >= attempt.getNextSaiPhoenixTick() && !saiRecovering
				&& canUseJutsu(sai) && sai.func_70068_e(owner) >= 25.0D && sai.func_70068_e(owner) <= 676.0D && sai.func_70635_at().func_75522_a(owner)
				&& PhoenixFlowerCastHelper.castSeveringBondsNpc(sai, owner)) {
			attempt.setNextSaiPhoenixTick(now + SAI_PHOENIX_COOLDOWN_TICKS);
			attempt.setSaiJutsuRecoveryUntilTick(now + SAI_PHOENIX_RECOVERY_TICKS);
			data.markSeveringBondsDirty();
			// This is set right after a cast, so Sai does not also melee on the same tick.
			saiRecovering = true;
		}
		// Sai only swings when within 3.4 blocks. `tryMelee` itself still needs 3.2.
		if (!saiRecovering && sai != null && sai.func_70068_e(owner) <= 3.4D * 3.4D) {
			tryMelee(sai, owner, now, 18);
		}
		if (!sakuraSupporting)
			move(sakura, ownerPos.func_178788_d(forward.func_186678_a(9.5D)).func_178788_d(left.func_186678_a(3.0D * side)), 1.08D);
		// Clone attempts are spaced 100 ticks apart whether or not a spawn succeeds. Only the
		// missing count is requested.
		if (naruto != null && clones.size() < MAX_CLONES && now >= attempt.getNextCloneTick() && canUseJutsu(naruto)) {
			spawnClones(world, owner, data, attempt, naruto, MAX_CLONES - clones.size(), now);
			attempt.setNextCloneTick(now + 100L);
			data.markSeveringBondsDirty();
		}
	}

	/**
	 * Assault phase. Naruto uses Rasengan and melee, Sakura's rush takes priority over Sai's
	 * flicker strike and Sakura's own melee, and Sakura's melee also waits for tick 70.
	 */
	private static void assault(ServerWorld world, ServerPlayerEntity owner, ClanMissionWorldData data, ClanMissionWorldData.SeveringBondsAttempt attempt,
			@Nullable ShinobiNpcEntity.CustomEntity naruto, @Nullable ShinobiNpcEntity.CustomEntity sakura, @Nullable ShinobiNpcEntity.CustomEntity sai,
			Vector3d ownerPos, Vector3d forward, Vector3d left, long now, boolean sakuraSupporting) {
		long phaseAge = Math.max(0L, now - attempt.getPhaseStartedTick());
		// Rasengan needs a squared distance of at most 144 (12 blocks) and line of sight. On
		// success the next cast waits 440 ticks and Naruto is marked busy for 130 ticks (60 + 70).
		if (naruto != null && now >= attempt.getNextRasenganTick() && canUseJutsu(naruto) && naruto.func_70068_e(owner) <= 144.0D
				&& naruto.func_70635_at().func_75522_a(owner)
				&& NpcModernJutsuAdapters.missionRasengan(world, naruto, owner)) {
			attempt.setNextRasenganTick(now + 440L);
			naruto.getPersistentData().func_74772_a(RASENGAN_BUSY_UNTIL_KEY, now + 60L + 70L);
			data.markSeveringBondsDirty();
		}
		// While Naruto's busy mark lies after `now`, he is neither moved nor sent to melee here.
		if (naruto != null && naruto.getPersistentData().func_74763_f(RASENGAN_BUSY_UNTIL_KEY) <= now) {
			move(naruto, ownerPos.func_178787_e(forward.func_186678_a(2.0D)), 1.23D);
			tryMelee(naruto, owner, now, 24);
		}
		// The rush handler runs every assault tick. Its true result keeps Sai and Sakura from
		// their normal strikes this tick.
		boolean sakuraRushBusy = tickSakuraRush(world, owner, data, attempt, sakura, now, phaseAge, sakuraSupporting);
		Vector3d saiStrikePoint = ownerPos.func_178788_d(forward.func_186678_a(2.2D));
		// Sai strikes from 20 ticks in. He first tries one body flicker to the strike point, then
		// paths there as well.
		if (!sakuraRushBusy && sai != null && phaseAge >= 20L && now >= attempt.getNextSaiMeleeTick()) {
			tryBodyFlickerReposition(world, owner, sai, saiStrikePoint, attempt.getPhaseStartedTick());
			move(sai, saiStrikePoint, 1.26D);
			// `nextSaiMeleeTick` only advances on a landed hit. Misses are still throttled by the
			// per-entity cooldown inside `tryMelee`.
			if (tryMelee(sai, owner, now, 18)) {
				attempt.setNextSaiMeleeTick(now + 36L);
				data.markSeveringBondsDirty();
			}
		}
		Vector3d sakuraStrikePoint = ownerPos.func_178787_e(left.func_186678_a(2.8D));
		// Sakura's plain melee is gated by tick 70, the same gate as the rush, and it uses a
		// 30-tick swing cooldown plus a 100-tick hit spacing.
		if (!sakuraSupporting && !sakuraRushBusy && sakura != null && phaseAge >= SAKURA_RUSH_ASSAULT_START_TICK && now >= attempt.getNextSakuraMeleeTick()) {
			move(sakura, sakuraStrikePoint, 1.2D);
			if (tryMelee(sakura, owner, now, 30)) {
				attempt.setNextSakuraMeleeTick(now + 100L);
				data.markSeveringBondsDirty();
			}
		}
	}

	/**
	 * Advances Sakura's rush state machine by one tick. It returns true when the rush used up
	 * Sakura's action this tick, and false when she is free for normal behaviour.
	 */
	private static boolean tickSakuraRush(ServerWorld world, ServerPlayerEntity owner, ClanMissionWorldData data,
			ClanMissionWorldData.SeveringBondsAttempt attempt, @Nullable ShinobiNpcEntity.CustomEntity sakura, long now, long phaseAge, boolean sakuraSupporting) {
		int stage = attempt.getSakuraRushStage();
		// An absent or dead Sakura, or one that is healing, drops any rush and leaves control to
		// the caller.
		if (sakura == null || !sakura.func_70089_S() || sakuraSupporting) {
			if (stage != SAKURA_RUSH_IDLE)
				cancelSakuraRush(sakura, data, attempt);
			return false;
		}
		// Being rooted or silenced mid-rush cancels it. It returns true so nothing else drives her
		// on this tick.
		if (stage != SAKURA_RUSH_IDLE && !canUseJutsu(sakura)) {
			cancelSakuraRush(sakura, data, attempt);
			return true;
		}
		if (stage == SAKURA_RUSH_IDLE) {
			if (phaseAge < SAKURA_RUSH_ASSAULT_START_TICK || now < attempt.getNextSakuraRushTick())
				return false;
			// A rush can start at most once per formation cycle, and only within a squared
			// distance of 196 (14 blocks) with line of sight.
			if (attempt.getSakuraRushCycle() == attempt.getFormationCycle() || !canUseJutsu(sakura)
					|| sakura.func_70068_e(owner) > 196.0D || !sakura.func_70635_at().func_75522_a(owner))
				return false;
			sakura.func_70661_as().func_75499_g();
			sakura.func_213317_d(Vector3d.field_186680_a);
			attempt.setSakuraRushStage(SAKURA_RUSH_WINDUP);
			attempt.setSakuraRushStageUntilTick(now + SAKURA_RUSH_WINDUP_TICKS);
			attempt.setSakuraRushCycle(attempt.getFormationCycle());
			// The 400-tick cooldown is counted from the start of the windup, not from the end of
			// the rush.
			attempt.setNextSakuraRushTick(now + SAKURA_RUSH_COOLDOWN_TICKS);
			data.markSeveringBondsDirty();
			ownerParticle(world, owner, new RedstoneParticleData(1.0F, 0.18F, 0.46F, 1.25F), sakura.func_226277_ct_(), sakura.func_226278_cu_() + 1.0D,
					sakura.func_226281_cx_(), 22, 0.34D, 0.58D, 0.34D, 0.02D);
			ownerSound(owner, SoundEvents.field_187730_dW, SoundCategory.HOSTILE, sakura.func_213303_ch(), 0.55F, 1.25F);
			return true;
		}
		// During windup Sakura stands still facing the owner until the stage timer runs out, then
		// switches to the 20-tick charge.
		if (stage == SAKURA_RUSH_WINDUP) {
			sakura.func_70661_as().func_75499_g();
			sakura.func_213317_d(Vector3d.field_186680_a);
			sakura.func_70671_ap().func_75651_a(owner, 45.0F, 45.0F);
			ownerParticle(world, owner, new RedstoneParticleData(1.0F, 0.22F, 0.52F, 0.9F), sakura.func_226277_ct_(), sakura.func_226278_cu_() + 0.9D,
					sakura.func_226281_cx_(), 4, 0.24D, 0.42D, 0.24D, 0.01D);
			if (now < attempt.getSakuraRushStageUntilTick())
				return true;
			attempt.setSakuraRushStage(SAKURA_RUSH_ACTIVE);
			attempt.setSakuraRushStageUntilTick(now + SAKURA_RUSH_ACTIVE_TICKS);
			data.markSeveringBondsDirty();
			ownerSound(owner, SoundEvents.field_187727_dV, SoundCategory.HOSTILE, sakura.func_213303_ch(), 0.72F, 0.82F);
			return true;
		}
		// A charge that times out without contact ends the rush, and her next plain melee waits 20
		// ticks.
		if (now >= attempt.getSakuraRushStageUntilTick()) {
			finishSakuraRush(data, attempt, now + SAKURA_RUSH_ACTIVE_TICKS);
			return true;
		}
		move(sakura, owner.func_213303_ch(), SAKURA_RUSH_SPEED);
		sakura.func_70671_ap().func_75651_a(owner, 60.0F, 60.0F);
		// Trail particles are sent only on even game ticks.
		if ((now & 1L) == 0L) {
			ownerParticle(world, owner, new RedstoneParticleData(1.0F, 0.16F, 0.42F, 0.82F), sakura.func_226277_ct_(), sakura.func_226278_cu_() + 0.72D,
					sakura.func_226281_cx_(), 5, 0.20D, 0.28D, 0.20D, 0.025D);
			ownerParticle(world, owner, WindAirSmokeParticle.smoke(0xF5A7C8FF, 0.14F, 8, 210, 0.002F), sakura.func_226277_ct_(), sakura.func_226278_cu_() + 0.62D,
					sakura.func_226281_cx_(), 3, 0.18D, 0.22D, 0.18D, 0.016D);
		}
		// The charge keeps going until she is within 3 blocks and can see the owner.
		if (sakura.func_70068_e(owner) > SAKURA_RUSH_HIT_RANGE * SAKURA_RUSH_HIT_RANGE || !sakura.func_70635_at().func_75522_a(owner))
			return true;
		// A rooted owner is not struck. The charge simply continues until its timer expires.
		if (CombatControlStatusSystem.isMovementRooted(owner))
			return true;
		sakura.func_70661_as().func_75499_g();
		sakura.func_184609_a(Hand.MAIN_HAND);
		// Damage is Sakura's attack attribute times 1.35, so an attack of 6 deals 8.1.
		float damage = (float) (sakura.func_233637_b_(Attributes.field_233823_f_) * SAKURA_RUSH_DAMAGE_MULTIPLIER);
		boolean authorized = ClanMissionSystem.canAffect(sakura, owner);
		// For an allowed hit the owner's value saved as `previousHurtResistantTime` is zeroed so
		// the rush damage is applied. If the damage is still refused, the value is restored and
		// the charge continues.
		int previousHurtResistantTime = owner.field_70172_ad;
		if (authorized)
			owner.field_70172_ad = 0;
		// When `canAffect` refuses, no damage is attempted and the rush ends below as if it had
		// connected.
		boolean hit = authorized && owner.func_70097_a(new EntityDamageSource(SAKURA_RUSH_DAMAGE_TYPE, sakura), damage);
		if (authorized && !hit) {
			owner.field_70172_ad = previousHurtResistantTime;
			return true;
		}
		if (hit) {
			// Knockback points from Sakura to the owner horizontally. It falls back to Sakura's
			// look direction, then to +X, when the vector is too short to normalise.
			Vector3d direction = horizontal(owner.func_213303_ch().func_178788_d(sakura.func_213303_ch()));
			if (direction.func_189985_c() < 0.0001D)
				direction = horizontal(sakura.func_70040_Z());
			if (direction.func_189985_c() < 0.0001D)
				direction = new Vector3d(1.0D, 0.0D, 0.0D);
			direction = direction.func_72432_b();
			owner.func_213293_j(direction.field_72450_a * SAKURA_RUSH_HORIZONTAL_KNOCKBACK, SAKURA_RUSH_VERTICAL_KNOCKBACK,
					direction.field_72449_c * SAKURA_RUSH_HORIZONTAL_KNOCKBACK);
			owner.field_70133_I = true;
			owner.field_70143_R = 0.0F;
			ownerParticle(world, owner, ParticleTypes.field_197614_g, owner.func_226277_ct_(), owner.func_226278_cu_() + 0.9D, owner.func_226281_cx_(), 22, 0.50D,
					0.62D, 0.50D, 0.14D);
			ownerParticle(world, owner, ParticleTypes.field_197615_h, owner.func_226277_ct_(), owner.func_226278_cu_() + 1.0D, owner.func_226281_cx_(), 12, 0.36D,
					0.46D, 0.36D, 0.08D);
			ownerParticle(world, owner, new RedstoneParticleData(1.0F, 0.12F, 0.36F, 1.45F), owner.func_226277_ct_(), owner.func_226278_cu_() + 0.9D,
					owner.func_226281_cx_(), 20, 0.44D, 0.54D, 0.44D, 0.045D);
			ownerSound(owner, SoundEvents.field_187727_dV, SoundCategory.HOSTILE, owner.func_213303_ch(), 0.9F, 0.72F);
			ownerSound(owner, SoundEvents.field_187596_cD, SoundCategory.HOSTILE, owner.func_213303_ch(), 0.72F, 1.18F);
		}
		// After a hit or a refused target, the rush ends and Sakura's next plain melee waits 60
		// ticks.
		finishSakuraRush(data, attempt, now + 60L);
		return true;
	}

	/**
	 * Resets the rush to idle and halts Sakura's path and motion. It does not touch the rush
	 * cooldown or cycle marker already set at windup.
	 */
	private static void cancelSakuraRush(@Nullable ShinobiNpcEntity.CustomEntity sakura, ClanMissionWorldData data, ClanMissionWorldData.SeveringBondsAttempt attempt) {
		if (sakura != null) {
			sakura.func_70661_as().func_75499_g();
			sakura.func_213317_d(Vector3d.field_186680_a);
		}
		attempt.setSakuraRushStage(SAKURA_RUSH_IDLE);
		attempt.setSakuraRushStageUntilTick(0L);
		data.markSeveringBondsDirty();
	}

	/**
	 * Ends a rush normally, returning to idle and scheduling Sakura's next plain melee.
	 */
	private static void finishSakuraRush(ClanMissionWorldData data, ClanMissionWorldData.SeveringBondsAttempt attempt, long nextMeleeTick) {
		attempt.setSakuraRushStage(SAKURA_RUSH_IDLE);
		attempt.setSakuraRushStageUntilTick(0L);
		attempt.setNextSakuraMeleeTick(nextMeleeTick);
		data.markSeveringBondsDirty();
	}

	/**
	 * Heals the lowest-health living member of the trio, up to 3 times per attempt, 400 ticks
	 * apart. A heal is only done when that member is below 60% health and within 6 blocks in
	 * sight. Otherwise Sakura walks to the member and the method still returns true.
	 */
	private static boolean trySakuraHeal(ServerWorld world, ServerPlayerEntity owner, ClanMissionWorldData data, ClanMissionWorldData.SeveringBondsAttempt attempt,
			@Nullable ShinobiNpcEntity.CustomEntity sakura, @Nullable ShinobiNpcEntity.CustomEntity naruto, @Nullable ShinobiNpcEntity.CustomEntity sai, long now) {
		if (sakura == null || !sakura.func_70089_S() || attempt.getHealUses() >= MAX_HEALS || now < attempt.getNextHealTick() || !canUseJutsu(sakura))
			return false;
		LivingEntity target = lowestHealthPercent(naruto, sakura, sai);
		// Max health is clamped to at least 1 to avoid division by zero. For example, 10 of 40
		// health is 0.25, which is below 0.60, so a heal proceeds.
		if (target == null || target.func_110143_aJ() / Math.max(1.0F, target.func_110138_aP()) >= 0.60F)
			return false;
		if (sakura.func_70068_e(target) > 36.0D || !sakura.func_70635_at().func_75522_a(target)) {
			move(sakura, target.func_213303_ch(), 1.18D);
			return true;
		}
		// Each heal restores 10% of the target's max health, so 4 for a target with 40 max health.
		float amount = target.func_110138_aP() * 0.10F;
		target.func_70691_i(amount);
		BasicParticleType mystical = mysticalPalmParticle();
		if (mystical != null) {
			ownerParticle(world, owner, mystical, target.func_226277_ct_(), target.func_226278_cu_() + target.func_213302_cg() * 0.6D,
					target.func_226281_cx_(), 24, 0.45D, 0.55D, 0.45D, 0.035D);
			ownerParticle(world, owner, mystical, sakura.func_226277_ct_(), sakura.func_226278_cu_() + 1.0D, sakura.func_226281_cx_(), 12, 0.30D, 0.45D, 0.30D,
					0.025D);
		}
		ownerSound(owner, SoundEvents.field_206941_N, SoundCategory.HOSTILE, target.func_213303_ch(), 0.55F, 1.35F);
		attempt.setHealUses(attempt.getHealUses() + 1);
		attempt.setNextHealTick(now + HEAL_COOLDOWN_TICKS);
		data.markSeveringBondsDirty();
		return true;
	}

	/**
	 * Returns the living candidate with the smallest health fraction, or null if none is alive.
	 * Ties keep the earlier argument.
	 */
	@Nullable
	private static LivingEntity lowestHealthPercent(@Nullable LivingEntity first, @Nullable LivingEntity second, @Nullable LivingEntity third) {
		LivingEntity result = null;
		float lowest = Float.MAX_VALUE;
		LivingEntity[] candidates = {first, second, third};
		for (LivingEntity candidate : candidates) {
			if (candidate == null || !candidate.func_70089_S())
				continue;
			float percent = candidate.func_110143_aJ() / Math.max(1.0F, candidate.func_110138_aP());
			if (percent < lowest) {
				lowest = percent;
				result = candidate;
			}
		}
		return result;
	}

	/**
	 * Looks the particle up in the registry on every use. A missing or non-basic entry yields
	 * null, and the heal then simply plays without it.
	 */
	@Nullable
	private static BasicParticleType mysticalPalmParticle() {
		Object particle = ForgeRegistries.PARTICLE_TYPES.getValue(MYSTICAL_PALM_ID);
		return particle instanceof BasicParticleType ? (BasicParticleType) particle : null;
	}

	/**
	 * Keeps clones alive and in formation, and returns only the survivors. A clone is removed when
	 * it is dead, when Naruto is absent or dead, or when its expiry tick has passed.
	 */
	private static List<ShinobiNpcEntity.CustomEntity> tickClones(ServerWorld world, ServerPlayerEntity owner, ClanMissionWorldData data,
			ClanMissionWorldData.SeveringBondsAttempt attempt, @Nullable ShinobiNpcEntity.CustomEntity naruto, List<ShinobiNpcEntity.CustomEntity> clones,
			long now) {
		List<ShinobiNpcEntity.CustomEntity> live = new ArrayList<>();
		for (ShinobiNpcEntity.CustomEntity clone : clones) {
			if (clone == null || !clone.func_70089_S() || naruto == null || !naruto.func_70089_S()
					|| clone.getPersistentData().func_74763_f(CLONE_EXPIRES_KEY) <= now) {
				if (clone != null) {
					poofClone(world, owner, clone);
					attempt.removeCloneId(clone.func_110124_au());
					clone.func_70106_y();
				}
				// The dirty mark is set for every dropped entry, null ones included.
				data.markSeveringBondsDirty();
				continue;
			}
			// Each tick the clone's max-health attribute is forced to 1 and its health capped at
			// 1, so any hit finishes it.
			clone.func_110148_a(Attributes.field_233818_a_).func_111128_a(1.0D);
			if (clone.func_110143_aJ() > 1.0F)
				clone.func_70606_j(1.0F);
			setOwnerTarget(clone, owner);
			// The stored side decides whether the clone holds 3.5 blocks to the owner's left or
			// right, 1.8 blocks behind the owner.
			double sign = clone.getPersistentData().func_74762_e(CLONE_SIDE_KEY) < 0 ? -1.0D : 1.0D;
			Vector3d forward = horizontal(owner.func_70040_Z());
			if (forward.func_189985_c() < 0.0001D)
				forward = new Vector3d(1.0D, 0.0D, 0.0D);
			forward = forward.func_72432_b();
			Vector3d side = new Vector3d(-forward.field_72449_c, 0.0D, forward.field_72450_a).func_186678_a(3.5D * sign);
			move(clone, owner.func_213303_ch().func_178788_d(forward.func_186678_a(1.8D)).func_178787_e(side), 1.24D);
			tryMelee(clone, owner, now, 24);
			live.add(clone);
		}
		return live;
	}

	/**
	 * Spawns up to `count` one-health Naruto clones beside Naruto, each with a 480-tick lifetime.
	 * The template must exist and the attempt must have an id.
	 */
	private static void spawnClones(ServerWorld world, ServerPlayerEntity owner, ClanMissionWorldData data, ClanMissionWorldData.SeveringBondsAttempt attempt,
			ShinobiNpcEntity.CustomEntity naruto, int count, long now) {
		ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.get("sasuke_severing_bonds_naruto_clone");
		if (template == null || attempt.getAttemptId() == null)
			return;
		// The request is clamped against the ids already tracked. For example, one tracked id and
		// count 2 gives 1.
		int desired = Math.max(0, Math.min(MAX_CLONES - attempt.getCloneIds().size(), count));
		boolean negativeSideOccupied = false;
		boolean positiveSideOccupied = false;
		// Only tracked ids that still resolve to a living NPC mark their side as taken.
		for (UUID cloneId : attempt.getCloneIds()) {
			Entity existing = world.func_217461_a(cloneId);
			if (!(existing instanceof ShinobiNpcEntity.CustomEntity) || !existing.func_70089_S())
				continue;
			if (existing.getPersistentData().func_74762_e(CLONE_SIDE_KEY) < 0)
				negativeSideOccupied = true;
			else
				positiveSideOccupied = true;
		}
		for (int index = 0; index < desired; index++) {
			// The left-hand side (-1) is filled first, then +1. When both are taken, sides
			// alternate by index.
			int side = !negativeSideOccupied ? -1 : !positiveSideOccupied ? 1 : ((index & 1) == 0 ? -1 : 1);
			if (side < 0)
				negativeSideOccupied = true;
			else
				positiveSideOccupied = true;
			double sign = side;
			// The spawn offset mirrors with the side, so side -1 places the clone at Naruto's
			// position plus (-1.5, 0, +0.8).
			Vector3d pos = naruto.func_213303_ch().func_72441_c(sign * 1.5D, 0.0D, sign * -0.8D);
			ShinobiNpcEntity.CustomEntity clone = ShinobiNpcEntity.entity.func_200721_a(world);
			if (clone == null)
				continue;
			clone.func_70012_b(pos.field_72450_a, pos.field_72448_b, pos.field_72449_c, naruto.field_70177_z, 0.0F);
			clone.configure(template, attempt.getFixedLevel(), owner, "clan_mission_severing_bonds_clone");
			clone.setMissionContext(attempt.getAttemptId(), "iceeramen:sasuke_severing_bonds", "naruto_clone", teamId(attempt));
			clone.func_110148_a(Attributes.field_233818_a_).func_111128_a(1.0D);
			clone.func_70606_j(1.0F);
			clone.func_98053_h(false);
			clone.func_184642_a(EquipmentSlotType.MAINHAND, 0.0F);
			clone.getPersistentData().func_74772_a(CLONE_EXPIRES_KEY, now + CLONE_LIFETIME_TICKS);
			clone.getPersistentData().func_74768_a(CLONE_SIDE_KEY, side);
			clone.func_110163_bv();
			// The clone is tracked, and its puff shown, only if placement and world insertion both
			// succeed.
			if (ShinobiNpcSpawnSafety.placeForSpawn(world, clone, pos.field_72450_a, pos.field_72448_b, pos.field_72449_c, false, false)
					&& world.func_217376_c(clone)) {
				attempt.addCloneId(clone.func_110124_au());
				ownerParticle(world, owner, ParticleTypes.field_197613_f, clone.func_226277_ct_(), clone.func_226278_cu_() + 0.8D, clone.func_226281_cx_(),
						18, 0.45D, 0.45D, 0.45D, 0.04D);
			}
		}
		// The spawn sound plays even when no clone was added.
		ownerSound(owner, SoundEvents.field_187534_aX, SoundCategory.HOSTILE, naruto.func_213303_ch(), 0.45F, 1.45F);
		data.markSeveringBondsDirty();
	}

	/**
	 * True once each living NPC is within 2.5 blocks (6.25 squared) of its encircle spot. The
	 * spots repeat the ones used by the encircle moves in `tick`.
	 */
	private static boolean encircleReady(ServerPlayerEntity owner, @Nullable LivingEntity naruto, @Nullable LivingEntity sakura, @Nullable LivingEntity sai) {
		Vector3d forward = horizontal(owner.func_70040_Z());
		if (forward.func_189985_c() < 0.0001D)
			forward = new Vector3d(1.0D, 0.0D, 0.0D);
		forward = forward.func_72432_b();
		Vector3d left = new Vector3d(-forward.field_72449_c, 0.0D, forward.field_72450_a);
		Vector3d center = owner.func_213303_ch();
		return nearOrDead(naruto, center.func_178787_e(forward.func_186678_a(5.0D)))
				&& nearOrDead(sai, center.func_178788_d(forward.func_186678_a(5.0D)))
				&& nearOrDead(sakura, center.func_178787_e(left.func_186678_a(9.0D)).func_178788_d(forward.func_186678_a(2.0D)));
	}

	private static boolean nearOrDead(@Nullable LivingEntity actor, Vector3d position) {
		return actor == null || !actor.func_70089_S() || actor.func_213303_ch().func_72436_e(position) <= 6.25D;
	}

	/**
	 * Starts a phase at `now` with a deadline of `now` plus the duration, and marks the data
	 * dirty.
	 */
	private static void setPhase(ClanMissionWorldData.SeveringBondsAttempt attempt, ClanMissionWorldData data, int phase, long now, int duration) {
		attempt.setPhase(phase, now, now + duration);
		data.markSeveringBondsDirty();
	}

	/**
	 * Targets are reassigned only when they differ. The look-at call runs every tick regardless.
	 */
	private static void setOwnerTarget(@Nullable ShinobiNpcEntity.CustomEntity npc, ServerPlayerEntity owner) {
		if (npc == null || !npc.func_70089_S())
			return;
		if (npc.func_70638_az() != owner)
			npc.func_70624_b(owner);
		npc.func_70671_ap().func_75651_a(owner, 30.0F, 30.0F);
	}

	/**
	 * A rooted NPC is halted instead of moved. Otherwise a new path is issued every fourth tick of
	 * the NPC's own counter, or sooner when the navigator check holds.
	 */
	private static void move(@Nullable ShinobiNpcEntity.CustomEntity npc, Vector3d destination, double speed) {
		if (npc == null || !npc.func_70089_S())
			return;
		if (CombatControlStatusSystem.isMovementRooted(npc)) {
			npc.func_70661_as().func_75499_g();
			npc.func_213317_d(Vector3d.field_186680_a);
			return;
		}
		if ((npc.field_70173_aa & 3) == 0 || npc.func_70661_as().func_75500_f())
			npc.func_70661_as().func_75492_a(destination.field_72450_a, destination.field_72448_b, destination.field_72449_c, speed);
	}

	/**
	 * Teleports an NPC to the given point at the owner's height, at most once per phase because
	 * the phase start tick is stored as a mark. It requires a squared distance above 16 and up to
	 * 484 (4 to 22 blocks), line of sight, and a standable block.
	 */
	private static boolean tryBodyFlickerReposition(ServerWorld world, ServerPlayerEntity owner, ShinobiNpcEntity.CustomEntity npc, Vector3d destination,
			long phaseStartedTick) {
		if (world == null || owner == null || npc == null || !canUseJutsu(npc)
				|| npc.getPersistentData().func_74763_f(BODY_FLICKER_PHASE_KEY) == phaseStartedTick || npc.func_70068_e(owner) <= 16.0D
				|| npc.func_70068_e(owner) > 484.0D || !npc.func_70635_at().func_75522_a(owner))
			return false;
		BlockPos standing = new BlockPos(destination.field_72450_a, owner.func_226278_cu_(), destination.field_72449_c);
		if (!isSafeStandingPosition(world, standing))
			return false;
		Vector3d origin = npc.func_213303_ch();
		npc.func_70661_as().func_75499_g();
		npc.func_213317_d(Vector3d.field_186680_a);
		// The NPC lands on the block's centre, not on the exact destination.
		npc.func_70634_a(standing.func_177958_n() + 0.5D, standing.func_177956_o(), standing.func_177952_p() + 0.5D);
		npc.getPersistentData().func_74772_a(BODY_FLICKER_PHASE_KEY, phaseStartedTick);
		ownerBodyFlickerTrail(world, owner, origin, npc.func_213303_ch());
		return true;
	}

	/**
	 * Draws a particle line from start to end at about waist height. The step count is
	 * ceil(distance × 1.4) clamped to 2..7, so a 3-block jump gives ceil(4.2) = 5 steps and 6
	 * points.
	 */
	private static void ownerBodyFlickerTrail(ServerWorld world, ServerPlayerEntity owner, Vector3d origin, Vector3d destination) {
		Vector3d from = origin == null ? destination : origin;
		Vector3d to = destination == null ? from : destination;
		Vector3d travel = to.func_178788_d(from);
		int trailSteps = Math.max(2, Math.min(7, (int) Math.ceil(Math.sqrt(travel.func_189985_c()) * 1.4D)));
		for (int step = 0; step <= trailSteps; step++) {
			double progress = step / (double) trailSteps;
			Vector3d point = from.func_178787_e(travel.func_186678_a(progress)).func_72441_c(0.0D, 0.78D, 0.0D);
			double speed = 0.035D + progress * 0.035D;
			// The end point gets denser puffs, and particle speed grows along the trail.
			ownerParticle(world, owner, WindAirPuffParticle.particle, point.field_72450_a, point.field_72448_b, point.field_72449_c, step == trailSteps ? 7 : 3, 0.18D,
					0.18D, 0.18D, speed);
			ownerParticle(world, owner, WindAirSmokeParticle.smoke(0x72E8F8FF, 0.18F, 10, 230, 0.002F), point.field_72450_a, point.field_72448_b,
					point.field_72449_c, step == trailSteps ? 5 : 2, 0.14D, 0.16D, 0.14D, 0.018D);
		}
	}

	private static boolean isSafeStandingPosition(ServerWorld world, BlockPos pos) {
		return ShinobiNpcSpawnSafety.canStandAt(world, pos);
	}

	/**
	 * Effects only: it shows the vanish puff and sound to the owner. Removing the entity and its
	 * id is left to the caller.
	 */
	static void poofClone(ServerWorld world, @Nullable ServerPlayerEntity owner, ShinobiNpcEntity.CustomEntity clone) {
		if (world == null || owner == null || clone == null)
			return;
		ownerParticle(world, owner, ParticleTypes.field_197613_f, clone.func_226277_ct_(), clone.func_226278_cu_() + 0.8D, clone.func_226281_cx_(), 18,
				0.45D, 0.45D, 0.45D, 0.04D);
		ownerSound(owner, SoundEvents.field_187534_aX, SoundCategory.HOSTILE, clone.func_213303_ch(), 0.28F, 1.75F);
	}

	/**
	 * Sends particles to the owner alone and does nothing if the owner is in a different world.
	 */
	private static <T extends IParticleData> void ownerParticle(ServerWorld world, ServerPlayerEntity owner, T particle, double x, double y, double z,
			int count, double dx, double dy, double dz, double speed) {
		if (world == null || owner == null || particle == null || owner.field_70170_p != world)
			return;
		world.func_195600_a(owner, particle, false, x, y, z, count, dx, dy, dz, speed);
	}

	/**
	 * Plays the sound to the owner alone by sending a packet on the owner's connection, skipping
	 * when that connection is null.
	 */
	private static void ownerSound(ServerPlayerEntity owner, SoundEvent sound, SoundCategory category, Vector3d position, float volume, float pitch) {
		if (owner == null || owner.field_71135_a == null || sound == null || category == null || position == null)
			return;
		owner.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(sound, category, position.field_72450_a, position.field_72448_b,
				position.field_72449_c, volume, pitch));
	}

	/**
	 * A swing needs both entities alive, the attacker not rooted, a range of 3.2 blocks and an
	 * expired per-entity cooldown. The cooldown, at least 1 tick, is set whether or not the attack
	 * lands, and the result reports the attack call.
	 */
	private static boolean tryMelee(@Nullable ShinobiNpcEntity.CustomEntity npc, LivingEntity target, long now, int cooldownTicks) {
		if (npc == null || target == null || !npc.func_70089_S() || !target.func_70089_S() || CombatControlStatusSystem.isMovementRooted(npc)
				|| npc.func_70068_e(target) > 3.2D * 3.2D
				|| npc.getPersistentData().func_74763_f(NEXT_MELEE_KEY) > now)
			return false;
		npc.func_184609_a(Hand.MAIN_HAND);
		boolean hit = npc.func_70652_k(target);
		npc.getPersistentData().func_74772_a(NEXT_MELEE_KEY, now + Math.max(1, cooldownTicks));
		return hit;
	}

	/**
	 * Jutsu require the NPC to be alive, not rooted and not silenced.
	 */
	private static boolean canUseJutsu(ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && npc.func_70089_S() && !CombatControlStatusSystem.isMovementRooted(npc)
				&& !CombatControlStatusSystem.isJutsuSilenced(npc);
	}

	/**
	 * Drops the vertical component. A null input gives the zero vector, which callers then replace
	 * with +X.
	 */
	private static Vector3d horizontal(Vector3d value) {
		return value == null ? Vector3d.field_186680_a : new Vector3d(value.field_72450_a, 0.0D, value.field_72449_c);
	}

	/**
	 * Team id built from the owner id and the attempt id, with "pending" when there is no attempt
	 * id yet.
	 */
	private static String teamId(ClanMissionWorldData.SeveringBondsAttempt attempt) {
		UUID id = attempt == null ? null : attempt.getAttemptId();
		return "iceeramen:sasuke_severing_bonds:" + attempt.getOwnerId() + ":" + (id == null ? "pending" : id.toString());
	}
}
