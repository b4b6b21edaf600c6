/*
 * Draws the Susanoo bow item by sampling its animated geo model and passing the snapshot to the
 * Susanoo weapon material renderer, together with the bow texture, a fullbright opaque mask, a
 * tint colour, the world tick and a visual seed. Colour, seed and animation all come from the
 * local client player, whatever entity holds the stack. The playback helper chooses between a
 * static pose and a time-clamped "shoot" clip from that player's weapon action state. A failure to
 * load the model asset is reported to the geo renderer, and nothing is drawn for that call.
 */
package net.mcreator.iceeramen.client.render.item;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.client.render.geo.GeoAnimationPlayback;
import net.mcreator.iceeramen.client.render.geo.GeoAssetException;
import net.mcreator.iceeramen.client.render.geo.GeoModelAsset;
import net.mcreator.iceeramen.client.render.geo.GeoModelRenderer;
import net.mcreator.iceeramen.client.render.geo.GeoRenderOptions;
import net.mcreator.iceeramen.client.render.geo.GeoRenderSnapshot;
import net.mcreator.iceeramen.client.render.mode.PlayerSusanooVisualState;
import net.mcreator.iceeramen.client.render.mode.SusanooWeaponClientState;
import net.mcreator.iceeramen.client.render.mode.SusanooWeaponMaterialRenderer;
import net.mcreator.iceeramen.systems.jutsu.SusanooWeaponActionSystem;
import net.mcreator.iceeramen.systems.progression.SusanooColorValue;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.model.ItemCameraTransforms;
import net.minecraft.client.renderer.tileentity.ItemStackTileEntityRenderer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Item stack renderer for the Bow of Susanoo model. */
@OnlyIn(Dist.CLIENT)
public final class BowOfSusanooItemRenderer extends ItemStackTileEntityRenderer {
    public static final BowOfSusanooItemRenderer INSTANCE = new BowOfSusanooItemRenderer();
    private static final ResourceLocation TEXTURE = resource("textures/entities/susanoo_weapon_bow.png");
    private static final ResourceLocation OPAQUE_MASK = resource("textures/entities/susanoo_weapon_bow_opaque_fullbright.png");
    private static final GeoModelAsset MODEL = GeoModelAsset.animatedModel(
            resource("geo/susanoo_weapon_bow.geo.json"), "geometry.susanoo_weapon_bow",
            resource("animations/susanoo_weapon_bow.animation.json"));

    private BowOfSusanooItemRenderer() { }

    @Override
    public void func_239207_a_(ItemStack stack, ItemCameraTransforms.TransformType transformType, MatrixStack matrices, IRenderTypeBuffer buffers, int packedLight, int packedOverlay) {
        // An empty stack returns before any client state is read.
        if (stack == null || stack.func_190926_b())
            return;
        Minecraft minecraft = Minecraft.func_71410_x();
        ClientPlayerEntity player = minecraft == null ? null : minecraft.field_71439_g;
        PlayerSusanooVisualState.Snapshot visual = player == null ? null : PlayerSusanooVisualState.get(player);
        // With no player or no visual state, the tint falls back to white (0xFFFFFF) and the seed
        // falls back to 0, so the bow still renders.
        SusanooColorValue color = visual == null ? SusanooColorValue.ofPackedRgb(0xFFFFFF) : visual.getColor();
        // The world's game time drives both the shoot clip's progress and the time input of the
        // material renderer. It is 0 when there is no player or world.
        long worldTick = player == null || player.field_70170_p == null ? 0L : player.field_70170_p.func_82737_E();
        long visualSeed = visual == null ? 0L : visual.getVisualSeed();
        GeoAnimationPlayback playback = playback(player, worldTick);
        try {
            GeoRenderSnapshot snapshot = GeoModelRenderer.INSTANCE.sample(MODEL, playback, GeoRenderOptions.defaults());
            SusanooWeaponMaterialRenderer.render(snapshot, matrices, buffers, TEXTURE, OPAQUE_MASK, color,
                    worldTick, 0.0F, visualSeed, packedOverlay, 1.0F);
        } catch (GeoAssetException exception) {
            // A missing or broken asset is reported instead of being rethrown, so one bad model
            // does not abort the rest of the item render pass.
            GeoModelRenderer.INSTANCE.reportFailure(MODEL, exception);
        }
    }

    private static GeoAnimationPlayback playback(ClientPlayerEntity player, long worldTick) {
        if (player == null)
            return GeoAnimationPlayback.staticPose();
        // The weapon action state is looked up by the player's entity id.
        SusanooWeaponClientState.Snapshot action = SusanooWeaponClientState.get(player.func_145782_y());
        if (action != null && action.phase == SusanooWeaponActionSystem.Phase.SHOOTING) {
            // Ticks since the action started are divided by 20 to give seconds, then clamped to
            // [0, 0.2917]. For example, 3 ticks gives 0.15 s, while 10 ticks gives 0.5 s, which is
            // clamped so the pose holds at the upper bound. A start tick ahead of world time
            // clamps to 0.
            double seconds = Math.max(0.0D, Math.min(0.2917D, (worldTick - action.animationStartTick) / 20.0D));
            return GeoAnimationPlayback.clip("shoot", seconds);
        }
        return GeoAnimationPlayback.staticPose();
    }

    private static ResourceLocation resource(String path) { return new ResourceLocation("iceeramen", path); }
}
