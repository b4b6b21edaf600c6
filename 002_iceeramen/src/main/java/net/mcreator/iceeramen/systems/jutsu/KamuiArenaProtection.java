/*
 * Guards the Kamui arena with highest-priority Forge handlers. Breaking, placing and bucket use on
 * arena blocks are canceled unless the acting entity passes isBuilder. Explosions have arena
 * positions filtered out of their block list, and falls and spawner-less spawns inside the arena
 * are stopped. Every positional test goes through KamuiArenaLayout.isInsideArena: blocks are
 * tested at their centre via isArenaBlock, and entities at their own coordinates. Server players
 * inside Kamui are kept from changing dimension unless KamuiSpace reports an internal teleport.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceResult;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingSpawnEvent;
import net.minecraftforge.event.entity.player.FillBucketEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.event.world.ExplosionEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class KamuiArenaProtection {
    private KamuiArenaProtection() {}

    /**
     * Tests the block's centre, so pos (10, 64, -3) is checked at (10.5, 64.5, -2.5). A null
     * position yields false, so an event without a position is never canceled here.
     */
    static boolean isArenaBlock(BlockPos pos) {
        return pos != null && KamuiArenaLayout.isInsideArena(
                pos.func_177958_n() + 0.5D, pos.func_177956_o() + 0.5D, pos.func_177952_p() + 0.5D);
    }

    /**
     * Only a PlayerEntity for which func_184812_l_ holds qualifies. Any other entity, including
     * null, is not a builder, so a break or placement in the arena by a non-player or unknown
     * entity is canceled.
     */
    private static boolean isBuilder(Entity entity) {
        return entity instanceof PlayerEntity && ((PlayerEntity) entity).func_184812_l_();
    }

    // Arena blocks cannot be broken or placed except by creative-mode builders,
    // who keep editing access for arena maintenance.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (isArenaBlock(event.getPos()) && !isBuilder(event.getPlayer())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (isArenaBlock(event.getPos()) && !isBuilder(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBucket(FillBucketEvent event) {
        // Only block hits count. The result must be a BlockRayTraceResult and its type must also
        // be BLOCK, because a block-typed result can still report a miss.
        RayTraceResult target = event.getTarget();
        // Non-builders cannot use buckets on arena blocks.
        if (target instanceof BlockRayTraceResult && target.func_216346_c() == RayTraceResult.Type.BLOCK
                && isArenaBlock(((BlockRayTraceResult) target).func_216350_a())
                && !isBuilder(event.getPlayer())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDetonate(ExplosionEvent.Detonate event) {
        // Arena positions are removed from the explosion's affected blocks.
        event.getAffectedBlocks().removeIf(KamuiArenaProtection::isArenaBlock);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFall(LivingFallEvent event) {
        Entity entity = event.getEntityLiving();
        // The check is skipped when field_72995_K is set, and it applies to any living entity
        // standing inside the arena, whatever the height of the fall.
        if (entity != null && !entity.field_70170_p.field_72995_K
                && KamuiArenaLayout.isInsideArena(entity.func_226277_ct_(), entity.func_226278_cu_(), entity.func_226281_cx_()))
            event.setCanceled(true);
    }

    // Spawns without a spawner are denied inside the arena.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onCheckSpawn(LivingSpawnEvent.CheckSpawn event) {
        if (event.getSpawner() == null
                && KamuiArenaLayout.isInsideArena(event.getX(), event.getY(), event.getZ()))
            event.setResult(Event.Result.DENY);
    }

    // Players in Kamui cannot change dimension, except through the internal
    // Kamui teleport.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTravel(EntityTravelToDimensionEvent event) {
        Entity entity = event.getEntity();
        // Non-players and players outside Kamui travel freely. The cancel is also skipped while
        // KamuiSpace.isInternalTeleport() is true.
        if (entity instanceof ServerPlayerEntity && KamuiSpace.isInKamui(entity) && !KamuiSpace.isInternalTeleport())
            event.setCanceled(true);
    }
}
