// Stands in for Play services Tasks' success listener, which can't be had here.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
