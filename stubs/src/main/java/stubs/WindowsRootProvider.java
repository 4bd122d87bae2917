package stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

/**
 * Stand-in for Windows' root certificate store, which Java serves as KeyStore type "Windows-ROOT"
 * on Windows only. This provider serves that type, read-only, from the PKCS12 keystore file named
 * by the system property "windows.root.keystore" (password: "windows.root.storepass", default
 * "changeit"). Register it from what runs the library, e.g. with java.security.properties
 * (stubs/stubs.security) or Security.addProvider.
 */
public class WindowsRootProvider extends Provider {

	public WindowsRootProvider() {
		super("WindowsRootStub", "1.0", "Windows-ROOT keystore read from a file (stand-in)");
		putService(new Service(this, "KeyStore", "Windows-ROOT", RootStore.class.getName(), null, null));
	}

	/**
	 * The keystore: every call goes to the PKCS12 keystore loaded from the file.
	 */
	public static class RootStore extends KeyStoreSpi {
		private KeyStore store;

		/** A call on the loaded keystore, which throws KeyStoreException only before loading */
		interface StoreCall<T> {
			T run() throws KeyStoreException;
		}

		private static <T> T call(StoreCall<T> storeCall) {
			try {
				return storeCall.run();
			} catch (KeyStoreException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
			// Unlike Java's Windows-ROOT, which reads the operating system's store, this stub
			// takes its entries from the file named by the property, and it does not use the
			// stream or the password passed to load.
			String file = System.getProperty("windows.root.keystore");
			if (file == null) {
				throw new IOException("System property windows.root.keystore is not set");
			}
			try (InputStream in = new FileInputStream(file)) {
				store = KeyStore.getInstance("PKCS12");
				store.load(in, System.getProperty("windows.root.storepass", "changeit").toCharArray());
			} catch (KeyStoreException e) {
				throw new IOException(e);
			}
		}

		@Override
		public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
			try {
				return store.getKey(alias, password);
			} catch (KeyStoreException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			return call(() -> store.getCertificateChain(alias));
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return call(() -> store.getCertificate(alias));
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			return call(() -> store.getCreationDate(alias));
		}

		@Override
		public Enumeration<String> engineAliases() {
			return call(() -> store.aliases());
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return call(() -> store.containsAlias(alias));
		}

		@Override
		public int engineSize() {
			return call(() -> store.size());
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return call(() -> store.isKeyEntry(alias));
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return call(() -> store.isCertificateEntry(alias));
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return call(() -> store.getCertificateAlias(cert));
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
			throw new KeyStoreException("Windows-ROOT is read-only here");
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
			throw new KeyStoreException("Windows-ROOT is read-only here");
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
			throw new KeyStoreException("Windows-ROOT is read-only here");
		}

		@Override
		public void engineDeleteEntry(String alias) throws KeyStoreException {
			throw new KeyStoreException("Windows-ROOT is read-only here");
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) throws IOException {
			throw new IOException("Windows-ROOT is read-only here");
		}
	}
}
