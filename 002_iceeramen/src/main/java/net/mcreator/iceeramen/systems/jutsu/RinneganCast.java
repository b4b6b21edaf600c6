/*
 * Wraps a single jutsu cast so that player casts, Pain body NPCs and story actors all go through
 * the same slot, chakra and cooldown calls. The factory methods choose the caster kind, and the
 * constructor looks up the requirement by id in the registry. Instance methods route each resource
 * call by kind: a player context if present, then story-actor rules, then Pain-body rules. The
 * static helpers check the actor's type in the same way to find the owning player, test Rinnegan
 * state and learning, refund chakra and send messages.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.entity.PainPathEntity;
import net.mcreator.iceeramen.systems.progression.DojutsuStateSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.JutsuTreeSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;

/**
 * One cast envelope for players and NPC actors. It owns the sub-slot,
 * resource routing and cooldown rules while each jutsu keeps its specific
 * behavior.
 */
public final class RinneganCast {
    private final JutsuCastContext playerCast;
    private final LivingEntity actor;
    private final JutsuRequirement requirement;

    private RinneganCast(JutsuCastContext context, LivingEntity actor, String id) {
        this.playerCast = context;
        this.actor = actor;
        this.requirement = JutsuRequirementRegistry.get(id);
    }

    /**
     * The actor is the context's own player, and the id comes from the context's requirement
     * before it is looked up again in the registry.
     */
    public static RinneganCast player(JutsuCastContext context) {
        return new RinneganCast(context, context.getPlayer(),
                context.getRequirement().getId());
    }

    public static RinneganCast npc(PainPathEntity actor, String id) {
        return new RinneganCast(null, actor, id);
    }

    /**
     * Builds the same shape as npc but accepts any LivingEntity; spendChakra and setCooldown then
     * decide per call whether it is a story actor.
     */
    public static RinneganCast story(LivingEntity actor, String id) {
        return new RinneganCast(null, actor, id);
    }

    public LivingEntity actor() {
        return actor;
    }

    public JutsuRequirement getRequirement() {
        return requirement;
    }

    /** Casts without a player context use slot 7. */
    public int getSlot() {
        return playerCast == null ? 7 : playerCast.getSlot();
    }

    public boolean spendChakra(double cost) {
        // A story actor with no player context spends through its own rules, and the cost argument
        // is not passed on.
        if (playerCast == null && RinneganStoryActors.isStoryActor(actor)) {
            return RinneganStoryActors.spendChakra(actor);
        }
        // Without a context, a non-story actor must be a PainPathEntity or the cast fails; canCast
        // is checked first, so a body that may not cast spends no chakra.
        return playerCast != null
                ? playerCast.spendChakra(cost)
                : ((PainPathEntity) actor).canCast(requirement.getId())
                        && JutsuCombatService.spendMoveChakra(actor, cost, requirement.getId());
    }

    public void setCooldown(int ticks) {
        cooldown(actor, getSlot(), requirement.getId(), ticks);
    }

    public void suppressFailureMessage() {
        if (playerCast != null) playerCast.suppressFailureMessage();
    }

    /** Applies the shared cooldown rule for casters and helper entities casting by id. */
    public static void cooldown(LivingEntity actor, int slot, String id, int ticks) {
        // Pain bodies keep their own cooldown, story actors get none, and any other actor must be
        // a ServerPlayerEntity using the given slot.
        if (actor instanceof PainPathEntity) {
            ((PainPathEntity) actor).cooldown(id, ticks);
        } else if (!RinneganStoryActors.isStoryActor(actor)) {
            JutsuCombatService.setModernCooldown((ServerPlayerEntity) actor, slot,
                    JutsuRequirementRegistry.get(id), ticks);
        }
    }

    /** Owner player of a Pain body, or the player itself; null for other actors. */
    public static ServerPlayerEntity player(LivingEntity actor) {
        return actor instanceof PainPathEntity
                ? ((PainPathEntity) actor).getOwnerPlayer()
                : actor instanceof ServerPlayerEntity ? (ServerPlayerEntity) actor : null;
    }

    /** Whether the matching Rinnegan state is still active for this actor. */
    public static boolean rinnegan(LivingEntity actor) {
        // Checks run in order: story actor, then Pain boss, then the owner-based test below.
        if (RinneganStoryActors.isStoryActor(actor)) return RinneganStoryActors.active(actor);
        if (RinneganCombatContext.isBoss(actor)) return PainTechnique.active((PainPathEntity) actor);
        ServerPlayerEntity owner = player(actor);
        // For a player or an owned body, both actor and owner must pass func_70089_S, the actor
        // must not have field_70128_L set, and both must share one world; a body in another
        // dimension from its owner fails.
        return actor != null && actor.func_70089_S() && !actor.field_70128_L
                && owner != null && owner.func_70089_S()
                && owner.field_70170_p == actor.field_70170_p
                && DojutsuStateSystem.isRinneganActive(owner);
    }

    /** Development-tree unlock and, for a Pain body, that body's own assignment. */
    public static boolean learned(LivingEntity actor, String id) {
        if (RinneganStoryActors.isStoryActor(actor)) return RinneganStoryActors.active(actor)
                && RinneganStoryActors.allows(actor, id);
        if (RinneganCombatContext.isBoss(actor)) return PainTechnique.active((PainPathEntity) actor)
                && ((PainPathEntity) actor).allows(id);
        ServerPlayerEntity owner = player(actor);
        // The tree unlock is always read from the owner; a plain player needs only that, while an
        // owned Pain body also needs its own allows(id).
        return owner != null && JutsuTreeSystem.isRequirementNodeUnlocked(owner, id)
                && (!(actor instanceof PainPathEntity) || ((PainPathEntity) actor).allows(id));
    }

    /** Refunds chakra; a removed Pain body is resolved to the squad's current body with the same UUID. */
    public static void refund(LivingEntity actor, double amount, String id) {
        // A flagged body is swapped for the squad's body in the same role only when the UUIDs
        // match; with no squad, no body or a different UUID, the refund is dropped.
        if (actor instanceof PainPathEntity && actor.field_70128_L) {
            PainTechnique.Squad squad = PainTechnique.squad(actor);
            PainPathEntity replacement = squad == null
                    ? null : squad.bodies.get(((PainPathEntity) actor).role());
            if (replacement == null || !replacement.func_110124_au()
                    .equals(actor.func_110124_au())) return;
            actor = replacement;
        }
        // Even after the swap, the target must pass func_70089_S and not be flagged; the actor's
        // max chakra is passed along with the amount.
        if (actor.func_70089_S() && !actor.field_70128_L) {
            JutsuCombatService.restoreRawChakra(actor, amount,
                    ShinobiBuildSystem.getMaxChakra(actor), id);
        }
    }

    public static ServerWorld world(LivingEntity actor) {
        // Assumes the actor's world is a ServerWorld, so this is for server-side use.
        return (ServerWorld) actor.field_70170_p;
    }

    public static void message(LivingEntity actor, StringTextComponent message,
                               boolean actionBar) {
        // Non-player actors get no message.
        if (actor instanceof ServerPlayerEntity) {
            ((ServerPlayerEntity) actor).func_146105_b(message, actionBar);
        }
    }
}
