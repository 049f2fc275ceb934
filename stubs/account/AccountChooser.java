// Stand-in for Google Play Services' account picker (AccountPicker.newChooseAccountIntent with
// AccountChooserOptions). It hands the same request to the framework's own chooser, which answers
// with the same result extra (AccountManager.KEY_ACCOUNT_NAME).
package account;

import android.accounts.AccountManager;
import android.content.Intent;

import java.util.List;

public final class AccountChooser {
    private AccountChooser() {
    }

    public static Intent newChooseIntent(Options options) {
        return AccountManager.newChooseAccountIntent(null, null, options.accountTypes, null, null, null, null);
    }

    public static final class Options {
        final String[] accountTypes;

        Options(String[] accountTypes) {
            this.accountTypes = accountTypes;
        }

        public static final class Builder {
            private String[] accountTypes;

            public Builder setAccountTypes(List<String> accountTypes) {
                this.accountTypes = accountTypes.toArray(new String[0]);
                return this;
            }

            public Options build() {
                return new Options(accountTypes);
            }
        }
    }
}
