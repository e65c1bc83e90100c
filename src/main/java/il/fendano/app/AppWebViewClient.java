/*
 * Serves the bundled web UI to the WebView from the app's assets, keeps the page alive across
 * renderer crashes and cancels every navigation the page starts. A request to the local asset host
 * under /ui/ is read either from an encrypted copy under uienc/, decrypted through the activity's
 * AssetDecryptor, or from a plain copy under ui/. The whole file is returned in memory with a MIME
 * type taken from its extension. Whether the encrypted set is used is decided once and then stored
 * in the decryptor's keyReady field. A renderer crash swaps in a fresh WebView through the
 * activity.
 */
package il.fendano.app;

import android.content.res.AssetManager;
import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

/** Serves the bundled UI from assets, recreates the WebView after a renderer crash and blocks navigation. */
public final class AppWebViewClient extends WebViewClient {
    public final MainActivity activity;
    public AppWebViewClient(MainActivity activity) { this.activity = activity; }
    /**
     * Only host assets.fendano.local under /ui/ is served here; anything else gets default handling.
     */
    @Override public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        AssetDecryptor vault = activity.vault;
        Uri url = request.getUrl();
        WebResourceResponse r = null;
        if (url != null && "assets.fendano.local".equals(url.getHost())) {
            String path = url.getPath();
            // Paths containing ".." are refused so a name cannot step outside the asset folder,
            // and a bare "/ui/" maps to index.html.
            if (path != null && path.startsWith("/ui/") && !path.contains("..")) {
                String name = path.substring(4);
                if (name.isEmpty()) name = "index.html";
                int dot = name.lastIndexOf('.');
                // The extension is the lower-cased text after the last dot, so "app.JS" looks up
                // "js". A name with no dot looks up "", and any extension missing from the table
                // falls back to octet-stream.
                String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
                String mime = AssetDecryptor.MIME_TYPES.get(extension);
                if (mime == null) mime = "application/octet-stream";
                boolean encrypted = true;
                // keyReady acts as a three-state cache: null means the probe has not run yet, and
                // after it runs its result is reused by every later request.
                Boolean cached = vault.keyReady;
                if (cached != null) {
                    encrypted = cached;
                } else {
                    // The encrypted UI is used when its index page is bundled.
                    try {
                        InputStream probe = vault.appContext.getAssets().open("uienc/index.html.enc");
                        if (probe != null) probe.close();
                    } catch (Throwable e) {
                        // Any failure to open the probe, including a missing file, selects the
                        // plain ui/ assets.
                        encrypted = false;
                    }
                    vault.keyReady = encrypted;
                }
                try {
                    AssetManager assets = vault.appContext.getAssets();
                    try (InputStream stream = assets.open(encrypted ? "uienc/" + name + ".enc" : "ui/".concat(name))) {
                        byte[] data = encrypted ? vault.decryptAsset(AssetDecryptor.readStream(stream)) : AssetDecryptor.readStream(stream);
                        // Only text-like types get a UTF-8 charset; binary types pass a null
                        // encoding.
                        boolean text = mime.startsWith("text/") || mime.endsWith("javascript")
                                || mime.endsWith("json") || mime.endsWith("svg+xml");
                        r = new WebResourceResponse(mime, text ? "UTF-8" : null, new ByteArrayInputStream(data));
                        HashMap<String, String> headers = new HashMap<>();
                        // no-store keeps the WebView from caching decrypted content.
                        headers.put("Cache-Control", "no-store");
                        r.setResponseHeaders(headers);
                    }
                } catch (Throwable e) {
                    // A read or decrypt failure still returns an empty body of the expected type.
                    // Because r is then non-null, the request never reaches the default handling
                    // below.
                    r = new WebResourceResponse(mime, null, new ByteArrayInputStream(new byte[0]));
                }
            }
        }
        // r stays null only for requests outside the bundled UI.
        return r != null ? r : super.shouldInterceptRequest(view, request);
    }
    @Override public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Returning true tells the platform the crash was handled, so the app process is not
        // killed. Crashes of a stale view, or those after the activity is destroyed, are only
        // absorbed.
        if (activity.destroyed || view != activity.web) return true;
        activity.root.removeView(view);
        view.destroy();
        activity.web = null;
        activity.toast("המסך נטען מחדש. הכתיבה והיומן לא נפגעו.");
        // attachWeb must set activity.web again, because the resumed branch below dereferences it.
        activity.attachWeb();
        if (activity.resumed) {
            activity.web.onResume();
            // The refresh is posted rather than run inline, so it runs after this callback
            // returns.
            activity.handler.post(activity.immediateRefresh);
        }
        return true;
    }
    @Override public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return true;
    }
}
