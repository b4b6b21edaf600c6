/*
 * Queues pull snapshots from the server and applies them to the local player once per client tick,
 * moving the player horizontally toward a controller entity's center while the player is inside
 * its cylinder. accept filters packets and keeps the newest one per controller id. onClientTick
 * then passes each queued packet to applyPull and empties the queue. The queue belongs to the
 * player and world it was filled for, and all three are reset together whenever either the player
 * or the world changes.
 */
package net.mcreator.iceeramen.client.network;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.iceeramen.systems.jutsu.AmaterasuFlameControlMath;
import net.mcreator.iceeramen.systems.jutsu.AmaterasuFlameControlPullNetwork.PullS2CPacket;
import net.mcreator.iceeramen.systems.jutsu.AmaterasuFlameControlSystem.AmaterasuFlameControlEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class AmaterasuFlameControlPullClientHandler {
  /**
   * Keyed by controller entity id, so it holds at most one packet per controller; it is emptied
   * after every handled tick and on every reset.
   */
  private static final Map<Integer, PullS2CPacket> PENDING = new HashMap<Integer, PullS2CPacket>();
  /**
   * The player and world the queued packets belong to, compared by identity with the current ones
   * in both accept and onClientTick.
   */
  private static ClientPlayerEntity queuedPlayer;
  private static ClientWorld queuedWorld;

  /**
   * Largest allowed gap, in game ticks, between the local world time and the snapshot's server
   * tick.
   */
  private static final long MAX_SNAPSHOT_AGE_TICKS = 20L;

  private AmaterasuFlameControlPullClientHandler() {
  }

  public static void accept(PullS2CPacket message) {
    Minecraft minecraft = Minecraft.func_71410_x();
    // A changed player or world makes everything queued so far useless, so the queue is cleared
    // before the new pair is stored.
    if (minecraft.field_71439_g != queuedPlayer || minecraft.field_71441_e != queuedWorld) {
      clear();
      queuedPlayer = minecraft.field_71439_g;
      queuedWorld = minecraft.field_71441_e;
    }
    if (message == null || queuedPlayer == null || queuedWorld == null) {
      return;
    }
    // Packets for a controller that is missing locally, removed or carrying a different UUID are
    // dropped at once.
    if (findController(message, queuedWorld) == null) {
      return;
    }
    // Keep only the newest snapshot per controller until the next client tick.
    PullS2CPacket currentPacket = PENDING.get(message.getControllerId());
    // A packet with the same tick as the stored one is ignored, so the first arrival wins a tie.
    if (currentPacket == null || message.getServerTick() > currentPacket.getServerTick()) {
      PENDING.put(message.getControllerId(), message);
    }
  }

  @SubscribeEvent
  public static void onClientTick(TickEvent.ClientTickEvent event) {
    // Only the END phase is handled, so each queued packet is applied at most once per tick.
    if (event.phase != TickEvent.Phase.END) {
      return;
    }
    Minecraft minecraft = Minecraft.func_71410_x();
    // A missing, swapped or paused session drops the queue instead of keeping snapshots that would
    // go stale.
    if (minecraft.field_71439_g == null || minecraft.field_71441_e == null || minecraft.field_71439_g != queuedPlayer
        || minecraft.field_71441_e != queuedWorld || minecraft.func_147113_T()) {
      clear();
      return;
    }
    for (PullS2CPacket message : PENDING.values()) {
      applyPull(minecraft.field_71439_g, minecraft.field_71441_e, message);
    }
    // The queue is cleared after the loop rather than inside it, because changing the map while
    // iterating its values would throw.
    PENDING.clear();
  }

  private static void applyPull(ClientPlayerEntity player, ClientWorld world, PullS2CPacket message) {
    // The controller is looked up again because it may have been removed between receipt and this
    // tick.
    AmaterasuFlameControlEntity controller = findController(message, world);
    if (controller == null || controller.isVisualFadeActive()) {
      return;
    }
    if (!player.func_70089_S() || player.field_70128_L || player.func_175149_v() || !player.func_70104_M()) {
      return;
    }
    // Example: created at 1000, local time 1050 and snapshot tick 1025 are all within the 200-tick
    // lifetime, but 1050 and 1025 differ by 25, which is over the 20-tick limit, so nothing is
    // applied.
    long serverTick = world.func_82737_E();
    long createdAt = controller.getCreatedAt();
    // Both the local time and the snapshot must fall within the controller's lifetime and close to each other.
    if (createdAt < 0L || serverTick < createdAt
        || serverTick - createdAt >= 200L
        || message.getServerTick() < createdAt
        || message.getServerTick() - createdAt >= 200L
        || Math.abs(serverTick - message.getServerTick()) > MAX_SNAPSHOT_AGE_TICKS) {
      return;
    }
    Vector3d center = message.getCenter();
    // Formation scales both sizes, but only the radius has a lower bound of 0.12: formation 0.5
    // gives radius 3.75 and height 7.5, while formation 0.05 gives radius 0.9 and height 0.75.
    double currentRadius = 7.5D
        * MathHelper.func_151237_a(message.getFormation(), 0.12D, 1.0D);
    double currentHeight = 15.0D * message.getFormation();
    AxisAlignedBB playerBounds = player.func_174813_aQ();
    if (!AmaterasuFlameControlMath.isInsideCylinder(playerBounds, center, currentRadius, currentHeight)) {
      return;
    }

    Vector3d velocity = player.func_213322_ci();
    // The offset to the center leaves out height, so the pull is purely horizontal.
    Vector3d delta = new Vector3d(center.field_72450_a - player.func_226277_ct_(), 0.0D,
        center.field_72449_c - player.func_226281_cx_());
    Vector3d next = AmaterasuFlameControlMath.pullMotion(velocity, delta, currentRadius, player.func_233570_aj_(),
        message.getResistance());
    // An unchanged velocity needs no update, so the collision test is skipped.
    if (next == null || next.equals(velocity)) {
      return;
    }

    // Only apply the horizontal pull if the moved bounding box is free of collisions.
    AxisAlignedBB movedBounds = playerBounds.func_72317_d(next.field_72450_a, 0.0D, next.field_72449_c);
    // The test box is shifted only by the x and z of the new motion, but the player is given the
    // full vector.
    if (world.func_226665_a__(player, movedBounds)) {
      player.func_213317_d(next);
    }
  }

  /**
   * An entity id can be reused, so the entity is accepted only if it is a live controller whose
   * UUID matches the packet's.
   */
  private static AmaterasuFlameControlEntity findController(PullS2CPacket message, ClientWorld world) {
    Entity entity = world.func_73045_a(message.getControllerId());
    if (!(entity instanceof AmaterasuFlameControlEntity) || entity.field_70128_L) {
      return null;
    }
    return message.getControllerUuid().equals(entity.func_110124_au())
        ? (AmaterasuFlameControlEntity) entity
        : null;
  }

  /**
   * Setting player and world to null makes the next accept store the current pair again.
   */
  private static void clear() {
    PENDING.clear();
    queuedPlayer = null;
    queuedWorld = null;
  }
}
