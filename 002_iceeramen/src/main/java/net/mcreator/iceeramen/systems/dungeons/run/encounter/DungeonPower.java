package net.mcreator.iceeramen.systems.dungeons.run.encounter;

import java.util.List;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.dungeons.run.DungeonRunService;
import net.mcreator.iceeramen.systems.missions.fight.StoryPowerService;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ItemStack;

/**
 * A player's current dungeon strength: story power from
 * {@code StoryPowerService.effectivePower} combined with a build term from effective
 * stats and worn armor.
 */
public final class DungeonPower {
    private DungeonPower() {
    }

    /** Sum of the player's effective stats, negatives counted as zero. */
    public static double effectiveStats(ServerPlayerEntity player) {
        double sum = 0.0;
        for (String stat : ShinobiBuildSystem.getStatKeys()) {
            // A negative stat is counted as 0, so a penalised stat cannot lower the sum.
            sum += Math.max(0.0, ShinobiBuildSystem.getEffectiveStat(player, stat));
        }
        return sum;
    }

    /** Rough score of worn armor (piece presence plus a small durability term). */
    public static double armorScore(ServerPlayerEntity player) {
        double score = 0.0;
        for (EquipmentSlotType slot : EquipmentSlotType.values()) {
            // Only slots in the armor group are scored.
            if (slot.func_188453_a() != EquipmentSlotType.Group.ARMOR) {
                continue;
            }
            ItemStack stack = player.func_184582_a(slot);
            if (!stack.func_190926_b()) {
                // Each worn piece adds 12. The extra term is 2 for a piece that takes no damage
                // (maximum 0), otherwise the remaining durability floored at 0, times 0.01.
                // Damage 40 of 100 gives 12 + 60 × 0.01 = 12.6.
                score += 12.0 + Math.max(0, stack.func_77958_k() == 0 ? 2 : stack.func_77958_k() - stack.func_77952_i()) * 0.01;
            }
        }
        return score;
    }

    /** The build term alone (effective stats + armor); 0 when the build can't be read. */
    public static int buildTerm(ServerPlayerEntity player) {
        try {
            return DungeonScalingMath.buildTerm(effectiveStats(player), armorScore(player));
        } catch (RuntimeException invalid) {
            IceeramenMod.LOGGER.warn("Dungeon power: unreadable build for {}", player.func_200200_C_().getString());
            return 0;
        }
    }

    /** Current dungeon power: story power combined with the build term. */
    public static int of(ServerPlayerEntity player) {
        return DungeonScalingMath.dungeonPower(StoryPowerService.effectivePower(player), buildTerm(player));
    }

    /**
     * Aggregate power for the difficulty curve: the highest of the context's recorded
     * peak and each member's current power, at least 1. Recorded on the context.
     */
    public static int partyPower(DungeonRunService.EncounterContext context, List<ServerPlayerEntity> members) {
        // Starting from the recorded peak keeps the party power from dropping mid-run when a
        // strong member leaves or unequips.
        int best = context.peakPartyPower();
        for (ServerPlayerEntity member : members) {
            best = Math.max(best, of(member));
        }
        // The result is at least 1 even with no members.
        best = Math.max(1, best);
        context.notePartyPower(best);
        return best;
    }

    /** The current {@link DungeonScalingMath.Snapshot} for a context. */
    public static DungeonScalingMath.Snapshot snapshot(DungeonRunService.EncounterContext context) {
        List<ServerPlayerEntity> members = context.members();
        // A party size of at least 1 keeps an empty member list from producing size 0.
        return new DungeonScalingMath.Snapshot(context.difficulty(), partyPower(context, members), Math.max(1, members.size()));
    }
}
