/*
 * Registers operator chat commands when Forge fires its command-registration event, and routes
 * each command to a handler that changes player progression data. Each root (/iceprogression,
 * /clan, /legendary, /cosmeticshop, /stat, /xpboost, /chakracolor) is a separate Brigadier tree
 * behind the same source predicate. Handlers either loop over an entity-selector target list (CC
 * balance, engagement rewards, chakra color) or look up one online player by name through
 * grantOnline. grantOnline applies a credit lambda, pushes a fresh menu snapshot to that player
 * and echoes the new balance. Each handler returns a count, which Brigadier reports as the
 * command's result.
 */
package net.mcreator.iceeramen.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.mcreator.iceeramen.config.CosmeticShopConfig;
import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.engagement.EngagementRewardsService;
import net.mcreator.iceeramen.systems.progression.ChakraColor;
import net.mcreator.iceeramen.systems.progression.ChakraColorService;
import net.mcreator.iceeramen.systems.progression.HalloweenOutfitSale;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiDnaService;
import net.mcreator.iceeramen.systems.progression.XpBoostService;
import net.minecraft.command.CommandSource;
import net.minecraft.command.Commands;
import net.minecraft.command.ISuggestionProvider;
import net.minecraft.command.arguments.EntityArgument;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TranslationTextComponent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribing the class to the mod's event bus is what makes the static registerCommands run; the
 * class keeps no per-instance state.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ProgressionAdminCommand {
    /**
     * Built on each tab-completion request from the server's current player list, so it only
     * offers names of players online at that moment. These are suggestions only: any word still
     * parses, and grantOnline rejects names that are not online.
     */
    private static final SuggestionProvider<CommandSource> ONLINE_PLAYER_SUGGESTIONS = (ctx, builder) -> ISuggestionProvider.func_197013_a(ctx.getSource().func_197028_i().func_184103_al().func_181057_v().stream().map(p -> p.func_200200_C_().getString()), builder);

    /**
     * Offers every ChakraColor id. The "color" argument is a free word, so setChakraColor must
     * still validate it with findById.
     */
    private static final SuggestionProvider<CommandSource> CHAKRA_COLOR_SUGGESTIONS = (ctx, builder) -> ISuggestionProvider.func_197013_a(Arrays.stream(ChakraColor.values()).map(ChakraColor::getId), builder);
    /**
     * The milestone ids that rewards grant accepts; "all" expands to this whole list in this
     * order.
     */
    private static final List<String> ENGAGEMENT_REWARD_MILESTONES = Arrays.asList("daily_login", "daily_150", "daily_180", "login_streak_7", "weekly_360", "weekly_480", "weekly_consistency");
    /**
     * Repeats the same seven ids plus "all". If one list is edited without the other, suggestions
     * and accepted values drift apart.
     */
    private static final SuggestionProvider<CommandSource> ENGAGEMENT_REWARD_SUGGESTIONS = (ctx, builder) -> ISuggestionProvider.func_197005_b(Arrays.asList("daily_login", "daily_150", "daily_180", "login_streak_7", "weekly_360", "weekly_480", "weekly_consistency", "all"), builder);

    /**
     * Private constructor: the class is a static-only holder and is never instantiated.
     */
    private ProgressionAdminCommand() {}

    /**
     * Event entry point; it only forwards the event's dispatcher to register.
     */
    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * Package-private, so code in the same package can register these trees on any dispatcher
     * without a Forge event.
     */
    static void register(CommandDispatcher<CommandSource> dispatcher) {
        // Builds /iceprogression with addcc <targets> <amount>, rewards grant <milestone>
        // <testInstance> <targets> and rewards complete daily <targets>. The bound of 1 on amount
        // rejects zero and negative values at parse time, and testInstance must lie between 1 and
        // 999999999.
        dispatcher.register(net.minecraft.command.Commands.func_197057_a("iceprogression")
                .requires(source -> source.func_197034_c(2))
                .then(net.minecraft.command.Commands.func_197057_a("addcc")
                        .then(net.minecraft.command.Commands.func_197056_a("targets", EntityArgument.func_197094_d())
                                .then(net.minecraft.command.Commands.func_197056_a("amount", IntegerArgumentType.integer(1))
                                        .executes(ProgressionAdminCommand::addCcAlias))))
                .then(net.minecraft.command.Commands.func_197057_a("rewards")
                        .then(net.minecraft.command.Commands.func_197057_a("grant")
                                .then(net.minecraft.command.Commands.func_197056_a("milestone", StringArgumentType.word())
                                        .suggests(ENGAGEMENT_REWARD_SUGGESTIONS)
                                        .then(net.minecraft.command.Commands.func_197056_a("testInstance", LongArgumentType.longArg(1L, 999999999L))
                                                .then(net.minecraft.command.Commands.func_197056_a("targets", EntityArgument.func_197094_d())
                                                        .executes(ProgressionAdminCommand::grantEngagementReward)))))
                        .then(net.minecraft.command.Commands.func_197057_a("complete")
                                .then(net.minecraft.command.Commands.func_197057_a("daily")
                                        .then(net.minecraft.command.Commands.func_197056_a("targets", EntityArgument.func_197094_d())
                                                .executes(ProgressionAdminCommand::completeDailyEngagementTime))))));
        // /clan reroll grant <username> <amount>; the username is a single word resolved later
        // against online players only.
        dispatcher.register(net.minecraft.command.Commands.func_197057_a("clan")
                .requires(source -> source.func_197034_c(2))
                .then(net.minecraft.command.Commands.func_197057_a("reroll")
                        .then(net.minecraft.command.Commands.func_197057_a("grant")
                                .then(net.minecraft.command.Commands.func_197056_a("username", StringArgumentType.word())
                                        .suggests(ONLINE_PLAYER_SUGGESTIONS)
                                        .then(net.minecraft.command.Commands.func_197056_a("amount", IntegerArgumentType.integer(1))
                                                .executes(ProgressionAdminCommand::grantClanRerolls))))));

        // The sword and weapon branches both execute grantLegendaryWeaponRerolls, so either
        // spelling grants the same legendary weapon credit.
        dispatcher.register(net.minecraft.command.Commands.func_197057_a("legendary")
                .requires(source -> source.func_197034_c(2))
                .then(net.minecraft.command.Commands.func_197057_a("sword")
                        .then(net.minecraft.command.Commands.func_197057_a("reroll")
                                .then(net.minecraft.command.Commands.func_197057_a("grant")
                                        .then(net.minecraft.command.Commands.func_197056_a("username", StringArgumentType.word())
                                                .suggests(ONLINE_PLAYER_SUGGESTIONS)
                                                .then(net.minecraft.command.Commands.func_197056_a("amount", IntegerArgumentType.integer(1))
                                                        .executes(ProgressionAdminCommand::grantLegendaryWeaponRerolls))))))
                .then(net.minecraft.command.Commands.func_197057_a("weapon")
                        .then(net.minecraft.command.Commands.func_197057_a("reroll")
                                .then(net.minecraft.command.Commands.func_197057_a("grant")
                                        .then(net.minecraft.command.Commands.func_197056_a("username", StringArgumentType.word())
                                                .suggests(ONLINE_PLAYER_SUGGESTIONS)
                                                .then(net.minecraft.command.Commands.func_197056_a("amount", IntegerArgumentType.integer(1))
                                                        .executes(ProgressionAdminCommand::grantLegendaryWeaponRerolls)))))));

        // The status branch passes a null mode, which only reports the sale state; open, close and
        // schedule first store that mode. grant and grantweapons credit outfit or weapon rolls
        // respectively.
        dispatcher.register(net.minecraft.command.Commands.func_197057_a("cosmeticshop")
                .requires(source -> source.func_197034_c(2))
                .then(net.minecraft.command.Commands.func_197057_a("halloween")
                        .then(net.minecraft.command.Commands.func_197057_a("status")
                                .executes(ctx -> setHalloweenSale(ctx, null)))
                        .then(net.minecraft.command.Commands.func_197057_a("open")
                                .executes(ctx -> setHalloweenSale(ctx, CosmeticShopConfig.SaleMode.OPEN)))
                        .then(net.minecraft.command.Commands.func_197057_a("close")
                                .executes(ctx -> setHalloweenSale(ctx, CosmeticShopConfig.SaleMode.CLOSED)))
                        .then(net.minecraft.command.Commands.func_197057_a("schedule")
                                .executes(ctx -> setHalloweenSale(ctx, CosmeticShopConfig.SaleMode.SCHEDULE)))
                        .then(net.minecraft.command.Commands.func_197057_a("grant")
                                .then(net.minecraft.command.Commands.func_197056_a("username", StringArgumentType.word())
                                        .suggests(ONLINE_PLAYER_SUGGESTIONS)
                                        .then(net.minecraft.command.Commands.func_197056_a("amount", IntegerArgumentType.integer(1))
                                                .executes(ProgressionAdminCommand::grantHalloweenOutfitRolls))))
                        .then(net.minecraft.command.Commands.func_197057_a("grantweapons")
                                .then(net.minecraft.command.Commands.func_197056_a("username", StringArgumentType.word())
                                        .suggests(ONLINE_PLAYER_SUGGESTIONS)
                                        .then(net.minecraft.command.Commands.func_197056_a("amount", IntegerArgumentType.integer(1))
                                                .executes(ProgressionAdminCommand::grantHalloweenWeaponRolls))))));

        // /stat reset grant <username> <amount> goes through the shared grantOnline path.
        dispatcher.register(net.minecraft.command.Commands.func_197057_a("stat")
                .requires(source -> source.func_197034_c(2))
                .then(net.minecraft.command.Commands.func_197057_a("reset")
                        .then(net.minecraft.command.Commands.func_197057_a("grant")
                                .then(net.minecraft.command.Commands.func_197056_a("username", StringArgumentType.word())
                                        .suggests(ONLINE_PLAYER_SUGGESTIONS)
                                        .then(net.minecraft.command.Commands.func_197056_a("amount", IntegerArgumentType.integer(1))
                                                .executes(ProgressionAdminCommand::grantStatResetTokens))))));

        // /xpboost grant <username> <amount>, again through grantOnline.
        dispatcher.register(net.minecraft.command.Commands.func_197057_a("xpboost")
                .requires(source -> source.func_197034_c(2))
                .then(net.minecraft.command.Commands.func_197057_a("grant")
                        .then(net.minecraft.command.Commands.func_197056_a("username", StringArgumentType.word())
                                .suggests(ONLINE_PLAYER_SUGGESTIONS)
                                .then(net.minecraft.command.Commands.func_197056_a("amount", IntegerArgumentType.integer(1))
                                        .executes(ProgressionAdminCommand::grantXpBoosts)))));

        // /chakracolor set <targets> <color>; the color word is checked in the handler, not by the
        // parser.
        dispatcher.register(net.minecraft.command.Commands.func_197057_a("chakracolor")
                .requires(source -> source.func_197034_c(2))
                .then(net.minecraft.command.Commands.func_197057_a("set")
                        .then(net.minecraft.command.Commands.func_197056_a("targets", EntityArgument.func_197094_d())
                                .then(net.minecraft.command.Commands.func_197056_a("color", StringArgumentType.word())
                                        .suggests(CHAKRA_COLOR_SUGGESTIONS)
                                        .executes(ProgressionAdminCommand::setChakraColor)))));
    }

    /**
     * Adds the same CC amount to every selected player. For example, a selector matching 3 players
     * with amount 50 makes three balance calls of 50 each, reports "Added 50 CC to 3 player(s)."
     * and returns 3. No per-call result is checked, so the message always counts every target.
     */
    private static int addCcAlias(CommandContext<CommandSource> context) throws CommandSyntaxException {
        Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
        int amount = IntegerArgumentType.getInteger(context, "amount");
        // Only a player source gets "operator:" plus its id; the console and any non-player entity
        // source are both recorded as "server_console".
        String actorId = context.getSource().func_197022_f() instanceof ServerPlayerEntity
                ? "operator:" + ((ServerPlayerEntity) context.getSource().func_197022_f()).func_110124_au()
                : "server_console";
        for (ServerPlayerEntity target : targets) {
            BossDropEconomyService.mutateAdminBalance(context.getSource().func_197028_i(),
                    target.func_110124_au(), "cc", amount, false, actorId);
        }
        feedback(context, "Added " + amount + " CC to " + targets.size() + " player(s).");
        return targets.size();
    }

    private static int grantEngagementReward(CommandContext<CommandSource> context)
            throws CommandSyntaxException {
        // Lowercasing with Locale.ROOT lets "Daily_Login" match the list, and keeps the match
        // independent of the server's default locale.
        String milestone = StringArgumentType.getString(context, "milestone")
                .toLowerCase(Locale.ROOT);
        long testInstance = LongArgumentType.getLong(context, "testInstance");
        Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
        // "all" selects the full list, a known id becomes a one-element list, and anything else
        // yields null.
        List<String> selected =
                "all".equals(milestone) ? ENGAGEMENT_REWARD_MILESTONES
                        : ENGAGEMENT_REWARD_MILESTONES.contains(milestone)
                                ? Arrays.asList(milestone) : null;
        // An unknown milestone is reported as an error and returns 0 before any target is touched.
        if (selected == null) {
            context.getSource().func_197021_a(new TranslationTextComponent(
                    "commands.iceeramen.engagement_rewards.unknown_milestone", milestone));
            return 0;
        }

        // The three counters add up over every target-and-milestone pair, not per player.
        int created = 0;
        int replayed = 0;
        int failed = 0;
        for (ServerPlayerEntity target : targets) {
            // Counts only new entitlements for this player, so the personal notice below reflects
            // that player alone.
            int createdForTarget = 0;
            for (String candidate : selected) {
                EngagementRewardsService.OperatorTestEntitlementResult result =
                        EngagementRewardsService.createOperatorTestEntitlement(target,
                                candidate, testInstance);
                // A non-durable result counts as a failure and is neither created nor replayed.
                // The target still receives the state snapshot below.
                if (!result.isDurable()) {
                    failed++;
                    continue;
                }
                // A durable result that was not newly created is counted as replayed.
                if (result.isCreated()) {
                    created++;
                    createdForTarget++;
                } else {
                    replayed++;
                }
            }
            // Sent once per target after all its milestones are processed, whatever their outcome,
            // so the client sees the latest state.
            IceeMenuNetwork.sendEngagementRewardState(target,
                    EngagementRewardsService.createClientSnapshot(target));
            // Players are notified only when at least one entitlement was newly created for them.
            if (createdForTarget > 0) {
                target.func_146105_b(new TranslationTextComponent(
                        "commands.iceeramen.engagement_rewards.target_notice",
                        createdForTarget), false);
            }
        }
        // The operator summary shows the milestone as typed (lowercased), the test instance, the
        // created and replayed totals, and the number of targets.
        context.getSource().func_197030_a(new TranslationTextComponent(
                "commands.iceeramen.engagement_rewards.grant_summary",
                milestone, testInstance, created, replayed, targets.size()), true);
        if (failed > 0) {
            context.getSource().func_197021_a(new TranslationTextComponent(
                    "commands.iceeramen.engagement_rewards.storage_failure", failed));
        }
        // Example: "all" on 2 targets makes 14 attempts; with 10 created, 2 replayed and 2 failed
        // this returns 12. If all 14 fail, it returns 0.
        return failed > 0 && created + replayed == 0 ? 0 : created + replayed;
    }

    /**
     * Completes each target's daily active time through the rewards service and tallies the
     * outcome. Unlike grantEngagementReward, a failed target gets no snapshot and no message.
     */
    private static int completeDailyEngagementTime(
            CommandContext<CommandSource> context) throws CommandSyntaxException {
        Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
        int completed = 0;
        int minted = 0;
        int failed = 0;
        for (ServerPlayerEntity target : targets) {
            EngagementRewardsService.OperatorDailyCompletionResult result =
                    EngagementRewardsService.completeOperatorDailyActiveTime(target);
            // Non-durable completions are counted as failures and skipped entirely, so they add
            // nothing to completed or minted.
            if (!result.isDurable()) {
                failed++;
                continue;
            }
            completed++;
            // minted totals unlocked entitlements across targets; unlocks of 2, 0 and 1 for three
            // players give 3.
            minted += result.getUnlockedEntitlements();
            IceeMenuNetwork.sendEngagementRewardState(target,
                    EngagementRewardsService.createClientSnapshot(target));
            // The player sees the target minutes, their daily and weekly active minutes, and how
            // many entitlements were unlocked.
            target.func_146105_b(new TranslationTextComponent(
                    "commands.iceeramen.engagement_rewards.daily_complete_target",
                    result.getTargetMinutes(),
                    result.getDailyActiveMinutes(),
                    result.getWeeklyActiveMinutes(),
                    result.getUnlockedEntitlements()), false);
        }
        context.getSource().func_197030_a(new TranslationTextComponent(
                "commands.iceeramen.engagement_rewards.daily_complete_summary",
                completed, targets.size(), minted), true);
        // The failure count is sent separately as an error, after the success summary.
        if (failed > 0) {
            context.getSource().func_197021_a(new TranslationTextComponent(
                    "commands.iceeramen.engagement_rewards.daily_complete_failure", failed));
        }
        // Returns only the players whose completion was durable, so a fully failed run yields 0.
        return completed;
    }

    /**
     * The lambda adds the credits, tells the player, then reads the stored count back so
     * grantOnline can echo the resulting balance.
     */
    private static int grantClanRerolls(CommandContext<CommandSource> context) {
        return grantOnline(context, "clan reroll", (target, amount) -> {
            ShinobiDnaService.addClanRollCredits(target, amount);
            target.func_146105_b(new StringTextComponent("Received " + amount + " clan reroll credit(s)."), false);
            return ShinobiDnaService.getClanRollCredits(target);
        });
    }

    /**
     * Shared by the sword and weapon command paths.
     */
    private static int grantLegendaryWeaponRerolls(CommandContext<CommandSource> context) {
        return grantOnline(context, "legendary weapon reroll", (target, amount) -> {
            ShinobiDnaService.addLegendaryWeaponRollCredits(target, amount);
            target.func_146105_b(new StringTextComponent("Received " + amount + " legendary weapon reroll credit(s)."), false);
            return ShinobiDnaService.getLegendaryWeaponRollCredits(target);
        });
    }

    /**
     * Same shape as the other grants, for Halloween outfit roll credits.
     */
    private static int grantHalloweenOutfitRolls(CommandContext<CommandSource> context) {
        return grantOnline(context, "Halloween outfit roll", (target, amount) -> {
            ShinobiDnaService.addHalloweenOutfitRollCredits(target, amount);
            target.func_146105_b(new StringTextComponent("Received " + amount + " Halloween outfit roll credit(s)."), false);
            return ShinobiDnaService.getHalloweenOutfitRollCredits(target);
        });
    }

    /**
     * Same shape again, for Halloween weapon roll credits.
     */
    private static int grantHalloweenWeaponRolls(CommandContext<CommandSource> context) {
        return grantOnline(context, "Halloween weapon roll", (target, amount) -> {
            ShinobiDnaService.addHalloweenWeaponRollCredits(target, amount);
            target.func_146105_b(new StringTextComponent("Received " + amount + " Halloween weapon roll credit(s)."), false);
            return ShinobiDnaService.getHalloweenWeaponRollCredits(target);
        });
    }

    /**
     * A null mode is the status query and changes nothing. Otherwise the mode is stored first, and
     * then every online player gets a snapshot so their menus show the new sale state. It always
     * returns 1.
     */
    private static int setHalloweenSale(CommandContext<CommandSource> context,
            CosmeticShopConfig.SaleMode mode) {
        if (mode != null) {
            CosmeticShopConfig.setHalloweenSaleMode(mode);
            for (ServerPlayerEntity player : context.getSource().func_197028_i().func_184103_al()
                    .func_181057_v()) {
                IceeMenuNetwork.sendSnapshot(player, false);
            }
        }
        // The description is computed from the current wall-clock time, so the status it reports
        // can depend on when the command runs.
        feedback(context, HalloweenOutfitSale.describe(System.currentTimeMillis()));
        return 1;
    }

    /**
     * Same grant shape, backed by ShinobiBuildSystem instead of ShinobiDnaService.
     */
    private static int grantStatResetTokens(CommandContext<CommandSource> context) {
        return grantOnline(context, "stat reset token", (target, amount) -> {
            ShinobiBuildSystem.addStatResetTokens(target, amount);
            target.func_146105_b(new StringTextComponent("Received " + amount + " stat reset token(s)."), false);
            return ShinobiBuildSystem.getStatResetTokens(target);
        });
    }

    /**
     * Grants XP boost activations and returns the boost count read back after the change.
     */
    private static int grantXpBoosts(CommandContext<CommandSource> context) {
        return grantOnline(context, "2x XP boost", (target, amount) -> {
            XpBoostService.addBoostCount(target, amount);
            target.func_146105_b(new StringTextComponent("Received " + amount + " 2x XP boost activation(s)."), false);
            return XpBoostService.getBoostCount(target);
        });
    }

    /**
     * Shared body of every username-based grant. The name is resolved only against online players,
     * the grant runs before the snapshot so the snapshot carries the updated value, and the
     * operator sees the label and balance. Example: /xpboost grant Steve 3, with the getter then
     * reporting 5, prints "Granted 3 2x XP boost credit(s) to Steve (now 5).".
     */
    private static int grantOnline(CommandContext<CommandSource> context, String label, OnlineGrant grant) {
        String username = StringArgumentType.getString(context, "username");
        int amount = IntegerArgumentType.getInteger(context, "amount");
        ServerPlayerEntity target = context.getSource().func_197028_i().func_184103_al().func_152612_a(username);
        // An offline or unknown name goes through the normal feedback path, not the error path,
        // but returns 0 so the command counts as unsuccessful.
        if (target == null) {
            feedback(context, "Player not found or not online: " + username + ".");
            return 0;
        }
        // The lambda both changes the player's data and supplies the balance shown in the message
        // below.
        int balance = grant.apply(target, amount);
        IceeMenuNetwork.sendSnapshot(target, false);
        feedback(context, "Granted " + amount + " " + label + " credit(s) to " + target.func_200200_C_().getString() + " (now " + balance + ").");
        return 1;
    }

    /**
     * Validates the color before changing anything; an unknown id returns 0. Otherwise it sets the
     * base color on every target and returns the number of targets.
     */
    private static int setChakraColor(CommandContext<CommandSource> context) throws CommandSyntaxException {
        Collection<ServerPlayerEntity> targets = EntityArgument.func_197090_e(context, "targets");
        String requestedColor = StringArgumentType.getString(context, "color");
        ChakraColor color = ChakraColor.findById(requestedColor);
        if (color == null) {
            feedback(context, "Unknown chakra color '" + requestedColor + "'.");
            return 0;
        }
        for (ServerPlayerEntity target : targets) {
            ChakraColorService.setBaseColor(target, color);
        }
        feedback(context, "Set persistent chakra color to " + color.getDisplayName()
                + " for " + targets.size() + " player(s).");
        return targets.size();
    }

    /**
     * Sends a plain string with the flag set to true, the same flag the engagement summaries pass.
     */
    private static void feedback(CommandContext<CommandSource> context, String message) {
        context.getSource().func_197030_a(new StringTextComponent(message), true);
    }

    /**
     * Contract for grantOnline callbacks: apply credits amount to target and return the resulting
     * balance, which is used only in the operator's message.
     */
    private interface OnlineGrant {
        int apply(ServerPlayerEntity target, int amount);
    }
}
