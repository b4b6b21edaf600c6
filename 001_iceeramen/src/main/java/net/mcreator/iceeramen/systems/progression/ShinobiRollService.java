/*
 * Runs every randomized roll for a player on the server: starter nature, DNA identify, DNA
 * injection and recombination, clan cards, legendary sword cards and Sage Mode cards. Each roll
 * draws from a fixed percentage table, and the static initializer checks that each table sums to
 * 100. A single roll is stored as one pending record in the player's DNA data with a completion
 * game time, and a reveal packet is sent at once. finalizePendingRollIfReady grants the result
 * after that time. A batch roll is stored under its own key as a list of result cards, which the
 * player claims one at a time by batch id and index; the key is removed when the last card is
 * claimed. Each method that starts a roll calls rejectPending first, so no new roll begins while a
 * single roll, a batch or a queued identify is still outstanding. Queued DNA identifies chain:
 * each finalization starts the next one until the queue count reaches zero.
 */
package net.mcreator.iceeramen.systems.progression;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.systems.jutsu.SageModeSystem;
import net.mcreator.iceeramen.systems.weapons.LegendaryWeaponProgression;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.registries.ForgeRegistries;

public final class ShinobiRollService {
    /**
     * Every table's chances must sum to this value within PERCENT_EPSILON. roll draws a needle in
     * [0, TOTAL_PERCENT), so the last entry's cumulative bound closes the range.
     */
    public static final double TOTAL_PERCENT = 100.0D;

    /**
     * Reveal lengths go into the packet's duration_ticks, and the finalize buffers are added on
     * top for complete_game_time. A standard roll therefore finalizes 70 + 28 = 98 ticks after it
     * starts, an injection 120 + 28 = 148, and a shop-speed identify 24 + 6 = 30.
     */
    public static final int REVEAL_DURATION_TICKS = 70;
    public static final int DNA_INJECTION_REVEAL_DURATION_TICKS = 120;
    public static final int SHOP_DNA_IDENTIFY_REVEAL_DURATION_TICKS = 24;
    public static final int REVEAL_FINALIZE_BUFFER_TICKS = 28;
    public static final int SHOP_DNA_IDENTIFY_FINALIZE_BUFFER_TICKS = 6;

    /**
     * Number of samples of one DNA that recombineDna consumes to produce one unidentified DNA; it
     * is also stored as source_amount and shown in the recombine reveal.
     */
    public static final int DNA_RECOMBINE_COST = 10;
    /**
     * Per-request caps on batch size. Requested counts above them are cut down to the cap rather
     * than rejected, except that a saved Sage Mode batch over its cap fails validation.
     */
    public static final int MAX_CLAN_BATCH = 20;
    public static final int MAX_SWORD_BATCH = 20;
    public static final int MAX_SAGE_MODE_BATCH_SIZE = 20;
    /**
     * Reveal type sent to the client for Sage Mode batch packets; it is public so other code can
     * match the same string.
     */
    public static final String REVEAL_TYPE_SAGE_MODE_BATCH = "sage_mode_batch";

    /**
     * Keys in the player's DNA data compound under which each kind of pending batch is stored. An
     * absent or empty compound under a key means no batch of that kind.
     */
    private static final String PENDING_CLAN_BATCH_KEY = "pending_clan_batch";
    private static final String PENDING_SWORD_BATCH_KEY = "pending_sword_batch";
    private static final String PENDING_SAGE_MODE_BATCH_KEY = "pending_sage_mode_batch";

    /**
     * Standard NBT tag type ids used with the typed presence checks: byte, int, long, double,
     * string, list and compound, with 99 matching any numeric type.
     */
    private static final int TAG_BYTE = 1;
    private static final int TAG_INT = 3;
    private static final int TAG_LONG = 4;
    private static final int TAG_DOUBLE = 6;
    private static final int TAG_ANY_NUMERIC = 99;
    private static final int TAG_STRING = 8;
    private static final int TAG_LIST = 9;
    private static final int TAG_COMPOUND = 10;
    /**
     * Minimum gap in game ticks between unforced batch reveal resends; a request inside the window
     * returns the count without sending. For example, with the last reveal at 500 and now at 560,
     * 60 < 100, so nothing is sent.
     */
    private static final long CLAN_BATCH_RESEND_TICKS = 100L;
    private static final long SWORD_BATCH_RESEND_TICKS = 100L;
    private static final long SAGE_MODE_BATCH_RESEND_TICKS = 100L;
    /**
     * Tolerance for comparing summed percentages. It is needed because shares such as 100/7 do not
     * add back to exactly 100 in floating point.
     */
    private static final double PERCENT_EPSILON = 0.0001D;
    /**
     * Icon paths that start with this prefix, or contain the namespaced marker, are treated as
     * texture files and checked on the classpath at class load. Other icon strings, such as sword
     * item paths, are not checked.
     */
    private static final String TEXTURE_ICON_PREFIX = "textures/";
    private static final String NAMESPACED_TEXTURE_ICON_MARKER = ":textures/";
    /**
     * All seven swords share equal odds of about 14.2857 percent. Their summed doubles land within
     * PERCENT_EPSILON of 100, which validateTable requires.
     */
    private static final double SWORD_CHANCE_PERCENT = 100.0D / 7.0D;
    /**
     * One shared generator feeds all table rolls, injection checks, card seeds and batch seeds.
     */
    private static final Random RANDOM = new Random();

    /**
     * Starter nature table: five natures at 20 percent each. The winner grants its release unlock
     * plus each listed extra unlock.
     */
    private static final List<NatureDefinition> NATURES = Collections.unmodifiableList(Arrays.asList(
            new NatureDefinition("fire", "Fire", 20.0D, "iceeramen:fire_release",
                    Arrays.asList("iceeramen:phoenix_flower_unlock"), "textures/items/firerelease_icon.png"),
            new NatureDefinition("water", "Water", 20.0D, "iceeramen:water_release",
                    Arrays.asList("iceeramen:shark_bullet_unlock"), "textures/items/waterrelease_icon.png"),
            new NatureDefinition("earth", "Earth", 20.0D, "iceeramen:earth_release",
                    Arrays.asList("iceeramen:earth_spikes_unlock"), "textures/items/earthrelease_icon.png"),
            new NatureDefinition("lightning", "Lightning", 20.0D, "iceeramen:lightning_release",
                    Arrays.asList("iceeramen:lightning_ball_unlock"), "textures/items/lightningrelease_icon.png"),
            new NatureDefinition("wind", "Wind", 20.0D, "iceeramen:wind_release",
                    Arrays.asList("iceeramen:vacuum_wave_unlock"), "textures/items/windrelease_icon.png")
    ));

    /**
     * DNA identify table in roll order: the five basic natures at 12.4 each (62 in total), boil
     * 24, lava and ice 4.5 each, scorch and magnet 2 each, and dust 1, for 100 overall. The same
     * definitions serve injection and recombination lookups by id.
     */
    private static final List<DnaDefinition> DNA = Collections.unmodifiableList(Arrays.asList(
            new DnaDefinition("fire", "Fire DNA", ShinobiRollRarity.COMMON, 12.4D, true,
                    "iceeramen:fire_release", "textures/items/iceeramendnabottlefire.png"),
            new DnaDefinition("lightning", "Lightning DNA", ShinobiRollRarity.COMMON, 12.4D, true,
                    "iceeramen:lightning_release", "textures/items/iceeramendnabottlelightning.png"),
            new DnaDefinition("water", "Water DNA", ShinobiRollRarity.COMMON, 12.4D, true,
                    "iceeramen:water_release", "textures/items/iceeramendnabottlewater.png"),
            new DnaDefinition("earth", "Earth DNA", ShinobiRollRarity.COMMON, 12.4D, true,
                    "iceeramen:earth_release", "textures/items/iceeramendnabottleearth.png"),
            new DnaDefinition("wind", "Wind DNA", ShinobiRollRarity.COMMON, 12.4D, true,
                    "iceeramen:wind_release", "textures/items/iceeramendnabottlewind.png"),
            new DnaDefinition("boil", "Boil DNA", ShinobiRollRarity.UNCOMMON, 24.0D, false,
                    "iceeramen:boil_release", "textures/items/iceeramendnabottleboil.png"),
            new DnaDefinition("lava", "Lava DNA", ShinobiRollRarity.RARE, 4.5D, false,
                    "iceeramen:lava_release", "textures/items/iceeramendnabottlelava.png"),
            new DnaDefinition("ice", "Ice DNA", ShinobiRollRarity.RARE, 4.5D, false,
                    "iceeramen:ice_release", "textures/items/iceeramendnabottleice.png"),
            new DnaDefinition("scorch", "Scorch DNA", ShinobiRollRarity.LEGENDARY, 2.0D, false,
                    "iceeramen:scorch", "textures/items/iceeramendnabottlescorch.png"),
            new DnaDefinition("dust", "Dust DNA", ShinobiRollRarity.MYTHIC, 1.0D, false,
                    "iceeramen:dust_release", "textures/items/iceeramendnabottledust.png"),
            new DnaDefinition("magnet", "Magnet DNA", ShinobiRollRarity.LEGENDARY, 2.0D, false,
                    "iceeramen:magnet_release", "textures/items/iceeramendnabottlemagnet.png")
    ));

    /**
     * Clan table: three common clans at 21.5, Kaguya 25.5, Hyuga 7, Uzumaki 2 and two mythic clans
     * at 0.5, summing to 100. Each clan carries its own branch table, which must also sum to 100.
     * Uzumaki (75/25) and Uchiha (66.67/33.33) are the two clans with more than one branch.
     */
    private static final List<ClanDefinition> CLANS = Collections.unmodifiableList(Arrays.asList(
            new ClanDefinition("nara", "Nara", ShinobiRollRarity.COMMON, 21.5D,
                    "iceeramen:nara", "textures/items/clansymbolnara.png",
                    branch("nara", "Nara", 100.0D, "iceeramen:nara",
                            "textures/items/clansymbolnara.png")),
            new ClanDefinition("aburame", "Aburame", ShinobiRollRarity.COMMON, 21.5D,
                    "iceeramen:aburame", "textures/items/clansymbolaburame.png",
                    branch("shino", "Aburame", 100.0D, "iceeramen:shino_aburame",
                            "textures/items/clansymbolaburame.png")),
            new ClanDefinition("iburi", "Iburi", ShinobiRollRarity.COMMON, 21.5D,
                    "iceeramen:iburi", "textures/items/iburiclanitem.png",
                    branch("iburi", "Iburi", 100.0D, "iceeramen:iburi",
                            "textures/items/iburiclanitem.png")),
            new ClanDefinition("kaguya", "Kaguya", ShinobiRollRarity.UNCOMMON, 25.5D,
                    "iceeramen:kaguya", "textures/items/clansymbolkaguya.png",
                    branch("kaguya", "Kaguya", 100.0D, "iceeramen:kaguya",
                            "textures/items/clansymbolkaguya.png")),
            new ClanDefinition("uzumaki", "Uzumaki", ShinobiRollRarity.LEGENDARY, 2.0D,
                    "iceeramen:uzumaki", "textures/items/clansymboluzumaki.png",
                    branch("red_hair", "Red Hair", 75.0D, "iceeramen:red_hair_uzu",
                            "textures/items/clansymboluzumaki.png"),
                    branch("rasengan", "Naruto", 25.0D, "iceeramen:naruto_uzumaki",
                            "textures/items/clansymboluzumaki.png")),
            new ClanDefinition("hyuga", "Hyuga", ShinobiRollRarity.RARE, 7.0D,
                    "iceeramen:hyuga", "textures/items/clansymbolhyuga.png",
                    branch("hyuga", "Hyuga", 100.0D, "iceeramen:hyuga",
                            "textures/items/clansymbolhyuga.png")),
            new ClanDefinition("uchiha", "Uchiha", ShinobiRollRarity.MYTHIC, 0.5D,
                    "iceeramen:uchiha", "textures/items/clansymboluchiha.png",
                    branch("sasuke", "Sasuke", 66.67D, "iceeramen:sasuke_uchiha",
                            "textures/items/clansymboluchiha.png"),
                    branch("itachi", "Itachi", 33.33D, "iceeramen:itachi_uchiha",
                            "textures/items/clansymboluchiha.png")),
            new ClanDefinition("senju", "Hashirama Senju", ShinobiRollRarity.MYTHIC, 0.5D,
                    "iceeramen:senju", "textures/items/clansymbolsenju.png",
                    branch("wood", "Wood", 100.0D, "iceeramen:senju_wood_branch",
                            "textures/items/clansymbolsenju.png"))
    ));

    /**
     * Legendary sword table. Every sword has Legendary rarity and the same chance, and the last
     * argument is the item registry path, used both as the icon and as the reward item.
     */
    private static final List<SwordDefinition> SWORDS = Collections.unmodifiableList(Arrays.asList(
            new SwordDefinition("kubikiribocho", "Kubikiribocho", SWORD_CHANCE_PERCENT, "kubikiribocho"),
            new SwordDefinition("samehada", "Samehada", SWORD_CHANCE_PERCENT, "samehada"),
            new SwordDefinition("hiramekarei", "Hiramekarei", SWORD_CHANCE_PERCENT, "hiramekarei"),
            new SwordDefinition("kiba_blades", "Kiba Blades", SWORD_CHANCE_PERCENT, "kiba_blades"),
            new SwordDefinition("nuibari", "Nuibari", SWORD_CHANCE_PERCENT, "nuibari"),
            new SwordDefinition("shibuki", "Shibuki", SWORD_CHANCE_PERCENT, "shibuki"),
            new SwordDefinition("kabutowari", "Kabutowari", SWORD_CHANCE_PERCENT, "kabutowari")
    ));

    // Odds: common 60, uncommon 25, rare 10, legendary 4, mythic 1.  The
    // identifiers are the Sage Mode requirement ids checked by validateSageModeTable.
    private static final List<SageModeRollDefinition> SAGE_MODES = Collections.unmodifiableList(Arrays.asList(
            new SageModeRollDefinition("sage_imperfect_toad", ShinobiRollRarity.COMMON, 60.0D,
                    "textures/items/imperfectsagemode.png"),
            new SageModeRollDefinition("sage_snake", ShinobiRollRarity.UNCOMMON, 25.0D,
                    "textures/items/snakesage.png"),
            new SageModeRollDefinition("sage_perfect_toad", ShinobiRollRarity.RARE, 10.0D,
                    "textures/items/perfectsagemode.png"),
            new SageModeRollDefinition("sage_hashirama", ShinobiRollRarity.LEGENDARY, 4.0D,
                    "textures/items/hashirama.png"),
            new SageModeRollDefinition("sage_dragon", ShinobiRollRarity.MYTHIC, 1.0D,
                    "textures/items/dragonsenjutsurelease.png")
    ));

    /**
     * Static holder only; it is never instantiated.
     */
    private ShinobiRollService() {
    }

    static {
        // Static fields and initializer blocks run in source order, so these checks run after
        // every table above has been built. Any failed check throws, which makes class
        // initialization fail and leaves the class unusable.
        validateTable("starter nature", NATURES);
        validateTable("DNA identify", DNA);
        validateTable("clan", CLANS);
        validateTable("legendary sword", SWORDS);
        validateTable("sage mode", SAGE_MODES);
        // Beyond the sum check, cross-checks the Sage Mode table against SageModeSystem and the
        // jutsu requirement registry.
        validateSageModeTable();

        // Each clan's branch list is validated as a table of its own, so a clan's branch chances
        // must add up to 100 independently of the clan odds.
        for (ClanDefinition clan : CLANS) {
            validateTable(clan.getDisplayName() + " branch", clan.getBranches());
        }
    }

    /**
     * Returns the unmodifiable table itself, so callers can read it but not change it.
     */
    public static List<DnaDefinition> getDnaDefinitions() {
        return DNA;
    }

    public static List<ClanDefinition> getClanDefinitions() {
        return CLANS;
    }

    public static List<SwordDefinition> getSwordDefinitions() {
        return SWORDS;
    }

    public static List<SageModeRollDefinition> getSageModeDefinitions() {
        return SAGE_MODES;
    }

    /**
     * The four odds snapshots group a table's chances by rarity for the client;
     * createRarityOddsSnapshot does the summing and ordering.
     */
    public static ListNBT createClanRarityOddsSnapshot() {
        return createRarityOddsSnapshot(CLANS);
    }

    public static ListNBT createDnaRarityOddsSnapshot() {
        return createRarityOddsSnapshot(DNA);
    }

    public static ListNBT createSwordRarityOddsSnapshot() {
        return createRarityOddsSnapshot(SWORDS);
    }

    public static ListNBT createSageModeRarityOddsSnapshot() {
        return createRarityOddsSnapshot(SAGE_MODES);
    }

    /**
     * Lists every Sage Mode option in table order as option tags; each Sage Mode batch reveal
     * carries this list.
     */
    public static ListNBT createSageModeOptionsSnapshot() {
        ListNBT list = new ListNBT();
        for (SageModeRollDefinition definition : SAGE_MODES) {
            list.add(definition.toOptionTag());
        }

        return list;
    }

    /**
     * Starts the one-time starter nature roll. The tutorial hook can stop it, pending work blocks
     * it, and a player who already rolled gets a message instead. The result is decided now but
     * only stored as pending; grantNature runs later in finalizePendingRollIfReady.
     */
    public static void rollStarterNature(ServerPlayerEntity player) {
        ServerPlayerEntity checkedPlayer = requirePlayer(player, "starter nature roll");
        // A false answer from the tutorial preparation ends the request with no state written
        // here.
        if (!ShinobiTutorialSystem.prepareStarterNatureRoll(checkedPlayer)) {
            return;
        }

        if (rejectPending(checkedPlayer)) {
            return;
        }

        // The already-rolled check comes after the pending check, so a roll that is still
        // finishing is recovered before being counted as done.
        if (ShinobiDnaService.hasStarterNatureRolled(checkedPlayer)) {
            ShinobiUnlockService.message(checkedPlayer, "Starter nature has already been rolled.");
            IceeMenuNetwork.sendSnapshot(checkedPlayer, false);
            return;
        }

        // Natures always count as successful, and the displayed chance is the winning nature's
        // table weight of 20.
        NatureDefinition result = roll(NATURES);
        beginPendingRoll(checkedPlayer, "starter_nature", result, true, result.getChancePercent(),
                createNatureOptionsSnapshot(), "starter_nature", "");
    }

    /**
     * A single clan roll goes through the batch path with a count of one.
     */
    public static void rollClan(ServerPlayerEntity player) {
        rollClanBatch(player, 1);
    }

    /**
     * Returns the number of cards rolled, or 0 when refused. While the tutorial is active, only
     * the CLAN_ROLL stage may roll, and it takes the free tutorial path; otherwise at least one
     * clan roll credit is required.
     */
    public static int rollClanBatch(ServerPlayerEntity player, int count) {
        ServerPlayerEntity checkedPlayer = requirePlayer(player, "clan roll");
        if (ShinobiTutorialSystem.isActive(checkedPlayer)) {
            if (ShinobiTutorialSystem.isStage(checkedPlayer, "CLAN_ROLL")) {
                rollTutorialClan(checkedPlayer);
                return 1;
            }
            ShinobiUnlockService.message(checkedPlayer, "Finish the current tutorial step first.");
            IceeMenuNetwork.sendSnapshot(checkedPlayer, false);
            return 0;
        }

        if (rejectPending(checkedPlayer)) {
            return 0;
        }

        // Credits are read before the clamp below, so a request never asks to consume more credits
        // than the player showed.
        int available = ShinobiDnaService.getClanRollCredits(checkedPlayer);
        if (available <= 0) {
            ShinobiUnlockService.message(checkedPlayer, "Clan roll credit required.");
            IceeMenuNetwork.sendSnapshot(checkedPlayer, false);
            return 0;
        }

        // Clamps the request to between 1 and the smaller of MAX_CLAN_BATCH and the available
        // credits. For example, count 50 with 7 credits gives 7, count 50 with 40 credits gives
        // 20, and count 0 or -3 with any credit gives 1.
        int amount = Math.max(1, Math.min(MAX_CLAN_BATCH, Math.min(Math.max(1, count), available)));
        // The consume result is checked again because consumption can still fail; nothing is
        // rolled unless the credits were actually taken.
        if (!ShinobiDnaService.consumeClanRollCredits(checkedPlayer, amount)) {
            ShinobiUnlockService.message(checkedPlayer, "Clan roll credit required.");
            IceeMenuNetwork.sendSnapshot(checkedPlayer, false);
            return 0;
        }

        // Credits are spent before the batch exists, so from here the cards are owed to the player
        // through the stored batch record.
        rollClanCardBatch(checkedPlayer, amount, false);
        return amount;
    }

    /**
     * Rolls the single free tutorial clan card. If the player already holds any clan unlock, it
     * only sends a snapshot. The tutorial's started flag refuses a second start.
     */
    public static void rollTutorialClan(ServerPlayerEntity player) {
        ServerPlayerEntity checkedPlayer = requirePlayer(player, "tutorial clan roll");
        if (!ShinobiTutorialSystem.isStage(checkedPlayer, "CLAN_ROLL")) {
            ShinobiUnlockService.message(checkedPlayer, "The tutorial will assign your clan when it is time.");
            IceeMenuNetwork.sendSnapshot(checkedPlayer, false);
            return;
        }

        if (rejectPending(checkedPlayer)) {
            return;
        }

        // Any clan unlock counts as already assigned, whatever the tutorial state says.
        if (!detectUnlockedClan(checkedPlayer).isEmpty()) {
            IceeMenuNetwork.sendSnapshot(checkedPlayer, false);
            return;
        }

        if (!ShinobiTutorialSystem.canStartTutorialClanRoll(checkedPlayer)) {
            ShinobiUnlockService.message(checkedPlayer, "Tutorial clan roll has already started.");
            IceeMenuNetwork.sendSnapshot(checkedPlayer, false);
            return;
        }

        // The started flag is set before rolling, so a repeat request sees
        // canStartTutorialClanRoll as false. Completion is marked only when the batch's last card
        // is claimed.
        ShinobiTutorialSystem.markTutorialClanRollStarted(checkedPlayer);
        ClanDefinition result = roll(CLANS);
        ClanBranchDefinition branch = result.rollBranch();
        ListNBT results = new ListNBT();
        results.add(createClanBatchResultTag(0, result, branch));
        // The batch is flagged as tutorial so that claimClanBatchCard can notify the tutorial once
        // the batch is fully claimed.
        beginPendingClanBatch(checkedPlayer, results, 1, true);
        IceeMenuNetwork.sendSnapshot(checkedPlayer, false);
    }

    /**
     * Rolls a clan batch without consuming any credits and clamps the count to 1..MAX_CLAN_BATCH,
     * so count 0 gives one card and count 99 gives 20.
     */
    public static int rollClanBatchForCommand(ServerPlayerEntity player, int count) {
        ServerPlayerEntity checkedPlayer = requirePlayer(player, "admin clan batch roll");
        if (rejectPending(checkedPlayer)) {
            return 0;
        }

        int pending = resendPendingClanBatchReveal(checkedPlayer, true);
        if (pending > 0) {
            return pending;
        }

        int amount = Math.max(1, Math.min(MAX_CLAN_BATCH, count));
        ListNBT results = new ListNBT();
        for (int i = 0; i < amount; i++) {
            ClanDefinition clan = roll(CLANS);
            ClanBranchDefinition branch = clan.rollBranch();
            results.add(createClanBatchResultTag(i, clan, branch));
        }

        beginPendingClanBatch(checkedPlayer, results, amount, false);
        IceeMenuNetwork.sendSnapshot(checkedPlayer, false);
        return amount;
    }

    /**
     * This public resend respects the throttle window: a call within CLAN_BATCH_RESEND_TICKS of
     * the last reveal returns the count without sending.
     */
    public static int resendPendingClanBatchReveal(ServerPlayerEntity player) {
        return resendPendingClanBatchReveal(player, false);
    }

    /**
     * Claims one card of the pending clan batch. Every check runs before any state changes:
     * player, trimmed batch id equal to the stored id, index in range, card not yet claimed, and a
     * known clan and branch. Failures throw instead of sending a message.
     */
    public static void claimClanBatchCard(ServerPlayerEntity player, String batchId, int index) {
        ServerPlayerEntity checkedPlayer = requirePlayer(player, "clan batch card claim");
        String checkedBatchId = requireBatchId(batchId, "clan batch card claim");
        CompoundNBT data = ShinobiDnaService.getData(checkedPlayer);
        CompoundNBT batch = requirePendingBatchForClaim(checkedPlayer, data,
                PENDING_CLAN_BATCH_KEY, checkedBatchId, "clan");
        // Entries are read as compound tags, and a results list of any other element type reads as
        // empty.
        ListNBT results = batch.func_150295_c("results", TAG_COMPOUND);
        requireClaimIndex(index, results.size(), "clan", checkedBatchId);
        // Works on a copy of the entry, so reading the claimed flag leaves stored data untouched.
        CompoundNBT selected = results.func_150305_b(index).func_74737_b();

        if (selected.func_74767_n("claimed")) {
            throw new IllegalStateException("Clan batch " + checkedBatchId + " card "
                    + index + " has already been claimed.");
        }

        ClanDefinition clan = requireClanDefinition(selected.func_74779_i("result_id"),
                "clan batch " + checkedBatchId + " index " + index);
        // The stored branch_id is looked up directly. When it is missing or unknown,
        // requirePendingClanBranch throws with a message that names the exact problem.
        ClanBranchDefinition branch = clan.getBranch(selected.func_74779_i("branch_id"));
        if (branch == null) {
            branch = requirePendingClanBranch(clan, selected,
                    "clan batch " + checkedBatchId + " index " + index);
        }

        ListNBT updated = new ListNBT();
        boolean allClaimed = true;

        // Rebuilds the results list from copies, marking the chosen index and tracking whether any
        // card remains unclaimed. With three cards where 0 and 2 are already claimed, claiming 1
        // makes allClaimed true.
        for (int i = 0; i < results.size(); i++) {
            CompoundNBT entry = results.func_150305_b(i).func_74737_b();
            if (i == index) {
                entry.func_74757_a("claimed", true);
            }

            if (!entry.func_74767_n("claimed")) {
                allClaimed = false;
            }

            updated.add(entry);
        }

        batch.func_218657_a("results", updated);
        // The key is removed once every card is claimed; that is what makes hasPendingClanBatch
        // report false and lets new rolls start.
        if (allClaimed) {
            data.func_82580_o(PENDING_CLAN_BATCH_KEY);
        } else {
            data.func_218657_a(PENDING_CLAN_BATCH_KEY, batch);
        }

        // Rewards are granted only after the card is marked claimed in the stored data.
        grantClan(checkedPlayer, clan, branch);
        // The award identity combines the batch id and card index, so each card of a batch yields
        // a distinct identity such as batch:<id>:2.
        recordFinalizedClanRoll(checkedPlayer, clan.getId(), "batch:" + checkedBatchId + ":" + index);
        ShinobiUnlockService.message(checkedPlayer, "Clan awakened: "
                + formatClanRollDisplay(clan, branch) + ".");
        // Tutorial completion waits for the last card. A tutorial batch holds one card, so its
        // single claim completes it.
        if (allClaimed && batch.func_74767_n("tutorial")) {
            ShinobiTutorialSystem.markTutorialClanRollCompleted(checkedPlayer);
        }
        IceeMenuNetwork.sendSnapshot(checkedPlayer, false);
    }

    /**
     * Rolls a batch of legendary sword cards once the tutorial is over. The count is clamped to
     * 1..MAX_SWORD_BATCH, and that many credits must be consumed in one call; if consumption
     * fails, nothing is rolled. Returns the number of cards, or 0.
     */
    public static int rollSwordBatch(ServerPlayerEntity player, int count) {
        ServerPlayerEntity checkedPlayer = requirePlayer(player, "legendary sword batch roll");
        if (ShinobiTutorialSystem.isActive(checkedPlayer)) {
            ShinobiUnlockService.message(checkedPlayer, "Legendary sword rolls unlock after the tutorial.");
            IceeMenuNetwork.sendSnapshot(checkedPlayer, false);
            return 0;
        }

        if (rejectPending(checkedPlayer)) {
            return 0;
        }

        int pending = resendPendingSwordBatchReveal(checkedPlayer, true);
        if (pending > 0) {
            return pending;
        }

        // For example, count 0 becomes 1 and count 35 becomes 20. Unlike clan batches, this clamp
        // does not consult available credits, so the consume call alone decides.
        int amount = Math.max(1, Math.min(MAX_SWORD_BATCH, count));
        if (!ShinobiDnaService.consumeLegendaryWeaponRollCredits(checkedPlayer, amount)) {
            ShinobiUnlockService.message(checkedPlayer, "Legendary sword roll credit required.");
            IceeMenuNetwork.sendSnapshot(checkedPlayer, false);
            return 0;
        }

        // Each card records its own seed and the sword's item path, so the reveal can show it and
        // the claim can resolve the reward.
        ListNBT results = new ListNBT();
        for (int i = 0; i < amount; i++) {
            SwordDefinition sword = roll(SWORDS);
            results.add(createSwordBatchResultTag(i, sword));
        }

        beginPendingSwordBatch(checkedPlayer, results, amount);
        IceeMenuNetwork.sendSnapshot(checkedPlayer, false);
        return amount;
    }

    public static int resendPendingSwordBatchReveal(ServerPlayerEntity player) {
        return resendPendingSwordBatchReveal(player, false);
    }

    /**
     * Aggregates every kind of outstanding roll work: a single pending roll, any of the three
     * batches, or a non-zero identify queue. A null player returns false instead of throwing.
     */
    public static boolean hasAnyPendingRoll(ServerPlayerEntity player) {
        if (player == null) {
            return false;
        }

        // Every kind is evaluated before returning, so the Sage Mode overlap rule below always
        // sees the full state.
        boolean pendingSingle = ShinobiDnaService.hasPendingRoll(player);
        boolean pendingClan = hasPendingClanBatch(player);
        boolean pendingSword = hasPendingSwordBatch(player);
        boolean pendingSage = hasPendingSageModeBatch(player);
        boolean queuedIdentify = ShinobiDnaService.getDnaIdentifyQueueRemaining(player) > 0;

        // A saved Sage Mode batch must never coexist with another roll process.
        if (pendingSage && (pendingSingle || pendingClan || pendingSword || queuedIdentify)) {
            throw new IllegalStateException("Saved Sage Mode batch overlaps another roll process.");
        }

        return pendingSingle
                || pendingClan
                || pendingSword
                || pendingSage
                || queuedIdentify;
    }

    /**
     * A batch counts as pending when the compound under its key is non-empty; reading an absent
     * key yields an empty compound.
     */
    public static boolean hasPendingClanBatch(ServerPlayerEntity player) {
        return player != null
                && !ShinobiDnaService.getData(player).func_74775_l(PENDING_CLAN_BATCH_KEY).isEmpty();
    }

    public static boolean hasPendingSwordBatch(ServerPlayerEntity player) {
        return player != null
                && !ShinobiDnaService.getData(player).func_74775_l(PENDING_SWORD_BATCH_KEY).isEmpty();
    }

    /**
     * Unlike the clan and sword checks, this one fully validates a saved Sage Mode batch. It
     * throws on a wrong tag type or any malformed field, so corrupt data stops roll processing
     * instead of being ignored.
     */
    public static boolean hasPendingSageModeBatch(ServerPlayerEntity player) {
        if (player == null) {
            return false;
        }

        CompoundNBT data = ShinobiDnaService.getData(player);
        // A key holding some other tag type is an error here, whereas an absent key simply means
        // no batch.
        if (data.func_74764_b(PENDING_SAGE_MODE_BATCH_KEY)
                && !data.func_150297_b(PENDING_SAGE_MODE_BATCH_KEY, TAG_COMPOUND)) {
            throw new IllegalStateException("Saved Sage Mode batch must be a compound tag.");
        }

        CompoundNBT batch = data.func_74775_l(PENDING_SAGE_MODE_BATCH_KEY);
        if (batch.isEmpty()) {
            return false;
        }

        validateSageModeBatchPayload(batch);
        return true;
    }

    /**
     * Resumes outstanding work, checking in a fixed order: single pending roll, clan batch, sword
     * batch, Sage Mode batch, then the identify queue. Only the first kind found is handled.
     * forceReveal makes batches and unfinished single rolls resend their reveal at once, ignoring
     * the throttle. Returns true when work was found, finalized or started.
     */
    public static boolean recoverPendingRolls(ServerPlayerEntity player, boolean forceReveal) {
        ServerPlayerEntity checkedPlayer = requirePlayer(player, "pending roll recovery");
        // Throws if a saved Sage Mode batch overlaps another roll kind.
        hasAnyPendingRoll(checkedPlayer);

        if (ShinobiDnaService.hasPendingRoll(checkedPlayer)) {
            // A single roll past its completion time is finalized here, and finalizing may itself
            // start the next queued identify.
            if (finalizePendingRollIfReady(checkedPlayer)) {
                return true;
            }
            if (forceReveal) {
                resendPendingRollReveal(checkedPlayer);
            }
            return true;
        }

        if (hasPendingClanBatch(checkedPlayer)) {
            if (forceReveal) {
                resendPendingClanBatchReveal(checkedPlayer, true);
            }
            return true;
        }

        if (hasPendingSwordBatch(checkedPlayer)) {
            if (forceReveal) {
                resendPendingSwordBatchReveal(checkedPlayer, true);
            }
            return true;
        }

        if (hasPendingSageModeBatch(checkedPlayer)) {
            if (forceReveal) {
                resendPendingSageModeBatchReveal(checkedPlayer, true);
            }
            return true;
        }

        // With nothing else pending, a queued identify is started, so a player who left partway
        // through a queue resumes it.
        return startNextQueuedDnaIdentify(checkedPlayer);
    }

    /**
     * Claims one sword card. The reward item is resolved from the registry before the batch is
     * updated, so an unregistered item throws and the card stays unclaimed. The item is given only
     * after the stored batch reflects the claim.
     */
    public static void claimSwordBatchCard(ServerPlayerEntity player, String batchId, int index) {
        ServerPlayerEntity checkedPlayer = requirePlayer(player, "sword batch card claim");
        String checkedBatchId = requireBatchId(batchId, "sword batch card claim");
        CompoundNBT data = ShinobiDnaService.getData(checkedPlayer);
        CompoundNBT batch = requirePendingBatchForClaim(checkedPlayer, data,
                PENDING_SWORD_BATCH_KEY, checkedBatchId, "sword");
        ListNBT results = batch.func_150295_c("results", TAG_COMPOUND);
        requireClaimIndex(index, results.size(), "sword", checkedBatchId);
        CompoundNBT selected = results.func_150305_b(index).func_74737_b();

        if (selected.func_74767_n("claimed")) {
            throw new IllegalStateException("Sword batch " + checkedBatchId + " card "
                    + index + " has already been claimed.");
        }

        SwordDefinition sword = requireSwordDefinition(selected.func_74779_i("result_id"),
                "sword batch " + checkedBatchId + " index " + index);
        Item rewardItem = requireSwordRewardItem(sword);

        ListNBT updated = new ListNBT();
        boolean allClaimed = true;

        for (int i = 0; i < results.size(); i++) {
            CompoundNBT entry = results.func_150305_b(i).func_74737_b();
            if (i == index) {
                entry.func_74757_a("claimed", true);
            }

            if (!entry.func_74767_n("claimed")) {
                allClaimed = false;
            }

            updated.add(entry);
        }

        batch.func_218657_a("results", updated);
        if (allClaimed) {
            data.func_82580_o(PENDING_SWORD_BATCH_KEY);
        } else {
            data.func_218657_a(PENDING_SWORD_BATCH_KEY, batch);
        }

        grantSword(checkedPlayer, rewardItem);
        ShinobiUnlockService.message(checkedPlayer, "Legendary sword received: "
                + sword.getDisplayName() + ".");
        IceeMenuNetwork.sendSnapshot(checkedPlayer, false);
    }

    /**
     * Rolls a batch of Sage Mode cards once the tutorial is over. Non-positive counts throw rather
     * than being clamped. The amount is the smallest of count, available Sage credits and
     * MAX_SAGE_MODE_BATCH_SIZE: count 30 with 12 credits gives 12, and count 5 with 40 credits
     * gives 5.
     */
    public static int rollSageMode(ServerPlayerEntity player, int count) {
        ServerPlayerEntity checkedPlayer = requirePlayer(player, "Sage Mode roll");
        if (ShinobiTutorialSystem.isActive(checkedPlayer)) {
            ShinobiUnlockService.message(checkedPlayer, "Sage Mode rolls unlock after the tutorial.");
            IceeMenuNetwork.sendSnapshot(checkedPlayer, false);
            return 0;
        }

        // The count check runs before the pending check, so a bad count throws even while other
        // work is outstanding.
        if (count <= 0) {
            throw new IllegalArgumentException("Sage Mode roll count must be positive: " + count + ".");
        }

        if (rejectPending(checkedPlayer)) {
            return 0;
        }

        int available = ShinobiDnaService.getSageModeRollCredits(checkedPlayer);
        if (available <= 0) {
            ShinobiUnlockService.message(checkedPlayer, "Sage Credit required.");
            IceeMenuNetwork.sendSnapshot(checkedPlayer, false);
            return 0;
        }

        int amount = Math.min(MAX_SAGE_MODE_BATCH_SIZE,
                Math.min(count, available));
        if (!ShinobiDnaService.consumeSageModeRollCredits(checkedPlayer, amount)) {
            ShinobiUnlockService.message(checkedPlayer, "Sage Credit required.");
            IceeMenuNetwork.sendSnapshot(checkedPlayer, false);
            return 0;
        }

        ListNBT results = new ListNBT();
        for (int i = 0; i < amount; i++) {
            // Each card draws its own percentile through selectSageModeDefinition and stores that
            // definition's display, rarity, icon and chance, which later validation compares
            // against the table.
            results.add(createSageModeBatchResultTag(i,
                    rollSageModeDefinition()));
        }

        beginPendingSageModeBatch(checkedPlayer, results, amount);
        IceeMenuNetwork.sendSnapshot(checkedPlayer, false);
        return amount;
    }

    public static int resendPendingSageModeBatchReveal(ServerPlayerEntity player) {
        return resendPendingSageModeBatchReveal(player, false);
    }

    /**
     * Claims one Sage Mode card. Unlike the other claims, the batch id must be a lowercase
     * canonical UUID, and requirePendingBatchForClaim revalidates the whole payload. A mode the
     * player already has is not refused: the card is still marked claimed and the message reads
     * Already awakened.
     */
    public static void claimSageModeBatchCard(ServerPlayerEntity player,
                                              String batchId,
                                              int index) {
        ServerPlayerEntity checkedPlayer = requirePlayer(player,
                "Sage Mode batch card claim");
        String checkedBatchId = requireCanonicalBatchId(batchId,
                "Sage Mode batch card claim");
        CompoundNBT data = ShinobiDnaService.getData(checkedPlayer);
        CompoundNBT batch = requirePendingBatchForClaim(checkedPlayer, data,
                PENDING_SAGE_MODE_BATCH_KEY, checkedBatchId, "sage mode");
        ListNBT results = batch.func_150295_c("results", TAG_COMPOUND);
        requireClaimIndex(index, results.size(), "Sage Mode",
                checkedBatchId);
        CompoundNBT selected = results.func_150305_b(index).func_74737_b();

        if (selected.func_74767_n("claimed")) {
            throw new IllegalStateException("Sage Mode batch " + checkedBatchId
                    + " card " + index + " has already been claimed.");
        }

        SageModeRollDefinition rollDefinition = requireSageModeDefinition(
                selected.func_74779_i("result_id"),
                "Sage Mode batch " + checkedBatchId + " index " + index);
        // The acquisition runs before the batch record is updated. Its new-unlock result only
        // chooses which message is sent.
        SageModeAcquisitionService.AcquisitionResult acquisition =
                SageModeAcquisitionService.acquire(checkedPlayer,
                        rollDefinition.getId());

        ListNBT updated = new ListNBT();
        boolean allClaimed = true;

        for (int i = 0; i < results.size(); i++) {
            CompoundNBT entry = results.func_150305_b(i).func_74737_b();
            if (i == index) {
                entry.func_74757_a("claimed", true);
            }

            if (!entry.func_74767_n("claimed")) {
                allClaimed = false;
            }

            updated.add(entry);
        }

        batch.func_218657_a("results", updated);
        // Removing the key on the last claim also preserves validateSageModeBatch's rule that a
        // stored batch has at least one unclaimed card.
        if (allClaimed) {
            data.func_82580_o(PENDING_SAGE_MODE_BATCH_KEY);
        } else {
            data.func_218657_a(PENDING_SAGE_MODE_BATCH_KEY, batch);
        }

        if (acquisition.isNewUnlock()) {
            ShinobiUnlockService.message(checkedPlayer,
                    "Sage Mode awakened: "
                            + acquisition.getDefinition().getDisplayName()
                            + ".");
        } else {
            ShinobiUnlockService.message(checkedPlayer,
                    "Already awakened: "
                            + acquisition.getDefinition().getDisplayName()
                            + ".");
        }
        IceeMenuNetwork.sendSnapshot(checkedPlayer, false);
    }

    /**
     * The identify overloads default to one sample at normal reveal speed.
     */
    public static void identifyDna(ServerPlayerEntity player) {
        identifyDna(player, 1, false);
    }

    public static void identifyDna(ServerPlayerEntity player, int count) {
        identifyDna(player, count, false);
    }

    /**
     * Spends unidentified DNA for the whole request up front, then rolls one sample at a time. The
     * first roll starts now, and the rest wait in a persisted queue count that
     * finalizePendingRollIfReady drains. The fast flag selects the shorter shop timing for every
     * roll in that queue.
     */
    public static void identifyDna(ServerPlayerEntity player, int count, boolean shopFastVisual) {
        ServerPlayerEntity checkedPlayer = requirePlayer(player, "DNA identify");
        if (!ShinobiTutorialSystem.prepareDnaIdentify(checkedPlayer)) {
            return;
        }

        if (rejectPending(checkedPlayer)) {
            return;
        }

        int available = ShinobiDnaService.getUnidentifiedDna(checkedPlayer);
        if (available <= 0) {
            ShinobiUnlockService.message(checkedPlayer, "No unidentified DNA available.");
            IceeMenuNetwork.sendSnapshot(checkedPlayer, false);
            return;
        }

        // For example, count 5 with 3 samples available consumes 3, queues 2 and starts the first;
        // count 0 is treated as 1.
        int amount = Math.min(Math.max(1, count), available);
        if (!ShinobiDnaService.consumeUnidentifiedDna(checkedPlayer, amount)) {
            ShinobiUnlockService.message(checkedPlayer, "No unidentified DNA available.");
            IceeMenuNetwork.sendSnapshot(checkedPlayer, false);
            return;
        }

        // The queue holds the remaining rolls rather than the total, because one roll begins
        // immediately below.
        ShinobiDnaService.setDnaIdentifyQueueRemaining(checkedPlayer, Math.max(0, amount - 1));
        ShinobiDnaService.setDnaIdentifyQueueFastVisual(checkedPlayer, shopFastVisual);
        beginDnaIdentifyRoll(checkedPlayer, shopFastVisual);
    }

    /**
     * Spends one sample of the chosen DNA on an attempt to unlock its release. The chance is
     * computed before the sample is consumed, and an unlock the player already holds refuses the
     * request without spending. The outcome is decided here but only applied at finalization.
     */
    public static void injectDna(ServerPlayerEntity player, String dnaId) {
        ServerPlayerEntity checkedPlayer = requirePlayer(player, "DNA injection");
        if (rejectPending(checkedPlayer)) {
            return;
        }

        if (ShinobiTutorialSystem.isActive(checkedPlayer)) {
            ShinobiUnlockService.message(checkedPlayer, "DNA injection unlocks after the tutorial.");
            IceeMenuNetwork.sendSnapshot(checkedPlayer, false);
            return;
        }

        DnaDefinition dna = requireDnaDefinition(dnaId, "DNA injection");
        if (ShinobiUnlockService.hasUnlock(checkedPlayer, dna.getUnlockId())) {
            ShinobiUnlockService.message(checkedPlayer, dna.getDisplayName() + " is already unlocked.");
            IceeMenuNetwork.sendSnapshot(checkedPlayer, false);
            return;
        }

        double chancePercent = ShinobiDnaService.getInjectionChancePercent(checkedPlayer, dna);
        if (!ShinobiDnaService.consumeDna(checkedPlayer, dna.getId())) {
            ShinobiUnlockService.message(checkedPlayer, "No " + dna.getDisplayName() + " in your DNA collection.");
            IceeMenuNetwork.sendSnapshot(checkedPlayer, false);
            return;
        }

        // Succeeds when the uniform draw, scaled to percent, is below the chance: with a 35
        // percent chance, a draw of 0.3499 succeeds and 0.35 fails. A chance of 100 or more always
        // succeeds, and 0 or less never does.
        boolean success = RANDOM.nextDouble() * 100.0D < chancePercent;
        beginPendingRoll(checkedPlayer, "dna_injection", dna, success, chancePercent,
                createDnaOptionsSnapshot(), "dna_collection", dna.getId());
    }

    /**
     * Trades DNA_RECOMBINE_COST samples of one DNA for one unidentified DNA, which is delivered
     * after the reveal at finalization. The samples are consumed immediately, and the request is
     * refused when consumeDna reports failure.
     */
    public static void recombineDna(ServerPlayerEntity player, String dnaId) {
        ServerPlayerEntity checkedPlayer = requirePlayer(player, "DNA recombination");
        if (rejectPending(checkedPlayer)) {
            return;
        }

        if (ShinobiTutorialSystem.isActive(checkedPlayer)) {
            ShinobiUnlockService.message(checkedPlayer, "DNA recombination unlocks after the tutorial.");
            IceeMenuNetwork.sendSnapshot(checkedPlayer, false);
            return;
        }

        DnaDefinition dna = requireDnaDefinition(dnaId, "DNA recombination");
        if (!ShinobiDnaService.consumeDna(checkedPlayer, dna.getId(), DNA_RECOMBINE_COST)) {
            ShinobiUnlockService.message(checkedPlayer, "Recombination requires 10 "
                    + dna.getDisplayName() + " samples.");
            IceeMenuNetwork.sendSnapshot(checkedPlayer, false);
            return;
        }

        beginPendingRecombine(checkedPlayer, dna);
    }

    /**
     * Returns the id of the first nature in table order whose unlock the player holds, or an empty
     * string for none or a null player. If several are held, the earlier table entry wins.
     */
    public static String detectUnlockedStarterNature(ServerPlayerEntity player) {
        if (player == null) {
            return "";
        }

        for (NatureDefinition nature : NATURES) {
            if (ShinobiUnlockService.hasUnlock(player, nature.getUnlockId())) {
                return nature.getId();
            }
        }

        return "";
    }

    /**
     * Performs the same scan over clans, returning the first unlocked clan id in table order or an
     * empty string. rollTutorialClan treats a non-empty result as a clan already assigned.
     */
    public static String detectUnlockedClan(ServerPlayerEntity player) {
        if (player == null) {
            return "";
        }

        for (ClanDefinition clan : CLANS) {
            if (ShinobiUnlockService.hasUnlock(player, clan.getUnlockId())) {
                return clan.getId();
            }
        }

        return "";
    }

    /**
     * A null or empty id shows as Unrolled; any other id must exist in the table, or the lookup
     * throws.
     */
    public static String getNatureDisplayName(String natureId) {
        if (natureId == null || natureId.isEmpty()) {
            return "Unrolled";
        }

        return requireNatureDefinition(natureId, "nature display lookup").getDisplayName();
    }

    /**
     * A null or empty id shows as None; an unknown id throws.
     */
    public static String getClanDisplayName(String clanId) {
        if (clanId == null || clanId.isEmpty()) {
            return "None";
        }

        return requireClanDefinition(clanId, "clan display lookup").getDisplayName();
    }

    /**
     * Linear lookup by exact id that returns null for null or unknown ids, whereas
     * requireDnaDefinition throws.
     */
    public static DnaDefinition getDnaDefinition(String dnaId) {
        if (dnaId == null) {
            return null;
        }

        for (DnaDefinition dna : DNA) {
            if (dna.getId().equals(dnaId)) {
                return dna;
            }
        }

        return null;
    }

    /**
     * The option snapshots list a table's entries in table order for reveal packets; each call
     * builds fresh tags.
     */
    public static ListNBT createNatureOptionsSnapshot() {
        ListNBT list = new ListNBT();
        for (NatureDefinition nature : NATURES) {
            list.add(nature.toOptionTag());
        }

        return list;
    }

    public static ListNBT createDnaOptionsSnapshot() {
        ListNBT list = new ListNBT();
        for (DnaDefinition dna : DNA) {
            list.add(dna.toOptionTag());
        }

        return list;
    }

    public static ListNBT createClanOptionsSnapshot() {
        ListNBT list = new ListNBT();
        for (ClanDefinition clan : CLANS) {
            list.add(clan.toOptionTag());
        }

        return list;
    }

    public static ListNBT createSwordOptionsSnapshot() {
        ListNBT list = new ListNBT();
        for (SwordDefinition sword : SWORDS) {
            list.add(sword.toOptionTag());
        }

        return list;
    }

    private static void rollClanInternal(ServerPlayerEntity player, String source, String sourceId) {
        ClanDefinition result = roll(CLANS);
        ClanBranchDefinition branch = result.rollBranch();
        beginPendingClanRoll(player, result, branch, source, sourceId);
    }

    /**
     * Rolls the given number of clan cards, each drawing a clan and then a branch from that clan's
     * own table, and stores them as one batch. The clamp applies the same 1..MAX_CLAN_BATCH bounds
     * as the callers.
     */
    private static void rollClanCardBatch(ServerPlayerEntity player, int amount, boolean tutorial) {
        int count = Math.max(1, Math.min(MAX_CLAN_BATCH, amount));
        ListNBT results = new ListNBT();
        for (int i = 0; i < count; i++) {
            ClanDefinition clan = roll(CLANS);
            ClanBranchDefinition branch = clan.rollBranch();
            results.add(createClanBatchResultTag(i, clan, branch));
        }

        beginPendingClanBatch(player, results, count, tutorial);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * Applies a single pending roll once world time reaches its complete_game_time. Returns false
     * when no roll is pending or it is not yet due, and true once it is applied. Each type maps to
     * its own grant, and an unknown type throws before anything is cleared.
     */
    public static boolean finalizePendingRollIfReady(ServerPlayerEntity player) {
        ServerPlayerEntity checkedPlayer = requirePlayer(player, "pending roll finalization");
        if (!ShinobiDnaService.hasPendingRoll(checkedPlayer)) {
            return false;
        }

        CompoundNBT pending = ShinobiDnaService.getPendingRoll(checkedPlayer);
        long now = getGameTime(checkedPlayer);
        // For example, a standard roll created at 1000 has complete_game_time 1098, so a call at
        // 1097 returns false and a call at 1098 finalizes it.
        if (now < pending.func_74763_f("complete_game_time")) {
            return false;
        }

        String type = pending.func_74779_i("type");
        String resultId = pending.func_74779_i("result_id");
        boolean success = pending.func_74767_n("success");

        if ("starter_nature".equals(type)) {
            NatureDefinition nature = requireNatureDefinition(resultId, "pending starter nature roll");
            grantNature(checkedPlayer, nature);
            // The starter nature id is stored in addition to the unlocks, so
            // hasStarterNatureRolled reflects this roll.
            ShinobiDnaService.setStarterNature(checkedPlayer, nature.getId());
            ShinobiUnlockService.message(checkedPlayer, "Starter nature awakened: " + nature.getDisplayName() + ".");
        } else if ("clan".equals(type)) {
            ClanDefinition clan = requireClanDefinition(resultId, "pending clan roll");
            ClanBranchDefinition branch = clan.getBranch(pending.func_74779_i("branch_id"));
            if (branch == null) {
                branch = requirePendingClanBranch(clan, pending, "pending clan roll");
            }
            grantClan(checkedPlayer, clan, branch);
            // Recorded only after the clan grant has gone through.
            recordFinalizedClanRoll(checkedPlayer, clan.getId(), "single:" + pending.func_74779_i("award_id"));
            ShinobiUnlockService.message(checkedPlayer, "Clan awakened: "
                    + formatClanRollDisplay(clan, branch) + ".");
        } else if ("dna_identify".equals(type)) {
            DnaDefinition dna = requireDnaDefinition(resultId, "pending DNA identify roll");
            ShinobiDnaService.addDna(checkedPlayer, dna.getId(), 1);
            ShinobiUnlockService.message(checkedPlayer, "DNA identified: " + dna.getDisplayName() + ".");
        } else if ("dna_injection".equals(type)) {
            DnaDefinition dna = requireDnaDefinition(resultId, "pending DNA injection roll");
            // A failed injection still records a wisdom attempt; the sample was already spent when
            // the roll began.
            if (success) {
                grantDnaUnlock(checkedPlayer, dna);
            }
            ShinobiDnaService.addWisdomAttempt(checkedPlayer);
            ShinobiUnlockService.message(checkedPlayer, success
                    ? dna.getDisplayName() + " injection stabilized."
                    : dna.getDisplayName() + " injection failed.");
        } else if ("dna_recombine".equals(type)) {
            // The stored DNA id only names the source in the message; the reward is always one
            // unidentified DNA.
            DnaDefinition dna = requireDnaDefinition(resultId, "pending DNA recombine roll");
            ShinobiDnaService.addUnidentifiedDna(checkedPlayer, 1);
            ShinobiUnlockService.message(checkedPlayer, "Unidentified DNA synthesized from "
                    + dna.getDisplayName() + ".");
        } else {
            throw new IllegalStateException("Unknown pending roll type: " + type + ".");
        }

        // The tutorial hook receives a copy of the pending record, taken before the record is
        // cleared.
        ShinobiTutorialSystem.onPendingRollFinalized(checkedPlayer, type, pending.func_74737_b());
        // Clearing has to come after the grant and before the queue step, because
        // startNextQueuedDnaIdentify will not start while a pending roll exists.
        ShinobiDnaService.clearPendingRoll(checkedPlayer);
        // A started identify has already sent its own snapshot, so the snapshot below is needed
        // only when nothing followed.
        if (startNextQueuedDnaIdentify(checkedPlayer)) {
            return true;
        }

        IceeMenuNetwork.sendSnapshot(checkedPlayer, false);
        return true;
    }

    /**
     * Returns true when a roll may not start. If anything is pending, it first runs recovery with
     * forced resends, which can finish a due single roll or start a queued identify. The player is
     * told a roll is running only when something is still pending afterward.
     */
    private static boolean rejectPending(ServerPlayerEntity player) {
        ServerPlayerEntity checkedPlayer = requirePlayer(player, "roll pending check");
        if (!hasAnyPendingRoll(checkedPlayer)) {
            return false;
        }

        recoverPendingRolls(checkedPlayer, true);
        if (hasAnyPendingRoll(checkedPlayer)) {
            ShinobiUnlockService.message(checkedPlayer, "Roll process already running.");
            IceeMenuNetwork.sendSnapshot(checkedPlayer, false);
        }
        return hasAnyPendingRoll(checkedPlayer);
    }

    /**
     * Rebuilds the reveal for the stored single roll from its saved fields and reuses the stored
     * seed, so the resent reveal carries the same seed as the original. Nothing is sent when no
     * roll is pending.
     */
    private static void resendPendingRollReveal(ServerPlayerEntity player) {
        ServerPlayerEntity checkedPlayer = requirePlayer(player, "pending roll reveal resend");
        if (!ShinobiDnaService.hasPendingRoll(checkedPlayer)) {
            return;
        }

        CompoundNBT pending = ShinobiDnaService.getPendingRoll(checkedPlayer);
        String type = pending.func_74779_i("type");
        String resultId = pending.func_74779_i("result_id");
        long seed = pending.func_74763_f("seed");
        boolean success = pending.func_74767_n("success");
        double chancePercent = pending.func_74769_h("chance_percent");

        if ("starter_nature".equals(type)) {
            NatureDefinition nature = requireNatureDefinition(resultId, "pending starter nature reveal");
            // Starter natures always resend as successful, matching how they were begun.
            sendReveal(checkedPlayer, type, nature, true, chancePercent, createNatureOptionsSnapshot(), seed);
        } else if ("clan".equals(type)) {
            ClanDefinition clan = requireClanDefinition(resultId, "pending clan reveal");
            ClanBranchDefinition branch = clan.getBranch(pending.func_74779_i("branch_id"));
            if (branch == null) {
                branch = requirePendingClanBranch(clan, pending, "pending clan reveal");
            }
            sendClanReveal(checkedPlayer, clan, branch, createClanOptionsSnapshot(), seed);
        } else if ("dna_identify".equals(type) || "dna_injection".equals(type)) {
            DnaDefinition dna = requireDnaDefinition(resultId, "pending " + type + " reveal");
            sendReveal(checkedPlayer, type, dna, success, chancePercent, createDnaOptionsSnapshot(), seed);
        } else if ("dna_recombine".equals(type)) {
            DnaDefinition dna = requireDnaDefinition(resultId, "pending DNA recombine reveal");
            sendRecombineReveal(checkedPlayer, dna, seed);
        } else {
            throw new IllegalStateException("Unknown pending roll reveal type: " + type + ".");
        }
    }

    /**
     * Draws one DNA from the identify table and records it as a pending identify. Shop mode uses
     * 24 + 6 ticks and the source cc_shop; normal mode uses 70 + 28 ticks.
     */
    private static void beginDnaIdentifyRoll(ServerPlayerEntity player, boolean shopFastVisual) {
        DnaDefinition result = roll(DNA);
        if (shopFastVisual) {
            beginPendingRoll(player, "dna_identify", result, true, result.getChancePercent(),
                    createDnaOptionsSnapshot(), "cc_shop", "unidentified_dna",
                    SHOP_DNA_IDENTIFY_REVEAL_DURATION_TICKS, SHOP_DNA_IDENTIFY_FINALIZE_BUFFER_TICKS);
        } else {
            beginPendingRoll(player, "dna_identify", result, true, result.getChancePercent(),
                    createDnaOptionsSnapshot(), "unidentified_dna", "");
        }
    }

    /**
     * Starts the next queued identify only when no single roll or batch is pending, decrementing
     * the queue count before rolling (2 becomes 1). When the queue is empty, the fast-visual flag
     * is reset so that a later normal identify does not inherit shop timing. Returns true only
     * when a roll started.
     */
    private static boolean startNextQueuedDnaIdentify(ServerPlayerEntity player) {
        if (player == null || ShinobiDnaService.hasPendingRoll(player)
                || hasPendingClanBatch(player) || hasPendingSwordBatch(player)
                || hasPendingSageModeBatch(player)) {
            return false;
        }

        int remaining = ShinobiDnaService.getDnaIdentifyQueueRemaining(player);
        if (remaining <= 0) {
            ShinobiDnaService.setDnaIdentifyQueueFastVisual(player, false);
            return false;
        }

        ShinobiDnaService.setDnaIdentifyQueueRemaining(player, remaining - 1);
        beginDnaIdentifyRoll(player, ShinobiDnaService.isDnaIdentifyQueueFastVisual(player));
        return true;
    }

    /**
     * Standard-timing overload: the duration is chosen by type and the standard finalize buffer is
     * added.
     */
    private static void beginPendingRoll(ServerPlayerEntity player, String type, RollDefinition result,
                                         boolean success, double chancePercent, ListNBT options,
                                         String source, String sourceId) {
        beginPendingRoll(player, type, result, success, chancePercent, options, source, sourceId,
                getRevealDurationTicks(type), REVEAL_FINALIZE_BUFFER_TICKS);
    }

    /**
     * Writes the single pending record, then sends the reveal and a snapshot. Both durations are
     * raised to at least one tick, so complete_game_time is at least two ticks after now. The seed
     * is generated once and shared by the record and the reveal, which keeps later resends
     * consistent.
     */
    private static void beginPendingRoll(ServerPlayerEntity player, String type, RollDefinition result,
                                         boolean success, double chancePercent, ListNBT options,
                                         String source, String sourceId, int revealDuration, int finalizeBuffer) {
        long now = getGameTime(player);
        CompoundNBT pending = new CompoundNBT();
        // A null type is stored as empty, which finalization later rejects as an unknown type.
        pending.func_74778_a("type", type == null ? "" : type);
        pending.func_74778_a("result_id", result.getId());
        pending.func_74757_a("success", success);
        pending.func_74780_a("chance_percent", chancePercent);
        pending.func_74772_a("seed", RANDOM.nextLong());
        pending.func_74772_a("created_game_time", now);
        // Example: now 1000 with reveal 24 and buffer 6 gives 1030.
        pending.func_74772_a("complete_game_time", now + Math.max(1, revealDuration) + Math.max(1, finalizeBuffer));
        pending.func_74778_a("source", source == null ? "" : source);
        pending.func_74778_a("source_id", sourceId == null ? "" : sourceId);
        // A single roll always costs one source unit; recombination records its larger cost in its
        // own record.
        pending.func_74768_a("source_amount", 1);

        ShinobiDnaService.setPendingRoll(player, pending);
        sendReveal(player, type, result, success, chancePercent, options, pending.func_74763_f("seed"), revealDuration);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * Builds the recombine record by hand because its reveal differs from the generic one. It
     * records DNA_RECOMBINE_COST as source_amount and uses the standard 70 + 28 tick timing.
     */
    private static void beginPendingRecombine(ServerPlayerEntity player, DnaDefinition dna) {
        long now = getGameTime(player);
        int revealDuration = getRevealDurationTicks("dna_recombine");

        CompoundNBT pending = new CompoundNBT();
        pending.func_74778_a("type", "dna_recombine");
        pending.func_74778_a("result_id", dna.getId());
        pending.func_74757_a("success", true);
        pending.func_74780_a("chance_percent", 100.0D);
        pending.func_74772_a("seed", RANDOM.nextLong());
        pending.func_74772_a("created_game_time", now);
        pending.func_74772_a("complete_game_time", now + revealDuration + REVEAL_FINALIZE_BUFFER_TICKS);
        pending.func_74778_a("source", "dna_collection");
        pending.func_74778_a("source_id", dna.getId());
        pending.func_74768_a("source_amount", DNA_RECOMBINE_COST);

        ShinobiDnaService.setPendingRoll(player, pending);
        sendRecombineReveal(player, dna, pending.func_74763_f("seed"));
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    private static void beginPendingClanRoll(ServerPlayerEntity player, ClanDefinition clan,
                                             ClanBranchDefinition branch, String source, String sourceId) {
        long now = getGameTime(player);
        int revealDuration = getRevealDurationTicks("clan");

        CompoundNBT pending = new CompoundNBT();
        pending.func_74778_a("type", "clan");
        pending.func_74778_a("result_id", clan.getId());
        pending.func_74778_a("branch_id", branch.getId());
        pending.func_74778_a("branch_display", branch.getDisplayName());
        pending.func_74778_a("branch_unlock_id", branch.getUnlockId());
        pending.func_74778_a("award_id", UUID.randomUUID().toString());
        pending.func_74757_a("success", true);
        pending.func_74780_a("chance_percent", clan.getChancePercent());
        pending.func_74780_a("branch_chance_percent", branch.getChancePercent());
        pending.func_74772_a("seed", RANDOM.nextLong());
        pending.func_74772_a("created_game_time", now);
        pending.func_74772_a("complete_game_time", now + revealDuration + REVEAL_FINALIZE_BUFFER_TICKS);
        pending.func_74778_a("source", source == null ? "" : source);
        pending.func_74778_a("source_id", sourceId == null ? "" : sourceId);
        pending.func_74768_a("source_amount", 1);

        ShinobiDnaService.setPendingRoll(player, pending);
        sendClanReveal(player, clan, branch, createClanOptionsSnapshot(), pending.func_74763_f("seed"));
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * Grants the nature's release unlock and then each extra unlock; Fire, for instance, also
     * grants the phoenix flower unlock.
     */
    private static void grantNature(ServerPlayerEntity player, NatureDefinition nature) {
        ShinobiUnlockService.grantUnlock(player, nature.getUnlockId());
        for (String unlockId : nature.getExtraUnlocks()) {
            ShinobiUnlockService.grantUnlock(player, unlockId);
        }
    }

    private static void grantDnaUnlock(ServerPlayerEntity player, DnaDefinition dna) {
        ShinobiUnlockService.grantUnlock(player, dna.getUnlockId());
    }

    /**
     * Grants the clan unlock and, when the branch has a non-empty unlock id, the branch unlock as
     * well. For clans such as Nara the two ids are equal, while Aburame's branch unlock differs
     * from its clan unlock.
     */
    private static void grantClan(ServerPlayerEntity player, ClanDefinition clan, ClanBranchDefinition branch) {
        ShinobiUnlockService.grantUnlock(player, clan.getUnlockId());
        if (branch != null && !branch.getUnlockId().isEmpty()) {
            ShinobiUnlockService.grantUnlock(player, branch.getUnlockId());
        }

        // Bring hybrid clan progression in line with the newly granted clan.
        HybridClanProgressionService.reconcile(player);
    }

    /**
     * Records only Hyuga results, keyed by the given award identity, and returns whatever the DNA
     * service reports. Any other known clan returns false, and an unknown clan id throws.
     */
    public static boolean recordFinalizedClanRoll(ServerPlayerEntity player,
                                                  String clanId, String awardIdentity) {
        ServerPlayerEntity checkedPlayer = requirePlayer(player, "finalized clan roll");
        ClanDefinition clan = requireClanDefinition(clanId, "finalized clan roll");
        if (!"hyuga".equals(clan.getId())) {
            return false;
        }
        return ShinobiDnaService.recordFinalizedHyugaRoll(checkedPlayer, awardIdentity);
    }

    /**
     * Separates a missing branch_id from an unknown one, so the thrown message names the cause.
     * Callers reach it only after their own branch lookup found nothing.
     */
    private static ClanBranchDefinition requirePendingClanBranch(ClanDefinition clan,
                                                                 CompoundNBT data,
                                                                 String source) {
        if (clan == null) {
            throw new IllegalArgumentException(source + " requires a clan definition.");
        }

        if (data == null) {
            throw new IllegalArgumentException(source + " requires pending clan data.");
        }

        String branchId = data.func_74779_i("branch_id");
        if (branchId == null || branchId.isEmpty()) {
            throw new IllegalStateException(source + " is missing branch_id for clan " + clan.getId() + ".");
        }

        ClanBranchDefinition branch = clan.getBranch(branchId);
        if (branch == null) {
            throw new IllegalStateException(source + " references unknown branch_id "
                    + branchId + " for clan " + clan.getId() + ".");
        }

        return branch;
    }

    /**
     * Creates a one-item stack, normalizes it through the weapon progression migration, then hands
     * it over with the Forge helper, which inserts it into the inventory or drops it when there is
     * no room.
     */
    private static void grantSword(ServerPlayerEntity player, Item item) {
        if (player == null) {
            throw new IllegalArgumentException("Cannot grant a legendary sword to a null player.");
        }
        // The registry's air item stands for an unregistered item, so granting it is refused.
        if (item == null || item == Items.field_190931_a) {
            throw new IllegalArgumentException("Cannot grant an unregistered legendary sword item.");
        }

        ItemStack stack = new ItemStack(item);
        stack.func_190920_e(1);
        // Normalize the weapon's progression data before handing it out.
        LegendaryWeaponProgression.migrateStack(stack);
        ItemHandlerHelper.giveItemToPlayer(player, stack);
    }

    /**
     * Resolves the sword's item path through the registry; kubikiribocho becomes
     * iceeramen:kubikiribocho.
     */
    private static Item requireSwordRewardItem(SwordDefinition sword) {
        if (sword == null) {
            throw new IllegalArgumentException("Legendary sword reward requires a sword definition.");
        }

        return requireItem(sword.getItemPath(), "legendary sword " + sword.getId());
    }

    /**
     * Resend overload that picks the duration by type.
     */
    private static void sendReveal(ServerPlayerEntity player, String type, RollDefinition result,
                                   boolean success, double chancePercent, ListNBT options, long seed) {
        sendReveal(player, type, result, success, chancePercent, options, seed, getRevealDurationTicks(type));
    }

    /**
     * Builds the generic reveal packet from the definition and the roll's outcome. The options
     * list is sent as a copy, and a null list becomes an empty one. The duration is raised to at
     * least one tick.
     */
    private static void sendReveal(ServerPlayerEntity player, String type, RollDefinition result,
                                   boolean success, double chancePercent, ListNBT options,
                                   long seed, int durationTicks) {
        CompoundNBT reveal = new CompoundNBT();
        reveal.func_74778_a("type", type == null ? "" : type);
        reveal.func_74778_a("result_id", result.getId());
        reveal.func_74778_a("display", result.getDisplayName());
        reveal.func_74778_a("rarity", result.getRarity().getDisplayName());
        reveal.func_74778_a("icon", result.getIconItemPath());
        reveal.func_74780_a("chance_percent", chancePercent);
        reveal.func_74757_a("success", success);
        reveal.func_74772_a("seed", seed);
        reveal.func_74768_a("duration_ticks", Math.max(1, durationTicks));
        reveal.func_218657_a("options", options == null ? new ListNBT() : options.func_74737_b());
        IceeMenuNetwork.sendRollReveal(player, reveal);
    }

    /**
     * The clan reveal adds branch fields and the combined display. Its duration is the standard
     * one because clan is not the injection type.
     */
    private static void sendClanReveal(ServerPlayerEntity player, ClanDefinition clan,
                                       ClanBranchDefinition branch, ListNBT options, long seed) {
        CompoundNBT reveal = new CompoundNBT();
        reveal.func_74778_a("type", "clan");
        reveal.func_74778_a("result_id", clan.getId());
        reveal.func_74778_a("branch_id", branch.getId());
        reveal.func_74778_a("display", formatClanRollDisplay(clan, branch));
        reveal.func_74778_a("branch_display", branch.getDisplayName());
        reveal.func_74778_a("rarity", clan.getRarity().getDisplayName());
        reveal.func_74778_a("icon", clan.getIconItemPath());
        reveal.func_74778_a("branch_icon", branch.getIconItemPath());
        reveal.func_74780_a("chance_percent", clan.getChancePercent());
        reveal.func_74780_a("branch_chance_percent", branch.getChancePercent());
        reveal.func_74757_a("success", true);
        reveal.func_74772_a("seed", seed);
        reveal.func_74768_a("duration_ticks", getRevealDurationTicks("clan"));
        reveal.func_218657_a("options", options == null ? new ListNBT() : options.func_74737_b());
        IceeMenuNetwork.sendRollReveal(player, reveal);
    }

    /**
     * Validates the rolled results, wraps them with a new random UUID id, the count, the tutorial
     * flag, a batch seed and timing, stores a copy under the clan key and sends the first reveal.
     * Writing the key replaces any existing clan batch, so callers check for pending work first.
     */
    private static CompoundNBT beginPendingClanBatch(ServerPlayerEntity player, ListNBT results,
                                                     int count, boolean tutorial) {
        validateBatchCreation(player, results, count, "clan");
        CompoundNBT batch = new CompoundNBT();
        batch.func_74778_a("id", UUID.randomUUID().toString());
        batch.func_74768_a("count", count);
        batch.func_74757_a("tutorial", tutorial);
        batch.func_74772_a("batch_seed", RANDOM.nextLong());
        batch.func_74772_a("created_game_time", getGameTime(player));
        batch.func_74772_a("last_reveal_game_time", getGameTime(player));
        batch.func_218657_a("results", results.func_74737_b());
        ShinobiDnaService.getData(player).func_218657_a(PENDING_CLAN_BATCH_KEY, batch.func_74737_b());
        sendClanBatchReveal(player, batch);
        return batch;
    }

    /**
     * Returns the stored count whether or not a reveal was sent, or 0 when no batch exists. A
     * forced call always resends and stamps the new reveal time; an unforced call is throttled by
     * CLAN_BATCH_RESEND_TICKS.
     */
    private static int resendPendingClanBatchReveal(ServerPlayerEntity player, boolean force) {
        ServerPlayerEntity checkedPlayer = requirePlayer(player, "clan batch reveal resend");
        CompoundNBT data = ShinobiDnaService.getData(checkedPlayer);
        CompoundNBT batch = data.func_74775_l(PENDING_CLAN_BATCH_KEY);
        if (batch.isEmpty()) {
            return 0;
        }

        // Validation runs even on a throttled call, so a corrupt batch throws instead of returning
        // a count.
        validateBatch(checkedPlayer, batch, "clan", "resend");
        long now = getGameTime(checkedPlayer);
        // Example: last reveal at 500, now 560 and no force gives a gap of 60, under 100, so the
        // count returns without sending.
        if (!force && now - batch.func_74763_f("last_reveal_game_time") < CLAN_BATCH_RESEND_TICKS) {
            return batch.func_74762_e("count");
        }

        batch.func_74772_a("last_reveal_game_time", now);
        // The updated timestamp is written back under the key, so the throttle survives in the
        // player's data.
        data.func_218657_a(PENDING_CLAN_BATCH_KEY, batch.func_74737_b());
        sendClanBatchReveal(checkedPlayer, batch);
        return batch.func_74762_e("count");
    }

    /**
     * A clan batch reveal carries the whole batch, results included, under the type clan_batch.
     */
    private static void sendClanBatchReveal(ServerPlayerEntity player, CompoundNBT batch) {
        CompoundNBT reveal = copyValidBatchForReveal(player, batch, "clan");
        reveal.func_74778_a("type", "clan_batch");
        IceeMenuNetwork.sendRollReveal(player, reveal);
    }

    /**
     * Mirrors the clan batch without the tutorial flag; the sword reveal additionally attaches the
     * sword option list.
     */
    private static CompoundNBT beginPendingSwordBatch(ServerPlayerEntity player, ListNBT results,
                                                      int count) {
        validateBatchCreation(player, results, count, "sword");
        CompoundNBT batch = new CompoundNBT();
        batch.func_74778_a("id", UUID.randomUUID().toString());
        batch.func_74768_a("count", count);
        batch.func_74772_a("batch_seed", RANDOM.nextLong());
        batch.func_74772_a("created_game_time", getGameTime(player));
        batch.func_74772_a("last_reveal_game_time", getGameTime(player));
        batch.func_218657_a("results", results.func_74737_b());
        ShinobiDnaService.getData(player).func_218657_a(PENDING_SWORD_BATCH_KEY, batch.func_74737_b());
        sendSwordBatchReveal(player, batch);
        return batch;
    }

    /**
     * Uses the same throttle logic as clans, with SWORD_BATCH_RESEND_TICKS.
     */
    private static int resendPendingSwordBatchReveal(ServerPlayerEntity player, boolean force) {
        ServerPlayerEntity checkedPlayer = requirePlayer(player, "sword batch reveal resend");
        CompoundNBT data = ShinobiDnaService.getData(checkedPlayer);
        CompoundNBT batch = data.func_74775_l(PENDING_SWORD_BATCH_KEY);
        if (batch.isEmpty()) {
            return 0;
        }

        validateBatch(checkedPlayer, batch, "sword", "resend");
        long now = getGameTime(checkedPlayer);
        if (!force && now - batch.func_74763_f("last_reveal_game_time") < SWORD_BATCH_RESEND_TICKS) {
            return batch.func_74762_e("count");
        }

        batch.func_74772_a("last_reveal_game_time", now);
        data.func_218657_a(PENDING_SWORD_BATCH_KEY, batch.func_74737_b());
        sendSwordBatchReveal(checkedPlayer, batch);
        return batch.func_74762_e("count");
    }

    private static void sendSwordBatchReveal(ServerPlayerEntity player, CompoundNBT batch) {
        CompoundNBT reveal = copyValidBatchForReveal(player, batch, "sword");
        reveal.func_74778_a("type", "sword_batch");
        reveal.func_218657_a("options", createSwordOptionsSnapshot());
        IceeMenuNetwork.sendRollReveal(player, reveal);
    }

    /**
     * Besides the shared checks, enforces the Sage Mode size cap and fully validates the assembled
     * batch before storing it, so a batch that fails validation is never saved or revealed.
     */
    private static CompoundNBT beginPendingSageModeBatch(ServerPlayerEntity player,
                                                         ListNBT results,
                                                         int count) {
        validateBatchCreation(player, results, count, "sage mode");
        if (count > MAX_SAGE_MODE_BATCH_SIZE) {
            throw new IllegalArgumentException("Sage Mode batch count exceeds "
                    + MAX_SAGE_MODE_BATCH_SIZE + ": " + count + ".");
        }
        CompoundNBT batch = new CompoundNBT();
        batch.func_74778_a("id", UUID.randomUUID().toString());
        batch.func_74768_a("count", count);
        batch.func_74772_a("batch_seed", RANDOM.nextLong());
        batch.func_74772_a("created_game_time", getGameTime(player));
        batch.func_74772_a("last_reveal_game_time", getGameTime(player));
        batch.func_218657_a("results", results.func_74737_b());
        validateBatch(player, batch, "sage mode", "creation");
        ShinobiDnaService.getData(player)
                .func_218657_a(PENDING_SAGE_MODE_BATCH_KEY, batch.func_74737_b());
        sendSageModeBatchReveal(player, batch);
        return batch;
    }

    /**
     * Unlike the clan and sword versions, the throttle applies only while the clock has not gone
     * backwards. With the last reveal at 5000 and now at 200, now >= lastReveal is false, so the
     * reveal is resent and the timestamp is reset to 200.
     */
    private static int resendPendingSageModeBatchReveal(ServerPlayerEntity player,
                                                        boolean force) {
        ServerPlayerEntity checkedPlayer = requirePlayer(player,
                "Sage Mode batch reveal resend");
        CompoundNBT data = ShinobiDnaService.getData(checkedPlayer);
        CompoundNBT batch = data.func_74775_l(PENDING_SAGE_MODE_BATCH_KEY);
        if (batch.isEmpty()) {
            return 0;
        }

        validateBatch(checkedPlayer, batch, "sage mode", "resend");
        long now = getGameTime(checkedPlayer);
        long lastReveal = batch.func_74763_f("last_reveal_game_time");
        if (!force && now >= lastReveal
                && now - lastReveal < SAGE_MODE_BATCH_RESEND_TICKS) {
            return batch.func_74762_e("count");
        }

        batch.func_74772_a("last_reveal_game_time", now);
        data.func_218657_a(PENDING_SAGE_MODE_BATCH_KEY,
                batch.func_74737_b());
        sendSageModeBatchReveal(checkedPlayer, batch);
        return batch.func_74762_e("count");
    }

    private static void sendSageModeBatchReveal(ServerPlayerEntity player,
                                                CompoundNBT batch) {
        CompoundNBT reveal = copyValidBatchForReveal(player, batch,
                "sage mode");
        reveal.func_74778_a("type", REVEAL_TYPE_SAGE_MODE_BATCH);
        reveal.func_218657_a("options", createSageModeOptionsSnapshot());
        IceeMenuNetwork.sendRollReveal(player, reveal);
    }

    /**
     * Checks the freshly rolled list before a batch record is built: a player is present, the
     * results are non-null and non-empty, the count is positive, and there is one result per
     * counted card.
     */
    private static void validateBatchCreation(ServerPlayerEntity player, ListNBT results, int count, String type) {
        if (player == null) {
            throw new IllegalArgumentException(type + " batch roll requires a server player.");
        }

        if (results == null) {
            throw new IllegalArgumentException(type + " batch roll requires result data.");
        }

        if (count <= 0) {
            throw new IllegalArgumentException(type + " batch roll requires a positive count.");
        }

        if (results.isEmpty()) {
            throw new IllegalArgumentException(type + " batch roll requires at least one result.");
        }

        if (results.size() != count) {
            throw new IllegalArgumentException(type + " batch roll result count does not match requested count.");
        }
    }

    /**
     * Validates the batch and returns a copy, so the reveal can set a type field without changing
     * the stored batch.
     */
    private static CompoundNBT copyValidBatchForReveal(ServerPlayerEntity player, CompoundNBT batch, String type) {
        validateBatch(player, batch, type, "reveal");
        return batch.func_74737_b();
    }

    /**
     * Loads the batch under the key, validates it for a claim and requires its id to equal the
     * requested one. An absent batch fails validation as missing data, and an id from an earlier
     * batch fails the mismatch check.
     */
    private static CompoundNBT requirePendingBatchForClaim(ServerPlayerEntity player,
                                                           CompoundNBT data,
                                                           String batchKey,
                                                           String batchId,
                                                           String type) {
        if (data == null) {
            throw new IllegalStateException(type + " batch claim requires player DNA data.");
        }

        CompoundNBT batch = data.func_74775_l(batchKey);
        validateBatch(player, batch, type, "claim");
        // The requested id has already been trimmed, while the stored id is compared exactly as
        // saved.
        if (!batchId.equals(batch.func_74779_i("id"))) {
            throw new IllegalStateException(type + " batch claim id mismatch: requested "
                    + batchId + " but pending " + batch.func_74779_i("id") + ".");
        }

        return batch;
    }

    /**
     * Shape check shared by every batch operation. It requires typed fields for id, count, seed,
     * timing and results (plus the tutorial byte for clans), a non-empty id, a positive count, and
     * a results list whose size equals count. Numeric fields accept any numeric tag here; Sage
     * Mode batches then pass the stricter payload check, which demands exact int and long types.
     */
    private static void validateBatch(ServerPlayerEntity player, CompoundNBT batch,
                                      String type, String operation) {
        if (player == null) {
            throw new IllegalArgumentException(type + " batch " + operation + " requires a server player.");
        }

        if (batch == null || batch.isEmpty()) {
            throw new IllegalStateException(type + " batch " + operation + " requires pending batch data.");
        }

        requireBatchField(batch, "id", TAG_STRING, type, operation);
        requireBatchField(batch, "count", TAG_ANY_NUMERIC, type, operation);
        if ("clan".equals(type)) {
            requireBatchField(batch, "tutorial", TAG_BYTE, type, operation);
        }
        requireBatchField(batch, "batch_seed", TAG_ANY_NUMERIC, type, operation);
        requireBatchField(batch, "created_game_time", TAG_ANY_NUMERIC, type, operation);
        requireBatchField(batch, "last_reveal_game_time", TAG_ANY_NUMERIC, type, operation);
        requireBatchField(batch, "results", TAG_LIST, type, operation);

        String batchId = batch.func_74779_i("id");
        if (batchId.isEmpty()) {
            throw new IllegalStateException(type + " batch " + operation + " has an empty id.");
        }

        int count = batch.func_74762_e("count");
        if (count <= 0) {
            throw new IllegalStateException(type + " batch " + operation + " has a non-positive count.");
        }

        // Reading results as a compound list yields an empty list when the elements are of another
        // type, so such data fails the emptiness check.
        ListNBT results = batch.func_150295_c("results", TAG_COMPOUND);
        if (results.isEmpty()) {
            throw new IllegalStateException(type + " batch " + operation + " has no result entries.");
        }

        if (results.size() != count) {
            throw new IllegalStateException(type + " batch " + operation
                    + " result count does not match stored count.");
        }

        if ("sage mode".equals(type)) {
            validateSageModeBatchPayload(batch);
        }
    }

    /**
     * Uses the typed presence check, so a key holding the wrong tag type counts as missing.
     */
    private static void requireBatchField(CompoundNBT batch, String key, int tagType,
                                          String type, String operation) {
        if (!batch.func_150297_b(key, tagType)) {
            throw new IllegalStateException(type + " batch " + operation
                    + " is missing field '" + key + "'.");
        }
    }

    /**
     * Deep check of a saved Sage Mode batch: exact field types, a canonical UUID id, the size cap
     * and non-negative times. For every card it requires the full field set, an index equal to the
     * card's position, a claimed byte of 0 or 1, and display, rarity, icon and chance that match
     * the current table entry. At least one card must remain unclaimed.
     */
    private static void validateSageModeBatch(CompoundNBT batch,
                                              ListNBT results,
                                              int count,
                                              String operation) {
        requireBatchField(batch, "count", TAG_INT, "sage mode", operation);
        requireBatchField(batch, "batch_seed", TAG_LONG, "sage mode", operation);
        requireBatchField(batch, "created_game_time", TAG_LONG, "sage mode", operation);
        requireBatchField(batch, "last_reveal_game_time", TAG_LONG, "sage mode", operation);
        requireCanonicalBatchId(batch.func_74779_i("id"),
                "saved Sage Mode batch " + operation);

        // The cap is checked on stored data as well, so a saved batch larger than
        // MAX_SAGE_MODE_BATCH_SIZE is rejected even if it was written elsewhere.
        if (count > MAX_SAGE_MODE_BATCH_SIZE) {
            throw new IllegalStateException("Sage Mode batch " + operation
                    + " exceeds maximum count " + MAX_SAGE_MODE_BATCH_SIZE + ".");
        }
        // Negative timestamps count as corrupt timing, since world game time starts at zero.
        if (batch.func_74763_f("created_game_time") < 0L
                || batch.func_74763_f("last_reveal_game_time") < 0L) {
            throw new IllegalStateException("Sage Mode batch " + operation
                    + " contains invalid timing data.");
        }
        // A list whose element type is not compound is rejected explicitly.
        if (results.func_230528_d__() != TAG_COMPOUND) {
            throw new IllegalStateException("Sage Mode batch " + operation
                    + " results must be compound tags.");
        }

        Set<Integer> indices = new HashSet<>();
        boolean hasUnclaimed = false;
        for (int i = 0; i < results.size(); i++) {
            CompoundNBT entry = results.func_150305_b(i);
            requireBatchField(entry, "index", TAG_INT, "sage mode result", operation);
            requireBatchField(entry, "result_id", TAG_STRING, "sage mode result", operation);
            requireBatchField(entry, "display", TAG_STRING, "sage mode result", operation);
            requireBatchField(entry, "rarity", TAG_STRING, "sage mode result", operation);
            requireBatchField(entry, "icon", TAG_STRING, "sage mode result", operation);
            requireBatchField(entry, "chance_percent", TAG_DOUBLE, "sage mode result", operation);
            requireBatchField(entry, "seed", TAG_LONG, "sage mode result", operation);
            requireBatchField(entry, "claimed", TAG_BYTE, "sage mode result", operation);

            int index = entry.func_74762_e("index");
            // The index must equal its list position, which already excludes duplicates and
            // out-of-range values; the set check keeps that explicit. For count 3 the indices must
            // be exactly 0, 1 and 2 in that order.
            if (index < 0 || index >= count || index != i || !indices.add(index)) {
                throw new IllegalStateException("Sage Mode batch " + operation
                        + " contains an invalid or duplicate result index " + index + ".");
            }

            byte claimed = entry.func_74771_c("claimed");
            if (claimed != 0 && claimed != 1) {
                throw new IllegalStateException("Sage Mode batch " + operation
                        + " contains a non-boolean claimed flag.");
            }
            // Tracks whether any card can still be claimed; an all-claimed batch is removed on its
            // last claim.
            hasUnclaimed |= claimed == 0;

            SageModeRollDefinition definition = requireSageModeDefinition(
                    entry.func_74779_i("result_id"),
                    "Sage Mode batch " + operation + " index " + index);
            // Chance is compared within PERCENT_EPSILON and the strings exactly, so a table edit
            // that changes any of them makes earlier saved batches fail validation.
            if (!definition.getDisplayName().equals(entry.func_74779_i("display"))
                    || !definition.getRarity().getDisplayName().equals(entry.func_74779_i("rarity"))
                    || !definition.getIconItemPath().equals(entry.func_74779_i("icon"))
                    || !samePercent(definition.getChancePercent(), entry.func_74769_h("chance_percent"))) {
                throw new IllegalStateException("Sage Mode batch " + operation
                        + " index " + index + " does not match its canonical result definition.");
            }
        }

        // A stored batch with no unclaimed card cannot be claimed or cleared by the claim path, so
        // it counts as corrupt.
        if (!hasUnclaimed) {
            throw new IllegalStateException("Sage Mode batch " + operation
                    + " cannot remain pending after every card is claimed.");
        }
    }

    /**
     * Package-visible entry point that checks the top-level fields, count and list size before the
     * per-card validation. hasPendingSageModeBatch and validateBatch both call it.
     */
    static void validateSageModeBatchPayload(CompoundNBT batch) {
        if (batch == null || batch.isEmpty()) {
            throw new IllegalStateException("Sage Mode batch validation requires pending batch data.");
        }

        requireBatchField(batch, "id", TAG_STRING, "sage mode", "validation");
        requireBatchField(batch, "count", TAG_INT, "sage mode", "validation");
        requireBatchField(batch, "batch_seed", TAG_LONG, "sage mode", "validation");
        requireBatchField(batch, "created_game_time", TAG_LONG, "sage mode", "validation");
        requireBatchField(batch, "last_reveal_game_time", TAG_LONG, "sage mode", "validation");
        requireBatchField(batch, "results", TAG_LIST, "sage mode", "validation");

        int count = batch.func_74762_e("count");
        if (count <= 0) {
            throw new IllegalStateException("Sage Mode batch validation has a non-positive count.");
        }

        ListNBT results = batch.func_150295_c("results", TAG_COMPOUND);
        if (results.isEmpty() || results.size() != count) {
            throw new IllegalStateException("Sage Mode batch validation result count does not match stored count.");
        }
        validateSageModeBatch(batch, results, count, "validation");
    }

    /**
     * Throws instead of returning, so every caller can use the result without a null check.
     */
    private static ServerPlayerEntity requirePlayer(ServerPlayerEntity player, String source) {
        if (player == null) {
            throw new IllegalArgumentException(source + " requires a server player.");
        }

        return player;
    }

    /**
     * Trims surrounding whitespace, and the trimmed id is the one compared with the stored id, so
     * " abc " matches abc.
     */
    private static String requireBatchId(String batchId, String source) {
        if (batchId == null || batchId.trim().isEmpty()) {
            throw new IllegalArgumentException(source + " requires a batch id.");
        }

        return batchId.trim();
    }

    /**
     * A canonical id has exactly 36 characters and survives a parse-and-print round trip
     * unchanged. An uppercase UUID parses but prints in lowercase, so it is rejected. Every
     * failure surfaces as an IllegalArgumentException.
     */
    private static String requireCanonicalBatchId(String batchId, String source) {
        String value = requireBatchId(batchId, source);
        if (value.length() != 36) {
            throw new IllegalArgumentException(source + " requires a canonical UUID batch id.");
        }
        try {
            UUID parsed = UUID.fromString(value);
            if (!parsed.toString().equals(value)) {
                throw new IllegalArgumentException(source
                        + " requires a lowercase canonical UUID batch id.");
            }
            return value;
        } catch (IllegalArgumentException malformed) {
            throw new IllegalArgumentException(source
                    + " requires a canonical UUID batch id.", malformed);
        }
    }

    /**
     * Range check against the stored list size; the caller checks the claimed flag separately.
     */
    private static void requireClaimIndex(int index, int resultCount, String type, String batchId) {
        if (index < 0 || index >= resultCount) {
            throw new IllegalArgumentException(type + " batch " + batchId
                    + " claim index " + index + " is outside result count " + resultCount + ".");
        }
    }

    /**
     * A result card holds display data copied from the definition, a per-card seed and a false
     * claimed flag. It also stores item_id, although claims resolve the sword again by result_id.
     */
    private static CompoundNBT createSwordBatchResultTag(int index, SwordDefinition sword) {
        CompoundNBT tag = new CompoundNBT();
        tag.func_74768_a("index", index);
        tag.func_74778_a("result_id", sword.getId());
        tag.func_74778_a("display", sword.getDisplayName());
        tag.func_74778_a("rarity", sword.getRarity().getDisplayName());
        tag.func_74778_a("icon", sword.getIconItemPath());
        tag.func_74778_a("item_id", sword.getItemPath());
        tag.func_74780_a("chance_percent", sword.getChancePercent());
        tag.func_74772_a("seed", RANDOM.nextLong());
        tag.func_74757_a("claimed", false);
        return tag;
    }

    /**
     * Stores both the combined display and the separate clan and branch names and icons, for
     * example display "Uchiha - Itachi" with clan_display Uchiha and branch_display Itachi.
     */
    private static CompoundNBT createClanBatchResultTag(int index, ClanDefinition clan,
                                                        ClanBranchDefinition branch) {
        CompoundNBT tag = new CompoundNBT();
        tag.func_74768_a("index", index);
        tag.func_74778_a("result_id", clan.getId());
        tag.func_74778_a("branch_id", branch.getId());
        tag.func_74778_a("display", formatClanRollDisplay(clan, branch));
        tag.func_74778_a("clan_display", clan.getDisplayName());
        tag.func_74778_a("branch_display", branch.getDisplayName());
        tag.func_74778_a("rarity", clan.getRarity().getDisplayName());
        tag.func_74778_a("icon", clan.getIconItemPath());
        tag.func_74778_a("branch_icon", branch.getIconItemPath());
        tag.func_74780_a("chance_percent", clan.getChancePercent());
        tag.func_74780_a("branch_chance_percent", branch.getChancePercent());
        tag.func_74772_a("seed", RANDOM.nextLong());
        tag.func_74757_a("claimed", false);
        return tag;
    }

    /**
     * Writes exactly the fields validateSageModeBatch requires, with matching types: int index,
     * string fields, double chance, long seed and a claimed byte.
     */
    private static CompoundNBT createSageModeBatchResultTag(
            int index, SageModeRollDefinition definition) {
        CompoundNBT tag = new CompoundNBT();
        tag.func_74768_a("index", index);
        tag.func_74778_a("result_id", definition.getId());
        tag.func_74778_a("display", definition.getDisplayName());
        tag.func_74778_a("rarity", definition.getRarity().getDisplayName());
        tag.func_74778_a("icon", definition.getIconItemPath());
        tag.func_74780_a("chance_percent", definition.getChancePercent());
        tag.func_74772_a("seed", RANDOM.nextLong());
        tag.func_74757_a("claimed", false);
        return tag;
    }

    /**
     * The recombine reveal shows the generic unidentified DNA bottle as the result and the spent
     * DNA as the source, with the cost as source_amount and the chance fixed at 100.
     */
    private static void sendRecombineReveal(ServerPlayerEntity player, DnaDefinition dna, long seed) {
        CompoundNBT reveal = new CompoundNBT();
        reveal.func_74778_a("type", "dna_recombine");
        reveal.func_74778_a("result_id", dna.getId());
        reveal.func_74778_a("display", "Unidentified DNA");
        reveal.func_74778_a("source_display", dna.getDisplayName());
        reveal.func_74778_a("rarity", dna.getRarity().getDisplayName());
        reveal.func_74778_a("icon", "textures/items/iceeramendnabottlebase.png");
        reveal.func_74778_a("source_icon", dna.getIconItemPath());
        reveal.func_74780_a("chance_percent", 100.0D);
        reveal.func_74757_a("success", true);
        reveal.func_74772_a("seed", seed);
        reveal.func_74768_a("source_amount", DNA_RECOMBINE_COST);
        reveal.func_74768_a("duration_ticks", getRevealDurationTicks("dna_recombine"));
        reveal.func_218657_a("options", createDnaOptionsSnapshot());
        IceeMenuNetwork.sendRollReveal(player, reveal);
    }

    /**
     * Injection reveals use the longer duration; every other type, including an unknown or empty
     * one, gets the standard duration.
     */
    private static int getRevealDurationTicks(String type) {
        return "dna_injection".equals(type) ? DNA_INJECTION_REVEAL_DURATION_TICKS : REVEAL_DURATION_TICKS;
    }

    /**
     * Rolls are timed in world game time, and a player without a world throws, so every pending
     * record carries a real timestamp.
     */
    private static long getGameTime(ServerPlayerEntity player) {
        if (player != null && player.field_70170_p != null) {
            return player.field_70170_p.func_82737_E();
        }

        throw new IllegalArgumentException("Roll state timing requires a server player in a world.");
    }

    /**
     * Weighted pick by cumulative sum: a needle in [0, 100) is compared against running totals in
     * table order. In the DNA table, a needle of 62.3 passes the five 12.4 entries (cumulative
     * 62.0) and lands on boil (86.0). If rounding leaves the total at or below the needle, the
     * last entry is returned. Branch tables are drawn the same way, since each also sums to 100.
     */
    private static <T extends RollDefinition> T roll(List<T> table) {
        double needle = RANDOM.nextDouble() * TOTAL_PERCENT;
        double cursor = 0.0D;
        for (T entry : table) {
            cursor += entry.getChancePercent();
            if (needle < cursor) {
                return entry;
            }
        }

        return table.get(table.size() - 1);
    }

    /**
     * Draws one percentile and resolves it through the public selector, which also rejects
     * out-of-range values.
     */
    private static SageModeRollDefinition rollSageModeDefinition() {
        return selectSageModeDefinition(RANDOM.nextDouble()
                * TOTAL_PERCENT);
    }

    /**
     * Resolves one cumulative percentile in [0, 100) to its Sage Mode
     * definition.
     */
    public static SageModeRollDefinition selectSageModeDefinition(
            double percentile) {
        // NaN and the infinities are rejected explicitly, because comparisons with NaN are always
        // false and would otherwise fall through to the exception below.
        if (Double.isNaN(percentile) || Double.isInfinite(percentile)
                || percentile < 0.0D || percentile >= TOTAL_PERCENT) {
            throw new IllegalArgumentException(
                    "Sage Mode roll percentile must be finite and in [0, 100): "
                            + percentile + ".");
        }

        // Cumulative bounds are 60, 85, 95, 99 and 100. A percentile of 59.99 gives the imperfect
        // toad, 60.0 or 84.99 the snake, 95.0 Hashirama and 99.5 the dragon.
        double cursor = 0.0D;
        for (SageModeRollDefinition definition : SAGE_MODES) {
            cursor += definition.getChancePercent();
            if (percentile < cursor) {
                return definition;
            }
        }

        // Reached only when the cumulative total stays at or below the percentile; unlike roll,
        // there is no fallback to the last entry.
        throw new IllegalStateException(
                "Canonical Sage Mode roll table did not resolve percentile "
                        + percentile + ".");
    }

    /**
     * Sums chances per rarity in the fixed order Common through Mythic and emits one tag for each
     * rarity that has any weight, together with a comma-joined list of its entries. For clans this
     * gives Common 64.5, Uncommon 25.5, Rare 7, Legendary 2 and Mythic 1; Epic has no entries and
     * is skipped.
     */
    private static ListNBT createRarityOddsSnapshot(List<? extends RollDefinition> table) {
        ListNBT list = new ListNBT();
        if (table == null || table.isEmpty()) {
            return list;
        }

        ShinobiRollRarity[] order = new ShinobiRollRarity[] {
                ShinobiRollRarity.COMMON,
                ShinobiRollRarity.UNCOMMON,
                ShinobiRollRarity.RARE,
                ShinobiRollRarity.EPIC,
                ShinobiRollRarity.LEGENDARY,
                ShinobiRollRarity.MYTHIC
        };

        for (ShinobiRollRarity rarity : order) {
            double percent = 0.0D;
            for (RollDefinition entry : table) {
                if (entry.getRarity() == rarity) {
                    percent += entry.getChancePercent();
                }
            }

            // Rarities whose summed weight is within PERCENT_EPSILON of zero are left out of the
            // snapshot.
            if (percent > PERCENT_EPSILON) {
                CompoundNBT tag = new CompoundNBT();
                tag.func_74778_a("rarity", rarity.getDisplayName());
                // A total within PERCENT_EPSILON of 100 is written as exactly 100. The seven equal
                // sword shares sum to a near-100 double and so show as a single 100 percent
                // Legendary row.
                tag.func_74780_a("chance_percent", samePercent(percent, TOTAL_PERCENT)
                        ? TOTAL_PERCENT : percent);
                tag.func_74778_a("contents", joinRarityContents(table, rarity));
                list.add(tag);
            }
        }

        return list;
    }

    /**
     * Joins the entry labels for one rarity in table order; Common DNA, for example, gives "Fire
     * DNA, Lightning DNA, Water DNA, Earth DNA, Wind DNA".
     */
    private static String joinRarityContents(List<? extends RollDefinition> table,
                                             ShinobiRollRarity rarity) {
        StringBuilder contents = new StringBuilder();
        for (RollDefinition entry : table) {
            if (entry.getRarity() != rarity) {
                continue;
            }

            if (contents.length() > 0) {
                contents.append(", ");
            }

            contents.append(formatRarityContent(entry));
        }

        return contents.toString();
    }

    /**
     * A clan with more than one branch lists its branches in parentheses, as in "Uzumaki (Red
     * Hair, Naruto)"; every other entry uses its display name alone.
     */
    private static String formatRarityContent(RollDefinition entry) {
        if (entry instanceof ClanDefinition) {
            ClanDefinition clan = (ClanDefinition) entry;
            List<ClanBranchDefinition> branches = clan.getBranches();
            if (branches.size() > 1) {
                StringBuilder value = new StringBuilder(clan.getDisplayName()).append(" (");
                for (int i = 0; i < branches.size(); i++) {
                    if (i > 0) {
                        value.append(", ");
                    }
                    value.append(branches.get(i).getDisplayName());
                }
                return value.append(")").toString();
            }
        }

        return entry.getDisplayName();
    }

    /**
     * These lookups return null for null or unknown ids; the require variants below turn that null
     * into an IllegalStateException naming the caller's source.
     */
    private static NatureDefinition getNatureDefinition(String natureId) {
        if (natureId == null) {
            return null;
        }

        for (NatureDefinition nature : NATURES) {
            if (nature.getId().equals(natureId)) {
                return nature;
            }
        }

        return null;
    }

    private static ClanDefinition getClanDefinition(String clanId) {
        if (clanId == null) {
            return null;
        }

        for (ClanDefinition clan : CLANS) {
            if (clan.getId().equals(clanId)) {
                return clan;
            }
        }

        return null;
    }

    private static SwordDefinition getSwordDefinition(String swordId) {
        if (swordId == null) {
            return null;
        }

        for (SwordDefinition sword : SWORDS) {
            if (sword.getId().equals(swordId)) {
                return sword;
            }
        }

        return null;
    }

    private static SageModeRollDefinition getSageModeDefinition(String requirementId) {
        if (requirementId == null) {
            return null;
        }

        for (SageModeRollDefinition definition : SAGE_MODES) {
            if (definition.getId().equals(requirementId)) {
                return definition;
            }
        }

        return null;
    }

    private static NatureDefinition requireNatureDefinition(String natureId, String source) {
        NatureDefinition nature = getNatureDefinition(natureId);
        if (nature == null) {
            throw new IllegalStateException(source + " references unknown nature result_id "
                    + natureId + ".");
        }

        return nature;
    }

    private static DnaDefinition requireDnaDefinition(String dnaId, String source) {
        DnaDefinition dna = getDnaDefinition(dnaId);
        if (dna == null) {
            throw new IllegalStateException(source + " references unknown DNA result_id "
                    + dnaId + ".");
        }

        return dna;
    }

    private static ClanDefinition requireClanDefinition(String clanId, String source) {
        ClanDefinition clan = getClanDefinition(clanId);
        if (clan == null) {
            throw new IllegalStateException(source + " references unknown clan result_id "
                    + clanId + ".");
        }

        return clan;
    }

    private static SwordDefinition requireSwordDefinition(String swordId, String source) {
        SwordDefinition sword = getSwordDefinition(swordId);
        if (sword == null) {
            throw new IllegalStateException(source + " references unknown sword result_id "
                    + swordId + ".");
        }

        return sword;
    }

    private static SageModeRollDefinition requireSageModeDefinition(String requirementId,
                                                                    String source) {
        SageModeRollDefinition definition = getSageModeDefinition(requirementId);
        if (definition == null) {
            throw new IllegalStateException(source + " references unknown Sage Mode result_id "
                    + requirementId + ".");
        }

        return definition;
    }

    /**
     * Ids without a colon get the iceeramen namespace. The registry answers unknown ids with air,
     * so both null and air count as unknown.
     */
    private static Item requireItem(String itemPath, String source) {
        if (itemPath == null || itemPath.isEmpty()) {
            throw new IllegalStateException(source + " is missing an item path.");
        }

        ResourceLocation id = itemPath.indexOf(':') >= 0
                ? new ResourceLocation(itemPath)
                : new ResourceLocation("iceeramen", itemPath);
        Item item = ForgeRegistries.ITEMS.getValue(id);
        if (item == null || item == Items.field_190931_a) {
            throw new IllegalStateException(source + " references unknown item " + id + ".");
        }

        return item;
    }

    /**
     * Pins the Sage Mode table to an exact order of five ids and requires SageModeSystem to define
     * exactly five modes. Each roll entry must wrap the very same SageModeSystem definition object
     * and agree with it on display name and unlock. It must also match the live jutsu
     * requirement's primary unlock and icon texture, so the roll icon and the jutsu icon stay the
     * same.
     */
    private static void validateSageModeTable() {
        List<String> expectedOrder = Arrays.asList(
                "sage_imperfect_toad",
                "sage_snake",
                "sage_perfect_toad",
                "sage_hashirama",
                "sage_dragon");
        if (SAGE_MODES.size() != expectedOrder.size()
                || SageModeSystem.definitions().size() != expectedOrder.size()) {
            throw new IllegalStateException("Canonical Sage Mode roll table must contain exactly five released definitions.");
        }

        Set<String> ids = new HashSet<>();
        for (int i = 0; i < SAGE_MODES.size(); i++) {
            SageModeRollDefinition rollDefinition = SAGE_MODES.get(i);
            String expectedId = expectedOrder.get(i);
            if (!expectedId.equals(rollDefinition.getId())) {
                throw new IllegalStateException("Canonical Sage Mode roll table entry "
                        + i + " must be " + expectedId + " but was "
                        + rollDefinition.getId() + ".");
            }
            if (!ids.add(rollDefinition.getId())) {
                throw new IllegalStateException("Canonical Sage Mode roll table contains duplicate requirement "
                        + rollDefinition.getId() + ".");
            }

            SageModeSystem.Definition modeDefinition = SageModeSystem.requireDefinition(
                    rollDefinition.getId());
            // Compared by reference, so the entry must hold the same instance that SageModeSystem
            // returns for the id.
            if (modeDefinition != rollDefinition.getModeDefinition()
                    || !modeDefinition.getDisplayName().equals(rollDefinition.getDisplayName())
                    || !modeDefinition.getUnlockId().equals(rollDefinition.getUnlockId())) {
                throw new IllegalStateException("Sage Mode roll definition "
                        + rollDefinition.getId() + " drifted from SageModeSystem.");
            }

            JutsuRequirement requirement = JutsuRequirementRegistry.get(rollDefinition.getId());
            if (requirement == null
                    || !modeDefinition.getUnlockId().equals(requirement.getPrimaryUnlock())
                    || !rollDefinition.getIconItemPath().equals(requirement.getIconTexturePath())) {
                throw new IllegalStateException("Sage Mode roll definition "
                        + rollDefinition.getId()
                        + " does not match its canonical live requirement unlock/icon.");
            }
        }
    }

    /**
     * Rejects an empty table, checks each entry, and requires the chances to sum to 100 within
     * PERCENT_EPSILON. The error shows the actual total to four places, for example 99.5000%.
     */
    private static void validateTable(String name, List<? extends RollDefinition> table) {
        if (table == null || table.isEmpty()) {
            throw new IllegalStateException("Invalid " + name + " roll table: table cannot be empty.");
        }

        double total = 0.0D;
        for (RollDefinition entry : table) {
            validateRollEntry(name, entry);
            total += entry.getChancePercent();
        }

        if (!samePercent(total, TOTAL_PERCENT)) {
            throw new IllegalStateException("Invalid " + name + " roll table: "
                    + formatPercent(total) + ", expected " + formatPercent(TOTAL_PERCENT) + ".");
        }
    }

    /**
     * Each entry needs a non-blank id and display name, a rarity, a finite positive chance and a
     * non-blank icon. An icon that looks like a texture path must also exist as a classpath
     * resource.
     */
    private static void validateRollEntry(String tableName, RollDefinition entry) {
        if (entry == null) {
            throw new IllegalStateException("Invalid " + tableName + " roll table: null entry.");
        }

        requireNonEmpty(entry.getId(), tableName + " roll id");
        requireNonEmpty(entry.getDisplayName(), tableName + " roll display name");
        if (entry.getRarity() == null) {
            throw new IllegalStateException(tableName + " roll " + entry.getId() + " is missing rarity.");
        }

        double chancePercent = entry.getChancePercent();
        if (Double.isNaN(chancePercent) || Double.isInfinite(chancePercent) || chancePercent <= 0.0D) {
            throw new IllegalStateException(tableName + " roll " + entry.getId()
                    + " has invalid chance percent " + chancePercent + ".");
        }

        String iconPath = requireNonEmpty(entry.getIconItemPath(),
                tableName + " roll " + entry.getId() + " icon");
        if (isTextureIconPath(iconPath)) {
            validateTextureIconResource(tableName + " roll " + entry.getId(), iconPath);
        }
    }

    /**
     * Blank values count as empty, and the trimmed value is returned.
     */
    private static String requireNonEmpty(String value, String source) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalStateException(source + " cannot be empty.");
        }

        return value.trim();
    }

    /**
     * Leading and trailing spaces are ignored, so " textures/x.png" still counts as a texture
     * path.
     */
    private static boolean isTextureIconPath(String iconPath) {
        if (iconPath == null) {
            return false;
        }

        String normalized = iconPath.trim();
        return normalized.startsWith(TEXTURE_ICON_PREFIX)
                || normalized.contains(NAMESPACED_TEXTURE_ICON_MARKER);
    }

    /**
     * Maps the icon to its asset path on the classpath, so textures/items/clansymbolhyuga.png is
     * looked up as assets/iceeramen/textures/items/clansymbolhyuga.png. The system loader is used
     * when the class has no loader.
     */
    private static void validateTextureIconResource(String source, String iconPath) {
        ResourceLocation texture = iconPath.indexOf(':') >= 0
                ? new ResourceLocation(iconPath)
                : new ResourceLocation("iceeramen", iconPath);
        String resourcePath = "assets/" + texture.func_110624_b() + "/" + texture.func_110623_a();

        ClassLoader loader = ShinobiRollService.class.getClassLoader();
        URL resource = loader == null
                ? ClassLoader.getSystemResource(resourcePath)
                : loader.getResource(resourcePath);

        if (resource == null) {
            throw new IllegalStateException(source + " references missing texture icon "
                    + texture + ".");
        }
    }

    /**
     * Symmetric absolute-difference comparison within PERCENT_EPSILON; 99.99995 and 100 count as
     * equal.
     */
    private static boolean samePercent(double left, double right) {
        return Math.abs(left - right) <= PERCENT_EPSILON;
    }

    /**
     * Formats with four decimal places and a percent sign, independent of the server locale: 100
     * becomes 100.0000%.
     */
    private static String formatPercent(double percent) {
        return String.format(Locale.ROOT, "%.4f%%", percent);
    }

    /**
     * Shows only the clan name when there is no branch or the branch has the same name (Nara with
     * branch Nara gives Nara); otherwise it gives "clan - branch", such as "Hashirama Senju -
     * Wood".
     */
    private static String formatClanRollDisplay(ClanDefinition clan, ClanBranchDefinition branch) {
        if (clan == null) {
            throw new IllegalArgumentException("Cannot format a null clan roll.");
        }

        if (branch == null || branch.getDisplayName().equals(clan.getDisplayName())) {
            return clan.getDisplayName();
        }

        return clan.getDisplayName() + " - " + branch.getDisplayName();
    }

    /**
     * Factory used both in the table literals and for ClanDefinition's default branch.
     */
    private static ClanBranchDefinition branch(String id, String displayName, double chancePercent,
                                               String unlockId, String iconItemPath) {
        return new ClanBranchDefinition(id, displayName, chancePercent, unlockId, iconItemPath);
    }

    /**
     * Common base for every table entry, holding id, display name, rarity, chance, unlock id and
     * icon path, plus the option tag sent to clients. The private constructor limits subclasses to
     * the nested classes of this file. A null icon path is stored as empty, which
     * validateRollEntry then rejects as blank.
     */
    public abstract static class RollDefinition {
        private final String id;
        private final String displayName;
        private final ShinobiRollRarity rarity;
        private final double chancePercent;
        private final String unlockId;
        private final String iconItemPath;

        private RollDefinition(String id, String displayName, ShinobiRollRarity rarity,
                               double chancePercent, String unlockId, String iconItemPath) {
            this.id = id;
            this.displayName = displayName;
            this.rarity = rarity;
            this.chancePercent = chancePercent;
            this.unlockId = unlockId;
            this.iconItemPath = iconItemPath == null ? "" : iconItemPath;
        }

        public String getId() {
            return id;
        }

        public String getDisplayName() {
            return displayName;
        }

        public ShinobiRollRarity getRarity() {
            return rarity;
        }

        public double getChancePercent() {
            return chancePercent;
        }

        public String getUnlockId() {
            return unlockId;
        }

        public String getIconItemPath() {
            return iconItemPath;
        }

        /**
         * Base option tag; the subclasses add their own fields on top of it.
         */
        protected CompoundNBT toOptionTag() {
            CompoundNBT tag = new CompoundNBT();
            tag.func_74778_a("id", id);
            tag.func_74778_a("display", displayName);
            tag.func_74778_a("rarity", rarity.getDisplayName());
            tag.func_74780_a("chance_percent", chancePercent);
            tag.func_74778_a("unlock_id", unlockId);
            tag.func_74778_a("icon", iconItemPath);
            return tag;
        }
    }

    /**
     * Natures are always Common. Extra unlocks are wrapped as unmodifiable, and null becomes an
     * empty list, so grantNature can iterate without a check.
     */
    public static final class NatureDefinition extends RollDefinition {
        private final List<String> extraUnlocks;

        private NatureDefinition(String id, String displayName, double chancePercent,
                                 String unlockId, List<String> extraUnlocks, String iconItemPath) {
            super(id, displayName, ShinobiRollRarity.COMMON, chancePercent,
                    unlockId, iconItemPath);
            this.extraUnlocks = extraUnlocks == null
                    ? Collections.<String>emptyList()
                    : Collections.unmodifiableList(extraUnlocks);
        }

        public List<String> getExtraUnlocks() {
            return extraUnlocks;
        }
    }

    /**
     * The basic-nature flag is true only for the five elemental DNA entries in the table.
     */
    public static final class DnaDefinition extends RollDefinition {
        private final boolean basicNature;

        private DnaDefinition(String id, String displayName, ShinobiRollRarity rarity,
                              double chancePercent, boolean basicNature,
                              String unlockId, String iconItemPath) {
            super(id, displayName, rarity, chancePercent,
                    unlockId, iconItemPath);
            this.basicNature = basicNature;
        }

        public boolean isBasicNature() {
            return basicNature;
        }
    }

    /**
     * Swords have an empty unlock id and use their item path as the icon, so their option tags
     * also carry item_id.
     */
    public static final class SwordDefinition extends RollDefinition {
        private final String itemPath;

        private SwordDefinition(String id, String displayName, double chancePercent,
                                String itemPath) {
            super(id, displayName, ShinobiRollRarity.LEGENDARY, chancePercent,
                    "", itemPath);
            this.itemPath = itemPath == null ? "" : itemPath;
        }

        public String getItemPath() {
            return itemPath;
        }

        @Override
        protected CompoundNBT toOptionTag() {
            CompoundNBT tag = super.toOptionTag();
            tag.func_74778_a("item_id", itemPath);
            return tag;
        }
    }

    /**
     * Takes id, display name and unlock from the SageModeSystem definition and only adds rarity,
     * chance and icon. The first constructor resolves that definition through
     * SageModeSystem.requireDefinition by requirement id.
     */
    public static final class SageModeRollDefinition extends RollDefinition {
        private final SageModeSystem.Definition modeDefinition;

        private SageModeRollDefinition(String requirementId, ShinobiRollRarity rarity,
                                       double chancePercent, String iconItemPath) {
            this(SageModeSystem.requireDefinition(requirementId), rarity,
                    chancePercent, iconItemPath);
        }

        private SageModeRollDefinition(SageModeSystem.Definition modeDefinition,
                                       ShinobiRollRarity rarity,
                                       double chancePercent, String iconItemPath) {
            super(modeDefinition.getRequirementId(), modeDefinition.getDisplayName(),
                    rarity, chancePercent, modeDefinition.getUnlockId(), iconItemPath);
            this.modeDefinition = modeDefinition;
        }

        public SageModeSystem.Definition getModeDefinition() {
            return modeDefinition;
        }
    }

    /**
     * A clan built with no branches gets one synthetic branch equal to itself at 100 percent, so
     * rollBranch always has a table to draw from. Option tags include the branch list.
     */
    public static final class ClanDefinition extends RollDefinition {
        private final List<ClanBranchDefinition> branches;

        private ClanDefinition(String id, String displayName, ShinobiRollRarity rarity,
                               double chancePercent, String unlockId, String iconItemPath,
                               ClanBranchDefinition... branches) {
            super(id, displayName, rarity, chancePercent, unlockId, iconItemPath);
            this.branches = branches == null || branches.length == 0
                    ? Collections.singletonList(ShinobiRollService.branch(id, displayName,
                    100.0D, unlockId, iconItemPath))
                    : Collections.unmodifiableList(Arrays.asList(branches));
        }

        public List<ClanBranchDefinition> getBranches() {
            return branches;
        }

        /**
         * Draws a branch with the same weighted roll used for the top-level tables.
         */
        public ClanBranchDefinition rollBranch() {
            return ShinobiRollService.roll(branches);
        }

        /**
         * Matches the id exactly. A null or unknown id returns null, and callers then fall back to
         * requirePendingClanBranch.
         */
        public ClanBranchDefinition getBranch(String branchId) {
            if (branchId == null) {
                return null;
            }

            for (ClanBranchDefinition branch : branches) {
                if (branch.getId().equals(branchId)) {
                    return branch;
                }
            }

            return null;
        }

        @Override
        protected CompoundNBT toOptionTag() {
            CompoundNBT tag = super.toOptionTag();
            ListNBT branchTags = new ListNBT();
            for (ClanBranchDefinition branch : branches) {
                branchTags.add(branch.toOptionTag());
            }

            tag.func_218657_a("branches", branchTags);
            return tag;
        }
    }

    /**
     * Branches are always Common; the rarity shown for a clan result comes from the clan itself.
     */
    public static final class ClanBranchDefinition extends RollDefinition {
        private ClanBranchDefinition(String id, String displayName, double chancePercent,
                                     String unlockId, String iconItemPath) {
            super(id, displayName, ShinobiRollRarity.COMMON, chancePercent, unlockId, iconItemPath);
        }
    }
}
