package c8;

import android.app.Activity;
import android.content.Intent;

final class z_2 extends b0_2 {
    final Intent intent;
    final Activity activity;
    final int requestCode;

    z_2(Intent intent, Activity activity, int requestCode) {
        super();
        this.intent = intent;
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public final void a() {
        Intent intent = this.intent;
        // A null intent makes a() do nothing. Otherwise the result comes back to the activity
        // under requestCode.
        if (intent != null) {
            this.activity.startActivityForResult(intent, this.requestCode);
        }
    }
}
