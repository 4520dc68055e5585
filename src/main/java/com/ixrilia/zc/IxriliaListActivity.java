package com.ixrilia.zc;

import android.app.Dialog;
import android.app.ListActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixrilia.zc.hid.android.HidEventAdapterManager;
import com.ixrilia.zc.ui.android.HidDeviceCheckDialog;

/**
 * A wrapper of ListActivity that handles InputDevice key events from HID devices such as the
 * Ixrilia controller.
 */
public class IxriliaListActivity extends ListActivity {
    private static final String TAG = IxriliaListActivity.class.getSimpleName();
    private static final HidEventAdapterManager manager_ =
            HidEventAdapterManager.getInstance();

    /**
     * Same dispatch order as IxriliaActivity: HID adapters first, then ListActivity's default
     * handling.
     */
    protected boolean dispatchKeyEventToAdapter(android.view.KeyEvent event) {
        return manager_.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A true result from the manager consumes the event, and the superclass never sees it.
        boolean handled = dispatchKeyEventToAdapter(event);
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

    /**
     * Id 61441 produces the HID device check dialog; any other id is passed to ListActivity.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // HID device check dialog
            case 61441:
                return HidDeviceCheckDialog.create(this);
            default:
                break;
        }
        return super.onCreateDialog(id);
    }
}
