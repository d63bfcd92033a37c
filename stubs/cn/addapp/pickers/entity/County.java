// Stand-in for the addapp pickers library (cn.addapp.pickers, not served): an area of the picker data.
package cn.addapp.pickers.entity;

public class County {
    private String areaId;
    private String areaName;

    public String getAreaId() { return areaId; }

    public void setAreaId(String areaId) { this.areaId = areaId; }

    public String getAreaName() { return areaName; }

    public void setAreaName(String areaName) { this.areaName = areaName; }
}
