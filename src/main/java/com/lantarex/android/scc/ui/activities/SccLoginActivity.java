package com.lantarex.android.scc.ui.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import com.lantarex.android.scc.base.SccService;
import com.lantarex.android.scc.ui.fragments.LoginFragment;
import com.lantarex.android.session.AppService;
import com.lantarex.android.ui.base.BaseLoginActivity;
import com.lantarex.android.ui.base.BaseLoginFragment;
import com.lantarex.android.util.Logger;

public class SccLoginActivity extends BaseLoginActivity {

   /**
    * Null until onActivityResult sees request code 1 or a saved copy is restored; it holds
    * result_code and result_data.
    */
   private Bundle projectionInfo;

   @Override
   protected BaseLoginFragment createLoginFragment() {
      return newLoginFragment();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      if (savedInstanceState != null) {
         projectionInfo = savedInstanceState.getBundle("projection_info");
      }

      Intent intent = getIntent();
      String exitUrl = intent.getStringExtra("com.lantarex.thinclient.android.EXTRA_EXIT_URL");

      // A recreated screen gets the original intent again, with the extra, so only a new one opens it.
      if (savedInstanceState == null && exitUrl != null && exitUrl.length() > 0) {
         intent.removeExtra("com.lantarex.thinclient.android.EXTRA_EXIT_URL");

         if (!exitUrl.startsWith("http://") && !exitUrl.startsWith("https://")) {
            exitUrl = "http://" + exitUrl;
         }

         Intent exitIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(exitUrl));
         // NEW_TASK opens the browser in its own task instead of on top of the login screen.
         exitIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

         try {
            startActivity(exitIntent);
         } catch (ActivityNotFoundException e) {
            // With no app to open it, the failure is logged at debug level and login carries on.
            Logger.logDebug(this, e);
         }
      }
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // A screen that never got a projection result saves null and restores null.
      outState.putBundle("projection_info", projectionInfo);
   }

   @Override
   protected Class<? extends AppService> getServiceClass() {
      return SccService.class;
   }

   protected LoginFragment newLoginFragment() {
      // Overridable factory; createLoginFragment always goes through it.
      return new LoginFragment();
   }

   @Override
   public void onServerAvailable() {
      startActivity(new Intent(this, MainActivity.class));
      // Finishing keeps the login screen from staying beneath MainActivity.
      finish();
   }

   @Override
   public void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      setIntent(intent);
   }

   @Override
   public void onResume() {
      super.onResume();

      Window w = this.getWindow();
      // Together these let the login screen appear over the keyguard and wake the screen; they are
      // added on every resume.
      w.addFlags(android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
      w.addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
      w.addFlags(android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      // Any result for code 0 continues the login, granted or not; other codes are ignored here.
      if (requestCode == 0) {
         // Continue the login once the permission request has completed.
         ((LoginFragment) getLoginFragment()).login();
      }
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 1) {
         // Both outcomes are stored, so whoever reads getProjectionInfo must check result_code.
         if (resultCode == Activity.RESULT_OK) {
            Logger.logInfo(this, "Projection scraping allowed!");
         } else {
            Logger.logInfo(this, "Projection scraping NOT allowed!");
         }
         // Stash the projection result so it can be retrieved later.
         projectionInfo = new Bundle();
         projectionInfo.putInt("result_code", resultCode);
         projectionInfo.putParcelable("result_data", data);
      }

      ((LoginFragment) getLoginFragment()).submitOrFocus();
   }

   public Bundle getProjectionInfo() {
      // Returns null until a projection result exists.
      return projectionInfo;
   }
}
