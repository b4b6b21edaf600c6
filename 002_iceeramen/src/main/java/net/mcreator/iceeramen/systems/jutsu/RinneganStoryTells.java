/*
 * Tracks the Almighty Push wind-up for story NPCs and plays its sounds only to the encounter's
 * viewers. startPush records the world time in a weak map, spawns a charge halo, starts a pose and
 * sends two sounds. isChargingPush and pushChargeElapsed read that start time back, and cleanup
 * drops it.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.world.server.ServerWorld;

public final class RinneganStoryTells {
	public static final int PUSH_CHARGE_TICKS = 40;
	/**
	 * The reach is taken from the cast helper's radius for charge level 2.
	 */
	public static final double PUSH_REACH = RinneganJutsuCastHelper.radiusForAlmightyPushCharge(2);
	private static final double SOUND_RANGE = 48.0;
	private static final Map<LivingEntity, Long> PUSH_CHARGES = new WeakHashMap<>();
	private RinneganStoryTells() {}

	static void startPush(ShinobiNpcEntity.CustomEntity npc) {
		// A charge is recorded only in a server world; anywhere else nothing is spawned or played.
		if (!(npc.field_70170_p instanceof ServerWorld))
			return;
		synchronized (PUSH_CHARGES) {
			PUSH_CHARGES.put(npc, npc.field_70170_p.func_82737_E());
		}
		RinneganJutsuEntities.AlmightyPushChargeVisualEntity halo = new RinneganJutsuEntities.AlmightyPushChargeVisualEntity(
				RinneganJutsuEntities.ALMIGHTY_PUSH_CHARGE_VISUAL, npc.field_70170_p);
		halo.configure(npc, npc.func_70681_au().nextInt());
		// If adding the halo to the world returns false, func_70106_y is called on the halo.
		if (!npc.field_70170_p.func_217376_c(halo))
			halo.func_70106_y();
		StoryKitPose.start(npc, 11);
		playToEncounter(npc, SoundEvents.field_232817_mr_, 1.1f, .62f);
		playToEncounter(npc, SoundEvents.field_206938_K, 1.3f, .72f);
	}

	public static boolean isChargingPush(@Nullable LivingEntity actor) {
		long elapsed = pushChargeElapsed(actor);
		// True only for the first 40 ticks. A charge started at world time 1000 reads 25 at 1025
		// and counts, but reads 40 at 1040 and does not; -1 (no record) also fails.
		return elapsed >= 0 && elapsed < PUSH_CHARGE_TICKS && RinneganStoryActors.active(actor);
	}

	public static long pushChargeElapsed(@Nullable LivingEntity actor) {
		if (actor == null || actor.field_70170_p == null)
			return -1;
		Long started;
		synchronized (PUSH_CHARGES) {
			started = PUSH_CHARGES.get(actor);
		}
		// -1 means there is no actor, no world or no recorded start.
		return started == null ? -1 : actor.field_70170_p.func_82737_E() - started;
	}

	static void cleanup(LivingEntity actor) {
		synchronized (PUSH_CHARGES) {
			PUSH_CHARGES.remove(actor);
		}
	}

	private static void playToEncounter(ShinobiNpcEntity.CustomEntity npc, SoundEvent sound, float volume, float pitch) {
		// The sound is placed at the NPC's horizontal position, half of func_213302_cg above its
		// base.
		playToEncounter(npc, sound, SoundCategory.HOSTILE, npc.func_226277_ct_(),
				npc.func_226278_cu_() + npc.func_213302_cg() * .5, npc.func_226281_cx_(), volume, pitch);
	}

	static void playToEncounter(LivingEntity actor, SoundEvent sound, SoundCategory category, double x, double y,
			double z, float volume, float pitch) {
		if (sound == null || actor == null || !(actor.field_70170_p instanceof ServerWorld) || actor.func_184102_h() == null)
			return;
		// Hearing range grows only for loud sounds: volume 1.3 gives max(48, 20.8) = 48, while
		// volume 4 gives 64.
		double range = Math.max(SOUND_RANGE, 16.0 * Math.max(1f, volume));
		for (UUID id : RinneganStoryActors.viewers(actor)) {
			ServerPlayerEntity viewer = actor.func_184102_h().func_184103_al().func_177451_a(id);
			// Packets go only to listed viewers who are online, in the actor's world and in range.
			// A viewer at exactly the range still hears the sound, because the test rejects only
			// greater distances.
			if (viewer != null && viewer.field_70170_p == actor.field_70170_p
					&& !(viewer.func_70092_e(x, y, z) > range * range)) {
				viewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(sound, category, x, y, z, volume, pitch));
			}
		}
	}
}
