package net.mcreator.iceeramen.systems.jutsu;

/**
 * Latches mouse input between samples. Queued flags are only cleared by reset.
 */
public final class GamabuntaControls {
	boolean rightHeld;
	boolean rightArmed;
	boolean queuedToggle;
	boolean queuedAttack;
	boolean attackHeld;

	public void reset() {
		rightHeld = false;
		rightArmed = false;
		queuedToggle = false;
		queuedAttack = false;
		attackHeld = false;
	}

	/**
	 * One sampling step over the live mouse state. The left button queues an attack while hopping or changing
	 * sword; the right button queues a toggle only on its press edge, after it has first been seen released, and
	 * not while changing sword.
	 */
	public void accept(final boolean left, final boolean right, final String form) {
		attackHeld = left;
		if (left && (GamabuntaRules.hopping(form) || GamabuntaRules.changingSword(form))) {
			queuedAttack = true;
		}
		if (!right) {
			// A button already held at reset cannot toggle until it has been seen released.
			rightArmed = true;
		}
		if (right && !rightHeld && rightArmed && !GamabuntaRules.changingSword(form)) {
			queuedToggle = true;
		}
		// A press during a sword change is consumed, so holding through it never toggles later.
		rightHeld = right;
	}
}
