/*
 * Keeps a gravity sphere's whole visible state in one synced CompoundNBT, so the server and
 * clients read the same phase, times, origin and impact point through the accessors here.
 * initialize fills the fixed keys once. After that, sync copies the tag, overlays the phase, start
 * time, airburst flag and optional impact point from a ChibakuLifecycle, and stores it back. The
 * server tick hands control to ChibakuTenseiSystem and then resizes the box from radius; damage,
 * death and removal also go through that system. Spawn data carries the tag and the encoded
 * terrain to clients.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.jutsu.ChibakuLifecycle.Phase;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.CreatureEntity;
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
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class ChibakuEntity extends CreatureEntity implements IEntityAdditionalSpawnData {
	/**
	 * Holds every key written by initialize and sync. It is registered empty in func_70088_a,
	 * where missing int keys read as 0, so phase() reports FORMING until sync runs.
	 */
	private static final DataParameter<CompoundNBT> STATE = EntityDataManager.func_187226_a(
			ChibakuEntity.class, DataSerializers.field_192734_n);
	private ChibakuTerrain terrain = ChibakuTerrain.empty();

	public ChibakuEntity(EntityType<? extends ChibakuEntity> type, World world) {
		super(type, world);
		this.func_94061_f(true);
		this.func_189654_d(true);
		this.func_110163_bv();
		this.field_70145_X = true;
		// Matches ChibakuLifecycle.RADIUS, the largest half-size the box set in the tick can
		// reach.
		world.increaseMaxEntityRadius(12.0D);
	}

	public ChibakuEntity(FMLPlayMessages.SpawnEntity packet, World world) {
		this(ChibakuEntities.SPHERE, world);
	}

	@Override
	protected void func_70088_a() {
		super.func_70088_a();
		this.field_70180_af.func_187214_a(STATE, new CompoundNBT());
	}

	/**
	 * Must run before any sync call: sync copies the current tag, so the owner, origin, cast
	 * position, seed and birth written here persist through later phase updates. The entity is
	 * placed at the hand point, which origin() keeps as the starting point.
	 */
	void initialize(LivingEntity owner, ChibakuLifecycle state, Vector3d hand, int seed, ChibakuTerrain terrain) {
		this.terrain = terrain;
		CompoundNBT tag = new CompoundNBT();
		tag.func_186854_a("owner", owner.func_110124_au());
		tag.func_74768_a("ownerId", owner.func_145782_y());
		tag.func_74780_a("x", hand.field_72450_a);
		tag.func_74780_a("y", hand.field_72448_b);
		tag.func_74780_a("z", hand.field_72449_c);
		tag.func_74780_a("castY", owner.func_226278_cu_());
		tag.func_74780_a("castX", owner.func_226277_ct_());
		tag.func_74780_a("castZ", owner.func_226281_cx_());
		tag.func_74768_a("seed", seed);
		tag.func_74772_a("birth", state.birth());
		this.field_70180_af.func_187227_b(STATE, tag);
		sync(state);
		this.func_70107_b(hand.field_72450_a, hand.field_72448_b, hand.field_72449_c);
		this.func_70606_j(ChibakuLifecycle.HEALTH);
	}

	void sync(ChibakuLifecycle state) {
		sync(state, null);
	}

	void sync(ChibakuLifecycle state, Vector3d impactPoint) {
		// Works on a copy and writes it back through func_187227_b, so the change goes through the
		// data manager's setter instead of editing the stored tag in place. Impact keys, once
		// written, remain when later calls pass null.
		CompoundNBT tag = this.field_70180_af.func_187225_a(STATE).func_74737_b();
		tag.func_74768_a("phase", state.phase().ordinal());
		tag.func_74772_a("start", state.started());
		tag.func_74757_a("airburst", state.airburst());
		if (impactPoint != null) {
			tag.func_74780_a("impactX", impactPoint.field_72450_a);
			tag.func_74780_a("impactY", impactPoint.field_72448_b);
			tag.func_74780_a("impactZ", impactPoint.field_72449_c);
		}
		this.field_70180_af.func_187227_b(STATE, tag);
	}

	public Vector3d impactPoint() {
		CompoundNBT tag = this.field_70180_af.func_187225_a(STATE);
		// Until an impact point has been synced, this falls back to the current position.
		return tag.func_74764_b("impactX")
				? new Vector3d(tag.func_74769_h("impactX"), tag.func_74769_h("impactY"), tag.func_74769_h("impactZ"))
				: this.func_213303_ch();
	}

	public Phase phase() {
		return Phase.values()[this.field_70180_af.func_187225_a(STATE).func_74762_e("phase")];
	}

	public boolean airburst() {
		return this.field_70180_af.func_187225_a(STATE).func_74767_n("airburst");
	}

	public double age(float partial) {
		// Ticks since the current phase began, plus the partial tick. For example, world time
		// 1050, start 1000 and partial 0.5 give 50.5. The result is clamped at 0 if start lies
		// ahead of the local clock.
		return Math.max(0.0F, this.field_70170_p.func_82737_E()
				- this.field_70180_af.func_187225_a(STATE).func_74763_f("start") + partial);
	}

	public double life(float partial) {
		// Same as age but counted from birth, so it drives radius: a life of 250 gives 6.3 blocks.
		return Math.max(0.0F, this.field_70170_p.func_82737_E()
				- this.field_70180_af.func_187225_a(STATE).func_74763_f("birth") + partial);
	}

	public double radius(float partial) {
		return ChibakuLifecycle.radius(life(partial));
	}

	public int seed() {
		return this.field_70180_af.func_187225_a(STATE).func_74762_e("seed");
	}

	public Vector3d origin() {
		CompoundNBT t = this.field_70180_af.func_187225_a(STATE);
		return new Vector3d(t.func_74769_h("x"), t.func_74769_h("y"), t.func_74769_h("z"));
	}

	public double castY() {
		return this.field_70180_af.func_187225_a(STATE).func_74769_h("castY");
	}

	public Vector3d castingOrigin() {
		CompoundNBT t = this.field_70180_af.func_187225_a(STATE);
		return new Vector3d(t.func_74769_h("castX"), t.func_74769_h("castY"), t.func_74769_h("castZ"));
	}

	public ChibakuTerrain terrain() { return terrain; }

	public boolean isOutgoingFromInterior(Entity source) {
		// Tests the source's mid-height point against the sphere at its current radius, so only
		// entities whose centre is inside count.
		return source != null && source != this && source.field_70170_p == this.field_70170_p
				&& ChibakuLifecycle.inside(this.func_213303_ch(), radius(0.0F), source.func_213303_ch().func_72441_c(0.0D, source.func_213302_cg() * 0.5D, 0.0D));
	}

	@Override
	public void func_70071_h_() {
		super.func_70071_h_();
		// Motion is zeroed every tick and movement input is discarded in func_213352_e, so the
		// sphere moves only where the system places it.
		func_213317_d(Vector3d.field_186680_a);
		this.field_70143_R = 0.0F;
		this.field_70725_aQ = 0;
		if (!this.field_70170_p.field_72995_K)
			ChibakuTenseiSystem.tick(this);
		double r = radius(0.0F);
		// The box is rebuilt after the system tick so it surrounds the updated position. It is a
		// cube of half-size r, for example 12 blocks each way once fully grown.
		this.func_174826_a(new AxisAlignedBB(this.func_213303_ch(), this.func_213303_ch()).func_186662_g(r));
	}

	@Override
	public boolean func_70097_a(DamageSource source, float amount) {
		// Clients never accept damage; on the server, ChibakuTenseiSystem.canDamage decides before
		// the normal health loss runs.
		return !this.field_70170_p.field_72995_K && ChibakuTenseiSystem.canDamage(this, source)
				&& super.func_70097_a(source, amount);
	}

	@Override
	public void func_70645_a(DamageSource source) {
		ChibakuTenseiSystem.destroy(this);
		// Health goes back to 1 after destroy, so the entity stays alive through its break-up,
		// with removal left to the system.
		this.func_70606_j(1.0F);
	}

	@Override
	public boolean func_70067_L() {
		// Collides in the same phases in which ChibakuLifecycle.damageable allows damage.
		return !this.field_70128_L && (phase() == Phase.FORMED || phase() == Phase.FALLING);
	}

	@Override
	public boolean func_70104_M() { return false; }

	@Override
	public void func_70108_f(Entity entity) {}

	@Override
	public void func_70024_g(double x, double y, double z) {}

	@Override
	public void func_233627_a_(float strength, double x, double z) {}

	@Override
	public void func_213352_e(Vector3d movement) {
		func_213317_d(Vector3d.field_186680_a);
	}

	public boolean func_213397_c(double distance) { return false; }

	/**
	 * Compares squared distance, so the sphere renders up to 256 blocks away.
	 */
	@Override
	public boolean func_70112_a(double distance) { return distance < 256.0D * 256.0D; }

	@Override
	public AxisAlignedBB func_184177_bl() {
		// Covers 160 blocks around the sphere, plus the path from origin to its current position
		// widened by 48, the pull range.
		return new AxisAlignedBB(this.func_213303_ch(), this.func_213303_ch()).func_186662_g(160.0D)
				.func_111270_a(new AxisAlignedBB(origin(), this.func_213303_ch()).func_186662_g(48.0D));
	}

	@Override
	public IPacket<?> func_213297_N() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	public void writeSpawnData(PacketBuffer buffer) {
		// The order must match readSpawnData: state tag first, then terrain.
		buffer.func_150786_a(this.field_70180_af.func_187225_a(STATE));
		buffer.func_150786_a(terrain.encode());
	}

	@Override
	public void readSpawnData(PacketBuffer buffer) {
		// The phase is range-checked so phase() never indexes Phase.values() out of range.
		CompoundNBT state = buffer.func_150793_b();
		if (state == null || state.func_74762_e("phase") < 0
				|| state.func_74762_e("phase") >= Phase.values().length)
			throw new IllegalArgumentException("Invalid Chibaku phase");
		ChibakuTerrain decodedTerrain = ChibakuTerrain.decode(buffer.func_150793_b());
		StrictPacketValidator.requireNoTrailingBytes(buffer, "Chibaku spawn data");
		// Nothing is stored until both tags decode and no bytes remain, so a rejected packet
		// leaves the entity unchanged.
		this.field_70180_af.func_187227_b(STATE, state);
		terrain = decodedTerrain;
	}

	@Override
	public void func_70106_y() {
		// Runs on the server only, before super removes the entity.
		if (!this.field_70170_p.field_72995_K)
			ChibakuTenseiSystem.forget(this);
		super.func_70106_y();
	}
}
