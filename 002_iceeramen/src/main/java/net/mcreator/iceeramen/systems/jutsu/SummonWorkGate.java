/*
 * Retry timer: success waits a fixed interval, while failed doubles minimum per consecutive
 * failure up to maximum, so minimum 20 and maximum 400 give waits 20, 40, 80, 160, 320, 400.
 */
package net.mcreator.iceeramen.systems.jutsu;

final class SummonWorkGate {
	private long next = Long.MIN_VALUE;
	private int failures;

	boolean ready(long now) { return now >= this.next; }
	void reset() { this.next = Long.MIN_VALUE; this.failures = 0; }
	void success(long now, int interval) { this.failures = 0; this.next = now + interval; }
	void failed(long now, int minimum, int maximum) {
		// Shifting a long and capping at ten failures keeps the doubling from overflowing.
		this.next = now + Math.min(maximum, ((long) minimum) << Math.min(this.failures, 10));
		this.failures = Math.min(this.failures + 1, 10);
	}
}
