// Stand-in for Google sign-in, part 3 of 3: google-api-client-android's GoogleAccountManager,
// through which GoogleAccountCredential finds the account chosen in the account chooser. The
// chooser belongs to Play services, which lists and adds the device's Google accounts; there is
// none here, so the name the chooser handed back is itself the signed-in Google account when the
// device holds no account of that name. The other members are the library's (the device's
// accounts of type com.google through AccountManager).
package com.google.api.client.googleapis.extensions.android.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.api.client.util.Preconditions;

public final class GoogleAccountManager {
    public static final String ACCOUNT_TYPE = "com.google";
    private final AccountManager manager;

    public GoogleAccountManager(AccountManager accountManager) {
        this.manager = Preconditions.checkNotNull(accountManager);
    }

    public GoogleAccountManager(Context context) {
        this(AccountManager.get(context));
    }

    public AccountManager getAccountManager() {
        return manager;
    }

    public Account[] getAccounts() {
        return manager.getAccountsByType(ACCOUNT_TYPE);
    }

    public Account getAccountByName(String accountName) {
        if (accountName == null || accountName.isEmpty()) {
            return null;
        }
        for (Account account : getAccounts()) {
            if (accountName.equals(account.name)) {
                return account;
            }
        }
        return new Account(accountName, ACCOUNT_TYPE);
    }

    public void invalidateAuthToken(String authToken) {
        manager.invalidateAuthToken(ACCOUNT_TYPE, authToken);
    }
}
