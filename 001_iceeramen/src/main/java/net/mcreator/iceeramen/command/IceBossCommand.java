/*
 * Registers the /iceboss command tree. The "summon kurama" branch is handled here and places the
 * boss either ahead of the caller or at a given position. The "clan" and "site" branches forward
 * to EnhancedClanBossSystem, and their tab completion is built from that system's site and
 * template ids. Both summon paths check permission and KuramaWorldBossPolicy, work out a position
 * and yaw, then call createBoss, which checks the policy again, tests collision and adds the
 * entity. Each executor returns 1 on success, or 0 after sending the source a failure message.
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
        // "summon kurama" works on its own (placed ahead of the caller) or with a position. "site
        // <id> spawn" without a variant passes null as the variant, so EnhancedClanBossSystem must
        // accept a missing variant there.
        event.getDispatcher().register(Commands.func_197057_a("iceboss")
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
                                        .executes(context -> EnhancedClanBossSystem.commandForceSpawn(context.getSource(), StringArgumentType.getString(context, "variant_id")))))
                        .then(Commands.func_197057_a("clear")
                                .executes(context -> EnhancedClanBossSystem.commandClear(context.getSource()))))
                .then(Commands.func_197057_a("site")
                        .then(Commands.func_197057_a("list")
                                .executes(context -> EnhancedClanBossSystem.commandSiteList(context.getSource())))
                        .then(Commands.func_197056_a("site_id", StringArgumentType.word())
                                .suggests(IceBossCommand::suggestBossSites)
                                .then(Commands.func_197057_a("status")
                                        .executes(context -> EnhancedClanBossSystem.commandSiteStatus(context.getSource(), StringArgumentType.getString(context, "site_id"))))
                                .then(Commands.func_197057_a("spawn")
                                        .executes(context -> EnhancedClanBossSystem.commandSiteSpawn(context.getSource(), StringArgumentType.getString(context, "site_id"), null))
                                        .then(Commands.func_197056_a("variant_id", StringArgumentType.word())
                                                .suggests(IceBossCommand::suggestSiteBossVariants)
                                                .executes(context -> EnhancedClanBossSystem.commandSiteSpawn(context.getSource(), StringArgumentType.getString(context, "site_id"), StringArgumentType.getString(context, "variant_id")))))
                                .then(Commands.func_197057_a("clear")
                                        .executes(context -> EnhancedClanBossSystem.commandSiteClear(context.getSource(), StringArgumentType.getString(context, "site_id")))))));
    }

    private static java.util.concurrent.CompletableFuture<Suggestions> suggestBossSites(
            CommandContext<CommandSource> context, SuggestionsBuilder builder) {
        // Only the typed text is lowercased; site ids are compared as returned, so a site id with
        // capitals never matches a non-empty prefix.
        String remaining = builder.getRemaining().toLowerCase(java.util.Locale.ROOT);
        for (String siteId : EnhancedClanBossSystem.siteIds()) {
            if (remaining.isEmpty() || siteId.startsWith(remaining)) {
                builder.suggest(siteId);
            }
        }
        return builder.buildFuture();
    }

    private static java.util.concurrent.CompletableFuture<Suggestions> suggestSiteBossVariants(
            CommandContext<CommandSource> context, SuggestionsBuilder builder) {
        String siteId;
        try {
            // While completing, site_id may not have been parsed into the context yet; getString
            // then throws, and no suggestions are offered.
            siteId = StringArgumentType.getString(context, "site_id");
        } catch (IllegalArgumentException exception) {
            return builder.buildFuture();
        }
        String remaining = builder.getRemaining().toLowerCase(java.util.Locale.ROOT);
        for (String fullId : EnhancedClanBossSystem.siteTemplateIds(siteId)) {
            // Offers the part after the last underscore as a short form, e.g. "a_b_storm" gives
            // "storm"; an id with no underscore is offered whole.
            int separator = fullId.lastIndexOf('_');
            String suffix = separator < 0 ? fullId : fullId.substring(separator + 1);
            if (remaining.isEmpty() || suffix.startsWith(remaining)) {
                builder.suggest(suffix);
            }
            // The full id is suggested only once something is typed, so an empty prompt lists just
            // the short forms and not every id twice.
            if (!remaining.isEmpty() && fullId.startsWith(remaining)) {
                builder.suggest(fullId);
            }
        }
        return builder.buildFuture();
    }

    private static java.util.concurrent.CompletableFuture<Suggestions> suggestClanBossVariants(
            CommandContext<CommandSource> context, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase(java.util.Locale.ROOT);
        for (String fullId : EnhancedClanBossSystem.templateIds()) {
            // Cuts the first 19 characters ("enhanced_clan_boss_") whatever they are, so every
            // template id is expected to start with that prefix and be at least that long.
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

    /**
     * Places Kurama about 24 blocks in front of the caller. It tries 25 candidate spots and takes
     * the first one where findNearbyGround returns a position.
     */
    private static int summonAhead(CommandContext<CommandSource> context) {
        CommandSource source = context.getSource();
        if (!requirePermission(source)) {
            return 0;
        }
        if (!requireKuramaPolicy(source)) {
            return 0;
        }

        // Without an entity (e.g. the server console) there is no "ahead", so the caller must use
        // the position form instead.
        Entity executor = source.func_197022_f();
        if (executor == null) {
            source
                    .func_197021_a(new StringTextComponent("A position is required when /iceboss is run from the server console."));
            return 0;
        }

        ServerWorld world = source.func_197023_e();
        Vector3d look = executor.func_70040_Z();
        // Dropping the vertical part keeps the offset level. Looking almost straight up or down
        // leaves a near-zero vector, so +Z is used instead of normalising it.
        Vector3d horizontal = new Vector3d(look.field_72450_a, 0.0D, look.field_72449_c);
        if (horizontal.func_189985_c() < 1e-6D) {
            horizontal = new Vector3d(0.0D, 0.0D, 1.0D);
        } else {
            horizontal = horizontal.func_72432_b();
        }
        // Turns the level facing direction 90 degrees: (x, 0, z) becomes (-z, 0, x), giving the
        // sideways axis for lateral offsets.
        Vector3d side = new Vector3d(-horizontal.field_72449_c, 0.0D, horizontal.field_72450_a);
        Vector3d start = executor.func_213303_ch();
        List<Vector3d> candidates = new ArrayList<Vector3d>();
        int defaultDistance = 24;
        // The spots are tried in order of distance 24, 21, 27, 18, 30. Within each distance the
        // lateral offsets go 0, 5, -5, 9, -9, so the straight-ahead 24-block spot comes first and
        // the spot 30 ahead and 9 to the side comes last.
        int[] distances = { defaultDistance, defaultDistance - 3, defaultDistance + 3, defaultDistance - 6,
                defaultDistance + 6 };
        int[] sides = { 0, 5, -5, 9, -9 };
        for (int distance : distances) {
            for (int lateral : sides) {
                candidates.add(start.func_178787_e(horizontal.func_186678_a(distance))
                        .func_178787_e(side.func_186678_a((double) lateral)));
            }
        }
        for (Vector3d candidate : candidates) {
            Vector3d safe = KuramaBossSpawnPlacement.findNearbyGround(world, candidate);
            if (safe != null) {
                // Adding 180 degrees to the caller's yaw turns the boss to face back toward them.
                return createBoss(source, safe, executor.field_70177_z + 180.0F);
            }
        }
        source.func_197021_a(new StringTextComponent(
                "No loaded, world-border-safe clearing with solid ground was found about 24 blocks ahead."));
        return 0;
    }

    /**
     * Uses the exact requested position; unlike summonAhead it does not search nearby, so an
     * unsafe spot is refused outright.
     */
    private static int summonAt(CommandContext<CommandSource> context) throws CommandSyntaxException {
        CommandSource source = context.getSource();
        if (!requirePermission(source)) {
            return 0;
        }
        if (!requireKuramaPolicy(source)) {
            return 0;
        }
        Vector3d requested = Vec3Argument.func_197300_a(context, "position");
        if (!KuramaBossSpawnPlacement.isSpawnSafe(source.func_197023_e(), requested)) {
            source.func_197021_a(new StringTextComponent(
                    "Kurama needs loaded terrain, solid ground across his core, and a large unobstructed visual clearing."));
            return 0;
        }
        Entity executor = source.func_197022_f();
        // Turns the boss toward the caller. With the caller at the origin, a target at z=10 gives
        // atan2(0, -10) = 180 degrees, and a target at x=10 gives atan2(10, 0) = 90 degrees. From
        // the console the yaw is 0.
        float yaw = executor == null ? 0.0F
                : (float) (Math.atan2(requested.field_72450_a - executor.func_226277_ct_(),
                executor.func_226281_cx_() - requested.field_72449_c) * 180.0D / Math.PI);
        return createBoss(source, requested, yaw);
    }

    /**
     * Sends a refusal message and returns false unless the source has permission level 2.
     */
    private static boolean requirePermission(CommandSource source) {
        if (source.func_197034_c(2)) {
            return true;
        }
        source.func_197021_a(new StringTextComponent("You need permission level 2 to summon Kurama."));
        return false;
    }

    private static int createBoss(CommandSource source, Vector3d position, float yaw) {
        // The policy is checked again here, so every path into creation honours it even if the
        // policy changed after the earlier check.
        if (!requireKuramaPolicy(source)) {
            return 0;
        }
        ServerWorld world = source.func_197023_e();
        KuramaBossEntity boss = (KuramaBossEntity) KuramaBossEntities.KURAMA_BOSS.func_200721_a(world);
        if (boss == null) {
            source.func_197021_a(new StringTextComponent("Kurama could not be created."));
            return 0;
        }
        boss.func_70012_b(position.field_72450_a, position.field_72448_b, position.field_72449_c, yaw, 0.0F);
        // Refuses if the boss's bounding box at the chosen spot collides with anything, even after
        // the placement checks passed.
        if (!world.func_226665_a__(boss, boss.func_174813_aQ())) {
            source.func_197021_a(new StringTextComponent("Kurama's core collision volume is obstructed."));
            return 0;
        }
        // Sets health to its maximum before the entity is added to the world.
        boss.func_70606_j(boss.func_110138_aP());
        world.func_217376_c(boss);
        // The success message is passed with true, so it is also broadcast to other operators, not
        // only the caller.
        source.func_197030_a(new StringTextComponent("Summoned Kurama at " + format(position.field_72450_a) + " "
                + format(position.field_72448_b) + " " + format(position.field_72449_c) + "."), true);
        return 1;
    }

    private static boolean requireKuramaPolicy(CommandSource source) {
        if (KuramaWorldBossPolicy.allowsAdminSummon()) {
            return true;
        }
        source.func_197021_a(new StringTextComponent("Kurama boss spawning is disabled by progression policy."));
        return false;
    }

    /**
     * Root locale keeps the decimal point a dot whatever the server locale, e.g. 12.345 becomes
     * "12.3".
     */
    private static String format(double value) {
        return String.format(java.util.Locale.ROOT, "%.1f", value);
    }
}
