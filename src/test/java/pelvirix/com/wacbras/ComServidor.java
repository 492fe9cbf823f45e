package pelvirix.com.wacbras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import servidor.RotaLocal;
import servidor.ServidorCartas;

/**
 * Test support: the web server replacement on stubs/dados with the app's https hosts routed to
 * it, room on the device, and the main screen as the user's way in.
 */
public abstract class ComServidor {

    protected ServidorCartas servidor;
    protected Context context;

    @Before
    public void iniciarServidor() throws IOException {
        context = RuntimeEnvironment.getApplication();
        servidor = new ServidorCartas(0, new File("stubs/dados"));
        RotaLocal.apontarPara(servidor.endereco());
        espacoLivre(1L << 32);
    }

    @After
    public void pararServidor() {
        servidor.parar();
    }

    /** Serves a copy of stubs/dados from here on, and gives the copy's folder to change. */
    File servirCopiaDosDados() throws IOException {
        Path copia = Files.createTempDirectory("dados");
        try (Stream<Path> caminhos = Files.walk(new File("stubs/dados").toPath())) {
            for (Path caminho : (Iterable<Path>) caminhos.sorted().skip(1)::iterator) {
                Files.copy(caminho, copia.resolve(new File("stubs/dados").toPath().relativize(caminho).toString()));
            }
        }
        servidor.parar();
        servidor = new ServidorCartas(0, copia.toFile());
        RotaLocal.apontarPara(servidor.endereco());
        return copia.toFile();
    }

    /** Writes at this path the first half of a zip: its entry breaks off, as a damaged download's does. */
    static void zipCortado(File arquivo) throws IOException {
        File zip = File.createTempFile("inteiro", ".zip");
        byte[] conteudo = new byte[4000];
        new Random(2).nextBytes(conteudo);
        try (ZipOutputStream saida = new ZipOutputStream(new FileOutputStream(zip))) {
            saida.putNextEntry(new ZipEntry("pasta/9/188/289.png"));
            saida.write(conteudo);
            saida.closeEntry();
        }
        byte[] bytes = Files.readAllBytes(zip.toPath());
        arquivo.getParentFile().mkdirs();
        Files.write(arquivo.toPath(), Arrays.copyOf(bytes, bytes.length / 2));
    }

    /** Whether nothing more is queued on the main looper, such as a progress poller that goes on. */
    static boolean nadaAgendado() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero();
    }

    /** A file under the app's getFilesDir(). */
    File arquivo(String caminho) {
        return new File(context.getFilesDir(), caminho);
    }

    /** The device's free internal space (Robolectric reports none until it is registered). */
    static void espacoLivre(long bytes) {
        int blocos = (int) (bytes / 4096);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocos, blocos, blocos);
    }

    /** Runs what the app's threads post to the main looper until the condition holds. */
    static void esperar(String oQue, BooleanSupplier condicao) throws InterruptedException {
        long limite = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > limite) {
                fail("esperou em vão: " + oQue);
            }
            Thread.sleep(10);
        }
    }

    /** Runs what the app's threads post to the main looper for a second, whatever happens. */
    static void rodarUmSegundo() throws InterruptedException {
        for (long fim = System.currentTimeMillis() + 1000; System.currentTimeMillis() < fim; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Selects the entry with this title in the activity's options menu. */
    static void clicarMenu(Activity activity, String titulo) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (titulo.equals(item.getTitle().toString())) {
                activity.onOptionsItemSelected(item);
                return;
            }
        }
        fail("o menu não tem " + titulo);
    }

    /** The message of the CaixaDeTexto shown last, or null when the last dialog is another. */
    static String caixaDeTexto() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView mensagem = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.txtMensagemCaixaDeTexto);
        return mensagem == null ? null : mensagem.getText().toString();
    }

    /** Clicks a button of the dialog shown last. */
    static void clicar(int botao) {
        ((Button) ShadowDialog.getLatestDialog().findViewById(botao)).performClick();
    }

    /** The menu's "Aeródromo": types the code, then the aerodrome dialog. */
    static void abrirAerodromo(MapsActivity maps, String icao) {
        clicarMenu(maps, "Aeródromo");
        AlertDialog pergunta = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(pergunta).getView()).setText(icao);
        pergunta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(icao, caixaDeTexto());
    }

    /** Opens the main screen, picks the menu entry and starts the screen it asks for. */
    static <T extends Activity> T abrirPeloMenu(String titulo, Class<T> tela) {
        return controladorPeloMenu(titulo, tela).get();
    }

    /** As abrirPeloMenu, with the controller that runs the screen's later lifecycle (its destroy). */
    static <T extends Activity> ActivityController<T> controladorPeloMenu(String titulo, Class<T> tela) {
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        clicarMenu(maps, titulo);
        Intent intent = shadowOf(maps).getNextStartedActivity();
        assertEquals(tela.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(tela, intent).setup();
    }
}
