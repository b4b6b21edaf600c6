package net.mcreator.iceeramen.systems.dungeons.run;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.dungeons.run.isolation.DungeonIsolation;
import net.mcreator.iceeramen.systems.dungeons.run.isolation.InstanceTagHolder;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.world.server.ServerWorld;

/**
 * One place that reads and writes the dungeon instance tag.
 * <p>
 * <b>Own tag vs responsible instance.</b> An entity's own tag is what it carries. Its <i>responsible</i> instance is that, or — for an
 * untagged entity — the tag of its responsible player ({@link ShinobiPartyRelations#resolveResponsiblePlayer}).
 */
public final class DungeonInstanceTags {
	/** The persistent-data key. */
	public static final String KEY = "iceeramen_dungeon_instance";

	private DungeonInstanceTags() {
	}

	/** Tag {@code entity} with {@code instanceId}. Does nothing for a null entity or a null or empty id. */
	public static void tag(Entity entity, String instanceId) {
		if (entity == null || instanceId == null || instanceId.isEmpty())
			return;
		// Interning makes every entity tagged with the same id share one String instance.
		String id = instanceId.intern();
		entity.getPersistentData().func_74778_a(KEY, id);
		// The holder's cache must change together with the NBT. Otherwise ownTag would keep
		// returning the old value once the cache is loaded.
		if (entity instanceof InstanceTagHolder)
			((InstanceTagHolder) entity).iceeramen$setInstanceTag(id);
		// Only players trigger an isolation refresh. Tagging other entities does not.
		if (entity instanceof PlayerEntity)
			DungeonIsolation.onTagChanged();
	}

	public static void clear(Entity entity) {
		if (entity == null)
			return;
		entity.getPersistentData().func_82580_o(KEY);
		if (entity instanceof InstanceTagHolder)
			((InstanceTagHolder) entity).iceeramen$setInstanceTag(null);
		if (entity instanceof PlayerEntity)
			DungeonIsolation.onTagChanged();
	}

	/** {@code entity}'s own tag, or {@code null}. No owner fallback — see the class note. */
	@Nullable
	public static String ownTag(@Nullable Entity entity) {
		if (entity == null)
			return null;
		if (entity instanceof InstanceTagHolder) {
			InstanceTagHolder holder = (InstanceTagHolder) entity;
			// Once loaded, the NBT is not read again. NBT edits that bypass tag() and clear() are
			// not seen.
			if (holder.iceeramen$instanceLoaded())
				return holder.iceeramen$instanceTag();
			// not cached yet: read the NBT once and store it in the holder
			String id = readTag(entity.getPersistentData());
			holder.iceeramen$setInstanceTag(id);
			return id;
		}
		return readTag(entity.getPersistentData());
	}

	@Nullable
	public static String readTag(@Nullable CompoundNBT data) {
		if (data == null || !data.func_150297_b(KEY, 8))
			return null;
		String id = data.func_74779_i(KEY);
		// An empty stored string counts as untagged, matching tag() refusing empty ids.
		return id.isEmpty() ? null : id.intern();
	}

	/**
	 * The dungeon instance {@code entity} currently belongs to, or {@code null} in the open world.
	 * <p>
	 * For an untagged entity this is its responsible player's instance.
	 */
	@Nullable
	public static String instanceOf(@Nullable Entity entity) {
		String own = ownTag(entity);
		// Tagged entities, null, and entities outside a ServerWorld skip the responsible-player
		// fallback.
		if (own != null || entity == null || !(entity.field_70170_p instanceof ServerWorld))
			return own;
		ServerPlayerEntity responsible = ShinobiPartyRelations.resolveResponsiblePlayer(entity, (ServerWorld) entity.field_70170_p);
		// Only one hop is taken: the player's own tag, never that player's responsible instance. A
		// player that resolves to itself gives null.
		return responsible == null || responsible == entity ? null : ownTag(responsible);
	}

	/**
	 * Do {@code a} and {@code b} belong to the same instance? The open world ({@code null}) counts as an instance of its own.
	 */
	public static boolean sameInstance(@Nullable Entity a, @Nullable Entity b) {
		String first = instanceOf(a);
		String second = instanceOf(b);
		// Two open-world entities (both null) count as the same instance.
		return first == null ? second == null : first.equals(second);
	}
}
