package net.mcreator.iceeramen.systems.progression;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class JutsuRequirementRegistry {
    /** Registered requirements keyed by id, in registration order. */
    private static final Map<String, JutsuRequirement> BY_ID = new LinkedHashMap<>();

    /** Picks a category icon path from the words contained in the source key. */
    private static String guessCategoryIconTexturePath(String key) {
        // Null and unmatched keys both give "", so callers cannot tell them apart.
        if (key == null) {
            return "";
        }

        // Each check is a substring test and the first hit wins, so a more specific word must sit
        // above any word it contains.
        if (key.contains("fire_release")) {
            return "textures/items/firerelease_icon.png";
        }

        if (key.contains("water_release")) {
            return "textures/items/waterrelease_icon.png";
        }

        if (key.contains("wind_release")) {
            return "textures/items/windrelease_icon.png";
        }

        if (key.contains("earth_release")) {
            return "textures/items/earthrelease_icon.png";
        }

        if (key.contains("lightning_release")) {
            return "textures/items/lightningrelease_icon.png";
        }

        if (key.contains("ice_release")) {
            return "textures/items/nature_icon_ice.png";
        }

        if (key.contains("lava_release")) {
            return "textures/items/nature_icon_lava.png";
        }

        if (key.contains("boil_release")) {
            return "textures/items/nature_icon_boil.png";
        }

        if (key.contains("scorch_release")) {
            return "textures/items/nature_icon_scorch.png";
        }

        if (key.contains("storm_release")) {
            return "textures/items/nature_icon_storm.png";
        }

        if (key.contains("dust_release")) {
            return "textures/items/nature_icon_dust.png";
        }

        if (key.contains("clay_release")) {
            return "textures/items/nature_icon_explosion.png";
        }

        if (key.contains("crystal_release")) {
            return "textures/items/nature_icon_crystal.png";
        }

        if (key.contains("mud_release")) {
            return "textures/items/nature_icon_mud.png";
        }

        if (key.contains("black_lightning")) {
            return texture("blacklightning.png");
        }

        if (key.contains("asuma_saru") || key.contains("asuma_sarutobi")) {
            return "textures/items/clansymbolsarutobi.png";
        }

        if (key.contains("hatake")) {
            return "textures/items/clansymbolhatake.png";
        }

        if (key.contains("iburi")) {
            return "textures/items/iburiclanitem.png";
        }

        if (key.contains("inuzuka")) {
            return "textures/items/clansymbol_inuzuka.png";
        }

        // Must stay above the plain "kaguya" check, because every key containing
        // "kaguya_otsutsuki" also contains "kaguya" and the first match wins.
        if (key.contains("kaguya_otsutsuki")) {
            return "textures/items/clansymbolotsutsukibase.png";
        }

        if (key.contains("kaguya")) {
            return "textures/items/clansymbolkaguya.png";
        }

        if (key.contains("konan")) {
            return "textures/items/nature_icon_yang.png";
        }

        if (key.contains("nara")) {
            return "textures/items/clansymbolnara.png";
        }

        if (key.contains("naruto_uzumaki") || key.contains("red_hair_uzu")) {
            return "textures/items/clansymboluzumaki.png";
        }

        if (key.contains("s_06_p") || key.contains("so_6_p")) {
            return texture("orbs_copy.png");
        }

        if (key.contains("senju")) {
            return "textures/items/nature_icon_wood.png";
        }

        if (key.contains("shino") || key.contains("aburame")) {
            return "textures/items/clansymbolaburame.png";
        }

        if (key.contains("tsuchigumo")) {
            return "textures/jutsu/tsuchigumo/clan_emblem.png";
        }

        if (key.contains("hyuga")) {
            return texture("byakugan_copy.png");
        }

        if (key.contains("chinoike")) {
            return "textures/items/clansymbolchinoike.png";
        }

        if (key.contains("tensigan")) {
            return "textures/items/tenseigan_symbol.png";
        }

        if (key.contains("uchiha")) {
            return texture("baseshariitem_copy.png");
        }

        if (key.contains("itachi")) {
            return texture("baseshariitem_copy.png");
        }

        if (key.contains("obito")) {
            return texture("baseshariitem_copy.png");
        }

        if (key.contains("medical")) {
            return texture("healbite_copy.png");
        }

        return "";
    }

    private static int guessCooldownTicks(String jutsuName, String sourceKey) {
        // sanitize throws for a null or punctuation-only name. Matching is exact on the sanitized
        // form, so "Great Fireball" gives 200 ticks, which is 10 seconds at Minecraft's 20 ticks
        // per second.
        String key = sanitize(jutsuName);

        if ("destroyer_flame".equals(key)) 
            return 100;
        

        if ("phoenix_flower".equals(key)) 
            return 140;
        

        if ("great_fireball".equals(key)) 
            return 200;
        

        if ("shark_bullet".equals(key)) 
            return 160;
        

        if ("vacuum_wave".equals(key)) 
            return 120;
        

        if ("breakthrough".equals(key)) 
            return 180;
        

        if ("rock_armor".equals(key)) 
            return 1000;
        

        if ("earth_spikes".equals(key)) 
            return 250;
        

        if ("scorching_stream_rock".equals(key)) 
            return 600;
        

        if ("quicklime_congealing".equals(key)) 
            return 880;
        

        if ("air_palm".equals(key)) 
            return 100;
        

        if ("chakra_drain_insect".equals(key)) 
            return 400;
        

        if ("c1_birds".equals(key)) 
            return 60;
        

        if ("smoke_form".equals(key)) 
            return 280;
        

        if ("smoke_fist".equals(key)) 
            return 240;
        

        if ("c1_spiders".equals(key)) 
            return 100;
        

        if ("flame_control".equals(key)) 
            return 100;
        

        if ("flint_yagura".equals(key)) 
            return 150;
        

        if ("black_hunting".equals(key)) 
            return 100;
        

        if ("acid_rain".equals(key) || "bedrock_coffin".equals(key) || "blood_dragon".equals(key) || "crimson_fruit".equals(key) || "dance_of_shikigami".equals(key) || "exploding_human".equals(key) || "finger_bullets".equals(key) || "sealing_chains".equals(key) || "shadow_possession".equals(key) || "shadow_strangle".equals(key) || "skilled_mist".equals(key) || "truth_seeking_blast".equals(key) || "truth_seeking_shield".equals(key)) 
            return 150;
        

        if ("kirin".equals(key)) 
            return 500;
        

        if ("water_dragon".equals(key)) 
            return 280;
        

        if ("thunder_cloud_inner_wave".equals(key)) 
            return 150;
        

        if ("chidori".equals(key) || "lightning_blade".equals(key) || "lightning_ball".equals(key) || "static_force".equals(key) || "shuriken_wild_dance".equals(key)) 
            return 200;
        

        if ("c2_dragon".equals(key) || "kamui".equals(key) || "amatersu_fireball".equals(key) || "amaterasu_fireball".equals(key) || "mudslide".equals(key) || "paper_wings".equals(key)) 
            return 300;
        

        if ("rasenshuriken".equals(key) || "lava_plume".equals(key)) 
            return 500;
        

        if ("rasengan".equals(key)) 
            return 880;
        

        if ("super_tb_rasenshurikens".equals(key)) 
            return 1200;
        

        if ("atomic_dismantle".equals(key) || "detachment_of_primitive_world_beam".equals(key) || "fury".equals(key)) 
            return 600;
        

        if ("laser_circus".equals(key)) 
            return 60;
        

        if ("lightning_bolt".equals(key)) 
            return 800;
        

        if (sourceKey != null && sourceKey.contains("clan")) {
            return 200;
        }

        // Every name not listed above gets 200 ticks, whatever the source key.
        return 200;
    }

    private static String getGateIconTexture(int gateLevel) {
        // Levels 1 and 2 get green, 3 and 4 blue, 5 and 6 red, and 7 and up the last icon. Zero
        // and negative levels also get green.
        if (gateLevel >= 7) {
            return texture("nightguy_copy.png");
        }

        if (gateLevel >= 5) {
            return texture("gatered_copy.png");
        }

        if (gateLevel >= 3) {
            return texture("gateblue_copy.png");
        }

        return texture("gategreen_copy.png");
    }

    private static int getGateCooldownTicks(int gateLevel) {
        // The values do not follow the level order. Levels outside 1 to 8 fall to 9600 ticks,
        // which is 8 minutes.
        switch (gateLevel) {
            case 1:
                return 13000;
            case 2:
                return 11600;
            case 3:
                return 18000;
            case 4:
                return 15000;
            case 5:
                return 12000;
            case 6:
                return 9000;
            case 7:
                return 5200;
            case 8:
                return 4000;
            default:
                return 9600;
        }
    }

    private static String getDojutsuIconTexture(String jutsuId, String tier) {
        // Exact ids are checked before the substring tests so the named entries win. A null id or
        // tier falls through to the default icon.
        if ("sasuke_ms".equals(jutsuId)) {
            return "textures/items/sasukems.png";
        }

        if ("itachi_ms".equals(jutsuId)) {
            return "textures/items/itachims.png";
        }

        if ("obito_ms".equals(jutsuId) || "one_eyed_ms".equals(jutsuId)) {
            return "textures/items/obitoms.png";
        }

        if (jutsuId != null && jutsuId.contains("byakugan")) {
            return texture("byakugan_copy.png");
        }

        if ((jutsuId != null && jutsuId.contains("tenseigan")) || (tier != null && tier.contains("tensigan"))) {
            return texture("tenseigan_symbol_copy.png");
        }

        return texture("baseshariitem_copy.png");
    }

    private static String getSusanooIconTexture(String jutsuId) {
        if ("susanoo_stage_2".equals(jutsuId)) {
            return texture("stage2susanoo_blue_copy.png");
        }

        if ("susanoo_stage_3".equals(jutsuId)
                || "susanoo_stage_4".equals(jutsuId)
                || "susanoo_stage_5".equals(jutsuId)) {
            return texture("stage3blue_copy.png");
        }

        // Stage 1 and any unlisted id, null included, share this icon.
        return texture("stage1susanoo_blue_copy.png");
    }

    private static String getTailedBeastIconTexture(String jutsuId) {
        if ("tailed_beast_chakra_mode".equals(jutsuId)
                || "tailed_beast_chakra_mode_2".equals(jutsuId)) {
            return texture("kcm_copy.png");
        }

        if ("tailed_beast_mode".equals(jutsuId)) {
            return texture("stage2_copy.png");
        }

        if ("tailed_beast_stage_2".equals(jutsuId)) {
            return texture("tb_stage2.png");
        }

        if ("tailed_beast_stage_3".equals(jutsuId)) {
            return texture("tb_stage3.png");
        }

        return texture("cloak_copy.png");
    }

    private static int getTailedBeastCooldownTicks(String jutsuId) {
        if ("tailed_beast_stage_1".equals(jutsuId)
                || "tailed_beast_stage_2".equals(jutsuId)
                || "tailed_beast_stage_3".equals(jutsuId)
                || "tailed_beast_mode".equals(jutsuId)) {
            return 400;
        }

        // Only the four listed ids get 400 ticks. The chakra-mode ids and any unknown id get 9600.
        return 9600;
    }

    /**
     * Paths built here sit under textures/screens, unlike the literal textures/items paths used
     * elsewhere.
     */
    private static String texture(String fileName) {
        return "textures/screens/" + fileName;
    }

    private static String firstNonEmpty(String a, String b) {
        if (a != null && !a.isEmpty()) {
            return a;
        }

        // Never returns null: a null fallback becomes "".
        return b == null ? "" : b;
    }

    private static void register(JutsuRequirement requirement) {
        if (requirement == null) {
            throw new IllegalArgumentException("Cannot register a null jutsu requirement.");
        }

        // Duplicates throw rather than overwrite, so each id can be registered only once.
        if (BY_ID.containsKey(requirement.getId())) {
            throw new IllegalStateException("Duplicate jutsu requirement id: " + requirement.getId());
        }

        // The stored value is whatever applyHardGate returns, while the duplicate check and the
        // map key both use the incoming requirement's id.
        BY_ID.put(requirement.getId(), StatRequirementTable.applyHardGate(requirement));
    }

    /** Normalizes ids and display names into lowercase underscore keys. */
    private static String sanitize(String value) {
        // Null becomes "" here and then fails the empty check below. Locale.ROOT keeps lowercasing
        // the same whatever the JVM's default locale is.
        String safe = value == null ? "" : value.toLowerCase(Locale.ROOT);
        // Every run of characters outside a-z and 0-9, accented letters included, becomes one
        // underscore, so "  Great Fireball!!" ends as "great_fireball" after the trims below.
        safe = safe.replaceAll("[^a-z0-9]+", "_");

        while (safe.startsWith("_")) {
            safe = safe.substring(1);
        }

        while (safe.endsWith("_")) {
            safe = safe.substring(0, safe.length() - 1);
        }

        if (safe.isEmpty()) {
            throw new IllegalArgumentException("Jutsu requirement registry cannot sanitize an empty id from value: " + value);
        }

        return safe;
    }

    /** Checks whether a normalized saved id matches the requirement's id, display name or selected move. */
    private static boolean savedRequirementMatches(String stored, String modernId, JutsuRequirement req) {
        // stored must be non-null and already normalized, and req must be non-null. The id is
        // tried first, then the display name, then the selected move.
        String normalizedStored = stored;

        if (tokenEqualsOrEndsWith(normalizedStored, normalizeSavedRequirementToken(modernId))) {
            return true;
        }

        if (tokenEqualsOrEndsWith(normalizedStored, normalizeSavedRequirementToken(req.getDisplayName()))) {
            return true;
        }

        if (tokenEqualsOrEndsWith(normalizedStored, normalizeSavedRequirementToken(req.getSelectedMove()))) {
            return true;
        }

        return false;
    }

    private static String resolveHistoricalAburameRequirementId(String normalizedStored, String storedType) {
        // A null or empty type counts as "jutsu"; any other type never maps to an Aburame id.
        if (storedType != null && !storedType.isEmpty() && !"jutsu".equals(storedType)) {
            return "";
        }

        if (tokenEqualsOrEndsWith(normalizedStored, "kikaichu_sphere")) {
            return "shino_aburame_kikaichu_sphere";
        }

        if (tokenEqualsOrEndsWith(normalizedStored, "chakra_drain_insect")) {
            return "shino_aburame_chakra_drain_insect";
        }

        return "";
    }

    private static boolean tokenEqualsOrEndsWith(String value, String suffix) {
        if (suffix == null || suffix.isEmpty()) {
            return false;
        }

        // The suffix matches only at an underscore boundary: "katon_great_fireball" matches
        // "great_fireball", but "megreat_fireball" does not. An empty suffix never matches, so a
        // blank display name or move cannot match every stored id.
        return value.equals(suffix) || value.endsWith("_" + suffix);
    }

    /**
     * Unlike sanitize, this never throws: null or punctuation-only input gives "". Leading
     * separators are dropped because none is added to an empty builder, runs collapse to one
     * underscore and trailing ones are trimmed, so "  Rock Armor (II) " becomes "rock_armor_ii".
     */
    private static String normalizeSavedRequirementToken(String input) {
        if (input == null) {
            return "";
        }

        String lower = input.trim().toLowerCase(Locale.ROOT);
        StringBuilder builder = new StringBuilder();
        boolean lastSeparator = false;

        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            boolean safe = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9');

            if (safe) {
                builder.append(c);
                lastSeparator = false;
            } else if (!lastSeparator && builder.length() > 0) {
                builder.append('_');
                lastSeparator = true;
            }
        }

        while (builder.length() > 0 && builder.charAt(builder.length() - 1) == '_') {
            builder.setLength(builder.length() - 1);
        }

        return builder.toString();
    }

    private static String prettyUnlockName(String unlockId) {
        if (unlockId == null || unlockId.isEmpty()) {
            return "";
        }

        // Only the text after the first colon is used, so "iceeramen:great_fireball" becomes
        // "Great Fireball". A colon at the very end keeps the whole id.
        int separator = unlockId.indexOf(':');
        String base = separator >= 0 && separator + 1 < unlockId.length()
                ? unlockId.substring(separator + 1)
                : unlockId;

        String[] words = base.replace('_', ' ').split(" ");
        StringBuilder builder = new StringBuilder();

        for (String word : words) {
            if (word.isEmpty()) {
                continue;
            }

            if (builder.length() > 0) {
                builder.append(' ');
            }

            // Only the first letter is raised; the rest of each word keeps its case.
            builder.append(Character.toUpperCase(word.charAt(0)));

            if (word.length() > 1) {
                builder.append(word.substring(1));
            }
        }

        // Input made only of underscores or spaces yields no words, so the raw id is returned
        // unchanged.
        return builder.length() == 0 ? unlockId : builder.toString();
    }
}
