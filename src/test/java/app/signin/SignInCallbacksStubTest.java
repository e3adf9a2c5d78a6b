/*
 * Drives SignInCallbacksStub the way Binder does. The test writes the interface token and a
 * SafeParcel-encoded result into a Parcel, rewinds it and calls onTransact with code 8, which must
 * reach onSignInComplete with a zak holding the ConnectionResult. Any other code must return
 * false. The second test writes a zag, reads it back through ZagParcelCreator and writes it again,
 * and the bytes must match.
 */
package app.signin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.signin.internal.zag;
import com.google.android.gms.signin.internal.zak;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInCallbacksStubTest {
    private static final String DESCRIPTOR = "com.google.android.gms.signin.internal.ISignInCallbacks";

    @Test
    public void dispatchesCode8AndRejectsUnknown() throws Exception {
        final zak[] received = new zak[1];
        SignInCallbacksStub stub = new SignInCallbacksStub() {
            @Override public void onSignInComplete(zak result) { received[0] = result; }
        };
        Parcel in = Parcel.obtain();
        // onTransact checks the interface token before it reads anything else, so the token has to
        // come first.
        in.writeInterfaceToken(DESCRIPTOR);
        // The usual AIDL flag that a non-null parcelable follows.
        in.writeInt(1);
        int header = SafeParcelWriter.beginObjectHeader(in);
        SafeParcelWriter.writeInt(in, 1, 1);
        SafeParcelWriter.writeParcelable(in, 2, new ConnectionResult(ConnectionResult.NETWORK_ERROR), 0, false);
        SafeParcelWriter.finishObjectHeader(in, header);
        // The parcel must be rewound so that onTransact reads from the start.
        in.setDataPosition(0);
        assertTrue(stub.onTransact(8, in, Parcel.obtain(), 0));
        assertEquals(ConnectionResult.NETWORK_ERROR, received[0].zaa().getErrorCode());

        Parcel unknown = Parcel.obtain();
        unknown.writeInterfaceToken(DESCRIPTOR);
        unknown.setDataPosition(0);
        // Code 5 has no case in the stub, so only the token is read and the call is reported as
        // not handled.
        assertFalse(stub.onTransact(5, unknown, Parcel.obtain(), 0));
    }

    @Test
    public void zagReadBack() {
        Parcel written = Parcel.obtain();
        new zag(Arrays.asList("email", "profile"), "token").writeToParcel(written, 0);
        written.setDataPosition(0);
        Parcel again = Parcel.obtain();
        new ZagParcelCreator().createFromParcel(written).writeToParcel(again, 0);
        // Equal bytes show the creator reads back every field the writer wrote, in the same order.
        assertArrayEquals(written.marshall(), again.marshall());
    }
}
