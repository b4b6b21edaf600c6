/*
 * Grants, revokes and checks named unlocks on top of UnlockStore, trimming and normalizing every
 * id first. Each public call except message first runs registerKnownUnlocks. Its first full pass
 * feeds UnlockStore's known set with the ids from the two built-in lists, the tailed beast
 * definitions, every jutsu requirement and every jutsu tree node, and after that it returns at
 * once. Grants cascade: sasuke_uchiha and itachi_uchiha also grant uchiha, and clan-related grants
 * that change something run HybridClanProgressionService.reconcile. Any change reported by the
 * store marks the jutsu tree unlock state dirty, and the legacy shukaku id acts as an alias of the
 * stage-one tailed beast id for checks and revokes.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.Arrays;
import java.util.List;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.text.StringTextComponent;

public final class ShinobiUnlockService {

    /**
     * Public so other code can name the stage-one id. hasUnlock accepts the legacy id below as
     * satisfying it.
     */
    public static final String TAILED_BEAST_STAGE_ONE_UNLOCK_ID = "iceeramen:tailed_beast_stage_1_unlock";
    public static final String LEGACY_TAILED_BEAST_UNLOCK_ID = "iceeramen:shukaku_unlock";
    private static final String UCHIHA_UNLOCK_ID = "iceeramen:uchiha";
    private static final String SASUKE_UCHIHA_UNLOCK_ID = "iceeramen:sasuke_uchiha";
    private static final String ITACHI_UCHIHA_UNLOCK_ID = "iceeramen:itachi_uchiha";
    private static final String SENJU_UNLOCK_ID = "iceeramen:senju";
    private static final String SENJU_WOOD_BRANCH_UNLOCK_ID = "iceeramen:senju_wood_branch";
    /**
     * Set only at the end of a full registerKnownUnlocks pass, and read and written only inside
     * that synchronized method.
     */
    private static boolean knownUnlocksRegistered;

    /**
     * This list is read only by registerKnownUnlocks. Several ids, such as iceeramen:lee and
     * iceeramen:death_reaper, also appear in REWARD_UNLOCK_IDS, so the store is asked to register
     * them more than once.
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
            "iceeramen:lee",
            "iceeramen:obito_uchiha",
            "iceeramen:parade_of_souls_unlock",
            "iceeramen:red_hair_uzu",
            "iceeramen:rinnegan_unlock",
            "iceeramen:senju_wood_branch",
            "iceeramen:shukaku_unlock",
            "iceeramen:tailed_beast_stage_1_unlock",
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
            "iceeramen:susanoo_awakened",
            "iceeramen:susanoo_stage_1_unlock",
            "iceeramen:susanoo_stage_2_unlock",
            "iceeramen:susanoo_stage_3_unlock",
            "iceeramen:tensigan_clan_unlock",
            "iceeramen:tenseigan_chakra_mode_unlock",
            "iceeramen:the_corruption_of_the_toads",
            "iceeramen:two_sided_scythe_unlock"
    );

    /**
     * A second fixed-size list from Arrays.asList, also read only for registration.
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
            "iceeramen:shukaku_unlock",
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
     * All members are static, so the class is never instantiated.
     */
    private ShinobiUnlockService() {
    }

    /**
     * Returns true if the store reports a change for the requested id or for the uchiha id granted
     * with it. For example, granting sasuke_uchiha to a player who already has it but lacks uchiha
     * still returns true, because the uchiha grant changed something.
     */
    public static boolean grantUnlock(ServerPlayerEntity player, String unlockId) {
        requireEntity(player, "grant unlock");
        unlockId = requireUnlockId(unlockId, "grant unlock");
        registerKnownUnlocks();
        boolean changed = UnlockStore.grant(player, unlockId);
        // Holders of either Uchiha character id are given uchiha in the same call.
        if (SASUKE_UCHIHA_UNLOCK_ID.equals(unlockId) || ITACHI_UCHIHA_UNLOCK_ID.equals(unlockId)) {
            changed |= UnlockStore.grant(player, UCHIHA_UNLOCK_ID);
        }
        // The dirty mark is set before the reconcile below, so only the store changes made so far
        // decide it.
        if (changed) {
            JutsuTreeSystem.markUnlockStateDirty(player);
        }
        // The reconcile runs only when this grant already changed something and the normalized id
        // is one of the five clan ids. Granting an id the player already holds therefore skips it.
        if (changed
                && (UCHIHA_UNLOCK_ID.equals(unlockId)
                || SASUKE_UCHIHA_UNLOCK_ID.equals(unlockId)
                || ITACHI_UCHIHA_UNLOCK_ID.equals(unlockId)
                || SENJU_UNLOCK_ID.equals(unlockId)
                || SENJU_WOOD_BRANCH_UNLOCK_ID.equals(unlockId))) {
            changed |= HybridClanProgressionService.reconcile(player);
        }
        return changed;
    }

    /**
     * Revoking does not cascade, except that revoking the stage-one tailed beast id also removes
     * the legacy tailed beast id. Revoking sasuke_uchiha leaves uchiha in place, and no clan
     * reconciliation runs.
     */
    public static void revokeUnlock(ServerPlayerEntity player, String unlockId) {
        // Uses the same validation and lazy registration as grantUnlock. Nothing is returned, so
        // callers cannot tell whether the player held the id.
        requireEntity(player, "revoke unlock");
        unlockId = requireUnlockId(unlockId, "revoke unlock");
        registerKnownUnlocks();
        boolean changed = UnlockStore.revoke(player, unlockId);
        if (TAILED_BEAST_STAGE_ONE_UNLOCK_ID.equals(unlockId)) {
            changed |= UnlockStore.revoke(player, LEGACY_TAILED_BEAST_UNLOCK_ID);
        }
        // The tree is marked dirty only when at least one of the revokes reported a change.
        if (changed) {
            JutsuTreeSystem.markUnlockStateDirty(player);
        }
    }

    /**
     * Accepts any Entity, not only server players. The legacy fallback applies only to the
     * stage-one id: a holder of only iceeramen:shukaku_unlock passes a check for
     * iceeramen:tailed_beast_stage_1_unlock, but not the reverse.
     */
    public static boolean hasUnlock(Entity entity, String unlockId) {
        requireEntity(entity, "check unlock");
        unlockId = requireUnlockId(unlockId, "check unlock");
        registerKnownUnlocks();
        if (UnlockStore.has(entity, unlockId)) {
            return true;
        }

        return TAILED_BEAST_STAGE_ONE_UNLOCK_ID.equals(unlockId)
                && UnlockStore.has(entity, LEGACY_TAILED_BEAST_UNLOCK_ID);
    }

    /**
     * Does nothing for a null player or a null or empty text, rather than throwing like the other
     * methods.
     */
    public static void message(ServerPlayerEntity player, String text) {
        if (player != null && text != null && !text.isEmpty()) {
            player.func_146105_b(new StringTextComponent(text), false);
        }
    }

    /**
     * Synchronized so concurrent first calls register only once. The flag is set only after every
     * source registers without throwing, so a failure leaves it false and the next call starts
     * again from the first list. The registries read here must be filled before the first
     * successful call, because anything added to them later is never picked up.
     */
    public static synchronized void registerKnownUnlocks() {
        if (knownUnlocksRegistered) {
            return;
        }

        registerUnlockIds(DIRECT_UNLOCK_IDS);
        registerUnlockIds(REWARD_UNLOCK_IDS);
        registerUnlockIds(TailedBeastDefinitionRegistry.unlockIds());
        // Each requirement contributes the ids from its learn, use and visibility lists.
        for (JutsuRequirement requirement : JutsuRequirementRegistry.all().values()) {
            registerRequirementUnlocks(requirement.getLearnUnlocks());
            registerRequirementUnlocks(requirement.getUseUnlocks());
            registerRequirementUnlocks(requirement.getVisibilityUnlocks());
        }
        // Each tree node contributes its owner, required, grant and completion ids.
        for (JutsuTreeNode node : JutsuTreeRegistry.all().values()) {
            registerUnlockIds(node.getOwnerUnlocks());
            registerUnlockIds(node.getRequiredUnlocks());
            registerUnlockIds(node.getGrantUnlocks());
            registerUnlockIds(node.getCompletionUnlocks());
        }

        knownUnlocksRegistered = true;
    }

    /**
     * A null list throws IllegalArgumentException, and a null requirement or blank id throws
     * IllegalStateException. The loop stops at the bad entry, so ids before it stay registered.
     */
    private static void registerRequirementUnlocks(List<JutsuRequirement.UnlockRequirement> requirements) {
        if (requirements == null) {
            throw new IllegalArgumentException("Unlock requirement registration requires a list.");
        }
        for (JutsuRequirement.UnlockRequirement requirement : requirements) {
            if (requirement == null) {
                throw new IllegalStateException("Unlock requirement registration contains a null requirement.");
            }
            String unlockId = requirement.getId();
            if (unlockId == null || unlockId.trim().isEmpty()) {
                throw new IllegalStateException("Unlock requirement registration contains an empty unlock id.");
            }
            UnlockStore.registerKnownUnlock(UnlockStore.normalizeUnlockId(unlockId));
        }
    }

    /**
     * Applies the same checks as registerRequirementUnlocks to plain id lists. Each id is
     * normalized as given, without the trim that requireUnlockId applies.
     */
    private static void registerUnlockIds(List<String> unlockIds) {
        if (unlockIds == null) {
            throw new IllegalArgumentException("Unlock id registration requires a list.");
        }
        for (String unlockId : unlockIds) {
            if (unlockId == null || unlockId.trim().isEmpty()) {
                throw new IllegalStateException("Unlock id registration contains an empty unlock id.");
            }
            UnlockStore.registerKnownUnlock(UnlockStore.normalizeUnlockId(unlockId));
        }
    }

    private static void requireEntity(Entity entity, String action) {
        if (entity == null) {
            throw new IllegalArgumentException("Cannot " + action + " without an entity.");
        }
    }

    /**
     * Trims before normalizing, so ' iceeramen:lee ' is handled as the normalized form of
     * 'iceeramen:lee'. A null or whitespace-only id throws before the store is touched.
     */
    private static String requireUnlockId(String unlockId, String action) {
        if (unlockId == null || unlockId.trim().isEmpty()) {
            throw new IllegalArgumentException("Cannot " + action + " without an unlock id.");
        }
        return UnlockStore.normalizeUnlockId(unlockId.trim());
    }
}
