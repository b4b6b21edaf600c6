// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.concurrent.ThreadTaskExecutor, only the members the mod calls.
package net.minecraft.util.concurrent;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

/** Runs a task at once when called on the owner's thread (the one that made it); tasks from other threads wait until the owner drains them (once per tick). */
public abstract class ThreadTaskExecutor<R extends Runnable> implements Executor {
	private final Queue<R> queue = new ArrayDeque<>();
	private Thread thread = Thread.currentThread();

	protected abstract R func_212875_d_(Runnable task);

	public boolean func_213162_bc() { return Thread.currentThread() == thread; }
	public void func_212871_a_(R task) { synchronized (queue) { queue.add(task); } }
	@Override public void execute(Runnable task) { if (func_213162_bc()) task.run(); else func_212871_a_(func_212875_d_(task)); }

	/** Runs every queued task (including ones queued meanwhile) on the calling thread. */
	public void func_213168_p() {
		thread = Thread.currentThread();
		while (true) {
			R next;
			synchronized (queue) { next = queue.poll(); }
			if (next == null) return;
			next.run();
		}
	}
}
