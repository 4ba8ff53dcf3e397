package uk.co.jalmevik.durablefile;

public final class R {
  private R() {}
}
