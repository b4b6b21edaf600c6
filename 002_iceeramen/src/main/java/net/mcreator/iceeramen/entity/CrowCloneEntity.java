/*
 * Runs a temporary combat double of a server player that copies the owner's name, equipment and a
 * snapshot of their main inventory, then fights only enemies the owner may legally attack. Each
 * server tick checks that the owner is still present, advances a 200-tick lifetime and, every 10
 * ticks, looks for a target when none is held. Hits it takes are filtered by the owner's combat
 * rules, and accepted attackers are remembered in a set. When the clone dies, each remembered
 * attacker gets Sharingan coercion and a root unless a wood-clone interception takes the control
 * attempt; otherwise it ends in a crow burst. Every end path goes through one guarded finish
 * method that ends the owner's concealment and removes the entity.
 */
package net.mcreator.iceeramen.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.jutsu.CrowCloneConcealmentSystem;
import net.mcreator.iceeramen.systems.jutsu.CrowCloneRootSystem;
import net.mcreator.iceeramen.systems.jutsu.JutsuSoundHelper;
import net.mcreator.iceeramen.systems.jutsu.SharinganCoercionStatusSystem;
import net.mcreator.iceeramen.systems.jutsu.TsuchigumoExplosionProtectionSystem;
import net.mcreator.iceeramen.systems.jutsu.UchihaJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.UchihaJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.UchihaVisualNetwork;
import net.mcreator.iceeramen.systems.jutsu.YamatoWoodClonePassiveSystem;
import net.minecraft.entity.CreatureEntity;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.goal.LookAtGoal;
import net.minecraft.entity.ai.goal.LookRandomlyGoal;
import net.minecraft.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.entity.ai.goal.SwimGoal;
import net.minecraft.entity.ai.goal.WaterAvoidingRandomWalkingGoal;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.nbt.StringNBT;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.network.FMLPlayMessages;

public class CrowCloneEntity extends CreatureEntity {

    /**
     * At 20 ticks per second this is ten seconds; it also bounds lifeTicks when saving and
     * loading.
     */
    public static final int MAX_LIFETIME_TICKS = 200;
    public static final float MAX_HEALTH = 20.0F;

    /**
     * Standard NBT type ids, used in typed contains/getList checks so that an entry of the wrong
     * type counts as absent.
     */
    private static final int TAG_STRING = 8;
    private static final int TAG_LIST = 9;
    private static final int TAG_COMPOUND = 10;

    /**
     * The owner UUID is synced as a string; the empty default means no owner, and getCrowOwnerUUID
     * then returns null.
     */
    private static final DataParameter<String> OWNER = EntityDataManager.func_187226_a(CrowCloneEntity.class, DataSerializers.field_187194_d);
    /**
     * Holds an "items" list of serialized stacks so the client can read the body snapshot as well.
     */
    private static final DataParameter<CompoundNBT> BODY_ITEMS = EntityDataManager.func_187226_a(CrowCloneEntity.class, DataSerializers.field_192734_n);

    /**
     * Insertion-ordered, so saving and the coercion pass visit attackers in the order of their
     * first accepted hit; a repeated hit from the same entity adds nothing.
     */
    private final Set<UUID> attackers = new LinkedHashSet<>();
    private int lifeTicks;
    /**
     * Starts at 0, so the first tick pre-decrements it to -1 and scans at once.
     */
    private int targetScanCooldown;
    /**
     * Makes finish run once and stops tick logic after it, even if other code still calls into the
     * entity.
     */
    private boolean finished;

    public CrowCloneEntity(FMLPlayMessages.SpawnEntity packet, World world) {
        this(UchihaJutsuEntities.CROW_CLONE, world);
    }

    public CrowCloneEntity(EntityType<? extends CrowCloneEntity> type, World world) {
        super(type, world);
        // Zero experience and a zero drop chance for every slot keep the copied owner gear from
        // being dropped or farmed.
        this.field_70728_aV = 0;
        for (EquipmentSlotType slot : EquipmentSlotType.values())
            this.func_184642_a(slot, 0.0F);
    }

    @Nullable
    public static CrowCloneEntity spawn(ServerPlayerEntity owner) {
        if (owner == null || !(owner.field_70170_p instanceof ServerWorld))
            return null;
        ServerWorld world = (ServerWorld) owner.field_70170_p;
        CrowCloneEntity clone = new CrowCloneEntity(UchihaJutsuEntities.CROW_CLONE, world);
        clone.configure(owner);
        clone.func_82149_j(owner);
        clone.field_70759_as = owner.field_70759_as;
        clone.field_70761_aq = owner.field_70761_aq;
        return world.func_217376_c(clone) ? clone : null;
    }

    @Override
    protected void func_70088_a() {
        super.func_70088_a();
        this.field_70180_af.func_187214_a(OWNER, "");
        this.field_70180_af.func_187214_a(BODY_ITEMS, new CompoundNBT());
    }

    @Override
    protected void func_184651_r() {
        // Lower numbers win. Only the movement goal selector is filled here, so the melee goal
        // acts only on targets set by the tick scan or by retaliation in the damage handler.
        this.field_70714_bg.func_75776_a(0, new SwimGoal(this));
        this.field_70714_bg.func_75776_a(1, new MeleeAttackGoal(this, 1.12D, true));
        this.field_70714_bg.func_75776_a(4, new WaterAvoidingRandomWalkingGoal(this, 0.82D));
        this.field_70714_bg.func_75776_a(5, new LookAtGoal(this, PlayerEntity.class, 12.0F));
        this.field_70714_bg.func_75776_a(6, new LookRandomlyGoal(this));
    }

    /**
     * Throws on a null owner, because save and load both require an owner UUID. Max health is
     * raised to 20 before setHealth, since health is clamped to the current maximum; persistence
     * keeps the clone from despawning.
     */
    public void configure(ServerPlayerEntity owner) {
        if (owner == null)
            throw new IllegalArgumentException("Crow Clone requires a server player owner.");
        this.field_70180_af.func_187227_b(OWNER, owner.func_110124_au().toString());
        this.func_200203_b(new StringTextComponent(owner.func_145748_c_().getString()));
        this.func_174805_g(false);
        this.func_110148_a(Attributes.field_233818_a_).func_111128_a(MAX_HEALTH);
        this.func_110148_a(Attributes.field_233823_f_).func_111128_a(1.0D);
        this.func_110148_a(Attributes.field_233821_d_).func_111128_a(0.32D);
        this.func_110148_a(Attributes.field_233826_i_).func_111128_a(0.0D);
        this.func_110148_a(Attributes.field_233819_b_).func_111128_a(32.0D);
        this.func_70606_j(MAX_HEALTH);
        copyOwnerEquipment(owner);
        snapshotOwnerBodyItems(owner);
        this.func_110163_bv();
    }

    @Override
    public void func_70636_d() {
        super.func_70636_d();
        if (this.field_70170_p.field_72995_K || this.finished)
            return;
        ServerPlayerEntity owner = getOwnerPlayer();
        // An owner who is offline, dead or in another dimension ends the clone without coercion.
        if (owner == null || !owner.func_70089_S() || owner.field_70170_p != this.field_70170_p) {
            finish(false);
            return;
        }
        this.lifeTicks++;
        if (this.lifeTicks >= MAX_LIFETIME_TICKS) {
            finish(false);
            return;
        }
        LivingEntity target = this.func_70638_az();
        // A held target that has become invalid for the owner, such as one that turned
        // untargetable, is dropped before the rescan below.
        if (target != null && !canTargetForOwner(target)) {
            this.func_70624_b(null);
            target = null;
        }
        // Rescans at most every 10 ticks, and only when no target is held, so a valid current
        // target is never swapped for a closer one.
        if (--this.targetScanCooldown <= 0) {
            this.targetScanCooldown = 10;
            if (target == null)
                this.func_70624_b(acquireTarget(owner));
        }
    }

    @Override
    public boolean func_70097_a(DamageSource source, float amount) {
        // Client-side calls and a finished clone fall straight through to the parent logic.
        if (this.finished || this.field_70170_p.field_72995_K)
            return super.func_70097_a(source, amount);
        LivingEntity attacker = resolveResponsibleLiving(source);
        ServerPlayerEntity owner = getOwnerPlayer();
        // A living attacker that is not a valid combat target for the owner, or any living
        // attacker while the owner is offline, does no damage at all. Environmental damage with no
        // living source is not filtered.
        if (attacker != null && (owner == null || !UchihaJutsuCastHelper.isValidItachiCombatTarget(owner, attacker)))
            return false;
        UUID attackerId = attacker == null ? null : attacker.func_110124_au();
        // The attacker is recorded before the parent call because a killing blow runs the death
        // handler inside it, and finish(true) must already see this attacker to coerce them.
        boolean newlyRecorded = attackerId != null && this.attackers.add(attackerId);
        boolean accepted = super.func_70097_a(source, amount);
        if (!accepted) {
            // Rolls back only an entry added by this hit, so an earlier accepted attacker stays
            // recorded.
            if (newlyRecorded)
                this.attackers.remove(attackerId);
            return false;
        }
        // Retaliates against the hitter, unless that same hit killed the clone.
        if (attacker != null && !this.finished)
            this.func_70624_b(attacker);
        return true;
    }

    @Override
    public boolean func_70652_k(Entity target) {
        // Invalid or non-living targets take no hit. Damage is at least 1; with the base attack
        // damage of 1 set in configure, each hit deals 1.0.
        if (!(target instanceof LivingEntity) || !canTargetForOwner((LivingEntity) target))
            return false;
        float damage = (float) Math.max(1.0D, this.func_233637_b_(Attributes.field_233823_f_));
        return target.func_70097_a(DamageSource.func_76358_a(this), damage);
    }

    @Override
    public void func_70645_a(DamageSource cause) {
        super.func_70645_a(cause);
        // Death on the server is the only path that calls finish with coercion enabled.
        if (!this.field_70170_p.field_72995_K)
            finish(true);
    }

    @Override
    public void func_213281_b(CompoundNBT compound) {
        // Throws rather than write a clone with no owner. lifeTicks is clamped to 0..200, and the
        // body items compound is copied so the saved tag does not share the synced instance.
        super.func_213281_b(compound);
        UUID ownerId = getCrowOwnerUUID();
        if (ownerId == null)
            throw new IllegalStateException("Crow Clone save is missing its owner UUID.");
        compound.func_74778_a("crowCloneOwner", ownerId.toString());
        compound.func_74768_a("lifeTicks", Math.max(0, Math.min(MAX_LIFETIME_TICKS, this.lifeTicks)));
        ListNBT savedAttackers = new ListNBT();
        for (UUID attackerId : this.attackers)
            savedAttackers.add(StringNBT.func_229705_a_(attackerId.toString()));
        compound.func_218657_a("attackers", savedAttackers);
        compound.func_218657_a("bodyItems", this.field_70180_af.func_187225_a(BODY_ITEMS).func_74737_b());
    }

    @Override
    public void func_70037_a(CompoundNBT compound) {
        // A missing or malformed owner, or any malformed attacker UUID, aborts loading with
        // IllegalStateException. lifeTicks is clamped: a saved 250 loads as 200, and the clone
        // finishes on its next tick. A missing lifeTicks reads as 0.
        super.func_70037_a(compound);
        if (!compound.func_150297_b("crowCloneOwner", TAG_STRING))
            throw new IllegalStateException("Crow Clone save is missing crowCloneOwner.");
        UUID ownerId = parseUuid(compound.func_74779_i("crowCloneOwner"), "Crow Clone owner");
        this.field_70180_af.func_187227_b(OWNER, ownerId.toString());
        this.lifeTicks = Math.max(0, Math.min(MAX_LIFETIME_TICKS, compound.func_74762_e("lifeTicks")));

        // Cleared first so a reload never merges old and saved attackers.
        this.attackers.clear();
        if (compound.func_150297_b("attackers", TAG_LIST)) {
            // A list whose elements are not strings reads as empty, so it restores no attackers.
            ListNBT savedAttackers = compound.func_150295_c("attackers", TAG_STRING);
            for (int index = 0; index < savedAttackers.size(); index++)
                this.attackers.add(parseUuid(savedAttackers.func_150307_f(index), "Crow Clone attacker"));
        }
        this.field_70180_af.func_187227_b(BODY_ITEMS,
                compound.func_150297_b("bodyItems", TAG_COMPOUND)
                        ? compound.func_74775_l("bodyItems").func_74737_b()
                        : new CompoundNBT());
    }

    @Nullable
    public UUID getCrowOwnerUUID() {
        String owner = this.field_70180_af.func_187225_a(OWNER);
        // Empty means unowned; a malformed stored string throws instead of returning null.
        return owner == null || owner.isEmpty() ? null : parseUuid(owner, "Crow Clone owner");
    }

    @Nullable
    public ServerPlayerEntity getOwnerPlayer() {
        if (!(this.field_70170_p instanceof ServerWorld))
            return null;
        UUID ownerId = getCrowOwnerUUID();
        // Resolved through the server's player list each call, so an owner who logs out reads as
        // null.
        return ownerId == null ? null : ((ServerWorld) this.field_70170_p).func_73046_m()
                .func_184103_al().func_177451_a(ownerId);
    }

    public boolean canTargetForOwner(LivingEntity target) {
        ServerPlayerEntity owner = getOwnerPlayer();
        // A target must pass all three checks: the owner is online, the target is not under
        // Tsuchigumo explosion protection, and it is a valid combat target for that owner.
        return owner != null && !TsuchigumoExplosionProtectionSystem.isUntargetable(target)
                && UchihaJutsuCastHelper.isValidItachiCombatTarget(owner, target);
    }

    public void dismiss() {
        // Ends the clone without coercion; the burst and the concealment end still happen.
        finish(false);
    }

    public List<ItemStack> getBodyItemSnapshots() {
        // Decodes the synced snapshot on every call. It returns an empty list when "items" is
        // missing and skips entries that read back as empty stacks; the result is unmodifiable.
        CompoundNBT snapshot = this.field_70180_af.func_187225_a(BODY_ITEMS);
        if (snapshot == null || !snapshot.func_150297_b("items", TAG_LIST))
            return Collections.emptyList();
        ListNBT savedItems = snapshot.func_150295_c("items", TAG_COMPOUND);
        List<ItemStack> items = new ArrayList<>(savedItems.size());
        for (int index = 0; index < savedItems.size(); index++) {
            ItemStack stack = ItemStack.func_199557_a(savedItems.func_150305_b(index));
            if (!stack.func_190926_b())
                items.add(stack);
        }
        return Collections.unmodifiableList(items);
    }

    private void copyOwnerEquipment(ServerPlayerEntity owner) {
        // Each non-empty stack is copied so the clone never holds the owner's own stack objects,
        // and each drop chance is reset to zero.
        for (EquipmentSlotType slot : EquipmentSlotType.values()) {
            ItemStack stack = owner.func_184582_a(slot);
            this.func_184201_a(slot, stack.func_190926_b() ? ItemStack.field_190927_a : stack.func_77946_l());
            this.func_184642_a(slot, 0.0F);
        }
    }

    /**
     * Only main-inventory slots are stored, without their slot indexes, so just the order
     * survives; armor and offhand come from copyOwnerEquipment instead.
     */
    private void snapshotOwnerBodyItems(ServerPlayerEntity owner) {
        ListNBT items = new ListNBT();
        for (int slot = 0; slot < owner.field_71071_by.field_70462_a.size(); slot++) {
            // The selected hotbar slot is already carried as main-hand equipment.
            if (slot == owner.field_71071_by.field_70461_c)
                continue;
            ItemStack stack = owner.field_71071_by.field_70462_a.get(slot);
            if (!stack.func_190926_b())
                items.add(stack.func_77955_b(new CompoundNBT()));
        }
        CompoundNBT snapshot = new CompoundNBT();
        snapshot.func_218657_a("items", items);
        this.field_70180_af.func_187227_b(BODY_ITEMS, snapshot);
    }

    @Nullable
    private LivingEntity acquireTarget(ServerPlayerEntity owner) {
        AxisAlignedBB area = this.func_174813_aQ().func_72314_b(32.0D, 10.0D, 32.0D);
        List<LivingEntity> candidates = new ArrayList<>();
        for (LivingEntity candidate : this.field_70170_p.func_175647_a(LivingEntity.class, area, this::canTargetForOwner)) {
            boolean recordedAttacker = this.attackers.contains(candidate.func_110124_au());
            boolean attackingOwner = candidate instanceof MobEntity
                    && (((MobEntity) candidate).func_70638_az() == owner
                    || ((MobEntity) candidate).func_70638_az() == this);
            boolean enemyShinobiNpc = candidate instanceof ShinobiNpcEntity.CustomEntity;
            if (recordedAttacker || attackingOwner || enemyShinobiNpc)
                candidates.add(candidate);
        }
        candidates.sort((left, right) -> Double.compare(left.func_70068_e(this), right.func_70068_e(this)));
        return candidates.isEmpty() ? null : candidates.get(0);
    }

    @Nullable
    private static LivingEntity resolveResponsibleLiving(DamageSource source) {
        if (source == null)
            return null;
        // Prefers the true source, such as a projectile's shooter, and falls back to the direct
        // entity; damage with neither living source yields null.
        Entity responsible = source.func_76346_g();
        if (!(responsible instanceof LivingEntity))
            responsible = source.func_76364_f();
        return responsible instanceof LivingEntity ? (LivingEntity) responsible : null;
    }

    private void finish(boolean applyCoercion) {
        // The finished flag is set first, so re-entry from dismiss, a tick or death during this
        // run returns at once.
        if (this.finished)
            return;
        this.finished = true;
        if (this.field_70170_p instanceof ServerWorld) {
            ServerWorld world = (ServerWorld) this.field_70170_p;
            ServerPlayerEntity owner = getOwnerPlayer();
            // The cast sound plays only on natural expiry; death or an early dismissal finishes
            // silently.
            if (!applyCoercion && this.lifeTicks >= MAX_LIFETIME_TICKS)
                JutsuSoundHelper.playSharinganCast(this);
            UchihaVisualNetwork.sendCrowBurst(world, this.func_145782_y(), this.func_213303_ch(), this.field_70177_z, 40, this.func_70681_au().nextInt());
            if (applyCoercion && owner != null) {
                // Attackers that are not loaded in this world, or are no longer valid combat
                // targets, are skipped.
                for (UUID attackerId : this.attackers) {
                    Entity entity = world.func_217461_a(attackerId);
                    if (entity instanceof LivingEntity
                            && UchihaJutsuCastHelper.isValidItachiCombatTarget(owner, (LivingEntity) entity)) {
                        LivingEntity target = (LivingEntity) entity;
                        // Interception is tried only when the root system says it would act before
                        // the wood clone; otherwise it counts as not applicable and coercion goes
                        // ahead.
                        YamatoWoodClonePassiveSystem.HardControlInterception interception =
                                CrowCloneRootSystem.wouldAcquireBeforeWoodClone(owner, target, 100)
                                        ? YamatoWoodClonePassiveSystem.tryInterceptHardControl(owner, target, "crow_clone")
                                        : YamatoWoodClonePassiveSystem.HardControlInterception.NOT_APPLICABLE;
                        // An interception that takes the control attempt cancels both the coercion
                        // and the root for this target.
                        if (!interception.consumesControlAttempt()) {
                            SharinganCoercionStatusSystem.apply(
                                    owner,
                                    target,
                                    "crow_clone",
                                    100);
                            CrowCloneRootSystem.applyAfterAcceptedHardControl(owner, target, 100);
                        }
                    }
                }
            }
            // Also called when the owner is offline, in which case the owner passed is null.
            CrowCloneConcealmentSystem.end(owner);
        }
        // Removal happens on every path, client-side finishes included.
        this.func_70106_y();
    }

    private static UUID parseUuid(String value, String label) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException exception) {
            // Wraps parse failures in IllegalStateException with the label and bad value, which
            // makes corrupt save data fail loudly.
            throw new IllegalStateException(label + " has invalid UUID " + value + ".", exception);
        }
    }
}
