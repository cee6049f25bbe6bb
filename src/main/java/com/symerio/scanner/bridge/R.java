package com.symerio.scanner.bridge;

public final class R {
  private R() {}
}
