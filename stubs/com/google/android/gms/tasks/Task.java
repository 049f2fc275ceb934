// Stand-in for Play services' Task as the in-app update hands it out: it never completes.
package com.google.android.gms.tasks;

public class Task<TResult> {
    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        return this;
    }
}
