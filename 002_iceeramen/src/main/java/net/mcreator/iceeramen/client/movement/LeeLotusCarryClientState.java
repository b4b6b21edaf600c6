/*
 * Suppresses the local player's movement input while a lotus bandage entity carries them. mark
 * stores the bandage weakly. isCarried rechecks on every call that the bandage passes
 * func_70089_S, is in the local player's world, reports isCarrying and has the local player as its
 * owner entity. onInputUpdate zeroes the movement input whenever isCarried holds.
 */
package net.mcreator.iceeramen.client.movement;

import java.lang.ref.WeakReference;

import net.mcreator.iceeramen.systems.jutsu.RockLeeTaijutsu;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.util.MovementInput;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.InputUpdateEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class LeeLotusCarryClientState {
	/**
	 * Weak so a discarded bandage is not kept reachable; each mark replaces it, so only the latest
	 * bandage counts.
	 */
	private static WeakReference<RockLeeTaijutsu.LotusBandageEntity> carrier = new WeakReference<>(null);

	private LeeLotusCarryClientState() {
	}

	public static void mark(RockLeeTaijutsu.LotusBandageEntity bandage) {
		carrier = new WeakReference<>(bandage);
	}

	public static boolean isCarried() {
		RockLeeTaijutsu.LotusBandageEntity bandage = carrier.get();
		Minecraft minecraft = Minecraft.func_71410_x();
		// Every condition is evaluated again on each call, so the suppression ends as soon as one
		// fails without any explicit clear.
		if (bandage != null && minecraft != null && minecraft.field_71439_g != null && bandage.func_70089_S() && bandage.field_70170_p == minecraft.field_71439_g.field_70170_p && bandage.isCarrying()) {
			Entity owner = bandage.getOwnerEntity();
			return owner == minecraft.field_71439_g;
		}
		return false;
	}

	/**
	 * HIGH priority runs before default-priority listeners, so they already see the zeroed input.
	 */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onInputUpdate(InputUpdateEvent event) {
		Minecraft minecraft = Minecraft.func_71410_x();
		if (event == null || event.getMovementInput() == null || minecraft == null || event.getPlayer() != minecraft.field_71439_g || !isCarried())
			return;
		// Discard all movement intent while the local player is being carried.
		MovementInput input = event.getMovementInput();
		input.field_192832_b = 0.0F;
		input.field_78902_a = 0.0F;
		input.field_187255_c = false;
		input.field_187256_d = false;
		input.field_187257_e = false;
		input.field_187258_f = false;
		input.field_78901_c = false;
		input.field_228350_h_ = false;
	}
}
