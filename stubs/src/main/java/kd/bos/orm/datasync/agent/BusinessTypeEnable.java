// Stand-in for the platform's business type switch: prop dts.businesstype.<type>.enable (default true).
package kd.bos.orm.datasync.agent;

public class BusinessTypeEnable {

    public static final BusinessTypeEnable instance = new BusinessTypeEnable();

    private BusinessTypeEnable() {
    }

    public boolean isBusinessTypeEnable(String type) {
        return Boolean.parseBoolean(System.getProperty("dts.businesstype." + type + ".enable", "true"));
    }
}
