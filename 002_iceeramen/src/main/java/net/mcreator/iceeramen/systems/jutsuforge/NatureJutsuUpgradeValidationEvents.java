/*
 * Runs the runtime checks of both the nature and kekkei jutsu upgrade catalogs during common
 * setup. The checks are queued through enqueueWork, so they run together on the main thread after
 * the parallel mod setup phase.
 */
package net.mcreator.iceeramen.systems.jutsuforge;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

@Mod.EventBusSubscriber(modid = "iceeramen", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class NatureJutsuUpgradeValidationEvents {
    private NatureJutsuUpgradeValidationEvents() {
    }

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // Both catalogs are checked in one queued task, nature first and then kekkei.
        event.enqueueWork(() -> {
            NatureJutsuUpgradeCatalog.validateRuntime();
            KekkeiJutsuUpgradeCatalog.validateRuntime();
        });
    }
}
