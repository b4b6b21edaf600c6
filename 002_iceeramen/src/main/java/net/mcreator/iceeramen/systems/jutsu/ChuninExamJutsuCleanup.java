/*
 * Tears down a Chunin Exam participant's jutsu, summons, weapon entities and combat state, with a
 * lighter pass for pausing and a fuller one for resetting. Both public entry points begin the same
 * way: they capture the player's owner group, snapshot its active jutsu entities and its live
 * weapon entities, and cancel weapon statuses by owner id before any other cleanup step. They then
 * share endExclusiveJutsu and a per-owner loop over summons and path techniques, and cancel the
 * captured entities. Only reset wraps its work in a JutsuEffectContext and goes on to clear
 * statuses, counters, cooldowns and resources, then rebuilds stats, health and chakra and pushes
 * combat slot and menu state to the player.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.iceeramen.mixin.ItemCooldownTrackerChuninExamAccessor;
import net.mcreator.iceeramen.systems.items.ChakraPillEffectSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.ChakraSaturationSystem;
import net.mcreator.iceeramen.systems.progression.DojutsuStateSystem;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.IceeMenuSnapshotScheduler;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuLockoutSystem;
import net.mcreator.iceeramen.systems.progression.MovementSlowCoordinator;
import net.mcreator.iceeramen.systems.progression.RockArmorSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiTemporaryStateSystem;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.mcreator.iceeramen.systems.weapons.WeaponStatusService;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.vector.Vector3d;

/// Canonical cleanup used by the two Chunin Exam lifecycle paths: pause quiesces most live state while
/// reset additionally clears player-facing carryover.
public final class ChuninExamJutsuCleanup {
    /**
     * Private constructor so the class is used only through its static methods.
     */
    private ChuninExamJutsuCleanup() {}

    /// Quiesce active exam combatants without clearing reset owned carryover.
    public static void quiesceForPause(ServerPlayerEntity player) {
        // Both snapshots are taken before any cleanup step runs; entities.cancel() and the weapon
        // loop further down act on these captured sets rather than on a fresh scan.
        var owners = OwnedJutsuOwnerGroupSnapshot.capture(player);
        var entities = OwnedJutsuEntityCleanup.snapshotOwnedActiveJutsuEntities(owners);
        var weapons = ownedWeaponProjectiles(owners);
        // Ids rather than entities are passed, so owners in the group that are not currently
        // loaded are covered too.
        WeaponStatusService.cancelForExamTransition(owners.getOwnerIds());
        endExclusiveJutsu(player);
        TsukuyomiFieldSystem.releaseForKingOfHellRevival(player);
        // Only owners loaded in the world get this per-owner summon and technique cleanup; an
        // owner id with no loaded entity is reached only by the id-based cancels.
        for (LivingEntity owner : owners.getLoadedOwners()) {
            NarakaPathJutsu.ownerCleanup(owner);
            OuterPathJutsu.ownerCleanup(owner);
            AnimalPathSummons.ownerCleanup(owner);
            GamakichiSummons.ownerCleanup(owner);
            GamabuntaSummons.ownerCleanup(owner);
            MandaSummons.ownerCleanup(owner);
            WoodGolemSummons.ownerCleanup(owner);
            DragonSageSummons.ownerCleanup(owner);
            ExplosionC2DragonSummons.discard(owner);
            ChibakuTenseiSystem.cleanup(owner);
        }
        PainTechnique.dismissRecast(player, "rinnegan_six_paths_technique");
        InuzukaClanJutsu.dismissAll(player);
        TayuyaClanDoki.forceEnd(player);
        // Captured entities are cancelled after the owner and summon cleanups above have run.
        entities.cancel();
        // The dead flag is checked again at discard time because the list was built before the
        // cleanup steps above ran.
        for (var weapon : weapons)
            if (!weapon.field_70128_L)
                weapon.func_70106_y();
        YataMirrorGuardSystem.clearForExamReset(player);
        player.func_184597_cx();
        player.func_184210_p();
        player.func_213317_d(Vector3d.field_186680_a);
        player.field_70143_R = 0.0F;
    }

    /// Clear the current exam participant in a fixed order: combat owners, owned entities, exclusive player
    /// state, persistent counters, then cooldowns and resources.
    public static void reset(ServerPlayerEntity player) {
        var owners = OwnedJutsuOwnerGroupSnapshot.capture(player);
        var entities = OwnedJutsuEntityCleanup.snapshotOwnedActiveJutsuEntities(owners);
        var weapons = ownedWeaponProjectiles(owners);
        WeaponStatusService.cancelForExamTransition(owners.getOwnerIds());
        // Every reset step runs inside a JutsuEffectContext entered with null, which
        // try-with-resources closes when the block ends, also if a step throws.
        try (var ignored = JutsuEffectContext.enter(null)) {
            // These id- and world-based cancels reach the whole owner group, while the player-only
            // clears further down touch just this participant.
            DustBeamClashService.cancelForOwners(owners.getLoadedOwners());
            ShacklingStakesStatusSystem.cancelForCasters(owners.getOwnerIds());
            JutsuTaskScheduler.cancelScheduledJutsu(owners.getOwnerIds());
            ItachiAmaterasuSystem.cancelForExclusiveJutsu(owners.getWorld(), owners.getOwnerIds());
            InfernoSwordFlameControlSystem.clearForOwnerGroup(owners.getWorld(), owners.getLoadedOwners(), owners.getOwnerIds());
            CombatControlStatusSystem.clearRootAndSilenceFromCasters(owners.getWorld(), owners.getOwnerIds());
            endExclusiveJutsu(player);
            TsukuyomiFieldSystem.releaseForKingOfHellRevival(player);
            for (LivingEntity owner : owners.getLoadedOwners()) {
                NarakaPathJutsu.ownerCleanup(owner);
                OuterPathJutsu.ownerCleanup(owner);
                AnimalPathSummons.ownerCleanup(owner);
                GamakichiSummons.ownerCleanup(owner);
                GamabuntaSummons.ownerCleanup(owner);
                MandaSummons.ownerCleanup(owner);
                WoodGolemSummons.ownerCleanup(owner);
                DragonSageSummons.ownerCleanup(owner);
                ExplosionC2DragonSummons.discard(owner);
                ChibakuTenseiSystem.cleanup(owner);
            }
            PainTechnique.dismissRecast(player, "rinnegan_six_paths_technique");
            InuzukaClanJutsu.dismissAll(player);
            TayuyaClanDoki.forceEnd(player);
            JutsuCombatService.cancelActiveModernChannels(player);
            DojutsuStateSystem.deactivateAllDojutsu(player, false);
            SusanooModeSystem.forceEndUnless(player, "");
            RockArmorSystem.clear(player, true);
            YamatoWoodLockingWallCastHelper.cancelWoodLockingWallForLifecycle(player);
            // As in quiesceForPause, the captured entity set and weapon list are dropped only
            // after owners, channels, dojutsu and armor have been ended.
            entities.cancel();
            for (var weapon : weapons)
                if (!weapon.field_70128_L)
                    weapon.func_70106_y();
            YamatoWoodClonePassiveSystem.clearForExamReset(player);
            ShadowCloneJutsuService.clearForExamReset(player);
            ShacklingStakesStatusSystem.clear(player);
            CrowSubstitutionRootSystem.clearForSubstitution(player);
            CrowCloneRootSystem.clearForSubstitution(player);
            CombatControlStatusSystem.clearForKingOfHellRevival(player);
            CombatControlBurstSystem.clearForExamReset(player);
            SharinganCoercionStatusSystem.clear(player);
            DeepForestMiningFatigueController.clearAll(player);
            AreaMiningFatigueController.clearForExamReset(player);
            // Movement, saturation and general status clears run before the direct player field
            // resets that follow.
            MovementSlowCoordinator.clear(player);
            ChakraSaturationSystem.clear(player);
            StatusController.clearAll(player);
            ShinobiTemporaryStateSystem.clearAfterDeath(player);
            player.func_195061_cb();
            player.func_70066_B();
            player.func_184210_p();
            player.func_184597_cx();
            player.func_213317_d(Vector3d.field_186680_a);
            player.field_70133_I = true;
            player.field_70143_R = 0.0F;
            player.func_110149_m(0.0F);
            player.field_70172_ad = 0;
            player.func_71024_bL().func_75122_a(20, 1.0F);
            ChakraPillEffectSystem.clearForExamReset(player);
            YataMirrorGuardSystem.clearForExamReset(player);
            // Lockouts, passive cooldowns and the persistent beast bomb cooldown key are cleared
            // before the item cooldown loop, so the participant leaves reset with no cooldown
            // carried over.
            JutsuLockoutSystem.clearForExamReset(player);
            HealBitePassiveCooldown.clear(player.getPersistentData());
            player.getPersistentData().func_82580_o("IceeramenPlayerBeastBombCooldown");
            JutsuCombatService.clearTemporaryCooldowns(player);
            // Clear every item cooldown held by the player's cooldown tracker.
            for (var item : new ArrayList<>(((ItemCooldownTrackerChuninExamAccessor) player.func_184811_cZ()).iceeramen$getExamItemCooldowns().keySet()))
                player.func_184811_cZ().func_185145_a(item, 0);
            // Derived stats are reapplied before the next line sets health from func_110138_aP, so
            // the health value is read after the rebuilt stats are in place.
            ShinobiBuildSystem.applyDerivedStats(player);
            player.func_70606_j(player.func_110138_aP());
            // Raw chakra is refilled after stats are rebuilt; the text is a reason label passed
            // along with the refill.
            JutsuCombatService.refillPlayerRawChakra(player, "Chunin Exams combat reset");
            // Both client updates come last, after every state change above, so the combat slots
            // and menu snapshot carry the post-reset values.
            IceeMenuNetwork.sendCombatSlotsState(player);
            IceeMenuSnapshotScheduler.request(player, false, "Chunin Exams combat reset");
        }
    }

    /// Ends the player's exclusive jutsu states, for pause and reset alike.
    private static void endExclusiveJutsu(ServerPlayerEntity player) {
        JutsuCombatService.cancelForExclusiveJutsu(player);
        PlayerTailedBeastBombSystem.clear(player);
        TailedBeastMeleeSystem.clear(player);
        KirinCastHelper.forceEndKirin(player);
        SaiInkFlushSystem.forceEnd(player);
        LeeClanTaijutsu.forceEnd(player);
        HyugaClanTaijutsu.forceEnd(player);
        TentenClanJutsu.forceEnd(player);
        ExplosionC4CastHelper.forceEnd(player);
    }

    /// Collects live weapon entities whose responsible player belongs to the owner group.
    private static List<Entity> ownedWeaponProjectiles(OwnedJutsuOwnerGroupSnapshot owners) {
        var result = new ArrayList<Entity>();
        // World entities are copied into an array before filtering, so the scan walks a fixed list
        // of entities.
        for (Entity entity : owners.getWorld().getEntities().toArray(Entity[]::new)) {
            // Only entities whose class sits in the mod's weapons package count; for example an
            // owned entity from the jutsu package is skipped here and left to the owned jutsu
            // entity snapshot.
            if (entity.field_70128_L || !entity.getClass().getName().startsWith("net.mcreator.iceeramen.systems.weapons."))
                continue;
            // A weapon is kept only when a responsible player id resolves and is one of the
            // group's owner ids; a null result drops the entity.
            var responsible = ShinobiPartyRelations.resolveResponsiblePlayerId(entity, owners.getWorld());
            if (responsible != null && owners.getOwnerIds().contains(responsible))
                result.add(entity);
        }
        return result;
    }
}
