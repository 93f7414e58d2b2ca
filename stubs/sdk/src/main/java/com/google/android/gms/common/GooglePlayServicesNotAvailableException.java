// Stand-in for Google Play services' "not installed" failure (never thrown here).
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
