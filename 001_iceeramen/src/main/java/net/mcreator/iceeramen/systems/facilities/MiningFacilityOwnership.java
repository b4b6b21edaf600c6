/*
 * Encodes and reads the owner string stored on a mining facility, which is either a village's name
 * or the "PLAYER:" prefix followed by the placer's UUID for a personal facility. forPlacer builds
 * that string, and village and personalPlayerId parse it back. isOwnedBy and isDefender check the
 * personal form first and fall back to village rules only when it is absent.
 */
package net.mcreator.iceeramen.systems.facilities;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity.CustomEntity;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes.VillageId;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.world.server.ServerWorld;

public final class MiningFacilityOwnership {
	private static final String PLAYER_PREFIX = "PLAYER:";

	private MiningFacilityOwnership() {
	}

	/**
	 * The village wins whenever one is given, so placerId is only required for personal
	 * facilities; a null village with a UUID yields "PLAYER:" followed by that UUID's toString
	 * text.
	 */
	public static String forPlacer(@Nullable VillageId village, UUID placerId) {
		if (village != null)
			return village.name();
		if (placerId == null)
			throw new IllegalArgumentException("A facility placer identity is required.");
		return PLAYER_PREFIX + placerId.toString();
	}

	public static boolean isValid(String ownerId) {
		VillageId village = village(ownerId);
		// && binds tighter than ||, so a village id counts only when the string equals the parsed
		// village's name() exactly, unlike isValidStateIdentity, which takes any string
		// VillageId.parse resolves.
		return village != null && village.name().equals(ownerId) || personalPlayerId(ownerId) != null;
	}

	static boolean isValidStateIdentity(String ownerId) {
		return village(ownerId) != null || personalPlayerId(ownerId) != null;
	}

	/**
	 * Village ids are rewritten to their name() spelling, while personal or unparsable ids come
	 * back unchanged.
	 */
	static String canonicalizeStateIdentity(String ownerId) {
		VillageId village = village(ownerId);
		return village == null ? ownerId : village.name();
	}

	@Nullable
	public static VillageId village(String ownerId) {
		// Null or padded strings are rejected here without reaching VillageId.parse.
		if (ownerId == null || !ownerId.equals(ownerId.trim()))
			return null;
		VillageId village = VillageId.parse(ownerId);
		return village;
	}

	@Nullable
	public static UUID personalPlayerId(String ownerId) {
		if (ownerId == null || !ownerId.startsWith(PLAYER_PREFIX))
			return null;
		String rawId = ownerId.substring(PLAYER_PREFIX.length());
		try {
			// UUID.fromString also accepts uppercase hex, which toString renders in lowercase, so
			// such spellings fail the comparison below.
			UUID playerId = UUID.fromString(rawId);
			// Only the canonical UUID spelling is accepted as a personal owner id
			return (PLAYER_PREFIX + playerId.toString()).equals(ownerId) ? playerId : null;
		} catch (IllegalArgumentException ignored) {
			// Malformed UUID text gives null rather than an exception.
			return null;
		}
	}

	public static boolean isPersonal(String ownerId) {
		return personalPlayerId(ownerId) != null;
	}

	public static String displayName(String ownerId) {
		VillageId village = village(ownerId);
		// Any id that is not a village, including malformed ones, is shown as "Personal".
		return village == null ? "Personal" : village.displayName() + " Village";
	}

	public static boolean isOwnedBy(ServerPlayerEntity player, MiningFacilityDomainState state) {
		if (player == null || state == null)
			return false;
		UUID personalOwner = personalPlayerId(state.getOwnerVillageId());
		// A personal facility needs both the owner id and the recorded placer id to equal the
		// player's func_110124_au value.
		if (personalOwner != null) {
			return personalOwner.equals(player.func_110124_au())
					&& personalOwner.equals(state.getPlacerId());
		}
		// Non-personal ids defer to village membership, with the village possibly null when the id
		// parses as neither form.
		return MiningFacilityVillageAccess.isOwnerMember(player,
				village(state.getOwnerVillageId()));
	}

	public static boolean isDefender(LivingEntity entity, ServerWorld world, MiningFacilityDomainState state) {
		if (entity == null || world == null || state == null)
			return false;
		UUID personalOwner = personalPlayerId(state.getOwnerVillageId());
		if (personalOwner != null) {
			// For a personal facility, only the owning player or a CustomEntity whose owner UUID
			// matches can defend; every other entity is excluded.
			if (entity instanceof ServerPlayerEntity)
				return personalOwner.equals(entity.func_110124_au());
			if (entity instanceof CustomEntity)
				return personalOwner.equals(((CustomEntity) entity).getOwnerUUID());
			return false;
		}
		VillageId ownerVillage = village(state.getOwnerVillageId());
		// Compared with ==, and a null owner village makes every entity a non-defender.
		return ownerVillage != null && ownerVillage == MiningFacilityVillageAccess.village(entity, world);
	}
}
