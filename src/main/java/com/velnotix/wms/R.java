package com.velnotix.wms;

public final class R {
  private R() {
  }

  public static final class color {
    public static int ic_launcher_background = 2131034127;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_velnotix_lager_logo = 2131165206;

    public static int ic_google_g = 2131165213;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131427328;

    public static int ic_launcher_foreground = 2131427329;

    public static int ic_launcher_round = 2131427330;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 2131558403;

    public static int bisprint_relay_disabled_hint = 2131558405;

    public static int bisprint_relay_enabled_hint = 2131558406;

    public static int bisprint_relay_failed_count = 2131558407;

    public static int bisprint_relay_pending_count = 2131558408;

    public static int bisprint_relay_retry_failed = 2131558409;

    public static int bisprint_relay_run_now = 2131558410;

    public static int bisprint_relay_stuck_warning = 2131558411;

    public static int bisprint_relay_subtitle = 2131558412;

    public static int bisprint_relay_title = 2131558413;

    public static int default_web_client_id = 2131558443;

    public static int gcm_defaultSenderId = 2131558446;

    public static int google_api_key = 2131558447;

    public static int google_app_id = 2131558448;

    public static int google_crash_reporting_api_key = 2131558449;

    public static int google_storage_bucket = 2131558450;

    public static int project_id = 2131558513;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_VelnoTixWms = 2131623945;

    private style() {
    }
  }

  public static final class xml {
    public static int file_paths = 2131755008;

    private xml() {
    }
  }
}
