/*
 * Registers the `/mission` player commands and the permission-gated `/missionadmin` staff
 * commands, and routes each one to the village mission engine, the content registry or the
 * overworld's saved mission data. Player commands mostly read one snapshot compound from
 * `VillageMissionEngine.createSnapshot` and print fields from it. Admin commands either mutate the
 * saved data directly or issue console commands as the sender (the `reload` command and `lp user
 * ... parent` group edits) and then ask the engine to refresh cached membership. Every handler
 * returns a Brigadier result count, usually 1 for success and 0 for refusal. Argument suggestions
 * share one case-insensitive prefix filter.
 */
package net.mcreator.iceeramen.command;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionContent;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionDefinition;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionEngine;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionPermissionService;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionSavedData;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes.VillageId;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionWorldValidation;
import net.minecraft.command.CommandSource;
import net.minecraft.command.Commands;
import net.minecraft.command.arguments.EntityArgument;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Public player commands plus permission-gated staff operations for the village mission framework. */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class VillageMissionCommands {
    /**
     * Static-only holder; the private constructor keeps it from being instantiated.
     */
    private VillageMissionCommands() {
    }

    /** Registers all village mission commands into the dispatcher. */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The player tree needs no permission check, but most of its handlers resolve the sender
        // as a player, so running them from the console fails with a command syntax error. `event
        // register` only suggests enabled live-event missions, though any word is accepted and
        // passed on.
        event.getDispatcher().register(Commands.func_197057_a("mission")
                .then(Commands.func_197057_a("board").executes(VillageMissionCommands::open))
                .then(Commands.func_197057_a("active").executes(VillageMissionCommands::active))
                .then(Commands.func_197057_a("abandon").executes(VillageMissionCommands::abandon))
                .then(Commands.func_197057_a("village").executes(VillageMissionCommands::village))
                .then(Commands.func_197057_a("leaderboard").executes(VillageMissionCommands::leaderboard))
                .then(Commands.func_197057_a("service").executes(VillageMissionCommands::service))
                .then(Commands.func_197057_a("events").executes(VillageMissionCommands::events))
                .then(Commands.func_197057_a("event").then(Commands.func_197057_a("register")
                        .then(Commands.func_197056_a("mission", StringArgumentType.word())
                                .suggests(VillageMissionCommands::suggestEvents).executes(VillageMissionCommands::registerEvent)))));
        // The `requires` predicate gates the whole admin tree, so a sender without
        // `iceeramen.mission.admin` cannot see or run any subcommand. Integer arguments are
        // bounded at parse time: `seconds` is 0 to 604800 (one week), and `points` is 0 to
        // 100000000.
        event.getDispatcher().register(Commands.func_197057_a("missionadmin")
                .requires(source -> VillageMissionPermissionService.has(source, "iceeramen.mission.admin"))
                .then(Commands.func_197057_a("content")
                        .then(Commands.func_197057_a("validate").executes(VillageMissionCommands::validate))
                        .then(Commands.func_197057_a("reload").executes(VillageMissionCommands::reload)))
                .then(Commands.func_197057_a("mission")
                        .then(Commands.func_197057_a("start").then(Commands.func_197056_a("target", EntityArgument.func_197096_c())
                                .then(Commands.func_197056_a("mission", StringArgumentType.word())
                                        .suggests(VillageMissionCommands::suggestAll).executes(VillageMissionCommands::adminStart))))
                        .then(Commands.func_197057_a("complete").then(Commands.func_197056_a("target", EntityArgument.func_197096_c())
                                .then(Commands.func_197056_a("mission", StringArgumentType.word())
                                        .suggests(VillageMissionCommands::suggestAll).executes(VillageMissionCommands::adminComplete)))))
                .then(Commands.func_197057_a("event")
                        .then(Commands.func_197057_a("schedule").then(Commands.func_197056_a("mission", StringArgumentType.word())
                                .suggests(VillageMissionCommands::suggestEvents)
                                .then(Commands.func_197056_a("seconds", IntegerArgumentType.integer(0, 604800))
                                        .executes(VillageMissionCommands::schedule))))
                        .then(Commands.func_197057_a("start").then(Commands.func_197056_a("mission", StringArgumentType.word())
                                .suggests(VillageMissionCommands::suggestEvents).executes(VillageMissionCommands::startEvent)))
                        .then(Commands.func_197057_a("cancel").then(Commands.func_197056_a("mission", StringArgumentType.word())
                                .suggests(VillageMissionCommands::suggestEvents).executes(VillageMissionCommands::cancelEvent))))
                .then(Commands.func_197057_a("cycle")
                        .then(Commands.func_197057_a("inspect").executes(VillageMissionCommands::cycle))
                        .then(Commands.func_197057_a("end").executes(VillageMissionCommands::endCycle)))
                .then(Commands.func_197057_a("score").then(Commands.func_197057_a("set")
                        .then(Commands.func_197056_a("village", StringArgumentType.word())
                                .suggests(VillageMissionCommands::suggestVillages)
                                .then(Commands.func_197056_a("points", IntegerArgumentType.integer(0, 100000000)).executes(VillageMissionCommands::setScore)))))
                .then(Commands.func_197057_a("kage")
                        .then(Commands.func_197057_a("set").then(Commands.func_197056_a("target", EntityArgument.func_197096_c())
                                .then(Commands.func_197056_a("village", StringArgumentType.word())
                                        .suggests(VillageMissionCommands::suggestVillages).executes(VillageMissionCommands::setKage))))
                        .then(Commands.func_197057_a("clear").then(Commands.func_197056_a("target", EntityArgument.func_197096_c())
                                .executes(VillageMissionCommands::clearKage)))
                        .then(Commands.func_197057_a("refresh").then(Commands.func_197056_a("target", EntityArgument.func_197096_c())
                                .executes(VillageMissionCommands::refreshKage))))
                .then(Commands.func_197057_a("location")
                        .then(Commands.func_197057_a("coordinator").then(Commands.func_197056_a("village", StringArgumentType.word())
                                .suggests(VillageMissionCommands::suggestVillages).executes(VillageMissionCommands::setCoordinator))))
                .then(Commands.func_197057_a("lore")
                        .then(Commands.func_197057_a("set").then(Commands.func_197056_a("flag", StringArgumentType.word())
                                .then(Commands.func_197056_a("value", BoolArgumentType.bool()).executes(VillageMissionCommands::setLore))))
                        .then(Commands.func_197057_a("get").executes(VillageMissionCommands::lore)))
                .then(Commands.func_197057_a("diagnostics").executes(VillageMissionCommands::diagnostics)));
    }

    /**
     * Sends the menu snapshot to the sender; the `true` flag is passed through unchanged to the
     * network layer.
     */
    private static int open(CommandContext<CommandSource> context) throws CommandSyntaxException {
        IceeMenuNetwork.sendSnapshot(context.getSource().func_197035_h(), true);
        return 1;
    }

    private static int active(CommandContext<CommandSource> context) throws CommandSyntaxException {
        ServerPlayerEntity player = context.getSource().func_197035_h();
        // Reads the active mission from the same snapshot that is sent to the client menu, so chat
        // and menu agree on what counts as active.
        CompoundNBT snapshot = VillageMissionEngine.createSnapshot(player);
        feedback(context, snapshot.func_74767_n("has_active_mission")
                ? "Active: " + snapshot.func_74779_i("active_mission_id") : "No active village mission.");
        // Returns 0 when nothing is active, so command blocks and `execute store` can branch on
        // the result.
        return snapshot.func_74767_n("has_active_mission") ? 1 : 0;
    }

    /**
     * Looks up the active mission id first, because the engine's abandon call needs an explicit
     * id.
     */
    private static int abandon(CommandContext<CommandSource> context) throws CommandSyntaxException {
        ServerPlayerEntity player = context.getSource().func_197035_h();
        String missionId = VillageMissionEngine.createSnapshot(player).func_74779_i("active_mission_id");
        // An empty id means no active mission; the short-circuit then returns 0 without calling
        // the engine.
        return !missionId.isEmpty() && VillageMissionEngine.abandon(player, missionId) ? 1 : 0;
    }

    private static int village(CommandContext<CommandSource> context) throws CommandSyntaxException {
        CompoundNBT snapshot = VillageMissionEngine.createSnapshot(context.getSource().func_197035_h());
        feedback(context, snapshot.func_74779_i("player_village") + " standing: " + snapshot.func_74762_e("standing")
                + " (" + snapshot.func_74779_i("standing_tier") + ")");
        return 1;
    }

    private static int leaderboard(CommandContext<CommandSource> context) throws CommandSyntaxException {
        // The second argument to the list getter is the NBT element type, and 10 is the compound
        // tag id. Rows stored with any other type would come back as an empty list.
        ListNBT rows = VillageMissionEngine.createSnapshot(context.getSource().func_197035_h()).func_74775_l("leaderboard").func_150295_c("rows", 10);
        for (int index = 0; index < rows.size(); index++) {
            CompoundNBT row = rows.func_150305_b(index);
            feedback(context, row.func_74762_e("place") + ". " + row.func_74779_i("village") + " - " + row.func_74763_f("score")
                    + " points (" + row.func_74762_e("completions") + " completions)");
        }
        // The result is the number of rows printed, so an empty leaderboard yields 0.
        return rows.size();
    }

    private static int service(CommandContext<CommandSource> context) throws CommandSyntaxException {
        CompoundNBT record = VillageMissionEngine.createSnapshot(context.getSource().func_197035_h()).func_74775_l("service_record");
        // Prints the compound's own string form, so the output shows raw NBT rather than formatted
        // text.
        feedback(context, "Service record: " + record);
        return 1;
    }

    private static int events(CommandContext<CommandSource> context) throws CommandSyntaxException {
        ListNBT events = VillageMissionEngine.createSnapshot(context.getSource().func_197035_h()).func_74775_l("events").func_150295_c("rows", 10);
        // The empty message is printed only as a notice; the loop below then runs zero times and
        // the command returns 0.
        if (events.isEmpty()) feedback(context, "No live events are scheduled.");
        for (int index = 0; index < events.size(); index++) {
            CompoundNBT event = events.func_150305_b(index);
            feedback(context, event.func_74779_i("title") + " | " + event.func_74779_i("state")
                    + " | registrations " + event.func_74762_e("registrations"));
        }
        return events.size();
    }

    private static int registerEvent(CommandContext<CommandSource> context) throws CommandSyntaxException {
        // Success depends only on the engine's boolean, and this method prints no feedback of its
        // own.
        return VillageMissionEngine.registerEvent(context.getSource().func_197035_h(), StringArgumentType.getString(context, "mission")) ? 1 : 0;
    }

    /**
     * Combines the content registry's errors with an audit of the overworld. Content and world
     * results appear in one summary line, followed by one line per error entry.
     */
    private static int validate(CommandContext<CommandSource> context) {
        Map<String, String> errors = VillageMissionContent.validationErrors();
        VillageMissionWorldValidation.Audit world = VillageMissionWorldValidation.audit(overworld(context));
        feedback(context, "Village mission content: " + VillageMissionContent.all().size() + " loaded, catalog "
                + VillageMissionContent.catalogHash() + ", " + errors.size() + " validation errors; coordinates "
                + VillageMissionContent.coordinateAuditSummary() + "; world " + world.summary() + '.');
        for (Map.Entry<String, String> entry : errors.entrySet()) feedback(context, entry.getKey() + ": " + entry.getValue());
        // Succeeds only if there are no content errors and the world audit counted zero unsafe
        // entries. Warnings inside the summary therefore do not affect the result.
        return errors.isEmpty() && world.unsafe == 0 ? 1 : 0;
    }

    private static int reload(CommandContext<CommandSource> context) {
        // Dispatches the vanilla `reload` command as the same source, so it runs with that
        // sender's permission level. The reload finishes asynchronously, which is why the message
        // asks for a later validation.
        context.getSource().func_197028_i().func_195571_aL().func_197059_a(context.getSource(), "reload");
        feedback(context, "Resource reload requested; run content validate after completion.");
        return 1;
    }

    /**
     * Starts the mission on the target player; the `true` flag is forwarded as-is to the engine.
     */
    private static int adminStart(CommandContext<CommandSource> context) throws CommandSyntaxException {
        return VillageMissionEngine.start(EntityArgument.func_197089_d(context, "target"),
                StringArgumentType.getString(context, "mission"), true) ? 1 : 0;
    }

    private static int adminComplete(CommandContext<CommandSource> context) throws CommandSyntaxException {
        return VillageMissionEngine.forceComplete(EntityArgument.func_197089_d(context, "target"),
                StringArgumentType.getString(context, "mission")) ? 1 : 0;
    }

    private static int schedule(CommandContext<CommandSource> context) {
        String id = StringArgumentType.getString(context, "mission");
        // `1000L` makes the multiplication long arithmetic before it is added to the epoch
        // millisecond clock. For example, 90 seconds schedules the start at now + 90000 ms.
        long start = System.currentTimeMillis() + IntegerArgumentType.getInteger(context, "seconds") * 1000L;
        // Events are scheduled against the overworld, whichever dimension the sender is in.
        boolean result = VillageMissionEngine.scheduleEvent(overworld(context), id, start);
        feedback(context, result ? "Scheduled " + id + "." : "Unable to schedule " + id + ".");
        return result ? 1 : 0;
    }

    private static int startEvent(CommandContext<CommandSource> context) {
        // Like `cancelEvent`, this relies on the engine for any messaging and only maps its
        // boolean to 1 or 0.
        boolean result = VillageMissionEngine.startEventNow(overworld(context), StringArgumentType.getString(context, "mission"));
        return result ? 1 : 0;
    }

    private static int cancelEvent(CommandContext<CommandSource> context) {
        boolean result = VillageMissionEngine.cancelEvent(overworld(context), StringArgumentType.getString(context, "mission"));
        return result ? 1 : 0;
    }

    private static int cycle(CommandContext<CommandSource> context) {
        VillageMissionSavedData data = VillageMissionSavedData.get(overworld(context));
        // Prints the cycle end as raw epoch milliseconds, with no date formatting.
        feedback(context, "Cycle " + data.cycleIndex() + " | " + data.cycleId() + " | ends " + data.cycleEndMillis());
        return 1;
    }

    private static int endCycle(CommandContext<CommandSource> context) {
        // Passes the current wall-clock time as the forced end of the cycle; what happens after
        // the advance is left to the saved data.
        VillageMissionSavedData.get(overworld(context)).forceCycleEnd(System.currentTimeMillis());
        feedback(context, "Village mission cycle advanced.");
        return 1;
    }

    private static int setScore(CommandContext<CommandSource> context) {
        // `parse` returns null for unknown names, and the command then fails with 0 and no
        // message.
        VillageId village = VillageId.parse(StringArgumentType.getString(context, "village"));
        if (village == null) return 0;
        VillageMissionSavedData.get(overworld(context)).setScore(village, IntegerArgumentType.getInteger(context, "points"));
        return 1;
    }

    /**
     * The sequence is: remove every kage group, add the one for the chosen village, then refresh
     * the engine's cache. This leaves at most one of these groups assigned by this command, and
     * the engine then sees the change.
     */
    private static int setKage(CommandContext<CommandSource> context) throws CommandSyntaxException {
        ServerPlayerEntity target = EntityArgument.func_197089_d(context, "target");
        VillageId village = VillageId.parse(StringArgumentType.getString(context, "village"));
        if (village == null) return 0;
        clearKageGroups(context, target);
        // Maps each named village to its group. Any village other than the five listed falls
        // through to `amekage`.
        String group = village == VillageId.LEAF ? "hokage" : village == VillageId.SAND ? "kazekage"
                : village == VillageId.STONE ? "tsuchikage" : village == VillageId.CLOUD ? "raikage"
                : village == VillageId.MIST ? "mizukage" : "amekage";
        // The group edit runs as an `lp` console command keyed by the player's UUID, issued with
        // the sender's source. Its outcome is not checked, so this command still returns 1.
        context.getSource().func_197028_i().func_195571_aL().func_197059_a(context.getSource(),
                "lp user " + target.func_110124_au() + " parent add " + group);
        // Refreshing after the group edit lets the engine re-read village and kage membership
        // without waiting for its own refresh.
        VillageMissionEngine.refreshMembership(target);
        feedback(context, target.func_146103_bH().getName() + " assigned as " + group + '.');
        return 1;
    }

    /**
     * Removes all kage groups without adding one, then refreshes the engine's membership view.
     */
    private static int clearKage(CommandContext<CommandSource> context) throws CommandSyntaxException {
        ServerPlayerEntity target = EntityArgument.func_197089_d(context, "target");
        clearKageGroups(context, target);
        VillageMissionEngine.refreshMembership(target);
        feedback(context, "Kage groups cleared for " + target.func_146103_bH().getName() + '.');
        return 1;
    }

    /**
     * Only rebuilds the engine's cached membership; no permission groups change.
     */
    private static int refreshKage(CommandContext<CommandSource> context) throws CommandSyntaxException {
        VillageMissionEngine.refreshMembership(EntityArgument.func_197089_d(context, "target"));
        feedback(context, "Village/Kage membership cache refreshed.");
        return 1;
    }

    /**
     * Issues one `parent remove` per name, seven in total, including `rainkage`, which `setKage`
     * never adds. Removing a group the user lacks is simply another dispatched command, and
     * results are ignored.
     */
    private static void clearKageGroups(CommandContext<CommandSource> context, ServerPlayerEntity target) {
        for (String group : new String[]{"hokage", "kazekage", "tsuchikage", "raikage", "mizukage", "amekage", "rainkage"}) {
            context.getSource().func_197028_i().func_195571_aL().func_197059_a(context.getSource(),
                    "lp user " + target.func_110124_au() + " parent remove " + group);
        }
    }

    /**
     * Uses the sender's own position, so this must be run by a player standing at the desired
     * spot.
     */
    private static int setCoordinator(CommandContext<CommandSource> context) throws CommandSyntaxException {
        ServerPlayerEntity player = context.getSource().func_197035_h();
        VillageId village = VillageId.parse(StringArgumentType.getString(context, "village"));
        if (village == null) return 0;
        // Passes the sender's three position coordinates, which are doubles, to the engine.
        VillageMissionEngine.relocateCoordinator(overworld(context), village, player.func_226277_ct_(),
                player.func_226278_cu_(), player.func_226281_cx_());
        feedback(context, village.displayName() + " coordinator location moved to your position; the "
                + "persistent coordinator will be recreated there.");
        return 1;
    }

    /**
     * Stores any flag word with its boolean; flag names are not checked against a known set.
     */
    private static int setLore(CommandContext<CommandSource> context) {
        VillageMissionSavedData.get(overworld(context)).setLoreFlag(StringArgumentType.getString(context, "flag"),
                BoolArgumentType.getBool(context, "value"));
        return 1;
    }

    private static int lore(CommandContext<CommandSource> context) {
        // Prints the lore snapshot's string form as returned by the saved data.
        feedback(context, "Lore flags: " + VillageMissionSavedData.get(overworld(context)).loreSnapshot());
        return 1;
    }

    /**
     * Reports live instance count, loaded definition count and content error count. It always
     * returns 1, even when errors exist, unlike `validate`.
     */
    private static int diagnostics(CommandContext<CommandSource> context) {
        VillageMissionSavedData data = VillageMissionSavedData.get(overworld(context));
        feedback(context, "Village missions: instances=" + data.activeInstances().size()
                + ", definitions=" + VillageMissionContent.all().size()
                + ", contentErrors=" + VillageMissionContent.validationErrors().size());
        return 1;
    }

    /**
     * All saved mission state is read from the overworld, so the data is shared regardless of the
     * sender's dimension.
     */
    private static ServerWorld overworld(CommandContext<CommandSource> context) {
        return context.getSource().func_197028_i().func_71218_a(World.field_234918_g_);
    }

    /**
     * The `false` flag keeps the message from being broadcast to other operators; only the sender
     * sees it.
     */
    private static void feedback(CommandContext<CommandSource> context, String message) {
        context.getSource().func_197030_a(new StringTextComponent(message), false);
    }

    /**
     * Offers every loaded mission id, including disabled and non-event missions, since admin start
     * and complete accept any definition.
     */
    private static CompletableFuture<Suggestions> suggestAll(CommandContext<CommandSource> context, SuggestionsBuilder builder) {
        for (VillageMissionDefinition definition : VillageMissionContent.all()) suggest(builder, definition.id.toString());
        return builder.buildFuture();
    }

    private static CompletableFuture<Suggestions> suggestEvents(CommandContext<CommandSource> context, SuggestionsBuilder builder) {
        // Offers only missions that are both live events and enabled.
        for (VillageMissionDefinition definition : VillageMissionContent.all()) if (definition.liveEvent && definition.enabled) suggest(builder, definition.id.toString());
        return builder.buildFuture();
    }

    private static CompletableFuture<Suggestions> suggestVillages(CommandContext<CommandSource> context, SuggestionsBuilder builder) {
        // Suggests display names; `VillageId.parse` must accept these names for a suggested value
        // to work in `setScore`, `setKage` or `setCoordinator`.
        for (VillageId village : VillageId.values()) suggest(builder, village.displayName());
        return builder.buildFuture();
    }

    /**
     * Offers everything when nothing has been typed yet. Otherwise it does a case-insensitive
     * prefix match using `Locale.ROOT`, so typing `ab` or `AB` both match a value `Abc`, and the
     * original casing is what gets inserted.
     */
    private static void suggest(SuggestionsBuilder builder, String value) {
        if (builder.getRemaining().isEmpty() || value.toLowerCase(Locale.ROOT)
                .startsWith(builder.getRemaining().toLowerCase(Locale.ROOT))) builder.suggest(value);
    }
}
