/*
 * Server-side glue for the Uzumaki techniques: it starts Rasengan and Sealing Chains casts, runs
 * the passive Heal Bite support heal, and forwards Shadow Clone calls to ShadowCloneJutsuService.
 * Each active Rasengan, Chains or Heal Bite entity is tracked through a receipt in the owner's
 * persistent NBT: a numeric entity id, plus a UUID for Rasengan and Chains. Lookups turn the
 * receipt back into a live entity and either refresh or remove it. The clear methods drop a
 * receipt only when it still names the entity being ended. Forge events slow players exhausted by
 * Heal Bite, carry the Heal Bite cooldown across player clones, and force-end each technique on
 * death, logout and dimension change.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import net.mcreator.iceeramen.systems.exams.LoreChuninExamCombatPolicy;
import net.mcreator.iceeramen.systems.missions.ShinobiPvpArenaSystem;
import net.mcreator.iceeramen.systems.party.VillagePvpProtectionService;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ServerHealingService;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class UzumakiJutsuCastHelper {
	/**
	 * Requirement ids paired with their move names for the four techniques; the Rasengan and
	 * Chains ids are the ones checked by JutsuCastContext.require.
	 */
	public static final String SHADOW_CLONE_REQUIREMENT_ID = "naruto_uzumaki_multi_shadow_clone";
	public static final String SHADOW_CLONE_SELECTED_MOVE = "Multi Shadow Clone Jutsu";
	public static final String RASENGAN_REQUIREMENT_ID = "naruto_uzumaki_rasengan";
	public static final String RASENGAN_SELECTED_MOVE = "Rasengan";
	public static final String HEAL_BITE_REQUIREMENT_ID = "red_hair_uzumaki_heal_bite";
	public static final String HEAL_BITE_SELECTED_MOVE = "Heal Bite";
	public static final String UZUMAKI_CHAINS_REQUIREMENT_ID = "red_hair_uzumaki_sealing_chains";
	public static final String UZUMAKI_CHAINS_SELECTED_MOVE = "Sealing Chains";
	/**
	 * Persistent-data keys for the active-entity receipts; Rasengan and Chains store both an id
	 * and a UUID, while Heal Bite stores only an id.
	 */
	private static final String ACTIVE_RASENGAN_KEY = "iceeramen_active_uzumaki_rasengan";
	private static final String ACTIVE_RASENGAN_UUID_KEY = "iceeramen_active_uzumaki_rasengan_uuid";
	private static final String ACTIVE_HEAL_BITE_KEY = "iceeramen_active_uzumaki_heal_bite";
	private static final String ACTIVE_UZUMAKI_CHAINS_KEY = "iceeramen_active_uzumaki_chains";
	private static final String ACTIVE_UZUMAKI_CHAINS_UUID_KEY = "iceeramen_active_uzumaki_chains_uuid";
	/**
	 * Holds the world tick until which Heal Bite exhaustion slows the caster.
	 */
	private static final String HEAL_BITE_EXHAUST_UNTIL_KEY = "iceeramen_heal_bite_exhaust_until";
	/**
	 * NBT type code used by the numeric tag checks, so a value stored as any number type passes
	 * them.
	 */
	private static final int TAG_ANY_NUMERIC = 99;
	/**
	 * Length of Heal Bite exhaustion in ticks, and also the ceiling applied to a stored expiry
	 * when it is read back.
	 */
	private static final int MAX_HEAL_BITE_EXHAUSTION_TICKS = 30;

	private UzumakiJutsuCastHelper() {
	}

	/**
	 * Shadow Clone press, release and forced removal are passed straight through; the result is
	 * whatever ShadowCloneJutsuService reports.
	 */
	public static boolean startShadowClone(JutsuCastContext context) {
		return ShadowCloneJutsuService.onPress(context);
	}

	public static boolean releaseShadowClone(JutsuCastContext context) {
		return ShadowCloneJutsuService.onRelease(context);
	}

	public static boolean forceEndShadowClones(ServerPlayerEntity player) {
		return ShadowCloneJutsuService.forceRemoveClones(player);
	}

	/**
	 * Returns true both when a new Rasengan spawns and when one is already held, and false only
	 * when the chakra cannot be paid.
	 */
	public static boolean startRasengan(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Uzumaki Rasengan cast",
				RASENGAN_REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		// An existing Rasengan turns a repeated press into a no-op, so chakra is not charged
		// twice.
		if (getActiveRasengan(player) != null) {
			return true;
		}
		// Chakra is paid before anything spawns; if payment fails, no entity or receipt is created
		// and ExclusiveHandTechniqueCoordinator is never called.
		if (!castContext.spendChakra(castContext.getRequirement().getChakraCost()))
			return false;
		ExclusiveHandTechniqueCoordinator.replaceFor(player, RASENGAN_REQUIREMENT_ID);
		UzumakiJutsuEntities.RasenganEntity rasengan = new UzumakiJutsuEntities.RasenganEntity(
				UzumakiJutsuEntities.RASENGAN, player.field_70170_p);
		rasengan.configure(player, castContext.getSlot(), castContext.getRequirement().getId());
		// The receipt is written only after the entity is added to the world, and it stores both
		// its runtime id and its UUID.
		player.field_70170_p.func_217376_c(rasengan);
		setActive(player, rasengan);
		JutsuSoundHelper.playRasenganCast(player);
		return true;
	}

	/**
	 * Same flow as Rasengan but without the hand-technique handover or the cast sound: an existing
	 * owned chains entity returns true without spending chakra.
	 */
	public static boolean startUzumakiChains(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Uzumaki Chains cast",
				UZUMAKI_CHAINS_REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		if (getActiveUzumakiChains(player) != null) {
			return true;
		}
		if (!castContext.spendChakra(castContext.getRequirement().getChakraCost())) {
			return false;
		}
		UzumakiJutsuEntities.UzumakiChainsEntity chains = new UzumakiJutsuEntities.UzumakiChainsEntity(
				UzumakiJutsuEntities.UZUMAKI_CHAINS, player.field_70170_p);
		chains.configure(player, castContext.getSlot(), castContext.getRequirement().getId());
		player.field_70170_p.func_217376_c(chains);
		setActiveUzumakiChains(player, chains);
		return true;
	}

	/**
	 * Passive Uzumaki Heal Bite. When a wounded player hits a same-village ally who
	 * has Heal Bite unlocked, the ally spends chakra to heal them. It is not
	 * manually cast.
	 */
	public static boolean consumeHealBiteSupportHit(ServerPlayerEntity attacker, LivingEntity hitTarget) {
		// Only a living, non-spectating attacker in a server world counts; any other hit is
		// reported as not handled.
		if (!(hitTarget instanceof ServerPlayerEntity) || attacker == null || attacker.field_70170_p == null
				|| attacker.field_70170_p.field_72995_K || attacker.func_175149_v() || !attacker.func_70089_S()) {
			return false;
		}
		ServerPlayerEntity caster = (ServerPlayerEntity) hitTarget;
		// Any non-negative decision from the Chunin exam policy for this pair ends the check
		// before the village rules are looked at.
		if (LoreChuninExamCombatPolicy.decision(attacker, caster) >= 0)
			return false;
		// The caster is the player being hit. They must be a different live player in the same
		// world, have village PvP protection on, hold both unlocks, share the attacker's canonical
		// village and not be the attacker's arena opponent.
		if (caster == attacker || caster.field_70170_p != attacker.field_70170_p || !caster.func_70089_S()
				|| caster.func_175149_v() || !VillagePvpProtectionService.isEnabled(caster)
				|| !ShinobiUnlockService.hasUnlock(caster, "iceeramen:red_hair_uzu")
				|| !ShinobiUnlockService.hasUnlock(caster, "iceeramen:heal_bite_unlock")
				|| !VillagePvpProtectionService.areInSameCanonicalVillage(attacker, caster)
				|| ShinobiPvpArenaSystem.areOpponents(attacker, caster)) {
			return false;
		}
		// Time comes from the overworld's game clock, so cooldown readings share one timeline
		// whichever dimension the players are in.
		long now = caster.func_184102_h().func_71218_a(World.field_234918_g_).func_82737_E();
		if (HealBitePassiveCooldown.remainingTicks(caster.getPersistentData(), now) > 0)
			return false;
		// Only wounded players are healed; the cooldown starts only once a heal happens.
		float missingHealth = Math.max(0.0F, attacker.func_110138_aP() - attacker.func_110143_aJ());
		if (missingHealth <= 0.01F)
			return false;

		// Critical means health at or below a quarter of max, which raises the chakra cost from 75
		// to 85. For example, 5 of 20 health gives 5 <= 5 and a cost of 85, while 6 of 20 costs
		// 75.
		boolean criticalTarget = attacker.func_110143_aJ() <= attacker.func_110138_aP() * 0.25F;
		double cost = 75.0D + (criticalTarget ? 10.0D : 0.0D);
		if (!JutsuCombatService.spendModernChakra(caster, cost))
			return false;

		// The cooldown, the heal and the exhaustion happen only after the chakra is spent, so a
		// failed payment leaves the caster free to trigger on a later hit.
		HealBitePassiveCooldown.start(caster.getPersistentData(), now);
		ServerHealingService.healMedicalJutsuOutput(attacker, caster, 50.0F, 50.0F, 100.0F);
		markHealBiteExhausted(caster);
		// A transfer entity is spawned from caster to attacker; it is not recorded under the Heal
		// Bite receipt here.
		UzumakiJutsuEntities.HealBiteTransferEntity transfer = new UzumakiJutsuEntities.HealBiteTransferEntity(
				UzumakiJutsuEntities.HEAL_BITE_TRANSFER, caster.field_70170_p);
		transfer.configurePassiveTransfer(caster, attacker);
		caster.field_70170_p.func_217376_c(transfer);
		return true;
	}

	/**
	 * Resolves the receipt to a live, unfinished Rasengan owned by this player. A hit rewrites the
	 * receipt and a miss clears it.
	 */
	public static UzumakiJutsuEntities.RasenganEntity getActiveRasengan(LivingEntity owner) {
		if (!(owner instanceof ServerPlayerEntity) || owner.field_70170_p == null) {
			return null;
		}
		ServerPlayerEntity player = (ServerPlayerEntity) owner;
		String source = "Uzumaki Rasengan active lookup";
		UUID receiptUuid = getStoredActiveEntityUuid(player, ACTIVE_RASENGAN_UUID_KEY, source);
		UzumakiJutsuEntities.RasenganEntity rasengan = null;
		// Look up by UUID receipt first, then by stored entity id, then by scanning.
		if (receiptUuid != null) {
			// The cast to ServerWorld holds because the UUID read above already ran
			// requireServerPlayer, which rejects client worlds.
			Entity byUuid = ((ServerWorld) player.field_70170_p).func_217461_a(receiptUuid);
			if (isOwnedActiveRasengan(player, byUuid)) {
				rasengan = (UzumakiJutsuEntities.RasenganEntity) byUuid;
			}
		}
		if (rasengan == null) {
			int entityId = getStoredActiveEntityId(player, ACTIVE_RASENGAN_KEY, source);
			if (entityId > 0) {
				Entity byId = player.field_70170_p.func_73045_a(entityId);
				// Runtime entity ids can be reused, so an id match is accepted only when no UUID
				// was stored or the UUIDs agree.
				if (isOwnedActiveRasengan(player, byId)
						&& (receiptUuid == null || receiptUuid.equals(byId.func_110124_au()))) {
					rasengan = (UzumakiJutsuEntities.RasenganEntity) byId;
				}
			}
		}
		if (rasengan == null) {
			// Last resort when the receipt is missing or stale.
			rasengan = UzumakiJutsuEntities.findActiveOwnedRasengan(player);
		}
		if (rasengan == null) {
			// When nothing is found, both keys are removed so later lookups stop at the
			// missing-key checks.
			clearActiveReceipt(player, ACTIVE_RASENGAN_KEY, ACTIVE_RASENGAN_UUID_KEY);
			return null;
		}
		// Rewriting the receipt keeps it pointing at the entity actually found, for example one
		// recovered by the scan whose id differs from the stored one.
		setActive(player, rasengan);
		return rasengan;
	}

	/**
	 * Heal Bite keeps only a numeric id; a missing key reads as 0 and returns before the world is
	 * queried.
	 */
	public static UzumakiJutsuEntities.HealBiteTransferEntity getActiveHealBite(LivingEntity owner) {
		if (!(owner instanceof ServerPlayerEntity) || owner.field_70170_p == null) {
			return null;
		}
		ServerPlayerEntity player = (ServerPlayerEntity) owner;
		int entityId = getStoredActiveEntityId(player, ACTIVE_HEAL_BITE_KEY, "Heal Bite active lookup");
		if (entityId == 0)
			return null;
		Entity entity = player.field_70170_p.func_73045_a(entityId);
		// A dead or wrong-type entity drops the key, while a finished but still-live transfer
		// returns null and keeps the key.
		if (!(entity instanceof UzumakiJutsuEntities.HealBiteTransferEntity) || !entity.func_70089_S()) {
			player.getPersistentData().func_82580_o(ACTIVE_HEAL_BITE_KEY);
			return null;
		}
		UzumakiJutsuEntities.HealBiteTransferEntity healBite = (UzumakiJutsuEntities.HealBiteTransferEntity) entity;
		return healBite.isFinished() ? null : healBite;
	}

	/**
	 * Mirror of getActiveRasengan for Sealing Chains, using its own keys, ownership check and
	 * scan.
	 */
	public static UzumakiJutsuEntities.UzumakiChainsEntity getActiveUzumakiChains(LivingEntity owner) {
		if (!(owner instanceof ServerPlayerEntity) || owner.field_70170_p == null) {
			return null;
		}
		ServerPlayerEntity player = (ServerPlayerEntity) owner;
		String source = "Uzumaki Chains active lookup";
		UUID receiptUuid = getStoredActiveEntityUuid(player, ACTIVE_UZUMAKI_CHAINS_UUID_KEY, source);
		UzumakiJutsuEntities.UzumakiChainsEntity chains = null;
		// Look up by UUID receipt first, then by stored entity id, then by scanning.
		if (receiptUuid != null) {
			Entity byUuid = ((ServerWorld) player.field_70170_p).func_217461_a(receiptUuid);
			if (isOwnedActiveUzumakiChains(player, byUuid)) {
				chains = (UzumakiJutsuEntities.UzumakiChainsEntity) byUuid;
			}
		}
		if (chains == null) {
			int entityId = getStoredActiveEntityId(player, ACTIVE_UZUMAKI_CHAINS_KEY, source);
			if (entityId > 0) {
				Entity byId = player.field_70170_p.func_73045_a(entityId);
				if (isOwnedActiveUzumakiChains(player, byId)
						&& (receiptUuid == null || receiptUuid.equals(byId.func_110124_au()))) {
					chains = (UzumakiJutsuEntities.UzumakiChainsEntity) byId;
				}
			}
		}
		if (chains == null) {
			chains = UzumakiJutsuEntities.findActiveOwnedUzumakiChains(player);
		}
		if (chains == null) {
			clearActiveReceipt(player, ACTIVE_UZUMAKI_CHAINS_KEY, ACTIVE_UZUMAKI_CHAINS_UUID_KEY);
			return null;
		}
		setActiveUzumakiChains(player, chains);
		return chains;
	}

	/**
	 * Each forceEnd removes the entity without a cooldown and then clears its receipt. False means
	 * nothing active was found, although the lookup may already have cleared stale keys.
	 */
	public static boolean forceEndRasengan(ServerPlayerEntity player) {
		UzumakiJutsuEntities.RasenganEntity active = getActiveRasengan(player);
		if (active == null) {
			return false;
		}
		active.forceRemoveNoCooldown();
		clearRasengan(player, active);
		return true;
	}

	public static boolean forceEndHealBite(ServerPlayerEntity player) {
		UzumakiJutsuEntities.HealBiteTransferEntity active = getActiveHealBite(player);
		if (active == null) {
			return false;
		}
		active.forceRemoveNoCooldown();
		clearHealBite(player, active);
		return true;
	}

	public static boolean forceEndUzumakiChains(ServerPlayerEntity player) {
		UzumakiJutsuEntities.UzumakiChainsEntity active = getActiveUzumakiChains(player);
		if (active == null) {
			return false;
		}
		active.forceRemoveNoCooldown();
		clearUzumakiChains(player, active);
		return true;
	}

	/**
	 * Clears the receipt only when it names this Rasengan, so an old entity finishing cannot erase
	 * a newer cast's receipt; Rasengans owned by someone else are ignored.
	 */
	static void clearRasengan(LivingEntity owner, UzumakiJutsuEntities.RasenganEntity rasengan) {
		if (!(owner instanceof ServerPlayerEntity) || rasengan == null) {
			return;
		}
		ServerPlayerEntity player = (ServerPlayerEntity) owner;
		if (!player.func_110124_au().equals(rasengan.getJutsuOwnerUuid())) {
			return;
		}
		UUID storedUuid = getStoredActiveEntityUuid(player, ACTIVE_RASENGAN_UUID_KEY, "Uzumaki Rasengan active state");
		// The UUID is compared when one is stored, and only receipts without one fall back to the
		// numeric id. For example, a stored id of 42 clears only for the entity whose id is 42.
		boolean matches = storedUuid != null
				? storedUuid.equals(rasengan.func_110124_au())
				: getStoredActiveEntityId(player, ACTIVE_RASENGAN_KEY,
						"Uzumaki Rasengan active state") == rasengan.func_145782_y();
		if (matches) {
			clearActiveReceipt(player, ACTIVE_RASENGAN_KEY, ACTIVE_RASENGAN_UUID_KEY);
		}
	}

	static void clearHealBite(LivingEntity owner, UzumakiJutsuEntities.HealBiteTransferEntity healBite) {
		if (!(owner instanceof ServerPlayerEntity) || healBite == null) {
			return;
		}
		ServerPlayerEntity player = (ServerPlayerEntity) owner;
		// Heal Bite matches on id alone, since it has no UUID receipt.
		if (getStoredActiveEntityId(player, ACTIVE_HEAL_BITE_KEY, "Heal Bite active state") == healBite
				.func_145782_y()) {
			player.getPersistentData().func_82580_o(ACTIVE_HEAL_BITE_KEY);
		}
	}

	static void clearUzumakiChains(LivingEntity owner, UzumakiJutsuEntities.UzumakiChainsEntity chains) {
		if (!(owner instanceof ServerPlayerEntity) || chains == null) {
			return;
		}
		ServerPlayerEntity player = (ServerPlayerEntity) owner;
		if (!player.func_110124_au().equals(chains.getJutsuOwnerUuid())) {
			return;
		}
		UUID storedUuid = getStoredActiveEntityUuid(player, ACTIVE_UZUMAKI_CHAINS_UUID_KEY,
				"Uzumaki Chains active state");
		boolean matches = storedUuid != null
				? storedUuid.equals(chains.func_110124_au())
				: getStoredActiveEntityId(player, ACTIVE_UZUMAKI_CHAINS_KEY,
						"Uzumaki Chains active state") == chains.func_145782_y();
		if (matches) {
			clearActiveReceipt(player, ACTIVE_UZUMAKI_CHAINS_KEY, ACTIVE_UZUMAKI_CHAINS_UUID_KEY);
		}
	}

	/**
	 * Overload that uses a cooldown multiplier of 1.
	 */
	static void finishUzumakiChains(ServerPlayerEntity player, UzumakiJutsuEntities.UzumakiChainsEntity chains,
			int cooldownTicks) {
		finishUzumakiChains(player, chains, cooldownTicks, 1);
	}

	/**
	 * Needs a server player and a chains entity. It clears the receipt first, then passes the
	 * validated requirement id, the slot, the cooldown and the multiplier to JutsuCombatService to
	 * close the channel.
	 */
	static void finishUzumakiChains(ServerPlayerEntity player, UzumakiJutsuEntities.UzumakiChainsEntity chains,
			int cooldownTicks, int cooldownMultiplier) {
		requireServerPlayer(player, "Uzumaki Chains finish");
		if (chains == null) {
			throw new IllegalArgumentException("Uzumaki Chains finish requires an active chains entity.");
		}
		clearUzumakiChains(player, chains);
		JutsuCombatService.finishModernChannel(player,
				requireRequirementId(chains.getRequirementId(), "Uzumaki Chains finish"), chains.getSlot(),
				cooldownTicks, cooldownMultiplier);
	}

	/**
	 * Writes both halves of the Rasengan receipt; a client-side player or a null entity throws
	 * before anything is written.
	 */
	private static void setActive(ServerPlayerEntity player, UzumakiJutsuEntities.RasenganEntity rasengan) {
		requireServerPlayer(player, "Rasengan active state");
		if (rasengan == null) {
			throw new IllegalArgumentException("Rasengan active state requires a Rasengan entity.");
		}
		setStoredActiveEntityId(player, ACTIVE_RASENGAN_KEY, rasengan.func_145782_y(),
				"Uzumaki Rasengan active state");
		setStoredActiveEntityUuid(player, ACTIVE_RASENGAN_UUID_KEY, rasengan.func_110124_au(),
				"Uzumaki Rasengan active state");
	}

	private static void setActiveUzumakiChains(ServerPlayerEntity player,
			UzumakiJutsuEntities.UzumakiChainsEntity chains) {
		requireServerPlayer(player, "Uzumaki Chains active state");
		if (chains == null) {
			throw new IllegalArgumentException("Uzumaki Chains active state requires a chains entity.");
		}
		setStoredActiveEntityId(player, ACTIVE_UZUMAKI_CHAINS_KEY, chains.func_145782_y(),
				"Uzumaki Chains active state");
		setStoredActiveEntityUuid(player, ACTIVE_UZUMAKI_CHAINS_UUID_KEY, chains.func_110124_au(),
				"Uzumaki Chains active state");
	}

	/**
	 * An entity counts only if it is a live, unfinished Rasengan whose jutsu owner UUID equals the
	 * player's; null fails the instanceof test.
	 */
	private static boolean isOwnedActiveRasengan(ServerPlayerEntity player, Entity entity) {
		if (!(entity instanceof UzumakiJutsuEntities.RasenganEntity) || !entity.func_70089_S()) {
			return false;
		}
		UzumakiJutsuEntities.RasenganEntity rasengan = (UzumakiJutsuEntities.RasenganEntity) entity;
		return !rasengan.isFinished() && player.func_110124_au().equals(rasengan.getJutsuOwnerUuid());
	}

	private static boolean isOwnedActiveUzumakiChains(ServerPlayerEntity player, Entity entity) {
		if (!(entity instanceof UzumakiJutsuEntities.UzumakiChainsEntity) || !entity.func_70089_S()) {
			return false;
		}
		UzumakiJutsuEntities.UzumakiChainsEntity chains = (UzumakiJutsuEntities.UzumakiChainsEntity) entity;
		return !chains.isFinished() && player.func_110124_au().equals(chains.getJutsuOwnerUuid());
	}

	/**
	 * Returns 0 for a missing key and a positive id otherwise; a non-numeric or non-positive
	 * stored value throws instead of being treated as absent.
	 */
	private static int getStoredActiveEntityId(ServerPlayerEntity player, String key, String source) {
		requireServerPlayer(player, source);
		CompoundNBT data = player.getPersistentData();
		if (!data.func_74764_b(key)) {
			return 0;
		}
		if (!data.func_150297_b(key, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException(source + " must store a numeric entity id.");
		}
		int entityId = data.func_74762_e(key);
		if (entityId <= 0) {
			throw new IllegalStateException(source + " contains invalid entity id " + entityId + ".");
		}
		return entityId;
	}

	/**
	 * Rejects ids of zero or below, which keeps 0 free to mean that no receipt is stored.
	 */
	private static void setStoredActiveEntityId(ServerPlayerEntity player, String key, int entityId, String source) {
		requireServerPlayer(player, source);
		if (entityId <= 0) {
			throw new IllegalArgumentException(source + " requires a positive entity id, received " + entityId + ".");
		}
		player.getPersistentData().func_74768_a(key, entityId);
	}

	/**
	 * Returns null when the key is absent; a key that is present but not a UUID throws.
	 */
	private static UUID getStoredActiveEntityUuid(ServerPlayerEntity player, String key, String source) {
		requireServerPlayer(player, source);
		CompoundNBT data = player.getPersistentData();
		if (!data.func_74764_b(key)) {
			return null;
		}
		if (!data.func_186855_b(key)) {
			throw new IllegalStateException(source + " must store a valid entity UUID receipt.");
		}
		return data.func_186857_a(key);
	}

	private static void setStoredActiveEntityUuid(ServerPlayerEntity player, String key, UUID entityUuid, String source) {
		requireServerPlayer(player, source);
		if (entityUuid == null) {
			throw new IllegalArgumentException(source + " requires an entity UUID receipt.");
		}
		player.getPersistentData().func_186854_a(key, entityUuid);
	}

	/**
	 * Removes both keys unconditionally; callers decide first whether the receipt matches.
	 */
	private static void clearActiveReceipt(ServerPlayerEntity player, String entityIdKey, String entityUuidKey) {
		player.getPersistentData().func_82580_o(entityIdKey);
		player.getPersistentData().func_82580_o(entityUuidKey);
	}

	/**
	 * Exhaustion is stamped on the caster's own world clock, so tick 1000 gives an expiry of 1030.
	 */
	private static void markHealBiteExhausted(ServerPlayerEntity player) {
		requireServerPlayer(player, "Heal Bite exhaustion");
		player.getPersistentData().func_74772_a(HEAL_BITE_EXHAUST_UNTIL_KEY,
				player.field_70170_p.func_82737_E() + MAX_HEAL_BITE_EXHAUSTION_TICKS);
	}

	/**
	 * True while the stored expiry is still ahead of the entity's world time; an entity with no
	 * world is never exhausted.
	 */
	private static boolean isHealBiteExhausted(Entity entity) {
		if (entity == null || entity.field_70170_p == null)
			return false;
		long now = entity.field_70170_p.func_82737_E();
		return readHealBiteExhaustionUntil(entity.getPersistentData(), now,
				"Heal Bite exhaustion") > now;
	}

	private static void send(ServerPlayerEntity player, String message) {
		if (player != null && message != null && !message.isEmpty()) {
			player.func_146105_b(new StringTextComponent(message), false);
		}
	}

	/**
	 * Shared guard: a null player, a missing world or a client world throws
	 * IllegalArgumentException.
	 */
	private static void requireServerPlayer(ServerPlayerEntity player, String source) {
		if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
			throw new IllegalArgumentException(source + " requires a server player with a world.");
		}
	}

	/**
	 * Returns the id only when it is non-empty and registered in JutsuRequirementRegistry; either
	 * failure throws IllegalStateException.
	 */
	private static String requireRequirementId(String requirementId, String source) {
		if (requirementId == null || requirementId.isEmpty()) {
			throw new IllegalStateException(source + " requires a modern jutsu requirement id.");
		}
		if (JutsuRequirementRegistry.get(requirementId) == null) {
			throw new IllegalStateException(source + " received unregistered jutsu requirement id " + requirementId
					+ ".");
		}
		return requirementId;
	}

	/**
	 * Returns 0 for a missing key, checks that the stored number is a whole, non-negative tick
	 * within long range, then reads it as a long.
	 */
	private static long readHealBiteExhaustionUntil(CompoundNBT data, long now, String source) {
		if (!data.func_74764_b(HEAL_BITE_EXHAUST_UNTIL_KEY)) {
			return 0L;
		}
		if (!data.func_150297_b(HEAL_BITE_EXHAUST_UNTIL_KEY, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException(source + " must store a numeric expiry tick.");
		}
		double value = data.func_74769_h(HEAL_BITE_EXHAUST_UNTIL_KEY);
		if (!Double.isFinite(value) || Math.floor(value) != value || value < 0.0D || value > Long.MAX_VALUE) {
			throw new IllegalStateException(source + " must be a non-negative whole tick in long range: " + value
					+ ".");
		}
		long expiresAt = data.func_74763_f(HEAL_BITE_EXHAUST_UNTIL_KEY);
		// Corrupt save data must not create an effectively permanent post-bite
		// exhaustion state. The longest valid Heal Bite window is 30 ticks.
		if (expiresAt > now && expiresAt - now > MAX_HEAL_BITE_EXHAUSTION_TICKS) {
			// For example, an expiry of 5000 read at tick 1000 is 4000 ahead, so it becomes 1030
			// and is written back.
			expiresAt = now + MAX_HEAL_BITE_EXHAUSTION_TICKS;
			data.func_74772_a(HEAL_BITE_EXHAUST_UNTIL_KEY, expiresAt);
		}
		return expiresAt;
	}

	/**
	 * Runs on each server-side living update for players. Outside the exhaustion window it removes
	 * the expiry key; inside it, it stops sprinting and keeps 65% of horizontal motion, so an x
	 * speed of 0.4 becomes 0.26 while vertical motion is untouched.
	 */
	@SubscribeEvent
	public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
		LivingEntity living = event.getEntityLiving();
		if (!(living instanceof ServerPlayerEntity) || living.field_70170_p == null
				|| living.field_70170_p.field_72995_K) {
			return;
		}
		// Removing the key here also drops expiries that have already passed, so the key exists
		// only during an active window.
		if (!isHealBiteExhausted(living)) {
			living.getPersistentData().func_82580_o(HEAL_BITE_EXHAUST_UNTIL_KEY);
			return;
		}
		ServerPlayerEntity player = (ServerPlayerEntity) living;
		player.func_70031_b(false);
		Vector3d motion = player.func_213322_ci();
		player.func_213293_j(motion.field_72450_a * 0.65D, motion.field_72448_b, motion.field_72449_c * 0.65D);
		// Send the dampened motion to the client.
		player.field_70133_I = true;
	}

	/**
	 * Copies the passive Heal Bite cooldown from the old player object to its replacement, so the
	 * cooldown carries over.
	 */
	@SubscribeEvent
	public static void onPlayerClone(PlayerEvent.Clone event) {
		HealBitePassiveCooldown.copyForClone(event.getOriginal().getPersistentData(),
				event.getPlayer().getPersistentData());
	}

	/**
	 * Ends Rasengan, Heal Bite, Chains and Shadow Clones for a dying player; each call does
	 * nothing when that technique is not active.
	 */
	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		if (event.getEntityLiving() instanceof ServerPlayerEntity) {
			forceEndRasengan((ServerPlayerEntity) event.getEntityLiving());
			forceEndHealBite((ServerPlayerEntity) event.getEntityLiving());
			forceEndUzumakiChains((ServerPlayerEntity) event.getEntityLiving());
			forceEndShadowClones((ServerPlayerEntity) event.getEntityLiving());
		}
	}

	/**
	 * Same cleanup on logout, plus clearing the player's Rasengan input sequence.
	 */
	@SubscribeEvent
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			forceEndRasengan((ServerPlayerEntity) event.getPlayer());
			forceEndHealBite((ServerPlayerEntity) event.getPlayer());
			forceEndUzumakiChains((ServerPlayerEntity) event.getPlayer());
			forceEndShadowClones((ServerPlayerEntity) event.getPlayer());
			RasenganInputNetwork.clearInputSequence((ServerPlayerEntity) event.getPlayer());
		}
	}

	/**
	 * The same four technique endings on dimension change, leaving the Rasengan input sequence in
	 * place.
	 */
	@SubscribeEvent
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			forceEndRasengan((ServerPlayerEntity) event.getPlayer());
			forceEndHealBite((ServerPlayerEntity) event.getPlayer());
			forceEndUzumakiChains((ServerPlayerEntity) event.getPlayer());
			forceEndShadowClones((ServerPlayerEntity) event.getPlayer());
		}
	}
}
