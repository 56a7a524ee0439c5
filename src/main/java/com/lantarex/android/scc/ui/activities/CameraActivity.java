/*
 * Shows a camera preview that a CameraStreamer drives into the layout's insight view, with a torch
 * button and a camera-swap button floating over its surface. onCreate restores the chosen camera
 * index and torch flag, moves both buttons from the outer layout into the insight view and wires
 * their clicks. onResume builds a new streamer for the chosen camera each time, and onPause stops
 * it and drops it, so a streamer exists only between those two calls. The streamer's started and
 * stopped events hide the buttons while streaming and show them again afterwards, and both
 * bindings go through lifecycleHelper, which onPause disposes.
 */
package com.lantarex.android.scc.ui.activities;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lantarex.android.scc.base.SccBaseActivity;
import com.lantarex.android.scc.ui.LantarexInsightView;
import com.lantarex.android.sccbackend.camera.CameraStreamer;
import com.lantarex.android.util.Logger;
import com.lantarex.android.observer.EnvironmentListener;
import com.lantarex.android.observer.VoidSlot;
import com.lantarex.thinclient.android.R;

public class CameraActivity extends SccBaseActivity {
   /**
    * Scope for the event bindings made in onResume; onPause disposes it along with the streamer.
    */
   private EnvironmentListener lifecycleHelper = createLifecycle();

   /**
    * Index passed to CameraStreamer, from 0 to Camera.getNumberOfCameras() - 1; starts at the
    * first camera.
    */
   private int     activeCamera     = 0;
   /**
    * Torch setting the user asked for; it is reapplied whenever a streamer is built or the camera
    * is swapped, if that camera supports a torch.
    */
   private boolean torchOn          = false;

   /**
    * Exists only between onResume and onPause, where it is built and then set to null.
    */
   private CameraStreamer                  cameraController;
   private LantarexInsightView               insightView;
   private ImageView                       torchButton;
   private ImageView                       swapButton;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Keys match the ones written in onSaveInstanceState.
      if (savedInstanceState != null) {
         activeCamera = savedInstanceState.getInt("active_camera");
         torchOn = savedInstanceState.getBoolean("torch_state");
      }

      setContentView(R.layout.activity_camera);

      RelativeLayout layout = (RelativeLayout) findViewById(R.id.camera_layout);

      insightView = (LantarexInsightView) findViewById(R.id.camera_insight_view);

      torchButton = (ImageView) findViewById(R.id.camera_torch_button);

      // Reparents the button into the insight view so the rules below can align it with that
      // view's surface view.
      layout.removeView(torchButton);
      insightView.addView(torchButton);

      RelativeLayout.LayoutParams torchLParams = (RelativeLayout.LayoutParams) torchButton.getLayoutParams();
      // Pins the torch button to the top-left corner of the surface.
      torchLParams.addRule(RelativeLayout.ALIGN_LEFT, insightView.surfaceView.getId());
      torchLParams.addRule(RelativeLayout.ALIGN_TOP, insightView.surfaceView.getId());

      // Reassigning the params makes the view take the new rules.
      torchButton.setLayoutParams(torchLParams);

      torchButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // The stored flag flips first, so the choice is kept and reapplied on the next resume
            // or swap.
            torchOn = !torchOn;
            cameraController.setTorch(torchOn);
         }
      });

      swapButton = (ImageView) findViewById(R.id.camera_swap_button);

      layout.removeView(swapButton);
      insightView.addView(swapButton);

      RelativeLayout.LayoutParams swapLParams = (RelativeLayout.LayoutParams) swapButton.getLayoutParams();
      swapLParams.addRule(RelativeLayout.ALIGN_LEFT, insightView.surfaceView.getId());
      // The swap button goes to the bottom-left corner of the surface.
      swapLParams.addRule(RelativeLayout.ALIGN_BOTTOM, insightView.surfaceView.getId());

      swapButton.setLayoutParams(swapLParams);

      // The swap button is only offered when there is more than one camera.
      if (Camera.getNumberOfCameras() > 1) {
         swapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
               try {
                  // Cycle to the next camera, wrapping around to the first one.
                  if (Camera.getNumberOfCameras() - 1 == activeCamera) {
                     // E.g. with 3 cameras, index 2 is the last and wraps to 0, while 0 or 1 step
                     // to 1 or 2 in the else branch.
                     activeCamera = 0;
                     cameraController.switchCamera(activeCamera);
                  } else {
                     activeCamera++;
                     cameraController.switchCamera(activeCamera);
                  }

                  // Restore the torch state, or hide the torch button if the camera has none.
                  if (cameraController.isTorchSupported()) {
                     // The check follows switchCamera, so it applies to the camera that is now
                     // open.
                     cameraController.setTorch(torchOn);
                     torchButton.setVisibility(View.VISIBLE);
                  } else {
                     torchButton.setVisibility(View.GONE);
                  }
               }
               catch (Exception e) {
                  // Failures are only logged; activeCamera already holds the new index even if the
                  // switch threw.
                  Logger.logWarning(this, e);
               }
            }
         });
         swapButton.setVisibility(View.VISIBLE);
      } else {
         // With a null field, the started and stopped slots skip the swap button.
         swapButton = null;
      }

      setSnackbarAnchor(true, findViewById(R.id.camera_layout));
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // Save off the active camera.
      // This is used to resume the correct camera when the system destroys this activity for configuration changes.
      outState.putInt("active_camera", activeCamera);
      outState.putBoolean("torch_state", torchOn);
   }

   @Override
   public void onResume()
   {
      super.onResume();

      try {
         // A fresh streamer for the saved camera index on every resume, since onPause stops and
         // discards the old one.
         cameraController = new CameraStreamer(this, insightView, activeCamera, getServer());

         if (cameraController.isTorchSupported()) {
            cameraController.setTorch(torchOn);
            torchButton.setVisibility(View.VISIBLE);
         } else {
            torchButton.setVisibility(View.GONE);
         }

         // While the stream runs, both overlay buttons are hidden.
         cameraController.startedEvent.emitAndDeliver(lifecycleHelper, new VoidSlot() {
            @Override
            public void perform() {
               if (swapButton != null) {
                  swapButton.setVisibility(View.GONE);
               }
               if (torchButton != null) {
                  torchButton.setVisibility(View.GONE);
               }
            }
         });
         cameraController.stoppedEvent.connect(lifecycleHelper, new VoidSlot() {
            @Override
            public void perform() {
               if (swapButton != null) {
                  swapButton.setVisibility(View.VISIBLE);
               }
               // The torch button comes back only if the current camera supports a torch, the same
               // check as in onResume and the swap handler.
               if (torchButton != null && cameraController.isTorchSupported()) {
                  torchButton.setVisibility(View.VISIBLE);
               }
            }
         });
      }
      catch (Exception e) {
         Logger.logWarning(this, e);
      }
   }

   @Override
   public void onPause()
   {
      super.onPause();

      // Disposing first releases the two event bindings before the streamer they were attached to
      // is stopped and dropped.
      lifecycleHelper.dispose();

      if (cameraController != null) {
         cameraController.stopPreview();
         // No streamer exists from here until the next onResume builds one.
         cameraController = null;
      }
   }

   @Override
   public void onBackPressed() {
      // Back goes to MainActivity through navigateTo instead of only finishing this screen.
      navigateTo(this, MainActivity.class, null);
   }
}
