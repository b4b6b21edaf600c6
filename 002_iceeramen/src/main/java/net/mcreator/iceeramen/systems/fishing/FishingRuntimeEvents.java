/*
 * Forge event hooks for fishing. Right-clicks with the item that FishingRodTier.fromItem maps to
 * BASIC are taken over and sent to FishingCastService as a BASIC cast. The player's active bobber
 * is cleared on logout, on dimension change and on death.
 */
package net.mcreator.iceeramen.systems.fishing;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.util.ActionResult;
import net.minecraft.util.ActionResultType;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class FishingRuntimeEvents {
    private FishingRuntimeEvents() {
    }

    /**
     * Runs at HIGHEST priority and cancels the event on both sides, so the item's own use does not
     * run and the cancellation result decides what the game reports.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onVanillaFishingRodUse(PlayerInteractEvent.RightClickItem event) {
        ItemStack stack = event.getItemStack();
        if (stack.func_190926_b() || stack.func_77973_b() != Items.field_151112_aM) {
            return;
        }
        event.setCanceled(true);
        // When field_72995_K is set, the event only reports SUCCESS and no cast is attempted;
        // casting happens in the branch below.
        if (event.getWorld().field_72995_K) {
            event.setCancellationResult(ActionResultType.SUCCESS);
            return;
        }
        // Players that are not ServerPlayerEntity instances get FAIL and no cast.
        if (!(event.getPlayer() instanceof ServerPlayerEntity)) {
            event.setCancellationResult(ActionResultType.FAIL);
            return;
        }
        ActionResult<ItemStack> result = FishingCastService.useRod(
                event.getWorld(), event.getPlayer(), event.getHand(), FishingRodTier.BASIC);
        // The type of the service's ActionResult becomes the event's cancellation result.
        event.setCancellationResult(result.func_188397_a());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            FishingCastService.clearActiveBobber((ServerPlayerEntity) event.getPlayer());
        }
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            FishingCastService.clearActiveBobber((ServerPlayerEntity) event.getPlayer());
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntityLiving() instanceof ServerPlayerEntity) {
            FishingCastService.clearActiveBobber((ServerPlayerEntity) event.getEntityLiving());
        }
    }
}
