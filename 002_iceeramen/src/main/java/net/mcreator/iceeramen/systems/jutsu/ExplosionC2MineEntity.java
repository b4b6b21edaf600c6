/*
 * Drives a C2 mine: a thrown charge that falls with drag and gravity, stays inert for its first 20
 * ticks, then arms and explodes through ExplosionBlasts when a target accepted by
 * ExplosionC2DragonSummons.legal comes within 2 blocks of its centre, or at age 400 regardless.
 * Story mines are spawned already armed by spawnStoryMine, never trigger themselves, and go off
 * only when storyBlast is called, which plays the blast presentation to the given players. Both
 * paths share the detonated flag, so a mine fires at most once. Clients run the same motion step
 * and then apply position corrections buffered by ExplosionClientMotion, while arming and
 * triggering stay on the server.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MoverType;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class ExplosionC2MineEntity extends Entity implements IEntityAdditionalSpawnData, ElementalJutsuEntity,
        JutsuCollisionTransparent, NpcEncounterPrivacy.PrivateToViewers {
    /**
     * Owner's network id, synced so owner() and privateViewers can look the entity up on either
     * side; -1 until configure sets it.
     */
    private static final DataParameter<Integer> OWNER_ID =
            EntityDataManager.func_187226_a(ExplosionC2MineEntity.class, DataSerializers.field_187192_b);
    private static final DataParameter<Boolean> ARMED =
            EntityDataManager.func_187226_a(ExplosionC2MineEntity.class, DataSerializers.field_187198_h);
    /**
     * Not written to spawn data, so on a client it stays null and owner() then accepts any living
     * entity holding the synced id.
     */
    private UUID ownerUuid;
    private int seed;
    private boolean detonated;
    private boolean storyMine;
    @Nullable
    private Set<UUID> storyViewers;
    private final ExplosionClientMotion clientMotion = new ExplosionClientMotion(4);

    public ExplosionC2MineEntity(EntityType<? extends ExplosionC2MineEntity> type, World world) {
        super(type, world);
    }

    public ExplosionC2MineEntity(FMLPlayMessages.SpawnEntity spawn, World world) {
        this(ExplosionC2Entities.MINE, world);
    }

    /**
     * The owner's yaw is copied into both the current and previous yaw so the first rendered frame
     * does not turn from the default rotation.
     */
    void configure(LivingEntity owner, Vector3d start, Vector3d toss, int seed) {
        ownerUuid = owner.func_110124_au();
        field_70180_af.func_187227_b(OWNER_ID, owner.func_145782_y());
        this.seed = seed;
        func_70107_b(start.field_72450_a, start.field_72448_b, start.field_72449_c);
        func_213317_d(toss);
        field_70177_z = field_70126_B = owner.field_70177_z;
    }

    @Override
    protected void func_70088_a() {
        field_70180_af.func_187214_a(OWNER_ID, -1);
        field_70180_af.func_187214_a(ARMED, false);
    }

    public boolean armed() { return field_70180_af.func_187225_a(ARMED); }

    @Nullable
    public static ExplosionC2MineEntity spawnStoryMine(ServerWorld world, Vector3d feet, int seed,
            Collection<UUID> viewers) {
        // Returns null without spawning when any input is missing or the viewer set is empty, and
        // also when the world does not accept the new entity.
        if (world == null || feet == null || viewers == null || viewers.isEmpty()) return null;
        ExplosionC2MineEntity mine = new ExplosionC2MineEntity(ExplosionC2Entities.MINE, world);
        mine.storyMine = true;
        mine.storyViewers = Collections.unmodifiableSet(new LinkedHashSet<>(viewers));
        mine.seed = seed; mine.func_70107_b(feet.field_72450_a, feet.field_72448_b, feet.field_72449_c);
        // Masking with 0xFFFF keeps the value non-negative before the modulo, so yaw lies in
        // 0..359; seed 1000 gives 1000 % 360 = 280.
        mine.field_70177_z = mine.field_70126_B = (seed & 0xFFFF) % 360; mine.field_70180_af.func_187227_b(ARMED, true);
        return world.func_217376_c(mine) ? mine : null;
    }

    public boolean isStoryMine() { return storyMine; }

    public void storyBlast(List<ServerPlayerEntity> viewers) {
        // The detonated flag is set before presenting so a repeated call is ignored; this path
        // uses the presentation call instead of ExplosionBlasts.detonate.
        if (!storyMine || detonated || !(field_70170_p instanceof ServerWorld)) return;
        detonated = true; Vector3d centre = centre();
        ExplosionBlastPresentation.presentTo((ServerWorld) field_70170_p, centre, ExplosionBlastProfile.C2_MINE,
                seed, this, viewers);
        func_70106_y();
    }
    public int visualSeed() { return seed; }
    @Nullable LivingEntity owner() {
        // The id lookup is confirmed against the stored UUID, so an unrelated entity that reuses
        // the id is not treated as the owner.
        Entity entity = field_70170_p.func_73045_a(field_70180_af.func_187225_a(OWNER_ID));
        return entity instanceof LivingEntity && (ownerUuid == null || ownerUuid.equals(entity.func_110124_au()))
                ? (LivingEntity) entity : null;
    }

    @Override
    public void func_70071_h_() {
        super.func_70071_h_();
        Vector3d v = func_213322_ci();
        // Drag 0.96 on x and z, gravity 0.06, fall speed capped at 1.2; a mine moving (1, 0, 0) in
        // the air steps with (0.96, -0.06, 0).
        if (!field_70122_E || v.func_189985_c() > 1.0E-6) {
            v = new Vector3d(v.field_72450_a * 0.96, Math.max(-1.2, v.field_72448_b - 0.06),
                    v.field_72449_c * 0.96);
            // On the server the destination is checked first, and the move is skipped when
            // removeIfDestinationInvalid reports it has handled the mine.
            if (field_70170_p.field_72995_K || !JutsuProjectileLifecycle
                    .removeIfDestinationInvalid(this, func_213303_ch().func_178787_e(v))) {
                if (field_70128_L) return;
                func_213315_a(MoverType.SELF, v);
                // Landing halves horizontal speed and drops vertical speed; once squared speed is
                // under 1.0E-4 it is zeroed, so a resting mine skips this block.
                if (field_70122_E) v = new Vector3d(v.field_72450_a * 0.5, 0, v.field_72449_c * 0.5);
                if (v.func_189985_c() < 1.0E-4) v = Vector3d.field_186680_a;
                func_213317_d(v);
            }
        }
        if (field_70170_p.field_72995_K) {
            Vector3d corrected = clientMotion.takeCorrection();
            // Only a correction other than the shared zero constant moves the mine.
            if (corrected != Vector3d.field_186680_a) {
                func_70107_b(func_226277_ct_() + corrected.field_72450_a, func_226278_cu_() + corrected.field_72448_b,
                        func_226281_cx_() + corrected.field_72449_c);
            }
            return;
        }
        if (field_70128_L) return;
        // Story mines wait for storyBlast and skip all owner and proximity checks.
        if (storyMine) return;
        LivingEntity owner = owner();
        if (detonated || owner == null || !ExplosionCasts
                .isOwnerAuthorized(owner, this, "explosion_c2_dragon")
                || net.mcreator.iceeramen.systems.jutsu.JutsuProjectileLifecycle
                .removeIfInvalid(this, owner)) {
            if (!field_70128_L) func_70106_y();
            return;
        }
        // Timeline: ticks 0 to 19 inert, from 20 armed and scanning, and at 400 the mine blows
        // whether or not anything came near.
        if (field_70173_aa >= 400) { blow(owner); return; }
        if (field_70173_aa < 20) return;
        if (!armed()) field_70180_af.func_187227_b(ARMED, true);
        Vector3d center = centre();
        double radius = 2.0;
        // The search box is a cube reaching 3 from the centre; the exact box distance then narrows
        // it to 2, and the first target inside blows the mine.
        for (LivingEntity target : MultipartCombatTargets.livingEntities(field_70170_p,
                new AxisAlignedBB(center, center).func_186662_g(radius + 1.0),
                entity -> ExplosionC2DragonSummons.legal(owner, entity))) {
            if (distanceToBox(center, target.func_174813_aQ()) <= radius) { blow(owner); return; }
        }
    }

    /**
     * Zero on an axis where the point lies inside the box range; a point at (0, 0, 0) against a
     * box spanning x 3..4, y -1..1, z -1..1 gives dx 3, dy 0, dz 0, so distance 3.
     */
    static double distanceToBox(Vector3d point, AxisAlignedBB box) {
        double dx = Math.max(0, Math.max(box.field_72340_a - point.field_72450_a, point.field_72450_a - box.field_72336_d));
        double dy = Math.max(0, Math.max(box.field_72338_b - point.field_72448_b, point.field_72448_b - box.field_72337_e));
        double dz = Math.max(0, Math.max(box.field_72339_c - point.field_72449_c, point.field_72449_c - box.field_72334_f));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Blast and detection point, 0.45 above the entity position.
     */
    Vector3d centre() { return func_213303_ch().func_72441_c(0, 0.45, 0); }

    private void blow(LivingEntity owner) {
        // Guards against a second detonation once the flag is set.
        if (detonated) return;
        detonated = true;
        Vector3d centre = centre();
        func_70106_y();
        ExplosionBlasts.detonate((ServerWorld) field_70170_p, this, owner, centre,
                ExplosionBlastProfile.C2_MINE, "explosion_c2_dragon", seed);
    }

    @Override public ElementalJutsuEntity.Element getJutsuElement() {
        return ElementalJutsuEntity.Element.NONE;
    }
    /** Story mines show only to their fixed viewers; otherwise to the caster's
     * encounter audience when that caster is private. */
    @Override @Nullable public Set<UUID> privateViewers() {
        if (storyViewers != null) return storyViewers;
        Entity caster = field_70170_p.func_73045_a(field_70180_af.func_187225_a(OWNER_ID));
        return NpcEncounterPrivacy.isPrivate(caster)
                ? NpcEncounterPrivacy.viewers((ShinobiNpcEntity.CustomEntity) caster)
                : null;
    }
    @Override @Nullable public UUID getJutsuOwnerUuid() { return ownerUuid; }
    /**
     * Cannot be collided with, pushed or damaged, so only the tick logic or storyBlast ends it.
     */
    @Override public boolean func_70067_L() { return false; }
    @Override public boolean func_70104_M() { return false; }
    @Override public boolean func_70097_a(DamageSource source, float amount) { return false; }
    /**
     * Loading saved data removes the mine and the save hook returns false, so a mine is not kept
     * across a save and reload.
     */
    @Override protected void func_70037_a(CompoundNBT compound) { func_70106_y(); }
    @Override protected void func_213281_b(CompoundNBT compound) { }
    @Override public boolean func_184198_c(CompoundNBT compound) { return false; }

    @Override public void func_180426_a(double x, double y, double z, float yaw, float pitch,
            int posRotationIncrements, boolean teleport) {
        if (!field_70170_p.field_72995_K) { super.func_180426_a(x, y, z, yaw, pitch, posRotationIncrements, teleport); return; }
        // On clients, server position updates pass through clientMotion; the mine snaps only when
        // receive returns true, otherwise the difference is applied through the correction taken
        // in the tick.
        if (clientMotion.receive(func_226277_ct_(), func_226278_cu_(), func_226281_cx_(), x, y, z)) func_70107_b(x, y, z);
    }
    @Override public IPacket<?> func_213297_N() { return NetworkHooks.getEntitySpawningPacket(this); }
    @Override public void writeSpawnData(PacketBuffer buffer) {
        buffer.writeInt(seed);
    }
    @Override public void readSpawnData(PacketBuffer buffer) {
        seed = buffer.readInt();
        // The spawn payload must hold exactly the seed int and nothing more.
        StrictPacketValidator.requireNoTrailingBytes(buffer, "C2 mine spawn");
    }
}
