/*
 * Registers a boolean gamerule, iceeramenDisableJutsuCooldowns, which defaults to false, when the
 * class initializes. While the rule is on, it clears jutsu cooldowns for each server player at the
 * end of every player tick. Registration finds GameRules methods by reflection, trying each listed
 * method name in order, and createBooleanRule must succeed before registerBooleanRule can try its
 * registrars.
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
	/**
	 * Candidate method names are tried in array order, and the first one that resolves and invokes
	 * without an exception is used.
	 */
	private static final String[] RULE_REGISTER_METHODS = new String[] { "func_234903_a_", "register" };
	private static final String[] BOOLEAN_RULE_FACTORY_METHODS = new String[] { "func_223571_a", "create" };

	/**
	 * This field is initialized statically, so a failed registration throws from class
	 * initialization.
	 */
	public static final GameRules.RuleKey<GameRules.BooleanValue> DISABLE_JUTSU_COOLDOWNS = registerBooleanRule(
			"iceeramenDisableJutsuCooldowns",
			false);

	public JutsuCooldownGameRules(IceeramenModElements instance) {
		super(instance, 10011);
	}

	public static boolean areJutsuCooldownsDisabled(Entity entity) {
		return entity != null
				&& areJutsuCooldownsDisabled(entity.field_70170_p);
	}

	/**
	 * Returns false for a null world or when func_201670_d is true; otherwise it reads the rule's
	 * current value.
	 */
	public static boolean areJutsuCooldownsDisabled(World world) {
		return world != null
				&& !world.func_201670_d()
				&& world.func_82736_K().func_223586_b(DISABLE_JUTSU_COOLDOWNS);
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END
				|| !(event.player instanceof ServerPlayerEntity)) {
			return;
		}
		ServerPlayerEntity player = (ServerPlayerEntity) event.player;
		// This runs on every tick while the rule stays on, not just once when the rule is
		// switched.
		if (!areJutsuCooldownsDisabled(player)) {
			return;
		}

		clearJutsuCooldowns(player);
	}

	/**
	 * Clears the temporary cooldowns through JutsuCombatService and also removes the beast bomb
	 * cooldown key from the player's persistent data. A null player is an argument error rather
	 * than a no-op.
	 */
	public static void clearJutsuCooldowns(ServerPlayerEntity player) {
		if (player == null) {
			throw new IllegalArgumentException("Jutsu cooldown clear requires a server player.");
		}
		JutsuCombatService.clearTemporaryCooldownsIfPresent(player);
		player.getPersistentData().func_82580_o("IceeramenPlayerBeastBombCooldown");
	}

	private static GameRules.RuleKey<GameRules.BooleanValue> registerBooleanRule(String name, boolean defaultValue) {
		GameRules.RuleType<GameRules.BooleanValue> ruleType = createBooleanRule(defaultValue);
		Exception lastFailure = null;
		// Any exception, including a missing method or a failed invoke, is remembered and the next
		// name is tried. If all names fail, the last exception becomes the cause of the
		// IllegalStateException.
		for (String methodName : RULE_REGISTER_METHODS) {
			try {
				Method register = GameRules.class.getDeclaredMethod(
						methodName,
						String.class,
						GameRules.Category.class,
						GameRules.RuleType.class);
				register.setAccessible(true);
				return (GameRules.RuleKey<GameRules.BooleanValue>) register.invoke(null, name,
						GameRules.Category.PLAYER, ruleType);
			} catch (Exception e) {
				lastFailure = e;
			}
		}
		throw new IllegalStateException("Unable to register "
				+ name
				+ " gamerule using GameRules methods "
				+ String.join(", ", RULE_REGISTER_METHODS),
				lastFailure);
	}

	/**
	 * Uses the same fallback loop to find the static BooleanValue factory that takes the default
	 * value.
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
		throw new IllegalStateException(
				"Unable to register iceeramenDisableJutsuCooldowns gamerule using BooleanValue factory methods "
						+ String.join(", ", BOOLEAN_RULE_FACTORY_METHODS),
				lastFailure);
	}
}
