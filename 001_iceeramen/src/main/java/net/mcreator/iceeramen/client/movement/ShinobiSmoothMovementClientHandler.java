/*
 * Computes a client-side vertical render offset that turns an abrupt change in a player's Y
 * between ticks into a short ramp, for use by camera and render code. getVisualStepYOffset keeps
 * one StepRampState per entity id in a shared static map. It begins a ramp when the Y jump falls
 * in a step-sized band, or when ShinobiSmoothMovementHandler reports an assisted step-down
 * transition, and returns the gap between the ramped Y and the raw interpolated Y. The end-of-tick
 * handler drops map entries untouched for more than STALE_STATE_TICKS world ticks, and clears the
 * whole map when the client has no world. A separate nesting counter lets callers mark stretches
 * in which smoothing is suppressed.
 */
package net.mcreator.iceeramen.client.movement;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.mcreator.iceeramen.systems.movement.ShinobiSmoothMovementHandler;
import net.minecraft.block.BlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

@OnlyIn(Dist.CLIENT)
public class ShinobiSmoothMovementClientHandler {
   /**
    * Keyed by entity id; entries are created lazily by getVisualStepYOffset and removed only by
    * the stale sweep or by the clear that runs when no world is loaded.
    */
   private static final Map<Integer, StepRampState> STEP_RAMP_STATES = new HashMap<>();

   /**
    * Band of Y change, in blocks, treated as a step: a change of 1.0 starts a ramp, while 0.5 or
    * 1.3 do not.
    */
   private static final double STEP_DELTA_MIN = 0.62D;
   private static final double STEP_DELTA_MAX = 1.22D;
   /**
    * Beyond this change the state snaps to the new Y; between STEP_DELTA_MAX and this value an
    * active ramp only retargets.
    */
   private static final double RESET_DELTA = 1.38D;
   private static final double MIN_STEP_SPEED = 0.026D;
   /**
    * How far below the bottom of the bounding box hasNaturalGroundBelow looks for a supporting
    * block.
    */
   private static final double NATURAL_STEP_SUPPORT_SCAN = 1.45D;
   /**
    * World-time ticks an entry may go untouched before cleanupVisualStepRamps removes it.
    */
   private static final int STALE_STATE_TICKS = 80;

   /**
    * A depth rather than a flag, so matched push/pop pairs can nest; pop stops at zero, so an
    * extra pop cannot drive it negative.
    */
   private static int renderSmoothingSuppressionDepth = 0;

   public static void pushRenderSmoothingSuppression() {
      renderSmoothingSuppressionDepth++;
   }

   public static void popRenderSmoothingSuppression() {
      if (renderSmoothingSuppressionDepth > 0) {
         renderSmoothingSuppressionDepth--;
      }
   }

   public static boolean isRenderSmoothingSuppressed() {
      return renderSmoothingSuppressionDepth > 0;
   }

   /**
    * Uses a partial tick of 1.0, which places the ramp at its end-of-tick point.
    */
   public static Vector3d smoothFirstPersonCamera(PlayerEntity player, Vector3d targetCameraPos) {
      return smoothFirstPersonCamera(player, targetCameraPos, 1.0F);
   }

   /**
    * Offsets of 0.001 or less count as none, and the original vector is returned unchanged.
    */
   public static Vector3d smoothFirstPersonCamera(PlayerEntity player, Vector3d targetCameraPos, float partialTicks) {
      if (player == null || targetCameraPos == null) {
         return targetCameraPos;
      }

      double yOffset = getVisualStepYOffset(player, partialTicks);
      return Math.abs(yOffset) > 0.001D
              ? targetCameraPos.func_72441_c(0.0D, yOffset, 0.0D)
              : targetCameraPos;
   }

   /**
    * Called per frame with that frame's partialTicks, and the order of checks matters. A
    * disallowed state resets any existing entry and yields zero. An assisted step-down comes next
    * and bypasses the movement and func_233570_aj_ checks. Otherwise a ramp needs either
    * horizontal movement or an already active ramp, plus func_233570_aj_.
    */
   public static double getVisualStepYOffset(PlayerEntity player, float partialTicks) {
      if (player == null) {
         return 0.0D;
      }

      int entityId = player.func_145782_y();
      StepRampState state = STEP_RAMP_STATES.get(entityId);

      // baseY is the current tick's Y and rawRenderY is the Y the renderer would use this frame;
      // the returned offset is measured against rawRenderY.
      double baseY = player.func_226278_cu_();
      double rawRenderY = MathHelper.func_219803_d(partialTicks, player.field_70137_T, baseY);
      boolean assistedStepDown = ShinobiSmoothMovementHandler.isSmoothStepDownTransitionActive(player);

      if (!isStepRampBaseAllowed(player, assistedStepDown)) {
         if (state != null) {
            state.resetTo(baseY, player.field_70173_aa, worldGameTime(player));
         }
         return 0.0D;
      }

      long worldTime = worldGameTime(player);

      if (state == null) {
         state = new StepRampState(baseY, player.field_70173_aa, worldTime);
         STEP_RAMP_STATES.put(entityId, state);
      }

      // Runs every frame while the transition lasts; the match check inside
      // beginFromAssistedStepDown stops it from restarting the same transition each time.
      if (assistedStepDown) {
         beginFromAssistedStepDown(player, state);
         state.lastTouchedWorldTime = worldTime;
         return visualOffsetFromState(player, state, rawRenderY, partialTicks);
      }

      if (!hasStepRampMovement(player) && !state.active) {
         state.resetTo(baseY, player.field_70173_aa, worldTime);
         return 0.0D;
      }

      if (!player.func_233570_aj_()) {
         state.resetTo(baseY, player.field_70173_aa, worldTime);
         return 0.0D;
      }

      // The early reset paths refresh this time through resetTo, so only entities no longer
      // queried at all can go stale.
      state.lastTouchedWorldTime = worldTime;

      // If the jump from field_70137_T is in the step band, this restarts the ramp from that Y.
      // Repeated calls within the same tick write identical values, so calling it per frame does
      // no harm. Once it fires, targetY equals baseY and the checks below do nothing.
      beginFromLastTickStepIfNeeded(player, state, baseY);

      // Example, with a ramp active toward Y 65.0: a new baseY of 65.5 gives a delta of 0.5, below
      // the band and within RESET_DELTA, so only targetY moves to 65.5. A baseY of 67.0 gives 2.0,
      // and the state snaps.
      double targetDelta = baseY - state.targetY;
      double absDelta = Math.abs(targetDelta);

      if (absDelta > 0.0001D) {
         if (absDelta >= STEP_DELTA_MIN && absDelta <= STEP_DELTA_MAX) {
            // Starts from the Y currently displayed, so a new step taken mid-ramp continues
            // without a visible jump.
            double fromY = state.currentVisualY(player.field_70173_aa, partialTicks);
            state.begin(fromY, baseY, player.field_70173_aa, rampDurationTicks(player));
         } else if (absDelta > RESET_DELTA || !state.active) {
            state.resetTo(baseY, player.field_70173_aa, state.lastTouchedWorldTime);
         } else {
            state.targetY = baseY;
         }
      }

      return visualOffsetFromState(player, state, rawRenderY, partialTicks);
   }

   @SubscribeEvent
   public void onClientTick(TickEvent.ClientTickEvent event) {
      if (event.phase != TickEvent.Phase.END) {
         return;
      }

      Minecraft minecraft = Minecraft.func_71410_x();
      if (minecraft.field_71441_e == null) {
         STEP_RAMP_STATES.clear();
         return;
      }

      cleanupVisualStepRamps(minecraft);
   }

   /**
    * Example: a 1.0 step up with a 4-tick ramp, at partialTicks 0.5 of its first tick, gives
    * visualY = fromY + 0.125 and rawRenderY = fromY + 0.5, so the offset is -0.375. Offsets below
    * 0.0015 are dropped, and large ones are clamped to ±1.15.
    */
   private static double visualOffsetFromState(PlayerEntity player, StepRampState state, double rawRenderY, float partialTicks) {
      double visualY = state.currentVisualY(player.field_70173_aa, partialTicks);
      double offset = visualY - rawRenderY;

      if (Math.abs(offset) < 0.0015D) {
         return 0.0D;
      }

      return MathHelper.func_151237_a(offset, -1.15D, 1.15D);
   }

   private static void beginFromLastTickStepIfNeeded(PlayerEntity player, StepRampState state, double baseY) {
      double tickDelta = baseY - player.field_70137_T;
      double absTickDelta = Math.abs(tickDelta);

      if (absTickDelta < STEP_DELTA_MIN || absTickDelta > STEP_DELTA_MAX) {
         return;
      }

      state.begin(player.field_70137_T, baseY, player.field_70173_aa, rampDurationTicks(player));
   }

   /**
    * Copies the transition parameters from ShinobiSmoothMovementHandler. A transition with the
    * same start tick and Y values within 0.001 is left running, so it is not rewound on every
    * frame.
    */
   private static void beginFromAssistedStepDown(PlayerEntity player, StepRampState state) {
      int transitionTick = ShinobiSmoothMovementHandler.getSmoothStepTransitionStartTick(player);
      double fromY = ShinobiSmoothMovementHandler.getSmoothStepTransitionFromY(player);
      double toY = ShinobiSmoothMovementHandler.getSmoothStepTransitionToY(player);
      int duration = ShinobiSmoothMovementHandler.getSmoothStepTransitionDurationTicks(player);

      if (state.matchesTransition(fromY, toY, transitionTick)) {
         return;
      }

      state.begin(fromY, toY, transitionTick, duration);
   }

   /**
    * Any one of the listed player flags disables the ramp; an assisted step-down skips only the
    * final func_233570_aj_ and support-scan test.
    */
   private static boolean isStepRampBaseAllowed(PlayerEntity player, boolean assistedStepDown) {
      if (player == null || !player.func_70089_S() || player.func_175149_v()) {
         return false;
      }

      if (player.func_184218_aH()
              || player.func_184613_cA()
              || player.field_71075_bZ.field_75100_b) {
         return false;
      }

      if (player.func_70090_H()
              || player.func_208600_a(FluidTags.field_206959_a)
              || player.func_180799_ab()
              || player.func_70617_f_()) {
         return false;
      }

      return assistedStepDown || (player.func_233570_aj_() && hasNaturalGroundBelow(player, NATURAL_STEP_SUPPORT_SCAN));
   }

   private static boolean hasNaturalGroundBelow(PlayerEntity player, double scanDown) {
      if (player == null || player.field_70170_p == null) {
         return false;
      }

      // Columns come from the bounding box inset by 0.05 on each side, so a box edge lying exactly
      // on a block boundary does not pull in the neighbouring column; for example, minX 10.3 and
      // maxX 10.9 scan only x = 10.
      int minX = MathHelper.func_76128_c(player.func_174813_aQ().field_72340_a + 0.05D);
      int maxX = MathHelper.func_76128_c(player.func_174813_aQ().field_72336_d - 0.05D);
      int minZ = MathHelper.func_76128_c(player.func_174813_aQ().field_72339_c + 0.05D);
      int maxZ = MathHelper.func_76128_c(player.func_174813_aQ().field_72334_f - 0.05D);

      // With a box bottom at 64.0 and scanDown 1.45, startY is 63 and minY is 62, so two layers
      // are checked, topmost first.
      int startY = MathHelper.func_76128_c(player.func_174813_aQ().field_72338_b - 0.05D);
      int minY = MathHelper.func_76128_c(player.func_174813_aQ().field_72338_b - scanDown);

      BlockPos.Mutable pos = new BlockPos.Mutable();

      for (int y = startY; y >= minY; y--) {
         for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
               pos.func_181079_c(x, y, z);
               BlockState state = player.field_70170_p.func_180495_p(pos);
               // A block counts only if it is not air, its shape's func_197766_b is false, and its
               // material's func_76220_a is true; the first such block ends the scan.
               if (state == null || state.isAir(player.field_70170_p, pos)) {
                  continue;
               }
               VoxelShape shape = state.func_196952_d(player.field_70170_p, pos);
               if (shape.func_197766_b()) {
                  continue;
               }
               if (state.func_185904_a().func_76220_a()) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * Takes the larger of two horizontal speeds, one from the motion vector and one from the
    * position change since field_70142_S/field_70136_U, so either source alone can enable a ramp.
    */
   private static boolean hasStepRampMovement(PlayerEntity player) {
      Vector3d motion = player.func_213322_ci();
      double motionSpeedSq = motion.field_72450_a * motion.field_72450_a
              + motion.field_72449_c * motion.field_72449_c;

      double tickDx = player.func_226277_ct_() - player.field_70142_S;
      double tickDz = player.func_226281_cx_() - player.field_70136_U;
      double tickSpeedSq = tickDx * tickDx + tickDz * tickDz;

      double maxSpeedSq = Math.max(motionSpeedSq, tickSpeedSq);
      // MIN_STEP_SPEED squared
      double minSpeedSq = 0.000676D;

      return maxSpeedSq >= minSpeedSq;
   }

   /**
    * Uses the same speed measure as hasStepRampMovement, but as a length rather than a square;
    * ShinobiSmoothMovementHandler.stepRampDurationTicks turns it into a tick count.
    */
   private static int rampDurationTicks(PlayerEntity player) {
      Vector3d motion = player.func_213322_ci();
      double motionSpeedSq = motion.field_72450_a * motion.field_72450_a
              + motion.field_72449_c * motion.field_72449_c;

      double tickDx = player.func_226277_ct_() - player.field_70142_S;
      double tickDz = player.func_226281_cx_() - player.field_70136_U;
      double tickSpeedSq = tickDx * tickDx + tickDz * tickDz;

      double speed = Math.sqrt(Math.max(motionSpeedSq, tickSpeedSq));

      return ShinobiSmoothMovementHandler.stepRampDurationTicks(player, speed);
   }

   /**
    * Removes entries whose lastTouchedWorldTime is more than STALE_STATE_TICKS behind the current
    * world time, using the iterator's remove so that iteration stays valid.
    */
   private static void cleanupVisualStepRamps(Minecraft minecraft) {
      if (minecraft == null || minecraft.field_71441_e == null) {
         return;
      }

      long now = minecraft.field_71441_e.func_82737_E();

      Iterator<Map.Entry<Integer, StepRampState>> iterator = STEP_RAMP_STATES.entrySet().iterator();
      while (iterator.hasNext()) {
         StepRampState state = iterator.next().getValue();
         if (now - state.lastTouchedWorldTime > STALE_STATE_TICKS) {
            iterator.remove();
         }
      }
   }

   /**
    * Returns 0 when there is no world, and resetTo or the constructor then stores that 0 as the
    * touch time.
    */
   private static long worldGameTime(PlayerEntity player) {
      return player == null || player.field_70170_p == null
              ? 0L
              : player.field_70170_p.func_82737_E();
   }

   /**
    * Ramp from fromY to targetY that starts at startTick, measured in the player's field_70173_aa
    * ticks, and lasts durationTicks; while inactive, the displayed Y is simply targetY.
    */
   private static final class StepRampState {
      private double fromY;
      private double targetY;
      private int startTick;
      private int durationTicks;
      private boolean active;
      private long lastTouchedWorldTime;

      private StepRampState(double y, int tick, long worldTime) {
         this.resetTo(y, tick, worldTime);
      }

      private void begin(double fromY, double targetY, int tick, int durationTicks) {
         this.fromY = fromY;
         this.targetY = targetY;
         this.startTick = tick;
         // Kept at one tick or more so that currentVisualY never divides by zero.
         this.durationTicks = Math.max(1, durationTicks);
         this.active = true;
      }

      private void resetTo(double y, int tick, long worldTime) {
         this.fromY = y;
         this.targetY = y;
         this.startTick = tick;
         this.durationTicks = 1;
         this.active = false;
         this.lastTouchedWorldTime = worldTime;
      }

      private boolean matchesTransition(double fromY, double targetY, int startTick) {
         return this.startTick == startTick
                 && Math.abs(this.fromY - fromY) <= 0.001D
                 && Math.abs(this.targetY - targetY) <= 0.001D;
      }

      /**
       * A read with side effects: once the fraction reaches 1, the ramp deactivates itself.
       * Example: startTick 100, duration 4, tick 102 and partialTicks 0.5 give 2.5 / 4 = 0.625 of
       * the way from fromY to targetY.
       */
      private double currentVisualY(int tick, float partialTicks) {
         if (!this.active) {
            return this.targetY;
         }

         double raw = (double) (tick - this.startTick + partialTicks) / this.durationTicks;
         double clamped = MathHelper.func_151237_a(raw, 0.0D, 1.0D);
         if (clamped >= 1.0D) {
            this.active = false;
            this.fromY = this.targetY;
            return this.targetY;
         }

         return MathHelper.func_219803_d(clamped, this.fromY, this.targetY);
      }
   }
}
