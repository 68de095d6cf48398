// Stand-in for the device's AndroidKeyStore, which Robolectric lacks: a JCA provider under that name
// whose KeyStore keeps secret keys in memory by alias and whose AES KeyGenerator takes a
// KeyGenParameterSpec (alias and key size) and stores the key it makes under that alias.
// TileSecrets (and SentinelExploration) use it; install() puts it in place for the tests and the start command.
package stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStore extends Provider {
	private static final String NAME="AndroidKeyStore";
	/** The device's keys: they live as long as this class (one test JVM sandbox, or one run of the app). */
	private static final Map<String,SecretKey> KEYS=new ConcurrentHashMap<>();

	private AndroidKeyStore(){
		super(NAME,1.0,"In-memory stand-in for the Android Keystore");
		put("KeyStore."+NAME,Store.class.getName());
		put("KeyGenerator.AES",Generator.class.getName());
	}

	/**
	 * Installs the provider once; a provider of that name from another class loader (another
	 * Robolectric sandbox) is replaced, so the KeyGenParameterSpec it checks is the caller's own.
	 */
	public static synchronized void install(){
		Provider existing=Security.getProvider(NAME);
		if(existing!=null&&existing.getClass()==AndroidKeyStore.class)return;
		if(existing!=null)Security.removeProvider(NAME);
		Security.addProvider(new AndroidKeyStore());
	}

	public static final class Store extends KeyStoreSpi {
		@Override public void engineLoad(InputStream in,char[] password){}
		@Override public void engineStore(OutputStream out,char[] password){throw new UnsupportedOperationException("AndroidKeyStore cannot be exported");}
		@Override public Key engineGetKey(String alias,char[] password){return KEYS.get(alias);}
		@Override public boolean engineContainsAlias(String alias){return KEYS.containsKey(alias);}
		@Override public Enumeration<String> engineAliases(){return Collections.enumeration(KEYS.keySet());}
		@Override public int engineSize(){return KEYS.size();}
		@Override public void engineDeleteEntry(String alias){KEYS.remove(alias);}
		@Override public boolean engineIsKeyEntry(String alias){return KEYS.containsKey(alias);}
		@Override public void engineSetKeyEntry(String alias,Key key,char[] password,Certificate[] chain)throws KeyStoreException{
			if(!(key instanceof SecretKey))throw new KeyStoreException("Only secret keys are kept");KEYS.put(alias,(SecretKey)key);}
		@Override public void engineSetKeyEntry(String alias,byte[] key,Certificate[] chain)throws KeyStoreException{throw new KeyStoreException("Wrapped keys are not supported");}
		@Override public void engineSetCertificateEntry(String alias,Certificate cert)throws KeyStoreException{throw new KeyStoreException("Certificates are not supported");}
		@Override public Certificate[] engineGetCertificateChain(String alias){return null;}
		@Override public Certificate engineGetCertificate(String alias){return null;}
		@Override public Date engineGetCreationDate(String alias){return null;}
		@Override public boolean engineIsCertificateEntry(String alias){return false;}
		@Override public String engineGetCertificateAlias(Certificate cert){return null;}
	}

	public static final class Generator extends KeyGeneratorSpi {
		private String alias;
		private int bits=256;
		private SecureRandom random=new SecureRandom();

		@Override protected void engineInit(SecureRandom random){throw new IllegalStateException("Initialise with a KeyGenParameterSpec");}
		@Override protected void engineInit(int keySize,SecureRandom random){throw new IllegalStateException("Initialise with a KeyGenParameterSpec");}
		@Override protected void engineInit(AlgorithmParameterSpec spec,SecureRandom random)throws InvalidAlgorithmParameterException{
			if(!(spec instanceof KeyGenParameterSpec))throw new InvalidAlgorithmParameterException("Expected a KeyGenParameterSpec");
			KeyGenParameterSpec params=(KeyGenParameterSpec)spec;
			int size=params.getKeySize();
			if(size!=-1&&size!=128&&size!=192&&size!=256)throw new InvalidAlgorithmParameterException("AES keys are 128, 192 or 256 bits");
			alias=params.getKeystoreAlias();bits=size==-1?256:size;if(random!=null)this.random=random;
		}
		@Override protected SecretKey engineGenerateKey(){
			if(alias==null)throw new IllegalStateException("Not initialised");
			byte[] bytes=new byte[bits/8];random.nextBytes(bytes);
			SecretKey key=new SecretKeySpec(bytes,"AES");KEYS.put(alias,key);return key;
		}
	}
}
