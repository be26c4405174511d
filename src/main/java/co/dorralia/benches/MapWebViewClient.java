/*
 * Relays the WebView's page-finished and load-error callbacks to mapActivity, passing the WebView
 * along.
 */
package co.dorralia.benches;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MapWebViewClient extends WebViewClient {

    /**
     * Must be set before the WebView reports any page event.
     */
    public MapActivity mapActivity;

    @Override
    public void onPageFinished(WebView view, String url) {
        mapActivity.mapFinishedLoading(view);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        mapActivity.mapErrorOcurred(view);
    }
}
