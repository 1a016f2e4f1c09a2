/*
 * Extends Spring's HttpComponents request factory so that every request it creates carries three
 * application headers and one Cookie header. The Cookie header is built from an in-memory
 * name-to-value map. That map is filled by addCookie and both addCookies overloads and emptied by
 * resetCookieStore. Entries last across requests until a reset, and a later put with the same name
 * replaces the earlier value. The constructor resets the store and reads the app's version and
 * package from the PackageManager.
 */
package to.uploaded.client.android.api.http;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.inject.Inject;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

import to.uploaded.client.android.api.impl.response.DownloadInfoResponse;
import to.uploaded.client.android.util.CodecUtil;

public class HttpRequestFactory extends HttpComponentsClientHttpRequestFactory {

    private final Map<String, String> cookieStore = new HashMap<String, String>();

    private String applicationVersion = "Unknown";
    private String applicationPackage = "Unknown";
    private String applicationPlatform = "Unknown";

    @Inject
    public HttpRequestFactory(final Context context) {
        resetCookieStore();

        // determine package info
        try {
            // If this lookup throws NameNotFoundException, none of the three assignments below
            // runs, and every application header is sent as "Unknown".
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            applicationVersion = pInfo.versionName;
            applicationPackage = context.getPackageName();
            applicationPlatform = "Android";
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    public void resetCookieStore() {
        cookieStore.clear();
    }

    public void addCookie(final String name, final String value) {
        cookieStore.put(name, value);
    }

    /**
     * A null list is ignored. When the list repeats a cookie name, the last entry wins.
     */
    public void addCookies(final List<DownloadInfoResponse.Cookie> cookies) {
        if (cookies != null) {
            for (final DownloadInfoResponse.Cookie cookie : cookies) {
                cookieStore.put(cookie.getName(), cookie.getValue());
            }
        }
    }

    public void addCookies(final Map<String, String> cookies) {
        cookieStore.putAll(cookies);
    }

    @Override
    protected HttpUriRequest createHttpRequest(HttpMethod httpMethod, URI uri) {
        final HttpUriRequest request = super.createHttpRequest(httpMethod, uri);
        // The cookie string is rebuilt from the current map for each request, so cookies added
        // later affect only requests created afterwards. setHeader replaces any header of the same
        // name that the parent factory set.
        final String cookies = CodecUtil.cookieValue(cookieStore);
        request.setHeader("X-Application-Version", applicationVersion);
        request.setHeader("X-Application-Platform", applicationPlatform);
        request.setHeader("X-Application-Package", applicationPackage);
        request.setHeader("Cookie", cookies);
        return request;
    }
}
