/*
 * Registers the level-2 /iceboss command tree. Summon kurama places the Kurama boss either about
 * 24 blocks ahead of the caller or at a given position. The clan and site branches pass their
 * arguments straight to EnhancedClanBossSystem and return its result. Both summon paths check
 * permission and KuramaWorldBossPolicy, choose a position approved by KuramaBossSpawnPlacement,
 * and end in createBoss. createBoss creates the entity, checks its collision volume, authorizes it
 * with the policy and adds it to the world, revoking the authorization if adding fails. Tab
 * completion reads site and template ids from EnhancedClanBossSystem and offers short suffixes
 * alongside full ids.
 */
package net.mcreator.iceeramen.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.mcreator.iceeramen.entity.kurama.KuramaBossEntities;
import net.mcreator.iceeramen.entity.kurama.KuramaBossEntity;
import net.mcreator.iceeramen.entity.kurama.KuramaBossSpawnPlacement;
import net.mcreator.iceeramen.systems.bosses.EnhancedClanBossSystem;
import net.mcreator.iceeramen.systems.bosses.KuramaWorldBossPolicy;
import net.minecraft.command.CommandSource;
import net.minecraft.command.Commands;
import net.minecraft.command.arguments.Vec3Argument;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class IceBossCommand {
	private IceBossCommand() {
	}

	@SubscribeEvent
	public static void registerCommands(RegisterCommandsEvent event) {
		// Only the root has the level-2 requirement, and every subcommand is reached through it.
		// Variant text goes to EnhancedClanBossSystem exactly as typed, so that class decides
		// whether a suggested suffix is accepted. Site spawn without a variant passes null.
		event.getDispatcher().register(Commands.func_197057_a("iceboss")
				.requires(source -> source.func_197034_c(2))
				.then(Commands.func_197057_a("summon")
						.then(Commands.func_197057_a("kurama")
								.executes(IceBossCommand::summonAhead)
								.then(Commands.func_197056_a("position", Vec3Argument.func_197301_a())
										.executes(IceBossCommand::summonAt))))
				.then(Commands.func_197057_a("clan")
						.then(Commands.func_197057_a("status")
								.executes(context -> EnhancedClanBossSystem.commandStatus(context.getSource())))
						.then(Commands.func_197057_a("spawn")
								.then(Commands.func_197056_a("variant_id", StringArgumentType.word())
										.suggests(IceBossCommand::suggestClanBossVariants)
										.executes(context -> EnhancedClanBossSystem.commandForceSpawn(
												context.getSource(),
												StringArgumentType.getString(context, "variant_id")))))
						.then(Commands.func_197057_a("clear")
								.executes(context -> EnhancedClanBossSystem.commandClear(context.getSource()))))
				.then(Commands.func_197057_a("site")
						.then(Commands.func_197057_a("list")
								.executes(context -> EnhancedClanBossSystem.commandSiteList(context.getSource())))
						.then(Commands.func_197056_a("site_id", StringArgumentType.word())
								.suggests(IceBossCommand::suggestBossSites)
								.then(Commands.func_197057_a("status")
										.executes(context -> EnhancedClanBossSystem.commandSiteStatus(
												context.getSource(),
												StringArgumentType.getString(context, "site_id"))))
								.then(Commands.func_197057_a("spawn")
										.executes(context -> EnhancedClanBossSystem.commandSiteSpawn(
												context.getSource(),
												StringArgumentType.getString(context, "site_id"),
												null))
										.then(Commands.func_197056_a("variant_id", StringArgumentType.word())
												.suggests(IceBossCommand::suggestSiteBossVariants)
												.executes(context -> EnhancedClanBossSystem.commandSiteSpawn(
														context.getSource(),
														StringArgumentType.getString(context, "site_id"),
														StringArgumentType.getString(context, "variant_id")))))
								.then(Commands.func_197057_a("clear")
										.executes(context -> EnhancedClanBossSystem.commandSiteClear(
												context.getSource(),
												StringArgumentType.getString(context, "site_id")))))));
	}

	private static CompletableFuture<Suggestions> suggestBossSites(
			CommandContext<CommandSource> context,
			SuggestionsBuilder builder) {
		String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
		for (String siteId : EnhancedClanBossSystem.siteIds()) {
			if (remaining.isEmpty() || siteId.startsWith(remaining)) {
				builder.suggest(siteId);
			}
		}
		return builder.buildFuture();
	}

	private static CompletableFuture<Suggestions> suggestSiteBossVariants(
			CommandContext<CommandSource> context,
			SuggestionsBuilder builder) {
		final String siteId;
		// getString throws IllegalArgumentException when site_id is not in the context yet. In
		// that case no variant suggestions are returned.
		try {
			siteId = StringArgumentType.getString(context, "site_id");
		} catch (IllegalArgumentException exception) {
			return builder.buildFuture();
		}
		String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
		for (String fullId : EnhancedClanBossSystem.siteTemplateIds(siteId)) {
			// The suffix is the text after the last underscore, or the whole id if there is none.
			// For example, "a_b_fire" gives "fire".
			int separator = fullId.lastIndexOf('_');
			String suffix = separator < 0 ? fullId : fullId.substring(separator + 1);
			if (remaining.isEmpty() || suffix.startsWith(remaining)) {
				builder.suggest(suffix);
			}
			// Full ids are offered only once something has been typed, so empty input lists just
			// the short suffixes. A prefix that matches both forms yields both.
			if (!remaining.isEmpty() && fullId.startsWith(remaining)) {
				builder.suggest(fullId);
			}
		}
		return builder.buildFuture();
	}

	private static CompletableFuture<Suggestions> suggestClanBossVariants(
			CommandContext<CommandSource> context,
			SuggestionsBuilder builder) {
		String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
		for (String fullId : EnhancedClanBossSystem.templateIds()) {
			// Strips the fixed 19-character "enhanced_clan_boss_" prefix, so
			// "enhanced_clan_boss_x" is suggested as "x". substring throws if an id is shorter
			// than that prefix.
			String suffix = fullId.substring("enhanced_clan_boss_".length());
			if (remaining.isEmpty() || suffix.startsWith(remaining)) {
				builder.suggest(suffix);
			}
			if (!remaining.isEmpty() && fullId.startsWith(remaining)) {
				builder.suggest(fullId);
			}
		}
		return builder.buildFuture();
	}

	private static int summonAhead(CommandContext<CommandSource> context) {
		CommandSource source = context.getSource();
		if (!requirePermission(source)) {
			return 0;
		}
		if (!requireKuramaPolicy(source)) {
			return 0;
		}
		Entity executor = source.func_197022_f();
		// A source with no entity, such as the console, has no position or facing to place the
		// boss ahead of, so it must use the position form.
		if (executor == null) {
			source.func_197021_a(new StringTextComponent("A position is required when /iceboss is run from the server console."));
			return 0;
		}
		ServerWorld world = source.func_197023_e();
		Vector3d look = executor.func_70040_Z();
		// The vertical part of the look vector is dropped so that looking up or down does not
		// shorten the forward distance. A flattened vector measuring below 1.0E-6, as when looking
		// straight up or down, is replaced by +Z, since a zero direction would put every candidate
		// on the caller.
		Vector3d horizontal = new Vector3d(look.field_72450_a, 0.0D, look.field_72449_c);
		if (horizontal.func_189985_c() < 1.0E-6D) {
			horizontal = new Vector3d(0.0D, 0.0D, 1.0D);
		} else {
			horizontal = horizontal.func_72432_b();
		}
		// Rotates the horizontal direction a quarter turn in the horizontal plane: (x, 0, z)
		// becomes (-z, 0, x), so forward (0, 0, 1) gives side (-1, 0, 0).
		Vector3d side = new Vector3d(-horizontal.field_72449_c, 0.0D, horizontal.field_72450_a);
		Vector3d start = executor.func_213303_ch();
		List<Vector3d> candidates = new ArrayList<>();
		int defaultDistance = 24;
		// These loops build 25 candidates. Distances run 24, 21, 27, 18, 30, and for each distance
		// the lateral offsets run 0, +5, -5, +9, -9 along the side vector. The straight-ahead spot
		// 24 blocks out is tried first.
		int[] distances = {defaultDistance, defaultDistance - 3, defaultDistance + 3, defaultDistance - 6, defaultDistance + 6};
		int[] sides = {0, 5, -5, 9, -9};
		for (int distance : distances) {
			for (int lateral : sides) {
				candidates.add(start.func_178787_e(horizontal.func_186678_a(distance)).func_178787_e(side.func_186678_a(lateral)));
			}
		}
		for (Vector3d candidate : candidates) {
			// The first candidate for which findNearbyGround returns a position wins. The
			// remaining candidates are not tried.
			Vector3d safe = KuramaBossSpawnPlacement.findNearbyGround(world, candidate);
			if (safe != null) {
				// The boss's yaw is the executor's field_70177_z plus 180 degrees.
				return createBoss(source, safe, executor.field_70177_z + 180.0F);
			}
		}
		source.func_197021_a(new StringTextComponent("No loaded, world-border-safe clearing with solid ground was found about 24 blocks ahead."));
		return 0;
	}

	private static int summonAt(CommandContext<CommandSource> context) throws CommandSyntaxException {
		CommandSource source = context.getSource();
		if (!requirePermission(source)) {
			return 0;
		}
		if (!requireKuramaPolicy(source)) {
			return 0;
		}
		Vector3d requested = Vec3Argument.func_197300_a(context, "position");
		// The given position is used exactly as typed. It must pass isSpawnSafe, and unlike
		// summonAhead there is no nearby search.
		if (!KuramaBossSpawnPlacement.isSpawnSafe(source.func_197023_e(), requested)) {
			source.func_197021_a(new StringTextComponent("Kurama needs loaded terrain, solid ground across his core, and a large unobstructed visual clearing."));
			return 0;
		}
		Entity executor = source.func_197022_f();
		// Yaw is atan2(dx, dz') in degrees, where dx is target x minus executor x and dz' is
		// executor z minus target z. A target 10 blocks along +x gives atan2(10, 0) = 90, and with
		// no executor the yaw is 0.
		float yaw = executor == null ? 0.0F
				: (float) (Math.atan2(requested.field_72450_a - executor.func_226277_ct_(),
				executor.func_226281_cx_() - requested.field_72449_c) * 180.0D / Math.PI);
		return createBoss(source, requested, yaw);
	}

	private static boolean requirePermission(CommandSource source) {
		// Repeats the root's level-2 requirement inside the summon executors.
		if (source.func_197034_c(2)) {
			return true;
		}
		source.func_197021_a(new StringTextComponent("You need permission level 2 to summon Kurama."));
		return false;
	}

	private static int createBoss(CommandSource source, Vector3d position, float yaw) {
		// Both summon paths end here, so the policy is checked once more right before the entity
		// is created.
		if (!requireKuramaPolicy(source)) {
			return 0;
		}
		ServerWorld world = source.func_197023_e();
		KuramaBossEntity boss = KuramaBossEntities.KURAMA_BOSS.func_200721_a(world);
		if (boss == null) {
			source.func_197021_a(new StringTextComponent("Kurama could not be created."));
			return 0;
		}
		boss.func_70012_b(position.field_72450_a, position.field_72448_b, position.field_72449_c, yaw, 0.0F);
		// Fails when the boss's collision box at the chosen position is obstructed, before
		// anything is authorized or inserted.
		if (!world.func_226665_a__(boss, boss.func_174813_aQ())) {
			source.func_197021_a(new StringTextComponent("Kurama's core collision volume is obstructed."));
			return 0;
		}
		boss.func_70606_j(boss.func_110138_aP());
		// Authorization is given before the insertion attempt and revoked if insertion returns
		// false, so a failed summon leaves no authorization recorded for this boss.
		KuramaWorldBossPolicy.authorizeAdminSummon(world, boss);
		if (!world.func_217376_c(boss)) {
			KuramaWorldBossPolicy.revokeAdminSummon(world, boss);
			source.func_197021_a(new StringTextComponent("Kurama could not be inserted into the world."));
			return 0;
		}
		// The true flag also broadcasts the success to other operators. The failure messages above
		// go only to the caller.
		source.func_197030_a(new StringTextComponent("Summoned Kurama at "
				+ format(position.field_72450_a) + " "
				+ format(position.field_72448_b) + " "
				+ format(position.field_72449_c) + "."), true);
		return 1;
	}

	private static boolean requireKuramaPolicy(CommandSource source) {
		// Whether admin summons are allowed is decided entirely by
		// KuramaWorldBossPolicy.allowsAdminSummon.
		if (KuramaWorldBossPolicy.allowsAdminSummon()) return true;
		source.func_197021_a(new StringTextComponent("Automatic Kurama spawning is disabled; use /iceboss summon kurama."));
		return false;
	}

	private static String format(double value) {
		// Locale.ROOT keeps a dot as the decimal mark whatever the server locale, so 12.34 prints
		// as "12.3" and 7 prints as "7.0".
		return String.format(Locale.ROOT, "%.1f", value);
	}
}
