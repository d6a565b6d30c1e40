package java.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The platform socket, with its streams wrapped by com.zoho.instrument.MIInputStream and
 * MIOutputStream so that IOAnalytics counts the bytes per destination. It is patched into
 * java.base, which cannot see the class path, so the wrappers are loaded by name.
 */
public class MISocketImpl extends DelegatingSocketImpl {

	public MISocketImpl() {
		super(SocketImpl.createPlatformSocketImpl(false));
	}

	@Override
	protected InputStream getInputStream() throws IOException {
		return (InputStream) wrap("com.zoho.instrument.MIInputStream", InputStream.class, super.getInputStream());
	}

	@Override
	protected OutputStream getOutputStream() throws IOException {
		return (OutputStream) wrap("com.zoho.instrument.MIOutputStream", OutputStream.class, super.getOutputStream());
	}

	private Object wrap(String className, Class<?> streamType, Object stream) throws IOException {
		try {
			Class<?> wrapper = Class.forName(className, true, ClassLoader.getSystemClassLoader());
			return wrapper.getConstructor(InetAddress.class, int.class, streamType).newInstance(getInetAddress(), getPort(), stream);
		} catch (ReflectiveOperationException exc) {
			throw new IOException("Cannot count the bytes of this socket", exc);
		}
	}
}
