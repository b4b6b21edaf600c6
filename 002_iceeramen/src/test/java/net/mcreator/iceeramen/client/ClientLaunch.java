package net.mcreator.iceeramen.client;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import net.minecraftforge.fml.loading.StandInLauncher;

/**
 * The mod started with its client side (--client), in a JVM of its own: LaunchedMod's mod is the dedicated
 * server's and the game's registries are global, so a client start cannot share its JVM. run() types the
 * commands given as the player, then calls a static no-argument method of the test class in that JVM, as
 * the client side would act; its result comes back as a string beside all that was printed. The player
 * joins new, so the first-join chakra paper opens on the first tick; after "skiptutorial Player" it closes
 * two ticks later, when the server's snapshot says the starter nature is rolled (hence two empty lines).
 */
public final class ClientLaunch {
	private static final String RESULT = "client result = ";
	private static StandInLauncher launcher;

	public final String output;
	public final String result;

	private ClientLaunch(String output) {
		this.output = output;
		int at = output.lastIndexOf(RESULT);
		if (at < 0)
			throw new AssertionError("The client start gave no result:\n" + output);
		this.result = output.substring(at + RESULT.length()).trim();
	}

	public static ClientLaunch run(Class<?> owner, String method, String... commands) throws Exception {
		return start(List.of("--client"), owner, method, commands);
	}

	/** As run(), with the launcher started with these options (its command line) instead of --client alone. */
	public static ClientLaunch start(List<String> options, Class<?> owner, String method, String... commands) throws Exception {
		List<String> javaCommand = StandInLauncher.javaCommand(ClientLaunch.class.getClassLoader(), ClientLaunch.class.getName());
		javaCommand.addAll(List.of(owner.getName(), method));
		javaCommand.addAll(options);
		Process process = new ProcessBuilder(javaCommand).redirectErrorStream(true).start();
		try (Writer in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8)) {
			for (String command : commands)
				in.write(command + "\n");
		}
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor();
		return new ClientLaunch(output);
	}

	/** Runs a command as the player, from the method run in the client start. */
	public static int command(String command) {
		return launcher.runCommand(command);
	}

	/** One game tick, from the method run in the client start, as after each line: the server handles what the client sent before it, then the client ticks and draws a frame. */
	public static void tick() {
		launcher.tick();
	}

	/** The launcher of the client start, for the method run in it. */
	public static StandInLauncher launcher() {
		return launcher;
	}

	public static void main(String[] args) throws Exception {
		PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
		launcher = new StandInLauncher(Arrays.asList(args).subList(2, args.length), out);
		launcher.start();
		launcher.runCommands(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
		Method method = Class.forName(args[0]).getDeclaredMethod(args[1]);
		method.setAccessible(true);
		out.println(RESULT + method.invoke(null));
		System.exit(0);
	}
}
