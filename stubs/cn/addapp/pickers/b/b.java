// Stand-in for the addapp pickers library (cn.addapp.pickers, not served): the address picked listener.
package cn.addapp.pickers.b;

import cn.addapp.pickers.entity.City;
import cn.addapp.pickers.entity.County;
import cn.addapp.pickers.entity.Province;

public interface b {
    void a(Province province, City city, County county);
}
