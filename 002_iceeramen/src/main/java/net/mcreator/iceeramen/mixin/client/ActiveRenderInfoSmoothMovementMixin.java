/*
 * Reshapes the client camera for mounts, transformations and cinematics by hooking
 * ActiveRenderInfo.update at several points. The third-person distance argument is scaled and
 * raised before calcCameraDistance sees it. The setPosition arguments are rewritten by
 * FullTailedBeastCamera and, in the field_216799_k case, have their Y raised for stage-three
 * Susanoo. After update returns, the first active cinematic overrides the final position; if none
 * is active, the position is smoothed by the dash state or by a handler resolved once by
 * reflection and cached in two static fields shared by every camera instance.
 */
package net.mcreator.iceeramen.mixin.client;

import java.lang.reflect.Method;

import net.mcreator.iceeramen.client.movement.ChidoriDashClientState;
import net.mcreator.iceeramen.client.render.mode.FullTailedBeastCamera;
import net.mcreator.iceeramen.client.render.mode.SusanooPilotClientView;
import net.mcreator.iceeramen.client.render.shackling.ShacklingStakesClientRenderer;
import net.mcreator.iceeramen.client.render.tsuchigumo.TsuchigumoExplosionCinematic;
import net.mcreator.iceeramen.client.render.tsukuyomi.TsukuyomiClientRenderer;
import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastCompanionEntity;
import net.mcreator.iceeramen.systems.jutsu.AkimichiJutsuSystem;
import net.mcreator.iceeramen.systems.jutsu.AnimalKind;
import net.mcreator.iceeramen.systems.jutsu.AnimalSummonEntity;
import net.mcreator.iceeramen.systems.jutsu.DragonSageEntity;
import net.mcreator.iceeramen.systems.jutsu.DustBeamClashClientState;
import net.mcreator.iceeramen.systems.jutsu.ExplosionC2DragonEntity;
import net.mcreator.iceeramen.systems.jutsu.GamabuntaEntity;
import net.mcreator.iceeramen.systems.jutsu.MandaEntity;
import net.mcreator.iceeramen.systems.jutsu.WoodGolemEntity;
import net.minecraft.client.renderer.ActiveRenderInfo;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.IBlockReader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(ActiveRenderInfo.class)
public abstract class ActiveRenderInfoSmoothMovementMixin {

    @Shadow(aliases = "field_216792_d")
    private Vector3d field_216792_d;
    @Shadow
    private Entity field_216791_c;

    @Shadow
    private boolean field_216799_k;
    @Shadow
    private float field_216797_i;
    @Shadow
    private float field_216798_j;

    @Shadow
    protected abstract void func_216776_a(float yaw, float pitch);

    @Shadow
    protected abstract void func_216774_a(Vector3d position);

    /**
     * Each step feeds the next: the Akimichi size multiplier scales the vanilla distance, the
     * stage-three Susanoo rule adjusts the result, and the Susanoo third-person distance sets a
     * floor.
     */
    @ModifyArg(
            method = "update",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/ActiveRenderInfo;calcCameraDistance(D)D"),
            index = 0
    )
    private double iceeramen$scaleThirdPersonCameraDistance(double baseDistance) {
        if (!(this.field_216791_c instanceof PlayerEntity)) {
            return baseDistance;
        }
        PlayerEntity player = (PlayerEntity) this.field_216791_c;
        double distance = baseDistance * AkimichiJutsuSystem.getSizeMultiplier(player);
        distance = SusanooPilotClientView.adjustStageThreeCameraDistance(player, distance);
        distance = Math.max(distance, SusanooPilotClientView.thirdPersonDistance(player));
        // Riding a mount only raises the distance to that mount's floor and never lowers it; a
        // scaled 8 becomes 18 on Gamabunta, while a scaled 30 stays 30.
        if (DragonSageEntity.isOwnerRiding(player)) {
            distance = Math.max(distance, 26.0);
        }
        if (ExplosionC2DragonEntity.isOwnerRiding(player)) {
            distance = Math.max(distance, 16.0);
        }
        if (WoodGolemEntity.isOwnerRiding(player)) {
            distance = Math.max(distance, 42.672656249999996);
        }
        if (GamabuntaEntity.isOwnerRiding(player)) {
            distance = Math.max(distance, 18.0);
        }
        if (MandaEntity.isOwnerRiding(player)) {
            distance = Math.max(distance, 18.0);
        }
        // The cast relies on isOwnerRiding being true only when the vehicle is a
        // TailedBeastCompanionEntity. The floor then comes from the beast's id through
        // FullTailedBeastCamera.
        if (TailedBeastCompanionEntity.isOwnerRiding(player)) {
            TailedBeastCompanionEntity tailedBeast = (TailedBeastCompanionEntity) player.func_184187_bx();
            distance = Math.max(distance, FullTailedBeastCamera.thirdPersonDistance(tailedBeast.raidProfile().beastId()));
        }
        // The bird factor is applied after every floor, so a distance of 8 becomes 9.6.
        // FullTailedBeastCamera.distance then has the last word on the result.
        if (AnimalSummonEntity.isOwnerRiding(player, AnimalKind.BIRD)) {
            distance *= 1.2;
        }
        return FullTailedBeastCamera.distance(player, distance);
    }

    /**
     * Hands the whole vanilla eye position to FullTailedBeastCamera.eye for every player view and
     * writes back whatever it returns.
     */
    @ModifyArgs(
            method = "update",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/ActiveRenderInfo;setPosition(DDD)V")
    )
    private void iceeramen$fullBeastHeadCamera(Args args, IBlockReader level, Entity entity, boolean thirdPerson, boolean reverseView, float partialTick) {
        if (!(entity instanceof PlayerEntity)) {
            return;
        }
        PlayerEntity player = (PlayerEntity) entity;
        Vector3d eye = FullTailedBeastCamera.eye(player, partialTick, new Vector3d(
                (Double) args.get(0), (Double) args.get(1), (Double) args.get(2)));
        args.set(0, eye.field_72450_a);
        args.set(1, eye.field_72448_b);
        args.set(2, eye.field_72449_c);
    }

    /**
     * Touches only the Y argument, and only when field_216799_k is set and the view entity is a
     * player.
     */
    @ModifyArg(
            method = "update",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/ActiveRenderInfo;setPosition(DDD)V"),
            index = 1
    )
    private double iceeramen$raiseStageThreeThirdPersonCamera(double cameraY) {
        if (!this.field_216799_k || !(this.field_216791_c instanceof PlayerEntity)) {
            return cameraY;
        }
        return SusanooPilotClientView.adjustStageThreeCameraHeight((PlayerEntity) this.field_216791_c, cameraY);
    }

    /**
     * Cinematic sources are tried in a fixed order, and the first non-null position wins. Each
     * source receives the position that update produced, and while an earlier source is active,
     * the later sources and the movement smoothing below are skipped.
     */
    @Inject(method = "update", at = @At("RETURN"))
    private void iceeramen$smoothRampCamera(IBlockReader level, Entity entity, boolean thirdPerson, boolean reverseView, float partialTicks, CallbackInfo ci) {
        if (!(entity instanceof PlayerEntity)) {
            return;
        }
        Vector3d dustPosition = DustBeamClashClientState.getCinematicCameraPosition(partialTicks, this.field_216792_d);
        if (dustPosition != null) {
            this.field_216792_d = dustPosition;
            return;
        }
        Vector3d shacklingPosition = ShacklingStakesClientRenderer.getCinematicCameraPosition(partialTicks, this.field_216792_d);
        if (shacklingPosition != null) {
            this.field_216792_d = shacklingPosition;
            return;
        }
        // The Tsukuyomi and Tsuchigumo branches also steer the view: the position goes through
        // func_216774_a, and the yaw and pitch getters receive field_216798_j and field_216797_i
        // before func_216776_a applies their results. The dust and shackling branches only replace
        // the stored position.
        Vector3d tsukuyomiPosition = TsukuyomiClientRenderer.getCinematicCameraPosition(partialTicks, this.field_216792_d);
        if (tsukuyomiPosition != null) {
            this.func_216774_a(tsukuyomiPosition);
            this.func_216776_a(TsukuyomiClientRenderer.getCinematicCameraYaw(partialTicks, this.field_216798_j),
                    TsukuyomiClientRenderer.getCinematicCameraPitch(partialTicks, this.field_216797_i));
            return;
        }
        Vector3d forbidControlPosition = TsuchigumoExplosionCinematic.getCinematicCameraPosition(partialTicks, this.field_216792_d);
        if (forbidControlPosition != null) {
            this.func_216774_a(forbidControlPosition);
            this.func_216776_a(TsuchigumoExplosionCinematic.getCinematicCameraYaw(partialTicks, this.field_216798_j),
                    TsuchigumoExplosionCinematic.getCinematicCameraPitch(partialTicks, this.field_216797_i));
            return;
        }
        PlayerEntity player = (PlayerEntity) entity;
        // Dash smoothing replaces the reflective smoother rather than stacking with it.
        if (ChidoriDashClientState.isSmoothingLocalPlayer(player)) {
            this.field_216792_d = ChidoriDashClientState.smoothLocalCamera(
                    player, this.field_216792_d, partialTicks);
        } else {
            this.field_216792_d = iceeramen$smoothFirstPersonCamera(
                    player, this.field_216792_d, partialTicks);
        }
    }

    /**
     * Holds the result of the one-time reflective lookup; it is null both before the lookup and
     * after a failed one.
     */
    @Unique
    private static Method iceeramen$smoothFirstPersonCameraMethod;
    /**
     * Set before the lookup starts, so a failed lookup is never retried on later frames.
     */
    @Unique
    private static boolean iceeramen$smoothFirstPersonCameraLookupAttempted;

    /**
     * Falls back to the unsmoothed target when the handler is missing, throws, or returns anything
     * other than a Vector3d, so the camera always keeps a position.
     */
    @Unique
    private static Vector3d iceeramen$smoothFirstPersonCamera(PlayerEntity player, Vector3d target, float partialTicks) {
        Method method = iceeramen$getSmoothFirstPersonCameraMethod();
        if (method == null) {
            return target;
        }
        try {
            Object smoothed = method.invoke(null, player, target, partialTicks);
            return smoothed instanceof Vector3d ? (Vector3d) smoothed : target;
        } catch (Throwable ignored) {
            return target;
        }
    }

    @Unique
    private static Method iceeramen$getSmoothFirstPersonCameraMethod() {
        if (!iceeramen$smoothFirstPersonCameraLookupAttempted) {
            iceeramen$smoothFirstPersonCameraLookupAttempted = true;
            try {
                // The class is loaded by name so that it need not exist. Any failure, including
                // the lack of a method with this exact signature, caches null.
                Class<?> handler = Class.forName(
                        "net.mcreator.iceeramen.client.movement.ShinobiSmoothMovementClientHandler");
                iceeramen$smoothFirstPersonCameraMethod = handler.getMethod(
                        "smoothFirstPersonCamera",
                        PlayerEntity.class, Vector3d.class, float.class);
            } catch (Throwable ignored) {
                iceeramen$smoothFirstPersonCameraMethod = null;
            }
        }
        return iceeramen$smoothFirstPersonCameraMethod;
    }
}
