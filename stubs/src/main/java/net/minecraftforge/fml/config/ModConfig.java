// Stand-in for Forge (host, not rebuilt): net.minecraftforge.fml.config.ModConfig, a config spec registered by a mod.
package net.minecraftforge.fml.config;

import net.minecraftforge.common.ForgeConfigSpec;

public class ModConfig {
	public enum Type { COMMON, CLIENT, SERVER }

	private final Type type;
	private final ForgeConfigSpec spec;
	private final String fileName;

	public ModConfig(Type type, ForgeConfigSpec spec, String fileName) {
		this.type = type;
		this.spec = spec;
		this.fileName = fileName;
	}

	public Type getType() { return type; }
	public ForgeConfigSpec getSpec() { return spec; }
	public String getFileName() { return fileName; }
}
