/*
 * Keeps a damage-absorbing stone shell on a living entity, with the shell's durability and timing
 * stored in the entity's persistent NBT next to a "rock_armor" status from StatusController.
 * activate computes a capacity, writes it and starts the status; handleLivingHurt takes incoming
 * damage off that durability; tick shatters the shell once the status lapses or durability is
 * gone. readShieldState checks the shared NBT on every server-side read and throws on malformed or
 * partial data. Shattering sends feedback, may start a fixed break cooldown for server players,
 * and then clears every key. sync pushes a visual update after each change.
 */
package net.mcreator.iceeramen.systems.progression;

import net.mcreator.iceeramen.systems.jutsu.ElementalJutsuDamage;
import net.mcreator.iceeramen.systems.jutsu.FrogKumiteSystem;
import net.minecraft.block.Blocks;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.particles.BlockParticleData;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public final class RockArmorSystem {

	public static final String REQUIREMENT_ID = "earth_release_rock_armor";

	public static final String CURRENT_KEY = "iceeramen_rock_armor_current";

	public static final String MAX_KEY = "iceeramen_rock_armor_max";

	public static final String FORMATION_TICK_KEY = "iceeramen_rock_armor_formation_tick";

	public static final String HIT_TICK_KEY = "iceeramen_rock_armor_hit_tick";

	/**
	 * 400 ticks, which is 20 seconds at the game's 20 ticks per second.
	 */
	public static final int PLAYER_DURATION_TICKS = 20 * 20;

	/**
	 * 1000 ticks, the 50 seconds promised in DESCRIPTION; startBreakCooldown applies it when a
	 * server player's shell shatters.
	 */
	public static final int BREAK_COOLDOWN_TICKS = 20 * 50;

	/**
	 * Lower clamp bound for calculateMaxAbsorb, so every new shell starts with at least 20
	 * durability.
	 */
	public static final double BASE_ABSORB = 20.0D;

	public static final double MAX_ABSORB = 40.0D;

	/**
	 * Stores the tick of the last "cracking" message so that maybeWarnLow sends at most one every
	 * 60 ticks.
	 */
	private static final String LOW_WARNING_TICK_KEY = "iceeramen_rock_armor_low_warning_tick";

	/**
	 * Boolean marker set once the delayed second particle burst has played, so tick fires that
	 * burst only once per shell.
	 */
	private static final String SECOND_FORMATION_WAVE_KEY = "iceeramen_rock_armor_second_wave_done";

	public static final double FORTITUDE_ABSORB_PER_POINT = 0.50D;

	public static final double CHAKRA_ABSORB_PER_POINT = 0.20D;

	private static final double LOW_WARNING_RATIO = 0.25D;

	private static final int SECOND_FORMATION_WAVE_DELAY = 6;

	private static final BlockParticleData ROCK_PARTICLE = new BlockParticleData(ParticleTypes.field_197611_d,
			Blocks.field_150348_b.func_176223_P());

	/**
	 * NBT tag type id used with func_150297_b to require that the second-wave marker is a byte.
	 */
	private static final int TAG_BYTE = 1;

	/**
	 * Tag type id passed to func_150297_b so that any numeric tag type passes the check in
	 * getRequiredDurability and getRequiredTick.
	 */
	private static final int TAG_ANY_NUMERIC = 99;

	public static final String DESCRIPTION = "Forms a stone shell that absorbs damage, cannot be refreshed while active, and enters a 50-second cooldown when it ends.";

	private RockArmorSystem() {
	}

	/**
	 * Returns false without changing anything when called on the client side or while a shell is
	 * already active, so an existing shell is never refreshed. Stale hit, warning and second-wave
	 * keys are removed first, so the new shell's visuals and warnings start from scratch.
	 */
	public static boolean activate(LivingEntity entity, int durationTicks) {
		if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K) {
			return false;
		}
		if (isActive(entity)) {
			return false;
		}

		double max = calculateMaxAbsorb(entity);
		CompoundNBT data = entity.getPersistentData();
		data.func_74780_a(CURRENT_KEY, max);
		data.func_74780_a(MAX_KEY, max);
		data.func_74768_a(FORMATION_TICK_KEY, entity.field_70173_aa);
		data.func_82580_o(LOW_WARNING_TICK_KEY);
		data.func_82580_o(HIT_TICK_KEY);
		data.func_82580_o(SECOND_FORMATION_WAVE_KEY);

		// Any non-positive duration is passed to StatusController as -1, not as the raw value.
		int duration = durationTicks > 0 ? durationTicks : -1;
		StatusController.activate(entity, "rock_armor", duration, 0, REQUIREMENT_ID);
		spawnActivationParticles(entity);
		sendStatus(entity, "Rock Armor formed: " + (int) Math.ceil(max) + " durability.");
		sync(entity);
		return true;
	}

	/**
	 * Data present but the status gone means the status expired, so the shell shatters and starts
	 * the break cooldown. The call to readShieldState throws if the status is active but no
	 * durability data exists.
	 */
	public static void tick(LivingEntity entity) {
		if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K) {
			return;
		}

		boolean active = isStatusActive(entity);
		ShieldState state = readShieldState(entity, "Rock Armor tick", active);
		if (!state.present) {
			return;
		}

		if (!active) {
			shatter(entity, true);
			return;
		}

		double max = state.max;
		double current = state.current;
		if (max <= 0.0D || current <= 0.0D) {
			shatter(entity, true);
			return;
		}
		// readShieldState already rejects this case on the server; the check here repeats it
		// before any second-wave work.
		if (current > max) {
			throw new IllegalStateException("Rock Armor tick found current durability above max: " + current + " > " + max
					+ ".");
		}

		maybeSpawnSecondFormationWave(entity, entity.getPersistentData());
	}

	/**
	 * Worked example: durability 12 and a hit of 15 give 12 absorbed and 3 left over, so the shell
	 * shatters and the event goes on with 3. Durability 30 and a hit of 8 leave 22 and cancel the
	 * event.
	 */
	public static void handleLivingHurt(LivingHurtEvent event) {
		if (event == null || event.getEntityLiving() == null || event.getAmount() <= 0.0F) {
			return;
		}

		LivingEntity entity = event.getEntityLiving();
		if (!canAbsorb(entity, event.getSource())) {
			return;
		}

		CompoundNBT data = entity.getPersistentData();
		ShieldState state = readShieldState(entity, "Rock Armor damage absorb", true);
		double current = state.current;
		double max = state.max;
		// Only reachable when current is exactly zero, because canAbsorb already required both
		// values to be positive.
		if (current <= 0.0D || max <= 0.0D) {
			clear(entity, false);
			return;
		}

		double incoming = event.getAmount();
		double absorbed = Math.min(current, incoming);
		double remainingShield = current - absorbed;
		double leftoverDamage = incoming - absorbed;

		// The hit tick is written even when the shell is about to shatter; shatter then clears it
		// together with the other keys.
		data.func_74780_a(CURRENT_KEY, Math.max(0.0D, remainingShield));
		data.func_74768_a(HIT_TICK_KEY, entity.field_70173_aa);
		spawnHitParticles(entity, absorbed, remainingShield <= 0.0D);

		if (remainingShield <= 0.0D) {
			shatter(entity, true);
		} else {
			maybeWarnLow(entity, remainingShield, max);
			sync(entity);
		}

		// Leftover damage of 0.01 or less counts as fully absorbed, the same tolerance that
		// wouldFullyAbsorb uses. The event is canceled and its amount is also zeroed.
		if (leftoverDamage <= 0.01D) {
			event.setCanceled(true);
			event.setAmount(0.0F);
		} else {
			event.setAmount((float) leftoverDamage);
		}
	}

	/**
	 * The removeEffect argument is not read. The status is cleared only if it is still active, so
	 * calling this after expiry only removes the NBT keys and re-syncs.
	 */
	public static void clear(LivingEntity entity, boolean removeEffect) {
		if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K) {
			return;
		}

		CompoundNBT data = entity.getPersistentData();
		data.func_82580_o(CURRENT_KEY);
		data.func_82580_o(MAX_KEY);
		data.func_82580_o(FORMATION_TICK_KEY);
		data.func_82580_o(HIT_TICK_KEY);
		data.func_82580_o(LOW_WARNING_TICK_KEY);
		data.func_82580_o(SECOND_FORMATION_WAVE_KEY);
		if (isStatusActive(entity)) {
			StatusController.clear(entity, "rock_armor");
		}
		sync(entity);
	}

	/**
	 * Shatters with the break cooldown, so cancelling the shell for an exclusive jutsu costs the
	 * same 50 seconds as losing it to damage.
	 */
	public static void cancelForExclusiveJutsu(LivingEntity entity) {
		if (isActive(entity)) {
			shatter(entity, true);
		}
	}

	/**
	 * Returns zero whenever the status is inactive, even if durability data is still stored.
	 */
	public static double getCurrent(LivingEntity entity) {
		ShieldState state = readShieldState(entity, "Rock Armor current lookup", false);
		return state.active ? state.current : 0.0D;
	}

	public static double getMax(LivingEntity entity) {
		ShieldState state = readShieldState(entity, "Rock Armor max lookup", false);
		return state.active ? state.max : 0.0D;
	}

	/**
	 * Needs the status and also positive current and max values; activate relies on this to refuse
	 * a refresh.
	 */
	public static boolean isActive(LivingEntity entity) {
		ShieldState state = readShieldState(entity, "Rock Armor active lookup", false);
		return state.active && state.current > 0.0D && state.max > 0.0D;
	}

	/**
	 * Rejects NaN, infinite and non-positive amounts. With durability 10, a hit of 10.005 still
	 * counts as fully absorbed because of the 0.01 tolerance.
	 */
	public static boolean wouldFullyAbsorb(LivingEntity entity, DamageSource source, float incomingAmount) {
		if (!Float.isFinite(incomingAmount) || incomingAmount <= 0.0F || !canAbsorb(entity, source)) {
			return false;
		}

		ShieldState state = readShieldState(entity, "Rock Armor priority check", true);
		return state.present && state.current + 0.01D >= incomingAmount;
	}

	public static boolean canPotentiallyAbsorb(LivingEntity entity, DamageSource source) {
		return canAbsorb(entity, source);
	}

	/**
	 * Returns 0 when the status is inactive; otherwise getRequiredTick validates the stored
	 * formation tick before returning it.
	 */
	public static int getFormationTick(LivingEntity entity) {
		ShieldState state = readShieldState(entity, "Rock Armor formation tick lookup", false);
		if (!state.active) {
			return 0;
		}
		return getRequiredTick(entity.getPersistentData(), FORMATION_TICK_KEY, "Rock Armor formation tick");
	}

	public static int getHitTick(LivingEntity entity) {
		ShieldState state = readShieldState(entity, "Rock Armor hit tick lookup", false);
		if (!state.active) {
			return 0;
		}
		CompoundNBT data = entity.getPersistentData();
		// A missing hit tick means the shell has not been hit yet and reads as 0.
		return data.func_74764_b(HIT_TICK_KEY) ? getRequiredTick(data, HIT_TICK_KEY, "Rock Armor hit tick") : 0;
	}

	/**
	 * Player example: fortitude 10 and chakra 20 give 20 + 5 + 4 = 29; fortitude 40 and chakra 20
	 * give 44, clamped to 40. Non-players get 0.12 per point of func_110138_aP, floored at zero,
	 * so a value of 50 gives 26.
	 */
	private static double calculateMaxAbsorb(LivingEntity entity) {
		if (entity instanceof PlayerEntity) {
			double fortitude = ShinobiBuildSystem.getEffectiveStat(entity, "fortitude");
			double chakra = ShinobiBuildSystem.getEffectiveStat(entity, "chakra");
			return clamp(BASE_ABSORB + fortitude * FORTITUDE_ABSORB_PER_POINT + chakra * CHAKRA_ABSORB_PER_POINT,
					BASE_ABSORB, MAX_ABSORB);
		}
		return clamp(BASE_ABSORB + Math.max(0.0F, entity.func_110138_aP()) * 0.12D, BASE_ABSORB, MAX_ABSORB);
	}

	private static boolean canAbsorb(LivingEntity entity, DamageSource source) {
		// The soul-removal and frog-punch exclusions are checked before the null and side checks,
		// so they take priority over every other condition.
		if (ElementalJutsuDamage.isSoulRemoval(source)) {
			return false;
		}
		if (FrogKumiteSystem.isPunch(source, entity)) {
			return false;
		}
		if (entity == null || source == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K) {
			return false;
		}
		if (!isStatusActive(entity)) {
			return false;
		}
		// Three specific DamageSource constants, water drowning and sources flagged by
		// func_76357_e all bypass the shell.
		if (source == DamageSource.field_76380_i || source == DamageSource.field_76366_f
				|| source == DamageSource.field_76369_e || ElementalJutsuDamage.isWaterDrowning(source)
				|| source.func_76357_e()) {
			return false;
		}
		ShieldState state = readShieldState(entity, "Rock Armor absorption state", true);
		return state.present && state.current > 0.0D && state.max > 0.0D;
	}

	/**
	 * Any single key counts as present, so a partial record is sent on to readShieldState's
	 * stricter checks, which throw on it.
	 */
	private static boolean hasAnyShieldData(CompoundNBT data) {
		return data != null && (data.func_74764_b(CURRENT_KEY) || data.func_74764_b(MAX_KEY)
				|| data.func_74764_b(FORMATION_TICK_KEY) || data.func_74764_b(HIT_TICK_KEY)
				|| data.func_74764_b(LOW_WARNING_TICK_KEY) || data.func_74764_b(SECOND_FORMATION_WAVE_KEY));
	}

	private static boolean isStatusActive(LivingEntity entity) {
		return entity != null && StatusController.isActive(entity, "rock_armor");
	}

	/**
	 * Only warns at 25% durability or less: max 40 and current 10 warns, current 10.5 does not.
	 * When no warning tick is stored, the last warning counts as tick 0, so no warning is sent
	 * before the entity's tick counter reaches 60.
	 */
	private static void maybeWarnLow(LivingEntity entity, double current, double max) {
		if (max <= 0.0D || current / max > LOW_WARNING_RATIO) {
			return;
		}
		CompoundNBT data = entity.getPersistentData();
		int last = data.func_74764_b(LOW_WARNING_TICK_KEY) ? getRequiredTick(data, LOW_WARNING_TICK_KEY, "Rock Armor low-warning tick") : 0;
		if (entity.field_70173_aa - last < 60) {
			return;
		}
		data.func_74768_a(LOW_WARNING_TICK_KEY, entity.field_70173_aa);
		sendStatus(entity, "Rock Armor cracking: " + (int) Math.ceil(current) + " durability left.");
	}

	private static void shatter(LivingEntity entity, boolean startBreakCooldown) {
		if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K) {
			return;
		}
		// Particles, the message and the cooldown all come before clear, while the entity's state
		// is still intact; clear then removes every key and syncs.
		spawnBreakParticles(entity);
		sendStatus(entity, "Rock Armor shattered.");
		if (startBreakCooldown) {
			startBreakCooldown(entity);
		}
		clear(entity, true);
	}

	/**
	 * Only server players receive the cooldown; other entities can re-form the shell as soon as it
	 * breaks. A missing registry entry throws instead of failing silently.
	 */
	private static void startBreakCooldown(LivingEntity entity) {
		if (!(entity instanceof ServerPlayerEntity)) {
			return;
		}
		ServerPlayerEntity player = (ServerPlayerEntity) entity;
		JutsuRequirement requirement = JutsuRequirementRegistry.get(REQUIREMENT_ID);
		if (requirement == null) {
			throw new IllegalStateException("Rock Armor break cooldown requires a registered jutsu requirement.");
		}
		JutsuCombatService.setModernCooldownFixed(player, findAssignedRockArmorSlot(player), requirement,
				BREAK_COOLDOWN_TICKS);
	}

	/**
	 * Searches combat slots 1 to 8 for the Rock Armor requirement and returns 0 when none holds
	 * it.
	 */
	private static int findAssignedRockArmorSlot(ServerPlayerEntity player) {
		for (int slot = 1; slot <= 8; slot++) {
			if (REQUIREMENT_ID.equals(ShinobiBuildSystem.getCombatSlot(player, slot))) {
				return slot;
			}
		}
		return 0;
	}

	private static void maybeSpawnSecondFormationWave(LivingEntity entity, CompoundNBT data) {
		// The marker is checked for type before it is read, so a wrongly typed tag throws here
		// instead of being taken as true or false.
		if (data.func_74764_b(SECOND_FORMATION_WAVE_KEY) && !data.func_150297_b(SECOND_FORMATION_WAVE_KEY, TAG_BYTE)) {
			throw new IllegalStateException("Rock Armor second formation marker must be boolean.");
		}
		if (data.func_74767_n(SECOND_FORMATION_WAVE_KEY)) {
			return;
		}

		int formedTick = getRequiredTick(data, FORMATION_TICK_KEY, "Rock Armor formation tick");
		// A formation tick of 0 never gets a second wave. Otherwise the wave plays on the first
		// tick that is at least 6 ticks after formation.
		if (formedTick <= 0 || entity.field_70173_aa - formedTick < SECOND_FORMATION_WAVE_DELAY) {
			return;
		}

		data.func_74757_a(SECOND_FORMATION_WAVE_KEY, true);
		spawnSecondaryFormationParticles(entity);
	}

	private static void spawnActivationParticles(LivingEntity entity) {
		if (entity.field_70170_p instanceof ServerWorld) {
			ServerWorld world = (ServerWorld) entity.field_70170_p;
			world.func_195598_a(ROCK_PARTICLE, entity.func_226277_ct_(), entity.func_226278_cu_() + 0.15D,
					entity.func_226281_cx_(), 30, 0.45D, 0.20D, 0.45D, 0.08D);
			world.func_195598_a(ROCK_PARTICLE, entity.func_226277_ct_(), entity.func_226278_cu_() + 0.90D,
					entity.func_226281_cx_(), 42, 0.50D, 0.75D, 0.50D, 0.07D);
			world.func_184148_a(null, entity.func_226277_ct_(), entity.func_226278_cu_(), entity.func_226281_cx_(),
					SoundEvents.field_187845_fY, SoundCategory.PLAYERS, 0.70F, 0.82F);
			world.func_184148_a(null, entity.func_226277_ct_(), entity.func_226278_cu_() + 0.80D,
					entity.func_226281_cx_(), SoundEvents.field_187587_bZ, SoundCategory.PLAYERS, 0.45F, 0.55F);
		}
	}

	// Follow-up burst shown a few ticks after the shell forms.
	private static void spawnSecondaryFormationParticles(LivingEntity entity) {
		if (entity.field_70170_p instanceof ServerWorld) {
			ServerWorld world = (ServerWorld) entity.field_70170_p;
			world.func_195598_a(ROCK_PARTICLE, entity.func_226277_ct_(), entity.func_226278_cu_() + 1.15D,
					entity.func_226281_cx_(), 38, 0.48D, 0.45D, 0.48D, 0.045D);
			world.func_195598_a(ROCK_PARTICLE, entity.func_226277_ct_(), entity.func_226278_cu_() + 1.65D,
					entity.func_226281_cx_(), 18, 0.30D, 0.20D, 0.30D, 0.035D);
			world.func_184148_a(null, entity.func_226277_ct_(), entity.func_226278_cu_() + 1.0D,
					entity.func_226281_cx_(), SoundEvents.field_187845_fY, SoundCategory.PLAYERS, 0.42F, 1.18F);
		}
	}

	// Hit bursts scale with the damage absorbed; a breaking hit uses a larger, faster burst.
	private static void spawnHitParticles(LivingEntity entity, double absorbed, boolean broken) {
		if (entity.field_70170_p instanceof ServerWorld) {
			ServerWorld world = (ServerWorld) entity.field_70170_p;
			// Count example: 5 absorbed gives 8 + 7 = 15. Small hits are raised to at least 10 and
			// large ones capped at 26, for example 20 absorbed gives 36, capped to 26. A breaking
			// hit always uses 42.
			int count = broken ? 42 : Math.max(10, Math.min(26, 8 + (int) Math.ceil(absorbed * 1.4D)));
			world.func_195598_a(ROCK_PARTICLE, entity.func_226277_ct_(), entity.func_226278_cu_() + 1.0D,
					entity.func_226281_cx_(), count, 0.55D, 0.75D, 0.55D, broken ? 0.12D : 0.05D);
			world.func_184148_a(null, entity.func_226277_ct_(), entity.func_226278_cu_(), entity.func_226281_cx_(),
					broken ? SoundEvents.field_187835_fT : SoundEvents.field_187843_fX, SoundCategory.PLAYERS,
					broken ? 0.90F : 0.45F, broken ? 0.72F : 0.95F);
		}
	}

	private static void spawnBreakParticles(LivingEntity entity) {
		if (entity.field_70170_p instanceof ServerWorld) {
			ServerWorld world = (ServerWorld) entity.field_70170_p;
			world.func_195598_a(ROCK_PARTICLE, entity.func_226277_ct_(), entity.func_226278_cu_() + 1.0D,
					entity.func_226281_cx_(), 58, 0.70D, 0.90D, 0.70D, 0.14D);
		}
	}

	private static void sendStatus(LivingEntity entity, String msg) {
		if (entity instanceof ServerPlayerEntity) {
			((ServerPlayerEntity) entity).func_146105_b(new StringTextComponent(msg), true);
		}
	}

	/**
	 * Called after every durability or lifecycle change so that observers see the current shell
	 * state.
	 */
	private static void sync(LivingEntity entity) {
		IceeMenuNetwork.sendRockArmorVisual(entity);
	}

	/**
	 * Returns the inactive snapshot unless the status is active and both durability values are
	 * positive; a missing hit tick becomes 0.
	 */
	static VisualSnapshot createVisualSnapshot(LivingEntity entity) {
		ShieldState state = readShieldState(entity, "Rock Armor visual snapshot", false);
		if (!state.active || state.current <= 0.0D || state.max <= 0.0D) {
			return VisualSnapshot.inactive();
		}

		CompoundNBT data = entity.getPersistentData();
		int formationTick = getRequiredTick(data, FORMATION_TICK_KEY, "Rock Armor visual formation tick");
		int hitTick = data.func_74764_b(HIT_TICK_KEY) ? getRequiredTick(data, HIT_TICK_KEY, "Rock Armor visual hit tick") : 0;
		return new VisualSnapshot(true, state.current, state.max, formationTick, hitTick);
	}

	/**
	 * Immutable copy of the values needed to draw the shell: durability, capacity and the
	 * formation and last-hit ticks.
	 */
	static final class VisualSnapshot {

		final boolean active;

		final double current;

		final double max;

		final int formationTick;

		final int hitTick;

		private VisualSnapshot(boolean active, double current, double max, int formationTick, int hitTick) {
			this.active = active;
			this.current = current;
			this.max = max;
			this.formationTick = formationTick;
			this.hitTick = hitTick;
		}

		private static VisualSnapshot inactive() {
			return new VisualSnapshot(false, 0.0D, 0.0D, 0, 0);
		}
	}

	private static double clamp(double val, double min, double max) {
		return Math.max(min, Math.min(max, val));
	}

	// Reads the shield state, rejecting malformed Rock Armor data on the server side.
	private static ShieldState readShieldState(LivingEntity entity, String source, boolean requireActiveState) {
		// A null entity throws only for callers that need an active shell; lookups get an inactive
		// state.
		if (entity == null) {
			if (requireActiveState) {
				throw new IllegalArgumentException(source + " requires a living entity.");
			}
			return ShieldState.inactive();
		}

		// On the client side no validation happens: negative values are raised to zero, and the
		// shell counts as present if either value is positive.
		if (entity.field_70170_p != null && entity.field_70170_p.field_72995_K) {
			boolean active = isStatusActive(entity);
			double current = Math.max(0.0D, entity.getPersistentData().func_74769_h(CURRENT_KEY));
			double max = Math.max(0.0D, entity.getPersistentData().func_74769_h(MAX_KEY));
			return new ShieldState(current > 0.0D || max > 0.0D, active, current, max);
		}

		CompoundNBT data = entity.getPersistentData();
		boolean active = isStatusActive(entity);
		boolean present = hasAnyShieldData(data);
		// Missing data is allowed only when the status is also inactive and the caller does not
		// need an active shell.
		if (!present) {
			if (requireActiveState || active) {
				throw new IllegalStateException(source + " requires Rock Armor durability state.");
			}
			return ShieldState.inactive();
		}

		if (!data.func_74764_b(CURRENT_KEY) || !data.func_74764_b(MAX_KEY) || !data.func_74764_b(FORMATION_TICK_KEY)) {
			throw new IllegalStateException(source + " requires current, max, and formation tick Rock Armor state.");
		}

		double current = getRequiredDurability(data, CURRENT_KEY, "Rock Armor current durability");
		double max = getRequiredDurability(data, MAX_KEY, "Rock Armor max durability");
		if (max <= 0.0D) {
			throw new IllegalStateException(source + " requires positive max durability.");
		}
		if (current < 0.0D) {
			throw new IllegalStateException(source + " contains negative current durability: " + current + ".");
		}
		if (current > max) {
			throw new IllegalStateException(source + " contains current durability above max: " + current + " > " + max
					+ ".");
		}
		// These calls only validate the optional and required tick keys; their return values are
		// dropped, and any malformed value throws here.
		getRequiredTick(data, FORMATION_TICK_KEY, "Rock Armor formation tick");
		if (data.func_74764_b(HIT_TICK_KEY)) {
			getRequiredTick(data, HIT_TICK_KEY, "Rock Armor hit tick");
		}
		if (data.func_74764_b(LOW_WARNING_TICK_KEY)) {
			getRequiredTick(data, LOW_WARNING_TICK_KEY, "Rock Armor low-warning tick");
		}
		if (data.func_74764_b(SECOND_FORMATION_WAVE_KEY) && !data.func_150297_b(SECOND_FORMATION_WAVE_KEY, TAG_BYTE)) {
			throw new IllegalStateException("Rock Armor second formation marker must be boolean.");
		}
		return new ShieldState(true, active, current, max);
	}

	/**
	 * Accepts any numeric tag type but rejects NaN and infinite values, which keeps the later
	 * range checks meaningful.
	 */
	private static double getRequiredDurability(CompoundNBT data, String key, String label) {
		if (!data.func_150297_b(key, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException(label + " must be numeric.");
		}
		double value = data.func_74769_h(key);
		if (!Double.isFinite(value)) {
			throw new IllegalStateException(label + " must be finite.");
		}
		return value;
	}

	private static int getRequiredTick(CompoundNBT data, String key, String label) {
		if (!data.func_150297_b(key, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException(label + " must be numeric.");
		}
		double value = data.func_74769_h(key);
		// The value is read as a double first, so fractions, negatives and values beyond int range
		// are rejected before the int read. For example, 12.5 or -3 throws, while 12.0 returns 12.
		if (!Double.isFinite(value) || value < 0.0D || Math.floor(value) != value || value > Integer.MAX_VALUE) {
			throw new IllegalStateException(label + " must be a non-negative whole tick in integer range: " + value + ".");
		}
		return data.func_74762_e(key);
	}

	/**
	 * Result of readShieldState. present means durability data exists; active reflects the
	 * StatusController status, and each is checked on its own.
	 */
	private static final class ShieldState {

		private final boolean present;

		private final boolean active;

		private final double current;

		private final double max;

		private ShieldState(boolean present, boolean active, double current, double max) {
			this.present = present;
			this.active = active;
			this.current = current;
			this.max = max;
		}

		private static ShieldState inactive() {
			return new ShieldState(false, false, 0.0D, 0.0D);
		}
	}
}
