/*
 * Routes each key and generic motion event first to the shared HidEventAdapterManager and falls
 * back to the standard Activity dispatch only when the manager reports the event unhandled.
 * onResume registers this activity as the current one in IxriliaActivityManager. onPause clears
 * that registration and asks the HID device check dialog to dismiss.
 */
package com.ixrilia.zc;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixrilia.zc.hid.android.HidEventAdapterManager;
import com.ixrilia.zc.ui.android.HidDeviceCheckDialog;

import java.util.logging.Logger;

/**
 * Handles InputDevice key events from HID devices such as the Ixrilia controller.
 */
public class IxriliaActivity extends Activity {
    private static final String TAG = IxriliaActivity.class.getSimpleName();
    private static final Logger log_;
    static {
        log_ = Logger.getLogger(TAG);
        // A null level makes this logger inherit its effective level from its parent, which is set
        // to the global logger just above.
        log_.setParent(Logger.getLogger("global"));
        log_.setLevel(null);
    }
    /**
     * One manager instance is shared by every IxriliaActivity.
     */
    private static final HidEventAdapterManager manager_ =
            HidEventAdapterManager.getInstance();
    /**
     * Overridable hook that dispatchKeyEvent calls before the platform handler, so a subclass can
     * change the adapter path while keeping the fallback.
     */
    protected boolean dispatchKeyEventToAdapter(android.view.KeyEvent event) {
        return manager_.dispatchKeyEvent(event);
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = dispatchKeyEventToAdapter(event);
        // A true result consumes the event, so views and the default Activity handling never
        // receive it.
        if (handled) {
            return handled;
        }
        return super.dispatchKeyEvent(event);
    }
    protected boolean dispatchGenericMotionEventToAdapter(android.view.MotionEvent event){
        return manager_.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        boolean handled = dispatchGenericMotionEventToAdapter(ev);
        if (handled) {
            return handled;
        }
        return super.dispatchGenericMotionEvent(ev);
    }

    @Override
    protected void onResume() {
        // Register at the IxriliaActivityManager
        IxriliaActivityManager.setActivity(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Dismiss the HID device check dialog
        HidDeviceCheckDialog.requestDismiss();
        // Unregister at the IxriliaActivityManager
        IxriliaActivityManager.setActivity(null);
        super.onPause();
    }

    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // HID device check dialog
            case 61441:
                // The id is matched as a literal, and any other id goes to the platform's default
                // dialog creation.
                return HidDeviceCheckDialog.create(this);
            default:
                break;
        }
        return super.onCreateDialog(id);
    }
}
