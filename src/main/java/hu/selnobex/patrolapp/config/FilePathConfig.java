/*
 * Holds the directory paths for logs and for each feature's photo, audio and video files. Each
 * path is built by appending a subpath to baseDir, so changing baseDir moves every directory.
 */
package hu.selnobex.patrolapp.config;

public class FilePathConfig {
    /**
     * The trailing slash lets subpaths be appended without a separator, so baseDir plus "logs"
     * gives "/patrol/logs".
     */
    public static final String baseDir = "/patrol/";
    public static final String logDir = baseDir+"logs";
    public static final String newIncidentPhotos = baseDir+"incidents/photos";
    public static final String newIncidentAudios = baseDir+"incidents/audios";
    public static final String newIncidentVideos = baseDir+"incidents/videos";
    public static final String skipCheckpointAudios = baseDir+"skipCheckpoint/audios";
    public static final String breakPatrolAudios = baseDir+"breakpatrol/audios";
    public static final String shiftChangePhotos = baseDir+"shiftChange/photos";
    public static final String shiftChangeAudios = baseDir+"shiftChange/audios";
    public static final String checkInPhotos = baseDir+"checkIn/photos";
    public static final String checkInAudios = baseDir+"checkIn/audios";
    public static final String patrolVisitPhotos = baseDir+"patrolVisit";
    public static final String customPatrolPhotos = baseDir+"customPatrol";

}
