package net.mcreator.iceeramen.systems.jutsu;

import java.util.Objects;
import java.util.UUID;

/** One attacker-target pairing claims at most one empowered contact. */
final class NamikazeComboDamage {
	/**
	 * For example, authored 10 with kunai 5 gives a contact of 10*1.3 + 5*0.3 = 14.5. A burst of
	 * authored 10 gives 13.
	 */
	static final double DAMAGE_MULTIPLIER = 1.30D;
	// Share of the eligible kunai damage added on top of the scaled contact strike.
	private static final double KUNAI_BONUS_FRACTION = 0.30D;

	private final UUID ownerId;
	private final UUID targetId;
	private final float eligibleKunaiDamage;
	private boolean contactClaimed;
	private boolean pendingBurst;

	NamikazeComboDamage(UUID ownerId, UUID targetId, float eligibleKunaiDamage) {
		this.ownerId = Objects.requireNonNull(ownerId, "combo owner");
		this.targetId = Objects.requireNonNull(targetId, "combo target");
		// NaN, infinite or negative values are rejected; zero is allowed.
		if (!Float.isFinite(eligibleKunaiDamage) || eligibleKunaiDamage < 0D)
			throw new IllegalArgumentException("Invalid kunai combo damage.");
		this.eligibleKunaiDamage = eligibleKunaiDamage;
	}

	/** Delivers the first exact contact and opens one final future burst window on success. */
	boolean applyContact(UUID owner, UUID target, float authoredDamage, DamageAttempt attack) {
		if (contactClaimed)
			return false;
		// Spending the only contact either applies immediately or fails closed before damage.
		contactClaimed = true;
		// A mismatched pairing or invalid input still burns the contact.
		if (!matches(owner, target) || !validDamage(authoredDamage) || attack == null)
			return false;
		float amount = (float) (authoredDamage * DAMAGE_MULTIPLIER + eligibleKunaiDamage * KUNAI_BONUS_FRACTION);
		if (!validDamage(amount))
			return false;
		// The burst window opens only when the attack reports that it landed.
		pendingBurst = attack.apply(amount);
		return pendingBurst;
	}

	/** Consumes the only empowered follow-up, whether or not it lands. */
	boolean applyBurst(UUID owner, UUID target, float authoredDamage, DamageAttempt attack) {
		if (!pendingBurst)
			return false;
		// Cleared before validation, so a mismatched or invalid burst still spends it.
		pendingBurst = false;
		if (!matches(owner, target) || !validDamage(authoredDamage) || attack == null)
			return false;
		float amount = (float) (authoredDamage * DAMAGE_MULTIPLIER);
		return validDamage(amount) && attack.apply(amount);
	}

	boolean hasPendingBurst() {
		return pendingBurst;
	}

	/** Restores a marker whose contact has already landed, without any kunai bonus. */
	static NamikazeComboDamage restorePendingBurst(UUID owner, UUID target) {
		// The contact is already claimed, so applyContact always returns false here.
		NamikazeComboDamage restored = new NamikazeComboDamage(owner, target, 0F);
		restored.contactClaimed = true;
		restored.pendingBurst = true;
		return restored;
	}

	private boolean matches(UUID owner, UUID target) {
		return ownerId.equals(owner) && targetId.equals(target);
	}

	private static boolean validDamage(float amount) {
		// Zero counts as invalid damage, unlike the constructor's kunai value.
		return Float.isFinite(amount) && amount > 0F;
	}

	interface DamageAttempt {
		boolean apply(float amount);
	}
}
