// Stand-in for Google Play services' exception, which is not served here.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
