// Stand-in for Google sign-in, part 2 of 3: play-services-auth-base's GoogleAuthUtil, which asks
// the Play services app for an OAuth token. There is no Play services app here, so
// getToken(Context, String, String) (what GoogleAccountCredential calls) hands out a token for the
// named account at once, with no network: the same account and scope always get the same token.
// Every other member is the library's own, inherited from its base class (zzl), so the rest of the
// library keeps working.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class GoogleAuthUtil extends zzl {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        // as in the library, no account name is refused here (IllegalArgumentException)
        Account account = new Account(accountName, GOOGLE_ACCOUNT_TYPE);
        return "standin-" + UUID.nameUUIDFromBytes((account.name + " " + scope).getBytes(StandardCharsets.UTF_8));
    }
}
