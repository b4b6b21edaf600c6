/*
 * Adjusts the client camera for Susanoo piloting. While the local player sits in a cockpit with a
 * linked proxy, the eye position that update passes to setPosition is realigned to the proxy's
 * rendered cockpit. require = 1 makes mixin application fail if that call is not found.
 * Separately, the PerfectSusanooFlightCameraAccess method sets a full yaw, pitch and roll
 * orientation by writing the rotation quaternion and rebuilding three direction vectors from it.
 */
package net.mcreator.iceeramen.mixin.client;

import net.mcreator.iceeramen.client.render.mode.PerfectSusanooFlightCameraAccess;
import net.mcreator.iceeramen.client.render.mode.SusanooPilotClientView;
import net.mcreator.iceeramen.entity.SusanooPilotEntity;
import net.mcreator.iceeramen.systems.jutsu.SusanooMovementCameraPosition;
import net.mcreator.iceeramen.systems.jutsu.SusanooPilotCockpitPosition;
import net.minecraft.client.renderer.ActiveRenderInfo;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.math.vector.Quaternion;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraft.world.IBlockReader;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(ActiveRenderInfo.class)
public abstract class ActiveRenderInfoPerfectSusanooFlightMixin implements PerfectSusanooFlightCameraAccess {

    /**
     * These three vectors are rebuilt from field_227994_k_ whenever flight angles are applied:
     * field_216794_f from (0,0,1), field_216795_g from (0,1,0) and field_216796_h from (1,0,0).
     */
    @Shadow
    @Final
    private Vector3f field_216794_f;
    @Shadow
    @Final
    private Vector3f field_216795_g;
    @Shadow
    @Final
    private Vector3f field_216796_h;
    @Shadow
    @Final
    private Quaternion field_227994_k_;

    @ModifyArgs(method = "update",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/ActiveRenderInfo;setPosition(DDD)V"),
            require = 1)
    private void iceeramen$smoothAcknowledgedCockpit(Args args, IBlockReader world, Entity view,
            boolean thirdPerson, boolean reverse, float partialTick) {
        // Non-players, other players and a local player outside a cockpit keep the vanilla
        // position.
        if (!(view instanceof PlayerEntity) || !SusanooPilotClientView.isLocalCockpit((PlayerEntity) view)) {
            return;
        }

        SusanooPilotEntity proxy = SusanooPilotClientView.linkedProxy((PlayerEntity) view);
        if (proxy == null) {
            return;
        }

        // partialTick is clamped to 0..1 for the foot interpolation only. With previous X 10,
        // current X 12 and a factor of 0.25, the foot X is 10.5; a tick of 1.3 is treated as 1,
        // giving 12. The cockpit sample still receives the raw partialTick.
        double factor = Math.max(0.0F, Math.min(1.0F, partialTick));
        net.minecraft.util.math.vector.Vector3d ownerFoot = new net.minecraft.util.math.vector.Vector3d(
                view.field_70169_q + (view.func_226277_ct_() - view.field_70169_q) * factor,
                view.field_70167_r + (view.func_226278_cu_() - view.field_70167_r) * factor,
                view.field_70166_s + (view.func_226281_cx_() - view.field_70166_s) * factor);
        net.minecraft.util.math.vector.Vector3d cockpit = SusanooPilotCockpitPosition.sampleRendered(proxy,
                (PlayerEntity) view, partialTick);
        net.minecraft.util.math.vector.Vector3d eye = new net.minecraft.util.math.vector.Vector3d(
                (Double) args.get(0), (Double) args.get(1), (Double) args.get(2));
        net.minecraft.util.math.vector.Vector3d aligned = SusanooMovementCameraPosition.alignToCockpit(
                eye, ownerFoot, cockpit);
        args.set(0, aligned.field_72450_a);
        args.set(1, aligned.field_72448_b);
        args.set(2, aligned.field_72449_c);
    }

    @Override
    public void iceeramen$applyPerfectSusanooFlightAngles(float yaw, float pitch, float roll) {
        // A non-finite angle would carry into the quaternion and every vector built from it, so
        // the call leaves the camera unchanged.
        if (!Float.isFinite(yaw) || !Float.isFinite(pitch) || !Float.isFinite(roll)) {
            return;
        }
        // Rotations compose in order: -yaw about field_229181_d_, then pitch about
        // field_229179_b_, then roll about field_229183_f_. func_227067_f_ is applied to the
        // product before it is copied into the camera quaternion.
        Quaternion complete = Vector3f.field_229181_d_.func_229187_a_(-yaw);
        complete.func_195890_a(Vector3f.field_229179_b_.func_229187_a_(pitch));
        complete.func_195890_a(Vector3f.field_229183_f_.func_229187_a_(roll));
        complete.func_227067_f_();
        this.field_227994_k_.func_227066_a_(complete.func_195889_a(), complete.func_195891_b(),
                complete.func_195893_c(), complete.func_195894_d());
        this.field_216794_f.func_195905_a(0.0F, 0.0F, 1.0F);
        this.field_216794_f.func_214905_a(this.field_227994_k_);
        this.field_216795_g.func_195905_a(0.0F, 1.0F, 0.0F);
        this.field_216795_g.func_214905_a(this.field_227994_k_);
        this.field_216796_h.func_195905_a(1.0F, 0.0F, 0.0F);
        this.field_216796_h.func_214905_a(this.field_227994_k_);
    }
}
