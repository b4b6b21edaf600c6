/*
 * Grants, revokes and checks string unlock ids on an entity through UnlockStore, trimming and
 * normalizing each id first and treating retired Senju branch ids as absent. Before any store call
 * it makes sure, once per run, that every known id has been registered with the store: the two
 * lists below, the tailed beast definitions, and each unlock named by jutsu requirements and jutsu
 * tree nodes. A grant can add more than the id asked for: a concrete Uchiha or Senju branch also
 * grants its clan id. Any change marks the jutsu tree dirty and may trigger clan, Rinnegan path or
 * Mangekyo reconciliation. Checks let the legacy tailed beast id stand in for the stage-one id.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.Arrays;
import java.util.List;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.text.StringTextComponent;

public final class ShinobiUnlockService {
    /**
     * hasUnlock answers true for this id when the entity holds only the legacy id below, but not
     * the other way round.
     */
    public static final String TAILED_BEAST_STAGE_ONE_UNLOCK_ID = "iceeramen:tailed_beast_stage_1_unlock";
    public static final String LEGACY_TAILED_BEAST_UNLOCK_ID = "iceeramen:shukaku_unlock";
    private static final String UCHIHA_UNLOCK_ID = "iceeramen:uchiha";
    /**
     * Set only at the end of registerKnownUnlocks; if a registration throws partway, it stays
     * false and the next call starts the whole registration again.
     */
    private static boolean knownUnlocksRegistered;
    /**
     * Fixed ids registered as known alongside REWARD_UNLOCK_IDS; some ids, such as "iceeramen:lee"
     * and "iceeramen:death_reaper", appear in both lists and so are passed to the store twice.
     */
    private static final List<String> DIRECT_UNLOCK_IDS = Arrays.asList(
            "iceeramen:byakugan_evolved",
            "iceeramen:death_reaper",
            "iceeramen:death_scythe_unlock",
            "iceeramen:gate_of_death_unlock",
            "iceeramen:gate_of_healing_unlock",
            "iceeramen:gate_of_life_unlock",
            "iceeramen:gate_of_limit_unlock",
            "iceeramen:gate_of_opening_unlock",
            "iceeramen:gate_of_pain_unlock",
            "iceeramen:gate_of_view_unlock",
            "iceeramen:gate_of_wonder_unlock",
            "iceeramen:great_fireball_unlock",
            "iceeramen:hashirama_sage_mode_unlock",
            "iceeramen:heal_bite_unlock",
            "iceeramen:kage_access_hokage",
            "iceeramen:kage_access_kazekage",
            "iceeramen:kage_access_mizukage",
            "iceeramen:kage_access_raikage",
            "iceeramen:kage_access_tsuchikage",
            "iceeramen:lee",
            "iceeramen:obito_uchiha",
            "iceeramen:parade_of_souls_unlock",
            "iceeramen:red_hair_uzu",
            "iceeramen:rinnegan_unlock",
            "iceeramen:senju_hashirama_wood_branch",
            "iceeramen:senju_wood_branch",
            "iceeramen:yamato_wood_clone_passive_unlock",
            "iceeramen:uchiha_obito_branch",
            "iceeramen:uchiha_kakashi_branch",
            LEGACY_TAILED_BEAST_UNLOCK_ID,
            TAILED_BEAST_STAGE_ONE_UNLOCK_ID,
            "iceeramen:deidara_boss_drop",
            "iceeramen:hidan_boss_drop",
            "iceeramen:itachi_ms_boss_drop",
            "iceeramen:kakuzu_boss_drop",
            "iceeramen:kisame_boss_drop",
            "iceeramen:obito_ms_boss_drop",
            "iceeramen:one_eyed_ms_boss_drop",
            "iceeramen:pain_boss_drop",
            "iceeramen:sasuke_ms_boss_drop",
            "iceeramen:tsuchikage_boss_drop",
            "iceeramen:mangekyo_sharingan_eye_drop",
            "iceeramen:susanoo_awakened",
            "iceeramen:susanoo_stage_1_unlock",
            "iceeramen:susanoo_stage_2_unlock",
            "iceeramen:susanoo_stage_3_unlock",
            "iceeramen:susanoo_stage_4_unlock",
            "iceeramen:susanoo_stage_5_unlock",
            "iceeramen:tensigan_clan_unlock",
            "iceeramen:tenseigan_chakra_mode_unlock",
            "iceeramen:the_corruption_of_the_toads",
            "iceeramen:two_sided_scythe_unlock"
    );

    /**
     * Second fixed list registered by registerKnownUnlocks, right after DIRECT_UNLOCK_IDS; the
     * legacy tailed beast id is included here too.
     */
    private static final List<String> REWARD_UNLOCK_IDS = Arrays.asList(
        "iceeramen:acid_rain_unlock",
        "iceeramen:air_palm_unlock",
        "iceeramen:all_killing_ash_bones_unlock",
        "iceeramen:ash_pile_burning_unlock",
        "iceeramen:asuma_sarutobi",
        "iceeramen:atomic_dismantle_unlock",
        "iceeramen:base_sharingan_unlock",
        "iceeramen:bedrock_coffin_unlock",
        "iceeramen:black_hunting_unlock",
        "iceeramen:black_lightning",
        "iceeramen:blood_dragon_unlock",
        "iceeramen:boil_release",
        "iceeramen:breakthrough_unlock",
        "iceeramen:c_1_birds_unlock",
        "iceeramen:c_1_spider_unlock",
        "iceeramen:c_2_dragon_unlock",
        "iceeramen:chinoike",
        "iceeramen:clay_release",
        "iceeramen:crimson_fruit_unlock",
        "iceeramen:crystal_release",
        "iceeramen:death_reaper",
        "iceeramen:dust_beam",
        "iceeramen:dust_release",
        "iceeramen:earth_release",
        "iceeramen:earth_spikes_unlock",
        "iceeramen:extremely_steaming_murder_unlock",
        "iceeramen:fang_over_fang_unlock",
        "iceeramen:finger_bullets_unlock",
        "iceeramen:fire_release",
        "iceeramen:fury_unlock",
        "iceeramen:gate_of_opening_unlock",
        "iceeramen:great_steaming_blast_unlock",
        "iceeramen:hashirama_sage_mode_unlock",
        "iceeramen:hatake_unlock",
        "iceeramen:heal_bite_unlock",
        "iceeramen:hyuga",
        "iceeramen:iburi",
        "iceeramen:ice_dragon_unlock",
        "iceeramen:imperfect_toad_unlock",
        "iceeramen:inuzuka",
        "iceeramen:itachi_uchiha",
        "iceeramen:kaguya",
        "iceeramen:kaguya_otsutsuki",
        "iceeramen:kamui_unlock",
        "iceeramen:kikaichu_sphere_unlock",
        "iceeramen:konan",
        "iceeramen:laser_circus_unlock",
        "iceeramen:lava_plume_unlock",
        "iceeramen:lava_release",
        "iceeramen:lee",
        "iceeramen:lightning_ball_unlock",
        "iceeramen:lightning_bolt_unlock",
        "iceeramen:lightning_release",
        "iceeramen:mud_release",
        "iceeramen:mudslide_unlock",
        "iceeramen:multi_shadow_clone_unlock",
        "iceeramen:nara",
        "iceeramen:naruto_uzumaki",
        "iceeramen:obito_uchiha",
        "iceeramen:okami_unlock",
        "iceeramen:one_eye_unlock",
        "iceeramen:paper_shuriken_unlock",
        "iceeramen:red_hair_uzu",
        "iceeramen:rending_slash_unlock",
        "iceeramen:rock_armor_unlock",
        "iceeramen:sasuke_cm_1_unlock",
        "iceeramen:sasuke_ms_unlock",
        "iceeramen:sasuke_uchiha",
        "iceeramen:scorch",
        "iceeramen:scorching_stream_unlock",
        "iceeramen:senju",
        "iceeramen:shadow_possession_unlock",
        "iceeramen:shark_bullet_unlock",
        "iceeramen:shino_aburame",
        LEGACY_TAILED_BEAST_UNLOCK_ID,
        "iceeramen:shuriken_wild_dance_unlock",
        "iceeramen:six_paths_cycle_unlock",
        "iceeramen:skilled_mist_unlock",
        "iceeramen:smoke_form_unlock",
        "iceeramen:snake_sage_mode_unlock",
        "iceeramen:so_6_p_naruto",
        "iceeramen:so_6_p_obito",
        "iceeramen:static_force_unlock",
        "iceeramen:storm",
        "iceeramen:susanoo_awakened",
        "iceeramen:susanoo_stage_1_unlock",
        "iceeramen:thunder_cloud_unlock",
        "iceeramen:toad_sage_mode_unlock",
        "iceeramen:truth_seeking_shield_unlock",
        "iceeramen:tsuchigumo",
        "iceeramen:vacuum_wave_unlock",
        "iceeramen:waning_gibbous_unlock",
        "iceeramen:water_dragon_unlock",
        "iceeramen:water_release",
        "iceeramen:wind_release",
        "iceeramen:wood_dragon_unlock"
    );

    /**
     * Holds only static members; no instances are made.
     */
    private ShinobiUnlockService() {
    }

    /**
     * Returns true when this call or any cascade it triggers changed stored state. Retired Senju
     * branch ids return false before registration or any store access. Example: granting a
     * concrete Uchiha branch id the player already owns, while lacking "iceeramen:uchiha", gives
     * false and then true from the clan grant, so changed is true, the tree is marked dirty and
     * hybrid clan reconciliation runs.
     */
    public static boolean grantUnlock(ServerPlayerEntity player, String id) {
        requireEntity(player, "grant unlock");
        id = requireUnlockId(id, "grant unlock");
        if (SenjuClanProgression.isRetiredBranchUnlock(id)) {
            return false;
        }
        // Registration runs before the store call, so the known-id set is in place even on the
        // very first grant.
        registerKnownUnlocks();
        boolean changed = UnlockStore.grant(player, id);
        if (ShinobiRollService.isConcreteUchihaBranchUnlock(id)) {
            changed |= UnlockStore.grant(player, UCHIHA_UNLOCK_ID);
        }
        if (SenjuClanProgression.isConcreteBranchUnlock(id)) {
            changed |= UnlockStore.grant(player, "iceeramen:senju");
        }
        // Dirty is marked once, after both the requested grant and any clan grant; reconciliation
        // below runs only when changed is already true, so the tree has been marked dirty by then.
        if (changed) {
            JutsuTreeSystem.markUnlockStateDirty(player);
        }
        // Clan reconciliation runs for the clan ids themselves and for their concrete branch ids;
        // an id the player already had leaves changed false and skips every reconcile below.
        if (changed && (UCHIHA_UNLOCK_ID.equals(id)
                || ShinobiRollService.isConcreteUchihaBranchUnlock(id)
                || "iceeramen:senju".equals(id)
                || SenjuClanProgression.isConcreteBranchUnlock(id))) {
            changed |= HybridClanProgressionService.reconcile(player);
        }
        // Triggered by the base Rinnegan id or any rollable path id; its result is OR-ed in, so
        // the method still reports a change made only here.
        if (changed && ("iceeramen:rinnegan_unlock".equals(id)
                || RinneganPathProgression.isRollablePathUnlock(id))) {
            changed |= RinneganPathProgression.reconcile(player);
        }
        if (changed && UchihaKakashiObitoCombo.isMangekyoUnlock(id)) {
            changed |= UchihaKakashiObitoCombo.reconcile(player);
        }
        return changed;
    }

    /**
     * Unlike grantUnlock, removal does not cascade: revoking a branch leaves its clan id in place,
     * and no reconciliation runs. The tree is marked dirty only when the store reports the id was
     * removed, and nothing is returned.
     */
    public static void revokeUnlock(ServerPlayerEntity player, String id) {
        requireEntity(player, "revoke unlock");
        id = requireUnlockId(id, "revoke unlock");
        if (SenjuClanProgression.isRetiredBranchUnlock(id)) {
            return;
        }
        registerKnownUnlocks();
        if (UnlockStore.revoke(player, id)) {
            JutsuTreeSystem.markUnlockStateDirty(player);
        }
    }

    /**
     * Accepts any entity, not only server players. Retired Senju branch ids always read as not
     * held.
     */
    public static boolean hasUnlock(Entity entity, String id) {
        requireEntity(entity, "check unlock");
        id = requireUnlockId(id, "check unlock");
        if (SenjuClanProgression.isRetiredBranchUnlock(id)) {
            return false;
        }
        registerKnownUnlocks();
        if (UnlockStore.has(entity, id)) {
            return true;
        }
        // Example: an entity holding only "iceeramen:shukaku_unlock" passes a check for
        // "iceeramen:tailed_beast_stage_1_unlock", while one holding only the stage-one id fails a
        // check for the legacy id.
        if (TAILED_BEAST_STAGE_ONE_UNLOCK_ID.equals(id)
                && UnlockStore.has(entity, LEGACY_TAILED_BEAST_UNLOCK_ID)) {
            return true;
        }
        return false;
    }

    /**
     * A null player, null text or empty text is ignored silently instead of throwing, unlike the
     * other public methods here.
     */
    public static void message(ServerPlayerEntity player, String message) {
        if (player == null || message == null || message.isEmpty()) {
            return;
        }
        player.func_146105_b(new StringTextComponent(message), false);
    }

    /**
     * Synchronized so two threads reaching the first call together cannot both run registration;
     * the second waits, then returns at the flag check.
     */
    public static synchronized void registerKnownUnlocks() {
        if (knownUnlocksRegistered) {
            return;
        }
        registerUnlockIds(DIRECT_UNLOCK_IDS);
        registerUnlockIds(REWARD_UNLOCK_IDS);
        registerUnlockIds(TailedBeastDefinitionRegistry.unlockIds());
        // Each requirement contributes its learn, use and visibility unlocks; a null list or a
        // null or blank entry in any of them throws and leaves the flag unset.
        for (JutsuRequirement requirement : JutsuRequirementRegistry.all().values()) {
            registerRequirementUnlocks(requirement.getLearnUnlocks());
            registerRequirementUnlocks(requirement.getUseUnlocks());
            registerRequirementUnlocks(requirement.getVisibilityUnlocks());
        }
        // Each tree node contributes four id lists: owner, required, grant and completion unlocks.
        for (JutsuTreeNode node : JutsuTreeRegistry.all().values()) {
            registerUnlockIds(node.getOwnerUnlocks());
            registerUnlockIds(node.getRequiredUnlocks());
            registerUnlockIds(node.getGrantUnlocks());
            registerUnlockIds(node.getCompletionUnlocks());
        }
        knownUnlocksRegistered = true;
    }

    /**
     * Null entries and blank or whitespace-only ids throw; other ids are normalized as given,
     * without trimming, before registration.
     */
    private static void registerRequirementUnlocks(List<JutsuRequirement.UnlockRequirement> unlocks) {
        if (unlocks == null) {
            throw new IllegalArgumentException("Unlock requirement registration requires a list.");
        }
        for (JutsuRequirement.UnlockRequirement unlock : unlocks) {
            if (unlock == null) {
                throw new IllegalStateException("Unlock requirement registration contains a null requirement.");
            }
            String id = unlock.getId();
            if (id == null || id.trim().isEmpty()) {
                throw new IllegalStateException("Unlock requirement registration contains an empty unlock id.");
            }
            UnlockStore.registerKnownUnlock(UnlockStore.normalizeUnlockId(id));
        }
    }

    private static void registerUnlockIds(List<String> ids) {
        if (ids == null) {
            throw new IllegalArgumentException("Unlock id registration requires a list.");
        }
        for (String id : ids) {
            if (id == null || id.trim().isEmpty()) {
                throw new IllegalStateException("Unlock id registration contains an empty unlock id.");
            }
            UnlockStore.registerKnownUnlock(UnlockStore.normalizeUnlockId(id));
        }
    }

    private static void requireEntity(Entity entity, String operation) {
        if (entity == null) {
            throw new IllegalArgumentException("Cannot " + operation + " without an entity.");
        }
    }

    /**
     * Trims before normalizing, so " iceeramen:lee " reaches normalizeUnlockId as "iceeramen:lee";
     * null, empty or whitespace-only ids throw.
     */
    private static String requireUnlockId(String id, String operation) {
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("Cannot " + operation + " without an unlock id.");
        }
        return UnlockStore.normalizeUnlockId(id.trim());
    }
}
