/*
 * Translates Android key events into messages for the web application through MainActivity.
 * NativeWebView.onDispatchKeyEvent calls onDispatchKeyEvent, and a true result means the key was
 * consumed. Back, gamepad A and B, the four D-pad directions, rewind and fast-forward are sent as
 * keydown and keyup events with a fixed name and number; a set of remote and media keys is
 * swallowed on press and sent as one text command on release; every other key is left to the
 * system.
 */
package com.zendenex.app.webviews;

import android.view.KeyEvent;

import com.zendenex.app.MainActivity;
import com.zendenex.app.model.logging.ILogger;

public class WebViewKeyDispatcher
{
    private ILogger mLogger;
    /**
     * Typed MainActivity despite its name; it receives every keydown, keyup and command this class
     * sends.
     */
    private MainActivity mContext;
    private boolean isLongPress;
    private IWebView webView;

    public WebViewKeyDispatcher(MainActivity activity, IWebView webView, ILogger logger)
    {
        isLongPress = false;
        mContext = activity;
        this.webView = webView;
        mLogger = logger;
    }


    /**
     * Returns true when the key is handled here, so the caller skips the default WebView handling;
     * any action other than down or up, such as ACTION_MULTIPLE, falls through to false.
     */
    public boolean onDispatchKeyEvent(KeyEvent event)
    {
        int keyCode = event.getKeyCode();
        int actionCode = event.getAction();

        // sendKeyEvent gets the event type, a key name, a number and whether the press is a
        // repeat. Example: holding D-pad up yields repeated ACTION_DOWN events with repeat count
        // 0, 1, 2 and so on, so the first sends keydown ArrowUp 38 false and later ones send true.
        if (actionCode == KeyEvent.ACTION_DOWN) // KeyPress
        {
            switch(keyCode)
            {
                case KeyEvent.KEYCODE_BACK:
                {
                    // Returning true for Back stops the default back handling for this key.
                    this.mContext.sendKeyEvent("keydown", "Back", 27, event.getRepeatCount() > 0);
                    return true;
                }
                case KeyEvent.KEYCODE_BUTTON_A: {
                    // Gamepad A and B are forwarded under their own names rather than mapped onto
                    // other keys.
                    this.mContext.sendKeyEvent("keydown", "GamepadA", 195, event.getRepeatCount() > 0);
                    return true;
                }
                case KeyEvent.KEYCODE_BUTTON_B: {
                    this.mContext.sendKeyEvent("keydown", "GamepadB", 196, event.getRepeatCount() > 0);
                    return true;
                }
                case KeyEvent.KEYCODE_DPAD_UP:
                {
                    this.mContext.sendKeyEvent("keydown", "ArrowUp", 38, event.getRepeatCount() > 0);
                    return true;
                }
                case KeyEvent.KEYCODE_DPAD_DOWN:
                {
                    this.mContext.sendKeyEvent("keydown", "ArrowDown", 40, event.getRepeatCount() > 0);
                    return true;
                }
                case KeyEvent.KEYCODE_DPAD_LEFT:
                {
                    this.mContext.sendKeyEvent("keydown", "ArrowLeft", 37, event.getRepeatCount() > 0);
                    return true;
                }
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                {
                    this.mContext.sendKeyEvent("keydown", "ArrowRight", 39, event.getRepeatCount() > 0);
                    return true;
                }
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                {
                    // Rewind and fast-forward go out as key events on both edges, unlike play,
                    // pause and the other media keys, which become commands on release.
                    this.mContext.sendKeyEvent("keydown", "MediaRewind", 412, event.getRepeatCount() > 0);
                    return true;
                }
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                {
                    this.mContext.sendKeyEvent("keydown", "MediaFastForward", 417, event.getRepeatCount() > 0);
                    return true;
                }
                // Intercept these commands when pressed, but consume them later when the button is released.
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_MEDIA_RECORD:
                case KeyEvent.KEYCODE_GUIDE:
                case KeyEvent.KEYCODE_SETTINGS:
                case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
                case KeyEvent.KEYCODE_TV_ZOOM_MODE:
                case KeyEvent.KEYCODE_TV_MEDIA_CONTEXT_MENU:
                case KeyEvent.KEYCODE_SEARCH:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_STOP:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_CLOSE:
                case KeyEvent.KEYCODE_INFO:
                case KeyEvent.KEYCODE_CHANNEL_UP:
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                case KeyEvent.KEYCODE_ZOOM_IN:
                case KeyEvent.KEYCODE_ZOOM_OUT:
                case KeyEvent.KEYCODE_CAPTIONS:
                {
                    // Every key in this group has an entry in getKeyUpCommand, so a swallowed
                    // press is always followed by a command on release; a key added here without
                    // one would be lost on both edges. Repeated down events while the key is held
                    // are swallowed too.
                    return true;
                }

                // Unlisted keys, such as volume or letter keys, return false and go to the default
                // handling in MySystemWebView.
                default: return false;
            }
        }
        else if (actionCode == KeyEvent.ACTION_UP) // Key Release
        {
            // The up branch mirrors the down branch for the keys sent as events, passing the
            // repeat count the same way.
            if (keyCode == KeyEvent.KEYCODE_BACK)
            {
                this.mContext.sendKeyEvent("keyup", "Back", 27, event.getRepeatCount() > 0);
                return true;
            }
            else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND)
            {
                this.mContext.sendKeyEvent("keyup", "MediaRewind", 412, event.getRepeatCount() > 0);
                return true;
            }
            else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
            {
                this.mContext.sendKeyEvent("keyup", "MediaFastForward", 417, event.getRepeatCount() > 0);
                return true;
            }
            else if (keyCode == KeyEvent.KEYCODE_BUTTON_A)
            {
                this.mContext.sendKeyEvent("keyup", "GamepadA", 195, event.getRepeatCount() > 0);
                return true;
            }
            else if (keyCode == KeyEvent.KEYCODE_BUTTON_B)
            {
                this.mContext.sendKeyEvent("keyup", "GamepadB", 196, event.getRepeatCount() > 0);
                return true;
            }
            else if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
            {
                this.mContext.sendKeyEvent("keyup", "ArrowUp", 38, event.getRepeatCount() > 0);
                return true;
            }
            else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
            {
                this.mContext.sendKeyEvent("keyup", "ArrowDown", 40, event.getRepeatCount() > 0);
                return true;
            }
            else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
            {
                this.mContext.sendKeyEvent("keyup", "ArrowLeft", 37, event.getRepeatCount() > 0);
                return true;
            }
            else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
            {
                this.mContext.sendKeyEvent("keyup", "ArrowRight", 39, event.getRepeatCount() > 0);
                return true;
            }
            else {
                // Example: releasing play/pause maps to "playpause" and calls
                // sendCommand("playpause"); a key with no mapping gives null and falls to the
                // false at the end.
                String payload = getKeyUpCommand(keyCode);

                if (payload != null)
                {
                    mContext.sendCommand(payload);
                    return true;
                }
            }
        }
        // Reached by unhandled key releases and by any other action.
        return false;
    }

    private void log(String message)
    {
        mLogger.Info(message);
    }

    /**
     * @param androidKeyCode The Android keycode, for which a Fusion keyup command is required.
     * @return A String of the Fusion command corresponding to the passed in androidKeyCode.
     */
    private String getKeyUpCommand(int androidKeyCode)
    {
        // Several keys share one command: TV zoom mode, zoom in and zoom out give changezoom, stop
        // and close give stop, and the TV context menu and info keys give info. Any key not listed
        // gives null.
        switch(androidKeyCode)
        {
            case KeyEvent.KEYCODE_MENU:
                return "menu";
            case KeyEvent.KEYCODE_MEDIA_RECORD:
                return "record";
            case KeyEvent.KEYCODE_GUIDE:
                return "guide";
            case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
                return "changeaudiotrack";
            case KeyEvent.KEYCODE_TV_ZOOM_MODE:
                return "changezoom";
            case KeyEvent.KEYCODE_TV_MEDIA_CONTEXT_MENU:
                return "info";
            case KeyEvent.KEYCODE_CAPTIONS:
                return "changesubtitletrack";
            case KeyEvent.KEYCODE_SETTINGS:
                return "settings";
            case KeyEvent.KEYCODE_SEARCH:
                return "search";
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                return "playpause";
            case KeyEvent.KEYCODE_MEDIA_STOP:
                return "stop";
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                return "next";
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                return "previous";
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                return "rewind";
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                return "fastforward";
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                return "play";
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                return "pause";
            case KeyEvent.KEYCODE_MEDIA_CLOSE:
                return "stop";
            case KeyEvent.KEYCODE_INFO:
                return "info";
            case KeyEvent.KEYCODE_CHANNEL_UP:
                return "channelup";
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                return "channeldown";
            case KeyEvent.KEYCODE_ZOOM_IN:
            case KeyEvent.KEYCODE_ZOOM_OUT:
                return "changezoom";
            default: return null;
        }
    }
}
