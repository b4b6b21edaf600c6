/*
 * Redirects presses of the inventory key binding to open a nearby armor forge and keeps a prompt
 * string for the forge currently targeted. The key and mouse handlers check that the binding
 * matches the input. handleBindingEvent then resolves a forge root, sends
 * ArmorForgeNetwork.sendOpen and raises suppressUntilRelease so the rest of that press is
 * consumed. Each tick call clears that flag once the input is physically up and re-resolves the
 * target periodically while field_71462_r is null. All state is static and shared between the
 * handlers and tick, and clear resets it together with ArmorForgeClientState.
 */
package net.mcreator.iceeramen.client.blacksmithing;

import java.util.Locale;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.blacksmithing.ArmorForgeFootprint;
import net.mcreator.iceeramen.systems.blacksmithing.ArmorForgeNetwork;
import net.mcreator.iceeramen.systems.blacksmithing.ArmorForgeStructureService;
import net.mcreator.iceeramen.systems.blacksmithing.ArmorForgeTileEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.client.util.InputMappings;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.glfw.GLFW;

@OnlyIn(Dist.CLIENT)
public final class ArmorForgeClientInteraction {
	/**
	 * While field_71462_r is null, tick re-resolves the target on every fifth call, so the prompt
	 * can trail the player's movement by up to five calls.
	 */
	private static final int TARGET_REFRESH_TICKS = 5;
	/**
	 * Block-offset limits from the player's position for the fallback scan: 8 on x and z, 6 on y.
	 * A forge 9 blocks away on x is ignored even if visible.
	 */
	private static final int ROOT_SCAN_HORIZONTAL = 8;
	private static final int ROOT_SCAN_VERTICAL = 6;

	private static BlockPos targetRoot;
	private static String promptText = "";
	private static int refreshTicks;
	/**
	 * Set when a press opened a forge. While it is true, the binding's events and tick's return
	 * value report the input as consumed.
	 */
	private static boolean suppressUntilRelease;

	private ArmorForgeClientInteraction() {
	}

	public static boolean handleInventoryKeyEvent(Minecraft minecraft, int key, int action) {
		if (!validInputContext(minecraft)) {
			return false;
		}
		KeyBinding inventory = minecraft.field_71474_y.field_151445_Q;
		if (!inventory.isActiveAndMatches(InputMappings.Type.KEYSYM.func_197944_a(key))) {
			return false;
		}
		return handleBindingEvent(minecraft, inventory, action);
	}

	public static boolean handleInventoryMouseEvent(Minecraft minecraft, int button, int action) {
		if (!validInputContext(minecraft)) {
			return false;
		}
		KeyBinding inventory = minecraft.field_71474_y.field_151445_Q;
		if (!inventory.isActiveAndMatches(InputMappings.Type.MOUSE.func_197944_a(button))) {
			return false;
		}
		return handleBindingEvent(minecraft, inventory, action);
	}

	private static boolean handleBindingEvent(Minecraft minecraft, KeyBinding inventory, int action) {
		// Action 0 consumes the event only if this press opened a forge, then resets the flag.
		// Action 2 keeps consuming events for that same press. Only action 1, with field_71462_r
		// null, may start a new open.
		if (action == 0) {
			boolean consumed = suppressUntilRelease;
			suppressUntilRelease = false;
			return consumed;
		}
		if (action == 2) {
			return suppressUntilRelease;
		}
		if (action != 1 || minecraft.field_71462_r != null) {
			return false;
		}
		BlockPos root = resolveTarget(minecraft);
		if (root == null) {
			return false;
		}
		targetRoot = root;
		// The flag is set and the binding cleared before the request is sent, so clicks queued by
		// this press cannot also run the binding's normal action.
		suppressUntilRelease = true;
		clearBinding(inventory);
		ArmorForgeNetwork.sendOpen(root);
		return true;
	}

	public static boolean tick(Minecraft minecraft) {
		if (!validInputContext(minecraft) || minecraft.field_71439_g == null) {
			clear();
			return false;
		}
		KeyBinding inventory = minecraft.field_71474_y.field_151445_Q;
		// Checking the physical input state means a missed release event cannot leave the binding
		// suppressed indefinitely.
		if (suppressUntilRelease && !isPhysicallyDown(minecraft, inventory)) {
			suppressUntilRelease = false;
		}
		if (minecraft.field_71462_r == null) {
			if (++refreshTicks >= TARGET_REFRESH_TICKS) {
				refreshTicks = 0;
				targetRoot = resolveTarget(minecraft);
				// The key name is uppercased; with the binding on E the prompt reads "[E] Use
				// Armor Forge".
				promptText = targetRoot == null ? "" : "[" + keyName(inventory) + "] Use Armor Forge";
			}
		} else {
			targetRoot = null;
			promptText = "";
		}
		return suppressUntilRelease;
	}

	public static String getPromptText() {
		return promptText;
	}

	public static void clear() {
		targetRoot = null;
		promptText = "";
		refreshTicks = 0;
		suppressUntilRelease = false;
		ArmorForgeClientState.clear();
	}

	@Nullable
	private static BlockPos resolveTarget(Minecraft minecraft) {
		if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71441_e == null) {
			return null;
		}
		BlockPos direct = directTarget(minecraft);
		if (direct != null && isUsable(minecraft, direct)) {
			return direct;
		}

		BlockPos best = null;
		double bestDistance = Double.POSITIVE_INFINITY;
		BlockPos center = minecraft.field_71439_g.func_233580_cy_();
		for (TileEntity loaded : minecraft.field_71441_e.field_147482_g) {
			if (!(loaded instanceof ArmorForgeTileEntity)) {
				continue;
			}
			BlockPos candidate = loaded.func_174877_v();
			if (Math.abs(candidate.func_177958_n() - center.func_177958_n()) > ROOT_SCAN_HORIZONTAL
					|| Math.abs(candidate.func_177956_o() - center.func_177956_o()) > ROOT_SCAN_VERTICAL
					|| Math.abs(candidate.func_177952_p() - center.func_177952_p()) > ROOT_SCAN_HORIZONTAL
					|| !isUsable(minecraft, candidate)) {
				continue;
			}
			AxisAlignedBB bounds = ArmorForgeStructureService.interactionBounds(minecraft.field_71441_e, candidate);
			double distance = bounds == null ? Double.POSITIVE_INFINITY
					: squaredDistance(bounds, minecraft.field_71439_g.func_174824_e(1.0F));
			if (distance < bestDistance || distance == bestDistance
					&& (best == null || candidate.func_218275_a() < best.func_218275_a())) {
				bestDistance = distance;
				best = candidate.func_185334_h();
			}
		}
		return best;
	}

	@Nullable
	private static BlockPos directTarget(Minecraft minecraft) {
		RayTraceResult rawHit = minecraft.field_71476_x;
		if (!(rawHit instanceof BlockRayTraceResult) || rawHit.func_216346_c() != RayTraceResult.Type.BLOCK) {
			return null;
		}
		return ArmorForgeStructureService.resolveRoot(minecraft.field_71441_e, ((BlockRayTraceResult) rawHit).func_216350_a());
	}

	/**
	 * Requires canInteract and then a line of sight. A collider ray from the eye to the nearest
	 * point of the render bounds must either miss or hit a block that resolves to this same root.
	 * When the eye is within 0.01 blocks of the bounds, a squared distance under 0.0001, no ray is
	 * cast.
	 */
	private static boolean isUsable(Minecraft minecraft, BlockPos root) {
		if (!ArmorForgeStructureService.canInteract(minecraft.field_71439_g, root)) {
			return false;
		}
		AxisAlignedBB visible = ArmorForgeFootprint.renderBounds(root,
				ArmorForgeStructureService.getFacing(minecraft.field_71441_e, root));
		Vector3d eye = minecraft.field_71439_g.func_174824_e(1.0F);
		Vector3d nearest = closestPoint(visible, eye);
		if (eye.func_72436_e(nearest) < 0.0001D) {
			return true;
		}
		BlockRayTraceResult hit = minecraft.field_71441_e.func_217299_a(new RayTraceContext(
				eye,
				nearest,
				RayTraceContext.BlockMode.COLLIDER,
				RayTraceContext.FluidMode.NONE,
				minecraft.field_71439_g));
		if (hit.func_216346_c() == RayTraceResult.Type.MISS) {
			return true;
		}
		BlockPos hitRoot = ArmorForgeStructureService.resolveRoot(minecraft.field_71441_e, hit.func_216350_a());
		return root.equals(hitRoot);
	}

	/**
	 * Clamps each axis into the box. For example, eye (5, 2, 0) against bounds x 0–2, y 0–3, z 0–1
	 * gives (2, 2, 0).
	 */
	private static Vector3d closestPoint(AxisAlignedBB bounds, Vector3d point) {
		return new Vector3d(
				clamp(point.field_72450_a, bounds.field_72340_a, bounds.field_72336_d),
				clamp(point.field_72448_b, bounds.field_72338_b, bounds.field_72337_e),
				clamp(point.field_72449_c, bounds.field_72339_c, bounds.field_72334_f));
	}

	private static double squaredDistance(AxisAlignedBB bounds, Vector3d point) {
		return point.func_72436_e(closestPoint(bounds, point));
	}

	private static double clamp(double value, double minimum, double maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}

	private static boolean validInputContext(Minecraft minecraft) {
		return minecraft != null && minecraft.field_71439_g != null && minecraft.field_71441_e != null
				&& minecraft.field_71474_y != null && minecraft.field_71474_y.field_151445_Q != null;
	}

	private static void clearBinding(KeyBinding binding) {
		binding.func_225593_a_(false);
		while (binding.func_151468_f()) {
			// Consume queued clicks from this press so the inventory does not open as well.
		}
	}

	/**
	 * Reads the window directly for keyboard and mouse inputs, so the answer reflects the device
	 * rather than the binding's own state. Other input types fall back to func_151470_d.
	 */
	private static boolean isPhysicallyDown(Minecraft minecraft, KeyBinding binding) {
		InputMappings.Input input = binding.getKey();
		long window = minecraft.func_228018_at_().func_198092_i();
		if (input.func_197938_b() == InputMappings.Type.KEYSYM) {
			return InputMappings.func_216506_a(window, input.func_197937_c());
		}
		if (input.func_197938_b() == InputMappings.Type.MOUSE) {
			return GLFW.glfwGetMouseButton(window, input.func_197937_c()) == GLFW.GLFW_PRESS;
		}
		return binding.func_151470_d();
	}

	private static String keyName(KeyBinding binding) {
		// Locale.ROOT keeps locale-specific casing rules from changing the prompt text.
		return binding.getKey().func_237520_d_().getString().toUpperCase(Locale.ROOT);
	}
}
