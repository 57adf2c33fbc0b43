// Stands in for Play services Tasks (com.google.android.gms.tasks), which can't be had here:
// a task that is finished when made, with a result or an exception.
package com.google.android.gms.tasks;

import android.app.Activity;

import java.util.concurrent.Executor;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isComplete() { return true; }

    public boolean isSuccessful() { return exception == null; }

    public TResult getResult() {
        // A failed task throws IllegalStateException here, where Play services throws
        // RuntimeExecutionException.
        if (exception != null) throw new IllegalStateException(exception);
        return result;
    }

    public Exception getException() { return exception; }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        // The listener runs at once on the calling thread, where Play services posts it to the
        // main thread.
        listener.onComplete(this);
        return this;
    }

    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        return addOnCompleteListener(listener);
    }

    public Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener) {
        executor.execute(() -> listener.onComplete(this));
        return this;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (exception == null) listener.onSuccess(result);
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (exception != null) listener.onFailure(exception);
        return this;
    }
}
