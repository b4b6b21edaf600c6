/*
 * Hooks ServerWorld so DungeonIsolation can tie world work to a dungeon instance. Entity and
 * passenger ticks call enterEntity at HEAD and exitEntity at RETURN, so any hook fired during the
 * tick sees that entity. Particle spawns and explosions are wrapped in begin and end calls, and
 * the per-player sendPacketWithinDistance and explosion sendPacket hooks run inside that wrapping.
 * Broadcast sounds and block-break progress go to redirect methods whose true result cancels the
 * vanilla send.
 */
package net.mcreator.iceeramen.mixin;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.dungeons.run.isolation.DungeonIsolation;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.IPacket;
import net.minecraft.network.play.ServerPlayNetHandler;
import net.minecraft.particles.IParticleData;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.Explosion;
import net.minecraft.world.ExplosionContext;
import net.minecraft.world.server.ServerWorld;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Attributes world-side work to a dungeon instance. Each {@code updateEntity}/{@code tickPassenger} call is
 * bracketed so nested hooks resolve the ticking entity's own instance.
 *
 * <p>Broadcast hooks (particles, broadcast sounds, block-break progress, explosions) let dungeon isolation
 * filter or take over who receives them.
 */
@Mixin(ServerWorld.class)
public abstract class DungeonIsolationServerWorldMixin {

    /**
     * Unlike the broadcast hooks, enter and exit here are not gated on isActive, so every entity
     * tick is bracketed; each HEAD entry is paired with the RETURN exit below.
     */
    @Inject(method = "updateEntity", at = @At("HEAD"))
    private void iceeramen$enterEntityTick(Entity entity, CallbackInfo callback) {
        DungeonIsolation.enterEntity(entity);
    }

    @Inject(method = "updateEntity", at = @At("RETURN"))
    private void iceeramen$exitEntityTick(Entity entity, CallbackInfo callback) {
        DungeonIsolation.exitEntity();
    }

    /**
     * Passengers tick through tickPassenger rather than updateEntity, so they get their own enter
     * and exit pair, scoped to the passenger rather than the vehicle.
     */
    @Inject(method = "tickPassenger", at = @At("HEAD"))
    private void iceeramen$enterPassengerTick(Entity vehicle, Entity passenger, CallbackInfo callback) {
        DungeonIsolation.enterEntity(passenger);
    }

    @Inject(method = "tickPassenger", at = @At("RETURN"))
    private void iceeramen$exitPassengerTick(Entity vehicle, Entity passenger, CallbackInfo callback) {
        DungeonIsolation.exitEntity();
    }

    // ===== Particle broadcasts (spawnParticle) =====
    // spawnParticle is bracketed so the per-viewer sendPacketWithinDistance check knows the particle origin.

    @Inject(method = "spawnParticle(Lnet/minecraft/particles/IParticleData;DDDIDDDD)I", at = @At("HEAD"))
    private void iceeramen$beginParticles(IParticleData type, double x, double y, double z, int count, double dx,
            double dy, double dz, double speed, CallbackInfoReturnable<Integer> callback) {
        // beginParticles gets only this world and the origin; count, spread and speed are not
        // passed on.
        if (DungeonIsolation.isActive())
            DungeonIsolation.beginParticles((ServerWorld) (Object) this, x, y, z);
    }

    @Inject(method = "spawnParticle(Lnet/minecraft/particles/IParticleData;DDDIDDDD)I", at = @At("RETURN"))
    private void iceeramen$endParticles(IParticleData type, double x, double y, double z, int count, double dx,
            double dy, double dz, double speed, CallbackInfoReturnable<Integer> callback) {
        // Uses the same isActive gate as beginParticles, so the end call matches the begin call.
        if (DungeonIsolation.isActive())
            DungeonIsolation.endParticles();
    }

    @Inject(method = "sendPacketWithinDistance", at = @At("HEAD"), cancellable = true)
    private void iceeramen$filterParticleViewer(ServerPlayerEntity player, boolean longDistance, double x, double y,
            double z, IPacket<?> packet, CallbackInfoReturnable<Boolean> callback) {
        // Returning false makes sendPacketWithinDistance skip the vanilla send to this player
        // only; the other viewers are still checked on their own calls.
        if (DungeonIsolation.isActive() && DungeonIsolation.blocksParticleAt(player, x, y, z))
            callback.setReturnValue(false);
    }

    // ===== Broadcast sounds and block-breaking progress =====

    @Inject(method = "playBroadcastSound", at = @At("HEAD"), cancellable = true)
    private void iceeramen$filterBroadcastSound(int id, BlockPos pos, int data, CallbackInfo callback) {
        // A true result from redirectBroadcastSound means it has taken over the sound, so the
        // vanilla broadcast is cancelled; false leaves vanilla behaviour.
        if (DungeonIsolation.isActive()
                && DungeonIsolation.redirectBroadcastSound((ServerWorld) (Object) this, id, pos, data))
            callback.cancel();
    }

    @Inject(method = "sendBlockBreakProgress", at = @At("HEAD"), cancellable = true)
    private void iceeramen$filterBlockBreakProgress(int breakerId, BlockPos pos, int progress, CallbackInfo callback) {
        // The breaker's entity id, position and progress value go to redirectBlockBreakProgress,
        // and a true result cancels the vanilla progress update.
        if (DungeonIsolation.isActive()
                && DungeonIsolation.redirectBlockBreakProgress((ServerWorld) (Object) this, breakerId, pos, progress))
            callback.cancel();
    }

    // ===== Explosions =====
    // createExplosion is bracketed so the explosion packet sent to each player can be dropped for players
    // that dungeon isolation blocks.

    @Inject(method = "createExplosion(Lnet/minecraft/entity/Entity;Lnet/minecraft/util/DamageSource;Lnet/minecraft/world/ExplosionContext;DDDFZLnet/minecraft/world/Explosion$Mode;)Lnet/minecraft/world/Explosion;", at = @At("HEAD"))
    private void iceeramen$beginExplosion(@Nullable Entity exploder, @Nullable DamageSource source,
            @Nullable ExplosionContext context, double x, double y, double z, float size, boolean fire,
            Explosion.Mode mode, CallbackInfoReturnable<Explosion> callback) {
        // The exploder may be null and is passed to beginExplosion as is, together with this world
        // and the explosion centre.
        if (DungeonIsolation.isActive())
            DungeonIsolation.beginExplosion((ServerWorld) (Object) this, exploder, x, y, z);
    }

    @Inject(method = "createExplosion(Lnet/minecraft/entity/Entity;Lnet/minecraft/util/DamageSource;Lnet/minecraft/world/ExplosionContext;DDDFZLnet/minecraft/world/Explosion$Mode;)Lnet/minecraft/world/Explosion;", at = @At("RETURN"))
    private void iceeramen$endExplosion(@Nullable Entity exploder, @Nullable DamageSource source,
            @Nullable ExplosionContext context, double x, double y, double z, float size, boolean fire,
            Explosion.Mode mode, CallbackInfoReturnable<Explosion> callback) {
        // Closes the bracket after the explosion and its per-player packets are done; the returned
        // Explosion is not changed.
        if (DungeonIsolation.isActive())
            DungeonIsolation.endExplosion();
    }

    /**
     * Replaces each ServerPlayNetHandler.sendPacket call inside createExplosion, which runs
     * between beginExplosion and endExplosion.
     */
    @Redirect(method = "createExplosion(Lnet/minecraft/entity/Entity;Lnet/minecraft/util/DamageSource;Lnet/minecraft/world/ExplosionContext;DDDFZLnet/minecraft/world/Explosion$Mode;)Lnet/minecraft/world/Explosion;", at = @At(value = "INVOKE", target = "Lnet/minecraft/network/play/ServerPlayNetHandler;sendPacket(Lnet/minecraft/network/IPacket;)V"))
    private void iceeramen$filterExplosionPacket(ServerPlayNetHandler connection, IPacket<?> packet) {
        // Sends as vanilla would unless isolation is active and blocksExplosionPacket returns true
        // for the handler's player, in which case the packet is dropped for that player only.
        if (!DungeonIsolation.isActive()
                || !DungeonIsolation.blocksExplosionPacket(connection.field_147369_b))
            connection.func_147359_a(packet);
    }
}
