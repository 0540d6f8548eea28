package stubs;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for descriptor passing, which Robolectric only half has. Written to a Parcel, a
 * descriptor reaches the receiver at once as a copy of its own while the sender keeps its own, as
 * a duplicate does on a device. fromFd(int) gives such a copy for a socket's descriptor, which
 * Java can't duplicate: a file of its own standing for the duplicate.
 */
@Implements(ParcelFileDescriptor.class)
public class StubDescriptor extends ShadowParcelFileDescriptor {
    @Implementation
    @Override
    protected void writeToParcel(Parcel out, int flags) {
        File file = ReflectionHelpers.getField(this, "origFile");
        if (file == null || (flags & Parcelable.PARCELABLE_WRITE_RETURN_VALUE) != 0) {
            super.writeToParcel(out, flags);
            return;
        }
        int mode = ReflectionHelpers.getField(this, "origMode");
        try {
            ParcelFileDescriptor copy = ParcelFileDescriptor.open(file, mode & ~ParcelFileDescriptor.MODE_TRUNCATE);
            copy.writeToParcel(out, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static ParcelFileDescriptor fromFd(int descriptor) throws IOException {
        File copy = File.createTempFile("fd" + descriptor + "-", ".dup");
        copy.deleteOnExit();
        return ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
