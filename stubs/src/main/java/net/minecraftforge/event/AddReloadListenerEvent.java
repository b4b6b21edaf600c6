// Stand-in for Forge (host, not rebuilt): net.minecraftforge.event.AddReloadListenerEvent, only the members the mod calls.
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.resources.DataPackRegistries;
import net.minecraft.resources.IFutureReloadListener;
import net.minecraftforge.eventbus.api.Event;

public class AddReloadListenerEvent extends Event {
	private final List<IFutureReloadListener> listeners = new ArrayList<>();
	private final DataPackRegistries dataPackRegistries;

	public AddReloadListenerEvent(DataPackRegistries dataPackRegistries) {
		this.dataPackRegistries = dataPackRegistries;
	}

	public void addListener(IFutureReloadListener listener) {
		// Stored as given; Forge wraps each listener first, so its getListeners returns wrappers.
		listeners.add(listener);
	}

	public List<IFutureReloadListener> getListeners() {
		return Collections.unmodifiableList(listeners);
	}

	public DataPackRegistries getDataPackRegistries() {
		return dataPackRegistries;
	}
}
