/*
 * Shows one ObAdvice as a borderless, non-cancelable image dialog and reports its lifecycle to the
 * PopupManager that created it. show reports it as shown; tapping the image reports closed, then
 * clicked, then opens the landing URL through the activity; the close button and the back key
 * report closed only. Whether to show at all is decided by the manager before construction.
 */
package com.norleria.iobstetrics.popup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.norleria.ads.ObAdvice;
import com.norleria.iobstetrics.R;

public class PopupDialog extends Dialog {
    private PopupManager popupManager;
    private Activity activity;
    private ObAdvice advice;

    public PopupDialog(PopupManager popupManager, Activity activity, ObAdvice advice) {
        super(activity);
        this.popupManager = popupManager;
        this.activity = activity;
        this.advice = advice;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With cancelable off, outside touches do nothing and super.onBackPressed does not cancel,
        // so closePopup is the only path that dismisses and every dismissal is reported.
        setCancelable(false);
        // Window features must be requested before setContentView adds content, so this order is
        // required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_popup);
        ImageView popup = (ImageView) findViewById(R.id.popupContent);
        popup.setImageURI(advice.getImageUri());
        popup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePopup();
                // Closed is reported first, then clicked, which raises the stored count to the cap
                // so the advice is not offered again.
                popupManager.notifyPopupClicked(advice);
                openExternalLink(advice.getLandingUrl());
            }
        });
        findViewById(R.id.popupButtonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePopup();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        closePopup();
    }

    @Override
    public void show() {
        super.show();
        // Reported after super.show so the manager's count rises only for a dialog actually
        // displayed.
        popupManager.notifyPopupShown(advice);
    }

    private void closePopup() {
        popupManager.notifyPopupClosed(advice);
        dismiss();
    }

    private void openExternalLink(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // Started from the activity rather than the dialog so the viewer opens from an activity
        // context after the dialog is dismissed.
        activity.startActivity(intent);
    }
}
