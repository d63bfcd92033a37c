// Stand-in for the addapp pickers library (cn.addapp.pickers, not served): reads a stream as UTF-8 text.
package cn.addapp.pickers.e;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class a {

    public static String a(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }
}
