/*
 * Base screen showing a WebView with a title, a navigation bar and a close button; subclasses
 * supply the title and the start URL. onCreateView builds the view and sends every link click
 * through shouldOverrideUrlLoading. The navigable flag decides whether links are followed and the
 * navigation bar shows, and the closeable flag decides whether the close button shows and works.
 * The setters reapply visibility at once when the view exists, and onResume reapplies it for flags
 * set before that.
 */
package com.norleria.iobstetrics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public abstract class WebFragment extends SecondaryFragment {

    private WebView webview;
    private boolean navigable = true;
    private boolean closeable = false;

    public abstract String getTitle();

    public abstract String getHomeUrl();

    public WebSettings getWebSettings() {
        // Null until onCreateView has created the WebView.
        return webview != null ? webview.getSettings() : null;
    }

    public boolean getNavigable() {
        return navigable;
    }

    public void setNavigable(boolean navigable) {
        if (this.navigable != navigable) {
            this.navigable = navigable;
            refreshNavigationBar();
        }
    }

    public boolean getCloseable() {
        return closeable;
    }

    public void setCloseable(boolean closeable) {
        if (this.closeable != closeable) {
            this.closeable = closeable;
            refreshNavigationBar();
        }
    }

    public WebFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web, container, false);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(getTitle());
        webview = (WebView) view.findViewById(R.id.webview);
        // Link clicks go to the overridable method below instead of being handled by the WebView
        // itself.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return WebFragment.this.shouldOverrideUrlLoading(view, url);
            }
        });
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl(getHomeUrl());
        view.findViewById(R.id.buttonNavBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webview.canGoBack())
                    webview.goBack();
            }
        });
        view.findViewById(R.id.buttonNavForward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webview.canGoForward())
                    webview.goForward();
            }
        });
        view.findViewById(R.id.buttonNavRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webview.reload();
            }
        });
        view.findViewById(R.id.buttonNavToExternalBrowser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the page currently shown to the host activity.
                getMainActivity().openExternalLink(webview.getUrl());
            }
        });
        view.findViewById(R.id.buttonChiudi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored unless closeable, even though the button is also hidden then.
                if (closeable)
                    finish();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies flags that were set while getView() was still null.
        refreshNavigationBar();
    }

    /**
     * Returning true always stops the WebView from loading the link by itself. When navigable, the
     * link is loaded here in the same WebView; otherwise the click does nothing. Subclasses can
     * override this to handle URLs differently.
     */
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (navigable)
            view.loadUrl(url);
        return true;
    }

    private void refreshNavigationBar() {
        View view = getView();
        if (view != null) {
            view.findViewById(R.id.navigationBar).setVisibility(navigable ? View.VISIBLE : View.GONE);
            // INVISIBLE keeps the close button's space in the layout, while the navigation bar
            // uses GONE and gives its space up.
            view.findViewById(R.id.buttonChiudi).setVisibility(closeable ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
