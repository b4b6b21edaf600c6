/*
 * Registers two operator command trees with Brigadier when Forge fires the command-registration
 * event: one for inspecting and spawning shinobi NPC templates and waves, and one for changing
 * per-player mission state. Each executor reads its arguments from the context, then either hands
 * off to a shared helper (spawn, wave, listTemplates) or loops over the selected players calling a
 * mission engine and counting the calls that report success. That count is sent back as feedback
 * and also returned as the command result. Tab completion for the template, mission and tier
 * arguments all goes through one case-insensitive prefix filter in suggestOne.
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
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.mcreator.iceeramen.systems.missions.NpcJutsuRegistry;
import net.mcreator.iceeramen.systems.missions.ShinobiEncounterSpawner;
import net.mcreator.iceeramen.systems.missions.ShinobiMissionEngine;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.missions.ShinobiRankTier;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionContent;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionDefinition;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionEngine;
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
 * The annotation subscribes this class's static handlers to the Forge event bus, which is how
 * registerCommands gets called.
 */
@Mod.EventBusSubscriber
public class ShinobiMissionCommands {
	/**
	 * The nesting decides which executor runs: "spawn <template>" alone runs spawnDefault, adding
	 * a level runs spawnAtSource, and adding targets runs spawnAtTargets. The parser bounds level
	 * to 1..100 and wave count to 1..24, so executors never see values outside those ranges. Both
	 * roots are gated by the source's permission check at level 2.
	 */
	@SubscribeEvent
	public static void registerCommands(RegisterCommandsEvent event) {
		// Shinobi NPC / encounter commands.
		event.getDispatcher().register(Commands.func_197057_a("iceshinobi").requires(source -> source.func_197034_c(2))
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
				.then(Commands.func_197057_a("wave")
						.then(Commands.func_197056_a("tier", StringArgumentType.word())
								.suggests(ShinobiMissionCommands::suggestTiers)
								.then(Commands.func_197056_a("count", IntegerArgumentType.integer(1, 24))
										.executes(ShinobiMissionCommands::waveAtSource)
										.then(Commands.func_197056_a("targets", EntityArgument.func_197094_d())
												.executes(ShinobiMissionCommands::waveAtTargets))))));
		// Mission state commands.
		event.getDispatcher().register(Commands.func_197057_a("icemission").requires(source -> source.func_197034_c(2))
				.then(Commands.func_197057_a("start")
						.then(Commands.func_197056_a("targets", EntityArgument.func_197094_d())
								.then(Commands.func_197056_a("mission", StringArgumentType.word())
										.suggests(ShinobiMissionCommands::suggestMissions)
										.executes(ShinobiMissionCommands::startMission))))
				.then(Commands.func_197057_a("complete")
						.then(Commands.func_197056_a("targets", EntityArgument.func_197094_d())
								.then(Commands.func_197056_a("mission", StringArgumentType.word())
										.suggests(ShinobiMissionCommands::suggestMissions)
										.executes(ShinobiMissionCommands::completeMission))))
				.then(Commands.func_197057_a("reset")
						.then(Commands.func_197056_a("targets", EntityArgument.func_197094_d())
								.then(Commands.func_197056_a("mission", StringArgumentType.word())
										.suggests(ShinobiMissionCommands::suggestMissions)
										.executes(ShinobiMissionCommands::resetMission))))
				.then(Commands.func_197057_a("track")
						.then(Commands.func_197056_a("targets", EntityArgument.func_197094_d())
								.then(Commands.func_197056_a("mission", StringArgumentType.word())
										.suggests(ShinobiMissionCommands::suggestMissions)
										.executes(ShinobiMissionCommands::trackMission))))
				.then(Commands.func_197057_a("sync")
						.then(Commands.func_197056_a("targets", EntityArgument.func_197094_d())
								.executes(ShinobiMissionCommands::syncMissions))));
	}

	/**
	 * With no level given, the sender's own progression level is used, so the sender must be a
	 * player; it is also the only spawn target.
	 */
	private static int spawnDefault(CommandContext<CommandSource> context) throws CommandSyntaxException {
		ServerPlayerEntity player = context.getSource().func_197035_h();
		String templateId = StringArgumentType.getString(context, "template");
		return spawn(context, templateId, ProgressionSystem.getLevel(player), Collections.singleton(player));
	}

	/**
	 * Same as spawnDefault but with an explicit level; the sender is still the single target.
	 */
	private static int spawnAtSource(CommandContext<CommandSource> context) throws CommandSyntaxException {
		ServerPlayerEntity player = context.getSource().func_197035_h();
		int level = IntegerArgumentType.getInteger(context, "level");
		String templateId = StringArgumentType.getString(context, "template");
		return spawn(context, templateId, level, Collections.singleton(player));
	}

	/**
	 * The sender need not be a player here; one encounter is attempted per selected player, at the
	 * given level.
	 */
	private static int spawnAtTargets(CommandContext<CommandSource> context) throws CommandSyntaxException {
		String templateId = StringArgumentType.getString(context, "template");
		int level = IntegerArgumentType.getInteger(context, "level");
		Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
		return spawn(context, templateId, level, targets);
	}

	/**
	 * Spawns a wave of the named tier around the sender only, which must therefore be a player.
	 */
	private static int waveAtSource(CommandContext<CommandSource> context) throws CommandSyntaxException {
		ServerPlayerEntity player = context.getSource().func_197035_h();
		String tier = StringArgumentType.getString(context, "tier");
		int count = IntegerArgumentType.getInteger(context, "count");
		return wave(context, tier, count, Collections.singleton(player));
	}

	/**
	 * The count applies per target, so the total can reach count times the number of selected
	 * players.
	 */
	private static int waveAtTargets(CommandContext<CommandSource> context) throws CommandSyntaxException {
		String tier = StringArgumentType.getString(context, "tier");
		int count = IntegerArgumentType.getInteger(context, "count");
		Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
		return wave(context, tier, count, targets);
	}

	/**
	 * Unlike complete, reset and track, start goes through VillageMissionEngine. A false from the
	 * engine is not an error; it just leaves that player out of the count, so three targets with
	 * one success report and return 1.
	 */
	private static int startMission(CommandContext<CommandSource> context) throws CommandSyntaxException {
		Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
		String missionId = StringArgumentType.getString(context, "mission");
		int changed = 0;
		for (ServerPlayerEntity target : targets) {
			if (VillageMissionEngine.start(target, missionId, true)) {
				changed++;
			}
		}
		feedback(context, "Started mission " + missionId + " for " + changed + " player(s).");
		return changed;
	}

	/**
	 * Counts only players for whom ShinobiMissionEngine.complete returns true.
	 */
	private static int completeMission(CommandContext<CommandSource> context) throws CommandSyntaxException {
		Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
		String missionId = StringArgumentType.getString(context, "mission");
		int changed = 0;
		for (ServerPlayerEntity target : targets) {
			if (ShinobiMissionEngine.complete(target, missionId, true)) {
				changed++;
			}
		}
		feedback(context, "Completed mission " + missionId + " for " + changed + " player(s).");
		return changed;
	}

	/**
	 * Counts only players for whom the engine reports a reset.
	 */
	private static int resetMission(CommandContext<CommandSource> context) throws CommandSyntaxException {
		Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
		String missionId = StringArgumentType.getString(context, "mission");
		int changed = 0;
		for (ServerPlayerEntity target : targets) {
			if (ShinobiMissionEngine.reset(target, missionId)) {
				changed++;
			}
		}
		feedback(context, "Reset mission " + missionId + " for " + changed + " player(s).");
		return changed;
	}

	/**
	 * Pushes a fresh menu snapshot to every target without checking any state, so the reported and
	 * returned count is simply the number of selected players.
	 */
	private static int syncMissions(CommandContext<CommandSource> context) throws CommandSyntaxException {
		Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
		for (ServerPlayerEntity target : targets) {
			IceeMenuNetwork.sendSnapshot(target, false);
		}
		feedback(context, "Synced mission snapshots for " + targets.size() + " player(s).");
		return targets.size();
	}

	/**
	 * Counts only players for whom the engine accepts the tracked mission.
	 */
	private static int trackMission(CommandContext<CommandSource> context) throws CommandSyntaxException {
		Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
		String missionId = StringArgumentType.getString(context, "mission");
		int changed = 0;
		for (ServerPlayerEntity target : targets) {
			if (ShinobiMissionEngine.track(target, missionId)) {
				changed++;
			}
		}
		feedback(context, "Tracked mission " + missionId + " for " + changed + " player(s).");
		return changed;
	}

	/**
	 * A null filter means every tier is listed.
	 */
	private static int listAllTemplates(CommandContext<CommandSource> context) {
		return listTemplates(context, null);
	}

	/**
	 * An unrecognized tier has already produced an error message inside parseCommandTier, so this
	 * only needs to return 0.
	 */
	private static int listTemplatesByTier(CommandContext<CommandSource> context) {
		String tierArg = StringArgumentType.getString(context, "tier");
		ShinobiRankTier filter = parseCommandTier(context, tierArg);
		if (filter == null) {
			return 0;
		}
		return listTemplates(context, filter);
	}

	/**
	 * Prints a header, then one line per template that is active for spawning and, when a filter
	 * is given, matches its tier. Templates with spawning disabled are hidden here, though
	 * templateInfo still shows them. The result is the number of listed lines, and zero prints a
	 * fallback message.
	 */
	private static int listTemplates(CommandContext<CommandSource> context, ShinobiRankTier filter) {
		int count = 0;
		// The tier's display name is appended to the header only when filtering.
		context.getSource().func_197030_a(new StringTextComponent("IceeRamen NPC presets" + (filter == null ? "" : " - " + filter.getDisplayName()) + ":"), false);
		for (ShinobiNpcTemplate template : ShinobiNpcTemplateRegistry.all()) {
			if (!template.isActiveForSpawning() || (filter != null && template.getTier() != filter)) {
				continue;
			}
			count++;
			String category = template.isBoss() ? "boss" : "ambient";
			context.getSource().func_197030_a(new StringTextComponent(" - " + template.getId() + " | " + template.getDisplayName() + " | " + template.getTier().getDisplayName() + " | " + category), false);
		}
		if (count == 0) {
			context.getSource().func_197030_a(new StringTextComponent("No presets found for that tier."), false);
		}
		return count;
	}

	/**
	 * Looks up a single template and prints it over several lines; unlike the list, it shows
	 * templates whose spawning is disabled.
	 */
	private static int templateInfo(CommandContext<CommandSource> context) {
		String templateId = StringArgumentType.getString(context, "template");
		ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.find(templateId);
		if (template == null) {
			feedback(context, "Unknown shinobi template: " + templateId);
			return 0;
		}
		context.getSource().func_197030_a(new StringTextComponent(template.getDisplayName() + " (" + template.getId() + ")"), false);
		context.getSource().func_197030_a(new StringTextComponent("Tier: " + template.getTier().getDisplayName() + " | Archetype: " + template.getArchetype() + " | " + (template.isBoss() ? "Boss" : "Ambient") + " | " + (template.isActiveForSpawning() ? "Active" : "Spawning disabled")), false);
		// Health is cast to int for display, so a base of 20.7 shows as 20.
		context.getSource().func_197030_a(new StringTextComponent("Stats: HP " + (int) template.getHealthBase() + ", Attack " + template.getAttackBase() + ", Speed " + template.getSpeed()), false);
		context.getSource().func_197030_a(new StringTextComponent("Jutsu: " + describeLoadout(template)), false);
		context.getSource().func_197030_a(new StringTextComponent("Skin: " + template.getSkinPath()), false);
		// The reward-unlock line is only added for boss templates.
		if (template.isBoss()) {
			context.getSource().func_197030_a(new StringTextComponent("Boss reward unlock: " + template.getBossRewardUnlock()), false);
		}
		return 1;
	}

	/**
	 * Shared by the three spawn executors. It rejects unknown templates and templates not allowed
	 * for command spawning before touching any world. Then it asks the spawner once per target, so
	 * the result can be lower than the number of targets.
	 */
	private static int spawn(CommandContext<CommandSource> context, String templateId, int level, Collection<ServerPlayerEntity> targets) {
		ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.find(templateId);
		if (template == null) {
			feedback(context, "Unknown shinobi template: " + templateId);
			return 0;
		}
		if (!template.isCommandSpawnAllowed()) {
			feedback(context, "Shinobi template is not command-spawnable: " + templateId);
			return 0;
		}
		int spawned = 0;
		for (ServerPlayerEntity target : targets) {
			// Each target's own world is cast to ServerWorld, and the encounter is tagged with the
			// "command" source string; a null return counts as a failed spawn.
			if (ShinobiEncounterSpawner.spawnForCommand((ServerWorld) target.field_70170_p, target, template, level, "command") != null) {
				spawned++;
			}
		}
		feedback(context, "Spawned " + spawned + " " + template.getDisplayName() + " encounter(s).");
		return spawned;
	}

	/**
	 * The tier is validated here at execution time, since the argument is a plain word. Per-target
	 * results are summed: two targets with count 5, where the spawner places 5 and 3, report 8.
	 */
	private static int wave(CommandContext<CommandSource> context, String tierName, int count, Collection<ServerPlayerEntity> targets) {
		ShinobiRankTier tier = parseCommandTier(context, tierName);
		if (tier == null) {
			return 0;
		}
		int spawned = 0;
		for (ServerPlayerEntity target : targets) {
			spawned += ShinobiEncounterSpawner.spawnWave((ServerWorld) target.field_70170_p, target, tier, count);
		}
		feedback(context, "Spawned " + spawned + " " + tier.getDisplayName() + " encounter(s).");
		return spawned;
	}

	/**
	 * Returns null after sending an error message for an unrecognized name, so callers only need
	 * to return 0 on null.
	 */
	private static ShinobiRankTier parseCommandTier(CommandContext<CommandSource> context, String tierName) {
		ShinobiRankTier tier = ShinobiRankTier.tryByName(tierName);
		if (tier == null) {
			feedback(context, "Unknown shinobi rank tier: " + tierName);
		}
		return tier;
	}

	/**
	 * Passes true as the second argument, whereas the listing and info lines pass false.
	 */
	private static void feedback(CommandContext<CommandSource> context, String message) {
		context.getSource().func_197030_a(new StringTextComponent(message), true);
	}

	/**
	 * Formats each jutsu id as its display name followed by the raw id in parentheses, joined by
	 * commas; an empty loadout prints "none".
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

	/**
	 * Suggests only the registry's active ids; any other typed id is still passed to find when the
	 * command runs.
	 */
	private static CompletableFuture<Suggestions> suggestTemplates(CommandContext<CommandSource> context, SuggestionsBuilder builder) {
		return suggest(ShinobiNpcTemplateRegistry.activeIds(), builder);
	}

	/**
	 * Suggests every mission definition's id in its string form, filtered by what has been typed.
	 */
	private static CompletableFuture<Suggestions> suggestMissions(CommandContext<CommandSource> context, SuggestionsBuilder builder) {
		for (VillageMissionDefinition definition : VillageMissionContent.all()) {
			suggestOne(definition.id.toString(), builder);
		}
		return builder.buildFuture();
	}

	/**
	 * Offers both the enum constant name and the display name with spaces turned into underscores,
	 * because a word argument cannot contain spaces. Whether both forms parse back is up to
	 * tryByName.
	 */
	private static CompletableFuture<Suggestions> suggestTiers(CommandContext<CommandSource> context, SuggestionsBuilder builder) {
		for (ShinobiRankTier tier : ShinobiRankTier.values()) {
			suggestOne(tier.name(), builder);
			suggestOne(tier.getDisplayName().replace(" ", "_"), builder);
		}
		return builder.buildFuture();
	}

	private static CompletableFuture<Suggestions> suggest(Iterable<String> values, SuggestionsBuilder builder) {
		for (String value : values) {
			suggestOne(value, builder);
		}
		return builder.buildFuture();
	}

	/**
	 * Filters by case-insensitive prefix against the text typed so far for this argument. Empty
	 * input suggests every value, and typing "ab" keeps "Abc" but drops "xab".
	 */
	private static void suggestOne(String value, SuggestionsBuilder builder) {
		String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
		if (remaining.isEmpty() || value.toLowerCase(Locale.ROOT).startsWith(remaining)) {
			builder.suggest(value);
		}
	}
}
