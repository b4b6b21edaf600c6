package net.mcreator.iceeramen.systems.missions.fight;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.HiddenMistEntities;
import net.mcreator.iceeramen.systems.jutsu.IceJutsuCastHelper;
import net.mcreator.iceeramen.systems.missions.NpcJutsuCaster;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.systems.weapons.LegendaryWeaponRegistry;
import net.minecraft.entity.LivingEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.math.MathHelper;

/**
 * Unarmed strike resolution for fight NPCs: reach and line-of-sight checks, plus the strike
 * damage built from caster-level scaling, a held legendary weapon, Hidden Mist's
 * silent-killing bonus and the active melee modes.
 *
 * <p>Melee modes are stored per mode id in the entity's persistent data. Each mode carries a
 * damage factor, a pace factor and an expiry game time; the factors of all active modes
 * multiply together and the product is clamped.
 */
public final class NpcFightMelee {

	/**
	 * Static helpers only; never instantiated.
	 */
	private NpcFightMelee() {
	}

	/** Extra reach on top of half the combined widths of attacker and target. */
	static final double REACH_BLOCKS = 2.4;

	/** Damage multiplier while the NPC holds a legendary weapon. */
	static final float LEGENDARY_WEAPON_MULTIPLIER = 1.35F;

	/** Mode duration that never expires on its own; the mode stays until cleared. */
	public static final int UNTIL_FIGHT_ENDS = -1;

	/** Lowest combined pace multiplier. */
	static final float MIN_PACE_SCALE = 0.25F;

	/** Highest combined damage multiplier. */
	static final float MAX_DAMAGE_SCALE = 3.0F;

	private static final String MODES_KEY = "iceeramen_fight_melee_modes";

	/**
	 * Performs one strike on the target if it is in reach and has line of sight.
	 * Returns whether the attack landed.
	 */
	public static boolean strike(ShinobiNpcEntity.CustomEntity entity, LivingEntity target) {
		// Reach is 2.4 plus half of both func_213311_cf values; with 0.6 for each, reach is 3.0.
		double reach = REACH_BLOCKS + (entity.func_213311_cf() + target.func_213311_cf()) * 0.5D;
		// Compared against reach squared, so with reach 3.0 the limit is 9.0.
		if (entity.func_70068_e(target) > reach * reach) return false;
		if (!entity.func_70685_l(target)) return false;
		entity.func_184609_a(Hand.MAIN_HAND);
		// The source is marked before the attack so the attack receives the marked source.
		DamageSource source = IceJutsuCastHelper.markIceBladeMeleeRequirement(entity,
				DamageSource.func_76358_a(entity));
		// Damage is computed only after reach and sight pass, so a strike that fails them never
		// calls consumeSilentKilling.
		return ShinobiDamageFeedbackAttribution.attack(entity, target, source, strikeDamage(entity));
	}

	/**
	 * Base 3.2 times levelScale, times 1.35 with a legendary weapon, times the silent-killing
	 * factor, times damageScale. With levelScale 1.0, a weapon, a silent-killing factor of 1.0 and
	 * damageScale 2.0 that gives 8.64. Only damageScale is capped, not the total.
	 */
	public static float strikeDamage(ShinobiNpcEntity.CustomEntity entity) {
		float damage = 3.2F * NpcJutsuCaster.levelScale(entity);
		if (LegendaryWeaponRegistry.findCombatIdentity(entity.func_184614_ca()) != null)
			damage *= LEGENDARY_WEAPON_MULTIPLIER;
		damage *= HiddenMistEntities.consumeSilentKilling(entity);
		damage *= damageScale(entity);
		return damage;
	}

	// ---------- Melee modes ----------

	/**
	 * Arms a melee mode: strikes deal {@code damageScale} times normal (1.0 = no change) and
	 * paced delays are multiplied by {@code paceScale}. Positive {@code ticks} expire after
	 * that many game ticks; any other value lasts until cleared. Re-applying a mode id
	 * replaces that mode; modes with other ids multiply in.
	 */
	public static void applyMode(LivingEntity entity, String modeId, float damageScale,
			float paceScale, int ticks) {
		// Nothing is written when the entity, its world or the id is missing, or when
		// field_72995_K is set.
		if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K
				|| modeId == null || modeId.isEmpty())
			return;
		// The map is written back after the put, so it is stored even if the key was absent
		// before.
		CompoundNBT modes = entity.getPersistentData().func_74775_l(MODES_KEY);
		CompoundNBT mode = new CompoundNBT();
		// Each mode is clamped here (damage 0 to 3, pace 0.25 to 4), and the product is clamped
		// again when read.
		mode.func_74776_a("Damage", MathHelper.func_76131_a(damageScale, 0.0F, MAX_DAMAGE_SCALE));
		mode.func_74776_a("Pace", MathHelper.func_76131_a(paceScale, MIN_PACE_SCALE, 4.0F));
		// Example: at game time 1000, 200 ticks give Until 1200, and the mode counts while the
		// time is below 1200. Zero, negative and UNTIL_FIGHT_ENDS store Long.MAX_VALUE, which
		// never expires.
		mode.func_74772_a("Until", ticks > 0 ? entity.field_70170_p.func_82737_E() + ticks : Long.MAX_VALUE);
		// Reusing an id overwrites that mode entirely.
		modes.func_218657_a(modeId, mode);
		entity.getPersistentData().func_218657_a(MODES_KEY, modes);
	}

	/**
	 * Drops the whole map once it is empty, so product() goes back to its early return of 1.0.
	 */
	public static void clearMode(LivingEntity entity, String modeId) {
		if (entity == null || modeId == null || !entity.getPersistentData().func_74764_b(MODES_KEY))
			return;
		CompoundNBT modes = entity.getPersistentData().func_74775_l(MODES_KEY);
		modes.func_82580_o(modeId);
		if (modes.isEmpty()) entity.getPersistentData().func_82580_o(MODES_KEY);
		else entity.getPersistentData().func_218657_a(MODES_KEY, modes);
	}

	/**
	 * Expired modes count as absent but stay stored until cleared or overwritten.
	 */
	public static boolean hasMode(LivingEntity entity, String modeId) {
		return activeMode(entity, modeId) != null;
	}

	/** The product of the active modes' damage factors, clamped. */
	public static float damageScale(LivingEntity entity) {
		return product(entity, "Damage", 0.0F, MAX_DAMAGE_SCALE);
	}

	/**
	 * Product of the active pace factors, clamped to 0.25 through 4.
	 */
	public static float paceScale(LivingEntity entity) {
		return product(entity, "Pace", MIN_PACE_SCALE, 4.0F);
	}

	/** Stretches a delay by the live pace (never below one tick). */
	public static int pacedTicks(LivingEntity entity, int ticks) {
		float pace = paceScale(entity);
		// A pace of exactly 1.0 returns ticks unchanged, even 0 or negative. Otherwise 10 ticks at
		// 0.25 gives 2.5, which rounds to 3, and 3 ticks at 0.25 gives 1.
		return pace == 1.0F ? ticks : Math.max(1, Math.round(ticks * pace));
	}

	/**
	 * Entries whose Until is not after the current game time are skipped. Example: damage modes
	 * 2.0 and 2.5 multiply to 5.0, which clamps to 3.0.
	 */
	private static float product(LivingEntity entity, String field, float lo, float hi) {
		if (entity == null || entity.field_70170_p == null || !entity.getPersistentData().func_74764_b(MODES_KEY))
			return 1.0F;
		CompoundNBT modes = entity.getPersistentData().func_74775_l(MODES_KEY);
		long now = entity.field_70170_p.func_82737_E();
		float result = 1.0F;
		for (String id : modes.func_150296_c()) {
			CompoundNBT mode = modes.func_74775_l(id);
			if (mode.func_74763_f("Until") > now) result *= mode.func_74760_g(field);
		}
		return MathHelper.func_76131_a(result, lo, hi);
	}

	private static CompoundNBT activeMode(LivingEntity entity, String modeId) {
		if (entity == null || entity.field_70170_p == null || modeId == null
				|| !entity.getPersistentData().func_74764_b(MODES_KEY))
			return null;
		CompoundNBT modes = entity.getPersistentData().func_74775_l(MODES_KEY);
		if (!modes.func_74764_b(modeId)) return null;
		CompoundNBT mode = modes.func_74775_l(modeId);
		// The expiry test matches product(), so hasMode and the scales agree.
		return mode.func_74763_f("Until") > entity.field_70170_p.func_82737_E() ? mode : null;
	}
}
