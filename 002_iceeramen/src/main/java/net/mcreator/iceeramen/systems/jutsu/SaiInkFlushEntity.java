/*
 * Runs a server-driven area effect that follows its owner, pours a spreading surface onto the
 * terrain for a fixed window after casting, and splits the covered area into per-tile child
 * entities that carry the surface data and short-lived reaction visuals. On each server tick it
 * removes itself if the owner fails authorization or stands outside the world border, then moves
 * to the owner. While pouring, it raycasts the ground under the owner and gives the surface a
 * sampler of terrain heights and passable neighbour links. Dirty tiles are pushed to the tile
 * entities every fifth tick or once pouring stops. The client gets only owner identity, start tick
 * and seed at spawn, plus the synced pour anchor, and otherwise just follows the owner.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class SaiInkFlushEntity extends Entity implements IEntityAdditionalSpawnData, ElementalJutsuEntity {
    /**
     * Synced compound holding the X/Y/Z of the ground point under the owner; an empty tag means no
     * ground, and readers trust it only when a double-typed (NBT type 6) "Y" entry is present.
     */
    private static final DataParameter<CompoundNBT> POUR_ANCHOR =
            EntityDataManager.func_187226_a(SaiInkFlushEntity.class, DataSerializers.field_192734_n);

    /**
     * The UUID is used to find the owner on the server, and the numeric entity id is used on the
     * client.
     */
    private UUID ownerUuid;
    private int ownerEntityId = -1;
    private long castStartTick;
    /**
     * Starts equal to the cast tick but is reset when the owner jumps far, so the spread radius
     * restarts while the pour window does not.
     */
    private long spreadStartTick;
    private int seed;
    private Vector3d depositCenter;
    private Vector3d lastOwnerPosition;
    private final SaiInkFlushSurface surface = new SaiInkFlushSurface();
    /**
     * Routes the surface's terrain queries to this entity's raycast helpers, so the surface reads
     * the world only through these two callbacks.
     */
    private final SaiInkFlushSurface.Sampler terrainSampler = new SaiInkFlushSurface.Sampler() {
        @Override public double surface(int x, int z, double previousSurfaceY) {
            return sampleSurface(x, z, previousSurfaceY);
        }
        @Override public boolean canFlow(SaiInkFlushSurface.Cell from, SaiInkFlushSurface.Cell to) {
            return canFlowBetween(from, to);
        }
    };
    /**
     * Maps a tile key to its child entity; entries exist only for tiles the world accepted when
     * they were spawned.
     */
    private final Map<Long, SaiInkFlushTileEntity> tiles = new HashMap<>();
    private final List<Reaction> reactions = new ArrayList<>();
    /**
     * Tile keys whose data changed but has not yet been pushed to their tile entity; an entry is
     * cleared only when that tile is updated.
     */
    private final Set<Long> pendingTiles = new HashSet<>();
    private AxisAlignedBB coverageBounds;
    /**
     * Cache key for coverageBounds; -1 makes the first call compute the bounds.
     */
    private long boundsRevision = -1L;

    /**
     * Network constructor; the spawn message is not read here, because identity arrives later
     * through readSpawnData.
     */
    public SaiInkFlushEntity(FMLPlayMessages.SpawnEntity spawn, World world) {
        this(SaiJutsuEntities.INK_FLUSH, world);
    }

    public SaiInkFlushEntity(EntityType<? extends SaiInkFlushEntity> type, World world) {
        super(type, world);
        func_189654_d(true);
    }

    /**
     * Server-side setup that must run before the entity is added: both start ticks take the
     * current game time, and the visual seed is random.
     */
    void configure(LivingEntity owner) {
        ownerUuid = owner.func_110124_au();
        ownerEntityId = owner.func_145782_y();
        castStartTick = spreadStartTick = field_70170_p.func_82737_E();
        seed = field_70146_Z.nextInt();
        lastOwnerPosition = owner.func_213303_ch();
        depositCenter = owner.func_213303_ch();
        func_70107_b(owner.func_226277_ct_(), owner.func_226278_cu_(), owner.func_226281_cx_());
    }

    @Override
    protected void func_70088_a() {
        field_70180_af.func_187214_a(POUR_ANCHOR, new CompoundNBT());
    }

    @Override
    public void func_70071_h_() {
        super.func_70071_h_();
        func_189654_d(true);
        LivingEntity owner = getOwnerLiving();
        // The client only tracks the owner's position; all surface simulation, tile syncing and
        // removal happen on the server.
        if (field_70170_p.field_72995_K) {
            if (owner != null) func_70107_b(owner.func_226277_ct_(), owner.func_226278_cu_(), owner.func_226281_cx_());
            return;
        }
        if (!SaiInkFlushSystem.authorized(owner) || !field_70170_p.func_175723_af().func_177746_a(owner.func_233580_cy_())) {
            func_70106_y();
            return;
        }

        long now = field_70170_p.func_82737_E();
        func_70107_b(owner.func_226277_ct_(), owner.func_226278_cu_(), owner.func_226281_cx_());
        surface.expireVisuals(now);
        // Splash-only reactions last 8 ticks and full ones 24, so a full reaction started at tick
        // 100 is dropped at tick 124.
        reactions.removeIf(reaction -> now - reaction.startTick >= (reaction.splashOnly ? 8L : 24L));
        // Snapshot of the revision, used after pouring to tell whether the surface changed this
        // tick.
        long before = surface.revision();

        if (isPouring()) {
            Vector3d currentPosition = owner.func_213303_ch();
            // 4096 is 64 squared, so a move of more than 64 blocks in one tick (for example from
            // x=0 to x=70, 4900 > 4096) restarts the deposit at the new spot instead of dragging
            // the old center along.
            if (lastOwnerPosition != null && currentPosition.func_72436_e(lastOwnerPosition) > 4096.0D) {
                depositCenter = currentPosition;
                spreadStartTick = now;
            } else depositCenter = depositCenter == null ? currentPosition
                    : SaiInkFlushSurface.follow(depositCenter, currentPosition);
            lastOwnerPosition = currentPosition;
            Vector3d ground = findPourGround(owner);
            if (ground != null) {
                setPourAnchor(ground);
                // The deposit center gives the horizontal position and the ground hit gives the
                // height, so the surface is anchored on the owner's actual floor.
                Vector3d center = new Vector3d(depositCenter.field_72450_a, ground.field_72448_b,
                        depositCenter.field_72449_c);
                // The radius grows with the ticks since spreadStartTick, and the last callback
                // reports whether a column is loaded, tested at y=64.
                surface.refreshFrom(center, ground, SaiInkFlushSurface.radius(now - spreadStartTick), now,
                        terrainSampler,
                        (x, z) -> field_70170_p.func_175667_e(new BlockPos(x.intValue(), 64, z.intValue())));
            } else {
                // No ground below the owner: clear the synced pour anchor.
                field_70180_af.func_187227_b(POUR_ANCHOR, new CompoundNBT());
            }
        }

        // Dirty tiles are moved into pendingTiles so they survive until a later sync actually
        // updates them.
        pendingTiles.addAll(surface.takeDirtyTiles());
        SaiInkFlushSystem.updateIndex(this);
        // Area absorption runs whenever the surface changed this tick and also every fifth tick
        // even without a change.
        if (before != surface.revision() || field_70173_aa % 5 == 0) {
            AxisAlignedBB bounds = getCoverageBounds();
            if (bounds != null) DeepForestAreaControlSystem.absorbAreasByInkFlush(
                    (ServerWorld) field_70170_p, bounds);
        }
        // Pending tiles are flushed every fifth tick, and on every tick once pouring has ended.
        syncTiles(now, field_70173_aa % 5 == 0 || !isPouring());
        // The effect ends only after pouring has stopped, the surface is empty and every reaction
        // visual has expired.
        if (!isPouring() && surface.isEmpty() && reactions.isEmpty()) func_70106_y();
    }

    /**
     * Returns null when the owner is below y=0, the column is unloaded, the ray hits nothing, the
     * ray starts inside a block, or the hit face's vertical offset is not positive.
     */
    private Vector3d findPourGround(LivingEntity owner) {
        if (owner.func_226278_cu_() < 0.0D) return null;
        // The start is 0.1 above the owner's feet, capped at 256, and the ray runs straight down
        // to y=0.
        Vector3d start = new Vector3d(owner.func_226277_ct_(),
                Math.min(256.0D, owner.func_226278_cu_() + 0.1D), owner.func_226281_cx_());
        if (!field_70170_p.func_175667_e(new BlockPos(start.field_72450_a, 64.0D, start.field_72449_c))) return null;
        // Collision shapes only, so non-colliding decoration such as grass is passed through.
        BlockRayTraceResult hit = field_70170_p.func_217299_a(new RayTraceContext(start,
                new Vector3d(start.field_72450_a, 0.0D, start.field_72449_c),
                RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.ANY, this));
        return hit.func_216346_c() == RayTraceResult.Type.BLOCK && !hit.func_216353_d()
                && hit.func_216354_b().func_96559_d() > 0 ? hit.func_216347_e() : null;
    }

    /**
     * Returns NaN to mark a column as unusable: unloaded, outside the border, no upward-facing
     * hit, or a hit outside the allowed step. With a previous height of 64, the ray runs from
     * 65.04 to 59.96, and a hit at 65.0 is kept because it rises by only 1.0.
     */
    private double sampleSurface(int x, int z, double previousSurfaceY) {
        BlockPos column = new BlockPos(x, previousSurfaceY, z);
        if (!field_70170_p.func_175667_e(column) || !field_70170_p.func_175723_af().func_177746_a(column)) return Double.NaN;
        Vector3d start = new Vector3d(x + 0.5D, Math.min(256.0D, previousSurfaceY + 1.04D), z + 0.5D);
        Vector3d end = new Vector3d(start.field_72450_a, Math.max(0.0D, previousSurfaceY - 4.04D), start.field_72449_c);
        BlockRayTraceResult hit = field_70170_p.func_217299_a(new RayTraceContext(start, end,
                RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.ANY, this));
        if (hit.func_216346_c() != RayTraceResult.Type.BLOCK || hit.func_216353_d()
                || hit.func_216354_b().func_96559_d() <= 0) return Double.NaN;
        double y = hit.func_216347_e().field_72448_b;
        // Caps a rise at 1.05 blocks and a drop at 4.05 blocks from the previous surface height.
        return y - previousSurfaceY <= 1.05D && previousSurfaceY - y <= 4.05D ? y : Double.NaN;
    }

    /**
     * Allows only orthogonal neighbours (Manhattan distance 1) whose surface heights differ by at
     * most 4.05.
     */
    private boolean canFlowBetween(SaiInkFlushSurface.Cell from, SaiInkFlushSurface.Cell to) {
        if (Math.abs(from.x - to.x) + Math.abs(from.z - to.z) != 1
                || Math.abs(from.surfaceY - to.surfaceY) > 4.05D) return false;
        Vector3d a = centerFlowAnchor(from), b = centerFlowAnchor(to);
        if (a == null || b == null) return false;
        // Route up to the higher anchor, across, then down; every leg must be unobstructed.
        double high = Math.max(a.field_72448_b, b.field_72448_b);
        Vector3d aboveA = new Vector3d(a.field_72450_a, high, a.field_72449_c);
        Vector3d aboveB = new Vector3d(b.field_72450_a, high, b.field_72449_c);
        return clearFlowSegment(a, aboveA) && clearFlowSegment(aboveA, aboveB)
                && clearFlowSegment(aboveB, b);
    }

    /**
     * Collects collision boxes in world coordinates from one block below the surface block up to
     * the block containing surface+1.05; for a surface at 64.0 that is y=63 to 65. Returns null if
     * any of those positions is unloaded or outside the border.
     */
    private Vector3d centerFlowAnchor(SaiInkFlushSurface.Cell cell) {
        List<AxisAlignedBB> boxes = new ArrayList<>();
        for (int y = (int) Math.floor(cell.surfaceY) - 1; y <= (int) Math.floor(cell.surfaceY + 1.05D); ++y) {
            BlockPos pos = new BlockPos(cell.x, y, cell.z);
            if (!field_70170_p.func_175667_e(pos) || !field_70170_p.func_175723_af().func_177746_a(pos)) return null;
            for (AxisAlignedBB box : field_70170_p.func_180495_p(pos).func_196952_d(field_70170_p, pos).func_197756_d()) {
                boxes.add(box.func_72317_d(cell.x, y, cell.z));
            }
        }
        double height = centerFlowHeight(cell.surfaceY, cell.x + 0.5D, cell.z + 0.5D, boxes);
        // The 0.03 lift keeps the anchor just above the floor, so the flow rays do not start on
        // the supporting box.
        return Double.isFinite(height) ? new Vector3d(cell.x + 0.5D, height + 0.03D, cell.z + 0.5D) : null;
    }

    /**
     * The column's center point counts as inside a box when x and z fall within it (with a 1e-7
     * tolerance) and the probe height y+0.03 lies in [minY, maxY). For a surface at 64 with a slab
     * box spanning 64 to 64.5, the first pass raises y to 64.5 and the second finds no box, so it
     * returns 64.5. A box topping out at 65.5, above 65.05, gives NaN.
     */
    static double centerFlowHeight(double actualSurfaceY, double x, double z,
                                   List<AxisAlignedBB> blockingBoxes) {
        if (!Double.isFinite(actualSurfaceY) || !Double.isFinite(x) || !Double.isFinite(z)
                || blockingBoxes == null) return Double.NaN;
        double y = actualSurfaceY;
        // Each pass raises the height to the top of any box the point sits inside. The number of
        // passes is bounded by the input list size so the loop always ends.
        for (int pass = 0; pass <= blockingBoxes.size(); ++pass) {
            double next = y;
            for (AxisAlignedBB box : blockingBoxes) {
                if (!(x < box.field_72340_a - 1.0E-7D) && !(x > box.field_72336_d + 1.0E-7D)
                        && !(z < box.field_72339_c - 1.0E-7D) && !(z > box.field_72334_f + 1.0E-7D)
                        && !(y + 0.03D < box.field_72338_b) && !(y + 0.03D >= box.field_72337_e)) {
                    if (box.field_72337_e > actualSurfaceY + 1.05D) return Double.NaN;
                    next = Math.max(next, box.field_72337_e);
                }
            }
            if (next == y) return y;
            y = next;
        }
        return Double.NaN;
    }

    /**
     * Both endpoint blocks must be loaded and inside the border. The ray ignores fluids, so only
     * collision shapes block flow.
     */
    private boolean clearFlowSegment(Vector3d start, Vector3d end) {
        BlockPos a = new BlockPos(start), b = new BlockPos(end);
        if (!field_70170_p.func_175667_e(a) || !field_70170_p.func_175667_e(b)
                || !field_70170_p.func_175723_af().func_177746_a(a)
                || !field_70170_p.func_175723_af().func_177746_a(b)) return false;
        // Legs shorter than about 1e-5 blocks, as when both anchors share a height, count as clear
        // without a raycast.
        if (start.func_72436_e(end) < 1.0E-10D) return true;
        return field_70170_p.func_217299_a(new RayTraceContext(start, end,
                RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this))
                .func_216346_c() != RayTraceResult.Type.BLOCK;
    }

    /**
     * Skips the write when the new point is within 0.01 blocks of the stored one (squared distance
     * 1e-4) and an anchor is already set, so the synced value is not resent every tick.
     */
    private void setPourAnchor(Vector3d anchor) {
        Vector3d old = getPourAnchor();
        if (old.func_72436_e(anchor) < 1.0E-4D
                && field_70180_af.func_187225_a(POUR_ANCHOR).func_150297_b("Y", 6)) return;
        CompoundNBT tag = new CompoundNBT();
        tag.func_74780_a("X", anchor.field_72450_a);
        tag.func_74780_a("Y", anchor.field_72448_b);
        tag.func_74780_a("Z", anchor.field_72449_c);
        field_70180_af.func_187227_b(POUR_ANCHOR, tag);
    }

    private void syncTiles(long now, boolean forceAll) {
        // Tiles are needed for surface coverage and also under each live reaction's start, so a
        // reaction outside the surface still gets a carrier entity.
        Set<Long> wanted = new HashSet<>(surface.tileKeys());
        for (Reaction reaction : reactions) wanted.add(tileAt(reaction.start));
        for (Map.Entry<Long, SaiInkFlushTileEntity> entry : new ArrayList<>(tiles.entrySet())) {
            // Tiles that are no longer wanted, or that died on their own, are killed if needed and
            // dropped from the map.
            if (wanted.contains(entry.getKey()) && !entry.getValue().field_70128_L) continue;
            if (!entry.getValue().field_70128_L) entry.getValue().func_70106_y();
            tiles.remove(entry.getKey());
        }
        for (long key : wanted) {
            // A tile key covers a 16x16 column, and its center at y=64 is tested for loading;
            // tiles over unloaded areas are skipped until loaded.
            BlockPos tilePosition = new BlockPos(SaiInkFlushSurface.tileX(key) * 16 + 8, 64,
                    SaiInkFlushSurface.tileZ(key) * 16 + 8);
            if (!field_70170_p.func_175667_e(tilePosition)) continue;
            SaiInkFlushTileEntity tile = tiles.get(key);
            boolean created = tile == null;
            if (created) {
                tile = new SaiInkFlushTileEntity(SaiJutsuEntities.INK_FLUSH_TILE, field_70170_p);
                tile.configure(this, key);
            }
            // A tile is updated when it is new, when a forced pass finds it pending, or when a
            // reaction on it started within the last tick; otherwise its pending entry waits.
            if (created || forceAll && pendingTiles.contains(key) || hasRecentReaction(key, now)) {
                List<Reaction> localReactions = new ArrayList<>();
                for (Reaction reaction : reactions) if (tileAt(reaction.start) == key) localReactions.add(reaction);
                tile.update(surface.tile(key), localReactions);
                pendingTiles.remove(key);
            }
            // Only track new tiles that the world actually accepted.
            if (created && field_70170_p.func_217376_c(tile) && !tile.field_70128_L) tiles.put(key, tile);
        }
    }

    /**
     * A reaction counts as recent for one tick after it starts (now minus start at most 1), so it
     * reaches its tile even on unforced syncs.
     */
    private boolean hasRecentReaction(long key, long now) {
        for (Reaction reaction : reactions) if (tileAt(reaction.start) == key && now - reaction.startTick <= 1L) return true;
        return false;
    }

    /**
     * Ignores a repeated effect id. With 8 or more full reactions started in the last 24 ticks,
     * new ones become splash-only, and with 16 splash-only ones in the last 8 ticks as well, the
     * request is dropped.
     */
    void react(UUID effectId, String requirementId, Vector3d start, Vector3d capture, double captureRadius) {
        long now = field_70170_p.func_82737_E();
        for (Reaction reaction : reactions)
            if (reaction.effectId.equals(effectId)) return;

        long active = reactions.stream()
                .filter(reaction -> !reaction.splashOnly && now - reaction.startTick < 24L).count();
        boolean splashOnly = active >= 8L;
        if (splashOnly && reactions.stream()
                .filter(reaction -> reaction.splashOnly && now - reaction.startTick < 8L).count() >= 16L) return;
        // The end point is set to the start point, and the visual seed is random.
        Reaction reaction = new Reaction(effectId, now, start, capture, start, field_70146_Z.nextInt(),
                requirementId, splashOnly, captureRadius);
        reactions.add(reaction);
        pendingTiles.add(tileAt(start));
        // Syncs right away without forcing, so the reaction's tile is updated on this tick through
        // the recent-reaction rule.
        syncTiles(now, false);
    }

    /**
     * Immutable data for one absorption visual, passed to the tile entity whose area contains the
     * start point.
     */
    public static final class Reaction {
        public final UUID effectId;
        public final long startTick;
        public final Vector3d start, capture, end;
        public final int seed;
        public final String requirementId;
        public final boolean splashOnly;
        public final double captureRadius;

        public Reaction(UUID effectId, long startTick, Vector3d start, Vector3d capture, Vector3d end,
                        int seed, String requirementId, boolean splashOnly, double captureRadius) {
            // Rejects a null id, a negative start tick, non-finite points, a missing requirement
            // id or one longer than 128 characters, and a capture radius outside 0 to 1024.
            if (effectId == null || startTick < 0L || !finite(start) || !finite(capture) || !finite(end)
                    || requirementId == null || requirementId.length() > 128 || !Double.isFinite(captureRadius)
                    || captureRadius < 0.0D || captureRadius > 1024.0D) {
                throw new IllegalArgumentException("Invalid Ink Flush absorption visual.");
            }
            this.effectId = effectId; this.startTick = startTick; this.start = start; this.capture = capture;
            this.end = end; this.seed = seed; this.requirementId = requirementId;
            this.splashOnly = splashOnly; this.captureRadius = captureRadius;
        }
    }

    /**
     * Returns the live surface object that this entity keeps mutating, not a snapshot.
     */
    public SaiInkFlushSurface getSurface() { return surface; }

    /**
     * Unions every cell's protection bounds, rebuilding only when the surface revision has
     * changed; returns null when the surface has no cells.
     */
    public AxisAlignedBB getCoverageBounds() {
        if (boundsRevision != surface.revision()) {
            boundsRevision = surface.revision();
            coverageBounds = null;
            for (SaiInkFlushSurface.Cell cell : surface.getCells()) {
                coverageBounds = coverageBounds == null ? cell.protectionBounds()
                        : coverageBounds.func_111270_a(cell.protectionBounds());
            }
        }
        return coverageBounds;
    }

    public boolean hasPourGround() {
        return field_70180_af.func_187225_a(POUR_ANCHOR).func_150297_b("Y", 6);
    }
    /**
     * Falls back to the entity's own position when no anchor is stored or any coordinate is not
     * finite.
     */
    public Vector3d getPourAnchor() {
        CompoundNBT tag = field_70180_af.func_187225_a(POUR_ANCHOR);
        Vector3d point = new Vector3d(tag.func_74769_h("X"), tag.func_74769_h("Y"), tag.func_74769_h("Z"));
        return tag.func_150297_b("Y", 6) && finite(point) ? point : func_213303_ch();
    }
    public Vector3d getPourGroundPosition() { return getPourAnchor(); }
    /**
     * The client resolves the owner by entity id and the server by UUID, and both results go
     * through the live-owner check.
     */
    public LivingEntity getOwnerLiving() {
        Entity owner = field_70170_p.field_72995_K ? field_70170_p.func_73045_a(ownerEntityId)
                : ownerUuid == null ? null : ((ServerWorld) field_70170_p).func_217461_a(ownerUuid);
        return JutsuOwnerLifecycle.getLiveLivingOwner(field_70170_p, owner);
    }
    public int getOwnerEntityId() { return ownerEntityId; }
    public int getVisualSeed() { return seed; }
    public long getCastStartTick() { return castStartTick; }
    /**
     * Partial ticks smooth rendering between ticks, and the result is clamped at zero for a cast
     * tick that is still ahead.
     */
    public float getCastAge(float partialTicks) { return Math.max(0.0F, field_70170_p.func_82737_E() - castStartTick + partialTicks); }
    /**
     * A cast starting at tick 1000 pours through tick 1159: its age is 159 there, and 160 at tick
     * 1160 ends pouring.
     */
    public boolean isPouring() { return !field_70128_L && getCastAge(0.0F) < 160.0F; }
    @Override public UUID getJutsuOwnerUuid() { return ownerUuid; }
    @Override public Element getJutsuElement() { return Element.NONE; }

    @Override
    public AxisAlignedBB func_184177_bl() {
        AxisAlignedBB bounds = interpolatedRenderBounds(this);
        LivingEntity owner = getOwnerLiving();
        if (owner != null) bounds = bounds.func_111270_a(interpolatedRenderBounds(owner));
        bounds = bounds.func_186662_g(3.0D);
        // Extend the render box down to at least y = 0 so the poured surface below stays inside it.
        return new AxisAlignedBB(bounds.field_72340_a, Math.min(0.0D, bounds.field_72338_b), bounds.field_72339_c,
                bounds.field_72336_d, bounds.field_72337_e, bounds.field_72334_f);
    }

    /**
     * Unions the current box with a copy shifted back to the previously stored coordinates,
     * covering the whole span the renderer interpolates over.
     */
    private static AxisAlignedBB interpolatedRenderBounds(Entity entity) {
        AxisAlignedBB bounds = entity.func_174813_aQ();
        return bounds.func_111270_a(bounds.func_72317_d(entity.field_70142_S - entity.func_226277_ct_(),
                entity.field_70137_T - entity.func_226278_cu_(), entity.field_70136_U - entity.func_226281_cx_()));
    }
    /**
     * The value compared is a squared distance, so the effect renders up to 192 blocks away.
     */
    @Override public boolean func_70112_a(double distance) { return distance < 192.0D * 192.0D; }

    @Override
    public void func_70106_y() {
        // The first server-side removal unregisters the effect and kills its tiles; the dead check
        // stops a second call from repeating this.
        if (!field_70128_L && !field_70170_p.field_72995_K) {
            SaiInkFlushSystem.unregister(this);
            for (SaiInkFlushTileEntity tile : tiles.values()) if (!tile.field_70128_L) tile.func_70106_y();
            tiles.clear();
        }
        super.func_70106_y();
    }

    /**
     * Loading saved data removes the entity, and the next two methods write nothing, so an ink
     * flush never persists between sessions.
     */
    @Override protected void func_70037_a(CompoundNBT tag) { func_70106_y(); }
    @Override protected void func_213281_b(CompoundNBT tag) {}
    @Override public boolean func_184198_c(CompoundNBT tag) { return false; }
    @Override public IPacket<?> func_213297_N() { return NetworkHooks.getEntitySpawningPacket(this); }

    @Override
    public void writeSpawnData(PacketBuffer buffer) {
        // The field order written here (UUID, var-int id, long, int) must match the read order in
        // readSpawnData.
        buffer.func_179252_a(ownerUuid); buffer.func_150787_b(ownerEntityId)
                .writeLong(castStartTick).writeInt(seed);
    }
    @Override
    public void readSpawnData(PacketBuffer buffer) {
        // Rejects an empty payload or leftover bytes, then a negative owner id or start tick,
        // before any field is assigned.
        StrictPacketValidator.requirePayload(buffer, "Ink Flush spawn");
        UUID owner = buffer.func_179253_g();
        int entityId = buffer.func_150792_a();
        long start = buffer.readLong();
        int visualSeed = buffer.readInt();
        StrictPacketValidator.requireNoTrailingBytes(buffer, "Ink Flush spawn");
        if (entityId < 0 || start < 0L) throw new IllegalArgumentException("Invalid Ink Flush identity.");
        ownerUuid = owner; ownerEntityId = entityId; castStartTick = start; seed = visualSeed;
    }

    static boolean finite(Vector3d point) {
        return point != null && Double.isFinite(point.field_72450_a)
                && Double.isFinite(point.field_72448_b) && Double.isFinite(point.field_72449_c);
    }

    /**
     * Floors before shifting so negative coordinates fall into the right tile: x=-1.5 floors to
     * -2, and -2 >> 4 gives -1, while x=17.2 gives 1.
     */
    static long tileAt(Vector3d point) {
        return SaiInkFlushSurface.tileKey((int) Math.floor(point.field_72450_a) >> 4,
                (int) Math.floor(point.field_72449_c) >> 4);
    }
}
