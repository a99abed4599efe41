/*
 * Builds a process-wide configuration singleton from layered raw property files and a referral
 * code. init matches the context's package name to an AppVariant. The constructor then loads every
 * PropertyFile into propertySets, resolves the referral code from the app-specific values, and
 * starts a PropertiesLoader thread that may replace that code with one read from external storage.
 * Lookups walk PropertyFile in declaration order, take the first non-empty value, and otherwise
 * use the key's default. The loader thread shares the loading, loaded and referralCode fields with
 * this class.
 */
package com.evernote.releaseprops;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.evernote.widget.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

public final class ReleaseProperties {
    private static ReleaseProperties instance = null;

    final static String LINE_SEPARATOR = System.getProperty("line.separator");

    static int BUILD_PROP_RES = R.raw.build_prop;

    /**
     * Synchronized on the class, so concurrent first calls create one instance; later calls do
     * nothing, even with a different context.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            String packageName = context.getPackageName();
            AppVariant app = null;
            // The first variant whose package name matches exactly wins.
            for (AppVariant appPackage : AppVariant.values()) {
                if (appPackage.getPackageName().equals(packageName)) {
                    app = appPackage;
                    Log.i(TAG, "Current app is: " + app.getAppKey());
                    break;
                }
            }

            // An unmatched package fails with IllegalStateException instead of leaving instance
            // null.
            if (app == null) {
                throw new IllegalStateException("App package is not supported");
            }
            instance = new ReleaseProperties(context, app);
        }
    }

    /**
     * Lazily initializes; calling init from here re-enters the same class lock, which Java allows.
     */
    public static synchronized ReleaseProperties getInstance(Context context) {
        if (instance == null) {
            init(context);
        }
        return instance;
    }

    /**
     * Maps each PropertyFile to its PropertiesSet; a file that failed to load has no entry.
     */
    public HashMap propertySets = new HashMap();
    private boolean referralFromFile = false;

    private static final String TAG = "ReleaseProperties";

    /**
     * loaded receives the loader thread's return value; loading is set true before the thread
     * starts and cleared under loadLock, with notifyAll, when the thread ends.
     */
    boolean loaded = false;
    boolean loading = false;
    Object loadLock = new Object();

    private Context context;
    private String referralCode;
    public final AppVariant appPackage;

    private ReleaseProperties(Context context, AppVariant appVariant) {
        this.context = context;
        this.appPackage = appVariant;

        // Every file is attempted; a missing or unreadable one is logged and skipped, so lookups
        // fall through to the next file.
        for (PropertyFile propertyFile : PropertyFile.values()) {
            loadPropertyFile(propertyFile);
        }


        // This runs before the loader thread starts, so the thread can persist this value when no
        // referral file exists.
        referralCode = resolveAppValue(appPackage, LookupKey.REFERRAL_CODE);

        // The thread may later overwrite referralCode with the code read from a file.
        startLoadingThread();

        // Log the resolved value of every property key
        StringBuilder sb = new StringBuilder();
        sb.append("ReleaseProperties: ").append(LINE_SEPARATOR);
        for (PropertyKey propertyKey : PropertyKey.values()) {
            sb.append("  ").append(propertyKey.getKey()).append("=").append(lookupValue(propertyKey)).append(LINE_SEPARATOR);
        }
        Log.i(TAG, sb.toString());
    }

    /**
     * loading stays true until the loader thread finishes, whatever the outcome.
     */
    private void startLoadingThread() {
        // Set before start so that a thread which finishes quickly cannot have its cleared flag
        // overwritten by this assignment.
        loading = true;
        new PropertiesLoader(this).start();
    }

    /**
     * Returns null when external storage is not mounted or has no root directory; otherwise
     * returns the storage root plus the file name chosen by old.
     */
    private static String getReferralPath(boolean old) {
        String path = null;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File rootDir = Environment.getExternalStorageDirectory();
            if (rootDir != null) {
                path = rootDir.getPath();
                if (old) {
                    path += "/Evernote/code.txt";
                } else {
                    path += "/.enref";
                    Log.d(TAG, "getReferralPersistencePath():: old=" + old + ":: path=" + path);
                }
            }
        } else {
            Log.e(TAG, "getPropertyPath()::state not mounted=" + state);
        }

        return path;
    }

    /**
     * Parses one raw resource, then splits out per-variant values: for each AppVariant and
     * LookupKey it reads prefix.name, for example hello.x for HELLO, into that variant's
     * AppProperties. If the resource is missing or reading fails, it returns false and registers
     * nothing.
     */
    private boolean loadPropertyFile(PropertyFile propFile) {
        Properties fileProps = new Properties();
        try {
            InputStream in = context.getResources().openRawResource(propFile.getResId());
            try {
                fileProps.load(in);
            } finally {
                // Closed in finally so a parse error does not leak the stream.
                in.close();
            }
            Log.i(TAG, "propFile: " + propFile.getLabel() + " is now loaded");
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, "Failed to find prop file resource: " + propFile.getLabel());
            return false;
        } catch (IOException e) {
            Log.e(TAG, "Failed to open " + propFile.getLabel() + " property file", e);
            return false;
        }

        // Every variant gets an AppProperties, even when the file has none of its entries, so
        // later lookups find an empty holder rather than null.
        HashMap appPropsMap = new HashMap();
        for (AppVariant appVariant : AppVariant.values()) {
            AppProperties appProps = new AppProperties(appVariant.getAppKey());
            for (LookupKey lookupKey : LookupKey.values()) {
                String prop = fileProps.getProperty(appVariant.getAppKey() + "." + lookupKey.getKey());
                if (prop != null) {
                    appProps.setValue(lookupKey.getKey(), prop);
                }
            }
            appPropsMap.put(appVariant, appProps);
        }

        PropertiesSet propertiesSet = new PropertiesSet(propFile.getLabel(), appPropsMap, fileProps);
        propertySets.put(propFile, propertiesSet);
        return true;
    }

    /**
     * Runs on the loader thread. It returns false when the path is empty or anything throws, and
     * true otherwise, including when the file's first line is blank and the resource-derived code
     * is kept.
     */
    final protected boolean loadReferralCode() {
        BufferedReader in = null;
        try {
            //
            // Load referral code from a persisted file, else persist the current one
            //
            // Evernote/code.txt on external storage
            final String PATH_REFERRAL_NEW = getReferralPath(true);
            // .enref on external storage
            final String PATH_REFERRAL_OLD = getReferralPath(false);

            // When storage is not mounted both paths are null, and this check stops the load.
            if (TextUtils.isEmpty(PATH_REFERRAL_OLD)) {
                return false;
            }

            File referralFileNew = new File(PATH_REFERRAL_NEW);
            File referralFileOld = new File(PATH_REFERRAL_OLD);

            // Try the new path file first and second the old path.
            final File file = referralFileNew.exists() && referralFileNew.isFile() && referralFileNew.canRead() ? referralFileNew
                    : referralFileOld.exists() && referralFileOld.isFile() && referralFileOld.canRead() ? referralFileOld
                    : null;

            // Only the first line is read and trimmed, and an empty result leaves referralCode
            // unchanged. When neither file is readable, the current code is written to the
            // old=false path so a later start reads it back.
            if (file != null) {
                in = new BufferedReader(new FileReader(file));
                String inputLine = in.readLine();
                if (inputLine != null) {
                    String code = inputLine.trim();
                    if (code.length() > 0) {
                        referralCode = code;
                        referralFromFile = true;
                        Log.i(TAG, "From file referralCode=" + referralCode);
                    }
                }
            } else {
                // The method returns true whether or not this write succeeds.
                writeTrackingFile(PATH_REFERRAL_OLD, referralCode);
            }
        } catch (Exception e) {
            return false;
        } finally {
            // Close errors are ignored so they cannot change the returned result.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ex2) {
            }
        }
        return true;
    }

    /**
     * Creates parent directories and the file if needed, then replaces its contents with value's
     * bytes in the platform default charset. Any exception, including one from a null value or
     * unwritable storage, is logged and gives false.
     */
    private static boolean writeTrackingFile(String path, String value) {
        boolean written = false;

        File file = new File(path);

        try {
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(value.getBytes());
            } finally {
                fos.close();
            }
            written = true;
        } catch (Exception e) {
            Log.e(TAG, "writeTrackingFile()" + e.toString(), e);
        }

        return written;
    }

    /**
     * Reads a top-level key, with no variant prefix, from each file in PropertyFile order; the
     * first non-empty value wins, and otherwise the key's default is used. For example, if RELEASE
     * lacks the key, PLAY has x and BASE has y, the result is x.
     */
    private String lookupValue(PropertyKey propertyKey) {
        String value = null;
        for (PropertyFile propertyFile : PropertyFile.values()) {
            value = lookupPropertySetValue(propertyFile, propertyKey);
            if (!TextUtils.isEmpty(value)) {
                break;
            }
        }
        if (TextUtils.isEmpty(value)) {
            value = propertyKey.getDefaultValue();
        }
        return value;
    }

    private String lookupPropertySetValue(PropertyFile propFile, PropertyKey propertyKey) {
        PropertiesSet propertiesSet = (PropertiesSet) propertySets.get(propFile);
        return (propertiesSet != null) ? propertiesSet.getProperty(propertyKey.getKey()) : null;
    }

    private AppProperties getAppProperties(PropertyFile propFile, AppVariant appVariant) {
        final PropertiesSet propertiesSet = (PropertiesSet) propertySets.get(propFile);
        // Null when this property file could not be loaded
        return (propertiesSet != null && propertiesSet.propertyMap != null) ? (AppProperties) propertiesSet.propertyMap.get(appVariant) : null;
    }

    /**
     * Uses the same layered walk and default fallback as getValue(LookupKey), but for an
     * explicitly given variant and without the null check.
     */
    private String resolveAppValue(AppVariant appPackage, LookupKey key) {
        String value = null;
        for (PropertyFile propertyFile : PropertyFile.values()) {
            value = getValue(propertyFile, appPackage, key);
            if (!TextUtils.isEmpty(value)) {
                break;
            }
        }
        if (TextUtils.isEmpty(value)) {
            value = key.getDefaultValue();
        }
        return value;
    }

    /**
     * Reads a single file with no fallback, returning null when that file did not load or has no
     * value for the key.
     */
    public final String getValue(PropertyFile propFile, AppVariant appPackage, LookupKey key) {
        AppProperties appProperties = getAppProperties(propFile, appPackage);
        return appProperties != null ? appProperties.getValue(key) : null;
    }

    /**
     * Layered lookup for the current variant; a null appPackage skips straight to the key's
     * default.
     */
    public final String getValue(LookupKey key) {
        String value = null;
        if (appPackage != null) {
            for (PropertyFile propertyFile : PropertyFile.values()) {
                value = getValue(propertyFile, appPackage, key);
                if (!TextUtils.isEmpty(value)) {
                    break;
                }
            }
        }
        if (TextUtils.isEmpty(value)) {
            value = key.getDefaultValue();
        }
        return value;
    }

    /**
     * Reads one file only for the current variant and never applies the default, so callers can
     * tell which layer supplied a value.
     */
    public final String getValue(PropertyFile propFile, LookupKey key) {
        if (appPackage != null) {
            AppProperties appProperties = getAppProperties(propFile, appPackage);
            if (appProperties != null) {
                return appProperties.getValue(key);
            }
        }
        return null;
    }

    public final AppVariant getAppPackage() {
        return appPackage;
    }
}
