// Stand-in for Minecraft (host, not rebuilt): net.minecraft.potion.Effects, only the members the mod calls.
package net.minecraft.potion;

public class Effects {
	public static final Effect field_76421_d = new Effect(EffectType.HARMFUL, 5926017) {};
	public static final Effect field_76419_f = new Effect(EffectType.HARMFUL, 4866583) {};
	public static final Effect field_76430_j = new Effect(EffectType.BENEFICIAL, 2293580) {};
	public static final Effect field_76441_p = new Effect(EffectType.BENEFICIAL, 8356754) {};
	public static final Effect field_76440_q = new Effect(EffectType.HARMFUL, 2039587) {};
	public static final Effect field_76437_t = new Effect(EffectType.HARMFUL, 4738376) {};
	public static final Effect field_188424_y = new Effect(EffectType.HARMFUL, 13565951) {};
	public static final Effect field_204839_B = new Effect(EffectType.BENEFICIAL, 10017472) {};
}
