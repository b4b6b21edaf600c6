/*
 * Once per client tick, resets JutsuVisualBudget with three values: the world's func_82737_E
 * value, a particle allowance picked from the particle setting, and a reference position taken
 * from the entity that func_175606_aa returns.
 */
package net.mcreator.iceeramen.client.render;

import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.ParticleStatus;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class JutsuVisualBudgetClient {
    private JutsuVisualBudgetClient() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the START phase passes, so the reset runs once per tick rather than in both phases.
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        Minecraft minecraft = Minecraft.func_71410_x();
        // With no world the tick is skipped, and the budget is left as the last call set it.
        if (minecraft.field_71441_e == null) {
            return;
        }
        // When func_175606_aa returns null, the reference is null and is handed to beginClientTick
        // as is.
        Vector3d reference = minecraft.func_175606_aa() == null
                ? null
                : minecraft.func_175606_aa().func_213303_ch();
        JutsuVisualBudget.beginClientTick(
                minecraft.field_71441_e.func_82737_E(),
                budgetFor(minecraft.field_71474_y.field_74362_aa),
                reference
        );
    }

    /**
     * MINIMAL maps to 48, DECREASED to 192, and any other status to 384.
     */
    private static int budgetFor(ParticleStatus status) {
        if (status == ParticleStatus.MINIMAL) {
            return 48;
        }
        if (status == ParticleStatus.DECREASED) {
            return 192;
        }
        return 384;
    }
}
