// Stands in for Play services Tasks' completion listener, which can't be had here.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
