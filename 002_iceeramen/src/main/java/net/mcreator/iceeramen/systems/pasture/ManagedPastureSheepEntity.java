/*
 * A sheep entity for pasture livestock built like the cow version, with a nullable
 * PastureLivestockBinding, a reduced set of AI goals and many inherited methods replaced by
 * constants. The constructor, bindToPasture and the saved-data read each set DyeColor.WHITE and
 * call func_70893_e(false), and the tick repeats that check on gated ticks. Forge's shearing hooks
 * yield nothing. Each tick ends with PastureLivestockReconciler.tickManaged.
 */
package net.mcreator.iceeramen.systems.pasture;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.entity.AgeableEntity;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.ai.goal.LookAtGoal;
import net.minecraft.entity.ai.goal.LookRandomlyGoal;
import net.minecraft.entity.ai.goal.SwimGoal;
import net.minecraft.entity.ai.goal.WaterAvoidingRandomWalkingGoal;
import net.minecraft.entity.passive.AnimalEntity;
import net.minecraft.entity.passive.SheepEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.DyeColor;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.common.util.ITeleporter;
import net.minecraftforge.fml.network.NetworkHooks;

public final class ManagedPastureSheepEntity extends SheepEntity implements ManagedPastureAnimal {
	@Nullable
	private PastureLivestockBinding pastureBinding;

	public ManagedPastureSheepEntity(EntityType<? extends ManagedPastureSheepEntity> type, World world) {
		super(type, world);
		this.func_110163_bv();
		this.field_70728_aV = 0;
		// Set at construction, so the sheep is white before any binding or saved data is applied.
		this.func_175512_b(DyeColor.WHITE);
		this.func_70893_e(false);
	}

	@Override
	protected void func_184651_r() {
		this.field_70714_bg.func_75776_a(0, new SwimGoal(this));
		this.field_70714_bg.func_75776_a(5, new WaterAvoidingRandomWalkingGoal(this, 0.65D));
		this.field_70714_bg.func_75776_a(6, new LookAtGoal(this, PlayerEntity.class, 6.0F));
		this.field_70714_bg.func_75776_a(7, new LookRandomlyGoal(this));
	}

	@Override
	protected void func_70619_bc() {
	}

	@Override
	public PastureSpecies getPastureSpecies() {
		return PastureSpecies.SHEEP;
	}

	@Override
	@Nullable
	public PastureLivestockBinding getPastureBinding() {
		return this.pastureBinding;
	}

	@Override
	public void bindToPasture(PastureLivestockBinding pastureBinding) {
		// Rejects a null or non-sheep binding, so a sheep never holds a cow slot.
		if (pastureBinding == null || pastureBinding.getSpecies() != PastureSpecies.SHEEP) {
			throw new IllegalArgumentException("Sheep requires a sheep pasture slot.");
		}
		this.pastureBinding = pastureBinding;
		this.func_110163_bv();
		this.func_70873_a(0);
		this.func_70875_t();
		this.func_175512_b(DyeColor.WHITE);
		this.func_70893_e(false);
	}

	@Override
	public AnimalEntity asAnimalEntity() {
		return this;
	}

	@Override
	public void func_70071_h_() {
		super.func_70071_h_();
		// Periodically force white, unsheared wool.
		if (PasturePerformancePolicy.isStaggeredTick(this.func_110124_au(), this.field_70173_aa, 20L)) {
			if (this.func_175509_cj() != DyeColor.WHITE) {
				this.func_175512_b(DyeColor.WHITE);
			}
			if (this.func_70892_o()) {
				this.func_70893_e(false);
			}
		}
		// Called last, after the base tick and any correction.
		PastureLivestockReconciler.tickManaged(this);
	}

	/**
	 * As in the cow, these overrides return constants or call func_70875_t and ignore their
	 * arguments, so the SheepEntity versions never run.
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
	public SheepEntity func_241840_a(ServerWorld serverWorld, AgeableEntity parent) {
		return null;
	}

	@Override
	public boolean func_230262_K__() {
		return false;
	}

	@Override
	public boolean isShearable(ItemStack stack, World world, BlockPos pos) {
		return false;
	}

	@Override
	public List<ItemStack> onSheared(@Nullable PlayerEntity player, ItemStack stack, World world, BlockPos pos, int fortune) {
		return Collections.emptyList();
	}

	@Override
	public void func_230263_a_(SoundCategory category) {
		this.func_70893_e(false);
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
		// The binding is stored beside the base data only when one exists.
		if (this.pastureBinding != null) {
			this.pastureBinding.write(compound);
		}
	}

	@Override
	public void func_70037_a(CompoundNBT compound) {
		super.func_70037_a(compound);
		// Replaces any existing binding, then repeats bindToPasture's setup, including the white
		// color, so a reloaded sheep matches a freshly bound one.
		this.pastureBinding = PastureLivestockBinding.read(compound, PastureSpecies.SHEEP);
		this.func_110163_bv();
		this.func_70873_a(0);
		this.func_70875_t();
		this.func_175512_b(DyeColor.WHITE);
		this.func_70893_e(false);
	}

	@Override
	public IPacket<?> func_213297_N() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}
}
