package net.zalvodor.fdroid;

public final class R {
  private R() {
  }

  public static final class color {
    public static int ic_launcher_background = 0x7f05005f;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f070090;
    public static int ic_launcher_monochrome = 0x7f070091;
    public static int le_fil_logo_dark = 0x7f07009b;
    public static int le_fil_logo_light = 0x7f07009c;
    public static int le_fil_toolbar_logo = 0x7f07009d;

    private drawable() {
    }
  }

  public static final class id {
    public static int app_root = 0x7f08004a;
    public static int reload_site = 0x7f080145;
    public static int site_container = 0x7f08016a;
    public static int site_progress = 0x7f08016b;
    public static int site_renderer_error = 0x7f08016c;
    public static int site_webview = 0x7f08016d;
    public static int toolbar = 0x7f0801ac;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_main = 0x7f0b001c;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_round = 0x7f0d0001;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 0x7f0f001c;
    public static int reload_site = 0x7f0f00a0;
    public static int renderer_error_message = 0x7f0f00a1;
    public static int renderer_error_title = 0x7f0f00a2;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_ZalvoDorFDroid = 0x7f100227;

    private style() {
    }
  }
}
