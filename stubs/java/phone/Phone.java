/*
 * The phone for the start command (not part of the app): Robolectric plays the device. It starts
 * the stand-in server with one seller, points the app's url_server setting at it, launches
 * StartActivity, follows the activities it opens, then prints the screen it lands on (activity,
 * title, visible texts) and draws it to target/screen.png.
 */
package phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.thekiller.multicuba.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import rechargeserver.RechargeServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Phone {
    public static final String SELLER = "vendedor@nauta.cu";
    public static final String CODE = "123456";

    @Test
    public void start() throws Exception {
        RechargeServer server = new RechargeServer();
        server.seed(SELLER, "Vendedor", CODE, 500);
        server.start();
        try {
            RuntimeEnvironment.getApplication().getSharedPreferences("MultiCuba", Context.MODE_PRIVATE).edit()
                    .putString("url_server", server.getUrl()).commit();
            System.out.println("Servidor: " + server.getUrl() + ", vendedor " + SELLER + ", código " + CODE);

            Activity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
            Intent next = shadowOf(activity).getNextStartedActivity();
            while (next != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(type, next).setup().get();
                next = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
            }
            shadowOf(android.os.Looper.getMainLooper()).idle();

            System.out.println("Pantalla: " + activity.getClass().getSimpleName());
            System.out.println("Título: " + activity.getTitle());
            View root = activity.getWindow().getDecorView();
            printTexts(root);

            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Imagen: target/screen.png");
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (!shown.isEmpty())
                System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
