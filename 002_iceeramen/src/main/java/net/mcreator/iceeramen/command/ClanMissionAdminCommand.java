/*
 * Registers the operator-only iceclanmission command, whose complete, retry and skip branches each
 * take a player selector and then a literal that names one mission step. Each executor resolves
 * the selected players and calls one ClanMissionSystem force method per player. It counts the
 * players for whom that call returned true, reports the count through feedback, and returns it as
 * the command's result. The complete branch uses one shared helper that also collects the names of
 * players who failed and looks up the mission title in ClanMissionPathRegistry. No state is kept
 * between invocations; the class only holds static handlers that Forge finds through the event bus
 * subscription.
 */
package net.mcreator.iceeramen.command;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.mcreator.iceeramen.systems.clanmissions.ClanMissionPathDefinition;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionPathRegistry;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.minecraft.command.CommandSource;
import net.minecraft.command.Commands;
import net.minecraft.command.arguments.EntityArgument;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Operator controls for clan mission retries and mission debugging. */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ClanMissionAdminCommand {
	/**
	 * The class holds only static handlers, and this private constructor keeps it from being
	 * instantiated.
	 */
	private ClanMissionAdminCommand() {
	}

	/**
	 * Forge calls this when commands are registered. Each branch declares its own targets
	 * argument, so the complete, retry and skip executors all read the selection under the same
	 * name.
	 */
	@SubscribeEvent
	public static void registerCommands(RegisterCommandsEvent event) {
		// Every subcommand sits under this one requires check. Literals are player-facing names
		// and need not match the mission id: shadows_within_the_anbu completes
		// itachi_shackling_stakes_mission, and shisuis_last_will completes
		// itachi_mangekyo_awakening. The retry branch calls the same ANBU step itachi_anbu. An id
		// missing from ClanMissionPathRegistry still registers, but its feedback reads Unknown
		// Clan Mission.
		event.getDispatcher().register(Commands.func_197057_a("iceclanmission")
				.requires(source -> source.func_197034_c(2))
				.then(Commands.func_197057_a("complete")
						.then(Commands.func_197056_a("targets", EntityArgument.func_197094_d())
								.then(Commands.func_197057_a("chidori_training").executes(context ->
										complete(context, "iceeramen:sasuke_chidori_training")))
								.then(Commands.func_197057_a("orochimaru_invitation").executes(context ->
										complete(context, "iceeramen:sasuke_orochimaru_invitation")))
								.then(Commands.func_197057_a("chidori_current_mastery").executes(context ->
										complete(context, "iceeramen:sasuke_chidori_current_mastery")))
								.then(Commands.func_197057_a("severing_bonds").executes(context ->
										complete(context, "iceeramen:sasuke_severing_bonds")))
								.then(Commands.func_197057_a("surpassing_the_serpent").executes(context ->
										complete(context, "iceeramen:sasuke_surpassing_the_serpent")))
								.then(Commands.func_197057_a("hunt_for_itachi").executes(context ->
										complete(context, "iceeramen:sasuke_hunt_for_itachi")))
								.then(Commands.func_197057_a("fated_brothers").executes(context ->
										complete(context, "iceeramen:sasuke_fated_brothers")))
								.then(Commands.func_197057_a("shadows_within_the_anbu").executes(context ->
										complete(context, "iceeramen:itachi_shackling_stakes_mission")))
								.then(Commands.func_197057_a("shisuis_last_will").executes(context ->
										complete(context, "iceeramen:itachi_mangekyo_awakening")))
								.then(Commands.func_197057_a("night_of_tragedy").executes(context ->
									complete(context, "iceeramen:itachi_night_of_tragedy")))))
				.then(Commands.func_197057_a("retry")
						.then(Commands.func_197056_a("targets", EntityArgument.func_197094_d())
								.then(Commands.func_197057_a("severing_bonds")
										.executes(ClanMissionAdminCommand::retrySeveringBonds))
								.then(Commands.func_197057_a("surpassing_the_serpent")
										.executes(ClanMissionAdminCommand::retrySurpassingTheSerpent))
								.then(Commands.func_197057_a("hunt_for_itachi")
										.executes(ClanMissionAdminCommand::retryHuntForItachi))
                                                                .then(Commands.func_197057_a("fated_brothers")
                                                                                .executes(ClanMissionAdminCommand::retryFatedBrothers))
                                                                .then(Commands.func_197057_a("itachi_anbu")
                                                                                .executes(ClanMissionAdminCommand::retryItachiAnbu))
                                                                .then(Commands.func_197057_a("shisuis_last_will")
                                                                                .executes(ClanMissionAdminCommand::retryItachiShisui))
                                                                .then(Commands.func_197057_a("night_of_tragedy")
                                                                                .executes(ClanMissionAdminCommand::retryItachiNight))))
                                .then(Commands.func_197057_a("skip")
                                                .then(Commands.func_197056_a("targets", EntityArgument.func_197094_d())
                                                                .then(Commands.func_197057_a("orochimaru_wait")
                                                                                .executes(ClanMissionAdminCommand::skipOrochimaruWait))
                                                                .then(Commands.func_197057_a("shisui_wait")
                                                                                .executes(ClanMissionAdminCommand::skipShisuiWait)))));
	}

	/**
	 * Counts only players the system reports as reset, while the message total is every selected
	 * player, so 1/3 means two were unchanged. The count is the command's result.
	 */
	private static int retrySeveringBonds(CommandContext<CommandSource> context)
			throws CommandSyntaxException {
		// Reading the selection can throw CommandSyntaxException, for example when the selector
		// matches no player, and that ends the command before any system call runs.
		Collection<ServerPlayerEntity> targets =
				EntityArgument.func_197090_e(context, "targets");
		// Counts only true results from the system; a false result leaves that player unchanged
		// and is not reported on its own.
		int reset = 0;
		for (ServerPlayerEntity target : targets) {
			// Players are handled one at a time, so a player who cannot be reset does not stop the
			// players after them.
			if (ClanMissionSystem.forceSeveringBondsRetryForCommand(target)) {
				reset++;
			}
		}
		// The message shows the reset count over the selection size; with two of three players
		// reset it reads 2/3.
		feedback(context, "Reset the Severing Bonds attempt/cooldown for "
				+ reset + "/" + targets.size() + " player(s).");
		// The command's result is the number actually reset, not the number selected, so a
		// selector that matches only players who cannot be reset returns 0.
		return reset;
	}

	/**
	 * Each retry method follows the retrySeveringBonds pattern and differs only in the
	 * ClanMissionSystem call and the message text.
	 */
	private static int retrySurpassingTheSerpent(
			CommandContext<CommandSource> context) throws CommandSyntaxException {
		// The selection is read the same way as in retrySeveringBonds, so the same
		// CommandSyntaxException can end the command early.
		Collection<ServerPlayerEntity> targets =
				EntityArgument.func_197090_e(context, "targets");
		int reset = 0;
		for (ServerPlayerEntity target : targets) {
			if (ClanMissionSystem.forceSurpassingSerpentRetryForCommand(target)) {
				reset++;
			}
		}
		feedback(context, "Reset the Surpassing the Serpent attempt/cooldown for "
				+ reset + "/" + targets.size() + " player(s).");
		return reset;
	}

	/**
	 * Uses the encounter/cooldown wording, not attempt/cooldown; the system call alone decides
	 * which players count.
	 */
	private static int retryHuntForItachi(CommandContext<CommandSource> context)
			throws CommandSyntaxException {
		Collection<ServerPlayerEntity> targets =
				EntityArgument.func_197090_e(context, "targets");
		int reset = 0;
		for (ServerPlayerEntity target : targets) {
			if (ClanMissionSystem.forceHuntForItachiRetryForCommand(target)) {
				reset++;
			}
		}
		feedback(context, "Reset the Hunt for Itachi encounter/cooldown for "
				+ reset + "/" + targets.size() + " player(s).");
		return reset;
	}

        /**
         * Bound to the retry literal fated_brothers; the count and the result follow the same rule
         * as in the other retry handlers.
         */
        private static int retryFatedBrothers(CommandContext<CommandSource> context)
                        throws CommandSyntaxException {
                Collection<ServerPlayerEntity> targets =
                                EntityArgument.func_197090_e(context, "targets");
                int reset = 0;
                for (ServerPlayerEntity target : targets) {
                        if (ClanMissionSystem.forceFatedBrothersRetryForCommand(target)) {
                                reset++;
                        }
                }
                feedback(context, "Reset the Fated Brothers encounter/cooldown for "
                                + reset + "/" + targets.size() + " player(s).");
                return reset;
        }

        /**
         * Bound to the retry literal itachi_anbu, the same step that the complete branch reaches
         * through shadows_within_the_anbu.
         */
        private static int retryItachiAnbu(CommandContext<CommandSource> context)
                        throws CommandSyntaxException {
                Collection<ServerPlayerEntity> targets =
                                EntityArgument.func_197090_e(context, "targets");
                int reset = 0;
                for (ServerPlayerEntity target : targets) {
                        if (ClanMissionSystem.forceItachiAnbuRetryForCommand(target)) {
                                reset++;
                        }
                }
                feedback(context, "Reset the Itachi ANBU ambush attempt/cooldown for "
                                + reset + "/" + targets.size() + " player(s).");
                return reset;
        }

        /**
         * Bound to the retry literal shisuis_last_will, and its message speaks of the cliff scene
         * rather than a cooldown.
         */
        private static int retryItachiShisui(CommandContext<CommandSource> context)
                        throws CommandSyntaxException {
                Collection<ServerPlayerEntity> targets =
                                EntityArgument.func_197090_e(context, "targets");
                int reset = 0;
                for (ServerPlayerEntity target : targets) {
                        if (ClanMissionSystem.forceItachiShisuiRetryForCommand(target)) {
                                reset++;
                        }
                }
                feedback(context, "Reset Shisui's private cliff scene for "
                                + reset + "/" + targets.size() + " player(s).");
                return reset;
        }

        /**
         * Bound to the retry literal night_of_tragedy.
         */
        private static int retryItachiNight(CommandContext<CommandSource> context)
                        throws CommandSyntaxException {
                Collection<ServerPlayerEntity> targets =
                                EntityArgument.func_197090_e(context, "targets");
                int reset = 0;
                for (ServerPlayerEntity target : targets) {
                        if (ClanMissionSystem.forceItachiNightRetryForCommand(target)) {
                                reset++;
                        }
                }
                // The claim in this message that defeated-roster progress is kept depends on
                // forceItachiNightRetryForCommand; this method only counts and reports.
                feedback(context, "Reset the Night of Tragedy district actors for "
                                + reset + "/" + targets.size()
                                + " player(s) while preserving defeated-roster progress.");
                return reset;
        }

        /**
         * As in skipOrochimaruWait, the second line is sent only when at least one target was left
         * unchanged.
         */
        private static int skipShisuiWait(CommandContext<CommandSource> context)
                        throws CommandSyntaxException {
                Collection<ServerPlayerEntity> targets =
                                EntityArgument.func_197090_e(context, "targets");
                // Despite its name, skipped counts players made ready. Players left unchanged are
                // the difference between this count and targets.size().
                int skipped = 0;
                for (ServerPlayerEntity target : targets) {
                        if (ClanMissionSystem.forceItachiShisuiWaitReadyForCommand(target)) {
                                skipped++;
                        }
                }
                // With three players selected and one made ready, this line reads 1/3, and the
                // hint below follows because 1 is less than 3.
                feedback(context, "Made Shisui's final mission ready for "
                                + skipped + "/" + targets.size() + " player(s).");
                // The hint lists the conditions together and does not say which player failed
                // which condition.
                if (skipped < targets.size()) {
                        feedback(context, "Skipped players must have completed "
                                        + "Shadows Within the ANBU, still qualify "
                                        + "for the Itachi path, and not already be ready.");
                }
                // The result is the number made ready, so it is 0 when no selected player
                // qualifies.
                return skipped;
        }

	/** Makes Orochimaru's invitation ready immediately for eligible players. */
	private static int skipOrochimaruWait(CommandContext<CommandSource> context)
			throws CommandSyntaxException {
		Collection<ServerPlayerEntity> targets =
				EntityArgument.func_197090_e(context, "targets");
		// As in skipShisuiWait, this counts players made ready, not players left alone.
		int skipped = 0;
		for (ServerPlayerEntity target : targets) {
			if (ClanMissionSystem.forceOrochimaruInvitationWaitReadyForCommand(target)) {
				skipped++;
			}
		}
		// With two players selected and both made ready, the result is 2/2 and no hint line
		// follows.
		feedback(context, "Made Orochimaru's invitation ready for "
				+ skipped + "/" + targets.size() + " player(s).");
		// The hint is sent only when at least one selected player was left unchanged.
		if (skipped < targets.size()) {
			feedback(context, "Skipped players must be eligible for the Sasuke path "
					+ "and actively waiting for Orochimaru's invitation; contacted, "
					+ "travelling, paused, ineligible, or completed players are unchanged.");
		}
		// The result is the ready count, which is the same number shown before the slash.
		return skipped;
	}

	/**
	 * Runs per player, so one player who does not qualify does not stop the others. Returns the
	 * completed count, which is 0 when nobody qualified.
	 */
	private static int complete(CommandContext<CommandSource> context, String missionId)
			throws CommandSyntaxException {
		// Every complete literal reaches this helper, so the same selection rules apply to each
		// mission id.
		Collection<ServerPlayerEntity> targets =
				EntityArgument.func_197090_e(context, "targets");
		int completed = 0;
		// Names are added in the order the selection is iterated, and that order is the order of
		// the names in the failure line.
		List<String> unavailable = new ArrayList<>();
		for (ServerPlayerEntity target : targets) {
			// Whether a player qualifies is decided only inside forceCompleteForCommand; this loop
			// records the outcome.
			if (ClanMissionSystem.forceCompleteForCommand(target, missionId)) {
				completed++;
			} else {
				// Players that cannot complete the mission are reported
				// while the other selected players still run.
				unavailable.add(target.func_200200_C_().getString());
			}
		}
		// The title is looked up once after the loop, and both messages use it.
		String mission = displayName(missionId);
		// With no completions only the failure line is sent, and with no failures only the success
		// line is sent.
		if (completed > 0) {
			// With three players where two complete and one fails, this line reads Completed
			// <title> for 2/3 and the failure line names the third player.
			feedback(context, "Completed " + mission + " for " + completed
					+ "/" + targets.size() + " player(s).");
		}
		// Failures name players rather than counting them. The reason text lists every case
		// together and does not say which one applied.
		if (!unavailable.isEmpty()) {
			// The names are joined with a comma and a space, so a long selection yields one long
			// line.
			feedback(context, "Could not complete " + mission + " for "
					+ String.join(", ", unavailable) + ": the required clan path, "
					+ "unlocks, or prior mission is missing, or it is already complete.");
		}
		// Returns only the number completed; when every player fails, the failure line is sent and
		// the result is 0.
		return completed;
	}

	/** Resolves a mission id to its registered title, or a fallback name. */
	private static String displayName(String missionId) {
		// The registry lookup returns null for an id it does not know, so the command still runs
		// and uses the fallback title.
		ClanMissionPathDefinition.MissionDefinition mission =
				ClanMissionPathRegistry.mission(missionId);
		// The fallback covers every literal whose id is not registered, which keeps the messages
		// from showing null.
		return mission == null ? "Unknown Clan Mission" : mission.getTitle();
	}

	/**
	 * Every message goes through this one call with the same flag, so all feedback lines are sent
	 * the same way.
	 */
	private static void feedback(CommandContext<CommandSource> context, String message) {
		// Each line is wrapped as a plain StringTextComponent. The true argument asks the source
		// to also pass the line on to other operators where the server allows it.
		context.getSource().func_197030_a(new StringTextComponent(message), true);
	}
}
