/*
 * Runs each chart download screen from the map menu against the local server: WAC with REA and
 * REH, ARC, ENRC, GPWS and REA. Each run checks the unpacked tiles, the stored version lists, the
 * chart chosen in the "label" preferences and the return to the map. The failure cases cover no
 * server, no space, going back during a download, a transfer that breaks off, a truncated archive
 * and a zip entry that climbs out of its target folder. Work posted by download threads runs
 * through ComServidor's esperar, and nadaAgendado checks that no progress poller outlives its
 * screen.
 */
package pelvirix.com.wacbras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import servidor.RotaLocal;

@RunWith(RobolectricTestRunner.class)
public class DownloadDeCartasTest extends ComServidor {

    /**
     * Each version file holds one serialized List; for example, WAC-REA-REHatual.txt must read
     * back as the list ["7"].
     */
    private List<?> versao(String caminho) throws Exception {
        try (ObjectInputStream entrada = new ObjectInputStream(new FileInputStream(arquivo(caminho)))) {
            return (List<?>) entrada.readObject();
        }
    }

    /**
     * Returns -1 when the key was never written, so a screen that stores no chart can be told
     * apart from a real choice.
     */
    private int cartaSelecionada() {
        return context.getSharedPreferences("label", Context.MODE_PRIVATE).getInt("cartaSelecionada", -1);
    }

    /** Waits for the screen to open the map again, as it does once the charts are installed. */
    private static void esperarMapa(Activity tela) throws InterruptedException {
        // An array, so the lambda can keep its value across polls: a MapsActivity start seen in
        // one poll is remembered while later polls wait for the screen to finish.
        boolean[] mapa = {false};
        esperar("a volta ao mapa", () -> {
            // Drains every intent started so far; one with no component is skipped.
            for (Intent intent; (intent = shadowOf(tela).getNextStartedActivity()) != null; ) {
                mapa[0] |= intent.getComponent() != null && intent.getComponent().getClassName().equals(MapsActivity.class.getName());
            }
            return mapa[0] && tela.isFinishing();
        });
    }

    /**
     * Reads the message view of a platform AlertDialog, the dialog these download screens use for
     * their warnings.
     */
    private static String mensagem(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void baixarWacReaReh() throws Exception {
        esperarMapa(abrirPeloMenu("Baixar WAC, REA e REH", Baixar.class));
        for (String carta : new String[]{"WAC", "REA", "REH"}) {
            assertTrue(carta, arquivo(carta + "/9/188/289.png").isFile());
        }
        // The combined download writes both the WAC version list and the REA one.
        assertEquals(Arrays.asList("7"), versao("WAC/WAC-REA-REHatual.txt"));
        assertEquals(Arrays.asList("1"), versao("REA/REAatual.txt"));
        assertFalse(arquivo("WAC-REA-REH.zip").exists());
        // 3 is the value onMapReady draws as WAC with the REA and REH layers.
        assertEquals(3, cartaSelecionada());
    }

    @Test
    public void baixarArc() throws Exception {
        esperarMapa(abrirPeloMenu("Baixar ARC", BaixarARC.class));
        assertTrue(arquivo("ARC/9/188/289.png").isFile());
        assertTrue(arquivo("dados/aerodromos.txt").isFile());
        assertEquals(Arrays.asList("4"), versao("ARC/ARCatual.txt"));
        // ARC stores 2 as its chosen chart.
        assertEquals(2, cartaSelecionada());
    }

    @Test
    public void baixarEnrc() throws Exception {
        esperarMapa(abrirPeloMenu("Baixar ENRC", BaixarENRC.class));
        assertTrue(arquivo("ENRCLOW/9/188/289.png").isFile());
        assertTrue(arquivo("ENRCHIGH/9/188/289.png").isFile());
        assertTrue(arquivo("dados/aerodromos.txt").isFile());
        assertEquals(Arrays.asList("5"), versao("ENRCHIGH/ENRCatual.txt"));
        // ENRC selects the low chart, 0, even though both the low and high charts are unpacked.
        assertEquals(0, cartaSelecionada());
    }

    @Test
    public void baixarGpws() throws Exception {
        esperarMapa(abrirPeloMenu("Baixar GPWS", BaixarGPWS.class));
        assertTrue(arquivo("GPWS/9/188/289.png").isFile());
        assertEquals(Arrays.asList("1"), versao("GPWS/GPWSatual.txt"));
    }

    @Test
    public void baixarRea() throws Exception {
        esperarMapa(abrirPeloMenu("Baixar REA", BaixarREA.class));
        assertTrue(arquivo("REA/9/188/289.png").isFile());
        assertEquals(Arrays.asList("1"), versao("REA/REAatual.txt"));
    }

    @Test
    public void semServidorODialogoVoltaAoMapa() throws Exception {
        // Loopback port 1 refuses connections, so the first request fails; RotaLocal reads this
        // property.
        System.setProperty(RotaLocal.PROPRIEDADE, "http://127.0.0.1:1");
        Baixar tela = abrirPeloMenu("Baixar WAC, REA e REH", Baixar.class);
        esperar("o aviso", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(mensagem(aviso).startsWith("Não foi possível baixar as cartas"));
        // Confirming the warning must still send the screen back to the map.
        aviso.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperarMapa(tela);
    }

    @Test
    public void poucoEspacoMostraOTamanhoNecessario() throws Exception {
        espacoLivre(0);
        Baixar tela = abrirPeloMenu("Baixar WAC, REA e REH", Baixar.class);
        esperar("o aviso", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String texto = mensagem(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(texto, texto.startsWith("Seu dispositivo não tem espaço suficiente na memória."));
        assertTrue(texto, texto.contains("no minimo 0.00 MB disponíveis"));
        // The space check fails before any chart folder is created, and its OK closes the screen.
        assertFalse(arquivo("WAC").exists());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tela.isFinishing());
    }

    @Test
    public void voltarDuranteODownload() throws Exception {
        // "Não": the download goes on to the map
        Baixar tela = abrirPeloMenu("Baixar WAC, REA e REH", Baixar.class);
        // Back asks for confirmation; the negative button, Não, lets the download carry on.
        tela.onBackPressed();
        AlertDialog pergunta = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Deseja sair e cancelar o download ?", mensagem(pergunta));
        pergunta.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        esperarMapa(tela);
        assertTrue(arquivo("WAC/9/188/289.png").isFile());

        // "Sim", before the version or the space check is done: the partial zip and the chart
        // folders go, the screen closes, and nothing goes on behind it
        while (shadowOf(tela).getNextStartedActivity() != null) {
            // the screens opened so far
        }
        // Each row lists the screen, the zip name it writes at the top of the files folder, then
        // the chart folders a cancel must remove.
        Object[][] telas = {{Baixar.class, "WAC-REA-REH", "WAC", "REA", "REH"}, {BaixarARC.class, "ARC", "ARC"},
                {BaixarENRC.class, "ENRC", "ENRCLOW", "ENRCHIGH"}, {BaixarGPWS.class, "GPWS", "GPWS"}, {BaixarREA.class, "REA", "REA"}};
        for (Object[] cancelada : telas) {
            // Calls create() only, so the screen is cancelled before its version or space check
            // completes; the zip is created by hand to stand for a partial download.
            ActivityController<? extends Activity> controlador = Robolectric.buildActivity((Class<? extends Activity>) cancelada[0]).create();
            Activity sim = controlador.get();
            assertTrue(arquivo(cancelada[1] + ".zip").createNewFile());
            sim.onBackPressed();
            assertEquals("Deseja sair e cancelar o download ?", mensagem(ShadowAlertDialog.getLatestAlertDialog()));
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(sim.isFinishing());
            // Destroys the screen and runs a second of posted work, so any cleanup or late
            // download would show in the checks below.
            controlador.destroy();
            rodarUmSegundo();
            assertFalse(arquivo(cancelada[1] + ".zip").exists());
            for (int pasta = 2; pasta < cancelada.length; pasta++) {
                assertFalse((String) cancelada[pasta], arquivo((String) cancelada[pasta]).exists());
            }
            // No started intent may name a component, so none of them opens the map or another
            // screen.
            for (Intent intent; (intent = shadowOf(sim).getNextStartedActivity()) != null; ) {
                assertNull(intent.getComponent());
            }
            assertTrue("sem progresso: " + cancelada[1], nadaAgendado());
        }
    }

    /**
     * The text every download shows when a transfer breaks off.
     */
    private static final String DOWNLOAD_FALHOU = "O download não pode ser concluído.\n\nVerifique sua conexão com a internet.";

    /** A download that breaks off shows its dialog; "Sair" closes the screen and its progress stops. */
    @Test
    public void downloadInterrompidoMostraOAviso() throws Exception {
        // Each row gives a menu title, a screen, and the server path deleted so that the request
        // fails; null means no server at all. The last two rows remove the data archive that ARC
        // and ENRC fetch after their chart.
        Object[][] casos = {
                {"Baixar WAC, REA e REH", Baixar.class, "wp-content/uploads/2023/07/WAC-REA-REH"},
                {"Baixar REA", BaixarREA.class, "wp-content/uploads/2023/07/REA"},
                {"Baixar GPWS", BaixarGPWS.class, null},
                {"Baixar ARC", BaixarARC.class, "wp-content/uploads/2023/07/ARC"},
                {"Baixar ENRC", BaixarENRC.class, "wp-content/uploads/2023/07/ENRC"},
                // the data archive, once the chart is installed
                {"Baixar ARC", BaixarARC.class, "wp-content/uploads/dados"},
                {"Baixar ENRC", BaixarENRC.class, "wp-content/uploads/dados"}};
        for (Object[] caso : casos) {
            // Uses a fresh copy per row, so one row's deletion does not carry into the next.
            File dados = servirCopiaDosDados();
            if (caso[2] == null) {
                System.setProperty(RotaLocal.PROPRIEDADE, "http://127.0.0.1:1");
            } else {
                Baixar.deleteDir(new File(dados, (String) caso[2]));
            }
            // Remembers the previous row's dialog, so the wait ends only when a new one is shown.
            AlertDialog antes = ShadowAlertDialog.getLatestAlertDialog();
            ActivityController<? extends Activity> tela = controladorPeloMenu((String) caso[0], (Class<? extends Activity>) caso[1]);
            esperar("o aviso sem " + caso[2], () -> ShadowAlertDialog.getLatestAlertDialog() != antes);
            AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(DOWNLOAD_FALHOU, mensagem(aviso));
            // The negative button must close the screen, and after destroy no poller may remain.
            aviso.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(tela.get().isFinishing());
            tela.destroy();
            assertTrue("o progresso parou", nadaAgendado());
        }
    }

    /** An archive that does not unpack: the message, the screen closes and its progress stops. */
    @Test
    public void arquivoDanificadoNaoSeInstala() throws Exception {
        // The same paths with .zip added, truncated in place; GPWS also gets an archive here.
        Object[][] casos = {
                {"Baixar WAC, REA e REH", Baixar.class, "wp-content/uploads/2023/07/WAC-REA-REH"},
                {"Baixar REA", BaixarREA.class, "wp-content/uploads/2023/07/REA"},
                {"Baixar GPWS", BaixarGPWS.class, "wp-content/uploads/2023/07/GPWS"},
                {"Baixar ARC", BaixarARC.class, "wp-content/uploads/2023/07/ARC"},
                {"Baixar ENRC", BaixarENRC.class, "wp-content/uploads/2023/07/ENRC"},
                {"Baixar ARC", BaixarARC.class, "wp-content/uploads/dados"},
                {"Baixar ENRC", BaixarENRC.class, "wp-content/uploads/dados"}};
        for (Object[] caso : casos) {
            zipCortado(new File(servirCopiaDosDados(), caso[2] + ".zip"));
            Activity tela = abrirPeloMenu((String) caso[0], (Class<? extends Activity>) caso[1]);
            // A failed unpack shows Baixar's INSTALACAO_FALHOU text in a text box, not in the
            // platform dialog.
            esperar("o aviso de " + caso[2], () -> Baixar.INSTALACAO_FALHOU.equals(caixaDeTexto()));
            assertTrue("o progresso parou", nadaAgendado());
            clicar(R.id.btnPositivo);
            assertTrue(tela.isFinishing());
        }
    }

    @Test
    public void unzipRecusaEntradaForaDaPasta() throws Exception {
        File zip = arquivo("malicioso.zip");
        try (ZipOutputStream saida = new ZipOutputStream(new FileOutputStream(zip))) {
            // One entry whose name climbs two levels above its folder.
            saida.putNextEntry(new ZipEntry("WAC-REA-REH/../../fora.txt"));
            saida.write(1);
            saida.closeEntry();
        }
        File destino = arquivo("destino");
        // unzip must report failure and write nothing outside the destination; the activity is
        // only built, not created, before unzip is called.
        assertFalse(Robolectric.buildActivity(Baixar.class).get().unzip(zip.getPath(), destino.getPath()));
        assertFalse(new File(destino, "../../fora.txt").exists());
    }
}
