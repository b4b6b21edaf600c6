/*
 * Teaches a story-path Academy Art to a server player and records that it was taught. teach checks
 * that the id is listed as teachable and has a tree node, then reads a per-requirement flag from
 * the player's build data. If the node is already unlocked it tries a one-time JP refund of the
 * node cost; otherwise it unlocks the node. Only a success path writes the flag and sends a gold
 * chat line. wasTaught reads the same flag.
 */
package net.mcreator.iceeramen.systems.progression;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;

/**
 * Story-path delivery for public Academy Art requirements.
 */
public final class AcademyJutsuLessons {
    public static final String REFUND_SOURCE = "story_lesson_refund";
    public static final String TAUGHT_KEY = "story_lessons";

    public enum Result {
        LEARNED,
        REFUNDED,
        ALREADY_TAUGHT,
        FAILED
    }

    private AcademyJutsuLessons() {}

    public static boolean isTeachable(String requirementId) {
        return AcademyJutsuRegistration.TEACHABLE.contains(requirementId);
    }

    public static Result teach(ServerPlayerEntity player, String requirementId) {
        if (player == null || !isTeachable(requirementId)) {
            throw new IllegalArgumentException("Not a story-teachable Academy Art: " + requirementId);
        }
        JutsuTreeNode node = JutsuTreeRegistry.getNodeForRequirement(requirementId);
        if (node == null) {
            throw new IllegalStateException("Academy Art without a tree node: " + requirementId);
        }
        CompoundNBT build = ShinobiBuildSystem.getData(player);
        CompoundNBT taught = build.func_74775_l(TAUGHT_KEY);
        // A requirement already flagged returns here without touching the tree, granting JP or
        // messaging the player.
        if (taught.func_74767_n(requirementId)) return Result.ALREADY_TAUGHT;

        final Result result;
        if (JutsuTreeSystem.isNodeUnlocked(player, node)) {
            // An already-unlocked Academy Art refunds its node cost instead.
            // The refund source keeps this grant to once per requirement.
            boolean refunded = node.getCost() > 0 && JutsuTreeSystem.grantJutsuPointsOnce(
                    player, REFUND_SOURCE, requirementId, node.getCost());
            // A zero-cost node never attempts the grant. For a 1 JP node that is already unlocked,
            // a successful grant of 1 gives REFUNDED, and a refused grant gives ALREADY_TAUGHT;
            // both still record the flag below.
            result = refunded ? Result.REFUNDED : Result.ALREADY_TAUGHT;
        } else if (JutsuTreeSystem.unlockNode(player, node.getId(), false)) {
            result = Result.LEARNED;
        } else {
            // Returns before the flag is written, so a later call can try the unlock again.
            return Result.FAILED;
        }

        taught.func_74757_a(requirementId, true);
        // The nested compound is put back because getCompound hands back a detached empty compound
        // when the key is absent, so the flag would otherwise be lost on the first lesson.
        build.func_218657_a(TAUGHT_KEY, taught);
        String name = node.getDisplayName();
        // ALREADY_TAUGHT reaching this point, with no refund given, falls through to the
        // "reviewed" wording.
        player.func_146105_b(new StringTextComponent(result == Result.REFUNDED
                ? "You already knew " + name + ": " + node.getCost() + " JP returned."
                : result == Result.LEARNED ? "Learned " + name + ". Set it on your battle bar."
                : name + " reviewed.").func_240699_a_(TextFormatting.GOLD), false);
        return result;
    }

    /**
     * A null player, or a player whose build data has no lessons compound, reads as not taught.
     */
    public static boolean wasTaught(ServerPlayerEntity player, String requirementId) {
        return player != null && ShinobiBuildSystem.getData(player)
                .func_74775_l(TAUGHT_KEY).func_74767_n(requirementId);
    }
}
