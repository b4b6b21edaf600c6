/*
 * Forge event listeners that layer the shinobi stat build onto player and mob events. Each player
 * tick that passes the phase and world checks refreshes derived stats once every 20 ticks,
 * recovers chakra and advances rock armor, while non-player mobs get only the rock armor tick.
 * Hurt events run damage through a fixed chain of multipliers before rock armor sees the final
 * amount. Heal events scale player healing unless a medical bypass is consumed. Chakra recovery
 * keeps two tick counters in the player's persistent data, and reading a stored counter throws
 * unless it is a whole number inside its period.
 */
package net.mcreator.iceeramen.systems.progression;

import net.mcreator.iceeramen.particle.ChakraChargeSmokeParticle;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.jutsu.ElementalJutsuDamage;
import net.mcreator.iceeramen.systems.jutsu.HyugaJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ShinobiMeleeDamageHelper;
import net.mcreator.iceeramen.systems.jutsu.ShinobiMeleeHitContext;
import net.mcreator.iceeramen.systems.jutsu.TailedBeastModeSystem;
import net.mcreator.iceeramen.systems.jutsu.UchihaJutsuCastHelper;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.particles.BasicParticleType;
import net.minecraft.util.DamageSource;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public final class ShinobiStatEventHandler {
	/**
	 * Both counters are removed when their regen cannot run, so the next period starts from zero.
	 */
	private static final String CHAKRA_PASSIVE_REGEN_TICKS_KEY = "iceeramen_chakra_passive_regen_ticks";
	private static final String CHAKRA_CHARGE_TICKS_KEY = "iceeramen_chakra_charge_ticks";
	/**
	 * With 100 max chakra, passive regen gives 2.0 once every 140 ticks.
	 */
	private static final double PASSIVE_REGEN_FRACTION = 0.02; // 2% de chakra max, cada 7 segundos.
	private static final int PASSIVE_REGEN_PERIOD_TICKS = 7 * 20;
	private static final double BASE_CHARGE_REGEN_PERCENT = 2.0; // 2% de chakra max por 2s en crouch.
	private static final double CHAKRA_STAT_CHARGE_PERCENT_DIVISOR = 15.0; // cada +15 stat, +1% regen por 2s.
	private static final int CHARGE_REGEN_PERIOD_TICKS = 2 * 20;
	/**
	 * Used as the tag type so that any numeric tag matches, not one exact type.
	 */
	private static final int TAG_ANY_NUMERIC = 99;
	private ShinobiStatEventHandler() {
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Only the END phase runs, and only when the world check returns false.
		if (event.phase != TickEvent.Phase.END || event.player == null || event.player.field_70170_p.func_201670_d()) {
			return;
		}
		// Derived stats refresh once every 20 ticks, while chakra recovery below runs on every
		// tick.
		if (event.player.field_70173_aa % 20 == 0) {
			ShinobiBuildSystem.applyDerivedStats(event.player);
		}
		recoverChakra(event.player);
		RockArmorSystem.tick(event.player);
	}

	@SubscribeEvent
	public static void onLivingTick(LivingEvent.LivingUpdateEvent event) {
		if (event.getEntityLiving() == null || event.getEntityLiving() instanceof PlayerEntity) {
			return;
		}
		if (event.getEntityLiving().field_70170_p == null || event.getEntityLiving().field_70170_p.func_201670_d()) {
			return;
		}
		// Los jugadores se tickean en onPlayerTick.
		RockArmorSystem.tick(event.getEntityLiving());
	}
	/**
	 * Multipliers compound in a fixed order: either the genjutsu contest or strength, then
	 * Sharingan, then Byakugan; then the tailed beast jutsu bonus, then the victim's incoming
	 * multiplier. For example, 10 melee damage with a 1.5 strength multiplier and the Byakugan
	 * bonus becomes 10 × 1.5 × 1.30 = 19.5 before defender scaling.
	 */
	@SubscribeEvent
	public static void onLivingHurt(LivingHurtEvent event) {
		DamageSource damageSource = event.getSource();
		// The attacker comes from the melee context when there is one, otherwise from the damage
		// source, and is null if both are missing.
		ShinobiMeleeHitContext melee = ShinobiMeleeHitContext.from(event);
		Entity source = melee == null ? damageSource == null ? null : damageSource.func_76346_g()
				: melee.getAttacker();
		// Genjutsu damage takes only the contest multiplier and skips the strength and dojutsu
		// bonuses in the else branch.
		if (ElementalJutsuDamage.isGenjutsu(damageSource)) {
			event.setAmount((float) (event.getAmount() * GenjutsuContestSystem.getMultiplier(source,
					event.getEntityLiving())));
		} else if (shouldApplyStrengthDamageMultiplier(damageSource, source)
				&& (melee == null || melee.claim("shinobi_strength"))) {
			event.setAmount((float) (event.getAmount() * ShinobiBuildSystem.getDamageMultiplier(source)));
			// The Sharingan and Byakugan bonuses are nested, so they apply only on hits that
			// already took the strength multiplier. When a melee context exists, each bonus also
			// needs its own claim key to succeed.
			if (shouldApplySharinganM1Multiplier(damageSource, source)
					&& (melee == null || melee.claim("uchiha_sharingan_m1"))) {
				event.setAmount((float) (event.getAmount()
						* (1.0D + UchihaJutsuCastHelper.getSharinganM1DamageBonus(source))));
			}
			if (shouldApplyByakuganUnarmedM1Multiplier(damageSource, source)
					&& (melee == null || melee.claim("hyuga_byakugan_unarmed_m1"))) {
				event.setAmount((float) (event.getAmount() * 1.30D));
			}
		}
		// This uses ElementalJutsuDamage's jutsu check rather than the local prefix check, and it
		// casts only after confirming a server player.
		if (isServerPlayerJutsuDamage(damageSource, source)
				&& TailedBeastModeSystem.isActive((ServerPlayerEntity) source)) {
			event.setAmount(TailedBeastModeSystem.applyJutsuDamageBonus((ServerPlayerEntity) source, event.getAmount()));
		}
		if (event.getEntityLiving() instanceof PlayerEntity) {
			event.setAmount((float) (event.getAmount() * ShinobiBuildSystem.getIncomingDamageMultiplier(event.getEntityLiving())));
		}
		// Rock armor runs last so it sees the fully scaled amount.
		RockArmorSystem.handleLivingHurt(event);
	}

	/**
	 * True for player attackers on player melee or on prefix-based jutsu damage, but never for
	 * genjutsu.
	 */
	static boolean shouldApplyStrengthDamageMultiplier(DamageSource damageSource, Entity source) {
		if (!(source instanceof PlayerEntity) || ElementalJutsuDamage.isGenjutsu(damageSource)) {
			return false;
		}
		return ShinobiMeleeDamageHelper.isPlayerMelee(damageSource) || isPlayerJutsuDamage(damageSource, source);
	}

	static boolean shouldApplySharinganM1Multiplier(DamageSource damageSource, Entity source) {
		return source instanceof PlayerEntity && ShinobiMeleeDamageHelper.isPlayerMelee(damageSource)
				&& UchihaJutsuCastHelper.isSharinganActive(source);
	}

	static boolean shouldApplyByakuganUnarmedM1Multiplier(DamageSource damageSource, Entity source) {
		return source instanceof PlayerEntity && ShinobiMeleeDamageHelper.isPlayerMelee(damageSource)
				&& HyugaJutsuCastHelper.hasByakuganUnarmedM1Bonus(source);
	}

	static boolean isPlayerJutsuDamage(DamageSource damageSource, Entity source) {
		return source instanceof PlayerEntity && isJutsuDamage(damageSource)
				&& !ElementalJutsuDamage.isGenjutsu(damageSource);
	}

	static boolean isServerPlayerJutsuDamage(DamageSource damageSource, Entity source) {
		return source instanceof ServerPlayerEntity && ElementalJutsuDamage.isJutsuDamage(damageSource);
	}

	/**
	 * Because of short-circuiting, the bypass is consumed only for players. The build multiplier
	 * applies only when the bypass call returns false.
	 */
	@SubscribeEvent
	public static void onLivingHeal(LivingHealEvent event) {
		if (event.getEntityLiving() instanceof PlayerEntity
				&& !ServerHealingService.consumeMedicalMultiplierBypass(event)) {
			event.setAmount((float) (event.getAmount() * ShinobiBuildSystem.getHealingMultiplier(event.getEntityLiving())));
		}
	}

	/**
	 * Three sources are summed before a single restore: passive regen (suppressed while a server
	 * player has saturation points left), charge, and the saturation tick's recovery. Zero or
	 * negative max chakra returns early and leaves the counters untouched.
	 */
	private static void recoverChakra(PlayerEntity player) {
		double maxChakra = ShinobiBuildSystem.getMaxChakra(player);
		if (maxChakra <= 0.0D) {
			return;
		}
		CompoundNBT data = player.getPersistentData();
		double before = JutsuCombatService.getRawChakra(player, "chakra recovery");
		boolean chakraSaturated = player instanceof ServerPlayerEntity
				&& ChakraSaturationSystem.getRemainingPoints(player) > 0.0D;
		double recovery = chakraSaturated ? 0.0D : updatePassiveRegen(player, data, before, maxChakra);
		recovery += updateCrouchCharge(player, data, before, maxChakra);
		if (player instanceof ServerPlayerEntity) {
			recovery += ChakraSaturationSystem.consumeTickAndGetRecovery((ServerPlayerEntity) player, maxChakra);
		}
		double restored = JutsuCombatService.restoreRawChakra(player, recovery, maxChakra,
				"chakra recovery", false);
		// Example: before 12.7 and restored 0.5 gives 13.2, which crosses a whole number, so it
		// syncs even off the 10-tick beat. Nothing syncs when 0.0001 or less was restored.
		double current = before + restored;
		// Sincronizar cada 10 ticks O cada vez que cruza un entero completo o se fija al tope.
		if (restored > 0.0001D && (player.field_70173_aa % 10 == 0
				|| Math.floor(before) != Math.floor(current) || current >= maxChakra)) {
			JutsuCombatService.syncRawChakra(player, "chakra recovery sync");
		}
	}

	/**
	 * The counter is read and validated even when chakra is full, so a corrupt stored value throws
	 * before the reset.
	 */
	private static double updatePassiveRegen(PlayerEntity player, CompoundNBT data,
											 double currentChakra, double maxChakra) {
		int passiveTicks = readOptionalTickCounter(data, CHAKRA_PASSIVE_REGEN_TICKS_KEY,
				PASSIVE_REGEN_PERIOD_TICKS, "chakra passive regen counter");
		if (currentChakra >= maxChakra) {
			data.func_82580_o(CHAKRA_PASSIVE_REGEN_TICKS_KEY);
			return 0.0D;
		}
		passiveTicks++;
		double recovery = 0.0D;
		// The counter rises by one per tick and wraps by subtracting the period, so reaching 140
		// returns it to 0. That keeps it within 0..139, as readOptionalTickCounter requires.
		if (passiveTicks >= PASSIVE_REGEN_PERIOD_TICKS) {
			recovery = maxChakra * PASSIVE_REGEN_FRACTION;
			passiveTicks -= PASSIVE_REGEN_PERIOD_TICKS;
		}
		data.func_74768_a(CHAKRA_PASSIVE_REGEN_TICKS_KEY, passiveTicks);
		return recovery;
	}

	private static double updateCrouchCharge(PlayerEntity player, CompoundNBT data,
											 double currentChakra, double maxChakra) {
		// A block removes the counter before it is read, so a stored value goes unvalidated on
		// blocked ticks.
		if (CombatControlStatusSystem.isChakraChargeBlocked(player)) {
			data.func_82580_o(CHAKRA_CHARGE_TICKS_KEY);
			return 0.0D;
		}
		int chargeTicks = readOptionalTickCounter(data, CHAKRA_CHARGE_TICKS_KEY,
				CHARGE_REGEN_PERIOD_TICKS, "chakra charge counter");
		// Charging resets to zero whenever the player check fails or chakra is full.
		if (!player.func_225608_bj_() || currentChakra >= maxChakra) {
			data.func_82580_o(CHAKRA_CHARGE_TICKS_KEY);
			return 0.0D;
		}
		chargeTicks++;
		double recovery = 0.0D;
		if (chargeTicks >= CHARGE_REGEN_PERIOD_TICKS) {
			recovery = maxChakra * getChargeRegenFraction(player);
			chargeTicks -= CHARGE_REGEN_PERIOD_TICKS;
		}
		data.func_74768_a(CHAKRA_CHARGE_TICKS_KEY, chargeTicks);
		// Particles are attempted on every charging tick, and the helper throttles them.
		spawnChakraChargeParticles(player);
		return recovery;
	}

	private static double getChargeRegenFraction(PlayerEntity player) {
		double chakraStat = ShinobiBuildSystem.getEffectiveStat(player, "chakra");
		// A chakra stat of 30 adds 30 / 15 = 2 points, so charging restores (2 + 2) / 100 = 4% of
		// max chakra per 40 ticks.
		return (BASE_CHARGE_REGEN_PERCENT + chakraStat / CHAKRA_STAT_CHARGE_PERCENT_DIVISOR) / 100.0D;
	}

	private static void spawnChakraChargeParticles(PlayerEntity player) {
		if (!(player.field_70170_p instanceof ServerWorld)) {
			return;
		}
		// Every third tick emits 10 particles just above the base position. Ticks that are also
		// multiples of 6 add 3 more higher up in a tighter spread. Width is floored at 0.55, so
		// the low spread is at least 0.33.
		if (player.field_70173_aa % 3 != 0) {
			return;
		}
		ServerWorld world = (ServerWorld) player.field_70170_p;
		double width = Math.max(0.55D, player.func_213311_cf());
		BasicParticleType particle = ChakraChargeSmokeParticle.particleFor(
				ChakraColorService.getEffectiveColor(player));
		world.func_195598_a(particle, player.func_226277_ct_(),
				player.func_226278_cu_() + 0.08D, player.func_226281_cx_(), 10, width * 0.6D, 0.08D, width * 0.6D, 0.04D);
		if (player.field_70173_aa % 6 == 0) {
			world.func_195598_a(particle, player.func_226277_ct_(),
					player.func_226278_cu_() + 0.70D, player.func_226281_cx_(), 3, width * 0.2D, 0.16D, width * 0.2D, 0.03D);
		}
	}

	/**
	 * A missing key counts as 0. A stored value outside 0..period-1, such as 140 for the passive
	 * counter, throws instead of being clamped.
	 */
	private static int readOptionalTickCounter(CompoundNBT data, String key, int periodTicks, String label) {
		if (!data.func_74764_b(key)) {
			return 0;
		}
		long value = readRequiredWholeTick(data, key, label);
		if (value < 0L || value >= periodTicks) {
			throw new IllegalStateException(label + " must be in range 0.."
					+ (periodTicks - 1) + ": " + value + ".");
		}
		return (int) value;
	}

	private static long readRequiredWholeTick(CompoundNBT data, String key, String label) {
		if (!data.func_150297_b(key, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException(label + " must be numeric.");
		}
		// The double form is checked first so fractional, NaN, infinite or out-of-range values
		// throw, and only then is the long form returned.
		double value = data.func_74769_h(key);
		if (!Double.isFinite(value) || Math.floor(value) != value
				|| value < Long.MIN_VALUE || value > Long.MAX_VALUE) {
			throw new IllegalStateException(label + " must be a whole tick in long range: " + value + ".");
		}
		return data.func_74763_f(key);
	}

	/**
	 * Any damage type starting with "iceeramen_" counts as jutsu here, and a null source or type
	 * gives false.
	 */
	private static boolean isJutsuDamage(DamageSource source) {
		if (source == null) {
			return false;
		}
		String type = source.func_76355_l();
		return type != null && type.startsWith("iceeramen_");
	}
}
