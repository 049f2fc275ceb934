/*
 * Parcelable carrier for a binder callback. Writing an instance sends a CallbackStub, and reading
 * it on the other side yields a proxy to that stub. Calling send on the proxy then runs onResult
 * in the process that wrote it, so subclasses override onResult to receive results.
 */
package ipc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

public class ResultCallback implements Parcelable {

    final boolean oneWay;
    IResultCallback binder;
    final Handler handler = null;

    /**
     * Receiving side: wraps the binder read from the parcel, and its own onResult is the empty
     * default.
     */
    ResultCallback(Parcel in) {
        oneWay = false;
        binder = IResultCallback.Stub.asInterface(in.readStrongBinder());
    }

    class CallbackStub extends IResultCallback.Stub {
        @Override public void send(int id, Bundle data) {
            // handler is always null here, so onResult runs directly on the thread delivering the
            // binder call.
            if (handler != null) {
                handler.post(new ResultRunnable(id, data));
            } else {
                ResultCallback.this.onResult(id, data);
            }
        }
    }

    class ResultRunnable implements Runnable {
        final int id;
        final Bundle data;
        ResultRunnable(int id, Bundle data) {
            this.id = id;
            this.data = data;
        }
        @Override public void run() {
            ResultCallback.this.onResult(id, data);
        }
    }

    protected void onResult(int id, Bundle data) {}

    @Override public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The stub is made once under the lock, so repeated or concurrent writes send the same
        // binder; an instance read from a parcel already holds a proxy and forwards that instead.
        synchronized (this) {
            if (binder == null) {
                binder = new CallbackStub();
            }
            out.writeStrongBinder(binder.asBinder());
        }
    }

    public static final Parcelable.Creator<ResultCallback> CREATOR
            = new Parcelable.Creator<ResultCallback>() {
        @Override
        public ResultCallback createFromParcel(Parcel in) {
            return new ResultCallback(in);
        }

        @Override
        public ResultCallback[] newArray(int size) {
            return new ResultCallback[size];
        }
    };
}
