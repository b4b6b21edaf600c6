// Stand-in for Forge (host, not rebuilt): net.minecraftforge.event.entity.living.PotionEvent, only the members the mod calls.
package net.minecraftforge.event.entity.living;

import net.minecraft.entity.LivingEntity;
import net.minecraft.potion.EffectInstance;
import net.minecraftforge.eventbus.api.Event;

public class PotionEvent extends LivingEvent {
	protected final EffectInstance effect;

	public PotionEvent(LivingEntity living, EffectInstance effect) {
		super(living);
		this.effect = effect;
	}

	public EffectInstance getPotionEffect() {
		return effect;
	}

	@Event.HasResult
	public static class PotionApplicableEvent extends PotionEvent {
		public PotionApplicableEvent(LivingEntity living, EffectInstance effect) {
			super(living, effect);
		}
	}
}
