/*
 * Binder stub that reads incoming transactions, casts itself to zzd and calls the matching flag
 * method through zze. It then writes the result into the reply. Each case reads its arguments in a
 * fixed order: a key string, a typed value, then an int. The caller must write the parcel in that
 * same order.
 */
package com.google.android.gms.internal.flags;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.flags.zzd;
import com.google.android.gms.flags.zze;

public abstract class zzb extends Binder implements IInterface {
    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes up to 16777215, the top of the Binder user transaction range, must carry this
        // interface's descriptor. Higher codes first go to Binder's own handling and continue only
        // if it returns false.
        if (code <= 16777215) {
            data.enforceInterface(getInterfaceDescriptor());
        } else if (super.onTransact(code, data, reply, flags)) {
            return true;
        }
        zze provider = (zzd) this;
        switch (code) {
            case 1:
                provider.init(ObjectWrapper.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            case 2:
                String booleanKey = data.readString();
                // Reading this field triggers zzc's static initialization.
                int initTrigger = zzc.$r8$clinit;
                // Java evaluates arguments left to right, so the first int read becomes the
                // boolean, with nonzero meaning true. The result goes back as 1 or 0.
                boolean booleanValue = provider.getBooleanFlagValue(booleanKey, data.readInt() != 0, data.readInt());
                reply.writeNoException();
                reply.writeInt(booleanValue ? 1 : 0);
                return true;
            case 3:
                int intValue = provider.getIntFlagValue(data.readString(), data.readInt(), data.readInt());
                reply.writeNoException();
                reply.writeInt(intValue);
                return true;
            case 4:
                long longValue = provider.getLongFlagValue(data.readString(), data.readLong(), data.readInt());
                reply.writeNoException();
                reply.writeLong(longValue);
                return true;
            case 5:
                String stringValue = provider.getStringFlagValue(data.readString(), data.readString(), data.readInt());
                reply.writeNoException();
                reply.writeString(stringValue);
                return true;
            // Unknown codes return false without writing a reply.
            default:
                return false;
        }
    }
}
