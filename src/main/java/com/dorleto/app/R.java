package com.dorleto.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int border_color = 0x7f040002;
    public static int border_subtle = 0x7f040003;
    public static int brand_cream = 0x7f040004;
    public static int brand_cyan = 0x7f040005;
    public static int brand_magenta = 0x7f040006;
    public static int brand_purple = 0x7f040007;
    public static int brand_red = 0x7f040008;
    public static int canvas_deep = 0x7f04000f;
    public static int surface = 0x7f04001d;
    public static int surface_card = 0x7f04001e;
    public static int surface_deep = 0x7f04001f;
    public static int text_primary = 0x7f040020;
    public static int text_secondary = 0x7f040021;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_badge_rounded = 0x7f060001;
    public static int bg_banner_placeholder = 0x7f060002;
    public static int bg_card_event = 0x7f060003;
    public static int ic_google_logo = 0x7f06001f;
    public static int ic_strangle_emblem = 0x7f060020;
    public static int ic_strangle_logo = 0x7f060021;
    public static int ic_strangle_wordmark = 0x7f060022;
    public static int strangle_brand_poster = 0x7f060030;
  }

  public static final class raw {
    private raw() {}

    public static int chat_notification = 0x7f0a0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0b0001;
    public static int campus_pool = 0x7f0b0009;
    public static int default_web_client_id = 0x7f0b0021;
    public static int gcm_defaultSenderId = 0x7f0b0027;
    public static int global_pool = 0x7f0b0028;
    public static int google_api_key = 0x7f0b0029;
    public static int google_app_id = 0x7f0b002a;
    public static int google_crash_reporting_api_key = 0x7f0b002b;
    public static int google_storage_bucket = 0x7f0b002c;
    public static int leave_call = 0x7f0b002f;
    public static int project_id = 0x7f0b006c;
    public static int start_matching = 0x7f0b0070;
    public static int tagline = 0x7f0b0074;
  }

  public static final class style {
    private style() {}

    public static int Theme_Strangle = 0x7f0c0008;
  }
}
