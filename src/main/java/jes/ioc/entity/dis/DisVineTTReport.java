/*
 * A plain mutable bean carrying ssId, busType, ttId and reportId as Strings. Each getter returns
 * what its setter stored, or null if it was never set, and no value is checked.
 */
package jes.ioc.entity.dis;

public class DisVineTTReport {
    private String ssId;
    private String busType;
    private String ttId;
    private String reportId;

    public String getSsId() {
        return ssId;
    }

    public void setSsId(String ssId) {
        this.ssId = ssId;
    }

    public String getBusType() {
        return busType;
    }

    public void setBusType(String busType) {
        this.busType = busType;
    }

    public String getTtId() {
        return ttId;
    }

    public void setTtId(String ttId) {
        this.ttId = ttId;
    }

    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }
}
