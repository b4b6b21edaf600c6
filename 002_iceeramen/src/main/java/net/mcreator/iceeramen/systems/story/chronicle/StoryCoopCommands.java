/*
 * Registers three command trees when Forge fires its command registration event: the player mode
 * command, the contract join command and the level-2 admin readout tree. The player commands find
 * the sender's active chronicle mission through ChronicleState and ChronicleRegistry, hand mode
 * storage to StoryDifficulty, and render the mission card through StoryCoopHud's cache, so chat
 * matches the other card surfaces. Each admin subcommand takes an optional entity selector, falls
 * back to the sender, and returns the number of players it reported on. Player refusals are sent
 * in red and return 0.
 */
package net.mcreator.iceeramen.systems.story.chronicle;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.mcreator.iceeramen.systems.missions.fight.HelperSyncService;
import net.mcreator.iceeramen.systems.missions.fight.StoryPowerService;
import net.mcreator.iceeramen.systems.missions.fight.StoryScalingPolicy;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionEngine;
import net.minecraft.command.CommandSource;
import net.minecraft.command.Commands;
import net.minecraft.command.ISuggestionProvider;
import net.minecraft.command.arguments.EntityArgument;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The story co-op player commands and the GM card readout.
 *
 * <p>{@code /storymode} shows the player their current story mode; {@code /storymode shinobi|legend} sets it
 * (and shows the active chapter's card). {@code /dutyjoin <contract>} joins a party contract. The admin
 * {@code /chronicle} tree reads the fight card, the Effective Power breakdown and the team back to a GM.</p>
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class StoryCoopCommands {
    /** {@code /storymode} arguments, lowercased. */
    static final List<String> MODE_WORDS = Arrays.asList("shinobi", "legend");

    /**
     * Only static members; never instantiated.
     */
    private StoryCoopCommands() {
    }

    /**
     * Found through the class-level EventBusSubscriber annotation, so nothing has to call this by
     * hand.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The bare form reads the sender as a player, so it fails when run from a non-player
        // source such as the console.
        LiteralArgumentBuilder<CommandSource> mode = Commands.func_197057_a("storymode")
                .executes(ctx -> showMode(ctx.getSource().func_197035_h(), ctx));
        // The mode word is a free word; suggestions only offer the two names, so every other word
        // reaches setMode and is refused there. A trailing "default" literal, as in "/storymode
        // legend default", sets the default choice instead of the active mission's.
        mode.then(Commands.func_197056_a("mode", StringArgumentType.word())
                .suggests((ctx, builder) -> ISuggestionProvider.func_197005_b(MODE_WORDS, builder))
                .executes(ctx -> setMode(ctx, false))
                .then(Commands.func_197057_a("default").executes(ctx -> setMode(ctx, true))));
        event.getDispatcher().register(mode);

        event.getDispatcher().register(Commands.func_197057_a("dutyjoin")
                .then(Commands.func_197056_a("contract", StringArgumentType.word())
                        .executes(StoryCoopCommands::joinContract)));

        // The permission check sits on the root, so it covers all three subcommands.
        LiteralArgumentBuilder<CommandSource> admin = Commands.func_197057_a("chronicle")
                .requires(source -> source.func_197034_c(2));
        // Mission ids are suggested from the registry snapshot; leaving out targets reports on the
        // sender.
        admin.then(Commands.func_197057_a("card")
                .then(Commands.func_197056_a("mission", StringArgumentType.word())
                        .suggests((ctx, builder) -> ISuggestionProvider.func_197005_b(
                                ChronicleRegistry.snapshot().missions.keySet(), builder))
                        .executes(ctx -> card(ctx, self(ctx)))
                        .then(Commands.func_197056_a("targets", EntityArgument.func_197094_d())
                                .executes(ctx -> card(ctx, EntityArgument.func_197090_e(ctx, "targets"))))));
        admin.then(Commands.func_197057_a("power")
                .executes(ctx -> power(ctx, self(ctx)))
                .then(Commands.func_197056_a("targets", EntityArgument.func_197094_d())
                        .executes(ctx -> power(ctx, EntityArgument.func_197090_e(ctx, "targets")))));
        admin.then(Commands.func_197057_a("team")
                .executes(ctx -> team(ctx, self(ctx)))
                .then(Commands.func_197056_a("targets", EntityArgument.func_197094_d())
                        .executes(ctx -> team(ctx, EntityArgument.func_197090_e(ctx, "targets")))));
        event.getDispatcher().register(admin);
    }

    /**
     * Wraps the sender as a one-player collection; it throws for a non-player source, so the
     * console has to pass targets.
     */
    private static Collection<ServerPlayerEntity> self(CommandContext<CommandSource> ctx)
            throws CommandSyntaxException {
        return Collections.singleton(ctx.getSource().func_197035_h());
    }

    /**
     * The false flag keeps the reply from being broadcast to other operators.
     */
    private static void reply(CommandContext<CommandSource> ctx, String text) {
        ctx.getSource().func_197030_a(new StringTextComponent(text), false);
    }

    /**
     * Null when the player has no chronicle state yet, or when the registry has no mission for the
     * stored active id.
     */
    private static ChronicleMission activeMission(ServerPlayerEntity player) {
        CompoundNBT root = ChronicleState.peek(player);
        return root == null ? null : ChronicleRegistry.mission(ChronicleState.activeMission(root));
    }

    private static int showMode(ServerPlayerEntity player, CommandContext<CommandSource> ctx) {
        ChronicleMission mission = activeMission(player);
        // With no active mission the id is null, so chosen falls back to the default choice and
        // then to Shinobi.
        StoryScalingPolicy.Mode chosen = StoryDifficulty.chosen(player, mission == null ? null : mission.id);

        // The header names the active mission's title when there is one, and otherwise says this
        // is the default mode.
        player.func_146105_b(new StringTextComponent((mission == null
                ? "Default story mode: "
                : "Story mode for " + ChronicleText.get(mission.titleKey()) + ": ")
                + chosen.displayName()
                + ". Change it on the Story tab's mission card, or with /storymode shinobi or legend "
                + "(add \"default\" for missions you start later).")
                .func_240699_a_(TextFormatting.GOLD), false);
        // Fixed text; nothing here reads the Legend numbers from StoryScalingPolicy.
        player.func_146105_b(new StringTextComponent("Shinobi: the designed fight (the default). Legend: +30% "
                + "enemy health and damage, every phase active, elite tier +1; clear a mission with every fight "
                + "in Legend for its Legend seal (a little Ryo, once).").func_240699_a_(TextFormatting.GRAY), false);

        // Built through the HUD cache, so it can be up to CACHE_TICKS old unless a mode change has
        // invalidated it.
        if (mission != null) {
            player.func_146105_b(StoryCoopHud.card(player, mission).chat(), false);
        }
        // The seal line is sent only when there is a mission and statusLine has something to
        // report.
        String seal = mission == null ? null : ChronicleLegendSeal.statusLine(player, mission);
        if (seal != null) {
            player.func_146105_b(new StringTextComponent(seal).func_240699_a_(TextFormatting.GRAY), false);
        }
        return 1;
    }

    private static int setMode(CommandContext<CommandSource> ctx, boolean asDefault) throws CommandSyntaxException {
        ServerPlayerEntity player = ctx.getSource().func_197035_h();
        // Checked before parsing so that a retired word gets the named refusal rather than pick's
        // generic "isn't a story mode". Past this point parseStrict cannot return null.
        String refusal = refusal(StringArgumentType.getString(ctx, "mode"));
        if (refusal != null) {
            player.func_146105_b(new StringTextComponent(refusal).func_240699_a_(TextFormatting.RED), false);
            return 0;
        }
        StoryScalingPolicy.Mode mode = StoryDifficulty.parseStrict(StringArgumentType.getString(ctx, "mode"));
        // The "default" form forces a null mission so pick stores the default key even during a
        // mission; with no active mission, a plain word also sets the default.
        ChronicleMission mission = asDefault ? null : activeMission(player);
        // pick stores through StoryDifficulty.choose, which also invalidates this player's cached
        // card and facts.
        String refused = StoryDifficulty.pick(player, mission == null ? null : mission.id, mode);
        if (refused != null) {
            player.func_146105_b(new StringTextComponent(refused).func_240699_a_(TextFormatting.RED), false);
            return 0;
        }
        player.func_146105_b(new StringTextComponent(mission == null
                ? "Story missions you start now play in " + mode.displayName() + " mode."
                : ChronicleText.get(mission.titleKey()) + " plays in " + mode.displayName()
                + " mode from its next fight. First-clear rewards are the same in every mode.")
                .func_240699_a_(TextFormatting.GOLD), false);
        // Because choose dropped the cache, this card is rebuilt and already shows the new mode.
        if (mission != null) {
            player.func_146105_b(StoryCoopHud.card(player, mission).chat(), false);
        }
        return 1;
    }

    /**
     * A request for a retired mode gets the named refusal; an unknown word gets the usual one-line answer.
     * {@code null} means the request may proceed.
     */
    static String refusal(String word) {
        // A retired mode name gets StoryDifficulty.REMOVED before any parsing.
        if (StoryScalingPolicy.Mode.isRetired(word)) {
            return StoryDifficulty.REMOVED;
        }
        // "legend" parses and yields null (proceed); a typo such as "lgnd" parses to null and gets
        // the one-line answer.
        return StoryDifficulty.parseStrict(word) == null ? "Story modes are shinobi and legend." : null;
    }

    /**
     * The contract argument is a UUID string; a malformed one gets the same "gone" answer as a
     * contract that no longer exists.
     */
    private static int joinContract(CommandContext<CommandSource> ctx) throws CommandSyntaxException {
        ServerPlayerEntity player = ctx.getSource().func_197035_h();
        UUID id;
        try {
            id = UUID.fromString(StringArgumentType.getString(ctx, "contract"));
        } catch (IllegalArgumentException invalid) {
            player.func_146105_b(new StringTextComponent("That contract is gone.")
                    .func_240699_a_(TextFormatting.RED), false);
            return 0;
        }
        // The engine returns an error line, or null when the player joined.
        String error = VillageMissionEngine.joinPartyContract(player, id);
        if (error != null) {
            player.func_146105_b(new StringTextComponent(error).func_240699_a_(TextFormatting.RED), false);
        }
        return error == null ? 1 : 0;
    }

    /**
     * An unknown mission id returns 0 before any player is read; otherwise the result is the
     * number of players reported.
     */
    private static int card(CommandContext<CommandSource> ctx, Collection<ServerPlayerEntity> players) {
        String id = StringArgumentType.getString(ctx, "mission");
        ChronicleMission mission = ChronicleRegistry.mission(id);
        if (mission == null) {
            reply(ctx, "Unknown mission " + id + ".");
            return 0;
        }
        for (ServerPlayerEntity player : players) {
            StoryMissionCard card = StoryMissionCard.of(player, mission);
            // Prefixes the player's name and the mission id to the same chat card players see.
            ctx.getSource().func_197030_a(new StringTextComponent(player.func_195047_I_() + " " + mission.id + ": ")
                    .func_230529_a_(card.chat()), false);
            // One line per fight, for example "  Name (char.variant): CR 5 wall, enemy power 1234,
            // Label, elite 2"; an empty variant drops the dot part and elite tier 0 is left out.
            for (StoryMissionCard.Fight fight : card.fights) {
                reply(ctx, "  " + fight.name + " (" + fight.character
                        + (fight.variant.isEmpty() ? "" : "." + fight.variant) + "): CR " + fight.cr
                        + (fight.wall ? " wall" : "") + ", enemy power " + Math.round(fight.enemyPower)
                        + ", " + fight.label.displayName
                        + (fight.eliteTier > 0 ? ", elite " + fight.eliteTier : ""));
            }
        }
        return players.size();
    }

    private static int power(CommandContext<CommandSource> ctx, Collection<ServerPlayerEntity> players) {
        for (ServerPlayerEntity player : players) {
            // Computed fresh rather than through StoryCoopHud, so it can differ from a card cached
            // up to CACHE_TICKS ago.
            StoryPowerService.Power power = StoryPowerService.compute(player);
            List<String> parts = new ArrayList<>();
            // Each named power part becomes "key +value"; an empty map leaves out the
            // parenthesised list.
            for (Map.Entry<String, Integer> part : power.parts.entrySet()) {
                parts.add(part.getKey() + " +" + part.getValue());
            }
            reply(ctx, player.func_195047_I_() + ": Effective Power " + power.effectivePower()
                    + " = level " + power.level + " + kit " + power.kitBonus
                    + (parts.isEmpty() ? "" : " (" + String.join(", ", parts) + ")"));
        }
        return players.size();
    }

    private static int team(CommandContext<CommandSource> ctx, Collection<ServerPlayerEntity> players) {
        for (ServerPlayerEntity player : players) {
            List<String> mates = new ArrayList<>();
            // The team count adds 1 for the player to the size of the members list, so a solo
            // player reads "team 1".
            for (ServerPlayerEntity mate : StoryTeam.members(player)) {
                mates.add(mate.func_195047_I_() + " (EP " + StoryPowerService.effectivePower(mate) + ")");
            }
            reply(ctx, player.func_195047_I_() + " (EP " + StoryPowerService.effectivePower(player)
                    + "): team " + (1 + mates.size())
                    + (mates.isEmpty() ? "" : " with " + String.join(", ", mates)));

            // This player's own helper state; null when they are not helping anyone.
            HelperSyncService.State state = HelperSyncService.status(player.func_110124_au());
            if (state != null) {
                reply(ctx, "  " + state.label() + " in " + state.ownerName + "'s story (owner EP "
                        + state.ownerPower + "); HP x" + String.format(Locale.ROOT, "%.2f", state.sync.healthScale)
                        + ", damage x" + String.format(Locale.ROOT, "%.2f", state.sync.damageScale)
                        + " (lower again while a mode like Susanoo is active; no power is locked)");
            }
            // The map is keyed by helper UUID; only states whose owner is this player are listed,
            // as the helpers in their story.
            for (Map.Entry<UUID, HelperSyncService.State> entry : HelperSyncService.all().entrySet()) {
                if (!entry.getValue().owner.equals(player.func_110124_au())) {
                    continue;
                }
                // The helper is looked up among online players; when there is no server or the
                // helper is offline, the raw UUID is printed instead.
                ServerPlayerEntity helper = player.func_184102_h() == null ? null
                        : player.func_184102_h().func_184103_al().func_177451_a(entry.getKey());
                reply(ctx, "  helper " + (helper == null ? entry.getKey().toString() : helper.func_195047_I_())
                        + ": " + entry.getValue().label());
            }
        }
        // Counts every player reported, including those with no team or helpers.
        return players.size();
    }
}
