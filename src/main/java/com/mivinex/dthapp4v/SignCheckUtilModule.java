/*
 * Lets JavaScript check which certificate signed the installed package. checkSign reads the first
 * signer certificate through PackageManager and hashes its encoded bytes with the digest named in
 * type. It formats the hash as colon-separated uppercase hex and resolves true only when that
 * string equals the stored fingerprint for the same digest. Any failure while reading or hashing
 * leaves the fingerprint empty, which never equals either constant, so checkSign resolves false
 * rather than rejecting.
 */
package com.mivinex.dthapp4v;

import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.text.TextUtils;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * @param 签名校验
 */
public class SignCheckUtilModule extends ReactContextBaseJavaModule {

    private String TAG = SignCheckUtilModule.class.getName();

    private ReactApplicationContext mContext = null;

    private String cer = null;

    /**
     * Digest algorithm name; check compares against sha1RealCer only when this is SHA1 and against
     * md5RealCer only when it is MD5, so any other value makes checkSign resolve false.
     */
    private String type = "SHA1";
    /**
     * Expected fingerprints, written in exactly the format byte2HexFormatted produces: uppercase
     * hex pairs joined by colons.
     */
    private String sha1RealCer = "9D:EF:55:F6:D8:FC:36:85:E0:94:48:C6:93:F5:66:67:B8:11:53:28";
    private String md5RealCer = "50:A6:B1:27:B5:26:EC:72:8F:E1:07:C2:91:14:A0:67";

    public SignCheckUtilModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
    }

    private String getCertificateSHA1Fingerprint() {
        PackageManager pm = mContext.getPackageManager();
        String packageName = mContext.getPackageName();
        int flags = PackageManager.GET_SIGNATURES;
        String fingerprintValue = "";
        try {
            // From API 29 (above P) the signing-certificate API is used, and on P and below the
            // older signatures field; in both cases only the first signer is read.
            Signature[] signatures = Build.VERSION.SDK_INT > Build.VERSION_CODES.P ? mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.getApkContentsSigners() : pm.getPackageInfo(packageName, flags).signatures;
            byte[] cert = signatures[0].toByteArray();
            InputStream input = new ByteArrayInputStream(cert);
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            X509Certificate c = (X509Certificate) cf.generateCertificate(input);
            MessageDigest md = MessageDigest.getInstance(type);
            // Despite the variable name, this is the digest of the whole encoded certificate, not
            // of its public key.
            byte[] publicKey = md.digest(c.getEncoded());
            fingerprintValue = byte2HexFormatted(publicKey);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fingerprintValue.trim();
    }

    private String byte2HexFormatted(byte[] arr) {
        StringBuilder str = new StringBuilder(arr.length * 2);
        for (int i = 0; i < arr.length; i++) {
            // toHexString sign-extends negative bytes, so (byte)0xAB gives ffffffab and only its
            // last two characters are kept, while 0x0A gives a and is padded to 0a.
            String h = Integer.toHexString(arr[i]);
            int len = h.length();
            if (len == 1) h = "0" + h;
            if (len > 2) h = h.substring(len - 2, len);
            str.append(h.toUpperCase());
            // Colons go only between bytes, so a 20-byte SHA1 digest yields 20 pairs and 19
            // colons.
            if (i < (arr.length - 1)) str.append(':');
        }
        return str.toString();
    }

    private boolean check() {
        if (sha1RealCer != null || md5RealCer != null) {
            // Recomputed on every call, and the latest result is kept in cer.
            cer = getCertificateSHA1Fingerprint();
            if (TextUtils.equals(type, "SHA1") && cer.equals(sha1RealCer) ||
                    TextUtils.equals(type, "MD5") && cer.equals(md5RealCer)) {
                return true;
            }
        }
        return false;
    }

    @ReactMethod
    public void checkSign(Promise promise){
        if(check())
        {
            promise.resolve(true);
        }
        else
        {
            promise.resolve(false);
        }
    }
    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.SignCheckUtil.
        return "SignCheckUtil";
    }
}
