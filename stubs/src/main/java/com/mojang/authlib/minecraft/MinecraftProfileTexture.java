// Stand-in for Mojang library (small working replacement): com.mojang.authlib.minecraft.MinecraftProfileTexture, only the members the mod calls.
package com.mojang.authlib.minecraft;

import java.util.Map;

/** A texture of a profile (skin, cape, elytra) by its address and metadata. */
public class MinecraftProfileTexture {
	private final String url;
	private final Map<String, String> metadata;

	public MinecraftProfileTexture(String url, Map<String, String> metadata) {
		this.url = url;
		this.metadata = metadata;
	}

	public String getUrl() {
		return url;
	}

	public String getMetadata(String key) {
		return metadata == null ? null : metadata.get(key);
	}

	public enum Type {
		SKIN, CAPE, ELYTRA
	}
}
