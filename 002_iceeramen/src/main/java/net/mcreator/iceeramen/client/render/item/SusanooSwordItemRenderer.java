/*
 * Renders the Susanoo weapon items as geo models. The item's registry path selects a weapon
 * definition, which supplies the model, texture and mask; when no path matches, a default katana
 * model and textures are used. Colour and seed come from the local player's Susanoo visual state,
 * and animated definitions play their clip at world time in seconds. The sampled snapshot is drawn
 * by SusanooWeaponMaterialRenderer, and model loading failures are reported instead of thrown.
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
import net.mcreator.iceeramen.client.render.mode.SusanooWeaponMaterialRenderer;
import net.mcreator.iceeramen.systems.jutsu.SusanooWeaponDefinition;
import net.mcreator.iceeramen.systems.jutsu.SusanooWeaponRegistry;
import net.mcreator.iceeramen.systems.progression.SusanooColorValue;
import net.mcreator.iceeramen.systems.progression.SusanooType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.model.ItemCameraTransforms;
import net.minecraft.client.renderer.tileentity.ItemStackTileEntityRenderer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class SusanooSwordItemRenderer extends ItemStackTileEntityRenderer {
public static final SusanooSwordItemRenderer INSTANCE = new SusanooSwordItemRenderer();
private static final ResourceLocation TEXTURE = resource("textures/entities/susanoo_weapon_katana.png");
private static final ResourceLocation OPAQUE_MASK = resource("textures/entities/susanoo_weapon_katana_opaque_fullbright.png");
private static final GeoModelAsset MODEL = GeoModelAsset.staticModel(resource("geo/susanoo_weapon_sword.geo.json"), "geometry.susanoo_weapon_katana");

private SusanooSwordItemRenderer() {
}

public void func_239207_a_(ItemStack stack, ItemCameraTransforms.TransformType transformType, MatrixStack matrices, IRenderTypeBuffer buffers, int packedLight, int packedOverlay) {
// Null or empty stacks draw nothing.
if (stack == null || stack.func_190926_b())
return;
Minecraft minecraft = Minecraft.func_71410_x();
ClientPlayerEntity player = minecraft == null ? null : minecraft.field_71439_g;
// Without a local player there is no visual state, so the colour falls back to a fixed packed
// value and the seed to 0.
PlayerSusanooVisualState.Snapshot visual = player == null ? null : PlayerSusanooVisualState.get(player);
SusanooColorValue color = visual == null ? SusanooColorValue.ofPackedRgb(16777215) : visual.getColor();
long worldTick = player != null && player.field_70170_p != null ? player.field_70170_p.func_82737_E() : 0L;
long visualSeed = visual == null ? 0L : visual.getVisualSeed();
// Only three registry paths map to definitions; any other item in this renderer falls back to the
// default katana assets.
String path = stack.func_77973_b().getRegistryName().func_110623_a();
SusanooWeaponDefinition definition = null;
if (path.equals("susanoo_weapon_totsuka"))
definition = SusanooWeaponRegistry.resolve(SusanooType.ITACHI, 3);
if (path.equals("susanoo_weapon_yata_mirror"))
definition = SusanooWeaponRegistry.resolve(SusanooType.ITACHI, 4);
if (path.equals("susanoo_weapon_drill"))
definition = SusanooWeaponRegistry.resolve(SusanooType.SHISUI, 3);
// Static definitions load geometry only, while animated ones also load their animation file; with
// no definition, the shared MODEL is used.
GeoModelAsset model = definition == null ? MODEL : definition.isStaticGeometry()
? GeoModelAsset.staticModel(definition.getGeometry(), definition.getGeometryIdentifier())
: GeoModelAsset.animatedModel(definition.getGeometry(), definition.getGeometryIdentifier(), definition.getAnimation());
// Playback time in seconds is ticks plus partial over 20: tick 40 with partial 0.5 gives 2.025 s.
GeoAnimationPlayback playback = definition != null && !definition.isStaticGeometry()
? GeoAnimationPlayback.clip(definition.getAnimationClip(), (worldTick + minecraft.func_184121_ak()) / 20.0D)
: GeoAnimationPlayback.staticPose();
// Sampling can fail on bad geo assets; the failure is handed to reportFailure and nothing is drawn
// for this frame.
try {
GeoRenderSnapshot snapshot = GeoModelRenderer.INSTANCE.sample(model, playback, GeoRenderOptions.defaults());
// The glow strength argument is fixed at 1.0 and light comes from the material renderer, so
// packedLight is not passed on.
SusanooWeaponMaterialRenderer.render(snapshot, matrices, buffers, definition == null ? TEXTURE : definition.getTexture(), definition == null ? OPAQUE_MASK : definition.getOpaqueMask(), color, worldTick, minecraft.func_184121_ak(), visualSeed, packedOverlay, 1.0f);
} catch (GeoAssetException exception) {
GeoModelRenderer.INSTANCE.reportFailure(model, exception);
}
}

private static ResourceLocation resource(String path) {
return new ResourceLocation("iceeramen", path);
}
}
