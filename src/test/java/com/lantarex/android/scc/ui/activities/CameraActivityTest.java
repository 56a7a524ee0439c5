/*
 * Checks that CameraActivity streams the camera preview to a connected session, picks a preview
 * size, toggles the torch and sends a frozen frame while the representative draws. connect() opens
 * the session, waits until it is the application's server, grants camera permission and registers
 * camera 0. It also keeps that camera's Parameters object, so tests can read the size and flash
 * mode the activity later sets. openCamera() builds the activity, fires the surface callbacks and
 * pushes one grey frame. Tests then drive the appliance with text commands and read its output
 * through await().
 */
package com.lantarex.android.scc.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.View;

import com.lantarex.android.StandIn;
import com.lantarex.android.scc.base.SccSessionManager;
import com.lantarex.android.scc.ui.LantarexInsightView;
import com.lantarex.android.sccbackend.RemoteSession;
import com.lantarex.android.sccbackend.camera.CameraStreamer;
import com.lantarex.android.sccbackend.screen.ScreenScraperSelector;
import com.lantarex.android.stub.Appliance;
import com.lantarex.thinclient.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    private Appliance appliance;
    private RemoteSession session;
    /**
     * Read only after the activity has configured the camera. Assertions on preview size and flash
     * mode rely on it reflecting those settings.
     */
    private Camera.Parameters parameters;
    /**
     * Set by openCamera(), and close() pauses through it, so each test here calls openCamera().
     */
    private ActivityController<CameraActivity> controller;

    @Before
    public void connect() throws Exception {
        appliance = StandIn.appliance();
        SccSessionManager application = StandIn.application();
        session = StandIn.connect(application, StandIn.KEY);
        // The session must be the application's server before the scraper is attached and any
        // activity opens.
        StandIn.idleUntil(() -> application.getServer() == session, 5000);
        session.setScreenScraper(ScreenScraperSelector.chooseScraper(application.getContext(), false));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // The back camera's parameters, the ones CameraStreamer gets: it has a torch.
        Camera camera = Camera.open(0);
        parameters = camera.getParameters();
        // Off and torch are offered as flash modes, the two values the torch test expects in turn.
        // The camera is released before the activity opens it.
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        camera.release();
    }

    @After
    public void close() {
        controller.pause();
        session.close();
    }

    /** Opens the camera screen, gives it its surface and feeds the camera one preview frame. */
    private CameraActivity openCamera() throws Exception {
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        LantarexInsightView view = controller.get().findViewById(R.id.camera_insight_view);
        SurfaceHolder holder = view.surfaceView.getHolder();
        // A copy of the callback list is walked, so callbacks added or removed during
        // surfaceCreated do not disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(shadowOf(view.surfaceView).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // The activity's private cameraController field holds the Camera in its own private
        // "camera" field. Both are read by reflection, so renaming either breaks this helper.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(controller.get(), "cameraController"), "camera");
        // Takes the first buffer the activity handed to the camera, so the frame has the size the
        // activity allocated for its chosen preview.
        byte[] frame = shadowOf(camera).getAddedCallbackBuffers().get(0);
        Arrays.fill(frame, (byte) 0x80);
        shadowOf(camera).invokePreviewCallback(frame);
        return controller.get();
    }

    private String await(String text) throws Exception {
        // A one-element array lets the lambda hand back the line it found. Each poll asks await
        // for only 10 ms, while idleUntil keeps trying for up to 10 s.
        final String[] line = new String[1];
        StandIn.idleUntil(() -> (line[0] = appliance.await(text, 10)) != null, 10000);
        return line[0];
    }

    @Test
    public void previewFrameReachesTheServerInTheCamerasSize() throws Exception {
        openCamera();
        // The ENV_CAP_WHITEBOARD=2 line must appear before share is requested.
        await("ENV_CAP_WHITEBOARD=2");
        appliance.command("share");
        // The flush must report a frame at exactly the preview width and height the activity set
        // on the camera.
        assertTrue(await("thinScreenUpdateFlush").matches(".* frame " + parameters.getPreviewSize().width + "x" + parameters.getPreviewSize().height + ", .* NSTV .*"));
        appliance.command("save target/camera.png");
        await("saved");
        // The fed frame is mid-grey (Y = U = V = 0x80).
        assertEquals(0x808080, ImageIO.read(new File("target/camera.png")).getRGB(5, 5) & 0xF0F0F0);
    }

    @Test
    public void previewTakesTheSmallestSizeAtLeastTheMinimumHeight() throws Exception {
        // The camera offers 320x240 and 640x480; the view asks for at least 480 rows.
        openCamera();
        // 240 rows fall short of the minimum, so 640x480 is the smallest size that qualifies.
        assertEquals(480, parameters.getPreviewSize().height);
    }

    @Test
    public void torchButtonTogglesTheTorch() throws Exception {
        View torch = openCamera().findViewById(R.id.camera_torch_button);
        // Each click flips the shared Parameters object between torch and off.
        torch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters.getFlashMode());
        torch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, parameters.getFlashMode());
    }

    @Test
    public void drawingDuringStreamingHidesTheButtonsAndSendsTheFrozenFrame() throws Exception {
        CameraActivity activity = openCamera();
        View torch = activity.findViewById(R.id.camera_torch_button);
        appliance.command("share");
        await("thinScreenUpdateFlush");
        // Turns the drawing tool on and sends one red stroke. Once drawing is active, the torch
        // button must become GONE.
        appliance.command("tool on");
        appliance.command("stroke s1");
        appliance.command("line 10 20 60 20 ff0000 5");
        appliance.command("endstroke");
        StandIn.idleUntil(() -> torch.getVisibility() == View.GONE, 5000);
        // The next update must still carry a frame at the preview size, with the annotation
        // overlay visible.
        appliance.command("update");
        assertTrue(await("thinScreenUpdateFlush").contains("frame " + parameters.getPreviewSize().width + "x" + parameters.getPreviewSize().height));
        LantarexInsightView view = activity.findViewById(R.id.camera_insight_view);
        assertEquals(View.VISIBLE, view.annotationOverlay.getVisibility());
    }

    @Test
    public void switchingCameraWhileDrawingKeepsSendingTheFrozenFrame() throws Exception {
        // A second camera is registered before the activity opens, so switchCamera(1) has a
        // target.
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        CameraActivity activity = openCamera();
        appliance.command("share");
        await("thinScreenUpdateFlush");
        appliance.command("tool on");
        StandIn.idleUntil(() -> session.getAnnotations().isActive(), 5000);
        ((CameraStreamer) ReflectionHelpers.getField(activity, "cameraController")).switchCamera(1);
        appliance.command("update");
        assertTrue(await("thinScreenUpdateFlush").contains("frame " + parameters.getPreviewSize().width + "x" + parameters.getPreviewSize().height));
    }

    @Test
    public void drawingOnBeforeTheVp9CameraOpensShowsTheFrozenFrame() throws Exception {
        // The format and the drawing tool are set before the activity exists. The overlay must
        // therefore appear from state the session already holds when the camera opens.
        appliance.command("format 64");
        appliance.command("tool on");
        StandIn.idleUntil(() -> session.getAnnotations().isActive(), 5000);
        LantarexInsightView view = openCamera().findViewById(R.id.camera_insight_view);
        StandIn.idleUntil(() -> view.annotationOverlay.getVisibility() == View.VISIBLE, 5000);
    }
}
