package net.mcreator.iceeramen.entity.renderer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.TayuyaCursedSealMath;
import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-side cursed-seal skin state: resolves the seal level from an entity's
 * synced skin path, picks the base skin texture while a seal level is active,
 * and tracks per entity when its seal level last changed so animations can be
 * timed from that moment.
 *
 * Level changes are timed from the world tick at which the change was first
 * observed, unless a recent release was reported through {@link #noteRelease},
 * in which case that release tick is shared by all observations of the level.
 */
@OnlyIn(Dist.CLIENT)
public final class TayuyaCursedSealSkin {

	/** Age returned when no level change has been observed. */
	public static final float SETTLED = 1_000_000F;

	/**
	 * Keyed by entity id. Entries are dropped once unseen for over 200 ticks, and all entries are
	 * cleared when the world changes.
	 */
	private static final Map<Integer, State> STATES = new HashMap<>();
	/**
	 * Each value is {level, releaseTick}. It is dropped once the release is more than 400 ticks
	 * old.
	 */
	private static final Map<Integer, long[]> RELEASES = new HashMap<>();
	private static @Nullable World lastWorld;
	private static long lastSweep;

	private TayuyaCursedSealSkin() {
	}

	private static final class State {
		int level;
		int fromLevel;
		/**
		 * Long.MIN_VALUE means no level change has been seen yet, and levelAge then reports
		 * SETTLED.
		 */
		long start = Long.MIN_VALUE;
		long lastSeen;

		State(int level) {
			this.level = level;
			this.fromLevel = level;
		}
	}

	/**
	 * Records that the given entity's seal reached {@code level} at world tick
	 * {@code releaseTick}.
	 */
	public static void noteRelease(int entityId, int level, long releaseTick) {
		RELEASES.put(entityId, new long[]{level, releaseTick});
	}

	/** The base skin texture while a seal level is active, otherwise {@code base}. */
	public static ResourceLocation texture(ShinobiNpcEntity.CustomEntity entity, ResourceLocation base) {
		return level(entity) > 0 ? new ResourceLocation(base.func_110624_b(), TayuyaCursedSealMath.baseSkinPath(base.func_110623_a())) : base;
	}

	/** The seal level read from the entity's synced skin path; 0 for non-Tayuya skins. */
	public static int level(@Nullable Entity entity) {
		if (!(entity instanceof ShinobiNpcEntity.CustomEntity))
			return 0;
		String path = ((ShinobiNpcEntity.CustomEntity) entity).getSkinPath();
		return path != null && path.indexOf("tayuya") >= 0 ? TayuyaCursedSealMath.levelOfSkin(path) : 0;
	}

	/**
	 * Ticks since the entity's last seal level change, including the partial
	 * tick; {@link #SETTLED} when no change has been observed.
	 */
	public static float levelAge(ShinobiNpcEntity.CustomEntity entity, float partialTick) {
		World world = entity.field_70170_p;
		if (world == null)
			return SETTLED;

		// the cache keys ids per world — drop it across world switches
		if (world != lastWorld) {
			STATES.clear();
			RELEASES.clear();
			lastWorld = world;
		}
		long now = world.func_82737_E();
		sweep(now);

		int level = level(entity);
		State state = STATES.get(entity.func_145782_y());
		if (state == null) {
			// The first sighting sets no start, so an entity already at a level when first seen
			// stays settled instead of replaying the change.
			state = new State(level);
			STATES.put(entity.func_145782_y(), state);
		} else if (state.level != level) {
			state.fromLevel = state.level;
			state.level = level;
			state.start = now;
		}
		state.lastSeen = now;

		// a recent release for the current level overrides the observed start,
		// so every observation of that level shares the same timeline
		long[] release = RELEASES.get(entity.func_145782_y());
		// A release applies only to the current positive level and only within 80 ticks. Released
		// at 1000: at tick 1079 it applies, at 1080 it is ignored.
		if (release != null && release[0] == level && level > 0 && state.start != release[1] && now - release[1] < 80) {
			if (state.start == Long.MIN_VALUE)
				state.fromLevel = level - 1; // no earlier level was seen: treat it as a step up
			state.start = release[1];
		}

		// A release tick later than the client's current tick would give a negative age, so the
		// age is clamped to 0.
		return state.start == Long.MIN_VALUE ? SETTLED : Math.max(0F, (now - state.start) + partialTick);
	}

	/** Opacity of the level tint, easing in between 14 and 34 ticks after a level change. */
	public static float tintAlpha(ShinobiNpcEntity.CustomEntity entity, float partialTick) {
		return TayuyaCursedSealMath.smooth(14F, 34F, levelAge(entity, partialTick));
	}

	private static void sweep(long now) {
		// The sweep runs at most once per 200 ticks of world time.
		if (now >= lastSweep && now - lastSweep < 200L)
			return;
		lastSweep = now;
		Iterator<Map.Entry<Integer, State>> states = STATES.entrySet().iterator();
		while (states.hasNext())
			if (now - states.next().getValue().lastSeen > 200L)
				states.remove();
		RELEASES.entrySet().removeIf(entry -> now - entry.getValue()[1] > 400L);
	}

}
