// Stand-in for Forge's client API (host, not rebuilt): net.minecraftforge.client.event.InputUpdateEvent, only the members the mod calls.
package net.minecraftforge.client.event;

import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.MovementInput;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** Fired after the player's movement input is read. */
public class InputUpdateEvent extends PlayerEvent {
	private final MovementInput movementInput;

	public InputUpdateEvent(PlayerEntity player, MovementInput movementInput) { super(player); this.movementInput = movementInput; }
	public MovementInput getMovementInput() { return movementInput; }
}
