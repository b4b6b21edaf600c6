// Stand-in for Minecraft (host, not rebuilt): net.minecraft.command.arguments.EntitySelector, only the members the mod calls.
package net.minecraft.command.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.command.CommandSource;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.server.ServerWorld;

/** A parsed target: a player name, a UUID, or a selector (@p @a @r @s @e with name, type, distance, limit and sort options). */
public class EntitySelector {
	static final SimpleCommandExceptionType TOO_MANY_ENTITIES = new SimpleCommandExceptionType(new LiteralMessage("Only one entity is allowed, but the provided selector allows more than one"));
	static final SimpleCommandExceptionType TOO_MANY_PLAYERS = new SimpleCommandExceptionType(new LiteralMessage("Only one player is allowed, but the provided selector allows more than one"));
	static final SimpleCommandExceptionType ONLY_PLAYERS = new SimpleCommandExceptionType(new LiteralMessage("Only players may be affected by this command, but the provided selector includes entities"));
	static final SimpleCommandExceptionType NO_ENTITY = new SimpleCommandExceptionType(new LiteralMessage("No entity was found"));
	static final SimpleCommandExceptionType NO_PLAYER = new SimpleCommandExceptionType(new LiteralMessage("No player was found"));

	enum Sort { ARBITRARY, NEAREST, FURTHEST, RANDOM }

	final int limit;
	final boolean includesEntities, self;
	final Sort sort;
	@Nullable final String name;
	@Nullable final UUID uuid;
	@Nullable final ResourceLocation type;
	final double minDistance, maxDistance;

	EntitySelector(int limit, boolean includesEntities, boolean self, Sort sort, @Nullable String name, @Nullable UUID uuid, @Nullable ResourceLocation type, double minDistance, double maxDistance) {
		this.limit = limit; this.includesEntities = includesEntities; this.self = self; this.sort = sort; this.name = name; this.uuid = uuid;
		this.type = type; this.minDistance = minDistance; this.maxDistance = maxDistance;
	}


	/** The matching entities, sorted and limited. */
	public List<? extends Entity> func_197341_b(CommandSource source) throws CommandSyntaxException {
		// This stub checks no permission, so any source may run a selector. Minecraft throws a
		// "selector not allowed" error when a source below permission level 2 uses one.
		List<Entity> found = new ArrayList<>();
		if (self) {
			if (source.func_197022_f() != null) found.add(source.func_197022_f());
		} else if (uuid != null) {
			for (ServerWorld w : source.func_197028_i().func_212370_w()) { Entity e = w.func_217461_a(uuid); if (e != null) { found.add(e); break; } }
		} else if (!includesEntities) {
			found.addAll(source.func_197028_i().func_184103_al().func_181057_v());
		} else {
			for (ServerWorld w : source.func_197028_i().func_212370_w()) for (Entity e : w.func_241136_z_()) found.add(e);
		}
		Vector3d at = source.func_197036_d();
		found.removeIf(e -> !matches(e, at));
		switch (sort) {
			case NEAREST: found.sort(Comparator.comparingDouble(e -> e.func_213303_ch().func_72436_e(at))); break;
			case FURTHEST: found.sort(Comparator.comparingDouble(e -> -e.func_213303_ch().func_72436_e(at))); break;
			case RANDOM: Collections.shuffle(found, new Random()); break;
			default:
		}
		return found.size() > limit ? new ArrayList<>(found.subList(0, limit)) : found;
	}
	private boolean matches(Entity e, Vector3d at) {
		if (!e.func_70089_S() && !(e instanceof PlayerEntity)) return false;
		if (!includesEntities && !(e instanceof PlayerEntity)) return false;
		// Names are compared case-sensitively in this stub. Minecraft looks up a bare player name
		// ignoring case.
		if (name != null && !name.equals(nameOf(e))) return false;
		if (type != null && !type.equals(e.func_200600_R().getRegistryName())) return false;
		double d = Math.sqrt(e.func_213303_ch().func_72436_e(at));
		return d >= minDistance && d <= maxDistance;
	}
	static String nameOf(Entity e) {
		if (e instanceof PlayerEntity) return ((PlayerEntity) e).func_146103_bH().getName();
		ITextComponent n = e.func_200200_C_();
		return n == null ? "" : n.getString();
	}
	public List<ServerPlayerEntity> func_197342_d(CommandSource source) throws CommandSyntaxException {
		List<ServerPlayerEntity> out = new ArrayList<>();
		for (Entity e : func_197341_b(source)) if (e instanceof ServerPlayerEntity) out.add((ServerPlayerEntity) e);
		return out;
	}
	public ServerPlayerEntity func_197347_c(CommandSource source) throws CommandSyntaxException {
		List<ServerPlayerEntity> list = func_197342_d(source);
		if (list.size() != 1) throw NO_PLAYER.create();
		return list.get(0);
	}
}
