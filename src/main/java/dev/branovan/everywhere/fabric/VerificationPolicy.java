/*
 * Decides whether an account may vouch for a player, and remembers one specific verification
 * rejection so that verification is not retried until reset.
 */
package dev.branovan.everywhere.fabric;

import dev.branovan.everywhere.core.Wire;

import java.util.UUID;

final class VerificationPolicy {
    /**
     * All four values must be non-null, and the names must match ignoring case. The player must be
     * either the account UUID itself or the offline UUID derived from the name.
     */
    static boolean canVerifyIdentity(UUID player, String name, UUID account, String accountName) {
        return player != null && name != null && account != null && accountName != null
                && name.equalsIgnoreCase(accountName)
                && (player.equals(account) || player.equals(Wire.offlineUuid(name)));
    }

    private boolean unverified;

    synchronized void reset() { unverified = false; }

    synchronized boolean shouldVerify() { return !unverified; }

    /**
     * Returns true only on the first exact-match rejection reason. Afterwards, shouldVerify is
     * false and further calls return false until reset.
     */
    synchronized boolean rejected(String reason) {
        if (unverified || !"Voice service disconnected (1008): Account verification failed".equals(reason)) {
            return false;
        }
        unverified = true;
        return true;
    }
}
