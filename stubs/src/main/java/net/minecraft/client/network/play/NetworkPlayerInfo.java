// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.network.play.NetworkPlayerInfo, only the members the mod calls.
package net.minecraft.client.network.play;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.GameType;

/** A tab-list entry: profile, game mode, latency and skin. */
public class NetworkPlayerInfo {
	private final GameProfile field_178867_a;
	private GameType field_178866_b = GameType.SURVIVAL;
	private int field_178873_i;
	private ResourceLocation skin;
	private String field_178863_g;

	public NetworkPlayerInfo(GameProfile profile) { this.field_178867_a = profile; }
	public GameProfile func_178845_a() { return field_178867_a; }
	public GameType func_178848_b() { return field_178866_b; }
	public void func_178839_a(GameType type) { field_178866_b = type; }
	public int func_178853_c() { return field_178873_i; }
	public void func_178838_a(int latency) { field_178873_i = latency; }
	public boolean func_178856_e() { return false; }
	/**
	 * Nothing is fetched here. Until setSkin is called, the default for the profile id is
	 * returned, whereas Minecraft loads the profile's textures first.
	 */
	public String func_178851_f() { return field_178863_g == null ? DefaultPlayerSkin.func_177332_b(field_178867_a.getId()) : field_178863_g; }
	public ResourceLocation func_178837_g() { return skin == null ? DefaultPlayerSkin.func_177334_a(field_178867_a.getId()) : skin; }
	public void setSkin(ResourceLocation skin, String model) { this.skin = skin; this.field_178863_g = model; }
}
