/*
 * A short-lived, non-colliding vortex entity that stays open only while its caller keeps renewing
 * it. The server creates it with spawn() and calls hold() to refresh a five-tick keep-alive and
 * re-centre it. Once renewals stop, or beginClosing() is called, it stores the closing tick in
 * synced data and removes itself shortly afterwards. Clients receive the server's age in the spawn
 * data and smooth the sparse position updates themselves. They then compute the growth, progress
 * and openness curves from age plus partial ticks for rendering.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class KakashiKamuiVortexEntity extends Entity implements IEntityAdditionalSpawnData, JutsuCollisionTransparent {
	public static final int CLOSE_TICKS = 12;
	public static final float GROW_TICKS = 14F;
	private static final int KEEP_ALIVE_TICKS = 5;
	/**
	 * Position updates go out every 2 ticks, which is why client-side lerping spreads a move over
	 * at most two steps.
	 */
	public static final EntityType<KakashiKamuiVortexEntity> TYPE = (EntityType<KakashiKamuiVortexEntity>) EntityType.Builder.<KakashiKamuiVortexEntity>func_220322_a(KakashiKamuiVortexEntity::new, EntityClassification.MISC).func_200706_c().setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(2)
			.setCustomClientFactory(KakashiKamuiVortexEntity::new).func_220321_a(4.4F, 4.4F).func_206830_a("uchiha_kakashi_kamui_vortex").setRegistryName("uchiha_kakashi_kamui_vortex");
	/**
	 * CLOSE_AT holds the server tick count at which closing started, or -1 while the vortex is
	 * open; all three values are synced to clients.
	 */
	private static final DataParameter<Integer> CLOSE_AT = EntityDataManager.func_187226_a(KakashiKamuiVortexEntity.class, DataSerializers.field_187192_b);
	private static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(KakashiKamuiVortexEntity.class, DataSerializers.field_187192_b);
	private static final DataParameter<Integer> DURATION = EntityDataManager.func_187226_a(KakashiKamuiVortexEntity.class, DataSerializers.field_187192_b);
	/**
	 * Counts down once per server tick while open; hold() resets it.
	 */
	private int keepAlive = KEEP_ALIVE_TICKS;
	private double lerpX, lerpY, lerpZ;
	private int lerpSteps;

	public KakashiKamuiVortexEntity(EntityType<? extends KakashiKamuiVortexEntity> type, World world) {
		super(type, world);
		this.field_70145_X = true;
		this.func_189654_d(true);
		this.func_184224_h(true);
	}

	public KakashiKamuiVortexEntity(FMLPlayMessages.SpawnEntity packet, World world) {
		this(TYPE, world);
	}

	public static KakashiKamuiVortexEntity spawn(World world, Vector3d center, Entity owner, int durationTicks) {
		KakashiKamuiVortexEntity vortex = new KakashiKamuiVortexEntity(TYPE, world);
		vortex.field_70180_af.func_187227_b(OWNER_ID, owner.func_145782_y());
		// Clamped to at least 1 so progress() never divides by zero.
		vortex.field_70180_af.func_187227_b(DURATION, Math.max(1, durationTicks));
		// The entity position is the bottom of its box, so half the height is subtracted to put
		// the given center in the middle; with height 4.4 the entity sits 2.2 below it.
		vortex.func_70107_b(center.field_72450_a, center.field_72448_b - vortex.func_213302_cg() * 0.5D, center.field_72449_c);
		world.func_217376_c(vortex);
		return vortex;
	}

	public void hold(Vector3d center) {
		this.keepAlive = KEEP_ALIVE_TICKS;
		this.func_70107_b(center.field_72450_a, center.field_72448_b - this.func_213302_cg() * 0.5D, center.field_72449_c);
	}

	public int ownerId() {
		return this.field_70180_af.func_187225_a(OWNER_ID);
	}

	public Vector3d center() {
		return this.func_213303_ch().func_72441_c(0, this.func_213302_cg() * 0.5D, 0);
	}

	public void beginClosing() {
		// Only the first call records a tick, so repeated calls keep the original close time and
		// do not restart the closing animation.
		if (this.field_70180_af.func_187225_a(CLOSE_AT) < 0)
			this.field_70180_af.func_187227_b(CLOSE_AT, this.field_70173_aa);
	}

	public boolean isClosing() {
		return this.field_70180_af.func_187225_a(CLOSE_AT) >= 0;
	}

	/**
	 * Center interpolated between the last and current tick positions, for rendering.
	 */
	public Vector3d renderCenter(float partialTicks) {
		double x = this.field_70142_S + (this.func_226277_ct_() - this.field_70142_S) * partialTicks;
		double y = this.field_70137_T + (this.func_226278_cu_() - this.field_70137_T) * partialTicks;
		double z = this.field_70136_U + (this.func_226281_cx_() - this.field_70136_U) * partialTicks;
		return new Vector3d(x, y + this.func_213302_cg() * 0.5D, z);
	}

	public float age(float partialTicks) {
		return this.field_70173_aa + partialTicks;
	}

	public float progress(float partialTicks) {
		// For example, with duration 100 an age of 50.5 gives 0.505, and any age past the duration
		// stays at 1.
		return Math.max(0F, Math.min(1F, age(partialTicks) / this.field_70180_af.func_187225_a(DURATION)));
	}

	public float growth(float partialTicks) {
		// At age 7, t is 0.5 and the result is 1 - 0.125 = 0.875.
		float t = Math.max(0F, Math.min(1F, age(partialTicks) / GROW_TICKS));
		// ease-out cubic: fast open, gentle settle
		return 1F - (1F - t) * (1F - t) * (1F - t);
	}

	/**
	 * Close factor (1 = fully open), falling to 0 over CLOSE_TICKS once closing begins.
	 */
	public float openness(float partialTicks) {
		int closeAt = this.field_70180_af.func_187225_a(CLOSE_AT);
		if (closeAt < 0)
			return 1F;
		// For example, closing at tick 100 and sampled at tick 106 with partial 0 gives t = 0.5
		// and openness 1 - 0.25 × 2 = 0.5; it reaches 0 at tick 112.
		float t = ((this.field_70173_aa + partialTicks) - closeAt) / (float) CLOSE_TICKS;
		t = Math.max(0F, Math.min(1F, t));
		// smoothstep ease
		return 1F - t * t * (3F - 2F * t);
	}

	@Override
	public void func_70071_h_() {
		// Smooth movement between the sparse tracking-rate position updates.
		if (this.field_70170_p.field_72995_K && this.lerpSteps > 0) {
			// Each tick moves by the remaining distance divided by the remaining steps, so with
			// two steps the vortex lands exactly on the target after the second tick.
			this.func_70107_b(this.func_226277_ct_() + (this.lerpX - this.func_226277_ct_()) / this.lerpSteps, this.func_226278_cu_() + (this.lerpY - this.func_226278_cu_()) / this.lerpSteps,
					this.func_226281_cx_() + (this.lerpZ - this.func_226281_cx_()) / this.lerpSteps);
			this.lerpSteps--;
		}
		super.func_70071_h_();
		// Keep-alive and removal run only on the server; clients follow the synced CLOSE_AT value
		// and the removal.
		if (this.field_70170_p.field_72995_K)
			return;
		if (!this.isClosing()) {
			this.keepAlive--;
			// Starting from 5, the sixth consecutive tick without hold() drives it to -1 and
			// starts closing.
			if (this.keepAlive < 0)
				this.beginClosing(); // no hold() renewal in time
		}
		// Removal happens once more than 12 ticks have passed, that is 13 ticks after closing
		// starts and one tick after openness has reached 0.
		if (this.isClosing() && this.field_70173_aa - this.field_70180_af.func_187225_a(CLOSE_AT) > CLOSE_TICKS)
			this.func_70106_y();
	}

	@Override
	@OnlyIn(Dist.CLIENT)
	public void func_180426_a(double x, double y, double z, float yaw, float pitch, int increments, boolean teleport) {
		this.lerpX = x;
		this.lerpY = y;
		this.lerpZ = z;
		// Clamped to 1 or 2 to match the two-tick update interval, so the vortex never trails its
		// true position by more than two ticks; rotation and the teleport flag are ignored.
		this.lerpSteps = Math.max(1, Math.min(2, increments));
	}

	@Override
	protected void func_70088_a() {
		this.field_70180_af.func_187214_a(CLOSE_AT, -1);
		this.field_70180_af.func_187214_a(OWNER_ID, -1);
		// The default duration of 100 applies until spawn() overwrites it.
		this.field_70180_af.func_187214_a(DURATION, 100);
	}

	/**
	 * Nothing is read or written, so the vortex keeps no saved state.
	 */
	@Override
	protected void func_70037_a(CompoundNBT compound) {
	}

	@Override
	protected void func_213281_b(CompoundNBT compound) {
	}

	@Override
	public boolean func_184198_c(CompoundNBT compound) {
		return false;
	}

	@Override
	public boolean func_70097_a(DamageSource source, float amount) {
		// Ignores all damage.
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
	public IPacket<?> func_213297_N() {
		// Forge's spawning packet carries the extra spawn data and lets the custom client factory
		// build the entity.
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	public void writeSpawnData(PacketBuffer buffer) {
		// Send the age so the spawned client continues the same
		// open progress instead of restarting it.
		buffer.func_150787_b(this.field_70173_aa);
	}

	@Override
	public void readSpawnData(PacketBuffer buffer) {
		// The client's tick count is replaced by the server's age, so openness() compares it
		// against the server tick stored in CLOSE_AT on the same timeline.
		this.field_70173_aa = buffer.func_150792_a();
		// Rejects spawn data with bytes beyond the age value.
		StrictPacketValidator.requireNoTrailingBytes(buffer, "Kamui vortex spawn data");
		settleAtSpawn();
	}

	@Override
	public void onAddedToWorld() {
		super.onAddedToWorld();
		// Clients adopt the spawn position as-is.
		if (this.field_70170_p.field_72995_K)
			settleAtSpawn();
	}

	private void settleAtSpawn() {
		// Reset previous-tick positions and pending lerp to the current
		// position so nothing interpolates in from elsewhere.
		this.field_70142_S = this.field_70169_q = this.func_226277_ct_();
		this.field_70137_T = this.field_70167_r = this.func_226278_cu_();
		this.field_70136_U = this.field_70166_s = this.func_226281_cx_();
		// Clearing lerpSteps matters because tick() only lerps while it is positive, and a stale
		// target would pull the vortex away from its spawn position.
		this.lerpX = this.func_226277_ct_();
		this.lerpY = this.func_226278_cu_();
		this.lerpZ = this.func_226281_cx_();
		this.lerpSteps = 0;
	}
}
