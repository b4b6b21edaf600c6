/*
 * Holds a MobEntity at a fixed anchor taken from its coordinates the first time
 * captureAnchorIfMissing runs, and forces many inherited behaviours to constant results. The
 * anchor is captured in func_213386_a, at the start of func_70071_h_ on the branch where
 * field_72995_K is false, or while writing NBT in func_213281_b. snapToAnchor then restores it
 * whenever any axis differs. configureStationaryState reapplies its flags from the constructor, on
 * every 20th field_70173_aa and after NBT loading. Four NBT tags carry the anchor, and loading
 * keeps it only when all three coordinates are numeric and finite.
 */
package net.mcreator.iceeramen.systems.market;

import javax.annotation.Nullable;

import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.ILivingEntityData;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.SpawnReason;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.potion.EffectInstance;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.IServerWorld;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.common.util.ITeleporter;

public final class SeedMerchantEntity extends MobEntity {
    /**
     * Keys shared by func_213281_b and func_70037_a; changing them means anchors saved earlier are
     * ignored on load.
     */
    private static final String ANCHOR_SET_TAG = "SeedMerchantAnchorSet";
    private static final String ANCHOR_X_TAG = "SeedMerchantAnchorX";
    private static final String ANCHOR_Y_TAG = "SeedMerchantAnchorY";
    private static final String ANCHOR_Z_TAG = "SeedMerchantAnchorZ";
    // NBT type id matching any numeric tag
    private static final int TAG_ANY_NUMERIC = 99;

    /**
     * The coordinates are valid only after anchorSet becomes true, and no code here resets it to
     * false.
     */
    private boolean anchorSet;
    private double anchorX;
    private double anchorY;
    private double anchorZ;

    public SeedMerchantEntity(EntityType<? extends SeedMerchantEntity> type, World world) {
        super(type, world);
        // Applied here so the flags already hold before any NBT is read or the periodic refresh
        // runs.
        this.configureStationaryState();
    }

    protected void func_184651_r() {
    }

    @Nullable
    @Override
    public ILivingEntityData func_213386_a(IServerWorld world, DifficultyInstance difficulty, SpawnReason reason,
                                           @Nullable ILivingEntityData spawnData, @Nullable CompoundNBT dataTag) {
        // The superclass result passes through unchanged. An anchor loaded earlier is kept and the
        // entity is moved onto it; without one, the current coordinates become the anchor.
        ILivingEntityData initialized = super.func_213386_a(world, difficulty, reason, spawnData, dataTag);
        this.captureAnchorIfMissing();
        this.snapToAnchor();
        return initialized;
    }

    @Override
    public void func_70071_h_() {
        // Capturing before super.func_70071_h_ records where the entity stood when this step
        // started.
        if (!this.field_70170_p.field_72995_K) {
            this.captureAnchorIfMissing();
        }
        super.func_70071_h_();
        // Flags are refreshed only on multiples of 20 of field_70173_aa, such as 0, 20 and 40, on
        // the branch where field_72995_K is false.
        if (!this.field_70170_p.field_72995_K && this.field_70173_aa % 20 == 0) {
            this.configureStationaryState();
        }
        // A nonzero func_213322_ci vector becomes Vector3d.field_186680_a, field_70143_R is held
        // at 0, and func_70066_B runs whenever func_70027_ad is true.
        if (this.func_213322_ci().func_189985_c() > 0.0D) {
            this.func_213317_d(Vector3d.field_186680_a);
        }
        if (this.field_70143_R != 0.0F) {
            this.field_70143_R = 0.0F;
        }
        if (this.func_70027_ad()) {
            this.func_70066_B();
        }
        // While func_70089_S holds, func_110143_aJ is set back to func_110138_aP whenever they
        // differ.
        if (this.func_70089_S() && this.func_110143_aJ() != this.func_110138_aP()) {
            this.func_70606_j(this.func_110138_aP());
        }
        // Placed last so any coordinate change made during this step, including by the superclass,
        // is undone before returning.
        this.snapToAnchor();
    }

    public boolean hasAnchor() {
        return this.anchorSet;
    }

    /**
     * Falls back to func_213303_ch until an anchor is captured; hasAnchor distinguishes the two
     * results.
     */
    public Vector3d getAnchorPosition() {
        return this.anchorSet ? new Vector3d(this.anchorX, this.anchorY, this.anchorZ) : this.func_213303_ch();
    }

    /**
     * Each setter runs only when the current value differs, so periodic calls on a configured
     * entity change nothing.
     */
    private void configureStationaryState() {
        if (this.field_70728_aV != 0) {
            this.field_70728_aV = 0;
        }
        if (!this.func_175446_cd()) {
            this.func_94061_f(true);
        }
        if (!this.func_189652_ae()) {
            this.func_189654_d(true);
        }
        if (!this.func_190530_aW()) {
            this.func_184224_h(true);
        }
        if (!this.func_104002_bU()) {
            this.func_110163_bv();
        }
        if (this.func_98052_bS()) {
            this.func_98053_h(false);
        }
    }

    /**
     * Only the first call stores coordinates, so the anchor never follows later movement.
     */
    private void captureAnchorIfMissing() {
        if (this.anchorSet) {
            return;
        }
        this.anchorX = this.func_226277_ct_();
        this.anchorY = this.func_226278_cu_();
        this.anchorZ = this.func_226281_cx_();
        this.anchorSet = true;
    }

    private void snapToAnchor() {
        if (!this.anchorSet) {
            return;
        }
        // Exact double equality is used, so a change of any size on one axis calls func_70107_b
        // with all three anchor coordinates.
        if (this.func_226277_ct_() != this.anchorX
                || this.func_226278_cu_() != this.anchorY
                || this.func_226281_cx_() != this.anchorZ) {
            this.func_70107_b(this.anchorX, this.anchorY, this.anchorZ);
        }
    }

    @Override
    public boolean func_70097_a(DamageSource source, float amount) {
        // False for every source other than DamageSource.field_76380_i, which alone is handed to
        // the superclass.
        return source == DamageSource.field_76380_i && super.func_70097_a(source, amount);
    }

    @Override
    public void func_70624_b(@Nullable LivingEntity target) {
        // Whatever target is given, the superclass always receives null.
        super.func_70624_b(null);
    }

    /**
     * From here on, the overrides ignore their arguments and either do nothing or return a
     * constant, independent of entity state.
     */
    public boolean func_70652_k(Entity target) {
        return false;
    }

    @Override
    public boolean func_70104_M() {
        return false;
    }

    public void func_70108_f(Entity other) {
    }

    protected void func_85033_bc() {
    }

    @Override
    public void func_233627_a_(float strength, double ratioX, double ratioZ) {
    }

    public boolean func_96092_aw() {
        return false;
    }

    public boolean func_184652_a(PlayerEntity player) {
        return false;
    }

    public boolean func_184220_m(Entity entity) {
        return false;
    }

    public boolean func_184205_a(Entity entity, boolean force) {
        return false;
    }

    protected boolean func_184228_n(Entity entity) {
        return false;
    }

    public boolean func_213397_c(double distanceToClosestPlayer) {
        return false;
    }

    public boolean func_213392_I() {
        return true;
    }

    protected boolean func_146066_aG() {
        return false;
    }

    protected int func_70693_a(PlayerEntity player) {
        return 0;
    }

    @Override
    public boolean func_180427_aV() {
        return true;
    }

    public boolean func_70648_aU() {
        return true;
    }

    public boolean func_70687_e(EffectInstance effect) {
        return false;
    }

    /**
     * Any argument, for example 5, ends up as func_241209_g_(0) on the superclass.
     */
    @Override
    public void func_70015_d(int seconds) {
        super.func_241209_g_(0);
    }

    @Override
    public void func_241209_g_(int ticks) {
        super.func_241209_g_(0);
    }

    public boolean func_90999_ad() {
        return false;
    }

    protected void func_184231_a(double y, boolean onGround, BlockState state, BlockPos position) {
    }

    public void func_181015_d(BlockPos position) {
    }

    @Nullable
    public Entity func_241206_a_(ServerWorld destination) {
        return null;
    }

    @Nullable
    public Entity changeDimension(ServerWorld destination, ITeleporter teleporter) {
        return null;
    }

    @Override
    public void func_213281_b(CompoundNBT nbt) {
        // captureAnchorIfMissing runs first, so the set flag written below is always true.
        super.func_213281_b(nbt);
        this.captureAnchorIfMissing();
        nbt.func_74757_a(ANCHOR_SET_TAG, this.anchorSet);
        nbt.func_74780_a(ANCHOR_X_TAG, this.anchorX);
        nbt.func_74780_a(ANCHOR_Y_TAG, this.anchorY);
        nbt.func_74780_a(ANCHOR_Z_TAG, this.anchorZ);
    }

    @Override
    public void func_70037_a(CompoundNBT nbt) {
        super.func_70037_a(nbt);
        this.configureStationaryState();
        // The anchor is restored only if this flag is true and all three coordinate tags are
        // numeric. Otherwise the fields stay as they are, and a missing anchor is taken from the
        // current coordinates on the next captureAnchorIfMissing call.
        boolean savedAnchor = nbt.func_74767_n(ANCHOR_SET_TAG);
        if (savedAnchor
                && nbt.func_150297_b(ANCHOR_X_TAG, TAG_ANY_NUMERIC)
                && nbt.func_150297_b(ANCHOR_Y_TAG, TAG_ANY_NUMERIC)
                && nbt.func_150297_b(ANCHOR_Z_TAG, TAG_ANY_NUMERIC)) {
            double savedX = nbt.func_74769_h(ANCHOR_X_TAG);
            double savedY = nbt.func_74769_h(ANCHOR_Y_TAG);
            double savedZ = nbt.func_74769_h(ANCHOR_Z_TAG);
            // A single NaN or infinite value, such as Z of infinity, discards all three so that no
            // partial anchor is applied.
            if (Double.isFinite(savedX) && Double.isFinite(savedY) && Double.isFinite(savedZ)) {
                this.anchorX = savedX;
                this.anchorY = savedY;
                this.anchorZ = savedZ;
                this.anchorSet = true;
            }
        }
        // Cleared unconditionally after loading; the snap that follows needs an anchor, whether
        // restored here or set earlier.
        this.func_213317_d(Vector3d.field_186680_a);
        if (this.anchorSet) {
            this.snapToAnchor();
        }
    }
}
