/*
 * Forge event handlers, all at highest priority, that cancel or strip block changes touching a
 * protected position and deny spawns made without a spawner there. Every handler funnels into
 * isProtected, which checks server-side overworld positions against each loaded definition's
 * contains test and the world's build status for that definition. Most player-driven handlers
 * first exempt players that pass the isBuilder test; the explosion, mob-grief and piston handlers
 * apply no exemption.
 */
package net.mcreator.iceeramen.systems.dungeons;

import net.minecraft.block.PistonBlockStructureHelper;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.Items;
import net.minecraft.util.Direction;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.world.IWorld;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingDestroyBlockEvent;
import net.minecraftforge.event.entity.living.LivingSpawnEvent;
import net.minecraftforge.event.entity.player.FillBucketEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.event.world.ExplosionEvent;
import net.minecraftforge.event.world.PistonEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Protection for built dungeons: any block position inside the footprint of a definition whose
 * status in this world is neither NONE nor BLOCKED denies break/place/liquid/ignite/explosion/
 * mob-grief/piston paths for everyone except creative players, and denies natural spawns there.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class DungeonProtection
{
	private DungeonProtection() {}

	public static boolean isProtected(IWorld world, BlockPos pos)
	{
		// Client worlds and null positions are never protected.
		if (!(world instanceof ServerWorld) || pos == null) return false;
		// only the overworld is checked
		if (((ServerWorld) world).func_234923_W_() != World.field_234918_g_) return false;
		ServerWorld sw = (ServerWorld) world;
		// The first definition whose footprint holds the position decides the result; any later,
		// overlapping definition is not consulted.
		for (DungeonDefinition def : DungeonBuilder.definitions().values())
		{
			if (def.contains(pos))
			{
				DungeonBuilder.Status s = DungeonBuilder.status(sw, def.id);
				return s != DungeonBuilder.Status.NONE && s != DungeonBuilder.Status.BLOCKED;
			}
		}
		return false;
	}

	private static boolean isBuilder(Entity e)
	{
		// Null and non-player entities are never exempt, so events without a player, such as
		// dispensers placing blocks, are still checked.
		return e instanceof PlayerEntity && ((PlayerEntity) e).func_184812_l_();
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onBreak(BlockEvent.BreakEvent event)
	{
		if (!isBuilder(event.getPlayer()) && isProtected(event.getWorld(), event.getPos()))
			event.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onPlace(BlockEvent.EntityPlaceEvent event)
	{
		if (!isBuilder(event.getEntity()) && isProtected(event.getWorld(), event.getPos()))
			event.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onMultiPlace(BlockEvent.EntityMultiPlaceEvent event)
	{
		if (!isBuilder(event.getEntity()) && isProtected(event.getWorld(), event.getPos()))
			event.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onBucket(FillBucketEvent event)
	{
		RayTraceResult target = event.getTarget();
		if (!(target instanceof BlockRayTraceResult)) return;
		// Only block hits by non-exempt players are checked.
		if (target.func_216346_c() != RayTraceResult.Type.BLOCK || isBuilder(event.getPlayer())) return;
		BlockPos hit = ((BlockRayTraceResult) target).func_216350_a();
		// Both the hit block and its neighbour on the hit face are tested, since a bucket acts on
		// either the block itself or the space in front of it.
		if (isProtected(event.getWorld(), hit)
			|| isProtected(event.getWorld(), hit.func_177972_a(((BlockRayTraceResult) target).func_216354_b())))
			event.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onIgnite(PlayerInteractEvent.RightClickBlock event)
	{
		Item held = event.getItemStack().func_77973_b();
		// Only the two listed held items are handled; any other right-click passes through.
		if (held != Items.field_151033_d && held != Items.field_151059_bz) return;
		if (isBuilder(event.getPlayer())) return;
		// The tested position is the block next to the clicked face, falling back to the block
		// above when no face is given.
		BlockPos target = event.getPos().func_177972_a(
			event.getFace() == null ? Direction.UP : event.getFace());
		if (isProtected(event.getWorld(), target)) event.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onDetonate(ExplosionEvent.Detonate event)
	{
		// The explosion still goes off, but protected positions are dropped from its list so those
		// blocks stay intact.
		event.getAffectedBlocks().removeIf(p -> isProtected(event.getWorld(), p));
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onMobGrief(LivingDestroyBlockEvent event)
	{
		// The world is taken from the entity, as this event carries no world of its own.
		if (isProtected(event.getEntityLiving().field_70170_p, event.getPos()))
			event.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onPiston(PistonEvent.Pre event)
	{
		BlockPos face = event.getFaceOffsetPos();
		// cancel if the piston, the block in front of it or the one beyond is protected
		if (isProtected(event.getWorld(), event.getPos())
			|| isProtected(event.getWorld(), face)
			|| isProtected(event.getWorld(), face.func_177972_a(event.getDirection())))
		{
			event.setCanceled(true);
			return;
		}
		// cancel if any moved block starts or ends in a protected position, or any destroyed block is protected
		PistonBlockStructureHelper helper = event.getStructureHelper();
		// When there is no structure helper or its check returns false, only the three tests above
		// apply.
		if (helper == null || !helper.func_177253_a()) return;
		// Extending pushes blocks along the piston's direction and retracting pulls them the
		// opposite way, so each moved block's destination is its position offset by this
		// direction.
		Direction move = event.getPistonMoveType().isExtend ? event.getDirection() : event.getDirection().func_176734_d();
		for (BlockPos p : helper.func_177254_c())
		{
			if (isProtected(event.getWorld(), p) || isProtected(event.getWorld(), p.func_177972_a(move)))
			{
				event.setCanceled(true);
				return;
			}
		}
		// Blocks that the move would destroy are checked at their current position only.
		for (BlockPos p : helper.func_177252_d())
		{
			if (isProtected(event.getWorld(), p))
			{
				event.setCanceled(true);
				return;
			}
		}
	}

	/** Denies spawns without a spawner inside a protected footprint. */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onCheckSpawn(LivingSpawnEvent.CheckSpawn event)
	{
		if (event.getSpawner() != null || !(event.getWorld() instanceof ServerWorld)) return;
		// The spawn coordinates are reduced to the block that contains them.
		BlockPos at = new BlockPos(event.getX(), event.getY(), event.getZ());
		// The spawn is denied through the event result, not by cancelling the event.
		if (isProtected(event.getWorld(), at)) event.setResult(Event.Result.DENY);
	}
}
