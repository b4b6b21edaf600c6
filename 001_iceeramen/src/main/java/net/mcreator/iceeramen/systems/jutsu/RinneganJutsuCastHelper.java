/*
 * Server-side casting for three Rinnegan techniques: a Rinnegan on/off toggle, a targeted
 * Universal Pull and an area Almighty Push. Player casts go through a JutsuCastContext in a fixed
 * order: check authority, find the target and anchor where needed, spend chakra through the
 * context, spawn a controller entity, then set the cooldown only on success. If the spawn fails,
 * the effective chakra cost is refunded. NPC casts skip chakra and cooldown and call the same
 * spawn helpers. The spawn helpers throw IllegalArgumentException on bad input, so every caller
 * validates first and turns those cases into a false return.
 */
package net.mcreator.iceeramen.systems.jutsu;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.progression.DojutsuStateSystem;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementHelper;
import net.mcreator.iceeramen.systems.progression.JutsuTreeSystem;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.ProjectileHelper;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;

public final class RinneganJutsuCastHelper {
    public static final String RINNEGAN_REQUIREMENT_ID = "rinnegan";
    public static final String UNIVERSAL_PULL_REQUIREMENT_ID = "rinnegan_universal_pull";
    public static final String ALMIGHTY_PUSH_REQUIREMENT_ID = "rinnegan_almighty_push";

    public static final String RINNEGAN_UNLOCK_ID = "iceeramen:rinnegan_unlock";
    public static final String UNIVERSAL_PULL_UNLOCK_ID = "iceeramen:rinnegan_universal_pull_unlock";
    public static final String ALMIGHTY_PUSH_UNLOCK_ID = "iceeramen:rinnegan_almighty_push_unlock";
    public static final double RINNEGAN_ACTIVATION_COST = 0.0D;
    public static final int RINNEGAN_COOLDOWN_TICKS = 80;
    public static final double UNIVERSAL_PULL_CHAKRA_COST = 150.0D;
    public static final int UNIVERSAL_PULL_COOLDOWN_TICKS = 240;
    /**
     * The range is in blocks and is also accepted by findLookTarget, which rejects anything above
     * 64. The NPC path compares squared distance, so the limit there is 28 * 28 = 784.
     */
    public static final double UNIVERSAL_PULL_RANGE = 28.0D;
    public static final double ALMIGHTY_PUSH_CHAKRA_COST = 250.0D;
    public static final int ALMIGHTY_PUSH_COOLDOWN_TICKS = 400;
    public static final float ALMIGHTY_PUSH_DAMAGE = 60.0F;
    public static final double ALMIGHTY_PUSH_HORIZONTAL_KNOCKBACK = 1.65D;
    public static final double ALMIGHTY_PUSH_VERTICAL_KNOCKBACK = 0.45D;

    private RinneganJutsuCastHelper() {
    }

    /**
     * An already active Rinnegan is switched off and returns true without any chakra or
     * requirement check. Activation needs canUse, then the requirement's own chakra cost, not
     * RINNEGAN_ACTIVATION_COST.
     */
    public static boolean toggleRinnegan(JutsuCastContext context) {
        JutsuCastContext castContext =
            JutsuCastContext.require(context, "Rinnegan cast", RINNEGAN_REQUIREMENT_ID);
        ServerPlayerEntity player = castContext.getPlayer();
        if (DojutsuStateSystem.isRinneganActive(player)) {
            DojutsuStateSystem.deactivateDojutsu(player, RINNEGAN_REQUIREMENT_ID, true);
            return true;
        }
        if (!JutsuRequirementHelper.canUse(player, RINNEGAN_REQUIREMENT_ID, true)) {
            return false;
        }
        if (!JutsuCombatService.spendModernChakra(player, castContext.getRequirement().getChakraCost())) {
            player.func_146105_b(new StringTextComponent("Not enough chakra."), false);
            return false;
        }
        // Other dojutsu are deactivated before activation, so the Rinnegan ends up as the only
        // active one. The cooldown sent afterwards is 0, 0 for the cast slot.
        DojutsuStateSystem.deactivateAllDojutsuExcept(player, RINNEGAN_REQUIREMENT_ID, true);
        DojutsuStateSystem.activateDojutsu(player, RINNEGAN_REQUIREMENT_ID);
        IceeMenuNetwork.sendCombatCooldown(
            player, castContext.getSlot(), 0, 0);
        JutsuSoundHelper.playSharinganEquip(player);
        return true;
    }

    /**
     * Authority, target and anchor are all checked before any chakra is spent, so a cast with no
     * visible target costs nothing.
     */
    public static boolean castUniversalPull(JutsuCastContext context) {
        JutsuCastContext castContext =
            JutsuCastContext.require(context, "Universal Pull cast", UNIVERSAL_PULL_REQUIREMENT_ID);
        ServerPlayerEntity player = castContext.getPlayer();
        if (!retainsUniversalPullAuthority(player)) {
            player.func_146105_b(new StringTextComponent(
                "Universal Pull requires an active, unlocked Rinnegan."), false);
            // A specific message was already sent, so the context's generic failure message is
            // turned off. A null anchor fails without any message.
            castContext.suppressFailureMessage();
            return false;
        }
        LivingEntity target = findLookTarget(player, UNIVERSAL_PULL_RANGE);
        if (target == null) {
            player.func_146105_b(new StringTextComponent("Universal Pull requires a visible target."), false);
            castContext.suppressFailureMessage();
            return false;
        }
        Vector3d anchor = RinneganJutsuEntities.UniversalPullEntity.resolveUniversalPullAnchor(player, target);
        if (anchor == null) {
            castContext.suppressFailureMessage();
            return false;
        }
        // The effective cost is read before spendChakra so that, if the spawn fails, the refund
        // matches what was deducted.
        double spentChakra =
            JutsuCombatService.getEffectiveMoveChakraCost(player, UNIVERSAL_PULL_CHAKRA_COST);
        if (!castContext.spendChakra(UNIVERSAL_PULL_CHAKRA_COST)) {
            return false;
        }
        if (spawnUniversalPull(player, target, anchor, player.func_70681_au().nextInt()) == null) {
            JutsuCombatService.restorePlayerRawChakra(player, spentChakra, "Universal Pull failed-spawn refund");
            return false;
        }
        // The cooldown is set only after the controller entity was actually added to the world.
        castContext.setCooldown(UNIVERSAL_PULL_COOLDOWN_TICKS);
        return true;
    }

    public static boolean castAlmightyPush(JutsuCastContext context) {
        JutsuCastContext castContext =
            JutsuCastContext.require(context, "Almighty Push cast", ALMIGHTY_PUSH_REQUIREMENT_ID);
        ServerPlayerEntity player = castContext.getPlayer();
        if (!retainsAlmightyPushAuthority(player)) {
            player.func_146105_b(new StringTextComponent(
                "Almighty Push requires an active, unlocked Rinnegan."), false);
            castContext.suppressFailureMessage();
            return false;
        }
        // This follows the same spend-then-refund pattern as Universal Pull, but needs no target
        // or anchor.
        double spentChakra = JutsuCombatService.getEffectiveMoveChakraCost(player, ALMIGHTY_PUSH_CHAKRA_COST);
        if (!castContext.spendChakra(ALMIGHTY_PUSH_CHAKRA_COST)) {
            return false;
        }
        if (spawnAlmightyPush(player, player.func_70681_au().nextInt()) == null) {
            JutsuCombatService.restorePlayerRawChakra(player, spentChakra, "Almighty Push failed-spawn refund");
            return false;
        }
        castContext.setCooldown(ALMIGHTY_PUSH_COOLDOWN_TICKS);
        return true;
    }

    /**
     * NPC casts check target validity, the squared range and line of effect between the two
     * func_174824_e(1.0F) points up front. A bad target returns false here instead of reaching the
     * throwing checks in spawnUniversalPull. No chakra or cooldown applies.
     */
    public static boolean castUniversalPullNpc(LivingEntity caster, LivingEntity target) {
        if (!isServerCaster(caster) || !RinneganJutsuEntities.isValidTarget(caster, target)
            || caster.func_70068_e(target) > UNIVERSAL_PULL_RANGE * UNIVERSAL_PULL_RANGE
            || !RinneganJutsuEntities.hasLineOfEffect(
                caster.field_70170_p, caster, caster.func_174824_e(1.0F), target.func_174824_e(1.0F))) {
            return false;
        }
        Vector3d anchor = RinneganJutsuEntities.UniversalPullEntity.resolveUniversalPullAnchor(caster, target);
        if (anchor == null) {
            return false;
        }
        return spawnUniversalPull(caster, target, anchor, caster.func_70681_au().nextInt()) != null;
    }

    public static boolean castAlmightyPushNpc(LivingEntity caster) {
        if (!isServerCaster(caster)) {
            return false;
        }
        // A non-player server caster always passes retainsAlmightyPushAuthority. A
        // ServerPlayerEntity passed here must still meet the player checks, or spawnAlmightyPush
        // throws.
        return spawnAlmightyPush(caster, caster.func_70681_au().nextInt()) != null;
    }

    @Nullable
    static RinneganJutsuEntities.UniversalPullEntity spawnUniversalPull(
        LivingEntity caster, LivingEntity target, Vector3d anchor, int seed) {
        // Any failed precondition throws, while a world that refuses the entity only yields null.
        // Callers therefore tell misuse apart from a normal spawn failure.
        if (!isServerCaster(caster) || !retainsUniversalPullAuthority(caster)
            || !RinneganJutsuEntities.isValidTarget(caster, target)
            || !RinneganJutsuEntities.UniversalPullEntity.isUniversalPullAnchorUsable(caster, target, anchor)) {
            throw new IllegalArgumentException("Universal Pull requires a valid server caster, target, and anchor.");
        }
        RinneganJutsuEntities.UniversalPullEntity controller =
            new RinneganJutsuEntities.UniversalPullEntity(RinneganJutsuEntities.UNIVERSAL_PULL, caster.field_70170_p);
        controller.configure(caster, target, anchor, seed);
        // A refused controller goes through func_70106_y before returning null, and the start
        // presentation runs only for controllers that were added.
        if (!caster.field_70170_p.func_217376_c(controller)) {
            controller.func_70106_y();
            return null;
        }
        RinneganJutsuPresentation.onUniversalPullStarted(caster);
        return controller;
    }

    @Nullable
    static RinneganJutsuEntities.AlmightyPushEntity spawnAlmightyPush(LivingEntity caster, int seed) {
        // An unauthorized caster is a programming error, not a soft failure.
        if (!retainsAlmightyPushAuthority(caster)) {
            throw new IllegalArgumentException("Almighty Push requires a valid authorized server caster.");
        }
        RinneganJutsuEntities.AlmightyPushEntity controller =
            new RinneganJutsuEntities.AlmightyPushEntity(
                RinneganJutsuEntities.ALMIGHTY_PUSH, caster.field_70170_p);
        // The push is anchored at the caster's func_213303_ch position at cast time. The seed
        // callers pass is a fresh nextInt from the caster's random source.
        controller.configure(caster, caster.func_213303_ch(), seed);
        if (!caster.field_70170_p.func_217376_c(controller)) {
            controller.func_70106_y();
            return null;
        }
        RinneganJutsuPresentation.onAlmightyPushStarted(caster, controller);
        return controller;
    }

    @Nullable
    public static LivingEntity findLookTarget(LivingEntity caster, double maxRange) {
        // A non-server caster or a range that is NaN, infinite, zero or below, or above 64 gives
        // null before any ray trace.
        if (!isServerCaster(caster) || !Double.isFinite(maxRange) || maxRange <= 0.0D
            || maxRange > 64.0D) {
            return null;
        }
        World world = caster.field_70170_p;
        Vector3d start = caster.func_174824_e(1.0F);
        // If the func_70040_Z vector can't be normalized, the direction falls back to +Z (0, 0,
        // 1).
        Vector3d direction = ChidoriTechniqueSupport.safeNormalize(
            caster.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
        Vector3d maximumEnd = start.func_178787_e(direction.func_186678_a(maxRange));
        BlockRayTraceResult blockHit = world.func_217299_a(new RayTraceContext(
            start, maximumEnd, RayTraceContext.BlockMode.COLLIDER,
            RayTraceContext.FluidMode.NONE, caster));
        // Blocks are traced first, using collider shapes and ignoring fluids. A block hit shortens
        // the ray, so entities behind a wall are never searched.
        Vector3d end = blockHit != null && blockHit.func_216346_c() != RayTraceResult.Type.MISS
            ? blockHit.func_216347_e() : maximumEnd;
        // The search box is the caster's box stretched along the look direction by the ray length,
        // then grown by 1.5 on every side. For example, with range 28 and no block hit, the box
        // extends 28 blocks forward plus a 1.5 margin.
        AxisAlignedBB search = caster.func_174813_aQ()
            .func_216361_a(direction.func_186678_a(start.func_72438_d(end)))
            .func_186662_g(1.5D);
        EntityRayTraceResult hit = ProjectileHelper.func_221269_a(
            world, caster, start, end, search,
            entity -> entity instanceof LivingEntity
                && RinneganJutsuEntities.isValidTarget(caster, (LivingEntity) entity));
        if (hit == null || !(hit.func_216348_a() instanceof LivingEntity)) {
            return null;
        }
        LivingEntity target = (LivingEntity) hit.func_216348_a();
        // Even an entity hit along the ray is dropped unless hasLineOfEffect also holds from the
        // start point to the target's func_174824_e(1.0F) point.
        return RinneganJutsuEntities.hasLineOfEffect(world, caster, start, target.func_174824_e(1.0F))
            ? target : null;
    }

    static boolean retainsUniversalPullAuthority(LivingEntity caster) {
        // Only server players are checked against dojutsu state and unlocks; other casters pass.
        if (!isServerCaster(caster)) {
            return false;
        }
        if (!(caster instanceof ServerPlayerEntity)) {
            return true;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) caster;
        // A player needs all four: an active Rinnegan, the base Rinnegan unlock, the technique's
        // unlock and its tree node. Losing any of them between cast and spawn makes the spawn
        // helper throw.
        return DojutsuStateSystem.isRinneganActive(player)
            && JutsuRequirementHelper.hasUnlock(player, RINNEGAN_UNLOCK_ID)
            && JutsuRequirementHelper.hasUnlock(player, UNIVERSAL_PULL_UNLOCK_ID)
            && JutsuTreeSystem.isRequirementNodeUnlocked(player, UNIVERSAL_PULL_REQUIREMENT_ID);
    }

    /**
     * This mirrors retainsUniversalPullAuthority, with the Almighty Push unlock and tree node in
     * place of Universal Pull's.
     */
    static boolean retainsAlmightyPushAuthority(LivingEntity caster) {
        if (!isServerCaster(caster)) {
            return false;
        }
        if (!(caster instanceof ServerPlayerEntity)) {
            return true;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) caster;
        return DojutsuStateSystem.isRinneganActive(player)
            && JutsuRequirementHelper.hasUnlock(player, RINNEGAN_UNLOCK_ID)
            && JutsuRequirementHelper.hasUnlock(player, ALMIGHTY_PUSH_UNLOCK_ID)
            && JutsuTreeSystem.isRequirementNodeUnlocked(player, ALMIGHTY_PUSH_REQUIREMENT_ID);
    }

    private static boolean isServerCaster(LivingEntity caster) {
        // Every method here except toggleRinnegan reaches this check, directly or through an
        // authority method, before changing any game state. A null caster, a null world or a world
        // with field_72995_K set all fail it.
        return caster != null && caster.field_70170_p != null
            && !caster.field_70170_p.field_72995_K && caster.func_70089_S()
            && !caster.field_70128_L && !caster.func_175149_v();
    }
}
