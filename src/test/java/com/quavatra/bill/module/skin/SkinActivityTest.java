/*
 * Tests the skin store against skin packages published to the cloud SkinPackage class. The list
 * has two groups: group 0 holds the built-in skin and the skins with money 0, group 1 holds the
 * paid ones, and each child row has two slots (skin1 and skin2). The first test downloads and
 * applies a free skin, checks that a paid skin needs a login, and switches back to the built-in
 * skin. The second publishes enough skins to need further pages and checks, while scrolling, that
 * each skin is listed exactly once.
 */
package com.quavatra.bill.module.skin;

import static com.quavatra.bill.module.discovery.DiscoveryMainViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.quavatra.base.util.AppConfig;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;
import com.zhy.changeskin.SkinManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SkinActivityTest {

    /**
     * Writes the bytes to a temp file whose name ends in the given name, then uploads it with
     * save() so the returned AVFile can be referenced from a SkinPackage row.
     */
    private static AVFile file(String name, byte[] data) throws Exception {
        File local = File.createTempFile("skin", name);
        Files.write(local.toPath(), data);
        AVFile file = AVFile.withAbsoluteLocalPath(name, local.getPath());
        file.save();
        return file;
    }

    /**
     * Publishes one skin with a one-byte preview image and the given package bytes. A money of 0
     * lists the skin as free in group 0, and any other value puts it in the paid group.
     */
    private static void publish(String name, int money, byte[] pkg) throws Exception {
        AVObject skin = new AVObject("SkinPackage");
        skin.put("name", name);
        skin.put("skinVersion", 1);
        skin.put("platform", "android");
        skin.put("app", AppConfig.appName);
        skin.put("preview", file("preview.png", new byte[] { 1 }));
        skin.put("package", file(name + ".apk", pkg));
        skin.put("packageName", "com.quavatra.bill");
        skin.put("downloadCount", 0);
        skin.put("money", money);
        skin.save();
    }

    /**
     * Builds a fresh view for child row 0 of the group and reads the status label (qiyong) in slot
     * skin1 or skin2.
     */
    private static TextView status(ExpandableListView list, int group, int slot) {
        View row = list.getExpandableListAdapter().getChildView(group, 0, false, null, list);
        return (TextView) row.findViewById(slot).findViewById(R.id.qiyong);
    }

    @Test
    public void freeSkinIsDownloadedAndAppliedPaidSkinNeedsALogin() throws Exception {
        // a skin package: resources under the app's names (the resource package of this build)
        byte[] apk = Files.readAllBytes(Paths.get("target/android/resources.ap_"));
        publish("粉红", 0, apk);
        publish("星空", 1, apk);

        BillMainActivity main = Robolectric.buildActivity(BillMainActivity.class).setup().get();
        main.findViewById(R.id.layout4).performClick();
        main.findViewById(R.id.layoutSkin).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        final SkinActivity activity = Robolectric.buildActivity(SkinActivity.class, open).setup().get();
        final ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.list);
        final ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Waits until the paid group has its one row, which means the cloud list has been loaded.
        waitFor(() -> adapter.getChildrenCount(1) == 1);
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        assertEquals("启用", status(list, 0, R.id.skin1).getText()); // 默认皮肤
        assertEquals("免费下载", status(list, 0, R.id.skin2).getText());
        assertEquals("会员专享", status(list, 1, R.id.skin1).getText());

        // The view comes straight from the adapter, so a click on its skin2 slot runs the same
        // handler as a tap in the list.
        list.getExpandableListAdapter().getChildView(0, 0, false, null, list).findViewById(R.id.skin2).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().startsWith("下载皮肤包将消耗"));
        // Confirming the download fetches the package and applies it, and the skin manager's name
        // for the applied skin is a local file path that must exist.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> SkinManager.getInstance().isSkinApplied());
        assertEquals("换肤成功", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(SkinManager.getInstance().getCurrentSkinName()).exists());
        // Gives the list 300 ms to refresh, so the status labels reflect the new skin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("启用", status(list, 0, R.id.skin2).getText());
        assertEquals("未启用", status(list, 0, R.id.skin1).getText());

        // paid skin, nobody logged in: the login dialog, no skin change
        String applied = SkinManager.getInstance().getCurrentSkinName();
        list.getExpandableListAdapter().getChildView(1, 0, false, null, list).findViewById(R.id.skin1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The showing dialog is the login dialog, and the applied skin is unchanged.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(applied, SkinManager.getInstance().getCurrentSkinName());

        // back to the built-in skin
        list.getExpandableListAdapter().getChildView(0, 0, false, null, list).findViewById(R.id.skin1).performClick();
        // Choosing the built-in skin leaves no downloaded skin applied.
        assertFalse(SkinManager.getInstance().isSkinApplied());
    }

    @Test
    public void skinsPastTheFirstPageComeOnceEach() throws Exception {
        for (int i = 0; i < 12; i++) {
            // i % 3 gives money 0 to 4 of the 12 skins (free) and money 1 or 2 to the other 8
            // (paid).
            publish("皮肤" + i, i % 3, new byte[] { 1 });
            Thread.sleep(2); // one creation time each
        }
        BillMainActivity main = Robolectric.buildActivity(BillMainActivity.class).setup().get();
        main.findViewById(R.id.layout4).performClick();
        main.findViewById(R.id.layoutSkin).performClick();
        SkinActivity activity = Robolectric.buildActivity(SkinActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.list);
        SkinListAdapter adapter = (SkinListAdapter) list.getExpandableListAdapter();
        List<String> names = new ArrayList<>();
        waitFor(() -> {
            list.scrollListBy(10000); // to the end of the list, which asks for the next page
            names.clear();
            for (int group = 0; group < 2; group++) {
                // Each row holds two skins, so index / 2 picks the row and index % 2 the slot. An
                // empty second slot comes back null and is skipped.
                for (int index = 0; index < adapter.getChildrenCount(group) * 2; index++) {
                    SkinInfo skin = adapter.getSkinAt(group, index / 2, index % 2);
                    if (skin != null) names.add(skin.name);
                }
            }
            // Stops once more than 11 names are listed, meaning all 12 published skins and the
            // built-in one are present.
            return names.size() > 11;
        });
        assertEquals(13, names.size()); // with 默认皮肤
        // As many distinct names as names, so no skin from a later page is listed twice.
        assertEquals(13, new HashSet<>(names).size());
    }
}
