/*
 * Shows a prompt and opens the Builder Market when the inventory binding is pressed while the
 * player looks at a BuilderMerchantEntity. tick recomputes the targeted entity id and prompt text
 * by casting a 5-block ray from the eye and taking the nearest collidable entity box that lies
 * before any block hit. Key and mouse events both go through handleInventoryInput, which on a
 * press over a merchant sends the open request through BuilderMarketNetwork and latches that
 * input. While latched, the inventory binding is kept unpressed; a release event, or a tick that
 * finds the input physically up, ends the latch. All state is static and shared by these calls.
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

@OnlyIn(Dist.CLIENT)
public final class BuilderMarketClientInteraction {

	/**
	 * Compared with the squared player-to-entity distance, so no square root is needed; 25 is 5
	 * squared, matching the ray length in resolveTarget.
	 */
	private static final double MAX_DISTANCE_SQ = 25.0D; // 5 blocks
	/**
	 * -1 means no merchant is targeted.
	 */
	private static int targetEntityId = -1;
	private static String promptText = "";
	private static boolean suppressUntilRelease;
	private static InputMappings.Input heldInput;

	private BuilderMarketClientInteraction() {
	}

	public static boolean handleInventoryKeyEvent(Minecraft minecraft, int key, int action) {
		return handleInventoryInput(minecraft, InputMappings.Type.KEYSYM.func_197944_a(key), action);
	}

	public static boolean handleInventoryMouseEvent(Minecraft minecraft, int button, int action) {
		return handleInventoryInput(minecraft, InputMappings.Type.MOUSE.func_197944_a(button), action);
	}

	/**
	 * Returns true when the input is consumed. A repeat event (action 2) of the latched input is
	 * also consumed and keeps the latch; only a release (action 0) ends it.
	 */
	private static boolean handleInventoryInput(Minecraft minecraft, InputMappings.Input input, int action) {
		if (!validInputContext(minecraft)) {
			clearInputLatch();
			return false;
		}
		KeyBinding inventory = minecraft.field_71474_y.field_151445_Q;
		if (suppressUntilRelease && input.equals(heldInput)) {
			clearBinding(inventory);
			if (action == 0) {
				clearInputLatch();
			}
			return true;
		}
		boolean matches = inventory.isActiveAndMatches(input) || input.equals(inventory.getKey());
		if (matches && action == 1 && minecraft.field_71462_r == null && !isSneaking(minecraft)) {
			BuilderMerchantEntity target = resolveTarget(minecraft);
			// Returning false lets the press act as the normal inventory key.
			if (target == null) {
				return false;
			}
			targetEntityId = target.func_145782_y();
			suppressUntilRelease = true;
			heldInput = input;
			// Cleared before sending so this same press is not also read as an inventory press.
			clearBinding(inventory);
			BuilderMarketNetwork.sendOpen(targetEntityId);
			return true;
		}
		return false;
	}

	/**
	 * Returns whether the input is still latched. An invalid context clears everything, including
	 * BuilderMarketClientState.
	 */
	public static boolean tick(Minecraft minecraft) {
		if (!validInputContext(minecraft)) {
			clear();
			return false;
		}
		KeyBinding inventory = minecraft.field_71474_y.field_151445_Q;
		if (suppressUntilRelease) {
			// Polling ends the latch even if no release event reaches handleInventoryInput; while
			// the input is held, the binding is re-cleared each tick.
			if (!isPhysicalInputDown(minecraft, heldInput)) {
				clearInputLatch();
			} else {
				clearBinding(inventory);
			}
		}
		if (minecraft.field_71462_r == null && !isSneaking(minecraft)) {
			BuilderMerchantEntity target = resolveTarget(minecraft);
			targetEntityId = target == null ? -1 : target.func_145782_y();
			// Example: with a binding whose name reads "e", the prompt is "[E] Open Builder
			// Market".
			promptText = target == null ? "" : "[" + keyName(inventory) + "] Open Builder Market";
		} else {
			targetEntityId = -1;
			promptText = "";
		}
		return suppressUntilRelease;
	}

	public static String getPromptText() {
		return promptText;
	}

	public static int getTargetEntityId() {
		return targetEntityId;
	}

	public static void clear() {
		targetEntityId = -1;
		promptText = "";
		clearInputLatch();
		BuilderMarketClientState.clear();
	}

	private static void clearInputLatch() {
		suppressUntilRelease = false;
		heldInput = null;
	}

	private static boolean isPhysicalInputDown(Minecraft minecraft, InputMappings.Input input) {
		if (input == null) {
			return false;
		}
		long window = minecraft.func_228018_at_().func_198092_i();
		if (input.func_197938_b() == InputMappings.Type.MOUSE) {
			return GLFW.glfwGetMouseButton(window, input.func_197937_c()) == GLFW.GLFW_PRESS;
		}
		return InputMappings.func_216506_a(window, input.func_197937_c());
	}

	@Nullable
	private static BuilderMerchantEntity resolveTarget(Minecraft minecraft) {
		if (!validInputContext(minecraft)) {
			return null;
		}
		Vector3d eye = minecraft.field_71439_g.func_174824_e(1.0F);
		Vector3d look = minecraft.field_71439_g.func_70040_Z();
		// A near-zero look vector cannot be normalized, so no ray is cast.
		if (look.func_189985_c() < 1.0E-6D) {
			return null;
		}

		Vector3d ray = look.func_72432_b().func_186678_a(5.0D);
		Vector3d end = eye.func_178787_e(ray);
		BlockRayTraceResult blockHit = minecraft.field_71441_e.func_217299_a(new RayTraceContext(eye, end,
				RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, minecraft.field_71439_g));
		// Caps entity hits at the first block hit so merchants behind walls are not targeted.
		// Example: a block 3 blocks away gives 9, so an entity box first met 4 blocks away (16) is
		// rejected.
		double visibleDistanceSq = blockHit.func_216346_c() == RayTraceResult.Type.MISS ? eye.func_72436_e(end)
				: eye.func_72436_e(blockHit.func_216347_e());
		// The player box stretched along the ray and grown by 1 covers every entity the ray could
		// reach.
		AxisAlignedBB search = minecraft.field_71439_g.func_174813_aQ()
				.func_216361_a(ray)
				.func_186662_g(1.0D);
		List<Entity> candidates = minecraft.field_71441_e.func_175674_a(minecraft.field_71439_g, search,
				entity -> !entity.func_175149_v() && entity.func_70067_L());
		List<AxisAlignedBB> bounds = new ArrayList<>(candidates.size());
		for (Entity candidate : candidates) {
			bounds.add(candidate.func_174813_aQ().func_186662_g(0.1D));
		}
		int nearest = nearestBoundsIndex(eye, end, visibleDistanceSq, bounds);
		if (nearest < 0) {
			return null;
		}
		Entity entity = candidates.get(nearest);
		// Only the nearest box counts, so another entity in front of the merchant blocks
		// targeting.
		if (!(entity instanceof BuilderMerchantEntity) || !entity.func_70089_S() || entity.field_70128_L
				|| minecraft.field_71439_g.func_70068_e(entity) > MAX_DISTANCE_SQ) {
			return null;
		}
		return (BuilderMerchantEntity) entity;
	}

	/**
	 * Returns -1 when no box is hit within visibleDistanceSq. An eye inside a box counts as
	 * distance 0, and since the test is <=, the later index wins a tie.
	 */
	static int nearestBoundsIndex(Vector3d eye, Vector3d end, double visibleDistanceSq, List<AxisAlignedBB> candidates) {
		int nearest = -1;
		double nearestDistanceSq = visibleDistanceSq;
		for (int index = 0; index < candidates.size(); index++) {
			AxisAlignedBB bounds = candidates.get(index);
			Optional<Vector3d> intersection = bounds.func_72318_a(eye) ? Optional.of(eye)
					: bounds.func_216365_b(eye, end);
			if (intersection.isPresent()) {
				double distanceSq = eye.func_72436_e(intersection.get());
				if (distanceSq <= nearestDistanceSq) {
					nearestDistanceSq = distanceSq;
					nearest = index;
				}
			}
		}
		return nearest;
	}

	private static boolean isSneaking(Minecraft minecraft) {
		return minecraft.field_71474_y.field_228046_af_ != null && minecraft.field_71474_y.field_228046_af_.func_151470_d();
	}

	private static boolean validInputContext(Minecraft minecraft) {
		return minecraft != null && minecraft.field_71439_g != null && minecraft.field_71441_e != null
				&& minecraft.field_71474_y != null && minecraft.field_71474_y.field_151445_Q != null;
	}

	private static void clearBinding(KeyBinding binding) {
		binding.func_225593_a_(false);
		while (binding.func_151468_f()) {
			// Drain queued physical presses consumed by this interaction.
		}
	}

	private static String keyName(KeyBinding binding) {
		// Locale.ROOT keeps the upper-casing independent of the system locale.
		return binding.getKey().func_237520_d_().getString().toUpperCase(Locale.ROOT);
	}
}
