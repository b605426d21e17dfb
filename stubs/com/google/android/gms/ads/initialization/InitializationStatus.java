// Stand-in for com.google.android.gms.ads.initialization.InitializationStatus (play-services-ads,
// not served to this project). No caller reads it, so it carries nothing.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
