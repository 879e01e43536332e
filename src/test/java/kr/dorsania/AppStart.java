package kr.dorsania;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: Robolectric is the Android host here. This does the host's part only: the media
 * framework knows the sounds, the Play Store answers billing's bind, and the launcher activity is
 * launched as the home screen would; then it prints the texts on screen and writes a screenshot to
 * target/start.png. Run it with the stand-in server up (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Without known media the player cannot prepare the alarm sounds.
        MainScreenTest.knowAllMedia();
        // Billing binds to the Play Store at start, so a service must answer the bind.
        SettingsTest.installPlayStore(new BillingServiceStandIn());
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(home, 0);
        Intent launch = new Intent(home).setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();

        // As a display would, draws a frame every 20 ms for two seconds, so that what fades in
        // has faded in; background work gets the time it takes on the side. Each frame stamps
        // the drawing time that view animations are timed by, as the display's frame does.
        View screen = activity.getWindow().getDecorView();
        // setup() has already laid out the window, so the decor view has a nonzero size for the
        // bitmap.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        for (int frame = 0; frame < 100; frame++) {
            // Real sleep gives background threads wall time, which the looper's virtual clock does
            // not.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // This reads and writes hidden fields of View and AttachInfo by name, and fails if
            // those fields are absent.
            ReflectionHelpers.setField(ReflectionHelpers.getField(screen, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            screen.draw(new Canvas(shot));
        }

        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        printTexts(screen);
        // The target directory must already exist; otherwise opening the file throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    /** Prints the texts that show: on screen, and neither hidden nor faded out. */
    private static void printTexts(View view) {
        // A hidden or fully transparent view hides its whole subtree, so the children are not
        // visited.
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0) return;
        if (view.getAnimation() != null) {
            Transformation now = new Transformation();
            // Views fading in are checked at the animation's current alpha; one still at 0 counts
            // as not shown.
            view.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis(), now);
            if (now.getAlpha() == 0) return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && view.getGlobalVisibleRect(new Rect())) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
