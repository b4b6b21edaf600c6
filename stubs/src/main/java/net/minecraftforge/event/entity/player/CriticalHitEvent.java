// Stand-in for Forge (host, not rebuilt): net.minecraftforge.event.entity.player.CriticalHitEvent, only the members the mod calls.
package net.minecraftforge.event.entity.player;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraftforge.eventbus.api.Event;

@Event.HasResult
public class CriticalHitEvent extends PlayerEvent {
	private float damageModifier;
	private final boolean vanillaCritical;
	private final Entity target;

	public CriticalHitEvent(PlayerEntity player, Entity target, float damageModifier, boolean vanillaCritical) {
		super(player);
		this.target = target;
		this.damageModifier = damageModifier;
		this.vanillaCritical = vanillaCritical;
	}

	public Entity getTarget() {
		return target;
	}

	public float getDamageModifier() {
		return damageModifier;
	}

	public void setDamageModifier(float mod) {
		this.damageModifier = mod;
	}

	public boolean isVanillaCritical() {
		return vanillaCritical;
	}
}
