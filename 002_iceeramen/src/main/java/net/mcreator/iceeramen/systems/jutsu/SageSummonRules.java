/*
 * Holds the shared Sage summon rules: a 6000-tick cooldown, a follow distance of 20, a type test,
 * and a per-type multiplier on incoming damage.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.Entity;

/**
 * Shared rules for the standalone Sage summons.
 */
public final class SageSummonRules {
	public static final int COOLDOWN_TICKS = 6000;
	public static final double FOLLOW_DISTANCE = 20.0;

	private SageSummonRules() {
	}

	public static boolean isSummon(Entity entity) {
		return entity instanceof GamakichiEntity
				|| entity instanceof GamabuntaEntity
				|| entity instanceof MandaEntity
				|| entity instanceof DragonSageEntity
				|| entity instanceof WoodGolemEntity
				|| entity instanceof ExplosionC2DragonEntity;
	}

	/**
	 * Gamakichi: 20% block, Manda: 30%, Gamabunta: 40%, Wood Golem: 50%,
	 * Dragon Sage: 60%.
	 */
	public static float reduceIncomingDamage(Entity summon, float amount) {
		if (summon instanceof GamakichiEntity)
			return amount * 0.80f;
		if (summon instanceof MandaEntity)
			return amount * 0.70f;
		if (summon instanceof GamabuntaEntity)
			return amount * 0.60f;
		if (summon instanceof WoodGolemEntity)
			return amount * 0.50f;
		if (summon instanceof DragonSageEntity)
			return amount * 0.40f;
		// Any other entity, including ExplosionC2DragonEntity, takes the full amount.
		return amount;
	}
}
