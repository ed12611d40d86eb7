package MeltaNix.Imaging.Artifacts;

/**
 * Keeps the end offset of the last reported keyword; it starts at 0.
 */
public class KeywordResult {

  private long __End = 0;

  public boolean IsKeyFounded(long offset) {
    return __End >= offset;

  }

  public void SetKeyword(long keywordEnd) {
    __End = keywordEnd;
  }

}
