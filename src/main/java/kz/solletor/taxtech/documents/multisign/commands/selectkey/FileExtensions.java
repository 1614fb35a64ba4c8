/*
 * Filter presets pairing a label with glob patterns; ALL passes no patterns, so its exts array is
 * empty.
 */
package kz.solletor.taxtech.documents.multisign.commands.selectkey;

public enum FileExtensions {

    ALL("All files"),
    PKCS12("Keystore files (*.p12, *.pfx, *.jks)", "*.p12", "*.pfx", "*.jks"),
    CERTIFICATES("Certificates (*.crt, *.cer)", "*.crt", "*.cer"),
    CMS("CMS files", "*.cms");

    private final String[] exts;
    private final String desc;

    public String[] getExts() {
        return exts;
    }

    public String getDesc() {
        return desc;
    }

    FileExtensions(String desc, String... exts) {
        this.exts = exts;
        this.desc = desc;
    }
}
