/*
 * Starts the mod's client side in its own JVM and has it report, per player skin, whether that
 * renderer carries the mod's three mode layers, along with the names of the mod's key bindings.
 */
package net.mcreator.iceeramen.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.client.render.mode.IceePlayerModeArmorLayer;
import net.mcreator.iceeramen.client.render.mode.IceePlayerModeTextureLayer;
import net.mcreator.iceeramen.client.render.mode.PlayerSusanooLayer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.client.renderer.entity.PlayerRenderer;
import net.minecraft.client.settings.KeyBinding;

/** The client start: it reaches Ready with the player renderers' mode layers and the mod's key bindings in. */
class ClientStartTest {
	/** Per skin, whether its renderer holds the armour, texture and Susanoo layers; then the mod's key names. */
	static Object registered() throws ReflectiveOperationException {
		// The layer list is a private LivingRenderer field, read by reflection inside the client
		// JVM.
		Field layers = LivingRenderer.class.getDeclaredField("field_177097_h");
		layers.setAccessible(true);
		Map<String, Boolean> bySkin = new TreeMap<>();
		// The skin map gives one PlayerRenderer per skin name; the TreeMap orders those names so
		// the printed map is stable.
		for (Map.Entry<String, PlayerRenderer> skin : Minecraft.func_71410_x().func_175598_ae().getSkinMap().entrySet()) {
			List<Class<?>> classes = ((List<?>) layers.get(skin.getValue())).stream().map(Object::getClass).collect(Collectors.toList());
			bySkin.put(skin.getKey(), classes.contains(IceePlayerModeArmorLayer.class) && classes.contains(IceePlayerModeTextureLayer.class)
					&& classes.contains(PlayerSusanooLayer.class));
		}
		// The result string is the map, a space, then the list of binding names that start with
		// key.iceeramen.
		return bySkin + " " + KeyBinding.all().stream().map(KeyBinding::func_151464_g).filter(name -> name.startsWith("key.iceeramen."))
				.collect(Collectors.toList());
	}

	@Test
	void clientStartReachesReadyWithTheModeLayersAndKeys() throws Exception {
		ClientLaunch start = ClientLaunch.run(ClientStartTest.class, "registered");
		assertTrue(start.output.contains("Ready: type a command"), start.output);
		assertFalse(start.output.contains("[error]"), start.output);
		// With the skins sorted, the map prints default before slim, and each must hold all three
		// layers.
		assertTrue(start.result.startsWith("{default=true, slim=true} "), start.result);
		for (String key : new String[] {"open_ninja_profile", "combat_bar_toggle", "combat_slot_8", "chakra_control", "substitution_jutsu_activate",
				"advance_tailed_beast_form", "village_leadership", "chunin_event"})
			assertTrue(start.result.contains("key.iceeramen." + key), start.result);
	}
}
