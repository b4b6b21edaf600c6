/*
 * Casts Tenten's two clan techniques for server players and ends them again. Each cast method runs
 * the same gate sequence: it validates the context, runs the shared start checks, rejects the cast
 * if either technique is already running, and checks the chakra cost. It then hands the launch to
 * TentenWeaponScroll or TentenTwinRisingDragons, and only after that spends chakra and sets the
 * cooldown. Authorization, hit legality, target acquisition and ground aiming are package-level
 * helpers. The Twin Rising Dragons jutsu lockout opens on a successful cast and closes through
 * onLeapEnded, while logout, dimension change and death events force both techniques to end.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuCopyAuthority;
import net.mcreator.iceeramen.systems.progression.JutsuLockoutSystem;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementHelper;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Coordinator for Tenten's two clan throwing techniques: Weapon Summoning
 * Scroll and Twin Rising Dragons.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class TentenClanJutsu {
    /**
     * Requirement id handed to the cast context, the start gate, the launched scroll and
     * isOwnerAuthorized.
     */
    public static final String WEAPON_SCROLL_REQUIREMENT_ID =
            "tenten_weapon_scroll";
    public static final String WEAPON_SCROLL_UNLOCK_ID =
            "iceeramen:tenten_weapon_scroll_unlock";
    public static final String WEAPON_SCROLL_NAME = "Weapon Summoning";
    public static final double WEAPON_SCROLL_CHAKRA_COST = 45.0D;
    public static final int WEAPON_SCROLL_COOLDOWN_TICKS = 200;
    public static final int WEAPON_SCROLL_VOLLEY = 7;
    public static final float WEAPON_SCROLL_KUNAI_DAMAGE = 8.0F;
    public static final float WEAPON_SCROLL_SHURIKEN_DAMAGE = 5.0F;
    public static final double WEAPON_SCROLL_RANGE = 22.0D;
    /**
     * Derived from the volley size, so changing WEAPON_SCROLL_VOLLEY also changes this duration.
     */
    public static final int WEAPON_SCROLL_DURATION_TICKS =
            TentenWeaponScrollMath.scrollLifetime(WEAPON_SCROLL_VOLLEY);

    public static final String TWIN_RISING_DRAGONS_REQUIREMENT_ID =
            "tenten_twin_rising_dragons";
    public static final String TWIN_RISING_DRAGONS_UNLOCK_ID =
            "iceeramen:tenten_twin_rising_dragons_unlock";
    public static final String TWIN_RISING_DRAGONS_NAME =
            "Twin Rising Dragons";
    public static final double TWIN_RISING_DRAGONS_CHAKRA_COST = 80.0D;
    public static final int TWIN_RISING_DRAGONS_COOLDOWN_TICKS = 600;
    public static final float TWIN_RISING_DRAGONS_KUNAI_DAMAGE = 8.0F;
    public static final float TWIN_RISING_DRAGONS_SHURIKEN_DAMAGE = 5.0F;
    public static final double TWIN_RISING_DRAGONS_RANGE = 20.0D;
    public static final int TWIN_RISING_DRAGONS_WEAPONS = 10;
    /**
     * Equals TentenTwinRisingDragonsMath.landTick(): 22 + 9 × 2 + 4 + 10 = 54 ticks for the
     * ten-weapon sequence.
     */
    public static final int TWIN_RISING_DRAGONS_LEAP_TICKS =
            TentenTwinRisingDragonsMath.landTick();
    public static final double TWIN_RISING_DRAGONS_APEX_HEIGHT = 5.0D;
    /**
     * Only feeds the clearance failure message, rounded up so it reads 7 blocks; the column check
     * itself is TentenTwinRisingDragons.columnClear.
     */
    public static final double TWIN_RISING_DRAGONS_CLEARANCE = 7.0D;

    /**
     * Targeting tolerances passed unchanged to AimedTargetingSupport.findTarget by acquireTarget.
     */
    static final double LOCK_ASSIST = 0.22D;
    static final double HITBOX_SCALE = 2.0D;

    private TentenClanJutsu() {
    }

    /**
     * Upper-bound damage if every weapon in a volley hits. Each index adds kunai or shuriken
     * damage by its kind, so the total depends on the kind pattern as well as the count, and a
     * count of zero or less gives 0.
     */
    public static float maxDamage(
            int weapons,
            float kunaiDamage,
            float shurikenDamage) {
        float total = 0.0F;
        for (int index = 0; index < weapons; index++) {
            // Weapon kind 0 is a kunai, anything else a shuriken.
            total += TentenWeaponScrollMath.weaponKind(index) == 0
                    ? kunaiDamage
                    : shurikenDamage;
        }
        return total;
    }

    public static float weaponScrollMaxDamage() {
        return maxDamage(
                WEAPON_SCROLL_VOLLEY,
                WEAPON_SCROLL_KUNAI_DAMAGE,
                WEAPON_SCROLL_SHURIKEN_DAMAGE);
    }

    public static float twinRisingDragonsMaxDamage() {
        return maxDamage(
                TWIN_RISING_DRAGONS_WEAPONS,
                TWIN_RISING_DRAGONS_KUNAI_DAMAGE,
                TWIN_RISING_DRAGONS_SHURIKEN_DAMAGE);
    }

    public static boolean castWeaponScroll(JutsuCastContext context) {
        // Everything after this works on the context returned by require, which was checked
        // against this technique's name and requirement id.
        JutsuCastContext cast = JutsuCastContext.require(
                context,
                WEAPON_SCROLL_NAME,
                WEAPON_SCROLL_REQUIREMENT_ID);
        ServerPlayerEntity player = cast.getPlayer();
        if (!canStart(player, WEAPON_SCROLL_REQUIREMENT_ID)) {
            return false;
        }
        // A running instance of either technique blocks both casts, so the two cannot overlap on
        // one player.
        if (TentenWeaponScroll.isFiring(player)
                || TentenTwinRisingDragons.isLeaping(player)) {
            fail(cast, player, "Your scroll is still open.");
            return false;
        }
        // Only checks affordability; nothing is spent until the launch succeeds, so a rejected
        // launch costs no chakra.
        if (!JutsuCombatService.hasMoveChakra(
                player,
                WEAPON_SCROLL_CHAKRA_COST,
                "Weapon Summoning Scroll affordability")) {
            return false;
        }

        LivingEntity target = acquireTarget(player, WEAPON_SCROLL_RANGE);
        if (!TentenWeaponScroll.castPlayer(
                player,
                WEAPON_SCROLL_REQUIREMENT_ID,
                WEAPON_SCROLL_KUNAI_DAMAGE,
                WEAPON_SCROLL_SHURIKEN_DAMAGE,
                WEAPON_SCROLL_RANGE,
                target)) {
            return false;
        }
        // Because chakra is spent after launch, a failed spend must cancel the launched scroll, or
        // the volley would run for free.
        if (!cast.spendChakra(WEAPON_SCROLL_CHAKRA_COST)) {
            TentenWeaponScroll.cancelPlayer(player);
            return false;
        }
        // The cooldown starts only on a fully successful cast; every earlier return leaves it
        // untouched.
        cast.setCooldown(WEAPON_SCROLL_COOLDOWN_TICKS);
        return true;
    }

    public static boolean castTwinRisingDragons(JutsuCastContext context) {
        JutsuCastContext cast = JutsuCastContext.require(
                context,
                TWIN_RISING_DRAGONS_NAME,
                TWIN_RISING_DRAGONS_REQUIREMENT_ID);
        ServerPlayerEntity player = cast.getPlayer();
        if (!canStart(player, TWIN_RISING_DRAGONS_REQUIREMENT_ID)) {
            return false;
        }
        if (TentenWeaponScroll.isFiring(player)
                || TentenTwinRisingDragons.isLeaping(player)) {
            fail(cast, player, "Your scroll is still open.");
            return false;
        }
        if (!JutsuCombatService.hasMoveChakra(
                player,
                TWIN_RISING_DRAGONS_CHAKRA_COST,
                "Twin Rising Dragons affordability")) {
            return false;
        }
        // Movement-state gate: if any of these checks fails, including a root or a full stun, the
        // leap is refused with a grounding message.
        if (player.func_184218_aH() || player.func_70090_H()
                || player.func_184613_cA()
                || !player.func_233570_aj_()
                || CombatControlStatusSystem.isMovementRooted(player)
                || CombatControlStatusSystem.isFullyStunned(player)) {
            fail(
                    cast,
                    player,
                    "Plant your feet on solid ground to raise the twin"
                            + " scrolls.");
            return false;
        }
        if (!TentenTwinRisingDragons.columnClear(player)) {
            fail(
                    cast,
                    player,
                    "Twin Rising Dragons needs "
                            + (int) Math.ceil(TWIN_RISING_DRAGONS_CLEARANCE)
                            + " blocks of open space above you.");
            return false;
        }

        LivingEntity target = acquireTarget(
                player,
                TWIN_RISING_DRAGONS_RANGE);
        // With no valid target, the dragons aim at the block the player is looking at, or at the
        // point range blocks ahead.
        Vector3d aim = target != null
                ? target.func_213303_ch()
                : aimPoint(player, TWIN_RISING_DRAGONS_RANGE);
        if (!TentenTwinRisingDragons.castPlayer(
                player,
                TWIN_RISING_DRAGONS_REQUIREMENT_ID,
                TWIN_RISING_DRAGONS_KUNAI_DAMAGE,
                TWIN_RISING_DRAGONS_SHURIKEN_DAMAGE,
                TWIN_RISING_DRAGONS_RANGE,
                target,
                aim)) {
            return false;
        }
        if (!cast.spendChakra(TWIN_RISING_DRAGONS_CHAKRA_COST)) {
            TentenTwinRisingDragons.cancelPlayer(player);
            return false;
        }
        // The lockout opens only after chakra is taken, so no failing path leaves a lockout
        // behind; onLeapEnded closes it.
        JutsuLockoutSystem.activateJutsuLockout(
                player,
                TWIN_RISING_DRAGONS_REQUIREMENT_ID,
                TWIN_RISING_DRAGONS_NAME);
        cast.setCooldown(TWIN_RISING_DRAGONS_COOLDOWN_TICKS);
        return true;
    }

    /**
     * Shared start gate for both techniques, checked in order with authorization first. A false
     * result returns without calling fail, so no status text is sent and the context's failure
     * message is not suppressed.
     */
    private static boolean canStart(
            ServerPlayerEntity player,
            String requirementId) {
        return isOwnerAuthorized(player, requirementId)
                && player.field_70170_p instanceof ServerWorld
                && !DeepForestEmergenceCastHelper.isCastingAnchored(player)
                && !CombatControlStatusSystem.isJutsuSilenced(player)
                && !JutsuCombatService.blocksJutsuForLiveExclusiveLockout(
                        player,
                        requirementId)
                && !ChidoriInputNetwork.hasActiveHeldTechnique(player)
                && !UzumakiJutsuEntities.hasActiveRasengan(player);
    }

    static boolean isOwnerAuthorized(
            @Nullable LivingEntity owner,
            @Nullable String requirementId) {
        // Rejects a null id, any owner that is not a server player, and a player who is dead,
        // removed, a spectator or has no connection.
        if (requirementId == null
                || !(owner instanceof ServerPlayerEntity)
                || !owner.func_70089_S()
                || owner.field_70128_L
                || owner.func_175149_v()
                || ((ServerPlayerEntity) owner).field_71135_a == null) {
            return false;
        }
        // A copy-authority grant allows use outright, without consulting the registry's unlocks.
        if (JutsuCopyAuthority.grants(owner, requirementId)) {
            return true;
        }

        JutsuRequirement requirement =
                JutsuRequirementRegistry.get(requirementId);
        // A requirement with no use unlocks denies rather than allows; otherwise every listed
        // unlock must be held, and one missing unlock denies.
        if (requirement == null || requirement.getUseUnlocks().isEmpty()) {
            return false;
        }
        for (JutsuRequirement.UnlockRequirement unlock
                : requirement.getUseUnlocks()) {
            if (!JutsuRequirementHelper.hasUnlock(
                    owner,
                    unlock.getId())) {
                return false;
            }
        }
        return true;
    }

    static boolean canHit(LivingEntity owner, @Nullable LivingEntity target) {
        // Self, dead targets and targets in another world are never hittable.
        if (owner == null || target == null || target == owner
                || !target.func_70089_S()
                || target.field_70170_p != owner.field_70170_p) {
            return false;
        }
        // Private encounter NPCs may only be hit by players allowed to
        // track them.
        if (target instanceof ShinobiNpcEntity.CustomEntity
                && NpcEncounterPrivacy.isPrivate(target)
                && owner instanceof ServerPlayerEntity
                && !NpcEncounterPrivacy.canTrack(
                        (ServerPlayerEntity) owner,
                        target)) {
            return false;
        }
        // Both shared hostility rules must also pass after the private-NPC check.
        return JutsuRadialCombat.canAffectHostileTarget(owner, target)
                && YamatoWoodClonePassiveSystem.isLegalHostileImpact(
                        owner,
                        target);
    }

    @Nullable
    static LivingEntity acquireTarget(
            ServerPlayerEntity player,
            double range) {
        return AimedTargetingSupport.findTarget(
                player,
                range,
                LOCK_ASSIST,
                HITBOX_SCALE,
                candidate -> canHit(player, candidate));
    }

    /**
     * Keeps the locked target while it is still hittable and within 1.5x the
     * range; otherwise acquires a new one.
     */
    @Nullable
    static LivingEntity keepOrAcquire(
            ServerPlayerEntity player,
            @Nullable UUID lockedId,
            double range) {
        // Compares squared distance with range² × 2.25 to avoid a square root: at range 20 the
        // locked target is kept up to 30 blocks away (squared 900).
        if (lockedId != null
                && player.field_70170_p instanceof ServerWorld) {
            // The UUID is looked up only in the player's server world; anything that is not a
            // hittable living entity in range falls through to a fresh search.
            Entity locked = ((ServerWorld) player.field_70170_p)
                    .func_217461_a(lockedId);
            if (locked instanceof LivingEntity
                    && canHit(player, (LivingEntity) locked)
                    && locked.func_70068_e(player)
                            <= range * range * 2.25D) {
                return (LivingEntity) locked;
            }
        }
        return acquireTarget(player, range);
    }

    static Vector3d aimPoint(ServerPlayerEntity player, double range) {
        // The ray ends range blocks along the look vector from the eye, for example 20 blocks
        // ahead for range 20.
        Vector3d eye = player.func_174824_e(1.0F);
        Vector3d end = eye.func_178787_e(
                player.func_70040_Z().func_186678_a(range));
        // Traces block colliders and ignores fluids, so water does not stop the aim.
        BlockRayTraceResult block = player.field_70170_p.func_217299_a(
                new RayTraceContext(
                        eye,
                        end,
                        RayTraceContext.BlockMode.COLLIDER,
                        RayTraceContext.FluidMode.NONE,
                        player));
        // Returns the block hit location, or the ray end when nothing is hit, so the result is
        // never null.
        return block != null
                && block.func_216346_c() == RayTraceResult.Type.BLOCK
                ? block.func_216347_e()
                : end;
    }

    /**
     * Shows the message as a gray status line and suppresses the context's own failure message, so
     * the player gets only this text.
     */
    private static void fail(
            JutsuCastContext cast,
            ServerPlayerEntity player,
            String message) {
        player.func_146105_b(
                new StringTextComponent(message)
                        .func_240699_a_(TextFormatting.GRAY),
                true);
        cast.suppressFailureMessage();
    }

    static void onLeapEnded(
            ServerPlayerEntity player,
            @Nullable String requirementId) {
        // Only the Twin Rising Dragons id clears the lockout; null and other ids are ignored,
        // because equals is called on the constant.
        if (TWIN_RISING_DRAGONS_REQUIREMENT_ID.equals(requirementId)) {
            JutsuLockoutSystem.clearJutsuLockout(
                    player,
                    TWIN_RISING_DRAGONS_REQUIREMENT_ID);
        }
    }

    /**
     * True when the active lockout belongs to Twin Rising Dragons but the player's current leap is
     * not running under that id.
     */
    public static boolean isStaleLockout(
            ServerPlayerEntity player,
            String activeRequirement) {
        return TWIN_RISING_DRAGONS_REQUIREMENT_ID.equals(
                        activeRequirement)
                && !TWIN_RISING_DRAGONS_REQUIREMENT_ID.equals(
                        TentenTwinRisingDragons.playerLeapRequirement(
                                player));
    }

    /**
     * Safe on null and cancels both techniques, whichever one is running, if either is.
     */
    public static void interrupt(
            ServerPlayerEntity player) {
        if (player == null) {
            return;
        }
        TentenWeaponScroll.cancelPlayer(player);
        TentenTwinRisingDragons.cancelPlayer(player);
    }

    public static void forceEnd(
            ServerPlayerEntity player) {
        interrupt(player);
    }

    /**
     * Besides ending both techniques, logout and dimension change clear the leap's fall guard; the
     * death handler does not.
     */
    @SubscribeEvent
    public static void onLogout(
            PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            forceEnd((ServerPlayerEntity) event.getPlayer());
            TentenTwinRisingDragons.clearFallGuard(event.getPlayer());
        }
    }

    @SubscribeEvent
    public static void onDimensionChange(
            PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            forceEnd((ServerPlayerEntity) event.getPlayer());
            TentenTwinRisingDragons.clearFallGuard(event.getPlayer());
        }
    }

    @SubscribeEvent
    public static void onDeath(
            LivingDeathEvent event) {
        // A canceled death leaves the player alive, so running techniques are not ended.
        if (event != null && !event.isCanceled()
                && event.getEntityLiving()
                        instanceof ServerPlayerEntity) {
            forceEnd((ServerPlayerEntity) event.getEntityLiving());
        }
    }
}
