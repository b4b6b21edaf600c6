/*
 * Turns a hit on a facility damage receiver into facility damage. It finds the target tile,
 * accepts only claimed shinobi melee or facility-structure jutsu damage, and works out the
 * responsible player and the attacking village before calling
 * MiningFacilityService.applyAuthorizedDamage. Any step that gives null ends the call with no
 * effect.
 */
package net.mcreator.iceeramen.systems.facilities;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.jutsu.ElementalJutsuDamage;
import net.mcreator.iceeramen.systems.jutsu.ShinobiMeleeHitContext;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.world.server.ServerWorld;

public final class MiningFacilityDamageService {
    private MiningFacilityDamageService() {
    }

    /**
     * An online owning player decides both the responsible id and the village. Without one, the id
     * comes from the source entities and then the attacker, and the village comes from the
     * attacker's affiliation. A null player id is still passed on; only a missing village stops
     * the hit.
     */
    public static void handleDamage(
            ServerWorld world, MiningFacilityDamageReceiverEntity receiver, DamageSource source, float amount) {
        if (world == null || receiver == null || source == null || amount <= 0.0F) {
            return;
        }
        MiningFacilityTileEntity tile = MiningFacilityService.resolveDamageTarget(world, receiver);
        if (tile == null) {
            return;
        }
        LivingEntity attacker = acceptedAttacker(world, receiver, source);
        if (attacker == null) {
            return;
        }
        ServerPlayerEntity onlineOwner = resolveOnlineOwner(world, source);
        UUID responsiblePlayerId = onlineOwner == null
                ? resolvePlayerId(world, source, attacker)
                : onlineOwner.func_110124_au();
        VillageMissionTypes.VillageId attackerVillage = onlineOwner == null
                ? MiningFacilityVillageAccess.affiliatedVillage(attacker, world)
                : MiningFacilityVillageAccess.village(onlineOwner);
        if (attackerVillage == null) {
            return;
        }
        MiningFacilityService.applyAuthorizedDamage(
                world, tile, attackerVillage, responsiblePlayerId, amount);
    }

    @Nullable
    private static LivingEntity acceptedAttacker(ServerWorld world,
            MiningFacilityDamageReceiverEntity receiver, DamageSource source) {
        // Melee is accepted only when from returns a context and claim returns true for this key;
        // anything else has to qualify as facility-structure jutsu damage.
        ShinobiMeleeHitContext melee = ShinobiMeleeHitContext.from(source, receiver);
        if (melee != null && melee.claim("mining_facility_damage")) {
            return melee.getAttacker();
        }
        if (!ElementalJutsuDamage.isFacilityStructureDamage(source)) {
            return null;
        }
        // func_76346_g is tried first, and func_76364_f is used only when the first gives no
        // living entity; the same order holds in the two resolvers below.
        LivingEntity attacker = ShinobiPartyRelations.resolveResponsibleLivingEntity(
                source.func_76346_g(), world);
        return attacker != null
                ? attacker
                : ShinobiPartyRelations.resolveResponsibleLivingEntity(
                        source.func_76364_f(), world);
    }

    @Nullable
    private static ServerPlayerEntity resolveOnlineOwner(ServerWorld world, DamageSource source) {
        ServerPlayerEntity owner = ShinobiPartyRelations.resolveResponsiblePlayer(
                source.func_76346_g(), world);
        return owner != null
                ? owner
                : ShinobiPartyRelations.resolveResponsiblePlayer(source.func_76364_f(), world);
    }

    @Nullable
    private static UUID resolvePlayerId(
            ServerWorld world, DamageSource source, LivingEntity attacker) {
        UUID id = responsiblePlayerId(source.func_76346_g(), world);
        if (id == null) {
            id = responsiblePlayerId(source.func_76364_f(), world);
        }
        // The accepted attacker is the last fallback, used after both source entities give no
        // player id.
        return id != null ? id : responsiblePlayerId(attacker, world);
    }

    @Nullable
    private static UUID responsiblePlayerId(Entity source, ServerWorld world) {
        return ShinobiPartyRelations.resolveResponsiblePlayerId(source, world);
    }
}
