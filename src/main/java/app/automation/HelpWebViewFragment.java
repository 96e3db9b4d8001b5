/*
 * Shows a bundled HTML guide in a WebView dialog: it picks the asset folder that best matches the
 * device locale and loads that folder's disconnect.html page. helpUrl is set once in onCreateView
 * and is the start page that the key handler returns to. Links that are not file URLs are handed
 * to another app through ACTION_VIEW instead of loading in place.
 */
package app.automation;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.dialog.BaseDialogFragment;

import java.util.Locale;

import net.garnovan.android.sshserver.R;

public class HelpWebViewFragment extends BaseDialogFragment {

    private WebView webView;
    private String helpUrl;

    /**
     * A language folder counts only if it contains disconnect.html; a missing folder, an empty
     * listing or an asset error (which is logged) all return false.
     */
    private boolean hasLocalizedGuide(String lang) {
        final String assetFolder = String.format("guide/lang_%s", lang);
        try {
            final String[] files = activity.getAssets().list(assetFolder);
            if (files != null && files.length > 0) {
                for (String file : files) {
                    if (file.equals("disconnect.html")) {
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            logger.debug(ex);
        }
        return false;
    }

    /**
     * On any page other than the start page, this reloads helpUrl and consumes the event. With no
     * URL, or on the start page, it returns false so the event passes on to the dialog.
     */
    private boolean handleBackKey(View v, int keyCode, KeyEvent event) {
        final String url = webView.getUrl();
        // Return to the start page when another page is shown.
        if (url == null || url.contains("disconnect.html")) return false;
        webView.loadUrl(helpUrl);
        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
        logger.debug("onCreate");
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.debug("onCreateView");
        final View view = inflater.inflate(R.layout.fragment_help_webview, container, false);
        // Pick the guide language, falling back to English
        String lang = Locale.ENGLISH.getLanguage();
        String country = Locale.getDefault().getCountry();
        String lang2 = Locale.getDefault().getLanguage();
        if (!TextUtils.isEmpty(lang2)) lang = lang2;
        // For example, a French locale with country CA first tries "fr_ca", then "fr", then "en".
        // An empty country gives a name ending in an underscore, which is tested the same way.
        String langStr = String.format("%s_%s", lang, country).toLowerCase();
        if (hasLocalizedGuide(langStr)) lang = langStr;
        else if (!hasLocalizedGuide(lang)) {
            lang = Locale.ENGLISH.getLanguage();
        }
        String fileName = String.format("guide/lang_%s", lang);
        helpUrl = String.format("file:///android_asset/%s/%s", fileName, "disconnect.html");
        logger.debug("WebView path: " + helpUrl);
        // Initialize WebView
        webView = view.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Scripts may run in the guide pages but cannot open windows on their own.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.setOnKeyListener(this::handleBackKey);
        // Both overloads are kept: the request form is called on API 21 and later, the string form
        // on older releases. Each lets file URLs load in place and sends any other URL to
        // ACTION_VIEW, returning true so the WebView does not load it.
        webView.setWebViewClient(new WebViewClient() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (!url.startsWith("file")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith("file")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
                return false;
            }
        });
        webView.loadUrl(helpUrl);
        return view;
    }
}
