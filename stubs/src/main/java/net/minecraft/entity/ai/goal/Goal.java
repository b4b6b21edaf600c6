// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.ai.goal.Goal, only the members the mod calls.
package net.minecraft.entity.ai.goal;

import java.util.EnumSet;

public abstract class Goal {
	public enum Flag { MOVE, LOOK, JUMP, TARGET }

	private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

	public abstract boolean func_75250_a();
	public boolean func_75253_b() { return func_75250_a(); }
	public void func_75251_c() {}
	public void func_75246_d() {}
	public void func_220684_a(EnumSet<Flag> flags) { this.flags.clear(); this.flags.addAll(flags); }
}
