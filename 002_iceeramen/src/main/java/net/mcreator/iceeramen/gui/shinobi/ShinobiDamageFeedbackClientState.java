/*
 * Keeps client-side damage feedback: a bounded list of short-lived floating numbers and one
 * running total for the entity most recently hit. onDamage validates a hit, offsets it from recent
 * hits on the same target, appends it and updates the total. Readers go through getFloatingEntries
 * and getActiveTarget, which both prune expired data first. Floating entries age by wall-clock
 * milliseconds, while the total's expiry counts game ticks from the client world.
 */
package net.mcreator.iceeramen.gui.shinobi;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.iceeramen.systems.progression.ShinobiDamageDisplayType;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ShinobiDamageFeedbackClientState {
    public static final long FLOAT_LIFETIME_MS = 1500L;
    private static final int MAX_FLOATING = 20;
    /**
     * Hits on the same target less than 100 ms apart raise the sequence index that places each new
     * one further along the spiral.
     */
    private static final long SEQUENCE_WINDOW_MS = 100L;
    private static final List<FloatingEntry> FLOATING = new ArrayList<>();
    private static final ActiveTarget ACTIVE_TARGET = new ActiveTarget();
    private static int lastTargetEntityId = -1;
    private ShinobiDamageFeedbackClientState() {
    }
    public static void onDamage(int targetEntityId, float damage, int displayTypeId) {
        if (targetEntityId <= 0)
            throw new IllegalArgumentException("Damage feedback target entity id must be positive: " + targetEntityId + ".");
        if (Float.isNaN(damage) || Float.isInfinite(damage) || damage <= 0.0F)
            throw new IllegalArgumentException("Damage feedback damage must be positive and finite: " + damage + ".");
        ShinobiDamageDisplayType type = ShinobiDamageDisplayType.fromId(displayTypeId);
        long nowMs = System.currentTimeMillis();
        long nowTick = currentGameTick();
        int sequence = 0;
        for (FloatingEntry entry : FLOATING) {
            if (entry.targetEntityId == targetEntityId && nowMs - entry.bornMs < SEQUENCE_WINDOW_MS)
                sequence++;
        }
        // Entries are appended, so index 0 is the oldest; at 20 entries the oldest is dropped to
        // make room. The sequence was already counted before this eviction.
        while (FLOATING.size() >= MAX_FLOATING)
            FLOATING.remove(0);
        // Hits landing close together are spread on a golden-angle spiral so they don't overlap
        float angle = sequence * 137.5F * 0.017453292F;
        // Sequence 0 sits at angle 0 and radius 0.15, giving jitter (0.15, 0); sequence 1 turns
        // 137.5 degrees, converted to radians by the factor above, and moves out to radius 0.27.
        float radius = 0.15F + sequence * 0.12F;
        FLOATING.add(new FloatingEntry(targetEntityId, damage, type, nowMs, (float) Math.cos(angle) * radius, (float) Math.sin(angle) * radius));
        // This must be read before lastTargetEntityId is overwritten below. A new target, or a gap of more
        // than 50 ticks, starts the total again from zero.
        boolean targetChanged = lastTargetEntityId != targetEntityId;
        boolean expired = nowTick - ACTIVE_TARGET.lastDamageTick > 50L;
        if (targetChanged || expired)
            ACTIVE_TARGET.totalDamage = 0.0F;
        lastTargetEntityId = targetEntityId;
        ACTIVE_TARGET.entityId = targetEntityId;
        ACTIVE_TARGET.lastDamageTick = nowTick;
        // The total stays visible for 45 ticks after the last hit, but accumulation restarts only
        // after 50, so a same-target hit in between continues a total that had already been
        // hidden.
        ACTIVE_TARGET.expireTick = nowTick + 45L;
        ACTIVE_TARGET.totalDamage += damage;
        cleanup();
    }
    public static List<FloatingEntry> getFloatingEntries() {
        cleanup();
        // A copy, so callers can iterate while later hits or cleanups change the list.
        return new ArrayList<>(FLOATING);
    }
    public static ActiveTarget getActiveTarget() {
        cleanup();
        // The shared live object is returned, not a copy; its fields change with the next hit or
        // clear.
        return ACTIVE_TARGET;
    }
    public static void clear() {
        FLOATING.clear();
        ACTIVE_TARGET.entityId = -1;
        ACTIVE_TARGET.totalDamage = 0.0F;
        ACTIVE_TARGET.lastDamageTick = 0L;
        ACTIVE_TARGET.expireTick = 0L;
    }
    /**
     * Reports tick 0 when there is no client world.
     */
    private static long currentGameTick() {
        Minecraft minecraft = Minecraft.func_71410_x();
        return (minecraft == null || minecraft.field_71441_e == null) ? 0L : minecraft.field_71441_e.func_82737_E();
    }
    private static void cleanup() {
        long now = System.currentTimeMillis();
        FLOATING.removeIf(entry -> (now - entry.bornMs > FLOAT_LIFETIME_MS));
        long nowTick = currentGameTick();
        // Only the id is reset on expiry; the total is kept and later zeroed by onDamage when the
        // next hit starts a new run.
        if (ACTIVE_TARGET.entityId != -1 && nowTick > ACTIVE_TARGET.expireTick)
            ACTIVE_TARGET.entityId = -1;
    }
    public static final class ActiveTarget {
        public int entityId = -1;
        public float totalDamage = 0.0F;
        public long lastDamageTick = 0L;
        public long expireTick = 0L;
    }
    public static final class FloatingEntry {
        public final int targetEntityId;
        public final float damage;
        public final ShinobiDamageDisplayType type;
        public final long bornMs;
        public final float jitterX;
        public final float jitterZ;
        private FloatingEntry(int targetEntityId, float damage, ShinobiDamageDisplayType type, long bornMs, float jitterX, float jitterZ) {
            this.targetEntityId = targetEntityId;
            this.damage = damage;
            if (type == null)
                throw new IllegalArgumentException("Damage feedback entry requires a display type.");
            this.type = type;
            this.bornMs = bornMs;
            this.jitterX = jitterX;
            this.jitterZ = jitterZ;
        }
    }
}
