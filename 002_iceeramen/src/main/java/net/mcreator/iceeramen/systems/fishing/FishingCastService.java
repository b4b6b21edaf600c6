/*
 * Handles a right-click with a tiered fishing rod, either reeling in the player's bobber or
 * casting a new one tied to a FishingCastSession. A cast needs bait found by
 * FishingInventoryService, but here the bait is only reserved, and the session consumes it later.
 * The session rides on the bobber through FishingBobberAccess, which lets later rod uses and
 * clearActiveBobber tell these bobbers apart. A missing-bait chat notice is rate-limited by a tick
 * stamp in the player's persistent data.
 */
package net.mcreator.iceeramen.systems.fishing;

import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.FishingBobberEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.stats.Stats;
import net.minecraft.util.ActionResult;
import net.minecraft.util.Hand;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;

public final class FishingCastService {
	private static final String NO_BAIT_NOTICE_TICK = "iceeramen_fishing_no_bait_notice_tick";
	private static final long NO_BAIT_NOTICE_INTERVAL_TICKS = 40L;

	private FishingCastService() {
	}

	public static ActionResult<ItemStack> useRod(World world, PlayerEntity player, Hand hand,
			FishingRodTier requestedTier) {
		if (world == null || player == null || hand == null) {
			throw new IllegalArgumentException("Fishing rod use requires a world, player, and hand.");
		}
		ItemStack rod = player.func_184586_b(hand);
		FishingRodTier actualTier = rod.func_190926_b() ? null : FishingRodTier.fromItem(rod.func_77973_b());
		// Fails when the held stack is not a known rod, or when a tier was requested and the held
		// rod has another tier. A null requestedTier accepts any rod.
		if (actualTier == null || requestedTier != null && actualTier != requestedTier) {
			return ActionResult.func_226251_d_(rod);
		}
		// On the client the call succeeds at once, and every bobber, bait and session step below
		// runs on the server.
		if (world.field_72995_K) {
			return ActionResult.func_226248_a_(rod);
		}
		if (!(player instanceof ServerPlayerEntity)) {
			return ActionResult.func_226251_d_(rod);
		}
		ServerPlayerEntity owner = (ServerPlayerEntity) player;

		if (owner.field_71104_cf != null) {
			if (owner.field_71104_cf instanceof FishingBobberAccess) {
				FishingCastSession session = ((FishingBobberAccess) owner.field_71104_cf).iceeramen$getFishingSession();
				// A session-bound bobber is removed without reeling if its rod is no longer in the
				// bound hand or the stack in hand no longer matches. That path deals no rod damage
				// and plays no sound.
				if (session != null && (!session.isBoundRodHeld(owner) || !session.isBoundRodStack(rod))) {
					owner.field_71104_cf.func_70106_y();
					return ActionResult.func_226251_d_(rod);
				}
			}
			// Normal reel-in: the retraction returns a damage amount for the rod, and the callback
			// plays the break effect for this hand.
			int damage = owner.field_71104_cf.func_146034_e(rod);
			rod.func_222118_a(damage, owner, entity -> entity.func_213334_d(hand));
			world.func_184148_a(null, owner.func_226277_ct_(), owner.func_226278_cu_(), owner.func_226281_cx_(),
					SoundEvents.field_193780_J, SoundCategory.NEUTRAL, 1.0F,
					0.4F / (world.field_73012_v.nextFloat() * 0.4F + 0.8F));
			return ActionResult.func_226249_b_(rod);
		}

		// Bait is only located here, not consumed. With none found the cast is refused and the
		// throttled notice may be sent.
		FishingInventoryService.BaitSelection bait = FishingInventoryService.findNearestBait(owner, hand);
		if (bait == null) {
			notifyMissingBait(owner);
			return ActionResult.func_226251_d_(rod);
		}

		// Both levels come from the rod's enchantments, and the bobber constructor takes them in
		// luck, lure order.
		int lure = EnchantmentHelper.func_191528_c(rod);
		int luck = EnchantmentHelper.func_191529_b(rod);
			FishingBobberEntity bobber = new FishingBobberEntity(owner, world, luck, lure);
			if (!(bobber instanceof FishingBobberAccess)) {
				throw new IllegalStateException("IceeRamen fishing bobber mixin is unavailable.");
			}
			// The session is attached before the bobber is added to the world, so the bobber never
			// exists in the world without it.
			FishingCastSession session = new FishingCastSession(owner, hand, rod, actualTier, lure, luck, bait);
			((FishingBobberAccess) bobber).iceeramen$setFishingSession(session);
			world.func_184148_a(null, owner.func_226277_ct_(), owner.func_226278_cu_(), owner.func_226281_cx_(),
				SoundEvents.field_187612_G, SoundCategory.NEUTRAL, 0.5F,
				0.4F / (world.field_73012_v.nextFloat() * 0.4F + 0.8F));
		world.func_217376_c(bobber);
		owner.func_71029_a(Stats.field_75929_E.func_199076_b(rod.func_77973_b()));
		return ActionResult.func_226249_b_(rod);
	}

	/**
	 * Removes the bobber only if it carries a session and leaves any other bobber alone. A null
	 * player or a missing bobber does nothing.
	 */
	public static void clearActiveBobber(ServerPlayerEntity player) {
		if (player == null || player.field_71104_cf == null) {
			return;
		}
		if (player.field_71104_cf instanceof FishingBobberAccess
				&& ((FishingBobberAccess) player.field_71104_cf).iceeramen$getFishingSession() != null) {
			player.field_71104_cf.func_70106_y();
		}
	}

	/**
	 * The stamp is the world's game time. A notice at tick 100 suppresses further notices through
	 * tick 139, and at 140 the message is sent again and the stamp moves to 140. A stamp later
	 * than now also counts as too recent.
	 */
	private static void notifyMissingBait(ServerPlayerEntity player) {
		CompoundNBT persistent = player.getPersistentData();
		long now = player.func_71121_q().func_82737_E();
		// Throttle the notice so repeated clicks don't spam chat
		if (persistent.func_74764_b(NO_BAIT_NOTICE_TICK)
				&& now - persistent.func_74763_f(NO_BAIT_NOTICE_TICK) < NO_BAIT_NOTICE_INTERVAL_TICKS) {
			return;
		}
		persistent.func_74772_a(NO_BAIT_NOTICE_TICK, now);
		player.func_146105_b(new StringTextComponent("Fishing requires bait earned from village missions."), false);
	}
}
