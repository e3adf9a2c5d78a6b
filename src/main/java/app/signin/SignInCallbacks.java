/*
 * Declares the one sign-in result callback that SignInCallbacksStub calls for an incoming
 * transaction.
 */
package app.signin;

import android.os.IInterface;

import com.google.android.gms.signin.internal.zak;

/**
 * Binder callback interface for sign-in results.
 */
public interface SignInCallbacks extends IInterface {
  void onSignInComplete(zak result);
}
