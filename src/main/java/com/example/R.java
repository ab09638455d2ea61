package com.example;

public final class R {
  private R() {
  }

  public static final class color {
    private color() {
    }

    public static int black = 2130837506;

    public static int purple_200 = 2130837511;

    public static int purple_500 = 2130837512;

    public static int purple_700 = 2130837513;

    public static int teal_200 = 2130837514;

    public static int teal_700 = 2130837515;

    public static int white = 2130837518;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int ic_launcher_background = 2130968582;

    public static int ic_launcher_foreground = 2130968583;

    public static int orange_vpn_logo = 2130968597;
  }

  public static final class font {
    private font() {
    }

    public static int jetbrains_mono = 2131034112;

    public static int plus_jakarta_sans = 2131034113;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 2131296256;

    public static int ic_launcher_round = 2131296257;
  }

  public static final class string {
    private string() {
    }

    public static int app_full_title = 2131361793;

    public static int app_name = 2131361794;

    public static int enter_access_key = 2131361807;

    public static int exit_ip_label = 2131361808;

    public static int get_free_pro_key = 2131361809;

    public static int kill_switch_subtitle = 2131361812;

    public static int kill_switch_title = 2131361813;

    public static int privacy_policy_label = 2131361873;

    public static int pro_access_hub_title = 2131361874;

    public static int search_locations_hint = 2131361877;

    public static int status_connected = 2131361883;

    public static int status_connecting = 2131361884;

    public static int status_disconnected = 2131361885;

    public static int status_reconnecting = 2131361886;

    public static int support_label = 2131361887;

    public static int update_now_button = 2131361893;

    public static int update_required_subtitle = 2131361894;

    public static int update_required_title = 2131361895;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_MyApplication = 2131427338;
  }

  public static final class xml {
    private xml() {
    }

    public static int backup_rules = 2131558400;

    public static int data_extraction_rules = 2131558401;
  }
}
