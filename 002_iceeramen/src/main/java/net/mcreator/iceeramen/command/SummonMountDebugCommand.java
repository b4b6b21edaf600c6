/*
 * Prints a server-side report on whether a player can board a summon, sending each line both to
 * the command source and to the mod log. The command resolves a player, then report writes
 * identity, vehicle and status lines, per-summon eligibility flags, and one line for each matching
 * summon entity near that player. ownerUuid and ready pull the per-type state for those lines.
 * Nothing is kept between runs.
 */
package net.mcreator.iceeramen.command;

import java.util.UUID;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.exams.LoreChuninEventService;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.jutsu.DragonSageEntity;
import net.mcreator.iceeramen.systems.jutsu.DragonSageSummons;
import net.mcreator.iceeramen.systems.jutsu.ExplosionC2DragonEntity;
import net.mcreator.iceeramen.systems.jutsu.GamabuntaEntity;
import net.mcreator.iceeramen.systems.jutsu.GamabuntaSummons;
import net.mcreator.iceeramen.systems.jutsu.GamakichiEntity;
import net.mcreator.iceeramen.systems.jutsu.GamakichiSummons;
import net.mcreator.iceeramen.systems.jutsu.MandaEntity;
import net.mcreator.iceeramen.systems.jutsu.MandaSummons;
import net.mcreator.iceeramen.systems.jutsu.NarakaPathJutsu;
import net.mcreator.iceeramen.systems.jutsu.NpcSageSummonOwner;
import net.mcreator.iceeramen.systems.jutsu.SageSummonRules;
import net.mcreator.iceeramen.systems.jutsu.ShacklingStakesStatusSystem;
import net.mcreator.iceeramen.systems.jutsu.WoodGolemEntity;
import net.mcreator.iceeramen.systems.jutsu.WoodGolemSummons;
import net.minecraft.command.CommandSource;
import net.minecraft.command.Commands;
import net.minecraft.command.arguments.EntityArgument;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server-side diagnostics for mounting summons. Run it while directly beside the summon. */
@Mod.EventBusSubscriber(modid="iceeramen")
public final class SummonMountDebugCommand {
    private SummonMountDebugCommand() {}
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The bare literal reports on the player taken from the command source itself, while the
        // optional "player" argument reports on a chosen player; both paths end in report.
        event.getDispatcher().register(Commands.func_197057_a("summonmountdebug")
            .requires(source -> source.func_197034_c(2))
            .executes(context -> report(context.getSource(), context.getSource().func_197035_h()))
            .then(Commands.func_197056_a("player", EntityArgument.func_197096_c())
                .executes(context -> report(context.getSource(), EntityArgument.func_197089_d(context, "player")))));
    }
    /**
     * Always returns 1, even when no summon is found, so the outcome is read from the feedback
     * lines rather than the command result.
     */
    private static int report(CommandSource source, ServerPlayerEntity player) {
        feedback(source, "Summon mount server check: " + player.func_200200_C_().getString() + " uuid=" + player.func_110124_au() + " entity=" + player.func_145782_y() + " world=" + player.field_70170_p.func_234923_W_().func_240901_a_());
        feedback(source, "alive=" + player.func_70089_S() + " spectator=" + player.func_175149_v() + " sneaking=" + player.func_225608_bj_() + " vehicle=" + vehicleState(player));
        feedback(source, "fullStun=" + CombatControlStatusSystem.isFullyStunned(player) + " stakes=" + ShacklingStakesStatusSystem.isActive(player) + " examCanAct=" + LoreChuninEventService.canAct(player) + " narakaOccupant=" + NarakaPathJutsu.isOccupant(player));
        feedback(source, "Eligible: Gamakichi=" + GamakichiSummons.eligible(player) + " Gamabunta=" + GamabuntaSummons.eligible(player) + " Manda=" + MandaSummons.eligible(player) + " Dragon=" + DragonSageSummons.eligible(player) + " WoodGolem=" + WoodGolemSummons.eligible(player));
        feedback(source, "Eligible Animal Path: Bird=" + net.mcreator.iceeramen.systems.jutsu.AnimalPathSummons.eligible(player,net.mcreator.iceeramen.systems.jutsu.AnimalKind.BIRD) + " Rhino=" + net.mcreator.iceeramen.systems.jutsu.AnimalPathSummons.eligible(player,net.mcreator.iceeramen.systems.jutsu.AnimalKind.RHINO) + " Chameleon=" + net.mcreator.iceeramen.systems.jutsu.AnimalPathSummons.eligible(player,net.mcreator.iceeramen.systems.jutsu.AnimalKind.CHAMELEON));
        int found = 0;
        // Scans a box widened by 64 around the player, matching anything SageSummonRules.isSummon
        // accepts plus every AnimalSummonEntity; ownerUuid and ready below handle only the summon
        // types this filter is expected to admit.
        for (Entity summon : player.field_70170_p.func_175674_a(player, player.func_174813_aQ().func_186662_g(64D), entity -> SageSummonRules.isSummon(entity) || entity instanceof net.mcreator.iceeramen.systems.jutsu.AnimalSummonEntity)) {
            UUID owner = ownerUuid(summon);
            feedback(source, summon.getClass().getSimpleName() + " entity=" + summon.func_145782_y() + " owner=" + owner + " ownedByPlayer=" + player.func_110124_au().equals(owner) + " ready=" + ready(summon) + " removed=" + summon.field_70128_L + " passengers=" + summon.func_184188_bt().size());
            // The counter is raised before the check, so at most 16 summons are printed; with
            // exactly 16 nearby the cap notice still appears even though nothing was skipped.
            if (++found >= 16) { feedback(source, "Nearby summon report capped at 16."); break; }
        }
        if (found == 0) feedback(source, "No summons within 64 blocks. Check beside a summon that refuses boarding.");
        return 1;
    }
    /**
     * Describes the entity the player is riding, or "none"; sameWorld compares world references
     * directly, and passengerLink checks that the vehicle's own passenger list still contains the
     * player, so a one-sided mount link shows as false.
     */
    static String vehicleState(Entity player) {
        Entity vehicle = player.func_184187_bx(); if (vehicle == null) return "none";
        return vehicle.getClass().getSimpleName() + "#" + vehicle.func_145782_y() + "[removed=" + vehicle.field_70128_L + ",alive=" + vehicle.func_70089_S() + ",sameWorld=" + (vehicle.field_70170_p == player.field_70170_p) + ",passengerLink=" + vehicle.func_184188_bt().contains(player) + "]";
    }
    /**
     * Picks the owner getter by testing concrete summon types in order; anything not matched
     * earlier is cast to WoodGolemEntity, so a new summon type admitted by the scan filter needs
     * its own branch here.
     */
    private static UUID ownerUuid(Entity summon) {
        if (summon instanceof net.mcreator.iceeramen.systems.jutsu.AnimalSummonEntity) return ((net.mcreator.iceeramen.systems.jutsu.AnimalSummonEntity)summon).ownerUuid(); if (summon instanceof GamakichiEntity) return ((GamakichiEntity) summon).getOwnerUUID();
        if (summon instanceof GamabuntaEntity) return ((GamabuntaEntity) summon).getOwnerUUID();
        if (summon instanceof MandaEntity) return ((MandaEntity) summon).getOwnerUUID();
        if (summon instanceof DragonSageEntity) return ((DragonSageEntity) summon).getOwnerUUID();
        if (summon instanceof ExplosionC2DragonEntity) return ((ExplosionC2DragonEntity) summon).getOwnerUUID();
        return ((WoodGolemEntity) summon).getOwnerUUID();
    }
    /**
     * ExplosionC2DragonEntity answers for itself, other non-animal summons are cast to
     * LivingEntity and passed to NpcSageSummonOwner.ready, and animal summons are judged inline.
     */
    private static boolean ready(Entity summon) {
        if (summon instanceof ExplosionC2DragonEntity) return ((ExplosionC2DragonEntity) summon).ready();
        if (!(summon instanceof net.mcreator.iceeramen.systems.jutsu.AnimalSummonEntity)) return NpcSageSummonOwner.ready((LivingEntity) summon);
        net.mcreator.iceeramen.systems.jutsu.AnimalSummonEntity AnimalSummon=(net.mcreator.iceeramen.systems.jutsu.AnimalSummonEntity)summon;
        // An animal summon is ready only if the alive and removed flags printed elsewhere are
        // favourable, it is neither dying nor materializing, and its kind is rideable; any one
        // failing makes the result false.
        return AnimalSummon.func_70089_S() && !AnimalSummon.field_70128_L && !AnimalSummon.dying() && !AnimalSummon.materializing() && AnimalSummon.kind().rideable();
    }
    /**
     * Logging each message with a fixed prefix lets the report be read from the server log
     * afterwards.
     */
    private static void feedback(CommandSource source, String message) { source.func_197030_a(new StringTextComponent(message), false); IceeramenMod.LOGGER.info("[summon-mount-debug] " + message); }
}
