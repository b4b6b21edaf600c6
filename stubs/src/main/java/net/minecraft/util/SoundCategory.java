// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.SoundCategory, only the members the mod calls.
package net.minecraft.util;

public enum SoundCategory {
	MASTER, MUSIC, RECORDS, WEATHER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS, AMBIENT, VOICE

}
