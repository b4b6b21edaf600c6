package net.mcreator.iceeramen.systems.story.chronicle;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.missions.StoryActorPlacement;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppingEvent;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

/**
 * The messenger that delivers the story arcs.
 *
 * <p>Completed Duties of a fitting rank are counted since the last story
 * mission. Once the count reaches the mission's K, an order is stored and a
 * courier from the player's village is spawned near the player (when they are
 * close enough to their village centre in the Overworld). The courier offers
 * the mission; accepting starts it, declining leaves the order waiting and
 * sends the courier back later. Reaching the mission's meeting point also
 * starts a waiting order.</p>
 *
 * <p>Courier state is held in memory only; the order itself lives in the
 * player's chronicle data.</p>
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ChronicleSummons {
    private ChronicleSummons() {
    }

    // ===== Storage keys ==================================================

    static final String DUTY = "duty";
    static final String ORDER = "order";

    /** Ticks between order checks for online players. */
    static final int CHECK_INTERVAL = 100;
    /** Maximum distance from the village centre at which a courier is sent. */
    static final double COURIER_RANGE = 600;
    /** How long a courier waits for the player before leaving. */
    static final long COURIER_TICKS = 2400;
    /** Courier sessions key themselves so the dialogue can route choices here. */
    static final String TOKEN_PREFIX = "summons:";
    /** Fallback summons text for missions without their own. */
    static final String GENERIC_KEY = "chronicle.summons.generic";

    // ===== The village's herald and roster ===============================

    /** Where each village's messengers gather — snapshot site ids. */
    private static final Map<String, String> VILLAGE_CENTRES = new HashMap<>();
    /** The messenger per village: {template id, speaker id}. */
    private static final Map<String, String[]> COURIERS_BY_VILLAGE = new HashMap<>();

    static {
        VILLAGE_CENTRES.put("LEAF", "v.leaf_center");
        VILLAGE_CENTRES.put("SAND", "v.sand_center");
        VILLAGE_CENTRES.put("STONE", "v.stone_center");
        VILLAGE_CENTRES.put("CLOUD", "v.cloud_center");
        VILLAGE_CENTRES.put("MIST", "v.mist_center");
        VILLAGE_CENTRES.put("RAIN", "v.rain_center");
        // Index 0 is the NPC template id and index 1 is the speaker id; spawnCourier depends on
        // this order.
        COURIERS_BY_VILLAGE.put("LEAF", new String[]{"story_courier_leaf_anbu", "courier_leaf"});
        COURIERS_BY_VILLAGE.put("SAND", new String[]{"story_baki", "courier_sand"});
        COURIERS_BY_VILLAGE.put("STONE", new String[]{"story_akatsuchi", "courier_stone"});
        COURIERS_BY_VILLAGE.put("CLOUD", new String[]{"story_darui", "courier_cloud"});
        COURIERS_BY_VILLAGE.put("MIST", new String[]{"story_ao", "courier_mist"});
        COURIERS_BY_VILLAGE.put("RAIN", new String[]{"story_rain_officer", "courier_rain"});
    }

    @Nullable
    static String[] courierFor(@Nullable String village) {
        return village == null ? null : COURIERS_BY_VILLAGE.get(village);
    }

    /** True when the village's messenger template is registered. */
    static boolean hasCourierTemplate(@Nullable String village) {
        String[] courier = courierFor(village);
        // A village counts only if it has a courier entry and its template is registered.
        return courier != null && ShinobiNpcTemplateRegistry.find(courier[0]) != null;
    }

    /** One live courier, held in memory only — a restart sends a new one. */
    private static final class Courier {
        /**
         * Each courier gets a random token, so a dialogue from an earlier courier never matches a
         * new one.
         */
        final String token = TOKEN_PREFIX + UUID.randomUUID();
        final String mission;
        final String speaker;
        final long until;
        @Nullable
        UUID entity;

        Courier(String mission, String speaker, long until) {
            this.mission = mission;
            this.speaker = speaker;
            this.until = until;
        }
    }

    // ===== K by act ======================================================

    /**
     * The Duty counts a mission expects before it is summoned. Explicit
     * mission-level counts win; otherwise the act decides.
     */
    static int[] dutyRange(ChronicleMission mission) {
        if (mission.dutyMin >= 0) {
            // An explicit dutyMin wins. A dutyMax below it is lifted to dutyMin, so the range is
            // never inverted: min 4 and max 2 give {4, 4}.
            return new int[]{mission.dutyMin, Math.max(mission.dutyMin, mission.dutyMax)};
        }
        String act = mission.act == null ? "" : mission.act;
        switch (act) {
            case "I":
                return new int[]{2, 4};
            case "II":
                return new int[]{3, 5};
            case "III":
                return new int[]{3, 6};
            case "IV":
                return new int[]{2, 4};
            case "V":
                return new int[]{1, 3};
            default:
                // An unknown or missing act gives K 0.
                return new int[]{0, 0};
        }
    }

    /** Board ranks whose Duties count toward a mission of this act. */
    static Set<VillageMissionTypes.MissionRank> allowedRanks(ChronicleMission mission) {
        String act = mission.act == null ? "" : mission.act;
        switch (act) {
            case "I":
                return EnumSet.of(VillageMissionTypes.MissionRank.D, VillageMissionTypes.MissionRank.C);
            case "II":
                return EnumSet.of(VillageMissionTypes.MissionRank.C, VillageMissionTypes.MissionRank.B);
            case "III":
                return EnumSet.of(VillageMissionTypes.MissionRank.B, VillageMissionTypes.MissionRank.A);
            case "IV":
            case "V":
                return EnumSet.of(VillageMissionTypes.MissionRank.A, VillageMissionTypes.MissionRank.S);
            default: // no act: any rank does
                return EnumSet.allOf(VillageMissionTypes.MissionRank.class);
        }
    }

    /** True when no prerequisite shares this mission's kind and act; such a mission needs no Duties. */
    static boolean firstOfAct(ChronicleMission mission) {
        for (String after : mission.after) {
            ChronicleMission previous = ChronicleRegistry.mission(after);
            // Kind and act must both match; unregistered prerequisites are ignored. No
            // prerequisites at all means first of act, so K is 0.
            if (previous != null && previous.kind == mission.kind && eq(previous.act, mission.act)) {
                return false;
            }
        }
        return true;
    }

    /** K for this player on this mission. */
    public static int required(UUID player, ChronicleMission mission) {
        return required(player, mission, firstOfAct(mission));
    }

    static int required(UUID player, ChronicleMission mission, boolean firstOfAct) {
        if (firstOfAct) return 0;
        int[] range = dutyRange(mission);
        // Example: act II gives {3, 5}, so span is 3 and floorMod yields 0 to 2, giving K from 3
        // to 5. floorMod keeps the result non-negative even for a negative hashCode.
        int span = range[1] - range[0] + 1;
        // Deterministic spread: the same player always waits the same K for
        // the same mission, spreading results across players without bookkeeping.
        return range[0] + Math.floorMod((player + ":" + mission.id).hashCode(), Math.max(1, span));
    }

    private static boolean eq(@Nullable String a, @Nullable String b) {
        return a == null ? b == null : a.equals(b);
    }

    // ===== The eligible arc ==============================================

    /** Only these mission kinds are delivered by courier. */
    static boolean isSummoned(ChronicleArc.Kind kind) {
        return kind == ChronicleArc.Kind.SAGA
                || kind == ChronicleArc.Kind.CONVERGENCE
                || kind == ChronicleArc.Kind.EXAM;
    }

    /** Order across the act boundary: P, I, II, III, IV, V. */
    private static int actIndex(@Nullable String act) {
        // A null act sorts after every act, including unknown ones (9).
        if (act == null) return 99;
        switch (act) {
            case "P":
                return 0;
            case "I":
                return 1;
            case "II":
                return 2;
            case "III":
                return 3;
            case "IV":
                return 4;
            case "V":
                return 5;
            default:
                return 9;
        }
    }

    /**
     * The available summoned mission with the earliest act, skipping records;
     * on equal acts the first one found wins.
     */
    @Nullable
    static ChronicleMission next(ServerPlayerEntity player) {
        ChronicleMission best = null;
        String own = ChronicleProgress.village(player);
        for (ChronicleMission mission : ChronicleProgress.available(player)) {
            if (!isSummoned(mission.kind)) continue;
            if (ChronicleRecords.isRecord(mission, own)) continue;
            if (best != null) {
                int act = actIndex(mission.act);
                int bestAct = actIndex(best.act);
                // Ties keep the earlier mission, so iteration order decides among equal acts.
                if (act >= bestAct) continue;
            }
            best = mission;
        }
        return best;
    }

    // ===== Pacing counters ===============================================

    /** Named Duties since the last story mission. */
    static int dutiesSince(CompoundNBT root) {
        return root.func_74775_l(DUTY).func_74762_e("since");
    }

    /** The mission the messenger has waiting, if any. */
    @Nullable
    public static String orderedMission(CompoundNBT root) {
        CompoundNBT order = root.func_74775_l(ORDER);
        // An empty mission id counts as no order.
        return order.func_74779_i("mission").isEmpty() ? null : order.func_74779_i("mission");
    }

    private static void setDuties(CompoundNBT root, int since) {
        CompoundNBT duty = root.func_74775_l(DUTY);
        // Negative counts are clamped to 0.
        duty.func_74768_a("since", Math.max(0, since));
        root.func_218657_a(DUTY, duty);
        ChronicleState.touch(root);
    }

    private static void clearOrder(CompoundNBT root) {
        root.func_82580_o(ORDER);
        ChronicleState.touch(root);
    }

    // ===== The two events ================================================

    /**
     * A named Duty has been completed: count one toward the next mission,
     * then check the summons.
     */
    public static void onDutyCompleted(UUID playerId, VillageMissionTypes.MissionRank rank) {
        onDutyCompleted(playerId, rank, null);
    }

    /** Also informs records, duty orders and requirements of the completed Duty. */
    public static void onDutyCompleted(UUID playerId, VillageMissionTypes.MissionRank rank, @Nullable String dutyId) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayerEntity player = server == null ? null : server.func_184103_al().func_177451_a(playerId);
        // An offline player gets nothing: the Duty is not counted.
        if (player == null) return;
        try {
            CompoundNBT records = ChronicleState.peek(player);
            // Records and duty orders are only told when chronicle data already exists;
            // requirements are always told.
            if (records != null) {
                ChronicleRecords.onDutyCompleted(records);
            }
            if (records != null) {
                ChronicleDutyOrders.onDutyCompleted(records, dutyId);
            }
            ChronicleRequirements.onDutyCompleted(player, rank);
            // No next mission or a rank outside its range: no count.
            ChronicleMission next = next(player);
            if (next == null) return;
            if (!allowedRanks(next).contains(rank)) return;
            CompoundNBT root = ChronicleState.root(player);
            setDuties(root, dutiesSince(root) + 1);
            check(player);
        } catch (RuntimeException e) {
            IceeramenMod.LOGGER.error("Chronicle Duty count failed for {}", player.func_195047_I_(), e);
        }
    }

    /** True for summoned missions that are not records for the given village. */
    static boolean ownGate(ChronicleMission mission, @Nullable String village) {
        return isSummoned(mission.kind) && !ChronicleRecords.isRecord(mission, village);
    }

    static void onStoryMissionComplete(ServerPlayerEntity player, ChronicleMission mission) {
        if (!isSummoned(mission.kind)) return;
        onStoryMissionComplete(ChronicleState.root(player), mission, ChronicleProgress.village(player));
        // Hold new orders for a few seconds after the mission ends.
        HOLD_UNTIL.put(player.func_110124_au(), player.field_70170_p.func_82737_E() + 100);
    }

    /** Pure form: a finished mission resets the Duty count. */
    static boolean onStoryMissionComplete(CompoundNBT root, ChronicleMission mission, @Nullable String village) {
        if (!ownGate(mission, village)) return false;
        ChronicleDutyOrders.clear(root);
        setDuties(root, 0);
        return true;
    }

    static void onMissionStarted(ServerPlayerEntity player, ChronicleMission mission) {
        onMissionStarted(ChronicleState.root(player), mission, ChronicleProgress.village(player));
        // A started mission sends the waiting courier away.
        dismissCourier(player.func_184102_h(), player.func_110124_au());
    }

    /** Pure form of the lifecycle decision, delivery itself stays outside. */
    static void onMissionStarted(CompoundNBT root, ChronicleMission mission, @Nullable String village) {
        // Record missions leave the order and duty orders untouched. Any other start clears a
        // waiting order, even for non-summoned kinds, but duty orders are cleared only for
        // summoned kinds.
        if (ChronicleRecords.isRecord(mission, village)) return;
        if (orderedMission(root) != null) {
            clearOrder(root);
        }
        if (isSummoned(mission.kind)) {
            ChronicleDutyOrders.clear(root);
        }
    }

    /** Holds back new orders for the given number of ticks. */
    static void pauseOrders(ServerPlayerEntity player, long ticks) {
        // Negative ticks clamp to 0, so the hold ends at once.
        HOLD_UNTIL.put(player.func_110124_au(), player.field_70170_p.func_82737_E() + Math.max(0, ticks));
    }

    /** Stores an order for the mission and sends a courier, unless something is already active or waiting. */
    static boolean restoreOrder(ServerPlayerEntity player, ChronicleMission mission) {
        CompoundNBT root = ChronicleState.root(player);
        // Never overwrite an active mission or a waiting order.
        if (ChronicleState.activeMission(root) != null
                || orderedMission(root) != null) return false;
        if (!ChronicleProgress.blockers(player, mission).isEmpty()) return false;
        CompoundNBT order = new CompoundNBT();
        order.func_74778_a("mission", mission.id);
        order.func_74768_a("k", required(player.func_110124_au(), mission));
        // Wall-clock time, not game time.
        order.func_74772_a("received", System.currentTimeMillis());
        root.func_218657_a(ORDER, order);
        ChronicleState.touch(root);
        // Clears any return delay so the courier comes now.
        COURIER_AGAIN.remove(player.func_110124_au());
        // The result is ignored: the order is stored even when no courier could spawn, and
        // sendCourierIfWaiting retries later.
        spawnCourier(player, mission);
        ChronicleProgress.changed(player, "Chronicle order restored");
        return true;
    }

    // ===== The check =====================================================

    /**
     * If the player has no active mission or still-valid order and has carried
     * enough Duties, store an order for the next mission and deliver it.
     * Returns the delivered mission, or null.
     */
    @Nullable
    static ChronicleMission check(ServerPlayerEntity player) {
        // Peek is used so a player without chronicle data gets none created just for this check.
        CompoundNBT peeked = ChronicleState.peek(player);
        if (peeked != null && ChronicleState.activeMission(peeked) != null) return null;
        // A waiting order whose mission is gone or now blocked is dropped, and a fresh one may be
        // chosen below.
        if (peeked != null && orderedMission(peeked) != null) {
            ChronicleMission ordered = ChronicleRegistry.mission(orderedMission(peeked));
            if (ordered != null && ChronicleProgress.blockers(player, ordered).isEmpty()) return null;
            clearOrder(peeked);
        }
        ChronicleMission next = next(player);
        if (next == null) return null;

        int k = required(player.func_110124_au(), next);
        int since = peeked == null ? 0 : dutiesSince(peeked);
        // K is 0 for the first mission of an act, so that order is placed at once. Below K, only
        // duty orders are kept up.
        if (since < k) {
            ChronicleDutyOrders.ensure(player, next);
            return null;
        }
        CompoundNBT root = ChronicleState.root(player);
        // Pending duty orders give way to the story order.
        ChronicleDutyOrders.clear(root);
        CompoundNBT order = new CompoundNBT();
        order.func_74778_a("mission", next.id);
        order.func_74768_a("k", k);
        order.func_74772_a("received", System.currentTimeMillis());
        root.func_218657_a(ORDER, order);
        ChronicleState.touch(root);
        deliver(player, next);
        return next;
    }

    /** Announce the order in chat, sound and toast, then send the courier. */
    static void deliver(ServerPlayerEntity player, ChronicleMission mission) {
        String title = ChronicleText.get(mission.titleKey());
        player.func_146105_b(new StringTextComponent("New orders: ")
                .func_240699_a_(TextFormatting.GOLD)
                .func_230529_a_(ChronicleText.component(mission.titleKey()).func_240699_a_(TextFormatting.YELLOW)), false);
        player.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(SoundEvents.field_219603_Y, SoundCategory.PLAYERS,
                player.func_226277_ct_(), player.func_226280_cw_(), player.func_226281_cx_(), 0.8F, 1.2F));
        // A failed toast is only logged at debug level, so chat, sound and courier still happen.
        try {
            IceeMenuNetwork.sendDropNotification(player, ChronicleText.get(mission.titleKey()), "New orders", "STORY", 0xFFE0A040, 1);
        } catch (RuntimeException e) {
            IceeramenMod.LOGGER.debug("Chronicle order toast for {} skipped ({})", title, e.getMessage());
        }
        // A fresh order is delivered right away, even if a courier was
        // waiting out an earlier refusal.
        COURIER_AGAIN.remove(player.func_110124_au());
        String village = ChronicleProgress.village(player);
        // Without a courier template the summons text goes to chat instead. When the spawn fails
        // because of the wrong dimension or distance, the order still waits and a courier is sent
        // later.
        if (!hasCourierTemplate(village)) {
            player.func_146105_b(ChronicleText.component(summonsKey(mission)).func_240699_a_(TextFormatting.GRAY), false);
        } else if (!spawnCourier(player, mission)) {
            player.func_146105_b(new StringTextComponent("A messenger will meet you when you return to your village.")
                    .func_240699_a_(TextFormatting.GRAY), false);
        }
        ChronicleProgress.changed(player, "Chronicle order");
    }

    /** How long after a refusal the courier comes back. */
    static final long COURIER_LATER_TICKS = 6000;
    /** How long after a courier left on its own it comes back. */
    static final long COURIER_RETURN_TICKS = 1200;
    /** Earliest game time at which a player's courier may be sent again. */
    private static final Map<UUID, Long> COURIER_AGAIN = new HashMap<>();

    /**
     * Sends a courier for a waiting order when none is out, the return delay
     * has passed, no mission is active and the player is calm.
     */
    static void sendCourierIfWaiting(ServerPlayerEntity player) {
        UUID id = player.func_110124_au();
        if (COURIERS.containsKey(id)) return;
        Long again = COURIER_AGAIN.get(id);
        if (again != null && player.field_70170_p.func_82737_E() < again) return;
        CompoundNBT root = ChronicleState.peek(player);
        // Nothing stored yet, or a mission is already underway.
        if (root == null || ChronicleState.activeMission(root) != null) {
            return;
        }
        ChronicleMission mission = ChronicleRegistry.mission(orderedMission(root));
        if (mission == null) return;
        if (!courierCalm(player.func_70089_S(), ChronicleDialogue.isOpen(id),
                player.field_70173_aa, player.func_142015_aE())) return;
        // The return delay is only cleared once a courier actually spawned.
        if (spawnCourier(player, mission)) {
            COURIER_AGAIN.remove(id);
        }
    }

    /** A courier only arrives to a living player without open dialogue who was not hurt recently. */
    static final int COURIER_CALM_TICKS = 200;

    static boolean courierCalm(boolean alive, boolean dialogueOpen, int ticksExisted, int lastHurtTick) {
        return alive
                && !dialogueOpen
                && (lastHurtTick <= 0 || ticksExisted - lastHurtTick >= COURIER_CALM_TICKS);
    }

    // ===== The spawn =====================================================

    /** Per-mission summons key, with the generic fallback. */
    static String summonsKey(ChronicleMission mission) {
        String own = "chronicle.mission." + mission.id + ".summons";
        return ChronicleText.has(own) ? own : GENERIC_KEY;
    }

    /**
     * Spawn this player's messenger near them, only in the Overworld and
     * within range of their village centre. Returns whether it spawned.
     */
    private static boolean spawnCourier(ServerPlayerEntity player, ChronicleMission mission) {
        if (!(player.field_70170_p instanceof ServerWorld)
                || player.field_70170_p.func_234923_W_() != World.field_234918_g_) return false;
        // Any earlier courier is dismissed first, so a player has at most one courier.
        dismissCourier(player.func_184102_h(), player.func_110124_au());
        String village = ChronicleProgress.village(player);
        String[] messenger = courierFor(village);
        if (messenger == null || !hasCourierTemplate(village)) return false;
        String centreId = VILLAGE_CENTRES.get(village);
        ChronicleSites.Point centre = centreId == null ? null
                : ChronicleRegistry.snapshot().sites.resolve(centreId);
        // The player's own Y is used, so only horizontal distance counts; the +0.5 aims at the
        // block centre. The squared literal must match COURIER_RANGE, so both change together.
        if (centre == null || player.func_70092_e(centre.x + 0.5, player.func_226278_cu_(), centre.z + 0.5) > 600 * 600) {
            return false;
        }
        // It waits 2400 ticks, about two minutes, before tickCouriers removes it.
        Courier courier = new Courier(mission.id, messenger[1],
                player.field_70170_p.func_82737_E() + COURIER_TICKS);
        // Registered before the spawn, so the token already counts as live while the actor is
        // created; it is removed again if the spawn fails.
        COURIERS.put(player.func_110124_au(), courier);
        ShinobiNpcEntity.CustomEntity npc = ChronicleActors.spawn(player, courier.token,
                ChronicleActors.Role.CONTACT, messenger[0],
                // The messenger's level follows the player's.
                Math.max(1, ProgressionSystem.getLevel(player)),
                player.func_233580_cy_(), "chronicle.speaker." + messenger[1],
                null, ChronicleActors.squad(player),
                new StoryActorPlacement.Search()
                        .radius(3, 7)
                        .reachFrom((ServerWorld) player.field_70170_p, player, player.func_233580_cy_()));
        if (npc == null) {
            COURIERS.remove(player.func_110124_au());
            return false;
        }
        // The entity id is known only after a successful spawn; until then dismissCourier cannot
        // remove an entity.
        courier.entity = npc.func_110124_au();
        ChronicleActors.face(npc, player);
        return true;
    }

    static void dismissCourier(@Nullable MinecraftServer server, UUID player) {
        Courier courier = COURIERS.remove(player);
        if (courier == null || courier.entity == null || server == null) return;
        // Every world is searched because the player may have changed dimension since the spawn.
        for (ServerWorld world : server.func_212370_w()) {
            Entity entity = world.func_217461_a(courier.entity);
            if (entity != null) {
                entity.func_70106_y();
            }
        }
    }

    /** A token is live only while a registered courier carries it. */
    static boolean isLiveToken(String token) {
        // Tokens without the prefix are rejected before the courier map is searched.
        if (!token.startsWith(TOKEN_PREFIX)) {
            return false;
        }
        for (Courier live : COURIERS.values()) {
            if (live.token.equals(token)) return true;
        }
        return false;
    }

    private static final Map<UUID, Courier> COURIERS = new HashMap<>();

    // ===== Arrival, dialogue, reply ======================================

    /** Right-click routing: true when the NPC is a courier. */
    static boolean onInteract(ServerPlayerEntity player, ShinobiNpcEntity.CustomEntity npc) {
        String token = ChronicleActors.session(npc);
        // Sessions that are not courier sessions return false so other handlers see the click.
        if (token == null || !token.startsWith(TOKEN_PREFIX)) return false;
        Courier courier = COURIERS.get(player.func_110124_au());
        // A courier token that belongs to another player's courier still returns true, so the
        // click is not handled elsewhere.
        if (courier == null || !courier.token.equals(token)) {
            // Not this player's courier: swallow the click.
            return true;
        }
        ChronicleMission mission = ChronicleRegistry.mission(courier.mission);
        if (mission == null) return true; // mission no longer registered
        ChronicleDialogue.openSummons(player, courier.token, courier.speaker, mission);
        return true;
    }

    /**
     * The player's answer to the courier: accept starts the mission, anything
     * else leaves the order waiting and sends the courier back later.
     */
    static void onReply(ServerPlayerEntity player, String missionId, @Nullable String choice) {
        // The courier leaves whatever the answer.
        dismissCourier(player.func_184102_h(), player.func_110124_au());
        if ("accept".equals(choice)) {
            String error = ChronicleProgress.start(player, missionId, false);
            // After a failed start no return delay is set, so the next order check may send a
            // courier again.
            if (error != null) {
                player.func_146105_b(new StringTextComponent(error).func_240699_a_(TextFormatting.RED), false);
            }
        } else {
            // 6000 ticks is about five minutes. The order itself stays stored.
            COURIER_AGAIN.put(player.func_110124_au(), player.field_70170_p.func_82737_E() + COURIER_LATER_TICKS);
            player.func_146105_b(new StringTextComponent(
                    "The order stays with you: the messenger will come back for your answer, and the Story page shows where to report.")
                    .func_240699_a_(TextFormatting.GRAY), false);
        }
    }

    // ===== The heartbeat =================================================

    /** Game time until which new orders are held back per player. */
    private static final Map<UUID, Long> HOLD_UNTIL = new HashMap<>();

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, so the work happens once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        int tick = server.func_71259_af();
        // Courier upkeep once a second.
        if (tick % 20 == 0) {
            tickCouriers(server);
        }
        // Order checks every CHECK_INTERVAL ticks.
        if (tick % CHECK_INTERVAL != 7) return;
        // The player list is copied so changes during the loop do not disturb it.
        for (ServerPlayerEntity player : new ArrayList<>(server.func_184103_al().func_181057_v())) {
            try {
                // A courier for an existing order is sent before the hold check, so holds only
                // delay new orders and arrival starts.
                sendCourierIfWaiting(player);
                // New orders wait while a hold is in place.
                Long hold = HOLD_UNTIL.get(player.func_110124_au());
                if (hold != null && player.field_70170_p.func_82737_E() < hold) continue;
                // An expired hold is removed so the map does not keep it.
                HOLD_UNTIL.remove(player.func_110124_au());
                check(player);
                reportOnArrival(player);
            } catch (RuntimeException e) {
                IceeramenMod.LOGGER.error("Chronicle order check failed for {}", player.func_195047_I_(), e);
            }
        }
    }

    /** Removes couriers that are gone, expired or too far away; the rest keep facing their player. */
    private static void tickCouriers(MinecraftServer server) {
        // The iterator allows removal while looping.
        Iterator<Map.Entry<UUID, Courier>> it = COURIERS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Courier> entry = it.next();
            ServerPlayerEntity player = server.func_184103_al().func_177451_a(entry.getKey());
            Courier courier = entry.getValue();
            Entity npc = null;
            if (player != null && courier.entity != null) {
                // Only the player's current world is searched; a courier left in another dimension
                // reads as null and is removed.
                npc = ((ServerWorld) player.field_70170_p).func_217461_a(courier.entity);
            }
            // Removal happens when the player is offline, the courier is dead or missing, the
            // courier's time is up, or it is more than 64 blocks away.
            boolean gone = player == null || npc == null || !npc.func_70089_S()
                    || player.field_70170_p.func_82737_E() > courier.until
                    || npc.func_70068_e(player) > 64 * 64;
            if (gone) {
                if (npc != null) {
                    npc.func_70106_y();
                }
                it.remove();
                // A courier that left on its own comes back after 1200 ticks, about one minute.
                if (player != null) {
                    COURIER_AGAIN.put(player.func_110124_au(),
                            player.field_70170_p.func_82737_E() + COURIER_RETURN_TICKS);
                }
            } else if (npc instanceof ShinobiNpcEntity.CustomEntity) {
                ChronicleActors.face((ShinobiNpcEntity.CustomEntity) npc, player);
            }
        }
    }

    /** A player who reaches the waiting order's meeting point starts the mission there. */
    private static void reportOnArrival(ServerPlayerEntity player) {
        CompoundNBT root = ChronicleState.peek(player);
        if (root == null || ChronicleState.activeMission(root) != null) return;
        ChronicleMission mission = ChronicleRegistry.mission(orderedMission(root));
        ChronicleMission.Step meet = mission == null ? null : meetingStep(mission);
        ChronicleSites.Point point = meet == null ? null : ChronicleRunner.point(player, meet);
        // The step's own radius is used here, while the tracker falls back to the point's radius.
        if (point == null || !point.contains(player.func_226277_ct_(), player.func_226278_cu_(),
                player.func_226281_cx_(), meet.radius)) return;
        // A failed start is only logged; it is tried again at the next order check.
        String error = ChronicleProgress.start(player, mission.id, false);
        if (error != null) {
            IceeramenMod.LOGGER.info("Chronicle order {} for {} did not start: {}", mission.id,
                    player.func_195047_I_(), error);
        }
    }

    // ===== The "where" of every order ====================================

    /** The first mission step that names a meeting place, or null. */
    @Nullable
    static ChronicleMission.Step meetingStep(ChronicleMission mission) {
        for (ChronicleMission.Step step : mission.steps) {
            if (step.at != null) return step;
        }
        return null;
    }

    /** The Chronicle's tracker page for a waiting order. */
    @Nullable
    static CompoundNBT orderTracker(ServerPlayerEntity player, CompoundNBT root) {
        ChronicleMission mission = ChronicleRegistry.mission(orderedMission(root));
        if (mission == null) return null;
        ChronicleMission.Step meet = meetingStep(mission);
        CompoundNBT tracker = new CompoundNBT();
        tracker.func_74757_a("active", false);
        tracker.func_74778_a("category_label", "ORDERS");
        tracker.func_74778_a("title", ChronicleText.get(mission.titleKey()));
        tracker.func_74778_a("stage_label", "New orders");
        tracker.func_74778_a("tier", "New orders");
        tracker.func_74778_a("description", meet == null
                ? ChronicleText.get(summonsKey(mission))
                : "Report: " + ChronicleText.get(meet.objectiveKey()));
        tracker.func_74768_a("progress", 0);
        tracker.func_74768_a("target", 1);
        tracker.func_74778_a("progress_text", "Waiting for you");
        tracker.func_74778_a("ready_text", "");
        tracker.func_74778_a("warning_text", "");
        tracker.func_74778_a("accent", "gold");
        tracker.func_74757_a("completeReady", false);
        tracker.func_74757_a("auto_ready", false);
        tracker.func_74778_a("chronicle_order", mission.id);
        ChronicleSites.Point point = meet == null ? null : ChronicleRunner.point(player, meet);
        if (point != null) {
            // A positive step radius wins; otherwise the point's own radius is used.
            int radius = meet.radius > 0 ? meet.radius : point.radius;
            tracker.func_74757_a("navigation_active", true);
            tracker.func_74778_a("navigation_label", point.name);
            // Meeting points are always reported in the Overworld.
            tracker.func_74778_a("navigation_dimension", "minecraft:overworld");
            tracker.func_74780_a("navigation_x", point.x + 0.5);
            tracker.func_74780_a("navigation_y", point.y);
            tracker.func_74780_a("navigation_z", point.z + 0.5);
            tracker.func_74780_a("navigation_radius", radius);
            // Arrival is judged within a cylinder around the point, with a
            // vertical tolerance of at least 12 blocks.
            tracker.func_74757_a("navigation_cylindrical_arrival", true);
            // Example: radius 5 gives a tolerance of 12; radius 20 gives 20.
            tracker.func_74780_a("navigation_vertical_tolerance", Math.max(12, radius));
            tracker.func_74778_a("coordinate_status", "CONFIRMED");
        }
        return tracker;
    }

    // ===== Operator control ==============================================

    /** Operator command: redeliver a waiting order, or deliver the next one as if K were reached. */
    static String force(ServerPlayerEntity player) {
        CompoundNBT root = ChronicleState.root(player);
        if (ChronicleState.activeMission(root) != null) {
            return player.func_195047_I_() + " is on a mission already.";
        }
        String waiting = orderedMission(root);
        ChronicleMission ordered = ChronicleRegistry.mission(waiting);
        // A waiting order is redelivered without rechecking its blockers.
        if (ordered != null) {
            deliver(player, ordered);
            return "Redelivered the waiting order " + ordered.id + ".";
        }
        ChronicleMission next = next(player);
        if (next == null) {
            return "No main-story mission is open for " + player.func_195047_I_() + ".";
        }
        // The count is lifted to K but never lowered. check can still return null, for example
        // when an active mission appears or the mission is blocked.
        setDuties(root, Math.max(dutiesSince(root), required(player.func_110124_au(), next)));
        ChronicleMission delivered = check(player);
        return delivered == null ? "Could not deliver " + next.id + "."
                : "Delivered the order for " + delivered.id + ".";
    }

    /** One-line summary of the player's summons state. */
    static String describe(ServerPlayerEntity player) {
        CompoundNBT root = ChronicleState.peek(player);
        ChronicleMission next = next(player);
        String order = root == null ? null : orderedMission(root);
        return String.format(Locale.ROOT, "Duties since the last story mission: %d; next: %s%s%s", root == null ? 0 : dutiesSince(root),
                next == null ? "none open" : next.id + " (K " + required(player.func_110124_au(), next) + ")",
                order == null ? "" : "; waiting order: " + order,
                ChronicleDutyOrders.describe(root));
    }

    @SubscribeEvent
    public static void onServerStopping(FMLServerStoppingEvent event) {
        // Only in-memory state is cleared; after a restart, waiting orders get fresh couriers.
        COURIERS.clear();
        HOLD_UNTIL.clear();
        COURIER_AGAIN.clear();
    }

    /** The entity id of the player's courier, if one is out. */
    @Nullable
    static UUID courier(UUID player) {
        Courier courier = COURIERS.get(player);
        return courier == null ? null : courier.entity;
    }

    /** The site ids of all village centres. */
    static List<String> villageCentres() {
        // A copy is returned, so callers cannot change the map.
        return new ArrayList<>(VILLAGE_CENTRES.values());
    }
}
