// Stand-in for the crypto library: a card in a reader, of the storage type named by type.
package kz.gov.pki.kalkan.pcsc;

import lombok.Value;

@Value
public class Smartcard {
    String terminalName;
    String type;
}
