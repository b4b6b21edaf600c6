/*
 * Attaches a FishingCastSession to a vanilla fishing bobber and enforces it around the catch tick,
 * hook retraction, loot luck and the owner-validity check. At the head of each catchingFish call
 * the catchable counter is snapshotted. On return, a change from zero to positive counts as a new
 * bite, which the session must authorize; otherwise the bite is cleared. With no session attached,
 * every hook returns early and vanilla behaviour is unchanged. Removing the bobber clears the
 * session.
 */
package net.mcreator.iceeramen.mixin;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.fishing.FishingBobberAccess;
import net.mcreator.iceeramen.systems.fishing.FishingCastSession;
import net.mcreator.iceeramen.systems.fishing.FishingChanceService;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.FishingBobberEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.util.math.BlockPos;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FishingBobberEntity.class)
public abstract class FishingBobberEntityMixin implements FishingBobberAccess {
	/**
	 * This mixin treats a value above zero in this counter as an active bite; cancelCurrentBite
	 * zeroes it together with the next two counters.
	 */
	@Shadow private int field_146045_ax;
	@Shadow private int field_146040_ay;
	@Shadow private int field_146038_az;
	@Shadow @Final private static DataParameter<Boolean> field_234599_f_;

	@Unique private FishingCastSession iceeramen$fishingSession;
	/**
	 * Catchable counter captured at the head of the tick, so the return hook can tell a bite that
	 * started this tick (0 then positive) from one already running.
	 */
	@Unique private int iceeramen$catchableAtTickStart;
	/**
	 * True only when a new waiting cycle was prepared at the head of this tick, so the wait time
	 * is adjusted once per cycle and not on every tick.
	 */
	@Unique private boolean iceeramen$preparedWaitThisTick;

	@Override
	public void iceeramen$setFishingSession(FishingCastSession session) {
		// Null is rejected; the session is cleared only when the bobber is removed.
		if (session == null) throw new IllegalArgumentException("Fishing bobber session cannot be null.");
		this.iceeramen$fishingSession = session;
	}

	@Override
	@Nullable
	public FishingCastSession iceeramen$getFishingSession() {
		return this.iceeramen$fishingSession;
	}

	@Inject(method = "catchingFish", at = @At("HEAD"), cancellable = true)
	private void iceeramen$beforeCatchingFish(BlockPos position, CallbackInfo callback) {
		// Reset before any early return so a value from a previous tick can never leak into the
		// return hook.
		this.iceeramen$preparedWaitThisTick = false;
		this.iceeramen$catchableAtTickStart = this.field_146045_ax;
		FishingCastSession session = this.iceeramen$fishingSession;
		if (session == null) return;

		FishingBobberEntity bobber = (FishingBobberEntity)(Object)this;
		PlayerEntity owner = bobber.func_234606_i_();
		// A non-server owner, or one the session does not own, removes the bobber and cancels the
		// vanilla tick.
		if (!(owner instanceof ServerPlayerEntity) || !session.owns(owner)) {
			bobber.func_70106_y();
			callback.cancel();
			return;
		}

		// All three counters at zero means no cycle is running; the session must approve a new
		// one, or the bobber is removed and vanilla does not start it.
		if (this.field_146045_ax <= 0 && this.field_146038_az <= 0 && this.field_146040_ay <= 0) {
			if (!session.prepareWaitingCycle((ServerPlayerEntity)owner)) {
				bobber.func_70106_y();
				callback.cancel();
				return;
			}
			this.iceeramen$preparedWaitThisTick = true;
		}
	}

	@Inject(method = "catchingFish", at = @At("RETURN"))
	private void iceeramen$afterCatchingFish(BlockPos position, CallbackInfo callback) {
		FishingCastSession session = this.iceeramen$fishingSession;
		if (session == null) return;

		// Runs after vanilla's tick, so it rescales the wait value vanilla just set, and only when
		// bait was reserved for this cycle.
		if (this.iceeramen$preparedWaitThisTick && session.reservedBaitTier() != null) {
			this.field_146040_ay = FishingChanceService.adjustWaitTicks(
					this.field_146040_ay,
					session.rodTier(),
					session.reservedBaitTier());
		}

		// Example: head value 0 and end value 20 means a bite began now and goes on to
		// authorization; a head value of 20 means it was already handled.
		if (this.iceeramen$catchableAtTickStart > 0 || this.field_146045_ax <= 0) return;
		FishingBobberEntity bobber = (FishingBobberEntity)(Object)this;
		PlayerEntity owner = bobber.func_234606_i_();
		if (!(owner instanceof ServerPlayerEntity)) {
			bobber.func_70106_y();
			return;
		}
		// AUTHORIZED keeps the bite. Any other result clears it, and OUT_OF_BAIT also removes the
		// bobber.
		FishingCastSession.BiteAuthorization authorization = session.authorizeBite((ServerPlayerEntity)owner);
		if (authorization == FishingCastSession.BiteAuthorization.AUTHORIZED) return;
		this.iceeramen$cancelCurrentBite();
		if (authorization == FishingCastSession.BiteAuthorization.OUT_OF_BAIT) bobber.func_70106_y();
	}

	@Inject(method = "handleHookRetraction", at = @At("HEAD"), cancellable = true)
	private void iceeramen$failClosedRetraction(
			ItemStack rod,
			CallbackInfoReturnable<Integer> callback) {
		FishingCastSession session = this.iceeramen$fishingSession;
		if (session == null) return;
		FishingBobberEntity bobber = (FishingBobberEntity)(Object)this;
		PlayerEntity owner = bobber.func_234606_i_();
		// Reeling in needs the session owner holding the bound rod, and the passed stack must be
		// that rod; otherwise the bobber is removed and vanilla retraction is skipped with a
		// result of 0.
		if (owner == null
				|| !session.owns(owner)
				|| !session.isBoundRodHeld(owner)
				|| !session.isBoundRodStack(rod)) {
			bobber.func_70106_y();
			callback.setReturnValue(0);
			return;
		}
		// An active but unauthorized bite is cleared before vanilla runs, so vanilla sees no
		// catch.
		if (this.field_146045_ax > 0 && !session.isBiteAuthorized()) this.iceeramen$cancelCurrentBite();
	}

	@ModifyArg(
			method = "handleHookRetraction",
			at = @At(value = "INVOKE",
					target = "Lnet/minecraft/loot/LootContext$Builder;withLuck(F)Lnet/minecraft/loot/LootContext$Builder;"),
			index = 0)
	private float iceeramen$adjustFishingLuck(float vanillaLuck) {
		FishingCastSession session = this.iceeramen$fishingSession;
		// Vanilla luck is kept unless the bite was authorized and bait was actually consumed.
		if (session == null
				|| !session.isBiteAuthorized()
				|| session.consumedBaitTier() == null) return vanillaLuck;
		return FishingChanceService.effectiveLootLuck(
				vanillaLuck,
				session.rodTier(),
				session.consumedBaitTier());
	}

	@Inject(method = "func_234600_a_", at = @At("HEAD"), cancellable = true)
	private void iceeramen$validateBoundRod(
			PlayerEntity player,
			CallbackInfoReturnable<Boolean> callback) {
		FishingCastSession session = this.iceeramen$fishingSession;
		if (session == null) return;
		FishingBobberEntity bobber = (FishingBobberEntity)(Object)this;
		// True here removes the bobber. The distance limit compares squared values: 32 blocks
		// gives 1024.0.
		boolean invalid = player == null
				|| player.field_70128_L
				|| !player.func_70089_S()
				|| !session.isBoundRodHeld(player)
				|| bobber.func_70068_e(player) > 32.0D * 32.0D;
		if (invalid) {
			bobber.func_70106_y();
			callback.setReturnValue(true);
		} else {
			callback.setReturnValue(false);
		}
	}

	/**
	 * When a session exists, the result is always set, so vanilla's own check is skipped.
	 */
	@Inject(method = "remove(Z)V", at = @At("HEAD"), remap = false)
	private void iceeramen$clearSession(boolean keepData, CallbackInfo callback) {
		// Clearing the session makes every later hook on this bobber fall back to vanilla.
		this.iceeramen$fishingSession = null;
	}

	@Unique
	private void iceeramen$cancelCurrentBite() {
		this.field_146045_ax = 0;
		this.field_146040_ay = 0;
		this.field_146038_az = 0;
		FishingBobberEntity bobber = (FishingBobberEntity)(Object)this;
		// Also resets the synced boolean data parameter to false, so tracking clients stop showing
		// the bite.
		bobber.func_184212_Q().func_187227_b(field_234599_f_, false);
	}
}
