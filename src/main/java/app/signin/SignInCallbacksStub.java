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
    ConnectionResult connectionResult;
    zaa zaaResult;
    zak zakResult;
    Status status;
    GoogleSignInAccount account;
    switch (code) {
      case 3:
        connectionResult = (ConnectionResult) zac.zab(in, ConnectionResult.CREATOR);
        zaaResult = (zaa) zac.zab(in, zaa.CREATOR);
        break;
      case 4:
        status = (Status) zac.zab(in, Status.CREATOR);
        break;
      case 6:
        status = (Status) zac.zab(in, Status.CREATOR);
        break;
      case 7:
        status = (Status) zac.zab(in, Status.CREATOR);
        account = (GoogleSignInAccount) zac.zab(in, GoogleSignInAccount.CREATOR);
        break;
      case 8:
        zakResult = (zak) zac.zab(in, zak.CREATOR);
        onSignInComplete(zakResult);
        break;
      case 9:
        zag zagResult = (zag) zac.zab(in, zag.CREATOR);
        break;
      default:
        return false;
    }
    out.writeNoException();
    return true;
  }
}
