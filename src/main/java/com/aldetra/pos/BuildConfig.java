package com.aldetra.pos;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.aldetra.pos";

  public static final String FLAVOR = "production";

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;

  public static final String DATABASE_NAME = "aldetra_pos_v4.db";

  public static final String VERSION_NAME = "1.4.0";

  public static final int VERSION_CODE = 60;

  public static final String CORPORATE_BOOTSTRAP_PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAElfRdtPXeAHYLgjh3vEfJ1XU+FaDYH8QByIvBC6TRjBmhIZIm+ZU4wYZdDO1bWGiMu8VzUVdjNk0b1Ptn1Ng7dg==";

  public static final String DEFAULT_BRANCH_ID = "";

  public static final String DEFAULT_STORE_CODE = "";

  public static final String DEFAULT_TERMINAL_ID = "pos-01";

  public static final String PREFS_NAME = "aldetra_universal_pos_prefs";

  public static final String API_BASE_URL = "https://api.pos-backend.example";

  public static final Boolean IS_MANUAL_LAN_BUILD = false;

  public static final Boolean IS_PRODUCTION_SYNC_ENABLED = true;

  public static final Boolean IS_STAGING_ISOLATED_BUILD = BuildConfig.IS_MANUAL_LAN_BUILD;

  public static final String ENV_LABEL = "PROD";

  public static final boolean TEST_FREEZE_MODE = false;

  public static final String BUILD_TIME = "2026-12-03 16:30:09";
}
