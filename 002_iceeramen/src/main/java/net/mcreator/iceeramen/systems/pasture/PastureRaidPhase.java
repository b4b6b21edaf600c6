/*
 * Raid phases, plus which of them lock pasture management and which pause production.
 */
package net.mcreator.iceeramen.systems.pasture;

public enum PastureRaidPhase {
	IDLE, CAPTURING, VULNERABLE, RECOVERING;
	public boolean locksManagement() { return this == CAPTURING || this == VULNERABLE; }
	public boolean pausesProduction() { return this != IDLE; }
}
