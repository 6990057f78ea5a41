package dev.quabebex.housewarming;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int bad = 0x7f050021;
    public static int cue = 0x7f05002c;
    public static int good = 0x7f050035;
    public static int muted = 0x7f050044;
    public static int paper = 0x7f050047;
    public static int riser = 0x7f050052;
    public static int room = 0x7f050053;
    public static int rule = 0x7f050054;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_note = 0x7f07005d;
  }

  public static final class id {
    private id() {}

    public static int desktopUa = 0x7f080051;
    public static int ids = 0x7f080063;
    public static int log = 0x7f08006e;
    public static int logScroll = 0x7f08006f;
    public static int prepare = 0x7f08007d;
    public static int start = 0x7f08009d;
    public static int track = 0x7f0800b8;
    public static int verdict = 0x7f0800bd;
    public static int web = 0x7f0800c3;
  }

  public static final class layout {
    private layout() {}

    public static int activity_spike = 0x7f0b001c;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0c001c;
  }

  public static final class style {
    private style() {}

    public static int Theme_Housewarming = 0x7f0d010f;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f0f0000;
  }
}
