// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.ICharacterConsumer, only the members the mod calls.
package net.minecraft.util;

import net.minecraft.util.text.Style;

@FunctionalInterface
public interface ICharacterConsumer {
	boolean accept(int index, Style style, int codePoint);
}
