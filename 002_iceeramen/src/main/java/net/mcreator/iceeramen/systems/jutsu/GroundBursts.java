/*
 * Spawns short-lived ground burst effect entities and, on request, sends rate-limited camera shake
 * to nearby players. Callers build a Request from a world and a point, then set profile, strength,
 * horizontal bias, privacy anchor and shake. Calling spawn copies those values into a new
 * GroundBurstEntity and adds it to the world. The entity carries its parameters to clients in its
 * spawn data, where they are validated and clamped. On the server it removes itself once its age
 * passes the profile's visualsEnd. LAST_SHAKE is the only shared state: it holds the game time
 * each player was last shaken, so shake can skip players shaken too recently.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.GroundBurstRenderer;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Registry and bounded request layer for ground burst FX.
 *
 * <p>Callers describe {@code (world, point, profile, strength, bias)}; this
 * registry validates, spawns, and optionally triggers camera shake. Scheduling
 * remains outside this file: callers supply a direct world/position request.
 */
@IceeramenModElements.ModElement.Tag
public final class GroundBursts extends IceeramenModElements.ModElement {

    /**
     * Minimum gap in game ticks between two shakes of the same player: with the last shake at tick
     * 100, a burst at 102 is skipped and one at 104 is sent.
     */
    static final int SHAKE_SPACING_TICKS = 4;
    /**
     * Static and shared by every burst. Weak keys let an entry go once its player object is no
     * longer strongly referenced.
     */
    private static final Map<ServerPlayerEntity, Long> LAST_SHAKE = new WeakHashMap<>();

    /**
     * The raw cast bridges the builder's generic type. Bursts never move, so they get no velocity
     * updates. They are tracked up to 96 blocks and use a 0.1 by 0.1 box. The custom client
     * factory builds the entity on the client, where readSpawnData then fills it.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final EntityType<GroundBurstEntity> GROUND_BURST = (EntityType) EntityType.Builder.<GroundBurstEntity>func_220322_a(GroundBurstEntity::new, EntityClassification.MISC)
            .setShouldReceiveVelocityUpdates(false)
            .setTrackingRange(96)
            .setUpdateInterval(10)
            .setCustomClientFactory(GroundBurstEntity::new)
            .func_220321_a(0.1f, 0.1f)
            .func_206830_a("ground_burst")
            .setRegistryName("ground_burst");

    public GroundBursts(IceeramenModElements instance) {
        super(instance, 2622);
        // Renderer registration runs only on the client, and the nested lambda keeps client-only
        // classes from loading on a dedicated server.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> FMLJavaModLoadingContext.get().getModEventBus()
                        .register(new GroundBurstRenderer.ModelRegisterHandler()));
    }

    @Override
    public void initElements() {
        this.elements.entities.add(() -> GROUND_BURST);
    }

    /**
     * Visual marker with no collision and no gravity whose only state is the burst parameters. It
     * ignores damage, cannot be pushed and is never kept in saved data.
     */
    public static final class GroundBurstEntity extends Entity
            implements IEntityAdditionalSpawnData, JutsuCollisionTransparent,
            NpcEncounterPrivacy.FollowsCasterPrivacy {
        /**
         * Kept valid by Request.profile on the server and by readSpawnData on clients; profile()
         * resolves it through GroundBurstProfile.of.
         */
        int profile = 0;
        /**
         * On the server this is the caller's raw value; clients clamp it to 0..8 on receipt.
         */
        float strength = 1f;
        float biasX;
        float biasZ;
        /**
         * Set only by Request.spawn on the server and not written to spawn data, so on clients it
         * stays null.
         */
        @Nullable
        Entity privacyAnchor;

        public GroundBurstEntity(FMLPlayMessages.SpawnEntity packet, World world) {
            this(GROUND_BURST, world);
        }

        public GroundBurstEntity(EntityType<? extends GroundBurstEntity> type, World world) {
            super(type, world);
            this.field_70145_X = true;
            this.func_189654_d(true);
            this.field_70158_ak = true;
        }

        public GroundBurstProfile profile() {
            return GroundBurstProfile.of(profile);
        }

        public int profileId() {
            return profile;
        }

        public float strength() {
            return strength;
        }

        public float biasX() {
            return biasX;
        }

        public float biasZ() {
            return biasZ;
        }

        /** Deterministic per-spawn seed derived from the entity id. */
        public int seed() {
            // The prime multiplier spreads nearby ids apart: id 3 gives 3 * 7919 + 17 = 23774.
            // Large ids wrap on int overflow but still map to one fixed value.
            return this.func_145782_y() * 7919 + 17;
        }

        @Override
        protected void func_70088_a() {
        }

        @Override
        public void func_70071_h_() {
            super.func_70071_h_();
            // Motion is zeroed every tick, so the burst never drifts.
            this.func_213317_d(Vector3d.field_186680_a);
            // Only the server removes the burst, once its age exceeds the profile's visualsEnd.
            if (!this.field_70170_p.field_72995_K && this.field_70173_aa > profile().visualsEnd) {
                this.func_70106_y();
            }
        }

        @Override
        @Nullable
        public Entity privacyCaster() {
            return privacyAnchor;
        }

        @Override
        public boolean func_70097_a(DamageSource source, float amount) {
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
            // The squared render distance matches the 96-block tracking range.
            return distance < 96.0 * 96.0;
        }

        @Override
        protected void func_70037_a(CompoundNBT compound) {
            // A burst read from saved data is discarded at once, so none outlive a reload.
            this.func_70106_y();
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
            return NetworkHooks.getEntitySpawningPacket(this);
        }

        @Override
        public void writeSpawnData(PacketBuffer buffer) {
            // Field order must match readSpawnData exactly: varint profile, three floats, varint
            // age. Age is floored at 0 so the varint is never negative.
            buffer.func_150787_b(profile);
            buffer.writeFloat(strength);
            buffer.writeFloat(biasX);
            buffer.writeFloat(biasZ);
            buffer.func_150787_b(Math.max(0, this.field_70173_aa));
        }

        @Override
        public void readSpawnData(PacketBuffer buffer) {
            StrictPacketValidator.requirePayload(buffer, "Ground burst spawn data");
            int profile = buffer.func_150792_a();
            float strength = buffer.readFloat();
            float biasX = buffer.readFloat();
            float biasZ = buffer.readFloat();
            int age = buffer.func_150792_a();
            // Extra bytes fail the read, so a mismatched layout is rejected instead of being
            // half-parsed.
            StrictPacketValidator.requireNoTrailingBytes(buffer, "Ground burst spawn data");
            // Unknown profiles, NaN or infinite floats and negative ages throw. Values that are
            // finite but out of range are clamped below instead.
            if (!GroundBurstProfile.valid(profile)
                    || !Float.isFinite(strength)
                    || !Float.isFinite(biasX)
                    || !Float.isFinite(biasZ)
                    || age < 0) {
                throw new IllegalArgumentException("Invalid ground burst spawn data");
            }
            this.profile = profile;
            // Strength 12 becomes 8 and -0.5 becomes 0; each bias component is held to -1..1.
            this.strength = MathHelper.func_76131_a(strength, 0F, 8F);
            this.biasX = MathHelper.func_76131_a(biasX, -1F, 1F);
            this.biasZ = MathHelper.func_76131_a(biasZ, -1F, 1F);
            // Age is capped at visualsEnd, so a client that sees the burst late starts no later
            // than the end of the profile's visuals.
            this.field_70173_aa = Math.min(age, profile().visualsEnd);
        }
    }

    /**
     * Fluent per-cast request describing a single ground burst and its
     * optional camera shake.
     */
    public static final class Request {
        /**
         * Fixed at creation. All other fields default to profile 0, strength 1, no bias, no
         * privacy anchor and no shake until a setter changes them.
         */
        private final ServerWorld world;
        private final Vector3d at;
        private int profile = 0;
        private float strength = 1f;
        private float biasX;
        private float biasZ;
        @Nullable
        private Entity privacy;
        private double shakeRadius;
        private float shakeStrength;
        private int shakeTicks;

        private Request(ServerWorld world, Vector3d at) {
            if (world == null || at == null) {
                throw new IllegalArgumentException("A ground burst needs a world and a position");
            }
            this.world = world;
            this.at = at;
        }

        public static Request at(ServerWorld world, Vector3d ground) {
            return new Request(world, ground);
        }

        /**
         * Invalid ids fail here, before spawn, so the server entity never holds an unknown
         * profile.
         */
        public Request profile(int profile) {
            if (!GroundBurstProfile.valid(profile)) {
                throw new IllegalArgumentException("Unknown ground burst profile " + profile);
            }
            this.profile = profile;
            return this;
        }

        /**
         * Neither checked nor clamped here; the server entity receives the value as given.
         */
        public Request strength(float strength) {
            this.strength = strength;
            return this;
        }

        /**
         * Only the horizontal direction is kept, normalized: (3, 5, 4) has horizontal length 5 and
         * gives biasX 0.6 and biasZ 0.8. A null vector, or one whose horizontal length is under
         * 1e-6, gives zero bias and avoids dividing by almost nothing.
         */
        public Request bias(@Nullable Vector3d direction) {
            if (direction == null) {
                this.biasX = 0F;
                this.biasZ = 0F;
                return this;
            }
            double length = Math.sqrt(
                    direction.field_72450_a * direction.field_72450_a
                            + direction.field_72449_c * direction.field_72449_c);
            this.biasX = length < 1.0E-6 ? 0F : (float) (direction.field_72450_a / length);
            this.biasZ = length < 1.0E-6 ? 0F : (float) (direction.field_72449_c / length);
            return this;
        }

        public Request privacy(@Nullable Entity entity) {
            this.privacy = entity;
            return this;
        }

        /**
         * Stored as given. Spawn sends shake only when ticks and strength are both positive, and
         * shake caps the strength it sends at 2.
         */
        public Request shake(double radius, float strength, int ticks) {
            this.shakeRadius = radius;
            this.shakeStrength = strength;
            this.shakeTicks = ticks;
            return this;
        }

        @Nullable
        public GroundBurstEntity spawn() {
            GroundBurstEntity burst = new GroundBurstEntity(GROUND_BURST, world);
            burst.profile = profile;
            burst.strength = strength;
            burst.biasX = biasX;
            burst.biasZ = biasZ;
            burst.privacyAnchor = privacy;
            burst.func_70107_b(at.field_72450_a, at.field_72448_b, at.field_72449_c);
            // If the world refuses the entity, nothing is shaken and null is returned, so callers
            // must handle null.
            if (!world.func_217376_c(burst)) {
                return null;
            }
            if (shakeTicks > 0 && shakeStrength > 0F) {
                // Shake runs after the add, so the burst already has its world position and the id
                // that seed depends on.
                GroundBursts.shake(burst, shakeRadius, shakeStrength, shakeTicks);
            }
            return burst;
        }
    }

    /**
     * Sends one bounded camera-shake packet to each nearby player allowed to
     * track the burst, with a server-side floor on how often any one player
     * can be shaken.
     */
    private static void shake(GroundBurstEntity burst, double radius, float strength, int ticks) {
        // The cast holds because only Request.spawn calls this method, with a burst created in a
        // ServerWorld.
        ServerWorld world = (ServerWorld) burst.field_70170_p;
        long now = world.func_82737_E();
        Vector3d at = burst.func_213303_ch();
        // Radius is compared squared. Only players that may track the burst under encounter
        // privacy are shaken.
        for (ServerPlayerEntity viewer : world.func_217490_a(player ->
                player.func_195048_a(at) <= radius * radius
                        && NpcEncounterPrivacy.canTrack(player, burst))) {
            Long last = LAST_SHAKE.get(viewer);
            // A player shaken fewer than SHAKE_SPACING_TICKS ago is skipped. Because of the now >=
            // last test, a stored time ahead of now blocks nothing and is overwritten.
            if (last != null && now - last < SHAKE_SPACING_TICKS && now >= last) {
                continue;
            }
            // Recorded before sending, so the gap counts from this shake.
            LAST_SHAKE.put(viewer, now);
            // XOR with the viewer's id gives each player a different but repeatable pattern for
            // the same burst.
            JutsuCameraShake.sendTo(world, viewer, at, radius, Math.min(strength, 2F), ticks,
                    burst.seed() ^ viewer.func_145782_y());
        }
    }
}
