// Stand-in for Minecraft (host, not rebuilt): net.minecraft.server.management.PlayerProfileCache, only the members the mod calls.
package net.minecraft.server.management;

import com.mojang.authlib.GameProfile;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import javax.annotation.Nullable;

/** Profiles seen by this server, by UUID and (case-insensitive) name. */
public class PlayerProfileCache {
	private final Map<UUID, GameProfile> byId = new LinkedHashMap<>();
	private final Map<String, GameProfile> byName = new LinkedHashMap<>();

	public void func_152649_a(GameProfile profile) {
		if (profile.getId() != null) byId.put(profile.getId(), profile);
		if (profile.getName() != null) byName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
	}
	@Nullable public GameProfile func_152652_a(UUID id) { return byId.get(id); }
	@Nullable public GameProfile func_152655_a(String name) { return name == null ? null : byName.get(name.toLowerCase(Locale.ROOT)); }
}
