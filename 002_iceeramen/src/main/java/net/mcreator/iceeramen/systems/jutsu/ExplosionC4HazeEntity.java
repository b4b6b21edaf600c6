/*
 * A stationary haze left by the C4 jutsu. It builds stacks on living targets inside a 10-block
 * sphere centred one block above its position, and later detonates them. The caster calls
 * configure with an owner, a ground point and a seed. On each server tick the haze checks that the
 * owner is still authorised, registers once with ExplosionC4Entities and once as a
 * DeepForestAreaControlSystem area effect, and detonates any targets that have left the sphere. On
 * stack ticks it adds stacks to targets inside. From age 120, or when detonateEarly is called, it
 * detonates every stacked target and removes itself. The ledger reaches clients as an int array
 * inside a synced CompoundNBT. The haze is never persisted: loading it from NBT removes it.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public class ExplosionC4HazeEntity extends Entity implements IEntityAdditionalSpawnData,
        ElementalJutsuEntity, JutsuCollisionTransparent, NpcEncounterPrivacy.FollowsCasterPrivacy {
    /**
     * The ledger's sync payload travels in this tag under STACKS_KEY; clients unpack it in
     * func_184206_a.
     */
    private static final DataParameter<CompoundNBT> STACKS =
            EntityDataManager.func_187226_a(ExplosionC4HazeEntity.class, DataSerializers.field_192734_n);
    private static final String STACKS_KEY = "s";
    /**
     * The radius of the absorption scope opened around each victim. It is much smaller than the
     * 10-block haze sphere, so the check is local to the victim.
     */
    private static final double KATSU_SCOPE_RADIUS = 1.5D;

    @Nullable
    private UUID ownerUuid;
    private int ownerEntityId = -1;
    /**
     * The world game time at configure. Age is derived from it rather than counted per tick, so a
     * client that receives it in spawn data computes the same age as the server.
     */
    private long startTime;
    private int seed;
    private final ExplosionC4Rules.StackLedger ledger = new ExplosionC4Rules.StackLedger();
    /**
     * Ensures the haze calls ExplosionC4Entities.track only once.
     */
    private boolean tracked;
    /**
     * Set by katsu, fizzle and server-side remove. Once it is true, server ticks do nothing and
     * katsu cannot run a second time.
     */
    private boolean finished;
    @Nullable
    private HazeArea area;
    /**
     * Makes the client burst puff fire at most once per client instance.
     */
    private boolean clientPuffed;
    /**
     * Stays empty until the first valid stack sync arrives.
     */
    private int[] clientStacks = new int[0];

    public ExplosionC4HazeEntity(EntityType<? extends ExplosionC4HazeEntity> type, World world) {
        super(type, world);
        field_70158_ak = true;
        field_70145_X = true;
    }

    /**
     * The packet is ignored here; the owner, start time and seed arrive through readSpawnData.
     */
    public ExplosionC4HazeEntity(FMLPlayMessages.SpawnEntity packet, World world) {
        this(ExplosionC4Entities.HAZE, world);
    }

    /**
     * Must run before the entity spawns, because writeSpawnData throws when no owner is set. The
     * entity is placed at the ground point with zero rotation.
     */
    void configure(LivingEntity owner, Vector3d ground, int seed) {
        this.ownerUuid = owner.func_110124_au();
        this.ownerEntityId = owner.func_145782_y();
        this.startTime = owner.field_70170_p.func_82737_E();
        this.seed = seed;
        func_70012_b(ground.field_72450_a, ground.field_72448_b, ground.field_72449_c, 0.0F, 0.0F);
    }

    @Override
    protected void func_70088_a() {
        this.field_70180_af.func_187214_a(STACKS, new CompoundNBT());
    }

    public int getAge() {
        // Clamped at 0, so a start time ahead of the world clock reads as age 0, never negative.
        return (int) Math.max(0L, this.field_70170_p.func_82737_E() - this.startTime);
    }

    public float getAge(float partialTicks) {
        // Lags the tick age by one and adds the partial tick. For example, at game time startTime
        // + 10 with partialTicks 0.5 this returns 9.5; it is clamped at 0 as well.
        return (float) Math.max(0D, this.field_70170_p.func_82737_E() - this.startTime - 1D + partialTicks);
    }

    public int getSeed() {
        return this.seed;
    }

    public Vector3d getHazeCenter() {
        // The sphere tests, the area bounds and the group boom all measure from this point.
        return func_213303_ch().func_72441_c(0.0D, 1.0D, 0.0D);
    }

    public int[] getClientStacks() {
        return this.clientStacks;
    }

    @Override
    @Nullable
    public net.minecraft.entity.Entity privacyCaster() {
        // Only a ShinobiNpcEntity.CustomEntity owner counts as a privacy caster. Other owners, and
        // any non-server world, give null.
        if (this.ownerUuid == null || !(this.field_70170_p instanceof ServerWorld)) {
            return null;
        }
        net.minecraft.entity.Entity caster = ((ServerWorld) this.field_70170_p)
                .func_217461_a(this.ownerUuid);
        return caster instanceof ShinobiNpcEntity.CustomEntity ? caster : null;
    }

    @Override
    @Nullable
    public UUID getJutsuOwnerUuid() {
        return this.ownerUuid;
    }

    @Override
    public Element getJutsuElement() {
        return Element.NONE;
    }

    @Override
    public void func_70071_h_() {
        super.func_70071_h_();
        // Clients only play a single burst, and only if they first tick the haze within 4 ticks of
        // its start, so a player who starts tracking it later sees no stale puff.
        if (this.field_70170_p.field_72995_K) {
            if (!this.clientPuffed) {
                this.clientPuffed = true;
                if (getAge() <= 4) {
                    ExplosionC4Effects.burstPuff(this.field_70170_p, func_213303_ch(), this.seed);
                }
            }
            return;
        }
        if (this.finished) {
            return;
        }
        ServerWorld world = (ServerWorld) this.field_70170_p;
        LivingEntity owner = JutsuOwnerLifecycle.findLiveLivingOwner(world, this.ownerUuid);
        // An owner who fails the authorisation check ends the haze through fizzle, which clears
        // all stacks without detonating them.
        if (!ExplosionCasts.isOwnerAuthorized(owner, this, "explosion_c4_karura")) {
            fizzle();
            return;
        }
        if (!this.tracked) {
            ExplosionC4Entities.track(this.ownerUuid, this);
            this.tracked = true;
        }
        if (this.area == null) {
            this.area = new HazeArea(world);
            // If the area system refuses the registration, the haze ends at once.
            if (!DeepForestAreaControlSystem.registerActiveAreaEffect(this.area)) {
                fizzle();
                return;
            }
        }

        int age = getAge();
        // Leavers are detonated before any new stacks are added. The following check stops the
        // tick if the haze was ended in the meantime.
        detonateLeavers(world, owner);
        if (this.finished || this.field_70128_L) {
            return;
        }
        if (ExplosionC4Rules.isStackTick(age)) {
            accrue(world, owner);
        }
        // Accrual runs before this check, so stacks gained on tick 120 are included in the final
        // detonation.
        if (!this.finished && !this.field_70128_L && age >= 120) {
            katsu(world, owner, false);
        }
    }

    private void accrue(ServerWorld world, LivingEntity owner) {
        Vector3d center = getHazeCenter();
        double radius = 10.0D;
        boolean changed = false;
        // The whole 10-block sphere is one effect scope; if it is absorbed, the haze fizzles and
        // nobody gains a stack.
        try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterSphere(
                world, "explosion_c4_karura", this, center, radius)) {
            if (JutsuEffectContext.current().tryAbsorb()) {
                fizzle();
                return;
            }
            // The box query only gathers candidates. A target gains a stack only if the owner can
            // hit it, its box overlaps the sphere, it is not protected or suppressed, and there is
            // line of effect from the centre.
            List<LivingEntity> candidates = MultipartCombatTargets.livingEntities(
                    world, new AxisAlignedBB(center, center).func_186662_g(radius),
                    candidate -> candidate != null && candidate.func_70089_S()
                            && !candidate.func_175149_v());
            for (LivingEntity target : candidates) {
                if (ExplosionBlasts.canHit(owner, target) && isInside(target)
                        && !CrowGenjutsuDefenseSystem.isJutsuDamageProtected(target)
                        && !DeepForestAreaControlSystem.isTargetSuppressed(world, target, owner)
                        && JutsuRadialCombat.hasAreaLineOfEffect(world, center, target)) {
                    this.ledger.accrue(target.func_110124_au(), target.func_145782_y());
                    changed = true;
                }
            }
        }
        // Clients are only resynced when at least one target gained a stack.
        if (changed) {
            syncStacks();
        }
    }

    private void detonateLeavers(ServerWorld world, LivingEntity owner) {
        if (this.ledger.isEmpty()) {
            return;
        }
        // A target still counts as inside only if it resolves by UUID in this world as a living,
        // func_70089_S entity overlapping the sphere. A target that cannot be found, has died or
        // has moved out becomes a leaver.
        Predicate<UUID> stillInside = leaverId -> {
            net.minecraft.entity.Entity found = world.func_217461_a(leaverId);
            return found instanceof LivingEntity && found.func_70089_S() && isInside(found);
        };
        List<UUID> leavers = this.ledger.leavers(stillInside);
        if (leavers.isEmpty()) {
            return;
        }
        for (UUID id : leavers) {
            int stacks = this.ledger.remove(id);
            net.minecraft.entity.Entity entity = world.func_217461_a(id);
            // Each leaver's stacks are removed in any case, but only a living target with a
            // positive count is detonated.
            if (entity instanceof LivingEntity && entity.func_70089_S() && stacks > 0) {
                detonateVictim(world, owner, (LivingEntity) entity, stacks);
            }
        }
        syncStacks();
    }

    boolean detonateEarly(LivingEntity owner) {
        // Returns false when the haze has already finished, is dead, or is not on the server;
        // otherwise it triggers the early katsu.
        if (this.finished || this.field_70128_L || !(this.field_70170_p instanceof ServerWorld)) {
            return false;
        }
        katsu((ServerWorld) this.field_70170_p, owner, true);
        return true;
    }

    private void katsu(ServerWorld world, LivingEntity owner, boolean early) {
        if (this.finished) {
            return;
        }
        // finished is set before any detonation, so a reentrant call returns at once.
        this.finished = true;
        int hits = 0;
        // drainAll empties the ledger. hits counts only the victims whose detonation reports that
        // damage was applied.
        for (Map.Entry<UUID, Integer> entry : this.ledger.drainAll().entrySet()) {
            net.minecraft.entity.Entity entity = world.func_217461_a(entry.getKey());
            if (entity instanceof LivingEntity && entity.func_70089_S() && detonateVictim(
                    world, owner, (LivingEntity) entity, entry.getValue())) {
                hits++;
            }
        }
        syncStacks();
        // The group boom plays only when at least two victims were hit.
        if (hits >= 2) {
            ExplosionBlastPresentation.katsuBoom(world, owner, getHazeCenter(), hits,
                    this.seed ^ 0x6b);
        }
        if (owner instanceof ServerPlayerEntity) {
            ((ServerPlayerEntity) owner).func_146105_b(
                    new StringTextComponent("Katsu!").func_240701_a_(
                            TextFormatting.GRAY, TextFormatting.BOLD), true);
        }
        Vector3d at = owner.func_213303_ch();
        // The sound plays at the owner's position, pitched 0.8 for an early katsu and 0.7 for a
        // timed one.
        world.func_184148_a(null, at.field_72450_a, at.field_72448_b, at.field_72449_c, SoundEvents.field_187619_bk,
                SoundCategory.PLAYERS, 1.4F, early ? 0.8F : 0.7F);
        func_70106_y();
    }

    private boolean detonateVictim(ServerWorld world, LivingEntity owner, LivingEntity target, int stacks) {
        float damage = ExplosionC4Rules.katsuDamage(stacks);
        // No hit if the damage rule gives zero or less, or if the target is now in another world.
        if (damage <= 0.0F || target.field_70170_p != world) {
            return false;
        }
        // The blast is centred at the target's mid-height.
        Vector3d center = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D);
        try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterSphere(
                world, "explosion_c4_karura", this, center, KATSU_SCOPE_RADIUS)) {
            // Each victim has its own absorption check; an absorbed blast deals no damage and does
            // not count as a hit.
            if (JutsuEffectContext.current().tryAbsorb()) {
                return false;
            }
            if (!ExplosionBlasts.canHit(owner, target)
                    || CrowGenjutsuDefenseSystem.isJutsuDamageProtected(target)
                    || DeepForestAreaControlSystem.isTargetSuppressed(world, target, owner)) {
                return false;
            }
            ExplosionBlastPresentation.present(world, owner, center, katsuProfile(stacks),
                    this.seed ^ target.func_145782_y());
            ExplosionBlastPresentation.playCue(world, ExplosionBlastPresentation.KATSU_POP,
                    center.field_72450_a, center.field_72448_b, center.field_72449_c, SoundCategory.PLAYERS,
                    1.5F, 1.12F - 0.03F * stacks);
            DamageSource source = ElementalJutsuDamage.forRequirement(
                    "explosion_c4_karura", owner);
            return JutsuRadialCombat.applyFixedPeriodicDamage(
                    world, owner, target, source, damage, center);
        }
    }

    static ExplosionBlastProfile katsuProfile(int stacks) {
        // Stacks are clamped to the range 1–8, so 0 is treated as 1 and 12 as 8. With 3 stacks the
        // radius is 1.2 + 1.05 = 2.25, the second radius is 0.9, and the last three values are
        // 20.0, 0.64 and 9.
        int clamped = Math.max(1, Math.min(8, stacks));
        double radius = 1.2D + clamped * 0.35D;
        return new ExplosionBlastProfile(ExplosionBlastProfile.Style.C4_KATSU, radius,
                radius * 0.40D, ExplosionC4Rules.katsuDamage(clamped), 0.0F, 0.0D, 0.0D,
                14.0D + clamped * 2.0D, 0.40F + clamped * 0.08F, 6 + clamped);
    }

    private boolean isInside(net.minecraft.entity.Entity target) {
        Vector3d center = getHazeCenter();
        AxisAlignedBB box = target.func_174813_aQ();
        // Each axis is clamped to the box to find the point on the box nearest the centre. The box
        // overlaps the sphere when that point lies within 10 blocks. For example, with the centre
        // at the origin and a box spanning x 9–10 that contains the centre on y and z, the nearest
        // point is (9,0,0): 81 ≤ 100, so the target is inside.
        double x = Math.max(box.field_72340_a, Math.min(center.field_72450_a, box.field_72336_d)) - center.field_72450_a;
        double y = Math.max(box.field_72338_b, Math.min(center.field_72448_b, box.field_72337_e)) - center.field_72448_b;
        double z = Math.max(box.field_72339_c, Math.min(center.field_72449_c, box.field_72334_f)) - center.field_72449_c;
        double radius = 10.0D;
        return x * x + y * y + z * z <= radius * radius;
    }

    void fizzle() {
        // Clears every stack without detonating it.
        this.finished = true;
        this.ledger.drainAll();
        func_70106_y();
    }

    private void syncStacks() {
        CompoundNBT tag = new CompoundNBT();
        // The full payload is resent on every sync rather than a diff.
        tag.func_74783_a(STACKS_KEY, this.ledger.syncPayload());
        this.field_70180_af.func_187227_b(STACKS, tag);
    }

    @Override
    public void func_184206_a(DataParameter<?> key) {
        super.func_184206_a(key);
        if (STACKS.equals(key) && this.field_70170_p.field_72995_K) {
            int[] payload = this.field_70180_af.func_187225_a(STACKS)
                    .func_74759_k(STACKS_KEY);
            // Only arrays of even length with at most 128 entries are accepted; anything else
            // leaves the client with no stacks.
            this.clientStacks = payload.length % 2 == 0
                    && payload.length <= 128
                    ? payload : new int[0];
        }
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
    public boolean func_70112_a(double distanceSquared) {
        // The comparison is against the squared distance, so the cutoff is 160 blocks.
        return distanceSquared < 160.0D * 160.0D;
    }

    @Override
    public void remove(boolean keepData) {
        super.remove(keepData);
        // Only server-side removal cleans up. It marks the haze finished, untracks it (the
        // identity check spares a newer entity), and unregisters the area if one was created.
        if (!this.field_70170_p.field_72995_K) {
            this.finished = true;
            ExplosionC4Entities.untrack(this.ownerUuid, this);
            if (this.area != null) {
                DeepForestAreaControlSystem.unregisterActiveAreaEffect(this.area);
            }
        }
    }

    @Override
    public IPacket<?> func_213297_N() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void writeSpawnData(PacketBuffer buffer) {
        // Throws rather than send spawn data that has no owner.
        if (this.ownerUuid == null) {
            throw new IllegalStateException("C4 Karura haze spawn data requires an owner.");
        }
        buffer.func_179252_a(this.ownerUuid);
        buffer.func_150787_b(this.ownerEntityId);
        buffer.writeLong(this.startTime);
        buffer.writeInt(this.seed);
    }

    @Override
    public void readSpawnData(PacketBuffer buffer) {
        // The reads must mirror writeSpawnData field for field, in the same order; the validator
        // calls bracket them.
        StrictPacketValidator.requirePayload(buffer, "C4 Karura haze spawn data");
        this.ownerUuid = buffer.func_179253_g();
        this.ownerEntityId = buffer.func_150792_a();
        this.startTime = buffer.readLong();
        this.seed = buffer.readInt();
        StrictPacketValidator.requireNoTrailingBytes(buffer, "C4 Karura haze spawn data");
    }

    @Override
    protected void func_70037_a(CompoundNBT compound) {
        // Loading from NBT removes the haze at once. Together with the save overrides below, this
        // means no haze survives a reload.
        func_70106_y();
    }

    @Override
    protected void func_213281_b(CompoundNBT compound) {}

    @Override
    public boolean func_184198_c(CompoundNBT compound) {
        return false;
    }

    @Override
    public boolean func_70039_c(CompoundNBT compound) {
        return false;
    }

    /**
     * Exposes the haze to DeepForestAreaControlSystem. The effect id is the haze's own UUID. The
     * bounds are the cube around the 10-block sphere, while the ink-flush test uses the exact
     * sphere. The area counts as active only while the haze is alive, unfinished and still in the
     * world it was registered with, and a cancel fizzles the haze.
     */
    private final class HazeArea implements DeepForestAreaControlSystem.ActiveAreaEffect {
        private final ServerWorld world;

        private HazeArea(ServerWorld world) {
            this.world = world;
        }

        @Override
        public UUID getEffectId() {
            return ExplosionC4HazeEntity.this.func_110124_au();
        }

        @Override
        public ServerWorld getWorld() {
            return this.world;
        }

        @Override
        public String getRequirementId() {
            return "explosion_c4_karura";
        }

        @Override
        public AxisAlignedBB getBounds() {
            Vector3d center = ExplosionC4HazeEntity.this.getHazeCenter();
            // The bounds are recomputed from the current centre on every call.
            return new AxisAlignedBB(center, center).func_186662_g(10.0D);
        }

        @Override
        public java.util.function.Predicate<AxisAlignedBB> getInkFlushIntersection() {
            Vector3d center = ExplosionC4HazeEntity.this.getHazeCenter();
            return candidate -> JutsuEffectContext.sphereIntersects(center, 10.0D, candidate);
        }

        @Override
        public UUID getSourceOwnerId() {
            return ExplosionC4HazeEntity.this.ownerUuid;
        }

        @Override
        public boolean isActive() {
            return !ExplosionC4HazeEntity.this.field_70128_L && !ExplosionC4HazeEntity.this.finished
                    && ExplosionC4HazeEntity.this.field_70170_p == this.world;
        }

        @Override
        public void cancelByDeepForest() {
            ExplosionC4HazeEntity.this.fizzle();
        }
    }
}
