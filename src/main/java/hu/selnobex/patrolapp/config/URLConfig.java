package hu.selnobex.patrolapp.config;

public class URLConfig {

    /**
     * All endpoints share this host and port. The system property patrol.baseurl points them
     * elsewhere, for example at the stand-in server in stubs/.
     */
    private static final String BASEURL = System.getProperty("patrol.baseurl", "https://patrol.example:1446");
    public static final String login = BASEURL + "/login.php";
    public static final String logout = BASEURL + "/logout.php";
    public static final String getConf = BASEURL + "/getconf.php";
    public static final String renew = BASEURL + "/renew.php";
    /**
     * Entry creation and attachment upload go to the same script.
     */
    public static final String createPatrollogEntry = BASEURL + "/uploadpatrollog.php";
    public static final String uploadPatrollogAttachment = BASEURL + "/uploadpatrollog.php";
    public static final String creatIncident = BASEURL + "/uploadincident.php";
    public static final String getPatrolPlan = BASEURL + "/getpatrolplan.php";
    /**
     * Same script as creatIncident.
     */
    public static final String uploadIncidentAttachment = BASEURL + "/uploadincident.php";
    public static final String sendSOS = BASEURL + "/sendsos.php";
}
