package im.grouvi.app.ui.extensions.customtabs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.customtabs.CustomTabsService;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the browser to use for Custom Tabs.
 */
public class CustomTabsHelper {

    private static String sPackageNameToUse;

    private CustomTabsHelper() {}

    /**
     * The default browser when it supports Custom Tabs, else the first browser that does, else
     * null. A found package is kept for the life of the process.
     */
    public static String getPackageNameToUse(Context context) {
        if (sPackageNameToUse != null) return sPackageNameToUse;

        PackageManager pm = context.getPackageManager();
        Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        ResolveInfo defaultHandler = pm.resolveActivity(activityIntent, 0);
        String defaultPackageName = defaultHandler != null ? defaultHandler.activityInfo.packageName : null;

        List<String> supportingPackages = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(activityIntent, 0)) {
            Intent serviceIntent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
                    .setPackage(info.activityInfo.packageName);
            if (pm.resolveService(serviceIntent, 0) != null) {
                supportingPackages.add(info.activityInfo.packageName);
            }
        }

        if (supportingPackages.contains(defaultPackageName)) {
            sPackageNameToUse = defaultPackageName;
        } else if (!supportingPackages.isEmpty()) {
            sPackageNameToUse = supportingPackages.get(0);
        }
        return sPackageNameToUse;
    }
}
