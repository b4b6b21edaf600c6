// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.resources.ReloadListener, only the members the mod calls.
package net.minecraft.client.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.profiler.IProfiler;
import net.minecraft.resources.IFutureReloadListener;
import net.minecraft.resources.IResourceManager;

/** A reload listener that prepares a value off-thread, then applies it. */
public abstract class ReloadListener<T> implements IFutureReloadListener {
	@Override
	public final CompletableFuture<Void> func_215226_a(IFutureReloadListener.IStage stage, IResourceManager manager, IProfiler preparationsProfiler, IProfiler reloadProfiler, Executor backgroundExecutor, Executor gameExecutor) {
		return CompletableFuture.supplyAsync(() -> func_212854_a_(manager, preparationsProfiler), backgroundExecutor)
				.thenCompose(stage::func_216872_a)
				.thenAcceptAsync(value -> func_212853_a_(value, manager, reloadProfiler), gameExecutor);
	}
	/** Prepares the value. */
	protected abstract T func_212854_a_(IResourceManager manager, IProfiler profiler);
	/** Applies the value: hands it to apply. */
	protected void func_212853_a_(T value, IResourceManager manager, IProfiler profiler) { apply(value, manager, profiler); }
	protected void apply(T value, IResourceManager manager, IProfiler profiler) {}
}
