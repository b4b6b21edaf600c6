/*
 * Runs per-player solo missions in a local single-player world and keeps all of their state in one
 * compound inside the player's build data. Offers come in sets of three: a generic kill sweep, an
 * optional biome hunt and jutsu final-blow contracts. A set is rebuilt when the rank tier, the
 * configured kill counts or the owned final-blow jutsu change. Accepting an offer copies it into
 * the active slot, and matching ambient NPC kills raise its progress. At the target, rewards are
 * granted under a per-instance receipt, history is appended and new offers are forced. Public
 * entry points are synchronized on the class, and changes bump a revision number that menu
 * snapshots carry.
 */
package net.mcreator.iceeramen.systems.singleplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.config.SinglePlayerAdventureConfig;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.ShinobiFinalBlowJutsuRegistry;
import net.mcreator.iceeramen.systems.missions.ShinobiMissionAttribution;
import net.mcreator.iceeramen.systems.missions.ShinobiMissionCriteria;
import net.mcreator.iceeramen.systems.missions.ShinobiMissionDefinition;
import net.mcreator.iceeramen.systems.missions.ShinobiMissionKillContext;
import net.mcreator.iceeramen.systems.missions.ShinobiRankTier;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.IceeMenuSnapshotScheduler;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.JutsuTreeNode;
import net.mcreator.iceeramen.systems.progression.JutsuTreeRegistry;
import net.mcreator.iceeramen.systems.progression.JutsuTreeSystem;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.progression.RewardGrantService;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.mcreator.iceeramen.systems.progression.XpBoostService;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.biome.provider.BiomeProvider;

public final class SinglePlayerMissionSystem {
    /**
     * Key of this system's compound inside the player's build data; it is also passed as the
     * namespace for every RewardGrantService call, so receipts there are scoped to these missions.
     */
    public static final String DATA_KEY = "single_player_missions";
    public static final String ENCOUNTER_PREFIX = "singleplayer_";
    /**
     * Ambient encounter types are this prefix followed by a supported biome category, for example
     * "singleplayer_ambient_forest"; biomeCategoryFromEncounterType strips the prefix to recover
     * the category.
     */
    public static final String AMBIENT_ENCOUNTER_PREFIX = "singleplayer_ambient_";
    /**
     * Persistent-data key on an NPC that stores its biome category; markedBiomeCategory only
     * accepts it when it agrees with the category in the encounter type.
     */
    public static final String BIOME_CATEGORY_NBT_KEY =
            "iceeramen_singleplayer_biome_category";

    /**
     * Saved state with a higher version makes state() throw, while a lower or missing version is
     * upgraded by stamping this value.
     */
    private static final int SCHEMA_VERSION = 1;
    /**
     * Exact size of a valid offer set; ensureOffers regenerates when the stored list differs, and
     * validateState rejects more than this.
     */
    private static final int OFFER_COUNT = 3;
    /**
     * Upper bound on completed-mission records; appendHistory drops the oldest past it, and reward
     * receipts are pruned to the instances still in history.
     */
    private static final int MAX_HISTORY = 32;
    /**
     * Serves both as the smallest allowed search radius and as the shortest accepted distance to a
     * biome target, so biome missions always require some travel.
     */
    private static final int MIN_BIOME_EXPLORATION_DISTANCE = 128;
    private static final int BIOME_SEARCH_ATTEMPTS = 3;
    /**
     * Number of grid steps on each side of the origin that biome sampling may use; it bounds the
     * cost of each search attempt.
     */
    private static final int BIOME_SEARCH_GRID_HALF_STEPS = 8;
    /**
     * Standard NBT type ids: 99 matches any numeric tag, 10 a compound and 9 a list.
     */
    private static final int TAG_ANY_NUMERIC = 99;
    private static final int TAG_COMPOUND = 10;
    private static final int TAG_LIST = 9;
    private static final String VERSION = "version";
    private static final String REVISION = "revision";
    private static final String OFFER_GENERATION = "offer_generation";
    private static final String OFFER_TIER = "offer_tier";
    private static final String OFFER_SETTINGS = "offer_settings";
    private static final String OFFER_JUTSU_FINGERPRINT = "offer_jutsu_fingerprint";
    private static final String OFFERS = "offers";
    private static final String ACTIVE = "active";
    private static final String ACTIVE_DEFINITION = "definition";
    private static final String ACTIVE_INSTANCE_ID = "instance_id";
    private static final String ACTIVE_PROGRESS = "progress";
    private static final String ACTIVE_REWARD_STATE = "reward_state";
    private static final String ACTIVE_STARTED_AT = "started_at";
    private static final String REWARD_RECEIPTS = "reward_receipts";
    private static final String HISTORY = "history";
    private static final String BIOME_TARGET_X = "biome_target_x";
    private static final String BIOME_TARGET_Y = "biome_target_y";
    private static final String BIOME_TARGET_Z = "biome_target_z";
    private static final String BIOME_TARGET_DISTANCE = "biome_target_distance";

    /**
     * Reward state moves from ACTIVE to REWARDING when finalization starts, then to GRANTED after
     * the grants, and validateState rejects any other value.
     */
    private static final String REWARD_STATE_ACTIVE = "ACTIVE";
    private static final String REWARD_STATE_REWARDING = "REWARDING";
    private static final String REWARD_STATE_GRANTED = "GRANTED";

    /**
     * Chosen by offer variant modulo three, so the first slot and the filler slots of one
     * generation get different titles.
     */
    private static final String[] GENERIC_TITLES = {
            "Shinobi Sweep",
            "Perimeter Patrol",
            "Field Suppression"
    };

    private SinglePlayerMissionSystem() {
    }

    /**
     * Two gates apply: the local single-player policy must allow this player, and both the master
     * adventure switch and the missions switch must be on in the config.
     */
    public static boolean shouldHandle(ServerPlayerEntity player) {
        if (!LocalSinglePlayerPolicy.isEnabledFor(player)) {
            return false;
        }
        SinglePlayerAdventureConfig.Values values = SinglePlayerAdventureConfig.values();
        return values.enabled.get() && values.missionsEnabled.get();
    }

    /**
     * Returns an empty compound when the system does not handle this player, so callers cannot
     * tell a disabled system apart from a snapshot with no data.
     */
    public static synchronized CompoundNBT createMenuSnapshot(ServerPlayerEntity player) {
        if (!shouldHandle(player)) {
            return new CompoundNBT();
        }
        CompoundNBT state = state(player);
        // Offers are refreshed only while combat is possible; otherwise the stored offers are
        // shown unchanged and the snapshot marks the board as locked.
        if (missionCombatAvailable(player)) {
            ensureOffers(player, state, false);
        }
        return snapshot(player, state);
    }

    /**
     * Accepts one of the current offers. It fails with an action-bar message when combat is
     * unavailable, a mission is already active, or the id is no longer offered or eligible; an
     * invalid id fails silently.
     */
    public static synchronized boolean start(ServerPlayerEntity player, String missionId) {
        if (!shouldHandle(player)) {
            return false;
        }
        if (!missionCombatAvailable(player)) {
            message(player, "Solo missions require ambient shinobi spawning and a non-Peaceful difficulty.");
            return false;
        }
        String normalizedId = normalizedMissionId(missionId);
        if (normalizedId.isEmpty()) {
            return false;
        }
        CompoundNBT state = state(player);
        // Offers are refreshed before the lookup, so an id from a set that went stale because of a
        // tier, config or jutsu change is rejected instead of started.
        ensureOffers(player, state, false);
        // Only one mission may be active at a time; an empty active compound means the slot is
        // free.
        if (!state.func_74775_l(ACTIVE).isEmpty()) {
            message(player, "Finish or abandon your active solo mission first.");
            return false;
        }
        // findOfferTag returns a copy, or an empty compound when nothing matches, so fromNbt
        // decides whether the offer exists.
        CompoundNBT offeredDefinition = findOfferTag(state, normalizedId);
        ShinobiMissionDefinition definition =
                ShinobiMissionDefinition.fromNbt(offeredDefinition);
        if (definition == null || !isOfferEligible(player, definition)) {
            message(player, "That solo mission is no longer in your current offers.");
            return false;
        }
        CompoundNBT active = new CompoundNBT();
        // The whole offer tag is copied, not a re-serialized definition, because the biome target
        // coordinates and distance stored beside the definition must reach the active mission for
        // navigation and validation.
        active.func_218657_a(ACTIVE_DEFINITION, offeredDefinition.func_74737_b());
        active.func_74778_a(ACTIVE_INSTANCE_ID, UUID.randomUUID().toString());
        active.func_74768_a(ACTIVE_PROGRESS, 0);
        active.func_74778_a(ACTIVE_REWARD_STATE, REWARD_STATE_ACTIVE);
        // Start time is the world's game time in ticks; it is stored for the record and not read
        // back anywhere else here.
        active.func_74772_a(ACTIVE_STARTED_AT, player.func_71121_q().func_82737_E());
        state.func_218657_a(ACTIVE, active);
        bumpRevision(state);
        message(player, "Mission accepted: " + definition.getTitle());
        requestSnapshot(player, "single-player mission accepted");
        return true;
    }

    /**
     * Administrator-only forced completion: progress is set to the target and the normal finalize
     * path runs, so receipts, history and new offers behave exactly as for an earned completion.
     */
    public static synchronized boolean complete(ServerPlayerEntity player,
                                                String missionId,
                                                boolean administrator) {
        if (!shouldHandle(player) || !administrator) {
            return false;
        }
        CompoundNBT state = state(player);
        CompoundNBT active = state.func_74775_l(ACTIVE);
        ShinobiMissionDefinition definition = activeDefinition(active);
        if (definition == null || !definition.getId().equals(normalizedMissionId(missionId))) {
            return false;
        }
        active.func_74768_a(ACTIVE_PROGRESS, definition.getTargetCount());
        bumpRevision(state);
        finalizeMission(player, state, active, definition);
        return true;
    }

    /**
     * A blank or invalid id resets whatever is active, a matching id resets that mission, and a
     * different valid id while a mission is active is refused. With no active mission, any id is
     * accepted.
     */
    public static synchronized boolean reset(ServerPlayerEntity player, String missionId) {
        if (!shouldHandle(player)) {
            return false;
        }
        CompoundNBT state = state(player);
        CompoundNBT active = state.func_74775_l(ACTIVE);
        ShinobiMissionDefinition definition = activeDefinition(active);
        String normalizedId = normalizedMissionId(missionId);
        if (definition != null
                && !normalizedId.isEmpty()
                && !definition.getId().equals(normalizedId)) {
            return false;
        }
        state.func_218657_a(ACTIVE, new CompoundNBT());
        if (missionCombatAvailable(player)) {
            // Forced regeneration gives a new set even when tier, settings and jutsu are
            // unchanged; the generation counter advances, so the new ids differ from the old ones.
            ensureOffers(player, state, true);
        }
        bumpRevision(state);
        requestSnapshot(player, "single-player missions reset");
        return true;
    }

    /**
     * Clears the active slot without rewards or history; the offer set is left as it was, so the
     * same mission can be accepted again.
     */
    public static synchronized boolean abandon(ServerPlayerEntity player, String missionId) {
        if (!shouldHandle(player)) {
            return false;
        }
        CompoundNBT state = state(player);
        CompoundNBT active = state.func_74775_l(ACTIVE);
        ShinobiMissionDefinition definition = activeDefinition(active);
        if (definition == null || !definition.getId().equals(normalizedMissionId(missionId))) {
            return false;
        }
        state.func_218657_a(ACTIVE, new CompoundNBT());
        bumpRevision(state);
        message(player, "Mission abandoned: " + definition.getTitle());
        requestSnapshot(player, "single-player mission abandoned");
        return true;
    }

    /**
     * Changes no state; a matching active id only schedules a menu refresh, so the client can show
     * it as tracked.
     */
    public static synchronized boolean track(ServerPlayerEntity player, String missionId) {
        if (!shouldHandle(player)) {
            return false;
        }
        CompoundNBT active = state(player).func_74775_l(ACTIVE);
        ShinobiMissionDefinition definition = activeDefinition(active);
        boolean tracked = definition != null
                && definition.getId().equals(normalizedMissionId(missionId));
        if (tracked) {
            requestSnapshot(player, "single-player mission tracked");
        }
        return tracked;
    }

    /**
     * Finishes an active mission whose progress already reached its target but was not finalized,
     * for example one left in REWARDING. Returns true whenever the player is handled, whether or
     * not anything was finalized.
     */
    public static synchronized boolean reconcileCompletedMissions(ServerPlayerEntity player) {
        if (!shouldHandle(player)) {
            return false;
        }
        CompoundNBT state = state(player);
        if (missionCombatAvailable(player)) {
            ensureOffers(player, state, false);
        }
        CompoundNBT active = state.func_74775_l(ACTIVE);
        ShinobiMissionDefinition definition = activeDefinition(active);
        if (definition != null
                && active.func_74762_e(ACTIVE_PROGRESS) >= definition.getTargetCount()) {
            finalizeMission(player, state, active, definition);
        }
        return true;
    }

    /**
     * Only kills of ambient NPCs owned by this player, with a consistent biome mark, count, and
     * only while combat is available, so kills in Peaceful or with ambient spawns off never
     * advance progress.
     */
    public static synchronized void onNpcKilled(ServerPlayerEntity player,
                                                ShinobiNpcEntity.CustomEntity npc,
                                                DamageSource source) {
        if (!shouldHandle(player) || !isOwnedAmbientNpc(player, npc)) {
            return;
        }
        if (!missionCombatAvailable(player)) {
            return;
        }
        CompoundNBT state = state(player);
        CompoundNBT active = state.func_74775_l(ACTIVE);
        ShinobiMissionDefinition definition = activeDefinition(active);
        if (definition == null) {
            return;
        }
        ShinobiMissionKillContext context =
                ShinobiMissionKillContext.npc(player, npc, source);
        // matches checks the biome requirement, the target kind and the exact kill requirement,
        // such as a named jutsu delivering the final blow.
        if (!matches(definition, context, markedBiomeCategory(npc))) {
            return;
        }
        int target = definition.getTargetCount();
        // Progress is clamped to the range 1..target; for example, with target 5 and stored
        // progress 4 the new value is 5, and a stored negative value is first treated as 0.
        int progress = Math.min(target,
                Math.max(0, active.func_74762_e(ACTIVE_PROGRESS)) + 1);
        active.func_74768_a(ACTIVE_PROGRESS, progress);
        bumpRevision(state);
        // Reaching the target finalizes at once; smaller steps send only a one-mission delta to
        // the client instead of scheduling a full snapshot.
        if (progress >= target) {
            finalizeMission(player, state, active, definition);
        } else {
            IceeMenuNetwork.sendVillageMissionProgress(
                    player, progressDelta(player, state, active, definition));
        }
    }

    /**
     * True only for the ambient prefix followed by a category this file supports;
     * "singleplayer_ambient_" with nothing after it or an unknown suffix yields false.
     */
    static boolean isAmbientEncounterType(String encounterType) {
        return encounterType != null
                && encounterType.startsWith(AMBIENT_ENCOUNTER_PREFIX)
                && !biomeCategoryFromEncounterType(encounterType).isEmpty();
    }

    /**
     * Returns the lower-cased, trimmed suffix after the ambient prefix, or "" when the prefix is
     * absent or the suffix is not a supported category; "generic" is accepted here.
     */
    static String biomeCategoryFromEncounterType(String encounterType) {
        if (encounterType == null
                || !encounterType.startsWith(AMBIENT_ENCOUNTER_PREFIX)) {
            return "";
        }
        String category = encounterType.substring(AMBIENT_ENCOUNTER_PREFIX.length())
                .trim()
                .toLowerCase(Locale.ROOT);
        return isSupportedBiomeCategory(category) ? category : "";
    }

    /**
     * Builds a ResourceLocation-style id
     * "iceeramen:singleplayer/<tier>/<kind>/<hex>/<generation>", for example
     * ".../c/jutsu1/<hex>/7". A null tier falls back to D, and a generation below 1 is written as
     * 1.
     */
    static String missionId(ShinobiRankTier tier,
                            String kind,
                            String discriminator,
                            long generation) {
        String tierPath = (tier == null ? ShinobiRankTier.D : tier)
                .name()
                .toLowerCase(Locale.ROOT);
        String safeKind = safePath(kind);
        // The discriminator enters only as the hex of its String hashCode, which keeps the path
        // short and legal; a negative hash becomes eight hex digits in two's complement.
        String token = Integer.toHexString((discriminator == null ? "" : discriminator).hashCode());
        return "iceeramen:singleplayer/" + tierPath
                + "/" + safeKind
                + "/" + token
                + "/" + Math.max(1L, generation);
    }

    /**
     * Loads this player's mission compound, adding any missing fields and upgrading an older
     * schema. Malformed saved data throws IllegalStateException instead of being repaired, so
     * corrupt state surfaces rather than being silently overwritten.
     */
    private static CompoundNBT state(ServerPlayerEntity player) {
        CompoundNBT build = ShinobiBuildSystem.getData(player);
        // A present key of the wrong tag type is an error; only a missing key is treated as a
        // fresh state.
        if (build.func_74764_b(DATA_KEY) && !build.func_150297_b(DATA_KEY, TAG_COMPOUND)) {
            throw new IllegalStateException(
                    "Single-player mission state must be a compound tag.");
        }
        CompoundNBT state = build.func_74764_b(DATA_KEY)
                ? build.func_74775_l(DATA_KEY)
                : new CompoundNBT();
        // A missing version counts as 0 and is upgraded below, while a stored value must be a
        // non-negative number.
        int storedVersion = state.func_74764_b(VERSION)
                ? requiredNonNegativeInt(state, VERSION, "mission schema version")
                : 0;
        if (storedVersion > SCHEMA_VERSION) {
            throw new IllegalStateException("Saved single-player mission schema "
                    + storedVersion + " is newer than supported version "
                    + SCHEMA_VERSION + ".");
        }
        // A brand-new compound always needs to be stored; for an existing one, changed records
        // whether any default or upgrade was written.
        boolean changed = !build.func_74764_b(DATA_KEY);
        if (storedVersion < SCHEMA_VERSION) {
            state.func_74768_a(VERSION, SCHEMA_VERSION);
            changed = true;
        }
        if (!state.func_74764_b(REVISION)) {
            state.func_74772_a(REVISION, 0L);
            changed = true;
        } else {
            requiredNonNegativeLong(state, REVISION, "mission revision");
        }
        if (!state.func_74764_b(OFFER_GENERATION)) {
            state.func_74772_a(OFFER_GENERATION, 0L);
            changed = true;
        } else {
            requiredNonNegativeLong(state, OFFER_GENERATION,
                    "mission offer generation");
        }
        // Each ensure call adds a missing field with an empty default, throws on a wrong tag type
        // and reports whether it added anything.
        changed |= ensureString(state, OFFER_TIER);
        changed |= ensureString(state, OFFER_SETTINGS);
        changed |= ensureString(state, OFFER_JUTSU_FINGERPRINT);
        changed |= ensureList(state, OFFERS);
        changed |= ensureCompound(state, ACTIVE);
        changed |= ensureCompound(state, REWARD_RECEIPTS);
        changed |= ensureList(state, HISTORY);
        // Validation runs after defaults are filled, so it sees a complete structure and checks
        // only value rules.
        validateState(state);
        if (changed) {
            build.func_218657_a(DATA_KEY, state);
        }
        return state;
    }

    /**
     * Enforces invariants on loaded state: at most three offers, each a valid definition; an
     * active mission with a UUID instance id, progress within 0..target and a known reward state;
     * and history within its bound.
     */
    private static void validateState(CompoundNBT state) {
        ListNBT offers = state.func_150295_c(OFFERS, TAG_COMPOUND);
        if (offers.size() > OFFER_COUNT) {
            throw new IllegalStateException(
                    "Single-player mission state contains too many offers.");
        }
        for (int index = 0; index < offers.size(); index++) {
            requireDefinition(offers.func_150305_b(index), "saved mission offer");
        }
        CompoundNBT active = state.func_74775_l(ACTIVE);
        if (!active.isEmpty()) {
            ShinobiMissionDefinition definition =
                    requireDefinition(active.func_74775_l(ACTIVE_DEFINITION), "active mission");
            // An empty or malformed instance id makes UUID parsing throw; it is rethrown as a
            // state error with the parse failure as its cause.
            try {
                UUID.fromString(active.func_74779_i(ACTIVE_INSTANCE_ID));
            } catch (RuntimeException exception) {
                throw new IllegalStateException(
                        "Active single-player mission has an invalid instance id.", exception);
            }
            int progress = requiredNonNegativeInt(active, ACTIVE_PROGRESS, "active mission progress");
            if (progress > definition.getTargetCount()) {
                throw new IllegalStateException(
                        "Active single-player mission progress exceeds its target.");
            }
            String rewardState = active.func_74779_i(ACTIVE_REWARD_STATE);
            if (!REWARD_STATE_ACTIVE.equals(rewardState)
                    && !REWARD_STATE_REWARDING.equals(rewardState)
                    && !REWARD_STATE_GRANTED.equals(rewardState)) {
                throw new IllegalStateException(
                        "Active single-player mission has an invalid reward state.");
            }
        }
        if (state.func_150295_c(HISTORY, TAG_COMPOUND).size() > MAX_HISTORY) {
            throw new IllegalStateException(
                    "Single-player mission history exceeds its bounded limit.");
        }
    }

    /**
     * Keeps the current offers unless forced, unless the set is not exactly three eligible
     * definitions, or unless the tier, the settings string or the jutsu fingerprint differ from
     * what the set was generated with.
     */
    private static void ensureOffers(ServerPlayerEntity player,
                                     CompoundNBT state,
                                     boolean force) {
        ShinobiRankTier tier = ShinobiRankTier.forLevel(ProgressionSystem.getLevel(player));
        String settings = offerSettings();
        List<String> jutsuIds = eligibleJutsuIds(player);
        String fingerprint = fingerprint(jutsuIds);
        ListNBT offers = state.func_150295_c(OFFERS, TAG_COMPOUND);
        // A wrong count alone invalidates the set, so a partial list from an older generation
        // never survives.
        boolean valid = offers.size() == OFFER_COUNT;
        if (valid) {
            for (int index = 0; index < offers.size(); index++) {
                ShinobiMissionDefinition definition =
                        ShinobiMissionDefinition.fromNbt(offers.func_150305_b(index));
                // An offer also becomes invalid when the player no longer owns the jutsu it
                // requires, which triggers regeneration even if the fingerprint is unchanged.
                if (definition == null || !isOfferEligible(player, definition)) {
                    valid = false;
                    break;
                }
            }
        }
        if (!force
                && valid
                && tier.name().equals(state.func_74779_i(OFFER_TIER))
                && settings.equals(state.func_74779_i(OFFER_SETTINGS))
                && fingerprint.equals(state.func_74779_i(OFFER_JUTSU_FINGERPRINT))) {
            return;
        }
        long currentGeneration = state.func_74763_f(OFFER_GENERATION);
        // The generation counter wraps to 1 instead of overflowing, since missionId already maps
        // values below 1 to 1.
        long generation = currentGeneration == Long.MAX_VALUE ? 1L : currentGeneration + 1L;
        ListNBT generated = generateOffers(player, tier, generation, jutsuIds);
        state.func_218657_a(OFFERS, generated);
        state.func_74772_a(OFFER_GENERATION, generation);
        state.func_74778_a(OFFER_TIER, tier.name());
        state.func_74778_a(OFFER_SETTINGS, settings);
        state.func_74778_a(OFFER_JUTSU_FINGERPRINT, fingerprint);
        bumpRevision(state);
    }

    /**
     * Fills slots in a fixed order: a generic sweep first, then a biome hunt if a target is found,
     * then jutsu contracts from a shuffled list, and finally generic fillers until three offers
     * exist.
     */
    private static ListNBT generateOffers(ServerPlayerEntity player,
                                          ShinobiRankTier tier,
                                          long generation,
                                          List<String> eligibleJutsuIds) {
        ListNBT result = new ListNBT();
        result.add(genericOffer(player, tier, generation, 0).toNbt());
        NearbyBiomeTarget biomeTarget = findNearbyBiomeTarget(player, generation);
        if (biomeTarget != null && result.size() < OFFER_COUNT) {
            CompoundNBT biomeOffer = biomeOffer(player, tier, generation, biomeTarget).toNbt();
            // Biome target coordinates and distance are stored beside the definition in the offer
            // tag; requireDefinition later demands them for any biome definition.
            biomeOffer.func_74768_a(BIOME_TARGET_X, biomeTarget.position.func_177958_n());
            biomeOffer.func_74768_a(BIOME_TARGET_Y, biomeTarget.position.func_177956_o());
            biomeOffer.func_74768_a(BIOME_TARGET_Z, biomeTarget.position.func_177952_p());
            biomeOffer.func_74768_a(
                    BIOME_TARGET_DISTANCE, biomeTarget.distance);
            result.add(biomeOffer);
        }
        List<String> shuffled = new ArrayList<>(eligibleJutsuIds);
        // The shuffle seed mixes the player UUID halves with the generation times a fixed
        // multiplier, so for one player and generation the jutsu order is reproducible, while each
        // new generation reshuffles.
        long seed = player.func_110124_au().getMostSignificantBits()
                ^ player.func_110124_au().getLeastSignificantBits()
                ^ generation * 0x9E3779B97F4A7C15L;
        Collections.shuffle(shuffled, new Random(seed));
        for (int index = 0; index < shuffled.size() && result.size() < OFFER_COUNT; index++) {
            // The slot number, 1 or 2, goes into the mission kind, so two jutsu offers in one
            // generation get distinct ids.
            result.add(jutsuOffer(player, tier, generation, shuffled.get(index), result.size()).toNbt());
        }
        while (result.size() < OFFER_COUNT) {
            // Filler variants use the current list size, so the titles differ from slot 0's title;
            // for example, two fillers after a generic offer get variants 1 and 2.
            result.add(genericOffer(player, tier, generation, result.size()).toNbt());
        }
        return result;
    }

    /**
     * A plain kill-count mission: any matching owned ambient NPC counts, since the criteria set no
     * kill requirement and the template id is empty.
     */
    private static ShinobiMissionDefinition genericOffer(ServerPlayerEntity player,
                                                         ShinobiRankTier tier,
                                                         long generation,
                                                         int variant) {
        // The kill target comes from the config at generation time; later config changes alter
        // offerSettings and so cause regeneration.
        int target = SinglePlayerAdventureConfig.values().genericMissionKills.get();
        String title = GENERIC_TITLES[Math.floorMod(variant, GENERIC_TITLES.length)];
        ShinobiMissionCriteria criteria = ShinobiMissionCriteria.builder()
                .targetKind(ShinobiMissionCriteria.TargetKind.NPC)
                .dynamic(true)
                .build();
        // The empty template id marks this as a non-biome mission; jutsu points are 0, and build
        // points depend on tier.
        return new ShinobiMissionDefinition(
                missionId(tier, "ambient" + variant, title, generation),
                title,
                "Defeat " + target + " shinobi encountered in this local single-player world.",
                ShinobiMissionDefinition.ObjectiveType.CRITERIA_KILL,
                tier,
                "",
                target,
                rewardXp(player, tier),
                0.0D,
                rewardBuildPoints(tier),
                true,
                criteria);
    }

    /**
     * A final-blow contract: only kills whose attributed final blow is this exact requirement
     * count, through the MOVE kill requirement.
     */
    private static ShinobiMissionDefinition jutsuOffer(ServerPlayerEntity player,
                                                       ShinobiRankTier tier,
                                                       long generation,
                                                       String requirementId,
                                                       int slot) {
        JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
        // The display name falls back to a title-cased id when the requirement is unknown or has
        // no display name; for example "fire_ball" becomes "Fire Ball".
        String display = requirement != null && !requirement.getDisplayName().isEmpty()
                ? requirement.getDisplayName()
                : title(requirementId);
        int target = SinglePlayerAdventureConfig.values().jutsuMissionKills.get();
        ShinobiMissionCriteria criteria = ShinobiMissionCriteria.builder()
                .targetKind(ShinobiMissionCriteria.TargetKind.NPC)
                .killRequirement(ShinobiMissionCriteria.KillRequirementKind.MOVE, requirementId)
                .dynamic(true)
                .build();
        return new ShinobiMissionDefinition(
                missionId(tier, "jutsu" + slot, requirementId, generation),
                display + " Final Blows",
                "Defeat " + target + " encountered shinobi with "
                        + display + " as the exact final blow.",
                ShinobiMissionDefinition.ObjectiveType.CRITERIA_KILL,
                tier,
                "",
                target,
                rewardXp(player, tier),
                rewardJutsuPoints(tier),
                rewardBuildPoints(tier),
                true,
                criteria);
    }

    /**
     * A biome hunt: the category id goes into the template id, so matches accepts only kills of
     * NPCs marked with that category.
     */
    private static ShinobiMissionDefinition biomeOffer(ServerPlayerEntity player,
                                                       ShinobiRankTier tier,
                                                       long generation,
                                                       NearbyBiomeTarget target) {
        int kills = SinglePlayerAdventureConfig.values().biomeMissionKills.get();
        String category = target.category.getId();
        String display = title(category);
        ShinobiMissionCriteria criteria = ShinobiMissionCriteria.builder()
                .targetKind(ShinobiMissionCriteria.TargetKind.NPC)
                .dynamic(true)
                .build();
        return new ShinobiMissionDefinition(
                missionId(tier, "biome_" + category, category, generation),
                display + " Region Sweep",
                "Travel about " + target.distance + " blocks toward the marked "
                        + display + " region, then defeat " + kills + " "
                        + display + " shinobi encountered there.",
                ShinobiMissionDefinition.ObjectiveType.CRITERIA_KILL,
                tier,
                category,
                kills,
                rewardXp(player, tier),
                0.0D,
                rewardBuildPoints(tier),
                true,
                criteria);
    }

    /**
     * Searches near the player for a biome whose category has a themed ambient template and is not
     * the player's current category, then accepts the first result between 128 blocks and the
     * configured radius. It makes up to three attempts and returns null otherwise.
     */
    private static NearbyBiomeTarget findNearbyBiomeTarget(ServerPlayerEntity player,
                                                           long generation) {
        if (player == null) {
            return null;
        }
        int radius = SinglePlayerAdventureConfig.values().biomeMissionSearchRadius.get();
        BlockPos origin = player.func_233580_cy_();
        int playerLevel = ProgressionSystem.getLevel(player);
        SinglePlayerBiomeCategory currentCategory =
                SinglePlayerBiomeCategory.classify(player.func_71121_q(), origin);
        Set<SinglePlayerBiomeCategory> eligibleCategories =
                eligibleBiomeMissionCategories(playerLevel, currentCategory);
        if (eligibleCategories.isEmpty()) {
            return null;
        }
        // A different fixed multiplier from the offer shuffle keeps this random stream separate
        // from the jutsu order for the same generation.
        long seed = player.func_110124_au().getMostSignificantBits()
                ^ player.func_110124_au().getLeastSignificantBits()
                ^ generation * -3335678366873096957L;
        BiomeProvider provider = player.func_71121_q().func_72863_F()
                .func_201711_g().func_202090_b();
        Random random = new Random(seed);
        // biomeSearchIncrement throws when the configured radius is below 128, so an invalid
        // config aborts offer generation instead of scanning with a bad grid.
        int increment = biomeSearchIncrement(radius);
        for (int attempt = 0; attempt < BIOME_SEARCH_ATTEMPTS; attempt++) {
            BlockPos found = provider.func_230321_a_(
                    origin.func_177958_n(),
                    origin.func_177956_o(),
                    origin.func_177952_p(),
                    radius,
                    increment,
                    biome -> eligibleCategories.contains(
                            SinglePlayerBiomeCategory.classify(
                                    player.func_71121_q(), biome)),
                    random,
                    false);
            // No match at all ends the search immediately; only a match at an unsuitable distance
            // moves on to another attempt.
            if (found == null) {
                return null;
            }
            // Horizontal distance only, computed in long and double to avoid overflow; for example
            // dx 300 and dz 400 give 500 blocks.
            long dx = (long) found.func_177958_n() - origin.func_177958_n();
            long dz = (long) found.func_177952_p() - origin.func_177952_p();
            int distance = (int) Math.min(
                    Integer.MAX_VALUE,
                    Math.ceil(Math.sqrt((double) dx * dx + (double) dz * dz)));
            // The provider may report a position inside the scanned square but beyond the circular
            // radius, or too close to count as exploration; such results are skipped.
            if (distance < MIN_BIOME_EXPLORATION_DISTANCE || distance > radius) {
                continue;
            }
            // The biome is classified again at the found block, using quart coordinates (block >>
            // 2), so the stored category matches that exact point before it is accepted.
            SinglePlayerBiomeCategory category =
                    SinglePlayerBiomeCategory.classify(player.func_71121_q(),
                            provider.func_225526_b_(
                                    found.func_177958_n() >> 2,
                                    found.func_177956_o() >> 2,
                                    found.func_177952_p() >> 2));
            if (eligibleCategories.contains(category)) {
                return new NearbyBiomeTarget(category, found.func_185334_h(), distance);
            }
        }
        return null;
    }

    /**
     * Lists candidate categories for a biome hunt: every category except GENERIC and the one the
     * player stands in, and only those that have a themed ambient template for the player's level.
     */
    private static Set<SinglePlayerBiomeCategory> eligibleBiomeMissionCategories(
            int playerLevel,
            SinglePlayerBiomeCategory currentCategory) {
        Set<SinglePlayerBiomeCategory> categories =
                EnumSet.noneOf(SinglePlayerBiomeCategory.class);
        for (SinglePlayerBiomeCategory category : SinglePlayerBiomeCategory.values()) {
            if (category != SinglePlayerBiomeCategory.GENERIC
                    && category != currentCategory
                    && SinglePlayerEncounterService.hasThemedAmbientTemplate(
                            playerLevel, category)) {
                categories.add(category);
            }
        }
        return categories;
    }

    /**
     * Biome search steps through four-block quart cells; the increment is chosen
     * so the sampling grid spans at most BIOME_SEARCH_GRID_HALF_STEPS steps on each
     * side of the origin.
     */
    static int biomeSearchIncrement(int radius) {
        if (radius < MIN_BIOME_EXPLORATION_DISTANCE) {
            throw new IllegalArgumentException(
                    "Biome mission search radius must be at least "
                            + MIN_BIOME_EXPLORATION_DISTANCE + ": " + radius + ".");
        }
        // Worked example: radius 1024 gives quartRadius 256 and increment (256 + 7) / 8 = 32;
        // radius 128 gives 32 quarts and increment 4.
        int quartRadius = radius >> 2;
        return Math.max(1, (quartRadius + BIOME_SEARCH_GRID_HALF_STEPS - 1)
                / BIOME_SEARCH_GRID_HALF_STEPS);
    }

    /**
     * Upper bound on biome lookups for a radius: a square of side floor(2 * quartRadius /
     * increment) + 1, times three attempts. For radius 1024, side = 512 / 32 + 1 = 17, giving 3 *
     * 289 = 867.
     */
    static int maximumBiomeProviderSamples(int radius) {
        int quartRadius = radius >> 2;
        int increment = biomeSearchIncrement(radius);
        int side = Math.floorDiv(quartRadius * 2, increment) + 1;
        return Math.multiplyExact(BIOME_SEARCH_ATTEMPTS,
                Math.multiplyExact(side, side));
    }

    /**
     * Builds the full menu payload in the shape the shared mission menu expects; village,
     * coordinator, leaderboard and event fields are filled with neutral values, and one rank
     * section holds the offers.
     */
    private static CompoundNBT snapshot(ServerPlayerEntity player, CompoundNBT state) {
        CompoundNBT root = new CompoundNBT();
        XpBoostService.putSnapshot(player, root);
        root.func_74757_a("village_system", false);
        root.func_74757_a("single_player_missions", true);
        root.func_74778_a("player_village", "");
        root.func_74757_a("coordinator_session", false);
        root.func_74757_a("turn_in_session", false);
        root.func_74778_a("turn_in_session_text", "Mission coordinators are not used in local single-player.");
        boolean combatAvailable = missionCombatAvailable(player);
        root.func_74757_a("board_locked", !combatAvailable);
        root.func_74778_a("board_lock_text",
                combatAvailable
                        ? ""
                        : "Solo missions require ambient shinobi spawning and a non-Peaceful difficulty.");
        // The offer generation stands in for the menu's cycle start and index, so the client sees
        // a new cycle whenever offers are regenerated.
        long generation = state.func_74763_f(OFFER_GENERATION);
        root.func_74772_a("cycle_start", generation);
        root.func_74772_a("cycle_end", 0L);
        root.func_74772_a("cycle_index", generation);
        root.func_74772_a("revision", state.func_74763_f(REVISION));
        root.func_218657_a("leaderboard", emptyRows());
        root.func_218657_a("events", emptyRows());

        CompoundNBT active = state.func_74775_l(ACTIVE);
        ShinobiMissionDefinition activeDefinition = activeDefinition(active);
        String activeId = activeDefinition == null ? "" : activeDefinition.getId();
        root.func_74757_a("has_active_mission", activeDefinition != null);
        root.func_74768_a("active_count", activeDefinition == null ? 0 : 1);
        root.func_74778_a("tracked_mission_id", activeId);
        root.func_74778_a("active_mission_id", activeId);

        ShinobiRankTier tier = ShinobiRankTier.forLevel(ProgressionSystem.getLevel(player));
        CompoundNBT section = new CompoundNBT();
        section.func_74778_a("rank", tier.name());
        section.func_74778_a("title", tier.getDisplayName() + " Solo Contracts");
        section.func_74768_a("requiredLevel", tier.getMinLevel());
        section.func_74757_a("locked", false);
        section.func_74778_a("lockText", "");
        ListNBT entries = new ListNBT();
        ListNBT offers = state.func_150295_c(OFFERS, TAG_COMPOUND);
        for (int index = 0; index < offers.size(); index++) {
            CompoundNBT offeredDefinition = offers.func_150305_b(index);
            ShinobiMissionDefinition definition =
                    ShinobiMissionDefinition.fromNbt(offeredDefinition);
            CompoundNBT entry = entry(player, active, definition, offeredDefinition);
            entries.add(entry.func_74737_b());
            // Each offer is also stored at the root under its mission id, so the client can look
            // an entry up by id as well as by list position.
            root.func_218657_a(definition.getId(), entry.func_74737_b());
        }
        section.func_218657_a("offers", entries);
        ListNBT sections = new ListNBT();
        sections.add(section);
        root.func_218657_a("rank_sections", sections);
        // The active entry is written last, so under a shared id the root copy carries the active
        // instance id, progress and navigation, overriding the offer-list copy.
        if (activeDefinition != null) {
            CompoundNBT activeEntry = entry(
                    player, active, activeDefinition, active.func_74775_l(ACTIVE_DEFINITION));
            root.func_218657_a(activeId, activeEntry.func_74737_b());
            root.func_218657_a("active_mission", activeEntry);
        }
        return root;
    }

    /**
     * Builds one menu entry. Progress, the instance id and navigation are filled only when this
     * definition is the active one; other offers show 0 progress and are slot-locked while a
     * different mission is active.
     */
    private static CompoundNBT entry(ServerPlayerEntity player,
                                     CompoundNBT active,
                                     ShinobiMissionDefinition definition,
                                     CompoundNBT definitionTag) {
        ShinobiMissionDefinition currentDefinition = activeDefinition(active);
        boolean current = currentDefinition != null
                && currentDefinition.getId().equals(definition.getId());
        // Non-active entries report 0 progress, even when the same id appears in the offer list
        // beside its active copy.
        int progress = current ? active.func_74762_e(ACTIVE_PROGRESS) : 0;
        int target = definition.getTargetCount();
        ShinobiMissionCriteria criteria = definition.getCriteria();
        boolean exactJutsu = criteria.getKillRequirementKind()
                == ShinobiMissionCriteria.KillRequirementKind.MOVE;
        String biomeCategory = normalizedBiomeCategory(definition.getTemplateId());
        boolean biomeMission = !biomeCategory.isEmpty();
        // XP shown is after the player's boost multiplier, while the receipt in finalizeMission
        // records the base reward.
        double creditedXp = XpBoostService.applyMultiplier(player, definition.getRewardXp());
        CompoundNBT tag = new CompoundNBT();
        tag.func_74778_a("id", definition.getId());
        tag.func_74778_a("instance_id", current ? active.func_74779_i(ACTIVE_INSTANCE_ID) : "");
        tag.func_74778_a("title", definition.getTitle());
        tag.func_74778_a("description", definition.getDescription());
        tag.func_74778_a("tier", definition.getRequiredTier().name() + "-Rank");
        tag.func_74778_a("village", "");
        tag.func_74778_a("category", "PVE");
        tag.func_74778_a("scope", "LOCAL_SINGLE_PLAYER");
        tag.func_74778_a("offer_family", "STANDARD");
        tag.func_74778_a("levelRange", definition.getLevelRangeText());
        tag.func_74778_a("levelLockText", "");
        tag.func_74757_a("procurement", false);
        tag.func_74757_a("active", current);
        tag.func_74757_a("completed", false);
        tag.func_74757_a("completeReady", false);
        tag.func_74757_a("daily", false);
        tag.func_74757_a("dailyLocked", false);
        tag.func_74757_a("pvp", false);
        tag.func_74757_a("levelLocked", false);
        tag.func_74757_a("activeSlotLocked", currentDefinition != null && !current);
        tag.func_74768_a("target", target);
        tag.func_74768_a("progress", progress);
        tag.func_74778_a("category_label", exactJutsu
                ? "JUTSU FINAL BLOW"
                : biomeMission ? "BIOME HUNT" : "PVE");
        tag.func_74778_a("progress_text", "Progress: " + progress + " / " + target);
        tag.func_74778_a("warning_text", exactJutsu
                ? "Only the named jutsu's attributed final blow counts."
                : biomeMission
                        ? "Only " + title(biomeCategory) + " ambient shinobi count."
                        : "");
        tag.func_74778_a("ready_text", "Completes and rewards automatically");
        tag.func_74780_a("xp_reward", creditedXp);
        tag.func_74772_a("ryo_reward", 0L);
        tag.func_74772_a("village_points", 0L);
        tag.func_74778_a("bait_reward", "");
        tag.func_74778_a("reward", rewardText(definition, creditedXp));
        tag.func_74768_a("objective_index", 0);
        tag.func_74768_a("objective_count", 1);
        tag.func_74768_a("time_limit_seconds", 0);
        tag.func_74778_a("biome_category", biomeCategory);
        // The distance comes from the tag stored beside the definition and is clamped to at least
        // 0; it is 0 when the tag has no distance field.
        int distance = definitionTag == null
                ? 0
                : Math.max(0, definitionTag.func_74762_e(BIOME_TARGET_DISTANCE));
        tag.func_74768_a("biome_distance_blocks", distance);
        tag.func_74778_a("biome_target_text", biomeMission
                ? title(biomeCategory) + " region approximately "
                        + distance + " blocks from where this offer was generated."
                : "");
        // Navigation is offered only for the active biome mission with all three target
        // coordinates present as numbers in its stored tag.
        boolean navigation = current
                && biomeMission
                && definitionTag != null
                && definitionTag.func_150297_b(
                        BIOME_TARGET_X, TAG_ANY_NUMERIC)
                && definitionTag.func_150297_b(
                        BIOME_TARGET_Y, TAG_ANY_NUMERIC)
                && definitionTag.func_150297_b(
                        BIOME_TARGET_Z, TAG_ANY_NUMERIC);
        tag.func_74757_a("navigation_active", navigation);
        if (navigation) {
            tag.func_74778_a("navigation_label",
                    title(biomeCategory) + " mission region");
            tag.func_74778_a("navigation_dimension",
                    player.func_71121_q().func_234923_W_().func_240901_a_().toString());
            // 0.5 is added to X and Z to point at the block centre; Y is used as stored.
            tag.func_74780_a("navigation_x",
                    definitionTag.func_74762_e(BIOME_TARGET_X) + 0.5D);
            tag.func_74780_a("navigation_y",
                    definitionTag.func_74762_e(BIOME_TARGET_Y));
            tag.func_74780_a("navigation_z",
                    definitionTag.func_74762_e(BIOME_TARGET_Z) + 0.5D);
            tag.func_74780_a("navigation_radius", 96.0D);
            tag.func_74778_a("coordinate_status", "APPROXIMATE");
            tag.func_74768_a("navigation_checkpoint", 1);
            tag.func_74768_a("navigation_checkpoint_count", 1);
        }
        return tag;
    }

    /**
     * Same fields as a snapshot entry for the active mission, plus the current revision, so the
     * client can order a progress delta against full snapshots.
     */
    private static CompoundNBT progressDelta(ServerPlayerEntity player,
                                             CompoundNBT state,
                                             CompoundNBT active,
                                             ShinobiMissionDefinition definition) {
        CompoundNBT delta = entry(
                player, active, definition, active.func_74775_l(ACTIVE_DEFINITION));
        delta.func_74772_a("revision", state.func_74763_f(REVISION));
        return delta;
    }

    /**
     * Grants rewards once per instance, guarded by a receipt keyed by the instance id, then
     * records history, prunes receipts, clears the active slot, forces new offers and notifies the
     * player. A receipt already marked committed skips the grant block but still runs the cleanup
     * steps.
     */
    private static void finalizeMission(ServerPlayerEntity player,
                                        CompoundNBT state,
                                        CompoundNBT active,
                                        ShinobiMissionDefinition definition) {
        String instanceId = active.func_74779_i(ACTIVE_INSTANCE_ID);
        CompoundNBT receipts = state.func_74775_l(REWARD_RECEIPTS);
        CompoundNBT receipt = receipts.func_74775_l(instanceId);
        // The reward state becomes REWARDING and the receipt's amounts are stored before any
        // grant, so an interrupted completion leaves a trace that reconcileCompletedMissions can
        // finish later.
        if (!receipt.func_74767_n("committed")) {
            active.func_74778_a(ACTIVE_REWARD_STATE, REWARD_STATE_REWARDING);
            bumpRevision(state);
            receipt.func_74778_a("mission_id", definition.getId());
            receipt.func_74780_a("xp", definition.getRewardXp());
            receipt.func_74780_a("jp", definition.getRewardJp());
            receipt.func_74780_a("bp", definition.getRewardBuildPoints());
            receipts.func_218657_a(instanceId, receipt);
            state.func_218657_a(REWARD_RECEIPTS, receipts);

            // Per-reward flags let a resumed finalize skip rewards already marked; each grant also
            // carries DATA_KEY and the instance id as its key. The JP flag is set only when a JP
            // reward exists.
            if (!receipt.func_74767_n("jp_granted") && definition.getRewardJp() > 0.0D) {
                RewardGrantService.grantJutsuPointsOnce(
                        player, DATA_KEY, instanceId, definition.getRewardJp());
                receipt.func_74757_a("jp_granted", true);
            }
            // The build-point and XP flags are set even when the reward is zero, so they record
            // that the step was handled.
            if (!receipt.func_74767_n("bp_granted")) {
                if (definition.getRewardBuildPoints() > 0.0D) {
                    RewardGrantService.grantStatPointsOnce(
                            player, DATA_KEY, instanceId, definition.getRewardBuildPoints());
                }
                receipt.func_74757_a("bp_granted", true);
            }
            if (!receipt.func_74767_n("xp_granted")) {
                if (definition.getRewardXp() > 0.0D) {
                    RewardGrantService.grantExperienceOnce(
                            player, DATA_KEY, instanceId, definition.getRewardXp());
                }
                receipt.func_74757_a("xp_granted", true);
            }
            // committed is set only after all three grant steps, so the whole grant block is
            // skipped on any later finalize of this instance.
            receipt.func_74757_a("committed", true);
            receipt.func_74772_a("granted_at", player.func_71121_q().func_82737_E());
            receipts.func_218657_a(instanceId, receipt);
            state.func_218657_a(REWARD_RECEIPTS, receipts);
        }
        // GRANTED is written to the active compound just before the slot is cleared, so it exists
        // mainly in the state passed to appendHistory.
        active.func_74778_a(ACTIVE_REWARD_STATE, REWARD_STATE_GRANTED);
        appendHistory(state, active, definition);
        // Receipts for instances no longer in history are dropped, and the grant service is told
        // to keep only the same set, so both receipt stores stay bounded by the history size.
        pruneRewardReceipts(state);
        RewardGrantService.retainPointAndExperienceRewardReceipts(
                player, DATA_KEY, retainedRewardReceiptIds(state));
        state.func_218657_a(ACTIVE, new CompoundNBT());
        if (missionCombatAvailable(player)) {
            // Completion always forces a fresh offer set while combat is available, so the mission
            // just finished cannot be accepted again from the old set.
            ensureOffers(player, state, true);
        }
        bumpRevision(state);
        message(player, "Mission complete: " + definition.getTitle() + " | "
                + rewardText(definition, XpBoostService.applyMultiplier(player, definition.getRewardXp())));
        requestSnapshot(player, "single-player mission completed");
    }

    /**
     * Adds one record per instance id, ignoring a repeat, so finalizing the same instance twice
     * does not grow history.
     */
    private static void appendHistory(CompoundNBT state,
                                      CompoundNBT active,
                                      ShinobiMissionDefinition definition) {
        ListNBT history = state.func_150295_c(HISTORY, TAG_COMPOUND);
        String instanceId = active.func_74779_i(ACTIVE_INSTANCE_ID);
        for (int index = 0; index < history.size(); index++) {
            if (instanceId.equals(
                    history.func_150305_b(index).func_74779_i("instance_id"))) {
                return;
            }
        }
        CompoundNBT record = new CompoundNBT();
        record.func_74778_a("mission_id", definition.getId());
        record.func_74778_a("instance_id", instanceId);
        record.func_74768_a("target", definition.getTargetCount());
        record.func_74778_a("tier", definition.getRequiredTier().name());
        history.add(record);
        // Oldest records are removed from the front; with 33 entries, index 0 is dropped and 32
        // remain.
        while (history.size() > MAX_HISTORY) {
            history.remove(0);
        }
        state.func_218657_a(HISTORY, history);
    }

    /**
     * Removes every receipt whose instance id is not in history; the key set is copied first,
     * since keys are removed while iterating.
     */
    private static void pruneRewardReceipts(CompoundNBT state) {
        Set<String> retained = retainedRewardReceiptIds(state);
        CompoundNBT receipts = state.func_74775_l(REWARD_RECEIPTS);
        for (String instanceId : new ArrayList<>(receipts.func_150296_c())) {
            if (!retained.contains(instanceId)) {
                receipts.func_82580_o(instanceId);
            }
        }
        state.func_218657_a(REWARD_RECEIPTS, receipts);
    }

    /**
     * Collects the non-empty instance ids found in history; this set decides which reward receipts
     * survive.
     */
    private static Set<String> retainedRewardReceiptIds(CompoundNBT state) {
        ListNBT history = state.func_150295_c(HISTORY, TAG_COMPOUND);
        Set<String> retained = new HashSet<>();
        for (int index = 0; index < history.size(); index++) {
            String instanceId = history.func_150305_b(index).func_74779_i("instance_id");
            if (!instanceId.isEmpty()) {
                retained.add(instanceId);
            }
        }
        return retained;
    }

    /**
     * An NPC counts only if its encounter type names a supported ambient category, the encounter
     * markers show it is ambient and spawned for this player, and its persisted category agrees
     * with the encounter type.
     */
    private static boolean isOwnedAmbientNpc(ServerPlayerEntity player,
                                            ShinobiNpcEntity.CustomEntity npc) {
        if (player == null || npc == null || !isAmbientEncounterType(npc.getEncounterType())) {
            return false;
        }
        return SinglePlayerEncounterMarkers.isAmbient(npc)
                && SinglePlayerEncounterMarkers.belongsTo(npc, player)
                && !markedBiomeCategory(npc).isEmpty();
    }

    /**
     * Missions need a world that is not on Peaceful and ambient spawns enabled in the config; a
     * null player or world also counts as unavailable.
     */
    private static boolean missionCombatAvailable(ServerPlayerEntity player) {
        return player != null
                && player.func_71121_q() != null
                && player.func_71121_q().func_175659_aa() != Difficulty.PEACEFUL
                && SinglePlayerAdventureConfig.values().ambientSpawnsEnabled.get();
    }

    /**
     * Returns the NPC's category only when the persisted value and the one parsed from its
     * encounter type are equal and supported; "generic" can be returned, but no biome mission
     * requires it.
     */
    private static String markedBiomeCategory(ShinobiNpcEntity.CustomEntity npc) {
        if (npc == null) {
            return "";
        }
        String encounterCategory = biomeCategoryFromEncounterType(npc.getEncounterType());
        String persistedCategory = npc.getPersistentData()
                .func_74779_i(BIOME_CATEGORY_NBT_KEY)
                .trim()
                .toLowerCase(Locale.ROOT);
        return isSupportedBiomeCategory(persistedCategory)
                && persistedCategory.equals(encounterCategory)
                ? persistedCategory
                : "";
    }

    /**
     * A kill counts when the context is an NPC kill, the mission is not PvP, any required biome
     * equals the NPC's marked category, the target kind is not PLAYER, and the kill meets the
     * criteria's requirement.
     */
    private static boolean matches(ShinobiMissionDefinition definition,
                                  ShinobiMissionKillContext context,
                                  String killedBiomeCategory) {
        if (definition == null || context == null || !context.isNpcKill() || definition.isPvp()) {
            return false;
        }
        ShinobiMissionCriteria criteria = definition.getCriteria();
        String requiredBiome = normalizedBiomeCategory(definition.getTemplateId());
        return (requiredBiome.isEmpty() || requiredBiome.equals(killedBiomeCategory))
                && criteria.getTargetKind()
                != ShinobiMissionCriteria.TargetKind.PLAYER
                && context.matchesKillRequirement(
                criteria.getKillRequirementKind(), criteria.getKillRequirementValue());
    }

    /**
     * Returns a copy of the matching offer tag, so the caller can place it in the active slot
     * without sharing the compound held in the offer list.
     */
    private static CompoundNBT findOfferTag(CompoundNBT state, String missionId) {
        ListNBT offers = state.func_150295_c(OFFERS, TAG_COMPOUND);
        for (int index = 0; index < offers.size(); index++) {
            CompoundNBT offeredDefinition = offers.func_150305_b(index);
            ShinobiMissionDefinition definition =
                    ShinobiMissionDefinition.fromNbt(offeredDefinition);
            if (definition != null && definition.getId().equals(missionId)) {
                return offeredDefinition.func_74737_b();
            }
        }
        return new CompoundNBT();
    }

    /**
     * Generic and biome offers stay eligible while valid; a jutsu offer also needs the player to
     * still own its required move. Any other requirement kind is not eligible.
     */
    private static boolean isOfferEligible(ServerPlayerEntity player,
                                           ShinobiMissionDefinition definition) {
        if (player == null || definition == null || definition.isPvp()
                || !isValidDefinition(definition)) {
            return false;
        }
        ShinobiMissionCriteria criteria = definition.getCriteria();
        if (criteria.getKillRequirementKind()
                == ShinobiMissionCriteria.KillRequirementKind.NONE) {
            return true;
        }
        return criteria.getKillRequirementKind()
                == ShinobiMissionCriteria.KillRequirementKind.MOVE
                && isRequirementOwned(player, criteria.getKillRequirementValue());
    }

    /**
     * The list is sorted so the fingerprint depends only on which jutsu are owned and not on
     * registry order; for example {"b","a"} becomes "a|b".
     */
    private static List<String> eligibleJutsuIds(ServerPlayerEntity player) {
        List<String> result = new ArrayList<>();
        for (String requirementId : ShinobiFinalBlowJutsuRegistry.finalBlowRequirementIds()) {
            if (ShinobiMissionAttribution.hasReliableAttribution(requirementId)
                    && isRequirementOwned(player, requirementId)) {
                result.add(requirementId);
            }
        }
        Collections.sort(result, Comparator.naturalOrder());
        return result;
    }

    /**
     * A requirement counts as owned only when it can be placed on the battle bar, is not
     * passive-only, and every use-unlock is held. Jutsu-slot entries outside "archived_clan" also
     * need an unlocked, non-visual tree node.
     */
    private static boolean isRequirementOwned(ServerPlayerEntity player, String requirementId) {
        JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
        if (player == null || requirement == null
                || !JutsuRequirementRegistry.isBattleBarAssignable(requirement)
                || requirement.isPassiveOnly()) {
            return false;
        }
        for (JutsuRequirement.UnlockRequirement unlock : requirement.getUseUnlocks()) {
            if (!ShinobiUnlockService.hasUnlock(player, unlock.getId())) {
                return false;
            }
        }
        if ("jutsu".equals(requirement.getSlotType())
                && !"archived_clan".equals(requirement.getCategory())) {
            JutsuTreeNode node = JutsuTreeRegistry.getNodeForRequirement(requirementId);
            return node != null && !node.isVisualOnly() && JutsuTreeSystem.isNodeUnlocked(player, node);
        }
        return true;
    }

    /**
     * Joins the ids with '|'; an empty list yields an empty fingerprint, which equals the default
     * stored in fresh state.
     */
    private static String fingerprint(List<String> ids) {
        StringBuilder builder = new StringBuilder();
        for (String id : ids) {
            if (builder.length() > 0) {
                builder.append('|');
            }
            builder.append(id);
        }
        return builder.toString();
    }

    /**
     * Encodes the config values that shape offers as "generic:jutsu:biome:radius", for example
     * "5:5:5:1024"; any change causes regeneration.
     */
    private static String offerSettings() {
        SinglePlayerAdventureConfig.Values values = SinglePlayerAdventureConfig.values();
        return values.genericMissionKills.get() + ":"
                + values.jutsuMissionKills.get() + ":"
                + values.biomeMissionKills.get() + ":"
                + values.biomeMissionSearchRadius.get();
    }

    /**
     * XP reward is a tier fraction of the XP needed for the player's level, rounded and at least
     * 1; level 100 or higher gives 0. For example, 500 XP needed at tier C gives round(500 * 0.16)
     * = 80.
     */
    private static double rewardXp(ServerPlayerEntity player, ShinobiRankTier tier) {
        int level = Math.max(1, ProgressionSystem.getLevel(player));
        if (level >= 100) {
            return 0.0D;
        }
        double fraction;
        switch (tier) {
            case C:
                fraction = 0.16D;
                break;
            case B:
                fraction = 0.20D;
                break;
            case A:
                fraction = 0.25D;
                break;
            case S:
                fraction = 0.32D;
                break;
            default:
                fraction = 0.12D;
                break;
        }
        return Math.max(1.0D, Math.round(ProgressionSystem.getXpForLevel(level) * fraction));
    }

    /**
     * Jutsu points start at tier B and build points at tier A, each as a single point; ordinal
     * comparison assumes the tier enum is declared in rank order.
     */
    private static double rewardJutsuPoints(ShinobiRankTier tier) {
        return tier.ordinal() >= ShinobiRankTier.B.ordinal() ? 1.0D : 0.0D;
    }

    private static double rewardBuildPoints(ShinobiRankTier tier) {
        return tier.ordinal() >= ShinobiRankTier.A.ordinal() ? 1.0D : 0.0D;
    }

    /**
     * Joins the non-zero rewards with " + ", for example "80 XP + 1 JP + 1 Stat Point"; when all
     * are zero it returns "No reward".
     */
    private static String rewardText(ShinobiMissionDefinition definition, double creditedXp) {
        StringBuilder text = new StringBuilder();
        if (creditedXp > 0.0D) {
            text.append((int) Math.round(creditedXp)).append(" XP");
        }
        if (definition.getRewardJp() > 0.0D) {
            appendReward(text, (int) definition.getRewardJp() + " JP");
        }
        if (definition.getRewardBuildPoints() > 0.0D) {
            appendReward(text, (int) definition.getRewardBuildPoints() + " Stat Point");
        }
        return text.length() == 0 ? "No reward" : text.toString();
    }

    private static void appendReward(StringBuilder text, String reward) {
        if (text.length() > 0) {
            text.append(" + ");
        }
        text.append(reward);
    }

    /**
     * A null or empty active compound means there is no mission; otherwise the stored definition
     * is parsed, which may still yield null.
     */
    private static ShinobiMissionDefinition activeDefinition(CompoundNBT active) {
        return active == null || active.isEmpty()
                ? null
                : ShinobiMissionDefinition.fromNbt(active.func_74775_l(ACTIVE_DEFINITION));
    }

    /**
     * Validates a saved definition and throws on failure. Biome definitions must also carry
     * numeric target coordinates and a distance within 128..16384.
     */
    private static ShinobiMissionDefinition requireDefinition(CompoundNBT tag, String source) {
        ShinobiMissionDefinition definition = ShinobiMissionDefinition.fromNbt(tag);
        if (!isValidDefinition(definition)) {
            throw new IllegalStateException(
                    "Invalid " + source + " definition in single-player mission state.");
        }
        if (!normalizedBiomeCategory(definition.getTemplateId()).isEmpty()) {
            if (!tag.func_150297_b(BIOME_TARGET_X, TAG_ANY_NUMERIC)
                    || !tag.func_150297_b(BIOME_TARGET_Y, TAG_ANY_NUMERIC)
                    || !tag.func_150297_b(BIOME_TARGET_Z, TAG_ANY_NUMERIC)
                    || !tag.func_150297_b(BIOME_TARGET_DISTANCE, TAG_ANY_NUMERIC)) {
                throw new IllegalStateException(
                        "Biome " + source + " is missing its persisted target.");
            }
            int distance = tag.func_74762_e(BIOME_TARGET_DISTANCE);
            if (distance < MIN_BIOME_EXPLORATION_DISTANCE || distance > 16384) {
                throw new IllegalStateException(
                        "Biome " + source + " has an invalid target distance.");
            }
        }
        return definition;
    }

    /**
     * Rejects ids that are not canonical resource locations, targets outside 1..100, PvP or
     * non-criteria missions, and non-finite or out-of-range rewards (XP 0..1e9, JP and build
     * points 0..4).
     */
    private static boolean isValidDefinition(ShinobiMissionDefinition definition) {
        if (definition == null || !isValidMissionId(definition.getId())
                || definition.getTargetCount() < 1 || definition.getTargetCount() > 100
                || definition.isPvp() || !definition.isCriteriaMission()
                || !Double.isFinite(definition.getRewardXp())
                || !Double.isFinite(definition.getRewardJp())
                || !Double.isFinite(definition.getRewardBuildPoints())
                || definition.getRewardXp() < 0.0D
                || definition.getRewardXp() > 1_000_000_000.0D
                || definition.getRewardJp() < 0.0D
                || definition.getRewardJp() > 4.0D
                || definition.getRewardBuildPoints() < 0.0D
                || definition.getRewardBuildPoints() > 4.0D) {
            return false;
        }
        ShinobiMissionCriteria criteria = definition.getCriteria();
        String templateId = definition.getTemplateId() == null
                ? ""
                : definition.getTemplateId().trim().toLowerCase(Locale.ROOT);
        // The template id must be empty or already a normalized non-generic biome category;
        // "generic" or an unknown name fails.
        boolean biomeValid = templateId.isEmpty()
                || templateId.equals(normalizedBiomeCategory(templateId));
        // MOVE requirements are valid only for non-biome missions whose requirement is final-blow
        // eligible with reliable attribution, so jutsu and biome conditions never combine in one
        // mission.
        boolean requirementValid =
                criteria != null
                        && (criteria.getKillRequirementKind()
                        == ShinobiMissionCriteria.KillRequirementKind.NONE
                        || criteria.getKillRequirementKind()
                        == ShinobiMissionCriteria.KillRequirementKind.MOVE
                        && templateId.isEmpty()
                        && ShinobiFinalBlowJutsuRegistry.isFinalBlowEligible(
                        criteria.getKillRequirementValue())
                        && ShinobiMissionAttribution.hasReliableAttribution(
                        criteria.getKillRequirementValue()));
        return criteria != null
                && biomeValid
                && requirementValid
                && criteria.getTargetKind() != ShinobiMissionCriteria.TargetKind.PLAYER
                && criteria.getPvpMode() == ShinobiMissionCriteria.PvpMode.NONE;
    }

    /**
     * Trims the id and returns "" for any invalid id, which start treats as failure and reset
     * treats as "reset whatever is active".
     */
    private static String normalizedMissionId(String missionId) {
        String id = missionId == null ? "" : missionId.trim();
        return isValidMissionId(id) ? id : "";
    }

    /**
     * An id is valid only when ResourceLocation parses it and prints it back unchanged, so upper
     * case or illegal characters fail; ids over 128 characters also fail.
     */
    private static boolean isValidMissionId(String id) {
        if (id == null || id.isEmpty() || id.length() > 128) {
            return false;
        }
        try {
            return new ResourceLocation(id).toString().equals(id);
        } catch (RuntimeException exception) {
            return false;
        }
    }

    private static CompoundNBT emptyRows() {
        CompoundNBT result = new CompoundNBT();
        result.func_218657_a("rows", new ListNBT());
        return result;
    }

    /**
     * Throws instead of wrapping at Long.MAX_VALUE, so revisions seen by the client never go
     * backwards.
     */
    private static void bumpRevision(CompoundNBT state) {
        long current = state.func_74763_f(REVISION);
        if (current == Long.MAX_VALUE) {
            throw new IllegalStateException(
                    "Single-player mission revision exhausted its numeric range.");
        }
        state.func_74772_a(REVISION, current + 1L);
    }

    private static boolean ensureString(CompoundNBT state, String key) {
        if (!state.func_74764_b(key)) {
            state.func_74778_a(key, "");
            return true;
        }
        // Type 8 is the NBT string tag.
        if (!state.func_150297_b(key, 8)) {
            throw new IllegalStateException(
                    "Single-player mission field '" + key + "' must be text.");
        }
        return false;
    }

    private static boolean ensureCompound(CompoundNBT state, String key) {
        if (!state.func_74764_b(key)) {
            state.func_218657_a(key, new CompoundNBT());
            return true;
        }
        if (!state.func_150297_b(key, TAG_COMPOUND)) {
            throw new IllegalStateException(
                    "Single-player mission field '" + key + "' must be a compound.");
        }
        return false;
    }

    private static boolean ensureList(CompoundNBT state, String key) {
        if (!state.func_74764_b(key)) {
            state.func_218657_a(key, new ListNBT());
            return true;
        }
        if (!state.func_150297_b(key, TAG_LIST)) {
            throw new IllegalStateException(
                    "Single-player mission field '" + key + "' must be a list.");
        }
        return false;
    }

    /**
     * Accepts any numeric tag type, reads it as an int and throws on a missing, non-numeric or
     * negative value.
     */
    private static int requiredNonNegativeInt(CompoundNBT state, String key, String source) {
        if (!state.func_150297_b(key, TAG_ANY_NUMERIC)) {
            throw new IllegalStateException(source + " must be numeric.");
        }
        int value = state.func_74762_e(key);
        if (value < 0) {
            throw new IllegalStateException(source + " cannot be negative.");
        }
        return value;
    }

    private static long requiredNonNegativeLong(CompoundNBT state, String key, String source) {
        if (!state.func_150297_b(key, TAG_ANY_NUMERIC)) {
            throw new IllegalStateException(source + " must be numeric.");
        }
        long value = state.func_74763_f(key);
        if (value < 0L) {
            throw new IllegalStateException(source + " cannot be negative.");
        }
        return value;
    }

    /**
     * The set of category names this file accepts; "generic" is included for NPC markers but
     * excluded again by normalizedBiomeCategory.
     */
    private static boolean isSupportedBiomeCategory(String category) {
        return "water".equals(category)
                || "snow".equals(category)
                || "desert".equals(category)
                || "forest".equals(category)
                || "mountain".equals(category)
                || "swamp".equals(category)
                || "plains".equals(category)
                || "generic".equals(category);
    }

    /**
     * Trims, lower-cases and returns the category only when it is supported and not "generic"; for
     * example " Forest " becomes "forest" and "generic" becomes "".
     */
    private static String normalizedBiomeCategory(String category) {
        String normalized = category == null
                ? ""
                : category.trim().toLowerCase(Locale.ROOT);
        return isSupportedBiomeCategory(normalized)
                && !"generic".equals(normalized)
                ? normalized
                : "";
    }

    /**
     * Lower-cases and replaces every character outside [a-z0-9_.-] with '_', so "Biome Forest!"
     * becomes "biome_forest_"; null or an empty result becomes "mission".
     */
    private static String safePath(String value) {
        String normalized = value == null ? "mission" : value.trim().toLowerCase(Locale.ROOT);
        normalized = normalized.replaceAll("[^a-z0-9_.-]", "_");
        return normalized.isEmpty() ? "mission" : normalized;
    }

    /**
     * Turns underscores into spaces and upper-cases each word's first letter, so "fire_ball"
     * becomes "Fire Ball"; null, empty or all-separator input gives "Jutsu".
     */
    private static String title(String value) {
        if (value == null || value.isEmpty()) {
            return "Jutsu";
        }
        StringBuilder result = new StringBuilder();
        for (String part : value.replace('_', ' ').split(" ")) {
            if (!part.isEmpty()) {
                if (result.length() > 0) {
                    result.append(' ');
                }
                result.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        return result.length() == 0 ? "Jutsu" : result.toString();
    }

    /**
     * The false flag and the reason string are passed straight through to the scheduler, which
     * decides when the full snapshot is sent.
     */
    private static void requestSnapshot(ServerPlayerEntity player, String reason) {
        IceeMenuSnapshotScheduler.request(player, false, reason);
    }

    /**
     * Sends the text to the player's action bar, as the true flag requests, and does nothing for a
     * null player.
     */
    private static void message(ServerPlayerEntity player, String text) {
        if (player != null) {
            player.func_146105_b(new StringTextComponent(text), true);
        }
    }

    /**
     * Result of a biome search: the category confirmed at the found block, that block as an
     * immutable position, and the horizontal distance, clamped to at least 0.
     */
    private static final class NearbyBiomeTarget {
        private final SinglePlayerBiomeCategory category;
        private final BlockPos position;
        private final int distance;

        private NearbyBiomeTarget(SinglePlayerBiomeCategory category,
                                  BlockPos position,
                                  int distance) {
            this.category = category;
            this.position = position;
            this.distance = Math.max(0, distance);
        }
    }
}
