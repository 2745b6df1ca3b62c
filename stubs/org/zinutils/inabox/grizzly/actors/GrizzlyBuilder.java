// Stand-in for the maker's inabox GrizzlyBuilder: the TLS configurations of Grizzly servers
package org.zinutils.inabox.grizzly.actors;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.glassfish.grizzly.ssl.SSLContextConfigurator;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;

public class GrizzlyBuilder {
	/** TLS with a self-signed certificate for localhost, made now */
	public static SSLEngineConfigurator selfServingSSL() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		X500Name me = new X500Name("CN=localhost");
		long now = System.currentTimeMillis();
		AlgorithmIdentifier alg = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
		V3TBSCertificateGenerator gen = new V3TBSCertificateGenerator();
		gen.setSerialNumber(new ASN1Integer(BigInteger.valueOf(now)));
		gen.setIssuer(me);
		gen.setSubject(me);
		gen.setStartDate(new Time(new Date(now - 60000)));
		gen.setEndDate(new Time(new Date(now + 365L*24*3600*1000)));
		gen.setSignature(alg);
		gen.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(kp.getPublic().getEncoded()));
		TBSCertificate tbs = gen.generateTBSCertificate();
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initSign(kp.getPrivate());
		sig.update(tbs.getEncoded("DER"));
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(tbs);
		v.add(alg);
		v.add(new DERBitString(sig.sign()));
		Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(new DERSequence(v).getEncoded("DER")));
		char[] pw = "selfserved".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("server", kp.getPrivate(), pw, new Certificate[] { cert });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext cxt = SSLContext.getInstance("TLS");
		cxt.init(kmf.getKeyManagers(), null, null);
		return new SSLEngineConfigurator(cxt, false, false, false);
	}

	/** TLS with the key and certificate of the keystore file */
	public static SSLEngineConfigurator initializeSSL(String keystore, String password) {
		SSLContextConfigurator scc = new SSLContextConfigurator();
		scc.setKeyStoreFile(keystore);
		scc.setKeyStorePass(password);
		return new SSLEngineConfigurator(scc.createSSLContext(true), false, false, false);
	}
}
