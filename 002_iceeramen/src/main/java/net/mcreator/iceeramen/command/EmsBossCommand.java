/*
 * Registers "/emsboss spawn [position]" for sources that pass the level-2 check. Both branches
 * check permission again, then resolve a position: the caller's own position, or the argument if
 * one is given. Non-finite coordinates are refused. A valid position is passed with the id
 * "ems_uchiha" and the source's world to EnhancedClanBossSystem.commandSiteSpawnAt, whose result
 * becomes the command result.
 */
package net.mcreator.iceeramen.command;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.mcreator.iceeramen.systems.bosses.EnhancedClanBossSystem;
import net.minecraft.command.CommandSource;
import net.minecraft.command.Commands;
import net.minecraft.command.arguments.Vec3Argument;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Operator-only EMS Uchiha boss trigger:
 *
 *     /emsboss spawn [position]
 *
 * Spawning goes through EnhancedClanBossSystem.commandSiteSpawnAt.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class EmsBossCommand {
	private EmsBossCommand() {
	}

	@SubscribeEvent
	public static void registerCommands(RegisterCommandsEvent event) {
		event.getDispatcher().register(Commands.func_197057_a("emsboss").requires(s -> s.func_197034_c(2))
				.then(Commands.func_197057_a("spawn").executes(EmsBossCommand::spawnHere).then(Commands
						.func_197056_a("position", Vec3Argument.func_197301_a()).executes(EmsBossCommand::spawnAt))));
	}

	private static int spawnHere(CommandContext<CommandSource> context) {
		CommandSource source = context.getSource();
		if (!requirePermission(source))
			return 0;
		// Without a position argument, the executing entity's position is used. A console source
		// has no entity, so it is refused with a message.
		Entity entity = source.func_197022_f();
		if (entity == null) {
			source.func_197021_a(
					new StringTextComponent("A position is required when /emsboss is run from the server console."));
			return 0;
		}
		return spawn(source, entity.func_213303_ch());
	}

	private static int spawnAt(CommandContext<CommandSource> context) throws CommandSyntaxException {
		CommandSource source = context.getSource();
		if (!requirePermission(source))
			return 0;
		// A malformed position makes Vec3Argument throw CommandSyntaxException, which is passed on
		// to the dispatcher.
		return spawn(source, Vec3Argument.func_197300_a(context, "position"));
	}

	private static int spawn(CommandSource source, Vector3d position) {
		// Rejects a null position or any NaN or infinite coordinate before a BlockPos is built
		// from the three doubles.
		if (position == null || !Double.isFinite(position.field_72450_a) || !Double.isFinite(position.field_72448_b)
				|| !Double.isFinite(position.field_72449_c)) {
			source.func_197021_a(new StringTextComponent("The EMS boss requires a finite spawn position."));
			return 0;
		}
		return EnhancedClanBossSystem.commandSiteSpawnAt(source, "ems_uchiha", null, source.func_197023_e(),
				new BlockPos(position.field_72450_a, position.field_72448_b, position.field_72449_c));
	}

	private static boolean requirePermission(CommandSource source) {
		// Repeats the level-2 check from requires(). A null source returns false without a
		// message.
		if (source != null && source.func_197034_c(2))
			return true;
		if (source != null)
			source.func_197021_a(new StringTextComponent("You need permission level 2 to spawn the EMS boss."));
		return false;
	}
}
