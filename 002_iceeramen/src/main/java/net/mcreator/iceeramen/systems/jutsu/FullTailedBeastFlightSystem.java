/*
 * Manages a toggleable flight state for players, kept in a compound tag in the player's persistent
 * data so that the abilities saved when flight starts can be put back when it ends. toggle either
 * clears an active flight or checks the player's surroundings, saves the current ability flags and
 * then turns flight on; tick runs only while that tag exists and clears it once any condition
 * stops holding. clear is the one path that removes the tag and restores the saved flags.
 * ownsFlight gates both toggle and tick, and on the client it defers to a client-side state class.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.exams.LoreChuninEventService;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.math.vector.Vector3d;

public final class FullTailedBeastFlightSystem {

    private static final String KEY = "iceeramen_full_beast_flight";

    private FullTailedBeastFlightSystem() {
    }

    /**
     * Returns false for null, non-living or world-less players. On the logical client it asks a
     * client-only class by reflection, so no compile-time reference to client code is needed, and
     * a lookup or call failure becomes an IllegalStateException. On the server it queries
     * getActiveState and reports false.
     */
    public static boolean ownsFlight(PlayerEntity player) {
        if (player == null || !player.func_70089_S() || player.field_70170_p == null) {
            return false;
        }

        if (player.field_70170_p.field_72995_K) {
            try {
                Class<?> state = Class.forName("net.mcreator.iceeramen.client.render.mode.TailedBeastFormClientState");
                return (Boolean) state.getMethod("ownsFlight", Entity.class).invoke(null, player);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot resolve full beast flight", e);
            }
        }

        TailedBeastModeSystem.getActiveState(player);

        return false;
    }

    /**
     * Non-players never count as flying. On the client only the live ability flag is read. On the
     * server, a missing tag yields an empty compound whose "flying" is false, so the result then
     * depends on creative or spectator flight alone.
     */
    public static boolean isFlying(LivingEntity entity) {
        if (!(entity instanceof PlayerEntity)) {
            return false;
        }

        PlayerEntity player = (PlayerEntity) entity;

        if (player.field_70170_p.field_72995_K) {
            return player.field_71075_bZ.field_75100_b;
        }

        CompoundNBT data = player.getPersistentData().func_74775_l(KEY);
        return data.func_74767_n("flying")
                || (player.func_184812_l_() || player.func_175149_v()) && player.field_71075_bZ.field_75100_b;
    }

    /**
     * Calling it while flying switches flight off and still returns true; the water, lava, event
     * and headroom checks only gate switching it on.
     */
    public static boolean toggle(ServerPlayerEntity player) {
        if (!ownsFlight(player)
                || TailedBeastModeSystem.isBombMovementLocked(player)
                || UzumakiChainsSealingSystem.isSealing(player)) {
            return false;
        }

        if (isFlying(player)) {
            clear(player);
            return true;
        }

        if (player.func_70090_H() || player.func_180799_ab() || !LoreChuninEventService.canAct(player)) {
            return false;
        }

        Vector3d flightPosition = player.func_213303_ch().func_72441_c(0.0D, 0.2D, 0.0D);

        // Grounded players need headroom for the initial lift
        if (player.func_233570_aj_()
                && !player.field_70170_p.func_226665_a__(player, player.func_174813_aQ().func_72317_d(0.0D, 0.2D, 0.0D))) {
            return false;
        }

        // The flags are saved before any ability is changed, so clear restores the state the
        // player had before this toggle.
        CompoundNBT data = new CompoundNBT();
        data.func_74757_a("flying", true);
        data.func_74757_a("allow_before", player.field_71075_bZ.field_75101_c);
        data.func_74757_a("flying_before", player.field_71075_bZ.field_75100_b);
        data.func_74757_a("creative_before", player.func_184812_l_() || player.func_175149_v());
        player.getPersistentData().func_218657_a(KEY, data);

        // A grounded player is lifted by the same 0.2 that the headroom check tested, then marked
        // as not on ground.
        if (player.func_233570_aj_()) {
            player.func_70107_b(flightPosition.field_72450_a, flightPosition.field_72448_b, flightPosition.field_72449_c);
            player.func_230245_c_(false);
        }

        player.field_71075_bZ.field_75101_c = true;
        player.field_71075_bZ.field_75100_b = true;
        player.field_70143_R = 0.0F;
        player.func_71016_p();
        return true;
    }

    /**
     * Re-checks every condition each tick, so losing ownership, entering water or lava, being
     * sealed or failing canAct ends flight on the next tick.
     */
    public static void tick(ServerPlayerEntity player) {
        if (!player.getPersistentData().func_150297_b(KEY, 10)) {
            return;
        }

        boolean validFlight = ownsFlight(player)
                && !player.func_70090_H()
                && !player.func_180799_ab()
                && !UzumakiChainsSealingSystem.isSealing(player)
                && LoreChuninEventService.canAct(player);

        if (!validFlight) {
            clear(player);
            return;
        }

        // Turns the abilities back on if anything else switched them off while the tag exists,
        // sending an update only when a change was made.
        if (!player.field_71075_bZ.field_75101_c || !player.field_71075_bZ.field_75100_b) {
            player.field_71075_bZ.field_75101_c = true;
            player.field_71075_bZ.field_75100_b = true;
            player.func_71016_p();
        }

        player.field_70143_R = 0.0F;
    }

    public static void clear(ServerPlayerEntity player) {
        if (player == null || !player.getPersistentData().func_150297_b(KEY, 10)) {
            return;
        }

        // The saved compound is read before the key is removed, since restoration needs its
        // values.
        CompoundNBT data = player.getPersistentData().func_74775_l(KEY);
        player.getPersistentData().func_82580_o(KEY);

        // Restore the abilities saved when flight was toggled on
        if (player.func_184812_l_() || player.func_175149_v()) {
            player.field_71075_bZ.field_75101_c = true;
            // Creative or spectator players keep flight permission; a spectator is always left
            // flying, a creative player only if they were flying before.
            player.field_71075_bZ.field_75100_b = player.func_175149_v() || data.func_74767_n("flying_before");
        } else {
            // For other players permission returns only if they were not creative at toggle time
            // and had it before, and flying needs both that permission and "flying_before". A
            // player who toggled in creative and is now in survival ends with both false.
            player.field_71075_bZ.field_75101_c = !data.func_74767_n("creative_before") && data.func_74767_n("allow_before");
            player.field_71075_bZ.field_75100_b = player.field_71075_bZ.field_75101_c && data.func_74767_n("flying_before");
        }

        player.func_71016_p();
    }
}
