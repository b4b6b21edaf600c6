// Stand-in for Minecraft (host, not rebuilt): net.minecraft.scoreboard.Scoreboard, only the members the mod calls.
package net.minecraft.scoreboard;

public class Scoreboard {
}
