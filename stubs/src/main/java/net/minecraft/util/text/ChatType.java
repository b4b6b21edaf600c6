// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.text.ChatType, only the members the mod calls.
package net.minecraft.util.text;

public enum ChatType { CHAT, SYSTEM, GAME_INFO }
