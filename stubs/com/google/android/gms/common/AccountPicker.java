// Stand-in for Google Play Services' account picker (AccountPicker.newChooseAccountIntent with
// AccountChooserOptions). It hands the same request to the framework's own chooser, which answers
// with the same result extra (AccountManager.KEY_ACCOUNT_NAME).
package com.google.android.gms.common;

import android.accounts.AccountManager;
import android.content.Intent;

import java.util.List;

public final class AccountPicker {
    private AccountPicker() {
    }

    public static Intent newChooseAccountIntent(AccountChooserOptions options) {
        return AccountManager.newChooseAccountIntent(null, null, options.accountTypes, null, null, null, null);
    }

    public static final class AccountChooserOptions {
        final String[] accountTypes;

        AccountChooserOptions(String[] accountTypes) {
            this.accountTypes = accountTypes;
        }

        public static final class Builder {
            private String[] accountTypes;

            public Builder setAllowableAccountsTypes(List<String> accountTypes) {
                this.accountTypes = accountTypes.toArray(new String[0]);
                return this;
            }

            public AccountChooserOptions build() {
                return new AccountChooserOptions(accountTypes);
            }
        }
    }
}
