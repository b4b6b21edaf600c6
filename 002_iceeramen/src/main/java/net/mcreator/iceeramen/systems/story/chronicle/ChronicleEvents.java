package net.mcreator.iceeramen.systems.story.chronicle;

import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Forge event handlers for Chronicle story actors and the players who own their sessions.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ChronicleEvents {

    private ChronicleEvents() {}

    /** Right-clicking a contact actor goes to the runner; anyone it rejects gets the not-owner response. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // Forge raises this event once per hand. Without this check, the runner would see each
        // right-click twice.
        if (event.getHand() != Hand.MAIN_HAND) {
            return;
        }
        // The casts below assume isActor only matches ShinobiNpcEntity.CustomEntity; otherwise
        // they would throw.
        if (!(event.getPlayer() instanceof ServerPlayerEntity) || !ChronicleActors.isActor(event.getTarget())) {
            return;
        }
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) event.getTarget();
        // Non-contact actors are left to normal interaction handling and are not consumed.
        if (ChronicleActors.role(npc) != ChronicleActors.Role.CONTACT) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
        if (!ChronicleRunner.onInteract(player, npc)) {
            StoryOwnerActions.notOwner(player, npc);
        }
        // Consume the interaction either way so no other handling runs on contacts.
        event.setCancellationResult(ActionResultType.SUCCESS);
        event.setCanceled(true);
    }

    /** Reports actor deaths and owner deaths to the runner. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntityLiving();
        if (entity == null || entity.field_70170_p.field_72995_K) {
            return;
        }
        // An entity is reported either as an actor or as an owner, never both.
        if (ChronicleActors.isActor(entity)) {
            ChronicleRunner.onActorDeath((ShinobiNpcEntity.CustomEntity) entity);
        } else if (entity instanceof ServerPlayerEntity) {
            ChronicleRunner.onOwnerDeath((ServerPlayerEntity) entity);
        }
    }

    /**
     * All three calls are keyed by the player. After this, nothing from the session, records or
     * offers is kept for someone who logs out.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
            ChronicleRunner.endSession(player.func_110124_au(), player.func_184102_h());
            ChronicleRecords.dismiss(player.func_184102_h(), player.func_110124_au());
            ChronicleOffers.forget(player.func_110124_au());
        }
    }

    /** Changing dimension ends the player's running session. */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            // Unlike logout, records and offers are kept here; only the session ends, with a
            // reason.
            ChronicleRunner.endSession((ServerPlayerEntity) event.getPlayer(), "changed dimension");
        }
    }

    /**
     * Keeps actors, and mobs tagged with a session, from joining the world once their session is no
     * longer live.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onJoinWorld(EntityJoinWorldEvent event) {
        if (event.getWorld().field_72995_K) {
            return;
        }
        // An actor with no session token is always turned away. Other mobs without a token join
        // normally.
        if (ChronicleActors.isActor(event.getEntity())) {
            String token = ChronicleActors.session((ShinobiNpcEntity.CustomEntity) event.getEntity());
            if (token == null || !ChronicleRunner.isLiveToken(token)) {
                event.setCanceled(true);
            }
            // Actors never reach the mob check below.
            return;
        }
        if (event.getEntity() instanceof MobEntity) {
            String token = ChronicleActors.sessionOf(event.getEntity());
            if (token != null && !ChronicleRunner.isLiveToken(token)) {
                event.setCanceled(true);
            }
        }
    }

    // ---------------------------------------------------------------- character guard

    /**
     * Contacts take no damage at all. Escorts are shielded from actors of other sessions and from
     * anything a player is responsible for. Other actors only take player damage from their
     * encounter's viewers, and may only strike players who are viewers.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(LivingAttackEvent event) {
        LivingEntity target = event.getEntityLiving();
        // Player resolution below needs a ServerWorld, so other worlds are skipped.
        if (target == null || !(target.field_70170_p instanceof ServerWorld)) {
            return;
        }
        ServerWorld world = (ServerWorld) target.field_70170_p;
        DamageSource source = event.getSource();
        // Prefers the source's first entity and falls back to the second; origin is null when the
        // source is null or both are null.
        Entity origin = source == null ? null : (source.func_76346_g() != null ? source.func_76346_g() : source.func_76364_f());

        if (ChronicleActors.isActor(target)) {
            ShinobiNpcEntity.CustomEntity actor = (ShinobiNpcEntity.CustomEntity) target;
            // Contacts are shielded from every source, the environment included.
            if (ChronicleActors.role(actor) == ChronicleActors.Role.CONTACT) {
                event.setCanceled(true);
                return;
            }
            if (ChronicleActors.role(actor) == ChronicleActors.Role.ESCORT) {
                // Only actors of the escort's own session may hurt it; player-driven damage never does.
                if (ChronicleActors.isActor(origin)) {
                    String own = ChronicleActors.session(actor);
                    if (own == null || !own.equals(ChronicleActors.session((ShinobiNpcEntity.CustomEntity) origin))) {
                        event.setCanceled(true);
                    }
                } else if (origin != null) {
                    ServerPlayerEntity attacker = ShinobiPartyRelations.resolveResponsiblePlayer(origin, world);
                    if (attacker != null) {
                        event.setCanceled(true);
                    }
                }
            } else {
                // Other actors are fought by their encounter's viewers: anyone else's attack is swallowed.
                ServerPlayerEntity attacker = origin == null ? null
                        : ShinobiPartyRelations.resolveResponsiblePlayer(origin, world);
                // Damage with no responsible player passes. Only player-driven hits are filtered.
                if (attacker != null && !allowed(actor, attacker)) {
                    event.setCanceled(true);
                }
            }
            return;
        }

        // An actor may only hit players who are viewers of its encounter.
        if (target instanceof ServerPlayerEntity && origin != null) {
            LivingEntity attackerEntity = ShinobiPartyRelations.resolveResponsibleLivingEntity(origin, world);
            if (ChronicleActors.isActor(attackerEntity)
                    && !allowed((ShinobiNpcEntity.CustomEntity) attackerEntity, (ServerPlayerEntity) target)) {
                event.setCanceled(true);
            }
        }
    }

    /** True when the actor's encounter has no viewer list or the player is on it. */
    private static boolean allowed(ShinobiNpcEntity.CustomEntity actor, @Nullable ServerPlayerEntity player) {
        // A missing player is never allowed.
        if (player == null) {
            return false;
        }
        Set<UUID> viewers = NpcEncounterPrivacy.viewers(actor);
        // An empty viewer set leaves the encounter open to every player.
        return viewers.isEmpty() || viewers.contains(player.func_110124_au());
    }
}
