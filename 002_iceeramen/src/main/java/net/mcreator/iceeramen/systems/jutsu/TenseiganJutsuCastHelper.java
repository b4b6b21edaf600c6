/*
 * Toggles the Tenseigan eye state for a player and reports the flat stat bonuses it grants while
 * active. The two bonus getters read only the shared dojutsu state, so they change as soon as the
 * toggle switches it. The toggle checks requirements and chakra only when turning on, never when
 * turning off.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.progression.DojutsuStateSystem;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementHelper;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.text.StringTextComponent;

public final class TenseiganJutsuCastHelper {
    public static final String REQUIREMENT_ID = "tenseigan";
    public static final double ACTIVATION_COST = 0.0D;
    public static final int COOLDOWN_TICKS = 160;
    public static final double MOVEMENT_SPEED_BONUS = 0.27D;
    public static final double ATTACK_DAMAGE_BONUS = 0.20D;

    private TenseiganJutsuCastHelper() {}

    /**
     * Returns the flat 0.27 speed bonus while Tenseigan is active for the entity and 0 otherwise,
     * so callers can add it unconditionally.
     */
    public static double getMovementSpeedBonus(Entity entity) {
        return DojutsuStateSystem.isTenseiganActive(entity) ? MOVEMENT_SPEED_BONUS : 0.0D;
    }

    public static double getAttackDamageBonus(Entity entity) {
        return DojutsuStateSystem.isTenseiganActive(entity) ? ATTACK_DAMAGE_BONUS : 0.0D;
    }

    /**
     * Turning off succeeds at once and costs nothing. Turning on runs the requirement check, then
     * spends the requirement's chakra cost, and only after both pass clears the other dojutsu so
     * Tenseigan is the one left active.
     */
    public static boolean toggleTenseigan(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(context, "Tenseigan cast", REQUIREMENT_ID);
        ServerPlayerEntity player = castContext.getPlayer();
        if (DojutsuStateSystem.isTenseiganActive(player)) {
            DojutsuStateSystem.deactivateDojutsu(player, REQUIREMENT_ID, true);
            return true;
        }
        if (!JutsuRequirementHelper.canUse(player, REQUIREMENT_ID, true)) {
            return false;
        }
        if (!castContext.spendChakra(castContext.getRequirement().getChakraCost())) {
            if (!castContext.shouldSuppressFailureMessage()) {
                player.func_146105_b(new StringTextComponent("Not enough chakra."), false);
            }
            return false;
        }
        DojutsuStateSystem.deactivateAllDojutsuExcept(player, REQUIREMENT_ID, true);
        DojutsuStateSystem.activateDojutsu(player, REQUIREMENT_ID);
        // Sends zero cooldown values for the cast slot, so the menu shows no cooldown after
        // activation.
        IceeMenuNetwork.sendCombatCooldown(player, castContext.getSlot(), 0, 0);
        JutsuSoundHelper.playByakuganEquip(player);
        return true;
    }
}
