/*
 * Lets a server player's incoming attack be undone after damage has been applied, when the wood
 * clone passive decides a substitution took the hit. At the head of each attack call, a snapshot
 * of the source and four hurt-related values is pushed on a per-entity stack. Right after the
 * damage step, if the top snapshot belongs to this source and the passive asks for an abort, the
 * values are restored and the attack returns false. The return hook pops whatever the abort path
 * did not, keeping the stack in step with nested attack calls.
 */
package net.mcreator.iceeramen.mixin;

import java.util.ArrayDeque;

import net.mcreator.iceeramen.systems.jutsu.YamatoWoodClonePassiveSystem;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LivingEntityWoodCloneSubstitutionMixin {
    @Shadow(aliases = "field_70721_aZ")
    public float field_70721_aZ;

    @Shadow(aliases = "field_110153_bc")
    protected float field_110153_bc;

    @Shadow(aliases = "field_70708_bq")
    protected int field_70708_bq;

    /**
     * This is a stack rather than a single slot because attack calls on the same entity can nest;
     * each call pushes at its head, and its snapshot must be on top when it checks. The stack is
     * allocated lazily and set back to null once empty.
     */
    @Unique
    private ArrayDeque<WoodCloneAttackSnapshot> iceeramen$woodCloneAttackSnapshots;
    /**
     * Holds the snapshot already popped by the abort path, so the return hook does not pop a
     * second entry.
     */
    @Unique
    private WoodCloneAttackSnapshot iceeramen$woodCloneAbortedSnapshot;

    @Inject(method = "attackEntityFrom", at = @At("HEAD"))
    private void iceeramen$snapshotWoodCloneOuterAttack(DamageSource source, float amount,
                                                        CallbackInfoReturnable<Boolean> callback) {
        LivingEntity self = (LivingEntity) (Object) this;
        // Cleared on every entry, including for entities that never snapshot, so a record left by
        // an earlier call cannot match a later one.
        iceeramen$woodCloneAbortedSnapshot = null;
        if (!(self instanceof ServerPlayerEntity) || self.field_70170_p == null || self.field_70170_p.field_72995_K)
            return;

        if (iceeramen$woodCloneAttackSnapshots == null)
            iceeramen$woodCloneAttackSnapshots = new ArrayDeque<>();
        iceeramen$woodCloneAttackSnapshots.push(new WoodCloneAttackSnapshot(
                source,
                field_70721_aZ,
                field_110153_bc,
                self.field_70172_ad,
                field_70708_bq
        ));
    }

    /**
     * Two alternative damage calls are hooked, each optional with require = 0, so whichever the
     * running method uses triggers the same check.
     */
    @Inject(method = "attackEntityFrom", at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/entity/LivingEntity;damageEntity(Lnet/minecraft/util/DamageSource;F)V",
            shift = At.Shift.AFTER
    ), cancellable = true, require = 0, expect = 2)
    private void iceeramen$abortSubstitutedOuterAttack(DamageSource source, float amount,
                                                       CallbackInfoReturnable<Boolean> callback) {
        iceeramen$abortSubstitutedOuterAttackIfNeeded(source, callback);
    }

    @Inject(method = "attackEntityFrom", at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/entity/LivingEntity;damageEntity0(Lnet/minecraft/util/DamageSource;F)Z",
            shift = At.Shift.AFTER,
            remap = false
    ), cancellable = true, require = 0, expect = 2)
    private void iceeramen$abortSubstitutedCatServerOuterAttack(DamageSource source, float amount,
                                                                CallbackInfoReturnable<Boolean> callback) {
        iceeramen$abortSubstitutedOuterAttackIfNeeded(source, callback);
    }

    @Unique
    private void iceeramen$abortSubstitutedOuterAttackIfNeeded(DamageSource source,
                                                               CallbackInfoReturnable<Boolean> callback) {
        LivingEntity self = (LivingEntity) (Object) this;
        WoodCloneAttackSnapshot snapshot = iceeramen$peekSnapshot(source);
        // Sources are compared by identity; a different source object on top, or no stack at all,
        // means this call took no snapshot and is left alone.
        if (snapshot == null
                || !YamatoWoodClonePassiveSystem.shouldAbortSubstitutedOuterAttack(self, source))
            return;

        iceeramen$woodCloneAttackSnapshots.pop();
        iceeramen$discardEmptySnapshotStack();
        field_70721_aZ = snapshot.limbSwingAmount;
        field_110153_bc = snapshot.lastDamage;
        self.field_70172_ad = snapshot.hurtResistantTime;
        field_70708_bq = snapshot.idleTime;
        iceeramen$woodCloneAbortedSnapshot = snapshot;
        // Returning false reports the attack as not landed, after the restored values undo its
        // visible hurt effects.
        callback.setReturnValue(false);
    }

    @Inject(method = "attackEntityFrom", at = @At("RETURN"))
    private void iceeramen$clearWoodCloneOuterAttackSnapshot(DamageSource source, float amount,
                                                             CallbackInfoReturnable<Boolean> callback) {
        // A matching aborted record means this call's snapshot is already gone; clearing the
        // record and returning avoids popping an outer call's entry.
        if (iceeramen$woodCloneAbortedSnapshot != null && iceeramen$woodCloneAbortedSnapshot.source == source) {
            iceeramen$woodCloneAbortedSnapshot = null;
            return;
        }
        WoodCloneAttackSnapshot snapshot = iceeramen$peekSnapshot(source);
        if (snapshot != null) {
            iceeramen$woodCloneAttackSnapshots.pop();
            iceeramen$discardEmptySnapshotStack();
        }
    }

    @Unique
    private WoodCloneAttackSnapshot iceeramen$peekSnapshot(DamageSource source) {
        if (iceeramen$woodCloneAttackSnapshots == null || iceeramen$woodCloneAttackSnapshots.isEmpty())
            return null;
        WoodCloneAttackSnapshot snapshot = iceeramen$woodCloneAttackSnapshots.peek();
        return snapshot.source == source ? snapshot : null;
    }

    @Unique
    private void iceeramen$discardEmptySnapshotStack() {
        if (iceeramen$woodCloneAttackSnapshots != null && iceeramen$woodCloneAttackSnapshots.isEmpty())
            iceeramen$woodCloneAttackSnapshots = null;
    }

    @Unique
    private static final class WoodCloneAttackSnapshot {
        private final DamageSource source;
        private final float limbSwingAmount;
        private final float lastDamage;
        private final int hurtResistantTime;
        private final int idleTime;

        private WoodCloneAttackSnapshot(DamageSource source, float limbSwingAmount, float lastDamage,
                                        int hurtResistantTime, int idleTime) {
            this.source = source;
            this.limbSwingAmount = limbSwingAmount;
            this.lastDamage = lastDamage;
            this.hurtResistantTime = hurtResistantTime;
            this.idleTime = idleTime;
        }
    }
}
