/*
 * Lists the supported app variants, each pairing a short key with an Android package name.
 * ReleaseProperties.init picks the variant whose package name equals the running context's.
 * loadPropertyFile uses the key as a prefix, so a file entry key.name belongs to that variant; for
 * example, hello.x belongs to HELLO.
 */
package com.evernote.releaseprops;

public enum AppVariant {
    EVERNOTE                ("evernote",         "com.evernote"),
    EVERNOTE_WORLD          ("evernoteWorld",    "com.evernote.world"),
    EVERNOTE_WIDGET         ("evernoteWidget",   "com.evernote.widget"),

    FOOD                    ("food",             "com.evernote.food"),
    HELLO                   ("hello",            "com.evernote.hello"),

    SKITCH                  ("skitch",           "com.evernote.skitch"),
    SKITCHDEV               ("skitchdev",        "com.evernote.skitch.dev"),
    SKITCHBETA              ("skitchbeta",       "com.evernote.skitch.beta"),
    SKITCHWORLD             ("skitchworld",      "com.evernote.skitch.world"),

    OFFICE_SUITE            ("office_suite",     "com.mobisystems.editor.office_with_reg"),
    ;

    private final String appKey;
    private final String packageName;

    AppVariant(String appKey, String packageName) {
        this.appKey = appKey;
        this.packageName = packageName;
    }

    public final String getAppKey() {
        return this.appKey;
    }

    public final String getPackageName() {
        return this.packageName;
    }
}
