/*
 * Registers and implements a projectile with no gravity that cannot be picked up, carries an
 * integer visual seed from server to client, and is removed on any hit or after a life limit. The
 * static type is built when the class loads, and the spawn-packet constructor reads it, so the
 * type must exist before any client spawn arrives. The server stores the seed through
 * setLightningBallVisual and sends it in the Forge spawn packet with writeSpawnData. The client
 * restores it in readSpawnData. Each tick the client emits trailing particles, while the server
 * counts flight ticks toward removal.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.particle.LightningBallArcParticle;
import net.mcreator.iceeramen.particle.LightningBallSparkParticle;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class LightningBallProjectiles {
/**
 * Built once at class load; the registry and the packet-side constructor below both use this same
 * instance.
 */
public static final EntityType<LightningBallProjectile> LIGHTNING_BALL = registerLightningBall();

private LightningBallProjectiles() {
}

private static EntityType<LightningBallProjectile> registerLightningBall() {
// Velocity updates, a tracking range of 64 and an update interval of 2 keep client copies close to
// the server path. The 0.5 by 0.5 size is the hit box, and one id string serves as both the build
// key and the registry name.
return (EntityType<LightningBallProjectile>) (Object) EntityType.Builder
        
        .<LightningBallProjectile>func_220322_a(LightningBallProjectile::new, EntityClassification.MISC)
        .setShouldReceiveVelocityUpdates(true)
        .setTrackingRange(64)
        .setUpdateInterval(2)
        .setCustomClientFactory(LightningBallProjectile::new)
        .<LightningBallProjectile>func_220321_a(0.5F, 0.5F)

        .func_206830_a("projectile_lightning_ball")
        .setRegistryName("projectile_lightning_ball");
}

public static class LightningBallProjectile extends AbstractArrowEntity implements IEntityAdditionalSpawnData {
/**
 * Synced data slot for the seed; func_70088_a registers it with 0, so an unset seed reads as 0.
 */
private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager
        .func_187226_a(LightningBallProjectile.class, DataSerializers.field_187192_b);
/**
 * Local copy of the seed; 0 means unset and makes getLightningBallSeed fall back to the synced
 * slot.
 */
private int lightningBallSeed = 0;
/**
 * Not part of the spawn data, so each side counts from when it built its own copy.
 */
private int flightTicks = 0;

/**
 * Client factory path: the packet argument is ignored and the type comes from the static field,
 * and the seed arrives afterwards through readSpawnData.
 */
public LightningBallProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
    super(LightningBallProjectiles.LIGHTNING_BALL, world);
    // Every constructor sets DISALLOWED, so no creation path yields a collectible ball.
    this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
}

public LightningBallProjectile(EntityType<? extends LightningBallProjectile> type, World world) {
    super(type, world);
    this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
}

public LightningBallProjectile(EntityType<? extends LightningBallProjectile> type, double x, double y, double z, World world) {
    super(type, x, y, z, world);
    this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
}

public LightningBallProjectile(EntityType<? extends LightningBallProjectile> type, LivingEntity entity, World world) {
    super(type, entity, world);
    this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
}

@Override
protected void func_70088_a() {
    super.func_70088_a();
    this.field_70180_af.func_187214_a(VISUAL_SEED, 0);
}

/**
 * Writes both the local field and the synced slot, so the seed can be read either directly or
 * through data sync.
 */
public void setLightningBallVisual(int visualSeed) {
    this.lightningBallSeed = visualSeed;
    this.field_70180_af.func_187227_b(VISUAL_SEED, visualSeed);
}

public int getLightningBallSeed() {
    // Example: a seed of 42 set on the server returns 42 from the field. A copy whose field is
    // still 0 returns whatever the synced slot holds, which is 0 if nothing was ever set.
    return this.lightningBallSeed != 0 ? this.lightningBallSeed : this.field_70180_af.func_187225_a(VISUAL_SEED);
}

@Override
public IPacket<?> func_213297_N() {
    return NetworkHooks.getEntitySpawningPacket(this);
}

@Override
public void writeSpawnData(PacketBuffer buffer) {
    // Writes exactly one int. readSpawnData reads that single int and then passes the buffer to
    // the trailing-byte validator, so both sides must keep this layout.
    buffer.writeInt(this.getLightningBallSeed());
}

@Override
public void readSpawnData(PacketBuffer buffer) {
    int visualSeed = buffer.readInt();
    StrictPacketValidator.requireNoTrailingBytes(buffer, "Lightning Ball spawn data");
    // Applied only after the validator returns, so the seed is set last.
    this.setLightningBallVisual(visualSeed);
}

@OnlyIn(Dist.CLIENT)
public ItemStack getItem() {
    return ItemStack.field_190927_a;
}

@Override
protected ItemStack func_184550_j() {
    // An empty stack together with the DISALLOWED status means the ball gives no item.
    return ItemStack.field_190927_a;
}

@Override
protected void func_184548_a(LivingEntity entity) {
    super.func_184548_a(entity);
    // Lowers the hit entity's stuck-arrow count by one after the base handling.
    entity.func_85034_r(entity.func_85035_bI() - 1);
}

@Override
public void func_70100_b_(PlayerEntity entity) {
}

@Override
public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
    // The base handler is not called, so no arrow damage, bounce or sticking happens here; the
    // server simply removes the ball.
    if (!this.field_70170_p.field_72995_K)
        this.func_70106_y();
}

@Override
public void func_230299_a_(BlockRayTraceResult blockRayTraceResult) {
    // Block contact works the same way: the server removes the ball instead of letting it stick in
    // the block.
    if (!this.field_70170_p.field_72995_K)
        this.func_70106_y();
}

@Override
public void func_70071_h_() {
    super.func_70071_h_();
    // Pickup is forbidden again and gravity is switched off on every tick. flightTicks
    // counts ticks on each side: it drives the arc cadence of the client's particles, and the
    // server removes a ball that has flown past its life without hitting anything.
    this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
    this.func_189654_d(true);
    this.flightTicks++;
    if (this.field_70170_p.field_72995_K)
        spawnClientTravelParticles();
    else if (this.flightTicks > LightningBallCastHelper.MAX_LIFE_TICKS)
        this.func_70106_y();
}

private void spawnClientTravelParticles() {
    Vector3d motion = this.func_213322_ci();
    // Skips near-stationary balls, whose squared speed is under 0.00001, so the motion is never
    // normalized while it is near zero.
    if (motion.func_189985_c() < 0.00001)
        return;
    // A point 0.34 blocks behind the ball along its flight. Example: motion (2, 0, 0) normalizes
    // to (1, 0, 0) and gives back = (-0.34, 0, 0).
    Vector3d back = motion.func_72432_b().func_186678_a(-0.34);
    // Each axis gets a jitter of up to 0.08 either way, and y is also lifted by 0.12.
    double x = this.func_226277_ct_() + back.field_72450_a + (this.field_70146_Z.nextDouble() - 0.5) * 0.16;
    double y = this.func_226278_cu_() + 0.12 + back.field_72448_b + (this.field_70146_Z.nextDouble() - 0.5) * 0.16;
    double z = this.func_226281_cx_() + back.field_72449_c + (this.field_70146_Z.nextDouble() - 0.5) * 0.16;
    // Drift trails backward at a tenth of back (0.034 in the example), plus up to 0.0175 of jitter
    // on each axis.
    Vector3d drift = back.func_186678_a(0.10).func_72441_c(
            (this.field_70146_Z.nextDouble() - 0.5) * 0.035,
            (this.field_70146_Z.nextDouble() - 0.5) * 0.035,
            (this.field_70146_Z.nextDouble() - 0.5) * 0.035);
    this.field_70170_p.func_195594_a(LightningBallSparkParticle.particle, x, y, z,
            drift.field_72450_a, drift.field_72448_b, drift.field_72449_c);
    // Arcs appear only on even flight ticks, start from the same point as the spark, and drift
    // 1.35 times as fast.
    if (this.flightTicks % 2 == 0) {
        this.field_70170_p.func_195594_a(LightningBallArcParticle.particle, x, y, z,
                drift.field_72450_a * 1.35, drift.field_72448_b * 1.35, drift.field_72449_c * 1.35);
    }
}
}
}
