package net.mcreator.iceeramen.systems.jutsu;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.StoryKitPoseRenderer;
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
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Small entity (no AI, no hitbox) that follows its OWNER and drives the
 * owner's hand seals / held prop pose for scripted kit moves. The rig math
 * lives in StoryKitPoseMath.
 *
 * Lifetime is self-contained and bounded: the server removes the pose once
 * its owner is dead, removed or in another world, shortly after the pose was
 * ended, and in any case after MAX_LIFETIME_TICKS.
 *
 * Spawn via StoryKitPose#start and end via PoseEntity#end.
 */
public final class StoryKitPose {

    // Hard cap on a pose entity's lifetime, in ticks (10 seconds).
    public static final int MAX_LIFETIME_TICKS = 200;

    private StoryKitPose() {
    }

    @Nullable
    public static PoseEntity start(LivingEntity owner, int kind) {
        // Spawns on the server only. Callers get null for a null owner, a missing world or a
        // client-side call, and must handle it.
        if (owner == null || owner.field_70170_p == null || owner.field_70170_p.field_72995_K) {
            return null;
        }
        PoseEntity entity = new PoseEntity(POSE, owner.field_70170_p);
        entity.func_184212_Q().func_187227_b(PoseEntity.OWNER_ID, owner.func_145782_y());
        // Same 0..15 range that readSpawnData enforces, e.g. 20 becomes 15 and -3 becomes 0.
        entity.func_184212_Q().func_187227_b(PoseEntity.KIND, MathHelper.func_76125_a(kind, 0, 15));
        // Same mid-height anchor the tick uses, e.g. an owner 1.8 tall puts the pose at feet y +
        // 0.9.
        entity.func_70107_b(owner.func_226277_ct_(), owner.func_226278_cu_() + (double) (owner.func_213302_cg() * 0.5F), owner.func_226281_cx_());
        // Null when the world does not accept the entity.
        return owner.field_70170_p.func_217376_c(entity) ? entity : null;
    }

    public static final class PoseEntity extends Entity implements IEntityAdditionalSpawnData, JutsuCollisionTransparent, NpcEncounterPrivacy.FollowsCasterPrivacy, StoryNpcPoseDriver {
        static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(PoseEntity.class, DataSerializers.field_187192_b);
        static final DataParameter<Integer> KIND = EntityDataManager.func_187226_a(PoseEntity.class, DataSerializers.field_187192_b);
        static final DataParameter<Integer> END_TICK = EntityDataManager.func_187226_a(PoseEntity.class, DataSerializers.field_187192_b);
        static final DataParameter<Integer> SERVER_AGE = EntityDataManager.func_187226_a(PoseEntity.class, DataSerializers.field_187192_b);
        static final DataParameter<Integer> ACCENT_TICK = EntityDataManager.func_187226_a(PoseEntity.class, DataSerializers.field_187192_b);
        static final DataParameter<Integer> ACCENT_TYPE = EntityDataManager.func_187226_a(PoseEntity.class, DataSerializers.field_187192_b);

        public PoseEntity(FMLPlayMessages.SpawnEntity packet, World world) {
            this(POSE, world);
        }

        public PoseEntity(EntityType<? extends PoseEntity> type, World world) {
            super(type, world);
            field_70145_X = true;
            func_189654_d(true);
            field_70158_ak = true;
        }

        @Override
        protected void func_70088_a() {
            // The -1 defaults act as "unset": END_TICK below 0 means not ending (see isEnding),
            // and ACCENT_TICK -1 means no accent has played.
            field_70180_af.func_187214_a(OWNER_ID, -1);
            field_70180_af.func_187214_a(KIND, 0);
            field_70180_af.func_187214_a(END_TICK, -1);
            field_70180_af.func_187214_a(SERVER_AGE, 0);
            field_70180_af.func_187214_a(ACCENT_TICK, -1);
            field_70180_af.func_187214_a(ACCENT_TYPE, -1);
        }

        /** One-shot gesture overlaid on the sustained pose. Server-side;
         * mirrors to the client through sync. */
        public void accent(int accentType) {
            if (field_70170_p.field_72995_K) {
                return;
            }
            // Type is clamped to 0..4. A new accent replaces the previous one and restarts from
            // the current age.
            field_70180_af.func_187227_b(ACCENT_TYPE, MathHelper.func_76125_a(accentType, 0, 4));
            field_70180_af.func_187227_b(ACCENT_TICK, this.field_70173_aa);
        }

        public int getKind() {
            return field_70180_af.func_187225_a(KIND);
        }

        public int getOwnerId() {
            return field_70180_af.func_187225_a(OWNER_ID);
        }

        public int getEndTick() {
            return field_70180_af.func_187225_a(END_TICK);
        }

        @Nullable
        public LivingEntity getOwnerEntity() {
            Entity entity = field_70170_p.func_73045_a(field_70180_af.func_187225_a(OWNER_ID));
            return entity instanceof LivingEntity ? (LivingEntity) entity : null;
        }

        /** End the pose after a short outro (the arms ease back to idle). */
        public void end() {
            // Only the first call counts. Later calls keep the original END_TICK so the outro is
            // not restarted, and client calls do nothing.
            if (!field_70170_p.field_72995_K && getEndTick() < 0) {
                field_70180_af.func_187227_b(END_TICK, this.field_70173_aa);
            }
        }

        public boolean isEnding() {
            return getEndTick() >= 0;
        }

        @Override
        @Nullable
        public float[] storyPoseRig(float ageSeconds) {
            int endTick = getEndTick();
            // -1F tells the rig the pose is not ending.
            return StoryKitPoseMath.rig(getKind(), ageSeconds, endTick < 0 ? -1F : (float) endTick,
                    field_70180_af.func_187225_a(ACCENT_TICK), field_70180_af.func_187225_a(ACCENT_TYPE));
        }

        @Override
        public void func_70071_h_() {
            super.func_70071_h_();
            // Motion is zeroed because position is set directly each tick, so nothing accumulates.
            this.func_213317_d(Vector3d.field_186680_a);
            LivingEntity owner = getOwnerEntity();

            // Follow the owner's mid-height every tick.
            if (owner != null) {
                func_70107_b(owner.func_226277_ct_(), owner.func_226278_cu_() + (double) (owner.func_213302_cg() * 0.5F), owner.func_226281_cx_());
            }

            if (field_70170_p.field_72995_K) {
                // The synced server age is the pose clock (the client
                // entity's own counter starts at its spawn-packet arrival).
                this.field_70173_aa = Math.max(this.field_70173_aa, field_70180_af.func_187225_a(SERVER_AGE));
                if (owner != null) {
                    // Client pose driving runs only while the owner resolves on this side.
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> StoryKitPoseRenderer.tickClient(this));
                }
                return;
            }

            // Age in the data manager so it is mirrored to tracking clients.
            field_70180_af.func_187227_b(SERVER_AGE, this.field_70173_aa);

            // Server-side lifetime: remove once the owner can no longer be
            // posed (dead / gone / in another world), a few ticks after the
            // pose was ended, or at the hard cap.
            int endTick = getEndTick();
            // The client never removes the pose; it disappears when the server removes it. With
            // end() at age 50, removal happens at age 57 (first age > 56). The hard cap removes it
            // at age 201.
            if (owner == null
                    || !owner.func_70089_S()
                    || owner.field_70128_L
                    || owner.field_70170_p != field_70170_p
                    || this.field_70173_aa > MAX_LIFETIME_TICKS
                    || (endTick >= 0 && this.field_70173_aa > endTick + 5 + 1)) {
                this.func_70106_y();
            }
        }

        // Privacy follows the owning shinobi NPC.
        @Override
        @Nullable
        public net.minecraft.entity.Entity privacyCaster() {
            LivingEntity owner = getOwnerEntity();
            // Owners that are not shinobi NPCs give no privacy caster.
            return owner instanceof ShinobiNpcEntity.CustomEntity ? owner : null;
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
        protected void func_70037_a(CompoundNBT compound) {
            // Transient effect; never persists across a reload.
            this.func_70106_y();
        }

        /**
         * Nothing is saved, consistent with the save check returning false and a load removing the
         * entity.
         */
        @Override
        protected void func_213281_b(CompoundNBT compound) {
        }

        // Never written to disk.
        @Override
        public boolean func_184198_c(CompoundNBT compound) {
            return false;
        }

        @Override
        public IPacket<?> func_213297_N() {
            // The Forge spawn packet is what makes writeSpawnData and readSpawnData run.
            return NetworkHooks.getEntitySpawningPacket(this);
        }

        @Override
        public void writeSpawnData(PacketBuffer buffer) {
            // Write order must match readSpawnData: owner id, kind, then age, each a var int.
            buffer.func_150787_b(field_70180_af.func_187225_a(OWNER_ID));
            buffer.func_150787_b(field_70180_af.func_187225_a(KIND));
            // Age at send: the pose's reconstituted lifetime anchor.
            buffer.func_150787_b(this.field_70173_aa);
        }

        @Override
        public void readSpawnData(PacketBuffer buffer) {
            // This check and the trailing-bytes check bracket exactly three fields, so adding a
            // field means changing both methods.
            StrictPacketValidator.requirePayload(buffer, "Story pose spawn data");
            field_70180_af.func_187227_b(OWNER_ID, buffer.func_150792_a());
            field_70180_af.func_187227_b(KIND, MathHelper.func_76125_a(buffer.func_150792_a(), 0, 15));
            // The incoming age is clamped to 0..200, so the client clock cannot start negative or
            // beyond the lifetime cap.
            this.field_70173_aa = MathHelper.func_76125_a(buffer.func_150792_a(), 0, MAX_LIFETIME_TICKS);
            StrictPacketValidator.requireNoTrailingBytes(buffer, "Story pose spawn data");
        }
    }

    /**
     * The client factory builds through the spawn-packet constructor. Velocity updates are off
     * because both sides reposition the pose on the owner every tick.
     */
    public static final EntityType<PoseEntity> POSE = (EntityType<PoseEntity>) EntityType.Builder.<PoseEntity>func_220322_a(PoseEntity::new, EntityClassification.MISC)
            .setShouldReceiveVelocityUpdates(false).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(PoseEntity::new).func_220321_a(0.2F, 0.2F)
            .func_206830_a("npc_story_pose").setRegistryName("npc_story_pose");
}
