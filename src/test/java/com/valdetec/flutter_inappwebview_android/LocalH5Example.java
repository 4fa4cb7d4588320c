/*
 * Reads registrations and requests from the files named by the h5.registrations and h5.requests
 * properties. For each request it prints whether the dispatcher owns the URL and what it answers.
 * The static helpers are shared with the dispatcher test, so both build their inputs the same way.
 */
package com.valdetec.flutter_inappwebview_android;

import G2.i;

import K2.e_2;

import android.content.Context;
import android.webkit.WebResourceResponse;

import com.valdetec.flutter_inappwebview_android.types.LocalH5SchemeDispatcher;
import com.valdetec.flutter_inappwebview_android.types.WebResourceRequestExt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the hosts' part: Robolectric stands for the Android app, this attaches the plugin as
 * Flutter's engine does, builds the dispatcher from the registrations file and sends it each
 * request of the requests file. Run it with `mvn test -Dtest=LocalH5Example`.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalH5Example {

  /** What Flutter's engine does on attach: the app's Context and its asset lookup. */
  public static InAppWebViewFlutterPlugin attachPlugin(Context applicationContext) {
    InAppWebViewFlutterPlugin plugin = new InAppWebViewFlutterPlugin();
    plugin.applicationContext = applicationContext;
    // An i wrapping an e_2 stands for the asset lookup; the test shows that a plugin without it is
    // answered with 500 internal_error.
    plugin.flutterAssets = new i(new e_2());
    return plugin;
  }

  /** The registrations as the Dart side sends them: a list of maps. */
  public static List<Map<String, Object>> registrations(String json) throws Exception {
    JSONArray array = new JSONArray(json);
    List<Map<String, Object>> registrations = new ArrayList<>();
    for (int index = 0; index < array.length(); index++) {
      JSONObject object = array.getJSONObject(index);
      Map<String, Object> registration = new HashMap<>();
      for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        // get keeps JSON types, so false arrives as a Boolean, which the static-bundle check
        // needs.
        registration.put(key, object.get(key));
      }
      registrations.add(registration);
    }
    return registrations;
  }

  @Test
  public void run() throws Exception {
    // An unset property yields null, and read then fails instead of the run printing a refusal.
    String registrationsFile = System.getProperty("h5.registrations");
    System.out.println("registrations: " + registrationsFile);
    LocalH5SchemeDispatcher dispatcher;
    try {
      dispatcher = new LocalH5SchemeDispatcher(
          attachPlugin(RuntimeEnvironment.getApplication()), registrations(read(registrationsFile)));
    } catch (IllegalArgumentException e) {
      System.out.println("refused: " + e.getMessage());
      return;
    }
    System.out.println("isEmpty=" + dispatcher.isEmpty());
    for (String line : read(System.getProperty("h5.requests")).split("\n")) {
      if (line.isBlank()) continue;
      String[] parts = line.trim().split("\\s+", 2);
      System.out.println();
      System.out.println(line.trim());
      System.out.println("  ownsUrl=" + dispatcher.ownsUrl(parts[1]));
      // The constructor takes the URL first, so the two parts are passed in reverse order.
      print(dispatcher.shouldInterceptRequest(new WebResourceRequestExt(parts[1], parts[0])));
    }
  }

  private static void print(WebResourceResponse response) throws IOException {
    // A null answer means the dispatcher declined the URL, as it does for other schemes.
    if (response == null) {
      System.out.println("  null (left to the WebView)");
      return;
    }
    System.out.println("  " + response.getStatusCode() + " " + response.getReasonPhrase()
        + " " + response.getMimeType() + " " + response.getEncoding());
    System.out.println("  headers=" + new TreeMap<>(response.getResponseHeaders()));
    // Reading drains the stream, so the body can be printed only once.
    byte[] body = response.getData().readAllBytes();
    // A binary body is only counted.
    boolean text = body.length > 0 && response.getEncoding() != null;
    // A PNG has a null encoding and prints only its size; an empty HEAD body prints no colon
    // either.
    System.out.println("  body (" + body.length + " bytes)" + (text ? ":" : ""));
    if (text) System.out.println(new String(body, StandardCharsets.UTF_8));
  }

  public static String read(String file) throws IOException {
    return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
  }
}
