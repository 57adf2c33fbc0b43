// Stands in for Play services Tasks' helpers, which can't be had here.
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;

public final class Tasks {
    private Tasks() {}

    public static <T> Task<T> forResult(T result) { return new Task<>(result, null); }

    public static <T> Task<T> forException(Exception e) { return new Task<>(null, e); }

    public static <T> T await(Task<T> task) throws ExecutionException {
        if (!task.isSuccessful()) throw new ExecutionException(task.getException());
        return task.getResult();
    }
}
