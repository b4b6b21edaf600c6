/*
 * Lets a press of the binding read from field_151445_Q open the market when a SeedMerchantEntity
 * is hit, by sending SeedMarketNetwork.sendOpen and reporting the event consumed. Key and mouse
 * events both go through handleBindingEvent. tick refreshes the target id and the prompt text that
 * the getters expose. All of these share three static fields. A consumed press sets
 * suppressUntilRelease, which stays set until a release event arrives, or a tick finds the key up
 * both through the binding and through GLFW.
 */
package net.mcreator.iceeramen.client.market;

import java.util.Locale;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.market.SeedMarketNetwork;
import net.mcreator.iceeramen.systems.market.SeedMerchantEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.client.util.InputMappings;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.util.math.RayTraceResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.glfw.GLFW;

@OnlyIn(Dist.CLIENT)
public final class SeedMarketClientInteraction {
	/**
	 * Upper bound on the func_70068_e value checked in resolveTarget; a value above 25 rejects the
	 * merchant, while exactly 25 still passes.
	 */
	private static final double MAX_DISTANCE_SQ = 25D;
	/**
	 * -1 means no merchant is targeted; otherwise the func_145782_y id of the merchant resolved
	 * last.
	 */
	private static int targetEntityId = -1;
	private static String promptText = "";
	/**
	 * Set once a press has been consumed to open the market, so the repeat and release events of
	 * that same press are reported consumed too.
	 */
	private static boolean suppressUntilRelease;

	private SeedMarketClientInteraction() {
	}

	/**
	 * Both entry points return true only for events to be consumed; a key or button that does not
	 * match the binding returns false at once.
	 */
	public static boolean handleInventoryKeyEvent(Minecraft minecraft, int key, int action) {
		if (!validInputContext(minecraft))
			return false;
		KeyBinding inventory = minecraft.field_71474_y.field_151445_Q;
		if (!inventory.isActiveAndMatches(InputMappings.Type.KEYSYM.func_197944_a(key)))
			return false;
		return handleBindingEvent(minecraft, inventory, action);
	}

	public static boolean handleInventoryMouseEvent(Minecraft minecraft, int button, int action) {
		if (!validInputContext(minecraft))
			return false;
		KeyBinding inventory = minecraft.field_71474_y.field_151445_Q;
		if (!inventory.isActiveAndMatches(InputMappings.Type.MOUSE.func_197944_a(button)))
			return false;
		return handleBindingEvent(minecraft, inventory, action);
	}

	/**
	 * action follows the GLFW codes 0 release, 1 press, 2 repeat; any other value returns false.
	 */
	private static boolean handleBindingEvent(Minecraft minecraft, KeyBinding inventory, int action) {
		// A release returns the old flag and then clears it, so it is consumed exactly when its
		// press was.
		if (action == 0) {
			boolean consumed = suppressUntilRelease;
			suppressUntilRelease = false;
			return consumed;
		}
		if (action == 2)
			return suppressUntilRelease;
		// A press opens the market only when field_71462_r is null, sneaking is off and
		// resolveTarget finds a merchant; otherwise it is not consumed.
		if (action == 1 && minecraft.field_71462_r == null && !isSneaking(minecraft)) {
			SeedMerchantEntity target = resolveTarget(minecraft);
			if (target == null)
				return false;
			targetEntityId = target.func_145782_y();
			suppressUntilRelease = true;
			clearBinding(inventory);
			SeedMarketNetwork.sendOpen(targetEntityId);
			return true;
		}
		return false;
	}

	/**
	 * Returns the suppression flag after refreshing; with an invalid input context everything,
	 * SeedMarketClientState included, is cleared and false returned.
	 */
	public static boolean tick(Minecraft minecraft) {
		if (!validInputContext(minecraft)) {
			clear();
			return false;
		}
		KeyBinding inventory = minecraft.field_71474_y.field_151445_Q;
		// Both the binding and the raw GLFW state must report the key up, so the flag cannot stay
		// set after the key is up even if no release event arrived.
		if (!inventory.func_151470_d() && !physicallyDown(minecraft, inventory))
			suppressUntilRelease = false;
		// While field_71462_r is set or sneaking is on, no target or prompt is kept, but
		// suppression is still reported.
		if (minecraft.field_71462_r != null || isSneaking(minecraft)) {
			targetEntityId = -1;
			promptText = "";
			return suppressUntilRelease;
		}
		SeedMerchantEntity target = resolveTarget(minecraft);
		targetEntityId = target == null ? -1 : target.func_145782_y();
		// Example: a key whose display name is "e" gives "[E] Open Seed Market".
		promptText = target == null ? "" : "[" + keyName(inventory) + "] Open Seed Market";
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
		suppressUntilRelease = false;
		SeedMarketClientState.clear();
	}

	@Nullable
	private static SeedMerchantEntity resolveTarget(Minecraft minecraft) {
		if (!validInputContext(minecraft))
			return null;
		RayTraceResult hit = minecraft.field_71476_x;
		if (!(hit instanceof EntityRayTraceResult) || hit.func_216346_c() != RayTraceResult.Type.ENTITY)
			return null;
		Entity entity = ((EntityRayTraceResult) hit).func_216348_a();
		// A hit counts only if it is a SeedMerchantEntity, passes func_70089_S, has field_70128_L
		// false, is within MAX_DISTANCE_SQ and passes func_70685_l from field_71439_g; any failure
		// yields null.
		return entity instanceof SeedMerchantEntity && entity.func_70089_S() && !entity.field_70128_L
				&& !(minecraft.field_71439_g.func_70068_e(entity) > MAX_DISTANCE_SQ)
				&& minecraft.field_71439_g.func_70685_l(entity) ? (SeedMerchantEntity) entity : null;
	}

	private static boolean isSneaking(Minecraft minecraft) {
		return minecraft.field_71474_y.field_228046_af_ != null && minecraft.field_71474_y.field_228046_af_.func_151470_d();
	}

	private static boolean validInputContext(Minecraft minecraft) {
		return minecraft != null && minecraft.field_71439_g != null && minecraft.field_71441_e != null
				&& minecraft.field_71474_y != null && minecraft.field_71474_y.field_151445_Q != null;
	}

	/**
	 * Asks GLFW directly on the window from func_228018_at_. Mouse inputs use glfwGetMouseButton,
	 * key inputs with a code of zero or more use InputMappings.func_216506_a, and any other input
	 * counts as up.
	 */
	private static boolean physicallyDown(Minecraft minecraft, KeyBinding binding) {
		InputMappings.Input key = binding.getKey();
		long window = minecraft.func_228018_at_().func_198092_i();
		if (key.func_197938_b() == InputMappings.Type.MOUSE)
			return GLFW.glfwGetMouseButton(window, key.func_197937_c()) == GLFW.GLFW_PRESS;
		return key.func_197938_b() == InputMappings.Type.KEYSYM && key.func_197937_c() >= 0
				&& InputMappings.func_216506_a(window, key.func_197937_c());
	}

	private static void clearBinding(KeyBinding binding) {
		binding.func_225593_a_(false);
		// Drain any queued presses so they are not handled later.
		while (binding.func_151468_f()) {
		}
	}

	/**
	 * Locale.ROOT keeps the upper-casing the same whatever the user's locale is.
	 */
	private static String keyName(KeyBinding binding) {
		return binding.getKey().func_237520_d_().getString().toUpperCase(Locale.ROOT);
	}
}
