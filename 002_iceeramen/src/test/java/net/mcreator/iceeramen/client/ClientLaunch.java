package net.mcreator.iceeramen.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import net.minecraftforge.fml.loading.StandInLauncher;

/**
 * The mod started with its client side (--client), in a JVM of its own: LaunchedMod's mod is the dedicated
 * server's and the game's registries are global, so a client start cannot share its JVM. run() types the
 * commands given as the player, then calls each named static no-argument method of the test class in that
 * JVM and answers all that was printed, each method's result on a line "name = result".
 */
final class ClientLaunch {
	static StandInLauncher launcher;

	private ClientLaunch() {
	}

	static String run(Class<?> owner, List<String> commands, String... methods) throws Exception {
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		// A test runner may load the classes through a loader of its own, beside the JVM's class path.
		StringBuilder classPath = new StringBuilder(System.getProperty("java.class.path"));
		if (ClientLaunch.class.getClassLoader() instanceof URLClassLoader)
			for (URL url : ((URLClassLoader) ClientLaunch.class.getClassLoader()).getURLs())
				classPath.append(File.pathSeparator).append(Paths.get(url.toURI()));
		Process process = new ProcessBuilder(java, "-cp", classPath.toString(), ClientLaunch.class.getName(),
				owner.getName(), String.join(",", methods)).redirectErrorStream(true).start();
		try (Writer in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8)) {
			for (String command : commands)
				in.write(command + "\n");
		}
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor();
		return output;
	}

	/** Runs a command as the player, as typed. */
	static void command(String command) {
		launcher.runCommand(command);
	}

	public static void main(String[] args) throws Exception {
		PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
		launcher = new StandInLauncher(true, out);
		launcher.start();
		launcher.runCommands(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
		Class<?> owner = Class.forName(args[0]);
		for (String name : args.length > 1 && !args[1].isEmpty() ? Arrays.asList(args[1].split(",")) : List.<String>of()) {
			Method method = owner.getDeclaredMethod(name);
			method.setAccessible(true);
			out.println(name + " = " + method.invoke(null));
		}
		System.exit(0);
	}
}
