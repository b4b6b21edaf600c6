/*
 * Keeps a record of which flute entity each NPC is currently playing and stores a per-NPC cracked
 * flag in the NPC's persistent data, so the flag outlasts any single flute. play either extends
 * the NPC's current flute or ends it and spawns a new one, while stop, isPlaying and playingStyle
 * read or clear that same weak map. The cracked flag is pushed onto live flutes and, through
 * TayuyaKitMath, sets the genjutsu catch radius and command delay. effect spawns a separate sound
 * entity configured from the NPC.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.world.server.ServerWorld;

/** Tracks the flute entity each NPC is playing and the NPC's cracked-flute state. */
public final class TayuyaFlute {
	/**
	 * Persistent-data key for the cracked flag; nothing in this class ever sets it back to false.
	 */
	public static final String CRACKED_KEY = "iceeramen_tayuya_flute_cracked";
	/**
	 * Weak keys let an NPC that is no longer referenced drop out of the map; entries can outlive
	 * their flute, so readers check the flute is alive and not ending before trusting one.
	 */
	private static final Map<LivingEntity, TayuyaKitEntities.FluteEntity> PLAYING = new WeakHashMap<>();

	private TayuyaFlute() {
	}

	/**
	 * Fails on the client, for a dead NPC or for non-positive ticks; a live, non-ending flute with
	 * the same style is extended and re-synced with the cracked flag, while any other live flute
	 * is ended and replaced by a new flute of the requested style.
	 */
	public static boolean play(@Nullable LivingEntity npc, int ticks, int style) {
		if (npc == null || npc.field_70170_p == null || npc.field_70170_p.field_72995_K || !npc.func_70089_S()
				|| ticks <= 0)
			return false;
		TayuyaKitEntities.FluteEntity active = PLAYING.get(npc);
		if (active != null && active.func_70089_S() && !active.isEnding() && active.getStyle() == style) {
			active.extend(ticks);
			active.setCracked(isCracked(npc));
			return true;
		}
		if (active != null && active.func_70089_S())
			active.end();
		TayuyaKitEntities.FluteEntity flute = new TayuyaKitEntities.FluteEntity(TayuyaKitEntities.FLUTE,
				npc.field_70170_p);
		flute.configure(npc, style, ticks, isCracked(npc));
		if (!npc.field_70170_p.func_217376_c(flute))
			return false;
		// Recorded only after the spawn succeeded, so a failed spawn leaves the map unchanged.
		PLAYING.put(npc, flute);
		return true;
	}

	/**
	 * The entry is removed even when its flute has already died, which clears stale entries.
	 */
	public static void stop(@Nullable LivingEntity npc) {
		if (npc == null)
			return;
		TayuyaKitEntities.FluteEntity flute = PLAYING.remove(npc);
		if (flute != null && flute.func_70089_S())
			flute.end();
	}

	public static boolean isPlaying(@Nullable LivingEntity npc) {
		TayuyaKitEntities.FluteEntity flute = npc == null ? null : PLAYING.get(npc);
		return flute != null && flute.func_70089_S() && !flute.isEnding();
	}

	/**
	 * -1 means no flute that is alive and not ending.
	 */
	public static int playingStyle(@Nullable LivingEntity npc) {
		TayuyaKitEntities.FluteEntity flute = npc == null ? null : PLAYING.get(npc);
		return flute != null && flute.func_70089_S() && !flute.isEnding() ? flute.getStyle() : -1;
	}

	public static boolean isCracked(@Nullable LivingEntity npc) {
		return npc != null && npc.getPersistentData().func_74767_n(CRACKED_KEY);
	}

	/**
	 * Returns false when the flag is already set, so only the first crack reports true; a playing
	 * flute is updated at once, and later flutes pick the flag up through play.
	 */
	public static boolean crack(@Nullable LivingEntity npc) {
		if (npc == null || npc.field_70170_p == null || npc.field_70170_p.field_72995_K || isCracked(npc))
			return false;
		npc.getPersistentData().func_74757_a(CRACKED_KEY, true);
		TayuyaKitEntities.FluteEntity flute = PLAYING.get(npc);
		if (flute != null && flute.func_70089_S())
			flute.setCracked(true);
		return true;
	}

	/**
	 * A null NPC counts as uncracked, so both derived values fall back to their uncracked
	 * settings.
	 */
	public static double genjutsuRadius(@Nullable LivingEntity npc) {
		return TayuyaKitMath.catchRadius(isCracked(npc));
	}

	public static int commandDelayTicks(@Nullable LivingEntity npc) {
		return TayuyaKitMath.commandDelayTicks(isCracked(npc));
	}

	/**
	 * Returns null outside a ServerWorld or when the world refuses the spawn.
	 */
	@Nullable
	static TayuyaKitEntities.SoundEntity effect(LivingEntity npc, int kind, float radius, float directionYaw,
			int lifetime, boolean anchored) {
		if (npc == null || !(npc.field_70170_p instanceof ServerWorld))
			return null;
		TayuyaKitEntities.SoundEntity entity = new TayuyaKitEntities.SoundEntity(TayuyaKitEntities.SOUND,
				npc.field_70170_p);
		entity.configure(npc, kind, radius, directionYaw, lifetime, anchored);
		return npc.field_70170_p.func_217376_c(entity) ? entity : null;
	}

	/**
	 * Matches only custom shinobi NPCs whose template id is exactly "story_tayuya".
	 */
	public static boolean isTayuya(@Nullable LivingEntity npc) {
		return npc instanceof ShinobiNpcEntity.CustomEntity
				&& "story_tayuya".equals(((ShinobiNpcEntity.CustomEntity) npc).getTemplateId());
	}
}
