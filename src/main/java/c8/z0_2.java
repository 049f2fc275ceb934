/*
 * Handles an answer with no binder: g reports z7.c_2.r through C and returns true.
 */
package c8;

import android.os.Bundle;

public final class z0_2 extends k0_2 {
    final c_2 client;

    public z0_2(c_2 client, int arg2, Bundle extra) {
        // extra is dropped; the superclass always receives a null Bundle.
        super(client, arg2, (Bundle) null);
        this.client = client;
    }

    @Override
    protected final boolean g() {
        this.client.C.a(z7.c_2.r);
        return true;
    }

    @Override
    protected final void f(z7.c_2 result) {
        c_2 client = this.client;
        // When t() and h0 both hold, f calls d0 with 16 and skips both C.a and L.
        if (client.t()) {
            if (c_2.h0(client)) {
                client = this.client;
                c_2.d0(client, 16);
                return;
            }
        }

        this.client.C.a(result);
        this.client.L(result);
    }
}
