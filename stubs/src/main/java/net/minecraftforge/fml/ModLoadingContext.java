// Stand-in for Forge (host, not rebuilt): net.minecraftforge.fml.ModLoadingContext, where a mod registers its config specs (kept, not loaded from files: values stay at their defaults).
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
	private static final ModLoadingContext INSTANCE = new ModLoadingContext();
	private final List<ModConfig> configs = new ArrayList<>();

	public static ModLoadingContext get() { return INSTANCE; }

	public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) { configs.add(new ModConfig(type, spec, fileName)); }

	public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) { registerConfig(type, spec, net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext.activeNamespace() + "-" + type.name().toLowerCase(java.util.Locale.ROOT) + ".toml"); }

	public List<ModConfig> getConfigs() { return Collections.unmodifiableList(configs); }
}
