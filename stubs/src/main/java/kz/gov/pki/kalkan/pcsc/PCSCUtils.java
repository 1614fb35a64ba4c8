// Stand-in for the crypto library's card reader access. Card readers are a device that is not
// rebuilt here: this stand-in always reports that none is connected.
package kz.gov.pki.kalkan.pcsc;

import java.util.ArrayList;
import java.util.List;

public class PCSCUtils {
    public static List<Smartcard> loadSlotList() {
        return new ArrayList<>();
    }
}
