/*
 * Encodes and checks who owns a mining facility: an owner id is either a village's enum name or
 * "PLAYER:" followed by a UUID. forPlacer and forPlacement build these strings, and village and
 * personalPlayerId parse them back strictly, rejecting surrounding whitespace and non-canonical
 * UUID text. isOwnedBy and isDefender build on that parsing to decide who may manage a facility
 * and which players or NPCs count as its defenders. Stormsteel facilities are NPC-managed and
 * always resolve to Rain's id, whatever ownership was recorded.
 */
package net.mcreator.iceeramen.systems.facilities;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseActorControl;
import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseObjective;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.world.server.ServerWorld;

/**
 * Owner identities of mining facilities: either a village name or a personal
 * claim written as a "PLAYER:" prefix followed by the placer's UUID.
 */
public final class MiningFacilityOwnership {
    /**
     * The match is exact and case-sensitive, so "player:" is not a personal claim.
     */
    private static final String PLAYER_PREFIX = "PLAYER:";
    public static final String RAIN_NPC_OWNER_ID = VillageMissionTypes.VillageId.RAIN.name();

    private MiningFacilityOwnership() {}

    public static String forPlacer(@Nullable VillageMissionTypes.VillageId village, UUID placerId) {
        // A village takes precedence, so placerId may be null when a village is given; it is
        // required only for a personal claim.
        if (village != null) return village.name();
        if (placerId == null) {
            throw new IllegalArgumentException("A facility placer identity is required.");
        }
        return PLAYER_PREFIX + placerId.toString();
    }

    /**
     * Creates the ownership claim used by a newly placed facility.
     * Resources that are managed entirely by Rain cannot be claimed by a player
     * and therefore always use Rain's owner id instead of the placer's claim.
     */
    public static String forPlacement(MiningFacilityResource resource, UUID placerId) {
        // The village is passed as null, so a resource that is not NPC-managed always gets a
        // personal claim, e.g. "PLAYER:" plus the UUID. For Stormsteel, the canonicalize step then
        // swaps that claim for RAIN_NPC_OWNER_ID.
        return canonicalizeStateIdentity(resource, forPlacer(null, placerId));
    }

    public static boolean isNpcManaged(MiningFacilityResource resource) {
        // STORMSTEEL is the only resource treated as NPC-managed.
        return resource == MiningFacilityResource.STORMSTEEL;
    }

    public static boolean isNpcManaged(MiningFacilityDomainState state) {
        return state != null && isNpcManaged(state.getResource());
    }

    public static boolean isValid(String ownerId) {
        VillageMissionTypes.VillageId village = village(ownerId);
        // Only the exact canonical enum name counts as valid. A string that parse maps to a
        // village under another spelling fails here, but still passes isValidStateIdentity.
        return (village != null && village.name().equals(ownerId))
                || personalPlayerId(ownerId) != null;
    }

    static boolean isValidStateIdentity(String ownerId) {
        return village(ownerId) != null || personalPlayerId(ownerId) != null;
    }

    /**
     * Collapses village aliases to their canonical enum name; any other
     * identity is returned unchanged.
     */
    static String canonicalizeStateIdentity(String ownerId) {
        VillageMissionTypes.VillageId village = village(ownerId);
        return village == null ? ownerId : village.name();
    }

    /**
     * Stormsteel is never player-owned, whatever the recorded ownership field
     * says.
     */
    public static String canonicalizeStateIdentity(MiningFacilityResource resource, String ownerId) {
        return isNpcManaged(resource) ? RAIN_NPC_OWNER_ID : canonicalizeStateIdentity(ownerId);
    }

    @Nullable
    public static VillageMissionTypes.VillageId village(String ownerId) {
        // Text with leading or trailing whitespace is rejected before parsing, so " RAIN" never
        // resolves to a village.
        if (ownerId == null || !ownerId.equals(ownerId.trim())) return null;
        return VillageMissionTypes.VillageId.parse(ownerId);
    }

    @Nullable
    public static UUID personalPlayerId(String ownerId) {
        if (ownerId == null || !ownerId.startsWith(PLAYER_PREFIX)) return null;
        String rawId = ownerId.substring(PLAYER_PREFIX.length());
        try {
            UUID playerId = UUID.fromString(rawId);
            // UUID.fromString also accepts non-canonical text such as uppercase hex. Re-formatting
            // the UUID and comparing it with the input accepts only the lowercase canonical form
            // that forPlacer writes.
            return (PLAYER_PREFIX + playerId.toString()).equals(ownerId) ? playerId : null;
        } catch (IllegalArgumentException exception) {
            // Malformed UUID text yields null instead of propagating the exception.
            return null;
        }
    }

    public static boolean isPersonal(String ownerId) {
        return personalPlayerId(ownerId) != null;
    }

    public static String displayName(String ownerId) {
        VillageMissionTypes.VillageId village = village(ownerId);
        // Any id that is not a village gives "Personal", including null and malformed strings.
        return village == null ? "Personal" : village.displayName() + " Village";
    }

    public static boolean isOwnedBy(ServerPlayerEntity player, MiningFacilityDomainState state) {
        if (player == null || state == null) return false;
        // No player owns an NPC-managed facility, even when the recorded id is a personal claim.
        if (isNpcManaged(state)) return false;
        UUID personalOwner = personalPlayerId(state.getOwnerVillageId());
        if (personalOwner != null) {
            // Both the player's id and the recorded placer id must equal the claimed UUID. A
            // personal claim whose placer field differs is owned by no one.
            return personalOwner.equals(player.func_110124_au())
                    && personalOwner.equals(state.getPlacerId());
        }
        // For non-personal ids, village() may be null here, and it is passed to the membership
        // check unchanged.
        return MiningFacilityVillageAccess.isOwnerMember(player, village(state.getOwnerVillageId()));
    }

    public static boolean isDefender(LivingEntity entity, ServerWorld world, MiningFacilityDomainState state) {
        if (entity == null || world == null || state == null) return false;
        // An entity that the defense system already aligns with this facility and owner counts as
        // a defender before any ownership rule is checked.
        if (FacilityDefenseActorControl.isAlignedDefender(entity,
                FacilityDefenseObjective.Kind.MINING, state.getFacilityId(), state.getOwnerVillageId())) return true;
        UUID personalOwner = personalPlayerId(state.getOwnerVillageId());
        if (personalOwner != null) {
            // For a personal claim, players match by their own id and shinobi NPCs match by their
            // owner UUID. Any other entity type is never a defender.
            if (entity instanceof ServerPlayerEntity) return personalOwner.equals(entity.func_110124_au());
            if (entity instanceof ShinobiNpcEntity.CustomEntity) {
                return personalOwner.equals(((ShinobiNpcEntity.CustomEntity) entity).getOwnerUUID());
            }
            return false;
        }
        VillageMissionTypes.VillageId ownerVillage = village(state.getOwnerVillageId());
        // For a village claim, the entity's resolved village must be the owner village. A null
        // owner village never matches.
        return ownerVillage != null && ownerVillage == MiningFacilityVillageAccess.village(entity, world);
    }
}
