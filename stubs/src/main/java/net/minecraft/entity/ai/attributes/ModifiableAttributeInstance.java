// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.ai.attributes.ModifiableAttributeInstance, only the members the mod calls.
package net.minecraft.entity.ai.attributes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.HashSet;
import java.util.UUID;
import java.util.function.Consumer;

public class ModifiableAttributeInstance {
	private final Attribute attribute;
	private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();
	private final Set<UUID> permanent = new HashSet<>();
	private double baseValue;

	/**
	 * The change callback is dropped here. The host calls it whenever the base value or modifiers
	 * change, which is how the entity knows to resync its attributes, and it caches the computed
	 * value until such a change.
	 */
	public ModifiableAttributeInstance(Attribute attribute, Consumer<ModifiableAttributeInstance> onChange) { this.attribute = attribute; this.baseValue = attribute.func_111110_b(); }
	public ModifiableAttributeInstance(Attribute attribute) { this(attribute, null); }
	public Attribute func_111123_a() { return attribute; }
	public double func_111125_b() { return baseValue; }
	public void func_111128_a(double value) { this.baseValue = value; }
	public AttributeModifier func_111127_a(UUID id) { return modifiers.get(id); }
	public Collection<AttributeModifier> func_225505_c_() { return new ArrayList<>(modifiers.values()); }
	public void func_233767_b_(AttributeModifier modifier) {
		if (modifiers.containsKey(modifier.func_111167_a())) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
		modifiers.put(modifier.func_111167_a(), modifier);
	}
	public void func_233769_c_(AttributeModifier modifier) { func_233767_b_(modifier); permanent.add(modifier.func_111167_a()); }
	public void func_188479_b(UUID id) { modifiers.remove(id); permanent.remove(id); }
	public double func_111126_e() {
		double base = baseValue;
		for (AttributeModifier m : modifiers.values()) if (m.func_220375_c() == AttributeModifier.Operation.ADDITION) base += m.func_111164_d();
		double value = base;
		for (AttributeModifier m : modifiers.values()) if (m.func_220375_c() == AttributeModifier.Operation.MULTIPLY_BASE) value += base * m.func_111164_d();
		for (AttributeModifier m : modifiers.values()) if (m.func_220375_c() == AttributeModifier.Operation.MULTIPLY_TOTAL) value *= 1.0D + m.func_111164_d();
		return attribute.func_111109_a(value);
	}
}
