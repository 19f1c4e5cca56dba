// Stand-in for Google Play services (not served here): the one result code that the code reads.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
