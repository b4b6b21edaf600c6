package net.mcreator.iceeramen.systems.jutsu;

/**
 * Tracks whether an Amaterasu Flame Control cast was committed and lets its
 * finalization be claimed only once.
 */
public final class AmaterasuFlameControlLifecycleGate {
	private boolean committed;
	private boolean finalized;

	/**
	 * Committing after finalization throws.
	 */
	public void commit() {
		if (finalized)
			throw new IllegalStateException("A finalized Amaterasu Flame Control cast cannot be committed.");
		committed = true;
	}

	/**
	 * Only the first claim can return true, and only for a committed cast. An uncommitted claim
	 * still finalizes, so a later commit throws.
	 */
	public boolean claimCommittedFinalization() {
		if (finalized)
			return false;
		finalized = true;
		return committed;
	}

	public boolean isCommitted() {
		return committed;
	}

	public boolean isFinalized() {
		return finalized;
	}
}
