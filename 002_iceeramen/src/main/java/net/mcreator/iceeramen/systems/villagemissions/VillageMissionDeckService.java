/*
 * Maintains, for each player and village, a persisted deck of mission offers per rank, and
 * reconciles it against the currently eligible missions whenever it is read. offers() rebuilds
 * each rank's RankDeck from stored NBT, reconciles it, may move a story duty mission to the front,
 * and writes the deck back only when it changed. consume() and replaceForReroll() first call
 * offers(), then edit one rank's deck and persist it. Each rank has a standard and a procurement
 * FamilyDeck whose draw piles are shuffled with a seed built from stable key material, so the same
 * inputs repeat the same order. A five-step cadence per rank picks which family fills the next
 * empty slot.
 */
package net.mcreator.iceeramen.systems.villagemissions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.systems.story.chronicle.ChronicleDutyOrders;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes.MissionOfferFamily;
import net.mcreator.iceeramen.systems.villagemissions.duty.DutyEra;
import net.mcreator.iceeramen.systems.villagemissions.duty.DutyEras;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;

/**
 * Owns the per-player, per-rank offer deck whose state is persisted in SavedData.
 * Each rank shows up to three offers, at most one of them a procurement offer. Procurement is
 * scheduled once in every five-draw cadence block. Display-time reads call offers(); taking a
 * mission calls consume().
 */
public final class VillageMissionDeckService {
    /**
     * Stored under "Format"; offers() also accepts format 3 decks and discards the stored ranks
     * for any other value.
     */
    public static final int FORMAT = 4;
    /**
     * Target number of visible offers per rank; reconcile trims lists above it and draws to fill
     * lists below it.
     */
    public static final int OFFERS_PER_RANK = 3;
    /**
     * Maximum length of each FamilyDeck's recent list, which refill() keeps out of a fresh draw
     * pile when it can.
     */
    private static final int RECENT_LIMIT = 3;
    /**
     * Number of draws per cadence block; one position in each block, chosen by ensureCadence, is
     * scheduled for procurement.
     */
    private static final int CADENCE_LENGTH = 5;

    private VillageMissionDeckService() {
    }

    /** Reads the current logical offers and persists any reconciliation or duty emphasis required. */
    public static List<VillageMissionDefinition> offers(VillageMissionSavedData data, UUID playerId,
                                                         VillageMissionTypes.VillageId village) {
        // Any null argument yields an empty list and leaves saved data untouched.
        if (data == null || playerId == null || village == null) {
            return Collections.emptyList();
        }
        CompoundNBT before = data.missionDeck(playerId, village);
        int beforeFormat = before.func_74762_e("Format");
        // Formats 3 and 4 share the per-rank layout; anything else starts fresh.
        CompoundNBT ranks = beforeFormat == FORMAT || beforeFormat == 3
                ? before.func_74775_l("Ranks").func_74737_b()
                : new CompoundNBT();
        // The catalog hash feeds the shuffle and cadence seeds, so a changed catalog leads to
        // different draw orders.
        String catalogHash = safeCatalogHash(VillageMissionContent.catalogHash());
        // The live era from DutyEras wins; the era stored with the deck is used only when none is
        // current, and whichever is used is written back below.
        DutyEra era = DutyEras.current(playerId);
        if (era == null) era = DutyEra.parse(before.func_74779_i("Era"));
        Map<VillageMissionTypes.MissionRank, String> duty = storyOrders(playerId, village);
        Set<String> protectedEntries = new HashSet<>();
        // The player's normal active mission is looked up only when some rank has a story order,
        // because protectedEntries is read only by feature().
        VillageMissionInstance active = duty.isEmpty() ? null : data.getNormalActive(playerId);
        if (active != null && active.definition != null) protectedEntries.add(active.definition.id.toString());
        List<VillageMissionDefinition> out = new ArrayList<>();
        // Ranks are processed in enum order, so the returned list groups offers by rank, each
        // group in its visible-slot order.
        for (VillageMissionTypes.MissionRank rank : VillageMissionTypes.MissionRank.values()) {
            EligiblePools eligible = eligible(data, village, rank, era);
            RankDeck state = RankDeck.read(ranks.func_74775_l(rank.name()));
            // Reconciling before featuring means feature() sees a deck that is already trimmed and
            // filled toward OFFERS_PER_RANK.
            state.reconcile(ids(eligible.standard), ids(eligible.procurement),
                    playerId, village, rank, catalogHash);
            if (duty.containsKey(rank)) {
                state.feature(duty.get(rank), ids(eligible.standard), protectedEntries);
            }
            // Every rank is rewritten, including ranks with no eligible missions, so each stored
            // rank takes the current per-family layout.
            ranks.func_218657_a(rank.name(), state.write());
            for (String id : state.visible) {
                // Ids that no longer resolve or are not currently compatible are left out of the
                // result, but they stay in the stored visible list.
                VillageMissionDefinition definition = VillageMissionContent.get(id);
                if (definition != null && VillageMissionContent.isCurrentlyCompatible(definition)) out.add(definition);
            }
        }
        // The deck is rebuilt rather than edited, so keys other than these four are dropped; such
        // keys also make the comparison below differ, which triggers a write.
        CompoundNBT deck = new CompoundNBT();
        deck.func_74768_a("Format", FORMAT);
        deck.func_74778_a("CatalogHash", catalogHash);
        deck.func_218657_a("Ranks", ranks);
        if (era != null) deck.func_74778_a("Era", era.name());
        if (!deck.equals(before)) {
            // Persist only when reconciliation changed the stored deck.
            data.setMissionDeck(playerId, village, deck);
        }
        return out;
    }

    /**
     * Membership is checked against the reconciled offer list, so this call can persist deck
     * changes as a side effect; a visible mission that is not currently compatible reports false.
     */
    public static boolean contains(VillageMissionSavedData data, UUID playerId, VillageMissionDefinition mission) {
        if (mission == null) return false;
        for (VillageMissionDefinition offer : offers(data, playerId, mission.village)) {
            if (offer.id.equals(mission.id)) return true;
        }
        return false;
    }

    public static boolean consume(VillageMissionSavedData data, UUID playerId, VillageMissionDefinition mission) {
        // Live-event missions are never consumed from the deck and report false.
        if (data == null || playerId == null || mission == null || mission.liveEvent) return false;
        // Reconcile before consuming so the stored deck is current.
        offers(data, playerId, mission.village);
        CompoundNBT deck = data.missionDeck(playerId, mission.village);
        CompoundNBT ranks = deck.func_74775_l("Ranks");
        RankDeck state = RankDeck.read(ranks.func_74775_l(mission.rank.name()));
        // Ids are compared as strings, which is how RankDeck stores them.
        int removed = state.visible.indexOf(mission.id.toString());
        if (removed < 0) return false;
        // Only an offer that is currently visible can be consumed.
        state.visible.remove(removed);
        // Recording the id in its family's recent list keeps refill() from putting it straight
        // back into the next draw pile.
        state.family(mission.offerFamily).remember(mission.id.toString());
        // The era comes from the deck that offers() just reconciled, so it matches the one used
        // for that pass.
        DutyEra era = DutyEra.parse(deck.func_74779_i("Era"));
        EligiblePools eligible = eligible(data, mission.village, mission.rank, era);
        List<String> standardEligible = ids(eligible.standard);
        List<String> procurementEligible = ids(eligible.procurement);
        String catalogHash = safeCatalogHash(VillageMissionContent.catalogHash());
        // The consumed id is no longer in visible, so only its place in recent keeps refill() from
        // picking it; if the recent exclusions leave nothing, refill may offer it again.
        DrawnOffer replacement = state.drawForSlot(standardEligible, procurementEligible,
                playerId, mission.village, mission.rank, catalogHash);
        if (replacement != null) {
            // Keep the other cards in place and insert the replacement in the consumed position.
            state.visible.add(Math.min(removed, state.visible.size()), replacement.id);
        }
        // This second reconcile tops the rank back up when no replacement could be drawn, and it
        // reapplies the procurement and size limits.
        state.reconcile(standardEligible, procurementEligible, playerId, mission.village, mission.rank, catalogHash);
        ranks.func_218657_a(mission.rank.name(), state.write());
        CompoundNBT updated = new CompoundNBT();
        updated.func_74768_a("Format", FORMAT);
        updated.func_74778_a("CatalogHash", catalogHash);
        updated.func_218657_a("Ranks", ranks);
        if (era != null) updated.func_74778_a("Era", era.name());
        // Unlike offers(), this always writes, even when nothing else changed.
        data.setMissionDeck(playerId, mission.village, updated);
        return true;
    }

    public static boolean replaceForReroll(VillageMissionSavedData data, UUID playerId,
                                           VillageMissionDefinition previous,
                                           VillageMissionDefinition replacement) {
        // The pair must pass VillageMissionRerollPolicy before the deck is touched; previous
        // supplies the village, rank and family used below.
        if (data == null || playerId == null || !VillageMissionRerollPolicy.isReplacement(previous, replacement)) {
            return false;
        }
        offers(data, playerId, previous.village);
        CompoundNBT deck = data.missionDeck(playerId, previous.village);
        CompoundNBT ranks = deck.func_74775_l("Ranks");
        RankDeck state = RankDeck.read(ranks.func_74775_l(previous.rank.name()));
        // Fails when previous is not visible in its rank or replacement is already visible; no
        // further write happens then.
        if (!state.replaceForReroll(previous.id.toString(), replacement.id.toString(), previous.offerFamily)) {
            return false;
        }
        EligiblePools eligible = eligible(data, previous.village, previous.rank,
                DutyEra.parse(deck.func_74779_i("Era")));
        state.reconcile(ids(eligible.standard), ids(eligible.procurement),
                playerId, previous.village, previous.rank, safeCatalogHash(VillageMissionContent.catalogHash()));
        ranks.func_218657_a(previous.rank.name(), state.write());
        // Only Ranks is replaced on the deck tag read above; its other keys are written back as
        // they were read.
        deck.func_218657_a("Ranks", ranks);
        data.setMissionDeck(playerId, previous.village, deck);
        return true;
    }

    /** Lists the eligible standard missions for the selected ranks, without persisting a draw. */
    public static List<VillageMissionDefinition> orderPool(VillageMissionSavedData data,
                                                           VillageMissionTypes.VillageId village,
                                                           Collection<VillageMissionTypes.MissionRank> ranks,
                                                           DutyEra era) {
        // Returns a new list; null data, village or ranks give an empty one.
        List<VillageMissionDefinition> out = new ArrayList<>();
        if (data == null || village == null || ranks == null) return out;
        // Iterating the enum rather than the given collection keeps the output in rank order and
        // ignores duplicates in ranks.
        for (VillageMissionTypes.MissionRank rank : VillageMissionTypes.MissionRank.values()) {
            if (!ranks.contains(rank)) continue;
            for (VillageMissionDefinition definition : eligible(data, village, rank, era).standard) {
                // eligible() does not check enabled or liveEvent, so both are filtered here;
                // within each rank the output follows eligible()'s id order.
                if (definition.enabled && !definition.liveEvent) out.add(definition);
            }
        }
        return out;
    }

    private static Map<VillageMissionTypes.MissionRank, String> storyOrders(UUID playerId,
                                                                             VillageMissionTypes.VillageId village) {
        try {
            return ChronicleDutyOrders.featured(playerId, village);
        } catch (RuntimeException ignored) {
            // Story orders are optional; the village deck stays usable without them.
            return Collections.emptyMap();
        }
    }

    private static EligiblePools eligible(VillageMissionSavedData data, VillageMissionTypes.VillageId village,
                                           VillageMissionTypes.MissionRank rank, DutyEra era) {
        EligiblePools result = new EligiblePools();
        // Each definition must match the rank, have its prerequisite lore flag set in data, and
        // belong to the era; a null era is passed as is to inEra.
        for (VillageMissionDefinition definition : VillageMissionContent.forVillage(village, false)) {
            if (definition.rank == rank && data.loreFlag(definition.prerequisiteFlag)
                    && definition.inEra(era)) {
                // Any family other than PROCUREMENT lands in the standard pool.
                if (definition.offerFamily == VillageMissionTypes.MissionOfferFamily.PROCUREMENT) {
                    result.procurement.add(definition);
                } else {
                    result.standard.add(definition);
                }
            }
        }
        // Sorting by id string makes pool order independent of catalog iteration order, which
        // matters because the seeded shuffles permute lists in the order they are given.
        Comparator<VillageMissionDefinition> byId =
                (left, right) -> left.id.toString().compareTo(right.id.toString());
        Collections.sort(result.standard, byId);
        Collections.sort(result.procurement, byId);
        return result;
    }

    private static List<String> ids(List<VillageMissionDefinition> definitions) {
        List<String> result = new ArrayList<>();
        for (VillageMissionDefinition definition : definitions) result.add(definition.id.toString());
        return result;
    }

    /**
     * Turns a null hash into an empty string before it is stored or hashed.
     */
    private static String safeCatalogHash(String value) {
        return value == null ? "" : value;
    }

    /**
     * Eligible definitions for one rank, split by offer family and sorted by id.
     */
    private static final class EligiblePools {
        final List<VillageMissionDefinition> standard = new ArrayList<>();
        final List<VillageMissionDefinition> procurement = new ArrayList<>();
    }

    /** The card drawn for a slot, plus whether stable scheduling advanced to the next position. */
    static final class DrawnOffer {
        final String id;
        final VillageMissionTypes.MissionOfferFamily family;
        /**
         * False for the fallbacks in drawForSlot, where the cadence position did not move.
         */
        final boolean advancedCadence;

        private DrawnOffer(String id, VillageMissionTypes.MissionOfferFamily family, boolean advancedCadence) {
            this.id = id;
            this.family = family;
            this.advancedCadence = advancedCadence;
        }
    }

    /**
     * Persisted offer state for one rank: the visible slots, one FamilyDeck per family, and the
     * cadence counters that pick which family fills the next slot.
     */
    static final class RankDeck {
        /**
         * Visible offer ids in slot order; after reconcile it holds at most OFFERS_PER_RANK ids,
         * with at most one procurement id among them.
         */
        final List<String> visible = new ArrayList<>();
        final FamilyDeck standard = new FamilyDeck();
        final FamilyDeck procurement = new FamilyDeck();
        /**
         * Index of the current five-draw block; it wraps to 0 after Long.MAX_VALUE and seeds that
         * block's procurement position.
         */
        long cadenceBlock;
        /**
         * Draws made so far in the current block, from 0 to CADENCE_LENGTH - 1.
         */
        int cadencePosition;
        /**
         * Position in the block scheduled for procurement; -1 means none has been chosen yet, and
         * ensureCadence then replaces it with a seeded value.
         */
        int procurementPosition = -1;

        static RankDeck read(CompoundNBT tag) {
            RankDeck state = new RankDeck();
            state.visible.addAll(readIds(tag.func_150295_c("Visible", net.minecraftforge.common.util.Constants.NBT.TAG_COMPOUND)));
            // A tag with neither family key uses the legacy layout; the procurement deck then
            // starts empty.
            if (tag.func_74764_b("Standard")
                    || tag.func_74764_b("Procurement")) {
                state.standard.readFrom(tag.func_74775_l("Standard"));
                state.procurement.readFrom(tag.func_74775_l("Procurement"));
            } else {
                // Legacy layout: a single top-level deck holds the standard state.
                state.standard.draw.addAll(readIds(tag.func_150295_c("Draw", net.minecraftforge.common.util.Constants.NBT.TAG_COMPOUND)));
                state.standard.recent.addAll(readIds(tag.func_150295_c("Recent", net.minecraftforge.common.util.Constants.NBT.TAG_COMPOUND)));
                state.standard.pool.addAll(readIds(tag.func_150295_c("Pool", net.minecraftforge.common.util.Constants.NBT.TAG_COMPOUND)));
                // Negative stored cycles are clamped to 0, as is CadenceBlock below.
                state.standard.cycle = Math.max(0L, tag.func_74763_f("Cycle"));
            }
            state.cadenceBlock = Math.max(0L, tag.func_74763_f("CadenceBlock"));
            int position = tag.func_74762_e("CadencePosition");
            // An out-of-range position restarts the block at 0 instead of failing; for example, a
            // stored 7 reads as 0.
            state.cadencePosition = position < 0 || position >= CADENCE_LENGTH ? 0 : position;
            if (tag.func_74764_b("ProcurementPosition")) {
                int procurement = tag.func_74762_e("ProcurementPosition");
                // An out-of-range procurement position becomes -1 so that ensureCadence picks a
                // new one; when the key is absent, the field keeps its initial -1.
                state.procurementPosition = procurement < 0 || procurement >= CADENCE_LENGTH ? -1 : procurement;
            }
            return state;
        }

        /**
         * Always writes the per-family layout, so a legacy tag is upgraded on its next write.
         */
        CompoundNBT write() {
            CompoundNBT tag = new CompoundNBT();
            tag.func_218657_a("Visible", writeIds(visible));
            tag.func_218657_a("Standard", standard.write());
            tag.func_218657_a("Procurement", procurement.write());
            tag.func_74772_a("CadenceBlock", cadenceBlock);
            tag.func_74768_a("CadencePosition", cadencePosition);
            tag.func_74768_a("ProcurementPosition", procurementPosition);
            return tag;
        }

        /**
         * Brings the rank into line with the eligible ids. It drops stale or duplicate visible
         * ids, enforces the procurement and slot limits, updates both family decks, and draws
         * until OFFERS_PER_RANK ids are visible or nothing more can be drawn.
         */
        void reconcile(List<String> standardEligible, List<String> procurementEligible,
                       UUID playerId, VillageMissionTypes.VillageId village,
                       VillageMissionTypes.MissionRank rank, String catalogHash) {
            standardEligible = distinctIds(standardEligible);
            procurementEligible = distinctIds(procurementEligible);
            Set<String> standardSet = new HashSet<>(standardEligible);
            Set<String> procurementSet = new HashSet<>(procurementEligible);
            Set<String> eligible = new HashSet<>(standardSet);
            eligible.addAll(procurementSet);
            // Removes nulls, repeats and visible ids that left both pools, keeping first
            // occurrences in order.
            distinctAllowed(visible, eligible, Collections.emptySet());

            // Keep at most one procurement offer visible; extra ones go to the reserve.
            List<String> reserve = new ArrayList<>();
            boolean keptProcurement = false;
            // Example: for visible [p1, s1, p2, s2], where p1 and p2 are procurement, p2 moves to
            // reserve and visible becomes [p1, s1, s2]; the index advances only when an element is
            // kept.
            for (int index = 0; index < visible.size();) {
                String id = visible.get(index);
                if (procurementSet.contains(id)) {
                    if (!keptProcurement) {
                        keptProcurement = true;
                        index++;
                    } else {
                        reserve.add(visible.remove(index));
                    }
                } else {
                    index++;
                }
            }
            // Overflow is cut from the end, so earlier slots survive.
            while (visible.size() > OFFERS_PER_RANK) {
                reserve.add(visible.remove(OFFERS_PER_RANK));
            }

            // visibleSet is taken after trimming, so reserved ids count as not visible and can be
            // restored to a draw pile.
            Set<String> visibleSet = new HashSet<>(visible);
            standard.reconcile(standardEligible, visibleSet, playerId, village, rank,
                    catalogHash, VillageMissionTypes.MissionOfferFamily.STANDARD);
            procurement.reconcile(procurementEligible, visibleSet, playerId, village, rank,
                    catalogHash, VillageMissionTypes.MissionOfferFamily.PROCUREMENT);
            // Return reserved offers to their family's draw pile.
            for (String id : reserve) {
                // Reserved ids go to the end of their family's draw pile, behind the ids already
                // waiting there.
                if (standardSet.contains(id)) standard.restore(id, visibleSet);
                else if (procurementSet.contains(id)) procurement.restore(id, visibleSet);
            }
            // Makes sure a procurement position exists before the fill loop reads
            // scheduledFamily().
            ensureCadence(playerId, village, rank, catalogHash);
            while (visible.size() < OFFERS_PER_RANK) {
                DrawnOffer replacement = drawForSlot(standardEligible, procurementEligible,
                        playerId, village, rank, catalogHash);
                // Stops when both families are exhausted, which can leave fewer than
                // OFFERS_PER_RANK visible.
                if (replacement == null) break;
                visible.add(replacement.id);
            }
        }

        /**
         * Picks the family for one empty slot from the cadence and draws from it, falling back to
         * the other family when the scheduled one yields nothing; the caller adds the returned id
         * to visible.
         */
        DrawnOffer drawForSlot(List<String> standardEligible, List<String> procurementEligible,
                               UUID playerId, VillageMissionTypes.VillageId village,
                               VillageMissionTypes.MissionRank rank, String catalogHash) {
            ensureCadence(playerId, village, rank, catalogHash);
            MissionOfferFamily scheduled = scheduledFamily();
            // Whether a procurement offer is already visible decides both the forced-standard
            // branch and the fallback below.
            boolean hasProcurement = containsAny(visible,
                    new HashSet<>(distinctIds(procurementEligible)));
            Set<String> visibleSet = new HashSet<>(visible);
            // Never show two procurement offers; draw a standard one without advancing the cadence.
            if (scheduled == MissionOfferFamily.PROCUREMENT && hasProcurement) {
                String id = standard.drawOne(standardEligible, visibleSet, playerId, village, rank,
                        catalogHash, MissionOfferFamily.STANDARD);
                return id == null ? null : new DrawnOffer(id, MissionOfferFamily.STANDARD, false);
            }

            FamilyDeck selected = family(scheduled);
            List<String> eligible = scheduled == MissionOfferFamily.PROCUREMENT
                    ? procurementEligible : standardEligible;
            String id = selected.drawOne(eligible, visibleSet, playerId, village, rank,
                    catalogHash, scheduled);
            if (id == null) {
                // Fall back to a standard offer when no procurement offer can be drawn.
                if (scheduled == MissionOfferFamily.PROCUREMENT) {
                    String fallback = standard.drawOne(standardEligible, visibleSet, playerId, village,
                            rank, catalogHash, MissionOfferFamily.STANDARD);
                    return fallback == null ? null
                            : new DrawnOffer(fallback, MissionOfferFamily.STANDARD, false);
                }
                // Fall back to a procurement offer when no standard offer can be drawn and none
                // is visible, again without advancing the cadence.
                if (!hasProcurement) {
                    String fallback = procurement.drawOne(procurementEligible, visibleSet, playerId, village,
                            rank, catalogHash, MissionOfferFamily.PROCUREMENT);
                    return fallback == null ? null
                            : new DrawnOffer(fallback, MissionOfferFamily.PROCUREMENT, false);
                }
                // Reached when the standard pile yields nothing and a procurement offer is already
                // visible.
                return null;
            }
            // Only a draw from the scheduled family moves the cadence. For example, with
            // procurementPosition 2, draws at positions 0 and 1 are standard, position 2 is
            // procurement, positions 3 and 4 are standard, and the next draw starts a new block.
            advanceCadence(playerId, village, rank, catalogHash);
            return new DrawnOffer(id, scheduled, true);
        }

        /**
         * Moves the story duty mission into the first slot. The mission must be standard-eligible
         * and not yet visible; when the rank is full, the last standard offer not in protectedIds
         * is displaced, and if there is none nothing changes.
         */
        boolean feature(String mission, List<String> standardEligible, Set<String> protectedIds) {
            if (mission == null || visible.contains(mission) || !standardEligible.contains(mission)) {
                return false;
            }
            if (visible.size() >= OFFERS_PER_RANK) {
                Set<String> standardSet = new HashSet<>(standardEligible);
                int victim = -1;
                for (int index = visible.size() - 1; index >= 0; index--) {
                    // Only a standard offer that is not protected may be displaced.
                    if (standardSet.contains(visible.get(index)) && !protectedIds.contains(visible.get(index))) {
                        victim = index;
                        break;
                    }
                }
                if (victim < 0) {
                    return false;
                }
                String removed = visible.remove(victim);
                standard.draw.remove(removed);
                // The displaced offer goes to the front of the standard pile, so it is the next
                // standard draw.
                standard.draw.add(0, removed);
            }
            // Removing the mission from the draw pile keeps it from being drawn a second time
            // while it is visible.
            standard.draw.remove(mission);
            visible.add(0, mission);
            return true;
        }

        MissionOfferFamily scheduledFamily() {
            // While procurementPosition is -1 no position matches, so every slot is standard until
            // ensureCadence runs.
            return cadencePosition == procurementPosition
                    ? MissionOfferFamily.PROCUREMENT
                    : MissionOfferFamily.STANDARD;
        }

        /**
         * Swaps replacement into previous's slot. It fails when previous is not visible or
         * replacement already is; the old id is remembered in the family passed in.
         */
        boolean replaceForReroll(String previous, String replacement, MissionOfferFamily family) {
            int index = visible.indexOf(previous);
            if (index < 0 || visible.contains(replacement)) return false;
            visible.set(index, replacement);
            family(family).remember(previous);
            // replacement is removed from both piles because this method is not told its family.
            standard.draw.remove(replacement);
            procurement.draw.remove(replacement);
            return true;
        }

        FamilyDeck family(MissionOfferFamily family) {
            // Any family other than PROCUREMENT maps to the standard deck.
            return family == MissionOfferFamily.PROCUREMENT ? procurement : standard;
        }

        private void advanceCadence(UUID playerId, VillageMissionTypes.VillageId village,
                                    VillageMissionTypes.MissionRank rank, String catalogHash) {
            cadencePosition++;
            // Finishing position 4 starts a new block and clears procurementPosition, so the next
            // block gets its own seeded position.
            if (cadencePosition >= CADENCE_LENGTH) {
                cadencePosition = 0;
                cadenceBlock = cadenceBlock == Long.MAX_VALUE ? 0L : cadenceBlock + 1L;
                procurementPosition = -1;
            }
            ensureCadence(playerId, village, rank, catalogHash);
        }

        private void ensureCadence(UUID playerId, VillageMissionTypes.VillageId village,
                                   VillageMissionTypes.MissionRank rank, String catalogHash) {
            // A valid position is kept, so a block's procurement slot stays fixed once chosen.
            if (procurementPosition >= 0 && procurementPosition < CADENCE_LENGTH) return;
            // The seed passes cadenceBlock where shuffles pass a refill cycle, so each block's
            // position depends only on player, village, rank, catalog hash and block number;
            // nextInt keeps the result within 0 to CADENCE_LENGTH - 1.
            long seed = seed(playerId, village, rank, catalogHash, cadenceBlock,
                    MissionOfferFamily.PROCUREMENT) ^ 0x6a09e667f3bcc909L;
            procurementPosition = new Random(seed).nextInt(CADENCE_LENGTH);
        }
    }

    /**
     * Draw state for one offer family within one rank.
     */
    static final class FamilyDeck {
        /**
         * Ids waiting to be shown, drawn from the front.
         */
        final List<String> draw = new ArrayList<>();
        /**
         * Most recently consumed or rerolled ids, newest first, capped at RECENT_LIMIT.
         */
        final List<String> recent = new ArrayList<>();
        /**
         * Eligible ids as of the last reconcile; an eligible id missing from it is treated as new
         * and appended to the draw pile.
         */
        final List<String> pool = new ArrayList<>();
        /**
         * Number of refills so far, fed into the shuffle seed.
         */
        long cycle;

        private void readFrom(CompoundNBT tag) {
            draw.addAll(readIds(tag.func_150295_c("Draw", net.minecraftforge.common.util.Constants.NBT.TAG_COMPOUND)));
            recent.addAll(readIds(tag.func_150295_c("Recent", net.minecraftforge.common.util.Constants.NBT.TAG_COMPOUND)));
            pool.addAll(readIds(tag.func_150295_c("Pool", net.minecraftforge.common.util.Constants.NBT.TAG_COMPOUND)));
            cycle = Math.max(0L, tag.func_74763_f("Cycle"));
        }

        private CompoundNBT write() {
            CompoundNBT tag = new CompoundNBT();
            tag.func_218657_a("Draw", writeIds(draw));
            tag.func_218657_a("Recent", writeIds(recent));
            tag.func_218657_a("Pool", writeIds(pool));
            tag.func_74772_a("Cycle", cycle);
            return tag;
        }

        /**
         * Updates the piles for a new eligible list without reshuffling ids already known. Stale
         * ids drop out, and only ids absent from the previous pool, the piles and visible are
         * shuffled and appended.
         */
        void reconcile(List<String> eligibleList, Set<String> visible,
                       UUID playerId, VillageMissionTypes.VillageId village,
                       VillageMissionTypes.MissionRank rank, String catalogHash,
                       MissionOfferFamily family) {
            eligibleList = distinctIds(eligibleList);
            Set<String> eligible = new HashSet<>(eligibleList);
            // older is taken from pool before pool is overwritten at the end.
            Set<String> older = new HashSet<>(distinctIds(pool));

            // Current eligibility wins over historical memory.
            distinctAllowed(recent, eligible, Collections.emptySet());
            while (recent.size() > RECENT_LIMIT) {
                recent.remove(recent.size() - 1);
            }
            // Visible ids are removed from the draw pile along with ineligible ones, because
            // visible pre-fills the seen set.
            distinctAllowed(draw, eligible, visible);
            older.addAll(draw);
            older.addAll(recent);
            for (String visibleId : visible) {
                if (eligible.contains(visibleId)) older.add(visibleId);
            }

            Set<String> known = new HashSet<>(visible);
            known.addAll(draw);
            List<String> added = new ArrayList<>();
            for (String id : eligibleList) {
                // Example: with pool [a, b] and eligible [a, b, c], only c is new; once pool
                // becomes [a, b, c], c is not added again on the next call.
                if (!older.contains(id) && known.add(id)) added.add(id);
            }
            // New ids are shuffled with the current cycle and placed after the existing pile,
            // whose order is kept.
            shuffle(added, playerId, village, rank, catalogHash, cycle, family);
            draw.addAll(added);
            pool.clear();
            pool.addAll(eligibleList);
        }

        /**
         * Returns the front of the pile after dropping ineligible and visible ids, refilling once
         * if the pile is empty; null means no eligible id exists outside visible.
         */
        String drawOne(List<String> eligibleList, Set<String> visible,
                       UUID playerId, VillageMissionTypes.VillageId village,
                       VillageMissionTypes.MissionRank rank, String catalogHash,
                       MissionOfferFamily family) {
            eligibleList = distinctIds(eligibleList);
            Set<String> eligible = new HashSet<>(eligibleList);
            distinctAllowed(draw, eligible, visible);
            if (draw.isEmpty()) refill(eligibleList, visible, playerId, village, rank, catalogHash, family);
            return draw.isEmpty() ? null : draw.remove(0);
        }

        /**
         * Starts a new cycle: clears the pile, advances cycle (wrapping to 0 after
         * Long.MAX_VALUE), and rebuilds it from eligible ids that are neither visible nor recent.
         * For eligible [a, b, c], visible {a} and recent [b, c], the first pass is empty and the
         * second gives [b, c].
         */
        private void refill(List<String> eligibleList, Set<String> visible,
                            UUID playerId, VillageMissionTypes.VillageId village,
                            VillageMissionTypes.MissionRank rank, String catalogHash,
                            MissionOfferFamily family) {
            draw.clear();
            cycle = cycle == Long.MAX_VALUE ? 0L : cycle + 1L;
            Set<String> blocked = new HashSet<>(visible);
            blocked.addAll(recent);
            for (String id : eligibleList) if (!blocked.contains(id)) draw.add(id);
            // If the recent exclusions leave nothing, refill ignoring them (still skipping visible ids).
            if (draw.isEmpty()) for (String id : eligibleList) if (!visible.contains(id)) draw.add(id);
            // The shuffle uses the incremented cycle.
            shuffle(draw, playerId, village, rank, catalogHash, cycle, family);
        }

        /**
         * Moves id to the front of recent, dropping any earlier copy, and trims the oldest entries
         * beyond RECENT_LIMIT.
         */
        private void remember(String id) {
            recent.remove(id);
            recent.add(0, id);
            while (recent.size() > RECENT_LIMIT) {
                recent.remove(recent.size() - 1);
            }
        }

        /**
         * Appends id unless it is null, visible or already waiting.
         */
        private void restore(String id, Set<String> visible) {
            if (id == null || visible.contains(id) || draw.contains(id)) return;
            draw.add(id);
        }
    }

    private static boolean containsAny(List<String> values, Set<String> candidates) {
        for (String value : values) if (candidates.contains(value)) return true;
        return false;
    }

    /**
     * Filters values in place, keeping order: it removes nulls, ids not in allowed, repeats, and
     * any id in reserved, because reserved pre-fills the seen set.
     */
    private static void distinctAllowed(List<String> values, Set<String> allowed, Set<String> reserved) {
        LinkedHashSet<String> seen = new LinkedHashSet<>(reserved);
        values.removeIf(value -> value == null || !allowed.contains(value) || !seen.add(value));
    }

    /**
     * Returns a new deduplicated list without null or empty ids, keeping first occurrences; a null
     * input gives an empty list.
     */
    private static List<String> distinctIds(List<String> values) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (values != null) for (String value : values) if (value != null && !value.isEmpty()) out.add(value);
        return new ArrayList<>(out);
    }

    /**
     * Each entry is a compound holding an Id string; entries whose Id is empty are skipped.
     */
    private static List<String> readIds(ListNBT list) {
        List<String> result = new ArrayList<>();
        for (int index = 0; index < list.size(); index++) {
            String id = list.func_150305_b(index).func_74779_i("Id");
            if (!id.isEmpty()) result.add(id);
        }
        return result;
    }

    /**
     * Mirrors readIds by wrapping each id in its own compound under Id.
     */
    private static ListNBT writeIds(List<String> ids) {
        ListNBT list = new ListNBT();
        for (String id : ids) {
            CompoundNBT tag = new CompoundNBT();
            tag.func_74778_a("Id", id);
            list.add(tag);
        }
        return list;
    }

    /**
     * Shuffles in place with a Random seeded from seed(), so equal inputs and an equal starting
     * order give the same permutation.
     */
    private static void shuffle(List<String> values, UUID playerId, VillageMissionTypes.VillageId village,
                                VillageMissionTypes.MissionRank rank, String catalogHash,
                                long cycle, MissionOfferFamily family) {
        Collections.shuffle(values, new Random(seed(playerId, village, rank, catalogHash, cycle, family)));
    }

    /**
     * Combines the player id bits, the enum ordinals, the catalog hash's hashCode and cycle with
     * XOR; reordering the enums or changing the catalog hash therefore changes later shuffles and
     * cadence positions.
     */
    private static long seed(UUID playerId, VillageMissionTypes.VillageId village,
                             VillageMissionTypes.MissionRank rank, String catalogHash, long cycle,
                             MissionOfferFamily family) {
        catalogHash = safeCatalogHash(catalogHash);
        // Uses only stable key material so a reloaded deck shuffles the same way.
        return playerId.getMostSignificantBits()
                ^ Long.rotateLeft(playerId.getLeastSignificantBits(), 17)
                ^ ((long) village.ordinal() << 48)
                ^ ((long) rank.ordinal() << 40)
                ^ ((long) family.ordinal() << 36)
                ^ ((long) catalogHash.hashCode() << 8)
                ^ cycle;
    }
}
