package net.mcreator.iceeramen;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import net.minecraftforge.fml.loading.StandInLauncher;

/** The mod started once through the launcher for every test in this JVM, as the game's registries are global. */
public final class LaunchedMod {
	private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();
	private static StandInLauncher launcher;

	private LaunchedMod() {
	}

	public static synchronized StandInLauncher launcher() throws Exception {
		if (launcher == null) {
			launcher = new StandInLauncher(false, new PrintStream(OUTPUT, true, StandardCharsets.UTF_8));
			launcher.start();
		}
		return launcher;
	}

	public static String output() {
		return OUTPUT.toString(StandardCharsets.UTF_8);
	}

	/**
	 * Runs the job with a data pack beside the packs on the classpath (where the server finds its packs), the pack
	 * holding one file: its path in the pack and its text.
	 */
	public static <T> T withDataPack(String file, String text, Callable<T> job) throws Exception {
		Path pack = Files.createTempDirectory("pack");
		Files.createDirectories(pack.resolve(file).getParent());
		Files.writeString(pack.resolve(file), text);
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		thread.setContextClassLoader(new URLClassLoader(new URL[] {pack.toUri().toURL()}, loader));
		try {
			return job.call();
		} finally {
			thread.setContextClassLoader(loader);
		}
	}

	/** Runs the command as the logged-in player and answers what it printed. */
	public static String run(String command) throws Exception {
		StandInLauncher started = launcher();
		int before = output().length();
		started.runCommand(command);
		return output().substring(before);
	}
}
