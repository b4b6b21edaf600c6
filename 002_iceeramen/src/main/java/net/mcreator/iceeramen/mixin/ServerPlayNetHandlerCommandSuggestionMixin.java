/*
 * Intercepts processTabComplete so that command text IceeramenCommandSuggestionPolicy selects is
 * completed by the server's own CommandDispatcher and answered with an STabCompletePacket. The
 * hook skips the handler's usual completion only after that reply is queued. Other text, a null
 * server or player, or a failed func_211513_k check all fall through to the unmodified
 * processTabComplete.
 */
package net.mcreator.iceeramen.mixin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.StringReader;

import net.mcreator.iceeramen.command.IceeramenCommandSuggestionPolicy;
import net.minecraft.command.CommandSource;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketThreadUtil;
import net.minecraft.network.play.ServerPlayNetHandler;
import net.minecraft.network.play.client.CTabCompletePacket;
import net.minecraft.network.play.server.STabCompletePacket;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayNetHandler.class)
public abstract class ServerPlayNetHandlerCommandSuggestionMixin {
	/**
	 * Level passed to func_211513_k. When that call returns false, the hook returns without
	 * cancelling, so the normal completion path handles the packet.
	 */
	private static final int PRIVILEGED_PERMISSION_LEVEL = 2;
	@Shadow
	@Final
	private MinecraftServer field_147367_d;
	@Shadow
	public ServerPlayerEntity field_147369_b;

	@Shadow
	public abstract void func_147359_a(IPacket<?> packet);

	@Inject(method = "processTabComplete", at = @At("HEAD"), cancellable = true)
	private void iceeramen$completeProgressionAdminCommand(CTabCompletePacket packet, CallbackInfo callback) {
		if (this.field_147367_d == null || this.field_147369_b == null
				|| !IceeramenCommandSuggestionPolicy.shouldUseProgressionAdminDispatcher(packet.func_197707_b())) {
			return;
		}
		// Runs before any dispatcher work, so the rest of the hook runs under whatever thread
		// handling func_218796_a applies for this packet and the player's world.
		PacketThreadUtil.func_218796_a(packet, (ServerPlayNetHandler) (Object) this, this.field_147369_b.func_71121_q());
		if (!this.field_147369_b.func_211513_k(PRIVILEGED_PERMISSION_LEVEL)) {
			return;
		}
		// The reader comes from the policy rather than from wrapping the packet text directly, so
		// any change the policy makes to the text applies before parsing.
		StringReader reader = IceeramenCommandSuggestionPolicy
				.createDispatcherReader(packet.func_197707_b());
		CommandDispatcher<CommandSource> dispatcher = this.field_147367_d.func_195571_aL().func_197054_a();
		ParseResults<CommandSource> parsed = dispatcher.parse(reader, this.field_147369_b.func_195051_bN());
		// Suggestions resolve asynchronously, and the reply reuses the packet's func_197709_a
		// value. cancel() runs at once, not when the future completes, so the original completion
		// never runs for this packet.
		dispatcher.getCompletionSuggestions(parsed)
				.thenAccept(suggestions -> this.func_147359_a(
						new STabCompletePacket(packet.func_197709_a(), suggestions)));
		callback.cancel();
	}
}
