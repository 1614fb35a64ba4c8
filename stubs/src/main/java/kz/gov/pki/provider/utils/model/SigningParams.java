// Stand-in for the crypto library's utilities: how to sign, one kind for each format.
package kz.gov.pki.provider.utils.model;

public interface SigningParams {
}
