/*
 * Keeps a short window, opened by accept, in which a left-click fires the air palm, and draws wind
 * particles at the player's palm while the window is open. The END-phase tick handler counts the
 * window down and emits the cue on each tick it stays armed. handleM1, reached through
 * M1JutsuClientInputRouter, sends an AirPalmM1C2SPacket with a wrapping sequence number only while
 * both counters are positive.
 */
package net.mcreator.iceeramen.client.input;

import java.util.Random;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.particle.WindAirRopeParticle;
import net.mcreator.iceeramen.particle.WindAirSmokeParticle;
import net.mcreator.iceeramen.systems.jutsu.HyugaAirPalmInputNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.HandSide;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

@OnlyIn(Dist.CLIENT)
public final class HyugaAirPalmClientInputHandler {
 private static final HyugaAirPalmClientInputHandler INSTANCE = new HyugaAirPalmClientInputHandler();
 private static final int MAX_INPUT_SEQUENCE = 1000000000;

 private int shotsRemaining;
 private int ticksRemaining;
 private int nextInputSequence = 1;
 private boolean registered;

 private HyugaAirPalmClientInputHandler() {
 }

 public static void register() {
  INSTANCE.registerInternal();
 }

 public static void accept(int shots, int ticks) {
  INSTANCE.acceptInternal(shots, ticks);
 }

 private void registerInternal() {
  if (registered) {
   return;
  }
  MinecraftForge.EVENT_BUS.register(this);
  M1JutsuClientInputRouter.register();
  registered = true;
 }

 private void acceptInternal(int shots, int ticks) {
  shotsRemaining = Math.max(0, shots);
  // Non-positive shots zero the tick count too, so accept(0, 40) or accept(-2, 5) leave the
  // handler disarmed, while accept(3, 40) arms it.
  ticksRemaining = shotsRemaining <= 0 ? 0 : Math.max(0, ticks);
 }

 private boolean isArmed() {
  return shotsRemaining > 0 && ticksRemaining > 0;
 }

 private void tick() {
  if (ticksRemaining > 0) {
   ticksRemaining--;
  }
  // Once ticks reach zero, the shots are cleared. Because tick() runs before the armed check,
  // accept(3, 40) draws cues on 39 ticks and is disarmed on the 40th.
  if (ticksRemaining <= 0) {
   shotsRemaining = 0;
  }
 }

 static M1JutsuClientInputRouter.DispatchResult handleM1(Minecraft minecraft) {
  // Clicks leave both counters as they are; only accept and tick change them.
  if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71441_e == null || minecraft.field_71462_r != null || !INSTANCE.isArmed()) {
   return M1JutsuClientInputRouter.DispatchResult.PASS;
  }

  IceeramenMod.PACKET_HANDLER.sendToServer(new HyugaAirPalmInputNetwork.AirPalmM1C2SPacket(INSTANCE.takeInputSequence()));
  return M1JutsuClientInputRouter.DispatchResult.ACTIVATED;
 }

 private int takeInputSequence() {
  int sequence = nextInputSequence;
  nextInputSequence = sequence >= MAX_INPUT_SEQUENCE ? 1 : sequence + 1;
  return sequence;
 }

 @SubscribeEvent
 public void onClientTick(TickEvent.ClientTickEvent event) {
  if (event.phase != TickEvent.Phase.END) {
   return;
  }

  tick();
  if (!isArmed()) {
   return;
  }

  Minecraft minecraft = Minecraft.func_71410_x();
  if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71441_e == null || minecraft.field_71462_r != null) {
   return;
  }

  emitPalmCue(minecraft.field_71439_g);
 }

 private static void emitPalmCue(PlayerEntity player) {
  Vector3d look = safeNormalize(player.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
  // right takes two of look's components, one of them negated, with the middle set to zero. up is
  // right crossed with look, and each falls back to a fixed axis when it comes out near zero.
  Vector3d right = safeNormalize(new Vector3d(-look.field_72449_c, 0.0D, look.field_72450_a), new Vector3d(1.0D, 0.0D, 0.0D));
  Vector3d up = safeNormalize(right.func_72431_c(look), new Vector3d(0.0D, 1.0D, 0.0D));
  double handSide = player.func_184591_cq() == HandSide.LEFT ? -1.0D : 1.0D;
  // The palm point starts at func_174824_e(1.0F) and moves 0.58 along look, 0.32 sideways
  // (mirrored when func_184591_cq() is HandSide.LEFT) and 0.22 against up.
  Vector3d palm = player.func_174824_e(1.0F)
   .func_178787_e(look.func_186678_a(0.58D))
   .func_178787_e(right.func_186678_a(0.32D * handSide))
   .func_178788_d(up.func_186678_a(0.22D));

  Random random = player.func_70681_au();
  // One smoke puff is drawn per tick, and two when field_70173_aa is a multiple of 8.
  int burst = player.field_70173_aa % 8 == 0 ? 2 : 1;
  for (int i = 0; i < burst; i++) {
   double angle = random.nextDouble() * Math.PI * 2.0D;
   // Each puff sits on a ring 0.045 to 0.16 from the palm point, up to 0.08 further along look. It
   // drifts forward at 0.035 to 0.07 with a slight outward push.
   double radius = 0.045D + random.nextDouble() * 0.115D;
   Vector3d radial = right.func_186678_a(Math.cos(angle) * radius)
    .func_178787_e(up.func_186678_a(Math.sin(angle) * radius));
   Vector3d pos = palm.func_178787_e(radial).func_178787_e(look.func_186678_a(random.nextDouble() * 0.08D));
   Vector3d motion = look.func_186678_a(0.035D + random.nextDouble() * 0.035D)
    .func_178787_e(radial.func_186678_a(0.05D));
   // alpha ranges from 42 to 75 and fills the top byte of the colour, so 42 gives 0x2ABDEEFF.
   int alpha = 42 + random.nextInt(34);
   player.field_70170_p.func_195594_a(
    WindAirSmokeParticle.smoke(0xBDEEFF | (alpha << 24), 0.06F + random.nextFloat() * 0.08F, 5 + random.nextInt(4), 230, 0.0F),
    pos.field_72450_a,
    pos.field_72448_b,
    pos.field_72449_c,
    motion.field_72450_a,
    motion.field_72448_b,
    motion.field_72449_c
   );
  }

  if (player.field_70173_aa % 3 == 0) {
   // Every third count adds a rope particle on an ellipse 0.13 by 0.10 around the palm. Its angle
   // advances 0.82 radians per count plus up to 0.45 of jitter.
   double angle = player.field_70173_aa * 0.82D + random.nextDouble() * 0.45D;
   Vector3d radial = right.func_186678_a(Math.cos(angle) * 0.13D)
    .func_178787_e(up.func_186678_a(Math.sin(angle) * 0.10D));
   Vector3d pos = palm.func_178787_e(radial);
   Vector3d motion = look.func_186678_a(0.055D).func_178787_e(radial.func_186678_a(0.075D));
   player.field_70170_p.func_195594_a(
    WindAirRopeParticle.rope(0x5CDDFBFF, 0.04F + random.nextFloat() * 0.02F, 0.42F + random.nextFloat() * 0.38F, 5 + random.nextInt(3), 240, 0.0F),
    pos.field_72450_a,
    pos.field_72448_b,
    pos.field_72449_c,
    motion.field_72450_a,
    motion.field_72448_b,
    motion.field_72449_c
   );
  }
 }

 private static Vector3d safeNormalize(Vector3d vector, Vector3d fallback) {
  // A vector is used when func_189985_c() exceeds 1.0E-6. Otherwise the fallback is tried the same
  // way, and (0, 0, 1) is the last resort.
  if (vector != null && vector.func_189985_c() > 1.0E-6D) {
   return vector.func_72432_b();
  }
  if (fallback != null && !(fallback.func_189985_c() <= 1.0E-6D)) {
   return fallback.func_72432_b();
  }
  return new Vector3d(0.0D, 0.0D, 1.0D);
 }
}
