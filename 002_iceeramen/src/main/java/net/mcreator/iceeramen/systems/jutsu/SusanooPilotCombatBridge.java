package net.mcreator.iceeramen.systems.jutsu;

import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.SusanooPilotEntity;
import net.minecraft.entity.player.ServerPlayerEntity;

/**
 * Server-side hook that lets an optional combat integration take over
 * Susanoo pilot combat. Until a delegate is installed, a no-op delegate
 * that never claims combat is used.
 */
public final class SusanooPilotCombatBridge {

    /**
     * Identity sentinel: installDelegate compares against this instance to tell whether a real
     * delegate is present.
     */
    private static final Delegate VANILLA = new Delegate() {
        @Override
        public boolean ownsCombat(ServerPlayerEntity owner, SusanooPilotEntity proxy) {
            return false;
        }

        @Override
        public boolean mirrorOwnerAction(ServerPlayerEntity owner,
                SusanooPilotEntity proxy, Object actionToken) {
            return false;
        }
    };

    private static final AtomicReference<Delegate> DELEGATE =
            new AtomicReference<>(VANILLA);

    private SusanooPilotCombatBridge() {
    }

    /**
     * Installing the same delegate again is allowed. A different second delegate throws, and there
     * is no way back to the no-op delegate.
     */
    public static void installDelegate(Delegate delegate) {
        if (delegate == null) {
            throw new IllegalArgumentException(
                    "Susanoo combat bridge requires a delegate.");
        }
        Delegate current = DELEGATE.get();
        if (current != VANILLA && current != delegate) {
            throw new IllegalStateException(
                    "A Susanoo combat bridge delegate is already installed.");
        }
        DELEGATE.set(delegate);
    }

    /**
     * A null owner or proxy answers false without reaching the delegate.
     */
    public static boolean ownsCombat(ServerPlayerEntity owner,
            SusanooPilotEntity proxy) {
        return owner != null
                && proxy != null
                && DELEGATE.get().ownsCombat(owner, proxy);
    }

    public static boolean tryMirrorOwnerAction(ServerPlayerEntity owner,
            Object actionToken) {
        SusanooPilotEntity proxy = SusanooPilotLifecycle.findLinkedProxy(owner);
        // Mirroring needs a validly linked proxy and a non-null token, and is refused while
        // perfect flight is active.
        if (owner == null || proxy == null
                || actionToken == null
                || !SusanooPilotLifecycle.isValidLink(owner, proxy)
                || proxy.isPerfectFlightActive()) {
            return false;
        }
        return DELEGATE.get().mirrorOwnerAction(owner, proxy, actionToken);
    }

    /**
     * Notifies the installed delegate that a proxy has been linked to its owner.
     */
    public static void onProxyLinked(SusanooPilotEntity proxy,
            ServerPlayerEntity owner) {
        if (proxy != null && owner != null) {
            DELEGATE.get().onProxyLinked(owner, proxy);
        }
    }

    public static void onProxyRemoved(SusanooPilotEntity proxy,
            @Nullable ServerPlayerEntity owner) {
        // Only the proxy is required; a null owner is passed through to the delegate.
        if (proxy != null) {
            DELEGATE.get().onProxyRemoved(owner, proxy);
        }
    }

    public interface Delegate {
        boolean ownsCombat(ServerPlayerEntity owner, SusanooPilotEntity proxy);

        boolean mirrorOwnerAction(ServerPlayerEntity owner,
                SusanooPilotEntity proxy, Object actionToken);

        /**
         * Called when a proxy is linked to its owner. Defaults to a no-op.
         */
        default void onProxyLinked(ServerPlayerEntity owner,
                SusanooPilotEntity proxy) {
        }

        /**
         * Called when a proxy is removed; the owner may be null. Defaults to a
         * no-op.
         */
        default void onProxyRemoved(@Nullable ServerPlayerEntity owner,
                SusanooPilotEntity proxy) {
        }
    }
}
