// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.api.utils.math.ExtraDamageType, only the members the mod calls.
package yesman.epicfight.api.utils.math;

import java.util.function.BiFunction;

import net.minecraft.entity.LivingEntity;

/** Flat extra damage an attacker deals a target, given by a function of the two. */
public class ExtraDamageType {
	private final BiFunction<LivingEntity, LivingEntity, Float> calculator;

	public ExtraDamageType(BiFunction<LivingEntity, LivingEntity, Float> calculator) { this.calculator = calculator; }

	public float get(LivingEntity attacker, LivingEntity target) { return calculator.apply(attacker, target); }
}
