// Stand-in for Minecraft (host, not rebuilt): net.minecraft.command.CommandSource, only the members the mod calls.
package net.minecraft.command;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Util;
import net.minecraft.util.math.vector.Vector2f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.server.ServerWorld;

/** Who runs a command, where, with what permission level; feedback and errors go to the source's receiver. */
public class CommandSource implements ISuggestionProvider {
	private static final SimpleCommandExceptionType REQUIRES_PLAYER = new SimpleCommandExceptionType(new LiteralMessage("You need to be a player to run this command here"));
	private final ICommandSource source;
	private final Vector3d pos;
	private final Vector2f rotation;
	private final ServerWorld world;
	private final int permissionLevel;
	private final String name;
	private final ITextComponent displayName;
	private final MinecraftServer server;
	private final boolean feedbackDisabled;
	@Nullable private final Entity entity;

	public CommandSource(ICommandSource source, Vector3d pos, Vector2f rotation, ServerWorld world, int permissionLevel, String name, ITextComponent displayName, MinecraftServer server, @Nullable Entity entity) {
		this(source, pos, rotation, world, permissionLevel, name, displayName, server, entity, false);
	}
	protected CommandSource(ICommandSource source, Vector3d pos, Vector2f rotation, ServerWorld world, int permissionLevel, String name, ITextComponent displayName, MinecraftServer server, @Nullable Entity entity, boolean feedbackDisabled) {
		this.source = source; this.pos = pos; this.rotation = rotation; this.world = world; this.permissionLevel = permissionLevel; this.name = name;
		this.displayName = displayName; this.server = server; this.entity = entity; this.feedbackDisabled = feedbackDisabled;
	}


	public String func_197037_c() { return name; }
	public boolean func_197034_c(int level) { return permissionLevel >= level; }
	public Vector3d func_197036_d() { return pos; }
	public ServerWorld func_197023_e() { return world; }
	public MinecraftServer func_197028_i() { return server; }
	@Nullable public Entity func_197022_f() { return entity; }
	public ServerPlayerEntity func_197035_h() throws CommandSyntaxException {
		if (!(entity instanceof ServerPlayerEntity)) throw REQUIRES_PLAYER.create();
		return (ServerPlayerEntity) entity;
	}

	/**
	 * In this stub allowLogging is ignored. In Minecraft, a true value also logs the feedback and
	 * relays it to operators when the source allows logging.
	 */
	public void func_197030_a(ITextComponent message, boolean allowLogging) {
		if (source.func_195039_a() && !feedbackDisabled) source.func_145747_a(message, Util.field_240973_b_);
	}
	public void func_197021_a(ITextComponent message) {
		if (source.func_195040_b() && !feedbackDisabled) source.func_145747_a(new StringTextComponent("").func_230529_a_(message).func_240699_a_(TextFormatting.RED), Util.field_240973_b_);
	}

	@Override public Collection<String> func_197011_j() {
		List<String> names = new ArrayList<>();
		for (ServerPlayerEntity p : server.func_184103_al().func_181057_v()) names.add(p.func_146103_bH().getName());
		return names;
	}
}
