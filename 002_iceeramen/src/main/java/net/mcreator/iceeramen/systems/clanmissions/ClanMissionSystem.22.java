package net.mcreator.iceeramen.systems.clanmissions;

import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.ElementalJutsuDamage;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.ClanMissionNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuTreeSystem;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.server.ServerWorld;

public final class ClanMissionSystem {

/**
 * The persisted roster must hold exactly 50 profiles, each 0..8, in fixed quotas that sum to 50
 * (15+10+10+3+2+5+2+2+1). Any deviation throws instead of spawning a partial cast.
 */
private static void validateItachiNightRoster(byte[] locationIndexes) {
    if (locationIndexes == null || locationIndexes.length != 50) {
        throw new IllegalStateException("Night of Tragedy roster must contain exactly 50 persisted profiles.");
    }
    int[] counts = new int[9];
    for (byte profile : locationIndexes) {
        // Checked before counting so a negative or oversized byte cannot index outside counts.
        if (profile < 0 || profile > 8) {
            throw new IllegalStateException("Night of Tragedy roster contains unknown profile " + profile + ".");
        }
        counts[profile]++;
    }
    if (counts[0] != 15
            || counts[1] != 10
            || counts[2] != 10
            || counts[3] != 3
            || counts[4] != 2
            || counts[5] != 5
            || counts[6] != 2
            || counts[7] != 2
            || counts[8] != 1) {
        throw new IllegalStateException("Night of Tragedy roster does not match its guaranteed profile quotas.");
    }
}

private static void setMissionStage(CompoundNBT missionRoot, String missionId, String stage) {
    CompoundNBT mission = mission(missionRoot, missionId);
    mission.func_74778_a("stage", stage);
    putMission(missionRoot, missionId, mission);
}

/**
 * Completion is only attempted when the node is not already unlocked.
 */
private static boolean ensureMissionNodeUnlocked(ServerPlayerEntity player, String nodeId) {
    return JutsuTreeSystem.isRequirementNodeUnlocked(player, nodeId)
            || JutsuTreeSystem.completeMissionNode(player, nodeId);
}

/**
 * Kills only count in the player's own world, inside the yard range, while the mastery is active.
 * The 1000th kill completes the mission instead of storing the count or sending progress.
 */
private static void creditPrisonerKill(@Nullable ServerPlayerEntity player, ShinobiNpcEntity.CustomEntity victim) {
    if (player == null || player.field_70170_p != victim.field_70170_p
            || !isActiveTracked(player, "iceeramen:sasuke_chidori_current_mastery")) return;
    if (!isWithinPrisonerYardRange(player)) return;

    CompoundNBT root = playerRoot(player);
    CompoundNBT progress = mission(root, "iceeramen:sasuke_chidori_current_mastery");
    if (!"active".equals(progress.func_74779_i("state"))) return;
    // Clamping keeps a corrupt stored count inside 0..1000. A stored count of 1000 or more ends
    // here without credit.
    int current = MathHelper.func_76125_a(progress.func_74762_e("prisoner_kills"), 0, 1000);
    if (current >= 1000) return;
    current++;
    if (current >= 1000) {
        completeChidoriCurrentMastery(player, true);
        return;
    }

    progress.func_74768_a("prisoner_kills", current);
    putMission(root, "iceeramen:sasuke_chidori_current_mastery", progress);
    // The revision is bumped in the same root before saving, so the payload carries the revision
    // that was persisted.
    long revision = bumpRevision(root);
    savePlayerRoot(player, root);

    CompoundNBT payload = new CompoundNBT();
    payload.func_74778_a("id", "iceeramen:sasuke_chidori_current_mastery");
    payload.func_74768_a("progress", current);
    payload.func_74768_a("target", 1000);
    payload.func_74778_a("progress_text", current + " / " + 1000);
    payload.func_74778_a("status", "ACTIVE");
    payload.func_74772_a("progress_revision", revision);
    ClanMissionNetwork.sendProgress(player, payload);
}

/**
 * Credits damage to a training Kakashi per player UUID. The true source is resolved first and the
 * direct source only as a fallback.
 */
public static void recordClanDamage(LivingEntity victim, @Nullable Entity trueSource, @Nullable Entity directSource, float amount) {
    if (!(victim instanceof ShinobiNpcEntity.CustomEntity) || !(victim.field_70170_p instanceof ServerWorld) || amount <= 0.0F) return;
    ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) victim;
    if (!isTrainingKakashi(npc)) return;
    ServerWorld world = (ServerWorld) victim.field_70170_p;
    ServerPlayerEntity player = ShinobiPartyRelations.resolveResponsiblePlayer(trueSource, world);
    if (player == null) player = ShinobiPartyRelations.resolveResponsiblePlayer(directSource, world);
    if (!isLivingKakashiParticipant(player, world, npc)) return;
    CompoundNBT data = npc.getPersistentData();
    CompoundNBT contributions = data.func_74775_l("clan_mission_damage");
    String key = player.func_110124_au().toString();
    float previous = Math.max(0.0F, contributions.func_74760_g(key));
    float credited = creditedHealthDamage(npc.func_110143_aJ(), amount);
    // Running totals never exceed max health, and a negative stored total counts as 0.
    contributions.func_74776_a(key, Math.min(npc.func_110138_aP(), previous + credited));
    data.func_218657_a("clan_mission_damage", contributions);
}

/**
 * Only damage the current health can absorb is credited: health 5 with a 12 hit credits 5.
 * Non-finite input and negative amounts credit 0.
 */
static float creditedHealthDamage(float health, float amount) {
    if (!Float.isFinite(health) || !Float.isFinite(amount)) return 0.0F;
    return Math.max(0.0F, Math.min(health, amount));
}

public static boolean canDamage(@Nullable Entity trueSource, @Nullable Entity directSource, LivingEntity target) {
    // Null or client-side targets are outside mission rules and are always allowed.
    if (target == null || !(target.field_70170_p instanceof ServerWorld)) return true;
    ServerWorld world = (ServerWorld) target.field_70170_p;

    // The direct source is checked before the true source. An effect whose private viewer is gone
    // is removed and deals nothing.
    Entity nightEffect = isItachiNightEffect(directSource)
            ? directSource : isItachiNightEffect(trueSource) ? trueSource : null;
    if (nightEffect != null) {
        ServerPlayerEntity owner = getItachiNightPrivateViewer(nightEffect);
        if (owner == null) {
            nightEffect.func_70106_y();
            return false;
        }
        return target == owner && owner.field_70170_p == world
                && isActiveAtStage(owner, "iceeramen:itachi_night_of_tragedy", "uchiha_district");
    }

    Entity anbuEffect = isItachiAnbuProjectile(directSource)
            ? directSource : isItachiAnbuProjectile(trueSource) ? trueSource : null;
    if (anbuEffect != null) {
        ServerPlayerEntity owner = getItachiAnbuPrivateViewer(anbuEffect);
        if (owner == null) {
            anbuEffect.func_70106_y();
            return false;
        }
        return target == owner && owner.field_70170_p == world
                && isActiveAtStage(owner, "iceeramen:itachi_shackling_stakes_mission", "root_ambush");
    }

    ShinobiNpcEntity.CustomEntity targetNpc =
            target instanceof ShinobiNpcEntity.CustomEntity ? (ShinobiNpcEntity.CustomEntity) target : null;
    ShinobiNpcEntity.CustomEntity sourceClan = resolveClanNpcSource(trueSource);
    if (sourceClan == null) sourceClan = resolveClanNpcSource(directSource);
    if (sharesMissionEncounter(targetNpc, sourceClan)) return false;

    if (target instanceof ShinobiNpcEntity.CustomEntity && isClanMissionActor((ShinobiNpcEntity.CustomEntity) target)) {
        ShinobiNpcEntity.CustomEntity actor = (ShinobiNpcEntity.CustomEntity) target;
        // This check must stay above the blanket immunity below. It is the only way a flagged
        // Shisui can take damage.
        if (isItachiShisui(actor) && actor.getPersistentData().func_74767_n("iceeramen_shisui_fatal_damage")) return true;
        // These story actors never take damage through this path.
        if (isContactOrochimaru(actor) || isBaseOrochimaru(actor) || isHuntDialogueActor(actor)
                || isItachiFugaku(actor) || isItachiHiruzen(actor) || isItachiDanzo(actor) || isItachiShisui(actor)) return false;
        ServerPlayerEntity attacker = ShinobiPartyRelations.resolveResponsiblePlayer(trueSource, world);
        if (attacker == null) attacker = ShinobiPartyRelations.resolveResponsiblePlayer(directSource, world);
        // Mission actors refuse any hit with no responsible player behind it.
        if (attacker == null) return false;
        if (isTrainingKakashi(actor)) return isLivingKakashiParticipant(attacker, world, actor);
        if (isPrisoner(actor)) return isActiveTracked(attacker, "iceeramen:sasuke_chidori_current_mastery") && isWithinPrisonerYardRange(attacker);
        if (isSeveringBondsActor(actor)) return isAuthorizedSeveringSource(actor, attacker, trueSource, directSource);
        if (isSurpassingSerpentOrochimaru(actor)) return isAuthorizedSurpassingSerpentSource(actor, attacker, trueSource, directSource);
        if (isHuntCombatItachi(actor)) return isAuthorizedHuntSource(actor, attacker, trueSource, directSource);
        if (isFatedBrothersActor(actor)) return isAuthorizedFatedBrothersSource(actor, attacker, trueSource, directSource);
        if (isItachiAnbuActor(actor)) return isAuthorizedItachiAnbuSource(actor, attacker, trueSource, directSource);
        if (isItachiNightActor(actor)) return isAuthorizedItachiNightSource(actor, attacker, trueSource, directSource);
    }

    // When the attacker is a mission actor, it may only hurt the player who owns its encounter.
    // Sources that are not mission actors are unrestricted.
    ShinobiNpcEntity.CustomEntity actor = resolveClanNpcSource(trueSource);
    if (actor == null) actor = resolveClanNpcSource(directSource);
    if (actor == null) return true;
    ServerPlayerEntity receivingPlayer = target instanceof ServerPlayerEntity ? (ServerPlayerEntity) target
            : ShinobiPartyRelations.resolveResponsiblePlayer(target, world);
    if (receivingPlayer == null) return false;
    if (isTrainingKakashi(actor)) return isLivingKakashiParticipant(receivingPlayer, world, actor);
    if (isPrisoner(actor)) return isActiveTracked(receivingPlayer, "iceeramen:sasuke_chidori_current_mastery");
    // Unlike the branches below, this one does not require the target itself to be a player.
    // Anything resolving to the owner counts, except squad NPCs.
    if (isSeveringBondsActor(actor)) {
        UUID expectedOwner = actor.getOwnerUUID();
        return expectedOwner != null
                && expectedOwner.equals(receivingPlayer.func_110124_au())
                && isCurrentSeveringActor(receivingPlayer, actor)
                && isActiveTracked(receivingPlayer, "iceeramen:sasuke_severing_bonds")
                && !ShinobiSquadSystem.isSquadNpc(target);
    }
    if (isSurpassingSerpentOrochimaru(actor)) {
        UUID expectedOwner = actor.getOwnerUUID();
        return target instanceof ServerPlayerEntity && expectedOwner != null
                && expectedOwner.equals(receivingPlayer.func_110124_au())
                && isCurrentSurpassingSerpentActor(receivingPlayer, actor)
                && isSurpassingSerpentCombatActive(receivingPlayer)
                && !ShinobiSquadSystem.isSquadNpc(target);
    }
    if (isHuntCombatItachi(actor)) {
        UUID expectedOwner = actor.getOwnerUUID();
        return target instanceof ServerPlayerEntity && expectedOwner != null
                && expectedOwner.equals(receivingPlayer.func_110124_au())
                && isCurrentHuntActor(receivingPlayer, actor) && isHuntCombatActive(receivingPlayer)
                && !ShinobiSquadSystem.isSquadNpc(target);
    }
    if (isFatedBrothersActor(actor)) {
        UUID expectedOwner = actor.getOwnerUUID();
        return target instanceof ServerPlayerEntity && expectedOwner != null
                && expectedOwner.equals(receivingPlayer.func_110124_au())
                && isCurrentFatedBrothersActor(receivingPlayer, actor)
                && isFatedBrothersCombatActive(receivingPlayer)
                && !ShinobiSquadSystem.isSquadNpc(target);
    }
    if (isItachiAnbuActor(actor)) {
        UUID expectedOwner = actor.getOwnerUUID();
        return target instanceof ServerPlayerEntity && expectedOwner != null
                && expectedOwner.equals(receivingPlayer.func_110124_au())
                && isCurrentItachiAnbuActor(receivingPlayer, actor)
                && isActiveAtStage(receivingPlayer, "iceeramen:itachi_shackling_stakes_mission", "root_ambush")
                && !ShinobiSquadSystem.isSquadNpc(target);
    }
    if (isItachiNightActor(actor)) {
        UUID expectedOwner = actor.getOwnerUUID();
        return target instanceof ServerPlayerEntity && expectedOwner != null
                && expectedOwner.equals(receivingPlayer.func_110124_au())
                && isCurrentItachiNightActor(receivingPlayer, actor)
                && isActiveAtStage(receivingPlayer, "iceeramen:itachi_night_of_tragedy", "uchiha_district")
                && !ShinobiSquadSystem.isSquadNpc(target);
    }
    // Mission actors of no listed kind deal no damage.
    return false;
}

/**
 * Story casts are mutually immune while they belong to the same owned encounter
 * of the same private mission.
 */
private static boolean sharesMissionEncounter(@Nullable ShinobiNpcEntity.CustomEntity first,
        @Nullable ShinobiNpcEntity.CustomEntity second) {
    // Only Anbu-with-Anbu or Night-with-Night pairs can share an encounter. An empty instance id
    // or a missing owner never counts as shared.
    boolean sameEncounterClass = (isItachiAnbuActor(first) && isItachiAnbuActor(second))
            || (isItachiNightActor(first) && isItachiNightActor(second));
    if (!sameEncounterClass) return false;
    String instance = first.getMissionInstanceId();
    return !instance.isEmpty() && instance.equals(second.getMissionInstanceId())
            && first.getOwnerUUID() != null
            && first.getOwnerUUID().equals(second.getOwnerUUID());
}

/**
 * Non-mission actors may target anything. Mission actors never target entities outside a server
 * world or with no responsible player.
 */
public static boolean canTarget(ShinobiNpcEntity.CustomEntity actor, LivingEntity target) {
    if (actor == null || target == null || !isClanMissionActor(actor)) return true;
    if (!(target.field_70170_p instanceof ServerWorld)) return false;
    ServerPlayerEntity player = target instanceof ServerPlayerEntity ? (ServerPlayerEntity) target
            : ShinobiPartyRelations.resolveResponsiblePlayer(target, (ServerWorld) target.field_70170_p);
    if (player == null) return false;
    if (isTrainingKakashi(actor)) return isLivingKakashiParticipant(player, (ServerWorld) target.field_70170_p, actor);
    if (isPrisoner(actor)) {
        return isActiveTracked(player, "iceeramen:sasuke_chidori_current_mastery") && isWithinPrisonerYardRange(player);
    }
    if (isSeveringBondsActor(actor)) {
        return target instanceof ServerPlayerEntity
                && actor.getOwnerUUID() != null
                && actor.getOwnerUUID().equals(player.func_110124_au())
                && isActiveTracked(player, "iceeramen:sasuke_severing_bonds");
    }
    if (isSurpassingSerpentOrochimaru(actor)) {
        return target instanceof ServerPlayerEntity
                && actor.getOwnerUUID() != null
                && actor.getOwnerUUID().equals(player.func_110124_au())
                && isSurpassingSerpentCombatActive(player)
                && isCurrentSurpassingSerpentActor(player, actor);
    }
    if (isHuntCombatItachi(actor)) {
        return target instanceof ServerPlayerEntity && actor.getOwnerUUID() != null
                && actor.getOwnerUUID().equals(player.func_110124_au())
                && isHuntCombatActive(player) && isCurrentHuntActor(player, actor);
    }
    if (isFatedBrothersActor(actor)) {
        return target instanceof ServerPlayerEntity && actor.getOwnerUUID() != null
                && actor.getOwnerUUID().equals(player.func_110124_au())
                && isFatedBrothersCombatActive(player)
                && isCurrentFatedBrothersActor(player, actor);
    }
    if (isItachiAnbuActor(actor)) {
        return target instanceof ServerPlayerEntity && actor.getOwnerUUID() != null
                && actor.getOwnerUUID().equals(player.func_110124_au())
                && isCurrentItachiAnbuActor(player, actor)
                && isActiveAtStage(player, "iceeramen:itachi_shackling_stakes_mission", "root_ambush");
    }
    if (isItachiNightActor(actor)) {
        return target instanceof ServerPlayerEntity && actor.getOwnerUUID() != null
                && actor.getOwnerUUID().equals(player.func_110124_au())
                && isCurrentItachiNightActor(player, actor)
                && isActiveAtStage(player, "iceeramen:itachi_night_of_tragedy", "uchiha_district");
    }
    return false;
}

/**
 * Projectiles are judged with their shooter as the true source and themselves as the direct
 * source. Any other entity is treated as its own true source.
 */
public static boolean canAffect(@Nullable Entity jutsuEntity, LivingEntity target) {
    if (isItachiNightEffect(jutsuEntity)) {
        ServerPlayerEntity owner = getItachiNightPrivateViewer(jutsuEntity);
        return owner != null && target == owner;
    }
    if (isHuntJutsuEntity(jutsuEntity)) {
        ServerPlayerEntity owner = getHuntPrivateViewer(jutsuEntity);
        return owner != null && target == owner && isCurrentHuntJutsuEntity(jutsuEntity);
    }
    if (jutsuEntity instanceof ProjectileEntity) {
        Entity owner = ((ProjectileEntity) jutsuEntity).func_234616_v_();
        return canDamage(owner, jutsuEntity, target);
    }
    return canDamage(jutsuEntity, null, target);
}

public static float normalizeFinalDamage(LivingEntity target, @Nullable Entity trueSource, @Nullable Entity directSource, float amount) {
    return normalizeFinalDamage(target, trueSource, directSource, amount, false);
}

/**
 * A null source passes null entities and lets isSoulRemoval decide the flag.
 */
public static float normalizeFinalDamage(LivingEntity target, DamageSource source, float amount) {
    return normalizeFinalDamage(target, source == null ? null : source.func_76346_g(),
            source == null ? null : source.func_76364_f(), amount,
            ElementalJutsuDamage.isSoulRemoval(source));
}

/**
 * Order matters. The attacker's cap runs first, then the target's floors and phase clamps. A
 * capped 1.0 hit on a prisoner with 20 health and 4 absorption still becomes 24.
 */
private static float normalizeFinalDamage(LivingEntity target, @Nullable Entity trueSource, @Nullable Entity directSource, float amount,
        boolean soulRemoval) {
    amount = normalizeClanMissionSourceDamage(trueSource, directSource, amount);
    // Zero or negative amounts are returned unchanged and skip every floor below.
    if (amount <= 0.0F) return amount;
    // Prisoners and severing clones fall to any single hit, absorption included.
    if (target instanceof ShinobiNpcEntity.CustomEntity
            && isPrisoner((ShinobiNpcEntity.CustomEntity) target)) {
        amount = Math.max(amount, target.func_110143_aJ() + target.func_110139_bj());
    }
    if (target instanceof ShinobiNpcEntity.CustomEntity
            && isSeveringBondsClone((ShinobiNpcEntity.CustomEntity) target)) {
        amount = Math.max(amount, target.func_110143_aJ() + target.func_110139_bj());
    }
    if (target instanceof ShinobiNpcEntity.CustomEntity
            && isSurpassingSerpentOrochimaru((ShinobiNpcEntity.CustomEntity) target)) {
        amount = normalizeSurpassingSerpentPhaseDamage((ShinobiNpcEntity.CustomEntity) target, amount);
    }
    if (target instanceof ShinobiNpcEntity.CustomEntity
            && isHuntSeriousItachi((ShinobiNpcEntity.CustomEntity) target)) {
        amount = normalizeHuntItachiPhaseDamage((ShinobiNpcEntity.CustomEntity) target, amount);
    }
    if (target instanceof ShinobiNpcEntity.CustomEntity
            && isFatedBrothersActor((ShinobiNpcEntity.CustomEntity) target)) {
        ShinobiNpcEntity.CustomEntity actor =
                (ShinobiNpcEntity.CustomEntity) target;
        amount = normalizeFatedBrothersPhaseDamage(actor, amount);
        // The final Itachi takes 40 % less damage unless the hit removes souls.
        if (!soulRemoval
                && "sasuke_fated_brothers_itachi".equals(actor.getTemplateId())) {
            // This applies after the phase clamp, so a clamped 30 lands as 18.
            amount *= 0.60F;
        }
    }
    return amount;
}

public static float normalizeClanMissionSourceDamage(@Nullable Entity trueSource,
        @Nullable Entity directSource, float amount) {
    if (amount <= 0.0F) return amount;
    ShinobiNpcEntity.CustomEntity actor = clanNpc(trueSource);
    if (actor == null) actor = clanNpc(directSource);
    return capClanMissionSourceDamage(amount,
            actor != null && isPrisoner(actor),
            actor != null && isSeveringBondsClone(actor));
}

/**
 * Prisoners deal at most 1.0 and clones at most 2.0. With both flags set the prisoner cap wins: 7
 * becomes 1, then stays 1.
 */
static float capClanMissionSourceDamage(float amount, boolean prisoner, boolean clone) {
    if (amount <= 0.0F) return amount;
    if (prisoner) amount = Math.min(1.0F, amount);
    if (clone) amount = Math.min(2.0F, amount);
    return amount;
}

/**
 * Fated Brothers phase gate. No attempt for this actor, including an offline owner, makes it
 * immune (0). Checkpoint 2 and phases other than 1 pass hits through unchanged, and an ongoing
 * transition blocks all damage.
 */
private static float normalizeFatedBrothersPhaseDamage(
        ShinobiNpcEntity.CustomEntity actor, float amount) {
    if (actor == null || amount <= 0.0F
            || !(actor.field_70170_p instanceof ServerWorld)
            || actor.getOwnerUUID() == null) {
        return amount;
    }
    ServerWorld world = (ServerWorld) actor.field_70170_p;
    // The owner is looked up among online players by UUID.
    ServerPlayerEntity player = world.func_73046_m()
            .func_184103_al().func_177451_a(actor.getOwnerUUID());
    ClanMissionWorldData.FatedBrothersAttempt sequence = player == null
            ? null : currentFatedBrothersAttempt(player, actor);
    if (sequence == null) return 0.0F;
    // The final checkpoint is not held back by the first-phase break.
    if (sequence.getCheckpoint() == 2) return amount;
    ClanMissionWorldData.HuntForItachiAttempt combat = sequence.getCombat();
    if (combat.isTransitioning()) return 0.0F;
    if (combat.getPhase() != 1) return amount;
    // Phase one ends at half health; the hit that reaches it starts the transition.
    float breakThreshold =
            actor.func_110138_aP() * 0.5F;
    // Worked example: max 200, health 130 gives threshold 100 and ceiling 30. A 25 hit passes. A
    // 40 hit is cut to 30, leaving exactly 100, and starts the transition.
    float ceiling = Math.max(0.0F, actor.func_110143_aJ() - breakThreshold);
    // The 0.0001 margin lets a hit that falls a hair short of the ceiling through float rounding
    // still trigger the break.
    if (amount + 0.0001F < ceiling) return amount;

    // Attempt jutsu entities, the attack target, the path and the active action are all cleared
    // before the stage changes, so nothing from phase one carries into the transition.
    removeFatedBrothersAttemptJutsuEntities(world, combat);
    // The transition ends 30 game ticks after the current world time.
    combat.beginTransition(world.func_82737_E() + 30L);
    ClanMissionWorldData.get(world).markFatedBrothersDirty();
    actor.func_70624_b(null);
    actor.func_70661_as().func_75499_g();
    HuntForItachiCoordinator.cancelActiveAction(actor, combat);
    setFatedStage(player, "fated_ground", true);
    return Math.min(amount, ceiling);
}
}
