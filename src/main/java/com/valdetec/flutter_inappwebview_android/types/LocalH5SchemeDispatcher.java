package com.valdetec.flutter_inappwebview_android.types;

import G2.i;

import K2.e_2;

import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceResponse;

import com.valdetec.flutter_inappwebview_android.InAppWebViewFlutterPlugin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class LocalH5SchemeDispatcher {
  private static final String LOG_TAG = "LocalH5Scheme";
  private static final String BUNDLED_ASSET_ROOT_PREFIX = "assets/h5/";
  private static final String ENTRY = "index.html";
  private static final String SANDBOX_RELATIVE_ROOT_PREFIX = "cmshk-h5/";
  private static final String ACTIVE_MANIFEST_NAME = "active.json";
  private static final String PACKAGE_METADATA_NAME = ".cmshk-package.json";
  private static final byte[] EMPTY_BODY = new byte[0];
  /**
   * A lowercase letter followed by up to 31 letters, digits, '+', '.' or '-', so 1 to 32
   * characters in all; normalizeScheme lowercases before matching.
   */
  private static final Pattern SAFE_SCHEME = Pattern.compile("^[a-z][a-z0-9+.-]{0,31}$");
  /**
   * 1 to 64 characters starting with a letter or digit; fromMap lowercases first, so "Shop_Main"
   * becomes "shop_main" and passes.
   */
  private static final Pattern SAFE_PACKAGE_ID = Pattern.compile("^[a-z0-9][a-z0-9_-]{0,63}$");
  private static final Pattern SAFE_VERSION = Pattern.compile("^[A-Za-z0-9._-]{1,64}$");
  /**
   * 16 to 64 letters, digits or hyphens; a 36-character hyphenated UUID string fits.
   */
  private static final Pattern SAFE_SESSION_ID = Pattern.compile("^[A-Za-z0-9-]{16,64}$");
  private static final Pattern SHA256 = Pattern.compile("^[a-f0-9]{64}$");

  private final InAppWebViewFlutterPlugin plugin;
  /**
   * Keyed by originKey of the normalized scheme and host, and unmodifiable once the constructor
   * finishes.
   */
  private final Map<String, PackageRule> packageRules;
  /**
   * Distinct schemes across all rules, letting shouldInterceptRequest pass over unregistered
   * schemes before any origin lookup.
   */
  private final Set<String> registeredSchemes;
  private final String sessionId;
  /**
   * Holds at most one PackageRoot per packageId; computeIfAbsent makes concurrent first requests
   * for one package share a single root.
   */
  private final ConcurrentHashMap<String, PackageRoot> lockedPackageRoots =
          new ConcurrentHashMap<>();

  /**
   * Each registration goes through PackageRule.fromMap, so one invalid entry throws
   * IllegalArgumentException and no dispatcher is built. Two rules with the same origin or the
   * same packageId are rejected, and all rules must carry the same sessionId.
   */
  public LocalH5SchemeDispatcher(InAppWebViewFlutterPlugin plugin, List<Map<String, Object>> registrations) {
    this.plugin = plugin;
    HashMap<String, PackageRule> origins = new HashMap<>();
    HashSet<String> packageIds = new HashSet<>();
    HashSet<String> schemes = new HashSet<>();
    String initializedSessionId = null;
    for (Map<String, Object> registration : registrations) {
      PackageRule rule = PackageRule.fromMap(registration);
      String origin = originKey(rule.scheme, rule.host);
      // put returns the earlier mapping, so a non-null result means this origin was already
      // registered.
      if (origins.put(origin, rule) != null) {
        throw new IllegalArgumentException("duplicate local H5 origin: " + origin);
      }
      if (!packageIds.add(rule.packageId)) {
        throw new IllegalArgumentException("duplicate local H5 packageId: " + rule.packageId);
      }
      if (initializedSessionId == null) {
        initializedSessionId = rule.sessionId;
      } else if (!initializedSessionId.equals(rule.sessionId)) {
        throw new IllegalArgumentException("inconsistent local H5 sessionId");
      }
      schemes.add(rule.scheme);
    }
    this.packageRules = Collections.unmodifiableMap(origins);
    this.registeredSchemes = Collections.unmodifiableSet(schemes);
    // With no registrations there is no session id; the placeholder only appears in log lines, and
    // isEmpty reports true.
    this.sessionId = initializedSessionId == null ? "<unbound>" : initializedSessionId;
    Log.i(LOG_TAG, "sessionId=" + sessionId + " registered origins=" + packageRules.keySet());
  }

  public boolean isEmpty() {
    return packageRules.isEmpty();
  }

  public static boolean isStaticBundle(String source, Object dynamicPackageEnabled) {
    return LocalH5PathPolicy.isStaticBundle(source, dynamicPackageEnabled);
  }

  /**
   * True only when the URL's normalized scheme and host match a registered rule and the URL has no
   * port or user info. http, https and file URLs are never owned, because normalizeScheme turns
   * them into null.
   */
  public boolean ownsUrl(String rawUrl) {
    Uri uri;
    try {
      uri = Uri.parse(rawUrl);
    } catch (Exception e) {
      return false;
    }
    String scheme = normalizeScheme(uri.getScheme());
    String host = normalizeHost(uri.getHost());
    PackageRule rule = scheme == null || host == null ? null : packageRules.get(originKey(scheme, host));
    return rule != null && hasExactOrigin(uri, rule.scheme, rule.host);
  }

  /**
   * Returns null, leaving the WebView to handle the request itself, only for unparsable URLs and
   * unregistered schemes. Every other request on a registered scheme gets a response from here,
   * errors included.
   */
  public WebResourceResponse shouldInterceptRequest(WebResourceRequestExt request) {
    Uri uri;
    try {
      uri = Uri.parse(request.getUrl());
    } catch (Exception e) {
      return null;
    }
    String scheme = normalizeScheme(uri.getScheme());
    if (scheme == null || !registeredSchemes.contains(scheme)) return null;  // not our scheme
    if (uri.getPort() != -1 || uri.getUserInfo() != null) {
      return reject("origin", request.getUrl());
    }

    String host = normalizeHost(uri.getHost());
    PackageRule rule = host == null ? null : packageRules.get(originKey(scheme, host));
    if (rule == null) return reject("origin", request.getUrl());

    // A request with no method is treated as GET.
    String method = request.getMethod() == null ? "GET" : request.getMethod();
    if (!("GET".equalsIgnoreCase(method) || "HEAD".equalsIgnoreCase(method))) {
      return methodNotAllowedResponse();
    }

    // The path policy returns null for paths it refuses, and those requests get a 400.
    String path = normalizedRelativePath(uri);
    if (path == null) return reject("path", request.getUrl());
    // When the policy does not strip a router base, the unstripped path is looked up instead.
    String relativePath = LocalH5PathPolicy.stripRouterBasePath(rule.routerBasePath, path);
    if (relativePath == null) relativePath = path;

    return serve(rule, path, relativePath, "HEAD".equalsIgnoreCase(method));
  }

  /**
   * Opens the requested file first. If it is missing and index.html is also missing, the whole
   * package counts as unavailable. Otherwise the SPA fallback may serve index.html. IOExceptions
   * become 404 resource_not_found; any other exception becomes 500 internal_error.
   */
  private WebResourceResponse serve(
      PackageRule rule,
      String requestPath,
      String relativePath,
      boolean headOnly) {
    long started = System.nanoTime();
    try {
      PackageRoot packageRoot = resolvedPackageRoot(rule);
      Resource resource = packageRoot.open(relativePath);
      // Short-circuit order means hasEntry costs an extra open only when the requested file was
      // not found.
      if (resource == null && !hasEntry(packageRoot)) {
        return packageUnavailableResponse();
      }
      boolean fallback = false;
      // The fallback decision uses the full request path, while the file lookup used the stripped
      // path.
      if (resource == null && shouldUseSPAIndexFallback(rule, requestPath)) {
        resource = packageRoot.open(ENTRY);
        fallback = true;
      }
      if (resource == null) return resourceNotFoundResponse();

      long elapsedUs = (System.nanoTime() - started) / 1_000;
      Log.d(LOG_TAG, "sessionId=" + sessionId
        + " serve package=" + rule.packageId
        + " path=" + requestPath
        + " file=" + relativePath
        + " source=" + packageRoot.source
        + " version=" + packageRoot.version
        + " fallback=" + fallback
        + " elapsedUs=" + elapsedUs);
      // The content type follows the file actually served: a fallback for "/orders/42.json" is
      // typed text/html because index.html is what gets sent.
      String typedPath = fallback ? ENTRY : relativePath;
      InputStream body = headOnly ? emptyBody() : resource.inputStream;
      // HEAD still opens the file, so the status and headers match GET, but the stream is closed
      // at once and an empty body is sent.
      if (headOnly) resource.inputStream.close();
      return response(mimeType(typedPath), textEncoding(typedPath), 200, "OK",
        baseHeaders(), body);
    } catch (IOException e) {
      Log.w(LOG_TAG, "sessionId=" + sessionId
        + " resource error package=" + rule.packageId + " path=" + requestPath, e);
      return resourceNotFoundResponse();
    } catch (Exception e) {
      Log.e(LOG_TAG, "sessionId=" + sessionId
        + " resource failure package=" + rule.packageId + " path=" + requestPath, e);
      return errorResponse("internal_error");
    }
  }

  /**
   * Every packageId resolves to the bundled root; the selection is logged only on the first call
   * per package, when the map entry is created.
   */
  private PackageRoot resolvedPackageRoot(PackageRule rule) {
    return lockedPackageRoots.computeIfAbsent(rule.packageId, packageId -> {
      PackageRoot bundledRoot = PackageRoot.bundled(plugin, rule.packageId);
      Log.i(LOG_TAG, "sessionId=" + sessionId
        + " package-selected package=" + rule.packageId
        + " source=" + bundledRoot.source
        + " version=" + bundledRoot.version);
      return bundledRoot;
    });
  }

  private PackageRoot activeSandboxPackageRoot(PackageRule rule) {
    try {
      File filesDirectory = plugin.applicationContext.getFilesDir();
      File packagesRoot = new File(
        filesDirectory, SANDBOX_RELATIVE_ROOT_PREFIX + rule.packageId).getCanonicalFile();
      File manifestFile = childOf(packagesRoot, ACTIVE_MANIFEST_NAME);
      if (!manifestFile.isFile()) return null;
      JSONObject manifest = new JSONObject(readUtf8(manifestFile));
      String packageId = manifest.optString("packageId", "");
      String version = manifest.optString("version", "");
      String root = manifest.optString("root", "");
      String entry = manifest.optString("entry", "");
      String sha256 = manifest.optString("sha256", "");
      if (!rule.packageId.equals(packageId)
          || !SAFE_VERSION.matcher(version).matches()
          || !(("versions/" + version).equals(root))
          || !ENTRY.equals(entry)
          || !SHA256.matcher(sha256).matches()) {
        throw new IOException("invalid active manifest");
      }
      File cacheRoot = childOf(packagesRoot, root);
      File metadataFile = childOf(cacheRoot, PACKAGE_METADATA_NAME);
      File entryFile = childOf(cacheRoot, ENTRY);
      if (!cacheRoot.isDirectory() || !metadataFile.isFile() || !entryFile.isFile()) {
        throw new IOException("incomplete active package");
      }
      JSONObject metadata = new JSONObject(readUtf8(metadataFile));
      if (!rule.packageId.equals(metadata.optString("packageId", ""))
          || !version.equals(metadata.optString("version", ""))
          || !sha256.equals(metadata.optString("sha256", ""))) {
        throw new IOException("active package metadata mismatch");
      }
      return PackageRoot.cache(cacheRoot, version, rule.packageId);
    } catch (Exception e) {
      Log.w(LOG_TAG, "sessionId=" + sessionId
        + " sandbox-package-rejected package=" + rule.packageId, e);
      return null;
    }
  }

  /**
   * Logs the kind of rejection with the raw URL and answers with a 400.
   */
  private WebResourceResponse reject(String kind, String rejected) {
    Log.w(LOG_TAG, "sessionId=" + sessionId + " reject " + kind + "=" + rejected);
    return invalidRequestResponse();
  }

  public static boolean hasExactOrigin(
    Uri requestUri,
    String expectedScheme,
    String expectedHost
  ) {
    if (requestUri.getPort() != -1 || requestUri.getUserInfo() != null) return false;
    return LocalH5PathPolicy.hasExactOrigin(
      normalizeScheme(requestUri.getScheme()),
      normalizeHost(requestUri.getHost()),
      requestUri.getPort(),
      requestUri.getUserInfo(),
      expectedScheme,
      expectedHost
    );
  }

  /**
   * Unknown codes throw, so callers must pass one of the five listed. package_unavailable and
   * resource_not_found are both 404 and differ only in the error-code header.
   */
  public static ErrorDetails errorDetails(String code) {
    switch (code) {
      case "invalid_request":
        return new ErrorDetails(400, "Bad Request", null);
      case "method_not_allowed":
        return new ErrorDetails(405, "Method Not Allowed", "GET, HEAD");
      case "package_unavailable":
        return new ErrorDetails(404, "Not Found", null);
      case "resource_not_found":
        return new ErrorDetails(404, "Not Found", null);
      case "internal_error":
        return new ErrorDetails(500, "Internal Server Error", null);
      default:
        throw new IllegalArgumentException("unknown local H5 error code: " + code);
    }
  }

  /**
   * Extra headers are read as name/value pairs, and an odd trailing element is ignored: ("A", "1",
   * "B") adds only A=1.
   */
  public static Map<String, String> errorHeaders(String code, String... extraHeaders) {
    Map<String, String> headers = errorHeaders(code);
    for (int i = 0; i + 1 < extraHeaders.length; i += 2) {
      headers.put(extraHeaders[i], extraHeaders[i + 1]);
    }
    return headers;
  }

  public static Map<String, String> errorHeaders(String code) {
    ErrorDetails details = errorDetails(code);
    // Built on baseHeaders, so error responses also carry no-store and nosniff; Allow is added
    // only when the code defines it, here "GET, HEAD" for 405.
    Map<String, String> headers = baseHeaders();
    headers.put("X-CMSHK-H5-Error-Code", code);
    if (details.allow != null) headers.put("Allow", details.allow);
    return headers;
  }

  public static WebResourceResponse invalidRequestResponse() {
    return errorResponse("invalid_request");
  }

  public static WebResourceResponse methodNotAllowedResponse() {
    return errorResponse("method_not_allowed");
  }

  private static WebResourceResponse packageUnavailableResponse() {
    return errorResponse("package_unavailable");
  }

  private static WebResourceResponse resourceNotFoundResponse() {
    return errorResponse("resource_not_found");
  }

  private static WebResourceResponse errorResponse(String code) {
    ErrorDetails details = errorDetails(code);
    return response(
      "text/plain", "UTF-8", details.statusCode, details.reasonPhrase,
      errorHeaders(code), emptyBody());
  }

  /**
   * A new stream on every call, because a ByteArrayInputStream keeps its read position and one
   * shared instance would leave later readers at its end.
   */
  private static InputStream emptyBody() {
    return new ByteArrayInputStream(EMPTY_BODY);
  }

  private static Map<String, String> baseHeaders() {
    HashMap<String, String> headers = new HashMap<>();
    headers.put("Cache-Control", "no-store");
    headers.put("X-Content-Type-Options", "nosniff");
    return headers;
  }

  private static WebResourceResponse response(String mimeType, String encoding, int statusCode, String reason,
                                              Map<String, String> headers, InputStream body) {
    return new WebResourceResponse(mimeType, encoding, statusCode, reason, headers, body);
  }

  /**
   * Trims and lowercases, then refuses anything the pattern rejects, plus http, https and file. "
   * App " becomes "app", and "HTTPS" becomes null.
   */
  private static String normalizeScheme(String value) {
    if (value == null) return null;
    String scheme = value.trim().toLowerCase(Locale.US);
    if (!SAFE_SCHEME.matcher(scheme).matches()) return null;
    if ("http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme)) return null;
    return scheme;
  }

  /**
   * Accepts a lowercase host of at most 253 characters whose dot-separated labels each hold 1 to
   * 63 of a-z, 0-9 and '-', not starting or ending with '-'. Splitting with -1 keeps empty labels,
   * so "shop." and "a..b" are refused; an underscore is refused too.
   */
  private static String normalizeHost(String value) {
    if (value == null) return null;
    String host = value.trim().toLowerCase(Locale.US);
    if (host.isEmpty() || host.length() > 253 || host.contains("*")
        || host.contains("/") || host.contains(":") || host.contains("@")) return null;
    for (String label : host.split("\\.", -1)) {
      if (label.isEmpty() || label.length() > 63
          || label.charAt(0) == '-' || label.charAt(label.length() - 1) == '-') return null;
      for (int i = 0; i < label.length(); i++) {
        char ch = label.charAt(i);
        boolean safe = (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9') || ch == '-';
        if (!safe) return null;
      }
    }
    return host;
  }

  /**
   * Non-String values and blank strings throw; the returned value is trimmed.
   */
  private static String requiredString(Map<String, Object> map, String key) {
    Object value = map.get(key);
    if (value instanceof String) {
      String string = ((String) value).trim();
      if (!string.isEmpty()) return string;
    }
    throw new IllegalArgumentException(key + " is required");
  }

  /**
   * The base path must start with "/", hold no '?' or '#', and already be in the policy's
   * normalized form, with one trailing slash allowed. It must not normalize to index.html. For
   * "/app/", if the policy yields "app", the canonical "/app" equals the raw value without its
   * slash, and "app" is returned.
   */
  private static String normalizeRouterBasePath(Object value) {
    String raw;
    if (value instanceof String) raw = (String) value;
    else throw new IllegalArgumentException("routerBasePath is required");
    if (!raw.startsWith("/") || raw.contains("?") || raw.contains("#")) {
      throw new IllegalArgumentException("invalid routerBasePath: " + raw);
    }
    String normalized = normalizedRelativePath(raw);
    if (normalized == null || ENTRY.equals(normalized)) {
      throw new IllegalArgumentException("invalid routerBasePath: " + raw);
    }
    String canonical = "/" + normalized;
    String rawWithoutTrailingSlash =
        raw.length() > 1 && raw.endsWith("/") ? raw.substring(0, raw.length() - 1) : raw;
    if (!canonical.equals(rawWithoutTrailingSlash)) {
      throw new IllegalArgumentException("routerBasePath must be normalized: " + raw);
    }
    return normalized;
  }

  private static String normalizedRelativePath(Uri uri) {
    // The encoded path is used so percent-escapes reach the policy undecoded; a URI with no path
    // is checked as "".
    String path = uri.getEncodedPath();
    return normalizedRelativePath(path == null ? "" : path);
  }

  private static String normalizedRelativePath(String encodedPath) {
    return LocalH5PathPolicy.normalizedRelativePath(encodedPath);
  }

  /**
   * Opens index.html only to test that it exists, closing the stream straight away.
   */
  private static boolean hasEntry(PackageRoot packageRoot) throws IOException {
    Resource resource = packageRoot.open(ENTRY);
    if (resource == null) return false;
    resource.inputStream.close();
    return true;
  }

  /**
   * Canonicalizes the parent and the candidate, resolving ".." and symlinks, and requires the
   * candidate to start with the parent plus a separator. With parent /data/files/pkg, "../other/x"
   * becomes /data/files/other/x and throws. The parent itself, reached through "." or "", also
   * throws, since it lacks the trailing separator.
   */
  private static File childOf(File parent, String relativePath) throws IOException {
    File canonicalParent = parent.getCanonicalFile();
    File candidate = new File(canonicalParent, relativePath).getCanonicalFile();
    String prefix = canonicalParent.getPath();
    if (!prefix.endsWith(File.separator)) prefix += File.separator;
    if (!candidate.getPath().startsWith(prefix)) {
      throw new IOException("path outside package root");
    }
    return candidate;
  }

  /**
   * The buffer is sized from file.length(). The loop repeats because read may return fewer bytes
   * than asked, and a stream that ends early throws instead of returning partial text.
   */
  private static String readUtf8(File file) throws IOException {
    byte[] bytes = new byte[(int) file.length()];
    try (InputStream input = new FileInputStream(file)) {
      int offset = 0;
      while (offset < bytes.length) {
        int count = input.read(bytes, offset, bytes.length - offset);
        if (count < 0) break;
        offset += count;
      }
      if (offset != bytes.length) throw new IOException("unexpected end of file");
    }
    return new String(bytes, StandardCharsets.UTF_8);
  }


  private static boolean shouldUseSPAIndexFallback(PackageRule rule, String requestPath) {
    return LocalH5PathPolicy.shouldUseSPAIndexFallback(rule.routerBasePath, requestPath);
  }

  /**
   * Takes the lowercased text after the last dot, so "app.JS" maps to application/javascript; a
   * path with no dot falls to application/octet-stream.
   */
  private static String mimeType(String path) {
    int dot = path.lastIndexOf('.');
    String ext = dot >= 0 ? path.substring(dot + 1).toLowerCase(Locale.US) : "";
    switch (ext) {
      case "html": case "htm": return "text/html";
      case "js": case "mjs": return "application/javascript";
      case "css": return "text/css";
      case "json": case "map": return "application/json";
      case "svg": return "image/svg+xml";
      case "png": return "image/png";
      case "jpg": case "jpeg": return "image/jpeg";
      case "gif": return "image/gif";
      case "webp": return "image/webp";
      case "ico": return "image/x-icon";
      case "woff": return "font/woff";
      case "woff2": return "font/woff2";
      case "ttf": return "font/ttf";
      case "otf": return "font/otf";
      case "txt": return "text/plain";
      case "xml": return "application/xml";
      case "pdf": return "application/pdf";
      case "wasm": return "application/wasm";
      default: return "application/octet-stream";
    }
  }

  /**
   * UTF-8 for textual types such as "data.json" or "icon.svg", and null for binary ones such as
   * "logo.png".
   */
  private static String textEncoding(String path) {
    String mime = mimeType(path);
    if (mime.startsWith("text/") || "application/javascript".equals(mime) || "application/json".equals(mime)
        || "application/xml".equals(mime) || "image/svg+xml".equals(mime)) return "UTF-8";
    return null;
  }

  private static String originKey(String scheme, String host) { return scheme + "://" + host; }

  /**
   * Status code, reason phrase and an optional Allow header value for one error code.
   */
  public static final class ErrorDetails {
    final int statusCode;
    final String reasonPhrase;
    final String allow;

    public ErrorDetails(int statusCode, String reasonPhrase, String allow) {
      this.statusCode = statusCode;
      this.reasonPhrase = reasonPhrase;
      this.allow = allow;
    }
  }

  /**
   * One validated registration: a normalized origin, a lowercase packageId, a normalized router
   * base path and the session it belongs to.
   */
  public static final class PackageRule {
    final String scheme;
    final String host;
    final String packageId;
    final String routerBasePath;
    final String source;
    final String sessionId;
    final boolean dynamicPackageEnabled;

    private PackageRule(String scheme, String host, String packageId, String routerBasePath, String source,
                        String sessionId, boolean dynamicPackageEnabled) {
      this.scheme = scheme; this.host = host; this.packageId = packageId;
      this.routerBasePath = routerBasePath; this.source = source; this.sessionId = sessionId;
      this.dynamicPackageEnabled = dynamicPackageEnabled;
    }

    public static PackageRule fromMap(Map<String, Object> raw) {
      // Exactly seven entries are required, so a registration with any additional key fails even
      // when the required ones are valid.
      if (raw.size() != 7) throw new IllegalArgumentException("invalid local H5 registration fields");
      String scheme = normalizeScheme(requiredString(raw, "scheme"));
      String host = normalizeHost(requiredString(raw, "host"));
      String packageId = requiredString(raw, "packageId").toLowerCase(Locale.US);
      String source = requiredString(raw, "source");
      String sessionId = requiredString(raw, "sessionId");
      Object dynamicValue = raw.get("dynamicPackageEnabled");
      if (scheme == null || host == null || !SAFE_PACKAGE_ID.matcher(packageId).matches()
          || !SAFE_SESSION_ID.matcher(sessionId).matches()
          || !LocalH5SchemeDispatcher.isStaticBundle(source, dynamicValue)) {
        throw new IllegalArgumentException("invalid local H5 package registration");
      }
      String routerBasePath = normalizeRouterBasePath(raw.get("routerBasePath"));
      return new PackageRule(
          scheme, host, packageId, routerBasePath, source, sessionId, false);
    }
  }

  /**
   * A package root holds either a cache directory, with cacheRoot set and plugin null, or bundled
   * assets, with plugin set and cacheRoot null.
   */
  public static final class PackageRoot {
    final String source;
    final String version;
    final String packageId;
    final File cacheRoot;
    final InAppWebViewFlutterPlugin plugin;

    private PackageRoot(String source, String version, String packageId, File cacheRoot,
                        InAppWebViewFlutterPlugin plugin) {
      this.source = source; this.version = version; this.packageId = packageId;
      this.cacheRoot = cacheRoot; this.plugin = plugin;
    }

    public static PackageRoot bundled(InAppWebViewFlutterPlugin plugin, String packageId) {
      return new PackageRoot("bundle", "app-bundled", packageId, null, plugin);
    }

    public static PackageRoot cache(File cacheRoot, String version, String packageId) {
      return new PackageRoot("cache", version, packageId, cacheRoot, null);
    }

    /**
     * Returns null for a missing file. In the cache branch, childOf confines the path to the
     * package directory and an escaping path throws IOException, which serve maps to 404. In the
     * bundled branch, the asset path is "assets/h5/<packageId>/<relativePath>", and an IOException
     * from the lookup becomes null.
     */
    public Resource open(String relativePath) throws IOException {
      if (cacheRoot != null) {
        File candidate = childOf(cacheRoot, relativePath);
        return candidate.isFile() ? new Resource(new FileInputStream(candidate)) : null;
      }
      if (plugin == null) return null;
      try {
        // Resolve the Flutter asset lookup key for the bundled file.
        String assetKey = ((e_2) ((i) plugin.flutterAssets).b).b(
          BUNDLED_ASSET_ROOT_PREFIX + packageId + "/" + relativePath);
        AssetManager assetManager = plugin.applicationContext.getResources().getAssets();
        // ACCESS_STREAMING opens the asset for sequential reading, matching how the stream is
        // consumed.
        return new Resource(assetManager.open(assetKey, AssetManager.ACCESS_STREAMING));
      } catch (IOException e) {
        return null;
      }
    }
  }

  /**
   * Wraps an open stream that the caller owns: serve either hands it to the response for GET or
   * closes it for HEAD and existence checks.
   */
  public static final class Resource {
    final InputStream inputStream;

    public Resource(InputStream inputStream) {
      this.inputStream = inputStream;
    }
  }

}
