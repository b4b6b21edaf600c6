// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.Hand, only the members the mod calls.
package net.minecraft.util;

public enum Hand { MAIN_HAND, OFF_HAND }
