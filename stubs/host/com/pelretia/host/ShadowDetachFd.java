// Stand-in for the one device call that Robolectric lacks: ParcelFileDescriptor.detachFd. It
// hands back the raw fd and leaves the descriptor owning none, so closing it keeps the fd open,
// as on a device. Listed under shadows= in robolectric.properties.
package com.pelretia.host;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowDetachFd extends ShadowParcelFileDescriptor
{
	@Implementation
	protected int detachFd() throws ReflectiveOperationException
	{
		FileDescriptor descriptor = getFileDescriptor();
		Field fd = FileDescriptor.class.getDeclaredField("fd");
		fd.setAccessible(true);
		int raw = fd.getInt(descriptor);
		// A repeat call returns -1; Android throws instead.
		fd.setInt(descriptor, -1);
		return raw;
	}
}
