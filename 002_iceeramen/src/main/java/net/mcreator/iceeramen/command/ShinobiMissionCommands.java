/*
 * Registers one permission-guarded command tree that lets a command sender inspect NPC presets,
 * spawn single encounters or tier waves next to players, and start, list or stop story fights.
 * Each branch of the tree ends in a handler here. Handlers for optional arguments feed into shared
 * workers (spawn, wave, fightStart, storyFight), so defaults are filled in one place. Template,
 * tier, fight-script and story-clone data are read from the registries. The actual spawning is
 * handed to ShinobiEncounterSpawner, NpcFightRuntime and NpcStoryActorFactory. Handlers return a
 * count or a 0/1 flag, and all suggestion providers share one case-insensitive prefix filter.
 */
package net.mcreator.iceeramen.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.mcreator.iceeramen.systems.missions.NpcJutsuRegistry;
import net.mcreator.iceeramen.systems.missions.ShinobiEncounterSpawner;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.missions.ShinobiRankTier;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.minecraft.command.CommandSource;
import net.minecraft.command.Commands;
import net.minecraft.command.arguments.EntityArgument;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Dynamic NPC preset, spawn, and story-fight helpers using command only.
 *
 * <p>Supported commands:
 * <ul>
 * <li>{@code /iceshinobi list}</li>
 * <li>{@code /iceshinobi list <tier>}</li>
 * <li>{@code /iceshinobi info <template>}</li>
 * <li>{@code /iceshinobi spawn <template>}</li>
 * <li>{@code /iceshinobi spawn <template> <level> [targets]}</li>
 * <li>{@code /iceshinobi wave <tier> <count> [targets]}</li>
 * <li>{@code /iceshinobi storyfight <template> [level]} - summon a story fight</li>
 * <li>{@code /iceshinobi fight start <character> [variant|base] [shinobi|legend] [1-150]} - data-driven story fight</li>
 * <li>{@code /iceshinobi fight stop} | {@code /iceshinobi fight list}</li>
 * </ul>
 */
@Mod.EventBusSubscriber
public class ShinobiMissionCommands {

    /**
     * Picked up as a static subscriber through the class-level EventBusSubscriber annotation, so
     * the tree is rebuilt whenever the command registration event fires.
     */
    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        // The requires check with argument 2 sits on the root node, so it guards every subcommand
        // below it. An optional trailing argument is modelled by giving both the parent node and
        // the child node their own executes. For example, spawn with a template runs spawnDefault,
        // adding a level runs spawnAtSource, and adding targets runs spawnAtTargets. The parser
        // enforces the integer bounds (level 1-100, power 1-150, count 1-24) before any handler
        // runs. The fight start lambdas pass flags that tell fightStart which optional arguments
        // exist, because reading an argument that was not typed would fail.
        event.getDispatcher().register(
                Commands.func_197057_a("iceshinobi")
                        .requires(source -> source.func_197034_c(2))
                        .then(Commands.func_197057_a("list")
                                .executes(ShinobiMissionCommands::listAllTemplates)
                                .then(Commands.func_197056_a("tier", StringArgumentType.word())
                                        .suggests(ShinobiMissionCommands::suggestTiers)
                                        .executes(ShinobiMissionCommands::listTemplatesByTier)))
                        .then(Commands.func_197057_a("info")
                                .then(Commands.func_197056_a("template", StringArgumentType.word())
                                        .suggests(ShinobiMissionCommands::suggestTemplates)
                                        .executes(ShinobiMissionCommands::templateInfo)))
                        .then(Commands.func_197057_a("spawn")
                                .then(Commands.func_197056_a("template", StringArgumentType.word())
                                        .suggests(ShinobiMissionCommands::suggestTemplates)
                                        .executes(ShinobiMissionCommands::spawnDefault)
                                        .then(Commands.func_197056_a("level", IntegerArgumentType.integer(1, 100))
                                                .executes(ShinobiMissionCommands::spawnAtSource)
                                                .then(Commands.func_197056_a("targets", EntityArgument.func_197094_d())
                                                        .executes(ShinobiMissionCommands::spawnAtTargets)))))
                        // data-driven story fights (NpcFightScript)
                        .then(Commands.func_197057_a("fight")
                                .then(Commands.func_197057_a("list")
                                        .executes(ShinobiMissionCommands::fightList))
                                .then(Commands.func_197057_a("stop")
                                        .executes(ShinobiMissionCommands::fightStop))
                                .then(Commands.func_197057_a("start")
                                        .then(Commands.func_197056_a("character", StringArgumentType.word())
                                                .suggests(ShinobiMissionCommands::suggestFightCharacters)
                                                .executes(ctx -> fightStart(ctx, false, false, false))
                                                .then(Commands.func_197056_a("variant", StringArgumentType.word())
                                                        .suggests(ShinobiMissionCommands::suggestFightVariants)
                                                        .executes(ctx -> fightStart(ctx, true, false, false))
                                                        .then(Commands.func_197056_a("mode", StringArgumentType.word())
                                                                .suggests((ctx, b) -> suggest(java.util.Arrays.asList("shinobi", "legend"), b))
                                                                .executes(ctx -> fightStart(ctx, true, true, false))
                                                                .then(Commands.func_197056_a("power",
                                                                        IntegerArgumentType.integer(1, 150))
                                                                        .executes(ctx -> fightStart(ctx, true, true, true))))))))
                        .then(Commands.func_197057_a("storyfight")
                                .then(Commands.func_197056_a("template", StringArgumentType.word())
                                        .suggests(ShinobiMissionCommands::suggestStoryFightTemplates)
                                        .executes(ctx -> storyFight(ctx,
                                                ProgressionSystem.getLevel(ctx.getSource().func_197035_h())))
                                        .then(Commands.func_197056_a("level", IntegerArgumentType.integer(1, 100))
                                                .executes(ctx -> storyFight(ctx,
                                                        IntegerArgumentType.getInteger(ctx, "level"))))))
                        .then(Commands.func_197057_a("wave")
                                .then(Commands.func_197056_a("tier", StringArgumentType.word())
                                        .suggests(ShinobiMissionCommands::suggestTiers)
                                        .then(Commands.func_197056_a("count", IntegerArgumentType.integer(1, 24))
                                                .executes(ShinobiMissionCommands::waveAtSource)
                                                .then(Commands.func_197056_a("targets", EntityArgument.func_197094_d())
                                                        .executes(ShinobiMissionCommands::waveAtTargets)))))
        );
    }

    /**
     * The level defaults to the sender's progression level, and the sender is the only target. Any
     * CommandSyntaxException from the player lookup propagates to the dispatcher, so a source that
     * is not a player never reaches spawn.
     */
    private static int spawnDefault(CommandContext<CommandSource> ctx) throws CommandSyntaxException {
        ServerPlayerEntity source = ctx.getSource().func_197035_h();
        return spawn(ctx, StringArgumentType.getString(ctx, "template"),
                ProgressionSystem.getLevel(source), Collections.singleton(source));
    }

    /**
     * Same as spawnDefault, but the typed level replaces the progression level. The sender is
     * still the only target.
     */
    private static int spawnAtSource(CommandContext<CommandSource> ctx) throws CommandSyntaxException {
        ServerPlayerEntity source = ctx.getSource().func_197035_h();
        int level = IntegerArgumentType.getInteger(ctx, "level");
        return spawn(ctx, StringArgumentType.getString(ctx, "template"), level, Collections.singleton(source));
    }

    /**
     * Targets come from the entity selector rather than the sender. This path therefore spawns one
     * encounter per selected player, each in that player's own world.
     */
    private static int spawnAtTargets(CommandContext<CommandSource> ctx) throws CommandSyntaxException {
        return spawn(ctx,
                StringArgumentType.getString(ctx, "template"),
                IntegerArgumentType.getInteger(ctx, "level"),
                EntityArgument.func_197090_e(ctx, "targets"));
    }

    /**
     * Spawns a wave around the sender only. The count is the value the parser already limited to
     * 1-24.
     */
    private static int waveAtSource(CommandContext<CommandSource> ctx) throws CommandSyntaxException {
        ServerPlayerEntity source = ctx.getSource().func_197035_h();
        return wave(ctx, StringArgumentType.getString(ctx, "tier"), IntegerArgumentType.getInteger(ctx, "count"),
                Collections.singleton(source));
    }

    /**
     * Passes the count through unchanged for each selected player, so the spawner receives it once
     * per target, not once overall.
     */
    private static int waveAtTargets(CommandContext<CommandSource> ctx) throws CommandSyntaxException {
        return wave(ctx,
                StringArgumentType.getString(ctx, "tier"),
                IntegerArgumentType.getInteger(ctx, "count"),
                EntityArgument.func_197090_e(ctx, "targets"));
    }

    /**
     * A null filter tells listTemplates to include every tier.
     */
    private static int listAllTemplates(CommandContext<CommandSource> ctx) {
        return listTemplates(ctx, null);
    }

    /**
     * When the name is unknown, parseCommandTier has already told the sender, so this handler only
     * returns 0.
     */
    private static int listTemplatesByTier(CommandContext<CommandSource> ctx) {
        ShinobiRankTier tier = parseCommandTier(ctx, StringArgumentType.getString(ctx, "tier"));
        if (tier == null) {
            return 0;
        }
        return listTemplates(ctx, tier);
    }

    /**
     * Prints the header first, even when nothing matches. It then skips templates that are not
     * active for spawning, so info can describe a preset that list leaves out. The return value is
     * the number of lines listed. For example, a tier with three templates, one of them inactive,
     * prints two lines and returns 2.
     */
    private static int listTemplates(CommandContext<CommandSource> ctx, ShinobiRankTier tierFilter) {
        int matches = 0;
        ctx.getSource().func_197030_a(
                new StringTextComponent("IceeRamen NPC presets" + (tierFilter == null ? "" : " - " + tierFilter.getDisplayName()) + ":"),
                false);
        for (ShinobiNpcTemplate template : ShinobiNpcTemplateRegistry.all()) {
            if (!template.isActiveForSpawning()) {
                continue;
            }
            if (tierFilter != null && template.getTier() != tierFilter) {
                continue;
            }
            matches++;
            String kind = template.isBoss() ? "boss" : "ambient";
            ctx.getSource().func_197030_a(
                    new StringTextComponent(" - " + template.getId()
                            + " | " + template.getDisplayName()
                            + " | " + template.getTier().getDisplayName()
                            + " | " + kind),
                    false);
        }
        // The same message is shown for an unfiltered list when no template is active.
        if (matches == 0) {
            ctx.getSource().func_197030_a(new StringTextComponent("No presets found for that tier."), false);
        }
        return matches;
    }

    /**
     * Looks the template up without checking the active flag, so disabled presets can still be
     * inspected. Unlike spawn, this handler does not check whether command spawning is allowed.
     */
    private static int templateInfo(CommandContext<CommandSource> ctx) {
        String templateId = StringArgumentType.getString(ctx, "template");
        ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.find(templateId);
        if (template == null) {
            feedback(ctx, "Unknown shinobi template: " + templateId);
            return 0;
        }

        ctx.getSource().func_197030_a(new StringTextComponent(template.getDisplayName() + " (" + template.getId() + ")"), false);
        ctx.getSource().func_197030_a(new StringTextComponent("Tier: " + template.getTier().getDisplayName()
                + " | Archetype: " + template.getArchetype()
                + " | " + (template.isBoss() ? "Boss" : "Ambient")
                + " | " + (template.isActiveForSpawning() ? "Active" : "Spawning disabled")), false);
        // The int cast drops any fraction of the base health, so a base of 40.7 is shown as 40.
        ctx.getSource().func_197030_a(new StringTextComponent("Stats: HP " + (int) template.getHealthBase()
                + ", Attack " + template.getAttackBase()
                + ", Speed " + template.getSpeed()), false);
        ctx.getSource().func_197030_a(new StringTextComponent("Jutsu: " + describeLoadout(template)), false);
        ctx.getSource().func_197030_a(new StringTextComponent("Skin: " + template.getSkinPath()), false);
        // The reward unlock line appears only for boss templates; ambient presets omit it.
        if (template.isBoss()) {
            ctx.getSource().func_197030_a(new StringTextComponent("Boss reward unlock: " + template.getBossRewardUnlock()), false);
        }
        return 1;
    }

    /**
     * The template must exist and allow command spawning; either failure returns 0 before anything
     * spawns. Each target then gets one attempt in its own world, tagged with the source label
     * "command". Only non-null results are counted. For example, three targets with one failed
     * spawn print "Spawned 2" and return 2. An empty target collection prints "Spawned 0" and
     * returns 0.
     */
    private static int spawn(CommandContext<CommandSource> ctx, String templateId, int level,
                             Collection<ServerPlayerEntity> targets) {
        ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.find(templateId);
        if (template == null) {
            feedback(ctx, "Unknown shinobi template: " + templateId);
            return 0;
        }
        if (!template.isCommandSpawnAllowed()) {
            feedback(ctx, "Shinobi template is not command-spawnable: " + templateId);
            return 0;
        }

        int created = 0;
        for (ServerPlayerEntity target : targets) {
            if (ShinobiEncounterSpawner.spawnForCommand((ServerWorld) target.field_70170_p, target, template, level, "command") != null) {
                created++;
            }
        }
        feedback(ctx, "Spawned " + created + " " + template.getDisplayName() + " encounter(s).");
        return created;
    }

    /**
     * Sums the counts that spawnWave reports for each target, so the total can differ from count
     * times targets. For example, count 5 over two players where the spawner reports 5 and 3 gives
     * 8.
     */
    private static int wave(CommandContext<CommandSource> ctx, String tierName, int count, Collection<ServerPlayerEntity> targets) {
        ShinobiRankTier tier = parseCommandTier(ctx, tierName);
        if (tier == null) {
            return 0;
        }

        int spawned = 0;
        for (ServerPlayerEntity target : targets) {
            spawned += ShinobiEncounterSpawner.spawnWave((ServerWorld) target.field_70170_p, target, tier, count);
        }
        feedback(ctx, "Spawned " + spawned + " " + tier.getDisplayName() + " encounter(s).");
        return spawned;
    }

    /**
     * Returns null after telling the sender about an unknown name; every caller treats null as a
     * failure and returns 0. Which spellings resolve is left to tryByName. The suggestions offer
     * both the enum name and the underscored display name.
     */
    private static ShinobiRankTier parseCommandTier(CommandContext<CommandSource> ctx, String tierName) {
        ShinobiRankTier tier = ShinobiRankTier.tryByName(tierName);
        if (tier == null) {
            feedback(ctx, "Unknown shinobi rank tier: " + tierName);
        }
        return tier;
    }

    /**
     * Passes true as the second argument, while the per-line listing and info output pass false.
     */
    private static void feedback(CommandContext<CommandSource> ctx, String message) {
        ctx.getSource().func_197030_a(new StringTextComponent(message), true);
    }

    /**
     * Produces "display (id)" pairs in loadout order. For example, ids a and b become "DisplayA
     * (a), DisplayB (b)", and an empty loadout becomes "none".
     */
    private static String describeLoadout(ShinobiNpcTemplate template) {
        if (template.getLoadout().isEmpty()) {
            return "none";
        }
        List<String> names = new ArrayList<>();
        for (String id : template.getLoadout()) {
            names.add(NpcJutsuRegistry.displayName(id) + " (" + id + ")");
        }
        return String.join(", ", names);
    }

    // ================================================================
    // /iceshinobi fight - data-driven story fights
    // ================================================================

    private static int fightStart(CommandContext<CommandSource> ctx, boolean hasVariant, boolean hasMode,
                                  boolean hasPower) throws CommandSyntaxException {
        // The three flags mirror the branch that matched, so only arguments that were actually
        // typed are read. Checks run in order: script exists, variant is known, mode is valid.
        // Only then is the runtime asked to spawn, so resolve never receives a variant id the
        // script lacks.
        ServerPlayerEntity player = ctx.getSource().func_197035_h();
        String character = StringArgumentType.getString(ctx, "character");
        String variant = hasVariant ? StringArgumentType.getString(ctx, "variant") : null;

        // "base" selects the script without a variant
        if ("base".equals(variant)) {
            variant = null;
        }

        net.mcreator.iceeramen.systems.missions.fight.NpcFightScript script =
                net.mcreator.iceeramen.systems.missions.fight.NpcFightScriptRegistry.find(character);
        if (script == null) {
            feedback(ctx, "No loaded fight script for " + character + ". Try /iceshinobi fight list.");
            return 0;
        }
        // The literal "base" has already been turned into null, so it always passes this check and
        // selects the unvaried script.
        if (variant != null && !script.getVariantIds().contains(variant)) {
            feedback(ctx, character + " has no variant " + variant + " (variants: "
                    + script.getVariantIds() + ").");
            return 0;
        }

        NpcFightRuntime.Options options = new NpcFightRuntime.Options();
        // A retired mode word is turned into the same exception type that the catch handles.
        // Retired words and any IllegalArgumentException thrown by parse therefore share one error
        // message. When no mode is typed, the options keep their default mode.
        try {
            if (hasMode) {
                String word = StringArgumentType.getString(ctx, "mode");
                if (net.mcreator.iceeramen.systems.missions.fight.StoryScalingPolicy.Mode.isRetired(word)) {
                    throw new IllegalArgumentException("the Hero mode was removed");
                }
                options.mode = net.mcreator.iceeramen.systems.missions.fight.StoryScalingPolicy.Mode.parse(word);
            }
        } catch (IllegalArgumentException invalid) {
            feedback(ctx, "Mode must be shinobi or legend (the Hero mode was removed).");
            return 0;
        }
        // forcedPower is set only when the power argument is typed, which can only happen after a
        // mode was given, because power sits under mode in the tree.
        if (hasPower) {
            options.forcedPower = IntegerArgumentType.getInteger(ctx, "power");
        }

        // The factory's message is echoed whether or not the spawn worked. Success is judged only
        // by whether an NPC came back.
        net.mcreator.iceeramen.systems.missions.fight.NpcStoryActorFactory.Result result =
                NpcFightRuntime.spawn(player, script.resolve(variant), options);
        feedback(ctx, result.message);
        return result.npc == null ? 0 : 1;
    }

    /**
     * Reads one snapshot so that the count, the names and the rejected entries all come from the
     * same registry state. The loaded script count is returned, and disabled scripts are listed
     * one per message.
     */
    private static int fightList(CommandContext<CommandSource> ctx) {
        net.mcreator.iceeramen.systems.missions.fight.NpcFightScriptRegistry.Snapshot snapshot =
                net.mcreator.iceeramen.systems.missions.fight.NpcFightScriptRegistry.snapshot();
        feedback(ctx, snapshot.scripts.size() + " fight script(s): "
                + snapshot.scripts.keySet());
        for (String rejected : snapshot.rejected) {
            feedback(ctx, "Disabled: " + rejected);
        }
        return snapshot.scripts.size();
    }

    /**
     * The fight to stop is looked up by the value player.func_110124_au() returns, so only the
     * sender's own fight can be aborted this way.
     */
    private static int fightStop(CommandContext<CommandSource> ctx) throws CommandSyntaxException {
        ServerPlayerEntity player = ctx.getSource().func_197035_h();
        boolean stopped = NpcFightRuntime.stop(player.func_110124_au());
        feedback(ctx, stopped ? "Story fight aborted." : "You are not in a story fight.");
        return stopped ? 1 : 0;
    }

    /**
     * Reads the registry snapshot on every request, so the suggestions follow whatever scripts are
     * currently loaded.
     */
    private static java.util.concurrent.CompletableFuture<Suggestions> suggestFightCharacters(
            CommandContext<CommandSource> ctx, SuggestionsBuilder builder) {
        return suggest(net.mcreator.iceeramen.systems.missions.fight.NpcFightScriptRegistry.snapshot()
                        .scripts.keySet(),
                builder);
    }

    /**
     * "base" is always offered first, even when the typed character has no script. Real variant
     * ids are added only when a script is found.
     */
    private static java.util.concurrent.CompletableFuture<Suggestions> suggestFightVariants(
            CommandContext<CommandSource> ctx, SuggestionsBuilder builder) {
        String character = StringArgumentType.getString(ctx, "character");
        net.mcreator.iceeramen.systems.missions.fight.NpcFightScript script =
                net.mcreator.iceeramen.systems.missions.fight.NpcFightScriptRegistry.find(character);
        List<String> ids = new ArrayList<>();
        ids.add("base");
        if (script != null) {
            ids.addAll(script.getVariantIds());
        }
        return suggest(ids, builder);
    }

    /**
     * The template id is handed to the factory unchecked, so unknown ids are reported through the
     * factory's result message. The fourth argument is passed as null.
     */
    private static int storyFight(CommandContext<CommandSource> ctx, int level) throws CommandSyntaxException {
        ServerPlayerEntity player = ctx.getSource().func_197035_h();
        net.mcreator.iceeramen.systems.missions.fight.NpcStoryActorFactory.Result result =
                net.mcreator.iceeramen.systems.missions.fight.NpcStoryActorFactory.spawnNear(player,
                        StringArgumentType.getString(ctx, "template"), level, null);
        feedback(ctx, result.message);
        return result.npc == null ? 0 : 1;
    }

    /**
     * Starts from the story-clone ids, then adds boss templates that are not already listed and
     * have no clone of their own. For example, a boss whose storyCloneIdFor returns an id is
     * skipped, and its clone id appears instead if storyCloneIds includes it.
     */
    private static java.util.concurrent.CompletableFuture<Suggestions> suggestStoryFightTemplates(
            CommandContext<CommandSource> ctx, SuggestionsBuilder builder) {
        List<String> ids = new ArrayList<>(ShinobiNpcTemplateRegistry.storyCloneIds());
        for (String id : ShinobiNpcTemplateRegistry.ids()) {
            ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.find(id);
            if (template != null && template.isBoss() && !ids.contains(id)
                    && ShinobiNpcTemplateRegistry.storyCloneIdFor(id) == null) {
                ids.add(id);
            }
        }
        return suggest(ids, builder);
    }

    /**
     * Only active ids are suggested, while info and spawn accept any id typed by hand.
     */
    private static java.util.concurrent.CompletableFuture<Suggestions> suggestTemplates(
            CommandContext<CommandSource> ctx, SuggestionsBuilder builder) {
        return suggest(ShinobiNpcTemplateRegistry.activeIds(), builder);
    }

    /**
     * Offers two spellings for each tier. A display name with spaces becomes one token with
     * underscores, because the tier argument is a single word.
     */
    private static java.util.concurrent.CompletableFuture<Suggestions> suggestTiers(
            CommandContext<CommandSource> ctx, SuggestionsBuilder builder) {
        for (ShinobiRankTier tier : ShinobiRankTier.values()) {
            suggestOne(tier.name(), builder);
            suggestOne(tier.getDisplayName().replace(" ", "_"), builder);
        }
        return builder.buildFuture();
    }

    /**
     * Shared by every list-based provider; values are checked in iteration order, and matching
     * ones keep their original case.
     */
    private static java.util.concurrent.CompletableFuture<Suggestions> suggest(
            java.lang.Iterable<String> values, SuggestionsBuilder builder) {
        for (String value : values) {
            suggestOne(value, builder);
        }
        return builder.buildFuture();
    }

    /**
     * Lowercases both sides with Locale.ROOT, so matching does not depend on the server's default
     * locale. An empty remaining text offers every value. Typing "Leg" still suggests "legend".
     */
    private static void suggestOne(String value, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase(java.util.Locale.ROOT);
        if (remaining.isEmpty() || value.toLowerCase(java.util.Locale.ROOT).startsWith(remaining)) {
            builder.suggest(value);
        }
    }
}
