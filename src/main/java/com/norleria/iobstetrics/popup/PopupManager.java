/*
 * Decides whether the first advice of an ad space is shown as a popup, keeping per-space count and
 * timestamp in a private SharedPreferences file. handlePopupShowing asks getPopupAdvice, which
 * reads the stored record, resets it when the advice id changes or its duration has passed, and
 * either just counts the attempt or returns the advice. The PopupDialog then calls
 * notifyPopupShown, notifyPopupClosed and notifyPopupClicked, which update the count and
 * optionally forward to ObAds tracking. Every write uses commit, so it is written synchronously.
 */
package com.norleria.iobstetrics.popup;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.norleria.ads.ObAds;
import com.norleria.ads.ObAdvice;

import java.util.List;

public class PopupManager {
    public static final int DEFAULT_POPUP_ATTEMPT_BEFORE_SHOW = 0;
    public static final int DEFAULT_POPUP_MAX_SHOWN_COUNT = 1;

    private static final String POPUP_ADVICE_ID = "advice.id";
    private static final String POPUP_COUNT = "count";
    private static final String POPUP_TIMESTAMP = "timestamp";
    private static final String POPUP_FILENAME = "popup.dat";

    private ObAds ads;
    private SharedPreferences data;

    /**
     * With the defaults 0 and 1, the first call returns the advice, and once shown the count
     * reaches the cap of 1, so no further shows until a reset.
     */
    private int attemptBeforeShow = DEFAULT_POPUP_ATTEMPT_BEFORE_SHOW;
    private int maxShowCount = DEFAULT_POPUP_MAX_SHOWN_COUNT;
    private boolean trackPopupShow = false;
    private boolean trackPopupClick = true;


    public PopupManager(Context context, ObAds ads) {
        this.ads = ads;
        this.data = context.getSharedPreferences(POPUP_FILENAME, Context.MODE_PRIVATE);
    }

    public int getAttemptBeforeShow() {
        return attemptBeforeShow;
    }

    public void setAttemptBeforeShow(int attemptBeforeShow) {
        this.attemptBeforeShow = attemptBeforeShow;
    }

    public int getMaxShowCount() {
        return maxShowCount;
    }

    public void setMaxShowCount(int maxShowCount) {
        this.maxShowCount = maxShowCount;
    }

    public boolean isTrackPopupShow() {
        return trackPopupShow;
    }

    public void setTrackPopupShow(boolean trackPopupShow) {
        this.trackPopupShow = trackPopupShow;
    }

    public boolean isTrackPopupClick() {
        return trackPopupClick;
    }

    public void setTrackPopupClick(boolean trackPopupClick) {
        this.trackPopupClick = trackPopupClick;
    }

    public ObAdvice handlePopupShowing(Activity activity, String spaceName) {
        ObAdvice popupAdvice = getPopupAdvice(spaceName);
        if (popupAdvice != null) {
            PopupDialog dialog = new PopupDialog(this, activity, popupAdvice);
            dialog.show();
        }
        return popupAdvice;
    }

    ObAdvice getPopupAdvice(String spaceName) {
        List<ObAdvice> advices = ads.getSpaceAds(spaceName);
        if (advices != null && !advices.isEmpty()) {
            ObAdvice popup = advices.get(0);
            PopupData popupData = getPopupData(popup);
            // Duration is multiplied by 1000 to compare with milliseconds, e.g. 3600 expires
            // 3,600,000 ms after the stored timestamp; a duration of 0 or less never expires.
            if (popup.getDuration() > 0 && System.currentTimeMillis() - popupData.timestamp > popup.getDuration() * 1000) {
                resetPopupData(popup);
                // Read again after the reset so the count starts at 0.
                popupData = getPopupData(popup);
            }
            // the first attemptBeforeShow attempts are only counted, then the popup is shown up to maxShowCount times
            if (popupData.count < maxShowCount + attemptBeforeShow) {
                // Example with attemptBeforeShow 2 and maxShowCount 1: counts 0 and 1 are only
                // incremented and return null, count 2 returns the advice, and after showing the
                // count is 3, equal to the cap, so null follows.
                if (popupData.count >= attemptBeforeShow) {
                    // Stored each time the advice is offered, so the duration window runs from the
                    // last offer; during counted attempts no timestamp is stored.
                    setPopupLastTimestamp(popup);
                    return popup;
                } else {
                    incrementPopupCount(popup);
                }
            }
        }
        return null;
    }

    void notifyPopupShown(ObAdvice advice) {
        // The count rises here rather than in getPopupAdvice, so an advice returned but never
        // displayed does not use up a show.
        incrementPopupCount(advice);
        if (trackPopupShow) {
            ads.trackShow(advice);
        }
    }

    /**
     * Closing changes no stored state; shows are counted in notifyPopupShown and clicks in
     * notifyPopupClicked.
     */
    void notifyPopupClosed(ObAdvice advice) {
    }

    void notifyPopupClicked(ObAdvice advice) {
        // This reaches the cap, so the advice is not offered again until its data is reset.
        setPopupCount(advice, maxShowCount + attemptBeforeShow);
        if (trackPopupClick) {
            ads.trackClick(advice);
        }
    }

    private String getFieldName(String spaceName, String fieldName) {
        // Keys are per application and space, not per advice, so a new advice in the same space
        // replaces the old record through the id check in getPopupData.
        return "ads.popup." + ads.getApplicatioName() + "." + spaceName + "." + fieldName;
    }

    private PopupData getPopupData(ObAdvice advice) {
        long adviceId = data.getLong(getFieldName(advice.getSpaceName(), POPUP_ADVICE_ID), 0);
        // A different stored id clears count and timestamp and stores the new id, so counting
        // restarts when the space serves another advice.
        if (adviceId != advice.getId()) {
            resetPopupData(advice);
        }
        PopupData popupData = new PopupData();
        popupData.count = data.getInt(getFieldName(advice.getSpaceName(), POPUP_COUNT), 0);
        // A missing timestamp reads as the current time, so a record never offered cannot look
        // expired.
        popupData.timestamp = data.getLong(getFieldName(advice.getSpaceName(), POPUP_TIMESTAMP), System.currentTimeMillis());
        return popupData;
    }

    private void setPopupLastTimestamp(ObAdvice advice) {
        data.edit().putLong(getFieldName(advice.getSpaceName(), POPUP_TIMESTAMP), System.currentTimeMillis()).commit();
    }

    private void setPopupCount(ObAdvice advice, int count) {
        data.edit().putInt(getFieldName(advice.getSpaceName(), POPUP_COUNT), count).commit();
    }

    private void incrementPopupCount(ObAdvice advice) {
        // Goes through getPopupData, so an id change resets the record before the increment and
        // the result becomes 1.
        PopupData popupData = getPopupData(advice);
        setPopupCount(advice, popupData.count + 1);
    }

    private void resetPopupData(ObAdvice advice) {
        data.edit().putLong(getFieldName(advice.getSpaceName(), POPUP_ADVICE_ID), advice.getId())
                .remove(getFieldName(advice.getSpaceName(), POPUP_COUNT))
                .remove(getFieldName(advice.getSpaceName(), POPUP_TIMESTAMP)).commit();
    }

    /**
     * A snapshot read once; later writes to the preferences are not reflected in an instance
     * already returned.
     */
    private static class PopupData {
        int count;
        long timestamp;
    }
}
