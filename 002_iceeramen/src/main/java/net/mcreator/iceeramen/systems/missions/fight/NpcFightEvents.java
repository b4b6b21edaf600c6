package net.mcreator.iceeramen.systems.missions.fight;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity.CustomEntity;
import net.mcreator.iceeramen.systems.missions.NpcCombatPhase;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Forge event handlers of the fight subsystem: they decide which hits between fought NPCs and players
 * may land, scale the damage of encounter members and forward hits, deaths, logouts and server ticks
 * to {@link NpcFightRuntime}.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class NpcFightEvents {
    /** Post-floor grace window in ticks. */
    static final int OWNER_FLOOR_TICKS = 40;

    private NpcFightEvents() {
    }

    // ---- Arbitration gate ----

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(LivingAttackEvent event) {
        // Only server-side hits are arbitrated; an entity in a world that is not a ServerWorld
        // passes through untouched.
        LivingEntity victim = event.getEntityLiving();
        if (victim == null || !(victim.field_70170_p instanceof ServerWorld))
            return;
        ServerWorld level = (ServerWorld) victim.field_70170_p;

        // nofail: the owner takes no damage at all during the floor grace window.
        if (victim instanceof ServerPlayerEntity) {
            NpcFightRuntime.Encounter owned = NpcFightRuntime.ownedBy(victim.func_110124_au());
            // ownerFloorUntil is set by onDamage to game time plus OWNER_FLOOR_TICKS: after a
            // floor at tick 1000, every hit on the owner is cancelled until tick 1040.
            if (owned != null && owned.ownerFloorUntil > level.func_82737_E()) {
                event.setCanceled(true);
                return;
            }
            // A helper knocked out during the script cannot take further damage.
            NpcFightRuntime.Encounter helped = (owned == null) ? NpcFightRuntime.helpedBy(victim.func_110124_au()) : null;
            if (helped != null && helped.isKnockedOut(victim.func_110124_au())) {
                event.setCanceled(true);
                return;
            }
        }

        DamageSource source = event.getSource();
        CustomEntity sourceNpc = responsibleMember(source, level);
        if (victim instanceof CustomEntity) {
            CustomEntity victimNpc = (CustomEntity) victim;
            NpcFightRuntime.Encounter victimScene = NpcFightRuntime.encounter(victimNpc);
            if (victimScene != null) {
                ServerPlayerEntity sourcePlayer = responsiblePlayer(source, level);
                boolean sameScene = sourceNpc != null && NpcFightRuntime.encounter(sourceNpc) == victimScene;
                // A player's hit on an encounter NPC is dropped if the player is not allowed in
                // that scene or is knocked out. On a witness scene it is also dropped unless the
                // responsible member belongs to that same scene.
                if (sourcePlayer != null && (!victimScene.allows(sourcePlayer.func_110124_au())
                        || victimScene.isKnockedOut(sourcePlayer.func_110124_au())
                        || (NpcFightRuntime.isWitness(victimScene) && !sameScene))) {
                    event.setCanceled(true);
                    return;
                }
            }
        }
        // The reverse direction: a member may not hit a player who is not allowed in its scene,
        // and witness members never hit players.
        if (sourceNpc != null && victim instanceof ServerPlayerEntity) {
            NpcFightRuntime.Encounter sourceScene = NpcFightRuntime.encounter(sourceNpc);
            if (sourceScene != null && (!sourceScene.allows(victim.func_110124_au())
                    || NpcFightRuntime.isWitness(sourceScene))) {
                event.setCanceled(true);
                return;
            }
        }
    }

    // ---- Damage scaling + role reactions ----

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntityLiving();
        if (victim == null || !(victim.field_70170_p instanceof ServerWorld) || event.getAmount() <= 0.0f)
            return;
        ServerWorld level = (ServerWorld) victim.field_70170_p;
        DamageSource source = event.getSource();
        CustomEntity attacker = responsibleMember(source, level);

        // Outgoing scale: the member's encounter multiplier, times the current script phase, times the
        // clone damage scale. Amount 0 is allowed; negative values clamp to 0.
        if (attacker != null && attacker != victim) {
            NpcFightRuntime.Encounter encounter = NpcFightRuntime.encounter(attacker);
            double scale = encounter.scaling.damageMultiplier * encounter.spec.effectiveDamageScale();
            NpcCombatPhase phase = NpcFightRuntime.scriptedPhase(attacker);
            if (phase != null)
                scale *= phase.getDamageScale();
            scale *= NpcFightClones.damageScale(attacker);
            // Worked example: amount 10, multiplier 1.5, effective scale 1.0, phase 0.8, clone
            // scale 0.5 gives 6.0. The max keeps negative products at 0.
            event.setAmount((float) Math.max(0.0, event.getAmount() * scale));
        }

        // Bosses take reduced incoming damage when the encounter sets a divisor below 1.
        if (victim instanceof CustomEntity) {
            CustomEntity victimNpc = (CustomEntity) victim;
            NpcFightRuntime.Encounter encounter = NpcFightRuntime.encounter(victimNpc);
            // A divisor of 1 or more leaves the amount unchanged; 0.5 turns an 8-point hit into 4.
            if (encounter != null && NpcFightRuntime.role(victimNpc) == NpcFightRuntime.Role.BOSS
                    && encounter.incomingDivisor < 1.0)
                event.setAmount((float) (event.getAmount() * encounter.incomingDivisor));
            // A witness takes no damage while its encounter runs; out-of-world damage still lands.
            if (encounter != null && NpcFightRuntime.isWitness(encounter) && !encounter.isFinished()
                    && event.getSource() != DamageSource.field_76380_i)
                event.setAmount(0.0f);
            // A player's hit on a fought member is scaled through the helper sync and recorded as story
            // participation, capped at the health the member still has.
            if (encounter != null && !encounter.isFinished() && attacker == null && event.getAmount() > 0.0f) {
                ServerPlayerEntity hitter = responsiblePlayer(source, level);
                if (hitter != null)
                    event.setAmount(HelperSyncService.scaleOutgoing(hitter, victimNpc, event.getAmount()));
                if (hitter != null && encounter.allows(hitter.func_110124_au()))
                    StoryParticipation.recordDamage(
                            encounter, NpcFightRuntime.role(victimNpc),
                            hitter.func_110124_au(), Math.min(event.getAmount(), victimNpc.func_110143_aJ()),
                            level.func_82737_E());
            }
        }
    }

    /**
     * LOWEST priority runs after other handlers have changed the amount, so the death floor below
     * compares the final amount with the victim's health.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        LivingEntity victim = event.getEntityLiving();
        if (victim == null || !(victim.field_70170_p instanceof ServerWorld) || event.getAmount() <= 0.0f)
            return;
        ServerWorld level = (ServerWorld) victim.field_70170_p;
        DamageSource source = event.getSource();

        // A fought member landed a hit.
        CustomEntity sourceAttack = responsibleMember(source, level);
        // Self-inflicted damage by a member does not count as a landed hit.
        if (sourceAttack != null && sourceAttack != victim)
            NpcActionDirector.onLandedHit(sourceAttack);

        if (victim instanceof ServerPlayerEntity) {
            NpcFightRuntime.Encounter owned = NpcFightRuntime.ownedBy(victim.func_110124_au());
            // A member of the owner's own encounter hit the owner: note the tick and, unless the win
            // condition is a move, report the hit.
            if (owned != null && sourceAttack != null && NpcFightRuntime.encounter(sourceAttack) == owned) {
                owned.lastMemberHitTick = level.func_82737_E();
                if (owned.spec.win.move == null)
                    NpcFightRuntime.onOwnerHitByMember(owned,
                            (ServerPlayerEntity) victim, level.func_82737_E());
            }

            // Death prevention: nofail owners are left at 1 HP, plus the grace window.
            if (owned != null && owned.manager == null && owned.spec.noFail
                    && event.getAmount() >= victim.func_110143_aJ()) {
                // The hit is cut so health ends at 1: health 6 and a 9-point hit becomes 5. At 1
                // health or less the amount becomes 0.
                event.setAmount(Math.max(0.0f, victim.func_110143_aJ() - 1.0f));
                // This opens the grace window that onAttack checks, so follow-up hits in the same
                // fight cannot finish the owner.
                owned.ownerFloorUntil = level.func_82737_E() + OWNER_FLOOR_TICKS;
                // Only a LOSS outcome carries a reason text; other outcomes pass null.
                NpcFightRuntime.finish(owned, owned.spec.onFloor,
                        owned.spec.onFloor == NpcFightSpec.Outcome.LOSS ? "you were beaten" : null);
            }

            // A helper of a nofail encounter inside the fight area is knocked out instead of killed.
            NpcFightRuntime.Encounter helped = (owned == null)
                    ? NpcFightRuntime.helpedBy(victim.func_110124_au()) : null;
            // Helpers get the same 1-health floor, but only inside the fight area; outside it a
            // lethal hit still kills.
            if (helped != null && helped.manager == null && helped.spec.noFail
                    && event.getAmount() >= victim.func_110143_aJ() && NpcFightRuntime.inFightArea(helped,
                            (ServerPlayerEntity) victim)) {
                event.setAmount(Math.max(0.0f, victim.func_110143_aJ() - 1.0f));
                NpcFightRuntime.knockOutHelper(helped, (ServerPlayerEntity) victim);
            }
            // Players never reach the NPC branch below.
            return;
        }

        if (victim instanceof CustomEntity) {
            CustomEntity victimNpc = (CustomEntity) victim;
            NpcFightRuntime.Encounter encounter = NpcFightRuntime.encounter(victimNpc);
            if (encounter == null)
                return;

            // Let the action director react to the damage taken.
            NpcActionDirector.onDamaged(victimNpc, event.getAmount());

            // Non-boss members stop after the director's reaction.
            if (NpcFightRuntime.role(victimNpc) != NpcFightRuntime.Role.BOSS)
                return;

            // Report the owner's direct hit on the boss with the boss's current health fraction.
            ServerPlayerEntity hitter = (sourceAttack == null) ? responsiblePlayer(source, level) : null;
            if (hitter != null && hitter.func_110124_au().equals(encounter.owner)) {
                float max = victimNpc.func_110138_aP();
                // The health is read before this hit is subtracted. For 30 of 120 health the
                // fraction is 0.25; a max of 0 or less reports 1.0 instead of dividing by zero.
                double fraction = max <= 0.0f ? 1.0 : (victimNpc.func_110143_aJ() + 0.0) / max;
                NpcFightRuntime.onOwnerHitBoss(encounter, fraction);
            }
        }
    }

    // ---- Deaths, logouts and ticks ----

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntityLiving();
        // Deaths already cancelled by another handler, and client-side deaths, are ignored.
        if (event.isCanceled() || dead == null || dead.field_70170_p.field_72995_K)
            return;

        if (dead instanceof CustomEntity) {
            NpcFightRuntime.onMemberDeath((CustomEntity) dead);
        } else if (dead instanceof ServerPlayerEntity) {
            // A player's death ends any encounter that player owns as a LOSS.
            NpcFightRuntime.endForOwner(dead.func_110124_au(), NpcFightSpec.Outcome.LOSS, "you fell");
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getPlayer() == null)
            return;
        // Helper logout is handled first. The owner abort below runs for any player, not only
        // ServerPlayerEntity.
        if (event.getPlayer() instanceof ServerPlayerEntity)
            NpcFightRuntime.onHelperLogout((ServerPlayerEntity) event.getPlayer());
        NpcFightRuntime.endForOwner(event.getPlayer().func_110124_au(), NpcFightSpec.Outcome.ABORT, "logged out");
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs the tick, so the runtime ticks once per server tick.
        if (event.phase == TickEvent.Phase.END)
            NpcFightRuntime.tick();
    }

    // ---- Responsibility resolution ----

    /** The player responsible for a damage event, resolved through party relations. */
    @Nullable
    private static ServerPlayerEntity responsiblePlayer(@Nullable DamageSource source, ServerWorld level) {
        if (source == null)
            return null;
        // The first accessor's entity is preferred; the second is used only when the first returns
        // null.
        Entity direct = source.func_76346_g() != null ? source.func_76346_g() : source.func_76364_f();
        return direct == null ? null : ShinobiPartyRelations.resolveResponsiblePlayer(direct, level);
    }

    /** The fought member responsible for a damage event, if an attached member dealt it. */
    @Nullable
    private static CustomEntity responsibleMember(@Nullable DamageSource source, ServerWorld level) {
        if (source == null)
            return null;
        Entity direct = source.func_76346_g() != null ? source.func_76346_g() : source.func_76364_f();
        LivingEntity responsible = direct == null ? null
                : ShinobiPartyRelations.resolveResponsibleLivingEntity(direct, level);
        // Unattached NPCs resolve to null, so they get no scaling, gating or director reactions.
        return (responsible instanceof CustomEntity && NpcFightRuntime.isAttached((CustomEntity) responsible))
                ? (CustomEntity) responsible : null;
    }
}
