package net.mcreator.iceeramen.systems.pasture;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityVillageAccess;
import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseActorControl;
import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseObjective;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes.VillageId;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.world.server.ServerWorld;

/** Canonicalizes and authorizes pasture owner identities. */
public final class PastureOwnership {
    /**
     * Personal owner ids are this prefix followed by UUID.toString, for example
     * "PLAYER:123e4567-e89b-12d3-a456-426614174000".
     */
    private static final String PLAYER_PREFIX = "PLAYER:";

    private PastureOwnership() {
    }

    /** Owner id for a new pasture: the placer's village name, or else a personal marker for the placer. */
    public static String forPlacer(@Nullable VillageId placerVillage, UUID playerId) {
        // A village takes precedence, and playerId may then be null.
        if (placerVillage != null) {
            return placerVillage.name();
        }
        if (playerId == null) {
            throw new IllegalArgumentException("Pasture placer identity is required.");
        }
        return PLAYER_PREFIX + playerId.toString();
    }

    /** Strict check: a village owner must be spelled exactly as its enum name. */
    public static boolean isValid(String ownerId) {
        VillageId village = village(ownerId);
        return (village != null && village.name().equals(ownerId)) || personalPlayerId(ownerId) != null;
    }

    /**
     * Looser than {@link #isValid(String)}: any spelling that parses as a village is accepted,
     * as is a canonical personal marker.
     */
    static boolean isValidStateIdentity(String ownerId) {
        return village(ownerId) != null || personalPlayerId(ownerId) != null;
    }

    /**
     * Replaces any recognizable village-owner spelling with the exact enum name. Non-village
     * identities are returned unchanged.
     */
    static String canonicalizeStateIdentity(String ownerId) {
        VillageId village = village(ownerId);
        return village == null ? ownerId : village.name();
    }

    @Nullable
    public static VillageId village(String ownerId) {
        // Values with surrounding whitespace are rejected rather than trimmed.
        if (ownerId == null || !ownerId.equals(ownerId.trim())) {
            return null;
        }
        return VillageId.parse(ownerId);
    }

    /** Returns the UUID only when the marker is canonical and the UUID has a lossless canonical spelling. */
    @Nullable
    public static UUID personalPlayerId(String ownerId) {
        if (ownerId == null || !ownerId.startsWith(PLAYER_PREFIX)) {
            return null;
        }
        try {
            UUID id = UUID.fromString(ownerId.substring(PLAYER_PREFIX.length()));
            // The round trip rejects spellings that UUID.fromString accepts but toString never
            // produces, such as upper-case hex, so each player has exactly one owner id.
            return (PLAYER_PREFIX + id.toString()).equals(ownerId) ? id : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public static boolean isPersonal(String ownerId) {
        return personalPlayerId(ownerId) != null;
    }

    public static String displayName(String ownerId) {
        VillageId village = village(ownerId);
        // Any id that is not a village, including invalid ones, is shown as "Personal".
        return village == null ? "Personal" : village.displayName() + " Village";
    }

    /** Personal ownership needs both a matching UUID and the recorded placer identity. */
    public static boolean isOwnedBy(ServerPlayerEntity player, PastureDomainState state) {
        if (player == null || state == null) {
            return false;
        }
        UUID personalPlayerId = personalPlayerId(state.getOwnerId());
        if (personalPlayerId != null) {
            // A pasture whose recorded placer differs from the marker UUID has no personal owner
            // at all.
            return personalPlayerId.equals(player.func_110124_au())
                    && personalPlayerId.equals(state.getPlacerId());
        }
        return MiningFacilityVillageAccess.isOwnerMember(player, village(state.getOwnerId()));
    }

    /**
     * Aligned defenders count; for personal pastures only the owner and the owner's shinobi NPCs,
     * otherwise entities of the owning village.
     */
    public static boolean isDefender(LivingEntity entity, ServerWorld world, PastureDomainState state) {
        if (entity == null || world == null || state == null) {
            return false;
        }
        // An aligned defender counts for either ownership kind, before the owner-specific rules
        // below apply.
        if (FacilityDefenseActorControl.isAlignedDefender(
                entity,
                FacilityDefenseObjective.Kind.PASTURE,
                state.getPastureId(),
                state.getOwnerId())) {
            return true;
        }
        UUID personalPlayerId = personalPlayerId(state.getOwnerId());
        if (personalPlayerId != null) {
            if (entity instanceof ServerPlayerEntity) {
                return personalPlayerId.equals(entity.func_110124_au());
            }
            if (entity instanceof ShinobiNpcEntity.CustomEntity) {
                return personalPlayerId.equals(((ShinobiNpcEntity.CustomEntity) entity).getOwnerUUID());
            }
            // Other entity types defend a personal pasture only through the alignment check above.
            return false;
        }
        VillageId owner = village(state.getOwnerId());
        // The null check stops an entity with no village from matching an owner id that names no
        // village.
        return owner != null && owner == MiningFacilityVillageAccess.village(entity, world);
    }
}
