/*
 * Rebuilds a zag from a safe-parcel. It reads field headers until the object's end offset, keeping
 * field 1 as a string list and field 2 as a string and skipping unknown ids. It then checks that
 * reading stopped exactly at the end. A field that is absent stays null when the zag is built.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.signin.internal.zag;

import java.util.ArrayList;

public final class ZagParcelCreator implements Parcelable.Creator<zag> {
  @Override
  public final zag createFromParcel(Parcel in) {
    int objectEnd = SafeParcelReader.validateObjectHeader(in);
    ArrayList<String> list = null;
    String str = null;
    while (in.dataPosition() < objectEnd) {
      int header = SafeParcelReader.readHeader(in);
      switch (SafeParcelReader.getFieldId(header)) {
        case 1:
          list = SafeParcelReader.createStringList(in, header);
          continue;
        case 2:
          str = SafeParcelReader.createString(in, header);
          // break only leaves the switch, so the loop goes on just as it does after continue in
          // the other cases.
          break;
        default:
          SafeParcelReader.skipUnknownField(in, header);
          continue;
      }
    }
    // Fails if reading overran objectEnd, for example because of a malformed field length.
    SafeParcelReader.ensureAtEnd(in, objectEnd);
    return new zag(list, str);
  }

  @Override
  public final zag[] newArray(int size) {
    return new zag[size];
  }
}
