package net.mcreator.iceeramen.systems.story.setpieces;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.JutsuCollisionTransparent;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A story set piece shown only to its viewers.
 *
 * <p>The four violet flames form a barrier with two server-side behaviours:
 *
 * <ul>
 *   <li><b>Repel</b> — a viewing player crossing the barrier is sent back to
 *       the last position on their own side, pushed away from the wall, and a
 *       rebuff flare and sound mark the contact point.</li>
 *   <li><b>Hold</b> — NPCs owned by the piece's owner
 *       ({@link NpcEncounterPrivacy} owner match) are kept on their side the
 *       same way; flares per actor are limited to one every
 *       {@link #HOLD_FLARE_GAP_TICKS} ticks.</li>
 * </ul>
 * The drifting lanterns are purely visual and need no server tracking.
 *
 * <p>The piece is never saved, removes itself once the owner has been absent
 * for longer than {@link #OWNER_GRACE_TICKS}, and after a stop fades out over
 * {@link StorySetPieceSpec#FADE_TICKS} before removing itself.
 */
public final class StorySetPieceEntity extends Entity
        implements IEntityAdditionalSpawnData, JutsuCollisionTransparent, NpcEncounterPrivacy.PrivateToViewers {
    /** Ticks the owner may be offline or in another world before the piece
     * is removed. */
    public static final int OWNER_GRACE_TICKS = 200;
    /**
     * Synced so the client can fade too. -1 means not stopping; otherwise it holds the age at
     * which the stop began.
     */
    private static final DataParameter<Integer> STOP_AGE = EntityDataManager
            .func_187226_a(StorySetPieceEntity.class, DataSerializers.field_187192_b);
    /**
     * Synced to the renderer and empty until the first rebuff. getFlare treats a missing "t" as no
     * flare yet.
     */
    private static final DataParameter<CompoundNBT> FLARE = EntityDataManager
            .func_187226_a(StorySetPieceEntity.class, DataSerializers.field_192734_n);

    /**
     * Parsing with null params yields all defaults, so an entity that was never configured still
     * has usable bounds.
     */
    private StorySetPieceSpec spec = StorySetPieceSpec.parse(StorySetPieceSpec.Kind.FOUR_VIOLET_FLAMES, null, 0);
    @Nullable
    private UUID owner;
    private Set<UUID> viewers = Collections.emptySet();
    private int ownerAbsentTicks;

    /** Server-only: which side each watching player is on —
     * inside (true) or outside (false). */
    private final Map<UUID, Boolean> sides = new HashMap<>();
    /** Server-only: where a player last stood on their own side. */
    private final Map<UUID, Vector3d> lastGood = new HashMap<>();

    /** Search margin around the barrier when looking for actors to hold. */
    static final double HOLD_REACH = 16.0;
    /** Minimum ticks between flares at one actor. */
    static final int HOLD_FLARE_GAP_TICKS = 10;

    /** Sound played to viewers at a rebuff flare. */
    private static final ResourceLocation REBUFF_SOUND = new ResourceLocation("iceeramen", "sfx_jutsu");
    // Per-actor counterparts of sides/lastGood for held NPCs, plus the tick
    // of each actor's last flare.
    private final Map<UUID, Boolean> actorSides = new HashMap<>();
    private final Map<UUID, Vector3d> actorLastGood = new HashMap<>();
    private final Map<UUID, Integer> actorFlaredAt = new HashMap<>();

    /**
     * Client-side constructor. The spec and age arrive afterwards through readSpawnData.
     */
    public StorySetPieceEntity(FMLPlayMessages.SpawnEntity packet, World world) {
        this(StorySetPieceEntities.SET_PIECE, world);
    }

    public StorySetPieceEntity(EntityType<? extends StorySetPieceEntity> type, World world) {
        super(type, world);
        // The piece has no collision and no gravity, and is drawn even when its origin is off
        // screen, since the barrier spreads well beyond it.
        this.field_70145_X = true;
        this.func_189654_d(true);
        this.field_70158_ak = true;
    }

    void configure(StorySetPieceSpec spec, UUID owner, Collection<UUID> viewers, Vector3d pos) {
        this.spec = spec;
        this.owner = owner;
        // The owner must be assigned before this call, because setViewers is what adds the owner
        // to the viewer set.
        setViewers(viewers);
        this.func_70107_b(pos.field_72450_a, pos.field_72448_b, pos.field_72449_c);
    }

    @Override
    protected void func_70088_a() {
        this.field_70180_af.func_187214_a(STOP_AGE, -1);
        this.field_70180_af.func_187214_a(FLARE, new CompoundNBT());
    }

    public StorySetPieceSpec getSpec() {
        return this.spec;
    }

    @Nullable
    public UUID getOwnerId() {
        return this.owner;
    }

    public int getStopAge() {
        return this.field_70180_af.func_187225_a(STOP_AGE);
    }

    public boolean isStopping() {
        return getStopAge() >= 0;
    }

    /** Starts the fade-out; the entity removes itself
     * {@link StorySetPieceSpec#FADE_TICKS} later. Calling it again has no
     * effect. */
    public void beginStop() {
        if (!isStopping()) {
            // Records the current age, so the fade runs FADE_TICKS from now. Later calls leave the
            // first stop age in place.
            this.field_70180_af.func_187227_b(STOP_AGE, this.field_70173_aa);
        }
    }

    /**
     * Replaces the whole set with one that is ordered, de-duplicated and null-free, owner first. A
     * null collection leaves just the owner, or nothing if there is no owner.
     */
    void setViewers(Collection<UUID> viewers) {
        Set<UUID> next = new LinkedHashSet<>();
        if (this.owner != null) {
            next.add(this.owner);
        }
        if (viewers != null) {
            for (UUID id : viewers) {
                if (id != null) {
                    next.add(id);
                }
            }
        }
        this.viewers = Collections.unmodifiableSet(next);
    }

    public Set<UUID> getViewers() {
        return this.viewers;
    }

    @Override
    @Nullable
    public Set<UUID> privateViewers() {
        return this.viewers;
    }

    /** Flare feed for the renderer: {x, y, z (offset from the entity),
     * tick} of the most recent rebuff, or null before any. */
    @Nullable
    public float[] getFlare() {
        CompoundNBT flare = this.field_70180_af.func_187225_a(FLARE);
        if (!flare.func_74764_b("t")) {
            return null;
        }
        return new float[] { flare.func_74760_g("x"), flare.func_74760_g("y"), flare.func_74760_g("z"),
                flare.func_74762_e("t") };
    }

    @Override
    public void func_70071_h_() {
        super.func_70071_h_();
        // Motion is zeroed every tick so the piece never drifts.
        this.func_213317_d(Vector3d.field_186680_a);
        // All barrier, lifetime and removal logic runs on the server only.
        if (this.field_70170_p.field_72995_K) {
            return;
        }
        int stop = getStopAge();
        // For example, a stop at age 300 removes the piece at age 320.
        if (stop >= 0 && this.field_70173_aa >= stop + StorySetPieceSpec.FADE_TICKS) {
            this.func_70106_y();
            return;
        }
        // A duration of 0 means no limit. Because beginStop ignores repeat calls, hitting this
        // every tick does not restart the fade.
        if (this.spec.durationTicks > 0 && this.field_70173_aa >= this.spec.durationTicks) {
            beginStop();
        }
        // Removed once the owner has been offline or in another world for
        // longer than the grace period.
        ServerPlayerEntity ownerPlayer = this.owner != null && this.field_70170_p.func_73046_m() != null
                ? this.field_70170_p.func_73046_m().func_184103_al().func_177451_a(this.owner)
                : null;
        // An owner in another world counts as absent. With a grace of 200, removal happens on the
        // 201st consecutive absent tick.
        if (ownerPlayer != null && ownerPlayer.field_70170_p == this.field_70170_p) {
            this.ownerAbsentTicks = 0;
        } else if (++this.ownerAbsentTicks > OWNER_GRACE_TICKS) {
            this.func_70106_y();
        }
        // The barrier is enforced only after the rise has finished and stops as soon as the fade
        // begins.
        if (this.spec.kind == StorySetPieceSpec.Kind.FOUR_VIOLET_FLAMES && this.spec.repel && !isStopping()
                && this.field_70173_aa >= this.spec.riseTicks) {
            tickRepel();
        }
        if (this.spec.kind == StorySetPieceSpec.Kind.FOUR_VIOLET_FLAMES && this.spec.hold && !isStopping()
                && this.field_70173_aa >= this.spec.riseTicks) {
            tickHold();
        }
    }

    private void tickRepel() {
        ServerWorld world = (ServerWorld) this.field_70170_p;
        for (UUID id : this.viewers) {
            ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(id);
            // Offline, other-world and spectator players are skipped, but their recorded side is
            // kept.
            if (player == null || player.field_70170_p != world || player.func_175149_v()) {
                continue;
            }
            double[] local = this.spec.toLocal(player.func_226277_ct_() - this.func_226277_ct_(),
                    player.func_226281_cx_() - this.func_226281_cx_());
            double y = player.func_226278_cu_() - this.func_226278_cu_();
            // The vertical band runs from 2 below the origin up to height. Leaving through the top
            // or bottom counts as a crossing.
            boolean inside = this.spec.insideFootprint(local[0], local[1]) && y > -2.0 && y < this.spec.height;
            Boolean side = this.sides.get(id);
            // On first sighting the side is only recorded, so a player who first appears inside is
            // then held inside.
            if (side == null) {
                this.sides.put(id, inside);
                this.lastGood.put(id, player.func_213303_ch());
                continue;
            }
            if (inside == side) {
                this.lastGood.put(id, player.func_213303_ch());
                continue;
            }
            // Crossed the barrier: teleport back to the last good position,
            // push away from the wall and show a flare at the contact point.
            Vector3d back = this.lastGood.get(id);
            if (back == null) {
                back = player.func_213303_ch();
            }
            // The push is computed from the last good position toward the side the player belongs
            // on.
            double[] push = wallPush(back, side);
            // Teleports through the player's connection so the client snaps back too; yaw and
            // pitch are kept.
            player.field_71135_a.func_147364_a(back.field_72450_a, back.field_72448_b, back.field_72449_c,
                    player.field_70177_z, player.field_70125_A);
            // Sends the player 0.7 away from the wall and 0.3 up. Marking the velocity as changed
            // makes the motion reach the client.
            player.func_213293_j(push[0] * 0.7, 0.3, push[1] * 0.7);
            player.field_70133_I = true;
            // The contact point is 0.4 back toward the wall from the last good position and 1
            // block up.
            Vector3d hit = back.func_72441_c(-push[0] * 0.4, 1.0, -push[1] * 0.4);
            flare(hit);
            // Only the player who crossed hears this rebuff.
            playRebuff(player, hit, 0.8F, 0.7F);
        }
    }

    /**
     * Keeps the owner's NPCs on their side of the barrier: a crossing actor
     * is sent back to its last good position and pushed away from the wall,
     * with a flare and a rebuff sound for nearby viewers at most once every
     * {@link #HOLD_FLARE_GAP_TICKS} ticks per actor.
     */
    private void tickHold() {
        // Actors are matched by owner, so nothing is held without one.
        if (this.owner == null) {
            return;
        }
        ServerWorld world = (ServerWorld) this.field_70170_p;
        // The search box is axis-aligned with the larger half-extent plus 16, e.g. halfX 9 and
        // halfZ 7 give a reach of 25. It also extends 16 below the origin and 16 above the top.
        double reach = Math.max(this.spec.halfX, this.spec.halfZ) + HOLD_REACH;
        AxisAlignedBB area = new AxisAlignedBB(this.func_226277_ct_() - reach, this.func_226278_cu_() - HOLD_REACH,
                this.func_226281_cx_() - reach, this.func_226277_ct_() + reach, this.func_226278_cu_() + this.spec.height + HOLD_REACH,
                this.func_226281_cx_() + reach);
        UUID ownerId = this.owner;
        // Only living NPCs whose privacy owner equals this piece's owner are held.
        for (ShinobiNpcEntity.CustomEntity actor : world.func_175647_a(
                ShinobiNpcEntity.CustomEntity.class, area,
                npc -> npc.func_70089_S() && ownerId.equals(NpcEncounterPrivacy.owner(npc)))) {
            UUID id = actor.func_110124_au();
            Vector3d at = actor.func_213303_ch();
            boolean inside = this.spec.insideBox(at.field_72450_a - this.func_226277_ct_(),
                    at.field_72448_b - this.func_226278_cu_(), at.field_72449_c - this.func_226281_cx_());
            Boolean side = this.actorSides.get(id);
            // As with players, an actor's first sighting only records its side.
            if (side != null && inside != side) {
                // An actor that was inside and is now on top of the barrier
                // is pushed down instead of sideways.
                Vector3d back = this.actorLastGood.get(id);
                if (back == null) {
                    back = at;
                }
                double[] overhead = this.spec.toLocal(
                        at.field_72450_a - this.func_226277_ct_(),
                        at.field_72449_c - this.func_226281_cx_());
                // A roof crossing is an actor that was inside and is now within the footprint but
                // at or above height. It gets no sideways push and is nudged down (-0.2) instead
                // of up.
                boolean roof = side && this.spec.insideFootprint(overhead[0], overhead[1])
                        && at.field_72448_b - this.func_226278_cu_() >= this.spec.height;
                double[] push = roof ? new double[] { 0.0, 0.0 } : wallPush(back, side);
                double lift = roof ? -0.2 : 0.15;
                // The path is cleared so the NPC does not walk straight back across.
                actor.func_70661_as().func_75499_g();
                actor.func_70634_a(back.field_72450_a, back.field_72448_b, back.field_72449_c);
                actor.func_213293_j(push[0] * 0.35, lift, push[1] * 0.35);
                actor.field_70133_I = true;
                // Fall distance is reset so the teleport and push cause no fall damage.
                actor.field_70143_R = 0.0F;
                // Flare and sound at most once per gap for each actor.
                Integer flared = this.actorFlaredAt.get(id);
                // With a gap of 10, a flare at age 100 allows the next one for this actor at age
                // 110.
                if (flared == null || this.field_70173_aa - flared >= HOLD_FLARE_GAP_TICKS) {
                    this.actorFlaredAt.put(id, this.field_70173_aa);
                    Vector3d hit = back.func_72441_c(-push[0] * 0.4, 1.0, -push[1] * 0.4);
                    flare(hit);
                    // The sound goes to each viewer in this world within 64 blocks of the hit
                    // (4096 squared).
                    for (UUID viewer : this.viewers) {
                        ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(viewer);
                        if (player == null || player.field_70170_p != world
                                || player.func_195048_a(hit) > 64 * 64) {
                            continue;
                        }
                        playRebuff(player, hit, 0.6F, 0.8F);
                    }
                }
                // Skips the update below, so the last good position stays on the actor's own side.
                continue;
            } else if (side == null) {
                this.actorSides.put(id, inside);
            }
            this.actorLastGood.put(id, at);
        }
        // Periodically drop state for actors that are gone.
        if (this.field_70173_aa % 100 == 0) {
            this.actorSides.keySet()
                    .removeIf(entityId -> world.func_217461_a(entityId) == null
                            || !world.func_217461_a(entityId).func_70089_S());
            this.actorLastGood.keySet().retainAll(this.actorSides.keySet());
            this.actorFlaredAt.keySet().retainAll(this.actorSides.keySet());
        }
    }

    /** World-space horizontal direction from the nearest wall toward the
     * side the given point belongs on. */
    private double[] wallPush(Vector3d back, boolean inside) {
        double[] lb = this.spec.toLocal(back.field_72450_a - this.func_226277_ct_(),
                back.field_72449_c - this.func_226281_cx_());
        double nx = 0.0;
        double nz = 0.0;
        // Picks the axis whose wall is nearer. With halfX 9, halfZ 7 and local (8, 2), the gaps
        // are 1 and 5, so the push is along X with sign +1. Ties go to Z, and a coordinate of
        // exactly 0 gives no push.
        if (this.spec.halfX - Math.abs(lb[0]) < this.spec.halfZ - Math.abs(lb[1])) {
            nx = Math.signum(lb[0]);
        } else {
            nz = Math.signum(lb[1]);
        }
        // An inside point is pushed toward the centre rather than outward.
        if (inside) {
            nx = -nx;
            nz = -nz;
        }
        // The local push direction is rotated back to world axes.
        return this.spec.toWorld(nx, nz);
    }

    /**
     * Sends the rebuff sound at the hit point to one player only.
     */
    private void playRebuff(ServerPlayerEntity player, Vector3d hit, float volume, float pitch) {
        // If the sound is not registered, the rebuff is silent and nothing else changes.
        SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(REBUFF_SOUND);
        if (sound == null) {
            return;
        }
        // Sent to this one player only, so other players do not hear it. Played under the hostile
        // sound category.
        player.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(sound, SoundCategory.HOSTILE, hit.field_72450_a,
                hit.field_72448_b, hit.field_72449_c, volume, pitch));
    }

    private void flare(Vector3d hit) {
        CompoundNBT flare = new CompoundNBT();
        // Stored as float offsets from the entity so the renderer can place the flare relative to
        // the piece.
        flare.func_74776_a("x", (float) (hit.field_72450_a - this.func_226277_ct_()));
        flare.func_74776_a("y", (float) (hit.field_72448_b - this.func_226278_cu_()));
        flare.func_74776_a("z", (float) (hit.field_72449_c - this.func_226281_cx_()));
        // Each new flare replaces the last. Players and actors share this one slot, so only the
        // latest flare is drawn.
        flare.func_74768_a("t", this.field_70173_aa);
        this.field_70180_af.func_187227_b(FLARE, flare);
    }

    @Override
    public boolean func_70097_a(DamageSource source, float amount) {
        // The piece can never be damaged.
        return false;
    }

    @Override
    public boolean func_70067_L() {
        return false;
    }

    @Override
    public boolean func_70104_M() {
        return false;
    }

    @Override
    public boolean func_70112_a(double distance) {
        // Distance is compared squared: rendered within 160 blocks.
        return distance < 160 * 160;
    }

    @Override
    public AxisAlignedBB func_184177_bl() {
        // Render bounds cover the whole barrier or lantern ring.
        double reach = this.spec.kind == StorySetPieceSpec.Kind.FOUR_VIOLET_FLAMES
                ? Math.max(this.spec.halfX, this.spec.halfZ) + 2.0
                : this.spec.radius + 2.0;
        return new AxisAlignedBB(this.func_226277_ct_() - reach, this.func_226278_cu_() - 2.0,
                this.func_226281_cx_() - reach, this.func_226277_ct_() + reach, this.func_226278_cu_() + this.spec.height + 8.0,
                this.func_226281_cx_() + reach);
    }

    @Override
    protected void func_70037_a(CompoundNBT compound) {
        // A piece loaded from storage removes itself at once, so it never survives a reload.
        func_70106_y();
    }

    @Override
    protected void func_213281_b(CompoundNBT compound) {
    }

    @Override
    public boolean func_184198_c(CompoundNBT compound) {
        return false;
    }

    @Override
    public IPacket<?> func_213297_N() {
        // The Forge spawn packet is what causes writeSpawnData and readSpawnData to run.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void writeSpawnData(PacketBuffer buffer) {
        spec.write(buffer);
        // The age is sent so client rise, fade and lantern timing line up with the server.
        buffer.func_150787_b(this.field_70173_aa);
    }

    @Override
    public void readSpawnData(PacketBuffer buffer) {
        // A missing payload, a bad spec or leftover bytes throws instead of producing a partly
        // read piece. A negative age is clamped to 0.
        StrictPacketValidator.requirePayload(buffer, "Story set piece spawn data");
        this.spec = StorySetPieceSpec.read(buffer);
        this.field_70173_aa = Math.max(0, buffer.func_150792_a());
        StrictPacketValidator.requireNoTrailingBytes(buffer, "Story set piece spawn data");
    }

}
