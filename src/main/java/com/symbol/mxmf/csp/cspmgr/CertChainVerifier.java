/*
 * Checks that an installed package's first signing certificate was signed by the key of an X.509
 * certificate bundled as an app asset. verifyTrustChain reads and parses that asset through
 * readAsset, then asks findSignerCertificate for the certificate of the package named cspName, and
 * verifies one against the other. Both helpers reach the system through the Context given to the
 * constructor, so it must be non-null before any call. Every verification failure is logged and
 * turned into a false result rather than thrown.
 */
package com.symbol.mxmf.csp.cspmgr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import com.symbol.osx.proxyframework.ICertInstallerService;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class CertChainVerifier {
	Context context = null;
	private static String certAssetName = "AndroidPluginCSP.crt";
	private static String logTag = "MxCSPManagerService";
	private String certPath = "/etc/mx/cspmanager/cert";
	private static ICertInstallerService certInstaller = null;
	/**
	 * Matches cspName against the package name. Returns the first signer's certificate of that
	 * package if it has signatures. Returns null if nothing matches or the certificate fails to
	 * parse.
	 */
	private X509Certificate findSignerCertificate(String cspName) {
		// Signatures are requested with GET_SIGNATURES so that pi.signatures is filled for every
		// returned package.
		PackageManager pm = this.context.getPackageManager();
		X509Certificate signerCert = null;
		List<PackageInfo> pkgs = pm
				.getInstalledPackages(PackageManager.GET_SIGNATURES);
		// search for Signature
		for (PackageInfo pi : pkgs) {
			if (pi.packageName.equals(cspName)){
				Signature[] signer = pi.signatures;
				// A matching package with an empty signature array is passed over and the scan
				// goes on, so a later entry could still match.
				if (0 < signer.length) {
					byte[] signerCertBytes = signer[0].toByteArray();
					InputStream certStream = new ByteArrayInputStream(signerCertBytes);
					CertificateFactory cf;
					try {
						// A CertificateException here is swallowed, leaving signerCert null for
						// the caller.
						cf = CertificateFactory.getInstance("X509");
						signerCert = (X509Certificate) cf.generateCertificate(certStream);
					} catch (CertificateException e) {
					}
					
					// Stops at the matching package when it has signatures, even if parsing failed.
					break;
				}
			}
		}
		
		
		return signerCert;
	}
	
	private byte[] readAsset(String assetName) {
		InputStream certIs;
		byte[] bytesCert = null;
		try {
			certIs = this.context.getAssets().open(assetName);

			// The buffer is sized from available() and filled by a single read. If opening the
			// asset throws, the method returns null.
			bytesCert = new byte[certIs.available()];

			BufferedInputStream bisCert = new BufferedInputStream(certIs);
			bisCert.read(bytesCert, 0, bytesCert.length);
			bisCert.close();
		} catch (IOException e) {
		}
		return bytesCert;
	}
	/**
	 * Only stores the context; readAsset and findSignerCertificate both depend on it.
	 */
	protected CertChainVerifier(Context context) {
		this.certInstaller = null;
		this.context = context;
	}

	/**
	 * Returns true only when the bundled certificate parses and the package's signer certificate
	 * verifies against its public key; every caught failure sets ret to false.
	 */
	public boolean verifyTrustChain(String cspName) {
		boolean ret = true;
		byte[] bytesCert = readAsset(certAssetName);
		InputStream certIs = new ByteArrayInputStream(bytesCert);
		CertificateFactory cf = null;
		Certificate trustedCert = null;
		try {
			cf = CertificateFactory.getInstance("X.509");
		} catch (CertificateException ex) {
			ex.printStackTrace();
			ret = false;
		}
		try {
			trustedCert = cf.generateCertificate(certIs);
		} catch (CertificateException ex) {
			ex.printStackTrace();
			ret = false;
		}
		// The bundled certificate's public key is the key the package's signer certificate must
		// have been signed with.
		PublicKey publicKey = trustedCert.getPublicKey();
		
		
		// Null when no package matches. verify then throws, the generic Exception branch catches
		// it, and the result is false.
		Certificate signerCert = findSignerCertificate(cspName);
		try {
			Log.i(logTag, "### verify trust chain");
			// Returns normally when the signature matches; a mismatch throws SignatureException
			// and ret becomes false.
			signerCert.verify(publicKey);
	
		} catch (CertificateException e) {
			ret = false;
			Log.i(logTag, "### CertificateException verify trust chain" + e.getMessage());
		}catch (InvalidKeyException e) {
			ret = false;
			Log.i(logTag, "### InvalidKeyException verify trust chain" + e.getMessage());
		}catch (NoSuchAlgorithmException e) {
			ret = false;
			Log.i(logTag, "### NoSuchAlgorithmException verify trust chain" + e.getMessage());
		}catch (NoSuchProviderException e) {
			ret = false;
			Log.i(logTag, "### NoSuchProviderException verify trust chain" + e.getMessage());
		}catch (SignatureException e) {
			ret = false;
			Log.i(logTag, "### SignatureException verify trust chain" + e.getMessage());
		}catch (Exception e) {
			ret = false;
			Log.i(logTag, "### Exception verify trust chain" + e.getMessage());
		}
		// ret stays true only if none of the catch blocks above ran.
		return ret;
	}

}
