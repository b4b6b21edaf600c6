/*
 * Creates, stops and looks up story set-piece entities on the server. The start overloads check
 * their inputs, build a spec from the kind id, the optional NBT arguments and a random int from
 * the world, configure a new entity and add it to the world. The entity's UUID is the handle that
 * stop, setViewers, isActive and find take back. Lookups return only entities that are set pieces
 * and pass the liveness check, and isActive also treats a stopping entity as inactive.
 */
package net.mcreator.iceeramen.systems.story.setpieces;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.Entity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

/**
 * Server-side API for starting, stopping and looking up story set pieces.
 */
public final class StorySetPieces {

	private StorySetPieces() {
	}

	public static UUID start(ServerWorld world, UUID ownerId, String kindId,
			Vector3d position, @Nullable CompoundNBT arguments) {
		// Starts the set piece with an empty viewer list.
		return start(world, ownerId, Collections.emptyList(), kindId, position, arguments);
	}

	public static UUID start(ServerWorld world, UUID ownerId,
			Collection<UUID> viewers, String kindId, Vector3d position,
			@Nullable CompoundNBT arguments) {
		if (world == null || ownerId == null || position == null)
			throw new IllegalArgumentException("A story set piece needs a world, an owner and a position.");
		// An unknown kind id is rejected here, before any entity is created.
		StorySetPieceSpec.Kind kind = StorySetPieceSpec.Kind.byId(kindId);
		if (kind == null)
			throw new IllegalArgumentException("Unknown story set piece kind: " + kindId);
		StorySetPieceEntity entity = new StorySetPieceEntity(
				StorySetPieceEntities.SET_PIECE, world);
		// The world's random number generator supplies an int that is passed to the spec parser
		// with the kind and arguments.
		entity.configure(StorySetPieceSpec.parse(kind, arguments, world.field_73012_v.nextInt()),
				ownerId, viewers, position);
		// If the world refuses the entity, start throws instead of returning an id for an entity
		// that is not in the world.
		if (!world.func_217376_c(entity))
			throw new IllegalStateException("The story set piece could not be added.");
		return entity.func_110124_au();
	}

	public static boolean stop(ServerWorld world, UUID setPieceId) {
		StorySetPieceEntity entity = find(world, setPieceId);
		if (entity == null)
			return false;
		// Only asks the entity to begin stopping. A second stop on the same id still returns true
		// while the entity can be found.
		entity.beginStop();
		return true;
	}

	public static int stopAll(MinecraftServer server, UUID ownerId) {
		int stopped = 0;
		for (StorySetPieceEntity entity : all(server)) {
			// Entities that are already stopping are skipped, so the count covers only stops begun
			// by this call.
			if (ownerId.equals(entity.getOwnerId()) && !entity.isStopping()) {
				entity.beginStop();
				stopped++;
			}
		}
		return stopped;
	}

	/**
	 * Returns false when the id resolves to no live set piece. Otherwise it hands the viewer ids
	 * to the entity.
	 */
	public static boolean setViewers(ServerWorld world, UUID setPieceId,
			Collection<UUID> viewerIds) {
		StorySetPieceEntity entity = find(world, setPieceId);
		if (entity == null)
			return false;
		entity.setViewers(viewerIds);
		return true;
	}

	public static boolean isActive(ServerWorld world, UUID setPieceId) {
		StorySetPieceEntity entity = find(world, setPieceId);
		return entity != null && !entity.isStopping();
	}

	/**
	 * Returns null for a null world or id, for an id that maps to some other entity type, or for
	 * an entity that fails the liveness check.
	 */
	@Nullable
	public static StorySetPieceEntity find(ServerWorld world, UUID setPieceId) {
		if (world == null || setPieceId == null)
			return null;
		Entity entity = world.func_217461_a(setPieceId);
		return entity instanceof StorySetPieceEntity && entity.func_70089_S()
				? (StorySetPieceEntity) entity : null;
	}

	private static List<StorySetPieceEntity> all(MinecraftServer server) {
		List<StorySetPieceEntity> out = new ArrayList<>();
		if (server == null)
			return out;
		// Collects set pieces from every world the server reports, so stopAll works across
		// dimensions.
		for (ServerWorld world : server.func_212370_w()) {
			world.getEntities().forEach(entity -> {
				if (entity instanceof StorySetPieceEntity && entity.func_70089_S())
					out.add((StorySetPieceEntity) entity);
			});
		}
		return out;
	}
}
