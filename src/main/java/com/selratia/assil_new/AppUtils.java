package com.selratia.assil_new;

import android.content.Context;

/** The app's name, for texts such as "Listening to ...". */
public class AppUtils {

    /** The string resource of the app's label, 0 when the label is plain text. */
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int id) {
        return id != 0 ? context.getString(id) : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
