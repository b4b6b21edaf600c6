/*
 * Runs an operator-only walkthrough of every enabled village mission coordinate. /missiontest
 * builds a sorted itinerary of TestPoints, keeps one TestSession per player in the static SESSIONS
 * map, and teleports the player from point to point with a descriptive title. A tester rod and a
 * recorder compass carry the session's random token and the owner's UUID. The interaction handlers
 * accept them only when both match, then advance the walk or save through
 * VillageMissionCoordinateCorrectionStore. In encounter mode each visit spawns test actors or an
 * objective prop, and their UUIDs are kept for cleanup.
 */
package net.mcreator.iceeramen.systems.villagemissions.testing;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.villagemissions.VillageMissionContent;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionDefinition;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionInteractables;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionObjectivePropEntity;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.command.CommandSource;
import net.minecraft.command.Commands;
import net.minecraft.enchantment.Enchantments;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.play.server.STitlePacket;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Hand;
import net.minecraft.util.RegistryKey;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.registry.Registry;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * All state lives in SESSIONS, a plain static map that is never written to disk, so no session
 * survives a server restart.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class VillageMissionCoordinateTestSystem {
    /**
     * NBT flag written by createTester; isTester requires it together with the matching item type,
     * so an ordinary item of that type never counts as a tool.
     */
    private static final String TESTER_TAG = "IceeRamenMissionCoordinateTester";
    /**
     * NBT flag written by createRecorder and checked by isRecorder, in the same way as the tester
     * flag.
     */
    private static final String RECORDER_TAG = "IceeRamenMissionCoordinateRecorder";
    /**
     * Holds the owning player's UUID string; authorizedSession compares it with the player who
     * clicks, so a tool passed to another player is refused.
     */
    private static final String OWNER_TAG = "Owner";
    /**
     * Holds the session token; a fresh one is minted on each start, so tools left over from an
     * earlier session no longer match.
     */
    private static final String TOKEN_TAG = "Token";
    /**
     * Minimum game-time gap between two accepted uses, tracked separately for advancing and
     * recording. For example, after a use at tick 100, a use at tick 103 is ignored because 3 < 5,
     * while one at tick 105 is accepted.
     */
    private static final int MINIMUM_ADVANCE_INTERVAL_TICKS = 5;
    /**
     * Keyed by player UUID, so a player has at most one session; start removes any existing one
     * before putting the new one.
     */
    private static final Map<UUID, TestSession> SESSIONS = new HashMap<>();

    private VillageMissionCoordinateTestSystem() {
    }

    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        // The requires predicate gates the whole command tree at permission level 2. The point
        // argument of jump is an integer with a minimum of 1, so jump itself only has to check the
        // upper bound.
        event.getDispatcher().register(Commands.func_197057_a("missiontest")
                .requires(source -> source.func_197034_c(2))
                .then(Commands.func_197057_a("start").executes(VillageMissionCoordinateTestSystem::start))
                .then(Commands.func_197057_a("encounter").then(Commands.func_197057_a("start")
                        .executes(context -> start(context, true))))
                .then(Commands.func_197057_a("next").executes(context -> move(context, Move.NEXT)))
                .then(Commands.func_197057_a("previous").executes(context -> move(context, Move.PREVIOUS)))
                .then(Commands.func_197057_a("nextmission").executes(context -> move(context, Move.NEXT_MISSION)))
                .then(Commands.func_197057_a("jump").then(Commands.func_197056_a("point", IntegerArgumentType.integer(1))
                        .executes(VillageMissionCoordinateTestSystem::jump)))
                .then(Commands.func_197057_a("savehere").executes(VillageMissionCoordinateTestSystem::saveHere))
                .then(Commands.func_197057_a("corrections").executes(VillageMissionCoordinateTestSystem::corrections))
                .then(Commands.func_197057_a("status").executes(VillageMissionCoordinateTestSystem::status))
                .then(Commands.func_197057_a("stop").executes(VillageMissionCoordinateTestSystem::stop))
                .then(Commands.func_197057_a("enable").executes(context -> setEnabled(context, true)))
                .then(Commands.func_197057_a("disable").executes(context -> setEnabled(context, false))));
    }

    /**
     * The three interaction handlers share one filter. For a test tool they cancel the event with
     * SUCCESS, so the item's normal use is skipped and only useTool runs. HIGHEST priority places
     * them ahead of lower-priority listeners.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTesterUse(PlayerInteractEvent.RightClickItem event) {
        // Only main-hand clicks on the server side by a server player are handled; client-side
        // copies of the event return at once.
        if (event.getHand() != Hand.MAIN_HAND || event.getWorld().field_72995_K
                || !(event.getPlayer() instanceof ServerPlayerEntity)) {
            return;
        }
        ItemStack stack = event.getItemStack();
        if (!isTestTool(stack)) {
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(ActionResultType.SUCCESS);
        useTool((ServerPlayerEntity) event.getPlayer(), stack);
    }

    /**
     * Same handling when the click targets a block, so a tool used while looking at a block still
     * drives the test instead of using the block.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTesterBlockUse(PlayerInteractEvent.RightClickBlock event) {
        if (event.getHand() != Hand.MAIN_HAND || event.getWorld().field_72995_K
                || !(event.getPlayer() instanceof ServerPlayerEntity)) {
            return;
        }
        ItemStack stack = event.getItemStack();
        if (!isTestTool(stack)) {
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(ActionResultType.SUCCESS);
        useTool((ServerPlayerEntity) event.getPlayer(), stack);
    }

    /**
     * Same handling for clicks on an entity, so test tools also work while aiming at spawned test
     * actors.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTesterEntityUse(PlayerInteractEvent.EntityInteract event) {
        if (event.getHand() != Hand.MAIN_HAND || event.getWorld().field_72995_K
                || !(event.getPlayer() instanceof ServerPlayerEntity)) {
            return;
        }
        ItemStack stack = event.getItemStack();
        if (!isTestTool(stack)) {
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(ActionResultType.SUCCESS);
        useTool((ServerPlayerEntity) event.getPlayer(), stack);
    }

    /**
     * Handles one tool use. A failed authorization deletes every test tool the player carries
     * rather than just ignoring the click; causes include lost permission, disabled testing, no
     * session, a stale token or another owner. The recorder saves under its own timer and the rod
     * moves under a separate one, so recording never delays the next advance.
     */
    private static void useTool(ServerPlayerEntity player, ItemStack stack) {
        TestSession session = authorizedSession(player, stack);
        if (session == null) {
            removeTesterItems(player);
            return;
        }
        if (isRecorder(stack)) {
            // World game time in ticks; the gap check works on differences only, so the absolute
            // value does not matter.
            long now = player.func_71121_q().func_82737_E();
            if (now - session.lastRecordTick < MINIMUM_ADVANCE_INTERVAL_TICKS) {
                return;
            }
            session.lastRecordTick = now;
            saveCurrent(player, session);
            return;
        }
        long now = player.func_71121_q().func_82737_E();
        if (now - session.lastAdvanceTick < MINIMUM_ADVANCE_INTERVAL_TICKS) {
            return;
        }
        session.lastAdvanceTick = now;
        // The player's movement state picks the direction: the first check steps back one point,
        // the second skips to the next mission, and otherwise the walk advances by one point.
        if (player.func_225608_bj_()) {
            move(player, session, Move.PREVIOUS);
        } else if (player.func_70051_ag()) {
            move(player, session, Move.NEXT_MISSION);
        } else {
            move(player, session, Move.NEXT);
        }
    }

    /**
     * Sessions are never restored on login, so any tools still in the inventory could never
     * authorize; they are removed up front.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            removeTesterItems((ServerPlayerEntity) event.getPlayer());
        }
    }

    /**
     * Logging out drops the session, removes its spawned preview entities and strips the tools.
     * cleanupPreview tolerates a null session when none was active.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayerEntity)) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
        TestSession session = SESSIONS.remove(player.func_110124_au());
        cleanupPreview(player, session);
        removeTesterItems(player);
    }

    /**
     * Throwing a test tool out of the inventory is blocked by cancelling the toss event.
     */
    @SubscribeEvent
    public static void onTesterToss(ItemTossEvent event) {
        if (!isTestTool(event.getEntityItem().func_92059_d())) {
            return;
        }
        event.setCanceled(true);
    }

    /**
     * Plain start subcommand; it runs the same code as the encounter variant with encounter mode
     * off.
     */
    private static int start(CommandContext<CommandSource> context) throws CommandSyntaxException {
        return start(context, false);
    }

    /**
     * Checks run in order: the world setting must be enabled, then the itinerary must be
     * non-empty. After that, any earlier session and its preview entities are discarded and old
     * tools removed before a new token is minted, so only the new pair of items can drive the
     * session.
     */
    private static int start(CommandContext<CommandSource> context, boolean encounterMode) throws CommandSyntaxException {
        // The declared CommandSyntaxException comes from this lookup when the command source is
        // not a player.
        ServerPlayerEntity player = context.getSource().func_197035_h();
        VillageMissionCoordinateTestSavedData data = VillageMissionCoordinateTestSavedData.get(player.func_71121_q());
        if (!data.isEnabled()) {
            feedback(context.getSource(), "Mission coordinate testing is disabled for this world.");
            return 0;
        }
        List<TestPoint> itinerary = buildItinerary();
        if (itinerary.isEmpty()) {
            feedback(context.getSource(), "No enabled mission coordinates are loaded. Run /missionadmin content validate first.");
            return 0;
        }
        // The previous session is gone from here on, even if the inventory check below fails, so a
        // failed restart leaves the player with no session at all.
        TestSession previous = SESSIONS.remove(player.func_110124_au());
        cleanupPreview(player, previous);
        removeTesterItems(player);
        String token = UUID.randomUUID().toString();
        ItemStack tester = createTester(player, token);
        ItemStack recorder = createRecorder(player, token);
        // Each tool needs its own free slot. If the rod fits but the compass does not, the rod is
        // taken back out, so the player never holds a tool without a live session.
        if (!player.field_71071_by.func_70441_a(tester)) {
            feedback(context.getSource(), "Free two inventory slots before starting the coordinate test.");
            return 0;
        }
        if (!player.field_71071_by.func_70441_a(recorder)) {
            removeTesterItems(player);
            feedback(context.getSource(), "Free two inventory slots before starting the coordinate test.");
            return 0;
        }
        // The catalog hash is captured now. move and saveCurrent compare it with the live value
        // and end the session when content changed in between, since indexes and stable keys could
        // then point at different coordinates.
        TestSession session = new TestSession(token, VillageMissionContent.catalogHash(), itinerary, encounterMode);
        SESSIONS.put(player.func_110124_au(), session);
        feedback(context.getSource(), (encounterMode ? "Live encounter test" : "Coordinate test") + " started: " + missionCount(itinerary) + " missions and "
                + itinerary.size() + " points. Use the tester rod to navigate and right-click the recorder compass to save your current location for this point.");
        // Teleports to the first point (index 0) right away.
        visit(player, session);
        return 1;
    }

    /**
     * Command wrapper that returns 0 when no usable session exists or the move ended the session
     * because of changed content.
     */
    private static int move(CommandContext<CommandSource> context, Move move) throws CommandSyntaxException {
        ServerPlayerEntity player = context.getSource().func_197035_h();
        TestSession session = activeSession(player, context.getSource());
        if (session == null) {
            return 0;
        }
        return move(player, session, move) ? 1 : 0;
    }

    /**
     * Updates the index and visits the new point; completing the walk also returns true. PREVIOUS
     * clamps at 0, so on point 1 it revisits point 1. NEXT_MISSION scans past points of the
     * current mission: with missions A, A, B at index 0 it lands on index 2. When no later point
     * or mission exists, both NEXT and NEXT_MISSION complete the session instead of wrapping
     * around.
     */
    private static boolean move(ServerPlayerEntity player, TestSession session, Move move) {
        if (!session.catalogHash.equals(VillageMissionContent.catalogHash())) {
            endSession(player, "Mission content changed; restart the coordinate test.");
            return false;
        }
        if (move == Move.PREVIOUS) {
            session.index = Math.max(0, session.index - 1);
        } else if (move == Move.NEXT_MISSION) {
            String currentMission = session.points.get(session.index).mission.id.toString();
            int next = session.index + 1;
            while (next < session.points.size() && currentMission.equals(session.points.get(next).mission.id.toString())) {
                next++;
            }
            if (next >= session.points.size()) {
                return complete(player, session);
            }
            session.index = next;
        } else {
            if (session.index + 1 >= session.points.size()) {
                return complete(player, session);
            }
            session.index++;
        }
        visit(player, session);
        return true;
    }

    /**
     * Selects a 1-based point. With 12 points, "jump 12" sets index 11, "jump 13" is refused, and
     * values below 1 never reach this code.
     */
    private static int jump(CommandContext<CommandSource> context) throws CommandSyntaxException {
        ServerPlayerEntity player = context.getSource().func_197035_h();
        TestSession session = activeSession(player, context.getSource());
        if (session == null) {
            return 0;
        }
        int point = IntegerArgumentType.getInteger(context, "point");
        if (point > session.points.size()) {
            feedback(context.getSource(), "Point must be between 1 and " + session.points.size() + ".");
            return 0;
        }
        session.index = point - 1;
        visit(player, session);
        return 1;
    }

    /**
     * Reports the current point, or only the enabled flag when no session exists. It does not
     * check permission or the enabled flag before reading the session. The live-actor count is the
     * number of UUIDs the session tracks, including a prop.
     */
    private static int status(CommandContext<CommandSource> context) throws CommandSyntaxException {
        ServerPlayerEntity player = context.getSource().func_197035_h();
        TestSession session = SESSIONS.get(player.func_110124_au());
        VillageMissionCoordinateTestSavedData data = VillageMissionCoordinateTestSavedData.get(player.func_71121_q());
        if (session == null) {
            feedback(context.getSource(), "Mission coordinate testing is " + (data.isEnabled() ? "enabled" : "disabled") + "; no test is active.");
            return 0;
        }
        TestPoint point = session.points.get(session.index);
        feedback(context.getSource(), "Point " + (session.index + 1) + "/" + session.points.size()
                + ": " + point.mission.title + " | " + point.coordinateType + " | "
                + formatPosition(point.point) + (session.encounterMode ? " | live actors: " + session.spawnedActors.size() : ""));
        return 1;
    }

    /**
     * Returns 0 without any message when the player has no session.
     */
    private static int stop(CommandContext<CommandSource> context) throws CommandSyntaxException {
        ServerPlayerEntity player = context.getSource().func_197035_h();
        if (!SESSIONS.containsKey(player.func_110124_au())) {
            return 0;
        }
        endSession(player, "Mission coordinate test stopped.");
        return 1;
    }

    /**
     * Command form of the recorder; it shares saveCurrent with the recorder's click path.
     */
    private static int saveHere(CommandContext<CommandSource> context) throws CommandSyntaxException {
        ServerPlayerEntity player = context.getSource().func_197035_h();
        TestSession session = activeSession(player, context.getSource());
        if (session == null) {
            return 0;
        }
        return saveCurrent(player, session) ? 1 : 0;
    }

    /**
     * Reports how many corrections the store holds for this player and where the file lives. An
     * IOException from the store becomes a failure message instead of a command error.
     */
    private static int corrections(CommandContext<CommandSource> context) throws CommandSyntaxException {
        ServerPlayerEntity player = context.getSource().func_197035_h();
        try {
            int count = VillageMissionCoordinateCorrectionStore.count(player);
            feedback(context.getSource(), count + " saved mission coordinate correction(s): "
                    + VillageMissionCoordinateCorrectionStore.path(player));
            return 1;
        } catch (IOException exception) {
            feedback(context.getSource(), "Could not read the mission coordinate correction file: " + exception.getMessage());
            return 0;
        }
    }

    /**
     * Hands the current TestPoint's identity, source indexes and listed point to the store
     * together with the player, and reports the SaveResult. Permission or disabled-testing
     * failures return false with no message, because this is also reached silently from the
     * recorder.
     */
    private static boolean saveCurrent(ServerPlayerEntity player, TestSession session) {
        if (!player.func_211513_k(2) || !VillageMissionCoordinateTestSavedData.get(player.func_71121_q()).isEnabled()) {
            return false;
        }
        // A reloaded catalog could make the stable key refer to a different coordinate, so nothing
        // is saved and the session ends.
        if (!session.catalogHash.equals(VillageMissionContent.catalogHash())) {
            endSession(player, "Mission content changed; restart the coordinate test before recording corrections.");
            return false;
        }
        TestPoint current = session.points.get(session.index);
        try {
            VillageMissionCoordinateCorrectionStore.SaveResult result = VillageMissionCoordinateCorrectionStore.save(
                    player,
                    session.catalogHash,
                    current.stableKey,
                    current.mission.id.toString(),
                    current.mission.title,
                    current.mission.village.name(),
                    current.mission.rank.name(),
                    current.objective.id,
                    current.coordinateType,
                    current.field,
                    current.sourceIndex,
                    current.actorIndex,
                    current.actorKey,
                    current.point);
            // replaced tells whether an existing correction for the same point was overwritten or
            // a new one was added; the message also shows the stored coordinates and the running
            // total.
            String action = result.replaced ? "Updated" : "Saved";
            player.func_146105_b(new StringTextComponent(action + " correction for " + current.mission.title
                    + " at " + result.x + ", " + result.y + ", " + result.z
                    + " (" + result.totalCorrections + " total)").func_240699_a_(TextFormatting.GREEN), true);
            return true;
        } catch (IOException exception) {
            player.func_146105_b(new StringTextComponent("Correction was not saved: " + exception.getMessage())
                    .func_240699_a_(TextFormatting.RED), false);
            return false;
        }
    }

    /**
     * Stores the per-world flag. Disabling ends each online player's session with full cleanup, or
     * strips stray tools from players without one. It then clears the map, so sessions whose
     * players were not in the list are dropped as well.
     */
    private static int setEnabled(CommandContext<CommandSource> context, boolean enabled) {
        ServerWorld world = context.getSource().func_197023_e();
        VillageMissionCoordinateTestSavedData.get(world).setEnabled(enabled);
        if (!enabled) {
            // Iterates over a copy of the player list while endSession and item removal change the
            // players.
            for (ServerPlayerEntity player : new ArrayList<>(context.getSource().func_197028_i().func_184103_al().func_181057_v())) {
                if (SESSIONS.containsKey(player.func_110124_au())) {
                    endSession(player, "Mission coordinate testing was disabled.");
                } else {
                    removeTesterItems(player);
                }
            }
            SESSIONS.clear();
        }
        feedback(context.getSource(), "Mission coordinate testing " + (enabled ? "enabled" : "disabled") + ".");
        return 1;
    }

    /**
     * Command-side lookup. Permission level 2 and the enabled flag are rechecked on every call and
     * fail silently; only a missing session produces a message.
     */
    private static TestSession activeSession(ServerPlayerEntity player, CommandSource source) {
        if (!player.func_211513_k(2) || !VillageMissionCoordinateTestSavedData.get(player.func_71121_q()).isEnabled()) {
            return null;
        }
        TestSession session = SESSIONS.get(player.func_110124_au());
        if (session == null) {
            feedback(source, "No coordinate test is active. Use /missiontest start.");
        }
        return session;
    }

    /**
     * Item-side lookup. Beyond the permission and enabled checks, the stack's Token must equal the
     * session token and its Owner must equal the clicking player's UUID; otherwise the result is
     * null and useTool strips the tools.
     */
    private static TestSession authorizedSession(ServerPlayerEntity player, ItemStack stack) {
        if (!player.func_211513_k(2) || !VillageMissionCoordinateTestSavedData.get(player.func_71121_q()).isEnabled()) {
            return null;
        }
        TestSession session = SESSIONS.get(player.func_110124_au());
        if (session == null || !session.token.equals(stack.func_196082_o().func_74779_i(TOKEN_TAG))) {
            return null;
        }
        return player.func_110124_au().toString().equals(stack.func_196082_o().func_74779_i(OWNER_TAG)) ? session : null;
    }

    /**
     * Disabled missions are skipped. The rest are sorted by village order, then rank order, then
     * id string, so each mission's points sit next to each other; NEXT_MISSION and missionCount
     * rely on that grouping. Each objective contributes its route points first, then its own spawn
     * points, then every actor's spawn points in list order.
     */
    private static List<TestPoint> buildItinerary() {
        List<VillageMissionDefinition> missions = new ArrayList<>();
        for (VillageMissionDefinition mission : VillageMissionContent.all()) {
            if (mission.enabled) {
                missions.add(mission);
            }
        }
        missions.sort(Comparator.comparingInt((VillageMissionDefinition mission) -> villageOrder(mission.village))
                .thenComparingInt(mission -> rankOrder(mission.rank))
                .thenComparing(mission -> mission.id.toString()));
        List<TestPoint> points = new ArrayList<>();
        for (VillageMissionDefinition mission : missions) {
            for (VillageMissionDefinition.Objective objective : mission.objectives) {
                for (int index = 0; index < objective.route.size(); index++) {
                    // Route entries use a 1-based coordinateIndex for display and a 0-based
                    // sourceIndex for the store. An actorIndex of -1 marks a point that belongs to
                    // no actor, and the stable key has the form mission|objective|route|index.
                    points.add(new TestPoint(
                            mission,
                            objective,
                            objective.route.get(index),
                            routeType(objective.type),
                            index + 1,
                            objective.route.size(),
                            false,
                            "route",
                            index,
                            -1,
                            "",
                            mission.id + "|" + objective.id + "|route|" + index));
                }
                // Objective-level spawn points are flagged as spawn entries, which makes visit
                // always draw the particle marker for them.
                for (int index = 0; index < objective.spawnPoints.size(); index++) {
                    points.add(new TestPoint(
                            mission,
                            objective,
                            objective.spawnPoints.get(index),
                            "ENEMY SPAWN",
                            index + 1,
                            objective.spawnPoints.size(),
                            true,
                            "spawnPoints",
                            index,
                            -1,
                            "",
                            mission.id + "|" + objective.id + "|spawnPoints|" + index));
                }
                for (int actorIndex = 0; actorIndex < objective.actors.size(); actorIndex++) {
                    VillageMissionDefinition.ActorSpec actor = objective.actors.get(actorIndex);
                    for (int index = 0; index < actor.spawnPoints.size(); index++) {
                        // Only the role "hostile" is labelled an enemy spawn; any other role,
                        // including a missing one, is labelled a mission NPC spawn. The label then
                        // gets the actor key appended.
                        String type = "hostile".equals(actor.role)
                                ? "ENEMY SPAWN"
                                : "MISSION NPC SPAWN";
                        // The stable key adds the actor index before the spawn index, for example
                        // mission|objective|actors|1|spawnPoints|0, so two actors with the same
                        // spawn index stay distinct.
                        points.add(new TestPoint(
                                mission,
                                objective,
                                actor.spawnPoints.get(index),
                                type + " - " + actor.key,
                                index + 1,
                                actor.spawnPoints.size(),
                                true,
                                "actorSpawnPoints",
                                index,
                                actorIndex,
                                actor.key,
                                mission.id + "|" + objective.id + "|actors|" + actorIndex + "|spawnPoints|" + index));
                    }
                }
            }
        }
        return points;
    }

    /**
     * Maps the objective type to the label shown in titles and saved with corrections. ELIMINATE
     * and DEFEND share one label, and any type not listed falls back to a generic route label.
     */
    private static String routeType(VillageMissionTypes.ObjectiveType type) {
        if (type == VillageMissionTypes.ObjectiveType.ESCORT) {
            return "ESCORT ROUTE";
        }
        if (type == VillageMissionTypes.ObjectiveType.INTERACT) {
            return "INTERACTION POINT";
        }
        if (type == VillageMissionTypes.ObjectiveType.CAPTURE) {
            return "CAPTURE LOCATION";
        }
        if (type == VillageMissionTypes.ObjectiveType.DELIVER) {
            return "DELIVERY ROUTE";
        }
        if (type == VillageMissionTypes.ObjectiveType.ELIMINATE
                || type == VillageMissionTypes.ObjectiveType.DEFEND) {
            return "ENCOUNTER LOCATION";
        }
        if (type == VillageMissionTypes.ObjectiveType.PVP) {
            return "PVP LOCATION";
        }
        return "ROUTE / DESTINATION";
    }

    /**
     * Removes the previous point's actors and prop before anything new spawns. An unavailable
     * dimension ends the whole session rather than skipping the point.
     */
    private static void visit(ServerPlayerEntity player, TestSession session) {
        cleanupPreview(player, session);
        TestPoint current = session.points.get(session.index);
        ServerWorld destination = worldFor(player, current.point.dimension);
        if (destination == null) {
            endSession(player, "The dimension for point " + (session.index + 1)
                    + " is unavailable: " + current.point.dimension);
            return;
        }
        // The player is dismounted, and motion and fall distance are cleared both before and after
        // the teleport. This stops momentum or fall damage from carrying over. The target is the
        // block centre (x + 0.5, z + 0.5), 0.1 above y, keeping the current yaw and pitch.
        player.func_184210_p();
        player.func_213293_j(0.0D, 0.0D, 0.0D);
        player.field_70143_R = 0.0F;
        player.func_200619_a(destination, current.point.x + 0.5D, current.point.y + 0.1D,
                current.point.z + 0.5D, player.field_70177_z, player.field_70125_A);
        player.func_213293_j(0.0D, 0.0D, 0.0D);
        player.field_70143_R = 0.0F;
        showTitle(player, current, session.index + 1, session.points.size());
        // The UUIDs returned by the actor spawner are appended to the session so the next visit or
        // the session end can remove them.
        if (session.encounterMode) {
            session.spawnedActors.addAll(VillageMissionEncounterTestActors.spawn(player, destination,
                    current.mission, current.objective, current.point, current.field, current.sourceIndex,
                    current.actorIndex));
        }
        VillageMissionObjectivePropEntity propPreview = session.encounterMode
                ? previewObjectiveProp(player, destination, current, session) : null;
        // The marker always appears at spawn entries. At other points it appears only in encounter
        // mode, and only when neither actors nor a prop appeared, so the location stays visible.
        if (current.spawnPoint || (session.encounterMode && session.spawnedActors.isEmpty() && propPreview == null)) {
            showSpawnMarker(player, destination, current.point);
        }
    }

    /**
     * A malformed dimension name throws from the ResourceLocation constructor and is turned into
     * null, the same result as a dimension the server does not have.
     */
    private static ServerWorld worldFor(ServerPlayerEntity player, String dimension) {
        try {
            RegistryKey<World> key = RegistryKey.func_240903_a_(Registry.field_239699_ae_,
                    new ResourceLocation(dimension));
            return player.func_184102_h().func_71218_a(key);
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * Title timing is 0 fade-in, 72000 stay and 0 fade-out, so at 20 ticks per second the title
     * stays up for an hour unless the next visit or endSession replaces it. A subtitle reads like
     * "Leaf D | ENEMY SPAWN 2/3 | 10, 64, -5 | 7/40", coloured aqua for spawn entries.
     */
    private static void showTitle(ServerPlayerEntity player, TestPoint point, int overallIndex, int total) {
        player.field_71135_a.func_147359_a(new STitlePacket(0, 72000, 0));
        player.field_71135_a.func_147359_a(new STitlePacket(STitlePacket.Type.TITLE,
                new StringTextComponent(point.mission.title).func_240699_a_(TextFormatting.GOLD)));
        String subtitle = point.mission.village.displayName() + " " + point.mission.rank.name()
                + " | " + point.coordinateType + " " + point.coordinateIndex + "/" + point.coordinateCount
                + " | " + formatPosition(point.point) + " | " + overallIndex + "/" + total;
        player.field_71135_a.func_147359_a(new STitlePacket(STitlePacket.Type.SUBTITLE,
                new StringTextComponent(subtitle).func_240699_a_(point.spawnPoint ? TextFormatting.AQUA : TextFormatting.WHITE)));
    }

    /**
     * Particles are sent to this player only. A column of 25 rises from y + 0.25 in 0.5 steps up
     * to y + 12.25, and a ring of 16 sits at a radius of 1.25 blocks at the base height.
     */
    private static void showSpawnMarker(ServerPlayerEntity player, ServerWorld world, VillageMissionDefinition.Point point) {
        double x = point.x + 0.5D;
        double z = point.z + 0.5D;
        for (int step = 0; step <= 24; step++) {
            world.func_195600_a(player, ParticleTypes.field_197624_q, true, x, point.y + 0.25D + step * 0.5D, z,
                    2, 0.035D, 0.035D, 0.035D, 0.0D);
        }
        for (int step = 0; step < 16; step++) {
            double angle = Math.PI * 2.0D * step / 16.0D;
            world.func_195600_a(player, ParticleTypes.field_197624_q, true, x + Math.cos(angle) * 1.25D,
                    point.y + 0.25D, z + Math.sin(angle) * 1.25D, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * Acts only on the last route point of an INTERACT or DELIVER objective. Without an explicit
     * action, DELIVER defaults to CONTACT and INTERACT to TAKE. CONTACT never spawns a prop, so a
     * DELIVER objective without an explicit action gets no preview.
     */
    @Nullable
    private static VillageMissionObjectivePropEntity previewObjectiveProp(ServerPlayerEntity player,
            ServerWorld world, TestPoint point, TestSession session) {
        VillageMissionDefinition.Objective objective = point.objective;
        if (!"route".equals(point.field)
                || point.sourceIndex != objective.route.size() - 1
                || (objective.type != VillageMissionTypes.ObjectiveType.INTERACT
                && objective.type != VillageMissionTypes.ObjectiveType.DELIVER)) {
            return null;
        }
        VillageMissionTypes.InteractionAction action = objective.interactionAction == null
                ? objective.type == VillageMissionTypes.ObjectiveType.DELIVER
                ? VillageMissionTypes.InteractionAction.CONTACT : VillageMissionTypes.InteractionAction.TAKE
                : objective.interactionAction;
        if (action == VillageMissionTypes.InteractionAction.CONTACT) {
            return null;
        }
        // The logical anchor is the block centre at the listed y; the spawned prop may settle
        // elsewhere, which the code below makes visible.
        Vector3d logicalAnchor = new Vector3d(point.point.x + 0.5D, point.point.y, point.point.z + 0.5D);
        VillageMissionObjectivePropEntity prop = VillageMissionInteractables.spawnCoordinateTestProp(world,
                player.func_110124_au(), objective.id, action, objective.interactionVisual, objective.holdTicks,
                logicalAnchor, player);
        // A failed placement is reported in red and returns null, which lets visit fall back to
        // the spawn marker when no actors spawned either.
        if (prop == null) {
            player.func_145747_a(new StringTextComponent("Objective prop placement failed at logical anchor "
                    + formatPosition(point.point) + " for " + point.mission.title + ".")
                    .func_240699_a_(TextFormatting.RED), UUID.randomUUID());
            return null;
        }
        // The prop's UUID joins the session's spawned list, so the same cleanup that removes
        // actors also removes it.
        session.spawnedActors.add(prop.func_110124_au());
        Vector3d physical = prop.func_213303_ch();
        showPropPlacementMarker(player, world, logicalAnchor, physical);
        // Compares only the block columns. A logical x of 10.5 and a physical x of 11.2 floor to
        // 10 and 11, so the offset is reported; a purely vertical shift produces no message.
        if (Math.floor(logicalAnchor.field_72450_a) != Math.floor(physical.field_72450_a)
                || Math.floor(logicalAnchor.field_72449_c) != Math.floor(physical.field_72449_c)) {
            player.func_145747_a(new StringTextComponent("Objective prop preview: logical "
                    + formatPosition(point.point) + " -> physical " + formatCoordinate(physical.field_72450_a) + ", "
                    + formatCoordinate(physical.field_72448_b) + ", " + formatCoordinate(physical.field_72449_c) + ".")
                    .func_240699_a_(TextFormatting.AQUA), UUID.randomUUID());
        }
        return prop;
    }

    /**
     * Draws 21 particles along the line from the logical to the physical position at logical y +
     * 0.3, with progress running 0 to 1 in steps of 0.05. It adds a ring of 20 at a radius of 0.85
     * around the prop and a column of 9 from + 0.2 to + 1.96 above it.
     */
    private static void showPropPlacementMarker(ServerPlayerEntity player, ServerWorld world,
            Vector3d logical, Vector3d physical) {
        for (int step = 0; step <= 20; step++) {
            double progress = step / 20.0D;
            world.func_195600_a(player, ParticleTypes.field_239811_B_, true,
                    logical.field_72450_a + (physical.field_72450_a - logical.field_72450_a) * progress,
                    logical.field_72448_b + 0.3D,
                    logical.field_72449_c + (physical.field_72449_c - logical.field_72449_c) * progress,
                    1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
        for (int step = 0; step < 20; step++) {
            double angle = Math.PI * 2.0D * step / 20.0D;
            world.func_195600_a(player, ParticleTypes.field_239811_B_, true,
                    physical.field_72450_a + Math.cos(angle) * 0.85D,
                    physical.field_72448_b + 0.18D,
                    physical.field_72449_c + Math.sin(angle) * 0.85D,
                    1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
        for (int step = 0; step <= 8; step++) {
            world.func_195600_a(player, ParticleTypes.field_239811_B_, true,
                    physical.field_72450_a,
                    physical.field_72448_b + 0.2D + step * 0.22D,
                    physical.field_72449_c,
                    1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * Shows a completion title that stays for 240 ticks (12 seconds at 20 per tick-second rate)
     * with a 20-tick fade-out. It then cleans up and drops the session and tools exactly like
     * endSession, apart from the message, and returns true so the final move counts as a success.
     */
    private static boolean complete(ServerPlayerEntity player, TestSession session) {
        player.field_71135_a.func_147359_a(new STitlePacket(0, 240, 20));
        player.field_71135_a.func_147359_a(new STitlePacket(STitlePacket.Type.TITLE,
                new StringTextComponent("Coordinate Test Complete").func_240699_a_(TextFormatting.GREEN)));
        player.field_71135_a.func_147359_a(new STitlePacket(STitlePacket.Type.SUBTITLE,
                new StringTextComponent(missionCount(session.points) + " missions | " + session.points.size()
                        + " points checked")));
        cleanupPreview(player, session);
        SESSIONS.remove(player.func_110124_au());
        removeTesterItems(player);
        return true;
    }

    /**
     * Safe to call when no session exists. The title is cleared so the hour-long point title from
     * showTitle does not linger after the test.
     */
    private static void endSession(ServerPlayerEntity player, String message) {
        TestSession session = SESSIONS.remove(player.func_110124_au());
        cleanupPreview(player, session);
        removeTesterItems(player);
        player.field_71135_a.func_147359_a(new STitlePacket(STitlePacket.Type.CLEAR, StringTextComponent.field_240750_d_));
        player.func_145747_a(new StringTextComponent(message), UUID.randomUUID());
    }

    /**
     * Query for other code: true only while the given player has a session that was started in
     * encounter mode; a null owner is simply false.
     */
    public static boolean isEncounterTestActive(UUID owner) {
        if (owner == null) {
            return false;
        }
        TestSession session = SESSIONS.get(owner);
        return session != null && session.encounterMode;
    }

    /**
     * Does nothing for a null player, a null session or an empty list, so callers do not need to
     * check these cases.
     */
    private static void cleanupPreview(ServerPlayerEntity player, TestSession session) {
        if (player == null || session == null || session.spawnedActors.isEmpty()) {
            return;
        }
        VillageMissionEncounterTestActors.cleanup(player.func_184102_h(), session.spawnedActors);
    }

    /**
     * The enchantment makes the item show as enchanted. HideFlags 5 sets tooltip bits 1 and 4,
     * hiding the enchantment and unbreakable lines. Owner and token tie the item to this player
     * and this session.
     */
    private static ItemStack createTester(ServerPlayerEntity owner, String token) {
        ItemStack stack = new ItemStack(Items.field_151072_bj);
        stack.func_200302_a(new StringTextComponent("Mission Coordinate Tester").func_240699_a_(TextFormatting.GOLD));
        stack.func_77966_a(Enchantments.field_185307_s, 1);
        CompoundNBT tag = stack.func_196082_o();
        tag.func_74757_a(TESTER_TAG, true);
        tag.func_74778_a(OWNER_TAG, owner.func_110124_au().toString());
        tag.func_74778_a(TOKEN_TAG, token);
        tag.func_74757_a("Unbreakable", true);
        tag.func_74768_a("HideFlags", 5);
        return stack;
    }

    /**
     * Built like the tester but with a different item and the recorder flag; it carries the same
     * owner and token, so both tools stop working together.
     */
    private static ItemStack createRecorder(ServerPlayerEntity owner, String token) {
        ItemStack stack = new ItemStack(Items.field_151111_aL);
        stack.func_200302_a(new StringTextComponent("Mission Coordinate Recorder").func_240699_a_(TextFormatting.GREEN));
        stack.func_77966_a(Enchantments.field_185307_s, 1);
        CompoundNBT tag = stack.func_196082_o();
        tag.func_74757_a(RECORDER_TAG, true);
        tag.func_74778_a(OWNER_TAG, owner.func_110124_au().toString());
        tag.func_74778_a(TOKEN_TAG, token);
        tag.func_74757_a("Unbreakable", true);
        tag.func_74768_a("HideFlags", 5);
        return stack;
    }

    /**
     * Empty and untagged stacks are rejected before the tag is read, and both the item type and
     * the flag must match.
     */
    private static boolean isTester(ItemStack stack) {
        return !stack.func_190926_b() && stack.func_77973_b() == Items.field_151072_bj && stack.func_77942_o()
                && stack.func_77978_p().func_74767_n(TESTER_TAG);
    }

    private static boolean isRecorder(ItemStack stack) {
        return !stack.func_190926_b() && stack.func_77973_b() == Items.field_151111_aL && stack.func_77942_o()
                && stack.func_77978_p().func_74767_n(RECORDER_TAG);
    }

    private static boolean isTestTool(ItemStack stack) {
        return isTester(stack) || isRecorder(stack);
    }

    /**
     * Sweeps the main, offhand and armour lists so a tool worn or held in either hand is also
     * removed, then marks the inventory as changed.
     */
    private static void removeTesterItems(ServerPlayerEntity player) {
        removeTesterItems(player.field_71071_by.field_70462_a);
        removeTesterItems(player.field_71071_by.field_184439_c);
        removeTesterItems(player.field_71071_by.field_70460_b);
        player.field_71071_by.func_70296_d();
    }

    /**
     * Replaces matches with the empty stack in place, so the list size and the other slots stay
     * unchanged.
     */
    private static void removeTesterItems(List<ItemStack> inventory) {
        for (int index = 0; index < inventory.size(); index++) {
            if (isTestTool(inventory.get(index))) {
                inventory.set(index, ItemStack.field_190927_a);
            }
        }
    }

    /**
     * Fixed sort position for villages; any village not listed sorts last with 5.
     */
    private static int villageOrder(VillageMissionTypes.VillageId village) {
        if (village == VillageMissionTypes.VillageId.LEAF) {
            return 0;
        }
        if (village == VillageMissionTypes.VillageId.SAND) {
            return 1;
        }
        if (village == VillageMissionTypes.VillageId.STONE) {
            return 2;
        }
        if (village == VillageMissionTypes.VillageId.CLOUD) {
            return 3;
        }
        if (village == VillageMissionTypes.VillageId.MIST) {
            return 4;
        }
        return 5;
    }

    /**
     * Fixed sort position from D up to A; any other rank sorts after them with 4.
     */
    private static int rankOrder(VillageMissionTypes.MissionRank rank) {
        if (rank == VillageMissionTypes.MissionRank.D) {
            return 0;
        }
        if (rank == VillageMissionTypes.MissionRank.C) {
            return 1;
        }
        if (rank == VillageMissionTypes.MissionRank.B) {
            return 2;
        }
        if (rank == VillageMissionTypes.MissionRank.A) {
            return 3;
        }
        return 4;
    }

    /**
     * Counts runs of consecutive equal mission IDs. Because the itinerary keeps each mission's
     * points together, this equals the number of missions that have at least one point. For
     * example A, A, B, B, B, C gives 3, and a mission without coordinates is not counted.
     */
    private static int missionCount(List<TestPoint> points) {
        int count = 0;
        String previous = "";
        for (TestPoint point : points) {
            String id = point.mission.id.toString();
            if (!id.equals(previous)) {
                count++;
                previous = id;
            }
        }
        return count;
    }

    private static String formatPosition(VillageMissionDefinition.Point point) {
        return formatCoordinate(point.x) + ", " + formatCoordinate(point.y) + ", " + formatCoordinate(point.z);
    }

    /**
     * Whole values print without decimals and others with two, using Locale.ROOT so the separator
     * is always a dot: 64.0 gives "64", -7.25 gives "-7.25" and 3.1 gives "3.10".
     */
    private static String formatCoordinate(double value) {
        return value == Math.rint(value) ? Long.toString(Math.round(value))
                : String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Replies to the command source only; false keeps the message from being relayed to other
     * operators.
     */
    private static void feedback(CommandSource source, String message) {
        source.func_197030_a(new StringTextComponent(message), false);
    }

    private enum Move {
        NEXT,
        PREVIOUS,
        NEXT_MISSION
    }

    /**
     * Per-player walk state. index stays within the points list: start refuses an empty itinerary,
     * PREVIOUS clamps at 0, forward moves complete instead of passing the end, and jump rejects
     * points above the size.
     */
    private static final class TestSession {
        private final String token;
        private final String catalogHash;
        private final List<TestPoint> points;
        private final boolean encounterMode;
        /**
         * UUIDs of entities spawned by visits, including an objective prop, handed to the
         * encounter cleanup.
         */
        private final List<UUID> spawnedActors = new ArrayList<>();
        private int index;
        /**
         * Game tick of the last accepted rod use; useTool compares it with the interval constant.
         */
        private long lastAdvanceTick;
        /**
         * Game tick of the last accepted recorder use, kept apart so recording and advancing have
         * separate timers.
         */
        private long lastRecordTick;

        private TestSession(String token, String catalogHash, List<TestPoint> points, boolean encounterMode) {
            this.token = token;
            this.catalogHash = catalogHash;
            this.points = points;
            this.encounterMode = encounterMode;
            // Halved so that "now - tick" cannot overflow on the first use.
            this.lastAdvanceTick = Long.MIN_VALUE / 2;
            this.lastRecordTick = Long.MIN_VALUE / 2;
        }
    }

    /**
     * One coordinate to visit, plus the data the correction store needs to identify where it came
     * from.
     */
    private static final class TestPoint {
        private final VillageMissionDefinition mission;
        private final VillageMissionDefinition.Objective objective;
        private final VillageMissionDefinition.Point point;
        /**
         * Display label such as an escort route or an enemy spawn with its actor key.
         */
        private final String coordinateType;
        private final int coordinateIndex;
        private final int coordinateCount;
        /**
         * True for objective and actor spawn points; visit always draws the spawn marker for
         * these.
         */
        private final boolean spawnPoint;
        /**
         * Name of the source list: route, spawnPoints or actorSpawnPoints.
         */
        private final String field;
        private final int sourceIndex;
        /**
         * Position in the objective's actor list, or -1 when the point does not come from an
         * actor.
         */
        private final int actorIndex;
        private final String actorKey;
        /**
         * Key built from the mission, the objective, the list name and the indexes; it identifies
         * the point to the correction store.
         */
        private final String stableKey;

        private TestPoint(VillageMissionDefinition mission, VillageMissionDefinition.Objective objective,
                          VillageMissionDefinition.Point point, String coordinateType,
                          int coordinateIndex, int coordinateCount, boolean spawnPoint,
                          String field, int sourceIndex, int actorIndex, String actorKey,
                          String stableKey) {
            this.mission = mission;
            this.objective = objective;
            this.point = point;
            this.coordinateType = coordinateType;
            this.coordinateIndex = coordinateIndex;
            this.coordinateCount = coordinateCount;
            this.spawnPoint = spawnPoint;
            this.field = field;
            this.sourceIndex = sourceIndex;
            this.actorIndex = actorIndex;
            this.actorKey = actorKey;
            this.stableKey = stableKey;
        }
    }
}
