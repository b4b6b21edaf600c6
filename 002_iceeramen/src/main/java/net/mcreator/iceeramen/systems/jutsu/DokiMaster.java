package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;

/**
 * The summon owner the living Dokis follow and fight for.
 */
public interface DokiMaster {

	/**
	 * May be null, so callers check before using the owner's body.
	 */
	@Nullable
	LivingEntity body();

	UUID id();

	/** The controlling player's id, or null for entity-owner Dokis. */
	@Nullable
	UUID playerId();

	/** May this Doki attack this entity? */
	boolean legal(DokiEntity doki, LivingEntity target);

	/** Target candidates for this Doki. */
	List<LivingEntity> candidates(DokiEntity doki);

	/** The squad focus target, or null. */
	@Nullable
	LivingEntity focusTarget();

	/**
	 * By default no Doki is conducted; a master opts in by overriding this.
	 */
	default boolean conducts(DokiEntity doki) {
		return false;
	}

	/** Is this entity a ranged attacker? */
	boolean isRangedAttacker(LivingEntity target);

	/** Execute one strike; the master owns damage and effects. */
	boolean strike(DokiEntity doki, LivingEntity target, float amount, String source);

	/** Whether the master shields this Doki from the given attacker. */
	default boolean shields(DokiEntity doki, @Nullable Entity attacker) {
		return false;
	}

	/** The privacy caster for this master; null = none. */
	@Nullable
	default Entity privacyCaster() {
		return null;
	}

	/** The owner's leash range. */
	default double leashRange() {
		// Defaults to 28 blocks unless a master overrides it.
		return DokiEntityRules.LEASH_RANGE;
	}

	/** Called when one of this master's Dokis falls. */
	void onDokiFell(DokiEntity doki);

}
