package galbetia.matrix.privatization;

public final class R {
  private R() { /* Hide constructor */ }

  public static final class string {
    public static final int app_name = 2131624013;

    private string() { /* Hide constructor */ }
  }
}
