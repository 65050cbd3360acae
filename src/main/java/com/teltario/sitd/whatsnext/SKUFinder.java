/*
 * Works out the device build's SKU variant and a few telephony capabilities, caching each answer
 * in a static field after the first lookup. The variant is read from a system property and mapped
 * onto the SKU enum, with WW as the fallback. The public sets then decide which variants need a
 * EULA dialog or start with features disabled. Voice support is checked through reflection on
 * TelephonyManager, and messaging support by resolving an SMS send intent.
 */
package com.teltario.sitd.whatsnext;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import com.teltario.sitd.tool.AsusSystemProperties;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

public final class SKUFinder {

    private SKUFinder() {
        // Suppress utility class instantiation.
    }

    public enum SKU {
        WW, CN, CTA, JP, US, TW, RU, ID, STARHUB, CHT, ATT, TWM, TIM, EDU_NA, CMCC, TR, BBY
    }

    private static SKU cachedSKU = null;
    /**
     * Variants in SKU_SET_REQUIRE_EULA_DIALOG need the EULA dialog, and those in
     * SKU_SET_DEFAULT_DISABLE_ALL have the card deck turned off.
     */
    public static EnumSet<SKU> SKU_SET_REQUIRE_EULA_DIALOG = EnumSet.of(SKU.CN, SKU.CTA);
    public static EnumSet<SKU> SKU_SET_DEFAULT_DISABLE_NOTIFICATION = EnumSet.of(SKU.BBY);
    public static EnumSet<SKU> SKU_SET_DEFAULT_DISABLE_ALL = EnumSet.of(SKU.BBY);

    /**
     * Also true on any variant when the persist.sys.cta.security property reads "1"; an unset
     * property defaults to "0".
     */
    public static boolean isEULADialogRequried() {
        return SKU_SET_REQUIRE_EULA_DIALOG.contains(getSKU())
                || AsusSystemProperties.get("persist.sys.cta.security", "0").equals("1");
    }

    /**
     * Reads the SKU property once and upper-cases it with the English locale, so the enum lookup
     * does not depend on the device language. An empty or unknown name makes valueOf throw; this
     * is logged and the result falls back to WW. Whichever value results is cached for all later
     * calls.
     */
    public static SKU getSKU() {
        SKU sku;
        if (cachedSKU != null) {
            sku = cachedSKU;
        } else {
            sku = SKU.WW;
            try {
                String sku_name = AsusSystemProperties.get("ro.build.asus.sku", "");
                sku = SKU.valueOf(sku_name.toUpperCase(Locale.ENGLISH));
            } catch (final Exception e) {
                Logger.w(SKUFinder.class, "Unknown SKU, treat as WW");
            }
            cachedSKU = sku;
        }
        return sku;
    }

    /**
     * A userdebug build counts as the debug SKU, as in WhatsNextSettings.isDebugMode.
     */
    public static boolean isDebugSku() {
        return "userdebug".equalsIgnoreCase(Build.TYPE);
    }

    /**
     * The card deck is off for SKUs that have the whole feature disabled by default.
     */
    public static boolean isCardDeckEnabled() {
        return !SKU_SET_DEFAULT_DISABLE_ALL.contains(getSKU());
    }

    private static Boolean sIsVoiceCapable = null;

    /**
     * Calls TelephonyManager.isVoiceCapable through reflection. A missing service, a missing
     * method or a failed call prints the stack trace and yields false. That false is cached like a
     * real answer, so later calls do not retry.
     */
    public static boolean isVoiceCapable(Context context) {
        boolean isVoiceCapable = false;

        if (sIsVoiceCapable != null) {
            isVoiceCapable = sIsVoiceCapable;
        } else {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                Class<?> telephonyManagerCls = telephonyManager.getClass();
                Method method = telephonyManagerCls.getMethod("isVoiceCapable", (Class[]) null);
                isVoiceCapable = (Boolean) method.invoke(telephonyManager, (Object[]) null);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            sIsVoiceCapable = isVoiceCapable;
        }

        return isVoiceCapable;
    }

    private static Boolean sIsMessagingCapable = null;

    /**
     * Judges capability by whether an activity can handle sending an SMS to a fixed number through
     * a smsto: URI; the first answer is kept in a static field.
     */
    public static boolean isMessagingCapable(Context context) {
        boolean isMessagingCapable = false;

        if (sIsMessagingCapable != null) {
            isMessagingCapable = sIsMessagingCapable;
        } else {
            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + "0800000123"));
            isMessagingCapable = isMessagingIntentRegistered(context, i);

            sIsMessagingCapable = isMessagingCapable;
        }

        return isMessagingCapable;
    }

    /**
     * SuppressLint covers the API 19 call, which runs only behind the SDK_INT check.
     */
    @SuppressLint("NewApi")
    private static boolean isMessagingIntentRegistered(Context contex, Intent intent) {
        final PackageManager pm = contex.getPackageManager();
        final List<ResolveInfo> smsAppList = pm.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        boolean isMessagingIntentRegistered = false;
        // From API 19 on, only the default SMS app counts: the intent must resolve to an activity
        // in that package, and a null default package gives false. Older versions accept any
        // activity that resolves the intent.
        if (Build.VERSION.SDK_INT >= 19) {
            final String defulatSMSPackage = Telephony.Sms.getDefaultSmsPackage(contex);
            int nSMSAppCount = 0;
            if (defulatSMSPackage != null) {
                for (ResolveInfo resolverInfo : smsAppList) {
                    if (defulatSMSPackage.equals(resolverInfo.activityInfo.packageName)) {
                        nSMSAppCount++;
                    }
                }
            }
            isMessagingIntentRegistered = nSMSAppCount > 0;
        } else {
            isMessagingIntentRegistered = !smsAppList.isEmpty();
        }
        return isMessagingIntentRegistered;
    }
}
