package ir.sep.android.Service;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the SEP SmartPOS terminal's AIDL interface (the device's SDK), with only the calls
 * that the bridge makes; each returns the device's int code.
 */
public interface IProxy extends IInterface {
    int VerifyTransaction(int type, String refNum, String resNum) throws RemoteException;

    int ReverseTransaction(int type, String refNum, String resNum) throws RemoteException;

    int PrintByRefNum(String refNum) throws RemoteException;

    int PrintByBitmap(Bitmap bitmap) throws RemoteException;

    int PrintByString(String text) throws RemoteException;

    /** The service's binder. The stand-in terminal lives in the app's process: nothing is marshalled. */
    abstract class Stub extends Binder implements IProxy {
        private static final String DESCRIPTOR = "ir.sep.android.Service.IProxy";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IProxy asInterface(IBinder binder) {
            // A binder from another process yields null here; a generated AIDL Stub wraps such a
            // binder in a Proxy instead.
            return binder == null ? null : (IProxy) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
