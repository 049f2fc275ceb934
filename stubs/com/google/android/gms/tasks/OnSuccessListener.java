// Stand-in for Play services' OnSuccessListener, the listener of the Task stand-in.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
