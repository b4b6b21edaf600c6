// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.player.ServerPlayerEntity, only the members the mod calls.
package net.minecraft.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.network.play.ServerPlayNetHandler;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.PlayerInteractionManager;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.GameType;
import net.minecraft.world.server.ServerWorld;

/**
 * A server-side player whose game mode comes from its interaction manager and whose world and
 * position are set directly.
 */
public class ServerPlayerEntity extends PlayerEntity {
	public final MinecraftServer field_71133_b;
	public final PlayerInteractionManager field_71134_c;
	public ServerPlayNetHandler field_71135_a;

	public ServerPlayerEntity(MinecraftServer server, ServerWorld world, GameProfile profile, PlayerInteractionManager interactionManager) {
		super(world, null, 0.0F, profile);
		this.field_71133_b = server;
		this.field_71134_c = interactionManager;
	}
	public ServerPlayerEntity(MinecraftServer server, ServerWorld world, GameProfile profile) { this(server, world, profile, new PlayerInteractionManager(world)); }

	@Override public MinecraftServer func_184102_h() { return field_71133_b; }
	public ServerWorld func_71121_q() { return (ServerWorld) field_70170_p; }
	/**
	 * Only sets world and position; the host also handles a change of world and informs the
	 * client.
	 */
	public void func_200619_a(ServerWorld world, double x, double y, double z, float yaw, float pitch) {
		this.field_70170_p = world;
		func_70012_b(x, y, z, yaw, pitch);
	}
	/** As the host's player file: the player's dimension (its world's key) is saved with it and read back as the server's world of that key. */
	@Override protected void func_213281_b(net.minecraft.nbt.CompoundNBT compound) {
		super.func_213281_b(compound);
		compound.func_74778_a("Dimension", field_70170_p.func_234923_W_().func_240901_a_().toString());
	}
	@Override protected void func_70037_a(net.minecraft.nbt.CompoundNBT compound) {
		super.func_70037_a(compound);
		ServerWorld world = field_71133_b.func_71218_a(net.minecraft.util.RegistryKey.func_240903_a_(net.minecraft.util.registry.Registry.field_239699_ae_,
				new net.minecraft.util.ResourceLocation(compound.func_74779_i("Dimension"))));
		if (world != null) field_70170_p = world;
	}
	@Override public boolean func_175149_v() { return field_71134_c != null && field_71134_c.func_73081_b() == GameType.SPECTATOR; }
	@Override public boolean func_184812_l_() { return field_71134_c != null && field_71134_c.func_73081_b() == GameType.CREATIVE; }
	/**
	 * Messages are dropped here; the host sends them to the player's client.
	 */
	@Override public void func_145747_a(ITextComponent message, UUID sender) {}
	@Override public void func_146105_b(ITextComponent message, boolean actionBar) {}

	// more members the mod calls
	private boolean disconnected;
	public boolean func_193105_t() { return disconnected; }
	public void func_71120_a(net.minecraft.inventory.container.Container container) {}
	public void func_71113_k() {}
	public void refreshTabListName() {}
	@Override public boolean func_195039_a() { return true; }
	public void func_200618_a(net.minecraft.command.arguments.EntityAnchorArgument.Type from, net.minecraft.entity.Entity target, net.minecraft.command.arguments.EntityAnchorArgument.Type to) {
		func_200602_a(from, to == net.minecraft.command.arguments.EntityAnchorArgument.Type.EYES ? new net.minecraft.util.math.vector.Vector3d(target.func_226277_ct_(), target.func_226280_cw_(), target.func_226281_cx_()) : target.func_213303_ch());
	}
}
