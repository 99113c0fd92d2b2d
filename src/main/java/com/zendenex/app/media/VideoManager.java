/*
 * Coordinates video output during playback. It decides whether video draws on the activity's own
 * SurfaceView or on a Presentation shown on a secondary display chosen from the MediaRouter
 * live-video route, and adds a subtitle overlay to whichever frame is used. Surface lifecycle,
 * configuration, pause and display-mode events are forwarded to MediaService as command Intents
 * keyed by the "CMD_NAME" extra. onBeforePlayVideo runs first for each video and registers the
 * surface callback, which then attaches the surface and enables video once it exists.
 * onVideoDestroy undoes keep-screen-on, brightness and display-mode changes, and release tears
 * down the surface, the route callback and the aspect-ratio receiver.
 */
package com.zendenex.app.media;

import android.app.Presentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.media.MediaRouter;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.SubtitleView;

import com.zendenex.app.MainActivity;
import com.zendenex.app.media.Display.DisplayHelper;
import com.zendenex.app.media.Display.UhdHelperListener;
import com.zendenex.app.model.dto.MediaSourceInfo;
import com.zendenex.app.model.entities.MediaStream;
import com.zendenex.app.model.logging.ILogger;
import com.zendenex.app.sync.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class VideoManager{
    /**
     * Static, so shared by every VideoManager instance; assigned each time
     * AttachSubtitleSurfaceView adds a new subtitle SurfaceView.
     */
    static SurfaceHolder mSubtitleSurfaceHolder;
    /**
     * Static subtitle view set by onBeforePlayVideo on whichever frame is in use; release sets it
     * back to null.
     */
    static SubtitleView mSubtitleView;
    /**
     * Static holder of the video surface chosen in onBeforePlayVideo (main view or presentation
     * view); release sets it to null.
     */
    static SurfaceHolder mSurfaceHolder;
    private ILogger logger;

    private MainActivity mActivity;

    private MediaRouter mMediaRouter;
    private MediaRouter.SimpleCallback mMediaRouterCallback;
    /**
     * Created in the constructor with a mode-change listener attached; used both to pick a display
     * mode before playback and to reset it afterwards.
     */
    private final DisplayHelper displayHelper;
    private final DisplayModeListener displayModeListener;
    /**
     * Non-null only while a presentation is showing on a secondary display; when set, surfaces,
     * frames and the mode-switch window are taken from it instead of the activity.
     */
    private SecondaryDisplay mPresentation;
    /**
     * Display id the current presentation was shown on; the route callback compares against it to
     * detect a changed or lost presentation display.
     */
    private int mPresentationDisplayId = Display.INVALID_DISPLAY;

    /**
     * Holder, view and frame currently used for video; the holder is also replaced by whatever
     * holder the surface callbacks report.
     */
    private SurfaceHolder mCurrentSurfaceHolder;
    private SurfaceView mCurrentSurfaceView;
    private AspectRatioFrameLayout mCurrentFrameLayout;
    /**
     * Brightness in percent last set by the caller; -1 means none was set, so the next video uses
     * automatic brightness.
     */
    private float lastSetBrightness = -1f;
    /**
     * Last surface passed to attachSurface, exposed through getSurfaceToAttach.
     */
    private Surface mSurfaceToAttach;
    // Set in surfaceCreated so that we know when it's valid
    private boolean mIsSurfaceCreated;

    /**
     * Asset name copied into the app files directory by copyAssets when the object is built.
     */
    public static String SubtitleFontFileName = "GoNotoKurrent.ttf";

    /**
     * Action and extra key of the local broadcast sent after each window brightness change; the
     * extra carries the window's screenBrightness.
     */
    public static final String BRIGHTNESS_CHANGED = "VideoManager.BRIGHTNESS_CHANGED";
    public static final String BRIGHTNESS_VALUE_KEY = "VideoManager.BRIGHTNESS_VALUE_KEY";

    /**
     * Registers the display-mode listener and the route callback, copies assets and subscribes to
     * "videoAspectChanged" broadcasts; release undoes the route callback and the broadcast
     * registration.
     */
    public VideoManager(MainActivity activity, ILogger logger) {
        this.mActivity = activity;
        this.logger = logger;
        displayHelper = new DisplayHelper(getActivityContext(), logger);
        displayModeListener = new DisplayModeListener();
        displayHelper.registerModeChangeListener(displayModeListener);
        initMediaRouter();
        copyAssets();
        LocalBroadcastManager.getInstance(activity).registerReceiver(videoListener, new IntentFilter("videoAspectChanged"));
    }

    /**
     * Copies each listed asset into the files directory, logging and moving on when a copy fails
     * so one bad asset cannot stop the others.
     */
    private void copyAssets() {
        Context context = this.getActivityContext();
        AssetManager assetManager = context.getAssets();
        String[] filesToCopy = {SubtitleFontFileName};

        String outputPath = context.getFilesDir().getPath();
        for (String filename : filesToCopy) {
            OutputStream myOutput = null;
            InputStream myInput = null;
            try {
                myInput = assetManager.open(filename, AssetManager.ACCESS_STREAMING);
                final File mergedFile = new File(outputPath, filename);
                // Skips the copy when the file already on disk has as many bytes as available()
                // reports for the asset stream; a missing file has length 0, so it is written.
                if (mergedFile.length() == myInput.available())
                    continue;

                // Opening the FileOutputStream truncates any older file before the new bytes are
                // written.
                myOutput = new FileOutputStream(mergedFile);
                copy(myInput, myOutput);
                this.logger.Info("Copied asset file %s", filename);
            } catch (IOException e) {
                this.logger.ErrorException("Failed to copy asset file %s", e, filename);
            } finally {
                // Both streams are closed in finally, with their own try blocks, so a failure to
                // close one still lets the other close.
                if (myInput != null) {
                    try {
                        myInput.close();
                    } catch (IOException e) {
                        // Ignore
                    }
                }
                if (myOutput != null) {
                    try {
                        myOutput.close();
                    } catch (IOException e) {
                        // Ignore
                    }
                }
            }
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, writing only the count actually read, so a
     * final partial chunk of, for example, 300 bytes writes exactly 300; neither stream is closed
     * here.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
    /**
     * Looks up the system MediaRouter and listens for changes to the presentation display of
     * live-video routes.
     */
    private void initMediaRouter() {
        // Get the media router service.
        mMediaRouter = (MediaRouter) getActivityContext().getSystemService(Context.MEDIA_ROUTER_SERVICE);

        mMediaRouterCallback = new MediaRouter.SimpleCallback() {
            @Override
            public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
                logger.Debug("onRoutePresentationDisplayChanged: info=" + info);

                // A route with no presentation display maps to INVALID_DISPLAY, so losing the
                // display also counts as a change from a stored valid id.
                Display presentationDisplay = info.getPresentationDisplay();
                int displayId = presentationDisplay != null
                                ? presentationDisplay.getDisplayId()
                                : Display.INVALID_DISPLAY;
                // Any difference from the shown display id dismisses the presentation; a new one
                // is only created by the next onBeforePlayVideo call.
                if (displayId != mPresentationDisplayId)
                    removePresentation();
            }
        };

        mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
        logger.Debug("MediaRouter information : " + mMediaRouter.toString());
    }

    /**
     * Prepares views and display state before a video starts. The order matters: display modes are
     * switched first, then the presentation is created, then the subtitle overlay, surface holder
     * and callback are set on whichever target is active.
     */
    public void onBeforePlayVideo(SurfaceView mainView, AspectRatioFrameLayout mainFrameLayout, FrameLayout outerVideoFrame, MediaSourceInfo mediaInfo) {
        logger.Info("VideoManager.onBeforePlayVideo");

        SurfaceView localSecondSurfaceView = null;
        AspectRatioFrameLayout localSecondFrameLayout = null;
        FrameLayout localSecondOuterVideoFrame = null;

        AppSettings settings = new AppSettings(getActivityContext());

        // Display modes are reloaded on every call so the switch decision uses the current
        // display's modes.
        displayHelper.loadDisplayModes();

        boolean enableRefreshRateSwitch = settings.getRefreshRateSwitchingEnabled();
        boolean enableResolutionSwitch = settings.getResolutionSwitchingEnabled();
        // Mode switching is attempted only when at least one setting is on and the helper reports
        // that switching is supported.
        if(enableRefreshRateSwitch || enableResolutionSwitch) {
            if(displayHelper.supportsDisplayModeSwitching())
            {
                MediaStream videoTrack = mediaInfo.getVideoStream();
                Window window;
                // The preferred mode is applied to the presentation window if one already exists
                // from an earlier call, otherwise to the activity window.
                if(mPresentation == null){
                    window = mActivity.getWindow();
                }
                else{
                    window = mPresentation.getWindow();
                }
                if(videoTrack != null){
                    DisplayHelper.SwitchMode switchMode;

                    // Maps the two settings to a mode: refresh rate off gives Resolution,
                    // resolution off gives Rate, both on gives Both; both off never reaches here.
                    if(!enableRefreshRateSwitch)
                        switchMode = DisplayHelper.SwitchMode.Resolution;
                    else{
                        if(!enableResolutionSwitch)
                            switchMode = DisplayHelper.SwitchMode.Rate;
                        else
                            switchMode = DisplayHelper.SwitchMode.Both;
                    }

                    displayHelper.setBestRefreshRate(window, videoTrack, switchMode);
                }
            }
        }

        // Re-adds the main SurfaceView only if it has been detached from any parent, so repeated
        // calls do not add it twice.
        if(mainView.getParent() == null)
            mainFrameLayout.addView(mainView);

        // Does nothing if a presentation already exists or the route has no usable display;
        // afterwards mPresentation decides every target below.
        createPresentation();
        if(mPresentation != null){
            localSecondSurfaceView = mPresentation.mSurfaceView;
            localSecondFrameLayout = mPresentation.mSurfaceFrame;
            localSecondOuterVideoFrame = mPresentation.mOuterVideoFrame;
        }
        // The subtitle overlay goes onto the same frames as the video, on the presentation when it
        // exists, otherwise on the main layout.
        if(mPresentation == null)
        {
            mSubtitleView = AttachSubtitleSurfaceView(getActivityContext(), mainFrameLayout, outerVideoFrame);
        }
        else{
            mSubtitleView = AttachSubtitleSurfaceView(getActivityContext(), localSecondFrameLayout, localSecondOuterVideoFrame);
        }

        // All three current targets follow the same choice: presentation views when mPresentation
        // is set, otherwise the views passed in.
        mSurfaceHolder = (mPresentation == null
                          ? mainView.getHolder()
                          : localSecondSurfaceView.getHolder());
        mCurrentSurfaceHolder = mSurfaceHolder;
        mCurrentSurfaceView = (mPresentation == null
                ? mainView
                : localSecondSurfaceView);
        mCurrentFrameLayout = (mPresentation == null
                ? mainFrameLayout
                : localSecondFrameLayout);

        // The callback attaches the surface once it is created, so a surface that does not exist
        // yet is handled when it arrives.
        mCurrentSurfaceHolder.addCallback(mSurfaceCallback);

        // A surface that is already valid gets no new surfaceCreated call, so it is attached right
        // away.
        if(mSurfaceHolder.getSurface() != null && mSurfaceHolder.getSurface().isValid())
            attachSurface(mSurfaceHolder.getSurface());

        // mIsSurfaceCreated is set by surfaceCreated, so this enables video output without waiting
        // for another callback when a surface was created earlier.
        if (mIsSurfaceCreated)
            // Enable the video track; the surface already exists at this point
            enableVideoOutput(false);

        mCurrentSurfaceView.setKeepScreenOn(true);

        // -1 is the "never set" marker, which leads to automatic brightness; otherwise the last
        // percent value is reapplied.
        if(lastSetBrightness == -1.0f)
            setAutoBrightness();
        else{
            setBrightnessInternal(lastSetBrightness);
        }

        // Each video starts in fit mode, whatever resize mode the previous one used.
        setResizeMode("auto");
    }

    public void setKeepScreenOn(boolean value){
        if(mCurrentSurfaceView == null)
            return;
        mCurrentSurfaceView.setKeepScreenOn(value);
    }

    /**
     * Records the surface and sends it to MediaService with the ATTACH_SURFACE command; a failure
     * to start the service is only logged.
     */
    private void attachSurface(Surface surface) {
        mSurfaceToAttach = surface;

        try {
            Intent mediaServiceIntent = new Intent(mActivity, MediaService.class);
            mediaServiceIntent.setAction("com.example.android.uamp.ACTION_CMD");
            mediaServiceIntent.putExtra("CMD_NAME", "ATTACH_SURFACE");
            mediaServiceIntent.putExtra("surface", surface);
            mActivity.tryStartService(mediaServiceIntent);
        }
        catch(Exception ex){
            logger.ErrorException("Error in onConfigurationChanged", ex);
        }
    }

    /**
     * Asks MediaService to enable video output; checkHasVideo is true from onAppResume and false
     * after a surface is created.
     */
    private void enableVideoOutput(boolean checkHasVideo) {
        logger.Info("VideoManager.enableVideoOutput");
        try {
            Intent mediaServiceIntent = new Intent (mActivity, MediaService.class);
            mediaServiceIntent.setAction("com.example.android.uamp.ACTION_CMD");
            mediaServiceIntent.putExtra("CMD_NAME", "SET_VIDEO_ENABLED");
            mediaServiceIntent.putExtra("checkHasVideo", checkHasVideo);
            mediaServiceIntent.putExtra("enabled", true);
            mActivity.tryStartService(mediaServiceIntent);
        }
        catch(Exception ex){
            logger.ErrorException("Error in onConfigurationChanged", ex);
        }

    }

    /**
     * The new configuration is not put into the Intent; the service only receives the
     * HANDLE_CONFIGURATION_CHANGED command.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            Intent mediaServiceIntent = new Intent (mActivity, MediaService.class);
            mediaServiceIntent.setAction("com.example.android.uamp.ACTION_CMD");
            mediaServiceIntent.putExtra("CMD_NAME", "HANDLE_CONFIGURATION_CHANGED");
            mActivity.tryStartService(mediaServiceIntent);
        }
        catch(Exception ex){
            logger.ErrorException("Error in onConfigurationChanged", ex);
        }
    }

    /**
     * Undoes what onBeforePlayVideo set up: brightness, keep-screen-on, the surface callback and
     * any preferred display mode.
     */
    public void onVideoDestroy() {
        logger.Info("VideoManager.onVideoDestroy");
        // This changes the window brightness but leaves lastSetBrightness as it is, so the user's
        // value returns on the next video.
        setAutoBrightness();

        if (mCurrentSurfaceView != null)
            mCurrentSurfaceView.setKeepScreenOn(false);

        // Removing the callback stops later surface events from reaching MediaService after the
        // video ends.
        if (mCurrentSurfaceHolder != null)
            mCurrentSurfaceHolder.removeCallback(mSurfaceCallback);

        AppSettings settings = new AppSettings(getActivityContext());
        boolean enableRefreshRateSwitch = settings.getRefreshRateSwitchingEnabled();
        boolean enableResolutionSwitch = settings.getResolutionSwitchingEnabled();
        if (enableRefreshRateSwitch || enableResolutionSwitch) {
            if (displayHelper.supportsDisplayModeSwitching()) {
                Window window;
                if(mPresentation == null){
                    window = mActivity.getWindow();
                }
                else{
                    window = mPresentation.getWindow();
                }
                // The reset uses the same window choice and setting checks as the switch in
                // onBeforePlayVideo, so it targets the window that was changed.
                displayHelper.resetPreferredDisplayMode(window);
            }
        }

        // Cleared so setKeepScreenOn becomes a no-op until the next onBeforePlayVideo.
        mCurrentSurfaceView = null;
    }

    /**
     * Tells MediaService to drop the surface; only IllegalStateException is caught here, unlike
     * the other commands, which catch any Exception.
     */
    private void detachSurface() {
        try {
            Intent mediaServiceIntent = new Intent(mActivity, MediaService.class);
            mediaServiceIntent.setAction("com.example.android.uamp.ACTION_CMD");
            mediaServiceIntent.putExtra("CMD_NAME", "DETACH_SURFACE");
            mActivity.tryStartService(mediaServiceIntent);
        }
        catch(IllegalStateException ex){
            logger.ErrorException("Error in detachSurface", ex);
        }
    }

    /**
     * Passes the pause to MediaService; continuePlayback tells it whether to keep playing.
     */
    public void onAppPause(boolean continuePlayback) {
        try {
            Intent mediaServiceIntent = new Intent(mActivity, MediaService.class);
            mediaServiceIntent.setAction("com.example.android.uamp.ACTION_CMD");
            mediaServiceIntent.putExtra("CMD_NAME", "HANDLE_APP_PAUSE");
            mediaServiceIntent.putExtra("continuePlayback", continuePlayback);
            mActivity.tryStartService(mediaServiceIntent);
        }
        catch(Exception ex){
            logger.ErrorException("Error in VideoManager.onAppPause", ex);
        }
    }

    public void onAppResume() {
        // Re-enables video on resume only if a surface is known and still valid; checkHasVideo is
        // true on this path.
        if(mCurrentSurfaceHolder != null && mCurrentSurfaceHolder.getSurface().isValid()) {
            logger.Info("Valid non-null surface received in onResume");
            enableVideoOutput(true);
        }
    }

    /**
     * Final teardown; after it the shared static holders and the route and broadcast registrations
     * are gone.
     */
    public void release() {
        if (mCurrentSurfaceHolder != null && mCurrentSurfaceHolder.getSurface() != null) {
            // Releases the Surface object of the current holder, then drops the holder reference.
            mCurrentSurfaceHolder.getSurface().release();
            mCurrentSurfaceHolder = null;
        }

        mSurfaceHolder = null;
        mSubtitleView = null;
        mMediaRouter.removeCallback(mMediaRouterCallback);
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(videoListener);
    }

    /**
     * Maps "auto", "fill" and "cover" to fit, fill and zoom on the current frame; any other string
     * leaves the mode unchanged, and the change runs on the UI thread.
     */
    void setResizeMode(String resizeMode) {
        mActivity.runOnUiThread(() -> {
            switch (resizeMode) {
                case "auto":
                    mCurrentFrameLayout.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                    break;

                case "fill":
                    mCurrentFrameLayout.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                    break;

                case "cover":
                    mCurrentFrameLayout.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                    break;
            }
        });
    }
    ///////////////////////////////////////////////////////////////////////////
    // %                         Brightness Control                          //
    ///////////////////////////////////////////////////////////////////////////

    public void setBrightness(float brightness){
        // Storing the value first means onBeforePlayVideo can reapply it to later videos.
        lastSetBrightness = brightness;

        setBrightnessInternal(brightness);
    }

    /**
     * Converts a percent to the 0..1 window scale, for example 50 becomes 0.5f;
     * BRIGHTNESS_OVERRIDE_NONE (-1) is passed through unchanged so the system brightness applies.
     */
    private void setBrightnessInternal(float brightness){
        Window w = mActivity.getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        // The params are changed off the UI thread, but setAttributes and the notification run on
        // it, so the broadcast reports the value just applied.
        lp.screenBrightness = brightness == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE ? brightness : brightness / 100.0f;

        mActivity.runOnUiThread(() -> {
            w.setAttributes(lp);
            sendBrightnessChangedNotification();
        });
    }
    /**
     * Sets BRIGHTNESS_OVERRIDE_NONE without changing lastSetBrightness.
     */
    private void setAutoBrightness() {
        logger.Info("VideoManager.setAutoBrightness");
        setBrightnessInternal(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
    }
    private void sendBrightnessChangedNotification(){
        Intent intent = new Intent(BRIGHTNESS_CHANGED);
        // Reads the brightness back from the activity window, so the value is on the 0..1 scale or
        // -1, not the percent the caller passed.
        intent.putExtra(BRIGHTNESS_VALUE_KEY, mActivity.getWindow().getAttributes().screenBrightness);
        LocalBroadcastManager.getInstance(getActivityContext()).sendBroadcast(intent);
    }

    ///////////////////////////////////////////////////////////////////////////
    // %                         Surface handling                            //
    ///////////////////////////////////////////////////////////////////////////

    private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        // Saves the holder, attaches its surface, marks the surface as created and then enables
        // video; attaching comes before enabling so the service has a surface when output turns
        // on.
        @Override
        public void surfaceCreated(final SurfaceHolder holder) {
            logger.Info("VideoManager.surfaceCreated");

            mCurrentSurfaceHolder = holder;
            attachSurface(holder.getSurface());
            mIsSurfaceCreated = true;
            enableVideoOutput(false);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            logger.Info("VideoManager.surfaceChanged");
            // The holder is refreshed here too, so later validity checks use the holder that
            // reported the change.
            mCurrentSurfaceHolder = holder;

            try {
                Intent mediaServiceIntent = new Intent(mActivity, MediaService.class);
                mediaServiceIntent.setAction("com.example.android.uamp.ACTION_CMD");
                mediaServiceIntent.putExtra("CMD_NAME", "HANDLE_SURFACE_CHANGED");
                mediaServiceIntent.putExtra("format", format);
                mediaServiceIntent.putExtra("width", width);
                mediaServiceIntent.putExtra("height", height);
                mActivity.tryStartService(mediaServiceIntent);
            }
            catch(Exception ex){
                logger.ErrorException("Error in surfaceChanged", ex);
            }
        }

        // Destruction only detaches the surface in the service; the holder and the created flag
        // are left as they are.
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            logger.Info("VideoManager.surfaceDestroyed");
            detachSurface();
        }
    };

    ///////////////////////////////////////////////////////////////////////////
    // %                         Display mode listener                       //
    ///////////////////////////////////////////////////////////////////////////

    private final class DisplayModeListener implements UhdHelperListener {
        /**
         * Forwards each display-mode change reported by DisplayHelper to MediaService, putting the
         * mode into the Intent.
         */
        @Override
        public void onModeChanged(com.zendenex.app.media.Display.Display.Mode mode) {
            try {
                logger.Info("VideoManager.onModeChanged");
                Intent mediaServiceIntent = new Intent(mActivity, MediaService.class);
                mediaServiceIntent.setAction("com.example.android.uamp.ACTION_CMD");
                mediaServiceIntent.putExtra("CMD_NAME", "HANDLE_DISPLAY_MODE_CHANGED");
                mediaServiceIntent.putExtra("mode", mode);
                mActivity.tryStartService(mediaServiceIntent);
            }
            catch(Exception ex){
                logger.ErrorException("Error in onModeChanged", ex);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // %             Video dimensions and aspect ratio handling              //
    ///////////////////////////////////////////////////////////////////////////

    private BroadcastReceiver videoListener = new BroadcastReceiver() {
        // Applies aspect ratios from "videoAspectChanged" broadcasts to the current frame on the
        // UI thread; nothing is done when no frame is set.
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("videoAspectChanged".equalsIgnoreCase(intent.getAction())) {
                mActivity.runOnUiThread(() -> {
                    if(mCurrentFrameLayout != null) {
                        // A missing extra, or a zero, negative, NaN or infinite value, falls back
                        // to 16/9, about 1.778; for example, a ratio of 0 becomes 1.778.
                        float aspectRatio = intent.getFloatExtra("aspectRatio", 16 / 9f);
                        if (aspectRatio <= 0 || ((Float) aspectRatio).isNaN() || ((Float) aspectRatio).isInfinite()) {
                            aspectRatio = 16 / 9f;
                        }
                        mCurrentFrameLayout.setAspectRatio(aspectRatio);
                    }
                });
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////
    // %                         Display management                          //
    ///////////////////////////////////////////////////////////////////////////

    private final DialogInterface.OnDismissListener mOnDismissListener =
            new DialogInterface.OnDismissListener() {
                // Clears mPresentation only when the dismissed dialog is the current one, so a
                // dismissal of an older presentation does not drop a newer one.
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (dialog == mPresentation) {
                        logger.Info("Presentation was dismissed.");
                        mPresentation = null;
                    }
                }
            };

    /**
     * Checks whether Samsung DeX desktop mode is enabled.
     */
    boolean checkDeXEnabled() {
        // Reads a static constant and the instance's mode value through reflection and reports
        // true only when they match; missing fields or access errors leave the result false.
        boolean isDeXEnabled = false;

        try {
            Configuration config = mActivity.getResources().getConfiguration();

            Class<?> configurationClass = config.getClass();
            if (configurationClass.getField("SEM_DESKTOP_MODE_ENABLED").getInt(configurationClass) ==
                    configurationClass.getField("semDesktopModeEnabled").getInt(config)) {
                isDeXEnabled = true;
            }
        } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException ignored) {}
        return isDeXEnabled;
    }

    /**
     * Returns the first display in the desktop category when desktop mode is on, otherwise null;
     * any error also gives null.
     */
    private Display getDexDisplay() {
        if (!checkDeXEnabled())
            return null;
        try {
            DisplayManager displayManager = (DisplayManager)mActivity.getSystemService(Context.DISPLAY_SERVICE);
            Display[] displays = displayManager.getDisplays("com.samsung.android.hardware.display.category.DESKTOP");
            if (displays != null && displays.length > 0)
                return displays[0];
        } catch (Exception ignored) {}
        return null;
    }

    private void createPresentation() {
        if (mMediaRouter == null)
            return;
        if (mPresentation != null)
            return;
        // Show a new presentation if needed.
        MediaRouter.RouteInfo route = mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
        // A presentation is created only when the selected live-video route offers a display.
        Display presentationDisplay = route != null ? route.getPresentationDisplay() : null;
        if (presentationDisplay != null) {
            // Handle Samsung DeX displays
            try {
                // getType is called through reflection; if the call fails, the stack trace is
                // printed and the presentation display is used unchanged.
                Class<?> displayClass = Class.forName(Display.class.getCanonicalName());
                Method getTypeMethod = displayClass.getMethod("getType");
                int displayType = (int)getTypeMethod.invoke(presentationDisplay);
                logger.Info("Secondary display type %s found", displayType);
                // Types 1 and 5 return early, so video stays on the primary screen; type 2 may
                // swap in the desktop display; any other type keeps the route's display.
                switch (displayType) {
                    case 1:
                        logger.Info("Secondary display is TYPE_BUILT_IN. Displaying on primary screen.");
                        return;
                    case 5:
                        logger.Info("Secondary display is TYPE_VIRTUAL. Displaying on primary screen.");
                        return;
                    case 2:
                        Display dexDisplay = getDexDisplay();
                        if (dexDisplay != null) {
                            presentationDisplay = dexDisplay;
                            logger.Info("Secondary display is Samsung Dex display.");
                        }
                        break;
                }
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }

            logger.Info("Showing presentation on display: " + presentationDisplay);

            // The dismiss listener is set before show, so a dismissal at any point clears
            // mPresentation.
            mPresentation = new SecondaryDisplay(getActivityContext(), presentationDisplay, logger);
            mPresentation.setOnDismissListener(mOnDismissListener);
            try {
                mPresentation.show();
                // The id is stored only after show succeeds, so the route callback compares
                // against a display that really shows the presentation.
                mPresentationDisplayId = presentationDisplay.getDisplayId();
            } catch (WindowManager.InvalidDisplayException ex) {
                logger.Warn("Couldn't show presentation!  Display was removed in" + " the meantime.", ex);
                // If the display disappeared before show, the field is cleared and playback falls
                // back to the activity's views.
                mPresentation = null;
            }
        } else
            logger.Info("No secondary display detected");
    }

    /**
     * Dismissing triggers mOnDismissListener, which also clears mPresentation; both fields are
     * reset here anyway, so the route callback sees INVALID_DISPLAY next time.
     */
    private void removePresentation() {
        if (mMediaRouter == null)
            return;
        logger.Info("Dismissing presentation because the current route no longer "+ "has a presentation display.");
        if (mPresentation != null)
            mPresentation.dismiss();
        mPresentation = null;
        mPresentationDisplayId = Display.INVALID_DISPLAY;
    }

    /**
     * Adds two layers: a SubtitleView on the outer frame and a transparent media-overlay
     * SurfaceView inside the video frame, whose holder becomes the shared subtitle holder.
     */
    private static SubtitleView AttachSubtitleSurfaceView(Context context, FrameLayout videoSurfaceFrame, FrameLayout outerVideoFrame) {
        SubtitleView subtitleView = new SubtitleView(outerVideoFrame.getContext());
        // The high Z keeps the subtitle view drawn above the video frame's children in the outer
        // frame.
        subtitleView.setZ(100);
        outerVideoFrame.addView(subtitleView);

        SurfaceView subtitleSurfaceView = new SurfaceView(context);
        // Media-overlay Z order places this surface above the video surface, and RGBA_8888 gives
        // it an alpha channel so the video shows through.
        subtitleSurfaceView.setZOrderMediaOverlay(true);
        subtitleSurfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
        videoSurfaceFrame.addView(subtitleSurfaceView);
        mSubtitleSurfaceHolder = subtitleSurfaceView.getHolder();
        return subtitleView;
    }

    private Context getActivityContext()
    {
        return mActivity;
    }

    public SecondaryDisplay getPresentation() {
        return mPresentation;
    }

    public Surface getSurfaceToAttach() {
        return mSurfaceToAttach;
    }
    ///////////////////////////////////////////////////////////////////////////
    // %                         Presentation class                          //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * The presentation to show on the secondary display.
     * <p>
     * Note that this display may have different metrics from the display on which
     * the main activity is showing so we must be careful to use the presentation's
     * own {@link Context} whenever we load resources.
     */
    public static final class SecondaryDisplay extends Presentation {
        public static final String TAG = "VLC/SecondaryDisplay";
        public SurfaceView mSurfaceView;
        public FrameLayout mOuterVideoFrame;
        public AspectRatioFrameLayout mSurfaceFrame;
        private final ILogger logger;

        /**
         * Owner activity is set only for an AppCompatActivity context; other contexts leave it
         * unset.
         */
        public SecondaryDisplay(Context outerContext, Display display, ILogger logger) {
            super(outerContext, display);
            this.logger = logger;

            if(outerContext instanceof AppCompatActivity) {
                setOwnerActivity((AppCompatActivity)outerContext);
            }
        }

        /**
         * Builds its view tree in code: a black RelativeLayout holding a full-size FrameLayout,
         * which centers an AspectRatioFrameLayout that wraps the SurfaceView.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Views are built with the presentation's own context so they use the secondary
            // display's metrics.
            RelativeLayout mainLayout = new RelativeLayout(getContext());
            mainLayout.setBackgroundColor(Color.BLACK);

            setContentView(mainLayout);

            FrameLayout.LayoutParams mainVideoParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            FrameLayout mainVideoFrame = new FrameLayout(getContext());
            mainLayout.addView(mainVideoFrame, mainVideoParams);

            mSurfaceView = new SurfaceView(getContext());
            mSurfaceFrame = new AspectRatioFrameLayout(getContext());
            mSurfaceFrame.setBackgroundColor(Color.BLACK);
            mSurfaceFrame.addView(mSurfaceView);

            FrameLayout.LayoutParams surfaceFrameParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // WRAP_CONTENT with center gravity lets the aspect-ratio frame size itself to the
            // ratio and sit centered, leaving black bars around it.
            surfaceFrameParams.gravity = Gravity.CENTER;
            mainVideoFrame.addView(mSurfaceFrame, surfaceFrameParams);

            // Published for VideoManager, which adds the SubtitleView to this frame; the three
            // public view fields stay null until onCreate has run.
            mOuterVideoFrame = mainVideoFrame;
            logger.Info("Secondary display created");
        }
    }
}
