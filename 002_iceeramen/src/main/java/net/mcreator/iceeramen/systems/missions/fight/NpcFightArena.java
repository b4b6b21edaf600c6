package net.mcreator.iceeramen.systems.missions.fight;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.minecraft.util.math.vector.Vector3d;

/** Arena bounds of the fight an NPC belongs to. */
public final class NpcFightArena {
    private NpcFightArena() {
    }

    /** The arena anchor of the caster's fight, or null outside fights. */
    @Nullable
    public static Vector3d anchor(@Nullable ShinobiNpcEntity.CustomEntity caster) {
        NpcFightRuntime.Encounter encounter = NpcFightRuntime.encounter(caster);
        return encounter == null ? null : encounter.anchor;
    }

    /** The arena radius of the caster's fight, or 0 outside fights. */
    public static double radius(@Nullable ShinobiNpcEntity.CustomEntity caster) {
        NpcFightRuntime.Encounter encounter = NpcFightRuntime.encounter(caster);
        return encounter == null ? 0.0 : encounter.spec.arenaRadius;
    }

    /**
     * Whether {@code (x, z)} sits inside the arena disc shrunk by {@code margin} blocks
     * (never below 2 blocks). Outside a fight the point always passes.
     */
    public static boolean contains(@Nullable ShinobiNpcEntity.CustomEntity caster,
            double x, double z, double margin) {
        Vector3d center = anchor(caster);
        if (center == null) {
            // Outside a fight no bounds apply.
            return true;
        }
        // Examples: radius 12 with margin 4 gives a limit of 8, and radius 3 with margin 4 still
        // gives 2. Squared distances are compared, so no square root is needed.
        double limit = Math.max(2.0, radius(caster) - margin);
        double dx = x - center.field_72450_a;
        double dz = z - center.field_72449_c;
        return dx * dx + dz * dz <= limit * limit;
    }
}
