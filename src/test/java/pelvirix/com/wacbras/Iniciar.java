/*
 * Opens the app's launcher activity under Robolectric with native graphics, using the servidor and
 * context inherited from ComServidor, and reports what it shows. It prints the visible text views
 * found by walking the window's view tree depth-first, then the titles of the options menu, then
 * draws the whole window into a bitmap and saves it as a PNG.
 */
package pelvirix.com.wacbras;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): starts the web server replacement on stubs/dados, opens MapsActivity
 * as the launcher intent does under Robolectric, prints what the screen shows and saves it as
 * target/tela-inicial.png. Not a test: surefire runs it only when named with -Dtest=Iniciar.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Iniciar extends ComServidor {

    @Test
    public void iniciar() throws Exception {
        System.out.println("Servidor das cartas: " + servidor.endereco());
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class, launcher).setup().visible().get();
        System.out.println("Tela: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        View raiz = activity.getWindow().getDecorView();
        imprimir(raiz);
        Menu menu = new RoboMenu(activity);
        // The menu is filled by calling onCreateOptionsMenu directly on a RoboMenu, so the printed
        // titles are exactly the items that method adds.
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("  Menu: " + menu.getItem(i).getTitle());
        }
        // The bitmap takes the decor view's size after setup().visible(); a zero width or height
        // would make createBitmap throw.
        Bitmap tela = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(tela));
        // The relative path resolves against the working directory, and the target folder must
        // already exist or FileOutputStream throws FileNotFoundException.
        File png = new File("target/tela-inicial.png");
        try (FileOutputStream saida = new FileOutputStream(png)) {
            tela.compress(Bitmap.CompressFormat.PNG, 100, saida);
        }
        System.out.println("Imagem da tela: " + png.getAbsolutePath());
    }

    private static void imprimir(View view) {
        // isShown also rejects text views whose parent is hidden, so only text actually on screen
        // is printed.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        // Children are visited in index order before moving on, so text prints in layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                imprimir(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
