// Stand-in for Minecraft (host, not rebuilt): net.minecraft.network.play.server.SStopSoundPacket, only the members the mod calls.
package net.minecraft.network.play.server;

import javax.annotation.Nullable;
import net.minecraft.network.IPacket;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;

/** Stops a sound (or all in a category). */
public class SStopSoundPacket implements IPacket<Object> {
	@Nullable private final ResourceLocation name;
	@Nullable private final SoundCategory category;

	public SStopSoundPacket(@Nullable ResourceLocation name, @Nullable SoundCategory category) { this.name = name; this.category = category; }

	@Override public String toString() { return "SStopSoundPacket[" + name + " " + category + "]"; }
}
