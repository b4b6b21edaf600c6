/*
 * Draws players under the Akimichi boulder effect as a rolling, coloured sphere wrapped in wind
 * streaks, and scales other players and mobs by their multi-size stage. Forge client render events
 * drive it: a high-priority pre handler replaces the model with the boulder and cancels normal
 * rendering. A lowest-priority pre handler pushes a scaled pose, and a highest-priority post
 * handler pops it. Two id sets shared between pre and post make sure a pop happens only after this
 * class pushed. Boulder colours come from worn armour or, failing that, from a cached sample of
 * the player's skin texture.
 */
package net.mcreator.iceeramen.client.render.akimichi;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.iceeramen.client.render.tsukuyomi.TsukuyomiPinnedPlayerRenderPolicy;
import net.mcreator.iceeramen.systems.jutsu.AkimichiJutsuSystem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.NativeImage;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.DyeableArmorItem;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class AkimichiPlayerRenderHandler {
   /**
    * Each sphere is tessellated into 12 latitude by 18 longitude quads, 216 in total.
    */
   private static final int LATITUDE_SEGMENTS = 12;
   private static final int LONGITUDE_SEGMENTS = 18;
   private static final int WIND_LINE_BANDS = 24;
   private static final int WIND_LINE_SEGMENTS = 36;
   private static final int WIND_LINE_FRAGMENTS = 2;
   /**
    * 24 degrees times the 15-tick period gives exactly 360, so the roll angle wraps to zero
    * without a jump.
    */
   private static final float BOULDER_VISUAL_ROLL_DEGREES_PER_TICK = 24.0F;
   private static final int BOULDER_VISUAL_ROLL_PERIOD_TICKS = 15;
   private static final double BOULDER_VISUAL_RADIUS_PER_STAGE = 0.76D;
   private static final double BOULDER_WIND_ENVELOPE_SCALE = 1.055D;
   /**
    * Wind turns at 24 × 0.38 = 9.12 degrees per tick; over the 750-tick period that is 6840
    * degrees, exactly 19 turns, so the wrap is seamless.
    */
   private static final double BOULDER_WIND_PHASE_MULTIPLIER = 0.38D;
   private static final int BOULDER_WIND_PHASE_PERIOD_TICKS = 750;
   /**
    * Offsets each band's start angle by this much so neighbouring streaks never line up.
    */
   private static final double WIND_GOLDEN_ANGLE_DEGREES = 137.50776D;
   /**
    * A plain white texture, so the per-vertex colours show through unchanged.
    */
   private static final ResourceLocation BOULDER_TEXTURE = new ResourceLocation("minecraft", "textures/block/white_concrete.png");
   private static final int[] FALLBACK_SKIN_PALETTE = new int[]{0xB77A55, 0x51352B, 0x355C8A};
   /**
    * Per-skin palette cache filled lazily by skinPalette; entries are never removed, and fallback
    * results are cached too.
    */
   private static final Map<ResourceLocation, int[]> SKIN_PALETTES = new HashMap<ResourceLocation, int[]>();
   /**
    * Entity ids whose render pose was pushed and scaled in a pre event; the matching post handler
    * pops only for ids it can remove from here.
    */
   private static final Set<Integer> SCALED_PLAYERS = new HashSet<Integer>();
   private static final Set<Integer> SCALED_LIVING = new HashSet<Integer>();

   private AkimichiPlayerRenderHandler() {}

   /**
    * HIGH priority lets this run before the LOWEST scale handler, which then sees the cancellation
    * and skips scaling.
    */
   @SubscribeEvent(priority = EventPriority.HIGH)
   public static void onRenderPlayerBoulderPre(RenderPlayerEvent.Pre event) {
      PlayerEntity player = event.getPlayer();
      // Pinned players keep their normal model, so neither the boulder nor scaling applies to
      // them.
      if (player != null && !event.isCanceled() &&
            !TsukuyomiPinnedPlayerRenderPolicy.isPinnedPlayer(player) &&
            AkimichiJutsuSystem.isHumanBoulderActive(player)) {
         renderHumanBoulder(player, event.getMatrixStack(), event.getBuffers(), event.getLight(), event.getPartialRenderTick());
         event.setCanceled(true);
      }
   }

   @SubscribeEvent(priority = EventPriority.LOWEST)
   public static void onRenderPlayerScalePre(RenderPlayerEvent.Pre event) {
      PlayerEntity player = event.getPlayer();
      if (player == null || event.isCanceled() || TsukuyomiPinnedPlayerRenderPolicy.isPinnedPlayer(player)
            || AkimichiJutsuSystem.isHumanBoulderActive(player)) {
         return;
      }
      int stage = AkimichiJutsuSystem.getMultiSizeStage(player);
      // Stage 0 or 1 means normal size, so nothing is pushed and nothing is recorded.
      if (stage <= 1) return;
      // Pushes a pose before scaling uniformly by the stage; the id is recorded so
      // onRenderPlayerPost pops exactly once.
      event.getMatrixStack().func_227860_a_();
      event.getMatrixStack().func_227862_a_(stage, stage, stage);
      SCALED_PLAYERS.add(player.func_145782_y());
   }

   @SubscribeEvent(priority = EventPriority.HIGHEST)
   public static void onRenderPlayerPost(RenderPlayerEvent.Post event) {
      // remove returns true only when the pre handler pushed, so players that were not scaled or
      // were cancelled never cause an unbalanced pop.
      if (SCALED_PLAYERS.remove(event.getPlayer().func_145782_y())) {
         event.getMatrixStack().func_227865_b_();
      }
   }

   @SubscribeEvent(priority = EventPriority.HIGH)
   public static void onRenderLivingBoulderPre(RenderLivingEvent.Pre<?, ?> event) {
      LivingEntity living = event.getEntity();
      if (living == null || event.isCanceled()) return;
      // Handles players that reach the living event; casting is safe because of the instanceof
      // check.
      if (living instanceof PlayerEntity &&
            !TsukuyomiPinnedPlayerRenderPolicy.isPinnedPlayer(living) &&
            AkimichiJutsuSystem.isHumanBoulderActive(living)) {
         renderHumanBoulder((PlayerEntity) living, event.getMatrixStack(), event.getBuffers(), event.getLight(), event.getPartialRenderTick());
         event.setCanceled(true);
      }
   }

   @SubscribeEvent(priority = EventPriority.LOWEST)
   public static void onRenderLivingScalePre(RenderLivingEvent.Pre<?, ?> event) {
      LivingEntity living = event.getEntity();
      // Players are excluded because the player events already scale them, which prevents scaling
      // twice.
      if (living == null || living instanceof PlayerEntity || event.isCanceled() || AkimichiJutsuSystem.isHumanBoulderActive(living)) return;
      int stage = AkimichiJutsuSystem.getMultiSizeStage(living);
      if (stage <= 1) return;
      event.getMatrixStack().func_227860_a_();
      event.getMatrixStack().func_227862_a_(stage, stage, stage);
      SCALED_LIVING.add(living.func_145782_y());
   }

   @SubscribeEvent(priority = EventPriority.HIGHEST)
   public static void onRenderLivingPost(RenderLivingEvent.Post<?, ?> event) {
      if (SCALED_LIVING.remove(event.getEntity().func_145782_y())) {
         event.getMatrixStack().func_227865_b_();
      }
   }

   private static void renderHumanBoulder(PlayerEntity player, MatrixStack stack, IRenderTypeBuffer buffers, int packedLight, float partialTick) {
      // Clamped to at least 1 so the sphere has a radius even when the stage reads 0; stage 3
      // gives 0.76 × 3 = 2.28.
      int stage = Math.max(1, AkimichiJutsuSystem.getMultiSizeStage(player));
      float radius = (float) humanBoulderVisualRadiusForStage(stage);
      // Client players use their own skin; any other player falls back to a default skin chosen
      // from its UUID.
      ResourceLocation skin = player instanceof AbstractClientPlayerEntity
            ? ((AbstractClientPlayerEntity) player).func_110306_p()
            : DefaultPlayerSkin.func_177334_a(player.func_110124_au());
      int[] palette = resolveBoulderPalette(player, skin);
      // Interpolates between the previous and current yaw, wrapping the difference so turning
      // across ±180 degrees takes the short way.
      float yaw = player.field_70126_B + MathHelper.func_76142_g(player.field_70177_z - player.field_70126_B) * partialTick;
      float yawRadians = yaw * ((float) Math.PI / 180.0F);
      // A horizontal axis taken from the yaw; rolling around it turns the sphere like a wheel
      // relative to the player's facing.
      Vector3f rollAxis = new Vector3f(MathHelper.func_76134_b(yawRadians), 0.0F, MathHelper.func_76126_a(yawRadians));
      // Uses world game time so all boulders roll in step, and falls back to the entity's own tick
      // counter when there is no world.
      long animationTick = player.field_70170_p == null ? player.field_70173_aa : player.field_70170_p.func_82737_E();
      float rollDegrees = calculateBoulderRollDegrees(animationTick, partialTick);
      float windDegrees = calculateBoulderWindDegrees(animationTick, partialTick);

      stack.func_227860_a_();
      // Lifts the centre by one radius so the bottom of the sphere rests at the entity's feet.
      stack.func_227861_a_(0.0D, radius, 0.0D);

      // The roll is pushed separately so only the palette sphere turns; the wind shell and lines
      // stay upright.
      stack.func_227860_a_();
      stack.func_227863_a_(rollAxis.func_229187_a_(rollDegrees));
      renderPaletteSphere(stack, buffers.getBuffer(RenderType.func_228640_c_(BOULDER_TEXTURE)), radius, palette, packedLight);
      stack.func_227865_b_();

      IVertexBuilder wind = buffers.getBuffer(RenderType.func_228644_e_(BOULDER_TEXTURE));
      // A faint translucent shell (alpha 24) just outside the rock surface.
      renderSphere(stack, wind, radius * 1.025F, 224, 241, 255, 24, packedLight);
      stack.func_227860_a_();
      // Turns the wind frame with the body yaw and then a quarter turn, so the band rings are set
      // relative to the player's facing rather than to world axes.
      stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(-yaw));
      stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(-90.0F));
      renderWindLines(stack, wind, radius * (float) BOULDER_WIND_ENVELOPE_SCALE, windDegrees, packedLight);
      stack.func_227865_b_();

      // Pops the translation pushed at the start; every push in this method has a matching pop.
      stack.func_227865_b_();
   }

   /**
    * Example: gameTime 37 and partialTick 0.5 give 37 mod 15 = 7, then 7.5 × 24 = 180 degrees.
    * floorMod keeps negative times in range, and the clamp keeps the phase within one tick.
    */
   static float calculateBoulderRollDegrees(long gameTime, float partialTick) {
      double phaseTicks = (double) Math.floorMod(gameTime, (long) BOULDER_VISUAL_ROLL_PERIOD_TICKS)
            + MathHelper.func_76131_a(partialTick, 0.0F, 1.0F);
      return (float) ((phaseTicks * BOULDER_VISUAL_ROLL_DEGREES_PER_TICK) % 360.0D);
   }

   /**
    * Same scheme as the roll, slower and on a 750-tick period; gameTime 100 with partialTick 0
    * gives 100 × 9.12 = 912, which is 192 degrees.
    */
   static float calculateBoulderWindDegrees(long gameTime, float partialTick) {
      double phaseTicks = (double) Math.floorMod(gameTime, (long) BOULDER_WIND_PHASE_PERIOD_TICKS)
            + MathHelper.func_76131_a(partialTick, 0.0F, 1.0F);
      return (float) ((phaseTicks * BOULDER_VISUAL_ROLL_DEGREES_PER_TICK * BOULDER_WIND_PHASE_MULTIPLIER) % 360.0D);
   }

   /**
    * Stages below 1 count as 1, so the result is never below 0.76.
    */
   public static double humanBoulderVisualRadiusForStage(int stage) {
      return BOULDER_VISUAL_RADIUS_PER_STAGE * Math.max(1, stage);
   }

   /**
    * Top of the wind lines above the feet: the centre sits one radius up, plus the envelope
    * radius. Stage 2 gives 1.52 + 1.6036 ≈ 3.12.
    */
   public static double humanBoulderVisualEnvelopeHeightForStage(int stage) {
      double radius = humanBoulderVisualRadiusForStage(stage);
      return radius + radius * BOULDER_WIND_ENVELOPE_SCALE;
   }

   private static void renderPaletteSphere(MatrixStack stack, IVertexBuilder builder, float radius, int[] palette, int packedLight) {
      Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
      Matrix3f normalMatrix = stack.func_227866_c_().func_227872_b_();
      // Latitude runs from −π/2 at the bottom to +π/2 at the top, and longitude covers a full
      // turn; each cell emits four corners as one quad.
      for (int lat = 0; lat < LATITUDE_SEGMENTS; ++lat) {
         float v0 = lat / (float) LATITUDE_SEGMENTS;
         float v1 = (lat + 1) / (float) LATITUDE_SEGMENTS;
         double phi0 = Math.PI * (v0 - 0.5D);
         double phi1 = Math.PI * (v1 - 0.5D);
         for (int lon = 0; lon < LONGITUDE_SEGMENTS; ++lon) {
            float u0 = lon / (float) LONGITUDE_SEGMENTS;
            float u1 = (lon + 1) / (float) LONGITUDE_SEGMENTS;
            double theta0 = Math.PI * 2.0D * u0;
            double theta1 = Math.PI * 2.0D * u1;
            // Colours change every latitude row and every three longitude columns; lat 1, lon 7
            // gives (2 + 2) mod 3 = palette index 1.
            int baseColor = palette[Math.floorMod(lat * 2 + lon / 3, palette.length)];
            // A checker of four brightness levels (0.76, 0.84, 0.92, 1.00) makes the facets
            // visible on the rock.
            float shade = 0.76F + 0.08F * Math.floorMod(lat + lon, 4);
            int r = shadedChannel((baseColor >> 16) & 255, shade);
            int g = shadedChannel((baseColor >> 8) & 255, shade);
            int b = shadedChannel(baseColor & 255, shade);
            // V is flipped so the texture's top maps to the upper latitude.
            sphereVertex(builder, matrix, normalMatrix, radius, theta0, phi0, u0, 1.0F - v0, r, g, b, 255, packedLight);
            sphereVertex(builder, matrix, normalMatrix, radius, theta0, phi1, u0, 1.0F - v1, r, g, b, 255, packedLight);
            sphereVertex(builder, matrix, normalMatrix, radius, theta1, phi1, u1, 1.0F - v1, r, g, b, 255, packedLight);
            sphereVertex(builder, matrix, normalMatrix, radius, theta1, phi0, u1, 1.0F - v0, r, g, b, 255, packedLight);
         }
      }
   }

   /**
    * Same tessellation as renderPaletteSphere, but with one colour and alpha for every vertex.
    */
   private static void renderSphere(MatrixStack stack, IVertexBuilder builder, float radius, int red, int green, int blue, int alpha, int packedLight) {
      Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
      Matrix3f normalMatrix = stack.func_227866_c_().func_227872_b_();
      for (int lat = 0; lat < LATITUDE_SEGMENTS; ++lat) {
         float v0 = lat / (float) LATITUDE_SEGMENTS;
         float v1 = (lat + 1) / (float) LATITUDE_SEGMENTS;
         double phi0 = Math.PI * (v0 - 0.5D);
         double phi1 = Math.PI * (v1 - 0.5D);
         for (int lon = 0; lon < LONGITUDE_SEGMENTS; ++lon) {
            float u0 = lon / (float) LONGITUDE_SEGMENTS;
            float u1 = (lon + 1) / (float) LONGITUDE_SEGMENTS;
            double theta0 = Math.PI * 2.0D * u0;
            double theta1 = Math.PI * 2.0D * u1;
            sphereVertex(builder, matrix, normalMatrix, radius, theta0, phi0, u0, 1.0F - v0, red, green, blue, alpha, packedLight);
            sphereVertex(builder, matrix, normalMatrix, radius, theta0, phi1, u0, 1.0F - v1, red, green, blue, alpha, packedLight);
            sphereVertex(builder, matrix, normalMatrix, radius, theta1, phi1, u1, 1.0F - v1, red, green, blue, alpha, packedLight);
            sphereVertex(builder, matrix, normalMatrix, radius, theta1, phi0, u1, 1.0F - v0, red, green, blue, alpha, packedLight);
         }
      }
   }

   private static void sphereVertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normalMatrix, float radius, double theta, double phi,
                                    float u, float v, int red, int green, int blue, int alpha, int packedLight) {
      float cosPhi = (float) Math.cos(phi);
      // Unit direction on the sphere; the same vector is the outward normal, and scaled by the
      // radius it gives the position.
      float x = cosPhi * (float) Math.sin(theta);
      float y = (float) Math.sin(phi);
      float z = cosPhi * (float) Math.cos(theta);
      // The attribute calls follow the vertex format's order of position, colour, texture,
      // overlay, light and normal before the vertex is ended.
      builder.func_227888_a_(matrix, x * radius, y * radius, z * radius)
            .func_225586_a_(red, green, blue, alpha)
            .func_225583_a_(u, v)
            .func_227891_b_(OverlayTexture.field_229196_a_)
            .func_227886_a_(packedLight)
            .func_227887_a_(normalMatrix, x, y, z)
            .func_181675_d();
   }

   private static void renderWindLines(MatrixStack stack, IVertexBuilder builder, float radius, float windDegrees, int packedLight) {
      Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
      Matrix3f normalMatrix = stack.func_227866_c_().func_227872_b_();
      for (int band = 0; band < WIND_LINE_BANDS; ++band) {
         // Spreads the 24 bands evenly in height from −0.92 to 0.92 (y = sin φ); asin turns each
         // height into the latitude that sphereVertex expects.
         double axialOffset = -0.92D + 1.84D * band / (WIND_LINE_BANDS - 1D);
         double centerPhi = Math.asin(axialOffset);
         // Every third band is drawn wider, and every fourth below is tinted bluer, so the bands
         // vary.
         double halfWidth = band % 3 == 0 ? 0.019D : 0.012D;
         double phi0 = centerPhi - halfWidth;
         double phi1 = centerPhi + halfWidth;
         int red = band % 4 == 0 ? 178 : 238;
         int green = band % 4 == 0 ? 224 : 248;
         int blue = 255;
         // Each arc spans 6 to 11 segments of 10 degrees (2π/36), so it covers 60 to 110 degrees.
         int arcSegments = 6 + (band % 6);
         double phase = Math.toRadians(windDegrees + band * WIND_GOLDEN_ANGLE_DEGREES);
         for (int fragment = 0; fragment < WIND_LINE_FRAGMENTS; ++fragment) {
            // Two fragments per band, half a turn apart, put streaks on opposite sides of the
            // sphere.
            double fragmentPhase = phase + fragment * Math.PI;
            for (int segment = 0; segment < arcSegments; ++segment) {
               double theta0 = fragmentPhase + Math.PI * 2.0D * segment / WIND_LINE_SEGMENTS;
               double theta1 = fragmentPhase + Math.PI * 2.0D * (segment + 1) / WIND_LINE_SEGMENTS;
               // U runs 0 to 1 along the arc and V 0 to 1 across the band's width.
               float u0 = segment / (float) arcSegments;
               float u1 = (segment + 1) / (float) arcSegments;
               sphereVertex(builder, matrix, normalMatrix, radius, theta0, phi0, u0, 0.0F, red, green, blue, 198, packedLight);
               sphereVertex(builder, matrix, normalMatrix, radius, theta0, phi1, u0, 1.0F, red, green, blue, 198, packedLight);
               sphereVertex(builder, matrix, normalMatrix, radius, theta1, phi1, u1, 1.0F, red, green, blue, 198, packedLight);
               sphereVertex(builder, matrix, normalMatrix, radius, theta1, phi0, u1, 0.0F, red, green, blue, 198, packedLight);
            }
         }
      }
   }

   private static int[] resolveBoulderPalette(PlayerEntity player, ResourceLocation skin) {
      int[] armor = armorPalette(player);
      // Armour colours take precedence; the skin is sampled only when no armour contributes a
      // colour.
      return armor != null ? armor : skinPalette(skin);
   }

   private static int[] armorPalette(PlayerEntity player) {
      List<Integer> colors = new ArrayList<Integer>();
      // Empty stacks are skipped, so a player with no armour returns null here.
      for (ItemStack stack : player.func_184193_aE()) {
         if (stack == null || stack.func_190926_b()) continue;
         Item item = stack.func_77973_b();
         int color;
         if (item instanceof DyeableArmorItem) {
            // Dyeable armour contributes its dye colour; other items are matched by the path of
            // their registry name.
            color = ((DyeableArmorItem) item).func_200886_f(stack);
         } else {
            ResourceLocation id = item.getRegistryName();
            String path = id == null ? "" : id.func_110623_a();
            color = armorMaterialColor(path);
         }
         addDistinctColor(colors, color);
      }
      // More than three colours can collect here, but completePalette uses only the first three.
      return colors.isEmpty() ? null : completePalette(colors);
   }

   /**
    * The checks run in order and the first substring that matches wins; anything unmatched gets a
    * neutral grey-brown.
    */
   private static int armorMaterialColor(String path) {
      if (path.contains("diamond")) return 0x55D6D1;
      if (path.contains("gold")) return 0xF3C74A;
      if (path.contains("netherite")) return 0x51484D;
      if (path.contains("iron")) return 0xD8D8D8;
      if (path.contains("chain")) return 0x8C9298;
      if (path.contains("turtle")) return 0x4E9B63;
      return 0xA89B91;
   }

   /**
    * Sampling reads pixels back from the texture, so each skin is sampled once and the result
    * reused afterwards.
    */
   private static int[] skinPalette(ResourceLocation skin) {
      int[] cached = SKIN_PALETTES.get(skin);
      if (cached != null) return cached;
      int[] sampled = sampleSkinPalette(skin);
      SKIN_PALETTES.put(skin, sampled);
      return sampled;
   }

   // Reads the bound skin texture back into an image and picks its most frequent distinct opaque colours.
   private static int[] sampleSkinPalette(ResourceLocation skin) {
      if (skin == null) return FALLBACK_SKIN_PALETTE;
      // The image is fixed at 64×64 and is closed by try-with-resources even when reading fails.
      try (NativeImage image = new NativeImage(64, 64, false)) {
         Minecraft.func_71410_x().func_110434_K().func_110577_a(skin);
         // Fills the image from mip level 0 of the texture that was just bound.
         image.func_195717_a(0, false);
         Map<Integer, ColorBucket> buckets = new HashMap<Integer, ColorBucket>();
         for (int y = 0; y < image.func_195714_b(); ++y) {
            for (int x = 0; x < image.func_195702_a(); ++x) {
               int pixel = image.func_195709_a(x, y);
               // Mostly transparent pixels are ignored so empty skin areas do not dominate the
               // palette.
               if (NativeImage.func_227786_a_(pixel) < 96) continue;
               int r = NativeImage.func_227791_b_(pixel);
               int g = NativeImage.func_227793_c_(pixel);
               int b = NativeImage.func_227795_d_(pixel);
               // Keeps the top 4 bits of each channel, giving up to 4096 buckets; a channel value
               // of 200 (0xC8) falls in bucket row 12.
               int key = ((r >> 4) << 8) | ((g >> 4) << 4) | (b >> 4);
               ColorBucket bucket = buckets.get(key);
               if (bucket == null) {
                  bucket = new ColorBucket();
                  buckets.put(key, bucket);
               }
               // The bucket keeps full-precision sums, so its colour is the true average of its
               // pixels rather than the quantised key.
               bucket.add(r, g, b);
            }
         }
         List<ColorBucket> ranked = new ArrayList<ColorBucket>(buckets.values());
         // Sorted by pixel count, largest first, so the most common colours are tried first.
         Collections.sort(ranked, new Comparator<ColorBucket>() {
            @Override
            public int compare(ColorBucket first, ColorBucket second) {
               return Integer.compare(second.count, first.count);
            }
         });
         List<Integer> colors = new ArrayList<Integer>();
         for (ColorBucket bucket : ranked) {
            addDistinctColor(colors, bucket.color());
            // Stops after three colours that are far enough apart.
            if (colors.size() >= 3) break;
         }
         return colors.isEmpty() ? FALLBACK_SKIN_PALETTE : completePalette(colors);
      } catch (Throwable ignored) {
         return FALLBACK_SKIN_PALETTE;
      }
   }

   /**
    * Rejects a candidate within a Euclidean RGB distance of 28 of any kept colour: a difference of
    * 16 in every channel gives 768 < 784 and is dropped, while 17 gives 867 and is kept.
    */
   private static void addDistinctColor(List<Integer> colors, int candidate) {
      for (Integer color : colors) {
         int rDiff = ((color >> 16) & 255) - ((candidate >> 16) & 255);
         int gDiff = ((color >> 8) & 255) - ((candidate >> 8) & 255);
         int bDiff = (color & 255) - (candidate & 255);
         if (rDiff * rDiff + gDiff * gDiff + bDiff * bDiff < 28 * 28) return;
      }
      colors.add(candidate);
   }

   /**
    * Callers pass a non-empty list. Missing slots are filled with darker and lighter shades of the
    * primary: 0xC86432 gives secondary (136, 68, 34) and accent (248, 124, 62).
    */
   private static int[] completePalette(List<Integer> colors) {
      int primary = colors.get(0);
      int secondary = colors.size() > 1 ? colors.get(1) : shadeColor(primary, 0.68F);
      int accent = colors.size() > 2 ? colors.get(2) : shadeColor(primary, 1.24F);
      return new int[]{primary, secondary, accent};
   }

   private static int shadeColor(int color, float shade) {
      return shadedChannel((color >> 16) & 255, shade) << 16
            | shadedChannel((color >> 8) & 255, shade) << 8
            | shadedChannel(color & 255, shade);
   }

   /**
    * Rounds and clamps to 0–255, so brightening 220 by 1.24 gives 273, which becomes 255.
    */
   private static int shadedChannel(int channel, float shade) {
      return Math.max(0, Math.min(255, Math.round(channel * shade)));
   }

   /**
    * Accumulates the pixels that fall in one quantised bucket; the sums are longs so large counts
    * cannot overflow them.
    */
   private static final class ColorBucket {
      private int count;
      private long red;
      private long green;
      private long blue;

      private void add(int red, int green, int blue) {
         this.count++;
         this.red += red;
         this.green += green;
         this.blue += blue;
      }

      private int color() {
         // The guard avoids division by zero for a bucket that never received a pixel; integer
         // division truncates the average.
         int divisor = Math.max(1, this.count);
         return (int) (this.red / divisor) << 16
               | (int) (this.green / divisor) << 8
               | (int) (this.blue / divisor);
      }
   }
}
