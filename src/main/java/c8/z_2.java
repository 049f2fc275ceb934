package c8;

import android.app.Activity;
import android.content.Intent;

final class z_2 extends b0_2 {
    final Intent n;
    final Activity o;
    final int p;

    z_2(Intent intent, Activity activity, int requestCode) {
        super();
        this.n = intent;
        this.o = activity;
        this.p = requestCode;
    }

    @Override
    public final void a() {
        Intent intent = this.n;
        // A null intent makes a() do nothing. Otherwise the result comes back to the activity
        // under request code p.
        if (intent != null) {
            this.o.startActivityForResult(intent, this.p);
        }
    }
}
