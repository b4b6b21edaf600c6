// Stand-in for Minecraft (host, not rebuilt): net.minecraft.potion.Effect, only the members the mod calls.
package net.minecraft.potion;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.Attribute;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.registries.ForgeRegistryEntry;

public class Effect extends ForgeRegistryEntry<Effect> {
	private final EffectType type;
	private final int color;
	private final Map<Attribute, AttributeModifier> modifiers = new LinkedHashMap<>();

	protected Effect(EffectType type, int color) { this.type = type; this.color = color; }
	public EffectType func_220303_e() { return type; }
	public boolean func_188408_i() { return type == EffectType.BENEFICIAL; }

	/** An attribute modifier the effect puts on its entity while it lasts: the amount a level, under an id fixed by the name. */
	Effect withModifier(Attribute attribute, String name, double amount, AttributeModifier.Operation operation) {
		modifiers.put(attribute, new AttributeModifier(UUID.nameUUIDFromBytes(name.getBytes()), name, amount, operation));
		return this;
	}
	/** As the game, when the effect is added: its modifiers, each amount times the level (amplifier + 1). */
	public void applyModifiers(LivingEntity entity, int amplifier) {
		removeModifiers(entity);
		for (Map.Entry<Attribute, AttributeModifier> e : modifiers.entrySet()) {
			AttributeModifier m = e.getValue();
			entity.func_110148_a(e.getKey()).func_233767_b_(new AttributeModifier(m.func_111167_a(), "effect", m.func_111164_d() * (amplifier + 1), m.func_220375_c()));
		}
	}
	/** As the game, when the effect ends or is removed: its modifiers are taken off. */
	public void removeModifiers(LivingEntity entity) {
		for (Map.Entry<Attribute, AttributeModifier> e : modifiers.entrySet()) entity.func_110148_a(e.getKey()).func_188479_b(e.getValue().func_111167_a());
	}
}
