/*
 * Registers three operator commands over tailed beast hunt state: tbhuntactivity reads per-holder
 * weekly activity, revoke tb removes a beast assignment from online or offline targets, and
 * tbhuntcooldown lists or clears village and beast cooldowns. Each handler reads
 * TailedBeastHuntSavedData or TailedBeastHuntActivitySavedData from the server, delegates changes
 * to the hunt services, and reports through feedback. A "tails" value from 1 to 9 becomes a beast
 * id by position in TailedBeastDefinitionRegistry.all(), so these commands depend on that list's
 * order. Remaining times are measured against System.currentTimeMillis() on each call.
 */
package net.mcreator.iceeramen.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.stream.Collectors;

import net.mcreator.iceeramen.systems.persistence.ServerTargetedPersistence;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.TailedBeastCollectionService;
import net.mcreator.iceeramen.systems.progression.TailedBeastDefinitionRegistry;
import net.mcreator.iceeramen.systems.tailedbeasthunt.TailedBeastHuntActivity;
import net.mcreator.iceeramen.systems.tailedbeasthunt.TailedBeastHuntActivityLedger;
import net.mcreator.iceeramen.systems.tailedbeasthunt.TailedBeastHuntActivitySavedData;
import net.mcreator.iceeramen.systems.tailedbeasthunt.TailedBeastHuntOwnership;
import net.mcreator.iceeramen.systems.tailedbeasthunt.TailedBeastHuntPolicy;
import net.mcreator.iceeramen.systems.tailedbeasthunt.TailedBeastHuntSavedData;
import net.mcreator.iceeramen.systems.tailedbeasthunt.TailedBeastHuntService;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes.VillageId;
import net.minecraft.command.CommandSource;
import net.minecraft.command.Commands;
import net.minecraft.command.ISuggestionProvider;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Administra la actividad semanal, las revocaciones y los cooldowns de la caza de bestias con cola. */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class TailedBeastHuntAdminCommand {
    /**
     * Formats week-start instants as year-month-day in UTC, matching the report header that says
     * weeks start Monday 00:00 UTC, so the printed date does not shift with the server's zone.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneOffset.UTC);

    private TailedBeastHuntAdminCommand() {}

    @SubscribeEvent public static void register(RegisterCommandsEvent event) {
        // With no argument every recorded holder is reported; the "player" word suggests names
        // already in the activity records, and history requires a player and adds per-week lines.
        event.getDispatcher().register(Commands.func_197057_a("tbhuntactivity").requires(source -> source.func_197034_c(2))
                .executes(context -> report(context, false))
                .then(Commands.func_197056_a("player", StringArgumentType.word())
                        .suggests((context, builder) -> ISuggestionProvider.func_197013_a(TailedBeastHuntActivitySavedData.get(context.getSource().func_197028_i()).records().stream().map(record -> record.name), builder))
                        .executes(context -> report(context, false)))
                .then(Commands.func_197057_a("history")
                        .then(Commands.func_197056_a("player", StringArgumentType.word()).executes(context -> report(context, true)))));
        // targets is a greedy string, so several names or selectors can be handed to
        // AdminTargetResolver at once; suggestions list only online players.
        event.getDispatcher().register(Commands.func_197057_a("revoke").requires(source -> source.func_197034_c(2))
                .then(Commands.func_197057_a("tb").then(Commands.func_197056_a("tails", IntegerArgumentType.integer(1, 9))
                        .executes(TailedBeastHuntAdminCommand::revoke)
                        .then(Commands.func_197056_a("targets", StringArgumentType.greedyString())
                                .suggests((context, builder) -> ISuggestionProvider.func_197013_a(context.getSource().func_197028_i().func_184103_al().func_181057_v().stream().map(player -> player.func_200200_C_().getString()), builder))
                                .executes(TailedBeastHuntAdminCommand::revoke)))));
        // Each reset path hands reset a scope and a clocks value: "all", "beast" with tails, or a
        // village word that resets both clocks unless followed by declare or defense.
        event.getDispatcher().register(Commands.func_197057_a("tbhuntcooldown").requires(source -> source.func_197034_c(2))
                .executes(TailedBeastHuntAdminCommand::cooldowns)
                .then(Commands.func_197057_a("reset")
                        .then(Commands.func_197057_a("all").executes(context -> reset(context, "all", null)))
                        .then(Commands.func_197057_a("beast").then(Commands.func_197056_a("tails", IntegerArgumentType.integer(1, 9)).executes(context -> reset(context, "beast", null))))
                        .then(Commands.func_197056_a("village", StringArgumentType.word())
                                .suggests((context, builder) -> ISuggestionProvider.func_197013_a(Arrays.stream(VillageId.values()).map(VillageId::displayName), builder))
                                .executes(context -> reset(context, "village", "both"))
                                .then(Commands.func_197057_a("declare").executes(context -> reset(context, "village", "declare")))
                                .then(Commands.func_197057_a("defense").executes(context -> reset(context, "village", "defense"))))));
    }

    /**
     * Prints both clocks for every village, then only beast cooldowns still running, then each
     * active hunt with its phase and time left; always returns 1.
     */
    private static int cooldowns(CommandContext<CommandSource> context) {
        TailedBeastHuntSavedData data = TailedBeastHuntSavedData.get(context.getSource().func_197028_i());
        long now = System.currentTimeMillis();
        feedback(context, "Tailed beast hunt cooldowns:");
        for (VillageId village : VillageId.values()) {
            String name = village.displayName();
            // A village with no stored entry arrives as null, and clock prints it as ready.
            feedback(context, "  " + name + ": declare " + clock(data.declaringCooldowns.get(name), now)
                    + ", defense " + clock(data.defenseCooldowns.get(name), now) + '.');
        }
        data.beastCooldowns.forEach((beast, until) -> {
            if (TailedBeastHuntPolicy.remaining(until, now) > 0L) feedback(context, "  "
                    + TailedBeastDefinitionRegistry.require(beast).getDisplayName()
                    + " (beast): " + clock(until, now) + '.');
        });
        for (TailedBeastHuntSavedData.Hunt hunt : data.hunts.values()) {
            feedback(context, "  Active hunt: " + hunt.attackingVillage
                    + " vs " + hunt.defendingVillage + " for " + hunt.targetName
                    + ", " + hunt.phase + ", " + duration(TailedBeastHuntPolicy.remaining(hunt.deadline, now)) + " left.");
        }
        return 1;
    }

    /**
     * scope picks the branch and clocks matters only for the village branch; only
     * IllegalStateException is caught, which is how a failed save is reported with a result of 0.
     */
    private static int reset(CommandContext<CommandSource> context, String scope, String clocks) {
        MinecraftServer server = context.getSource().func_197028_i();
        try {
            if ("all".equals(scope)) {
                feedback(context, "Cleared every tailed beast hunt cooldown (" + TailedBeastHuntService.resetAllCooldowns(server) + " were active).");
                return 1;
            } else if ("beast".equals(scope)) {
                // Tails N selects entry N-1 of the registry list, e.g. tails 3 reads index 2.
                String beast = TailedBeastDefinitionRegistry.all().get(
                        IntegerArgumentType.getInteger(context, "tails") - 1).getId();
                int cleared = TailedBeastHuntService.resetBeastCooldown(server, beast);
                feedback(context, TailedBeastDefinitionRegistry.require(beast).getDisplayName()
                        + " beast cooldown reset" + (cleared > 0 ? "." : "; it was not active."));
                return 1;
            } else {
                VillageId village = VillageId.parse(StringArgumentType.getString(context, "village"));
                // A null parse means the word matched no village; the valid display names are
                // listed and nothing is changed.
                if (village == null) {
                    feedback(context, "Unknown village. Use one of: " + Arrays.stream(VillageId.values())
                            .map(VillageId::displayName).collect(Collectors.joining(", ")) + '.');
                    return 0;
                }
                // "both" sets both flags true, "declare" keeps only declaring, and "defense" keeps
                // only defense, so a flag is false only when the other clock alone was chosen.
                boolean declaring = !"defense".equals(clocks);
                boolean defense = !"declare".equals(clocks);
                int cleared = TailedBeastHuntService.resetVillageCooldowns(server, village.displayName(), declaring, defense);
                String which = declaring && defense ? "ANBU declaration and defense cooldowns" : declaring ? "ANBU declaration cooldown" : "defense cooldown";
                feedback(context, village.displayName() + ' ' + which + " reset" + (cleared > 0 ? "." : "; none were active."));
                // Beast cooldowns are kept apart from village defense cooldowns, so after a
                // defense reset any beast cooldown still running is listed with the command that
                // clears it.
                if (defense) {
                    TailedBeastHuntSavedData data = TailedBeastHuntSavedData.get(server);
                    long now = System.currentTimeMillis();
                    data.beastCooldowns.forEach((otherBeast, until) -> {
                        if (TailedBeastHuntPolicy.remaining(until, now) > 0L) feedback(context, "  "
                                + TailedBeastDefinitionRegistry.require(otherBeast).getDisplayName()
                                + " still has its own beast cooldown (" + clock(until, now)
                                + "); use /tbhuntcooldown reset beast <tails>.");
                    });
                }
                return 1;
            }
        } catch (IllegalStateException e) {
            feedback(context, "Hunt cooldowns could not be saved: " + e.getMessage());
            return 0;
        }
    }

    /**
     * A null end time or one already passed yields "ready"; otherwise duration formats what is
     * left.
     */
    private static String clock(Long until, long now) {
        long remaining = until == null ? 0L : TailedBeastHuntPolicy.remaining(until, now);
        return remaining > 0L ? duration(remaining) + " left" : "ready";
    }

    private static int report(CommandContext<CommandSource> context, boolean history) {
        // Every online player is sampled before the records are read, so current-week totals
        // include play up to this moment.
        for (ServerPlayerEntity player : context.getSource().func_197028_i().func_184103_al().func_181057_v())
            TailedBeastHuntActivity.sample(player);
        String filter;
        // The bare command has no "player" argument and getString throws IllegalArgumentException
        // there, so the filter falls back to "all".
        try {
            filter = StringArgumentType.getString(context, "player");
        } catch (IllegalArgumentException missing) {
            filter = "all";
        }
        long now = System.currentTimeMillis();
        int found = 0;
        feedback(context, "Lore Tailed Beast activity — weeks start Monday 00:00 UTC. Current week: "
                + DATE.format(Instant.ofEpochMilli(TailedBeastHuntActivityLedger.weekStart(now))) + '.');
        for (TailedBeastHuntActivitySavedData.Record r : TailedBeastHuntActivitySavedData.get(context.getSource().func_197028_i()).records()) {
            // A record is shown when the filter is "all" in any case, or equals its name or UUID
            // text ignoring case.
            if (!"all".equalsIgnoreCase(filter) && !r.name.equalsIgnoreCase(filter)
                    && !r.player.toString().equalsIgnoreCase(filter)) continue;
            found++;
            feedback(context, r.name + " [" + TailedBeastDefinitionRegistry.require(r.beast).getDisplayName()
                    + "] " + (r.held ? "current holder" : "former holder") + ", " + r.village
                    + ": this week " + duration(r.activity.current(now))
                    + "; previous week " + duration(r.activity.previous(now)) + '.');
            if (history) r.activity.entries().forEach((week, millis) -> feedback(context,
                    "  Week of " + DATE.format(Instant.ofEpochMilli(week)) + ": " + duration(millis) + '.'));
        }
        if (found == 0) feedback(context, "No recorded lore Tailed Beast holder matched.");
        // Returning the match count makes the command result 0 when no record matched.
        return found;
    }

    /**
     * Returns how many targets actually lost the assignment; targets that did not hold the beast
     * or threw still get a message but are not counted.
     */
    private static int revoke(CommandContext<CommandSource> context) {
        String beast = TailedBeastDefinitionRegistry.all().get(
                IntegerArgumentType.getInteger(context, "tails") - 1).getId();
        String targets;
        try {
            targets = StringArgumentType.getString(context, "targets");
        } catch (IllegalArgumentException missing) {
            // Omitting targets makes the sender itself the only target.
            targets = "@s";
        }
        AdminTargetResolver.Resolution resolution = AdminTargetResolver.resolve(context.getSource(), targets);
        for (String failure : resolution.getFailures()) feedback(context, failure);
        int count = 0;
        for (AdminTargetResolver.Target target : resolution.getTargets()) {
            try {
                boolean removed;
                // Online targets are changed in memory, then saved and sent a fresh menu snapshot
                // only when something was removed.
                if (target.isOnline()) {
                    removed = TailedBeastCollectionService.revokeLoreAssignment(target.getPlayer(), beast);
                    if (removed) {
                        ServerTargetedPersistence.savePlayer(target.getPlayer());
                        IceeMenuNetwork.sendSnapshot(target.getPlayer(), false);
                    }
                } else {
                    // A lambda cannot assign a local variable, so the removal result leaves
                    // editOffline through a one-element array.
                    boolean[] result = {false};
                    target.editOffline(persistent -> result[0] = TailedBeastHuntOwnership.revokeOffline(persistent, beast));
                    removed = result[0];
                    if (removed) {
                        TailedBeastHuntOwnership.onOfflineRevoked(context.getSource().func_197028_i(), target.getId(), beast);
                        TailedBeastHuntActivitySavedData data = TailedBeastHuntActivitySavedData.get(context.getSource().func_197028_i());
                        // After an offline removal the activity record gets the target's current
                        // name and is marked as no longer held, then func_76185_a is called on the
                        // data.
                        TailedBeastHuntActivitySavedData.Record r = data.record(target.getId(), beast);
                        r.name = target.getName();
                        r.held = false;
                        data.func_76185_a();
                    }
                }
                if (removed) {
                    count++;
                    feedback(context, "Revoked " + beast + " from " + target.getName() + '.');
                } else feedback(context, target.getName() + " does not hold " + beast + '.');
            } catch (Exception e) {
                feedback(context, target.getName() + ": " + e.getMessage());
            }
        }
        return count;
    }

    /**
     * Splits milliseconds into hours, minutes and seconds without folding hours into days, e.g.
     * 3_723_000 gives "1h 2m 3s" and 90_000_000 gives "25h 0m 0s".
     */
    private static String duration(long millis) {
        return (millis / 3_600_000L) + "h " + ((millis / 60_000L) % 60L) + "m " + ((millis / 1_000L) % 60L) + 's';
    }

    /**
     * Lines go only to the command source; nothing is written to a log.
     */
    private static void feedback(CommandContext<CommandSource> context, String text) {
        context.getSource().func_197030_a(new StringTextComponent(text), false);
    }
}
