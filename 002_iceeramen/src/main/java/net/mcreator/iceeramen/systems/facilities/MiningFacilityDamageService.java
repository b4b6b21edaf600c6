/*
 * Decides on the server whether a hit on a facility damage receiver counts, and on whose behalf.
 * handleDamage resolves the target tile, accepts an attacker only from a claimed melee hit or from
 * facility structure jutsu damage, and normalizes the amount. It then finds the responsible player
 * id and the attacker's village before calling MiningFacilityService.applyAuthorizedDamage. A
 * missing piece at any step drops the hit silently, and all of this runs inside a diagnostics
 * scope that try-with-resources closes.
 */
package net.mcreator.iceeramen.systems.facilities;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.jutsu.ElementalJutsuDamage;
import net.mcreator.iceeramen.systems.jutsu.ShinobiMeleeCombatPolicy;
import net.mcreator.iceeramen.systems.jutsu.ShinobiMeleeHitContext;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.world.server.ServerWorld;

/**
 * Server-side authorization bridge between shinobi melee, elemental jutsu, and the authored facility damage receiver.
 */
public final class MiningFacilityDamageService {
	private MiningFacilityDamageService() {
	}

	public static void handleDamage(ServerWorld world, MiningFacilityDamageReceiverEntity receiver, DamageSource source, float amount) {
		// Null inputs or a non-positive amount return before any diagnostics scope opens.
		if (world == null || receiver == null || source == null || amount <= 0.0F) {
			return;
		}
		try (IceeServerDiagnostics.Scope scope = IceeServerDiagnostics.begin("facility.mine.damage", 1L, world)) {
			MiningFacilityTileEntity tile = MiningFacilityService.resolveDamageTarget(world, receiver);
			if (tile == null) {
				return;
			}

			LivingEntity attacker = acceptedAttacker(world, receiver, source);
			if (attacker == null) {
				// Only claimed melee hits and facility structure jutsu damage are accepted.
				return;
			}
			// Normalization happens only after an attacker is accepted, and this normalized value
			// is what applyAuthorizedDamage receives.
			amount = ShinobiMeleeCombatPolicy.normalizeBaseDamage(source, receiver, amount);

			// An online responsible player supplies both the UUID and the village; otherwise
			// resolvePlayerId gives the id and the attacker's affiliation gives the village.
			ServerPlayerEntity onlineOwner = resolveOnlineOwner(world, source);
			UUID responsiblePlayerId = onlineOwner == null ? resolvePlayerId(world, source, attacker) : onlineOwner.func_110124_au();
			VillageMissionTypes.VillageId attackerVillage = onlineOwner == null
					? MiningFacilityVillageAccess.affiliatedVillage(attacker, world)
					: MiningFacilityVillageAccess.village(onlineOwner);
			// Without a village the hit is dropped, even if a player id is known.
			if (attackerVillage == null) {
				return;
			}
			MiningFacilityService.applyAuthorizedDamage(world, tile, attackerVillage, responsiblePlayerId, amount);
		}
	}

	@Nullable
	private static LivingEntity acceptedAttacker(ServerWorld world, MiningFacilityDamageReceiverEntity receiver, DamageSource source) {
		// A claimed melee hit takes precedence over jutsu damage.
		ShinobiMeleeHitContext melee = ShinobiMeleeHitContext.from(source, receiver);
		// When claim returns false for this key, the hit falls through to the jutsu check.
		if (melee != null && melee.claim("mining_facility_damage")) {
			return melee.getAttacker();
		}
		if (!ElementalJutsuDamage.isFacilityStructureDamage(source)) {
			return null;
		}
		// func_76346_g is tried first, with func_76364_f as the fallback.
		LivingEntity attacker = ShinobiPartyRelations.resolveResponsibleLivingEntity(source.func_76346_g(), world);
		return attacker != null
				? attacker
				: ShinobiPartyRelations.resolveResponsibleLivingEntity(source.func_76364_f(), world);
	}

	@Nullable
	private static ServerPlayerEntity resolveOnlineOwner(ServerWorld world, DamageSource source) {
		ServerPlayerEntity owner = ShinobiPartyRelations.resolveResponsiblePlayer(source.func_76346_g(), world);
		return owner != null ? owner : ShinobiPartyRelations.resolveResponsiblePlayer(source.func_76364_f(), world);
	}

	@Nullable
	private static UUID resolvePlayerId(ServerWorld world, DamageSource source, LivingEntity attacker) {
		// Tries func_76346_g, then func_76364_f, then the accepted attacker, returning null only
		// when none of them resolves.
		UUID id = responsiblePlayerId(source.func_76346_g(), world);
		if (id == null) {
			id = responsiblePlayerId(source.func_76364_f(), world);
		}
		return id != null ? id : responsiblePlayerId(attacker, world);
	}

	@Nullable
	private static UUID responsiblePlayerId(Entity source, ServerWorld world) {
		return ShinobiPartyRelations.resolveResponsiblePlayerId(source, world);
	}
}
