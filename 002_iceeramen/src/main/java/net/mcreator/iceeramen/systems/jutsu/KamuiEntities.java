/*
 * Registers the Kakashi Kamui vortex entity type in the mod element's entity list, and asks
 * ClientOnlyExecutor to run the register method of its renderer class.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;

@IceeramenModElements.ModElement.Tag
public final class KamuiEntities extends IceeramenModElements.ModElement {
    public KamuiEntities(IceeramenModElements elements) {
        super(elements, 12371);
        ClientOnlyExecutor.run("net.mcreator.iceeramen.client.render.obito.KakashiKamuiVortexRenderer", "register");
    }

    @Override
    public void initElements() {
        elements.entities.add(() -> KakashiKamuiVortexEntity.TYPE);
    }
}
