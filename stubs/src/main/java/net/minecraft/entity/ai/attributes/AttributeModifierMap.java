// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.ai.attributes.AttributeModifierMap, only the members the mod calls.
package net.minecraft.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds plain default values for each attribute, while the host's map holds attribute instances
 * and throws when asked for an attribute it never registered.
 */
public class AttributeModifierMap {
	private final Map<Attribute, Double> defaults;

	public AttributeModifierMap(Map<Attribute, Double> defaults) { this.defaults = new LinkedHashMap<>(defaults); }
	public Map<Attribute, Double> defaults() { return defaults; }

	public static MutableAttribute func_233803_a_() { return new MutableAttribute(); }

	public static class MutableAttribute {
		private final Map<Attribute, Double> values = new LinkedHashMap<>();
		public MutableAttribute func_233814_a_(Attribute attribute) { values.put(attribute, attribute.func_111110_b()); return this; }
		public MutableAttribute func_233815_a_(Attribute attribute, double value) { values.put(attribute, value); return this; }
		public AttributeModifierMap func_233813_a_() { return new AttributeModifierMap(values); }
	}
}
