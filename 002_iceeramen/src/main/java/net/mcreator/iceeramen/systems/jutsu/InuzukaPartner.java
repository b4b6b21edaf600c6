package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;

/**
 * What a mob must provide to fight beside its owner through {@link InuzukaPartnerCombat}'s
 * FightGoal.
 */
public interface InuzukaPartner {
	/**
	 * Compared against the owner's UUID. A null id means the mob is nobody's partner.
	 */
	@Nullable
	UUID getOwnerId();

	/**
	 * FightGoal runs only while this is a ServerPlayerEntity.
	 */
	@Nullable
	PlayerEntity getOwnerPlayer();

	/** Base reach the FightGoal strikes from. */
	double partnerReach();

	/** Cooldown between strikes, before {@link net.mcreator.iceeramen.systems.missions.fight.NpcFightMelee} paces it. */
	int partnerStrikeTicks();

	/** Deliver one strike; returns whether it landed. */
	boolean partnerStrike(LivingEntity target);
}
