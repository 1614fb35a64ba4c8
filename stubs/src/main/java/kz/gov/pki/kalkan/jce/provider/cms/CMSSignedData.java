// Stand-in for the crypto library: a CMS SignedData, BouncyCastle's under this package.
package kz.gov.pki.kalkan.jce.provider.cms;

import org.bouncycastle.cms.CMSException;

public class CMSSignedData extends org.bouncycastle.cms.CMSSignedData {
    public CMSSignedData(org.bouncycastle.cms.CMSSignedData signedData) throws CMSException {
        super(signedData.toASN1Structure());
    }
}
