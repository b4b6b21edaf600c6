package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.Direction;
import net.minecraft.util.RegistryKey;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppingEvent;

/**
 * Casts the C3 jutsu: the player holds an aim, then a statue is dropped from above onto the
 * aimed ground (or onto the hittable entity under the crosshair).
 *
 * <p>Releasing the aim drops it at once; holding it too long drops it automatically. NPCs drop
 * the statue directly at their target's feet.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ExplosionC3CastHelper {
    /**
     * Shown on the action bar when a drop misses: this one when nothing was struck within the
     * 40-block ray, the next when something was struck but no ground lies below it.
     */
    static final String OUT_OF_RANGE_MESSAGE = "C3: aim at the ground within 40 blocks.";
    static final String NO_GROUND_MESSAGE = "C3: there is no ground to drop it on there.";

    /** Players currently holding a C3 aim. */
    private static final Map<UUID, AimHold> AIMS = new HashMap<>();

    private ExplosionC3CastHelper() {
    }

    /** One active C3 aim hold. */
    private static final class AimHold {
        /**
         * The combat slot that started the hold. A release from any other slot leaves the hold
         * running, and the tick abandons the hold once this slot no longer holds explosion_c3.
         */
        final int slot;
        /**
         * The world's tick count when the hold began; the player tick subtracts it to measure how
         * long the aim has been held.
         */
        final long startTick;
        /**
         * Dimension at start; a tick seen in any other dimension abandons the hold.
         */
        final RegistryKey<World> dimension;

        AimHold(int slot, long startTick, RegistryKey<World> dimension) {
            this.slot = slot;
            this.startTick = startTick;
            this.dimension = dimension;
        }
    }

    /** Starts holding the C3 aim; the player tick drops it automatically once the hold limit is reached. */
    public static boolean startAim(JutsuCastContext context) {
        JutsuCastContext cast = JutsuCastContext.require(context, "C3 aim", "explosion_c3");
        ServerPlayerEntity player = cast.getPlayer();
        // A second start while a hold exists fails quietly, so it cannot restart the hold timer.
        if (AIMS.containsKey(player.func_110124_au())) {
            cast.suppressFailureMessage();
            return false;
        }
        if (!ExplosionCasts.canStart(player, "explosion_c3")
                || !ExplosionCasts.isOwnerAuthorized(player, player, "explosion_c3")) {
            return false;
        }
        // This must check the same 450 that drop checks and spends, or an affordable start could
        // end in an unaffordable drop.
        if (!JutsuCombatService.hasMoveChakra(player, 450.0D, "C3 affordability")) {
            return false;
        }
        AIMS.put(player.func_110124_au(), new AimHold(cast.getSlot(),
                player.field_70170_p.func_82737_E(), player.field_70170_p.func_234923_W_()));
        // Paired with the 2 that clearAim sends when the hold ends.
        IceeMenuNetwork.sendCombatSlotAnimation(player, cast.getSlot(), 1);
        return true;
    }

    /** Releasing the held slot drops immediately. */
    public static boolean releaseAim(JutsuCastContext context) {
        JutsuCastContext cast = JutsuCastContext.require(context, "C3 drop", "explosion_c3");
        AimHold hold = AIMS.get(cast.getPlayer().func_110124_au());
        if (hold == null || hold.slot != cast.getSlot()) {
            cast.suppressFailureMessage();
            return false;
        }
        return drop(cast);
    }

    public static boolean isAiming(@Nullable ServerPlayerEntity player) {
        return player != null && AIMS.containsKey(player.func_110124_au());
    }

    /** Abandons the aim without dropping. */
    public static void cancelAim(@Nullable ServerPlayerEntity player) {
        clearAim(player, true);
    }

    private static void clearAim(@Nullable ServerPlayerEntity player, boolean syncAnimation) {
        if (player == null) {
            return;
        }
        AimHold hold = AIMS.remove(player.func_110124_au());
        // Only a hold that really existed sends the end animation. Logout and clone pass false and
        // send nothing.
        if (hold != null && syncAnimation && !player.func_193105_t()) {
            IceeMenuNetwork.sendCombatSlotAnimation(player, hold.slot, 2);
        }
    }

    private static boolean drop(JutsuCastContext cast) {
        ServerPlayerEntity player = cast.getPlayer();
        // Clear the hold before validation so a failed drop never leaves the player stuck aiming.
        clearAim(player, true);
        // Rechecked because authority or chakra can change during a hold of up to 100 ticks.
        if (!ExplosionCasts.canStart(player, "explosion_c3")
                || !ExplosionCasts.isOwnerAuthorized(player, player, "explosion_c3")) {
            cast.suppressFailureMessage();
            return false;
        }
        if (!JutsuCombatService.hasMoveChakra(player, 450.0D, "C3 affordability")) {
            return false;
        }
        ServerWorld world = (ServerWorld) player.field_70170_p;
        ExplosionC3Rules.Aim aim = playerAim(player);
        if (!aim.isValid() || !world.func_175667_e(new BlockPos(aim.x, aim.y, aim.z))) {
            // Sky, or a hole, is a missed shot: no statue, no chakra, no cooldown.
            player.func_146105_b(new StringTextComponent(aim.inRange
                    ? NO_GROUND_MESSAGE : OUT_OF_RANGE_MESSAGE), true);
            cast.suppressFailureMessage();
            return false;
        }
        // The spawn comes before spending, so a statue the world refuses costs nothing.
        ExplosionC3StatueEntity statue = spawnAtGround(world, player, aim.x, aim.y, aim.z);
        if (statue == null) {
            return false;
        }
        // If spending fails, the statue just added is removed, so a failed payment leaves no
        // statue.
        if (!cast.spendChakra(450.0D)) {
            statue.func_70106_y();
            return false;
        }
        // 4800 ticks is 240 seconds at 20 ticks per second. Only a successful drop sets it; every
        // failure above returns first.
        cast.setCooldown(4800);
        return true;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Server END phase only. The isEmpty check skips the map lookup for every player while
        // nobody is aiming.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayerEntity) || AIMS.isEmpty()) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.player;
        AimHold hold = AIMS.get(player.func_110124_au());
        if (hold == null) {
            return;
        }
        if (!player.field_70170_p.func_234923_W_().equals(hold.dimension)
                || !"explosion_c3".equals(
                        ShinobiBuildSystem.getCombatSlot(player, hold.slot))
                || !ExplosionCasts.canStart(player, "explosion_c3")
                || !ExplosionCasts.isOwnerAuthorized(player, player, "explosion_c3")) {
            // Switched away / lost authority: abandon the hold without dropping.
            clearAim(player, true);
            return;
        }
        // True once 100 ticks (5 seconds) have passed since startAim. drop clears the hold first,
        // so this fires at most once per hold.
        if (ExplosionC3Rules.isAutoReleaseTick(player.field_70170_p.func_82737_E() - hold.startTick)) {
            // Hold limit reached: drop at the current aim.
            JutsuRequirement requirement = JutsuRequirementRegistry.get("explosion_c3");
            // With no requirement no cast context can be built, so the hold is abandoned instead
            // of being retried every tick.
            if (requirement == null) {
                clearAim(player, true);
                return;
            }
            drop(new JutsuCastContext(player, hold.slot, requirement));
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntityLiving() instanceof ServerPlayerEntity) {
            clearAim((ServerPlayerEntity) event.getEntityLiving(), true);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            clearAim((ServerPlayerEntity) event.getPlayer(), false);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            clearAim((ServerPlayerEntity) event.getPlayer(), true);
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayerEntity) {
            // A clone keeps the player's UUID, so clearing the original's hold means the new
            // player starts without one.
            clearAim((ServerPlayerEntity) event.getOriginal(), false);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(FMLServerStoppingEvent event) {
        // The map is static and would otherwise carry holds into a later server started in the
        // same JVM.
        AIMS.clear();
    }

    /**
     * Drops a C3 statue at the target's feet when the target is within 40 blocks
     * horizontally of the NPC.
     */
    public static boolean castNpc(ServerWorld world, ShinobiNpcEntity.CustomEntity npc,
            LivingEntity target) {
        // NPC path: both entities must be alive and in the given world. No chakra or cooldown is
        // handled here.
        if (world == null || npc == null || target == null
                || npc.field_70170_p != world || target.field_70170_p != world
                || !npc.func_70089_S() || !target.func_70089_S()) {
            return false;
        }
        Vector3d feet = target.func_213303_ch();
        double dx = feet.field_72450_a - npc.func_226277_ct_();
        double dz = feet.field_72449_c - npc.func_226281_cx_();
        // 1600 is 40 squared, giving a 40-block horizontal radius. The height difference is not
        // limited.
        if (dx * dx + dz * dz > 1600.0D) {
            return false;
        }
        return spawn(world, npc, feet) != null;
    }

    /**
     * The aim under the crosshair: a hittable entity, else the block the look ray
     * hits, else the end of the 40-block ray.
     */
    static ExplosionC3Rules.Aim playerAim(ServerPlayerEntity player) {
        LivingEntity entity = RinneganJutsuCastHelper.findLookTarget(player, 40.0D);
        // Entities the player may not hit are ignored, so the aim falls through to the blocks.
        if (entity != null && !ExplosionBlasts.canHit(player, entity)) {
            entity = null;
        }
        return resolveAim(player.field_70170_p, player, player.func_174824_e(1.0F),
                player.func_70040_Z(), entity);
    }

    /** Aiming core: entity wins, else the block it aims at, else the end of the ray. */
    public static ExplosionC3Rules.Aim resolveAim(World world, @Nullable Entity viewer,
            Vector3d eye, Vector3d look, @Nullable LivingEntity entity) {
        // A zero, tiny or non-finite look vector falls back to straight down, so the ray always
        // has a unit direction.
        double mag = look.func_72433_c();
        Vector3d dir = mag > 1.0E-6D && Double.isFinite(mag)
                ? look.func_186678_a(1.0D / mag) : new Vector3d(0.0D, -1.0D, 0.0D);
        double[] entityFeet = null;
        double[] blockHit = null;
        if (entity != null) {
            // An entity target skips the block ray; its feet become the aim.
            entityFeet = new double[]{entity.func_226277_ct_(), entity.func_226278_cu_(), entity.func_226281_cx_()};
        } else {
            Vector3d far = eye.func_178787_e(dir.func_186678_a(40.0D));
            // COLLIDER ignores blocks with no collision shape, and FluidMode.NONE lets the ray
            // pass through liquids.
            BlockRayTraceResult hit = world.func_217299_a(new RayTraceContext(eye, far,
                    RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, viewer));
            // A miss leaves blockHit null. The aim then becomes the ray's end and counts as out of
            // range.
            if (hit != null && hit.func_216346_c() == RayTraceResult.Type.BLOCK) {
                Vector3d at = hit.func_216347_e();
                blockHit = new double[]{at.field_72450_a, at.field_72448_b, at.field_72449_c};
            }
        }
        return ExplosionC3Rules.resolveAim(eye.field_72450_a, eye.field_72448_b, eye.field_72449_c,
                dir.field_72450_a, dir.field_72448_b, dir.field_72449_c,
                entityFeet, blockHit, (x, y, z) -> groundSurface(world, x, y, z));
    }

    /** Spawns a statue on the ground below the given point, or returns null. */
    @Nullable
    private static ExplosionC3StatueEntity spawn(ServerWorld world, LivingEntity owner, Vector3d aim) {
        // Finiteness is tested before BlockPos is built from the point.
        if (aim == null || !Double.isFinite(aim.field_72450_a)
                || !Double.isFinite(aim.field_72448_b) || !Double.isFinite(aim.field_72449_c)
                || !world.func_175667_e(new BlockPos(aim))) {
            return null;
        }
        // groundY falls back to the aim's own height, so a target with no ground below still gets
        // a statue at its feet height.
        return spawnAtGround(world, owner, aim.field_72450_a, groundY(world, aim), aim.field_72449_c);
    }

    /**
     * Spawns a statue that falls onto the given ground point from a start height kept
     * below any ceiling; null when it cannot be added to the world.
     */
    @Nullable
    private static ExplosionC3StatueEntity spawnAtGround(ServerWorld world, LivingEntity owner,
            double x, double groundY, double z) {
        if (!Double.isFinite(x) || !Double.isFinite(groundY) || !Double.isFinite(z)) {
            return null;
        }
        // A NaN ceiling means nothing solid overhead; startFeetY then uses the full 22-block
        // start.
        double ceilingY = ceilingY(world, x, groundY, z);
        double startY = ExplosionC3Rules.startFeetY(groundY, ceilingY);
        Vector3d ground = new Vector3d(x, groundY, z);
        ExplosionC3StatueEntity statue = new ExplosionC3StatueEntity(ExplosionC3Entities.STATUE, world);
        // The statue faces its owner.
        float yaw = (float) Math.toDegrees(Math.atan2(-(owner.func_226277_ct_() - x), owner.func_226281_cx_() - z));
        statue.configure(owner, ground, startY, yaw, world.field_73012_v.nextInt());
        // A refused or already removed statue is removed and reported as null, so callers get only
        // a statue that was added.
        if (!world.func_217376_c(statue) || statue.field_70128_L) {
            statue.func_70106_y();
            return null;
        }
        return statue;
    }

    static double groundY(World world, Vector3d aim) {
        double surface = groundSurface(world, aim.field_72450_a, aim.field_72448_b, aim.field_72449_c);
        // Without ground below, the aim's own height is used.
        return Double.isNaN(surface) ? aim.field_72448_b : surface;
    }

    /**
     * Top of the first solid collision shape at or below the aim, searching down
     * GROUND_SEARCH_DEPTH blocks, or NaN when there is none or the column is unloaded.
     * Liquids have empty collision shapes, so water never counts as ground.
     */
    public static double groundSurface(World world, double aimX, double aimY, double aimZ) {
        int x = MathHelper.func_76128_c(aimX);
        int z = MathHelper.func_76128_c(aimZ);
        // The search starts in the block that holds the aim and probes depths 0 to 64, which is 65
        // blocks.
        int topY = MathHelper.func_76128_c(aimY);
        // Unloaded terrain has no known ground.
        if (!world.func_175667_e(new BlockPos(x, topY, z))) {
            return Double.NaN;
        }
        double[] surface = new double[1];
        int depth = ExplosionC3Rules.firstSolidBelow(d -> {
            BlockPos pos = new BlockPos(x, topY - d, z);
            if (!world.func_175667_e(pos)) {
                return false;
            }
            VoxelShape shape = collision(world, pos);
            if (shape.func_197766_b()) {
                return false;
            }
            // A bottom slab at block y=10 gives a top of 10.5.
            double top = pos.func_177956_o() + shape.func_197758_c(Direction.Axis.Y);
            // Shapes whose top is above the aim are skipped. The 0.01 allows for rounding, so an
            // aim at 10.995 still lands on a top of 11.0.
            if (top > aimY + 0.01D) {
                return false;
            }
            surface[0] = top;
            return true;
        }, ExplosionC3Rules.GROUND_SEARCH_DEPTH);
        // Unloaded probes count as not solid, so -1 means no solid loaded ground within the depth.
        return depth < 0 ? Double.NaN : surface[0];
    }

    /**
     * Underside of the first solid block above the ground point, within the
     * ceiling search height, or NaN when the space above is open.
     */
    static double ceilingY(World world, double aimX, double groundY, double aimZ) {
        int x = MathHelper.func_76128_c(aimX);
        int z = MathHelper.func_76128_c(aimZ);
        // The 0.01 keeps rounding from flooring a surface into the block below: 63.9999 becomes
        // base 64.
        int base = MathHelper.func_76128_c(groundY + 0.01D);
        double[] underside = new double[1];
        int offset = ExplosionC3Rules.firstSolidAbove(k -> {
            // k starts at 1, so the first probe is block base itself, the block the ground surface
            // sits in.
            BlockPos pos = new BlockPos(x, base + k - 1, z);
            if (!world.func_175667_e(pos)) {
                return false;
            }
            VoxelShape shape = collision(world, pos);
            if (shape.func_197766_b()) {
                return false;
            }
            double bottom = pos.func_177956_o() + shape.func_197762_b(Direction.Axis.Y);
            // Skips the ground's own block and any shape whose bottom is not clearly above the
            // ground.
            if (bottom <= groundY + 0.05D) {
                return false;
            }
            underside[0] = bottom;
            return true;
        }, ExplosionC3Rules.ceilingSearchHeight());
        return offset < 0 ? Double.NaN : underside[0];
    }

    private static VoxelShape collision(World world, BlockPos pos) {
        BlockState state = world.func_180495_p(pos);
        return state.func_196952_d(world, pos);
    }

}
