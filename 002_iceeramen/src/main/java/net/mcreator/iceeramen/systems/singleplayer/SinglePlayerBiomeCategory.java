/*
 * Sorts a location into one of eight terrain categories and uses the result to choose matching NPC
 * templates. A biome is classified from its Forge dictionary types when its registry key can be
 * found, and otherwise from the vanilla biome category. The position-based lookup then turns any
 * non-snow result into WATER when open surface water lies nearby. A category accepts a template
 * when keyword fragments appear in the template's lowercased text fields. Separately, it names
 * exact template ids it prefers as fallbacks.
 */
package net.mcreator.iceeramen.systems.singleplayer;

import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RegistryKey;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.registry.Registry;
import net.minecraft.world.biome.Biome;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.common.BiomeDictionary;

public enum SinglePlayerBiomeCategory {
    WATER("water"),
    SNOW("snow"),
    DESERT("desert"),
    FOREST("forest"),
    MOUNTAIN("mountain"),
    SWAMP("swamp"),
    PLAINS("plains"),
    GENERIC("generic");

    /**
     * Lowercase id, also used as the suffix of the encounter type.
     */
    private final String id;

    SinglePlayerBiomeCategory(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String encounterType() {
        // Example: FOREST gives "singleplayer_ambient_forest".
        return "singleplayer_ambient_" + id;
    }

    public static SinglePlayerBiomeCategory classify(ServerWorld world, BlockPos pos) {
        if (world == null || pos == null) {
            return GENERIC;
        }
        Biome biome = world.func_226691_t_(pos);
        SinglePlayerBiomeCategory classified = classify(world, biome);
        // SNOW wins over nearby water; for radius 4 the scan covers a 9 by 9 column area three
        // blocks deep, 243 positions.
        if (classified != SNOW && hasNearbyWater(world, pos, 4)) {
            return WATER;
        }
        return classified;
    }

    public static SinglePlayerBiomeCategory classify(ServerWorld world, Biome biome) {
        // Without a server there is no registry to look up, so only the vanilla category is used.
        if (world == null || biome == null || world.func_73046_m() == null) {
            return classify(biome);
        }
        // Looks up the biome's key in the server's dynamic biome registry; a biome not found there
        // falls through to the vanilla category.
        Optional<RegistryKey<Biome>> key = world.func_73046_m().func_244267_aX()
                .func_243612_b(Registry.field_239720_u_).func_230519_c_(biome);
        if (key.isPresent()) {
            Set<BiomeDictionary.Type> types = BiomeDictionary.getTypes(key.get());
            // Checks run in a fixed order and the first hit wins, so a biome typed both COLD and
            // OCEAN is SNOW, and one typed SANDY and HILLS is DESERT.
            if (types.contains(BiomeDictionary.Type.SNOWY) || types.contains(BiomeDictionary.Type.COLD)) {
                return SNOW;
            }
            if (types.contains(BiomeDictionary.Type.WATER)
                    || types.contains(BiomeDictionary.Type.OCEAN)
                    || types.contains(BiomeDictionary.Type.RIVER)
                    || types.contains(BiomeDictionary.Type.BEACH)) {
                return WATER;
            }
            if (types.contains(BiomeDictionary.Type.SWAMP)) {
                return SWAMP;
            }
            // DESERT needs SANDY, MESA, or both HOT and DRY; either of the last two alone is not
            // enough.
            if (types.contains(BiomeDictionary.Type.SANDY)
                    || types.contains(BiomeDictionary.Type.MESA)
                    || (types.contains(BiomeDictionary.Type.HOT) && types.contains(BiomeDictionary.Type.DRY))) {
                return DESERT;
            }
            if (types.contains(BiomeDictionary.Type.MOUNTAIN)
                    || types.contains(BiomeDictionary.Type.HILLS)
                    || types.contains(BiomeDictionary.Type.PLATEAU)) {
                return MOUNTAIN;
            }
            if (types.contains(BiomeDictionary.Type.FOREST)
                    || types.contains(BiomeDictionary.Type.JUNGLE)
                    || types.contains(BiomeDictionary.Type.CONIFEROUS)) {
                return FOREST;
            }
            if (types.contains(BiomeDictionary.Type.PLAINS)
                    || types.contains(BiomeDictionary.Type.SAVANNA)) {
                return PLAINS;
            }
        }
        // Also reached when the key resolves but none of the listed dictionary types match.
        return fromVanillaCategory(biome.func_201856_r());
    }

    public static SinglePlayerBiomeCategory classify(Biome biome) {
        return biome == null ? GENERIC : fromVanillaCategory(biome.func_201856_r());
    }

    public static SinglePlayerBiomeCategory fromVanillaCategory(Biome.Category category) {
        if (category == null) {
            return GENERIC;
        }
        // Any category not listed below, such as NETHER or NONE, maps to GENERIC.
        switch (category) {
            case OCEAN:
            case RIVER:
            case BEACH:
                return WATER;
            case ICY:
                return SNOW;
            case DESERT:
            case MESA:
                return DESERT;
            case SAVANNA:
            case PLAINS:
                return PLAINS;
            case SWAMP:
                return SWAMP;
            case FOREST:
            case TAIGA:
            case JUNGLE:
                return FOREST;
            case EXTREME_HILLS:
                return MOUNTAIN;
            default:
                return GENERIC;
        }
    }

    public boolean matches(ShinobiNpcTemplate template) {
        if (template == null) {
            return false;
        }
        // GENERIC accepts every non-null template without building the token string.
        if (this == GENERIC) {
            return true;
        }

        // Each non-empty field is appended lowercased after a space, and keywords are matched as
        // substrings of the joined text, so a skin path containing "icewall" matches "ice".
        StringBuilder tokens = new StringBuilder();
        append(tokens, template.getId());
        append(tokens, template.getDisplayName());
        append(tokens, template.getSkinPath());
        append(tokens, template.getArchetype());
        append(tokens, template.getVillage());
        for (String value : template.getNatures()) {
            append(tokens, value);
        }
        for (String value : template.getKgs()) {
            append(tokens, value);
        }
        for (String value : template.getClans()) {
            append(tokens, value);
        }
        for (String value : template.getLoadout()) {
            append(tokens, value);
        }
        String value = tokens.toString();
        switch (this) {
            // Keyword sets overlap, so one template can fit several categories: "ice" counts for
            // both WATER and SNOW, and "water", "mist" and "boil" count for both WATER and SWAMP.
            case WATER:
                return containsAny(value, "water", "mist", "ice", "boil");
            case SNOW:
                return containsAny(value, "ice", "snow", "frost", "haku");
            case DESERT:
                return containsAny(value, "sand", "fire", "wind", "scorch");
            case FOREST:
                return containsAny(value, "leaf", "wood", "nara", "aburame", "hyuga", "forest");
            case MOUNTAIN:
                return containsAny(value, "earth", "stone", "dust", "lava", "kaguya");
            case SWAMP:
                return containsAny(value, "water", "mist", "boil", "iburi", "smoke");
            case PLAINS:
                return containsAny(value, "wind", "lightning", "cloud", "leaf", "plain");
            default:
                return true;
        }
    }

    /**
     * Unlike matches, this compares whole ids exactly and case-sensitively, and GENERIC prefers
     * none.
     */
    public boolean isPreferredFallback(String templateId) {
        if (templateId == null) {
            return false;
        }
        switch (this) {
            case WATER:
                return containsId(templateId, "fod_mist_genin");
            case SNOW:
                return containsId(templateId, "fod_ice_genin", "ice_tracker", "elite_ice_user");
            case DESERT:
                return containsId(templateId, "sand_bandit", "fod_sand_genin", "scorch_tracker", "scorch_specialist");
            case FOREST:
                return containsId(templateId, "academy_deserter", "fod_leaf_genin", "fod_nara_genin",
                        "fod_aburame_genin");
            case MOUNTAIN:
                // Some ids are shared: "sand_bandit" is preferred in both DESERT and MOUNTAIN, and
                // "academy_deserter" in both FOREST and PLAINS.
                return containsId(templateId, "sand_bandit", "fod_stone_genin", "lava_tracker", "dust_tracker");
            case SWAMP:
                return containsId(templateId, "fod_rain_genin", "fod_iburi_genin", "boil_tracker", "boil_specialist");
            case PLAINS:
                return containsId(templateId, "academy_deserter", "fod_cloud_genin", "wind_chunin");
            default:
                return false;
        }
    }

    // Looks for loaded water blocks near the position whose block above is air-like (not water, no collision).
    private static boolean hasNearbyWater(ServerWorld world, BlockPos center, int radius) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Checks the level of the position and the two levels below it in each column.
                for (int dy = -2; dy <= 0; dy++) {
                    BlockPos pos = center.func_177982_a(dx, dy, dz);
                    // Positions in unloaded chunks are skipped, so the scan never reads fluid
                    // state from them.
                    if (!world.func_175667_e(pos) || !world.func_204610_c(pos).func_206884_a(FluidTags.field_206959_a)) {
                        continue;
                    }
                    BlockPos above = pos.func_177984_a();
                    // Example: water one block below the player with air at the player's level
                    // counts, while water with more water above it does not.
                    if (world.func_175667_e(above)
                            && !world.func_204610_c(above).func_206884_a(FluidTags.field_206959_a)
                            && world.func_180495_p(above).func_196952_d(world, above).func_197766_b()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static void append(StringBuilder builder, String value) {
        if (value != null && !value.isEmpty()) {
            // Locale.ROOT keeps lowercasing the same whatever the system locale.
            builder.append(' ').append(value.toLowerCase(Locale.ROOT));
        }
    }

    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsId(String value, String... ids) {
        for (String id : ids) {
            if (id.equals(value)) {
                return true;
            }
        }
        return false;
    }
}
