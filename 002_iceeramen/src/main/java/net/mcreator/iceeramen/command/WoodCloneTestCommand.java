/*
 * Registers the operator-only /icewoodclone command tree and turns each branch into a call on
 * YamatoWoodClonePassiveSystem, reporting the outcome back to the command source. Each handler
 * first resolves a player, either from an entity argument or from executingPlayer. A missing
 * player ends the command with a failure message, and the handler clamps any lifetime before
 * delegating. success and failure return 1 and 0 as Brigadier's command result, so every path
 * reports its outcome through exactly one of them.
 */
package net.mcreator.iceeramen.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.mcreator.iceeramen.entity.YamatoWoodCloneEntity;
import net.mcreator.iceeramen.systems.jutsu.YamatoWoodClonePassiveSystem;
import net.mcreator.iceeramen.systems.protection.SpawnProtectionSystem;
import net.minecraft.command.CommandSource;
import net.minecraft.command.Commands;
import net.minecraft.command.arguments.EntityArgument;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class WoodCloneTestCommand {

	/**
	 * Lifetime used by the spawn and spawnhostile branches whenever the lifetimeTicks argument is
	 * omitted.
	 */
	static final int DEFAULT_LIFETIME_TICKS = 200;
	/**
	 * Bounds applied by clampLifetimeTicks; the lifetimeTicks argument is declared as an unbounded
	 * integer, so these two constants are the only range limit on lifetimes.
	 */
	static final int MIN_LIFETIME_TICKS = 20;
	static final int MAX_LIFETIME_TICKS = 12000;

	private WoodCloneTestCommand() {
	}

	@SubscribeEvent
	public static void registerCommands(final RegisterCommandsEvent event) {
		// The single requires predicate calls the source check with level 2 on the root literal,
		// so it gates all four subcommands at once.
		event.getDispatcher().register(Commands.func_197057_a("icewoodclone")
				.requires(source -> source.func_197034_c(2)).then(Commands.func_197057_a("test")
						.executes(context -> test(context, executingPlayer(context)))
						.then(Commands.func_197056_a("player", EntityArgument.func_197096_c())
								.executes(context -> test(context,
										EntityArgument.func_197089_d(context, "player")))))
				.then(Commands.func_197057_a("spawn")
						.executes(context -> spawn(context, executingPlayer(context), DEFAULT_LIFETIME_TICKS))
						.then(Commands.func_197056_a("owner", EntityArgument.func_197096_c())
								.executes(context -> spawn(context, EntityArgument.func_197089_d(context, "owner"),
										DEFAULT_LIFETIME_TICKS))
								.then(Commands.func_197056_a("lifetimeTicks",
										IntegerArgumentType.integer()).executes(context -> spawn(context,
												EntityArgument.func_197089_d(context, "owner"),
												IntegerArgumentType.getInteger(context, "lifetimeTicks"))))))
				.then(Commands.func_197057_a("spawnhostile")
						.executes(context -> spawnHostile(context, executingPlayer(context), DEFAULT_LIFETIME_TICKS))
						.then(Commands.func_197056_a("targetPlayer",
								EntityArgument.func_197096_c())
								.executes(
										context -> spawnHostile(context,
												EntityArgument.func_197089_d(context, "targetPlayer"),
												DEFAULT_LIFETIME_TICKS))
								.then(Commands.func_197056_a("lifetimeTicks",
										IntegerArgumentType.integer())
										.executes(
												context -> spawnHostile(context,
														EntityArgument.func_197089_d(context, "targetPlayer"),
														IntegerArgumentType.getInteger(context, "lifetimeTicks"))))))
				.then(Commands.func_197057_a("clear")
						.executes(context -> clear(context, executingPlayer(context)))
						.then(Commands.func_197056_a("player", EntityArgument.func_197096_c())
								.executes(context -> clear(context,
										EntityArgument.func_197089_d(context, "player"))))));
	}

	/**
	 * Starts a protection test through YamatoWoodClonePassiveSystem.startCommandTest and maps its
	 * result to a message; a null player means the command ran from a non-player source without an
	 * explicit target.
	 */
	private static int test(final CommandContext<CommandSource> context, final ServerPlayerEntity player) {
		if (player == null)
			return failure(context, "A player target is required when this command is run from the console.");
		final YamatoWoodClonePassiveSystem.CommandTestResult result = YamatoWoodClonePassiveSystem
				.startCommandTest(player);
		// Only STARTED counts as success. SESSION_ALREADY_ACTIVE and INVALID_OWNER get specific
		// messages, and any other result falls to the generic rejection in default.
		switch (result) {
		case STARTED:
			return success(context,
					"Started the 40-tick Wood Clone substitution test for " + player.func_146103_bH().getName()
							+ ". Unlocks and cooldown were left unchanged.");
		case SESSION_ALREADY_ACTIVE:
			return failure(context,
					player.func_146103_bH().getName() + " already has an active Wood Clone protection session.");
		case INVALID_OWNER:
			return failure(context, "The selected player is not alive in a server world.");
		default:
			return failure(context, "Wood Clone test spawn was rejected; no test state was committed.");
		}
	}

	/**
	 * Spawns an inspection clone for the owner. A null return from spawnCommandClone is treated as
	 * rejection, and the reported entity number is read from the returned clone.
	 */
	private static int spawn(final CommandContext<CommandSource> context, final ServerPlayerEntity owner,
			final int requestedLifetime) {
		if (owner == null)
			return failure(context, "A player owner is required when this command is run from the console.");
		// Clamping happens here, before the system call, so the lifetime echoed in the message is
		// the one actually passed on; for example, a request of 5 is reported and used as 20.
		final int lifetime = clampLifetimeTicks(requestedLifetime);
		final YamatoWoodCloneEntity clone = YamatoWoodClonePassiveSystem.spawnCommandClone(owner, lifetime);
		if (clone == null)
			return failure(context, "Wood Clone inspection spawn was rejected; no test state was committed.");
		return success(context, "Spawned 50-HP Wood Clone #" + clone.func_145782_y() + " for "
				+ owner.func_146103_bH().getName() + " with a " + lifetime
				+ "-tick lifetime. Owner protection and cooldown were unchanged.");
	}

	/**
	 * Removes command-created clone state for the owner and reports how many clones were removed
	 * and whether protection ended.
	 */
	private static int clear(final CommandContext<CommandSource> context, final ServerPlayerEntity owner) {
		if (owner == null)
			return failure(context, "A player target is required when this command is run from the console.");
		final YamatoWoodClonePassiveSystem.CommandClearResult result = YamatoWoodClonePassiveSystem
				.clearCommandCreated(owner);
		// Failure only when nothing at all was cleared. Removing zero clones while still ending
		// protection counts as success.
		if (result.getRemovedClones() == 0 && !result.endedProtection()) {
			return failure(context,
					"No command-created Wood Clone state exists for " + owner.func_146103_bH().getName() + ".");
		}
		return success(context, "Cleared " + result.getRemovedClones() + " command-created Wood Clone(s) for "
				+ owner.func_146103_bH().getName()
				+ (result.endedProtection() ? " and ended its command-created protection." : "."));
	}

	/**
	 * Spawns a clone hostile to the target. All target preconditions are checked before clamping
	 * or spawning, so a rejected target leaves no state behind.
	 */
	private static int spawnHostile(final CommandContext<CommandSource> context, final ServerPlayerEntity target,
			final int requestedLifetime) {
		if (target == null)
			return failure(context, "A combat target is required when this command is run from the console.");
		// If any of these three target state checks is true, the command is rejected with the
		// message below.
		if (target.func_175149_v() || target.func_184812_l_() || target.func_190530_aW()) {
			return failure(context, "Hostile Wood Clone testing requires " + target.func_146103_bH().getName()
					+ " to be alive in Survival or Adventure mode. Creative, spectator, and invulnerable targets "
					+ "cannot receive the real Wood Arm damage or control.");
		}
		// Checked after the player-state checks, so a target that fails both only sees the
		// game-mode message.
		if (SpawnProtectionSystem.isInsideProtectedSpawn(target)) {
			return failure(context, "Hostile Wood Clone testing cannot start inside protected spawn. Move "
					+ target.func_146103_bH().getName() + " outside the protected area so real damage and control "
					+ "remain legal.");
		}
		final int lifetime = clampLifetimeTicks(requestedLifetime);
		final YamatoWoodCloneEntity clone = YamatoWoodClonePassiveSystem.spawnCommandHostileClone(target, lifetime);
		if (clone == null)
			return failure(context, "Hostile Wood Clone spawn was rejected; no test state was committed.");
		// The same player is reported as both appearance source and combat target because this
		// branch takes only one player argument.
		return success(context, "Spawned hostile 50-HP Wood Clone #" + clone.func_145782_y()
				+ ". Appearance source: " + target.func_146103_bH().getName()
				+ "; combat target: " + target.func_146103_bH().getName()
				+ "; lifetime: " + lifetime + " ticks. Passive unlock, progression, protection, and cooldown were "
				+ "unchanged; normal defenses may still intercept retaliation.");
	}

	/**
	 * Returns null rather than throwing when the source has no entity or a non-player entity,
	 * which is what makes each handler's null check reachable.
	 */
	private static ServerPlayerEntity executingPlayer(final CommandContext<CommandSource> context) {
		final Entity entity = context.getSource().func_197022_f();
		return entity instanceof ServerPlayerEntity ? (ServerPlayerEntity) entity : null;
	}

	/**
	 * Examples: 5 becomes 20, 200 stays 200, and 50000 becomes 12000; negative requests also end
	 * at 20.
	 */
	static int clampLifetimeTicks(final int ticks) {
		return Math.max(MIN_LIFETIME_TICKS, Math.min(MAX_LIFETIME_TICKS, ticks));
	}

	private static int success(final CommandContext<CommandSource> context, final String message) {
		// Sends the message with the second argument true; returning 1 marks one successful
		// execution.
		context.getSource().func_197030_a(new StringTextComponent(message), true);
		return 1;
	}

	private static int failure(final CommandContext<CommandSource> context, final String message) {
		// Sends the message through the source's failure call and returns 0 so the command result
		// reports nothing done.
		context.getSource().func_197021_a(new StringTextComponent(message));
		return 0;
	}
}
