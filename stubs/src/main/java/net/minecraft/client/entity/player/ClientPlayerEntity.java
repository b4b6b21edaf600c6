// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.entity.player.ClientPlayerEntity, only the members the mod calls.
package net.minecraft.client.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.play.ClientPlayNetHandler;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.util.MovementInput;

/** The local player: its connection and movement input. */
public class ClientPlayerEntity extends AbstractClientPlayerEntity {
	public final ClientPlayNetHandler field_71174_a;
	public MovementInput field_71158_b = new MovementInput();
	protected final Minecraft field_71159_c;
	/** Whether the client shows the player crouching. */
	private boolean field_239203_ch_;

	public ClientPlayerEntity(Minecraft minecraft, ClientWorld world, ClientPlayNetHandler connection, GameProfile profile) {
		super(world, profile);
		this.field_71159_c = minecraft;
		this.field_71174_a = connection;
	}
	@Override public boolean func_213453_ef() { return field_239203_ch_; }
	public ClientPlayNetHandler getConnection() { return field_71174_a; }
}
