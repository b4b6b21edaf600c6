/*
 * Server-side Forge event handlers that cancel fall damage when configured, tag players as in
 * combat, reward long uninterrupted sprinting with a speed boost, replace vanilla health
 * regeneration with percentage healing, and keep food topped up. Combat and sprint state live as
 * tick counters in each player's persistent NBT: hurt events set the combat countdown and every
 * player tick consumes it. Each tick handles hunger, then the combat countdown, then sprint
 * progress, then regen, so sprint and regen see the combat tag already decremented. Login, respawn
 * and dimension changes reset sprint progress, reapply the gamerule and refill food.
 */
package net.mcreator.iceeramen.systems.survival;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

import net.mcreator.iceeramen.config.IceeRamenConfig;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.kurama.KuramaBossEntity;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.util.FoodStats;
import net.minecraft.world.GameRules;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class IceeRamenSurvivalSystem {
	/**
	 * Persistent-data key holding the remaining combat ticks; any value above zero counts as in
	 * combat.
	 */
	private static final String COMBAT_TICKS_KEY = "iceeramen_combat_ticks";
	private static final String OUT_OF_COMBAT_SPRINT_TICKS_KEY = "iceeramen_out_of_combat_sprint_ticks";
	/**
	 * 100 ticks is five seconds at 20 ticks per second.
	 */
	static final int OUT_OF_COMBAT_SPRINT_REQUIRED_TICKS = 100;
	/**
	 * Applied with MULTIPLY_TOTAL, so the final movement speed is multiplied by 1.5.
	 */
	static final double OUT_OF_COMBAT_SPRINT_SPEED_BONUS = 0.5D;
	/**
	 * A fixed UUID lets the same modifier be found, compared and removed on later ticks instead of
	 * stacking copies.
	 */
	private static final java.util.UUID OUT_OF_COMBAT_SPRINT_SPEED_MODIFIER_ID = java.util.UUID
			.fromString("1c324957-1478-4e53-b15a-0561b98cbc29");
	private static final int FOOD_LEVEL = 20;
	private static final float SATURATION_LEVEL = 0.0F;
	private static final float EXHAUSTION_LEVEL = 0.0F;

	/**
	 * Set to true before the lookups run, so a failed lookup is never retried and its member
	 * simply stays null.
	 */
	private static boolean foodLookupsDone;
	private static Method setFoodLevelMethod;
	private static Method setSaturationMethod;
	private static Field foodLevelField;
	private static Field saturationField;
	private static Field exhaustionField;

	private IceeRamenSurvivalSystem() {
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onLivingFall(LivingFallEvent event) {
		if (event == null || event.getEntityLiving() == null || !IceeRamenConfig.shouldDisableFallDamage())
			return;
		LivingEntity entity = event.getEntityLiving();
		if (!(entity.field_70170_p instanceof ServerWorld))
			return;
		// Zeroing the stored fall distance keeps the accumulated height from being applied again
		// on a later landing.
		entity.field_70143_R = 0.0F;
		event.setDistance(0.0F);
		event.setDamageMultiplier(0.0F);
		event.setCanceled(true);
	}

	/**
	 * Also catches fall damage that reaches the hurt stage; the source is matched by identity
	 * against the shared fall damage source.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onFallDamageHurt(LivingHurtEvent event) {
		if (event == null || event.getEntityLiving() == null)
			return;
		if (event.getSource() != DamageSource.field_76379_h)
			return;
		if (!IceeRamenConfig.shouldDisableFallDamage())
			return;
		LivingEntity entity = event.getEntityLiving();
		if (!(entity.field_70170_p instanceof ServerWorld))
			return;
		entity.field_70143_R = 0.0F;
		event.setAmount(0.0F);
		event.setCanceled(true);
	}

	/**
	 * LOW priority runs after the HIGHEST fall handlers, and cancelled events are skipped, so
	 * suppressed fall damage never tags anyone as in combat.
	 */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void onLivingHurt(LivingHurtEvent event) {
		if (event == null || event.isCanceled() || event.getEntityLiving() == null || event.getSource() == null)
			return;
		if (!(event.getEntityLiving().field_70170_p instanceof ServerWorld))
			return;

		ServerWorld serverWorld = (ServerWorld) event.getEntityLiving().field_70170_p;
		LivingEntity target = event.getEntityLiving();
		Entity trueSource = event.getSource().func_76346_g();
		Entity directSource = event.getSource().func_76364_f();

		// The true source is tried first, falling back to the direct source, so a hit credited to
		// a responsible player via either entity still counts.
		ServerPlayerEntity attackerPlayer = ShinobiPartyRelations.resolveResponsiblePlayer(trueSource, serverWorld);
		if (attackerPlayer == null)
			attackerPlayer = ShinobiPartyRelations.resolveResponsiblePlayer(directSource, serverWorld);

		boolean sourceIsCombatNpc = isCombatNpc(trueSource) || isCombatNpc(directSource);
		boolean targetIsCombatNpc = isCombatNpc(target);

		// A player is tagged only when hurt by a player or a combat NPC; damage with neither
		// source leaves the tag alone.
		if (target instanceof ServerPlayerEntity && (attackerPlayer != null || sourceIsCombatNpc))
			markInCombat((ServerPlayerEntity) target);

		// The attacking player is tagged only for hits on players or combat NPCs, not on other
		// mobs.
		if (attackerPlayer != null && (target instanceof ServerPlayerEntity || targetIsCombatNpc))
			markInCombat(attackerPlayer);
	}

	@SubscribeEvent
	public static void onWorldTick(TickEvent.WorldTickEvent event) {
		if (event.phase != TickEvent.Phase.END || event.world == null || event.world.func_201670_d())
			return;
		enforceNaturalRegenRule(event.world);
	}

	@SubscribeEvent
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getPlayer() instanceof ServerPlayerEntity))
			return;
		ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
		resetOutOfCombatSprint(player);
		enforceNaturalRegenRule(player.field_70170_p);
		enforceNoHunger(player);
	}

	@SubscribeEvent
	public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (!(event.getPlayer() instanceof ServerPlayerEntity))
			return;
		ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
		// Respawn drops any leftover combat countdown so it does not carry over from before the
		// respawn.
		player.getPersistentData().func_82580_o(COMBAT_TICKS_KEY);
		resetOutOfCombatSprint(player);
		enforceNaturalRegenRule(player.field_70170_p);
		enforceNoHunger(player);
	}

	@SubscribeEvent
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (!(event.getPlayer() instanceof ServerPlayerEntity))
			return;
		ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
		resetOutOfCombatSprint(player);
		enforceNaturalRegenRule(player.field_70170_p);
		enforceNoHunger(player);
	}

	@SubscribeEvent
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity)
			resetOutOfCombatSprint((ServerPlayerEntity) event.getPlayer());
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayerEntity))
			return;

		ServerPlayerEntity player = (ServerPlayerEntity) event.player;
		if (player.field_70170_p.func_201670_d())
			return;

		// Players failing either of these checks, or the check below, lose their combat tag and
		// sprint boost and skip hunger, combat and regen processing.
		if (player.func_184812_l_() || player.func_175149_v()) {
			clearCombat(player);
			resetOutOfCombatSprint(player);
			return;
		}
		if (!player.func_70089_S()) {
			clearCombat(player);
			resetOutOfCombatSprint(player);
			return;
		}

		// Order matters: the combat countdown is decremented before sprint progress reads it, so
		// the first tag-free tick can already count sprinting.
		enforceNoHunger(player);
		tickCombat(player);
		tickOutOfCombatSprint(player);
		tickHealthRegen(player);
	}

	public static boolean isInCombat(ServerPlayerEntity player) {
		return player != null && player.getPersistentData().func_74762_e(COMBAT_TICKS_KEY) > 0;
	}

	public static int getCombatTicks(ServerPlayerEntity player) {
		// Negative stored values are clamped to zero.
		return player == null ? 0 : Math.max(0, player.getPersistentData().func_74762_e(COMBAT_TICKS_KEY));
	}

	public static void markInCombat(ServerPlayerEntity player) {
		if (player == null)
			return;
		// Sprint progress is reset on every mark, even for players who then return early below.
		resetOutOfCombatSprint(player);
		if (player.func_184812_l_() || player.func_175149_v())
			return;

		// Configured seconds become ticks: 10 seconds gives 200; a zero or negative setting clears
		// any tag instead of setting one.
		int ticks = Math.max(0, IceeRamenConfig.getCombatTagSeconds()) * 20;
		if (ticks <= 0) {
			clearCombat(player);
			return;
		}

		CompoundNBT data = player.getPersistentData();
		// Taking the maximum means a fresh hit never shortens a longer countdown that is already
		// running.
		data.func_74768_a(COMBAT_TICKS_KEY, Math.max(data.func_74762_e(COMBAT_TICKS_KEY), ticks));
	}

	private static void tickCombat(ServerPlayerEntity player) {
		CompoundNBT data = player.getPersistentData();
		int current = data.func_74762_e(COMBAT_TICKS_KEY);
		// A countdown at zero is removed on the next tick, so the key does not linger.
		if (current <= 0) {
			data.func_82580_o(COMBAT_TICKS_KEY);
		} else {
			data.func_74768_a(COMBAT_TICKS_KEY, current - 1);
		}
	}

	private static void tickOutOfCombatSprint(ServerPlayerEntity player) {
		CompoundNBT data = player.getPersistentData();
		int current = data.func_74762_e(OUT_OF_COMBAT_SPRINT_TICKS_KEY);
		int next = nextOutOfCombatSprintTicks(current, isInCombat(player), player.func_70051_ag());

		// Zero means in combat or not sprinting, which wipes the counter and removes the boost.
		if (next <= 0) {
			resetOutOfCombatSprint(player);
			return;
		}

		data.func_74768_a(OUT_OF_COMBAT_SPRINT_TICKS_KEY, next);
		setOutOfCombatSprintBoost(player, hasOutOfCombatSprintBoost(next));
	}

	/**
	 * Example: out of combat and sprinting with 99 gives 100; at 100 it stays capped at 100; a
	 * negative stored value is treated as 0 and gives 1.
	 */
	static int nextOutOfCombatSprintTicks(int currentTicks, boolean inCombat, boolean sprinting) {
		if (inCombat || !sprinting)
			return 0;
		return Math.min(OUT_OF_COMBAT_SPRINT_REQUIRED_TICKS, Math.max(0, currentTicks) + 1);
	}

	/**
	 * The boost starts on the 100th consecutive sprinting tick and lasts while the counter holds
	 * at the cap.
	 */
	static boolean hasOutOfCombatSprintBoost(int sprintTicks) {
		return sprintTicks >= OUT_OF_COMBAT_SPRINT_REQUIRED_TICKS;
	}

	private static void resetOutOfCombatSprint(ServerPlayerEntity player) {
		if (player == null)
			return;
		player.getPersistentData().func_82580_o(OUT_OF_COMBAT_SPRINT_TICKS_KEY);
		setOutOfCombatSprintBoost(player, false);
	}

	/**
	 * Safe to call every tick: a matching modifier is left alone, a mismatched one is replaced,
	 * and disabling only removes it if present.
	 */
	private static void setOutOfCombatSprintBoost(ServerPlayerEntity player, boolean enabled) {
		ModifiableAttributeInstance movementSpeed = player.func_110148_a(Attributes.field_233821_d_);
		if (movementSpeed == null)
			return;

		AttributeModifier current = movementSpeed.func_111127_a(OUT_OF_COMBAT_SPRINT_SPEED_MODIFIER_ID);
		if (!enabled) {
			if (current != null)
				movementSpeed.func_188479_b(OUT_OF_COMBAT_SPRINT_SPEED_MODIFIER_ID);
			return;
		}

		if (current != null && Double.compare(current.func_111164_d(), OUT_OF_COMBAT_SPRINT_SPEED_BONUS) == 0
				&& current.func_220375_c() == AttributeModifier.Operation.MULTIPLY_TOTAL)
			return;

		if (current != null)
			movementSpeed.func_188479_b(OUT_OF_COMBAT_SPRINT_SPEED_MODIFIER_ID);
		movementSpeed.func_233767_b_(new AttributeModifier(OUT_OF_COMBAT_SPRINT_SPEED_MODIFIER_ID,
				"Icee out-of-combat sprint speed", OUT_OF_COMBAT_SPRINT_SPEED_BONUS,
				AttributeModifier.Operation.MULTIPLY_TOTAL));
	}

	private static void clearCombat(ServerPlayerEntity player) {
		if (player != null)
			player.getPersistentData().func_82580_o(COMBAT_TICKS_KEY);
	}

	private static void tickHealthRegen(ServerPlayerEntity player) {
		if (!IceeRamenConfig.shouldDisableVanillaNaturalRegen())
			return;
		// Runs once every 20 ticks of the player's tick counter, so the configured rate is per
		// second.
		if ((player.field_70173_aa % 20) != 0)
			return;
		if (player.func_110143_aJ() >= player.func_110138_aP())
			return;

		double percentPerSecond = isInCombat(player) ? IceeRamenConfig.getInCombatHealthRegenPercentPerSecond()
				: IceeRamenConfig.getOutOfCombatHealthRegenPercentPerSecond();
		// Example: max health 20 at 5 percent heals 1.0 per second; with 19.5 health the heal is
		// capped to the missing 0.5.
		double heal = player.func_110138_aP() * percentPerSecond / 100.0D;
		if (heal > 0.0D) {
			player.func_70691_i((float) Math.min(heal, player.func_110138_aP() - player.func_110143_aJ()));
		}
	}

	/**
	 * Turns the natural regeneration gamerule off while the config asks for it; it only writes
	 * when the rule is currently on and never turns it back on.
	 */
	private static void enforceNaturalRegenRule(World world) {
		if (world == null || world.func_201670_d())
			return;
		if (!IceeRamenConfig.shouldDisableVanillaNaturalRegen())
			return;

		GameRules.BooleanValue rule = world.func_82736_K()
				.func_223585_a(GameRules.field_223606_i);
		if (rule == null)
			return;
		if (rule.func_223572_a())
			rule.func_223570_a(false, world.func_73046_m());
	}

	/**
	 * Each call pins food to 20 and saturation and exhaustion to 0, skipped for players excluded
	 * by the game-mode checks.
	 */
	public static void enforceNoHunger(ServerPlayerEntity player) {
		if (player == null || !IceeRamenConfig.isNoHungerEnabled())
			return;
		if (player.func_184812_l_() || player.func_175149_v())
			return;

		FoodStats stats = player.func_71024_bL();
		if (stats == null)
			return;

		ensureFoodLookups();
		setFoodLevel(stats, FOOD_LEVEL);
		setSaturation(stats, SATURATION_LEVEL);
		setExhaustion(stats, EXHAUSTION_LEVEL);
	}

	private static void ensureFoodLookups() {
		if (foodLookupsDone)
			return;
		foodLookupsDone = true;

		Class<?> type = FoodStats.class;
		// Each lookup tries the readable name first, then the alternate name, keeping the first
		// one found.
		setFoodLevelMethod = findMethod(type, int.class, "setFoodLevel", "func_75114_a");
		setSaturationMethod = findMethod(type, float.class, "setFoodSaturationLevel", "func_75119_b");
		foodLevelField = findField(type, "foodLevel", "field_75127_a");
		saturationField = findField(type, "foodSaturationLevel", "field_75125_b");
		exhaustionField = findField(type, "foodExhaustionLevel", "field_75126_c");
	}

	/**
	 * Returns the first declared method taking the given parameter type, made accessible, or null
	 * when no name resolves.
	 */
	private static Method findMethod(Class<?> type, Class<?> parameter, String... names) {
		for (String name : names) {
			try {
				Method method = type.getDeclaredMethod(name, parameter);
				method.setAccessible(true);
				return method;
			} catch (ReflectiveOperationException ignored) {
			}
		}
		return null;
	}

	/**
	 * Same search as findMethod but for declared fields.
	 */
	private static Field findField(Class<?> type, String... names) {
		for (String name : names) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (ReflectiveOperationException ignored) {
			}
		}
		return null;
	}

	/**
	 * Prefers the setter, then the field, then the public add path, which can only raise the
	 * level: at 14 it adds 6 with no saturation. Any failure is silently ignored.
	 */
	private static void setFoodLevel(FoodStats stats, int value) {
		try {
			if (setFoodLevelMethod != null) {
				setFoodLevelMethod.invoke(stats, value);
				return;
			}
			if (foodLevelField != null) {
				foodLevelField.setInt(stats, value);
				return;
			}

			int current = stats.func_75116_a();
			if (current < value)
				stats.func_75122_a(value - current, 0.0F);
		} catch (Exception ignored) {
		}
	}

	/**
	 * With neither lookup found, saturation is left unchanged.
	 */
	private static void setSaturation(FoodStats stats, float value) {
		try {
			if (setSaturationMethod != null) {
				setSaturationMethod.invoke(stats, value);
				return;
			}
			if (saturationField != null)
				saturationField.setFloat(stats, value);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Exhaustion has only the field path, so it stays unchanged if that lookup failed.
	 */
	private static void setExhaustion(FoodStats stats, float value) {
		try {
			if (exhaustionField != null)
				exhaustionField.setFloat(stats, value);
		} catch (Exception ignored) {
		}
	}

	private static boolean isCombatNpc(Entity entity) {
		// Only these two entity types count as combat NPCs; null yields false.
		return entity instanceof ShinobiNpcEntity.CustomEntity || entity instanceof KuramaBossEntity;
	}
}
