/*
 * Builds client-side wind visuals for taijutsu moves, along with palm-strike sounds and per-tick
 * effects for the lotus bandage carrier entity. spawn sends a numeric variant to one builder. Most
 * builders run a few loops that place particles around a centre using angles, radii and speeds
 * drawn from the shared Random. Most particles are granted one at a time by a JutsuVisualBudget
 * call, keyed by seed*31 plus a per-loop offset plus the loop index. palmsBarrage unpacks a strike
 * batch from its seed and draws one burst per strike. It plays capped sounds through palmSound,
 * which keeps the current game tick and the number of sounds played in it in two static fields.
 * tickBandage works on one carrier and picks steam, yaw syncing, a drill vortex or speed lines
 * from the carrier's kind and state.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Random;

import net.mcreator.iceeramen.client.movement.LeeGateDrainClientState;
import net.mcreator.iceeramen.client.movement.LeeLotusCarryClientState;
import net.mcreator.iceeramen.client.render.jutsu.StoryNpcPoseClientState;
import net.mcreator.iceeramen.entity.renderer.HakkeFieldClientEffect;
import net.mcreator.iceeramen.entity.renderer.LeafHurricaneClientEffect;
import net.mcreator.iceeramen.particle.WindAirSmokeParticle;
import net.mcreator.iceeramen.particle.WindDustScrapeParticle;
import net.mcreator.iceeramen.particle.WindImpactBurstParticle;
import net.mcreator.iceeramen.particle.WindPressureRingParticle;
import net.minecraft.client.Minecraft;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Marked for the client distribution only, since it reads the client Minecraft instance and client
 * world; the private constructor leaves it as a holder of static methods.
 */
@OnlyIn(Dist.CLIENT)
final class TaijutsuWindClientEffects {
   private static final double TWO_PI = 6.283185307179586D;
   /**
    * Colours are 24-bit RGB ints. The spawners OR an alpha byte shifted left by 24 onto them, so
    * alpha 64 gives an ARGB value whose top byte is 64 over the same RGB.
    */
   private static final int WHITE = 16777215;
   private static final int STEAM = 15922422;
   private static final int CHAKRA = 13625855;

   private TaijutsuWindClientEffects() {
   }

   // Dispatches a taijutsu wind effect by its variant id.
   static void spawn(ClientWorld world, Vector3d center, Vector3d direction, float scale, int variant, int seed, Random random) {
      // There is no default branch, so a variant outside 0 to 13 spawns nothing and changes no
      // state. The shared Random supplies positions and speeds, so the order of draws decides the
      // layout; seed mostly goes into budget keys and, for variant 13, carries the strike batch.
      switch(variant) {
      case 0:
         coil(world, center, scale, seed, random);
         break;
      case 1:
         ring(world, center, scale, seed, random, false);
         break;
      case 2:
         ring(world, center, scale, seed, random, true);
         break;
      case 3:
         streak(world, center, direction, scale, seed, random);
         break;
      case 4:
         launchGust(world, center, scale, seed, random);
         break;
      case 5:
         lotusImpact(world, center, scale, seed, random);
         break;
      case 6:
         gateBurst(world, center, scale, seed, random);
         break;
      case 7:
         sonicBoom(world, center, scale, seed, random);
         break;
      case 8:
         weightsGust(world, center, scale, seed, random);
         break;
      case 9:
         contactBurst(world, center, direction, scale, seed, random);
         break;
      case 10:
         rotationDome(world, center, scale, seed, random);
         break;
      case 11:
         // This variant ignores seed and random and passes only the centre and scale to
         // HakkeFieldClientEffect.
         HakkeFieldClientEffect.spawn(world, center, scale);
         break;
      case 12:
         // No particles are spawned here: the scale argument is reused as the input to
         // LeeClanMath.silentDrainFraction, and its result is handed to
         // LeeGateDrainClientState.expect.
         LeeGateDrainClientState.expect(LeeClanMath.silentDrainFraction(scale));
         break;
      case 13:
         palmsBarrage(world, center, direction, scale, seed, random);
      }

   }

   /**
    * Builds a dome around the feet in three layers: 44 evenly spaced ropes, 40 randomly placed
    * chakra-tinted smoke puffs and 10 dust scrapes at the rim. Keys start at offsets 1200, 1300
    * and 1400 plus the index, so the three loops never ask for the same key within one call.
    */
   private static void rotationDome(ClientWorld world, Vector3d feet, float radius, int seed, Random random) {
      for(int i = 0; i < 44; ++i) {
         if (JutsuVisualBudget.tryConsumeFidelityCritical(world, feet, seed * 31 + 1200 + i)) {
            // Angles step by 2π/44 (about 0.143 rad) and add up to 0.12 rad of jitter, so each
            // rope stays inside its own slot around the circle.
            double angle = i / 44.0D * TWO_PI + random.nextDouble() * 0.12D;
            // Stretching the draw by 1.05 and clamping at 1 sends about 4.8% of draws (those above
            // 1/1.05) to elevation π/2, which adds ropes at the crown. The clamp also keeps the
            // asin argument inside its domain.
            double elevation = Math.asin(Math.min(1.0D, random.nextDouble() * 1.05D));
            // Horizontal distance follows cos(elevation) and height follows 0.85 times
            // sin(elevation), so points lie on a dome flattened to 85% of its width. With radius
            // 4, a rope at elevation 0 sits 3.68 to 4.08 out, and one at the crown sits 3.4 up
            // (3.5 above the feet after the 0.1 lift).
            double r = radius * Math.cos(elevation) * (0.92D + random.nextDouble() * 0.1D);
            double h = radius * 0.85D * Math.sin(elevation);
            Vector3d radial = new Vector3d(Math.cos(angle), 0.0D, Math.sin(angle));
            // (-z, 0, x) is the radial direction turned 90 degrees in the horizontal plane, so
            // velocity along it circles the centre instead of pushing outward.
            Vector3d tangent = new Vector3d(-radial.field_72449_c, 0.0D, radial.field_72450_a);
            Vector3d at = feet.func_178787_e(radial.func_186678_a(r)).func_72441_c(0.0D, 0.1D + h, 0.0D);
            Vector3d velocity = tangent.func_186678_a(0.42D + random.nextDouble() * 0.16D).func_72441_c(0.0D, 0.01D, 0.0D);
            world.func_195594_a(WindReleaseCastHelper.randomWindRope(random, 64, 122, 0.13F, 0.22F, 0.8F, 1.4F, 6, 9, 0, 0.0F, 6.0E-4F), at.field_72450_a, at.field_72448_b, at.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
         }
      }

      int i;
      for(i = 0; i < 40; ++i) {
         if (JutsuVisualBudget.tryConsumeFidelityCritical(world, feet, seed * 31 + 1300 + i)) {
            double angle = random.nextDouble() * TWO_PI;
            // Unlike the first loop, this draw is not stretched, so fewer puffs reach the crown.
            // The 0.85 to 1.0 factor on the radius puts them slightly inside the ropes.
            double elevation = Math.asin(Math.min(1.0D, random.nextDouble()));
            double r = radius * Math.cos(elevation) * (0.85D + random.nextDouble() * 0.15D);
            double h = radius * 0.85D * Math.sin(elevation);
            Vector3d radial = new Vector3d(Math.cos(angle), 0.0D, Math.sin(angle));
            Vector3d tangent = new Vector3d(-radial.field_72449_c, 0.0D, radial.field_72450_a);
            Vector3d at = feet.func_178787_e(radial.func_186678_a(r)).func_72441_c(0.0D, 0.1D + h, 0.0D);
            Vector3d velocity = tangent.func_186678_a(0.24D + random.nextDouble() * 0.1D).func_178787_e(radial.func_186678_a(0.03D));
            int alpha = 48 + random.nextInt(48);
            // Size grows with radius only past 2.5, because max(1, radius*0.4) stays 1 below that.
            // With radius 5 the factor is 2, giving sizes from 0.9 to 1.9.
            float size = (0.45F + random.nextFloat() * 0.5F) * Math.max(1.0F, radius * 0.4F);
            // Alpha runs from 48 to 95 and fills the top byte above the CHAKRA RGB.
            world.func_195594_a(WindAirSmokeParticle.smoke(alpha << 24 | CHAKRA, size, 8 + random.nextInt(5), 0, 0.001F), at.field_72450_a, at.field_72448_b, at.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
         }
      }

      for(i = 0; i < 10; ++i) {
         if (JutsuVisualBudget.tryConsumeFidelityCritical(world, feet, seed * 31 + 1400 + i)) {
            double angle = random.nextDouble() * TWO_PI;
            Vector3d radial = new Vector3d(Math.cos(angle), 0.0D, Math.sin(angle));
            // Dust starts on a band 0.9 to 1.1 times the radius, just above the ground, and moves
            // outward along its radial.
            Vector3d at = feet.func_178787_e(radial.func_186678_a(radius * (0.9D + random.nextDouble() * 0.2D))).func_72441_c(0.0D, 0.05D, 0.0D);
            Vector3d velocity = radial.func_186678_a(0.08D + random.nextDouble() * 0.05D);
            world.func_195594_a(WindDustScrapeParticle.particle, at.field_72450_a, at.field_72448_b, at.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
         }
      }

   }

   /**
    * Lays a LeafHurricaneClientEffect just under the centre, then 26 smoke puffs and 12 dust
    * scrapes whose velocities point inward, so the wind appears drawn into the middle.
    */
   private static void coil(ClientWorld world, Vector3d center, float radius, int seed, Random random) {
      // The hurricane is placed 0.08 lower than the centre used by the other particles, and it
      // receives the seed but not the Random.
      LeafHurricaneClientEffect.spawn(world, center.func_72441_c(0.0D, -0.08D, 0.0D), radius, seed);

      int i;
      for(i = 0; i < 26; ++i) {
         if (JutsuVisualBudget.tryConsumeFidelityCritical(world, center, seed * 31 + 100 + i)) {
            double angle = random.nextDouble() * TWO_PI;
            double r = radius * (0.55D + random.nextDouble() * 0.45D);
            Vector3d radial = new Vector3d(Math.cos(angle), 0.0D, Math.sin(angle));
            Vector3d tangent = new Vector3d(-radial.field_72449_c, 0.0D, radial.field_72450_a);
            Vector3d at = center.func_178787_e(radial.func_186678_a(r)).func_72441_c(0.0D, 0.05D + random.nextDouble() * 0.3D, 0.0D);
            // Subtracting 0.07 of the radial from a tangential speed of 0.14 to 0.20 turns the
            // orbit into an inward spiral.
            Vector3d velocity = tangent.func_186678_a(0.14D + random.nextDouble() * 0.06D).func_178788_d(radial.func_186678_a(0.07D));
            world.func_195594_a(WindReleaseCastHelper.randomWindSmoke(random, 44, 86, 0.32F, 0.78F, 8, 13, 0, 0.0F, 0.0012F), at.field_72450_a, at.field_72448_b, at.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
         }
      }

      for(i = 0; i < 12; ++i) {
         if (JutsuVisualBudget.tryConsumeFidelityCritical(world, center, seed * 31 + 140 + i)) {
            double angle = random.nextDouble() * TWO_PI;
            Vector3d radial = new Vector3d(Math.cos(angle), 0.0D, Math.sin(angle));
            Vector3d at = center.func_178787_e(radial.func_186678_a(radius * (0.4D + random.nextDouble() * 0.6D)));
            // The negative radial scale sends dust toward the centre at 0.09 to 0.14, with a 0.02
            // upward lift.
            Vector3d velocity = radial.func_186678_a(-0.09D - random.nextDouble() * 0.05D).func_72441_c(0.0D, 0.02D, 0.0D);
            world.func_195594_a(WindDustScrapeParticle.particle, at.field_72450_a, at.field_72448_b, at.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
         }
      }

   }

   private static void ring(ClientWorld world, Vector3d center, float radius, int seed, Random random, boolean high) {
      if (!high) {
         for(int i = 0; i < 18; ++i) {
            if (JutsuVisualBudget.tryConsumeFidelityCritical(world, center, seed * 31 + 390 + i)) {
               double angle = random.nextDouble() * TWO_PI;
               Vector3d radial = new Vector3d(Math.cos(angle), 0.0D, Math.sin(angle));
               // Distance from the centre is radius times a plain uniform draw, not its square
               // root, so dust clusters toward the middle. It starts 0.15 below the centre and
               // moves outward at 0.12 to 0.22 with a 0.03 lift.
               Vector3d at = center.func_178787_e(radial.func_186678_a(radius * random.nextDouble())).func_72441_c(0.0D, -0.15D, 0.0D);
               Vector3d velocity = radial.func_186678_a(0.12D + random.nextDouble() * 0.1D).func_72441_c(0.0D, 0.03D, 0.0D);
               world.func_195594_a(WindDustScrapeParticle.particle, at.field_72450_a, at.field_72448_b, at.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
            }
         }

      }
   }

   /**
    * Draws a straight gust from start along direction: thin ropes spread along its length, plus
    * lower smoke puffs drifting the same way. ropes is at most 28, so the rope keys (400 and up)
    * never reach the puff keys at 440.
    */
   private static void streak(ClientWorld world, Vector3d start, Vector3d direction, float length, int seed, Random random) {
      // The +Z vector is passed to safeNormalize as the fallback for direction.
      Vector3d axis = WindReleaseCastHelper.safeNormalize(direction, new Vector3d(0.0D, 0.0D, 1.0D));
      Vector3d side = WindReleaseCastHelper.right(axis);
      // Clamped to 6..28: length 4 gives 12 ropes, length 1 gives 3 and is raised to 6, and length
      // 12 gives 36 and is cut to 28.
      int ropes = MathHelper.func_76125_a((int)(length * 3.0F), 6, 28);

      for(int i = 0; i < ropes; ++i) {
         if (JutsuVisualBudget.tryConsumeFidelityCritical(world, start, seed * 31 + 400 + i)) {
            double along = random.nextDouble() * length;
            // Ropes sit anywhere along the length, up to 0.25 to either side of the axis line and
            // up to 0.35 above or below it.
            Vector3d at = start.func_178787_e(axis.func_186678_a(along)).func_178787_e(side.func_186678_a((random.nextDouble() - 0.5D) * 0.5D)).func_72441_c(0.0D, (random.nextDouble() - 0.5D) * 0.7D, 0.0D);
            Vector3d velocity = axis.func_186678_a(0.28D + random.nextDouble() * 0.18D);
            world.func_195594_a(WindReleaseCastHelper.randomWindRope(random, 40, 88, 0.08F, 0.15F, 0.8F, 1.5F, 5, 8, 0, 0.0F, 5.0E-4F), at.field_72450_a, at.field_72448_b, at.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
         }
      }

      // For length 4 this is (int)5.6 = 5 puffs, with a floor of 3 and a cap of 12.
      int puffs = MathHelper.func_76125_a((int)(length * 1.4F), 3, 12);

      for(int i = 0; i < puffs; ++i) {
         if (JutsuVisualBudget.tryConsumeFidelityCritical(world, start, seed * 31 + 440 + i)) {
            // Puffs start 0.1 to 0.5 below the axis line, so the smoke trails beneath the ropes
            // and drifts slowly forward.
            Vector3d at = start.func_178787_e(axis.func_186678_a(random.nextDouble() * length)).func_72441_c(0.0D, -0.5D + random.nextDouble() * 0.4D, 0.0D);
            Vector3d velocity = axis.func_186678_a(0.05D).func_178787_e(side.func_186678_a((random.nextDouble() - 0.5D) * 0.06D));
            world.func_195594_a(WindReleaseCastHelper.randomWindSmoke(random, 30, 64, 0.4F, 0.9F, 8, 13, 0, 0.0F, 0.0016F), at.field_72450_a, at.field_72448_b, at.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
         }
      }

   }

   /**
    * Throws wind upward from a base: a ring of rising smoke, an upward cone of ropes and flat
    * dust. Only the smoke's lift and size follow scale; the ropes and dust ignore it.
    */
   private static void launchGust(ClientWorld world, Vector3d base, float scale, int seed, Random random) {
      Vector3d up = new Vector3d(0.0D, 1.0D, 0.0D);

      int i;
      for(i = 0; i < 24; ++i) {
         if (JutsuVisualBudget.tryConsumeFidelityCritical(world, base, seed * 31 + 500 + i)) {
            double angle = random.nextDouble() * TWO_PI;
            Vector3d radial = new Vector3d(Math.cos(angle), 0.0D, Math.sin(angle));
            // The vertical speed of 0.10 to 0.22 is multiplied by scale, so scale 2 doubles the
            // lift while the outward speed stays at 0.12 to 0.22.
            Vector3d velocity = radial.func_186678_a(0.12D + random.nextDouble() * 0.1D).func_72441_c(0.0D, (0.1D + random.nextDouble() * 0.12D) * scale, 0.0D);
            Vector3d at = base.func_178787_e(radial.func_186678_a(0.45D + random.nextDouble() * 0.25D)).func_72441_c(0.0D, -0.1D + random.nextDouble() * 0.2D, 0.0D);
            world.func_195594_a(WindReleaseCastHelper.randomWindSmoke(random, 36, 74, 0.3F * scale, 0.65F * scale, 7, 12, 0, 0.0F, 0.002F), at.field_72450_a, at.field_72448_b, at.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
         }
      }

      for(i = 0; i < 18; ++i) {
         if (JutsuVisualBudget.tryConsumeFidelityCritical(world, base, seed * 31 + 540 + i)) {
            Vector3d at = base.func_178787_e(WindReleaseCastHelper.randomImpactOffset(random, up, 0.55D, 0.6D));
            Vector3d velocity = WindReleaseCastHelper.randomConeVelocity(random, up, 0.5D, 0.3D, 0.2D, 0.0D);
            world.func_195594_a(WindReleaseCastHelper.randomWindRope(random, 48, 96, 0.1F, 0.18F, 1.0F, 1.8F, 6, 9, 0, 0.0F, 6.0E-4F), at.field_72450_a, at.field_72448_b, at.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
         }
      }

      for(i = 0; i < 14; ++i) {
         if (JutsuVisualBudget.tryConsumeFidelityCritical(world, base, seed * 31 + 570 + i)) {
            double angle = random.nextDouble() * TWO_PI;
            Vector3d radial = new Vector3d(Math.cos(angle), 0.0D, Math.sin(angle));
            Vector3d velocity = radial.func_186678_a(0.14D + random.nextDouble() * 0.1D).func_72441_c(0.0D, 0.05D, 0.0D);
            // Dust spawns at the base point itself and spreads outward along its radial.
            world.func_195594_a(WindDustScrapeParticle.particle, base.field_72450_a, base.field_72448_b, base.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
         }
      }

   }

   /**
    * Marks a heavy impact: two stacked pressure rings, one impact burst, a ring of 52 outward
    * ropes, 60 low smoke puffs, 26 dust scrapes and 12 puffs rising in a column.
    */
   private static void lotusImpact(ClientWorld world, Vector3d center, float scale, int seed, Random random) {
      int i;
      for(i = 0; i < 2; ++i) {
         if (JutsuVisualBudget.tryConsumeFidelityCritical(world, center, seed * 31 + 600 + i)) {
            // The two rings sit 0.2 and 0.7 above the centre and carry no velocity.
            world.func_195594_a(WindPressureRingParticle.particle, center.field_72450_a, center.field_72448_b + 0.2D + i * 0.5D, center.field_72449_c, 0.0D, 0.0D, 0.0D);
         }
      }

      if (JutsuVisualBudget.tryConsumeFidelityCritical(world, center, seed * 31 + 605)) {
         world.func_195594_a(WindImpactBurstParticle.particle, center.field_72450_a, center.field_72448_b + 0.4D, center.field_72449_c, 0.0D, 0.0D, 0.0D);
      }

      int ropes = 52;

      for(i = 0; i < ropes; ++i) {
         if (JutsuVisualBudget.tryConsumeFidelityCritical(world, center, seed * 31 + 610 + i)) {
            // Ropes are spaced by 2π/52 with up to 0.1 rad of jitter.
            double angle = (double)i / ropes * TWO_PI + random.nextDouble() * 0.1D;
            Vector3d radial = new Vector3d(Math.cos(angle), 0.0D, Math.sin(angle));
            Vector3d at = center.func_178787_e(radial.func_186678_a(0.4D + random.nextDouble() * 0.6D)).func_72441_c(0.0D, 0.08D + random.nextDouble() * 0.25D, 0.0D);
            // The speed factor is scale*0.5 capped at 1.6. Scale 2 gives 1.0, and scale 3.2 or
            // more gives 1.6, which puts rope speed at most 0.576 to 1.024.
            Vector3d velocity = radial.func_186678_a((0.36D + random.nextDouble() * 0.28D) * Math.min(1.6D, scale * 0.5D));
            world.func_195594_a(WindReleaseCastHelper.randomWindRope(random, 48, 104, 0.12F, 0.22F, 0.9F, 1.7F, 7, 11, 0, 0.0F, 5.0E-4F), at.field_72450_a, at.field_72448_b, at.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
         }
      }

      for(i = 0; i < 60; ++i) {
         if (JutsuVisualBudget.tryConsumeFidelityCritical(world, center, seed * 31 + 680 + i)) {
            double angle = random.nextDouble() * TWO_PI;
            Vector3d radial = new Vector3d(Math.cos(angle), 0.0D, Math.sin(angle));
            Vector3d at = center.func_178787_e(radial.func_186678_a(random.nextDouble() * 0.8D)).func_72441_c(0.0D, random.nextDouble() * 0.4D, 0.0D);
            Vector3d velocity = radial.func_186678_a(0.12D + random.nextDouble() * 0.2D).func_72441_c(0.0D, 0.015D + random.nextDouble() * 0.04D, 0.0D);
            // The size bounds are half of scale times 0.55 and 1.4, with no cap: scale 2 gives
            // sizes 0.55 to 1.4.
            world.func_195594_a(WindReleaseCastHelper.randomWindSmoke(random, 34, 78, 0.55F * scale * 0.5F, 1.4F * scale * 0.5F, 12, 22, 0, 0.0F, 0.0024F), at.field_72450_a, at.field_72448_b, at.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
         }
      }

      for(i = 0; i < 26; ++i) {
         if (JutsuVisualBudget.tryConsumeFidelityCritical(world, center, seed * 31 + 750 + i)) {
            double angle = random.nextDouble() * TWO_PI;
            Vector3d radial = new Vector3d(Math.cos(angle), 0.0D, Math.sin(angle));
            Vector3d velocity = radial.func_186678_a(0.16D + random.nextDouble() * 0.16D).func_72441_c(0.0D, 0.04D, 0.0D);
            world.func_195594_a(WindDustScrapeParticle.particle, center.field_72450_a, center.field_72448_b, center.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
         }
      }

      for(i = 0; i < 12; ++i) {
         if (JutsuVisualBudget.tryConsumeFidelityCritical(world, center, seed * 31 + 780 + i)) {
            Vector3d at = center.func_72441_c((random.nextDouble() - 0.5D) * 0.6D, random.nextDouble() * 0.5D, (random.nextDouble() - 0.5D) * 0.6D);
            // These puffs get only a vertical velocity of 0.06 to 0.12, which forms the rising
            // column over the impact.
            world.func_195594_a(WindReleaseCastHelper.randomWindSmoke(random, 38, 72, 0.7F, 1.5F, 16, 26, 0, 0.0F, 0.006F), at.field_72450_a, at.field_72448_b, at.field_72449_c, 0.0D, 0.06D + random.nextDouble() * 0.06D, 0.0D);
         }
      }

   }

   /**
    * Bursts around a figure standing at feet: 14 steam puffs over body height, 30 ropes in a flat
    * ring 0.9 to 1.2 above the feet, and one pressure ring one block up.
    */
   private static void gateBurst(ClientWorld world, Vector3d feet, float scale, int seed, Random random) {
      int i;
      for(i = 0; i < 14; ++i) {
         if (JutsuVisualBudget.tryConsumeFidelityCritical(world, feet, seed * 31 + 800 + i)) {
            double angle = random.nextDouble() * TWO_PI;
            Vector3d radial = new Vector3d(Math.cos(angle), 0.0D, Math.sin(angle));
            // Puffs start 0.45 to 0.75 out and 0.2 to 1.8 up, covering roughly a standing body,
            // and drift mostly upward.
            Vector3d at = feet.func_178787_e(radial.func_186678_a(0.45D + random.nextDouble() * 0.3D)).func_72441_c(0.0D, 0.2D + random.nextDouble() * 1.6D, 0.0D);
            Vector3d velocity = radial.func_186678_a(0.04D + random.nextDouble() * 0.04D).func_72441_c(0.0D, 0.07D + random.nextDouble() * 0.08D, 0.0D);
            int alpha = 34 + random.nextInt(34);
            // Size is 0.3 to 0.75 times scale, and the puffs live 18 to 29 ticks.
            float size = (0.3F + random.nextFloat() * 0.45F) * scale;
            world.func_195594_a(WindAirSmokeParticle.smoke(alpha << 24 | STEAM, size, 18 + random.nextInt(12), 0, 0.003F + random.nextFloat() * 0.003F), at.field_72450_a, at.field_72448_b, at.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
         }
      }

      for(i = 0; i < 30; ++i) {
         if (JutsuVisualBudget.tryConsumeFidelityCritical(world, feet, seed * 31 + 860 + i)) {
            // There is no jitter here: the 30 ropes sit at exact 12-degree steps on a 0.5 circle
            // and fly straight outward.
            double angle = i / 30.0D * TWO_PI;
            Vector3d radial = new Vector3d(Math.cos(angle), 0.0D, Math.sin(angle));
            Vector3d at = feet.func_178787_e(radial.func_186678_a(0.5D)).func_72441_c(0.0D, 0.9D + random.nextDouble() * 0.3D, 0.0D);
            Vector3d velocity = radial.func_186678_a(0.42D + random.nextDouble() * 0.16D);
            world.func_195594_a(WindReleaseCastHelper.randomWindRope(random, 40, 88, 0.1F, 0.18F, 0.8F, 1.4F, 6, 10, 0, 0.0F, 0.001F), at.field_72450_a, at.field_72448_b, at.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
         }
      }

      if (JutsuVisualBudget.tryConsumeFidelityCritical(world, feet, seed * 31 + 899)) {
         world.func_195594_a(WindPressureRingParticle.particle, feet.field_72450_a, feet.field_72448_b + 1.0D, feet.field_72449_c, 0.0D, 0.0D, 0.0D);
      }

   }

   /**
    * Spherical blast: a pressure ring and an impact burst at the centre, then 40 ropes and 26
    * smoke puffs sent in directions drawn by unit.
    */
   private static void sonicBoom(ClientWorld world, Vector3d center, float scale, int seed, Random random) {
      if (JutsuVisualBudget.tryConsumeFidelityCritical(world, center, seed * 31 + 900)) {
         world.func_195594_a(WindPressureRingParticle.particle, center.field_72450_a, center.field_72448_b, center.field_72449_c, 0.0D, 0.0D, 0.0D);
      }

      if (JutsuVisualBudget.tryConsumeFidelityCritical(world, center, seed * 31 + 901)) {
         world.func_195594_a(WindImpactBurstParticle.particle, center.field_72450_a, center.field_72448_b, center.field_72449_c, 0.0D, 0.0D, 0.0D);
      }

      int i;
      for(i = 0; i < 40; ++i) {
         if (JutsuVisualBudget.tryConsumeFidelityCritical(world, center, seed * 31 + 910 + i)) {
            Vector3d direction = unit(random);
            // Ropes start 0.35 out along their direction and move outward at 0.4 to 0.6 times
            // scale.
            Vector3d at = center.func_178787_e(direction.func_186678_a(0.35D));
            Vector3d velocity = direction.func_186678_a((0.4D + random.nextDouble() * 0.2D) * scale);
            world.func_195594_a(WindReleaseCastHelper.randomWindRope(random, 44, 92, 0.1F, 0.18F, 0.8F, 1.4F, 6, 9, 0, 0.0F, 5.0E-4F), at.field_72450_a, at.field_72448_b, at.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
         }
      }

      for(i = 0; i < 26; ++i) {
         if (JutsuVisualBudget.tryConsumeFidelityCritical(world, center, seed * 31 + 960 + i)) {
            Vector3d direction = unit(random);
            Vector3d velocity = direction.func_186678_a(0.12D + random.nextDouble() * 0.12D);
            // Smoke starts at the centre itself, with both size bounds multiplied by scale.
            world.func_195594_a(WindReleaseCastHelper.randomWindSmoke(random, 34, 70, 0.5F * scale, 1.1F * scale, 10, 16, 0, 0.0F, 0.0015F), center.field_72450_a, center.field_72448_b, center.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
         }
      }

   }

   /**
    * Flat shock at the feet: 36 evenly spaced ropes from a 0.35 circle, then 28 smoke puffs and 16
    * dust scrapes sent out from the feet point.
    */
   private static void weightsGust(ClientWorld world, Vector3d feet, float scale, int seed, Random random) {
      int i;
      for(i = 0; i < 36; ++i) {
         if (JutsuVisualBudget.tryConsumeFidelityCritical(world, feet, seed * 31 + 1000 + i)) {
            double angle = i / 36.0D * TWO_PI + random.nextDouble() * 0.1D;
            Vector3d radial = new Vector3d(Math.cos(angle), 0.0D, Math.sin(angle));
            Vector3d at = feet.func_178787_e(radial.func_186678_a(0.35D)).func_72441_c(0.0D, 0.05D + random.nextDouble() * 0.2D, 0.0D);
            // Speed is multiplied by scale*0.7, so scale 1 gives 0.224 to 0.336.
            Vector3d velocity = radial.func_186678_a((0.32D + random.nextDouble() * 0.16D) * scale * 0.7D);
            world.func_195594_a(WindReleaseCastHelper.randomWindRope(random, 42, 88, 0.1F, 0.18F, 0.7F, 1.3F, 6, 10, 0, 0.0F, 5.0E-4F), at.field_72450_a, at.field_72448_b, at.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
         }
      }

      for(i = 0; i < 28; ++i) {
         if (JutsuVisualBudget.tryConsumeFidelityCritical(world, feet, seed * 31 + 1040 + i)) {
            double angle = random.nextDouble() * TWO_PI;
            Vector3d radial = new Vector3d(Math.cos(angle), 0.0D, Math.sin(angle));
            Vector3d velocity = radial.func_186678_a(0.1D + random.nextDouble() * 0.12D).func_72441_c(0.0D, 0.01D, 0.0D);
            world.func_195594_a(WindReleaseCastHelper.randomWindSmoke(random, 32, 68, 0.45F, 1.0F, 10, 16, 0, 0.0F, 0.0015F), feet.field_72450_a, feet.field_72448_b + 0.1D, feet.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
         }
      }

      for(i = 0; i < 16; ++i) {
         if (JutsuVisualBudget.tryConsumeFidelityCritical(world, feet, seed * 31 + 1080 + i)) {
            double angle = random.nextDouble() * TWO_PI;
            Vector3d radial = new Vector3d(Math.cos(angle), 0.0D, Math.sin(angle));
            Vector3d velocity = radial.func_186678_a(0.14D + random.nextDouble() * 0.1D).func_72441_c(0.0D, 0.03D, 0.0D);
            world.func_195594_a(WindDustScrapeParticle.particle, feet.field_72450_a, feet.field_72448_b, feet.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
         }
      }

   }

   /**
    * Small burst aimed along a hit direction: a ring of ropes across the axis, a looser ring of
    * smoke and six forward spikes. Every size, speed and offset is multiplied by the clamped scale
    * s.
    */
   private static void contactBurst(ClientWorld world, Vector3d center, Vector3d direction, float scale, int seed, Random random) {
      Vector3d axis = WindReleaseCastHelper.safeNormalize(direction, new Vector3d(0.0D, 0.0D, 1.0D));
      Vector3d side = WindReleaseCastHelper.right(axis);
      // up is the normalised cross product of side and axis, so it is perpendicular to both.
      // Radials built from cos*side + sin*up then lie in the plane spanned by side and up.
      Vector3d up = side.func_72431_c(axis).func_72432_b();
      // Clamped to 0.3..1.6, so the rope count and every size and speed stay bounded.
      float s = MathHelper.func_76131_a(scale, 0.3F, 1.6F);
      // Scale 1 gives 20 ropes and scale 0.3 gives 15. Scale 1.6 or more gives 14+(int)9.6 = 23,
      // so rope keys 1200 to 1222 stay below the smoke keys at 1240.
      int ropes = 14 + (int)(6.0F * s);

      int i;
      for(i = 0; i < ropes; ++i) {
         if (JutsuVisualBudget.tryConsumeFidelityCritical(world, center, seed * 31 + 1200 + i)) {
            double angle = (double)i / ropes * TWO_PI + random.nextDouble() * 0.2D;
            Vector3d radial = side.func_186678_a(Math.cos(angle)).func_178787_e(up.func_186678_a(Math.sin(angle)));
            Vector3d at = center.func_178787_e(radial.func_186678_a(0.18D * s)).func_178787_e(axis.func_186678_a(-0.1D + random.nextDouble() * 0.2D));
            // Ropes fan out across the axis, with a small 0.06 push along it.
            Vector3d velocity = radial.func_186678_a((0.26D + random.nextDouble() * 0.14D) * s).func_178787_e(axis.func_186678_a(0.06D));
            world.func_195594_a(WindReleaseCastHelper.randomWindRope(random, 60, 112, 0.07F * s, 0.12F * s, 0.32F * s, 0.6F * s, 4, 7, 0, 0.0F, 0.0F), at.field_72450_a, at.field_72448_b, at.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
         }
      }

      for(i = 0; i < 9; ++i) {
         if (JutsuVisualBudget.tryConsumeFidelityCritical(world, center, seed * 31 + 1240 + i)) {
            double angle = random.nextDouble() * TWO_PI;
            Vector3d radial = side.func_186678_a(Math.cos(angle)).func_178787_e(up.func_186678_a(Math.sin(angle)));
            Vector3d at = center.func_178787_e(radial.func_186678_a((0.42D + random.nextDouble() * 0.2D) * s));
            Vector3d velocity = radial.func_186678_a((0.1D + random.nextDouble() * 0.06D) * s).func_178787_e(axis.func_186678_a(0.03D));
            world.func_195594_a(WindReleaseCastHelper.randomWindSmoke(random, 34, 64, 0.14F * s, 0.3F * s, 6, 10, 0, 0.0F, 0.0015F), at.field_72450_a, at.field_72448_b, at.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
         }
      }

      for(i = 0; i < 6; ++i) {
         if (JutsuVisualBudget.tryConsumeFidelityCritical(world, center, seed * 31 + 1260 + i)) {
            // Six thin ropes start 0.15 ahead on the axis, jittered within ±0.2*s on side and up,
            // and shoot forward as spikes through the ring.
            Vector3d at = center.func_178787_e(axis.func_186678_a(0.15D)).func_178787_e(side.func_186678_a((random.nextDouble() - 0.5D) * 0.4D * s)).func_178787_e(up.func_186678_a((random.nextDouble() - 0.5D) * 0.4D * s));
            Vector3d velocity = axis.func_186678_a((0.45D + random.nextDouble() * 0.2D) * s);
            world.func_195594_a(WindReleaseCastHelper.randomWindRope(random, 48, 88, 0.05F * s, 0.09F * s, 0.5F * s, 0.9F * s, 3, 5, 0, 0.0F, 0.0F), at.field_72450_a, at.field_72448_b, at.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
         }
      }

   }

   /**
    * Game tick whose sounds palmSoundsThisTick counts. It starts at Long.MIN_VALUE, so the first
    * call sees a new tick and resets the count. Both fields are static, so every barrage on this
    * client shares one cap.
    */
   private static long palmSoundTick = Long.MIN_VALUE;
   private static int palmSoundsThisTick;

   // The seed packs the first strike index and the strike count of this batch.
   private static void palmsBarrage(ClientWorld world, Vector3d chest, Vector3d direction, float bodyScale, int seed, Random random) {
      // decodeFirst and decodeCount come from SixtyFourPalmsTimeline. A count of zero or less
      // returns before any particle or sound.
      int first = SixtyFourPalmsTimeline.decodeFirst(seed);
      int count = SixtyFourPalmsTimeline.decodeCount(seed);
      if (count <= 0) {
         return;
      } else {
         Vector3d axis = WindReleaseCastHelper.safeNormalize(direction, new Vector3d(0.0D, 0.0D, 1.0D));
         Vector3d side = WindReleaseCastHelper.right(axis);
         Vector3d up = side.func_72431_c(axis).func_72432_b();
         // Body scale is clamped to 0.5..3 and widens the scatter of hit points.
         float body = MathHelper.func_76131_a(bodyScale, 0.5F, 3.0F);

         for(int i = 0; i < count; ++i) {
            int strike = first + i;
            // Hit points scatter ±0.275*body sideways and from -0.385 to +0.315 times body
            // vertically; the 0.55 centre skews them low. They are also moved 0.18*body back along
            // the axis from the chest.
            Vector3d at = chest.func_178787_e(side.func_186678_a((random.nextDouble() - 0.5D) * 0.55D * body)).func_178787_e(up.func_186678_a((random.nextDouble() - 0.55D) * 0.7D * body)).func_178788_d(axis.func_186678_a(0.18D * body));
            // A strike that completes a volley gets contactBurst at 0.7 plus 0.12 per volleyOf
            // value. Other strikes get palmHit at 0.42 plus 0.004 per strike index, so strike 10
            // uses 0.46 and strike 50 uses 0.62. seed+strike*7 gives each strike its own budget
            // keys.
            if (SixtyFourPalmsTimeline.completesVolley(strike)) {
               contactBurst(world, at, axis, 0.7F + 0.12F * SixtyFourPalmsTimeline.volleyOf(strike), seed + strike * 7, random);
            } else {
               palmHit(world, at, axis, side, up, 0.42F + 0.004F * strike, seed + strike * 7, random);
            }

            // Every strike asks for a sound; palmSound decides whether it plays.
            palmSound(world, at, strike, count, random);
         }

      }
   }

   /**
    * Draws 8 ropes fanned across the axis plus 2 smoke puffs, all from the hit point. Rope sizes
    * and speeds use s*2, so s = 0.46 acts as a factor of 0.92.
    */
   private static void palmHit(ClientWorld world, Vector3d at, Vector3d axis, Vector3d side, Vector3d up, float s, int seed, Random random) {
      int i;
      for(i = 0; i < 8; ++i) {
         if (JutsuVisualBudget.tryConsumeFidelityCritical(world, at, seed * 31 + 1500 + i)) {
            double angle = i / 8.0D * TWO_PI + random.nextDouble() * 0.3D;
            Vector3d radial = side.func_186678_a(Math.cos(angle)).func_178787_e(up.func_186678_a(Math.sin(angle)));
            Vector3d velocity = radial.func_186678_a((0.22D + random.nextDouble() * 0.1D) * s * 2.0D).func_178787_e(axis.func_186678_a(0.05D));
            world.func_195594_a(WindReleaseCastHelper.randomWindRope(random, 60, 106, 0.06F * s * 2.0F, 0.1F * s * 2.0F, 0.26F * s * 2.0F, 0.46F * s * 2.0F, 3, 5, 0, 0.0F, 0.0F), at.field_72450_a, at.field_72448_b, at.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
         }
      }

      for(i = 0; i < 2; ++i) {
         // The smoke goes through tryConsumeAmbient instead of tryConsumeFidelityCritical, and its
         // size is fixed rather than scaled by s.
         if (JutsuVisualBudget.tryConsumeAmbient(world, at, seed * 31 + 1520 + i)) {
            Vector3d velocity = axis.func_186678_a(0.04D).func_178787_e(side.func_186678_a((random.nextDouble() - 0.5D) * 0.06D));
            world.func_195594_a(WindReleaseCastHelper.randomWindSmoke(random, 32, 56, 0.12F, 0.22F, 5, 8, 0, 0.0F, 0.0015F), at.field_72450_a, at.field_72448_b, at.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
         }
      }

   }

   // Caps how many palm hit sounds play within one game tick.
   private static void palmSound(ClientWorld world, Vector3d at, int strike, int countThisTick, Random random) {
      // Game time of the client world; when it differs from the stored tick, the counter starts
      // again from zero.
      long now = world.func_82737_E();
      if (now != palmSoundTick) {
         palmSoundTick = now;
         palmSoundsThisTick = 0;
      }

      // Once MAX_STRIKES_PER_TICK sounds have played in the current tick, later strikes in that
      // tick return silently.
      if (palmSoundsThisTick >= SixtyFourPalmsTimeline.MAX_STRIKES_PER_TICK) {
         return;
      } else {
         ++palmSoundsThisTick;
         // Strikes 2, 5, 8 and so on (strike % 3 == 2) use the first sound event, and all others
         // use the second.
         SoundEvent sound = strike % 3 == 2 && strike != 63 ? SoundEvents.field_187721_dT : SoundEvents.field_187727_dV;
         // Volume depends on the strike and the batch size, and pitch on the strike and one random
         // draw, both through SixtyFourPalmsTimeline. The final false plays the sound with no
         // distance delay.
         world.func_184134_a(at.field_72450_a, at.field_72448_b, at.field_72449_c, sound, SoundCategory.PLAYERS, SixtyFourPalmsTimeline.hitVolume(strike, countThisTick), SixtyFourPalmsTimeline.hitPitch(strike, random.nextFloat()), false);
      }
   }

   /**
    * Per-tick client visuals for one LotusBandageEntity. It does nothing unless a client world
    * exists, the carrier belongs to that world and the carrier has an owner.
    */
   static void tickBandage(RockLeeTaijutsu.LotusBandageEntity carrier) {
      ClientWorld world = Minecraft.func_71410_x().field_71441_e;
      if (world != null && carrier.field_70170_p == world) {
         LivingEntity owner = carrier.getOwnerEntity();
         if (owner != null) {
            Random random = world.field_73012_v;
            // id*977 + tickCount*131 changes every tick and differs between carriers, so budget
            // keys rarely repeat. Overflow simply wraps in int arithmetic.
            int seed = carrier.func_145782_y() * 977 + carrier.field_70173_aa * 131;
            int kind = carrier.getKind();
            int state = carrier.getState();
            // A carry is reported to LeeLotusCarryClientState only when the owner is the local
            // player.
            if (carrier.isCarrying() && owner == Minecraft.func_71410_x().field_71439_g) {
               LeeLotusCarryClientState.mark(carrier);
            }

            // Kind 3 registers the owner's id with StoryNpcPoseClientState and then sets the
            // owner's body yaw.
            if (kind == 3) {
               StoryNpcPoseClientState.register(owner.func_145782_y(), carrier);
               // A player owner takes the carrier's yaw as body yaw, and its previous body yaw is
               // set to match so rendering does not blend from the old angle. Any other owner
               // takes its own head yaw.
               owner.field_70761_aq = owner instanceof PlayerEntity ? carrier.field_70177_z : owner.field_70177_z;
               if (owner instanceof PlayerEntity) {
                  owner.field_70760_ar = owner.field_70761_aq;
               }

            } else {
               if (kind == 2) {
                  // An invisible owner gets no steam at all.
                  if (owner.func_82150_aj()) {
                     return;
                  }

                  // Gates above 3 go to gateSteam. Lower gates emit one faint puff on even ticks
                  // only, which halves the rate.
                  if (carrier.getGateLevel() > 3) {
                     gateSteam(world, owner, carrier.getGateLevel(), seed, random);
                  } else if ((carrier.field_70173_aa & 1) == 0) {
                     Vector3d at = owner.func_213303_ch().func_72441_c((random.nextDouble() - 0.5D) * 0.55D, 0.25D + random.nextDouble() * 1.5D, (random.nextDouble() - 0.5D) * 0.55D);
                     // If the ambient budget refuses the key, nothing spawns this tick.
                     if (!JutsuVisualBudget.tryConsumeAmbient(world, at, seed)) {
                        return;
                     }

                     // Alpha 22 to 41 keeps this puff fainter than most of the other steam.
                     int alpha = 22 + random.nextInt(20);
                     world.func_195594_a(WindAirSmokeParticle.smoke(alpha << 24 | STEAM, 0.22F + random.nextFloat() * 0.28F, 16 + random.nextInt(10), 0, 0.004F + random.nextFloat() * 0.003F), at.field_72450_a, at.field_72448_b, at.field_72449_c, (random.nextDouble() - 0.5D) * 0.02D, 0.03D + random.nextDouble() * 0.03D, (random.nextDouble() - 0.5D) * 0.02D);
                  }

               } else {
                  // Every other kind needs a target. State 3 draws the drill vortex, state 4 the
                  // speed lines, and other states draw nothing.
                  LivingEntity target = carrier.getTargetEntity();
                  if (target != null) {
                     if (state == 3) {
                        // stateAge(0.0F) supplies the age that turns the vortex.
                        drillVortex(world, owner, target, carrier.stateAge(0.0F), seed, random);
                     } else if (state == 4) {
                        speedLines(world, target, seed, random);
                     }

                  }
               }
            }
         }
      }
   }

   /**
    * Steam over the owner's body whose amount, colour, size and opacity depend on the gate. Gate 8
    * or more gives 4 puffs of size 0.42 to 0.84 at base alpha 56. Gate 7 gives 2 puffs of size 0.3
    * to 0.6. Gates 4 and 5 give 2 puffs, and gate 6 gives 1 puff at base alpha 20.
    */
   private static void gateSteam(ClientWorld world, LivingEntity owner, int gate, int seed, Random random) {
      int puffs = gate >= 8 ? 4 : (gate == 7 ? 2 : (gate >= 4 && gate <= 5 ? 2 : 1));
      // At gate 8 and above, one of two colours is picked per call, the first with chance 1 in 3.
      // Gate 7 has its own colour, and every other gate uses STEAM.
      int colour = gate >= 8 ? (random.nextInt(3) == 0 ? 7997962 : 13114910) : (gate == 7 ? 11064575 : STEAM);
      float size = gate >= 8 ? 0.42F : (gate == 7 ? 0.3F : 0.32F);
      int baseAlpha = gate >= 8 ? 56 : (gate == 6 ? 20 : 34);
      double spread = gate >= 8 ? 0.7D : 0.6D;

      for(int i = 0; i < puffs; ++i) {
         // Puffs spread across a 0.6 or 0.7 wide square around the owner, and from 0.15 up to 95%
         // of its height above its position.
         Vector3d at = owner.func_213303_ch().func_72441_c((random.nextDouble() - 0.5D) * spread, 0.15D + random.nextDouble() * owner.func_213302_cg() * 0.95D, (random.nextDouble() - 0.5D) * spread);
         // Each puff has its own key, seed+i*17. The first refusal ends the loop, so the remaining
         // puffs of this call are skipped too.
         if (!JutsuVisualBudget.tryConsumeAmbient(world, at, seed + i * 17)) {
            return;
         }

         int alpha = baseAlpha + random.nextInt(22);
         float rise = (gate >= 8 ? 0.008F : 0.005F) + random.nextFloat() * 0.004F;
         world.func_195594_a(WindAirSmokeParticle.smoke(alpha << 24 | colour, size + random.nextFloat() * size, 18 + random.nextInt(gate >= 8 ? 16 : 10), 0, rise), at.field_72450_a, at.field_72448_b, at.field_72449_c, (random.nextDouble() - 0.5D) * 0.025D, 0.04D + random.nextDouble() * (gate >= 8 ? 0.06D : 0.035D), (random.nextDouble() - 0.5D) * 0.025D);
      }

   }

   /**
    * A funnel of spinning ropes and rising smoke around the target, tall enough to cover both the
    * target and lee.
    */
   private static void drillVortex(ClientWorld world, LivingEntity lee, LivingEntity target, float age, int seed, Random random) {
      Vector3d base = target.func_213303_ch();
      // Height runs from the target's feet to the higher of the two heads, plus 0.4. For example,
      // a target at y 64 with height 1.8 and lee at y 66 with height 1.8 give max(67.8, 65.8) - 64
      // + 0.4 = 4.2.
      double top = Math.max(lee.func_226278_cu_() + lee.func_213302_cg(), base.field_72448_b + target.func_213302_cg()) - base.field_72448_b + 0.4D;
      double spin = age * 1.3D;

      for(int i = 0; i < 16; ++i) {
         // Keys here are seed+i rather than seed*31 plus an offset. The smoke loop uses seed+40+i,
         // so the two loops do not collide.
         if (JutsuVisualBudget.tryConsumeFidelityCritical(world, base, seed + i)) {
            double t = random.nextDouble();
            double height = t * top;
            // Radius widens from 0.55 at the bottom to just under 1.1 at the top.
            double radius = 0.55D + 0.55D * t;
            // 0.39269908 is π/8, so the 16 rope start angles cover one full turn. t*2.4 twists
            // each rope's angle with height, and spin = age*1.3 turns the whole funnel as the
            // state ages.
            double angle = spin + i * 0.39269908169872414D + t * 2.4D;
            Vector3d radial = new Vector3d(Math.cos(angle), 0.0D, Math.sin(angle));
            Vector3d tangent = new Vector3d(-radial.field_72449_c, 0.0D, radial.field_72450_a);
            Vector3d at = base.func_178787_e(radial.func_186678_a(radius)).func_72441_c(0.0D, height, 0.0D);
            Vector3d velocity = tangent.func_186678_a(0.42D).func_72441_c(0.0D, 0.22D, 0.0D);
            world.func_195594_a(WindReleaseCastHelper.randomWindRope(random, 42, 90, 0.1F, 0.17F, 0.7F, 1.25F, 4, 7, 0, 0.0F, 0.0F), at.field_72450_a, at.field_72448_b, at.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
         }
      }

      for(int i = 0; i < 4; ++i) {
         if (JutsuVisualBudget.tryConsumeFidelityCritical(world, base, seed + 40 + i)) {
            double angle = random.nextDouble() * TWO_PI;
            Vector3d at = base.func_72441_c(Math.cos(angle) * 0.8D, random.nextDouble() * top, Math.sin(angle) * 0.8D);
            world.func_195594_a(WindReleaseCastHelper.randomWindSmoke(random, 24, 52, 0.4F, 0.85F, 6, 10, 0, 0.0F, 0.0F), at.field_72450_a, at.field_72448_b, at.field_72449_c, 0.0D, 0.18D, 0.0D);
         }
      }

   }

   /**
    * Ten ropes around the target at radius 0.5 to 1.1 and up to 1.4 times its height, all moving
    * straight up at 0.6.
    */
   private static void speedLines(ClientWorld world, LivingEntity target, int seed, Random random) {
      Vector3d base = target.func_213303_ch();

      for(int i = 0; i < 10; ++i) {
         if (JutsuVisualBudget.tryConsumeFidelityCritical(world, base, seed + i)) {
            double angle = random.nextDouble() * TWO_PI;
            double radius = 0.5D + random.nextDouble() * 0.6D;
            Vector3d at = base.func_72441_c(Math.cos(angle) * radius, random.nextDouble() * target.func_213302_cg() * 1.4D, Math.sin(angle) * radius);
            world.func_195594_a(WindReleaseCastHelper.randomWindRope(random, 38, 80, 0.07F, 0.13F, 1.0F, 1.8F, 3, 5, 0, 0.0F, 0.0F), at.field_72450_a, at.field_72448_b, at.field_72449_c, 0.0D, 0.6D, 0.0D);
         }
      }

   }

   // Uniformly distributed random unit vector.
   private static Vector3d unit(Random random) {
      // Taking y uniform in [-1, 1] with a uniform angle gives even coverage of the sphere; r is
      // the horizontal radius that makes the vector's length 1.
      double theta = random.nextDouble() * TWO_PI;
      double y = random.nextDouble() * 2.0D - 1.0D;
      double r = Math.sqrt(Math.max(0.0D, 1.0D - y * y));
      return new Vector3d(Math.cos(theta) * r, y, Math.sin(theta) * r);
   }
}
