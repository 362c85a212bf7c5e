// Stand-in for Play Core's Task (Play Core 1.x is not served): a finished result that hands
// itself to each listener.
package com.google.android.play.core.tasks;

public class Task<T> {
    private final T mResult;

    public Task(T result) {
        mResult = result;
    }

    public boolean isSuccessful() {
        return true;
    }

    public T getResult() {
        return mResult;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
