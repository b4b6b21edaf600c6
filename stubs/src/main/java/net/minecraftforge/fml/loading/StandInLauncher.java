// Stand-in for Forge (host, not rebuilt): the launcher does the host's part and no more. It runs with the stand-in Mixin
// (MixinAccessors, the JVM's agent; main starts a JVM with it when this one has none), finds the mods (with --mods a,b
// also the named stand-in mods, declared loaded), finds the @Mod classes on the classpath and constructs each as Forge would, registers each @Mod.EventBusSubscriber class on
// its bus for the running side, posts the registry events, entity attribute creation, (with --client: particle factory and
// model registration,) common setup (and client setup with --client),
// data pack loading (the game's tag and recipe loaders, AddReloadListenerEvent, then each listener over data/ on the classpath, then the packs' tags published), server starting and RegisterCommandsEvent, starts a stand-in server with an overworld and one operator player
// logged in (with --client: and its client world and local player; with --dedicated the server is a dedicated one, LuckPerms loaded as its
// plugin), then runs each command read from standard input as that player,
// the game ticking once after each line: the server, and with --client the local player taking the server player's health
// and attributes, the client's tick and a frame.
package net.minecraftforge.fml.loading;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.annotation.ElementType;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.objectweb.asm.Type;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.command.CommandSource;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.client.event.ParticleFactoryRegisterEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.server.FMLServerStartedEvent;
import net.minecraftforge.fml.event.server.FMLServerStartingEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.network.NetworkRegistry;
import net.minecraftforge.fml.network.simple.SimpleChannel;
import net.minecraftforge.fml.server.ServerLifecycleHooks;
import net.minecraftforge.forgespi.language.ModFileScanData;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.ObjectHolder;

public class StandInLauncher {
	private static final Type MOD = Type.getType(Mod.class);
	private static final Type SUBSCRIBER = Type.getType(Mod.EventBusSubscriber.class);
	private static final Type HOLDER = Type.getType(ObjectHolder.class);

	private final Dist dist;
	/** The start's options, as given on its command line (--client and the like). */
	private final List<String> options;
	private final PrintStream out;
	private final Map<String, FMLJavaModLoadingContext> mods = new LinkedHashMap<>();
	private final Map<String, Object> modInstances = new LinkedHashMap<>();
	private final List<Class<?>> subscribers = new ArrayList<>();
	private int elements;
	private MinecraftServer server;
	private ServerPlayerEntity player;

	public StandInLauncher(boolean client, PrintStream out) {
		this(client ? List.of("--client") : List.of(), out);
	}

	public StandInLauncher(List<String> options, PrintStream out) {
		this.options = options;
		this.dist = options.contains("--client") ? Dist.CLIENT : Dist.DEDICATED_SERVER;
		this.out = out;
	}

	public static void main(String[] args) throws Exception {
		if (!MixinAccessors.isLoaded()) {
			relaunch(args);
			return;
		}
		StandInLauncher launcher = new StandInLauncher(Arrays.asList(args), System.out);
		launcher.start();
		launcher.runCommands(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
	}

	/**
	 * Started without the stand-in Mixin (as exec:java starts it, in Maven's JVM), the launcher starts again in a JVM of
	 * its own that has it, on this terminal, and waits for it.
	 */
	private static void relaunch(String[] args) throws Exception {
		List<String> command = javaCommand(Thread.currentThread().getContextClassLoader(), StandInLauncher.class.getName());
		command.addAll(Arrays.asList(args));
		new ProcessBuilder(command).inheritIO().start().waitFor();
	}

	/**
	 * The command of a JVM that runs the main class with the stubs jar as its agent (the stand-in Mixin), on this JVM's
	 * class path and that of the loader (a runner may load the classes through a loader of its own).
	 */
	public static List<String> javaCommand(ClassLoader loader, String mainClass) throws java.net.URISyntaxException {
		StringBuilder classPath = new StringBuilder(System.getProperty("java.class.path"));
		if (loader instanceof URLClassLoader)
			for (URL url : ((URLClassLoader) loader).getURLs())
				classPath.append(File.pathSeparator).append(Paths.get(url.toURI()));
		return new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-javaagent:" + Paths.get(MixinAccessors.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
				"-cp", classPath.toString(), mainClass));
	}

	public void start() throws IOException, ReflectiveOperationException {
		FMLEnvironment.dist = dist;
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		int declared = options.indexOf("--mods");
		// --mods a,b declares those stand-in mods loaded.
		ModList modList = ModDiscoverer.discover(loader, declared < 0 || declared + 1 == options.size() ? List.of()
				: Arrays.asList(options.get(declared + 1).split(",")));
		ModList.set(modList);
		if (!MixinAccessors.isLoaded())
			throw new IllegalStateException("The stand-in Mixin did not run: start the JVM with -javaagent:<the stubs jar>");
		for (ModFileScanData scan : modList.getAllScanData()) {
			for (ModFileScanData.AnnotationData annotation : scan.getAnnotations()) {
				if (annotation.getAnnotationType().equals(MOD) && annotation.getTargetType() == ElementType.TYPE)
					constructMod((String) annotation.getAnnotationData().get("value"), annotation.getClassType().getClassName(), scan, loader);
				else if (annotation.getAnnotationType().getClassName().endsWith("$ModElement$Tag"))
					elements++;
			}
		}
		for (IForgeRegistry<?> registry : ForgeRegistries.all()) {
			postToMods(new RegistryEvent.Register<>(registry));
			applyObjectHolders(registry, modList, loader);
		}
		postToMods(new EntityAttributeCreationEvent(LivingEntity.defaultAttributeMap()));
		if (dist.isClient()) {
			// The client makes its particle manager, then loads models, before the setup events.
			postToMods(new ParticleFactoryRegisterEvent());
			postToMods(new ModelRegistryEvent());
		}
		postToMods(new FMLCommonSetupEvent());
		if (dist.isClient())
			postToMods(new FMLClientSetupEvent());
		FMLJavaModLoadingContext.setActive(null);
		startServer();
		printCounts();
	}

	private void constructMod(String modId, String className, ModFileScanData scan, ClassLoader loader) throws ReflectiveOperationException {
		FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(modId);
		FMLJavaModLoadingContext.setActive(context);
		mods.put(modId, context);
		modInstances.put(modId, Class.forName(className, true, loader).getConstructor().newInstance());
		for (ModFileScanData.AnnotationData annotation : scan.getAnnotations()) {
			if (!annotation.getAnnotationType().equals(SUBSCRIBER))
				continue;
			Map<String, Object> data = annotation.getAnnotationData();
			String owner = (String) data.getOrDefault("modid", "");
			if (!owner.isEmpty() && !owner.equals(modId))
				continue;
			@SuppressWarnings("unchecked")
			List<String[]> sides = (List<String[]>) data.get("value");
			boolean onSide = sides == null || sides.stream().anyMatch(side -> side[1].equals(dist.name()));
			if (!onSide)
				continue;
			String[] bus = (String[]) data.get("bus");
			Class<?> subscriber = Class.forName(annotation.getClassType().getClassName(), true, loader);
			if (bus != null && bus[1].equals("MOD"))
				context.getModEventBus().register(subscriber);
			else
				MinecraftForge.EVENT_BUS.register(subscriber);
			subscribers.add(subscriber);
		}
	}

	private void postToMods(net.minecraftforge.eventbus.api.Event event) {
		for (FMLJavaModLoadingContext context : mods.values()) {
			FMLJavaModLoadingContext.setActive(context);
			try {
				context.getModEventBus().post(event);
			} catch (RuntimeException e) {
				out.println("[error] " + event.getClass().getSimpleName() + ": " + e);
			}
		}
	}

	/** Fills each static @ObjectHolder("namespace:path") field whose type this registry holds with its entry. */
	private void applyObjectHolders(IForgeRegistry<?> registry, ModList modList, ClassLoader loader) throws ReflectiveOperationException {
		for (ModFileScanData scan : modList.getAllScanData()) {
			for (ModFileScanData.AnnotationData annotation : scan.getAnnotations()) {
				if (!annotation.getAnnotationType().equals(HOLDER) || annotation.getTargetType() != ElementType.FIELD)
					continue;
				Class<?> owner = Class.forName(annotation.getClassType().getClassName(), true, loader);
				Field field = owner.getDeclaredField(annotation.getMemberName());
				if (!Modifier.isStatic(field.getModifiers()) || !registry.getRegistrySuperType().isAssignableFrom(field.getType()))
					continue;
				Object value = registry.getValue(new ResourceLocation((String) annotation.getAnnotationData().get("value")));
				if (value != null)
					StaticFields.set(field, value);
			}
		}
	}

	private void startServer() {
		server = new MinecraftServer();
		ServerLifecycleHooks.setCurrentServer(server);
		if (options.contains("--dedicated"))
			startDedicated();
		loadDataPacks();
		post(new FMLServerStartingEvent(server));
		post(new RegisterCommandsEvent(server.func_195571_aL().func_197054_a()));
		post(new FMLServerStartedEvent(server));
		ServerWorld overworld = server.func_71218_a(World.field_234918_g_);
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)), "Player");
		player = new ServerPlayerEntity(server, overworld, profile) {
			@Override
			public void func_145747_a(ITextComponent message, UUID sender) {
				out.println("[to " + profile.getName() + "] " + message.getString());
			}

			@Override
			public void func_146105_b(ITextComponent message, boolean actionBar) {
				out.println("[to " + profile.getName() + (actionBar ? ", action bar] " : "] ") + message.getString());
			}
		};
		server.func_184103_al().func_152605_a(profile);
		// A logged-in player has its connection.
		new net.minecraft.network.play.ServerPlayNetHandler(server, null, player);
		if (dist.isClient())
			joinClient(profile);
		for (SimpleChannel channel : NetworkRegistry.channels().values()) {
			channel.addSendListener((target, message) -> out.println("[network to " + target.func_200200_C_().getString() + "] " + message.getClass().getSimpleName()));
			if (dist.isClient())
				channel.connect(player, channel.getVersion(), true);
		}
		server.func_184103_al().addPlayer(player);
		post(new PlayerEvent.PlayerLoggedInEvent(player));
	}

	/**
	 * With --dedicated, the server is a dedicated one (not single player), and LuckPerms loads as its plugin: its API is
	 * registered, and each player who logs in has its user loaded before the mods hear of the login.
	 */
	private void startDedicated() {
		server.setServerKind(true, false, false);
		net.luckperms.api.LuckPerms luckPerms = new net.luckperms.api.LuckPerms();
		net.luckperms.api.LuckPermsProvider.register(luckPerms);
		MinecraftForge.EVENT_BUS.addListener(net.minecraftforge.eventbus.api.EventPriority.HIGHEST, false, PlayerEvent.PlayerLoggedInEvent.class,
				event -> luckPerms.getUserManager().loadUser(event.getPlayer().func_110124_au(), event.getPlayer().func_146103_bH().getName()));
	}

	/** With --client, the client side of that player as the game has it once joined: its world (taking the blocks of the player's world, as the chunk sync sends them) and local player, same id and place. */
	private void joinClient(GameProfile profile) {
		net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.func_71410_x();
		net.minecraft.client.network.play.ClientPlayNetHandler connection = new net.minecraft.client.network.play.ClientPlayNetHandler();
		net.minecraft.client.world.ClientWorld world = new net.minecraft.client.world.ClientWorld();
		net.minecraft.client.entity.player.ClientPlayerEntity local = new net.minecraft.client.entity.player.ClientPlayerEntity(minecraft, world, connection, profile);
		local.func_145769_d(player.func_145782_y());
		local.func_70107_b(player.func_226277_ct_(), player.func_226278_cu_(), player.func_226281_cx_());
		world.func_217411_a(local.func_145782_y(), local);
		minecraft.setConnection(connection);
		minecraft.field_71441_e = world;
		minecraft.field_71439_g = local;
		player.func_71121_q().addClientCopy(world);
	}

	/**
	 * Loads the data packs as the server does before it starts: AddReloadListenerEvent collects the mods' reload
	 * listeners, which then read data/ from the folders and jars on the classpath beside the game's (tags, recipes),
	 * and the packs' tags are published.
	 */
	private void loadDataPacks() {
		server.func_240780_a_(List.of()).exceptionally(failure -> {
			out.println("[error] data pack reload: " + failure);
			return null;
		});
	}

	/** Posts on the game bus; a listener that fails is reported and the start goes on, as a server logs it. */
	private void post(net.minecraftforge.eventbus.api.Event event) {
		try {
			MinecraftForge.EVENT_BUS.post(event);
		} catch (RuntimeException e) {
			out.println("[error] " + event.getClass().getSimpleName() + ": " + e);
		}
	}

	private void printCounts() {
		int messages = 0;
		for (SimpleChannel channel : NetworkRegistry.channels().values())
			messages += channel.messageCount();
		out.println("Mods: " + ModList.get().getMods().stream().map(mod -> mod.getModId()).collect(java.util.stream.Collectors.joining(", ")));
		out.println("Elements: " + elements);
		out.println("Network messages: " + messages);
		out.println("Entity types: " + ForgeRegistries.ENTITIES.getKeys().size());
		out.println("Items: " + ForgeRegistries.ITEMS.getKeys().size());
		out.println("Event subscribers: " + subscribers.size() + " classes, "
				+ ((EventBus) MinecraftForge.EVENT_BUS).listenerCount() + " game-bus listeners");
	}

	/** Runs each line read as a command, then the game ticks once (an empty line only lets that tick pass). */
	public void runCommands(BufferedReader in) throws IOException {
		out.println("Ready: type a command, as " + player.func_200200_C_().getString() + ".");
		for (String line; (line = in.readLine()) != null;) {
			line = line.trim();
			if (line.startsWith("/"))
				line = line.substring(1);
			if (!line.isEmpty())
				runCommand(line);
			tick();
		}
	}

	/** One tick of the game: the server's, then with --client the client's tick and a frame. */
	public void tick() {
		try {
			server.func_71217_p(() -> true);
		} catch (RuntimeException e) {
			out.println("[error] server tick: " + e);
		}
		if (dist.isClient()) {
			// What the server's tick sent the local player reaches it before the client's tick: its health and attributes.
			player.syncTo(net.minecraft.client.Minecraft.func_71410_x().field_71439_g);
			clientTick();
			frame();
		}
	}

	/** The client's tick: ClientTickEvent START, the open screen's tick, ClientTickEvent END. */
	private void clientTick() {
		net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.func_71410_x();
		post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
		if (minecraft.field_71462_r != null)
			clientStep("screen tick", minecraft.field_71462_r::func_231023_e_);
		post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
	}

	/**
	 * A frame, as Forge's in-game overlay draws it: RenderGameOverlayEvent.Pre and Post of the whole overlay around
	 * the Pre and Post of each element (an element whose Pre is cancelled gets no Post; a cancelled whole overlay, no
	 * elements), then the open screen's render.
	 */
	private void frame() {
		net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.func_71410_x();
		MatrixStack stack = new MatrixStack();
		float partialTicks = minecraft.func_184121_ak();
		RenderGameOverlayEvent parent = new RenderGameOverlayEvent(stack, partialTicks, minecraft.func_228018_at_());
		RenderGameOverlayEvent.Pre all = new RenderGameOverlayEvent.Pre(stack, parent, RenderGameOverlayEvent.ElementType.ALL);
		post(all);
		if (!all.isCanceled()) {
			for (RenderGameOverlayEvent.ElementType type : RenderGameOverlayEvent.ElementType.values()) {
				if (type == RenderGameOverlayEvent.ElementType.ALL)
					continue;
				RenderGameOverlayEvent.Pre pre = new RenderGameOverlayEvent.Pre(stack, parent, type);
				post(pre);
				if (!pre.isCanceled())
					post(new RenderGameOverlayEvent.Post(stack, parent, type));
			}
			post(new RenderGameOverlayEvent.Post(stack, parent, RenderGameOverlayEvent.ElementType.ALL));
		}
		if (minecraft.field_71462_r != null)
			clientStep("screen render", () -> minecraft.field_71462_r.func_230430_a_(stack, 0, 0, partialTicks));
	}

	/** Runs a step of the client's tick or frame; one that fails is reported and the client goes on. */
	private void clientStep(String step, Runnable action) {
		try {
			action.run();
		} catch (RuntimeException e) {
			out.println("[error] " + step + ": " + e);
		}
	}

	public int runCommand(String command) {
		CommandSource source = player.func_195051_bN();
		try {
			return server.func_195571_aL().func_197054_a().execute(command, source);
		} catch (CommandSyntaxException e) {
			out.println("[error] " + e.getMessage());
		} catch (RuntimeException e) {
			out.println("[error] " + e);
		}
		return 0;
	}

	public Object getModInstance(String modId) {
		return modInstances.get(modId);
	}

	public MinecraftServer getServer() {
		return server;
	}

	public ServerPlayerEntity getPlayer() {
		return player;
	}

	public List<Class<?>> getSubscribers() {
		return subscribers;
	}

	public int getElementCount() {
		return elements;
	}
}
