// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.audio.LocatableSound, only the members the mod calls.
package net.minecraft.client.audio;

import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;

/** A sound with a location, volume and pitch held as plain fields. */
public abstract class LocatableSound implements ISound {
	protected final SoundEvent event;
	protected final ResourceLocation field_147664_a;
	protected final SoundCategory field_184368_b;
	protected float field_147662_b = 1.0F;
	protected float field_147663_c = 1.0F;
	protected double field_147660_d;
	protected double field_147661_e;
	protected double field_147658_f;
	protected boolean field_147659_g;
	protected int field_147665_h;
	protected ISound.AttenuationType field_147666_i = ISound.AttenuationType.LINEAR;
	protected boolean field_211503_n;

	protected LocatableSound(SoundEvent event, SoundCategory category) {
		this.event = event;
		this.field_147664_a = event == null ? null : event.getRegistryName();
		this.field_184368_b = category;
	}
	public SoundEvent event() { return event; }
	@Override public ResourceLocation func_147650_b() { return field_147664_a != null || event == null ? field_147664_a : event.getRegistryName(); }
	@Override public SoundCategory func_184365_d() { return field_184368_b; }
	@Override public boolean func_147657_c() { return field_147659_g; }
	/**
	 * Volume and pitch are returned as the plain fields here, while the game multiplies them by
	 * the volume and pitch of the resolved sound.
	 */
	@Override public float func_147653_e() { return field_147662_b; }
	@Override public float func_147655_f() { return field_147663_c; }
	@Override public double func_147649_g() { return field_147660_d; }
	@Override public double func_147654_h() { return field_147661_e; }
	@Override public double func_147651_i() { return field_147658_f; }
	@Override public ISound.AttenuationType func_147656_j() { return field_147666_i; }
	public int func_147652_d() { return field_147665_h; }
	@Override public String toString() { return "SoundInstance[" + field_147664_a + "]"; }
}
