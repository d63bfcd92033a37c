// Stand-in for the addapp pickers library (cn.addapp.pickers, not served): the address picker, as
// three list dialogs in turn (province, city, county); display options are accepted and ignored.
package cn.addapp.pickers.d;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

import cn.addapp.pickers.b.b;
import cn.addapp.pickers.entity.City;
import cn.addapp.pickers.entity.County;
import cn.addapp.pickers.entity.Province;

public class a {
    private final Activity activity;
    private final ArrayList<Province> provinces;
    private b listener;

    public a(Activity activity, ArrayList<Province> provinces) {
        this.activity = activity;
        this.provinces = provinces;
    }

    /**
     * The flag is ignored in this stub, so the province list is always shown first; the library's
     * address picker can hide the province column.
     */
    public void a(boolean hideProvince) {
    }

    public void b(boolean hideCounty) {
    }

    public void d(boolean cancelOnTouchOutside) {
    }

    public void e(boolean cycle) {
    }

    public void a(float provinceWeight, float cityWeight, float countyWeight) {
    }

    /**
     * The preselected names are ignored here, and each list opens with nothing chosen; the library
     * starts its picker at the given province, city and county.
     */
    public void a(String province, String city, String county) {
    }

    public void a(int color) {
    }

    public void a(b listener) {
        this.listener = listener;
    }

    /** Shows the picker. */
    public void c() {
        choose(names(provinces), new Picked() {
            public void on(int p) {
                final Province province = provinces.get(p);
                choose(names(province.getCities()), new Picked() {
                    public void on(int c) {
                        final City city = province.getCities().get(c);
                        choose(names(city.getCounties()), new Picked() {
                            public void on(int k) {
                                if (listener != null) listener.a(province, city, city.getCounties().get(k));
                            }
                        });
                    }
                });
            }
        });
    }

    private interface Picked {
        void on(int index);
    }

    private void choose(String[] items, final Picked picked) {
        if (items.length == 0) return;
        new AlertDialog.Builder(activity).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                picked.on(which);
            }
        }).show();
    }

    private static String[] names(List<?> areas) {
        String[] names = new String[areas == null ? 0 : areas.size()];
        for (int i = 0; i < names.length; i++) {
            Object area = areas.get(i);
            names[i] = area instanceof Province ? ((Province) area).getAreaName()
                    : area instanceof City ? ((City) area).getAreaName() : ((County) area).getAreaName();
        }
        return names;
    }
}
