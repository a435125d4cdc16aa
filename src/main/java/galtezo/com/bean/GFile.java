/*
 * Plain record of one downloaded file, stored by GFileDao in the GFILE table: a nullable Long key,
 * the file name, the download URL and the local path.
 */
package galtezo.com.bean;

public class GFile {
    //id
    private Long _id;
    //文件名
    private String fileName;
    //下载地址
    private String downloadUrl;
    //本地路径
    private String fileUri;

    public GFile() {
    }

    /**
     * The caller picks the id here; passing null leaves the key to SQLite on insert.
     */
    public GFile(Long _id, String fileName, String downloadUrl, String fileUri) {
        this._id = _id;
        this.fileName = fileName;
        this.downloadUrl = downloadUrl;
        this.fileUri = fileUri;
    }

    public Long get_id() {
        return _id;
    }

    /**
     * GFileDao calls this after an insert to store the row id SQLite assigned, so a saved object
     * carries its key.
     */
    public void set_id(Long _id) {
        this._id = _id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getFileUri() {
        return fileUri;
    }

    public void setFileUri(String fileUri) {
        this.fileUri = fileUri;
    }
}
