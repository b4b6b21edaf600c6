/*
 * Carries out two cast actions: toggling an Iburi smoke form entity and firing a smoke fist from
 * it. The active form's entity id is kept in the player's persistent NBT under one key.
 * getActiveSmokeForm resolves that id in the player's world and discards stale ids, and the
 * toggle, arm and force-end paths all start from it. A smoke fist cast first arms the form, then
 * looks for a target along a direct ray within 5 blocks and falls back to a cone search. A found
 * target whose fist is consumed takes 12 damage with its hurt timer reset.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;
import java.util.Optional;

import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

/**
 * Iburi smoke form and smoke fist cast actions.
 */
public final class IburiJutsuCastHelper {

    /**
     * Jutsu requirement id used by the smoke form toggle.
     */
    public static final String SMOKE_FORM_REQUIREMENT_ID = "iburi_smoke_form";
    /**
     * Jutsu requirement id used by the smoke fist active ability.
     */
    public static final String SMOKE_FIST_REQUIREMENT_ID = "iburi_smoke_fist";

    /**
     * Holds the active form's entity id, always positive when present; an absent key means no
     * active form.
     */
    private static final String ACTIVE_SMOKE_FORM_KEY = "iceeramen_active_iburi_smoke_form";
    private static final int TAG_ANY_NUMERIC = 99;
    /**
     * Reach of the instant fist in blocks; the direct and cone searches both measure from the eye
     * point.
     */
    private static final double SMOKE_FIST_INSTANT_RANGE = 5.0D;
    private static final double SMOKE_FIST_DIRECT_GROW = 0.8D;
    private static final double SMOKE_FIST_CONE_GROW = 1.4D;
    /**
     * Limit in radians, since it is compared with Math.acos output; about 47 degrees off the look
     * direction.
     */
    private static final double SMOKE_FIST_MAX_ANGLE = 0.82D;

    private IburiJutsuCastHelper() {
    }

    /**
     * Stops the active smoke form, or spends chakra and spawns a new one.
     */
    public static boolean toggleSmokeForm(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(context, "Iburi Smoke Form cast",
                SMOKE_FORM_REQUIREMENT_ID);
        ServerPlayerEntity player = castContext.getPlayer();

        IburiJutsuEntities.IburiSmokeFormEntity active = getActiveSmokeForm(player);
        // With a form already up, the cast is a stop request: no chakra is spent and the result is
        // whatever requestStop returns.
        if (active != null) {
            return active.requestStop(false);
        }

        // Chakra is paid before other modes are cleared, so a failed payment leaves the player's
        // other modes untouched.
        if (!castContext.spendChakra(castContext.getRequirement().getChakraCost())) {
            return false;
        }
        JutsuCombatService.clearOtherActiveModes(player, SMOKE_FORM_REQUIREMENT_ID);

        IburiJutsuEntities.IburiSmokeFormEntity smoke = new IburiJutsuEntities.IburiSmokeFormEntity(
                IburiJutsuEntities.IBURI_SMOKE_FORM, player.field_70170_p);
        // The form is configured with owner, slot and requirement id before it is added to the
        // world, and its id is stored afterwards so later lookups can resolve it.
        smoke.configure(player, castContext.getSlot(), castContext.getRequirement().getId());
        player.field_70170_p.func_217376_c(smoke);
        setActiveSmokeForm(player, smoke);
        return true;
    }

    /**
     * Performs the smoke fist cast.
     */
    public static boolean armSmokeFist(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(context, "Iburi Smoke Fist cast",
                SMOKE_FIST_REQUIREMENT_ID);
        ServerPlayerEntity player = castContext.getPlayer();
        IburiJutsuEntities.IburiSmokeFormEntity active = getActiveSmokeForm(player);
        // A dissolving form, an already armed fist or a locked fist all reject the cast before any
        // chakra is spent.
        if (active == null || active.isDissolving() || active.isSmokeFistArmed()
                || active.isSmokeFistLocked()) {
            return false;
        }
        if (!castContext.spendChakra(castContext.getRequirement().getChakraCost())) {
            return false;
        }
        // Arming happens before the target search, so if nothing is in reach the fist stays armed
        // and a later melee hit can consume it in the status system.
        active.armSmokeFist();

        LivingEntity target = findSmokeFistTarget(player);
        if (target != null && active.consumeSmokeFist(target)) {
            applySmokeFistImpactDamage(player, target);
        }
        // The cooldown starts whether or not the instant search hit anything.
        castContext.setCooldown(castContext.getRequirement().getCooldownTicks());
        return true;
    }

    /**
     * Forces the active smoke form to stop.
     */
    public static boolean forceEndSmokeForm(ServerPlayerEntity player) {
        IburiJutsuEntities.IburiSmokeFormEntity active = getActiveSmokeForm(player);
        // The true flag marks a forced stop, unlike the toggle path's false.
        return active != null && active.requestStop(true);
    }

    /**
     * Forces the active smoke form to stop unless the allowed requirement is the smoke form itself.
     */
    public static boolean forceEndSmokeFormUnless(ServerPlayerEntity player,
                                                  String allowedRequirementId) {
        // When the smoke form itself is the allowed requirement, nothing is stopped and false is
        // returned.
        if (SMOKE_FORM_REQUIREMENT_ID.equals(allowedRequirementId)) {
            return false;
        }
        return forceEndSmokeForm(player);
    }

    /**
     * Finds the active smoke form owned by a player.
     */
    public static IburiJutsuEntities.IburiSmokeFormEntity getActiveSmokeForm(LivingEntity owner) {
        // Non-server-player owners and entities without a world always yield null without touching
        // stored data.
        if (!(owner instanceof ServerPlayerEntity) || owner.field_70170_p == null) {
            return null;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) owner;
        int entityId = getStoredActiveSmokeFormId(player, "Iburi Smoke Form active lookup");
        if (entityId == 0) {
            return null;
        }
        Entity entity = player.field_70170_p.func_73045_a(entityId);
        if (entity instanceof IburiJutsuEntities.IburiSmokeFormEntity && entity.func_70089_S()) {
            IburiJutsuEntities.IburiSmokeFormEntity smoke = (IburiJutsuEntities.IburiSmokeFormEntity) entity;
            // A dissolving form counts as absent, but its id stays stored.
            return smoke.isDissolving() ? null : smoke;
        }
        // Any stored id that no longer resolves to a live smoke form is removed, so a despawned
        // form reads as absent from then on.
        player.getPersistentData().func_82580_o(ACTIVE_SMOKE_FORM_KEY);
        return null;
    }

    static void clearSmokeForm(LivingEntity owner, IburiJutsuEntities.IburiSmokeFormEntity smoke) {
        if (!(owner instanceof ServerPlayerEntity) || smoke == null) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) owner;
        // Clearing happens only when the stored id matches this form, so an older form being
        // removed cannot erase a newer form's record.
        if (getStoredActiveSmokeFormId(player, "Iburi Smoke Form active state") == smoke.func_145782_y()) {
            player.getPersistentData().func_82580_o(ACTIVE_SMOKE_FORM_KEY);
        }
    }

    private static void setActiveSmokeForm(ServerPlayerEntity player,
                                           IburiJutsuEntities.IburiSmokeFormEntity smoke) {
        // Throws instead of returning, so an unspawnable state surfaces immediately rather than
        // leaving a half-recorded form.
        requireServerPlayer(player, "Iburi Smoke Form active state");
        if (smoke == null) {
            throw new IllegalArgumentException("Iburi Smoke Form active state requires a smoke entity.");
        }
        setStoredActiveSmokeFormId(player, smoke.func_145782_y(), "Iburi Smoke Form active state");
    }

    private static int getStoredActiveSmokeFormId(ServerPlayerEntity player, String source) {
        requireServerPlayer(player, source);
        CompoundNBT data = player.getPersistentData();
        // A missing key reads as 0, which callers treat as no form. A present but non-numeric or
        // non-positive value throws, so corrupted data is not silently read as empty.
        if (!data.func_74764_b(ACTIVE_SMOKE_FORM_KEY)) {
            return 0;
        }
        if (!data.func_150297_b(ACTIVE_SMOKE_FORM_KEY, TAG_ANY_NUMERIC)) {
            throw new IllegalStateException(source + " must store a numeric entity id.");
        }
        int entityId = data.func_74762_e(ACTIVE_SMOKE_FORM_KEY);
        if (entityId <= 0) {
            throw new IllegalStateException(source + " contains invalid entity id " + entityId + ".");
        }
        return entityId;
    }

    private static void setStoredActiveSmokeFormId(ServerPlayerEntity player, int entityId,
                                                   String source) {
        requireServerPlayer(player, source);
        if (entityId <= 0) {
            throw new IllegalArgumentException(source + " requires a positive entity id, received "
                    + entityId + ".");
        }
        player.getPersistentData().func_74768_a(ACTIVE_SMOKE_FORM_KEY, entityId);
    }

    private static void requireServerPlayer(ServerPlayerEntity player, String source) {
        // Rejects a null player, a player without a world, or a player whose world has
        // field_72995_K set, all with the same server-player message.
        if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
            throw new IllegalArgumentException(source + " requires a server player with a world.");
        }
    }

    private static LivingEntity findSmokeFistTarget(ServerPlayerEntity player) {
        requireServerPlayer(player, "Iburi Smoke Fist target lookup");
        if (!(player.field_70170_p instanceof ServerWorld)) {
            return null;
        }
        ServerWorld world = (ServerWorld) player.field_70170_p;
        // The eye point sits at 0.86 times func_70047_e above the player's position;
        // hasSmokeFistLine uses the same formula so both checks start from one point.
        Vector3d eyePos = player.func_213303_ch().func_72441_c(0.0D, player.func_70047_e() * 0.86D, 0.0D);
        Vector3d look = player.func_70040_Z();
        // A near-zero look vector is rejected before it is normalized.
        if (look.func_189985_c() < 1.0E-5D) {
            return null;
        }
        look = look.func_72432_b();
        // A target struck by the direct ray always wins; the wider cone is consulted only when the
        // ray finds nobody.
        LivingEntity directTarget = findDirectSmokeFistTarget(world, player, eyePos, look);
        return directTarget != null ? directTarget
                : findConeSmokeFistTarget(world, player, eyePos, look);
    }

    private static LivingEntity findDirectSmokeFistTarget(ServerWorld world,
                                                          ServerPlayerEntity player,
                                                          Vector3d eyePos,
                                                          Vector3d look) {
        Vector3d endPos = eyePos.func_178787_e(look.func_186678_a(SMOKE_FIST_INSTANT_RANGE));
        // The box spans eye to ray end, grown by 0.8 on every side, to gather candidates for the
        // exact ray test.
        AxisAlignedBB searchBox = new AxisAlignedBB(eyePos, endPos).func_186662_g(SMOKE_FIST_DIRECT_GROW);
        List<LivingEntity> entities = MultipartCombatTargets.livingEntities(world, searchBox,
                candidate -> candidate != player && IburiJutsuEntities.isValidTarget(player, candidate));
        LivingEntity closest = null;
        // Starting one block past reach lets any real hit within range replace it.
        double closestDistance = SMOKE_FIST_INSTANT_RANGE + 1.0D;
        for (LivingEntity target : entities) {
            Optional<Vector3d> hit = Optional.ofNullable(
                    MultipartCombatTargets.rayHit(target, eyePos, endPos, 0.35D));
            if (hit.isPresent() && hasSmokeFistLine(player, target)) {
                double distance = eyePos.func_72438_d(hit.get());
                if (distance < closestDistance) {
                    closestDistance = distance;
                    closest = target;
                }
            }
        }
        return closest;
    }

    private static LivingEntity findConeSmokeFistTarget(ServerWorld world,
                                                        ServerPlayerEntity player,
                                                        Vector3d eyePos,
                                                        Vector3d look) {
        Vector3d endPos = eyePos.func_178787_e(look.func_186678_a(SMOKE_FIST_INSTANT_RANGE));
        AxisAlignedBB searchBox = new AxisAlignedBB(eyePos, endPos).func_186662_g(SMOKE_FIST_CONE_GROW);
        List<LivingEntity> entities = MultipartCombatTargets.livingEntities(world, searchBox,
                nearby -> IburiJutsuEntities.isValidTarget(player, nearby));
        LivingEntity bestTarget = null;
        double bestScore = Double.MAX_VALUE;
        for (LivingEntity candidate : entities) {
            Vector3d targetCenter = MultipartCombatTargets.aimPoint(candidate, eyePos, 0.55D);
            Vector3d toTarget = targetCenter.func_178788_d(eyePos);
            double distance = toTarget.func_72433_c();
            // Candidates beyond reach are skipped, and so are those whose aim point is almost at
            // the eye, which would make the direction undefined.
            if (distance > SMOKE_FIST_INSTANT_RANGE || distance < 1.0E-5D) {
                continue;
            }
            if (!hasSmokeFistLine(player, candidate)) {
                continue;
            }
            // Dividing by distance makes toTarget a unit vector. Clamping to [-1, 1] keeps
            // rounding from pushing the dot product outside acos's domain, which would yield NaN.
            double dot = look.func_72430_b(toTarget.func_186678_a(1.0D / distance));
            dot = Math.max(-1.0D, Math.min(1.0D, dot));
            double angle = Math.acos(dot);
            if (angle > SMOKE_FIST_MAX_ANGLE) {
                continue;
            }
            // Each radian off-centre costs as much as 8 blocks. A target at 4 blocks and 0.1 rad
            // scores 4.8, which beats one at 2 blocks and 0.5 rad scoring 6.0.
            double score = distance + angle * 8.0D;
            if (score < bestScore) {
                bestScore = score;
                bestTarget = candidate;
            }
        }
        return bestTarget;
    }

    /**
     * Traces blocks by collider shape, ignoring fluids, from the eye to the target's aim point.
     * The line counts as clear if nothing is hit or the block hit lies within the 1.21 threshold
     * of that point, so a block right at the target does not block it.
     */
    private static boolean hasSmokeFistLine(ServerPlayerEntity player, LivingEntity target) {
        Vector3d eyePos = player.func_213303_ch().func_72441_c(0.0D, player.func_70047_e() * 0.86D, 0.0D);
        Vector3d targetPoint = MultipartCombatTargets.aimPoint(target, eyePos, 0.58D);
        BlockRayTraceResult result = player.field_70170_p.func_217299_a(new RayTraceContext(
                eyePos, targetPoint, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE,
                player));
        return result == null
                || result.func_216346_c() == RayTraceResult.Type.MISS
                || result.func_216347_e().func_72436_e(targetPoint) <= 1.21D;
    }

    private static void applySmokeFistImpactDamage(ServerPlayerEntity player, LivingEntity target) {
        // Saving and zeroing the hurt timer lets the 12 damage land even on a freshly hurt target;
        // the old value is restored only when the hit is refused.
        int previousHurtResistantTime = target.field_70172_ad;
        target.field_70172_ad = 0;
        boolean hit = target.func_70097_a(ElementalJutsuDamage.iburiSmokeFist(player), 12.0F);
        if (!hit) {
            target.field_70172_ad = previousHurtResistantTime;
        }
    }

    /**
     * Resolves the id through the registry with an empty fallback. An empty result means the id is
     * unregistered and throws, and the resolved id returned may differ from the input.
     */
    static String requireRequirementId(String requirementId, String source) {
        if (requirementId == null || requirementId.isEmpty()) {
            throw new IllegalStateException(source + " requires a modern jutsu requirement id.");
        }
        String resolvedRequirementId = JutsuRequirementRegistry.resolveSavedRequirementId(requirementId, "");
        if (resolvedRequirementId.isEmpty()) {
            throw new IllegalStateException(source + " received unregistered jutsu requirement id "
                    + requirementId + ".");
        }
        return resolvedRequirementId;
    }
}
