/*
 * Keeps only the most recent jutsu cast for each entity UUID, with the gameTime of that cast, in
 * one static map shared by all callers. record overwrites the entity's previous entry, and last
 * and lastWithin read it back. The map is pruned by age once it grows past its size threshold, and
 * it is cleared when the server stops.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.Entity;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class JutsuCastHistory {
    private static final int PRUNE_SIZE = 512;
    private static final long PRUNE_AGE_TICKS = 12000L;

    public static final class Entry {
        public final String requirementId;
        public final long gameTime;

        Entry(String requirementId, long gameTime) {
            this.requirementId = requirementId;
            this.gameTime = gameTime;
        }
    }

    private static final Map<UUID, Entry> LAST = new HashMap<>();

    private JutsuCastHistory() {
    }

    /**
     * Null callers, empty ids and entities that fail the world checks are ignored silently.
     */
    public static void record(@Nullable Entity caster, @Nullable String requirementId) {
        if (caster == null || caster.field_70170_p == null || caster.field_70170_p.field_72995_K
                || requirementId == null || requirementId.isEmpty()) {
            return;
        }
        long now = caster.field_70170_p.func_82737_E();
        LAST.put(caster.func_110124_au(), new Entry(requirementId, now));
        // Pruning runs only when the map exceeds 512 entries and removes only stale entries, so
        // the map can stay above 512 if all entries are recent.
        if (LAST.size() > PRUNE_SIZE) {
            prune(now);
        }
    }

    @Nullable
    public static Entry last(@Nullable Entity entity) {
        return entity == null ? null : LAST.get(entity.func_110124_au());
    }

    @Nullable
    public static Entry lastWithin(@Nullable Entity entity, long ticks) {
        Entry entry = last(entity);
        if (entry == null || entity == null || entity.field_70170_p == null) {
            return null;
        }
        // Age must lie between 0 and ticks inclusive. A cast at 1000, checked at 1050 with ticks
        // 40, gives age 50 and returns null; a negative age also returns null.
        long age = entity.field_70170_p.func_82737_E() - entry.gameTime;
        return age >= 0L && age <= ticks ? entry : null;
    }

    private static void prune(long now) {
        Iterator<Entry> it = LAST.values().iterator();
        while (it.hasNext()) {
            Entry entry = it.next();
            // Drops entries older than 12000 ticks and entries whose time lies after now.
            if (now - entry.gameTime > PRUNE_AGE_TICKS || now < entry.gameTime) {
                it.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        LAST.clear();
    }

    static void clearForTests() {
        LAST.clear();
    }
}
