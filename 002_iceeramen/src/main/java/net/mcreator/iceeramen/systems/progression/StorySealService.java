package net.mcreator.iceeramen.systems.progression;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;

import net.mcreator.iceeramen.systems.items.StoryOutfitSets;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.nbt.StringNBT;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;

/**
 * Story Seals.
 *
 * <p>Clearing a story arc banks one Story Seal for that arc. A seal rolls its story's
 * outfit pool at that story's tier odds; a drawn outfit yields its parts one card at a
 * time, never-received parts first, and a part already owned is claimed as a COPY.
 * Owning all three parts of one outfit completes its set.</p>
 *
 * <p>Each entry point takes an explicit {@code ServerPlayerEntity}.</p>
 */
public final class StorySealService {

    // === Vocabulary shared with the menu and the roll contracts ===

    /** The batch type label used in validation and messages. */
    static final String BATCH_TYPE = "story seal";
    /**
     * These type strings tell apart the two payloads sent through sendRollReveal.
     */
    public static final String REVEAL_TYPE_BATCH = "story_seal_batch";
    public static final String REVEAL_TYPE_OFFER = "story_seal_offer";
    public static final String CLAIM_KIND = "story_seal";

    /** Outfit parts in fixed display order. */
    public static final List<String> PIECES = Collections.unmodifiableList(Arrays.asList("hat", "chest", "pants"));

    /** Claim label for a part already owned. */
    public static final String COPY = "COPY";

    /** Largest batch a single roll can draw. */
    public static final int MAX_BATCH = 20;

    // Persistent state. Unopened credits and received parts are independent stores:
    // consuming a credit can never hide a part, and it can never grant one either.
    static final String CREDITS_KEY = "story_seal_credits";
    /**
     * Holds part ids recorded at claim time. Parts drawn into an open batch but not yet claimed
     * are not in it.
     */
    static final String PIECES_KEY = "story_outfit_pieces_drawn";
    static final String PENDING_KEY = "pending_story_seal_batch";

    private static final long RESEND_TICKS = 100L;
    /**
     * These are the standard NBT tag type ids. 99 matches any numeric tag type.
     */
    private static final int TAG_INT = 3;
    private static final int TAG_LONG = 4;
    private static final int TAG_DOUBLE = 6;
    private static final int TAG_STRING = 8;
    private static final int TAG_ANY_NUMERIC = 99;
    private static final int TAG_COMPOUND = 10;
    /** How far a stored percentage may drift from its derived tier total and still load. */
    private static final double PERCENT_EPSILON = 0.0001D;
    /** Secure result RNG, separate from the one that makes seeds. */
    private static final SecureRandom RESULT_RANDOM = new SecureRandom();
    private static final SecureRandom REVEAL_RANDOM = new SecureRandom();


    /**
     * This class only holds static members.
     */
    private StorySealService() {}

    /**
     * Null is never a seal arc.
     */
    public static boolean isSealArc(String arc) {
        return arc != null && StoryOutfitSets.arcs().contains(arc);
    }

    // --------------------------------------------------------------------
    //  Pure selection (no player, no world)
    // --------------------------------------------------------------------

    /** Walks an arc's pool by cumulative rarity weight. */
    public static StoryOutfitSets.Entry selectOutfit(String arc, double needle) {
        List<StoryOutfitSets.Entry> pool = StoryOutfitSets.pool(arc);
        if (pool.isEmpty()) {
            throw new IllegalArgumentException("Arc " + arc + " has no Story Seal pool.");
        }
        // NaN fails every comparison, so it needs its own test; without it a NaN needle would fall
        // through both range checks.
        if (Double.isNaN(needle) || needle < 0D || needle >= 1D) {
            throw new IllegalArgumentException("Story Seal needle must be in [0, 1): " + needle + ".");
        }
        double total = 0D;
        for (StoryOutfitSets.Entry entry : pool) {
            total += StoryOutfitSets.rollWeight(entry.rarity());
        }
        double cursor = 0D;
        // The needle is scaled onto the summed weights. With weights 1 and 3 (total 4), needle 0.5
        // gives target 2: the first entry's cursor of 1 does not exceed it, and the second's
        // cursor of 4 does, so the second entry is drawn.
        double target = needle * total;
        for (StoryOutfitSets.Entry entry : pool) {
            cursor += StoryOutfitSets.rollWeight(entry.rarity());
            if (target < cursor) {
                return entry;
            }
        }
        // Reached when every weight is zero, or when needle * total rounds up to total for a
        // needle just below 1. The last entry then takes the draw instead of the method failing.
        return pool.get(pool.size() - 1);
    }

    /**
     * Total chance of drawing any outfit of one tier: the "outfit-tier total %" the
     * reveal names. Derived from the same weights the draw uses, so the badge can never
     * drift from the odds.
     */
    public static double tierPercent(String arc, ShinobiRollRarity rarity) {
        double sum = 0D;
        for (StoryOutfitSets.Entry entry : StoryOutfitSets.pool(arc)) {
            if (entry.rarity() == rarity) {
                // The chance is scaled by 100, so a chance of 0.25 adds 25 to the tier total.
                sum += StoryOutfitSets.chance(entry) * 100D;
            }
        }
        return sum;
    }

    /** Every tier present in a pool with its total percent, rarest first. */
    public static Map<ShinobiRollRarity, Double> tierTotals(String arc) {
        Map<ShinobiRollRarity, Double> out = new LinkedHashMap<>();
        ShinobiRollRarity[] all = ShinobiRollRarity.values();
        // This walks the enum from its last constant to its first, so the map keeps reverse
        // declaration order. Tiers that total 0% are left out.
        for (int i = all.length - 1; i >= 0; i--) {
            double pct = tierPercent(arc, all[i]);
            if (pct > 0D) {
                out.put(all[i], pct);
            }
        }
        return out;
    }

    /**
     * An outfit "robe" with piece "hat" gives "robe_hat". Any piece outside PIECES throws.
     */
    public static String pieceItemId(String outfit, String piece) {
        if (!PIECES.contains(piece)) {
            throw new IllegalArgumentException("Unknown outfit piece " + piece + ".");
        }
        return outfit + "_" + piece;
    }

    public static String pieceName(String piece) {
        if ("hat".equals(piece)) {
            return "Headgear";
        }
        if ("chest".equals(piece)) {
            return "Top";
        }
        if ("pants".equals(piece)) {
            return "Pants";
        }
        // Unknown pieces are shown as they are, and null becomes an empty string.
        return piece == null ? "" : piece;
    }

    /**
     * The parts a draw may yield, never-seen first: {@code received} is every part item
     * ever drawn. Only when all three are owned do duplicates become the candidates, so a
     * fully-owned outfit keeps producing COPY parts instead of vanishing.
     */
    public static List<String> pieceCandidates(String outfit, Collection<String> received) {
        List<String> missing = new ArrayList<>();
        for (String piece : PIECES) {
            if (received == null || !received.contains(pieceItemId(outfit, piece))) {
                missing.add(piece);
            }
        }
        // When nothing is missing, the candidates are a fresh mutable copy of all three parts,
        // because PIECES itself is unmodifiable.
        return missing.isEmpty() ? new ArrayList<>(PIECES) : missing;
    }

    /** Selects by an index the caller supplies; the roll path supplies a CSPRNG index. */
    public static String selectPiece(String outfit, Collection<String> received, int pick) {
        List<String> candidates = pieceCandidates(outfit, received);
        // floorMod never returns a negative index. A pick of 7 with two candidates selects index
        // 1.
        return candidates.get(Math.floorMod(pick, candidates.size()));
    }

    /**
     * A null collection counts as owning nothing.
     */
    public static int piecesOwned(String outfit, Collection<String> received) {
        int n = 0;
        for (String piece : PIECES) {
            if (received != null && received.contains(pieceItemId(outfit, piece))) {
                n++;
            }
        }
        return n;
    }

    /**
     * Draws a whole batch with no player and no world, taking its three randomness
     * sources as plain suppliers. Parts drawn earlier in the batch count as received for
     * later draws.
     */
    static ListNBT rollResults(String arc, int count, Collection<String> received, DoubleSupplier needles, IntSupplier picks, LongSupplier seeds) {
        // The caller's collection is copied, so parts drawn here never leak into it. The copy
        // grows as the batch proceeds.
        Set<String> working = new HashSet<>(received == null ? Collections.emptySet() : received);
        ListNBT results = new ListNBT();
        for (int i = 0; i < count; i++) {
            StoryOutfitSets.Entry outfit = selectOutfit(arc, needles.getAsDouble());
            // Math.abs(Integer.MIN_VALUE) is still negative. selectPiece's floorMod keeps even
            // that value inside the candidate range.
            String piece = selectPiece(outfit.outfit(), working, Math.abs(picks.getAsInt()));
            String item = pieceItemId(outfit.outfit(), piece);
            // Added before the next draw, so a second hit on the same outfit prefers its other
            // missing parts.
            working.add(item);
            results.add(resultTag(arc, i, outfit, piece, seeds.getAsLong()));
        }
        return results;
    }

    static CompoundNBT resultTag(String arc, int index, StoryOutfitSets.Entry outfit, String piece, long seed) {
        CompoundNBT tag = new CompoundNBT();
        tag.func_74768_a("index", index);
        tag.func_74778_a("result_id", outfit.outfit());
        tag.func_74778_a("display", outfit.character());
        tag.func_74778_a("rarity", outfit.rarity().getDisplayName());
        // The icon is always the outfit's chest part, whatever part was drawn.
        tag.func_74778_a("icon", pieceItemId(outfit.outfit(), "chest"));
        tag.func_74778_a("item_id", pieceItemId(outfit.outfit(), piece));
        tag.func_74778_a("piece", piece);
        // The stored percent must later match the tier total derived at load time, within
        // PERCENT_EPSILON. If pool weights change, saved batches stop validating.
        tag.func_74780_a("chance_percent", tierPercent(arc, outfit.rarity()));
        tag.func_74772_a("seed", seed);
        tag.func_74757_a("claimed", false);
        return tag;
    }

    /**
     * The menu's odds explanation for a pool: every outfit with its tier's total chance,
     * built on the same weights the draw uses.
     */
    public static ListNBT optionsSnapshot(String arc) {
        ListNBT list = new ListNBT();
        for (StoryOutfitSets.Entry entry : StoryOutfitSets.pool(arc)) {
            CompoundNBT tag = new CompoundNBT();
            tag.func_74778_a("id", entry.outfit());
            tag.func_74778_a("display", entry.character());
            tag.func_74778_a("rarity", entry.rarity().getDisplayName());
            tag.func_74780_a("tier_chance_percent", tierPercent(arc, entry.rarity()));
            tag.func_74778_a("icon", pieceItemId(entry.outfit(), "chest"));
            list.add(tag);
        }
        return list;
    }

    // --------------------------------------------------------------------
    //  Player persistence (ShinobiDnaService.getData only)
    // --------------------------------------------------------------------

    public static int getCredits(Entity entity, String arc) {
        return credits(ShinobiDnaService.getData(entity), arc);
    }

    static int credits(CompoundNBT data, String arc) {
        CompoundNBT credits = creditsTag(data);
        if (!credits.func_74764_b(arc)) {
            return 0;
        }
        // Only an int tag is accepted. A long or other numeric type is rejected, not coerced, and
        // so is a negative count.
        if (credits.func_150297_b(arc, TAG_INT) && credits.func_74762_e(arc) >= 0) {
            return credits.func_74762_e(arc);
        }
        throw new IllegalStateException("Saved Story Seal credits for " + arc + " must be a non-negative int.");
    }

    private static CompoundNBT creditsTag(CompoundNBT data) {
        // A missing data tag or key reads as an empty compound, which gives zero credits
        // everywhere. Nothing is written back.
        if (data == null || !data.func_74764_b(CREDITS_KEY)) {
            return new CompoundNBT();
        }
        if (!data.func_150297_b(CREDITS_KEY, TAG_COMPOUND)) {
            throw new IllegalStateException("Saved Story Seal credits must be a compound tag.");
        }
        return data.func_74775_l(CREDITS_KEY);
    }

    /** Every arc with a positive credit count, for the snapshot the menu renders. */
    public static Map<String, Integer> allCredits(Entity entity) {
        CompoundNBT data = ShinobiDnaService.getData(entity);
        Map<String, Integer> out = new LinkedHashMap<>();
        for (String arc : StoryOutfitSets.arcs()) {
            int n = credits(data, arc);
            if (n > 0) {
                out.put(arc, n);
            }
        }
        return out;
    }

    /** Grants credits of one story's Story Seal and returns the new count. */
    public static int addCredits(ServerPlayerEntity player, String arc, int amount) {
        if (player == null) {
            throw new IllegalArgumentException("Story Seal grant requires a server player.");
        }
        if (!isSealArc(arc)) {
            throw new IllegalArgumentException("Arc " + arc + " has no Story Seal pool.");
        }
        if (amount < 0) {
            throw new IllegalArgumentException("Story Seal grant must not be negative: " + amount + ".");
        }
        CompoundNBT data = ShinobiDnaService.getData(player);
        // The credits compound is edited on a copy and put back in one step. If the overflow check
        // throws, stored credits stay unchanged.
        CompoundNBT credits = creditsTag(data).func_74737_b();
        // The sum is done in long so an overflow can be detected. For example, Integer.MAX_VALUE
        // plus 1 is rejected rather than wrapping negative.
        long next = (long) credits(data, arc) + amount;
        if (next > Integer.MAX_VALUE) {
            throw new IllegalStateException("Story Seal credits for " + arc + " overflow.");
        }
        // An amount of 0 still writes the key, possibly as 0. allCredits and creditsSnapshot skip
        // zero counts.
        credits.func_74768_a(arc, (int) next);
        data.func_218657_a(CREDITS_KEY, credits);
        return (int) next;
    }

    /** Consumes credits for a drawn batch at assignment; false means nothing was taken. */
    static boolean consumeCredits(ServerPlayerEntity player, String arc, int amount) {
        if (amount <= 0) {
            throw new IllegalArgumentException("Story Seal consume amount must be positive: " + amount + ".");
        }
        CompoundNBT data = ShinobiDnaService.getData(player);
        int current = credits(data, arc);
        // A shortfall returns before anything is written, so a failed consume takes nothing.
        if (current < amount) {
            return false;
        }
        CompoundNBT credits = creditsTag(data).func_74737_b();
        // Reaching exactly zero removes the arc key rather than storing 0.
        if (current == amount) {
            credits.func_82580_o(arc);
        } else {
            credits.func_74768_a(arc, current - amount);
        }
        data.func_218657_a(CREDITS_KEY, credits);
        return true;
    }

    /** Every part item ever received, once each. */
    public static List<String> piecesReceived(Entity entity) {
        return piecesReceived(ShinobiDnaService.getData(entity));
    }

    static List<String> piecesReceived(CompoundNBT data) {
        List<String> out = new ArrayList<>();
        if (data == null) {
            return out;
        }
        // An absent key gives an empty list. A player with no record has received nothing.
        ListNBT list = data.func_150295_c(PIECES_KEY, TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            out.add(list.func_150307_f(i));
        }
        return out;
    }

    /** Records a received part once; true when the part was not received before. */
    static boolean recordPiece(ServerPlayerEntity player, String itemId) {
        CompoundNBT data = ShinobiDnaService.getData(player);
        ListNBT list = data.func_150295_c(PIECES_KEY, TAG_STRING);
        // A linear scan keeps each part id at most once.
        for (int i = 0; i < list.size(); i++) {
            if (itemId.equals(list.func_150307_f(i))) {
                return false;
            }
        }
        list.add(StringNBT.func_229705_a_(itemId));
        // The list is put back explicitly, because for a player with no record it is a new list
        // that is not yet stored.
        data.func_218657_a(PIECES_KEY, list);
        return true;
    }

    static CompoundNBT creditsSnapshot(CompoundNBT data) {
        CompoundNBT out = new CompoundNBT();
        for (String arc : StoryOutfitSets.arcs()) {
            int n = credits(data, arc);
            if (n > 0) {
                out.func_74768_a(arc, n);
            }
        }
        return out;
    }

    static ListNBT piecesSnapshot(CompoundNBT data) {
        ListNBT out = new ListNBT();
        for (String id : piecesReceived(data)) {
            out.add(StringNBT.func_229705_a_(id));
        }
        return out;
    }

    // --------------------------------------------------------------------
    //  Clear grant and offer
    // --------------------------------------------------------------------

    /**
     * Called when an arc is cleared: banks one Story Seal of that arc, tells the player,
     * and sends an offer when {@code nudge} is set. It never opens or assigns anything.
     */
    public static void onArcCleared(ServerPlayerEntity player, String arc, String arcName, boolean nudge) {
        // This silently ignores a missing player or an arc without a pool, where addCredits would
        // throw.
        if (player == null || !isSealArc(arc)) {
            return;
        }
        int banked = addCredits(player, arc, 1);
        player.func_146105_b(new StringTextComponent("Story Seal earned: ")
                .func_240699_a_(TextFormatting.GOLD)
                .func_230529_a_(new StringTextComponent(
                        arcName + " (" + banked + " unopened). Open it in the Vault or the Story tab's Wardrobe.")
                        .func_240699_a_(TextFormatting.YELLOW)), false);
        if (nudge) {
            sendOffer(player, arc, banked);
        }
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /** Re-offers a story's Story Seal when the player holds some and no batch is open. */
    public static void sendOffer(ServerPlayerEntity player, String arc) {
        int banked = getCredits(player, arc);
        // No offer is sent while a batch is open. The open batch's own reveal takes that place.
        if (banked > 0 && !hasPendingBatch(player)) {
            sendOffer(player, arc, banked);
        }
    }

    static void sendOffer(ServerPlayerEntity player, String arc, int banked) {
        CompoundNBT offer = new CompoundNBT();
        offer.func_74778_a("type", REVEAL_TYPE_OFFER);
        offer.func_74778_a("arc", arc);
        // Negative counts are shown as 0.
        offer.func_74768_a("credits", Math.max(0, banked));
        IceeMenuNetwork.sendRollReveal(player, offer);
    }

    // --------------------------------------------------------------------
    //  Roll grant orchestration
    // --------------------------------------------------------------------

    /**
     * Assigns a batch of one story's Story Seals from its own pool. Consumes credits now
     * and draws now; opening is a deliberate player action later, so a reveal only
     * broadcasts.
     *
     * @return how many Story Seals were drawn; the open batch's count when one is already
     *         pending; 0 with a message when the arc has no seal or the player holds too
     *         few.
     */
    public static int roll(ServerPlayerEntity player, String arc, int count) {
        ServerPlayerEntity owner = ShinobiRollService.requirePlayer(player, "Story Seal roll");
        if (!isSealArc(arc)) {
            ShinobiUnlockService.message(owner, "That story has no Story Seal.");
            IceeMenuNetwork.sendSnapshot(owner, false);
            return 0;
        }
        if (ShinobiRollService.rejectPending(owner)) {
            return 0;
        }
        // With force set, an open batch is re-sent at once and its count returned. No credits are
        // consumed and nothing new is drawn.
        int pending = resendPendingBatchReveal(owner, true);
        if (pending > 0) {
            return pending;
        }
        // The request is clamped to [1, MAX_BATCH]: 0 or negative becomes 1, and 50 becomes 20.
        int amount = Math.max(1, Math.min(MAX_BATCH, count));
        // Credits are taken before anything is drawn. A shortfall returns here, before any draw
        // happens.
        if (!consumeCredits(owner, arc, amount)) {
            ShinobiUnlockService.message(owner, "Not enough Story Seals for that story.");
            IceeMenuNetwork.sendSnapshot(owner, false);
            return 0;
        }
        ListNBT results = rollResults(arc, amount, piecesReceived(owner),
                RESULT_RANDOM::nextDouble,
                () -> RESULT_RANDOM.nextInt(Integer.MAX_VALUE),
                REVEAL_RANDOM::nextLong);
        ShinobiRollService.validateBatchCreation(owner, results, amount, BATCH_TYPE);
        long now = ShinobiRollService.getGameTime(owner);
        CompoundNBT batch = new CompoundNBT();
        batch.func_74778_a("id", UUID.randomUUID().toString());
        batch.func_74768_a("count", amount);
        batch.func_74778_a("arc", arc);
        batch.func_74772_a("batch_seed", REVEAL_RANDOM.nextLong());
        // Creation and last reveal share one time, so the resend throttle counts from creation.
        batch.func_74772_a("created_game_time", now);
        batch.func_74772_a("last_reveal_game_time", now);
        batch.func_218657_a("results", results);
        ShinobiRollService.validateBatch(owner, batch, BATCH_TYPE, "creation");
        // A copy is stored, so the stored batch is independent of the local tag used for the
        // reveal.
        ShinobiDnaService.getData(owner).func_218657_a(PENDING_KEY, batch.func_74737_b());
        sendBatchReveal(owner, batch);
        IceeMenuNetwork.sendSnapshot(owner, false);
        return amount;
    }

    // --------------------------------------------------------------------
    //  Claim grant orchestration
    // --------------------------------------------------------------------

    /** Grants one drawn part item once; a part already owned is claimed as a COPY. */
    public static void claim(ServerPlayerEntity player, String batchId, int index) {
        ServerPlayerEntity owner = ShinobiRollService.requirePlayer(player, "Story Seal card claim");
        String id = ShinobiRollService.requireBatchId(batchId, "Story Seal card claim");
        CompoundNBT data = ShinobiDnaService.getData(owner);
        CompoundNBT batch = ShinobiRollService.pendingBatchForClaim(owner, data, PENDING_KEY, id, BATCH_TYPE);
        if (batch == null) {
            return;
        }
        ListNBT results = batch.func_150295_c("results", TAG_COMPOUND);
        if (!ShinobiRollService.isClaimIndex(index, results.size())) {
            return;
        }
        CompoundNBT selected = results.func_150305_b(index).func_74737_b();
        // An index that is already claimed returns silently, so repeating a claim grants no second
        // item.
        if (selected.func_74767_n("claimed")) {
            return;
        }
        String itemId = selected.func_74779_i("item_id");
        Item item = ShinobiRollService.requireItem(itemId, "Story Seal batch " + id + " index " + index);
        StoryOutfitSets.Entry outfit = StoryOutfitSets.forOutfit(selected.func_74779_i("result_id"));
        ListNBT updated = new ListNBT();
        boolean allClaimed = true;
        // The results list is rebuilt from copies with the chosen index marked. allClaimed covers
        // every entry after that mark.
        for (int i = 0; i < results.size(); i++) {
            CompoundNBT entry = results.func_150305_b(i).func_74737_b();
            if (i == index) {
                entry.func_74757_a("claimed", true);
            }
            allClaimed &= entry.func_74767_n("claimed");
            updated.add(entry);
        }
        batch.func_218657_a("results", updated);
        // The claimed flag is saved before the item is given. The final claim removes the batch
        // entirely, which lets hasPendingBatch report false and a new roll proceed.
        if (allClaimed) {
            data.func_82580_o(PENDING_KEY);
        } else {
            data.func_218657_a(PENDING_KEY, batch);
        }
        // Duplicates are given as items too.
        RewardStash.give(owner, new ItemStack(item, 1));
        // The part is recorded after the item is given. fresh being false is what marks this claim
        // as a COPY.
        boolean fresh = recordPiece(owner, itemId);
        String piece = pieceName(selected.func_74779_i("piece"));
        String milestone = "";
        // The set milestone fires only for a newly recorded part that brings the outfit to all
        // three. A copy never announces it again.
        if (fresh && outfit != null) {
            int owned = piecesOwned(outfit.outfit(), piecesReceived(owner));
            if (owned == PIECES.size()) {
                milestone = outfit.character() + " set complete: " + outfit.setBonusDescription()
                        + " when all three are worn.";
            }
        }
        ShinobiUnlockService.message(owner, "Story Seal: "
                + (outfit == null ? itemId : outfit.character()) + " " + piece.toLowerCase(Locale.ROOT)
                + (fresh ? "." : " (another copy)."));
        // COPY marks a duplicate; completing a set adds a SET COMPLETE milestone.
        ShinobiRollService.sendClaimResult(owner, CLAIM_KIND, id, index, fresh,
                fresh ? "" : COPY, milestone, milestone.isEmpty() ? "" : "SET COMPLETE");
        IceeMenuNetwork.sendSnapshot(owner, false);
    }

    // --------------------------------------------------------------------
    //  Pending batch resend
    // --------------------------------------------------------------------

    public static boolean hasPendingBatch(ServerPlayerEntity player) {
        return player != null && hasPendingBatch(ShinobiDnaService.getData(player));
    }

    static boolean hasPendingBatch(CompoundNBT data) {
        if (data == null || !data.func_74764_b(PENDING_KEY)) {
            return false;
        }
        // An absent key means no batch. A key of the wrong type throws, and an empty compound also
        // counts as no batch.
        if (!data.func_150297_b(PENDING_KEY, TAG_COMPOUND)) {
            throw new IllegalStateException("Saved Story Seal batch must be a compound tag.");
        }
        return !data.func_74775_l(PENDING_KEY).isEmpty();
    }

    static int resendPendingBatchReveal(ServerPlayerEntity player, boolean force) {
        ServerPlayerEntity owner = ShinobiRollService.requirePlayer(player, "Story Seal batch reveal resend");
        CompoundNBT data = ShinobiDnaService.getData(owner);
        // An absent key reads as an empty compound, so no batch gives 0.
        CompoundNBT batch = data.func_74775_l(PENDING_KEY);
        if (batch.isEmpty()) {
            return 0;
        }
        ShinobiRollService.validateBatch(owner, batch, BATCH_TYPE, "resend");
        long now = ShinobiRollService.getGameTime(owner);
        long last = batch.func_74763_f("last_reveal_game_time");
        // The reveal is re-sent when forced, when the clock reads earlier than the stored time, or
        // after RESEND_TICKS (100 ticks, 5 seconds at 20 ticks per second). With last at 1000, now
        // 1099 sends nothing and now 1100 sends.
        if (force || now < last || now - last >= RESEND_TICKS) {
            batch.func_74772_a("last_reveal_game_time", now);
            data.func_218657_a(PENDING_KEY, batch.func_74737_b());
            sendBatchReveal(owner, batch);
        }
        // The count is returned whether or not a reveal was sent this call.
        return batch.func_74762_e("count");
    }

    private static void sendBatchReveal(ServerPlayerEntity player, CompoundNBT batch) {
        CompoundNBT reveal = ShinobiRollService.copyValidBatchForReveal(player, batch, BATCH_TYPE);
        reveal.func_74778_a("type", REVEAL_TYPE_BATCH);
        // The odds list is rebuilt from the current pool on every send, not stored in the batch.
        reveal.func_218657_a("options", optionsSnapshot(batch.func_74779_i("arc")));
        IceeMenuNetwork.sendRollReveal(player, reveal);
    }

    /** Parses a pending or saved batch through the single shared envelope contract. */
    static void validatePayload(CompoundNBT batch) {
        ShinobiRollService.validateBatchPayload(batch, BATCH_TYPE, "validation");
    }

    /** The pending-aware Story Seal body layered on the shared envelope validation. */
    static void validateBatchBody(CompoundNBT batch, ListNBT results, int count, String operation) {
        ShinobiRollService.validateStrictBatchEnvelope(batch, results, count, MAX_BATCH, BATCH_TYPE, operation);
        ShinobiRollService.requireBatchField(batch, "count", TAG_INT, BATCH_TYPE, operation);
        ShinobiRollService.requireBatchField(batch, "batch_seed", TAG_LONG, BATCH_TYPE, operation);
        ShinobiRollService.requireBatchField(batch, "arc", TAG_STRING, BATCH_TYPE, operation);
        String arc = batch.func_74779_i("arc");
        if (!isSealArc(arc)) {
            throw new IllegalStateException("Story Seal batch " + operation + " names an arc without a pool: " + arc + ".");
        }
        boolean hasUnclaimed = false;
        for (int i = 0; i < results.size(); i++) {
            CompoundNBT entry = results.func_150305_b(i);
            ShinobiRollService.validateStrictResultEnvelope(entry, i, count, BATCH_TYPE, operation);
            ShinobiRollService.requireBatchField(entry, "item_id", TAG_STRING, BATCH_TYPE + " result", operation);
            ShinobiRollService.requireBatchField(entry, "piece", TAG_STRING, BATCH_TYPE + " result", operation);
            ShinobiRollService.requireBatchField(entry, "chance_percent", TAG_DOUBLE, BATCH_TYPE + " result", operation);
            // Any numeric tag type is accepted for the seed.
            ShinobiRollService.requireBatchField(entry, "seed", TAG_ANY_NUMERIC, BATCH_TYPE + " result", operation);
            StoryOutfitSets.Entry outfit = StoryOutfitSets.forOutfit(entry.func_74779_i("result_id"));
            String where = "Story Seal batch " + operation + " index " + i;
            if (outfit == null || !arc.equals(outfit.arc())) {
                throw new IllegalStateException(where + " is not an outfit of " + arc + "'s pool.");
            }
            if (!outfit.rarity().getDisplayName().equals(entry.func_74779_i("rarity"))) {
                throw new IllegalStateException(where + " has a rarity that does not match its outfit.");
            }
            if (!outfit.character().equals(entry.func_74779_i("display"))) {
                throw new IllegalStateException(where + " has a name that does not match its outfit.");
            }
            String piece = entry.func_74779_i("piece");
            if (!PIECES.contains(piece) || !pieceItemId(outfit.outfit(), piece).equals(entry.func_74779_i("item_id"))) {
                throw new IllegalStateException(where + " has an unknown piece or item.");
            }
            if (Math.abs(tierPercent(arc, outfit.rarity()) - entry.func_74769_h("chance_percent")) > PERCENT_EPSILON) {
                throw new IllegalStateException(where + " has a chance that is not its tier total.");
            }
            // A missing claimed byte reads as 0, so the entry counts as unclaimed.
            hasUnclaimed |= entry.func_74771_c("claimed") == 0;
        }
        // A saved batch must keep at least one unclaimed entry, because a fully claimed batch is
        // removed at claim time.
        ShinobiRollService.requirePendingUnclaimed(hasUnclaimed, BATCH_TYPE, operation);
    }

    /** Compact operator read of credits, received parts, full sets and an open batch. */
    public static String describe(ServerPlayerEntity player) {
        Map<String, Integer> credits = allCredits(player);
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : credits.entrySet()) {
            parts.add(entry.getKey() + " x" + entry.getValue());
        }
        List<String> pieces = piecesReceived(player);
        int sets = 0;
        for (StoryOutfitSets.Entry outfit : StoryOutfitSets.all()) {
            if (piecesOwned(outfit.outfit(), pieces) == PIECES.size()) {
                sets++;
            }
        }
        return (parts.isEmpty() ? "no unopened Story Seals" : "Story Seals: " + String.join(", ", parts))
                + "; pieces received " + pieces.size() + "/" + StoryOutfitSets.all().size() * PIECES.size()
                + ", full sets " + sets
                + (hasPendingBatch(player) ? "; a seal batch is open (pending claims)" : "");
    }
}
