/*
 * Clips the third-person camera against Yamato wood locking walls after update returns. The hook
 * rebuilds the viewer's interpolated eye position and hands it, along with the camera's final
 * position, to YamatoWoodLockingWallEntities, which returns a possibly clipped position. Priority
 * 900, below the Mixin default of 1000, sets how this hook is ordered against other mixins on the
 * same class.
 */
package net.mcreator.iceeramen.mixin.client;

import net.mcreator.iceeramen.systems.jutsu.YamatoWoodLockingWallEntities;
import net.minecraft.client.renderer.ActiveRenderInfo;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.IBlockReader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ActiveRenderInfo.class, priority = 900)
public abstract class ActiveRenderInfoWoodWallCameraMixin {

    @Shadow(aliases = "field_216792_d")
    private Vector3d field_216792_d;
    @Shadow
    private float field_216801_m;
    @Shadow
    private float field_216802_n;

    @Shadow
    protected abstract void func_216774_a(Vector3d position);

    @Inject(method = "update", at = @At("RETURN"))
    private void iceeramen$clipWoodWallThirdPersonCamera(IBlockReader world, Entity viewer,
            boolean thirdPerson, boolean reverseView, float partialTicks, CallbackInfo ci) {
        // First-person views, a missing viewer and an unset camera position all leave the camera
        // alone.
        if (!thirdPerson || viewer == null || this.field_216792_d == null) {
            return;
        }
        // Eye X, Y and Z come from func_219803_d between the viewer's previous and current
        // coordinates. Y also adds a height blended between field_216802_n and field_216801_m by
        // the same partialTicks.
        Vector3d eye = new Vector3d(
                MathHelper.func_219803_d(partialTicks, viewer.field_70169_q, viewer.func_226277_ct_()),
                MathHelper.func_219803_d(partialTicks, viewer.field_70167_r, viewer.func_226278_cu_())
                        + MathHelper.func_219799_g(partialTicks, this.field_216802_n, this.field_216801_m),
                MathHelper.func_219803_d(partialTicks, viewer.field_70166_s, viewer.func_226281_cx_()));
        Vector3d adjusted = YamatoWoodLockingWallEntities.clipThirdPersonCameraPosition(
                viewer, eye, this.field_216792_d);
        // func_216774_a is called only when clipping actually moved the camera.
        if (!adjusted.equals(this.field_216792_d)) {
            this.func_216774_a(adjusted);
        }
    }
}
