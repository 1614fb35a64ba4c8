// Stand-in for the crypto library: writes a CMS as one PEM block, by BouncyCastle's PemWriter.
package kz.gov.pki.kalkan.openssl;

import java.io.IOException;
import java.io.Writer;

import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

public class PEMWriter extends PemWriter {
    public PEMWriter(Writer out) {
        super(out);
    }

    public void writeObject(CMSSignedData cms) throws IOException {
        writeObject(new PemObject("CMS", cms.getEncoded()));
    }
}
