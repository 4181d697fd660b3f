package org.normelia.providers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Uses the {@link ConnectivityManager} of the Android system to determine whether internet connectivity is currently
 * available.
 * 
 */
public class NetworkAvailability implements INetworkAvailability {
    // ===========================================================
    // Constants
    // ===========================================================

    private static final int TYPE_GEN = -1;

    // ===========================================================
    // Fields
    // ===========================================================

    /** This manager is used to find out whether there is internet connectivity. */
    private final ConnectivityManager mConnectionManager;

    /** Specifies the connectivity type to check, or {@link #TYPE_GEN} to select any connection. */
    private int connTypeCheck = TYPE_GEN;

    // ===========================================================
    // Constructors
    // ===========================================================

    public NetworkAvailability(Context context) {
        // The manager is fetched once and reused for every check.
        mConnectionManager = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
    }

    // ===========================================================
    // Getter & Setter
    // ===========================================================

    /**
     * Marks the connectivity type to check. If unspecified/ not set, the connectivity type is not evaluated. Valid
     * connectivity types are defined in {@link android.net.ConnectivityManager}.
     * 
     * @param aConnType the type to check
     */
    @Override
    public void setConnectivityType(int aConnType) {
        this.connTypeCheck = aConnType;
    }

    // ===========================================================
    // Methods from SuperClass/Interfaces
    // ===========================================================

    @Override
    public boolean isNetworkAvailable() {
        // Default mode: any active network counts, whatever its type.
        if (connTypeCheck == TYPE_GEN) {
            NetworkInfo active = mConnectionManager.getActiveNetworkInfo();
            // getActiveNetworkInfo() returns null when no network is active.
            return active != null && active.isAvailable();
        } else {
            // Only Wi-Fi and mobile are checked explicitly. Any other type that is set makes this
            // always return false.
            if (connTypeCheck == ConnectivityManager.TYPE_WIFI) {
                NetworkInfo wifi = mConnectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                return wifi != null && wifi.isAvailable();
            } else if (connTypeCheck == ConnectivityManager.TYPE_MOBILE) {
                NetworkInfo mobile = mConnectionManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                return mobile != null && mobile.isAvailable();
            }
        }
        return false;
    }

}
