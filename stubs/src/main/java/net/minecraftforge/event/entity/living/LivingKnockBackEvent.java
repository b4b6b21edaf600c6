// Stand-in for Forge (host, not rebuilt): net.minecraftforge.event.entity.living.LivingKnockBackEvent, only the members the mod calls.
package net.minecraftforge.event.entity.living;

import net.minecraft.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class LivingKnockBackEvent extends LivingEvent {
	private float strength;
	private double ratioX, ratioZ;

	public LivingKnockBackEvent(LivingEntity target, float strength, double ratioX, double ratioZ) {
		super(target);
		this.strength = strength;
		this.ratioX = ratioX;
		this.ratioZ = ratioZ;
	}

	public float getStrength() {
		return strength;
	}

	public void setStrength(float strength) {
		this.strength = strength;
	}

	public double getRatioX() {
		return ratioX;
	}

	public double getRatioZ() {
		return ratioZ;
	}
}
