/*
 * Fetches a METAR response for one aerodrome code over HTTP on a background thread and hands it to
 * a callback on the main thread. The code is fixed in the constructor and reused for every
 * request. executar queues obterDados on a single-thread executor and posts the result through a
 * handler on the main looper. cancelar stops that executor.
 */
package pelvirix.com.wacbras;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ObterDadosMetar {

    private final ExecutorService executorService;
    private final Handler mainHandler;
    private final String strNomeAerodromo;

    public interface OnResultCallback {
        void onResult(String result);
    }

    public ObterDadosMetar(String NomeAerodromo) {
        strNomeAerodromo = NomeAerodromo;
        this.executorService = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Requests run one at a time, in call order. The callback always runs on the main thread and
     * receives null when obterDados fails. After cancelar, execute rejects new tasks with a
     * RejectedExecutionException.
     */
    public void executar(final OnResultCallback callback) {
        executorService.execute(() -> {
            String result = obterDados();
            mainHandler.post(() -> callback.onResult(result));
        });
    }

    private String obterDados() {
        String retorno = null;
        HttpURLConnection urlConnection = null;
        try {
            // URL da API
            URL url = new URL("https://metar.example/consulta-metar.php?icao=" + strNomeAerodromo);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");

            // Obter a resposta
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Only status 200 yields a body; any other status, or any exception, leaves
                // retorno null.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                    StringBuilder response = new StringBuilder();
                    String line;
                    // readLine strips line breaks, so a multi-line body comes back joined into a
                    // single string.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    retorno = response.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return retorno;
    }

    /**
     * shutdownNow tries to interrupt a running request and drops any queued ones. A result already
     * posted to the main thread can still reach its callback.
     */
    public void cancelar() {
        executorService.shutdownNow();
    }

}
