/*
 * Registers a boolean game rule in the PLAYER category, default false, and while it is true clears
 * a server player's temporary jutsu cooldowns at the end of every player tick. The rule key is
 * built during static initialization by looking up GameRules methods reflectively, so a lookup
 * failure surfaces as an IllegalStateException while the class loads. JutsuBurnoutSystem calls the
 * same static check to skip burnout tracking when the rule is on.
 */
package net.mcreator.iceeramen.systems.progression;

import java.lang.reflect.Method;

import net.mcreator.iceeramen.IceeramenModElements;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.world.GameRules;
import net.minecraft.world.World;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
@IceeramenModElements.ModElement.Tag
public class JutsuCooldownGameRules extends IceeramenModElements.ModElement {
	// Obfuscated and mapped names, tried in order via reflection.
	private static final String[] RULE_REGISTER_METHODS = new String[] {"func_234903_a_", "register"};
	private static final String[] BOOLEAN_RULE_FACTORY_METHODS = new String[] {"func_223571_a", "create"};
	/**
	 * Assigned at class load; both helpers throw instead of returning null, so once the class is
	 * initialized this key is never null.
	 */
	public static final GameRules.RuleKey<GameRules.BooleanValue> DISABLE_JUTSU_COOLDOWNS = registerBooleanRule("iceeramenDisableJutsuCooldowns", false);

	public JutsuCooldownGameRules(IceeramenModElements instance) {
		super(instance, 10011);
	}

	public static boolean areJutsuCooldownsDisabled(Entity entity) {
		return entity != null && areJutsuCooldownsDisabled(entity.field_70170_p);
	}

	/**
	 * False for a null world or when func_201670_d() is true; otherwise it reads the rule's
	 * current value from that world's game rules.
	 */
	public static boolean areJutsuCooldownsDisabled(World world) {
		return world != null && !world.func_201670_d() && world.func_82736_K().func_223586_b(DISABLE_JUTSU_COOLDOWNS);
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Only the END phase and server players pass, so the clear runs once per tick per player
		// rather than twice.
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayerEntity))
			return;
		ServerPlayerEntity player = (ServerPlayerEntity) event.player;
		if (!areJutsuCooldownsDisabled(player))
			return;
		clearJutsuCooldowns(player);
	}

	/**
	 * Null is rejected with an exception rather than ignored; the clearing itself is left to
	 * JutsuCombatService.
	 */
	public static void clearJutsuCooldowns(ServerPlayerEntity player) {
		if (player == null)
			throw new IllegalArgumentException("Jutsu cooldown clear requires a server player.");
		JutsuCombatService.clearTemporaryCooldownsIfPresent(player);
	}

	/**
	 * Tries each name in RULE_REGISTER_METHODS in order and returns the first invocation that
	 * succeeds; the last failure becomes the cause of the IllegalStateException if none works.
	 */
	private static GameRules.RuleKey<GameRules.BooleanValue> registerBooleanRule(String name, boolean defaultValue) {
		GameRules.RuleType<GameRules.BooleanValue> ruleType = createBooleanRule(defaultValue);
		Exception lastFailure = null;
		for (String methodName : RULE_REGISTER_METHODS) {
			try {
				Method register = GameRules.class.getDeclaredMethod(methodName, String.class, GameRules.Category.class, GameRules.RuleType.class);
				register.setAccessible(true);
				return (GameRules.RuleKey<GameRules.BooleanValue>) register.invoke(null, name, GameRules.Category.PLAYER, ruleType);
			} catch (Exception e) {
				lastFailure = e;
			}
		}

		throw new IllegalStateException(
				"Unable to register " + name + " gamerule using GameRules methods " + String.join(", ", RULE_REGISTER_METHODS), lastFailure);
	}

	/**
	 * Same try-in-order scheme for the rule type factory on GameRules.BooleanValue, invoked with
	 * the default value; its failure message names the cooldown rule directly instead of taking
	 * the name as a parameter.
	 */
	private static GameRules.RuleType<GameRules.BooleanValue> createBooleanRule(boolean defaultValue) {
		Exception lastFailure = null;
		for (String methodName : BOOLEAN_RULE_FACTORY_METHODS) {
			try {
				Method create = GameRules.BooleanValue.class.getDeclaredMethod(methodName, boolean.class);
				create.setAccessible(true);
				return (GameRules.RuleType<GameRules.BooleanValue>) create.invoke(null, defaultValue);
			} catch (Exception e) {
				lastFailure = e;
			}
		}

		throw new IllegalStateException("Unable to register iceeramenDisableJutsuCooldowns gamerule using BooleanValue factory methods "
				+ String.join(", ", BOOLEAN_RULE_FACTORY_METHODS), lastFailure);
	}
}
