/*
 * Drives a C2 missile: after waiting delay ticks in place it flies 0.85 per tick, steering toward
 * a target's chest through ExplosionC2DragonRules.steer with 14 as the turn limit, and leads the
 * target by its last per-tick movement. Each step is swept for blocks by a ray trace and for legal
 * enemies by enemyContact, and the missile explodes at the nearest enemy contact, just short of a
 * block hit, or after 100 ticks of flight. redirectJutsuProjectile hands it to a new owner,
 * dropping the target and the delay and replacing the cast authorization check with a plain alive
 * check. Clients move it by its synced velocity plus ExplosionClientMotion corrections and ease
 * yaw and pitch toward the travel direction.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class ExplosionC2MissileEntity extends Entity implements IEntityAdditionalSpawnData, ElementalJutsuEntity,
        RedirectableJutsuProjectile, NpcEncounterPrivacy.FollowsCasterPrivacy {
    private static final DataParameter<Integer> OWNER_ID =
            EntityDataManager.func_187226_a(ExplosionC2MissileEntity.class, DataSerializers.field_187192_b);
    private UUID ownerUuid;
    @Nullable private UUID targetUuid;
    private Vector3d heading = new Vector3d(0, 0, 1);
    /**
     * Target chest point from the previous tick, used to estimate target velocity; null when no
     * target is tracked.
     */
    private Vector3d previousTarget;
    private int seed;
    private int delay;
    /**
     * Once set, the tick only requires the new owner to be alive instead of checking cast
     * authorization.
     */
    private boolean redirected;
    private boolean detonated;
    private final ExplosionClientMotion clientMotion = new ExplosionClientMotion(3);

    public ExplosionC2MissileEntity(EntityType<? extends ExplosionC2MissileEntity> type, World world) {
        super(type, world);
        // Gravity and block clipping are off, so position changes only through the explicit moves
        // in the tick, and block hits come from the ray trace.
        func_189654_d(true);
        field_70145_X = true;
    }

    public ExplosionC2MissileEntity(FMLPlayMessages.SpawnEntity spawn, World world) {
        this(ExplosionC2Entities.MISSILE, world);
    }

    void configure(LivingEntity owner, @Nullable LivingEntity target, Vector3d start, Vector3d heading, int seed,
            int delay) {
        ownerUuid = owner.func_110124_au();
        field_70180_af.func_187227_b(OWNER_ID, owner.func_145782_y());
        targetUuid = target == null ? null : target.func_110124_au();
        // A near-zero heading falls back to the owner's look direction built from its pitch and
        // yaw; any other heading is normalized to unit length.
        this.heading = heading.func_189985_c() < 1.0E-8 ? Vector3d.func_189986_a(owner.field_70125_A, owner.field_70177_z)
                : heading.func_72432_b();
        this.seed = seed;
        // Negative delays are clamped to zero, so the missile then starts flying on its first
        // tick.
        this.delay = Math.max(0, delay);
        func_70107_b(start.field_72450_a, start.field_72448_b, start.field_72449_c);
        func_213317_d(this.heading.func_186678_a(0.85));
        orient(this.heading);
        // Previous rotation is set equal to the current one so the first frame does not
        // interpolate from the default rotation.
        field_70126_B = field_70177_z;
        field_70127_C = field_70125_A;
    }

    @Override protected void func_70088_a() { field_70180_af.func_187214_a(OWNER_ID, -1); }
    public int visualSeed() { return seed; }
    @Nullable LivingEntity owner() {
        Entity entity = field_70170_p.func_73045_a(field_70180_af.func_187225_a(OWNER_ID));
        return entity instanceof LivingEntity && (ownerUuid == null || ownerUuid.equals(entity.func_110124_au()))
                ? (LivingEntity) entity : null;
    }
    private void orient(Vector3d direction) {
        if (direction.func_189985_c() < 1.0E-8) return;
        direction = direction.func_72432_b();
        // Yaw is atan2(-x, z) in degrees: heading (0, 0, 1) gives 0 and (1, 0, 0) gives -90; pitch
        // is negative asin(y), so straight up gives -90, and the clamp keeps asin away from NaN
        // when rounding pushes y past 1.
        field_70177_z = (float) Math.toDegrees(Math.atan2(-direction.field_72450_a, direction.field_72449_c));
        field_70125_A = (float) -Math.toDegrees(Math.asin(MathHelper.func_151237_a(direction.field_72448_b, -1, 1)));
    }

    @Override public void func_70071_h_() {
        super.func_70071_h_();
        if (field_70170_p.field_72995_K) {
            Vector3d motion = func_213322_ci();
            // Clients advance by the synced velocity plus any buffered correction and stop here;
            // targeting and detonation run only on the server.
            Vector3d visual = motion.func_178787_e(clientMotion.takeCorrection());
            func_70107_b(func_226277_ct_() + visual.field_72450_a, func_226278_cu_() + visual.field_72448_b,
                    func_226281_cx_() + visual.field_72449_c);
            if (motion.func_189985_c() > 1.0E-8) {
                Vector3d unit = motion.func_72432_b();
                // Yaw and pitch each move half of the way to the travel direction per tick,
                // smoothing turns.
                field_70177_z = ExplosionClientMotion.lerpDegrees(field_70177_z,
                        ExplosionClientMotion.yawOf(unit.field_72450_a, unit.field_72449_c), 0.5F);
                field_70125_A += (-ExplosionClientMotion.elevationOf(unit.field_72450_a,
                        unit.field_72448_b, unit.field_72449_c) - field_70125_A) * 0.5F;
            }
            return;
        }
        LivingEntity owner = owner();
        if (detonated || owner == null
                || (!redirected && !ExplosionCasts.isOwnerAuthorized(
                owner, this, "explosion_c2_dragon"))
                || (redirected && !owner.func_70089_S())) {
            func_70106_y();
            return;
        }
        // With delay 5, ticks 0 to 5 hold still with zero motion; flight begins at tick 6 and the
        // 100-tick limit is reached at tick 105.
        if (field_70173_aa <= delay) {
            func_213317_d(Vector3d.field_186680_a);
            return;
        }
        LivingEntity target = target(owner);
        double speed = 0.85;
        if (target != null) {
            Vector3d point = DaruiLaserCircus.chest(target);
            // The first tick on a target uses zero velocity; after that the chest point's change
            // since the previous tick is fed to the aim as target velocity.
            Vector3d velocity = previousTarget == null ? Vector3d.field_186680_a
                    : point.func_178788_d(previousTarget);
            previousTarget = point;
            Vector3d desired = SaiLionHomingGeometry.aimVector(func_213303_ch(), point, velocity, speed);
            heading = ExplosionC2DragonRules.steer(heading, desired, 14d);
        } else previousTarget = null;
        Vector3d start = func_213303_ch(), end = start.func_178787_e(heading.func_186678_a(speed));
        // The step's end point is validated before any collision checks, and the missile stops
        // here if removeIfInvalid reports it has handled it.
        if (net.mcreator.iceeramen.systems.jutsu.JutsuProjectileLifecycle
                .removeIfInvalid(this, owner, end)) return;
        if (field_70173_aa - delay >= 100) { blow(owner, start); return; }
        BlockRayTraceResult block = field_70170_p.func_217299_a(new RayTraceContext(start, end,
                RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
        // The sweep stops at the first block hit, so enemies behind a wall along this step are not
        // counted.
        Vector3d boundary = block != null && block.func_216346_c() == RayTraceResult.Type.BLOCK
                ? block.func_216347_e() : end;
        Vector3d contact = enemyContact(owner, start, boundary);
        if (contact != null) { blow(owner, contact); return; }
        // Reference comparison: boundary is the end vector itself unless a block was hit; the
        // blast is pulled back 0.30 along the heading from the hit surface.
        if (boundary != end) {
            blow(owner, boundary.func_178788_d(heading.func_186678_a(0.30)));
            return;
        }
        func_70107_b(end.field_72450_a, end.field_72448_b, end.field_72449_c);
        func_213317_d(heading.func_186678_a(speed));
        orient(heading);
    }

    @Nullable private LivingEntity target(LivingEntity owner) {
        // A target that died, changed world or is no longer legal is forgotten for good, and the
        // missile keeps its current heading from then on.
        if (targetUuid == null) return null;
        Entity entity = ((ServerWorld) field_70170_p).func_217461_a(targetUuid);
        if (entity instanceof LivingEntity && entity.func_70089_S() && entity.field_70170_p == field_70170_p
                && ExplosionC2DragonSummons.legal(owner, (LivingEntity) entity)) return (LivingEntity) entity;
        targetUuid = null;
        return null;
    }

    @Nullable private Vector3d enemyContact(LivingEntity owner, Vector3d start, Vector3d end) {
        double radius = 1.10;
        // The sweep box and each candidate box are grown by 1.10, so enemies near the path count
        // as hits even when the path misses their actual box.
        AxisAlignedBB sweep = new AxisAlignedBB(start, end).func_186662_g(radius);
        Vector3d best = null;
        double bestDistance = Double.MAX_VALUE;
        for (LivingEntity entity : MultipartCombatTargets.livingEntities(field_70170_p, sweep,
                candidate -> ExplosionC2DragonSummons.legal(owner, candidate))) {
            AxisAlignedBB box = entity.func_174813_aQ().func_186662_g(radius);
            // A start already inside a grown box counts as contact at the start; otherwise the
            // segment is clipped against the box.
            Vector3d hit = box.func_72318_a(start) ? start
                    : box.func_216365_b(start, end).orElse(null);
            if (hit == null) continue;
            // Squared distance suffices because it is only compared to pick the contact nearest
            // the start.
            double distance = hit.func_72436_e(start);
            if (distance < bestDistance) { bestDistance = distance; best = hit; }
        }
        return best;
    }

    private void blow(LivingEntity owner, Vector3d center) {
        // The flag is set before removal and detonation so no later path can fire the missile
        // again.
        if (detonated) return;
        detonated = true; func_70106_y();
        ExplosionBlasts.detonate((ServerWorld) field_70170_p, this, owner, center,
                ExplosionBlastProfile.C2_MISSILE, "explosion_c2_dragon", seed);
    }

    @Override public ElementalJutsuEntity.Element getJutsuElement() { return ElementalJutsuEntity.Element.NONE; }
    /** Privacy follows the current caster when that caster is a shinobi NPC. */
    @Override @Nullable public Entity privacyCaster() {
        // Privacy follows whichever entity now holds the synced owner id, so a redirect to a
        // non-NPC owner ends it.
        Entity caster = field_70170_p.func_73045_a(field_70180_af.func_187225_a(OWNER_ID));
        return caster instanceof ShinobiNpcEntity.CustomEntity ? caster : null;
    }
    @Override @Nullable public UUID getJutsuOwnerUuid() { return ownerUuid; }
    @Override @Nullable public Entity getJutsuProjectileOwner() { return owner(); }
    @Override public boolean redirectJutsuProjectile(LivingEntity newOwner, Vector3d direction, double speed) {
        // Redirect is refused for a missing or near-zero direction and after detonation; the speed
        // argument is not used, flight stays at 0.85.
        if (newOwner == null || direction == null || direction.func_189985_c() < 1.0E-8 || detonated) {
            return false;
        }
        ownerUuid = newOwner.func_110124_au();
        field_70180_af.func_187227_b(OWNER_ID, newOwner.func_145782_y());
        targetUuid = null; previousTarget = null; heading = direction.func_72432_b();
        // Zero delay lets the new heading take effect on the next tick with no wait.
        redirected = true; delay = 0;
        func_213317_d(heading.func_186678_a(0.85)); orient(heading);
        return true;
    }
    /**
     * Cannot be collided with, pushed or damaged, and loading removes it while the save hook
     * returns false, so it is not kept across a reload.
     */
    @Override public boolean func_70067_L() { return false; }
    @Override public boolean func_70104_M() { return false; }
    @Override public boolean func_70097_a(DamageSource source, float amount) { return false; }
    @Override protected void func_70037_a(CompoundNBT compound) { func_70106_y(); }
    @Override protected void func_213281_b(CompoundNBT compound) { }
    @Override public boolean func_184198_c(CompoundNBT compound) { return false; }
    @Override public IPacket<?> func_213297_N() { return NetworkHooks.getEntitySpawningPacket(this); }
    @Override public void func_180426_a(double x, double y, double z, float yaw, float pitch,
            int posRotationIncrements, boolean teleport) {
        if (!field_70170_p.field_72995_K) { super.func_180426_a(x, y, z, yaw, pitch, posRotationIncrements, teleport); return; }
        // On clients, server updates pass through clientMotion and the missile snaps only when
        // receive returns true.
        if (clientMotion.receive(func_226277_ct_(), func_226278_cu_(), func_226281_cx_(), x, y, z)) func_70107_b(x, y, z);
    }
    @Override public AxisAlignedBB func_184177_bl() { return func_174813_aQ().func_186662_g(1.6); }
    @Override public void writeSpawnData(PacketBuffer buffer) {
        // Spawn payload order: seed int, heading x, y and z as floats, then delay as a VarInt;
        // readSpawnData must read the same order.
        buffer.writeInt(seed); buffer.writeFloat((float) heading.field_72450_a);
        buffer.writeFloat((float) heading.field_72448_b); buffer.writeFloat((float) heading.field_72449_c);
        buffer.func_150787_b(delay);
    }
    @Override public void readSpawnData(PacketBuffer buffer) {
        int value = buffer.readInt(); float x = buffer.readFloat(), y = buffer.readFloat(),
                z = buffer.readFloat(); int spawnDelay = buffer.func_150792_a();
        StrictPacketValidator.requireNoTrailingBytes(buffer, "C2 missile spawn");
        // Non-finite heading parts or a delay outside 0..200 reject the packet instead of being
        // applied.
        if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)
                || spawnDelay < 0 || spawnDelay > 200) {
            throw new IllegalArgumentException("Invalid C2 missile spawn data");
        }
        seed = value; delay = spawnDelay;
        Vector3d direction = new Vector3d(x, y, z);
        // A zero heading leaves the default; otherwise motion is zero while a delay is pending,
        // matching the server's waiting phase, or else full speed along the heading.
        if (direction.func_189985_c() > 1.0E-8) {
            heading = direction.func_72432_b();
            func_213317_d(delay > 0 ? Vector3d.field_186680_a : heading.func_186678_a(0.85));
            orient(heading);
            field_70126_B = field_70177_z; field_70127_C = field_70125_A;
        }
    }
}
