// Stand-in for the crypto library's utilities: enveloped XML signatures, by the JDK's
// javax.xml.crypto.dsig, with the signer's certificate in the KeyInfo.
package kz.gov.pki.provider.utils;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.Provider;
import java.util.Collections;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.utils.model.SigningEntity;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XMLUtil {

    public static String createXmlSignature(SigningEntity entity, String xml, Provider provider) throws ProviderUtilException {
        try {
            DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
            documentFactory.setNamespaceAware(true);
            Document document = documentFactory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
            Reference reference = factory.newReference("", factory.newDigestMethod(DigestMethod.SHA256, null),
                    Collections.singletonList(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
            // The signature method is fixed at RSA-SHA256 whatever the key is, while the library's
            // XML signing also handles the national GOST keys.
            SignedInfo signedInfo = factory.newSignedInfo(
                    factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                    factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(reference));
            KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
            KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(
                    keyInfoFactory.newX509Data(Collections.singletonList(entity.getChain()[0]))));
            factory.newXMLSignature(signedInfo, keyInfo).sign(new DOMSignContext(entity.getKey(), document.getDocumentElement()));
            StringWriter out = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new ProviderUtilException(ProviderUtilException.Code.SIGNATURE_CREATION_FAILURE, e.getMessage(), e);
        }
    }
}
