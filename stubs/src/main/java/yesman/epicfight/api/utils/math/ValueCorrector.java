// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.api.utils.math.ValueCorrector, only the members the mod calls.
package yesman.epicfight.api.utils.math;

/** Corrects a value: (value + adder) * multiplier. */
public class ValueCorrector {
	private final float adder;
	private final float multiplier;

	public ValueCorrector(float adder, float multiplier) {
		this.adder = adder;
		this.multiplier = multiplier;
	}

	public float getTotalValue(float value) { return (value + adder) * multiplier; }
}
