/*
 * Registers the server's admin chat commands for players' progression, economy, story, jutsu and
 * identity state, and hands each parsed request to the service class that owns that state. Most
 * handlers turn the targets argument into players, change each one through a service, often push a
 * menu snapshot with IceeMenuNetwork.sendSnapshot so the client view matches the new state, and
 * report a count back to the issuer. The story-rank and jutsu-removal paths also edit the player's
 * CompoundNBT from ShinobiBuildSystem.getData directly. Removal commands share
 * removeMatchingJutsu, which walks the jutsu tree registry and then the requirement registry. That
 * walk revokes matching unlocks but skips a protected set of DNA, clan and branch identity
 * unlocks.
 */
package net.mcreator.iceeramen.command;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.jutsu.TailedBeastModeSystem;
import net.mcreator.iceeramen.systems.progression.ChakraColor;
import net.mcreator.iceeramen.systems.progression.ChakraColorService;
import net.mcreator.iceeramen.systems.progression.DojutsuStateSystem;
import net.mcreator.iceeramen.systems.progression.HybridClanProgressionService;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.JutsuTreeNode;
import net.mcreator.iceeramen.systems.progression.JutsuTreeRegistry;
import net.mcreator.iceeramen.systems.progression.JutsuTreeSystem;
import net.mcreator.iceeramen.systems.progression.ProgressionAdminTools;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiCurrencyService;
import net.mcreator.iceeramen.systems.progression.ShinobiDnaService;
import net.mcreator.iceeramen.systems.progression.ShinobiRollService;
import net.mcreator.iceeramen.systems.progression.ShinobiTutorialSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.mcreator.iceeramen.systems.progression.TailedBeastCollectionService;
import net.mcreator.iceeramen.systems.progression.TailedBeastDefinitionRegistry;
import net.mcreator.iceeramen.systems.progression.XpBoostService;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
import net.mcreator.iceeramen.systems.story.ChuninExamStorySystem;
import net.mcreator.iceeramen.systems.story.GeninExamStorySystem;
import net.mcreator.iceeramen.systems.story.JoninTrialStorySystem;
import net.minecraft.command.CommandSource;
import net.minecraft.command.Commands;
import net.minecraft.command.arguments.EntityArgument;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class ProgressionAdminCommand {
	/**
	 * Upper bound for the enhanced DNA and enhanced clan reroll credit grants. It sits inside the
	 * longArg range, so Brigadier rejects larger values before any handler runs.
	 */
	private static final long MAX_ADMIN_ASSET_GRANT = 1_000_000_000L;
	/**
	 * Upper bound for grantryo, 9,000,000,000,000,000, which sits just under Long.MAX_VALUE (about
	 * 9.22e18). It is also enforced by the argument type, not by the handler.
	 */
	private static final long MAX_ADMIN_RYO_GRANT = 9_000_000_000_000_000L;
	/**
	 * Name of the compound tag inside the build data that holds story state.
	 * setStoryRankForCommand writes the rank string under STORY_RANK_KEY inside it.
	 */
	private static final String STORY_ROOT_KEY = "story";
	private static final String STORY_RANK_KEY = "story_rank";
	/**
	 * Chapter ids accepted by resetstory. normalizeStoryResetChapter lowercases user input before
	 * comparing, so these constants must stay lowercase or no input would match them.
	 */
	private static final String STORY_RESET_ALL = "all";
	private static final String STORY_RESET_GENIN = "genin";
	private static final String STORY_RESET_CHUNIN = "chunin";
	private static final String STORY_RESET_JONIN = "jonin";
	/**
	 * Only offers completions. Typed colors are not limited to this list, so setChakraColor still
	 * checks the text with ChakraColor.findById and rejects unknown ids.
	 */
	private static final SuggestionProvider<CommandSource> CHAKRA_COLOR_SUGGESTIONS = (context, builder) -> {
		for (ChakraColor color : ChakraColor.values()) {
			builder.suggest(color.getId());
		}
		return builder.buildFuture();
	};
	/**
	 * Suggests every DNA definition id. grantKg and removeKg check the typed value separately
	 * through getDnaDefinition.
	 */
	private static final SuggestionProvider<CommandSource> KG_SUGGESTIONS = (context, builder) -> {
		for (ShinobiRollService.DnaDefinition dna : ShinobiRollService.getDnaDefinitions()) {
			builder.suggest(dna.getId());
		}
		return builder.buildFuture();
	};

	private static final SuggestionProvider<CommandSource> CLAN_SUGGESTIONS = (context, builder) -> {
		for (ShinobiRollService.ClanDefinition clan : ShinobiRollService.getClanDefinitions()) {
			builder.suggest(clan.getId());
		}
		return builder.buildFuture();
	};

	/**
	 * Branch suggestions depend on the clan argument typed earlier on the same line. When that
	 * argument is not yet in the context, getString throws IllegalArgumentException and clanId
	 * stays empty. A clan id that matches no definition gives null from findClanDefinition and
	 * therefore no suggestions.
	 */
	private static final SuggestionProvider<CommandSource> CLAN_BRANCH_SUGGESTIONS = (context, builder) -> {
		String clanId = "";
		try {
			clanId = StringArgumentType.getString(context, "clan");
		} catch (IllegalArgumentException ignored) {
		}
		ShinobiRollService.ClanDefinition clan = findClanDefinition(clanId);
		if (clan != null) {
			for (ShinobiRollService.ClanBranchDefinition branch : clan.getBranches()) {
				builder.suggest(branch.getId());
			}
		}
		return builder.buildFuture();
	};

	/**
	 * Suggests the ids from TailedBeastDefinitionRegistry. setTailedBeast checks the typed value
	 * again with isKnownId, since suggestions do not restrict input.
	 */
	private static final SuggestionProvider<CommandSource> TAILED_BEAST_SUGGESTIONS = (context, builder) -> {
		for (String beastId : TailedBeastDefinitionRegistry.ids()) {
			builder.suggest(beastId);
		}
		return builder.buildFuture();
	};
	/**
	 * Fixed list for the optional chapter argument of resetstory. It mirrors the four values
	 * normalizeStoryResetChapter accepts.
	 */
	private static final SuggestionProvider<CommandSource> STORY_RESET_SUGGESTIONS = (context, builder) -> {
		builder.suggest(STORY_RESET_ALL);
		builder.suggest(STORY_RESET_GENIN);
		builder.suggest(STORY_RESET_CHUNIN);
		builder.suggest(STORY_RESET_JONIN);
		return builder.buildFuture();
	};

	/**
	 * Builds six command roots, and each is guarded by the same requires predicate called with 2.
	 * The iceprogression root carries most subcommands in a targets-then-value shape, and several
	 * names are aliases for one handler. The numeric ranges of the argument types are the only
	 * bounds checks for those values: doubleArg(0.0) lets zero through, integer(1) needs at least
	 * one, the set* forms accept zero, and clanreroll count is 1..20. Level is 1..100 and setstat
	 * value is -20..60. The clan, legendary, stat and xpboost roots take username and amount as
	 * plain strings, and their handlers parse and check these themselves.
	 */
	@SubscribeEvent
	public static void registerCommands(RegisterCommandsEvent event) {
		// Aliases in this chain: grantsquadtokens reuses addSquadTokens, grantsquadrerolls reuses
		// addSquadRerolls, seteleve mirrors setlevel, addstatpoints reuses addBuildPoints, and
		// setearnedstatpoints reuses setEarnedBuildPoints. setlevel, completestory, resetstory and
		// skiptutorial also run without targets and then act on the issuer. resetstory takes a
		// chapter word only after targets, so a chapter cannot be given for the issuer alone.
		event.getDispatcher().register(Commands.func_197057_a("iceprogression").requires(source -> source.func_197034_c(2)).then(Commands.func_197057_a("addxp")
				.then(Commands.func_197056_a("targets", EntityArgument.func_197094_d()).then(Commands.func_197056_a("amount", DoubleArgumentType.doubleArg(0.0D)).executes(ProgressionAdminCommand::addXp))))
				.then(Commands.func_197057_a("addsp").then(Commands.func_197056_a("targets", EntityArgument.func_197094_d()).then(Commands.func_197056_a("amount", DoubleArgumentType.doubleArg(0.0D)).executes(ProgressionAdminCommand::addSp))))
				.then(Commands.func_197057_a("addjp").then(Commands.func_197056_a("targets", EntityArgument.func_197094_d()).then(Commands.func_197056_a("amount", DoubleArgumentType.doubleArg(0.0D)).executes(ProgressionAdminCommand::addJp))))
				.then(Commands.func_197057_a("addunidentifieddna").then(Commands.func_197056_a("targets", EntityArgument.func_197094_d()).then(Commands.func_197056_a("amount", IntegerArgumentType.integer(1)).executes(ProgressionAdminCommand::addUnidentifiedDna))))
				.then(Commands.func_197057_a("grantenhanceddna").then(Commands.func_197056_a("targets", EntityArgument.func_197094_d()).then(Commands.func_197056_a("amount", LongArgumentType.longArg(1L, MAX_ADMIN_ASSET_GRANT)).executes(ProgressionAdminCommand::grantEnhancedDna))))
				.then(Commands.func_197057_a("grantenhancedclanrerolls").then(Commands.func_197056_a("targets", EntityArgument.func_197094_d()).then(Commands.func_197056_a("amount", LongArgumentType.longArg(1L, MAX_ADMIN_ASSET_GRANT)).executes(ProgressionAdminCommand::grantEnhancedClanRerolls))))
				.then(Commands.func_197057_a("grantryo").then(Commands.func_197056_a("targets", EntityArgument.func_197094_d()).then(Commands.func_197056_a("amount", LongArgumentType.longArg(1L, MAX_ADMIN_RYO_GRANT)).executes(ProgressionAdminCommand::grantRyo))))
				.then(Commands.func_197057_a("addcc").then(Commands.func_197056_a("targets", EntityArgument.func_197094_d()).then(Commands.func_197056_a("amount", IntegerArgumentType.integer(1)).executes(ProgressionAdminCommand::addCc))))
				.then(Commands.func_197057_a("addsquadtokens").then(Commands.func_197056_a("targets", EntityArgument.func_197094_d()).then(Commands.func_197056_a("amount", IntegerArgumentType.integer(1)).executes(ProgressionAdminCommand::addSquadTokens))))
				.then(Commands.func_197057_a("grantsquadtokens").then(Commands.func_197056_a("targets", EntityArgument.func_197094_d()).then(Commands.func_197056_a("amount", IntegerArgumentType.integer(1)).executes(ProgressionAdminCommand::addSquadTokens))))
				.then(Commands.func_197057_a("setsquadtokens").then(Commands.func_197056_a("targets", EntityArgument.func_197094_d()).then(Commands.func_197056_a("amount", IntegerArgumentType.integer(0)).executes(ProgressionAdminCommand::setSquadTokens))))
				.then(Commands.func_197057_a("addsquadrerolls").then(Commands.func_197056_a("targets", EntityArgument.func_197094_d()).then(Commands.func_197056_a("amount", IntegerArgumentType.integer(1)).executes(ProgressionAdminCommand::addSquadRerolls))))
				.then(Commands.func_197057_a("grantsquadrerolls").then(Commands.func_197056_a("targets", EntityArgument.func_197094_d()).then(Commands.func_197056_a("amount", IntegerArgumentType.integer(1)).executes(ProgressionAdminCommand::addSquadRerolls))))
				.then(Commands.func_197057_a("setsquadrerolls").then(Commands.func_197056_a("targets", EntityArgument.func_197094_d()).then(Commands.func_197056_a("amount", IntegerArgumentType.integer(0)).executes(ProgressionAdminCommand::setSquadRerolls))))
				.then(Commands.func_197057_a("clanreroll").then(Commands.func_197056_a("targets", EntityArgument.func_197094_d()).then(Commands.func_197056_a("count", IntegerArgumentType.integer(1, 20)).executes(ProgressionAdminCommand::clanReroll))))
				.then(Commands.func_197057_a("setjp").then(Commands.func_197056_a("targets", EntityArgument.func_197094_d()).then(Commands.func_197056_a("amount", DoubleArgumentType.doubleArg(0.0D)).executes(ProgressionAdminCommand::setJp))))
				.then(Commands.func_197057_a("setlevel").then(Commands.func_197056_a("level", IntegerArgumentType.integer(1, 100)).executes(ProgressionAdminCommand::setOwnLevel))
						.then(Commands.func_197056_a("targets", EntityArgument.func_197094_d()).then(Commands.func_197056_a("level", IntegerArgumentType.integer(1, 100)).executes(ProgressionAdminCommand::setLevel))))
				.then(Commands.func_197057_a("seteleve").then(Commands.func_197056_a("level", IntegerArgumentType.integer(1, 100)).executes(ProgressionAdminCommand::setOwnLevel))
						.then(Commands.func_197056_a("targets", EntityArgument.func_197094_d()).then(Commands.func_197056_a("level", IntegerArgumentType.integer(1, 100)).executes(ProgressionAdminCommand::setLevel))))
				.then(Commands.func_197057_a("reset").then(Commands.func_197056_a("targets", EntityArgument.func_197094_d()).executes(ProgressionAdminCommand::reset)))
				.then(Commands.func_197057_a("sync").then(Commands.func_197056_a("targets", EntityArgument.func_197094_d()).executes(ProgressionAdminCommand::sync)))
				.then(Commands.func_197057_a("squadhealth").then(Commands.func_197056_a("targets", EntityArgument.func_197094_d()).executes(ProgressionAdminCommand::squadHealth)))
				.then(Commands.func_197057_a("completestory")
						.executes(ProgressionAdminCommand::completeStory)
						.then(Commands.func_197056_a("targets", EntityArgument.func_197094_d()).executes(ProgressionAdminCommand::completeStory)))
				.then(Commands.func_197057_a("resetstory")
						.executes(ProgressionAdminCommand::resetStory)
						.then(Commands.func_197056_a("targets", EntityArgument.func_197094_d()).executes(ProgressionAdminCommand::resetStory)
								.then(Commands.func_197056_a("chapter", StringArgumentType.word()).suggests(STORY_RESET_SUGGESTIONS).executes(ProgressionAdminCommand::resetStory))))
				.then(Commands.func_197057_a("skiptutorial")
						.executes(ProgressionAdminCommand::skipOwnTutorial)
						.then(Commands.func_197056_a("targets", EntityArgument.func_197094_d()).executes(ProgressionAdminCommand::skipTutorial)))
				.then(Commands.func_197057_a("setchakracolor").then(Commands.func_197056_a("targets", EntityArgument.func_197094_d()).then(Commands.func_197056_a("color", StringArgumentType.word()).suggests(CHAKRA_COLOR_SUGGESTIONS).executes(ProgressionAdminCommand::setChakraColor))))
				.then(Commands.func_197057_a("settailedbeast").then(Commands.func_197056_a("targets", EntityArgument.func_197094_d()).then(Commands.func_197056_a("beast", StringArgumentType.word()).suggests(TAILED_BEAST_SUGGESTIONS).executes(ProgressionAdminCommand::setTailedBeast))))
				.then(Commands.func_197057_a("addbuildpoints").then(Commands.func_197056_a("targets", EntityArgument.func_197094_d()).then(Commands.func_197056_a("amount", DoubleArgumentType.doubleArg(0.0D)).executes(ProgressionAdminCommand::addBuildPoints))))
				.then(Commands.func_197057_a("addstatpoints").then(Commands.func_197056_a("targets", EntityArgument.func_197094_d()).then(Commands.func_197056_a("amount", DoubleArgumentType.doubleArg(0.0D)).executes(ProgressionAdminCommand::addBuildPoints))))
				.then(Commands.func_197057_a("setearnedpoints").then(Commands.func_197056_a("targets", EntityArgument.func_197094_d()).then(Commands.func_197056_a("amount", DoubleArgumentType.doubleArg(0.0D)).executes(ProgressionAdminCommand::setEarnedBuildPoints))))
				.then(Commands.func_197057_a("setearnedstatpoints").then(Commands.func_197056_a("targets", EntityArgument.func_197094_d()).then(Commands.func_197056_a("amount", DoubleArgumentType.doubleArg(0.0D)).executes(ProgressionAdminCommand::setEarnedBuildPoints))))
				.then(Commands.func_197057_a("setstat").then(Commands.func_197056_a("targets", EntityArgument.func_197094_d()).then(Commands.func_197056_a("stat", StringArgumentType.word()).then(Commands.func_197056_a("value", IntegerArgumentType.integer(-20, 60)).executes(ProgressionAdminCommand::setBuildStat)))))
				.then(Commands.func_197057_a("unlockjutsunode").then(Commands.func_197056_a("targets", EntityArgument.func_197094_d()).then(Commands.func_197056_a("node", StringArgumentType.word()).executes(ProgressionAdminCommand::unlockJutsuNode))))
				.then(Commands.func_197057_a("resetjutsutree").then(Commands.func_197056_a("targets", EntityArgument.func_197094_d()).executes(ProgressionAdminCommand::resetJutsuTree)))
				.then(Commands.func_197057_a("clearjutsu").then(Commands.func_197056_a("targets", EntityArgument.func_197094_d()).executes(ProgressionAdminCommand::clearJutsu)))
				.then(Commands.func_197057_a("grantkg").then(Commands.func_197056_a("targets", EntityArgument.func_197094_d()).then(Commands.func_197056_a("kg", StringArgumentType.word()).suggests(KG_SUGGESTIONS).executes(ProgressionAdminCommand::grantKg))))
				.then(Commands.func_197057_a("removekg").then(Commands.func_197056_a("targets", EntityArgument.func_197094_d()).then(Commands.func_197056_a("kg", StringArgumentType.word()).suggests(KG_SUGGESTIONS).executes(ProgressionAdminCommand::removeKg))))
				.then(Commands.func_197057_a("grantclan").then(Commands.func_197056_a("targets", EntityArgument.func_197094_d()).then(Commands.func_197056_a("clan", StringArgumentType.word()).suggests(CLAN_SUGGESTIONS).executes(ProgressionAdminCommand::grantClan)
						.then(Commands.func_197056_a("branch", StringArgumentType.word()).suggests(CLAN_BRANCH_SUGGESTIONS).executes(ProgressionAdminCommand::grantClan)))))
				.then(Commands.func_197057_a("removeclan").then(Commands.func_197056_a("targets", EntityArgument.func_197094_d()).then(Commands.func_197056_a("clan", StringArgumentType.word()).suggests(CLAN_SUGGESTIONS).executes(ProgressionAdminCommand::removeClan))))
				.then(Commands.func_197057_a("resetbuild").then(Commands.func_197056_a("targets", EntityArgument.func_197094_d()).executes(ProgressionAdminCommand::resetBuild)))
				.then(Commands.func_197057_a("unlockall").then(Commands.func_197056_a("targets", EntityArgument.func_197094_d()).executes(ProgressionAdminCommand::unlockAll))));
		// Amount is read with StringArgumentType.string() rather than an integer type, so text
		// like "abc" reaches grantClanRerolls. There it becomes a chat message instead of a
		// Brigadier syntax error. The username is matched only against players found by the server
		// lookup in the handler.
		event.getDispatcher().register(Commands.func_197057_a("clan").requires(source -> source.func_197034_c(2))
				.then(Commands.func_197057_a("reroll").then(Commands.func_197057_a("grant")
						.then(Commands.func_197056_a("username", StringArgumentType.string())
								.then(Commands.func_197056_a("amount", StringArgumentType.string())
										.executes(ProgressionAdminCommand::grantClanRerolls))))));
		// Both the sword and the weapon branches end at grantLegendaryWeaponRerolls, so the two
		// spellings grant the same credits.
		event.getDispatcher().register(Commands.func_197057_a("legendary").requires(source -> source.func_197034_c(2))
				.then(Commands.func_197057_a("sword").then(Commands.func_197057_a("reroll").then(Commands.func_197057_a("grant")
						.then(Commands.func_197056_a("username", StringArgumentType.string())
								.then(Commands.func_197056_a("amount", StringArgumentType.string())
										.executes(ProgressionAdminCommand::grantLegendaryWeaponRerolls))))))
				.then(Commands.func_197057_a("weapon").then(Commands.func_197057_a("reroll").then(Commands.func_197057_a("grant")
						.then(Commands.func_197056_a("username", StringArgumentType.string())
								.then(Commands.func_197056_a("amount", StringArgumentType.string())
										.executes(ProgressionAdminCommand::grantLegendaryWeaponRerolls))))))
				);
		// Same username/amount string shape as the clan root. Parsing and the positivity check
		// happen in grantStatResetTokens.
		event.getDispatcher().register(Commands.func_197057_a("stat").requires(source -> source.func_197034_c(2))
				.then(Commands.func_197057_a("reset").then(Commands.func_197057_a("grant")
						.then(Commands.func_197056_a("username", StringArgumentType.string())
								.then(Commands.func_197056_a("amount", StringArgumentType.string())
										.executes(ProgressionAdminCommand::grantStatResetTokens))))));
		// Grants 2x XP boost activations by username. The amount is checked in grantXpBoosts with
		// parsePositiveInt.
		event.getDispatcher().register(Commands.func_197057_a("xpboost").requires(source -> source.func_197034_c(2))
				.then(Commands.func_197057_a("grant")
						.then(Commands.func_197056_a("username", StringArgumentType.string())
								.then(Commands.func_197056_a("amount", StringArgumentType.string())
										.executes(ProgressionAdminCommand::grantXpBoosts)))));
		// A second route to setChakraColor with the same targets and color arguments as
		// iceprogression setchakracolor, so both behave the same.
		event.getDispatcher().register(Commands.func_197057_a("chakracolor").requires(source -> source.func_197034_c(2))
				.then(Commands.func_197057_a("set").then(Commands.func_197056_a("targets", EntityArgument.func_197094_d())
						.then(Commands.func_197056_a("color", StringArgumentType.word()).suggests(CHAKRA_COLOR_SUGGESTIONS)
								.executes(ProgressionAdminCommand::setChakraColor)))));
	}

	/**
	 * Adds raw mod XP to each target through ProgressionSystem.addRawExperience and sends no menu
	 * snapshot here. The feedback casts the amount to int, so 2.9 is reported as 2. The command
	 * result is the number of targets.
	 */
	private static int addXp(CommandContext<CommandSource> context) throws CommandSyntaxException {
		Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
		double amount = DoubleArgumentType.getDouble(context, "amount");
		for (ServerPlayerEntity target : targets) {
			ProgressionSystem.addRawExperience(target, amount);
		}
		sendFeedback(context, "Added " + (int) amount + " mod XP to " + targets.size() + " player(s).");
		return targets.size();
	}

	/**
	 * Grants jutsu points to each target, then pushes a snapshot so the menu shows the new
	 * balance. The feedback cast drops any fraction, so 12.5 shows as 12.
	 */
	private static int addJp(CommandContext<CommandSource> context) throws CommandSyntaxException {
		Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
		double amount = DoubleArgumentType.getDouble(context, "amount");
		for (ServerPlayerEntity target : targets) {
			JutsuTreeSystem.grantJutsuPoints(target, amount);
			IceeMenuNetwork.sendSnapshot(target, false);
		}
		sendFeedback(context, "Added " + (int) amount + " JP to " + targets.size() + " player(s).");
		return targets.size();
	}

	/**
	 * Overwrites the available jutsu point balance instead of adding to it, then pushes a snapshot
	 * per target. A value of 0 is allowed by the argument type and empties the balance.
	 */
	private static int setJp(CommandContext<CommandSource> context) throws CommandSyntaxException {
		Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
		double amount = DoubleArgumentType.getDouble(context, "amount");
		for (ServerPlayerEntity target : targets) {
			JutsuTreeSystem.setAvailableJutsuPoints(target, amount);
			IceeMenuNetwork.sendSnapshot(target, false);
		}
		sendFeedback(context, "Set available JP to " + (int) amount + " for " + targets.size() + " player(s).");
		return targets.size();
	}

	/**
	 * Adds unidentified DNA, which must be at least 1, to every target and then sends each a
	 * snapshot. The command result is the target count, not the number of items added.
	 */
	private static int addUnidentifiedDna(CommandContext<CommandSource> context) throws CommandSyntaxException {
		Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
		int amount = IntegerArgumentType.getInteger(context, "amount");
		for (ServerPlayerEntity target : targets) {
			ShinobiDnaService.addUnidentifiedDna(target, amount);
			IceeMenuNetwork.sendSnapshot(target, false);
		}
		sendFeedback(context, "Added " + amount + " unidentified DNA to " + targets.size() + " player(s).");
		return targets.size();
	}

	/**
	 * Counts a target only when BossDropEconomyService.grantAdminEnhancedDnaCredits returns true,
	 * and only those targets get the personal message. The result is the success count, so three
	 * targets with one rejected report "2/3" and return 2.
	 */
	private static int grantEnhancedDna(CommandContext<CommandSource> context) throws CommandSyntaxException {
		Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
		long amount = LongArgumentType.getLong(context, "amount");
		// The audit source is worked out once before the loop, so every grant in one command
		// records the same issuer string.
		String source = commandAuditSource(context);
		int granted = 0;
		for (ServerPlayerEntity target : targets) {
			if (BossDropEconomyService.grantAdminEnhancedDnaCredits(target, amount, source)) {
				granted++;
				target.func_146105_b(new StringTextComponent("An administrator granted you " + amount
						+ " unopened enhanced DNA roll credit(s)."), false);
			}
		}
		sendFeedback(context, "Granted " + amount + " unopened enhanced DNA roll credit(s) to "
				+ granted + "/" + targets.size() + " player(s).");
		return granted;
	}

	/**
	 * Same success-counting pattern as grantEnhancedDna, using grantAdminClanRerollCredits. The
	 * amount is limited to 1..MAX_ADMIN_ASSET_GRANT by the argument type.
	 */
	private static int grantEnhancedClanRerolls(CommandContext<CommandSource> context)
			throws CommandSyntaxException {
		Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
		long amount = LongArgumentType.getLong(context, "amount");
		String source = commandAuditSource(context);
		int granted = 0;
		for (ServerPlayerEntity target : targets) {
			if (BossDropEconomyService.grantAdminClanRerollCredits(target, amount, source)) {
				granted++;
				target.func_146105_b(new StringTextComponent("An administrator granted you "
						+ amount + " enhanced clan reroll credit(s)."), false);
			}
		}
		sendFeedback(context, "Granted " + amount + " enhanced clan reroll credit(s) to "
				+ granted + "/" + targets.size() + " player(s).");
		return granted;
	}

	/**
	 * Same success-counting pattern, using grantAdminRyo, with the larger MAX_ADMIN_RYO_GRANT
	 * bound. Players whose grant returns false are left out of the granted count and get no
	 * message.
	 */
	private static int grantRyo(CommandContext<CommandSource> context)
			throws CommandSyntaxException {
		Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
		long amount = LongArgumentType.getLong(context, "amount");
		String source = commandAuditSource(context);
		int granted = 0;
		for (ServerPlayerEntity target : targets) {
			if (BossDropEconomyService.grantAdminRyo(target, amount, source)) {
				granted++;
				target.func_146105_b(new StringTextComponent(
						"An administrator granted you " + amount + " Ryo."), false);
			}
		}
		sendFeedback(context, "Granted " + amount + " Ryo to " + granted + "/"
				+ targets.size() + " player(s).");
		return granted;
	}

	/**
	 * Adds CC through ShinobiCurrencyService and pushes a snapshot per target. The amount is an
	 * int of at least 1.
	 */
	private static int addCc(CommandContext<CommandSource> context) throws CommandSyntaxException {
		Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
		int amount = IntegerArgumentType.getInteger(context, "amount");
		for (ServerPlayerEntity target : targets) {
			ShinobiCurrencyService.addCc(target, amount);
			IceeMenuNetwork.sendSnapshot(target, false);
		}
		sendFeedback(context, "Added " + amount + " CC to " + targets.size() + " player(s).");
		return targets.size();
	}

	/**
	 * Reached by both addsquadtokens and grantsquadtokens. It sends no snapshot, unlike the CC and
	 * DNA grants.
	 */
	private static int addSquadTokens(CommandContext<CommandSource> context) throws CommandSyntaxException {
		Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
		int amount = IntegerArgumentType.getInteger(context, "amount");
		for (ServerPlayerEntity target : targets) {
			ShinobiSquadSystem.addSquadTokens(target, amount);
		}
		sendFeedback(context, "Added " + amount + " Squad Token(s) to " + targets.size() + " player(s).");
		return targets.size();
	}

	/**
	 * Sets the squad token count outright, and 0 is allowed. Like the other squad handlers, it
	 * leaves syncing to ShinobiSquadSystem.
	 */
	private static int setSquadTokens(CommandContext<CommandSource> context) throws CommandSyntaxException {
		Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
		int amount = IntegerArgumentType.getInteger(context, "amount");
		for (ServerPlayerEntity target : targets) {
			ShinobiSquadSystem.setSquadTokens(target, amount);
		}
		sendFeedback(context, "Set Squad Tokens to " + amount + " for " + targets.size() + " player(s).");
		return targets.size();
	}

	/**
	 * Shared by addsquadrerolls and grantsquadrerolls. Adds rerolls of at least 1 to each target.
	 */
	private static int addSquadRerolls(CommandContext<CommandSource> context) throws CommandSyntaxException {
		Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
		int amount = IntegerArgumentType.getInteger(context, "amount");
		for (ServerPlayerEntity target : targets) {
			ShinobiSquadSystem.addSquadRerolls(target, amount);
		}
		sendFeedback(context, "Added " + amount + " Squad Reroll(s) to " + targets.size() + " player(s).");
		return targets.size();
	}

	/**
	 * Sets squad rerolls to the given value, which may be 0, for every target.
	 */
	private static int setSquadRerolls(CommandContext<CommandSource> context) throws CommandSyntaxException {
		Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
		int amount = IntegerArgumentType.getInteger(context, "amount");
		for (ServerPlayerEntity target : targets) {
			ShinobiSquadSystem.setSquadRerolls(target, amount);
		}
		sendFeedback(context, "Set Squad Rerolls to " + amount + " for " + targets.size() + " player(s).");
		return targets.size();
	}

	/**
	 * Read-only report, one line per target as "name: " followed by
	 * ShinobiSquadSystem.describeLiveSquadHealth. It sends directly with false as the second
	 * argument, rather than through sendFeedback, which passes true.
	 */
	private static int squadHealth(CommandContext<CommandSource> context) throws CommandSyntaxException {
		Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
		for (ServerPlayerEntity target : targets) {
			context.getSource().func_197030_a(new StringTextComponent(target.func_200200_C_().getString()
					+ ": " + ShinobiSquadSystem.describeLiveSquadHealth(target)), false);
		}
		return targets.size();
	}

	/**
	 * rollClanBatchForCommand returns the number of rewards it produced, and only positive results
	 * count as an opened batch. With three targets returning 5, 0 and 5, the feedback reads "2/3
	 * player(s), granting 10" and the command returns 2.
	 */
	private static int clanReroll(CommandContext<CommandSource> context) throws CommandSyntaxException {
		Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
		int count = IntegerArgumentType.getInteger(context, "count");
		int opened = 0;
		int granted = 0;
		for (ServerPlayerEntity target : targets) {
			int resultCount = ShinobiRollService.rollClanBatchForCommand(target, count);
			if (resultCount > 0) {
				opened++;
				granted += resultCount;
			}
		}
		sendFeedback(context, "Opened clan reroll batch for " + opened + "/" + targets.size()
				+ " player(s), granting " + granted + " clan reward(s).");
		return opened;
	}

	/**
	 * Resolves one online player by name and adds clan roll credits. parsePositiveInt gives 0 for
	 * non-numeric text and passes negatives through, and both fail the check: "abc" gives 0 and
	 * "-4" gives -4, both rejected, while "7" goes on. Returns 1 on success and 0 on any
	 * rejection.
	 */
	private static int grantClanRerolls(CommandContext<CommandSource> context) {
		String username = StringArgumentType.getString(context, "username");
		int amount = parsePositiveInt(StringArgumentType.getString(context, "amount"));
		if (amount <= 0) {
			sendFeedback(context, "Clan reroll amount must be a positive number.");
			return 0;
		}
		// A null result here means no player of that name was found, and the handler stops before
		// changing anything.
		ServerPlayerEntity target = context.getSource().func_197028_i().func_184103_al().func_152612_a(username);
		if (target == null) {
			sendFeedback(context, "Player not found or not online: " + username + ".");
			return 0;
		}
		// The credits are added and the snapshot sent before the total is read, so the "(now N)"
		// value in the feedback includes this grant.
		ShinobiDnaService.addClanRollCredits(target, amount);
		IceeMenuNetwork.sendSnapshot(target, false);
		int total = ShinobiDnaService.getClanRollCredits(target);
		target.func_146105_b(new StringTextComponent("Received " + amount + " clan reroll credit(s)."), false);
		sendFeedback(context, "Granted " + amount + " clan reroll credit(s) to "
				+ target.func_200200_C_().getString() + " (now " + total + ").");
		return 1;
	}

	/**
	 * Same parse, lookup, add, snapshot and read-back sequence as grantClanRerolls, applied to
	 * legendary weapon roll credits for the sword and weapon command spellings.
	 */
	private static int grantLegendaryWeaponRerolls(CommandContext<CommandSource> context) {
		String username = StringArgumentType.getString(context, "username");
		int amount = parsePositiveInt(StringArgumentType.getString(context, "amount"));
		if (amount <= 0) {
			sendFeedback(context, "Legendary weapon reroll amount must be a positive number.");
			return 0;
		}
		ServerPlayerEntity target = context.getSource().func_197028_i().func_184103_al().func_152612_a(username);
		if (target == null) {
			sendFeedback(context, "Player not found or not online: " + username + ".");
			return 0;
		}
		ShinobiDnaService.addLegendaryWeaponRollCredits(target, amount);
		IceeMenuNetwork.sendSnapshot(target, false);
		int total = ShinobiDnaService.getLegendaryWeaponRollCredits(target);
		target.func_146105_b(new StringTextComponent("Received " + amount + " legendary weapon reroll credit(s)."), false);
		sendFeedback(context, "Granted " + amount + " legendary weapon reroll credit(s) to "
				+ target.func_200200_C_().getString() + " (now " + total + ").");
		return 1;
	}

	/**
	 * Same sequence for stat reset tokens, kept in ShinobiBuildSystem. The total is read after the
	 * snapshot so the reported count matches what the client received.
	 */
	private static int grantStatResetTokens(CommandContext<CommandSource> context) {
		String username = StringArgumentType.getString(context, "username");
		int amount = parsePositiveInt(StringArgumentType.getString(context, "amount"));
		if (amount <= 0) {
			sendFeedback(context, "Stat reset token amount must be a positive number.");
			return 0;
		}
		ServerPlayerEntity target = context.getSource().func_197028_i().func_184103_al().func_152612_a(username);
		if (target == null) {
			sendFeedback(context, "Player not found or not online: " + username + ".");
			return 0;
		}
		ShinobiBuildSystem.addStatResetTokens(target, amount);
		IceeMenuNetwork.sendSnapshot(target, false);
		int total = ShinobiBuildSystem.getStatResetTokens(target);
		target.func_146105_b(new StringTextComponent("Received " + amount + " stat reset token(s)."), false);
		sendFeedback(context, "Granted " + amount + " stat reset token(s) to "
				+ target.func_200200_C_().getString() + " (now " + total + ").");
		return 1;
	}

	/**
	 * Same sequence for 2x XP boost activations in XpBoostService. A non-positive or unparsable
	 * amount stops it before the player lookup.
	 */
	private static int grantXpBoosts(CommandContext<CommandSource> context) {
		String username = StringArgumentType.getString(context, "username");
		int amount = parsePositiveInt(StringArgumentType.getString(context, "amount"));
		if (amount <= 0) {
			sendFeedback(context, "2x XP boost amount must be a positive number.");
			return 0;
		}
		ServerPlayerEntity target = context.getSource().func_197028_i().func_184103_al().func_152612_a(username);
		if (target == null) {
			sendFeedback(context, "Player not found or not online: " + username + ".");
			return 0;
		}
		XpBoostService.addBoostCount(target, amount);
		IceeMenuNetwork.sendSnapshot(target, false);
		int total = XpBoostService.getBoostCount(target);
		target.func_146105_b(new StringTextComponent("Received " + amount + " 2x XP boost activation(s)."), false);
		sendFeedback(context, "Granted " + amount + " 2x XP boost activation(s) to "
				+ target.func_200200_C_().getString() + " (now " + total + ").");
		return 1;
	}

	/**
	 * Returns whatever Integer.parseInt yields, including zero and negative numbers, so each
	 * caller checks amount <= 0 itself. Text that is not an int, or is outside int range such as
	 * "2147483648", falls back to 0.
	 */
	private static int parsePositiveInt(String raw) {
		try {
			return Integer.parseInt(raw);
		} catch (NumberFormatException ignored) {
			return 0;
		}
	}

	/**
	 * Adds points through ProgressionSystem.addSP, without a snapshot. addBuildPoints, in
	 * contrast, goes through ShinobiBuildSystem and does push one.
	 */
	private static int addSp(CommandContext<CommandSource> context) throws CommandSyntaxException {
		Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
		double amount = DoubleArgumentType.getDouble(context, "amount");
		for (ServerPlayerEntity target : targets) {
			ProgressionSystem.addSP(target, amount);
		}
		sendFeedback(context, "Added " + (int) amount + " Stat Point(s) to " + targets.size() + " player(s).");
		return targets.size();
	}

	/**
	 * Applies the level to every target through applySetLevel, so each one also gets the snapshot
	 * and, if needed, the tutorial warning.
	 */
	private static int setLevel(CommandContext<CommandSource> context) throws CommandSyntaxException {
		Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
		int level = IntegerArgumentType.getInteger(context, "level");
		for (ServerPlayerEntity target : targets) {
			applySetLevel(target, level);
		}
		sendFeedback(context, "Set " + targets.size() + " player(s) to level " + level + ".");
		return targets.size();
	}

	/**
	 * Used by the setlevel and seteleve forms without targets. The player comes from the command
	 * source's func_197035_h.
	 */
	private static int setOwnLevel(CommandContext<CommandSource> context) throws CommandSyntaxException {
		ServerPlayerEntity target = context.getSource().func_197035_h();
		int level = IntegerArgumentType.getInteger(context, "level");
		applySetLevel(target, level);
		sendFeedback(context, "Set " + target.func_200200_C_().getString() + " to level " + level + ".");
		return 1;
	}

	/**
	 * Sets the level and pushes a snapshot. When the new level is 5 or more and the tutorial is
	 * still active, the target is warned that hub actions stay locked. For example, level 5 with
	 * an active tutorial sends the note, and level 4 sends nothing.
	 */
	private static void applySetLevel(ServerPlayerEntity target, int level) {
		ProgressionSystem.setLevel(target, level);
		IceeMenuNetwork.sendSnapshot(target, false);
		if (level >= 5 && ShinobiTutorialSystem.isActive(target)) {
			target.func_146105_b(new StringTextComponent(
					"Story level gate is unlocked, but the tutorial is still locking hub actions. "
							+ "Finish it or run /iceprogression skiptutorial @s for dev testing."), false);
		}
	}

	/**
	 * Calls ProgressionSystem.resetProgression for each target and sends no snapshot from here.
	 */
	private static int reset(CommandContext<CommandSource> context) throws CommandSyntaxException {
		Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
		for (ServerPlayerEntity target : targets) {
			ProgressionSystem.resetProgression(target);
		}
		sendFeedback(context, "Reset progression for " + targets.size() + " player(s).");
		return targets.size();
	}

	/**
	 * ensureInitialized runs before sync so the sync and the snapshot that follows both see
	 * initialized data for a player who has none yet.
	 */
	private static int sync(CommandContext<CommandSource> context) throws CommandSyntaxException {
		Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
		for (ServerPlayerEntity target : targets) {
			ProgressionSystem.ensureInitialized(target);
			ProgressionSystem.sync(target);
			IceeMenuNetwork.sendSnapshot(target, false);
		}
		sendFeedback(context, "Synced progression for " + targets.size() + " player(s).");
		return targets.size();
	}

	/**
	 * Marks the tutorial complete through ShinobiTutorialSystem.completeForCommand for each
	 * selected target.
	 */
	private static int skipTutorial(CommandContext<CommandSource> context) throws CommandSyntaxException {
		Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
		for (ServerPlayerEntity target : targets) {
			ShinobiTutorialSystem.completeForCommand(target);
		}
		sendFeedback(context, "Marked tutorial complete for " + targets.size() + " player(s).");
		return targets.size();
	}

	private static int skipOwnTutorial(CommandContext<CommandSource> context) throws CommandSyntaxException {
		ServerPlayerEntity target = context.getSource().func_197035_h();
		ShinobiTutorialSystem.completeForCommand(target);
		sendFeedback(context, "Marked tutorial complete for " + target.func_200200_C_().getString() + ".");
		return 1;
	}

	/**
	 * Targets are resolved first, but an unknown color returns 0 before any player is changed. The
	 * error message lists the valid ids from getChakraColorOptions.
	 */
	private static int setChakraColor(CommandContext<CommandSource> context) throws CommandSyntaxException {
		Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
		String rawColor = StringArgumentType.getString(context, "color");
		ChakraColor color = ChakraColor.findById(rawColor);
		if (color == null) {
			sendFeedback(context, "Unknown chakra color '" + rawColor + "'. Valid colors: " + getChakraColorOptions() + ".");
			return 0;
		}
		for (ServerPlayerEntity target : targets) {
			ChakraColorService.setBaseColor(target, color);
		}
		sendFeedback(context, "Set persistent chakra color to " + color.getDisplayName() + " for " + targets.size() + " player(s).");
		return targets.size();
	}

	/**
	 * Joins color ids with ", ". The separator is added only once the builder has content, so
	 * three ids give "a, b, c" and no ids give an empty string.
	 */
	private static String getChakraColorOptions() {
		StringBuilder builder = new StringBuilder();
		for (ChakraColor color : ChakraColor.values()) {
			if (builder.length() > 0) {
				builder.append(", ");
			}
			builder.append(color.getId());
		}
		return builder.toString();
	}

	/**
	 * Reached by addbuildpoints and addstatpoints. Adds to ShinobiBuildSystem build points and
	 * pushes a snapshot per target.
	 */
	private static int addBuildPoints(CommandContext<CommandSource> context) throws CommandSyntaxException {
		Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
		double amount = DoubleArgumentType.getDouble(context, "amount");
		for (ServerPlayerEntity target : targets) {
			ShinobiBuildSystem.addBuildPoints(target, amount);
			IceeMenuNetwork.sendSnapshot(target, false);
		}
		sendFeedback(context, "Added " + (int) amount + " Stat Point(s) to " + targets.size() + " player(s).");
		return targets.size();
	}

	/**
	 * The stat name goes to ShinobiBuildSystem.setStat exactly as typed, with no check in this
	 * class. Only the value range of -20..60 is enforced, by the argument type.
	 */
	private static int setBuildStat(CommandContext<CommandSource> context) throws CommandSyntaxException {
		Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
		String stat = StringArgumentType.getString(context, "stat");
		int value = IntegerArgumentType.getInteger(context, "value");
		for (ServerPlayerEntity target : targets) {
			ShinobiBuildSystem.setStat(target, stat, value);
			IceeMenuNetwork.sendSnapshot(target, false);
		}
		sendFeedback(context, "Set " + stat + " to " + value + " for " + targets.size() + " player(s).");
		return targets.size();
	}

	/**
	 * Overwrites the earned build point total for each target, reached by setearnedpoints and
	 * setearnedstatpoints. 0 is accepted.
	 */
	private static int setEarnedBuildPoints(CommandContext<CommandSource> context) throws CommandSyntaxException {
		Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
		double amount = DoubleArgumentType.getDouble(context, "amount");
		for (ServerPlayerEntity target : targets) {
			ShinobiBuildSystem.setEarnedBuildPoints(target, amount);
			IceeMenuNetwork.sendSnapshot(target, false);
		}
		sendFeedback(context, "Set earned Stat Points to " + (int) amount + " for " + targets.size() + " player(s).");
		return targets.size();
	}

	/**
	 * Clears build data through ShinobiBuildSystem.resetBuild and then pushes a snapshot so the
	 * menu drops the old allocation.
	 */
	private static int resetBuild(CommandContext<CommandSource> context) throws CommandSyntaxException {
		Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
		for (ServerPlayerEntity target : targets) {
			ShinobiBuildSystem.resetBuild(target);
			IceeMenuNetwork.sendSnapshot(target, false);
		}
		sendFeedback(context, "Reset shinobi build data for " + targets.size() + " player(s).");
		return targets.size();
	}

	/**
	 * For each target, tries the Jonin, then Chunin, then Genin debug advance. The || stops at the
	 * first that returns true, so at most one chapter moves per player per run. Only targets where
	 * nothing advanced get a snapshot here, because continue skips it. Two targets with one
	 * advanced report "1/2" and return 1.
	 */
	private static int completeStory(CommandContext<CommandSource> context) throws CommandSyntaxException {
		Collection<ServerPlayerEntity> targets = getOptionalTargetsOrSender(context);
		int advanced = 0;
		for (ServerPlayerEntity target : targets) {
			if (JoninTrialStorySystem.debugAdvanceActiveStory(target)
					|| ChuninExamStorySystem.debugAdvanceActiveStory(target)
					|| GeninExamStorySystem.debugAdvanceActiveStory(target)) {
				advanced++;
				continue;
			}
			IceeMenuNetwork.sendSnapshot(target, false);
		}
		if (advanced <= 0) {
			sendFeedback(context, "No active story mission was ready to complete for "
					+ targets.size() + " player(s).");
		} else {
			sendFeedback(context, "Completed the current story step for " + advanced + "/"
					+ targets.size() + " player(s).");
		}
		return advanced;
	}

	/**
	 * The chapter is optional: when the argument is absent, getString throws
	 * IllegalArgumentException and the default "all" stays. After normalizing, an empty string
	 * means the text matched no chapter, and nothing is reset. For example, "CHUNIN " becomes
	 * "chunin" and is accepted, while "kage" becomes "" and returns 0.
	 */
	private static int resetStory(CommandContext<CommandSource> context) throws CommandSyntaxException {
		Collection<ServerPlayerEntity> targets = getOptionalTargetsOrSender(context);
		String chapter = STORY_RESET_ALL;
		try {
			chapter = StringArgumentType.getString(context, "chapter");
		} catch (IllegalArgumentException ignored) {
		}
		chapter = normalizeStoryResetChapter(chapter);
		if (chapter.isEmpty()) {
			sendFeedback(context, "Unknown story reset chapter. Use one of: all, genin, chunin, jonin.");
			return 0;
		}
		for (ServerPlayerEntity target : targets) {
			resetStoryTarget(target, chapter);
		}
		sendFeedback(context, "Reset " + storyResetLabel(chapter) + " story progression for "
				+ targets.size() + " player(s).");
		return targets.size();
	}

	// Falls back to the command sender when no "targets" argument was given.
	private static Collection<ServerPlayerEntity> getOptionalTargetsOrSender(CommandContext<CommandSource> context) throws CommandSyntaxException {
		// Only IllegalArgumentException, raised when the forms without targets leave that argument
		// out, selects the sender. A CommandSyntaxException from either lookup is not caught and
		// propagates to the command caller.
		try {
			return EntityArgument.func_197090_e(context, "targets");
		} catch (IllegalArgumentException ignored) {
			return java.util.Collections.singleton(context.getSource().func_197035_h());
		}
	}

	/**
	 * Resets are cumulative toward later chapters. "genin" and "all" clear all three story systems
	 * and set ACADEMY_STUDENT, "chunin" clears Jonin and Chunin data and sets GENIN, and "jonin"
	 * clears only Jonin data and sets CHUNIN. Later chapters are cleared before earlier ones in
	 * each branch.
	 */
	private static void resetStoryTarget(ServerPlayerEntity target, String chapter) {
		if (target == null) {
			return;
		}
		if (STORY_RESET_ALL.equals(chapter) || STORY_RESET_GENIN.equals(chapter)) {
			JoninTrialStorySystem.resetStoryDataForCommand(target);
			ChuninExamStorySystem.resetStoryDataForCommand(target);
			GeninExamStorySystem.resetStoryDataForCommand(target);
			setStoryRankForCommand(target, "ACADEMY_STUDENT");
		} else if (STORY_RESET_CHUNIN.equals(chapter)) {
			JoninTrialStorySystem.resetStoryDataForCommand(target);
			ChuninExamStorySystem.resetStoryDataForCommand(target);
			setStoryRankForCommand(target, "GENIN");
		} else if (STORY_RESET_JONIN.equals(chapter)) {
			JoninTrialStorySystem.resetStoryDataForCommand(target);
			setStoryRankForCommand(target, "CHUNIN");
		}
		// All three systems are re-initialized whatever the chapter, so the cleared chapters get
		// fresh state before the snapshot and the player message are sent.
		GeninExamStorySystem.ensureInitialized(target);
		ChuninExamStorySystem.ensureInitialized(target);
		JoninTrialStorySystem.ensureInitialized(target);
		IceeMenuNetwork.sendSnapshot(target, false);
		target.func_146105_b(new StringTextComponent("Story progression reset: " + storyResetLabel(chapter) + "."), false);
	}

	/**
	 * Writes the rank string under story/story_rank in the build data. Writing root back under
	 * STORY_ROOT_KEY keeps the change even if the read returned a compound that was not already
	 * stored in data.
	 */
	private static void setStoryRankForCommand(ServerPlayerEntity target, String rank) {
		CompoundNBT data = ShinobiBuildSystem.getData(target);
		CompoundNBT root = data.func_74775_l(STORY_ROOT_KEY);
		root.func_74778_a(STORY_RANK_KEY, rank);
		data.func_218657_a(STORY_ROOT_KEY, root);
	}

	/**
	 * Null counts as "all". Otherwise the text is trimmed and lowercased with Locale.ROOT, so the
	 * match does not depend on the server's locale. Any other value turns into "", which callers
	 * treat as unknown.
	 */
	private static String normalizeStoryResetChapter(String chapter) {
		String value = chapter == null ? STORY_RESET_ALL : chapter.trim().toLowerCase(java.util.Locale.ROOT);
		if (!STORY_RESET_ALL.equals(value)
				&& !STORY_RESET_GENIN.equals(value)
				&& !STORY_RESET_CHUNIN.equals(value)
				&& !STORY_RESET_JONIN.equals(value)) {
			return "";
		}
		return value;
	}

	/**
	 * Maps a normalized chapter to the label shown in chat. "all", and anything else not matched
	 * above, falls through to "all story".
	 */
	private static String storyResetLabel(String chapter) {
		if (STORY_RESET_JONIN.equals(chapter)) {
			return "Jonin Trials";
		}
		if (STORY_RESET_CHUNIN.equals(chapter)) {
			return "Chunin Exam";
		}
		if (STORY_RESET_GENIN.equals(chapter)) {
			return "Genin Exam";
		}
		return "all story";
	}

	/**
	 * The node argument is first looked up as a tree node id, then as a requirement id through
	 * getNodeForRequirement. Nodes that report isServerOnlyCompletion go through
	 * completeMissionNode, and every other case, including no node found, goes to unlockNode with
	 * false. The typed string, not the node's own id, is passed on. The feedback counts only
	 * targets that changed, but the return value is the full target count.
	 */
	private static int unlockJutsuNode(CommandContext<CommandSource> context) throws CommandSyntaxException {
		Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
		String node = StringArgumentType.getString(context, "node");
		int unlocked = 0;
		for (ServerPlayerEntity target : targets) {
			JutsuTreeNode treeNode = JutsuTreeRegistry.get(node);
			if (treeNode == null) {
				treeNode = JutsuTreeRegistry.getNodeForRequirement(node);
			}
			boolean changed = treeNode != null && treeNode.isServerOnlyCompletion()
					? JutsuTreeSystem.completeMissionNode(target, node)
					: JutsuTreeSystem.unlockNode(target, node, false);
			if (changed) {
				unlocked++;
			}
			IceeMenuNetwork.sendSnapshot(target, false);
		}
		sendFeedback(context, "Unlocked jutsu node " + node + " for " + unlocked + " player(s).");
		return targets.size();
	}

	/**
	 * Calls JutsuTreeSystem.resetTree with true for each target, then syncs the menu.
	 */
	private static int resetJutsuTree(CommandContext<CommandSource> context) throws CommandSyntaxException {
		Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
		for (ServerPlayerEntity target : targets) {
			JutsuTreeSystem.resetTree(target, true);
			IceeMenuNetwork.sendSnapshot(target, false);
		}
		sendFeedback(context, "Reset jutsu tree data for " + targets.size() + " player(s).");
		return targets.size();
	}

	/**
	 * The predicate matches every requirement, but the protected set holds every DNA, clan and
	 * branch identity unlock, so those survive while jutsu unlocks are cleared. Passing true
	 * resets jutsu_points_spent to 0 rather than refunding node costs.
	 */
	private static int clearJutsu(CommandContext<CommandSource> context) throws CommandSyntaxException {
		Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
		int changed = 0;
		Set<String> protectedUnlocks = collectIdentityUnlocks();
		for (ServerPlayerEntity target : targets) {
			changed += removeMatchingJutsu(target, requirement -> true, protectedUnlocks, true);
			JutsuTreeSystem.ensureInitialized(target);
			IceeMenuNetwork.sendSnapshot(target, false);
		}
		sendFeedback(context, "Cleared jutsu unlocks for " + targets.size() + " player(s), removing "
				+ changed + " unlock entry/entries.");
		return targets.size();
	}

	/**
	 * The DNA id is checked before targets are resolved, so an unknown id fails without touching
	 * any player. Only players for whom grantUnlock returns true are counted, and the tree is
	 * re-initialized afterwards so dependent nodes can update.
	 */
	private static int grantKg(CommandContext<CommandSource> context) throws CommandSyntaxException {
		String kg = StringArgumentType.getString(context, "kg");
		ShinobiRollService.DnaDefinition dna = ShinobiRollService.getDnaDefinition(kg);
		if (dna == null) {
			sendFeedback(context, "Unknown KG/DNA '" + kg + "'. Valid options: " + getDnaOptions() + ".");
			return 0;
		}
		Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
		int granted = 0;
		for (ServerPlayerEntity target : targets) {
			if (ShinobiUnlockService.grantUnlock(target, dna.getUnlockId())) {
				granted++;
			}
			JutsuTreeSystem.ensureInitialized(target);
			IceeMenuNetwork.sendSnapshot(target, false);
		}
		sendFeedback(context, "Granted " + dna.getDisplayName() + " to " + granted + "/" + targets.size() + " player(s).");
		return granted;
	}

	/**
	 * Only this DNA's unlock is removed from the protected identity set, so other identities the
	 * player holds stay. The DNA unlock itself is revoked with an empty protected set. Jutsu are
	 * removed when their release key equals the typed kg text or when they depend on the DNA
	 * unlock through any learn, use or visibility entry.
	 */
	private static int removeKg(CommandContext<CommandSource> context) throws CommandSyntaxException {
		String kg = StringArgumentType.getString(context, "kg");
		ShinobiRollService.DnaDefinition dna = ShinobiRollService.getDnaDefinition(kg);
		if (dna == null) {
			sendFeedback(context, "Unknown KG/DNA '" + kg + "'. Valid options: " + getDnaOptions() + ".");
			return 0;
		}
		Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
		Set<String> removedIdentity = new LinkedHashSet<>();
		removedIdentity.add(dna.getUnlockId());
		Set<String> protectedUnlocks = protectedIdentityUnlocks(removedIdentity);
		int changed = 0;
		for (ServerPlayerEntity target : targets) {
			changed += revokeUnlockIfPresent(target, dna.getUnlockId(), java.util.Collections.emptySet());
			changed += removeMatchingJutsu(target,
					requirement -> kg.equals(requirement.getReleaseKey()) || hasAnyUnlock(requirement, removedIdentity),
					protectedUnlocks,
					false);
			JutsuTreeSystem.ensureInitialized(target);
			IceeMenuNetwork.sendSnapshot(target, false);
		}
		sendFeedback(context, "Removed " + dna.getDisplayName() + " and related jutsu from " + targets.size()
				+ " player(s), changing " + changed + " unlock entry/entries.");
		return targets.size();
	}

	/**
	 * An omitted branch makes branchForCommand pick the clan's first branch. A clan with no
	 * branches then gives null and the command fails with "Unknown branch ''". The clan unlock is
	 * always granted, and the branch unlock is granted only when it is non-empty. The |= counts a
	 * player when either grant reports a change.
	 */
	private static int grantClan(CommandContext<CommandSource> context) throws CommandSyntaxException {
		String clanId = StringArgumentType.getString(context, "clan");
		ShinobiRollService.ClanDefinition clan = findClanDefinition(clanId);
		if (clan == null) {
			sendFeedback(context, "Unknown clan '" + clanId + "'. Valid options: " + getClanOptions() + ".");
			return 0;
		}
		String branchId = "";
		try {
			branchId = StringArgumentType.getString(context, "branch");
		} catch (IllegalArgumentException ignored) {
		}
		ShinobiRollService.ClanBranchDefinition branch = branchForCommand(clan, branchId);
		if (branch == null) {
			sendFeedback(context, "Unknown branch '" + branchId + "' for " + clan.getDisplayName()
					+ ". Valid options: " + getBranchOptions(clan) + ".");
			return 0;
		}
		Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
		int granted = 0;
		for (ServerPlayerEntity target : targets) {
			boolean changed = ShinobiUnlockService.grantUnlock(target, clan.getUnlockId());
			if (branch.getUnlockId() != null && !branch.getUnlockId().isEmpty()) {
				changed |= ShinobiUnlockService.grantUnlock(target, branch.getUnlockId());
			}
			if (changed) {
				granted++;
			}
			JutsuTreeSystem.ensureInitialized(target);
			IceeMenuNetwork.sendSnapshot(target, false);
		}
		// The branch name is added in parentheses only when it differs from the clan's display
		// name, to avoid text like "Uchiha (Uchiha)".
		String branchLabel = branch.getDisplayName().equals(clan.getDisplayName())
				? "" : " (" + branch.getDisplayName() + ")";
		sendFeedback(context, "Granted " + clan.getDisplayName() + branchLabel + " clan to "
				+ granted + "/" + targets.size() + " player(s).");
		return granted;
	}

	/**
	 * Gathers the clan unlock and every non-empty branch unlock as the identities to remove, and
	 * unprotects only those. After revoking them and the dependent jutsu,
	 * HybridClanProgressionService.reconcile runs before the tree is re-initialized and the menu
	 * synced.
	 */
	private static int removeClan(CommandContext<CommandSource> context) throws CommandSyntaxException {
		String clanId = StringArgumentType.getString(context, "clan");
		ShinobiRollService.ClanDefinition clan = findClanDefinition(clanId);
		if (clan == null) {
			sendFeedback(context, "Unknown clan '" + clanId + "'. Valid options: " + getClanOptions() + ".");
			return 0;
		}
		Set<String> removedIdentity = new LinkedHashSet<>();
		removedIdentity.add(clan.getUnlockId());
		for (ShinobiRollService.ClanBranchDefinition branch : clan.getBranches()) {
			if (branch.getUnlockId() != null && !branch.getUnlockId().isEmpty()) {
				removedIdentity.add(branch.getUnlockId());
			}
		}
		Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
		Set<String> protectedUnlocks = protectedIdentityUnlocks(removedIdentity);
		int changed = 0;
		for (ServerPlayerEntity target : targets) {
			for (String unlockId : removedIdentity) {
				changed += revokeUnlockIfPresent(target, unlockId, java.util.Collections.emptySet());
			}
			// The three ids matched by isPermanentRinneganRequirement are kept even when they
			// depend on a removed clan unlock. removeKg has no such exemption.
			changed += removeMatchingJutsu(target,
					requirement -> !isPermanentRinneganRequirement(requirement)
							&& hasAnyUnlock(requirement, removedIdentity),
					protectedUnlocks,
					false);
			HybridClanProgressionService.reconcile(target);
			JutsuTreeSystem.ensureInitialized(target);
			IceeMenuNetwork.sendSnapshot(target, false);
		}
		sendFeedback(context, "Removed " + clan.getDisplayName() + " clan and related jutsu from "
				+ targets.size() + " player(s), changing " + changed + " unlock entry/entries.");
		return targets.size();
	}

	/**
	 * Active channels are cancelled before any data changes. Each non-visual tree node whose
	 * requirement matches has its flag cleared from jutsu_tree_unlocked, its cost added to the
	 * refund, and its grant, completion and requirement unlocks and combat slots cleared. A second
	 * pass handles matching requirements that no node covered. Spent points are either set to 0 or
	 * reduced by the refund with a floor of 0: spent 10 with refund 4 leaves 6, and spent 3 with
	 * refund 5 leaves 0. Returns the sum of all counted changes.
	 */
	private static int removeMatchingJutsu(ServerPlayerEntity player, Predicate<JutsuRequirement> predicate,
			Set<String> protectedUnlocks, boolean clearSpentPoints) {
		if (player == null || predicate == null) {
			return 0;
		}
		JutsuTreeSystem.ensureInitialized(player);
		JutsuCombatService.cancelActiveModernChannels(player);
		CompoundNBT data = ShinobiBuildSystem.getData(player);
		CompoundNBT unlocked = data.func_74775_l("jutsu_tree_unlocked");
		double spentRefund = 0.0D;
		int changed = 0;
		Set<String> processedRequirements = new HashSet<>();
		for (JutsuTreeNode node : JutsuTreeRegistry.all().values()) {
			if (node == null || node.isVisualOnly()) {
				continue;
			}
			JutsuRequirement requirement = getRequirementForNode(node);
			if (requirement == null || !predicate.test(requirement)) {
				continue;
			}
			// Only nodes the player actually had flagged unlocked add to the refund. A matching
			// node that was never bought still has its unlocks and slots cleared, but refunds
			// nothing.
			if (unlocked.func_74767_n(node.getId())) {
				unlocked.func_82580_o(node.getId());
				spentRefund += node.getCost();
				changed++;
			}
			changed += revokeUnlocksIfPresent(player, node.getGrantUnlocks(), protectedUnlocks);
			changed += revokeUnlocksIfPresent(player, node.getCompletionUnlocks(), protectedUnlocks);
			changed += removeRequirementUnlocks(player, requirement, protectedUnlocks);
			changed += clearRequirementAssignments(player, requirement);
			processedRequirements.add(requirement.getId());
		}
		// Requirements that have no tree node still need their unlocks and slots cleared.
		for (JutsuRequirement requirement : JutsuRequirementRegistry.all().values()) {
			if (requirement == null || processedRequirements.contains(requirement.getId()) || !predicate.test(requirement)) {
				continue;
			}
			changed += removeRequirementUnlocks(player, requirement, protectedUnlocks);
			changed += clearRequirementAssignments(player, requirement);
		}
		// The edited unlocked compound is stored back under its key before the spent-points update
		// and the Tenseigan and cooldown reconciliation that follow read the player data.
		data.func_218657_a("jutsu_tree_unlocked", unlocked);
		if (clearSpentPoints) {
			data.func_74780_a("jutsu_points_spent", 0.0D);
		} else if (spentRefund > 0.0D) {
			data.func_74780_a("jutsu_points_spent", Math.max(0.0D, data.func_74769_h("jutsu_points_spent") - spentRefund));
		}
		DojutsuStateSystem.reconcileTenseiganAuthority(player);
		JutsuCombatService.clearTemporaryCooldowns(player);
		return changed;
	}

	/**
	 * Uses the node's declared requirement id first and falls back to a requirement registered
	 * under the node's own id. Returns null when neither exists, and callers then skip the node.
	 */
	private static JutsuRequirement getRequirementForNode(JutsuTreeNode node) {
		if (node == null) {
			return null;
		}
		JutsuRequirement requirement = JutsuRequirementRegistry.get(node.getRequirementId());
		return requirement == null ? JutsuRequirementRegistry.get(node.getId()) : requirement;
	}

	/**
	 * Revokes the learn, use and visibility unlock ids of one requirement, skipping protected ids.
	 * Returns how many the player actually held.
	 */
	private static int removeRequirementUnlocks(ServerPlayerEntity player, JutsuRequirement requirement, Set<String> protectedUnlocks) {
		int changed = 0;
		changed += revokeRequirementUnlocksIfPresent(player, requirement.getLearnUnlocks(), protectedUnlocks);
		changed += revokeRequirementUnlocksIfPresent(player, requirement.getUseUnlocks(), protectedUnlocks);
		changed += revokeRequirementUnlocksIfPresent(player, requirement.getVisibilityUnlocks(), protectedUnlocks);
		return changed;
	}

	/**
	 * A null list or null entries are skipped, so requirements without a given unlock category add
	 * 0.
	 */
	private static int revokeRequirementUnlocksIfPresent(ServerPlayerEntity player, Iterable<JutsuRequirement.UnlockRequirement> unlocks, Set<String> protectedUnlocks) {
		int changed = 0;
		if (unlocks == null) {
			return 0;
		}
		for (JutsuRequirement.UnlockRequirement unlock : unlocks) {
			if (unlock != null) {
				changed += revokeUnlockIfPresent(player, unlock.getId(), protectedUnlocks);
			}
		}
		return changed;
	}

	/**
	 * Same counting as revokeRequirementUnlocksIfPresent, but over plain unlock id strings such as
	 * a node's grant and completion unlocks.
	 */
	private static int revokeUnlocksIfPresent(ServerPlayerEntity player, Iterable<String> unlocks, Set<String> protectedUnlocks) {
		int changed = 0;
		if (unlocks == null) {
			return 0;
		}
		for (String unlockId : unlocks) {
			changed += revokeUnlockIfPresent(player, unlockId, protectedUnlocks);
		}
		return changed;
	}

	/**
	 * Null, empty and protected ids are skipped, so protectedUnlocks must not be null; callers
	 * pass Collections.emptySet() when nothing is protected. The hasUnlock check before revoking
	 * makes the return value 1 only for an unlock the player held. revokeUnlock is still called
	 * when the check was false.
	 */
	private static int revokeUnlockIfPresent(ServerPlayerEntity player, String unlockId, Set<String> protectedUnlocks) {
		if (player == null || unlockId == null || unlockId.isEmpty() || protectedUnlocks.contains(unlockId)) {
			return 0;
		}
		boolean hadUnlock = ShinobiUnlockService.hasUnlock(player, unlockId);
		ShinobiUnlockService.revokeUnlock(player, unlockId);
		return hadUnlock ? 1 : 0;
	}

	/**
	 * Checks combat slots 1 through 8 inclusive and clears each one holding this requirement's id.
	 * Calling equals on the requirement id lets an empty slot compare as unequal without a null
	 * check.
	 */
	private static int clearRequirementAssignments(ServerPlayerEntity player, JutsuRequirement requirement) {
		int changed = 0;
		for (int slot = 1; slot <= 8; slot++) {
			if (requirement.getId().equals(ShinobiBuildSystem.getCombatSlot(player, slot))) {
				JutsuCombatService.clearSlotForProgressionReset(player, slot);
				changed++;
			}
		}
		return changed;
	}

	/**
	 * True when any learn, use or visibility unlock of the requirement is in unlockIds. It stops
	 * at the first category that matches.
	 */
	private static boolean hasAnyUnlock(JutsuRequirement requirement, Set<String> unlockIds) {
		return containsAnyUnlock(requirement.getLearnUnlocks(), unlockIds)
				|| containsAnyUnlock(requirement.getUseUnlocks(), unlockIds)
				|| containsAnyUnlock(requirement.getVisibilityUnlocks(), unlockIds);
	}

	/**
	 * A null or empty id set matches nothing, so an empty removal set never pulls in a
	 * requirement.
	 */
	private static boolean containsAnyUnlock(Iterable<JutsuRequirement.UnlockRequirement> unlocks, Set<String> unlockIds) {
		if (unlocks == null || unlockIds == null || unlockIds.isEmpty()) {
			return false;
		}
		for (JutsuRequirement.UnlockRequirement unlock : unlocks) {
			if (unlock != null && unlockIds.contains(unlock.getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * collectIdentityUnlocks builds a new set on every call, so removeAll here changes only this
	 * command's copy. With identities {a, b, c} and removed {b, c}, the protected set is {a}.
	 */
	private static Set<String> protectedIdentityUnlocks(Set<String> removedUnlocks) {
		Set<String> protectedUnlocks = collectIdentityUnlocks();
		if (removedUnlocks != null) {
			protectedUnlocks.removeAll(removedUnlocks);
		}
		return protectedUnlocks;
	}

	/**
	 * Gathers the unlock id of every DNA definition, every clan, and every clan branch with a
	 * non-empty unlock id. The LinkedHashSet drops duplicates and keeps definition order.
	 */
	private static Set<String> collectIdentityUnlocks() {
		Set<String> unlocks = new LinkedHashSet<>();
		for (ShinobiRollService.DnaDefinition dna : ShinobiRollService.getDnaDefinitions()) {
			unlocks.add(dna.getUnlockId());
		}
		for (ShinobiRollService.ClanDefinition clan : ShinobiRollService.getClanDefinitions()) {
			unlocks.add(clan.getUnlockId());
			for (ShinobiRollService.ClanBranchDefinition branch : clan.getBranches()) {
				if (branch.getUnlockId() != null && !branch.getUnlockId().isEmpty()) {
					unlocks.add(branch.getUnlockId());
				}
			}
		}
		return unlocks;
	}

	/**
	 * An empty branch id picks the clan's first branch, or null when the clan has none. Any other
	 * id is resolved through clan.getBranch.
	 */
	private static ShinobiRollService.ClanBranchDefinition branchForCommand(ShinobiRollService.ClanDefinition clan, String branchId) {
		if (clan == null) {
			return null;
		}
		if (branchId == null || branchId.isEmpty()) {
			return clan.getBranches().isEmpty() ? null : clan.getBranches().get(0);
		}
		return clan.getBranch(branchId);
	}

	/**
	 * Linear scan with a case-sensitive exact match on the clan id. Returns null for null or
	 * unmatched input.
	 */
	private static ShinobiRollService.ClanDefinition findClanDefinition(String clanId) {
		if (clanId == null) {
			return null;
		}
		for (ShinobiRollService.ClanDefinition clan : ShinobiRollService.getClanDefinitions()) {
			if (clan.getId().equals(clanId)) {
				return clan;
			}
		}
		return null;
	}

	/**
	 * Comma-separated DNA ids for error messages, with the same separator rule as
	 * getChakraColorOptions.
	 */
	private static String getDnaOptions() {
		StringBuilder builder = new StringBuilder();
		for (ShinobiRollService.DnaDefinition dna : ShinobiRollService.getDnaDefinitions()) {
			if (builder.length() > 0) {
				builder.append(", ");
			}
			builder.append(dna.getId());
		}
		return builder.toString();
	}

	/**
	 * Matches exactly the three listed requirement ids and no others. removeClan uses it to keep
	 * those jutsu when a clan is removed.
	 */
	private static boolean isPermanentRinneganRequirement(JutsuRequirement requirement) {
		if (requirement == null) {
			return false;
		}
		String id = requirement.getId();
		return "rinnegan".equals(id) || "rinnegan_universal_pull".equals(id) || "rinnegan_almighty_push".equals(id);
	}

	/**
	 * Each target goes through five steps in order: end the active mode, reconcile lore authority,
	 * grant the assignment, select the beast, and unlock tailed_beast_stage_1. A post-check then
	 * confirms authorization and selection. Each target has its own try, so one failure does not
	 * stop the others. Three targets where one changes, one already matches and one throws report
	 * "1; 1 already; 1 failed" and return 2.
	 */
	private static int setTailedBeast(CommandContext<CommandSource> context) throws CommandSyntaxException {
		String beastId = StringArgumentType.getString(context, "beast");
		if (!TailedBeastDefinitionRegistry.isKnownId(beastId)) {
			sendFeedback(context, "Unknown Tailed Beast '" + beastId + "'. Valid options: "
					+ String.join(", ", TailedBeastDefinitionRegistry.ids()) + ".");
			return 0;
		}
		Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
		String auditSource = commandAuditSource(context);
		int changed = 0;
		int unchanged = 0;
		int failed = 0;
		for (ServerPlayerEntity target : targets) {
			String targetName = target.func_200200_C_().getString();
			boolean targetChanged = false;
			// Tracks the current step so a failure can be reported precisely.
			String step = "ending an active Tailed Beast Mode";
			try {
				targetChanged |= TailedBeastModeSystem.endActiveMode(target, true);
				step = "reconciling lore-only Tailed Beast authority";
				targetChanged |= TailedBeastCollectionService.reconcileLoreAuthority(target);
				step = "granting the lore-authorized beast assignment";
				targetChanged |= TailedBeastCollectionService.grantLoreAssignment(
						target, beastId, auditSource);
				step = "selecting the assigned beast";
				targetChanged |= TailedBeastCollectionService.select(target, beastId);
				step = "repairing progression and synchronizing the menu";
				targetChanged |= JutsuTreeSystem.unlockNode(
						target, "tailed_beast_stage_1", false);
				JutsuTreeSystem.ensureInitialized(target);
				IceeMenuNetwork.sendSnapshot(target, false);
				// This check runs after the snapshot. A failure throws IllegalStateException into
				// the catch below, so the target is counted as failed even though every service
				// call returned without error.
				if (!TailedBeastCollectionService.isLoreAuthorized(target, beastId)
						|| !beastId.equals(TailedBeastCollectionService.getSelectedId(target))) {
					throw new IllegalStateException("the post-assignment ownership check failed");
				}
				if (targetChanged) {
					changed++;
					target.func_146105_b(new StringTextComponent("An administrator assigned and selected "
							+ TailedBeastDefinitionRegistry.require(beastId).getDisplayName() + "."), false);
					sendFeedback(context, targetName + ": assigned and selected " + beastId + ".");
				} else {
					unchanged++;
					sendFeedback(context, targetName + ": already owned and selected " + beastId
							+ "; no state changed.");
				}
			} catch (RuntimeException exception) {
				failed++;
				// Falls back to the exception's simple class name when the message is null or
				// blank, so the chat line always names some cause.
				String reason = exception.getMessage() == null || exception.getMessage().trim().isEmpty()
						? exception.getClass().getSimpleName() : exception.getMessage();
				// Tells the operator whether any earlier step in this target's sequence reported a
				// change before the failure.
				String partial = targetChanged
						? " Earlier assignment steps changed state; the authoritative services will repair it on the next reconciliation."
						: " No assignment mutation was reported before the failure.";
				sendFeedback(context, targetName + ": failed while " + step + " (" + reason + ")." + partial);
				target.func_146105_b(new StringTextComponent("Tailed Beast assignment failed while "
						+ step + ": " + reason + "."), false);
				// Re-initializes the tree and resends the snapshot after a failure. Any further
				// RuntimeException is swallowed so the loop still reaches the remaining targets.
				try {
					JutsuTreeSystem.ensureInitialized(target);
					IceeMenuNetwork.sendSnapshot(target, false);
				} catch (RuntimeException ignored) { }
			}
		}
		// require is reached only after isKnownId accepted beastId at the start of the method.
		sendFeedback(context, "Set " + TailedBeastDefinitionRegistry.require(beastId).getDisplayName()
				+ " for " + changed + " player(s); " + unchanged
				+ " already selected; " + failed + " failed.");
		return changed + unchanged;
	}

	/**
	 * A player issuer is recorded as "operator:" followed by func_110124_au of that player. Any
	 * non-player source, such as the console or a command block, is recorded as "server_console".
	 */
	private static String commandAuditSource(CommandContext<CommandSource> context) {
		if (context.getSource().func_197022_f() instanceof ServerPlayerEntity) {
			ServerPlayerEntity issuer = (ServerPlayerEntity) context.getSource().func_197022_f();
			return "operator:" + issuer.func_110124_au();
		}
		return "server_console";
	}

	/**
	 * Comma-separated clan ids for the unknown-clan message in grantClan and removeClan.
	 */
	private static String getClanOptions() {
		StringBuilder builder = new StringBuilder();
		for (ShinobiRollService.ClanDefinition clan : ShinobiRollService.getClanDefinitions()) {
			if (builder.length() > 0) {
				builder.append(", ");
			}
			builder.append(clan.getId());
		}
		return builder.toString();
	}

	/**
	 * Lists the branch ids of the given clan for the unknown-branch message. A clan with no
	 * branches gives an empty list.
	 */
	private static String getBranchOptions(ShinobiRollService.ClanDefinition clan) {
		StringBuilder builder = new StringBuilder();
		for (ShinobiRollService.ClanBranchDefinition branch : clan.getBranches()) {
			if (builder.length() > 0) {
				builder.append(", ");
			}
			builder.append(branch.getId());
		}
		return builder.toString();
	}

	/**
	 * Adds up the per-player counts returned by ProgressionAdminTools.unlockAll for the feedback.
	 * The command result is still the number of targets.
	 */
	private static int unlockAll(CommandContext<CommandSource> context) throws CommandSyntaxException {
		Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
		int granted = 0;
		for (ServerPlayerEntity target : targets) {
			granted += ProgressionAdminTools.unlockAll(target);
		}
		sendFeedback(context, "Applied IceeRamen unlock-all to " + targets.size() + " player(s), granting "
				+ granted + " unlock entries.");
		return targets.size();
	}


	/**
	 * Every handler message except squadHealth goes through here with true as the second argument.
	 */
	private static void sendFeedback(CommandContext<CommandSource> context, String message) {
		context.getSource().func_197030_a(new StringTextComponent(message), true);
	}
}
