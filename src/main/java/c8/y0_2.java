/*
 * Handles an answer that carries a binder. g fails if the binder throws RemoteException or its
 * descriptor differs from E(). It then builds the service with s and needs g0 to accept it with
 * (2, 4) or, failing that, (3, 4). On success it calls Z with null and passes x()'s bundle to U's
 * I0 when U is set. f passes a failure to V's k0 when V is set, and to L in every case.
 */
package c8;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

public final class y0_2 extends k0_2 {
    final c_2 h;
    public final IBinder g;

    public y0_2(c_2 client, int arg2, IBinder binder, Bundle extra) {
        super(client, arg2, extra);
        this.h = client;
        this.g = binder;
    }

    @Override
    protected final boolean g() {
        String desc;
        try {
            IBinder binder = this.g;
            n_2.i(binder);
            desc = binder.getInterfaceDescriptor();
        } catch (RemoteException e) {
            Log.w("GmsClient", "service probably died");
            return false;
        }

        if (!this.h.E().equals(desc)) {
            String message = "service descriptor mismatch: " + this.h.E() + " vs. " + desc;
            Log.w("GmsClient", message);
            return false;
        }

        IInterface service = this.h.s(this.g);
        if (service != null) {
            c_2 client = this.h;
            // The second g0 call runs only when the first returns false; both false makes g return
            // false.
            if (!c_2.g0(client, 2, 4, service) && !c_2.g0(client, 3, 4, service)) {
                return false;
            }

            c_2.Z(this.h, null);
            Bundle hints = this.h.x();
            client = this.h;
            if (c_2.U(client) != null) {
                c_2.U(client).I0(hints);
            }
            return true;
        }
        return false;
    }

    @Override
    protected final void f(z7.c_2 result) {
        if (c_2.V(this.h) != null) {
            c_2.V(this.h).k0(result);
        }

        this.h.L(result);
    }
}
