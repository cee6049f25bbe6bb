package uni.dcloud.io.txxscanner;

public final class R {
  private R() {}
}
