/*
 * Stateless checks that match a URL's parts against a registered origin and turn an encoded path
 * into a checked package-relative one. The router methods then place that path under a base path
 * to choose between a file and the index fallback. Each segment is decoded after splitting, so
 * every check sees decoded text.
 */
package com.valdetec.flutter_inappwebview_android.types;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The origin and path rules of LocalH5SchemeDispatcher. Paths here are relative to the package:
 * no leading slash, "" for the package root.
 */
public final class LocalH5PathPolicy {
  private static final String BUNDLE_SOURCE = "bundle";

  private LocalH5PathPolicy() {}

  /**
   * Only the app's own bundle, with dynamic packages not enabled, is a static bundle.
   */
  public static boolean isStaticBundle(String source, Object dynamicPackageEnabled) {
    // Boolean.FALSE.equals makes a null, missing or non-Boolean flag count as not static, not only
    // an explicit true.
    return BUNDLE_SOURCE.equals(source) && Boolean.FALSE.equals(dynamicPackageEnabled);
  }

  /**
   * Plain equals is case-sensitive, so a scheme or host with capitals matches only after the
   * caller lower-cases it. A port of -1 means none was given, and any user info, even empty,
   * fails.
   */
  public static boolean hasExactOrigin(String scheme, String host, int port, String userInfo,
                                       String expectedScheme, String expectedHost) {
    return scheme != null && host != null && port == -1 && userInfo == null
        && scheme.equals(expectedScheme) && host.equals(expectedHost);
  }

  /**
   * Empty segments are dropped, so "/app/" and "/app" both give "app" and "/" gives "". Returns
   * null for a path that can't be served safely: a "." or ".." segment, a backslash, a control
   * character, an encoded slash or a broken percent escape.
   */
  public static String normalizedRelativePath(String encodedPath) {
    StringBuilder normalized = new StringBuilder();
    // Splitting "/app//main.js" gives "", "app", "", "main.js"; the empty parts are skipped, so
    // leading, trailing and doubled slashes vanish and an empty path gives "".
    for (String segment : encodedPath.split("/")) {
      if (segment.isEmpty()) continue;
      String decoded = percentDecode(segment);
      if (decoded == null || decoded.equals(".") || decoded.equals("..")) return null;
      for (int i = 0; i < decoded.length(); i++) {
        char ch = decoded.charAt(i);
        // A slash here can only come from a decoded %2F, since splitting removed the literal ones.
        if (ch < 0x20 || ch == 0x7f || ch == '/' || ch == '\\') return null;
      }
      if (normalized.length() > 0) normalized.append('/');
      normalized.append(decoded);
    }
    return normalized.toString();
  }

  /**
   * The path relative to the router base path, "" for the base itself, or null when the path does
   * not lie under the base.
   */
  public static String stripRouterBasePath(String routerBasePath, String path) {
    if (routerBasePath.isEmpty()) return path;
    if (path.equals(routerBasePath)) return "";
    // The appended slash keeps "application/orders" from counting as under base "app";
    // "app/main.js" gives "main.js".
    if (path.startsWith(routerBasePath + "/")) return path.substring(routerBasePath.length() + 1);
    return null;
  }

  /**
   * A client-side route is a path under the router base path whose last segment has no file
   * extension.
   */
  public static boolean shouldUseSPAIndexFallback(String routerBasePath, String requestPath) {
    if (stripRouterBasePath(routerBasePath, requestPath) == null) return false;
    // With no slash lastIndexOf gives -1, so the whole path is the segment. "app/orders/42" yields
    // "42" and falls back, "app/main.js" does not, and the base "app" itself has no dot and falls
    // back.
    String lastSegment = requestPath.substring(requestPath.lastIndexOf('/') + 1);
    return lastSegment.indexOf('.') < 0;
  }

  private static String percentDecode(String segment) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] raw = segment.getBytes(StandardCharsets.UTF_8);
    for (int i = 0; i < raw.length; i++) {
      if (raw[i] != '%') {
        bytes.write(raw[i]);
        continue;
      }
      // An escape needs two more bytes: in "main.js%2" the % sits at index 7 of 9 bytes, and 7 + 2
      // >= 9, so null.
      if (i + 2 >= raw.length) return null;
      int high = Character.digit(raw[i + 1], 16);
      int low = Character.digit(raw[i + 2], 16);
      if (high < 0 || low < 0) return null;
      bytes.write(high * 16 + low);
      i += 2;
    }
    return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
  }
}
