/*
 * Registers the /icedungeon command tree when Forge fires its command registration event. The
 * whole tree, including the node from DungeonRunCommands, is gated by one level-2 check. The
 * status, tp and build/repair handlers read definitions and state from DungeonBuilder and always
 * act on the overworld, whatever dimension the caller is in. Each returns 1 on success and 0 after
 * sending an error or empty result.
 */
package net.mcreator.iceeramen.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.mcreator.iceeramen.systems.dungeons.DungeonBuilder;
import net.mcreator.iceeramen.systems.dungeons.DungeonDefinition;
import net.mcreator.iceeramen.systems.dungeons.run.DungeonRunCommands;
import net.minecraft.command.CommandSource;
import net.minecraft.command.Commands;
import net.minecraft.command.ISuggestionProvider;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * /icedungeon — inspect, warp to and (re)build generated dungeons. OP-only.
 *
 *   status                 per dungeon: state, build progress, version,
 *                          arrival coords
 *   tp <id> [marker]       teleport the caller to a dungeon marker (default
 *                          "arrival"); warns if the dungeon isn't built yet
 *   build <id>             start building the dungeon
 *   build <id> force       start a forced build
 *   repair <id>            start a repair of the dungeon
 *   run ...                subcommands from DungeonRunCommands
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class DungeonCommand {
	private DungeonCommand() {
	}

	@SubscribeEvent
	public static void registerCommands(RegisterCommandsEvent event) {
		// register is package-private and accepts any dispatcher, not only the one from this
		// event.
		register(event.getDispatcher());
	}

	/** Registers the command tree into the given dispatcher. */
	static void register(CommandDispatcher<CommandSource> dispatcher) {
		// The requires check on the root covers every subcommand. "build <id>" passes (false,
		// false), "build <id> force" passes (true, false) and "repair <id>" passes (false, true).
		// No path here sets both flags.
		dispatcher.register(Commands.func_197057_a("icedungeon").requires(s -> s.func_197034_c(2))

				.then(Commands.func_197057_a("status").executes(DungeonCommand::status))

				.then(Commands.func_197057_a("tp")
						.then(Commands.func_197056_a("id", StringArgumentType.word()).suggests(DungeonCommand::suggestIds)
								.executes(ctx -> teleport(ctx, null))
								.then(Commands.func_197056_a("marker", StringArgumentType.word())
										.suggests(DungeonCommand::suggestMarkers)
										.executes(ctx -> teleport(ctx, StringArgumentType.getString(ctx, "marker"))))))

				.then(Commands.func_197057_a("build")
						.then(Commands.func_197056_a("id", StringArgumentType.word())
								.suggests(DungeonCommand::suggestIds).executes(ctx -> build(ctx, false, false))
								.then(Commands.func_197057_a("force").executes(ctx -> build(ctx, true, false)))))

				.then(Commands.func_197057_a("repair")
						.then(Commands.func_197056_a("id", StringArgumentType.word())
								.suggests(DungeonCommand::suggestIds).executes(ctx -> build(ctx, false, true))))

				// Run subcommands from DungeonRunCommands.
				.then(DungeonRunCommands.node()));
	}

	private static ServerWorld overworld(CommandContext<CommandSource> ctx) {
		// Every handler uses this world, so teleports and builds happen in the overworld even when
		// the caller stands in another dimension.
		return ctx.getSource().func_197028_i().func_71218_a(World.field_234918_g_);
	}

	private static int status(CommandContext<CommandSource> ctx) {
		ServerWorld w = overworld(ctx);
		// Returns 0 with a message when no definitions exist. Otherwise it prints one line for
		// each definition and returns 1.
		if (DungeonBuilder.definitions().isEmpty()) {
			ctx.getSource().func_197030_a(new StringTextComponent("No dungeons loaded yet."), false);
			return 0;
		}
		for (DungeonDefinition def : DungeonBuilder.definitions().values()) {
			// A null progress value is left out of the line entirely. A missing arrival marker is
			// shown as "?".
			String progress = DungeonBuilder.progress(def.id);
			DungeonDefinition.Marker arrival = def.marker("arrival", null);
			ctx.getSource().func_197030_a(new StringTextComponent(def.id + " (" + def.title + "): "
					+ DungeonBuilder.status(w, def.id) + (progress == null ? "" : " " + progress) + ", v"
					+ def.version + ", arrival " + (arrival == null ? "?" : arrival.pos.func_229422_x_())), false);
		}
		return 1;
	}

	private static int teleport(CommandContext<CommandSource> ctx, String markerId) {
		String id = StringArgumentType.getString(ctx, "id");
		DungeonDefinition def = DungeonBuilder.definition(id);
		Entity e = ctx.getSource().func_197022_f();
		// A console source or a non-player entity gets the same message as an unknown id.
		if (def == null || !(e instanceof ServerPlayerEntity)) {
			ctx.getSource().func_197021_a(new StringTextComponent("Unknown dungeon or not a player."));
			return 0;
		}
		DungeonDefinition.Marker target = null;
		// An explicit marker picks the first marker in list order whose id matches. Without one,
		// the handler falls back to the definition's "arrival" marker.
		if (markerId != null) {
			for (DungeonDefinition.Marker m : def.markers) {
				if (markerId.equals(m.id)) {
					target = m;
					break;
				}
			}
		} else {
			target = def.marker("arrival", null);
		}
		if (target == null) {
			ctx.getSource().func_197021_a(new StringTextComponent("No marker '" + (markerId == null ? "arrival" : markerId) + "' in " + id + "."));
			return 0;
		}
		// Readiness only triggers a warning. It never blocks the teleport.
		if (!DungeonBuilder.isReady(overworld(ctx), id)) {
			// Warn when the dungeon is not finished building; the teleport still happens.
			ctx.getSource().func_197030_a(new StringTextComponent("Warning: " + id + " is "
					+ DungeonBuilder.status(overworld(ctx), id) + ", not finished building."), false);
		}
		BlockPos p = target.pos;
		((ServerPlayerEntity) e).func_200619_a(overworld(ctx), p.func_177958_n() + 0.5, p.func_177956_o(),
				p.func_177952_p() + 0.5, e.field_70177_z, e.field_70125_A);
		return 1;
	}

	private static int build(CommandContext<CommandSource> ctx, boolean force, boolean repair) {
		String id = StringArgumentType.getString(ctx, "id");
		// The id is checked before starting, so an unknown id never reaches DungeonBuilder.start.
		if (DungeonBuilder.definition(id) == null) {
			ctx.getSource().func_197021_a(new StringTextComponent("Unknown dungeon " + id + "."));
			return 0;
		}
		DungeonBuilder.start(overworld(ctx), id, force, repair);
		ctx.getSource().func_197030_a(
				new StringTextComponent((repair ? "Repairing " : "Building ") + id + "; /icedungeon status shows progress."), true);
		return 1;
	}

	private static CompletableFuture<Suggestions> suggestIds(CommandContext<CommandSource> ctx,
			SuggestionsBuilder b) {
		// Suggests every id in DungeonBuilder.DUNGEON_IDS, regardless of which dungeons are
		// currently loaded.
		return ISuggestionProvider.func_197005_b(DungeonBuilder.DUNGEON_IDS, b);
	}

	private static CompletableFuture<Suggestions> suggestMarkers(CommandContext<CommandSource> ctx,
			SuggestionsBuilder b) {
		// Reads the id typed so far. An unknown id produces no marker suggestions.
		DungeonDefinition def = DungeonBuilder.definition(StringArgumentType.getString(ctx, "id"));
		if (def == null)
			return b.buildFuture();
		List<String> ids = new ArrayList<>();
		for (DungeonDefinition.Marker m : def.markers) {
			// Skips empty marker ids and lists each id once, even when several markers share it.
			if (!m.id.isEmpty() && !ids.contains(m.id))
				ids.add(m.id);
		}
		return ISuggestionProvider.func_197005_b(ids, b);
	}
}
