/*
 * Keeps each entity's Susanoo progression in an NBT compound stored inside the ShinobiBuildSystem
 * profile. It holds eligible kills, perfect-kill count, packed color and type, reroll credits, and
 * bounded lists used to make ledger deliveries, paid rerolls and per-victim cooldowns idempotent.
 * getData is the single read path: it creates, migrates and validates the compound before any
 * caller touches it. Kill credit runs from onLivingDeath through the killer and victim eligibility
 * checks into mutation helpers, which raise counters and grant stage unlocks and jutsu-tree nodes.
 * A single menu snapshot is sent once the death is handled. reconcile runs at login and before
 * every snapshot, raising saved counts to what owned unlocks imply and regranting the stages those
 * counts have earned.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.config.SinglePlayerAdventureConfig;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.bosses.ManagedWorldBossActorPolicy;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.jutsu.SusanooModeSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.singleplayer.LocalSinglePlayerPolicy;
import net.mcreator.iceeramen.systems.singleplayer.SinglePlayerEncounterMarkers;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.monster.MonsterEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.nbt.StringNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class UchihaSusanooProgression {
    /**
     * Current layout of the saved compound; getData rejects anything newer and migrates anything
     * older up to this value before validating.
     */
    public static final int SCHEMA_VERSION = 3;

    /** Schema version that introduced the packed RGB color and type fields. */
    private static final int APPEARANCE_SCHEMA_VERSION = 2;
    /**
     * Key of the progression compound inside the shinobi profile returned by
     * ShinobiBuildSystem.getData.
     */
    public static final String ROOT_KEY = "uchiha_susanoo_progression";
    /**
     * Unlock ids granted by grantStagesForKills at 25, 75, 150 and 250 eligible kills, and by
     * grantStageFiveForPerfectKills for stage five; minimumKillsFromUnlocks reads them back to
     * rebuild kill floors.
     */
    public static final String STAGE_ONE_UNLOCK = "iceeramen:susanoo_stage_1_unlock";
    public static final String STAGE_TWO_UNLOCK = "iceeramen:susanoo_stage_2_unlock";
    public static final String STAGE_THREE_UNLOCK = "iceeramen:susanoo_stage_3_unlock";
    public static final String STAGE_FOUR_UNLOCK = "iceeramen:susanoo_stage_4_unlock";
    public static final String STAGE_FIVE_UNLOCK = "iceeramen:susanoo_stage_5_unlock";
    public static final String AWAKENED_UNLOCK = "iceeramen:susanoo_awakened";

    private static final String VERSION_KEY = "version";
    private static final String KILLS_KEY = "eligible_kills";
    private static final String PERFECT_UCHIHA_PLAYER_KILLS_KEY = "perfect_uchiha_player_kills";
    /**
     * List of compounds, each with a canonical victim UUID string and a credit time in epoch
     * milliseconds, which enforces the per-victim perfect-kill cooldown.
     */
    private static final String PERFECT_UCHIHA_VICTIM_COOLDOWNS_KEY = "perfect_uchiha_victim_cooldowns";
    private static final String PERFECT_VICTIM_ID_KEY = "victim_id";
    private static final String PERFECT_CREDITED_AT_KEY = "credited_at_epoch_ms";
    private static final String COLOR_KEY = "color";
    private static final String COLOR_RGB_KEY = "color_rgb";
    private static final String TYPE_KEY = "type";
    private static final String COLOR_REROLL_CREDITS_KEY = "color_reroll_credits";
    private static final String TYPE_REROLL_CREDITS_KEY = "type_reroll_credits";
    /**
     * List of trimmed receipt-key strings already paid out by
     * addColorRerollCreditsForLedgerDelivery, so a repeated delivery adds no credits.
     */
    private static final String COLOR_CREDIT_DELIVERIES_KEY = "color_credit_deliveries";
    /**
     * List of compounds pairing a paid-reroll transaction UUID with the color it applied, so
     * retries can be told apart from conflicting requests.
     */
    private static final String COLOR_REROLL_APPLICATIONS_KEY = "color_applied_transactions";
    private static final String APPLICATION_TRANSACTION_KEY = "transaction_id";
    private static final String APPLICATION_COLOR_RGB_KEY = "color_rgb";
    /**
     * Oldest entries are dropped past these sizes, so only the most recent 64 delivery keys and 16
     * transactions are remembered for duplicate checks.
     */
    private static final int MAX_COLOR_CREDIT_DELIVERY_IDENTITIES = 64;
    private static final int MAX_COLOR_REROLL_APPLICATION_IDENTITIES = 16;
    /**
     * Stored on the victim's own persistent data, not the killer's, and holds the game tick of the
     * death that already earned credit.
     */
    private static final String CREDITED_DEATH_TICK_KEY =
            "iceeramen_susanoo_credited_death_tick";
    /**
     * NBT tag type ids passed to the typed contains checks; TAG_ANY_NUMERIC matches any numeric
     * tag, so a stored int, long or double all pass the presence test and need the value checks
     * that follow.
     */
    private static final int TAG_STRING = 8;
    private static final int TAG_INT = 3;
    private static final int TAG_LONG = 4;
    private static final int TAG_LIST = 9;
    private static final int TAG_COMPOUND = 10;
    private static final int TAG_ANY_NUMERIC = 99;

    private UchihaSusanooProgression() {
    }

    /**
     * Returns the live progression compound, so callers mutate it in place. Missing data is
     * created at the current schema with a random appearance and zero counters. Saved data must be
     * a compound at or below SCHEMA_VERSION; versions below 2 run both migrations in order and
     * version 2 runs only the second. Every field is then validated, and any malformed value
     * throws IllegalStateException instead of being repaired.
     */
    public static CompoundNBT getData(Entity entity) {
        requireEntity(entity, "Susanoo progression");
        CompoundNBT profile = ShinobiBuildSystem.getData(entity);
        // Creation path: only absence is handled here; a present tag of the wrong type falls
        // through to the compound check below and throws.
        if (!profile.func_74764_b(ROOT_KEY)) {
            CompoundNBT created = new CompoundNBT();
            created.func_74768_a(VERSION_KEY, SCHEMA_VERSION);
            created.func_74768_a(KILLS_KEY, 0);
            created.func_74768_a(PERFECT_UCHIHA_PLAYER_KILLS_KEY, 0);
            created.func_218657_a(PERFECT_UCHIHA_VICTIM_COOLDOWNS_KEY,
                    new ListNBT());
            assignNewAppearance(entity, created);
            created.func_74768_a(COLOR_REROLL_CREDITS_KEY, 0);
            created.func_74768_a(TYPE_REROLL_CREDITS_KEY, 0);
            created.func_218657_a(COLOR_CREDIT_DELIVERIES_KEY,
                    new ListNBT());
            created.func_218657_a(COLOR_REROLL_APPLICATIONS_KEY,
                    new ListNBT());
            profile.func_218657_a(ROOT_KEY, created);
            return created;
        }
        if (!profile.func_150297_b(ROOT_KEY, TAG_COMPOUND)) {
            throw new IllegalStateException(
                    "Saved Susanoo progression must be a compound tag.");
        }
        // The compound read here is the one held by the profile, so the migrations below write
        // straight into saved data.
        CompoundNBT data = profile.func_74775_l(ROOT_KEY);
        // A version of 0 passes this check and is treated like version 1, so it is migrated
        // through both steps.
        int version = requireNonNegativeInt(data, VERSION_KEY,
                "Susanoo progression version");
        if (version > SCHEMA_VERSION) {
            throw new IllegalStateException(
                    "Saved Susanoo progression version " + version
                            + " is newer than supported version "
                            + SCHEMA_VERSION + '.');
        }
        // Kills are checked before migration because neither migration writes this key.
        requireNonNegativeInt(data, KILLS_KEY, "Susanoo eligible kills");
        // Setting the local version to 2 lets the next check also run the version-two-to-three
        // step, so version-one data ends at SCHEMA_VERSION in one call.
        if (version < APPEARANCE_SCHEMA_VERSION) {
            migrateVersionOneToTwo(entity, data);
            version = APPEARANCE_SCHEMA_VERSION;
        }
        if (version < SCHEMA_VERSION) {
            migrateVersionTwoToThree(data);
        }
        // Validation runs after migration so it always sees current-schema fields; the two ledger
        // checks also add empty lists when those keys are absent.
        requireAppearanceFields(data, "saved Susanoo progression");
        requireBoundedPerfectKills(data);
        requireNonNegativeInt(data, COLOR_REROLL_CREDITS_KEY,
                "Susanoo color reroll credits");
        requireNonNegativeInt(data, TYPE_REROLL_CREDITS_KEY,
                "Susanoo type reroll credits");
        requireColorCreditDeliveries(data);
        requireColorRerollApplications(data);
        requirePerfectVictimCooldowns(data);
        return data;
    }

    public static int getEligibleKills(Entity entity) {
        return getData(entity).func_74762_e(KILLS_KEY);
    }

    public static int getPerfectUchihaPlayerKills(Entity entity) {
        return getData(entity).func_74762_e(PERFECT_UCHIHA_PLAYER_KILLS_KEY);
    }

    /**
     * Builds an immutable view from the packed RGB and type id already validated by getData;
     * SusanooType.requireById throws if the id is unknown.
     */
    public static SusanooAppearance getAppearance(Entity entity) {
        CompoundNBT data = getData(entity);
        return new SusanooAppearance(
                SusanooColorValue.ofPackedRgb(data.func_74762_e(COLOR_RGB_KEY)),
                SusanooType.requireById(data.func_74779_i(TYPE_KEY),
                        "Susanoo appearance read"));
    }

    /**
     * Same result as getAppearance; reading through getData already throws on missing or invalid
     * appearance fields.
     */
    public static SusanooAppearance requireAppearance(Entity entity) {
        return getAppearance(entity);
    }

    public static int getColorRerollCredits(Entity entity) {
        return getData(entity).func_74762_e(COLOR_REROLL_CREDITS_KEY);
    }

    public static int getTypeRerollCredits(Entity entity) {
        return getData(entity).func_74762_e(TYPE_REROLL_CREDITS_KEY);
    }

    /**
     * Player-facing color reroll: choosing the current color returns UNCHANGED without spending a
     * credit; otherwise one credit is spent and a snapshot is sent. A color that is not vibrant
     * makes consumeCreditAndSetColor throw before any credit is taken.
     */
    public static RerollResult rerollColor(ServerPlayerEntity player,
                                           SusanooColorValue color) {
        requireServerPlayer(player, "Susanoo color reroll");
        if (color == null) {
            throw new IllegalArgumentException(
                    "Susanoo color reroll requires a validated color.");
        }
        CompoundNBT data = getData(player);
        // Colors are compared as packed RGB ints, so two color values with the same packed RGB
        // count as unchanged.
        if (data.func_74762_e(COLOR_RGB_KEY) == color.getPackedRgb()) {
            return RerollResult.UNCHANGED;
        }
        if (!consumeCreditAndSetColor(player, color)) {
            return RerollResult.NO_CREDIT;
        }
        // Synced here because consumeCreditAndSetColor leaves syncing to its callers.
        IceeMenuNetwork.sendSnapshot(player, false);
        return RerollResult.CHANGED;
    }

    /**
     * Consumes one color credit and sets the color as a single validated mutation. This method
     * performs no UI sync; callers send a snapshot themselves after it returns true.
     */
    public static boolean consumeCreditAndSetColor(ServerPlayerEntity player,
                                                   SusanooColorValue color) {
        requireServerPlayer(player, "paid Susanoo color reroll");
        // The vibrancy check comes before getData and the credit deduction, so a rejected color
        // never costs a credit.
        if (color == null || !color.isVibrant()) {
            throw new IllegalArgumentException(
                    "Paid Susanoo color reroll requires a vibrant server-authored color.");
        }
        CompoundNBT data = getData(player);
        // consumeCredit returns false at a zero balance and writes nothing, so the color stays as
        // it was.
        if (!consumeCredit(data, COLOR_REROLL_CREDITS_KEY)) {
            return false;
        }
        data.func_74768_a(COLOR_RGB_KEY, color.getPackedRgb());
        return true;
    }

    /**
     * Applies one paid color reroll exactly once for a stable ledger transaction identity.
     * Retrying the same transaction and color is idempotent and never consumes another credit.
     */
    public static PaidColorRerollMutationResult applyPaidColorReroll(
            ServerPlayerEntity player, SusanooColorValue color, UUID transactionId) {
        // The server-player check is the only addition to the data-level method; no snapshot is
        // sent, so callers sync after APPLIED.
        requireServerPlayer(player, "paid Susanoo color reroll transaction");
        return applyPaidColorRerollData(getData(player), color, transactionId);
    }

    /**
     * Package-private core of a paid reroll that works on a bare compound. Outcomes: a known
     * transaction with the same color gives ALREADY_APPLIED and a different color gives CONFLICT,
     * neither touching credits; otherwise NO_CREDIT at a zero balance, or APPLIED after one credit
     * is spent, the color written and the transaction recorded.
     */
    static PaidColorRerollMutationResult applyPaidColorRerollData(
            CompoundNBT data, SusanooColorValue color, UUID transactionId) {
        if (data == null) {
            throw new IllegalArgumentException(
                    "Paid Susanoo color reroll requires progression data.");
        }
        if (color == null || !color.isVibrant()) {
            throw new IllegalArgumentException(
                    "Paid Susanoo color reroll requires a vibrant server-authored color.");
        }
        // Null and all-zero UUIDs throw here; the canonical string form is what the ledger stores
        // and compares.
        String transaction = requireTransactionId(transactionId);
        // Validating first also creates the list when absent, so the cast of the read below always
        // has a list to work on.
        requireColorRerollApplications(data);
        ListNBT applications = (ListNBT) data.func_74781_a(COLOR_REROLL_APPLICATIONS_KEY);
        // Transactions are matched before credits are checked, so a retried transaction gets its
        // recorded answer even when the balance is now zero.
        for (int index = 0; index < applications.size(); index++) {
            CompoundNBT application = applications.func_150305_b(index);
            if (!transaction.equals(application.func_74779_i(APPLICATION_TRANSACTION_KEY))) {
                continue;
            }
            // Example: transaction T was recorded with color A. Retrying T with A returns
            // ALREADY_APPLIED; retrying T with B returns CONFLICT; in both cases the credit
            // balance and color are unchanged.
            return color.getPackedRgb() == application.func_74762_e(APPLICATION_COLOR_RGB_KEY)
                    ? PaidColorRerollMutationResult.ALREADY_APPLIED
                    : PaidColorRerollMutationResult.CONFLICT;
        }
        // Credit is spent only after the ledger lookup misses, so one transaction can spend at
        // most one credit while it is still in the list.
        if (!consumeCredit(data, COLOR_REROLL_CREDITS_KEY)) {
            return PaidColorRerollMutationResult.NO_CREDIT;
        }
        data.func_74768_a(COLOR_RGB_KEY, color.getPackedRgb());
        CompoundNBT application = new CompoundNBT();
        application.func_74778_a(APPLICATION_TRANSACTION_KEY, transaction);
        application.func_74768_a(APPLICATION_COLOR_RGB_KEY, color.getPackedRgb());
        applications.add(application);
        // Entries are appended, so index 0 is the oldest; with 16 entries already stored, the 17th
        // add evicts the first one recorded.
        while (applications.size() > MAX_COLOR_REROLL_APPLICATION_IDENTITIES) {
            applications.remove(0);
        }
        // Writes the list back under its key after the in-place edits, the same step the delivery
        // and cooldown lists use.
        data.func_218657_a(COLOR_REROLL_APPLICATIONS_KEY, applications);
        return PaidColorRerollMutationResult.APPLIED;
    }

    /**
     * Answers only from the retained ledger, so after 16 newer paid rerolls an old transaction
     * reports false here.
     */
    public static boolean hasPaidColorRerollTransaction(Entity entity, UUID transactionId) {
        String transaction = requireTransactionId(transactionId);
        ListNBT applications = (ListNBT) getData(entity).func_74781_a(COLOR_REROLL_APPLICATIONS_KEY);
        for (int index = 0; index < applications.size(); index++) {
            if (transaction.equals(applications.func_150305_b(index).func_74779_i(APPLICATION_TRANSACTION_KEY))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Type counterpart of rerollColor: choosing the current type id is free, and otherwise one
     * type credit is spent before the id is written and a snapshot is sent.
     */
    public static RerollResult rerollType(ServerPlayerEntity player,
                                          SusanooType type) {
        requireServerPlayer(player, "Susanoo type reroll");
        if (type == null) {
            throw new IllegalArgumentException(
                    "Susanoo type reroll requires a validated type.");
        }
        CompoundNBT data = getData(player);
        // Types are compared by id string against the saved TYPE_KEY value.
        if (type.getId().equals(data.func_74779_i(TYPE_KEY))) {
            return RerollResult.UNCHANGED;
        }
        // Balance is checked before the type is written, so NO_CREDIT leaves the saved type as it
        // was.
        if (!consumeCredit(data, TYPE_REROLL_CREDITS_KEY)) {
            return RerollResult.NO_CREDIT;
        }
        data.func_74778_a(TYPE_KEY, type.getId());
        IceeMenuNetwork.sendSnapshot(player, false);
        return RerollResult.CHANGED;
    }

    /**
     * Command path that sets the color with no credit and no vibrancy requirement, then refreshes
     * the active Susanoo appearance before syncing.
     */
    public static RerollResult rerollColorFromCommand(
            ServerPlayerEntity player, SusanooColorValue color) {
        requireServerPlayer(player, "Susanoo color command reroll");
        if (color == null) {
            throw new IllegalArgumentException(
                    "Susanoo color command reroll requires a validated color.");
        }
        CompoundNBT data = getData(player);
        if (data.func_74762_e(COLOR_RGB_KEY) == color.getPackedRgb()) {
            return RerollResult.UNCHANGED;
        }
        data.func_74768_a(COLOR_RGB_KEY, color.getPackedRgb());
        // Refreshes the appearance after the NBT write so the active mode reads the new color.
        SusanooModeSystem.refreshAppearance(player);
        IceeMenuNetwork.sendSnapshot(player, false);
        return RerollResult.CHANGED;
    }

    /**
     * Command path for type that spends no credit; like the color command it refreshes the live
     * appearance and then syncs.
     */
    public static RerollResult rerollTypeFromCommand(
            ServerPlayerEntity player, SusanooType type) {
        requireServerPlayer(player, "Susanoo type command reroll");
        if (type == null) {
            throw new IllegalArgumentException(
                    "Susanoo type command reroll requires a validated type.");
        }
        CompoundNBT data = getData(player);
        if (type.getId().equals(data.func_74779_i(TYPE_KEY))) {
            return RerollResult.UNCHANGED;
        }
        data.func_74778_a(TYPE_KEY, type.getId());
        SusanooModeSystem.refreshAppearance(player);
        IceeMenuNetwork.sendSnapshot(player, false);
        return RerollResult.CHANGED;
    }

    /**
     * Grant path that throws on a non-positive amount or on overflow, then always sends a
     * snapshot.
     */
    public static void addColorRerollCredits(ServerPlayerEntity player,
                                             int amount) {
        addCredits(player, COLOR_REROLL_CREDITS_KEY, amount,
                "Susanoo color reroll credit grant");
    }

    /**
     * Idempotent credit grant keyed by receiptKey: returns false if the trimmed key is already
     * listed, otherwise adds credits, records the key and returns true. No snapshot is sent here,
     * so the caller syncs.
     */
    public static boolean addColorRerollCreditsForLedgerDelivery(
            ServerPlayerEntity player, int amount, String receiptKey) {
        requireServerPlayer(player, "Susanoo color reroll ledger delivery");
        // Throws on a blank, overlong or badly charactered key before any data is read; the
        // trimmed form is what gets matched and stored.
        String key = requireReceiptKey(receiptKey);
        CompoundNBT data = getData(player);
        ListNBT deliveries = (ListNBT) data.func_74781_a(COLOR_CREDIT_DELIVERIES_KEY);
        // getData has already checked this list holds strings, so each element is read as a string
        // key.
        for (int index = 0; index < deliveries.size(); index++) {
            if (key.equals(deliveries.func_150307_f(index))) {
                return false;
            }
        }
        // Credits are added before the key is recorded; if the amount is invalid or would overflow
        // this throws and no receipt is stored.
        addCreditsMutation(data, COLOR_REROLL_CREDITS_KEY, amount,
                "Susanoo color reroll ledger delivery");
        deliveries.add(StringNBT.func_229705_a_(key));
        // Bounded to 64 keys with the oldest removed first; a key evicted here would be accepted
        // again if delivered later.
        while (deliveries.size() > MAX_COLOR_CREDIT_DELIVERY_IDENTITIES) {
            deliveries.remove(0);
        }
        data.func_218657_a(COLOR_CREDIT_DELIVERIES_KEY, deliveries);
        return true;
    }

    public static void addTypeRerollCredits(ServerPlayerEntity player,
                                            int amount) {
        addCredits(player, TYPE_REROLL_CREDITS_KEY, amount,
                "Susanoo type reroll credit grant");
    }

    /**
     * Command setters overwrite the balance with any non-negative value, including zero, and sync
     * afterwards.
     */
    public static void setColorRerollCreditsForCommand(
            ServerPlayerEntity player, int amount) {
        setCredits(player, COLOR_REROLL_CREDITS_KEY, amount,
                "administrative Susanoo color credits");
    }

    public static void setTypeRerollCreditsForCommand(
            ServerPlayerEntity player, int amount) {
        setCredits(player, TYPE_REROLL_CREDITS_KEY, amount,
                "administrative Susanoo type credits");
    }

    /**
     * Shared by both command setters: rejects negative amounts, writes the exact value under key,
     * then sends a snapshot.
     */
    private static void setCredits(ServerPlayerEntity player, String key,
                                   int amount, String source) {
        requireServerPlayer(player, source);
        if (amount < 0) {
            throw new IllegalArgumentException(
                    source + " cannot be negative.");
        }
        getData(player).func_74768_a(key, amount);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * Shared appearance check for saved and migrated data. Packed RGB must be an integral value in
     * 0 to 0xFFFFFF; the type must be a non-empty string naming a known SusanooType.
     */
    private static void requireAppearanceFields(CompoundNBT data,
                                                String source) {
        if (!data.func_150297_b(COLOR_RGB_KEY, TAG_ANY_NUMERIC)) {
            throw new IllegalStateException(source
                    + " is missing packed RGB.");
        }
        // Reading the value both as double and as int catches fractions and out-of-range numbers:
        // a stored 1.5 reads raw 1.5 but int 1, so the inequality throws.
        double raw = data.func_74769_h(COLOR_RGB_KEY);
        int rgb = data.func_74762_e(COLOR_RGB_KEY);
        if (!Double.isFinite(raw) || raw != rgb || rgb < 0
                || rgb > 0xFFFFFF) {
            throw new IllegalStateException(source
                    + " has invalid packed RGB: " + raw + '.');
        }
        if (!data.func_150297_b(TYPE_KEY, TAG_STRING)
                || data.func_74779_i(TYPE_KEY).isEmpty()) {
            throw new IllegalStateException(source
                    + " is missing its Susanoo type.");
        }
        // Throws if the id is not a registered type, even though the string is non-empty.
        SusanooType.requireById(data.func_74779_i(TYPE_KEY), source);
    }

    /**
     * Builds the client-facing view: reconcile runs first so the counts sent reflect any raised
     * floors, then counts, appearance and credit balances are copied. Ledger and cooldown lists
     * are left out.
     */
    public static CompoundNBT createSnapshot(ServerPlayerEntity player) {
        if (player == null) {
            throw new IllegalArgumentException(
                    "Susanoo snapshot requires a server player.");
        }
        // The changed flag is ignored because this compound is itself the data to be synced.
        reconcile(player);
        CompoundNBT snapshot = new CompoundNBT();
        snapshot.func_74768_a(VERSION_KEY, SCHEMA_VERSION);
        snapshot.func_74768_a(KILLS_KEY, getEligibleKills(player));
        snapshot.func_74768_a(PERFECT_UCHIHA_PLAYER_KILLS_KEY,
                getPerfectUchihaPlayerKills(player));
        SusanooAppearance appearance = getAppearance(player);
        snapshot.func_74768_a(COLOR_RGB_KEY,
                appearance.getColor().getPackedRgb());
        snapshot.func_74778_a(TYPE_KEY, appearance.getType().getId());
        snapshot.func_74768_a(COLOR_REROLL_CREDITS_KEY,
                getColorRerollCredits(player));
        snapshot.func_74768_a(TYPE_REROLL_CREDITS_KEY,
                getTypeRerollCredits(player));
        // Stage thresholds sent to the client; they match the literals checked in
        // grantStagesForKills and in grantStageFiveForPerfectKills.
        snapshot.func_74768_a("stage_one_required", 25);
        snapshot.func_74768_a("stage_two_required", 75);
        snapshot.func_74768_a("stage_three_required", 150);
        snapshot.func_74768_a("stage_four_required", 250);
        snapshot.func_74768_a(
                "perfect_uchiha_player_kills_required", 100);
        return snapshot;
    }

    /**
     * Raises saved kill counts to the minimum implied by owned unlocks and regrants any
     * stages those kills have earned.
     */
    public static boolean reconcile(ServerPlayerEntity player) {
        // Client worlds and missing worlds throw rather than return, so callers must pass a player
        // on a server world.
        if (player == null || player.field_70170_p == null
                || player.field_70170_p.field_72995_K) {
            throw new IllegalArgumentException(
                    "Susanoo reconciliation requires a server player.");
        }
        CompoundNBT data = getData(player);
        int kills = data.func_74762_e(KILLS_KEY);
        int perfectKills = data.func_74762_e(
                PERFECT_UCHIHA_PLAYER_KILLS_KEY);
        // Floors come from owned unlocks: for example a player with the stage-three unlock and 40
        // saved kills is raised to 150 below.
        int minimum = minimumKillsFromUnlocks(player);
        int perfectMinimum = minimumPerfectKillsFromUnlocks(player);
        boolean changed = false;

        // Owning a supported Mangekyo without its unlock flag grants the flag, so later ownership
        // checks and grants see it.
        if (ownsSupportedMangekyo(player)
                && !ShinobiUnlockService.hasUnlock(player,
                "iceeramen:mangekyo_sharingan_unlocked")) {
            changed |= ShinobiUnlockService.grantUnlock(
                    player, "iceeramen:mangekyo_sharingan_unlocked");
        }
        // Perfect kills are raised first because the kill floor below depends on the raised value.
        if (perfectKills < perfectMinimum) {
            perfectKills = perfectMinimum;
            data.func_74768_a(PERFECT_UCHIHA_PLAYER_KILLS_KEY,
                    perfectKills);
            changed = true;
        }
        // Example: perfect kills raised to 100 imply 250 kills, which outranks a floor of 150 from
        // the stage-three unlock.
        minimum = Math.max(minimum,
                minimumKillsFromPerfectKills(perfectKills));
        if (kills < minimum) {
            kills = minimum;
            data.func_74768_a(KILLS_KEY, kills);
            changed = true;
        }
        // When the power-chain gate applies, counts are still raised but no stage is granted.
        if (!PowerChainGate.gatesSusanooKills(player)) {
            changed |= grantStagesForKills(player, kills, false);
            changed |= grantStageFiveForPerfectKills(player, data,
                    perfectKills, false);
        }
        return changed;
    }

    /**
     * Public single-kill entry: ineligible owners get false with nothing written; otherwise a
     * snapshot is sent only if the count actually rose.
     */
    public static boolean addEligibleKill(ServerPlayerEntity player) {
        if (!isEligibleOwner(player)) {
            return false;
        }
        CompoundNBT data = getData(player);
        // The mutation helper does not sync, so the snapshot below is the only one sent.
        boolean changed = addEligibleKillMutation(player, data);
        if (changed) {
            IceeMenuNetwork.sendSnapshot(player, false);
        }
        return changed;
    }

    /**
     * Adds one eligible kill and grants any stage it reaches without syncing.
     * Death handling uses this directly so the kill and any milestone reach the client together.
     */
    private static boolean addEligibleKillMutation(
            ServerPlayerEntity player, CompoundNBT data) {
        // Saturates at Integer.MAX_VALUE: at that value next equals previous, the method returns
        // false and writes nothing.
        int previous = data.func_74762_e(KILLS_KEY);
        int next = previous == Integer.MAX_VALUE ? previous : previous + 1;
        if (next == previous) {
            return false;
        }
        data.func_74768_a(KILLS_KEY, next);
        // Stage grants are skipped while the power-chain gate applies, but the kill is still
        // counted and true is returned.
        boolean unlockChanged = !PowerChainGate.gatesSusanooKills(player)
                && grantStagesForKills(player, next, false);
        if (unlockChanged) {
            ShinobiUnlockService.message(player,
                    "Susanoo progression advanced at "
                            + next + " eligible kills.");
        }
        return true;
    }

    /**
     * Administrative stage grant that still requires Uchiha and Mangekyo ownership.
     */
    public static boolean grantThroughStageForCommand(
            ServerPlayerEntity player, int stage) {
        // Validates the player and that stage is 1 to 5, then requires the uchiha unlock and a
        // supported Mangekyo; an out-of-range stage throws IllegalArgumentException and missing
        // ownership throws IllegalStateException.
        requireServerPlayer(player, "administrative Susanoo stage grant");
        if (stage < 1 || stage > 5) {
            throw new IllegalArgumentException(
                    "Susanoo stage must be between 1 and 5: " + stage + '.');
        }
        // Both checks run before any write, so a refused grant leaves data and unlocks unchanged.
        if (!ShinobiUnlockService.hasUnlock(player,
                "iceeramen:uchiha")
                || !ownsSupportedMangekyo(player)) {
            throw new IllegalStateException(
                    "Susanoo stage grant requires Uchiha and Mangekyo "
                            + "Sharingan ownership.");
        }
        CompoundNBT data = getData(player);
        JutsuTreeSystem.ensureInitialized(player);
        boolean changed = ShinobiUnlockService.grantUnlock(
                player, "iceeramen:mangekyo_sharingan_unlocked");
        // Stages four and five add the eternal Mangekyo unlock before the stage grants, which
        // check UchihaEmsProgression.ownsEms for stage four and five.
        if (stage >= 4) {
            changed |= ShinobiUnlockService.grantUnlock(
                    player, "iceeramen:eternal_mangekyo_sharingan_unlock");
        }
        // Stage five uses the fixed 250-kill floor; stages one to four ask
        // SusanooProgressionTuning for their kill requirement.
        int requiredKills = stage == 5
                ? 250
                : SusanooProgressionTuning.requiredKills(stage);
        if (data.func_74762_e(KILLS_KEY) < requiredKills) {
            data.func_74768_a(KILLS_KEY, requiredKills);
            changed = true;
        }
        changed |= grantStagesForKills(player,
                data.func_74762_e(KILLS_KEY), false);
        // Stage five also needs 100 perfect kills; the count is only raised, never lowered.
        if (stage == 5) {
            int requiredPerfectKills = 100;
            if (data.func_74762_e(PERFECT_UCHIHA_PLAYER_KILLS_KEY)
                    < requiredPerfectKills) {
                data.func_74768_a(PERFECT_UCHIHA_PLAYER_KILLS_KEY,
                        requiredPerfectKills);
                changed = true;
            }
            changed |= grantStageFiveForPerfectKills(player, data,
                    data.func_74762_e(PERFECT_UCHIHA_PLAYER_KILLS_KEY),
                    false);
        }
        // The jutsu tree is initialized again once the unlocks above are in place.
        JutsuTreeSystem.ensureInitialized(player);
        return changed;
    }

    /** Maximum administrative support never lowers saved kills or touches reroll credits. */
    public static boolean grantAllStagesForCommand(ServerPlayerEntity player) {
        // Unlike the staged grant this adds the Mangekyo, eye-drop and eternal Mangekyo unlocks
        // directly, raises kills to 250 and perfect kills to 100, and then runs both stage grants.
        requireServerPlayer(player, "administrative Susanoo stage grant");
        boolean changed = ShinobiUnlockService.grantUnlock(player,
                "iceeramen:mangekyo_sharingan_unlocked");
        changed |= ShinobiUnlockService.grantUnlock(
                player, "iceeramen:mangekyo_sharingan_eye_drop");
        changed |= ShinobiUnlockService.grantUnlock(
                player, "iceeramen:eternal_mangekyo_sharingan_unlock");
        CompoundNBT data = getData(player);
        int maximum = 250;
        if (data.func_74762_e(KILLS_KEY) < maximum) {
            data.func_74768_a(KILLS_KEY, maximum);
            changed = true;
        }
        if (data.func_74762_e(PERFECT_UCHIHA_PLAYER_KILLS_KEY) < 100) {
            data.func_74768_a(PERFECT_UCHIHA_PLAYER_KILLS_KEY, 100);
            changed = true;
        }
        // Passes the fixed 250 rather than the saved count; a saved count above 250 grants the
        // same stages.
        changed |= grantStagesForKills(player, maximum, false);
        changed |= grantStageFiveForPerfectKills(player, data, 100, false);
        JutsuTreeSystem.ensureInitialized(player);
        return changed;
    }

    /**
     * An owner must be a live, non-spectating, non-fake player on a server world with the uchiha
     * unlock and a supported Mangekyo; only such players earn kill credit.
     */
    public static boolean isEligibleOwner(ServerPlayerEntity player) {
        return player != null && player.field_70170_p != null
                && !player.field_70170_p.field_72995_K
                && !(player instanceof FakePlayer) && player.func_70089_S()
                && !player.func_175149_v()
                && ShinobiUnlockService.hasUnlock(player, "iceeramen:uchiha")
                && ownsSupportedMangekyo(player);
    }

    /**
     * Runs at the lowest priority and ignores canceled events, so a death another handler cancels
     * earns nothing.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event == null || event.getEntityLiving() == null
                || !(event.getEntityLiving().field_70170_p instanceof ServerWorld)) {
            return;
        }
        LivingEntity victim = event.getEntityLiving();
        ServerWorld world = (ServerWorld) victim.field_70170_p;
        // Responsibility is resolved through the damage-attribution helper, so credit can go to
        // the player who set up the damage and not only to the direct attacker; it may return
        // null, which isEligibleOwner rejects.
        ServerPlayerEntity killer =
                resolveKiller(event.getSource(), victim, world);
        // The owner is checked before the victim so ineligible killers skip the victim checks
        // entirely.
        if (!isEligibleOwner(killer) || !isEligibleVictim(killer, victim)) {
            return;
        }
        // Game time identifies this death; if the death event fires again in the same tick, the
        // matching mark stops a second credit.
        long deathTick = world.func_82737_E();
        CompoundNBT victimData = victim.getPersistentData();
        // Only an equal tick is a duplicate; an entity that dies again at a later tick gets credit
        // again.
        if (victimData.func_150297_b(CREDITED_DEATH_TICK_KEY,
                TAG_ANY_NUMERIC)
                && victimData.func_74763_f(CREDITED_DEATH_TICK_KEY)
                == deathTick) {
            return;
        }
        // One death tick earns at most one credit, even if the event fires again.
        victimData.func_74772_a(CREDITED_DEATH_TICK_KEY, deathTick);

        // Both counters are written into the same compound before one sync, so the client sees
        // kill and perfect kill together.
        CompoundNBT data = getData(killer);
        boolean changed = addEligibleKillMutation(killer, data);
        // Perfect credit is on top of the normal kill, not instead of it.
        if (isPerfectUchihaPlayerKill(killer, victim)) {
            changed |= addPerfectUchihaPlayerKillMutation(killer,
                    victim, data, System.currentTimeMillis());
        }
        // The wall-clock time passed above drives the per-victim cooldown; game ticks are used
        // only for the duplicate mark.
        if (changed) {
            IceeMenuNetwork.sendSnapshot(killer, false);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(
            PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
            // Login reconciliation sends a snapshot only when it raised a count or granted
            // something.
            if (reconcile(player)) {
                IceeMenuNetwork.sendSnapshot(player, false);
            }
        }
    }

    /**
     * Imports flags from legacy player-variable NBT: the kill count is raised to the legacy
     * stage's requirement, a recognized legacy color overwrites the appearance, and both credit
     * balances end at least 1.
     */
    public static void migrateLegacy(Entity owner, CompoundNBT legacy) {
        requireEntity(owner, "legacy Susanoo migration");
        if (legacy == null) {
            throw new IllegalArgumentException(
                    "Legacy Susanoo migration requires player-variable NBT.");
        }
        CompoundNBT data = getData(owner);
        // Stage 0 means no legacy flag matched, which sets no kill floor.
        int stage = legacyStage(legacy);
        int minimum = stage <= 0
                ? 0 : SusanooProgressionTuning.requiredKills(stage);
        if (data.func_74762_e(KILLS_KEY) < minimum) {
            data.func_74768_a(KILLS_KEY, minimum);
        }
        // Without a recognized color the existing appearance is kept.
        SusanooColor color = legacyColor(legacy);
        if (color != null) {
            data.func_74768_a(COLOR_RGB_KEY,
                    color.toColorValue().getPackedRgb());
            data.func_74778_a(TYPE_KEY,
                    color.getLegacyType().getId());
        }
        // Keep existing credits but guarantee at least one of each.
        data.func_74768_a(COLOR_REROLL_CREDITS_KEY,
                Math.max(1, data.func_74762_e(COLOR_REROLL_CREDITS_KEY)));
        data.func_74768_a(TYPE_REROLL_CREDITS_KEY,
                Math.max(1, data.func_74762_e(TYPE_REROLL_CREDITS_KEY)));
    }

    private static boolean grantStagesForKills(
            ServerPlayerEntity player, int kills) {
        return grantStagesForKills(player, kills, true);
    }

    /**
     * Grants cumulatively by threshold: 25 grants the awakened and stage-one unlocks, 75 stage
     * two, 150 stage three, and 250 stage four only if the player owns the EMS. Each stage also
     * completes its jutsu-tree node, and the sendSnapshot flag is passed on to those calls.
     * Example: 160 kills without EMS grants stages one to three.
     */
    private static boolean grantStagesForKills(
            ServerPlayerEntity player, int kills, boolean sendSnapshot) {
        boolean changed = false;
        // Repeated calls are expected here; changed reflects only what grantUnlock and
        // completeAcquisitionNode report as new.
        if (kills >= 25) {
            changed |= ShinobiUnlockService.grantUnlock(player, AWAKENED_UNLOCK);
            boolean newlyGranted = ShinobiUnlockService.grantUnlock(
                    player, STAGE_ONE_UNLOCK);
            changed |= newlyGranted;
            changed |= JutsuTreeSystem.completeAcquisitionNode(
                    player, "susanoo_stage_1", sendSnapshot);
        }
        if (kills >= 75) {
            boolean newlyGranted = ShinobiUnlockService.grantUnlock(
                    player, STAGE_TWO_UNLOCK);
            changed |= newlyGranted;
            changed |= JutsuTreeSystem.completeAcquisitionNode(
                    player, "susanoo_stage_2", sendSnapshot);
        }
        if (kills >= 150) {
            boolean newlyGranted = ShinobiUnlockService.grantUnlock(
                    player, STAGE_THREE_UNLOCK);
            changed |= newlyGranted;
            changed |= JutsuTreeSystem.completeAcquisitionNode(
                    player, "susanoo_stage_3", sendSnapshot);
        }
        // The EMS check sits here alone, so 250 kills without the EMS still stop at stage three.
        if (kills >= 250
                && UchihaEmsProgression.ownsEms(player)) {
            boolean newlyGranted = ShinobiUnlockService.grantUnlock(
                    player, STAGE_FOUR_UNLOCK);
            changed |= newlyGranted;
            changed |= JutsuTreeSystem.completeAcquisitionNode(
                    player, "susanoo_stage_4", sendSnapshot);
        }
        return changed;
    }

    /**
     * Grants stage five only with 100 perfect kills, the stage-four unlock and the EMS; on success
     * the victim cooldown list is emptied.
     */
    private static boolean grantStageFiveForPerfectKills(
            ServerPlayerEntity player, CompoundNBT data,
            int perfectKills, boolean sendSnapshot) {
        // Any failed requirement returns false with nothing written, including the cooldown list.
        if (perfectKills < 100
                || !ShinobiUnlockService.hasUnlock(player, STAGE_FOUR_UNLOCK)
                || !UchihaEmsProgression.ownsEms(player)) {
            return false;
        }
        boolean changed = ShinobiUnlockService.grantUnlock(
                player, STAGE_FIVE_UNLOCK);
        changed |= JutsuTreeSystem.completeAcquisitionNode(
                player, "susanoo_stage_5", sendSnapshot);
        // Victim cooldowns are no longer needed once stage five is granted.
        ListNBT cooldowns = (ListNBT) data.func_74781_a(
                PERFECT_UCHIHA_VICTIM_COOLDOWNS_KEY);
        if (!cooldowns.isEmpty()) {
            data.func_218657_a(PERFECT_UCHIHA_VICTIM_COOLDOWNS_KEY,
                    new ListNBT());
            changed = true;
        }
        return changed;
    }

    /**
     * Delegates to UchihaEmsProgression so owner checks and reconciliation use one definition.
     */
    private static boolean ownsSupportedMangekyo(ServerPlayerEntity player) {
        return UchihaEmsProgression.ownsSupportedMangekyo(player);
    }

    /**
     * Kill floor implied by the highest owned stage, checked from the top down: stage four or five
     * with EMS gives 250, then 150, 75 and 25.
     */
    private static int minimumKillsFromUnlocks(
            ServerPlayerEntity player) {
        // Stage four or five unlocks without EMS fall through to the lower stages, so they alone
        // raise no 250 floor.
        if (UchihaEmsProgression.ownsEms(player)
                && (ShinobiUnlockService.hasUnlock(player,
                STAGE_FIVE_UNLOCK)
                || ShinobiUnlockService.hasUnlock(player,
                STAGE_FOUR_UNLOCK))) {
            return 250;
        }
        if (ShinobiUnlockService.hasUnlock(player, STAGE_THREE_UNLOCK)) {
            return 150;
        }
        if (ShinobiUnlockService.hasUnlock(player, STAGE_TWO_UNLOCK)) {
            return 75;
        }
        if (ShinobiUnlockService.hasUnlock(player, STAGE_ONE_UNLOCK)
                || ShinobiUnlockService.hasUnlock(player, AWAKENED_UNLOCK)) {
            return 25;
        }
        return 0;
    }

    /**
     * Stage five with EMS implies the full 100 perfect kills; otherwise no floor.
     */
    private static int minimumPerfectKillsFromUnlocks(
            ServerPlayerEntity player) {
        return UchihaEmsProgression.ownsEms(player)
                && ShinobiUnlockService.hasUnlock(player, STAGE_FIVE_UNLOCK)
                ? 100 : 0;
    }

    /**
     * Only the capped value 100 implies a kill floor of 250; 0 to 99 imply none. Values outside 0
     * to 100 throw, matching the saved bound.
     */
    static int minimumKillsFromPerfectKills(int perfectKills) {
        if (perfectKills < 0
                || perfectKills > 100) {
            throw new IllegalArgumentException(
                    "Perfect Susanoo kill count is outside its persisted bounds: "
                            + perfectKills + '.');
        }
        // Example: 99 gives 0 and 100 gives 250.
        return perfectKills
                >= 100
                ? 250 : 0;
    }

    private static boolean ownsAnyStage(ServerPlayerEntity player) {
        return minimumKillsFromUnlocks(player) > 0;
    }

    /**
     * May return null when no responsible player is found.
     */
    @Nullable
    private static ServerPlayerEntity resolveKiller(DamageSource source,
                                                    LivingEntity victim,
                                                    ServerWorld world) {
        return ShinobiDamageFeedbackAttribution.resolveResponsiblePlayer(
                source, victim, world);
    }

    /**
     * Decides whether a death can earn a normal kill. Marked single-player encounter NPCs owned by
     * the killer bypass reward suppression. Self-kills, teammates and suppressed victims are
     * rejected. Players qualify only as real, non-spectating server players not shielded by party
     * rules. Shinobi NPCs must be free of missions, owners, summons and world-boss suppression.
     * Any other victim must be a MonsterEntity.
     */
    private static boolean isEligibleVictim(ServerPlayerEntity killer,
                                            LivingEntity victim) {
        // Computed first because a qualifying single-player encounter NPC skips the generic
        // reward-suppression check below.
        boolean localAmbient = isEligibleSinglePlayerAmbient(killer, victim);
        if (killer == null || victim == null || victim == killer
                || (!localAmbient
                        && RewardlessCombatEntityPolicy.suppressesGenericRewards(victim))
                || killer.func_184191_r(victim)) {
            return false;
        }
        // Player victims are decided here and never reach the MonsterEntity fallback.
        if (victim instanceof PlayerEntity) {
            if (!(victim instanceof ServerPlayerEntity)
                    || victim instanceof FakePlayer) {
                return false;
            }
            PlayerEntity playerVictim = (PlayerEntity) victim;
            return !playerVictim.func_175149_v()
                    && !ShinobiPartyRelations
                    .shouldBlockHostilePlayerInteraction(
                            killer, playerVictim);
        }
        // A single-player encounter NPC qualifies on that alone; other shinobi NPCs must pass
        // every independence check.
        if (victim instanceof ShinobiNpcEntity.CustomEntity) {
            ShinobiNpcEntity.CustomEntity npc =
                    (ShinobiNpcEntity.CustomEntity) victim;
            return localAmbient || (
                    !ClanMissionSystem.isClanMissionActor(npc)
                    && npc.getMissionInstanceId().isEmpty()
                    && npc.getOwnerUUID() == null
                    && !isSummonedNpc(npc)
                    && !ManagedWorldBossActorPolicy.suppressesGenericNpcRewards(npc));
        }
        // Every other living entity counts only as a monster; passive mobs fall here and return
        // false.
        return victim instanceof MonsterEntity;
    }

    /**
     * Perfect kills need a killer passing the stage-four active check with the stage-four unlock
     * and EMS. The victim must be a qualifying single-player encounter NPC or a real server player
     * with the uchiha unlock.
     */
    private static boolean isPerfectUchihaPlayerKill(
            ServerPlayerEntity killer, LivingEntity victim) {
        if (killer == null
                || !SusanooModeSystem.isActiveStage(killer, 4)
                || !ShinobiUnlockService.hasUnlock(
                killer, STAGE_FOUR_UNLOCK)
                || !UchihaEmsProgression.ownsEms(killer)) {
            return false;
        }
        // Single-player encounter NPCs stand in for Uchiha players when the adventure config
        // enables it.
        if (isEligibleSinglePlayerAmbient(killer, victim)) {
            return true;
        }
        return victim instanceof ServerPlayerEntity
                && !(victim instanceof FakePlayer)
                && ShinobiUnlockService.hasUnlock(
                victim, "iceeramen:uchiha");
    }

    /**
     * True only when local single-player rules apply to the killer, the adventure config and its
     * Susanoo NPC-kill switch are both on, and the NPC carries an encounter marker belonging to
     * this killer and is not summoned.
     */
    private static boolean isEligibleSinglePlayerAmbient(
            ServerPlayerEntity killer, LivingEntity victim) {
        if (killer == null
                || !(victim instanceof ShinobiNpcEntity.CustomEntity)) {
            return false;
        }
        SinglePlayerAdventureConfig.Values config =
                SinglePlayerAdventureConfig.values();
        ShinobiNpcEntity.CustomEntity npc =
                (ShinobiNpcEntity.CustomEntity) victim;
        return LocalSinglePlayerPolicy.isEnabledFor(killer)
                && config.enabled.get()
                && config.susanooNpcKillsEnabled.get()
                && SinglePlayerEncounterMarkers.isMarked(npc)
                && SinglePlayerEncounterMarkers.belongsTo(npc, killer)
                && !isSummonedNpc(npc);
    }

    /**
     * Adds one perfect kill under the per-victim cooldown and may grant stage five. At the cap of
     * 100 it only retries the stage-five grant; a victim still cooling down returns false with no
     * count change.
     */
    private static boolean addPerfectUchihaPlayerKillMutation(
            ServerPlayerEntity killer, LivingEntity victim,
            CompoundNBT data, long nowEpochMillis) {
        // Reading through the bounded check throws on saved counts above 100 before any cooldown
        // is recorded.
        int current = requireBoundedPerfectKills(data);
        if (current
                >= 100) {
            return !PowerChainGate.gatesSusanooKills(killer)
                    && grantStageFiveForPerfectKills(killer, data,
                    current, false);
        }
        // The cooldown is recorded before the count rises, so a victim inside its ten-minute
        // window adds nothing.
        if (!recordPerfectVictimCooldown(data, victim.func_110124_au(),
                nowEpochMillis)) {
            return false;
        }
        // The cap was checked at entry, so a failed increment here means the counter moved within
        // this call.
        if (!incrementPerfectUchihaPlayerKills(data)) {
            throw new IllegalStateException(
                    "Perfect Susanoo kill counter changed during one "
                            + "death transaction.");
        }
        int next = data.func_74762_e(PERFECT_UCHIHA_PLAYER_KILLS_KEY);
        // Stage five is granted only outside the power-chain gate; the count still rises when
        // gated.
        boolean unlockChanged = !PowerChainGate.gatesSusanooKills(killer)
                && grantStageFiveForPerfectKills(killer, data,
                next, false);
        if (unlockChanged) {
            // The message names single-player NPC kills or Uchiha player kills according to the
            // victim that earned the grant.
            String requirement = isEligibleSinglePlayerAmbient(killer, victim)
                    ? " qualifying hostile shinobi NPC kills."
                    : " qualifying Uchiha player kills.";
            ShinobiUnlockService.message(
                    killer,
                    "Perfect Susanoo unlocked after " + next + requirement);
        }
        return true;
    }

    /** Adds one perfect kill unless the counter is already at its cap. */
    static boolean incrementPerfectUchihaPlayerKills(CompoundNBT data) {
        int current = requireBoundedPerfectKills(data);
        // A full counter returns false and writes nothing.
        if (current >= 100) {
            return false;
        }
        data.func_74768_a(PERFECT_UCHIHA_PLAYER_KILLS_KEY, current + 1);
        return true;
    }

    /**
     * Treats an NPC as summoned when its template id, encounter type or template archetype
     * contains clone or summon in any case, or when it carries the squad shadow-clone flag; null
     * counts as summoned so it is never eligible.
     */
    private static boolean isSummonedNpc(ShinobiNpcEntity.CustomEntity npc) {
        if (npc == null) {
            return true;
        }
        String template = npc.getTemplateId();
        String encounter = npc.getEncounterType();
        String archetype = npc.getTemplate() == null
                ? "" : npc.getTemplate().getArchetype();
        // Example: an encounter type of "Summon_Ambush" lowercases to contain summon, so the NPC
        // is treated as summoned.
        return containsCloneOrSummon(template)
                || containsCloneOrSummon(encounter)
                || containsCloneOrSummon(archetype)
                || npc.getPersistentData().func_74767_n(
                        "iceeramen_squad_shadow_clone");
    }

    /**
     * Lowercases with Locale.ROOT so matching does not depend on the server's default locale; null
     * is treated as empty and never matches.
     */
    private static boolean containsCloneOrSummon(String value) {
        String normalized = value == null
                ? "" : value.toLowerCase(Locale.ROOT);
        return normalized.contains("clone")
                || normalized.contains("summon");
    }


    /** Ten-minute cooldown per victim; returns false while that victim is still cooling down. */
    static boolean recordPerfectVictimCooldown(
            CompoundNBT data, UUID victimId, long nowEpochMillis) {
        if (data == null) {
            throw new IllegalArgumentException(
                    "Perfect Susanoo victim cooldown requires progression data.");
        }
        // Null and all-zero UUIDs throw instead of returning false.
        if (victimId == null
                || victimId.getMostSignificantBits() == 0L
                && victimId.getLeastSignificantBits() == 0L) {
            throw new IllegalArgumentException(
                    "Perfect Susanoo victim cooldown requires a nonzero victim UUID.");
        }
        if (nowEpochMillis < 0L) {
            throw new IllegalArgumentException(
                    "Perfect Susanoo victim cooldown time cannot be negative.");
        }
        // Validation runs first so the loops below can rely on compound entries with string ids
        // and long times.
        requirePerfectVictimCooldowns(data);
        ListNBT cooldowns = (ListNBT) data.func_74781_a(
                PERFECT_UCHIHA_VICTIM_COOLDOWNS_KEY);
        // Cooldown window of 600,000 milliseconds, which is ten minutes.
        long cooldownMillis = 600000L;
        // Walks backwards so removals do not shift unvisited indices. Entries are dropped only
        // when now is later than their credit time by at least ten minutes; entries stamped in the
        // future stay.
        for (int index = cooldowns.size() - 1; index >= 0; index--) {
            long creditedAt = cooldowns.func_150305_b(index)
                    .func_74763_f(PERFECT_CREDITED_AT_KEY);
            if (nowEpochMillis > creditedAt
                    && nowEpochMillis - creditedAt
                    >= cooldownMillis) {
                cooldowns.remove(index);
            }
        }
        data.func_218657_a(PERFECT_UCHIHA_VICTIM_COOLDOWNS_KEY,
                cooldowns);
        String victim = victimId.toString();
        // After pruning, any entry left for this victim is still cooling down, so a match always
        // returns false and the append below never duplicates a victim. Example: credited at
        // 1,000,000 and now 1,300,000 gives 300,000, under the window, so false.
        for (int index = 0; index < cooldowns.size(); index++) {
            CompoundNBT entry = cooldowns.func_150305_b(index);
            if (!victim.equals(entry.func_74779_i(PERFECT_VICTIM_ID_KEY))) {
                continue;
            }
            long creditedAt = entry.func_74763_f(PERFECT_CREDITED_AT_KEY);
            if (nowEpochMillis <= creditedAt
                    || nowEpochMillis - creditedAt
                    < cooldownMillis) {
                return false;
            }
        }
        // New entries go at the end, keeping the list in credit order so index 0 is the oldest.
        CompoundNBT entry = new CompoundNBT();
        entry.func_74778_a(PERFECT_VICTIM_ID_KEY, victim);
        entry.func_74772_a(PERFECT_CREDITED_AT_KEY,
                nowEpochMillis);
        cooldowns.add(entry);
        // Drop the oldest entries so the saved list stays within its bound.
        while (cooldowns.size()
                > 100) {
            cooldowns.remove(0);
        }
        data.func_218657_a(PERFECT_UCHIHA_VICTIM_COOLDOWNS_KEY,
                cooldowns);
        return true;
    }

    /**
     * Maps legacy numeric flags to a stage, checking stage three flags first so the highest flag
     * set wins; a flag counts only when numeric and above zero.
     */
    private static int legacyStage(CompoundNBT legacy) {
        if (positive(legacy, "BlueStage3") || positive(legacy, "GreenSus3")
                || positive(legacy, "PinkSus3")
                || positive(legacy, "SasStage3")
                || positive(legacy, "ItachISusStage3")
                || positive(legacy, "ObitoSusStage3")) {
            return 3;
        }
        if (positive(legacy, "BlueStage2") || positive(legacy, "GreenSus2")
                || positive(legacy, "PinkSusStage2")
                || positive(legacy, "SasSusanoo2")
                || positive(legacy, "ItachiSusano2")
                || positive(legacy, "ObitoSusStage2")
                || positive(legacy, "shustage2")) {
            return 2;
        }
        if (positive(legacy, "BlueStage1") || positive(legacy, "GreenSus1")
                || positive(legacy, "PinkSusStage1")
                || positive(legacy, "SasSusanoo1")
                || positive(legacy, "ObitoSusStage1")
                || positive(legacy, "Susano")) {
            return 1;
        }
        return 0;
    }

    /**
     * Picks one legacy color by fixed priority: pink, then green, orange, purple and blue; null
     * when no listed flag is positive.
     */
    @Nullable
    private static SusanooColor legacyColor(CompoundNBT legacy) {
        if (positiveAny(legacy, "PinkSus3", "PinkSusStage1",
                "PinkSusStage2")) {
            return SusanooColor.PINK;
        }
        if (positiveAny(legacy, "GreenSus1", "GreenSus2", "GreenSus3",
                "shustage2")) {
            return SusanooColor.GREEN;
        }
        if (positiveAny(legacy, "ItachiSusano2", "ItachISusStage3")) {
            return SusanooColor.ORANGE;
        }
        if (positiveAny(legacy, "SasSusanoo1", "SasSusanoo2", "SasStage3")) {
            return SusanooColor.PURPLE;
        }
        if (positiveAny(legacy, "BlueStage1", "BlueStage2", "BlueStage3",
                "ObitoSusStage1", "ObitoSusStage2", "ObitoSusStage3")) {
            return SusanooColor.BLUE;
        }
        return null;
    }

    /**
     * True as soon as one key holds a positive numeric value.
     */
    private static boolean positiveAny(CompoundNBT nbt, String... keys) {
        for (String key : keys) {
            if (positive(nbt, key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Non-numeric or missing keys count as not set rather than throwing.
     */
    private static boolean positive(CompoundNBT nbt, String key) {
        return nbt.func_150297_b(key, TAG_ANY_NUMERIC)
                && nbt.func_74769_h(key) > 0.0D;
    }

    /**
     * Requires key to hold a numeric value that is finite, non-negative and equal to its int
     * reading, then returns that int. Example: a stored -1 or 3.5 throws; a stored 7 returns 7.
     */
    private static int requireNonNegativeInt(CompoundNBT data, String key,
                                             String source) {
        if (!data.func_150297_b(key, TAG_ANY_NUMERIC)) {
            throw new IllegalStateException(source + " is missing.");
        }
        double raw = data.func_74769_h(key);
        int value = data.func_74762_e(key);
        // The raw != value test also rejects numbers beyond int range, because their int reading
        // differs from the double.
        if (!Double.isFinite(raw) || raw < 0.0D || raw != value) {
            throw new IllegalStateException(source
                    + " is invalid: " + raw);
        }
        return value;
    }

    /**
     * Version one kept a string color id. A missing or empty id gets a fresh random appearance;
     * otherwise the id must name a SusanooColor, which supplies the packed RGB and matching type.
     */
    private static void migrateVersionOneToTwo(Entity entity,
                                               CompoundNBT data) {
        String oldColorId = "";
        if (data.func_74764_b(COLOR_KEY)) {
            if (!data.func_150297_b(COLOR_KEY, TAG_STRING)) {
                throw new IllegalStateException(
                        "Saved legacy Susanoo color must be a string.");
            }
            oldColorId = data.func_74779_i(COLOR_KEY);
        }
        // A non-string color tag has already thrown, so an empty id here means missing or blank.
        if (oldColorId.isEmpty()) {
            assignNewAppearance(entity, data);
        } else {
            SusanooColor legacy = SusanooColor.requireById(oldColorId,
                    "saved legacy Susanoo progression");
            data.func_74768_a(COLOR_RGB_KEY,
                    legacy.toColorValue().getPackedRgb());
            data.func_74778_a(TYPE_KEY, legacy.getLegacyType().getId());
        }
        // Both balances are set to exactly 1, replacing any value present.
        data.func_74768_a(COLOR_REROLL_CREDITS_KEY, 1);
        data.func_74768_a(TYPE_REROLL_CREDITS_KEY, 1);
        // The old key is removed so only the packed RGB and type remain.
        data.func_82580_o(COLOR_KEY);
        data.func_74768_a(VERSION_KEY, APPEARANCE_SCHEMA_VERSION);
    }

    /** Adds the perfect-kill counter and victim cooldowns, both starting empty. */
    static void migrateVersionTwoToThree(CompoundNBT data) {
        if (data == null) {
            throw new IllegalArgumentException(
                    "Susanoo version-two migration requires progression data.");
        }
        data.func_74768_a(PERFECT_UCHIHA_PLAYER_KILLS_KEY, 0);
        data.func_218657_a(PERFECT_UCHIHA_VICTIM_COOLDOWNS_KEY,
                new ListNBT());
        data.func_74768_a(VERSION_KEY, SCHEMA_VERSION);
    }

    /**
     * Picks a random vibrant color and a random type. The world's random source is used when the
     * entity has a world; otherwise a Random is seeded from the UUID's two halves XORed, or 0 when
     * there is no UUID, so the same entity gets the same fallback appearance.
     */
    private static void assignNewAppearance(Entity entity, CompoundNBT data) {
        UUID uniqueId = entity.func_110124_au();
        Random random = entity.field_70170_p == null
                ? new Random(uniqueId == null ? 0L
                : uniqueId.getMostSignificantBits() ^ uniqueId.getLeastSignificantBits())
                : entity.field_70170_p.field_73012_v;
        data.func_74768_a(COLOR_RGB_KEY,
                SusanooColorValue.randomVibrant(random).getPackedRgb());
        data.func_74778_a(TYPE_KEY, SusanooType.random(random).getId());
    }

    /**
     * Validates the balance, then spends one; a zero balance returns false and writes nothing.
     */
    private static boolean consumeCredit(CompoundNBT data, String key) {
        int current = requireNonNegativeInt(data, key,
                "Susanoo reroll credit balance");
        if (current <= 0) {
            return false;
        }
        data.func_74768_a(key, current - 1);
        return true;
    }

    /**
     * Validates the player, adds through the shared mutation and syncs; the mutation throws before
     * writing, so a bad amount leaves the balance unchanged.
     */
    private static void addCredits(ServerPlayerEntity player, String key,
                                   int amount, String source) {
        requireServerPlayer(player, source);
        addCreditsMutation(getData(player), key, amount, source);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * Adds a strictly positive amount to a validated balance. Overflow is checked as amount > MAX
     * - current so the test itself cannot overflow: with current at MAX - 5, amount 6 throws and 5
     * fills to exactly MAX.
     */
    private static void addCreditsMutation(CompoundNBT data, String key,
                                           int amount, String source) {
        if (amount <= 0) {
            throw new IllegalArgumentException(
                    source + " amount must be positive: " + amount + '.');
        }
        int current = requireNonNegativeInt(data, key, source + " balance");
        if (amount > Integer.MAX_VALUE - current) {
            throw new IllegalArgumentException(source
                    + " would overflow.");
        }
        data.func_74768_a(key, current + amount);
    }

    /**
     * Perfect kills are valid from 0 to 100; anything higher throws and is never clamped.
     */
    private static int requireBoundedPerfectKills(CompoundNBT data) {
        int kills = requireNonNegativeInt(data,
                PERFECT_UCHIHA_PLAYER_KILLS_KEY,
                "Perfect Susanoo Uchiha player kills");
        if (kills > 100) {
            throw new IllegalStateException(
                    "Perfect Susanoo Uchiha player kills exceed their cap: "
                            + kills + '.');
        }
        return kills;
    }

    /**
     * The cooldown list must exist as a list of at most 100 compounds, each with exactly two keys:
     * a canonical nonzero victim UUID string and a non-negative long time. A victim may appear
     * only once.
     */
    private static void requirePerfectVictimCooldowns(CompoundNBT data) {
        if (!data.func_150297_b(PERFECT_UCHIHA_VICTIM_COOLDOWNS_KEY,
                TAG_LIST)) {
            throw new IllegalStateException(
                    "Saved Perfect Susanoo victim cooldowns must be a list.");
        }
        ListNBT cooldowns = (ListNBT) data.func_74781_a(
                PERFECT_UCHIHA_VICTIM_COOLDOWNS_KEY);
        // A non-empty list must hold compounds; an empty list carries no element type and passes.
        if (cooldowns.size()
                > 100
                || !cooldowns.isEmpty()
                && cooldowns.func_230528_d__() != TAG_COMPOUND) {
            throw new IllegalStateException(
                    "Saved Perfect Susanoo victim cooldowns are invalid.");
        }
        // Tracks victim ids already seen so a repeated victim throws rather than being merged.
        Set<String> victims = new HashSet<>();
        for (int index = 0; index < cooldowns.size(); index++) {
            CompoundNBT entry = cooldowns.func_150305_b(index);
            // Exactly two keys with exact tag types; a time stored as an int rather than a long
            // fails here.
            if (entry.func_150296_c().size() != 2
                    || !entry.func_150297_b(PERFECT_VICTIM_ID_KEY,
                    TAG_STRING)
                    || !entry.func_150297_b(PERFECT_CREDITED_AT_KEY,
                    TAG_LONG)) {
                throw new IllegalStateException(
                        "Saved Perfect Susanoo victim cooldown is malformed.");
            }
            String victim = requireSavedVictimId(
                    entry.func_74779_i(PERFECT_VICTIM_ID_KEY));
            if (!victims.add(victim)) {
                throw new IllegalStateException(
                        "Saved Perfect Susanoo victim cooldown is duplicated.");
            }
            if (entry.func_74763_f(PERFECT_CREDITED_AT_KEY) < 0L) {
                throw new IllegalStateException(
                        "Saved Perfect Susanoo victim cooldown time is negative.");
            }
        }
    }

    /**
     * A missing delivery list is created empty instead of throwing; a present one must be a list
     * of at most 64 strings, each passing the receipt-key rules.
     */
    private static void requireColorCreditDeliveries(CompoundNBT data) {
        if (!data.func_74764_b(COLOR_CREDIT_DELIVERIES_KEY)) {
            data.func_218657_a(COLOR_CREDIT_DELIVERIES_KEY,
                    new ListNBT());
            return;
        }
        if (!data.func_150297_b(COLOR_CREDIT_DELIVERIES_KEY, TAG_LIST)) {
            throw new IllegalStateException(
                    "Saved Susanoo color credit delivery identities must be a list.");
        }
        ListNBT deliveries = (ListNBT) data.func_74781_a(
                COLOR_CREDIT_DELIVERIES_KEY);
        // An element type other than string throws even when the size is within the bound.
        if (deliveries.size()
                > MAX_COLOR_CREDIT_DELIVERY_IDENTITIES
                || !deliveries.isEmpty()
                && deliveries.func_230528_d__() != TAG_STRING) {
            throw new IllegalStateException(
                    "Saved Susanoo color credit delivery identities are invalid.");
        }
        for (int index = 0; index < deliveries.size(); index++) {
            requireReceiptKey(deliveries.func_150307_f(index));
        }
    }

    /**
     * Same rules as the delivery list, except the bound is 16 and entries are compounds with
     * exactly a canonical nonzero transaction UUID string and an int color that must be a vibrant
     * packed RGB; transaction ids may not repeat.
     */
    private static void requireColorRerollApplications(CompoundNBT data) {
        if (!data.func_74764_b(COLOR_REROLL_APPLICATIONS_KEY)) {
            data.func_218657_a(COLOR_REROLL_APPLICATIONS_KEY, new ListNBT());
            return;
        }
        if (!data.func_150297_b(COLOR_REROLL_APPLICATIONS_KEY, TAG_LIST)) {
            throw new IllegalStateException(
                    "Saved Susanoo color reroll applications must be a list.");
        }
        ListNBT applications = (ListNBT) data.func_74781_a(COLOR_REROLL_APPLICATIONS_KEY);
        if (applications.size() > MAX_COLOR_REROLL_APPLICATION_IDENTITIES
                || !applications.isEmpty()
                && applications.func_230528_d__() != TAG_COMPOUND) {
            throw new IllegalStateException(
                    "Saved Susanoo color reroll applications are invalid.");
        }
        Set<String> transactions = new HashSet<>();
        for (int index = 0; index < applications.size(); index++) {
            CompoundNBT application = applications.func_150305_b(index);
            if (application.func_150296_c().size() != 2
                    || !application.func_150297_b(APPLICATION_TRANSACTION_KEY, TAG_STRING)
                    || !application.func_150297_b(APPLICATION_COLOR_RGB_KEY, TAG_INT)) {
                throw new IllegalStateException(
                        "Saved Susanoo color reroll application is malformed.");
            }
            String transaction = requireSavedTransactionId(
                    application.func_74779_i(APPLICATION_TRANSACTION_KEY));
            if (!transactions.add(transaction)) {
                throw new IllegalStateException(
                        "Saved Susanoo color reroll application transaction is duplicated.");
            }
            // Saved results must still satisfy the vibrancy check used when the reroll was
            // applied.
            int colorRgb = application.func_74762_e(APPLICATION_COLOR_RGB_KEY);
            if (!SusanooColorValue.isVibrantPackedRgb(colorRgb)) {
                throw new IllegalStateException(
                        "Saved Susanoo color reroll application result is invalid.");
            }
        }
    }

    /**
     * Trims surrounding whitespace and requires 1 to 240 characters, each an ASCII letter, digit,
     * colon, underscore, dot, slash or hyphen; returns the trimmed key that callers store and
     * compare.
     */
    private static String requireReceiptKey(String receiptKey) {
        String key = receiptKey == null ? "" : receiptKey.trim();
        if (key.isEmpty() || key.length() > 240 || !isReceiptKeyText(key)) {
            throw new IllegalArgumentException(
                    "Susanoo color credit delivery receipt is malformed.");
        }
        return key;
    }

    private static boolean isReceiptKeyText(String key) {
        for (int index = 0; index < key.length(); index++) {
            char character = key.charAt(index);
            if (!(character >= 'A' && character <= 'Z'
                    || character >= 'a' && character <= 'z'
                    || character >= '0' && character <= '9'
                    || character == ':' || character == '_'
                    || character == '.' || character == '/' || character == '-')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rejects null and the all-zero UUID and returns the canonical lowercase string stored in the
     * ledger.
     */
    private static String requireTransactionId(UUID transactionId) {
        if (transactionId == null
                || transactionId.getMostSignificantBits() == 0L
                && transactionId.getLeastSignificantBits() == 0L) {
            throw new IllegalArgumentException(
                    "Paid Susanoo color reroll requires a nonzero transaction UUID.");
        }
        return transactionId.toString();
    }

    /**
     * UUID.fromString accepts forms that do not print back the same, such as uppercase hex, so
     * only text equal to the parsed UUID's own string is accepted. Every parse failure, including
     * the all-zero check, is rethrown as IllegalStateException.
     */
    private static String requireSavedVictimId(String raw) {
        try {
            UUID parsed = UUID.fromString(raw);
            if (!parsed.toString().equals(raw)
                    || parsed.getMostSignificantBits() == 0L
                    && parsed.getLeastSignificantBits() == 0L) {
                throw new IllegalArgumentException("noncanonical victim UUID");
            }
            return raw;
        } catch (RuntimeException exception) {
            throw new IllegalStateException(
                    "Saved Perfect Susanoo victim UUID is invalid.",
                    exception);
        }
    }

    /**
     * Same canonical-form rule as saved victim ids, applied to ledger transaction ids.
     */
    private static String requireSavedTransactionId(String raw) {
        try {
            UUID parsed = UUID.fromString(raw);
            if (!parsed.toString().equals(raw)
                    || parsed.getMostSignificantBits() == 0L
                    && parsed.getLeastSignificantBits() == 0L) {
                throw new IllegalArgumentException("noncanonical transaction");
            }
            return raw;
        } catch (RuntimeException exception) {
            throw new IllegalStateException(
                    "Saved Susanoo color reroll application transaction is invalid.", exception);
        }
    }

    /**
     * Null players, players without a world and client-side players throw.
     */
    private static void requireServerPlayer(ServerPlayerEntity player,
                                            String source) {
        if (player == null || player.field_70170_p == null
                || player.field_70170_p.field_72995_K) {
            throw new IllegalArgumentException(
                    source + " requires a server player with a world.");
        }
    }

    private static void requireEntity(Entity entity, String source) {
        if (entity == null) {
            throw new IllegalArgumentException(
                    source + " requires an entity.");
        }
    }

    /**
     * Outcome of a credit-backed or command reroll; UNCHANGED means the requested value already
     * matched and nothing was spent.
     */
    public enum RerollResult {
        CHANGED,
        UNCHANGED,
        NO_CREDIT
    }

    /**
     * Outcome of a ledger-backed paid color reroll; only APPLIED spends a credit.
     */
    public enum PaidColorRerollMutationResult {
        APPLIED,
        ALREADY_APPLIED,
        NO_CREDIT,
        CONFLICT
    }
}
