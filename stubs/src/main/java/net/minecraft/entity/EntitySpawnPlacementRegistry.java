// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.EntitySpawnPlacementRegistry, only the members the mod calls.
package net.minecraft.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IServerWorld;
import net.minecraft.world.gen.Heightmap;

public class EntitySpawnPlacementRegistry {
	public enum PlacementType { ON_GROUND, IN_WATER, IN_LAVA, NO_RESTRICTIONS }

	public interface IPlacementPredicate<T extends Entity> {
		boolean test(EntityType<T> type, IServerWorld world, SpawnReason reason, BlockPos pos, Random random);
	}

	private static final Map<EntityType<?>, IPlacementPredicate<?>> REGISTRY = new HashMap<>();

	/**
	 * Drops the placement type and heightmap, and a duplicate overwrites silently; the game keeps
	 * all three and throws on a duplicate.
	 */
	public static <T extends MobEntity> void func_209343_a(EntityType<T> type, PlacementType placement, Heightmap.Type heightmap, IPlacementPredicate<T> predicate) { REGISTRY.put(type, predicate); }
}
