// Stand-in for an obfuscated class of Flutter's embedding, which can't be had here: the Flutter
// asset lookup that the engine hands to the plugin, holding the Flutter loader in its field b.
package G2;

public final class i {
  public final Object b;

  public i(Object b) {
    this.b = b;
  }
}
