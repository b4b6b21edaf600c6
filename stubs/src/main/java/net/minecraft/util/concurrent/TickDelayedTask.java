// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.concurrent.TickDelayedTask, only the members the mod calls.
package net.minecraft.util.concurrent;

public class TickDelayedTask implements Runnable {
	private final int scheduledTime;
	private final Runnable task;

	public TickDelayedTask(int scheduledTime, Runnable task) { this.scheduledTime = scheduledTime; this.task = task; }

	public int func_219069_a() { return scheduledTime; }
	@Override public void run() { task.run(); }
}
