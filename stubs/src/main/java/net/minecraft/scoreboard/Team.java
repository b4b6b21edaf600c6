// Stand-in for Minecraft (host, not rebuilt): net.minecraft.scoreboard.Team, only the members the mod calls.
package net.minecraft.scoreboard;

public abstract class Team {
}
