/*
 * Reaches the input method service over binder to find the current input target and commit text
 * into it. getMostRecentCurrentIInputContext stores the current input context in a field, and
 * commitTextOnInputContext writes only to that stored context, so the lookup must succeed first;
 * otherwise the commit just logs. getMostRecentCurrentInputConnection is independent and wraps the
 * current binding's connection token in a new InputConnection on every call.
 */
package com.belnozo.framework.internal.view;

import android.os.RemoteException;
import android.util.Log;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnection;

import com.android.internal.view.IInputContext;
import com.android.internal.view.IInputMethodManager;
import com.android.internal.view.InputConnectionWrapper;
import com.belnozo.framework.os.DLServiceManager;

@SuppressWarnings("nls")
public class DLIInputMethodManager
{
  private IInputMethodManager mInputMethodManager;
  private static final String LOGTAG = "DL-InputMethodManager";
  /**
   * Set only by getMostRecentCurrentIInputContext and cleared to null whenever that lookup finds
   * nothing or throws.
   */
  private IInputContext mLastFoundInputContext;

  public DLIInputMethodManager()
  {
    mInputMethodManager = IInputMethodManager.Stub.asInterface(DLServiceManager.getService("input_method"));
  }

  /**
   * True only when a non-null context was found and stored.
   */
  public boolean getMostRecentCurrentIInputContext()
  {
    boolean result = false;
    try
    {
      IInputContext inputCont = mInputMethodManager.getCurInputContext();

      if (inputCont == null)
      {
        Log.e(LOGTAG, "Cannot retrieve most recent input!");
        mLastFoundInputContext = null;
      }
      else
      {
        mLastFoundInputContext = inputCont;
        result = true;
      }
    }
    catch (RemoteException e)
    {
      Log.e(LOGTAG, "Cannot retrieve most recent input!", e);
      mLastFoundInputContext = null;
      result = false;
    }
    return result;

  }

  public InputConnection getMostRecentCurrentInputConnection()
  {
    InputConnection result = null;
    try
    {
      InputBinding binding = mInputMethodManager.getCurInputBinding();
      if (binding == null)
      {
        Log.e(LOGTAG, "Cannot retrieve most recent input!");
      }
      else
      {
        result = new InputConnectionWrapper(
            IInputContext.Stub.asInterface(binding.getConnectionToken()));
      }
    }
    catch (Throwable t)
    {
      Log.e(LOGTAG, "Cannot retrieve most recent input!", t);
    }
    // Null when there is no binding or when any Throwable occurred while building the wrapper.
    return result;

  }

  public void commitTextOnInputContext(CharSequence text, int newCursorPosition)
  {
    try
    {
      if (mLastFoundInputContext != null)
      {
        mLastFoundInputContext.commitText(text, newCursorPosition);
      }
      else
      {
        Log.wtf(LOGTAG, "Cannot call commitTextOnInputContext on null reference!");
      }
    }
    catch (Throwable t)
    {
      Log.e(LOGTAG, "Cannot commitTextOnInputContext", t);
    }

  }

}
