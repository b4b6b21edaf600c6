/*
 * A mod element with sort value 10002 whose initElements passes the client key handler's class
 * name, as a string, and the method name register to ClientOnlyExecutor.run.
 */
package net.mcreator.iceeramen.gui.shinobi;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;

@IceeramenModElements.ModElement.Tag
public class IceeMenuKeyHandler extends IceeramenModElements.ModElement {
    private static final String CLIENT_HANDLER = "net.mcreator.iceeramen.client.input.IceeMenuClientKeyHandler";

    public IceeMenuKeyHandler(IceeramenModElements elements) {
        super(elements, 10002);
    }

    @Override
    public void initElements() {
        ClientOnlyExecutor.run(CLIENT_HANDLER, "register");
    }
}
