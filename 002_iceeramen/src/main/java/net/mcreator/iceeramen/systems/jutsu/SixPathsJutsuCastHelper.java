/*
 * Casts four chakra-costing abilities and runs the projectiles, area pulses and damage-reducing
 * status they create, all on the server side. Each cast checks its context against one requirement
 * id and tries to spend chakra, returning false with no effect if that fails. On success three of
 * the casts spawn a gravity-free arrow-based projectile through configureProjectile and
 * shootProjectile, and the fourth hands off to RasenshurikenProjectileService; each then sets the
 * cooldown and plays a sound. Follow-up blast pulses and extra cycle orbs are queued on
 * JutsuTaskScheduler by owner UUID. The shield is a StatusController status named
 * "truth_seeking_shield", which the Forge event handlers use to cut incoming damage, apply or drop
 * a speed modifier each player tick, and clear on death, logout, dimension change and clone.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class SixPathsJutsuCastHelper {
    /**
     * Requirement ids that JutsuCastContext.require checks a cast against; the blast id is also
     * the area id for pulse scopes and scheduled pulse tasks.
     */
    public static final String SIX_PATH_CYCLE_REQUIREMENT_ID = "s_06_p_naruto_six_path_cycle";
    public static final String SUPER_TAILED_BEAST_RASENSHURIKEN_REQUIREMENT_ID = "s_06_p_naruto_super_tb_rasenshurikens";
    public static final String TRUTH_SEEKING_BLAST_REQUIREMENT_ID = "s_06_p_obito_truth_seeking_blast";
    public static final String TRUTH_SEEKING_SHIELD_REQUIREMENT_ID = "s_06_p_obito_truth_seeking_shield";

    public static final double SIX_PATH_CYCLE_COST = 250.0D;
    public static final double SUPER_TAILED_BEAST_RASENSHURIKEN_COST = 500.0D;
    public static final double TRUTH_SEEKING_BLAST_COST = 150.0D;
    public static final double TRUTH_SEEKING_SHIELD_COST = 200.0D;

    /**
     * Cooldowns are seconds times 20 ticks: 10 s is 200, 60 s is 1200 and 7.5 s is 150 ticks.
     */
    public static final int SIX_PATH_CYCLE_COOLDOWN_TICKS = (int) (10.0D * 20.0D);
    public static final int SUPER_TAILED_BEAST_RASENSHURIKEN_COOLDOWN_TICKS = (int) (60.0D * 20.0D);
    public static final int TRUTH_SEEKING_BLAST_COOLDOWN_TICKS = (int) (7.5D * 20.0D);
    public static final int TRUTH_SEEKING_SHIELD_COOLDOWN_TICKS = (int) (7.5D * 20.0D);

    /**
     * 200 ticks; tickNoGravityProjectile removes a projectile on the server once its age reaches
     * this.
     */
    public static final int PROJECTILE_MAX_LIFE_TICKS = (int) (10.0D * 20.0D);

    public static final float TRUTH_SEEKING_BLAST_DAMAGE = 8.0F;
    public static final float TRUTH_SEEKING_SHIELD_PROJECTILE_DAMAGE = 8.0F;
    public static final float SIX_PATH_CYCLE_PROJECTILE_DAMAGE = 10.0F;
    public static final float CYCLE_ORB_DAMAGE = 10.0F;

    public static final float BLAST_PROJECTILE_SPEED = 2.0F;
    public static final float SHIELD_PROJECTILE_SPEED = 2.0F;
    public static final float CYCLE_PROJECTILE_SPEED = 3.0F;
    /**
     * Half-width of the cubic pulse area, so each pulse searches a box 12 blocks on a side around
     * its center.
     */
    public static final double BLAST_RADIUS = 6.0D;
    /**
     * The impact pulse uses the 32 initial damage; each of the 4 later pulses uses 12 and starts
     * 10 ticks after the one before.
     */
    public static final float BLAST_INITIAL_DAMAGE = 32.0F;
    public static final float BLAST_PULSE_DAMAGE = 12.0F;
    public static final int BLAST_PULSE_COUNT = 4;
    public static final int BLAST_PULSE_INTERVAL_TICKS = 10;

    /**
     * 40 ticks, so one shield cast keeps the status active for 2 seconds.
     */
    public static final int SHIELD_DURATION_TICKS = 40;
    /**
     * Multiplier for shielded incoming damage: a 20-point hit becomes 5.
     */
    public static final double SHIELD_DAMAGE_SCALE = 0.25D;
    /**
     * Applied with MULTIPLY_TOTAL, so movement speed is multiplied by 1 - 0.65 = 0.35 while the
     * shield is up.
     */
    public static final double SHIELD_SPEED_SCALE = -0.65D;

    /**
     * A fixed id lets applyShieldSlow detect an existing modifier and skip adding a second, and
     * lets removeShieldSlow find the same one to remove.
     */
    private static final UUID SHIELD_SPEED_MODIFIER_ID = UUID.fromString("f8df3de4-1065-4f7c-87ad-d31f884f72c4");

    private SixPathsJutsuCastHelper() {
    }

    /**
     * Projectile is fired along the caster's facing (target null), with 0 knockback and 0
     * inaccuracy. Cooldown is set only after chakra is spent, so a failed spend leaves both
     * cooldown and world untouched.
     */
    public static boolean castTruthSeekingBlast(JutsuCastContext context) {
        context = JutsuCastContext.require(context, "Truth Seeking Blast cast", TRUTH_SEEKING_BLAST_REQUIREMENT_ID);

        ServerPlayerEntity player = context.getPlayer();

        if (!context.spendChakra(context.getRequirement().getChakraCost()))
            return false;

        spawnTruthSeekingBlast(player.field_70170_p, player, null, BLAST_PROJECTILE_SPEED, TRUTH_SEEKING_BLAST_DAMAGE, 0, 0.0F);
        context.setCooldown(context.getRequirement().getCooldownTicks());

        playLaunchSound(player.field_70170_p, player, 0.88F, 0.72F);

        return true;
    }

    /**
     * Activates the status before spawning the projectile, so the damage cut and slow begin on the
     * next hurt or player tick rather than at impact. The cast burst is 56-count particles at
     * radius 0.75, centered one block above the player's feet.
     */
    public static boolean castTruthSeekingShield(JutsuCastContext context) {
        context = JutsuCastContext.require(context, "Truth Seeking Shield cast", TRUTH_SEEKING_SHIELD_REQUIREMENT_ID);

        ServerPlayerEntity player = context.getPlayer();

        if (!context.spendChakra(context.getRequirement().getChakraCost()))
            return false;

        StatusController.activate(player, "truth_seeking_shield", SHIELD_DURATION_TICKS, 0, TRUTH_SEEKING_SHIELD_REQUIREMENT_ID);
        spawnTruthSeekingShield(player.field_70170_p, player, null, SHIELD_PROJECTILE_SPEED, TRUTH_SEEKING_SHIELD_PROJECTILE_DAMAGE, 0, 0.0F);

        spawnShieldParticles((ServerWorld) player.field_70170_p, player.func_226277_ct_(), player.func_226278_cu_() + 1.0D, player.func_226281_cx_(), 56, 0.75D);
        context.setCooldown(context.getRequirement().getCooldownTicks());

        playLaunchSound(player.field_70170_p, player, 0.72F, 0.92F);

        return true;
    }

    /**
     * Throws if the player is null, has no world, or the world fails the server-side check;
     * otherwise removes the slow and the status at once, without waiting for the 40 ticks to run
     * out.
     */
    public static void cancelTruthSeekingShield(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K)
            throw new IllegalArgumentException("Truth Seeking Shield cancel requires a server player with a world.");

        clearShieldStatus(player);
    }

    /**
     * Fires the main cycle projectile immediately, then schedules DelayedCycleVolley under the
     * player's UUID to launch orbs 2 to 8 at 10-tick gaps.
     */
    public static boolean castSixPathCycle(JutsuCastContext context) {
        context = JutsuCastContext.require(context, "Six Path Cycle cast", SIX_PATH_CYCLE_REQUIREMENT_ID);

        ServerPlayerEntity player = context.getPlayer();

        if (!context.spendChakra(context.getRequirement().getChakraCost()))
            return false;

        spawnSixPathCycle(player.field_70170_p, player, null, CYCLE_PROJECTILE_SPEED, SIX_PATH_CYCLE_PROJECTILE_DAMAGE, 0, 0.0F);
        new DelayedCycleVolley().start((ServerWorld) player.field_70170_p, player.func_110124_au());
        context.setCooldown(context.getRequirement().getCooldownTicks());

        playLaunchSound(player.field_70170_p, player, 0.82F, 1.08F);

        return true;
    }

    /**
     * Projectile spawning is delegated to RasenshurikenProjectileService; this method keeps the
     * same chakra, cooldown and sound sequence as the other casts.
     */
    public static boolean castSuperTailedBeastRasenshuriken(JutsuCastContext context) {
        context = JutsuCastContext.require(context, "Super Tailed Beast Rasenshuriken cast", SUPER_TAILED_BEAST_RASENSHURIKEN_REQUIREMENT_ID);

        ServerPlayerEntity player = context.getPlayer();

        if (!context.spendChakra(context.getRequirement().getChakraCost()))
            return false;

        RasenshurikenProjectileService.castSuperTailedBeastRasenshuriken(player);
        context.setCooldown(context.getRequirement().getCooldownTicks());

        playLaunchSound(player.field_70170_p, player, 0.88F, 0.72F);

        return true;
    }

    /**
     * Registration is checked before the world and shooter, so an unregistered type throws
     * IllegalStateException even for a bad caller. A null target fires along the shooter's facing;
     * a non-null one aims at that target's body.
     */
    public static SixPathsProjectiles.TruthSeekingBlastProjectile spawnTruthSeekingBlast(World world, LivingEntity shooter, LivingEntity target, float velocity, float damage, int knockback, float inaccuracy) {
        EntityType<SixPathsProjectiles.TruthSeekingBlastProjectile> projectileType = validateTruthSeekingBlastRegistration();
        validateProjectileCast(world, shooter, "Truth Seeking Blast");

        SixPathsProjectiles.TruthSeekingBlastProjectile projectile = new SixPathsProjectiles.TruthSeekingBlastProjectile(projectileType, shooter, world);

        configureProjectile(projectile, shooter, damage, knockback);
        shootProjectile(projectile, shooter, target, velocity, inaccuracy);
        world.func_217376_c(projectile);

        return projectile;
    }

    public static SixPathsProjectiles.TruthSeekingShieldProjectile spawnTruthSeekingShield(World world, LivingEntity shooter, LivingEntity target, float velocity, float damage, int knockback, float inaccuracy) {
        EntityType<SixPathsProjectiles.TruthSeekingShieldProjectile> projectileType = validateTruthSeekingShieldRegistration();
        validateProjectileCast(world, shooter, "Truth Seeking Shield");

        SixPathsProjectiles.TruthSeekingShieldProjectile projectile = new SixPathsProjectiles.TruthSeekingShieldProjectile(projectileType, shooter, world);

        configureProjectile(projectile, shooter, damage, knockback);
        shootProjectile(projectile, shooter, target, velocity, inaccuracy);
        world.func_217376_c(projectile);

        return projectile;
    }

    public static SixPathsProjectiles.SixPathCycleProjectile spawnSixPathCycle(World world, LivingEntity shooter, LivingEntity target, float velocity, float damage, int knockback, float inaccuracy) {
        EntityType<SixPathsProjectiles.SixPathCycleProjectile> projectileType = validateSixPathCycleRegistration();
        validateProjectileCast(world, shooter, "Six Path Cycle");

        SixPathsProjectiles.SixPathCycleProjectile projectile = new SixPathsProjectiles.SixPathCycleProjectile(projectileType, shooter, world);

        configureProjectile(projectile, shooter, damage, knockback);
        shootProjectile(projectile, shooter, target, velocity, inaccuracy);
        world.func_217376_c(projectile);

        return projectile;
    }

    public static void tickTruthSeekingBlast(SixPathsProjectiles.TruthSeekingBlastProjectile projectile) {
        tickNoGravityProjectile(projectile);
    }

    public static void tickTruthSeekingShield(SixPathsProjectiles.TruthSeekingShieldProjectile projectile) {
        tickNoGravityProjectile(projectile);

        // Particles are sent only on the server and only when the tick counter is a multiple of 4:
        // a small 4-count burst at radius 0.18 on the projectile's position.
        if (projectile == null || !(projectile.field_70170_p instanceof ServerWorld) || projectile.field_70173_aa % 4 != 0)
            return;

        spawnShieldParticles((ServerWorld) projectile.field_70170_p, projectile.func_226277_ct_(), projectile.func_226278_cu_(), projectile.func_226281_cx_(), 4, 0.18D);
    }

    public static void tickSixPathCycle(AbstractArrowEntity projectile) {
        tickNoGravityProjectile(projectile);
    }

    /**
     * Runs on the server only. If the projectile has no live owner it returns before dealing
     * damage and leaves the projectile in place. A null impact point falls back to the
     * projectile's own func_213303_ch value.
     */
    public static void applyTruthSeekingBlastImpact(SixPathsProjectiles.TruthSeekingBlastProjectile projectile, Vector3d impact) {
        if (projectile == null || projectile.field_70170_p == null || projectile.field_70170_p.field_72995_K)
            return;

        Vector3d effectCenter = impact != null ? impact : projectile.func_213303_ch();
        Entity owner = JutsuOwnerLifecycle.getLiveProjectileOwner(projectile);

        if (owner == null)
            return;

        // The initial pulse hits at 32 base damage and particle scale 1.0; the scheduled sequence
        // then adds the 4 weaker pulses at the same center.
        applyBlastPulse((ServerWorld) projectile.field_70170_p, owner, effectCenter, BLAST_INITIAL_DAMAGE, 1.0D);
        new TruthSeekingBlastPulseSequence(effectCenter).start((ServerWorld) projectile.field_70170_p, owner.func_110124_au());

        projectile.func_70106_y();
    }

    /**
     * Deals no area damage itself; any hit damage comes from the value configureProjectile set.
     * This only shows a 90-count, radius 1.35 burst at the impact point and removes the
     * projectile, and only when an owner is still live.
     */
    public static void applyTruthSeekingShieldImpact(SixPathsProjectiles.TruthSeekingShieldProjectile projectile, Vector3d impact) {
        if (projectile == null || projectile.field_70170_p == null || projectile.field_70170_p.field_72995_K)
            return;

        Entity owner = JutsuOwnerLifecycle.getLiveProjectileOwner(projectile);
        if (owner == null)
            return;

        Vector3d effectCenter = impact != null ? impact : projectile.func_213303_ch();
        spawnShieldParticles((ServerWorld) projectile.field_70170_p, effectCenter.field_72450_a, effectCenter.field_72448_b, effectCenter.field_72449_c, 90, 1.35D);
        projectile.func_70106_y();
    }

    /**
     * LOW priority makes this run after handlers at higher priorities, so it scales whatever
     * amount they left. Soul removal damage is checked first and is never reduced.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event != null && ElementalJutsuDamage.isSoulRemoval(event.getSource()))
            return;

        if (event == null || event.getEntityLiving() == null || event.getEntityLiving().field_70170_p == null || event.getEntityLiving().field_70170_p.field_72995_K || event.isCanceled() || event.getAmount() <= 0.0F)
            return;

        if (!StatusController.isActive(event.getEntityLiving(), "truth_seeking_shield"))
            return;

        // Example: a 12-point hit on a shielded entity is reduced to 3.
        event.setAmount((float) (event.getAmount() * SHIELD_DAMAGE_SCALE));
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player == null || event.player.field_70170_p == null || event.player.field_70170_p.field_72995_K)
            return;

        if (StatusController.isActive(event.player, "truth_seeking_shield")) {
            applyShieldSlow(event.player);
        } else {
            removeShieldSlow(event.player);
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        clearShieldStatus(event.getEntityLiving());
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        clearShieldStatus(event.getPlayer());
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        clearShieldStatus(event.getPlayer());
    }

    /**
     * Both the original and the new player entity are cleared, so neither a status nor a speed
     * modifier carries over to the respawned or copied entity.
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        clearShieldStatus(event.getOriginal());
        clearShieldStatus(event.getPlayer());
    }

    /**
     * Orbs always use 1 knockback, 10 damage, speed 3 and no inaccuracy, fired along the shooter's
     * current facing when each scheduled run happens.
     */
    private static void spawnCycleOrb(ServerWorld world, LivingEntity shooter, int index) {
        SixPathsProjectiles.CycleOrbProjectile projectile = createCycleOrbProjectile(world, shooter, index);
        configureProjectile(projectile, shooter, CYCLE_ORB_DAMAGE, 1);
        shootProjectile(projectile, shooter, null, CYCLE_PROJECTILE_SPEED, 0.0F);
        world.func_217376_c(projectile);
    }

    /**
     * Only indexes 2 to 8 map to a projectile type, each checked for registration; any other index
     * throws IllegalArgumentException.
     */
    private static SixPathsProjectiles.CycleOrbProjectile createCycleOrbProjectile(ServerWorld world, LivingEntity shooter, int index) {
        if (index == 2)
            return new SixPathsProjectiles.Cycle2Projectile(validateCycle2Registration(), shooter, world);

        if (index == 3)
            return new SixPathsProjectiles.Cycle3Projectile(validateCycle3Registration(), shooter, world);

        if (index == 4)
            return new SixPathsProjectiles.Cycle4Projectile(validateCycle4Registration(), shooter, world);

        if (index == 5)
            return new SixPathsProjectiles.Cycle5Projectile(validateCycle5Registration(), shooter, world);

        if (index == 6)
            return new SixPathsProjectiles.Cycle6Projectile(validateCycle6Registration(), shooter, world);

        if (index == 7)
            return new SixPathsProjectiles.Cycle7Projectile(validateCycle7Registration(), shooter, world);

        if (index == 8)
            return new SixPathsProjectiles.Cycle8Projectile(validateCycle8Registration(), shooter, world);

        throw new IllegalArgumentException("Unknown Six Path cycle orb index " + index + ".");
    }

    /**
     * Shared setup for every projectile this class spawns: ties it to the shooter, sets damage and
     * knockback, sets the gravity flag re-asserted each tick, and forbids pickup.
     */
    private static void configureProjectile(AbstractArrowEntity projectile, Entity shooter, float damage, int knockback) {
        if (projectile == null)
            throw new IllegalArgumentException("Six Paths projectile cannot be null.");

        projectile.func_212361_a(shooter);
        projectile.func_174810_b(true);
        projectile.func_70243_d(false);
        projectile.func_189654_d(true);
        projectile.func_70239_b(damage);
        projectile.func_70240_a(knockback);
        projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
    }

    /**
     * Without a target the direction is the shooter's func_70040_Z vector. With one, it points
     * from the shooter's func_174824_e point to a spot raised by 0.55 times the target's
     * func_213302_cg. safeNormalize falls back to the facing vector when the difference cannot be
     * normalized.
     */
    private static void shootProjectile(AbstractArrowEntity projectile, LivingEntity shooter, LivingEntity target, float velocity, float inaccuracy) {
        Vector3d direction = target == null
            ? shooter.func_70040_Z()
            : target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.55F, 0.0D).func_178788_d(shooter.func_174824_e(1.0F));

        direction = WaterDragonCastHelper.safeNormalize(direction, shooter.func_70040_Z());

        // Spawns 0.10 below the shooter's func_226280_cw_ height, so the shot leaves from just
        // under that point.
        projectile.func_70107_b(shooter.func_226277_ct_(), shooter.func_226280_cw_() - 0.10D, shooter.func_226281_cx_());
        projectile.func_70186_c(direction.field_72450_a, direction.field_72448_b, direction.field_72449_c, velocity, inaccuracy);
    }

    /**
     * On the server an ownerless projectile returns early and skips the flag reset and the
     * lifetime check. The client side never removes projectiles here; only the server enforces the
     * 200-tick limit.
     */
    private static void tickNoGravityProjectile(AbstractArrowEntity projectile) {
        if (projectile == null || projectile.field_70170_p == null)
            return;

        if (!projectile.field_70170_p.field_72995_K && JutsuOwnerLifecycle.getLiveProjectileOwner(projectile) == null)
            return;

        projectile.func_189654_d(true);
        projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;

        if (!projectile.field_70170_p.field_72995_K && projectile.field_70173_aa >= PROJECTILE_MAX_LIFE_TICKS)
            projectile.func_70106_y();
    }

    /**
     * Used for both the 32-damage impact and the 12-damage follow-ups; particleScale only changes
     * the visual burst.
     */
    private static void applyBlastPulse(ServerWorld world, Entity owner, Vector3d center, float damage, double particleScale) {
        AxisAlignedBB area = new AxisAlignedBB(
            center.field_72450_a - BLAST_RADIUS,
            center.field_72448_b - BLAST_RADIUS,
            center.field_72449_c - BLAST_RADIUS,
            center.field_72450_a + BLAST_RADIUS,
            center.field_72448_b + BLAST_RADIUS,
            center.field_72449_c + BLAST_RADIUS
        );
        // The scope is closed by try-with-resources on every exit, including the early return when
        // the effect is absorbed.
        try (JutsuEffectContext.Scope effectScope = JutsuEffectContext.enterArea(
            world,
            TRUTH_SEEKING_BLAST_REQUIREMENT_ID,
            owner,
            area,
            center
        )) {
            // If something absorbs the effect, the pulse shows no particles and damages no one.
            if (JutsuEffectContext.current().tryAbsorb())
                return;

            spawnBlastParticles(world, center, particleScale);

            // Targets come from the cubic box, so a target near a corner can be up to about 10.4
            // blocks from the center. It is still hit if it passes isValidTarget and has line of
            // effect from the center.
            for (LivingEntity target : MultipartCombatTargets.livingEntities(world, area, entity -> isValidTarget(owner, entity))) {
                if (!JutsuRadialCombat.hasAreaLineOfEffect(world, center, target))
                    continue;

                double distance = Math.sqrt(MultipartCombatTargets.targetDistanceSquared(target, center));
                // Damage falls off with distance but never below 35%
                double falloff = Math.max(0.35D, 1.0D - distance / (BLAST_RADIUS * 1.25D));
                ShinobiDamageFeedbackAttribution.attack(
                    owner,
                    target,
                    ElementalJutsuDamage.truthSeeking(owner),
                    (float) (damage * falloff)
                );
            }
        }
    }

    /**
     * Excludes the owner, entities failing func_70089_S or passing func_175149_v, and those the
     * owner's func_184191_r accepts. The last check goes through ShinobiPartyRelations, which can
     * also notify players when it blocks the hit.
     */
    private static boolean isValidTarget(Entity owner, LivingEntity target) {
        if (target == null || target == owner || !target.func_70089_S() || target.func_175149_v())
            return false;

        if (owner instanceof LivingEntity && ((LivingEntity) owner).func_184191_r(target))
            return false;

        if (target instanceof PlayerEntity && ((PlayerEntity) target).func_175149_v())
            return false;

        return !ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(owner, target);
    }

    /**
     * Both counts feed only the random seed here. Example: at scale 2.4, 28 × 2.4 = 67 and 18 ×
     * 2.4 = 43. The scale sent is clamped to 0.05..16, so later pulses with scales 1.35 to 2.4
     * look larger than the first.
     */
    private static void spawnBlastParticles(ServerWorld world, Vector3d center, double particleScale) {
        int shockCount = Math.max(18, (int) (28.0D * particleScale));
        int explosionCount = Math.max(10, (int) (18.0D * particleScale));

        float particleScaleFloat = (float) Math.max(0.05D, Math.min(16.0D, particleScale));
        JutsuVisualBurstNetwork.send(world, 33, center, new Vector3d(0.0D, 1.0D, 0.0D), particleScaleFloat, 12, world.field_73012_v.nextInt() ^ shockCount ^ explosionCount, 96.0D);
    }

    /**
     * Reuses the same network burst as the blast with a different sixth argument. The radius
     * becomes the clamped scale and the count is mixed only into the seed.
     */
    private static void spawnShieldParticles(ServerWorld world, double x, double y, double z, int count, double radius) {
        float particleScaleFloat = (float) Math.max(0.05D, Math.min(16.0D, radius));
        JutsuVisualBurstNetwork.send(world, 33, new Vector3d(x, y, z), new Vector3d(0.0D, 1.0D, 0.0D), particleScaleFloat, 27, world.field_73012_v.nextInt() ^ count, 96.0D);
    }

    /**
     * Returns early when the attribute is missing or the modifier is already present, so repeated
     * player ticks never stack the slow.
     */
    private static void applyShieldSlow(PlayerEntity player) {
        ModifiableAttributeInstance speed = player.func_110148_a(Attributes.field_233821_d_);

        if (speed == null || speed.func_111127_a(SHIELD_SPEED_MODIFIER_ID) != null)
            return;

        speed.func_233769_c_(new AttributeModifier(
            SHIELD_SPEED_MODIFIER_ID,
            "Truth Seeking Shield slow",
            SHIELD_SPEED_SCALE,
            AttributeModifier.Operation.MULTIPLY_TOTAL
        ));
    }

    private static void removeShieldSlow(PlayerEntity player) {
        ModifiableAttributeInstance speed = player.func_110148_a(Attributes.field_233821_d_);

        if (speed != null)
            speed.func_188479_b(SHIELD_SPEED_MODIFIER_ID);
    }

    /**
     * Removes the slow first for players, then clears the status; non-player entities only lose
     * the status. A null entity does nothing.
     */
    private static void clearShieldStatus(Entity entity) {
        if (entity == null)
            return;

        if (entity instanceof PlayerEntity)
            removeShieldSlow((PlayerEntity) entity);

        StatusController.clear(entity, "truth_seeking_shield");
    }

    /**
     * Throws IllegalArgumentException for a null world or shooter, or a world that fails the
     * server-side check, so projectiles are only ever created on the server.
     */
    private static void validateProjectileCast(World world, LivingEntity shooter, String name) {
        if (world == null || shooter == null || world.field_72995_K)
            throw new IllegalArgumentException(name + " casts require a server world and caster.");
    }

    /**
     * A type that is null, or that has no registry name yet, throws IllegalStateException instead
     * of building an entity from an unusable type; the six other validators follow the same rule.
     */
    private static EntityType<SixPathsProjectiles.TruthSeekingBlastProjectile> validateTruthSeekingBlastRegistration() {
        if (SixPathsProjectiles.TRUTH_SEEKING_BLAST == null || SixPathsProjectiles.TRUTH_SEEKING_BLAST.getRegistryName() == null)
            throw new IllegalStateException("Truth Seeking Blast projectile entity type is not registered.");

        return SixPathsProjectiles.TRUTH_SEEKING_BLAST;
    }

    private static EntityType<SixPathsProjectiles.TruthSeekingShieldProjectile> validateTruthSeekingShieldRegistration() {
        if (SixPathsProjectiles.TRUTH_SEEKING_SHIELD == null || SixPathsProjectiles.TRUTH_SEEKING_SHIELD.getRegistryName() == null)
            throw new IllegalStateException("Truth Seeking Shield projectile entity type is not registered.");

        return SixPathsProjectiles.TRUTH_SEEKING_SHIELD;
    }

    private static EntityType<SixPathsProjectiles.SixPathCycleProjectile> validateSixPathCycleRegistration() {
        if (SixPathsProjectiles.SIX_PATH_CYCLE == null || SixPathsProjectiles.SIX_PATH_CYCLE.getRegistryName() == null)
            throw new IllegalStateException("Six Path Cycle projectile entity type is not registered.");

        return SixPathsProjectiles.SIX_PATH_CYCLE;
    }

    private static EntityType<SixPathsProjectiles.Cycle2Projectile> validateCycle2Registration() {
        if (SixPathsProjectiles.CYCLE_2 == null || SixPathsProjectiles.CYCLE_2.getRegistryName() == null)
            throw new IllegalStateException("Six Path cycle orb 2 projectile entity type is not registered.");

        return SixPathsProjectiles.CYCLE_2;
    }

    private static EntityType<SixPathsProjectiles.Cycle3Projectile> validateCycle3Registration() {
        if (SixPathsProjectiles.CYCLE_3 == null || SixPathsProjectiles.CYCLE_3.getRegistryName() == null)
            throw new IllegalStateException("Six Path cycle orb 3 projectile entity type is not registered.");

        return SixPathsProjectiles.CYCLE_3;
    }

    private static EntityType<SixPathsProjectiles.Cycle4Projectile> validateCycle4Registration() {
        if (SixPathsProjectiles.CYCLE_4 == null || SixPathsProjectiles.CYCLE_4.getRegistryName() == null)
            throw new IllegalStateException("Six Path cycle orb 4 projectile entity type is not registered.");

        return SixPathsProjectiles.CYCLE_4;
    }

    private static EntityType<SixPathsProjectiles.Cycle5Projectile> validateCycle5Registration() {
        if (SixPathsProjectiles.CYCLE_5 == null || SixPathsProjectiles.CYCLE_5.getRegistryName() == null)
            throw new IllegalStateException("Six Path cycle orb 5 projectile entity type is not registered.");

        return SixPathsProjectiles.CYCLE_5;
    }

    private static EntityType<SixPathsProjectiles.Cycle6Projectile> validateCycle6Registration() {
        if (SixPathsProjectiles.CYCLE_6 == null || SixPathsProjectiles.CYCLE_6.getRegistryName() == null)
            throw new IllegalStateException("Six Path cycle orb 6 projectile entity type is not registered.");

        return SixPathsProjectiles.CYCLE_6;
    }

    private static EntityType<SixPathsProjectiles.Cycle7Projectile> validateCycle7Registration() {
        if (SixPathsProjectiles.CYCLE_7 == null || SixPathsProjectiles.CYCLE_7.getRegistryName() == null)
            throw new IllegalStateException("Six Path cycle orb 7 projectile entity type is not registered.");

        return SixPathsProjectiles.CYCLE_7;
    }

    private static EntityType<SixPathsProjectiles.Cycle8Projectile> validateCycle8Registration() {
        if (SixPathsProjectiles.CYCLE_8 == null || SixPathsProjectiles.CYCLE_8.getRegistryName() == null)
            throw new IllegalStateException("Six Path cycle orb 8 projectile entity type is not registered.");

        return SixPathsProjectiles.CYCLE_8;
    }

    private static void playLaunchSound(World world, LivingEntity caster, float volume, float pitch) {
        world.func_184148_a((PlayerEntity) null, caster.func_226277_ct_(), caster.func_226280_cw_(), caster.func_226281_cx_(), SoundEvents.field_187853_gC, SoundCategory.PLAYERS, volume, pitch);
    }

    /**
     * Holds the fixed impact center and a pulse counter across scheduled runs; each run resolves
     * the owner again from the UUID given to start.
     */
    private static final class TruthSeekingBlastPulseSequence implements JutsuTaskScheduler.AreaTask {
        private final Vector3d center;
        private int pulses;

        private TruthSeekingBlastPulseSequence(Vector3d center) {
            this.center = center;
        }

        private void start(ServerWorld world, UUID ownerId) {
            JutsuTaskScheduler.schedule(world, ownerId, BLAST_PULSE_INTERVAL_TICKS, this);
        }

        @Override
        public int run(ServerWorld world, Entity owner) {
            // The counter rises before use, so the first follow-up uses scale 1.35 and the fourth
            // uses 1.0 + 4 × 0.35 = 2.4.
            pulses++;
            applyBlastPulse(world, owner, center, BLAST_PULSE_DAMAGE, 1.0D + pulses * 0.35D);
            // Returns 10 after pulses 1 to 3 and -1 after pulse 4, giving four follow-ups at 10,
            // 20, 30 and 40 ticks after impact.
            return pulses >= BLAST_PULSE_COUNT ? -1 : BLAST_PULSE_INTERVAL_TICKS;
        }

        @Override
        public String getAreaRequirementId() {
            return TRUTH_SEEKING_BLAST_REQUIREMENT_ID;
        }

        @Override
        public AxisAlignedBB getAreaBounds(ServerWorld world, Entity owner) {
            // Same 6-block half-width cube that applyBlastPulse searches, built by growing a
            // zero-size box at the center.
            return new AxisAlignedBB(center, center).func_186662_g(BLAST_RADIUS);
        }
    }

    /**
     * Starts at orb 2 because the cast fires the main projectile itself; one instance carries
     * nextIndex across runs.
     */
    private static final class DelayedCycleVolley implements JutsuTaskScheduler.Task {
        private int nextIndex = 2;

        private void start(ServerWorld world, UUID shooterId) {
            JutsuTaskScheduler.schedule(world, shooterId, 10, this);
        }

        @Override
        public int run(ServerWorld world, Entity shooter) {
            // A shooter that is not a LivingEntity ends the volley at once with -1, and no further
            // orbs spawn.
            if (!(shooter instanceof LivingEntity))
                return -1;

            spawnCycleOrb(world, (LivingEntity) shooter, nextIndex);
            nextIndex++;

            // After orb 8 nextIndex becomes 9 and the run returns -1. Orbs 2 to 8 therefore come
            // out at 10-tick steps, from 10 to 70 ticks after the cast, as long as the shooter
            // stays a LivingEntity.
            return nextIndex <= 8 ? 10 : -1;
        }
    }
}
