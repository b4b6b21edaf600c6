/*
 * Lets a Kamui user swallow hostile area jutsu. On each call, tick gathers every supported field
 * touching the sphere, skips those isHostile rejects, and adds one to a per-field counter in a
 * Tracker owned by the caller. When a counter reaches ABSORB_TICKS, the field's absorb action runs
 * and a swallow cue plays. fieldsTouching wraps four jutsu kinds into Field records, each with its
 * own contact test: ink flush casts, deep forest boundaries, ice mirrors and wood locking walls.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

/**
 * Kamui absorption of hostile area jutsu: a field that stays in contact with
 * the Kamui sphere for ABSORB_TICKS ticks is ended by its own cleanup.
 */
final class KamuiFieldAbsorption {
    /**
     * At one tick call per game tick, 40 calls are two seconds at the standard 20 ticks per
     * second.
     */
    static final int ABSORB_TICKS = 40;
    static final double TELEPORT_RADIUS = 2.0D;

    static final class Tracker {
        /**
         * Entries are removed only when their field is absorbed; a field that stops touching keeps
         * its count.
         */
        private final Map<UUID, Integer> held = new HashMap<>();

        /**
         * A field never counted reads as 0.
         */
        int heldTicks(UUID field) {
            Integer ticks = held.get(field);
            return ticks == null ? 0 : ticks;
        }
    }

    /**
     * Pairs a field's identity and owner with the action that ends it; tick never reads name.
     */
    static final class Field {
        final UUID id;
        @Nullable final UUID ownerId;
        final String name;
        private final Runnable absorb;

        Field(UUID id, @Nullable UUID ownerId, String name, Runnable absorb) {
            this.id = id;
            this.ownerId = ownerId;
            this.name = name;
            this.absorb = absorb;
        }
    }

    private KamuiFieldAbsorption() {}

    static int tick(ServerWorld world, LivingEntity kamuiUser, Vector3d center, double radius, Tracker tracker) {
        int absorbed = 0;
        for (Field field : fieldsTouching(world, center, radius)) {
            if (!isHostile(world, kamuiUser, field.ownerId)) continue;
            // merge starts a new field at 1 and adds 1 otherwise, so the 40th touching call
            // returns 40 and triggers absorption. The entry is then removed, so a field still
            // present on the next call counts again from 1.
            int held = tracker.held.merge(field.id, 1, Integer::sum);
            if (held < ABSORB_TICKS) continue;
            tracker.held.remove(field.id);
            field.absorb.run();
            KamuiRift.swallowCue(world, center, 1.4F);
            absorbed++;
        }
        return absorbed;
    }

    static boolean isHostile(ServerWorld world, LivingEntity kamuiUser, @Nullable UUID ownerId) {
        // A null owner counts as hostile, and the user's own fields never do. The owner is looked
        // up in this world, then among the server's players. An owner that can't be found, or
        // isn't a LivingEntity, is hostile; otherwise JutsuRadialCombat decides.
        if (ownerId == null) return true;
        if (ownerId.equals(kamuiUser.func_110124_au())) return false;
        Entity owner = world.func_217461_a(ownerId);
        if (owner == null && world.func_73046_m() != null) {
            owner = world.func_73046_m().func_184103_al().func_177451_a(ownerId);
        }
        return !(owner instanceof LivingEntity)
                || !JutsuRadialCombat.isFriendlyOrProtectedByCombatRelation(kamuiUser, (LivingEntity) owner);
    }

    static List<Field> fieldsTouching(ServerWorld world, Vector3d center, double radius) {
        List<Field> fields = new ArrayList<>();
        for (SaiInkFlushEntity ink : SaiInkFlushSystem.castsTouchingSphere(world, center, radius)) {
            // Ink flush casts are ended by calling func_70106_y on the cast entity.
            fields.add(new Field(ink.func_110124_au(), ink.getJutsuOwnerUuid(), "Ink Flush",
                    ink::func_70106_y));
        }
        for (DeepForestAreaControlSystem.BoundarySnapshot forest
                : DeepForestAreaControlSystem.getActiveBoundaries(world)) {
            if (!touchesForest(forest.getAnchor(), forest.getRadius(), center, radius)) continue;
            // The controller entity is looked up again when the field is absorbed.
            UUID controller = forest.getControllerId();
            fields.add(new Field(controller, forest.getOwnerId(), "Deep Forest Emergence",
                    () -> {
                        Entity entity = world.func_217461_a(controller);
                        if (entity instanceof DeepForestEmergenceEntities.DeepForestEmergenceEntity)
                            ((DeepForestEmergenceEntities.DeepForestEmergenceEntity) entity).terminateImmediately();
                        else if (entity != null) entity.func_70106_y();
                    }));
        }
        // Mirrors count only when the sphere reaches their interior.
        AxisAlignedBB sphereBox = new AxisAlignedBB(center, center).func_186662_g(radius);
        // sphereBox is the sphere's bounding cube (centre ± radius). It serves both as the mirror
        // query region and as the box for the interior test, with a zero margin.
        for (IceJutsuEntities.DemonicIceMirrorsEntity mirrors : DemonicIceMirrorRegistry.findPotential(world, sphereBox)) {
            if (!mirrors.field_70128_L && DemonicIceMirrorShellGeometry.intersectsInterior(
                    mirrors.getMirrorCenterVec(), sphereBox, 0.0D)) {
                fields.add(new Field(mirrors.func_110124_au(), mirrors.getJutsuOwnerUuid(),
                        "Demonic Ice Mirrors", mirrors::cancelByAreaSuppression));
            }
        }
        double wallReach = 10.374D + radius;
        // Walls are searched in the sphere box grown by a further 10.374 + radius on each side.
        // Candidates must not have field_70128_L set, must have a committed cast, and must have a
        // wall state other than 2.
        for (YamatoWoodLockingWallEntities.WoodLockingWallEntity wall : world.func_175647_a(
                YamatoWoodLockingWallEntities.WoodLockingWallEntity.class,
                sphereBox.func_186662_g(wallReach),
                candidate -> !candidate.field_70128_L && candidate.isCastCommitted() && candidate.getWallState() != 2)) {
            if (touchesDome(wall.getWallCenterVec(), 4.746D,
                    5.628D, center, radius)) {
                fields.add(new Field(wall.func_110124_au(), wall.getJutsuOwnerUuid(),
                        "Wood Locking Wall", () -> wall.cancelImmediately(true)));
            }
        }
        return fields;
    }

    /** Cylinder around the anchor, from 4 below to 20 above it, tested against the sphere. */
    static boolean touchesForest(Vector3d anchor, double forestRadius, Vector3d center, double radius) {
        // Measures the distance from the sphere centre to the closest point of the finite
        // cylinder, combining the horizontal excess beyond forestRadius with the vertical excess
        // beyond the band. Example: anchor (0, 64, 0), forestRadius 10, centre (12, 90, 0), radius
        // 7. Then outside = 2, top = 84, dy = 6, and 4 + 36 = 40 ≤ 49, so it touches.
        double dx = center.field_72450_a - anchor.field_72450_a;
        double dz = center.field_72449_c - anchor.field_72449_c;
        double outside = Math.max(0.0D, Math.sqrt(dx * dx + dz * dz) - forestRadius);
        double bottom = anchor.field_72448_b - 4.0D;
        double top = anchor.field_72448_b + 20.0D;
        double dy = center.field_72448_b < bottom ? bottom - center.field_72448_b
                : center.field_72448_b > top ? center.field_72448_b - top : 0.0D;
        return outside * outside + dy * dy <= radius * radius;
    }

    /** Upper half-ellipsoid dome, grown by the sphere radius on each axis. */
    static boolean touchesDome(Vector3d domeCenter, double domeRadius, double domeHeight,
            Vector3d center, double radius) {
        double dy = center.field_72448_b - domeCenter.field_72448_b;
        // Centres more than radius below the dome base are rejected. Between there and the base,
        // up is 0, so only the horizontal term decides. Example: domeRadius 4.746 and radius 2
        // give horizontal 6.746; a centre 6 away at base height gives 36/45.5 ≈ 0.79 ≤ 1, so it
        // touches.
        if (dy < -radius) return false;
        double dx = center.field_72450_a - domeCenter.field_72450_a;
        double dz = center.field_72449_c - domeCenter.field_72449_c;
        double horizontal = domeRadius + radius;
        double vertical = domeHeight + radius;
        double up = Math.max(0.0D, dy);
        return (dx * dx + dz * dz) / (horizontal * horizontal)
                + (up * up) / (vertical * vertical) <= 1.0D;
    }
}
