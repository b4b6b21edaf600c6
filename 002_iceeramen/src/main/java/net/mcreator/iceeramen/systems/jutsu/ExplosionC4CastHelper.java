/*
 * Starts the Karura clone jutsu for players and NPCs, and routes recasts and forced ends to the
 * caster's active Karura entity. A player cast first tries a recast. Then it checks the start
 * rules and chakra, spawns the clone, and spends chakra and sets the cooldown only after the spawn
 * succeeds. An NPC cast passes its own checks, including at most one active Karura per caster
 * UUID, and only spawns the clone. Spawned clones are registered with ExplosionC4Entities, which
 * later recasts and `forceEnd` look up by the caster's UUID.
 */
package net.mcreator.iceeramen.systems.jutsu;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;

/** Casting, recasting and NPC casting of the C4 Karura clone. */
public final class ExplosionC4CastHelper {
    /** Sideways distance of the clone from the caster. */
    private static final double SIDE_OFFSET = 4.0D;

    private ExplosionC4CastHelper() {
    }

    /** Returns true only when the clone spawned, chakra was spent and the
     * cooldown was set. */
    public static boolean cast(JutsuCastContext context) {
        JutsuCastContext cast = JutsuCastContext.require(context, "C4 Karura cast", "explosion_c4_karura");
        ServerPlayerEntity player = cast.getPlayer();
        // A consumed recast ends the cast with no chakra spent and no cooldown set, and its
        // failure message is suppressed.
        if (detonateRecast(player, "explosion_c4_karura")) {
            cast.suppressFailureMessage();
            return false;
        }
        if (!ExplosionCasts.canStart(player, "explosion_c4_karura")) {
            return false;
        }
        // Affordability is checked before spawning. The actual spend happens only after the clone
        // exists.
        if (!JutsuCombatService.hasMoveChakra(player, 500.0D,
                "C4 Karura affordability")) {
            return false;
        }

        ServerWorld world = player.func_71121_q();
        LivingEntity target = StormReleaseCastHelper.acquireTarget(player, 32.0D);
        // Without a target within 32 blocks, the clone aims at the point the player looks at, up
        // to 32 blocks away.
        Vector3d aim = target != null ? target.func_213303_ch()
                : StormReleaseCastHelper.lookPoint(player, 32.0D);
        ExplosionC4CloneEntity clone = spawnClone(world, player, target, aim);
        if (clone == null) {
            player.func_146105_b(new StringTextComponent("There is no room for Karura here."), true);
            cast.suppressFailureMessage();
            return false;
        }
        if (!cast.spendChakra(500.0D)) {
            // If the spend fails after all, the spawned clone is removed so no free Karura stays
            // behind.
            clone.func_70106_y();
            return false;
        }
        cast.setCooldown(6000);
        return true;
    }

    /** Starts Karura for an NPC caster; returns true when the clone spawned. */
    public static boolean castNpc(ServerWorld world, ShinobiNpcEntity.CustomEntity caster,
            LivingEntity target) {
        // The caster and target must both be alive and in this world, the target must be hittable,
        // and the caster must be within 32 blocks of the target (squared, 1024). No other Karura
        // may be active for the caster. NPC casts spend no chakra and set no cooldown here.
        if (world == null || caster == null || target == null
                || !caster.func_70089_S() || !target.func_70089_S()
                || caster.field_70170_p != world || target.field_70170_p != world
                || !ExplosionBlasts.canHit(caster, target)
                || caster.func_70068_e(target) > 32.0D * 32.0D
                || ExplosionC4Entities.active(caster.func_110124_au()) != null)
            return false;
        return spawnClone(world, caster, target, target.func_213303_ch()) != null;
    }

    /** Handles a recast while Karura is active, as decided by
     * {@link ExplosionC4Rules#recast}. Returns true when the recast was consumed. */
    public static boolean detonateRecast(@Nullable LivingEntity caster, String jutsuId) {
        // Only server-side recasts of this jutsu id are handled. Anything else passes through to a
        // normal cast.
        if (caster == null || caster.field_70170_p.field_72995_K
                || !"explosion_c4_karura".equals(jutsuId))
            return false;
        Entity active = ExplosionC4Entities.active(caster.func_110124_au());
        ExplosionC4Rules.Recast action = ExplosionC4Rules.recast(
                active instanceof ExplosionC4HazeEntity,
                active instanceof ExplosionC4CloneEntity);
        if (action == ExplosionC4Rules.Recast.PASS)
            return false;
        // A swallowed recast is consumed without effect; only players get the notice.
        if (action == ExplosionC4Rules.Recast.SWALLOW) {
            if (caster instanceof ServerPlayerEntity)
                ((ServerPlayerEntity) caster).func_146105_b(
                        new StringTextComponent("Karura has not burst yet."), true);
            return true;
        }
        ((ExplosionC4HazeEntity) active).detonateEarly(caster);
        return true;
    }

    /** Fizzles this caster's active Karura. */
    public static void forceEnd(@Nullable LivingEntity caster) {
        if (caster == null || caster.field_70170_p.field_72995_K)
            return;
        ExplosionC4Entities.fizzle(caster.func_110124_au());
    }

    @Nullable
    private static ExplosionC4CloneEntity spawnClone(ServerWorld world, LivingEntity caster,
            @Nullable LivingEntity target, Vector3d targetPoint) {
        // Place the clone to the caster's right, on the ground there if that
        // spot is loaded; otherwise at the caster's feet.
        double yawRad = Math.toRadians(caster.field_70177_z);
        // At yaw 0 this gives forward (0, 0, 1) and right (-1, 0, 0), so the clone is placed 4
        // blocks toward -x.
        Vector3d forward = new Vector3d(-Math.sin(yawRad), 0.0D, Math.cos(yawRad));
        Vector3d right = new Vector3d(-forward.field_72449_c, 0.0D, forward.field_72450_a);
        Vector3d side = caster.func_213303_ch().func_178787_e(right.func_186678_a(SIDE_OFFSET));
        Double ground = world.func_175667_e(new BlockPos(side))
                ? ExplosionC4CloneEntity.groundY(world, side.field_72450_a,
                        caster.func_226278_cu_(), side.field_72449_c) : null;
        Vector3d feet = ground == null ? caster.func_213303_ch()
                : new Vector3d(side.field_72450_a, ground, side.field_72449_c);
        // Faces the clone at the aim point. A point 5 blocks toward +x gives atan2(-5, 0), or -90
        // degrees, and a point straight toward +z gives 0.
        float yaw = (float) Math.toDegrees(Math.atan2(-(targetPoint.field_72450_a - feet.field_72450_a),
                targetPoint.field_72449_c - feet.field_72449_c));
        int seed = world.field_73012_v.nextInt();
        ExplosionC4CloneEntity clone = new ExplosionC4CloneEntity(ExplosionC4Entities.CLONE, world);
        clone.configure(caster, feet, yaw, target, targetPoint, seed);
        // A clone the world refuses is neither tracked nor announced, and the null result tells
        // `cast` to report no room.
        if (!world.func_217376_c(clone))
            return null;
        ExplosionC4Entities.track(caster.func_110124_au(), clone);
        world.func_184148_a(null, caster.func_226277_ct_(), caster.func_226280_cw_(),
                caster.func_226281_cx_(), SoundEvents.field_187886_fs, SoundCategory.PLAYERS,
                1.4F, 0.7F);
        return clone;
    }

}
