// Stands in for the TUN device that VpnService.Builder.establish() creates on Android and Robolectric doesn't give:
// establish() hands the service one end of a connected pair of 127.0.0.1 UDP sockets, which like a TUN carries one IP
// packet per read or write; a test or run writes packets into `peer` and reads the replies from it.
// The Builder's String overloads are no-ops here (on Android they call InetAddress.parseNumericAddress, which the JVM
// lacks). Getting the socket's FileDescriptor needs --add-opens java.base/sun.nio.ch=ALL-UNNAMED.
package stubs

import android.net.ProxyInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.android.internal.net.VpnConfig
import java.io.FileDescriptor
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    protected fun addDnsServer(address: String): VpnService.Builder = builder

    /**
     * Unlike Android, where establish() gives null when the app isn't prepared, this stub always
     * hands out a tunnel.
     */
    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        httpProxy = ReflectionHelpers.getField<VpnConfig>(builder, "mConfig").proxyInfo
        val tun = DatagramChannel.open().bind(InetSocketAddress("127.0.0.1", 0))
        val outside = DatagramChannel.open().bind(InetSocketAddress("127.0.0.1", 0))
        tun.connect(outside.localAddress)
        outside.connect(tun.localAddress)
        peer = outside
        val fd = tun.javaClass.getMethod("getFD").apply { isAccessible = true }.invoke(tun) as FileDescriptor
        return object : ParcelFileDescriptor(null as ParcelFileDescriptor?) {
            override fun getFileDescriptor() = fd

            // A blocked read isn't woken by close(): one byte (not an IP packet) wakes the service's reader first.
            override fun close() {
                outside.write(ByteBuffer.wrap(byteArrayOf(0)))
                tun.close()
                outside.close()
            }
        }
    }

    companion object {
        /** The outside end of the last TUN handed out. */
        @Volatile
        var peer: DatagramChannel? = null

        /** The HTTP proxy the service set on the last TUN. */
        @Volatile
        var httpProxy: ProxyInfo? = null
    }
}
