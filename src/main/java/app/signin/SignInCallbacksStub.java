/*
 * Takes the descriptor string from its constructor and handles incoming transactions in zaa. For
 * codes 3, 4, 6, 7 and 9 it passes the parcel to zac.zab with each expected CREATOR and discards
 * the results. For code 8 it passes the zak it gets the same way to onSignInComplete. Each handled
 * code writes an empty no-exception reply and returns true.
 */
package app.signin;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.base.zab;
import com.google.android.gms.internal.base.zac;
import com.google.android.gms.signin.internal.zaa;
import com.google.android.gms.signin.internal.zag;
import com.google.android.gms.signin.internal.zak;

/**
 * Binder stub that reads incoming sign-in callback transactions; only code 8 is forwarded.
 */
public abstract class SignInCallbacksStub extends zab implements SignInCallbacks {
  public SignInCallbacksStub() {
    super("com.google.android.gms.signin.internal.ISignInCallbacks");
  }

  @Override
  protected final boolean zaa(int code, Parcel in, Parcel out, int flags) {
    switch (code) {
      case 3:
        zac.zab(in, ConnectionResult.CREATOR);
        zac.zab(in, zaa.CREATOR);
        break;
      case 4:
        zac.zab(in, Status.CREATOR);
        break;
      case 6:
        zac.zab(in, Status.CREATOR);
        break;
      case 7:
        zac.zab(in, Status.CREATOR);
        zac.zab(in, GoogleSignInAccount.CREATOR);
        break;
      case 8:
        onSignInComplete(zac.zab(in, zak.CREATOR));
        break;
      case 9:
        zac.zab(in, zag.CREATOR);
        break;
      default:
        // Returning false marks any other code as not handled by this stub.
        return false;
    }
    // Tells the caller the call completed without an exception. No other reply data is written.
    out.writeNoException();
    return true;
  }
}
