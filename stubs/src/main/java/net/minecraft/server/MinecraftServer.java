// Stand-in for Minecraft (host, not rebuilt): net.minecraft.server.MinecraftServer, only the members the mod calls.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import javax.annotation.Nullable;
import net.minecraft.command.Commands;
import net.minecraft.command.ICommandSource;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.crafting.RecipeManager;
import net.minecraft.resources.DataPackRegistries;
import net.minecraft.resources.SimpleReloadableResourceManager;
import net.minecraft.server.management.PlayerList;
import net.minecraft.server.management.PlayerProfileCache;
import net.minecraft.util.RegistryKey;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.concurrent.ThreadTaskExecutor;
import net.minecraft.util.concurrent.TickDelayedTask;
import net.minecraft.util.registry.DynamicRegistries;
import net.minecraft.util.registry.Registry;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.World;
import net.minecraft.world.biome.Biome;
import net.minecraft.world.server.ServerWorld;
import net.minecraft.world.storage.FolderName;

/**
 * The server as plain state: its worlds by dimension (an overworld made at construction), player list, profile cache,
 * command manager, data packs, tick counter and task queue (drained each tick), and a world folder for files.
 */
public class MinecraftServer extends ThreadTaskExecutor<TickDelayedTask> implements ICommandSource {
	private final Path worldDir;
	private final Map<RegistryKey<World>, ServerWorld> worlds = new LinkedHashMap<>();
	private final PlayerList playerList = new PlayerList(this);
	private final PlayerProfileCache profileCache = new PlayerProfileCache();
	private final Commands commands = new Commands();
	private final DynamicRegistries registries = new DynamicRegistries();
	private final List<ITextComponent> messages = new ArrayList<>();
	private DataPackRegistries dataPacks = new DataPackRegistries(new SimpleReloadableResourceManager("data", List.of()));
	private int tickCounter;
	private boolean dedicated, singlePlayer = true, published;
	@Nullable private GameProfile owner;

	/** A server whose files live under worldDir, with an overworld. */
	public MinecraftServer(Path worldDir) {
		this.worldDir = worldDir;
		Biome plains = registries.func_243612_b(Registry.field_239720_u_).register(new ResourceLocation("plains"), new Biome(Biome.Category.PLAINS));
		worlds.put(World.field_234918_g_, new ServerWorld(this, World.field_234918_g_, plains));
	}
	/** A server with a new temporary world folder. */
	public MinecraftServer() { this(tempDir()); }
	private static Path tempDir() {
		try { return Files.createTempDirectory("standin-world"); } catch (IOException e) { throw new UncheckedIOException(e); }
	}

	// ---- worlds, players, commands ----
	@Nullable public ServerWorld func_71218_a(RegistryKey<World> key) { return worlds.get(key); }
	public Iterable<ServerWorld> func_212370_w() { return worlds.values(); }
	public PlayerList func_184103_al() { return playerList; }
	public PlayerProfileCache func_152358_ax() { return profileCache; }
	public Commands func_195571_aL() { return commands; }
	public DynamicRegistries func_244267_aX() { return registries; }
	public int func_71233_x() { return playerList.func_181057_v().size(); }
	public String[] func_71213_z() {
		List<String> names = new ArrayList<>();
		for (ServerPlayerEntity p : playerList.func_181057_v()) names.add(p.func_146103_bH().getName());
		return names.toArray(new String[0]);
	}
	/** Permission level of the profile: 4 for operators, else 0. */
	public int func_211833_a(GameProfile profile) { return playerList.func_152596_g(profile) ? 4 : 0; }

	// ---- data packs ----
	public RecipeManager func_199529_aN() { return dataPacks.func_240967_e_(); }
	/**
	 * Loads the data packs again (every folder or jar on the class path holding data/ is a pack, whatever names are
	 * given) and publishes their tags; a load that fails leaves the packs loaded before.
	 */
	public CompletableFuture<Void> func_240780_a_(Collection<String> packs) {
		try {
			DataPackRegistries loaded = DataPackRegistries.func_240961_a_(SimpleReloadableResourceManager.classPathRoots("data"));
			dataPacks = loaded;
			loaded.func_240971_i_();
			return CompletableFuture.completedFuture(null);
		} catch (RuntimeException e) {
			return CompletableFuture.failedFuture(e);
		}
	}

	// ---- kind of server ----
	public boolean func_71262_S() { return dedicated; }
	public boolean func_71264_H() { return singlePlayer; }
	public boolean func_71344_c() { return published; }
	public void setServerKind(boolean dedicated, boolean singlePlayer, boolean published) { this.dedicated = dedicated; this.singlePlayer = singlePlayer; this.published = published; }
	public boolean func_213199_b(GameProfile profile) { return owner != null && owner.getName().equals(profile.getName()); }
	public void setServerOwner(@Nullable GameProfile owner) { this.owner = owner; }

	// ---- files ----
	/** A path in the world folder. */
	public Path func_240776_a_(FolderName folder) { return worldDir.resolve(folder.relative()).normalize(); }

	// ---- ticks and tasks ----
	public int func_71259_af() { return tickCounter; }
	/** One server tick: the counter advances, queued tasks run, each world ticks, between Forge's server tick events. */
	public void func_71217_p(BooleanSupplier hasTime) {
		net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.ServerTickEvent(net.minecraftforge.event.TickEvent.Phase.START));
		tickCounter++;
		func_213168_p();
		for (ServerWorld w : worlds.values()) w.func_72835_b(hasTime);
		net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.ServerTickEvent(net.minecraftforge.event.TickEvent.Phase.END));
	}
	@Override protected TickDelayedTask func_212875_d_(Runnable task) { return new TickDelayedTask(tickCounter, task); }

	// ---- as a command source (the console) ----
	@Override public void func_145747_a(ITextComponent message, UUID sender) { messages.add(message); }
	/** Messages sent to the server console (read by the launcher). */
	public List<ITextComponent> getConsoleMessages() { return messages; }
	@Override public boolean func_195039_a() { return true; }
	@Override public boolean func_195040_b() { return true; }
	@Override public boolean func_195041_r_() { return true; }
}
