/*
 * Runs a toggled movement mode whose on/off state is kept by ShinobiBuildSystem and which drains
 * chakra on every server-side player tick while active. toggle switches the mode off at once, or
 * switches it on when the player is free to act and has enough raw chakra. The END-phase tick
 * drains chakra and ends the mode on rooting, on silence, or at MIN_CHAKRA or below; otherwise it
 * reapplies derived stats.
 */
package net.mcreator.iceeramen.systems.movement;

import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class BodyFlickerSystem {
    public static final double MIN_CHAKRA = 50.0D;
    /**
     * At 20 ticks a second this drains 10 chakra a second, so a player at 60 chakra reaches 50
     * after 20 ticks and the mode ends.
     */
    public static final double CHAKRA_DRAIN_PER_TICK = 0.5D;

    private BodyFlickerSystem() {
    }

    public static void toggle(ServerPlayerEntity player) {
        if (player == null) {
            throw new IllegalArgumentException("Body Flicker toggle requires a server player.");
        }
        // Switching off needs no checks, so it works even while rooted or silenced.
        if (ShinobiBuildSystem.isBodyFlickerActive(player)) {
            ShinobiBuildSystem.setBodyFlickerActive(player, false);
            return;
        }
        if (CombatControlStatusSystem.isMovementRooted(player) || CombatControlStatusSystem.isJutsuSilenced(player)) {
            return;
        }
        // The mode switches on only if hasRawChakra passes at MIN_CHAKRA; otherwise the call
        // leaves it off.
        if (JutsuCombatService.hasRawChakra(player, MIN_CHAKRA, "Body Flicker")) {
            ShinobiBuildSystem.setBodyFlickerActive(player, true);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase is handled, so the drain happens once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        tickPlayer(event.player);
    }

    public static void tickPlayer(PlayerEntity player) {
        if (player == null) {
            throw new IllegalArgumentException("Body Flicker tick requires a player.");
        }
        if (player.field_70170_p == null) {
            throw new IllegalStateException("Body Flicker tick requires an attached world.");
        }
        if (player.field_70170_p.field_72995_K) {
            return;
        }
        if (!ShinobiBuildSystem.isBodyFlickerActive(player)) {
            return;
        }
        // Losing control ends the mode rather than pausing it.
        if (CombatControlStatusSystem.isMovementRooted(player) || CombatControlStatusSystem.isJutsuSilenced(player)) {
            ShinobiBuildSystem.setBodyFlickerActive(player, false);
            return;
        }
        // The spend result is not checked; the raw chakra read afterwards decides whether the mode
        // continues.
        JutsuCombatService.spendMoveChakra(player, CHAKRA_DRAIN_PER_TICK, "Body Flicker");
        if (JutsuCombatService.getRawChakra(player, "Body Flicker") <= MIN_CHAKRA) {
            ShinobiBuildSystem.setBodyFlickerActive(player, false);
        } else {
            // Derived stats are recomputed on every tick that the mode stays on.
            ShinobiBuildSystem.applyDerivedStats(player);
        }
    }
}
