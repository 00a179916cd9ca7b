package com.calvetro.obd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.calvetro.obd.stub.ObdDongle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

/**
 * The start: runs the app on its host, Robolectric, with the stand-in dongle advertising. The user
 * grants the permission and turns Bluetooth on, the scan runs, and the window is saved as
 * target/start-screen.png. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        new ObdDongle("OBD-EMU-7F21", "00:11:22:33:44:55", Collections.singletonMap("IDLE", "850")).advertise();
        Phone phone = new Phone();
        MainActivity activity = phone.start();
        phone.allowScan();
        Phone.idle(1000);
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        phone.stop();
    }
}
