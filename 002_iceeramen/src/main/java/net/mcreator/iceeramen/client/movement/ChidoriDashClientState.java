/*
 * Client-side singleton that freezes the local player's own movement while that player's
 * ChidoriEntity is in a pending or dashing state, and smooths the camera and render position
 * toward positions captured at the end of each tick. prime opens a pending window locally. The
 * client tick handler then advances its own tick counter, watches the state of the owned entity
 * and captures confirmed positions into a from/to segment. renderOffset blends that segment over
 * CORRECTION_INTERPOLATION_TICKS and returns its difference from the raw interpolated position.
 * Smoothing lasts until the position holds still after the dash; world changes, death and logout
 * discard it.
 */
package net.mcreator.iceeramen.client.movement;

import net.mcreator.iceeramen.systems.jutsu.LightningJutsuEntities.ChidoriEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.MovementInput;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputUpdateEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

@OnlyIn(Dist.CLIENT)
public final class ChidoriDashClientState {
   private static final ChidoriDashClientState INSTANCE = new ChidoriDashClientState();
   /**
    * Length of each correction segment and of the hold before clearing; renderOffset divides by
    * it.
    */
   private static final int CORRECTION_INTERPOLATION_TICKS = 1;
   /**
    * Client ticks a primed dash stays pending while waiting for the owned entity to report state 0
    * or 1.
    */
   private static final int PENDING_DASH_TIMEOUT_TICKS = 20;
   /**
    * Squared distance below which two positions count as the same, that is, 0.0001 blocks.
    */
   private static final double POSITION_EPSILON_SQ = 1.0E-8D;

   /**
    * World and player this state belongs to; a change of either discards the interpolation.
    */
   private ClientWorld activeWorld;
   private ClientPlayerEntity activePlayer;
   private Vector3d confirmedFrom;
   private Vector3d confirmedTo;
   /**
    * Counts END-phase client ticks only and is reset to 0 by clearAll.
    */
   private int clientTick;
   private int segmentStartTick;
   /**
    * pendingDashUntilTick is the last client tick of the pending window, and terminalClearTick the
    * tick from which smoothing may stop; -1 in either means none.
    */
   private int pendingDashUntilTick = -1;
   private int terminalClearTick = -1;
   /**
    * dashActive records that the previous tick was a dash, so the first tick after it can schedule
    * the end; registered keeps the singleton from being registered twice.
    */
   private boolean dashActive;
   private boolean interpolationActive;
   private boolean registered;

   private ChidoriDashClientState() {
   }

   public static void register() {
      if (!INSTANCE.registered) {
         MinecraftForge.EVENT_BUS.register(INSTANCE);
         INSTANCE.registered = true;
      }

   }

   public static Vector3d getLocalPlayerRenderOffset(PlayerEntity player, float partialTicks) {
      return INSTANCE.renderOffset(player, partialTicks);
   }

   /**
    * A null camera position passes through unchanged; otherwise the added offset is the zero
    * vector whenever any of renderOffset's checks fail.
    */
   public static Vector3d smoothLocalCamera(PlayerEntity player, Vector3d targetCameraPos, float partialTicks) {
      if (targetCameraPos == null) {
         return null;
      }
      return targetCameraPos.func_178787_e(INSTANCE.renderOffset(player, partialTicks));
   }

   /**
    * True for the local player whenever interpolation is active, even when renderOffset would
    * still return zero because of a world mismatch.
    */
   public static boolean isSmoothingLocalPlayer(PlayerEntity player) {
      Minecraft minecraft = Minecraft.func_71410_x();
      return player != null
              && minecraft != null
              && player == minecraft.field_71439_g
              && INSTANCE.interpolationActive;
   }

   /**
    * Opens the pending window on the singleton before any entity state has confirmed the dash.
    */
   public static void primeLocalDash(ClientPlayerEntity player) {
      INSTANCE.prime(player);
   }

   /**
    * Highest priority, so the input is cleared before handlers at lower priorities read it; events
    * for any player other than the local one are left alone.
    */
   @SubscribeEvent(priority = EventPriority.HIGHEST)
   public void onInputUpdate(InputUpdateEvent event) {
      Minecraft minecraft = Minecraft.func_71410_x();
      if (event == null
              || event.getMovementInput() == null
              || minecraft == null
              || minecraft.field_71439_g == null
              || event.getPlayer() != minecraft.field_71439_g
              || !this.shouldSuppressTranslation(minecraft)) {
         return;
      }
      clearMovementInput(event.getMovementInput());
   }

   /**
    * Runs for both phases: START only suppresses movement, and END advances clientTick and steps
    * through the cases in order. The cases are an active dash, a pending window that ends early, a
    * window still pending, a window that timed out, a dash that just ended, and the hold until the
    * position settles.
    */
   @SubscribeEvent
   public void onClientTick(TickEvent.ClientTickEvent event) {
      Minecraft minecraft = Minecraft.func_71410_x();
      if (minecraft == null || minecraft.field_71441_e == null || minecraft.field_71439_g == null) {
         this.clearAll();
         return;
      }
      // A new world or player instance invalidates old segments, whose positions belong to the
      // previous one.
      if (this.activeWorld != minecraft.field_71441_e || this.activePlayer != minecraft.field_71439_g) {
         this.clearInterpolation();
         this.activeWorld = minecraft.field_71441_e;
         this.activePlayer = minecraft.field_71439_g;
      }
      if (!minecraft.field_71439_g.func_70089_S() || minecraft.field_71439_g.field_70128_L) {
         this.clearInterpolation();
         return;
      }
      ChidoriEntity localChidori = findLocalChidori(minecraft);
      boolean currentlyDashing = isDashing(localChidori);
      if (event.phase == TickEvent.Phase.START) {
         // Same condition as shouldSuppressTranslation, so suppression at tick start and on input
         // events agree.
         if (currentlyDashing || this.isPendingDash() && isPendingState(localChidori)) {
            suppressLocalTranslation(minecraft.field_71439_g);
         }
         return;
      }
      this.clientTick++;
      ClientPlayerEntity player = minecraft.field_71439_g;
      // While dashing, each tick captures the position as a new segment end and cancels any
      // pending window and any scheduled clear.
      if (currentlyDashing) {
         captureConfirmedPosition(player.func_213303_ch());
         this.dashActive = true;
         this.pendingDashUntilTick = -1;
         this.terminalClearTick = -1;
         suppressLocalTranslation(player);
         return;
      }
      // The window closes early once the owned entity is no longer in state 0 or 1, and also when
      // no owned entity is found.
      if (this.isPendingDash() && !isPendingState(localChidori)) {
         this.pendingDashUntilTick = -1;
         captureConfirmedPosition(player.func_213303_ch());
         this.terminalClearTick = this.clientTick + CORRECTION_INTERPOLATION_TICKS;
      }
      if (this.isPendingDash()) {
         captureConfirmedPosition(player.func_213303_ch());
         suppressLocalTranslation(player);
         return;
      }
      // Reached when the window has timed out; for example, a window primed at clientTick 50
      // covers ticks up to 70 and closes here at 71.
      if (this.pendingDashUntilTick >= 0) {
         this.pendingDashUntilTick = -1;
         this.terminalClearTick = this.clientTick + CORRECTION_INTERPOLATION_TICKS;
      }
      // The first tick after a dash records the final position and schedules clearing one
      // correction interval later.
      if (this.dashActive) {
         this.dashActive = false;
         captureConfirmedPosition(player.func_213303_ch());
         this.terminalClearTick = this.clientTick + CORRECTION_INTERPOLATION_TICKS;
         return;
      }
      // Each move beyond the epsilon starts a new segment and pushes the clear tick back, so
      // smoothing ends only once the player has stayed put until terminalClearTick.
      if (this.terminalClearTick >= 0) {
         Vector3d currentPosition = player.func_213303_ch();
         if (this.confirmedTo == null || currentPosition.func_72436_e(this.confirmedTo) > POSITION_EPSILON_SQ) {
            captureConfirmedPosition(currentPosition);
            this.terminalClearTick = this.clientTick + CORRECTION_INTERPOLATION_TICKS;
            return;
         }
         if (this.clientTick >= this.terminalClearTick) {
            this.clearInterpolation();
         }
      }
   }

   @SubscribeEvent
   public void onClientLogout(ClientPlayerNetworkEvent.LoggedOutEvent event) {
      this.clearAll();
   }

   /**
    * Non-finite positions drop all interpolation. With an active segment, an unchanged position
    * keeps the current segment running, while a changed one shifts the old end to the start. The
    * first capture makes a zero-length segment and activates interpolation.
    */
   private void captureConfirmedPosition(Vector3d confirmed) {
      if (!isFinite(confirmed)) {
         this.clearInterpolation();
         return;
      }
      if (this.interpolationActive && this.confirmedTo != null) {
         if (confirmed.func_72436_e(this.confirmedTo) <= POSITION_EPSILON_SQ) {
            return;
         }
         this.confirmedFrom = this.confirmedTo;
         this.confirmedTo = confirmed;
         this.segmentStartTick = this.clientTick;
         return;
      }
      this.confirmedFrom = confirmed;
      this.confirmedTo = confirmed;
      this.segmentStartTick = this.clientTick;
      this.interpolationActive = true;
   }

   /**
    * Only the live local player in a loaded world is accepted. Movement is suppressed at once
    * rather than at the next tick, and the window runs PENDING_DASH_TIMEOUT_TICKS from the current
    * clientTick.
    */
   private void prime(ClientPlayerEntity player) {
      Minecraft minecraft = Minecraft.func_71410_x();
      if (player == null
              || minecraft == null
              || minecraft.field_71439_g != player
              || minecraft.field_71441_e == null
              || !player.func_70089_S()
              || player.field_70128_L) {
         return;
      }
      if (this.activeWorld != minecraft.field_71441_e || this.activePlayer != player) {
         this.clearInterpolation();
         this.activeWorld = minecraft.field_71441_e;
         this.activePlayer = player;
      }
      captureConfirmedPosition(player.func_213303_ch());
      this.pendingDashUntilTick = this.clientTick + PENDING_DASH_TIMEOUT_TICKS;
      suppressLocalTranslation(player);
   }

   /**
    * Example: a segment captured at the end of tick T has segmentStartTick T, and frames until the
    * next END still see clientTick T, so the fraction equals partialTicks. At 0.25 the visual
    * point lies a quarter of the way from confirmedFrom to confirmedTo. raw uses the same
    * partialTicks between field_70142_S/T/U and the current position, so the result is what must
    * be added to reach the visual point.
    */
   private Vector3d renderOffset(PlayerEntity player, float partialTicks) {
      Minecraft minecraft = Minecraft.func_71410_x();
      if (!this.interpolationActive
              || this.confirmedFrom == null
              || this.confirmedTo == null
              || player == null
              || minecraft == null
              || player != minecraft.field_71439_g
              || player.field_70170_p != this.activeWorld) {
         return Vector3d.field_186680_a;
      }
      double animationTick = MathHelper.func_151237_a(
              (this.clientTick - this.segmentStartTick + MathHelper.func_76131_a(partialTicks, 0.0F, 1.0F)) / (double) CORRECTION_INTERPOLATION_TICKS,
              0.0D,
              1.0D);
      Vector3d visual = new Vector3d(
              MathHelper.func_219803_d(animationTick, this.confirmedFrom.field_72450_a, this.confirmedTo.field_72450_a),
              MathHelper.func_219803_d(animationTick, this.confirmedFrom.field_72448_b, this.confirmedTo.field_72448_b),
              MathHelper.func_219803_d(animationTick, this.confirmedFrom.field_72449_c, this.confirmedTo.field_72449_c));
      Vector3d raw = new Vector3d(
              MathHelper.func_219803_d(partialTicks, player.field_70142_S, player.func_226277_ct_()),
              MathHelper.func_219803_d(partialTicks, player.field_70137_T, player.func_226278_cu_()),
              MathHelper.func_219803_d(partialTicks, player.field_70136_U, player.func_226281_cx_()));
      return visual.func_178788_d(raw);
   }

   /**
    * Also zeroes clientTick; clearInterpolation has already set the window and clear ticks back to
    * -1, so no stale tick numbers survive.
    */
   private void clearAll() {
      this.clearInterpolation();
      this.activeWorld = null;
      this.activePlayer = null;
      this.clientTick = 0;
   }

   private void clearInterpolation() {
      this.confirmedFrom = null;
      this.confirmedTo = null;
      this.segmentStartTick = 0;
      this.pendingDashUntilTick = -1;
      this.terminalClearTick = -1;
      this.dashActive = false;
      this.interpolationActive = false;
   }

   /**
    * Scans the client world's entities for ChidoriEntity instances owned by the local player. The
    * first one found dashing or pending wins; failing that, the first owned one seen is returned,
    * and it then fails both state checks.
    */
   private static ChidoriEntity findLocalChidori(Minecraft minecraft) {
      if (minecraft == null
              || minecraft.field_71439_g == null
              || minecraft.field_71441_e == null
              || !minecraft.field_71439_g.func_70089_S()
              || minecraft.field_71439_g.field_70128_L) {
         return null;
      }
      int playerId = minecraft.field_71439_g.func_145782_y();
      ChidoriEntity terminal = null;
      for (Entity entity : minecraft.field_71441_e.func_217416_b()) {
         if (!(entity instanceof ChidoriEntity)) {
            continue;
         }
         ChidoriEntity chidori = (ChidoriEntity) entity;
         if (chidori.getOwnerEntityId() != playerId) {
            continue;
         }
         if (isDashing(chidori) || isPendingState(chidori)) {
            return chidori;
         }
         if (terminal == null) {
            terminal = chidori;
         }
      }
      return terminal;
   }

   /**
    * Does its own entity lookup on each input event instead of reusing the result from the tick.
    */
   private boolean shouldSuppressTranslation(Minecraft minecraft) {
      ChidoriEntity localChidori = findLocalChidori(minecraft);
      return isDashing(localChidori)
              || (this.isPendingDash() && isPendingState(localChidori));
   }

   /**
    * A value of -1 is never pending, because clientTick starts at 0 and only counts up.
    */
   private boolean isPendingDash() {
      return this.pendingDashUntilTick >= this.clientTick;
   }

   /**
    * State 2 is treated as the dash and states 0 and 1 as pending; a finished entity counts as
    * neither.
    */
   private static boolean isDashing(ChidoriEntity chidori) {
      return chidori != null
              && chidori.getState() == 2
              && !chidori.isFinished();
   }

   private static boolean isPendingState(ChidoriEntity chidori) {
      if (chidori == null || chidori.isFinished()) {
         return false;
      }
      int state = chidori.getState();
      return state == 0 || state == 1;
   }

   /**
    * Clears the stored input, sets motion to the zero vector, zeroes a set of float fields and
    * copies field_70141_P into field_70140_Q. It runs at both tick phases and from prime.
    */
   private static void suppressLocalTranslation(ClientPlayerEntity player) {
      if (player.field_71158_b != null) {
         clearMovementInput(player.field_71158_b);
      }
      player.func_213317_d(Vector3d.field_186680_a);
      player.field_191988_bg = 0.0F;
      player.field_70702_br = 0.0F;
      player.field_70701_bs = 0.0F;
      player.field_70721_aZ = 0.0F;
      player.field_184618_aE = 0.0F;
      player.field_71109_bG = 0.0F;
      player.field_71107_bF = 0.0F;
      player.field_70140_Q = player.field_70141_P;
   }

   /**
    * Zeroes both axis values and all six boolean flags of the given input.
    */
   private static void clearMovementInput(MovementInput input) {
      input.field_192832_b = 0.0F;
      input.field_78902_a = 0.0F;
      input.field_187255_c = false;
      input.field_187256_d = false;
      input.field_187257_e = false;
      input.field_187258_f = false;
      input.field_78901_c = false;
      input.field_228350_h_ = false;
   }

   private static boolean isFinite(Vector3d vector) {
      return vector != null
              && Double.isFinite(vector.field_72450_a)
              && Double.isFinite(vector.field_72448_b)
              && Double.isFinite(vector.field_72449_c);
   }
}
