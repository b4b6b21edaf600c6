// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.ai.goal.GoalSelector, only the members the mod calls.
package net.minecraft.entity.ai.goal;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.profiler.IProfiler;

public class GoalSelector {
	public static class Entry {
		public final int priority;
		public final Goal goal;
		Entry(int priority, Goal goal) { this.priority = priority; this.goal = goal; }
	}

	private final List<Entry> goals = new ArrayList<>();

	public GoalSelector(Supplier<IProfiler> profiler) {}
	/**
	 * This only records the entry; the host's tick starts and stops goals by priority.
	 */
	public void func_75776_a(int priority, Goal goal) { goals.add(new Entry(priority, goal)); }
}
