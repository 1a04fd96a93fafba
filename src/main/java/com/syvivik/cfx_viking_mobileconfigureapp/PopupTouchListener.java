/*
 * Closes the version popup on any touch to its content view: the touch is reported as a click on
 * that view, the window is dismissed and the event is consumed.
 */
package com.syvivik.cfx_viking_mobileconfigureapp;

import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

final class PopupTouchListener implements View.OnTouchListener {
    final MainActivity activity;
    final View anchorView;
    final PopupWindow popupWindow;

    PopupTouchListener(MainActivity mainActivity, View anchor, PopupWindow popup) {
        super();
        activity = mainActivity;
        anchorView = anchor;
        popupWindow = popup;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        anchorView.performClick();
        popupWindow.dismiss();
        return true;
    }
}
