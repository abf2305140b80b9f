package com.obvaria.tetekelly;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher = 2131165298;
    public static int ic_notif = 2131165299;
    public static int tk_icon_bg = 2131165314;
    public static int tk_icon_fg = 2131165315;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_round = 2131492865;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131623964;
    public static int gcm_defaultSenderId = 2131623991;
    public static int google_api_key = 2131623992;
    public static int google_app_id = 2131623993;
    public static int google_crash_reporting_api_key = 2131623994;
    public static int google_storage_bucket = 2131623995;
    public static int project_id = 2131623996;

    private string() {}
  }

  public static final class style {
    public static int Theme_TeteKelly = 2131689738;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2131820544;

    private xml() {}
  }
}
