// Stand-in for Minecraft (host, not rebuilt): net.minecraft.resources.IResourceManagerReloadListener, only the members the mod calls.
package net.minecraft.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.profiler.IProfiler;

/** A reload listener that just runs on the game executor once preparation is done. */
@FunctionalInterface
public interface IResourceManagerReloadListener extends IFutureReloadListener {
	void func_195410_a(IResourceManager manager);

	@Override default CompletableFuture<Void> func_215226_a(IStage stage, IResourceManager manager, IProfiler preparationsProfiler, IProfiler reloadProfiler, Executor backgroundExecutor, Executor gameExecutor) {
		return stage.func_216872_a(null).thenRunAsync(() -> func_195410_a(manager), gameExecutor);
	}
}
