/*
 * Background thread that runs the owner's referral-code load and stores its result in
 * owner.loaded.
 */
package com.evernote.releaseprops;

final class PropertiesLoader extends Thread {
    final ReleaseProperties owner;

    PropertiesLoader(ReleaseProperties releaseProps) {
        owner = releaseProps;
    }

    @Override
    public final void run() {
        try {
            owner.loaded = owner.loadReferralCode();
        } finally {
            // This is in finally so loading is cleared and loadLock waiters are woken even if the
            // load throws.
            synchronized (owner.loadLock) {
                owner.loading = false;
                owner.loadLock.notifyAll();
            }
        }
    }
}
