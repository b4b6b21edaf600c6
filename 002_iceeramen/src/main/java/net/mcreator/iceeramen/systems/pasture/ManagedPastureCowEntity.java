/*
 * A cow entity for pasture livestock that swaps the inherited AI goals for a short fixed set and
 * replaces many inherited methods with fixed results. Its only own state is a nullable
 * PastureLivestockBinding, set by bindToPasture or by the saved-data read and written out on save.
 * After either kind of setting, the same three setup calls follow. Each tick runs the base tick
 * and then PastureLivestockReconciler.tickManaged.
 */
package net.mcreator.iceeramen.systems.pasture;

import javax.annotation.Nullable;

import net.minecraft.entity.AgeableEntity;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.ai.goal.LookAtGoal;
import net.minecraft.entity.ai.goal.LookRandomlyGoal;
import net.minecraft.entity.ai.goal.SwimGoal;
import net.minecraft.entity.ai.goal.WaterAvoidingRandomWalkingGoal;
import net.minecraft.entity.passive.AnimalEntity;
import net.minecraft.entity.passive.CowEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.common.util.ITeleporter;
import net.minecraftforge.fml.network.NetworkHooks;

public final class ManagedPastureCowEntity extends CowEntity implements ManagedPastureAnimal {
	@Nullable
	private PastureLivestockBinding pastureBinding;

	public ManagedPastureCowEntity(EntityType<? extends ManagedPastureCowEntity> type, World world) {
		super(type, world);
		this.func_110163_bv();
		this.field_70728_aV = 0;
	}

	@Override
	protected void func_184651_r() {
		// Only goals at priorities 0, 5, 6 and 7 are added, with a walk speed factor of 0.65 and
		// players watched within 6.0.
		this.field_70714_bg.func_75776_a(0, new SwimGoal(this));
		this.field_70714_bg.func_75776_a(5, new WaterAvoidingRandomWalkingGoal(this, 0.65D));
		this.field_70714_bg.func_75776_a(6, new LookAtGoal(this, PlayerEntity.class, 6.0F));
		this.field_70714_bg.func_75776_a(7, new LookRandomlyGoal(this));
	}

	@Override
	public PastureSpecies getPastureSpecies() {
		return PastureSpecies.COW;
	}

	@Override
	@Nullable
	public PastureLivestockBinding getPastureBinding() {
		return this.pastureBinding;
	}

	@Override
	public void bindToPasture(PastureLivestockBinding pastureBinding) {
		// A null binding or one for another species throws, so a cow never holds a sheep slot.
		if (pastureBinding == null || pastureBinding.getSpecies() != PastureSpecies.COW) {
			throw new IllegalArgumentException("Cow requires a cow pasture slot.");
		}
		this.pastureBinding = pastureBinding;
		this.func_110163_bv();
		this.func_70873_a(0);
		this.func_70875_t();
	}

	@Override
	public AnimalEntity asAnimalEntity() {
		return this;
	}

	@Override
	public void func_70071_h_() {
		super.func_70071_h_();
		// Runs after the base tick, so the reconciler sees the state left by this tick.
		PastureLivestockReconciler.tickManaged(this);
	}

	/**
	 * This and most of the following overrides return constants (false, PASS, null, 0) or call
	 * func_70875_t, ignoring their arguments, so the CowEntity versions never run.
	 */
	@Override
	public boolean func_70097_a(DamageSource source, float amount) {
		return false;
	}

	@Override
	public boolean func_184652_a(PlayerEntity player) {
		return false;
	}

	@Override
	public boolean func_70877_b(ItemStack stack) {
		return false;
	}

	@Override
	public boolean func_70878_b(AnimalEntity otherAnimal) {
		return false;
	}

	@Override
	public void func_146082_f(@Nullable PlayerEntity player) {
		this.func_70875_t();
	}

	@Override
	public void func_204700_e(int growingAge) {
		this.func_70875_t();
	}

	@Override
	public ActionResultType func_230254_b_(PlayerEntity player, Hand hand) {
		return ActionResultType.PASS;
	}

	@Override
	@Nullable
	public CowEntity func_241840_a(ServerWorld serverWorld, AgeableEntity parent) {
		return null;
	}

	@Override
	protected int func_70693_a(PlayerEntity player) {
		return 0;
	}

	@Override
	protected boolean func_146066_aG() {
		return false;
	}

	@Override
	public boolean func_213397_c(double distanceToClosestPlayer) {
		return false;
	}

	@Override
	public boolean func_180427_aV() {
		return true;
	}

	/**
	 * The empty body drops the BlockPos and skips the base implementation.
	 */
	@Override
	public void func_181015_d(BlockPos pos) {
	}

	@Nullable
	@Override
	public Entity func_241206_a_(ServerWorld destination) {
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
		// Binding data goes into the same compound as the base data, and only when a binding
		// exists.
		if (this.pastureBinding != null) {
			this.pastureBinding.write(compound);
		}
	}

	@Override
	public void func_70037_a(CompoundNBT compound) {
		super.func_70037_a(compound);
		// Replaces any binding held before the read, and the calls after it repeat bindToPasture's
		// setup so a reloaded cow matches a freshly bound one.
		this.pastureBinding = PastureLivestockBinding.read(compound, PastureSpecies.COW);
		this.func_110163_bv();
		this.func_70873_a(0);
		this.func_70875_t();
	}

	@Override
	public IPacket<?> func_213297_N() {
		// The spawn packet comes from Forge's NetworkHooks instead of the inherited method.
		return NetworkHooks.getEntitySpawningPacket(this);
	}
}
