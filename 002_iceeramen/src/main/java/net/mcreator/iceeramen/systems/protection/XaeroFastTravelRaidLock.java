/*
 * Keeps a timed lock in a player's persistent data as an absolute world-time deadline, set
 * LOCK_TICKS ahead when armed. Reading the remaining time clamps any stored deadline to at most
 * LOCK_TICKS ahead of now and writes the clamped value back. The same read deletes both keys once
 * the lock has lapsed or when the tag is missing or not numeric. When a player entity is cloned, a
 * still-live deadline is copied to the new entity and an expired one is cleared from both
 * entities. The feedback key is removed whenever the lock is armed, copied or ends.
 */
package net.mcreator.iceeramen.systems.protection;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class XaeroFastTravelRaidLock {
    /**
     * 6000 ticks is five minutes at 20 ticks per second.
     */
    public static final long LOCK_TICKS = 6000L;
    static final String LOCK_UNTIL_KEY = "iceeramen_xaero_facility_raid_lock_until";
    static final String FEEDBACK_AFTER_KEY = "iceeramen_xaero_facility_raid_lock_feedback_after";

    private XaeroFastTravelRaidLock() {
    }

    public static void arm(ServerPlayerEntity player) {
        // Client-side worlds are skipped, so the lock is only kept on the server.
        if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
            return;
        }
        arm(player.getPersistentData(), player.field_70170_p.func_82737_E());
    }

    public static long getRemainingTicks(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
            return 0L;
        }
        return getRemainingTicks(player.getPersistentData(), player.field_70170_p.func_82737_E());
    }

    public static void copyPersistentDataForClone(Entity original, Entity clone) {
        if (original == null || clone == null || clone.field_70170_p == null || clone.field_70170_p.field_72995_K) {
            return;
        }
        CompoundNBT source = original.getPersistentData();
        CompoundNBT target = clone.getPersistentData();
        long now = clone.field_70170_p.func_82737_E();
        // 99 matches any numeric tag type
        if (!source.func_150297_b(LOCK_UNTIL_KEY, 99)) {
            target.func_82580_o(LOCK_UNTIL_KEY);
            target.func_82580_o(FEEDBACK_AFTER_KEY);
            return;
        }
        // Example: at time 1000 a stored 99999 is clamped to 7000, while a stored 500 becomes 1000
        // and so counts as expired.
        long until = normalizeDeadline(source.func_74763_f(LOCK_UNTIL_KEY), now);
        if (until <= now) {
            source.func_82580_o(LOCK_UNTIL_KEY);
            source.func_82580_o(FEEDBACK_AFTER_KEY);
            target.func_82580_o(LOCK_UNTIL_KEY);
            target.func_82580_o(FEEDBACK_AFTER_KEY);
            return;
        }
        target.func_74772_a(LOCK_UNTIL_KEY, until);
        // The feedback key is not carried across to the clone.
        target.func_82580_o(FEEDBACK_AFTER_KEY);
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (event == null) {
            return;
        }
        copyPersistentDataForClone(event.getOriginal(), event.getPlayer());
    }

    static void arm(CompoundNBT data, long now) {
        if (data == null) {
            return;
        }
        data.func_74772_a(LOCK_UNTIL_KEY, deadlineFrom(now));
        data.func_82580_o(FEEDBACK_AFTER_KEY);
    }

    static long getRemainingTicks(CompoundNBT data, long now) {
        if (data == null || !data.func_150297_b(LOCK_UNTIL_KEY, 99)) {
            if (data != null) {
                data.func_82580_o(LOCK_UNTIL_KEY);
                data.func_82580_o(FEEDBACK_AFTER_KEY);
            }
            return 0L;
        }

        long until = normalizeDeadline(data.func_74763_f(LOCK_UNTIL_KEY), now);
        if (until <= now) {
            data.func_82580_o(LOCK_UNTIL_KEY);
            data.func_82580_o(FEEDBACK_AFTER_KEY);
            return 0L;
        }
        // Writes back only when clamping changed the stored value.
        if (until != data.func_74763_f(LOCK_UNTIL_KEY)) {
            data.func_74772_a(LOCK_UNTIL_KEY, until);
        }
        return until - now;
    }

    private static long deadlineFrom(long now) {
        // A negative clock is treated as zero, so at time -50 the deadline is 6000.
        return safeAdd(Math.max(0L, now), LOCK_TICKS);
    }

    private static long normalizeDeadline(long until, long now) {
        if (until <= now || until <= 0L) {
            return now;
        }
        return Math.min(until, deadlineFrom(now));
    }

    private static long safeAdd(long value, long delta) {
        // Saturates instead of wrapping: Long.MAX_VALUE - 10 plus 6000 yields Long.MAX_VALUE.
        return value > Long.MAX_VALUE - delta ? Long.MAX_VALUE : value + delta;
    }
}
