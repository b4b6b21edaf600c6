/*
 * Runs a timed move-through-blocks state for players. begin stores a Mark (dimension, position,
 * arena side) per player UUID in a static map and starts a StatusController status. While it
 * lasts, steer and clipAgainstUnbreakable shape the motion, so the body drifts through ordinary
 * blocks but stops at negative-hardness ones and doesn't leave the arena. A server-tick handler
 * calls finish once the status lapses or KamuiPhasing.isPhased is false. finish clears the status
 * and restores field_70145_X, and it may teleport a still-embedded player back to the mark. Marks
 * are also dropped on logout and on server stop.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.mixin.EntityOnGroundAccessor;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Direction;
import net.minecraft.util.RegistryKey;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.shapes.ISelectionContext;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.shapes.VoxelShapes;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

/**
 * Obito's Kamui block phasing. While the status is active the player moves
 * through blocks; if it ends with the player inside terrain, the player is
 * returned to the position where phasing began.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class KamuiBlockPhasing {
    /**
     * Shared key for StatusController and for the status-visual packets; begin, isBlockPhasing,
     * finish and the tick handler all depend on it matching.
     */
    public static final String STATUS_ID = "kamui_block_phasing";
    /** Vertical speed per tick while sneaking or jumping. */
    public static final double VERTICAL_SPEED = 0.32D;
    /**
     * Shrink applied to the body box before overlap tests, so a body resting flush on or against a
     * block face does not count as inside that block.
     */
    private static final double INSIDE_EPSILON = 0.001D;

    /**
     * Snapshot taken when phasing begins. finish uses position as the return target, and
     * canReturnTo uses dimension and inKamuiSpace to decide whether the return may happen.
     */
    static final class Mark {
        final RegistryKey<World> dimension;
        final Vector3d position;
        /** Whether the mark lies inside the Kamui arena. */
        final boolean inKamuiSpace;

        Mark(RegistryKey<World> dimension, Vector3d position, boolean inKamuiSpace) {
            this.dimension = dimension;
            this.position = position;
            this.inKamuiSpace = inKamuiSpace;
        }
    }

    /**
     * A plain unsynchronized HashMap holding one mark per player. Calling begin again while
     * phasing replaces the earlier return point with the current position.
     */
    private static final Map<UUID, Mark> MARKS = new HashMap<>();

    private KamuiBlockPhasing() {}

    public static void begin(ServerPlayerEntity player, int ticks) {
        // The mark is taken at the current position before the status starts. ticks is handed to
        // StatusController as the duration, and the client is told to show the status visual.
        Vector3d at = player.func_213303_ch();
        MARKS.put(player.func_110124_au(), new Mark(player.field_70170_p.func_234923_W_(), at,
                KamuiArenaLayout.isInsideArena(at.field_72450_a, at.field_72448_b, at.field_72449_c)));
        StatusController.activate(player, STATUS_ID, ticks, 0, "uchiha_obito_kamui_intangibility");
        IceeMenuNetwork.sendStatusVisual(player, STATUS_ID, true, 0);
    }

    public static boolean isBlockPhasing(@Nullable Entity entity) {
        // A null entity, a non-player, or an entity with field_70128_L set is never phasing,
        // whatever the status says.
        return entity instanceof PlayerEntity && !entity.field_70128_L
                && StatusController.isActive(entity, STATUS_ID);
    }

    /** Ends the status at the current position, without returning to the mark. */
    public static void cancel(ServerPlayerEntity player) {
        // Still removes the mark, clears the status and resets field_70145_X; only the teleport
        // back is suppressed.
        finish(player, false);
    }

    @Nullable
    static Mark markOf(Entity player) {
        return player == null ? null : MARKS.get(player.func_110124_au());
    }

    public static boolean isInsideBlocks(Entity entity) {
        return isInsideBlocks(entity, entity.func_174813_aQ());
    }

    static boolean isInsideBlocks(Entity entity, AxisAlignedBB box) {
        // Returns true as soon as any part of any block shape overlaps the shrunken box. Example:
        // a body standing on a floor touches the floor only at its bottom face; after the 0.001
        // shrink that face no longer overlaps, so the body is not inside.
        AxisAlignedBB inner = box.func_186664_h(INSIDE_EPSILON);
        for (VoxelShape shape : blockShapes(entity, inner)) {
            for (AxisAlignedBB part : shape.func_197756_d()) {
                if (part.func_72326_a(inner)) return true;
            }
        }
        return false;
    }

    /**
     * Scans every block position between the floored corners, with both ends included, so a box
     * from x=1.2 to 2.0 scans blocks 1 and 2. It skips positions failing func_175667_e and states
     * matching func_196958_f, and moves each non-empty collision shape to world coordinates by the
     * block position.
     */
    static List<VoxelShape> blockShapes(Entity entity, AxisAlignedBB region) {
        List<VoxelShape> shapes = new ArrayList<>();
        ISelectionContext context = ISelectionContext.func_216374_a(entity);
        for (BlockPos pos : BlockPos.func_191531_b(MathHelper.func_76128_c(region.field_72340_a),
                MathHelper.func_76128_c(region.field_72338_b), MathHelper.func_76128_c(region.field_72339_c),
                MathHelper.func_76128_c(region.field_72336_d), MathHelper.func_76128_c(region.field_72337_e),
                MathHelper.func_76128_c(region.field_72334_f))) {
            if (!entity.field_70170_p.func_175667_e(pos)) continue;
            BlockState state = entity.field_70170_p.func_180495_p(pos);
            if (state.func_196958_f()) continue;
            VoxelShape shape = state.func_215685_b(entity.field_70170_p, pos, context);
            if (!shape.func_197766_b()) shapes.add(shape.func_197751_a(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p()));
        }
        return shapes;
    }

    /**
     * A block is unbreakable when it reports a negative hardness. Kamui
     * phasing passes through every other block, but never through these.
     */
    static boolean isUnbreakable(World world, BlockPos pos, BlockState state) {
        return state.func_185887_b(world, pos) < 0.0F;
    }

    /** Collision volumes of the unbreakable blocks overlapping the region. */
    static List<VoxelShape> unbreakableShapes(Entity entity, AxisAlignedBB region) {
        List<VoxelShape> shapes = new ArrayList<>();
        ISelectionContext context = ISelectionContext.func_216374_a(entity);
        for (BlockPos pos : BlockPos.func_191531_b(MathHelper.func_76128_c(region.field_72340_a),
                MathHelper.func_76128_c(region.field_72338_b), MathHelper.func_76128_c(region.field_72339_c),
                MathHelper.func_76128_c(region.field_72336_d), MathHelper.func_76128_c(region.field_72337_e),
                MathHelper.func_76128_c(region.field_72334_f))) {
            if (!entity.field_70170_p.func_175667_e(pos)) continue;
            BlockState state = entity.field_70170_p.func_180495_p(pos);
            // Same scan as blockShapes, but any block whose hardness is not negative is skipped,
            // so only unbreakable blocks can stop phasing movement.
            if (state.func_196958_f() || !isUnbreakable(entity.field_70170_p, pos, state)) continue;
            VoxelShape shape = state.func_215685_b(entity.field_70170_p, pos, context);
            if (!shape.func_197766_b())
                shapes.add(shape.func_197751_a(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p()));
        }
        return shapes;
    }

    /**
     * Clips the movement against the unbreakable blocks around the entity, so
     * phasing never passes through them. The vertical axis is clipped first,
     * then the larger horizontal axis, then the other.
     */
    public static Vector3d clipAgainstUnbreakable(Entity entity, Vector3d movement) {
        // A near-zero movement skips the block scan and comes back unchanged.
        if (movement.func_189985_c() < 1.0E-14D) return movement;
        AxisAlignedBB box = entity.func_174813_aQ();
        // The swept box is grown slightly so flush contacts are still found.
        return clip(box, unbreakableShapes(entity, box.func_216361_a(movement).func_186662_g(1.0E-7D)), movement);
    }

    /** Per-axis clip of the movement against the given shapes. */
    static Vector3d clip(AxisAlignedBB box, List<VoxelShape> shapes, Vector3d movement) {
        // With no blocking shapes, the given movement object is returned as is.
        if (shapes.isEmpty()) return movement;
        double x = movement.field_72450_a;
        double y = movement.field_72448_b;
        double z = movement.field_72449_c;
        if (y != 0.0D) {
            y = VoxelShapes.func_212437_a(Direction.Axis.Y, box, shapes.stream(), y);
            box = box.func_72317_d(0.0D, y, 0.0D);
        }
        // The larger of |x| and |z| is resolved first, and ties take X first. Example: for (0.1,
        // 0, 0.5), zFirst is true, so Z is clipped from the Y-shifted box, and X is then clipped
        // from the box shifted by that Z.
        boolean zFirst = Math.abs(x) < Math.abs(z);
        if (zFirst && z != 0.0D) {
            z = VoxelShapes.func_212437_a(Direction.Axis.Z, box, shapes.stream(), z);
            box = box.func_72317_d(0.0D, 0.0D, z);
        }
        if (x != 0.0D) {
            x = VoxelShapes.func_212437_a(Direction.Axis.X, box, shapes.stream(), x);
            box = box.func_72317_d(x, 0.0D, 0.0D);
        }
        // The last axis needs no box shift, since nothing is tested after it.
        if (!zFirst && z != 0.0D) z = VoxelShapes.func_212437_a(Direction.Axis.Z, box, shapes.stream(), z);
        return new Vector3d(x, y, z);
    }

    /**
     * Returns true only when the player was sent back to the mark. The mark is removed first, so a
     * second call, finding no mark and no active status, returns false without sending another
     * visual.
     */
    static boolean finish(ServerPlayerEntity player, boolean allowReturn) {
        Mark mark = MARKS.remove(player.func_110124_au());
        boolean active = StatusController.isActive(player, STATUS_ID);
        if (mark == null && !active) return false;
        if (active) StatusController.clear(player, STATUS_ID);
        IceeMenuNetwork.sendStatusVisual(player, STATUS_ID, false, 0);
        // Restore normal collision, then return to the mark if the player
        // ended inside blocks.
        player.field_70145_X = player.func_175149_v();
        // Returning needs all of: allowReturn, a mark, func_70089_S, a field_71135_a connection, a
        // body still inside blocks, and the same dimension and arena side as the mark.
        // field_70143_R and motion are reset before the position is sent, with the player's own
        // field_70177_z and field_70125_A.
        if (allowReturn && mark != null && player.func_70089_S() && player.field_71135_a != null
                && isInsideBlocks(player) && canReturnTo(player, mark)) {
            player.field_70143_R = 0.0F;
            player.func_213317_d(Vector3d.field_186680_a);
            player.field_71135_a.func_147364_a(mark.position.field_72450_a, mark.position.field_72448_b,
                    mark.position.field_72449_c, player.field_70177_z, player.field_70125_A);
            return true;
        }
        return false;
    }

    /** Returns only within the mark's dimension and on the same side of the arena boundary. */
    static boolean canReturnTo(Entity player, Mark mark) {
        // The dimension keys are compared with ==. Example: a mark taken outside the arena refuses
        // the return once the player has phased inside it, so the return never crosses the arena
        // boundary.
        return mark.dimension == player.field_70170_p.func_234923_W_()
                && mark.inKamuiSpace == KamuiArenaLayout.isInsideArena(
                        player.func_226277_ct_(), player.func_226278_cu_(), player.func_226281_cx_());
    }

    /**
     * Sneaking sinks and jumping rises at a fixed speed. Gravity is stopped
     * while the body is inside blocks.
     */
    public static void steer(PlayerEntity player, boolean jumping) {
        Vector3d motion = player.func_213322_ci();
        AxisAlignedBB box = player.func_174813_aQ();
        boolean inside = isInsideBlocks(player, box);
        double vertical;
        // grounded starts as inside, so a body in terrain reports on-ground even while sinking or
        // rising. Outside terrain, only a fall clipped by a block below sets it.
        boolean grounded = inside;
        // Sneaking is checked before jumping, so pressing both sinks.
        if (player.func_225608_bj_()) {
            vertical = -VERTICAL_SPEED;
        } else if (jumping) {
            vertical = VERTICAL_SPEED;
        } else if (inside) {
            vertical = 0.0D;
        } else {
            // Outside blocks, a fall stops on the first block below.
            vertical = motion.field_72448_b;
            if (vertical < 0.0D) {
                // The box is stretched down by the fall and the fall is clipped against every
                // block shape there. Example: a fall of -0.5 with a floor 0.2 below gives allowed
                // = -0.2, which is greater, so the player lands exactly on the floor.
                double allowed = VoxelShapes.func_212437_a(Direction.Axis.Y, box,
                        blockShapes(player, box.func_72321_a(0.0D, vertical, 0.0D)).stream(), vertical);
                if (allowed > vertical) {
                    vertical = allowed;
                    grounded = true;
                }
            }
        }
        // No descent passes below y=0. Only the vertical component is altered.
        if (player.func_226278_cu_() + vertical < 0.0D) {
            // Example: at y=0.2, sinking at -0.32 becomes -0.2, which stops the player exactly at
            // y=0.
            vertical = Math.max(vertical, -player.func_226278_cu_());
        }
        Vector3d next = new Vector3d(motion.field_72450_a, vertical, motion.field_72449_c);
        // The arena limit is applied after the floor clamp, so it can still zero the vertical
        // part.
        player.func_213317_d(keepInsideKamuiSpace(player.func_213303_ch(), next));
        ((EntityOnGroundAccessor) player).iceeramen$setOnGround(grounded);
        player.field_70143_R = 0.0F;
    }

    /**
     * For a body inside the arena, cancels each axis of the motion that would
     * carry it out of the arena.
     */
    static Vector3d keepInsideKamuiSpace(Vector3d position, Vector3d motion) {
        // Outside the arena, motion is not limited.
        if (!KamuiArenaLayout.isInsideArena(position.field_72450_a, position.field_72448_b, position.field_72449_c))
            return motion;
        // Each axis is tested on its own from the current position. Example: motion (0.3, 0, 0.2),
        // where x+0.3 leaves the arena but z+0.2 stays inside, becomes (0, 0, 0.2).
        double x = KamuiArenaLayout.isInsideArena(position.field_72450_a + motion.field_72450_a,
                position.field_72448_b, position.field_72449_c) ? motion.field_72450_a : 0.0D;
        double y = KamuiArenaLayout.isInsideArena(position.field_72450_a, position.field_72448_b + motion.field_72448_b,
                position.field_72449_c) ? motion.field_72448_b : 0.0D;
        double z = KamuiArenaLayout.isInsideArena(position.field_72450_a, position.field_72448_b,
                position.field_72449_c + motion.field_72449_c) ? motion.field_72449_c : 0.0D;
        return new Vector3d(x, y, z);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs only in the END phase, and returns at once when no player has a mark.
        if (event.phase != TickEvent.Phase.END || MARKS.isEmpty()) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        // Iterates over a copy of the keys, because finish and the offline branch remove entries
        // during the loop.
        for (UUID id : new ArrayList<>(MARKS.keySet())) {
            ServerPlayerEntity player = server.func_184103_al().func_177451_a(id);
            // A player no longer on the server loses the mark without finish, so no status clear
            // or teleport runs for them.
            if (player == null) { MARKS.remove(id); continue; }
            // A player is left alone only while both the status and KamuiPhasing hold; otherwise
            // finish runs with the return allowed.
            if (StatusController.isActive(player, STATUS_ID) && KamuiPhasing.isPhased(player)) continue;
            finish(player, true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // A player leaving mid-phase is finished with the return allowed. The HIGH priority makes
        // this run before normal-priority logout handlers.
        if (event.getPlayer() instanceof ServerPlayerEntity && MARKS.containsKey(event.getPlayer().func_110124_au()))
            finish((ServerPlayerEntity) event.getPlayer(), true);
    }

    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        // The map is static, so clearing it here means a later server in the same process starts
        // with no marks.
        MARKS.clear();
    }

    static void resetForTests() {
        // Same effect as the stop handler, without needing an event.
        MARKS.clear();
    }
}
