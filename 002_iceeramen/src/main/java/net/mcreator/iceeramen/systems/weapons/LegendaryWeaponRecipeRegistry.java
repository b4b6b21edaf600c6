/*
 * Registers the serializer for the legendary weapon upgrade recipe on the mod event bus, under the
 * id iceeramen:legendary_weapon_upgrade.
 */
package net.mcreator.iceeramen.systems.weapons;

import net.minecraft.item.crafting.IRecipeSerializer;
import net.minecraft.item.crafting.SpecialRecipeSerializer;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class LegendaryWeaponRecipeRegistry
{
    /**
     * A special serializer builds each recipe through the upgrade recipe's constructor, so a
     * recipe file supplies only its id.
     */
    public static final SpecialRecipeSerializer<LegendaryWeaponUpgradeRecipe> SERIALIZER =
            new SpecialRecipeSerializer<>(LegendaryWeaponUpgradeRecipe::new);

    private LegendaryWeaponRecipeRegistry()
    {
    }

    @SubscribeEvent
    public static void registerSerializers(RegistryEvent.Register<IRecipeSerializer<?>> event)
    {
        // The name has to be set before registering, since the registry keys the entry by it.
        SERIALIZER.setRegistryName("iceeramen", "legendary_weapon_upgrade");
        event.getRegistry().register(SERIALIZER);
    }
}
