// Stand-in for Minecraft (host, not rebuilt): net.minecraft.resources.IFutureReloadListener, only the members the mod calls.
package net.minecraft.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.profiler.IProfiler;

public interface IFutureReloadListener {
	CompletableFuture<Void> func_215226_a(IStage stage, IResourceManager manager, IProfiler preparationsProfiler, IProfiler reloadProfiler, Executor backgroundExecutor, Executor gameExecutor);

	interface IStage {
		<T> CompletableFuture<T> func_216872_a(T value);
	}
}
