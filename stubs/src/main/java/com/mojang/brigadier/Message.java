// Stand-in for Mojang library (small working replacement): com.mojang.brigadier.Message, only the members the mod calls.
package com.mojang.brigadier;

public interface Message {
	String getString();
}
