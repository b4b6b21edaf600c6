// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.resources.DefaultPlayerSkin, only the members the mod calls.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.util.ResourceLocation;

/** The default skins: Steve (wide arms) or Alex (slim arms), picked from the player id. */
public class DefaultPlayerSkin {
	private static final ResourceLocation STEVE = new ResourceLocation("textures/entity/steve.png");
	private static final ResourceLocation ALEX = new ResourceLocation("textures/entity/alex.png");

	public static ResourceLocation func_177335_a() { return STEVE; }
	public static ResourceLocation func_177334_a(UUID id) { return slim(id) ? ALEX : STEVE; }
	public static String func_177332_b(UUID id) { return slim(id) ? "slim" : "default"; }
	private static boolean slim(UUID id) { return (id.hashCode() & 1) == 1; }
}
