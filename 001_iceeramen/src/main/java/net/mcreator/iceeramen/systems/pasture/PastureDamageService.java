/*
 * Decides whether a hit on a pasture's damage receiver counts, and on whose behalf. handleDamage
 * finds the pasture through PastureService and accepts the hit only from a claimed melee context
 * or from damage that ElementalJutsuDamage marks as facility structure damage. It then picks a
 * responsible player id and a village and passes the amount to
 * PastureService.applyAuthorizedDamage. Any step that yields null ends the call with no damage
 * applied.
 */
package net.mcreator.iceeramen.systems.pasture;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.facilities.MiningFacilityVillageAccess;
import net.mcreator.iceeramen.systems.jutsu.ElementalJutsuDamage;
import net.mcreator.iceeramen.systems.jutsu.ShinobiMeleeHitContext;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.world.server.ServerWorld;

/**
 * Server-side handling of damage dealt to a pasture.
 * <p>
 * The service resolves the attacker from melee or jutsu damage, determines the responsible village
 * and forwards positive damage to {@link PastureService}.
 */
public final class PastureDamageService {
    private PastureDamageService() {
    }

    public static void handleDamage(ServerWorld world, PastureDamageReceiverEntity receiver,
            DamageSource source, float amount) {
        // Null inputs and non-positive amounts stop here, on top of the receiver's own amount
        // check.
        if (world == null || receiver == null || source == null || amount <= 0.0F) {
            return;
        }
        // The pasture is looked up first, so a receiver with no pasture returns before
        // acceptedAttacker can claim the melee hit.
        PastureTileEntity pasture = PastureService.resolveDamageTarget(world, receiver);
        if (pasture == null) {
            return;
        }
        LivingEntity trustedAttacker = acceptedAttacker(world, receiver, source);
        if (trustedAttacker == null) {
            return;
        }
        // If a player is found from the source, both the id and the village come from that player.
        // Otherwise the id is searched through the source entities and the attacker, and the
        // village comes from the attacker's affiliation.
        ServerPlayerEntity responsiblePlayer = responsiblePlayer(world, source);
        UUID responsiblePlayerId = responsiblePlayer != null
                ? responsiblePlayer.func_110124_au()
                : responsiblePlayerId(source, trustedAttacker, world);
        VillageMissionTypes.VillageId villageId = responsiblePlayer != null
                ? MiningFacilityVillageAccess.village(responsiblePlayer)
                : MiningFacilityVillageAccess.affiliatedVillage(trustedAttacker, world);
        // Without a village nothing is applied. responsiblePlayerId may still be null and is
        // passed on unchanged.
        if (villageId == null) {
            return;
        }
        PastureService.applyAuthorizedDamage(
                world, pasture, villageId, responsiblePlayerId, amount);
    }

    /**
     * A melee context counts only if claim succeeds for the key pasture_structure_damage; any
     * other damage that is not facility structure damage is refused. Jutsu damage resolves its
     * entity from func_76346_g first and from func_76364_f second.
     */
    @Nullable
    private static LivingEntity acceptedAttacker(ServerWorld world,
            PastureDamageReceiverEntity receiver, DamageSource source) {
        ShinobiMeleeHitContext melee = ShinobiMeleeHitContext.from(source, receiver);
        if (melee != null && melee.claim("pasture_structure_damage")) {
            return melee.getAttacker();
        }
        if (!ElementalJutsuDamage.isFacilityStructureDamage(source)) {
            return null;
        }
        LivingEntity direct = ShinobiPartyRelations.resolveResponsibleLivingEntity(
                source.func_76346_g(), world);
        if (direct != null) {
            return direct;
        }
        return ShinobiPartyRelations.resolveResponsibleLivingEntity(
                source.func_76364_f(), world);
    }

    /**
     * Uses the same two-step lookup order as acceptedAttacker and returns null when neither entity
     * leads to a player.
     */
    @Nullable
    private static ServerPlayerEntity responsiblePlayer(ServerWorld world, DamageSource source) {
        ServerPlayerEntity direct = ShinobiPartyRelations.resolveResponsiblePlayer(
                source.func_76346_g(), world);
        return direct != null ? direct
                : ShinobiPartyRelations.resolveResponsiblePlayer(source.func_76364_f(), world);
    }

    @Nullable
    private static UUID responsiblePlayerId(DamageSource source, LivingEntity attacker,
            ServerWorld world) {
        // Tries func_76346_g, then func_76364_f, then the accepted attacker, and stops at the
        // first non-null id.
        UUID direct = id(source.func_76346_g(), world);
        if (direct == null) {
            direct = id(source.func_76364_f(), world);
        }
        return direct != null ? direct : id(attacker, world);
    }

    @Nullable
    private static UUID id(Entity entity, ServerWorld world) {
        return ShinobiPartyRelations.resolveResponsiblePlayerId(entity, world);
    }
}
