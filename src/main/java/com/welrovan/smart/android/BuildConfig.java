package com.welrovan.smart.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.welrovan.smart.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "live";
  public static final int VERSION_CODE = 225;
  public static final String VERSION_NAME = "4.0.8";
  public static final String APPNEXT_BANNER_THEME = "YOUR_APPNEXT_PLACEMENT_ID";
  public static final String APPNEXT_BANNER_THEME_DETAILS = "YOUR_APPNEXT_PLACEMENT_ID";
  public static final String APPNEXT_INTERTITIAL_SETTINGS = "YOUR_APPNEXT_PLACEMENT_ID";
  public static final String APPNEXT_INTERTITIAL_THEME = "YOUR_APPNEXT_PLACEMENT_ID";
  public static final String APPNEXT_NATIVE_1 = "YOUR_APPNEXT_PLACEMENT_ID";
  public static final String APPNEXT_NATIVE_2 = "YOUR_APPNEXT_PLACEMENT_ID";
  public static final String IS_APPKEY = "YOUR_IRONSOURCE_APP_KEY";
  public static final String IS_DefaultBanner = "YOUR_IRONSOURCE_PLACEMENT_ID";
  public static final String IS_PremiumTheme = "PremiumTheme";
  public static final String IS_SettingBanner = "YOUR_IRONSOURCE_PLACEMENT_ID";
  public static final String IS_SettingIntrestial = "YOUR_IRONSOURCE_PLACEMENT_ID";
  public static final String IS_ThemeBanner = "YOUR_IRONSOURCE_PLACEMENT_ID";
  public static final String IS_ThemeIntrestial = "YOUR_IRONSOURCE_PLACEMENT_ID";
  public static final String TESTID = "";
  public static final String admob_feedNative = "YOUR_ADMOB_AD_UNIT_ID";
  public static final String admob_menuNative = "YOUR_ADMOB_AD_UNIT_ID";
  public static final String admob_searchNative = "YOUR_ADMOB_AD_UNIT_ID";
  public static final String main_inline_banner = "YOUR_ADMOB_AD_UNIT_ID";
  public static final String setting_adaptive_banner = "YOUR_ADMOB_AD_UNIT_ID";
  public static final String setting_details_intrestial = "YOUR_ADMOB_AD_UNIT_ID";
  public static final String themeDetail_adaptive_banner = "YOUR_ADMOB_AD_UNIT_ID";
  public static final String theme_adaptive_banner = "YOUR_ADMOB_AD_UNIT_ID";
  public static final String theme_home_intrestial = "YOUR_ADMOB_AD_UNIT_ID";
  public static final String themes_open_ads = "YOUR_ADMOB_AD_UNIT_ID";
  public static final String themes_reward_ads = "YOUR_ADMOB_AD_UNIT_ID";
  public static final Long PLACEMENT_ID = 0L;
  public static final Long PLACEMENT_ID_BANNER = 0L;
  public static final Long PLACEMENT_ID_NATIVE = 0L;
  public static final Long PLACEMENT_ID_SETTING = 0L;
  // Host of the theme store: its API, file host, country lookup and play-themes index. Not final: the
  // start and the tests point it at the replacement server. Ends with "/".
  public static String DY_DOMAIN = "https://themes.example/";
}
