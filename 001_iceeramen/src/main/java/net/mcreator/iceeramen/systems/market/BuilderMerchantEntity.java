/*
 * Keeps a mob fixed at one anchor point and switches off ordinary mob behavior. The anchor is
 * recorded once from the current position, at the first of spawn setup, a server tick or a save.
 * After that, every tick, every spawn and every load moves the entity back to the anchor whenever
 * it has drifted. configureStationaryState applies the stationary flags at construction and on
 * load, and again every 20 ticks on the server. The anchor is saved under four NBT keys and is
 * read back only when all of them are present and finite; most of the other overrides return a
 * constant or do nothing.
 */
package net.mcreator.iceeramen.systems.market;

import javax.annotation.Nullable;

import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.ILivingEntityData;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.SpawnReason;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.potion.EffectInstance;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.IServerWorld;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.common.util.ITeleporter;

public final class BuilderMerchantEntity extends MobEntity {

	private static final String ANCHOR_SET_TAG = "BuilderMerchantAnchorSet";
	private static final String ANCHOR_X_TAG = "BuilderMerchantAnchorX";
	private static final String ANCHOR_Y_TAG = "BuilderMerchantAnchorY";
	private static final String ANCHOR_Z_TAG = "BuilderMerchantAnchorZ";
	/**
	 * Passed as the type to func_150297_b so that coordinate keys stored as any numeric NBT type
	 * count as present, not only doubles.
	 */
	private static final int TAG_ANY_NUMERIC = 99;

	/**
	 * Guards the three coordinates, which mean nothing while it is false. The shown code only ever
	 * sets it to true, never back to false.
	 */
	private boolean anchorSet;
	private double anchorX;
	private double anchorY;
	private double anchorZ;

	public BuilderMerchantEntity(EntityType<? extends BuilderMerchantEntity> entityType, World world) {
		super(entityType, world);
		// Applying the flags here means they hold from the very first tick, before any spawn or
		// load hook has run.
		this.configureStationaryState();
	}

	@Override
	protected void func_184651_r() {
		// Intentionally empty: this anchored interaction actor must not gain any goals.
	}

	@Nullable
	@Override
	public ILivingEntityData func_213386_a(IServerWorld world, DifficultyInstance difficulty, SpawnReason spawnReason,
			@Nullable ILivingEntityData livingdata, @Nullable CompoundNBT dataTag) {
		// The superclass setup runs first, so the anchor is taken from the finished spawn
		// position. If an anchor already exists it is kept, and the entity is moved onto it.
		ILivingEntityData finalData = super.func_213386_a(world, difficulty, spawnReason, livingdata, dataTag);
		this.captureAnchorIfMissing();
		this.snapToAnchor();
		return finalData;
	}

	@Override
	public void func_70071_h_() {
		// Only the server side captures. Capturing before the superclass tick records the position
		// as it was before this tick's movement.
		if (!this.field_70170_p.field_72995_K) {
			this.captureAnchorIfMissing();
		}
		super.func_70071_h_();
		// Reapplied every 20 ticks on the server, so anything that clears one of the flags is
		// undone within 20 ticks.
		if (!this.field_70170_p.field_72995_K && this.field_70173_aa % 20 == 0) {
			this.configureStationaryState();
		}
		// Motion left over from the superclass tick is zeroed. A still entity, with squared length
		// 0, is not written to.
		if (this.func_213322_ci().func_189985_c() > 0.0D) {
			this.func_213317_d(Vector3d.field_186680_a);
		}
		if (this.field_70143_R != 0.0F) {
			this.field_70143_R = 0.0F;
		}
		if (this.func_70027_ad()) {
			this.func_70066_B();
		}
		// Health is refilled only while alive, so a killing blow is not reversed.
		if (this.func_70089_S() && this.func_110143_aJ() != this.func_110138_aP()) {
			this.func_70606_j(this.func_110138_aP());
		}
		// The snap comes last, so any movement made earlier in this tick is reversed before the
		// tick ends.
		this.snapToAnchor();
	}

	public boolean hasAnchor() {
		return this.anchorSet;
	}

	/**
	 * Before an anchor exists this returns the live position instead, so callers need hasAnchor to
	 * tell the two cases apart.
	 */
	public Vector3d getAnchorPosition() {
		return this.anchorSet ? new Vector3d(this.anchorX, this.anchorY, this.anchorZ) : this.func_213303_ch();
	}

	/**
	 * Each setter runs only when its flag differs, so the repeated 20-tick calls change nothing
	 * once the state holds.
	 */
	private void configureStationaryState() {
		if (this.field_70728_aV != 0) {
			this.field_70728_aV = 0;
		}
		if (!this.func_175446_cd()) {
			this.func_94061_f(true);
		}
		if (!this.func_189652_ae()) {
			this.func_189654_d(true);
		}
		if (!this.func_190530_aW()) {
			this.func_184224_h(true);
		}
		if (!this.func_104002_bU()) {
			this.func_110163_bv();
		}
		if (this.func_98052_bS()) {
			this.func_98053_h(false);
		}
	}

	/**
	 * The first call wins and later calls return at once. Only a valid anchor read from NBT
	 * replaces it afterwards.
	 */
	private void captureAnchorIfMissing() {
		if (this.anchorSet) {
			return;
		}
		this.anchorX = this.func_226277_ct_();
		this.anchorY = this.func_226278_cu_();
		this.anchorZ = this.func_226281_cx_();
		this.anchorSet = true;
	}

	private void snapToAnchor() {
		if (!this.anchorSet) {
			return;
		}
		// The comparison is exact, so any difference in a double, however small, triggers a move;
		// equal positions are not rewritten.
		if (this.func_226277_ct_() != this.anchorX || this.func_226278_cu_() != this.anchorY
				|| this.func_226281_cx_() != this.anchorZ) {
			this.func_70107_b(this.anchorX, this.anchorY, this.anchorZ);
		}
	}

	@Override
	public boolean func_70097_a(DamageSource source, float amount) {
		// Only the single DamageSource constant reaches the superclass. Every other source returns
		// false before super runs.
		return source == DamageSource.field_76380_i && super.func_70097_a(source, amount);
	}

	@Override
	public void func_70624_b(@Nullable LivingEntity target) {
		// The superclass always receives null, whatever target was passed in.
		super.func_70624_b(null);
	}

	@Override
	public boolean func_70652_k(Entity entity) {
		return false;
	}

	@Override
	public boolean func_70104_M() {
		return false;
	}

	@Override
	public void func_70108_f(Entity entity) {
		// No entity push.
	}

	@Override
	protected void func_85033_bc() {
		// Does not push nearby entities.
	}

	@Override
	public void func_233627_a_(float strength, double ratioX, double ratioZ) {
		// No knockback.
	}

	@Override
	public boolean func_96092_aw() {
		return false;
	}

	@Override
	public boolean func_184652_a(PlayerEntity player) {
		return false;
	}

	@Override
	public boolean func_184220_m(Entity entity) {
		return false;
	}

	@Override
	public boolean func_184205_a(Entity entity, boolean forced) {
		return false;
	}

	@Override
	protected boolean func_184228_n(Entity entity) {
		return false;
	}

	@Override
	public boolean func_213397_c(double distanceToClosestPlayer) {
		return false;
	}

	@Override
	public boolean func_213392_I() {
		return true;
	}

	@Override
	protected boolean func_146066_aG() {
		return false;
	}

	@Override
	protected int func_70693_a(PlayerEntity player) {
		return 0;
	}

	@Override
	public boolean func_180427_aV() {
		return true;
	}

	@Override
	public boolean func_70648_aU() {
		return true;
	}

	@Override
	public boolean func_70687_e(EffectInstance effect) {
		return false;
	}

	@Override
	public void func_70015_d(int seconds) { super.func_241209_g_(0); }

	@Override
	public void func_241209_g_(int ticks) { super.func_241209_g_(0); }

	@Override
	public boolean func_90999_ad() {
		return false;
	}

	@Override
	protected void func_184231_a(double y, boolean onGround, BlockState state, BlockPos position) {
		// Fixed anchored actors do not accumulate fall distance or call fall callbacks.
	}

	@Override
	public void func_181015_d(BlockPos position) {
		// Portal contact is ignored.
	}

	@Nullable
	@Override
	public Entity func_241206_a_(ServerWorld destination) {
		// Both dimension-change paths return null, so the entity stays in its current world.
		return null;
	}

	@Nullable
	@Override
	public Entity changeDimension(ServerWorld destination, ITeleporter teleporter) {
		return null;
	}

	@Override
	public void func_213281_b(CompoundNBT compound) {
		super.func_213281_b(compound);
		// Capturing here means a save made before the first server tick still stores a real anchor
		// with the flag set to true.
		this.captureAnchorIfMissing();
		compound.func_74757_a(ANCHOR_SET_TAG, this.anchorSet);
		compound.func_74780_a(ANCHOR_X_TAG, this.anchorX);
		compound.func_74780_a(ANCHOR_Y_TAG, this.anchorY);
		compound.func_74780_a(ANCHOR_Z_TAG, this.anchorZ);
	}

	@Override
	public void func_70037_a(CompoundNBT compound) {
		super.func_70037_a(compound);
		// Reapplied after the superclass load, because loaded data may carry different flag
		// values.
		this.configureStationaryState();
		// All four keys must be present, and a non-finite value such as NaN rejects all three
		// coordinates. When rejected, a fresh entity stays unanchored and captures its current
		// position on the next server tick.
		if (compound.func_74767_n(ANCHOR_SET_TAG) && compound.func_150297_b(ANCHOR_X_TAG, TAG_ANY_NUMERIC)
				&& compound.func_150297_b(ANCHOR_Y_TAG, TAG_ANY_NUMERIC) && compound.func_150297_b(ANCHOR_Z_TAG, TAG_ANY_NUMERIC)) {
			double storedX = compound.func_74769_h(ANCHOR_X_TAG);
			double storedY = compound.func_74769_h(ANCHOR_Y_TAG);
			double storedZ = compound.func_74769_h(ANCHOR_Z_TAG);
			if (Double.isFinite(storedX) && Double.isFinite(storedY) && Double.isFinite(storedZ)) {
				this.anchorX = storedX;
				this.anchorY = storedY;
				this.anchorZ = storedZ;
				this.anchorSet = true;
			}
		}
		// Motion is cleared on every load, whether or not an anchor was restored.
		this.func_213317_d(Vector3d.field_186680_a);
		if (this.anchorSet) {
			this.snapToAnchor();
		}
	}
}
