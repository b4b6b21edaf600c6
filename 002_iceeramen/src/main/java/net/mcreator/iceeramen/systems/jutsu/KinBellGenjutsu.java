package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.fight.NpcAllyController;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterAlliance;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.progression.GenjutsuContestSystem;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.item.ArmorStandEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

/**
 * NPC bell genjutsu plus its senbon follow-up ({@link KinBellSenbon}).
 *
 * <p>On cast the caster is held in place and rings a bell on a 36-tick rhythm. When the rhythm
 * ends, every listener within earshot is caught: non-players are slowed, players get a
 * {@link GenjutsuSessions} illusion. Shortly afterwards a senbon is thrown at the first caught
 * player if that player is still inside the genjutsu.</p>
 *
 * <p><b>Bell-break</b>: a real (&ge;1 HP) hit on the caster from a non-ally while the rhythm is
 * running breaks the bell — the rhythm ends and nobody is caught.</p>
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class KinBellGenjutsu {
    private KinBellGenjutsu() {}

    public static final String ID = "npc_bell_genjutsu";

    /** caster → in-flight rhythm (one at a time; the rooted caster can't start another). */
    private static final Map<LivingEntity, Rhythm> RHYTHMS = new WeakHashMap<>();

    /** caster → pending senbon follow-up. */
    private static final Map<LivingEntity, FollowUp> FOLLOW_UPS = new WeakHashMap<>();

    public static boolean isRinging(@Nullable LivingEntity npc) {
        return npc != null && RHYTHMS.containsKey(npc);
    }

    public static boolean canCast(@Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
        if (npc == null || target == null || !npc.func_70089_S()
                || !(npc.field_70170_p instanceof ServerWorld)) return false;
        // One rhythm per caster, and none while a senbon is winding up.
        if (RHYTHMS.containsKey(npc) || KinBellSenbon.isWindingUp(npc)) return false;
        if (NpcFightRuntime.isFightOver(npc)) return false;
        if (CombatControlStatusSystem.isFullyStunned(npc) || CombatControlStatusSystem.isJutsuSilenced(npc))
            return false;
        if (!target.func_70089_S() || target.field_70170_p != npc.field_70170_p) return false;
        // 144 is 12 squared, compared against the squared distance.
        if (npc.func_70068_e(target) > 144.0) return false; // 12 blocks
        return canCatch(npc, target);
    }

    /** Begin the genjutsu: root the caster, ring the first bell (the tell), start the beat. false = no-op. */
    public static boolean cast(@Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
        if (!canCast(npc, target)) return false;
        KinBellEntities.BellChimeEntity tell = KinBellEntities.BellChimeEntity.spawnTell(npc);
        // If the tell fails to spawn, nothing is recorded and no cooldown is taken.
        if (tell == null) return false;
        RHYTHMS.put(npc, new Rhythm(npc.field_70170_p.func_82737_E(), tell));
        // Stop pathing and hold the cast cooldown for the whole rhythm.
        npc.func_70661_as().func_75499_g();
        // 42 covers the 36-tick rhythm with some margin. onLivingUpdate keeps it topped up after
        // that.
        npc.setCastCooldown(Math.max(npc.getCastCooldown(), 42));
        NpcFightRuntime.bark(npc, "bell_genjutsu");
        ring(npc, 0); // first ring — the tell
        return true;
    }

    @SubscribeEvent
    public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        LivingEntity entity = event.getEntityLiving();
        // Client entities leave before the weak maps are read: their keys purge on every read,
        // which the client thread must not race with the server thread's writes.
        if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K) return;
        // This handler runs for every living entity on every tick, so it returns at once while no
        // rhythm or follow-up is pending anywhere.
        if (RHYTHMS.isEmpty() && FOLLOW_UPS.isEmpty()) return;
        // The follow-up is keyed by the caster and only advances on the caster's own update. It is
        // checked before the rhythm because it outlives the rhythm that queued it.
        FollowUp follow = FOLLOW_UPS.get(entity);
        if (follow != null) {
            tickFollowUp(entity, follow);
        }
        Rhythm rhythm = RHYTHMS.get(entity);
        if (rhythm == null) return;
        // A dead or non-NPC holder is cancelled silently, with no bark and no cooldown penalty.
        if (!entity.func_70089_S() || !(entity instanceof ShinobiNpcEntity.CustomEntity)) {
            cancel(entity, rhythm, null);
            return;
        }
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
        ServerWorld world = (ServerWorld) npc.field_70170_p;
        if (CombatControlStatusSystem.isFullyStunned(npc) || CombatControlStatusSystem.isJutsuSilenced(npc)
                || NpcFightRuntime.isFightOver(npc)) {
            cancel(npc, rhythm, null);
            return;
        }
        npc.func_70661_as().func_75499_g();
        // Hold the caster in place: drop horizontal velocity and any upward motion every tick.
        npc.func_213293_j(0.0, Math.min(0.0, npc.func_213322_ci().field_72448_b), 0.0);
        LivingEntity target = npc.func_70638_az(); // keep facing the target
        if (target != null) {
            float yaw = RockLeeTaijutsu.yawToward(npc.func_213303_ch(), target.func_213303_ch());
            npc.field_70177_z = yaw;
            npc.field_70759_as = yaw;
            npc.field_70761_aq = yaw;
        }
        // Refreshed every tick so no other cast can start while the bell rings.
        npc.setCastCooldown(Math.max(npc.getCastCooldown(), 4));

        // Elapsed ticks are measured from world time. For example, a start of 1000 and a world
        // time of 1036 gives 36, which ends the rhythm.
        int tick = (int) (world.func_82737_E() - rhythm.startTick);
        // Index 0 already rang in cast(). Rings match on exact tick equality, so a tick on which
        // the caster is not updated drops that ring.
        for (int i = 1; i < KinBellMath.RING_TICKS.length; i++) {
            if (KinBellMath.RING_TICKS[i] == tick) ring(npc, i);
        }
        // Uses >= rather than == so the catch still happens when tick 36 itself is skipped.
        if (tick < 36) return;

        // Rhythm finished: catch everyone in earshot.
        RHYTHMS.remove(npc);
        int caught = catchListeners(npc, world);
        npc.setCastCooldown(Math.max(npc.getCastCooldown(), 8));
        NpcFightRuntime.bark(npc, caught > 0 ? "bell_genjutsu_caught" : "bell_genjutsu_missed");
    }

    // ============================================================
    // BELL-BREAK
    // ============================================================

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onHurt(LivingHurtEvent event) {
        // LOW priority lets earlier handlers cancel the hit or lower its amount before it is
        // judged here. Zero or negative amounts are ignored.
        if (event == null || event.isCanceled() || event.getAmount() <= 0f) return;
        LivingEntity hurt = event.getEntityLiving();
        if (hurt == null || hurt.field_70170_p == null || hurt.field_70170_p.field_72995_K) return;
        Entity source = event.getSource().func_76346_g() != null ? event.getSource().func_76346_g()
                : event.getSource().func_76364_f(); // prefer the attacker over the direct source

        // 1) A real hit from a non-ally while the rhythm is running breaks it.
        Rhythm rhythm = RHYTHMS.isEmpty() ? null : RHYTHMS.get(hurt);
        // A null source passes the self and ally checks, so any sourceless hit of 1 HP or more
        // also breaks the bell. Hits under 1 HP, self-damage and hits from resolved allies leave
        // the rhythm running.
        if (rhythm != null && event.getAmount() >= 1f && source != hurt && !sameSide(hurt, source)) {
            cancel(hurt, rhythm, "bell_broken");
            return;
        }

        // 2) Victims of this genjutsu: a hit from the caster only shortens the session,
        //    any other hit breaks it.
        if (!ID.equals(GenjutsuSessions.activeSourceKey(hurt))) return;
        UUID caster = casterOf(hurt);
        // A null source, or a caster that was never recorded, ends the session instead of
        // shortening it.
        if (source != null && caster != null && caster.equals(source.func_110124_au())) {
            GenjutsuSessions.shorten(hurt, 16);
        } else {
            GenjutsuSessions.end(hurt, GenjutsuSessions.EndReason.BROKEN);
        }
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        if (event.getWorld() == null || event.getWorld().func_201670_d()) return;
        RHYTHMS.keySet().removeIf(e -> e.field_70170_p == event.getWorld());
        FOLLOW_UPS.keySet().removeIf(e -> e.field_70170_p == event.getWorld());
        // Cleared in full on any server world unload. Caster hits on victims in other worlds then
        // end sessions instead of shortening them.
        CASTERS.clear();
    }

    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        RHYTHMS.clear();
        FOLLOW_UPS.clear();
        CASTERS.clear();
    }

    // ============================================================
    // INTERNALS
    // ============================================================

    private static void ring(ShinobiNpcEntity.CustomEntity npc, int ringIndex) {
        Vector3d hand = KinBellEntities.bodyPoint(npc, KinBellMath.bellHandOffset(KinBellMath.RING_TICKS[ringIndex]), 1.0f);
        KinBellEntities.sound(npc, KinBellEntities.CHIME_SOUND, hand, 2.0f, KinBellMath.ringPitch(ringIndex));
    }

    private static final Map<LivingEntity, UUID> CASTERS = new WeakHashMap<>();

    @Nullable
    private static UUID casterOf(LivingEntity victim) {
        return CASTERS.get(victim);
    }

    /**
     * A non-null bark marks a forced break. Only that case adds the 16-tick cooldown penalty.
     */
    private static void cancel(LivingEntity caster, Rhythm rhythm, @Nullable String bark) {
        RHYTHMS.remove(caster);
        if (rhythm.tell != null && rhythm.tell.func_70089_S()) rhythm.tell.fade();
        if (bark != null && caster instanceof ShinobiNpcEntity.CustomEntity) {
            ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) caster;
            NpcFightRuntime.bark(npc, bark);
            npc.setCastCooldown(Math.max(npc.getCastCooldown(), 16));
        }
    }

    /** Catch every listener in earshot, then queue the senbon follow-up on the first caught player. */
    static int catchListeners(ShinobiNpcEntity.CustomEntity npc, ServerWorld world) {
        // Earshot runs from 80% of the caster's height to 50% of each listener's height. The
        // 12-block cube query is trimmed to a sphere by the distance test.
        Vector3d center = npc.func_213303_ch().func_72441_c(0.0, npc.func_213302_cg() * 0.8, 0.0);
        double range = 12.0;
        List<LivingEntity> listeners = world.func_175647_a(LivingEntity.class,
                new AxisAlignedBB(center, center).func_186662_g(range), e -> e != npc
                && e.func_213303_ch().func_72441_c(0.0, e.func_213302_cg() * 0.5, 0.0).func_72438_d(center) <= range
                && canCatch(npc, e));
        int caught = 0;
        LivingEntity firstPlayer = null;
        for (LivingEntity listener : new ArrayList<>(listeners)) {
            // Slowed listeners count as caught but get no session and no caster entry.
            if (!(listener instanceof ServerPlayerEntity)) { // non-players are only slowed
                StatusController.applyMovementSlow(listener, 50, 1, ID);
                caught++;
                continue;
            }
            // Players get a full genjutsu session.
            int hold = KinBellMath.holdTicks(GenjutsuContestSystem.getMultiplier(npc, listener));
            GenjutsuSessions.Request request = new GenjutsuSessions.Request(npc, listener, ID,
                    GenjutsuSessions.Kind.ILLUSION, hold)
                    .screen(GenjutsuReleaseRules.Screen.BELL_CHIME)
                    .lingeringSlow(30, 1);
            // A per-move "presses" param fixes the press count; otherwise 1–3 presses.
            int fixedPresses = (int) NpcFightRuntime.moveParam(npc, ID, "presses", 0.0);
            if (fixedPresses > 0) {
                request.fixedPresses(fixedPresses);
            } else {
                request.pressRange(1, 3);
            }
            GenjutsuSessions.Started started = GenjutsuSessions.start(request);
            // Listeners whose session does not start are neither counted nor recorded.
            if (started.outcome != GenjutsuSessions.Outcome.STARTED) continue;
            caught++;
            // A later catch by another caster overwrites this entry.
            CASTERS.put(listener, npc.func_110124_au()); // lets onHurt tell the caster's hits apart
            KinBellEntities.BellChimeEntity.spawnIllusion(npc, listener, started.sessionId);
            if (firstPlayer == null) firstPlayer = listener;
        }

        // Queue a senbon throw at the first caught player 10 ticks from now.
        if (firstPlayer != null) {
            // Only the first caught player in query order is targeted. This replaces any follow-up
            // already pending for the caster.
            FOLLOW_UPS.put(npc, new FollowUp(firstPlayer, world.func_82737_E() + 10L));
        }
        return caught;
    }

    private static void tickFollowUp(LivingEntity entity, FollowUp follow) {
        if (entity.field_70170_p.func_82737_E() < follow.at) return;
        // Removed before throwing, so the follow-up fires at most once.
        FOLLOW_UPS.remove(entity);
        LivingEntity victim = follow.victim;
        // Only the session's ID is checked, not which caster started it.
        if (!(entity instanceof ShinobiNpcEntity.CustomEntity) || victim == null || !victim.func_70089_S()
                || !ID.equals(GenjutsuSessions.activeSourceKey(victim))) return; // session already over
        KinBellSenbon.throwAt((ShinobiNpcEntity.CustomEntity) entity, victim);
    }

    /** May {@code caster}'s bells catch {@code entity}? */
    static boolean canCatch(LivingEntity caster, @Nullable LivingEntity entity) {
        if (entity == null || entity == caster || !entity.func_70089_S() || entity.field_70128_L
                || entity.func_175149_v()) return false;
        if (entity instanceof ArmorStandEntity) return false;
        if (entity.field_70170_p != caster.field_70170_p) return false;
        if (GenjutsuSessions.isActive(entity) || GenjutsuSessions.isImmune(entity)) return false;
        if (ShacklingStakesStatusSystem.isActive(entity)) return false;
        Boolean side = NpcEncounterAlliance.resolve(caster, entity);
        // A null result counts as not allied. Only an explicit TRUE protects the entity.
        if (side != null && side) return false;
        if (NpcAllyController.isWatching(entity)) return false;
        // Only players and shinobi NPCs can be caught.
        if (!(entity instanceof ServerPlayerEntity)
                && !(entity instanceof ShinobiNpcEntity.CustomEntity)) return false;
        return NpcGenjutsuMoves.isFightLegalTarget(caster, entity)
                && CombatControlStatusSystem.canApplyControlFrom(caster, entity);
    }

    private static boolean sameSide(LivingEntity caster, Entity other) {
        if (!(other instanceof LivingEntity)) return false;
        Boolean side = NpcEncounterAlliance.resolve(caster, (LivingEntity) other);
        return side != null && side;
    }

    /**
     * Start tick and optional tell for one caster's ring sequence.
     */
    private static final class Rhythm {
        final long startTick;
        @Nullable
        final KinBellEntities.BellChimeEntity tell;

        Rhythm(long startTick, @Nullable KinBellEntities.BellChimeEntity tell) {
            this.startTick = startTick;
            this.tell = tell;
        }
    }

    /**
     * The victim and world tick at which the senbon throw becomes due.
     */
    private static final class FollowUp {
        final LivingEntity victim;
        final long at;

        FollowUp(LivingEntity victim, long at) {
            this.victim = victim;
            this.at = at;
        }
    }
}
