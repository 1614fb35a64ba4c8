// Stand-in for the crypto library's utilities: CAdES signatures and their time-stamps, by
// BouncyCastle's CMS and TSP classes; time-stamps come from the server at the profile's address.
package kz.gov.pki.provider.utils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.utils.model.SigningEntity;
import kz.gov.pki.provider.utils.model.TSAProfile;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

public class CMSUtil {

    /**
     * A SignedData with the signing-certificate-v2 attribute. With digested, the data is taken as
     * the message digest itself.
     */
    public static CMSSignedData createCAdES(SigningEntity entity, byte[] data, boolean encapsulate, boolean digested, Provider provider)
            throws ProviderUtilException {
        try {
            X509Certificate cert = entity.getChain()[0];
            String algorithm = entity.getKey().getAlgorithm();
            algorithm = "RSA".equals(algorithm) ? "SHA256withRSA" : algorithm;
            DigestCalculatorProvider digests = digested ? id -> new DigestCalculator() {
                public AlgorithmIdentifier getAlgorithmIdentifier() {
                    return id;
                }

                public OutputStream getOutputStream() {
                    return OutputStream.nullOutputStream();
                }

                public byte[] getDigest() {
                    return data;
                }
            } : new JcaDigestCalculatorProviderBuilder().setProvider(provider).build();
            ESSCertIDv2 certId = new ESSCertIDv2(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()));
            AttributeTable attributes = new AttributeTable(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                    new DERSet(new SigningCertificateV2(certId))));
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(digests)
                    .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(attributes))
                    .build(new JcaContentSignerBuilder(algorithm).setProvider(provider).build(entity.getKey()), cert));
            generator.addCertificates(new JcaCertStore(Arrays.asList(entity.getChain())));
            return new CMSSignedData(generator.generate(new CMSProcessableByteArray(data), encapsulate));
        } catch (Exception e) {
            throw new ProviderUtilException(ProviderUtilException.Code.SIGNATURE_CREATION_FAILURE, e.getMessage(), e);
        }
    }

    /**
     * Adds to the first signer a time-stamp token over its signature value, as the
     * signature-time-stamp attribute.
     */
    public static CMSSignedData applyCAdEST(CMSSignedData cms, SigningEntity entity, TSAProfile tsaProfile, Provider provider)
            throws ProviderUtilException {
        try {
            SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
            TimeStampRequestGenerator requestGenerator = new TimeStampRequestGenerator();
            requestGenerator.setCertReq(true);
            TimeStampRequest request = requestGenerator.generate(TSPAlgorithms.SHA256,
                    MessageDigest.getInstance("SHA-256").digest(signer.getSignature()));
            HttpURLConnection connection = (HttpURLConnection) new URL(tsaProfile.getUrl()).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/timestamp-query");
            connection.getOutputStream().write(request.getEncoded());
            TimeStampResponse response = new TimeStampResponse(connection.getInputStream());
            response.validate(request);
            TimeStampToken token = response.getTimeStampToken();
            if (token == null) {
                throw new TSPException("Time-stamp refused: " + response.getStatusString());
            }
            AttributeTable unsigned = new AttributeTable(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                    new DERSet(token.toCMSSignedData().toASN1Structure())));
            signer = SignerInformation.replaceUnsignedAttributes(signer, unsigned);
            return new CMSSignedData(CMSSignedData.replaceSigners(cms, new SignerInformationStore(signer)));
        } catch (Exception e) {
            throw new ProviderUtilException(ProviderUtilException.Code.TSP_FAILURE, e.getMessage(), e);
        }
    }
}
