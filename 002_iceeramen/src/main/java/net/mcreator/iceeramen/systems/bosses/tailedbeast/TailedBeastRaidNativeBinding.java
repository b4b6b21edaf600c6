/*
 * Pairs a raid animation clip with an optional rig attack profile and a set of bone-name prefixes
 * marked distal. validate checks several things against the rig. The clip must exist with a
 * positive finite length, and the contact profile must use that same clip. Its pulses must fall
 * inside its duration and name only known bones, and every distal prefix must match some contact
 * bone. Any failure throws; distal then classifies a bone by prefix.
 */
package net.mcreator.iceeramen.systems.bosses.tailedbeast;

import net.mcreator.iceeramen.systems.jutsu.FullTailedBeastRig;

/** Binds a raid clip to a native rig strike profile and validates it. */
public final class TailedBeastRaidNativeBinding {
	public final String clip;
	public final int contactIndex;
	private final String[] distalPrefixes;

	public TailedBeastRaidNativeBinding(String clip, int contactIndex, String... distalPrefixes) {
		// Cloned so later changes to the caller's array cannot alter the binding.
		this.clip = clip; this.contactIndex = contactIndex; this.distalPrefixes = distalPrefixes.clone();
	}

	public void validate(FullTailedBeastRig rig) {
		if (!rig.hasClip(clip) || !Double.isFinite(rig.duration(clip)) || rig.duration(clip) <= 0D)
			throw new IllegalArgumentException("Invalid raid clip " + rig.base() + ": " + clip);
		// An index of -1 means the clip has no contact profile, and only the clip check then
		// applies.
		if (contactIndex < -1 || contactIndex >= rig.attackCount())
			throw new IllegalArgumentException("Invalid raid contact index " + rig.base() + ": " + contactIndex);
		if (contactIndex < 0)
			return;
		FullTailedBeastRig.AttackProfile contact = rig.attacks().get(contactIndex);
		if (!clip.equals(contact.clip) || contact.durationTicks <= 0 || contact.contactCount() <= 0)
			throw new IllegalArgumentException("Raid contact clip mismatch " + rig.base() + ": " + clip);
		for (int pulse = 0; pulse < contact.contactCount(); pulse++) {
			// Each pulse needs a non-empty bone list and a start..end window inside
			// 0..durationTicks; a window whose end equals its start passes.
			if (contact.contactStart(pulse) < 0 || contact.contactEnd(pulse) < contact.contactStart(pulse)
					|| contact.contactEnd(pulse) > contact.durationTicks
					|| contact.bonesForContact(pulse).length == 0)
				throw new IllegalArgumentException("Invalid raid contact pulse " + rig.base() + ": " + pulse);
			for (String bone : contact.bonesForContact(pulse))
				if (!rig.bones().contains(bone))
					throw new IllegalArgumentException("Unknown raid strike bone " + rig.base() + ": " + bone);
		}
		for (String prefix : distalPrefixes) {
			boolean found = false;
			for (int pulse = 0; pulse < contact.contactCount(); pulse++)
				for (String bone : contact.bonesForContact(pulse))
					found |= bone.startsWith(prefix);
			if (!found)
				throw new IllegalArgumentException("Unused distal raid strike prefix " + rig.base() + ": " + prefix);
		}
	}

	public boolean distal(String bone) {
		for (String prefix : distalPrefixes)
			if (bone.startsWith(prefix))
				return true;
		return false;
	}

	/**
	 * Returns a copy so callers cannot change the stored prefixes.
	 */
	public String[] distalPrefixes() { return distalPrefixes.clone(); }
}
