/*
 * Sends a chakra jump request for a mid-air jump press. The request carries the player's current
 * forward and strafe input. The press must be a fresh one made after the jump key was released in
 * the air, which keeps the normal ground jump, held down, from also firing an air jump. Open
 * screens, a missing player or world, and a locked Susanoo pilot all clear this state.
 */
package net.mcreator.iceeramen.client.input;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.jutsu.SusanooPilotLifecycle;
import net.mcreator.iceeramen.systems.movement.ChakraJumpSystem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.util.MovementInput;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

@OnlyIn(Dist.CLIENT)
public final class ChakraJumpClientHandler {
	private static final ChakraJumpClientHandler INSTANCE = new ChakraJumpClientHandler();

	private boolean wasJumpDown;
	/**
	 * Set when the player is airborne and the jump key is up. Cleared on landing or when a jump
	 * fires.
	 */
	private boolean airborneJumpArmed;
	/**
	 * Makes repeated register calls a no-op, so the tick handler is never added to the event bus
	 * twice.
	 */
	private boolean registered;

	private ChakraJumpClientHandler() {
	}

	public static void register() {
		INSTANCE.registerInternal();
	}

	private void registerInternal() {
		if (this.registered)
			return;

		MinecraftForge.EVENT_BUS.register(this);
		this.registered = true;
	}

	@SubscribeEvent
	public void onClientTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END)
			return;

		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71441_e == null || minecraft.field_71462_r != null) {
			this.wasJumpDown = false;
			this.airborneJumpArmed = false;
			return;
		}

		// A locked Susanoo pilot cannot chakra jump.
		if (SusanooPilotLifecycle.isLockedPilot(minecraft.field_71439_g)) {
			this.wasJumpDown = false;
			this.airborneJumpArmed = false;
			return;
		}

		KeyBinding jumpKey = minecraft.field_71474_y == null ? null : minecraft.field_71474_y.field_74314_A;
		boolean jumpDown = jumpKey != null && jumpKey.func_151470_d();
		// The air jump arms only after the jump key was released while airborne.
		boolean airborne = !minecraft.field_71439_g.func_233570_aj_();
		if (!airborne)
			this.airborneJumpArmed = false;
		else if (!jumpDown)
			this.airborneJumpArmed = true;
		// The jump fires on the rising edge of the key. Once the key is released in the air, the
		// next press fires once and disarms, so holding the key does not repeat the jump.
		if (airborne && this.airborneJumpArmed && jumpDown && !this.wasJumpDown) {
			this.airborneJumpArmed = false;
			MovementInput playerInput = minecraft.field_71439_g.field_71158_b;
			// Falls back to the player's own movement fields when no movement input object exists.
			float forward = playerInput == null ? minecraft.field_71439_g.field_191988_bg : playerInput.field_192832_b;
			float strafe = playerInput == null ? minecraft.field_71439_g.field_70702_br : playerInput.field_78902_a;
			IceeramenMod.PACKET_HANDLER.sendToServer(new ChakraJumpSystem.ChakraJumpRequestC2SPacket(forward, strafe));
		}
		this.wasJumpDown = jumpDown;
	}
}
