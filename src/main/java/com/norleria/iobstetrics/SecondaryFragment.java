/*
 * Base for fragments opened to return a result to another fragment. setRequestData puts the
 * caller's tag and a request code into the arguments. setResult records a code and an Intent, and
 * the code stays RESULT_CANCELLED until it is called. onDetach then hands both to the caller's
 * onSecondaryFragmentResult. finish closes the keyboard and pops the back stack.
 */
package com.norleria.iobstetrics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class SecondaryFragment extends BaseFragment {
  public static final int RESULT_OK = Activity.RESULT_OK;
  public static final int RESULT_CANCELLED = Activity.RESULT_CANCELED;

  private int resultCode = RESULT_CANCELLED;
  private Intent data = null;

  @Override
  public void onResume() {
    super.onResume();

    // When the fragment is opened for a result, the menu button is hidden if the layout has one.
    if (hasRequest()) {
      View view = getView().findViewById(R.id.buttonMenu);
      if (view != null) {
        view.setVisibility(View.INVISIBLE);
      }
    }
  }

  /**
   * Works on a copy of extras and adds the caller tag and request code; hasRequest and
   * getRequestCode read these keys back.
   */
  public void setRequestData(String requestingFragmentTag, int requestCode, Bundle extras) {
    Bundle arguments =
        (extras != null) ? (Bundle) extras.clone() : new Bundle();

    arguments.putString("caller.ref", requestingFragmentTag);
    arguments.putInt("request.code", requestCode);

    setArguments(arguments);
  }

  protected boolean hasRequest() {
    return getCallerRef() != null;
  }

  private String getCallerRef() {
    Bundle bundle = getArguments();
    return (bundle != null) ? bundle.getString("caller.ref") : null;
  }

  public int getRequestCode() {
    return getArguments().getInt("request.code", 0);
  }

  protected final void setResult(int resultCode) {
    setResult(resultCode, null);
  }

  protected final void setResult(int resultCode, Intent data) {
    this.resultCode = resultCode;
    this.data = data;
  }

  @Override
  public void onDetach() {
    if (hasRequest()) {
      // Looks the caller up by tag and falls back to MainActivity's current fragment.
      // super.onDetach runs before the callback, and no callback is made if neither fragment is
      // found.
      BaseFragment requestingFragment = (BaseFragment) getFragmentManager().findFragmentByTag(getCallerRef());

      if (requestingFragment == null) {
        requestingFragment = getMainActivity().getCurrentFragment();
      }

      super.onDetach();

      if (requestingFragment != null) {
        requestingFragment.onSecondaryFragmentResult(this.getClass(), getRequestCode(), resultCode, data);
      }
    } else {
      super.onDetach();
    }
  }

  public void finish() {
    getMainActivity().closeSoftKeyboard();
    getFragmentManager().popBackStack();
  }
}
