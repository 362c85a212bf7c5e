// Stand-in for Play Core's OnCompleteListener (Play Core 1.x is not served).
package com.google.android.play.core.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
