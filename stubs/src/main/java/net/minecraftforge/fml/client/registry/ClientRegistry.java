// Stand-in for Forge's client API (host, not rebuilt): net.minecraftforge.fml.client.registry.ClientRegistry, only the members the mod calls.
package net.minecraftforge.fml.client.registry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.tileentity.TileEntityRenderer;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityType;

/** Records the key bindings (also added to the options) and the tile entity renderer factories it is given. */
public class ClientRegistry {
	private static final List<KeyBinding> KEY_BINDINGS = new ArrayList<>();
	private static final Map<TileEntityType<?>, Function<? super TileEntityRendererDispatcher, ?>> TILE_RENDERERS = new LinkedHashMap<>();

	public static synchronized void registerKeyBinding(KeyBinding key) {
		KEY_BINDINGS.add(key);
		Minecraft.func_71410_x().field_71474_y.addKeyBinding(key);
	}
	public static synchronized <T extends TileEntity> void bindTileEntityRenderer(TileEntityType<T> type, Function<? super TileEntityRendererDispatcher, ? extends TileEntityRenderer<? super T>> factory) {
		TILE_RENDERERS.put(type, factory);
	}
	public static synchronized List<KeyBinding> keyBindings() { return new ArrayList<>(KEY_BINDINGS); }
	public static synchronized Map<TileEntityType<?>, Function<? super TileEntityRendererDispatcher, ?>> tileEntityRenderers() { return new LinkedHashMap<>(TILE_RENDERERS); }
}
