/*
 * Passes a resolved result for the captured AudioItem back to the Radio252417 instance through
 * access$3100; on error it keeps the message in lastErrorMessage only for codes -3 and -1.
 */
package com.mivorio.dev542436.app514676;

final class Radio252417$15 implements ItemResolver.Callback {
    final Radio252417 this$0;
    final AudioItem val$a;

    Radio252417$15(Radio252417 radio, AudioItem item) {
        this$0 = radio;
        val$a = item;
    }

    @Override
    public final void onResolved(ResolvedItem resolved) {
        Radio252417.access$3100(this$0, val$a, resolved);
    }

    @Override
    public final void onError(String message, int code) {
        if (code == -3 || code == -1) {
            this$0.lastErrorMessage = message;
        }
    }
}
