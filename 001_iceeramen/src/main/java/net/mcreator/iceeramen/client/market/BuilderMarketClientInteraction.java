/*
 * Lets the inventory key open a builder market for the merchant the player is looking at, in place
 * of the vanilla inventory. On each call, tick ray-casts from the eye to pick a targeted merchant
 * and builds the on-screen prompt. Key and mouse events share handleInventoryInput. On a
 * qualifying press it sends an open request and latches the pressed input. The static latch
 * (suppressUntilRelease, heldInput) is shared by the event path and tick. It swallows that input
 * until a release event or a tick poll sees it released, so the inventory binding never fires from
 * the same press.
 */
package net.mcreator.iceeramen.client.market;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.market.BuilderMarketNetwork;
import net.mcreator.iceeramen.systems.market.BuilderMerchantEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.client.util.InputMappings;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.lwjgl.glfw.GLFW;

@OnlyIn(Dist.CLIENT) public final class BuilderMarketClientInteraction {
 /**
  * MAX_DISTANCE_SQ is 25, reach 5 squared, because it is compared with squared distances;
  * targetEntityId of -1 means no merchant targeted.
  */
 private static final double MAX_DISTANCE_SQ=5.0D*5.0D; private static int targetEntityId=-1; private static String promptText=""; private static boolean suppressUntilRelease; private static InputMappings.Input heldInput;
 private BuilderMarketClientInteraction() {}

 /**
  * Converts the raw key code into an input and uses the shared path; a true result means the event
  * was consumed.
  */
 public static boolean handleInventoryKeyEvent(Minecraft minecraft,int key,int action){return handleInventoryInput(minecraft,InputMappings.Type.KEYSYM.func_197944_a(key),action);} 
 public static boolean handleInventoryMouseEvent(Minecraft minecraft,int button,int action){return handleInventoryInput(minecraft,InputMappings.Type.MOUSE.func_197944_a(button),action);} 
 /**
  * With no player, world, options or inventory binding, the latch is dropped and false lets the
  * event pass through untouched.
  */
 private static boolean handleInventoryInput(Minecraft minecraft,InputMappings.Input input,int action){
  if(!validInputContext(minecraft)){clearInputLatch();return false;}
  KeyBinding inventory=minecraft.field_71474_y.field_151445_Q;
  // While the key that opened the market is still held, swallow it so the vanilla inventory does not open.
  if(suppressUntilRelease&&input.equals(heldInput)){clearBinding(inventory);if(action==GLFW.GLFW_RELEASE)clearInputLatch();return true;}
  // The direct key comparison still catches the bound key when the context-aware match rejects it.
  boolean matches=inventory.isActiveAndMatches(input)||input.equals(inventory.getKey());
  // Only a fresh press with no screen open and not sneaking qualifies. With no merchant in view it
  // returns false, so the vanilla inventory opens as usual.
  if(matches&&action==GLFW.GLFW_PRESS&&minecraft.field_71462_r==null&&!isSneaking(minecraft)){BuilderMerchantEntity target=resolveTarget(minecraft);if(target==null)return false;targetEntityId=target.func_145782_y();suppressUntilRelease=true;heldInput=input;clearBinding(inventory);BuilderMarketNetwork.sendOpen(targetEntityId);return true;}
  return false;
 }

 /**
  * Returns whether a press is still being suppressed.
  */
 public static boolean tick(Minecraft minecraft){
  if(!validInputContext(minecraft)){clear();return false;}
  KeyBinding inventory=minecraft.field_71474_y.field_151445_Q;
  // Polling the physical key clears the latch even when no release event reaches the handler;
  // while still held, the binding keeps being drained.
  if(suppressUntilRelease){if(!isPhysicalInputDown(minecraft,heldInput))clearInputLatch();else clearBinding(inventory);} 
  // An open screen or sneaking hides the prompt and target, but the latch state is still reported.
  if(minecraft.field_71462_r!=null||isSneaking(minecraft)){targetEntityId=-1;promptText="";return suppressUntilRelease;}
  // With the binding on a key named e, the prompt reads "[E] Open Builder Market".
  BuilderMerchantEntity target=resolveTarget(minecraft);targetEntityId=target==null?-1:target.func_145782_y();promptText=target==null?"":"["+keyName(inventory)+"] Open Builder Market";
  return suppressUntilRelease;
 }
 public static String getPromptText(){return promptText;}
 public static int getTargetEntityId(){return targetEntityId;}
 /**
  * Also wipes the shared session state in BuilderMarketClientState.
  */
 public static void clear(){targetEntityId=-1;promptText="";clearInputLatch();BuilderMarketClientState.clear();}
 private static void clearInputLatch(){suppressUntilRelease=false;heldInput=null;}
 /**
  * Mouse buttons and keys need different GLFW queries; a null latch counts as released.
  */
 private static boolean isPhysicalInputDown(Minecraft minecraft,InputMappings.Input input){if(input==null)return false;long window=minecraft.func_228018_at_().func_198092_i();if(input.func_197938_b()==InputMappings.Type.MOUSE)return GLFW.glfwGetMouseButton(window,input.func_197937_c())==GLFW.GLFW_PRESS;return InputMappings.func_216506_a(window,input.func_197937_c());}

 // Finds the merchant under the crosshair: nearest entity hit before any block, within reach and in line of sight.
 @Nullable private static BuilderMerchantEntity resolveTarget(Minecraft minecraft){
  // A near-zero look vector yields no target. The ray is scaled to 5, matching the reach limit.
  if(!validInputContext(minecraft))return null; Vector3d eye=minecraft.field_71439_g.func_174824_e(1.0F); Vector3d look=minecraft.field_71439_g.func_70040_Z(); if(look.func_189985_c()<1.0E-6D)return null; Vector3d ray=look.func_72432_b().func_186678_a(5.0D); Vector3d end=eye.func_178787_e(ray);
  // Entities farther than the first block hit are hidden; with no block hit the limit is the full
  // ray, 25 squared. The search box sweeps the player's box along the ray and grows it by 1.
  BlockRayTraceResult blockHit=minecraft.field_71441_e.func_217299_a(new RayTraceContext(eye,end,RayTraceContext.BlockMode.COLLIDER,RayTraceContext.FluidMode.NONE,minecraft.field_71439_g)); double visibleDistanceSq=blockHit.func_216346_c()==RayTraceResult.Type.MISS?eye.func_72436_e(end):eye.func_72436_e(blockHit.func_216347_e()); AxisAlignedBB search=minecraft.field_71439_g.func_174813_aQ().func_216361_a(ray).func_186662_g(1.0D);
  // Spectators and non-collidable entities are skipped, and boxes grow by 0.1 to forgive slightly
  // off aim. If the nearest hit is not a live merchant within 5 blocks and in sight, the result is
  // null even when a merchant stands behind it.
  List<Entity> candidates=minecraft.field_71441_e.func_175674_a(minecraft.field_71439_g,search,entity->!entity.func_175149_v()&&entity.func_70067_L()); List<AxisAlignedBB> bounds=new ArrayList<>(candidates.size()); for(Entity candidate:candidates)bounds.add(candidate.func_174813_aQ().func_186662_g(0.1D)); int nearest=nearestBoundsIndex(eye,end,visibleDistanceSq,bounds); if(nearest<0)return null; Entity entity=candidates.get(nearest); return entity instanceof BuilderMerchantEntity&&entity.func_70089_S()&&!entity.field_70128_L&&!(minecraft.field_71439_g.func_70068_e(entity)>MAX_DISTANCE_SQ)&&minecraft.field_71439_g.func_70685_l(entity)?(BuilderMerchantEntity)entity:null;
 }
 /**
  * Returns the index of the closest box the eye-to-end segment enters, or -1. An eye already
  * inside a box counts as distance 0. With visibleDistanceSq 9 and hits at squared distances 4 and
  * 16, the first index wins and 16 is ignored. Because of <=, equal distances go to the later
  * index.
  */
 static int nearestBoundsIndex(Vector3d eye,Vector3d end,double visibleDistanceSq,List<AxisAlignedBB> candidates){
  int nearest=-1; double nearestDistanceSq=visibleDistanceSq; for(int index=0;index<candidates.size();index++){AxisAlignedBB bounds=candidates.get(index);Optional<Vector3d> intersection=bounds.func_72318_a(eye)?Optional.of(eye):bounds.func_216365_b(eye,end);if(!intersection.isPresent())continue;double distanceSq=eye.func_72436_e(intersection.get());if(distanceSq<=nearestDistanceSq){nearestDistanceSq=distanceSq;nearest=index;}} return nearest;
 }
 /**
  * A missing sneak binding counts as not sneaking.
  */
 private static boolean isSneaking(Minecraft minecraft){return minecraft.field_71474_y.field_228046_af_!=null&&minecraft.field_71474_y.field_228046_af_.func_151470_d();}
 private static boolean validInputContext(Minecraft minecraft){return minecraft!=null&&minecraft.field_71439_g!=null&&minecraft.field_71441_e!=null&&minecraft.field_71474_y!=null&&minecraft.field_71474_y.field_151445_Q!=null;}
 // Releases the binding and drains any queued presses.
 private static void clearBinding(KeyBinding binding){binding.func_225593_a_(false);while(binding.func_151468_f()){}}
 /**
  * Locale.ROOT keeps the uppercase key name independent of the user's locale.
  */
 private static String keyName(KeyBinding binding){return binding.getKey().func_237520_d_().getString().toUpperCase(Locale.ROOT);}
}
