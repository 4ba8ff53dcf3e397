package uk.co.jalmevik.overlaypermission;

public final class R {
  private R() {}
}
