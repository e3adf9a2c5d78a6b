package app.signin;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.signin.internal.zaa;
import com.google.android.gms.signin.internal.zag;
import com.google.android.gms.signin.internal.zak;

/**
 * Binder stub that reads incoming sign-in callback transactions; only code 8 is forwarded.
 */
public abstract class SignInCallbacksStub extends l3.b_2 implements SignInCallbacks {
  public SignInCallbacksStub() {
    super("com.google.android.gms.signin.internal.ISignInCallbacks");
  }

  @Override
  protected final boolean F2(int code, Parcel in, Parcel out, int flags) {
    ConnectionResult connectionResult;
    zaa zaaResult;
    zak zakResult;
    Status status;
    GoogleSignInAccount account;
    switch (code) {
      case 3:
        connectionResult = (ConnectionResult) l3.c_2.a(in, ConnectionResult.CREATOR);
        zaaResult = (zaa) l3.c_2.a(in, zaa.CREATOR);
        break;
      case 4:
        status = (Status) l3.c_2.a(in, Status.CREATOR);
        break;
      case 6:
        status = (Status) l3.c_2.a(in, Status.CREATOR);
        break;
      case 7:
        status = (Status) l3.c_2.a(in, Status.CREATOR);
        account = (GoogleSignInAccount) l3.c_2.a(in, GoogleSignInAccount.CREATOR);
        break;
      case 8:
        zakResult = (zak) l3.c_2.a(in, zak.CREATOR);
        onSignInComplete(zakResult);
        break;
      case 9:
        zag zagResult = (zag) l3.c_2.a(in, zag.CREATOR);
        break;
      default:
        return false;
    }
    out.writeNoException();
    return true;
  }
}
