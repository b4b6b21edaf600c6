/*
 * Reads and writes the encounter tags in an NPC's persistent NBT compound. Each mark method sets
 * the spawn flag plus role flags. The persistent and legendary variants first call markBoss and
 * then add their own flags, so their order of writes matters. The predicates nest: isBoss needs
 * isMarked, while isLegendary and isPersistentBoss both need isBoss. The read accessors accept a
 * null NPC and return an empty string or null.
 */
package net.mcreator.iceeramen.systems.singleplayer;

import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;

public final class SinglePlayerEncounterMarkers {

    public static final String ENCOUNTER_PREFIX = "singleplayer_";

    public static final String SPAWN_KEY = "iceeramen_singleplayer_spawn";

    public static final String BOSS_KEY = "iceeramen_singleplayer_boss";

    public static final String LEGENDARY_KEY = "iceeramen_singleplayer_legendary_guardian";

    public static final String BIOME_CATEGORY_KEY = "iceeramen_singleplayer_biome_category";

    public static final String BOSS_PROFILE_KEY = "iceeramen_singleplayer_boss_profile";

    public static final String PERSISTENT_BOSS_KEY = "iceeramen_singleplayer_persistent_boss";

    public static final String LEGENDARY_SWORD_KEY = "iceeramen_singleplayer_legendary_sword";

    public static final String ENCOUNTER_ID_KEY = "iceeramen_singleplayer_encounter_id";

    public static final String MATERIAL_RECEIPT_KEY = "iceeramen_singleplayer_material_receipt";

    public static final String CLAN_ROLL_RECEIPT_KEY = "iceeramen_singleplayer_clan_roll_receipt";

    public static final String BOSS_REWARD_RECEIPT_KEY = "iceeramen_singleplayer_boss_reward_receipt";

    public static final String LEGENDARY_REWARD_RECEIPT_KEY = "iceeramen_singleplayer_legendary_reward_receipt";

    private SinglePlayerEncounterMarkers() {
    }

    /**
     * Clears the boss and legendary flags, so re-marking a former boss as ambient makes every boss
     * predicate false for it. A null category is stored as GENERIC.
     */
    public static void markAmbient(ShinobiNpcEntity.CustomEntity npc, SinglePlayerBiomeCategory category, UUID encounterId) {
        requireNpcAndEncounter(npc, encounterId, "ambient encounter");
        CompoundNBT data = npc.getPersistentData();
        data.func_74757_a(SPAWN_KEY, true);
        data.func_74757_a(BOSS_KEY, false);
        data.func_74757_a(LEGENDARY_KEY, false);
        data.func_74778_a(BIOME_CATEGORY_KEY,
                category == null ? SinglePlayerBiomeCategory.GENERIC.getId() : category.getId());
        data.func_74778_a(ENCOUNTER_ID_KEY, encounterId.toString());
    }

    /**
     * Throws IllegalArgumentException for a null NPC or id, or for a blank profile. The profile is
     * stored trimmed and lower-cased, so " Kage " becomes "kage". The persistent flag is not
     * touched here.
     */
    public static void markBoss(ShinobiNpcEntity.CustomEntity npc, String profileId, UUID encounterId) {
        requireNpcAndEncounter(npc, encounterId, "boss encounter");
        CompoundNBT data = npc.getPersistentData();
        data.func_74757_a(SPAWN_KEY, true);
        data.func_74757_a(BOSS_KEY, true);
        data.func_74757_a(LEGENDARY_KEY, false);
        data.func_74778_a(BOSS_PROFILE_KEY, normalize(profileId));
        data.func_74778_a(ENCOUNTER_ID_KEY, encounterId.toString());
    }

    public static void markPersistentBoss(ShinobiNpcEntity.CustomEntity npc, String profileId, UUID encounterId) {
        markBoss(npc, profileId, encounterId);
        npc.getPersistentData().func_74757_a(PERSISTENT_BOSS_KEY, true);
    }

    /**
     * markBoss writes the legendary flag as false, so it must run before the flag is set to true
     * here. A sword id "Frost Blade " gives the profile "legendary_frost blade" and the stored
     * sword "frost blade".
     */
    public static void markLegendary(ShinobiNpcEntity.CustomEntity npc, String swordId, UUID encounterId) {
        markBoss(npc, "legendary_" + normalize(swordId), encounterId);
        CompoundNBT data = npc.getPersistentData();
        data.func_74757_a(LEGENDARY_KEY, true);
        data.func_74778_a(LEGENDARY_SWORD_KEY, normalize(swordId));
    }

    /**
     * Every other predicate builds on this spawn flag, so an NPC without it counts as no encounter
     * type at all.
     */
    public static boolean isMarked(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        return npc != null && npc.getPersistentData().func_74767_n(SPAWN_KEY);
    }

    /**
     * Besides being a marked non-boss, the NPC's encounter type must start with
     * "singleplayer_ambient_". A marked non-boss of any other type is not ambient.
     */
    public static boolean isAmbient(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        return isMarked(npc) && !npc.getPersistentData().func_74767_n(BOSS_KEY)
                && npc.getEncounterType().startsWith("singleplayer_ambient_");
    }

    public static boolean isPersistentBoss(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        return isBoss(npc) && npc.getPersistentData().func_74767_n(PERSISTENT_BOSS_KEY);
    }

    public static boolean isBoss(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        return isMarked(npc) && npc.getPersistentData().func_74767_n(BOSS_KEY);
    }

    public static boolean isLegendary(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        return isBoss(npc) && npc.getPersistentData().func_74767_n(LEGENDARY_KEY);
    }

    /**
     * Needs both arguments non-null and the NPC marked. The player's UUID must then equal the
     * NPC's owner UUID.
     */
    public static boolean belongsTo(@Nullable ShinobiNpcEntity.CustomEntity npc,
                                    @Nullable ServerPlayerEntity player) {
        return npc != null && player != null && isMarked(npc)
                && player.func_110124_au().equals(npc.getOwnerUUID());
    }

    /**
     * Returns null for a null NPC, an empty stored value, or text that UUID.fromString rejects, so
     * callers get either a valid id or null.
     */
    @Nullable
    public static UUID encounterId(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        if (npc == null) {
            return null;
        }
        String value = npc.getPersistentData().func_74779_i(ENCOUNTER_ID_KEY);
        if (value.isEmpty()) {
            return null;
        }
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public static String bossProfile(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        return npc == null ? "" : npc.getPersistentData().func_74779_i(BOSS_PROFILE_KEY);
    }

    public static String legendarySword(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        return npc == null ? "" : npc.getPersistentData().func_74779_i(LEGENDARY_SWORD_KEY);
    }

    /**
     * Shared guard for the mark methods, whose messages name the kind of encounter being marked.
     */
    private static void requireNpcAndEncounter(ShinobiNpcEntity.CustomEntity npc,
                                               UUID encounterId,
                                               String source) {
        if (npc == null || encounterId == null) {
            throw new IllegalArgumentException(
                    "Single-player " + source + " requires an NPC and encounter id.");
        }
    }

    /**
     * Locale.ROOT keeps lower-casing independent of the default locale, so ids compare the same on
     * every system.
     */
    private static String normalize(String value) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException("Single-player encounter marker id cannot be empty.");
        }
        return value.trim().toLowerCase(Locale.ROOT);
    }
}
