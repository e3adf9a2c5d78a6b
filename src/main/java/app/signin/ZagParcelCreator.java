package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.signin.internal.zag;

import java.util.ArrayList;

public final class ZagParcelCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel in) {
    int position = b3.a_2.F(in);
    ArrayList<String> list = null;
    String str = null;
    while (in.dataPosition() < position) {
      int header = b3.a_2.z(in);
      switch (b3.a_2.v(header)) {
        case 1:
          list = b3.a_2.r(in, header);
          continue;
        case 2:
          str = b3.a_2.p(in, header);
          break;
        default:
          b3.a_2.E(in, header);
          continue;
      }
    }
    b3.a_2.u(in, position);
    return new zag(list, str);
  }

  @Override
  public final Object[] newArray(int size) {
    return new zag[size];
  }
}
