/*
 * Holds per-player jump and crouch timing, advanced once per tick by update. A jump starts when
 * the player leaves the ground moving upward faster than 0.02 and is stamped on landing. It clears
 * 4 ticks after landing, or after 2 ticks if the player never became airborne. crouchTick marks
 * the start of a crouch and resets on release.
 */
package net.mcreator.iceeramen.client.render.mode;

/** Per-player jump and crouch bookkeeping for the tailed-beast animation controller. */
public final class TailedBeastLocomotionState {
    public long jumpTick = Long.MIN_VALUE;
    public long landingTick = Long.MIN_VALUE;
    public long crouchTick = Long.MIN_VALUE;
    public boolean wasGrounded = true;
    public boolean crouching;
    public boolean airborneSeen;

    public void copyFrom(TailedBeastLocomotionState previous) {
        jumpTick = previous.jumpTick;
        landingTick = previous.landingTick;
        crouchTick = previous.crouchTick;
        wasGrounded = previous.wasGrounded;
        crouching = previous.crouching;
        airborneSeen = previous.airborneSeen;
    }

    public void jump(long now) {
        jumpTick = now;
        landingTick = Long.MIN_VALUE;
        airborneSeen = false;
    }

    public void update(long now, boolean grounded, double upward, boolean crouch) {
        // A jump is detected only on the tick the player leaves the ground, and only if no jump is
        // already active.
        if (!grounded && wasGrounded && upward > 0.02 && jumpTick == Long.MIN_VALUE) {
            jump(now);
        }
        if (jumpTick != Long.MIN_VALUE) {
            if (!grounded) {
                airborneSeen = true;
            } else if (airborneSeen && landingTick == Long.MIN_VALUE) {
                landingTick = now;
            } else if (!airborneSeen && now - jumpTick > 2L) {
                clearJump();
            }
            // For example, a landing at tick 20 clears the jump at tick 24.
            if (landingTick != Long.MIN_VALUE && now - landingTick >= 4L) {
                clearJump();
            }
        }
        if (crouch && !crouching) {
            crouchTick = now;
        }
        if (!crouch) {
            crouchTick = Long.MIN_VALUE;
        }
        crouching = crouch;
        wasGrounded = grounded;
    }

    private void clearJump() {
        jumpTick = Long.MIN_VALUE;
        landingTick = Long.MIN_VALUE;
        airborneSeen = false;
    }

    public boolean jumping() {
        return jumpTick != Long.MIN_VALUE;
    }

    /**
     * Switches from the air clock to the landing clock once landed, converting ticks to seconds.
     */
    public double jumpTime(double now) {
        return landingTick == Long.MIN_VALUE
            ? TailedBeastAnimationTiming.jumpAirTime((now - jumpTick) / 20.0)
            : TailedBeastAnimationTiming.jumpLandingTime((now - landingTick) / 20.0);
    }
}
