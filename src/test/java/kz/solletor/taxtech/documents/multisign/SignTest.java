/*
 * Signs through the module with the good key, selected once for the class, and checks each format
 * with independent verifiers: the JDK's XML signature and Signature APIs and BouncyCastle's CMS
 * and time-stamp classes. The last test swaps the key held in SelectedKeyHolder and puts it back,
 * because the other tests here need the good key to stay selected.
 */
package kz.solletor.taxtech.documents.multisign;

import static java.nio.charset.StandardCharsets.UTF_8;
import static kz.solletor.taxtech.documents.multisign.TestHost.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import com.sun.net.httpserver.HttpServer;

import kz.solletor.taxtech.documents.multisign.commands.selectkey.SelectKeyRequest;
import kz.solletor.taxtech.documents.multisign.commands.selectkey.ViewableCert;

import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.io.pem.PemReader;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import stubs.host.TsaServer;

class SignTest {
    static final byte[] DATA = "data".getBytes(UTF_8);

    @BeforeAll
    static void select() throws Exception {
        module();
        // Opens both dialogs, so it needs the JavaFX runtime that TestHost starts; every test
        // below signs for ORIGIN with this key.
        selectKey("good");
    }

    static JSONObject sign(String origin, String format, Object data, JSONObject signingParams) {
        return call(origin, "sign", new JSONObject().put("format", format).put("data", data).put("signingParams", signingParams));
    }

    @Test
    void xmlSignsEachDocumentInOrder() throws Exception {
        JSONArray signed = sign(ORIGIN, "xml", new JSONArray().put("<a>1</a>").put("<b>2</b>"), new JSONObject()).getJSONArray("result");
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // The Signature lookup and its unmarshalling work by namespace, which a parser that is not
        // namespace aware would not record.
        factory.setNamespaceAware(true);
        for (int i = 0; i < 2; i++) {
            Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(signed.getString(i))));
            // Results keep the request order, each document still rooted at its own element with
            // its signature inside.
            assertEquals(i == 0 ? "a" : "b", document.getDocumentElement().getTagName());
            DOMValidateContext context = new DOMValidateContext(users.get("good").getPublicKey(),
                    document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
            assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
        }
    }

    @Test
    void rawSignatureVerifies() throws Exception {
        for (boolean decode : new boolean[]{false, true}) {
            // With decode false the text is signed as its UTF-8 bytes, with decode true the Base64
            // is decoded first, so both runs sign the same four bytes.
            String data = decode ? Base64.getEncoder().encodeToString(DATA) : "data";
            String result = sign(ORIGIN, "raw", data, new JSONObject().put("decode", decode)).getString("result");
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(users.get("good"));
            verifier.update(DATA);
            assertTrue(verifier.verify(Base64.getDecoder().decode(result)));
        }
    }

    static CMSSignedData cms(JSONObject response) throws Exception {
        // The result is PEM text; only its first block is read and its body parsed as CMS.
        return new CMSSignedData(new PemReader(new StringReader(response.getString("result"))).readPemObject().getContent());
    }

    static SignerInformation verify(CMSSignedData cms) throws Exception {
        SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(users.get("good"))));
        // The signing-certificate-v2 attribute binds a hash of the signer's certificate into the
        // signed attributes.
        assertNotNull(signer.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_signingCertificateV2));
        return signer;
    }

    @Test
    void cmsAttachedDetachedAndOverADigest() throws Exception {
        CMSSignedData attached = cms(sign(ORIGIN, "cms", "data", new JSONObject()));
        assertArrayEquals(DATA, (byte[]) attached.getSignedContent().getContent());
        verify(attached);
        CMSSignedData detached = cms(sign(ORIGIN, "cms", "data", new JSONObject().put("encapsulate", false)));
        assertNull(detached.getSignedContent());
        // A detached CMS holds no content, so it verifies only once the original bytes are
        // supplied beside it.
        verify(new CMSSignedData(new CMSProcessableByteArray(DATA), detached.getEncoded()));
        // The data is SHA-256 of DATA in Base64, decoded and signed as a ready digest; it verifies
        // against DATA because its message digest attribute equals what BouncyCastle recomputes
        // from DATA.
        String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(DATA));
        JSONObject overDigest = new JSONObject().put("decode", true).put("digested", true).put("encapsulate", false);
        verify(new CMSSignedData(new CMSProcessableByteArray(DATA), cms(sign(ORIGIN, "cms", digest, overDigest)).getEncoded()));
    }

    @Test
    void cmsWithTimeStamp() throws Exception {
        HttpServer tsa = TsaServer.start(0);
        // Port 0 lets the system choose the TSA's port, which the URL property then names.
        System.setProperty("kalkan.tsa.url", "http://127.0.0.1:" + tsa.getAddress().getPort());
        JSONObject withTsp = new JSONObject().put("tsaProfile", new JSONObject().put("withTsp", true));
        SignerInformation signer = verify(cms(sign(ORIGIN, "cms", "data", withTsp)));
        TimeStampToken token = new TimeStampToken(ContentInfo.getInstance(signer.getUnsignedAttributes()
                .get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken).getAttrValues().getObjectAt(0)));
        // A signature time stamp covers the signature value, so the token's imprint is that
        // value's SHA-256.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(signer.getSignature()), token.getTimeStampInfo().getMessageImprintDigest());
        tsa.stop(0);
        // With the TSA stopped, the same request must fail as TSP_FAILURE.
        assertEquals("TSP_FAILURE", sign(ORIGIN, "cms", "data", withTsp).getString("code"));
    }

    @Test
    void signingErrors() {
        assertEquals("KEY_NOT_SELECTED", sign("https://b.kz", "raw", "data", new JSONObject()).getString("code"));
        assertEquals("INVALID_SIGNING_PARAMS", sign(ORIGIN, "pdf", "data", new JSONObject()).getString("code"));
        SelectedKeyHolder holder = SelectedKeyHolder.getInstance();
        SelectKeyRequest selected = holder.getSelectKeyRequest();
        ViewableCert cert = holder.getViewableCert();
        // Keeps the request and its origin but swaps in the expired certificate, so expiry is
        // checked again at signing and not only at selection.
        holder.setData(selected, ViewableCert.builder().certificate(users.get("expired")).alias("expired").build());
        assertEquals("CERTIFICATE_EXPIRED", sign(ORIGIN, "raw", "data", new JSONObject()).getString("code"));
        call(ORIGIN, "reset", new JSONObject());
        assertEquals("KEY_NOT_SELECTED", sign(ORIGIN, "raw", "data", new JSONObject()).getString("code"));
        // Restores the saved selection, since the holder is one instance shared with the other
        // tests.
        holder.setData(selected, cert);
    }
}
