// Stand-in for LuckPerms (server plugin, host, not rebuilt): net.luckperms.api.model.data.DataMutateResult, only the members the mod calls (by reflection).
package net.luckperms.api.model.data;

/** The result of a node change. */
public enum DataMutateResult {
	SUCCESS, FAIL_ALREADY_HAS, FAIL_LACKS;

	public boolean wasSuccessful() { return this == SUCCESS; }
}
