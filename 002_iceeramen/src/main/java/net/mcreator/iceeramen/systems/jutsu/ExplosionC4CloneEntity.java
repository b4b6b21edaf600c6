/*
 * Runs a clay clone that has no hitbox and cannot be hurt. Once the owner is authorized, the
 * server side rises in place, walks toward a live target or a fixed fallback point, stops to
 * inflate, and finally spawns a haze entity and a burst presentation before removing itself. The
 * inflate start tick is the one piece of synced state: it stays -1 until walking ends and then
 * holds the age at which inflation began, and both sides read it to pick the phase. The client
 * only smooths movement, eases yaw and puffs clay during the rise, using spawn data that must be
 * written and read in the same order.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Direction;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.shapes.ISelectionContext;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Clay clone without a hitbox: it rises, walks toward its target, inflates,
 * then spawns the C4 haze at its feet and vanishes.
 */
public class ExplosionC4CloneEntity extends Entity implements
        IEntityAdditionalSpawnData,
        ElementalJutsuEntity,
        JutsuCollisionTransparent,
        NpcEncounterPrivacy.FollowsCasterPrivacy {

    /**
     * Synced to clients, defaulting to -1 in func_70088_a; it holds the age at which walking
     * ended, and -1 means the clone has not started inflating.
     */
    private static final DataParameter<Integer> INFLATE_START = EntityDataManager.func_187226_a(
            ExplosionC4CloneEntity.class,
            DataSerializers.field_187192_b
    );

    @Nullable
    private UUID ownerUuid;
    /**
     * Refreshed whenever owner() resolves the owner, so the spawn data carries the latest entity
     * id.
     */
    private int ownerEntityId = -1;
    private long startTime;
    private int seed;
    @Nullable
    private UUID targetUuid;
    @Nullable
    private Vector3d fallbackDestination;
    private boolean tracked;
    private boolean burst;
    private boolean clientRisePuffed;
    private final ExplosionClientMotion clientMotion = new ExplosionClientMotion(4);
    /**
     * NaN until the client receives a finite tracker yaw; clientTick only eases toward it once it
     * is set.
     */
    private float clientTrackerYaw = Float.NaN;

    public ExplosionC4CloneEntity(EntityType<? extends ExplosionC4CloneEntity> type, World world) {
        super(type, world);
        // Turns off frustum culling and block collision for this entity; tickWalk does its own
        // ground following.
        field_70158_ak = true;
        field_70145_X = true;
    }

    public ExplosionC4CloneEntity(FMLPlayMessages.SpawnEntity packet, World world) {
        this(ExplosionC4Entities.CLONE, world);
    }

    /**
     * Must run before the clone is added to the world, because writeSpawnData throws without an
     * owner. Age is then counted from the owner's world time at this moment.
     */
    void configure(LivingEntity owner, Vector3d feet, float yaw,
                   @Nullable LivingEntity target, Vector3d fallbackDestination, int seed) {
        this.ownerUuid = owner.func_110124_au();
        this.ownerEntityId = owner.func_145782_y();
        this.startTime = owner.field_70170_p.func_82737_E();
        this.seed = seed;
        this.targetUuid = target == null ? null : target.func_110124_au();
        this.fallbackDestination = fallbackDestination;
        func_70012_b(feet.field_72450_a, feet.field_72448_b, feet.field_72449_c, yaw, 0.0F);
        // Setting the previous yaw too keeps the first rendered frame from turning in from a stale
        // yaw.
        field_70126_B = yaw;
    }

    @Override
    protected void func_70088_a() {
        field_70180_af.func_187214_a(INFLATE_START, -1);
    }

    public int getAge() {
        // Clamped at zero so a start time ahead of world time never gives a negative age.
        return (int) Math.max(0L, field_70170_p.func_82737_E() - startTime);
    }

    public float getAge(float partialTicks) {
        // Runs one tick behind the integer age for interpolation: time 100, start 90, partial 0.5
        // gives 9.5.
        return (float) Math.max(0D, field_70170_p.func_82737_E() - startTime - 1D + partialTicks);
    }

    public int getInflateStart() {
        return field_70180_af.func_187225_a(INFLATE_START);
    }

    public int getSeed() {
        return seed;
    }

    @Override
    @Nullable
    public Entity privacyCaster() {
        // Only an owner that is a custom shinobi NPC is returned; any other owner, or a client
        // world, yields null.
        if (ownerUuid == null || !(field_70170_p instanceof ServerWorld)) return null;
        Entity owner = ((ServerWorld) field_70170_p).func_217461_a(ownerUuid);
        return owner instanceof ShinobiNpcEntity.CustomEntity ? owner : null;
    }

    @Override
    @Nullable
    public UUID getJutsuOwnerUuid() {
        return ownerUuid;
    }

    @Override
    public Element getJutsuElement() {
        return Element.NONE;
    }

    boolean isBurst() {
        return burst;
    }

    @Override
    public void func_70071_h_() {
        super.func_70071_h_();
        if (field_70170_p.field_72995_K) {
            clientTick();
            return;
        }

        ServerWorld world = (ServerWorld) field_70170_p;
        LivingEntity owner = owner(world);
        // Each server tick checks authorization first, and an owner who is missing or not
        // authorized removes the clone right away.
        if (!ExplosionCasts.isOwnerAuthorized(owner, this, "explosion_c4_karura")) {
            func_70106_y();
            return;
        }
        // Registers with the owner's tracked set only once, on the first authorized tick; remove()
        // undoes this on the server.
        if (!tracked) {
            ExplosionC4Entities.track(ownerUuid, this);
            tracked = true;
        }

        int age = getAge();
        // Hard lifetime cap, so a clone that never reaches the burst phase still goes away.
        if (age > 194) {
            func_70106_y();
            return;
        }

        ExplosionC4Rules.ClonePhase phase = ExplosionC4Rules.clonePhase(age, getInflateStart());
        if (phase == ExplosionC4Rules.ClonePhase.RISE) {
            func_213317_d(Vector3d.field_186680_a);
            if (age == 1) {
                world.func_184148_a(null, func_226277_ct_(), func_226278_cu_(), func_226281_cx_(),
                        SoundEvents.field_187886_fs, SoundCategory.PLAYERS, 2.4F, 0.45F);
            }
            return;
        }

        // After the rise, inflation has not started while the synced value is negative, so the
        // clone keeps walking; tickWalk is what sets it.
        if (getInflateStart() < 0) {
            tickWalk(world, owner, age);
            return;
        }

        func_213317_d(Vector3d.field_186680_a);
        // Cue ticks are counted from the inflate start, so they land at the same points no matter
        // how long the walk took.
        int inflateAge = age - getInflateStart();
        playInflateCues(world, inflateAge);
        if (phase == ExplosionC4Rules.ClonePhase.BURST) burst(world, owner);
    }

    private void tickWalk(ServerWorld world, LivingEntity owner, int age) {
        Vector3d destination = destination(world, owner);
        Vector3d position = func_213303_ch();
        double dx = destination.field_72450_a - position.field_72450_a;
        double dz = destination.field_72449_c - position.field_72449_c;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        boolean blocked = false;
        Vector3d next = position;
        if (!ExplosionC4Rules.walkEnds(age, horizontal, false) && horizontal > 0.001D) {
            // Step length is at most 0.25 and shrinks to 0 as the clone nears 6 blocks. At 10
            // blocks it moves 0.25, at 6.1 it moves 0.15 and ends 5.95 away, and at 5.9 it stays
            // put.
            double step = Math.min(0.25D,
                    Math.max(0D, horizontal - 6.0D + 0.05D));
            double nx = position.field_72450_a + dx / horizontal * step;
            double nz = position.field_72449_c + dz / horizontal * step;
            // If the next position is judged invalid, the clone is already handled by that call,
            // and the tick ends here.
            if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this,
                    new Vector3d(nx, position.field_72448_b, nz))) return;
            Double ground = groundY(world, nx, position.field_72448_b, nz);
            // No usable ground marks the walk as blocked, which lets walkEnds start inflation in
            // the check below.
            if (ground == null) {
                blocked = true;
            } else {
                double dy = ground - position.field_72448_b;
                // Vertical change per tick is clamped, so the clone climbs at most 0.85 and drops
                // at most 1.0 toward the found ground.
                double y = position.field_72448_b + MathHelper.func_151237_a(dy, -1.0D, 0.85D);
                next = new Vector3d(nx, y, nz);
            }
            // Minecraft yaw convention: moving along +z gives 0 degrees and along +x gives -90;
            // the turn is limited to 6 degrees per tick.
            float wanted = (float) Math.toDegrees(Math.atan2(-dx, dz));
            field_70177_z = approachDegrees(field_70177_z, wanted, 6.0F);
        }

        if (ExplosionC4Rules.walkEnds(age, horizontal, blocked)) {
            func_213317_d(Vector3d.field_186680_a);
            // Writing the current age starts inflation; from the next tick func_70071_h_ takes the
            // inflate branch on both sides.
            field_70180_af.func_187227_b(INFLATE_START, age);
            world.func_184148_a(null, func_226277_ct_(), func_226278_cu_(), func_226281_cx_(),
                    SoundEvents.field_187754_de, SoundCategory.PLAYERS, 1.6F, 0.42F);
            return;
        }

        func_213317_d(next.func_178788_d(position));
        func_70107_b(next.field_72450_a, next.field_72448_b, next.field_72449_c);
        // Walking is counted from age 10, so the step cue fires at ages 30, 50, 70 and so on.
        int walkAge = age - 10;
        if (walkAge > 0 && walkAge % 20 == 0) {
            // Heavy step sound and a faint camera shake every 20 walking ticks.
            world.func_184148_a(null, next.field_72450_a, next.field_72448_b, next.field_72449_c,
                    SoundEvents.field_219648_fh, SoundCategory.PLAYERS, 2.6F, 0.55F);
            JutsuCameraShake.send(world, next, 20.0D, 0.35F, 5, seed + walkAge);
        }
    }

    private void playInflateCues(ServerWorld world, int inflateAge) {
        double x = func_226277_ct_();
        // Cues play 8 blocks above the feet rather than at the feet.
        double y = func_226278_cu_() + 8.0D;
        double z = func_226281_cx_();
        if (inflateAge == 1) {
            ExplosionBlastPresentation.playCue(world, ExplosionBlastPresentation.C4_INFLATE, x, y, z,
                    SoundCategory.PLAYERS, 4.0F, 1.0F);
        }
        if (inflateAge == 26 || inflateAge == 50 || inflateAge == 74) {
            float pitch = inflateAge == 26 ? 0.50F : inflateAge == 50 ? 0.45F : 0.40F;
            world.func_184148_a(null, x, y, z, SoundEvents.field_187886_fs,
                    SoundCategory.PLAYERS, 3.0F, pitch);
            world.func_184148_a(null, x, y, z, SoundEvents.field_187657_V,
                    SoundCategory.PLAYERS, 1.6F, 0.50F);
            JutsuCameraShake.send(world, func_213303_ch(), 28.0D,
                    0.30F + inflateAge / 160.0F, 6, seed + inflateAge);
        }
        if (inflateAge == 52 || inflateAge == 76) {
            world.func_184148_a(null, x, y, z, SoundEvents.field_187835_fT,
                    SoundCategory.PLAYERS, 2.2F, 0.60F);
        }
        if (inflateAge == 60) {
            world.func_184148_a(null, x, y, z, SoundEvents.field_187754_de,
                    SoundCategory.PLAYERS, 1.2F, 0.38F);
        }
    }

    private void burst(ServerWorld world, LivingEntity owner) {
        // The flag keeps a second call from spawning another haze before the removal takes effect.
        if (burst) return;
        burst = true;
        Vector3d center = func_213303_ch();

        // Spawn the haze at the clone's feet.
        ExplosionC4HazeEntity haze = new ExplosionC4HazeEntity(ExplosionC4Entities.HAZE, world);
        haze.configure(owner, center, seed);
        // The haze is tracked only if the world accepted it.
        if (world.func_217376_c(haze)) ExplosionC4Entities.track(ownerUuid, haze);

        // Burst presentation at the haze centre above the feet.
        ExplosionBlastPresentation.present(world, owner,
                center.func_72441_c(0.0D, 10.5D, 0.0D),
                ExplosionBlastProfile.C4_BURST, seed ^ 0x4c4);
        func_70106_y();
    }

    private Vector3d destination(ServerWorld world, LivingEntity owner) {
        if (targetUuid != null) {
            Entity target = world.func_217461_a(targetUuid);
            if (target instanceof LivingEntity && target.func_70089_S()
                    && ExplosionBlasts.canHit(owner, (LivingEntity) target)) {
                return target.func_213303_ch();
            }
            // A target that is gone, dead or no longer hittable is dropped for good, and later
            // ticks use the fallback.
            targetUuid = null;
        }
        // With no fallback the clone aims at its own position, so horizontal is 0 and it takes no
        // step.
        return fallbackDestination == null ? func_213303_ch() : fallbackDestination;
    }

    @Nullable
    private LivingEntity owner(ServerWorld world) {
        LivingEntity resolved = JutsuOwnerLifecycle.findLiveLivingOwner(world, ownerUuid);
        if (resolved != null) ownerEntityId = resolved.func_145782_y();
        return resolved;
    }

    @Nullable
    static Double groundY(World world, double x, double y, double z) {
        // Scans one column from 5 above down to 12 below the given height. Starting at y 64.0, it
        // checks blocks 69 down to 52, plus block 70 to seed the free flag.
        int top = MathHelper.func_76128_c(y + 5.0D);
        int bottom = MathHelper.func_76128_c(y - 12.0D);
        int bx = MathHelper.func_76128_c(x);
        int bz = MathHelper.func_76128_c(z);
        BlockPos.Mutable pos = new BlockPos.Mutable();
        boolean sawFree = !isGround(world, pos.func_181079_c(bx, top + 1, bz));
        for (int by = top; by >= bottom; by--) {
            pos.func_181079_c(bx, by, bz);
            // An unloaded block ends the search with null, which the walk treats as blocked.
            if (!world.func_175667_e(pos)) return null;
            boolean ground = isGround(world, pos);
            if (ground && sawFree) {
                VoxelShape shape = world.func_180495_p(pos).func_215685_b(world, pos,
                        ISelectionContext.func_216377_a());
                // Ground counts only below a free cell, and the result is the top of its collision
                // shape. A full block at 63 gives 64.0, and a bottom slab gives 63.5.
                double height = shape.func_197766_b() ? 1.0D : shape.func_197758_c(Direction.Axis.Y);
                return by + height;
            }
            if (!ground) sawFree = true;
        }
        // If the scan found free space but no ground under it, the height is kept, so the clone
        // walks level. A column that is all ground returns null.
        return sawFree ? Double.valueOf(y) : null;
    }

    private static boolean isGround(World world, BlockPos pos) {
        BlockState state = world.func_180495_p(pos);
        if (state.isAir(world, pos)) return false;
        // Blocks with either of these two tags never count as ground, even though they have
        // collision shapes.
        if (state.func_235714_a_(BlockTags.field_206952_E)
                || state.func_235714_a_(BlockTags.field_200031_h)) return false;
        return !state.func_215685_b(world, pos, ISelectionContext.func_216377_a()).func_197766_b();
    }

    private static float approachDegrees(float current, float target, float maxStep) {
        // Wraps the difference first, so 170 toward -170 turns +20 through 180 and is clamped to
        // 176 instead of swinging 340 degrees.
        float delta = MathHelper.func_76142_g(target - current);
        return current + MathHelper.func_76131_a(delta, -maxStep, maxStep);
    }

    private void clientTick() {
        int age = getAge();
        int inflateStart = getInflateStart();
        Vector3d motion = func_213322_ci();
        // The client treats the clone as walking only after the rise, before inflation, and while
        // it has nonzero motion.
        boolean walking = inflateStart < 0 && age >= 10
                && motion.func_189985_c() > 1.0E-6D;
        Vector3d velocity = walking ? motion : Vector3d.field_186680_a;
        // Any pending correction from clientMotion is added to the motion and applied as one
        // offset.
        Vector3d render = velocity.func_178787_e(clientMotion.takeCorrection());
        if (render.func_189985_c() > 0.0D) {
            func_70107_b(func_226277_ct_() + render.field_72450_a,
                    func_226278_cu_() + render.field_72448_b,
                    func_226281_cx_() + render.field_72449_c);
        }
        // While walking, face the direction of travel; otherwise ease toward the tracker yaw.
        if (walking && motion.field_72450_a * motion.field_72450_a
                + motion.field_72449_c * motion.field_72449_c > 1.0E-8D) {
            field_70177_z = ExplosionClientMotion.approachDegrees(field_70177_z,
                    ExplosionClientMotion.yawOf(motion.field_72450_a, motion.field_72449_c),
                    6.0F);
        } else if (!Float.isNaN(clientTrackerYaw)) {
            field_70177_z = ExplosionClientMotion.lerpDegrees(field_70177_z, clientTrackerYaw, 0.30F);
        }
        if (!clientRisePuffed && age <= 8) {
            // Puffs run on each client tick up to and including age 4; at 4 the flag is set, so
            // later ticks skip them.
            clientRisePuffed = age >= 4;
            ExplosionC4Effects.clayPuff(field_70170_p, func_213303_ch(), seed + age, age);
        }
    }

    @Override
    public void func_180426_a(double x, double y, double z, float yaw, float pitch,
                              int posRotationIncrements, boolean teleport) {
        if (!field_70170_p.field_72995_K) {
            // The server keeps the default behaviour; only the client path below replaces it.
            super.func_180426_a(x, y, z, yaw, pitch, posRotationIncrements, teleport);
        } else {
            // On the client, keep the tracker yaw as the idle facing and let clientMotion
            // decide whether to snap to the received position.
            if (Float.isFinite(yaw)) clientTrackerYaw = yaw;
            if (clientMotion.receive(func_226277_ct_(), func_226278_cu_(), func_226281_cx_(), x, y, z)) {
                func_70107_b(x, y, z);
            }
        }
    }

    @Override
    public boolean func_70097_a(DamageSource source, float amount) {
        // Every damage source is ignored.
        return false;
    }

    @Override
    public boolean func_70067_L() {
        return false;
    }

    @Override
    public boolean func_70104_M() {
        return false;
    }

    @Override
    public boolean func_70112_a(double distanceSquared) {
        // Renders up to 256 blocks away, which is far beyond the usual entity distance.
        return distanceSquared < 256.0D * 256.0D;
    }

    @Override
    public void remove(boolean keepData) {
        super.remove(keepData);
        // Untracking runs only on the server, matching where track() is called.
        if (!field_70170_p.field_72995_K) ExplosionC4Entities.untrack(ownerUuid, this);
    }

    @Override
    public IPacket<?> func_213297_N() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void writeSpawnData(PacketBuffer buffer) {
        if (ownerUuid == null) {
            throw new IllegalStateException("C4 Karura clone spawn data requires an owner.");
        }
        // Field order must match readSpawnData exactly: UUID, varint entity id, long, int, float.
        buffer.func_179252_a(ownerUuid);
        buffer.func_150787_b(ownerEntityId);
        buffer.writeLong(startTime);
        buffer.writeInt(seed);
        buffer.writeFloat(field_70177_z);
    }

    @Override
    public void readSpawnData(PacketBuffer buffer) {
        // Reading rejects a missing payload, a non-finite yaw and leftover bytes, so any change in
        // field order or count fails loudly.
        StrictPacketValidator.requirePayload(buffer, "C4 Karura clone spawn data");
        ownerUuid = buffer.func_179253_g();
        ownerEntityId = buffer.func_150792_a();
        startTime = buffer.readLong();
        seed = buffer.readInt();
        float yaw = buffer.readFloat();
        if (!Float.isFinite(yaw)) {
            throw new IllegalArgumentException("C4 Karura clone spawn yaw is invalid.");
        }
        field_70177_z = yaw;
        field_70126_B = yaw;
        StrictPacketValidator.requireNoTrailingBytes(buffer, "C4 Karura clone spawn data");
    }

    @Override
    protected void func_70037_a(CompoundNBT compound) {
        // A clone loaded from save data removes itself; the saving overrides below also keep it
        // from being written at all.
        func_70106_y();
    }

    @Override
    protected void func_213281_b(CompoundNBT compound) {
    }

    @Override
    public boolean func_184198_c(CompoundNBT compound) {
        // Returning false keeps the clone out of saved data.
        return false;
    }

    @Override
    public boolean func_70039_c(CompoundNBT compound) {
        return false;
    }
}
