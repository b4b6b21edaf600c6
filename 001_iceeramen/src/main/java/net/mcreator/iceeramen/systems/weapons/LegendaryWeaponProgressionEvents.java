/*
 * Connects legendary weapon progression to Forge game events. Owned weapons are normalised at
 * login and picked-up stacks on the server side. Player and NPC deaths go to
 * LegendaryWeaponKillTracker, either as a canonical melee kill with a known player killer or as a
 * scoped death when no melee hit context exists. The tracker is cleared for a player on logout,
 * and its pending deaths are expired at the end of each server tick.
 */
package net.mcreator.iceeramen.systems.weapons;

import net.mcreator.iceeramen.entity.ShadowCloneEntity;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.ShinobiMeleeHitContext;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class LegendaryWeaponProgressionEvents
{
    private static final String MELEE_CLAIM_ID = "legendary_weapon_tier_progression";

    private LegendaryWeaponProgressionEvents()
    {
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event)
    {
        if (event != null && event.getPlayer() instanceof ServerPlayerEntity)
        {
            LegendaryWeaponProgression.migratePlayerOwnedWeapons((ServerPlayerEntity) event.getPlayer());
        }
    }

    @SubscribeEvent
    public static void onItemPickup(EntityItemPickupEvent event)
    {
        // Skips client-side pickups, so stack data is only rewritten on the server.
        if (event == null || event.getPlayer() == null || event.getPlayer().field_70170_p == null
                || event.getPlayer().field_70170_p.field_72995_K || event.getItem() == null)
        {
            return;
        }
        LegendaryWeaponProgression.migrateStack(event.getItem().func_92059_d());
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event)
    {
        if (event != null && event.getPlayer() instanceof ServerPlayerEntity)
        {
            LegendaryWeaponKillTracker.clear((ServerPlayerEntity) event.getPlayer());
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event)
    {
        if (event != null && event.phase == TickEvent.Phase.END)
        {
            LegendaryWeaponKillTracker.expirePendingDeaths();
        }
    }

    /**
     * Lowest priority lets every other handler of the death run first.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDeath(LivingDeathEvent event)
    {
        if (event == null || !isEligibleVictim(event.getEntityLiving()))
        {
            return;
        }
        LivingEntity victim = event.getEntityLiving();
        ShinobiMeleeHitContext hit = ShinobiMeleeHitContext.from(event.getSource(), victim);
        // Deaths without a melee hit context are still handed to the tracker, with no killer.
        if (hit == null)
        {
            LegendaryWeaponKillTracker.recordScopedDeath(victim);
            return;
        }

        ServerPlayerEntity killer = hit.getPlayerAttacker();
        // Self-kills and deaths with no player attacker are dropped, and the claim under this id
        // must succeed before the kill is recorded.
        if (killer == null || killer == victim || !hit.claim(MELEE_CLAIM_ID))
        {
            return;
        }

        LegendaryWeaponKillTracker.recordCanonicalDeath(killer, victim);
    }

    /**
     * Only server-side deaths of server players or Shinobi NPCs count; shadow clones are excluded
     * even when they match those types.
     */
    private static boolean isEligibleVictim(LivingEntity victim)
    {
        return victim != null && victim.field_70170_p != null && !victim.field_70170_p.field_72995_K
                && (victim instanceof ServerPlayerEntity || victim instanceof ShinobiNpcEntity.CustomEntity)
                && !(victim instanceof ShadowCloneEntity);
    }
}
