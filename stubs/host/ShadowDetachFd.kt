// Stand-in for a part of the host: Robolectric 4.18.1's ParcelFileDescriptor shadow lacks
// detachFd() and cannot read an adopted fd. This fills both, so that the app can hand a detached
// fd to the transfer core as on a device.
package cc.velvalio.quicklykiwi.stubs

import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import java.io.RandomAccessFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowParcelFileDescriptor

@Implements(ParcelFileDescriptor::class)
class ShadowDetachFd : ShadowParcelFileDescriptor() {
    @RealObject private lateinit var real: ParcelFileDescriptor

    private val file = ShadowParcelFileDescriptor::class.java.getDeclaredField("file").apply { isAccessible = true }

    /** Hands the open fd over: this descriptor no longer closes it. */
    @Implementation
    protected fun detachFd(): Int {
        val fd = getFd()
        // Kept reachable, so that no cleaner closes the fd behind its new owner.
        synchronized(detached) { detached += file.get(this) as RandomAccessFile }
        file.set(this, null)
        return fd
    }

    /** An adopted fd has no file of the shadow's: it is the real object's own. */
    @Implementation
    override fun getFileDescriptor(): FileDescriptor =
        if (file.get(this) != null) super.getFileDescriptor()
        else ParcelFileDescriptor::class.java.getDeclaredField("mFd").apply { isAccessible = true }.get(real) as FileDescriptor

    companion object {
        private val detached = mutableListOf<RandomAccessFile>()
    }
}
