/*
 * An in-app browser: a WebView with an address bar, clear and go buttons, back, forward and
 * refresh-stop buttons and a progress bar, plus options-menu items for back, forward, refresh and
 * zoom. onCreateView only looks up the views; onActivityCreated attaches the WebView clients,
 * settings and listeners; and onCreateOptionsMenu fills the menu-item fields. updateNavButtons and
 * applyOrientation touch both buttons and menu items, so they depend on all three having run. The
 * page client sets pageLoading at the start and end of each load and calls updateNavButtons, which
 * turns refresh into stop while loading. navigateTo, used by the address bar, the go button and
 * MainActivity, adds a scheme where needed before loading.
 */
package com.lantarex.android.scc.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.lantarex.android.scc.base.SccSessionManager;
import com.lantarex.android.scc.ui.activities.MainActivity;
import com.lantarex.android.ui.base.BaseFragment;
import com.lantarex.android.util.KeyboardUtils;
import com.lantarex.android.util.SimpleTextWatcher;
import com.lantarex.android.observer.EnvironmentListener;
import com.lantarex.thinclient.android.R;

public class WebFragment extends BaseFragment<SccSessionManager, MainActivity> {

   /**
    * True between onPageStarted and onPageFinished; it picks refresh or stop for the button and
    * menu item.
    */
   private boolean pageLoading = false;

   /**
    * Read from the dualPane boolean resource; when true, applyOrientation always shows the
    * on-screen navigation row.
    */
   private boolean dualPane = false;

   private LinearLayout navContainer;
   private WebView      webView;
   private ProgressBar  progressBar;
   private EditText     addressBar;
   private ImageView    backButton;
   private ImageView    forwardButton;
   private ImageView    refreshButton;
   private ImageView    clearButton;
   private ImageView    goButton;

   private MenuItem backMenuItem;
   private MenuItem forwardMenuItem;
   private MenuItem refreshMenuItem;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_web, container, false);

      // Without this, onCreateOptionsMenu below is never called for this fragment.
      setHasOptionsMenu(true);

      dualPane = getResources().getBoolean(R.bool.dualPane);

      webView = (WebView) view.findViewById(R.id.tab_web_view_engine);
      addressBar = (EditText) view.findViewById(R.id.tab_web_view_address_bar);
      navContainer = (LinearLayout) view.findViewById(R.id.tab_web_view_ui_navigation_container);
      backButton = (ImageView) view.findViewById(R.id.tab_web_view_backward_arrow);
      forwardButton = (ImageView) view.findViewById(R.id.tab_web_view_forward_arrow);
      refreshButton = (ImageView) view.findViewById(R.id.tab_web_view_refresh_stop_button);
      goButton = (ImageView) view.findViewById(R.id.tab_web_view_go_button);
      clearButton = (ImageView) view.findViewById(R.id.tab_web_view_clear_button);
      progressBar = (ProgressBar) view.findViewById(R.id.tab_web_view_progress_bar);

      return view;
   }

   @Override
   protected void onLifecycleReady(EnvironmentListener e) {

   }

   @Override
   @SuppressLint("SetJavaScriptEnabled")
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      webView.setWebViewClient(new WebViewClient() {
         public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link loads in this same WebView instead of leaving the app; returning true
            // tells the WebView the load was handled here.
            view.loadUrl(url);
            return true;
         }
         @Override
         public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Is loading
            pageLoading = true;
            updateNavButtons();
         }
         @Override
         public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            // Shows the URL that finished loading, which can differ from what was typed.
            addressBar.setText(url);
            updateNavButtons();
         }
      });

      webView.setWebChromeClient(new WebChromeClient() {
         @Override
         public void onProgressChanged(WebView view, int newProgress) {
            // Reset once completion is reached, otherwise keep updating
            if (newProgress == 100) {
               progressBar.setProgress(100);
               // Stay at 100 for one second before resetting
               new Handler().postDelayed(new Runnable() {
                  public void run() {
                     Activity activity = getActivity();
                     // This callback may happen after the fragment is detached.
                     if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                           public void run() {
                              progressBar.setProgress(0);
                           }
                        });
                     }
                  }
               }, 1000);
            } else {
               // Intermediate values below 100 go straight to the bar.
               progressBar.setProgress(newProgress);
            }
         }
      });

      // Wide viewport with overview mode fits a wide page to the screen width at first; zoom works
      // by gesture with no on-screen zoom buttons.
      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setLoadWithOverviewMode(true);
      webView.getSettings().setUseWideViewPort(true);
      webView.getSettings().setBuiltInZoomControls(true);
      webView.getSettings().setDisplayZoomControls(false);

      // Should be invisible whenever there's an empty URL.
      clearButton.setVisibility(View.GONE);
      // Initiate progress bar
      progressBar.setProgress(0);

      addressBar.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent event) {
            // Tapping an empty bar refills it with the current URL; returning false lets normal
            // touch handling continue.
            if (addressBar.getText().toString().length() == 0) {
               addressBar.setText(webView.getUrl());
            }
            return false;
         }
      });

      addressBar.setOnKeyListener(new View.OnKeyListener() {
         @Override
         public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only the key-down of Enter navigates, so one press loads once; returning true
            // consumes it.
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
               String url = addressBar.getText().toString();
               navigateTo(url);
               if (getActivity().getCurrentFocus() != null) {
                  KeyboardUtils.hideKeyboard(getActivity().getCurrentFocus());
               }
               return true;
            }
            return false;
         }
      });

      addressBar.addTextChangedListener(new SimpleTextWatcher() {
         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Also fires for setText calls made by this code, so the clear button follows those
            // too.
            String s1 = s.toString();

            if ((s1 == null) || (s1.length() == 0)) {
               clearButton.setVisibility(View.GONE);
            } else {
               clearButton.setVisibility(View.VISIBLE);
            }
         }
      });

      clearButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Emptying the field also hides the clear button through the text watcher.
            addressBar.setText("");
         }
      });

      goButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            String url = addressBar.getText().toString();
            navigateTo(url);
         }
      });

      refreshButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // One button with two roles, chosen by pageLoading as set by the page client.
            if (pageLoading) {
               webView.stopLoading();
            } else {
               webView.reload();
            }
         }
      });

      backButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            webView.goBack();
         }
      });

      forwardButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            webView.goForward();
         }
      });
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      inflater.inflate(R.menu.web_menu, menu);

      // Assign back and forward menu items so we can enable or disable them as needed (refer to `updateNavButtons` method).
      forwardMenuItem = menu.findItem(R.id.menu_web_forward);
      backMenuItem = menu.findItem(R.id.menu_web_back);
      refreshMenuItem = menu.findItem(R.id.menu_web_refresh);

      // Sync the menu items with the current page state.
      updateNavButtons();

      // The menu items exist only from here on, so orientation is applied again now that their
      // visibility can be set.
      refreshOrientation();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int itemId = item.getItemId();

      if (itemId == R.id.menu_web_zoom_in) {
         webView.zoomIn();
      } else if (itemId == R.id.menu_web_zoom_out) {
         webView.zoomOut();
      } else if (itemId == R.id.menu_web_back) {
         webView.goBack();
      } else if (itemId == R.id.menu_web_forward) {
         webView.goForward();
      } else if (itemId == R.id.menu_web_refresh) {
         // The refresh item doubles as a stop item; its title tells which one it currently is.
         if (item.getTitle().equals(getString(R.string.web_refresh))) {
            webView.reload();
         } else if (item.getTitle().equals(getString(R.string.web_stop))) {
            webView.stopLoading();
         }
      }
      // Returns true for every item, matched or not.
      return true;
   }

   /**
    * Uses the current configuration, for callers with no Configuration object at hand, such as
    * onCreateOptionsMenu.
    */
   public void refreshOrientation() {
      applyOrientation(getResources().getConfiguration().orientation);
   }

   /**
    * Single-pane portrait hides the on-screen navigation bar and shows the back, forward and
    * refresh menu items. Any other case does the reverse. Nothing changes unless isAdded() returns true.
    */
   public void applyOrientation(int orientation) {
      if (isAdded()) {
         // E.g. a phone in landscape, or any orientation when dualPane is true, takes the else
         // branch.
         if (!dualPane && orientation == Configuration.ORIENTATION_PORTRAIT) {
            navContainer.setVisibility(View.GONE);
            refreshMenuItem.setVisible(true);
            forwardMenuItem.setVisible(true);
            backMenuItem.setVisible(true);
         } else {
            navContainer.setVisibility(View.VISIBLE);
            refreshMenuItem.setVisible(false);
            forwardMenuItem.setVisible(false);
            backMenuItem.setVisible(false);
         }
      }
   }

   /**
    * Called from onPageStarted, onPageFinished and onCreateOptionsMenu; each direction is enabled
    * at full opacity (icon alpha 255, button 1.0) when history allows it, and otherwise disabled
    * and dimmed (100 of 255, 0.5).
    */
   public void updateNavButtons() {
      if (webView.canGoBack()) {
         backMenuItem.setEnabled(true);
         backMenuItem.getIcon().setAlpha(255);
         backButton.setEnabled(true);
         backButton.setAlpha(1.0f);
      } else {
         backMenuItem.setEnabled(false);
         backMenuItem.getIcon().setAlpha(100);
         backButton.setEnabled(false);
         backButton.setAlpha(0.5f);
      }

      if (webView.canGoForward()) {
         forwardMenuItem.setEnabled(true);
         forwardMenuItem.getIcon().setAlpha(255);
         forwardButton.setEnabled(true);
         forwardButton.setAlpha(1.0f);
      } else {
         forwardMenuItem.setEnabled(false);
         forwardMenuItem.getIcon().setAlpha(100);
         forwardButton.setEnabled(false);
         forwardButton.setAlpha(0.5f);
      }

      if (pageLoading) {
         refreshButton.setImageResource(R.drawable.ic_close_white_24dp);
         refreshMenuItem.setIcon(R.drawable.ic_close_white_24dp);
         // onOptionsItemSelected compares this title to choose between reload and stop, so the
         // title must change with the icon.
         refreshMenuItem.setTitle(R.string.web_stop);
      } else {
         refreshButton.setImageResource(R.drawable.ic_refresh_white_24dp);
         refreshMenuItem.setIcon(R.drawable.ic_refresh_white_24dp);
         refreshMenuItem.setTitle(R.string.web_refresh);
      }
   }

   private String normalizeUrl(String url) {
      String result = url.trim();
      String normalized = result.toLowerCase(java.util.Locale.ROOT);
      if (!normalized.startsWith("http:") && !normalized.startsWith("https:")) {
         result = new StringBuffer(result).insert(0, "http://").toString();
         addressBar.setText(result);
      }
      return result;
   }

   public void navigateTo(String url) {
      if (url != null && url.length() != 0) {
         String formattedURL = normalizeUrl(url);
         webView.loadUrl(formattedURL);
      }
   }
}
