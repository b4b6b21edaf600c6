/*
 * Holds the latest rock armor durability and timing for each player entity id on the client.
 * accept validates an incoming update and then stores or clears it. The getters look up the
 * player's id and fall back to caller-supplied values when no usable snapshot exists. Reads depend
 * only on the last accepted update for that id.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.util.math.MathHelper;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class RockArmorVisualState {

    /**
     * Keyed by entity id; within this class, an entry is removed only by an inactive update.
     */
    private static final Map<Integer, Snapshot> SNAPSHOTS = new HashMap<>();

    private RockArmorVisualState() {
    }

    /**
     * Every check runs before the map changes, so a rejected update throws and leaves the previous
     * snapshot in place.
     */
    public static void accept(int playerEntityId, boolean active, double current, double max,
            int formationTick, int hitTick) {
        if (playerEntityId <= 0) {
            throw new IllegalArgumentException(
                    "Rock Armor visual entity id must be positive: " + playerEntityId + ".");
        }
        if (formationTick < 0 || hitTick < 0) {
            throw new IllegalArgumentException("Rock Armor visual timing cannot be negative.");
        }

        // An inactive update must be all zeros and clears the entry: (7, false, 0, 0, 0, 0)
        // removes id 7, while (7, false, 5, 0, 0, 0) throws.
        if (!active) {
            if (current != 0.0D || max != 0.0D || formationTick != 0 || hitTick != 0) {
                throw new IllegalArgumentException(
                        "Inactive Rock Armor visual state must carry zero durability and timing fields.");
            }
            SNAPSHOTS.remove(playerEntityId);
            return;
        }

        // Active updates need finite values with 0 < current <= max, which keeps the stored ratio
        // in (0, 1].
        if (Double.isNaN(current) || Double.isInfinite(current) || current <= 0.0D) {
            throw new IllegalArgumentException(
                    "Rock Armor visual current durability must be positive and finite: " + current + ".");
        }
        if (Double.isNaN(max) || Double.isInfinite(max) || max <= 0.0D) {
            throw new IllegalArgumentException(
                    "Rock Armor visual max durability must be positive and finite: " + max + ".");
        }
        if (current > max) {
            throw new IllegalArgumentException(
                    "Rock Armor visual current durability cannot exceed max durability: "
                            + current + " > " + max + ".");
        }
        SNAPSHOTS.put(playerEntityId, new Snapshot(current, max, formationTick, hitTick));
    }

    public static float getDurabilityRatio(AbstractClientPlayerEntity player, float fallbackRatio) {
        Snapshot snapshot = getSnapshot(player);
        if (snapshot == null || snapshot.max <= 0.0D) {
            return fallbackRatio;
        }
        // E.g. current 30 and max 120 give 0.25; the clamp guards the float cast.
        return MathHelper.func_76131_a((float) (snapshot.current / snapshot.max), 0.0F, 1.0F);
    }

    public static boolean hasActiveSnapshot(AbstractClientPlayerEntity player) {
        Snapshot snapshot = getSnapshot(player);
        // Stored snapshots already pass these checks, so in practice this tests whether the id has
        // an entry.
        return snapshot != null && snapshot.current > 0.0D && snapshot.max > 0.0D;
    }

    public static int getFormationTick(AbstractClientPlayerEntity player, int fallbackTick) {
        Snapshot snapshot = getSnapshot(player);
        // A stored tick of 0 counts as unset and returns the fallback, the same as having no
        // snapshot.
        return snapshot != null && snapshot.formationTick > 0 ? snapshot.formationTick : fallbackTick;
    }

    public static int getHitTick(AbstractClientPlayerEntity player, int fallbackTick) {
        Snapshot snapshot = getSnapshot(player);
        return snapshot != null && snapshot.hitTick > 0 ? snapshot.hitTick : fallbackTick;
    }

    private static Snapshot getSnapshot(AbstractClientPlayerEntity player) {
        return player == null ? null : SNAPSHOTS.get(player.func_145782_y());
    }

    private static final class Snapshot {

        private final double current;

        private final double max;

        private final int formationTick;

        private final int hitTick;

        private Snapshot(double current, double max, int formationTick, int hitTick) {
            this.current = current;
            this.max = max;
            this.formationTick = formationTick;
            this.hitTick = hitTick;
        }
    }
}
