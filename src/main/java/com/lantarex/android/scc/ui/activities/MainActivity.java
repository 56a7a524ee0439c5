/*
 * Hosts the main screen: a toolbar, a bottom navigation bar with chat, web and images tabs, and
 * one content fragment that showFragment swaps in under the tag "active_fragment". currentFragment
 * holds the selected tab's string resource id; it is saved across recreation and drives the title,
 * the snackbar anchor, orientation forwarding and back handling. After every tab change and on
 * each resume, syncScraperState turns the server's screen scraper on or off, so capture runs
 * everywhere except the images grid. When scraping is system-level, the scraper is left alone, the
 * nav bar is hidden and URLs open in another app. onResume acts on extras from the launching
 * intent (a URL, a switch to chat, an async prompt) and then clears the intent.
 */
package com.lantarex.android.scc.ui.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.lantarex.android.scc.base.SccBaseActivity;
import com.lantarex.android.scc.base.SccSessionManager;
import com.lantarex.android.scc.ui.fragments.ChatFragment;
import com.lantarex.android.scc.ui.fragments.GalleryFragment;
import com.lantarex.android.scc.ui.fragments.WebFragment;
import com.lantarex.android.sccbackend.screen.capture.ScraperBase;
import com.lantarex.android.ui.base.BaseFragment;
import com.lantarex.android.ui.navigation.BottomNavBar;
import com.lantarex.android.util.Logger;
import com.lantarex.android.observer.EnvironmentListener;
import com.lantarex.android.observer.SingleSlot;
import com.lantarex.thinclient.android.R;

public class MainActivity extends SccBaseActivity {

   private BottomNavBar bottomNav;

   /**
    * Selected tab as a string resource id (R.string.chat, web or images), not a position; 0 until
    * a tab is shown or restored.
    */
   private int currentFragment;

   /**
    * Result of buildScraperState: the wanted on/off state and whether it differs from the
    * scraper's present state.
    */
   private class ScraperState {
      boolean changed;
      boolean enabled;

      private ScraperState() {
         changed = false;
         enabled = false;
      }
   }

   /**
    * Writes to the scraper only when the wanted state differs, so repeated calls change and log
    * nothing.
    */
   public void syncScraperState() {
      // Do not run if system-level scraping is running.
      if (!getServer().getScreenScraper().isSystemLevel()) {
         ScraperBase scraper = getServer().getScreenScraper();
         ScraperState scraperState = buildScraperState();

         // Update state if changed.
         if (scraperState.changed) {
            Logger.logInfo(this, "Scraper " + (scraperState.enabled ? "on." : "off."));
            scraper.setEnabled(scraperState.enabled);
         }
      }
   }

   private ScraperState buildScraperState() {
      ScraperBase scraper = getServer().getScreenScraper();
      ScraperState scraperState = new ScraperState();

      // Capture everywhere except on the images tab, unless the fullscreen gallery fragment is being displayed.
      boolean shouldActivate =
            getSupportFragmentManager().findFragmentByTag("fullscreen_fragment") != null || currentFragment != R.string.images;

      // Example: on the images tab with no fullscreen fragment, shouldActivate is false; if the
      // scraper is enabled, changed becomes true and syncScraperState turns it off.
      scraperState.changed = (shouldActivate != scraper.isEnabled());
      scraperState.enabled = shouldActivate;
      return scraperState;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.activity_main);

      Toolbar toolbar = (Toolbar) findViewById(R.id.activity_toolbar);
      setSupportActionBar(toolbar);

      // The Bottom Navigation Bar buttons are initialized
      bottomNav = (BottomNavBar) findViewById(R.id.activity_bottom_nav);
      bottomNav.setSelectedColor(R.color.orange);
      // tabSelectedSignal's value goes straight to showFragment, which switches on these label
      // string ids.
      bottomNav.addTab(R.drawable.ic_forum_white_24dp, R.string.chat);
      bottomNav.addTab(R.drawable.ic_language_white_24dp, R.string.web);
      bottomNav.addTab(R.drawable.ic_photo_library_white_24dp, R.string.images);

      // With system-level scraping the tabs are hidden, so the fragment shown at start stays.
      if (!getServer().getScreenScraper().isSystemLevel()) {
         bottomNav.setVisibility(View.VISIBLE);
      } else {
         bottomNav.setVisibility(View.GONE);
      }
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Restored in onPostCreate rather than onCreate.
      outState.putInt("active_fragment", currentFragment);
   }

   @Override
   protected void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);

      // On recreation the fragment manager restores the old fragment itself, so only the tab id
      // and title are set; a first start shows chat.
      if (savedInstanceState != null) {
         currentFragment = savedInstanceState.getInt("active_fragment");
         setTitle(currentFragment);
      } else {
         showFragment(R.string.chat);
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      super.onCreateOptionsMenu(menu);
      getMenuInflater().inflate(R.menu.menu_main, menu);
      return true;
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      // Once camera permission is granted, launch the CameraActivity
      if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
         startActivity(new Intent(this, CameraActivity.class));
      }

      // Request code 3: once granted, the gallery on the images tab reloads its images; other tabs
      // need nothing.
      if (requestCode == 3 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
         if (currentFragment == R.string.images) {
            GalleryFragment galleryFragment = (GalleryFragment) getSupportFragmentManager().findFragmentByTag("active_fragment");
            galleryFragment.loadImages();
         }
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case R.id.menu_main_end:
            getController().requestEnd(this);
            return true;
         default:
            return super.onOptionsItemSelected(item);
      }
   }

   public void showFragment(int tabId) {
      // Set first, because syncScraperState and the snackbar anchor below both read it.
      this.currentFragment = tabId;

      BaseFragment<SccSessionManager, MainActivity> fragment;

      switch (tabId) {
         case R.string.images:
            fragment = new GalleryFragment();
            break;
         case R.string.web:
            fragment = new WebFragment();
            break;
         // Any id other than images or web, including 0, shows chat.
         default:
            fragment = new ChatFragment();
      }

      setTitle(tabId);

      // openUrl and other callers look up the fragment by this tag right after
      // showFragment returns.
      getSupportFragmentManager().beginTransaction().replace(R.id.activity_content, fragment, "active_fragment").commit();
      // Applies the commit at once; otherwise findFragmentByTag would still return the old
      // fragment.
      getSupportFragmentManager().executePendingTransactions();

      // Scraping follows the new tab at once.
      syncScraperState();

      setSnackbarAnchor(currentFragment != R.string.chat, findViewById(R.id.activity_content));
   }

   @Override
   protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      // Stores the new intent, so onResume, which runs next, reads its extras instead of the old
      // ones.
      setIntent(intent);
   }

   @Override
   public void onResume() {
      super.onResume();

      String launchUrl = null;
      boolean showChatView = false;
      // 0 means no prompt; only positive ids show a dialog.
      int promptId = 0;

      Intent intent = getIntent();

      if (intent != null) {
         launchUrl = intent.getStringExtra("com.lantarex.thinclient.android.EXTRA_LAUNCH_URL_STRING");
         promptId = intent.getIntExtra("com.lantarex.thinclient.android.EXTRA_ASYNC_PROMPT_RESPONSE_ID", 0);
         showChatView = intent.getBooleanExtra("com.lantarex.thinclient.android.EXTRA_GOTO_CHAT_VIEW", false);
      }

      if (launchUrl != null) {
         // openUrl switches to the web tab unless scraping is system-level.
         openUrl(launchUrl);
      }

      // Skipped when chat is already shown, so the fragment is not replaced again.
      if (showChatView && currentFragment != R.string.chat) {
         setBottomNavSelection(R.string.chat);
      }

      if (promptId > 0) {
         String promptMessage = intent.getStringExtra("com.lantarex.thinclient.android.EXTRA_ASYNC_PROMPT_MESSAGE");
         CharSequence[] promptButtons = intent.getCharSequenceArrayExtra("com.lantarex.thinclient.android.EXTRA_ASYNC_PROMPT_BUTTONS");
         int timeoutSeconds = intent.getIntExtra("com.lantarex.thinclient.android.EXTRA_ASYNC_PROMPT_TIMEOUT", 0);
         // The dialog title is the company string resource; the timeout is 0 when the extra is
         // absent.
         showActiveDialog(promptId, getString(R.string.company), promptMessage, promptButtons, timeoutSeconds);
      }

      // With the intent cleared, these extras act once; a later resume without a new intent finds
      // null and does nothing.
      setIntent(null);

      // SccBaseActivity.onResume has just turned capture on; the images tab keeps it off.
      syncScraperState();
   }

   @Override
   public void onConfigurationChanged(final Configuration newConfig) {
      super.onConfigurationChanged(newConfig);

      // Only the web fragment reacts to rotation, by switching between its navigation row and its
      // menu items.
      if (currentFragment == R.string.web) {
         ((WebFragment) getSupportFragmentManager().findFragmentByTag("active_fragment")).applyOrientation(newConfig.orientation);
      }
   }

   @Override
   public void onBackPressed() {
      // On images with the fullscreen view open, back returns to the grid; in any other case the
      // controller is asked to end.
      if (currentFragment == R.string.images && (getSupportFragmentManager().findFragmentByTag("fullscreen_fragment") != null)) {
         GalleryFragment galleryFragment = (GalleryFragment) getSupportFragmentManager().findFragmentByTag("active_fragment");
         galleryFragment.showGrid();
      } else {
         getController().requestEnd(this);
      }
   }

   @Override
   public void onLifecycleReady(EnvironmentListener e) {
      // Both bindings are scoped to e, so they last as long as the lifecycle handed in.
      super.onLifecycleReady(e);

      // Open any URL the server sends to the client
      getServer().getEvents().urlSignal.connect(e, new SingleSlot<String>() {
         @Override
         public void handle(String data) {
            openUrl(data);
         }
      });

      // Bind to tab selection events for the bottom navigation bar
      bottomNav.tabSelectedSignal.connect(e, new SingleSlot<Integer>() {
         @Override
         public void handle(Integer data) {
            showFragment(data);
         }
      });
   }

   public void setBottomNavSelection(int tab) {
      // Guards against calls made before onCreate has found the bar.
      if (bottomNav != null) {
         bottomNav.selectTab(tab);
      }
   }

   public void openUrl(String url) {
      // Check if scraper is system-level.
      if (!getServer().getScreenScraper().isSystemLevel()) {
         // The lookup below casts the active fragment to WebFragment, so it relies on this
         // selection having shown the web tab.
         setBottomNavSelection(R.string.web);

         WebFragment webFragment = (WebFragment) getSupportFragmentManager().findFragmentByTag("active_fragment");
         webFragment.navigateTo(url);
      } else {
         try {
            // With system-level scraping the URL goes to whatever app handles ACTION_VIEW; if none
            // does, the user gets an error dialog.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
         } catch (ActivityNotFoundException e) {
            Logger.logWarning(this, e);
            new AlertDialog.Builder(this).setMessage(R.string.msg_error_launching_url).show();
         }
      }
   }
}
