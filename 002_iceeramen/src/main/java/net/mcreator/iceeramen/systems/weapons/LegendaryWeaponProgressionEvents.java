/*
 * Connects Forge events to legendary weapon progression on the server. It normalizes stored
 * progression when a player logs in or picks up an item, and it clears the kill tracker's data for
 * a player who logs out. It also asks the tracker to expire pending deaths at the end of each
 * server tick. Deaths of eligible victims go to the tracker, either as a canonical kill credited
 * to the player behind a claimed melee hit or as a scoped death when no melee context exists.
 */
package net.mcreator.iceeramen.systems.weapons;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.ShinobiMeleeHitContext;
import net.mcreator.iceeramen.systems.progression.RewardlessCombatEntityPolicy;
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
public final class LegendaryWeaponProgressionEvents {

    private static final String MELEE_CLAIM_ID = "legendary_weapon_tier_progression";

    private LegendaryWeaponProgressionEvents() {
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event != null && event.getPlayer() instanceof ServerPlayerEntity) {
            LegendaryWeaponProgression.migratePlayerOwnedWeapons(
                    (ServerPlayerEntity) event.getPlayer());
        }
    }

    @SubscribeEvent
    public static void onItemPickup(EntityItemPickupEvent event) {
        // Skips client-side worlds so stored progression is only rewritten on the server.
        if (event == null || event.getPlayer() == null
                || event.getPlayer().field_70170_p == null
                || event.getPlayer().field_70170_p.field_72995_K
                || event.getItem() == null) {
            return;
        }
        LegendaryWeaponProgression.migrateStack(event.getItem().func_92059_d());
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event != null && event.getPlayer() instanceof ServerPlayerEntity) {
            LegendaryWeaponKillTracker.clear((ServerPlayerEntity) event.getPlayer());
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event != null && event.phase == TickEvent.Phase.END) {
            LegendaryWeaponKillTracker.expirePendingDeaths();
        }
    }

    /**
     * Lowest priority runs this after handlers at higher priorities, and by Forge's default a
     * cancelled death does not reach it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event == null || !isEligibleVictim(event.getEntityLiving())) {
            return;
        }
        LivingEntity victim = event.getEntityLiving();
        ShinobiMeleeHitContext hit = ShinobiMeleeHitContext.from(event.getSource(), victim);
        // Without a melee hit context the death is still reported, with no killer attached.
        if (hit == null) {
            LegendaryWeaponKillTracker.recordScopedDeath(victim);
            return;
        }
        ServerPlayerEntity killer = hit.getPlayerAttacker();
        // Self-kills are dropped, and the handler only goes on when claiming the hit under this id
        // succeeds.
        if (killer == null || killer == victim || !hit.claim(MELEE_CLAIM_ID)) {
            return;
        }

        LegendaryWeaponKillTracker.recordCanonicalDeath(killer, victim);
    }

    /**
     * Only server-side players and the custom shinobi NPC count, and only when the rewardless
     * combat policy does not suppress generic rewards for them.
     */
    private static boolean isEligibleVictim(LivingEntity victim) {
        return victim != null && victim.field_70170_p != null
                && !victim.field_70170_p.field_72995_K
                && (victim instanceof ServerPlayerEntity
                || victim instanceof ShinobiNpcEntity.CustomEntity)
                && !RewardlessCombatEntityPolicy.suppressesGenericRewards(victim);
    }
}
