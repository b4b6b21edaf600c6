// Stand-in for Minecraft (host, not rebuilt): net.minecraft.network.play.server.SPlaySoundEffectPacket, only the members the mod calls.
package net.minecraft.network.play.server;

import net.minecraft.network.IPacket;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;

/** A sound at a position. */
public class SPlaySoundEffectPacket implements IPacket<Object> {
	private final SoundEvent sound;
	private final SoundCategory category;
	private final double x, y, z;
	private final float volume, pitch;

	public SPlaySoundEffectPacket(SoundEvent sound, SoundCategory category, double x, double y, double z, float volume, float pitch) {
		this.sound = sound; this.category = category; this.x = x; this.y = y; this.z = z; this.volume = volume; this.pitch = pitch;
	}

	@Override public String toString() { return "SPlaySoundEffectPacket[" + sound + " " + category + " at " + x + "," + y + "," + z + "]"; }
}
