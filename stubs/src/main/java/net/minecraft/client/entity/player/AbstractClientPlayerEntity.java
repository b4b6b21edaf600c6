// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.entity.player.AbstractClientPlayerEntity, only the members the mod calls.
package net.minecraft.client.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.network.play.NetworkPlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;

/** A player as the client sees it: its skin and game mode come from its player info. */
public abstract class AbstractClientPlayerEntity extends net.minecraft.entity.player.PlayerEntity {
	public final ClientWorld field_213837_d;
	private NetworkPlayerInfo field_175157_a;

	public AbstractClientPlayerEntity(ClientWorld world, GameProfile profile) {
		super(world, new BlockPos(0, 0, 0), 0.0F, profile);
		this.field_213837_d = world;
	}

	public NetworkPlayerInfo func_175155_b() { return field_175157_a; }
	public void setPlayerInfo(NetworkPlayerInfo info) { field_175157_a = info; }
	public boolean func_152122_n() { return field_175157_a != null; }
	@Override public boolean func_175149_v() { return field_175157_a != null && field_175157_a.func_178848_b() == GameType.SPECTATOR; }
	@Override public boolean func_184812_l_() { return field_175157_a != null && field_175157_a.func_178848_b() == GameType.CREATIVE; }
	public boolean func_152123_o() { return field_175157_a != null && field_175157_a.func_178856_e(); }
	/** The skin: the player info's, else the default skin for the player's id. */
	public ResourceLocation func_110306_p() { return field_175157_a == null ? DefaultPlayerSkin.func_177334_a(func_110124_au()) : field_175157_a.func_178837_g(); }
	/** The arm model: "default" or "slim". */
	public String func_175154_l() { return field_175157_a == null ? DefaultPlayerSkin.func_177332_b(func_110124_au()) : field_175157_a.func_178851_f(); }
}
