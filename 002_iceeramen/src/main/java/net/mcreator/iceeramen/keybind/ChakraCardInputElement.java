/*
 * Registers no network message of its own. initElements only asks ClientOnlyExecutor to call
 * register on the client key handler, whose class is given as a string rather than a class
 * reference.
 */
package net.mcreator.iceeramen.keybind;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;

@IceeramenModElements.ModElement.Tag
public class ChakraCardInputElement extends IceeramenModElements.ModElement {
	private static final String CLIENT_HANDLER = "net.mcreator.iceeramen.client.input.ChakraCardClientKeyHandler";

	public ChakraCardInputElement(IceeramenModElements instance) {
		super(instance, 22);
	}

	@Override
	public void initElements() {
		ClientOnlyExecutor.run(CLIENT_HANDLER, "register");
	}
}
