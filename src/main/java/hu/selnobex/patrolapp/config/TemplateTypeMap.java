/*
 * Translates the listed *_TEMPLATES keys into short codes through a static map filled once when
 * the class loads. get returns the code, or a string naming the unknown key.
 */
package hu.selnobex.patrolapp.config;

import java.util.HashMap;

public class TemplateTypeMap {

    private static final HashMap<String, String> templateTypeMap;

    static {
        templateTypeMap = new HashMap<>();
        templateTypeMap.put("CHECKPOINT_VISITED_TEMPLATES", "chk_vstd");
        templateTypeMap.put("SKIPCP_TEMPLATES", "skip_cp");
        templateTypeMap.put("BREAK_PATROL_TEMPLATES", "brk_ptrl");
        templateTypeMap.put("CUSTOM_PATROL_CHECKPOINT_VISITED_TEMPLATES", "cus_chk_vstd");
        templateTypeMap.put("INCIDENT_TITLE_TEMPLATES", "inc_ttl");
        templateTypeMap.put("INCIDENT_PLACE_TEMPLATES", "inc_plc");
        templateTypeMap.put("INCIDENT_DESCRIPTION_TEMPLATES", "inc_dsc");
        templateTypeMap.put("SHIFTCHANGE_TEMPLATES", "shft_chg");
        templateTypeMap.put("CHECKIN_TEMPLATES", "checkin");
    }

    public String get(String k) {
        // An unknown key takes the fallback, so get("FOO") returns "MISSING KEY: FOO" and callers
        // never receive null.
        if (templateTypeMap.get(k) != null) {
            return templateTypeMap.get(k);
        } else {
            return "MISSING KEY: " + k;
        }
    }


}
