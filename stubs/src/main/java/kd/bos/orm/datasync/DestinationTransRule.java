// Stand-in for the platform's destination rule: where and how an entity's changes are synced.
package kd.bos.orm.datasync;

import java.io.Serializable;
import java.util.Objects;

public class DestinationTransRule implements Serializable {

    private static final long serialVersionUID = 1L;

    private DestinationType type;
    private String region;
    private String mappingrule;
    private String businessType;

    public DestinationType getType() {
        return type;
    }

    public void setType(DestinationType type) {
        this.type = type;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getMappingrule() {
        return mappingrule;
    }

    public void setMappingrule(String mappingrule) {
        this.mappingrule = mappingrule;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DestinationTransRule)) {
            return false;
        }
        DestinationTransRule r = (DestinationTransRule) o;
        return type == r.type && Objects.equals(region, r.region)
                && Objects.equals(mappingrule, r.mappingrule) && Objects.equals(businessType, r.businessType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, region, mappingrule, businessType);
    }

    @Override
    public String toString() {
        return "DestinationTransRule[type=" + type + ", region=" + region + ", mappingrule=" + mappingrule
                + ", businessType=" + businessType + "]";
    }
}
