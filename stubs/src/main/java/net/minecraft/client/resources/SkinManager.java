// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.resources.SkinManager, only the members the mod calls.
package net.minecraft.client.resources;

import java.util.HashMap;
import java.util.Map;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;

import net.minecraft.util.ResourceLocation;

/** Player skins: a profile's textures are whatever was stored for it; nothing is downloaded. */
public class SkinManager {
	private final Map<java.util.UUID, Map<MinecraftProfileTexture.Type, MinecraftProfileTexture>> stored = new HashMap<>();

	public Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> func_152788_a(GameProfile profile) {
		Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> m = profile.getId() == null ? null : stored.get(profile.getId());
		return m == null ? new HashMap<>() : new HashMap<>(m);
	}
	public void store(java.util.UUID id, MinecraftProfileTexture.Type type, MinecraftProfileTexture texture) { stored.computeIfAbsent(id, k -> new HashMap<>()).put(type, texture); }
	public ResourceLocation func_152792_a(MinecraftProfileTexture texture, MinecraftProfileTexture.Type type) {
		return new ResourceLocation("skins/" + Integer.toHexString(texture.getUrl().hashCode()));
	}
	/** Loads the profile's textures, telling the callback about each known one. */
	public void func_152790_a(GameProfile profile, ISkinAvailableCallback callback, boolean requireSecure) {
		for (Map.Entry<MinecraftProfileTexture.Type, MinecraftProfileTexture> e : func_152788_a(profile).entrySet())
			callback.onSkinTextureAvailable(e.getKey(), func_152792_a(e.getValue(), e.getKey()), e.getValue());
	}

	public interface ISkinAvailableCallback {
		void onSkinTextureAvailable(MinecraftProfileTexture.Type type, ResourceLocation location, MinecraftProfileTexture texture);
	}
}
