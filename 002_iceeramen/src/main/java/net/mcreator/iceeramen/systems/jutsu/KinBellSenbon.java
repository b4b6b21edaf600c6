package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

/**
 * Kin's bell senbon cast: winds up a bell/senbon throw at a target, holds the
 * caster facing it until release, and lays string bells beside the line.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class KinBellSenbon {

    /**
     * Static holder only; never instantiated.
     */
    private KinBellSenbon() {}

    /**
     * Persistent key holding the next world time a cast bark is allowed.
     */
    private static final String CAST_BARK_KEY = "iceeramen_bell_senbon_bark";

    /** Live throws per caster. */
    private static final Map<LivingEntity, KinBellEntities.BellSenbonEntity> THROWS = new WeakHashMap<>();

    /** String bells laid per caster. */
    private static final Map<LivingEntity, List<KinBellEntities.BellChimeEntity>> STRING_BELLS = new WeakHashMap<>();

    /**
     * True only while a tracked throw is alive and not yet launched.
     */
    public static boolean isWindingUp(@Nullable LivingEntity npc) {
        KinBellEntities.BellSenbonEntity live = npc == null ? null : THROWS.get(npc);
        return live != null && live.func_70089_S() && !live.isLaunched();
    }

    /**
     * Adds the 7-block minimum to canThrowAt, so a target 5 blocks away fails here but passes
     * canThrowAt.
     */
    public static boolean canCast(@Nullable ShinobiNpcEntity.CustomEntity npc,
                                  @Nullable LivingEntity target) {
        if (!canThrowAt(npc, target)) return false;
        double distance = npc.func_70032_d(target);
        return distance >= KinBellMath.SENBON_MIN_RANGE
                && distance <= KinBellMath.SENBON_MAX_RANGE;
    }

    public static boolean cast(@Nullable ShinobiNpcEntity.CustomEntity npc,
                               @Nullable LivingEntity target) {
        if (!canCast(npc, target)) return false;
        return throwAt(npc, target);
    }

    /** Cast gate without the minimum range. */
    static boolean canThrowAt(@Nullable ShinobiNpcEntity.CustomEntity npc,
                              @Nullable LivingEntity target) {
        // Both must be in the same server world, and any active cast, ring, fight end, full stun
        // or silence blocks the throw.
        if (npc == null || target == null || !npc.func_70089_S() || !target.func_70089_S()
                || target.field_70170_p != npc.field_70170_p
                || !(npc.field_70170_p instanceof ServerWorld)
                || isWindingUp(npc)
                || KinBellGenjutsu.isRinging(npc)
                || NpcFightRuntime.isFightOver(npc)
                || CombatControlStatusSystem.isFullyStunned(npc)
                || CombatControlStatusSystem.isJutsuSilenced(npc)) return false;
        return npc.func_70032_d(target) <= KinBellMath.SENBON_MAX_RANGE
                && npc.func_70685_l(target);
    }

    /** Spawn and register the throw, bark at most every 400 ticks, and lay a string bell. */
    static boolean throwAt(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        // Checked again because throwAt can be reached without canCast.
        if (!canThrowAt(npc, target)) return false;
        KinBellEntities.BellSenbonEntity pair = KinBellEntities.BellSenbonEntity.spawn(npc, target);
        if (pair == null) return false;
        // Replaces any earlier entry, so only one throw is tracked per caster.
        THROWS.put(npc, pair);
        npc.func_70661_as().func_75499_g();
        // Raises the cooldown to at least 13 and never shortens a longer one.
        npc.setCastCooldown(Math.max(npc.getCastCooldown(), 13));
        long now = npc.field_70170_p.func_82737_E();
        if (now >= npc.getPersistentData().func_74763_f(CAST_BARK_KEY)) {
            // The next bark is allowed 400 ticks from now.
            npc.getPersistentData().func_74772_a(CAST_BARK_KEY, now + 400L);
            NpcFightRuntime.bark(npc, "bells");
        }
        // Only reached after the throw spawned, and it is still capped at MAX_STRING_BELLS.
        layStringBell(npc, target);
        return true;
    }

    @SubscribeEvent
    public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        LivingEntity entity = event.getEntityLiving();
        // Client entities leave before THROWS is read: its weak keys purge on every read, which
        // the client thread must not race with the server thread's writes.
        if (entity == null || entity.field_70170_p == null
                || entity.field_70170_p.field_72995_K) return;
        // Cheap exit for every living update while no throw is tracked.
        if (THROWS.isEmpty()) return;
        KinBellEntities.BellSenbonEntity pair = THROWS.get(entity);
        if (pair == null) return;
        // A dead throw or dead caster drops its tracking here.
        if (!pair.func_70089_S() || !entity.func_70089_S()) {
            THROWS.remove(entity);
            return;
        }
        // Once launched the caster is free, and only shinobi NPCs are pinned.
        if (pair.isLaunched() || !(entity instanceof ShinobiNpcEntity.CustomEntity)) return;
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
        npc.func_70661_as().func_75499_g();
        // Horizontal motion and any upward speed are zeroed, while downward speed is kept so the
        // caster still falls.
        npc.func_213293_j(0.0, Math.min(0.0, npc.func_213322_ci().field_72448_b), 0.0);
        LivingEntity target = pair.targetEntity();
        if (target != null) {
            // All three yaws are set so body and head stay on the target.
            float yaw = RockLeeTaijutsu.yawToward(npc.func_213303_ch(), target.func_213303_ch());
            npc.field_70177_z = yaw;
            npc.field_70759_as = yaw;
            npc.field_70761_aq = yaw;
        }
        // Each laid string bell rings once, on its scheduled tick of the throw.
        List<KinBellEntities.BellChimeEntity> bells = liveStringBells(npc);
        // Bounded by both lists, so bells beyond STRING_RING_AT never ring.
        for (int k = 0; k < bells.size() && k < KinBellMath.STRING_RING_AT.length; k++) {
            // Exact tick match (throw ages 1 and 5), so each bell rings once per throw.
            if (pair.field_70173_aa == KinBellMath.STRING_RING_AT[k]) {
                bells.get(k).ring(npc);
            }
        }
    }

    /** Drop the tracking of casters in the unloading world. */
    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        if (event.getWorld() == null || event.getWorld().func_201670_d()) return;
        THROWS.keySet().removeIf(e -> e.field_70170_p == event.getWorld());
        STRING_BELLS.keySet().removeIf(e -> e.field_70170_p == event.getWorld());
    }

    /** Clear all tracking when the server stops. */
    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        THROWS.clear();
        STRING_BELLS.clear();
    }

    // -- string bells --------------------------------

    /** A caster's live laid string bells (dead ones pruned on read). */
    static List<KinBellEntities.BellChimeEntity> liveStringBells(LivingEntity npc) {
        List<KinBellEntities.BellChimeEntity> bells = STRING_BELLS.get(npc);
        // This fresh list is not stored, so a caller that adds to it must put it back.
        if (bells == null) return new ArrayList<>();
        // Pruning edits the stored list in place.
        bells.removeIf(b -> b == null || !b.func_70089_S());
        return bells;
    }

    /** Lay one string bell beside the target, opposite an existing one, grounded under its spot. */
    private static void layStringBell(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        List<KinBellEntities.BellChimeEntity> bells = liveStringBells(npc);
        if (bells.size() >= KinBellMath.MAX_STRING_BELLS) return;
        // The first bell takes a random side. The second takes the side opposite the first,
        // measured against the current line.
        int side = bells.isEmpty()
                ? (npc.func_70681_au().nextBoolean() ? 1 : -1)
                : -sideOf(npc, target, bells.get(0));
        Vector3d spot = KinBellMath.stringBellSpot(npc.func_213303_ch(), target.func_213303_ch(), side);
        // Probes downward from 2 blocks above the spot.
        double ground = AmeSenbonShower.groundBelow(npc.field_70170_p,
                spot.func_72441_c(0, 2, 0), npc);
        KinBellEntities.BellChimeEntity bell = KinBellEntities.BellChimeEntity.spawnStringBell(npc,
                new Vector3d(spot.field_72450_a, ground + 0.12, spot.field_72449_c));
        if (bell == null) return;
        bells.add(bell);
        // Needed when the list came back fresh from liveStringBells.
        STRING_BELLS.put(npc, bells);
    }

    /** Which side (+1 / -1) of the kin/target line {@code bell} sits on. */
    private static int sideOf(LivingEntity npc, LivingEntity target,
                              KinBellEntities.BellChimeEntity bell) {
        Vector3d toKin = npc.func_213303_ch().func_178788_d(target.func_213303_ch());
        Vector3d toBell = bell.anchor().func_178788_d(target.func_213303_ch());
        // Horizontal cross product, equal to 5.5·s for a bell laid with side s, so it reads back
        // the side it was laid with.
        double cross = -toKin.field_72449_c * toBell.field_72450_a + toKin.field_72450_a * toBell.field_72449_c;
        return cross >= 0 ? 1 : -1;
    }
}
