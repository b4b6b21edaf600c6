package net.mcreator.iceeramen.systems.progression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.economy.VirtualAssetKey;
import net.mcreator.iceeramen.systems.jutsu.SageModeSystem;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleClanLines;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleMission;
import net.mcreator.iceeramen.systems.story.chronicle.ChroniclePowerKeys;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraft.world.storage.WorldSavedData;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Switches power acquisition between the legacy routes and the story-chain routes. Under CHAINS a power is
 * reached through a key and its story trial; the stamp adds the matching prestige locks and the unstamp takes
 * them back out when the server returns to LEGACY.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class PowerChainGate {

    // ── The switch ───────────────────────────────────────────────────────────

    /** The two planes. Both are always present in code and content; only the gate flips. */
    public enum Mode { LEGACY, CHAINS }

    // ── The key roster ───────────────────────────────────────────────────────

    public static final String ROOT = "power_chains";
    /**
     * Child tags of the power_chains profile compound: key name to award time, the once-only stamp
     * flag, and the locks that stamp added.
     */
    static final String KEYS = "keys";
    static final String STAMP = "stamp";
    static final String STAMP_LOCKS = "stamp_locks";
    public static final String EMS = "ems";
    public static final String TCM = "tcm";
    public static final String EMS_PRESTIGE_KEY = "ems_eye_drop";

    /** The five Sage Modes, as their {@code sage_<power>} requirement id suffixes. */
    static final String[] SAGE_MODES = {
            "imperfect_toad", "perfect_toad", "snake", "hashirama", "dragon"};

    /** The six Paths. */
    static final String[] PATHS = {"deva", "asura", "human", "preta", "naraka", "animal"};

    /** The Tsuchigumo Creation of Heaven and Earth technique node id. */
    public static final String TSUCHIGUMO_CREATION = "tsuchigumo_creation_of_heaven_and_earth";

    /** NBT type id for a compound tag. */
    private static final int TAG_COMPOUND = 10;

    /** NBT type wildcard matching any numeric tag. */
    private static final int TAG_ANY_NUMERIC = 99;

    private PowerChainGate() {
    }

    /** Every power a chains key can hold, with its display name. */
    private static final Map<String, String> POWERS;
    static {
        // Insertion order is the roster order that powers() and the login repair follow. 21 powers
        // in all: EMS, five Sage Modes, six Paths, Outer Path, TCM, two Creation tiers and five
        // Susanoo stages.
        Map<String, String> p = new LinkedHashMap<>();
        p.put("ems", "Eternal Mangekyo Sharingan");
        p.put("sage:imperfect_toad", "Imperfect Toad Sage Mode");
        p.put("sage:perfect_toad", "Perfect Toad Sage Mode");
        p.put("sage:snake", "Snake Sage Mode");
        p.put("sage:hashirama", "Hashirama Sage Mode");
        p.put("sage:dragon", "Dragon Sage Mode");
        for (String path : PATHS) {
            // Example: deva becomes "Deva Path"; Locale.ROOT keeps the capitalisation independent
            // of the server locale.
            p.put("rinnegan:" + path, path.substring(0, 1).toUpperCase(Locale.ROOT) + path.substring(1) + " Path");
        }
        p.put("rinnegan:outer", "Outer Path");
        p.put("tcm", "Tenseigan Chakra Mode");
        p.put("tsuchigumo:2", "Creation of Heaven and Earth, Tier II");
        p.put("tsuchigumo:3", "Creation of Heaven and Earth, Tier III");
        for (int stage = 1; stage <= 5; stage++) {
            p.put("susanoo:" + stage, "Susanoo stage " + stage);
        }
        POWERS = Collections.unmodifiableMap(p);
    }

    // ── Mode state ───────────────────────────────────────────────────────────

    /** The mode a world starts in, and the fallback for an unreadable saved mode. */
    public static final Mode DEFAULT = Mode.CHAINS;

    /** The last mode read from or written to the saved data. */
    private static volatile Mode cached = DEFAULT;

    /** Test override: when set, replaces the server-backed mode check. */
    private static volatile Boolean chainsForTests;

    private static final Map<String, String[]> MANGEKYO_KEYS;
    static {
        // Keys are node ids or requirement ids; any one of the listed prestige keys counts for
        // that Mangekyo.
        Map<String, String[]> keys = new LinkedHashMap<>();
        keys.put("sasuke_ms", new String[] {"ms:sasuke", "sasuke_ms_boss_drop"});
        keys.put("itachi_ms", new String[] {"ms:itachi", "itachi_ms_boss_drop"});
        keys.put("uchiha_obito_mangekyo", new String[] {"ms:obito"});
        keys.put("uchiha_kakashi_mangekyo", new String[] {"ms:kakashi"});
        MANGEKYO_KEYS = Collections.unmodifiableMap(keys);
    }

    public static boolean isPower(@Nullable String power) {
        return power != null && POWERS.containsKey(power);
    }

    /** Every power a chains key can hold, in roster order. */
    public static List<String> powers() {
        return Collections.unmodifiableList(new ArrayList<>(POWERS.keySet()));
    }

    /** The display name of a power, or the power id itself when it is not in the roster. */
    public static String displayName(String power) {
        String name = POWERS.get(power);
        return name == null ? power : name;
    }

    /**
     * Reads the switch and refreshes the cache. A failed read falls back to the last good value.
     */
    public static Mode mode(@Nullable MinecraftServer server) {
        // With no server there is nothing to read; the last cached mode is returned.
        if (server == null) {
            return cached;
        }
        // Every successful read refreshes cached, which cachedMode and treeSource rely on because
        // they never touch the server.
        try {
            Mode found = data(server).mode;
            cached = found;
            return found;
        } catch (RuntimeException unavailable) {
            // No overworld yet: keep the last answer.
            return cached;
        }
    }

    /** The mode behind the last read. */
    public static Mode cachedMode() {
        return cached;
    }

    /**
     * Whether chains are active for this entity's server; always {@code false} on the client.
     */
    public static boolean chainsActive(@Nullable Entity entity) {
        // The override wins over everything, including the client check below, but still answers
        // false for a null entity.
        Boolean forced = chainsForTests;
        if (forced != null) {
            return entity != null && forced.booleanValue();
        }
        // No world, or a client-side world, means chains are off; only the server holds the saved
        // mode.
        if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K) {
            return false;
        }
        MinecraftServer server = entity.func_184102_h();
        return server != null && mode(server) == Mode.CHAINS;
    }

    /** Test override; {@code null} returns control to the saved mode. */
    public static void setChainsActiveForTests(@Nullable Boolean active) {
        chainsForTests = active;
    }

    /**
     * Flips the switch and immediately stamps or unstamps every online player.
     */
    public static void setMode(MinecraftServer server, Mode mode, String who) {
        Data data = data(server);
        // Logging, the timestamp and the dirty mark happen only on a real change, but online
        // players below are reapplied even when the mode is unchanged; stamp returns early for
        // stamped players and unstamp for unstamped ones.
        if (data.mode != mode) {
            IceeramenMod.LOGGER.info("Power chains: {} -> {} (by {}).", data.mode, mode, who);
            data.mode = mode;
            // A null who is stored as empty, and describe reports an empty changedBy as
            // "(default)".
            data.changedBy = who == null ? "" : who;
            data.changedAtMs = System.currentTimeMillis();
            // Marks the saved data dirty so the new mode is written with the overworld.
            data.func_76185_a();
        }
        // Set even when the saved mode was already this one, so cachedMode and treeSource agree
        // with it at once.
        cached = mode;
        // Apply the new mode to everyone online right away.
        for (ServerPlayerEntity online : server.func_184103_al().func_181057_v()) {
            // Each player is caught on their own, so one failure is logged and the rest are still
            // processed.
            try {
                if (mode == Mode.CHAINS) stamp(online);
                else unstamp(online);
            } catch (RuntimeException failure) {
                IceeramenMod.LOGGER.error("Power chains: could not {} {}",
                        mode == Mode.CHAINS ? "stamp" : "unstamp", online.func_195047_I_(), failure);
            }
        }
    }

    public static String describe(MinecraftServer server) {
        Data data = data(server);
        return String.format(Locale.ROOT, "power chains %s%s", data.mode,
                data.changedBy.isEmpty() ? " (default)" : " (set by " + data.changedBy + ")");
    }

    // ── Login: the stamp and the repair ──────────────────────────────────────

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server players are stamped or repaired.
        if (!(event.getPlayer() instanceof ServerPlayerEntity)) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
        // Stamp or unstamp runs before the repair so the repair sees the Tenseigan and Tsuchigumo
        // locks as they stand for this mode. The two steps are caught separately, so a failed
        // stamp still lets the repair run.
        try {
            if (chainsActive(player)) {
                stamp(player);
            } else if (player.func_184102_h() != null) {
                // LEGACY: undo an earlier CHAINS stamp, only when the server is known.
                unstamp(player);
            }
        } catch (RuntimeException failure) {
            IceeramenMod.LOGGER.error("Power chains: login stamp failed for {}", player.func_195047_I_(), failure);
        }
        try {
            repairCompletedChains(player);
        } catch (RuntimeException failure) {
            IceeramenMod.LOGGER.error("Power chains: login repair failed for {}", player.func_195047_I_(), failure);
        }
    }

    /**
     * Grants every power whose story mission is complete but whose unlock is missing, when nothing else
     * blocks it.
     *
     * @return how many powers were restored.
     */
    static int repairCompletedChains(ServerPlayerEntity player) {
        // Under LEGACY the repair restores nothing.
        if (!chainsActive(player)) {
            return 0;
        }
        CompoundNBT chapters = ChronicleState.peek(player);
        if (chapters == null) {
            return 0;
        }
        int fixed = 0;
        // Powers without a story mission are skipped.
        for (String power : powers()) {
            ChronicleMission chapter = ChroniclePowerKeys.missionFor(power);
            // owns is checked before keyBlockers, and release re-checks the blockers itself with
            // force off, so nothing is granted while any blocker stands. Only a release that ends
            // with the power owned is counted and announced.
            if (chapter != null && ChronicleState.isComplete(chapters, chapter.id)
                    && !owns(player, power) && keyBlockers(player, power).isEmpty()
                    && release(player, power, false).done) {
                fixed++;
                IceeramenMod.LOGGER.info("Power chains: restored {} to {} (completed {} without its unlock).",
                        power, player.func_195047_I_(), chapter.id);
                player.func_146105_b(new StringTextComponent("Power restored: ")
                        .func_240699_a_(TextFormatting.GOLD)
                        .func_230529_a_(new StringTextComponent(displayName(power))
                                .func_240699_a_(TextFormatting.YELLOW))
                        .func_230529_a_(new StringTextComponent(" (from your completed story "
                                + ChroniclePowerKeys.missionTitle(power) + ")")
                                .func_240699_a_(TextFormatting.GRAY)), false);
            }
        }
        return fixed;
    }

    // ── The keys ─────────────────────────────────────────────────────────────

    /**
     * Awards a key; the first award wins and later ones do nothing.
     *
     * @return {@code true} if this call created the key.
     */
    public static boolean awardKey(ServerPlayerEntity player, String key) {
        // Null or empty keys are rejected; any other string is stored, whether or not it is in the
        // power roster.
        if (player == null || key == null || key.isEmpty()) {
            return false;
        }
        CompoundNBT mine = root(player);
        // A missing keys compound comes back as a new empty one, so it is put back into mine
        // before saving.
        CompoundNBT keys = mine.func_74775_l(KEYS);
        // Any numeric tag counts as a held key; the stored value is the award time in
        // milliseconds. A key already present keeps its original time and no message is sent.
        if (keys.func_150297_b(key, TAG_ANY_NUMERIC)) {
            return false;
        }
        keys.func_74772_a(key, System.currentTimeMillis());
        mine.func_218657_a(KEYS, keys);
        save(player, mine);
        // missionTitle may be null, in which case the message leaves out the parenthesised title.
        String chapterTitle = ChroniclePowerKeys.missionTitle(key);
        // Rinnegan keys also name the clan-line steps still missing before their trial begins.
        List<String> rinneganLines = key.startsWith("rinnegan:")
                ? rinneganLineBlockers(player) : Collections.emptyList();
        ShinobiUnlockService.message(player,
                displayName(key) + ": a story trial opened"
                        + (chapterTitle == null ? "" : " (" + chapterTitle + ")")
                        + ". Begin it from the Story tab; finishing it unlocks the power."
                        + (rinneganLines.isEmpty()
                                ? "" : " It begins once you " + String.join("; ", rinneganLines) + "."));
        IceeramenMod.LOGGER.info("Power chains: {} holds the {} key.", player.func_195047_I_(), key);
        return true;
    }

    public static boolean hasLiveKey(@Nullable Entity entity, String key) {
        // Reads the stored keys regardless of mode; holdsSageKey and holdsPathKey add the CHAINS
        // check.
        return entity != null && key != null && root(entity).func_74775_l(KEYS).func_150297_b(key, TAG_ANY_NUMERIC);
    }

    /** A chains key or a prestige key of the same name. */
    public static boolean hasKey(@Nullable Entity entity, String key) {
        return hasLiveKey(entity, key) || PrestigePowerLocks.hasKey(entity, key);
    }

    /** The chains keys a player holds. */
    public static List<String> liveKeys(Entity entity) {
        // A copy of the key names, so callers can change the list without touching the saved keys.
        return new ArrayList<>(root(entity).func_74775_l(KEYS).func_150296_c());
    }

    // ── Sage Modes ───────────────────────────────────────────────────────────

    /**
     * Under CHAINS a Sage Mode grant becomes its key instead.
     *
     * @return {@code true} if the key was awarded (the caller must stop short of granting).
     */
    public static boolean sageKeyInstead(ServerPlayerEntity player, SageModeSystem.Definition definition) {
        // Returns true whenever CHAINS is active and the unlock is missing, even when the key was
        // already held and awardKey did nothing, so the caller still withholds the grant.
        if (!chainsActive(player) || ShinobiUnlockService.hasUnlock(player, definition.getUnlockId())) {
            return false;
        }
        awardKey(player, sageKey(definition.getRequirementId()));
        return true;
    }

    public static boolean holdsSageKey(ServerPlayerEntity player, String requirementId) {
        return chainsActive(player) && hasLiveKey(player, sageKey(requirementId));
    }

    /** {@code sage_hashirama} → {@code sage:hashirama}. */
    static String sageKey(String requirementId) {
        // Example: sage_hashirama gives sage:hashirama; an id without the prefix, such as snake,
        // gives sage:snake.
        return "sage:" + (requirementId.startsWith("sage_") ? requirementId.substring("sage_".length()) : requirementId);
    }

    // ── Rinnegan Paths ───────────────────────────────────────────────────────

    /**
     * Under CHAINS a rolled Path becomes its key instead.
     *
     * @return {@code true} if the key was awarded (the caller must stop short of granting).
     */
    public static boolean pathKeyInstead(ServerPlayerEntity player, String clanId) {
        String path = pathOf(clanId);
        // As with Sage Modes, true is returned even when the key already existed.
        if (path == null || !chainsActive(player)
                || ShinobiUnlockService.hasUnlock(player, pathUnlock(path))) {
            return false;
        }
        awardKey(player, "rinnegan:" + path);
        return true;
    }

    public static boolean holdsPathKey(ServerPlayerEntity player, String clanId) {
        String path = pathOf(clanId);
        return path != null && chainsActive(player) && hasLiveKey(player, "rinnegan:" + path);
    }

    /** A Path key is held but the Path is not yet unlocked. */
    public static boolean pathAwaitsTrial(ServerPlayerEntity player, String clanId) {
        String path = pathOf(clanId);
        return path != null && chainsActive(player) && hasLiveKey(player, "rinnegan:" + path)
                && !ShinobiUnlockService.hasUnlock(player, pathUnlock(path));
    }

    /** {@code rinnegan_asura_path} → {@code asura}; {@code null} for anything that is not a known Path. */
    @Nullable
    static String pathOf(@Nullable String clanId) {
        if (clanId == null || !clanId.startsWith("rinnegan_") || !clanId.endsWith("_path")) {
            return null;
        }
        // Example: rinnegan_asura_path gives asura. rinnegan_outer_path strips to outer, which is
        // not in PATHS, so the Outer Path never goes through the Path-key route.
        String path = clanId.substring("rinnegan_".length(), clanId.length() - "_path".length());
        for (String known : PATHS) {
            if (known.equals(path)) {
                return path;
            }
        }
        return null;
    }

    /**
     * pathUnlock("outer") yields the same id that owns and release use for the Outer Path.
     */
    static String pathUnlock(String path) {
        return "iceeramen:rinnegan_" + path + "_path";
    }

    // ── Outer Path and Susanoo kills ─────────────────────────────────────────

    public static boolean gatesOuterPath(@Nullable Entity entity) {
        return chainsActive(entity);
    }

    public static boolean gatesSusanooKills(@Nullable Entity entity) {
        return chainsActive(entity);
    }

    // ── EMS ──────────────────────────────────────────────────────────────────

    /**
     * Under CHAINS the Eye Drop opens the EMS story rather than the node.
     *
     * @return {@code true} if the node was refused.
     */
    public static boolean refusesEmsNode(ServerPlayerEntity player) {
        // Refuses only under CHAINS and only while the EMS is not yet owned; otherwise the
        // caller's node path runs.
        if (chainsActive(player) && !UchihaEmsProgression.ownsEms(player)) {
            String chapter = ChroniclePowerKeys.missionTitle("ems");
            ShinobiUnlockService.message(player,
                    "The Eye Drop now opens a story: " + (chapter == null ? "the Eternal Mangekyo chain" : chapter)
                            + ". Begin it from the Story tab; the transplant there uses the Eye Drop.");
            return true;
        }
        return false;
    }

    // ── Ownership and blockers ───────────────────────────────────────────────

    /** Whether the player already holds the power; throws for an unknown power. */
    public static boolean owns(ServerPlayerEntity player, String power) {
        if ("ems".equals(power)) {
            return UchihaEmsProgression.ownsEms(player);
        }
        if (power.startsWith("sage:")) {
            return ShinobiUnlockService.hasUnlock(player, sageDefinition(power).getUnlockId());
        }
        // Tested before the general rinnegan: prefix below.
        if ("rinnegan:outer".equals(power)) {
            return ShinobiUnlockService.hasUnlock(player, "iceeramen:rinnegan_outer_path");
        }
        if (power.startsWith("rinnegan:")) {
            // substring(9) drops the nine characters of "rinnegan:".
            return ShinobiUnlockService.hasUnlock(player, pathUnlock(power.substring(9)));
        }
        if ("tcm".equals(power)) {
            return ShinobiUnlockService.hasUnlock(player, "iceeramen:tenseigan_chakra_mode_unlock");
        }
        if (power.startsWith("tsuchigumo:")) {
            // Tsuchigumo tiers are owned by the lock level, not an unlock: with no lock every tier
            // counts as owned.
            return releasedTsuchigumoTier(player) >= tier(power);
        }
        if (power.startsWith("susanoo:")) {
            return ShinobiUnlockService.hasUnlock(player, susanooUnlock(tier(power)));
        }
        // Unknown ids throw; keyBlockers and release call isPower first.
        throw new IllegalArgumentException("Unknown power " + power);
    }

    /** Everything still standing between the player and the power; empty when it can be released. */
    public static List<String> keyBlockers(ServerPlayerEntity player, String power) {
        List<String> reasons = new ArrayList<>();
        // The unknown and already-owned cases return a single reason at once; every other branch
        // collects all missing steps.
        if (!isPower(power)) {
            reasons.add("unknown power " + power);
            return reasons;
        }
        if (owns(player, power)) {
            reasons.add("already holds " + displayName(power));
            return reasons;
        }
        if ("ems".equals(power)) {
            // Clan and Mangekyo are chained with else-if: a player without the Uchiha clan sees
            // only that reason, not both.
            if (!ShinobiUnlockService.hasUnlock(player, "iceeramen:uchiha")) {
                reasons.add("needs the Uchiha clan");
            } else if (!UchihaEmsProgression.ownsSupportedMangekyo(player)) {
                reasons.add("needs a Mangekyo Sharingan");
            }
            if (!ownsNode(player, "susanoo_stage_3")) {
                reasons.add("needs Susanoo stage 3");
            }
            // Either the prestige key or an available Eye Drop in the ledger satisfies this;
            // releaseEms makes the same split.
            if (!PrestigePowerLocks.hasKey(player, "ems_eye_drop") && !holdsEyeDrop(player)) {
                reasons.add("needs an EMS Eye Drop (key)");
            }
        } else if (power.startsWith("sage:")) {
            if (!hasKey(player, power)) {
                reasons.add("needs the " + displayName(power) + " key (a Sage boss drop or Store roll)");
            }
        } else if ("rinnegan:outer".equals(power)) {
            if (!RinneganPathProgression.hasBaseRinnegan(player)) {
                reasons.add("needs the Rinnegan");
            }
            int owned = 0;
            for (String path : PATHS) {
                if (ShinobiUnlockService.hasUnlock(player, pathUnlock(path))) {
                    owned++;
                }
            }
            if (owned < PATHS.length) {
                // Example: four Paths unlocked gives "needs all six Paths (4/6)".
                reasons.add("needs all six Paths (" + owned + "/6)");
            }
            reasons.addAll(rinneganLineBlockers(player));
        } else if (power.startsWith("rinnegan:")) {
            if (!RinneganPathProgression.hasBaseRinnegan(player)) {
                reasons.add("needs the Rinnegan");
            }
            reasons.addAll(rinneganLineBlockers(player));
            if (!hasKey(player, power)) {
                reasons.add("needs the " + displayName(power) + " key (rolled after the Rinnegan)");
            }
        } else if ("tcm".equals(power)) {
            if (!ShinobiUnlockService.hasUnlock(player, "iceeramen:byakugan_evolved")) {
                reasons.add("needs the Tenseigan");
            }
            int rolls = ShinobiDnaService.getHyugaRollCount(player);
            if (rolls < 10) {
                reasons.add("needs 10 Hyuga rolls (" + rolls + ")");
            }
        } else if (power.startsWith("tsuchigumo:")) {
            int tier = tier(power);
            if (!ShinobiUnlockService.hasUnlock(player, "iceeramen:tsuchigumo")) {
                reasons.add("needs the Tsuchigumo clan");
            }
            if (!ownsNode(player, TSUCHIGUMO_CREATION)) {
                reasons.add("needs Creation of Heaven and Earth");
            }
            // Tiers are released in order. releasedTsuchigumoTier is at least 1, so Tier II never
            // waits here; Tier III needs released tier 2.
            if (releasedTsuchigumoTier(player) < tier - 1) {
                reasons.add("needs Creation Tier " + roman(tier - 1) + " first");
            }
            int rolled = ShinobiDnaService.getTsuchigumoUpgradeTier(player);
            if (rolled < tier) {
                // Example: tsuchigumo:3 with rolled tier 2 gives "needs Tier III from Tsuchigumo
                // rolls (Tier II)"; a rolled tier of 0 is shown as Tier I.
                reasons.add("needs Tier " + roman(tier) + " from Tsuchigumo rolls (Tier " + roman(Math.max(1, rolled))
                        + ")");
            }
        } else if (power.startsWith("susanoo:")) {
            int stage = tier(power);
            if (!ShinobiUnlockService.hasUnlock(player, "iceeramen:uchiha")) {
                reasons.add("needs the Uchiha clan");
            } else if (!UchihaEmsProgression.ownsSupportedMangekyo(player)) {
                reasons.add("needs a Mangekyo Sharingan");
            }
            // Stages chain: stage 3 needs the stage 2 unlock, and stages 4 and 5 also need the
            // EMS.
            if (stage > 1 && !ShinobiUnlockService.hasUnlock(player, susanooUnlock(stage - 1))) {
                reasons.add("needs Susanoo stage " + (stage - 1));
            }
            if (stage >= 4 && !UchihaEmsProgression.ownsEms(player)) {
                reasons.add("needs the Eternal Mangekyo Sharingan");
            }
            // Level and stat gates come from the stage's registered requirement; with none
            // registered they are skipped.
            JutsuRequirement requirement = JutsuRequirementRegistry.get("susanoo_stage_" + stage);
            if (requirement != null) {
                int level = ProgressionSystem.getLevel(player);
                if (requirement.getRequiredLevel() > 0 && level < requirement.getRequiredLevel()) {
                    reasons.add("needs level " + requirement.getRequiredLevel() + " (" + level + ")");
                }
                for (Map.Entry<String, Integer> gate : requirement.getStatRequirements().entrySet()) {
                    double current = ShinobiBuildSystem.getEffectiveStat(player, gate.getKey());
                    // The effective stat is a double compared against a whole-number gate; the
                    // shown value is floored, so 14.9 against 15 reads "(14)".
                    if (current < gate.getValue().intValue()) {
                        reasons.add("needs " + ShinobiBuildSystem.getStatDisplayName(gate.getKey()) + " "
                                + gate.getValue() + " (" + (int) Math.floor(current) + ")");
                    }
                }
            }
        }
        return reasons;
    }

    /** The Rinnegan clan-line steps still missing; empty outside CHAINS. */
    static List<String> rinneganLineBlockers(ServerPlayerEntity player) {
        // Outside CHAINS the clan-line steps add nothing to blockers or to the key message.
        if (!chainsActive(player)) {
            return Collections.emptyList();
        }
        return ChronicleClanLines.rinneganPathLineBlockers(ChronicleState.peek(player));
    }

    // ── Release ──────────────────────────────────────────────────────────────

    /**
     * What {@link #release} reports back: whether the power is now owned and, when it is not, the sentence
     * naming what is still missing.
     */
    public static final class Release {
        /** {@code true} iff the player owns the power once the release call has run. */
        public final boolean done;
        /** The blocker sentence, or empty when {@code done}. */
        public final String note;

        Release(boolean done, String note) {
            this.done = done;
            // note is never null: a null note is stored as empty.
            this.note = note == null ? "" : note;
        }
    }

    /**
     * Grants a power through its ordinary unlock routes. Without {@code forceLastUnlocker} the first
     * blocker from {@link #keyBlockers} stops the release.
     */
    public static Release release(ServerPlayerEntity player, String power, boolean forceLastUnlocker) {
        if (!isPower(power)) {
            return new Release(false, "unknown power " + power);
        }
        // An owned power returns done without granting anything or sending a snapshot.
        if (owns(player, power)) {
            return new Release(true, "");
        }
        // Forcing skips only the blocker list; the unknown and owned checks above still apply.
        // Unforced, the first blocker becomes the note.
        if (!forceLastUnlocker) {
            List<String> still = keyBlockers(player, power);
            if (!still.isEmpty()) {
                return new Release(false, still.get(0));
            }
        }
        String blocker = null;
        if ("ems".equals(power)) {
            blocker = releaseEms(player, forceLastUnlocker);
        } else if (power.startsWith("sage:")) {
            SageModeAcquisitionService.grantForStory(player, sageDefinition(power).getRequirementId());
        } else if ("rinnegan:outer".equals(power)) {
            ShinobiUnlockService.grantUnlock(player, "iceeramen:rinnegan_outer_path");
        } else if (power.startsWith("rinnegan:")) {
            ShinobiUnlockService.grantUnlock(player, pathUnlock(power.substring(9)));
            // After a Path is granted the hybrid clan progression is reconciled.
            HybridClanProgressionService.reconcile(player);
        } else if ("tcm".equals(power)) {
            blocker = releaseTcm(player, forceLastUnlocker);
        } else if (power.startsWith("tsuchigumo:")) {
            releaseTsuchigumo(player, tier(power));
        } else if (power.startsWith("susanoo:")) {
            int stage = tier(power);
            ShinobiUnlockService.grantUnlock(player, "iceeramen:susanoo_awakened");
            ShinobiUnlockService.grantUnlock(player, susanooUnlock(stage));
            JutsuTreeSystem.completeAcquisitionNode(player, "susanoo_stage_" + stage, false);
            // done below reads the stage unlock, not the node, so this note reaches the player
            // only when the unlock is also missing afterwards.
            if (!ownsNode(player, "susanoo_stage_" + stage)) {
                blocker = "Susanoo stage " + stage + " needs the stage before it";
            }
        }
        // A snapshot goes out on every release that reaches this point, whether or not anything
        // was granted.
        IceeMenuNetwork.sendSnapshot(player, false);
        // Ownership is re-read rather than taken from the grant calls; a grant that did not take
        // effect reports the branch's blocker, or "waiting for" the power.
        boolean done = owns(player, power);
        if (done) {
            IceeramenMod.LOGGER.info("Power chains: {} unlocked {}{}.",
                    player.func_195047_I_(), power, forceLastUnlocker ? " (forced)" : "");
        }
        return new Release(done, done ? "" : (blocker == null ? "waiting for " + displayName(power) : blocker));
    }

    /**
     * Gives an Autopilot player the Uchiha prerequisites and every lower Susanoo stage (and the EMS when
     * needed) so the requested EMS or Susanoo power can be tried next.
     */
    public static void stageKeyHolderForAutopilot(ServerPlayerEntity player, String power) {
        // Only EMS and Susanoo targets are staged; anything else is ignored.
        if (player == null || power == null || (!"ems".equals(power) && !power.startsWith("susanoo:"))) {
            return;
        }
        // Granted first so the Uchiha prerequisites are in place before any stage is released.
        for (String unlock : new String[] {"iceeramen:uchiha", "iceeramen:itachi_uchiha",
                "iceeramen:base_sharingan_itachi_unlock", "iceeramen:itachi_ms_unlock",
                "iceeramen:mangekyo_sharingan_unlocked"}) {
            ShinobiUnlockService.grantUnlock(player, unlock);
        }
        // EMS needs stages 1 to 3, so before is 3; susanoo:5 gives 4, and susanoo:1 gives 0 and
        // stages nothing.
        int before = "ems".equals(power) ? 3 : tier(power) - 1;
        // Stages up to 3 come first because the EMS needs stage 3; the EMS comes before stage 4
        // and up because those need it. Example: susanoo:5 releases stages 1, 2, 3, then the EMS,
        // then stage 4. Forced releases skip the blocker list.
        for (int stage = 1; stage <= Math.min(3, before); stage++) {
            release(player, "susanoo:" + stage, true);
        }
        // An EMS request does not release the EMS here; only Susanoo targets of stage 4 or 5 do.
        if (!"ems".equals(power) && tier(power) >= 4) {
            release(player, "ems", true);
        }
        for (int stage = 4; stage <= before; stage++) {
            release(player, "susanoo:" + stage, true);
        }
    }

    /** Raises the Tsuchigumo tier lock to {@code tier}, or removes it at tier 3. */
    private static void releaseTsuchigumo(ServerPlayerEntity player, int tier) {
        CompoundNBT prestige = PrestigePowerLocks.root(player);
        CompoundNBT locks = prestige.func_74775_l("locks");
        // No lock means every tier is already released, so there is nothing to raise.
        if (!locks.func_150297_b("tsuchigumo_tier", TAG_ANY_NUMERIC)) {
            return; // already released
        }
        // Reaching tier 3 removes the lock entirely rather than storing 3.
        if (tier >= 3) {
            PrestigePowerLocks.release(player, "tsuchigumo_tier");
            return;
        }
        int current = locks.func_74762_e("tsuchigumo_tier");
        // The lock only rises: releasing tier 2 over a lock already at 2 changes nothing.
        if (current < tier) {
            locks.func_74768_a("tsuchigumo_tier", tier);
            // The locks go back into prestige and prestige into the profile, as the stamp does.
            prestige.func_218657_a("locks", locks);
            ShinobiProfile.getData(player).func_218657_a("prestige", prestige);
        }
    }

    /** The Tsuchigumo tier the lock allows; 3 when there is no lock. */
    public static int releasedTsuchigumoTier(Entity entity) {
        CompoundNBT locks = PrestigePowerLocks.locks(entity);
        if (!locks.func_150297_b("tsuchigumo_tier", TAG_ANY_NUMERIC)) {
            return 3;
        }
        // Clamped to 1..3, so a stored 0 reads as tier 1.
        return Math.max(1, Math.min(3, locks.func_74762_e("tsuchigumo_tier")));
    }

    /**
     * The EMS release: forced or prestige-keyed releases complete the node directly; otherwise an Eye Drop
     * is consumed first.
     */
    @Nullable
    private static String releaseEms(ServerPlayerEntity player, boolean forced) {
        // A forced release or a held prestige key completes the node without spending an Eye Drop;
        // success is judged by ownsEms afterwards.
        if (forced || PrestigePowerLocks.hasKey(player, "ems_eye_drop")) {
            JutsuTreeSystem.completeEmsUnlockFromStory(player);
            return UchihaEmsProgression.ownsEms(player)
                    ? null : "the EMS node needs Susanoo stage 3 and a Mangekyo";
        }
        // Otherwise the economy service spends the Eye Drop, and each result maps to the note the
        // player sees.
        BossDropEconomyService.EmsEyeDropConsumptionResult refund =
                BossDropEconomyService.consumeEmsEyeDropForUnlock(player);
        switch (refund) {
            case UNLOCKED:
                return null;
            case MISSING_EYE_DROP:
                return "hold an available EMS Eye Drop (not reserved in a trade)";
            case NOT_ELIGIBLE:
                return "the EMS node needs Susanoo stage 3 and a Mangekyo";
            case DELIVERY_PENDING:
                return "the Eye Drop was used; the transplant finishes on reconnect";
            // Every other result falls through to the busy-ledger note.
            default:
                return "the economy ledger is busy; trying again";
        }
    }

    /** The Tenseigan Chakra Mode release: lifts its lock and re-checks the Hyuga roll milestones. */
    @Nullable
    private static String releaseTcm(ServerPlayerEntity player, boolean forced) {
        // The lock is lifted first so the roll milestone check can grant the mode itself; only a
        // forced release grants it directly when that did not.
        PrestigePowerLocks.release(player, "tenseigan_chakra_mode");
        ShinobiDnaService.reconcileHyugaRollMilestones(player);
        if (forced && !owns(player, "tcm")) {
            ShinobiUnlockService.grantUnlock(player, "iceeramen:tenseigan_chakra_mode_unlock");
            JutsuTreeSystem.completeAcquisitionNode(player, "tenseigan_chakra_mode", false);
        }
        return owns(player, "tcm") ? null : "the Tenseigan Chakra Mode needs ten Hyuga rolls";
    }

    // ── The stamp ────────────────────────────────────────────────────────────

    /**
     * Under CHAINS, adds the Tenseigan Chakra Mode and Tsuchigumo tier locks once per player and records
     * which of them it added.
     */
    public static void stamp(ServerPlayerEntity player) {
        if (player == null || !chainsActive(player)) {
            return;
        }
        CompoundNBT mine = root(player);
        // The stamp flag makes this run once per player; only unstamp clears it, after which a
        // later CHAINS login stamps again.
        if (mine.func_74762_e(STAMP) >= 1) {
            return;
        }
        CompoundNBT prestige = PrestigePowerLocks.root(player);
        CompoundNBT locks = prestige.func_74775_l("locks");
        // Only the locks this call creates go into added; a lock already present is left out, so
        // unstamp never removes a lock the stamp did not put there.
        CompoundNBT added = new CompoundNBT();

        // TCM is only locked when the player does not already hold it or its ten rolls.
        boolean tcmKept = ShinobiUnlockService.hasUnlock(player, "iceeramen:tenseigan_chakra_mode_unlock")
                || ShinobiDnaService.getHyugaRollCount(player) >= 10;
        // An existing TCM lock is left alone and not recorded as added.
        if (!tcmKept && !locks.func_150297_b("tenseigan_chakra_mode", TAG_ANY_NUMERIC)) {
            locks.func_74768_a("tenseigan_chakra_mode", 1);
            added.func_74768_a("tenseigan_chakra_mode", 1);
        }
        // Tsuchigumo: cap the lock at the current upgrade tier.
        if (!locks.func_150297_b("tsuchigumo_tier", TAG_ANY_NUMERIC)) {
            // Clamped to 1..3: an upgrade tier of 0 locks at 1, and 5 locks at 3. A lock of 3
            // reads the same as no lock in releasedTsuchigumoTier.
            int tier = Math.max(1, Math.min(3, ShinobiDnaService.getTsuchigumoUpgradeTier(player)));
            locks.func_74768_a("tsuchigumo_tier", tier);
            added.func_74768_a("tsuchigumo_tier", tier);
        }
        // The prestige compound is written back through the profile so the new locks are kept.
        prestige.func_218657_a("locks", locks);
        ShinobiProfile.getData(player).func_218657_a("prestige", prestige);

        // The flag and the record are set together and saved in one write.
        mine.func_74768_a(STAMP, 1);
        // Recorded so that unstamp can take exactly these locks back out.
        mine.func_218657_a(STAMP_LOCKS, added);
        save(player, mine);
        IceeramenMod.LOGGER.info("Power chains: stamped {} (locks added {}).", player.func_195047_I_(), added);
    }

    /** Removes the locks the stamp added, unless a prestige epoch has been reached. */
    static void unstamp(ServerPlayerEntity player) {
        // No mode check here; setMode and onLogin decide when to unstamp.
        CompoundNBT mine = root(player);
        if (mine.func_74762_e(STAMP) < 1) {
            return;
        }
        CompoundNBT prestige = PrestigePowerLocks.root(player);
        // Once the prestige epoch is 1 or more the stamped locks stay in place. The flag and
        // record below are cleared either way, so a later stamp re-adds only locks that are
        // absent.
        if (prestige.func_74762_e("epoch") < 1) {
            CompoundNBT locks = prestige.func_74775_l("locks");
            for (String row : mine.func_74775_l(STAMP_LOCKS).func_150296_c()) {
                locks.func_82580_o(row);
            }
            prestige.func_218657_a("locks", locks);
            ShinobiProfile.getData(player).func_218657_a("prestige", prestige);
        }
        // Cleared even when the epoch kept the locks.
        mine.func_82580_o(STAMP);
        mine.func_82580_o(STAMP_LOCKS);
        save(player, mine);
    }

    public static boolean isStamped(Entity entity) {
        return root(entity).func_74762_e(STAMP) >= 1;
    }

    /** The prestige key names that count for a Mangekyo node, by node id or requirement id. */
    static List<String> mangekyoKeys(@Nullable JutsuTreeNode node) {
        if (node == null) {
            return Collections.emptyList();
        }
        // Looked up by node id first, then by requirement id; any one of the listed prestige keys
        // counts.
        String[] keys = MANGEKYO_KEYS.get(node.getId());
        if (keys == null && node.getRequirementId() != null) {
            keys = MANGEKYO_KEYS.get(node.getRequirementId());
        }
        return keys == null ? Collections.emptyList() : Arrays.asList(keys);
    }

    /** True when any one Mangekyo key for the node is held. */
    public static boolean holdsMangekyoKey(@Nullable Entity entity, @Nullable JutsuTreeNode node) {
        for (String key : mangekyoKeys(node)) {
            if (PrestigePowerLocks.hasKey(entity, key)) {
                return true;
            }
        }
        return false;
    }

    /** Tree note for a held Mangekyo key; {@code null} when none is held. */
    @Nullable
    public static String mangekyoKeyNote(@Nullable Entity entity, @Nullable JutsuTreeNode node) {
        if (!holdsMangekyoKey(entity, node)) {
            return null;
        }
        return "Key held: your Mangekyo from before the reset (no drop needed; its chapter opens it, then buy it)";
    }

    // ── Tree notes ───────────────────────────────────────────────────────────

    /**
     * The tree line for a chains-gated node the player does not yet own: either the trial is ready to begin
     * or its first blocker. {@code null} outside CHAINS or for nodes without a power.
     */
    @Nullable
    public static String treeProgress(@Nullable Entity entity, @Nullable JutsuTreeNode node) {
        // Non-server entities, modes other than CHAINS and owned powers all get no line.
        if (node == null || !(entity instanceof ServerPlayerEntity) || !chainsActive(entity)) {
            return null;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) entity;
        String power = powerForNode(node);
        if (power == null) {
            return null;
        }
        if (owns(player, power)) {
            return null;
        }
        String trialName = ChroniclePowerKeys.missionTitle(power);
        String trialLabel = trialName == null ? "its story trial" : "\"" + trialName + "\"";
        List<String> waiting = keyBlockers(player, power);
        // Only the first blocker is shown, so the order of checks in keyBlockers decides what the
        // player reads.
        return waiting.isEmpty()
                ? "Key held: begin " + trialLabel + " in the Story tab"
                : "Story trial " + trialLabel + ": " + waiting.get(0);
    }

    /** Where a chains-gated node comes from, by the cached mode; {@code null} outside CHAINS. */
    @Nullable
    public static String treeSource(@Nullable JutsuTreeNode node) {
        // Uses the cached mode only, so it needs no entity or server; the line can trail a mode
        // change until the next read or setMode.
        if (node == null || cached != Mode.CHAINS) {
            return null;
        }
        String power = powerForNode(node);
        if (power == null) {
            return null;
        }
        if (power.startsWith("susanoo:")) {
            return "a Susanoo story trial (Mangekyo, level and Genjutsu gates)";
        }
        if (power.startsWith("sage:")) {
            return "its Sage story trial (key: a Sage boss drop or a Sage Mode Store roll)";
        }
        if ("rinnegan:outer".equals(power)) {
            return "the Outer Path story trial (key: all six Paths)";
        }
        if (power.startsWith("rinnegan:")) {
            return "its Path story trial (key: rolling the Path; opens after an Uchiha, a Wood and the Rinnegan clan line)";
        }
        if ("tcm".equals(power)) {
            return "The Moon Castle story trial (key: ten Hyuga rolls)";
        }
        // powerForNode yields only Susanoo, Sage, Rinnegan and TCM powers, all handled above.
        return null;
    }

    /** The power a node stands for, by its acquisition; {@code null} for everything else. */
    @Nullable
    static String powerForNode(JutsuTreeNode node) {
        String type = node.getAcquisitionType();
        String id = node.getAcquisitionId();
        // A Susanoo node matches by acquisition id or by its own node id, stages 1 to 5.
        if ("uchiha_kills".equals(type) || "perfect_susanoo_quest".equals(type)) {
            for (int stage = 1; stage <= 5; stage++) {
                if (("susanoo_stage_" + stage).equals(id)
                        || ("susanoo_stage_" + stage).equals(node.getId())) {
                    return "susanoo:" + stage;
                }
            }
            return null;
        }
        if ("hourly_sage_boss".equals(type)) {
            String requirement = node.getRequirementId();
            // Only requirement ids with the sage_ prefix map to a Sage power.
            return requirement != null && requirement.startsWith("sage_") ? sageKey(requirement) : null;
        }
        if ("rinnegan_all_paths".equals(type)) {
            return "rinnegan:outer";
        }
        if ("rinnegan_path_roll".equals(type)) {
            String path = pathOf(id);
            return path == null ? null : "rinnegan:" + path;
        }
        // Hyuga-roll nodes count only for the tenseigan_chakra_mode acquisition.
        if ("hyuga_rolls".equals(type) && "tenseigan_chakra_mode".equals(id)) {
            return "tcm";
        }
        return null;
    }

    // ── Requirements ─────────────────────────────────────────────────────────

    static SageModeSystem.Definition sageDefinition(String power) {
        return SageModeSystem.requireDefinition("sage_" + power.substring("sage:".length()));
    }

    /** The unlock id of a Susanoo stage; anything above 4 maps to stage 5. */
    static String susanooUnlock(int stage) {
        // Stage 0 or below also falls to the default, stage 5.
        switch (stage) {
            case 1:
                return "iceeramen:susanoo_stage_1_unlock";
            case 2:
                return "iceeramen:susanoo_stage_2_unlock";
            case 3:
                return "iceeramen:susanoo_stage_3_unlock";
            case 4:
                return "iceeramen:susanoo_stage_4_unlock";
            default:
                return "iceeramen:susanoo_stage_5_unlock";
        }
    }

    /** {@code "susanoo:3"} → {@code 3}. */
    static int tier(String power) {
        // Reads the number after the first colon; an id with no colon or no numeric suffix, such
        // as ems, throws NumberFormatException, so call it only for tsuchigumo: and susanoo: ids.
        return Integer.parseInt(power.substring(power.indexOf(':') + 1));
    }

    private static String roman(int tier) {
        // 0 or less shows as I, and 3 or more as III.
        return tier <= 1 ? "I" : tier == 2 ? "II" : "III";
    }

    /** Whether the node with this id, or the node for this requirement, is unlocked. */
    static boolean ownsNode(ServerPlayerEntity player, String nodeOrRequirement) {
        // Tries the node id first, then the node tied to that requirement id.
        JutsuTreeNode node = JutsuTreeRegistry.get(nodeOrRequirement);
        if (node == null) {
            node = JutsuTreeRegistry.getNodeForRequirement(nodeOrRequirement);
        }
        return node != null && JutsuTreeSystem.isNodeUnlocked(player, node);
    }

    /** Whether the player currently has an available EMS Eye Drop. */
    static boolean holdsEyeDrop(ServerPlayerEntity player) {
        try {
            return BossDropEconomyService.getAvailableAssetQuantity(player, VirtualAssetKey.mangekyoSharinganEyeDrop()) > 0L;
        } catch (RuntimeException unavailable) {
            // An unavailable ledger counts as no Eye Drop.
            return false;
        }
    }

    // ── Storage ──────────────────────────────────────────────────────────────

    static CompoundNBT root(Entity entity) {
        CompoundNBT profile = ShinobiProfile.getData(entity);
        // A player with no chains compound gets a new compound that is not attached to the
        // profile, so every change made through root must be written back with save or it is lost;
        // readers just see no keys and no stamp.
        return profile.func_150297_b(ROOT, TAG_COMPOUND) ? profile.func_74775_l(ROOT) : new CompoundNBT();
    }

    private static void save(Entity entity, CompoundNBT mine) {
        ShinobiProfile.getData(entity).func_218657_a(ROOT, mine);
    }

    private static Data data(MinecraftServer server) {
        // The mode lives with the overworld; without it this throws, which mode() catches and
        // setMode and describe let through.
        ServerWorld overworld = server.func_71218_a(World.field_234918_g_);
        if (overworld == null) {
            throw new IllegalStateException("Power chains need the overworld.");
        }
        // Loads the saved data, or creates it holding DEFAULT on first use.
        return overworld.func_217481_x().func_215752_a(Data::new, Data.NAME);
    }

    /** The saved mode, stored with the overworld. */
    public static final class Data extends WorldSavedData {
        public static final String NAME = "iceeramen_power_chains";

        Mode mode = DEFAULT;
        String changedBy = "";
        long changedAtMs;

        public Data() {
            super(NAME);
        }

        @Override
        public void func_76184_a(CompoundNBT nbt) {
            try {
                // A missing or unrecognised mode name falls back to DEFAULT rather than failing
                // the load.
                this.mode = Mode.valueOf(nbt.func_74779_i("mode"));
            } catch (IllegalArgumentException unknown) {
                this.mode = DEFAULT;
            }
            this.changedBy = nbt.func_74779_i("changed_by");
            this.changedAtMs = nbt.func_74763_f("changed_at_ms");
        }

        @Override
        public CompoundNBT func_189551_b(CompoundNBT nbt) {
            nbt.func_74778_a("mode", mode.name());
            nbt.func_74778_a("changed_by", changedBy);
            nbt.func_74772_a("changed_at_ms", changedAtMs);
            return nbt;
        }
    }
}
