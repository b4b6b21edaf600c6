package net.mcreator.iceeramen.systems.economy;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;

/**
 * Static checks for a Boss Drops snapshot. Every compound must carry exactly its listed keys, with
 * the right tag types and ranges, or the whole snapshot is rejected with IllegalArgumentException.
 */
public final class BossDropEconomyService {

    /** Strictly validates a client state snapshot and returns a copy of it. */
    public static CompoundNBT validateClientSnapshot(CompoundNBT root) {
        if (root == null) throw new IllegalArgumentException("Boss Drops snapshot is missing.");
        // The key set must match exactly. One extra or one missing key fails here, before any
        // value is read.
        requireOnlySnapshotFields(root, "roll_table_version", "trade_price_version",
                "revision", "ryo", "reserved_ryo", "cc", "reserved_cc", "dna_roll_credits",
                "dna_roll_credits_reserved", "reroll_credits", "reroll_credits_reserved", "activity_visible", "read_only",
                "status", "holdings", "online_players", "invitations", "activity", "reveal_batch",
                "active_trade", "transfer_intent", "purchase_intent", "open_intent", "rinnegan_history_stacks",
                "rinnegan_boost_enabled", "rinnegan_boost_eligible");
        // The range check comes before the equality test. An int read of a larger long keeps only
        // the low 32 bits, so 4294967321 (2^32 + 25) would otherwise pass as 25.
        requireSnapshotNumeric(root, "roll_table_version", 0L, Integer.MAX_VALUE);
        requireSnapshotNumeric(root, "trade_price_version", 0L, Integer.MAX_VALUE);
        if (root.func_74762_e("roll_table_version") != 25
                || root.func_74762_e("trade_price_version") != 6) {
            throw new IllegalArgumentException("Boss Drops snapshot uses an unsupported economy table.");
        }
        // The 9000000000000000 cap sits below 2^53 (9007199254740992), so every allowed value is
        // exact as a double. This lets requireSnapshotNumeric compare its double read without
        // rounding.
        requireSnapshotNumeric(root, "revision", 0L, Long.MAX_VALUE); requireSnapshotNumeric(root, "ryo", 0L, 9000000000000000L);
        requireSnapshotNumeric(root, "reserved_ryo", 0L, 9000000000000000L); requireSnapshotNumeric(root, "cc", 0L, 2147483647L);
        requireSnapshotNumeric(root, "reserved_cc", 0L, 2147483647L);
        // Each value is at most 2147483647, so the long sum cannot overflow. It must still fit an
        // int: 2000000000 + 200000000 = 2200000000 is rejected.
        if (root.func_74763_f("cc") + root.func_74763_f("reserved_cc") > 2147483647L)
            throw new IllegalArgumentException("CC balance plus reserved CC exceeds the account limit.");
        requireSnapshotNumeric(root, "dna_roll_credits", 0L, 1000000000L);
        requireSnapshotNumeric(root, "dna_roll_credits_reserved", 0L, 1000000000L);
        requireSnapshotNumeric(root, "reroll_credits", 0L, 1000000000L);
        requireSnapshotNumeric(root, "reroll_credits_reserved", 0L, 1000000000L);
        requireSnapshotNumeric(root, "rinnegan_history_stacks", 0L, 3L);
        requireSnapshotBoolean(root, "rinnegan_boost_enabled");
        requireSnapshotBoolean(root, "rinnegan_boost_eligible");
        requireSnapshotBoolean(root, "activity_visible"); requireSnapshotBoolean(root, "read_only");
        requireSnapshotString(root, "status", 512, true);

        // Holdings may carry reserved sub-balances, so a row whose quantity is 0 is accepted when
        // reserved_quantity is positive.
        ListNBT holdings = requireSnapshotList(root, "holdings", 10, 32);
        Set<String> holdingKeys = new HashSet<>();
        for (int i = 0; i < holdings.size(); i++) {
            CompoundNBT holding = holdings.func_150305_b(i);
            VirtualAssetKey key = validateAssetTag(holding, true);
            // Duplicates are found by the serialized key, so two rows for the same asset fail even
            // when their other fields differ.
            if (!holdingKeys.add(key.serialize()))
                throw new IllegalArgumentException("Boss Drops holdings contain a duplicate asset.");
        }

        CompoundNBT reveal = requireSnapshotCompound(root, "reveal_batch");
        requireOnlySnapshotFields(reveal, "active", "batch_id", "reveal_type", "acknowledged", "created_at", "cards");
        requireSnapshotBoolean(reveal, "active"); requireSnapshotString(reveal, "batch_id", 36, true);
        String revealType = requireSnapshotString(reveal, "reveal_type", 32, true);
        requireSnapshotBoolean(reveal, "acknowledged"); requireSnapshotNumeric(reveal, "created_at", 0L, Long.MAX_VALUE);
        ListNBT cards = requireSnapshotList(reveal, "cards", 10, 33);
        // An active batch needs a canonical UUID, at least one card and a known type. An inactive
        // batch must have an empty id, an empty type and no cards. Its acknowledged and created_at
        // values are only range-checked.
        if (reveal.func_74767_n("active")) {
            parseCanonicalUuid(reveal.func_74779_i("batch_id"), "reveal batch");
            if (cards.isEmpty()) throw new IllegalArgumentException("Active reveal batch has no cards.");
            if (!"enhanced_dna".equals(revealType) && !"enhanced_clan".equals(revealType)
                    && !"summoning_contract".equals(revealType))
                throw new IllegalArgumentException("Active reveal batch has an invalid result type.");
        } else if (!reveal.func_74779_i("batch_id").isEmpty() || !revealType.isEmpty() || !cards.isEmpty())
            throw new IllegalArgumentException("Inactive reveal batch contains results.");
        // Cards are checked here apart from validateAssetTag. Summoning contract unlocks are
        // allowed here but not in holdings, and duplicate cards are not rejected.
        for (int i = 0; i < cards.size(); i++) {
            CompoundNBT card = cards.func_150305_b(i);
            requireOnlySnapshotFields(card, "asset_key", "display", "subtitle", "rarity", "icon");
            VirtualAssetKey cardAsset = VirtualAssetKey.parse(requireSnapshotString(card, "asset_key", 128, false));
            if (("enhanced_dna".equals(revealType) && cardAsset.getKind() != VirtualAssetKey.Kind.ENHANCED_DNA)
                    || ("enhanced_clan".equals(revealType) && cardAsset.getKind() != VirtualAssetKey.Kind.CLAN_IMPLANT)
                    || ("summoning_contract".equals(revealType) && cardAsset.getKind() != VirtualAssetKey.Kind.SUMMON_CONTRACT_UNLOCK))
                throw new IllegalArgumentException("Reveal card does not match the declared result type.");
            validatePresentation(card);
        }

        ListNBT online = requireSnapshotList(root, "online_players", 10, 2048);
        Set<UUID> onlineIds = new HashSet<>();
        for (int i = 0; i < online.size(); i++) {
            CompoundNBT entry = online.func_150305_b(i);
            requireOnlySnapshotFields(entry, "id", "name");
            // The id must be present in UUID form. The set rejects a second entry for the same
            // player.
            if (!entry.func_186855_b("id")) throw new IllegalArgumentException("Online player entry has no UUID.");
            if (!onlineIds.add(entry.func_186857_a("id")))
                throw new IllegalArgumentException("Online player list contains a duplicate UUID.");
            requireSnapshotString(entry, "name", 64, false);
        }
        ListNBT invitations = requireSnapshotList(root, "invitations", 10, 8);
        for (int i = 0; i < invitations.size(); i++) {
            CompoundNBT entry = invitations.func_150305_b(i);
            requireOnlySnapshotFields(entry, "invitation_id", "from_id", "from_name", "expires_seconds");
            parseCanonicalUuid(requireSnapshotString(entry, "invitation_id", 36, false), "trade invitation");
            if (!entry.func_186855_b("from_id")) throw new IllegalArgumentException("Trade invitation sender is missing.");
            requireSnapshotString(entry, "from_name", 64, false);
            requireSnapshotNumeric(entry, "expires_seconds", 0L, 60L);
        }

        validateTradeSnapshot(requireSnapshotCompound(root, "active_trade"));
        // This runs after the trade check so my_cc has already been range-checked. An inactive
        // trade forces my_cc to 0, so reserved_cc must then be 0 as well.
        if (root.func_74763_f("reserved_cc") != root.func_74775_l("active_trade").func_74763_f("my_cc"))
            throw new IllegalArgumentException("Reserved CC does not match the current trade offer.");
        ListNBT activity = requireSnapshotList(root, "activity", 10, 50);
        // Activity entries are only allowed when activity_visible is set. Otherwise the list must
        // be empty.
        if (!root.func_74767_n("activity_visible") && !activity.isEmpty())
            throw new IllegalArgumentException("Boss Drops activity cannot be exposed to a non-operator.");
        for (int i = 0; i < activity.size(); i++) {
            CompoundNBT entry = activity.func_150305_b(i);
            requireOnlySnapshotFields(entry, "transaction_id", "type", "title", "detail", "timestamp");
            parseCanonicalUuid(requireSnapshotString(entry, "transaction_id", 36, false), "activity transaction");
            requireSnapshotString(entry, "type", 96, false); requireSnapshotString(entry, "title", 96, false);
            requireSnapshotString(entry, "detail", 512, true); requireSnapshotNumeric(entry, "timestamp", 0L, Long.MAX_VALUE);
        }
        validateIntentSnapshot(requireSnapshotCompound(root, "transfer_intent"), true);
        validateIntentSnapshot(requireSnapshotCompound(root, "purchase_intent"), false);
        validateOpenIntentSnapshot(requireSnapshotCompound(root, "open_intent"));
        return root.func_74737_b();
    }

    /**
     * partner_id is allowed only while the trade is active. An inactive trade must have no id, no
     * assets and zero CC. Its Ryo and fee fields are only range-checked.
     */
    private static void validateTradeSnapshot(CompoundNBT trade) {
        if (trade.func_74767_n("active"))
            requireOnlySnapshotFields(trade, "active", "trade_id", "revision", "price_version", "expires_seconds",
                    "partner_id", "partner_name", "required_fee", "my_fee", "their_fee", "my_ryo", "their_ryo",
                    "my_cc", "their_cc", "my_locked", "their_locked", "my_assets", "their_assets");
        else
            requireOnlySnapshotFields(trade, "active", "trade_id", "revision", "price_version", "expires_seconds",
                    "partner_name", "required_fee", "my_fee", "their_fee", "my_ryo", "their_ryo",
                    "my_cc", "their_cc", "my_locked", "their_locked", "my_assets", "their_assets");
        requireSnapshotBoolean(trade, "active"); requireSnapshotString(trade, "trade_id", 36, true);
        requireSnapshotNumeric(trade, "revision", 0L, Long.MAX_VALUE);
        requireSnapshotNumeric(trade, "price_version", 0L, Integer.MAX_VALUE);
        requireSnapshotNumeric(trade, "expires_seconds", 0L, 300L);
        requireSnapshotString(trade, "partner_name", 64, true);
        requireSnapshotNumeric(trade, "required_fee", 0L, 9000000000000000L); requireSnapshotNumeric(trade, "my_fee", 0L, 9000000000000000L);
        requireSnapshotNumeric(trade, "their_fee", 0L, 9000000000000000L); requireSnapshotNumeric(trade, "my_ryo", 0L, 9000000000000000L);
        requireSnapshotNumeric(trade, "their_ryo", 0L, 9000000000000000L); requireSnapshotNumeric(trade, "my_cc", 0L, 2147483647L);
        requireSnapshotNumeric(trade, "their_cc", 0L, 2147483647L);
        requireSnapshotBoolean(trade, "my_locked"); requireSnapshotBoolean(trade, "their_locked");
        ListNBT mine = requireSnapshotList(trade, "my_assets", 10, 32);
        ListNBT theirs = requireSnapshotList(trade, "their_assets", 10, 32);
        if (!trade.func_74767_n("active")) {
            if (!trade.func_74779_i("trade_id").isEmpty() || !mine.isEmpty() || !theirs.isEmpty()
                    || trade.func_74763_f("my_cc") != 0L || trade.func_74763_f("their_cc") != 0L)
                throw new IllegalArgumentException("Inactive trade contains an offer.");
            return;
        }
        parseCanonicalUuid(trade.func_74779_i("trade_id"), "trade");
        if (!trade.func_186855_b("partner_id"))
            throw new IllegalArgumentException("Active trade partner UUID is missing.");
        if (trade.func_74762_e("price_version") != 6)
            throw new IllegalArgumentException("Active trade price version is stale.");
        // The fee is the sum of quantity times the catalog unit fee over both sides. For example,
        // 3 units at 100 plus 2 at 50 gives 400, which must equal required_fee.
        long calculatedFee = checkedSnapshotFee(mine);
        calculatedFee = checkedSnapshotAdd(calculatedFee, checkedSnapshotFee(theirs), "trade fee");
        if (calculatedFee != trade.func_74763_f("required_fee"))
            throw new IllegalArgumentException("Active trade fee does not match its asset offers.");
        long contributed = checkedSnapshotAdd(trade.func_74763_f("my_fee"), trade.func_74763_f("their_fee"), "fee contribution");
        // Exact contributions are required only once either side has locked. Before that, partial
        // fees pass.
        if ((trade.func_74767_n("my_locked") || trade.func_74767_n("their_locked")) && contributed != calculatedFee)
            throw new IllegalArgumentException("Locked trade fee contributions are not exact.");
    }

    /**
     * Duplicates are checked per side only, so the same asset may appear on both sides. Each row
     * must have a positive quantity, because reserved rows are refused.
     */
    private static long checkedSnapshotFee(ListNBT assets) {
        long total = 0L; Set<String> keys = new HashSet<>();
        for (int i = 0; i < assets.size(); i++) {
            CompoundNBT entry = assets.func_150305_b(i);
            VirtualAssetKey key = validateAssetTag(entry, false);
            if (!keys.add(key.serialize()))
                throw new IllegalArgumentException("Trade offer contains a duplicate asset.");
            long quantity = entry.func_74763_f("quantity");
            long unitFee = EnhancedEconomyCatalog.getTradeFee(key);
            // An overflow of quantity times unit fee is reported as IllegalArgumentException, like
            // every other rejection.
            long line; try { line = Math.multiplyExact(quantity, unitFee); } catch (ArithmeticException ex) { throw new IllegalArgumentException("Trade fee overflow."); }
            total = checkedSnapshotAdd(total, line, "trade fee");
        }
        return total;
    }

    /**
     * allowReserved is true for holdings and false for trade offers. Offers also refuse
     * account-bound assets and any reserved quantity.
     */
    private static VirtualAssetKey validateAssetTag(CompoundNBT tag, boolean allowReserved) {
        requireOnlySnapshotFields(tag, "asset_key", "display", "subtitle", "rarity", "icon", "action", "quantity", "reserved_quantity", "fee");
        VirtualAssetKey key = VirtualAssetKey.parse(requireSnapshotString(tag, "asset_key", 128, false));
        if (key.getKind() == VirtualAssetKey.Kind.SUMMON_CONTRACT_UNLOCK)
            throw new IllegalArgumentException("Summoning contract unlocks are not inventory assets.");
        validatePresentation(tag); requireSnapshotString(tag, "action", 32, true);
        requireSnapshotNumeric(tag, "quantity", 0L, 1000000000L);
        requireSnapshotNumeric(tag, "reserved_quantity", 0L, 1000000000L);
        requireSnapshotNumeric(tag, "fee", 0L, 9000000000000000L);
        if (!allowReserved && tag.func_74763_f("reserved_quantity") != 0L)
            throw new IllegalArgumentException("Trade offer contains a reserved sub-balance.");
        if (!allowReserved && !key.isPlayerTradeableAsset())
            throw new IllegalArgumentException("Trade offer contains an account-bound asset.");
        // A row needs a positive quantity, or, only when reserves are allowed, a positive
        // reserved_quantity.
        if (tag.func_74763_f("quantity") <= 0L && (!allowReserved || tag.func_74763_f("reserved_quantity") <= 0L))
            throw new IllegalArgumentException("Asset row must contain a positive quantity.");
        // The stored fee must equal the catalog fee for tradeable assets and 0 for account-bound
        // ones, so a row priced from an old table is rejected.
        long expectedFee = key.isPlayerTradeableAsset() ? EnhancedEconomyCatalog.getTradeFee(key) : 0L;
        if (tag.func_74763_f("fee") != expectedFee)
            throw new IllegalArgumentException("Asset row has a stale trade fee.");
        return key;
    }

    private static void validatePresentation(CompoundNBT tag) {
        requireSnapshotString(tag, "display", 96, false); requireSnapshotString(tag, "subtitle", 128, true);
        requireSnapshotString(tag, "rarity", 32, false); String icon = requireSnapshotString(tag, "icon", 192, false);
        // Only lowercase letters, digits, '_', '.', '/' and '-' are allowed, and the path must end
        // in .png. "textures/gui/a.png" passes; "Icon.PNG" fails.
        if (!icon.matches("[a-z0-9_./-]+\\.png")) throw new IllegalArgumentException("Boss Drops icon path is malformed.");
    }

    /**
     * target_id is allowed only on an active transfer intent. When inactive, only an empty
     * intent_id is enforced beyond ranges.
     */
    private static void validateIntentSnapshot(CompoundNBT intent, boolean transfer) {
        if (intent.func_74767_n("active") && transfer)
            requireOnlySnapshotFields(intent, "active", "intent_id", "target_id", "target_name",
                    "product_id", "amount", "price", "expires_seconds");
        else requireOnlySnapshotFields(intent, "active", "intent_id", "target_name",
                "product_id", "amount", "price", "expires_seconds");
        requireSnapshotBoolean(intent, "active"); requireSnapshotString(intent, "intent_id", 36, true);
        requireSnapshotString(intent, "target_name", 64, true); requireSnapshotString(intent, "product_id", 96, true);
        requireSnapshotNumeric(intent, "amount", 0L, 9000000000000000L); requireSnapshotNumeric(intent, "price", 0L, 9000000000000000L);
        requireSnapshotNumeric(intent, "expires_seconds", 0L, 60L);
        if (!intent.func_74767_n("active")) {
            if (!intent.func_74779_i("intent_id").isEmpty()) throw new IllegalArgumentException("Inactive confirmation intent has an ID.");
            return;
        }
        parseCanonicalUuid(intent.func_74779_i("intent_id"), "confirmation intent");
        if (transfer) {
            if (!intent.func_186855_b("target_id") || intent.func_74779_i("target_name").isEmpty()
                    || intent.func_74763_f("amount") <= 0L || intent.func_74763_f("price") != 0L
                    || !intent.func_74779_i("product_id").isEmpty())
                throw new IllegalArgumentException("Ryo transfer intent is malformed.");
        } else {
            // Purchase amount and price must equal the catalog bundle's quantity and CC price
            // exactly.
            EnhancedEconomyCatalog.Bundle bundle = EnhancedEconomyCatalog.getKnownBundle(intent.func_74779_i("product_id"));
            if (intent.func_186855_b("target_id") || intent.func_74763_f("amount") != bundle.getQuantity()
                    || intent.func_74763_f("price") != bundle.getCcPrice())
                throw new IllegalArgumentException("Enhanced purchase intent is malformed.");
        }
    }

    /**
     * Open intents never carry a price, so its range is 0 to 0. Amount is limited to 20.
     */
    private static void validateOpenIntentSnapshot(CompoundNBT intent) {
        requireOnlySnapshotFields(intent, "active", "intent_id", "target_name", "product_id", "amount", "price", "expires_seconds");
        requireSnapshotBoolean(intent, "active"); requireSnapshotString(intent, "intent_id", 36, true);
        requireSnapshotString(intent, "target_name", 64, true); requireSnapshotString(intent, "product_id", 128, true);
        requireSnapshotNumeric(intent, "amount", 0L, 20L); requireSnapshotNumeric(intent, "price", 0L, 0L);
        requireSnapshotNumeric(intent, "expires_seconds", 0L, 60L);
        // An inactive open intent must be fully zeroed. This is stricter than
        // validateIntentSnapshot.
        if (!intent.func_74767_n("active")) {
            if (!intent.func_74779_i("intent_id").isEmpty() || !intent.func_74779_i("target_name").isEmpty()
                    || !intent.func_74779_i("product_id").isEmpty() || intent.func_74763_f("amount") != 0L
                    || intent.func_74763_f("price") != 0L || intent.func_74763_f("expires_seconds") != 0L)
                throw new IllegalArgumentException("Inactive enhanced open intent contains review data.");
            return;
        }
        parseCanonicalUuid(intent.func_74779_i("intent_id"), "enhanced open intent");
        // product_id is parsed as an asset key and must name an open credit. target_name must stay
        // empty.
        VirtualAssetKey credit = VirtualAssetKey.parse(intent.func_74779_i("product_id"));
        if (!credit.isOpenCredit() || !intent.func_74779_i("target_name").isEmpty()
                || intent.func_74763_f("amount") <= 0L || intent.func_74763_f("price") != 0L)
            throw new IllegalArgumentException("Enhanced open intent is malformed.");
    }

    private static CompoundNBT requireSnapshotCompound(CompoundNBT root, String key) {
        if (!root.func_150297_b(key, 10))
            throw new IllegalArgumentException("Boss Drops snapshot field " + key + " must be a compound.");
        return root.func_74775_l(key);
    }

    private static void requireOnlySnapshotFields(CompoundNBT root, String... fields) {
        Set<String> allowed = new HashSet<>(); Collections.addAll(allowed, fields);
        // Equal size plus containsAll means the key set is exactly the allowed set.
        if (root.func_150296_c().size() != allowed.size() || !root.func_150296_c().containsAll(allowed))
            throw new IllegalArgumentException("Boss Drops snapshot contains unexpected or missing fields.");
    }

    private static ListNBT requireSnapshotList(CompoundNBT root, String key, int elementType, int maximumSize) {
        if (!root.func_150297_b(key, 9))
            throw new IllegalArgumentException("Boss Drops snapshot field " + key + " must be a list.");
        ListNBT list = (ListNBT) root.func_74781_a(key);
        // An empty list carries no element type, so only non-empty lists have their element type
        // checked.
        if (!list.isEmpty() && list.func_230528_d__() != (byte) elementType)
            throw new IllegalArgumentException("Boss Drops snapshot field " + key + " has the wrong list element type.");
        if (list.size() > maximumSize)
            throw new IllegalArgumentException("Boss Drops snapshot field " + key + " is too large.");
        return list;
    }

    private static String requireSnapshotString(CompoundNBT root, String key, int maximumLength,
            boolean allowEmpty) {
        if (!root.func_150297_b(key, 8))
            throw new IllegalArgumentException("Boss Drops snapshot field " + key + " must be text.");
        String value = root.func_74779_i(key);
        // Length is counted in UTF-16 chars. A NUL char is rejected anywhere in the text.
        if ((!allowEmpty && value.isEmpty()) || value.length() > maximumLength || value.indexOf(0) >= 0)
            throw new IllegalArgumentException("Boss Drops snapshot field " + key + " is malformed.");
        return value;
    }

    private static long requireSnapshotNumeric(CompoundNBT root, String key, long minimum, long maximum) {
        // 99 matches any numeric tag type
        if (!root.func_150297_b(key, 99))
            throw new IllegalArgumentException("Boss Drops snapshot field " + key + " must be numeric.");
        // Both reads are needed. The double read rejects NaN, infinities and fractions such as
        // 1.5, which reads as 1 through the long read. The long read keeps bounds exact above
        // 2^53, where doubles round.
        double numeric = root.func_74769_h(key); long value = root.func_74763_f(key);
        if (!Double.isFinite(numeric) || Math.rint(numeric) != numeric || numeric < minimum || numeric > maximum
                || value < minimum || value > maximum)
            throw new IllegalArgumentException("Boss Drops snapshot field " + key + " is out of range.");
        return value;
    }

    private static void requireSnapshotBoolean(CompoundNBT root, String key) {
        if (!root.func_150297_b(key, 1)) throw new IllegalArgumentException("Boss Drops snapshot field " + key + " must be boolean.");
        byte value = root.func_74771_c(key);
        // Only 0 and 1 are accepted. A stored 2 is refused even though it would read as true.
        if (value != 0 && value != 1) throw new IllegalArgumentException("Boss Drops snapshot field " + key + " must be boolean.");
    }

    private static UUID parseCanonicalUuid(String value, String label) {
        // The value must be the canonical form, ignoring case. "1-2-3-4-5" parses but prints as
        // "00000001-0002-0003-0004-000000000005", so it is rejected.
        try { UUID id = UUID.fromString(value); if (!id.toString().equals(value.toLowerCase(Locale.ROOT))) throw new IllegalArgumentException(label + " UUID is not canonical."); return id; }
        catch (IllegalArgumentException ex) { throw new IllegalArgumentException(label + " UUID is malformed."); }
    }

    private static long checkedSnapshotAdd(long first, long second, String label) {
        // Besides long overflow, sums above 9000000000000000 or below zero are rejected.
        try { long value = Math.addExact(first, second); if (value < 0L || value > 9000000000000000L) throw new IllegalArgumentException(label + " exceeds the supported cap."); return value; }
        catch (ArithmeticException ex) { throw new IllegalArgumentException(label + " overflow."); }
    }

    public interface MarketDeliveryHandler {
        boolean deliver(ServerPlayerEntity player, EconomyLedger.ReceiptSnapshot receipt,
                EconomyLedger.MarketDeliveryDescriptor descriptor);
    }

}
