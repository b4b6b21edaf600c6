/*
 * Starts the two Magnet Release jutsu, Black Iron and Iron Sand Gathering Assault, for players and
 * for NPCs by adding their controlling entities to the caster's world. Player casts go through
 * JutsuCastContext.require, which also spends chakra and sets the cooldown. NPC casts skip chakra
 * and cooldown but check range themselves. Black Iron needs a valid look target before anything is
 * spent. The assault spends chakra first, takes an aim point stopped by blocks, and locks onto the
 * entity looked at, or else the nearest valid one near that point, or none.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.jutsuforge.KekkeiJutsuUpgradeService;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

public final class MagnetJutsuCastHelper {
public static final String BLACK_IRON_REQUIREMENT_ID = "magnet_black_iron";
public static final String GATHERING_ASSAULT_REQUIREMENT_ID = "magnet_iron_sand_gathering_assault";
public static final String BLACK_IRON_SELECTED_MOVE = "Black Iron";
public static final String GATHERING_ASSAULT_SELECTED_MOVE = "Iron Sand Gathering Assault";
public static final String BLACK_IRON_UNLOCK_ID = "iceeramen:black_iron_unlock";
public static final String GATHERING_ASSAULT_UNLOCK_ID = "iceeramen:iron_sand_gathering_assault_unlock";
public static final String MAGNET_RELEASE_UNLOCK_ID = "iceeramen:magnet_release";
public static final double BLACK_IRON_CHAKRA_COST = 45.0D;
public static final double GATHERING_ASSAULT_CHAKRA_COST = 75.0D;
public static final int BLACK_IRON_COOLDOWN_TICKS = 720;
public static final int GATHERING_ASSAULT_COOLDOWN_TICKS = 760;
public static final int BLACK_IRON_NPC_COOLDOWN_TICKS = 360;
public static final int GATHERING_ASSAULT_NPC_COOLDOWN_TICKS = 380;
public static final double BLACK_IRON_LOCK_RANGE = 20.0D;
public static final double GATHERING_ASSAULT_RANGE = 16.0D;

/**
 * Radius around the assault's aim point in which a target may be picked when no entity is looked
 * at directly.
 */
static final double ASSAULT_LOCK_ASSIST_RADIUS = 3.5D;

private MagnetJutsuCastHelper() {
}

public static boolean castBlackIron(JutsuCastContext castContext) {
    JutsuCastContext context = JutsuCastContext.require(castContext, "Black Iron cast", BLACK_IRON_REQUIREMENT_ID);
    ServerPlayerEntity player = context.getPlayer();
    LivingEntity target = RinneganJutsuCastHelper.findLookTarget(player, BLACK_IRON_LOCK_RANGE);
    // Checked before chakra is spent, so a cast with no valid target costs nothing and shows no
    // failure message.
    if (!isValidTarget(player, target)) {
        context.suppressFailureMessage();
        return false;
    }
    if (!context.spendChakra(BLACK_IRON_CHAKRA_COST))
        return false;

    MagnetJutsuEntities.BlackIronEntity projectile = new MagnetJutsuEntities.BlackIronEntity(
            MagnetJutsuEntities.BLACK_IRON, player.field_70170_p);
    // The tier is read once at cast time and passed to the projectile as an int value.
    int capturedTier = KekkeiJutsuUpgradeService.getEffectiveTier(player, BLACK_IRON_REQUIREMENT_ID);
    projectile.configure(player, target, context.getSlot(), capturedTier, true);
    player.field_70170_p.func_217376_c(projectile);
    projectile.playLaunch(player);
    // The cooldown is set only after the projectile is added and launched.
    context.setCooldown(BLACK_IRON_COOLDOWN_TICKS);
    return true;
}

public static boolean castGatheringAssault(JutsuCastContext castContext) {
    JutsuCastContext context = JutsuCastContext.require(castContext, "Iron Sand Gathering Assault cast",
            GATHERING_ASSAULT_REQUIREMENT_ID);
    ServerPlayerEntity player = context.getPlayer();
    // Chakra is spent before aiming, so this cast succeeds even with no target; the controller
    // then gets a null target along with the endpoint.
    if (!context.spendChakra(GATHERING_ASSAULT_CHAKRA_COST))
        return false;

    Vector3d endpoint = snapshotAimEndpoint(player, GATHERING_ASSAULT_RANGE);
    LivingEntity target = assaultLockTarget(player, endpoint);
    MagnetJutsuEntities.IronSandAssaultEntity controller = new MagnetJutsuEntities.IronSandAssaultEntity(
            MagnetJutsuEntities.IRON_SAND_ASSAULT, player.field_70170_p);
    controller.configure(player, endpoint, context.getSlot(), target);
    player.field_70170_p.func_217376_c(controller);
    context.setCooldown(GATHERING_ASSAULT_COOLDOWN_TICKS);
    return true;
}

public static boolean castBlackIronNpc(LivingEntity caster, LivingEntity target) {
    // NPC casts use slot 0 and spend no chakra or
    // cooldown here.
    if (!isValidTarget(caster, target) || caster.func_70068_e(target) > BLACK_IRON_LOCK_RANGE * BLACK_IRON_LOCK_RANGE)
        return false;
    MagnetJutsuEntities.BlackIronEntity projectile = new MagnetJutsuEntities.BlackIronEntity(
            MagnetJutsuEntities.BLACK_IRON, caster.field_70170_p);
    projectile.configure(caster, target, 0, KekkeiJutsuUpgradeService.getEffectiveTier(caster,
            BLACK_IRON_REQUIREMENT_ID), true);
    caster.field_70170_p.func_217376_c(projectile);
    projectile.playLaunch(caster);
    return true;
}

public static boolean castGatheringAssaultNpc(LivingEntity caster, LivingEntity target) {
    if (!isValidTarget(caster, target) || caster.func_70068_e(target) > GATHERING_ASSAULT_RANGE * GATHERING_ASSAULT_RANGE)
        return false;
    Vector3d origin = caster.func_174824_e(1.0F);
    // Aims at the target's mid-height rather than at its feet.
    Vector3d endpoint = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D);
    Vector3d offset = endpoint.func_178788_d(origin);
    // The range check above measures between positions, so the distance from the eye to the
    // target's centre can still exceed 16. In that case the endpoint is pulled back to 16 blocks
    // along the offset, with the look vector passed as safeNormalize's fallback.
    if (offset.func_189985_c() > GATHERING_ASSAULT_RANGE * GATHERING_ASSAULT_RANGE) {
        endpoint = origin.func_178787_e(KekkeiJutsuEntities.safeNormalize(offset, caster.func_70040_Z())
                .func_186678_a(GATHERING_ASSAULT_RANGE));
    }
    MagnetJutsuEntities.IronSandAssaultEntity controller = new MagnetJutsuEntities.IronSandAssaultEntity(
            MagnetJutsuEntities.IRON_SAND_ASSAULT, caster.field_70170_p);
    // NPC casts use slot 0 and pass the given target directly, with no assist search.
    controller.configure(caster, endpoint, 0, target);
    caster.field_70170_p.func_217376_c(controller);
    return true;
}

static LivingEntity assaultLockTarget(LivingEntity caster, Vector3d aim) {
    LivingEntity look = RinneganJutsuCastHelper.findLookTarget(caster, GATHERING_ASSAULT_RANGE);
    // A valid entity that is looked at directly wins, and the box search runs only otherwise.
    if (isValidTarget(caster, look))
        return look;
    LivingEntity best = null;
    // Starts at the squared assist radius of 12.25, so candidates in the box corners more than 3.5
    // from the aim point are never chosen.
    double bestDistance = ASSAULT_LOCK_ASSIST_RADIUS * ASSAULT_LOCK_ASSIST_RADIUS;
    for (LivingEntity candidate : MultipartCombatTargets.livingEntities(caster.field_70170_p,
            new AxisAlignedBB(aim, aim).func_186662_g(ASSAULT_LOCK_ASSIST_RADIUS), entity ->
                    entity != caster && isValidTarget(caster, entity))) {
        // Measured from each candidate's mid-height to the aim point.
        double distance = candidate.func_213303_ch().func_72441_c(0.0D, candidate.func_213302_cg() * 0.5D, 0.0D)
                .func_72436_e(aim);
        // Uses <=, so on equal distances the later candidate in iteration order wins. Null is
        // returned when no candidate is in range.
        if (distance <= bestDistance) {
            bestDistance = distance;
            best = candidate;
        }
    }
    return best;
}

static Vector3d snapshotAimEndpoint(LivingEntity caster, double range) {
    // A null caster or world, or a range that is non-finite or not positive, throws instead of
    // producing a point.
    if (caster == null || caster.field_70170_p == null || !Double.isFinite(range) || range <= 0.0D)
        throw new IllegalArgumentException("Magnet Release aim snapshot requires a valid caster and positive finite range.");
    Vector3d eye = caster.func_174824_e(1.0F);
    // +Z is the fallback direction handed to safeNormalize.
    Vector3d direction = KekkeiJutsuEntities.safeNormalize(caster.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
    Vector3d maximumEnd = eye.func_178787_e(direction.func_186678_a(range));
    BlockRayTraceResult hit = caster.field_70170_p.func_217299_a(new RayTraceContext(eye, maximumEnd,
        RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, caster));
    // Fluids are ignored. Example: range 16 with a wall 10 blocks ahead returns the block hit
    // point about 10 blocks out; open air returns the full 16-block point.
    return hit == null || hit.func_216346_c() == RayTraceResult.Type.MISS ? maximumEnd : hit.func_216347_e();
}

private static boolean isValidTarget(LivingEntity caster, LivingEntity target) {
    // Requires a living caster that is not removed and is in a server world, plus a target in the
    // same world, before deferring to KekkeiJutsuEntities.isValidTarget.
    return caster != null
            && caster.field_70170_p instanceof ServerWorld
            && caster.func_70089_S()
            && !caster.field_70128_L
            && target != null
            && target.field_70170_p == caster.field_70170_p
            && KekkeiJutsuEntities.isValidTarget(caster, target);
}
}
