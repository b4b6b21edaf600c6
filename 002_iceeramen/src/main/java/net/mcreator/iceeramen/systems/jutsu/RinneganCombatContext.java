/*
 * Resolves a caster's roles once so that later combat code reads fields instead of re-checking
 * types. The resource owner is always the actor itself. The summon owner is the actor for Pain
 * bosses and story actors and the owning player otherwise, which may be null. Anchor and alliance
 * come from the Pain squad when one exists. The static helpers route cooldown reads, upkeep chakra
 * and fixed cooldowns by actor type.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import net.mcreator.iceeramen.entity.PainPathEntity;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;

/** Captures caster identity once; call-sites must not guess whether resources belong to a body. */
public final class RinneganCombatContext {
    public final LivingEntity actor;
    public final LivingEntity resourceOwner;
    public final LivingEntity summonOwner;
    public final LivingEntity anchor;
    public final UUID alliance;
    public final boolean boss;

    private RinneganCombatContext(LivingEntity actor) {
        this.actor = actor;
        this.resourceOwner = actor;
        boolean pain = isBoss(actor);
        // Uses RinneganCast.player for others, so a plain non-player, non-Pain actor gets a null
        // summon owner.
        this.summonOwner = pain || RinneganStoryActors.isStoryActor(actor)
                ? actor : RinneganCast.player(actor);
        this.boss = pain;
        PainTechnique.Squad squad = PainTechnique.squad(actor);
        this.anchor = squad == null ? actor : squad.owner;
        // Squad members share the squad id as their alliance, while a lone actor uses its own
        // UUID.
        this.alliance = squad == null ? actor.func_110124_au() : squad.id;
    }

    public static RinneganCombatContext of(LivingEntity actor) {
        return new RinneganCombatContext(actor);
    }

    public static boolean isBoss(LivingEntity actor) {
        return actor instanceof PainPathEntity
                && ((PainPathEntity) actor).isPainBoss();
    }

    public static LivingEntity owner(LivingEntity actor) {
        return of(actor).summonOwner;
    }

    /**
     * Actors that are neither Pain bodies nor players always report 0, meaning never on cooldown.
     */
    public static int remaining(LivingEntity actor, String id) {
        return actor instanceof PainPathEntity
                ? ((PainPathEntity) actor).remainingCooldown(id)
                : actor instanceof ServerPlayerEntity
                        ? JutsuCombatService.remainingCooldown((ServerPlayerEntity) actor, id) : 0;
    }

    public static boolean upkeep(LivingEntity actor, double cost, String id) {
        // Players use the throttled modern spend; every other actor, story actors included, spends
        // move chakra.
        return actor instanceof ServerPlayerEntity
                ? JutsuCombatService.spendModernChakraThrottled((ServerPlayerEntity) actor, cost, id)
                : JutsuCombatService.spendMoveChakra(actor, cost, id);
    }

    public static void fixedCooldown(LivingEntity actor, int slot, JutsuRequirement requirement, int ticks) {
        // Actors of any other type ignore a fixed cooldown.
        if (actor instanceof PainPathEntity) {
            ((PainPathEntity) actor).fixedCooldown(requirement.getId(), ticks);
        } else if (actor instanceof ServerPlayerEntity) {
            JutsuCombatService.setModernCooldownFixed((ServerPlayerEntity) actor, slot, requirement, ticks);
        }
    }
}
