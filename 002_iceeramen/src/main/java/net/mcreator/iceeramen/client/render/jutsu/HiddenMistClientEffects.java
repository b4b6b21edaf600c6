package net.mcreator.iceeramen.client.render.jutsu;

import java.util.List;

import net.mcreator.iceeramen.systems.jutsu.HiddenMistEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ActiveRenderInfo;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client fog for the hidden mist: while the camera is inside a mist, the fog
 * colour is blended toward the mist's tint and the fog density is raised,
 * both scaled by how deep the camera is and how thick the mist currently is.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class HiddenMistClientEffects {

  private static final float FULL_DENSITY = 0.19F;

  private HiddenMistClientEffects() {
  }

  /**
   * The mist containing the camera with the highest depth times density, or
   * null if the camera is in none.
   */
  private static HiddenMistEntities.HiddenMistEntity mistAt(ActiveRenderInfo camera) {
    Minecraft client = Minecraft.func_71410_x();
    if (camera == null || client.field_71441_e == null) {
      return null;
    }
    Vector3d eye = camera.func_216785_c();
    // Only mists whose entity box reaches into the 132-block cube around the eye are found. A mist
    // farther out is ignored even if it would contain the eye.
    List<HiddenMistEntities.HiddenMistEntity> nearby = client.field_71441_e.func_175647_a(
        HiddenMistEntities.HiddenMistEntity.class, new AxisAlignedBB(eye, eye).func_186662_g(66.0D),
        mist -> mist.func_70089_S() && mist.contains(eye, 0.0D));
    HiddenMistEntities.HiddenMistEntity thickest = null;
    float best = 0.0F;
    for (HiddenMistEntities.HiddenMistEntity mist : nearby) {
      // Selection uses the density at partial tick 0, so the colour and density events pick the
      // same mist within a frame.
      float strength = mist.depth(eye) * mist.getDensity(0.0F);
      // The null check makes the first mist win even when its strength is 0.
      if (thickest == null || strength > best) {
        best = strength;
        thickest = mist;
      }
    }
    return thickest;
  }

  /**
   * HIGH priority runs this ahead of normal-priority listeners, so they see the mist-adjusted
   * values.
   */
  @SubscribeEvent(priority = EventPriority.HIGH)
  public static void onFogColors(EntityViewRenderEvent.FogColors event) {
    HiddenMistEntities.HiddenMistEntity mist = mistAt(event.getInfo());
    if (mist == null) {
      return;
    }
    // This is the lerp factor. With depth 0.5 and density 0.8, the fog colour moves 40% of the way
    // to the tint.
    float blend =
        mist.depth(event.getInfo().func_216785_c()) * mist.getDensity((float) event.getRenderPartialTicks());
    int tint = mist.getTint();
    // The tint is packed as 0xRRGGBB: bits 16-23 are red, 8-15 green, 0-7 blue, each scaled to
    // 0..1.
    event.setRed(lerp(event.getRed(), ((tint >> 16) & 255) / 255.0F, blend));
    event.setGreen(lerp(event.getGreen(), ((tint >> 8) & 255) / 255.0F, blend));
    event.setBlue(lerp(event.getBlue(), (tint & 255) / 255.0F, blend));
  }

  @SubscribeEvent(priority = EventPriority.HIGH)
  public static void onFogDensity(EntityViewRenderEvent.FogDensity event) {
    HiddenMistEntities.HiddenMistEntity mist = mistAt(event.getInfo());
    if (mist == null) {
      return;
    }
    float thickness = mist.getDensity((float) event.getRenderPartialTicks());
    float depth = mist.depth(event.getInfo().func_216785_c());
    // For example, depth 1 and thickness 1 give 0.19, and depth 0.5 with thickness 0.5 gives
    // 0.0475.
    float density = FULL_DENSITY * depth * thickness;
    //Below this the vanilla fog is left alone.
    if (density <= 0.002F) {
      return;
    }
    event.setDensity(density);
    // Forge only applies the new density when the FogDensity event is cancelled.
    event.setCanceled(true);
  }

  private static float lerp(float from, float to, float t) {
    return from + (to - from) * t;
  }
}
