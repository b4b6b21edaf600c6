// Stand-in for Minecraft (host, not rebuilt): net.minecraft.potion.Effects, only the members the mod calls.
package net.minecraft.potion;

public class Effects {
	public static final Effect field_76424_c = new Effect(EffectType.BENEFICIAL, 8171462) {};
	public static final Effect field_76421_d = new Effect(EffectType.HARMFUL, 5926017) {};
	public static final Effect field_76422_e = new Effect(EffectType.BENEFICIAL, 14270531) {};
	public static final Effect field_76419_f = new Effect(EffectType.HARMFUL, 4866583) {};
	public static final Effect field_76420_g = new Effect(EffectType.BENEFICIAL, 9643043) {};
	public static final Effect field_76430_j = new Effect(EffectType.BENEFICIAL, 2293580) {};
	public static final Effect field_76431_k = new Effect(EffectType.HARMFUL, 5578058) {};
	public static final Effect field_76428_l = new Effect(EffectType.BENEFICIAL, 13458603) {};
	public static final Effect field_76429_m = new Effect(EffectType.BENEFICIAL, 10044730) {};
	public static final Effect field_76426_n = new Effect(EffectType.BENEFICIAL, 14981690) {};
	public static final Effect field_76427_o = new Effect(EffectType.BENEFICIAL, 3035801) {};
	public static final Effect field_76441_p = new Effect(EffectType.BENEFICIAL, 8356754) {};
	public static final Effect field_76440_q = new Effect(EffectType.HARMFUL, 2039587) {};
	public static final Effect field_76439_r = new Effect(EffectType.BENEFICIAL, 2039713) {};
	public static final Effect field_76438_s = new Effect(EffectType.HARMFUL, 5797459) {};
	public static final Effect field_76437_t = new Effect(EffectType.HARMFUL, 4738376) {};
	public static final Effect field_76436_u = new Effect(EffectType.HARMFUL, 5149489) {};
	public static final Effect field_82731_v = new Effect(EffectType.HARMFUL, 3484199) {};
	public static final Effect field_188423_x = new Effect(EffectType.NEUTRAL, 9740385) {};
	public static final Effect field_188424_y = new Effect(EffectType.HARMFUL, 13565951) {};
	public static final Effect field_204839_B = new Effect(EffectType.BENEFICIAL, 10017472) {};
}
