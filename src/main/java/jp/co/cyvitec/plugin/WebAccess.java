/*
 * Collects per-host public-key pinning rules and installs them as the process-wide default TLS
 * check for HttpsURLConnection. Rules are keyed by the certificate subject's CN, with "*" as the
 * fallback. addVerifySSL registers one key, while the start/add/fix trio builds a multi-key rule
 * from a shared list. setupFix must come after all rules are registered: it adds a "*" entry if
 * none exists, hands a copy of the map to a new SSLTrustManager, installs its socket factory and
 * clears the map. During a handshake the trust manager finds the rule by CN, optionally runs the
 * platform's chain validation, then compares the leaf key's encoded bytes with the pinned keys,
 * caching chains that pass.
 */
package jp.co.cyvitec.plugin;

import android.annotation.SuppressLint;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import jp.co.cyvitec.plugin.util.Base64;
import jp.co.cyvitec.plugin.util.LogMng;

public class WebAccess
{
	/**
	 * Key of the fallback rule used when no CN-specific rule matches.
	 */
	static final String defaultHostName = "*";
	/**
	 * Pending rules keyed by CN; emptied by initialize and by setupFix once copied.
	 */
	static Map<String, SSLParam> mParamMap = new HashMap<String, WebAccess.SSLParam>();
	/**
	 * Staging list for the start/add/fix sequence, reused across hosts, so start must run before
	 * adding keys for a new host.
	 */
	static ArrayList<byte[]> mSSLPublicKeyList = new ArrayList<byte[]>(); 
	
	public static void initialize()
	{
		mParamMap.clear();
	}
	
	/**
	 * 自己申請のSSL認証をチェックする。
	 * @param hostName
	 * @param publicKey
	 * @param skipTLS TLSのチェックを行わない場合true
	 */
	public static void addVerifySSL(String hostName, byte[] publicKey, boolean skipTLS)
	{
		// A null or empty key stores a rule without a key list, which skips key comparison for
		// that host; registering the same host again replaces its rule.
		if (publicKey == null || publicKey.length == 0)
			mParamMap.put(hostName, new SSLParam(null, skipTLS));
		else {
			// Wraps the single key in a one-element array so it has the same form as the multi-key
			// path.
			byte[][] publicKeyList = {publicKey};
			mParamMap.put(hostName, new SSLParam(publicKeyList, skipTLS));
		}
	}
	
	/**
	 * 追加方式 Start
	 */
	public static void addVerifySSLKey_start()
	{
		mSSLPublicKeyList.clear();
	}
	
	/**
	 * 追加方式add
	 * @param publicKey
	 */
	public static void addVerifySSLKey_add(byte[] publicKey)
	{
		// The array reference is kept as given, so later changes to it show up in the rule.
		mSSLPublicKeyList.add(publicKey);
	}
	
	/**
	 * 追加方式
	 * @param hostName
	 */
	public static void addVerifySSLKey_fix(String hostName, boolean skipTLS)
	{
		// The staging list is not cleared here, so a second fix without start reuses the same
		// keys; with zero keys the array is empty and key comparison is skipped, as with null.
		int size = mSSLPublicKeyList.size();
		byte[][] pbkList = new byte[size][];
		for (int nCnt = 0; nCnt < size; nCnt++)
			pbkList[nCnt] = mSSLPublicKeyList.get(nCnt);
		
		mParamMap.put(hostName, new SSLParam(pbkList, skipTLS));
	}
	
	/**
	 * パラメータ設定完了
	 */
	@SuppressLint("TrulyRandom")
	public static void setupFix()
	{
		// The default "*" rule has no keys and runs the platform chain validation, so hosts
		// without their own rule get only that check.
		if (mParamMap.containsKey(WebAccess.defaultHostName) == false)
			mParamMap.put(WebAccess.defaultHostName, new SSLParam(null, false));
		
		// The constructor copies the map, so clearing it below leaves the installed manager's
		// rules intact.
		TrustManager[] trustManagers = {new SSLTrustManager(mParamMap)};
        try {
        	SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, new SecureRandom());
            // Applies to every HttpsURLConnection created afterwards that uses the default
            // factory.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        }
        catch (Exception e) {
        	// On failure the previous default factory stays in place and only the debug log
        	// records it; the map is still cleared.
        	LogMng.logDebug(e.getMessage());
        }
        mParamMap.clear();
	}
	
	/**
	 * Returns null when the text does not parse as an X.509 certificate; the error reaches only
	 * the debug log.
	 */
	static protected PublicKey getRSAPublicKeyFromPEM(String pem) {

		InputStream bais = new ByteArrayInputStream(pem.getBytes());
 
		CertificateFactory cf;
		PublicKey publicKey = null;
		try {
			cf = CertificateFactory.getInstance("X.509");
			Certificate cert = cf.generateCertificate(bais);
			publicKey = cert.getPublicKey();
		} catch (CertificateException e) {
			LogMng.logDebug(e.getMessage());
		}
		return publicKey;
	}
	
	/**
	 * One host's rule: the accepted encoded public keys (null or empty means any key) and whether
	 * to skip the platform chain validation.
	 */
	static class SSLParam
	{
		public byte[][] mPublicKeyList = null;
		public boolean mSkipTLS = false;
		
		SSLParam(byte[][] publicKeyList, boolean skipTLS)
		{
			mPublicKeyList = publicKeyList;
			mSkipTLS = skipTLS;
		}
	}
	
	static class SSLTrustManager implements X509TrustManager {
		Map<String, SSLParam> mParamMap = null;
		/**
		 * Chains that passed every check, keyed by CN; a later identical chain for that CN returns
		 * early.
		 */
		Map<String, X509Certificate[]> mTrustedMap = null;
		
		SSLTrustManager(Map<String, SSLParam> paramMap)
		{
			mParamMap = new HashMap<String, SSLParam>(paramMap);
			mTrustedMap = new HashMap<String, X509Certificate[]>();
		}
		
		//	issuer
		public X509Certificate[] getAcceptedIssuers() {
		     return new X509Certificate[0];
		}
		
		//	client
		public void checkClientTrusted(X509Certificate[] certificatechain,
		                 String authType) throws CertificateException {
		}
		
		//	server
		public void checkServerTrusted(X509Certificate[] certificatechain,
		                 String authType) throws CertificateException {
		
			if (certificatechain == null) {
				LogMng.logDebug("X509Certificate array is null");
				throw new CertificateException("checkServerTrusted: X509Certificate array is null");
			}
			
			// Null or empty chains are rejected before element 0 is read.
			if (certificatechain.length <= 0) {
				LogMng.logDebug("X509Certificate is empty");
				throw new CertificateException("checkServerTrusted: X509Certificate is empty");
			}
		
			try {
				PublicKey pubkey = certificatechain[0].getPublicKey();
				if (pubkey == null) {
		            LogMng.logDebug("Can not get PublicKey: " +authType);
		            throw new CertificateException("Can not get PublicKey: " +authType);
					
		        }
				
				// Canonical form lowercases attribute names and values, so splitting on "cn="
				// finds the CN, for example "cn=api.example.com,o=x" gives "api.example.com", and
				// rule keys must be lower case to match.
				String cn = certificatechain[0].getSubjectX500Principal().getName("CANONICAL");
				String[] cns = cn.split("cn=");
				if (1 < cns.length)
					cn = cns[1].split(",")[0];
				else {
					throw new CertificateException("checkServerTrusted: Not found CN " + cn);
				}
				
				//	verify cache
				if (mTrustedMap.containsKey(cn)) {
					X509Certificate[] cacheChain = mTrustedMap.get(cn);
					// A hit needs the whole chain to be deeply equal; a different chain for a
					// known CN goes through the full check and replaces the entry on success.
					if (Arrays.deepEquals(certificatechain, cacheChain)) {
						LogMng.logDebug("Verify Cache OK " + cn);
						return;
					}
				}
				
				
				SSLParam sslParam;
				
				// An exact CN rule wins over "*"; since setupFix always supplies "*", the throw is
				// reached only by a manager built without it.
				if (mParamMap.containsKey(cn))
					sslParam = mParamMap.get(cn);
				else if (mParamMap.containsKey(WebAccess.defaultHostName)) {
					sslParam = mParamMap.get(WebAccess.defaultHostName);
				}
				else
					throw new CertificateException("checkServerTrusted: Not found CN " + cn);
				
				//	TLS check
				if (! sslParam.mSkipTLS) {
					try{
						TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance( "X509" );
				        // A null KeyStore loads the platform's default anchors, and each returned
				        // manager must accept the chain.
				        trustManagerFactory.init( (KeyStore)null );
				        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
				
				        for ( TrustManager tm : trustManagers )
				        {
				            X509TrustManager t = (X509TrustManager)tm;
				            t.checkServerTrusted(certificatechain, authType);
				        }
				    }catch (Exception e) {
				    	LogMng.logDebug(e.getMessage());
				        throw new CertificateException(e);
				    }
				}
				
				boolean verifyPublicKey = false;
				// Key checking runs only for a non-empty list, and one match among the pinned keys
				// suffices; pinned bytes must use the same encoding that getEncoded returns.
				if (sslParam.mPublicKeyList != null && 0 < sslParam.mPublicKeyList.length) {
					for( int nCnt = 0; nCnt < sslParam.mPublicKeyList.length; nCnt++) {
						if (Arrays.equals(pubkey.getEncoded(), sslParam.mPublicKeyList[nCnt])) {
							verifyPublicKey = true;
							LogMng.logDebug("Verify Index: " + nCnt);
							break;
						}
					}
					if (! verifyPublicKey) {
						// On a mismatch the server key and each expected key are logged in Base64
						// before rejecting.
						LogMng.logDebug("Expected public key (Server): " + Base64.encode(pubkey.getEncoded()) );
						for( int nCnt = 0; nCnt < sslParam.mPublicKeyList.length; nCnt++) {
							LogMng.logDebug("Expected public key (" + nCnt + "): " + Base64.encode(sslParam.mPublicKeyList[nCnt]) );
						}
						throw new CertificateException("checkServerTrusted: Expected public key");
					}
				}
			    else {
			    	LogMng.logDebug("Skip verify PublicKey " + cn);
			    }
					
				//	Cache regist
				mTrustedMap.put(cn, certificatechain);
				
				LogMng.logDebug("Verify OK " + cn);
		    }
		    catch (CertificateException e) {
		        // Certificate errors pass through unchanged; any other exception is wrapped below.
		        throw e;
		    }
			catch (Exception e) {
		        LogMng.logDebug(e.getMessage());
		        throw new CertificateException(e);
		    }
		}
	}
}
