/*
 * Carries one jutsu cast's player, combat slot and requirement, and routes chakra spending and
 * cooldown setting through JutsuCombatService for that player, slot and requirement. The
 * constructor and both require overloads run the same validate checks. A mutable flag lets a
 * failed step tell the caller to skip its own failure message.
 */
package net.mcreator.iceeramen.systems.progression;

import net.mcreator.iceeramen.systems.jutsu.SusanooPilotLifecycle;
import net.minecraft.entity.player.ServerPlayerEntity;

public final class JutsuCastContext {
    private final ServerPlayerEntity player;
    private final int slot;
    private final JutsuRequirement requirement;
    private boolean suppressFailureMessage;

    public JutsuCastContext(ServerPlayerEntity player, int slot, JutsuRequirement requirement) {
        validate(player, slot, requirement, "Jutsu cast context");
        this.player = player;
        this.slot = slot;
        this.requirement = requirement;
    }

    /**
     * Every call refreshes the Susanoo execution anchor before returning the player, including the
     * calls made inside require.
     */
    public ServerPlayerEntity getPlayer() {
        SusanooPilotLifecycle.refreshExecutionAnchor(player);
        return player;
    }

    public int getSlot() {
        return slot;
    }

    public JutsuRequirement getRequirement() {
        return requirement;
    }

    /**
     * Checks the exclusive lockout before charging, so a locked-out cast spends no chakra. The
     * lockout message is sent here and the flag is set, so the caller does not send a second
     * message.
     */
    public boolean spendChakra(double baseCost) {
        if (JutsuCombatService.blocksJutsuForLiveExclusiveLockout(player, requirement.getId())) {
            JutsuLockoutSystem.sendActiveLockoutMessage(player);
            suppressFailureMessage();
            return false;
        }
        return JutsuCombatService.spendModernChakra(player, baseCost);
    }

    public void setCooldown(int neutralTicks) {
        JutsuCombatService.setModernCooldown(player, slot, requirement, neutralTicks);
    }

    public void suppressFailureMessage() {
        this.suppressFailureMessage = true;
    }

    public boolean shouldSuppressFailureMessage() {
        return suppressFailureMessage;
    }

    /**
     * Rejects null, then revalidates the context's own values, throwing with source in the
     * message.
     */
    public static JutsuCastContext require(JutsuCastContext context, String source) {
        if (context == null) {
            throw new IllegalArgumentException(source + " requires a jutsu cast context.");
        }
        validate(context.getPlayer(), context.getSlot(), context.getRequirement(), source);
        return context;
    }

    /**
     * Also requires the context to belong to a specific requirement id. A null or empty expected
     * id is an argument error, while a mismatch throws IllegalStateException naming the id
     * actually received.
     */
    public static JutsuCastContext require(
            JutsuCastContext context,
            String source,
            String expectedRequirementId
    ) {
        require(context, source);
        if (expectedRequirementId == null || expectedRequirementId.isEmpty()) {
            throw new IllegalArgumentException(source + " requires an expected jutsu requirement id.");
        }
        String actualRequirementId = context.getRequirement().getId();
        if (!expectedRequirementId.equals(actualRequirementId)) {
            throw new IllegalStateException(source + " received requirement id " + actualRequirementId + ".");
        }
        return context;
    }

    private static void validate(
            ServerPlayerEntity player,
            int slot,
            JutsuRequirement requirement,
            String source
    ) {
        // As its message states, this demands a server player with a world. The slot must pass
        // ShinobiBuildSystem.isValidSlot, and the requirement must carry a non-empty id.
        if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
            throw new IllegalArgumentException(source + " requires a server player with a world.");
        }
        if (!ShinobiBuildSystem.isValidSlot(slot)) {
            throw new IllegalArgumentException(source + " received invalid combat slot: " + slot);
        }
        if (requirement == null || requirement.getId() == null || requirement.getId().isEmpty()) {
            throw new IllegalArgumentException(source + " requires a jutsu requirement id.");
        }
    }
}
