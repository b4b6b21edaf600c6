package net.mcreator.iceeramen.systems.dungeons.run.encounter;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.dungeons.run.DungeonLayout;
import net.mcreator.iceeramen.systems.movement.NpcPathingStandard;
import net.minecraft.entity.Entity;

/**
 * The dungeon room as a pathing boundary for NPC combatants: each registered NPC is
 * confined by {@link NpcPathingStandard} to its {@link DungeonLayout.Stage}.
 */
public final class DungeonNpcPathing {
    /** Follow range passed to the confinement. */
    public static final double FOLLOW_RANGE = 96.0;
    /** Range multiplier passed to the confinement. */
    public static final float RANGE_MULTIPLIER = 3.0F;

    private DungeonNpcPathing() {
    }

    /** Confine one dungeon NPC to its room. */
    public static void register(ShinobiNpcEntity.CustomEntity npc, DungeonLayout.Stage room) {
        // Null NPCs or rooms are ignored rather than confined.
        if (npc == null || room == null) {
            return;
        }
        // The room's contains check is passed as the boundary predicate for the confinement.
        NpcPathingStandard.confine(npc, room::contains, FOLLOW_RANGE, RANGE_MULTIPLIER);
    }

    /** True when {@code entity} paths under a room confinement. */
    public static boolean covers(@Nullable Entity entity) {
        // Only custom shinobi NPCs count, even if the pathing standard confines other entities.
        return entity instanceof ShinobiNpcEntity.CustomEntity && NpcPathingStandard.isConfined(entity);
    }

    /** Climb-drop count reported by {@link NpcPathingStandard}. */
    public static int climbDrops(@Nullable Entity entity) {
        return NpcPathingStandard.climbDrops(entity);
    }

    /** Relocation count reported by {@link NpcPathingStandard}. */
    public static int relocations(@Nullable Entity entity) {
        return NpcPathingStandard.relocations(entity);
    }
}
