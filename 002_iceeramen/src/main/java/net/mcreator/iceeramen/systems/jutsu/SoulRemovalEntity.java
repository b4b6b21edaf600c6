/*
 * A short-lived entity with no collision that is never saved, linking an owner and a target for
 * Soul Removal visuals. The server calls configure once. It records both participants, publishes a
 * validated snapshot through a synced data parameter and moves the entity to their midpoint. Each
 * server tick the entity is removed if setup is missing, either participant is gone, or the end
 * tick has passed; otherwise it keeps to the midpoint. Clients receive the same snapshot through
 * spawn data and data-parameter updates, and validate it before applying it. Participants are
 * resolved by UUID on the server and by numeric id on the client, with the UUID checked either
 * way.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class SoulRemovalEntity extends Entity implements IEntityAdditionalSpawnData, JutsuCollisionTransparent {
    /**
     * Carries the whole setup to clients as one compound tag. It is registered empty, and clients
     * ignore the empty value.
     */
    private static final DataParameter<CompoundNBT> SNAPSHOT = EntityDataManager.func_187226_a(SoulRemovalEntity.class, DataSerializers.field_192734_n);
    private java.util.UUID ownerUuid;
    private java.util.UUID targetUuid;
    /**
     * Numeric ids are used only for client-side lookup; -1 means not set.
     */
    private int ownerEntityId = -1, targetEntityId = -1, seed;
    private long startTick;
    private float targetWidth, targetHeight;
    private boolean configured;

    /**
     * Client spawn constructor; readSpawnData fills the fields afterwards.
     */
    public SoulRemovalEntity(FMLPlayMessages.SpawnEntity packet, World world) {
        this(RinneganJutsuEntities.SOUL_REMOVAL, world);
    }

    public SoulRemovalEntity(EntityType<? extends SoulRemovalEntity> type, World world) {
        super(type, world);
        // No physics: motion is zeroed every tick, and position is set directly to the midpoint.
        field_70145_X = true;
        func_189654_d(true);
    }

    public void configure(LivingEntity owner, LivingEntity target, long startTick) {
        // Rejects null, identical or cross-world participants and client-side calls. It also
        // rejects start ticks whose end would overflow when 60 is added.
        if (owner == null || target == null || owner == target || field_70170_p.field_72995_K
                || owner.field_70170_p != field_70170_p || target.field_70170_p != field_70170_p
                || startTick < 0L || startTick > Long.MAX_VALUE - 60L)
            throw new IllegalArgumentException("Soul Removal requires two distinct server participants and a valid start tick.");
        ownerUuid = owner.func_110124_au(); ownerEntityId = owner.func_145782_y();
        targetUuid = target.func_110124_au(); targetEntityId = target.func_145782_y();
        this.startTick = startTick; seed = field_70146_Z.nextInt();
        targetWidth = target.func_213311_cf(); targetHeight = target.func_213302_cg(); configured = true;
        // Validating before publishing means a setup clients would reject fails here on the server
        // instead. Examples are a shared UUID, a shared id, or a target with a non-finite or
        // non-positive size.
        CompoundNBT snapshot = encodeSnapshot();
        validateSnapshot(snapshot);
        field_70180_af.func_187227_b(SNAPSHOT, snapshot);
        follow(owner, target);
    }

    @Override protected void func_70088_a() { field_70180_af.func_187214_a(SNAPSHOT, new CompoundNBT()); }

    @Override public void func_70071_h_() {
        super.func_70071_h_();
        func_213317_d(Vector3d.field_186680_a);
        LivingEntity owner = getOwnerLiving(), target = getTargetLiving();
        // Only the server removes the entity; clients just follow whatever participants they can
        // resolve. The end check is strict. Example: start 100 gives end 160, and removal happens
        // on the first tick at game time 161.
        if (!field_70170_p.field_72995_K && (!configured || owner == null || target == null
                || !owner.func_70089_S() || !target.func_70089_S() || owner.field_70128_L || target.field_70128_L
                || field_70170_p.func_82737_E() > getEndTick()))
            func_70106_y();
        else if (owner != null && target != null) follow(owner, target);
    }

    private void follow(LivingEntity owner, LivingEntity target) {
        Vector3d midpoint = owner.func_213303_ch().func_178787_e(target.func_213303_ch()).func_186678_a(0.5D);
        func_70107_b(midpoint.field_72450_a, midpoint.field_72448_b, midpoint.field_72449_c);
    }

    /**
     * The server looks participants up by UUID and the client by numeric id. Either way the result
     * must be living, in this world and carry the stored UUID, so a reused id resolves to null.
     */
    private LivingEntity participant(java.util.UUID uuid, int id) {
        if (uuid == null || field_70170_p == null) return null;
        Entity entity = field_70170_p.field_72995_K ? field_70170_p.func_73045_a(id)
                : ((ServerWorld) field_70170_p).func_217461_a(uuid);
        return entity instanceof LivingEntity && uuid.equals(entity.func_110124_au()) && entity.field_70170_p == field_70170_p
                ? (LivingEntity) entity : null;
    }

    public LivingEntity getOwnerLiving() { return participant(ownerUuid, ownerEntityId); }
    public LivingEntity getTargetLiving() { return participant(targetUuid, targetEntityId); }
    public long getStartTick() { return startTick; }
    public long getEndTick() { return startTick + 60L; }
    public int getVisualSeed() { return seed; }
    public float getTargetWidth() { return targetWidth; }
    public float getTargetHeight() { return targetHeight; }
    public boolean isConfigured() { return configured; }

    /**
     * Render bounds cover both participants plus a margin of target width plus height, clamped to
     * 3..12 blocks, so the effect is not culled while either end is visible. Example: a 0.6 by 1.8
     * target gives 2.4, which is raised to 3.
     */
    @Override public AxisAlignedBB func_184177_bl() {
        AxisAlignedBB bounds = func_174813_aQ();
        LivingEntity owner = getOwnerLiving();
        LivingEntity target = getTargetLiving();
        if (owner != null) bounds = bounds.func_111270_a(owner.func_174813_aQ());
        if (target != null) bounds = bounds.func_111270_a(target.func_174813_aQ());
        return bounds.func_186662_g(Math.max(3.0D, Math.min(12.0D, targetWidth + targetHeight)));
    }

    @Override public boolean func_70067_L() { return false; }
    /**
     * Never persisted: reading saved data removes the entity, writing stores nothing, and the save
     * hook returns false, so a reloaded chunk does not bring it back.
     */
    @Override protected void func_70037_a(CompoundNBT tag) { func_70106_y(); }
    @Override protected void func_213281_b(CompoundNBT tag) {}
    @Override public boolean func_184198_c(CompoundNBT tag) { return false; }
    @Override public net.minecraft.network.IPacket<?> func_213297_N() { return NetworkHooks.getEntitySpawningPacket(this); }

    private CompoundNBT encodeSnapshot() {
        CompoundNBT tag = new CompoundNBT();
        tag.func_74768_a("Version", 1);
        if (ownerUuid != null) tag.func_186854_a("Owner", ownerUuid);
        if (targetUuid != null) tag.func_186854_a("Target", targetUuid);
        tag.func_74768_a("OwnerId", ownerEntityId); tag.func_74768_a("TargetId", targetEntityId);
        tag.func_74772_a("Start", startTick); tag.func_74768_a("Seed", seed);
        tag.func_74776_a("Width", targetWidth); tag.func_74776_a("Height", targetHeight);
        return tag;
    }

    /**
     * Requires version 1, distinct owner and target UUIDs, and non-negative, distinct ids. Numeric
     * keys must be stored as int (type 3) or long (type 4), the start tick must not overflow, and
     * both sizes must be finite within (0, 256]. Any failure throws.
     */
    static void validateSnapshot(CompoundNBT tag) {
        if (tag == null || tag.func_74762_e("Version") != 1
                || !tag.func_186855_b("Owner") || !tag.func_186855_b("Target")
                || tag.func_186857_a("Owner").equals(tag.func_186857_a("Target"))
                || !tag.func_150297_b("OwnerId", 3) || !tag.func_150297_b("TargetId", 3)
                || !tag.func_150297_b("Seed", 3) || tag.func_74762_e("OwnerId") < 0
                || tag.func_74762_e("TargetId") < 0 || tag.func_74762_e("OwnerId") == tag.func_74762_e("TargetId")
                || !tag.func_150297_b("Start", 4) || tag.func_74763_f("Start") < 0L
                || tag.func_74763_f("Start") > Long.MAX_VALUE - 60L
                || !validDimension(tag.func_74760_g("Width")) || !validDimension(tag.func_74760_g("Height")))
            throw new IllegalArgumentException("Invalid Soul Removal visual snapshot.");
    }

    private static boolean validDimension(float value) {
        return Float.isFinite(value) && value > 0.0F && value <= 256.0F;
    }

    /**
     * Validation runs before any field is written, so a bad tag leaves the entity unchanged.
     */
    private void applySnapshot(CompoundNBT tag) {
        validateSnapshot(tag);
        ownerUuid = tag.func_186857_a("Owner"); targetUuid = tag.func_186857_a("Target");
        ownerEntityId = tag.func_74762_e("OwnerId"); targetEntityId = tag.func_74762_e("TargetId");
        startTick = tag.func_74763_f("Start"); seed = tag.func_74762_e("Seed");
        targetWidth = tag.func_74760_g("Width"); targetHeight = tag.func_74760_g("Height");
        configured = true;
    }

    /**
     * Applies the snapshot on the client whenever the synced tag changes, skipping the empty
     * initial value.
     */
    @Override public void func_184206_a(DataParameter<?> key) {
        super.func_184206_a(key);
        if (field_70170_p != null && field_70170_p.field_72995_K && SNAPSHOT.equals(key)
                && !field_70180_af.func_187225_a(SNAPSHOT).isEmpty())
            applySnapshot(field_70180_af.func_187225_a(SNAPSHOT));
    }

    @Override public void writeSpawnData(net.minecraft.network.PacketBuffer buffer) { buffer.func_150786_a(encodeSnapshot()); }
    /**
     * The buffer is checked with StrictPacketValidator before and after reading the tag, and
     * applySnapshot throws on an invalid tag.
     */
    @Override public void readSpawnData(net.minecraft.network.PacketBuffer buffer) {
        net.mcreator.iceeramen.util.StrictPacketValidator.requirePayload(buffer, "Soul Removal visual spawn");
        applySnapshot(buffer.func_150793_b());
        net.mcreator.iceeramen.util.StrictPacketValidator.requireNoTrailingBytes(buffer, "Soul Removal visual spawn");
    }
}
