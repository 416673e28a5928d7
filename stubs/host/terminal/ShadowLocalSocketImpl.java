// The Android host's part for local sockets: Robolectric has no android.net.LocalSocketImpl, so
// LocalServerSocket and LocalSocket run over Java's UNIX-domain socket channels; the socket file is
// the address name under the system temp directory. Only the members they call are here.
package terminal;

import android.net.LocalSocketAddress;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {
    private ServerSocketChannel server;
    private SocketChannel channel;
    private Path file;
    private PipedInputStream in;

    /** The socket file of a local socket name. */
    public static Path file(String name) {
        return Paths.get(System.getProperty("java.io.tmpdir"), name);
    }

    /** The channel is opened by bind or connect. */
    @Implementation
    protected void create(int sockType) {}

    @Implementation
    protected void bind(LocalSocketAddress address) throws IOException {
        file = file(address.getName());
        Files.deleteIfExists(file); // a file left by a dead process; Android's name dies with it
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(file));
    }

    /** bind already listens. */
    @Implementation
    protected void listen(int backlog) {}

    @Implementation
    protected void accept(@ClassName("android.net.LocalSocketImpl") Object s) throws IOException {
        ((ShadowLocalSocketImpl) Shadow.extract(s)).channel = server.accept();
    }

    @Implementation
    protected void connect(LocalSocketAddress address, int timeout) throws IOException {
        channel = SocketChannel.open(UnixDomainSocketAddress.of(file(address.getName())));
    }

    /**
     * Pumped through a pipe by a thread: a channel's own stream always reports 0 available, and
     * its blocked read would hold the lock that the channel's output stream waits for.
     */
    @Implementation
    protected synchronized InputStream getInputStream() throws IOException {
        if (in == null) {
            in = new PipedInputStream(65536);
            PipedOutputStream pipe = new PipedOutputStream(in);
            Thread pump = new Thread(() -> {
                try (pipe) {
                    ByteBuffer b = ByteBuffer.allocate(8192);
                    while (channel.read(b.clear()) > 0) pipe.write(b.array(), 0, b.position());
                } catch (IOException closed) {
                }
            });
            pump.setDaemon(true);
            pump.start();
        }
        return in;
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return Channels.newOutputStream(channel);
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) channel.close();
        if (server != null) server.close();
        if (file != null) Files.deleteIfExists(file);
    }
}
