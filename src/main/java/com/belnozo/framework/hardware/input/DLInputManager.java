/*
 * Hands input events to the platform InputManager singleton, fetched once at construction, passing
 * the mode through unchanged.
 */
package com.belnozo.framework.hardware.input;

import android.hardware.input.InputManager;
import android.view.InputEvent;

/**
 * Forwards input event injection to InputManager.
 * 
 */
public class DLInputManager
{
  InputManager mInputMgr = null;
  
  public DLInputManager()
  {
    mInputMgr = InputManager.getInstance();
  }
  
  public boolean injectInputEvent(InputEvent event, int mode)
  {
    return mInputMgr.injectInputEvent(event, mode);
  }
}
