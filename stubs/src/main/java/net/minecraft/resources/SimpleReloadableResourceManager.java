// Stand-in for Minecraft (host, not rebuilt): net.minecraft.resources.SimpleReloadableResourceManager, a resource manager over folders (and jars).
package net.minecraft.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.profiler.IProfiler;
import net.minecraft.util.ResourceLocation;

/**
 * Resources read from pack roots (folders holding data/ or assets/): namespace:path is found at
 * root/type/namespace/path, later roots first. Reload runs every listener at once on the calling thread.
 */
public class SimpleReloadableResourceManager implements IReloadableResourceManager {
	private final String type;
	private final List<Path> roots = new ArrayList<>();
	private final List<IFutureReloadListener> listeners = new ArrayList<>();

	/** type is "data" (server) or "assets" (client). */
	public SimpleReloadableResourceManager(String type, List<Path> roots) { this.type = type; this.roots.addAll(roots); }

	private Path find(ResourceLocation rl) {
		for (int i = roots.size() - 1; i >= 0; i--) {
			Path p = roots.get(i).resolve(type).resolve(rl.func_110624_b()).resolve(rl.func_110623_a());
			if (Files.isRegularFile(p)) return p;
		}
		return null;
	}
	@Override public IResource func_199002_a(ResourceLocation rl) throws IOException {
		Path p = find(rl);
		if (p == null) throw new FileNotFoundException(rl.toString());
		InputStream in = Files.newInputStream(p);
		return new IResource() {
			@Override public InputStream func_199027_b() { return in; }
			@Override public void close() throws IOException { in.close(); }
		};
	}
	@Override public boolean func_219533_b(ResourceLocation rl) { return find(rl) != null; }
	@Override public Collection<ResourceLocation> func_199003_a(String folder, Predicate<String> filter) {
		// Locations come in root order and then file-walk order, with duplicates dropped, rather
		// than sorted as the game returns them.
		Set<ResourceLocation> out = new LinkedHashSet<>();
		for (Path root : roots) {
			Path base = root.resolve(type);
			if (!Files.isDirectory(base)) continue;
			try (Stream<Path> namespaces = Files.list(base)) {
				for (Path ns : (Iterable<Path>) namespaces::iterator) {
					Path dir = ns.resolve(folder);
					if (!Files.isDirectory(dir)) continue;
					try (Stream<Path> files = Files.walk(dir)) {
						files.filter(Files::isRegularFile).filter(f -> filter.test(f.getFileName().toString())).forEach(f ->
								out.add(new ResourceLocation(ns.getFileName().toString(), ns.relativize(f).toString().replace('\\', '/'))));
					}
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return out;
	}
	@Override public void func_219534_a(IFutureReloadListener listener) { listeners.add(listener); }

	/** The pack roots on the class path that hold the folder type (the folders and jars, as the game packs each mod file). */
	public static List<Path> classPathRoots(String type) {
		List<Path> roots = new ArrayList<>();
		try {
			for (URL url : Collections.list(Thread.currentThread().getContextClassLoader().getResources(type))) {
				if ("file".equals(url.getProtocol())) {
					roots.add(Paths.get(url.toURI()).getParent());
				} else if ("jar".equals(url.getProtocol())) {
					URI jar = URI.create(url.toString().substring(0, url.toString().indexOf("!/")));
					FileSystem files;
					try {
						files = FileSystems.getFileSystem(jar);
					} catch (FileSystemNotFoundException e) {
						files = FileSystems.newFileSystem(jar, Map.of());
					}
					roots.add(files.getPath("/"));
				}
			}
		} catch (IOException | URISyntaxException e) {
			throw new UncheckedIOException(new IOException("Failed to list the class path packs", e));
		}
		return roots;
	}

	/** Runs every listener now; returns when all are done. */
	public void reload() {
		Executor now = Runnable::run;
		IFutureReloadListener.IStage stage = new IFutureReloadListener.IStage() {
			@Override public <T> CompletableFuture<T> func_216872_a(T value) { return CompletableFuture.completedFuture(value); }
		};
		// Each listener is joined before the next one starts, so a later listener sees the work of
		// the earlier ones, unlike the game, where all listeners prepare in parallel before any
		// applies. A failing listener's exception comes out of join and stops the loop.
		for (IFutureReloadListener l : listeners) l.func_215226_a(stage, this, IProfiler.EMPTY, IProfiler.EMPTY, now, now).join();
	}
}
