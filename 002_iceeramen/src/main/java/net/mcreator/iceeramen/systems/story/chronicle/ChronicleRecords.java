package net.mcreator.iceeramen.systems.story.chronicle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.StoryActorPlacement;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.progression.RewardGrantService;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.nbt.StringNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.server.ServerWorld;

/** Village Records: sagas of other villages, offered by a storyteller at the
 *  player's own village hub. Each non-Prologue Record costs one banked Duty. */
public final class ChronicleRecords {
    private ChronicleRecords() {}

    /** A Village Record is a saga of a village other than the player's own. */
    public static boolean isRecord(ChronicleMission mission, @Nullable String ownVillage) {
        // With no own village, every saga that names a village counts as a Record.
        return mission.kind == ChronicleArc.Kind.SAGA && mission.village != null
                && !mission.village.equals(ownVillage);
    }

    public static final String FLAG = "chronicle.record";
    static final String RECORDS_STEP = "@records";
    static final String DUTY = "records_duty";
    static final String SPENT = "record_duty_spent";
    static final String TITLES = "titles";
    static final String SPEAKER = "storyteller";
    static final String STORYTELLER_TEMPLATE = "village_mission_contact";
    /** The Storyteller's skin, bundled with the mod. */
    static final String STORYTELLER_SKIN = "storyteller.png";

    /** Hub site per village; the storyteller appears near the player's own village hub. */
    private static final Map<String, String> HUBS = new LinkedHashMap<>();

    static {
        HUBS.put("LEAF", "v.leaf_main_gate");
        HUBS.put("SAND", "v.sand_center");
        HUBS.put("STONE", "v.stone_center");
        HUBS.put("CLOUD", "v.cloud_center");
        HUBS.put("MIST", "v.mist_academy");
    }

    /** Headband item granted per village when its Record title is earned. */
    private static final Map<String, String> HEADBANDS = new java.util.HashMap<>();

    static {
        HEADBANDS.put("LEAF", "leaf_armor_helmet");
        HEADBANDS.put("SAND", "sand_armor_helmet");
        HEADBANDS.put("STONE", "stone_village_armor_helmet");
        HEADBANDS.put("CLOUD", "cloud_armor_helmet");
        HEADBANDS.put("MIST", "mist_armor_helmet");
    }

    /**
     * One per player. The token is random per spawn, and the page is the menu position the "more"
     * button moves through.
     */
    private static final class Storyteller {
        final String token = "records-" + UUID.randomUUID();
        @Nullable UUID entity;
        int page;
    }

    /** Live storytellers and their menu page, per player. */
    private static final Map<UUID, Storyteller> STORYTELLERS = new HashMap<>();

    /** Distance from the hub within which the storyteller spawns, and beyond which it leaves. */
    private static final double HUB_RANGE = 40.0;
    private static final double LEAVE_RANGE = 72.0;

    /** Whether the preceding mission is an exam or a convergence. */
    static boolean waived(String after) {
        // An unknown mission id is never waived.
        ChronicleMission previous = ChronicleRegistry.mission(after);
        return previous != null && (previous.kind == ChronicleArc.Kind.EXAM
                || previous.kind == ChronicleArc.Kind.CONVERGENCE);
    }

    /** The record policy: Genin or higher, and one banked Duty before each Act I. Empty list = open. */
    static List<String> blockers(CompoundNBT root, ChronicleMission mission,
                                 ChronicleMission.Rank rank) {
        List<String> reasons = new ArrayList<>();
        // Below Genin only this reason is returned, so no other checks run.
        if (rank.ordinal() < ChronicleMission.Rank.GENIN.ordinal()) {
            reasons.add("Village Records open after your own graduation");
            return reasons;
        }
        // Prologue Records need neither a finished Prologue nor a banked Duty.
        if (!"P".equals(mission.act)) {
            // Every saga Prologue of the mission's village must be complete first.
            for (ChronicleMission prologue : ChronicleRegistry.snapshot().missions.values()) {
                if (prologue.kind == ChronicleArc.Kind.SAGA
                        && mission.village.equals(prologue.village) && "P".equals(prologue.act)
                        && !ChronicleState.isComplete(root, prologue.id)) {
                    reasons.add("finish the " + villageName(mission.village) + " Prologue Record first");
                    break;
                }
            }
            // Mirrors onStarted, which spends a Duty only when at least one is banked.
            if (root.func_74762_e(DUTY) < 1) {
                reasons.add("finish one Duty before each Act I Record");
            }
        }
        return reasons;
    }

    /** Each Duty banks one Records step, capped at nine. */
    static void onDutyCompleted(CompoundNBT root) {
        // The bank never exceeds nine: 8 becomes 9, and 9 stays 9.
        root.func_74768_a(DUTY, Math.min(9, root.func_74762_e(DUTY) + 1));
        ChronicleState.touch(root);
    }

    /** Marks the mission as a record and spends a banked Duty for non-Prologue
     *  records; onAbandoned refunds it. */
    static void onStarted(CompoundNBT root, CompoundNBT active, ChronicleMission mission) {
        active.func_74757_a("record", true);
        // A Prologue never spends a Duty. A non-Prologue started with an empty bank spends
        // nothing, so it has nothing to refund.
        if (!"P".equals(mission.act) && root.func_74762_e(DUTY) >= 1) {
            root.func_74768_a(DUTY, root.func_74762_e(DUTY) - 1);
            active.func_74757_a(SPENT, true);
        }
    }

    /** Abandon: refund a spent Duty; returns whether the bank grew. */
    static boolean onAbandoned(CompoundNBT root, @Nullable CompoundNBT active) {
        if (active != null && active.func_74767_n(SPENT)) {
            // The flag is cleared before refunding, so abandoning the same mission twice refunds
            // once.
            active.func_82580_o(SPENT);
            int before = root.func_74762_e(DUTY);
            // The refund shares the cap of nine. With nine already banked, the refund is lost and
            // this returns false.
            onDutyCompleted(root);
            return root.func_74762_e(DUTY) > before;
        }
        return false;
    }

    /** Whether the item id is one of the village headbands. */
    static boolean isVillageHeadband(String itemId) {
        // Only ids in the "iceeramen:" namespace match, e.g. "iceeramen:mist_armor_helmet".
        return itemId != null && itemId.startsWith("iceeramen:")
                && HEADBANDS.containsValue(itemId.substring("iceeramen:".length()));
    }

    /** Whether the active mission was started as a record. */
    static boolean activeIsRecord(CompoundNBT root) {
        CompoundNBT active = ChronicleState.active(root);
        return active != null && active.func_74767_n("record");
    }

    /** Once every Prologue and Act I saga of the village is complete, earns its
     *  Record title (deduplicated) and grants the village headband. */
    static void onCompleted(ServerPlayerEntity player, CompoundNBT root, ChronicleMission mission) {
        if (mission.village == null) return;
        for (ChronicleMission other : ChronicleRegistry.snapshot().missions.values()) {
            if (other.kind == ChronicleArc.Kind.SAGA && mission.village.equals(other.village)
                    && ("P".equals(other.act) || "I".equals(other.act))
                    && !ChronicleState.isComplete(root, other.id)) {
                return;
            }
        }
        String title = "Record of the " + villageName(mission.village);
        ListNBT titles = root.func_150295_c(TITLES, 8);
        for (int i = 0; i < titles.size(); i++) {
            // If the title is already held, nothing is granted again, including the headband.
            if (title.equals(titles.func_150307_f(i))) return;
        }
        titles.add(StringNBT.func_229705_a_(title));
        // Writing the list back keeps it in root even when it was not stored there before.
        root.func_218657_a(TITLES, titles);
        ChronicleState.touch(root);
        player.func_146105_b(new StringTextComponent("Title earned: ").func_240699_a_(TextFormatting.GOLD)
                .func_230529_a_(new StringTextComponent(title).func_240699_a_(TextFormatting.YELLOW)), false);
        String headband = HEADBANDS.get(mission.village);
        if (headband != null) {
            // A failed grant is only logged. The title stays earned, so the dedup check above
            // prevents any later retry.
            try {
                RewardGrantService.grantItem(player, headband, 1);
            } catch (RuntimeException failed) {
                IceeramenMod.LOGGER.warn("Village Record headband {} for {} failed: {}",
                        headband, player.func_195047_I_(), failed.getMessage());
            }
        }
    }

    public static List<String> titles(CompoundNBT root) {
        List<String> out = new ArrayList<>();
        ListNBT titles = root.func_150295_c(TITLES, 8);
        for (int i = 0; i < titles.size(); i++) out.add(titles.func_150307_f(i));
        return out;
    }

    /** The open records for a player: village -> the earliest open Record of
     *  that village, for every village except the player's own. */
    static Map<String, ChronicleMission> available(ServerPlayerEntity player) {
        Map<String, ChronicleMission> byVillage = new LinkedHashMap<>();
        String own = ChronicleProgress.village(player);
        for (ChronicleMission mission : ChronicleProgress.available(player)) {
            if (!isRecord(mission, own)) continue;
            ChronicleMission best = byVillage.get(mission.village);
            // Keeps the lowest order() per village, so a Prologue is offered before any Act.
            if (best == null || order(mission) < order(best)) byVillage.put(mission.village,
                    mission);
        }
        // Canonical village order keeps the menu stable across talks.
        Map<String, ChronicleMission> sorted = new LinkedHashMap<>();
        // Villages missing from ChronicleArc.VILLAGES are dropped from the menu.
        for (String village : ChronicleArc.VILLAGES) {
            if (byVillage.containsKey(village)) sorted.put(village, byVillage.get(village));
        }
        return sorted;
    }

    private static int order(ChronicleMission mission) {
        // Prologues sort ahead of every Act. Prologue order 5 gives 5; Act order 2 gives 1002.
        return ("P".equals(mission.act) ? 0 : 1000) + mission.order;
    }

    static String villageName(String village) {
        // Turns "MIST" into "Mist".
        return village.charAt(0) + village.substring(1).toLowerCase(java.util.Locale.ROOT);
    }

    /** Spawns or dismisses the player's Storyteller near the own village hub. */
    static void tick(ServerPlayerEntity player) {
        CompoundNBT root = ChronicleState.peek(player);
        Storyteller teller = STORYTELLERS.get(player.func_110124_au());
        String own = ChronicleProgress.village(player);
        String hubId = own == null ? null : HUBS.get(own);
        ChronicleSites.Point hub = hubId == null ? null
                : ChronicleRegistry.snapshot().sites.resolve(hubId);
        boolean busy = root != null && ChronicleState.activeMission(root) != null;
        // While a mission is active, or with no hub to stand at, any storyteller is removed.
        if (hub == null || busy || !(player.field_70170_p instanceof ServerWorld)) {
            dismiss(player.func_184102_h(), player.func_110124_au());
            return;
        }
        // Uses the player's own height, so only horizontal distance to the hub block centre
        // counts.
        double distance = Math.sqrt(player.func_70092_e(hub.x + 0.5, player.func_226278_cu_(), hub.z + 0.5));
        if (teller != null) {
            Entity entity = teller.entity == null ? null
                    : ((ServerWorld) player.field_70170_p).func_217461_a(teller.entity);
            // Leaving only beyond 72, but spawning only within 40, keeps the storyteller from
            // flickering near one edge.
            if (entity == null || !entity.func_70089_S() || distance > LEAVE_RANGE) {
                dismiss(player.func_184102_h(), player.func_110124_au());
                return;
            }
            // The stored entity is the one ChronicleActors.spawn returned.
            ChronicleActors.face((ShinobiNpcEntity.CustomEntity) entity, player);
            return;
        }
        if (distance > HUB_RANGE) return;
        // Without the bundled skin no storyteller is spawned.
        if (ChronicleRecords.class.getResource("/assets/iceeramen/textures/entity/shinobi_imported/"
                + STORYTELLER_SKIN) == null) return;
        // No storyteller while no records are open.
        if (available(player).isEmpty()) return;
        Storyteller created = new Storyteller();
        // Registered before spawning so isLiveToken accepts the token while the spawn runs. It is
        // removed again if the spawn returns null.
        STORYTELLERS.put(player.func_110124_au(), created);
        ShinobiNpcEntity.CustomEntity npc = ChronicleActors.spawn(player, created.token,
                ChronicleActors.Role.CONTACT, STORYTELLER_TEMPLATE,
                Math.max(1, ProgressionSystem.getLevel(player)), new BlockPos(hub.x, hub.y, hub.z),
                "chronicle.speaker." + SPEAKER, STORYTELLER_SKIN, ChronicleActors.squad(player),
                new StoryActorPlacement.Search().radius(2, 8)
                        .reachFrom((ServerWorld) player.field_70170_p, player,
                                new BlockPos(hub.x, hub.y, hub.z)));
        if (npc == null) STORYTELLERS.remove(player.func_110124_au());
        else created.entity = npc.func_110124_au();
    }

    /** Whether the token belongs to a live Storyteller. */
    static boolean isLiveToken(String token) {
        for (Storyteller teller : STORYTELLERS.values()) if (teller.token.equals(token)) return true;
        return false;
    }

    static boolean onInteract(ServerPlayerEntity player, ShinobiNpcEntity.CustomEntity npc) {
        Storyteller teller = STORYTELLERS.get(player.func_110124_au());
        // Only the player's own storyteller opens the menu. Anyone else's returns false.
        if (teller == null || teller.entity == null || !teller.entity.equals(npc.func_110124_au())) return false;
        // Each new talk starts on the first page.
        teller.page = 0;
        open(player, teller);
        return true;
    }

    private static void open(ServerPlayerEntity player, Storyteller teller) {
        List<String> villages = new ArrayList<>(available(player).keySet());
        if (villages.isEmpty()) {
            player.func_146105_b(new StringTextComponent("The storyteller has no new stories for you yet.")
                    .func_240699_a_(TextFormatting.GRAY), true);
            return;
        }
        // Up to four villages fit one page; longer lists page three at a time
        // beside the "more" button.
        int perPage = villages.size() <= 4 ? 4 : 3;
        int pages = (villages.size() + perPage - 1) / perPage;
        // Clamps a page left over from a longer list. Five villages use pages of three: page 0
        // shows three plus "Other villages", page 1 shows two plus "Back".
        int page = Math.min(teller.page, pages - 1);
        List<String> choices = new ArrayList<>(villages.subList(page * perPage,
                Math.min(villages.size(), (page + 1) * perPage)));
        List<String[]> labelled = new ArrayList<>();
        for (String village : choices) {
            labelled.add(new String[]{village.toLowerCase(java.util.Locale.ROOT), villageName(village)});
        }
        if (pages > 1) {
            // The last page's button reads "Back", and pressing it wraps to page 0 in onReply.
            labelled.add(new String[]{"more", page + 1 < pages ? "Other villages" : "Back"});
        }
        // A single choice gets a way out.
        if (labelled.size() == 1) {
            labelled.add(new String[]{"later", "Another time"});
        }
        ChronicleDialogue.openRecords(player, teller.token, labelled);
    }

    static void onReply(ServerPlayerEntity player, String choice) {
        Storyteller teller = STORYTELLERS.get(player.func_110124_au());
        // "later" only closes the menu; the storyteller stays.
        if (teller == null || choice == null || "later".equals(choice)) return;
        if ("more".equals(choice)) {
            teller.page++;
            // Turn back to the first page once the last is shown.
            int villages = available(player).size();
            // Matches the three-per-page paging. With five villages, page 1 holds (3 < 5), and
            // page 2 wraps to 0 (6 >= 5).
            if (teller.page * 3 >= villages) teller.page = 0;
            open(player, teller);
            return;
        }
        // Choices are lower-cased village keys. A village no longer open gives null and is
        // ignored.
        ChronicleMission mission = available(player).get(choice.toUpperCase(java.util.Locale.ROOT));
        if (mission == null) return;
        String error = ChronicleProgress.start(player, mission.id, false);
        // On failure the storyteller stays, so the player can pick again.
        if (error == null) dismiss(player.func_184102_h(), player.func_110124_au());
        else player.func_146105_b(new StringTextComponent(error).func_240699_a_(TextFormatting.RED), false);
    }

    /** Starts an open Village Record by id and dismisses the Storyteller.
     *  Returns null on success, else the reason the record refused. */
    @Nullable
    static String hear(ServerPlayerEntity player, String missionId) {
        CompoundNBT root = ChronicleState.peek(player);
        if (root != null && ChronicleState.activeMission(root) != null) {
            return "Finish or abandon your current story mission first.";
        }
        // Only ids among the currently open records can start.
        ChronicleMission mission = null;
        for (ChronicleMission open : available(player).values()) {
            // Ids outside the open Records never start, whatever the caller passes.
            if (open.id.equals(missionId)) mission = open;
        }
        if (mission == null) return "That Village Record isn't open to you right now.";
        String error = ChronicleProgress.start(player, mission.id, false);
        if (error != null) {
            IceeramenMod.LOGGER.info("Village Record {} for {} did not start: {}",
                    mission.id, player.func_195047_I_(), error);
            // The player sees a generic refusal. The detailed reason goes only to the log.
            return "That Village Record can't begin right now.";
        }
        dismiss(player.func_184102_h(), player.func_110124_au());
        return null;
    }

    /**
     * Forgets the player's storyteller even when its entity or the server is gone.
     */
    static void dismiss(@Nullable MinecraftServer server, UUID player) {
        Storyteller teller = STORYTELLERS.remove(player);
        if (teller == null || teller.entity == null || server == null) return;
        // Every world is searched for the entity, not only the player's current one.
        for (ServerWorld world : server.func_212370_w()) {
            Entity entity = world.func_217461_a(teller.entity);
            if (entity != null) entity.func_70106_y();
        }
    }

    static String describe(ServerPlayerEntity player) {
        Map<String, ChronicleMission> available = available(player);
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, ChronicleMission> entry : available.entrySet()) {
            parts.add(villageName(entry.getKey()) + ": " + entry.getValue().id);
        }
        CompoundNBT root = ChronicleState.peek(player);
        return (parts.isEmpty() ? "no Village Records open" : "Village Records open: " + String.join(", ", parts))
                + "; Duties banked for Act I Records: " + (root == null ? 0 : root.func_74762_e(DUTY))
                + (root == null || titles(root).isEmpty() ? "" : "; titles: " + String.join(", ", titles(root)));
    }
}
