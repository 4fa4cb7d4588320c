/*
 * Immutable URL and HTTP method of one request, the form in which requests reach the dispatcher's
 * shouldInterceptRequest.
 */
package com.valdetec.flutter_inappwebview_android.types;

public class WebResourceRequestExt {
  private final String url;
  private final String method;

  public WebResourceRequestExt(String url, String method) {
    this.url = url;
    this.method = method;
  }

  public String getUrl() {
    return url;
  }

  public String getMethod() {
    return method;
  }
}
