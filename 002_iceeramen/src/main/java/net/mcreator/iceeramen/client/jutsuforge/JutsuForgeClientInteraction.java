/*
 * Decides which jutsu forge, if any, the player is targeting on the client, and turns a press of
 * the inventory binding into an open request for that forge instead of the inventory. Targeting
 * first trusts the forge structure under the crosshair. Otherwise it scans loaded jutsu and armor
 * forge tile entities near the player, picks the closest usable one, and accepts only a jutsu
 * winner, so a nearer armor forge hides a jutsu forge. tick refreshes the target and prompt every
 * few ticks and ends input suppression once the binding is let go. All state is static and shared
 * between the event handlers and tick.
 */
package net.mcreator.iceeramen.client.jutsuforge;

import java.util.Locale;

import javax.annotation.Nullable;

import org.lwjgl.glfw.GLFW;

import net.mcreator.iceeramen.systems.blacksmithing.ArmorForgeFootprint;
import net.mcreator.iceeramen.systems.blacksmithing.ArmorForgeStructureService;
import net.mcreator.iceeramen.systems.blacksmithing.ArmorForgeTileEntity;
import net.mcreator.iceeramen.systems.jutsuforge.JutsuForgeFootprint;
import net.mcreator.iceeramen.systems.jutsuforge.JutsuForgeNetwork;
import net.mcreator.iceeramen.systems.jutsuforge.JutsuForgeStructureService;
import net.mcreator.iceeramen.systems.jutsuforge.JutsuForgeTileEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.client.util.InputMappings;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.Direction;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.TranslationTextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class JutsuForgeClientInteraction {
	/**
	 * The scan runs on every fifth call to tick, not on every tick.
	 */
	private static final int TARGET_REFRESH_TICKS = 5;
	/**
	 * A root counts only within 8 blocks of the player's block on x and z and within 6 on y. A
	 * root 9 blocks away on x is skipped before any ray trace is done.
	 */
	private static final int ROOT_SCAN_HORIZONTAL = 8;
	private static final int ROOT_SCAN_VERTICAL = 6;

	private static BlockPos targetRoot;
	/**
	 * Stays empty while no jutsu forge is targeted or while a screen is open.
	 */
	private static String promptText = "";

	private static int refreshTicks;
	/**
	 * Set when a press opened a forge, so the repeat and release events of that same press are
	 * consumed and never reach the inventory.
	 */
	private static boolean suppressUntilRelease;

	private JutsuForgeClientInteraction() {
	}

	/** Handles a keyboard event that matches the inventory binding. */
	public static boolean handleInventoryKeyEvent(Minecraft minecraft, int key, int action) {
		if (!validInputContext(minecraft))
			return false;
		KeyBinding inventory = minecraft.field_71474_y.field_151445_Q;
		if (!inventory.isActiveAndMatches(InputMappings.Type.KEYSYM.func_197944_a(key)))
			return false;
		return handleBindingEvent(minecraft, inventory, action);
	}

	/** Handles a mouse button event that matches the inventory binding. */
	public static boolean handleInventoryMouseEvent(Minecraft minecraft, int button, int action) {
		if (!validInputContext(minecraft))
			return false;
		KeyBinding inventory = minecraft.field_71474_y.field_151445_Q;
		if (!inventory.isActiveAndMatches(InputMappings.Type.MOUSE.func_197944_a(button)))
			return false;
		return handleBindingEvent(minecraft, inventory, action);
	}

	/**
	 * A release reports whether the press was consumed and resets the flag, and a repeat follows
	 * the flag. Only a fresh press with no screen open can start a new open request.
	 */
	private static boolean handleBindingEvent(Minecraft minecraft, KeyBinding inventory, int action) {
		if (action == GLFW.GLFW_RELEASE) {
			boolean consumed = suppressUntilRelease;
			suppressUntilRelease = false;
			return consumed;
		}
		if (action == GLFW.GLFW_REPEAT)
			return suppressUntilRelease;
		if (action != GLFW.GLFW_PRESS || minecraft.field_71462_r != null)
			return false;

		BlockPos root = resolveTarget(minecraft);
		if (root == null)
			return false;
		targetRoot = root;
		suppressUntilRelease = true;
		// The pressed state and queued presses are cleared before sending, so the same press
		// cannot also open the inventory on this tick.
		clearBinding(inventory);
		JutsuForgeNetwork.sendOpen(root);
		return true;
	}

	/**
	 * Refreshes the targeted forge and its prompt while no screen is open.
	 * Returns whether inventory input is still suppressed until the key is released.
	 */
	public static boolean tick(Minecraft minecraft) {
		if (!validInputContext(minecraft) || minecraft.field_71439_g == null) {
			clear();
			return false;
		}

		KeyBinding inventory = minecraft.field_71474_y.field_151445_Q;
		// Ends suppression when neither the binding nor GLFW reports the key as held, so a release
		// event that never arrived cannot leave the inventory blocked.
		if (suppressUntilRelease && !inventory.func_151470_d() && !isPhysicallyHeld(minecraft, inventory))
			suppressUntilRelease = false;

		// While a screen is open, the target and prompt are dropped, but the refresh counter keeps
		// its value.
		if (minecraft.field_71462_r != null) {
			targetRoot = null;
			promptText = "";
			return suppressUntilRelease;
		}

		if (++refreshTicks >= TARGET_REFRESH_TICKS) {
			refreshTicks = 0;
			targetRoot = resolveTarget(minecraft);
			// The prompt text names the bound key in upper case, taken from keyName.
			promptText = targetRoot == null ? ""
					: new TranslationTextComponent("screen.iceeramen.jutsu_forge.prompt", keyName(inventory)).getString();
		}
		return suppressUntilRelease;
	}

	public static String getPromptText() {
		return promptText;
	}

	/**
	 * Also drops the shared forge snapshot and pending request held in JutsuForgeClientState.
	 */
	public static void clear() {
		targetRoot = null;
		promptText = "";
		refreshTicks = 0;
		suppressUntilRelease = false;
		JutsuForgeClientState.clear();
	}

	@Nullable
	static BlockPos resolveTarget(Minecraft minecraft) {
		if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71441_e == null)
			return null;

		// A forge under the crosshair decides the result on its own. An armor forge or an unusable
		// jutsu forge yields null rather than falling back to the scan.
		DirectTarget direct = directTarget(minecraft);
		if (direct != null)
			return direct.type == WorkstationType.JUTSU && direct.usable ? direct.root : null;

		Candidate best = null;
		BlockPos center = minecraft.field_71439_g.func_233580_cy_();
		for (TileEntity loaded : minecraft.field_71441_e.field_147482_g) {
			WorkstationType type;
			if (loaded instanceof JutsuForgeTileEntity)
				type = WorkstationType.JUTSU;
			else if (loaded instanceof ArmorForgeTileEntity)
				type = WorkstationType.ARMOR;
			else
				continue;

			BlockPos root = loaded.func_174877_v();
			if (Math.abs(root.func_177958_n() - center.func_177958_n()) > ROOT_SCAN_HORIZONTAL
					|| Math.abs(root.func_177956_o() - center.func_177956_o()) > ROOT_SCAN_VERTICAL
					|| Math.abs(root.func_177952_p() - center.func_177952_p()) > ROOT_SCAN_HORIZONTAL
					|| !isUsable(minecraft, root, type))
				continue;

			// Distance runs from the eye to the nearest point of the structure's interaction
			// bounds, so a large forge can win over a closer root.
			AxisAlignedBB bounds = interactionBounds(minecraft, root, type);
			if (bounds == null)
				continue;
			Candidate candidate = new Candidate(type, root.func_185334_h(),
					squaredDistance(bounds, minecraft.field_71439_g.func_174824_e(1.0F)));
			// Ties are broken by Candidate ordering, so the choice does not depend on tile entity
			// iteration order.
			if (best == null || candidate.compareTo(best) < 0)
				best = candidate;
		}
		// If the best usable workstation is an armor forge, null is returned even when a jutsu
		// forge is also in range.
		return best != null && best.type == WorkstationType.JUTSU ? best.root : null;
	}

	@Nullable
	private static DirectTarget directTarget(Minecraft minecraft) {
		// The crosshair block is resolved against the jutsu structure first, so a block claimed by
		// both structures is treated as jutsu.
		RayTraceResult rawHit = minecraft.field_71476_x;
		if (!(rawHit instanceof BlockRayTraceResult) || rawHit.func_216346_c() != RayTraceResult.Type.BLOCK)
			return null;
		BlockPos hit = ((BlockRayTraceResult) rawHit).func_216350_a();
		BlockPos jutsu = JutsuForgeStructureService.resolveRoot(minecraft.field_71441_e, hit);
		if (jutsu != null)
			return new DirectTarget(WorkstationType.JUTSU, jutsu, isUsable(minecraft, jutsu, WorkstationType.JUTSU));

		BlockPos armor = ArmorForgeStructureService.resolveRoot(minecraft.field_71441_e, hit);
		return armor == null ? null
				: new DirectTarget(WorkstationType.ARMOR, armor, isUsable(minecraft, armor, WorkstationType.ARMOR));
	}

	/**
	 * The forge is usable only if the structure service allows interaction, a facing can be read,
	 * and the line from the eye to the nearest point of the rendered bounds is clear or first hits
	 * the same structure.
	 */
	private static boolean isUsable(Minecraft minecraft, BlockPos root, WorkstationType type) {
		boolean inRange = type == WorkstationType.JUTSU
				? JutsuForgeStructureService.canInteract(minecraft.field_71439_g, root)
				: ArmorForgeStructureService.canInteract(minecraft.field_71439_g, root);
		if (!inRange)
			return false;

		Direction facing = type == WorkstationType.JUTSU
				? JutsuForgeStructureService.getFacing(minecraft.field_71441_e, root)
				: ArmorForgeStructureService.getFacing(minecraft.field_71441_e, root);
		if (facing == null)
			return false;
		AxisAlignedBB visible = type == WorkstationType.JUTSU ? JutsuForgeFootprint.renderBounds(root, facing)
				: ArmorForgeFootprint.renderBounds(root, facing);
		Vector3d eye = minecraft.field_71439_g.func_174824_e(1.0F);
		Vector3d nearest = closestPoint(visible, eye);
		// An eye within 0.01 blocks of the bounds (squared distance under 1.0E-4) counts as
		// touching, and the ray trace is skipped.
		if (eye.func_72436_e(nearest) < 1.0E-4D)
			return true;

		BlockRayTraceResult hit = minecraft.field_71441_e.func_217299_a(new RayTraceContext(eye, nearest,
				RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, minecraft.field_71439_g));
		if (hit.func_216346_c() == RayTraceResult.Type.MISS)
			return true;
		BlockPos hitRoot = type == WorkstationType.JUTSU
				? JutsuForgeStructureService.resolveRoot(minecraft.field_71441_e, hit.func_216350_a())
				: ArmorForgeStructureService.resolveRoot(minecraft.field_71441_e, hit.func_216350_a());
		// A hit on another structure or on an unrelated block makes the forge unusable, because a
		// null or different root does not equal root.
		return root.equals(hitRoot);
	}

	@Nullable
	private static AxisAlignedBB interactionBounds(Minecraft minecraft, BlockPos root, WorkstationType type) {
		return type == WorkstationType.JUTSU
				? JutsuForgeStructureService.interactionBounds(minecraft.field_71441_e, root)
				: ArmorForgeStructureService.interactionBounds(minecraft.field_71441_e, root);
	}

	/**
	 * Clamps each axis into the box. For example, an eye at x 5.0 against a box spanning x 1.0 to
	 * 3.0 gives x 3.0. A point inside the box returns itself, at distance 0.
	 */
	private static Vector3d closestPoint(AxisAlignedBB bounds, Vector3d point) {
		return new Vector3d(clamp(point.field_72450_a, bounds.field_72340_a, bounds.field_72336_d),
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
		// Loops until func_151468_f reports false, consuming every queued press.
		while (binding.func_151468_f()) {
			// Drain any queued presses of the binding.
		}
	}

	/**
	 * Reads GLFW directly for the game window: mouse buttons through glfwGetMouseButton, keyboard
	 * keys through InputMappings. Any other input type counts as not held.
	 */
	private static boolean isPhysicallyHeld(Minecraft minecraft, KeyBinding binding) {
		InputMappings.Input input = binding.getKey();
		long window = minecraft.func_228018_at_().func_198092_i();
		if (input.func_197938_b() == InputMappings.Type.MOUSE)
			return GLFW.glfwGetMouseButton(window, input.func_197937_c()) == GLFW.GLFW_PRESS;
		return input.func_197938_b() == InputMappings.Type.KEYSYM && InputMappings.func_216506_a(window, input.func_197937_c());
	}

	private static String keyName(KeyBinding binding) {
		// Locale.ROOT keeps the upper-casing independent of the default locale.
		return binding.getKey().func_237520_d_().getString().toUpperCase(Locale.ROOT);
	}

	/**
	 * Declaration order matters: at equal distance and root, ARMOR sorts before JUTSU in
	 * Candidate.compareTo.
	 */
	private enum WorkstationType {
		ARMOR,
		JUTSU
	}

	/**
	 * Keeps unusable crosshair results too, so resolveTarget can refuse instead of scanning.
	 */
	private static final class DirectTarget {
		private final WorkstationType type;
		private final BlockPos root;
		private final boolean usable;

		private DirectTarget(WorkstationType type, BlockPos root, boolean usable) {
			this.type = type;
			this.root = root;
			this.usable = usable;
		}
	}

	private static final class Candidate implements Comparable<Candidate> {
		private final WorkstationType type;
		private final BlockPos root;
		private final double distance;

		private Candidate(WorkstationType type, BlockPos root, double distance) {
			this.type = type;
			this.root = root;
			this.distance = distance;
		}

		@Override
		public int compareTo(Candidate other) {
			int distanceOrder = Double.compare(distance, other.distance);
			if (distanceOrder != 0)
				return distanceOrder;
			int rootOrder = Long.compare(root.func_218275_a(), other.root.func_218275_a());
			if (rootOrder != 0)
				return rootOrder;
			return type.compareTo(other.type);
		}
	}
}
