/*
 * Moves a player's legacy variable compound, kept under ForgeCaps in the player's .dat file, into
 * the current profile systems when the player loads, and checks on save that the compound is gone.
 * On load the file is read straight from the player directory. The compound is checked against a
 * closed inventory of historical keys and their storage types. Each known field is then passed to
 * its owning system in a fixed order, and the profile is marked migrated. The key sets are built
 * once when the class initializes and checked against expected per-category counts, so an edited
 * inventory fails at once.
 */
package net.mcreator.iceeramen;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.mcreator.iceeramen.systems.movement.ChakraWaterWalkSystem;
import net.mcreator.iceeramen.systems.progression.ChakraColorService;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiProfile;
import net.mcreator.iceeramen.systems.progression.UchihaSusanooProgression;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * The two handlers are instance methods for the Forge event bus, so an instance is what gets
 * registered. Every helper is static, and the only state is the immutable key sets, so instances
 * share nothing mutable.
 */
public final class LegacyProfileCapabilityMigration {
    /**
     * Standard NBT tag type ids for the typed contains check. The value 99 is the wildcard that
     * matches any numeric tag (byte, short, int, long, float or double), while 1 matches only a
     * byte tag.
     */
    private static final int TAG_BYTE = 1;
    private static final int TAG_STRING = 8;
    private static final int TAG_LIST = 9;
    private static final int TAG_COMPOUND = 10;
    private static final int TAG_ANY_NUMERIC = 99;
    /**
     * Expected sizes of each key set, checked in the static initializer. Adding or removing a key
     * means updating its category count and the overall total. The totals agree as 12 migrated +
     * 101 + 3 + 68 retired = 184.
     */
    private static final int EXPECTED_MIGRATED_NUMERIC_PLAYER_VARIABLE_FIELD_COUNT = 8;
    private static final int EXPECTED_MIGRATED_BOOLEAN_PLAYER_VARIABLE_FIELD_COUNT = 1;
    private static final int EXPECTED_MIGRATED_STRING_PLAYER_VARIABLE_FIELD_COUNT = 3;
    private static final int EXPECTED_RETIRED_NUMERIC_PLAYER_VARIABLE_FIELD_COUNT = 101;
    private static final int EXPECTED_RETIRED_BOOLEAN_PLAYER_VARIABLE_FIELD_COUNT = 3;
    private static final int EXPECTED_RETIRED_STRING_PLAYER_VARIABLE_FIELD_COUNT = 68;
    private static final int EXPECTED_HISTORICAL_PLAYER_VARIABLE_FIELD_COUNT = 184;
    private static final String FORGE_CAPS_KEY = "ForgeCaps";
    private static final String LEGACY_PLAYER_VARIABLES_KEY = "iceeramen:player_variables";
    private static final String LEGACY_SUBSTITUTION_COOLDOWN_KEY = "SubCooldown";

    /**
     * Keys whose values are decoded into current state. The cooldown key is included through its
     * constant, so validation and migrateLegacySubstitutionCooldown read the same name.
     */
    private static final Set<String> MIGRATED_NUMERIC_PLAYER_VARIABLE_FIELDS = fields(
            "current_chakra",
            "level",
            "experience",
            "max_experience",
            "max_chakra",
            "SP",
            "prestige0",
            LEGACY_SUBSTITUTION_COOLDOWN_KEY);
    private static final Set<String> MIGRATED_BOOLEAN_PLAYER_VARIABLE_FIELDS = fields(
            "ChakraControlActive");
    private static final Set<String> MIGRATED_STRING_PLAYER_VARIABLE_FIELDS = fields(
            "chakra_color_base",
            "chakra_color_override",
            "chakra_color_override_source");
    /**
     * Union of all 12 migrated keys across the three storage types. It is kept separately so the
     * audit can add its size to the retired category sizes.
     */
    private static final Set<String> MIGRATED_PLAYER_VARIABLE_FIELDS = mergeFields(
            MIGRATED_NUMERIC_PLAYER_VARIABLE_FIELDS,
            MIGRATED_BOOLEAN_PLAYER_VARIABLE_FIELDS,
            MIGRATED_STRING_PLAYER_VARIABLE_FIELDS);

    // These retired fields are not restored to runtime state. They are retained as
    // a closed schema inventory so migration can reject unknown data.
    private static final Set<String> RETIRED_NUMERIC_PLAYER_VARIABLE_FIELDS = fields(
            "activespeed",
            "atmoicmod",
            "BallyCustom",
            "BaseSharingan",
            "BetaJougan",
            "BetaTesterSharingan",
            "BlueStage1",
            "BlueStage2",
            "BlueStage3",
            "BoneForm1",
            "BoneForm2",
            "Byakugan",
            "ChomeTBMode",
            "corruptedtoadsage",
            "countdown_chakracharge",
            "creationrebirth",
            "currentchakracharge_effect",
            "demonlordrimuru",
            "dragonsage",
            "genjutsu_level",
            "GreenSus1",
            "GreenSus2",
            "GreenSus3",
            "GyukiTBMode",
            "HashiramaSage",
            "ImperfectToadSage",
            "intelligence_level",
            "inuzukamode",
            "IsobuTBMode",
            "ItachiMS",
            "ItachiSusano2",
            "ItachISusStage3",
            "jumpsremaining",
            "KakashiMS",
            "KakashiOneEyeShari",
            "kenjutsu_level",
            "Ketsuryugan",
            "KokouTBMode",
            "KuramaTBMode",
            "lorechomeikcm1",
            "lorechomeikcm2",
            "lorechomeistage2",
            "lorechomeistage3",
            "loregokukcm1",
            "loregokukcm2",
            "loregokustage2",
            "loregokustage3",
            "lorekuramakcm1",
            "lorekuramakcm2",
            "lorekuramastage2",
            "lorekuramastage3",
            "lorematatabikcm1",
            "lorematatabikcm2",
            "lorematatabistage2",
            "lorematatabistage3",
            "loreshukcm1",
            "loreshukcm2",
            "loreshustage2",
            "loreshustage3",
            "MatatabiTBMode",
            "medical_level",
            "minimum_chakra",
            "ninjutsu_level",
            "ObitoMS",
            "ObitoSusStage1",
            "ObitoSusStage2",
            "ObitoSusStage3",
            "onehundredhealings",
            "PaperWings",
            "PerfectToadSage",
            "PinkSus3",
            "PinkSusStage1",
            "PinkSusStage2",
            "progression_version",
            "SaikenTBMode",
            "SasStage3",
            "SasSusanoo1",
            "SasSusanoo2",
            "SasukeCM",
            "sasukeCM1",
            "SasukeCM2",
            "SasukeMS",
            "senjutsu_level",
            "ShukakuTBMode",
            "shustage2",
            "shustage2vari",
            "sixpathnaruto",
            "sixpathobito",
            "SnakeSage",
            "SonGokuTBMode",
            "speed",
            "speedvariable",
            "Susano",
            "SwitchGates",
            "SwitchMove",
            "SwitchSusano",
            "taijutsu_level",
            "tailed_beast_link",
            "TailedBeastStaging",
            "tensigan",
            "tensiganchakramode");
    // Retired numeric aliases that are always tolerated as payload keys, but must
    // still be finite numeric values when present.
    private static final Set<String> KNOWN_RETIRED_NUMERIC_PLAYER_VARIABLE_ALIASES = fields(
            "sasukeCM2");

    private static final Set<String> RETIRED_BOOLEAN_PLAYER_VARIABLE_FIELDS = fields(
            "First_Join",
            "legacy_prestige_migration_done",
            "waterwalking");
    private static final Set<String> RETIRED_STRING_PLAYER_VARIABLE_FIELDS = fields(
            "AsumaSelectedMove",
            "AtomicSelectedMove",
            "BallySelectedMove",
            "BlackLightningSelectedMove",
            "BoilSelectedMove",
            "ChinoikeSelectedMove",
            "ChomeiSkillSelected",
            "ChomeiStageSelected",
            "ClaySelectedMove",
            "CrystalSelectedMove",
            "DeathdealingSelectedMove",
            "DustSelectedMove",
            "EarthSelectedMove",
            "FireSelectedMove",
            "GateSelected",
            "GyukiSkillSelected",
            "GyukiStageSelected",
            "HatakeSelectedMove",
            "HyugaSelectedMove",
            "IburiSelectedMove",
            "IceSelectedMove",
            "InuzukaSelectedMove",
            "IsobuSkillSelected",
            "IsobuStageSelected",
            "ItachISelectedMove",
            "KaguyaOtsuSelectedMove",
            "KaguyaSelectedMove",
            "KokouSkillSelected",
            "KokouStageSelected",
            "KononSelectedMove",
            "KuramaSkillSelected",
            "KuramaStageSelected",
            "LavaSelectedMove",
            "LightningSelectedMove",
            "LoreChomeiStageSelected",
            "LoreGokuStageSelected",
            "LoreKuramaStageSelected",
            "LoreMataStageSelected",
            "LoreShuStageSelected",
            "MatatabiSkillSelected",
            "MatatabiStageSelected",
            "MedicalSelectedMove",
            "MudSelectedMove",
            "NaraSelectedMove",
            "NaruUzuSelectedMove",
            "ObitoSelectedMove",
            "RedHairUzuSelectedMove",
            "S06PObitoSelectedMove",
            "SaikenSkillSelected",
            "SaikenStageSelected",
            "SasukeSelectedMove",
            "ScorchSelectedMove",
            "SelectedMove",
            "SenjuSelectedMove",
            "Sharingan",
            "ShinoSelectedMove",
            "ShukakuSkillSelected",
            "So6PNarutoSelectedMove",
            "SonGokuSkillSelected",
            "SonGokuStageSelected",
            "StormSelectedMove",
            "SusanooStageSelected",
            "TBStageSelected",
            "TempestSelectedMove",
            "TensiganClanSelectedMove",
            "TsuchigumoSelectedMove",
            "WaterSelectedMove",
            "WindSelectedMove");

    /**
     * Allow-list for payload keys in validateHistoricalPlayerVariablePayload. mergeFields
     * collapses a key repeated across categories without complaint, which is why the audit
     * compares this set's size with the summed category sizes.
     */
    private static final Set<String> HISTORICAL_PLAYER_VARIABLE_FIELDS = mergeFields(
            MIGRATED_PLAYER_VARIABLE_FIELDS,
            RETIRED_NUMERIC_PLAYER_VARIABLE_FIELDS,
            RETIRED_BOOLEAN_PLAYER_VARIABLE_FIELDS,
            RETIRED_STRING_PLAYER_VARIABLE_FIELDS);

    static {
        // Runs after every static field above is assigned, because Java runs static initializers
        // in text order. Moving this block above the sets would audit null fields. A failed audit
        // throws during class initialization, so the class becomes unusable on first use.
        validateHistoricalFieldInventory();
    }

    @SubscribeEvent
    public void onPlayerLoad(PlayerEvent.LoadFromFile event) {
        // Any failure in this handler is thrown, not logged, so bad legacy data stops the load
        // rather than being dropped silently.
        PlayerEntity player = event.getPlayer();
        if (player == null) {
            throw new IllegalArgumentException("Legacy player variable migration requires a player.");
        }
        if (player instanceof FakePlayer) {
            return;
        }

        // A null result means one of four things: no player file (for example a first join), no
        // ForgeCaps, or no legacy key. In each of those cases the profile is simply marked
        // migrated.
        CompoundNBT playerVariablesNbt = readLegacyPlayerVariables(event);
        if (playerVariablesNbt == null) {
            ShinobiProfile.markLegacyPlayerVariablesMigrated(player);
        } else {
            migrateLegacyPlayerVariables(player, playerVariablesNbt);
        }
        // Runs after the variable migration in both branches, so it sees a profile already marked
        // migrated.
        LegacyUnlockProgressMigration.migrate(event);
    }

    @SubscribeEvent
    public void onPlayerSave(PlayerEvent.SaveToFile event) {
        PlayerEntity player = event.getPlayer();
        if (player == null) {
            throw new IllegalArgumentException("Legacy player variable save validation requires a player.");
        }
        if (player instanceof FakePlayer) {
            return;
        }
        // Unlike loading, saving treats a missing player file as an error, because readPlayerNbt
        // is called with required set to true.
        assertLegacyPlayerVariablesAbsent(event);
    }

    private static CompoundNBT readLegacyPlayerVariables(PlayerEvent.LoadFromFile event) {
        // The file is read directly from disk instead of the live entity NBT, so the legacy
        // compound is seen even when no matching capability still exists to deserialize it.
        File playerFile = getPlayerFile(event.getPlayerDirectory(), event.getPlayerUUID());
        CompoundNBT playerNbt = readPlayerNbt(playerFile, false, "read legacy IceeRamen player variables");
        if (playerNbt == null) {
            return null;
        }

        CompoundNBT forgeCaps = readForgeCaps(playerNbt, "Legacy IceeRamen player data");
        // Checks for presence before type, so an absent key returns null quietly and a present key
        // of the wrong type throws.
        if (forgeCaps == null || !forgeCaps.func_74764_b(LEGACY_PLAYER_VARIABLES_KEY)) {
            return null;
        }
        if (!forgeCaps.func_150297_b(LEGACY_PLAYER_VARIABLES_KEY, TAG_COMPOUND)) {
            throw new IllegalStateException("Legacy IceeRamen player variables require compound NBT during migration.");
        }
        // Returns the compound as stored in the parsed file NBT. Nothing writes back to the file
        // here.
        return forgeCaps.func_74775_l(LEGACY_PLAYER_VARIABLES_KEY);
    }

    private static void assertLegacyPlayerVariablesAbsent(PlayerEvent.SaveToFile event) {
        File playerFile = getPlayerFile(event.getPlayerDirectory(), event.getPlayerUUID());
        CompoundNBT playerNbt = readPlayerNbt(playerFile, true, "validate saved IceeRamen player data");
        // A file with no ForgeCaps entry passes, because readForgeCaps returns null and the check
        // below short-circuits.
        CompoundNBT forgeCaps = readForgeCaps(playerNbt, "Modern IceeRamen player data");
        if (forgeCaps != null && forgeCaps.func_74764_b(LEGACY_PLAYER_VARIABLES_KEY)) {
            throw new IllegalStateException("Modern IceeRamen player save still contains retired "
                    + LEGACY_PLAYER_VARIABLES_KEY + " storage.");
        }
    }

    /**
     * Builds "<uuid>.dat" inside the directory; for example, the UUID "abc" gives "abc.dat". A
     * blank or whitespace-only UUID is rejected before any path is formed.
     */
    private static File getPlayerFile(File playerDirectory, String playerUuid) {
        if (playerDirectory == null) {
            throw new IllegalArgumentException("Legacy player variable migration requires a player data directory.");
        }
        if (playerUuid == null || playerUuid.trim().isEmpty()) {
            throw new IllegalArgumentException("Legacy player variable migration requires a player UUID.");
        }
        return new File(playerDirectory, playerUuid + ".dat");
    }

    /**
     * The required flag picks the missing-file behaviour: load passes false and gets null, while
     * save passes true and gets an exception. The source text is placed into every error message.
     */
    private static CompoundNBT readPlayerNbt(File playerFile, boolean required, String source) {
        if (playerFile == null) {
            throw new IllegalArgumentException(source + " requires a player file.");
        }
        if (!playerFile.isFile()) {
            if (required) {
                throw new IllegalStateException(source + " could not find player file " + playerFile.getName() + ".");
            }
            return null;
        }

        try {
            // Any IOException, such as a truncated or unreadable file, is wrapped in an unchecked
            // exception, so the event handler fails instead of going on with partial data.
            return CompressedStreamTools.func_244263_a(playerFile);
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to " + source + " from " + playerFile.getName() + ".", exception);
        }
    }

    /**
     * Returns null only when ForgeCaps is absent. A ForgeCaps value of any non-compound type
     * throws, so callers never mistake a malformed file for a clean one.
     */
    private static CompoundNBT readForgeCaps(CompoundNBT playerNbt, String source) {
        if (playerNbt == null) {
            throw new IllegalArgumentException(source + " requires player NBT.");
        }
        if (!playerNbt.func_74764_b(FORGE_CAPS_KEY)) {
            return null;
        }
        if (!playerNbt.func_150297_b(FORGE_CAPS_KEY, TAG_COMPOUND)) {
            throw new IllegalStateException(source + " has non-compound " + FORGE_CAPS_KEY + ".");
        }
        return playerNbt.func_74775_l(FORGE_CAPS_KEY);
    }

    /**
     * Validation runs before the already-migrated check, so a malformed payload throws even for a
     * profile that was migrated earlier. An empty payload gets the marker without any system being
     * called.
     */
    static void migrateLegacyPlayerVariables(Entity owner, CompoundNBT playerVariablesNbt) {
        validateHistoricalPlayerVariablePayload(playerVariablesNbt);
        if (ShinobiProfile.hasMigratedLegacyPlayerVariables(owner)) {
            return;
        }
        if (playerVariablesNbt.isEmpty()) {
            ShinobiProfile.markLegacyPlayerVariablesMigrated(owner);
            return;
        }

        // Both validate calls come before the first migrate call, so an exception from either one
        // is raised before any system receives data.
        ProgressionSystem.validateLegacyMaxExperience(playerVariablesNbt);
        ShinobiBuildSystem.validateLegacyMaxChakra(playerVariablesNbt);
        ShinobiProfile.migrateLegacyChakra(owner, playerVariablesNbt);
        ShinobiProfile.migrateLegacyProgression(owner, playerVariablesNbt);
        // Called after migrateLegacyProgression and before the prestige staging, so it runs on the
        // progression values just migrated.
        ProgressionSystem.migrateXpEconomy(owner);
        ShinobiProfile.stageLegacyPrestigeMigration(owner, playerVariablesNbt);
        migrateLegacySubstitutionCooldown(owner, playerVariablesNbt);
        ShinobiBuildSystem.migrateLegacyStatPoints(owner, playerVariablesNbt);
        ChakraColorService.migrateLegacyChakraColors(owner, playerVariablesNbt);
        UchihaSusanooProgression.migrateLegacy(owner, playerVariablesNbt);
        ChakraWaterWalkSystem.migrateLegacyChakraControl(owner, playerVariablesNbt);
        // Reached only when every step above returns normally. If any step throws, the marker is
        // not set, and the migration is tried again on the next load.
        ShinobiProfile.markLegacyPlayerVariablesMigrated(owner);
    }

    private static void migrateLegacySubstitutionCooldown(Entity owner, CompoundNBT playerVariablesNbt) {
        if (!playerVariablesNbt.func_74764_b(LEGACY_SUBSTITUTION_COOLDOWN_KEY)) {
            return;
        }
        // Checked again here even though the payload validation already typed this key, so the
        // method stays correct if it is called on its own.
        if (!playerVariablesNbt.func_150297_b(LEGACY_SUBSTITUTION_COOLDOWN_KEY, TAG_ANY_NUMERIC)) {
            throw new IllegalStateException("Legacy substitution cooldown must be numeric.");
        }
        double ticks = playerVariablesNbt.func_74769_h(LEGACY_SUBSTITUTION_COOLDOWN_KEY);
        // Negative or non-finite values are rejected. For example, 40.0 is passed on as 40.0
        // ticks, while -5.0 or NaN throws.
        if (!Double.isFinite(ticks) || ticks < 0.0D) {
            throw new IllegalStateException("Legacy substitution cooldown must be finite and non-negative: " + ticks);
        }
        ShinobiProfile.migrateLegacySubstitutionCooldown(owner, ticks);
    }

    /**
     * Runs three passes in order: key membership, then storage type, then finiteness. The type
     * pass makes sure the finiteness pass reads only keys already confirmed numeric.
     */
    static void validateHistoricalPlayerVariablePayload(CompoundNBT nbt) {
        if (nbt == null) {
            throw new IllegalArgumentException("Legacy player variable payload cannot be null.");
        }

        // A key outside the inventory throws only if it also fails the tolerated-scalar test. So
        // an unknown string or finite numeric key passes, while an unknown compound, list, NaN
        // number or other tag type fails.
        for (String key : nbt.func_150296_c()) {
            if (!HISTORICAL_PLAYER_VARIABLE_FIELDS.contains(key)
                    && !isToleratedRetiredLegacyScalar(nbt, key)) {
                throw new IllegalStateException("Unknown legacy IceeRamen player variable key '" + key + "'.");
            }
        }

        requireLegacyFieldType(nbt, MIGRATED_NUMERIC_PLAYER_VARIABLE_FIELDS, TAG_ANY_NUMERIC, "numeric");
        requireLegacyFieldType(nbt, MIGRATED_BOOLEAN_PLAYER_VARIABLE_FIELDS, TAG_BYTE, "boolean");
        requireLegacyFieldType(nbt, MIGRATED_STRING_PLAYER_VARIABLE_FIELDS, TAG_STRING, "string");

        // Retired fields keep their historical storage types but are not decoded
        // or promoted into current profile state.
        requireLegacyFieldType(nbt, RETIRED_NUMERIC_PLAYER_VARIABLE_FIELDS, TAG_ANY_NUMERIC, "numeric");
        // The alias may hold any numeric tag type. A string stored under the alias passes the key
        // check but fails here.
        requireLegacyFieldType(nbt, KNOWN_RETIRED_NUMERIC_PLAYER_VARIABLE_ALIASES, TAG_ANY_NUMERIC, "numeric");
        requireLegacyFieldType(nbt, RETIRED_BOOLEAN_PLAYER_VARIABLE_FIELDS, TAG_BYTE, "boolean");
        requireLegacyFieldType(nbt, RETIRED_STRING_PLAYER_VARIABLE_FIELDS, TAG_STRING, "string");

        // A float or double tag can hold NaN or infinity, and getDouble keeps that value. For
        // example, a float NaN stored under "level" passes the type check but is rejected here.
        requireLegacyFiniteNumericFields(nbt, MIGRATED_NUMERIC_PLAYER_VARIABLE_FIELDS);
        requireLegacyFiniteNumericFields(nbt, RETIRED_NUMERIC_PLAYER_VARIABLE_FIELDS);
        requireLegacyFiniteNumericFields(nbt, KNOWN_RETIRED_NUMERIC_PLAYER_VARIABLE_ALIASES);
    }

    /**
     * Returns true for the alias whatever its type, leaving the typing to the later passes. Any
     * other key is tolerated only as a string or as a numeric tag whose double value is finite.
     */
    private static boolean isToleratedRetiredLegacyScalar(CompoundNBT nbt, String key) {
        if (KNOWN_RETIRED_NUMERIC_PLAYER_VARIABLE_ALIASES.contains(key)) {
            return true;
        }
        // Compound and list tags are rejected early, so nested data under an unknown key never
        // passes as a scalar.
        if (nbt.func_150297_b(key, TAG_COMPOUND) || nbt.func_150297_b(key, TAG_LIST)) {
            return false;
        }
        // Unknown keys are tolerated only as string or finite numeric scalars.
        if (nbt.func_150297_b(key, TAG_STRING)) {
            return true;
        }
        if (nbt.func_150297_b(key, TAG_ANY_NUMERIC)) {
            return Double.isFinite(nbt.func_74769_h(key));
        }
        return false;
    }

    /**
     * Absent keys are skipped, so every field is optional. Only a key that is present with the
     * wrong tag type fails.
     */
    private static void requireLegacyFieldType(CompoundNBT nbt, Set<String> keys, int type, String label) {
        for (String key : keys) {
            if (nbt.func_74764_b(key) && !nbt.func_150297_b(key, type)) {
                throw new IllegalStateException("Legacy IceeRamen player variable '" + key
                        + "' must be " + label + ".");
            }
        }
    }

    /**
     * Must run after the numeric type check for the same keys. The getDouble read here does not
     * tell a numeric tag apart from a non-numeric one.
     */
    private static void requireLegacyFiniteNumericFields(CompoundNBT nbt, Set<String> keys) {
        for (String key : keys) {
            if (nbt.func_74764_b(key)) {
                double value = nbt.func_74769_h(key);
                if (!Double.isFinite(value)) {
                    throw new IllegalStateException("Legacy IceeRamen player variable '" + key
                            + "' must be finite numeric.");
                }
            }
        }
    }

    /**
     * LinkedHashSet keeps declaration order and drops repeats. A size smaller than the number of
     * names means a name was repeated; for example, ("a", "b", "a") gives size 2 against 3 names
     * and throws.
     */
    private static Set<String> fields(String... names) {
        LinkedHashSet<String> fields = new LinkedHashSet<>(Arrays.asList(names));
        if (fields.size() != names.length) {
            throw new IllegalStateException("Legacy player variable field audit contains duplicate field names.");
        }
        for (String name : fields) {
            // The null check is needed because Arrays.asList and LinkedHashSet both accept null
            // elements. A name made only of whitespace is rejected as empty too.
            if (name == null || name.trim().isEmpty()) {
                throw new IllegalStateException("Legacy player variable field audit contains an empty field name.");
            }
        }
        // Wrapped unmodifiable so the audited sets cannot change after the static initializer has
        // checked them.
        return Collections.unmodifiableSet(fields);
    }

    private static Set<String> mergeFields(Set<String> first, Set<String> second, Set<String> third,
                                           Set<String> fourth) {
        // Order of addition sets the iteration order of the result. A key present in more than one
        // input is kept once, and the audit detects that through the size comparison.
        LinkedHashSet<String> merged = new LinkedHashSet<>();
        merged.addAll(first);
        merged.addAll(second);
        merged.addAll(third);
        merged.addAll(fourth);
        return Collections.unmodifiableSet(merged);
    }

    private static Set<String> mergeFields(Set<String> first, Set<String> second, Set<String> third) {
        LinkedHashSet<String> merged = new LinkedHashSet<>();
        merged.addAll(first);
        merged.addAll(second);
        merged.addAll(third);
        return Collections.unmodifiableSet(merged);
    }

    private static void validateHistoricalFieldInventory() {
        requireFieldCount(MIGRATED_NUMERIC_PLAYER_VARIABLE_FIELDS,
                EXPECTED_MIGRATED_NUMERIC_PLAYER_VARIABLE_FIELD_COUNT,
                "migrated numeric legacy player variables");
        requireFieldCount(MIGRATED_BOOLEAN_PLAYER_VARIABLE_FIELDS,
                EXPECTED_MIGRATED_BOOLEAN_PLAYER_VARIABLE_FIELD_COUNT,
                "migrated boolean legacy player variables");
        requireFieldCount(MIGRATED_STRING_PLAYER_VARIABLE_FIELDS,
                EXPECTED_MIGRATED_STRING_PLAYER_VARIABLE_FIELD_COUNT,
                "migrated string legacy player variables");
        requireFieldCount(RETIRED_NUMERIC_PLAYER_VARIABLE_FIELDS,
                EXPECTED_RETIRED_NUMERIC_PLAYER_VARIABLE_FIELD_COUNT,
                "retired numeric legacy player variables");
        requireFieldCount(RETIRED_BOOLEAN_PLAYER_VARIABLE_FIELDS,
                EXPECTED_RETIRED_BOOLEAN_PLAYER_VARIABLE_FIELD_COUNT,
                "retired boolean legacy player variables");
        requireFieldCount(RETIRED_STRING_PLAYER_VARIABLE_FIELDS,
                EXPECTED_RETIRED_STRING_PLAYER_VARIABLE_FIELD_COUNT,
                "retired string legacy player variables");

        // Sum of the separate category sizes. If the merged set is smaller, at least one key
        // appears in two categories.
        int categoryCount = MIGRATED_PLAYER_VARIABLE_FIELDS.size()
                + RETIRED_NUMERIC_PLAYER_VARIABLE_FIELDS.size()
                + RETIRED_BOOLEAN_PLAYER_VARIABLE_FIELDS.size()
                + RETIRED_STRING_PLAYER_VARIABLE_FIELDS.size();
        int mergedCount = HISTORICAL_PLAYER_VARIABLE_FIELDS.size();
        if (mergedCount != categoryCount) {
            throw new IllegalStateException("Legacy player variable field audit contains overlapping category entries.");
        }
        // Checked after the overlap test, so a duplicate across categories reports as overlap
        // rather than as a count mismatch.
        if (mergedCount != EXPECTED_HISTORICAL_PLAYER_VARIABLE_FIELD_COUNT) {
            throw new IllegalStateException("Legacy player variable field audit expected "
                    + EXPECTED_HISTORICAL_PLAYER_VARIABLE_FIELD_COUNT + " fields but found " + mergedCount + ".");
        }
    }

    private static void requireFieldCount(Set<String> fields, int expectedCount, String label) {
        // Counts are compared exactly, so adding a key without raising its expected constant fails
        // class initialization, and so does raising the constant without adding the key.
        if (fields.size() != expectedCount) {
            throw new IllegalStateException("Legacy player variable field audit expected "
                    + expectedCount + " " + label + " but found " + fields.size() + ".");
        }
    }
}
