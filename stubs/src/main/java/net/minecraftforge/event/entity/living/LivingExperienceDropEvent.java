// Stand-in for Forge (host, not rebuilt): net.minecraftforge.event.entity.living.LivingExperienceDropEvent, only the members the mod calls.
package net.minecraftforge.event.entity.living;

import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class LivingExperienceDropEvent extends LivingEvent {
	private final PlayerEntity attackingPlayer;
	private final int originalExperience;
	private int droppedExperience;

	public LivingExperienceDropEvent(LivingEntity entity, PlayerEntity attackingPlayer, int originalExperience) {
		super(entity);
		this.attackingPlayer = attackingPlayer;
		this.originalExperience = this.droppedExperience = originalExperience;
	}

	public PlayerEntity getAttackingPlayer() {
		return attackingPlayer;
	}

	public int getOriginalExperience() {
		return originalExperience;
	}

	public int getDroppedExperience() {
		return droppedExperience;
	}

	public void setDroppedExperience(int droppedExperience) {
		this.droppedExperience = droppedExperience;
	}
}
