/*
 * Response describing a certificate subject: it keeps the subject DN and uses regular expressions
 * to pull out a 12-digit IIN and BIN, leaving each null when absent.
 */
package kz.solletor.taxtech.documents.multisign.commands;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SelectKeyResponse extends BaseResponce{

    /**
     * A DN containing SERIALNUMBER=IIN123456789012 gives 123456789012. With fewer than twelve
     * digits there is no match, and with more, only the first twelve are kept.
     */
    private final static Pattern iinPattern = Pattern.compile(".*SERIALNUMBER=IIN(\\d{12}).*");
    private final static Pattern binPattern = Pattern.compile(".*OU=BIN(\\d{12}).*");

    private final String subjectDN;
    private final String iin;
    private final String bin;

    public SelectKeyResponse(String subjectDN) {
        this.subjectDN = subjectDN;
        Matcher iinmatcher = iinPattern.matcher(subjectDN);
        if(iinmatcher.find()) {
            iin = iinmatcher.group(1);
        } else {
            iin = null;
        }
        Matcher binmatcher = binPattern.matcher(subjectDN);
        if(binmatcher.find()) {
            bin = binmatcher.group(1);
        } else {
            bin = null;
        }
    }

    public String getSubjectDN() {
        return subjectDN;
    }

    public String getIin() {
        return iin;
    }

    public String getBin() {
        return bin;
    }
}
