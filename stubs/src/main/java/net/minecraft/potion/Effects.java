// Stand-in for Minecraft (host, not rebuilt): net.minecraft.potion.Effects, only the members the mod calls.
package net.minecraft.potion;

import net.minecraft.entity.ai.attributes.AttributeModifier.Operation;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraftforge.registries.IForgeRegistry;

/** The vanilla effects the mod names; those that change an attribute (Slowness, Mining Fatigue, Weakness) carry the game's modifier, taken once a level. */
public class Effects {
	public static final Effect field_76421_d = named("slowness", new Effect(EffectType.HARMFUL, 5926017) {}.withModifier(Attributes.field_233821_d_, "slowness", -0.15D, Operation.MULTIPLY_TOTAL));
	public static final Effect field_76419_f = named("mining_fatigue", new Effect(EffectType.HARMFUL, 4866583) {}.withModifier(Attributes.field_233825_h_, "mining_fatigue", -0.1D, Operation.MULTIPLY_TOTAL));
	public static final Effect field_76430_j = named("jump_boost", new Effect(EffectType.BENEFICIAL, 2293580) {});
	public static final Effect field_76441_p = named("invisibility", new Effect(EffectType.BENEFICIAL, 8356754) {});
	public static final Effect field_76440_q = named("blindness", new Effect(EffectType.HARMFUL, 2039587) {});
	public static final Effect field_76437_t = named("weakness", new Effect(EffectType.HARMFUL, 4738376) {}.withModifier(Attributes.field_233823_f_, "weakness", -4.0D, Operation.ADDITION));
	public static final Effect field_188424_y = named("levitation", new Effect(EffectType.HARMFUL, 13565951) {});
	public static final Effect field_204839_B = named("slow_falling", new Effect(EffectType.BENEFICIAL, 10017472) {});

	/** The effects above under their names, in the game's effect registry before the mods' effects. */
	public static void registerAll(IForgeRegistry<Effect> registry) {
		registry.registerAll(field_76421_d, field_76419_f, field_76430_j, field_76441_p, field_76440_q, field_76437_t, field_188424_y, field_204839_B);
	}

	private static Effect named(String name, Effect effect) { return effect.setRegistryName("minecraft", name); }
}
