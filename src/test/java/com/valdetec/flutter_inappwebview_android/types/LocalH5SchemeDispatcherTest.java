/*
 * Exercises LocalH5SchemeDispatcher under Robolectric: checking registrations, owning origins,
 * serving bundled assets with their headers and MIME types, coded errors and their static helpers,
 * PackageRoot's confinement to a directory, and path policy through real requests. Every
 * dispatcher is built from maps shaped like registration() and changed one key at a time by
 * with(). Responses are compared with the example's asset files read from disk, so the tests
 * depend on the working directory being the project root.
 */
package com.valdetec.flutter_inappwebview_android.types;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import com.valdetec.flutter_inappwebview_android.InAppWebViewFlutterPlugin;
import com.valdetec.flutter_inappwebview_android.LocalH5Example;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs on the example's assets: package "demo" with index.html, main.js, style.css, logo.png. */
@RunWith(RobolectricTestRunner.class)
public class LocalH5SchemeDispatcherTest {
  /**
   * Every registration shares this id, since two session ids in one list are refused.
   */
  private static final String SESSION = "test-session-0001";

  /**
   * A new folder is made for each test and deleted after it.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /**
   * A registration the dispatcher accepts; its key set is exact, since an extra key or a missing
   * host is refused.
   */
  private static Map<String, Object> registration(String host, String packageId, String routerBasePath) {
    Map<String, Object> map = new HashMap<>();
    map.put("scheme", "app");
    map.put("host", host);
    map.put("packageId", packageId);
    map.put("source", "bundle");
    map.put("sessionId", SESSION);
    map.put("dynamicPackageEnabled", false);
    map.put("routerBasePath", routerBasePath);
    return map;
  }

  /**
   * Returns a fresh mutable map, so a caller may also remove keys, as the missing-host case does.
   */
  private static Map<String, Object> with(String key, Object value) {
    Map<String, Object> map = registration("demo.local", "demo", "/app");
    map.put(key, value);
    return map;
  }

  /**
   * Passing a null plugin works when a test only builds the dispatcher and calls isEmpty or
   * expects a refusal.
   */
  private static LocalH5SchemeDispatcher dispatcher(InAppWebViewFlutterPlugin plugin,
                                                    List<Map<String, Object>> registrations) {
    return new LocalH5SchemeDispatcher(plugin, registrations);
  }

  private static LocalH5SchemeDispatcher dispatcher(String routerBasePath) {
    return dispatcher(LocalH5Example.attachPlugin(RuntimeEnvironment.getApplication()),
        Collections.singletonList(registration("demo.local", "demo", routerBasePath)));
  }

  private static WebResourceResponse get(LocalH5SchemeDispatcher dispatcher, String method, String url) {
    return dispatcher.shouldInterceptRequest(new WebResourceRequestExt(url, method));
  }

  /**
   * Reads the whole stream, so each response's body can be read once.
   */
  private static String body(WebResourceResponse response) throws IOException {
    return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
  }

  /**
   * The path is relative to the working directory, so the tests must run from the project root.
   */
  private static String asset(String name) throws IOException {
    return LocalH5Example.read("src/example/assets/flutter_assets/assets/h5/demo/" + name);
  }

  /**
   * Every coded error carries its code in this header as well as in the status.
   */
  private static void assertError(WebResourceResponse response, int status, String code) {
    assertEquals(status, response.getStatusCode());
    assertEquals(code, response.getResponseHeaders().get("X-CMSHK-H5-Error-Code"));
  }

  @Test
  public void registersPackagesAndSaysWhetherAnyRegistered() throws Exception {
    // The example's registrations file registers at least one package.
    assertFalse(dispatcher(null, LocalH5Example.registrations(
        LocalH5Example.read("src/example/registrations.json"))).isEmpty());
    // An empty list is accepted, not refused.
    assertTrue(dispatcher(null, Collections.emptyList()).isEmpty());
    // A registration for the http scheme is refused.
    assertThrows(IllegalArgumentException.class,
        () -> dispatcher(null, Collections.singletonList(with("scheme", "http"))));
  }

  @Test
  public void refusesBadDuplicateOrInconsistentRegistrations() {
    Map<String, Object> extraKey = with("extra", "x");
    Map<String, Object> missingKey = with("scheme", "app");
    missingKey.remove("host");
    // Each map breaks one rule: an extra key, a missing host, a blank package id, a scheme
    // starting with a digit, a host with an empty label, a package id with a dot segment, a short
    // session id, a source other than bundle, or dynamic packages enabled. The rest are router
    // base paths with a doubled slash, a file name, no leading slash or a dot segment.
    List<Map<String, Object>> bad = Arrays.asList(extraKey, missingKey,
        with("packageId", "  "), with("scheme", "1app"), with("host", "demo..local"),
        with("packageId", "../demo"), with("sessionId", "short"), with("source", "cache"),
        with("dynamicPackageEnabled", true), with("routerBasePath", "/app//"),
        with("routerBasePath", "/index.html"), with("routerBasePath", "app"),
        with("routerBasePath", "/a/../app"));
    for (Map<String, Object> registration : bad) {
      // The map's text is the failure message, naming the case that was accepted.
      assertThrows(registration.toString(), IllegalArgumentException.class,
          () -> dispatcher(null, Collections.singletonList(registration)));
    }
    Map<String, Object> otherSession = registration("other.local", "other", "/");
    otherSession.put("sessionId", "other-session-0001");
    // Conflicts are hosts equal but for case, package ids equal but for case, and two session ids
    // in one list.
    List<List<Map<String, Object>>> conflicting = Arrays.asList(
        Arrays.asList(registration("demo.local", "demo", "/"), registration("DEMO.local", "other", "/")),
        Arrays.asList(registration("demo.local", "demo", "/"), registration("other.local", "Demo", "/")),
        Arrays.asList(registration("demo.local", "demo", "/"), otherSession));
    for (List<Map<String, Object>> registrations : conflicting) {
      assertThrows(IllegalArgumentException.class, () -> dispatcher(null, registrations));
    }
    // A single trailing slash is accepted, unlike "/app//", and two distinct origins coexist.
    assertFalse(dispatcher(null, Arrays.asList(registration("demo.local", "demo", "/app/"),
        registration("other.local", "other", "/"))).isEmpty());
  }

  @Test
  public void ownsOnlyTheExactRegisteredOrigins() {
    LocalH5SchemeDispatcher dispatcher = dispatcher("/app");
    // The path plays no part in ownership: "/" lies outside "/app" yet is owned.
    assertTrue(dispatcher.ownsUrl("app://demo.local/app/orders"));
    // Scheme and host match without regard to case.
    assertTrue(dispatcher.ownsUrl("APP://Demo.Local/"));
    assertFalse(dispatcher.ownsUrl("app://other.local/"));
    // An explicit port, user info or another scheme each loses ownership.
    assertFalse(dispatcher.ownsUrl("app://demo.local:8080/"));
    assertFalse(dispatcher.ownsUrl("app://user@demo.local/"));
    assertFalse(dispatcher.ownsUrl("https://demo.local/"));
  }

  @Test
  public void servesTheBundledPackage() throws Exception {
    LocalH5SchemeDispatcher dispatcher = dispatcher("/app");
    WebResourceResponse response = get(dispatcher, "GET", "app://demo.local/app/main.js");
    assertEquals(200, response.getStatusCode());
    assertEquals("application/javascript", response.getMimeType());
    assertEquals("UTF-8", response.getEncoding());
    // Bundled files are sent with no-store and nosniff headers.
    assertEquals("no-store", response.getResponseHeaders().get("Cache-Control"));
    assertEquals("nosniff", response.getResponseHeaders().get("X-Content-Type-Options"));
    assertEquals(asset("main.js"), body(response));
    // A route under the base path without an extension is served index.html.
    assertEquals(asset("index.html"), body(get(dispatcher, "GET", "app://demo.local/app/orders/42")));
    // Another scheme gets null, leaving the request to the WebView.
    assertNull(get(dispatcher, "GET", "https://demo.local/app/main.js"));
  }

  @Test
  public void refusesWithCodedErrors() throws Exception {
    LocalH5SchemeDispatcher dispatcher = dispatcher("/app");
    // An app-scheme URL for an unregistered host gets 400 instead of null, unlike another scheme.
    assertError(get(dispatcher, "GET", "app://other.local/app/"), 400, "invalid_request");
    assertError(get(dispatcher, "DELETE", "app://demo.local/app/"), 405, "method_not_allowed");
    // missing.js has an extension, so there is no index fallback and it is 404.
    assertError(get(dispatcher, "GET", "app://demo.local/app/missing.js"), 404, "resource_not_found");

    LocalH5SchemeDispatcher missingPackage = dispatcher(
        LocalH5Example.attachPlugin(RuntimeEnvironment.getApplication()),
        Collections.singletonList(registration("demo.local", "absent", "/")));
    // A registration whose package has no bundled files gets 404 package_unavailable on the root
    // request.
    assertError(get(missingPackage, "GET", "app://demo.local/"), 404, "package_unavailable");

    // A plugin with a Context but no asset lookup makes serving fail with 500 internal_error.
    InAppWebViewFlutterPlugin detached = new InAppWebViewFlutterPlugin();
    detached.applicationContext = RuntimeEnvironment.getApplication();
    assertError(get(dispatcher(detached, Collections.singletonList(registration("demo.local", "demo", "/"))),
        "GET", "app://demo.local/"), 500, "internal_error");

    LocalH5SchemeDispatcher.ErrorDetails details = LocalH5SchemeDispatcher.errorDetails("method_not_allowed");
    assertEquals(405, details.statusCode);
    assertEquals("Method Not Allowed", details.reasonPhrase);
    // An unknown code is not mapped to a default status but throws.
    assertThrows(IllegalArgumentException.class, () -> LocalH5SchemeDispatcher.errorDetails("teapot"));
    // Extra headers come as name-value pairs; the unpaired last name "B" is dropped, and the error
    // code header is always added.
    Map<String, String> headers = LocalH5SchemeDispatcher.errorHeaders("internal_error", "A", "1", "B");
    assertEquals("1", headers.get("A"));
    assertFalse(headers.containsKey("B"));
    assertEquals("internal_error", headers.get("X-CMSHK-H5-Error-Code"));
    assertError(LocalH5SchemeDispatcher.invalidRequestResponse(), 400, "invalid_request");
    WebResourceResponse notAllowed = LocalH5SchemeDispatcher.methodNotAllowedResponse();
    assertError(notAllowed, 405, "method_not_allowed");
    // The 405 answer names the allowed methods and has an empty body.
    assertEquals("GET, HEAD", notAllowed.getResponseHeaders().get("Allow"));
    assertEquals("", body(notAllowed));
  }

  @Test
  public void opensRegularFilesOfAPackageDirectoryOnly() throws Exception {
    File root = folder.newFolder("pkg");
    Files.write(new File(root, "index.html").toPath(), "<p>cached</p>".getBytes(StandardCharsets.UTF_8));
    new File(root, "assets").mkdir();
    Files.write(folder.newFile("secret.txt").toPath(), "secret".getBytes(StandardCharsets.UTF_8));
    // A sibling whose name starts with the package directory's name is outside it too.
    File sibling = folder.newFolder("pkg2");
    Files.write(new File(sibling, "a.js").toPath(), "x".getBytes(StandardCharsets.UTF_8));

    LocalH5SchemeDispatcher.PackageRoot cache = LocalH5SchemeDispatcher.PackageRoot.cache(root, "1.0.0", "demo");
    assertArrayEquals("<p>cached</p>".getBytes(StandardCharsets.UTF_8),
        cache.open("index.html").inputStream.readAllBytes());
    // A directory and a missing file both give null, while a path that leaves the root throws
    // IOException.
    assertNull(cache.open("assets"));
    assertNull(cache.open("missing.js"));
    assertThrows(IOException.class, () -> cache.open("../secret.txt"));
    assertThrows(IOException.class, () -> cache.open("../pkg2/a.js"));
  }

  @Test
  public void pathPolicyRefusesUnsafePathsAndStripsTheBasePath() throws Exception {
    LocalH5SchemeDispatcher dispatcher = dispatcher("/app");
    // Each is refused with 400: encoded and literal dot segments, a single dot, an encoded slash,
    // an encoded backslash, a NUL byte, a bad hex escape and a cut-off escape.
    for (String path : Arrays.asList("/%2e%2e/secret", "/a/../b", "/app/./main.js", "/app%2Fmain.js",
        "/app/%5Cmain.js", "/app/main%00.js", "/app/%zz.js", "/app/main.js%2")) {
      assertError(get(dispatcher, "GET", "app://demo.local" + path), 400, "invalid_request");
    }
    // Outside the base path the request path is the file path; no fallback there.
    assertEquals(asset("main.js"), body(get(dispatcher, "GET", "app://demo.local/main.js")));
    // %6D decodes to "m", so an escaped letter names the same file.
    assertEquals(asset("main.js"), body(get(dispatcher, "GET", "app://demo.local/app/%6Dain.js")));
    assertError(get(dispatcher, "GET", "app://demo.local/orders/42"), 404, "resource_not_found");
    // "application" starts with "app" but is not under "/app", so it is a plain missing file.
    assertError(get(dispatcher, "GET", "app://demo.local/application/orders"), 404, "resource_not_found");
    // The base path with a trailing slash serves index.html, and so does "/" when the base is the
    // root.
    assertEquals(asset("index.html"), body(get(dispatcher, "GET", "app://demo.local/app/")));
    assertEquals(asset("index.html"), body(get(dispatcher("/"), "GET", "app://demo.local/")));
  }

  @Test
  public void headAnswersWithAnEmptyBodyAndPortOrUserInfoIsRefused() throws Exception {
    LocalH5SchemeDispatcher dispatcher = dispatcher("/app");
    WebResourceResponse head = get(dispatcher, "HEAD", "app://demo.local/app/style.css");
    assertEquals(200, head.getStatusCode());
    assertEquals("text/css", head.getMimeType());
    // HEAD gets the same status and type as GET, with an empty body.
    assertEquals("", body(head));
    assertError(get(dispatcher, "HEAD", "app://demo.local/app/missing.css"), 404, "resource_not_found");
    // A port or user info is refused with 400 rather than left to the WebView.
    assertError(get(dispatcher, "GET", "app://demo.local:8080/app/"), 400, "invalid_request");
    assertError(get(dispatcher, "GET", "app://user@demo.local/app/"), 400, "invalid_request");
  }

  @Test
  public void typesResponsesByExtension() throws Exception {
    LocalH5SchemeDispatcher dispatcher = dispatcher("/app");
    WebResourceResponse png = get(dispatcher, "GET", "app://demo.local/app/logo.png");
    assertEquals("image/png", png.getMimeType());
    // Binary types carry no encoding, while text types get UTF-8.
    assertNull(png.getEncoding());
    WebResourceResponse css = get(dispatcher, "GET", "app://demo.local/app/style.css");
    assertEquals("text/css", css.getMimeType());
    assertEquals("UTF-8", css.getEncoding());
    // A route that falls back is typed as index.html, not by its own path.
    WebResourceResponse route = get(dispatcher, "GET", "app://demo.local/app/orders");
    assertEquals("text/html", route.getMimeType());
    assertEquals("UTF-8", route.getEncoding());
  }
}
