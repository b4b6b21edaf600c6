// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.ActionResultType, only the members the mod calls.
package net.minecraft.util;

public enum ActionResultType {
	SUCCESS, CONSUME, PASS, FAIL;

	/** SUCCESS on the client side, CONSUME on the server side. */
	public static ActionResultType func_233537_a_(boolean client) { return client ? SUCCESS : CONSUME; }
}
