// Stand-in for Google Mobile Ads' com.google.android.gms.ads.initialization.InitializationStatus
// (the per-adapter status map is not read by the app).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
