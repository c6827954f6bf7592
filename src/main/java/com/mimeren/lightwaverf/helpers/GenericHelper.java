/*
 * Static utilities: a main-thread check, random ranges, the debuggable flag, fragment
 * transactions, email validation, package-manager queries, network and Wi-Fi state, MAC address
 * splitting and the app's version info. The fragment helpers all lead into the five-argument
 * addFragment, which chooses between add and replace and handles the back stack. Apart from
 * overloads that delegate, most methods stand alone.
 */
package com.mimeren.lightwaverf.helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.EditText;

import com.mimeren.lightwaverf.util.Log;

import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GenericHelper {


    private GenericHelper() {};

    public static boolean isMainThread() {
        // This is true only on the UI thread, because it compares the calling thread with the main
        // looper's thread.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public static long getRandom(int from_range, int to_range) {
        Random rand = new Random();
        // Both ends are inclusive: (1, 3) calls nextInt(3), which gives 0 to 2, then adds 1 to
        // give 1 to 3. If to_range is below from_range, the bound is not positive and nextInt
        // throws.
        return rand.nextInt(to_range - from_range + 1) + from_range;
    }

    public static boolean isDebuggable(Context context) {
        // This reads the installed app's FLAG_DEBUGGABLE, which is separate from the mode
        // BuildHelper derives from BuildConfig.
        return ( 0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) );
    }

    public static void logThreadName() {
        Log.v("Current Thread-name: " + Thread.currentThread().getName());
    }

    public static void addFragment(FragmentManager mFragmentManager, int containerId, Fragment fragment, boolean addToBackStack, boolean replace) {
        // A null manager makes this a no-op. addToBackStack(null) pushes an unnamed entry so Back
        // can undo the transaction, and commit only schedules it, so the fragment is not attached
        // yet when this returns.
        if (mFragmentManager != null) {
            FragmentTransaction transaction = mFragmentManager.beginTransaction();
            if(replace) {
                transaction.replace(containerId, fragment);
            } else {
                transaction.add(containerId, fragment);
            }
            if (addToBackStack) {
                transaction.addToBackStack(null);
            }
            //noinspection ConstantConditions
            transaction.commit();
        }
    }

    public static boolean isValidEmail(EditText editTextemail) {
        return isValidEmail(ViewHelper.getTextWrapper(editTextemail));
    }
    public static boolean isValidEmail(String email) {
        return email.toLowerCase().matches("^[a-z0-9._%+-]+@[a-z0-9.-]+\\.[a-z]{2,4}$");
    }

    public static void addContentFragment(FragmentManager mFragmentManager, Fragment fragment, boolean addToBackStack) {
        addFragment(mFragmentManager, android.R.id.content, fragment, addToBackStack, false);
    }
    public static void addFragment(FragmentManager mFragmentManager, int containerId, Fragment fragment, boolean addToBackStack) {
        addFragment(mFragmentManager, containerId, fragment, addToBackStack, false);
    }
    public static void replaceContentFragment(FragmentManager mFragmentManager, Fragment fragment, boolean addToBackStack) {
        addFragment(mFragmentManager, android.R.id.content, fragment, addToBackStack, true);
    }
    public static void replaceFragment(FragmentManager mFragmentManager, int containerId, Fragment fragment, boolean addToBackStack) {
        addFragment(mFragmentManager, containerId, fragment, addToBackStack, true);
    }

    public static boolean isIntentAvailable(Context context, String action) {
        return isIntentAvailable(context, action, null);
    }
    public static boolean isIntentAvailable(Context context, String action, String type) {
        boolean isIntentAvailable = false;
        PackageManager packageManager = context.getPackageManager();
        if (packageManager != null) {
            Intent intent = new Intent(action);
            // With no type, the intent matches on its action alone. MATCH_DEFAULT_ONLY limits the
            // result to activities that accept CATEGORY_DEFAULT, the ones an implicit
            // startActivity can reach.
            if(type != null) {
                intent.setType(type);
            }
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() > 0) {
                isIntentAvailable = true;
            }
        }
        return isIntentAvailable;
    }

    public static boolean isActivityAvailable(Context context, String packageName, String className) {
        boolean isActivityAvailable = false;
        PackageManager packageManager = context.getPackageManager();
        if (packageManager != null) {
            Intent intent = new Intent();
            // An explicit component is used, so this is true only when that exact class resolves
            // in that package.
            intent.setClassName(packageName, className);
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() > 0) {
                isActivityAvailable = true;
            }
        }
        return isActivityAvailable;
    }

    public static boolean hasFeature(Context context, String feature) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager != null && packageManager.hasSystemFeature(feature);
    }

    public static void startPlayStoreIntent(Context context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            // This runs only when nothing handles the market: scheme and falls back to the web
            // listing; if no browser exists either, this second call throws.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static boolean isAnyNetworkConnected(Context context) {
        boolean isNetworkConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            // A network that is still connecting also counts as connected.
            isNetworkConnected = netInfo != null && netInfo.isConnectedOrConnecting();
        }
        return isNetworkConnected;
    }

    public static String getCurrentSSID(Context context) {
        // This asks for the Wi-Fi network in particular, not whatever network is active.
        NetworkInfo networkInfo = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return getCurrentSSID(context, networkInfo);
    }
    public static String getCurrentSSID(Context context, NetworkInfo networkInfo) {
        // check WiFi Network state
        if (networkInfo != null && networkInfo.isConnected()) {
            // get connection info
            WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            // It returns "" when Wi-Fi is not connected or the SSID is empty, and strips quote
            // marks, so "\"Home\"" becomes "Home".
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            // check for valid connection info
            if (connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getSSID())) {
                // return SSID without quotes
                return connectionInfo.getSSID().replace("\"", "");
            }
        }
        return "";
    }
    public static int  sparseArrayIndexOfValue(SparseArray sparseArray, Object value) {
        for (int i=0;i<sparseArray.size();i++) {
            // Values are compared with equals rather than by identity, and the result is an index,
            // not a key; -1 means no value matched.
            if (sparseArray.valueAt(i).equals(value)) {
                return i;
            }
        }
        return -1;
    }

    public static String getNthMacAddressElement(String macAddress, int... elements) {
        // Only upper-case hex matches; each separator may be a colon or a dash, and the two may be
        // mixed.
        final Pattern regex = Pattern.compile("^([A-F0-9]{2})[:-]([A-F0-9]{2})[:-]([A-F0-9]{2})[:-]([A-F0-9]{2})[:-]([A-F0-9]{2})[:-]([A-F0-9]{2})$");
        final Matcher m = regex.matcher(macAddress);
        String elementsExtracted = "";
        if (m.matches() && m.groupCount() == 6) {
            // The elements are 1-based group numbers, and the picked pairs are joined by colons:
            // "00:1A:2B:3C:4D:5E" with 2 and 3 gives "1A:2B". An address that does not match gives
            // "".
            for (int i = 0; i < elements.length; i++) {
                elementsExtracted += m.group(elements[i]);
                if (i != elements.length - 1) {
                    elementsExtracted += ":";
                }
            }
        }
        return elementsExtracted;
    }

    public static int getNthMacAddressElementAsInt(String macAddress, int ... elements) {
        int result = 0;
        try {
            // Parsing is decimal, so "12" gives 12, while "1A" or several joined elements throw
            // and leave 0.
            result = Integer.parseInt(getNthMacAddressElement(macAddress, elements));
        } catch (NumberFormatException e) {}
        return result;
    }

    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (Exception ignore) {}
        return versionCode;
    }

    public static String getVersionName(Context context) {
        String versionName = "Unknown";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception ignore) {}
        return versionName;
    }
}
