/*
 * Toggles the Tenseigan dojutsu from a cast context. An active Tenseigan is always switched off
 * without a requirement or chakra check. Activation needs the requirement check to pass and the
 * chakra cost from the context's requirement to be spent; it then turns off every other dojutsu,
 * activates this one, resets the slot's client cooldown display and plays a sound.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.progression.DojutsuStateSystem;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementHelper;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.text.StringTextComponent;

public final class TenseiganJutsuCastHelper {

    public static final String REQUIREMENT_ID = "tenseigan";
    public static final double ACTIVATION_COST = 0.0D;
    public static final int COOLDOWN_TICKS = 80;

    private TenseiganJutsuCastHelper() {
    }

    public static boolean toggleTenseigan(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(context, "Tenseigan cast", REQUIREMENT_ID);
        ServerPlayerEntity player = castContext.getPlayer();

        if (DojutsuStateSystem.isTenseiganActive(player)) {
            // The deactivation path returns true with no cooldown and no chakra refund.
            DojutsuStateSystem.deactivateDojutsu(player, REQUIREMENT_ID, true);
            return true;
        }

        if (!JutsuRequirementHelper.canUse(player, REQUIREMENT_ID, true)) {
            return false;
        }

        // The cost comes from the context's requirement, not from ACTIVATION_COST. On failure
        // nothing has been changed yet, and the player gets a chat message.
        if (!JutsuCombatService.spendModernChakra(player, castContext.getRequirement().getChakraCost())) {
            player.func_146105_b(new StringTextComponent("Not enough chakra."), false);
            return false;
        }

        // Other dojutsu are turned off before activation, so at most this one stays active after a
        // successful cast.
        DojutsuStateSystem.deactivateAllDojutsuExcept(player, REQUIREMENT_ID, true);
        DojutsuStateSystem.activateDojutsu(player, REQUIREMENT_ID);

        IceeMenuNetwork.sendCombatCooldown(player, castContext.getSlot(), 0, 0);
        JutsuSoundHelper.playByakuganEquip(player);
        return true;
    }
}
