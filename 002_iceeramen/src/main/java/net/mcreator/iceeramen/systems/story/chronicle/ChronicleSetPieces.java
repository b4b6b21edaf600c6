package net.mcreator.iceeramen.systems.story.chronicle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.story.setpieces.StorySetPieces;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

/**
 * The setPiece hook: starts a live set piece for the step and keeps it running until the story
 * reaches its {@code until} step.
 *
 * The hook records each placement in the active adventure's state; {@link #upkeep} then stops
 * finished pieces and starts or restarts the others.
 *
 * Params: {@code kind} (required, a {@link net.mcreator.iceeramen.systems.story.setpieces.StorySetPieceSpec.Kind} id),
 * {@code place} (optional, default the step's own point), {@code until} (optional, a step id — the
 * piece is stopped when the story reaches it), {@code spec} (optional object, handed to the piece
 * at start).
 */
public final class ChronicleSetPieces implements ChronicleHooks.Hook
{
	static final String KEY = "setpieces";

	/** A piece is started only while the player is within this distance of it. */
	static final double START_RANGE = 128;

	/** Live pieces in memory, per player: entry name -> running piece id. */
	private static final java.util.Map<java.util.UUID, java.util.Map<String, java.util.UUID>> LIVE = new java.util.HashMap<>();

	@Override
	public java.util.List<String> validate(JsonObject params)
	{
		java.util.List<String> problems = new java.util.ArrayList<>();
		// A non-primitive kind is rejected before getAsString, which would throw on an object or
		// array.
		if(!params.has("kind") || !params.get("kind").isJsonPrimitive())
			problems.add("kind is required");
		else if(net.mcreator.iceeramen.systems.story.setpieces.StorySetPieceSpec.Kind.byId(params.get("kind").getAsString()) == null)
			problems.add("unknown set piece kind " + params.get("kind").getAsString());
		// Key checks still run when kind is bad, so all problems are reported at once.
		for(java.util.Map.Entry<String, JsonElement> e : params.entrySet())
			if(!e.getKey().equals("kind") && !e.getKey().equals("place") && !e.getKey().equals("until")
					&& !e.getKey().equals("spec"))
				problems.add("unknown key " + e.getKey() + " (allowed: kind, place, until, spec)");
		if(params.has("spec"))
			if(!params.get("spec").isJsonObject())
				problems.add("spec must be an object");
			else
				try
				{
					// The spec arrives as JSON but is read as NBT text at start, so it is parsed
					// here only to catch text that will not convert.
					net.minecraft.nbt.JsonToNBT.func_180713_a(params.get("spec").toString());
				}
				catch(Exception e)
				{
					problems.add("spec is not valid: " + e.getMessage());
				}
		return problems;
	}

	@Nullable
	@Override
	public String tick(ChronicleHooks.Context ctx)
	{
		// An unresolvable place falls back to the step's own point; only when both are missing
		// does the hook finish without recording anything.
		ChronicleSites.Point at = ctx.params.has("place") ? ctx.place(ctx.params.get("place").getAsString()) : ctx.point;
		if(at == null)
			at = ctx.point;
		if(at == null)
			return "+"; // no place at all
		// Record the placement, named by the step id.
		CompoundNBT placed = new CompoundNBT();
		placed.func_74778_a("name", ctx.step.id);
		placed.func_74778_a("kind", ctx.params.get("kind").getAsString());
		// The +0.5 on x and z puts the piece at the block centre, while y is kept as the block's
		// floor.
		placed.func_74780_a("x", at.x + 0.5);
		placed.func_74780_a("y", at.y);
		placed.func_74780_a("z", at.z + 0.5);
		if(ctx.params.has("until"))
			placed.func_74778_a("until", ctx.params.get("until").getAsString());
		if(ctx.params.has("spec"))
			placed.func_74778_a("spec", ctx.params.get("spec").toString());
		CompoundNBT st = ChronicleState.peek(ctx.player);
		CompoundNBT active = st == null ? null : ChronicleState.active(st);
		// Without an active adventure nothing is recorded and no piece starts, yet the step still
		// reports "+" so the story is not held up.
		if(active == null)
			return "+";
		net.minecraft.nbt.ListNBT list = active.func_150295_c(KEY, 10);
		// Replace same-name entries so a re-entered step never doubles its piece.
		for(int i = list.size() - 1; i >= 0; i--)
			if(ctx.step.id.equals(list.func_150305_b(i).func_74779_i("name")))
				list.remove(i);
		list.add(placed);
		// The list is written back because a missing key yields a detached empty list, and edits
		// to it would otherwise be lost.
		active.func_218657_a(KEY, list);
		ensure(ctx.player, active, placed);
		return "+";
	}

	/** Upkeep: stop pieces whose {@code until} is the current step, and start or restart the rest
	 * so a vanished or never-started piece is restored. */
	static void upkeep(ServerPlayerEntity player)
	{
		CompoundNBT st = ChronicleState.peek(player);
		CompoundNBT active = st == null ? null : ChronicleState.active(st);
		net.minecraft.nbt.ListNBT list = active == null ? new net.minecraft.nbt.ListNBT()
				: active.func_150295_c(KEY, 10);
		java.util.Map<String, java.util.UUID> live = LIVE.get(player.func_110124_au());
		// The active state is null only when the list is empty, so this early return also keeps
		// the step lookup below from reading a null compound.
		if(list.isEmpty())
		{
			// No placements left: anything still running can only be stopped via the memory map.
			if(live != null)
				stopAll(player);
			return;
		}
		String step = active.func_74779_i("step");
		// Walk backwards so that removing an entry does not skip the one after it.
		for(int i = list.size() - 1; i >= 0; i--)
		{
			CompoundNBT p = list.func_150305_b(i);
			if(step.equals(p.func_74779_i("until")))
			{
				stop(player, p.func_74779_i("name"));
				list.remove(i);
				continue;
			}
			ensure(player, active, p);
		}
		active.func_218657_a(KEY, list);
	}

	/** Start the piece if it is not already alive and the player is in range. A failed start leaves
	 * no live entry, so the next upkeep retries. */
	private static void ensure(ServerPlayerEntity player, CompoundNBT active, CompoundNBT p)
	{
		if(!(player.field_70170_p instanceof ServerWorld))
			return;
		ServerWorld world = (ServerWorld) player.field_70170_p;
		java.util.Map<String, java.util.UUID> live = LIVE.computeIfAbsent(player.func_110124_au(), k -> new java.util.HashMap<>());
		java.util.UUID id = live.get(p.func_74779_i("name"));
		// A recorded id whose piece is no longer active falls through, so the piece is restarted.
		if(id != null && StorySetPieces.isActive(world, id))
			return;
		// Compares squared distances, e.g. 128 * 128 = 16384, which avoids a square root.
		if(player.func_70092_e(p.func_74769_h("x"), p.func_74769_h("y"), p.func_74769_h("z")) > START_RANGE * START_RANGE)
			return; // out of range: wait
		try
		{
			net.minecraft.nbt.CompoundNBT spec = p.func_74764_b("spec")
					? net.minecraft.nbt.JsonToNBT.func_180713_a(p.func_74779_i("spec")) : null;
			java.util.UUID placed = StorySetPieces.start(world, player.func_110124_au(),
					ChronicleActors.squad(player), p.func_74779_i("kind"),
					new Vector3d(p.func_74769_h("x"), p.func_74769_h("y"), p.func_74769_h("z")), spec);
			// This replaces any stale id recorded for the same name.
			live.put(p.func_74779_i("name"), placed);
			// Clearing the key means a later failure of this piece is warned about again.
			WARNED.remove(player.func_110124_au() + ":" + p.func_74779_i("name"));
		}
		catch(Exception e)
		{
			// Warn once per piece until it starts.
			if(WARNED.add(player.func_110124_au() + ":" + p.func_74779_i("name")))
				net.mcreator.iceeramen.IceeramenMod.LOGGER.warn("Chronicle set piece {} for {} could not start: {}",
						p.func_74779_i("kind"), player.func_195047_I_(), e.getMessage());
		}
	}

	private static void stop(ServerPlayerEntity player, String name)
	{
		java.util.Map<String, java.util.UUID> live = LIVE.get(player.func_110124_au());
		// The memory entry is dropped even when the player is not in a server world.
		java.util.UUID id = live == null ? null : live.remove(name);
		if(id != null && player.field_70170_p instanceof ServerWorld)
			StorySetPieces.stop((ServerWorld) player.field_70170_p, id);
	}

	/** Stop every piece of this player and forget them in memory. */
	static void stopAll(ServerPlayerEntity player)
	{
		LIVE.remove(player.func_110124_au());
		WARNED.removeIf(k -> k.startsWith(player.func_110124_au() + ":"));
		if(player.func_184102_h() != null)
			StorySetPieces.stopAll(player.func_184102_h(), player.func_110124_au());
	}

	/** How many of this player's pieces are still alive. */
	static int liveCount(ServerPlayerEntity player)
	{
		java.util.Map<String, java.util.UUID> live = LIVE.get(player.func_110124_au());
		// This reports 0 outside a server world even if entries are remembered.
		if(live == null || !(player.field_70170_p instanceof ServerWorld))
			return 0;
		int n = 0;
		for(java.util.UUID id : live.values())
			if(StorySetPieces.isActive((ServerWorld) player.field_70170_p, id))
				n++;
		return n;
	}

	/** Warn-once keys, cleared when the piece starts. */
	private static final java.util.Set<String> WARNED = new java.util.HashSet<>();
}
