// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.audio.SimpleSound, only the members the mod calls.
package net.minecraft.client.audio;

import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;

public class SimpleSound extends LocatableSound {
	public SimpleSound(SoundEvent event, SoundCategory category, float volume, float pitch, boolean repeat, int repeatDelay, ISound.AttenuationType attenuation, double x, double y, double z) {
		super(event, category);
		field_147662_b = volume; field_147663_c = pitch; field_147659_g = repeat; field_147665_h = repeatDelay;
		field_147666_i = attenuation; field_147660_d = x; field_147661_e = y; field_147658_f = z;
	}
	/** A non-positional master-volume sound (pitch before volume). */
	public static SimpleSound func_194007_a(SoundEvent event, float pitch, float volume) {
		return new SimpleSound(event, SoundCategory.MASTER, volume, pitch, false, 0, ISound.AttenuationType.NONE, 0.0D, 0.0D, 0.0D);
	}
	public static SimpleSound func_184371_a(SoundEvent event, float pitch) { return func_194007_a(event, pitch, 0.25F); }
}
