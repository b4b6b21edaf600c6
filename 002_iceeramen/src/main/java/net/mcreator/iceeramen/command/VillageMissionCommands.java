/*
 * Registers two command trees with Brigadier when the server's command registration event fires: a
 * player-facing "mission" tree and an operator-only "missionadmin" tree. Player commands mostly
 * build a mission snapshot for the calling player and print fields read from it. Admin commands
 * change state through the mission engines, the overworld's saved mission data, the rogue service
 * and the LuckPerms Kage integration. Each executor reports its outcome through the shared
 * feedback helper. Each returns an int, either a count of affected rows or players, or 1 or 0 for
 * success. Suggestion providers offer mission ids, villages and clans, filtered by a
 * case-insensitive prefix match on what the user has typed.
 */
package net.mcreator.iceeramen.command;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.mcreator.iceeramen.systems.governance.VillageRogueService;
import net.mcreator.iceeramen.systems.integration.LuckPermsVillageIntegration;
import net.mcreator.iceeramen.systems.kage.KageClanAccessService;
import net.mcreator.iceeramen.systems.kage.KageClanId;
import net.mcreator.iceeramen.systems.kage.KageClanLuckPermsHooks;
import net.mcreator.iceeramen.systems.missions.ShinobiMissionEngine;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionChunkSafety;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionContent;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionDefinition;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionEngine;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionInstance;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionSavedData;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionWorldValidation;
import net.minecraft.command.CommandSource;
import net.minecraft.command.Commands;
import net.minecraft.command.arguments.EntityArgument;
import net.minecraft.command.arguments.ResourceLocationArgument;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Static-only holder of command executors; the event-bus subscription makes Forge call register
 * without any instance being created.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class VillageMissionCommands {
	/**
	 * Never instantiated; every member is static.
	 */
	private VillageMissionCommands() {
	}

	/**
	 * Builds both command trees on each registration event. The mission subtree takes no arguments
	 * except "event register", which takes a mission id suggested from live, enabled events. Every
	 * node under missionadmin is gated by the source check at level 2 in the requires predicate.
	 * Numeric arguments are bounded by Brigadier before any executor runs: schedule delay 0 to
	 * 604800 seconds (7 × 86400, one week) and score 0 to 100,000,000. The "targets" arguments
	 * accept several players, while "target" accepts one. The bare "diagnostics" node prints
	 * global counts, and "diagnostics <target>" prints per-player spawn details.
	 */
	@SubscribeEvent
	public static void register(RegisterCommandsEvent event) {
		event.getDispatcher().register(Commands.func_197057_a("mission")
			.then(Commands.func_197057_a("board").executes(context -> open(context)))
			.then(Commands.func_197057_a("active").executes(context -> active(context)))
			.then(Commands.func_197057_a("abandon").executes(context -> abandon(context)))
			.then(Commands.func_197057_a("village").executes(context -> village(context)))
			.then(Commands.func_197057_a("leaderboard").executes(context -> leaderboard(context)))
			.then(Commands.func_197057_a("service").executes(context -> service(context)))
			.then(Commands.func_197057_a("events").executes(context -> events(context)))
			.then(Commands.func_197057_a("event")
				.then(Commands.func_197057_a("register")
					.then(Commands.func_197056_a("mission", ResourceLocationArgument.func_197197_a())
						.suggests(VillageMissionCommands::suggestEvents)
						.executes(context -> registerEvent(context))))));
		event.getDispatcher().register(Commands.func_197057_a("missionadmin")
			.requires(source -> source.func_197034_c(2))
			.then(Commands.func_197057_a("content")
				.then(Commands.func_197057_a("validate").executes(context -> validate(context)))
				.then(Commands.func_197057_a("reload").executes(context -> reload(context))))
			.then(Commands.func_197057_a("mission")
				.then(Commands.func_197057_a("start")
					.then(Commands.func_197056_a("targets", EntityArgument.func_197094_d())
						.then(Commands.func_197056_a("mission", ResourceLocationArgument.func_197197_a())
							.suggests(VillageMissionCommands::suggestAll)
							.executes(VillageMissionCommands::adminStart))))
				.then(Commands.func_197057_a("complete")
					.then(Commands.func_197056_a("targets", EntityArgument.func_197094_d())
						.then(Commands.func_197056_a("mission", ResourceLocationArgument.func_197197_a())
							.suggests(VillageMissionCommands::suggestAll)
							.executes(VillageMissionCommands::adminComplete))))
				.then(Commands.func_197057_a("reset")
					.then(Commands.func_197056_a("targets", EntityArgument.func_197094_d())
						.then(Commands.func_197056_a("mission", ResourceLocationArgument.func_197197_a())
							.suggests(VillageMissionCommands::suggestAll)
							.executes(VillageMissionCommands::adminReset))))
				.then(Commands.func_197057_a("track")
					.then(Commands.func_197056_a("targets", EntityArgument.func_197094_d())
						.then(Commands.func_197056_a("mission", ResourceLocationArgument.func_197197_a())
							.suggests(VillageMissionCommands::suggestAll)
							.executes(VillageMissionCommands::adminTrack))))
				.then(Commands.func_197057_a("sync")
					.then(Commands.func_197056_a("targets", EntityArgument.func_197094_d())
						.executes(VillageMissionCommands::adminSync))))
			.then(Commands.func_197057_a("event")
				.then(Commands.func_197057_a("schedule")
					.then(Commands.func_197056_a("mission", ResourceLocationArgument.func_197197_a())
						.suggests(VillageMissionCommands::suggestEvents)
						.then(Commands.func_197056_a("seconds", IntegerArgumentType.integer(0, 604800))
							.executes(context -> schedule(context)))))
				.then(Commands.func_197057_a("start")
					.then(Commands.func_197056_a("mission", ResourceLocationArgument.func_197197_a())
						.suggests(VillageMissionCommands::suggestEvents)
						.executes(context -> startEvent(context))))
				.then(Commands.func_197057_a("cancel")
					.then(Commands.func_197056_a("mission", ResourceLocationArgument.func_197197_a())
						.suggests(VillageMissionCommands::suggestEvents)
						.executes(context -> cancelEvent(context)))))
			.then(Commands.func_197057_a("cycle")
				.then(Commands.func_197057_a("inspect").executes(context -> cycle(context)))
				.then(Commands.func_197057_a("end").executes(context -> endCycle(context))))
			.then(Commands.func_197057_a("score")
				.then(Commands.func_197057_a("set")
					.then(Commands.func_197056_a("village", StringArgumentType.word())
						.suggests(VillageMissionCommands::suggestVillages)
						.then(Commands.func_197056_a("points", IntegerArgumentType.integer(0, 100_000_000))
							.executes(context -> setScore(context))))))
			.then(Commands.func_197057_a("rogue")
				.then(Commands.func_197057_a("info")
					.then(Commands.func_197056_a("target", EntityArgument.func_197096_c())
						.executes(VillageMissionCommands::rogueInfo)))
				.then(Commands.func_197057_a("reset")
					.then(Commands.func_197056_a("target", EntityArgument.func_197096_c())
						.executes(VillageMissionCommands::rogueReset))))
			.then(Commands.func_197057_a("kage")
				.then(Commands.func_197057_a("set")
					.then(Commands.func_197056_a("target", EntityArgument.func_197096_c())
						.then(Commands.func_197056_a("village", StringArgumentType.word())
							.suggests(VillageMissionCommands::suggestVillages)
							.executes(VillageMissionCommands::setKage))))
				.then(Commands.func_197057_a("revoke")
					.then(Commands.func_197056_a("target", EntityArgument.func_197096_c())
						.then(Commands.func_197056_a("clan", StringArgumentType.word())
							.suggests(VillageMissionCommands::suggestKageClans)
							.executes(VillageMissionCommands::revokeKage))))
				.then(Commands.func_197057_a("clear")
					.then(Commands.func_197056_a("target", EntityArgument.func_197096_c())
						.executes(VillageMissionCommands::clearKage)))
				.then(Commands.func_197057_a("refresh")
					.then(Commands.func_197056_a("target", EntityArgument.func_197096_c())
						.executes(VillageMissionCommands::refreshKage))))
			.then(Commands.func_197057_a("lore")
				.then(Commands.func_197057_a("set")
					.then(Commands.func_197056_a("flag", StringArgumentType.word())
						.then(Commands.func_197056_a("value", BoolArgumentType.bool())
							.executes(context -> setLore(context)))))
				.then(Commands.func_197057_a("get").executes(context -> lore(context))))
			.then(Commands.func_197057_a("diagnostics")
				.executes(context -> diagnostics(context))
				.then(Commands.func_197056_a("target", EntityArgument.func_197096_c())
					.executes(VillageMissionCommands::playerSpawnDiagnostics))));
	}

	/**
	 * Pushes a full menu snapshot to the calling player; a non-player source makes the player
	 * lookup throw CommandSyntaxException, which Brigadier reports as a command error.
	 */
	private static int open(CommandContext<CommandSource> context) throws CommandSyntaxException {
		IceeMenuNetwork.sendSnapshot(context.getSource().func_197035_h(), true);
		return 1;
	}

	/**
	 * Reads the has_active_mission flag twice from the same snapshot: once for the message and
	 * once so the command result is 1 with an active mission and 0 without.
	 */
	private static int active(CommandContext<CommandSource> context) throws CommandSyntaxException {
		ServerPlayerEntity player = context.getSource().func_197035_h();
		CompoundNBT snapshot = VillageMissionEngine.createSnapshot(player);
		feedback(context, snapshot.func_74767_n("has_active_mission")
			? "Active: " + snapshot.func_74779_i("active_mission_id")
			: "No active village mission.");
		return snapshot.func_74767_n("has_active_mission") ? 1 : 0;
	}

	/**
	 * Finds the active mission id from a fresh snapshot; an empty id means there is nothing to
	 * abandon.
	 */
	private static int abandon(CommandContext<CommandSource> context) throws CommandSyntaxException {
		ServerPlayerEntity player = context.getSource().func_197035_h();
		String missionId = VillageMissionEngine.createSnapshot(player).func_74779_i("active_mission_id");
		// The empty check short-circuits, so abandon is only called with a real id. The result is
		// 1 only when the engine reports the abandon succeeded; no feedback is printed here.
		return !missionId.isEmpty() && VillageMissionEngine.abandon(player, missionId) ? 1 : 0;
	}

	/**
	 * Prints one line such as "<village> standing: 120 (<tier>)" using the player_village,
	 * standing and standing_tier snapshot fields.
	 */
	private static int village(CommandContext<CommandSource> context) throws CommandSyntaxException {
		CompoundNBT snapshot = VillageMissionEngine.createSnapshot(context.getSource().func_197035_h());
		feedback(context, snapshot.func_74779_i("player_village") + " standing: "
			+ snapshot.func_74762_e("standing") + " (" + snapshot.func_74779_i("standing_tier") + ")");
		return 1;
	}

	/**
	 * Prints one line per leaderboard row with its place, village, score and completions, in the
	 * order the snapshot lists them.
	 */
	private static int leaderboard(CommandContext<CommandSource> context) throws CommandSyntaxException {
		ListNBT rows = VillageMissionEngine.createSnapshot(context.getSource().func_197035_h())
			.func_74775_l("leaderboard").func_150295_c("rows", 10);
		for (int index = 0; index < rows.size(); index++) {
			CompoundNBT row = rows.func_150305_b(index);
			feedback(context, row.func_74762_e("place") + ". " + row.func_74779_i("village")
				+ " - " + row.func_74763_f("score") + " points (" + row.func_74762_e("completions") + " completions)");
		}
		// Returns the row count, so an empty leaderboard yields 0 with nothing printed.
		return rows.size();
	}

	/**
	 * Prints the whole service_record compound in its raw tag string form rather than formatting
	 * individual fields.
	 */
	private static int service(CommandContext<CommandSource> context) throws CommandSyntaxException {
		CompoundNBT service = VillageMissionEngine.createSnapshot(context.getSource().func_197035_h())
			.func_74775_l("service_record");
		feedback(context, "Service record: " + service);
		return 1;
	}

	/**
	 * Lists scheduled live events from the snapshot's events rows with title, state and
	 * registration count.
	 */
	private static int events(CommandContext<CommandSource> context) throws CommandSyntaxException {
		ListNBT rows = VillageMissionEngine.createSnapshot(context.getSource().func_197035_h())
			.func_74775_l("events").func_150295_c("rows", 10);
		// The empty case gets an explicit message, and the result is then 0 because no rows were
		// printed.
		if (rows.isEmpty())
			feedback(context, "No live events are scheduled.");
		for (int index = 0; index < rows.size(); index++) {
			CompoundNBT row = rows.func_150305_b(index);
			feedback(context, row.func_74779_i("title") + " | " + row.func_74779_i("state")
				+ " | registrations " + row.func_74762_e("registrations"));
		}
		return rows.size();
	}

	/**
	 * Registers the calling player for the given event; 1 on success, 0 when the engine refuses.
	 * Any message shown to the player comes from the engine, not from this method.
	 */
	private static int registerEvent(CommandContext<CommandSource> context) throws CommandSyntaxException {
		return VillageMissionEngine.registerEvent(context.getSource().func_197035_h(), missionId(context)) ? 1 : 0;
	}

	/**
	 * Combines two audits: content validation errors keyed by name, and a world audit run against
	 * the overworld.
	 */
	private static int validate(CommandContext<CommandSource> context) {
		Map<String, String> errors = VillageMissionContent.validationErrors();
		VillageMissionWorldValidation.Audit worldAudit = VillageMissionWorldValidation.audit(overworld(context));
		// The summary line reports the loaded definition count, the catalog hash, the error count,
		// the coordinate audit summary and the world audit summary. After it, one line is printed
		// per validation error.
		feedback(context, "Village mission content: " + VillageMissionContent.all().size()
			+ " loaded, catalog " + VillageMissionContent.catalogHash()
			+ ", " + errors.size() + " validation errors; coordinates "
			+ VillageMissionContent.coordinateAuditSummary() + "; world " + worldAudit.summary() + ".");
		for (Map.Entry<String, String> error : errors.entrySet())
			feedback(context, error.getKey() + ": " + error.getValue());
		// Succeeds only when both audits are clean: zero content errors and zero unsafe world
		// findings. Example: no errors but 2 unsafe findings gives 0.
		return errors.isEmpty() && worldAudit.unsafe == 0 ? 1 : 0;
	}

	/**
	 * Issues "reload" through the server's command handling as the invoking source.
	 */
	private static int reload(CommandContext<CommandSource> context) {
		context.getSource().func_197028_i().func_195571_aL()
			.func_197059_a(context.getSource(), "reload");
		// The reload completes after this method returns, so validation cannot be run here and the
		// operator is told to run it afterwards.
		feedback(context, "Resource reload requested; run content validate after completion.");
		return 1;
	}

	/**
	 * The four admin mission actions share mutateMissions and differ only in the verb they print
	 * and the engine call they make. Start goes through the village engine with the force flag
	 * true, while complete, reset and track go through the shinobi engine.
	 */
	private static int adminStart(CommandContext<CommandSource> context) throws CommandSyntaxException {
		return mutateMissions(context, "Started", (player, mission) -> VillageMissionEngine.start(player, mission, true));
	}

	private static int adminComplete(CommandContext<CommandSource> context) throws CommandSyntaxException {
		return mutateMissions(context, "Completed", (player, mission) -> ShinobiMissionEngine.complete(player, mission, true));
	}

	private static int adminReset(CommandContext<CommandSource> context) throws CommandSyntaxException {
		return mutateMissions(context, "Reset", ShinobiMissionEngine::reset);
	}

	private static int adminTrack(CommandContext<CommandSource> context) throws CommandSyntaxException {
		return mutateMissions(context, "Tracked", ShinobiMissionEngine::track);
	}

	/**
	 * Resends a non-full snapshot to each selected player. The result is the number of players
	 * selected, because sending cannot fail here.
	 */
	private static int adminSync(CommandContext<CommandSource> context) throws CommandSyntaxException {
		Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
		for (ServerPlayerEntity target : targets)
			IceeMenuNetwork.sendSnapshot(target, false);
		feedback(context, "Synced mission snapshots for " + targets.size() + " player(s).");
		return targets.size();
	}

	/**
	 * Resolves the selected players and the mission id once, then applies the mutation to each
	 * player in turn. Only players for which it returns true are counted. Example: three targets
	 * where one already finished the mission and start fails gives "Started mission <id> for 2
	 * player(s)." and a result of 2.
	 */
	private static int mutateMissions(CommandContext<CommandSource> context, String verb, MissionMutation mutation)
		throws CommandSyntaxException {
		Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
		String missionId = missionId(context);
		int changed = 0;
		for (ServerPlayerEntity target : targets)
			if (mutation.apply(target, missionId))
				changed++;
		feedback(context, verb + " mission " + missionId + " for " + changed + " player(s).");
		return changed;
	}

	/**
	 * Converts the delay to an absolute wall-clock start in epoch milliseconds.
	 */
	private static int schedule(CommandContext<CommandSource> context) {
		String missionId = missionId(context);
		// The long literal makes the multiplication long. Example: 90 seconds schedules now +
		// 90000 ms; the maximum of 604800 becomes 604,800,000 ms.
		long start = System.currentTimeMillis() + IntegerArgumentType.getInteger(context, "seconds") * 1_000L;
		// Events are always scheduled on the overworld's saved data, whichever world the sender is
		// in.
		boolean result = VillageMissionEngine.scheduleEvent(overworld(context), missionId, start);
		feedback(context, result ? "Scheduled " + missionId + "." : "Unable to schedule " + missionId + ".");
		return result ? 1 : 0;
	}

	/**
	 * Starts the event immediately on the overworld; 1 or 0 mirrors the engine result, and no
	 * feedback is printed.
	 */
	private static int startEvent(CommandContext<CommandSource> context) {
		boolean result = VillageMissionEngine.startEventNow(overworld(context), missionId(context));
		return result ? 1 : 0;
	}

	/**
	 * Cancels the event on the overworld; 1 or 0 mirrors the engine result, and no feedback is
	 * printed.
	 */
	private static int cancelEvent(CommandContext<CommandSource> context) {
		boolean result = VillageMissionEngine.cancelEvent(overworld(context), missionId(context));
		return result ? 1 : 0;
	}

	/**
	 * Prints the cycle index, the cycle id and the end time exactly as stored, without date
	 * formatting.
	 */
	private static int cycle(CommandContext<CommandSource> context) {
		VillageMissionSavedData data = VillageMissionSavedData.get(overworld(context));
		feedback(context, "Cycle " + data.cycleIndex() + " | " + data.cycleId()
			+ " | ends " + data.cycleEndMillis());
		return 1;
	}

	/**
	 * Ends the current cycle using the current wall-clock time in milliseconds; what advancing
	 * involves is decided inside the saved data.
	 */
	private static int endCycle(CommandContext<CommandSource> context) {
		VillageMissionSavedData.get(overworld(context)).forceCycleEnd(System.currentTimeMillis());
		feedback(context, "Village mission cycle advanced.");
		return 1;
	}

	/**
	 * Parses the village name typed by the operator.
	 */
	private static int setScore(CommandContext<CommandSource> context) {
		VillageMissionTypes.VillageId village = VillageMissionTypes.VillageId.parse(
			StringArgumentType.getString(context, "village"));
		// An unknown village name returns 0 without any message.
		if (village == null)
			return 0;
		// Overwrites the village's score with the given points, which are bounded 0 to 100,000,000
		// by the argument type.
		VillageMissionSavedData.get(overworld(context))
			.setScore(village, IntegerArgumentType.getInteger(context, "points"));
		return 1;
	}

	/**
	 * Prints the target's profile name followed by whatever rogue info the service returns for
	 * that player's UUID.
	 */
	private static int rogueInfo(CommandContext<CommandSource> context) throws CommandSyntaxException {
		ServerPlayerEntity target = EntityArgument.func_197089_d(context, "target");
		feedback(context, target.func_146103_bH().getName() + ": "
			+ VillageRogueService.info(context.getSource().func_197028_i(), target.func_110124_au()));
		return 1;
	}

	/**
	 * Clears the rogue state, then resends a snapshot so the target's menu shows the cleared state
	 * without waiting for another update.
	 */
	private static int rogueReset(CommandContext<CommandSource> context) throws CommandSyntaxException {
		ServerPlayerEntity target = EntityArgument.func_197089_d(context, "target");
		VillageRogueService.reset(context.getSource().func_197028_i(), target.func_110124_au());
		IceeMenuNetwork.sendSnapshot(target, false);
		feedback(context, "Cleared the go-rogue cooldown and betrayal count for " + target.func_146103_bH().getName() + ".");
		return 1;
	}

	/**
	 * Assigns the target as Kage of a village by passing its display name to the LuckPerms
	 * integration.
	 */
	private static int setKage(CommandContext<CommandSource> context) throws CommandSyntaxException {
		ServerPlayerEntity target = EntityArgument.func_197089_d(context, "target");
		VillageMissionTypes.VillageId village = VillageMissionTypes.VillageId.parse(
			StringArgumentType.getString(context, "village"));
		// An unknown village returns 0 silently, before LuckPerms is called.
		if (village == null)
			return 0;
		LuckPermsVillageIntegration.AssignmentResult result = LuckPermsVillageIntegration
			.assignKage(target, village.displayName());
		// On failure the integration's message is shown and membership is left untouched.
		if (!result.success) {
			feedback(context, result.message);
			return 0;
		}
		// Membership is re-derived only after a successful assignment.
		reconcileKageMembership(target);
		feedback(context, target.func_146103_bH().getName() + ": " + result.message);
		return 1;
	}

	/**
	 * The clan argument is passed through as typed. Its suggestions include both clan ids and
	 * village names, but no parsing happens here.
	 */
	private static int revokeKage(CommandContext<CommandSource> context) throws CommandSyntaxException {
		ServerPlayerEntity target = EntityArgument.func_197089_d(context, "target");
		String clanId = StringArgumentType.getString(context, "clan");
		LuckPermsVillageIntegration.AssignmentResult result = LuckPermsVillageIntegration
			.revokeKage(target, clanId);
		if (!result.success) {
			feedback(context, result.message);
			return 0;
		}
		reconcileKageMembership(target);
		feedback(context, target.func_146103_bH().getName() + ": " + result.message);
		return 1;
	}

	/**
	 * Removes every Kage assignment the integration holds for the target. The failure and success
	 * handling is the same as in setKage and revokeKage.
	 */
	private static int clearKage(CommandContext<CommandSource> context) throws CommandSyntaxException {
		ServerPlayerEntity target = EntityArgument.func_197089_d(context, "target");
		LuckPermsVillageIntegration.AssignmentResult result = LuckPermsVillageIntegration
			.clearKageAssignments(target);
		if (!result.success) {
			feedback(context, result.message);
			return 0;
		}
		reconcileKageMembership(target);
		feedback(context, target.func_146103_bH().getName() + ": " + result.message);
		return 1;
	}

	/**
	 * Tries to install the LuckPerms event hook and reports whether it is active. Membership is
	 * reconciled whether or not the hook installed.
	 */
	private static int refreshKage(CommandContext<CommandSource> context) throws CommandSyntaxException {
		ServerPlayerEntity target = EntityArgument.func_197089_d(context, "target");
		boolean hookActive = KageClanLuckPermsHooks.ensureInstalled();
		reconcileKageMembership(target);
		feedback(context, "Village/Kage membership refreshed; LuckPerms event hook "
			+ (hookActive ? "active." : "unavailable."));
		return 1;
	}

	/**
	 * Shared by every Kage command: village membership is refreshed first, then Kage clan access
	 * is reconciled for the same player with the flag set to true.
	 */
	private static void reconcileKageMembership(ServerPlayerEntity target) {
		VillageMissionEngine.refreshMembership(target);
		KageClanAccessService.reconcile(target, true);
	}

	/**
	 * Stores the boolean under the given flag name in the overworld saved data; any word is
	 * accepted as a flag name.
	 */
	private static int setLore(CommandContext<CommandSource> context) {
		VillageMissionSavedData.get(overworld(context))
			.setLoreFlag(StringArgumentType.getString(context, "flag"), BoolArgumentType.getBool(context, "value"));
		return 1;
	}

	/**
	 * Prints the saved lore flags in the form the saved data's snapshot returns.
	 */
	private static int lore(CommandContext<CommandSource> context) {
		feedback(context, "Lore flags: " + VillageMissionSavedData.get(overworld(context)).loreSnapshot());
		return 1;
	}

	/**
	 * Prints global counts: active mission instances in overworld saved data, loaded definitions,
	 * and content validation errors. The errors are recomputed on each call.
	 */
	private static int diagnostics(CommandContext<CommandSource> context) {
		VillageMissionSavedData data = VillageMissionSavedData.get(overworld(context));
		feedback(context, "Village missions: instances=" + data.activeInstances().size()
			+ ", definitions=" + VillageMissionContent.all().size()
			+ ", contentErrors=" + VillageMissionContent.validationErrors().size());
		return 1;
	}

	/**
	 * Per-player spawn diagnostics: the active instance, the player's position, the current
	 * objective's anchor and the state of each live actor.
	 */
	private static int playerSpawnDiagnostics(CommandContext<CommandSource> context)
		throws CommandSyntaxException {
		ServerPlayerEntity player = EntityArgument.func_197089_d(context, "target");
		VillageMissionInstance instance = VillageMissionSavedData.get(overworld(context))
			.getActive(player.func_110124_au());
		// Without an active instance, nothing else can be reported, so the method returns 0.
		if (instance == null) {
			feedback(context, "No active village mission for " + player.func_200200_C_().getString());
			return 0;
		}
		feedback(context, "Mission " + instance.definition.id + " instance=" + instance.instanceId
			+ " objective=" + instance.objectiveIndex
			+ " nextRosterIndex=" + instance.materializationCursor);
		// Mission data lives on the overworld. missionDimension below is true only when the
		// player's world is that same world object.
		ServerWorld missionWorld = overworld(context);
		BlockPos playerPos = player.func_233580_cy_();
		feedback(context, "Player position=" + playerPos.func_177958_n() + "," + playerPos.func_177956_o()
			+ "," + playerPos.func_177952_p() + " missionDimension="
			+ (player.field_70170_p == missionWorld) + " chunkLoaded="
			+ VillageMissionChunkSafety.isFullChunkAvailable((ServerWorld) player.field_70170_p, playerPos));
		VillageMissionDefinition.Objective objective = instance.currentObjective();
		if (objective != null && !objective.route.isEmpty()) {
			// Clamps the route index to the last point. Example: a route of 3 points with
			// routeIndex 5 gives anchor index 2.
			int anchorIndex = Math.min(instance.routeIndex, objective.route.size() - 1);
			// Eliminate, defend and capture objectives are anchored at the last route point
			if (objective.type == VillageMissionTypes.ObjectiveType.ELIMINATE
				|| objective.type == VillageMissionTypes.ObjectiveType.DEFEND
				|| objective.type == VillageMissionTypes.ObjectiveType.CAPTURE)
				anchorIndex = objective.route.size() - 1;
			// The lower bound of 0 guards against a negative routeIndex. The non-empty check above
			// guarantees the route has at least one point.
			VillageMissionDefinition.Point anchor = objective.route.get(Math.max(0, anchorIndex));
			BlockPos anchorPos = new BlockPos(anchor.x, anchor.y, anchor.z);
			// verticalDelta is player Y minus anchor Y, so a positive value means the player is
			// above the anchor.
			feedback(context, "Objective anchor=" + anchorPos.func_177958_n() + "," + anchorPos.func_177956_o()
				+ "," + anchorPos.func_177952_p() + " chunkLoaded="
				+ VillageMissionChunkSafety.isFullChunkAvailable(missionWorld, anchorPos)
				+ " verticalDelta=" + (playerPos.func_177956_o() - anchorPos.func_177956_o())
				+ " activationRadius=" + objective.activationRadius);
		}
		// Reports only actors belonging to the current objective, and skips dead ones. If there is
		// no current objective, every actor is skipped.
		for (VillageMissionInstance.MissionActorState state : instance.actorStates.values()) {
			if (instance.currentObjective() == null
				|| !instance.currentObjective().id.equals(state.objectiveId)
				|| state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD)
				continue;
			// stage reads nearby_recovery once eligiblePendingTicks reaches 40, and authored
			// before that. observationGapTicks is "paused" when lastEligibilityTick is negative.
			// Otherwise it is the mission world's game time minus that tick, floored at 0.
			// Example: game time 1000 and last tick 940 give 60.
			feedback(context, state.key + " " + state.lifecycle
				+ " uuid=" + state.entityId
				+ " generation=" + state.generation
				+ " waitTicks=" + state.eligiblePendingTicks
				+ " attempts=" + state.spawnAttempts
				+ " stage=" + (state.eligiblePendingTicks >= 40L ? "nearby_recovery" : "authored")
				+ " reason=" + state.lastSpawnFailure
				+ " observationGapTicks=" + (state.lastEligibilityTick < 0L ? "paused" : Long.toString(
					Math.max(0L, missionWorld.func_82737_E() - state.lastEligibilityTick))));
			// Escort details are added for non-hostile actors on escort objectives. The catch-up
			// cooldown is the next catch-up tick minus the player's world game time, floored at 0,
			// and the distance is printed with one decimal in the root locale.
			if (instance.currentObjective().type == VillageMissionTypes.ObjectiveType.ESCORT
				&& !"hostile".equals(state.role))
				feedback(context, "Escort guide=" + state.escortGuideId
					+ " distance=" + String.format(Locale.ROOT, "%.1f", state.escortGuideDistance)
					+ " follow=" + state.escortFollowStatus
					+ " catchUpCooldownTicks=" + Math.max(0L, state.escortNextCatchUpTick
						- player.field_70170_p.func_82737_E())
					+ " catchUpAttempts=" + state.escortCatchUpAttempts
					+ " blocker=" + state.escortCatchUpBlocker);
		}
		return 1;
	}

	/**
	 * Every saved-data and event command goes through this to reach the overworld, so state is
	 * shared across dimensions.
	 */
	private static ServerWorld overworld(CommandContext<CommandSource> context) {
		return context.getSource().func_197028_i().func_71218_a(World.field_234918_g_);
	}

	/**
	 * Returns the mission argument's full namespace:path string, which is the form the engines and
	 * saved data are given.
	 */
	private static String missionId(CommandContext<CommandSource> context) {
		ResourceLocation id = ResourceLocationArgument.func_197195_e(context, "mission");
		return id.toString();
	}

	/**
	 * Sends a plain text line back to the command source. Every status line in this class goes
	 * through here.
	 */
	private static void feedback(CommandContext<CommandSource> context, String message) {
		context.getSource().func_197030_a(new StringTextComponent(message), false);
	}

	/**
	 * Offers every loaded definition id, enabled or not, for the admin mission commands.
	 */
	private static CompletableFuture<Suggestions> suggestAll(CommandContext<CommandSource> context,
		SuggestionsBuilder builder) {
		for (VillageMissionDefinition definition : VillageMissionContent.all())
			suggest(builder, definition.id.toString());
		return builder.buildFuture();
	}

	/**
	 * Offers only definitions that are both live events and enabled, so disabled events are not
	 * suggested, though they can still be typed.
	 */
	private static CompletableFuture<Suggestions> suggestEvents(CommandContext<CommandSource> context,
		SuggestionsBuilder builder) {
		for (VillageMissionDefinition definition : VillageMissionContent.all())
			if (definition.liveEvent && definition.enabled)
				suggest(builder, definition.id.toString());
		return builder.buildFuture();
	}

	/**
	 * Offers each village's display name, the same form that the score and Kage commands parse.
	 */
	private static CompletableFuture<Suggestions> suggestVillages(CommandContext<CommandSource> context,
		SuggestionsBuilder builder) {
		for (VillageMissionTypes.VillageId village : VillageMissionTypes.VillageId.values())
			suggest(builder, village.displayName());
		return builder.buildFuture();
	}

	/**
	 * Offers two entries per clan: its id and its village name.
	 */
	private static CompletableFuture<Suggestions> suggestKageClans(CommandContext<CommandSource> context,
		SuggestionsBuilder builder) {
		for (KageClanId clan : KageClanId.values()) {
			suggest(builder, clan.getId());
			suggest(builder, clan.getVillage());
		}
		return builder.buildFuture();
	}

	/**
	 * Adds a value when nothing is typed yet, or when the value starts with the typed text,
	 * ignoring case in the root locale. Example: typing "KO" matches "Konoha".
	 */
	private static void suggest(SuggestionsBuilder builder, String value) {
		if (builder.getRemaining().isEmpty()
			|| value.toLowerCase(Locale.ROOT).startsWith(builder.getRemaining().toLowerCase(Locale.ROOT)))
			builder.suggest(value);
	}

	/**
	 * A per-player mission action that returns true when that player was actually changed, which
	 * mutateMissions uses to count affected players.
	 */
	private interface MissionMutation {
		boolean apply(ServerPlayerEntity player, String missionId);
	}
}
