// Stand-in for the addapp pickers library (cn.addapp.pickers, not served): an area of the picker data.
package cn.addapp.pickers.entity;

import java.util.ArrayList;
import java.util.List;

public class Province {
    private String areaId;
    private String areaName;
    private List<City> cities = new ArrayList<>();

    public String getAreaId() { return areaId; }

    public void setAreaId(String areaId) { this.areaId = areaId; }

    public String getAreaName() { return areaName; }

    public void setAreaName(String areaName) { this.areaName = areaName; }

    public List<City> getCities() { return cities; }

    public void setCities(List<City> cities) { this.cities = cities; }
}
