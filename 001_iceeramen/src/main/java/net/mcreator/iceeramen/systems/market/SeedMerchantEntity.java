/*
 * Keeps a mob fixed at one anchor point. The anchor is taken from the current position by
 * captureAnchorIfMissing, which runs at spawn initialization, on each tick while field_72995_K is
 * false, and before saving, and only the first of these calls sets it; it is written to NBT and
 * read back on load. Each tick runs the parent tick, then clears velocity, fall distance, fire and
 * lost health, and moves the entity back to the anchor if any coordinate differs.
 * configureStationaryState reapplies its flags at construction, after loading and every 20 ticks,
 * while the many small overrides return constants or do nothing, so the parent's handling of those
 * events is skipped.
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

/**
 * The village shop merchant stands in place like a mannequin. It takes no damage except from the void,
 * never targets, attacks, is pushed, ridden, leashed, burned or despawned, and it returns to its
 * anchored position whenever something tries to move it.
 */
public final class SeedMerchantEntity extends MobEntity {
    /**
     * NBT keys for the anchor; a separate set flag is stored with the three coordinates, and load
     * needs the flag and all three keys before it accepts an anchor.
     */
    private static final String ANCHOR_SET_TAG = "SeedMerchantAnchorSet";
    private static final String ANCHOR_X_TAG = "SeedMerchantAnchorX";
    private static final String ANCHOR_Y_TAG = "SeedMerchantAnchorY";
    private static final String ANCHOR_Z_TAG = "SeedMerchantAnchorZ";
    /**
     * Type id given to func_150297_b when each coordinate key is checked before it is read.
     */
    private static final int TAG_ANY_NUMERIC = 99;

    /**
     * False until captureAnchorIfMissing or a valid load fills the coordinates; while false,
     * snapToAnchor does nothing and getAnchorPosition returns the live position.
     */
    private boolean anchorSet;
    private double anchorX;
    private double anchorY;
    private double anchorZ;

    public SeedMerchantEntity(EntityType<? extends SeedMerchantEntity> type, World world) {
        super(type, world);
        // Runs at construction so the flags hold before spawn initialization or loading runs.
        configureStationaryState();
    }

    @Override
    protected void func_184651_r() {
        // No goals: the merchant neither wanders nor retaliates.
    }

    @Override
    @Nullable
    public ILivingEntityData func_213386_a(IServerWorld world, DifficultyInstance difficulty,
            SpawnReason reason, @Nullable ILivingEntityData spawnData,
            @Nullable CompoundNBT dataTag) {
        ILivingEntityData initialized =
                super.func_213386_a(world, difficulty, reason, spawnData, dataTag);
        // If an anchor is already set, for example by a load, it is kept and the entity is moved
        // back to it; otherwise the current position becomes the anchor and the snap changes
        // nothing.
        captureAnchorIfMissing();
        snapToAnchor();
        return initialized;
    }

    @Override
    public void func_70071_h_() {
        // Capture happens only while field_72995_K is false and before the parent tick can move
        // the entity, so the anchor is where the entity stood at the start of that tick.
        if (!this.field_70170_p.field_72995_K) {
            captureAnchorIfMissing();
        }

        // Let the vanilla tick run, then cancel motion, fall distance, fire and lost health.
        super.func_70071_h_();

        // Runs when field_70173_aa is 0, 20, 40 and so on, so a changed flag is restored within 20
        // ticks.
        if (!this.field_70170_p.field_72995_K && this.field_70173_aa % 20 == 0) {
            configureStationaryState();
        }
        // Only an exact zero vector skips the write; any nonzero squared length clears velocity.
        if (this.func_213322_ci().func_189985_c() > 0.0D) {
            this.func_213317_d(Vector3d.field_186680_a);
        }
        if (this.field_70143_R != 0.0F) {
            this.field_70143_R = 0.0F;
        }
        if (this.func_70027_ad()) {
            this.func_70066_B();
        }
        // Health is reset to the maximum whenever it differs, but only while func_70089_S returns
        // true.
        if (this.func_70089_S() && this.func_110143_aJ() != this.func_110138_aP()) {
            this.func_70606_j(this.func_110138_aP());
        }
        // Runs last so movement from the parent tick is undone in the same tick; unlike capture it
        // is not gated by field_72995_K and acts whenever anchorSet is true.
        snapToAnchor();
    }

    public boolean hasAnchor() {
        return this.anchorSet;
    }

    /**
     * Without an anchor the live position is returned, so callers get a vector either way.
     */
    public Vector3d getAnchorPosition() {
        return this.anchorSet ? new Vector3d(this.anchorX, this.anchorY, this.anchorZ)
                : this.func_213303_ch();
    }

    /**
     * Keeps the merchant without AI or gravity, invulnerable, persistent, unable to pick up loot
     * and worth no experience.
     */
    private void configureStationaryState() {
        // Each setter runs only when the current value differs, so the repeated calls every 20
        // ticks change nothing once the state holds.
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
     * The first call fixes the anchor and later calls return early, so movement never overwrites
     * it.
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
        // Exact double comparison; func_70107_b is called only when at least one coordinate
        // differs.
        if (this.func_226277_ct_() != this.anchorX || this.func_226278_cu_() != this.anchorY
                || this.func_226281_cx_() != this.anchorZ) {
            this.func_70107_b(this.anchorX, this.anchorY, this.anchorZ);
        }
    }

    // Damage and targeting.
    @Override
    public boolean func_70097_a(DamageSource source, float amount) { return source == DamageSource.field_76380_i && super.func_70097_a(source, amount); }

    /**
     * Any requested target, null or not, is replaced by null before it reaches the parent.
     */
    @Override
    public void func_70624_b(@Nullable LivingEntity target) { super.func_70624_b(null); }

    // Outgoing attacks, pushing, collisions and knockback.
    public boolean func_70652_k(Entity target) { return false; }

    public boolean func_70104_M() { return false; }

    public void func_70108_f(Entity other) { }

    @Override
    protected void func_85033_bc() { }

    /**
     * Empty body, so the knockback strength and direction are ignored.
     */
    public void func_233627_a_(float strength, double ratioX, double ratioZ) { }

    // Interaction with players and entities.
    public boolean func_96092_aw() { return false; }

    public boolean func_184652_a(PlayerEntity player) { return false; }

    public boolean func_184220_m(Entity entity) { return false; }

    public boolean func_184205_a(Entity entity, boolean force) { return false; }

    protected boolean func_184228_n(Entity entity) { return false; }

    // Despawning, loot and experience.
    public boolean func_213397_c(double distanceToClosestPlayer) { return false; }

    public boolean func_213392_I() { return true; }

    protected boolean func_146066_aG() { return false; }

    protected int func_70693_a(PlayerEntity player) { return 0; }

    // Physics and environment.
    @Override
    public boolean func_180427_aV() { return true; }

    public boolean func_70648_aU() { return true; }

    public boolean func_70687_e(EffectInstance effect) { return false; }

    @Override
    public void func_70015_d(int seconds) { super.func_241209_g_(0); }

    /**
     * This and func_70015_d both pass 0 to the parent setter, so any requested fire duration
     * becomes zero.
     */
    @Override
    public void func_241209_g_(int ticks) { super.func_241209_g_(0); }

    public boolean func_90999_ad() { return false; }

    protected void func_184231_a(double y, boolean onGround, BlockState state, BlockPos position) { }

    // Portals and dimensional movement.
    public void func_181015_d(BlockPos position) { }

    /**
     * Both dimension-change methods return null without calling the parent, so no transfer
     * happens.
     */
    @Nullable
    public Entity func_241206_a_(ServerWorld destination) { return null; }

    @Nullable
    public Entity changeDimension(ServerWorld destination, ITeleporter teleporter) { return null; }

    // Save and reload.
    @Override
    public void func_213281_b(CompoundNBT nbt) {
        // Captures an anchor first if none exists, so a save always writes a true flag with real
        // coordinates rather than unset zeros.
        super.func_213281_b(nbt);
        captureAnchorIfMissing();
        nbt.func_74757_a(ANCHOR_SET_TAG, this.anchorSet);
        nbt.func_74780_a(ANCHOR_X_TAG, this.anchorX);
        nbt.func_74780_a(ANCHOR_Y_TAG, this.anchorY);
        nbt.func_74780_a(ANCHOR_Z_TAG, this.anchorZ);
    }

    @Override
    public void func_70037_a(CompoundNBT nbt) {
        super.func_70037_a(nbt);
        // Runs after the parent read so flag values loaded from NBT are overridden.
        configureStationaryState();
        boolean savedAnchor = nbt.func_74767_n(ANCHOR_SET_TAG);
        // The saved anchor is accepted only when the flag is true, all three keys exist with a
        // numeric type and each value is finite; otherwise anchorSet keeps its prior value and, if
        // that is false, the anchor is captured later, for example on the first tick.
        if (savedAnchor && nbt.func_150297_b(ANCHOR_X_TAG, TAG_ANY_NUMERIC)
                && nbt.func_150297_b(ANCHOR_Y_TAG, TAG_ANY_NUMERIC)
                && nbt.func_150297_b(ANCHOR_Z_TAG, TAG_ANY_NUMERIC)) {
            double savedX = nbt.func_74769_h(ANCHOR_X_TAG);
            double savedY = nbt.func_74769_h(ANCHOR_Y_TAG);
            double savedZ = nbt.func_74769_h(ANCHOR_Z_TAG);
            if (Double.isFinite(savedX) && Double.isFinite(savedY)
                    && Double.isFinite(savedZ)) {
                this.anchorX = savedX;
                this.anchorY = savedY;
                this.anchorZ = savedZ;
                this.anchorSet = true;
            }
        }
        // Velocity is cleared and, with an anchor, the position the parent read is replaced by it.
        this.func_213317_d(Vector3d.field_186680_a);
        if (this.anchorSet) {
            snapToAnchor();
        }
    }
}
