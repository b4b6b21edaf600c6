/*
 * Runs a timed bleed status through StatusController and damages the entity at intervals while it
 * lasts. apply starts the status server-side; onLivingUpdate checks it on each entity update,
 * derives an interval from the amplifier, and keeps the last hit tick in persistent data so hits
 * stay spaced; once the status ends that tick is checked and removed.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.LivingEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class KaguyaBleedStatusSystem {
	public static final int BLEED_INTERVAL_TICKS = 20;
	public static final float BLEED_DAMAGE = 1.0F;

	private static final String SOURCE_ID = "kaguya_bone_spikes";
	private static final String LAST_BLEED_TICK_KEY = "iceeramen_kaguya_bleed_last_tick";
	private static final int TAG_ANY_NUMERIC = 99;

	private KaguyaBleedStatusSystem() {
	}

	public static void apply(LivingEntity target, int durationTicks, int amplifier) {
		if (target == null || target.field_70170_p == null || target.field_70170_p.field_72995_K || durationTicks <= 0)
			return;
		StatusController.activate(target, "kaguya_bleed", durationTicks, amplifier, SOURCE_ID);
	}

	@SubscribeEvent
	public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
		LivingEntity entity = event.getEntityLiving();
		if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K || !entity.func_70089_S())
			return;
		if (!StatusController.isActive(entity, "kaguya_bleed"))
			{
			clearBleedTick(entity, "Kaguya bleed inactive cleanup");
			return;
		}

		int amplifier = StatusController.getAmplifier(entity, "kaguya_bleed");
		// Each level cuts 4 ticks down to a floor of 8: amplifier 0 gives 20, 2 gives 12, 3 or
		// more gives 8, and negatives count as 0.
		int interval = Math.max(8, BLEED_INTERVAL_TICKS - Math.max(0, amplifier) * 4);
		long now = entity.field_70170_p.func_82737_E();
		CompoundNBT data = entity.getPersistentData();
		long lastBleed = readLastBleedTick(data, now, "Kaguya bleed tick");
		// A stored 0 counts as no earlier hit, so the first update with the status deals damage at
		// once.
		if (lastBleed > 0L && now - lastBleed < interval)
			return;
		data.func_74772_a(LAST_BLEED_TICK_KEY, now);
		// Damage grows by 0.5 per level, so amplifier 2 deals 2.0.
		entity.func_70097_a(ElementalJutsuDamage.kaguyaBleed(), BLEED_DAMAGE + 0.5F * Math.max(0, amplifier));
	}

	private static void clearBleedTick(LivingEntity entity, String context) {
		CompoundNBT data = entity.getPersistentData();
		if (!data.func_74764_b(LAST_BLEED_TICK_KEY))
			return;
		// Reading before removing means malformed data still throws during cleanup.
		readLastBleedTick(data, entity.field_70170_p.func_82737_E(), context);
		data.func_82580_o(LAST_BLEED_TICK_KEY);
	}

	private static long readLastBleedTick(CompoundNBT data, long now, String context) {
		if (!data.func_74764_b(LAST_BLEED_TICK_KEY))
			return 0L;
		// Tag type 99 accepts any numeric tag; checking the value as a double makes fractional,
		// negative or non-finite numbers throw instead of being truncated by the long read.
		if (!data.func_150297_b(LAST_BLEED_TICK_KEY, TAG_ANY_NUMERIC))
			throw new IllegalStateException(context + " last tick must be numeric.");
		double raw = data.func_74769_h(LAST_BLEED_TICK_KEY);
		if (!Double.isFinite(raw) || Math.floor(raw) != raw || raw < 0.0D || raw > Long.MAX_VALUE)
			throw new IllegalStateException(context + " last tick must be a non-negative whole tick in long range: " + raw + ".");
		long lastBleed = data.func_74763_f(LAST_BLEED_TICK_KEY);
		// A tick later than now is dropped and treated as absent, so bleeding resumes at once
		// instead of pausing until time catches up.
		if (lastBleed > now) {
			data.func_82580_o(LAST_BLEED_TICK_KEY);
			return 0L;
		}
		return lastBleed;
	}
}
