/*
 * Runs the Colliding Wave technique for NPC and player casters, keeping one Cast record per caster
 * in a weak map from cast until removal. cast or castPlayer records the start tick, the facing yaw
 * and the origin. Each server living-update tick then sends the caster down the NPC path or into
 * tickPlayer: both hold the caster through a 16-tick vortex, fire a burst at tick 16, sweep the
 * arc for 18 more ticks, and slow bodies in the flood every ten ticks until tick 180. While the
 * vortex lasts, onAttack cancels attacks on the caster. Player casts also run inside jutsu effect
 * scopes that can absorb the wave, and they end through endPlayer, which removes the effect entity
 * and clears the jutsu lockout.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.NpcJutsuCaster;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterBossBars;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.progression.JutsuLockoutSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

/**
 * Colliding Wave: a 16-tick wind-up vortex around the caster that turns away
 * nearby projectiles and pushes close bodies back, a burst at tick 16, then a
 * forward wave sweeping a 110° arc that strikes each body once and leaves a
 * slowing flood behind it.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class AoCollidingWave {

    private AoCollidingWave() {}

    public static final String ID = "npc_water_colliding_wave";
    /**
     * SOAK_SOURCE and WADE_SOURCE equal the tags that the sweeps and wade pass to
     * applyMovementSlow, so a wave hit and the flood slow carry different tags.
     */
    public static final String SOAK_SOURCE = "ao_colliding_wave";
    public static final String WADE_SOURCE = "ao_colliding_wave_flood";

    private static final class Cast {
        /**
         * Game time at cast; every phase is measured as the current game time minus this.
         */
        final long start;
        final float yaw;
        /**
         * Caster position at cast; the wave, the flood and the player anchor all measure from
         * here, not from where the caster stands now.
         */
        final Vector3d origin;
        /** Each body is struck at most once per cast. */
        final Set<UUID> hit = new HashSet<>();
        /**
         * Flank-burst rounds sent so far, from 0 to 2; turnAndCrash raises it up to the number
         * due.
         */
        int burstsSent;
        // Player casts keep their wave effect entity so it can be removed when the technique ends.
        @Nullable
        AoKitFx.FxEntity fx;
        /**
         * Set only for player casts; tickPlayer ends the cast once the caster's world differs from
         * this one.
         */
        @Nullable
        World world;
        /**
         * player routes ticks to tickPlayer; absorbed stops sweeping and flooding and makes
         * tickPlayer end the cast on its next tick.
         */
        boolean player;        boolean absorbed;
        /**
         * Random per cast; passed as the effect id each time a player cast enters its effect
         * scope.
         */
        final UUID effectId = UUID.randomUUID();
        /**
         * Barriers this cast has already struck, handed to hitBarriersOnce on every pulse so the
         * set lasts across ticks.
         */
        final Set<UUID> barriers = new HashSet<>();

        Cast(long start, float yaw, Vector3d origin) {
            this.start = start;
            this.yaw = yaw;
            this.origin = origin;
        }
    }

    /**
     * One live cast per caster: isCasting refuses a second cast while an entry exists, and weak
     * keys let entries of discarded entities drop out.
     */
    private static final Map<LivingEntity, Cast> ACTIVE = new WeakHashMap<>();

    /** Most recent hit count per caster. */
    private static final Map<LivingEntity, Integer> LAST_HITS = new WeakHashMap<>();

    public static boolean isCasting(@Nullable LivingEntity npc) {
        // True from cast until the entry is removed, covering the vortex, the sweep and the flood,
        // not just the wind-up.
        return npc != null && ACTIVE.containsKey(npc);
    }

    /** During the first sixteen ticks the vortex is active and attacks that do not bypass it are cancelled. */
    public static boolean inVortex(@Nullable LivingEntity npc) {
        Cast cast = npc == null ? null : ACTIVE.get(npc);
        // Ticks 0 to 15 after the start count as vortex; at tick 16 the burst fires and this turns
        // false.
        return cast != null && npc.field_70170_p.func_82737_E() - cast.start < 16L;
    }

    /* =========================================================
       casting
       ========================================================= */

    /** Whether the NPC may start the wave against the target; {@link #cast} checks it again. */
    public static boolean canCast(@Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
        // Every check must pass; cast runs them again, so conditions that changed since the last
        // call still block the wave.
        if (npc == null || target == null || !(npc.field_70170_p instanceof ServerWorld)) return false;
        if (!npc.func_70089_S() || !target.func_70089_S() || target.field_70170_p != npc.field_70170_p) return false;
        if (isCasting(npc) || StoryKitMoves.isScripted(npc)) return false;
        // Refuses while riding, airborne, in water or in lava.
        if (npc.func_184218_aH() || !npc.func_233570_aj_() || npc.func_70090_H() || npc.func_180799_ab()) return false;
        if (CombatControlStatusSystem.isMovementRooted(npc) || CombatControlStatusSystem.isJutsuSilenced(npc)
                || CombatControlStatusSystem.isFullyStunned(npc)) return false;
        // Height offset between feet. Example: a target 2 blocks up and 10 away passes; one 3 up
        // or 12 away fails.
        double dy = target.func_226278_cu_() - npc.func_226278_cu_();
        return npc.func_70032_d(target) <= 11.0 && dy > -1.6 && dy < 3.0;
    }

    public static boolean cast(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        if (!canCast(npc, target)) return false;
        // The wave yaw is fixed here toward the target's current position; neither sweep aims
        // again later.
        float yaw = RockLeeTaijutsu.yawToward(npc.func_213303_ch(), target.func_213303_ch());
        AoKitFx.FxEntity fx = AoKitFx.spawnWave(npc, yaw);
        // Without a wave effect entity nothing is recorded and the cast fails.
        if (fx == null) return false;
        ACTIVE.put(npc, new Cast(npc.field_70170_p.func_82737_E(), yaw, npc.func_213303_ch()));
        // Resetting to 0 makes lastHits report only this cast's hits.
        LAST_HITS.put(npc, 0);
        // Raises the cooldown to at least 26 ticks without shortening a longer one.
        npc.setCastCooldown(Math.max(npc.getCastCooldown(), 26));
        face(npc, yaw);
        NpcFightRuntime.bark(npc, "wave");
        Vector3d chest = npc.func_213303_ch().func_72441_c(0, 1.1, 0);
        RockLeeTaijutsu.sound(npc, SoundEvents.field_187721_dT, chest, 0.7f, 1.6f);
        RockLeeTaijutsu.sound(npc, SoundEvents.field_187806_ee, chest, 0.9f, 0.7f);
        RockLeeTaijutsu.burstAt(npc, 9, npc.func_213303_ch(),
                StoryKitVisuals.facing(yaw), 0.75f, 0);
        return true;
    }

    /** Starts the wave for a player facing {@code yaw}. */
    static boolean castPlayer(ServerPlayerEntity player, float yaw) {
        // Unlike cast there is no range, target, grounding or status check here, and no cooldown
        // is set.
        if (player == null || !(player.field_70170_p instanceof ServerWorld) || isCasting(player)) return false;
        AoKitFx.FxEntity fx = AoKitFx.spawnWave(player, yaw);
        if (fx == null) return false;
        Cast cast = new Cast(player.field_70170_p.func_82737_E(), yaw, player.func_213303_ch());
        // tickPlayer and endPlayer depend on the effect entity, the world and the player flag set
        // here.
        cast.fx = fx;
        cast.world = player.field_70170_p;
        cast.player = true;
        ACTIVE.put(player, cast);
        LAST_HITS.put(player, 0);
        Vector3d chest = player.func_213303_ch().func_72441_c(0, 1.1, 0);
        RockLeeTaijutsu.sound(player, SoundEvents.field_187721_dT, chest, 0.7f, 1.6f);
        RockLeeTaijutsu.sound(player, SoundEvents.field_187806_ee, chest, 0.9f, 0.7f);
        RockLeeTaijutsu.burstAt(player, 9, player.func_213303_ch(), StoryKitVisuals.facing(yaw), 0.75f, 0);
        return true;
    }

    /** Ends a player's wave only while it is still in its wind-up vortex. */
    public static void interruptPlayer(ServerPlayerEntity player) {
        Cast cast = player == null ? null : ACTIVE.get(player);
        if (cast == null || !cast.player) return;
        // From the burst onward, interruption is ignored and the wave runs to its end.
        if (!inVortex(player)) return;
        endPlayer(player, cast);
    }

    public static void forceEndPlayer(ServerPlayerEntity player) {
        // Ends a player's cast in any phase; NPC casts are not affected.
        Cast cast = player == null ? null : ACTIVE.get(player);
        if (cast == null || !cast.player) return;
        endPlayer(player, cast);
    }

    private static void endPlayer(LivingEntity caster, Cast cast) {
        // Removing the entry stops all ticking for this cast; the effect entity is removed only if
        // it is still alive.
        ACTIVE.remove(caster);
        if (cast.fx != null && cast.fx.func_70089_S()) cast.fx.func_70106_y();
        if (caster instanceof ServerPlayerEntity) {
            JutsuLockoutSystem.clearJutsuLockout(
                    (ServerPlayerEntity) caster, "water_release_colliding_wave");
        }
    }

    /** Snaps the NPC's yaw, head and body rotation to {@code yaw}. */
    private static void face(ShinobiNpcEntity.CustomEntity npc, float yaw) {
        npc.field_70177_z = yaw;
        npc.field_70759_as = yaw;
        npc.field_70761_aq = yaw;
    }

    /* =========================================================
       update / tick
       ========================================================= */

    @SubscribeEvent
    public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        LivingEntity entity = event.getEntityLiving();
        // Client entities leave before ACTIVE is read: its weak keys purge on every read, which
        // the client thread must not race with the server thread's writes.
        if (entity.field_70170_p.field_72995_K) return;
        // Skips the map lookup when nothing is casting at all.
        if (ACTIVE.isEmpty()) return;

        Cast cast = ACTIVE.get(entity);
        if (cast != null && cast.player) {
            tickPlayer(entity, cast);
            return;
        }
        // Entities with no cast are skipped, and so are NPC-path casts whose caster is not a
        // ShinobiNpcEntity.CustomEntity.
        if (cast == null || !(entity instanceof ShinobiNpcEntity.CustomEntity)) return;
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
        ServerWorld world = (ServerWorld) npc.field_70170_p;
        // Ticks since cast drive every phase: 0 to 15 vortex, 16 burst, 16 to 34 sweep, flood
        // checks up to 180.
        long t = world.func_82737_E() - cast.start;

        // On death or after tick 180 the record is just dropped; NPC casts have no effect entity
        // or lockout to clear.
        if (!npc.func_70089_S() || t > 180L) {
            ACTIVE.remove(npc);
            return;
        }

        if (t < 16L) {
            // Hold the NPC in place, facing the wave, during the wind-up.
            npc.func_70661_as().func_75499_g();
            // Keeps only downward vertical motion, so the NPC can fall but cannot walk or rise.
            npc.func_213293_j(0, Math.min(0, npc.func_213322_ci().field_72448_b), 0);
            face(npc, cast.yaw);
            vortex(npc, world);
            // The mid-wind-up sound plays at tick 8 only.
            if (t == 8L) {
                RockLeeTaijutsu.sound(npc, SoundEvents.field_204328_gh,
                        npc.func_213303_ch().func_72441_c(0, 1.5, 0), 0.8f, 0.9f);
            }
            return;
        }

        // 0 at the burst tick, rising to 18 at tick 34, the last sweep tick.
        float sinceBurst = t - 16L;

        if (t == 16L) burst(npc, world, cast);
        if (sinceBurst <= 18.0f) {
            sweep(npc, world, cast, sinceBurst);
        }

        // Slow grounded bodies standing in the flood once the wave has passed.
        if (sinceBurst > 9.0f && t % 10L == 0L
                && AoKitMath.floodLevel(sinceBurst) > 0.2f) {
            // With t = sinceBurst + 16, the flood runs at t = 30, 40, … (sinceBurst 14, 24, …) as
            // long as floodLevel stays above 0.2 and t is at most 180.
            wade(npc, world, cast);
        }
    }

    /**
     * Ticks a player's wave; it ends when the caster dies, leaves the world, the wave is
     * absorbed or its time runs out.
     */
    private static void tickPlayer(LivingEntity caster, Cast cast) {
        long t = caster.field_70170_p.func_82737_E() - cast.start;
        // Also ends the cast if the player was removed, is in another world, or the wave was
        // absorbed on an earlier tick.
        if (!caster.func_70089_S() || caster.field_70128_L || caster.field_70170_p != cast.world || cast.absorbed
                || t > 180L) {
            endPlayer(caster, cast);
            return;
        }
        ServerWorld world = (ServerWorld) caster.field_70170_p;

        if (t < 16L) {
            // Hold the player at the cast origin during the wind-up.
            caster.func_213293_j(0, Math.min(0, caster.func_213322_ci().field_72448_b), 0);
            // Marks velocity as changed so the cleared motion is sent to the client.
            caster.field_70133_I = true;
            Vector3d now = caster.func_213303_ch();
            // Squared horizontal drift from the origin, where 0.09 means 0.3 blocks. Example:
            // moving 0.2 in x and 0.25 in z gives 0.1025, so the player is teleported back and
            // keeps the current height.
            double drift = (now.field_72450_a - cast.origin.field_72450_a) * (now.field_72450_a - cast.origin.field_72450_a)
                    + (now.field_72449_c - cast.origin.field_72449_c) * (now.field_72449_c - cast.origin.field_72449_c);
            if (drift > 0.09 && caster instanceof ServerPlayerEntity) {
                ((ServerPlayerEntity) caster).func_70634_a(
                        cast.origin.field_72450_a, caster.func_226278_cu_(), cast.origin.field_72449_c);
            }
            vortex(caster, world);
            if (t == 8L) {
                RockLeeTaijutsu.sound(caster, SoundEvents.field_204328_gh,
                        caster.func_213303_ch().func_72441_c(0, 1.5, 0), 0.8f, 0.9f);
            }
            return;
        }
        float sinceBurst = t - 16L;

        // For players the jutsu lockout ends at the burst, not when the wave finishes.
        if (t == 16L) {
            if (caster instanceof ServerPlayerEntity) {
                JutsuLockoutSystem.clearJutsuLockout(
                        (ServerPlayerEntity) caster, "water_release_colliding_wave");
            }
            burstForPlayer(caster, world, cast);
        }
        if (sinceBurst <= 18.0f) {
            sweepForPlayer(caster, world, cast, sinceBurst);
        }
        // The flood check gets its own effect scope; absorbing it sets absorbed and skips this
        // wade, and tickPlayer ends the cast on its next tick.
        if (!cast.absorbed && sinceBurst > 9.0f
                && t % 10L == 0L && AoKitMath.floodLevel(sinceBurst) > 0.2f) {
            // Same 13-block square, 2 blocks tall each way, that wade searches.
            AxisAlignedBB area = new AxisAlignedBB(cast.origin, cast.origin).func_72314_b(13, 2, 13);
            try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterArea(
                    world, "water_release_colliding_wave", cast.effectId, caster, area, cast.origin)) {
                if (JutsuEffectContext.current().tryAbsorb()) {
                    cast.absorbed = true;
                    return;
                }
                wade(caster, world, cast);
            }
        }
    }

    /**
     * Wind-up vortex: turns away projectiles around the caster and pushes close bodies
     * outward.
     */
    private static void vortex(LivingEntity caster, ServerWorld world) {
        // Chest point 1.1 above the feet; projectiles are turned along their offset from it.
        Vector3d center = caster.func_213303_ch().func_72441_c(0, 1.1, 0);
        AxisAlignedBB around = caster.func_174813_aQ().func_186662_g(2.6);
        for (Entity projectile : world.func_175674_a(caster, around,
                JutsuProjectileInteractionService::isInteractionCandidate)) {
            Vector3d away = projectile.func_213303_ch().func_178788_d(center);
            // The burst is drawn only when the service actually acted on the projectile.
            if (JutsuProjectileInteractionService.interact(caster, projectile, away)
                    != JutsuProjectileInteractionService.Result.IGNORED) {
                RockLeeTaijutsu.burstAt(caster, 24, projectile.func_213303_ch(), away, 0.5f, 0);
            }
        }
        // Bodies within 1.4 blocks of the caster's box that legalHit allows are pushed out again
        // on every vortex tick.
        for (LivingEntity body : world.func_175647_a(LivingEntity.class, caster.func_174813_aQ().func_186662_g(1.4),
                e -> e != caster && e.func_70089_S() && YugitoMouseHairball.legalHit(caster, e))) {
            Vector3d out = body.func_213303_ch().func_178788_d(caster.func_213303_ch());
            // A body sitting on the caster's exact spot is pushed along the caster's body facing
            // instead of a zero direction.
            out = out.func_189985_c() < 0.0001 ? StoryKitVisuals.facing(caster.field_70761_aq)
                    : new Vector3d(out.field_72450_a, 0, out.field_72449_c).func_72432_b();
            // A horizontal push of 0.55 with a small 0.18 lift.
            body.func_213293_j(out.field_72450_a * 0.55, 0.18, out.field_72449_c * 0.55);
            body.field_70133_I = true;
        }
    }

    /* =========================================================
       bursts
       ========================================================= */

    private static void burstForPlayer(LivingEntity caster, ServerWorld world, Cast cast) {
        Vector3d at = cast.origin.func_72441_c(0, 0.6, 0);
        RockLeeTaijutsu.sound(caster, SoundEvents.field_187547_bF, at, 1.2f, 0.6f);
        RockLeeTaijutsu.sound(caster, SoundEvents.field_204328_gh, at, 1.0f, 0.55f);
        // Every player within 24 blocks (576 squared) of the burst point gets a camera shake; the
        // last argument XORs the two entity ids, so each viewer gets a different value.
        for (ServerPlayerEntity viewer : world.func_217490_a(
                p -> p.func_195048_a(at) <= 24.0 * 24.0)) {
            JutsuCameraShake.sendTo(world, viewer, at, 24.0, 0.55f, 8, viewer.func_145782_y() ^ caster.func_145782_y());
        }
    }

    private static void burst(ShinobiNpcEntity.CustomEntity npc, ServerWorld world, Cast cast) {
        Vector3d at = cast.origin.func_72441_c(0, 0.6, 0);
        RockLeeTaijutsu.sound(npc, SoundEvents.field_187547_bF, at, 1.2f, 0.6f);
        RockLeeTaijutsu.sound(npc, SoundEvents.field_204328_gh, at, 1.0f, 0.55f);

        // NPC bursts shake only the encounter's boss-bar viewers, and those beyond 24 blocks are
        // skipped.
        for (ServerPlayerEntity viewer : NpcEncounterBossBars.viewers(npc)) {
            if (viewer.func_195048_a(at) > 24.0 * 24.0) continue;
            JutsuCameraShake.sendTo(world, viewer, at, 24.0, 0.55f, 8, viewer.func_145782_y() ^ npc.func_145782_y());
        }
    }

    /* =========================================================
       sweep — the wall itself
       ========================================================= */

    private static void sweep(ShinobiNpcEntity.CustomEntity npc, ServerWorld world, Cast cast, float sinceBurst) {
        // The query box reaches one block past this tick's radius sideways and 4 blocks up and
        // down.
        double radius = AoKitMath.waveRadius(sinceBurst);
        AxisAlignedBB area = new AxisAlignedBB(cast.origin, cast.origin).func_72314_b(radius + 1, 4, radius + 1);
        // The NPC's level scale goes into waveDamage.
        float levelScale = NpcJutsuCaster.levelScale(npc);

        for (LivingEntity body : world.func_175647_a(LivingEntity.class, area,
                e -> e != npc && e.func_70089_S())) {
            // Struck bodies are skipped before any geometry, so each body is hit at most once
            // however long it stays on the front.
            if (cast.hit.contains(body.func_110124_au())) continue;
            if (!YugitoMouseHairball.legalHit(npc, body)) continue;

            double dx = body.func_226277_ct_() - cast.origin.field_72450_a;
            double dz = body.func_226281_cx_() - cast.origin.field_72449_c;
            // Horizontal distance from the origin, used for the front test and for the knockback
            // direction.
            double ahead = Math.sqrt(dx * dx + dz * dz);
            // A body needs all three: inside the 110° arc around the cast yaw, reached by the
            // front this tick, and within the crest height above the origin.
            if (!AoKitMath.inArc(cast.yaw, dx, dz, 110.0)) continue;
            if (!AoKitMath.frontReaches(ahead, sinceBurst)) continue;
            if (!AoKitMath.withinCrest(body.func_226278_cu_() - cast.origin.field_72448_b, sinceBurst)) continue;

            cast.hit.add(body.func_110124_au());
            // Stores the running count, so lastHits is right even partway through the sweep.
            LAST_HITS.put(npc, cast.hit.size());

            // Clear invulnerability frames for this hit and restore them if it did not land.
            int previousRespite = body.field_70172_ad;
            // Example: a body with 10 ticks of respite is set to 0 so this hit can land; if attack
            // reports failure, the 10 is put back.
            body.field_70172_ad = 0;
            boolean landed = ShinobiDamageFeedbackAttribution.attack(npc, body,
                    ElementalJutsuDamage.water(npc), AoKitMath.waveDamage(levelScale));
            if (!landed) body.field_70172_ad = previousRespite;

            // Knockback points horizontally away from the origin; a body at the origin itself is
            // pushed along the cast yaw.
            Vector3d out = ahead < 0.001 ? StoryKitVisuals.facing(cast.yaw)
                    : new Vector3d(dx / ahead, 0, dz / ahead);
            // Knockback, fire removal and slow apply whether or not the damage landed.
            body.func_213293_j(out.field_72450_a * 1.15, 0.42, out.field_72449_c * 1.15);
            body.field_70133_I = true;
            body.func_70066_B();
            StatusController.applyMovementSlow(body, 60, 1, "ao_colliding_wave");

            RockLeeTaijutsu.burstAt(npc, 24, body.func_213303_ch().func_72441_c(0, body.func_213302_cg() * 0.5, 0),
                    out, 0.9f, 0);
            NpcFightRuntime.bark(npc, "wave_hit");
        }

        // Deflect projectiles on the wave front and send the flank bursts.
        turnAndCrash(npc, world, cast, sinceBurst, radius, area);
    }

    /**
     * Player wave sweep. Same geometry as the NPC sweep, but it runs inside a jutsu effect
     * scope that can absorb the wave, needs line of effect from the origin, deals a fixed
     * 40 damage and also strikes barriers on the wave front.
     */
    private static void sweepForPlayer(LivingEntity caster, ServerWorld world, Cast cast, float sinceBurst) {
        // An absorbed cast deals nothing further.
        if (cast.absorbed) return;
        double radius = AoKitMath.waveRadius(sinceBurst);
        AxisAlignedBB area = new AxisAlignedBB(cast.origin, cast.origin).func_72314_b(radius + 1, 4, radius + 1);
        try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterArea(
                world, "water_release_colliding_wave", cast.effectId, caster, area, cast.origin)) {
            // Absorption removes the effect entity right away; the cast ends on the next tick in
            // tickPlayer.
            if (JutsuEffectContext.current().tryAbsorb()) {
                cast.absorbed = true;
                if (cast.fx != null && cast.fx.func_70089_S()) cast.fx.func_70106_y();
                return;
            }
            // Body and barrier hits run inside one barrier-damage pulse.
            Vector3d eye = cast.origin.func_72441_c(0, 1.0, 0);
            // Every body and barrier hit of this tick runs in one pulse, keyed by the cast and the
            // whole sinceBurst value.
            DurableJutsuBarrierDamageContext.runPulse(cast, (long) sinceBurst, () -> {
                for (LivingEntity body : MultipartCombatTargets.livingEntities(
                        world, area, e -> e != caster && e.func_70089_S())) {
                    if (cast.hit.contains(body.func_110124_au())) continue;
                    if (!YugitoMouseHairball.legalHit(caster, body)) continue;

                    double dx = body.func_226277_ct_() - cast.origin.field_72450_a;
                    double dz = body.func_226281_cx_() - cast.origin.field_72449_c;
                    double ahead = Math.sqrt(dx * dx + dz * dz);
                    if (!AoKitMath.inArc(cast.yaw, dx, dz, 110.0)) continue;
                    if (!AoKitMath.frontReaches(ahead, sinceBurst)) continue;
                    if (!AoKitMath.withinCrest(body.func_226278_cu_() - cast.origin.field_72448_b, sinceBurst)) continue;
                    // Unlike the NPC sweep, a body must also have line of effect from a point 1
                    // block above the origin.
                    if (!JutsuRadialCombat.hasAreaLineOfEffect(world, eye, body)) continue;

                    cast.hit.add(body.func_110124_au());
                    LAST_HITS.put(caster, cast.hit.size());
                    DamageSource source = ElementalJutsuDamage.forRequirement(
                            "water_release_colliding_wave", caster);
                    int previousRespite = body.field_70172_ad;
                    body.field_70172_ad = 0;
                    // Fixed 40 damage with the same respite reset and restore as the NPC sweep.
                    if (!ShinobiDamageFeedbackAttribution.attack(caster, body, source, 40.0f)) {
                        body.field_70172_ad = previousRespite;
                    }

                    Vector3d out = ahead < 0.001 ? StoryKitVisuals.facing(cast.yaw)
                            : new Vector3d(dx / ahead, 0, dz / ahead);
                    body.func_213293_j(out.field_72450_a * 1.15, 0.42, out.field_72449_c * 1.15);
                    body.field_70133_I = true;
                    body.func_70066_B();
                    StatusController.applyMovementSlow(body, 60, 1, "ao_colliding_wave");
                    RockLeeTaijutsu.burstAt(caster, 24,
                            body.func_213303_ch().func_72441_c(0, body.func_213302_cg() * 0.5, 0), out, 0.9f, 0);
                }
                // A barrier counts when the wave front at this tick's radius touches it.
                NatureStoryPortCastHelper.hitBarriersOnce(world, caster, area,
                        shell -> NatureStoryPortCastHelper.waveFrontTouches(cast.origin, cast.yaw, radius, shell),
                        ElementalJutsuDamage.forRequirement("water_release_colliding_wave", caster),
                        40.0f, cast.barriers);
            });
        }

        // Runs after the scope has closed; either absorption path returns earlier and skips it.
        turnAndCrash(caster, world, cast, sinceBurst, radius, area);
    }

    /**
     * Deflects projectiles sitting on the wave front and sends up to two rounds of flank
     * bursts as the wave spreads.
     */
    private static void turnAndCrash(LivingEntity npc, ServerWorld world, Cast cast, float sinceBurst,
                                     double radius, AxisAlignedBB area) {
        for (Entity proj : world.func_175674_a(npc, area,
                JutsuProjectileInteractionService::isInteractionCandidate)) {
            double dx = proj.func_226277_ct_() - cast.origin.field_72450_a;
            double dz = proj.func_226281_cx_() - cast.origin.field_72449_c;
            // Projectiles need to be inside the arc, within 1.2 blocks of the front radius, and no
            // higher than the crest plus 0.5.
            double ahead = Math.sqrt(dx * dx + dz * dz);
            if (!AoKitMath.inArc(cast.yaw, dx, dz, 110.0)) continue;
            // Only what sits on the wave front itself.
            if (Math.abs(ahead - radius) > 1.2) continue;
            if (proj.func_226278_cu_() - cast.origin.field_72448_b > AoKitMath.crestHeight(sinceBurst) + 0.5) continue;

            // Sends the projectile outward from the origin with a small 0.2 upward part.
            JutsuProjectileInteractionService.interact(npc, proj,
                    new Vector3d(dx, 0.2, dz));
        }

        // Flank bursts along the wave front; each round is sent once.
        int wanted = sinceBurst >= 6.2999997f
                ? (sinceBurst >= 16.199999f ? 2 : 1) : 0;
        // wanted is 0 below sinceBurst 6.2999997, 1 from there and 2 from 16.199999; with whole
        // ticks, round one fires at 7 and round two at 17, and the loop sends any round that is
        // due but unsent.
        while (cast.burstsSent < wanted) {
            cast.burstsSent++;
            for (int side = -1; side <= 1; side += 1) {
                // Bursts at the cast yaw and 66° (110 × 0.6) to each side, each placed at the
                // current radius along its own direction; round one is stronger, 1.1 against 0.9.
                float yaw = cast.yaw + side * 110.0f * 0.6f;
                Vector3d dir = StoryKitVisuals.facing(yaw);
                Vector3d at = cast.origin.func_178787_e(dir.func_186678_a(radius));
                RockLeeTaijutsu.burstAt(npc, 24, at.func_72441_c(0, 0.3, 0), dir,
                        cast.burstsSent == 1 ? 1.1f : 0.9f, 0);
            }
            // One sound per round, at the centre of the front.
            RockLeeTaijutsu.sound(npc, SoundEvents.field_187547_bF,
                    cast.origin.func_178787_e(StoryKitVisuals.facing(cast.yaw).func_186678_a(radius)), 1.0f, 0.75f);
        }
    }

    /**
     * Shared by both paths; it slows grounded bodies standing in the flood.
     */
    private static void wade(LivingEntity npc, ServerWorld world, Cast cast) {
        AxisAlignedBB area = new AxisAlignedBB(cast.origin, cast.origin).func_72314_b(13, 2, 13);
        for (LivingEntity body : world.func_175647_a(LivingEntity.class, area,
                e -> e != npc && e.func_70089_S() && e.func_233570_aj_())) {
            double dx = body.func_226277_ct_() - cast.origin.field_72450_a;
            double dz = body.func_226281_cx_() - cast.origin.field_72449_c;
            // The query box is square; this trims it to a 13-block circle. Example: dx 10 and dz
            // 10 give 200 > 169, so the body is skipped.
            if (dx * dx + dz * dz > 13.0 * 13.0) continue;
            if (!AoKitMath.inArc(cast.yaw, dx, dz, 110.0)) continue;
            // Only bodies within 1.6 blocks above or below the origin's height are slowed.
            if (Math.abs(body.func_226278_cu_() - cast.origin.field_72448_b) > 1.6) continue;
            if (!YugitoMouseHairball.legalHit(npc, body)) continue;
            // A lighter slow than a wave hit (14 and 0 against 60 and 1), under the flood tag.
            StatusController.applyMovementSlow(body, 14, 0, "ao_colliding_wave_flood");
        }
    }

    /* =========================================================
       cancel / parry hooks
       ========================================================= */

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(LivingAttackEvent event) {
        // The client check comes first, so the client thread never reads (and purges) ACTIVE.
        if (event.getEntityLiving().field_70170_p.field_72995_K) return;
        if (ACTIVE.isEmpty()) return;
        // Any casting entity, player or NPC, is covered, but only in ticks 0 to 15.
        if (!inVortex(event.getEntityLiving())) return;
        // Sources that can harm in creative still get through the vortex.
        if (event.getSource() == null || event.getSource().func_76357_e()) return;
        // The attack is cancelled even without a source entity; only the flash needs one.
        event.setCanceled(true);
        Entity attacker = event.getSource().func_76364_f();
        LivingEntity npc = event.getEntityLiving();
        if (attacker != null) {
            // Flash 1.4 blocks toward the immediate source at chest height; if the source stands
            // on the caster's spot, the offset is zero and the flash sits on the caster.
            Vector3d dir = attacker.func_213303_ch().func_178788_d(npc.func_213303_ch());
            RockLeeTaijutsu.burstAt(npc, 24, npc.func_213303_ch()
                            .func_178787_e(dir.func_189985_c() < 1.0E-4 ? Vector3d.field_186680_a
                                    : dir.func_72432_b().func_186678_a(1.4))
                            .func_72441_c(0, 1.1, 0), dir, 0.45f, 0);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logging out ends the cast in any phase, removing the effect entity and the lockout.
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            forceEndPlayer((ServerPlayerEntity) event.getPlayer());
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            forceEndPlayer((ServerPlayerEntity) event.getPlayer());
        }
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        // Client worlds are ignored; every cast whose caster is in the unloading server world is
        // dropped.
        if (event.getWorld() == null || event.getWorld().func_201670_d()) return;
        ACTIVE.keySet().removeIf(entity -> entity.field_70170_p == event.getWorld());
    }

    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        // Drops every cast when the server stops.
        ACTIVE.clear();
    }

    public static int lastHits(LivingEntity npc) {
        // 0 for an entity that never cast; once a cast ends, its count stays until the next cast
        // resets it.
        Integer hits = LAST_HITS.get(npc);
        return hits == null ? 0 : hits;
    }

    /** Snapshot of the entities currently casting the wave. */
    static List<LivingEntity> casters() {
        // A copy, so later changes to ACTIVE do not alter the returned list.
        return new ArrayList<>(ACTIVE.keySet());
    }

}
