// Stand-in for Forge (host, not rebuilt): net.minecraftforge.event.entity.player.PlayerXpEvent, only the members the mod calls.
package net.minecraftforge.event.entity.player;

import net.minecraft.entity.item.ExperienceOrbEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraftforge.eventbus.api.Cancelable;

public class PlayerXpEvent extends PlayerEvent {
	public PlayerXpEvent(PlayerEntity player) {
		super(player);
	}

	@Cancelable
	public static class PickupXp extends PlayerXpEvent {
		private final ExperienceOrbEntity orb;

		public PickupXp(PlayerEntity player, ExperienceOrbEntity orb) {
			super(player);
			this.orb = orb;
		}

		public ExperienceOrbEntity getOrb() {
			return orb;
		}
	}
}
