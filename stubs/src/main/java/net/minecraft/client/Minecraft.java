// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.Minecraft, only the members the mod calls.
package net.minecraft.client;

import java.io.File;

import net.minecraft.client.audio.SoundHandler;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.IngameGui;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.client.network.play.ClientPlayNetHandler;
import net.minecraft.client.particle.ParticleManager;
import net.minecraft.client.renderer.BlockModelShapes;
import net.minecraft.client.renderer.BlockRendererDispatcher;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ItemRenderer;
import net.minecraft.client.renderer.RenderTypeBuffers;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.model.ModelManager;
import net.minecraft.client.renderer.texture.PotionSpriteUploader;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.Entity;
import net.minecraft.resources.IResourceManager;
import net.minecraft.util.FrameTimer;
import net.minecraft.util.math.RayTraceResult;

/**
 * The client. One instance (func_71410_x) holding the options, font, managers and renderers; the player, world, screen
 * and connection are plain fields, null until set. Tasks given to execute run at once.
 */
public class Minecraft {
	public static final boolean field_142025_a = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("mac");
	private static Minecraft field_71432_P;

	public final File field_71412_D;
	public final GameSettings field_71474_y;
	public final FontRenderer field_71466_p = new FontRenderer();
	public final GameRenderer field_71460_t = new GameRenderer();
	public final ParticleManager field_71452_i = new ParticleManager();
	public final IngameGui field_71456_v;
	public ClientPlayerEntity field_71439_g;
	public ClientWorld field_71441_e;
	public Screen field_71462_r;
	public RayTraceResult field_71476_x;
	public Entity field_175622_Z;
	private ClientPlayNetHandler connection;
	private final MainWindow field_195558_d = new MainWindow();
	private final TextureManager field_71446_o = new TextureManager();
	private final EntityRendererManager field_175616_W = new EntityRendererManager(field_71446_o);
	private final ModelManager field_175617_aL = new ModelManager();
	private final ItemRenderer field_175621_X = new ItemRenderer(field_175617_aL);
	private final BlockRendererDispatcher field_175618_aM = new BlockRendererDispatcher(new BlockModelShapes(field_175617_aL));
	private final RenderTypeBuffers field_228006_P_ = new RenderTypeBuffers();
	private final SoundHandler field_147127_av = new SoundHandler();
	private final SkinManager field_152350_aA = new SkinManager();
	private final PotionSpriteUploader field_213272_aL = new PotionSpriteUploader();
	private final net.minecraft.client.renderer.FirstPersonRenderer field_175620_Y = new net.minecraft.client.renderer.FirstPersonRenderer();
	private final FrameTimer field_181542_y = new FrameTimer();
	private final net.minecraft.client.renderer.color.BlockColors field_184127_aH = new net.minecraft.client.renderer.color.BlockColors();
	private final net.minecraft.client.renderer.color.ItemColors field_184128_aI = new net.minecraft.client.renderer.color.ItemColors();
	private final IResourceManager field_110451_am;
	private final Framebuffer field_147124_at;
	private boolean field_71445_n;
	private float renderPartialTicks;
	private boolean integratedServer = true;

	protected Minecraft(File gameDir, IResourceManager resources) {
		this.field_71412_D = gameDir;
		this.field_110451_am = resources;
		this.field_71474_y = new GameSettings(gameDir);
		this.field_147124_at = new Framebuffer(field_195558_d.func_198109_k(), field_195558_d.func_198091_l(), true, field_142025_a);
		this.field_71456_v = new IngameGui(this);
	}

	/** The client instance, made on first use. */
	public static synchronized Minecraft func_71410_x() {
		if (field_71432_P == null) field_71432_P = new Minecraft(new File("."), new net.minecraft.resources.SimpleReloadableResourceManager("assets", resourceRoots()));
		return field_71432_P;
	}

	/** Resource pack roots: the mods' own (the class path folders holding assets/, as the game packs each mod file), then the paths in the system property "standin.resources" (path-separator separated). */
	private static java.util.List<java.nio.file.Path> resourceRoots() {
		java.util.List<java.nio.file.Path> roots = new java.util.ArrayList<>();
		try {
			for (java.net.URL url : java.util.Collections.list(Thread.currentThread().getContextClassLoader().getResources("assets")))
				if ("file".equals(url.getProtocol())) roots.add(java.nio.file.Paths.get(url.toURI()).getParent());
		} catch (java.io.IOException | java.net.URISyntaxException e) {
			throw new IllegalStateException("Failed to list the class path resource packs", e);
		}
		String prop = System.getProperty("standin.resources", "");
		for (String p : prop.split(java.util.regex.Pattern.quote(File.pathSeparator))) if (!p.isEmpty()) roots.add(java.nio.file.Paths.get(p));
		return roots;
	}

	/** Shows a screen (null closes the current one): the old screen is told it is removed, the new one is initialised. */
	public void func_147108_a(Screen screen) {
		if (field_71462_r != null) field_71462_r.func_231164_f_();
		field_71462_r = screen;
		if (screen != null) screen.func_231158_b_(this, field_195558_d.func_198107_o(), field_195558_d.func_198087_p());
	}
	/** Runs the task (the stand-in has no separate render thread). */
	public void execute(Runnable task) { task.run(); }
	public MainWindow func_228018_at_() { return field_195558_d; }
	public EntityRendererManager func_175598_ae() { return field_175616_W; }
	public Entity func_175606_aa() { return field_175622_Z != null ? field_175622_Z : field_71439_g; }
	public void func_175607_a(Entity entity) { field_175622_Z = entity; }
	public RenderTypeBuffers func_228019_au_() { return field_228006_P_; }
	public Framebuffer func_147110_a() { return field_147124_at; }
	public IResourceManager func_195551_G() { return field_110451_am; }
	public SoundHandler func_147118_V() { return field_147127_av; }
	public TextureManager func_110434_K() { return field_71446_o; }
	public ItemRenderer func_175599_af() { return field_175621_X; }
	public BlockRendererDispatcher func_175602_ab() { return field_175618_aM; }
	public ModelManager func_209506_al() { return field_175617_aL; }
	public SkinManager func_152342_ad() { return field_152350_aA; }
	public PotionSpriteUploader func_213248_ap() { return field_213272_aL; }
	public net.minecraft.client.renderer.color.BlockColors func_184125_al() { return field_184127_aH; }
	public net.minecraft.client.renderer.color.ItemColors getItemColors() { return field_184128_aI; }
	public net.minecraft.client.renderer.FirstPersonRenderer func_175597_ag() { return field_175620_Y; }
	public FrameTimer func_181539_aj() { return field_181542_y; }
	public ClientPlayNetHandler func_147114_u() { return connection; }
	public void setConnection(ClientPlayNetHandler connection) { this.connection = connection; }
	public float func_184121_ak() { return renderPartialTicks; }
	public void setRenderPartialTicks(float partialTicks) { renderPartialTicks = partialTicks; }
	public boolean func_147113_T() { return field_71445_n; }
	public void setGamePaused(boolean paused) { field_71445_n = paused; }
	/** Whether an integrated (single-player) server runs. */
	public boolean func_71356_B() { return integratedServer; }
	/** Whether the window has the focus: always, the player plays in it. */
	public boolean func_195544_aj() { return true; }
	public boolean func_71355_q() { return false; }
	/** Whether the caller is on the client thread (always, in the stand-in). */
	public boolean func_213162_bc() { return true; }
	/** Unloads the world: the client world and player are dropped. */
	public void func_213254_o() { field_71441_e = null; field_71439_g = null; }
}
