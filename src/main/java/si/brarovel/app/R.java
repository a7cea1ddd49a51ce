package si.brarovel.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}
    public static int night = 0x7f020015;
    public static int accent = 0x7f020000;
    public static int ink = 0x7f020014;
  }

  public static final class drawable {
    private drawable() {}
    public static int logo = 0x7f04001d;
    public static int ic_notification = 0x7f04001c;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f080000;
  }

  public static final class string {
    private string() {}
    public static int app_name = 0x7f0a0001;
    public static int google_app_id = 0x7f0a0027;
    public static int google_api_key = 0x7f0a0026;
    public static int project_id = 0x7f0a0067;
    public static int gcm_defaultSenderId = 0x7f0a0025;
    public static int google_storage_bucket = 0x7f0a0029;
    public static int google_crash_reporting_api_key = 0x7f0a0028;
  }

  public static final class style {
    private style() {}
    public static int Theme_BraroVel = 0x7f0b000a;
  }

  public static final class xml {
    private xml() {}
    public static int locales_config = 0x7f0d0002;
    public static int file_paths = 0x7f0d0000;
    public static int network_security_config = 0x7f0d0003;
  }
}
