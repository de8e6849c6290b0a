// Stand-in for Google Play services' advertising-ID service, an ad service that is not rebuilt:
// a binder that answers the two calls Adjust makes, 1 the device's ad ID (a random UUID made once)
// and 2 whether limit-ad-tracking is on (it is off).
package com.pelretia.host;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.UUID;

public class AdIdStandIn extends Binder
{
	/**
	 * New each JVM; a device's ad ID persists.
	 */
	public static final String AD_ID = UUID.randomUUID().toString();

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
	{
		if (code != 1 && code != 2)
		{
			return super.onTransact(code, data, reply, flags);
		}
		data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
		reply.writeNoException();
		if (code == 1)
		{
			reply.writeString(AD_ID);
		}
		else
		{
			reply.writeInt(0);
		}
		return true;
	}
}
