package net.mcreator.iceeramen.client.render.obito;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.mcreator.iceeramen.systems.jutsu.KakashiKamuiCastHelper;
import net.mcreator.iceeramen.systems.jutsu.KakashiKamuiVortexEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side prediction of where the local player's vortices are drawn.
 *
 * {@link KakashiKamuiCastHelper#aim} is re-cast every frame; the predicted point eases toward
 * the aim point at a capped speed, frame-rate independently, and snaps onto it while it is
 * close to a locked target.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class KakashiVortexAim {

    /** Time constant of the exponential easing, in seconds. */
    private static final double SMOOTH_SECONDS = 0.03;
    /** Cap on how far the predicted point moves per second, in blocks. */
    private static final double MAX_SPEED_PER_SECOND = 160.0;

    /**
     * Keyed by vortex entity id. Holds only the local player's vortices, pruned every frame to
     * those still present.
     */
    private static final Map<Integer, Vector3d> PREDICTED = new HashMap<>();
    /**
     * Vortex id to the id of its last aim target, passed back into aim so a lock carries over
     * between frames.
     */
    private static final Map<Integer, Integer> LOCKED = new HashMap<>();
    /**
     * Zero until the first frame, which then gets dt 0.
     */
    private static long lastNanos;

    private KakashiVortexAim() {
    }

    /**
     * Where the vortex should be drawn: the predicted point, or the entity's render center
     * when none has been predicted yet.
     */
    public static Vector3d center(KakashiKamuiVortexEntity entity, float partialTicks) {
        Vector3d predicted = PREDICTED.get(entity.func_145782_y());
        return predicted != null ? predicted : entity.renderCenter(partialTicks);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderWorldLast(RenderWorldLastEvent event) {
        Minecraft minecraft = Minecraft.func_71410_x();
        ClientPlayerEntity player = minecraft.field_71439_g;
        // With no world or player there is nothing to track, so all state is dropped.
        if (minecraft.field_71441_e == null || player == null) {
            PREDICTED.clear();
            LOCKED.clear();
            return;
        }
        long now = System.nanoTime();
        // Clamped to 0.1 s, so a 2 s stall moves the point as if only 0.1 s had passed. dt 0
        // leaves an existing prediction unchanged.
        double dt = lastNanos == 0L ? 0.0 : Math.min(0.1, (now - lastNanos) / 1.0e9);
        lastNanos = now;
        float partialTicks = event.getPartialTicks();
        Set<Integer> live = new HashSet<>();
        for (Entity spawned : minecraft.field_71441_e.func_217416_b()) {
            if (!(spawned instanceof KakashiKamuiVortexEntity)) {
                continue;
            }
            KakashiKamuiVortexEntity vortex = (KakashiKamuiVortexEntity) spawned;
            if (vortex.ownerId() != player.func_145782_y()) {
                continue;
            }
            int id = vortex.func_145782_y();
            live.add(id);
            Vector3d predicted = PREDICTED.get(id);
            // The first frame of closing fixes the point; later frames reuse the stored one.
            if (vortex.isClosing()) {
                /* A closing vortex stays where it is. */
                if (predicted == null) {
                    predicted = vortex.renderCenter(partialTicks);
                }
            } else {
                Integer lockedId = LOCKED.get(id);
                // A lock whose entity can no longer be found by id is passed as null.
                Entity lock = lockedId == null ? null : minecraft.field_71441_e.func_73045_a(lockedId);
                KakashiKamuiCastHelper.Aim aim = KakashiKamuiCastHelper.aim(
                        player, player.func_174824_e(partialTicks), player.func_70676_i(partialTicks), lock);
                if (aim.target != null) {
                    LOCKED.put(id, aim.target.func_145782_y());
                } else {
                    LOCKED.remove(id);
                }
                Vector3d target = aim.point;
                // Snaps within 2.6 blocks of a locked target (squared distance 6.76).
                boolean lockedOn = aim.target != null && predicted != null
                        && predicted.func_72436_e(target) <= 2.6 * 2.6;
                // A first sighting starts on the aim point instead of easing in from elsewhere.
                if (predicted == null || lockedOn) {
                    predicted = target;
                } else {
                    predicted = step(predicted, target, dt);
                }
            }
            PREDICTED.put(id, predicted);
        }
        // Drops vortices that vanished or are not owned by the local player.
        PREDICTED.keySet().retainAll(live);
        LOCKED.keySet().retainAll(live);
    }

    /**
     * At dt 0.016 the eased fraction is 1 - e^(-0.533) ≈ 0.41 of the gap, capped at 160 × 0.016 =
     * 2.56 blocks. dt 0 returns from unchanged.
     */
    static Vector3d step(Vector3d from, Vector3d to, double dt) {
        Vector3d delta = to.func_178788_d(from);
        Vector3d eased = delta.func_186678_a(1.0 - Math.exp(-dt / SMOOTH_SECONDS));
        double length = Math.sqrt(eased.func_189985_c());
        double cap = MAX_SPEED_PER_SECOND * dt;
        // The length check avoids dividing by zero when from equals to.
        if (length > cap && length > 0.0) {
            eased = eased.func_186678_a(cap / length);
        }
        return from.func_178787_e(eased);
    }

    /** Forget all tracked vortices when the client world unloads. */
    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        // Only client-side world unloads clear the maps.
        if (event.getWorld() != null && event.getWorld().func_201670_d()) {
            PREDICTED.clear();
            LOCKED.clear();
        }
    }
}
