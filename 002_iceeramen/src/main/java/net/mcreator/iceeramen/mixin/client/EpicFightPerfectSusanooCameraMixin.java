/*
 * Rewrites how Epic Fight's camera correction places and distances the third-person camera. There
 * are three injections into the same method, and each reads the client's current player. Two of
 * them change the arguments passed to the camera's setPosition: one replaces all three
 * coordinates, the other adjusts only Y. The third replaces the distance passed to
 * calcCameraDistance. Every injection uses require = 1, so the mixin fails to apply if its target
 * call is absent from correctCamera.
 */
package net.mcreator.iceeramen.mixin.client;

import net.mcreator.iceeramen.client.render.mode.FullTailedBeastCamera;
import net.mcreator.iceeramen.client.render.mode.SusanooPilotClientView;
import net.mcreator.iceeramen.entity.SusanooPilotEntity;
import net.mcreator.iceeramen.systems.jutsu.AnimalKind;
import net.mcreator.iceeramen.systems.jutsu.AnimalSummonEntity;
import net.mcreator.iceeramen.systems.jutsu.ExplosionC2DragonEntity;
import net.mcreator.iceeramen.systems.jutsu.GamabuntaEntity;
import net.mcreator.iceeramen.systems.jutsu.MandaEntity;
import net.mcreator.iceeramen.systems.jutsu.SusanooMovementCameraPosition;
import net.mcreator.iceeramen.systems.jutsu.SusanooPilotCockpitPosition;
import net.mcreator.iceeramen.systems.jutsu.WoodGolemEntity;
import net.mcreator.iceeramen.systems.progression.SusanooPilotedRigProfile;
import net.mcreator.iceeramen.systems.progression.SusanooPilotedRigProfiles;
import net.mcreator.iceeramen.systems.progression.SusanooType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.client.event.EntityViewRenderEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(targets = "yesman.epicfight.client.events.engine.RenderEngine", remap = false)
public abstract class EpicFightPerfectSusanooCameraMixin {
    @ModifyArgs(method = "correctCamera(Lnet/minecraftforge/client/event/EntityViewRenderEvent$CameraSetup;F)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/ActiveRenderInfo;setPosition(DDD)V", remap = true), require = 1)
    private void iceeramen$fullBeastHeadCamera(Args args, EntityViewRenderEvent.CameraSetup event, float partial) {
        ClientPlayerEntity player = Minecraft.func_71410_x().field_71439_g;
        if (player == null) return;
        Vector3d anchor = new Vector3d(args.<Double>get(0), args.<Double>get(1), args.<Double>get(2));
        SusanooPilotEntity proxy = SusanooPilotClientView.linkedProxy(player);
        if (proxy != null) {
            // The clamp keeps the blend between the previous and current coordinates inside that
            // segment; for example, a partial of 1.3 becomes 1.0 and yields the current position
            // rather than a point beyond it.
            double time = Math.max(0.0F, Math.min(1.0F, partial));
            Vector3d ownerFoot = new Vector3d(player.field_70169_q + (player.func_226277_ct_() - player.field_70169_q) * time, player.field_70167_r + (player.func_226278_cu_() - player.field_70167_r) * time, player.field_70166_s + (player.func_226281_cx_() - player.field_70166_s) * time);
            anchor = SusanooMovementCameraPosition.alignToCockpit(anchor, ownerFoot, SusanooPilotCockpitPosition.sampleRendered(proxy, player, partial));
        }
        Vector3d p = FullTailedBeastCamera.eye(player, partial, anchor);
        args.set(0, p.field_72450_a);
        args.set(1, p.field_72448_b);
        args.set(2, p.field_72449_c);
    }

    @ModifyArg(method = "correctCamera(Lnet/minecraftforge/client/event/EntityViewRenderEvent$CameraSetup;F)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/ActiveRenderInfo;calcCameraDistance(D)D", remap = true), index = 0, require = 1)
    private double iceeramen$preservePerfectCameraDistance(double epicFightDistance) {
        Minecraft minecraft = Minecraft.func_71410_x();
        ClientPlayerEntity player = minecraft == null ? null : minecraft.field_71439_g;
        double stageAdjustedDistance = player == null ? epicFightDistance : SusanooPilotClientView.adjustStageThreeCameraDistance(player, epicFightDistance);
        SusanooPilotEntity proxy = player == null ? null : SusanooPilotClientView.linkedProxy(player);
        double distance = proxy == null ? stageAdjustedDistance : iceeramen$resolveCameraDistance(stageAdjustedDistance, proxy.getSusanooType(), proxy.getLogicalStage());
        // Each riding check uses Math.max, so it only raises the distance; when several apply, the
        // largest floor wins.
        if (WoodGolemEntity.isOwnerRiding(player)) {
            distance = Math.max(distance, 42.672656249999996D);
        }
        if (GamabuntaEntity.isOwnerRiding(player)) {
            distance = Math.max(distance, 18.0D);
        }
        if (MandaEntity.isOwnerRiding(player)) {
            distance = Math.max(distance, 18.0D);
        }
        if (ExplosionC2DragonEntity.isOwnerRiding(player)) {
            distance = Math.max(distance, 16.0D);
        }
        // The bird factor is applied after the floors, so it scales them too; for example, 10
        // becomes 12 and a floor of 18 becomes 21.6.
        if (AnimalSummonEntity.isOwnerRiding(player, AnimalKind.BIRD)) {
            distance *= 1.20D;
        }
        return FullTailedBeastCamera.distance(player, distance);
    }

    @ModifyArg(method = "correctCamera(Lnet/minecraftforge/client/event/EntityViewRenderEvent$CameraSetup;F)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/ActiveRenderInfo;setPosition(DDD)V", remap = true), index = 1, require = 1)
    private double iceeramen$raiseStageThreeCameraAnchor(double baseY) {
        Minecraft minecraft = Minecraft.func_71410_x();
        ClientPlayerEntity player = minecraft == null ? null : minecraft.field_71439_g;
        return player == null ? baseY : SusanooPilotClientView.adjustStageThreeCameraHeight(player, baseY);
    }

    @Unique
    private static double iceeramen$resolveCameraDistance(double epicFightDistance, SusanooType type, int logicalStage) {
        SusanooPilotedRigProfile profile = SusanooPilotedRigProfiles.forStage(type, logicalStage);
        if (logicalStage == 5 && profile != null) {
            return Math.max(epicFightDistance, profile.getCameraDistance());
        }
        return epicFightDistance;
    }
}
