/*
 * Binds entity renderers for the tailed beast raid: every raid boss type and every companion type
 * uses TailedBeastRaidBossRenderer, and the bomb entity uses TailedBeastRaidBombRenderer.
 */
package net.mcreator.iceeramen.client.render.tailedbeast;

import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastCompanionRegistry;
import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastRaidContent;
import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastRaidRegistry;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

public final class TailedBeastRaidRendering {
    private TailedBeastRaidRendering() {}

    /**
     * Reads the registries' entries at call time, so a type added to them afterwards gets no
     * renderer from here.
     */
    public static void register() {
        for (TailedBeastRaidRegistry.Entry entry : TailedBeastRaidRegistry.entries()) {
            RenderingRegistry.registerEntityRenderingHandler(
                    entry.type, TailedBeastRaidBossRenderer::new);
        }
        // Companions share the boss renderer instead of having one of their own.
        for (TailedBeastCompanionRegistry.Entry entry
                : TailedBeastCompanionRegistry.entries()) {
            RenderingRegistry.registerEntityRenderingHandler(
                    entry.type, TailedBeastRaidBossRenderer::new);
        }
        RenderingRegistry.registerEntityRenderingHandler(
                TailedBeastRaidContent.BOMB, TailedBeastRaidBombRenderer::new);
    }
}
