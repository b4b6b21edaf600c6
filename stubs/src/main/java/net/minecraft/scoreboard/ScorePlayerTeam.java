// Stand-in for Minecraft (host, not rebuilt): net.minecraft.scoreboard.ScorePlayerTeam, only the members the mod calls.
package net.minecraft.scoreboard;

public class ScorePlayerTeam extends Team {
}
