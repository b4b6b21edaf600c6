/*
 * Applies the mod's survival rules through Forge events. It cancels fall damage when the config
 * disables it, and keeps a combat tag in each player's persistent NBT. It replaces natural
 * regeneration with a heal of a set percentage per second, and holds food at a fixed level when
 * no-hunger is on. Hurt events raise the combat tag to at least the configured length in ticks.
 * Each server player tick counts the tag down by one, then heals at the in-combat or out-of-combat
 * rate. The regeneration game rule is forced off on world ticks, login, respawn and dimension
 * change while the config disables natural regeneration.
 */
package net.mcreator.iceeramen.systems.survival;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.mcreator.iceeramen.config.IceeRamenConfig;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.kurama.KuramaBossEntity;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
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

@Mod.EventBusSubscriber(
   modid = "iceeramen"
)
public final class IceeRamenSurvivalSystem {
    private static final String COMBAT_TICKS_KEY = "iceeramen_combat_ticks";
    private static final int FOOD_LEVEL = 20;
    private static final float SATURATION_LEVEL = 0.0F;
    private static final float EXHAUSTION_LEVEL = 0.0F;
    /**
     * Reflection handles for FoodStats, filled once by ensureFoodLookups. Each handle stays null
     * when none of its candidate names exists, and the setters then take their next route.
     */
    private static boolean foodLookupsDone;
    private static Method setFoodLevelMethod;
    private static Method setSaturationMethod;
    private static Field foodLevelField;
    private static Field saturationField;
    private static Field exhaustionField;

    private IceeRamenSurvivalSystem() {
    }

    /**
     * Runs at HIGHEST priority, so later handlers see a cancelled fall with zero distance. Acts
     * only in a ServerWorld and only when the config disables fall damage.
     */
    @SubscribeEvent(
        priority = EventPriority.HIGHEST
    )
    public static void onLivingFall(LivingFallEvent event) {
        if (event != null && event.getEntityLiving() != null) {
            if (!IceeRamenConfig.shouldDisableFallDamage()) {
                return;
            }

            LivingEntity living = event.getEntityLiving();
            if (!(living.field_70170_p instanceof ServerWorld)) {
                return;
            }

            // Zeroes field_70143_R on the entity as well as the event's distance and multiplier. A
            // handler that still receives the cancelled event therefore sees no damage to apply.
            living.field_70143_R = 0.0F;
            event.setDistance(0.0F);
            event.setDamageMultiplier(0.0F);
            event.setCanceled(true);
        }
    }

    /**
     * A second guard for fall damage that arrives as a hurt event. It matches only when the source
     * is the exact DamageSource.field_76379_h instance, compared by reference.
     */
    @SubscribeEvent(
        priority = EventPriority.HIGHEST
    )
    public static void onFallDamageHurt(LivingHurtEvent event) {
        if (event != null && event.getEntityLiving() != null) {
            if (event.getSource() == DamageSource.field_76379_h && IceeRamenConfig.shouldDisableFallDamage()) {
                LivingEntity living = event.getEntityLiving();
                if (!(living.field_70170_p instanceof ServerWorld)) {
                    return;
                }

                living.field_70143_R = 0.0F;
                event.setAmount(0.0F);
                event.setCanceled(true);
            }
        }
    }

    /**
     * Runs at LOW priority and skips cancelled events, so hurts cancelled earlier, such as those
     * from the fall guard above, never tag anyone. The responsible player is looked up from the
     * true source first, then from the immediate source.
     */
    @SubscribeEvent(
        priority = EventPriority.LOW
    )
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event != null && !event.isCanceled() && event.getEntityLiving() != null && event.getSource() != null) {
            if (!(event.getEntityLiving().field_70170_p instanceof ServerWorld)) {
                return;
            }

            ServerWorld world = (ServerWorld)event.getEntityLiving().field_70170_p;
            LivingEntity target = event.getEntityLiving();
            Entity trueSource = event.getSource().func_76346_g();
            Entity immediateSource = event.getSource().func_76364_f();
            ServerPlayerEntity attackingPlayer = ShinobiPartyRelations.resolveResponsiblePlayer(trueSource, world);
            if (attackingPlayer == null) {
                attackingPlayer = ShinobiPartyRelations.resolveResponsiblePlayer(immediateSource, world);
            }

            // A player target is tagged when hit by a player or by a combat NPC. The attacker is
            // tagged only when the target is a player or a combat NPC. For example, a player
            // hitting a KuramaBossEntity tags only the attacker, and a player hitting any other
            // mob tags nobody.
            boolean sourceIsCombatNpc = isCombatNpc(trueSource) || isCombatNpc(immediateSource);
            boolean targetIsCombatNpc = isCombatNpc(target);
            if (target instanceof ServerPlayerEntity && (attackingPlayer != null || sourceIsCombatNpc)) {
                markInCombat((ServerPlayerEntity)target);
            }

            if (attackingPlayer != null && (target instanceof ServerPlayerEntity || targetIsCombatNpc)) {
                markInCombat(attackingPlayer);
            }
        }
    }

    /**
     * Acts only in the END phase, and skips worlds for which func_201670_d returns true.
     */
    @SubscribeEvent
    public static void onWorldTick(TickEvent.WorldTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            if (event.world == null || event.world.func_201670_d()) {
                return;
            }

            enforceNaturalRegenRule(event.world);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            ServerPlayerEntity player = (ServerPlayerEntity)event.getPlayer();
            enforceNaturalRegenRule(player.field_70170_p);
            enforceNoHunger(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            ServerPlayerEntity player = (ServerPlayerEntity)event.getPlayer();
            // Respawn clears the combat tag, so the new life starts untagged.
            player.getPersistentData().func_82580_o("iceeramen_combat_ticks");
            enforceNaturalRegenRule(player.field_70170_p);
            enforceNoHunger(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            ServerPlayerEntity player = (ServerPlayerEntity)event.getPlayer();
            enforceNaturalRegenRule(player.field_70170_p);
            enforceNoHunger(player);
        }
    }

    /**
     * Players for whom func_184812_l_ or func_175149_v is true, or func_70089_S is false, lose
     * their tag and get no food or regeneration handling. For all other players the order is:
     * reset food, decrement the tag, then heal. The heal reads the tag after it was decremented,
     * so a tag at 1 drops to 0 and that tick already heals at the out-of-combat rate.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            if (event.player instanceof ServerPlayerEntity) {
                if (!event.player.field_70170_p.func_201670_d()) {
                    ServerPlayerEntity player = (ServerPlayerEntity)event.player;
                    if (player.func_184812_l_() || player.func_175149_v()) {
                        clearCombat(player);
                        return;
                    }

                    if (!player.func_70089_S()) {
                        clearCombat(player);
                        return;
                    }

                    enforceNoHunger(player);
                    tickCombat(player);
                    tickHealthRegen(player);
                }
            }
        }
    }

    /**
     * An absent key reads as 0, so a player who was never tagged is out of combat.
     */
    public static boolean isInCombat(ServerPlayerEntity player) {
        return player != null && player.getPersistentData().func_74762_e("iceeramen_combat_ticks") > 0;
    }

    public static int getCombatTicks(ServerPlayerEntity player) {
        return player == null ? 0 : Math.max(0, player.getPersistentData().func_74762_e("iceeramen_combat_ticks"));
    }

    /**
     * The tag length is the configured seconds times 20 ticks, with negative values clamped to 0.
     * A length of 0 clears the tag instead of setting it. Taking the max means a hit never
     * shortens a longer remaining tag. For example, with 10 seconds configured the length is 200:
     * a player with 350 left keeps 350, and a player with 50 left goes to 200.
     */
    public static void markInCombat(ServerPlayerEntity player) {
        if (player != null) {
            if (player.func_184812_l_() || player.func_175149_v()) {
                return;
            }

            int ticks = Math.max(0, IceeRamenConfig.getCombatTagSeconds()) * 20;
            if (ticks <= 0) {
                clearCombat(player);
                return;
            }

            CompoundNBT data = player.getPersistentData();
            data.func_74768_a("iceeramen_combat_ticks", Math.max(data.func_74762_e("iceeramen_combat_ticks"), ticks));
        }
    }

    /**
     * Counts down one per player tick. At 0 or below the key is removed, so the entry disappears
     * one tick after it reaches 0.
     */
    private static void tickCombat(ServerPlayerEntity player) {
        CompoundNBT data = player.getPersistentData();
        int ticks = data.func_74762_e("iceeramen_combat_ticks");
        if (ticks <= 0) {
            data.func_82580_o("iceeramen_combat_ticks");
        } else {
            data.func_74768_a("iceeramen_combat_ticks", ticks - 1);
        }
    }

    private static void clearCombat(ServerPlayerEntity player) {
        if (player != null) {
            player.getPersistentData().func_82580_o("iceeramen_combat_ticks");
        }
    }

    /**
     * Runs only while the config disables vanilla natural regeneration, and heals once every 20
     * ticks of field_70173_aa. For example, with max health 20 and a rate of 5 percent per second
     * the heal is 1.0. At 19.5 health it is capped at the 0.5 that is missing. A rate of zero or
     * below heals nothing.
     */
    private static void tickHealthRegen(ServerPlayerEntity player) {
        if (IceeRamenConfig.shouldDisableVanillaNaturalRegen()) {
            if (player.field_70173_aa % 20 == 0) {
                if (player.func_110143_aJ() >= player.func_110138_aP()) {
                    return;
                }

                double percentPerSecond = isInCombat(player) ? IceeRamenConfig.getInCombatHealthRegenPercentPerSecond() : IceeRamenConfig.getOutOfCombatHealthRegenPercentPerSecond();
                double amount = (double)player.func_110138_aP() * percentPerSecond / 100.0;
                if (amount > 0.0) {
                    player.func_70691_i((float)Math.min(amount, (double)(player.func_110138_aP() - player.func_110143_aJ())));
                }

            }
        }
    }

    /**
     * Only sets the rule to false. This code never sets it back to true, so turning the config
     * option off again leaves the rule as it is.
     */
    private static void enforceNaturalRegenRule(World world) {
        if (world != null && !world.func_201670_d()) {
            if (!IceeRamenConfig.shouldDisableVanillaNaturalRegen()) {
                return;
            }

            GameRules.BooleanValue rule = (GameRules.BooleanValue)world.func_82736_K().func_223585_a(GameRules.field_223606_i);
            if (rule != null && rule.func_223572_a()) {
                rule.func_223570_a(false, world.func_73046_m());
            }
        }
    }

    /**
     * Does nothing when no-hunger is off, and skips players for whom func_184812_l_ or
     * func_175149_v is true. Each call writes food level 20, saturation 0 and exhaustion 0,
     * discarding any exhaustion built up since the previous call.
     */
    public static void enforceNoHunger(ServerPlayerEntity player) {
        if (player != null && IceeRamenConfig.isNoHungerEnabled()) {
            if (player.func_184812_l_() || player.func_175149_v()) {
                return;
            }

            FoodStats food = player.func_71024_bL();
            if (food == null) {
                return;
            }

            ensureFoodLookups();
            setFoodLevel(food, 20);
            setSaturation(food, 0.0F);
            setExhaustion(food, 0.0F);
        }
    }

    // Resolves the FoodStats setters/fields once, by deobfuscated or SRG name.
    private static void ensureFoodLookups() {
        if (!foodLookupsDone) {
            // The flag is set before the lookups run, so they run only once even if every one of
            // them fails.
            foodLookupsDone = true;
            Class<FoodStats> type = FoodStats.class;
            setFoodLevelMethod = findMethod(type, Integer.TYPE, "setFoodLevel", "func_75114_a");
            setSaturationMethod = findMethod(type, Float.TYPE, "setFoodSaturationLevel", "func_75119_b");
            foodLevelField = findField(type, "foodLevel", "field_75127_a");
            saturationField = findField(type, "foodSaturationLevel", "field_75125_b");
            exhaustionField = findField(type, "foodExhaustionLevel", "field_75126_c");
        }
    }

    /**
     * Tries each name in order and returns the first method declared on the class itself that
     * takes the single given parameter type, made accessible. Inherited methods are not searched.
     * Returns null when no name matches.
     */
    private static Method findMethod(Class<?> type, Class<?> parameter, String... names) {
        String[] candidates = names;
        int count = names.length;

        for(int i = 0; i < count; ++i) {
            String name = candidates[i];

            try {
                Method method = type.getDeclaredMethod(name, parameter);
                method.setAccessible(true);
                return method;
            } catch (ReflectiveOperationException e) {
            }
        }

        return null;
    }

    /**
     * Same search for fields. Returns the first declared field found, made accessible, or null
     * when no name matches.
     */
    private static Field findField(Class<?> type, String... names) {
        String[] candidates = names;
        int count = names.length;

        for(int i = 0; i < count; ++i) {
            String name = candidates[i];

            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (ReflectiveOperationException e) {
            }
        }

        return null;
    }

    /**
     * Uses the setter first, then the field. If neither was found, it adds the difference with
     * func_75122_a, which can only raise the level: at 14 it adds 6, and above 20 it does nothing.
     * Any exception is swallowed and the value is left as it was.
     */
    private static void setFoodLevel(FoodStats food, int value) {
        try {
            if (setFoodLevelMethod != null) {
                setFoodLevelMethod.invoke(food, value);
                return;
            }

            if (foodLevelField != null) {
                foodLevelField.setInt(food, value);
                return;
            }

            int current = food.func_75116_a();
            if (current < value) {
                food.func_75122_a(value - current, 0.0F);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Has no fallback: when both lookups failed, saturation is left unchanged.
     */
    private static void setSaturation(FoodStats food, float value) {
        try {
            if (setSaturationMethod != null) {
                setSaturationMethod.invoke(food, value);
                return;
            }

            if (saturationField != null) {
                saturationField.setFloat(food, value);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Exhaustion can only be set through its field. If that lookup failed, the value stays as it
     * is.
     */
    private static void setExhaustion(FoodStats food, float value) {
        try {
            if (exhaustionField != null) {
                exhaustionField.setFloat(food, value);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Counts only these two entity types as combat NPCs. Null is not an instance of either, so it
     * gives false.
     */
    private static boolean isCombatNpc(Entity entity) {
        return entity instanceof ShinobiNpcEntity.CustomEntity || entity instanceof KuramaBossEntity;
    }
}
