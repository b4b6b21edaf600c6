/*
 * Keeps each player's chakra color as a base color, chosen from the entity UUID, plus an optional
 * override tagged with a source string, and tracks paid reroll credits in a versioned compound
 * inside the ShinobiProfile data. Server-side setters write through ShinobiProfile, then call
 * ProgressionSystem.syncProfile and IceeMenuNetwork.sendSnapshot only when a value actually
 * changes. Client entities never read the profile; they read three mirror strings written by
 * updateClientSyncMirror, whose input createSyncMirror builds on the server. Credit deliveries and
 * paid rerolls are deduplicated through bounded lists of receipt keys and transaction UUIDs. Every
 * access to the reroll compound goes through rerollData, which creates or validates it.
 */
package net.mcreator.iceeramen.systems.progression;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.nbt.StringNBT;

public final class ChakraColorService {

    /**
     * Override source used for the Discord-granted black chakra override.
     */
    public static final String DISCORD_OVERRIDE_SOURCE = "discord";
    /**
     * Legacy keys are read only by migrateLegacyChakraColors.
     */
    private static final String LEGACY_BASE_KEY = "chakra_color_base";
    private static final String LEGACY_OVERRIDE_KEY = "chakra_color_override";
    private static final String LEGACY_OVERRIDE_SOURCE_KEY = "chakra_color_override_source";
    /**
     * Mirror keys live in the entity's persistent data, not in ShinobiProfile;
     * updateClientSyncMirror writes all three and the client read path reads them back.
     */
    private static final String CLIENT_BASE_MIRROR_KEY = "iceeramen_chakra_color_base_client_mirror";
    private static final String CLIENT_OVERRIDE_MIRROR_KEY = "iceeramen_chakra_color_override_client_mirror";
    private static final String CLIENT_OVERRIDE_SOURCE_MIRROR_KEY =
            "iceeramen_chakra_color_override_source_client_mirror";
    /**
     * Key of the reroll compound inside ShinobiProfile data; it holds version, credits and the two
     * identity lists.
     */
    private static final String REROLL_DATA_KEY = "chakra_color_reroll_data";
    private static final String REROLL_VERSION_KEY = "version";
    private static final String REROLL_CREDITS_KEY = "credits";
    private static final String REROLL_DELIVERIES_KEY = "credit_deliveries";
    private static final String REROLL_APPLICATIONS_KEY = "applied_transactions";
    private static final String APPLICATION_TRANSACTION_KEY = "transaction_id";
    private static final String APPLICATION_RESULT_KEY = "result_id";
    /**
     * rerollData rejects saved versions below zero or above this value and rewrites the stored
     * version to it after validation.
     */
    private static final int REROLL_SCHEMA_VERSION = 1;
    /**
     * Only the newest 64 receipt keys are kept. A receipt evicted from the list is no longer
     * recognised, so delivering it again would credit again. rerollData also rejects saved lists
     * longer than this.
     */
    private static final int MAX_CREDIT_DELIVERY_IDENTITIES = 64;
    /**
     * Same bounded-window rule for paid reroll transactions. Once a transaction is evicted, a
     * replay of it is treated as new and charges another credit.
     */
    private static final int MAX_APPLIED_TRANSACTION_IDENTITIES = 16;
    /**
     * NBT type ids, compared in the type checks of rerollData and requireLegacyString.
     */
    private static final int TAG_INT = 3;
    private static final int TAG_LIST = 9;
    private static final int TAG_COMPOUND = 10;
    private static final int TAG_STRING = 8;

    /**
     * Immutable triple returned by createSyncMirror; its fields line up with the arguments of
     * updateClientSyncMirror. base is never empty, while override and source may be empty strings.
     */
    public static final class ChakraColorMirror {
        public final String base;
        public final String override;
        public final String source;

        /**
         * Private, so only createSyncMirror builds one, after it has checked the ids.
         */
        private ChakraColorMirror(String base, String override, String source) {
            this.base = base;
            this.override = override;
            this.source = source;
        }
    }

    /**
     * Order matters: chooseStableColor picks by position, so reordering or inserting entries
     * changes the color of any player whose base is not yet stored. BLACK is absent, so neither
     * assignment nor a paid reroll can produce it.
     */
    private static final ChakraColor[] RANDOM_POOL = new ChakraColor[] {
            ChakraColor.WHITE,
            ChakraColor.YELLOW,
            ChakraColor.GREEN,
            ChakraColor.RED,
            ChakraColor.DARK_BLUE,
            ChakraColor.PURPLE,
            ChakraColor.PINK
    };
    /**
     * Wraps a copy of the array in an unmodifiable list, so callers of getAssignmentPool cannot
     * alter it and it stays separate from RANDOM_POOL.
     */
    private static final List<ChakraColor> ASSIGNMENT_POOL = Collections.unmodifiableList(
            Arrays.asList(RANDOM_POOL.clone()));

    private ChakraColorService() {
    }

    /**
     * Copies the three legacy string fields into ShinobiProfile. It returns untouched when none is
     * present and throws IllegalStateException when any present field set is incomplete or not a
     * string. This method does not remove the legacy keys, so calling it again reapplies the same
     * values.
     */
    public static void migrateLegacyChakraColors(Entity player, CompoundNBT legacyForgeData) {
        if (player == null) {
            throw new IllegalArgumentException("Chakra color migration requires a player owner.");
        }
        if (legacyForgeData == null) {
            throw new IllegalArgumentException("Chakra color migration requires player variable NBT.");
        }
        boolean hasBase = legacyForgeData.func_74764_b(LEGACY_BASE_KEY);
        boolean hasOverride = legacyForgeData.func_74764_b(LEGACY_OVERRIDE_KEY);
        boolean hasOverrideSource = legacyForgeData.func_74764_b(LEGACY_OVERRIDE_SOURCE_KEY);
        // If even one legacy key exists, all three must exist as strings, even empty ones, so
        // partial legacy data fails instead of being half migrated.
        if (!hasBase && !hasOverride && !hasOverrideSource) {
            return;
        }
        requireLegacyString(legacyForgeData, LEGACY_BASE_KEY);
        requireLegacyString(legacyForgeData, LEGACY_OVERRIDE_KEY);
        requireLegacyString(legacyForgeData, LEGACY_OVERRIDE_SOURCE_KEY);
        String oldBase = legacyForgeData.func_74779_i(LEGACY_BASE_KEY);
        String oldOverride = legacyForgeData.func_74779_i(LEGACY_OVERRIDE_KEY);
        String oldSource = legacyForgeData.func_74779_i(LEGACY_OVERRIDE_SOURCE_KEY);
        // An empty legacy base leaves the profile's current base alone, so ensureAssigned can
        // still pick one later.
        if (!oldBase.isEmpty()) {
            ChakraColor.requireById(oldBase, "legacy base chakra color");
            ShinobiProfile.setChakraColorBaseId(player, oldBase);
        }
        // There are three cases. A non-empty override is copied along with its source, which may
        // be empty. A source without an override is an inconsistent pair and throws. When both are
        // empty, any existing profile override is cleared, so the result matches the legacy data.
        if (!oldOverride.isEmpty()) {
            ChakraColor.requireById(oldOverride, "legacy override chakra color");
            ShinobiProfile.setChakraColorOverride(player, oldOverride, oldSource);
        } else if (!oldSource.isEmpty()) {
            throw new IllegalStateException("Legacy chakra color override source exists without an override color.");
        } else {
            ShinobiProfile.clearChakraColorOverride(player);
        }
    }

    public static List<ChakraColor> getAssignmentPool() {
        return ASSIGNMENT_POOL;
    }

    /**
     * Returns the pool minus current. For example, RED gives six candidates. BLACK or null matches
     * nothing, so all seven are returned.
     */
    public static List<ChakraColor> getPaidRerollCandidates(ChakraColor current) {
        List<ChakraColor> candidates = new ArrayList<>(ASSIGNMENT_POOL.size());
        for (ChakraColor color : ASSIGNMENT_POOL) {
            if (color != current) {
                candidates.add(color);
            }
        }
        return Collections.unmodifiableList(candidates);
    }

    /**
     * Draws uniformly from the candidates; with current RED the draw is nextInt(6) over the
     * remaining six colors.
     */
    public static ChakraColor choosePaidReroll(ChakraColor current, Random random) {
        if (current == null || random == null) {
            throw new IllegalArgumentException("Paid Chakra color selection requires a current color and random source.");
        }
        List<ChakraColor> candidates = getPaidRerollCandidates(current);
        if (candidates.isEmpty()) {
            throw new IllegalStateException("Paid Chakra color pool has no alternative result.");
        }
        return candidates.get(random.nextInt(candidates.size()));
    }

    /**
     * Even a read goes through rerollData, so it can create and attach the default reroll compound
     * to the profile.
     */
    public static int getColorRerollCredits(Entity entity) {
        return rerollData(entity).func_74762_e(REROLL_CREDITS_KEY);
    }

    /**
     * Grants credits without any receipt check, unlike the ledger variant, then pushes a menu
     * snapshot. addCredits throws on a non-positive amount or on overflow.
     */
    public static void addColorRerollCredits(ServerPlayerEntity player, int amount) {
        ServerPlayerEntity target = requireServerPlayer(player, "Chakra color reroll credit grant");
        addCredits(rerollData(target), amount, "Chakra color reroll credit grant");
        IceeMenuNetwork.sendSnapshot(target, false);
    }

    /**
     * Idempotent credit grant keyed by a trimmed, validated receipt key. For example, " order:42 "
     * is stored as "order:42". It returns false without crediting when the key is already in the
     * window. Unlike addColorRerollCredits, it sends no snapshot.
     */
    public static boolean addColorRerollCreditsForLedgerDelivery(
            ServerPlayerEntity player, int amount, String receiptKey) {
        ServerPlayerEntity target = requireServerPlayer(player, "Chakra color reroll ledger delivery");
        String identity = requireReceiptKey(receiptKey);
        CompoundNBT data = rerollData(target);
        ListNBT deliveries = (ListNBT) data.func_74781_a(REROLL_DELIVERIES_KEY);
        for (int index = 0; index < deliveries.size(); index++) {
            if (identity.equals(deliveries.func_150307_f(index))) {
                return false;
            }
        }
        // Credits are added before the key is recorded. If addCredits throws, the key is not
        // stored, so the same delivery can be retried.
        addCredits(data, amount, "Chakra color reroll ledger delivery");
        deliveries.add(StringNBT.func_229705_a_(identity));
        // Drops the oldest entries first; at 65 entries, index 0 is removed to get back to 64.
        while (deliveries.size() > MAX_CREDIT_DELIVERY_IDENTITIES) {
            deliveries.remove(0);
        }
        data.func_218657_a(REROLL_DELIVERIES_KEY, deliveries);
        return true;
    }

    /**
     * Plain paid reroll with no transaction identity, so repeated calls each consume a credit. It
     * neither syncs nor sends a snapshot; notifyPaidBaseColorChanged does that.
     */
    public static boolean consumeCreditAndSetBaseColor(ServerPlayerEntity player, ChakraColor color) {
        ServerPlayerEntity target = requireServerPlayer(player, "paid Chakra color reroll");
        ChakraColor result = requireColor(color, "paid Chakra color reroll");
        if (!ASSIGNMENT_POOL.contains(result)) {
            throw new IllegalArgumentException("Paid Chakra color reroll result is outside the assignment pool.");
        }
        CompoundNBT data = rerollData(target);
        int credits = data.func_74762_e(REROLL_CREDITS_KEY);
        // rerollData rejects negative saved credits, so this branch means zero. It returns false
        // without touching the base color.
        if (credits <= 0) {
            return false;
        }
        data.func_74768_a(REROLL_CREDITS_KEY, credits - 1);
        ShinobiProfile.setChakraColorBaseId(target, result.getId());
        return true;
    }

    /**
     * Idempotent paid reroll keyed by transaction UUID. A new transaction with credit decrements
     * credits, writes the base and records the pair, giving APPLIED. A known transaction is never
     * charged twice. Like consumeCreditAndSetBaseColor, it leaves syncing to
     * notifyPaidBaseColorChanged.
     */
    public static PaidRerollMutationResult applyPaidReroll(
            ServerPlayerEntity player, ChakraColor color, UUID transactionId) {
        ServerPlayerEntity target = requireServerPlayer(player, "paid Chakra color reroll transaction");
        ChakraColor result = requireColor(color, "paid Chakra color reroll transaction");
        if (!ASSIGNMENT_POOL.contains(result)) {
            throw new IllegalArgumentException("Paid Chakra color reroll result is outside the assignment pool.");
        }
        String identity = requireTransactionId(transactionId);
        CompoundNBT data = rerollData(target);
        ListNBT applications = (ListNBT) data.func_74781_a(REROLL_APPLICATIONS_KEY);
        // A known transaction with the same result gives ALREADY_APPLIED; with a different result
        // it gives CONFLICT. This check comes before the credit check, so a replay with zero
        // credits still reports ALREADY_APPLIED rather than NO_CREDIT.
        for (int index = 0; index < applications.size(); index++) {
            CompoundNBT application = applications.func_150305_b(index);
            if (!identity.equals(application.func_74779_i(APPLICATION_TRANSACTION_KEY))) {
                continue;
            }
            if (!result.getId().equals(application.func_74779_i(APPLICATION_RESULT_KEY))) {
                return PaidRerollMutationResult.CONFLICT;
            }
            return PaidRerollMutationResult.ALREADY_APPLIED;
        }
        // NO_CREDIT records nothing, so the same transaction can succeed later once credits are
        // granted.
        int credits = data.func_74762_e(REROLL_CREDITS_KEY);
        if (credits <= 0) {
            return PaidRerollMutationResult.NO_CREDIT;
        }
        data.func_74768_a(REROLL_CREDITS_KEY, credits - 1);
        ShinobiProfile.setChakraColorBaseId(target, result.getId());
        CompoundNBT application = new CompoundNBT();
        application.func_74778_a(APPLICATION_TRANSACTION_KEY, identity);
        application.func_74778_a(APPLICATION_RESULT_KEY, result.getId());
        applications.add(application);
        // Keeps only the newest 16 applications, oldest removed first, matching the limit
        // rerollData enforces on load.
        while (applications.size() > MAX_APPLIED_TRANSACTION_IDENTITIES) {
            applications.remove(0);
        }
        data.func_218657_a(REROLL_APPLICATIONS_KEY, applications);
        return PaidRerollMutationResult.APPLIED;
    }

    /**
     * Matches on the transaction id only, ignoring the recorded result. A null or all-zero UUID
     * throws instead of returning false.
     */
    public static boolean hasPaidRerollTransaction(Entity entity, UUID transactionId) {
        String identity = requireTransactionId(transactionId);
        ListNBT applications = (ListNBT) rerollData(entity).func_74781_a(REROLL_APPLICATIONS_KEY);
        for (int index = 0; index < applications.size(); index++) {
            if (identity.equals(applications.func_150305_b(index).func_74779_i(APPLICATION_TRANSACTION_KEY))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Separate sync step for the paid reroll paths, which write the base without calling
     * ProgressionSystem.syncProfile themselves.
     */
    public static void notifyPaidBaseColorChanged(ServerPlayerEntity player) {
        ServerPlayerEntity target = requireServerPlayer(player, "paid Chakra color reroll notification");
        ProgressionSystem.syncProfile(target, "paid chakra color base reroll");
    }

    /**
     * APPLIED charged a credit. ALREADY_APPLIED and CONFLICT found the transaction already
     * recorded and charged nothing. NO_CREDIT found no credit and recorded nothing.
     */
    public enum PaidRerollMutationResult {
        APPLIED,
        ALREADY_APPLIED,
        NO_CREDIT,
        CONFLICT
    }

    /**
     * Ensures a stable base color assignment exists, synchronizing the profile
     * when one is created.
     *
     * @return true if this call created the assignment.
     */
    public static boolean ensureAssigned(Entity player) {
        // A stored base is only validated. An unknown id throws from requireById instead of being
        // replaced.
        String baseId = ShinobiProfile.getChakraColorBaseId(player);
        if (!baseId.isEmpty()) {
            ChakraColor.requireById(baseId, "base chakra color");
            return false;
        }
        // The new assignment comes from the UUID, so it picks the same color every time it is
        // created for the same entity.
        ChakraColor assigned = chooseStableColor(player);
        ShinobiProfile.setChakraColorBaseId(player, assigned.getId());
        ProgressionSystem.syncProfile(player, "chakra color assignment");
        return true;
    }

    /**
     * On the client, throws if no mirror has arrived yet. On the server, it may assign and sync a
     * base as a side effect.
     */
    public static ChakraColor getBaseColor(Entity player) {
        if (isClientEntity(player)) {
            String baseId = requireClientBaseMirror(player);
            return ChakraColor.requireById(baseId, "client base chakra color");
        }
        ensureAssigned(player);
        return ChakraColor.requireById(
                ShinobiProfile.getChakraColorBaseId(player), "base chakra color");
    }

    /**
     * The override wins when non-empty, otherwise the base is used. For example, base GREEN with
     * override BLACK returns BLACK; the client path applies the same rule to the mirror strings.
     */
    public static ChakraColor getEffectiveColor(Entity player) {
        if (isClientEntity(player)) {
            String overrideId = getClientOverrideMirror(player);
            if (overrideId.isEmpty()) {
                return getBaseColor(player);
            }
            return ChakraColor.requireById(overrideId, "client override chakra color");
        }
        String overrideId = ShinobiProfile.getChakraColorOverrideId(player);
        if (overrideId.isEmpty()) {
            return getBaseColor(player);
        }
        return ChakraColor.requireById(overrideId, "override chakra color");
    }

    /**
     * A null source is stored as "". Only an identical color and source pair is a no-op returning
     * false; a change of source alone still writes, syncs and sends a snapshot.
     */
    public static boolean setOverride(ServerPlayerEntity player, ChakraColor color, String source) {
        ServerPlayerEntity targetPlayer = requireServerPlayer(player, "chakra color override");
        ChakraColor targetColor = requireColor(color, "chakra color override");
        String colorId = targetColor.getId();
        String overrideSource = source == null ? "" : source;
        if (colorId.equals(ShinobiProfile.getChakraColorOverrideId(targetPlayer))
                && overrideSource.equals(ShinobiProfile.getChakraColorOverrideSource(targetPlayer))) {
            return false;
        }
        ShinobiProfile.setChakraColorOverride(targetPlayer, colorId, overrideSource);
        ProgressionSystem.syncProfile(targetPlayer, "chakra color override");
        IceeMenuNetwork.sendSnapshot(targetPlayer, false);
        return true;
    }

    /**
     * Persists the base color and synchronizes only when the base value changes.
     */
    public static boolean setBaseColor(ServerPlayerEntity player, ChakraColor color) {
        // An empty previous base never equals a color id, so setting one for the first time counts
        // as a change and syncs.
        ServerPlayerEntity targetPlayer = requireServerPlayer(player, "base chakra color");
        ChakraColor targetColor = requireColor(color, "base chakra color");
        String previousColorId = ShinobiProfile.getChakraColorBaseId(targetPlayer);
        String newColorId = targetColor.getId();
        if (newColorId.equals(previousColorId)) {
            return false;
        }
        ShinobiProfile.setChakraColorBaseId(targetPlayer, newColorId);
        ProgressionSystem.syncProfile(targetPlayer, "chakra color base");
        IceeMenuNetwork.sendSnapshot(targetPlayer, false);
        return true;
    }

    /**
     * Turning the flag off clears only an override whose source is DISCORD_OVERRIDE_SOURCE, so
     * overrides set under other sources stay in place.
     */
    public static boolean setDiscordBlackOverride(ServerPlayerEntity player, boolean active) {
        if (active) {
            return setOverride(player, ChakraColor.BLACK, DISCORD_OVERRIDE_SOURCE);
        }
        return clearOverride(player, DISCORD_OVERRIDE_SOURCE);
    }

    /**
     * An empty or null source clears any override. A non-empty source clears only an override
     * carrying exactly that source. For example, requesting "admin" while the stored source is
     * "discord" returns false. It also returns false when there is nothing stored to clear.
     */
    public static boolean clearOverride(ServerPlayerEntity player, String source) {
        ServerPlayerEntity targetPlayer = requireServerPlayer(player, "chakra color override clear");
        String requestedSource = source == null ? "" : source;
        String currentOverride = ShinobiProfile.getChakraColorOverrideId(targetPlayer);
        String currentSource = ShinobiProfile.getChakraColorOverrideSource(targetPlayer);
        if (!requestedSource.isEmpty() && !requestedSource.equals(currentSource)) {
            return false;
        }
        if (currentOverride.isEmpty() && currentSource.isEmpty()) {
            return false;
        }
        ShinobiProfile.clearChakraColorOverride(targetPlayer);
        ProgressionSystem.syncProfile(targetPlayer, "chakra color override clear");
        IceeMenuNetwork.sendSnapshot(targetPlayer, false);
        return true;
    }

    /**
     * Creates a validated server-to-client color state for use with
     * updateClientSyncMirror.
     */
    public static ChakraColorMirror createSyncMirror(Entity player) {
        // Unlike ensureAssigned, a missing base is assigned here without calling syncProfile. The
        // mirror then carries the new base.
        if (player == null) {
            throw new IllegalArgumentException("Chakra color sync mirror requires an entity.");
        }
        ensureAssignedForSync(player);
        String baseId = ShinobiProfile.getChakraColorBaseId(player);
        String overrideId = ShinobiProfile.getChakraColorOverrideId(player);
        String overrideSource = ShinobiProfile.getChakraColorOverrideSource(player);
        ChakraColor.requireById(baseId, "base chakra color sync");
        // Enforces the same pairing rule that updateClientSyncMirror checks: a source requires an
        // override.
        if (!overrideId.isEmpty()) {
            ChakraColor.requireById(overrideId, "override chakra color sync");
        } else if (!overrideSource.isEmpty()) {
            throw new IllegalStateException("Chakra color override source exists without an override color.");
        }
        return new ChakraColorMirror(baseId, overrideId, overrideSource);
    }

    /**
     * Complete client-side replacement of the entity's color mirrors.
     */
    public static void updateClientSyncMirror(
            Entity player, String baseId, String overrideId, String overrideSource) {
        // Null arguments become "". The base is required and must be a known id, and an override
        // source without an override throws.
        if (player == null) {
            throw new IllegalArgumentException("Chakra color client mirror requires an entity.");
        }
        String safeBase = baseId == null ? "" : baseId;
        String safeOverride = overrideId == null ? "" : overrideId;
        String safeSource = overrideSource == null ? "" : overrideSource;
        if (safeBase.isEmpty()) {
            throw new IllegalStateException("Chakra color client mirror is missing a base color.");
        }
        ChakraColor.requireById(safeBase, "client base chakra color mirror");
        if (!safeOverride.isEmpty()) {
            ChakraColor.requireById(safeOverride, "client override chakra color mirror");
        } else if (!safeSource.isEmpty()) {
            throw new IllegalStateException(
                    "Chakra color client mirror has an override source without an override color.");
        }
        // All three keys are overwritten even when empty, so clearing an override on the server
        // replaces the old client mirror with "".
        CompoundNBT data = player.getPersistentData();
        data.func_74778_a(CLIENT_BASE_MIRROR_KEY, safeBase);
        data.func_74778_a(CLIENT_OVERRIDE_MIRROR_KEY, safeOverride);
        data.func_74778_a(CLIENT_OVERRIDE_SOURCE_MIRROR_KEY, safeSource);
    }

    /**
     * Quiet form of ensureAssigned used by createSyncMirror: it assigns without syncing and only
     * validates an existing base.
     */
    private static void ensureAssignedForSync(Entity player) {
        String baseId = ShinobiProfile.getChakraColorBaseId(player);
        if (baseId.isEmpty()) {
            ChakraColor assigned = chooseStableColor(player);
            ShinobiProfile.setChakraColorBaseId(player, assigned.getId());
            return;
        }
        ChakraColor.requireById(baseId, "base chakra color sync");
    }

    /**
     * Hashes a prefixed string of the entity UUID with UUID.nameUUIDFromBytes, XORs the two 64-bit
     * halves and reduces the result to a pool index. The same UUID always maps to the same color;
     * changing the prefix or the pool order remaps players who have no stored base.
     */
    private static ChakraColor chooseStableColor(Entity player) {
        if (player == null) {
            throw new IllegalArgumentException("Chakra color assignment requires an entity.");
        }
        UUID uuid = player.func_110124_au();
        UUID seeded = UUID.nameUUIDFromBytes(
                ("iceeramen:chakra_color:" + uuid.toString()).getBytes(StandardCharsets.UTF_8));
        long mixed = seeded.getLeastSignificantBits() ^ seeded.getMostSignificantBits();
        // The cast keeps the low 32 bits, and floorMod keeps negatives in range. For example,
        // (int) mixed = -10 gives floorMod(-10, 7) = 4, which is DARK_BLUE, where % would give -3.
        int index = Math.floorMod((int) mixed, RANDOM_POOL.length);
        return RANDOM_POOL[index];
    }

    /**
     * Routes an entity to the mirror-reading path only when the entity and field_70170_p are
     * non-null and field_72995_K is true; anything else takes the profile path.
     */
    private static boolean isClientEntity(Entity player) {
        return player != null && player.field_70170_p != null && player.field_70170_p.field_72995_K;
    }

    /**
     * Throws until updateClientSyncMirror has written a base for this entity.
     */
    private static String requireClientBaseMirror(Entity player) {
        if (player == null) {
            throw new IllegalArgumentException("Client chakra color mirror requires an entity.");
        }
        String value = player.getPersistentData().func_74779_i(CLIENT_BASE_MIRROR_KEY);
        if (value == null || value.isEmpty()) {
            throw new IllegalStateException("Client base chakra color mirror is missing.");
        }
        return value;
    }

    /**
     * Returns "" when there is no override. A mirrored source without an override throws, keeping
     * the same pairing rule as the server.
     */
    private static String getClientOverrideMirror(Entity player) {
        if (player == null) {
            throw new IllegalArgumentException("Client chakra color mirror requires an entity.");
        }
        String overrideId = player.getPersistentData().func_74779_i(CLIENT_OVERRIDE_MIRROR_KEY);
        String overrideSource = player.getPersistentData().func_74779_i(CLIENT_OVERRIDE_SOURCE_MIRROR_KEY);
        if ((overrideId == null || overrideId.isEmpty())
                && overrideSource != null
                && !overrideSource.isEmpty()) {
            throw new IllegalStateException(
                    "Client chakra color override source exists without an override color.");
        }
        return overrideId == null ? "" : overrideId;
    }

    private static ServerPlayerEntity requireServerPlayer(ServerPlayerEntity player, String purpose) {
        if (player == null) {
            throw new IllegalArgumentException(purpose + " requires a server player.");
        }
        return player;
    }

    /**
     * Returns the live reroll compound, so callers' edits land directly in the profile data. When
     * it is absent, a default with the current version, zero credits and two empty lists is
     * attached. A present value is strictly validated: corrupt data throws IllegalStateException
     * rather than being repaired, though missing lists are filled in.
     */
    private static CompoundNBT rerollData(Entity entity) {
        CompoundNBT shinobiData = ShinobiProfile.getData(entity);
        if (!shinobiData.func_74764_b(REROLL_DATA_KEY)) {
            CompoundNBT data = new CompoundNBT();
            data.func_74768_a(REROLL_VERSION_KEY, REROLL_SCHEMA_VERSION);
            data.func_74768_a(REROLL_CREDITS_KEY, 0);
            data.func_218657_a(REROLL_DELIVERIES_KEY, new ListNBT());
            data.func_218657_a(REROLL_APPLICATIONS_KEY, new ListNBT());
            shinobiData.func_218657_a(REROLL_DATA_KEY, data);
            return data;
        }
        if (!shinobiData.func_150297_b(REROLL_DATA_KEY, TAG_COMPOUND)) {
            throw new IllegalStateException("Saved Chakra color reroll data must be a compound.");
        }
        CompoundNBT data = shinobiData.func_74775_l(REROLL_DATA_KEY);
        // The version must be an int from 0 to REROLL_SCHEMA_VERSION. A saved version 0 passes and
        // is rewritten at the end.
        if (!data.func_150297_b(REROLL_VERSION_KEY, TAG_INT)
                || data.func_74762_e(REROLL_VERSION_KEY) < 0
                || data.func_74762_e(REROLL_VERSION_KEY) > REROLL_SCHEMA_VERSION) {
            throw new IllegalStateException("Saved Chakra color reroll version is invalid.");
        }
        // Credits must be a non-negative int; the credit checks elsewhere and addCredits' overflow
        // test rely on this.
        if (!data.func_150297_b(REROLL_CREDITS_KEY, TAG_INT)
                || data.func_74762_e(REROLL_CREDITS_KEY) < 0) {
            throw new IllegalStateException("Saved Chakra color reroll credits are invalid.");
        }
        if (!data.func_74764_b(REROLL_DELIVERIES_KEY)) {
            data.func_218657_a(REROLL_DELIVERIES_KEY, new ListNBT());
        } else if (!data.func_150297_b(REROLL_DELIVERIES_KEY, TAG_LIST)) {
            throw new IllegalStateException("Saved Chakra color reroll delivery identities must be a list.");
        }
        ListNBT deliveries = (ListNBT) data.func_74781_a(REROLL_DELIVERIES_KEY);
        // Rejects lists longer than the cap as well as non-empty lists whose elements are not
        // strings.
        if (deliveries.size() > MAX_CREDIT_DELIVERY_IDENTITIES
                || (!deliveries.isEmpty() && deliveries.func_230528_d__() != TAG_STRING)) {
            throw new IllegalStateException("Saved Chakra color reroll delivery identity list is too large.");
        }
        // Saved receipts must satisfy the same format rule as new ones; requireReceiptKey throws
        // IllegalArgumentException here.
        for (int index = 0; index < deliveries.size(); index++) {
            requireReceiptKey(deliveries.func_150307_f(index));
        }
        if (!data.func_74764_b(REROLL_APPLICATIONS_KEY)) {
            data.func_218657_a(REROLL_APPLICATIONS_KEY, new ListNBT());
        } else if (!data.func_150297_b(REROLL_APPLICATIONS_KEY, TAG_LIST)) {
            throw new IllegalStateException("Saved Chakra color reroll applications must be a list.");
        }
        ListNBT applications = (ListNBT) data.func_74781_a(REROLL_APPLICATIONS_KEY);
        if (applications.size() > MAX_APPLIED_TRANSACTION_IDENTITIES
                || (!applications.isEmpty() && applications.func_230528_d__() != TAG_COMPOUND)) {
            throw new IllegalStateException("Saved Chakra color reroll applications are invalid.");
        }
        // Each saved application must have exactly the two string keys, a canonical nonzero UUID
        // that is not repeated, and a result color from the pool.
        Set<String> identities = new HashSet<>();
        for (int index = 0; index < applications.size(); index++) {
            CompoundNBT application = applications.func_150305_b(index);
            if (application.func_150296_c().size() != 2
                    || !application.func_150297_b(APPLICATION_TRANSACTION_KEY, TAG_STRING)
                    || !application.func_150297_b(APPLICATION_RESULT_KEY, TAG_STRING)) {
                throw new IllegalStateException("Saved Chakra color reroll application is malformed.");
            }
            String identity = requireSavedTransactionId(
                    application.func_74779_i(APPLICATION_TRANSACTION_KEY));
            if (!identities.add(identity)) {
                throw new IllegalStateException("Saved Chakra color reroll application transaction is duplicated.");
            }
            requireSavedApplicationColor(application.func_74779_i(APPLICATION_RESULT_KEY));
        }
        // Validated data is stamped with the current version, which upgrades older saves in place.
        data.func_74768_a(REROLL_VERSION_KEY, REROLL_SCHEMA_VERSION);
        return data;
    }

    /**
     * Existing credits are non-negative after rerollData, so MAX_VALUE minus existing cannot
     * overflow. For example, existing 2147483640 leaves room for 7, so adding 10 throws.
     */
    private static void addCredits(CompoundNBT data, int amount, String purpose) {
        if (amount <= 0) {
            throw new IllegalArgumentException(purpose + " amount must be positive.");
        }
        int existing = data.func_74762_e(REROLL_CREDITS_KEY);
        if (amount > Integer.MAX_VALUE - existing) {
            throw new IllegalArgumentException(purpose + " would overflow.");
        }
        data.func_74768_a(REROLL_CREDITS_KEY, existing + amount);
    }

    /**
     * Trims, then requires 1 to 240 characters from letters, digits and ":_./-". For example,
     * "shop/order-12" passes, while "a b" fails on the space and a null key fails as empty.
     */
    private static String requireReceiptKey(String receiptKey) {
        String result = receiptKey == null ? "" : receiptKey.trim();
        if (result.isEmpty() || result.length() > 240 || !result.matches("[A-Za-z0-9:_./-]+")) {
            throw new IllegalArgumentException("Chakra color credit delivery receipt is malformed.");
        }
        return result;
    }

    /**
     * The all-zero UUID is rejected as well as null. The canonical toString form is the identity
     * that gets stored and compared.
     */
    private static String requireTransactionId(UUID transactionId) {
        if (transactionId == null
                || (transactionId.getMostSignificantBits() == 0L
                        && transactionId.getLeastSignificantBits() == 0L)) {
            throw new IllegalArgumentException("Paid Chakra color reroll requires a nonzero transaction UUID.");
        }
        return transactionId.toString();
    }

    /**
     * A saved id must round-trip exactly through UUID.fromString and toString, so uppercase forms
     * fail. Any failure is rethrown as IllegalStateException with the cause kept.
     */
    private static String requireSavedTransactionId(String identity) {
        try {
            UUID parsed = UUID.fromString(identity);
            if (!parsed.toString().equals(identity)
                    || (parsed.getMostSignificantBits() == 0L
                            && parsed.getLeastSignificantBits() == 0L)) {
                throw new IllegalArgumentException("noncanonical transaction");
            }
            return identity;
        } catch (RuntimeException exception) {
            throw new IllegalStateException(
                    "Saved Chakra color reroll application transaction is invalid.", exception);
        }
    }

    /**
     * The saved result must resolve to a known color that is in the assignment pool; any failure
     * is rethrown as IllegalStateException.
     */
    private static void requireSavedApplicationColor(String colorId) {
        try {
            ChakraColor color = ChakraColor.requireById(
                    colorId, "saved Chakra color reroll application");
            if (!ASSIGNMENT_POOL.contains(color)) {
                throw new IllegalArgumentException("outside assignment pool");
            }
        } catch (RuntimeException exception) {
            throw new IllegalStateException(
                    "Saved Chakra color reroll application result is invalid.", exception);
        }
    }

    private static ChakraColor requireColor(ChakraColor color, String purpose) {
        if (color == null) {
            throw new IllegalArgumentException(purpose + " requires a chakra color.");
        }
        return color;
    }

    /**
     * Only a value stored with the string tag passes; a missing key or another type throws
     * IllegalStateException.
     */
    private static void requireLegacyString(CompoundNBT legacyForgeData, String key) {
        if (!legacyForgeData.func_150297_b(key, TAG_STRING)) {
            throw new IllegalStateException("Legacy chakra color field '" + key + "' must be a string.");
        }
    }
}
