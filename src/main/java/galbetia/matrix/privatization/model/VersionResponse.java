/*
 * Reply from the version service with the upgrade task, a status code, the current and target
 * versions, and the files, each described by a FileInfo.
 */
package galbetia.matrix.privatization.model;

/**
 * 查询版本服务的响应信息
 */
public class VersionResponse {

    public static final int STATUS_TO_DOWNLOAD = 0;

    public static final int STATUS_DOWNLOADED = 1;

    public static final int STATUS_UPGRADED = 2;

    public int taskId;

    /**
     * 0：待下载  1：已经下载  2：已经升级完成
     */
    public int status;

    public String currentVersion;

    public String targetVersion;

    /**
     * 表示是否存在升级信息,1表示有升级
     */
    private int update;

    /**
     * 文件信息
     */
    public FileInfo[] files;

    /**
     * Only an update value of exactly 1 counts; 0 or any other number means there is no upgrade.
     */
    public boolean hasUpgrade() {
        return update == 1;
    }

    public static class FileInfo {

        public int type;

        public String name;

        public String downloadUrl;

        public int checksum;

    }
}
