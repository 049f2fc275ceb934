/*
 * Reads the stored hasPlusPurchased preference once, when the class is first loaded, defaulting to
 * false, and holds it in a shared observable LiveData.
 */
package app.access;

import android.preference.PreferenceManager;

import androidx.lifecycle.MutableLiveData;

import vault.timerlock.MyApplication;

public abstract class PurchaseStatus {
    public static final MutableLiveData<Boolean> plusPurchased;

    static {
        boolean purchased = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext())
                .getBoolean("hasPlusPurchased", false);
        plusPurchased = new MutableLiveData<>(Boolean.valueOf(purchased));
    }
}
