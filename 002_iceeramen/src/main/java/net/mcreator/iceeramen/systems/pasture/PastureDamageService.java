/*
 * Converts a hit on a pasture receiver into authorized pasture damage. It resolves the target tile
 * and accepts an attacker only for a claimed melee hit or elemental facility-structure damage. It
 * then normalizes the amount and works out a responsible player id and village before calling
 * PastureService.applyAuthorizedDamage. Each stage returns silently when it cannot resolve, so no
 * damage lands without a tile, an accepted attacker and a village, and the whole pass runs inside
 * a diagnostics scope closed by try-with-resources on every exit.
 */
package net.mcreator.iceeramen.systems.pasture;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityVillageAccess;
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
 * Turns damage on a pasture receiver into pasture damage. Claimed melee hits and elemental jutsu
 * facility damage are accepted; unresolved targets, attackers or villages are ignored.
 */
public final class PastureDamageService {
    private PastureDamageService() {
    }

    public static void handleDamage(ServerWorld world, PastureDamageReceiverEntity receiver,
                                    DamageSource source, float damage) {
        if (world == null || receiver == null || source == null || damage <= 0.0F) {
            return;
        }
        try (IceeServerDiagnostics.Scope ignored =
                     IceeServerDiagnostics.begin("facility.pasture.damage", 1L, world)) {
        // The tile is resolved first, so a hit on a receiver without a target never reaches
        // melee.claim.
        PastureTileEntity tile = PastureService.resolveDamageTarget(world, receiver);
        if (tile == null) {
            return;
        }
        LivingEntity attacker = acceptedAttacker(world, receiver, source);
        if (attacker == null) {
            return;
        }
        // Normalization only happens once the attacker has been accepted.
        damage = ShinobiMeleeCombatPolicy.normalizeBaseDamage(source, receiver, damage);
        // With a responsible player, its own id and village are used; otherwise the id is searched
        // on the source and then the attacker, and the village comes from the attacker's
        // affiliation. A null id still applies damage when a village is found.
        ServerPlayerEntity responsible = responsiblePlayer(world, source);
        UUID responsibleId = responsible != null ? responsible.func_110124_au()
                : responsiblePlayerId(source, attacker, world);
        VillageMissionTypes.VillageId village = responsible != null
                ? MiningFacilityVillageAccess.village(responsible)
                : MiningFacilityVillageAccess.affiliatedVillage(attacker, world);
        if (village != null) {
            PastureService.applyAuthorizedDamage(world, tile, village, responsibleId, damage);
        }
        }
    }

    @Nullable
    private static LivingEntity acceptedAttacker(
            ServerWorld world, PastureDamageReceiverEntity receiver, DamageSource source) {
        ShinobiMeleeHitContext melee = ShinobiMeleeHitContext.from(source, receiver);
        // A melee context only counts if claim succeeds under this key; otherwise control falls
        // through to the elemental check.
        if (melee != null && melee.claim("pasture_structure_damage")) {
            return melee.getAttacker();
        }
        if (!ElementalJutsuDamage.isFacilityStructureDamage(source)) {
            return null;
        }
        // func_76346_g is tried before func_76364_f, the same order responsiblePlayer and
        // responsiblePlayerId use.
        LivingEntity result = ShinobiPartyRelations.resolveResponsibleLivingEntity(source.func_76346_g(), world);
        return result != null ? result : ShinobiPartyRelations.resolveResponsibleLivingEntity(source.func_76364_f(), world);
    }

    @Nullable
    private static ServerPlayerEntity responsiblePlayer(ServerWorld world, DamageSource source) {
        ServerPlayerEntity player = ShinobiPartyRelations.resolveResponsiblePlayer(source.func_76346_g(), world);
        return player != null ? player : ShinobiPartyRelations.resolveResponsiblePlayer(source.func_76364_f(), world);
    }

    @Nullable
    private static UUID responsiblePlayerId(
            DamageSource source, LivingEntity attacker, ServerWorld world) {
        UUID result = id(source.func_76346_g(), world);
        if (result == null) {
            result = id(source.func_76364_f(), world);
        }
        // The accepted attacker is the last fallback after both source entities.
        return result != null ? result : id(attacker, world);
    }

    @Nullable
    private static UUID id(Entity source, ServerWorld world) {
        return ShinobiPartyRelations.resolveResponsiblePlayerId(source, world);
    }
}
