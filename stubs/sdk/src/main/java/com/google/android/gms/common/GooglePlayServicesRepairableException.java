// Stand-in for Google Play services' "needs an update" failure (never thrown here).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
