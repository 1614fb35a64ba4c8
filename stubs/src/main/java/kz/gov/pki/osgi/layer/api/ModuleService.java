// Stand-in for the NCALayer host API: the service a module registers to answer a page's requests.
package kz.gov.pki.osgi.layer.api;

public interface ModuleService {
    String process(String commandJson, String headersJson);
}
