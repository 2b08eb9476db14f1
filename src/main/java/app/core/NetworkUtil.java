/*
 * Reports whether the device has a connected Wi-Fi or mobile data network by scanning every entry
 * from ConnectivityManager.getAllNetworkInfo.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    public static boolean isNetworkAvailable(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            // Type names are compared ignoring case; networks of any other type never count, even
            // when connected.
            if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
                if (ni.isConnected()) haveConnectedWifi = true;
            }

            if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
                if (ni.isConnected()) haveConnectedMobile = true;
            }
        }

        return haveConnectedWifi || haveConnectedMobile;
    }
}
