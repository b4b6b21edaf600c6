/*
 * Runs one spider bomb each tick. On the branch that does not call clientTick, configure gives it
 * a seeded throw, and once landed it steers its heading toward a live target or the last point
 * where it saw one. It then blows up when a lit fuse has run SPIDER_FUSE_TICKS, at age 160, in
 * lava, or when its swept path touches a hittable entity. LANDED and FUSE_AGE are synced, with -1
 * meaning an unlit fuse, so both sides read the same state. The clientTick branch only moves the
 * body and advances the leg gait for the renderer. configure must run before the first tick.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MoverType;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.fml.network.FMLPlayMessages;

/**
 * One C1 Spiders bomb: it drops, lands, walks toward its target and detonates on contact,
 * when its fuse runs out, in lava, or at expiry.
 */
public final class ExplosionC1SpiderEntity extends ExplosionC1SwarmEntity {

    /**
     * Set once, on the first move that ends on the ground; it starts false and is never cleared
     * here.
     */
    private static final DataParameter<Boolean> LANDED = EntityDataManager.func_187226_a(
            ExplosionC1SpiderEntity.class, DataSerializers.field_187198_h);
    /**
     * Tick age at which the fuse was lit, or -1 while unlit; both the detonation timing and
     * getFuseProgress measure from it.
     */
    private static final DataParameter<Integer> FUSE_AGE = EntityDataManager.func_187226_a(
            ExplosionC1SpiderEntity.class, DataSerializers.field_187192_b);

    /**
     * Planar heading in radians from atan2(z, x), so 0 points along +x; faceHeading turns it into
     * yaw by subtracting 90 degrees.
     */
    private double heading;
    /**
     * The walk keeps aiming here after the target is lost, and while it is non-null upkeepTarget
     * never searches for a new target.
     */
    @Nullable
    private Vector3d lastTargetPoint;
    /** Client-only leg-gait integrator plus eased stride, used for rendering. */
    private double gaitPhase;
    private double prevGaitPhase;
    private float gaitStride;
    private float prevGaitStride;

    public ExplosionC1SpiderEntity(FMLPlayMessages.SpawnEntity packet, World world) {
        this(ExplosionC1Entities.SPIDER, world);
    }

    public ExplosionC1SpiderEntity(EntityType<? extends ExplosionC1SpiderEntity> type, World world) {
        super(type, world);
        // Step height matches the rule in ExplosionC1Math.canStepUp.
        this.field_70138_W = (float) ExplosionC1Math.SPIDER_STEP_HEIGHT;
    }

    @Override
    public String requirementId() {
        return "explosion_c1_spiders";
    }

    @Override
    protected void registerSwarmData() {
        this.field_70180_af.func_187214_a(LANDED, Boolean.FALSE);
        this.field_70180_af.func_187214_a(FUSE_AGE, -1);
    }

    /**
     * Must be called on a fresh spider before its first tick; swarmSize is kept at 1 or more.
     */
    void configure(LivingEntity owner, @Nullable LivingEntity target, Vector3d start,
            double heading, int slot, int swarmSize, int seed) {
        bindOwner(owner);
        bindTarget(target);
        this.slot = slot;
        this.swarmSize = Math.max(1, swarmSize);
        this.visualSeed = seed;
        this.heading = heading;
        this.lastTargetPoint = target == null ? null : target.func_213303_ch();
        this.func_70107_b(start.field_72450_a, start.field_72448_b, start.field_72449_c);
        // Bits 8-15 of the seed scale the throw from 0.85 to 1.15 times 0.2; a byte of 255 gives
        // 0.23 along the heading, with 0.16 upward.
        double speed = ExplosionC1Math.SPIDER_DROP_HORIZONTAL_SPEED
                * (0.85 + 0.3 * (((seed >>> 8) & 0xFF) / 255.0));
        this.func_213293_j(Math.cos(heading) * speed, ExplosionC1Math.SPIDER_DROP_UPWARD_SPEED,
                Math.sin(heading) * speed);
        faceHeading();
    }

    @Override
    public void func_70071_h_() {
        super.func_70071_h_();
        // The clientTick branch returns early, so targeting, fuse and detonation all run only in
        // the other branch.
        if (this.field_70170_p.field_72995_K) {
            clientTick();
            return;
        }
        LivingEntity owner = liveOwner();
        // Losing the owner removes the spider with no blast.
        if (owner == null) {
            func_70106_y();
            return;
        }
        int age = this.field_70173_aa;
        int fuse = this.field_70180_af.func_187225_a(FUSE_AGE);
        // A fuse lit at age 100 goes off at 108, and age 160 is a hard cap. Because
        // spiderExpiryFuseStart is 152, which is 160 minus 8, an unlit spider lights at 152 and
        // still gets its full 8-tick fuse and sound.
        if ((fuse >= 0 && age - fuse >= ExplosionC1Math.SPIDER_FUSE_TICKS)
                || age >= 160) {
            detonate(owner, blastCenter(), ExplosionBlastProfile.C1_SPIDER);
            return;
        }
        if (fuse < 0 && age >= ExplosionC1Math.spiderExpiryFuseStart()) {
            lightFuse();
        }

        // Runs before movement so that lastTargetPoint is current when the heading is aimed.
        LivingEntity target = upkeepTarget(owner, age);
        Vector3d motion = this.func_213322_ci();
        boolean landed = this.field_70180_af.func_187225_a(LANDED);
        if (landed) {
            Vector3d aim = target != null ? target.func_213303_ch() : lastTargetPoint;
            if (aim != null) {
                double dx = aim.field_72450_a - this.func_226277_ct_();
                double dz = aim.field_72449_c - this.func_226281_cx_();
                double horizontal = Math.sqrt(dx * dx + dz * dz);
                // Skips turning when the spider is almost on the aim point, where atan2 of
                // near-zero offsets would swing the heading at random.
                if (horizontal > 0.001) {
                    heading = ExplosionC1Math.turnHeading(heading, Math.atan2(dz, dx),
                            Math.toRadians(ExplosionC1Math.SPIDER_MAX_TURN_DEGREES));
                }
                // Arrival within 0.9 lights the fuse only when no live target remains or the
                // target stands more than 1.6 higher. A target at ground level is left to the
                // contact check instead.
                if (this.field_70180_af.func_187225_a(FUSE_AGE) < 0
                        && ExplosionC1Math.hasArrived(horizontal)
                        && (target == null
                                || target.func_226278_cu_() - this.func_226278_cu_() > ExplosionC1Math.SPIDER_ABOVE_ESCAPE_HEIGHT)) {
                    lightFuse();
                }
            }
            // Walk speed is 0.3 per tick, cut to 0.105 once lit; the horizontal motion is
            // replaced, but the vertical motion is kept.
            double speed = 0.3
                    * (this.field_70180_af.func_187225_a(FUSE_AGE) >= 0
                            ? 0.35 : 1.0);
            motion = new Vector3d(Math.cos(heading) * speed, motion.field_72448_b, Math.sin(heading) * speed);
        }
        // Gravity and then 0.98 drag apply every tick, landed or not: a vertical speed of 0
        // becomes -0.0784.
        motion = new Vector3d(motion.field_72450_a,
                (motion.field_72448_b - ExplosionC1Math.SPIDER_GRAVITY) * 0.98, motion.field_72449_c);
        Vector3d before = this.func_213303_ch();
        // Tests the projected end point before moving, and stops the tick if removeIfInvalid took
        // the spider out.
        if (JutsuProjectileLifecycle.removeIfInvalid(this, owner, before.func_178787_e(motion))) {
            return;
        }
        this.func_213315_a(MoverType.SELF, motion);
        Vector3d after = this.func_213303_ch();
        // Zeroing vertical speed on the ground stops gravity from piling up. The first ground
        // contact sets LANDED and plays the landing sound once.
        if (this.field_70122_E) {
            motion = new Vector3d(motion.field_72450_a, 0.0, motion.field_72449_c);
            if (!landed) {
                this.field_70180_af.func_187227_b(LANDED, true);
                this.field_70170_p.func_184148_a(null, after.field_72450_a, after.field_72448_b, after.field_72449_c,
                        SoundEvents.field_187823_fN, SoundCategory.PLAYERS, 0.22F,
                        1.7F + this.field_70146_Z.nextFloat() * 0.3F);
            }
        }
        this.func_213317_d(motion);
        faceHeading();
        if (this.func_180799_ab()) {
            detonate(owner, blastCenter(), ExplosionBlastProfile.C1_SPIDER);
            return;
        }
        // Testing the swept path between the before and after positions keeps a fast drop from
        // passing through a target between ticks.
        if (contactAlong(owner, before, after) != null) {
            detonate(owner, blastCenter(), ExplosionBlastProfile.C1_SPIDER);
        }
    }

    /**
     * Drops a target that can no longer be hit or is beyond 32 blocks (24 plus an 8 margin,
     * compared squared as 1024). A kept target refreshes lastTargetPoint.
     */
    private @Nullable LivingEntity upkeepTarget(LivingEntity owner, int age) {
        LivingEntity target = liveTarget();
        double range = 24.0;
        if (target != null && (!ExplosionBlasts.canHit(owner, target)
                || target.func_70068_e(this) > (range + 8.0) * (range + 8.0))) {
            bindTarget(null);
            target = null;
        }
        if (target != null) {
            lastTargetPoint = target.func_213303_ch();
            return target;
        }
        // Only search for a new target while the fuse is unlit and no target point has been
        // recorded yet; a known last position keeps the spider heading there.
        if (this.field_70180_af.func_187225_a(FUSE_AGE) < 0 && lastTargetPoint == null
                && (age + slot) % ExplosionC1Math.RETARGET_INTERVAL_TICKS == 0) {
            LivingEntity found = StormReleaseCastHelper.nearestTarget(owner,
                    func_213303_ch().func_72441_c(0.0, 0.4, 0.0), range);
            if (found != null) {
                bindTarget(found);
                lastTargetPoint = found.func_213303_ch();
                return found;
            }
        }
        return null;
    }

    /**
     * Pads a box around the move from the start to the end position by 0.3, and gathers candidates
     * from a box 1 larger. It returns the first hittable candidate with any bounds box touching
     * the padded box.
     */
    private @Nullable LivingEntity contactAlong(LivingEntity owner, Vector3d from, Vector3d to) {
        double reach = ExplosionC1Math.SPIDER_CONTACT_REACH;
        AxisAlignedBB body = func_174813_aQ();
        AxisAlignedBB swept = body.func_111270_a(body.func_191194_a(from.func_178788_d(to))).func_186662_g(reach);
        List<LivingEntity> near = MultipartCombatTargets.livingEntities(this.field_70170_p, swept.func_186662_g(1.0),
                entity -> entity != owner && entity.func_70089_S() && !entity.func_175149_v());
        for (LivingEntity candidate : near) {
            if (!ExplosionBlasts.canHit(owner, candidate)) {
                continue;
            }
            for (AxisAlignedBB bounds : MultipartCombatTargets.bounds(candidate)) {
                if (bounds.func_72326_a(swept)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * An already-lit fuse keeps its first age, so repeated calls never extend the countdown.
     */
    private void lightFuse() {
        if (this.field_70180_af.func_187225_a(FUSE_AGE) >= 0) {
            return;
        }
        this.field_70180_af.func_187227_b(FUSE_AGE, this.field_70173_aa);
        this.field_70170_p.func_184148_a(null, this.func_226277_ct_(), this.func_226278_cu_(), this.func_226281_cx_(),
                SoundEvents.field_187685_dH, SoundCategory.PLAYERS, 0.55F, 1.75F);
    }

    private Vector3d blastCenter() {
        return func_213303_ch().func_72441_c(0.0, 0.3, 0.0);
    }

    /**
     * Repeats the server's gravity and drag locally, then adds any correction from clientMotion.
     * The check compares by identity against the shared zero vector.
     */
    private void clientTick() {
        Vector3d motion = this.func_213322_ci();
        motion = new Vector3d(motion.field_72450_a,
                (motion.field_72448_b - ExplosionC1Math.SPIDER_GRAVITY) * 0.98, motion.field_72449_c);
        this.func_213315_a(MoverType.SELF, motion);
        if (this.field_70122_E) {
            motion = new Vector3d(motion.field_72450_a, 0.0, motion.field_72449_c);
        }
        this.func_213317_d(motion);
        Vector3d correction = clientMotion.takeCorrection();
        if (correction != Vector3d.field_186680_a) {
            this.func_70107_b(this.func_226277_ct_() + correction.field_72450_a,
                    this.func_226278_cu_() + correction.field_72448_b,
                    this.func_226281_cx_() + correction.field_72449_c);
        }
        double horizontalSq = motion.field_72450_a * motion.field_72450_a + motion.field_72449_c * motion.field_72449_c;
        if (horizontalSq > 1.0e-5) {
            // Eases the heading halfway toward the motion direction, wrapped through pi. Going
            // from 170 to -170 degrees turns 10 degrees rather than back by 170.
            heading = ExplosionC1Math.wrapRadians(heading
                    + ExplosionC1Math.wrapRadians(Math.atan2(motion.field_72449_c, motion.field_72450_a) - heading) * 0.5);
        }
        faceHeading();
        // Stride follows horizontal speed relative to the walking speed.
        double stride = MathHelper.func_151237_a(Math.sqrt(horizontalSq)
                / 0.3, 0.0, 1.0);
        prevGaitStride = gaitStride;
        gaitStride += (float) ((stride - gaitStride) * 0.35);
        prevGaitPhase = gaitPhase;
        gaitPhase += ExplosionC1Math.gaitPhaseStep(gaitStride);
    }

    /** Interpolated body gait phase that the legs swing off. */
    public double getGaitPhase(float partialTicks) {
        return prevGaitPhase + (gaitPhase - prevGaitPhase) * partialTicks;
    }

    /** Interpolated, eased 0-1 stride amplitude. */
    public float getGaitStride(float partialTicks) {
        return prevGaitStride + (gaitStride - prevGaitStride) * partialTicks;
    }

    private void faceHeading() {
        this.field_70177_z = (float) (Math.toDegrees(heading) - 90.0);
    }

    public boolean isLanded() {
        return this.field_70180_af.func_187225_a(LANDED);
    }

    /**
     * Lit at age 100, it reads 4.5/8 = 0.5625 at age 104 with partialTicks 0.5; it reads 0 while
     * unlit and is capped at 1.
     */
    public float getFuseProgress(float partialTicks) {
        int fuse = this.field_70180_af.func_187225_a(FUSE_AGE);
        if (fuse < 0) {
            return 0.0F;
        }
        return MathHelper.func_76131_a((this.field_70173_aa + partialTicks - fuse)
                / (float) ExplosionC1Math.SPIDER_FUSE_TICKS, 0.0F, 1.0F);
    }

    public boolean isFuseLit() {
        return this.field_70180_af.func_187225_a(FUSE_AGE) >= 0;
    }

    /**
     * spawnFlag and spawnValue carry LANDED and heading to applySpawnExtras on the receiving side.
     */
    @Override
    protected boolean spawnFlag() {
        return this.field_70180_af.func_187225_a(LANDED);
    }

    @Override
    protected float spawnValue() {
        return (float) heading;
    }

    @Override
    protected void applySpawnExtras(boolean flag, float heading) {
        this.field_70180_af.func_187227_b(LANDED, flag);
        // A non-finite heading falls back to 0. Setting the previous yaw equal to the new one
        // stops the first frame from turning in from a stale yaw.
        this.heading = Float.isFinite(heading) ? ExplosionC1Math.wrapRadians(heading) : 0.0;
        faceHeading();
        this.field_70126_B = this.field_70177_z;
    }
}
