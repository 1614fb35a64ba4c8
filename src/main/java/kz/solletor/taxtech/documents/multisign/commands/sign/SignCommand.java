/*
 * Handles the "sign" command for the caller whose origin chose the current key, using the
 * selection held in the shared SelectedKeyHolder, so a key-selection step for the same origin must
 * run first. doCommand checks that selection and the certificate's validity dates. It then turns
 * the JSON args into XML, raw or CMS signing parameters and collects the data strings. sign loads
 * the private key from the selected key store and produces the matching output. Library and
 * key-store errors come back as CommonException.
 */
package kz.solletor.taxtech.documents.multisign.commands.sign;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import kz.solletor.taxtech.documents.multisign.KalkanProvHolder;
import kz.solletor.taxtech.documents.multisign.SelectedKeyHolder;
import kz.solletor.taxtech.documents.multisign.commands.ACommand;
import kz.solletor.taxtech.documents.multisign.commands.BasicsFailure;
import kz.solletor.taxtech.documents.multisign.commands.CommonException;
import kz.solletor.taxtech.documents.multisign.commands.selectkey.SelectKeyRequest;
import kz.solletor.taxtech.documents.multisign.commands.selectkey.SigningResponse;
import kz.solletor.taxtech.documents.multisign.commands.selectkey.ViewableCert;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.pki.kalkan.openssl.PEMWriter;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.utils.CMSUtil;
import kz.gov.pki.provider.utils.KeyStoreUtil;
import kz.gov.pki.provider.utils.XMLUtil;
import kz.gov.pki.provider.utils.model.CmsSigningParams;
import kz.gov.pki.provider.utils.model.RawSigningParams;
import kz.gov.pki.provider.utils.model.SigningEntity;
import kz.gov.pki.provider.utils.model.SigningParams;
import kz.gov.pki.provider.utils.model.TSAProfile;
import kz.gov.pki.provider.utils.model.XmlSigningParams;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignCommand extends ACommand<SigningResponse> {

    public static final String COMMAND = "sign";

    @Override
    public SigningResponse doCommand(JSONObject command, String fromUrl) throws CommonException {
        // Fails both when no certificate has been chosen and when a different origin chose it, so
        // one page cannot sign with a key another page selected.
        if (SelectedKeyHolder.getInstance().getViewableCert() == null
                || !fromUrl.equals(SelectedKeyHolder.getInstance().getSelectKeyRequest().getOrigin())) {
            throw new CommonException(BasicsFailure.KEY_NOT_SELECTED);
        }

        Date date = new Date();
        X509Certificate cert = SelectedKeyHolder.getInstance().getViewableCert().getCertificate();
        // Both an expired certificate and one not yet valid are reported as CERTIFICATE_EXPIRED.
        if (date.after(cert.getNotAfter()) || date.before(cert.getNotBefore())) {
            throw new CommonException(BasicsFailure.CERTIFICATE_EXPIRED);
        }

        JSONObject args = command.getJSONObject("args");
        String format = args.getString("format");
        JSONObject sp = args.optJSONObject("signingParams");
        // decode means the data is Base64 text to be decoded before signing. It defaults to false
        // when signingParams or the flag is absent, and the XML branch does not use it.
        boolean decode = sp != null ? sp.optBoolean("decode", false) : false;
        SigningParams signingParams;
        switch (format) {
            case "xml":
                signingParams = XmlSigningParams.builder().build();
                break;
            case "raw":
                signingParams = RawSigningParams.builder()
                        .decode(decode)
                        .build();
                break;
            case "cms":
                // CMS defaults: encapsulate true, digested false, and no timestamp. For example,
                // args {"format":"cms"} with no signingParams yield an encapsulated, non-digested
                // signature without a TSA stamp.
                boolean encapsulate = sp != null ? sp.optBoolean("encapsulate", true) : true;
                boolean digested = sp != null ? sp.optBoolean("digested", false) : false;
                JSONObject tp = sp != null ? sp.optJSONObject("tsaProfile") : null;
                boolean withTsp = tp != null ? tp.optBoolean("withTsp", false) : false;
                signingParams = CmsSigningParams.builder()
                        .decode(decode)
                        .encapsulate(encapsulate)
                        .digested(digested)
                        .tsaProfile(withTsp ? new TSAProfile() : null)
                        .build();
                break;
            default:
                throw new CommonException(BasicsFailure.INVALID_SIGNING_PARAMS);
        }

        String[] data;
        // "data" may be a JSON array or a single string. A single string is wrapped in a
        // one-element array, so sign always receives an array.
        JSONArray dataArray = args.optJSONArray("data");
        if (dataArray != null) {
            data = new String[dataArray.length()];
            for (int i = 0; i < dataArray.length(); i++) {
                data[i] = dataArray.getString(i);
            }
        } else {
            data = new String[]{args.getString("data")};
        }

        try {
            return sign(signingParams, data);
        } catch (ProviderUtilException pe) {
            // Provider errors keep their own code name and message as the failure code. All other
            // exceptions collapse into SIGNING_FAILURE with the original as cause.
            throw new CommonException(pe.getCode().name(), pe.getMessage(), pe);
        } catch (IOException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            throw new CommonException(BasicsFailure.SIGNING_FAILURE, e);
        } catch (Exception e) {
            throw new CommonException(BasicsFailure.SIGNING_FAILURE, e);
        }
    }

    private SigningResponse sign(SigningParams params, String[] data) throws CommonException,
            UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, ProviderUtilException, IOException {
        SelectKeyRequest selectKeyRequest = SelectedKeyHolder.getInstance().getSelectKeyRequest();
        ViewableCert viewableCert = SelectedKeyHolder.getInstance().getViewableCert();
        // The signing entity is loaded again on every call from the stored key store, alias and
        // password, so nothing from a previous signature is reused.
        SigningEntity signingEntity = KeyStoreUtil.getSigningEntity(selectKeyRequest.getKeyStore(), viewableCert.getAlias(), selectKeyRequest.getPassword());

        if (params instanceof CmsSigningParams) {
            CmsSigningParams cmsParams = (CmsSigningParams) params;
            // CMS and raw signing use only the first data element.
            byte[] dataIn = cmsParams.isDecode() ? Base64.getDecoder().decode(data[0]) : data[0].getBytes(StandardCharsets.UTF_8);
            CMSSignedData cms = CMSUtil.createCAdES(signingEntity, dataIn, cmsParams.isEncapsulate(), cmsParams.isDigested(), KalkanProvHolder.getInstance().getProvider());
            // The timestamp is applied to the already created CMS, so it must follow createCAdES.
            if (cmsParams.getTsaProfile() != null) {
                cms = CMSUtil.applyCAdEST(cms, signingEntity, cmsParams.getTsaProfile(), KalkanProvHolder.getInstance().getProvider());
            }
            StringWriter stringWriter = new StringWriter();
            // The PEM writer is flushed and closed before the buffer is read, so the returned
            // string holds the complete PEM block.
            try (PEMWriter writer = new PEMWriter(stringWriter)) {
                writer.writeObject(cms);
                writer.flush();
            }
            return new SigningResponse<>(stringWriter.toString());

        } else if (params instanceof XmlSigningParams) {
            // Each XML document is signed separately, and the results keep the input order.
            String[] signed = new String[data.length];
            for (int i = 0; i < data.length; i++) {
                signed[i] = XMLUtil.createXmlSignature(signingEntity, data[i], KalkanProvHolder.getInstance().getProvider());
            }

            return new SigningResponse<>(signed);
        } else if (params instanceof RawSigningParams) {
            RawSigningParams rawParams = (RawSigningParams) params;
            byte[] dataIn = rawParams.isDecode() ? Base64.getDecoder().decode(data[0]) : data[0].getBytes(StandardCharsets.UTF_8);
            String algorithm = signingEntity.getKey().getAlgorithm();
            // A plain "RSA" key algorithm is mapped to "SHA256withRSA"; any other algorithm name
            // is passed to Signature.getInstance unchanged.
            algorithm = "RSA".equals(algorithm) ? "SHA256withRSA" : algorithm;
            Signature signature = Signature.getInstance(algorithm, KalkanProvHolder.getInstance().getProvider());
            byte[] result = null;
            try {
                signature.initSign(signingEntity.getKey());
                signature.update(dataIn);
                result = signature.sign();
            } catch (InvalidKeyException | SignatureException e) {
                // Key or signature errors become SIGNING_FAILURE without the underlying cause
                // attached.
                throw new CommonException(BasicsFailure.SIGNING_FAILURE);
            }
            // The raw signature bytes are returned as Base64 text.
            return new SigningResponse<>(Base64.getEncoder().encodeToString(result));
        }
        // Reached only for a parameter type outside the three handled kinds; doCommand's switch
        // builds only those three.
        throw new CommonException(BasicsFailure.INVALID_SIGNING_PARAMS);
    }
}
