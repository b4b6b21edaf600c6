/*
 * Builds a short-lived, server-spawned slash entity and records where it touched bodies that its
 * caster has just hurt. The static spawn method runs only on the server: it clamps the kind,
 * radius and arc, takes a seed from the caster's random source and adds the entity to the world.
 * Each server tick publishes the entity's age, scans for contacts while the age is at most
 * StoryKitSlashMath.CONTACT_SCAN_TICKS, and removes the entity once its age passes LIFETIME_TICKS.
 * Clients get the shape and age once through the spawn data, then read the contacts and the age
 * from synced parameters. The entity is never written to disk.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * The Story Kit slash mark: a short-lived arc entity that reports where it
 * struck bodies. Sweep math: {@link StoryKitSlashMath}.
 */
public final class StoryKitSlash {

    /**
     * Kind indices run from 0 to KIND_COUNT - 1. Both spawn and readSpawnData clamp to that range,
     * so kind 7 becomes 4 and -1 becomes 0.
     */
    public static final int KIND_CLAW = 0;
    public static final int KIND_LIGHTNING = 1;
    public static final int KIND_BLADE = 2;
    public static final int KIND_CHAKRA = 3;
    public static final int KIND_WOOD = 4;
    public static final int KIND_COUNT = 5;

    /**
     * These match SWEEP_TICKS and LIFETIME_TICKS in StoryKitSlashMath. The server tick here
     * expires on this LIFETIME_TICKS, while the client's catchUpAge caps on the math class's copy,
     * so the two must change together.
     */
    public static final int SWEEP_TICKS = 3;
    /** Hard server-side expiry. */
    public static final int LIFETIME_TICKS = 10;

    /**
     * Registers a 0.2 by 0.2 entity that is tracked within 64 blocks with no velocity updates. The
     * custom client factory routes Forge spawn packets to the packet constructor below.
     */
    public static final EntityType<SlashEntity> SLASH = (EntityType<SlashEntity>) EntityType.Builder
            .<SlashEntity>func_220322_a(SlashEntity::new, EntityClassification.MISC)
            .setShouldReceiveVelocityUpdates(false)
            .setTrackingRange(64)
            .setUpdateInterval(10)
            .setCustomClientFactory(SlashEntity::new)
            .func_220321_a(0.2f, 0.2f)
            .func_206830_a("npc_story_slash")
            .setRegistryName("npc_story_slash");

    private StoryKitSlash() {
    }

    /**
     * Spawn one slash from {@code center} along (yaw, pitch) at radius/arc.
     * Refuses caster-less or client-side calls and returns null if the world
     * rejects the entity.
     */
    @Nullable
    public static SlashEntity spawn(LivingEntity caster, int kind, Vector3d center,
            float yaw, float pitch, float roll, float radius, float arcDegrees) {
        // A client-side world returns null, so slashes are created only on the server and reach
        // clients through the spawn packet.
        if (caster == null || caster.field_70170_p == null || caster.field_70170_p.field_72995_K) {
            return null;
        }
        SlashEntity slash = new SlashEntity(SLASH, caster.field_70170_p);
        slash.ownerId = caster.func_145782_y();
        slash.kind = MathHelper.func_76125_a(kind, 0, KIND_COUNT - 1);
        slash.yaw = yaw;
        slash.pitch = pitch;
        slash.roll = roll;
        // A radius of 12 becomes 8 and a radius of 0 becomes 0.2. The arc stays within ±330
        // degrees, and a negative arc is kept, which mirrors which side of the sweep each end
        // falls on in arcDegrees.
        slash.radius = MathHelper.func_76131_a(radius, 0.2f, 8.0f);
        slash.arc = MathHelper.func_76131_a(arcDegrees, -330.0f, 330.0f);
        // The seed is sent in the spawn data, so every client reads the same value through
        // getSeed.
        slash.seed = caster.func_70681_au().nextInt();
        slash.func_70107_b(center.field_72450_a, center.field_72448_b, center.field_72449_c);
        // Returns the slash only if the world accepts it. Otherwise the caller gets null even
        // though the fields were already set.
        return caster.field_70170_p.func_217376_c(slash) ? slash : null;
    }

    /**
     * The slash entity. It never persists and always expires.
     */
    public static final class SlashEntity extends Entity implements
            IEntityAdditionalSpawnData, JutsuCollisionTransparent,
            NpcEncounterPrivacy.FollowsCasterPrivacy {

        /** Number of contact points the server scan found (0..2). */
        private static final DataParameter<Byte> CONTACTS = EntityDataManager
                .func_187226_a(SlashEntity.class, DataSerializers.field_187191_a);
        /**
         * The six floats hold two contact points, A for slot 0 and B for slot 1. Each is stored
         * relative to the slash's own position.
         */
        private static final DataParameter<Float> CONTACT_AX = EntityDataManager
                .func_187226_a(SlashEntity.class, DataSerializers.field_187193_c);
        private static final DataParameter<Float> CONTACT_AY = EntityDataManager
                .func_187226_a(SlashEntity.class, DataSerializers.field_187193_c);
        private static final DataParameter<Float> CONTACT_AZ = EntityDataManager
                .func_187226_a(SlashEntity.class, DataSerializers.field_187193_c);
        private static final DataParameter<Float> CONTACT_BX = EntityDataManager
                .func_187226_a(SlashEntity.class, DataSerializers.field_187193_c);
        private static final DataParameter<Float> CONTACT_BY = EntityDataManager
                .func_187226_a(SlashEntity.class, DataSerializers.field_187193_c);
        private static final DataParameter<Float> CONTACT_BZ = EntityDataManager
                .func_187226_a(SlashEntity.class, DataSerializers.field_187193_c);
        /** Replicated server age; the client clock catches up to it. */
        private static final DataParameter<Integer> SERVER_AGE = EntityDataManager
                .func_187226_a(SlashEntity.class, DataSerializers.field_187192_b);
        /** Server tick of the latest scan that found a contact. */
        private static final DataParameter<Integer> CONTACT_TICK = EntityDataManager
                .func_187226_a(SlashEntity.class, DataSerializers.field_187192_b);

        /**
         * The shape fields are set once, by spawn on the server or by readSpawnData on the client,
         * and are not synced afterwards.
         */
        private int ownerId = -1;
        private int kind;
        private float yaw;
        private float pitch;
        private float roll;
        private float radius = 1.0f;
        private float arc = 120.0f;
        private int seed;
        /** Server-only contact dedupe: ids already reported for this slash. */
        private final int[] contactIds = {-1, -1};

        /** Client factory constructor for the spawn packet. */
        public SlashEntity(FMLPlayMessages.SpawnEntity packet, World world) {
            this(SLASH, world);
        }

        public SlashEntity(EntityType<? extends SlashEntity> type, World world) {
            super(type, world);
            // Turns off block collision and gravity, and marks the entity to be rendered without
            // frustum culling.
            this.field_70145_X = true;
            this.func_189654_d(true);
            this.field_70158_ak = true;
        }

        public int getKind() {
            return kind;
        }

        public float getSlashYaw() {
            return yaw;
        }

        public float getSlashPitch() {
            return pitch;
        }

        public float getRoll() {
            return roll;
        }

        public float getRadius() {
            return radius;
        }

        public float getArc() {
            return arc;
        }

        public int getSeed() {
            return seed;
        }

        public int getContactCount() {
            // Clamping the synced byte to 0..MAX_CONTACTS keeps callers within the two stored
            // slots.
            return MathHelper.func_76125_a(this.field_70180_af.func_187225_a(CONTACTS), 0, StoryKitSlashMath.MAX_CONTACTS);
        }

        /** Entity-local contact point {@code index} (0 is the first, any other the second). */
        public Vector3d getContact(int index) {
            // Any index other than 0 returns slot B, so callers should stay below getContactCount.
            if (index == 0) {
                return new Vector3d(
                        this.field_70180_af.func_187225_a(CONTACT_AX),
                        this.field_70180_af.func_187225_a(CONTACT_AY),
                        this.field_70180_af.func_187225_a(CONTACT_AZ));
            }
            return new Vector3d(
                    this.field_70180_af.func_187225_a(CONTACT_BX),
                    this.field_70180_af.func_187225_a(CONTACT_BY),
                    this.field_70180_af.func_187225_a(CONTACT_BZ));
        }

        /** Clamped scan tick of the contacts, or -1 with no contact. */
        public int getContactStart() {
            // contactStart clamps the stored tick into 1..CONTACT_SCAN_TICKS: a tick of 0 reads as
            // 1 and a tick of 5 reads as 2.
            return this.getContactCount() > 0 ? StoryKitSlashMath.contactStart(this.field_70180_af.func_187225_a(CONTACT_TICK)) : -1;
        }

        @Override
        protected void func_70088_a() {
            // Every synced parameter gets its default here: no contacts, zero points, and age and
            // contact tick at 0.
            this.field_70180_af.func_187214_a(CONTACTS, (byte) 0);
            this.field_70180_af.func_187214_a(CONTACT_AX, 0f);
            this.field_70180_af.func_187214_a(CONTACT_AY, 0f);
            this.field_70180_af.func_187214_a(CONTACT_AZ, 0f);
            this.field_70180_af.func_187214_a(CONTACT_BX, 0f);
            this.field_70180_af.func_187214_a(CONTACT_BY, 0f);
            this.field_70180_af.func_187214_a(CONTACT_BZ, 0f);
            this.field_70180_af.func_187214_a(SERVER_AGE, 0);
            this.field_70180_af.func_187214_a(CONTACT_TICK, 0);
        }

        @Override
        public void func_70071_h_() {
            super.func_70071_h_();
            // Zeroing the motion every tick keeps the slash fixed at its spawn point.
            this.func_213317_d(Vector3d.field_186680_a);
            if (this.field_70170_p.field_72995_K) {
                // The client clock only catches up to the replicated server
                // age (capped one tick past the lifetime), so everything
                // renders from that one timeline.
                this.field_70173_aa = StoryKitSlashMath.catchUpAge(this.field_70173_aa,
                        this.field_70180_af.func_187225_a(SERVER_AGE));
                return;
            }
            // Publishing the age every tick lets late or lagging clients jump forward to the
            // server's timeline.
            this.field_70180_af.func_187227_b(SERVER_AGE, this.field_70173_aa);
            // Contacts are scanned only during the first ticks: living bodies
            // near the slash, hurt by this caster within a fresh-wound window.
            if (this.field_70173_aa <= StoryKitSlashMath.CONTACT_SCAN_TICKS) {
                scanContacts();
            }
            // With LIFETIME_TICKS at 10, the entity is removed on the tick its age reaches 11.
            if (this.field_70173_aa > LIFETIME_TICKS) {
                this.func_70106_y();
            }
        }

        /**
         * Server side: records up to two nearby bodies freshly struck by the
         * caster as entity-local contact points.
         */
        private void scanContacts() {
            // Contacts from an earlier scan keep their slots, and new ones are appended after
            // them.
            int count = this.getContactCount();
            if (count >= StoryKitSlashMath.MAX_CONTACTS) {
                return;
            }
            // The owner is looked up by id on each scan. A missing or non-living owner skips the
            // scan without changing any state.
            net.minecraft.entity.Entity owner = this.field_70170_p.func_73045_a(this.ownerId);
            if (!(owner instanceof LivingEntity)) {
                return;
            }
            // The search box is the 0.2 box grown by radius + 2 on every side, so a radius of 1
            // reaches 3 blocks out.
            double reach = this.radius + 2.0;
            List<LivingEntity> bodies = this.field_70170_p.func_175647_a(LivingEntity.class,
                    this.func_174813_aQ().func_186662_g(reach),
                    living -> living != owner && !living.field_70128_L);
            int found = count;
            for (LivingEntity body : bodies) {
                if (found >= StoryKitSlashMath.MAX_CONTACTS) {
                    break;
                }
                int id = body.func_145782_y();
                // Skipping ids already stored in either slot stops one body from filling both
                // slots across the scans.
                if (this.contactIds[0] == id || this.contactIds[1] == id) {
                    continue;
                }
                // A body passes only if its last attacker is the owner, that hit was at most 3
                // ticks ago, and its hurt timer is within 3 ticks of its start. With a hurt
                // duration of 10, a hurt time of 8 passes and 6 fails.
                if (!StoryKitSlashMath.freshHit(
                        body.func_70643_av() == owner,
                        body.field_70173_aa - body.func_142015_aE(),
                        body.field_70737_aN, body.field_70738_aO)) {
                    continue;
                }
                // Impact point slightly above half height, pulled back toward
                // the slash by contactPoint.
                Vector3d local = body.func_213303_ch()
                        .func_72441_c(0.0, body.func_213302_cg() * 0.55, 0.0)
                        .func_178788_d(this.func_213303_ch());
                // For a local offset of length 2 and a body width of 0.6, the pull-back is
                // min(0.35, 1.0) = 0.35, so the point ends up 1.65 from the slash along the same
                // direction.
                Vector3d point = StoryKitSlashMath.contactPoint(local, body.func_213311_cf());
                // found doubles as the slot index: 0 writes the A parameters and 1 writes the B
                // parameters.
                this.contactIds[found] = id;
                this.field_70180_af.func_187227_b(found == 0 ? CONTACT_AX : CONTACT_BX, (float) point.field_72450_a);
                this.field_70180_af.func_187227_b(found == 0 ? CONTACT_AY : CONTACT_BY, (float) point.field_72448_b);
                this.field_70180_af.func_187227_b(found == 0 ? CONTACT_AZ : CONTACT_BZ, (float) point.field_72449_c);
                found++;
            }
            // The tick and count are written only when this scan added contacts, so CONTACT_TICK
            // marks the latest scan that found something new.
            if (found != count) {
                this.field_70180_af.func_187227_b(CONTACT_TICK, this.field_70173_aa);
                this.field_70180_af.func_187227_b(CONTACTS, (byte) found);
            }
        }

        @Override
        @Nullable
        public Entity privacyCaster() {
            net.minecraft.entity.Entity owner = this.field_70170_p.func_73045_a(this.ownerId);
            // Only a ShinobiNpcEntity.CustomEntity owner is reported as the privacy caster. Any
            // other owner, or none, yields null.
            return owner instanceof ShinobiNpcEntity.CustomEntity ? owner : null;
        }

        @Override
        public boolean func_70097_a(DamageSource source, float amount) {
            // Damage is ignored, and the next two overrides keep the slash from being picked or
            // pushed.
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

        // Never restored from disk.
        @Override
        protected void func_70037_a(CompoundNBT compound) {
            // Loading from NBT removes the entity at once, so a slash never survives a reload.
            this.func_70106_y();
        }

        @Override
        protected void func_213281_b(CompoundNBT compound) {
        }

        @Override
        public boolean func_184198_c(CompoundNBT compound) {
            // Returning false from the save hook keeps the slash out of chunk data.
            return false;
        }

        @Override
        public IPacket<?> func_213297_N() {
            // Forge's spawning packet carries writeSpawnData to the client, where readSpawnData
            // consumes it.
            return NetworkHooks.getEntitySpawningPacket(this);
        }

        /** Spawn payload: caster id, style, arc shape, seed and current age. */
        @Override
        public void writeSpawnData(PacketBuffer buffer) {
            // The field order here must match readSpawnData exactly, one read per write, because
            // the reader consumes the buffer in sequence.
            buffer.func_150787_b(this.ownerId);
            buffer.func_150787_b(this.kind);
            buffer.writeFloat(this.yaw);
            buffer.writeFloat(this.pitch);
            buffer.writeFloat(this.roll);
            buffer.writeFloat(this.radius);
            buffer.writeFloat(this.arc);
            buffer.writeInt(this.seed);
            // Late joiners start at the server's age, not 0.
            buffer.func_150787_b(this.field_70173_aa);
        }

        @Override
        public void readSpawnData(PacketBuffer buffer) {
            StrictPacketValidator.requirePayload(buffer, "Story slash spawn data");
            this.ownerId = buffer.func_150792_a();
            // The client applies the same kind, radius and arc clamps as spawn, and finite
            // replaces NaN or infinite floats with 0 before clamping.
            this.kind = MathHelper.func_76125_a(buffer.func_150792_a(), 0, KIND_COUNT - 1);
            this.yaw = finite(buffer.readFloat());
            this.pitch = finite(buffer.readFloat());
            this.roll = finite(buffer.readFloat());
            this.radius = MathHelper.func_76131_a(finite(buffer.readFloat()), 0.2f, 8.0f);
            this.arc = MathHelper.func_76131_a(finite(buffer.readFloat()), -330.0f, 330.0f);
            this.seed = buffer.readInt();
            // Accept one tick past expiry.
            this.field_70173_aa = MathHelper.func_76125_a(
                    buffer.func_150792_a(), 0, LIFETIME_TICKS + 1);
            StrictPacketValidator.requireNoTrailingBytes(buffer, "Story slash spawn data");
        }

        private static float finite(float value) {
            // NaN and both infinities become 0, and every finite value passes through unchanged.
            return Float.isFinite(value) ? value : 0f;
        }
    }
}
