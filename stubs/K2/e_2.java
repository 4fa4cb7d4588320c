// Stand-in for an obfuscated class of Flutter's embedding, which can't be had here: the Flutter
// loader, whose b(assetPath) gives the lookup key of a bundled Flutter asset.
package K2;

public final class e_2 {
  private static final String FLUTTER_ASSETS_DIR = "flutter_assets";

  public String b(String assetPath) {
    return FLUTTER_ASSETS_DIR + "/" + assetPath;
  }
}
