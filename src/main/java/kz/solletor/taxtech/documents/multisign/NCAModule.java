/*
 * Dispatches JSON requests to command objects keyed by the request's method name and returns each
 * result as JSON. process parses the request and headers and cuts the origin down to scheme and
 * authority. It then runs the matching command and turns any exception into a response with a code
 * and message, logging it through LoggerHolder.
 */
package kz.solletor.taxtech.documents.multisign;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kz.solletor.taxtech.documents.multisign.commands.ACommand;
import kz.solletor.taxtech.documents.multisign.commands.BaseResponce;
import kz.solletor.taxtech.documents.multisign.commands.CommonException;
import kz.solletor.taxtech.documents.multisign.commands.reset.ResetCommand;
import kz.solletor.taxtech.documents.multisign.commands.selectedkeyinfo.SelectedKeyInfoCommand;
import kz.solletor.taxtech.documents.multisign.commands.selectkey.SelectKeyCommand;
import kz.solletor.taxtech.documents.multisign.commands.sign.SignCommand;
import kz.solletor.taxtech.documents.multisign.commands.versiongetter.VersionGetter;
import kz.gov.pki.osgi.layer.api.ModuleService;

import org.json.JSONObject;
import org.osgi.service.log.LogService;

public class NCAModule implements ModuleService {

    /**
     * Keys are each command's COMMAND constant; the map is filled once in the constructor and only
     * read afterwards.
     */
    private final Map<String, ACommand<? extends BaseResponce>> commands = new HashMap<>();

    public NCAModule() {
        commands.put(VersionGetter.COMMAND, new VersionGetter());
        commands.put(SelectKeyCommand.COMMAND, new SelectKeyCommand());
        commands.put(SignCommand.COMMAND, new SignCommand());
        commands.put(SelectedKeyInfoCommand.COMMAND, new SelectedKeyInfoCommand());
        commands.put(ResetCommand.COMMAND, new ResetCommand());
    }

    public String process(String commandJson, String headersJson) {
        JSONObject command = new JSONObject(commandJson);
        String cmd = command.getString("method");
        JSONObject headers = new JSONObject(headersJson);
        String origin = headers.optString("origin", "UNDEFINED");
        Pattern pattern = Pattern.compile("(https?:\\/\\/[^\\/]*)\\/*.*");
        Matcher matcher = pattern.matcher(origin);
        if (matcher.find()) {
            origin = matcher.group(1);
        } else {
            origin = "UNDEFINED";
        }
        BaseResponce responce;
        try {
            // An unknown method name gives a null lookup and a NullPointerException, which the
            // generic branch reports as TECH_ERROR.
            responce = commands.get(cmd).doCommand(command, origin);
        } catch (CommonException e) {
            LoggerHolder.getInstance().getLogService().log(LogService.LOG_ERROR, "Error", e);
            responce = new BaseResponce(e.getCode(), e.getMessage());
        } catch (Exception e) {
            LoggerHolder.getInstance().getLogService().log(LogService.LOG_ERROR, "Error", e);
            responce = new BaseResponce("TECH_ERROR", e.getMessage());
        }
        // JSONObject.wrap turns the response bean's getters into JSON fields, so getter names
        // decide the field names clients receive.
        return JSONObject.wrap(responce).toString();
    }
}
