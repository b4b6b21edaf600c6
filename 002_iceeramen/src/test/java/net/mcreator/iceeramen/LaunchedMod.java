package net.mcreator.iceeramen;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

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

	/** Runs the command as the logged-in player and answers what it printed. */
	public static String run(String command) throws Exception {
		StandInLauncher started = launcher();
		int before = output().length();
		started.runCommand(command);
		return output().substring(before);
	}
}
