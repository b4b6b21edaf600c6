/*
 * Keeps, for each player and village, a saved deck of mission offers per rank, with up to
 * OFFERS_PER_RANK visible offers drawn from two family decks: standard and procurement. offers()
 * reads the stored NBT and reconciles every rank against the missions now eligible. It then writes
 * the result back and returns the visible definitions. consume() removes a taken offer, records it
 * as recent, and draws a replacement into the same slot. A five-step cadence schedules one
 * procurement draw per block, and at most one procurement offer stays visible per rank. Every
 * shuffle and cadence choice is seeded from the player, village, rank, family, catalog hash and a
 * counter, so the same saved state always yields the same order.
 */
package net.mcreator.iceeramen.systems.villagemissions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes.MissionOfferFamily;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes.MissionRank;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes.VillageId;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;

public final class VillageMissionDeckService {
    /**
     * Written into every saved state; offers() also accepts rank data saved under format 3, while
     * any other format value starts every rank from an empty deck.
     */
    public static final int FORMAT = 4;
    public static final int OFFERS_PER_RANK = 3;
    /**
     * Cap on each family's recent list, which is kept most recent first.
     */
    private static final int RECENT_LIMIT = 3;
    /**
     * Number of draws in one cadence block; procurementPosition picks one index from 0 to 4 within
     * a block.
     */
    private static final int CADENCE_LENGTH = 5;

    private VillageMissionDeckService() {
    }

    /**
     * Returns the visible offers of every rank, in MissionRank order and then slot order. A null
     * argument yields an empty list and leaves the saved data untouched. Otherwise the reconciled
     * state is stored, but only when it differs from what was read.
     */
    public static List<VillageMissionDefinition> offers(VillageMissionSavedData data, UUID playerId,
            VillageId village) {
        if (data == null || playerId == null || village == null)
            return Collections.emptyList();
        CompoundNBT original = data.missionDeck(playerId, village);
        int sourceFormat = original.func_74762_e("Format");
        // The rank tag is edited through a separate copy, so the comparison with original at the
        // end still sees the stored state.
        CompoundNBT ranks = sourceFormat == FORMAT || sourceFormat == 3 ? original.func_74775_l("Ranks").func_74737_b()
                : new CompoundNBT();
        // The catalog hash takes part in every seed, so a catalog change reshuffles newly drawn
        // decks; null is treated as an empty string.
        String compatibilitySnapshot = safeCatalogHash(VillageMissionContent.catalogHash());
        List<VillageMissionDefinition> offers = new ArrayList<>();

        for (MissionRank rank : MissionRank.values()) {
            EligiblePools eligible = eligible(data, village, rank);
            RankDeck rankDeck = RankDeck.read(ranks.func_74775_l(rank.name()));
            rankDeck.reconcile(ids(eligible.standard), ids(eligible.procurement), playerId, village, rank,
                    compatibilitySnapshot);
            ranks.func_218657_a(rank.name(), rankDeck.write());

            // Ids whose definition is missing or not currently compatible are left out of the
            // result but stay in the saved visible list.
            for (String id : rankDeck.visible) {
                VillageMissionDefinition offer = VillageMissionContent.get(id);
                if (offer != null && VillageMissionContent.isCurrentlyCompatible(offer))
                    offers.add(offer);
            }
        }

        CompoundNBT state = new CompoundNBT();
        state.func_74768_a("Format", FORMAT);
        state.func_74778_a("CatalogHash", compatibilitySnapshot);
        state.func_218657_a("Ranks", ranks);
        // With nothing changed, repeated calls do not write the saved data again.
        if (!state.equals(original))
            data.setMissionDeck(playerId, village, state);
        return offers;
    }

    /**
     * Rebuilds the offers for the definition's village, which may store a reconciled deck, then
     * matches by id.
     */
    public static boolean contains(VillageMissionSavedData data, UUID playerId,
            VillageMissionDefinition definition) {
        if (definition == null)
            return false;
        for (VillageMissionDefinition offer : offers(data, playerId, definition.village)) {
            if (offer.id.equals(definition.id))
                return true;
        }
        return false;
    }

    /**
     * Live-event definitions are never consumed. offers() runs first so the deck is reconciled and
     * stored before the visible slot is looked up in the saved state.
     */
    public static boolean consume(VillageMissionSavedData data, UUID playerId,
            VillageMissionDefinition definition) {
        if (data == null || playerId == null || definition == null || definition.liveEvent)
            return false;
        offers(data, playerId, definition.village);
        CompoundNBT state = data.missionDeck(playerId, definition.village);
        // This rank tag is changed in place and then placed into the new state that is written at
        // the end.
        CompoundNBT ranks = state.func_74775_l("Ranks");
        RankDeck rankDeck = RankDeck.read(ranks.func_74775_l(definition.rank.name()));
        // Example: with visible [a, b, c] and b consumed, slot is 1; b is removed, and a
        // replacement x is inserted back at index 1, giving [a, x, c].
        int slot = rankDeck.visible.indexOf(definition.id.toString());
        if (slot < 0)
            return false;

        rankDeck.visible.remove(slot);
        // Puts the taken id at the front of its family's recent list, so the next refill of that
        // family avoids it.
        rankDeck.family(definition.offerFamily).remember(definition.id.toString());

        EligiblePools eligible = eligible(data, definition.village, definition.rank);
        List<String> standardEligible = ids(eligible.standard);
        List<String> procurementEligible = ids(eligible.procurement);
        String compatibilitySnapshot = safeCatalogHash(VillageMissionContent.catalogHash());
        DrawnOffer replacement = rankDeck.drawForSlot(standardEligible, procurementEligible, playerId,
                definition.village, definition.rank, compatibilitySnapshot);
        if (replacement != null) {
            // Math.min keeps the insert index valid.
            rankDeck.visible.add(Math.min(slot, rankDeck.visible.size()), replacement.id);
        }
        // Re-applies the procurement and size limits after the insert and tries to fill any slot
        // still empty when no replacement was drawn.
        rankDeck.reconcile(standardEligible, procurementEligible, playerId, definition.village, definition.rank,
                compatibilitySnapshot);
        ranks.func_218657_a(definition.rank.name(), rankDeck.write());

        CompoundNBT updated = new CompoundNBT();
        updated.func_74768_a("Format", FORMAT);
        updated.func_74778_a("CatalogHash", compatibilitySnapshot);
        updated.func_218657_a("Ranks", ranks);
        // Unlike offers(), a successful consume always writes the state back.
        data.setMissionDeck(playerId, definition.village, updated);
        return true;
    }

    /**
     * Collects missions for this village and rank whose prerequisite lore flag is set and splits
     * them by offer family. Sorting by id string gives the shuffles the same input order on every
     * call, so a given seed always produces the same deck.
     */
    private static EligiblePools eligible(VillageMissionSavedData data, VillageId village, MissionRank rank) {
        EligiblePools pools = new EligiblePools();
        for (VillageMissionDefinition mission : VillageMissionContent.forVillage(village, false)) {
            if (mission.rank != rank || !data.loreFlag(mission.prerequisiteFlag))
                continue;
            if (mission.offerFamily == MissionOfferFamily.PROCUREMENT)
                pools.procurement.add(mission);
            else
                pools.standard.add(mission);
        }

        Comparator<VillageMissionDefinition> stable = (left, right) -> left.id.toString()
                .compareTo(right.id.toString());
        Collections.sort(pools.standard, stable);
        Collections.sort(pools.procurement, stable);
        return pools;
    }

    private static List<String> ids(List<VillageMissionDefinition> definitions) {
        List<String> ids = new ArrayList<>();
        for (VillageMissionDefinition definition : definitions)
            ids.add(definition.id.toString());
        return ids;
    }

    private static final class EligiblePools {
        final List<VillageMissionDefinition> standard = new ArrayList<>();
        final List<VillageMissionDefinition> procurement = new ArrayList<>();
    }

    /**
     * advancedCadence is false when a scheduled slot fell back to the other family's offer.
     */
    static final class DrawnOffer {
        final String id;
        final MissionOfferFamily family;
        final boolean advancedCadence;

        private DrawnOffer(String id, MissionOfferFamily family, boolean advancedCadence) {
            this.id = id;
            this.family = family;
            this.advancedCadence = advancedCadence;
        }
    }

    /**
     * Per-rank state: the visible slots, one deck per family, and the cadence. cadenceBlock counts
     * completed five-draw blocks, cadencePosition is the index within the current block, and
     * procurementPosition is the index scheduled for procurement.
     */
    static final class RankDeck {
        final List<String> visible = new ArrayList<>();
        final FamilyDeck standard = new FamilyDeck();
        final FamilyDeck procurement = new FamilyDeck();
        long cadenceBlock;
        int cadencePosition;
        /**
         * -1 means no procurement index is chosen yet; ensureCadence picks one before a draw.
         */
        int procurementPosition = -1;

        static RankDeck read(CompoundNBT state) {
            RankDeck deck = new RankDeck();
            // Type 10 is the NBT compound tag, the element type that writeIds produces.
            deck.visible.addAll(readIds(state.func_150295_c("Visible", 10)));
            // Either family key marks the split layout; only when both are absent is the single
            // shared deck read.
            if (state.func_74764_b("Standard") || state.func_74764_b("Procurement")) {
                deck.standard.readFrom(state.func_74775_l("Standard"));
                deck.procurement.readFrom(state.func_74775_l("Procurement"));
            } else {
                // Saves without separate family decks keep one shared deck; its entries
                // and history are read into the standard family.
                deck.standard.draw.addAll(readIds(state.func_150295_c("Draw", 10)));
                deck.standard.recent.addAll(readIds(state.func_150295_c("Recent", 10)));
                deck.standard.pool.addAll(readIds(state.func_150295_c("Pool", 10)));
                deck.standard.cycle = Math.max(0L, state.func_74763_f("Cycle"));
            }
            deck.cadenceBlock = Math.max(0L, state.func_74763_f("CadenceBlock"));
            int savedCadencePosition = state.func_74762_e("CadencePosition");
            // A stored position outside 0 to 4 restarts the block at 0.
            deck.cadencePosition = savedCadencePosition >= 0 && savedCadencePosition < CADENCE_LENGTH
                    ? savedCadencePosition
                    : 0;
            // A missing key keeps -1, and an out-of-range stored value also becomes -1, so a new
            // index is seeded later.
            if (state.func_74764_b("ProcurementPosition")) {
                int savedProcurementPosition = state.func_74762_e("ProcurementPosition");
                deck.procurementPosition = savedProcurementPosition >= 0
                        && savedProcurementPosition < CADENCE_LENGTH ? savedProcurementPosition : -1;
            }
            return deck;
        }

        /**
         * Always writes the split family layout, so the shared-deck layout is only ever read.
         */
        CompoundNBT write() {
            CompoundNBT state = new CompoundNBT();
            state.func_218657_a("Visible", writeIds(visible));
            state.func_218657_a("Standard", standard.write());
            state.func_218657_a("Procurement", procurement.write());
            state.func_74772_a("CadenceBlock", cadenceBlock);
            state.func_74768_a("CadencePosition", cadencePosition);
            state.func_74768_a("ProcurementPosition", procurementPosition);
            return state;
        }

        /**
         * Brings the visible list in line with the current eligible ids, then updates both family
         * decks, returns surplus visible ids to their draw piles, and finally draws until
         * OFFERS_PER_RANK slots are filled or nothing can be drawn.
         */
        void reconcile(List<String> standardEligible, List<String> procurementEligible, UUID playerId,
                VillageId village, MissionRank rank, String compatibilitySnapshot) {
            standardEligible = distinctIds(standardEligible);
            procurementEligible = distinctIds(procurementEligible);
            Set<String> standardSet = new HashSet<>(standardEligible);
            Set<String> procurementSet = new HashSet<>(procurementEligible);
            Set<String> eligibleSet = new HashSet<>(standardSet);
            eligibleSet.addAll(procurementSet);
            // Drops visible ids that are no longer eligible in either family, along with repeated
            // ids, keeping the first occurrence.
            distinctAllowed(visible, eligibleSet, Collections.emptySet());

            // One rank shows at most one procurement offer. Extra ones are taken off the
            // visible list and cycled back into their family deck.
            List<String> removedVisible = new ArrayList<>();
            boolean hasProcurement = false;
            for (int i = 0; i < visible.size(); i++) {
                String id = visible.get(i);
                if (!procurementSet.contains(id))
                    continue;
                if (hasProcurement)
                    removedVisible.add(visible.remove(i--));
                else
                    hasProcurement = true;
            }
            // Removes surplus slots from the end, so the first three survive.
            while (visible.size() > OFFERS_PER_RANK)
                removedVisible.add(visible.remove(OFFERS_PER_RANK));

            // Ids still on display are excluded from both family draw piles.
            Set<String> assigned = new HashSet<>(visible);
            standard.reconcile(standardEligible, assigned, playerId, village, rank, compatibilitySnapshot,
                    MissionOfferFamily.STANDARD);
            procurement.reconcile(procurementEligible, assigned, playerId, village, rank, compatibilitySnapshot,
                    MissionOfferFamily.PROCUREMENT);

            // Return overflow visible offers to the draw pile of their family.
            for (String id : removedVisible) {
                if (standardSet.contains(id))
                    standard.restore(id, assigned);
                else if (procurementSet.contains(id))
                    procurement.restore(id, assigned);
            }

            // The cadence must have a procurement index before the fill loop asks which family is
            // scheduled.
            ensureCadence(playerId, village, rank, compatibilitySnapshot);
            // A null draw means neither family can supply another id, so some slots may stay
            // empty.
            while (visible.size() < OFFERS_PER_RANK) {
                DrawnOffer offer = drawForSlot(standardEligible, procurementEligible, playerId, village, rank,
                        compatibilitySnapshot);
                if (offer == null)
                    break;
                visible.add(offer.id);
            }
        }

        /**
         * Picks the family for the next slot and draws one id without adding it to visible; the
         * caller places it. Example: with procurementPosition 2 and cadencePosition 2, procurement
         * is scheduled. If no procurement id is visible and one is drawn, the position moves to 3.
         * Every fallback path returns without moving the cadence, so the scheduled slot is retried
         * on the next draw.
         */
        DrawnOffer drawForSlot(List<String> standardEligible, List<String> procurementEligible,
                UUID playerId, VillageId village, MissionRank rank,
                String compatibilitySnapshot) {
            ensureCadence(playerId, village, rank, compatibilitySnapshot);
            MissionOfferFamily scheduled = scheduledFamily();
            // Checks whether any currently eligible procurement id is already visible in this
            // rank.
            boolean rankHasProcurement = containsAny(visible, new HashSet<>(distinctIds(procurementEligible)));
            Set<String> assigned = new HashSet<>(visible);

            // When a procurement offer is already visible, a scheduled procurement slot
            // draws a standard offer instead and the cadence does not advance.
            if (scheduled == MissionOfferFamily.PROCUREMENT && rankHasProcurement) {
                String fallback = standard.drawOne(standardEligible, assigned, playerId, village, rank,
                        compatibilitySnapshot, MissionOfferFamily.STANDARD);
                return fallback == null ? null
                        : new DrawnOffer(fallback, MissionOfferFamily.STANDARD, false);
            }

            FamilyDeck familyDeck = family(scheduled);
            List<String> eligible = scheduled == MissionOfferFamily.PROCUREMENT ? procurementEligible
                    : standardEligible;
            String drawn = familyDeck.drawOne(eligible, assigned, playerId, village, rank,
                    compatibilitySnapshot, scheduled);
            // The procurement deck had nothing to draw, so a standard offer takes the scheduled
            // slot.
            if (drawn == null && scheduled == MissionOfferFamily.PROCUREMENT) {
                String fallback = standard.drawOne(standardEligible, assigned, playerId, village, rank,
                        compatibilitySnapshot, MissionOfferFamily.STANDARD);
                return fallback == null ? null
                        : new DrawnOffer(fallback, MissionOfferFamily.STANDARD, false);
            }
            // With no standard offer available and no procurement visible, a procurement offer
            // fills the slot. The cadence stays put here as well.
            if (drawn == null && scheduled == MissionOfferFamily.STANDARD && !rankHasProcurement) {
                String fallback = procurement.drawOne(procurementEligible, assigned, playerId, village, rank,
                        compatibilitySnapshot, MissionOfferFamily.PROCUREMENT);
                return fallback == null ? null
                        : new DrawnOffer(fallback, MissionOfferFamily.PROCUREMENT, false);
            }
            // Both the scheduled family and its allowed fallback came up empty.
            if (drawn == null)
                return null;

            // The cadence advances only when the scheduled family itself supplied the offer.
            advanceCadence(playerId, village, rank, compatibilitySnapshot);
            return new DrawnOffer(drawn, scheduled, true);
        }

        /**
         * Before ensureCadence runs, procurementPosition is -1 and cadencePosition never equals
         * it, so standard is returned.
         */
        MissionOfferFamily scheduledFamily() {
            return cadencePosition == procurementPosition ? MissionOfferFamily.PROCUREMENT
                    : MissionOfferFamily.STANDARD;
        }

        FamilyDeck family(MissionOfferFamily family) {
            return family == MissionOfferFamily.PROCUREMENT ? procurement : standard;
        }

        /**
         * Example: at position 4, the increment reaches 5, which resets it to 0, starts the next
         * block and clears procurementPosition. ensureCadence then seeds a new index for that
         * block. The block counter wraps to 0 at Long.MAX_VALUE instead of overflowing.
         */
        private void advanceCadence(UUID playerId, VillageId village, MissionRank rank,
                String compatibilitySnapshot) {
            cadencePosition++;
            if (cadencePosition >= CADENCE_LENGTH) {
                cadencePosition = 0;
                cadenceBlock = cadenceBlock == Long.MAX_VALUE ? 0L : cadenceBlock + 1L;
                procurementPosition = -1;
            }
            ensureCadence(playerId, village, rank, compatibilitySnapshot);
        }

        /**
         * Keeps a valid index unchanged. Otherwise it derives the index from the block number, so
         * the same player, village, rank, catalog hash and block always give the same procurement
         * slot. The XOR with a constant makes this seed differ from the procurement shuffle seed
         * built from the same inputs.
         */
        private void ensureCadence(UUID playerId, VillageId village, MissionRank rank,
                String compatibilitySnapshot) {
            if (procurementPosition >= 0 && procurementPosition < CADENCE_LENGTH)
                return;
            long seed = seed(playerId, village, rank, compatibilitySnapshot, cadenceBlock,
                    MissionOfferFamily.PROCUREMENT) ^ 0x6A09E667F3BCC909L;
            procurementPosition = new Random(seed).nextInt(CADENCE_LENGTH);
        }
    }

    /**
     * One family's deck. draw is the pending order, taken from the front. recent holds the last
     * taken ids, newest first. pool is the eligible list from the last reconcile. cycle counts
     * refills and feeds the shuffle seed.
     */
    static final class FamilyDeck {
        final List<String> draw = new ArrayList<>();
        final List<String> recent = new ArrayList<>();
        final List<String> pool = new ArrayList<>();
        long cycle;

        private void readFrom(CompoundNBT state) {
            draw.addAll(readIds(state.func_150295_c("Draw", 10)));
            recent.addAll(readIds(state.func_150295_c("Recent", 10)));
            pool.addAll(readIds(state.func_150295_c("Pool", 10)));
            cycle = Math.max(0L, state.func_74763_f("Cycle"));
        }

        private CompoundNBT write() {
            CompoundNBT state = new CompoundNBT();
            state.func_218657_a("Draw", writeIds(draw));
            state.func_218657_a("Recent", writeIds(recent));
            state.func_218657_a("Pool", writeIds(pool));
            state.func_74772_a("Cycle", cycle);
            return state;
        }

        /**
         * Removes ineligible and duplicate entries, then appends ids that are new since the last
         * reconcile, shuffled with the current cycle. Example: pool [a, b, c] and eligible [a, b,
         * c, d] append only d. An id that was already in the pool but is now in no list is not
         * re-added here; it returns at the next refill.
         */
        void reconcile(List<String> eligible, Set<String> visible, UUID playerId, VillageId village,
                MissionRank rank, String compatibilitySnapshot, MissionOfferFamily family) {
            eligible = distinctIds(eligible);
            Set<String> eligibleSet = new HashSet<>(eligible);
            Set<String> known = new HashSet<>(distinctIds(pool));
            distinctAllowed(recent, eligibleSet, Collections.emptySet());
            // Drops the oldest entries from the end beyond RECENT_LIMIT.
            while (recent.size() > RECENT_LIMIT)
                recent.remove(recent.size() - 1);
            // Passing visible as already seen strips ids that are on display from the draw pile.
            distinctAllowed(draw, eligibleSet, visible);

            known.addAll(draw);
            known.addAll(recent);
            for (String id : visible)
                if (eligibleSet.contains(id))
                    known.add(id);
            Set<String> present = new HashSet<>(visible);
            present.addAll(draw);
            List<String> added = new ArrayList<>();
            for (String id : eligible)
                if (!known.contains(id) && present.add(id))
                    added.add(id);
            shuffle(added, playerId, village, rank, compatibilitySnapshot, cycle, family);
            draw.addAll(added);

            // Stores the current eligible list, which the next reconcile uses to tell new ids from
            // known ones.
            pool.clear();
            pool.addAll(eligible);
        }

        /**
         * Returns the front of the draw pile, refilling once if it is empty after cleanup. It
         * returns null only when every eligible id is visible or nothing is eligible.
         */
        String drawOne(List<String> eligible, Set<String> visible, UUID playerId, VillageId village,
                MissionRank rank, String compatibilitySnapshot, MissionOfferFamily family) {
            eligible = distinctIds(eligible);
            Set<String> eligibleSet = new HashSet<>(eligible);
            distinctAllowed(draw, eligibleSet, visible);
            if (draw.isEmpty())
                refill(eligible, visible, playerId, village, rank, compatibilitySnapshot, family);
            if (draw.isEmpty())
                return null;
            return draw.remove(0);
        }

        /**
         * The cycle is bumped before shuffling, so each refill uses a new seed and gives a
         * different order. Visible and recent ids are left out of the new pile.
         */
        private void refill(List<String> eligible, Set<String> visible, UUID playerId, VillageId village,
                MissionRank rank, String compatibilitySnapshot, MissionOfferFamily family) {
            draw.clear();
            cycle = cycle == Long.MAX_VALUE ? 0L : cycle + 1L;
            Set<String> avoid = new HashSet<>(visible);
            avoid.addAll(recent);
            for (String id : eligible)
                if (!avoid.contains(id))
                    draw.add(id);
            // If every non-visible offer was recently taken, allow recent offers again.
            if (draw.isEmpty()) {
                // The second pass excludes only visible ids, so recent ids can be drawn again.
                for (String id : eligible)
                    if (!visible.contains(id))
                        draw.add(id);
            }
            shuffle(draw, playerId, village, rank, compatibilitySnapshot, cycle, family);
        }

        /**
         * Moves the id to the front without duplicating it. Example: recent [x, y, z] after
         * remembering w becomes [w, x, y].
         */
        private void remember(String id) {
            recent.remove(id);
            recent.add(0, id);
            while (recent.size() > RECENT_LIMIT)
                recent.remove(recent.size() - 1);
        }

        /**
         * Appends to the end of the draw pile unless the id is on display or already waiting.
         */
        private void restore(String id, Set<String> visible) {
            if (id != null && !visible.contains(id) && !draw.contains(id))
                draw.add(id);
        }
    }

    private static boolean containsAny(List<String> values, Set<String> candidates) {
        for (String value : values)
            if (candidates.contains(value))
                return true;
        return false;
    }

    /**
     * Removes nulls, ids outside allowed, and repeats while keeping first-occurrence order. Ids in
     * initiallySeen count as seen already, so every copy of them is removed.
     */
    private static void distinctAllowed(List<String> values, Set<String> allowed, Set<String> initiallySeen) {
        LinkedHashSet<String> seen = new LinkedHashSet<>(initiallySeen);
        values.removeIf(id -> id == null || !allowed.contains(id) || !seen.add(id));
    }

    /**
     * Drops null and empty strings and repeated values, keeping first-occurrence order; a null
     * list yields an empty one.
     */
    private static List<String> distinctIds(List<String> values) {
        LinkedHashSet<String> distinct = new LinkedHashSet<>();
        if (values != null) {
            for (String value : values)
                if (value != null && !value.isEmpty())
                    distinct.add(value);
        }
        return new ArrayList<>(distinct);
    }

    /**
     * Entries with an empty Id are skipped.
     */
    private static List<String> readIds(ListNBT list) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            String id = list.func_150305_b(i).func_74779_i("Id");
            if (!id.isEmpty())
                ids.add(id);
        }
        return ids;
    }

    private static ListNBT writeIds(List<String> ids) {
        ListNBT list = new ListNBT();
        for (String id : ids) {
            CompoundNBT entry = new CompoundNBT();
            entry.func_74778_a("Id", id);
            list.add(entry);
        }
        return list;
    }

    /**
     * Shuffles with a fixed seed, so the same inputs and list order always give the same
     * permutation.
     */
    private static void shuffle(List<String> values, UUID playerId, VillageId village, MissionRank rank,
            String compatibilitySnapshot, long cycle, MissionOfferFamily family) {
        Collections.shuffle(values,
                new Random(seed(playerId, village, rank, compatibilitySnapshot, cycle, family)));
    }

    /**
     * Combines the UUID halves, the ordinals shifted into high bits, the catalog string hash
     * shifted by 8, and the cycle in the low bits, all with XOR.
     */
    private static long seed(UUID playerId, VillageId village, MissionRank rank,
            String compatibilitySnapshot, long cycle, MissionOfferFamily family) {
        compatibilitySnapshot = safeCatalogHash(compatibilitySnapshot);
        return playerId.getMostSignificantBits()
                ^ Long.rotateLeft(playerId.getLeastSignificantBits(), 17)
                ^ ((long) village.ordinal() << 48)
                ^ ((long) rank.ordinal() << 40)
                ^ ((long) family.ordinal() << 36)
                ^ ((long) compatibilitySnapshot.hashCode() << 8)
                ^ cycle;
    }

    private static String safeCatalogHash(String hash) {
        return hash == null ? "" : hash;
    }
}
