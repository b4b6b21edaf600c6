/*
 * Registers the /shinobilaunch operator commands and a login hook that together run a one-time
 * prestige reset, switch the story rank and clan line display modes, and report Shinobi Mastery. A
 * dry run builds PrestigeMigration plans and writes text and JSON reports without changing any
 * player. For online players the plans come from live data. The no-target dry run also plans every
 * saved player file. An Armed switch in the overworld's saved data decides whether a login applies
 * the reset or only runs the veteran Ryo recovery. Arming also resets everyone online at once, and
 * every login settles pending mastery rewards.
 */
package net.mcreator.iceeramen.systems.progression;

import com.google.gson.GsonBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.story.ClanLineAuthority;
import net.mcreator.iceeramen.systems.story.StoryRankAuthority;
import net.minecraft.command.CommandSource;
import net.minecraft.command.Commands;
import net.minecraft.command.arguments.EntityArgument;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraft.world.storage.FolderName;
import net.minecraft.world.storage.WorldSavedData;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Operator console for the launch release: dry run, apply, arm and disarm the prestige reset,
 * switch the story rank and clan line display modes, and read out Shinobi Mastery.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ShinobiLaunchCommands {
	private ShinobiLaunchCommands() {
	}

	@SubscribeEvent
	public static void registerCommands(RegisterCommandsEvent event) {
		// The root requires level 2, so status, both dry runs, the rank and clan readouts and
		// mastery are open at that level. Apply, arm, disarm and each mode switch add their own
		// level-4 requirement on their branch.
		LiteralArgumentBuilder<CommandSource> root = Commands.func_197057_a("shinobilaunch")
				.requires(source -> source.func_197034_c(2));
		root.then(Commands.func_197057_a("prestige")
				.then(Commands.func_197057_a("status").executes(ShinobiLaunchCommands::status))
				.then(Commands.func_197057_a("dryrun")
						.executes(context -> dryRunAll(context))
						.then(Commands.func_197056_a("targets", EntityArgument.func_197094_d())
								.executes(context -> dryRunOnline(context,
										EntityArgument.func_197090_e(context, "targets")))))
				.then(Commands.func_197057_a("apply")
						.requires(source -> source.func_197034_c(4))
						.then(Commands.func_197056_a("targets", EntityArgument.func_197094_d())
								.then(Commands.func_197057_a("confirm")
										.executes(context -> apply(context,
												EntityArgument.func_197090_e(context, "targets"))))))
				.then(Commands.func_197057_a("arm")
						.requires(source -> source.func_197034_c(4))
						.then(Commands.func_197057_a("confirm").executes(ShinobiLaunchCommands::arm)))
				.then(Commands.func_197057_a("disarm")
						.requires(source -> source.func_197034_c(4))
						.executes(ShinobiLaunchCommands::disarm)));
		root.then(Commands.func_197057_a("rank")
				.executes(context -> reply(context, StoryRankAuthority.describe(context.getSource().func_197028_i())))
				.then(Commands.func_197057_a("legacy")
						.requires(source -> source.func_197034_c(4))
						.executes(context -> setRank(context, StoryRankAuthority.Mode.LEGACY)))
				.then(Commands.func_197057_a("chronicle")
						.requires(source -> source.func_197034_c(4))
						.executes(context -> setRank(context, StoryRankAuthority.Mode.CHRONICLE))));
		root.then(Commands.func_197057_a("clans")
				.executes(context -> reply(context, ClanLineAuthority.describe(context.getSource().func_197028_i())))
				.then(Commands.func_197057_a("legacy")
						.requires(source -> source.func_197034_c(4))
						.executes(context -> setClans(context, ClanLineAuthority.Mode.LEGACY)))
				.then(Commands.func_197057_a("chronicle")
						.requires(source -> source.func_197034_c(4))
						.executes(context -> setClans(context, ClanLineAuthority.Mode.CHRONICLE))));
		root.then(Commands.func_197057_a("mastery")
				.executes(context -> mastery(context, Collections.singletonList(
						context.getSource().func_197035_h())))
				.then(Commands.func_197056_a("targets", EntityArgument.func_197094_d())
						.executes(context -> mastery(context,
								EntityArgument.func_197090_e(context, "targets")))));
		event.getDispatcher().register(root);
	}

	// ------------------------------------------------------------------ prestige

	private static int status(CommandContext<CommandSource> context) {
		Armed state = armed(context.getSource().func_197028_i());
		// The epoch shown is fixed at 1, matching the epoch that Armed writes and checks.
		// explicit() separates arming by an operator from the default state, which only dedicated
		// servers act on.
		return reply(context, state.armed
				? "Prestige reset ARMED (epoch 1, "
						+ (state.explicit() ? "by " + state.by : "default, dedicated servers only")
						+ "): players reset once at login."
				: "Prestige reset not armed (epoch 1). Dry run first: /shinobilaunch prestige dryrun");
	}

	private static int dryRunOnline(CommandContext<CommandSource> context,
			Collection<ServerPlayerEntity> players) {
		List<PrestigeMigration.Plan> plans = new ArrayList<>();
		for (ServerPlayerEntity player : players) {
			// Progression data is initialized before planning so the plan reads the player's data
			// after setup.
			ProgressionSystem.ensureInitialized(player);
			plans.add(PrestigeMigration.plan(player.func_110124_au(), player.func_195047_I_(),
					player.getPersistentData()));
		}
		return writeReport(context, plans);
	}

	private static int dryRunAll(CommandContext<CommandSource> context) {
		MinecraftServer server = context.getSource().func_197028_i();
		List<PrestigeMigration.Plan> plans = new ArrayList<>();
		// Online ids are gathered so planFolder skips their .dat files. Those players are already
		// planned from live data, and skipping them keeps a player from appearing twice.
		Set<UUID> online = new HashSet<>();
		for (ServerPlayerEntity player : server.func_184103_al().func_181057_v()) {
			ProgressionSystem.ensureInitialized(player);
			plans.add(PrestigeMigration.plan(player.func_110124_au(), player.func_195047_I_(),
					player.getPersistentData()));
			online.add(player.func_110124_au());
		}
		List<String> unreadable = new ArrayList<>();
		// Offline players are planned from the server's player-data folder. Files that fail to
		// load are listed separately instead of stopping the run.
		plans.addAll(planFolder(server.func_240776_a_(FolderName.field_237247_c_).toFile(),
				online, server, unreadable));
		// The command result is the number of plans, offline players included.
		int count = writeReport(context, plans);
		if (!unreadable.isEmpty()) {
			reply(context, "Unreadable player files: " + unreadable);
		}
		return count;
	}

	/** Plan every player .dat in a folder, skipping ids in the given set. */
	public static List<PrestigeMigration.Plan> planFolder(File folder, Set<UUID> skip,
			MinecraftServer server, List<String> unreadable) {
		List<PrestigeMigration.Plan> plans = new ArrayList<>();
		// A null folder, or a listFiles call that returns null, yields an empty list rather than
		// an error.
		File[] files = folder == null ? null
				: folder.listFiles((dir, name) -> name.endsWith(".dat"));
		if (files == null) {
			return plans;
		}
		// Sorting by file name keeps the order of the report stable between runs.
		Arrays.sort(files);
		for (File file : files) {
			// This strips the four characters of ".dat", so "<uuid>.dat" becomes "<uuid>". Names
			// that do not parse as a UUID are skipped as non-player files.
			String base = file.getName().substring(0, file.getName().length() - 4);
			UUID id;
			try {
				id = UUID.fromString(base);
			} catch (IllegalArgumentException notAPlayer) {
				continue;
			}
			// A null skip set means every player file is planned.
			if (skip == null || !skip.contains(id)) {
				try {
					// Only the ForgeData compound is passed to the planner, the same compound that
					// getPersistentData returns for an online player.
					CompoundNBT root = CompressedStreamTools.func_244263_a(file);
					plans.add(PrestigeMigration.plan(id, PrestigeMigration.nameOf(server, id),
							root.func_74775_l("ForgeData")));
				} catch (IOException | RuntimeException failure) {
					unreadable.add(file.getName() + " (" + failure.getMessage() + ")");
				}
			}
		}
		return plans;
	}

	private static int writeReport(CommandContext<CommandSource> context,
			List<PrestigeMigration.Plan> plans) {
		MinecraftServer server = context.getSource().func_197028_i();
		String report = PrestigeMigration.report(plans);
		// The .txt and .json reports share one stamp with second resolution, so the pair can be
		// matched.
		String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT)
				.format(new Date());
		// A failed write is only reported; the chat summary below is still sent.
		try {
			Path folder = PrestigeMigration.folder(server);
			Files.createDirectories(folder);
			Files.write(folder.resolve("dryrun-" + stamp + ".txt"),
					report.getBytes(StandardCharsets.UTF_8));
			Files.write(folder.resolve("dryrun-" + stamp + ".json"),
					new GsonBuilder().setPrettyPrinting().create().toJson(PrestigeMigration.reportJson(plans))
							.getBytes(StandardCharsets.UTF_8));
			reply(context, "Dry run written to " + folder.resolve("dryrun-" + stamp + ".txt")
					+ " (nothing was changed).");
		} catch (IOException failure) {
			reply(context, "Dry run could not be written: " + failure.getMessage());
		}
		// \R splits on any line break. At most the first 12 lines are echoed and blank ones are
		// dropped, so fewer than 12 chat lines can appear.
		String[] lines = report.split("\\R");
		for (int index = 0; index < Math.min(lines.length, 12); index++) {
			if (!lines[index].isEmpty()) {
				reply(context, lines[index]);
			}
		}
		return plans.size();
	}

	private static int apply(CommandContext<CommandSource> context,
			Collection<ServerPlayerEntity> players) {
		// The sender's name is passed to each apply as the actor.
		String actor = context.getSource().func_197037_c();
		int applied = 0;
		for (ServerPlayerEntity player : players) {
			PrestigeMigration.Result result = PrestigeMigration.apply(player, actor);
			reply(context, player.func_195047_I_() + ": " + result.outcome
					+ (result.notes.isEmpty() ? "" : " " + result.notes));
			// Only APPLIED outcomes are counted; other outcomes are reported in chat but not
			// counted.
			if (result.outcome == PrestigeMigration.Outcome.APPLIED) {
				applied++;
			}
		}
		return applied;
	}

	private static int arm(CommandContext<CommandSource> context) {
		MinecraftServer server = context.getSource().func_197028_i();
		Armed state = armed(server);
		state.armed = true;
		// A non-empty name in by makes explicit() true, which lets the login hook reset players on
		// non-dedicated servers too. The dirty mark gets the switch saved.
		state.by = context.getSource().func_197037_c();
		state.atMs = System.currentTimeMillis();
		state.func_76185_a();
		IceeramenMod.LOGGER.warn("Prestige reset epoch {} ARMED by {}.", 1, state.by);
		reply(context, "Prestige reset armed: online players are reset now, everyone else at their next login.");
		int applied = 0;
		// The loop runs over a copy of the online list taken at arming. The actor is tagged "arm:"
		// to set these resets apart from login resets.
		for (ServerPlayerEntity player : new ArrayList<>(server.func_184103_al().func_181057_v())) {
			if (PrestigeMigration.apply(player, "arm:" + state.by).outcome
					== PrestigeMigration.Outcome.APPLIED) {
				applied++;
			}
		}
		return reply(context, applied + " online player(s) reset.");
	}

	private static int disarm(CommandContext<CommandSource> context) {
		Armed state = armed(context.getSource().func_197028_i());
		// The by field is kept, but explicit() also requires armed, so it returns false after
		// disarming. The saved flag is false with epoch 1, so the switch stays disarmed after a
		// reload.
		state.armed = false;
		state.func_76185_a();
		return reply(context, "Prestige reset disarmed: no further logins are reset"
				+ " (players already reset stay reset).");
	}

	/**
	 * LOWEST priority makes this run after login handlers registered at higher priorities.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		// Only server-side players are handled. The hook also needs a server, because the switch
		// lives in the overworld's saved data.
		if (!(event.getPlayer() instanceof ServerPlayerEntity)) {
			return;
		}
		ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
		MinecraftServer server = player.func_184102_h();
		if (server == null) {
			return;
		}
		try {
			// The reset runs only while armed, and on non-dedicated servers only when an
			// operator armed it explicitly; otherwise only the veteran Ryo recovery runs.
			if (armed(server).armed && (server.func_71262_S() || armed(server).explicit())) {
				PrestigeMigration.apply(player, "login");
			} else {
				PrestigeMigration.retryVeteranRyo(player);
			}
			// Settle any mastery rewards whose payment failed earlier.
			ShinobiMastery.payPending(player);
		} catch (RuntimeException failure) {
			IceeramenMod.LOGGER.error("Launch progression login hook failed for {}.",
					player.func_195047_I_(), failure);
		}
	}

	// ------------------------------------------------------------------ display modes

	private static int setRank(CommandContext<CommandSource> context, StoryRankAuthority.Mode mode) {
		// The new mode is recorded with the sender's name, and the reply re-reads the description
		// from the server.
		StoryRankAuthority.setMode(context.getSource().func_197028_i(), mode, context.getSource().func_197037_c());
		return reply(context, StoryRankAuthority.describe(context.getSource().func_197028_i()));
	}

	private static int setClans(CommandContext<CommandSource> context, ClanLineAuthority.Mode mode) {
		MinecraftServer server = context.getSource().func_197028_i();
		ClanLineAuthority.setMode(server, mode, context.getSource().func_197037_c());
		// Every online player gets a menu snapshot request so clients pick up the new clan line
		// mode. setRank makes no such request.
		for (ServerPlayerEntity player : server.func_184103_al().func_181057_v()) {
			IceeMenuSnapshotScheduler.request(player, false, "clan line authority");
		}
		return reply(context, ClanLineAuthority.describe(server));
	}

	private static int mastery(CommandContext<CommandSource> context, Collection<ServerPlayerEntity> players)
			throws CommandSyntaxException {
		for (ServerPlayerEntity player : players) {
			// Locale.ROOT fixes the digit grouping. For example, an XP of 12345.6 prints as
			// "12,346" under %,.0f, and rankXp prints grouped under %,d.
			reply(context, String.format(Locale.ROOT,
					"%s: level %d, Shinobi Mastery %d (%,.0f / %,d XP)", player.func_195047_I_(),
					ProgressionSystem.getLevel(player), ShinobiMastery.getRank(player),
					ShinobiMastery.getXp(player), ShinobiMastery.rankXp()));
		}
		return players.size();
	}

	private static int reply(CommandContext<CommandSource> context, String text) {
		// The true flag also passes the message on as operator feedback beyond the sender. The
		// constant 1 lets any command return this call as its result.
		context.getSource().func_197030_a(new StringTextComponent(text), true);
		return 1;
	}

	static Armed armed(MinecraftServer server) {
		// The switch is read from and written to the overworld only, so every dimension sees the
		// same state.
		ServerWorld overworld = server.func_71218_a(World.field_234918_g_);
		if (overworld == null) {
			// The switch is kept in the overworld's saved data; without it there is nowhere
			// to keep it, so fail loudly.
			throw new IllegalStateException("The prestige switch needs the overworld.");
		}
		// This gets the saved data or creates it. A fresh Armed starts armed with an empty by,
		// which is the default that only dedicated servers act on.
		return overworld.func_217481_x().func_215752_a(Armed::new, Armed.NAME);
	}

	/** The overworld world-data switch. */
	public static final class Armed extends WorldSavedData {
		/**
		 * NAME is the key under which the world stores this data.
		 */
		public static final String NAME = "iceeramen_prestige_migration";

		/**
		 * The by field stays empty until an operator arms, which keeps explicit() false for the
		 * default state.
		 */
		boolean armed = true; // armed by default; only dedicated servers act on the default
		String by = "";
		long atMs;

		/** Armed by an operator command (not the dedicated-server default). */
		boolean explicit() {
			// Worked cases: armed with by "" gives false, which is the default. After arm by an
			// operator, it gives true. After disarm, armed is false, so it gives false even though
			// by keeps the name.
			return armed && !by.isEmpty();
		}

		public Armed() {
			super(NAME);
		}

		@Override
		public void func_76184_a(CompoundNBT nbt) {
			// A missing flag means armed by default; a stored flag only arms when it was
			// written for the current epoch.
			armed = !nbt.func_74764_b("armed") || (nbt.func_74767_n("armed")
					&& nbt.func_74762_e("epoch") == 1);
			by = nbt.func_74779_i("armed_by");
			atMs = nbt.func_74763_f("armed_at_ms");
		}

		@Override
		public CompoundNBT func_189551_b(CompoundNBT nbt) {
			nbt.func_74757_a("armed", armed);
			// The epoch is always written as 1, so a flag saved here passes the epoch check in
			// func_76184_a when it is read back.
			nbt.func_74768_a("epoch", 1);
			nbt.func_74778_a("armed_by", by);
			nbt.func_74772_a("armed_at_ms", atMs);
			return nbt;
		}
	}
}
