/*
 * Stands in for the device vendor's framework (a host): declares the platform's InputBinding
 * parcelable for IInputMethodManager.aidl.
 */
package android.view.inputmethod;

parcelable InputBinding;
