// Stands in for Play services Tasks' failure listener, which can't be had here.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
