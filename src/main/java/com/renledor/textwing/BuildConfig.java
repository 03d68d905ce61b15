package com.renledor.textwing;

/**
 * BuildConfig for com.renledor.textwing.
 */
public final class BuildConfig {
    /** Whether this is a debug build. */
    public static final boolean DEBUG = false;

    /** The application ID (matches the package). */
    public static final String APPLICATION_ID = "com.renledor.textwing";

    /** The build type (e.g. "debug" or "release"). */
    public static final String BUILD_TYPE = "release";

    /** Textwing display version. */
    public static final String VERSION_NAME = "5.0.8";

    /** Android version code. */
    public static final int VERSION_CODE = 6;

    /** Current pack version. */
    public static final String PACK_VERSION = "p0BL7MYK5mBGle9qusPHUL";

    /** Textwing lease public key. */
    public static final String TEXTWING_LEASE_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE_pAlXL6EJ_zR9qykU5Q82HCTSJudTPymiapHzPmDp-bEod5HEgSs7gt4udJUDcDpb5AUHjLxMxVhxC0k3I_qjg";

    /** Textwing server URL. */
    public static final String TEXTWING_SERVER = "https://textwing-app.example";

    /** Google Web OAuth 2.0 client ID. */
    public static final String GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com";
}
