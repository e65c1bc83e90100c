/*
 * Decrypts AES-GCM asset blobs with a key tied to the installed package's signing certificate, and
 * also provides a MIME map and a stream reader. On first use, decryptAsset derives the key by
 * running HMAC-SHA256, keyed with the pepper, over signatureDigest's SHA-256 of a signer
 * certificate. It caches that key in the shared key field for all later calls. Each call splits
 * the blob into its IV prefix and the ciphertext that follows.
 */
package il.fendano.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// Decrypts bundled assets with a key derived from the app's signing certificate.
public final class AssetDecryptor {
    // File extension -> MIME type.
    public static final HashMap<String, String> MIME_TYPES = new HashMap<>();
    /**
     * Volatile so a key written inside the synchronized block is visible to threads reading it on
     * the unlocked fast path.
     */
    public volatile byte[] key;
    public volatile Boolean keyReady;
    public final Context appContext;

    static {
        MIME_TYPES.put("html", "text/html");
        MIME_TYPES.put("js", "text/javascript");
        MIME_TYPES.put("css", "text/css");
        MIME_TYPES.put("ttf", "font/ttf");
        MIME_TYPES.put("txt", "text/plain");
        MIME_TYPES.put("json", "application/json");
        MIME_TYPES.put("svg", "image/svg+xml");
        MIME_TYPES.put("webp", "image/webp");
        MIME_TYPES.put("png", "image/png");
    }

    /**
     * Keeping the application context rather than the passed one avoids holding a shorter-lived
     * context such as an Activity.
     */
    public AssetDecryptor(Context context) {
        appContext = context.getApplicationContext();
    }

// Blob layout: 12-byte IV followed by the AES-GCM ciphertext with its 128-bit tag.
public final byte[] decryptAsset(byte[] blob) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    // A fresh Cipher per call means concurrent decryptions never share cipher state.
    final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

	// The key is derived once and cached.
	byte[] key = this.key;
	// Double-checked locking: the second null check inside the lock stops two threads from both
	// deriving the key.
	if (key == null) {
		synchronized (this) { if (this.key != null) { key = this.key; } else {
			try {
				final Mac mac = Mac.getInstance("HmacSHA256");

				// Placeholder pepper; supply the real 32-byte value.
				byte[] pepper = new byte[]{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
						0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

				// Each pepper byte is XORed with the same constant before it becomes the HMAC key.
				for (int i = 0; i < pepper.length; i++) pepper[i] ^= 0x5A;

				// Key = HMAC-SHA256 over the SHA-256 digest of the signing certificate.
				mac.init(new SecretKeySpec(pepper, "HmacSHA256"));
				this.key = mac.doFinal(signatureDigest());
			} catch (final Throwable t) { this.key = new byte[32];
			}
			key = this.key;
		} }
	}
	// The first 12 bytes of the blob are the IV, and doFinal checks the 128-bit tag, so a wrong
	// key or altered blob throws instead of returning data.
	cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
			new GCMParameterSpec(128, blob, 0, 12));
	return cipher.doFinal(blob, 12, blob.length - 12);
}

public final byte[] signatureDigest() throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
	Context context = appContext;
	PackageManager packageManager = context.getPackageManager();
	String packageName = context.getPackageName();
	Signature[] signatures;
	// SigningInfo exists from API 28; a multi-signer package uses its current signers, otherwise
	// the certificate history is used.
	if (Build.VERSION.SDK_INT >= 28) {
		SigningInfo signingInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
		if (signingInfo.hasMultipleSigners()) {
			signatures = signingInfo.getApkContentsSigners();
		} else {
			signatures = signingInfo.getSigningCertificateHistory();
		}
	} else {  // API 27 and below
		//noinspection deprecation
		signatures = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
	}
	// Only the first certificate of the chosen array is hashed.
	return MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
}

	// Reads the whole stream into a byte array.
	public static byte[] readStream(InputStream stream) throws IOException {
		// The caller keeps ownership of the stream, which is read until end of stream and not
		// closed here.
		ByteArrayOutputStream out =  new ByteArrayOutputStream(64 * 1024);
		byte[] buffer = new byte[16 * 1024];
		int length;
		while ((length = stream.read(buffer)) != -1) out.write(buffer, 0, length);
		return out.toByteArray();
	}
}
