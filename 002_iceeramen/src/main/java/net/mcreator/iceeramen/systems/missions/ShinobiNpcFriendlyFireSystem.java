/*
 * Keeps NPCs that belong together from targeting or damaging one another, by hooking three Forge
 * living events at the highest priority. Target changes are undone by clearing the target slot
 * that holds the blocked target, and attack and hurt events are canceled. Both paths rely on
 * shouldBlockNpcInteraction, an ordered chain of rules in which the first rule with an opinion
 * usually decides; clones, partners, summons and Susanoo parts are first mapped to their owners
 * and the check is re-run on the owners. The damage path first asks the jonin trial, squad and
 * facility defense systems, then runs the chain for both the true and the direct attacker. The
 * class holds no state; everything is static.
 */
package net.mcreator.iceeramen.systems.missions;

import java.util.UUID;

import net.mcreator.iceeramen.entity.AcademyCloneEntity;
import net.mcreator.iceeramen.entity.PainPathEntity;
import net.mcreator.iceeramen.entity.ShadowCloneEntity;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.SusanooBodyPartEntity;
import net.mcreator.iceeramen.entity.SusanooPilotEntity;
import net.mcreator.iceeramen.entity.kurama.KuramaBossEntity;
import net.mcreator.iceeramen.systems.exams.LoreChuninExamCombatPolicy;
import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseActorControl;
import net.mcreator.iceeramen.systems.jutsu.AnimalSummonEntity;
import net.mcreator.iceeramen.systems.jutsu.GedoMazoEntity;
import net.mcreator.iceeramen.systems.jutsu.InuzukaPartner;
import net.mcreator.iceeramen.systems.jutsu.KingOfHellEntity;
import net.mcreator.iceeramen.systems.jutsu.NpcSageSummonOwner;
import net.mcreator.iceeramen.systems.jutsu.PainBossEncounter;
import net.mcreator.iceeramen.systems.jutsu.RinneganStoryActors;
import net.mcreator.iceeramen.systems.jutsu.SusanooPilotCombatOwnership;
import net.mcreator.iceeramen.systems.jutsu.TsuchigumoExplosionProtectionSystem;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterAlliance;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
import net.mcreator.iceeramen.systems.story.JoninTrialStorySystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingSetAttackTargetEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ShinobiNpcFriendlyFireSystem {

    private ShinobiNpcFriendlyFireSystem() {
    }

    /**
     * HIGHEST priority lets this listener act before lower-priority listeners on the same event
     * see the target.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onSetAttackTarget(LivingSetAttackTargetEvent event) {
        LivingEntity attacker = event.getEntityLiving();
        LivingEntity target = event.getTarget();

        // Only a MobEntity has target slots to clear; a null target carries nothing to block.
        if (!(attacker instanceof MobEntity) || target == null) {
            return;
        }

        MobEntity mobAttacker = (MobEntity) attacker;

        // Clears only the target slot that holds the blocked target, so a legitimate target is
        // never reset.
        if (shouldBlockNpcInteraction(attacker, target)) {
            if (mobAttacker.func_70638_az() == target) {
                mobAttacker.func_70624_b(null);
            }
            // Checked separately from the first slot because the same target can sit in both slots
            // at once.
            if (mobAttacker.func_70643_av() == target) {
                mobAttacker.func_70604_c(null);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        cancelNpcFriendlyFire(event.getSource(), event.getEntityLiving(), event);
    }

    /**
     * The hurt event runs the same checks as the attack event, so the rule applies at both stages.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        cancelNpcFriendlyFire(event.getSource(), event.getEntityLiving(), event);
    }

    // Returns true when the source must not target or damage the target.
    public static boolean shouldBlockNpcInteraction(Entity source, Entity target) {
        // An untargetable target is blocked for every source, before any alliance rule can allow
        // it.
        if (target instanceof LivingEntity && TsuchigumoExplosionProtectionSystem.isUntargetable((LivingEntity) target)) {
            return true;
        }

        // A null result means this rule has no opinion and the chain goes on; true or false ends
        // the check. The same pattern is used for every Boolean rule below.
        Boolean rinneganStoryRelationship =
                RinneganStoryActors.blocksInteraction(source, target);
        if (rinneganStoryRelationship != null) {
            return rinneganStoryRelationship;
        }

        if (source instanceof SusanooPilotEntity
                || source instanceof SusanooBodyPartEntity
                || target instanceof SusanooPilotEntity
                || target instanceof SusanooBodyPartEntity) {
            Entity susanooResponsibleSource =
                    SusanooPilotCombatOwnership.resolveResponsibleEntity(source);
            Entity susanooResponsibleTarget =
                    SusanooPilotCombatOwnership.resolveResponsibleEntity(target);

            // The check recurses only when resolution replaced at least one side, which keeps
            // unresolved entities from recursing forever. If both sides resolve to the same
            // entity, the interaction is blocked.
            if (susanooResponsibleSource != source || susanooResponsibleTarget != target) {
                return susanooResponsibleSource == susanooResponsibleTarget
                        || shouldBlockNpcInteraction(susanooResponsibleSource, susanooResponsibleTarget);
            }
        }

        // Read before the exam policy but used only after it, so an exam decision overrides any
        // Pain alliance.
        UUID painSource =
                PainBossEncounter.alliance(source);

        // Negative means the exam policy has no opinion; 0 means block.
        int loreAcademyRelationship =
                LoreChuninExamCombatPolicy.decision(source, target);
        // For example, a decision of 1 returns false (allowed), 0 returns true (blocked), and -1
        // falls through to the next rule.
        if (loreAcademyRelationship >= 0) {
            return loreAcademyRelationship == 0;
        }

        UUID painTarget =
                PainBossEncounter.alliance(target);

        // Once either side has a Pain alliance, the chain stops here. A shared alliance UUID or a
        // true func_184191_r blocks the interaction; anything else is allowed, even between two
        // mod mobs that the final rule would block.
        if (painSource != null || painTarget != null) {
            if (painSource != null && painSource.equals(painTarget)) {
                return true;
            }

            if (source != null && target != null && source.func_184191_r(target)) {
                return true;
            }

            return false;
        }

        // Kurama is blocked only against another Kurama; against anything else the interaction is
        // allowed.
        if (source instanceof KuramaBossEntity || target instanceof KuramaBossEntity) {
            return (source instanceof KuramaBossEntity)
                    && (target instanceof KuramaBossEntity);
        }

        if (source instanceof AcademyCloneEntity
                || target instanceof AcademyCloneEntity) {
            Entity cloneOwnerSource =
                    AcademyCloneEntity.ownerOrSelf(source);
            Entity cloneOwnerTarget =
                    AcademyCloneEntity.ownerOrSelf(target);

            // ownerOrSelf results are compared by identity, so recursion happens only when a clone
            // was actually mapped to a different owner entity.
            if (cloneOwnerSource != source || cloneOwnerTarget != target) {
                return cloneOwnerSource == cloneOwnerTarget
                        || shouldBlockNpcInteraction(cloneOwnerSource, cloneOwnerTarget);
            }
        }

        if (source instanceof InuzukaPartner
                || target instanceof InuzukaPartner) {
            Entity ownerSource =
                    inuzukaOwnerOrSelf(source);
            Entity ownerTarget =
                    inuzukaOwnerOrSelf(target);

            // A partner with no owner player maps to itself, so it falls through to the later
            // rules instead of recursing.
            if (ownerSource != source || ownerTarget != target) {
                return ownerSource == ownerTarget
                        || shouldBlockNpcInteraction(ownerSource, ownerTarget);
            }
        }

        Boolean encounterAllianceRelationship =
                NpcEncounterAlliance.resolve(source, target);
        if (encounterAllianceRelationship != null) {
            return encounterAllianceRelationship;
        }

        Boolean joninRelationship =
                JoninTrialStorySystem.shouldOverrideNpcInteraction(source, target);
        if (joninRelationship != null) {
            return joninRelationship;
        }

        Boolean squadRelationship =
                ShinobiSquadSystem.shouldOverrideNpcInteraction(source, target);
        if (squadRelationship != null) {
            return squadRelationship;
        }

        // A shadow clone as target is checked before sage summon ownership, but a shadow clone as
        // source only after it, so moving either check changes which rule decides.
        if (target instanceof ShadowCloneEntity) {
            return ((ShadowCloneEntity) target)
                    .shouldBlockInteractionWith(source);
        }

        LivingEntity sageSummonOwnerSource =
                NpcSageSummonOwner.owner(source);
        LivingEntity sageSummonOwnerTarget =
                NpcSageSummonOwner.owner(target);

        // Each side falls back to itself when it has no sage owner. Two summons of the same owner,
        // or a summon and its own owner, are blocked.
        if (sageSummonOwnerSource != null || sageSummonOwnerTarget != null) {
            Entity ownerSource =
                    sageSummonOwnerSource != null ? sageSummonOwnerSource : source;
            Entity ownerTarget =
                    sageSummonOwnerTarget != null ? sageSummonOwnerTarget : target;

            return ownerSource == ownerTarget || shouldBlockNpcInteraction(ownerSource, ownerTarget);
        }
        if (source instanceof ShadowCloneEntity) {
            return ((ShadowCloneEntity) source)
                    .shouldBlockInteractionWith(target);
        }

        Boolean stormsteelPermission =
                FacilityDefenseActorControl.damagePermission(source, target);
        if (stormsteelPermission != null) {
            // Permission is the reverse of blocking: true (may damage) returns false.
            return !stormsteelPermission;
        }

        // Both entities must be non-null here, because func_184191_r is called on the resolved
        // source owner.
        if (source != null && target != null
                && (source instanceof AnimalSummonEntity || target instanceof AnimalSummonEntity
                    || source instanceof GedoMazoEntity || target instanceof GedoMazoEntity
                    || source instanceof KingOfHellEntity || target instanceof KingOfHellEntity
                    || source instanceof PainPathEntity || target instanceof PainPathEntity)) {
            Entity ownerSource = summonOwnerOrSelf(source);
            Entity ownerTarget = summonOwnerOrSelf(target);
            // Summons without a known owner are kept out of fights entirely.
            return ownerSource == null || ownerTarget == null
                    || ownerSource == ownerTarget || ownerSource.func_184191_r(ownerTarget)
                    || shouldBlockNpcInteraction(ownerSource, ownerTarget);
        }

        // Fallback: only two mod mobs are blocked. For example, two ShinobiNpc entities give true,
        // while a ShinobiNpc and a non-mob entity such as a player give false.
        return isIceeRamenMob(source) && isIceeRamenMob(target);
    }

    /**
     * Returns the entity itself when it is not a partner or has no owner player, which is how
     * callers tell that nothing was resolved.
     */
    private static Entity inuzukaOwnerOrSelf(Entity entity) {
        if (entity instanceof InuzukaPartner) {
            Entity owner = ((InuzukaPartner) entity).getOwnerPlayer();
            return owner != null ? owner : entity;
        }
        return entity;
    }

    /**
     * Unlike inuzukaOwnerOrSelf, this returns getOwner() as it is, which may be null; the caller
     * treats a null owner as blocked.
     */
    private static Entity summonOwnerOrSelf(Entity entity) {
        if (entity instanceof PainPathEntity) {
            return ((PainPathEntity) entity).getOwner();
        }
        if (entity instanceof AnimalSummonEntity) {
            return ((AnimalSummonEntity) entity).getOwner();
        }
        if (entity instanceof GedoMazoEntity) {
            return ((GedoMazoEntity) entity).getOwner();
        }
        if (entity instanceof KingOfHellEntity) {
            return ((KingOfHellEntity) entity).getOwner();
        }
        return entity;
    }

    /**
     * The three overrides are tried in order, and any non-null answer ends the check, so a jonin
     * decision hides the squad and facility rules.
     */
    private static void cancelNpcFriendlyFire(DamageSource source, LivingEntity victim, Event event) {
        if (source == null || victim == null) {
            return;
        }

        Boolean joninDamageRelationship = getJoninDamageOverride(source, victim);
        if (joninDamageRelationship != null) {
            if (joninDamageRelationship) {
                event.setCanceled(true);
            }
            return;
        }

        Boolean squadDamageRelationship = getSquadDamageOverride(source, victim);
        if (squadDamageRelationship != null) {
            if (squadDamageRelationship) {
                event.setCanceled(true);
            }
            return;
        }

        // This overload takes the whole DamageSource rather than a single attacker entity.
        Boolean stormsteelPermission =
                FacilityDefenseActorControl.damagePermission(source, victim);
        if (stormsteelPermission != null) {
            if (!stormsteelPermission) {
                event.setCanceled(true);
            }
            return;
        }

        // The two attackers can differ and either may be null, so shouldBlockNpcInteraction has to
        // accept a null source. Damage is canceled if either attacker is blocked.
        Entity trueAttacker = source.func_76346_g();
        Entity directAttacker = source.func_76364_f();

        if (shouldBlockNpcInteraction(trueAttacker, victim) || shouldBlockNpcInteraction(directAttacker, victim)) {
            event.setCanceled(true);
        }
    }

    /**
     * An explicit FALSE from either attacker wins over TRUE from the other. For example, TRUE for
     * the true attacker and FALSE for the direct one returns false, and the damage is not
     * canceled.
     */
    private static Boolean getJoninDamageOverride(DamageSource source, LivingEntity victim) {
        if (source == null || victim == null) {
            return null;
        }

        Boolean trueAttackerPermission = JoninTrialStorySystem.shouldOverrideNpcInteraction(source.func_76346_g(), victim);
        Boolean directAttackerPermission = JoninTrialStorySystem.shouldOverrideNpcInteraction(source.func_76364_f(), victim);

        if (Boolean.FALSE.equals(trueAttackerPermission) || Boolean.FALSE.equals(directAttackerPermission)) {
            return false;
        }

        if (Boolean.TRUE.equals(trueAttackerPermission) || Boolean.TRUE.equals(directAttackerPermission)) {
            return true;
        }

        return null;
    }

    /**
     * Combines the squad answers for both attackers with the same FALSE-first precedence as the
     * jonin override.
     */
    private static Boolean getSquadDamageOverride(DamageSource source, LivingEntity victim) {
        if (source == null || victim == null) {
            return null;
        }

        Boolean trueAttackerPermission = ShinobiSquadSystem.shouldOverrideNpcInteraction(source.func_76346_g(), victim);
        Boolean directAttackerPermission = ShinobiSquadSystem.shouldOverrideNpcInteraction(source.func_76364_f(), victim);

        if (Boolean.FALSE.equals(trueAttackerPermission) || Boolean.FALSE.equals(directAttackerPermission)) {
            return false;
        }

        if (Boolean.TRUE.equals(trueAttackerPermission) || Boolean.TRUE.equals(directAttackerPermission)) {
            return true;
        }

        return null;
    }

    /**
     * True only for ShinobiNpcEntity.CustomEntity instances.
     */
    private static boolean isShinobiNpc(Entity entity) {
        return entity instanceof ShinobiNpcEntity.CustomEntity;
    }

    /**
     * Shinobi NPCs count as mod mobs straight away; any other entity must be a MobEntity whose
     * registry id has "iceeramen" as its func_110624_b value.
     */
    private static boolean isIceeRamenMob(Entity entity) {
        if (entity instanceof ShinobiNpcEntity.CustomEntity) {
            return true;
        }

        if (!(entity instanceof MobEntity)) {
            return false;
        }

        // A null func_200600_R result means no registry id can be read, so the entity is treated
        // as not being a mod mob.
        if (entity.func_200600_R() == null) {
            return false;
        }

        ResourceLocation id = entity.func_200600_R().getRegistryName();
        return id != null && "iceeramen".equals(id.func_110624_b());
    }
}
