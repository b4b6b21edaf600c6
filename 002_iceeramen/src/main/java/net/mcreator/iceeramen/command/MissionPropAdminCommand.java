/*
 * Registers the operator-only /iceprops command to list, place and remove mission props. Placing
 * and removing take either an explicit block position or the block the executor looks at within 12
 * blocks. A source without an entity cannot trace a look, so console use needs a position. place
 * checks, in order, that the prop id is known to MissionPropBlocks, that the target is loaded and
 * that it is replaceable, and then sets the block facing the executor. remove first confirms that
 * the block is a mission prop.
 */
package net.mcreator.iceeramen.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.mcreator.iceeramen.systems.items.MissionPropBlocks;
import net.minecraft.block.Block;
import net.minecraft.block.BlockState;
import net.minecraft.command.CommandSource;
import net.minecraft.command.Commands;
import net.minecraft.command.arguments.BlockPosArgument;
import net.minecraft.entity.Entity;
import net.minecraft.util.Direction;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Admin controls for placing and removing mission props. */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class MissionPropAdminCommand {
	/**
	 * These ids are only listed and suggested; whether an id can actually be placed is decided by
	 * MissionPropBlocks.blockForCommand.
	 */
	private static final List<String> PROP_IDS = Arrays.asList("checkpoint_board", "relay_device", "explosive_tag");
	/**
	 * The trace length in blocks; the "12 blocks" in the error messages matches it.
	 */
	private static final double REACH = 12.0D;

	private MissionPropAdminCommand() {
	}

	/** Register the {@code /iceprops} command. */
	@SubscribeEvent
	public static void registerCommands(RegisterCommandsEvent event) {
		// Resulting syntax: "iceprops list", "iceprops place <prop> [position]" and "iceprops
		// remove [position]".
		event.getDispatcher()
				.register(Commands.func_197057_a("iceprops").requires(source -> source.func_197034_c(2))
						.then(Commands.func_197057_a("list").executes(MissionPropAdminCommand::list))
						.then(Commands.func_197057_a("place")
								.then(Commands.func_197056_a("prop", StringArgumentType.word()).suggests(MissionPropAdminCommand::suggestProps)
										.executes(MissionPropAdminCommand::placeTargeted)
										.then(Commands.func_197056_a("position", BlockPosArgument.func_197276_a())
												.executes(MissionPropAdminCommand::placeAt))))
						.then(Commands.func_197057_a("remove").executes(MissionPropAdminCommand::removeTargeted)
								.then(Commands.func_197056_a("position", BlockPosArgument.func_197276_a())
										.executes(MissionPropAdminCommand::removeAt))));
	}

	private static int list(CommandContext<CommandSource> context) {
		context.getSource().func_197030_a(new StringTextComponent("Mission props: " + String.join(", ", PROP_IDS)),
				false);
		// Returns the number of listed ids, currently 3.
		return PROP_IDS.size();
	}

	private static int placeTargeted(CommandContext<CommandSource> context) {
		CommandSource source = context.getSource();
		BlockRayTraceResult hit = trace(source, RayTraceContext.BlockMode.OUTLINE);
		// The result is null when the source has no entity, and MISS when nothing is hit within
		// reach.
		if (hit == null || hit.func_216346_c() == RayTraceResult.Type.MISS) {
			source.func_197021_a(new StringTextComponent("Look at a block within 12 blocks, or provide an exact position."));
			return 0;
		}
		// The prop goes in the neighbouring cell on the hit face. Looking at the top of a block at
		// (10, 64, 5) places it at (10, 65, 5).
		return place(context, hit.func_216350_a().func_177972_a(hit.func_216354_b()));
	}

	private static int placeAt(CommandContext<CommandSource> context) throws CommandSyntaxException {
		return place(context, BlockPosArgument.func_197273_a(context, "position"));
	}

	private static int place(CommandContext<CommandSource> context, BlockPos position) {
		CommandSource source = context.getSource();
		// Both placement paths read the prop id here, so an unknown id fails the same way for
		// either.
		String id = StringArgumentType.getString(context, "prop");
		Block block = MissionPropBlocks.blockForCommand(id);
		if (block == null) {
			source.func_197021_a(new StringTextComponent("Unknown mission prop '" + id + "'. Use /iceprops list."));
			return 0;
		}
		ServerWorld world = source.func_197023_e();
		if (!world.func_175667_e(position)) {
			source.func_197021_a(new StringTextComponent("The target position is not loaded."));
			return 0;
		}
		BlockState current = world.func_180495_p(position);
		// Only a position whose current material is replaceable passes; any other block must be
		// removed first.
		if (!current.func_185904_a().func_76222_j()) {
			source.func_197021_a(new StringTextComponent("The target position is occupied. Remove that block before placing a mission prop."));
			return 0;
		}
		// The prop faces opposite the executor's horizontal facing, that is, toward the executor.
		// A source without an entity gets SOUTH.
		Direction facing = source.func_197022_f() == null ? Direction.SOUTH
				: source.func_197022_f().func_174811_aO().func_176734_d();
		// Setting the value needs the block's state to have MissionPropBlock.FACING.
		BlockState state = block.func_176223_P().func_206870_a(MissionPropBlocks.MissionPropBlock.FACING, facing);
		// Flag 3 notifies neighbours and sends the change to clients. A false return means the
		// block was not changed.
		if (!world.func_180501_a(position, state, 3)) {
			source.func_197021_a(new StringTextComponent("The mission prop could not be placed."));
			return 0;
		}
		source.func_197030_a(new StringTextComponent("Placed " + id + " at " + format(position) + "."), true);
		return 1;
	}

	private static int removeTargeted(CommandContext<CommandSource> context) {
		CommandSource source = context.getSource();
		// Unlike placement, removal targets the hit block itself, not the neighbouring cell.
		BlockRayTraceResult hit = trace(source, RayTraceContext.BlockMode.OUTLINE);
		if (hit == null || hit.func_216346_c() == RayTraceResult.Type.MISS) {
			source.func_197021_a(new StringTextComponent("Look at a mission prop within 12 blocks, or provide its exact position."));
			return 0;
		}
		return remove(source, hit.func_216350_a());
	}

	private static int removeAt(CommandContext<CommandSource> context) throws CommandSyntaxException {
		return remove(context.getSource(), BlockPosArgument.func_197273_a(context, "position"));
	}

	private static int remove(CommandSource source, BlockPos position) {
		ServerWorld world = source.func_197023_e();
		// Only mission prop blocks can be removed this way; any other block leaves the world
		// untouched and returns 0.
		if (!MissionPropBlocks.isMissionProp(world.func_180495_p(position).func_177230_c())) {
			source.func_197021_a(new StringTextComponent("There is no IceeRamen mission prop at " + format(position) + "."));
			return 0;
		}
		world.func_217377_a(position, false);
		source.func_197030_a(new StringTextComponent("Removed the mission prop at " + format(position) + "."), true);
		return 1;
	}

	private static BlockRayTraceResult trace(CommandSource source, RayTraceContext.BlockMode mode) {
		Entity entity = source.func_197022_f();
		if (entity == null)
			return null;
		// The ray starts at the entity's eye position and extends 12 blocks along its look vector.
		// It uses block outline shapes and ignores fluids.
		Vector3d start = entity.func_174824_e(1.0F);
		Vector3d end = start.func_178787_e(entity.func_70040_Z().func_186678_a(REACH));
		return source.func_197023_e()
				.func_217299_a(new RayTraceContext(start, end, mode, RayTraceContext.FluidMode.NONE, entity));
	}

	private static CompletableFuture<Suggestions> suggestProps(CommandContext<CommandSource> context,
			SuggestionsBuilder builder) {
		// Matching is a lower-case prefix match. "RE" suggests relay_device, and an empty argument
		// suggests all three ids.
		String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
		for (String id : PROP_IDS) {
			if (remaining.isEmpty() || id.startsWith(remaining))
				builder.suggest(id);
		}
		return builder.buildFuture();
	}

	private static String format(BlockPos position) {
		return position.func_177958_n() + " " + position.func_177956_o() + " " + position.func_177952_p();
	}
}
