/*
 * Before ParticleManager adds a particle, builds an int key from the particle type and its
 * position, and asks JutsuVisualBudget whether the particle is allowed in the manager's world. The
 * key uses the registry id's hash, or the type's own hash when it has no id. If the particle is
 * refused, the call returns null and no particle is added.
 */
package net.mcreator.iceeramen.mixin.client;

import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleManager;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.particles.IParticleData;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.registry.Registry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ParticleManager.class)
public abstract class JutsuParticleBudgetMixin {
    @Shadow
    protected ClientWorld field_78878_a;

    @Inject(
            method = "addParticle(Lnet/minecraft/particles/IParticleData;DDDDDD)Lnet/minecraft/client/particle/Particle;",
            at = @At("HEAD"),
            cancellable = true
    )
    private void iceeramen$budgetJutsuParticle(IParticleData particleData, double x, double y, double z,
            double velocityX, double velocityY, double velocityZ, CallbackInfoReturnable<Particle> callback) {
        // Null data skips the budget and goes to vanilla.
        if (particleData == null) {
            return;
        }
        ResourceLocation particleId = Registry.field_212632_u.func_177774_c(particleData.func_197554_b());
        int stableKey = particleId == null ? particleData.func_197554_b().hashCode() : particleId.hashCode();
        // Each coordinate is floored to eighths of a block, so x = 1.30 and x = 1.35 both give 10
        // and share a key, while x = -0.05 gives -1. The int arithmetic wraps on overflow, but the
        // same inputs still give the same key.
        stableKey = stableKey * 31 + MathHelper.func_76128_c(x * 8.0D);
        stableKey = stableKey * 31 + MathHelper.func_76128_c(y * 8.0D);
        stableKey = stableKey * 31 + MathHelper.func_76128_c(z * 8.0D);
        if (!JutsuVisualBudget.allowParticleAtEngine(this.field_78878_a, new Vector3d(x, y, z), stableKey)) {
            // setReturnValue on a cancellable callback also cancels, so callers get null.
            callback.setReturnValue(null);
        }
    }
}
