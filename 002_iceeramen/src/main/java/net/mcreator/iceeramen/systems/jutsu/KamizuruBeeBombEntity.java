/*
 * Runs one bee of a swarm from spawn to removal. configure sets the owner, target, slot and launch
 * velocity. Then each server tick resolves both entities and plans a step with steer. It
 * ray-traces that step against blocks and sweeps it for living contacts, and only commits the move
 * when nothing was hit. The owner and target are kept twice: as server-side UUIDs and as synced
 * network ids. resolve prefers the id and repairs it from the UUID when that lookup fails. Clients
 * get the starting state once through the spawn data pair at the end and then advance along their
 * own motion.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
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

/**
 * Homing bee of a swarm.
 *
 * <p>The server steers the bee, checks walls and contacts and detonates it through
 * {@link ExplosiveTagEntities}. The client only moves it along its current motion
 * and emits particles.</p>
 */
public final class KamizuruBeeBombEntity extends Entity
        implements IEntityAdditionalSpawnData,
                   JutsuCollisionTransparent,
                   NpcEncounterPrivacy.FollowsCasterPrivacy {
    /**
     * Synced network ids of the owner and target, defined as -1 until configure writes real ids;
     * clients know the owner and target only through these.
     */
    private static final DataParameter<Integer> OWNER_ID =
            EntityDataManager.func_187226_a(KamizuruBeeBombEntity.class, DataSerializers.field_187192_b);
    private static final DataParameter<Integer> TARGET_ID =
            EntityDataManager.func_187226_a(KamizuruBeeBombEntity.class, DataSerializers.field_187192_b);

    /**
     * The UUIDs are not part of the spawn data, so on clients they stay null and resolve accepts
     * any living entity the synced id names.
     */
    private UUID ownerUuid;
    private UUID targetUuid;
    /**
     * Direct reference from configure; privacyCaster falls back to it when resolve finds no owner.
     */
    @Nullable private Entity cachedOwner;
    private int slot;
    /**
     * Divides the circle in the deploy phase of steer, which is why configure and readSpawnData
     * keep it at least 1.
     */
    private int swarmSize = 5;
    private int visualSeed;
    /**
     * Fixed at configure time; when true, the tick removes the bee as soon as the owning NPC's
     * fight stops being live.
     */
    private boolean fightBound;
    /**
     * -1 means not committed; ExplosiveTagBalance.updateCommit sets it, and from then on steer
     * stops homing and keeps the current heading.
     */
    private int commitTick = -1;
    /**
     * Last known aim point, kept when the target dies or changes world so the bee still flies to
     * where the target was.
     */
    private Vector3d lastTargetPoint = Vector3d.field_186680_a;

    /** Stinger mode: small projectile that stings on contact instead of detonating. */
    private boolean stinger;

    /**
     * The packet is ignored here; the real state arrives afterwards through readSpawnData.
     */
    public KamizuruBeeBombEntity(FMLPlayMessages.SpawnEntity packet, World world) {
        this(ExplosiveTagEntities.BEE_BOMB, world);
    }

    /**
     * No-clip and no gravity because the server moves the bee itself and does its own wall
     * ray-trace each tick.
     */
    public KamizuruBeeBombEntity(EntityType<? extends KamizuruBeeBombEntity> type, World world) {
        super((EntityType) type, world);
        this.field_70145_X = true;
        this.func_189654_d(true);
        // Render even when outside the view frustum.
        this.field_70158_ak = true;
    }

    /**
     * Must run before the bee is added to the world. The launch direction is normalized and scaled
     * to 0.22 blocks per tick, which is the deploy-phase speed cap in steer.
     */
    void configure(LivingEntity owner, LivingEntity target, Vector3d start,
                   Vector3d launchDirection, int slot, int swarmSize, int seed) {
        this.ownerUuid = owner.func_110124_au();
        this.targetUuid = target.func_110124_au();
        this.cachedOwner = owner;
        this.field_70180_af.func_187227_b(OWNER_ID, owner.func_145782_y());
        this.field_70180_af.func_187227_b(TARGET_ID, target.func_145782_y());
        this.slot = slot;
        this.swarmSize = Math.max(1, swarmSize);
        this.visualSeed = seed;
        this.fightBound = owner instanceof ShinobiNpcEntity.CustomEntity
                && NpcFightRuntime.isAttached((ShinobiNpcEntity.CustomEntity) owner);
        this.lastTargetPoint = targetPoint(target);
        this.func_70107_b(start.field_72450_a, start.field_72448_b, start.field_72449_c);
        this.func_213317_d(launchDirection.func_72432_b().func_186678_a(0.22));
        faceMotion();
    }

    void makeStinger() {
        stinger = true;
    }

    public boolean isStinger() {
        return stinger;
    }

    @Override
    protected void func_70088_a() {
        this.field_70180_af.func_187214_a(OWNER_ID, -1);
        this.field_70180_af.func_187214_a(TARGET_ID, -1);
    }

    @Override
    public void func_70071_h_() {
        // Server order each tick: drop an invalid owner, refresh the aim, check the fuse, then
        // plan the step and test it against walls and contacts before moving.
        super.func_70071_h_();

        if (this.field_70170_p.field_72995_K) {
            Vector3d motion = this.func_213322_ci();
            this.func_70107_b(this.func_226277_ct_() + motion.field_72450_a,
                              this.func_226278_cu_() + motion.field_72448_b,
                              this.func_226281_cx_() + motion.field_72449_c);
            faceMotion();
            ExplosiveTagEntities.emitBeeParticles(this);
            return;
        }

        // A missing or dead owner, or an ended fight for a fight-bound NPC, removes the bee
        // without detonating it.
        LivingEntity owner = resolve(ownerUuid, OWNER_ID);
        if (owner == null || !owner.func_70089_S()
                || (fightBound && owner instanceof ShinobiNpcEntity.CustomEntity
                        && !NpcFightRuntime.isFightLive((ShinobiNpcEntity.CustomEntity) owner))) {
            this.func_70106_y();
            return;
        }
        LivingEntity target = resolve(targetUuid, TARGET_ID);
        if (target != null && target.func_70089_S() && target.field_70170_p == this.field_70170_p) {
            lastTargetPoint = targetPoint(target);
        }
        // Fuse: a stinger just vanishes at 60 ticks, while a bomb detonates where it is at 80
        // ticks, matching the 80 used in getFuseProgress.
        if (this.field_70173_aa >= (stinger ? 60 : 80)) {
            if (stinger) {
                this.func_70106_y();
            } else {
                detonate(owner, this.func_213303_ch());
            }
            return;
        }

        Vector3d motion = steer(owner);
        Vector3d from = this.func_213303_ch();
        Vector3d to = from.func_178787_e(motion);
        BlockRayTraceResult wall = this.field_70170_p.func_217299_a(new RayTraceContext(
                from, to, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
        if (wall.func_216346_c() != RayTraceResult.Type.MISS) {
            if (stinger) {
                this.func_70106_y();
            } else {
                // The blast center is placed 0.2 blocks back from the hit point along the travel
                // direction, on the side the bee came from.
                detonate(owner, wall.func_216347_e().func_178788_d(motion.func_72432_b().func_186678_a(0.2)));
            }
            return;
        }

        LivingEntity contact = contactAlong(owner, target, from, to);
        if (contact != null) {
            if (stinger) {
                KamizuruBeeStings.sting(owner, contact, this);
                this.func_70106_y();
            } else {
                // The blast center is the midpoint of the contact's box center and the step end,
                // e.g. a box center of (10,65,10) and an end of (12,65,10) give (11,65,10).
                detonate(owner, contact.func_174813_aQ().func_189972_c().func_186678_a(0.5)
                        .func_178787_e(to.func_186678_a(0.5)));
            }
            return;
        }
        // Motion is stored only for an unobstructed step, so the next steer turns from it and the
        // client keeps drifting along it.
        this.func_213317_d(motion);
        this.func_70107_b(to.field_72450_a, to.field_72448_b, to.field_72449_c);
        faceMotion();
    }

    /**
     * Returns the velocity for this tick. For the first 12 ticks each bee seeks its own spot 1.4
     * blocks out from the owner at height +0.7 with a small bob. The spot's angle is
     * slot/swarmSize of a full circle plus visualSeed % 7 radians, e.g. slot 1 of 5 gives 1.257
     * rad before the seed offset. The speed there is min(0.22, distance * 0.5 + 0.05), so a bee
     * 0.2 blocks from its spot moves 0.15.
     */
    private Vector3d steer(LivingEntity owner) {
        int age = this.field_70173_aa;
        Vector3d current = this.func_213322_ci();
        if (age < 12) {
            // Deploy phase: circle around the owner before homing in.
            double phase = (Math.PI * 2.0 * slot / swarmSize) + (visualSeed % 7);
            Vector3d spot = owner.func_213303_ch().func_72441_c(
                    Math.cos(phase) * 1.4, owner.func_213302_cg() + 0.7 + Math.sin(age * 0.5 + slot) * 0.2,
                    Math.sin(phase) * 1.4);
            Vector3d toward = spot.func_178788_d(this.func_213303_ch());
            double speed = 0.22;
            // When the spot is reached (squared distance below 1e-4), the current motion is kept
            // to avoid normalizing a zero vector.
            return toward.func_189985_c() < 1.0E-4 ? current : toward.func_72432_b()
                    .func_186678_a(Math.min(speed, toward.func_72433_c() * 0.5 + 0.05));
        }

        Vector3d aim = lastTargetPoint;
        double distance = aim.func_72438_d(this.func_213303_ch());
        commitTick = ExplosiveTagBalance.updateCommit(commitTick, age, distance);
        // A committed bee flies straight at 0.46 along its current heading and no longer homes.
        if (commitTick >= 0 && current.func_189985_c() > 1.0E-6) {
            return current.func_72432_b().func_186678_a(0.46);
        }

        // Homing: the aim is shifted by the slot's swarm offset, and the heading may rotate at
        // most BEE_MAX_TURN toward it per tick.
        double[] offset = ExplosiveTagBalance.swarmOffset(slot, swarmSize, age, distance);
        Vector3d desired = aim.func_72441_c(offset[0], offset[1], offset[2]).func_178788_d(this.func_213303_ch());
        double[] heading = ExplosiveTagBalance.turnToward(
                ExplosiveTagBalance.normalize(new double[]{current.field_72450_a, current.field_72448_b, current.field_72449_c}),
                ExplosiveTagBalance.normalize(new double[]{desired.field_72450_a, desired.field_72448_b, desired.field_72449_c}),
                ExplosiveTagBalance.BEE_MAX_TURN);
        // Speed ramps from 0.22 at age 12 to 0.46 at age 22, e.g. age 17 gives ramp 0.5 and speed
        // 0.34.
        float ramp = MathHelper.func_76131_a((age - 12) / 10.0f, 0.0f, 1.0f);
        double speed = 0.22 + (0.46 - 0.22) * ramp;
        return new Vector3d(heading[0], heading[1], heading[2]).func_186678_a(speed);
    }

    @Nullable
    private LivingEntity contactAlong(LivingEntity owner, @Nullable LivingEntity target, Vector3d from, Vector3d to) {
        double reach = 0.55;
        AxisAlignedBB sweep = new AxisAlignedBB(from, to).func_186662_g(reach + 0.6);
        LivingEntity ownerTarget = owner instanceof ShinobiNpcEntity.CustomEntity
                ? ((ShinobiNpcEntity.CustomEntity) owner).func_70638_az() : null;
        List<LivingEntity> near = this.field_70170_p.func_175647_a(LivingEntity.class, sweep,
                e -> e != owner && e.func_70089_S() && !e.func_175149_v()
                        && (e == target || e == ownerTarget || e instanceof PlayerEntity));
        for (LivingEntity candidate : near) {
            AxisAlignedBB body = candidate.func_174813_aQ().func_186662_g(reach);
            if ((body.func_72318_a(to) || body.func_216365_b(from, to).isPresent())
                    && ExplosiveTagEntities.canTrigger(owner, candidate)) {
                return candidate;
            }
        }
        return null;
    }

    private void detonate(LivingEntity owner, Vector3d center) {
        // Skips a bee that is already removed, so a second detonate call cannot trigger a second
        // explosion.
        if (this.field_70128_L) {
            return;
        }
        ExplosiveTagEntities.detonate((ServerWorld) this.field_70170_p, this, owner,
                center, ExplosiveTagBalance.BEE, visualSeed);
        this.func_70106_y();
    }

    /**
     * Yaw is atan2(z, x) in degrees minus 90 and pitch is atan2(y, horizontal speed); e.g. motion
     * (0,0,1) gives yaw 0 and pitch 0. The previous angles are copied first for render
     * interpolation, and near-zero motion leaves the rotation unchanged.
     */
    private void faceMotion() {
        Vector3d motion = this.func_213322_ci();
        if (motion.func_189985_c() < 1.0E-6) {
            return;
        }
        double horizontal = Math.sqrt(motion.field_72450_a * motion.field_72450_a
                + motion.field_72449_c * motion.field_72449_c);
        this.field_70126_B = this.field_70177_z;
        this.field_70127_C = this.field_70125_A;
        this.field_70177_z = (float) (MathHelper.func_181159_b(motion.field_72449_c, motion.field_72450_a)
                * (180.0 / Math.PI)) - 90.0f;
        this.field_70125_A = (float) (MathHelper.func_181159_b(motion.field_72448_b, horizontal)
                * (180.0 / Math.PI));
    }

    private static Vector3d targetPoint(LivingEntity target) {
        // Aims at 55% of the target's height above its feet.
        return target.func_213303_ch().func_72441_c(0, target.func_213302_cg() * 0.55, 0);
    }

    @Nullable
    private LivingEntity resolve(@Nullable UUID id, DataParameter<Integer> key) {
        Entity byId = this.field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(key));
        if (byId instanceof LivingEntity && (id == null || id.equals(byId.func_110124_au()))) {
            return (LivingEntity) byId;
        }
        if (id != null && this.field_70170_p instanceof ServerWorld) {
            Entity byUuid = ((ServerWorld) this.field_70170_p).func_217461_a(id);
            if (byUuid instanceof LivingEntity) {
                this.field_70180_af.func_187227_b(key, byUuid.func_145782_y());
                return (LivingEntity) byUuid;
            }
        }
        return null;
    }

    public boolean isOwnedBy(@Nullable LivingEntity owner) {
        // Compares by UUID on the server; on clients, where the UUID is null, it compares the
        // synced owner id.
        return owner != null && (ownerUuid != null ? ownerUuid.equals(owner.func_110124_au())
                : this.field_70180_af.func_187225_a(OWNER_ID) == owner.func_145782_y());
    }

    public int getSlot() {
        return slot;
    }

    public int getVisualSeed() {
        return visualSeed;
    }

    public float getFuseProgress(float partialTicks) {
        // Age over 80 ticks clamped to 0..1, with partialTicks for smooth rendering; a stinger is
        // gone by 60 ticks, so it only reaches about 0.75.
        return MathHelper.func_76131_a((this.field_70173_aa + partialTicks) / 80.0f, 0.0f, 1.0f);
    }

    /** True once the deploy phase is over. */
    public boolean isArmed(float partialTicks) {
        // 12 ticks matches the deploy threshold in steer.
        return (this.field_70173_aa + partialTicks) >= 12.0f;
    }

    @Override
    @Nullable
    public Entity privacyCaster() {
        LivingEntity owner = resolve(ownerUuid, OWNER_ID);
        Entity caster = owner != null ? owner : cachedOwner;
        // Only NPC casters are reported; a player owner yields null.
        return caster instanceof ShinobiNpcEntity.CustomEntity ? caster : null;
    }

    @Override
    public boolean func_70097_a(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean func_70067_L() {
        return false;
    }

    public boolean func_70104_M() {
        return false;
    }

    public boolean func_70112_a(double distance) {
        // The argument is a squared distance, so 6400 means rendering out to 80 blocks.
        return distance < 6400.0;
    }

    @Override
    protected void func_70037_a(CompoundNBT compound) {
        // Bees never survive a reload: a loaded bee removes itself, and nothing is written on
        // save.
        this.func_70106_y();
    }

    @Override
    protected void func_213281_b(CompoundNBT compound) {
    }

    @Override
    public IPacket<?> func_213297_N() {
        // Uses the Forge spawn packet so writeSpawnData and readSpawnData carry the extra state.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void writeSpawnData(PacketBuffer buffer) {
        buffer.func_150787_b(this.field_70180_af.func_187225_a(OWNER_ID));
        buffer.func_150787_b(this.field_70180_af.func_187225_a(TARGET_ID));
        buffer.func_150787_b(slot);
        buffer.func_150787_b(swarmSize);
        buffer.writeInt(visualSeed);
        Vector3d motion = this.func_213322_ci();
        buffer.writeFloat((float) motion.field_72450_a);
        buffer.writeFloat((float) motion.field_72448_b);
        buffer.writeFloat((float) motion.field_72449_c);
        // Age is sent so the client's fuse progress and armed state line up with the server.
        buffer.func_150787_b(this.field_70173_aa);
        buffer.writeBoolean(stinger);
    }

    @Override
    public void readSpawnData(PacketBuffer buffer) {
        // Incoming values are bounded: slot 0..15, swarm size 1..16, age at least 0. Non-finite
        // motion is ignored, and leftover bytes are rejected by requireNoTrailingBytes. faceMotion
        // runs last so the first rendered frame is already oriented.
        StrictPacketValidator.requirePayload(buffer, "Bee bomb spawn data");
        this.field_70180_af.func_187227_b(OWNER_ID, buffer.func_150792_a());
        this.field_70180_af.func_187227_b(TARGET_ID, buffer.func_150792_a());
        this.slot = MathHelper.func_76125_a(buffer.func_150792_a(), 0, 15);
        this.swarmSize = MathHelper.func_76125_a(buffer.func_150792_a(), 1, 16);
        this.visualSeed = buffer.readInt();
        float mx = buffer.readFloat();
        float my = buffer.readFloat();
        float mz = buffer.readFloat();
        if (Float.isFinite(mx) && Float.isFinite(my) && Float.isFinite(mz)) {
            this.func_213293_j(mx, my, mz);
        }
        this.field_70173_aa = Math.max(0, buffer.func_150792_a());
        this.stinger = buffer.readBoolean();
        StrictPacketValidator.requireNoTrailingBytes(buffer, "Bee bomb spawn data");
        faceMotion();
    }
}
