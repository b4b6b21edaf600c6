package net.mcreator.iceeramen.client.render.item;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.EnumMap;
import java.util.Map;

import net.mcreator.iceeramen.client.render.geo.GeoAnimationPlayback;
import net.mcreator.iceeramen.client.render.geo.GeoAssetException;
import net.mcreator.iceeramen.client.render.geo.GeoModelAsset;
import net.mcreator.iceeramen.client.render.geo.GeoModelRenderer;
import net.mcreator.iceeramen.client.render.geo.GeoRenderOptions;
import net.mcreator.iceeramen.client.render.geo.GeoRenderSnapshot;
import net.mcreator.iceeramen.systems.weapons.HalloweenWeapon;
import net.mcreator.iceeramen.systems.weapons.HalloweenWeaponItems;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.ItemRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.model.ItemCameraTransforms;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.tileentity.ItemStackTileEntityRenderer;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Renders the Halloween weapons and the gunbai's kama as items from their geo models.
 *
 * <p>Each weapon plays its idle clip where it has one and the static pose otherwise. The
 * blood-moon gunbai hides its {@code chain} subtree when held by a dual wielder in a third-person
 * hand or when worn on the head; the kama item draws only the {@code kama} subtree of the gunbai
 * model at the grip.
 */
@OnlyIn(Dist.CLIENT)
public final class HalloweenWeaponItemRenderer extends ItemStackTileEntityRenderer
{
    /**
     * This is a single shared instance, so its asset cache is shared by every stack it renders.
     */
    public static final HalloweenWeaponItemRenderer INSTANCE = new HalloweenWeaponItemRenderer();

    /**
     * Packed light with block and sky light both at level 15 (0xF0 each), so the glow ignores
     * surrounding light.
     */
    private static final int FULL_LIGHT = 0x00F000F0;

    /** Default options with the chain subtree hidden. */
    private static final GeoRenderOptions WITHOUT_CHAIN = GeoRenderOptions.defaults().hideSubtree("chain");

    private final Map<HalloweenWeapon, Assets> assets = new EnumMap<>(HalloweenWeapon.class);

    private HalloweenWeaponItemRenderer()
    {
    }

    @Override
    public void func_239207_a_(ItemStack stack, ItemCameraTransforms.TransformType transformType, MatrixStack matrices, IRenderTypeBuffer buffers, int packedLight, int packedOverlay)
    {
        // A null stack draws nothing.
        if (stack == null)
            return;

        // The kama item is checked first and rendered separately. Any other item that is not a
        // Halloween weapon draws nothing.
        if (stack.func_77973_b() instanceof HalloweenWeaponItems.GunbaiKamaItem)
        {
            renderKama(stack, transformType, matrices, buffers, packedLight, packedOverlay);
            return;
        }
        if (!(stack.func_77973_b() instanceof HalloweenWeaponItems.HalloweenWeaponItem))
            return;

        HalloweenWeapon weapon = ((HalloweenWeaponItems.HalloweenWeaponItem) stack.func_77973_b()).getWeapon();
        // Assets are built on the first render of each weapon and reused afterwards.
        Assets asset = assets.computeIfAbsent(weapon, Assets::new);
        GeoAnimationPlayback playback = playback(weapon);

        // A gunbai held in a third-person hand by a dual wielder hides its chain and records
        // where its fan is drawn.
        PlayerEntity dualHolder = weapon == HalloweenWeapon.BLOOD_MOON_GUNBAI && thirdPersonHand(transformType) ? HalloweenGunbaiChain.dualHolder(stack) : null;
        // A gunbai worn on the head hides its chain as well.
        boolean onBody = weapon == HalloweenWeapon.BLOOD_MOON_GUNBAI && transformType == ItemCameraTransforms.TransformType.HEAD;
        // The chain is shown only when the gunbai is neither held by a dual wielder in a
        // third-person hand nor worn on the head.
        GeoRenderOptions options = dualHolder == null && !onBody ? GeoRenderOptions.defaults() : WITHOUT_CHAIN;

        matrices.func_227860_a_();
        try
        {
            toGeckoLibItemSpace(matrices);

            // This runs after the move into item space and before drawing, so the recorded matrix
            // is the exact pose the fan is drawn in.
            if (dualHolder != null)
                HalloweenGunbaiChain.recordFan(dualHolder, matrices.func_227866_c_().func_227870_a_());

            draw(asset, playback, options, null, stack, matrices, buffers, packedLight, packedOverlay);
        }
        catch (GeoAssetException exception)
        {
            GeoModelRenderer.INSTANCE.reportFailure(asset.model, exception);
        }
        finally
        {
            // Popping in finally keeps the caller's matrix stack balanced even when sampling or
            // drawing throws partway through.
            matrices.func_227865_b_();
        }
    }

    /**
     * The held kama: the {@code kama} subtree of the gunbai model, placed at the grip, with its
     * final pose recorded for the chain.
     */
    private void renderKama(ItemStack stack, ItemCameraTransforms.TransformType transformType, MatrixStack matrices, IRenderTypeBuffer buffers, int light, int overlay)
    {
        // The kama has no model of its own and shares the gunbai's cached assets.
        Assets asset = assets.computeIfAbsent(HalloweenWeapon.BLOOD_MOON_GUNBAI, Assets::new);
        float[] grip = HalloweenGunbaiChain.KAMA_GRIP;

        matrices.func_227860_a_();
        try
        {
            matrices.func_227861_a_(0.5, 0.51, 0.5);
            if (transformType == ItemCameraTransforms.TransformType.THIRD_PERSON_LEFT_HAND || transformType == ItemCameraTransforms.TransformType.FIRST_PERSON_LEFT_HAND)
                // A left-hand kama is turned half around the Y axis.
                matrices.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(180));

            // Each later translation moves along axes already turned by this 150° Z rotation, so
            // reordering these steps moves the kama off its grip.
            matrices.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(150));
            // Move by the grip offset (in pixels), then into the model's upright item space.
            matrices.func_227861_a_(grip[0] / 16.0, -grip[1] / 16.0, -grip[2] / 16.0);
            matrices.func_227861_a_(0.0, 1.5, 0.0);
            matrices.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(180));

            // This is recorded after every transform is applied, so the chain sees the kama's
            // final pose.
            HalloweenGunbaiChain.recordKama(matrices.func_227866_c_().func_227870_a_());
            draw(asset, GeoAnimationPlayback.staticPose(), GeoRenderOptions.defaults(), "kama", stack, matrices, buffers, light, overlay);
        }
        catch (GeoAssetException exception)
        {
            GeoModelRenderer.INSTANCE.reportFailure(asset.model, exception);
        }
        finally
        {
            // Popping in finally keeps the caller's matrix stack balanced even when sampling or
            // drawing throws partway through.
            matrices.func_227865_b_();
        }
    }

    /** Moves into the upright item space the GeckoLib models are drawn in. */
    private static void toGeckoLibItemSpace(MatrixStack matrices)
    {
        matrices.func_227861_a_(0.5, 0.51, 0.5);
        matrices.func_227861_a_(0.0, 1.5, 0.0);
        matrices.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(180));
    }

    private static void draw(Assets asset, GeoAnimationPlayback playback, GeoRenderOptions options, String subtree, ItemStack stack, MatrixStack matrices, IRenderTypeBuffer buffers, int light, int overlay)
    {
        GeoRenderSnapshot base = GeoModelRenderer.INSTANCE.sample(asset.model, playback, options);
        IVertexBuilder vertices = ItemRenderer.func_239391_c_(buffers, RenderType.func_228640_c_(asset.texture), false, stack.func_77962_s());
        if (subtree == null)
            base.render(matrices, vertices, light, overlay, 1F, 1F, 1F, 1F);
        else
            base.renderSubtree(subtree, matrices, vertices, light, overlay, 1F, 1F, 1F, 1F);

        // Weapons without glow leave the glow model and texture null, so only the base layer is
        // drawn.
        if (asset.glowModel == null)
            return;
        // Emissive glow layer drawn at full brightness.
        GeoRenderSnapshot glow = GeoModelRenderer.INSTANCE.sample(asset.glowModel, playback, options);
        // The glow uses its own buffer with no glint. It is drawn with full light and no overlay,
        // so neither damage tint nor world light affects it.
        IVertexBuilder emissive = buffers.getBuffer(RenderType.func_228652_i_(asset.glowTexture));
        if (subtree == null)
            glow.render(matrices, emissive, FULL_LIGHT, OverlayTexture.field_229196_a_, 1F, 1F, 1F, 1F);
        else
            glow.renderSubtree(subtree, matrices, emissive, FULL_LIGHT, OverlayTexture.field_229196_a_, 1F, 1F, 1F, 1F);
    }

    /**
     * The weapon's idle clip at the current world time, or the static pose when it has none.
     */
    private static GeoAnimationPlayback playback(HalloweenWeapon weapon)
    {
        Minecraft minecraft = Minecraft.func_71410_x();
        // World time in ticks plus the partial tick, divided by 20, gives seconds. For example,
        // 100 ticks with a partial tick of 0.5 gives 5.025 s. With no world loaded, the clock
        // stays at 0.
        double seconds = minecraft.field_71441_e == null ? 0.0D : (minecraft.field_71441_e.func_82737_E() + (double) minecraft.func_184121_ak()) / 20.0D;
        HalloweenWeapon.Step.Frame frame = weapon.idleFrame(seconds);
        // The clip name is built as animation.<id>.<clip>, so it must match the keys in the
        // weapon's animation file.
        return frame == null ? GeoAnimationPlayback.staticPose() : GeoAnimationPlayback.clip("animation." + weapon.getId() + "." + frame.getClip(), frame.getTime());
    }

    private static boolean thirdPersonHand(ItemCameraTransforms.TransformType type)
    {
        return type == ItemCameraTransforms.TransformType.THIRD_PERSON_RIGHT_HAND || type == ItemCameraTransforms.TransformType.THIRD_PERSON_LEFT_HAND;
    }

    /** Geometry and textures are resolved once per weapon. */
    private static final class Assets
    {
        final GeoModelAsset model;
        final GeoModelAsset glowModel;
        final ResourceLocation texture;
        final ResourceLocation glowTexture;

        Assets(HalloweenWeapon weapon)
        {
            String id = weapon.getId();
            ResourceLocation animations = resource("animations/weapons/" + id + ".animation.json");
            // For id X this loads geo/weapons/X.geo.json with identifier geometry.X.
            this.model = asset(weapon, "geo/weapons/" + id + ".geo.json", "geometry." + id, animations);
            this.texture = resource("textures/entities/" + id + ".png");
            // The glow model reads the same animation file, so both layers take the same pose from
            // one playback.
            this.glowModel = weapon.hasGlow() ? asset(weapon, "geo/weapons/" + id + "_glow.geo.json", "geometry." + id + "_glow", animations) : null;
            this.glowTexture = weapon.hasGlow() ? resource("textures/entities/" + id + "_glow.png") : null;
        }

        private static GeoModelAsset asset(HalloweenWeapon weapon, String geo, String identifier, ResourceLocation animations)
        {
            return weapon.isAnimated()
                    ? GeoModelAsset.animatedModel(resource(geo), identifier, animations)
                    : GeoModelAsset.staticModel(resource(geo), identifier);
        }
    }

    private static ResourceLocation resource(String path)
    {
        return new ResourceLocation("iceeramen", path);
    }
}
