/**
 * Holds one string value; the two-argument constructor keeps only url.
 */
public final class TextHolder {
  private String value;
  TextHolder() {
  }
  TextHolder(String title, String url) {    
    this.value = url;
  }
  public final String getValue() {
    return this.value;
  }
}
