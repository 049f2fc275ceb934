/*
 * Service connection for client c_2, tagged with serviceId. On connect it wraps the binder as a
 * k_2: it uses the in-process object when queryLocalInterface returns one, and otherwise an n0_2
 * proxy. It stores that object under the lock from c_2.W and then calls e0 with the id. On
 * disconnect it clears the stored object under the same lock and posts a message carrying
 * serviceId to the client's handler.
 */
package c8;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;

public final class x0_2 implements ServiceConnection {
    final c_2 client;
    private final int serviceId;

    public x0_2(c_2 client, int serviceId) {
        this.client = client;
        this.serviceId = serviceId;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        c_2 client = this.client;
        // A null binder stores nothing; it goes straight to d0 with 16.
        if (binder == null) {
            c_2.d0(client, 16);
        } else {
            synchronized (c_2.W(client)) {
                k_2 broker;
                IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.IGmsServiceBroker");
                if (localInterface != null && localInterface instanceof k_2) {
                    broker = (k_2) localInterface;
                } else {
                    broker = new n0_2(binder);
                }

                c_2.a0(this.client, broker);
            }

            this.client.e0(0, null, this.serviceId);
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        synchronized (c_2.W(this.client)) {
            c_2.a0(this.client, (k_2) null);
        }

        // Posted rather than handled inline, so the follow-up runs on the handler's thread after
        // the lock is released.
        Handler handler = this.client.y;
        handler.sendMessage(handler.obtainMessage(6, this.serviceId, 1));
    }
}
