/*
 * Update payload read from the API: the offered version string, the installer link, and a force
 * flag kept as a string rather than a number or boolean.
 */
package galtezo.com.bean;

/**
 * 版本更新信息
 */
public class UpdateAppBean {
    //版本号
    private String version;
    //安装包下载地址
    private String link;
    //是否强制更新 1:强制
    private String is_force;

    public String getVersion() {
        return version;
    }

    public String getLink() {
        return link;
    }

    public String getIs_force() {
        return is_force;
    }
}
