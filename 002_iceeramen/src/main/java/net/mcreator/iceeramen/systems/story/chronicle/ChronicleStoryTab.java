/*
 * Builds the NBT payload for a player's Story detail view. decorate fills the outgoing compound
 * with the active mission, any delivered summons order, the next saga chapter (or a note on why
 * none is open), village records, offers, titles, wardrobe and a sorted, capped list of arcs. Most
 * sections sit in their own try block, so a RuntimeException there only logs at debug level and
 * the other sections are still written. Mission ids from the active mission, order, saga, records
 * and offers build up one focus set, which decides which normally hidden arcs are shown, so arcs
 * must be built last.
 */
package net.mcreator.iceeramen.systems.story.chronicle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionContent;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionDefinition;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.StringNBT;

/**
 * Fills the Story detail view.
 */
final class ChronicleStoryTab {
    /**
     * Caps on list lengths and string lengths, applied through clip and the list loops before
     * anything is written into NBT.
     */
    static final int MAX_RECORDS = 7;
    static final int MAX_TITLES = 16;
    static final int MAX_ARCS = 16;
    static final int MAX_TEXT = 400;
    static final int MAX_LINE = 120;

    static final String ARC_NAME_PREFIX = "chronicle.arc.";

    /**
     * Values for the saga's "state" string: ORDER when an order has been delivered, otherwise one
     * of the three chosen by dutyState.
     */
    static final String STATE_ORDER = "ORDER";
    static final String STATE_FIRST = "FIRST";
    static final String STATE_READY = "READY";
    static final String STATE_DUTIES = "DUTIES";

    /**
     * Cached result of the storyteller texture lookup; null until storytellerReady first runs, and
     * volatile so other threads see the stored value; a race only repeats the lookup.
     */
    private static volatile Boolean storytellerSkin;

    /** Most duty orders shown on the saga card. */
    static final int MAX_DUTY_ORDERS = 3;

    private ChronicleStoryTab() {
    }

    /**
     * Each section reads what earlier sections produced: order feeds saga, and active, order,
     * saga, records and offers all add to focus before arcs reads it.
     */
    static void decorate(CompoundNBT out, ServerPlayerEntity player, @Nullable CompoundNBT root) {
        String village = ChronicleProgress.village(player);
        // Without a root compound there is no active state, so the active mission stays null and
        // sections that depend on it are skipped.
        CompoundNBT activeState = root == null ? null : ChronicleState.active(root);
        ChronicleMission active = activeState == null ? null
                : ChronicleRegistry.mission(activeState.func_74779_i("mission"));
        try {
            // Fields are only added to an "active" compound (tag type 10) that is already present
            // in out; nothing is created here.
            if (active != null && out.func_150297_b("active", 10)) {
                activeFields(out.func_74775_l("active"), active,
                        active.step(activeState.func_74779_i("step")), activeState);
            }
        } catch (RuntimeException unreadable) {
            skipped("active", player, unreadable);
        }
        CompoundNBT order = null;
        try {
            // The order is kept in a local variable because saga copies it and focus reads its
            // mission id.
            order = root == null ? null : order(player, root, village);
            if (order != null) {
                out.func_218657_a("order", order);
            }
        } catch (RuntimeException unreadable) {
            skipped("order", player, unreadable);
        }
        CompoundNBT saga = null;
        try {
            saga = saga(player, root, active, order);
            if (saga != null) {
                out.func_218657_a("saga", saga);
            } else {
                // When no saga chapter exists, a clipped one-sentence explanation is stored under
                // saga_note instead.
                out.func_74778_a("saga_note", clip(sagaNote(player, root, village, active), MAX_TEXT));
            }
        } catch (RuntimeException unreadable) {
            skipped("saga", player, unreadable);
        }

        Set<String> focus = new HashSet<>();
        if (active != null) focus.add(active.id);
        if (order != null) focus.add(order.func_74779_i("mission"));
        if (saga != null) focus.add(saga.func_74779_i("mission"));
        try {
            records(out, player, root, focus);
        } catch (RuntimeException unreadable) {
            skipped("records", player, unreadable);
        }
        try {
            // ChronicleOffers.write is expected to put an "offers" list of compounds into out;
            // each entry is read back so co-op HUD fields can be added and its mission joins
            // focus.
            ChronicleOffers.write(out, player);
            net.minecraft.nbt.ListNBT offers = out.func_150295_c("offers", 10);
            for (int i = 0; i < offers.size(); i++) {
                CompoundNBT offer = offers.func_150305_b(i);
                ChronicleMission mission = ChronicleRegistry.mission(offer.func_74779_i("mission"));
                if (mission != null) StoryCoopHud.decorate(offer, player, mission);
                focus.add(offer.func_74779_i("mission"));
            }
        } catch (RuntimeException unreadable) {
            skipped("offers", player, unreadable);
        }
        // Titles are written even with no root, as an empty list.
        out.func_218657_a("titles", titles(root == null ? Collections.<String>emptyList()
                : ChronicleRecords.titles(root)));
        try {
            out.func_218657_a("wardrobe", ChronicleReplay.wardrobe(root, village));
        } catch (RuntimeException unreadable) {
            skipped("wardrobe", player, unreadable);
        }
        try {
            // One-element array used as an out parameter: arcs stores there how many sorted arcs
            // were cut off by MAX_ARCS.
            int[] more = new int[1];
            out.func_218657_a("arcs", arcs(ChronicleRegistry.snapshot().arcs.values(), root, village, focus,
                    active == null ? null : active.id, more));
            out.func_74768_a("arcs_more", more[0]);
        } catch (RuntimeException unreadable) {
            skipped("arcs", player, unreadable);
        }
    }

    /**
     * Logs only the section name, the player and the exception's string form, with no stack trace.
     */
    private static void skipped(String part, ServerPlayerEntity player, RuntimeException failure) {
        IceeramenMod.LOGGER.debug("Story tab {} for {} skipped: {}",
                part, player.func_195047_I_(), failure.toString());
    }

    /** Adds the active mission's fields; the step may be null. */
    static void activeFields(CompoundNBT current, ChronicleMission mission,
            @Nullable ChronicleMission.Step step, CompoundNBT activeState) {
        // step_number is 1-based (index 0 becomes 1); objective and step_number are left out when
        // step is null, but step_count is always written.
        current.func_74778_a("stage", clip(ChronicleSnapshot.stageLabel(mission), MAX_LINE));
        current.func_74778_a("kind", mission.kind.name());
        current.func_74778_a("summary", text(mission.summaryKey()));
        current.func_74757_a("record", activeState.func_74767_n("record"));
        current.func_74757_a("memory", activeState.func_74767_n("memory"));
        if (step != null) {
            current.func_74778_a("objective", text(step.objectiveKey()));
            current.func_74768_a("step_number", step.index + 1);
        }
        current.func_74768_a("step_count", mission.steps.size());
    }

    /** The summons order currently delivered to the player, if any. */
    @Nullable
    static CompoundNBT order(ServerPlayerEntity player, CompoundNBT root, @Nullable String village) {
        // Returns null when the root names no ordered mission or the id does not resolve in the
        // registry.
        ChronicleMission mission = ChronicleRegistry.mission(ChronicleSummons.orderedMission(root));
        if (mission == null) return null;
        CompoundNBT order = entry(mission);
        order.func_74778_a("text", clip(ChronicleText.forPlayer(ChronicleSummons.summonsKey(mission),
                player.func_146103_bH().getName()), MAX_TEXT));
        ChronicleMission.Step meet = ChronicleSummons.meetingStep(mission);
        if (meet != null) {
            order.func_74778_a("report", text(meet.objectiveKey()));
            // place is written only when the meeting step names a site and that site resolves to a
            // point.
            ChronicleSites.Point point = meet.at == null
                    ? null : ChronicleRegistry.snapshot().sites.resolve(meet.at);
            if (point != null) order.func_74778_a("place", clip(point.name, MAX_LINE));
        }
        // courier depends only on the village, which may be null.
        order.func_74757_a("courier", ChronicleSummons.hasCourierTemplate(village));
        StoryCoopHud.decorate(order, player, mission);
        return order;
    }

    /** The player's next saga chapter: the delivered order, else the next summoned mission. */
    @Nullable
    static CompoundNBT saga(ServerPlayerEntity player, @Nullable CompoundNBT root,
            @Nullable ChronicleMission active, @Nullable CompoundNBT order) {
        // Works on a copy so the "order" compound already written to out keeps its order-only
        // fields.
        if (order != null) {
            CompoundNBT saga = order.func_74737_b();
            // Drop the order-only fields.
            saga.func_82580_o("text");
            saga.func_82580_o("report");
            saga.func_82580_o("place");
            saga.func_82580_o("courier");
            saga.func_74778_a("state", STATE_ORDER);
            return saga;
        }
        ChronicleMission next = ChronicleSummons.next(player);
        // A next mission that is the one already active gives no saga entry, so decorate writes
        // saga_note instead.
        if (next != null && (active == null || !next.id.equals(active.id))) {
            // since is clamped to 0..99 for display; for example 150 is stored as 99 and -2 as 0,
            // while dutyState gets the unclamped value.
            int since = root == null ? 0 : ChronicleSummons.dutiesSince(root);
            CompoundNBT saga = entry(next);
            saga.func_74778_a("state", dutyState(ChronicleSummons.required(player.func_110124_au(), next), since));
            saga.func_74768_a("duties", Math.max(0, Math.min(99, since)));
            saga.func_74778_a("duty_ranks", dutyRanks(ChronicleSummons.allowedRanks(next)));
            // Duty order picks are listed only while duties are still owed and a root exists; an
            // empty list is not written at all.
            if (STATE_DUTIES.equals(saga.func_74779_i("state")) && root != null) {
                net.minecraft.nbt.ListNBT orders = dutyOrders(ChronicleDutyOrders.read(root.func_74775_l("duty")),
                        next.id, id -> {
                            VillageMissionDefinition duty = VillageMissionContent.get(id);
                            return duty == null ? null : duty.title;
                        });
                if (!orders.isEmpty()) saga.func_218657_a("duty_orders", orders);
            }
            StoryCoopHud.decorate(saga, player, next);
            return saga;
        }
        return null;
    }

    /**
     * Duty orders picked for the given mission, at most MAX_DUTY_ORDERS,
     * skipping picks without a title.
     */
    static net.minecraft.nbt.ListNBT dutyOrders(@Nullable ChronicleDutyOrders.Order order, String mission,
            Function<String, String> titles) {
        net.minecraft.nbt.ListNBT list = new net.minecraft.nbt.ListNBT();
        // Returns an empty list when there is no stored order or the order belongs to a different
        // mission.
        if (order == null || !order.mission.equals(mission)) return list;
        for (ChronicleDutyOrders.Pick pick : order.picks) {
            // The cap is checked before the title lookup, and picks without a title are skipped
            // without counting, so three titled picks after two untitled ones are all kept.
            if (list.size() >= MAX_DUTY_ORDERS) break;
            String title = titles.apply(pick.id);
            if (title == null || title.isEmpty()) continue;
            CompoundNBT entry = new CompoundNBT();
            entry.func_74778_a("title", clip(title, MAX_LINE));
            entry.func_74778_a("rank", pick.rank.name());
            entry.func_74778_a("theme", clip(ChronicleDutyOrders.label(pick.theme), MAX_LINE));
            list.add(entry);
        }
        return list;
    }

    /**
     * required 0 or less gives FIRST; with required 3, since 2 gives DUTIES and since 3 gives
     * READY.
     */
    static String dutyState(int required, int since) {
        if (required <= 0) return STATE_FIRST;
        return since >= required ? STATE_READY : STATE_DUTIES;
    }

    /** Player-facing rank list as a sentence; "any" when none or all ranks are allowed. */
    static String dutyRanks(java.util.Collection<VillageMissionTypes.MissionRank> ranks) {
        java.util.List<String> names = new java.util.ArrayList<>();
        // Walks the enum rather than the collection, so names follow declaration order whatever
        // order the input has.
        for (VillageMissionTypes.MissionRank rank : VillageMissionTypes.MissionRank.values()) {
            if (ranks.contains(rank)) names.add(rank.name());
        }
        if (names.isEmpty() || names.size() == VillageMissionTypes.MissionRank.values().length) return "any";
        if (names.size() == 1) return names.get(0);
        // With ranks A, B and C allowed out of more ranks this gives "A, B or C"; with two it
        // gives "A or B".
        return String.join(", ", names.subList(0, names.size() - 1)) + " or " + names.get(names.size() - 1);
    }

    static String sagaNote(ServerPlayerEntity player, @Nullable CompoundNBT root,
            @Nullable String village, @Nullable ChronicleMission active) {
        // Without a village no saga can be looked up, so a fixed prompt is returned.
        if (village == null) return "Join a village to begin your saga.";
        CompoundNBT state = root == null ? new CompoundNBT() : root;
        ChronicleMission waiting = null;
        // Iteration order must not decide which still-locked chapter is named.
        for (ChronicleMission mission : ChronicleRegistry.snapshot().missions.values()) {
            if (!ChronicleSummons.isSummoned(mission.kind)
                    || ChronicleRecords.isRecord(mission, village)
                    || ChronicleState.isComplete(state, mission.id)) {
                continue;
            }
            if (waiting == null || storyOrder(mission) < storyOrder(waiting)) waiting = mission;
        }
        if (waiting == null) {
            return "You have played every chapter of your saga so far. More comes in later updates.";
        }
        // The waiting chapter is the one being played, so nothing blocks it.
        if (active != null && waiting.id.equals(active.id)) {
            return "Your saga continues after this mission.";
        }
        return explain(waiting, ChronicleProgress.blockers(player, waiting), active);
    }

    /** One clear sentence for whatever is blocking the next chapter. */
    static String explain(ChronicleMission waiting, List<String> reasons, @Nullable ChronicleMission active) {
        // Reasons are checked in priority order: a story rank requirement first, then an
        // unfinished earlier mission, then any other requirement words, then a generic fallback.
        String title = ChronicleText.get(waiting.titleKey());
        for (String reason : reasons) {
            if (reason.startsWith("needs story rank ")) {
                return "Your next chapter, " + title + ", needs the rank of "
                        + capital(reason.substring("needs story rank ".length()).replace('_', ' ')) + ".";
            }
        }
        for (String reason : reasons) {
            if (reason.startsWith("finish ") && reason.endsWith(" first")) {
                // Takes the mission id between "finish " and " first"; if that id is unknown, the
                // loop moves on to the next reason.
                String before = reason.substring("finish ".length(), reason.length() - " first".length());
                if (active != null && before.equals(active.id)) return "Your saga continues after this mission.";
                ChronicleMission previous = ChronicleRegistry.mission(before);
                if (previous != null) return "Finish " + ChronicleText.get(previous.titleKey()) + " first.";
            }
        }
        // Reasons that match neither pattern are turned into player wording by
        // ChronicleRequirements.
        List<String> needs = ChronicleRequirements.playerWords(reasons);
        if (!needs.isEmpty()) {
            return "Your next chapter, " + title + ", needs " + ChronicleRequirements.join(needs) + ".";
        }
        return "Your next chapter, " + title + ", isn't open yet.";
    }

    private static void records(CompoundNBT out, ServerPlayerEntity player,
            @Nullable CompoundNBT root, Set<String> focus) {
        net.minecraft.nbt.ListNBT list = new net.minecraft.nbt.ListNBT();
        for (java.util.Map.Entry<String, ChronicleMission> open : ChronicleRecords.available(player).entrySet()) {
            // At most MAX_RECORDS entries are listed, in the map's iteration order, and each
            // listed mission joins focus so its arc can show.
            if (list.size() >= MAX_RECORDS) break;
            CompoundNBT entry = record(open.getKey(), open.getValue());
            StoryCoopHud.decorate(entry, player, open.getValue());
            list.add(entry);
            focus.add(open.getValue().id);
        }
        out.func_218657_a("records", list);
        // Players ranked below GENIN get a note that explains why records may be missing.
        if (ChronicleProgress.rank(player).ordinal() < ChronicleMission.Rank.GENIN.ordinal()) {
            out.func_74778_a("records_note", "Village Records open after your own graduation.");
        }
        // A missing records_duty key reads as 0, and negative stored values are shown as 0.
        int duties = root == null ? 0 : Math.max(0, root.func_74762_e("records_duty"));
        out.func_74768_a("records_duties", duties);
        out.func_74757_a("storyteller", storytellerReady());
    }

    static CompoundNBT record(String village, ChronicleMission mission) {
        CompoundNBT entry = entry(mission);
        entry.func_74778_a("village", village);
        entry.func_74778_a("name", ChronicleRecords.villageName(village));
        return entry;
    }

    /**
     * The lookup runs once and is then served from storytellerSkin.
     */
    static boolean storytellerReady() {
        Boolean ready = storytellerSkin;
        if (ready == null) {
            ready = ChronicleRecords.class.getResource(
                    "/assets/iceeramen/textures/entity/shinobi_imported/storyteller.png") != null;
            storytellerSkin = ready;
        }
        return ready;
    }

    static net.minecraft.nbt.ListNBT titles(List<String> titles) {
        net.minecraft.nbt.ListNBT list = new net.minecraft.nbt.ListNBT();
        for (String title : titles) {
            // The cap is checked before empty or null titles are skipped, so those never use up
            // one of the MAX_TITLES slots.
            if (list.size() >= MAX_TITLES) break;
            if (title != null && !title.isEmpty()) {
                list.add(StringNBT.func_229705_a_(clip(title, MAX_LINE)));
            }
        }
        return list;
    }

    static net.minecraft.nbt.ListNBT arcs(java.util.Collection<ChronicleArc> catalog,
            @Nullable CompoundNBT root, @Nullable String village, Set<String> focus,
            @Nullable String activeId, int[] more) {
        CompoundNBT state = root == null ? new CompoundNBT() : root;
        List<ChronicleArc> shown = new ArrayList<>();
        for (ChronicleArc arc : catalog) {
            // Groups 0 and 1 (own saga, exams, convergences) are always shown; groups 2 to 4 need
            // a completed mission or a focus mission.
            int group = group(arc, village);
            // Arcs beyond the own saga, exams and convergences stay hidden
            // until started or touched by a mission already in the tab.
            if (group > 1 && done(arc, state) <= 0 && !touches(arc, focus)) continue;
            shown.add(arc);
        }
        final String own = village;
        List<ChronicleArc> sorted = new ArrayList<>(shown);
        // Sorts by group, then village position, then act, with exams ahead of other kinds;
        // Collections.sort is stable, so remaining ties keep catalog order.
        Collections.sort(sorted, new Comparator<ChronicleArc>() {
            @Override
            public int compare(ChronicleArc a, ChronicleArc b) {
                int byGroup = Integer.compare(group(a, own), group(b, own));
                if (byGroup != 0) return byGroup;
                int byVillage = Integer.compare(villageIndex(a.village), villageIndex(b.village));
                if (byVillage != 0) return byVillage;
                int byAct = Integer.compare(actIndex(a.act), actIndex(b.act));
                if (byAct != 0) return byAct;
                return Integer.compare(a.kind == ChronicleArc.Kind.EXAM ? 0 : 1,
                        b.kind == ChronicleArc.Kind.EXAM ? 0 : 1);
            }
        });
        net.minecraft.nbt.ListNBT list = new net.minecraft.nbt.ListNBT();
        for (ChronicleArc arc : sorted) {
            if (list.size() >= MAX_ARCS) break;
            CompoundNBT entry = new CompoundNBT();
            entry.func_74778_a("arc", arc.id);
            entry.func_74778_a("name", clip(arcName(arc, village), MAX_LINE));
            entry.func_74778_a("group", clip(arcGroup(arc, village), MAX_LINE));
            entry.func_74778_a("kind", arc.kind.name());
            entry.func_74768_a("done", done(arc, state));
            entry.func_74768_a("total", arc.missions.size());
            entry.func_74768_a("seals", ChronicleLegendSeal.count(state, arc.missions));
            boolean now = false;
            // true when any mission in the arc is the active one; a null activeId never matches.
            for (ChronicleMission mission : arc.missions) now |= mission.id.equals(activeId);
            entry.func_74757_a("now", now);
            list.add(entry);
        }
        // For example 20 shown arcs give 16 entries and more[0] = 4.
        if (more != null && more.length > 0) more[0] = Math.max(0, sorted.size() - list.size());
        return list;
    }

    /**
     * Sort group: own village saga first, then exams and convergences,
     * other villages' sagas, other arcs, and test arcs last.
     */
    static int group(ChronicleArc arc, @Nullable String village) {
        // Test arcs get 4 and every kind not listed falls to 3.
        switch (arc.kind) {
            case SAGA:
                return village != null && village.equals(arc.village) ? 0 : 2;
            case EXAM:
            case CONVERGENCE:
                return 1;
            case TEST:
                return 4;
            default:
                return 3;
        }
    }

    private static boolean touches(ChronicleArc arc, Set<String> focus) {
        for (ChronicleMission mission : arc.missions) if (focus.contains(mission.id)) return true;
        return false;
    }

    /**
     * Counts completed missions in the arc against the root state.
     */
    static int done(ChronicleArc arc, CompoundNBT root) {
        int done = 0;
        for (ChronicleMission mission : arc.missions) {
            if (ChronicleState.isComplete(root, mission.id)) done++;
        }
        return done;
    }

    static String arcName(ChronicleArc arc, @Nullable String village) {
        // Authored arc title when present, otherwise the group label.
        String key = ARC_NAME_PREFIX + arc.id;
        return ChronicleText.has(key) ? ChronicleText.get(key) : arcGroup(arc, village);
    }

    static String arcGroup(ChronicleArc arc, @Nullable String village) {
        // place is null for arcs that have no village.
        String place = arc.village == null ? null : ChronicleRecords.villageName(arc.village);
        String act = actName(arc.act);
        switch (arc.kind) {
            case SAGA:
                // The player's own saga shows the bare village name and other sagas add " Record",
                // each followed by " · Act II" style text when the act name is not empty.
                return place + (village != null && village.equals(arc.village) ? "" : " Record")
                        + (act.isEmpty() ? "" : " \u00b7 " + act);
            case EXAM:
                return "Rank exam";
            case CONVERGENCE:
                return "Convergence";
            case SIDE:
                return place == null ? "Side story" : place + " \u00b7 Side story";
            case CHRONICLE:
                return place == null ? "Legend Chronicle" : "Legend Chronicle \u00b7 " + place;
            case POWER:
                return "Power unlock";
            case CLAN:
                return ChronicleClanLines.arcGroupLabel(arc.id);
            default:
                return "Test arc";
        }
    }

    /**
     * Shared base fields for order, saga and record entries; callers add their own fields on top.
     */
    static CompoundNBT entry(ChronicleMission mission) {
        CompoundNBT entry = new CompoundNBT();
        entry.func_74778_a("mission", mission.id);
        entry.func_74778_a("title", clip(ChronicleText.get(mission.titleKey()), MAX_LINE));
        entry.func_74778_a("summary", text(mission.summaryKey()));
        entry.func_74778_a("stage", clip(ChronicleSnapshot.stageLabel(mission), MAX_LINE));
        entry.func_74778_a("arc", mission.arc);
        entry.func_74778_a("kind", mission.kind.name());
        entry.func_74778_a("act", actName(mission.act));
        return entry;
    }

    /** Text for the key, clipped; empty when the key is missing. */
    static String text(String key) {
        return ChronicleText.has(key) ? clip(ChronicleText.get(key), MAX_TEXT) : "";
    }

    /**
     * Overlong text keeps max-1 characters, trimmed, then adds an ellipsis; with max 5, "abcdefgh"
     * becomes "abcd…".
     */
    static String clip(@Nullable String value, int max) {
        if (value == null) return "";
        return value.length() <= max ? value : value.substring(0, Math.max(0, max - 1)).trim() + "…";
    }

    /**
     * Codes other than P and L are shown as "Act " followed by the code, so "II" becomes "Act II".
     */
    static String actName(@Nullable String act) {
        if (act == null) return "";
        switch (act) {
            case "P":
                return "Prologue";
            case "L":
                return "Legacy";
            default:
                return "Act " + act;
        }
    }

    /**
     * A missing act sorts last (99), and an unrecognised code sorts after V (9) but ahead of a
     * missing one.
     */
    private static int actIndex(@Nullable String act) {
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
     * Act II, EXAM, order 12 gives 2*10000 + 1*1000 + 12 = 21012; order is capped at 999 so it
     * cannot spill into the kind digit.
     */
    private static int storyOrder(ChronicleMission mission) {
        int kind = mission.kind == ChronicleArc.Kind.SAGA ? 0 : mission.kind == ChronicleArc.Kind.EXAM ? 1 : 2;
        return actIndex(mission.act) * 10000 + kind * 1000 + Math.min(999, mission.order);
    }

    /**
     * Null or unlisted villages get the list size, which sorts them after every listed village.
     */
    private static int villageIndex(@Nullable String village) {
        int index = village == null ? -1 : ChronicleArc.VILLAGES.indexOf(village);
        return index < 0 ? ChronicleArc.VILLAGES.size() : index;
    }

    /**
     * Lowercases the whole string before uppercasing the first character, so "SPECIAL JONIN"
     * becomes "Special jonin".
     */
    private static String capital(String value) {
        String lower = value.toLowerCase(Locale.ROOT);
        return lower.isEmpty() ? lower : Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }
}
