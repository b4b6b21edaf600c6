// Stand-in for Forge (host, not rebuilt): net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent, a lifecycle event whose queued work
// runs on the main thread; here it runs at once.
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

public class ParallelDispatchEvent extends Event {
	public CompletableFuture<Void> enqueueWork(Runnable work) {
		try {
			work.run();
			return CompletableFuture.completedFuture(null);
		} catch (RuntimeException e) {
			CompletableFuture<Void> failed = new CompletableFuture<>();
			failed.completeExceptionally(e);
			return failed;
		}
	}
}
