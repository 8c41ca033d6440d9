/*
 * Shows one WebView page inside a toolbar activity and routes its navigation. The inner
 * WebViewClient decides for each URL whether the WebView loads it or an intent sends it to another
 * app, and the inner WebChromeClient answers storage-quota and geolocation prompts. Both inner
 * classes read and write the activity's fields, so currentUrl, lastUrl, pageLoading and the
 * geoCallback/geoOrigin pair carry state between callbacks, menu handling and lifecycle methods.
 * onCreate must run first: it builds the WebView, installs both clients and picks the first page.
 * onPause and onResume then pause or resume the WebView and cookie sync, and they set the resumed
 * flag that gates the error dialog.
 */
package com.mivorio.dev542436.app514676;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage806862 extends MivorioActivity {
    /**
     * Starts at -1 so that onCreate fetches the accent colour from AppInfo.
     */
    int accentColor = -1;
    
    /**
     * Static, so every instance shares it; isParentReachable queries it with the fixed key
     * "material".
     */
    private static ParentChecker navigationHelper = new ParentChecker();
    
    private int pageIndex = -1;
    
    /**
     * When true, schemes that no fixed branch in handleUrlOverride matches go through the
     * loadable-or-external path. The dedicated sms/smsto branch runs only when this is false.
     */
    private boolean handleUnknownSchemes = true;
    WebView webView;
    
    /**
     * Set by onPageStarted and cleared by onPageFinished. onCreateOptionsMenu reads it so that a
     * menu built during a load still shows the spinner.
     */
    private boolean pageLoading = false;
    
    /**
     * False here, so onCreate leaves WebView geolocation off and the chrome client denies each
     * location prompt at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the four zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;
    /**
     * Null until onCreateOptionsMenu runs, so each use checks for null.
     */
    MenuItem refreshItem;
    /**
     * The last real page URL seen by onPageStarted. about:blank never overwrites it, which lets
     * the Retry button and the refresh item reload the page after an error has blanked the view.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while this is true.
     */
    private boolean resumed;
    
    /**
     * Requested together under request code 1, which onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * A pending geolocation prompt, held while a permission request or rationale dialog is open.
     * onRequestPermissionsResult answers it and then clears both fields.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }
    
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
    
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }
    
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage806862_activity_title);
    }
    
    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}
    
    /**
     * Keeps in lastUrl the last URL it handed off or let through, so that a later about:blank
     * navigation can replay it.
     */
    final class CustomWebViewClient extends WebViewClient {
        String lastUrl = "";
    	
    	@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
    		return super.shouldInterceptRequest(view, url);
		}
    	
    	/**
    	 * Acts only when the failure belongs to the main page (currentUrl), not to a subresource.
    	 * For example, a failed image URL while currentUrl holds the page URL does nothing. On a
    	 * main-page failure it swaps in about:blank to hide the error page. If the activity is in
    	 * the foreground and not finishing, it also offers Retry, which reloads currentUrl.
    	 */
    	private void handleLoadError(final WebView view, String failedUrl) {
    		
    		if (currentUrl != null && currentUrl.equals(failedUrl)) {
    			// onPageStarted skips about:blank, so currentUrl still holds the failed page for
    			// Retry.
    			view.loadUrl("about:blank");
    			
    			// Don't bother showing an alert if we're paused
    			if (!resumed) {
    				return;
    			}

    			if (isFinishing()) {
    				return; // Don't show the dialog - the activity's about to end
    			}
    			
    			AlertDialog.Builder builder = new AlertDialog.Builder(Custompage806862.this);
    			builder.setTitle("No Internet connection");
    			builder.setMessage("Please check your connection and try again.");
    			builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					if (currentUrl != null) {
    						view.loadUrl(currentUrl);
    					}
    				}
    			});
    			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					dialog.dismiss();
    				}
    			});
    			AlertDialog dlg = builder.create();
    			dlg.show();
    		}
    	}
    	
        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
		public void onPageFinished(WebView view, String url) {
			// Hide the loading spinner
			pageLoading = false;
			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}
			// Writes cookies out to storage after each page.
			CookieSyncManager.getInstance().sync();
			// Clearing history after about:blank stops the back key from returning to the blank
			// page or to entries before it.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is excluded so the error page never replaces the URL that Retry and
            // refresh reload.
            if (!url.equals("about:blank")) {
            	currentUrl = url;
            }
            
            // Show the loading spinner
            pageLoading = true;
            showLoadingIndicator();
        }
        
        
        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
        	handleLoadError(view, failingUrl);
        }
        
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        	handleLoadError(view, request.getUrl().toString());
        }
        
        /**
         * Returning true tells the system the crash was dealt with, so the app process is not
         * killed. Afterwards webView is null, and the key, menu, lifecycle and save-state code all
         * check for that.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Release the WebView whose renderer is gone
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }
        
        /**
         * On API 24 and above, the request's URL goes through the same routing as the string
         * overload.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        	return handleUrlOverride(view, request.getUrl());
        }
                
       @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            
            // A null or empty URL is swallowed; returning true keeps the WebView from loading it.
            if (url == null || url.equals("")) {
            	lastUrl = url;
            	return true; // Do nothing
            }

            Uri uri = Uri.parse(url);
            return handleUrlOverride(view, uri);
            
        }
       
       /**
        * Returns true when the app took the URL (handed it to another app, showed a toast or
        * replayed it) and false when the WebView should load it. Checks run in order: app links,
        * tel, sms/smsto (only when handleUnknownSchemes is false), mailto, geo, market and
        * vnd.youtube. Any other URL is then either left to the WebView or mapped and sent out.
        */
       private boolean handleUrlOverride(WebView view, Uri uri) {
    	   String scheme = uri.getScheme();
           String url = uri.toString();
    	   boolean handled = false;

           if (UriUtils.isAppLink(uri)) {
        	   // When MarketLauncher cannot open the link, a toast names it; either way the
        	   // WebView does not load it.
        	   if (!MarketLauncher.openUri(Custompage806862.this, uri)) {
            	   Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
               }
        	   lastUrl = uri.toString();
        	   handled = true;
           } else if ("tel".equals(scheme)) {
               // The number URI is rebuilt by UriUtils.getPhoneUri and sent with the dial action,
               // which opens the dialer without placing the call.
               startIntentOrToast("android.intent.action.DIAL", UriConverter.convert(UriUtils.getPhoneUri(uri), 5432), R.string.dialer_not_available);
               handled = true;
           } else if (!handleUnknownSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
               openExternalUri(UriConverter.convert(uri, 5432), scheme);
               handled = true;
           } else if ("mailto".equals(scheme)) {
        	   startIntentOrToast("android.intent.action.VIEW", UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
        	   handled = true;
           } else if ("geo".equals(scheme)) {
               startIntentOrToast("android.intent.action.VIEW", UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
               handled = true;
           } else if ("market".equals(scheme)) {
               startIntentOrToast("android.intent.action.VIEW", UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
               handled = true;
           } else if ("vnd.youtube".equals(scheme)) {
               startIntentOrToast("android.intent.action.VIEW", UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
               handled = true;
           } else if (handleUnknownSchemes) {
               Uri mappedUri = null;
               String mappedUrl = null;
               try {
                   // URLs that UriUtils judges loadable stay in the WebView. The rest are mapped
                   // by UriConverter.toExternalUri and opened through MarketLauncher.
                   if (UriUtils.shouldLoadInWebView(uri)) {
                	   lastUrl = url;
                       return false;
                   }
                   mappedUri = UriConverter.toExternalUri(uri);
                   mappedUrl = mappedUri.toString();
                   try {
                       MarketLauncher.openUrl(view.getContext(), mappedUrl);
                   } catch (ActivityNotFoundException e) {
                       Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                   }
                   handled = true;
                   lastUrl = mappedUrl;
                   return true;
               } catch (Exception e) {
                   if (UriUtils.shouldLoadInWebView(uri)) {
                       Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                       lastUrl = url;
                       handled = true;
                   } else if (mappedUri != null) {
                       Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(mappedUri)), Toast.LENGTH_SHORT).show();
                       lastUrl = mappedUrl;
                       handled = true;
                   } else {
                       Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                       lastUrl = url;
                       handled = true;
                   }
               }
           } else if ("file:///android_asset/webkit/".equals(url)) {
           } else if ("about:blank".equalsIgnoreCase(url)) {
               // Replays the previous hand-off. If lastUrl has one of the listed schemes, it goes
               // through this method again; otherwise the WebView loads lastUrl in place of the
               // blank page.
               Uri lastUri = Uri.parse(lastUrl);
               boolean useLastUri = false;
               if (lastUri != null) {
                   String lastUrlScheme = lastUri.getScheme();
                   if ("mivorio".equals(lastUrlScheme) || "tel".equals(lastUrlScheme) || "mailto".equals(lastUrlScheme) || "geo".equals(lastUrlScheme) || "market".equals(lastUrlScheme) || "vnd.youtube".equals(lastUrlScheme) || "sms".equals(lastUrlScheme) || "smsto".equals(lastUrlScheme)) {
                       useLastUri = true;
                   }
               }
               if (useLastUri) {
                   handleUrlOverride(view, lastUri);
               } else {
                   view.loadUrl(lastUrl);
               }
               return true;
           } else {
               // Any other URL is recorded and left to the WebView.
               lastUrl = url;
               return false;
           }
           // The empty asset branch above leaves handled false, so the WebView loads that URL
           // itself.
           return handled;
       }
        
       /**
        * Records the URI in lastUrl before trying, so even a failed hand-off can be replayed.
        * Returns false and shows a toast when no activity takes the intent.
        */
       private boolean openExternalUri(Uri mappedUri, String scheme) {
           lastUrl = mappedUri.toString();
           try {
               startActivity(MarketLauncher.createIntent(mappedUri, scheme));
               return true;
           } catch (Exception e) {
               Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
               return false;
           }
       }
       
       /**
        * Also records the URI in lastUrl first. An errorMsgId of 0 suppresses the toast, though
        * every caller here passes a real string id.
        */
       private boolean startIntentOrToast(String action, Uri uri, int errorMsgId) {
           lastUrl = uri.toString();
           try {
               startActivity(new Intent(action, uri));
               return true;
           } catch (Exception e) {
               if (errorMsgId != 0) {
                   Toast.makeText(getApplicationContext(), errorMsgId, Toast.LENGTH_SHORT).show();
               }
               return false;
           }
       }
    }

    final class CustomWebChromeClient extends WebChromeClient {
        
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimate; for example, an estimated 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
		}
        
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                // The last false means the denial is not remembered, so the page can ask again.
                callback.invoke(origin, false, false);
                return;
            }
            // Both permissions must already be held.
            if (ContextCompat.checkSelfPermission(Custompage806862.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED  && ContextCompat.checkSelfPermission(Custompage806862.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }
            // Kept so the dialog buttons or onRequestPermissionsResult can answer the prompt
            // later.
            geoCallback = callback;
            geoOrigin = origin;
            // When the system says a rationale is due for either permission, an explanation dialog
            // comes first. OK requests both permissions, while Cancel or dismissing the dialog
            // denies.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage806862.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Custompage806862.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                String message = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE /*-1*/:
                            ActivityCompat.requestPermissions(Custompage806862.this, locationPermissions, 1);
                            return;
                        case DialogInterface.BUTTON_NEGATIVE /*-2*/:
                            geoCallback.invoke(geoOrigin, false, false);
                            return;
                        default:
                            return;
                        }
                    }
                };
                new AlertDialog.Builder(Custompage806862.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        geoCallback.invoke(geoOrigin, false, false);
                    }
                }).create().show();
                return;
            }
            // With no rationale due, both permissions are requested at once, and
            // onRequestPermissionsResult completes the prompt.
            ActivityCompat.requestPermissions(Custompage806862.this, locationPermissions, 1);
        }
    }
    
	/**
	 * Expanding the refresh item's action view acts as the spinner; onPageFinished collapses it
	 * again.
	 */
	protected final void showLoadingIndicator() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
		
	}
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 marks an unset colour; it is looked up only then.
        if (accentColor == -1)
        {
            accentColor = AppInfo.getAccentColor(this);
        }
        setToolbarTitle(R.string.Custompage806862_activity_title);
        // The cookie sync manager must exist before onPageFinished, onPause and onResume call its
        // getInstance.
        CookieSyncManager.createInstance(this); 
    	      
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new CustomWebChromeClient());
        
        
        if (geolocationEnabled) {
        	webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new CustomWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name under the app's data directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        
        // On API 21 and above, mixed content is allowed in compatibility mode and this view
        // accepts third-party cookies.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            webView.getSettings().setMixedContentMode( WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE );
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        
        // Plugin state is set only on API 8 and above.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

		final WebSettings settings = webView.getSettings();
			settings.setBuiltInZoomControls(zoomEnabled);

        // The on-screen zoom buttons stay hidden even when pinch zoom is on.
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(zoomEnabled);
        settings.setLoadWithOverviewMode(zoomEnabled);
        settings.setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // Offers the download to any app that views its MIME type; if none exists,
                // MarketLauncher.openUrl gets the URL instead.
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app handles the download; open the URL instead
                    MarketLauncher.openUrl(webView.getContext(), url);
                }
            }
        });

        // Load the requested page, else the saved state, else the default content
        Intent intent = getIntent();
        // getStringExtra returns null when the extra is missing, hence the null check below.
        String pageToLoad = "";
        if (intent != null) {
            pageToLoad = intent.getStringExtra("com.mivorio.dev542436.app514676.NAVIGATION_PAGE");
            
        }

		if( pageToLoad != null && !pageToLoad.equals("")) {
            String url = "file:///android_asset/Custompage806862" + pageToLoad;
            webView.loadUrl(url);
        } else if( savedInstanceState != null ) {
            // Restores the back/forward state that onSaveInstanceState stored.
            webView.restoreState( savedInstanceState );
        } else {
            webView.loadUrl( getString(R.string.Custompage806862_webview_content) );
        }


                
        // Set up the content ad
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Fills the content-ad layout once the page load has been started.
        AdManager.loadContentAd(this, contentAdLayout);
    
    }
    
    /**
     * Loads the content ad again into the same layout that onCreate filled.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
     // Set up the content ad
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onStart() {
        super.onStart();
        
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The item is captured here, so a page that began loading before the menu existed gets its
        // spinner now.
        refreshItem = menu.findItem(R.id.refresh);

        if(pageLoading) {
        	showLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
        
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Let the back key navigate the WebView history first
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	// Handle item selection
    	switch (item.getItemId()) {
    		// Reloads the last real page URL rather than calling reload(), since after an error
    		// the view holds about:blank. reload() is used only when no page has started yet.
    		case R.id.refresh:
    			if (webView != null) {
    				if (currentUrl != null) {
    					webView.loadUrl(currentUrl);
    				} else {
    					webView.reload();
    				}
    				
    			}
    			return true;
    		default:
    			return super.onOptionsItemSelected(item);
    	}
	}

    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Location is granted only if every result is PERMISSION_GRANTED. An empty result array,
		// as from an interrupted request, denies. The pair is then cleared so the callback is
		// invoked only once.
		if (requestCode == 1 && this.geoCallback != null && this.geoOrigin != null) {
			boolean granted  = false;
			if (grantResults.length > 0) {
				granted = true;
				int length = grantResults.length;
				for (int i = 0; i < length; i++) {
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			}
			this.geoCallback.invoke(this.geoOrigin, granted, false);
			this.geoCallback = null;
			this.geoOrigin = null;
			return;
		}
		// Other request codes, or a result with no pending prompt, go to the superclass.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
    public void onPause()
    {

        super.onPause();           
        // Pauses the WebView through a call by name; the cookie sync stops after it.
        invokeNoArgWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        // Cleared last, so a load error that arrives from here on shows no dialog.
        this.resumed = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        invokeNoArgWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        // Set only after the WebView and cookie sync have resumed.
        this.resumed = true;
    }
    
    /**
     * Looks up a public no-argument WebView method by name and calls it on the current view. It
     * does nothing when the view is null and swallows lookup and call failures, so a missing
     * method is skipped quietly.
     */
    private void invokeNoArgWebViewMethod(String methodName)
    {
        if (webView != null)
        {
            try
            {
                Method method = WebView.class.getMethod( methodName );
                method.invoke(webView);
            }
            catch( NoSuchMethodException nsme )
            {
                // Nothing to do here, method doesn't exist.
            }
            catch( IllegalAccessException iae )
            {
                // Nothing to do here, method should be public
            }
            catch( InvocationTargetException ite )
            {
                // Nothing to do here, shouldn't happen with chosen methods
            }
        }        
    }
    
    @Override
    public void onSaveInstanceState( Bundle outState ) {
        
        // The view is null after its renderer is gone, and then no state is saved.
        if ( webView != null ) {
            webView.saveState( outState );
        }
    }
    
}
