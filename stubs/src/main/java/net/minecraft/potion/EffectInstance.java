// Stand-in for Minecraft (host, not rebuilt): net.minecraft.potion.EffectInstance (with Forge's additions), only the members the mod calls.
package net.minecraft.potion;

public class EffectInstance implements Comparable<EffectInstance> {
	private final Effect effect;
	private int duration;
	private int amplifier;
	private boolean ambient, showParticles, showIcon;

	public EffectInstance(Effect effect) { this(effect, 0, 0); }
	public EffectInstance(Effect effect, int duration) { this(effect, duration, 0); }
	public EffectInstance(Effect effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }
	public EffectInstance(Effect effect, int duration, int amplifier, boolean ambient, boolean showParticles) { this(effect, duration, amplifier, ambient, showParticles, showParticles); }
	public EffectInstance(Effect effect, int duration, int amplifier, boolean ambient, boolean showParticles, boolean showIcon) {
		this.effect = effect; this.duration = duration; this.amplifier = amplifier;
		this.ambient = ambient; this.showParticles = showParticles; this.showIcon = showIcon;
	}
	public EffectInstance(EffectInstance other) { this(other.effect, other.duration, other.amplifier, other.ambient, other.showParticles, other.showIcon); }

	public Effect func_188419_a() { return effect; }
	public int func_76459_b() { return duration; }
	public int func_76458_c() { return amplifier; }
	public boolean func_205348_f() { return showIcon; }
	/** As the game, each tick of its entity: the duration counts down; false once it has run out. */
	public boolean tick() { if (duration > 0) duration--; return duration > 0; }
	public boolean shouldRenderHUD() { return true; }
	/**
	 * The Id is written as the effect's registry name string here, where the game stores a numeric
	 * effect id.
	 */
	public net.minecraft.nbt.CompoundNBT func_82719_a(net.minecraft.nbt.CompoundNBT nbt) {
		net.minecraft.util.ResourceLocation id = effect.getRegistryName();
		nbt.func_74778_a("Id", id == null ? "" : id.toString());
		nbt.func_74768_a("Amplifier", amplifier);
		nbt.func_74768_a("Duration", duration);
		nbt.func_74757_a("Ambient", ambient);
		nbt.func_74757_a("ShowParticles", showParticles);
		nbt.func_74757_a("ShowIcon", showIcon);
		return nbt;
	}
	public static EffectInstance func_82722_b(net.minecraft.nbt.CompoundNBT nbt) {
		String id = nbt.func_74779_i("Id");
		Effect effect = id.isEmpty() ? null : net.minecraftforge.registries.ForgeRegistries.POTIONS.getValue(new net.minecraft.util.ResourceLocation(id));
		if (effect == null) return null;
		return new EffectInstance(effect, nbt.func_74762_e("Duration"), nbt.func_74762_e("Amplifier"), nbt.func_74767_n("Ambient"), nbt.func_74767_n("ShowParticles"), nbt.func_74767_n("ShowIcon"));
	}
	/**
	 * Orders by duration alone; the game's ordering also weighs ambient and the effect's color.
	 */
	@Override public int compareTo(EffectInstance other) { return Integer.compare(duration, other.duration); }
}
